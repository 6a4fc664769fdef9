package n.x.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import k.b0;
import k.v;

import n.f_2;

final class b<T> implements f_2<T, b0> {
  /**
   * The media type declares UTF-8, so the writer below must encode with the same charset.
   */
  private static final v c = v.c("application/json; charset=UTF-8");
  private static final Charset d = Charset.forName("UTF-8");

  private final Gson a;
  private final TypeAdapter<T> b;

  b(Gson gson, TypeAdapter<T> adapter) {
    this.a = gson;
    this.b = adapter;
  }

  @Override
  public b0 convert(T value) throws IOException {
    l.c_2 buffer = new l.c_2();
    Writer writer = new OutputStreamWriter(buffer.P(), d);
    JsonWriter jsonWriter = a.newJsonWriter(writer);
    b.write(jsonWriter, value);
    // Closing flushes the writer's internal buffer into the buffer; without it the body would be
    // empty or cut short.
    jsonWriter.close();
    return b0.d(c, buffer.S());
  }
}

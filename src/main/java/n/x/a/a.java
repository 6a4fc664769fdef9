package n.x.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import k.b0;
import k.d0;

import n.f_2;
import n.s;

/**
 * Json 컨버터
 */
public final class a extends f_2.a {
  /**
   * Static factory so callers never use the constructor directly; a null Gson is rejected before
   * any converter exists.
   */
  public static a a(Gson gson) {
    return new a(gson);
  }

  private final Gson a;

  private a(Gson gson) {
    // Fails fast at construction rather than on the first request or response.
    if (gson == null) throw new NullPointerException("gson == null");
    this.a = gson;
  }

  @Override
  public f_2<?, b0> requestBodyConverter(Type type, Annotation[] annotations,
                                                     Annotation[] methodAnnotations, s retrofit) {
    // The adapter is resolved once per declared type, when the converter is created, and is reused
    // for every value.
    TypeAdapter<?> adapter = a.getAdapter(TypeToken.get(type));
    return new b<>(a, adapter);
  }

  @Override
  public f_2<d0, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                        s retrofit) {
    TypeAdapter<?> adapter = a.getAdapter(TypeToken.get(type));
    return new c_2<>(a, adapter);
  }
}

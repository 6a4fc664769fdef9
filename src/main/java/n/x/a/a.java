package n.x.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Json 컨버터
 */
public final class a extends Converter.Factory {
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
  public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] annotations,
                                                     Annotation[] methodAnnotations, Retrofit retrofit) {
    // The adapter is resolved once per declared type, when the converter is created, and is reused
    // for every value.
    TypeAdapter<?> adapter = a.getAdapter(TypeToken.get(type));
    return new b<>(a, adapter);
  }

  @Override
  public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                        Retrofit retrofit) {
    TypeAdapter<?> adapter = a.getAdapter(TypeToken.get(type));
    return new c_2<>(a, adapter);
  }
}

/*
 * Calls Retrofit's GsonConverterFactory directly, with no HTTP call: a Quote goes out as a UTF-8
 * JSON request body, and a JSON response body comes back as a Quote filled by field name.
 */
package retrofit2.converter.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;

import java.lang.annotation.Annotation;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;
import retrofit2.Converter;

import org.junit.Test;

/** The Gson converter: an object to a JSON request body, a JSON response body to an object. */
public class GsonConverterTest {

    static class Quote {
        String code;
        int price;
    }

    /**
     * Empty arrays for both the parameter and the method annotations; the Gson factory needs only
     * the type.
     */
    private static final Annotation[] NONE = new Annotation[0];

    private static ResponseBody response(String json) {
        return ResponseBody.create(MediaType.get("application/json"), json);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void writesAnObjectAsAJsonRequestBody() throws Exception {
        Quote quote = new Quote();
        quote.code = "가나";
        quote.price = 1200;
        // The cast is needed because the factory hands back a converter whose source type is a
        // wildcard.
        Converter<Quote, RequestBody> converter = (Converter<Quote, RequestBody>) GsonConverterFactory.create(new Gson())
                .requestBodyConverter(Quote.class, NONE, NONE, null);
        RequestBody body = converter.convert(quote);
        Buffer sent = new Buffer();
        body.writeTo(sent);
        assertEquals("application/json; charset=UTF-8", body.contentType().toString());
        // Fields appear in declaration order, and the non-ASCII code is written as UTF-8 text
        // rather than as escapes.
        assertEquals("{\"code\":\"가나\",\"price\":1200}", sent.readUtf8());
    }

    @Test
    public void readsAJsonResponseBodyAndRefusesATrailingToken() throws Exception {
        // Even with a lenient Gson, the converter checks after reading that the reader reached the
        // end of the document, so the trailing 7 raises JsonIOException.
        Converter<ResponseBody, ?> converter = GsonConverterFactory.create(new GsonBuilder().setLenient().create())
                .responseBodyConverter(Quote.class, NONE, null);
        Quote quote = (Quote) converter.convert(response("{\"code\":\"A1\",\"price\":5}"));
        assertEquals("A1", quote.code);
        assertEquals(5, quote.price);

        JsonIOException refused = assertThrows(JsonIOException.class,
                () -> converter.convert(response("{\"code\":\"A1\"} 7")));
        assertEquals("JSON document was not fully consumed.", refused.getMessage());
    }
}

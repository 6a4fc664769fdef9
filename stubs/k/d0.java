// Stand-in for an HTTP client's response body under its obfuscated name k.d0 (no registry serves
// that name); hands on to the okhttp3.ResponseBody it wraps.
package k;

import java.io.Closeable;
import java.io.Reader;

import okhttp3.ResponseBody;

public final class d0 implements Closeable {
    private final ResponseBody body;

    public d0(ResponseBody body) {
        this.body = body;
    }

    /** The body's text, decoded with its media type's charset (UTF-8 when none is given). */
    public Reader a() {
        return body.charStream();
    }

    @Override
    public void close() {
        body.close();
    }
}

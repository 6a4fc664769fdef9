// Stand-in for an HTTP client's request body under its obfuscated name k.b0 (no registry serves
// that name); an okhttp3.RequestBody, so okhttp can send it.
package k;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.ByteString;

public final class b0 extends RequestBody {
    private final RequestBody body;

    private b0(RequestBody body) {
        this.body = body;
    }

    /** A body of the given content and media type. */
    public static b0 d(v contentType, ByteString content) {
        return new b0(RequestBody.create(contentType.mediaType, content));
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        body.writeTo(sink);
    }
}

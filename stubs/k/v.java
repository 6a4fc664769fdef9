// Stand-in for an HTTP client's media type under its obfuscated name k.v (no registry serves that
// name); hands on to okhttp3.MediaType.
package k;

import okhttp3.MediaType;

public final class v {
    public final MediaType mediaType;

    private v(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /** Parses a media type such as "application/json; charset=UTF-8". */
    public static v c(String text) {
        return new v(MediaType.get(text));
    }

    @Override
    public String toString() {
        return mediaType.toString();
    }
}

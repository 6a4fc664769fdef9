// Stand-in for an I/O library's byte buffer under its obfuscated name l.c_2 (no registry serves
// that name); hands on to okio.Buffer.
package l;

import java.io.OutputStream;

import okio.Buffer;
import okio.ByteString;

public final class c_2 {
    private final Buffer buffer = new Buffer();

    /** A stream that appends to this buffer. */
    public OutputStream P() {
        return buffer.outputStream();
    }

    /** Takes all bytes out of this buffer. */
    public ByteString S() {
        return buffer.readByteString();
    }
}

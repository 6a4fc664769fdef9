/*
 * Writes DER tag-length-content triples to a wrapped stream. Simple values call writeEncoded with
 * their content bytes. A sequence first encodes its children into a buffer and then calls
 * writeTagged, because the total length must be known before the content. writeObject is the entry
 * point that hands an object to its own encode.
 */
package asn1.der;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DEROutputStream extends FilterOutputStream {

    public DEROutputStream(OutputStream out) {
        super(out);
    }

    void writeTagged(int i, ByteArrayOutputStream bOut) throws IOException {
        this.write(i);
        writeLength(bOut.size());
        writeBytes(bOut);
    }

    void writeEncoded(int i, byte[] enc) throws IOException {
        this.write(i);
        writeLength(enc.length);
        this.write(enc);
    }

    /**
     * Lengths up to 127 take one byte; longer ones write 0x80 plus the count of length bytes, then
     * those bytes big-endian. For 300 the loop finds size 2, so it writes 82 01 2C.
     */
    public void writeLength(int length) throws IOException {
        if (length > 127) {
            int size = 1;
            int val = length;

            while (true) {
                val >>>= 8;
                if (val == 0) {
                    break;
                }

                ++size;
            }

            this.write((byte) (size | 128));

            for (int i = (size - 1) * 8; i >= 0; i -= 8) {
                this.write((byte) (length >> i));
            }
        } else {
            this.write((byte) length);
        }

    }

    protected void writeNull() throws IOException {
        this.write(5);
        this.write(0);
    }

    public void writeObject(Object obj) throws IOException {
        // A null object is written as an ASN.1 NULL, the two bytes 05 00.
        if (obj == null) {
            writeNull();
        } else {
            if (!(obj instanceof ASN1Object)) {
                throw new IOException("object not DERObject");
            }

            ASN1Object asn1Object = (ASN1Object)obj;
            asn1Object.toPrimitive();
            asn1Object.encode(this);
        }
    }

    /**
     * Passes the whole array straight to the wrapped stream instead of going through
     * FilterOutputStream's one-byte-at-a-time write.
     */
    public void write(byte[] input) throws IOException {
        this.out.write(input, 0, input.length);
    }

    public void write(byte[] input, int offset, int length) throws IOException {
        this.out.write(input, offset, length);
    }

    public void writeBytes(ByteArrayOutputStream v) throws IOException {
        v.writeTo(this.out);
    }
}

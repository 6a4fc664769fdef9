/*
 * Holds an integer as the minimal two's-complement big-endian bytes from BigInteger and writes
 * them under tag 2; for 255 the bytes are 00 FF, so the encoding is 02 02 00 FF.
 */
package asn1.der;

import java.io.IOException;
import java.math.BigInteger;

public class DERInteger extends ASN1Object {

    private byte[] value;
    public DERInteger(BigInteger value) {
        this.value = value.toByteArray();
    }

    protected boolean isEqual(ASN1Object other) {
        if (!(other instanceof DERInteger)) {
            return false;
        } else {
            DERInteger ref = (DERInteger)other;
            return ByteArrayUtil.areEqual(this.value, ref.value);

        }
    }

    public void encode(DEROutputStream out) throws IOException {
        out.writeEncoded(2, this.value);
    }

    public BigInteger getValue() {
        return new BigInteger(this.value);
    }

    /**
     * Each byte is shifted by i % 4 bits, since % binds before <<; for the bytes 00 FF this gives
     * 0 ^ (255 << 1) = 510.
     */
    public int hashCode() {
        int value = 0;

        for(int i = 0; i != this.value.length; ++i) {
            value ^= (this.value[i] & 255) << i % 4;
        }

        return value;
    }

    public String toString() {
        return this.getValue().toString();
    }
}

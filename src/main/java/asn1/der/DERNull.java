/*
 * Represents the ASN.1 NULL value, encoded as tag 5 with empty content, giving the two bytes 05
 * 00. Every instance equals every other and shares the hash code -1, so equals and hashCode agree.
 */
package asn1.der;

import java.io.IOException;

public class DERNull extends ASN1Object {
    public static final DERNull INSTANCE = new DERNull();
    private byte[] content;

    public DERNull() {
        this.content = new byte[0];
    }

    protected boolean isEqual(ASN1Object other) {
        boolean result;
        if (!(other instanceof DERNull)) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    public void encode(DEROutputStream out) throws IOException {
        out.writeEncoded(5, this.content);
    }

    public int hashCode() {
        return -1;
    }
}

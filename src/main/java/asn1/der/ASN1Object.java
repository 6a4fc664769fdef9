/*
 * Base type for DER-encodable values. Each subclass writes its own tag, length and content through
 * encode, and getEncoded collects that output into a byte array. equals is final and defers to the
 * subclass isEqual after an identity check, so value equality is defined once per type.
 */
package asn1.der;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class ASN1Object {
    public ASN1Object() {
    }

    protected abstract boolean isEqual(ASN1Object obj);

    public abstract void encode(DEROutputStream out) throws IOException;

    /**
     * Closes the DER stream before copying the buffer out, so the result is the complete
     * tag-length-content encoding of this object.
     */
    public byte[] getEncoded() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DEROutputStream out = new DEROutputStream(stream);
        out.writeObject(this);
        out.close();
        byte[] bytes = stream.toByteArray();
        stream.close();
        return bytes;
    }

    public ASN1Object toPrimitive() {
        return this;
    }

    public final boolean equals(Object other) {
        boolean result = true;
        if (this == other) {
            return result;
        } else {
            if (other instanceof ASN1Object) {
                ASN1Object ref = (ASN1Object)other;
                ref.toPrimitive();
                if (this.isEqual(ref)) {
                    return result;
                }
            }

            result = false;
            return result;
        }
    }
}

/*
 * Holds an ordered list of ASN.1 values and encodes them as a SEQUENCE with tag 48 (0x30).
 * addObject appends elements, and getObjects returns them in insertion order. isEqual, encode and
 * hashCode all iterate that list, with nextObject substituting the shared DERNull for any null
 * entry.
 */
package asn1.der;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class DERSequence extends ASN1Object {
    private Vector elements = new Vector();

    private ASN1Object nextObject(Enumeration e) {
        ASN1Object obj  = (ASN1Object)e.nextElement();
        if (obj==null){
            obj = DERNull.INSTANCE;
        }
        return obj;

    }

    protected boolean isEqual(ASN1Object other) {
        if (!(other instanceof DERSequence)) {
            return false;
        } else {
            this.toPrimitive();
            DERSequence so = this;
            DERSequence otherSeq = (DERSequence)other;
            // Sizes are checked first so that the two enumerations below stay in step; the labeled
            // block exits to return false on the first pair that differs.
            if (so.size() != otherSeq.size()) {
                return false;
            } else {
                Enumeration s1 = so.getObjects();

                Enumeration s2 = otherSeq.getObjects();

                comparison:
                {
                    while (s1.hasMoreElements()) {
                        ASN1Object o1 = nextObject(s1);
                        ASN1Object o2 = nextObject(s2);
                        if (o1 != o2 && !o1.equals(o2)) {
                            break comparison;
                        }
                    }

                    return true;
                }
            }

            return false;
        }
    }

    public void encode(DEROutputStream out) throws IOException {
        // Children are encoded into a separate buffer first because writeTagged writes the
        // buffer's size as the SEQUENCE length before the content.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DEROutputStream dEROut = new DEROutputStream(bOut);

        for(Enumeration e = this.getObjects(); e.hasMoreElements(); dEROut.writeObject(e.nextElement())) {
        }

        dEROut.close();
        out.writeTagged(48, bOut);
        bOut.close();
    }

    public void addObject(ASN1Object obj) {
        obj.toPrimitive();
        this.elements.addElement(obj);
    }

    public Enumeration getObjects() {
        return this.elements.elements();
    }

    public int size() {
        return this.elements.size();
    }

    public int hashCode() {
        Enumeration e = this.getObjects();

        // Starts from the element count and folds each element in as hash * 17 ^ elementHash; with
        // one DERNull this is 1 * 17 ^ -1 = -18.
        int hashCode = this.size();
        while (e.hasMoreElements()) {
            hashCode = hashCode * 17 ^ nextObject(e).hashCode();
        }

        return hashCode;
    }
}

/*
 * Extracts the common name, organization, country, locality and state of an X.500 name, taking the
 * first value of each type, plus every organizational unit in order; all values become UTF-8
 * bytes.
 */
package com.selvetra.ks;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

import java.nio.charset.StandardCharsets;

/** The parts of an X.500 name, as UTF-8 bytes (null when absent). */
public class CertName {
    public byte[] commonName, organization, country, locality, state;
    public byte[][] orgUnits;
    public int orgUnitCount;

    public CertName(X500Name name) {
        commonName = first(name, BCStyle.CN);
        organization = first(name, BCStyle.O);
        country = first(name, BCStyle.C);
        locality = first(name, BCStyle.L);
        state = first(name, BCStyle.ST);
        RDN[] units = name.getRDNs(BCStyle.OU);
        orgUnitCount = units.length;
        orgUnits = new byte[orgUnitCount][];
        for (int i = 0; i < orgUnitCount; i++) orgUnits[i] = text(units[i]);
    }

    private static byte[] first(X500Name name, ASN1ObjectIdentifier type) {
        RDN[] rdns = name.getRDNs(type);
        return rdns.length == 0 ? null : text(rdns[0]);
    }

    private static byte[] text(RDN rdn) {
        // Takes the first attribute of the RDN and requires its value to be an ASN1String; any
        // other value type throws ClassCastException.
        return ((ASN1String) rdn.getFirst().getValue()).getString().getBytes(StandardCharsets.UTF_8);
    }
}

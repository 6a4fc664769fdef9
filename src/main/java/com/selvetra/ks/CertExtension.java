package com.selvetra.ks;

/** One extension field: an OID's content octets and the value that goes with it. */
public class CertExtension {
    public byte[] oid;
    public byte[] value;

    public CertExtension(byte[] oid, byte[] value) {
        this.oid = oid;
        this.value = value;
    }
}

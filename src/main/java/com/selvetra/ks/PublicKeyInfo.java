package com.selvetra.ks;

/** A certificate's subject public key (the DER SubjectPublicKeyInfo). */
public class PublicKeyInfo {
    public final byte[] encoded;

    public PublicKeyInfo(byte[] encoded) {
        this.encoded = encoded;
    }
}

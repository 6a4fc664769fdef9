package com.selvetra.ks;

/**
 * Error of the ks library, carrying its error code. Unchecked: SocketPlugin catches it around
 * EncryptedSocketClient.encrypt, which declares no exception.
 */
public class KSException extends RuntimeException {
    public int errorCode;

    public KSException(int errorCode) {
        super("KSException " + errorCode);
        this.errorCode = errorCode;
    }
}

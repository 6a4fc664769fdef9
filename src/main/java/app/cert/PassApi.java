package app.cert;

/**
 * The name under which the app reaches CertManager (PassApi.CertManager.closeCert); the same
 * class, its static calls inherited.
 */
public class PassApi {
    public static class CertManager extends app.cert.CertManager {
    }
}

/*
 * Holds one process-wide static slot for each of five listener interfaces, each with its own
 * result signature. Other code assigns a slot before starting an operation and reads it back to
 * deliver results; clearCallbacks empties every slot at once.
 */
package app.cert;

import java.util.Vector;

public class CallbackHolder {
    public interface ResultCallback {
        public void onResult(CertResult result);
    }

    /**
     * Static and shared by all callers, so assigning a new listener replaces the previous one.
     */
    public static ResultCallback resultCallback;

    public interface GeneralCallback {
        public void onStatus(int requestCode, int resultCode, String resultMessage);
    }

    public static GeneralCallback generalCallback;

    public interface CertCallback {
        public void onCertResult(int requestCode, int resultCode, String resultMessage, String rdn, String certInfo, boolean certValid);
    }

    public static CertCallback certCallback;

    public interface ListCallback {
        public void onListResult(int requestCode, int resultCode, String resultMessage, Vector<Object> certList);
    }

    public static ListCallback listCallback;

    public interface InfoCallback {
        public void onInfo(int requestCode, int resultCode, String resultMessage, String subjectDn, String uniqueId, String data);
    }

    public static InfoCallback infoCallback;

    /**
     * Resets all five slots, including resultCallback, so later deliveries find no listener.
     */
    public static void clearCallbacks() {
        generalCallback = null;
        certCallback = null;
        listCallback = null;
        infoCallback = null;
        resultCallback = null;
    }
}

/*
 * Stand-in for the app-protection SDK's EversafeHelper (an integrity service that can't be had here).
 * It contacts no server and never hands out a passing token: every token task reports "no token"
 * (result 4, empty token).
 */
package kr.co.zalvevik.eversafe;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class EversafeHelper {
    public static final int RESULT_NO_TOKEN = 4;

    private static final EversafeHelper instance = new EversafeHelper();

    public static EversafeHelper getInstance() {
        return instance;
    }

    public void setBackgroundMaintenanceSec(int seconds) {
    }

    public void initialize(String url, String appId, Map<String, Object> options) {
    }

    public void relaunch() {
    }

    public void destroy() {
    }

    public abstract static class GetVerificationTokenTask {
        public void setTimeout(int timeout) {
        }

        public void execute() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onAction(new byte[0], "", RESULT_NO_TOKEN);
                }
            });
        }

        public abstract void onAction(byte[] ts, String token, int result);
    }
}

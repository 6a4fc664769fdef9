/*
 * Wraps one JSON object describing a certificate and reads its alias, cert, subject and not_after
 * fields. Invalid input leaves json null, so each getter then falls into its catch and returns
 * null, or 0 for getNotAfter.
 */
package auth.cert.client;

import org.json.JSONObject;

public class CertInfo {
    private JSONObject json;

    public CertInfo(String data) {
        try {
            this.json = new JSONObject(data);
        } catch (Exception e) {
            this.json = null;
        }
    }

    public String getAlias() {
        try {
            return this.json.getString("alias");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getCert() {
        try {
            return this.json.getString("cert");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getSubject() {
        try {
            return this.json.getString("subject");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public long getNotAfter() {
        try {
            // not_after is read as text and parsed as a long; a missing key or non-numeric text
            // returns 0.
            return Long.parseLong(this.json.getString("not_after"));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

}

/*
 * Holds one reply from the auth service, which parseResponse in AuthServiceClient builds from the
 * decoded envelope's code, resp token and version. The token is read in two ways. It is first
 * parsed as a plain JSON object. When that parse fails, it is split on '.' and read as URL-safe
 * Base64 segments, each holding a JSON object. Alias, subject and auth type are decoded lazily on
 * their first call and kept in the cache fields.
 */
package auth.cert.client;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthResponse {
    private final int code;
    private final String token;

    /**
     * Null means both "not yet decoded" and "no alias", so a token without an alias is parsed
     * again on every getAlias call.
     */
    private String cachedAlias = null;
    private String cachedSubject = null;
    private String version = null;
    /**
     * Zero means both "not yet decoded" and "no auth_type", so a token whose auth_type is absent
     * or 0 is decoded again on every call.
     */
    private int cachedAuthType = 0;

    public AuthResponse(String type, int code, String token, String version){
        this.code = code;
        this.token = token;
        this.version = version;
    }

    /**
     * Token segments use the URL_SAFE alphabet ('-' and '_'). Returns null for text that is not
     * valid Base64 or not JSON.
     */
    private JSONObject decodePayload(String payload){
        try {
            String payloadString = new String(Base64.decode(payload, Base64.URL_SAFE));
            return new JSONObject(payloadString);
        } catch(JSONException e){
            e.printStackTrace();
            return null;
        } catch(IllegalArgumentException e){
            e.printStackTrace();
            return null;
        }
    }

    public String getAlias(){
        if(this.token == null){
            return null;
        }

        if(cachedAlias == null){
            try {
                JSONObject jToken = new JSONObject(token);
                if(jToken.has("alias")){
                    cachedAlias = jToken.getString("alias");
                }

            } catch(JSONException e){
                // The plain-JSON parse failed, so the token is read as segments; for "a.b.c" only
                // "a" is decoded here. If it decodes to null, the has call throws inside the try
                // below and the alias stays null.
                String []tokenPayloads = this.token.split("\\.");
                JSONObject jToken = decodePayload(tokenPayloads[0]);
                try {
                    if(jToken.has("alias")){
                        cachedAlias = jToken.getString("alias");
                    }
                } catch(Exception ee){
                    cachedAlias = null;
                }
            }
        }
        return cachedAlias;
    }

    public String getSubject() {
        if(this.token == null){
            return null;
        }

        if(cachedSubject == null){
            try {
                JSONObject jToken = new JSONObject(token);
                if(jToken.has("subject")){
                    cachedSubject = jToken.getString("subject");
                }
            } catch(JSONException e){
                // Subject comes from the first segment, otherwise from the second when one is
                // present.
                String []tokenPayloads = this.token.split("\\.");
                JSONObject jToken = decodePayload(tokenPayloads[0]);
                JSONObject jInfo = tokenPayloads.length > 1 ? decodePayload(tokenPayloads[1]) : null;
                try {
                    // Example: if the first segment lacks subject but the second holds
                    // {"subject":"x"}, the result is "x". With one segment and no subject, jInfo
                    // is null, the call throws and null is kept.
                    cachedSubject = jToken.has("subject") ? jToken.getString("subject") : jInfo.getString("subject");
                } catch(Exception ee){
                    cachedSubject = null;
                }
            }
        }
        return cachedSubject;
    }

    public String getToken()
    {
        return token;
    }

    public int getCode()
    {
        return code;
    }

    public String getVersion(){
        return version;
    }

    public int getAuthType(){
        if(this.token == null){
            return 0;
        }

        if(cachedAuthType == 0){
            // Unlike the other getters, auth_type is only looked up in the first Base64 segment; a
            // plain-JSON token is not parsed as JSON here.
            String []tokenPayloads = this.token.split("\\.");
            JSONObject jToken = decodePayload(tokenPayloads[0]);
            try {
                if(jToken.has("auth_type")){
                    cachedAuthType = jToken.getInt("auth_type");
                }
            } catch(Exception ee){
                cachedAuthType = 0;
            }
        }
        return cachedAuthType;
    }
}

/*
 * Client for a service in another package that talks over Android Messenger IPC, and that manages
 * one RSA key in the AndroidKeyStore. bind starts the connection, and the ServiceConnection
 * callback later fills serviceMessenger and notifies the Listener. Each send method builds a JSON
 * {method, params} request and Base64-encodes it into a Bundle under "param". It posts that Bundle
 * with a per-request what code and a replyTo Messenger wrapping the caller's Handler.
 * parseResponse turns a reply Bundle of the same layout into an AuthResponse. sendLoginRequest
 * first creates the key pair and sends its public half; signBriefData signs with the private key
 * stored under that same alias.
 */
package auth.cert.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import asn1.der.DERInteger;
import asn1.der.DERSequence;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthServiceClient
{

    private static final String TAG = "b";
    private Context context;
    /**
     * Set only in onServiceConnected and cleared on disconnect. It can be null while bound is
     * true, in the gap between a successful bindService and the asynchronous connect callback.
     */
    private Messenger serviceMessenger = null;
    /**
     * True once bindService has returned true, until unbind or a disconnect; every send method
     * returns 1 while it is false.
     */
    private boolean bound;
    /**
     * Reassigned by every send method, so it only holds the Messenger for the handler of the most
     * recent request.
     */
    Messenger replyMessenger;

    /**
     * Receives connect and disconnect events from the connection callback. It must be non-null,
     * because both callbacks call it without a check.
     */
    private Listener listener;

    /**
     * onConnected fires once serviceMessenger is usable; onDisconnected fires after the binding
     * has already been released.
     */
    public interface Listener
    {
        void onDisconnected();

        void onConnected();
    }

    public AuthServiceClient(Context context, Listener listener)
    {
        this.context = context;
        this.context.getPackageManager();
        this.listener = listener;
    }

    /**
     * Generates an RSA pair in the AndroidKeyStore under the alias that the other key methods
     * read, with a self-signed certificate valid from now until one hour later. Failures are only
     * printed, so a caller learns of them only when a later key lookup returns null.
     */
    private void createKeyPair()
    {
        Calendar cal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        endCal.add(Calendar.HOUR, 1);

        KeyPairGenerator kpGenerator = null;
        try
        {
            kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias("key-AndroidKeyStore")
                    .setSubject(new X500Principal("cn=정상테스트(14896725914601098618),ou=ExampleIssuer,o=한글 기업,c=kr"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(cal.getTime())
                    .setEndDate(endCal.getTime())
                    .build();

            kpGenerator.initialize(spec);
            kpGenerator.generateKeyPair();


        }
        catch (NoSuchProviderException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the private key stored under the shared alias, or null when the keystore cannot be
     * opened or holds no entry. In those cases a null keyStore or entry throws inside the second
     * try, and that exception is caught there.
     */
    private PrivateKey loadPrivateKey()
    {
        KeyStore keyStore = null;
        try
        {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Loading with null parameters is required before AndroidKeyStore entries can be read.
            keyStore.load(null);
        }
        catch (KeyStoreException e)
        {
            e.printStackTrace();
        }
        catch (CertificateException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        PrivateKey pk;

        try
        {
            KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("key-AndroidKeyStore", null);

            pk = keyEntry.getPrivateKey();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            pk = null;
        }

        return pk;

    }

    /**
     * Signs data with SHA256withRSA using whatever key the last createKeyPair stored under the
     * alias. Returns the signature as single-line Base64, or null if any step failed.
     */
    public String signBriefData(byte[] data)
    {
        Signature signature = null;
        byte[] signValue = null;
        String briefSign = null;

        PrivateKey pk = loadPrivateKey();

        try
        {
            Log.i(TAG, "=== Brief sign ===");
            signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(pk);
            signature.update(data);
            signValue = signature.sign();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (SignatureException e)
        {
            e.printStackTrace();
        }

        // a failed signature yields null instead of crashing in the encoder
        briefSign = signValue != null ? Base64.encodeToString(signValue, Base64.NO_WRAP) : null;
        return briefSign;
    }

    /**
     * Binds to the service by its explicit component, releasing any existing binding first so that
     * only one connection is held. bound reflects only the return value of bindService.
     * serviceMessenger arrives later through the connection callback, so sends made right after
     * bind return 2 until onConnected runs.
     */
    public boolean bind()
    {
        if (bound)
        {
            unbind();
        }
        Intent intent = new Intent().setComponent(new ComponentName("kofia.blockchain.auth", "kofia.blockchain.auth.AuthService"));
        // BIND_AUTO_CREATE starts the service if it is not already running.
        boolean connected = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        this.bound = connected;
        if (connected)
        {
            Log.i(TAG, "Bound");
        }
        else
        {
            Log.i(TAG, "Binding got failed");
        }
        return connected;
    }

    /**
     * Does nothing when not bound. It leaves serviceMessenger as it is, but sends still return 1
     * because bound is false.
     */
    public void unbind()
    {
        if (bound)
        {
            this.context.unbindService(connection);
            bound = false;
            Log.i(TAG, "Unbinding.");
        }
    }

    /**
     * Shared by bind and unbind, which must pass this same instance to the context.
     */
    private ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Wraps the service's binder so that send methods can post Messages to it.
            serviceMessenger = new Messenger(service);
            listener.onConnected();
            Log.i(TAG, "Attached.");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Releasing the binding and clearing bound makes every send return 1 until bind()
            // succeeds again.
            serviceMessenger = null;
            if (bound)
            {
                context.unbindService(connection);
            }
            bound = false;
            listener.onDisconnected();
            Log.i(TAG, "Disconnected -- Service crashed.");
        }
    };

    /**
     * Builds the public half of the stored key as a DER SEQUENCE of modulus and exponent (the
     * PKCS#1 RSAPublicKey layout), Base64-encoded on one line. Returns null when the keystore,
     * entry or certificate is missing, because any exception in the second try is caught.
     */
    public String getBriefPublicKey()
    {
        String briefPublicKey = null;
        KeyStore keyStore = null;

        try
        {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        }
        catch (KeyStoreException e)
        {
            e.printStackTrace();
        }
        catch (CertificateException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("key-AndroidKeyStore", null);

            // The public key is read from the self-signed certificate that createKeyPair stored
            // with the entry.
            RSAPublicKey publicKey = (RSAPublicKey) keyEntry.getCertificate().getPublicKey();

            BigInteger n = publicKey.getModulus();
            BigInteger e = publicKey.getPublicExponent();

            // DER sequence of modulus and public exponent
            DERSequence derSeq = new DERSequence();
            DERInteger derN = new DERInteger(n);
            DERInteger derE = new DERInteger(e);

            derSeq.addObject(derN);
            derSeq.addObject(derE);

            briefPublicKey = Base64.encodeToString(derSeq.getEncoded(), Base64.NO_WRAP);
            briefPublicKey = briefPublicKey.replace("\\", "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return briefPublicKey;
    }

    /**
     * Decodes a reply Bundle whose "param" string is standard-alphabet Base64 of a JSON object.
     * That object has required "type" and "code" fields and optional "resp" and "version" fields.
     * Returns null when the decoded text is not JSON, or when a required field is missing or has
     * the wrong type.
     */
    public AuthResponse parseResponse(Bundle data)
    {
        AuthResponse authResponse = null;

        JSONObject response;
        try {
            // The outer envelope uses Base64.DEFAULT, while AuthResponse decodes the token
            // segments inside resp with URL_SAFE.
            byte[] b64DecodedBytes = Base64.decode(data.getString("param").getBytes(), Base64.DEFAULT);
            String responseString = new String(b64DecodedBytes);
            response = new JSONObject(responseString);
        } catch (JSONException e){
            return authResponse;
        }

        try
        {
            String type = response.getString("type");
            int responseCode = response.getInt("code");
            // A missing resp gives a null token, which makes the AuthResponse getters return null
            // or 0.
            String token = response.has("resp") ? response.getString("resp") : null;
            String requestVersion = response.has("version") ? response.getString("version") : null;
            authResponse = new AuthResponse(type, responseCode, token, requestVersion);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return authResponse;
    }

    /**
     * Removes the key under the shared alias. After this, signBriefData and getBriefPublicKey
     * return null until sendLoginRequest creates a new pair.
     */
    public void deleteKey()
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry("key-AndroidKeyStore");
        }
        catch (KeyStoreException e)
        {
            e.printStackTrace();
        }
        catch (CertificateException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends an info request (what 1003) with empty params, and the reply is delivered to handler.
     * Returns 1 when not bound, 2 when bound but not yet connected, and 0 otherwise. A
     * JSONException or RemoteException is only printed and still leads to 0; the other send
     * methods follow the same status rules.
     */
    public int sendInfoRequest(Handler handler)
    {
        replyMessenger = new Messenger(handler);
        JSONObject message = new JSONObject();

        int status;

        if (bound)
        {
            if (serviceMessenger != null)
            {
                try
                {
                    Log.i(TAG, "=== sendInfoRequest ===");
                    message.put("method", "info_request");
                    message.put("params", new JSONObject());
                    Log.i(TAG, "request=" + message.toString());

                    // JSON Base 64 Encoding
                    String param = Base64.encodeToString(message.toString().getBytes(), Base64.NO_WRAP);

                    // Message
                    Bundle request = new Bundle();
                    request.putString("param", param);
                    // The what code tells the service which request this is; each send method uses
                    // its own code.
                    Message msg = Message.obtain(null, 1003);
                    msg.setData(request);
                    // The service answers to this Messenger, so its reply is delivered to the
                    // handler passed in.
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
                status = 0; // normal operation
            }
            else
            {
                // service not connected
                status = 2; // send message error
            }

        }
        else
        {
            // client not bound
            status = 1; // client not bound
        }

        return status;
    }

    /**
     * Creates a fresh key pair before checking the binding, so the stored key is replaced even
     * when the method then returns 1 or 2. Sends what 2001 with the brief public key, and with the
     * transaction number as contents.
     */
    public int sendLoginRequest(Handler handler, String transactionNumber)
    {
        replyMessenger = new Messenger(handler);
        JSONObject message = new JSONObject();

        int status;

        createKeyPair();
        // If key creation or lookup failed, briefPub is null, and org.json's put then leaves
        // brief_pub out of params.
        String briefPub = getBriefPublicKey();

        if (bound)
        {
            if (serviceMessenger != null)
            {
                try
                {
                    Log.i(TAG, "=== sendLoginRequest ===");
                    message.put("method", "login_request");
                    message.put("params", new JSONObject()
                            .put("brief_pub", briefPub)
                            .put("contents", transactionNumber));

                    Log.i(TAG, "request=" + message.toString());

                    // JSON Base 64 Encoding
                    String param = Base64.encodeToString(message.toString().getBytes(), Base64.NO_WRAP);

                    // Message
                    Bundle request = new Bundle();
                    request.putString("param", param);
                    Message msg = Message.obtain(null, 2001);
                    msg.setData(request);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
                status = 0; // normal operation
            }
            else
            {
                // service not connected
                status = 2; // send message error
            }

        }
        else
        {
            // client not bound
            status = 1; // client not bound
        }
        return status;
    }

    /**
     * Sends what 2101 with data as the contents field; the service's answer arrives on handler.
     */
    public int sendSignDataRequest(Handler handler, String data)
    {
        replyMessenger = new Messenger(handler);
        JSONObject message = new JSONObject();

        int status;

        if (bound)
        {
            if (serviceMessenger != null)
            {
                try
                {
                    Log.i(TAG, "=== sendSignDataRequest ===");
                    message.put("method", "sign_request");
                    message.put("params", new JSONObject().put("contents", data));

                    Log.i(TAG, "request=" + message.toString());

                    // JSON Base 64 Encoding
                    String param = Base64.encodeToString(message.toString().getBytes(), Base64.NO_WRAP);

                    // Message
                    Bundle request = new Bundle();
                    request.putString("param", param);
                    Message msg = Message.obtain(null, 2101);
                    msg.setData(request);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
                status = 0; // normal operation
            }
            else
            {
                // service not connected
                status = 2; // send message error
            }

        }
        else
        {
            // client not bound
            status = 1; // client not bound
        }
        return status;
    }

    /**
     * Sends what 1001 with a trimmed subject and the alias list as a JSON array. subject must be
     * non-null, because it is trimmed before the bound check.
     */
    public int sendIssueRequest(Handler handler, String subject, ArrayList<String> aliasList)
    {
        replyMessenger = new Messenger(handler);
        JSONObject message = new JSONObject();
        JSONArray aliasJson = new JSONArray();

        // Strips leading and trailing whitespace only; for example "  cn=test  " becomes
        // "cn=test", and inner spaces stay.
        subject=subject.replaceAll("^\\s+|\\s+$","");

        int status;

        if (bound)
        {
            if (serviceMessenger != null)
            {
                try
                {
                    Log.i(TAG, "=== sendIssueRequest ===");
                    message.put("method", "issue_request");
                    message.put("params", new JSONObject()
                            .put("subject", subject)
                            .put("alias_list", new JSONArray(aliasList))
                    );
                    Log.i(TAG, "request=" + message.toString());

                    // JSON Base 64 Encoding
                    String param = Base64.encodeToString(message.toString().getBytes(), Base64.NO_WRAP);

                    // Message
                    Bundle request = new Bundle();
                    request.putString("param", param);
                    Message msg = Message.obtain(null, 1001);
                    msg.setData(request);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
                status = 0; // normal operation
            }
            else
            {
                // service not connected
                status = 2; // send message error
            }

        }
        else
        {
            // client not bound
            status = 1; // client not bound
        }
        return status;
    }

    /**
     * Sends what 1002 with the certificate and alias strings unchanged; org.json leaves a null
     * value out of params.
     */
    public int sendSaveRequest(Handler handler, String cert, String alias)
    {
        replyMessenger = new Messenger(handler);
        JSONObject message = new JSONObject();

        int status;

        if (bound)
        {
            if (serviceMessenger != null)
            {
                try
                {
                    Log.i(TAG, "=== sendSaveRequest ===");
                    message.put("method", "save_request");
                    message.put("params", new JSONObject().put("cert", cert).put("alias", alias));

                    Log.i(TAG, "request=" + message.toString());

                    // JSON Base 64 Encoding
                    String param = Base64.encodeToString(message.toString().getBytes(), Base64.NO_WRAP);

                    // Message
                    Bundle request = new Bundle();
                    request.putString("param", param);
                    Message msg = Message.obtain(null, 1002);
                    msg.setData(request);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
                status = 0; // normal operation
            }
            else
            {
                // service not connected
                status = 2; // send message error
            }

        }
        else
        {
            // client not bound
            status = 1; // client not bound
        }
        return status;
    }

    /**
     * Sends what 3001. Unlike sendIssueRequest, it allows a null subject, and a null subject or
     * alias is left out of params rather than sent as JSON null.
     */
    public int sendChangePasswordRequest(Handler handler, String subject, String alias){
        replyMessenger = new Messenger(handler);
        JSONObject message = new JSONObject();

        if(subject!=null){
            subject=subject.replaceAll("^\\s+|\\s+$","");
        }

        int status;

        if (bound)
        {
            if (serviceMessenger != null)
            {
                try
                {
                    Log.i(TAG, "=== sendChangePasswordRequest ===");
                    message.put("method", "ch_pw_request");
                    message.put("params", new JSONObject().put("subject", subject).put("alias", alias));

                    Log.i(TAG, "request=" + message.toString());

                    // JSON Base 64 Encoding
                    String param = Base64.encodeToString(message.toString().getBytes(), Base64.NO_WRAP);

                    // Message
                    Bundle request = new Bundle();
                    request.putString("param", param);
                    Message msg = Message.obtain(null, 3001);
                    msg.setData(request);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
                status = 0; // normal operation
            }
            else
            {
                // service not connected
                status = 2; // send message error
            }

        }
        else
        {
            // client not bound
            status = 1; // client not bound
        }
        return status;
    }

    /**
     * Sends what 1004 with the same trimmed subject and alias params as sendChangePasswordRequest;
     * only the method name and what code differ.
     */
    public int sendDeleteRequest(Handler handler, String subject, String alias){
        replyMessenger = new Messenger(handler);
        JSONObject message = new JSONObject();

        if(subject!=null){
            subject=subject.replaceAll("^\\s+|\\s+$","");
        }

        int status;

        if (bound)
        {
            if (serviceMessenger != null)
            {
                try
                {
                    Log.i(TAG, "=== sendDeleteRequest ===");
                    message.put("method", "del_request");
                    message.put("params", new JSONObject().put("subject", subject).put("alias", alias));

                    Log.i(TAG, "request=" + message.toString());

                    // JSON Base 64 Encoding
                    String param = Base64.encodeToString(message.toString().getBytes(), Base64.NO_WRAP);

                    // Message
                    Bundle request = new Bundle();
                    request.putString("param", param);
                    Message msg = Message.obtain(null, 1004);
                    msg.setData(request);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
                status = 0; // normal operation
            }
            else
            {
                // service not connected
                status = 2; // send message error
            }

        }
        else
        {
            // client not bound
            status = 1; // client not bound
        }
        return status;
    }
}

/*
 * Keeps a list of encrypted socket clients, each tagged with an id from a counter, and lets
 * JavaScript drive a client by that id. startManager creates and connects a client and returns its
 * id. Later actions look the client up to send data, pass key data through initKey and finishKey,
 * and encrypt payloads. stopManager removes and disconnects a client. Binary data crosses the
 * bridge as Base64 without line breaks. A reset or destroy of the plugin disconnects and forgets
 * every client.
 */
package org.apache.cordova.plugin;

import android.util.Base64;

import com.zenvotro.mtsplus.socket.EncryptedSocketClient;
import com.selvetra.ks.KSException;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SocketPlugin extends CordovaPlugin {
	/**
	 * Searched by linear scan on the client id. Ids are distinct because each one comes from
	 * getCurWorkerId.
	 */
	private LinkedList<EncryptedSocketClient> mNetWorkers = new LinkedList<EncryptedSocketClient>();
	private int curWorkerId = 0;

	protected EncryptedSocketClient addNetWorker() {
		EncryptedSocketClient client = new EncryptedSocketClient(this, getCurWorkerId());
		mNetWorkers.add(client);
		return client;
	}

	@Override
	public void onReset() {
		stopAllNetWorkers();
	}

	@Override
	public void onDestroy() {
		stopAllNetWorkers();
	}

	private void stopAllNetWorkers() {
		// The list is copied and cleared before any disconnect, so the loop runs over a fixed
		// snapshot and mNetWorkers is already empty while the clients shut down.
		LinkedList<EncryptedSocketClient> clients = new LinkedList<EncryptedSocketClient>(mNetWorkers);
		mNetWorkers.clear();
		for (EncryptedSocketClient client : clients) {
			client.disconnect();
		}
	}


	/**
	 * Pre-increments under the instance lock, so ids start at 1 and no two callers get the same
	 * value. 0 is never issued.
	 */
	public synchronized int getCurWorkerId() {
		return ++curWorkerId;
	}

	protected EncryptedSocketClient getNetWorker(int clientId) {
		for(EncryptedSocketClient client : mNetWorkers) {
			if(clientId == client.getClientId()) {
				return client;
			}
		}

		return null;
	}

	protected EncryptedSocketClient removeNetWorker(int clientId) {
		// Iterator.remove drops the first matching client without a
		// ConcurrentModificationException. A null return means no client had that id.
		for (Iterator<EncryptedSocketClient> iterator = mNetWorkers.iterator(); iterator.hasNext();) {
			EncryptedSocketClient aClient = iterator.next();
			if(clientId == aClient.getClientId()) {
	            iterator.remove();
	            return aClient;
			}
        }
		return null;
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

        if(action.equals("startManager")) {
        	String ip = args.getString(0);
        	int port = args.getInt(1);
        	// The client is registered before connect, so its id is already valid when it is sent
        	// back.
        	EncryptedSocketClient manager = addNetWorker();
        	manager.connect(ip, port);
        	int retVal = manager.getClientId();
        	callbackContext.success(retVal);
        	return true;
        }
        else if(action.equals("stopManager")) {
        	int clientId = args.getInt(0);
        	EncryptedSocketClient manager = removeNetWorker(clientId);
        	if(manager != null) {
        		manager.disconnect();
        	}
        	return true;
       }
        else if(action.equals("requestSend")) {
        	int clientId = args.getInt(0);
        	int retVal = 0;
        	EncryptedSocketClient manager = getNetWorker(clientId);
        	if(manager != null) {
        		String message = args.getString(1);
        		boolean bSent = manager.sendBase64(message);
        		retVal = bSent ? 1 : 0;
        	}
        	// Both branches report success. 1 means sendBase64 returned true, and 0 covers both a
        	// failed send and an unknown id.
        	if(retVal > 0) {
        		callbackContext.success(retVal);
        		return true;
        	}
        	else {
        		callbackContext.success(0);
        		return true;
        	}
        }
        else if(action.equals("keyInit")) {
        	int clientId = args.getInt(0);
        	EncryptedSocketClient manager = getNetWorker(clientId);
        	if(manager != null) {
        		byte[] keyData = manager.initKey();
        		if(keyData != null) {
        			String message = Base64.encodeToString(keyData, Base64.NO_WRAP);
        			callbackContext.success(message);
        			return true;
        		}
        	}
        	
        	// An empty string is returned both for an unknown id and when initKey returns null.
        	callbackContext.success("");
        	return true;
        }

        else if(action.equals("keyFinal")) {
        	// Sent back unchanged when no client has the id. Otherwise the caller gets the value
        	// from finishKey.
        	int retVal = -102;
        	int clientId = args.getInt(0);
        	EncryptedSocketClient manager = getNetWorker(clientId);
        	if(manager != null) {
              	String data = args.getString(1);
            	byte[] keyData = Base64.decode(data, Base64.NO_WRAP);
            	retVal = manager.finishKey(keyData);
        	}
        	
        	callbackContext.success(retVal);
        	return true;
        }
        else if(action.equals("encrypt")) {
        	
        	int clientId = args.getInt(0);
        	EncryptedSocketClient manager = getNetWorker(clientId);
        	if(manager != null) {
        		byte[] secureData = null;
        		try {
	              	String data = args.getString(1);
	            	byte[] plainData = Base64.decode(data, Base64.NO_WRAP);
	            	secureData = manager.encrypt(plainData);
				} catch (KSException e) {
					// A KSException leaves secureData null, so the caller gets an empty string,
					// the same as for an unknown id.
					e.printStackTrace();
				}
        		
        		if(secureData != null) {
        			String message = Base64.encodeToString(secureData, Base64.NO_WRAP);
        			callbackContext.success(message);
        			return true;
        		}
        	}
        	
        	callbackContext.success("");
        	return true;
        } else {
        	// Returning false makes Cordova report the action as not found.
        	return false;
        }
	}
}

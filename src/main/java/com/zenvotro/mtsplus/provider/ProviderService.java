/*
 * Answers text requests from a connected accessory device, using the stored interest list and the
 * app's master item database. onCreate initialises the accessory library. F stores the socket as
 * the AccessoryConnection and links it back to this service. Each incoming message is a two-digit
 * command plus an argument, dispatched to getInterestList, getItemsByCategory or
 * queryItemsByMarket, and the resulting string is sent back on a new thread. The shared state is
 * the connection field, set in F and cleared in t; data arriving while it is null is ignored.
 */
package com.zenvotro.mtsplus.provider;

import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.zenvotro.mtsplus.support.PrefStore;
import com.zenvotro.mtsplus.widget.InterestWidget;
import com.zenvotro.mtsplus.widget.MasterDatabaseHelper;
import com.samsung.android.sdk.accessory.c_2;
import com.samsung.android.sdk.accessory.f_2;
import com.samsung.android.sdk.accessory.g_2;

import java.io.IOException;

import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderService extends c_2 {
	Handler handler = new Handler();
	AccessoryConnection connection = null;
	private final IBinder binder = new LocalBinder();
	private static final Class<AccessoryConnection> connectionClass = AccessoryConnection.class;

    public ProviderService() {
        super("GearAccessory", connectionClass);
    }
    
    /**
     * Prints the error and acts on its code: 0 or 1 stop the service, 2 and 3 only log, and 4 logs
     * and makes the method return false. Every other code returns true.
     */
    private boolean handleSdkException(d.a.b.a.a e) {
    	boolean ret = true;
    	e.printStackTrace();
    	
		int errorCode = e.a();
		if(errorCode == 0 || errorCode == 1) {
			this.stopSelf();
		} else if(errorCode == 2) {
			LOG.e("GearAccessory", "You need to install Samsung Accessory SDK to use this application.");
		} else if(errorCode == 3) {
			LOG.e("GearAccessory", "You need to update Samsung Accessory SDK to use this application.");
		} else if(errorCode == 4) {
			LOG.e("GearAccessory", "We recommend that you update your Samsung Accessory SDK before using this application.");
			ret = false;
		}
    	return ret;
    }
    
    /**
     * The stored "Interest" value is a JSON array of arrays whose first element is a key, and this
     * returns a JSON array of just those keys: [["A",[...]],["B",[...]]] gives ["A","B"]. It
     * returns "" when nothing is stored, and a parse error returns the keys collected so far.
     */
    private String getInterestList() {
    	PrefStore pref = PrefStore.getInstance(this, "MS_009");
		String interestInfo = pref.getString("Interest", "");
		
		if(interestInfo.length() == 0) {
			return "";
		} else {
			JSONArray ret = new JSONArray();
			JSONArray arr;
			
			try {
				arr = new JSONArray(interestInfo);
				
				for(int i = 0; i < arr.length(); i++) {
					ret.put(arr.getJSONArray(i).getString(0));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ret.toString();
		}
    }
    
    /**
     * Finds the interest entry whose key equals pageNo and builds three JSON objects joined by
     * "&&": {NumData, InData} with one record per item, a code-to-name map and a
     * code-to-usage-type map. It returns "" when nothing is stored or an item field fails to
     * parse. With no matching page it returns "{}&&{}&&{}".
     */
    private String getItemsByCategory(String pageNo) {
    	PrefStore pref = PrefStore.getInstance(this, "MS_009");
		String interestInfo = pref.getString("Interest", "");
		
		if(interestInfo.length() == 0) {
			return "";
		}
		
		JSONObject ret = new JSONObject();
		JSONObject names = new JSONObject();
		JSONObject types = new JSONObject();
		JSONArray arr;
		
		try {
			arr = new JSONArray(interestInfo);
			
			for(int i = 0; i < arr.length(); i++) {
				if(pageNo != null && pageNo.equals(arr.getJSONArray(i).getString(0))) {
					JSONArray itemArr = arr.getJSONArray(i).getJSONArray(1);
					JSONArray arrData = new JSONArray();
					
					MasterDatabaseHelper dbHelper = new MasterDatabaseHelper(this.getBaseContext());
			    	dbHelper.open("");
			    	try {
					
			    	for(int j = 0; j < itemArr.length(); j++) {
			    		JSONArray itemSub = itemArr.getJSONArray(j);
			    		// Entries with fewer than two fields or an empty code are skipped.
			    		if(itemSub.length() < 2 || itemSub.getString(0).length() == 0) {
			    			continue;
			    		}
			    		
			    		JSONObject jObj = new JSONObject();
						String mcode = "", mname = "";
						
						try {
							// the result of this lookup is unused
							InterestWidget.itemCodeMap.get(mcode);
							mcode = itemSub.getString(0);
							// Codes are left-padded with zeros to four characters, so "25" becomes
							// "0025".
							while(mcode.length() < 4) {
								mcode = "0" + mcode;
							}
							
							// A code-plus-market key in itemCodeMap takes precedence over the code
							// alone; each map value holds the replacement code at 0 and the name
							// at 1. Otherwise the name comes from the database's second column, or
							// is null when no row is found.
							if(InterestWidget.itemCodeMap.containsKey(mcode + "_" + itemSub.getString(1))) {
								String key = mcode + "_" + itemSub.getString(1);
								mcode = InterestWidget.itemCodeMap.get(key)[0];
								mname = InterestWidget.itemCodeMap.get(key)[1];
							} else if(InterestWidget.itemCodeMap.containsKey(mcode)) {
								String key = mcode;
								mcode = InterestWidget.itemCodeMap.get(key)[0];
								mname = InterestWidget.itemCodeMap.get(key)[1];
							} else {
								Cursor c = dbHelper.searchByCode(mcode);
								c.moveToFirst();
								
								if(! c.isAfterLast()) {
						    		mname = c.getString(1);
						    	} else {
						    		mname = null;
						    	}
								
								c.close();
							}
							
							// The usage type comes from the item's second field through
							// getMarketUsageType.
							jObj.put("Market", "N");
							jObj.put("ItemCd", mcode);
							jObj.put("MrktUtlztTy", getMarketUsageType(itemSub.getString(1)));
							names.put(mcode, mname);
							types.put(mcode, getMarketUsageType(itemSub.getString(1)));
						} catch (JSONException e) {
							return "";
						}
						
						arrData.put(jObj);
			    	}
			    	
			    	} finally {
			    		// Runs in finally, so the database also closes when the inner return ""
			    		// leaves the loop.
			    		dbHelper.close();
			    	}
					
					ret.put("NumData", arrData.length());
					ret.put("InData", arrData);
					
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret.toString() + "&&" + names.toString() + "&&" + types.toString();
    }
    
	/**
	 * Maps index 0 to 3 to a fixed, quoted, comma-separated list of market codes, which
	 * searchByName receives together with q. Any other or unparsable index leaves the list empty.
	 * Each row becomes {market, scode, fname, sname} from columns 0 to 3.
	 */
	private String queryItemsByMarket(String index, String q) {
    	String mCode = "";
    	
    	try {
    		int idx = Integer.parseInt(index);
    		if(idx == 0) {
    			mCode = "'001', '003', '009', '118'";
    		} else if(idx == 1) {
    			mCode = "'005', '017', '062', '016', '018', '019', '114', '105', '103', '100', '067', '091', '089', '013', '099', '006', '104', '014', '012'";
    		} else if(idx == 2) {
    			mCode = "'002', '004', '121', '167'";
    		} else if(idx == 3) {
    			mCode = "'082', '080', '084', '079', '081', '086'";
    		}
    	} catch(Exception e) {
    	}
    	
    	JSONArray ret = new JSONArray();
    	MasterDatabaseHelper dbHelper = new MasterDatabaseHelper(this.getBaseContext());
    	dbHelper.open("");
			
    	Cursor c = dbHelper.searchByName(mCode, q);
    	c.moveToFirst();
    	
    	try {
	    	// An exception while reading rows ends the loop but keeps the rows already added.
	    	while(! c.isAfterLast()) {
	    		JSONObject jObj = new JSONObject();
	    		
	    		jObj.put("market", c.getString(0));
	    		jObj.put("scode", c.getString(1));
	    		jObj.put("fname", c.getString(2));
	    		jObj.put("sname", c.getString(3));
	    		
	    		ret.put(jObj);
	    		
	    		c.moveToNext();
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	c.close();
    	dbHelper.close();
    	
    	String data = ret.toString();
    	
    	return (data == null ? "" : data);
    }
    
    /**
     * Gives 2 or 3 for the two listed code groups and 1 for every other code.
     */
    private int getMarketUsageType(String mCode) {
    	int ret = 1;
    	
		switch(mCode) {
		case "005":
		case "006":
		case "012":
		case "014":
		case "016":
		case "017":
		case "018":
		case "019":
		case "062":
		case "067":
		case "091":
		case "099":
		case "100":
		case "103":
		case "104":
		case "105":
		case "114":
			ret = 2;
			break;
		case "002":
		case "004":
		case "079":
		case "080":
		case "081":
		case "082":
		case "084":
		case "086":
		case "121":
		case "167":
			ret = 3;
			break;
		case "001":
		case "003":
		case "009":
		case "118":
		default:
			ret = 1;
			break;
		}
		
		return ret;
    }
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        // An exception of type d.a.b.a.a goes to handleSdkException; any other exception stops the
        // service.
        com.samsung.android.sdk.accessory.a mAccessoryManager = new com.samsung.android.sdk.accessory.a();
        try{
	        mAccessoryManager.c(this);
        } catch(d.a.b.a.a e) {
        	e.printStackTrace();
        	if(handleSdkException(e)) {
        	}
        } catch(Exception e) {
			e.printStackTrace();
        	stopSelf();
		}
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		
		// Shows a short toast with a fixed message when the service is destroyed.
		Toast.makeText(this.getBaseContext(), "서비스 종료", Toast.LENGTH_SHORT).show();
		this.stopSelf();
	}

	@Override
    protected void B(f_2[] peerAgents, int result) {
		LOG.d("GearAccessory", "onFindPeerAgentResponse : result =" + result);
    }

    @Override
    protected void E(f_2 peerAgent) {
        if(peerAgent != null) {
            j(peerAgent);
        }
    }

    @Override
    protected void F(f_2 peerAgent, g_2 socket, int result) {
        // Only result 0 with a socket links the connection. The cast depends on the socket class
        // handed to the super constructor, and 1029 is only logged.
        if(result == 0) {
            if(socket != null) {
            	connection = (AccessoryConnection)socket;
            	connection.service = this;
            }
        } else if(result == 1029) {
            LOG.e("GearAccessory", "onServiceConnectionResponse, CONNECTION_ALREADY_EXIST");
        }
    }

    @Override
    protected void x(f_2 peerAgent, com.samsung.android.sdk.accessory.d_2 auth, int error) {
    }

    @Override
    protected void y(f_2 peerAgent, String errorMessage, int errorCode) {
        super.y(peerAgent, errorMessage, errorCode);
    }
    
    /**
     * Has no members; onBind returns this single instance.
     */
    public class LocalBinder extends Binder {
    	
    }

    public class AccessoryConnection extends g_2 {
    	/**
    	 * Set in F; s reads service.connection, so this link has to exist before data arrives.
    	 */
    	ProviderService service;
    	
        @Override
        public void s(int channel, byte[] data) {
        	// Data that arrives after t has cleared the connection is dropped.
        	if(service.connection == null) {
        		return;
        	}
        	
        	String recv = new String(data);
        	String send = "invalid data";
        	int cmd = 0;
            
            // The first two characters are the command, so "11abc" gives command 11 with argument
            // "abc". Input of three characters or fewer, or a non-numeric prefix, leaves cmd 0,
            // and the reply is "invalid data".
            if(recv.length() > 2) {
            	try {
            		cmd = Integer.parseInt(recv.substring(0, 2));
            	} catch (Exception e) {
            		
            	}
            }
            
            switch(cmd) {
            case 10:
            	send = service.getInterestList();
            	break;
            case 11:
            	send = service.getItemsByCategory(recv.substring(2));
            	break;
            case 20: // 검색
            	// One character picks the market group and the rest is the query, so "201foo"
            	// searches group 1 for "foo".
            	send = service.queryItemsByMarket(recv.substring(2, 3), recv.substring(3));
            	break;
            default:
            	break;
            }
            
            // Empty results are replaced with a fixed Korean message, so the reply is never empty.
            if(send == null || send.length() == 0) {
            	send = "데이터가 없습니다";
            }
            
            // send is already non-null here, so sendTxt equals send.
            final String sendTxt = send != null ? send : "invalid data";
            
        	// Sending runs off the calling thread on channel 111; an IOException is printed and
        	// the reply is lost.
        	new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						AccessoryConnection.this.u(111, sendTxt.getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
        	}).start();
        }

        @Override
        protected void t(int reason) {
        	// Clearing the link makes s ignore later data; the runnable posted to the handler has
        	// an empty body.
        	service.connection = null;
        	service.handler.post(new Runnable() {
				@Override
				public void run() {
			    	
				}
        	});
        }
    }
}

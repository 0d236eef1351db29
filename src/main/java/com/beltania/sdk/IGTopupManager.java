/*
 * Runs in-app top-ups for the host activity. topup picks the Play billing flow or the web view
 * from a cached level threshold and Play Store presence, stores each new transaction in the local
 * Sqlite store, and starts the purchase. When the purchase succeeds, complete posts the receipt to
 * the top-up server, and onHttpResponse consumes the purchase and reports the result through
 * onPaymentComplete. cachedTransaction, the call counters and the deferred-call flags are shared
 * between these paths. The host must forward onActivityResult and call onDestroy, which unbinds
 * the billing service bound in the constructor.
 */
package com.beltania.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.beltania.common.app.StaticHolder;
import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Console;
import com.beltania.common.util.HttpPostObject;
import com.beltania.common.util.Sqlite;
import com.beltania.common.util.Util;
import com.beltania.sdk.callback.IGTopupManagerCallback;
import com.beltania.sdk.model.IGItemCode;
import com.beltania.sdk.model.IGItemCodePrice;
import com.beltania.sdk.model.IGTopup;
import com.beltania.sdk.model.ServerResponse;
import com.beltania.sdk.model.TopupCodeList;
import com.beltania.sdk.model.TopupTransaction;
import com.beltania.sdk.util.Properties;
import com.beltania.sdk.widget.IGTopupSelectItemView;
import com.beltania.sdk.widget.IGTopupView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IGTopupManager implements HttpPostObject.HttpResponseCallback, 
IGTopupView.WebTopupComplete,  IGTopupSelectItemView.WebItemcodeSelected {

/**
 * Request codes tag each HttpPostObject so that onHttpResponse can send the reply to the branch
 * that handles it.
 */
private static final String TOPUPREPORT = "TOPUPREPORT" ;
	private static final String TOPUPLIST = "TOPUPLIST" ;
	private static final String TOPUPRECORD = "TOPUPRECORD" ;
	private static final String TOPUPCOMPLETE = "TOPUPCOMPLETE" ;
	
	private final String classname = getClass().getSimpleName() ;
	/**
	 * Raised once per complete() call and never reset, so it grows for the whole life of the
	 * manager; every onPaymentComplete passes it so the caller can match replies against posts.
	 */
	private int completeCallCountTotal = 0 ;
	/**
	 * Counts server replies; when a checkAndConsume with three owned purchases finishes, the
	 * callbacks carry 1, 2 and 3 against the raised total.
	 */
	private int completeCallCount = 0 ;
	private IGTopupView nMainView = null;
	private IGTopupSelectItemView nItemcodeSelectionView = null ;
	/**
	 * Held weakly so the manager does not keep a destroyed activity alive; every use reads it
	 * again with get().
	 */
	private WeakReference<Activity> nContext = null ;
	private IGTopupManagerCallback mCallback = null ;

	private IInAppBillingService mService;
	private ServiceConnection mServiceConn = null;
	/**
	 * Developer payload of the latest googleBuy, used when a purchase result arrives with no
	 * readable data.
	 */
	private String mLast_trans_token = null ;
	/**
	 * Keyed by trans token, which is also the billing developer payload, so failure paths can
	 * report txn_id, itemcode, cert and serverid.
	 */
	private HashMap<String, TopupTransaction> cachedTransaction = new HashMap<String, TopupTransaction>() ;
	/**
	 * Last request built by topup; the deferred buy and the web fallback read it.
	 */
	private IGTopup topupinfo = null;
	/**
	 * Set when a buy or consume was requested before the billing service connected;
	 * onServiceConnected runs the deferred work once and clears the flag.
	 */
	private boolean callLater = false;
	private boolean callLaterConsume = false ;
	
	/**
	 * Passed to startIntentSenderForResult and matched in onActivityResult to pick out billing
	 * results.
	 */
	private static final int REQUEST_CODE = 35352380;
	
	/**
	 * A null context throws here, and setCallback rejects a null callback, so later code reaches
	 * both without checks.
	 */
	IGTopupManager(Activity context, IGTopupManagerCallback callback){
		if ( context == null ) {
			throw new NullPointerException("context cannot be null") ;
		}
		nContext = new WeakReference<Activity>(context) ;
		setCallback(callback);
		
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Binding is asynchronous, so topup or checkAndConsume may have run before this
				// and left work flagged for here.
				mService = IInAppBillingService.Stub.asInterface(service);
				if ( mService == null ) {
					Console.e("Google Wallet Service Null") ;
				} else {
					if ( callLater ) {
						if ( SDK.debug ) Console.d("Call Google Wallet") ;
					// callLater is only set by topup after it filled topupinfo, so topupinfo is
					// non-null here.
					googleBuy(topupinfo.character_id,topupinfo.serverid,topupinfo.txn_id, topupinfo.itemcode, topupinfo.getTransToken());
						callLater = false;
					}
					
					if ( callLaterConsume ) {
						checkAndConsume();
						callLaterConsume = false ;
					}
				}
			}
		};
		
		nMainView = new IGTopupView(context,this) ;
		nItemcodeSelectionView = new IGTopupSelectItemView(context,this) ;
		// Binds explicitly to the Play Store billing service; the result is only logged, so a
		// failed bind leaves mService null and buys stay deferred.
		Intent serviceIntent =
		        new Intent("com.android.vending.billing.InAppBillingService.BIND");
		    serviceIntent.setPackage("com.android.vending");
		    boolean billingBound = context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		    Console.d("TOPUPMANAGER+BILLING + " + billingBound) ;
		
	}
	
	/**
	 * Receives the web view's result. Status 1 logs the purchase and reports success, -3999
	 * retries through Play billing when the store exists, and any other status is logged as
	 * cancelled and passed through.
	 */
	@Override
	public void onWebTopupComplete(String itemcode, String txn_id,
			String trans_token, String cert, String serverid, int status, String orderid ,Double price) {
		String currency ="MYR";
		String affiliate = "WEBTOPUP";
		if ( status == 1 ) {
			Activity activity = nContext.get() ;
		
			SDK.analytic_purchases(activity, txn_id, currency, itemcode, price, affiliate);
			mCallback.onPaymentComplete(trans_token, txn_id, itemcode, cert, serverid, status ,completeCallCount, completeCallCountTotal) ;
		} else if ( status == -3999 ) {
			if ( Util.isPlayStoreExists() ) {
			// cert goes in as the character id, and the itemcode and trans token come from the
			// last topup call, not from the web result.
			googleBuy(cert,serverid,txn_id, topupinfo.itemcode, topupinfo.getTransToken()) ;
			} else {
				mCallback.onPaymentComplete(null, txn_id, itemcode, cert, serverid, -3999 ,completeCallCount, completeCallCountTotal) ;
			}
		} else {
			SDK.analytic_purchase_cancelled(itemcode, price, status);
			mCallback.onPaymentComplete(null, txn_id, itemcode, cert, serverid, status ,completeCallCount, completeCallCountTotal) ;
		}
	}
	
	/**
	 * Parses the cached item list on every call and returns the first "myr" amount of the first
	 * matching itemcode, or 0.0 when nothing matches.
	 */
	private double getMYRFromItemcode(String itemcode) {
		try {
			Gson gson = new Gson();
			IGItemCode[] nIGItemCode = gson.fromJson(CacheVariable.getItemCodeList(), IGItemCode[].class);
			
			for ( IGItemCode code : nIGItemCode ) {
				if ( code.itemcode.equals(itemcode) ) {
					for ( IGItemCodePrice value : code.value ) {
						if ( value.currency.equals("myr") ) {
							return value.amount;
						}
					}
				}
			}
		} catch ( Exception e) {
			
			// A missing or bad cache lands here (Gson gives null for a null string, so the loop
			// throws); the forced refresh then reports through onTopupCodeListReturns as a side
			// effect.
			e.printStackTrace();
			getTopupCodeList(true) ;
		}
		return 0.0;
	}
	
	/**
	 * Same lookup as getMYRFromItemcode, but for the "usd" amount, with the same refresh on
	 * failure.
	 */
	private double getUSDFromItemcode(String itemcode) {
		try {
			Gson gson = new Gson();
			IGItemCode[] nIGItemCode = gson.fromJson(CacheVariable.getItemCodeList(), IGItemCode[].class);
			
			for ( IGItemCode code : nIGItemCode ) {
				if ( code.itemcode.equals(itemcode) ) {
					for ( IGItemCodePrice value : code.value ) {
						if ( value.currency.equals("usd") ) {
							return value.amount;
						}
					}
				}
			}
		} catch ( Exception e) {
			
			e.printStackTrace();
			getTopupCodeList(true) ;
		}
		return 0.0;
	}

	/**
	 * Completes every owned, unconsumed in-app purchase. Each purchase's developerPayload is
	 * passed as the trans token, and a missing orderId becomes an empty receipt. When none are
	 * owned it reports status 1 with zero counts right away.
	 */
	public void checkAndConsume() {
		if ( this.mService == null ) {
			// Not bound yet: onServiceConnected calls this method again once the service arrives.
			this.callLaterConsume = true ;
		} else {
			
		ArrayList<HashMap<String, String>> purchased_items = getPurchasedItem(null) ; 
		

		for ( HashMap<String, String> purchased_item : purchased_items ) {
			try {
				JSONObject purchase = new JSONObject(purchased_item.get("detail")) ;
				if ( purchase.has("orderId") ) {
					complete(purchase.getString("orderId"), 
							purchase.getString("purchaseToken"), 
							purchase.getString("developerPayload"), 
							purchase.getString("productId"),"TOPUPCOMPLETE") ;	
				} else {
					complete("", 
							purchase.getString("purchaseToken"), 
							purchase.getString("developerPayload"), 
							purchase.getString("productId"),"TOPUPCOMPLETE");
				}
			} catch ( JSONException e ) {
				Console.e("topup pending check --- topup cac exception " + e.getLocalizedMessage()) ;
				e.printStackTrace();
			}
		}
		
		if ( purchased_items.size() == 0 ) {
			mCallback.onPaymentComplete(null, null, null, null, null, 1 ,0, 0);
		}
		
		}
	}

	/**
	 * The field is assigned before the null check, so a null is stored and then the throw follows.
	 */
	protected void setCallback(IGTopupManagerCallback callback){
		mCallback = callback ;
		if ( callback == null ) {
			throw new NullPointerException("Callback function cannot be null") ;
		}
	}
	
	/**
	 * Routes each reply by request code; the four checks are separate ifs, and a request code
	 * matches at most one of them.
	 */
	@Override
	public void onHttpResponse(HttpPostObject postObject, String result, int status) {
		
		if ( postObject.getRequestCode().equals(TOPUPREPORT) ) {	
			try {
				JSONObject tmp = new JSONObject(result) ;
				int err_code = tmp.getInt("err_code") ;
				// After a fault report is accepted, the receipt is consumed; a consume result of 0
				// reports -3027, and every other outcome, including err_code other than 1, reports
				// -3028.
				if ( err_code == 1 ) {
					completeCallCount++ ;
					JSONObject data = tmp.getJSONObject("data") ;
					if ( consume(data.getString("receipt_token")) == 0 ) {
						mCallback.onPaymentComplete(null, null, null, null, null, -3027, completeCallCount, completeCallCountTotal);
						return ;
					}
				} else {
					Console.e("Report failed transaction failed.") ;
				}
				mCallback.onPaymentComplete(null, null, null, null, null, -3028, completeCallCount, completeCallCountTotal);
			} catch (JSONException | NullPointerException e) {
				Console.e("google service http response err " + e.getLocalizedMessage()) ;
				e.printStackTrace();
				mCallback.onPaymentComplete(null, null, null, null, null, -3028, completeCallCount, completeCallCountTotal);
			}
		}
		
		if ( postObject.getRequestCode().equals(TOPUPCOMPLETE) ) {
			// Counted before parsing, so failed replies also move the count toward
			// completeCallCountTotal.
			completeCallCount++ ;
			String trans_token = postObject.getParam("trans_token") ;
			try {
				JSONObject tmp = new JSONObject(result) ;
				int err_code = tmp.getInt("err_code") ;
				if ( err_code == 1 ) {
					JSONObject data = tmp.getJSONObject("data") ;
					
					// Analytics and removal of the stored record happen only when consumption
					// returns 0; the success callback below fires either way.
					if ( consume(postObject.getParam("receipt_token")) == 0 ) {
						double price = getMYRFromItemcode(data.getString("itemcode")) ;
						double priceUSD = getUSDFromItemcode(data.getString("itemcode")) ;
						
						Map<String, Object> eventValue = new HashMap<String, Object>();
						// The revenue events use the USD price, while analytic_purchase uses the
						// MYR price.
						eventValue.put("af_revenue", priceUSD);
						eventValue.put("af_content_id", data.getString("itemcode"));
					    eventValue.put("af_currency",  "USD");
					    eventValue.put("af_quantity", 1);
					    eventValue.put("af_receipt_id", postObject.getParam("receipt_token"));
						SDK.appsFlyerEvent("af_purchase", eventValue) ;
						
						Bundle valueFirebase = new Bundle();
						valueFirebase.putString("SKU", StaticHolder.getContext().getPackageName());
						valueFirebase.putString("OrderID", postObject.getParam("receipt_token"));
						valueFirebase.putString("Currency", "USD");
						valueFirebase.putDouble("Price", priceUSD);
						SDK.analytic_event(nContext.get(), "buy_IAP", valueFirebase);
						
						Map<String, Object> buyIAP = new HashMap<String, Object>();
						buyIAP.put("SKU",StaticHolder.getContext().getPackageName());
						buyIAP.put("OrderID", postObject.getParam("receipt_token"));
						buyIAP.put("Currency","USD");
						buyIAP.put("Price", priceUSD);
						SDK.appsFlyerEvent("buy_IAP",buyIAP);
						
						
						SDK.analytic_purchase(data.getString("itemcode"), price);
						
						Sqlite sqlite = new Sqlite(nContext.get()) ;
						sqlite.delete(postObject.getParam("receipt_token")) ;
						sqlite.close();
					}
					SDK.analytic_purchase_cancelled(data.getString("itemcode"), getMYRFromItemcode(data.getString("itemcode")) ,1);
					mCallback.onPaymentComplete(trans_token, data.getString("txn_id"), data.getString("itemcode"), data.getString("characterid"), data.getString("serverid"), 1 ,completeCallCount, completeCallCountTotal);
				} else {
					// A missing cache entry throws a NullPointerException here, which the catch
					// below turns into -3005.
					TopupTransaction tmpx = cachedTransaction.get(trans_token);
					SDK.analytic_purchase_cancelled(tmpx.itemcode, getMYRFromItemcode(tmpx.itemcode), tmp.getInt("err_code"));
					mCallback.onPaymentComplete(trans_token, tmpx.txn_id, tmpx.itemcode, tmpx.cert, tmpx.serverid, tmp.getInt("err_code") ,completeCallCount, completeCallCountTotal);	
				}
			} catch (JSONException | NullPointerException e) {
				e.printStackTrace();
				
				TopupTransaction tmp = cachedTransaction.get(trans_token);
				if ( tmp != null ) {
					SDK.analytic_purchase_cancelled(tmp.itemcode, getMYRFromItemcode(tmp.itemcode), -3005);
					mCallback.onPaymentComplete(null, tmp.txn_id, tmp.itemcode, tmp.cert, tmp.serverid, -3005, completeCallCount, completeCallCountTotal);
				} else {
					mCallback.onPaymentComplete(null, null, null, null, null, -3005, completeCallCount, completeCallCountTotal);	
				}		
			}
			
			
		}
		
		if ( postObject.getRequestCode().equals(TOPUPRECORD) ) {
			completeCallCount++ ;
			// TOPUPRECORD replies are only logged and raise the count; no callback fires.
			postObject.getParam("trans_token") ;
			try {
				JSONObject tmp = new JSONObject(result) ;
				if ( tmp.getInt("err_code") == 1 ) {
					Console.e("TOPUPRECORD success") ;
				} else {
					Console.e("TOPUPRECORD " + tmp.getInt("err_code")) ;
				}
			} catch (JSONException e) {
				Console.d(result) ;
				e.printStackTrace();
			}
		}
		
		if ( postObject.getRequestCode().equals(TOPUPLIST) ) {
			ServerResponse<TopupCodeList> nTopupCodeListResponse = null ;
			try {
				
				Gson gson = new Gson();
				Type typeOfT = new TypeToken<ServerResponse<TopupCodeList>>(){}.getType() ;
				nTopupCodeListResponse = gson.fromJson(result, typeOfT) ;
			
	
				
				// On err_code 1 the item codes are cached as JSON for the price lookups and
				// getCacheTopupCodeList; any other code, a null parse or a JSON error reports
				// -3005.
				if ( nTopupCodeListResponse != null 
				&& nTopupCodeListResponse.err_code == 1 ) {
					CacheVariable.setItemCodeList(gson.toJson(nTopupCodeListResponse.data.itemcodes)) ;
					mCallback.onTopupCodeListReturns(nTopupCodeListResponse.data.itemcodes, nTopupCodeListResponse.err_code) ;
				} else {
					if (nTopupCodeListResponse != null){
					  Console.e("topuplist debug 1.1 "+nTopupCodeListResponse.err_code);
					}
					mCallback.onTopupCodeListReturns(null, -3005) ;
				}
			} catch ( JsonParseException e) {
				Console.e("topuplist debug " + e.getMessage() + " " + e.getLocalizedMessage() + " " + e.getCause()) ;
				e.printStackTrace() ;
				mCallback.onTopupCodeListReturns(null, -3005) ;
			}
		}
	}

	/**
	 * The promo flag is 1 when a positive magic number is at or below level, or when there is no
	 * Play Store; for example magic 20 and level 25 give 1, and magic 0 with the store present
	 * gives 0.
	 */
	public void showItemcodeSelection(long level) {
		int showPromo = 0 ;
		long magicnum = CacheVariable.getMagicNumber() ;
		Console.d("Megicnum:" + level + ">" + magicnum) ;
		if ( (magicnum > 0 && magicnum <= level) || !Util.isPlayStoreExists() ) {
			Console.d("MagicNum:" + level + "," + Util.isPlayStoreExists()) ;
			showPromo = 1 ;
		}
		if ( Util.hasConnection() ) {
			this.nItemcodeSelectionView.show(showPromo) ;
		} else {
			mCallback.onItemCodeSelected(null, -3003) ;
		}
	}

	public void getTopupCodeList() {
		getTopupCodeList(false) ;
	}
	
	/**
	 * Uses the cache while its expiry time is still ahead, the list is present and force is false;
	 * otherwise it fetches from the server. Offline, a forced call reports -3003 and an unforced
	 * call falls back to the cache.
	 */
	public void getTopupCodeList(boolean force) {
		String itemcode_list = CacheVariable.getItemCodeList() ;
		
		if ( CacheVariable.getItemCodeListExp() >= System.currentTimeMillis() 
		&& itemcode_list != null 
		&& force == false ) {
			getCacheTopupCodeList(itemcode_list) ;
		} else {
			if ( Util.hasConnection() ) {
				String pToken = CacheVariable.getLastToken() ;
					// A fetch needs a session token; without one it reports -3006.
					if ( pToken == null && mCallback != null ) {
						mCallback.onTopupCodeListReturns(null, -3006) ;	
					} else {
						HttpPostObject post = new HttpPostObject(Properties.getAPITopupListURL(), this, TOPUPLIST) ;
						post.putParam("sessionid", pToken);
						Util.httpPost(post) ;
					}
			} else {
				if ( force == true ) {
					mCallback.onTopupCodeListReturns(null, -3003) ;		
				} else {
					getCacheTopupCodeList(itemcode_list) ;
				}
			}
		}
	}
	
	/**
	 * On a parse failure it retries with force set; a forced call never comes back here, so the
	 * retry cannot loop.
	 */
	private void getCacheTopupCodeList(String itemcode_list) {
		try {
			Gson gson = new Gson();
			mCallback.onTopupCodeListReturns(gson.fromJson(itemcode_list, IGItemCode[].class), 1) ;
		} catch ( Exception e ) {
			e.printStackTrace();
			getTopupCodeList(true) ;
		}
	}
	
	/**
	 * The result comes back through the host activity, which must pass it to onActivityResult with
	 * REQUEST_CODE.
	 */
	private void triggerBuy(PendingIntent pendingIntent) throws IntentSender.SendIntentException {		
		Activity activity = nContext.get() ;		
		// Start purchase flow
		activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 
			    REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
			    Integer.valueOf(0));
	}
	
	/**
	 * Starts a top-up. Play billing needs a non-empty itemcode (-3026); offline gives -3003, a
	 * txn_id already stored gives -3014, and a failed insert gives -3022. Only a new, stored
	 * transaction opens the web view or the billing flow.
	 */
	public void topup(long level, String itemcode, String txn_id, String cert, String serverid) {
		if ( itemcode != null && !"".equals(itemcode) ) {
			SDK.analytic_purchase_initiated(itemcode, getMYRFromItemcode(itemcode)) ;
		} else {
			SDK.analytic_purchase_initiated("web_all", 0.0) ;
		}
		
		String paymentType = "google" ;
		long magicnum = CacheVariable.getMagicNumber() ;
		
		// The threshold is inclusive: with magic 10 and the store present, level 12 selects "mweb"
		// and level 9 keeps "google".
		if ( (magicnum > 0 && level >= magicnum) || !Util.isPlayStoreExists() ) {
			paymentType = "mweb" ;
		}

		if (paymentType.equals("google") && (itemcode==null || "".equals(itemcode))) {
			mCallback.onPaymentComplete(null, txn_id, itemcode, cert, serverid, -3026 ,0 , 0 );	
		} else if ( Util.hasConnection() ) {
				topupinfo = new IGTopup() ;			
				
				topupinfo.character_id = cert ;
				topupinfo.serverid = serverid ;
				topupinfo.itemcode = itemcode ;
				topupinfo.txn_id = txn_id ;
				
				if ( paymentType.equals("mol.mobile") ) {
					String itemcodeList = CacheVariable.getItemCodeList() ;
					Gson gson = new Gson();
					IGItemCode[] tmp = gson.fromJson(itemcodeList, IGItemCode[].class);
					double amount = 0 ;
					if ( !"".equals(topupinfo.itemcode)) {
						for ( int x = 0; x < tmp.length; x++ ) {
							if ( tmp[x].itemcode.equals(topupinfo.itemcode)) {
								for ( int y = 0 ; y < tmp[x].value.length; y++ ) {
									if ( tmp[x].value[y].currency.equals("myr") ) {
										amount = tmp[x].value[y].amount ;
									}
								}
							}
						}
					}
					topupinfo.amount = (int)(amount * 100) ;
					topupinfo.itemcode += "::" + topupinfo.amount ;
				}
				
				Sqlite db = new Sqlite(StaticHolder.getContext()) ;
				Console.d(txn_id + ":" + db.isTxnIDExist(txn_id)) ;
				// The stored record is what complete() later finds by trans token, so it must be
				// written before the purchase starts.
				if ( db.isTxnIDExist(txn_id) == false ) {
					if ( db.insert(topupinfo) ){				
						if ( paymentType.equals("mweb")) {
							nMainView.show(topupinfo.itemcode, topupinfo.txn_id, topupinfo.character_id, topupinfo.serverid) ; 
						} else {
							if ( SDK.debug ) Console.d("Saving Transaction Info") ;
							if ( !paymentType.equals("mol.mobile") ) {
								if ( mService != null ) {
									googleBuy(topupinfo.character_id,topupinfo.serverid,topupinfo.txn_id,topupinfo.itemcode, topupinfo.getTransToken()) ;
								} else {
									// Service not connected yet; onServiceConnected runs googleBuy
									// with topupinfo.
									this.callLater = true;
								}
							}
						}
					} else {
						Console.w("Sqlite insertion error.");	
						SDK.analytic_purchase_cancelled(itemcode, getMYRFromItemcode(itemcode), -3022) ;
						mCallback.onPaymentComplete(null, txn_id, itemcode, cert, serverid, -3022 ,completeCallCount, completeCallCountTotal);	
					}
				} else {
					mCallback.onPaymentComplete(null, txn_id, itemcode, cert, serverid, -3014 ,completeCallCount, completeCallCountTotal);	
				}
				db.close() ;
			} else {
			SDK.analytic_purchase_cancelled(itemcode, getMYRFromItemcode(itemcode), -3003) ;
			mCallback.onPaymentComplete(null, txn_id, itemcode, cert, serverid, -3003 ,completeCallCount, completeCallCountTotal);	
		}
	}
	
	/**
	 * Consumes through billing API version 3 and returns its response code; callers treat 0 as
	 * success, and a RemoteException gives -1.
	 */
	private int consume(String receipt_token) {
		int err_code = -1 ;
		Activity nContext = this.nContext.get() ;
		try {
			err_code = mService.consumePurchase(3, nContext.getPackageName(), receipt_token) ;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return err_code ;
	}
	
	/**
	 * Unbinds the billing service and drops the activity reference; call once from the host's
	 * teardown.
	 */
	public void onDestroy() {
		if (mServiceConn != null) {
			nContext.get().unbindService(mServiceConn);
	    }
		nContext.clear() ;
	}
	
	/**
	 * Posts a purchase receipt with returnValue as the request code, so the reply goes to the
	 * matching branch. If the local store holds the trans token, its details are cached and sent
	 * along; if not, the purchase is reported as a fault through TOPUPREPORT. The total rises in
	 * both cases.
	 */
	private void complete(String receipt, String receipt_token, String trans_token, String itemcode, String returnValue) {
		String pToken = CacheVariable.getLastToken() ;		
		HttpPostObject post = new HttpPostObject(Properties.getAPITopupURL(), this, returnValue) ;
		post.putParam("sessionid", pToken);
		post.putParam("receipt_token", receipt_token) ;
		post.putParam("receipt",receipt);
		post.putParam("trans_token", trans_token) ;
		
		Sqlite s = new Sqlite(nContext.get()) ;
		HashMap<String, String> data = s.get(trans_token) ;
		
		completeCallCountTotal++ ;
		if ( data != null ) {
			TopupTransaction tmp = new TopupTransaction() ;
			tmp.cert = data.get("characterid") ;
			tmp.serverid = data.get("serverid") ;
			tmp.txn_id = data.get("txn_id") ;
			tmp.itemcode = data.get("itemcode") ;
			cachedTransaction.put(trans_token, tmp) ;
			
			post.putParam("itemcode", data.get("itemcode")) ;
			post.putParam("txn_id", data.get("txn_id")) ;
			post.putParam("type", "google") ;
			post.putParam("characterid", data.get("characterid")) ;
			post.putParam("serverid", data.get("serverid")) ;
			post.putParam("time", data.get("time")) ;
			
			Util.httpPost(post) ;
		} else {
			Console.d("topup check complete no data") ;
			reportFaultTransaction(receipt, receipt_token, itemcode) ;
		}
		s.close();
	}

	/**
	 * Reply is handled in the TOPUPREPORT branch, which consumes the purchase when the server
	 * accepts it.
	 */
	private void reportFaultTransaction(String receipt, String receipt_token, String itemcode) {
		String mURL = Properties.getAPITopupReportURL() ;
		HttpPostObject post = new HttpPostObject(mURL, this, TOPUPREPORT) ;
		post.putParam("game",Properties.getGameID()) ;
		post.putParam("receipt_token", receipt_token) ;
		post.putParam("receipt", receipt) ;
		post.putParam("itemcode", itemcode) ;
		post.putParam("sessionid", CacheVariable.getLastToken());
		Util.httpPost(post) ;
	}

	/**
	 * Completes only the first owned purchase whose productId matches and then stops. When the
	 * service is unbound it sets callLaterConsume, which later runs checkAndConsume for all
	 * purchases, not just this item.
	 */
	private void checkAndConsumeItem(String itemcode) {
		if ( this.mService == null ) {
			this.callLaterConsume = true ;
		} else {
		ArrayList<HashMap<String, String>> purchased_items = getPurchasedItem(null) ; 
		for ( HashMap<String, String> purchased_item : purchased_items ) {
			try {
				JSONObject purchase = new JSONObject(purchased_item.get("detail")) ;
				if ( purchase.get("productId") != null && purchase.get("productId").equals(itemcode) ) {
					if ( purchase.has("orderId") ) {
						complete(purchase.getString("orderId"), 
								purchase.getString("purchaseToken"), 
								purchase.getString("developerPayload"), 
								purchase.getString("productId"),"TOPUPCOMPLETE") ;	
					} else {
						complete("", 
								purchase.getString("purchaseToken"), 
								purchase.getString("developerPayload"), 
								purchase.getString("productId"),"TOPUPCOMPLETE");
					}
					return ;
				} 
			} catch ( JSONException e ) {
				e.printStackTrace();
			}
		}
			}
	}

	
	@SuppressWarnings("unused")
	private void showInfo(String con) {
		Activity activity = nContext.get() ;
		if ( activity != null ) {
		    new AlertDialog.Builder(activity)
		    .setTitle("Payment Result")
		    .setMessage(con)
		    .setPositiveButton("OK", null)
		    .show();
		}
	}
	
	/**
	 * Caches the transaction under its payload and records it as the latest before asking billing
	 * for a buy intent, so result handlers can find it. No pending intent sends the item to
	 * checkAndConsumeItem, and remote or send failures report -3999.
	 */
	private void googleBuy(String cert, String serverid, String txn_id ,String itemcode, String developerPayload) {
		Activity activity = nContext.get() ;
		int err_code = 1 ;
		mLast_trans_token = developerPayload ;
		TopupTransaction last = new TopupTransaction() ;
		last.cert = cert ;
		last.serverid = serverid ;
		last.txn_id = txn_id ;
		last.itemcode = itemcode ;
		cachedTransaction.put(developerPayload, last) ;
		
		if ( activity != null ) {
			try {
				Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(), 
						itemcode, "inapp", developerPayload);
			
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT") ;
			
				if ( pendingIntent != null ) {	
					triggerBuy(pendingIntent);
				} else {
					checkAndConsumeItem(itemcode) ;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				err_code = -3999 ;
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
				err_code = -3999 ;
			}
			
		} else {
			err_code = -3999 ;
		}
		
		if ( mCallback != null && err_code != 1 ) {
			SDK.analytic_purchase_cancelled(itemcode, getMYRFromItemcode(itemcode), err_code) ;
			mCallback.onPaymentComplete(null, txn_id , itemcode, cert, serverid, err_code ,completeCallCount, completeCallCountTotal);
		}
	}
	

	/**
	 * Returns the "game" amount for itemcode, keeping the last match because the loop does not
	 * stop. A null itemcode or a null, empty or unreadable cache gives 0, with no refresh.
	 */
	public static double getGamePointFromItemcode(String itemcode ) {
		double point = 0 ;
		
		String itemcodelist = CacheVariable.getItemCodeList() ;
		
		if ( itemcode != null && itemcodelist != null ) {
		
			try {
				if ( !"".equals(itemcodelist) ) {
					Gson gson = new Gson() ;
					IGItemCode[] itemcodes = gson.fromJson(itemcodelist, IGItemCode[].class);
					
					for ( IGItemCode item : itemcodes ) {
						if ( itemcode.equals(item.itemcode)) {
							for ( IGItemCodePrice price : item.value ) {
								if ( price.currency.equals("game") ) {
									point = price.amount ;
								}
							}
						}
					}
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	
		return point ;
	}

	private ArrayList<String> getProductListForInMobi() {
		ArrayList<String> productList = new ArrayList<String>() ;
		String itemcodelist = CacheVariable.getItemCodeList() ;
		try {
			Gson gson = new Gson() ;
			IGItemCode[] itemcodes = gson.fromJson(itemcodelist, IGItemCode[].class);	
			for ( IGItemCode code : itemcodes ) {
				productList.add(code.itemcode) ;
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			getTopupCodeList(true) ;
		}
		return productList ;
	}

	/**
	 * purchaseState 0 completes the purchase, a positive state reports -3008 and a negative one
	 * -3018. A JSON error or a non-OK result falls back to the latest trans token.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == REQUEST_CODE  ) {
			if ( resultCode == Activity.RESULT_OK ) {
			
			try {

				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				JSONObject jo = new JSONObject(purchaseData);
				Console.d("Purchase State: " + jo.getInt("purchaseState")) ;
				if ( jo.getInt("purchaseState") == 0 ) {
					Console.e("google service -- result 1.2" + jo.getInt("purchaseState")) ;
					if ( jo.has("orderId") ) {
					complete(jo.getString("orderId"), 
						jo.getString("purchaseToken"), 
						jo.getString("developerPayload"), 
						jo.getString("productId"),TOPUPCOMPLETE) ;
					} else {
						complete("", 
								jo.getString("purchaseToken"), 
								jo.getString("developerPayload"), 
								jo.getString("productId"),TOPUPCOMPLETE) ;
					}
				} else if ( jo.getInt("purchaseState") > 0 ){
					Console.e("google service -- result " + jo.getInt("purchaseState")) ;
					TopupTransaction tmp = cachedTransaction.get(jo.getString("developerPayload")) ;
					if ( tmp != null ) {
						SDK.analytic_purchase_cancelled(tmp.itemcode, getMYRFromItemcode(tmp.itemcode), -3008);	
						mCallback.onPaymentComplete(null, tmp.txn_id, tmp.itemcode, tmp.cert, tmp.serverid, -3008 ,completeCallCount, completeCallCountTotal);	
					} else {
						mCallback.onPaymentComplete(null, null, null, null, null, -3008 ,completeCallCount, completeCallCountTotal);
					}
				} else {
					Console.e("google service -- result 1.1" + jo.getInt("purchaseState")) ;
					TopupTransaction tmp = cachedTransaction.get(jo.getString("developerPayload")) ;
					if ( tmp != null ) {
						SDK.analytic_purchase_cancelled(tmp.itemcode, getMYRFromItemcode(tmp.itemcode), -3018);	
						mCallback.onPaymentComplete(null, tmp.txn_id, tmp.itemcode, tmp.cert, tmp.serverid, -3018 ,completeCallCount, completeCallCountTotal);	
					} else {
						mCallback.onPaymentComplete(null, null, null, null, null, -3018 ,completeCallCount, completeCallCountTotal);
					}
				}
			} catch (JSONException e) {
				Console.e("google service -- result 2" + e.getLocalizedMessage()) ;
				e.printStackTrace();
				
			
				cancelTopuWithoutData();
				
			}
		} else {
			Console.e("google service -- result 3" + resultCode) ;
			cancelTopuWithoutData();
		}
		}
		
	
	}

	/**
	 * Used when the result carries no developer payload, so it reports -3008 against the
	 * transaction of the last googleBuy.
	 */
	private void cancelTopuWithoutData() {
		TopupTransaction tmp = cachedTransaction.get(mLast_trans_token) ;
		if ( tmp != null ){
			SDK.analytic_purchase_cancelled(tmp.itemcode, getMYRFromItemcode(tmp.itemcode), -3008);	
			mCallback.onPaymentComplete(null, tmp.txn_id, tmp.itemcode, tmp.cert, tmp.serverid, -3008 ,completeCallCount, completeCallCountTotal);	
		} else {
			mCallback.onPaymentComplete(null, null, null, null, null, -3008 ,completeCallCount, completeCallCountTotal);			
		}
	}

	/**
	 * Collects owned in-app purchases as detail and signature pairs matched by index. It recurses
	 * with the continuation token to read further pages. A nonzero response code or a
	 * RemoteException adds nothing for that page, and a cleared activity returns an empty list.
	 */
	private ArrayList<HashMap<String, String>> getPurchasedItem(String token) {
		
		Activity activity = nContext.get() ;
		ArrayList<HashMap<String, String>> purchased_list = new ArrayList<HashMap<String,String>>() ;
		if ( activity != null ) {
			try {
				Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), "inapp", token);
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> purchaseDataList =
							ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String>  signatureList =
					ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					String continuationToken =
					ownedItems.getString("INAPP_CONTINUATION_TOKEN");

					for (int i = 0; i < purchaseDataList.size(); ++i) {
						HashMap<String, String> detail = new HashMap<String, String>() ;
						detail.put("signature", signatureList.get(i)) ;
						detail.put("detail", purchaseDataList.get(i)) ;
						purchased_list.add(detail) ;
					}
					if ( continuationToken != null ) {
						purchased_list.addAll(getPurchasedItem(continuationToken)) ;
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return purchased_list ;
	}

	/**
	 * Forwards the selection view's itemcode and status to the caller unchanged.
	 */
	@Override
	public void onWebItemcodeSelected(String itemcode, int status) {
		mCallback.onItemCodeSelected(itemcode, status) ;
	}
	
}

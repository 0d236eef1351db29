/*
 * An Android activity that links a game to a platform SDK for login and top-up, to a backend that
 * resolves the login session, and to the Facebook SDK for sharing. For login, accountLogin starts
 * the SDK login screen, and onActivityResult stores the returned session id and calls loginThree,
 * which fetches the user id and URLs and reports the outcome through sendMessageToUnityPlayer.
 * accountLoginServer then picks a server and asks the SDK for item codes. buyCommodityById builds
 * an order and starts a top-up, whose results come back through onActivityResult. For sharing,
 * mShare resizes and uploads a picture, and shareHandler then runs postLink, which logs in to
 * Facebook first when no access token is held.
 */
package com.ixnevio.gamecenter;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.beltania.common.util.Console;
import com.beltania.sdk.SDK;
import com.beltania.sdk.model.IGItemcodeSelected;
import com.beltania.sdk.model.IGLoginResult;
import com.beltania.sdk.model.IGTopupResult;
import com.ixnevio.gamecenter.net.CallBack;
import com.ixnevio.gamecenter.net.HttpConnect;
import com.ixnevio.gamecenter.utl.DialogManager;
import com.ixnevio.gamecenter.utl.FileOperationUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Many fields used here, such as mPlatformUserId, mServerList, mProductList, gameRoleId and
 * domainUrl, are inherited from Basic.
 */
public class BaseMainActivity extends Basic {

	private static final String TAG = "BaseMainActivity";
	/**
	 * Holds the most recently created instance, assigned in onCreate; loginThree, exitPlatform and
	 * the anonymous callbacks reach the activity through it.
	 */
	public static BaseMainActivity baseMainActivity = null;
	private int n = 2;
	/**
	 * Set only from a successful SDK login result; loginThree does nothing but log unless it is
	 * non-blank.
	 */
	private String sessionid ;
	/**
	 * Remembered by buyCommodityById so a later item-code result can restart the same top-up;
	 * empty until a purchase has started.
	 */
	private String cProductId = "";
	private String cOrderId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before init so any code that uses the static reference sees this instance.
		baseMainActivity = this;
		System.out.println(".......onCreate...");
		init();
		initIxnevio();
	}

	private void init() {
		stepInfo("-1");
		// The SDK is initialised before the ShareDialog is constructed, because the dialog depends
		// on it.
		FacebookSdk.sdkInitialize(getApplicationContext());
		shareDialog = new ShareDialog(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Console.d("onStart");
		System.out.println(".......onStart...");
		 // Paired with analytic_screenEnd in onStop, so screen time is tracked between start and
		 // stop.
		 SDK.analytic_screenStart(this, "BaseMainActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println(".......onResume...");
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println(".......onPause...");
	}

	@Override
	public void onStop() {
		super.onStop();
		Console.d("onStop");
		System.out.println(".......onStop...");
		 SDK.analytic_screenEnd(this, "BaseMainActivity");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println(".......onRestart...");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println(".......onDestroy...");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// callbackManager is non-null only while a share or Facebook login is under way, so
		// Facebook results are forwarded only then.
		if (callbackManager != null) {
			System.out.println("callbackManager  onActivityResult.... ");
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
		System.out.println("requestCode ="+requestCode+"resultCode = "+resultCode);
		switch (requestCode) {
		case SDK.REQUEST_CODE_LOGIN:
			if (data != null) {
				IGLoginResult result = (IGLoginResult) data.getSerializableExtra("result");
				// Status 1 means success; any other status reports login_failed. When data is null
				// nothing is reported at all.
				if(result.status == 1){
					sessionid = result.sessionid;
					loginThree();
				} else {
					System.out.println("登錄失败...result = "+result.toString());
					sendMessageToUnityPlayer("login_failed", "");
				}
			}
			break;
		case SDK.REQUEST_CODE_TOPUP:
			if (data != null) {
				// The result extra is checked by type, because this request code can return either
				// a selected item code or a list of top-up results.
				if ( data.getSerializableExtra("result") instanceof IGItemcodeSelected) {
					IGItemcodeSelected result = (IGItemcodeSelected) data.getSerializableExtra("result");
					if(result.status == 1){
						// Restarts the top-up with level 1, using the product and order saved by
						// buyCommodityById.
						SDK.startActivityForTopup(this, SDK.REQUEST_CODE_TOPUP, 1, cProductId, cOrderId, gameRoleId, mCurrentServerId);
					}else{
						System.out.println("獲取充值item失敗....result.status = "+result.status);
					}
				}else if(data.getSerializableExtra("result")instanceof ArrayList){
					@SuppressWarnings("unchecked")
					ArrayList<IGTopupResult> results = (ArrayList<IGTopupResult>) data.getSerializableExtra("result");
					// Each result is handled on its own. On status 1 the transaction fields are
					// read, but only txn_id is logged.
					for(IGTopupResult result:results){
						if(result.status == 1){
							//New Item have provided
							String trans_token = result.trans_token;
							String txn_id = result.txn_id;
							String itemcode = result.itemcode;
							String character_id = result.character_id;
							String server_id = result.server_id;
							
							System.out.println("txn_id ="+txn_id);
							
						}else if(result.status == -3018){
							System.out.println("充值失敗....result.status = "+result.status+ " GoogleWallet有未完成交易");
							// Status -3018 marks a pending store transaction. Its processing
							// results return under REQUEST_CODE_TOPUP_RETRY.
							SDK.startActivityToProcessPendingTransaction(this, SDK.REQUEST_CODE_TOPUP_RETRY);
						}else { 
							System.out.println("充值失敗....result.status = "+result.status);
						}
					}
				}else {
					System.out.println("獲取充值Item失敗: ERR.ERR_UNKNOWN =  -3999");
				}
			}
			break;
		case SDK.REQUEST_CODE_TOPUP_RETRY:
			if (data != null) {
				// The retry result is always cast to a list of top-up results, with no type check.
				ArrayList<IGTopupResult> results = (ArrayList<IGTopupResult>) data.getSerializableExtra("result");
				for(IGTopupResult result:results){
					Console.d("STATUS:"+result.status);
					System.out.println("處理未完成的情況    result.status = "+result.status);
					if(result.status == 1){
						//New Item have provided				
						String trans_token = result.trans_token;
						String txn_id = result.txn_id;
						String itemcode = result.itemcode;
						String character_id = result.character_id;
						String server_id = result.server_id;
		                
						System.out.println("c充值成功  trans_token = "+trans_token);
						
					}else{
						System.out.println("充值失敗   result.status= "+result.status);
					}
				}
				
				// An empty list means no transaction was pending.
				if(results.size() == 0)
					System.out.println("沒有未完成交易");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void checkLoginStatus() {
		// Always reports "false", so the caller treats the user as not logged in and starts a
		// fresh login.
		String head ="auth_status";
		String msg = "false";
		sendMessageToUnityPlayer(head, msg);
	}

	@Override
	protected void accountLogin(String serverId) {
		// Offers every login platform; the outcome arrives in onActivityResult under
		// REQUEST_CODE_LOGIN.
		SDK.startActivityForLogin(this, SDK.REQUEST_CODE_LOGIN, SDK.LOGIN_PLATFORM.all);
	}

	 public  void loginThree(){
	if(sessionid!=null&&!sessionid.trim().equals("")){
	    	ApplicationInfo info = null ;
	    	try {
				 // The base login URL is read from the application's manifest meta-data.
				 info = baseMainActivity.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
	    	// For example, a LOGIN_THREE value of ".../login" and session "abc" give
	    	// ".../login?sessionid=abc".
	    	String loginThreeUrl = info.metaData.getString("LOGIN_THREE")+"?sessionid="+sessionid;
		System.out.println("loginThreeUrl = "+loginThreeUrl);
		DialogManager.showProgress(baseMainActivity, "", "加载用户信息...",true, false);
		HttpConnect c = new HttpConnect();
		c.post(loginThreeUrl, new CallBack() {
			@Override
			public void callBack(String str) {
				// Dismissed before parsing so the progress dialog closes whether the reply is
				// valid or not.
				DialogManager.dismiss();
				try {
					JSONObject jsonObj = new JSONObject(str);
					System.out.println(str);
						// getString throws if a key is absent. That exception, or any invalid
						// JSON, is caught below and reported as login_failed.
						mPlatformUserId = jsonObj.getString("userid");
						mServerListUrl = jsonObj.getString("serverlisturl");
						mUserinfoUrl = jsonObj.getString("userinfourl");
						// A blank user id or a blank server list URL counts as failure; a blank
						// userinfourl does not.
						if ("".equals(mPlatformUserId.trim()) || "".equals(mServerListUrl.trim())) {
							sendMessageToUnityPlayer("login_failed", "");
							return;
						}
						sendMessageToUnityPlayer("login_success", "");
				} catch (Exception e) {
					sendMessageToUnityPlayer("login_failed", "");
				}
			}
		});
	} else {
		System.out.println("sessionid 無效...");
	}
	}

	protected void accountLoginServer(String serverId) {
		mCurrentServerId = serverId;

		try {
			// Finds the entry in mServerList whose "sid" equals serverId. If the lookup fails,
			// mCurrentServerUrl keeps its previous value.
			mCurrentServerUrl = getJSONObjectByJSONArray("sid", mCurrentServerId, mServerList).getString("centerurl");
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// The URL is domainUrl, then the server's centerurl, then "?platformuserid=" and the user
		// id.
		String url = domainUrl + mCurrentServerUrl + "?platformuserid=" + mPlatformUserId;System.out.println(url);
		LoginServer(url);
		// 登录到服务区发送设备id
				sendIxnevioDeviceId(ixnevio_deviceid, deviceId, "390", "0", mCurrentServerId);
				// Once connected to a server, the SDK is asked for the available item codes.
				SDK.startActivityToGetItemcodes(this, SDK.REQUEST_CODE_TOPUP_ITEMCODES);
	}

	@Override
	protected void quickLogin(String serverId) {
		// Quick login follows the same SDK login flow as account login.
		accountLogin(serverId);
	}

	@Override
	protected void loginChange() {
		sendMessageToUnityPlayer("auth_logout", "");
	}

	@Override
	protected void buyCommodityById(String productId) {
		if (mProductList == null) {
			DialogManager.showDialog(this, "系统提示", "没有商品列表信息，请先获取商品列表", 0);
		} else {
			try {
				// The product is looked up by its "id". A missing product or field throws, and the
				// catch reports pay_failed.
				JSONObject productJSON = getJSONObjectByJSONArray("id", productId, mProductList);
				String name = productJSON.getString("name");
				String amount = productJSON.getString("amount");
				// The value is discarded, but reading it makes a product without a "rate" fail the
				// purchase.
				productJSON.getString("rate");
				// For example, server "s1", product "p9", user "u7" and time 1234 give
				// "s1|p9|u7|1234".
				String order = mCurrentServerId + "|" + productId + "|" + mPlatformUserId + "|" + System.currentTimeMillis();
				cProductId = productId;
				cOrderId = order;
				sendMessageToUnityPlayer("get_change_order", order);
				System.out.println("name="+name);
				System.out.println("amount="+amount);
				System.out.println("order="+order);
				System.out.println("productId="+productId);
				// Integer.parseInt throws unless ykGameRoleInfo has first stored a numeric level.
				// In that case pay_failed is sent, even though get_change_order was already
				// reported.
				SDK.startActivityForTopup(this, SDK.REQUEST_CODE_TOPUP, Integer.parseInt(gameGoleLevel), productId, order, gameRoleId, mCurrentServerId);
				System.out.println("level ="+gameGoleLevel+"\ngameRoleId="+gameRoleId+"\nmCurrentServerId="+mCurrentServerId);
			} catch (Exception e) {
				sendMessageToUnityPlayer("pay_failed", "");
			}
		}
	}


	protected void exitPlatform() {
		baseMainActivity.finish();
	}

	@Override
	protected void showSocial() {

	}

	protected void ykEnterGame() {

	}

	/**
	 * The isSharing flag keeps a second share from starting while one is in progress. Each share
	 * creates a fresh CallbackManager, which onActivityResult then forwards to.
	 */
	public void mShare(String title, String message, int num, String picpath) {
		if (!isSharing) {
			token = AccessToken.getCurrentAccessToken();
			callbackManager = CallbackManager.Factory.create();
			isSharing = true;
			System.out.println("mUserinfoUrl = "+mUserinfoUrl);
			// The upload URL is derived from mUserinfoUrl, which loginThree sets, so sharing needs
			// a completed login.
			String url = serverlistToDynamicUrl(mUserinfoUrl, "SelectUserinfo", "sendImage");
			System.out.println(" share url= "+url);
			System.out.println(title);
			System.out.println(message);
			System.out.println(num);
			System.out.println(" picpath= "+picpath);
			shareTitle = title;
			shareMessage = message;
			
			File shareFile = new File(picpath);
			// When the picture is missing, the flag is cleared and no share message is sent.
			if(!shareFile.exists()){
				System.out.println("shareFile  不存在");		
				isSharing = false;
			}else{
				// The slash is added after shareFile is built, so it affects only the path given
				// to transImage.
				if (!picpath.startsWith("/")) {
			    picpath = "/" +picpath;
				}
				System.out.println( "最終picpath路徑 = "+picpath);
				// The resized copy is written to an "ixnevio" folder beside the source picture. It
				// is named share.png, but transImage writes it as JPEG.
				String  sharepic = shareFile.getParent()+"/ixnevio/share.png";
				System.out.println("sharepic  要分享圖片要保存的本地路徑及名字 = "+sharepic);
				// The picture is scaled to exactly 800 by 480 and saved at JPEG quality 50 before
				// upload.
				transImage(picpath, sharepic, 800, 480, 50);
				System.out.println("share url = "+ url);
				System.out.println(sharepic);
				FileOperationUtil.uploadFilePic(url, sharepic, new CallBack(){

					@Override
					public void callBack(String str) {
						System.out.println("返回數據 str  = "+str);
						
						try {
							JSONObject jsonObject = new JSONObject(str);
							if("success".equals(jsonObject.getString("status"))){

								sharePicUrl = jsonObject.getString("path");
								
								System.out.println(sharePicUrl);
								
								// postLink is run through shareHandler rather than directly from
								// the upload callback.
								shareHandler.sendEmptyMessage(1);
							} else {
								isSharing = false;
								// The toast is posted with runOnUiThread so it is shown on the UI
								// thread, not on the upload callback's thread.
								baseMainActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(baseMainActivity, "图片上传失败", Toast.LENGTH_LONG).show();
									}
								});
							}
						} catch (Exception e) {
							isSharing = false;
							sendMessageToUnityPlayer("share_fail", "");
						}
					}
				});
			}
		}
	}
	/**
	 * Builds the link content and shares it with the held token. Without a token, it logs in with
	 * publish permission and calls itself again on success.
	 */
	private void postLink() {
		AccessToken.getCurrentAccessToken();
		System.out.println("Facebooksdk begin....");
		System.out.println(sharePicUrl);
		ShareLinkContent.Builder shareLinkContentBuilder = new ShareLinkContent.Builder();
		shareLinkContentBuilder.setContentTitle(shareTitle).setContentDescription(shareMessage);
		// With an empty sharePicUrl the link is shared with title and description only. A null
		// sharePicUrl would throw here.
		if (!sharePicUrl.equals("")) {
			shareLinkContentBuilder.setContentUrl(Uri.parse(sharePicUrl));
		}
		ShareLinkContent shareLinkContent = shareLinkContentBuilder.build();
		if (token != null) {
			System.out.println("begin shares.....");
			shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result result) {
					System.out.println("...onSuccess.");
					sendMessageToUnityPlayer("share_success", "");
					// Clearing callbackManager stops onActivityResult from forwarding results once
					// this share has finished.
					callbackManager = null;
				}

				@Override
				public void onError(FacebookException error) {
					System.out.println("...onError.error:" + error.toString());
					sendMessageToUnityPlayer("share_fail", "");
					callbackManager = null;
				}

				@Override
				public void onCancel() {
					System.out.println("...onCancel.");
					sendMessageToUnityPlayer("share_fail", "");
					callbackManager = null;
				}
			});
			shareDialog.show(shareLinkContent);
		} else {
			System.out.println("...登錄facebook..");
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					System.out.println("facebook 登錄成功");
					token = loginResult.getAccessToken();
					System.out.println("accessToken  = " + token.toString());
					// token is now set, so this second call takes the share dialog branch.
					postLink();
				}

				@Override
				public void onError(FacebookException error) {
					System.out.println("facebook 登錄onError  error:" + error.toString());
					callbackManager = null;
				}

				@Override
				public void onCancel() {
					System.out.println("facebook 登錄onCancel");
					callbackManager = null;
				}
			});
			LoginManager.getInstance().logInWithPublishPermissions(baseMainActivity, Arrays.asList(PERMISSION));
		}
	}

	/**
	 * Scales each axis on its own, so aspect ratio is not kept. A 1600x960 source scales by 0.5
	 * and 0.5 to 800x480, while a 400x480 source scales by 2.0 and 1.0.
	 */
	public void transImage(String fromFile, String toFile, int width, int height, int quality) {
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(fromFile);
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			float scaleWidth = ((float) width / bitmapWidth);
			float scaleHeight =(float) height / bitmapHeight;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
			File myCaptureFile = new File(toFile);
			if (!myCaptureFile.getParentFile().exists()) {
				System.out.println("......................make dirs");
				myCaptureFile.getParentFile().mkdirs();
			}
			// Any old file is deleted and a new one created, so no earlier output is left behind.
			if (myCaptureFile.exists()) {
				myCaptureFile.delete();
			}
			myCaptureFile.createNewFile();
			FileOutputStream out = new FileOutputStream(myCaptureFile);
			// The stream is flushed and closed only when compress reports success.
			if (resizeBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
				out.flush();
				out.close();
			}
			// Both bitmaps are recycled at once to free their pixel memory, since neither is used
			// after the write.
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			if (!resizeBitmap.isRecycled()) {
				resizeBitmap.recycle();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stores the role fields that buyCommodityById later reads (level, role id) and forwards them
	 * with sendRoleinfo. The log line calls toString on extra, so extra must not be null.
	 */
	public void ykGameRoleInfo(String roleId,String roleName,String roleLevel,String zoneId,String zoneName,String extra)
	{
		gameGoleLevel = roleLevel;
		gameRoleId = roleId;
		gameRoleName = roleName;
		gameZoneId = zoneId;
		gameZoneName = zoneName;
		gameExtra = extra;
		sendRoleinfo(mPlatformUserId, mCurrentServerId, gameRoleName, gameGoleLevel, gameExtra);
		System.out.println("gameGoleLevel:" + gameGoleLevel  + " gameRoleId:" +gameRoleId + " gameRoleName:"+ gameRoleName
				+" gameZoneId:"+gameZoneId+" gameZoneName:"+gameZoneName+" gameExtra:"+gameExtra.toString());
	}
	
	public void ykPayGameRoleInfo(String money,String vip,String extraPay)
	{
		// These values are only stored; nothing is sent.
		gameMoney = money;
		gameVip = vip;
		gameExtraPay = extraPay;
		System.out.println("gameMoney:" + gameMoney  + " gameVip:" +gameVip + " gameExtraPay:"+ gameExtraPay);	
	}
	

	public void openUrl(String url)
	{
		System.out.println("openUrl url:" + url);
		// Hands the URL to whichever app handles ACTION_VIEW. startActivity throws
		// ActivityNotFoundException when no app does.
		Intent intent= new Intent(Intent.ACTION_VIEW);   
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}
	
    /**
     * The permission requested when postLink has to log in to Facebook.
     */
    private static final String PERMISSION = "publish_actions";
	String sharePicUrl;
	String shareTitle;
	String shareMessage;
	/**
	 * Cleared on each way a share ends: missing file, upload failure, parse error, or when the
	 * handler runs.
	 */
	boolean isSharing = false;
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    AccessToken token;
    /**
     * Created during field initialisation, so it is bound to the thread that builds the activity,
     * the main thread. Message 1 triggers postLink.
     */
    Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared before postLink, so a new share may start while the share dialog or Facebook
			// login is still open.
			isSharing = false;
			if(msg.what == 1){
				System.out.println("進入handler......");
				postLink();
			}
		};
	};
	
}

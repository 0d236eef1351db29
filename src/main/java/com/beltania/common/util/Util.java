/*
 * Static helpers for an Android app: unit conversion, view fade switching, package and signature
 * checks, connectivity, a background form POST, hashing and a cached device descriptor. Most
 * methods read the shared application context from StaticHolder, so it must be set before any
 * call. httpPost runs the request on a worker thread through the generic AsyncTask wrapper and
 * hands the body and a status code to the object's callback on the UI thread. generateDeviceID
 * builds its JSON descriptor once, using sha1 and toHexString, and then persists it in a private
 * file that later calls read back.
 */
package com.beltania.common.util;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.EditText;

import com.beltania.common.app.StaticHolder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	/**
	 * Divides by the display density, so 300 px at density 2.0 gives 150 dp.
	 */
	public static float pxToDp(int px){
		Resources r = StaticHolder.getContext().getResources();
		return px / r.getDisplayMetrics().density;
	}
	/**
	 * Multiplies by the display density, so 16 dp at density 1.5 gives 24 px.
	 */
	public static float dpToPx(int dp){
		Resources r = StaticHolder.getContext().getResources();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());	
	}
	
	public static String getStringFromEditText(EditText editText){
		return getStringFromEditText(editText, "");
	}
	/**
	 * Returns defaultValue when the field or its text is null; an empty field yields an empty
	 * string, not the default.
	 */
	public static String getStringFromEditText(EditText editText,String defaultValue){
		String result = defaultValue;
		if(editText != null && editText.getText() != null){
			result = editText.getText().toString();
		}
		return result;
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static void switchView(View targettoshow,View targettohide){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			int shortAnimTime = StaticHolder.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

			if(targettohide != null){
				// The outgoing view is made visible first so its fade to transparent can be seen,
				// and it is set GONE only when the animation ends.
				targettohide.setVisibility(View.VISIBLE);
				ViewPropertyAnimator  animator = targettohide.animate();
				if(animator != null){
					animator.setDuration(shortAnimTime)
					.alpha(0)
					.setListener(new AnimatorListenerAdapter<View>(targettohide){
						@Override
						public void onAnimationEnd(Animator animation) {
							View target = mRef.get();
							if(target != null) target.setVisibility(View.GONE);
						}
					});
				} else {
					targettohide.setVisibility(View.GONE);
				}

			}

			if(targettoshow != null){
				targettoshow.setVisibility(View.VISIBLE);
				ViewPropertyAnimator  animator = targettoshow.animate();
				if(animator != null){
					animator.setDuration(shortAnimTime)
					.alpha(1)
					.setListener(new AnimatorListenerAdapter<View>(targettoshow){
						@Override
						public void onAnimationEnd(Animator animation) {
							View target = mRef.get();
							if(target != null) target.setVisibility(View.VISIBLE);
						}
					});
				} else {
					targettoshow.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if(targettohide != null){
				targettohide.setVisibility(View.GONE);
			}
			if(targettoshow != null){
				targettoshow.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Get SHA string of package
	 * @param packagename String package identity
	 * @return SHA encoded string. Empty string of empty package or no SHA key
	 */
	public static String getPackageSHAString(String packagename){
		// Returns an empty string when the package is not installed or the package manager is
		// null.
		try {
			
			PackageManager packageManager = StaticHolder.getContext().getPackageManager();
			if (packageManager != null) {
				final PackageInfo info = packageManager.getPackageInfo(packagename, PackageManager.GET_SIGNATURES);
				if(info != null && info.signatures != null){
					// Only the first signing certificate is hashed.
					final Signature signature = info.signatures[0];
					final MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					// Base64.DEFAULT wraps lines and ends the output with a newline, so callers
					// comparing the value must allow for it.
					return Base64.encodeToString(md.digest(), Base64.DEFAULT);
				}
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * @return true if Google Play Store found. false otherwise
	 */
	public static boolean isPlayStoreExists(){
		// Double-brace initialisation creates an anonymous ArrayList subclass holding the three
		// known store package names; a match on any one counts as found.
		ArrayList<String> playStorePackagenames = new ArrayList<String>(){{
			add("com.google.market");
			add("com.google.vending");
			add("com.android.vending");
		}};
		return isPackageExists(playStorePackagenames);
	}
	/**
	 * Check if target packagename exists
	 *@param packagenames ArrayList<String>The package name or packagename to search
	 *@return true of exact packagename found or false when none
	 */
	public static boolean isPackageExists(ArrayList<String> packagenames){
		// Scans the whole installed list and returns true on the first exact name match; matching
		// is case-sensitive and needs no prefix handling.
		final PackageManager pm = StaticHolder.getContext().getPackageManager();
		if(pm != null){
			// GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data.
			List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
			for (PackageInfo packageInfo : packages) {
				if(packagenames.contains(packageInfo.packageName)){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Check if target packagename exists
	 *@param targetPackage String The package name or packagename to search
	 *@return true of exact packagename found or false when none
	 */
	public static boolean isPackageExists(String targetPackage){
		// Wraps the single name in a one-element list so both overloads share the same scan.
		ArrayList<String> packages = new ArrayList<String>();
		packages.add(targetPackage);
		return isPackageExists(packages);
	}


	/**
	 * Check network connection
	 * 
	 * @return true if device is connected or connecting to a network, false otherwise
	 */
	public static boolean hasConnection(){
		ConnectivityManager cm = (ConnectivityManager) StaticHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as a connection.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();

	}
	/**
	 * Perform Asynchronous Http Post to URL of HttpPostObject 
	 * @param object HttpPostObject requested http post will perform
	 */
	public static void httpPost(final HttpPostObject object){
		// Type arguments are the held object, then the platform task's params, progress and result
		// types; execute() is called with no params because the request data comes from the held
		// object.
		new AsyncTask<HttpPostObject,String,String,HashMap<String,Object>>(object){

			@Override
			protected void onPostExecute(HashMap<String,Object> result) {
				HttpPostObject object = ref;
				if(object == null){
					Console.w("onPostExecute:cannot get HttpPostObject");
					return;
				}
				// Without a callback the response is dropped after a warning.
				if(object.getResposeCallback() == null){
					Console.w("onPostExecute:cannot call HttpPostObject.resposeCallback");
					return;
				}
				try {
					// On success status is 1 with the body as data; after a failure only status
					// -3004 is set, so data arrives as null.
					object.getResposeCallback().onHttpResponse(object,(String)result.get("data"),(Integer)result.get("status"));
				} catch (Exception e) {
					Console.e("Http call onPost " + e.getLocalizedMessage());
				}



			}

			@Override
			protected HashMap<String,Object>  doInBackground(String... params) {
				HttpPostObject object = ref;
				// If the held object is null the empty map is returned, and onPostExecute returns
				// before reading it.
				HashMap<String,Object> result = new HashMap<String,Object>();
				if(object != null){
					
					
					Console.d("doInBackground:Start Http Post = " + object.getURL());

					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(object.getURL());

					try {
						getPostDataString(object);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						if(object.getParams() != null){
							Iterator<Map.Entry<String,String>> it = object.getParams().entrySet().iterator();
							while (it.hasNext()) {
								Map.Entry<String,String> pairs = it.next();
								Console.d("doInBackground:" + pairs.getKey() + " : [" + pairs.getValue() + "]");
								// Entries with null values are logged but not sent.
								if(pairs.getValue() != null){
									nameValuePairs.add(new BasicNameValuePair(pairs.getKey(), pairs.getValue()));
								}
							}
						}
						UrlEncodedFormEntity form = new UrlEncodedFormEntity(nameValuePairs);
						form.setContentEncoding(HTTP.UTF_8);
						form.setContentType("application/x-www-form-urlencoded");
						httppost.setEntity(form);

						// Execute HTTP Post Request

						HttpResponse response = httpclient.execute(httppost);
						// The body is read as UTF-8 and status 1 is set only after the whole body
						// is read, so any I/O error leads to the -3004 path instead.
						result.put("data",EntityUtils.toString(response.getEntity(), HTTP.UTF_8));
						result.put("status",1);
					} catch (Exception e) {
						Console.e("Connection error while connecting to server");
						e.printStackTrace();
						result.put("status",-3004);
					}
				}	                
				return result ;
			}
		}.execute();
	}
	/**
	 * Builds a URL-encoded query string from the params, skipping null values; for a={"x y"},
	 * b=null, c="1" it gives "a=x+y&c=1", in the map's iteration order.
	 */
	private static String getPostDataString(HttpPostObject object)throws UnsupportedEncodingException{
		StringBuilder result = new StringBuilder();
		boolean first = true;
		if(object.getParams() != null){
			Iterator<Map.Entry<String,String>> it = object.getParams().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String,String> pairs = it.next();
				if(pairs.getValue() == null) continue;
				// The flag puts "&" only between kept pairs, so a skipped null entry never leaves
				// a leading or doubled separator.
				if(first){
					first = false;
				} else {
					result.append("&");
				}
				Console.d("doInBackground:" + pairs.getKey() + " : [" + pairs.getValue() + "]");
				result.append(URLEncoder.encode(pairs.getKey(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(pairs.getValue(), "UTF-8"));
			}
		}

		return result.toString();
	}

	/**
	 * Returns 40 lowercase hex characters of the SHA-1 of the UTF-8 bytes, or null if the digest
	 * or charset is unavailable.
	 */
	public static String sha1(String text){

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(text.getBytes("UTF8"));
			byte[] sha1hash = md.digest();
			return toHexString(sha1hash);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns 32 lowercase hex characters of the MD5 of the string's bytes in the platform default
	 * charset, or an empty string if MD5 is unavailable.
	 */
	public static String md5(String s) {
		String result = "";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
				.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) { 
				// Masking with 0xFF turns a negative byte into 0..255, so -1 becomes "ff" rather
				// than a sign-extended value.
				String h = Integer.toHexString(aMessageDigest & 0xFF);
				// Pads single digits, so byte 0x0A becomes "0a" and every byte adds exactly two
				// characters.
				while (h.length() < 2){
					h = "0" + h;
				}
				hexString.append(h);
			}
			result = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
    
	/**
	 * Generate Unique Device ID
	 * @return String representation of Device ID
	 */
	public static String generateDeviceID(){
		// Returns a JSON string with deviceid, model, version and type, built on the first call
		// and then read back from the private file.
		String result = "";
		try {
			FileInputStream fis = StaticHolder.getContext().openFileInput("ig.sdk.device");
			InputStreamReader in = new InputStreamReader(fis);
			final BufferedReader br = new BufferedReader(in);
			Console.e("Read Device info from file ");
			// The stored JSON is a single line, so readLine returns all of it; an empty file makes
			// readLine return null, which is returned as is.
			result = br.readLine();
			br.close();
		} catch (Exception e) {	
			Console.e("Cache Device info file not found");

			// Random fallback, replaced below when device properties can be read
			String deviceid = Util.sha1(UUID.randomUUID().toString() );
			String model = "";
			String version = "";
			String type = "android";
			try {
				version = "Android " + android.os.Build.VERSION.RELEASE;
				String manufacturer = android.os.Build.MANUFACTURER;
				model = android.os.Build.MODEL;
				// Prefixes the maker only when the model does not already start with it, so maker
				// "Maker" and model "X1" give "Maker X1", while "Maker X1" is left unchanged.
				if (!model.startsWith(manufacturer)) {
					model = manufacturer + " " + model;
				}
				//get Deviceid 
				Context context = StaticHolder.getContext(); 
				final String m_szAndroidID = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);

				WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				final String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();  
				TelephonyManager  telephonyManager = (TelephonyManager)  context.getSystemService(Context.TELEPHONY_SERVICE);
				String szImei = telephonyManager.getDeviceId();
				String m_szDevIDShort = null;
				// Build.SERIAL is added only from API 9, where it is defined.
				if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ){
					m_szDevIDShort = Build.BOARD + Build.BRAND + Build.CPU_ABI + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER + Build.MODEL + Build.SERIAL; 
				}else{
					m_szDevIDShort = Build.BOARD + Build.BRAND + Build.CPU_ABI + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER + Build.MODEL; 
				}
				// Hashing the joined identifiers gives a fixed-length ID; a null part is joined as
				// the text "null".
				String text = m_szAndroidID + m_szWLANMAC + szImei + m_szDevIDShort;
				deviceid = Util.sha1(text);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				JSONObject object = new JSONObject();
				object.put("deviceid", deviceid);
				object.put("model", model);
				object.put("version", version);
				object.put("type", type);
				result = object.toString();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}


			try{
				// Writing the file means later calls take the read path and return the same
				// descriptor.
				FileOutputStream fos = StaticHolder.getContext().openFileOutput("ig.sdk.device", Context.MODE_PRIVATE);
				fos.write(result.getBytes());
				fos.close();
			}catch(Exception e1){
				Console.e("Unable save device info into file");
				e1.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * For a byte argument %x treats a negative value as unsigned, so each byte gives two hex
	 * digits, -1 as "ff".
	 */
	public static String toHexString(byte[] data) { 
		StringBuilder sb = new StringBuilder(data.length * 2);
		Formatter fmt = new Formatter(sb);
		for (byte b : data) { 
			fmt.format("%02x", b); 
		}
		fmt.close();
		return sb.toString(); 
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2) 
	public abstract static class AnimatorListenerAdapter<T> extends android.animation.AnimatorListenerAdapter{
		protected WeakReference<T> mRef = null;

		public AnimatorListenerAdapter(T ref){
			mRef = new WeakReference<T>(ref);
		}
	}
	/**
	 * Carries one strongly held object of type D into an anonymous platform AsyncTask, whose
	 * callbacks read it from ref.
	 */
	public abstract static class AsyncTask<D,A,B,C> extends android.os.AsyncTask<A,B,C>{
		protected D ref = null;
		public AsyncTask(D ref){
			this.ref = ref;
		}
	}
}

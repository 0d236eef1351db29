/*
 * Bridges a Unity game to its platform back end. Subclasses supply the login, purchase and social
 * hooks. This activity builds query URLs on the manifest's DOMAIN_URL, posts them through
 * HttpConnect and answers Unity with "head|msg" strings. initIxnevio must run first, because it
 * sets ctx, the platform name and both device ids that later requests carry. Dynamic update takes
 * two calls, for loose files and for a zip alike: dynamicUpdate or dynamicUpdateZip compares the
 * server's hashes with the database and keeps what is pending in fields, then updateFiles or
 * updateFilesZip downloads it on a worker thread, reports progress and records new hashes on the
 * main thread.
 */
package com.ixnevio.gamecenter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.beltania.common.util.Util;
import com.ixnevio.gamecenter.DB.DatabaseManager;
import com.ixnevio.gamecenter.net.CallBack;
import com.ixnevio.gamecenter.net.HttpConnect;
import com.ixnevio.gamecenter.net.Message;
import com.ixnevio.gamecenter.utl.ProgressDialogUtl;
import com.ixnevio.gamecenter.utl.ZipUtl;
import com.ixnevio.notification.SharePreferenceUtl;
import com.ixnevio.sanguogo.ig.BuildConfig;
import com.ixnevio.sanguogo.ig.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses implement the six abstract hooks. Every answer to Unity goes through
 * sendMessageToUnityPlayer, so it reaches Unity on the main thread whichever thread produced it.
 */
public abstract class Basic extends UnityPlayerActivity {

	/** Unity hears every answer as "head|msg" on this game object and method. */
	public static final String UNITY_OBJECT = "GameCenter";
	public static final String UNITY_METHOD = "OnMessage";

	/**
	 * The generated device id is stored in this preferences file under KEY_DEVICE_ID, so the same
	 * id comes back on every later start until app data is cleared.
	 */
	private static final String PREFS = "ixnevio_basic";
	private static final String KEY_DEVICE_ID = "ixnevio_deviceid";

	/**
	 * Set by initIxnevio; stepInfo checks it for null to initialise lazily, and every
	 * DatabaseManager lookup uses it.
	 */
	protected Context ctx;
	protected String helpStr1;

	/**
	 * mPlatformUserId, mServerListUrl, mUserinfoUrl and mCurrentServerId are read here but never
	 * assigned in this class, so subclasses fill them. While they are null, requests send an empty
	 * parameter, because encode turns null into "".
	 */
	protected String mPlatformUserId;
	protected String mServerListUrl;
	protected String mUserinfoUrl;
	protected String mCurrentServerId;
	protected String mCurrentServerUrl;
	protected String domainUrl;
	/**
	 * These hold the last successfully parsed answers of serverList and getShopPropsList; a failed
	 * parse leaves the previous array in place.
	 */
	protected JSONArray mServerList;
	protected JSONArray mProductList;

	/**
	 * ixnevio_deviceid is a random UUID kept in preferences and deviceId is the system ANDROID_ID;
	 * both go to the step request.
	 */
	protected String ixnevio_deviceid;
	protected String deviceId;

	protected String gameGoleLevel;
	protected String gameRoleId;
	protected String gameRoleName;
	protected String gameZoneId;
	protected String gameZoneName;
	protected String gameExtra;
	protected String gameMoney;
	protected String gameVip;
	protected String gameExtraPay;

	/**
	 * Read from the PLATFORM manifest metadata; it stays null when that entry or the metadata is
	 * missing, and is then sent as an empty value.
	 */
	private String mPlatform;
	/**
	 * Bound to the main looper; used both to hand Unity messages from other threads to the main
	 * thread and to deliver download progress and results.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * mUpdateFiles is null until dynamicUpdate succeeds, then holds the pending list; after
	 * updateFiles it holds only the files that failed, so calling updateFiles again retries just
	 * those. mUpdating rejects a second run while one is in progress.
	 */
	private List<JSONObject> mUpdateFiles;
	private boolean mUpdating;
	/**
	 * dynamicUpdateZip sets these fields together. mZipNeeded turns false when the database hash
	 * already matches or after a successful unpack, and mUpdatingZip rejects overlapping runs.
	 */
	private String mZipType;
	private JSONObject mZipInfo;
	private boolean mZipNeeded;
	private boolean mUpdatingZip;

	protected abstract void checkLoginStatus();

	protected abstract void accountLogin(String serverId);

	protected abstract void quickLogin(String serverId);

	protected abstract void loginChange();

	protected abstract void buyCommodityById(String productId);

	protected abstract void showSocial();

	protected boolean isDebugMode() {
		return BuildConfig.DEBUG;
	}

	protected void initIxnevio() {
		ctx = this;
		// Without metadata, domainUrl stays null and url() then builds paths with no host prefix.
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				domainUrl = info.metaData.getString("DOMAIN_URL");
				mPlatform = info.metaData.getString("PLATFORM");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		ixnevio_deviceid = sp.getString(KEY_DEVICE_ID, null);
		if (ixnevio_deviceid == null) {
			ixnevio_deviceid = UUID.randomUUID().toString();
			// commit writes synchronously, so the new id is on disk before any request that
			// carries it is built.
			sp.edit().putString(KEY_DEVICE_ID, ixnevio_deviceid).commit();
		}
	}

	protected void sendMessageToUnityPlayer(String head, String msg) {
		// A null msg becomes empty; for example, head X with msg null is sent as "X|".
		final String message = head + "|" + (msg == null ? "" : msg);
		// Off the main thread the message is posted to the main looper. Posts from one thread keep
		// their order.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, message);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, message);
				}
			});
		}
	}

	/** The first object of array whose key equals value, or null. */
	protected JSONObject getJSONObjectByJSONArray(String key, String value, JSONArray array) {
		// A null array or a null value gives null, with no search.
		if (array == null || value == null) {
			return null;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			// optString(key, null) makes objects without the key never match. Non-string values
			// compare by their text, so a numeric 5 matches value "5".
			if (obj != null && value.equals(obj.optString(key, null))) {
				return obj;
			}
		}
		return null;
	}

	protected String serverlistToDynamicUrl(String url, String target, String replacement) {
		// String.replace swaps every occurrence, not just the first; a null url passes through as
		// null.
		return url == null ? null : url.replace(target, replacement);
	}

	private String url(String path, String... params) {
		// Example: domainUrl D/, path step and params step, 2, extra, a b give
		// D/step?step=2&extra=a+b. A trailing name with no value is dropped by the i + 1 check.
		StringBuilder sb = new StringBuilder(domainUrl == null ? "" : domainUrl).append(path);
		for (int i = 0; i + 1 < params.length; i += 2) {
			sb.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(encode(params[i + 1]));
		}
		return sb.toString();
	}

	private static String encode(String value) {
		try {
			// Form encoding, so a space becomes + and a null value is sent as empty. UTF-8 is
			// always supported, so the catch is not reached in practice.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private void post(String url, CallBack callBack) {
		// HttpConnect delivers the body, or null on failure, on the main thread, so every callback
		// in this class runs there.
		new HttpConnect().post(url, callBack);
	}

	/** Posts url and answers Unity with the body ("" on failure) under head. */
	private void postAndAnswer(String url, final String head) {
		post(url, new CallBack() {
			@Override
			public void callBack(String response) {
				sendMessageToUnityPlayer(head, response == null ? "" : response);
			}
		});
	}

	protected void serverList() {
		// A blank URL answers failure at once, without any network call.
		if (mServerListUrl == null || mServerListUrl.trim().length() == 0) {
			sendMessageToUnityPlayer(Message.GET_SERVER_LIST_FAILED, "");
			return;
		}
		post(mServerListUrl, new CallBack() {
			@Override
			public void callBack(String response) {
				try {
					if (response == null) {
						// A missing answer is turned into a JSONException, so one catch handles
						// both no answer and a body that is not a JSON array.
						throw new JSONException("no answer");
					}
					mServerList = new JSONArray(response);
					sendMessageToUnityPlayer(Message.GET_SERVER_LIST_SUCCESS, response);
				} catch (JSONException e) {
					// On a parse failure the raw body is still handed to Unity with the failure
					// head.
					sendMessageToUnityPlayer(Message.GET_SERVER_LIST_FAILED, response == null ? "" : response);
				}
			}
		});
	}

	protected void LoginServer(String url) {
		// The caller's URL is posted unchanged; no domain or parameters are added.
		postAndAnswer(url, Message.DATA_SUCCESS);
	}

	protected void sendIxnevioDeviceId(String ixneviodeviceid, String deviceid, String a, String b, String serverId) {
		// The user id comes from the field, not from an argument; a and b are passed through as
		// given.
		postAndAnswer(url("deviceid", "userid", mPlatformUserId, "ixneviodeviceid", ixneviodeviceid, "deviceid", deviceid,
				"a", a, "b", b, "sid", serverId), Message.DATA_SUCCESS);
	}

	protected void sendRoleinfo(String userid, String serverid, String roleName, String level, String extra) {
		postAndAnswer(url("roleinfo", "userid", userid, "sid", serverid, "rolename", roleName, "level", level, "extra", extra),
				Message.DATA_SUCCESS);
	}

	protected void stepInfo(String step) {
		stepInfo(step, "");
	}

	protected void stepInfo(String step, String extra) {
		// stepInfo may run before initIxnevio. Calling it here fills the device ids, and it also
		// re-reads domainUrl and mPlatform.
		if (ctx == null) {
			initIxnevio();
		}
		postAndAnswer(url("step", "step", step, "extra", extra, "userid", mPlatformUserId, "sid", mCurrentServerId,
				"ixneviodeviceid", ixnevio_deviceid, "deviceid", deviceId), Message.DATA_SUCCESS);
	}

	protected void getShopPropsList() {
		// Sent with the current server id; with none chosen, sid is empty.
		post(url("goods", "platform", mPlatform, "sid", mCurrentServerId), new CallBack() {
			@Override
			public void callBack(String response) {
				try {
					if (response == null) {
						throw new JSONException("no answer");
					}
					mProductList = new JSONArray(response);
					sendMessageToUnityPlayer(Message.PAY_GOODS_LIST, response);
				} catch (JSONException e) {
					// Unlike serverList, failure uses the same head with an empty body, so Unity
					// tells failure apart by the empty message.
					sendMessageToUnityPlayer(Message.PAY_GOODS_LIST, "");
				}
			}
		});
	}

	protected void updateInfoBasic() {
		// A blank user-info URL answers USER_INFO with an empty body and makes no request.
		if (mUserinfoUrl == null || mUserinfoUrl.trim().length() == 0) {
			sendMessageToUnityPlayer(Message.USER_INFO, "");
			return;
		}
		postAndAnswer(mUserinfoUrl, Message.USER_INFO);
	}

	public void getAppInfo() {
		// Stays 0 if the package lookup fails, and that 0 is sent as the version.
		int version = 0;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		postAndAnswer(url("appinfo", "platform", mPlatform, "version", String.valueOf(version)), Message.GET_APP_INFO);
	}

	protected void maintainNotice() {
		postAndAnswer(url("maintainnotice", "platform", mPlatform, "sid", mCurrentServerId), Message.GET_MAINTAINNOTICE);
	}

	protected void platform() {
		sendMessageToUnityPlayer(Message.GET_PLATFORM_SUCCESS, mPlatform == null ? "" : mPlatform);
	}

	protected void platformUserId() {
		sendMessageToUnityPlayer(Message.GET_PLATFORM_USERID_SUCCESS, mPlatformUserId == null ? "" : mPlatformUserId);
	}

	/** Asks the server for the files of type and answers the size of those the database lacks or has another hash for. */
	protected void dynamicUpdate(final String type) {
		post(url("update/list", "type", type), new CallBack() {
			@Override
			public void callBack(String response) {
				try {
					if (response == null) {
						throw new JSONException("no answer");
					}
					// Expects an object whose files array holds objects with name, hash, size and
					// url. A missing name, hash or size throws and fails the whole list.
					JSONArray files = new JSONObject(response).getJSONArray("files");
					DatabaseManager db = DatabaseManager.getIntence(ctx);
					List<JSONObject> pending = new ArrayList<JSONObject>();
					long total = 0;
					for (int i = 0; i < files.length(); i++) {
						JSONObject file = files.getJSONObject(i);
						// A file whose name is absent from the database compares against "" and so
						// is always pending; hashes compare case-insensitively. Example: sizes 100
						// and 250 with only the second hash differing report a total of 250.
						if (!file.getString("hash").equalsIgnoreCase(nonNull(db.SelectHash(file.getString("name"))))) {
							pending.add(file);
							total += file.getLong("size");
						}
					}
					// This replaces any earlier pending list, even one fetched for another type.
					mUpdateFiles = pending;
					sendMessageToUnityPlayer(Message.GET_DYNAMIC_UPDATE_TOTAL_SIZE, String.valueOf(total));
				} catch (JSONException e) {
					mUpdateFiles = null;
					sendMessageToUnityPlayer(Message.GET_DYNAMIC_UPDATE_FAILED, "");
				}
			}
		});
	}

	/** Downloads the files dynamicUpdate found into the files dir, checks and records each. */
	protected void updateFiles() {
		// There are three early outcomes: a run in progress is ignored, no list answers failure,
		// and an empty list answers success with no download.
		if (mUpdating) {
			return;
		}
		final List<JSONObject> files = mUpdateFiles;
		if (files == null) {
			sendMessageToUnityPlayer(Message.GET_DYNAMIC_UPDATE_FAILED, "");
			return;
		}
		if (files.isEmpty()) {
			sendMessageToUnityPlayer(Message.GET_DYNAMIC_UPDATE_SUCCESS, "");
			return;
		}
		mUpdating = true;
		long size = 0;
		for (JSONObject file : files) {
			// The total is summed again with optLong, so a missing size counts as 0.
			size += file.optLong("size");
		}
		final long total = size;
		// Names are paths under the files dir; download creates their parent folders and rejects
		// any that resolve outside it.
		final File root = getFilesDir();
		// The dialog's range is the number of files, and each step below advances it by one.
		ProgressDialogUtl.showProgress(ctx, "更新资源 ", files.size(), false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<JSONObject> failed = new ArrayList<JSONObject>();
				final JSONArray failedNames = new JSONArray();
				long done = 0;
				for (int i = 0; i < files.size(); i++) {
					final JSONObject file = files.get(i);
					final String name = file.optString("name");
					final String hash = file.optString("hash");
					final boolean ok = download(file.optString("url"), root, name, hash, null);
					if (!ok) {
						failed.add(file);
						failedNames.put(name);
					}
					// Failed files still add their size, so the percentage ends at 100. Example:
					// sizes 100 and 300 give 25, then 100. With a total of 0 it counts files
					// instead, so 3 files give 33, 66, 100.
					done += file.optLong("size");
					final int index = i + 1;
					final int per = total > 0 ? (int) (done * 100 / total) : index * 100 / files.size();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Database writes happen on the main thread. Only verified files are
							// recorded, so a later dynamicUpdate still lists the failed ones.
							if (ok) {
								record(name, hash);
							}
							ProgressDialogUtl.setMessage(index);
							sendMessageToUnityPlayer(Message.GET_DYNAMIC_UPDATE_PER, String.valueOf(per));
						}
					});
				}
				// This post is queued after every per-file post from the same thread, so it runs
				// last. It makes the failed files the new pending list, ready for a retry.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						ProgressDialogUtl.dismiss();
						mUpdating = false;
						mUpdateFiles = failed;
						if (failed.isEmpty()) {
							sendMessageToUnityPlayer(Message.GET_DYNAMIC_UPDATE_SUCCESS, "");
						} else {
							// The failed names go to Unity as a JSON array string, for example
							// ["a.png"].
							sendMessageToUnityPlayer(Message.GET_DYNAMIC_UPDATE_FAILED, failedNames.toString());
						}
					}
				});
			}
		}, "updateFiles").start();
	}

	/** Asks the server for the zip of type and answers its size, 0 when the database already has its hash. */
	protected void dynamicUpdateZip(final String type) {
		post(url("update/zip", "type", type), new CallBack() {
			@Override
			public void callBack(String response) {
				try {
					if (response == null) {
						throw new JSONException("no answer");
					}
					// Expects an object with name, hash, size and url; name or hash missing fails
					// the request.
					JSONObject zip = new JSONObject(response);
					String name = zip.getString("name");
					boolean needed = !zip.getString("hash").equalsIgnoreCase(nonNull(DatabaseManager.getIntence(ctx).SelectHash(name)));
					// The type is kept to name the cached download in updateFilesZip.
					mZipType = type;
					mZipInfo = zip;
					mZipNeeded = needed;
					sendMessageToUnityPlayer(Message.GET_DYNAMIC_UPDATE_TOTAL_SIZE_ZIP, needed ? String.valueOf(zip.getLong("size")) : "0");
				} catch (JSONException e) {
					mZipInfo = null;
					sendMessageToUnityPlayer(Message.GET_DYNAMIC_UPDATE_FAILED_ZIP, "");
				}
			}
		});
	}

	/** Downloads the zip dynamicUpdateZip found, checks it and unpacks it into the files dir. */
	protected void updateFilesZip() {
		if (mUpdatingZip) {
			return;
		}
		final JSONObject zip = mZipInfo;
		if (zip == null) {
			sendMessageToUnityPlayer(Message.GET_DYNAMIC_UPDATE_FAILED_ZIP, "");
			return;
		}
		// When the hash already matched, success is answered without downloading.
		if (!mZipNeeded) {
			sendMessageToUnityPlayer(Message.GET_DYNAMIC_UPDATE_SUCCESS_ZIP, "");
			return;
		}
		mUpdatingZip = true;
		final String name = zip.optString("name");
		final String hash = zip.optString("hash");
		final long size = zip.optLong("size");
		final File cache = getCacheDir();
		// Characters other than letters, digits, _, . and - become _, so type ui/main caches as
		// ui_main.zip with no path separator.
		final String zipName = mZipType.replaceAll("[^A-Za-z0-9_.-]", "_") + ".zip";
		final String outDir = getFilesDir().getAbsolutePath() + "/";
		ProgressDialogUtl.showProgress(ctx, "更新资源 ", false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A one-element array, so the anonymous Progress can update it. It posts only when
				// the percentage changes: many reads at 41% post once.
				final int[] last = { -1 };
				boolean ok = download(zip.optString("url"), cache, zipName, hash, new Progress() {
					@Override
					public void onProgress(long done, long length) {
						// The server's size is preferred, then the HTTP length. When both are
						// unknown (length -1), no progress is shown.
						long whole = size > 0 ? size : length;
						if (whole <= 0) {
							return;
						}
						// Capped at 100 in case more bytes arrive than the size promised.
						final int per = (int) Math.min(100, done * 100 / whole);
						if (per != last[0]) {
							last[0] = per;
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									ProgressDialogUtl.setMessage(per + "%");
									sendMessageToUnityPlayer(Message.GET_DYNAMIC_UPDATE_PER_ZIP, String.valueOf(per));
								}
							});
						}
					}
				});
				File zipFile = new File(cache, zipName);
				// Unpacking runs only after a verified download, because && stops on failure.
				final boolean unpacked = ok && ZipUtl.unZip(zipFile.getAbsolutePath(), outDir);
				// The cached zip is removed whether or not it was unpacked.
				zipFile.delete();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						ProgressDialogUtl.dismiss();
						mUpdatingZip = false;
						if (unpacked) {
							// The hash is recorded only after a full unpack, so a failed run
							// leaves the zip still needed.
							record(name, hash);
							mZipNeeded = false;
							sendMessageToUnityPlayer(Message.GET_DYNAMIC_UPDATE_SUCCESS_ZIP, "");
						} else {
							sendMessageToUnityPlayer(Message.GET_DYNAMIC_UPDATE_FAILED_ZIP, "");
						}
					}
				});
			}
		}, "updateFilesZip").start();
	}

	private void record(String name, String hash) {
		// The delete comes before the insert, so each name has at most one row; v is always "1".
		DatabaseManager db = DatabaseManager.getIntence(ctx);
		db.delete(name);
		ContentValues values = new ContentValues();
		values.put("file", name);
		values.put("v", "1");
		values.put("hash", hash);
		db.insert(values);
	}

	/**
	 * download calls it on its own thread after every chunk, with the bytes so far and the
	 * Content-Length, which is -1 when unknown.
	 */
	private interface Progress {
		void onProgress(long done, long length);
	}

	/** Downloads url to root/name (kept inside root) if its md5 is hash; a failed file leaves nothing behind. */
	private static boolean download(String url, File root, String name, String hash, Progress progress) {
		HttpURLConnection conn = null;
		File part = null;
		try {
			// Canonical paths resolve .. and links, so a name like ../x lands outside base and is
			// refused. A name that resolves to base itself also fails the separator check.
			File base = root.getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			if (!target.getPath().startsWith(base.getPath() + File.separator)) {
				return false;
			}
			target.getParentFile().mkdirs();
			// Data goes to a .part file first, so the target is replaced only by a file whose hash
			// matched.
			part = new File(target.getPath() + ".part");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status other than 200 counts as failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			long length = conn.getContentLength();
			// The MD5 is computed while streaming, so the file is never read a second time.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					md5.update(buf, 0, n);
					done += n;
					if (progress != null) {
						progress.onProgress(done, length);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// The hex digest is compared with hash case-insensitively, matching how hashes are
			// compared elsewhere in this class.
			if (!Util.toHexString(md5.digest()).equalsIgnoreCase(hash)) {
				return false;
			}
			// The old file is removed first, and the result of renameTo becomes the result of the
			// download.
			target.delete();
			return part.renameTo(target);
		} catch (Exception e) {
			// Any URL, network, file or digest error becomes false.
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (part != null) {
				// The .part file is removed on every path; after a successful rename it no longer
				// exists.
				part.delete();
			}
		}
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/** Arms the daily com.ixnevio.notification alarm seconds from now, as NotifBroadCast does, and saves it. */
	public void pushNotification(String content, int seconds, int requestCode) {
		// 1000L keeps the multiplication in long: 3,000,000 seconds would overflow an int.
		long time = System.currentTimeMillis() + seconds * 1000L;
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setAction("com.ixnevio.notification");
		// The title is the app_name string, found by name through ResourceUtils.
		intent.putExtra("title", getString(ResourceUtils.getStringId(this, "app_name")));
		intent.putExtra("content", content);
		// The trigger time is sent as text; the same text keys the saved content below.
		intent.putExtra("time", String.valueOf(time));
		// With FLAG_UPDATE_CURRENT, a later call with the same request code and action updates the
		// extras of the existing PendingIntent rather than adding a second one.
		PendingIntent pi = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The alarm repeats every 24 hours, counted from the first trigger.
		am.setRepeating(AlarmManager.RTC_WAKEUP, time, 24 * 60 * 60 * 1000, pi);
		SharePreferenceUtl.putValue(this, String.valueOf(time), content);
	}
}

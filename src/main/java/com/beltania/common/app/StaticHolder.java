/*
 * Keeps one process-wide Context and uses it to download an APK update, then opens the package
 * installer when that download completes. setContext must run first: it stores the context and
 * registers the download-complete receiver. getContext throws until then, and again after
 * onDestroy clears the context. downloadAPK records the latest download id and file name, and the
 * receiver compares completions against them.
 */
package com.beltania.common.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Environment;

import com.beltania.common.util.Console;

import java.io.File;
import java.util.UUID;

public class StaticHolder {
	private static Context s_context = null;
	private static BroadcastReceiver s_onDownloadComplete = null;
	private static long s_lastdownloadid = 0;
	private static String s_lastdownloadfilename = null;
	private static ServiceConnection s_serviceConnection = null;
	private StaticHolder() {
	}
	public static Context getContext(){
		if(s_context == null) throw new NullPointerException("SDK Never Initialized!");
		return s_context;
	}
	private static void startService(){
		Console.e("Start service");
	}
	public static void setContext(Context pContext) {
		if(pContext != null){
			StaticHolder.s_context = pContext ;
			Console.e("SDK APPLICATION SH - "+s_context.getPackageName());
			startService();
			Console.v("StaticHolder: Context Initialized.");
		}else{
			Console.e("Please supply s_context to SDK");
			Console.e("SDK APPLICATION SH - NULL");
			// A null context leaves the holder uninitialised and registers no receiver.
			return;
		}
		// Opens the package installer once the last queued APK download completes
		s_onDownloadComplete = new BroadcastReceiver() {

			@Override
			public void onReceive(Context ctxt, Intent intent) {
				long id = intent.getExtras().getLong("extra_download_id");
				// Only the most recently enqueued download reacts; an earlier id that finishes
				// later is ignored.
				if (id == s_lastdownloadid && s_lastdownloadfilename!=null) {
					File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), s_lastdownloadfilename);
				    	Console.d(Uri.fromFile(file).toString());
				    	Intent in = new Intent(Intent.ACTION_VIEW);
				    	// Needed because the activity is started from a non-Activity context.
				    	in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    	// The installer is pointed at the download folder under the external
				    	// storage root, not at the file built above, which is only logged.
				    	in.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download"
				                + "/" + s_lastdownloadfilename)), "application/vnd.android.package-archive");
				    	getContext().startActivity(in);
				}
			}
		};
		getContext().registerReceiver(s_onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	public static void downloadAPK(String apk_url) {
		Uri downloadUri = Uri.parse(apk_url);
		DownloadManager.Request request = new DownloadManager.Request(downloadUri);
	        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
	        request.setDescription("Downloading update");
	        // A random name keeps each download from colliding with an earlier file.
	        s_lastdownloadfilename=UUID.randomUUID().toString()+".apk";
	        // The chained setDescription replaces the description set earlier; wifi and mobile
	        // networks are allowed, roaming is not.
	        s_lastdownloadid = dm.enqueue(
	                request
	                        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
	                        .setAllowedOverRoaming(false).setTitle("File Downloading...")
	                        .setDescription("APK File Download")
	                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
	                        	s_lastdownloadfilename));
	}
	public static void onDestroy() {
		getContext().unregisterReceiver(s_onDownloadComplete);
		if(s_serviceConnection != null && s_context!=null){
			s_context.unbindService(s_serviceConnection);
			s_serviceConnection = null;
		}
		// After this, getContext throws until setContext runs again.
		s_context = null;
		System.gc();
	}

}

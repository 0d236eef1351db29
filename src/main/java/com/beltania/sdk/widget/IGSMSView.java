/*
 * Drives a confirm, send and wait flow for an SMS charge inside a FrameLayout that wraps a
 * supplied layout. show(pData) decodes Base64 JSON into nData and shows the charge confirmation.
 * The yes button switches to the processing view, and sendSMS() registers a receiver and then
 * sends nData.sms_text to nData.target_to off the UI thread. When an incoming SMS containing
 * "serial code" arrives, the receiver fills nData's sno and pin, re-encodes nData as Base64 JSON
 * and passes it to the listener with the channel. hide() unregisters the receiver. nChannel picks
 * the "digi" images and texts or the alternate set.
 */
package com.beltania.sdk.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.beltania.common.util.Base64;
import com.beltania.common.util.Res;
import com.beltania.sdk.model.IGSMSData;

import java.io.UnsupportedEncodingException;

public class IGSMSView extends FrameLayout {

	public interface Listener {
		void onComplete(String pChannel, String pTrx);
	}
	
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	
	private IGSMSData       nData = null;
	private View 			nMainView = null;
	private Listener		nListener = null;
	private BroadcastReceiver nSMSReceiver = null;	
	/**
	 * Tracks registration so hide() calls unregisterReceiver only after registerReceiver;
	 * unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private boolean			listeningSMS = false;
	private String			nChannel = "digi";
	
	public IGSMSView(Context pContext, View pMainView, Listener pListener, String pChannel) {
		
		super(pContext);
		this.addView(pMainView);
		
		nChannel = pChannel;
		nMainView = pMainView;
		nListener = pListener;
		
		nSMSReceiver = new BroadcastReceiver() {
		     @Override
		     public void onReceive(Context context, Intent intent) {
		         if (intent.getAction().equals(SMS_RECEIVED)) {
		             Bundle bundle = intent.getExtras();
		                if (bundle != null) {
		                    Object[] pdus = (Object[])bundle.get("pdus");
		                    if(pdus.length == 0) {
		                    	return;
		                    }
		
		                    SmsMessage[] messages = new SmsMessage[pdus.length];
		                    
		                    StringBuilder builder = new StringBuilder();
		                    
		                    // A long SMS arrives as several PDUs, so their bodies are joined in
		                    // order to rebuild the full text before matching.
		                    for(int i = 0; i < pdus.length; i++) {
		                        messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
		                        builder.append(messages[i].getMessageBody());
		                    }
		                    
		                    messages[0].getOriginatingAddress();
		                    String msgBody = builder.toString();

		                    
		                    // Only a message containing "serial code" completes the flow; any
		                    // other SMS is ignored and the receiver keeps listening.
		                    if(msgBody.contains("serial code") && nListener != null) {
		                    	
		                    	// Progress images go step 2 on show, 3 after yes, 4 once sent and
		                    	// 5 here when the code arrives; each step has a digi and a
		                    	// non-digi variant.
		                    	int nResId = Res.ig_sms_progress_bar_5;
								
		                    	if(nChannel.equals("digi"))	{
		                    		nResId = Res.ig_sms_progress_bar_5;
		                    	}
		                    	else {
		                    		nResId = Res.ig_sms_maxis_progress_bar_5;
		                    	}
								
								TextView tv = (TextView)nMainView.findViewById(Res.ig_sms_processing_message);
								tv.setText(Res.ig_sdk_sms_processing);
						
								ImageView loading_img = (ImageView)nMainView.findViewById(Res.ig_sms_progress_image);
								loading_img.setImageResource(nResId);
		                    	
		                    	
		                    	
		                    	// Reads the 12 characters after "code: " and after ",PIN: ".
		                    	// Example: if "code: " starts at index 20, sno is substring(26,
		                    	// 38). If a marker is absent, indexOf gives -1 and the read starts
		                    	// at index 5; if fewer than 12 characters follow a marker,
		                    	// substring throws.
		                    	nData.sno = msgBody.substring(msgBody.indexOf("code: ") + 6, msgBody.indexOf("code: ") + 6 + 12);
		                    	nData.pin = msgBody.substring(msgBody.indexOf(",PIN: ") + 6, msgBody.indexOf(",PIN: ") + 6 + 12);
		                    	
		                    	Gson gson = new Gson();
		                    	String data = gson.toJson(nData);
		                    	// Relies on nData having been set by show(); the listener gets the
		                    	// whole object, now with sno and pin, in the same Base64 JSON form
		                    	// that show() accepted.
		                    	nListener.onComplete(nChannel, Base64.encode(data.getBytes()));
		                    }
		                    
		                    
		                }
		         }
		     }
		};
		
		
		// setup listener
		pMainView.findViewById(Res.ig_sms_close).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		
		pMainView.findViewById(Res.ig_sms_btn_no).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		
		pMainView.findViewById(Res.ig_sms_btn_yes).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				
				// Swaps the confirmation view for the processing view before the send starts.
				nMainView.findViewById(Res.ig_sms_button_container).setVisibility(View.GONE);
				nMainView.findViewById(Res.ig_sms_charge_message).setVisibility(View.GONE);
				nMainView.findViewById(Res.ig_sms_processing_message_container).setVisibility(View.VISIBLE);
				nMainView.findViewById(Res.ig_sms_warning_message).setVisibility(View.VISIBLE);
				
				int nResId = Res.ig_sms_progress_bar_3;
				
				// set progress bar
				if(nChannel.equals("digi"))	{
					nResId = Res.ig_sms_progress_bar_3;
				}
				else {
					nResId = Res.ig_sms_maxis_progress_bar_3;
				}
				ImageView loading_img = (ImageView)nMainView.findViewById(Res.ig_sms_progress_image);
				loading_img.setImageResource(nResId);
				
				// send sms
				sendSMS();
			}
		});
	}
	
	private void sendSMS() {
		
		new AsyncTask<Boolean, Boolean, Boolean>()  {

			@Override
			protected void onPreExecute() {
				
				String msg = nChannel.equals("digi") ? Res.getString(Res.ig_sdk_sms_sending) : Res.getString(Res.ig_sdk_sms_maxis_sending);
				TextView tv = (TextView)nMainView.findViewById(Res.ig_sms_processing_message);
				tv.setText(msg);
				
			      // Register SMS listener
			      IntentFilter filter = new IntentFilter();
			      // The highest priority places this receiver first among ordered receivers of the
			      // SMS broadcast.
			      filter.setPriority(Integer.MAX_VALUE);
			      filter.addAction(SMS_RECEIVED);		      
			      // Registered before the message is sent so that a quick reply is not missed.
			      getContext().registerReceiver(nSMSReceiver, filter);
			      listeningSMS = true;
				
				
			}
			
			@Override
			protected Boolean doInBackground(Boolean... params) {
				// short pause before sending
				Boolean ret = false;
				try {
									
					// Waits one second on the background thread before sending.
					Thread.sleep(1000);
					SmsManager smsManager = SmsManager.getDefault();
					// No sent or delivery intents are passed, so success means only that the call
					// returned without throwing; any exception returns false and leads to the
					// failure toast.
					smsManager.sendTextMessage(nData.target_to, null, nData.sms_text, null, null);
					ret = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return ret;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					String msg = nChannel.equals("digi") ? Res.getString(Res.ig_sdk_sms_waiting) : Res.getString(Res.ig_sdk_sms_maxis_waiting);

					// This starting value is always replaced by one of the branches below.
					int nResId = Res.ig_sms_progress_bar_3;
					
					// set progress bar
					if(nChannel.equals("digi"))	{
						nResId = Res.ig_sms_progress_bar_4;
					}else{
						nResId = Res.ig_sms_maxis_progress_bar_4;
					}
					
					ImageView loading_img = (ImageView)nMainView.findViewById(Res.ig_sms_progress_image);
					loading_img.setImageResource(nResId);
					
					TextView tv = (TextView)nMainView.findViewById(Res.ig_sms_processing_message);
					tv.setText(msg);
					
				} else {
					Toast.makeText(getContext(), "Send SMS Failed", Toast.LENGTH_LONG).show();
				}
			}
						
		}.execute();
	}
	
	public void show(String pData) {
		
		nMainView.findViewById(Res.ig_sms_button_container).setVisibility(View.VISIBLE);
		nMainView.findViewById(Res.ig_sms_charge_message).setVisibility(View.VISIBLE);
		nMainView.findViewById(Res.ig_sms_processing_message_container).setVisibility(View.GONE);
		nMainView.findViewById(Res.ig_sms_warning_message).setVisibility(View.GONE);
		
		int nResId = Res.ig_sms_progress_bar_2;
		
		// set progress bar
		if(nChannel.equals("digi"))	{
			nResId = Res.ig_sms_progress_bar_2;
		}
		else {
			nResId = Res.ig_sms_maxis_progress_bar_2;
		}
		
		ImageView loading_img = (ImageView)nMainView.findViewById(Res.ig_sms_progress_image);
		loading_img.setImageResource(nResId);
		
		try {
			
			// The payload is Base64 of UTF-8 JSON mapped onto IGSMSData; each call to show
			// replaces nData.
			String decoded = new String(Base64.decode(pData), "UTF-8");
			
			Gson gson = new Gson();
			nData = gson.fromJson(decoded, IGSMSData.class);
			
			String msg = nChannel.equals("digi") ? Res.getString(Res.ig_sdk_sms_confirm) : Res.getString(Res.ig_sdk_sms_maxis_confirm);
			TextView tv = (TextView)nMainView.findViewById(Res.ig_sms_charge_message);
			// The confirmation string is a format pattern that takes nData.amount.
			tv.setText(String.format(msg, nData.amount));
			
		} catch (UnsupportedEncodingException e) {
			
			// Only UnsupportedEncodingException is caught here; a Gson parse error propagates out
			// of show.
			e.printStackTrace();
		}
		
		
		setVisibility(View.VISIBLE);
	}

	public void hide() {

		// The receiver stays registered only while the flow runs; hiding the view also stops
		// listening for the reply.
		setVisibility(View.GONE);
		
		// Unregister SMS receiver
		if(listeningSMS) {
			getContext().unregisterReceiver(nSMSReceiver);
			listeningSMS = false;
		}
		
	}

}

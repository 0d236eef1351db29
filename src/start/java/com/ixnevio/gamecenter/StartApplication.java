package com.ixnevio.gamecenter;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.android.vending.billing.StandInBillingService;
import com.ixnevio.standin.GameServer;
import com.ixnevio.standin.SdkServer;

/**
 * The application as the start and the tests run it: the stand-in servers are up before the app
 * starts, and the host plays the Play Store, its billing intent bound to the billing stand-in.
 */
public class StartApplication extends MyApplication {

	/**
	 * Everything here runs before super.onCreate, so the servers and the Play Store billing
	 * binding already exist when the app's own start contacts them.
	 */
	@Override
	public void onCreate() {
		GameServer.start();
		SdkServer.start();
		PackageInfo playStore = new PackageInfo();
		playStore.packageName = "com.android.vending";
		shadowOf(getPackageManager()).installPackage(playStore);
		// The intent is bound to an Unpaid instance. A test that needs other billing answers binds
		// the same intent again, as PaymentTest.Play does.
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", StandInBillingService.class.getName()), new StandInBillingService.Unpaid(this));
		super.onCreate();
	}
}

package com.ixnevio.gamecenter;

import com.ixnevio.standin.GameServer;
import com.ixnevio.standin.SdkServer;

/** The application as the start and the tests run it: the stand-in servers are up before the app starts. */
public class StartApplication extends MyApplication {

	@Override
	public void onCreate() {
		GameServer.start();
		SdkServer.start();
		super.onCreate();
	}
}

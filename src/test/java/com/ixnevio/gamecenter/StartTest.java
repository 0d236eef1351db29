/*
 * Launches the app through Start under Robolectric and checks two things: the SDK holds the
 * running application as its context, and the debug screen shows each listed test button as a
 * visible Button.
 */
package com.ixnevio.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.beltania.common.app.StaticHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void stop() {
		// Calls stopServers after every test, so servers from one launch don't carry over into the
		// next test.
		new Start().stopServers();
	}

	@Test
	public void applicationStartsSdkAndDebugScreenShowsItsButtons() {
		GameCenterActivity activity = Start.launch();
		assertSame(RuntimeEnvironment.getApplication(), StaticHolder.getContext());
		String[] buttons = {"dynamicupdate_zip", "updatedown_zip", "dynamicupdate", "updatedown", "server", "login",
				"quickLogin", "accountcenter", "payment", "entergame", "maintainNotice"};
		for (String name : buttons) {
			View button = activity.findViewById(ResourceUtils.getId(activity, name));
			// The instanceof check also fails when no view is found, since null is not a Button.
			assertTrue(name, button instanceof Button);
			assertEquals(name, View.VISIBLE, button.getVisibility());
		}
	}
}

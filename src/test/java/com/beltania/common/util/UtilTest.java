/*
 * Checks two Util helpers under Robolectric: an HTTP post to the local SDK server whose reply
 * comes back through a callback, and SHA-1 hashing of text outside ASCII.
 */
package com.beltania.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnevio.gamecenter.Start;
import com.ixnevio.standin.SdkServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@After
	public void stop() {
		// Runs even when an assertion fails, so the server never outlives the test that started
		// it.
		SdkServer.stop();
	}

	@Test
	public void postLeavesOutAParameterWithoutValue() {
		SdkServer.start();
		String[] answer = new String[2];
		HttpPostObject post = new HttpPostObject("http://127.0.0.1:" + SdkServer.PORT + "/config",
				(object, response, status) -> { answer[0] = response; answer[1] = "" + status; }, "");
		post.putParam("game", "sggo");
		// A null value keeps ip out of the request, and the server answers with err_code 1.
		post.putParam("ip", null);
		Util.httpPost(post);
		// The callback fills answer only once Start.settle has run the pending work.
		Start.settle();
		assertEquals("1", answer[1]);
		assertTrue(answer[0], answer[0].contains("\"err_code\":1"));
	}

	@Test
	public void sha1DigestsEveryByteOfNonAsciiText() {
		assertEquals("33486b3cef4bede62acb332acf8659588a6e2b0d", Util.sha1("三國"));
	}
}

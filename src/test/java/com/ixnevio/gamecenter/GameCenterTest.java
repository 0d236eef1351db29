/*
 * Drives GameCenterActivity through login, server lists, entering a server, goods, role and step
 * reports, user info, URLs, exit, Facebook sharing and payments, checking the Unity messages it
 * sends and the fields it sets. The servers keep the login, so restarting GameServer after login
 * makes later calls fail as an unknown user. Each test starts its own activity and stops both
 * servers afterwards.
 */
package com.ixnevio.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.beltania.common.util.CacheVariable;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.share.widget.ShareDialog;
import com.ixnevio.standin.GameServer;
import com.ixnevio.standin.SdkServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {

	@After
	public void stop() {
		GameServer.stop();
		SdkServer.stop();
	}

	/** The messages Unity heard under head, oldest first. */
	private static List<String> answers(String head) {
		List<String> found = new ArrayList<String>();
		for (String message : Start.unity()) {
			if (message.startsWith("GameCenter.OnMessage: " + head + "|")) {
				found.add(message.substring(message.indexOf('|') + 1));
			}
		}
		return found;
	}

	/**
	 * Fails when no message carries head; otherwise returns the newest payload.
	 */
	private static String answer(String head) {
		List<String> found = answers(head);
		assertTrue("no " + head + " in " + Start.unity(), !found.isEmpty());
		return found.get(found.size() - 1);
	}

	private static void login() throws Exception {
		Start.step("login");
		Start.step("ig_sdk_button_playnow");
		// A successful login sends login_success with an empty payload.
		assertEquals("", answer("login_success"));
	}

	private static void restartGameServer() {
		GameServer.stop();
		GameServer.start();
	}

	@Test
	public void serverListNeedsLoginThenListsTheServers() throws Exception {
		GameCenterActivity a = Start.launch();
		Start.step("server");
		// Before login the list request fails with an empty payload.
		assertEquals("", answer("get_server_list_failed"));
		login();
		Start.step("getServerList()");
		JSONArray list = new JSONArray(answer("get_server_list_success"));
		assertEquals(3, list.length());
		assertEquals("9", list.getJSONObject(1).getString("sid"));
		assertEquals(list.toString(), a.mServerList.toString());
		restartGameServer();
		Start.step("getServerList()");
		// The restarted server no longer knows the logged-in user.
		assertTrue(answer("get_server_list_failed").contains("unknown user"));
	}

	@Test
	public void enteringAServerLogsInReportsTheDeviceAndCachesTheItemCodes() throws Exception {
		GameCenterActivity a = Start.launch();
		login();
		Start.step("server");
		// Entering server 9 reports the login and a device record through data_success, and caches
		// the item codes with an expiry time in the future.
		Start.step("quickLogin");
		assertEquals("center/9", a.mCurrentServerUrl);
		String data = answers("data_success").toString();
		assertTrue(data, data.contains("\"sid\":\"9\",\"name\":\"S9 Luoyang\",\"platformuserid\":\"" + a.mPlatformUserId + "\""));
		assertTrue(data, data.contains("\"record\":\"deviceid\",\"ixneviodeviceid\":\"" + a.ixnevio_deviceid + "\",\"sid\":\"9\""));
		assertTrue(CacheVariable.getItemCodeList(), CacheVariable.getItemCodeList().contains("\"itemcode\":\"sggo.gems.30.adr\""));
		assertTrue(CacheVariable.getItemCodeListExp() > System.currentTimeMillis());
	}

	@Test
	public void goodsListFillsTheProductListAndAFailureKeepsIt() throws Exception {
		GameCenterActivity a = Start.launch();
		Start.step("getGoodsList()");
		JSONArray goods = new JSONArray(answer("pay_goods_list"));
		assertEquals(3, goods.length());
		assertEquals("sggo.gems.30.adr", a.mProductList.getJSONObject(0).getString("id"));
		GameServer.stop();
		Start.step("getGoodsList()");
		assertEquals("", answer("pay_goods_list"));
		// A failed fetch sends an empty list to the game but leaves the earlier three products in
		// place.
		assertEquals(3, a.mProductList.length());
	}

	@Test
	public void roleAndStepInfoReachTheGameServer() throws Exception {
		GameCenterActivity a = Start.launch();
		login();
		Start.step("server");
		Start.step("loginServer(9)");
		// Arguments are role id, role name, level, server id, server name and extra; level 12 and
		// id r77 land in gameGoleLevel and gameRoleId.
		Start.step("gameRoleInfo(r77,Guan Yu,12,9,Luoyang,ex)");
		a.payGameRoleInfo("500", "3", "px");
		assertEquals(Arrays.asList("12", "r77", "500", "3", "px"), Arrays.asList(a.gameGoleLevel, a.gameRoleId, a.gameMoney, a.gameVip, a.gameExtraPay));
		// Called directly and through a step; both steps reach the server as step records.
		a.gameStepInfo("5");
		Start.step("gameStepInfo(6,tutorial)");
		String data = answers("data_success").toString();
		assertTrue(data, data.contains("\"record\":\"step\",\"step\":\"5\""));
		assertTrue(data, data.contains("\"record\":\"step\",\"step\":\"6\""));
		Start.step("updateInfo()");
		JSONObject role = new JSONObject(answer("user_info")).getJSONArray("roles").getJSONObject(0);
		assertEquals("{\"rolename\":\"Guan Yu\",\"level\":\"12\",\"extra\":\"ex\",\"sid\":\"9\"}", role.toString());
	}

	@Test
	public void userAppMaintainPlatformLoginStatusUrlAndExit() throws Exception {
		GameCenterActivity a = Start.launch();
		Start.step("updateInfo()");
		// Without login, user info is sent with an empty payload.
		assertEquals("", answer("user_info"));
		login();
		Start.step("updatedown_zip");
		assertTrue(answer("get_app_info").contains("\"platform\":\"ixnevio\",\"version\":1"));
		Start.step("getMaintainNotice()");
		assertTrue(answer("get_maintainnotice").contains("\"notice\":\"All servers are open.\""));
		a.getPlatform();
		a.getPlatformUserId();
		a.isLogin();
		a.loginout();
		assertEquals("ixnevio", answer("get_platform_success"));
		assertEquals(a.mPlatformUserId, answer("get_platform_userid_success"));
		// Queried right after login, so isLogin reports "false" before loginout is run.
		assertEquals("false", answer("auth_status"));
		assertEquals("", answer("auth_logout"));
		a.openUrls("http://127.0.0.1:18080/maintainnotice");
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:18080/maintainnotice", view.getDataString());
		a.exit();
		assertTrue(a.isFinishing());
	}

	@Test
	public void shareUploadsTheResizedPictureAndSharesItThroughFacebook() throws Exception {
		// Clears any token so the publish_actions permission checked below comes from this share.
		AccessToken.setCurrentAccessToken(null);
		GameCenterActivity a = Start.launch();
		login();
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard output during the accountcenter step to check the notice printed when
		// no share file exists, and always restores it.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Start.step("accountcenter");
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString("UTF-8").contains("shareFile  不存在"));
		File pic = picture(a);
		Start.step("sharePlatform(2,My title,My msg," + pic + ")");
		assertEquals("", answer("share_success"));
		assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions"));
		File resized = new File(a.getFilesDir(), "ixnevio/share.png");
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(resized.getPath(), size);
		// The 1000 by 600 picture is scaled to 800 by 480, keeping the 5 to 3 ratio.
		assertEquals(Arrays.asList(800, 480), Arrays.asList(size.outWidth, size.outHeight));
		assertTrue(a.sharePicUrl, a.sharePicUrl.startsWith("http://127.0.0.1:18080/img/" + a.mPlatformUserId + "_"));
		try (InputStream in = new URL(a.sharePicUrl).openStream()) {
			// The uploaded copy under /img/ must match the resized file byte for byte.
			assertTrue(Arrays.equals(Files.readAllBytes(resized.toPath()), in.readAllBytes()));
		}
		restartGameServer();
		int toasts = ShadowToast.shownToastCount();
		// After the restart both uploads fail, each with a toast, so the count rises by 2 and only
		// the first share succeeded.
		Start.step("sharePlatform(2,My title,My msg," + pic + ")");
		Start.step("sharePlatform(2,My title,My msg," + pic + ")");
		assertEquals("图片上传失败", ShadowToast.getTextOfLatestToast());
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertEquals(1, answers("share_success").size());
	}

	@Test
	public void aShareThatFacebookFailsIsReportedAsFailed() throws Exception {
		GameCenterActivity a = Start.launch();
		login();
		// Makes the next Facebook share fail with this exception.
		ShareDialog.nextError = new FacebookException("network error");
		Start.step("sharePlatform(2,My title,My msg," + picture(a) + ")");
		assertEquals("", answer("share_fail"));
		assertTrue(answers("share_success").isEmpty());
	}

	@Test
	public void anUploadWithoutAnswerReportsTheShareFailedAndFreesIt() throws Exception {
		GameCenterActivity a = Start.launch();
		login();
		File pic = picture(a);
		GameServer.stop();
		Start.step("sharePlatform(2,My title,My msg," + pic + ")");
		assertEquals("", answer("share_fail"));
		// A failed upload clears isSharing, so a later share can start.
		assertFalse(a.isSharing);
	}

	@Test
	public void buyingAnUnknownProductOrWithoutRoleLevelTellsTheGameThePaymentFailed() throws Exception {
		Start.launch();
		Start.step("getGoodsList()");
		Start.step("buy(sggo.gems.999.adr)");
		assertEquals(1, answers("pay_failed").size());
		// A known product still fails, since this test gave no role information.
		Start.step("buy(sggo.gems.30.adr)");
		assertEquals(2, answers("pay_failed").size());
	}

	private static File picture(GameCenterActivity a) throws Exception {
		File pic = new File(a.getFilesDir(), "pic.png");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			// Writes a blank 1000 by 600 PNG into the files directory.
			Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return pic;
	}
}

/*
 * Exercises the dynamic update flow end to end: files and a GameRes.zip are written into a
 * temporary folder that GameServer serves, a named step is driven through Start, and the Unity
 * messages, downloaded files and hashes in DatabaseManager are checked. Each test starts from a
 * new database and a new activity, and both servers are stopped afterwards. A second listing or
 * download after a successful one must report nothing left to fetch.
 */
package com.ixnevio.gamecenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import com.ixnevio.gamecenter.DB.DatabaseManager;
import com.ixnevio.standin.GameServer;
import com.ixnevio.standin.SdkServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DynamicUpdateTest {

	/**
	 * Holds the files GameServer offers as updates, and is emptied between tests.
	 */
	@Rule
	public TemporaryFolder server = new TemporaryFolder();

	private GameCenterActivity activity;
	private File files;

	@Before
	public void setUp() throws Exception {
		// Clears the DatabaseManager singleton, closing any open one first, so each test starts
		// with no recorded hashes; this must happen before launch so the activity opens a fresh
		// database.
		Field instance = DatabaseManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		if (instance.get(null) != null) {
			((DatabaseManager) instance.get(null)).close();
		}
		instance.set(null, null);
		activity = Start.launch();
		files = activity.getFilesDir();
		// Points GameServer at the temporary folder, so files written by put and zip are what the
		// update steps fetch.
		GameServer.setUpdateDir(server.getRoot());
	}

	@After
	public void stop() {
		GameServer.stop();
		SdkServer.stop();
	}

	@Test
	public void fileListUpdateFetchesMissingFilesRecordsTheirHashesAndThenHasNothingToFetch() throws Exception {
		// Sizes 250 and 750 give a total of 1000, so finishing a.txt reports 250/1000 = 25 percent
		// and finishing b.txt reports 100.
		byte[] a = bytes(250, 'a');
		byte[] b = bytes(750, 'b');
		put("InitRes/a.txt", a);
		put("InitRes/sub/deep/b.txt", b);

		assertEquals(Arrays.asList("get_dynamic_update_total_size|1000"), heard("dynamicupdate"));
		assertEquals(Arrays.asList("get_dynamic_update_per|25", "get_dynamic_update_per|100", "get_dynamic_update_success|"),
				heard("updatedown"));
		// Server paths under InitRes land under the files directory without that prefix, keeping
		// nested folders.
		assertArrayEquals(a, Files.readAllBytes(new File(files, "a.txt").toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(files, "sub/deep/b.txt").toPath()));
		assertEquals(md5(a), db().SelectHash("a.txt"));
		assertEquals(md5(b), db().SelectHash("sub/deep/b.txt"));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// With both hashes recorded, a new listing finds 0 bytes to fetch and a download succeeds
		// at once.
		assertEquals(Arrays.asList("get_dynamic_update_total_size|0"), heard("getDynamicUpdate(InitRes)"));
		assertEquals(Arrays.asList("get_dynamic_update_success|"), heard("downDynamicUpdate()"));
	}

	@Test
	public void fileWhoseContentMissesItsHashFailsAndStaysPending() throws Exception {
		// Downloading or listing before any InitRes file exists both fail.
		assertEquals(Arrays.asList("get_dynamic_update_failed|"), heard("downDynamicUpdate()"));
		assertEquals(Arrays.asList("get_dynamic_update_failed|"), heard("getDynamicUpdate(InitRes)"));

		byte[] b = bytes(10, 'b');
		put("InitRes/a.txt", bytes(10, 'a'));
		put("InitRes/b.txt", b);
		assertEquals(Arrays.asList("get_dynamic_update_total_size|20"), heard("getDynamicUpdate(InitRes)"));
		// Changes a.txt on the server after it was listed, so the downloaded content no longer
		// matches the listed hash.
		put("InitRes/a.txt", bytes(30, 'c'));
		List<String> down = heard("downDynamicUpdate()");
		// The final failure message names a.txt; b.txt still downloads and is recorded.
		assertEquals("get_dynamic_update_failed|[\"a.txt\"]", down.get(down.size() - 1));
		assertNull(db().SelectHash("a.txt"));
		assertFalse(new File(files, "a.txt").exists());
		assertEquals(md5(b), db().SelectHash("b.txt"));

		// Only the changed a.txt, now 30 bytes, is still pending.
		assertEquals(Arrays.asList("get_dynamic_update_total_size|30"), heard("getDynamicUpdate(InitRes)"));
	}

	@Test
	public void zipUpdateUnpacksNestedFoldersIntoTheFilesAndThenHasNothingToFetch() throws Exception {
		// Holds two folder entries, a nested file and a top-level file.
		File zip = zip("img/", null, "img/ui/", null, "img/ui/btn.txt", "button", "top.txt", "top");

		assertEquals(Arrays.asList("get_dynamic_update_total_size_zip|" + zip.length()), heard("dynamicupdate_zip"));
		List<String> down = heard("downDynamicUpdateZip()");
		assertTrue(down.get(0), down.get(0).startsWith("get_dynamic_update_per_zip|"));
		assertEquals(Arrays.asList("get_dynamic_update_per_zip|100", "get_dynamic_update_success_zip|"),
				down.subList(down.size() - 2, down.size()));
		assertEquals("button", read(new File(files, "img/ui/btn.txt")));
		assertEquals("top", read(new File(files, "top.txt")));
		// The hash recorded for GameRes.zip is the MD5 of the whole archive, not of its entries.
		assertEquals(md5(Files.readAllBytes(zip.toPath())), db().SelectHash("GameRes.zip"));

		assertEquals(Arrays.asList("get_dynamic_update_total_size_zip|0"), heard("getDynamicUpdateZip(GameRes)"));
		assertEquals(Arrays.asList("get_dynamic_update_success_zip|"), heard("downDynamicUpdateZip()"));
	}

	@Test
	public void zipEntryPointingOutsideTheFilesIsRefused() throws Exception {
		// An entry name with ".." would resolve beside the files directory rather than inside it.
		File zip = zip("../evil.txt", "evil");

		assertEquals(Arrays.asList("get_dynamic_update_total_size_zip|" + zip.length()), heard("getDynamicUpdateZip(GameRes)"));
		List<String> down = heard("downDynamicUpdateZip()");
		assertEquals("get_dynamic_update_failed_zip|", down.get(down.size() - 1));
		assertFalse(new File(files.getParentFile(), "evil.txt").exists());
		assertNull(db().SelectHash("GameRes.zip"));
	}

	@Test
	public void zipWithoutFolderEntriesStillUnpacksIntoItsFolders() throws Exception {
		zip("img/ui/btn.txt", "button");
		heard("getDynamicUpdateZip(GameRes)");
		List<String> down = heard("downDynamicUpdateZip()");
		assertEquals("get_dynamic_update_success_zip|", down.get(down.size() - 1));
		assertEquals("button", read(new File(files, "img/ui/btn.txt")));
	}

	@Test
	public void zipFolderThatCannotBeMadeFailsTheUpdate() throws Exception {
		// A plain file named img blocks creating the img/ui folder.
		Files.write(new File(files, "img").toPath(), bytes(1, 'x'));
		zip("img/ui/", null);
		heard("getDynamicUpdateZip(GameRes)");
		List<String> down = heard("downDynamicUpdateZip()");
		assertEquals("get_dynamic_update_failed_zip|", down.get(down.size() - 1));
	}

	@Test
	public void selectAllListsEveryRecordedFile() throws Exception {
		put("InitRes/a.txt", bytes(1, 'a'));
		put("InitRes/b.txt", bytes(2, 'b'));
		heard("getDynamicUpdate(InitRes)");
		heard("downDynamicUpdate()");
		JSONObject all = db().SelectAll();
		assertEquals(2, all.length());
		assertEquals(md5(bytes(2, 'b')), all.getString("b.txt"));
	}

	/** The Unity messages ("head|msg") that step brings. */
	private static List<String> heard(String step) throws Exception {
		int seen = Start.unity().size();
		Start.step(step);
		List<String> messages = Start.unity();
		messages = messages.subList(seen, messages.size());
		messages.replaceAll(m -> m.replaceFirst("^GameCenter\\.OnMessage: ", ""));
		return messages;
	}

	private DatabaseManager db() {
		return DatabaseManager.getIntence(activity);
	}

	private void put(String name, byte[] content) throws Exception {
		File file = new File(server.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	/** GameRes.zip on the server, of name/content pairs (null content: a directory entry). */
	private File zip(String... entries) throws Exception {
		File zip = new File(server.getRoot(), "GameRes.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				if (entries[i + 1] != null) {
					out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				}
				out.closeEntry();
			}
		}
		return zip;
	}

	private static byte[] bytes(int n, char c) {
		byte[] b = new byte[n];
		Arrays.fill(b, (byte) c);
		return b;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Gives two lowercase hex digits per digest byte, 32 characters in all, to match the form
	 * stored by DatabaseManager.
	 */
	private static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", x & 0xff));
		}
		return hex.toString();
	}
}

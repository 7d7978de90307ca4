/*
 * Tests ResourcesManager and ResourceDownloaderActivity against a local HttpServer that serves zip
 * archives built in memory. init() starts MainActivity, resets the manager's static fields by
 * reflection and sets it up again from a <sources> node made from the test's attributes and Phone
 * element, then runs checkResources. downloader() takes the started downloader and builds it;
 * result() waits for it to finish and passes its result code to MainActivity. The tests show code
 * 2 for a finished download (ok counted) and 1 for a failure or refusal (failed counted). Outcomes
 * are read from the ok and failed counters, setResourcesPaths calls in the native log, files in
 * the external files dir, and the Range headers the server saw.
 */
package com.telvinix.resourcesmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telvinix.sf.GameHost;
import com.telvinix.sf.MainActivity;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.*;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	static final String OBB = "com.telvinix.sf.obb";
	/**
	 * Archives the server answers, keyed by URL path without the leading slash.
	 */
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * Range headers in the order they were received; the tests use them to see whether a download
	 * resumed.
	 */
	final List<String> ranges = new CopyOnWriteArrayList<>();
	/**
	 * Number of upcoming GET requests answered with 404; HEAD requests never use it up.
	 */
	final AtomicInteger failGets = new AtomicInteger();
	/**
	 * Delay in milliseconds after each 8 KiB chunk, used to keep a transfer running while a test
	 * acts.
	 */
	volatile int slowMs;
	HttpServer server;
	ExecutorService pool = Executors.newCachedThreadPool();
	String url;
	MainActivity main;
	File dir;
	Intent request;
	/**
	 * Incremented by the manager's success and failure callbacks.
	 */
	int ok, failed;

	@After
	public void stop() {
		if (server != null) server.stop(0);
		pool.shutdownNow();
	}

	/**
	 * The first entry, named by name, holds the version as text; the second, data.bin, holds size
	 * random bytes seeded by the version. The same version and size therefore always give the same
	 * archive.
	 */
	static byte[] zip(String name, int version, int size) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry(name));
			z.write(String.valueOf(version).getBytes());
			z.putNextEntry(new ZipEntry("data.bin"));
			byte[] d = new byte[size];
			new Random(version).nextBytes(d);
			z.write(d);
		}
		return b.toByteArray();
	}

	void serve() throws IOException {
		// Port 0 lets the system pick a free port; url is read back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(pool);
		server.createContext("/", ex -> {
			byte[] body = files.get(ex.getRequestURI().getPath().substring(1));
			boolean head = "HEAD".equals(ex.getRequestMethod());
			String range = ex.getRequestHeaders().getFirst("Range");
			// GET requests decrement failGets and get a 404 while it was still positive; HEAD is
			// never counted because of the short-circuit.
			if (body == null || !head && failGets.getAndDecrement() > 0) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			// Strips every non-digit, so only the open form "bytes=N-" gives N; for example,
			// "bytes=40000-" gives 40000.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			if (range != null) ranges.add(range);
			// The length is what remains after the range start: a 100000-byte archive from 40000
			// gives 60000 with status 206. HEAD keeps the header but sends no body (-1).
			ex.getResponseHeaders().set("Content-Length", "" + (body.length - from));
			ex.sendResponseHeaders(range == null ? 200 : 206, head ? -1 : body.length - from);
			try (OutputStream o = ex.getResponseBody()) {
				for (int i = from; !head && i < body.length; i += 8192) {
					o.write(body, i, Math.min(8192, body.length - i));
					o.flush();
					if (slowMs > 0) Thread.sleep(slowMs);
				}
			} catch (Exception e) {
			}
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * Sets a static field whatever its access; the null target only works for static fields.
	 */
	static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** MainActivity started from game.xml, then the manager set up again from a sources node of the test. */
	void init(String attrs, String phone, String... dirFiles) throws Exception {
		main = GameHost.start().get();
		dir = main.getExternalFilesDir(null);
		for (String f : dirFiles) Files.write(new File(dir, f).toPath(), f.getBytes());
		// Registers 100000 free blocks for the files dir so the space check passes; the space test
		// lowers this later.
		ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
		// The manager's state is static, so these resets let a test call init more than once and
		// start from the same state each time.
		for (String f : new String[] {"sIsInited", "sMemoryChecked", "sTestDownload"}) set(ResourcesManager.class, f, false);
		set(ResourcesManager.class, "sDownloadStateCallback", null);
		set(ResourcesManager.class, "sActivityCallback", null);
		set(ResourcesManager.class, "fileSizesMap", new HashMap<String, Integer>());
		set(ResourcesManager.class, "sStopOnError", false);
		set(ResourcesManager.class, "sExitRequest", false);
		set(ResourcesManager.class, "sCheckWiFi", ResourcesManager.AskDownload.Never);
		set(ResourceDownloaderActivity.class, "sWiFiChecked", false);
		set(ApkExpansionFiles.class, "sCheckSuccess", 0);
		// For example, attrs clean="None" with phone <main link="..."/> gives <sources
		// clean="None"><Phone><main link="..."/></Phone></sources>; "Phone" then selects that
		// child.
		Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<sources " + attrs + ">" + (phone == null ? "" : "<Phone>" + phone + "</Phone>") + "</sources>"))).getDocumentElement();
		ResourcesManager.init(main, node, "Phone", new ResourcesManager.ResourceManagerCallback() {
			public void downloadSucessfull() { ok++; }
			public void downloadFailed() { failed++; }
		});
		// game.pack ships in the assets: the download paths need the manager to see none.
		set(ResourcesManager.class, "sGamePackInAssets", false);
		set(ResourcesManager.class, "sIsInited", false);
		// Runs the private method again now that no pack is seen in assets, so the method it picks
		// is the download one.
		Method m = ResourcesManager.class.getDeclaredMethod("specifyDownloadMethod");
		m.setAccessible(true);
		m.invoke(null);
		// Clearing the log leaves only what checkResources writes for the assertions.
		ShadowLog.clear();
		ResourcesManager.checkResources();
	}

	void initDownload(String attrs, String... dirFiles) throws Exception {
		serve();
		init("clean=\"None\" " + attrs, "<main link=\"" + url + "main.zip\"/>", dirFiles);
	}

	Intent started(Activity a, Class<?> c) {
		// Drains the started-activity queue until an intent for class c appears and drops the
		// intents before it; returns null when none matches.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
		return null;
	}

	ResourceDownloaderActivity downloader() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Keeps the intent in request so later steps can reuse it for new downloader instances and
		// for handing results back.
		request = started(main, ResourceDownloaderActivity.class);
		assertNotNull("downloader not started", request);
		return Robolectric.buildActivity(ResourceDownloaderActivity.class, request).setup().get();
	}

	/** Waits for the downloader to finish and hands its result to MainActivity. */
	int result(ResourceDownloaderActivity d) throws Exception {
		until(d::isFinishing);
		int code = shadowOf(d).getResultCode();
		// MainActivity gets no data intent; idling afterwards lets its handling reach the
		// callbacks and the native log.
		shadowOf(main).receiveResult(request, code, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return code;
	}

	static void until(BooleanSupplier c) throws InterruptedException {
		// Gives the condition up to 1000 rounds of GameHost.run(10), then asserts it.
		for (int i = 0; i < 1000 && !c.getAsBoolean(); i++) GameHost.run(10);
		assertTrue(c.getAsBoolean());
	}

	static AlertDialog dialog() throws InterruptedException {
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog d, int button) throws InterruptedException {
		d.getButton(button).performClick();
		// The short run lets the click's handler take effect before the test goes on.
		GameHost.run(20);
	}

	String paths(String mainPath) {
		// Expected native call when only the main archive is set; the patch path is empty.
		return "setResourcesPaths(\"" + mainPath + "\", \"\")";
	}

	boolean watcherEnabled() {
		return main.getPackageManager().getComponentEnabledSetting(new android.content.ComponentName(main, NetworkWatcher.class))
				== PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	void network(boolean up, boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State s = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState ds = up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		// Up gives an active mobile network and down gives none. Wi-Fi counts as connected only
		// when both up and wifi are true, because ds is already DISCONNECTED when up is false.
		shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(ds, ConnectivityManager.TYPE_MOBILE, 0, true, s) : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				wifi ? ds : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				wifi ? s : NetworkInfo.State.DISCONNECTED));
	}

	@Test(timeout = 20000)
	public void checksAndDownloadsResourcesThenHandsPathsToGame() throws Exception {
		files.put("main.zip", zip("version.txt", 1, 300000));
		files.put("patch.zip", zip("version.patch.txt", 1, 300000));
		serve();
		init("clean=\"None\" check_wifi=\"Never\"", "<main link=\"" + url + "main.zip\"/><patch link=\"" + url + "patch.zip\"/>");
		// The network watcher is enabled while resources are missing and disabled once they are in
		// place, as checked below.
		assertTrue(watcherEnabled());
		ResourceDownloaderActivity d = downloader();
		assertEquals(2, result(d));
		TextView text = (TextView) d.findViewById(R.id.textDownloadPercents);
		// Two archives of about 300000 bytes each show as 0.3 of 0.3 in the progress text.
		assertTrue(text.getText().toString(), text.getText().toString().startsWith("Downloading 0.3/0.3 "));
		// The bar's maximum is the size of the file downloaded last, the patch.
		assertEquals(files.get("patch.zip").length, ((ProgressBar) d.findViewById(R.id.progressBarDownload)).getMax());
		assertArrayEquals(files.get("main.zip"), Files.readAllBytes(new File(dir, "main.zip").toPath()));
		// A finished download is moved from main.zip.tmp to its final name.
		assertFalse(new File(dir, "main.zip.tmp").exists());
		assertArrayEquals(files.get("patch.zip"), Files.readAllBytes(new File(dir, "patch.zip").toPath()));
		GameHost.awaitNative("setResourcesPaths(\"" + dir + "/main.zip\", \"" + dir + "/patch.zip\")");
		assertEquals(1, ok);
		assertFalse(watcherEnabled());
		// An empty partial file and one longer than its archive are both fetched whole.
		new File(dir, "main.zip").delete();
		new File(dir, "patch.zip").delete();
		Files.write(new File(dir, "main.zip.tmp").toPath(), new byte[files.get("main.zip").length + 100]);
		Files.write(new File(dir, "patch.zip.tmp").toPath(), new byte[0]);
		// Runs the check again, which opens the downloader for the deleted archives.
		ResourcesManager.onNewIntent();
		assertEquals(2, result(downloader()));
		assertArrayEquals(files.get("main.zip"), Files.readAllBytes(new File(dir, "main.zip").toPath()));
		assertArrayEquals(files.get("patch.zip"), Files.readAllBytes(new File(dir, "patch.zip").toPath()));
		// Neither partial file led to a Range request: the one longer than its archive and the
		// empty one were both fetched from the start.
		assertTrue(ranges.isEmpty());
	}

	/** The system's answer to the permission request, which reaches MainActivity.onRequestPermissionsResult. */
	void answer(String[] perms, int r) throws Exception {
		// Calls Activity's hidden dispatch method with request code 1 so the result reaches
		// MainActivity.onRequestPermissionsResult. r is applied to both permissions: -1 is
		// PERMISSION_DENIED and 0 is PERMISSION_GRANTED.
		Method m = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
		m.setAccessible(true);
		m.invoke(main, 1, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {r, r}));
	}

	@Test(timeout = 20000)
	public void expansionFilesFoundOnDeviceAfterPermissionAndRefusedLicence() throws Exception {
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.telvinix.sf");
		obb.mkdirs();
		Files.write(new File(obb, "main.0." + OBB).toPath(), zip("version.txt", 0, 10));
		Files.write(new File(obb, "main.1." + OBB).toPath(), zip("version.txt", 1, 10));
		Files.write(new File(obb, "junk").toPath(), new byte[1]);
		// clean All with files in the dir that the clean step should either keep (game.xml,
		// .firststart) or delete (stale.zip).
		init("clean=\"All\"", null, "stale.zip", "game.xml", ".firststart");
		ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
		assertEquals(1, ask.requestCode);
		assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(ask.requestedPermissions));
		answer(ask.requestedPermissions, -1);
		// After a refusal the permission is not asked again, the failure callback runs, and the
		// wait screen does not open.
		assertSame(ask, shadowOf(main).getLastRequestedPermission());
		assertEquals(1, failed);
		assertNull(started(main, com.telvinix.WaitActivity.class));
		shadowOf(main.getApplication()).grantPermissions(ask.requestedPermissions);
		answer(ask.requestedPermissions, 0);
		assertNotNull(started(main, com.telvinix.WaitActivity.class));
		// Of the two expansion files on the device, main.1 is passed to the game.
		GameHost.awaitNative(paths(obb + "/main.1." + OBB));
		// The licence check refuses, yet the expansion file found on the device is still used and
		// counted as a success.
		assertTrue(ShadowLog.getLogsForTag("TelvinixResourceManager").stream().anyMatch(l -> l.msg.equals("Check did not allow. reason=1")));
		assertEquals(1, ok);
		// Cleaning leaves only the expansion file in use in the obb folder and only the kept files
		// in the files dir.
		assertEquals(new HashSet<>(Arrays.asList("main.1." + OBB)), new HashSet<>(Arrays.asList(obb.list())));
		assertEquals(new HashSet<>(Arrays.asList("game.xml", ".firststart")), new HashSet<>(Arrays.asList(dir.list())));
	}

	@Test(timeout = 20000)
	public void expansionFileMissingOpensDownloaderWhoseLicenceCheckAsksRetry() throws Exception {
		// With the permissions granted up front, no request is made; no expansion file exists, so
		// the downloader opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		init("clean=\"None\" stop_on_error=\"true\"", null);
		ResourceDownloaderActivity d = downloader();
		assertEquals(d.getString(R.string.retry_downloading), shadowOf(dialog()).getMessage().toString());
		// The retry prompt is waiting for the player, so neither callback has run.
		assertEquals(0, ok + failed);
	}

	static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test(timeout = 20000)
	public void noDownloadWhenPackInAssetsOrForcedOrArchiveMatchesVersion() throws Exception {
		main = GameHost.start().get();
		// A plain start with the pack in assets hands the game an empty main path and never opens
		// the downloader.
		assertTrue(GameHost.nativeLog().contains(paths("")));
		// A missing asset gives -1 as its value.
		assertEquals(-1, Utils.getAssetsFileValue("missing.txt", main));
		assertNotNull(GameHost.gameView(main));
		assertNull(started(main, ResourceDownloaderActivity.class));
		// The .loadmain marker makes the manager pass main.zip to the game without downloading.
		initDownload("", ".loadmain");
		assertEquals(Arrays.asList(paths(dir + "/main.zip")), GameHost.nativeLog());
		Files.delete(new File(dir, ".loadmain").toPath());
		// A local archive whose version.txt holds 1 is used at once; holding 2 instead makes it
		// download, passing no path. ok reaches 2 from the two runs that passed paths.
		Files.write(new File(dir, "main.zip").toPath(), zip("version.txt", 1, 10));
		init("clean=\"None\"", "<main link=\"" + url + "main.zip\"/>");
		assertEquals(Arrays.asList(paths(dir + "/main.zip")), GameHost.nativeLog());
		assertNull(started(main, ResourceDownloaderActivity.class));
		Files.write(new File(dir, "main.zip").toPath(), zip("version.txt", 2, 10));
		init("clean=\"None\"", "<main link=\"" + url + "main.zip\"/>");
		assertTrue(GameHost.nativeLog().isEmpty());
		assertNotNull(started(main, ResourceDownloaderActivity.class));
		assertEquals(2, ok);
	}

	@Test(timeout = 20000)
	public void downloadedArchiveOfOtherVersionIsFetchedAgain() throws Exception {
		files.put("main.zip", zip("version.txt", 2, 3000));
		initDownload("");
		// The downloaded archive holds version 2, so once it is finished the manager starts the
		// downloader again and passes no paths or callbacks.
		assertEquals(2, result(downloader()));
		assertNotNull(started(main, ResourceDownloaderActivity.class));
		assertTrue(GameHost.nativeLog().isEmpty());
		assertEquals(0, ok + failed);
	}

	@Test(timeout = 20000)
	public void wifiRules() throws Exception {
		files.put("main.zip", zip("version.txt", 1, 1 << 20));
		// Always asks before downloading; on mobile data only, the 1 MiB archive is described as 1
		// MB, and the positive button offers Wi-Fi settings.
		initDownload("check_wifi=\"Always\" exit_request=\"false\"");
		network(true, false);
		ResourceDownloaderActivity d = downloader();
		AlertDialog ask = dialog();
		assertEquals("The game needs to download 1 MB of data. Download now?", shadowOf(ask).getMessage().toString());
		assertEquals(getString(R.string.wifi_button), ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Declining ends with code 1 and a failure before any partial file is written.
		click(ask, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, result(d));
		assertEquals(1, failed);
		assertFalse(new File(dir, "main.zip.tmp").exists());
		// Only3G with Wi-Fi on starts without asking; Always with Wi-Fi on asks with Download.
		request.putExtra("checkWiFi", ResourcesManager.AskDownload.Only3G);
		network(true, true);
		d = Robolectric.buildActivity(ResourceDownloaderActivity.class, request).setup().get();
		// No new dialog was shown for this run.
		assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, result(d));
		assertEquals(1, ok);
		set(ResourceDownloaderActivity.class, "sWiFiChecked", false);
		new File(dir, "main.zip").delete();
		request.putExtra("checkWiFi", ResourcesManager.AskDownload.Always);
		d = Robolectric.buildActivity(ResourceDownloaderActivity.class, request).setup().get();
		ask = dialog();
		// With Wi-Fi up, the positive button reads Download instead of offering settings.
		assertEquals(getString(R.string.download), ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, result(d));
		assertTrue(new File(dir, "main.zip").exists());
	}

	@Test(timeout = 20000)
	public void freeSpaceShortfallIsReportedAndNothingDownloaded() throws Exception {
		files.put("main.zip", zip("version.txt", 1, 3 << 20));
		initDownload("stop_on_error=\"true\"");
		// 256 available blocks of the shadow's 4096-byte block size give 1 MB free against the 3
		// MB archive, so the message asks the player to free 2 MB.
		ShadowStatFs.registerStats(dir, 1000, 256, 256);
		ResourceDownloaderActivity d = downloader();
		AlertDialog err = dialog();
		assertEquals("Not enough free space: 1 MB free, 3 MB needed. Free up 2 MB and try again.", shadowOf(err).getMessage().toString());
		GameHost.run(100);
		assertFalse(new File(dir, "main.zip.tmp").exists());
		// Cancelling the error dialog ends the downloader with code 1.
		err.cancel();
		assertEquals(1, result(d));
		assertEquals(1, failed);
	}

	@Test(timeout = 20000)
	public void partialDownloadResumesWithRangeUnlessItBelongsToOtherVersion() throws Exception {
		byte[] z = zip("version.txt", 1, 100000);
		files.put("main.zip", z);
		initDownload("");
		// The manager records the version it expects in version.txt.old.
		assertTrue(Utils.checkFileValue(new File(dir, "version.txt.old"), 1));
		Files.write(new File(dir, "main.zip.tmp").toPath(), Arrays.copyOf(z, 40000));
		assertEquals(2, result(downloader()));
		// The 40000-byte partial file is resumed with one open-ended Range request.
		assertEquals(Arrays.asList("bytes=40000-"), ranges);
		assertArrayEquals(z, Files.readAllBytes(new File(dir, "main.zip").toPath()));
		// A partial file left by another version is dropped when clean is All.
		set(ResourcesManager.class, "sCleanMode", ResourcesManager.CleanMode.All);
		new File(dir, "main.zip").delete();
		// The recorded version 0 no longer matches, so the partial file is deleted, the record is
		// set to 1, and the whole archive is fetched with no further Range request.
		Files.write(new File(dir, "version.txt.old").toPath(), "0".getBytes());
		Files.write(new File(dir, "main.zip.tmp").toPath(), Arrays.copyOf(z, 40000));
		ResourcesManager.onNewIntent();
		assertFalse(new File(dir, "main.zip.tmp").exists());
		assertTrue(Utils.checkFileValue(new File(dir, "version.txt.old"), 1));
		assertEquals(2, result(downloader()));
		assertEquals(1, ranges.size());
		assertArrayEquals(z, Files.readAllBytes(new File(dir, "main.zip").toPath()));
	}

	@Test(timeout = 20000)
	public void cleanModes() throws Exception {
		// Files left in the dir before each clean mode runs.
		String[] junk = {"main.0.zip", "patch.zip", "junk.bin", "keep.zip", "keep.tmp", "keep.txt", "keep.xml", ".keep"};
		serve();
		for (String mode : new String[] {"None", "Obb", "All"}) {
			init("clean=\"" + mode + "\"", "<main link=\"" + url + "main.zip\"/>", junk);
			Set<String> left = new HashSet<>(Arrays.asList(dir.list()));
			// version.txt and version.txt.old are written by the manager itself, so they are left
			// out of the comparison.
			left.removeAll(Arrays.asList("version.txt", "version.txt.old"));
			Set<String> want = new HashSet<>(Arrays.asList(junk));
			// Only All deletes, and it takes just main.0.zip and junk.bin; patch.zip and the keep
			// files stay.
			if (mode.equals("All")) want.removeAll(Arrays.asList("main.0.zip", "junk.bin"));
			assertEquals(mode, want, left);
		}
		// Deleting a path that does not exist must not throw.
		Utils.deleteFileOnFileSystem(new File(dir, "missing").getPath(), name -> true);
	}

	@Test(timeout = 20000)
	public void errorsRetryAndExitRequest() throws Exception {
		files.put("main.zip", zip("version.txt", 1, 800000));
		initDownload("stop_on_error=\"true\" exit_request=\"true\"");
		// The first GET gets a 404; with stop_on_error, a retry prompt is shown and confirming it
		// finishes the download.
		failGets.set(1);
		ResourceDownloaderActivity d = downloader();
		AlertDialog retry = dialog();
		assertEquals(getString(R.string.retry_downloading), shadowOf(retry).getMessage().toString());
		click(retry, AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, result(d));
		assertEquals(1, ok);
		// Without stop_on_error a failed transfer starts again without asking.
		new File(dir, "main.zip").delete();
		request.putExtra("stopOnError", false);
		// Two failed GETs are retried without any new dialog.
		failGets.set(2);
		d = Robolectric.buildActivity(ResourceDownloaderActivity.class, request).setup().get();
		assertEquals(2, result(d));
		assertEquals(retry, ShadowAlertDialog.getLatestAlertDialog());
		// Back asks first; No goes on, Yes quits with failure.
		new File(dir, "main.zip").delete();
		// The slow transfer keeps the downloader running while Back is pressed.
		slowMs = 30;
		d = Robolectric.buildActivity(ResourceDownloaderActivity.class, request).setup().get();
		d.onBackPressed();
		AlertDialog quit = dialog();
		assertEquals(getString(R.string.quit), shadowOf(quit).getMessage().toString());
		click(quit, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(d.isFinishing());
		d.onBackPressed();
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, result(d));
		assertEquals(1, failed);
		// With exitQuery off, Back ends the downloader at once with a failure.
		request.putExtra("exitQuery", false);
		d = Robolectric.buildActivity(ResourceDownloaderActivity.class, request).setup().get();
		d.onBackPressed();
		assertEquals(1, result(d));
		assertEquals(2, failed);
	}

	@Test(timeout = 20000)
	public void networkLossStopsDownloadAndItsReturnResumesIt() throws Exception {
		files.put("main.zip", zip("version.txt", 1, 400000));
		initDownload("");
		// The delay keeps the download in progress long enough for the network to drop partway.
		slowMs = 40;
		ResourceDownloaderActivity d = downloader();
		File tmp = new File(dir, "main.zip.tmp");
		// Waits for more than 20000 bytes so the resumed request has a nonzero offset.
		until(() -> tmp.length() > 20000);
		network(false, false);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		GameHost.run(400);
		long stopped = tmp.length();
		GameHost.run(300);
		// The file stops growing while the network is down, and the downloader stays open waiting.
		assertEquals(stopped, tmp.length());
		assertFalse(d.isFinishing());
		slowMs = 0;
		network(true, false);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(2, result(d));
		// Once the network is back, the transfer resumes from exactly the bytes already on disk.
		assertEquals(Arrays.asList("bytes=" + stopped + "-"), ranges);
		assertArrayEquals(files.get("main.zip"), Files.readAllBytes(new File(dir, "main.zip").toPath()));
		GameHost.awaitNative(paths(dir + "/main.zip"));
	}
}

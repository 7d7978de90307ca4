/*
 * Robolectric tests of the Utils helpers the game relies on: resource, asset and manifest lookups,
 * XML parameters, asset and zip unpacking, numbers read from files, folder listing and clearing,
 * device ids, links and images. zip, read and write build and check fixtures inside a
 * TemporaryFolder. The first test starts MainActivity through GameHost to use as the context; the
 * others mostly use the bare application.
 */
package com.telvinix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.telvinix.sf.GameHost;
import com.telvinix.sf.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each entry's content is its own name in UTF-8, so reading an unpacked file shows which entry
	 * produced it.
	 */
	private File zip(String... names) throws IOException {
		File file = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes("UTF-8"));
			}
		}
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static File write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	@Test(timeout = 20000)
	public void helpersTheGameCallsWork() throws Exception {
		// A 20 second timeout guards the start of the real activity and its game thread.
		ActivityController<MainActivity> c = GameHost.start();
		MainActivity activity = c.get();
		assertEquals("test-app-key", Utils.getStringResource(activity, "cuebiq_app_key"));
		assertTrue(Utils.getResourceId(activity, "layout", "rate_my_app") != 0);
		// No drawable has that name, so the lookup yields 0.
		assertEquals(0, Utils.getDrawable(activity, "wait_layout"));

		Document game = Utils.getAssetXmlFile("game.xml", activity);
		Node offers = game.getElementsByTagName("offers").item(0);
		assertEquals("1.0", Utils.parametersFromXmlNode(offers).get("reward_scale"));
		// The asset's number is read back as 1, and a missing asset gives -1.
		assertEquals(1, Utils.getAssetsFileValue("version.txt", activity));
		assertEquals(-1, Utils.getAssetsFileValue("missing.txt", activity));
		File out = tmp.newFolder();
		Utils.unpackAssetsFile("version.txt", activity, out);
		assertTrue(Utils.checkFileValue(new File(out, "version.txt"), 1));
		try {
			Utils.unpackAssetsFile("missing.txt", activity, out);
			fail("missing asset unpacked");
		} catch (IOException expected) {
		}

		File z = zip("a.txt", "img/ui/b.png");
		// With an empty prefix full entry paths are kept, so img/ui is created; with the last
		// argument true the test expects the zip to be deleted afterwards.
		Utils.unpackZip(z.getPath(), "", out.getPath(), true);
		assertEquals("img/ui/b.png", read(new File(out, "img/ui/b.png")));
		assertFalse(z.exists());

		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "id42");
		assertEquals("id42", Utils.getAndroidId(activity));
		String serial = Build.SERIAL;
		// Build.SERIAL is swapped by reflection and put back, so later tests see the original
		// value.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER1");
		assertEquals("SER1", Utils.getSerial());
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
		Bundle meta = new Bundle();
		meta.putString("key", "v");
		// The metadata is set on the shadow package info, where the manifest lookups read it.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData = meta;
		assertEquals("v", Utils.getManifestStringValue(activity, "key"));

		File copy = new File(out, "copy.txt");
		Utils.copyFile(new File(out, "a.txt").getPath(), copy.getPath());
		assertEquals("a.txt", read(copy));
		// Default qualifiers count as not HD; lookupsFailSoftly switches to xlarge and expects
		// true.
		assertFalse(Utils.isHdDevice(activity));
		assertTrue(Utils.getFreeSpace(out.getPath()) > 0);
		assertEquals(activity.getExternalFilesDir(null), Utils.getExternalFilesDir(activity));
		Utils.showLink(activity, "https://example.com/l");
		// Skips earlier started activities until the link's view intent appears.
		while (true) {
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if ("https://example.com/l".equals(intent.getDataString())) {
				assertEquals(Intent.ACTION_VIEW, intent.getAction());
				break;
			}
		}

		File png = new File(out, "p.png");
		try (FileOutputStream os = new FileOutputStream(png)) {
			// A 2 by 3 PNG, so checking a height of 3 and a width of 2 proves both reads used this
			// file.
			Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		assertEquals(3, Utils.getImageBitmap(png.getPath(), activity).getHeight());
		byte[] data = Utils.getImageData(png.getPath(), activity);
		assertEquals(2, BitmapFactory.decodeByteArray(data, 0, data.length).getWidth());
		// Takes the activity through pause, stop and destroy, whose onDestroy asks the game thread
		// to exit.
		c.pause().stop().destroy();
	}

	@Test
	public void zipUnpackingKeepsEntriesInsideTarget() throws Exception {
		File z = zip("assets/", "assets/d/", "assets/img/a.png", "root.txt", "Data/One.TXT");
		File out = tmp.newFolder();
		// Only entries under "assets/" are unpacked, with that prefix cut off, so root.txt and
		// Data/One.TXT are skipped and the listing is d, img and img/a.png; false keeps the zip.
		Utils.unpackZip(z.getPath(), "assets/", out.getPath(), false);
		assertEquals(Arrays.asList(new File(out, "d").getPath(), new File(out, "img").getPath(),
				new File(out, "img/a.png").getPath()), sorted(Utils.getFilesInDirectory(out.getPath(), true)));
		assertTrue(z.exists());
		new File(out, "Data").mkdir();
		// The name is matched ignoring case, so "data/one.txt" finds Data/One.TXT and writes it
		// under its stored name into the folder made beforehand.
		Utils.unpackSingleFile(z.getPath(), out.getPath(), "data/one.txt");
		assertEquals("Data/One.TXT", read(new File(out, "Data/One.TXT")));

		File target = tmp.newFolder("t");
		// Both names resolve outside the target; both kinds of unpacking must throw IOException,
		// and the final check proves nothing landed in the target's parent.
		for (String evil : new String[] { "../evil", "x/../../evil" }) {
			File bad = zip(evil);
			try {
				Utils.unpackZip(bad.getPath(), "", target.getPath(), false);
				fail(evil + " unpacked");
			} catch (IOException expected) {
			}
			try {
				Utils.unpackSingleFile(bad.getPath(), target.getPath(), evil);
				fail(evil + " unpacked alone");
			} catch (IOException expected) {
			}
		}
		assertFalse(new File(tmp.getRoot(), "evil").exists());
	}

	@Test
	public void filesValuesAndFoldersOnDisk() throws Exception {
		File dir = tmp.newFolder();
		// The trailing newline is accepted, so the file reads as 42; "word" gives -1.
		File keep = write(new File(dir, "keep.txt"), "42\n");
		write(new File(dir, "drop.txt"), "word");
		new File(dir, "sub").mkdir();
		write(new File(dir, "sub/in.txt"), "-");
		File missing = new File(dir, "missing");
		assertTrue(Utils.checkFileValue(keep, 42));
		assertFalse(Utils.checkFileValue(keep, 41));
		// A missing file fails the check even against -1.
		assertFalse(Utils.checkFileValue(missing, -1));
		assertEquals(42, Utils.getFileValue(keep));
		assertEquals(-1, Utils.getFileValue(new File(dir, "drop.txt")));
		assertEquals(-1, Utils.getFileValue(missing));
		// Without recursion the listing is keep.txt, drop.txt and sub, three in all; with
		// recursion sub/in.txt makes four, while a missing path or a plain file gives none.
		assertEquals(3, Utils.getFilesInDirectory(dir.getPath(), false).size());
		assertEquals(4, Utils.getFilesInDirectory(dir.getPath(), true).size());
		assertTrue(Utils.getFilesInDirectory(missing.getPath(), true).isEmpty());
		assertTrue(Utils.getFilesInDirectory(keep.getPath(), true).isEmpty());

		// Copying a missing source creates nothing, and a missing path reports 0 free bytes.
		Utils.copyFile(missing.getPath(), new File(dir, "copy").getPath());
		assertFalse(new File(dir, "copy").exists());
		assertEquals(0, Utils.getFreeSpace(missing.getPath()));
		Utils.removeAllFiles(missing, new File[] { keep });
		// Clearing a missing folder must not throw; clearing dir while keeping keep.txt leaves
		// only keep.txt and sub at the top level.
		Utils.removeAllFiles(dir, new File[] { keep });
		assertEquals(Arrays.asList(new File(dir, "keep.txt").getPath(), new File(dir, "sub").getPath()),
				sorted(Utils.getFilesInDirectory(dir.getPath(), false)));
	}

	@Test
	public void lookupsFailSoftly() throws Exception {
		// A bare application context with no asset, string or metadata for these names: strings
		// come back empty, assets and manifest strings null, and numbers 0.
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("", Utils.getStringResource(context, "no_such_string"));
		assertNull(Utils.getAssetXmlFile("missing.xml", context));
		assertNull(Utils.getImageInputStream("missing.png", context));
		assertNull(Utils.getImageBitmap("missing.png", context));
		assertNull(Utils.getImageData("missing.png", context));
		assertNull(Utils.getManifestStringValue(context, "k"));
		assertEquals(0, Utils.getManifestLongValue(context, "k"));
		Bundle meta = new Bundle();
		meta.putInt("i", 5);
		meta.putLong("l", 6L);
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData = meta;
		// Metadata with no "s" key still gives null, while int and long values are read by their
		// own getters.
		assertNull(Utils.getManifestStringValue(context, "s"));
		assertEquals(5, Utils.getManifestIntegerValue(context, "i"));
		assertEquals(6L, Utils.getManifestLongValue(context, "l"));
		RuntimeEnvironment.setQualifiers("xlarge");
		assertTrue(Utils.isHdDevice(context));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageDataOfAFileThatIsNoImage() throws Exception {
		assertNull(Utils.getImageData(write(tmp.newFile(), "not an image").getPath(), RuntimeEnvironment.getApplication()));
	}

	/**
	 * Sorts in place and returns the same list, so listing order does not affect the assertions.
	 */
	private static List<String> sorted(List<String> list) {
		Collections.sort(list);
		return list;
	}
}

/*
 * Runs a license check through LicenseChecker and, once the check allows, exposes the expansion
 * file names and URLs held by APKExpansionPolicy, plus helpers for files in the obb directory. All
 * state is static. start or checkLicense sets the context, resets the policy and records the
 * outcome in sCheckSuccess, which the getters and setCallback read. Until the check allows, the
 * getters return null or 0.
 */
package com.telvinix.resourcesmanager;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

class ApkExpansionFiles {
	private static LicenseChecker sChecker;
	private static APKExpansionPolicy sAep;
	private static AESObfuscator sObfuscator;

	private static final byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * These are the values of sCheckSuccess: waiting for a reply, allowed, refused, and failed.
	 */
	private static final int CHECK_WAIT = 0;
	private static final int CHECK_ALLOW = 1;
	private static final int CHECK_NOT_ALLOW = 2;
	private static final int CHECK_ERROR = 3;
	/**
	 * These are the index values passed to getExpansionURL or getExpansionFileName for the main
	 * and patch entries.
	 */
	static final int MAIN_FILE_URL_INDEX = 0;
	static final int PATCH_FILE_URL_INDEX = 1;

	private static int sCheckSuccess = 0;
	private static Context sContext = null;
	private static String sDeviceId = null;
	private static String sBase64PublicKey = null;

	private static ApkExpansionFilesCallback sCallback = null;

	static void deleteOldVersion(String resources) {
		try {
			// Example: for "main.5.x.obb", PREFIX is "main" and CURRENT_VERSION is 5, so each obb
			// file starting with "main" whose version is below 5 is deleted. Names whose version
			// can't be read count as 0. A name with no dot makes substring throw, and only a
			// warning is logged.
			final String PREFIX = resources.substring(0, resources.indexOf("."));
			final int CURRENT_VERSION = getExpansionFileVersion(resources);
			File fd = new File(getExpansionFilesDir());
			if (fd.exists()) {
				File[] files = fd.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.startsWith(PREFIX);
					}
				});
				for (File f: files) {
					int fileVersion = getExpansionFileVersion(f.getName());
					if (fileVersion < CURRENT_VERSION) {
						f.delete();
					}
				}
			}
		} catch (Exception e) {
			Utils.logWarn("deleteOldversion error");
		}
	}

	static void deleteResourcesOnFileSystem() {
		// Needs sContext, which only start or checkLicense set. It falls back to internal storage
		// when there is no external files directory. Names starting with game.xml, version or
		// .test are kept, and every other entry is passed to Utils.delete.
		File fd = sContext.getExternalFilesDir(null);
		if (null == fd)fd = sContext.getFilesDir();
		for (File f : fd.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return !name.startsWith("game.xml")
				&& !name.startsWith("version")
				&& !name.startsWith(".test");
			}
		})) {
			Utils.delete(f);
		}
	}

	static String getExpansionFileName(int index) {
		if (CHECK_ALLOW == sCheckSuccess) {
			return sAep.getExpansionFileName(index);
		} else {
			return null;
		}
	}

	static int getExpansionFilesCount() {
		if (CHECK_ALLOW == sCheckSuccess) {
			return sAep.getExpansionURLCount();
		} else {
			return 0;
		}
	}

	static String getExpansionFilesDir() {
		return getExpansionFilesDir(sContext);
	}

	static String getExpansionFilesDir(Context context) {
		// The path is external storage plus /Android/obb/<package>/. It is created when absent and
		// returned with a trailing slash.
		String path = Environment.getExternalStorageDirectory().toString()+"/Android/obb/"+context.getPackageName()+"/";
		File f = new File(path);
		if(!f.exists()) {
			f.mkdirs();
		}
		return path;
	}

	static String getExpansionURL(int index) {
		if (CHECK_ALLOW == sCheckSuccess) {
			return sAep.getExpansionURL(index);
		} else {
			return null;
		}
	}

	static void setCallback(ApkExpansionFilesCallback callback) {
		// An outcome already known is delivered at once, with -1 for either failure. A pending one
		// arrives later from the callbacks set up in start. The callback is stored in every case.
		switch (sCheckSuccess) {
		case CHECK_ALLOW:
			callback.onSuccess();
			break;

		case CHECK_ERROR:
		case CHECK_NOT_ALLOW:
			callback.onError(-1);
			break;

		case CHECK_WAIT:
			break;
		}
		sCallback = callback;
	}

	static void start(Context context, String public_key) {
		// An exception during setup is swallowed, so the outcome can stay at CHECK_WAIT with no
		// callback fired.
		try {
			sContext = context;
			sCheckSuccess = CHECK_WAIT;
			sDeviceId = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			sObfuscator = new AESObfuscator(SALT, sContext.getPackageName(), sDeviceId);
			sAep = new APKExpansionPolicy(sContext, sObfuscator);
			sAep.resetPolicy();
			sBase64PublicKey = public_key;
			sChecker = new LicenseChecker(sContext, sAep, sBase64PublicKey);;
			sChecker.checkAccess(new LicenseCheckerCallback() {

				@Override
				public void allow(int reason) {
					sCheckSuccess = CHECK_ALLOW;
					if (sCallback != null) {
						sCallback.onSuccess();
					}
					Utils.logWarn("Check allowed");
				}

				@Override
				public void applicationError(int errorCode) {
					sCheckSuccess = CHECK_ERROR;
					if (sCallback != null) {
						// This passes the state constant (3 here, 2 in dontAllow) rather than the
						// library's code, which is only logged.
						sCallback.onError(sCheckSuccess);
					}
					Utils.logWarn("Check error. errorCode="+((Integer)errorCode).toString());
				}

				@Override
				public void dontAllow(int reason) {
					sCheckSuccess = CHECK_NOT_ALLOW;
					if (sCallback != null) {
						sCallback.onError(sCheckSuccess);
					}
					Utils.logWarn("Check did not allow. reason="+((Integer)reason).toString());
				}
			});
		} catch (Exception e) {
		}
	}

	public static void checkLicense (Context context, String public_key, final ApkExpansionFilesCallback callback) {
		// Skips the check and reports success at once if an earlier check allowed. Otherwise it
		// repeats start's setup, but it reports to the given callback, passing the library's error
		// code or reason, and does not notify sCallback.
		if (sCheckSuccess != CHECK_ALLOW) {
			try {
				sContext = context;
				sCheckSuccess = CHECK_WAIT;
				sDeviceId = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				sObfuscator = new AESObfuscator(SALT, sContext.getPackageName(), sDeviceId);
				sAep = new APKExpansionPolicy(sContext, sObfuscator);
				sAep.resetPolicy();
				sBase64PublicKey = public_key;
				sChecker = new LicenseChecker(sContext, sAep, sBase64PublicKey);;
				sChecker.checkAccess(new LicenseCheckerCallback() {

					@Override
					public void allow(int reason) {
						sCheckSuccess = CHECK_ALLOW;
						Utils.logWarn("Check allowed");
						callback.onSuccess();
					}

					@Override
					public void applicationError(int errorCode) {
						sCheckSuccess = CHECK_ERROR;
						Utils.logWarn("Check error. errorCode="+((Integer)errorCode).toString());
						callback.onError(errorCode);
					}

					@Override
					public void dontAllow(int reason) {
						sCheckSuccess = CHECK_NOT_ALLOW;
						Utils.logWarn("Check did not allow. reason="+((Integer)reason).toString());
						callback.onError(reason);
					}
				});
			} catch (Exception e) {
			}
		} else {
			callback.onSuccess();
		}
	}

	private static int getExpansionFileVersion(String name) {
		int version = 0;
		// Example: "patch.12.com.app.obb" becomes "12" after replaceAll. A name the pattern does
		// not match is left unchanged, fails parseInt and gives 0.
		final Pattern p = Pattern.compile("((main)|(patch))\\.([0-9]+)\\..*");
		final String str = p.matcher(name).replaceAll("$4");
		try {
			version = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			version = 0;
		}
		if (str == null || str.length() == 0) {
			version = 0;
		}
		return version;
	}
}

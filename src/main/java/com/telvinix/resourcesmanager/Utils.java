package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.telvinix.diag.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utilites class. Usually this functions are not dependent on project!
 */
final class Utils {
	/** TAG for logging */
	private static final String TAG = "TelvinixResourceManager";
	/** connect timeout in ms! */
	private static final int CONNECT_TIMEOUT = 600;
	/** read timeout in ms! */
	private static final int READ_TIMEOUT = 6000;
	
	/** interface of function for files filtering */
	interface DeleteFilter {
		/** 
		 * Returns true if given file name should be deleted and false otherwise
		 * @param name name of file to check
		 * @return true if given file should be deleted and false otherwise
		 */
		boolean check(String name);
	}
	
	/** private constructor */
	private Utils() {
		
	}
	
	/**
	 * Checks given file contents as number and compares it with define value
	 * @param file - file to check
	 * @param value - value to compare with
	 * @return true if file contains given value
	 */
	static boolean checkFileValue(File file, long value) {
		// Returns false when the file is missing, unreadable, empty or does not start with a long;
		// read errors are swallowed.
		boolean result = false;
		if(file.exists()) {
			try {
				FileInputStream in = new FileInputStream(file);
				try {
					Scanner s = new Scanner(in);
					if(s.hasNextLong()) {
						result = value == s.nextLong();
					}
					s.close();
				} finally {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * delete entire file or directory on filesystem
	 * @param file file or directory to delete
	 */
	static void delete(File file) {
		// Recurses depth-first so children are removed before their parent; a directory that still
		// has entries after the pass is left in place.
		if(file.isDirectory()) {
			if (file.list().length == 0) {
				file.delete();
			} else {
				String files[] = file.list();
				for (String temp:files) {
					File fileDelete = new File(file, temp);
					delete(fileDelete);
				}
				// Re-listed because some children may have failed to delete; the parent is removed
				// only if it is now empty.
				if (file.list().length == 0) {
					file.delete();
				}
			}
		} else {
			file.delete();
		}
	}

	/**
	 * extracts file name from link
	 * @param link to extract name
	 * @return file name
	 */
	static String extractFileNameFromLink(String link) {
		// Null yields an empty string; a link with no slash is returned whole, and one ending in a
		// slash yields an empty name.
		if (link == null)
			return "";
		else			
			return link.substring(link.lastIndexOf("/") + 1);
	}

	/**
	 * returns long number from file packaged in application assets
	 * @param fileName name of file to get number from
	 * @param activity any activity of current application
	 * @return long number from file
	 */
	static long getAssetsFileValue(String fileName, Activity activity) {
		// -1 is returned when the APK cannot be opened, the entry is missing or has no leading long.
		long number = -1;

		try {
			ZipFile apkFile = new ZipFile(activity.getPackageResourcePath());
			try {
				ZipEntry ze = apkFile.getEntry("assets/" + fileName);
				// A missing entry makes getEntry return null and leaves -1.
				if(ze != null) {
					Scanner s = new Scanner(apkFile.getInputStream(ze));
					if(s.hasNextLong()) {
						number = s.nextLong();
					}
					s.close();
				}
			} finally {
				apkFile.close();
			}
		} catch (IOException e) {
		}

		return number;
	}

	/**
	 * returns amount of free space on path
	 * @param path there to calculate free space
	 */
	@SuppressWarnings("deprecation")
	static double getAvailableMemory(String path) {
		// Blocks times block size, computed in double so large volumes do not overflow int; for
		// example, 1000000 blocks of 4096 bytes give 4096000000.0.
		StatFs fs = new StatFs(path);
		return (double)fs.getFreeBlocks() * (double)fs.getBlockSize();
	}

	/**
	 * returns File which specifies Android external app files directory (on old platforms it is created with call to <code>mkdirs()</code>)
	 * @param context context to get package name from
	 * @return external files directory
	 */
	static File getExternalFilesDir(Context context) {
		File filesDir;

		// API 8 added Context.getExternalFilesDir; when it returns null (storage unavailable)
		// internal files dir is used instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			filesDir = context.getExternalFilesDir(null);
			if (filesDir == null) {
				filesDir = context.getFilesDir();
			}
		} else {
			String extDir = context.getPackageName();
			File extRootDir = Environment.getExternalStorageDirectory();
			// Older platforms build the same Android/data/<package>/files layout by hand and must
			// create it themselves.
			filesDir = new File(extRootDir.getAbsolutePath() + "/Android/data/" + extDir + "/files");

			if (!filesDir.exists()) {
				filesDir.mkdirs();
			}
		}

		return filesDir;
	}

	/**
	 * Returns long number from file
	 * @param file - file to get number from
	 */
	static long getFileValue(File file) {
		// -1 signals a missing file, a read error or non-numeric content, so a stored value of -1
		// cannot be told apart from failure.
		long value = -1;

		if(file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				try {
					Scanner s = new Scanner(fis);
					if(s.hasNextLong()) {
						value = s.nextLong();
					}
					s.close();
				} finally {
					fis.close();
				}
			} catch (IOException e) {
			}
		}

		return value;
	}

	/**
	 * returns long number from file packaged in zip
	 * @param fileName - name of file to get number from
	 * @param zipName - name of zip archive
	 * @return long number from file
	 */
	static long getZipFileValue(String zipName, String fileName) {
		long number = -1;

		// Any Exception is caught, so a missing entry also yields -1 instead of propagating.
		try {
			ZipFile zFile = new ZipFile(zipName);
			try {
				ZipEntry ze = zFile.getEntry(fileName);
				Scanner s = new Scanner(zFile.getInputStream(ze));
				if(s.hasNextLong()) {
					number = s.nextLong();
				}
				s.close();
			} finally {
				zFile.close();
			}
		} catch (Exception e) {
		}

		return number;

	}

	/**
	 * defines: are there file in assets
	 * @param context for check
	 * @param fileName - file name for check
	 * @return true if file exists in assets otherwise returns false
	 */
	static boolean isFileInAssets(Context context, String fileName) {
		boolean inAssets = false;
		try {
			// Only the entry's presence is checked; the archive is closed before the result is
			// used.
			ZipFile apkFile = new ZipFile(context.getPackageResourcePath());
			ZipEntry zipEntry = apkFile.getEntry("assets/" + fileName);
			apkFile.close();
			if (zipEntry != null) {
				inAssets = true;
			}
		} catch (IOException e) {
		}

		return inAssets;
	}

	/**
	 * LogCat error
	 * @param message error message
	 */
	static void logError(String message) {
		Log.e(TAG, message);
	}

	/**
	 * LogCat error
	 * @param message error message
	 * @param throwable throwable to log
	 */
	static void logError(String message, Throwable throwable) {
		Log.e(TAG, message, throwable);
	}
	
	/**
	 * LogCat warning
	 * @param message error message
	 */
	static void logWarn(String message) {
		Log.w(TAG, message);
	}

	/**
	 * Opens connection for given link
	 * @param link link to open
	 * @return new open connection
	 * @throws IOException if unable to create new URL from given link
	 * 					   or if unable to open connection
	 * @see URL#openConnection()
	 */
	static HttpURLConnection openConnection(String link) throws IOException {
		// Short connect timeout (600 ms) with a longer read timeout (6000 ms), so unreachable
		// hosts fail fast but slow transfers can continue.
		URL url = new URL(link);
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setDoInput(true);
		connection.setConnectTimeout(Utils.CONNECT_TIMEOUT);
		connection.setReadTimeout(Utils.READ_TIMEOUT);

		return connection;
	}
	
	/**
	 * removes all files in given directory
	 * @param dir	to remove files from
	 * @param excludeFiles files that shouldn't be removed
	 */
	static void removeAllFiles(File dir, File[] excludeFiles) {
		// Only direct children are considered; subdirectories are not recursed, and a non-empty
		// one fails to delete silently.
		File files[]=dir.listFiles();
		File excludeFile;
		for (int i=0; i<files.length;++i) {
			boolean excluded = false;
			for (int j=0; j < excludeFiles.length; ++j) {
				excludeFile=excludeFiles[j];
				// Exclusion matches by absolute path, so a relative and absolute File for the same
				// file compare equal.
				if (excludeFile.getAbsolutePath().equals(files[i].getAbsolutePath())) {
					// Need not delete files (those present in Bundled file)
					excluded=true;
					break;
				}
			}
			if (!excluded) files[i].delete();
		}
	}

	/**
	 * unpacks file from assets to given directory
	 * @param fileName name of file to unpack
	 * @param activity entity of activity which invokes the method
	 * @param outputFolder File whiches specifies folder to which file to be unpacked
	 * @throws IOException if any error occurs while file unpacking
	 */
	static void unpackAssetsFile(String fileName, Activity activity, File outputFolder) throws IOException {
		ZipFile apkFile = new ZipFile(activity.getPackageResourcePath());		
		ZipEntry ze = apkFile.getEntry("assets/" + fileName);
		// A missing asset is reported as IOException so callers handle it like any other unpack
		// failure.
		if(ze != null) {
			InputStream in = apkFile.getInputStream(ze);
			try {
				// The output keeps the asset's own name, so a name with subfolders needs those
				// folders under outputFolder to exist.
				FileOutputStream out = new FileOutputStream(new File(outputFolder, fileName));
				try {
					byte[] buffer = new byte[4096];
					int count;
					while((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
				apkFile.close();
			}
		} else {
			apkFile.close();
			throw new IOException("apk not contains file '" + fileName + "'");
		}
	}

	/**
	 *  Method for unpacking one downloaded file
	 * @param zipFileName - name of file to unpack
	 * @param dirTo - path where to unpack file
	 * @param fileName name of file to unpack
	 * @throws IOException if any IO error occurred while file unpacking
	 */
	static void unpackSingleFile(String zipFileName, String dirTo, String fileName) throws IOException {
		ZipFile zip = new ZipFile(zipFileName);
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();

			// Match is case-insensitive, but the output file uses the entry's stored name, and
			// every matching entry is extracted.
			if (entry.getName().equalsIgnoreCase(fileName)) {
				InputStream is = zip.getInputStream(entry);
				OutputStream fos = new FileOutputStream(dirTo + "/" +  entry.getName());

				byte[] buff = new byte[4096];
				int n;
				while ((n = is.read(buff)) >= 0)
					fos.write(buff, 0, n);
				is.close();
				fos.close();	
			}				
		}
		zip.close();
	}
	
	/**
	 * removes all files in given folder that matches rule
	 * @param folderName folder to remove files from
	 * @param rule file filter, files matching rule are removed
	 */
	static void deleteFileOnFileSystem(String folderName, final DeleteFilter rule) {
		File srcFolder = new File (folderName);
		// The filter sees only bare names, and each match is deleted recursively via delete().
		File[] files = srcFolder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return rule.check(name);
			}
		});
		// listFiles gives null for a folder that does not exist yet or cannot be listed.
		if (files == null) {
			return;
		}

		for (File file : files) {
			delete(file);
		}
	}
}

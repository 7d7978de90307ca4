/*
 * Decides where the game's resource archives come from: a direct link read from an XML sources
 * node, APK expansion files, or a game.pack bundled in assets. It then checks whether the archives
 * on disk carry the version numbers stored in assets, and starts a downloader activity when they
 * do not. init reads the node's settings and sets the mode flags in specifyDownloadMethod. On
 * Android M and later in expansion mode, storage permissions are requested first, and
 * onRequestPermissionsResult resumes the work. internalInit then creates the ResourcesDownloader
 * and sets sIsInited, after which checkResourcesCorrect either reports success or launches
 * ResourceDownloaderActivity, whose result arrives through handleActivityResult. All state lives
 * in static fields shared by every method, and the path and name getters return "" until sIsInited
 * is set.
 */
package com.telvinix.resourcesmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.telvinix.TelvinixException;
import com.telvinix.WaitActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ResourcesManager 
{	
	/**
	 * Never instantiated; every member is static and the class holds a single process-wide state.
	 */
	private ResourcesManager()
	{
	}
	
	// Enums	
	public static enum AskDownload{Always, Never, Only3G};	
	/**
	 * Read by deleteExistingResources and the temp-file cleanups: All prunes both directories and
	 * also clears .tmp/.old files; Obb prunes only in expansion mode; None makes every cleanup
	 * step a no-op.
	 */
	public static enum CleanMode{All, Obb, None};	
	/**
	 * downloadSucessfull is called only after resourcesDownloaded has re-verified versions and
	 * passed paths to native code, and downloadFailed is called from resourcesDownloadFailed.
	 * downloadStarted is optional and receives the downloader activity.
	 */
	public static abstract class ResourceManagerCallback
	{
		public abstract void downloadSucessfull();
		public abstract void downloadFailed();
		public void downloadStarted(Activity downloaderActivity){ }
	}
	
	// Constants
	private static final int REQUEST_CODE                    = 8268;	
	/**
	 * Attribute on the sources node that names the fallback subsection used when the requested one
	 * is absent.
	 */
	private static final String DEFAULT                      = "default";	
	/**
	 * When this file exists in assets, nothing is downloaded and the main file name and path are
	 * empty.
	 */
	private static final String GAME_PACK                    = "game.pack";
	/**
	 * Both version files are read from assets and from inside the archives, and copied into
	 * sFilesDir with an ".old" suffix when a download begins.
	 */
	private static final String VERSION_FILE                 = "version.txt";
	private static final String VERSION_PATCH_FILE           = "version.patch.txt";
	/**
	 * Marker file in sFilesDir; if present, sDownloadIsNotNeeded is set and the stored resources
	 * are accepted without a version check.
	 */
	private static final String FORCE_START                  = ".loadmain";
	private static final String FIRST_START_FILE             = ".firststart";
	private static final String CLEAN_MODE                   = "clean";	
	private static final String PUBLIC_KEY                   = "public_key";
	private static final String STOP_ON_ERROR                = "stop_on_error";
	private static final String EXIT_REQUEST                 = "exit_request";
	private static final String CHECK_WIFI                   = "check_wifi";
	private static final int PUBLIC_KEY_LENGTH               = 392;	
	/**
	 * Marker file in sFilesDir that switches downloads to TEST_DOWNLOAD_URL and skips the license
	 * check.
	 */
	private static final String TEST_DOWNLOAD_FILE           = ".testdownload";
	/**
	 * Base URL; the computed main or patch file name is appended to form each test link.
	 */
	private static final String TEST_DOWNLOAD_URL            = "http://buildserver.example/jenkins-win/app_data/";	
	
	/**
	 * String resource passed to ApkExpansionFiles.start and to the license check.
	 */
	private static String sPublicKey;
	/**
	 * External files dir, or internal files dir when external storage gives null; holds markers,
	 * .old version files and non-expansion downloads.
	 */
	private static String sFilesDir;	
	
	/**
	 * Set once free space has been checked, so later startDownload calls go straight to the Wi-Fi
	 * stage.
	 */
	private static boolean sMemoryChecked = false;
	/**
	 * Remaining bytes to fetch as computed by getSize; -1 until checkSize runs, and -1 again when
	 * a remote size is under 1024.
	 */
	private static double sDownloadSize = -1.0;	
	/**
	 * Set only at the end of internalInit; guards init against a second run and gates the path and
	 * name getters.
	 */
	private static boolean sIsInited = false;	
	private static boolean sGamePackInAssets = false;
	/**
	 * True only when there is no main link and no game.pack in assets.
	 */
	private static boolean sExpansionFiles = false;
	private static boolean sTestDownload = false;
	private static String sDownloadLink;
	private static String sDownloadPatchLink;
	private static boolean sDownloadMain = false;
	/**
	 * True when the chosen subsection gives a non-empty patch link.
	 */
	private static boolean sPatchExists = false;
	/**
	 * Set by checkResourcesCorrect together with sDownloadMain; both decide which pairs
	 * getFilesList returns.
	 */
	private static boolean sDownloadPatch;
	private static boolean sDownloadIsNotNeeded = false;
	private static boolean sStopOnError = false;
	private static boolean sExitRequest = false;
	/**
	 * Passed to the downloader activity as the "checkWiFi" extra; stays Never unless the node's
	 * attribute names another constant.
	 */
	private static AskDownload sCheckWiFi = AskDownload.Never;
	private static CleanMode sCleanMode = CleanMode.All;
	private static Activity sActivity;
	private static ResourceManagerCallback sCallback;
	private static String sDownloadFilesDir;
	private static ActivityCallback sActivityCallback = null;
	private static DownloadStateCallback sDownloadStateCallback = null;
	private static ResourcesDownloader sResourcesDownloader = null;
	private static ArrayList<String> sFilesToDownload = new ArrayList<String>();
	/**
	 * Cache of remote sizes keyed by URL; only sizes of at least 1024 are stored, so repeated
	 * getSize calls avoid querying the server again.
	 */
	private static HashMap<String, Integer> fileSizesMap = new HashMap<String, Integer>();
		
	private static String[] PERMISSIONS_STORAGE = 
	{
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};	
	/**
	 * Matched in onRequestPermissionsResult; the host must forward that callback for
	 * initialisation to continue.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE_PERMISSION = 1;		
	
	/**
	 * In expansion mode with a pending download this does nothing, because the ApkExpansionFiles
	 * callback set in internalInit triggers the check instead.
	 */
	public static void checkResources()
	{
		if (!sExpansionFiles || sDownloadIsNotNeeded)
		{
			checkResourcesCorrect();
		}
	}
	
	/**
	 * The host activity must forward its results here. Result codes other than OK and CANCELED are
	 * ignored, and OK still goes through the version re-check in resourcesDownloaded.
	 */
	public static void handleActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == REQUEST_CODE)
		{
			if (resultCode == ResourceDownloaderActivity.RESULT_OK)
			{	
				resourcesDownloaded();			
			}
			else if (resultCode == ResourceDownloaderActivity.RESULT_CANCELED)
			{
				resourcesDownloadFailed();
			}
		}
	}
	
	/**
	 * Init ResourceManager, read the download settings from the sources node and start checking
	 * or downloading the resources.
	 * @param activity           host activity
	 * @param sourcesNode        link to sources node from resources file.
	 * @param sourcesSubsection  subsection to chose correct resources depends to device parameters; the node's default subsection is used if it is missing
	 * @param callback           callback to inform you if resources was chosen successfully or not
	 * */
	public static void init(final Activity activity, Node sourcesNode, String sourcesSubsection, ResourceManagerCallback callback) throws TelvinixException
	{
		// sIsInited turns true only at the end of internalInit, so this guard takes effect once
		// initialisation has completed.
		if (sIsInited)
		{			
			throw new TelvinixException();
		}
				
		sActivity = activity;
		sCallback = callback;
		sPublicKey = com.telvinix.Utils.getStringResource(sActivity, PUBLIC_KEY);
	
		// getExternalFilesDir can return null when external storage is unavailable, hence the
		// fallback to internal storage.
		File dir = sActivity.getExternalFilesDir(null);
		if (dir == null)
		{
			dir = sActivity.getFilesDir();
		}
		sFilesDir = dir.getPath();
		
		// Fallback subsection name used unless the node carries a "default" attribute.
		String defaultSubsection = "Phone";
		NamedNodeMap nodeAttrs = sourcesNode.getAttributes();
		Node boolAttr = nodeAttrs.getNamedItem(STOP_ON_ERROR);
		if (boolAttr != null)
		{
			sStopOnError = Boolean.parseBoolean(boolAttr.getNodeValue());
		}
		boolAttr = nodeAttrs.getNamedItem(EXIT_REQUEST);
		if (boolAttr != null)
		{
			sExitRequest = Boolean.parseBoolean(boolAttr.getNodeValue());
		}
		Node enumAttr = nodeAttrs.getNamedItem(CHECK_WIFI);
		if (enumAttr != null)
		{		
			// valueOf is case-sensitive, so a value such as "always" or an absent value leaves
			// Never.
			sCheckWiFi = AskDownload.Never;
			String value = enumAttr.getNodeValue();
			try
			{
				sCheckWiFi = AskDownload.valueOf(value);
			}
			catch (IllegalArgumentException e)
			{
			}
			catch (NullPointerException e)
			{			
			}											
		}
		
		enumAttr = nodeAttrs.getNamedItem(CLEAN_MODE);
		if (enumAttr != null)
		{		
			// An unrecognised clean value falls back to All rather than keeping an earlier
			// setting.
			sCleanMode = CleanMode.All;
			String value = enumAttr.getNodeValue();
			try
			{
				sCleanMode = CleanMode.valueOf(value);
			}
			catch (IllegalArgumentException e)
			{				
			}
			catch (NullPointerException e)
			{
			}											
		}
		
	    enumAttr = nodeAttrs.getNamedItem(DEFAULT);
	    if (enumAttr != null)
	    {
	    	defaultSubsection = enumAttr.getNodeValue();
	    }
		
		// Both links stay empty when the subsection argument is null or empty or the node has no
		// children; the mode then depends only on game.pack.
		sDownloadLink = "";
		sDownloadPatchLink = "";
		if (sourcesSubsection != null && sourcesSubsection.length() > 0 && sourcesNode.getChildNodes().getLength() > 0)
		{
			// Matches direct children by exact node name; if neither the requested nor the default
			// subsection exists, init fails.
			Node currentSource = getChildNodeByName(sourcesNode, sourcesSubsection);
			
			if (currentSource == null)
			{
				currentSource = getChildNodeByName(sourcesNode, defaultSubsection);
				if (currentSource == null)
				{
					throw new TelvinixException();
				}				
			}
			
			// A "main" child is required and "patch" is optional; a main child without a link
			// attribute leaves the link empty, which selects expansion mode unless game.pack
			// exists.
			Node mainArchive = getChildNodeByName(currentSource, "main");
			Node patchArchive = getChildNodeByName(currentSource, "patch");						
			
			if (mainArchive == null)
			{
				throw new TelvinixException();
			}
			Node attr = mainArchive.getAttributes().getNamedItem("link");
			if (attr != null)
			{
				sDownloadLink = attr.getNodeValue();
			}
			
			if (patchArchive != null)
			{
				attr = patchArchive.getAttributes().getNamedItem("link");
				if (attr != null)
				{
					sDownloadPatchLink = attr.getNodeValue();
				}
			}		
		}
		
		sGamePackInAssets = Utils.isFileInAssets(sActivity, GAME_PACK);	
		specifyDownloadMethod();
	}
	
	private static void specifyDownloadMethod() throws TelvinixException
	{
				
		sExpansionFiles = (sDownloadLink != null && sDownloadLink.length() > 0) || sGamePackInAssets ? false : true;		
		sPatchExists = (sDownloadPatchLink != null && sDownloadPatchLink.length() > 0) ? true : false;			
		// Either the .loadmain marker or a bundled game.pack means the stored resources are used
		// as they are.
		sDownloadIsNotNeeded = (new File(sFilesDir, FORCE_START).exists() || sGamePackInAssets) ? true : false;

		initiateDownloadProcedure();
	}	
	
	private static void initiateDownloadProcedure() throws TelvinixException
	{	
		// Storage permissions matter only for expansion files on M and later. When a request is
		// made, init returns here and work resumes in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && sExpansionFiles)
		{
			if (ActivityCompat.checkSelfPermission(sActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || 
				ActivityCompat.checkSelfPermission(sActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(sActivity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE_PERMISSION);
			}
			else
			{		
				internalInit();
			}
		}
		else
		{
			internalInit();
		}
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws TelvinixException 
	{
		// The sIsInited check stops a second permission result from initialising twice; a denied
		// request is reported as a failed download instead of being asked again at once.
		if (requestCode == REQUEST_EXTERNAL_STORAGE_PERMISSION && !sIsInited)
		{
			// An empty result array, as with a cancelled dialog, counts as denied; for example
			// [GRANTED, DENIED] gives false.
			boolean granted = grantResults.length > 0;
			for (int result : grantResults)
			{
				granted &= result == PackageManager.PERMISSION_GRANTED;
			}
			if (granted)
			{
				initiateDownloadProcedure();
			}
			else
			{
				resourcesDownloadFailed();
			}
		}
	}
	
	/**
	 * Re-runs the whole check, for example when the single-top downloader activity is brought
	 * back.
	 */
	public static void onNewIntent()
	{
		checkResourcesCorrect();
	}
	
	private static void internalInit() throws TelvinixException
	{			
		// Downloads go to the expansion-file directory or to sFilesDir, and the same directory is
		// pruned by deleteExistingResources.
		sDownloadFilesDir = sExpansionFiles ? ApkExpansionFiles.getExpansionFilesDir(sActivity) : sFilesDir;
		
		if (sExpansionFiles)
		{
			if (!sDownloadIsNotNeeded)
			{
				// Registered only when a download may be needed. Both outcomes post
				// checkResourcesCorrect to the UI thread, since that check can start activities,
				// whatever thread reports the result.
				ApkExpansionFiles.setCallback(new ApkExpansionFilesCallback()
				{
					@Override
					public void onError(int reason)
					{
						sActivity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								checkResourcesCorrect();				
							}
						});	
					}
				
					@Override
					public void onSuccess()
					{
						sActivity.runOnUiThread(new Runnable()
						{					
							public void run()
							{
								checkResourcesCorrect();					
							}
						});
					}
				});
			}
			// Started even when no download is needed, so expansion-file names can still be
			// resolved.
			ApkExpansionFiles.start(sActivity.getApplicationContext(), sPublicKey);
		}
			
		// The downloader is created before sIsInited is set, and setDownloadStateCallback relies
		// on it existing.
		sResourcesDownloader = new ResourcesDownloader(sDownloadFilesDir);
		sIsInited = true;
		// WaitActivity is shown until the expansion callback arrives, and checkResourcesCorrect
		// closes it.
		if (sExpansionFiles && !sDownloadIsNotNeeded)
		{
			Intent intent = new Intent(sActivity, WaitActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
			sActivity.startActivity(intent);
		}
	}
	
	/**
	 * Example in All mode with expansion files: old main/patch versions and unrelated files are
	 * removed from the expansion dir, and non-dot, non-.xml, non-.txt files are removed from
	 * sFilesDir.
	 */
	static void deleteExistingResources()
	{
		if (sCleanMode == CleanMode.All)
		{
			Utils.deleteFileOnFileSystem(sDownloadFilesDir, sExpansionFiles ? mDeleteOldExpansionFiles : mDeleteOldOtherVersions);
			Utils.deleteFileOnFileSystem(sFilesDir, sExpansionFiles ? mExpansionFilesRule: mNonExpansionFilesRule);
		}
		else
		if (sCleanMode == CleanMode.Obb && sExpansionFiles)		
		{
			Utils.deleteFileOnFileSystem(sDownloadFilesDir, mDeleteOldExpansionFiles);
			Utils.deleteFileOnFileSystem(sFilesDir, mExpansionFilesRule);			 
		}
	}
	
	/**
	 * Called by the downloader activity; the download begins only if both callbacks are already
	 * registered, otherwise a later startDownload call is needed.
	 */
	static void downloadStarted(ResourceDownloaderActivity downloaderActivity)
	{
		sCallback.downloadStarted(downloaderActivity);
		if (sDownloadStateCallback != null && sActivityCallback != null)
		{
			startDownload();
		}
	}

	static void setActivityCallback(ActivityCallback callback)
	{
		sActivityCallback = callback;
	}

	/**
	 * Requires internalInit to have created sResourcesDownloader.
	 */
	static void setDownloadStateCallback(DownloadStateCallback downloadStateCallback)
	{
		sDownloadStateCallback = downloadStateCallback;
		sResourcesDownloader.setCallback(sDownloadStateCallback);
	}

	/**
	 * Re-entered from tryStart after the memory check passes, so the same guards apply on each
	 * pass.
	 */
	static void startDownload()
	{
		if (sDownloadStateCallback != null && sActivityCallback != null)
		{
			sActivityCallback.closeAlert();
			// Only real expansion downloads pass through the license check; test downloads and
			// direct links go straight to tryStart.
			if (sExpansionFiles && !sTestDownload)
			{				
				ApkExpansionFiles.checkLicense(sActivity, sPublicKey, new ApkExpansionFilesCallback()
				{
					@Override
					public void onSuccess()
					{
						tryStart();
					}
										
					@Override
					public void onError(int reason)
					{
						error();
					}
				});
			}
			else
			{
				tryStart();
			}		
		}
	}
	
	/**
	 * Runs in stages: size, then free space, then Wi-Fi confirmation, then the actual start. Each
	 * call advances by at most one stage, and the Wi-Fi stage returns without starting.
	 */
	private static void tryStart()
	{
		if (checkSize())
		{
			if (!sMemoryChecked)
			{
				final double freeMemory = Utils.getAvailableMemory(sDownloadFilesDir);
				if (freeMemory < sDownloadSize)
				{
					// Example: 50 MiB free and 120 MiB needed format the message with 50, 120 and
					// 70.
					int freeMBytes = (int)(freeMemory / (1024 * 1024));
					int downloadSize = (int)(sDownloadSize / (1024 * 1024));
					sDownloadStateCallback.onError(String.format(com.telvinix.Utils.getStringResource(sActivity, "no_free_memory_message"), freeMBytes, downloadSize, downloadSize - freeMBytes));
				}
				else
				{
					sMemoryChecked = true;
					startDownload();	
				}		
			}
			else
			if (!sActivityCallback.isWiFiChecked())
			{
				sActivityCallback.checkWiFi(sDownloadSize);
			}
			else
			{
				sResourcesDownloader.start();
			}
		}
		else
		{
			error();
		}
	}
	
	/**
	 * The error is reported on a new thread, without the text that the free-memory path supplies.
	 */
	private static void error()
	{
		Thread errorThread = new Thread(new Runnable()
		{				
			public void run()
			{
				sDownloadStateCallback.onError();				
			}
		});
		errorThread.start();				
	}

	static void stopDownload()
	{
		if (sDownloadStateCallback != null && sActivityCallback != null)
		{
			sResourcesDownloader.stop();
		}
	}
	
	/**
	 * Gives native code the verified archive paths; the patch path may be "".
	 */
	private native static void setResourcesPaths(String mainFilePath, String patchFilePath);
	
	/**
	 * Compares each archive's embedded version with the one in assets. The patch is checked only
	 * when its path is non-empty and the file exists, and the result is always true when no
	 * download is needed.
	 */
	private static boolean checkDownloadedResources()
	{
		boolean correct = true;
		if (!sDownloadIsNotNeeded)
		{
			if (Utils.getAssetsFileValue(VERSION_FILE, sActivity) != Utils.getZipFileValue(getMainFilePath(), VERSION_FILE))
			{
				correct = false; 
			}
			else
			{	
				String patchFilePath = getPatchFilePath();	
				if (patchFilePath != null && patchFilePath.length() > 0 && (new File(getPatchFilePath())).exists())
				{
					if (Utils.getAssetsFileValue(VERSION_PATCH_FILE, sActivity) != Utils.getZipFileValue(getPatchFilePath(), VERSION_PATCH_FILE))
					{
						correct = false;
					}
				}
			}
		}
		return correct;
	}
	
	/**
	 * && binds before ||, so this is true when the patch file exists with the expected version, or
	 * when no patch is expected: in expansion mode no patch file name resolves, otherwise no patch
	 * link was given.
	 */
	private static boolean checkPatchCorrect(long patch_version)
	{ 										
		return (new File(getPatchFilePath())).exists() && 
			   Utils.getZipFileValue(getPatchFilePath(), VERSION_PATCH_FILE) == patch_version
			   ||
			   (sExpansionFiles ? getPatchFilePath().equals("") : !sPatchExists);
	}
	
	private static void checkResourcesCorrect()
	{
		// Closes the wait screen that internalInit opened for expansion downloads.
		if (sExpansionFiles && !sDownloadIsNotNeeded)
		{	
			WaitActivity.close();
		}
		if (sDownloadIsNotNeeded)
		{		
			resourcesDownloaded();
		}
		else
		{			
			// Halts any running download before files are deleted underneath it.
			stopDownload();
			
			// Once set by the marker, test mode stays on for the rest of the process.
			if ((new File(sFilesDir, TEST_DOWNLOAD_FILE)).exists())
			{
				sTestDownload = true;
			}	
			deleteExistingResources();
								
			// -1 means version.txt is missing or empty in assets.
			long main_version = Utils.getAssetsFileValue(VERSION_FILE, sActivity);	
			if (main_version == -1)
			{				
				Utils.logError("File version.txt is empty or does not exists in assets");
				resourcesDownloadFailed();
			}
			else
			{
				long patch_version = -1;
				try
				{
					patch_version = Utils.getAssetsFileValue(VERSION_PATCH_FILE, sActivity);
				}
				catch (NullPointerException e)
				{
				}
				if (patch_version == -1 && sPatchExists)
				{
					Utils.logError("File version.patch.txt is empty or does not exists in assets but game.xml contains record about patch file");
					resourcesDownloadFailed();
				}
				else
				{			
					// The .old file records the version that partial .tmp downloads were started
					// for. Example: .old holds 5 and assets hold 6, so in All mode the temp files
					// are cleared and the download restarts.
					if ((new File(sFilesDir, VERSION_FILE + ".old")).exists())
					{
						if (!Utils.checkFileValue(new File(sFilesDir, VERSION_FILE + ".old"), main_version))
						{
							if (sCleanMode == CleanMode.All)
							{
								Utils.deleteFileOnFileSystem(sFilesDir, mTmpFilesRule);
							}
						}
					}						
					
					// A changed patch version clears temp files only when the main archive already
					// exists.
					if ((new File(sFilesDir, VERSION_PATCH_FILE + ".old")).exists())
					{
						if (!Utils.checkFileValue(new File(sFilesDir, VERSION_PATCH_FILE + ".old"), patch_version))
						{
							if ((new File(getMainFilePath())).exists())
							{	
								if (sCleanMode == CleanMode.All)
								{
									Utils.deleteFileOnFileSystem(sFilesDir, mTmpFilesRule);
								}
							}
						}	
					}
					
					boolean bMainFileCorrect = false;
					if ((new File(getMainFilePath())).exists())
					{
						if (Utils.getZipFileValue(getMainFilePath(), VERSION_FILE) == main_version)
						{
							bMainFileCorrect = true;
						}
					}
					// These two flags decide which URL/name pairs getFilesList returns.
					sDownloadMain = !bMainFileCorrect;
					
					boolean bPatchFileCorrect = checkPatchCorrect(patch_version);	
					sDownloadPatch = !bPatchFileCorrect;
					
					if (bMainFileCorrect && bPatchFileCorrect)
					{
						// Removes other expansion versions once the current ones are confirmed.
						if (sExpansionFiles)
						{
							ApkExpansionFiles.deleteOldVersion(Utils.extractFileNameFromLink(getMainFilePath()));
							ApkExpansionFiles.deleteOldVersion(Utils.extractFileNameFromLink(getPatchFilePath()));	
						}
						resourcesDownloaded();
					}
					else 
					// With nothing to fetch from the test server, the files on the device are used
					// only if they pass the check; otherwise the downloader reports the failure.
					if (sExpansionFiles && sTestDownload && getSize() == 0.0 && checkDownloadedResources())
					{
						resourcesDownloaded();
					}
					else
					{					
						// Copies version.txt from assets and keeps it as .old only if no .old
						// exists, so the version the partial download began with is kept until
						// cleanup.
						if (sDownloadMain)				
						{
							try
							{
								Utils.unpackAssetsFile(VERSION_FILE, sActivity, new File(sFilesDir));
								File ver = new File(sFilesDir, VERSION_FILE);
								File ver_old = new File(sFilesDir, VERSION_FILE + ".old");
								if (!ver_old.exists())
								{
									ver.renameTo(ver_old);
								}
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
			
						if (sDownloadPatch)
						{
							try
							{	
								Utils.unpackAssetsFile(VERSION_PATCH_FILE, sActivity, new File(sFilesDir));	
								File ver = new File(sFilesDir, VERSION_PATCH_FILE);
								File ver_old = new File(sFilesDir, VERSION_PATCH_FILE + ".old");
								if (!ver_old.exists())
								{
									ver.renameTo(ver_old);
								}
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}		
						
						// SINGLE_TOP reuses an existing downloader instance on top of the stack;
						// its outcome comes back through handleActivityResult.
						Intent intent = new Intent(sActivity, ResourceDownloaderActivity.class);
						intent.putExtra("checkWiFi", sCheckWiFi);
						intent.putExtra("stopOnError", sStopOnError);
						intent.putExtra("exitQuery", sExitRequest);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						sActivity.startActivityForResult(intent, REQUEST_CODE);
						// The network watcher stays enabled until resourcesDownloaded succeeds or
						// resourcesDownloadFailed runs.
						NetworkWatcher.enable(sActivity);
					}
				}
			}
		}
	}
	
	/**
	 * A size of 0 (nothing to fetch) or -1 (a size lookup failed) counts as failure. The size is
	 * logged in MiB through the error log.
	 */
	private static boolean checkSize()
	{
		sDownloadSize = getSize();
		Utils.logError(Integer.valueOf((int)(sDownloadSize / 1024.0 / 1024.0)).toString());
		return sDownloadSize > 0.0;
	}
	
	/**
	 * On a version mismatch, control loops back to checkResourcesCorrect, which may launch the
	 * downloader again.
	 */
	private static void resourcesDownloaded()
	{
		if (!checkDownloadedResources())
		{
			checkResourcesCorrect();
		}
		else
		{
			if (sCleanMode == CleanMode.All)
			{
				Utils.deleteFileOnFileSystem(sFilesDir, mTmpFilesRule);
			}
			setResourcesPaths(getMainFilePath(), getPatchFilePath());
			NetworkWatcher.disable(sActivity);
			sCallback.downloadSucessfull();
		}
	}
	
	private static void resourcesDownloadFailed()
	{
		NetworkWatcher.disable(sActivity);
		stopDownload();
		sCallback.downloadFailed();
	}
	
	/**
	 * Returns "" before initialisation or when game.pack is bundled; otherwise the expansion path
	 * or the file named by the main link inside sFilesDir.
	 */
	private static String getMainFilePath()
	{
		String result = "";
		if (!sIsInited)
		{
			Utils.logError("You should init ResourceManager...");
		}
		else
		{
			result = sExpansionFiles ? getMainExpansionFilePath() : (sGamePackInAssets ? "" : getResourceFilePath(sDownloadLink)); 
		}
		return result;
	}
	
	private static String getPatchFilePath()
	{
		String result = ""; 
		if (!sIsInited)
		{
			Utils.logError("You should init ResourceManager...");
		}
		else
		{
			// Without expansion files, the patch path is "" when no patch link was given.
			result = sExpansionFiles ? getPatchExpansionFilePath() : (sPatchExists ? getResourceFilePath(sDownloadPatchLink) : "");
		}		
		return result;
	}
	
	/**
	 * Joins sFilesDir with the file name that Utils extracts from the link.
	 */
	private static String getResourceFilePath(String downloadLink)
	{
		String fileName = Utils.extractFileNameFromLink(downloadLink);	
		return sFilesDir + "/" + fileName;
	}
		
	/**
	 * The list alternates URL and temp name, so stepping by 2 visits only URLs. A remote size
	 * under 1024 aborts with -1, and bytes already in .tmp files are subtracted. Example: 100 MiB
	 * main with 30 MiB downloaded gives 70 MiB.
	 */
	private static double getSize()
	{
		double size = 0.0;
		ArrayList<String> list = getFilesList();
		for (int i = 0; i < list.size(); i += 2)
		{
			if (fileSizesMap.containsKey(list.get(i)) && fileSizesMap.get(list.get(i)) >= 1024)
			{
				size += fileSizesMap.get(list.get(i));
			}			
		    else
		    {
		    	int fSize = sResourcesDownloader.getFileSize(list.get(i));
		    	if (fSize < 1024)
		    	{
		    		return -1.0;
		    	}
		    	else
		    	{		    	
	    			size += fSize;
	    			fileSizesMap.put(list.get(i), fSize);
		    	}
		    }
		}
		size -= (new File(getMainFilePath() + ".tmp")).length();
		size -= (new File(getPatchFilePath() + ".tmp")).length();
		return size;				
	}
	
	/**
	 * Returns a flat list of pairs: the URL, then the .tmp file name the download is written to.
	 */
	static ArrayList<String> getFilesList()
	{
		ArrayList<String> list;
		if (sTestDownload)
		{
			list = getTestFileList();
		}
		else
		{
			list = new ArrayList<String>();
			if (sExpansionFiles)
			{
				// Main is listed when any expansion file is known; patch only when exactly two
				// are.
				if (sDownloadMain && ApkExpansionFiles.getExpansionFilesCount() != 0)
		        {
		            list.add(ApkExpansionFiles.getExpansionURL(ApkExpansionFiles.MAIN_FILE_URL_INDEX));
		            list.add(ApkExpansionFiles.getExpansionFileName(ApkExpansionFiles.MAIN_FILE_URL_INDEX) + ".tmp");
		        }
				if (sDownloadPatch && ApkExpansionFiles.getExpansionFilesCount() == 2)
		        {
		            list.add(ApkExpansionFiles.getExpansionURL(ApkExpansionFiles.PATCH_FILE_URL_INDEX));
		            list.add(ApkExpansionFiles.getExpansionFileName(ApkExpansionFiles.PATCH_FILE_URL_INDEX) + ".tmp");
		        }				
			}
			else
			{
				if (sDownloadMain)
				{
					list.add(sDownloadLink);
					list.add(Utils.extractFileNameFromLink(sDownloadLink) + ".tmp");
				}
				if (sDownloadPatch)
				{
					list.add(sDownloadPatchLink);
					list.add(Utils.extractFileNameFromLink(sDownloadPatchLink) + ".tmp");
				}
			}
		}
		return list;
	}
	
	/**
	 * Files missing on the test server are logged and left out, which can leave the list empty.
	 */
	private static ArrayList<String> getTestFileList()
	{
		ArrayList<String> list = new ArrayList<String>();			
		if (sDownloadMain)
		{
			String mainFileName = getMainFileName();
			String link = TEST_DOWNLOAD_URL + mainFileName;	
			if (existsFileOnServer(link))
			{
				list.add(link);
				list.add(mainFileName + ".tmp");				
			}
			else
			{
				Log.e("TelvinixResourcesManager", "Main file is not found on test server");
			}
		}
		if (sDownloadPatch)
		{
			String patchFileName = getPatchFileName();
			String link = TEST_DOWNLOAD_URL + patchFileName;	
			if (existsFileOnServer(link))
			{
				list.add(link);
				list.add(patchFileName + ".tmp");
			}
			else
			{
				Log.e("TelvinixResourcesManager", "Patch file is not found on test server");
			}
		}			
		return list;
	}	
	
	/**
	 * Issues a HEAD request on a separate thread while the caller blocks on join, since Android
	 * forbids network access on the main thread. Any exception or a non-200 code gives false.
	 */
	private static boolean existsFileOnServer(final String URLName)
	{	
		final AtomicBoolean result = new AtomicBoolean(false);
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					// setFollowRedirects is static and affects every later HttpURLConnection; a
					// redirect response here counts as absent.
					HttpURLConnection.setFollowRedirects(false);
					HttpURLConnection con =
					     (HttpURLConnection) new URL(URLName).openConnection();
					con.setRequestMethod("HEAD");
					result.set(con.getResponseCode() == HttpURLConnection.HTTP_OK);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}				
			}
		});
		thread.start();	
		try
		{
			thread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return result.get();
	}

	//////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////	
	private static Utils.DeleteFilter mExpansionFilesRule = new Utils.DeleteFilter()
	{		
        @Override
        public boolean check(String val)
        {
            // True marks a name for removal, as in the toRemove filters below; dot files, .xml and
            // .txt survive, so "main.zip" returns true.
            return !val.startsWith(".") && !val.endsWith(".xml") && !val.endsWith(".txt");
        }
    };

	/**
	 * Prunes sFilesDir outside expansion mode.
	 */
	private static Utils.DeleteFilter mNonExpansionFilesRule = new Utils.DeleteFilter()
	{		
        @Override
        public boolean check(String val)
        {
            // Also keeps .tmp partial downloads, the .old version files they were started for and .zip archives.
            return !val.startsWith(".") &&
            	!val.endsWith(".xml") && !val.endsWith(".txt") && !val.endsWith(".tmp") && !val.endsWith(".old") && !val.endsWith(".zip");
        }
    };
    
 // Delete old .tmp and .old files
    private static Utils.DeleteFilter mTmpFilesRule = new Utils.DeleteFilter()
	{
        @Override
        public boolean check(String val)
        {
            // Matches any name ending in these letters, with or without a dot, e.g. "main.zip.tmp"
            // or "version.txt.old".
            return val.endsWith("tmp") || val.endsWith("old");
        }
    };    
    
    /**
     * Example: with current main "main.12.x.obb", "main.11.x.obb" is removed and an unrelated
     * "foo.bin" is removed too; a null name keeps every file with that prefix.
     */
    private static Utils.DeleteFilter mDeleteOldExpansionFiles = new Utils.DeleteFilter()
	{        
        @Override
        public boolean check(String val)
        {
          String                mainFileName  = sTestDownload ? getMainExpansionFileName() :
        		  						ApkExpansionFiles.getExpansionFileName(ApkExpansionFiles.MAIN_FILE_URL_INDEX);
          String                patchFileName = sTestDownload ? getPatchExpansionFileName() :
              								ApkExpansionFiles.getExpansionFileName(ApkExpansionFiles.PATCH_FILE_URL_INDEX);
          // files other than main/patch archives are removed as well
          boolean               toRemove      = true;

          if (val.startsWith("main") || val.startsWith("patch"))
          {
            boolean               mainIsOK      = true;

            if (mainFileName != null)
            {
                if (val.startsWith("main"))
                {
                    mainIsOK = val.startsWith(mainFileName);
                }
            }

            boolean patchIsOk = true;

            if (patchFileName != null)
            {
                if (val.startsWith("patch"))
                {
                    patchIsOk = val.startsWith(patchFileName);
                }
            }

            toRemove = !mainIsOK || !patchIsOk;
          }

          return toRemove;
        }
    };
    
    /**
     * Unlike the expansion filter, names not starting with main or patch are kept. An empty file
     * name matches every name through startsWith(""), so with no patch all patch files stay.
     */
    private static Utils.DeleteFilter mDeleteOldOtherVersions = new Utils.DeleteFilter()
	{
        @Override
        public boolean check(String val)
        {
          String                mainFileName  = getMainFileName();
          String                patchFileName = getPatchFileName(); 
          boolean               toRemove      = false;

          if (val.startsWith("main") || val.startsWith("patch"))
          {
            boolean               mainIsOK      = true;

            if (mainFileName != null)
            {
                if (val.startsWith("main"))
                {
                    mainIsOK = val.startsWith(mainFileName);
                }
            }

            boolean patchIsOk = true;

            if (patchFileName != null)
            {
                if (val.startsWith("patch"))
                {
                    patchIsOk = val.startsWith(patchFileName);
                }
            }

            toRemove = !mainIsOK || !patchIsOk;
          }

          return toRemove;
        }
     };
    
	//////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////
	
	private static String getMainFileName()
	{
		// Returns "" before initialisation or when game.pack is bundled.
		String result = "";
		if (!sIsInited)
		{
			Utils.logError("You should init ResourceManager...");
		}
		else
		{
			result = sExpansionFiles ? getMainExpansionFileName() :
							(sGamePackInAssets ? "" : Utils.extractFileNameFromLink(sDownloadLink));		
		}
		return result;
	}
	
	private static String getPatchFileName()
	{
		String result = ""; 
		if (!sIsInited)
		{
			Utils.logError("You should init ResourceManager...");
		}
		else
		{
			result = sExpansionFiles ? getPatchExpansionFileName() : 
					(sGamePackInAssets ? "" : Utils.extractFileNameFromLink(sDownloadPatchLink));
		}		
		return result;
	}
	
	private static String getMainExpansionFileName()
	{
		// In test mode the name is built from the package's versionCode, e.g. 12 and "com.a.b"
		// give "main.12.com.a.b.zip"; if the lookup fails, the version part is empty.
		String fileName = "";
		String expansionDir = ApkExpansionFiles.getExpansionFilesDir();
		if (sTestDownload)
		{
			String versionStr = "";
			try
			{
				versionStr = String.valueOf(sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0).versionCode);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			fileName = "main." + versionStr + "." + sActivity.getPackageName() + ".zip";
		}
		else
		{
			// When ApkExpansionFiles knows no name, the directory is scanned for main.*.obb or
			// .zip and the last listed match wins, because File.list has no defined order.
			fileName = ApkExpansionFiles.getExpansionFileName(ApkExpansionFiles.MAIN_FILE_URL_INDEX);						
						
			// File.list gives null when the directory could not be made.
			if (fileName == null && new File(expansionDir).isDirectory())
			{
				File expansionFolder = new File(expansionDir);
				for (String file : expansionFolder.list(new FilenameFilter()
				{	
					@Override
					public boolean accept(File dir, String filename)
					{						
						return filename.startsWith("main.") && (filename.endsWith(".obb") || filename.endsWith(".zip"));
					}
				}))
				{
					fileName = file;
				}
			}
			if (fileName == null)
			{
				fileName = "";				
			}			
		}
		
		return fileName;
	}
	
	private static String getMainExpansionFilePath()
	{
		String expansionDir = ApkExpansionFiles.getExpansionFilesDir();
		String fileName = getMainFileName();
		// Directory and name are joined by plain concatenation, with no separator added here.
		return (fileName == null || fileName.length() == 0 ? "" : (expansionDir + fileName));
	}
	
	private static String getPatchExpansionFileName()
	{
		// Mirrors getMainExpansionFileName with the "patch." prefix and the patch URL index.
		String fileName = "";
		String expansionDir = ApkExpansionFiles.getExpansionFilesDir();
		if (sTestDownload)
		{
			String versionStr = "";
			try
			{
				versionStr = String.valueOf(sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0).versionCode);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			fileName = "patch." + versionStr + "." + sActivity.getPackageName() + ".zip";
		}
		else
		{
			fileName = ApkExpansionFiles.getExpansionFileName(ApkExpansionFiles.PATCH_FILE_URL_INDEX);	
						
			if (fileName == null && new File(expansionDir).isDirectory())
			{
				File expansionFolder = new File(expansionDir);
				for (String file : expansionFolder.list(new FilenameFilter()
				{	
					@Override
					public boolean accept(File dir, String filename)
					{						
						return filename.startsWith("patch.") && (filename.endsWith(".obb") || filename.endsWith(".zip"));
					}
				}))
				{
					fileName = file;
				}
			}
			if (fileName == null)
			{
				fileName = "";				
			}			
		}
		
		return fileName;
	}
	
	private static String getPatchExpansionFilePath()
	{
		String expansionDir = ApkExpansionFiles.getExpansionFilesDir();
		String fileName = getPatchFileName();
		// Returns "" when no patch name resolves, which checkPatchCorrect treats as no patch
		// expected in expansion mode.
		return (fileName == null || fileName.length() == 0 ? "" : (expansionDir + fileName));
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////
	
	private static Node getChildNodeByName(Node parentNode, String childName)
	{
		// Searches only direct children and returns the first exact name match, or null when none
		// matches.
		NodeList children = parentNode.getChildNodes();	
		Node currentNode;
		for (int i = 0; i < children.getLength(); ++i)
		{
			currentNode = children.item(i);
			if (currentNode.getNodeName().equals(childName))
			{
				return currentNode;
			}
		}		
		return null;
	}
}

/*
 * Downloads a list of files one after another into a single directory. start obtains a flat list
 * from ResourcesManager in which each link is followed by its target file name, and hands the
 * first pair to a DownloadThread. The inner callback receives that thread's events: on completion
 * it renames the file, removes the pair and starts the next one, reporting checkingComplete once
 * the list is empty. Other events pass straight through to the callback given to setCallback,
 * which must be set before start. Only one DownloadThread is held, and each new start stops the
 * previous one.
 */
package com.telvinix.resourcesmanager;

import com.telvinix.TelvinixException;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class ResourcesDownloader {

	private File mDownloadFilesDir = null;
	// Pairs of download link and target file name
	private ArrayList<String> mFilesList;
	private DownloadStateCallback mCallback;
	
	private DownloadStateCallback mDownloadState = new DownloadStateCallback() {

		@Override
		public void downloadProgress(long download, long total) {
			mCallback.downloadProgress(download, total);
		}
		
		@Override
		public void downloadComplete() {
			// Index 1 is always the file just finished, because a pair is removed only after its
			// download completes.
			String fullPath = mDownloadFilesDir.getPath() + "/" + mFilesList.get(1);

			try {
				File currentFile = new File(fullPath);
				// Drop the four-character download suffix from the file name
				File newFile = new File(fullPath.substring(0, fullPath.length() - 4));
				// The boolean result of renameTo is not checked; only a thrown exception leads to
				// the retry branch.
				currentFile.renameTo(newFile);
				// Two removals drop the link and then its file name, shifting the next pair to
				// indices 0 and 1.
				mFilesList.remove(0);
				mFilesList.remove(0);
				if (mFilesList.size() == 0)
					mCallback.checkingComplete();
				else
					startDownloadThread(mFilesList.get(0), mDownloadFilesDir, mDownloadFilesDir.getPath() + "/" + mFilesList.get(1));
			}
			catch (Exception e) {
				try {
					// Deletes the partial file and downloads the same pair again, since the list
					// is unchanged when the failure comes before removal.
					File fileToDelete = new File(fullPath);
					fileToDelete.delete();
					startDownloadThread(mFilesList.get(0), mDownloadFilesDir, mDownloadFilesDir.getPath() + "/" + mFilesList.get(1));
				}
				catch (Exception e1) {
					mCallback.onError(e1.getMessage());
				}
			}
		}
		
		@Override
		public void startDownload(long total) {
			mCallback.startDownload(total);
		}
		
		@Override
		public void onError() {
			mCallback.onError();
		}
		
		@Override
		public void onError(String message) {
			mCallback.onError(message);
		}
		
		@Override
		public void checkingComplete() {
			mCallback.checkingComplete();
		}
	};
	
	private DownloadThread mDownloadThread = null;

	private boolean mStarted = false;
	
	ResourcesDownloader(String downloadFilesDir) throws TelvinixException {
		// A null or empty directory is rejected up front.
		if (downloadFilesDir == null || downloadFilesDir.isEmpty())
			throw new TelvinixException();
		mDownloadFilesDir = new File(downloadFilesDir);
	}
	
	private class FileSizeCallable implements Callable<Integer> {

		/**
		 * Milliseconds, used for both the connect and the read timeout.
		 */
		private static final int CONNECT_TIMEOUT = 600;
		
		private String mLink = null;
		
		@Override
		public Integer call() throws Exception {
			Integer fileSize = 0;
			if (mLink != null && !mLink.isEmpty()) {
				try {
					URL url = new URL(mLink);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.setReadTimeout(CONNECT_TIMEOUT);
			        conn.setConnectTimeout(CONNECT_TIMEOUT);
			        conn.setRequestMethod("HEAD");
			        // getContentLength is -1 when the server sends no length; an IOException
			        // leaves the value at 0.
			        fileSize = conn.getContentLength();
				}
				catch (IOException e) {
					
				}
				catch (Throwable e) {
					throw e;
				}
			}
			return fileSize;
		}
		
		void setLink(String link) {
			mLink = link;
		}
	}
	
	int getFileSize(String link) {
		 // Performs the HEAD request on a one-thread executor and blocks the caller until it
		 // finishes; interruption or a failure inside the callable yields 0.
		 ExecutorService executor = Executors.newFixedThreadPool(1);
		 FileSizeCallable callable = new FileSizeCallable();
		 callable.setLink(link);
		 Future<Integer> future = executor.submit(callable);
		 Integer result = 0;
		 try {
			 result = future.get();
		 } catch (InterruptedException e1) {
		 } catch (ExecutionException e2) {
		 } 
		 executor.shutdown();
		 return result;
	}
	
	void setCallback(DownloadStateCallback callback) {
		mCallback = callback;
	}
	
	void start() {
		if (!mStarted) {
			try {
				// The list is loaded here; if it is missing or empty, onError() is reported and
				// nothing starts.
				mFilesList = ResourcesManager.getFilesList();
				if (mFilesList == null || mFilesList.size() == 0) {
					throw new Exception("Can't check license");
				}
			}
			catch (Exception e) {
				mCallback.onError();
				return;
			}
		}
		// Continues from the first remaining pair.
		startDownloadThread(mFilesList.get(0), mDownloadFilesDir, mDownloadFilesDir.getPath() + "/" + mFilesList.get(1));
	}
	
	void stop() {
		stopDownloadThread();
	}
	
	private void startDownloadThread(String urlToDownload, File targetDir, String targetPath) {
		// Stops any running thread first so that only one download writes at a time.
		stopDownloadThread();
		try {
			mDownloadThread = new DownloadThread(urlToDownload, targetDir, targetPath, mDownloadState);
		} catch (TelvinixException e) {
			// If construction fails, it returns silently: no thread runs and no callback fires.
			return;
		}
		mDownloadThread.start();
		
	}
	
	private void stopDownloadThread() {
		if (mDownloadThread != null) {
			mDownloadThread.stop();
		}
	}
}

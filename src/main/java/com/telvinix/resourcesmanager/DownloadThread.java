/*
 * Downloads one URL into a local file on a background thread and resumes a partial file with an
 * HTTP Range request. It reports start, progress, completion and errors to a
 * DownloadStateCallback. The constructor validates the arguments and builds the thread, start runs
 * it, and stop waits briefly before interrupting it.
 */
package com.telvinix.resourcesmanager;

import android.util.Log;

import com.telvinix.TelvinixException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.zip.GZIPInputStream;

class DownloadThread {
	private static final String TAG = "TelvinixDownload";
	private volatile File mTargetFile;
	private volatile String mLink = "";
	private volatile DownloadStateCallback mCallback = null;
	private Thread mThread = null;
	private long mContentLength;
	private long mDownloaded;

	DownloadThread(String link, File dir, String path, DownloadStateCallback callback) throws TelvinixException {
		if (null == link || link.isEmpty() ||
				null == dir ||
				null == path || path.isEmpty() ||
				null == callback) throw new TelvinixException();
		mLink = link;
		mCallback = callback;
		mTargetFile = new File(path);
		mThread = new Thread(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;

				try {
					conn = Utils.openConnection(mLink);
					// Asks for an uncompressed body so that the reported length and byte ranges
					// match the bytes written to the file.
					conn.setRequestProperty("Accept-Encoding", "identity");
					mCallback.startDownload(conn.getContentLength());
					//Check for exist partly downloaded file
					if (mTargetFile.exists()) {
						// Example: with 4000 bytes on disk and a remote length of 10000, a second
						// request is sent with Range bytes=4000- and its data is appended after
						// the existing bytes. Equal lengths end with downloadComplete and no
						// transfer. A local file longer than the remote one is deleted and fetched
						// whole.
						setDownloaded(mTargetFile.length());
						setContentLength(conn.getContentLength());
						if (getDownloadedLength() > 0) {
							conn.disconnect();
							if (mDownloaded == mContentLength) { //Downloaded completed
								mCallback.downloadComplete();
								return;
							}
							//Set Range header in connection
							conn = Utils.openConnection(mLink);
							conn.setRequestProperty("Accept-Encoding", "identity");
							if (mDownloaded < mContentLength) {
								conn.setRequestProperty("Range", "bytes=" + mDownloaded + "-");
							} else {
								// A local file larger than the remote one is deleted and fetched
								// again from the start.
								setDownloaded(0);
								mTargetFile.delete();
							}
						}
					} else setContentLength(conn.getContentLength() + mDownloaded);
					InputStream stream = conn.getInputStream();
					String encoding = conn.getContentEncoding();
					Log.i(TAG, "Downloading resources: " + conn.getURL());
					if (null != encoding) {
						if (encoding.equals("gzip")) {
							stream = new GZIPInputStream(stream);
						} else throw new Exception("Undefined compression: " + encoding);
					}
					// downloadComplete is skipped when the copy stops on an interrupt. Any
					// exception, including an unknown encoding, ends in onError.
					if (copyInputStream(new BufferedInputStream(stream))) mCallback.downloadComplete(); //Call downloadComplete() if loop completed correctly
				} catch (Exception e) {
					mCallback.onError();
				} finally {
					if (null != conn) conn.disconnect();
				}
			}
		});
		mThread.setName("DownloadThread");
	}

	void start() {
		// A Java thread runs only once; calling start after it has finished throws
		// IllegalThreadStateException.
		if (null != mThread && !mThread.isAlive()) {
			mThread.start();
		}
	}

	void stop() {
		if (null != mThread) {
			try {
				// Gives the thread 200 ms to end on its own before interrupting it. The copy loop
				// notices the interrupt only between reads.
				mThread.join(200);
			} catch (InterruptedException e) {
			}
			if (mThread.isAlive()) {
				mThread.interrupt();
			}
		}
	}

	private boolean copyInputStream(InputStream in) throws IOException {
		// The file is opened in append mode so that a resumed download continues after the bytes
		// already on disk.
		FileOutputStream os = new FileOutputStream(mTargetFile, true);
		try {
			byte[] buffer = new byte[16384];
			int len;
			while ((len = in.read(buffer)) >= 0) {
				if (Thread.interrupted()) return false;
				setDownloaded(mDownloaded + len);
				os.write(buffer, 0, len);
				mCallback.downloadProgress(mDownloaded, mContentLength);
			}
		}
		catch (SocketTimeoutException e) {
			throw new IOException("Read timeout");
		}
		finally {
			os.close();
		}
		return true;
	}

	private long getDownloadedLength () {
		return mDownloaded;
	}

	private void setContentLength(long cl) {
		mContentLength = cl;
	}

	private void setDownloaded(long dl) {
		mDownloaded = dl;
	}
}

/*
 * Shows a download progress screen and steers the ResourcesManager download through user dialogs.
 * onCreate reads the exitQuery, stopOnError and checkWiFi extras, registers two callbacks with
 * ResourcesManager and then calls downloadStarted. Those callbacks are invoked from other threads,
 * so each one moves onto the UI thread with runOnUiThread before it touches views or dialogs. At
 * most one dialog is tracked in mAlertDialog, and each method that opens a dialog first calls
 * closeAlert. The activity ends through closeActivity, which stops the download and finishes with
 * RESULT_OK after checkingComplete, or RESULT_CANCELED on exit, back or cancel.
 */
package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvinix.resourcesmanager.ResourcesManager.AskDownload;

import java.util.Locale;

public final class ResourceDownloaderActivity extends Activity {

	/**
	 * Static, so it survives across instances of this activity in the same process; once it is
	 * true, checkWiFi starts the download without prompting.
	 */
	private static volatile boolean sWiFiChecked = false;
	
	/**
	 * Shared by the Wi-Fi settings and general settings requests; onActivityResult restarts the
	 * download on either return.
	 */
	static final int WIFI_REQUEST_CODE = 4517;
	
	/**
	 * These hide the inherited Activity constants, so unqualified uses in this class mean 1 and 2
	 * rather than the platform's 0 and -1.
	 */
	static final int RESULT_CANCELED = 1;
	static final int RESULT_OK = 2;
	
	private volatile AlertDialog mAlertDialog = null;
	
	/**
	 * Byte count supplied by the checkWiFi callback; it stays -1 until then.
	 */
	private volatile double mDownloadSize = -1;
	private boolean mExitQuery;
	private boolean mStopOnError;
	private AskDownload mCheckWiFi;
	
	private int mProgressPercents = 0;
	private Bundle mExtras;
	/**
	 * Posted runnables call through this reference, so it must be assigned before the callbacks
	 * are registered.
	 */
	private volatile ResourceDownloaderActivity mThis = null;
	
	private ProgressBar mProgressBar;
	private View mLayout;
	
    private TextView mPercentsView;
	
    /**
     * Lets ResourcesManager, from a worker thread, request the Wi-Fi prompt and query the dialog
     * state.
     */
    private ActivityCallback mActivityCallback = new ActivityCallback() {
		
		@Override
		public void checkWiFi(double downloadSize) {
			// Stored before posting, so the UI-thread checkWiFi can include the size in its
			// prompt.
			mDownloadSize = downloadSize;
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mThis.checkWiFi();
				}
			});
		}
		
		@Override
		public void closeAlert() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mThis.closeAlert();
				}
			});
		}
		
		@Override
		public boolean isWiFiChecked() {
			return sWiFiChecked;
		}
		
		@Override
		public boolean isAlertShowing() {
			return mAlertDialog != null;
		}
	};
	
	/**
	 * Receives download events off the UI thread and replays them on it.
	 */
	private DownloadStateCallback mDownloadState = new DownloadStateCallback() {

		@Override
		public void downloadProgress(long download, long total) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mThis.downloadProgress((int)download, (int)total);
				}
			});
			
		}
		
		// Intentionally empty; the activity finishes on checkingComplete instead.
		@Override
		public void downloadComplete() {
			
		}
		
		@Override
		public void startDownload(final long total) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					initProgressBar(total, false);
				}
			});
		}
		
		@Override
		public void onError() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// With stopOnError the user picks in the retry dialog; otherwise the download
					// is restarted at once by stopping and starting it.
					if (mStopOnError)
						showRetryDialog();
					else {
						ResourcesManager.stopDownload();
						ResourcesManager.startDownload();
					}
				}
			});
		}
		
		@Override
		public void onError(final String message) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// A null message is ignored entirely; a non-null one is always logged but is
					// shown only when stopOnError is set.
					if (message != null) {
						Utils.logError(message);
						if (mStopOnError)
							mThis.onError(message);
					}
				}
			});
		}
		
		@Override
		public void checkingComplete() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mThis.downloadComplete();
				}
			});
		}
		
	};
	
	public View getView() {
		return mLayout;
	}
	
	@Override
	public void onBackPressed() {
		// The download is paused while the question is open; "No" resumes it and "Yes" closes the
		// activity as cancelled.
		if (mExitQuery) {
			closeAlert();
			ResourcesManager.stopDownload();
	    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
	    	dialogBuilder.setMessage(R.string.quit)
	    		   .setCancelable(false)
	               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       closeActivity(RESULT_CANCELED);
	                   }
	               })
	               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        ResourcesManager.startDownload();
	                        dialog.cancel();
	                   }
	               });
	    	mAlertDialog = dialogBuilder.create();
	    	mAlertDialog.show();
		}
		else {
			closeActivity(RESULT_CANCELED);
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mExtras = getIntent().getExtras();
		// A zero id means the host supplies no layout of that name, so the built-in layout is
		// used.
		int layoutId = com.telvinix.Utils.getResourceId(this, "layout", "downloader_layout");
		if (layoutId == 0)
			layoutId = R.layout.download_resources;
		
		setContentView(layoutId);
		mLayout = findViewById(R.id.download_layout);
		mProgressBar = (ProgressBar)  findViewById(R.id.progressBarDownload);
		mProgressBar.setProgress(0);
		// A large placeholder maximum until startDownload supplies the real total through
		// initProgressBar.
		mProgressBar.setMax(Integer.MAX_VALUE);
		mPercentsView = (TextView) findViewById(R.id.textDownloadPercents);
		// getBoolean yields false for a missing key, but mExtras itself must be non-null or these
		// lines throw.
		mExitQuery = mExtras.getBoolean("exitQuery");
		mStopOnError = mExtras.getBoolean("stopOnError");
		mCheckWiFi = (AskDownload)mExtras.get("checkWiFi");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		
		mThis = this;
		ResourcesManager.setDownloadStateCallback(mDownloadState);
		ResourcesManager.setActivityCallback(mActivityCallback);
		ResourcesManager.downloadStarted(this);
		
	}
	
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	     // resultCode is ignored, so returning from settings restarts the download whether or not
	     // Wi-Fi was turned on.
	     if (requestCode == WIFI_REQUEST_CODE)
	    	 ResourcesManager.startDownload();
	     super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Decides in order: already checked, start; mode neither Always nor Only3G, mark checked and
	 * start; Only3G with Wi-Fi connected, switch to Never and recurse, which takes the second
	 * branch; otherwise prompt. Example: Only3G with Wi-Fi connected sets Never, and the recursive
	 * call sets sWiFiChecked and starts.
	 */
	private void checkWiFi() {
		closeAlert();
		if (sWiFiChecked)
			ResourcesManager.startDownload();
		else if (mCheckWiFi != AskDownload.Always && mCheckWiFi != AskDownload.Only3G) {
 			sWiFiChecked = true;
			ResourcesManager.startDownload();
		}
		else {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			if (mCheckWiFi == AskDownload.Only3G && isWifiOn()) {
				mCheckWiFi = AskDownload.Never;
				checkWiFi();
			}
			else {
				
				// Truncates to whole megabytes: 52,428,800 bytes gives 50. If the size is still
				// -1, the text shows 0.
				dialogBuilder.setMessage(String.format(getString(R.string.download_suggestion), (int)(mDownloadSize / 1024.0 / 1024.0)));
				
				// With Wi-Fi connected there is a single Download button; otherwise the user can
				// open Wi-Fi settings or proceed over mobile data.
				if (isWifiOn())
					dialogBuilder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mCheckWiFi = AskDownload.Never;
							checkWiFi();
						}
					});
				else {
					dialogBuilder.setPositiveButton(R.string.wifi_button, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					    	startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), WIFI_REQUEST_CODE);
					    }
					});
					dialogBuilder.setNeutralButton(R.string.internet3g_button, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					    	mCheckWiFi = AskDownload.Never;
					    	checkWiFi();
					    }
					});
				}
				dialogBuilder.setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    	closeActivity(RESULT_CANCELED);
				    }
				});
				// Cancelling with back or a touch outside is treated like the Exit button.
				dialogBuilder.setCancelable(true);
				dialogBuilder.setOnCancelListener(new OnCancelListener() {
			        @Override
					public void onCancel(DialogInterface dialog) {
				    	closeActivity(RESULT_CANCELED);
					}
				});
				
	    	mAlertDialog = dialogBuilder.create();
	    	mAlertDialog.show();
			}
		}
	}

	private void closeActivity(int resultCode) {
		// The download is stopped before the result is set and the activity finishes.
		ResourcesManager.stopDownload();
		setResult(resultCode);
    	finish();
	}
	
	private void closeAlert() {
		if (mAlertDialog != null) {
			try {
				// Failures from dismiss are swallowed, and the field is cleared either way, so
				// isAlertShowing then reports false.
				mAlertDialog.dismiss();
			}
			catch (Exception e) {
				
			}
			mAlertDialog = null;
		}
	}
	
	private String convertProgress(int progress, int max) {
        // 1048576 is 1024 * 1024. For example, 5,242,880 of 10,485,760 bytes gives "5.0/10.0 "
        // followed by the unit string. The format uses the default locale, so the decimal
        // separator may be a comma.
        float progressMb = progress / 1048576.0f;
        float maxMb = max / 1048576.0f;
        return String.format("%.1f/%.1f ", progressMb, maxMb) + getString(R.string.loader_megabytes);
	}
	
	private void downloadComplete() {
		closeActivity(RESULT_OK);
	}
	
	private void downloadProgress(int progress, int total) {
		setProgress(getString(R.string.loader_downloading_progress) + " " + convertProgress(progress, total), progress, total);
	}
	
	private void initProgressBar(final long total, final boolean clearProgress) {
		// Resets the percent high-water mark; startDownload passes clearProgress false, so the bar
		// keeps its current position.
		mProgressPercents = 0;
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (clearProgress)
					mProgressBar.setProgress(0);
				mProgressBar.setMax((int)total);
			}
		});
	}

	
	private boolean isWifiOn() {
		ConnectivityManager connMan = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// No Wi-Fi info on devices without Wi-Fi support
		return wifi != null && wifi.isConnectedOrConnecting();
	}
	
    private void onError(String errorMessage) {
    	// Waits 300 ms on the UI thread before showing the error.
    	try
    	{Thread.sleep(300);}
		catch(InterruptedException ex){}
    	closeAlert();
       	AlertDialog.Builder builder = new AlertDialog.Builder(ResourceDownloaderActivity.this);
       	
       	String locale = Locale.getDefault().getLanguage(); 
       	
       	// For a Korean locale, the incoming message is replaced by a fixed localized string.
       	if (locale.equals("ko"))
       		errorMessage = getString(R.string.network_connection_error_ko);
       	
       	builder.setMessage(errorMessage)
         .setTitle(getString(R.string.error_dialog_caption))
         .setCancelable(true)
         .setOnCancelListener(new DialogInterface.OnCancelListener() {
             @Override
			public void onCancel(DialogInterface dialog) {
            	 closeActivity(RESULT_CANCELED);
             }
         });
       	mAlertDialog = builder.create();
       	mAlertDialog.show();
    }
    
	private void setProgress(final String text, final int progress, final int total) {
        // The text and the bar update only when the layout provides the percent view.
        if (mPercentsView != null) {
	        runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
			        try {
			        	mPercentsView.setText(new SpannableString(text == null ? "" : text));
			        	mProgressBar.setProgress(progress);
			        }
			        catch (Exception e) {
			        	Utils.logWarn("setProgress error");
			        }
				}
			});
        }
        // The product is computed in long because 100 times 30,000,000 exceeds the int range; as a
        // long, 30,000,000 of 60,000,000 gives 50. total must be non-zero, and mProgressPercents
        // only ever rises.
        int percents = (int)((100 * (long)progress) / total); 
        if (percents > mProgressPercents)
        	mProgressPercents = percents;
    }
	
	/**
	 * Retry restarts the download; Network settings opens general settings under the shared
	 * request code, so returning also restarts; Exit and cancel close the activity.
	 */
	private void showRetryDialog() {
    	closeAlert();
    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(R.string.retry_downloading)
			.setCancelable(true)
			.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ResourcesManager.startDownload();
				}
			})
			.setNeutralButton(R.string.network_settings, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), WIFI_REQUEST_CODE);
				}
			})
			.setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
			    	closeActivity(RESULT_CANCELED);
				}
			})
			.setOnCancelListener(new OnCancelListener() {
		        @Override
				public void onCancel(DialogInterface dialog) {
			    	closeActivity(RESULT_CANCELED);
				}
			});
		
		mAlertDialog = dialogBuilder.create();
		// Failures from show are ignored, leaving mAlertDialog set though no dialog may be on
		// screen.
		try {
			mAlertDialog.show();
		}
		catch (Exception e) {
			
		}
	}
	
}

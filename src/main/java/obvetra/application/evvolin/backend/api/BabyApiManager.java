/*
 * Runs background work on one baby's profile: a throttled check for server-side changes, and an
 * update task that can upload or clear the profile image before saving. Both paths hand a
 * successful result to BabyListManager.refreshBaby, so the shared baby list and its cache follow
 * the server. init must run before getInstance returns an instance. Refresh work serializes on
 * sSyncLock, and results reach callers through the listener interfaces declared here.
 */
package obvetra.application.evvolin.backend.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.RecentActivityStatusResult;
import obvetra.application.evvolin.backend.model.RecentBabyStatusResult;

public class BabyApiManager {

	public static final String TAG = "BabyMgr";
	public static final String DELETE_IMAGE_COMMAND_FOR_FILE_PATH = "";
	private static BabyApiManager sInstance = null;
	private static Context mCtx = null;
	private static SharedPreferences mPref = null;
	
	/**
	 * Zero-length array used only as a monitor; the background refresh holds it for the whole
	 * status-check and refresh sequence.
	 */
	public static final Object[] sSyncLock = new Object[0];
	/**
	 * Wall-clock millis of the last accepted check; 0, which clear() restores, means the next call
	 * is never throttled.
	 */
	private long lastCheckTimeForNewData = 0;
	private static final long DEFAULT_MINIMUM_INTERVAL_FOR_CHECKING_NEW_DATA = 
			1000; // 1sec
	
	private BabyApiManager(Context ctx) {
		mCtx = ctx;
		mPref = BackendApi.getSharedPreferences();
	}
	
	/**
	 * Logs an error and returns null until init has been called.
	 */
	public static synchronized BabyApiManager getInstance() {
		if (sInstance == null) {
			Log.e(TAG, "getInstance() failed!!!");
		}
		return sInstance;
	}

	/**
	 * Only the first call creates the instance; later calls with another Context are ignored.
	 */
	public static synchronized void init(Context ctx) {
		if (sInstance == null)
			sInstance = new BabyApiManager(ctx);
	}
	
	public void clear() {
		lastCheckTimeForNewData = 0;
	}

    /**
     * A call within one second of the last accepted one reports done(false, false) on the caller's
     * thread without contacting the server. The timestamp is stamped before the thread starts, so
     * calls at t=1000 and t=1500 produce a single network check. Callbacks from the worker run on
     * that background thread.
     */
    public void refreshBabyProfileIfNeededInBackground(
			final String currentBabyId, final OnRecentResultListener onResultListener) {
		if (System.currentTimeMillis() - lastCheckTimeForNewData <
				DEFAULT_MINIMUM_INTERVAL_FOR_CHECKING_NEW_DATA) {
			onResultListener.done(false, false); 
			return;
		}
		lastCheckTimeForNewData = System.currentTimeMillis();
		
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				synchronized(BabyApiManager.sSyncLock) {
					BackendResult<RecentBabyStatusResult> ret =
							Baby.getRecentBabyProfileStatus(currentBabyId);
					
					boolean isNewData = false;
					if (!ret.isOk()) {
						onResultListener.done(false, false); 
						return;
					}
					
					RecentActivityStatusResult status = ret.getData();
					if (status == null) {
						onResultListener.done(false, false); 
						return;
					}
					
					// Only a "CHANGED" status triggers a full profile fetch. isNewData stays true
					// only if that refreshBaby call succeeded, so done(true, false) means the
					// check worked but nothing new was stored.
					if ("CHANGED".equals(status.getStatus())) {
						isNewData = true;
						BackendResult<BabyProfileResult> refreshRet =
								BabyListManager.getInstance().refreshBaby(
								currentBabyId, true);
						if (!refreshRet.isOk()) {
							isNewData = false;
						}
					}
					
					onResultListener.done(true, isNewData);
				}
			}
		});

		thread.start();
    }
	
	public static interface OnRecentResultListener {
		void done(boolean success, boolean isNewData);
	}
	
	/**
	 * A null backendError means success, and every accessor then returns null.
	 */
	public static class SyncResult {
		public BackendError backendError = null;

		public String getErrorCode() {
			return (backendError != null) ? backendError.getCode() : null;
		}
		
		public String getErrorMessage() {
			return (backendError != null) ? backendError.getMessage() : null; 
		}

		public String getMessageString(Context ctx) {
			return (backendError != null) ? 
					backendError.getStringFromErrorCode(ctx) : null; 
		}

		public boolean isOK() {
			return (backendError == null);
		}
	}

	public static interface OnSyncFinishListener {
		void done(SyncResult ret);
	}
	
    /**
     * Call on the UI thread, as AsyncTask.execute requires; the progress dialog is shown over the
     * given activity.
     */
    public void runUpdateBabyProfile(Activity activity, BabyProfile updateProfile, 
    		String newImageFilePath, BabyApiManager.OnSyncFinishListener onSyncFinishListener) {
    	new UpdateBabyProfileTask(activity, updateProfile, newImageFilePath,
    			onSyncFinishListener).execute();
    }

	private static class UpdateBabyProfileTask extends
			AsyncTask<Void, String, SyncResult> {
		private Activity activity = null;
		private OnSyncFinishListener onSyncFinishListener = null;
		private BabyProfile babyProfile = null;
		private ProgressDialog progressDialog = null;
		private String newImageFilePath = null;

		public UpdateBabyProfileTask(Activity activity,
				BabyProfile babyProfile, String newImageFilePath,
				OnSyncFinishListener listener) {
			this.activity = activity;
			this.babyProfile = babyProfile;
			this.newImageFilePath = newImageFilePath;
			this.onSyncFinishListener = listener;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = EvvoLinUtils.showCircleProgressDialog(activity);
		}
		
		@Override
		protected SyncResult doInBackground(Void... params) {
	        // A null path leaves the profile's images untouched, and the delete constant clears
	        // them. A missing file or a failed upload also saves the profile with no image rather
	        // than aborting.
	        if (newImageFilePath != null) {
	        	if (DELETE_IMAGE_COMMAND_FOR_FILE_PATH.equals(newImageFilePath)) {
	        		babyProfile.setImages(new Image[0]);
	        	} else {
		            File imageFile = new File(newImageFilePath);
		            if (imageFile.exists()) {
		                // アップロード
		            	BackendResult<Image> ret =
		                		ImageApi.uploadBabyImage(imageFile);
		                if (ret.isOk()) {
		                    Image image = ret.getData();
		                    babyProfile.setImages(new Image[]{image});
		                } else {
		                	// 画像アップロードに失敗した場合は画像なしで更新
		                	babyProfile.setImages(new Image[0]);
		                }
		            } else {
		            	babyProfile.setImages(new Image[0]);
		            }
	        	}
	        }
	        // The profile update runs whatever the image outcome. On success the baby is
	        // re-fetched with notification, so list listeners see the change.
	        BackendResult<BabyProfileResult> ret =
					Baby.updateBabyProfile(babyProfile);
			SyncResult syncResult = new SyncResult();
	        if (ret.isOk()) {
	    		// 取得済み一覧を最新状態に更新
				BabyListManager.getInstance().refreshBaby(babyProfile.get_id(),
						true);
			} else {
				syncResult.backendError =
						ret.getBackendError();
			}
	        return syncResult;
		}
		
		@Override
		protected void onPostExecute(SyncResult result) {
			// If the activity has gone, this returns before dismissing the dialog or calling the
			// listener.
			if (!Util.isActivityAlive(activity)) {
				return;
			}

			// dismiss progressDialog
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					// NoOp.
					Log.getStackTraceString(e);
				}
			}

			if (onSyncFinishListener != null) {
				onSyncFinishListener.done(result);
			}
		}

	}

	public static interface OnResultListener {
		void done(boolean isNewData);
	}

	public static interface OnSyncWithDataFinishListener {
		void done(SyncResult ret, Object data);
	}

}

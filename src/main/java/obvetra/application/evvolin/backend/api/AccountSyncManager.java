/*
 * Runs account lookups on a background thread for a calling Activity and reports the outcome to a
 * listener. init must be called once before getInstance; until then getInstance logs an error and
 * returns null, and only the first context passed to init is kept. runFindAccountTask starts a new
 * AsyncTask on each call. The task shows a progress dialog before starting and calls
 * Account.getFindAccount in the background. On the main thread it then closes the dialog, shows an
 * error dialog on failure and passes the success flag and data to the listener.
 */
package obvetra.application.evvolin.backend.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.Nullable;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.Account.FindAccountParams;
import obvetra.application.evvolin.backend.model.Account.FindAccountResult;

// Find Account 동기화 매니저
public class AccountSyncManager {
    public static final String TAG = "FindAccntSyncMgr";
    public static final Object[] sSyncLock = new Object[0];
    private static AccountSyncManager sInstance;
    private static Context mCtx;

    private AccountSyncManager(Context ctx) {
        mCtx = ctx;
    }

    public static synchronized AccountSyncManager getInstance() {
        if (sInstance == null) Log.e(TAG, "getInstance() failed!!!");
        return sInstance;
    }

    public static synchronized void init(Context context) {
        if (sInstance == null) sInstance = new AccountSyncManager(context);
    }

    @SuppressLint("StaticFieldLeak")
    private class FindAccountTask extends AsyncTask<FindAccountParams, Void, BackendResult<FindAccountResult[]>> {
        Activity mCallerActivity;
        Account.FindType mFindtype;
        ProgressDialog progress;
        AccountSyncManager.OnFindResultListener mListener = null;

        public FindAccountTask(Activity activity, Account.FindType type, OnFindResultListener listener) {
            mCallerActivity = activity;
            mFindtype = type;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        @Override
        protected BackendResult<FindAccountResult[]> doInBackground(FindAccountParams... params) {
            return Account.getFindAccount(mFindtype, params[0]);
        }

        @Override
        protected void onPostExecute(BackendResult<FindAccountResult[]> result) {
            // If the activity is gone, the method returns here, so the progress dialog is left as
            // is and the listener is never called.
            if (!Util.isActivityAlive(mCallerActivity)) return;
            if (progress != null && progress.isShowing()) {
                try { progress.dismiss(); } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }
            // The error dialog is shown before the listener runs, so the listener still gets
            // called after a failure, with success false.
            if (!result.isOk()) {
                // error dialog
                BackendApi.defaultCheckErrorDialog(mCallerActivity, result.getBackendError());
            }

            // propagate to the caller
            if (mListener != null) {
                mListener.done(result.isOk(), result.getData());
            }
        }
    }

    public void runFindAccountTask(Activity activity, Account.FindType type, FindAccountParams params, OnFindResultListener listener) {
        FindAccountTask task = new FindAccountTask(activity, type, listener);
        // An AsyncTask instance can execute only once, which is why each lookup builds a fresh
        // task. Only the first element of the params array is used.
        task.execute( new FindAccountParams[] { params });
    }

    public interface OnFindResultListener {
        void done(boolean success, @Nullable FindAccountResult[] findAccountResults);
    }

    public interface ProgressCallback {
        void onProgressUpdate(int percentDone);
    }
}

/*
 * Keeps a baby's vaccine records in the local database in step with the backend. upSync uploads
 * rows the database helper reports as dirty, one request per row, and clears each row's dirty flag
 * after the server accepts it; downSyncRefresh fetches the server list for one vaccine list and
 * merges it into the local table. Both run under the shared sSyncLock, so uploads and downloads
 * through the singleton never overlap. SyncTask chains them on an AsyncTask behind a progress
 * dialog, and starts the download only after a successful upload, while UpdateVaccineTask sends
 * one item without touching the database. A first-sync flag per baby and list is cached in memory
 * and persisted as JSON in shared preferences; init must run before getInstance.
 */
package obvetra.application.evvolin.backend.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import obvetra.application.evvolin.AlarmVaccine;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineItemResult;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineUpdateParams;
import obvetra.application.evvolin.data.vaccine.VaccineAlarmItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItem;
import obvetra.application.evvolin.data.vaccine.VaccineRecordItem;
import obvetra.application.evvolin.db.VaccineDatabaseHelper;

public class VaccineRecordSyncManager {
    public static final String TAG = "VaccineSyncMgr";
    public static final int LIMIT_COUNT_FOR_REFRESH_REQUEST = 10;
    public static final int LIMIT_COUNT_FOR_NEXT_REQUEST = 10;
    /**
     * Created once by init and returned by getInstance; stays null until init runs.
     */
    private static VaccineRecordSyncManager sInstance;
    /**
     * Static, so the context passed to the first init call is kept for the life of the process and
     * used for every database and alarm call.
     */
    private static Context mCtx;
    private static SharedPreferences mPref;
    /**
     * Maps keys built by getFirstSyncDoneKey, such as "b1_L2" for baby "b1" and list "L2", to
     * whether a download for that pair has completed; the persisted JSON copy is rewritten on
     * every set.
     */
    private HashMap<String, Boolean> mFirstSyncDoneMap;
    public static final String PREF_KEY_FIRST_SYNC_DONE_MAP = "pref_key_first_sync_done_map_for_vaccine";
    /**
     * Used only as a monitor: upSync, downSyncRefresh and upSyncInBackground all synchronize on
     * it, and because Java monitors are reentrant, upSyncInBackground can call upSync while
     * already holding it.
     */
    public static final Object sSyncLock[] = new Object[0];

    /**
     * Runs a full two-way sync for one baby and list: upload first, then a refreshing download,
     * reporting each phase through the progress dialog and calling the optional listener once it
     * has finished.
     */
    private static class SyncTask extends AsyncTask<Void, String, SyncResult> {
        private Activity activity;
        private ProgressDialog progressDialog;
        private String currentBabyId;
        private String vaccineListId;
        private OnSyncFinishListener onSyncFinishListener;

        public SyncTask(Activity activity,
                        String currentBabyId,
                        String vaccineListId) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.vaccineListId = vaccineListId;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = null;
        }

        public SyncTask(Activity activity,
                        String currentBabyId,
                        String vaccineListId,
                        OnSyncFinishListener onSyncFinishListener) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.vaccineListId = vaccineListId;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            // When the activity is already gone, the dialog is never shown, and later progress
            // updates only change its message.
            if (!Util.isActivityAlive(this.activity)) {
                return;
            }
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Void... params) {
            // Starts at -1 so an untouched result reads as not OK; it is then replaced by the
            // upSync result.
            SyncResult result= new SyncResult(-1);
            VaccineRecordSyncManager syncManager = VaccineRecordSyncManager.getInstance();

            publishProgress(activity.getString(R.string.doing_up_sync));
            result = VaccineRecordSyncManager.getInstance().upSync(currentBabyId);
            // A failed upload skips the download, so server data cannot overwrite local changes
            // that were never sent.
            if (!result.isOK()) {
                return result;
            }

            publishProgress(activity.getString(R.string.doing_down_sync));
            DownSyncResult downSyncResult = syncManager.downSyncRefresh(currentBabyId, vaccineListId);
            // On success the upload count is replaced by the number of rows inserted by the
            // download; on failure the upload count stays and the backend error makes isOK false.
            if (downSyncResult.numSuccess >= 0) {
                result.numSuccess = downSyncResult.numSuccess;
            } else {
                result.backendError = downSyncResult.backendError;
            }

            return result;
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            String message;

            // Returning here also skips the listener, so callers get no callback when the activity
            // has died during the sync.
            if (!Util.isActivityAlive(this.activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    message = Log.getStackTraceString(e);
                }
            }
            AlertDialog.Builder b = new AlertDialog.Builder(activity);
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Only failures produce an alert; the error code is appended in parentheses, and
            // PERMISSION_ERROR adds a hint line below it.
            if (!result.isOK()) {
                String message2 = "";
                if (!TextUtils.isEmpty(result.getErrorCode())) {
                    message2 = " (" + result.getErrorCode() + ")";
                    if ("PERMISSION_ERROR".equals(result.getErrorCode())) {
                        message2 += "\n"+activity.getString(R.string.sync_baby_info_or_check_permission);
                    }
                }
                b.setMessage(Util.getStringFailedToSyncWithMessage(activity.getApplicationContext(), message2));
                b.show();
            }


            // Called after the alert is shown, with the same result whether the sync succeeded or
            // failed.
            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result);
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressDialog.setMessage(progress[0]);
        }
    }

    /**
     * Result of a download: numSuccess is the number of rows inserted, or -1 together with
     * backendError when the server request failed.
     */
    public static class DownSyncResult {
        public BackendError backendError;
        public int numSuccess;

        public DownSyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }
    }

    /**
     * Shared result of uploads and the full sync; numSuccess counts processed items and stays -1
     * when nothing has set it.
     */
    public static class SyncResult {
        public int numSuccess;
        public BackendError backendError;

        public SyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }

        public String getErrorCode() {
            if (backendError != null) {
                return backendError.getCode();
            }
            return null;
        }

        public String getErrorMessage() {
            if (backendError != null) {
                return backendError.getMessage();
            }
            return null;
        }

        /**
         * Needs both a non-negative count and no error, so a result left at -1 without an error
         * still counts as failed.
         */
        public boolean isOK() {
            return numSuccess >= 0 && backendError == null;
        }
    }

    /**
     * Sends one vaccine item's status to the backend and hands the outcome, the item's list id and
     * the server's returned item to OnFinish; the local database is not changed here.
     */
    public static class UpdateVaccineTask extends AsyncTask<VaccineListItem, String, SyncResult> {
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private OnFinish onFinish;
        private String vaccineListId;
        private VaccineItemResult vaccineResult;
        private boolean hasNetworkError;


        public interface OnFinish {
            void done(SyncResult result, String vaccineListId, VaccineItemResult vaccineItemResult);
        }

        public UpdateVaccineTask(Activity activity, OnFinish onFinish) {
            this.activity = activity;
            this.progressDialog = new ProgressDialog(activity);
            this.onFinish = onFinish;
            this.hasNetworkError = false;
        }


        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(VaccineListItem... updateList) {
            SyncResult syncResult = new SyncResult(-1);
            VaccineListItem vaccineListItem = updateList[0];
            // Saved in a field so onPostExecute can pass it to the callback even when the request
            // failed.
            vaccineListId = vaccineListItem.getVaccine_listId();

            publishProgress(activity.getString(R.string.doing_up_sync));

            BackendResult<VaccineItemResult> backResult = Vaccine.updateVaccineStatus(new VaccineUpdateParams(vaccineListItem));
            if (backResult.isOk()) {
                // A single update counts as one success; the server's copy of the item is kept for
                // the callback.
                syncResult.numSuccess = 1;
                syncResult.backendError = null;
                vaccineResult = backResult.getData();
            } else {
                BackendError backendError = backResult.getBackendError();
                syncResult.backendError = backendError;
                vaccineResult = null;

                String backendErrorCode = "";
                if (backendError != null) {
                    backendErrorCode = backendError.getCode();
                }

                // Network failures are logged and flagged in hasNetworkError, while the error
                // itself still reaches the callback through syncResult.
                if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(backendErrorCode)) {
                    Log.e(TAG, "Network error");
                    hasNetworkError = true;
                }
            }

            return syncResult;
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            // If the activity is gone, onFinish is not called at all.
            if (!Util.isActivityAlive(this.activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    String message = Log.getStackTraceString(e);
                }
            }
            onFinish.done(result, vaccineListId, vaccineResult);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            String message = "onProgressUpdate: " + progress[0];
            progressDialog.setMessage(progress[0]);
        }
    }

    public interface OnResultListener {
        void done(boolean result);
    }

    public interface DownSyncCallback {
        void done(DownSyncResult result);
    }

    public interface OnUpdatedVaccineInfo {
        void onUpdatedVaccineInfo(String vaccineListId, int vaccineIndex);
    }

    /**
     * Receives the upload progress as a whole percentage from 0 to 100.
     */
    public interface ProgressCallback {
        void onProgressUpdate(int progress);
    }

    public interface OnSyncFinishListener {
        void done(SyncResult result);
    }

    /**
     * Loads the first-sync map from the store when present; when nothing is stored, it starts with
     * one false entry keyed by the current baby id alone.
     */
    private VaccineRecordSyncManager(Context ctx) {
        mCtx = ctx;
        mPref = BackendApi.getSharedPreferences();

        mFirstSyncDoneMap = new HashMap<String, Boolean>();
        String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        String jsonStr = BackendApi.getStringFromStore(PREF_KEY_FIRST_SYNC_DONE_MAP);
        if (jsonStr == null) {
            mFirstSyncDoneMap.put(currentBabyId, false);
        } else {
            mFirstSyncDoneMap = new Gson().fromJson(jsonStr, new TypeToken<HashMap<String, Boolean>>() {}.getType());
        }
    }

    /**
     * Returns null and logs an error until init has been called.
     */
    public static synchronized VaccineRecordSyncManager getInstance() {
        if (sInstance == null) {
            Log.e(TAG, "getInstance() failed!!!");
        }

        return sInstance;
    }

    /**
     * Only the first call creates the instance; later calls, even with another context, change
     * nothing.
     */
    public static synchronized void init(Context ctx) {
        if (sInstance == null) {
            sInstance = new VaccineRecordSyncManager(ctx);
        }
    }

    /**
     * Drops the whole vaccine table and forgets every first-sync flag, so getFirstSyncDone returns
     * false for every pair afterwards.
     */
    public void clear() {
        VaccineDatabaseHelper dbHelper = VaccineDatabaseHelper.getInstance(mCtx);
        dbHelper.dropTable();

        removeFirstSyncDoneAll();
    }

    private void removeFirstSyncDoneAll() {
        if (mFirstSyncDoneMap != null) {
            mFirstSyncDoneMap.clear();
        }

        SharedPreferences pref = BackendApi.getSharedPreferences();
        pref.edit().remove(PREF_KEY_FIRST_SYNC_DONE_MAP).apply();
    }

    /**
     * Joins the two ids with an underscore; a null id becomes the text "null" in the key.
     */
    public String getFirstSyncDoneKey(String babyId, String listId) {
        return String.format("%s_%s", babyId, listId);
    }

    /**
     * A key missing from memory triggers a reload of the whole stored map, which replaces the
     * in-memory one; if nothing is stored, false is cached and returned, and a key still missing
     * after reloading also yields false.
     */
    public boolean getFirstSyncDone(String babyId, String listId) {
        String firstSyncDoneKey = getFirstSyncDoneKey(babyId, listId);
        if (!mFirstSyncDoneMap.containsKey(firstSyncDoneKey)) {
            String jsonStr = BackendApi.getStringFromStore(PREF_KEY_FIRST_SYNC_DONE_MAP);
            if (jsonStr == null) {
                mFirstSyncDoneMap.put(firstSyncDoneKey, false);
                return false;
            } else {
                mFirstSyncDoneMap = new Gson().fromJson(jsonStr, new TypeToken<HashMap<String, Boolean>>() {}.getType());
            }
        }

        if (mFirstSyncDoneMap.containsKey(firstSyncDoneKey)) {
            return mFirstSyncDoneMap.get(firstSyncDoneKey);
        }

        return false;
    }

    /**
     * A null baby id is ignored; otherwise the flag is set and the entire map is serialized back
     * to the store, so the stored copy holds every true entry.
     */
    private void setFirstSyncDone(String babyId, String listId) {
        if (babyId != null) {
            String firstSyncDoneKey = getFirstSyncDoneKey(babyId, listId);
            mFirstSyncDoneMap.put(firstSyncDoneKey, true);
            BackendApi.putStringToStore(PREF_KEY_FIRST_SYNC_DONE_MAP, new Gson().toJson(mFirstSyncDoneMap,
                    new TypeToken<Map<String, Boolean>>(){}.getType()));
        }
    }

    /**
     * Reads all dirty rows of the baby, then uploads them one at a time and marks each clean in
     * the database once the server accepts it. It stops at the first server error, setting
     * backendError, or at the first local update that fails, without an error; numSuccess is the
     * number of rows handled before stopping, and 0 when there were no dirty rows.
     */
    private SyncResult upSyncOneRequest(String babyId, OnUpdatedVaccineInfo onUpdatedVaccineInfoCallback) {
        SyncResult result = new SyncResult(-1);
        VaccineDatabaseHelper dbHelper = VaccineDatabaseHelper.getInstance(mCtx);

        Cursor cursor = dbHelper.getCursorOfDirtyItems(babyId, 0);
        if (cursor != null) {
            ArrayList<VaccineRecordItem> rows = new ArrayList<VaccineRecordItem>();
            while (cursor.moveToNext()) {
                VaccineRecordItem data = dbHelper.getVaccineItem(cursor);
                rows.add(data);
            }
            cursor.close();

            if (rows.size() == 0) {
                result.numSuccess = 0;
                return result;
            }

            int successCount = 0;
            for (int i = 0; i < rows.size(); i++) {
                VaccineRecordItem item = rows.get(i);
                String vaccineListId = item.getVaccine_listId();

                String m = "Try updating insertItemList[" + i + "]";

                BackendResult<VaccineItemResult> backendResult = Vaccine.updateVaccineStatus(new VaccineUpdateParams(item));

                if (backendResult.isOk()) {
                    VaccineItemResult vaccineItemResult = backendResult.getData();
                    m = "Update Vaccine Info = " + vaccineItemResult.toString();
                    // The row is located with the baby and index from the server response but with
                    // the list id from the local row, and 0 is written as its new dirty value.
                    if (dbHelper.updateDirty(vaccineItemResult.getBaby_oid(),
                            vaccineListId,
                            vaccineItemResult.getVaccine_id(),
                            vaccineItemResult.getVaccine_index(), 0)) {
                        successCount++;
                        m = "item(listId_" + vaccineListId + ", vaccineId_" + item.getVaccine_id() + ", index_" + item.getIndex() + ") was updated to local db";
                    } else {
                        m = "item(listId_" + vaccineListId + ", vaccineId_" + item.getVaccine_id() + ", index_" + item.getIndex() + ") ERROR!!";
                        break;
                    }
                } else {
                    Log.e(TAG, "UpdateVaccine api error! : " + backendResult.getBackendError().getMessage());
                    result.backendError = backendResult.getBackendError();
                    break;
                }
            }
            result.numSuccess = successCount;

        } else {
            Log.e(TAG, "cannot get Cursor data");
            // A missing cursor is reported as LOCAL_DB_ERROR with numSuccess left at -1.
            result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database");

            return result;
        }

        return result;
    }

    /**
     * Runs upSync on a new plain thread and calls the listener from that thread, not the UI
     * thread; the listener must not be null.
     */
    public void upSyncInBackground(final String babyId,
                            final OnSyncFinishListener onSyncFinishListener,
                            final OnUpdatedVaccineInfo onUpdatedVaccineInfoCallback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (VaccineRecordSyncManager.sSyncLock) {
                    SyncResult result = upSync(babyId, null, onUpdatedVaccineInfoCallback);
                    onSyncFinishListener.done(result);
                }
            }
        });
        t.start();
    }

    public SyncResult upSync(String babyId) {
        return upSync(babyId, null, null);
    }

    /**
     * Counts dirty rows once to get the total for progress, then calls upSyncOneRequest repeatedly
     * while the helper still reports dirty rows. Each round adds its count, and a round that
     * processes nothing is returned as it stands, with its error if any; when no dirty rows are
     * left, numSuccess is the total uploaded, and with no dirty rows at the start it is 0.
     */
    private SyncResult upSync(String babyId,
                              ProgressCallback progressCallback,
                              OnUpdatedVaccineInfo onUpdatedVaccineInfoCallback) {
        String m, n;
        synchronized (sSyncLock) {

            SyncResult result = new SyncResult(-1);
            VaccineDatabaseHelper dbHelper = VaccineDatabaseHelper.getInstance(mCtx);
            int currentSuccessCount = 0;

            Cursor cursorCount = dbHelper.getCursorOfDirtyItems(babyId, 0);
            int totalItemCount = cursorCount.getCount();
            cursorCount.close();
            m = "upSync(): totalItemCount = " + totalItemCount;

            if (totalItemCount <= 0) {
                result.numSuccess = 0;
                return result;
            }

            // Upload dirty items until none are left or a request fails
            while (true) {
                cursorCount = dbHelper.getCursorOfDirtyItems(babyId, 1);
                if (cursorCount != null) {
                    int dirtyItemCount = cursorCount.getCount();
                    cursorCount.close();

                    if (dirtyItemCount > 0) {
                        m = "---------- upSync begin (total: " + totalItemCount + ") ---------";
                        result = upSyncOneRequest(babyId, onUpdatedVaccineInfoCallback);
                        m = "---------- upSync result: " + result.numSuccess + " ---------";
                        if (result.numSuccess > 0) {
                            currentSuccessCount += result.numSuccess;
                            // Integer percentage of the starting total, for example 3 of 8 rows
                            // gives 300 / 8 = 37.
                            final int progress = (currentSuccessCount*100)/totalItemCount;
                            final String progressMessage = String.format("Progress: %02d percent.", progress);
                            n = progressMessage;
                            if (progressCallback != null) {
                                progressCallback.onProgressUpdate(progress);
                            }
                        } else {
                            return result;
                        }

                    } else {
                        break;
                    }

                } else {
                    Log.e(TAG, "cannot get Cursor data");
                    result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database");

                    return result;
                }
            }

            result.numSuccess = currentSuccessCount;
            return result;
        }
    }

    /**
     * Holds sSyncLock so a download cannot interleave with an upload, and always asks for a
     * refresh, which first deletes locally synced rows.
     */
    public DownSyncResult downSyncRefresh(String babyId, String listId) {
        synchronized (sSyncLock) {
            DownSyncResult result = downSyncOneRequest(babyId, listId, true);
            return result;
        }
    }

    /**
     * Fetches the server's items for one baby and list and merges them into the local table, and
     * returns the number of rows inserted; a failed request returns -1 with the backend error and
     * leaves the database untouched.
     */
    private DownSyncResult downSyncOneRequest(String babyId, String vaccineListId, boolean refresh) {
        DownSyncResult result= new DownSyncResult(-1);
        VaccineDatabaseHelper dbHelper = VaccineDatabaseHelper.getInstance(mCtx);

        BackendResult<VaccineItemResult[]> getVaccineStatusResult =
                Vaccine.getVaccineStatusList(babyId, vaccineListId);
        if (getVaccineStatusResult.isOk()) {
            VaccineItemResult[] vaccineItemResultList =
                    getVaccineStatusResult.getData();
            String m;

            if (refresh) {
                // Runs before the merge loop, so the existence checks below only see rows that
                // deleteSyncedItems left in place.
                int deleted = dbHelper.deleteSyncedItems(babyId, vaccineListId);
                m = deleted + " synced items deleted!";
            }

            // An empty server list still counts as a completed first sync, with 0 rows inserted.
            if (vaccineItemResultList == null || vaccineItemResultList.length == 0) {
                // no data in server
                setFirstSyncDone(babyId, vaccineListId);
                result.numSuccess = 0;
                return result;
            }

            ArrayList<VaccineRecordItem> vaccineRecordItemArrayList = new ArrayList<VaccineRecordItem>();

            for (VaccineItemResult vaccineItemResult : vaccineItemResultList) {
                m = String.format("Vaccine: %s",vaccineItemResult.toString());
                if (!dbHelper.isExist(vaccineItemResult.getBaby_oid(),
                                       vaccineListId,
                                        vaccineItemResult.getVaccine_id(),
                                        vaccineItemResult.getVaccine_index())) {
                    // Server items are stored with alarm status turned into "none" and the alarm
                    // time set to 0, so no local alarm is assumed for them.
                    if ("alarm".equals(vaccineItemResult.getStatus())) {
                        vaccineItemResult.setStatus("none");
                        vaccineItemResult.setAlarm_millis(0);
                    }
                    vaccineRecordItemArrayList.add(toVaccineRecordItem(vaccineListId, vaccineItemResult));
                } else {
                    VaccineRecordItem existItem = dbHelper.getVaccineItem(
                            vaccineItemResult.getBaby_oid(),
                                    vaccineListId,
                                    vaccineItemResult.getVaccine_id(),
                                    vaccineItemResult.getVaccine_index()
                    );

                    if (existItem != null) {
                        VaccineRecordItem newItem = toVaccineRecordItem(vaccineListId, vaccineItemResult);
                        m = "is equal? " + existItem.equalVaccine(newItem) +
                                ", newUpdated:" + newItem.getUpdatedAt() + ", existUpdated:" + existItem.getUpdatedAt();
                        if (!existItem.equalVaccine(newItem)) {
                            // The server copy wins when it differs and its timestamp is the same
                            // or newer; for example, server 1200 seconds becomes 1,200,000 ms and
                            // replaces a local row stamped 1,100,000 ms, while an older server
                            // copy leaves the local row unchanged.
                            if (newItem.getUpdatedAt() >= existItem.getUpdatedAt()) {
                                // remove local alarm
                                if ("alarm".equals(newItem.getStatus())) {
                                    newItem.setStatus("none");
                                    newItem.setAlarmMillis(0);
                                }
                                // The old row's alarm is cancelled before the row is deleted,
                                // because the replacement row carries no alarm.
                                AlarmVaccine.cancelAlarm(mCtx, new VaccineAlarmItem(existItem));
                                // delete
                                dbHelper.deleteEvent(existItem);
                                vaccineRecordItemArrayList.add(newItem);
                            }
                        }
                    }
                }
            }

            // All new and replacing rows are written in one bulk insert after the loop.
            dbHelper.bulkInsert(vaccineRecordItemArrayList);
            result.numSuccess = vaccineRecordItemArrayList.size();

            // The count is the list size and never negative here, so every successful download
            // marks the first sync as done.
            if (result.numSuccess >= 0) {
                setFirstSyncDone(babyId, vaccineListId);
            }

        } else {
            result.backendError = getVaccineStatusResult.getBackendError();
        }

        return result;
    }

    /**
     * Builds a new local row with id -1; the server's shot, alarm and update times are in seconds
     * and are multiplied by 1000 into milliseconds, for example 1500 becomes 1,500,000.
     */
    public VaccineRecordItem toVaccineRecordItem(String vaccineListId, VaccineItemResult vaccineItemResult) {
        VaccineRecordItem item = new VaccineRecordItem(
                -1L,
                vaccineItemResult.getBaby_oid(),
                vaccineListId,
                vaccineItemResult.getVaccine_id(),
                vaccineItemResult.getVaccine_index(),
                vaccineItemResult.getStatus(),
                vaccineItemResult.getMemo(),
                (long)vaccineItemResult.getShot_millis()*1000,
                (long)vaccineItemResult.getAlarm_millis()*1000,
                (long)vaccineItemResult.getUpdated_at()*1000
                        );

        return item;
    }

    /**
     * AsyncTask.execute must be called on the UI thread; a new task is created on each call
     * because a task instance can run only once.
     */
    public void runSyncTask(Activity activity, String currentBabyId, String vaccineListId) {
        SyncTask task = new SyncTask(activity, currentBabyId, vaccineListId);
        task.execute();
    }

    public void runSyncTask(final Activity activity,
                            final String currentBabyId,
                            final String vaccineListId,
                            final OnSyncFinishListener onSyncFinishListener) {
        SyncTask task = new SyncTask(activity, currentBabyId, vaccineListId, onSyncFinishListener);
        task.execute();
    }

    /**
     * Static, so it can run without the singleton; the task's callback is called from
     * onPostExecute on the UI thread.
     */
    public static void runUpdateTask(Activity activity,
                                     VaccineListItem vaccineListItem,
                                     final UpdateVaccineTask.OnFinish onFinish) {
        UpdateVaccineTask updateVaccineTask = new UpdateVaccineTask(activity, onFinish);
        updateVaccineTask.execute(vaccineListItem);
    }
}

package obvetra.application.evvolin.backend.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.DiaryRecord;
import obvetra.application.evvolin.backend.model.DiaryRecordListResult;
import obvetra.application.evvolin.backend.model.DiaryRecordResult;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.RecentDiaryRecordResult;
import obvetra.application.evvolin.data.DiaryRecordItem;
import obvetra.application.evvolin.data.RelationProvider;
import obvetra.application.evvolin.db.DiaryDatabaseHelper;
import obvetra.application.evvolin.db.GrowthDBOpenHelper;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * Syncs the local growth-diary table with the server. Pages are read newest first; the next key
 * of each baby and whether its first page was read are kept in the preferences.
 */
public class DiaryRecordSyncManager {
    public static final String TAG = "DiarySyncMgr";
    public static final int LIMIT_COUNT_FOR_REFRESH_REQUEST = 20;
    public static final int LIMIT_COUNT_FOR_NEXT_REQUEST = 20;
    public static final String PREF_KEY_FIRST_SYNC_DONE_MAP = "pref_key_first_sync_done_map_for_diary";
    public static final String PREF_KEY_NEXT_KEY_MAP = "pref_key_next_key_map_for_diary";
    public static final String PREF_KEY_LEGACY_DB_IMPORTED = "pref_key_legacy_diary_db_imported";
    /**
     * image_num of a row whose image was exported to local storage by the pre-account app. Such
     * an image is not on the server.
     */
    private static final long IMAGE_NUM_EXPORTED_LOCAL_IMAGE = -100L;
    private static DiaryRecordSyncManager sInstance;
    private static Context mCtx;
    private static SharedPreferences mPref;
    private HashMap<String, Boolean> mFirstSyncDoneMap;
    /**
     * Next key per baby. A baby whose first page was read but has no entry has no further page.
     */
    private HashMap<String, String> mNextKeyMap;
    /**
     * Shared monitor for uploads and downloads, so they never interleave.
     */
    public static final Object sSyncLock[] = new Object[0];

    private static class SyncTask extends AsyncTask<Void, String, SyncResult> {
        private Activity activity;
        private ProgressDialog progressDialog;
        private String currentBabyId;
        private boolean isNotParent;
        private OnSyncFinishListener onSyncFinishListener;

        public SyncTask(Activity activity,
                        String currentBabyId,
                        boolean isNotParent,
                        OnSyncFinishListener onSyncFinishListener) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            this.isNotParent = isNotParent;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is skipped for a dead activity, but doInBackground still runs.
            if (!Util.isActivityAlive(this.activity)) {
                return;
            }
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * A caregiver's relation may have changed on the server, so the baby is read again first.
         * Without read permission nothing is synced and PERMISSION_ERROR is reported; with read
         * permission only, the upload is skipped. Local changes are uploaded before the refresh,
         * and a failed upload skips the download.
         */
        @Override
        protected SyncResult doInBackground(Void... params) {
            SyncResult result = new SyncResult(-1);
            DiaryRecordSyncManager syncManager = DiaryRecordSyncManager.getInstance();

            boolean writable = true;
            if (isNotParent) {
                BabyListManager.getInstance().refreshBaby(currentBabyId, false);
                BabyListItem babyListItem = BabyListManager.getInstance().getBabyListItem(currentBabyId, false);
                String permission = babyListItem == null ? null : babyListItem.getMyDiaryPermission();
                if (!RelationProvider.isReadableDiary(permission)) {
                    result.backendError = new BackendError(BackendApi.ResponseErrorCode.PERMISSION_ERROR,
                            "No permission to read the diary");
                    return result;
                }
                writable = RelationProvider.isWriableDiary(permission);
            }

            if (writable) {
                publishProgress(activity.getString(R.string.doing_up_sync));
                result = syncManager.upSync(currentBabyId, null, null);
                if (!result.isOK()) {
                    return result;
                }
            }

            publishProgress(activity.getString(R.string.doing_down_sync));
            SyncResult downSyncResult = syncManager.downSyncRefresh(currentBabyId, LIMIT_COUNT_FOR_REFRESH_REQUEST);
            // On success, the down-sync count replaces the upload count. On failure, the backend
            // error makes isOK false.
            if (downSyncResult.numSuccess >= 0) {
                result.numSuccess = downSyncResult.numSuccess;
            } else {
                result.backendError = downSyncResult.backendError;
            }

            return result;
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            // If the activity is gone, nothing is shown and onSyncFinishListener is not called.
            if (!Util.isActivityAlive(this.activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            // Only failure shows a dialog. A caregiver who lost the permission gets none; the
            // caller handles that case. The listener below runs for both success and failure.
            if (!result.isOK()
                    && !(isNotParent && BackendApi.ResponseErrorCode.PERMISSION_ERROR.equals(result.getErrorCode()))) {
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                String message2 = "";
                if (!TextUtils.isEmpty(result.getErrorCode())) {
                    message2 = " (" + result.getErrorCode() + ")";
                    if (BackendApi.ResponseErrorCode.PERMISSION_ERROR.equals(result.getErrorCode())) {
                        message2 += "\n" + activity.getString(R.string.sync_baby_info_or_check_permission);
                    }
                }
                b.setMessage(Util.getStringFailedToSyncWithMessage(activity.getApplicationContext(), message2));
                b.show();
            }

            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result);
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // This runs on the UI thread and replaces the dialog text with the latest stage.
            progressDialog.setMessage(progress[0]);
        }
    }

    /**
     * One server change for one diary row, run with execute(new ArrayList[]{null}). On success the
     * given item is handed back for the local update: CHANGE_SHARE sends the item's shared scope
     * and share type (a row never uploaded is created on the server with them), DELETE removes it
     * from the server (a row never uploaded needs no request).
     */
    public static class DiaryRecordTask extends AsyncTask<ArrayList, Void, Boolean> {
        private Activity activity;
        private ProgressDialog progressDialog;
        private DiaryRecordItem item;
        private Action action;
        private OnFinish onFinish;
        private BackendError backendError;

        public enum Action {
            CREATE,
            UPDATE,
            CHANGE_SHARE,
            DELETE
        }

        public interface OnFinish {
            void done(boolean ok, DiaryRecordItem item);
        }

        public DiaryRecordTask(Activity activity, DiaryRecordItem item, Action action, OnFinish onFinish) {
            this.activity = activity;
            this.item = item;
            this.action = action;
            this.onFinish = onFinish;
            this.progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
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
        protected Boolean doInBackground(ArrayList... params) {
            synchronized (sSyncLock) {
                if (action == Action.DELETE) {
                    if (TextUtils.isEmpty(item.getDiaryId())) {
                        return true;
                    }
                    BackendResult<Void> result = Diary.deleteDiaryRecord(item.getDiaryId(), item.getBabyId());
                    backendError = result.getBackendError();
                    return result.isOk();
                }

                // CREATE, UPDATE or CHANGE_SHARE: an entry the server does not have yet is created
                if (TextUtils.isEmpty(item.getDiaryId())) {
                    BackendResult<String> result = Diary.createDiaryRecord(toDiaryRecord(item));
                    if (!result.isOk()) {
                        backendError = result.getBackendError();
                        return false;
                    }
                    item.setDiaryId(result.getData());
                    item.setDirty(0);
                    return true;
                }
                if (action == Action.UPDATE) {
                    BackendResult<Void> result = Diary.updateDiaryRecord(toDiaryRecord(item));
                    backendError = result.getBackendError();
                    if (result.isOk()) {
                        item.setDirty(0);
                    }
                    return result.isOk();
                }
                BackendResult<Void> result = Diary.changeSharedScope(item.getDiaryId(), item.getBabyId(),
                        item.getSharedScope(), item.getShareType());
                backendError = result.getBackendError();
                return result.isOk();
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // onFinish is skipped if the activity is gone.
            if (!Util.isActivityAlive(this.activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            if (!ok) {
                BackendApi.defaultCheckErrorAndToast(activity, backendError);
            }
            onFinish.done(ok, item);
        }
    }

    /**
     * numSuccess is -1 on failure, otherwise the number of records received. nextKey is the key of
     * the following page, or null at the end.
     */
    public static class DownSyncResult {
        public BackendError backendError;
        public int numSuccess;
        public String nextKey;

        public DownSyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }
    }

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
         * Success needs a non-negative count and no backend error. A count of 0 is OK.
         */
        public boolean isOK() {
            return numSuccess >= 0 && backendError == null;
        }
    }

    public interface OnResultListener {
        void done(boolean result);
    }

    public interface DownSyncCallback {
        void done(DownSyncResult result);
    }

    /**
     * Told about every row that upSync has uploaded, with the server id now stored in the row.
     */
    public interface OnUpdatedDiaryRecord {
        void onUpdatedDiaryRecord(long rowId, String diaryId);
    }

    public interface ProgressCallback {
        void onProgressUpdate(int progress);
    }

    public interface OnSyncFinishListener {
        void done(SyncResult result);
    }

    private DiaryRecordSyncManager(Context ctx) {
        mCtx = ctx;
        mPref = BackendApi.getSharedPreferences();

        Gson gson = new Gson();
        mFirstSyncDoneMap = new HashMap<String, Boolean>();
        String jsonStr = BackendApi.getStringFromStore(PREF_KEY_FIRST_SYNC_DONE_MAP);
        if (jsonStr != null) {
            mFirstSyncDoneMap = gson.fromJson(jsonStr, new TypeToken<HashMap<String, Boolean>>() {}.getType());
        }
        mNextKeyMap = new HashMap<String, String>();
        jsonStr = BackendApi.getStringFromStore(PREF_KEY_NEXT_KEY_MAP);
        if (jsonStr != null) {
            mNextKeyMap = gson.fromJson(jsonStr, new TypeToken<HashMap<String, String>>() {}.getType());
        }
    }

    /**
     * This returns null until init has run, so callers must call init first.
     */
    public static synchronized DiaryRecordSyncManager getInstance() {
        if (sInstance == null) {
            Log.e(TAG, "getInstance() failed!!!");
        }

        return sInstance;
    }

    /**
     * Only the first call creates the instance. Later contexts are ignored.
     */
    public static synchronized void init(Context ctx) {
        if (sInstance == null) {
            sInstance = new DiaryRecordSyncManager(ctx);
        }
    }

    /**
     * Called on logout: local rows, the pattern cache, the paging state and the stored diary
     * timestamps are all dropped.
     */
    public void clearDiaryData() {
        synchronized (sSyncLock) {
            DiaryDatabaseHelper.getInstance(mCtx).createDatabase(true);

            synchronized (this) {
                mFirstSyncDoneMap.clear();
                mNextKeyMap.clear();
                mPref.edit().remove(PREF_KEY_FIRST_SYNC_DONE_MAP).remove(PREF_KEY_NEXT_KEY_MAP).apply();
            }

            Diary.clearTimeStamp();
        }
    }

    private void putFirstSyncDoneMapToStore() {
        BackendApi.putStringToStore(PREF_KEY_FIRST_SYNC_DONE_MAP, new Gson().toJson(mFirstSyncDoneMap,
                new TypeToken<HashMap<String, Boolean>>() {}.getType()));
    }

    private void putNextKeyMapToStore() {
        BackendApi.putStringToStore(PREF_KEY_NEXT_KEY_MAP, new Gson().toJson(mNextKeyMap,
                new TypeToken<HashMap<String, String>>() {}.getType()));
    }

    private synchronized boolean getFirstSyncDone(String babyId) {
        Boolean done = mFirstSyncDoneMap.get(babyId);
        return done != null && done;
    }

    private synchronized void setFirstSyncDone(String babyId) {
        mFirstSyncDoneMap.put(babyId, true);
        putFirstSyncDoneMapToStore();
    }

    /**
     * After this the baby counts as never synced, so hasNextData is true again.
     */
    public synchronized void removeFirstSyncDone(String babyId) {
        mFirstSyncDoneMap.remove(babyId);
        putFirstSyncDoneMapToStore();
    }

    public synchronized void removeSavedNextKey(String babyId) {
        mNextKeyMap.remove(babyId);
        putNextKeyMapToStore();
    }

    /**
     * The key of the next page to read for the baby, or null when there is none (or no page was
     * read yet).
     */
    public synchronized String getSavedNextKey(String babyId) {
        return mNextKeyMap.get(babyId);
    }

    /**
     * True until the first page of the baby was read, and afterwards while the server reported a
     * further page.
     */
    public boolean hasNextData(String babyId) {
        if (!getFirstSyncDone(babyId)) {
            return true;
        }
        return getSavedNextKey(babyId) != null;
    }

    /**
     * True while a pre-account diary database exists and has not been imported yet.
     */
    public boolean needImportLegacyDatabase() {
        return mCtx.getDatabasePath(GrowthDBOpenHelper.DB_NAME).exists()
                && !mPref.getBoolean(PREF_KEY_LEGACY_DB_IMPORTED, false);
    }

    /**
     * Uploads the pre-account diary database, which the server adds to the account, and then
     * reads the newest entries of the current baby back into the local table. Returns false when
     * there is no legacy database or the upload fails.
     */
    public boolean importLegacyDiaryDatabase() {
        File legacyDb = mCtx.getDatabasePath(GrowthDBOpenHelper.DB_NAME);
        if (!legacyDb.exists()) {
            Log.e(TAG, "no legacy diary database");
            return false;
        }

        BackendResult<Void> result = BackendApi.uploadLegacyDbFile(BackendApi.LEGACY_DB_TYPE_DIARY, legacyDb);
        if (!result.isOk()) {
            Log.e(TAG, "legacy diary database upload error: " + result.getBackendError().getMessage());
            return false;
        }
        mPref.edit().putBoolean(PREF_KEY_LEGACY_DB_IMPORTED, true).apply();

        String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        if (currentBabyId != null) {
            downSyncRefresh(currentBabyId, LIMIT_COUNT_FOR_REFRESH_REQUEST);
        }
        return true;
    }

    /**
     * Uploads the dirty rows of every baby in the baby list. The progress callback gets the percentage of rows
     * done.
     */
    public SyncResult upSync(ProgressCallback progressCallback, OnUpdatedDiaryRecord onUpdatedDiaryRecordCallback) {
        return upSync(null, progressCallback, onUpdatedDiaryRecordCallback);
    }

    /**
     * Uploads the dirty rows of one baby (of every listed baby when babyId is null) one by one: rows
     * without a server id are created, the others updated. Each uploaded row gets its server id
     * and is marked clean. The first failed request or local update stops the rest; numSuccess
     * then holds the rows done before it and backendError is set.
     */
    private SyncResult upSync(String babyId,
                              ProgressCallback progressCallback,
                              OnUpdatedDiaryRecord onUpdatedDiaryRecordCallback) {
        synchronized (sSyncLock) {
            SyncResult result = new SyncResult(-1);
            DiaryDatabaseHelper dbHelper = DiaryDatabaseHelper.getInstance(mCtx);

            ArrayList<DiaryRecordItem> rows = new ArrayList<DiaryRecordItem>();
            if (babyId != null) {
                rows.addAll(dbHelper.getDirtyItems(babyId));
            } else if (BabyListManager.getInstance().getBabyListItems() != null) {
                for (BabyListItem babyListItem : BabyListManager.getInstance().getBabyListItems()) {
                    rows.addAll(dbHelper.getDirtyItems(babyListItem.getBabyId()));
                }
            }

            int totalItemCount = rows.size();
            if (totalItemCount == 0) {
                result.numSuccess = 0;
                return result;
            }

            int successCount = 0;
            for (DiaryRecordItem item : rows) {
                String diaryId = item.getDiaryId();
                if (TextUtils.isEmpty(diaryId)) {
                    BackendResult<String> createResult = Diary.createDiaryRecord(toDiaryRecord(item));
                    if (!createResult.isOk()) {
                        Log.e(TAG, "createDiaryRecord api error! : " + createResult.getBackendError().getMessage());
                        result.backendError = createResult.getBackendError();
                        break;
                    }
                    diaryId = createResult.getData();
                } else {
                    BackendResult<Void> updateResult = Diary.updateDiaryRecord(toDiaryRecord(item));
                    if (!updateResult.isOk()) {
                        Log.e(TAG, "updateDiaryRecord api error! : " + updateResult.getBackendError().getMessage());
                        result.backendError = updateResult.getBackendError();
                        break;
                    }
                }

                if (!updateSyncedItem(dbHelper, item, diaryId)) {
                    Log.e(TAG, "item(rowId_" + item.getRowId() + ") was uploaded but not updated in local db");
                    result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while writing database");
                    break;
                }

                successCount++;
                if (onUpdatedDiaryRecordCallback != null) {
                    onUpdatedDiaryRecordCallback.onUpdatedDiaryRecord(item.getRowId(), diaryId);
                }
                if (progressCallback != null) {
                    progressCallback.onProgressUpdate((successCount * 100) / totalItemCount);
                }
            }

            result.numSuccess = successCount;
            return result;
        }
    }

    /**
     * Stores the server id in the uploaded row, read again from the table. The row is marked clean
     * only if it was not edited while the upload ran (same updatedAt); an edited row stays dirty
     * and is uploaded as an update next time. A row deleted meanwhile needs nothing.
     */
    private boolean updateSyncedItem(DiaryDatabaseHelper dbHelper, DiaryRecordItem uploadedItem, String diaryId) {
        DiaryRecordItem currentItem = dbHelper.getEventData(uploadedItem.getBabyId(), uploadedItem.getRowId());
        if (currentItem == null) {
            return true;
        }
        currentItem.setDiaryId(diaryId);
        if (currentItem.getUpdatedAt() == uploadedItem.getUpdatedAt()) {
            currentItem.setDirty(0);
        }
        return dbHelper.updateEvent(currentItem) > 0;
    }

    /**
     * Replaces the synced rows of the baby with the newest page of at most limit entries.
     * numSuccess is the number of entries received.
     */
    public SyncResult downSyncRefresh(String babyId, int limit) {
        synchronized (sSyncLock) {
            return toSyncResult(downSyncOneRequest(babyId, limit, true));
        }
    }

    /**
     * Reads the page after the last one read for the baby. With no further page this returns 0
     * without a request.
     */
    public SyncResult downSyncNext(String babyId) {
        synchronized (sSyncLock) {
            return toSyncResult(downSyncOneRequest(babyId, LIMIT_COUNT_FOR_NEXT_REQUEST, false));
        }
    }

    private SyncResult toSyncResult(DownSyncResult downSyncResult) {
        SyncResult result = new SyncResult(downSyncResult.numSuccess);
        result.backendError = downSyncResult.backendError;
        return result;
    }

    /**
     * The callback runs on the new thread, not the main thread, and must not be null.
     */
    public void downSyncNextInBackground(final String babyId, final DownSyncCallback downSyncCallback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                DownSyncResult result;
                synchronized (sSyncLock) {
                    result = downSyncOneRequest(babyId, LIMIT_COUNT_FOR_NEXT_REQUEST, false);
                }
                downSyncCallback.done(result);
            }
        });
        t.start();
    }

    /**
     * Reads one page of entries dated up to targetEndMillis into the pattern-cache table, starting
     * at nextKey (the first page for null). The saved paging state of the main list is not
     * touched. The callback runs on the new thread and gets the key of the following page.
     */
    public void patternDownSyncNextInBackground(final String babyId,
                                                final long targetEndMillis,
                                                final String nextKey,
                                                final DownSyncCallback downSyncCallback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                DownSyncResult result = new DownSyncResult(-1);
                synchronized (sSyncLock) {
                    DiaryDatabaseHelper dbHelper = DiaryDatabaseHelper.getInstance(mCtx);
                    BackendResult<DiaryRecordListResult> listResult = Diary.getDiaryRecord(babyId,
                            BackendUtil.getISO8601StringFromDate(targetEndMillis),
                            LIMIT_COUNT_FOR_NEXT_REQUEST, nextKey);
                    if (listResult.isOk()) {
                        DiaryRecordListResult diaryRecordListResult = listResult.getData();
                        DiaryRecordResult[] records = diaryRecordListResult.getDiaryRecordResults();
                        Gson gson = new Gson();
                        for (DiaryRecordResult record : records) {
                            DiaryRecordItem item = toDiaryRecordItem(babyId, gson.toJsonTree(record).getAsJsonObject());
                            dbHelper.insertEventToPatternData(item);
                        }
                        result.numSuccess = records.length;
                        result.nextKey = TextUtils.isEmpty(diaryRecordListResult.getNextId()) ? null
                                : diaryRecordListResult.getNextId();
                    } else {
                        result.backendError = listResult.getBackendError();
                    }
                }
                downSyncCallback.done(result);
            }
        });
        t.start();
    }

    /**
     * Asks the server whether the diary changed after the stored server timestamp. The listener
     * gets true for a "CHANGED" status and false otherwise, also on failure, on the main thread.
     */
    public void checkIfSyncNeededInBackground(final String babyId, final OnResultListener onResultListener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                BackendResult<RecentDiaryRecordResult> result =
                        Diary.getRecentDiaryStatus(babyId, Diary.getServerTimestampFromStore());
                final boolean needsSync = result.isOk() && result.getData() != null
                        && "CHANGED".equals(result.getData().getStatus());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResultListener.done(needsSync);
                    }
                });
            }
        });
        t.start();
    }

    /**
     * One page for the baby: the newest page on refresh, otherwise the page of the saved next
     * key. A refresh first deletes the synced rows of the baby. An entry already stored locally
     * replaces its synced copy, but a copy with local changes is kept until it is uploaded.
     */
    private DownSyncResult downSyncOneRequest(String babyId, int limit, boolean refresh) {
        DownSyncResult result = new DownSyncResult(-1);
        DiaryDatabaseHelper dbHelper = DiaryDatabaseHelper.getInstance(mCtx);

        String nextKey = null;
        if (!refresh) {
            if (!hasNextData(babyId)) {
                result.numSuccess = 0;
                return result;
            }
            nextKey = getSavedNextKey(babyId);
        }

        BackendResult<DiaryRecordListResult> listResult = Diary.getDiaryRecord(babyId, limit, nextKey);
        if (!listResult.isOk()) {
            result.backendError = listResult.getBackendError();
            return result;
        }

        DiaryRecordListResult diaryRecordListResult = listResult.getData();

        if (refresh) {
            int deleted = dbHelper.deleteSyncedItems(babyId);
        }

        Gson gson = new Gson();
        DiaryRecordResult[] records = diaryRecordListResult.getDiaryRecordResults();
        for (DiaryRecordResult record : records) {
            DiaryRecordItem item = toDiaryRecordItem(babyId, gson.toJsonTree(record).getAsJsonObject());
            DiaryRecordItem existItem = dbHelper.getEventData(babyId, item.getDiaryId());
            if (existItem == null) {
                dbHelper.insertEvent(item);
            } else if (existItem.getDirty() == 0) {
                item.setId(existItem.getRowId());
                dbHelper.updateEvent(item);
            }
        }

        result.numSuccess = records.length;
        result.nextKey = TextUtils.isEmpty(diaryRecordListResult.getNextId()) ? null
                : diaryRecordListResult.getNextId();
        synchronized (this) {
            if (result.nextKey == null) {
                mNextKeyMap.remove(babyId);
            } else {
                mNextKeyMap.put(babyId, result.nextKey);
            }
            putNextKeyMapToStore();
            setFirstSyncDone(babyId);
        }

        return result;
    }

    /**
     * Local growth text is the server desc; head, weight and height go into the growth object
     * with their units. Images are sent from the images JSON of the row, or from its single image
     * id; an image exported by the pre-account app is not on the server and is left out.
     */
    private static DiaryRecord toDiaryRecord(DiaryRecordItem item) {
        DiaryRecord diaryRecord = new DiaryRecord();
        if (!TextUtils.isEmpty(item.getDiaryId())) {
            diaryRecord.set_id(item.getDiaryId());
        }
        diaryRecord.setBaby_oid(item.getBabyId());
        diaryRecord.setDateAsISO8601(new Date(item.getDateMillis()));
        diaryRecord.setDesc(item.getGrowth());
        diaryRecord.setShared_scope(item.getSharedScope());
        diaryRecord.setShare_type(item.getShareType());

        GrowthData growthData = new GrowthData();
        if (item.getWeight() > 0) {
            growthData.setWeight(new GrowthData.ValueWithUnit(item.getWeight(), item.getWeightUnit()));
        }
        if (item.getHeight() > 0) {
            growthData.setHeight(new GrowthData.ValueWithUnit(item.getHeight(), item.getHeightUnit()));
        }
        if (item.getHead() > 0) {
            growthData.setHead(new GrowthData.ValueWithUnit(item.getHead(), item.getHeadSizeUnit()));
        }
        diaryRecord.setGrowth(growthData);

        Gson gson = new Gson();
        Image[] images = new Image[0];
        if (item.getImageNum() > 1 && !TextUtils.isEmpty(item.getImages())) {
            images = gson.fromJson(item.getImages(), Image[].class);
        } else if (item.getImageNum() != IMAGE_NUM_EXPORTED_LOCAL_IMAGE && !TextUtils.isEmpty(item.getImageId())) {
            JsonArray imageArray = new JsonArray();
            JsonObject image = new JsonObject();
            image.addProperty("_id", item.getImageId());
            imageArray.add(image);
            images = gson.fromJson(imageArray, Image[].class);
        }
        diaryRecord.setImages(images);

        return diaryRecord;
    }

    /**
     * The reverse of toDiaryRecord for one server entry given as its JSON. The row is clean; the
     * first image becomes image_id, image_num is the number of images and the whole list is kept
     * as images JSON.
     */
    private static DiaryRecordItem toDiaryRecordItem(String babyId, JsonObject record) {
        DiaryRecordItem item = new DiaryRecordItem();
        item.setDiaryId(JsonFields.getString(record, "_id"));
        item.setBabyId(babyId);
        String date = JsonFields.getString(record, "date");
        if (date != null) {
            Date dateValue = BackendUtil.getDateFromISO8601String(date);
            if (dateValue != null) {
                item.setDateMillis(dateValue.getTime());
            }
        }
        item.setGrowth(JsonFields.getString(record, "desc"));
        item.setSharedScope(JsonFields.getString(record, "shared_scope"));
        item.setShareType(JsonFields.getString(record, "share_type"));

        if (record.has("growth") && record.get("growth").isJsonObject()) {
            JsonObject growth = record.getAsJsonObject("growth");
            JsonObject weight = JsonFields.getObject(growth, "weight");
            if (weight != null) {
                item.setWeight((float) JsonFields.getDouble(weight, "value"));
                item.setWeightUnit(JsonFields.getString(weight, "unit"));
            }
            JsonObject height = JsonFields.getObject(growth, "height");
            if (height != null) {
                item.setHeight((float) JsonFields.getDouble(height, "value"));
                item.setHeightUnit(JsonFields.getString(height, "unit"));
            }
            JsonObject head = JsonFields.getObject(growth, "head");
            if (head != null) {
                item.setHead((float) JsonFields.getDouble(head, "value"));
                item.setHeadSizeUnit(JsonFields.getString(head, "unit"));
            }
        }

        JsonArray images = new JsonArray();
        if (record.has("images") && record.get("images").isJsonArray()) {
            images = record.getAsJsonArray("images");
        }
        item.setImageNum(images.size());
        if (images.size() > 0) {
            item.setImageId(JsonFields.getString(images.get(0).getAsJsonObject(), "_id"));
            item.setImages(images.toString());
        }
        item.setDirty(0);

        return item;
    }

    /**
     * Shows a progress dialog, uploads the local changes of the baby and reads its newest page.
     * AsyncTask.execute must be called on the main thread; the listener runs on the main thread.
     */
    public void runSyncTask(Activity activity,
                            String currentBabyId,
                            boolean isNotParent,
                            OnSyncFinishListener onSyncFinishListener) {
        SyncTask task = new SyncTask(activity, currentBabyId, isNotParent, onSyncFinishListener);
        task.execute();
    }
}

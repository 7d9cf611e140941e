package obvetra.application.evvolin.backend.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.Group.GroupingResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.data.SummaryHelper;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.GroupingBabySummary;
import obvetra.application.evvolin.ui.DailyItemEditor.TimeChangedHelper;

/**
 * Syncs the local activity table with the server, and runs the grouping report and its feedback.
 * The API class of the same package is named Activity too, so it is always written with its
 * package here; a plain Activity is android.app.Activity.
 */
public class ActivityRecordSyncManager {
    public static final String TAG = "ActivitySyncMgr";
    public static final int LIMIT_COUNT_FOR_REFRESH_REQUEST = 100;
    public static final int LIMIT_COUNT_FOR_NEXT_REQUEST = 100;
    /**
     * File name of the pre-account activity database in the app's database folder. It is sent to
     * the server under the same name.
     */
    public static final String LEGACY_DB_NAME = "evvolin.db";
    public static final String PREF_KEY_NEXT_CURSOR_MAP = "pref_key_next_cursor_map_for_activity";
    public static final String PREF_KEY_LEGACY_DB_IMPORTED = "pref_key_legacy_activity_db_imported";
    private static ActivityRecordSyncManager sInstance;
    private static Context mCtx;
    private static SharedPreferences mPref;
    /**
     * Paging cursor per baby for downSyncNext. A baby without an entry has no further page.
     */
    private HashMap<String, NextCursor> mNextCursorMap;
    /**
     * Shared monitor for upSync, downSyncRefresh and downSyncNext, so an upload and a download
     * never interleave.
     */
    public static final Object sSyncLock[] = new Object[0];

    private static class NextCursor {
        String next_id;
        Double next_ts;

        NextCursor(String nextId, Double nextTs) {
            this.next_id = nextId;
            this.next_ts = nextTs;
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

    /**
     * Fetches the grouping report of one baby and turns it into a GroupingBabySummary.
     */
    public static class GroupingTask extends AsyncTask<Void, Void, BackendResult<GroupingResult>> {
        private Activity activity;
        private ProgressDialog progressDialog;
        private String babyId;
        private int dayFromBirth;
        private OnGroupingFinishListener onGroupingFinishListener;

        public interface OnGroupingFinishListener {
            void onError(String errorCode);
            void onSuccess(String result, GroupingBabySummary summary);
        }

        public GroupingTask(Activity activity,
                            String babyId,
                            int dayFromBirth,
                            OnGroupingFinishListener onGroupingFinishListener) {
            this.activity = activity;
            this.babyId = babyId;
            this.dayFromBirth = dayFromBirth;
            this.progressDialog = new ProgressDialog(activity);
            this.onGroupingFinishListener = onGroupingFinishListener;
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

        /**
         * The chart runs from day 1 to GROUP_CHART_END_ARRANGE days past today, capped at
         * MAX_GROUP_CHART_DAY. The summary covers the last GROUP_SUMMARY_INTERVAL_DAY days up to
         * today. Day 0 (born today, or no birthday yet) is sent as day 1, since the server takes
         * only positive days and answers HAS_NO_BORN_DATA itself.
         */
        @Override
        protected BackendResult<GroupingResult> doInBackground(Void... params) {
            int day = Math.max(1, dayFromBirth);
            int chartEnd = Math.min(day + Group.GROUP_CHART_END_ARRANGE, Group.MAX_GROUP_CHART_DAY);
            int summaryEnd = day;
            int summaryStart = Math.max(1, summaryEnd - Group.GROUP_SUMMARY_INTERVAL_DAY + 1);

            return Group.getGroupingData(babyId, 1, chartEnd, summaryStart, summaryEnd);
        }

        @Override
        protected void onPostExecute(BackendResult<GroupingResult> result) {
            // If the activity is gone, nothing is shown and the listener is not called.
            if (!Util.isActivityAlive(this.activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            if (result.isOk()) {
                GroupingResult groupingResult = result.getData();
                onGroupingFinishListener.onSuccess(new Gson().toJson(groupingResult),
                        toGroupingBabySummary(groupingResult));
            } else {
                onGroupingFinishListener.onError(result.getBackendError().getCode());
            }
        }
    }

    /**
     * The server's feeding type breast_feeding or dried_milk marks a baby fed only that way; any
     * other value counts as mixed feeding.
     */
    private static GroupingBabySummary toGroupingBabySummary(GroupingResult groupingResult) {
        SummaryHelper.FeedingType feedingType = SummaryHelper.DEFAULT_FEEDING_TYPE;
        if ("breast_feeding".equals(groupingResult.getFeeding_type())) {
            feedingType = SummaryHelper.FeedingType.ALL_BREASTFEEDING;
        } else if ("dried_milk".equals(groupingResult.getFeeding_type())) {
            feedingType = SummaryHelper.FeedingType.ALL_DRIDMILK;
        }

        return new GroupingBabySummary(feedingType,
                groupingResult.getBaby_chart(),
                groupingResult.getGroup_chart(),
                groupingResult.getGroup_title(),
                groupingResult.getGender(),
                groupingResult.getTotal_activities(),
                groupingResult.getGroup_summary(),
                groupingResult.getBaby_summary(),
                groupingResult.getSummary_base_day(),
                groupingResult.getSummary_duration());
    }

    private static class FeedbackTask extends AsyncTask<Void, Void, SyncResult> {
        private Activity activity;
        private ProgressDialog progressDialog;
        private String userOid;
        private String type;
        private int rate;
        private String opinion;
        private OnSyncFinishListener onSyncFinishListener;

        public FeedbackTask(Activity activity,
                            String userOid,
                            String type,
                            int rate,
                            String opinion,
                            OnSyncFinishListener onSyncFinishListener) {
            this.activity = activity;
            this.userOid = userOid;
            this.type = type;
            this.rate = rate;
            this.opinion = opinion;
            this.progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = onSyncFinishListener;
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
        protected SyncResult doInBackground(Void... params) {
            SyncResult result = new SyncResult(-1);
            BackendResult backendResult = Feedback.sendFeedback(userOid, type, rate, opinion);
            if (backendResult.isOk()) {
                result.numSuccess = 1;
            } else {
                result.backendError = backendResult.getBackendError();
            }
            return result;
        }

        @Override
        protected void onPostExecute(SyncResult result) {
            if (!Util.isActivityAlive(this.activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result);
            }
        }
    }

    public interface ProgressCallback {
        void onProgressUpdate(int progress);
    }

    public interface OnSyncFinishListener {
        void done(SyncResult result);
    }

    /**
     * Told about every row that upSync has uploaded, with the server id now stored in the row.
     */
    public interface OnUpdatedActivityRecord {
        void onUpdatedActivityRecord(long rowId, String activityId);
    }

    private ActivityRecordSyncManager(Context ctx) {
        mCtx = ctx;
        mPref = BackendApi.getSharedPreferences();

        mNextCursorMap = new HashMap<String, NextCursor>();
        String jsonStr = BackendApi.getStringFromStore(PREF_KEY_NEXT_CURSOR_MAP);
        if (jsonStr != null) {
            mNextCursorMap = new Gson().fromJson(jsonStr, new TypeToken<HashMap<String, NextCursor>>() {}.getType());
        }
    }

    /**
     * This returns null until init has run, so callers must call init first.
     */
    public static synchronized ActivityRecordSyncManager getInstance() {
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
            sInstance = new ActivityRecordSyncManager(ctx);
        }
    }

    /**
     * Called on logout: local records, the pattern cache, the paging cursors and the stored
     * activity timestamps are all dropped.
     */
    public void clearActivityAndPatternCacheData() {
        synchronized (sSyncLock) {
            ActivityRecordDatabaseHelper.getInstance(mCtx).createDatabase(true);

            mNextCursorMap.clear();
            mPref.edit().remove(PREF_KEY_NEXT_CURSOR_MAP).apply();

            obvetra.application.evvolin.backend.api.Activity.clearTimeStamps();
        }
    }

    /**
     * Empties the pattern cache table, so the pattern and statistic screens load their range
     * again.
     */
    public void clearPatternData() {
        ActivityRecordDatabaseHelper.getInstance(mCtx).clearPatternData();
    }

    /**
     * True while a pre-account activity database exists and has not been imported yet.
     */
    public boolean needImportLegacyDatabase() {
        return mCtx.getDatabasePath(LEGACY_DB_NAME).exists()
                && !mPref.getBoolean(PREF_KEY_LEGACY_DB_IMPORTED, false);
    }

    /**
     * Uploads the pre-account activity database, which the server adds to the account, and then
     * reads the newest records of the baby back into the local table. Returns false when there
     * is no legacy database or the upload fails.
     */
    public boolean importLegacyActivityDatabase(String babyId) {
        File legacyDb = mCtx.getDatabasePath(LEGACY_DB_NAME);
        if (!legacyDb.exists()) {
            Log.e(TAG, "no legacy activity database");
            return false;
        }

        BackendResult<Void> result = BackendApi.uploadLegacyDbFile(BackendApi.LEGACY_DB_TYPE_ACTIVITY, legacyDb);
        if (!result.isOk()) {
            Log.e(TAG, "legacy activity database upload error: " + result.getBackendError().getMessage());
            return false;
        }
        mPref.edit().putBoolean(PREF_KEY_LEGACY_DB_IMPORTED, true).apply();

        downSyncRefresh(babyId, LIMIT_COUNT_FOR_REFRESH_REQUEST);
        return true;
    }

    /**
     * Uploads the dirty rows of the baby one by one: rows without a server id are created, the
     * others updated. Each uploaded row gets its server id and is marked clean. The first failed
     * request or local update stops the rest; numSuccess then holds the rows done before it and
     * backendError is set. The progress callback gets the percentage of rows done.
     */
    public SyncResult upSync(String babyId,
                             ProgressCallback progressCallback,
                             OnUpdatedActivityRecord onUpdatedActivityRecordCallback) {
        synchronized (sSyncLock) {
            SyncResult result = new SyncResult(-1);
            ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);

            ArrayList<DailyRecordItem> rows = dbHelper.getDirtyItems(babyId);
            int totalItemCount = rows.size();
            if (totalItemCount == 0) {
                result.numSuccess = 0;
                return result;
            }

            Gson gson = new Gson();
            int successCount = 0;
            for (DailyRecordItem item : rows) {
                ActivityRecord activityRecord = toActivityRecord(babyId, item);

                BackendResult<ActivityRecordResult> backendResult;
                if (TextUtils.isEmpty(item.getActivityId())) {
                    backendResult = obvetra.application.evvolin.backend.api.Activity.createActivityRecord(activityRecord);
                } else {
                    backendResult = obvetra.application.evvolin.backend.api.Activity.updateActivityRecord(activityRecord);
                }

                if (!backendResult.isOk()) {
                    Log.e(TAG, "upSync api error! : " + backendResult.getBackendError().getMessage());
                    result.backendError = backendResult.getBackendError();
                    break;
                }

                JsonObject uploaded = gson.toJsonTree(backendResult.getData()).getAsJsonObject();
                String activityId = JsonFields.getString(uploaded, "_id");
                if (TextUtils.isEmpty(activityId)) {
                    activityId = item.getActivityId();
                }

                if (!updateSyncedItem(dbHelper, item, activityId)) {
                    Log.e(TAG, "item(rowId_" + item.getId() + ") was uploaded but not updated in local db");
                    result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while writing database");
                    break;
                }

                successCount++;
                if (onUpdatedActivityRecordCallback != null) {
                    onUpdatedActivityRecordCallback.onUpdatedActivityRecord(item.getId(), activityId);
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
    private boolean updateSyncedItem(ActivityRecordDatabaseHelper dbHelper, DailyRecordItem uploadedItem, String activityId) {
        DailyRecordItem currentItem = dbHelper.getItem(uploadedItem.getId());
        if (currentItem == null) {
            return true;
        }
        currentItem.setActivityId(activityId);
        if (currentItem.getUpdatedAt() == uploadedItem.getUpdatedAt()) {
            currentItem.setDirty(0);
        }
        return dbHelper.updateItem(currentItem) > 0;
    }

    /**
     * Replaces the synced rows of the baby with the newest page of at most limit records from the
     * server. Rows with local changes are kept. numSuccess is the number of records received.
     */
    public SyncResult downSyncRefresh(String babyId, int limit) {
        synchronized (sSyncLock) {
            return downSyncOneRequest(babyId, limit, true);
        }
    }

    /**
     * Reads the page after the last one read for the baby. Once the server reported no further
     * page, or before any refresh, this returns 0 without a request.
     */
    public SyncResult downSyncNext(String babyId) {
        synchronized (sSyncLock) {
            return downSyncOneRequest(babyId, LIMIT_COUNT_FOR_NEXT_REQUEST, false);
        }
    }

    private SyncResult downSyncOneRequest(String babyId, int limit, boolean refresh) {
        SyncResult result = new SyncResult(-1);
        ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);

        NextCursor nextCursor = null;
        if (!refresh) {
            nextCursor = mNextCursorMap.get(babyId);
            if (nextCursor == null) {
                result.numSuccess = 0;
                return result;
            }
        }

        ActivityRecordListParams params = new ActivityRecordListParams(babyId);
        params.setSize(limit);
        if (nextCursor != null) {
            params.setNext_id(nextCursor.next_id);
            if (nextCursor.next_ts != null) {
                params.setNext_ts(nextCursor.next_ts);
            }
        }

        // Only the first page may move the stored server timestamp forward.
        BackendResult<ActivityRecordListResult> listResult =
                obvetra.application.evvolin.backend.api.Activity.getActivityRecord(params, refresh);
        if (!listResult.isOk()) {
            result.backendError = listResult.getBackendError();
            return result;
        }

        ActivityRecordListResult activityRecordListResult = listResult.getData();

        if (refresh) {
            int deleted = dbHelper.deleteSyncedItems(babyId);
        }

        Gson gson = new Gson();
        ActivityRecordResult[] records = activityRecordListResult.getActivityRecordResults();
        for (ActivityRecordResult record : records) {
            JsonObject json = gson.toJsonTree(record).getAsJsonObject();
            String activityId = JsonFields.getString(json, "_id");

            // A row with local changes wins until it is uploaded. A synced copy is replaced by
            // the server copy.
            DailyRecordItem existItem = dbHelper.getItemByActivityId(babyId, activityId);
            if (existItem != null) {
                if (existItem.getDirty() > 0) {
                    continue;
                }
                dbHelper.deleteItem(existItem.getId());
            }

            dbHelper.insertItem(toDailyRecordItem(babyId, json));
        }

        if (TextUtils.isEmpty(activityRecordListResult.getNextId())) {
            mNextCursorMap.remove(babyId);
        } else {
            mNextCursorMap.put(babyId, new NextCursor(activityRecordListResult.getNextId(),
                    activityRecordListResult.getNextTs()));
        }
        BackendApi.putStringToStore(PREF_KEY_NEXT_CURSOR_MAP, gson.toJson(mNextCursorMap,
                new TypeToken<HashMap<String, NextCursor>>() {}.getType()));

        result.numSuccess = records.length;
        return result;
    }

    /**
     * Local minutes become seconds, times become seconds with a fraction, and the type-specific
     * values go into the option object: durations (left/right and direction for breast feeding
     * and pumping), sleep type, diaper waste and colour, the hospital details, amounts with their
     * unit and standard-unit value, and the item name. A row without a server id carries its
     * temp id (its row id when it has none) as temp_id.
     */
    private ActivityRecord toActivityRecord(String babyId, DailyRecordItem item) {
        ActivityRecord activityRecord = new ActivityRecord();
        if (TextUtils.isEmpty(item.getActivityId())) {
            activityRecord.setTemp_id(TextUtils.isEmpty(item.getTempId()) ? String.valueOf(item.getId()) : item.getTempId());
        } else {
            activityRecord.set_id(item.getActivityId());
        }
        activityRecord.setBaby_oid(babyId);
        activityRecord.setType(item.getType());
        activityRecord.setStarted_at(item.getMillis() / 1000.0);
        long endMillis = item.getEndMillis() > 0 ? item.getEndMillis() : item.getMillis();
        activityRecord.setEnded_at(endMillis / 1000.0);
        activityRecord.setDesc(item.getMemo());

        String type = item.getType();
        JsonObject option = new JsonObject();
        if ("breast_feeding".equals(type) || "pumping".equals(type)) {
            option.addProperty("duration", (long) TimeChangedHelper.getTotalSpentTime(item) * 60);
            option.addProperty("left_duration", (long) item.getSpentTime() * 60);
            option.addProperty("right_duration", (long) item.getSpentTime2() * 60);
            option.addProperty("direction", item.getPosition());
        } else if (item.getSpentTime() > 0) {
            option.addProperty("duration", (long) item.getSpentTime() * 60);
        }
        if ("sleep".equals(type)) {
            option.addProperty("sleep_type", item.getSleep());
        }
        if ("diaper".equals(type)) {
            option.addProperty("diaper_type", item.getWaste());
            option.addProperty("color", item.getPooColor());
        }
        if ("hospital".equals(type) && !TextUtils.isEmpty(item.getHospitalDetails())) {
            JsonObject details = JsonParser.parseString(item.getHospitalDetails()).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : details.entrySet()) {
                if ("duration".equals(entry.getKey())) {
                    continue;
                }
                option.add(entry.getKey(), entry.getValue());
            }
        }
        if (item.getAmount() > 0) {
            option.addProperty("amount", item.getAmount());
            option.addProperty("amount_std", item.getAmountStd());
            option.addProperty("unit", item.getVolumeUnit());
        }
        if (item.getLeftAmount() > 0 || item.getRightAmount() > 0) {
            option.addProperty("left_amount", item.getLeftAmount());
            option.addProperty("left_amount_std", item.getLeftAmountStd());
            option.addProperty("right_amount", item.getRightAmount());
            option.addProperty("right_amount_std", item.getRightAmountStd());
            option.addProperty("unit", item.getVolumeUnit());
        }
        if (!TextUtils.isEmpty(item.getItemName())) {
            option.addProperty("item_name", item.getItemName());
        }
        activityRecord.setOption(option);

        // An empty list also clears a picture removed locally.
        JsonArray images = new JsonArray();
        if (!TextUtils.isEmpty(item.getImageId())) {
            JsonObject image = new JsonObject();
            image.addProperty("_id", item.getImageId());
            images.add(image);
        }
        activityRecord.setImages(new Gson().fromJson(images, Image[].class));

        return activityRecord;
    }

    /**
     * The reverse of toActivityRecord for one server record given as its JSON. The row is clean
     * (dirty 0) and its updatedAt is the server's update time in milliseconds.
     */
    private DailyRecordItem toDailyRecordItem(String babyId, JsonObject record) {
        DailyRecordItem item = new DailyRecordItem();
        item.setActivityId(JsonFields.getString(record, "_id"));
        item.setBabyId(babyId);
        String type = JsonFields.getString(record, "type");
        item.setType(type);
        // Each value is cast to long before it is stored. For example, 1700000000.5 seconds
        // becomes 1700000000500 ms.
        long millis = (long) (JsonFields.getDouble(record, "started_at") * 1000);
        item.setMillis(millis);
        long endMillis = (long) (JsonFields.getDouble(record, "ended_at") * 1000);
        item.setEndMillis(endMillis > 0 ? endMillis : millis);
        item.setMemo(JsonFields.getString(record, "desc"));
        item.setUpdatedAt((long) (JsonFields.getDouble(record, "updated_at") * 1000));
        item.setDirty(0);

        JsonObject option = new JsonObject();
        if (record.has("option") && record.get("option").isJsonObject()) {
            option = record.getAsJsonObject("option");
        }

        int spentTime = (int) (JsonFields.getDouble(option, "duration") / 60);
        if ("breast_feeding".equals(type) || "pumping".equals(type)) {
            int leftSpentTime = (int) (JsonFields.getDouble(option, "left_duration") / 60);
            int rightSpentTime = (int) (JsonFields.getDouble(option, "right_duration") / 60);
            if (leftSpentTime + rightSpentTime > 0) {
                item.setSpentTime(leftSpentTime);
                item.setSpentTime2(rightSpentTime);
            } else {
                item.setSpentTime(spentTime);
            }
            item.setPosition(JsonFields.getString(option, "direction"));
        } else {
            item.setSpentTime(spentTime);
        }

        if ("sleep".equals(type)) {
            String sleepType = JsonFields.getString(option, "sleep_type");
            item.setSleep(sleepType);
            String targetDate = ActivityRecordDatabaseHelper.getTargetDateOfSleep(millis, spentTime, sleepType);
            if (targetDate != null) {
                item.setTargetDate(targetDate);
            }
        }
        if ("diaper".equals(type)) {
            item.setWaste(JsonFields.getString(option, "diaper_type"));
            item.setPooColor(JsonFields.getString(option, "color"));
        }
        if ("hospital".equals(type)) {
            item.setHospitalDetails(option.toString());
        }

        // Amounts come back in the unit they were entered in, together with their value in the
        // standard unit (which the server's statistics use).
        String unit = JsonFields.getString(option, "unit");
        if (option.has("amount")) {
            item.setAmountWithUnit((float) JsonFields.getDouble(option, "amount"), unit);
            item.setAmountStd((float) JsonFields.getDouble(option, "amount_std"));
        }
        if (option.has("left_amount") || option.has("right_amount")) {
            item.setLeftAmount((float) JsonFields.getDouble(option, "left_amount"));
            item.setLeftAmountStd((float) JsonFields.getDouble(option, "left_amount_std"));
            item.setRightAmount((float) JsonFields.getDouble(option, "right_amount"));
            item.setRightAmountStd((float) JsonFields.getDouble(option, "right_amount_std"));
        }
        item.setItemName(JsonFields.getString(option, "item_name"));

        // The local row keeps one picture, the first of the record.
        if (record.has("images") && record.get("images").isJsonArray()) {
            JsonArray images = record.getAsJsonArray("images");
            if (images.size() > 0 && images.get(0).isJsonObject()) {
                item.setImageId(JsonFields.getString(images.get(0).getAsJsonObject(), "_id"));
            }
        }

        return item;
    }

    /**
     * AsyncTask.execute must be called on the main thread. The listener gets the grouping result
     * on the main thread.
     */
    public void runGroupingTask(Activity activity,
                                String babyId,
                                int dayFromBirth,
                                GroupingTask.OnGroupingFinishListener onGroupingFinishListener) {
        GroupingTask task = new GroupingTask(activity, babyId, dayFromBirth, onGroupingFinishListener);
        task.execute();
    }

    /**
     * Sends the user's rating (and optional opinion) of a report. The listener runs on the main
     * thread for success and failure.
     */
    public void runSendFeedback(Activity activity,
                                String userOid,
                                String type,
                                int rate,
                                String opinion,
                                OnSyncFinishListener onSyncFinishListener) {
        FeedbackTask task = new FeedbackTask(activity, userOid, type, rate, opinion, onSyncFinishListener);
        task.execute();
    }
}

/*
 * Runs a breast-pump stopwatch for one baby as a state machine over the STATUS_ values. It splits
 * elapsed time into left-side, right-side and overlapping both-side totals. Most transition
 * methods set prevStatus, add the interval that just ended to a running total, save the
 * StopWatchData fields as JSON under a per-baby preferences key with Gson, and then notify the
 * listener. loadStatus restores that JSON, moves data stored under the older flat keys to the new
 * key, and discards an ended session. The listener must be set before loadStatus or any transition
 * is called, because those methods call it without a null check.
 */
package obvetra.application.evvolin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.BabyListManager;

public class StopWatchPump extends StopWatchData {
    private static final String TAG = "StopWatchPump";
    // 吸奶器的 Stop Watch 状态
    public static final int STATUS_IDLE         = 0;
    /**
     * isPlaying treats START, both STOP states, the three running states and PAUSE as an active
     * session; only IDLE and END count as inactive.
     */
    public static final int STATUS_START        = 1;
    public static final int STATUS_LEFT_STOP    = 2;
    public static final int STATUS_RIGHT_STOP   = 3;
    public static final int STATUS_LEFT_START   = 4;
    public static final int STATUS_RIGHT_START  = 5;
    public static final int STATUS_PAUSE        = 6;
    public static final int STATUS_END          = 7;
    public static final int STATUS_BOTH_START   = 8;

    // 时间类型定义
    public static final int TIME_TYPE_START = 0;
    /**
     * The two _MSG types are text-only: getSpentTime returns -1 for them, and getSpentTimeString
     * returns a waiting message instead of a clock.
     */
    public static final int TIME_TYPE_LEFT_SPENT_TIME = 1;
    public static final int TIME_TYPE_LEFT_SPENT_TIME_MSG = 2;      // 显示左吸时间
    public static final int TIME_TYPE_RIGHT_SPENT_TIME = 3;
    public static final int TIME_TYPE_RIGHT_SPENT_TIME_MSG = 4;     // 显示右吸时间
    public static final int TIME_TYPE_TOTAL_SPENT_TIME = 5;         // 总吸乳时间
    public static final int TIME_TYPE_END = 6;

    // 状态变化监听
    public interface StatusChangeListener {
        void statusChanged(StopWatchPump stopWatch);
    }

    /**
     * The babyId is appended to this prefix, so each baby gets its own JSON entry in the
     * evvolin_pref_local file.
     */
    private static final String PREF_KEY_PREFIX_PUMP_STOP_WATCH_DATA = "pump_stop_watch_data_";

    public Context ctx;
    /**
     * Called at the end of each state change, with no null check.
     */
    public StatusChangeListener statusChangeListener;

    /**
     * Only resets the fields to idle; nothing is read from preferences until loadStatus is called.
     */
    public StopWatchPump(Context context, String babyId) {
        this.ctx = context;
        this.babyId = babyId;
        init();
     }

     public void setStatusChangeListener(StatusChangeListener l) {
         statusChangeListener = l;
     }

     /**
      * keyIdOfDB uses -1 as its empty value, the same default the legacy loader uses, while time
      * stamps and totals start at 0.
      */
     private void init() {
         status = STATUS_IDLE;
         prevStatus = STATUS_IDLE;         // STATUS_IDLE 也用来作为第一次的 previous status
         startTime = 0;
         lastLeftResumeTime = 0;
         lastRightResumeTime = 0;
         leftSpentTime = 0;
         rightSpentTime = 0;
         endTime = 0;
         keyIdOfDB = -1;
         activityId = null;
         tempId = null;
         countOfPositionChange = 0;
         finishByReplacement = false;
         bothAtOnce = false;
         lastBothResumeTime = 0;
         bothSpentTime = 0;
     }

     /**
      * data is null when no JSON is stored for this baby, because Gson returns null for a null
      * string; only then are the legacy keys checked.
      */
     private void updateFromStopWatchData(StopWatchData data) {
         if (data == null) {
             // The legacy status key alone decides whether a pre-upgrade record exists.
             if (ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE)
                     .contains("status_for_pump_stop_watch")) {
                 // 未升级前的旧地址里存在计时器数据, 读取出来并清除之.
                 loadLegacyStatus();
                 // This runs after loadLegacyStatus has already saved the values under the new
                 // per-baby key, so clearing the old keys loses nothing.
                 clearLegacyStatus();
             } else {
                 init();
             }
         } else {
             Log.v(TAG, "updateFromStopWatchData(): status = " + data.status);
             // prevStatus and finishByReplacement are not copied from the stored data, so they
             // keep their in-memory values after a load.
             babyId = data.babyId;
             status = data.status;
             startTime = data.startTime;
             lastLeftResumeTime = data.lastLeftResumeTime;
             lastRightResumeTime = data.lastRightResumeTime;
             leftSpentTime = data.leftSpentTime;
             rightSpentTime = data.rightSpentTime;
             endTime = data.endTime;
             keyIdOfDB = data.keyIdOfDB;
             activityId = data.activityId;
             tempId = data.tempId;
             countOfPositionChange = data.countOfPositionChange;
             bothAtOnce = data.bothAtOnce;
             lastBothResumeTime = data.lastBothResumeTime;
             bothSpentTime = data.bothSpentTime;
         }
     }

     // 清除未升级前旧地址内保存的记录.
     private void clearLegacyStatus() {
         SharedPreferences prefs = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = prefs.edit();
         editor.remove("status_for_pump_stop_watch");
         editor.remove("startTime_for_pump_stop_watch");
         editor.remove("lastLeftResumeTime_for_pump_stop_watch");
         editor.remove("lastRightResumeTime_for_pump_stop_watch");
         editor.remove("leftSpentTime_for_pump_stop_watch");
         editor.remove("rightSpentTime_for_pump_stop_watch");
         editor.remove("endTime_for_pump_stop_watch");
         editor.remove("keyIdOfDB_for_pump_stop_watch");
         editor.remove("activityId_for_pump_stop_watch");
         editor.remove("countOfPositionToggle_for_pump_stop_watch");
         editor.commit();
     }

    // 读出未升级前旧地址内的记录, 并按当前儿童的格式重新保存.
    private void loadLegacyStatus() {
        // Each missing legacy key falls back to its idle default. tempId has no legacy key and
        // keeps its current value.
        SharedPreferences prefs = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE);
        status = prefs.getInt("status_for_pump_stop_watch", StopWatchPump.STATUS_IDLE);
        startTime = prefs.getLong("startTime_for_pump_stop_watch", 0);
        lastLeftResumeTime = prefs.getLong("lastLeftResumeTime_for_pump_stop_watch", 0);
        lastRightResumeTime = prefs.getLong("lastRightResumeTime_for_pump_stop_watch", 0);
        leftSpentTime = prefs.getLong("leftSpentTime_for_pump_stop_watch", 0);
        rightSpentTime = prefs.getLong("rightSpentTime_for_pump_stop_watch", 0);
        endTime = prefs.getLong("endTime_for_pump_stop_watch", 0);
        keyIdOfDB = prefs.getLong("keyIdOfDB_for_pump_stop_watch", -1);
        activityId = prefs.getString("activityId_for_pump_stop_watch", null);
        countOfPositionChange = prefs.getInt("countOfPositionToggle_for_pump_stop_watch", 0);
        bothAtOnce = false;                                     // 新增数据地址内为空
        lastBothResumeTime = 0;
        bothSpentTime = 0;
        Log.v(TAG, "StopWatchPump loadLegacyStatus() status=" + status + ", ActivityId=" + activityId + ", keyIdOfDB=" + keyIdOfDB);

        // A finished legacy session is reset before it is saved, so it moves to the new key as an
        // idle stopwatch.
        if (status == STATUS_END) { // If status == END, 则重置计时器数据
            init();
        }
        saveStatus();
    }

     // 从首选项内加载 STOP_WATCH 状态信息
     public void loadStatus() {
         // An empty babyId would produce a shared key, so nothing is read; the listener is still
         // notified with idle values.
         if (TextUtils.isEmpty(babyId)) init();
         else {
             Log.v(TAG, "loadStatus() : babyId = " + babyId);
             String jsonData = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE)
                     .getString(PREF_KEY_PREFIX_PUMP_STOP_WATCH_DATA + babyId, null);
             Log.v(TAG, "loadStatus: jsonString = " + jsonData);
             StopWatchData stopWatchData = new Gson().fromJson(jsonData, StopWatchData.class);
             updateFromStopWatchData(stopWatchData);
             Log.v(TAG, "stopWatchData loadStatus() status=" + status);

             // A session that ended is not resumed when the screen reloads; it comes back as idle.
             // The reset is not saved here.
             if (status == STATUS_END) init();  // 已结束的计时器重置
         }
         statusChangeListener.statusChanged(this);
     }

    // StopWatch saveStatus() must be called when change
    public void saveStatus() {
        SharedPreferences pref = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String jsonString = new Gson().toJson(this, StopWatchData.class);
        Log.v(TAG, "saveStatus(): jsonString = " + jsonString);
        editor.putString(PREF_KEY_PREFIX_PUMP_STOP_WATCH_DATA + babyId, jsonString).apply();
    }

    public boolean isPlaying(){
        return (status == STATUS_START ||
                status == STATUS_LEFT_STOP ||
                status == STATUS_RIGHT_STOP ||
                status == STATUS_LEFT_START ||
                status == STATUS_RIGHT_START ||
                status == STATUS_PAUSE ||
                status == STATUS_BOTH_START);
    }

    /**
     * 根据当前的状态返回指定类型的时间
     * @return MSG 类型返回 -1
     */
    public long getSpentTime(int type, long currentTime) {
        long spentTime = 0;
        switch (type) {
            case TIME_TYPE_LEFT_SPENT_TIME:
                if (status == STATUS_LEFT_START || status == STATUS_BOTH_START)
                    spentTime = leftSpentTime + (currentTime - lastLeftResumeTime);
                else spentTime = leftSpentTime;
                break;
            case TIME_TYPE_RIGHT_SPENT_TIME:
                if (status == STATUS_RIGHT_START || status == STATUS_BOTH_START)
                    spentTime = rightSpentTime + (currentTime - lastRightResumeTime);
                else spentTime = rightSpentTime;
                break;
            case TIME_TYPE_LEFT_SPENT_TIME_MSG:
            case TIME_TYPE_RIGHT_SPENT_TIME_MSG:
                spentTime = -1;
                break;
            case TIME_TYPE_TOTAL_SPENT_TIME:
                // The total counts overlapping both-side time once, as left + right - both.
                // Example in BOTH_START with saved totals 60000/40000/20000 and all three resume
                // stamps 10000 ms ago: 80000 + 10000 + 10000 - 10000 = 90000. IDLE, or any status
                // not listed here, leaves 0.
                if (status == STATUS_START)
                    spentTime = currentTime - startTime;
                else if (status == STATUS_LEFT_START)
                    spentTime = leftSpentTime + (rightSpentTime - bothSpentTime) + (currentTime - lastLeftResumeTime);
                else if (status == STATUS_RIGHT_START)
                    spentTime = leftSpentTime + (rightSpentTime - bothSpentTime) + (currentTime - lastRightResumeTime);
                else if (status == STATUS_BOTH_START)
                    spentTime = leftSpentTime + rightSpentTime - bothSpentTime + (currentTime - lastLeftResumeTime)
                            + (currentTime - lastRightResumeTime) - (currentTime - lastBothResumeTime);
                else if ((prevStatus == STATUS_START) &&
                        (status == STATUS_END)) {
                     spentTime = endTime - startTime;
                } else if (status == STATUS_LEFT_STOP ||
                        status == STATUS_RIGHT_STOP ||
                        status == STATUS_PAUSE ||
                        status == STATUS_END) {
                    // In stopped, paused or ended states only saved time counts, and endTime is
                    // not used here.
                    spentTime = leftSpentTime + rightSpentTime - bothSpentTime;
                }
                break;
        }
        return spentTime;
    }

    /**
     * Times over 7200000 ms (two hours) show the expired text. TIME_TYPE_START and TIME_TYPE_END
     * fall through to getSpentTime, which gives 0, so they format as zero time.
     */
    public String getSpentTimeString(int type, long currentTime) {
        String ret = "";
        long leftTime;
        switch (type) {
            case TIME_TYPE_LEFT_SPENT_TIME_MSG:
                if (status == STATUS_START ||
                    status == STATUS_LEFT_START ||
                    status == STATUS_BOTH_START)
                    ret = ctx.getString(R.string.waiting_for_stop);
                else
                    ret = ctx.getString(R.string.waiting_for_resume);
                break;
            case TIME_TYPE_RIGHT_SPENT_TIME_MSG:
                if (status == STATUS_START ||
                    status == STATUS_RIGHT_START ||
                    status == STATUS_BOTH_START)
                    ret = ctx.getString(R.string.waiting_for_stop);
                else
                    ret = ctx.getString(R.string.waiting_for_resume);
                break;
            default:
                leftTime = getSpentTime(type, currentTime);
                if (leftTime > 7200000L) ret = ctx.getString(R.string.time_expired);
                else {
                    // A negative value, for example from a clock that moved backwards, is shown as
                    // zero rather than as negative digits.
                    if (leftTime < 0) {
                        Log.e(TAG, "spentTime < 0");
                        leftTime = 0;
                    }

                    // Each unit is the remainder after removing the larger ones. Example: 3725000
                    // ms gives hh=1, mm=2, ss=5 and uses the three-field format; 125000 ms gives
                    // mm=2, ss=5 and uses the minutes-seconds format.
                    long hh = TimeUnit.MILLISECONDS.toHours(leftTime);
                    long mm = TimeUnit.MILLISECONDS.toMinutes(leftTime) - (hh * 60);
                    long ss = TimeUnit.MILLISECONDS.toSeconds(leftTime) - (hh * 3600) - (mm * 60);

                    if (hh > 0) {
                        ret = ctx.getString(R.string.format_time_digital_clock_type_2, hh, mm, ss);
                    } else {
                        ret = ctx.getString(R.string.format_time_digital_clock_hour_min, mm, ss);
                    }
                }
                break;
        }
        return ret;
    }

    /**
     * Starts a new overall session clock and clears every per-side total and counter. keyIdOfDB
     * and activityId are left as they were.
     */
    public void start(String tempId, long currentTimeMillis) {
        prevStatus = status;
        status = STATUS_START;
        startTime = currentTimeMillis;
        lastLeftResumeTime = 0;
        lastRightResumeTime = 0;
        leftSpentTime = 0;
        rightSpentTime = 0;
        endTime = 0;
        this.tempId = tempId;
        countOfPositionChange = 0;
        Log.v(TAG, "countOfPositionChange = " + countOfPositionChange);
        lastBothResumeTime = 0;
        bothSpentTime = 0;
        bothAtOnce = false;
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Only the side or sides that were running get their interval added. From START or a STOP
     * state nothing is added, and the change is only logged.
     */
    public void pause(){
        long currentTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_PAUSE;
        endTime = currentTime;
        // 右乳暂停
        if (prevStatus == STATUS_RIGHT_START) {
            rightSpentTime += currentTime - lastRightResumeTime;
        } else if (prevStatus == STATUS_LEFT_START) { // 左乳暂停
            leftSpentTime += currentTime - lastLeftResumeTime;
        } else if (prevStatus == STATUS_BOTH_START) {
            leftSpentTime += currentTime - lastLeftResumeTime;
            rightSpentTime += currentTime - lastRightResumeTime;
            // The overlap is saved in bothSpentTime as well, so the total formula counts this
            // interval once. Example: 5000 ms of both gives left +5000, right +5000, both +5000,
            // and the total goes up by 5000.
            bothSpentTime += (currentTime - lastBothResumeTime);
        } else Log.v(TAG, "Unexpected status: " + prevStatus + "->" + status);
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Only a stop straight from START adds anything: the whole span since startTime goes to the
     * left side.
     */
    public void leftStop(){
        long currentTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_LEFT_STOP;
        endTime = currentTime;

        if (prevStatus == STATUS_START) {
            leftSpentTime += currentTime - startTime;
        } else Log.v(TAG, "Unexpected status: " + prevStatus + "->" + status);
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Mirror of leftStop: the span since startTime goes to the right side, and only when coming
     * from START.
     */
    public void rightStop(){
        long currentTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_RIGHT_STOP;
        endTime = currentTime;

        if (prevStatus == STATUS_START) {
            rightSpentTime += currentTime - startTime;
        } else Log.v(TAG, "Unexpected status: " + prevStatus + "->" + status);
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Starts both sides together. The resume stamps set below decide which earlier running time
     * carries over.
     */
    public void bothStart() {
        long currentTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_BOTH_START;
        // Differing resume stamps mean one side was used more recently than the other, and this is
        // counted as a position change. After start both stamps are 0, so going straight to both
        // sides does not count.
        if (lastLeftResumeTime != lastRightResumeTime) {
            countOfPositionChange++;
            Log.v(TAG, "countOfPositionChange +1 =>" + countOfPositionChange);
        }
        lastBothResumeTime = currentTime;

        switch (prevStatus) {
            case STATUS_START:
                // This overwrites the lastBothResumeTime set just above. The time since start is
                // counted for both sides and as overlap, so it adds to the total only once.
                lastLeftResumeTime = lastRightResumeTime = lastBothResumeTime = startTime;
                break;
            case STATUS_PAUSE:
                lastLeftResumeTime = currentTime;
                lastRightResumeTime = currentTime;
                break;
            // The right side keeps running from its earlier resume stamp, so its current interval
            // is not saved yet; only the left side begins now.
            case STATUS_RIGHT_START:
                lastLeftResumeTime = currentTime;
                break;
            case STATUS_LEFT_START:
                lastRightResumeTime = currentTime;
                break;
            case STATUS_LEFT_STOP:
            case STATUS_RIGHT_STOP:
                lastLeftResumeTime = currentTime;
                lastRightResumeTime = currentTime;
                break;
        }
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * A position change is counted unless the left side is resuming after LEFT_STOP, and only if
     * the left side was not resumed later than the right side. Example: straight after start both
     * stamps are 0, and 0 <= 0 increments the count.
     */
    public void leftStart(){
        long currentTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_LEFT_START;
        if (prevStatus != STATUS_LEFT_STOP
                && lastLeftResumeTime <= lastRightResumeTime) {
            countOfPositionChange++;
            Log.v(TAG, "countOfPositionChange +1 =>" + countOfPositionChange);
        }
        lastLeftResumeTime = currentTime;

        // Only a switch from the right side saves the right interval. From STOP or PAUSE the
        // totals were already saved, and other states are just logged.
        switch (prevStatus) {
            case STATUS_LEFT_STOP:
            case STATUS_RIGHT_STOP:
            case STATUS_PAUSE:
                // 不做任何记录
                break;
            case STATUS_RIGHT_START:
                rightSpentTime += currentTime - lastRightResumeTime;
                break;
            default:
                Log.v(TAG, "Unexpected status: " + prevStatus + "->" + status);
                break;
        }
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    public void rightStart(){
        long currentTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_RIGHT_START;
        // Mirror of leftStart: counts a change unless resuming after RIGHT_STOP, and only when the
        // left side was resumed at or after the right side.
        if (prevStatus != STATUS_RIGHT_STOP
                && lastLeftResumeTime >= lastRightResumeTime) {
            countOfPositionChange++;
            Log.v(TAG, "countOfPositionChange +1 =>" + countOfPositionChange);
        }
        lastRightResumeTime = currentTime;

        // Only a switch from the left side saves the left interval, before the right side takes
        // over.
        switch (prevStatus) {
            case STATUS_LEFT_STOP:
            case STATUS_RIGHT_STOP:
            case STATUS_PAUSE:
                // 不做任何记录
                break;
            case STATUS_LEFT_START:
                leftSpentTime += currentTime - lastLeftResumeTime;
                break;
            default:
                Log.v(TAG, "Unexpected status: " + prevStatus + "->" + status);
                break;
        }
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    //status change only
    public void bothStatusOnlyChange() {
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Ending from IDLE sets status to END but returns before saving or notifying, so the stored
     * entry stays idle.
     */
    public void finish(){
        long currentTime = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_END;

        if (prevStatus == STATUS_IDLE) return;
        switch (prevStatus) {
            // Side totals are zeroed so the total comes from endTime - startTime, through the
            // prevStatus check in getSpentTime.
            case STATUS_START:
                endTime = currentTime;
                leftSpentTime = rightSpentTime = bothSpentTime = 0;
                break;
            case STATUS_BOTH_START:
                endTime = currentTime;
                leftSpentTime += currentTime - lastLeftResumeTime;
                rightSpentTime += currentTime - lastRightResumeTime;
                bothSpentTime += currentTime - lastBothResumeTime;
                break;
            case STATUS_LEFT_START:
                endTime = currentTime;
                leftSpentTime += currentTime - lastLeftResumeTime;
                break;
            case STATUS_RIGHT_START:
                endTime = currentTime;
                rightSpentTime += currentTime - lastRightResumeTime;
                break;
            // From PAUSE or a STOP state the totals are already saved, and endTime keeps the value
            // written by that earlier call.
            default:
                break;
        }
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Unlike the constructor, this saves the idle values and notifies the listener.
     */
    public void reset(){
        init();
        saveStatus();
        statusChangeListener.statusChanged(this);
    }

    /**
     * Removes only the entries for babies currently in the BabyListManager list. Legacy keys and
     * the in-memory fields are left untouched.
     */
    public void removeStatusAll() {
        SharedPreferences preferences = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (BabyListItem item : BabyListManager.getInstance().getBabyListItems()) {
            if (item != null && item.getBabyId() != null) {
                editor.remove(PREF_KEY_PREFIX_PUMP_STOP_WATCH_DATA + item.getBabyId());
            }
        }
        editor.apply();
    }
}

/*
 * Tracks elapsed time for one baby's sleep or feeding activity through start, pause, resume and
 * finish, and keeps that state as JSON in a private SharedPreferences file keyed by stopwatch type
 * and baby id. Each state-changing method updates the timing fields, calls saveStatus, and then
 * calls the listener, so setStatusChangeListener must run before start, pause, resume, reset,
 * finish or loadStatus. loadStatus reads the JSON back, or moves entries stored under older
 * per-field keys for the same type into the JSON record once and deletes them. Elapsed time is
 * spentTime plus, while running, the span since lastResumeTime.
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

/**
 * The timing fields used here (status, startTime, spentTime and the rest) are not declared in this
 * class, so they come from StopWatchData.
 */
public class StopWatchBasic extends StopWatchData {
  private static final String TAG = "StopWatchBasic";

  /** The key prefix of the preference for a basic stop watch data. */
  private static final String PREF_KEY_PREFIX_BASIC_STOP_WATCH_DATA = "basic_stop_watch_data_";

  /** The basic type of a stop watch for sleep. */
  public static final String BASIC_TYPE_SLEEP = "sleep";

  /** The basic type of a stop watch for drinking dried milk powder. */
  public static final String BASIC_TYPE_DRY_MILK = "dry_milk";

  /** The basic type of a stop watch for drinking mother's milk from a bottle. */
  public static final String BASIC_TYPE_MOTHER_MILK_BOTTLE = "mother_milk_bottle";

  /** The status of a stop watch, which is idle - not started. */
  public static final int STATUS_IDLE = 0;

  /** The status of a stop watch, which is running - started already. */
  public static final int STATUS_START = 1;

  /** The status of a stop watch, which is paused state. */
  public static final int STATUS_PAUSE = 2;

  /** The status of a stop watch, which is stopped. */
  public static final int STATUS_STOP = 3;

  /** The status of a stop watch, which is finished. */
  public static final int STATUS_END = 4;

  /**
   * Dereferenced without a null check after each save in the state-changing methods.
   */
  public StatusChangeListener statusChangeListener;

  public Context ctx;

  public interface StatusChangeListener {
    public void statusChanged(StopWatchBasic sw);
  }

  /**
   * Sleep watches default subType to "day"; init leaves subType alone, so this default survives
   * it. Nothing is read from storage here; loadStatus does that.
   */
  public StopWatchBasic(Context ctx, String type, String babyId) {
    this.ctx = ctx;
    this.babyId = babyId;
    this.type = type;
    if (BASIC_TYPE_SLEEP.equals(type)) {
      subType = "day";
    }
    init();
  }

  /**
   * commit writes synchronously, so the old keys are gone before migration returns and are not
   * migrated a second time.
   */
  private void clearLegacyStatus() {
    SharedPreferences sp = ctx.getSharedPreferences("evvolin_pref_local",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.remove("status_for_" + type + "_stop_watch");
    editor.remove("startTime_for_" + type + "_stop_watch");
    editor.remove("lastResumeTime_for_" + type + "_stop_watch");
    editor.remove("spentTime_for_" + type + "_stop_watch");
    editor.remove("endTime_for_" + type + "_stop_watch");
    editor.remove("keyIdOfDB_for_" + type + "_stop_watch");
    editor.remove("activityId_for_" + type + "_stop_watch");
    editor.remove("subType_for_" + type + "_stop_watch");
    editor.remove("subData_for_" + type + "_stop_watch");
    editor.commit();
  }

  /**
   * Example: type "sleep" and babyId "b1" give "basic_stop_watch_data_sleep_b1", one record per
   * type and baby.
   */
  private String getPrefKeyString(String type, String babyId) {
    return PREF_KEY_PREFIX_BASIC_STOP_WATCH_DATA + type + "_" + babyId;
  }

  /**
   * Resets timing to idle but keeps type, babyId and subType; keyIdOfDB -1 matches the default
   * used when reading the older keys.
   */
  private void init() {
    status = STATUS_IDLE;
    prevStatus = status;
    startTime = 0;
    lastResumeTime = 0;
    spentTime = 0;
    endTime = 0;
    keyIdOfDB = -1;
    activityId = null;
    tempId = null;
    subData = null;
    finishByReplacement = false;
  }

  /**
   * A null record means no JSON was stored; then the older keys are migrated if present, otherwise
   * the watch goes idle. prevStatus and finishByReplacement are not copied from the record.
   */
  private void updateFromStopWatchData(StopWatchData data) {
    if (data == null) {
      SharedPreferences sp = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE);
      boolean statusExists = sp.contains("status_for_" + type + "_stop_watch");
      if (statusExists) {
        loadLegacyStatus();
        clearLegacyStatus();
      } else {
        init();
      }
    } else {
      babyId = data.babyId;
      status = data.status;
      startTime = data.startTime;
      lastResumeTime = data.lastResumeTime;
      spentTime = data.spentTime;
      endTime = data.endTime;
      keyIdOfDB = data.keyIdOfDB;
      activityId = data.activityId;
      tempId = data.tempId;
      subType = data.subType;
      subData = data.subData;
    }
  }

  /**
   * From idle, status becomes END without saving or notifying. From running, the open span is
   * added: spentTime 60000, lastResumeTime 1000, now 31000 gives 90000.
   */
  public void finish() {
    finishByReplacement = false;

    long now = System.currentTimeMillis();
    prevStatus = status;
    status = STATUS_END;
    if (prevStatus == STATUS_IDLE) {
      return;
    }
    endTime = now;

    /* if the status was STATUS_PAUSE, just keep the spentTime */
    if (prevStatus == STATUS_START) {
      spentTime += now - lastResumeTime;
    }

    saveStatus();
    statusChangeListener.statusChanged(this);
  }

  /**
   * Same steps as finish, but finishByReplacement is set to true and saved with the record.
   */
  public void finishByReplacement() {
    finishByReplacement = true;
    long now = System.currentTimeMillis();
    prevStatus = status;
    status = STATUS_END;
    if (prevStatus == STATUS_IDLE) {
      return;
    }
    endTime = now;

    /* if the status was STATUS_PAUSE, just keep the spentTime */
    if (prevStatus == STATUS_START) {
      spentTime += now - lastResumeTime;
    }

    saveStatus();
    statusChangeListener.statusChanged(this);
  }

  /**
   * Example: spentTime 60000, lastResumeTime 100000, now 130000 gives 90000 while running and
   * 60000 otherwise.
   */
  public long getSpentTime(long now) {
    return (status == STATUS_START) ? (spentTime + (now - lastResumeTime)) : spentTime;
  }

  public String getSpentTimeMsgString() {
    return (status == STATUS_START) ? ctx.getString(R.string.waiting_for_stop) : ctx
        .getString(R.string.waiting_for_resume);
  }

  public String getSpentTimeString(long now) {
    long totalSpentTime = getSpentTime(now);
    long expiredTime;

    // Limits are 2 hours for the milk types, 16 hours for sleep and 24 hours otherwise; beyond the
    // limit the expired text replaces the time.
    if (BASIC_TYPE_DRY_MILK.equals(type) || BASIC_TYPE_MOTHER_MILK_BOTTLE.equals(type)) {
      expiredTime = 7200000L;
    } else if (BASIC_TYPE_SLEEP.equals(type)) {
      expiredTime = 57600000L;
    } else {
      expiredTime = 86400000L;
    }

    if (totalSpentTime > expiredTime) {
      return ctx.getString(R.string.time_expired);
    }

    // Happens when now is earlier than lastResumeTime; shown as zero.
    if (totalSpentTime < 0) {
      Log.e(TAG, "totalSpentTime < 0");
      totalSpentTime = 0;
    }

    // Example: 3723000 ms splits into 1 h, 2 min, 3 s and uses the hour format; 123000 ms gives 0
    // h, so the minute-and-second format shows 2 and 3.
    long hours = TimeUnit.MILLISECONDS.toHours(totalSpentTime);
    long remainMillis = totalSpentTime - TimeUnit.HOURS.toMillis(hours);
    long minutes = TimeUnit.MILLISECONDS.toMinutes(remainMillis);
    remainMillis -= TimeUnit.MINUTES.toMillis(minutes);
    long seconds = TimeUnit.MILLISECONDS.toSeconds(remainMillis);

    if (hours > 0) {
      return ctx.getString(R.string.format_time_digital_clock, hours, minutes, seconds);
    } else {
      return ctx.getString(R.string.format_time_digital_clock_hour_min, minutes, seconds);
    }

  }

  public String getSubData() {
    return subData;
  }

  public boolean isPlaying() {
    // A paused watch counts as playing; idle, stopped and finished do not.
    return status == STATUS_START || status == STATUS_PAUSE ? true : false;
  }

  /**
   * load the legacy format (sharedpreference unit) status informations.
   */
  public void loadLegacyStatus() {
    // Missing keys fall back to idle defaults, though subType and subData default to empty strings
    // rather than init's null. A finished watch is reset to idle, and the result is saved as JSON
    // before the caller clears the older keys.
    SharedPreferences sp = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE);
    status = sp.getInt("status_for_" + type + "_stop_watch", STATUS_IDLE);
    startTime = sp.getLong("startTime_for_" + type + "_stop_watch", 0);
    lastResumeTime = sp.getLong("lastResumeTime_for_" + type + "_stop_watch", 0);
    spentTime = sp.getLong("spentTime_for_" + type + "_stop_watch", 0);
    endTime = sp.getLong("endTime_for_" + type + "_stop_watch", 0);
    keyIdOfDB = sp.getLong("keyIdOfDB_for_" + type + "_stop_watch", -1);
    activityId = sp.getString("activityId_for_" + type + "_stop_watch", null);
    subType = sp.getString("subType_for_" + type + "_stop_watch", "");
    subData = sp.getString("subData_for_" + type + "_stop_watch", "");

    String s = "StopWatchBasic loadLegacyStatus()" + " type=" + type + ", status=" + status
        + ", subType=" + subType + ", activityId=" + activityId + ", keyIdOfDB=" + keyIdOfDB;

    if (status == STATUS_END) {
      init();
    }

    saveStatus();
  }

  public void loadStatus() {
    // With no baby id the watch goes idle without reading storage or calling the listener.
    if (TextUtils.isEmpty(babyId)) {
      init();
      return;
    }
    SharedPreferences sp = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE);
    String jsonString = sp.getString(getPrefKeyString(type, babyId), null);

    String s = "loadStatus: jsonString = " + jsonString;
    Gson gson = new Gson();
    // Gson returns null for a null string, which updateFromStopWatchData treats as no record.
    StopWatchData data = gson.fromJson(jsonString, StopWatchData.class);
    updateFromStopWatchData(data);

    s = "StopWatchBasic loadStatus()" + " type=" + type + ", status=" + status + ", subType="
        + subType;
    // A finished watch is shown as idle, but this is not saved, so the stored record keeps END
    // until the next save.
    if (status == STATUS_END) {
      init();
    }
    statusChangeListener.statusChanged(this);
  }

  /**
   * Closes the open span into spentTime and records the pause moment in endTime.
   */
  public void pause() {
    long now = System.currentTimeMillis();
    prevStatus = status;
    status = STATUS_PAUSE;
    endTime = now;
    spentTime += now - lastResumeTime;

    saveStatus();
    statusChangeListener.statusChanged(this);
  }

  /**
   * Deletes this type's record for each listed baby; the in-memory state is unchanged, and apply
   * writes asynchronously.
   */
  public void removeStatusAll() {
    SharedPreferences sp = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    for (BabyListItem baby : BabyListManager.getInstance().getBabyListItems()) {
      if (baby != null && baby.getBabyId() != null) {
        editor.remove(getPrefKeyString(type, baby.getBabyId()));
      }
    }
    editor.apply();
  }

  public void reset() {
    init();
    // Saving the idle state stops a later loadStatus from restoring the old run.
    saveStatus();
    statusChangeListener.statusChanged(this);
  }

  /**
   * Opens a new span from now without touching spentTime, so counting continues from the paused
   * total.
   */
  public void resume() {
    long now = System.currentTimeMillis();
    prevStatus = status;
    status = STATUS_START;
    lastResumeTime = now;

    saveStatus();
    statusChangeListener.statusChanged(this);
  }

  public void saveStatus() {
    SharedPreferences sp = ctx.getSharedPreferences("evvolin_pref_local", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();

    Gson gson = new Gson();
    // Serializing with the declared type StopWatchData writes only the base-class fields, so ctx
    // and the listener are left out and loadStatus can read the record back into a StopWatchData.
    String jsonString = gson.toJson(this, StopWatchData.class);

    String s = "saveStatus(): jsonString = " + jsonString;
    editor.putString(getPrefKeyString(type, babyId), jsonString).apply();
    s = "saveStatus finished. type=" + type + ", status=" + status;
  }

  public void setStatusChangeListener(StatusChangeListener l) {
    statusChangeListener = l;
  }

  /**
   * Saves immediately but does not call the listener, as setSubType also does.
   */
  public void setSubData(String subData) {
    this.subData = subData;
    saveStatus();
  }

  public void setSubType(String subType) {
    this.subType = subType;
    saveStatus();
  }

  public void start(String tempId) {
    start(tempId, System.currentTimeMillis());
  }

  /**
   * An explicit startTime allows a start in the past: spentTime restarts at zero and
   * lastResumeTime equals startTime, so getSpentTime counts from that moment.
   */
  public void start(String tempId, long startTime) {
    prevStatus = status;
    status = STATUS_START;
    this.startTime = startTime;
    lastResumeTime = this.startTime;
    spentTime = 0;
    endTime = 0;
    this.tempId = tempId;
    /* keyIdOfDB and activityId are not initialized here */

    saveStatus();
    statusChangeListener.statusChanged(this);
  }

}

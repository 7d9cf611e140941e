/*
 * Schedules and posts feeding-status notifications for each baby, based on when the current
 * fullness period ends and on a feed interval. setHungryAlarms cancels the baby's status alarms
 * and works out three threshold times. It posts a notification for the band the current time falls
 * in and sets exact alarms for the later thresholds. When an alarm fires, onReceive passes the
 * values stored in its extras to setNotification. setNotification keeps the last status and the
 * last notification id per baby as JSON maps in the "evvolin_pref" SharedPreferences, so a
 * repeated status is not posted again and the previous notification can be cancelled.
 */
package obvetra.application.evvolin;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.data.hungry.HungryAlarmItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.db.LastEventInfo;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.model.FullnessPeriod;

/**
 * Receiver for the alarms set by setAlarm. Each pending broadcast is keyed by the baby id plus the
 * status, so each baby has at most one pending alarm per status.
 */
public class AlarmHungry extends BroadcastReceiver {
    private static final String TAG = "AlarmHBR";
    /**
     * Start of the string that is hashed into an alarm request code; see getStringForAlarmId.
     */
    static final String ID_SET_ALARM_PREFIX = "obvetra.application.evvolin.ALARM.SET.Hungry.ID_";

    /**
     * Status codes rise with hunger. NO_INFORMATION is also the default that onReceive reads when
     * the extra is missing, and onReceive then ignores the broadcast.
     */
    private static final int HUNGRY_STATUS_NO_INFORMATION = 0;
    private static final int HUNGRY_STATUS_FULL = 1;
    private static final int HUNGRY_STATUS_NORMAL_FULL = 2;
    private static final int HUNGRY_STATUS_HUNGRY = 3;
    private static final int HUNGRY_STATUS_VERY_HUNGRY = 4;

    /**
     * Counter for notification ids. It starts from 0 when absent, so the first id handed out is 1.
     */
    private static final String PREF_KEY_INCREMENT_ID_FOR_WIDGET = "pref_key_increment_id_for_widget";
    /**
     * JSON map from baby id to that baby's last recorded LastHungryItem.
     */
    private static final String PREF_KEY_LAST_HUNGRY_ITEM_MAP = "pref_key_last_hungry_noti_map";
    /**
     * JSON map from baby id to the id of the last posted notification, stored as a string.
     */
    private static final String PREF_KEY_LAST_HUNGRY_NOTIFY_ID_MAP = "pref_key_last_hungry_noti_id_map";

    /**
     * Extras carried by the alarm intent and read back in onReceive.
     */
    private static final String EXTRA_BABY_ID = "extra_baby_id";
    private static final String EXTRA_BABY_NAME = "extra_baby_name";
    private static final String EXTRA_HUNGRY_STATUS = "extra_hungry_status";
    private static final String EXTRA_FEED_MILLIS = "extra_feed_millis";
    private static final String EXTRA_NOTIFY_FIRE_MILLIS = "extra_notify_fire_millis";
    private static final String EXTRA_FULLNESS_ID = "extra_fullness_id";

    /**
     * Six hours in milliseconds. A status whose target time is older than this is cleared instead
     * of posted.
     */
    private static final long HUNGRY_NOTIFY_LIMIT_TIME = 6 * AlarmManager.INTERVAL_HOUR;

    /**
     * The request code is the hash of a fixed string, so the same baby and status always give the
     * same code. This is what lets cancelAlarm match an alarm set earlier.
     */
    private static int getAlarmId(String baby_oid, int hungryStatus) {
        return getStringForAlarmId(baby_oid, hungryStatus).hashCode();
    }

    /**
     * For baby "a1" and status 3 this yields the prefix followed by "babyId_a1_hungry_3".
     */
    private static String getStringForAlarmId(String baby_oid, int hungryStatus) {
        return ID_SET_ALARM_PREFIX + "babyId_" + baby_oid + "_hungry_" + hungryStatus;
    }

    public static void cancelAlarm(Context context, HungryAlarmItem item) {
        cancelAlarm(context, item.getBabyId(), item.getHungryStatus());
    }

    /**
     * PendingIntent matching compares the request code and the intent's component and action, not
     * its extras. This rebuilt intent therefore finds the alarm set by setAlarm, even though it
     * carries fewer extras.
     */
    public static void cancelAlarm(Context context, String baby_oid, int hungryStatus) {
        int alarmId = getAlarmId(baby_oid, hungryStatus);

        Intent intent = new Intent(context, AlarmHungry.class);
        intent.putExtra(EXTRA_BABY_ID, baby_oid);
        intent.putExtra(EXTRA_HUNGRY_STATUS, hungryStatus);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, alarmId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Status NO_INFORMATION is skipped because it is never scheduled.
     */
    public static void cancelAllAlarm(Context context, String baby_oid) {
        cancelAlarm(context, baby_oid, HUNGRY_STATUS_FULL);
        cancelAlarm(context, baby_oid, HUNGRY_STATUS_NORMAL_FULL);
        cancelAlarm(context, baby_oid, HUNGRY_STATUS_HUNGRY);
        cancelAlarm(context, baby_oid, HUNGRY_STATUS_VERY_HUNGRY);
    }

    /**
     * It cancels first, so a past alarm time only removes any existing alarm and then returns
     * without scheduling.
     */
    public static void setAlarm(Context context, HungryAlarmItem item) {
        cancelAlarm(context, item);
        if (System.currentTimeMillis() > item.getAlarmMillis()) {
            return;
        }
        int alarmId = getAlarmId(item.getBabyId(), item.getHungryStatus());


        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmHungry.class); //알람 실행시 실행될 컴포넌트
        alarmIntent.putExtra(EXTRA_BABY_ID, item.getBabyId());
        alarmIntent.putExtra(EXTRA_BABY_NAME, item.getBabyName());
        alarmIntent.putExtra(EXTRA_HUNGRY_STATUS, item.getHungryStatus());
        alarmIntent.putExtra(EXTRA_FEED_MILLIS, item.getFeedMillis());
        alarmIntent.putExtra(EXTRA_NOTIFY_FIRE_MILLIS, item.getAlarmMillis());
        alarmIntent.putExtra(EXTRA_FULLNESS_ID, item.getFullnessId());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Exact RTC wakeup at the status threshold time. The extras carry what setNotification
        // needs when the alarm fires.
        Util.setExactAndAllowWhileIdleWithoutAppKill(am, AlarmManager.RTC_WAKEUP, item.getAlarmMillis(), pendingIntent);
    }

    /**
     * Recomputes the baby's status from scratch: it cancels every pending status alarm, then
     * rebuilds them. Callers can run it again after any feed or settings change.
     */
    public static void setHungryAlarms(Context context, String baby_oid) {
        cancelAllAlarm(context, baby_oid);

        int notiInterval = SettingsUtil.getInstance().getWidgetIntervalInt();
        // When hungry notifications are off or the interval setting is negative, the last
        // notification is removed. The alarms are already cancelled, so nothing more is scheduled.
        if(!SettingsUtil.getInstance().getEnableToNotifyHungryStatus() || notiInterval < 0) {
            int id = getLastNotifiedId(context, baby_oid);
            clearHungryWarningNotified(context, id);
            return;
        }

        BabyListItem item = BabyListManager.getInstance().getBabyListItem(baby_oid);
        // For an unknown baby the method returns with the alarms cancelled and any posted
        // notification left in place.
        if (item == null) {
            return;
        }
        String babyName = item.getBabyName();

        long nowMillis = System.currentTimeMillis();

        int age = (int)EvvoLinUtils.getDaysFromBirth(baby_oid);
        FullnessPeriod fullnessPeriod = EvvoLinUtils.getFeedFullPeriodByAge(context, baby_oid, age);
        // fullMillis is when the current fullness period ends. fullnessId identifies that period
        // and is used in setNotification to suppress repeats.
        long fullMillis  = fullnessPeriod.getFullnessEndTime();
        String fullnessId = fullnessPeriod.getFullnessHashValue();

        ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(context);
        LastEventInfo lastFeedEventInfo = dbHelper.getLastFeedTime(baby_oid);
        // With no recorded feed there is no status to show, so the baby's notification is cleared.
        if(lastFeedEventInfo == null || lastFeedEventInfo.millis <= 0) {
            clearHungryWarningNotified(context, baby_oid);
            return;
        }

        long feedInterval = EvvoLinUtils.getFeedIntervalByAge(age);

        // A setting of 30 to 360 minutes overrides the age-based interval. For example, 180
        // minutes gives 10,800,000 ms; any other value keeps the age default.
        if(notiInterval >= 30 && notiInterval <= 360) {
            feedInterval = notiInterval * 60000;
        }

        long remainMillisFromFull = fullMillis - nowMillis;
        // Status thresholds are measured back from the end of the fullness period
        long very_hungryMillis = fullMillis - (long) (feedInterval * 0.0);
        // Worked example with a 10,800,000 ms interval: very hungry at fullMillis, hungry
        // 2,160,000 ms (36 min) earlier, normal-full 7,236,000 ms earlier.
        long hungryMillis = fullMillis - (long) (feedInterval * 0.2);
        long normalFullMillis = fullMillis - (long) (feedInterval * 0.67);
        // The full band starts at the last feed time.
        long fullMillisFromLast = lastFeedEventInfo.millis;

        // Each item records the last feed time as its feed millis. This is the fallback target in
        // setNotification when the threshold time is 0 or less.
        HungryAlarmItem alarmVeryHungry =
                new HungryAlarmItem(
                        baby_oid, babyName, fullnessId,
                        HUNGRY_STATUS_VERY_HUNGRY, very_hungryMillis, lastFeedEventInfo.millis);
        HungryAlarmItem alarmHungry =
                new HungryAlarmItem(
                        baby_oid, babyName, fullnessId,
                        HUNGRY_STATUS_HUNGRY, hungryMillis, lastFeedEventInfo.millis);
        HungryAlarmItem alarmNormalFull =
                new HungryAlarmItem(
                        baby_oid, babyName, fullnessId,
                        HUNGRY_STATUS_NORMAL_FULL, normalFullMillis, lastFeedEventInfo.millis);

        // Bands are tested from latest to earliest. A band posts its own notification and
        // schedules alarms only for the thresholds still ahead. If the current time is before the
        // last feed, no branch matches: nothing is posted, and the alarms stay cancelled.
        if (remainMillisFromFull <= 0 || nowMillis >= very_hungryMillis) {
            setNotification(
                    context, baby_oid, babyName, fullnessId,
                    HUNGRY_STATUS_VERY_HUNGRY,
                    lastFeedEventInfo.millis,
                    very_hungryMillis);
        } else if (nowMillis < very_hungryMillis &&
                    nowMillis >= hungryMillis) {
            setNotification(
                    context, baby_oid, babyName, fullnessId,
                    HUNGRY_STATUS_HUNGRY,
                    lastFeedEventInfo.millis,
                    hungryMillis);

            setAlarm(context, alarmVeryHungry);
        } else if (nowMillis < hungryMillis &&
                nowMillis >= normalFullMillis) {
            setNotification(
                    context, baby_oid, babyName, fullnessId,
                    HUNGRY_STATUS_NORMAL_FULL,
                    lastFeedEventInfo.millis,
                    normalFullMillis);

            setAlarm(context, alarmHungry);
            setAlarm(context, alarmVeryHungry);
        } else if (nowMillis < normalFullMillis &&
                nowMillis >= fullMillisFromLast) {
            setNotification(
                    context, baby_oid, babyName, fullnessId,
                    HUNGRY_STATUS_FULL,
                    lastFeedEventInfo.millis,
                    fullMillisFromLast);

            setAlarm(context, alarmNormalFull);
            setAlarm(context, alarmHungry);
            setAlarm(context, alarmVeryHungry);
        }
    }

    /**
     * Called both directly by setHungryAlarms and by onReceive when an alarm fires. feedMillis is
     * used only as the fallback target time when notifyFireMillis is 0 or less.
     */
    private static void setNotification(Context context, String baby_oid, String babyName,
                                        String fullnessId, int hungry_status,
                                        long feedMillis, long notifyFireMillis) {
        // The previous id and item are read before anything is overwritten, because both the
        // cancel step and the repeat check depend on them.
        int lastNotifyId = getLastNotifiedId(context, baby_oid);
        LastHungryItem item = getLastHungryItem(context, baby_oid);
        int lastHungryType = 0;
        String lastFullnessId = null;
        if(item != null) {
            lastHungryType = item.hungry_status;
            lastFullnessId = item.fullnessId;
        }

        String iconTitle;
        boolean notify;
        int iconRes = R.drawable.widget_status_00;
        // The new status is saved before the settings checks. A status that was suppressed is
        // therefore still recorded, and a later call with the same period and status returns at
        // the repeat check. Its notificationId stays 0 until one is actually posted.
        item = new LastHungryItem();
        item.baby_oid = baby_oid;
        item.fullnessId = fullnessId;
        item.hungry_status = hungry_status;
        putLastHungryItem(context, baby_oid, item);

        // An id is taken from the persistent counter on every call, including calls that return
        // before posting.
        int notificationId = createNotificationId(context);

        if(!SettingsUtil.getInstance().getEnableToNotifyHungryStatus()) {
            clearHungryWarningNotified(context, lastNotifyId);
            return;
        }

        // Outside the allowed alarm hours, the previous notification is removed and nothing is
        // posted.
        if(!SettingsUtil.getInstance().isAvailableHungryAlarmTime()) {
            clearHungryWarningNotified(context, lastNotifyId);
            return;
        }

        // Repeats are suppressed only when both fullness ids are non-empty and equal. A null or
        // empty fullnessId never blocks posting.
        if(!TextUtils.isEmpty(lastFullnessId) &&
                !TextUtils.isEmpty(fullnessId) &&
                lastFullnessId.equals(fullnessId) &&
                lastHungryType == hungry_status) {
            /**
             * 배고픔 노티를 울렸음에도 아기가 먹지 않고, 배고픈 상태 유지 중일 경우 노티를 또 울려줄 필요 없음.
             */
            return;
        }

        // For example, a very-hungry alarm whose target time was seven hours ago exceeds the
        // six-hour limit, so its notification is cleared rather than shown.
        long target_millis = (notifyFireMillis<=0) ? feedMillis : notifyFireMillis;
        if(System.currentTimeMillis() - target_millis > HUNGRY_NOTIFY_LIMIT_TIME) {
            clearHungryWarningNotified(context, lastNotifyId);
            return;
        }

        // Each status selects a title, an icon and its own per-status notify setting.
        // NO_INFORMATION and unknown codes set notify to false, so only the cancel below takes
        // effect.
        switch(hungry_status) {
            case HUNGRY_STATUS_FULL:
                iconTitle = context.getString(R.string.hungry_status_full);
                notify = SettingsUtil.getInstance().getNotifyFullStatusFromWidget();
                iconRes = R.drawable.widget_status_01;
                break;
            case HUNGRY_STATUS_NORMAL_FULL:
                iconTitle = context.getString(R.string.hungry_status_normal_full);
                notify = SettingsUtil.getInstance().getNotifyNormalFullStatus();
                iconRes = R.drawable.widget_status_02;
                break;
            case HUNGRY_STATUS_HUNGRY:
                iconTitle = context.getString(R.string.hungry_status_hungry);
                notify = SettingsUtil.getInstance().getNotifyHungryStatus();
                iconRes = R.drawable.widget_status_03;
                break;
            case HUNGRY_STATUS_VERY_HUNGRY:
                iconTitle = context.getString(R.string.hungry_status_very_hungry);
                notify = SettingsUtil.getInstance().getNotifyVeryHungryStatus();
                iconRes = R.drawable.widget_status_04;
                break;
            case HUNGRY_STATUS_NO_INFORMATION:
            default:
                iconTitle = "";
                notify = false;
                iconRes = R.drawable.widget_status_00;
                break;
        }

        // The previous notification is cancelled even when the new status is not posted, so the
        // baby has at most one notification from this code.
        clearHungryWarningNotified(context, lastNotifyId);
        if(!notify) {
            return;
        }

        String title = context.getString(R.string.format_string_and_bracket_string, iconTitle, babyName);

        Intent resultIntent = new Intent(context, EvvoLin.class);
        resultIntent.putExtra(EXTRA_BABY_ID, baby_oid);
        resultIntent.setAction("EVVOLIN_HUNGRY_NOTIFICATION"); // the widget's tap uses EvvoLin with 5921 + widget id too
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The content intent and the settings intent share a request code, but their target
        // activities differ, so they remain separate PendingIntents.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, notificationId+5921, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        Intent settingsIntent = new Intent(context, SettingsActivity.class);
        // The action button opens settings directly on the feed-status preference screen.
        settingsIntent.putExtra("PREFERENCE_SCREEN_KEY", context.getString(R.string.pref_key_screen_for_feed_status));
        PendingIntent settingsPendingIntent =
                PendingIntent.getActivity(context, notificationId + 5921, settingsIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);


        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.layout_of_simple_action_notification);
        contentView.setImageViewResource(R.id.ivNotificationIcon, iconRes);
        // The time shown is the posting time, not the threshold time.
        String timeText = EvvoLinUtils.getNotificationTimeStringFromMillis(context, System.currentTimeMillis(), Util.is24Format(context));
        contentView.setTextViewText(R.id.tvNotificationTime, timeText);
        contentView.setTextViewText(R.id.tvNotificationTitle, title);
        contentView.setTextViewText(
                R.id.tvNotificationText,
                context.getString(R.string.check_if_baby_is_hungry));
        contentView.setOnClickPendingIntent(R.id.btNotificationActionButton, settingsPendingIntent);


        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, NotificationHelper.getHungryChannelId())
                        .setContentIntent(resultPendingIntent)
                        .setWhen(System.currentTimeMillis())
                        .setCustomContentView(contentView)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.ic_evvolin_notification)
                        .setTicker(
                                context.getString(R.string.format_string_dash_string,
                                        context.getString(R.string.feeding_status_notification),
                                        iconTitle))
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(context.getString(R.string.check_if_baby_is_hungry));

        // Before API 26, sound and vibration are set here from the hungry alarm type setting. From
        // API 26 on, the hungry channel controls them.
        if (Build.VERSION.SDK_INT < 26) {
            NotificationHelper.NotifyType notifyType =
                    NotificationHelper.NotifyType.fromInt(
                            SettingsUtil.getInstance().getNotifyHungryAlarmTypeInt());
            if (notifyType == NotificationHelper.NotifyType.SOUND ||
                    notifyType == NotificationHelper.NotifyType.SOUND_N_VIBRATE) {
                builder.setSound(NotificationHelper.getHungryNotiSoundUri());
            }
            if (notifyType == NotificationHelper.NotifyType.VIBRATE ||
                    notifyType == NotificationHelper.NotifyType.SOUND_N_VIBRATE) {
                builder.setVibrate(NotificationHelper.getHungryNotiVibratePattern());
            }
        }


        NotificationHelper.getManager(context).notify(notificationId, builder.build());

        // The posted id is stored in both maps. The next call reads it back through
        // getLastNotifiedId to cancel this notification.
        item.notificationId = notificationId;
        putLastHungryItem(context, baby_oid, item);
        putLastHungryNotificationId(context, baby_oid, notificationId);
    }

    /**
     * The alarm's stored feed and target times are used as they are, not recomputed. The call is
     * dropped if it has no baby id or status, or if the database no longer has a feed for the
     * baby. No further alarms are scheduled from here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String baby_oid = null;
        int hungryStatus = 0;
        String babyName = null;
        String fullnessId = null;
        long notifyFireMillis = 0;
        long feedMillis = 0;

        if(intent != null) {
            baby_oid = intent.getStringExtra(EXTRA_BABY_ID);
            hungryStatus = intent.getIntExtra(EXTRA_HUNGRY_STATUS, HUNGRY_STATUS_NO_INFORMATION);
            babyName = intent.getStringExtra(EXTRA_BABY_NAME);
            notifyFireMillis = intent.getLongExtra(EXTRA_NOTIFY_FIRE_MILLIS, 0);
            feedMillis = intent.getLongExtra(EXTRA_FEED_MILLIS, 0);
            fullnessId = intent.getStringExtra(EXTRA_FULLNESS_ID);
        }

        if(!TextUtils.isEmpty(baby_oid) && hungryStatus != HUNGRY_STATUS_NO_INFORMATION) {
            ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(context);
            LastEventInfo lastFeedEventInfo = dbHelper.getLastFeedTime(baby_oid);
            if(lastFeedEventInfo == null || lastFeedEventInfo.millis <= 0) {
                return;
            }

            setNotification(context, baby_oid, babyName, fullnessId, hungryStatus, feedMillis, notifyFireMillis);
        }
    }

    /**
     * Each call advances the persisted counter, so ids keep growing across calls and restarts.
     */
    public static int createNotificationId(Context context) {
        return incrementAndGetId(context);
    }

    /**
     * Returns null when nothing has been stored yet or the map is empty.
     */
    private static LastHungryItem getLastHungryItem(Context context, String baby_oid){
        HashMap<String, LastHungryItem> map = getLastHungryItemMap(context);
        if(map != null && map.size() > 0) {
            return map.get(baby_oid);
        }
        return null;
    }

    /**
     * Returns null when the key is absent; otherwise it decodes the whole map with Gson on every
     * call.
     */
    private static HashMap<String, LastHungryItem> getLastHungryItemMap(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPref.getString(PREF_KEY_LAST_HUNGRY_ITEM_MAP, null);
        if(json == null) {
            return null;
        }
        Type type = new TypeToken<HashMap<String, LastHungryItem>>(){}.getType();
        HashMap<String, LastHungryItem> map = gson.fromJson(json, type);
        return map;
    }

    /**
     * Unlike the item map, an empty string is also treated as absent here.
     */
    private static HashMap<String, String> getLastHungryNotificationIdMap(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPref.getString(PREF_KEY_LAST_HUNGRY_NOTIFY_ID_MAP, null);
        if(TextUtils.isEmpty(json)) {
            return null;
        }
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        HashMap<String, String> map = gson.fromJson(json, type);
        return map;
    }

    /**
     * Looks up the baby's stored notification id and cancels it; a null or empty baby id does
     * nothing.
     */
    private static void clearHungryWarningNotified(Context context, String baby_oid) {
        if(TextUtils.isEmpty(baby_oid)) {
            return;
        }
        int id = getLastNotifiedId(context, baby_oid);
        clearHungryWarningNotified(context, id);
    }

    private static void clearHungryWarningNotified(Context context, int id) {
        // A negative id means no notification was recorded for the baby, so there is nothing to
        // cancel.
        if(id < 0) {
            return;
        }

        NotificationManager notiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notiManager.cancel(id);
    }

    /**
     * Returns -1 when there is no map or no entry for the baby, which clearHungryWarningNotified
     * treats as nothing to cancel.
     */
    private static int getLastNotifiedId(Context context, String baby_oid) {
        HashMap<String, String> map = getLastHungryNotificationIdMap(context);
        if(map != null && map.size() > 0) {
            String idString = map.get(baby_oid);
            if(TextUtils.isEmpty(idString)) {
                return -1;
            }
            return Integer.parseInt(idString);
        }
        return -1;
    }

    /**
     * Read, add one, write back with apply. apply updates the in-memory preferences at once and
     * writes to disk later.
     */
    private static int incrementAndGetId(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        int id = sharedPref.getInt(PREF_KEY_INCREMENT_ID_FOR_WIDGET, 0);
        id = id+1;
        sharedPref.edit().putInt(PREF_KEY_INCREMENT_ID_FOR_WIDGET, id).apply();

        return id;
    }

    /**
     * Rewrites the whole JSON map and replaces any earlier entry for the same baby.
     */
    private static void putLastHungryItem(Context context, String baby_oid, LastHungryItem item) {
        SharedPreferences sharedPref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        HashMap<String, LastHungryItem> map = getLastHungryItemMap(context);
        if(map == null) {
            map = new HashMap<String, LastHungryItem>();
        }
        map.put(baby_oid, item);

        Gson gson = new Gson();
        String json = gson.toJson(map, new TypeToken<Map<String, LastHungryItem>>(){}.getType());
        sharedPref.edit().putString(PREF_KEY_LAST_HUNGRY_ITEM_MAP, json).apply();
    }

    /**
     * Stores the id as its decimal string, which getLastNotifiedId parses back with
     * Integer.parseInt.
     */
    private static void putLastHungryNotificationId(Context context, String baby_oid, int id) {
        HashMap<String, String> map = getLastHungryNotificationIdMap(context);
        if(map == null) {
            map = new HashMap<String, String>();
        }
        map.put(baby_oid, String.valueOf(id));

        Gson gson = new Gson();
        String json = gson.toJson(map, new TypeToken<Map<String, String>>(){}.getType());
        SharedPreferences sharedPref = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        sharedPref.edit().putString(PREF_KEY_LAST_HUNGRY_NOTIFY_ID_MAP, json).apply();
    }

    /**
     * Per-baby record of the last status handled, the fullness period it belonged to and the
     * notification id. It is persisted as JSON under the names given in SerializedName.
     */
    public static class LastHungryItem implements Serializable, Cloneable {
        @SerializedName("baby_oid")
        String baby_oid;
        @SerializedName("notificationId")
        int notificationId;
        @SerializedName("fullnessId")
        String fullnessId;
        @SerializedName("hungry_status")
        int hungry_status;

        @Override
        public String toString() {
            return "baby_oid="+baby_oid+", notificationId="+notificationId+", fullnessId="+fullnessId+", hungry_status="+hungry_status;
        }
    }
}

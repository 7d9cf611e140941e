package obvetra.application.evvolin;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

/**
 * The feeding reminder the user sets on AlarmMain. When it fires, the sound chosen there
 * ("ringtone_path", empty = silent) plays and a notification is posted: in the status bar
 * ("noti_type" 0, id 30010) or as a full-screen alarm (1, id 30011). Tapping it opens AlarmMain.
 */
public class Alarm extends BroadcastReceiver {
    private static final String TAG = "Alarm";

    private static final int REQUEST_CODE_ALARM = 30010;
    private static final int NOTIFICATION_ID_STATUS_BAR = 30010;
    private static final int NOTIFICATION_ID_FULL_SCREEN = 30011;

    private static final String CHANNEL_ID = "obvetra.application.evvolin.ALARM.ID";
    private static final String PREF_KEY_TRIGGER_TIME = "alarm_trigger_time";

    public Alarm() {
    }

    private PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent(context, Alarm.class);
        return PendingIntent.getBroadcast(context, REQUEST_CODE_ALARM, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void setAlarm(Context context, long triggerAtMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Util.setExactAndAllowWhileIdleWithoutAppKill(alarmManager, AlarmManager.RTC_WAKEUP, triggerAtMillis,
                getAlarmIntent(context));
    }

    public void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmIntent(context));
    }

    public static void saveTriggerTime(Context context, long triggerAtMillis) {
        context.getSharedPreferences(AlarmMain.PREF, Context.MODE_PRIVATE).edit()
                .putLong(PREF_KEY_TRIGGER_TIME, triggerAtMillis).apply();
    }

    /** The time of the set reminder, 0 when none is saved. */
    public static long readTriggerTime(Context context) {
        return context.getSharedPreferences(AlarmMain.PREF, Context.MODE_PRIVATE).getLong(PREF_KEY_TRIGGER_TIME, 0);
    }

    public static void removeTriggerTime(Context context) {
        context.getSharedPreferences(AlarmMain.PREF, Context.MODE_PRIVATE).edit().remove(PREF_KEY_TRIGGER_TIME).apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        removeTriggerTime(context);

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "EvvoLin:Alarm");
        wl.acquire();
        wl.release();

        SharedPreferences sp = context.getSharedPreferences(AlarmMain.PREF, Context.MODE_PRIVATE);
        int notiType = sp.getInt("noti_type", 1);
        String ringtonePath = sp.getString("ringtone_path", "");

        if (!TextUtils.isEmpty(ringtonePath)) {
            Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(ringtonePath));
            if (ringtone != null) {
                ringtone.play();
            }
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.register_alarm), NotificationManager.IMPORTANCE_HIGH);
            // the chosen ringtone is played above
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }

        Intent screenIntent = new Intent(context, AlarmMain.class);
        screenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE_ALARM, screenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_evvolin_notification)
                .setContentTitle(context.getString(R.string.alarm_notification_title))
                .setContentText(context.getString(R.string.alarm_notification_text))
                .setTicker(context.getString(R.string.alarm_notification_title))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true);

        if (notiType == 0) {
            manager.notify(NOTIFICATION_ID_STATUS_BAR, builder.build());
        } else {
            builder.setFullScreenIntent(contentIntent, true);
            manager.notify(NOTIFICATION_ID_FULL_SCREEN, builder.build());
        }
    }
}

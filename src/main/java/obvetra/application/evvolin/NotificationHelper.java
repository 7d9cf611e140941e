/*
 * Builds and replaces the Android notification channels for the hunger alarms and vaccine
 * reminders. Each of the four hunger alarm types gets its own channel id, because sound and
 * vibration are fixed when a channel is created. setHungryChannelAlarmType keeps only the chosen
 * type's channel, and getHungryChannelId() returns the id that matches the current setting. On API
 * 26 and later, getManager creates any missing channel before handing out the manager, so a
 * notification posted through it finds its channel.
 */
package obvetra.application.evvolin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import obvetra.application.evvolin.widget.EvvoLinWidget;

/**
 * Notification channels of the hunger-status and vaccine notifications. A channel's sound and
 * vibration cannot change after it is created, so the hunger channel has one id per alarm type.
 */
public class NotificationHelper {
    private static final String VACCINE_CHANNEL_ID = "obvetra.application.evvolin.VACCINE.ID";
    private static final String VACCINE_CHANNEL_TITLE = "EvvoLin Vaccine";

    /**
     * The pattern is in milliseconds, alternating off and on: no delay, buzz 300, pause 200, buzz
     * 300.
     */
    private static final long[] HUNGRY_VIBRATE_PATTERN = {0, 300, 200, 300};

    /** Values of the hunger alarm type setting. */
    public enum NotifyType {
        NONE(0),
        SOUND(1),
        VIBRATE(2),
        SOUND_N_VIBRATE(3);

        private final int value;

        NotifyType(int value) {
            this.value = value;
        }

        /**
         * Unknown values fall back to SOUND_N_VIBRATE, so a bad stored setting such as 7 still
         * yields a channel with sound and vibration.
         */
        public static NotifyType fromInt(int value) {
            for (NotifyType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return SOUND_N_VIBRATE;
        }
    }

    private static String getHungryChannelId(int alarmType) {
        // For alarm type 2 the id is the widget's hungry channel id followed by ".VIBRATE".
        return EvvoLinWidget.NOTIFICATION_HUNGRY_CHANNEL_ID + "." + NotifyType.fromInt(alarmType).name();
    }

    /** Channel of the hunger notifications for the current alarm type setting. */
    public static String getHungryChannelId() {
        return getHungryChannelId(SettingsUtil.getInstance().getNotifyHungryAlarmTypeInt());
    }

    public static String getVaccineChannelId() {
        return VACCINE_CHANNEL_ID;
    }

    public static Uri getHungryNotiSoundUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    public static long[] getHungryNotiVibratePattern() {
        return HUNGRY_VIBRATE_PATTERN;
    }

    /**
     * The notification manager, with the channels of the current settings created (API 26+).
     */
    public static NotificationManager getManager(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The settings singleton is initialized from the given context before it is read, so
            // callers need not have done it.
            SettingsUtil.initializeInstance(context);
            createHungryChannel(manager, SettingsUtil.getInstance().getNotifyHungryAlarmTypeInt());
            // This is called only to create the vaccine channel; the returned channel is not used.
            getVaccineChannel(context);
        }
        return manager;
    }

    public static NotificationChannel getVaccineChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(VACCINE_CHANNEL_ID);
        // The channel is created only once, and an existing vaccine channel is returned as it is.
        if (channel == null) {
            channel = new NotificationChannel(VACCINE_CHANNEL_ID, VACCINE_CHANNEL_TITLE, NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }
        return channel;
    }

    private static void createHungryChannel(NotificationManager manager, int alarmType) {
        String channelId = getHungryChannelId(alarmType);
        // An existing channel for this type is left alone, with the sound and vibration set when
        // it was created.
        if (manager.getNotificationChannel(channelId) != null) {
            return;
        }
        NotifyType type = NotifyType.fromInt(alarmType);
        NotificationChannel channel = new NotificationChannel(channelId,
                EvvoLinWidget.NOTIFICATION_HUNGRY_CHANNEL_TITLE, NotificationManager.IMPORTANCE_HIGH);
        if (type == NotifyType.SOUND || type == NotifyType.SOUND_N_VIBRATE) {
            channel.setSound(getHungryNotiSoundUri(),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        } else {
            // Sound is cleared explicitly because a new channel would otherwise play the default
            // notification sound.
            channel.setSound(null, null);
        }
        if (type == NotifyType.VIBRATE || type == NotifyType.SOUND_N_VIBRATE) {
            channel.enableVibration(true);
            channel.setVibrationPattern(HUNGRY_VIBRATE_PATTERN);
        } else {
            channel.enableVibration(false);
        }
        manager.createNotificationChannel(channel);
    }

    /**
     * Replaces the hunger channel by the one of the new alarm type (the old ones are deleted).
     */
    public static void setHungryChannelAlarmType(Context context, int alarmType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (NotifyType type : NotifyType.values()) {
            // Every hunger channel except the one for the new type is deleted, so only one hunger
            // channel stays.
            if (type != NotifyType.fromInt(alarmType)) {
                manager.deleteNotificationChannel(getHungryChannelId(type.value));
            }
        }
        // If the chosen type's channel already exists it is kept; otherwise it is created with
        // that type's sound and vibration.
        createHungryChannel(manager, alarmType);
    }
}

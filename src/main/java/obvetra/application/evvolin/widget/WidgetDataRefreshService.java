package obvetra.application.evvolin.widget;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import obvetra.application.evvolin.AlarmHungry;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.db.LastEventInfo;

/**
 * Started by the widget's reload tap with the baby id in "BabyName" and the widget id in
 * "AppWidgetId". It shows "Loading..." on that widget, uploads the baby's unsent records and reads
 * the newest ones back from the server, rebuilds the baby's WidgetData from the local table,
 * re-arms the baby's hunger alarms and then redraws every widget. On API 26+ it runs in the
 * foreground, as it is started with startForegroundService.
 */
public class WidgetDataRefreshService extends Service {
    private static final String TAG = "WidgetDataRefresh";
    private static final String NOTIFICATION_CHANNEL_ID = "obvetra.application.evvolin.widget.REFRESH.ID";
    private static final int NOTIFICATION_ID = 30100;

    /** Record types fed from a bottle, summed into today's bottle total. */
    private static final List<String> NURSING_BOTTLE_TYPES = Arrays.asList("pumped_milk", "dried_milk");

    private static boolean sRunning = false;

    /**
     * False while a refresh is running, so repeated taps on the reload icon start only one.
     */
    public static boolean isAvailable(Context context) {
        return !sRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SettingsUtil.initializeInstance(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        startInForeground();
        sRunning = true;

        final Context context = getApplicationContext();
        final String babyId = intent.getStringExtra("BabyName");
        int appWidgetId = intent.getIntExtra("AppWidgetId", -1);
        if (appWidgetId != -1) {
            EvvoLinWidget.showLoadingToWidget(context, appWidgetId);
        }

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityRecordSyncManager syncManager = ActivityRecordSyncManager.getInstance();
                syncManager.upSync(babyId, null, null);
                // A failed download leaves the local table as it was, which is then shown.
                syncManager.downSyncRefresh(babyId, ActivityRecordSyncManager.LIMIT_COUNT_FOR_REFRESH_REQUEST);

                updateWidgetData(context, babyId);
                AlarmHungry.setHungryAlarms(context, babyId);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sRunning = false;
                        Util.refreshWidgetImmediately(context);
                        stopForeground(true);
                        stopSelf(startId);
                    }
                });
            }
        }).start();

        return START_NOT_STICKY;
    }

    private void startInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.widget_refresh_channel_name), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);

            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_evvolin_notification)
                    .setContentTitle(getString(R.string.loading___))
                    .build());
        }
    }

    /**
     * Rebuilds the baby's WidgetData from the local record table: the last feed, sleep, diaper,
     * pumping and medicine, today's bottle total (ml, with the time of the last bottle record) and
     * the end of the current fullness period.
     */
    public static void updateWidgetData(Context context, String babyId) {
        ActivityRecordDatabaseHelper dbHelper = ActivityRecordDatabaseHelper.getInstance(context);
        WidgetDataHelper widgetDataHelper = WidgetDataHelper.getInstance(context);

        WidgetData data = widgetDataHelper.loadFromStore(babyId);
        data.setLastFeedTime(dbHelper.getLastFeedTime(babyId));
        data.setLastSleepTime(dbHelper.getLastSleepTime(babyId));
        data.setLastWasteTime(dbHelper.getLastWasteTime(babyId));
        data.setLastPumpingTime(dbHelper.getLastItemTime(babyId, "pumping"));
        data.setLastMedicineTime(dbHelper.getLastItemTime(babyId, "medicine"));

        ArrayList<LastEventInfo> lastBottle = dbHelper.getLastFeedTime(babyId,
                NURSING_BOTTLE_TYPES.toArray(new String[0]), 1);
        long lastBottleMillis = lastBottle.isEmpty() ? 0 : lastBottle.get(0).millis;

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long startOfToday = today.getTimeInMillis();
        float totalMl = 0;
        Cursor cursor = dbHelper.getCursor(babyId, startOfToday, EvvoLinUtils.getEndOfDay(today));
        while (cursor.moveToNext()) {
            DailyRecordItem item = dbHelper.getItem(cursor);
            // The cursor also holds records that started yesterday and ran past midnight.
            if (NURSING_BOTTLE_TYPES.contains(item.getType()) && item.getMillis() >= startOfToday) {
                totalMl += item.getAmountStd();
            }
        }
        cursor.close();
        data.setTodayNursingBottle(totalMl, UnitUtils.UNIT_ML, lastBottleMillis);
        widgetDataHelper.putToStore(babyId, data);

        // Stores the end of the fullness period into the same WidgetData.
        EvvoLinUtils.getFeedFullPeriodByAge(context, babyId, (int) EvvoLinUtils.getDaysFromBirth(babyId));
    }
}

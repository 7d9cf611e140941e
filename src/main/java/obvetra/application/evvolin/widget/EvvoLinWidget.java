/*
 * Draws the app's home-screen widgets from stored per-baby event data and keeps them refreshing
 * about once a minute. onReceive branches on the intent action. The update action redraws the
 * sending provider class's widgets and sets the next one-shot alarm. The reload actions do the
 * same for a fixed list of five provider classes. The refresh-data action hands a baby id and
 * widget id to WidgetDataRefreshService, and the enable and disable broadcasts start or cancel the
 * alarm. Each redraw runs onUpdate, then updateAppWidget, then updateActivitiesTypeViews, which
 * builds a RemoteViews styled by theme and layout size. The static settings and profile fields are
 * shared state that updateActivitiesTypeViews overwrites on every call before reading them.
 */
package obvetra.application.evvolin.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

import obvetra.application.evvolin.EvvoLin;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.SettingsWidgetActivity;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.db.LastEventInfo;
import obvetra.application.evvolin.db.LastEventInfoHelper;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * Every branch of onReceive works on the class name carried in the incoming intent rather than on
 * this class, so widget lookups and the minute alarm follow whichever provider component the
 * broadcast was addressed to; only the reload branch walks a fixed list of provider classes.
 */
public class EvvoLinWidget extends AppWidgetProvider {
    final static String TAG = "Widget";
    /**
     * Action of the self-scheduled minute tick. createUpdateIntent stamps it on every alarm
     * intent, and onReceive answers it by redrawing the target class's widgets and setting the
     * next alarm.
     */
    static final String ACTION_UPDATE = "EVVOLIN_WIDGET_UPDATE";
    public static final String ACTION_RELOAD = "EVVOLIN_WIDGET_RELOAD";
    /**
     * Action sent when the reload area of a widget is tapped; onReceive forwards the baby id and
     * widget id to WidgetDataRefreshService instead of redrawing directly.
     */
    public static final String ACTION_REFRESH_DATA = "EVVOLIN_WIDGET_REFRESH_DATA";
    /**
     * Intent extra under which the widget hands its baby id to the main activity when the widget
     * body is tapped.
     */
    public static final String EXTRA_KEY_SELECTED_BABY_ID = "ExtraKeySelectedBabyId";
    /**
     * Treated exactly like ACTION_RELOAD by onReceive: all listed provider classes are redrawn and
     * their alarms restarted.
     */
    public static final String RELOAD_ON_PAUSE = "RELOAD_ON_PAUSE";
    /**
     * Suffix of the shared-preferences file name; updateAppWidget opens "evvolin_" + PREF, that is
     * "evvolin_pref", to count failed widget pushes.
     */
    public static final String PREF = "pref";
    public static final String NOTIFICATION_HUNGRY_CHANNEL_TITLE = "EvvoLin Alarm";
    public static final String NOTIFICATION_HUNGRY_CHANNEL_ID = "obvetra.application.evvolin.widget.HUNGRY.ID";

    protected static int layoutIdForTest;
    /**
     * One minute in milliseconds (1000 × 60 = 60,000). Each alarm is set this far past the current
     * wall-clock time, and the elapsed-time texts below are also built at minute resolution.
     */
    final static int UPDATE_INTERVAL = 1000 * 60;

    /**
     * Per-widget base: the reload PendingIntent uses 3301 + appWidgetId, so widget 12 gets 3313.
     * Equal intents with equal request codes yield the same PendingIntent, and FLAG_UPDATE_CURRENT
     * would then overwrite its extras, so without the offset every widget's reload tap would carry
     * the baby id written last.
     */
    public final static int REQUEST_CODE_BASE_FOR_REFRESH_DATA = 3301;
    /**
     * Fixed code for the minute alarm. Alarm intents of different provider classes still stay
     * apart because they name different components, while repeated calls for one class return a
     * matching PendingIntent that replaces or cancels the earlier alarm.
     */
    public final static int REQUEST_CODE_FOR_UPDATE = 1925;
    /**
     * Base for a widget's activity PendingIntents, offset by appWidgetId like the reload code. The
     * run, settings and help intents all use 5921 + id but name different activity classes, so
     * they remain separate PendingIntents.
     */
    public final static int REQUEST_CODE_BASE_FOR_APP_EXECUTION = 5921;

    /**
     * The statics below are rewritten by updateActivitiesTypeViews for each widget it draws and
     * read later in the same call, so between calls they hold the values of the widget drawn last.
     * basisTime 1 makes the last feed count from its end time when the feed has a duration; any
     * other value uses its start time.
     */
    static int basisTime;
    static int bgType;
    /**
     * Feeding interval in minutes from the widget settings. Only values from 30 to 360 replace the
     * age-based default in the hunger badge; for example 180 becomes 180 × 60,000 = 10,800,000 ms.
     */
    static int feedInterval;
    /**
     * Birth instant in the current time zone; a value of 0 or below leaves bBirthdaySet false,
     * which removes the hunger grades and makes the age line fall back to the due date.
     */
    static long birthdayMillis;
    static boolean bBirthdaySet;
    /**
     * Due date handled the same way: only a positive value counts as set. It drives the age line
     * when no birthday exists, and it adds the second count in parentheses on 4x2 and 5x2 layouts.
     */
    static long dueDateMillis;
    static boolean bDueDateSet;

    /**
     * Rebuilds the alarm PendingIntent for one provider class. Request code, explicit component
     * and action are identical on every call, so the result matches the intent of the alarm set
     * earlier. That match is what lets disableAlarm cancel an alarm armed by enableAlarm or by the
     * update branch of onReceive.
     */
    private PendingIntent createUpdateIntent(Context context, String className) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), className));
        intent.setAction(ACTION_UPDATE);

        return PendingIntent.getBroadcast(
                context,
                EvvoLinWidget.REQUEST_CODE_FOR_UPDATE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Cancels the pending minute alarm of className by passing the rebuilt, matching PendingIntent
     * to AlarmManager; when no alarm is pending the cancel has no effect.
     */
    private void disableAlarm(Context context, String className) {
        String message = "disableAlarm: " + className;
        PendingIntent pendingIntent = createUpdateIntent(context, className);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Arms one alarm one minute ahead on the RTC clock, which fires by wall-clock time without
     * waking the device. There is no repeating alarm: the chain continues only because each update
     * broadcast in onReceive sets the next one.
     */
    private void enableAlarm(Context context, String className) {
        String message = "enableAlarm: " + className;
        PendingIntent pendingIntent = createUpdateIntent(context, className);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Util.setExactAndAllowWhileIdleWithoutAppKill(alarmManager, AlarmManager.RTC, System.currentTimeMillis() + UPDATE_INTERVAL, pendingIntent);
    }

    /**
     * After the base handling, removes the baby binding stored for each deleted widget id, so the
     * binding does not outlive its widget.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        WidgetConfigurationActivity.clearBabyIdForThisWidget(context, appWidgetIds);
    }

    /**
     * Dispatches on the action string. Every branch is followed by super.onReceive, so the
     * framework's own dispatch (onUpdate for APPWIDGET_UPDATE, onDeleted, onEnabled, onDisabled)
     * runs after the custom work here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialised first because the redraw path reads settings through
        // SettingsUtil.getInstance() before it initialises the instance itself.
        SettingsUtil.initializeInstance(context);
        
        if (context == null) {
            Log.e(TAG, "context is null in onReceive()!");
            return;
        }

        final String action = intent.getAction();
        // The explicit component's class name selects whose widgets are looked up and whose alarm
        // is armed or cancelled in the branches below.
        final String providerClassName = intent.getComponent().getClassName();
        final String log1 = String.format("Action=%s", action.toString());

        // Minute tick: when this provider still has widgets they are redrawn and the next tick is
        // scheduled right here; when none remain the alarm is cancelled, which ends the chain.
        if (action.equals(ACTION_UPDATE)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context.getPackageName(), providerClassName));

            if (0 < ids.length) {
                onUpdate(context, manager, ids);

                PendingIntent pendingIntent = createUpdateIntent(context, providerClassName);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // API 23 and up use setExactAndAllowWhileIdle so ticks continue in Doze, and API
                // 19 to 22 use setExact. Below API 19 nothing is scheduled here, so the widget is
                // then refreshed only by other broadcasts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, System.currentTimeMillis() + UPDATE_INTERVAL, pendingIntent);
                    } catch (IllegalStateException ex) {
                        Util.addExceptionLogForCrash(ex);
                        Log.e(TAG, Log.getStackTraceString(ex));
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + UPDATE_INTERVAL, pendingIntent);
                }
            } else {
                disableAlarm(context, providerClassName);
            }
        } else if (action.equals(ACTION_REFRESH_DATA)) {
            // The extras are forwarded only when WidgetDataRefreshService reports itself
            // available. "BabyName" carries the baby id that the reload PendingIntent put there,
            // and a missing "AppWidgetId" arrives as -1.
            if (WidgetDataRefreshService.isAvailable(context)) {
                String babyId = intent.getStringExtra("BabyName");
                int appWidgetId = intent.getIntExtra("AppWidgetId", -1);

                Intent serviceIntent = new Intent(context, WidgetDataRefreshService.class);
                serviceIntent.putExtra("BabyName", babyId);
                serviceIntent.putExtra("AppWidgetId", appWidgetId);
                // From API 26 a broadcast receiver may not start a background service, so the
                // service is started as a foreground service there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        } else if (action.equals(ACTION_RELOAD) || action.equals(RELOAD_ON_PAUSE)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Reload redraws all five provider classes listed, whatever component the broadcast
            // named. A class with widgets gets its alarm cancelled and set again, so its next tick
            // is one minute from now; a class without widgets only has its alarm cancelled.
            String[] widgetProviderNames = new String[]{EvvoLinWidget.class.getName(),
                    EvvoLinWidget_2x2.class.getName(),
                    EvvoLinWidget_3x1.class.getName(),
                    EvvoLinWidget_4x2.class.getName(),
                    EvvoLinWidget_5x2.class.getName()};
            for (int i = 0; i < widgetProviderNames.length; i++) {
                int[] ids = manager.getAppWidgetIds(new ComponentName(context.getPackageName(), widgetProviderNames[i]));

                if (0 < ids.length) {
                    onUpdate(context, manager, ids);

                    // Cancel then set restarts the countdown, so the next tick fires one minute
                    // from now rather than at the previously scheduled time.
                    disableAlarm(context, widgetProviderNames[i]);
                    enableAlarm(context, widgetProviderNames[i]);
                } else {
                    disableAlarm(context, widgetProviderNames[i]);
                }
            }
        } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
            // First widget of this provider class placed: a long toast about adjusting the size,
            // then the minute chain starts.
            Toast.makeText(context, context.getString(R.string.if_wrong_size_then_try_to_adjust), Toast.LENGTH_LONG).show();
            enableAlarm(context, providerClassName);
        } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
            // Last widget of this class removed: only the alarm is cancelled.
            disableAlarm(context, providerClassName);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action) ||
                AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            // widget deleted or disabled...
        } else {
            // other actions such as APPWIDGET_UPDATE

            AppWidgetManager manager = AppWidgetManager.getInstance(context);

            // Any other action, such as APPWIDGET_UPDATE, redraws this class's widgets and
            // restarts its alarm from now, or cancels the alarm when the class has no widgets.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context.getPackageName(), providerClassName));

            if (0 < ids.length) {
                onUpdate(context, manager, ids);

                disableAlarm(context, providerClassName);
                enableAlarm(context, providerClassName);
            } else {
                disableAlarm(context, providerClassName);
            }
        }
        super.onReceive(context, intent);
    }


    /**
     * Replaces one widget's content with a loading notice by reusing the error panel: the title
     * gets the loading text and the subtitle is hidden. Nothing happens when the id has no
     * provider info. Background setting 0 picks the light box with blue text, any other value the
     * dark box with white text.
     */
    static public void showLoadingToWidget(Context context, int appWidgetId) {
        String packageName = context.getPackageName();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        if (appWidgetInfo != null) {
            // A new RemoteViews on the widget's initial layout; only the error panel is
            // configured, so the rest of the layout keeps what its XML or the host's current view
            // holds.
            RemoteViews widgetView = new RemoteViews(packageName, appWidgetInfo.initialLayout);
            SettingsUtil.initializeInstance(context);
            int backGround = SettingsUtil.getInstance().getWidgetBackgroundInt();
            
            int bgId;
            int textColor;

            widgetView.setViewVisibility(R.id.lyErrorMessage, View.VISIBLE);
            if (backGround == 0) {
                bgId = R.drawable.bg_box_widget_light;
                textColor = context.getResources().getColor(R.color.primaryBlue);
            } else {
                bgId = R.drawable.bg_box_widget_dark;
                textColor = context.getResources().getColor(R.color.white);
            }
            // setBackgroundResource is called by name through RemoteViews, so the themed box
            // drawable becomes the panel's background.
            widgetView.setInt(R.id.lyErrorMessage, "setBackgroundResource", bgId);
            widgetView.setTextViewText(R.id.tvErrorTitle, context.getString(R.string.loading___));
            widgetView.setTextColor(R.id.tvErrorTitle, textColor);
            widgetView.setViewVisibility(R.id.tvErrorSubtitle, View.GONE);
            widgetView.setTextColor(R.id.tvErrorSubtitle, textColor);

            // A failing push arrives as a RuntimeException; it is logged and the widget keeps its
            // previous content.
            try {
                appWidgetManager.updateAppWidget(appWidgetId, widgetView);
            } catch (RuntimeException e) {
                Log.e(TAG, "Update error: " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Builds the complete widget for one id and returns it for updateAppWidget to push, or returns
     * null when nothing should be pushed. The order matters: click targets are wired, theme
     * colours chosen and the shared statics refreshed before the baby is looked up. An unknown
     * baby gets an error panel pushed here, followed by null. A known baby gets profile dates,
     * per-layout fonts and flags, the age line, today's amount, the hunger badge and up to four
     * last-event rows.
     */
    private static RemoteViews updateActivitiesTypeViews(Context context, AppWidgetManager appWidgetManager,
                                               int appWidgetId) {
        String log1 = "updateAppWidget(appWidgetId=" + appWidgetId + ") called!";
        if (context == null) {
            Log.e(TAG, "Error: context is null on updateAppWidget!!!");
            return null;
        }
        // babyId for this widget
        String babyId = WidgetConfigurationActivity.getBabyIdForThisWidget(context, appWidgetId);

        RemoteViews views;
        // Provider lookup and inflation are guarded down to Throwable, with Errors such as
        // StackOverflowError caught separately; each catch logs its kind and leaves views null.
        try {
            String packageName = context.getPackageName();
            AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
            // An id with no provider info is not a live widget; returning null makes
            // updateAppWidget skip the push.
            if (appWidgetInfo == null) {
                Log.e(TAG, "Failed to getAppWidgetInfo(). Skip to update widget.");
                return null;
            }
            views = new RemoteViews(packageName, appWidgetInfo.initialLayout);
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
            views = null;
        } catch (StackOverflowError error) {
            Log.e(TAG, "StackOverflowError");
            views = null;
        } catch (Error error) {
            Log.e(TAG, "Error");
            views = null;
        } catch (Throwable throwable) {
            Log.e(TAG, "Throwable");
            views = null;
        }

        // Widget update
        Intent reloadIntent = new Intent(context, EvvoLinWidget.class);
        // A tap on the reload area sends this broadcast to EvvoLinWidget itself, whose
        // ACTION_REFRESH_DATA branch starts the data refresh for this baby and widget.
        reloadIntent.setAction(ACTION_REFRESH_DATA);
        reloadIntent.putExtra("BabyName", babyId);
        reloadIntent.putExtra("AppWidgetId", appWidgetId);
        PendingIntent pendingIntentReload = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_BASE_FOR_REFRESH_DATA + appWidgetId,
                reloadIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (pendingIntentReload == null) {
            Log.e(TAG, "pendingIntentReload is null");
        }
        views.setOnClickPendingIntent(R.id.ID_RELOAD_LAYOUT, pendingIntentReload);

        // app execution
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        Intent runIntent = new Intent(context, EvvoLin.class);
        runIntent.putExtra(EXTRA_KEY_SELECTED_BABY_ID, babyId);

        // NEW_TASK is required to start an activity from outside an activity, and together with
        // CLEAR_TASK the app's existing task is cleared so the main activity starts afresh with
        // the selected baby id.
        runIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent runPendingIntent = PendingIntent.getActivity(context, REQUEST_CODE_BASE_FOR_APP_EXECUTION + appWidgetId, runIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (runPendingIntent == null) {
            Log.e(TAG, "runPendingIntent is null");
        }
        views.setOnClickPendingIntent(R.id.ID_LAYOUT, runPendingIntent);

        // Settings
        Intent settingsIntent = new Intent(context, SettingsWidgetActivity.class);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Shares request code 5921 + id with the run intent, but the two intents name different
        // activities, so each keeps its own PendingIntent and click target.
        PendingIntent pendingIntentSettings = PendingIntent.getActivity(context, REQUEST_CODE_BASE_FOR_APP_EXECUTION + appWidgetId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (pendingIntentSettings == null) {
            Log.e(TAG, "pendingIntentReload is null");
        }
        views.setOnClickPendingIntent(R.id.ID_SETTING_LAYOUT, pendingIntentSettings);


        int bgId;
        int textColorDelay;
        int textColorAdd;
        int textColorTitle;
        int textColorBirthday;
        int textColorTotalAmountTitle;
        int textColorTotalAmount;
        int textColorBabyName;
        int appIconId;
        // Background setting 0 is the light theme: dark and blue texts, the light box and the
        // coloured 12dp icon. Any other value is the dark theme with white and cloudy-blue texts,
        // the dark box and the white icon. The box and the name colour are used by the error panel
        // as well.
        if (SettingsUtil.getInstance().getWidgetBackgroundInt() == 0) {
            textColorDelay = context.getResources().getColor(R.color.primaryBlueFixed);
            textColorAdd = context.getResources().getColor(R.color.textBlackFixed);
            textColorTitle = context.getResources().getColor(R.color.textBlackFixed);
            textColorBirthday = context.getResources().getColor(R.color.blueGreyFixed);
            textColorBabyName = context.getResources().getColor(R.color.textBlackFixed);
            textColorTotalAmountTitle = context.getResources().getColor(R.color.blueGreyFixed);
            textColorTotalAmount = context.getResources().getColor(R.color.primaryBlueFixed);
            bgId = R.drawable.bg_box_widget_light;
            appIconId = R.drawable.app_icon_12dp;
        } else {
            textColorDelay = context.getResources().getColor(R.color.whiteFixed);
            textColorAdd = context.getResources().getColor(R.color.cloudyBlueFixed);
            textColorTitle = context.getResources().getColor(R.color.cloudyBlueFixed);
            textColorBirthday = context.getResources().getColor(R.color.blueGreyFixed);
            textColorBabyName = context.getResources().getColor(R.color.whiteFixed);
            textColorTotalAmountTitle = context.getResources().getColor(R.color.cloudyBlueFixed);
            textColorTotalAmount = context.getResources().getColor(R.color.whiteFixed);
            bgId = R.drawable.bg_box_widget_dark;
            appIconId = R.drawable.app_icon_white_12dp;
        }
        String babyName = "";

        SettingsUtil.initializeInstance(context);
        // The shared statics are refreshed from settings before any of them is read: bgType from
        // the background setting, feedInterval for the hunger badge, and basisTime for choosing
        // between a feed's start and end time.
        bgType = SettingsUtil.getInstance().getWidgetBackgroundInt();
        EvvoLinWidget.feedInterval = SettingsUtil.getInstance().getWidgetIntervalInt();
        basisTime = SettingsUtil.getInstance().getWidgetFeedBaseInt();

        // A baby id with no list entry means the binding is stale. Its stored widget data is
        // removed, and an error panel asking to register the widget again is pushed straight away.
        BabyListItem babyListItem = BabyListManager.getInstance().getBabyListItem(babyId, false);
        if (babyListItem == null) {
            WidgetDataHelper.getInstance(context).removeFromStore(babyId);
            if (views != null && appWidgetManager != null) {
                // show the error message instead of the last info
                views.setViewVisibility(R.id.lyErrorMessage, View.VISIBLE);
                views.setInt(R.id.lyErrorMessage, "setBackgroundResource", bgId);
                views.setTextViewText(R.id.tvErrorTitle, context.getString(R.string.no_info_for_last_info));
                views.setTextColor(R.id.tvErrorTitle, textColorBabyName);
                views.setViewVisibility(R.id.tvErrorSubtitle, View.VISIBLE);
                views.setTextViewText(R.id.tvErrorSubtitle, context.getString(R.string.need_to_register_widget_again));
                views.setTextColor(R.id.tvErrorSubtitle, textColorBabyName);
                // The reload and settings areas are hidden and their click handlers cleared,
                // leaving the whole widget as a single tap target.
                views.setViewVisibility(R.id.ID_RELOAD_LAYOUT, View.GONE);
                views.setOnClickPendingIntent(R.id.ID_RELOAD_LAYOUT, null);
                views.setViewVisibility(R.id.ID_SETTING_LAYOUT, View.GONE);
                views.setOnClickPendingIntent(R.id.ID_SETTING_LAYOUT, null);

                // A tap on the error panel opens WidgetConfigurationActivity with
                // "show_widget_error_help" set, in a fresh task.
                Intent helpIntent = new Intent(context, WidgetConfigurationActivity.class);
                helpIntent.putExtra("show_widget_error_help", true);
                helpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent helpPendingIntent = PendingIntent.getActivity(context, REQUEST_CODE_BASE_FOR_APP_EXECUTION + appWidgetId, helpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (runPendingIntent == null) {
                    Log.e(TAG, "runPendingIntent is null");
                }
                views.setOnClickPendingIntent(R.id.ID_LAYOUT, helpPendingIntent);
                try {
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Update error: " + Log.getStackTraceString(e));
                }
            }
            // Null tells updateAppWidget not to push again, since the error panel was already
            // pushed above.
            return null;
        }

        // When the layout is unchanged the host may reapply a new RemoteViews onto the view it
        // already shows, so visibility left by an earlier error or loading panel could remain;
        // every row and both buttons are shown explicitly for that reason.
        views.setViewVisibility(R.id.lyErrorMessage, View.GONE);
        views.setViewVisibility(R.id.iv1stType, View.VISIBLE);
        views.setViewVisibility(R.id.tv1stDelay, View.VISIBLE);
        views.setViewVisibility(R.id.tv1stAdd, View.VISIBLE);
        views.setViewVisibility(R.id.tv1stTitle, View.VISIBLE);
        views.setViewVisibility(R.id.iv2ndType, View.VISIBLE);
        views.setViewVisibility(R.id.tv2ndDelay, View.VISIBLE);
        views.setViewVisibility(R.id.tv2ndAdd, View.VISIBLE);
        views.setViewVisibility(R.id.tv2ndTitle, View.VISIBLE);
        views.setViewVisibility(R.id.iv3rdType, View.VISIBLE);
        views.setViewVisibility(R.id.tv3rdDelay, View.VISIBLE);
        views.setViewVisibility(R.id.tv3rdAdd, View.VISIBLE);
        views.setViewVisibility(R.id.tv3rdTitle, View.VISIBLE);
        views.setViewVisibility(R.id.iv4thType, View.VISIBLE);
        views.setViewVisibility(R.id.tv4thDelay, View.VISIBLE);
        views.setViewVisibility(R.id.tv4thAdd, View.VISIBLE);
        views.setViewVisibility(R.id.tv4thTitle, View.VISIBLE);
        views.setViewVisibility(R.id.ID_RELOAD_LAYOUT, View.VISIBLE);
        views.setViewVisibility(R.id.ID_SETTING_LAYOUT, View.VISIBLE);

        // Without a profile the method returns null before any dates are read, so the widget keeps
        // its previous content.
        BabyProfileResult babyProfileResult = babyListItem.getBabyProfileResult();
        if (babyProfileResult == null) {
            Log.e(TAG, "babyProfileResult is null! babyId = " + babyId);
            return null;
        }
        // Both dates come already converted to the current time zone; the flags below are derived
        // only from whether they are positive.
        birthdayMillis = babyProfileResult.getBirthMillisInCurrentTimezone();
        bBirthdaySet = birthdayMillis > 0L;
        dueDateMillis = babyProfileResult.getDueDateMillisInCurrentTimezone();
        bDueDateSet = dueDateMillis > 0L;
        babyName = babyListItem.getBabyName();

        int appWidgetInitialLayout = appWidgetInfo.initialLayout;
        boolean showBabyIcon;
        boolean showBirthDetail;
        boolean showStatusMessage;
        float fontSizeFeedInfo;
        float fontSizeBreastFeedInfo;
        float fontSizePumpedFeedInfo;
        float fontSizeWeaningFeedInfo;
        float fontSizeMedicineLongInfo;
        float fontSizeSleepInfo;
        float fontSizeTime;
        float fontSizeAgo;

        float fontSizeBirthday;
        float fontSizeTotalAmountTitle;
        float fontSizeTotalAmount;
        float fontSizeBabyName;
        // Per-layout flags and font sizes. widget_layout and any unknown layout show no baby
        // photo, no age details and no status text; 3x1 shows the status text only; 2x2, 4x2 and
        // 5x2 show all three. Each size is a dimen resource passed through makeWidgetFontSize and
        // later applied as pixels.
        if (appWidgetInitialLayout == R.layout.widget_layout) {
            showBabyIcon = false;
            showStatusMessage = false;
            showBirthDetail = false;
            fontSizeFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_feed_info_in_widget_2x1));
            fontSizeBreastFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_breast_feed_info_in_widget_2x1));
            fontSizePumpedFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_pumped_feed_info_in_widget_2x1));
            fontSizeWeaningFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_weaning_feed_info_in_widget_2x1));
            fontSizeMedicineLongInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_medicine_long_info_in_widget_2x1));
            fontSizeSleepInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_sleep_info_in_widget_2x1));
            fontSizeTime = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_time_widget_2x1));
            fontSizeAgo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_ago_widget_2x1));
            fontSizeBabyName = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_babyname_widget_2x1));
            fontSizeBirthday = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_birthdate_widget_2x1));
            fontSizeTotalAmountTitle = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_today_widget_2x2));
            fontSizeTotalAmount = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_total_amount_widget_2x2));
        } else if (appWidgetInitialLayout == R.layout.widget_layout_3x1) {
            showBabyIcon = false;
            showStatusMessage = true;
            showBirthDetail = false;
            fontSizeFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_feed_info_in_widget_3x1));
            fontSizeBreastFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_breast_feed_info_in_widget_3x1));
            fontSizePumpedFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_pumped_feed_info_in_widget_3x1));
            fontSizeWeaningFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_weaning_feed_info_in_widget_3x1));
            fontSizeMedicineLongInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_medicine_long_info_in_widget_3x1));
            fontSizeSleepInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_sleep_info_in_widget_3x1));
            fontSizeTime = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_time_widget_3x1));
            fontSizeAgo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_ago_widget_3x1));
            fontSizeBabyName = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_babyname_widget_3x1));
            fontSizeBirthday = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_birthdate_widget_3x1));
            fontSizeTotalAmountTitle = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_today_widget_3x1));
            fontSizeTotalAmount = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_total_amount_widget_3x1));
        } else if (appWidgetInitialLayout == R.layout.widget_layout_2x2) {
            showBabyIcon = true;
            showBirthDetail = true;
            showStatusMessage = true;
            fontSizeFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_feed_info_in_widget_2x2));
            fontSizeBreastFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_breast_feed_info_in_widget_2x2));
            fontSizePumpedFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_pumped_feed_info_in_widget_2x2));
            fontSizeWeaningFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_weaning_feed_info_in_widget_2x2));
            fontSizeMedicineLongInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_medicine_long_info_in_widget_2x2));
            fontSizeSleepInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_sleep_info_in_widget_2x2));
            fontSizeTime = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_time_widget_2x2));
            // 2x2 takes the 2x1 size for the "ago" text, and two lines further down the 2x1
            // birthdate size as well.
            fontSizeAgo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_ago_widget_2x1));
            fontSizeBabyName = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_babyname_widget_2x2));
            fontSizeBirthday = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_birthdate_widget_2x1));
            fontSizeTotalAmountTitle = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_today_widget_2x2));
            fontSizeTotalAmount = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_total_amount_widget_2x2));
        } else if (appWidgetInitialLayout == R.layout.widget_layout_4x2) {
            showBabyIcon = true;
            showBirthDetail = true;
            showStatusMessage = true;
            fontSizeFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_feed_info_in_widget_4x2));
            fontSizeBreastFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_breast_feed_info_in_widget_4x2));
            fontSizePumpedFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_pumped_feed_info_in_widget_4x2));
            fontSizeWeaningFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_weaning_feed_info_in_widget_4x2));
            fontSizeMedicineLongInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_medicine_long_info_in_widget_4x2));
            fontSizeSleepInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_sleep_info_in_widget_4x2));
            fontSizeTime = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_time_widget_4x2));
            fontSizeAgo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_ago_widget_4x2));
            fontSizeBabyName = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_babyname_widget_4x2));
            fontSizeBirthday = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_birthdate_widget_4x2));
            fontSizeTotalAmountTitle = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_today_widget_4x2));
            fontSizeTotalAmount = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_total_amount_widget_4x2));
        } else if (appWidgetInitialLayout == R.layout.widget_layout_5x2) {
            showBabyIcon = true;
            showBirthDetail = true;
            showStatusMessage = true;
            fontSizeFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_feed_info_in_widget_5x2));
            fontSizeBreastFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_breast_feed_info_in_widget_5x2));
            fontSizePumpedFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_pumped_feed_info_in_widget_5x2));
            fontSizeWeaningFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_weaning_feed_info_in_widget_5x2));
            fontSizeMedicineLongInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_medicine_long_info_in_widget_5x2));
            fontSizeSleepInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_sleep_info_in_widget_5x2));
            fontSizeTime = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_time_widget_5x2));
            fontSizeAgo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_ago_widget_5x2));
            // 5x2 takes the baby-name size of the 4x2 layout.
            fontSizeBabyName = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_babyname_widget_4x2));
            fontSizeBirthday = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_birthdate_widget_5x2));
            fontSizeTotalAmountTitle = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_today_widget_5x2));
            fontSizeTotalAmount = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_total_amount_widget_5x2));
        } else {
            showBabyIcon = false;
            showBirthDetail = false;
            showStatusMessage = false;
            fontSizeFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_feed_info_in_widget_2x1));
            fontSizeBreastFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_breast_feed_info_in_widget_2x1));
            fontSizePumpedFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_pumped_feed_info_in_widget_2x1));
            fontSizeWeaningFeedInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_weaning_feed_info_in_widget_2x1));
            fontSizeMedicineLongInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_medicine_long_info_in_widget_2x1));
            fontSizeSleepInfo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_sleep_info_in_widget_2x1));
            fontSizeTime = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_time_widget_2x1));
            fontSizeAgo = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_ago_widget_2x1));
            fontSizeBabyName = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_babyname_widget_2x1));
            fontSizeBirthday = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_birthdate_widget_2x1));
            fontSizeTotalAmountTitle = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_today_widget_2x2));
            fontSizeTotalAmount = SettingsUtil.getInstance().makeWidgetFontSize(context, context.getResources().getDimension(R.dimen.text_size_of_total_amount_widget_2x2));
        }

        // main text color
        views.setTextColor(R.id.tv1stDelay, textColorDelay);
        views.setTextColor(R.id.tv1stAdd, textColorAdd);
        views.setTextColor(R.id.tv1stTitle, textColorTitle);
        views.setTextColor(R.id.tv2ndDelay, textColorDelay);
        views.setTextColor(R.id.tv2ndAdd, textColorAdd);
        views.setTextColor(R.id.tv2ndTitle, textColorTitle);
        views.setTextColor(R.id.tv3rdDelay, textColorDelay);
        views.setTextColor(R.id.tv3rdAdd, textColorAdd);
        views.setTextColor(R.id.tv3rdTitle, textColorTitle);
        views.setTextColor(R.id.tv4thDelay, textColorDelay);
        views.setTextColor(R.id.tv4thAdd, textColorAdd);
        views.setTextColor(R.id.tv4thTitle, textColorTitle);
        views.setTextColor(R.id.tvBirthdayOnWidget, textColorBirthday);
        views.setTextColor(R.id.tvBabyName, textColorBabyName);

        // getDimension returns pixels, so every size is applied with COMPLEX_UNIT_PX and is not
        // scaled a second time.
        views.setTextViewTextSize(R.id.tv1stDelay, TypedValue.COMPLEX_UNIT_PX, fontSizeTime);
        views.setTextViewTextSize(R.id.tv1stAdd, TypedValue.COMPLEX_UNIT_PX, fontSizeAgo);
        views.setTextViewTextSize(R.id.tv2ndDelay, TypedValue.COMPLEX_UNIT_PX, fontSizeTime);
        views.setTextViewTextSize(R.id.tv2ndAdd, TypedValue.COMPLEX_UNIT_PX, fontSizeAgo);
        views.setTextViewTextSize(R.id.tv3rdDelay, TypedValue.COMPLEX_UNIT_PX, fontSizeTime);
        views.setTextViewTextSize(R.id.tv3rdAdd, TypedValue.COMPLEX_UNIT_PX, fontSizeAgo);
        views.setTextViewTextSize(R.id.tv4thDelay, TypedValue.COMPLEX_UNIT_PX, fontSizeTime);
        views.setTextViewTextSize(R.id.tv4thAdd, TypedValue.COMPLEX_UNIT_PX, fontSizeAgo);
        views.setTextViewTextSize(R.id.tvBabyName, TypedValue.COMPLEX_UNIT_PX, fontSizeBabyName);
        views.setTextViewTextSize(R.id.tvBirthdayOnWidget, TypedValue.COMPLEX_UNIT_PX, fontSizeBirthday);

        if (appWidgetInfo.initialLayout != R.layout.widget_layout) {
            // main text color (only for 2x2 or bigger)
            views.setTextColor(R.id.tvTotalAmountTitle, textColorTotalAmountTitle);
            views.setTextColor(R.id.tvTotalAmountOfToday, textColorTotalAmount);
            views.setTextViewTextSize(R.id.tvTotalAmountTitle, TypedValue.COMPLEX_UNIT_PX, fontSizeTotalAmountTitle);
            views.setTextViewTextSize(R.id.tvTotalAmountOfToday, TypedValue.COMPLEX_UNIT_PX, fontSizeTotalAmount);
        }

        if (showBabyIcon) {
            // baby profile
            BabyListItem babyListItem2 = BabyListManager.getInstance().getBabyListItem(babyId);
            File fileForBabyProfile = babyListItem2.getDownloadedImageForIcon();
            if (fileForBabyProfile != null && fileForBabyProfile.exists()) {
                AppWidgetTarget appWidgetTarget = new AppWidgetTarget(context, R.id.ivBabyProfile, views, appWidgetId);
                // The application context ties the request to the app rather than to the receiver,
                // which has no lifecycle of its own.
                RequestBuilder<Bitmap> glideRequest = Glide.with(context.getApplicationContext()).asBitmap().load(fileForBabyProfile);
                // Keying the request by the file's last-modified time makes a replaced photo miss
                // Glide's cache, while an unchanged file is served from it.
                final RequestBuilder<Bitmap> updatedGlideRequest = glideRequest.signature(new ObjectKey(String.valueOf(fileForBabyProfile.lastModified())));
                updatedGlideRequest.into(appWidgetTarget);
            }
        }

        // Icon and background drawable follow the theme chosen above.
        views.setImageViewResource(R.id.ivAppIcon, appIconId);
        views.setImageViewResource(R.id.ivBackground, bgId);
        // Converts percent to the 0–255 alpha scale with integer math: 80 % gives 80 × 255 / 100 =
        // 204, and 100 % gives 255.
        int bgAlpha = SettingsUtil.getInstance().getWidgetBgAlphaPercent() * 255 / 100;
        views.setInt(R.id.ivBackground, "setAlpha", bgAlpha);
        // An empty or null name hides the name view instead of showing a blank line.
        if (TextUtils.isEmpty(babyName)) {
            views.setViewVisibility(R.id.tvBabyName, View.GONE);
        } else {
            views.setViewVisibility(R.id.tvBabyName, View.VISIBLE);
            views.setTextViewText(R.id.tvBabyName, babyName);
        }

        long nowMillis = System.currentTimeMillis();
        boolean correctDate = false;
        String birthText = "";
        int growthDayForUI = 0;
        if (bBirthdaySet) {
            // Day count from birth to now, passed through getGrowthDayForUI. A negative result is
            // shown as its absolute value with the "days ago" text, so -5 becomes 5 in n_days_ago;
            // otherwise the count goes into n_days.
            int growthDay = (int)EvvoLinUtils.getDaysBetween(birthdayMillis, nowMillis);
            growthDayForUI = SettingsUtil.getInstance().getGrowthDayForUI(growthDay);
            if (growthDayForUI < 0) {
                birthText = context.getString(R.string.n_days_ago, Math.abs(growthDayForUI));
            } else {
                birthText = context.getString(R.string.n_days, growthDayForUI);
            }
            // On 4x2 and 5x2 the count from the due date is appended in parentheses, but only when
            // the two counts differ by 7 or more. Birth 40 and due date 12 differ by 28, so both
            // appear; a difference of 3 adds nothing.
            if (bDueDateSet
                && (appWidgetInitialLayout == R.layout.widget_layout_4x2 || appWidgetInitialLayout == R.layout.widget_layout_5x2)) {
                int dueDateGrowthDay = (int)EvvoLinUtils.getDaysBetween(dueDateMillis, nowMillis);
                int dueDateGrowthDayForUI = SettingsUtil.getInstance().getGrowthDayForUI(dueDateGrowthDay);
                int diffGrowthsBetweenBirthAndDueDateForUI = Math.abs(growthDayForUI - dueDateGrowthDayForUI);
                if (diffGrowthsBetweenBirthAndDueDateForUI >= 7) {
                    String dueDateGrowthText = "";
                    if (dueDateGrowthDayForUI < 0) {
                        dueDateGrowthText = context.getString(R.string.n_days_ago, Math.abs(dueDateGrowthDayForUI));
                    } else {
                        dueDateGrowthText = context.getString(R.string.n_days, dueDateGrowthDayForUI);
                    }
                    birthText = birthText + "(" + dueDateGrowthText + ")";
                }
            }
            correctDate = true;
        } else if (bDueDateSet) {
            int growthDay = (int)EvvoLinUtils.getDaysBetween(dueDateMillis, nowMillis);
            growthDayForUI = SettingsUtil.getInstance().getGrowthDayForUI(growthDay);
            if (growthDayForUI < 0) {
                birthText = context.getString(R.string.n_days_ago, Math.abs(growthDayForUI));
            } else {
                birthText = context.getString(R.string.n_days, growthDayForUI);
            }
            correctDate = true;
        }
        if (correctDate) {
            if (showBirthDetail) {
                String onWidgetMonthText;
                // 1 selects getDaysBasedOn30DdaysString and any other value the days-of-month
                // variant. Both, like the weekday text, take the birthday, or the due date when
                // no birthday is set.
                long ageBaseMillis = bBirthdaySet ? birthdayMillis : dueDateMillis;
                int typeOfAgeExpression = SettingsUtil.getInstance().getTypeOfAgeExpressionInt();
                if (typeOfAgeExpression == 1) {
                    onWidgetMonthText = EvvoLinUtils.getDaysBasedOn30DdaysString(context, ageBaseMillis, nowMillis);
                } else {
                    onWidgetMonthText = EvvoLinUtils.getDaysBasedOnDaysOfMonthString(context, ageBaseMillis, nowMillis);
                }
                String onWidgetWeekDayText = EvvoLinUtils.getDaysBasedOnDaysOfWeekString(context, ageBaseMillis, nowMillis);


                // 2x2 gets the short format with the count and the weekday text; the other detail
                // layouts also get the month text. Both results are upper-cased.
                if (appWidgetInfo.initialLayout == R.layout.widget_layout_2x2) {
                    birthText = context.getString(R.string.widget_large_birth_info_text_for_2x2, birthText, onWidgetWeekDayText).toUpperCase();
                } else {
                    birthText = context.getString(R.string.widget_large_birth_info_text, birthText, onWidgetWeekDayText, onWidgetMonthText).toUpperCase();
                }
            }
            views.setTextViewText(R.id.tvBirthdayOnWidget, birthText);
            views.setViewVisibility(R.id.tvBirthdayOnWidget, View.VISIBLE);
        } else {
            // Without any date the line gets a zero count but is made INVISIBLE, which, unlike
            // GONE, keeps its space in the layout.
            views.setTextViewText(R.id.tvBirthdayOnWidget, context.getString(R.string.n_days, 0));
            views.setViewVisibility(R.id.tvBirthdayOnWidget, View.INVISIBLE);
        }

        long now = System.currentTimeMillis();

        String log5 = String.format("  => %s", EvvoLinUtils.getTimeStringFromMillis(context, now, false));


        // Used below to look up the display string of the last sleep type.
        ActivityRecordDatabaseHelper db = ActivityRecordDatabaseHelper.getInstance(context);

        // reading data from the file
        WidgetData widgetData = WidgetDataHelper.getInstance(context).loadFromStore(babyId);
        if (widgetData != null) {
            long lastNursingBottleInputTime = widgetData.getUpdatedMillisOfTodayNursingBottle();
            String amountStringForToday = widgetData.getTotalAmountString(context);
            // The total-amount panel is handled on every layout except widget_layout.
            if (appWidgetInfo.initialLayout != R.layout.widget_layout) {
                // the total amount is also shown when it was updated within 3 days
                boolean updatedWithinThreeDays = (now - lastNursingBottleInputTime < (1000L * 60L * 60L * 24L * 3L));

                if ((lastNursingBottleInputTime > 0 && !TextUtils.isEmpty(amountStringForToday))
                        || updatedWithinThreeDays) {
                    views.setViewVisibility(R.id.lyTotalAmountOfToday, View.VISIBLE);
                    String nowDate = EvvoLinUtils.getDateStringForKey(now);
                    String amountDate = EvvoLinUtils.getDateStringForKey(lastNursingBottleInputTime);
                    // Date keys of now and of the last input are compared. If the input was not
                    // today, the panel shows 0 in the stored unit rather than an earlier day's
                    // total.
                    if (!nowDate.equals(amountDate)) {
                        String unit = widgetData.getTotalAmountUnitOfTodayNursingBottle();
                        views.setTextViewText(R.id.tvTotalAmountOfToday, Util.getStringOfAmount(0.0f, unit));
                    } else {
                        if (appWidgetInfo.initialLayout == R.layout.widget_layout_2x2
                                || appWidgetInfo.initialLayout == R.layout.widget_layout_3x1) {
                            // 작은 사이즈에서는 Amount text를 짧게 표시.
                            amountStringForToday = widgetData.getTotalAmountStringSmall(context);
                        }
                        // The amount text is parsed as HTML, so any markup in it becomes styling.
                        views.setTextViewText(R.id.tvTotalAmountOfToday, Html.fromHtml(amountStringForToday));
                    }
                } else {
                    views.setViewVisibility(R.id.lyTotalAmountOfToday, View.GONE);
                }
            }

            int[] lastInfoTypesForWidget = SettingsUtil.getInstance().getLastInfoTypeForWidget();
            // The length of the configured type list decides how many rows show. At least the
            // maximum shows rows 3 and 4; above the minimum shows row 3 only; otherwise only rows
            // 1 and 2 remain. With a maximum of 4 and a minimum of 2, for instance, three types
            // hide row 4 and keep row 3.
            if (lastInfoTypesForWidget.length >= LastEventInfoHelper.getMaxSizeOfTypes(context, true)) {
                views.setViewVisibility(R.id.layout3rd, View.VISIBLE);
                views.setViewVisibility(R.id.layout4th, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.layout4th, View.GONE);
                if (lastInfoTypesForWidget.length > LastEventInfoHelper.getMinSizeOfLastInfoTypes(context)) {
                    views.setViewVisibility(R.id.layout3rd, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.layout3rd, View.GONE);
                }
            }

            // Zero means the type is not on the widget; each section below runs only when its icon
            // id was assigned.
            int feedIconViewId = 0, feedTitleViewId = 0, feedDelayViewId = 0, feedAddViewId = 0;
            int amountIconViewId = 0, amountTitleViewId = 0, amountDelayViewId = 0, amountAddViewId = 0;
            int diaperIconViewId = 0, diaperTitleViewId = 0, diaperDelayViewId = 0, diaperAddViewId = 0;
            int sleepIconViewId = 0, sleepTitleViewId = 0, sleepDelayViewId = 0, sleepAddViewId = 0;
            int pumpingIconViewId = 0, pumpingTitleViewId = 0, pumpingDelayViewId = 0, pumpingAddViewId = 0;
            int medicineIconViewId = 0, medicineTitleViewId = 0, medicineDelayViewId = 0, medicineAddViewId = 0;
            // Maps each list position to the four views of that row, and positions past the fourth
            // are skipped. If a type appears twice, the later row wins and the earlier row keeps
            // its layout defaults. Unrecognised types fall into the feeding slot.
            for (int i = 0; i < lastInfoTypesForWidget.length; i++) {
                // views of the i-th row
                int iconViewId;
                int titleViewId;
                int delayViewId;
                int addViewId;
                if (i == 0) {
                    // 1st
                    iconViewId = R.id.iv1stType;
                    titleViewId = R.id.tv1stTitle;
                    delayViewId = R.id.tv1stDelay;
                    addViewId = R.id.tv1stAdd;
                } else if (i == 1) {
                    // 2nd
                    iconViewId = R.id.iv2ndType;
                    titleViewId = R.id.tv2ndTitle;
                    delayViewId = R.id.tv2ndDelay;
                    addViewId = R.id.tv2ndAdd;
                } else if (i == 2) {
                    // 3rd
                    iconViewId = R.id.iv3rdType;
                    titleViewId = R.id.tv3rdTitle;
                    delayViewId = R.id.tv3rdDelay;
                    addViewId = R.id.tv3rdAdd;
                } else if (i == 3) {
                    // 4th
                    iconViewId = R.id.iv4thType;
                    titleViewId = R.id.tv4thTitle;
                    delayViewId = R.id.tv4thDelay;
                    addViewId = R.id.tv4thAdd;
                } else {
                    continue;
                }

                int type = lastInfoTypesForWidget[i];
                if (type == LastEventInfoHelper.FEED_TYPE_2) {
                    feedIconViewId = iconViewId;
                    feedTitleViewId = titleViewId;
                    feedDelayViewId = delayViewId;
                    feedAddViewId = addViewId;
                } else if (type == LastEventInfoHelper.FEED_AMOUNT) {
                    amountIconViewId = iconViewId;
                    amountTitleViewId = titleViewId;
                    amountDelayViewId = delayViewId;
                    amountAddViewId = addViewId;
                } else if (type == LastEventInfoHelper.DIAPER) {
                    diaperIconViewId = iconViewId;
                    diaperTitleViewId = titleViewId;
                    diaperDelayViewId = delayViewId;
                    diaperAddViewId = addViewId;
                } else if (type == LastEventInfoHelper.SLEEP) {
                    sleepIconViewId = iconViewId;
                    sleepTitleViewId = titleViewId;
                    sleepDelayViewId = delayViewId;
                    sleepAddViewId = addViewId;
                } else if (type == LastEventInfoHelper.PUMPING) {
                    pumpingIconViewId = iconViewId;
                    pumpingTitleViewId = titleViewId;
                    pumpingDelayViewId = delayViewId;
                    pumpingAddViewId = addViewId;
                } else if (type == LastEventInfoHelper.MEDICINE) {
                    medicineIconViewId = iconViewId;
                    medicineTitleViewId = titleViewId;
                    medicineDelayViewId = delayViewId;
                    medicineAddViewId = addViewId;
                } else {
                    // other types are shown as feeding
                    feedIconViewId = iconViewId;
                    feedTitleViewId = titleViewId;
                    feedDelayViewId = delayViewId;
                    feedAddViewId = addViewId;
                }
            }

            // The hunger badge measures the time left until this stored instant, not the time
            // since the last feed.
            long nextFeedBaseTime = widgetData.getLastFeedFullMillis();
            long lastFeedBaseTime = 0, lastSleepTime = 0, lastWasteTime = 0, lastPumpingTime = 0, lastMedicineTime = 0;
            int lastSleepSpentTime = 0;
            // Feed, sleep and waste info are read directly. Pumping and medicine are checked for
            // null and otherwise stay at 0, which their sections show as no information.
            LastEventInfo lastFeedTimeInfo = widgetData.getLastFeedTime();
            lastFeedBaseTime = lastFeedTimeInfo.millis;
            LastEventInfo lastSleepTimeInfo = widgetData.getLastSleepTime();
            lastSleepTime = lastSleepTimeInfo.millis;
            lastSleepSpentTime = lastSleepTimeInfo.spentTime;
            LastEventInfo lastWasteTimeInfo = widgetData.getLastWasteTime();
            lastWasteTime = lastWasteTimeInfo.millis;

            LastEventInfo lastPumpingInfo = widgetData.getLastPumpingTime();
            if (lastPumpingInfo != null) {
                lastPumpingTime = lastPumpingInfo.millis;
                // A pumping or medicine entry with a duration counts from its end time.
                if (lastPumpingInfo.spentTime > 0) {
                    lastPumpingTime = lastPumpingInfo.endMillis;
                }
            }

            LastEventInfo lastMedicineInfo = widgetData.getLastMedicineTime();
            if (lastMedicineInfo != null) {
                lastMedicineTime = lastMedicineInfo.millis;
                if (lastMedicineInfo.spentTime > 0) {
                    lastMedicineTime = lastMedicineInfo.endMillis;
                }
            }

            if (EvvoLinWidget.basisTime == 1) { // end time based
                if (lastFeedTimeInfo.spentTime > 0) {
                    lastFeedBaseTime = lastFeedTimeInfo.endMillis;
                }
            }
            // Sleep with a duration counts from waking, whatever basisTime says.
            if (lastSleepSpentTime > 0) {
                lastSleepTime = lastSleepTimeInfo.endMillis;
            }

            // hungry status
            boolean showHungryStatus = SettingsUtil.getInstance().getShowHungerStatusOnWidget();
            if (showHungryStatus == false) {
                views.setViewVisibility(R.id.ivWarn, View.INVISIBLE);
                views.setViewVisibility(R.id.tvHungryText, View.INVISIBLE);
            } else {
                if (lastFeedBaseTime > 0) {
                    // Age-based default from the UI growth day; a configured interval of 30 to 360
                    // minutes overrides it. The product is computed in int before widening, and
                    // the largest value, 360 × 60,000 = 21,600,000, fits easily.
                    long hungrySetting = EvvoLinUtils.getFeedIntervalByAge(growthDayForUI);
                    if (EvvoLinWidget.feedInterval >= 30 && EvvoLinWidget.feedInterval <= 360) {
                        hungrySetting = EvvoLinWidget.feedInterval * 60000;
                    }
                    // there are valid feeding data

                    views.setViewVisibility(R.id.ivWarn, View.VISIBLE);
                    views.setViewVisibility(R.id.tvHungryText, View.VISIBLE);
                    long remainTime = nextFeedBaseTime - now;
                    log5 = "remainTime=" + remainTime / 60000L
                            + ", interval=" + hungrySetting / 60000L;

                    String hungryText = "";
                    int hungryColor = 0;
                    // Grades need a birthday. With a 180-minute interval, 0 or less left is very
                    // hungry and under 36 minutes (20 %) is hungry. Under 120.6 minutes (67 %) is
                    // normal. Anything longer is full, including more than the whole interval.
                    if (bBirthdaySet) {
                        if (remainTime <= (hungrySetting * 0.0)) {
                            views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_04);
                            hungryText = context.getString(R.string.hungry_status_very_hungry);
                            hungryColor = context.getResources().getColor(R.color.hungry_status_4_text);
                        } else if (remainTime < (hungrySetting * 0.20)) {
                            views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_03);
                            hungryText = context.getString(R.string.hungry_status_hungry);
                            hungryColor = context.getResources().getColor(R.color.hungry_status_3_text);
                        } else if (remainTime < (hungrySetting * 0.67)) {
                            views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_02);
                            hungryText = context.getString(R.string.hungry_status_normal_full);
                            hungryColor = context.getResources().getColor(R.color.hungry_status_2_text);
                        } else if (remainTime < (hungrySetting)) {
                            views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_01);
                            hungryText = context.getString(R.string.hungry_status_full);
                            hungryColor = context.getResources().getColor(R.color.hungry_status_1_text);
                        } else {
                            views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_01);
                            hungryText = context.getString(R.string.hungry_status_full);
                            hungryColor = context.getResources().getColor(R.color.hungry_status_1_text);
                        }
                    } else {
                        // Without a birthday the badge shows the neutral icon and the
                        // no-information text.
                        views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_00);
                        hungryText = context.getString(R.string.no_info_for_last_info);
                        hungryColor = context.getResources().getColor(R.color.hungry_status_0_text);
                    }
                    // Only layouts with a status message get the text; the others keep the icon
                    // alone.
                    if (showStatusMessage) {
                        views.setTextViewText(R.id.tvHungryText, hungryText);
                        views.setTextColor(R.id.tvHungryText, hungryColor);
                    }
                } else {
                    // No feed recorded: neutral icon and, where the layout has one, the
                    // no-information text.
                    views.setViewVisibility(R.id.ivWarn, View.VISIBLE);
                    views.setViewVisibility(R.id.tvHungryText, View.VISIBLE);
                    views.setImageViewResource(R.id.ivWarn, R.drawable.widget_status_00);
                    if (showStatusMessage) {
                        views.setTextViewText(R.id.tvHungryText, context.getResources().getString(R.string.no_info_for_last_info));
                        views.setTextColor(R.id.tvHungryText, context.getResources().getColor(R.color.hungry_status_0_text));
                    }
                }
            }

            // calc delay

            // 1. feeding
            if (feedIconViewId != 0) {
                // Elapsed time since the last feed, clamped to 0 when the stored time lies in the
                // future.
                if (lastFeedBaseTime > 0) {
                    long elapsedTime = now - lastFeedBaseTime;
                    if (0 > elapsedTime) {
                        elapsedTime = 0;
                    }

                    long elapsedTimeSec = elapsedTime / 1000L;

                    // Whole hours and leftover minutes by integer division: 125 minutes is 7,500
                    // s, giving 2 hours and 125 − 120 = 5 minutes.
                    long elapsedTimeHour = elapsedTimeSec / (60 * 60);
                    long elapsedTimeMin = elapsedTimeSec / (60) - (elapsedTimeHour * 60);

                    String elapsedTimeText;
                    // Under one minute reads as just now, and 48 hours or more as a long time.
                    // Otherwise hours with optional minutes are shown, or minutes alone below an
                    // hour.
                    if (elapsedTimeMin < 1 && elapsedTimeHour == 0) {
                        elapsedTimeText = context.getString(R.string.widget_time_prefix_right);
                    } else {
                        if (48 <= elapsedTimeHour) {
                            elapsedTimeText = context.getString(R.string.widget_time_prefix_long_time);
                        } else {
                            if (0 < elapsedTimeHour) {
                                if (elapsedTimeMin < 1) {
                                    elapsedTimeText = String.format(context.getString(R.string.widget_time_prefix_n_hours), elapsedTimeHour);
                                } else {
                                    elapsedTimeText = String.format(context.getString(R.string.widget_time_prefix_n_hours_n_minutes), elapsedTimeHour, elapsedTimeMin);
                                }
                            } else {
                                elapsedTimeText = "" + String.format(context.getString(R.string.widget_time_prefix_n_minutes), elapsedTimeMin);
                            }
                        }
                    }
                    // leading space for short texts
                    if (elapsedTimeHour < 48 && elapsedTimeHour != 0 && (elapsedTimeHour >= 10 || elapsedTimeMin >= 10)) {
                        // long enough without a leading space
                    } else {
                        // A space is prepended unless the hours are 1 to 47 and either hours or
                        // minutes have two digits. So 2 h 05 gets the space, 12 h 05 and 2 h 15 do
                        // not, and minute-only texts always do.
                        elapsedTimeText = " " + elapsedTimeText;
                    }

                    views.setTextViewText(feedAddViewId, context.getString(R.string.widget_time_postfix_before));
                    log5 = "feedTimeText=" + elapsedTimeText + ", length=" + elapsedTimeText.length();
                    views.setTextViewText(feedDelayViewId, elapsedTimeText);

                    // Breast feeding titles the row with the side. U and unknown codes give the
                    // mother-milk word, L and R are padded with spaces, B and BL=R become L+R, and
                    // LTR and RTL become arrows.
                    if (lastFeedTimeInfo.type.equals("breast_feeding")) {
                        views.setImageViewResource(feedIconViewId, R.drawable.daily_buttons_breast_feeding);
                        String position = lastFeedTimeInfo.position;
                        log5 = "position=" + position;
                        if (position.equals("U")) {
                            position = context.getString(R.string.mother_milk);
                        } else if (position.equals("L")) {
                            position = " L ";
                        } else if (position.equals("R")) {
                            position = " R ";
                        } else if (position.equals("B") || position.equals("BL=R")) {
                            position = "L+R";
                        } else {
                            if (position.equals("LTR")) {
                                position = "L→R";
                            } else if (position.equals("RTL")) {
                                position = "R→L";
                            } else {
                                position = context.getString(R.string.mother_milk);
                            }
                        }
                        views.setTextViewText(feedTitleViewId, position);
                        // setTextViewTextSize exists from API 16 on; the mother-milk word gets the
                        // breast-feed size, side codes the common feed size.
                        if (Build.VERSION.SDK_INT >= 16) {
                            if (position.equals(context.getString(R.string.mother_milk))) {
                                views.setTextViewTextSize(feedTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeBreastFeedInfo);
                            } else {
                                views.setTextViewTextSize(feedTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeFeedInfo);
                            }
                        }
                    } else if (lastFeedTimeInfo.type.equals("pumped_milk")) {
                        views.setImageViewResource(feedIconViewId, R.drawable.daily_buttons_pumped);
                        views.setTextViewText(feedTitleViewId, context.getString(R.string.mother_milk_bottle_for_widget));
                        views.setTextViewTextSize(feedTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizePumpedFeedInfo);
                    } else if (lastFeedTimeInfo.type.equals("dried_milk")) {
                        views.setImageViewResource(feedIconViewId, R.drawable.daily_buttons_dry);
                        views.setTextViewText(feedTitleViewId, context.getString(R.string.dry_milk));
                        views.setTextViewTextSize(feedTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeFeedInfo);
                    } else if (lastFeedTimeInfo.type.equals("milk")) {
                        views.setImageViewResource(feedIconViewId, R.drawable.daily_buttons_milk);
                        views.setTextViewText(feedTitleViewId, context.getString(R.string.milk));
                        views.setTextViewTextSize(feedTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeFeedInfo);
                    } else if (lastFeedTimeInfo.type.equals("weaning")) {
                        views.setImageViewResource(feedIconViewId, R.drawable.daily_buttons_weaning);
                        views.setTextViewText(feedTitleViewId, context.getString(R.string.food));
                        views.setTextViewTextSize(feedTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeWeaningFeedInfo);
                    } else {
                        views.setImageViewResource(feedIconViewId, R.drawable.daily_buttons_dry);
                        views.setTextViewTextSize(feedTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeFeedInfo);
                    }
                } else {
                    // no information
                    views.setTextViewTextSize(feedTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeFeedInfo);
                    views.setTextViewText(feedTitleViewId, context.getString(R.string.feeding_food));
                    views.setTextViewText(feedDelayViewId, " " + context.getString(R.string.no_info_for_last_info) + " ");
                    views.setTextViewText(feedAddViewId, "");
                    // INVISIBLE hides the icon but keeps its space, so the row's texts stay in
                    // place.
                    views.setViewVisibility(feedIconViewId, View.INVISIBLE);

                }
            }

            // 2. feeding amount
            if (amountIconViewId != 0) {
                if (lastFeedBaseTime > 0) {
                    // For breast feeding the amount row shows duration instead of volume:
                    // spentTime in minutes, with negative values shown as 0, and the side mapped
                    // as in the feeding row.
                    if (lastFeedTimeInfo.type.equals("breast_feeding")) {
                        views.setImageViewResource(amountIconViewId, R.drawable.daily_buttons_breast_feeding);
                        String position = lastFeedTimeInfo.position;
                        log5 = "position=" + position;
                        if (position.equals("U")) {
                            position = context.getString(R.string.mother_milk);
                        } else if (position.equals("L")) {
                            position = " L ";
                        } else if (position.equals("R")) {
                            position = " R ";
                        } else if (position.equals("B") || position.equals("BL=R")) {
                            position = "L+R";
                        } else {
                            if (position.equals("LTR")) {
                                position = "L→R";
                            } else if (position.equals("RTL")) {
                                position = "R→L";
                            } else {
                                position = context.getString(R.string.mother_milk);
                            }
                        }
                        long spentTime = lastFeedTimeInfo.spentTime;
                        if (spentTime < 0) {
                            spentTime = 0;
                        }
                        views.setTextViewText(amountDelayViewId, " " + String.valueOf(spentTime));
                        views.setTextViewText(amountAddViewId, context.getString(R.string.unit_minute));
                        views.setTextViewText(amountTitleViewId, position);
                        if (position.equals(context.getString(R.string.mother_milk))) {
                            views.setTextViewTextSize(amountTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeBreastFeedInfo);
                        } else {
                            views.setTextViewTextSize(amountTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeFeedInfo);
                        }
                    } else if (lastFeedTimeInfo.type.equals("weaning")) {
                        views.setImageViewResource(amountIconViewId, R.drawable.daily_buttons_weaning);
                        views.setTextViewText(amountTitleViewId, context.getString(R.string.food));
                        views.setTextViewTextSize(amountTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeWeaningFeedInfo);
                        // The weaning amount is clamped before unit conversion; the volume amount
                        // further down is clamped after it.
                        float amount = lastFeedTimeInfo.amount;
                        if (amount < 0) {
                            amount = 0;
                        }
                        amount = UnitUtils.convertWeaningUnitValue(amount, lastFeedTimeInfo.amountUnit);
                        int iValue = (int)amount;
                        float decimalValue = amount - iValue;
                        // A fraction under 0.099 uses the whole-number format, anything larger the
                        // one-decimal format: 120.05 takes the first, 120.5 the second.
                        if (decimalValue < 0.099f) {
                            views.setTextViewText(amountDelayViewId, " " + context.getString(R.string.format_float_value_only_d, amount));
                        } else {
                            views.setTextViewText(amountDelayViewId, " " + context.getString(R.string.format_float_value_d_point_1, amount));
                        }
                        views.setTextViewText(amountAddViewId, UnitUtils.getWeaningUnit(context));
                    } else {
                        if (lastFeedTimeInfo.type.equals("pumped_milk")) {
                            views.setImageViewResource(amountIconViewId, R.drawable.daily_buttons_pumped);
                            views.setTextViewText(amountTitleViewId, context.getString(R.string.mother_milk_bottle_for_widget));
                            views.setTextViewTextSize(amountTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizePumpedFeedInfo);
                        } else if (lastFeedTimeInfo.type.equals("dried_milk")) {
                            views.setImageViewResource(amountIconViewId, R.drawable.daily_buttons_dry);
                            views.setTextViewText(amountTitleViewId, context.getString(R.string.dry_milk));
                            views.setTextViewTextSize(amountTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeFeedInfo);
                        } else if (lastFeedTimeInfo.type.equals("milk")) {
                            views.setImageViewResource(amountIconViewId, R.drawable.daily_buttons_milk);
                            views.setTextViewText(amountTitleViewId, context.getString(R.string.milk));
                            views.setTextViewTextSize(amountTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeFeedInfo);
                        } else {
                            views.setImageViewResource(amountIconViewId, R.drawable.daily_buttons_dry);
                            views.setTextViewTextSize(amountTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeFeedInfo);
                        }

                        float amount = lastFeedTimeInfo.amount;
                        amount = UnitUtils.convertVolumeUnitValue(amount, lastFeedTimeInfo.amountUnit);
                        if (amount < 0) {
                            amount = 0;
                        }

                        int iValue = (int)amount;
                        float decimalValue = amount - iValue;
                        if (decimalValue < 0.099f) {
                            views.setTextViewText(amountDelayViewId, " " + context.getString(R.string.format_float_value_only_d, amount));
                        } else {
                            views.setTextViewText(amountDelayViewId, " " + context.getString(R.string.format_float_value_d_point_1, amount));
                        }
                        views.setTextViewText(amountAddViewId, UnitUtils.getVolumeUnit(context));
                    }
                } else {
                    // no information
                    views.setTextViewTextSize(amountTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeFeedInfo);
                    views.setTextViewText(amountTitleViewId, context.getString(R.string.feeding_food));
                    views.setTextViewText(amountDelayViewId, " " + context.getString(R.string.no_info_for_last_info) + " ");
                    views.setTextViewText(amountAddViewId, "");
                    views.setViewVisibility(amountIconViewId, View.INVISIBLE);
                }
            }

            // 3. Diaper
            if (diaperIconViewId != 0) {
                // Diaper rows always show the diaper icon, and the title uses the common feed-info
                // size.
                views.setTextViewTextSize(diaperTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeFeedInfo);
                views.setImageViewResource(diaperIconViewId, R.drawable.daily_buttons_diaper);
                if (lastWasteTime > 0) {
                    // Unlike the feeding row this time is not clamped. A future time yields zero
                    // or negative hours and minutes below 1, which lands on the just-now text.
                    long elapsedTime = now - lastWasteTime;
                    long elapsedTimeSec = elapsedTime / 1000L;
                    long elapsedHour = elapsedTimeSec / (60 * 60);
                    long elapsedMin = elapsedTimeSec / (60) - (elapsedHour * 60);

                    String elapsedTimeText = "";
                    // Diapers use longer ranges: 336 hours (14 days) or more is a long time, and
                    // 48 to 335 hours shows days and hours, so 50 hours becomes 2 days 2 hours.
                    if (336 <= elapsedHour) {
                        elapsedTimeText = context.getString(R.string.widget_time_prefix_long_time);
                    } else if (48 <= elapsedHour) {
                        // from 48 hours on, shown in days and hours
                        long elapsedTimeDay = elapsedHour / 24;
                        elapsedHour -= (elapsedTimeDay * 24); // hours without the days
                        elapsedTimeText = context.getString(R.string.widget_time_prefix_n_days_n_hours, elapsedTimeDay, elapsedHour);
                    } else {
                        if (elapsedMin < 1 && elapsedHour <= 0) {
                            elapsedTimeText = context.getString(R.string.widget_time_prefix_right);
                        } else if (0 < elapsedHour) {
                            if (elapsedMin < 1) {
                                elapsedTimeText = String.format(context.getString(R.string.widget_time_prefix_n_hours), elapsedHour);
                            } else {
                                elapsedTimeText = String.format(context.getString(R.string.widget_time_prefix_n_hours_n_minutes), elapsedHour, elapsedMin);
                            }
                        } else {
                            elapsedTimeText = "" + String.format(context.getString(R.string.widget_time_prefix_n_minutes), elapsedMin);
                        }
                    }
                    // leading space for short texts
                    if (elapsedHour < 336 && elapsedHour != 0 && (elapsedHour >= 10 || elapsedMin >= 10)) {
                        // long enough without a leading space
                    } else {
                        // Same spacing rule with the 336-hour limit. After the day split the test
                        // sees only the leftover hours, so 50 hours and 5 minutes is tested as 2
                        // hours 5 minutes and gets the space.
                        elapsedTimeText = " " + elapsedTimeText;
                    }
                    views.setTextViewText(diaperAddViewId, context.getString(R.string.widget_time_postfix_before));
                    views.setTextViewText(diaperDelayViewId, elapsedTimeText);

                    // pee and poo map to their own titles; any other type is shown as both.
                    if (lastWasteTimeInfo.type.equals("pee")) {
                        views.setTextViewText(diaperTitleViewId, context.getString(R.string.urine));
                    } else if (lastWasteTimeInfo.type.equals("poo")) {
                        views.setTextViewText(diaperTitleViewId, context.getString(R.string.feces));
                    } else {
                        views.setTextViewText(diaperTitleViewId, context.getString(R.string.both_urine_and_feces));
                    }
                } else {
                    // no information
                    views.setTextViewText(diaperTitleViewId, context.getString(R.string.diaper));
                    views.setTextViewText(diaperDelayViewId, " " + context.getString(R.string.no_info_for_last_info) + " ");
                    views.setTextViewText(diaperAddViewId, "");
                }
            }

            // 4. Sleep
            if (sleepIconViewId != 0) {
                views.setImageViewResource(sleepIconViewId, R.drawable.daily_buttons_sleeping);
                if (lastSleepTime > 0) {
                    long elapsedTime = now - lastSleepTime;
                    long elapsedTimeSec = elapsedTime / 1000L;
                    long elapsedTimeHour = elapsedTimeSec / (60 * 60);
                    long elapsedTimeMin = elapsedTimeSec / (60) - (elapsedTimeHour * 60);

                    String elapsedTimeText;
                    if (elapsedTimeMin < 1 && elapsedTimeHour == 0) {
                        elapsedTimeText = context.getString(R.string.widget_time_prefix_right);
                    } else {
                        if (48 <= elapsedTimeHour) {
                            elapsedTimeText = context.getString(R.string.widget_time_prefix_long_time);
                        } else {
                            if (0 < elapsedTimeHour) {
                                if (elapsedTimeMin < 1) {
                                    elapsedTimeText = String.format(context.getString(R.string.widget_time_prefix_n_hours), elapsedTimeHour);
                                } else {
                                    elapsedTimeText = String.format(context.getString(R.string.widget_time_prefix_n_hours_n_minutes), elapsedTimeHour, elapsedTimeMin);
                                }
                            } else {
                                elapsedTimeText = "" + String.format(context.getString(R.string.widget_time_prefix_n_minutes), elapsedTimeMin);
                            }
                        }
                    }
                    // leading space for short texts
                    if (elapsedTimeHour < 48 && elapsedTimeHour != 0 && (elapsedTimeHour >= 10 || elapsedTimeMin >= 10)) {
                        // long enough without a leading space
                    } else {
                        elapsedTimeText = " " + elapsedTimeText;
                    }
                    log5 = "sleepTimeText=" + elapsedTimeText;
                    views.setTextViewText(sleepDelayViewId, elapsedTimeText);
                    views.setTextViewText(sleepAddViewId, context.getString(R.string.widget_time_postfix_before));

                    // Korean users get the two-argument lookup of the sleep type string; others
                    // get the three-argument one with true.
                    String sleepType = "";
                    if (Util.isKoreanUser(context)) {
                        sleepType = db.getStringByKey(context, lastSleepTimeInfo.type);
                    } else {
                        sleepType = db.getStringByKey(context, lastSleepTimeInfo.type, true);
                    }
                    // A sleep with a duration has ended. Korean users see the type followed by the
                    // awake word, others see the awake word alone, both in the sleep-info size.
                    if (0 < lastSleepSpentTime) { // 기상
                        if (Util.isKoreanUser(context)) {
                            sleepType += " " + context.getString(R.string.awake);
                        } else {
                            sleepType = context.getString(R.string.awake);
                        }
                        views.setTextViewTextSize(sleepTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeSleepInfo);
                    } else {
                        views.setTextViewTextSize(sleepTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeFeedInfo);
                    }
                    views.setTextViewText(sleepTitleViewId, sleepType);
                } else {
                    // no information
                    views.setTextViewTextSize(sleepTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeFeedInfo);
                    views.setTextViewText(sleepTitleViewId, context.getString(R.string.sleep));
                    views.setTextViewText(sleepDelayViewId, " " + context.getString(R.string.no_info_for_last_info) + " ");
                    views.setTextViewText(sleepAddViewId, "");
                }
            }

            // 5. Pumping
            if (pumpingIconViewId != 0) {
                views.setImageViewResource(pumpingIconViewId, R.drawable.daily_buttons_pumping);
                if (lastPumpingTime > 0) {
                    // Pumping uses the 48-hour long-time limit and, as set above, counts from the
                    // end time when the entry has a duration.
                    long elapsedTime = now - lastPumpingTime;
                    long elapsedTimeSec = elapsedTime / 1000L;
                    long elapsedHour = elapsedTimeSec / (60 * 60);
                    long elapsedMin = elapsedTimeSec / (60) - (elapsedHour * 60);

                    String elapsedTimeText = "";
                    if (elapsedMin < 1 && elapsedHour == 0) {
                        elapsedTimeText = context.getString(R.string.widget_time_prefix_right);
                    } else if (48 <= elapsedHour) {
                        elapsedTimeText = context.getString(R.string.widget_time_prefix_long_time);
                    } else {
                        if (0 < elapsedHour) {
                            if (elapsedMin < 1) {
                                elapsedTimeText = String.format(context.getString(R.string.widget_time_prefix_n_hours), elapsedHour);
                            } else {
                                elapsedTimeText = String.format(context.getString(R.string.widget_time_prefix_n_hours_n_minutes), elapsedHour, elapsedMin);
                            }
                        } else {
                            elapsedTimeText = "" + String.format(context.getString(R.string.widget_time_prefix_n_minutes), elapsedMin);
                        }
                    }
                    // leading space for short texts
                    if (elapsedHour < 48 && elapsedHour != 0 && (elapsedHour >= 10 || elapsedMin >= 10)) {
                        // long enough without a leading space
                    } else {
                        elapsedTimeText = " " + elapsedTimeText;
                    }

                    views.setTextViewText(pumpingAddViewId, context.getString(R.string.widget_time_postfix_before));
                    views.setTextViewText(pumpingDelayViewId, elapsedTimeText);

                    // Sides map as in the feeding row, except BL=R becomes L=R rather than L+R,
                    // and U and unknown codes give the pump word.
                    String position = lastPumpingInfo.position;
                    log5 = "position=" + position;
                    if (position.equals("U")) {
                        position = context.getString(R.string.mother_milk_pump);
                    } else if (position.equals("L")) {
                        position = " L ";
                    } else if (position.equals("R")) {
                        position = " R ";
                    } else if (position.equals("B")) {
                        position = "L+R";
                    } else {
                        if (position.equals("LTR")) {
                            position = "L→R";
                        } else if (position.equals("RTL")) {
                            position = "R→L";
                        } else if (position.equals("BL=R")) {
                            position = "L=R";
                        } else {
                            position = context.getString(R.string.mother_milk_pump);
                        }
                    }

                    views.setTextViewText(pumpingTitleViewId, position);
                    views.setTextViewTextSize(pumpingTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeFeedInfo);
                } else {
                    // no information
                    views.setTextViewText(pumpingTitleViewId, context.getString(R.string.mother_milk_pump));
                    views.setTextViewText(pumpingDelayViewId, " " + context.getString(R.string.no_info_for_last_info) + " ");
                    views.setTextViewText(pumpingAddViewId, "");
                }
            }
            // 6. Medicine
            if (medicineIconViewId != 0) {
                views.setImageViewResource(medicineIconViewId, R.drawable.daily_buttons_medicine);
                if (lastMedicineTime > 0) {
                    long elapsedTime = now - lastMedicineTime;
                    long elapsedTimeSec = elapsedTime / 1000L;
                    long elapsedHour = elapsedTimeSec / (60 * 60);
                    long elapsedMin = elapsedTimeSec / (60) - (elapsedHour * 60);

                    String elapsedTimeText = "";
                    // Medicine tests the 48-hour limit first; below it the usual just-now, hours
                    // and minutes texts follow.
                    if (48 <= elapsedHour) {
                        elapsedTimeText = context.getString(R.string.widget_time_prefix_long_time);
                    } else {
                        if (elapsedMin < 1 && elapsedHour <= 0) {
                            elapsedTimeText = context.getString(R.string.widget_time_prefix_right);
                        } else if (0 < elapsedHour) {
                            if (elapsedMin < 1) {
                                elapsedTimeText = String.format(context.getString(R.string.widget_time_prefix_n_hours), elapsedHour);
                            } else {
                                elapsedTimeText = String.format(context.getString(R.string.widget_time_prefix_n_hours_n_minutes), elapsedHour, elapsedMin);
                            }
                        } else {
                            elapsedTimeText = "" + String.format(context.getString(R.string.widget_time_prefix_n_minutes), elapsedMin);
                        }
                    }

                    // leading space for short texts
                    if (elapsedHour <= 48 && elapsedHour != 0 && (elapsedHour >= 10 || elapsedMin >= 10)) {
                        // long enough without a leading space
                    } else {
                        // Spacing here allows up to and including 48 hours, so exactly 48 hours is
                        // not padded while longer times are.
                        elapsedTimeText = " " + elapsedTimeText;
                    }

                    views.setTextViewText(medicineAddViewId, context.getString(R.string.widget_time_postfix_before));
                    views.setTextViewText(medicineDelayViewId, elapsedTimeText);

                    String medicine = lastMedicineInfo.itemName;
                    if (!TextUtils.isEmpty(medicine)) {
                        // Long names are shrunk or cut. For Korean or Chinese users, up to 3
                        // characters use the normal size and up to 5 the long-info size; longer
                        // names keep 4 characters plus ‥, so a 7-character name shows 4. For other
                        // users the limits are 8 and 14, and longer names keep 13 characters.
                        int length = medicine.length();
                        if (Util.isKoreanUser(context) || Util.isChineseUser(context)) {
                            if (length <= 3) {
                                views.setTextViewTextSize(medicineTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeFeedInfo);
                            } else if (length <= 5) {
                                views.setTextViewTextSize(medicineTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeMedicineLongInfo);
                            } else {
                                medicine = medicine.substring(0, 4) + "‥";
                                views.setTextViewTextSize(medicineTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeMedicineLongInfo);
                            }
                        } else {
                            if (length <= 8) {
                                views.setTextViewTextSize(medicineTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeFeedInfo);
                            } else if (length <= 14) {
                                views.setTextViewTextSize(medicineTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeMedicineLongInfo);
                            } else {
                                medicine = medicine.substring(0, 13) + "‥";
                                views.setTextViewTextSize(medicineTitleViewId, TypedValue.COMPLEX_UNIT_PX, fontSizeMedicineLongInfo);
                            }
                        }
                        views.setTextViewText(medicineTitleViewId, medicine);
                    } else {
                        // An empty item name falls back to the generic medicine title.
                        views.setTextViewText(medicineTitleViewId, context.getString(R.string.medicine));
                    }
                } else {
                    // no information
                    views.setTextViewText(medicineTitleViewId, context.getString(R.string.medicine));
                    views.setTextViewText(medicineDelayViewId, " " + context.getString(R.string.no_info_for_last_info) + " ");
                    views.setTextViewText(medicineAddViewId, "");
                }
            }
        } else {
            Log.e(TAG, "widgetData is null. baby info is removed?");
            return null;
        }
        return views;
    }

    /**
     * Pushes one widget's freshly built views. A null result from updateActivitiesTypeViews means
     * it either pushed its own error panel or had nothing to show, so nothing is sent.
     */
    private static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                        int appWidgetId) {
        final AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        RemoteViews views = updateActivitiesTypeViews(context, appWidgetManager, appWidgetId);
        if (views == null) {
            // No update
            return;
        }
        try {
            if (appWidgetManager != null) {
                String log1 = "appWidgetManager.updateAppWidget: id=" + appWidgetId;
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        } catch (RuntimeException ex) {
            // The exception is counted rather than rethrown, so the remaining widgets still
            // update. Both keys in "evvolin_pref" receive the same running total, and mode 0 is
            // MODE_PRIVATE.
            Log.e(TAG, "System server dead! " + Log.getStackTraceString(ex));
            SharedPreferences pref = context.getSharedPreferences("evvolin_" + PREF, 0);
            long count = pref.getLong("count_of_widget_update_error", 0L) + 1;
            pref.edit().putLong("count_of_widget_update_error", count).apply();
            pref.edit().putLong("new_count_of_widget_update_error", count).apply();
        }
    }

    /**
     * Redraws each id in turn. Because updateAppWidget catches push failures, one failing widget
     * does not stop the rest. A null context or id array ends the call with a log.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (context == null) {
            Log.e(TAG, "Error: context is null in onUpdate!!!");
            return;
        }
        if (appWidgetIds == null) {
            Log.e(TAG, "Error: appWidgetIds is null in onUpdate!!!");
            return;
        }

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
}

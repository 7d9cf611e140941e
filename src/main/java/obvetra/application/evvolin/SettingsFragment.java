/*
 * Builds the app's settings screens on the AndroidX preference library. onCreatePreferences picks
 * a sub screen key, taking it first from the host activity's intent extra and otherwise from the
 * fragment arguments. It then inflates that screen from R.xml.settings and attaches per-screen
 * change listeners. Most setup helpers call their listener once with the stored value, so
 * summaries and enabled states are correct when the screen opens. The SharedPreferences field and
 * the PreferenceManager both point at the SettingsUtil.SETTINGS_PREF file, so listeners read the
 * same values the preferences persist. onPreferenceTreeClick sends taps to activities or dialogs,
 * and the night sleep times are read and written through the SettingsUtil singleton.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import obvetra.application.evvolin.backend.test.DiaryRecordAdminActivity;
import obvetra.application.evvolin.dialog.NightTimeSettingDialog;

/**
 * Settings fragment. Shows the root settings screen or the sub screen
 * given by the preference screen key.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    private static final String TAG = "SettingsFragment";
    /**
     * Opened on the same file the PreferenceManager is told to use. The setup helpers read current
     * values from it, so it must be assigned in onCreatePreferences before any of them run.
     */
    private SharedPreferences mPref;
    /**
     * Kept from getPreferenceManager() only so its file name and mode can be set before inflation.
     */
    private PreferenceManager mPrefMgr;
    /**
     * Key of the PreferenceScreen to show; null or empty means the root screen. It is set in
     * onCreatePreferences and later read by getTitleString from onCreateView.
     */
    private String mScreenKey;

    /**
     * Paints one divider drawable under every child currently attached to the RecyclerView, across
     * the list width minus horizontal padding. The last visible row gets a divider too.
     */
    private static class DividerItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Theme attribute used by the one-argument constructor to get the platform list divider.
         */
        private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

        private Drawable divider;
        private Context mCtx;

        /**
         * Reads the divider from the current theme and recycles the TypedArray right after, since
         * its drawable has already been taken out.
         */
        public DividerItemDecoration(Context context) {
            final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
            divider = styledAttributes.getDrawable(0);
            mCtx = context;
            styledAttributes.recycle();
        }

        /**
         * Uses an explicit drawable resource instead of the theme; onActivityCreated uses this
         * form.
         */
        public DividerItemDecoration(Context context, int resId) {
            divider = ContextCompat.getDrawable(context, resId);
            mCtx = context;
        }

        /**
         * Runs in onDraw, so dividers are painted beneath the item views. For a child whose bottom
         * is 200 px with a 0 margin and a 1 px high drawable, the bounds run from 200 to 201
         * vertically.
         */
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                // The cast holds because RecyclerView children carry RecyclerView.LayoutParams.
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                int top = child.getBottom() + params.bottomMargin;
                // The height comes from the drawable's intrinsic height, so a drawable without one
                // (-1) gives an empty rectangle.
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Stores the screen key under the same name as the intent extra read in onCreatePreferences.
     * The argument is only consulted when the intent carries no such extra.
     */
    public static SettingsFragment newInstance(String preferenceScreenKey) {
        SettingsFragment fragment = new SettingsFragment();

        Bundle args = new Bundle();
        args.putString("PREFERENCE_SCREEN_KEY", preferenceScreenKey);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Sets the 24h switch summary to the current time as a format example. When the switch is
     * disabled the summary is cleared to an empty string. When it is enabled but unchecked, the
     * AM/PM text from EvvoLinUtils is appended after a space.
     */
    private void set24FormatExampleToPreferenceSummary(SwitchPreferenceCompat preference) {
        Calendar calCurrTime = Calendar.getInstance();
        String strPreference = "";
        if(preference.isEnabled()) {
            boolean boolChecked = preference.isChecked();
            // The checked state picks 24h or 12h output from EvvoLinUtils.
            strPreference = EvvoLinUtils.getTimeDigitalClockString(getContext(), calCurrTime, boolChecked);
            strPreference += boolChecked ? "" : (" " + EvvoLinUtils.getTimeAmPm(getContext(), calCurrTime));
        }
        preference.setSummary(strPreference);
    }

    /**
     * Binds a preferences summary to its value.
     */
    private void setOnPreferenceChange(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(onPreferenceChangeListener);

        // Trigger the listener immediately with the preference's current value.
        if( preference instanceof SwitchPreferenceCompat ) {
            // A switch with no stored value is treated as true. Other types are read as strings,
            // with "test" when the key is absent; for a ListPreference that matches no entry
            // value, so the summary stays as it was.
            onPreferenceChangeListener.onPreferenceChange(preference, mPref.getBoolean(preference.getKey(), true));
        } else {
            onPreferenceChangeListener.onPreferenceChange(preference, mPref.getString(preference.getKey(), "test"));
        }
    }

    /**
     * Unlike the other setup helpers, this one only fills the summary from the current value and
     * does not invoke the listener. NotificationHelper is therefore reached only when the user
     * actually changes the value.
     */
    private void setOnPreferenceChangeHungryNotiType(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(onHungryNotiTypeChangeListener);

        // The preference must be a ListPreference, or this cast throws.
        ListPreference listPreference = (ListPreference) preference;
        String strValue = listPreference.getValue();

        setSummaryListPreference(preference, strValue);
    }

    /**
     * Calling the time expression listener right away sets the enabled state and the example
     * summary of the 24h switch when the screen opens.
     */
    private void setOnPreferenceChangeTimeExpression(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(onTimeExpressionChangeListener);

        // Trigger the listener immediately with the preference's current value.
        if( preference instanceof SwitchPreferenceCompat ) {
            onTimeExpressionChangeListener.onPreferenceChange(preference, mPref.getBoolean(preference.getKey(), true));
        } else {
            onTimeExpressionChangeListener.onPreferenceChange(preference, mPref.getString(preference.getKey(), "test"));
        }
    }

    /**
     * The stored value must be an integer string, because the listener passes it to
     * Integer.parseInt; the "test" default for a missing key would not parse.
     */
    private void setOnPreferenceChangeWidgetInterval(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(onWidgetIntervalChangeListener);

        onWidgetIntervalChangeListener.onPreferenceChange(preference, mPref.getString(preference.getKey(), "test"));
    }

    /**
     * findIndexOfValue returns -1 for a value not among the entry values, and then the existing
     * summary is kept. For entry values {"0","1"} and strValue "1", the summary becomes the second
     * display entry.
     */
    private void setSummaryListPreference(Preference preference, String strValue) {
        // For list preferences, look up the correct display value in
        // the preference's 'entries' list.
        ListPreference listPreference = (ListPreference) preference;
        int index = listPreference.findIndexOfValue(strValue);

        // Set the summary to reflect the new value.
        preference.setSummary(
                index >= 0
                        ? listPreference.getEntries()[index]
                        : preference.getSummary());
    }

    /**
     * Chooses the start or end threshold by key, and any other key shows 00:00. The hour and
     * minute come from SettingsUtil, not from this preference's own stored value.
     */
    private void setSummaryNightThresholdTime(Preference preference) {
        int hour = 0;
        int min = 0;
        if( preference.getKey().equals(getString(R.string.pref_key_threshold_of_night_sleep_start_with_minute)) ) {
            hour = SettingsUtil.getInstance().getThresholdOfNightSleepStartHour();
            min = SettingsUtil.getInstance().getThresholdOfNightSleepStartMinute();
        } else if( preference.getKey().equals(getString(R.string.pref_key_threshold_of_night_sleep_end_with_minute)) ) {
            hour = SettingsUtil.getInstance().getThresholdOfNightSleepEndHour();
            min = SettingsUtil.getInstance().getThresholdOfNightSleepEndMinute();
        }

        // Only hour and minute are set; date and seconds come from now but are not shown by either
        // pattern.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        Date date = new Date(c.getTimeInMillis());

        String strTime = "";
        if( Util.is24Format(getContext()) ) {
            // 24h pattern with zero padding, so 7:05 shows as "07:05".
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            strTime = sdf.format(date);
        } else {
            // The AM/PM marker comes first and uses the default locale, so 19:05 shows as "PM
            // 07:05" in English.
            SimpleDateFormat sdf = new SimpleDateFormat("a hh:mm");
            strTime = sdf.format(date);
        }
        preference.setSummary(strTime);
    }

    /**
     * Puts the night sleep start-to-end range into the notify-hungry description string. It is
     * computed once when the feed status screen is built, so time changes made on the sleep screen
     * show up only after this screen is rebuilt.
     */
    private void setSummaryNotifyHungryShowSleepTime(Preference preference) {
        int start_hour = SettingsUtil.getInstance().getThresholdOfNightSleepStartHour();
        int start_min = SettingsUtil.getInstance().getThresholdOfNightSleepStartMinute();
        int end_hour = SettingsUtil.getInstance().getThresholdOfNightSleepEndHour();
        int end_min = SettingsUtil.getInstance().getThresholdOfNightSleepEndMinute();

        String strTimeRange = "";
        if( Util.is24Format(getContext()) ) {
            // The hour is not padded while minutes are, so 22:30 to 6:00 gives "22:30 - 6:00".
            strTimeRange = String.format("%d:%02d - %d:%02d", start_hour, start_min, end_hour, end_min);
        } else {
            String strAmPmStart;
            String strAmPmEnd;
            // Hours from 12 on are shifted and labelled PM, and hour 0 reads 12. For example,
            // 22:30 gives "10:30 PM", 12:00 gives "12:00 PM" and 0:30 gives "12:30 AM".
            if( start_hour >= 12 ) {
                strAmPmStart = getString(R.string.PM_english);
                start_hour -= 12;
            } else {
                strAmPmStart = getString(R.string.AM_english);
            }

            if( end_hour >= 12 ) {
                strAmPmEnd = getString(R.string.PM_english);
                end_hour -= 12;
            } else {
                strAmPmEnd = getString(R.string.AM_english);
            }
            // The 0-to-12 swap is done after the 12-hour shift, so both midnight and noon print as
            // 12.
            strTimeRange = String.format("%d:%02d %s - %d:%02d %s", start_hour == 0 ? 12 : start_hour, start_min, strAmPmStart, end_hour == 0 ? 12 : end_hour, end_min, strAmPmEnd);
        }

        // The range is the only format argument of the description resource.
        preference.setSummary(getString(R.string.pref_notify_hungry_show_night_sleep_description, strTimeRange));
    }

    /**
     * Opens the end-time dialog preset with the stored end time. On selection, it stores the new
     * time through SettingsUtil first and then redraws the summary from SettingsUtil, so the
     * summary always shows the stored value. The preference is final so the anonymous listener can
     * capture it.
     */
    private void showDialogNightTimeEnd(final Preference preference) {
        NightTimeSettingDialog.OnNightSleepTimeSelectListener listener = new NightTimeSettingDialog.OnNightSleepTimeSelectListener() {
            @Override
            public void onTimeSelected(NightTimeSettingDialog dialog, int hour, int minute) {
                SettingsUtil.getInstance().setThresholdOfNightSleepEndFull(hour, minute);

                setSummaryNightThresholdTime(preference);
            }
        };

        NightTimeSettingDialog dialog = new NightTimeSettingDialog(getActivity(), NightTimeSettingDialog.Type.END_TIME);
        dialog.setTitle(preference.getTitle().toString());
        dialog.setTime(SettingsUtil.getInstance().getThresholdOfNightSleepEndHour(), SettingsUtil.getInstance().getThresholdOfNightSleepEndMinute());
        // setListener returns the dialog wrapper, which allows the chained getDialog().show().
        dialog.setListener(listener).getDialog().show();
    }

    /**
     * Mirror of showDialogNightTimeEnd for the start threshold, using Type.START_TIME and the
     * start getters and setter.
     */
    private void showDialogNightTimeStart(final Preference preference) {
        NightTimeSettingDialog.OnNightSleepTimeSelectListener listener = new NightTimeSettingDialog.OnNightSleepTimeSelectListener() {
            @Override
            public void onTimeSelected(NightTimeSettingDialog dialog, int hour, int minute) {
                SettingsUtil.getInstance().setThresholdOfNightSleepStartFull(hour, minute);

                setSummaryNightThresholdTime(preference);
            }
        };

        NightTimeSettingDialog dialog = new NightTimeSettingDialog(getActivity(), NightTimeSettingDialog.Type.START_TIME);
        dialog.setTitle(preference.getTitle().toString());
        dialog.setTime(SettingsUtil.getInstance().getThresholdOfNightSleepStartHour(), SettingsUtil.getInstance().getThresholdOfNightSleepStartMinute());
        dialog.setListener(listener).getDialog().show();
    }

    /**
     * SINGLE_TOP with REORDER_TO_FRONT brings a running widget settings activity forward instead
     * of stacking a second copy.
     */
    private void startActivityForSettingsWidget() {
        Intent settingsWidgetIntent = new Intent(getActivity(), SettingsWidgetActivity.class);
        settingsWidgetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getActivity().startActivity(settingsWidgetIntent);
    }

    /**
     * Maps the current screen key to the toolbar title. An empty key, or a key not listed here,
     * falls back to the generic settings title. It relies on mScreenKey having been set by
     * onCreatePreferences.
     */
    public String getTitleString() {
        String strTitle = getString(R.string.settings);
        if( !TextUtils.isEmpty(mScreenKey) ) {
            if (getString(R.string.pref_key_screen_for_iab).equals(mScreenKey)) {
                strTitle = getString(R.string.pref_iab_category_title);
            } else if (getString(R.string.pref_key_screen_for_feed_status).equals(mScreenKey)) {
                strTitle = getString(R.string.pref_feed_status);
            } else if (getString(R.string.pref_key_screen_for_age).equals(mScreenKey)) {
                strTitle = getString(R.string.pref_expression_of_age_for_main_page);
            } else if (getString(R.string.pref_key_screen_for_sleep).equals(mScreenKey)) {
                strTitle = getString(R.string.pref_setting_night_sleep);
            } else if (getString(R.string.pref_key_screen_for_unit).equals(mScreenKey)) {
                strTitle = getString(R.string.pref_standard_unit_screen_title);
            } else if (getString(R.string.pref_key_screen_for_use_auto_sync).equals(mScreenKey)) {
                strTitle = getString(R.string.pref_set_auto_sync_title);
            } else if (getString(R.string.pref_key_screen_for_help).equals(mScreenKey)) {
                strTitle = getString(R.string.pref_help_title);
            } else if (getString(R.string.pref_key_screen_for_terms_setting).equals(mScreenKey)) {
                strTitle = getString(R.string.pref_terms_category_title);
            } else if (getString(R.string.pref_key_screen_for_version_license).equals(mScreenKey)) {
                strTitle = getString(R.string.pref_app_version_license);
            } else if (getString(R.string.pref_key_screen_keep_screen_on_setting).equals(mScreenKey)) {
                strTitle = getString(R.string.pref_keep_screen_on_setting);
            }
        }

        return strTitle;
    }

    /**
     * The list view exists only after the view is created, so the divider decoration is attached
     * here rather than in onCreatePreferences.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.preference_recycler_divider));
    }

    /**
     * Called by PreferenceFragmentCompat during onCreate, before onCreateView, which is why the
     * title lookup there can see mScreenKey.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Opens the same file name that is set on the manager below, so the helpers read exactly
        // what the inflated preferences persist.
        mPref = getContext().getSharedPreferences(SettingsUtil.SETTINGS_PREF, Context.MODE_PRIVATE);

        mPrefMgr = getPreferenceManager();
        // The name and mode must be set before setPreferencesFromResource, because inflated
        // preferences bind to the manager's SharedPreferences.
        mPrefMgr.setSharedPreferencesName(SettingsUtil.SETTINGS_PREF);
        mPrefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);

        Intent intent = getActivity().getIntent();
        String strPrefKey = intent.getStringExtra("PREFERENCE_SCREEN_KEY");
        // The intent extra wins over the arguments and is removed once read. Any later
        // onCreatePreferences in this activity then falls back to its own arguments instead of
        // reusing it.
        if( null != strPrefKey ) {
            intent.removeExtra("PREFERENCE_SCREEN_KEY");
            mScreenKey = strPrefKey;
        }

        // Arguments are consulted only when the intent supplied no key.
        if (TextUtils.isEmpty(mScreenKey)) {
            if (getArguments() != null) {
                mScreenKey = getArguments().getString("PREFERENCE_SCREEN_KEY");
            }
        }

        if( !TextUtils.isEmpty(mScreenKey) ) {
            // With a key, the library roots the screen at the PreferenceScreen with that key in
            // R.xml.settings, so the key must name a PreferenceScreen there.
            setPreferencesFromResource(R.xml.settings, mScreenKey);

            // Some screens (IAB, unit, auto sync, terms) need nothing beyond inflation, so their
            // branches are empty.
            if( getString(R.string.pref_key_screen_for_iab).equals(mScreenKey) ) {

            } else if( getString(R.string.pref_key_screen_for_feed_status).equals(mScreenKey) ) {
                // Setup the data change listener
                setOnPreferenceChangeWidgetInterval(findPreference(getResources().getString(R.string.pref_key_widget_interval)));
                // The manual-interval switch reads its stored boolean, with true when none is
                // stored, after the widget interval listener has already set its visibility.
                setOnPreferenceChange(findPreference(getResources().getString(R.string.pref_key_hunger_alarm_manual_interval_with_feeding)));
                setOnPreferenceChange(findPreference(getResources().getString(R.string.pref_key_widget_feed_base)));
                // This preference gets only a summary and no change listener.
                setSummaryNotifyHungryShowSleepTime(findPreference(getResources().getString(R.string.pref_key_notify_hungry_show_night_sleep)));

                // Summary only; see setOnPreferenceChangeHungryNotiType.
                setOnPreferenceChangeHungryNotiType(findPreference(getResources().getString(R.string.pref_key_notify_hungry_alarm_type)));
            } else if( getString(R.string.pref_key_screen_for_age).equals(mScreenKey) ) {
                // Setup the data change listener
                setOnPreferenceChange(findPreference(getResources().getString(R.string.pref_key_type_of_age_expression)));
                // The system switch is wired first, so it sets the 24h switch's enabled state
                // before the 24h switch's own call refreshes its summary.
                setOnPreferenceChangeTimeExpression(findPreference(getResources().getString(R.string.pref_key_time_expression_by_system)));
                setOnPreferenceChangeTimeExpression(findPreference(getResources().getString(R.string.pref_key_time_expression_by_user_24h)));
            } else if( getString(R.string.pref_key_screen_for_sleep).equals(mScreenKey) ) {
                // Both night threshold summaries are filled here. Taps on them open the time
                // dialogs through onPreferenceTreeClick.
                setSummaryNightThresholdTime(findPreference(getResources().getString(R.string.pref_key_threshold_of_night_sleep_start_with_minute)));
                setSummaryNightThresholdTime(findPreference(getResources().getString(R.string.pref_key_threshold_of_night_sleep_end_with_minute)));
                setOnPreferenceChange(findPreference(getResources().getString(R.string.pref_key_mode_of_cut_sleep_stat)));
            } else if( getString(R.string.pref_key_screen_for_unit).equals(mScreenKey) ) {

            } else if( getString(R.string.pref_key_screen_for_use_auto_sync).equals(mScreenKey) ) {

            } else if( getString(R.string.pref_key_screen_for_version_license).equals(mScreenKey) ) {
                // Kept as the summary if the package lookup throws NameNotFoundException.
                String strVersion = "Unknown Version";
                try {
                    PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    // For example, versionName 1.2 with versionCode 12 gives "Version: 1.2 (Code:
                    // 12)".
                    strVersion = "Version: " + packageInfo.versionName + " (Code: " + packageInfo.versionCode + ")";
                } catch (PackageManager.NameNotFoundException e) {
                }
                // Assumes the version preference is present on this screen; findPreference returns
                // null otherwise.
                findPreference(getResources().getString(R.string.pref_key_app_version)).setSummary(strVersion);
            } else if( getString(R.string.pref_key_screen_for_terms_setting).equals(mScreenKey) ) {

            } else if( getString(R.string.pref_key_screen_keep_screen_on_setting).equals(mScreenKey) ) {
                setOnPreferenceChange(findPreference(getResources().getString(R.string.pref_key_keep_screen_on)));
            }
        } else {
            // No key was found, so the framework's rootKey is used, and null shows the whole root
            // of the XML.
            setPreferencesFromResource(R.xml.settings, rootKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The host must be a SettingsActivity or this cast throws. The title is set on every view
        // creation.
        SettingsActivity activity = (SettingsActivity)getActivity();
        activity.setToolbarTitle(getTitleString());

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each branch compares the tapped preference with findPreference by key. Preferences absent
     * from the current screen give null, so their branches never match. The super call always
     * runs, so the library's default handling still follows the custom action.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if (preference.equals(findPreference(getResources().getString(R.string.pref_key_set_baby_info)))) {
            Util.showBabyProfileActivity(getActivity());
        } else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_set_my_account_info)))) {
            Util.showUserProfileActivity(getActivity());

        } else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_iab_remove_ad)))) {
            Intent existingIntent = IABRemoveAdActivity.newIntent(getActivity());
            startActivity(existingIntent);

        } else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_iab_unlock_caregiver)))) {
            Intent existingIntent = IABUnlockCaregiverActivity.newIntent(getActivity());
            startActivity(existingIntent);
        } else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_threshold_of_night_sleep_start_with_minute)))) {
            showDialogNightTimeStart(preference);

        } else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_threshold_of_night_sleep_end_with_minute)))) {
            showDialogNightTimeEnd(preference);

        } else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_screen_for_app_widget_setting)))) {
            startActivityForSettingsWidget();
        } else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_export_data)))) {
            Intent existingIntent = DataExportActivity.newIntent(getActivity());
            startActivity(existingIntent);
        } else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_open_app_help_message)))) {
            // Admin users get the diary record admin activity instead of the app info dialog.
            if( Util.isAdmin() ) {
                Intent i = new Intent(getActivity(), DiaryRecordAdminActivity.class);
                startActivity(i);
            } else {
                Util.showAppInfoDialog(getActivity());
            }
        } else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_opensource)))) {
            Util.showOpensourceDialog(getActivity());
        } else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_ccl)))) {
            Util.showCclDialog(getActivity());
        } else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_reset_pref)))) {
            Util.showResetPreferencesDialog(getActivity(), true);
        } else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_app_version)))) {
            Util.showChangeLogForce(getActivity());
        } else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_send_email_to_developer)))) {
            Util.sendEmailIntent(getActivity());
        } else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_terms)))) {
            Util.showTermsDialog(getActivity());
        } else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_private_policy)))) {
            Util.showPrivatePolicyDialog(getActivity());
        }

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        // Mirrors the new value into the preference's UI. Returning true lets the library persist
        // the value. setup helpers also call it directly with the stored value, in which case
        // nothing is persisted by this call.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof EditTextPreference) {
                preference.setSummary(stringValue);

            } else if (preference instanceof SwitchPreferenceCompat) {
                ((SwitchPreferenceCompat) preference).setChecked( "true".equals(stringValue) );

                // The keep-screen-on window flag is applied both when the screen opens and on each
                // change.
                if (preference.getKey().equals(getString(R.string.pref_key_keep_screen_on))) {
                    Util.setFlagFromKeepScreenOn(getActivity());
                }

            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // An unmatched value gives -1 and keeps the current summary.
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(
                        prefIndex >= 0
                                ? listPreference.getEntries()[prefIndex]
                                : preference.getSummary());

            }
            return true;
        }
    };

    /**
     * Shows the chosen widget interval as the summary and ties the manual-interval switch to it. A
     * value above 0 shows and enables that switch; 0 or below hides it, disables it and unchecks
     * it. For example, "0" hides the switch with checked false, and "30" shows it.
     */
    private final Preference.OnPreferenceChangeListener onWidgetIntervalChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String strValue = (String) newValue;
            // A non-numeric value makes parseInt throw NumberFormatException out of the listener.
            int nOldValue = Integer.parseInt(strValue);

            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(strValue);
            preference.setSummary(
                    prefIndex >= 0
                            ? listPreference.getEntries()[prefIndex]
                            : preference.getSummary());

            SwitchPreferenceCompat spHungryAlarmManual = (SwitchPreferenceCompat)findPreference(getString(R.string.pref_key_hunger_alarm_manual_interval_with_feeding));
            // findPreference returns null when the switch is not on the current screen, and the
            // toggling is then skipped.
            if( spHungryAlarmManual != null ) {
                if( nOldValue > 0 ) {
                    spHungryAlarmManual.setVisible(true);
                    spHungryAlarmManual.setEnabled(true);
                } else {
                    spHungryAlarmManual.setVisible(false);
                    spHungryAlarmManual.setEnabled(false);
                    spHungryAlarmManual.setChecked(false);
                }
            }

            return true;
        }
    };

    /**
     * Keeps the user 24h switch consistent with the "time expression by system" switch. When the
     * system switch is on, the 24h switch is disabled and its summary is cleared. When it is off,
     * the 24h switch is enabled and shows the current time as an example.
     */
    private final Preference.OnPreferenceChangeListener onTimeExpressionChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String stringValue = newValue.toString();

            if (preference instanceof SwitchPreferenceCompat) {
                ((SwitchPreferenceCompat) preference).setChecked( "true".equals(stringValue) );
            }

            if( preference.getKey().equals(getString(R.string.pref_key_time_expression_by_system)) ) {
                // The 24h switch must be on the same screen, or the next line gets null.
                SwitchPreferenceCompat spTimeFormat = ((SwitchPreferenceCompat)findPreference(getString(R.string.pref_key_time_expression_by_user_24h)));
                spTimeFormat.setEnabled(!"true".equals(stringValue));

                set24FormatExampleToPreferenceSummary(spTimeFormat);
            } else if( preference.getKey().equals(getString(R.string.pref_key_time_expression_by_user_24h)) ) {
                // Toggling the 24h switch only changes its example summary.
                set24FormatExampleToPreferenceSummary(((SwitchPreferenceCompat)preference));
            }

            return true;
        }
    };

    /**
     * Updates the alarm type summary and passes the chosen value, as an integer, to
     * NotificationHelper for the hungry notification channel. The entry values must be integer
     * strings, or parseInt throws.
     */
    private final Preference.OnPreferenceChangeListener onHungryNotiTypeChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String stringValue = newValue.toString();

            if( preference.getKey().equals(getString(R.string.pref_key_notify_hungry_alarm_type)) ) {
                setSummaryListPreference(preference, stringValue);
                // The application context is passed rather than the activity itself.
                NotificationHelper.setHungryChannelAlarmType(getActivity().getApplicationContext(), Integer.parseInt(stringValue));
            }

            return true;
        }
    };
}

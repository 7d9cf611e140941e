/*
 * Shows and edits the widget settings kept in the SharedPreferences file named by
 * SettingsUtil.SETTINGS_PREF. onCreatePreferences inflates the screen, fills the summaries for
 * background, font size and last-info entries, and wires the shared change listener to the
 * hunger-status switch. onPreferenceTreeClick matches the tapped preference by key and opens a
 * dialog. Each dialog's callback writes the new value through SettingsUtil, rebuilds the matching
 * summary where one is shown, and calls Util.refreshWidgetImmediately so the widget picks up the
 * change. onActivityCreated points the PreferenceManager at the same prefs file and adds a divider
 * decoration to the list.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import obvetra.application.evvolin.db.LastEventInfoHelper;
import obvetra.application.evvolin.dialog.LastInfoSettingDialog;
import obvetra.application.evvolin.dialog.WidgetFontSizeSettingDialog;

public class SettingsWidgetFragment extends PreferenceFragmentCompat {
    private static final String TAG = SettingsWidgetFragment.class.getSimpleName();
    private SharedPreferences mPref;
    private PreferenceManager mPrefMgr;

    /**
     * Factory that hands the screen key to the fragment as an argument under
     * "PREFERENCE_SCREEN_KEY".
     */
    public static SettingsWidgetFragment newInstance(String prefScreenKey) {
        SettingsWidgetFragment f = new SettingsWidgetFragment();
        Bundle args = new Bundle();
        args.putString("PREFERENCE_SCREEN_KEY", prefScreenKey);
        f.setArguments(args);
        return f;
    }

    /**
     * The listener returns true in every branch, so the framework always accepts and persists the
     * new value. Edit-text preferences show the raw string as summary. A switch is set checked
     * when the string equals "true" and the widget is refreshed. A list preference shows the entry
     * label whose value matches; for example, value "2" stored at index 1 of the entry values
     * shows entries[1]. A value that is not among the entry values makes findIndexOfValue return
     * -1, and the old summary is kept.
     */
    Preference.OnPreferenceChangeListener onPreferenceChangeListener =
            new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    // Booleans become "true" or "false" here, which the switch branch compares
                    // against.
                    String stringValue = value.toString();

                    if (preference instanceof EditTextPreference) {
                        preference.setSummary(stringValue);
                    } else if (preference instanceof SwitchPreferenceCompat) {
                        ((SwitchPreferenceCompat) preference).setChecked("true".equals(stringValue));
                        Util.refreshWidgetImmediately(getActivity());
                    } else if (preference instanceof ListPreference) {
                        // For list preferences, look up the correct display value in
                        // the preference's 'entries' list.
                        // Set the summary to reflect the new value.
                        ListPreference listPreference = (ListPreference) preference;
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
     * Firing the listener by hand only syncs the displayed state with what is stored; it does not
     * write anything back. A missing key reads as true for switches and as "test" for every other
     * type. For the switch, this path also refreshes the widget each time the screen is built.
     */
    private void setOnPreferenceChange(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(onPreferenceChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        if (preference instanceof SwitchPreferenceCompat) {
            onPreferenceChangeListener.onPreferenceChange(preference,
                    mPref.getBoolean(preference.getKey(), true));
        } else {
            onPreferenceChangeListener.onPreferenceChange(preference,
                    mPref.getString(preference.getKey(), "test"));
        }
    }

    /**
     * Joins the display labels of the stored last-info types with ", ", placing a separator only
     * between items. For example, three types give "A, B, C", and an empty array gives an empty
     * summary.
     */
    private void setSummaryLastInfoForWidgetSetting(Preference preference) {
        int[] arrLastInfoType = SettingsUtil.getInstance().getLastInfoTypeForWidget();
        StringBuffer labels = new StringBuffer();
        for (int i = 0; i < arrLastInfoType.length; i++) {
            labels.append(LastEventInfoHelper.getStringByLastInfoTypeForWidget(getContext(), arrLastInfoType[i]));
            if (i < (arrLastInfoType.length - 1)) {
                labels.append(", ");
            }
        }
        preference.setSummary(labels.toString());
    }

    private void setSummaryWidgetBackground(Preference preference) {
        int bg = SettingsUtil.getInstance().getWidgetBackgroundInt();
        // The stored value is used directly as an index into the same string array the background
        // dialog lists, so an index outside that array throws ArrayIndexOutOfBoundsException.
        String bgString = getResources().getStringArray(R.array.pref_widget_background)[bg];
        preference.setSummary(bgString);
    }

    private void setSummaryWidgetFontSize(Preference preference) {
        // Fills the font_size_level format string with the stored widget font type.
        preference.setSummary(getString(R.string.font_size_level, SettingsUtil.getInstance().getWidgetFontType()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.mPref = getContext().getSharedPreferences(SettingsUtil.SETTINGS_PREF, 0);
        this.mPrefMgr = getPreferenceManager();
        this.mPrefMgr.setSharedPreferencesName(SettingsUtil.SETTINGS_PREF);
        this.mPrefMgr.setSharedPreferencesMode(0);

        //set divider
        getListView().addItemDecoration(new DividerItemDecoration(getContext(),
                R.drawable.preference_recycler_divider));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // mPref is read here because setOnPreferenceChange below needs it, and
        // PreferenceFragmentCompat calls onCreatePreferences before onActivityCreated assigns the
        // field.
        mPref = getContext().getSharedPreferences(SettingsUtil.SETTINGS_PREF, 0);

        // The screen must be inflated first; before that, the findPreference calls below would
        // return null.
        setPreferencesFromResource(R.xml.settings_widget, rootKey);

        setSummaryWidgetBackground(findPreference(
                getResources().getString(R.string.pref_key_widget_background)));
        setSummaryWidgetFontSize(findPreference(
                getResources().getString(R.string.pref_key_widget_font_size_step)));
        setSummaryLastInfoForWidgetSetting(findPreference(
                getResources().getString(R.string.pref_key_last_info_type_for_widget)));

        // Only the hunger-status switch gets the change listener; the other entries on this screen
        // are driven by the dialogs opened from onPreferenceTreeClick.
        setOnPreferenceChange(findPreference(getResources().getString(R.string.pref_key_widget_show_hunger_status)));
    }

    /**
     * Each branch looks up the preference for one key and compares it with the tapped one, so at
     * most one dialog opens. The call is then always passed to super, whose result is returned.
     */
    @Override
    public boolean onPreferenceTreeClick(final Preference preference) {
        if (preference.equals(findPreference(getResources().getString(R.string.pref_key_widget_background)))) {
            showDialogWidgetBackground(preference);

        } else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_widget_bg_alpha)))) {
            showDialogWidgetBgAlphaSetting();


        } else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_widget_font_size_step)))) {
            showDialogWidgetFontSize(preference);

        } else if (preference.equals(findPreference(getResources().getString(R.string.pref_key_last_info_type_for_widget)))) {
            showDialogLastInfoForWidget(preference);
        }

        return super.onPreferenceTreeClick(preference);
    }

    /**
     * The dialog gets the selectable widget types and the current selection. On finish, the chosen
     * array is saved first, then the widget is refreshed and the summary rebuilt from the saved
     * value.
     */
    private void showDialogLastInfoForWidget(final Preference preference) {
        LastInfoSettingDialog d = new LastInfoSettingDialog(
                getActivity(),
                true,
                LastEventInfoHelper.getListOfWidget(),
                SettingsUtil.getInstance().getLastInfoTypeForWidget(),
                new LastInfoSettingDialog.LastInfoSettingDialogListener() {
                    @Override
                    public void onFinishSettingsDialog(int[] currentLastInfoTypeArray) {
                        SettingsUtil.getInstance().setLastInfoTypeForWidget(currentLastInfoTypeArray);
                        Util.refreshWidgetImmediately(getActivity());
                        setSummaryLastInfoForWidgetSetting(preference);
                    }
                }
        );
        d.show();
    }

    /**
     * The single-choice list preselects the stored index. A tap saves that index at once as a
     * string and closes the dialog, so there is no confirm step; tapping the third item, for
     * example, stores "2".
     */
    private void showDialogWidgetBackground(final Preference preference) {
        String[] items = getResources().getStringArray(R.array.pref_widget_background);
        int current = SettingsUtil.getInstance().getWidgetBackgroundInt();

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pref_widget_background_title)
                .setSingleChoiceItems(items, current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SettingsUtil.getInstance().setWidgetBackground(String.valueOf(which));
                        setSummaryWidgetBackground(preference);
                        Util.refreshWidgetImmediately(getActivity());
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * The custom dialog opens preselected at the stored font level. Its callback saves the chosen
     * index as a string, then updates the summary and refreshes the widget.
     */
    private void showDialogWidgetFontSize(final Preference preference) {
        int current = SettingsUtil.getInstance().getWidgetFontTypeInt();

        WidgetFontSizeSettingDialog dialog = new WidgetFontSizeSettingDialog(getActivity(),
                current, new WidgetFontSizeSettingDialog.OnFinishListener() {
            @Override
            public void onFinished(WidgetFontSizeSettingDialog dialog, int which) {
                SettingsUtil.getInstance().setWidgetFontSize(String.valueOf(which));
                setSummaryWidgetFontSize(preference);
                Util.refreshWidgetImmediately(getActivity());
            }
        });

        dialog.show();

    }

    /**
     * Opens a seek-bar dialog for the background alpha percent, with a label that mirrors the
     * bar's position.
     */
    public void showDialogWidgetBgAlphaSetting() {
        // inflate the seek bar dialog body
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View bodyView = layoutInflaterAndroid.inflate(R.layout.dialog_seekbar, null);

        final SeekBar seekBar = bodyView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // bodyView is captured by the anonymous listener, so the label is found again on
                // every change.
                TextView textView = bodyView.findViewById(R.id.tvProgress);
                textView.setText(Integer.toString(i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The progress is set after the listener is attached, so the listener's label update can
        // reflect the stored value.
        seekBar.setProgress(SettingsUtil.getInstance().getWidgetBgAlphaPercent());
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());
        alertDialogBuilderUserInput.setTitle(R.string.pref_widget_bg_alpha_title);
        alertDialogBuilderUserInput.setView(bodyView);

        // set dialog buttons
        alertDialogBuilderUserInput
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The alpha value is written only here on OK; dragging writes nothing, so
                    // Cancel leaves the stored value unchanged.
                    public void onClick(final DialogInterface dialog, int id) {
                        int progress = seekBar.getProgress();

                        SettingsUtil.getInstance().setWidgetBgAlphaPercent(progress);
                        Util.refreshWidgetImmediately(getActivity());
                        dialog.dismiss();
                    }
                })

                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        // create and show alert dialog
        alertDialogBuilderUserInput.show();
    }

    /**
     * Draws a divider under each visible list row, spanning the list's width inside its horizontal
     * padding, with the drawable's intrinsic height.
     */
    private static class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private static final int[] ATTRS = new int[]{
                android.R.attr.listDivider
        };

        private Drawable divider;
        private Context mCtx;

        public DividerItemDecoration(Context ctx) {
            // Reads the theme's listDivider drawable; a TypedArray must be recycled once read.
            final TypedArray styledAttributes = ctx.obtainStyledAttributes(ATTRS);
            divider = styledAttributes.getDrawable(0);
            this.mCtx = ctx;
            styledAttributes.recycle();
        }

        public DividerItemDecoration(Context ctx, int resId) {
            this.divider = ContextCompat.getDrawable(ctx, resId);
            this.mCtx = ctx;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                // The cast requires every child to carry RecyclerView.LayoutParams, which is true
                // for views laid out by a RecyclerView.
                ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider sits just below the row's bottom margin. For example, child bottom
                // 120, margin 8 and intrinsic height 2 give bounds from 128 to 130.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

}

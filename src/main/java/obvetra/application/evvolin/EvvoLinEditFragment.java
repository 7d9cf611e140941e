/*
 * Lets the user edit one daily activity record passed in the fragment arguments, builds a form for
 * that record's type, and hands the edited record back to the host activity as its result.
 * onCreate reads the record, keeps a clone, and converts stored amounts into the units chosen in
 * settings. onCreateView inflates the layout for the type and wires the shared start-time,
 * memo/picture and save views, plus the editors that type needs. Editors report start, end and
 * spent-time changes through listeners that update the record and push the new values to every
 * view registered on the TimeChangedBroadcaster. Saving uploads a newly picked image first, warns
 * when the start lies in the future, then copies view values into the record and finishes with
 * RESULT_OK.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.data.hospital.MedicineHelper;
import obvetra.application.evvolin.data.hospital.MedicineListItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.dialog.DiaperSettingDialog;
import obvetra.application.evvolin.model.AmountPref;
import obvetra.application.evvolin.model.ImageInfo;
import obvetra.application.evvolin.ui.DailyItemEditor.AmountView;
import obvetra.application.evvolin.ui.DailyItemEditor.DiaperTypeView;
import obvetra.application.evvolin.ui.DailyItemEditor.HospitalInfoView;
import obvetra.application.evvolin.ui.DailyItemEditor.HospitalTypeView;
import obvetra.application.evvolin.ui.DailyItemEditor.ItemNameView;
import obvetra.application.evvolin.ui.DailyItemEditor.MedicineView;
import obvetra.application.evvolin.ui.DailyItemEditor.MemoView;
import obvetra.application.evvolin.ui.DailyItemEditor.MotherMilkSpentTimeView;
import obvetra.application.evvolin.ui.DailyItemEditor.PictureView;
import obvetra.application.evvolin.ui.DailyItemEditor.PooTypeView;
import obvetra.application.evvolin.ui.DailyItemEditor.PumpingAmountView;
import obvetra.application.evvolin.ui.DailyItemEditor.QuickMemoLayout;
import obvetra.application.evvolin.ui.DailyItemEditor.SaveView;
import obvetra.application.evvolin.ui.DailyItemEditor.SleepTypeView;
import obvetra.application.evvolin.ui.DailyItemEditor.SpentTimeView;
import obvetra.application.evvolin.ui.DailyItemEditor.StartTimeView;
import obvetra.application.evvolin.ui.DailyItemEditor.TemperatureView;
import obvetra.application.evvolin.ui.DailyItemEditor.TimeChangedBroadcaster;
import obvetra.application.evvolin.ui.DailyItemEditor.TimeChangedHelper;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

public class EvvoLinEditFragment extends Fragment {

    /**
     * Used both as the log tag and as the category of every analytics event sent from this
     * fragment, so changing it also changes how those events are grouped.
     */
    private static final String TAG = "EvvoLinEditFragment";
    private static final int MAX_PAUSED_TIME_IN_MINUTES = 120;
    private static final int MAX_PAUSED_TIME_IN_MINUTES_FOR_SLEEP = 120;

    /**
     * Argument key for the value read into days; onAddAlarm passes days to the age-based feed
     * interval when the widget interval setting is outside 1–360 minutes.
     */
    public static final String EDIT_ARG_DAYS = "days";

    /**
     * Stays 0 when there are no arguments or the arguments have no "days" entry.
     */
    private int days = 0;
    private View mRootView;
    /**
     * Clone of the record taken in onCreate before any unit conversion, so it holds the amount and
     * unit as they were received; it stays null if cloning throws.
     */
    DailyRecordItem mOriginDailyRecordItem;
    /**
     * The record being edited. Every listener writes into it, and it is the object placed in the
     * result intent on save, cancel or delete. If onCreate cannot read it, it stays null and
     * onCreateView returns no view.
     */
    DailyRecordItem mDailyRecordItem;

    private StartTimeView mStartTimeView;
    private SpentTimeView mSpentTimeView;
    private MemoView mMemoView;
    private PictureView mPictureView;

    /**
     * The lyNotSynced banner; initCommon shows it when the record's dirty value is above zero and
     * hides it otherwise.
     */
    private View mLayoutNotSynced;

    private SaveView mSaveView;

    /**
     * Set from outside through setPhotoAlbumManager; a picked image reaches this fragment only
     * through the listener registered there.
     */
    PhotoAlbumManager mPhotoAlbumManager;

    /**
     * elapsedRealtime of the last accepted save click or menu selection. The save button and the
     * options menu share it, so a menu tap within 1000 ms of a save click is also ignored.
     */
    private long mLastClickTime = 0;

    /**
     * Listener for the two-sided spent-time editor used by breast_feeding and pumping records.
     * Each callback writes time and time2 into the record, recomputes the end through
     * TimeChangedHelper and broadcasts start, end, position and both spent times, so the
     * start-time view and the spent-time view show the same values.
     */
    MotherMilkSpentTimeView.OnMotherMilkRecordChanged onMotherMilkTimeChanged = new MotherMilkSpentTimeView.OnMotherMilkRecordChanged() {
        @Override
        public void onDurationChanged(int spentTime, boolean isUseSpentTime) {
            Util.sendGAEvent(TAG, "Click Button", mDailyRecordItem.getType() + " " + Integer.toString(spentTime) );
            /*
             * Get spent times from spent time views
             */
            MotherMilkSpentTimeView.MotherMilkSpentTime spentTime2 = mMotherMilkSpentTimeView.getSpentTime();
            // Both values are read back from the view instead of taking the callback argument, so
            // the record holds exactly what the view now shows for each side.
            mDailyRecordItem.setSpentTime(spentTime2.time);
            mDailyRecordItem.setSpentTime2(spentTime2.time2);
            /*
             * set end time
             */
            long endTime = TimeChangedHelper.getEndTime(mDailyRecordItem, spentTime2);
            mDailyRecordItem.setEndMillis(endTime);

            String tempString = "new endTime:" + EvvoLinUtils.getTimeStringFromMillis(getContext(),
                                            endTime,
                                            Util.is24Format(getContext()));
            String tempString2 = "new sp1:" + spentTime2.time + ", sp2:" + spentTime2.time2;
            /*
             * broadcast changes to all receivers
             */
            mTimeChangeBroadcaster.broadcastChangedTime(1,
                    mDailyRecordItem.getMillis(),
                    endTime,
                    mDailyRecordItem.getPosition(),
                    spentTime2.time,
                    spentTime2.time2);
        }

        // Unlike onDurationChanged, this takes both spent times from the arguments and derives the
        // end from the record's current start millis.
        @Override
        public void onSpentTimeChanged(int spentTime, int spentTime2) {
            Util.sendGAEvent(TAG, "Click Button", mDailyRecordItem.getType() + " " + Integer.toString(spentTime)
                    + ", " + Integer.toString(spentTime2));
            mDailyRecordItem.setSpentTime(spentTime);
            mDailyRecordItem.setSpentTime2(spentTime2);

            // The end is computed after both spent times are stored, so TimeChangedHelper sees the
            // new durations together with the record's current position.
            long endTime = TimeChangedHelper.getEndTime(mDailyRecordItem, mDailyRecordItem.getMillis());
            mDailyRecordItem.setEndMillis(endTime);
            /*
             * broadcast changes to all receivers
             */
            mTimeChangeBroadcaster.broadcastChangedTime(1,
                    mDailyRecordItem.getMillis(),
                    endTime,
                    mDailyRecordItem.getPosition(),
                    spentTime,
                    spentTime2);

            String tempString = "new endTime:" + EvvoLinUtils.getTimeStringFromMillis(getContext(),
                    endTime,
                    Util.is24Format(getContext()));
            String tempString2 = "new sp1:" + spentTime + ", sp2:" + spentTime2;
        }

        // The new position is stored before the end is computed, so TimeChangedHelper works with
        // the new direction; the broadcast also passes newDirection directly.
        @Override
        public void onDirectionChanged(String newDirection) {
            Util.sendGAEvent(TAG, "Click Button", mDailyRecordItem.getType() + " " + newDirection);
            /*
             * Set direction
             */
            mDailyRecordItem.setPosition(newDirection);
            MotherMilkSpentTimeView.MotherMilkSpentTime spentTime = mMotherMilkSpentTimeView.getSpentTime();
            mDailyRecordItem.setSpentTime(spentTime.time);
            mDailyRecordItem.setSpentTime2(spentTime.time2);
            /*
             * set end time
             */
            long endTime = TimeChangedHelper.getEndTime(mDailyRecordItem, spentTime);
            mDailyRecordItem.setEndMillis(endTime);

            String tempString = "new endTime:" + EvvoLinUtils.getTimeStringFromMillis(getContext(),
                                                                                        endTime,
                                                                                        Util.is24Format(getContext()));
            String tempString2 = "new sp1:" + spentTime.time + ", sp2:" + spentTime.time2;
            /*
             * broadcast changes to all receivers
             */
            mTimeChangeBroadcaster.broadcastChangedTime(1,
                    mDailyRecordItem.getMillis(),
                    endTime,
                    newDirection,
                    spentTime.time,
                    spentTime.time2);
        }

        // Sets the end to the current clock time and fits start and spent times to it. Example: a
        // type whose maximum is 60 minutes, start 08:00, pressed at 10:00: the span of 120 is over
        // 60, so the start moves to 09:00 and the spent times are recalculated for 09:00–10:00.
        @Override
        public void onCalculationClicked(long endMillis) {
            Util.sendGAEvent(TAG, "Click Button", mDailyRecordItem.getType() + " " + "Calculation");
            long timeInMillis = System.currentTimeMillis();
            String tempString = "calculateClick endMillis=" + EvvoLinUtils.getDateTimeNumberStringFromMillis(getContext(),
                    timeInMillis);
            mDailyRecordItem.setEndMillis(timeInMillis);
            // A start after the current time is pulled back to now, so the span measured below can
            // never be negative.
            if( mDailyRecordItem.getMillis() > timeInMillis ) {
                mDailyRecordItem.setMillis(timeInMillis);
            }
            int maxSpentTime = TimeChangedHelper.getMaxSpentTime(mDailyRecordItem.getType());
            // maxSpentTime is in minutes; the cast to long before multiplying by 60 × 1000 gives
            // milliseconds, e.g. 120 minutes become 7,200,000 ms.
            if (TimeChangedHelper.getExplicitSpentTime( timeInMillis, mDailyRecordItem.getMillis() ) > maxSpentTime ) {
                mDailyRecordItem.setMillis( timeInMillis - (((long)maxSpentTime) * 60 * 1000));
            }
            // Spent times are recomputed from the final start and end rather than kept, then
            // broadcast with code 3, the same code the other calculation handler and the end-time
            // dialog pass.
            MotherMilkSpentTimeView.MotherMilkSpentTime spentTime = mMotherMilkSpentTimeView.calculateSpentTimeForEndMills(mDailyRecordItem.getMillis(), timeInMillis);
            mDailyRecordItem.setSpentTime(spentTime.time);
            mDailyRecordItem.setSpentTime2(spentTime.time2);
            mTimeChangeBroadcaster.broadcastChangedTime(3,
                    mDailyRecordItem.getMillis(),
                    timeInMillis,
                    mDailyRecordItem.getPosition(),
                    mDailyRecordItem.getSpentTime(),
                    mDailyRecordItem.getSpentTime2());
            String tempString2 = "new endTime:" + EvvoLinUtils.getTimeStringFromMillis(getContext(),
                                                                                            endMillis,
                                                                                            Util.is24Format(getContext()));
        }
    };

    /**
     * Listener for the single spent-time editor used by types with one duration. Each callback
     * writes the spent time, sets spentTime2 to 0, recomputes the end with TimeChangedHelper and
     * broadcasts start, end and spent time to the registered views.
     */
    SpentTimeView.OnSpentTimeChanged onSpentTimeChanged = new SpentTimeView.OnSpentTimeChanged() {
        @Override
        public void onSpentTimeChanged(int spentTime) {
            Util.sendGAEvent(TAG, "Click Button", mDailyRecordItem.getType() + " " + Integer.toString(spentTime));
            mDailyRecordItem.setSpentTime(spentTime);
            // Zeroed so a second duration left on the record cannot enter the end-time calculation
            // for a type that has only one.
            mDailyRecordItem.setSpentTime2(0);

            long endTime = TimeChangedHelper.getEndTime(mDailyRecordItem, spentTime, 0);
            mDailyRecordItem.setEndMillis(endTime);

            String tempString = "new endTime:" + EvvoLinUtils.getTimeStringFromMillis(getContext(),
                    endTime,
                    Util.is24Format(getContext()));
            String tempString2 = "new sp1:" + spentTime;
            /*
             * broadcast changes to all receivers
             */
            mTimeChangeBroadcaster.broadcastChangedTime(1,
                    mDailyRecordItem.getMillis(),
                    endTime,
                    spentTime);
        }

        // The duration argument is used only for the analytics event; the spent time is read back
        // from the view, which already reflects the change.
        @Override
        public void onDurationChanged(int duration) {
            Util.sendGAEvent(TAG, "Click Button", mDailyRecordItem.getType() + " " + Integer.toString(duration));
            int spentTime = mSpentTimeView.getSpentTime();
            mDailyRecordItem.setSpentTime(spentTime);
            mDailyRecordItem.setSpentTime2(0);

            long endTime = TimeChangedHelper.getEndTime(mDailyRecordItem, spentTime, 0);
            mDailyRecordItem.setEndMillis(endTime);
            /*
             * broadcast changes to all receivers
             */
            mTimeChangeBroadcaster.broadcastChangedTime(1,
                    mDailyRecordItem.getMillis(),
                    endTime,
                    spentTime);

            String tempString = "new endTime:" + EvvoLinUtils.getTimeStringFromMillis(getContext(),
                    endTime,
                    Util.is24Format(getContext()));
            String tempString2 = "new sp1:" + spentTime;
        }

        // Besides recomputing the end, stores the expanded state per type through
        // setUseSpentTimeToPref; isExpandSpentTime reads it back the next time an editor of this
        // type opens. Types without a preference key are skipped there.
        @Override
        public void onExpansionChanged(boolean isUseSpentTime) {
            Util.sendGAEvent(TAG, "Click Button", mDailyRecordItem.getType() + " " + "Expansion " + isUseSpentTime );
            int spentTime = mSpentTimeView.getSpentTime();
            mDailyRecordItem.setSpentTime(spentTime);
            mDailyRecordItem.setSpentTime2(0);

            long endTime = TimeChangedHelper.getEndTime(mDailyRecordItem, spentTime, 0);
            mDailyRecordItem.setEndMillis(endTime);

            String tempString = "new endTime:" + EvvoLinUtils.getTimeStringFromMillis(getContext(),
                    endTime,
                    Util.is24Format(getContext()));
            String tempString2 = "new sp1:" + spentTime;
            setUseSpentTimeToPref(mDailyRecordItem.getType(), isUseSpentTime);
            /*
             * broadcast changes to all receivers
             */
            mTimeChangeBroadcaster.broadcastChangedTime(1,
                    mDailyRecordItem.getMillis(),
                    endTime,
                    spentTime);
        }

        // Same steps as the two-sided calculation handler: the end becomes now, the start is
        // pulled back to now if later and to now minus the type's maximum if the span is longer;
        // spentTime2 is then set to 0.
        @Override
        public void onCalculationClicked(long endMillis) {
            Util.sendGAEvent(TAG, "Click Button", mDailyRecordItem.getType() + " " + "Calculation");
            long timeInMillis = System.currentTimeMillis();
            String tempString = "calculateclick  endMillis=" + EvvoLinUtils.getDateTimeNumberStringFromMillis(getContext(),
                                                                                        timeInMillis);
            mDailyRecordItem.setEndMillis(timeInMillis);
            int maxSpentTime = TimeChangedHelper.getMaxSpentTime(mDailyRecordItem.getType());
            if( mDailyRecordItem.getMillis() > timeInMillis){
                mDailyRecordItem.setMillis(timeInMillis);
            }
            if( TimeChangedHelper.getExplicitSpentTime( timeInMillis , mDailyRecordItem.getMillis()) > maxSpentTime){
                // 6000 × 10 is the 60,000 ms-per-minute factor, so a 120-minute maximum moves the
                // start to 7,200,000 ms before now.
                mDailyRecordItem.setMillis( timeInMillis - (maxSpentTime*6000*10));
            }
            int spentTime = mSpentTimeView.calculateSpentTime(mDailyRecordItem.getMillis(), timeInMillis);
            mDailyRecordItem.setSpentTime(spentTime);
            mDailyRecordItem.setSpentTime2(0);
            mTimeChangeBroadcaster.broadcastChangedTime(3,
                    mDailyRecordItem.getMillis(),
                    timeInMillis,
                    mDailyRecordItem.getSpentTime());
            String tempString2 = "new endTime:" + EvvoLinUtils.getTimeStringFromMillis(getContext(),
                    endMillis,
                    Util.is24Format(getContext()));
        }
    };

    /**
     * Listener for start-time edits. When the end time is activated, the end is kept but clamped
     * to lie between the new start and start plus the type's maximum, and spent times are
     * recomputed from start and end. When it is not, the end is recomputed from the start and the
     * existing spent times.
     */
    private StartTimeView.OnStartTimeChanged onStartTimeChanged = new StartTimeView.OnStartTimeChanged() {
        @Override
        public void onChanged(long millis) {
            boolean isMotherMilk;
            mDailyRecordItem.setMillis(millis);

            if (mStartTimeView.isEndTimeActivated()) {
                long endMillis = mDailyRecordItem.getEndMillis();
                int maxSpentTime = TimeChangedHelper.getMaxSpentTime(mDailyRecordItem.getType());
                // The span is measured against the old end before the end is moved. Example: end
                // 12:00, new start 09:00, maximum 120: span 180 is over 120, so the end becomes
                // 11:00. A start after the end first snaps the end to the start.
                int explSpentTime = TimeChangedHelper.getExplicitSpentTime(endMillis , millis);
                if( millis > endMillis) {
                    endMillis = millis;
                }
                if( explSpentTime > maxSpentTime) {
                    endMillis = millis + (long) maxSpentTime * 60 * 1000;
                }
                mDailyRecordItem.setEndMillis(endMillis);

                if (mMotherMilkSpentTimeView != null) {
                    /*
                     * the start time of mother milk was changed but the end already was fixed.
                     * in this case, it changes spent times
                     */
                    MotherMilkSpentTimeView.MotherMilkSpentTime spentTime = mMotherMilkSpentTimeView.calculateSpentTimeForStartMillis(millis, endMillis);
                    mDailyRecordItem.setSpentTime(spentTime.time);
                    mDailyRecordItem.setSpentTime2(spentTime.time2);
                    isMotherMilk = true;
                } else {
                    // The editor present decides how spent time is derived: the two-sided view
                    // above, the single view here, or TimeChangedHelper for diaper, hospital,
                    // temperature and medicine, whose init methods create neither view.
                    if (mSpentTimeView != null) {
                        /*
                         * spent time view is being used
                         */
                        int spentTime = mSpentTimeView.calculateSpentTime(millis, mDailyRecordItem.getEndMillis());
                        mDailyRecordItem.setSpentTime(spentTime);
                    } else {
                        /*
                         * use explicit common time
                         */
                        int spentTime = TimeChangedHelper.getSpentTime(mDailyRecordItem.getType(), millis, mDailyRecordItem.getEndMillis());
                        mDailyRecordItem.setSpentTime(spentTime);
                    }
                    isMotherMilk = false;
                }

                String tempString = "new StartTime:" + EvvoLinUtils.getTimeStringFromMillis(getContext(),
                                                                            millis,
                                                                            Util.is24Format(getContext()));
                String tempString2 = "new endTime:" + EvvoLinUtils.getTimeStringFromMillis(getContext(),
                                                                            mDailyRecordItem.getEndMillis(),
                                                                            Util.is24Format(getContext()));

                // Two-sided types broadcast the position and both spent times; the others
                // broadcast only the single spent time.
                if (isMotherMilk) {
                    mTimeChangeBroadcaster.broadcastChangedTime(2,
                            millis,
                            mDailyRecordItem.getEndMillis(),
                            mDailyRecordItem.getPosition(),
                            mDailyRecordItem.getSpentTime(),
                            mDailyRecordItem.getSpentTime2());
                } else {
                mTimeChangeBroadcaster.broadcastChangedTime(2,
                        millis,
                        mDailyRecordItem.getEndMillis(),
                        mDailyRecordItem.getSpentTime());
                }
            } else {
                /*
                 * end time is not activated: broadcast the end time derived from the start time
                 */
                long endTime = TimeChangedHelper.getEndTime(mDailyRecordItem, millis);
                // The end follows the new start, so the spent time is kept and the end shifts by
                // the same amount as the start.
                mDailyRecordItem.setEndMillis(endTime);

                mTimeChangeBroadcaster.broadcastChangedTime(2,
                        millis,
                        endTime);
            }
        }
    };

    /**
     * The start-time view asks to edit the end; the endMillis argument is not used, and the dialog
     * is seeded with the record's own start and end.
     */
    private StartTimeView.OnRequestEndTimeChange onRequestEndTimeChange = new StartTimeView.OnRequestEndTimeChange() {
        @Override
        public void onRequestEndTimeChange(long endMillis) {

            showEndTimeInputDialog(mDailyRecordItem.getMillis(), mDailyRecordItem.getEndMillis());
        }
    };

    /**
     * Picture actions. onImageChanged opens the photo picker, with the diaper variant for diaper
     * records; the chosen file arrives later through the listener set in setPhotoAlbumManager.
     * onImageDeleted clears the image id, the picture view's info and any pending upload path, so
     * saveItem sets no image id.
     */
    private PictureView.ImageChangedListener imageChangedListener = new PictureView.ImageChangedListener() {
        @Override
        public void onImageChanged(PictureView pictureView) {

            if( "diaper".equals(mDailyRecordItem.getType())) {
                PhotoAlbumManager.startForActivity(getActivity(), "diaper");
            } else {
                PhotoAlbumManager.startForActivity(getActivity());
            }
        }

        @Override
        public void onImageDeleted(PictureView pictureView) {
            mDailyRecordItem.setImageId(null);
            mPictureView.removeImageInfo();
            mAddImagePath = null;
        }
    };

    /**
     * Local path of a newly picked image that still has to be uploaded; when non-empty, saving
     * uploads it first. It is cleared on delete, after a successful upload, and when the user
     * drops a failed upload.
     */
    private String mAddImagePath;

    /**
     * Stores the diaper settings dialog's short-click and long-click choices in the PREF file;
     * initDiaper reads these keys back, with "pee" and "poo" as defaults, when the dialog is
     * opened again.
     */
    private DiaperSettingDialog.OnDiaperTypeSelectListener onDiaperTypeSelectListener = new DiaperSettingDialog.OnDiaperTypeSelectListener() {
        @Override
        public void onDiaperTypeSelected(DiaperSettingDialog dialog) {
            SharedPreferences prefs = getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_KEY_DIAPER_TYPE_SHORT_CLICK, dialog.getSelectedShortType()).apply();
            editor.putString(PREF_KEY_DIAPER_TYPE_LONG_CLICK, dialog.getSelectedLongType()).apply();
        }
    };

    /**
     * Remembers whether pumping amounts are entered per side; initMotherMilkPump reads this back
     * as the view's starting mode, false when never stored.
     */
    private PumpingAmountView.OnAmountTypeChangedListener onPumpingAmountTypeChangedListener = new PumpingAmountView.OnAmountTypeChangedListener() {
        @Override
        public void onChanged(boolean isBoth) {
            SharedPreferences prefs = getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);

            prefs.edit().putBoolean(PREF_KEY_PUMPING_AMOUNT_TYPE_IS_BOTH, isBoth).apply();
        }
    };

    /**
     * Opens the alarm screen with a recommended time. The interval comes from the widget interval
     * setting when it is 1–360 minutes, otherwise from the age-based feed interval for days. The
     * recommendation is record start plus interval plus five minutes; when that is already past,
     * now is used, moved one more interval ahead when over six hours have passed.
     */
    private View.OnClickListener onAddAlarm = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.sendGAEvent(TAG, "Click Button", "Add Alarm");
            long interval = 0;
            int interval_setting = SettingsUtil.getInstance().getWidgetIntervalInt();
            long now = System.currentTimeMillis();
            long lastSpentTimeMillis = mDailyRecordItem.getMillis();

            // Example with setting 180: interval 10,800,000 ms, record start 09:00, recommendation
            // 12:05. At 10:00 the result is 12:05; at 13:00 it stays 13:00, since 21,600,000 ms
            // have not yet passed; at 16:00 it becomes 19:00.
            if (interval_setting > 0 && interval_setting <= 360) {
                interval += (interval_setting * 60 * 1000);
            } else {
                interval += EvvoLinUtils.getFeedIntervalByAge(days);
            }
            int fiveMinutes = 5 * 60 * 1000;
            long recommendMillis = lastSpentTimeMillis + interval + fiveMinutes;
            if(recommendMillis > now) {
                now = recommendMillis;
            } else {
                // more than six hours have passed since the record
                if( 21600000L + lastSpentTimeMillis < now ){
                    now += interval;
                }
            }

            Intent intent = new Intent(getActivity(), AlarmMain.class);
            intent.putExtra("extra_key_recommended_time", now);
            startActivity(intent);
        }
    };

    /**
     * Save button. Clicks within one second of the previous accepted click are ignored. A pending
     * image is uploaded first and saving continues only from the upload's finish callback; without
     * one, the future-time check runs at once. saveItem runs only when the start is not in the
     * future or the user confirms the warning.
     */
    private View.OnClickListener onSaveItem = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            Util.sendGAEvent(TAG, "Click Button", "Save");
            /*
             * upload image first if it changed
             */
            if (!TextUtils.isEmpty(mAddImagePath)) {
                // The finish callback is called only on a successful upload (see onPostExecute),
                // so a failed upload never saves; the failure dialog offers a retry instead.
                new UploadActivityImageTask(new ImageTaskFinishListener() {
                    @Override
                    public void finish(String id) {
                        if (checkFutureTime()) {
                            showWarningFutureTime();
                        } else {
                            saveItem();
                        }
                    }
                }).execute(mAddImagePath);
            } else if (checkFutureTime()) {
                showWarningFutureTime();
            } else {
                saveItem();
            }
        }
    };

    private View.OnClickListener onCancelItem = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.sendGAEvent(TAG, "Click Button", "Cancel");
            // Cancelling still returns the record, with any edits made so far, but with
            // RESULT_CANCELED.
            cancelItem();
        }
    };

    /**
     * Unit the amount is held in while editing; onCreate sets it per type, and saveItem sends it
     * as the backend unit unless the weaning or snack amount view reports its own unit.
     */
    private String mVolumeUnitBySettings;
    /**
     * Read only for temperature records in onCreate.
     */
    private boolean mIsStandardVolumeUnitUsedBySettings;

    /**
     * Name of the SharedPreferences file holding the diaper click types, the pumping amount mode
     * and the per-type spent-time expansion flags.
     */
    public static final String PREF = "BabiTimePref";
    public static final String PREF_KEY_DIAPER_TYPE_SHORT_CLICK = "diaper_type_short_click";
    public static final String PREF_KEY_DIAPER_TYPE_LONG_CLICK = "diaper_type_long_click";
    public static final String PREF_KEY_PUMPING_AMOUNT_TYPE_IS_BOTH = "pumping_amount_type_both";
    public static final String PREF_KEY_IS_EXPANDED_FOR_POSITION = "isExpandedForPosition";

    /**
     * One key for each type that uses the single spent-time editor and an expansion preference,
     * mapped in getPrefKeyForUseSpentTime; sleep has no key, and initSleep opens its editor
     * expanded.
     */
    public static final String PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_MILK = "isExpandedForSpentTimeOnMilk";
    public static final String PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_WATER = "isExpandedForSpentTimeOnWater";
    public static final String PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_SNACK = "isExpandedForSpentTimeOnSnack";
    public static final String PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_DM = "isExpandedForSpentTimeOnDM";
    public static final String PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_MMB = "isExpandedForSpentTimeOnMMB";
    public static final String PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_FD = "isExpandedForSpentTimeOnFD";
    public static final String PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_BATH = "isExpandedForSpentTimeOnBath";
    public static final String PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_PLAY = "isExpandedForSpentTimeOnPlay";
    public static final String PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_ETC = "isExpandedForSpentTimeOnEtc";

    /**
     * Type-specific editors. Only the ones the current type's init method looks up are set; the
     * rest stay null, and several handlers check which are null to choose how spent time is
     * calculated.
     */
    private MotherMilkSpentTimeView mMotherMilkSpentTimeView;
    private AmountView mAmountView;
    private PumpingAmountView mPumpingAmountView;
    private DiaperTypeView mDiaperTypeView;
    private PooTypeView mPooTypeView;
    private SleepTypeView mSleepTypeView;
    private ItemNameView mItemNameView;
    private HospitalInfoView mHospitalInfoView;
    private HospitalTypeView mHospitalTypeView;
    private TemperatureView mTemperatureView;
    private MedicineView mMedicineView;

    /**
     * Fan-out point for time changes: created in initCommon, the views are added as receivers, and
     * it is cleared in onDestroyView.
     */
    private TimeChangedBroadcaster mTimeChangeBroadcaster;

    public EvvoLinEditFragment() {
        super();
    }

    /**
     * Reads days and the record from the arguments. A missing record shows an error toast and
     * finishes the host activity; otherwise the record is cloned and its stored amounts are
     * converted into the units chosen in settings, so the editors show them in those units.
     * Options menu handling is turned on at the end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context application = getActivity().getApplicationContext();

        // Must run before the SettingsUtil.getInstance calls below and in onAddAlarm.
        SettingsUtil.initializeInstance(application);

        if (getArguments() != null) {
            days = getArguments().getInt(EDIT_ARG_DAYS, 0);

            mDailyRecordItem = (DailyRecordItem) getArguments().getSerializable("DailyRecordItem");

            // Returning here leaves mDailyRecordItem null; onCreateView then returns null instead
            // of inflating a layout.
            if (mDailyRecordItem == null) {
                Util.showToast(getActivity(), getString(R.string.error));
                getActivity().finish();
                return;
            } else {
                try {
                    // The clone is taken before the conversions below, so it keeps the amount and
                    // unit as stored.
                    mOriginDailyRecordItem = (DailyRecordItem) mDailyRecordItem.clone();
                } catch (CloneNotSupportedException e) {
                    // error case.
                    Log.e(TAG, "Clone error: " + Log.getStackTraceString(e));
                }
            }

            String tempString = "type = " + mDailyRecordItem.getType();
            // Temperature: the amount is converted with UnitUtils from the record's own unit and
            // stored with the system temperature unit.
            if ("temperature".equals( mDailyRecordItem.getType() )) {
                mIsStandardVolumeUnitUsedBySettings = SettingsUtil.getInstance().getStandardTempUnitUsed();
                mVolumeUnitBySettings = UnitUtils.getSystemTemperatureUnit( application );
                float value = UnitUtils.convertTemperatureValue(mDailyRecordItem.getAmount(),mDailyRecordItem.getVolumeUnit());
                mDailyRecordItem.setAmountWithUnit(value , mVolumeUnitBySettings);
            } else if ("weaning".equals( mDailyRecordItem.getType() ) || "snack".equals( mDailyRecordItem.getType() ) ) {

                boolean isGoingWithStandardUnit = SettingsUtil.getInstance().getStandardWeaningUnitUsed();
                float value;
                // Weaning and snack: conversion happens only when the settings' standard-unit flag
                // matches whether the record's unit is the standard weaning unit; otherwise the
                // value and unit are kept. When converting, standard goes to the system volume
                // unit and non-standard to the feed weight unit.
                if (isGoingWithStandardUnit != UnitUtils.isStandardWeaningUnit( application,
                        mDailyRecordItem.getVolumeUnit() )) {
                    value = mDailyRecordItem.getAmount();
                    mVolumeUnitBySettings = mDailyRecordItem.getVolumeUnit();
                } else {
                    value = UnitUtils.convertWeaningUnitValue(mDailyRecordItem.getAmount(), mDailyRecordItem.getVolumeUnit());
                    if (isGoingWithStandardUnit) {
                        mVolumeUnitBySettings = UnitUtils.getSystemVolumeUnit(application);
                    } else {
                        mVolumeUnitBySettings = UnitUtils.getSystemFeedWeightUnit(application);
                    }
                }
                mDailyRecordItem.setAmountWithUnit(value , mVolumeUnitBySettings);
            } else if( "pumping".equals( mDailyRecordItem.getType() ) ){
                // Pumping converts the total and both sides from the record's unit, so the
                // per-side amounts end up in the same unit as the total.
                mVolumeUnitBySettings = UnitUtils.getSystemVolumeUnit(application);
                float value = UnitUtils.convertVolumeUnitValue(mDailyRecordItem.getAmount(),
                                                                mDailyRecordItem.getVolumeUnit());
                float valueLeft = UnitUtils.convertVolumeUnitValue(mDailyRecordItem.getLeftAmount(),
                        mDailyRecordItem.getVolumeUnit());
                float valueRight = UnitUtils.convertVolumeUnitValue(mDailyRecordItem.getRightAmount(),
                        mDailyRecordItem.getVolumeUnit());
                mDailyRecordItem.setAmountWithUnit(value , mVolumeUnitBySettings);
                mDailyRecordItem.setLeftAmount(valueLeft);
                mDailyRecordItem.setRightAmount(valueRight);
            } else {
                // Every other type goes through the volume conversion into the system volume unit,
                // including types whose form has no amount.
                float value = UnitUtils.convertVolumeUnitValue(mDailyRecordItem.getAmount(),
                        mDailyRecordItem.getVolumeUnit());
                mVolumeUnitBySettings = UnitUtils.getSystemVolumeUnit(application);
                mDailyRecordItem.setAmountWithUnit(value , mVolumeUnitBySettings);
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the save and delete items handled in onOptionsItemSelected.
        inflater.inflate(R.menu.edit_menu, menu);
    }

    /**
     * Shares the one-second guard with the save button; a blocked tap falls through to super
     * rather than being handled. Save follows the same upload, future-time and save steps as the
     * button, and delete asks for confirmation first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return super.onOptionsItemSelected(item);
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        int id = item.getItemId();

        switch (id) {
            case R.id.action_save:
                Util.sendGAEvent(TAG, "Click Menu", "Save");
                if (!TextUtils.isEmpty(mAddImagePath)) {
                    new UploadActivityImageTask(new ImageTaskFinishListener() {
                        @Override
                        public void finish(String url) {
                            if (checkFutureTime()) {
                                showWarningFutureTime();
                            } else {
                                saveItem();
                            }
                        }
                    }).execute(mAddImagePath);
                } else if (checkFutureTime()) {
                    showWarningFutureTime();
                } else {
                    saveItem();
                }
                return true;

            case R.id.action_delete:
                Util.sendGAEvent(TAG, "Click Menu", "Delete");
                showDeleteDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses the layout and init method from the record's type string. An unknown type is logged
     * and no layout is inflated, so mRootView is returned as it was. Each init method must run
     * after inflation, since it looks up its views in mRootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        if (mDailyRecordItem == null) {
            return null;
        }

        String tempString = "onCreateView: type=" + mDailyRecordItem.getType();
        if ("breast_feeding".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_mother_milk_fragment, container, false);
            initMotherMilk();
        } else if ("pumped_milk".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_mother_milk_bottle_fragment, container, false);
            initMotherMilkBottle();
        } else if ("pumping".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_mother_milk_pump_fragment, container, false);
            initMotherMilkPump();
        } else if ("dried_milk".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_dry_milk_fragment, container, false);
            initDryMilk();
        } else if ("weaning".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_food_fragment, container, false);
            initFood();
        } else if ("diaper".equals( mDailyRecordItem.getType() )) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_diaper_fragment, container, false);
            initDiaper();
        } else if ("bath".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_bath_fragment, container, false);
            initBath();
        } else if ("etc".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_etc_fragment, container, false);
            initEtc();
        } else if ("sleep".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_sleep_fragment, container, false);
            initSleep();
        } else if ("hospital".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_hospital_fragment, container, false);
            initHospital();
        } else if ("temperature".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_temperature_fragment, container, false);
            initTemperature();
        } else if ("medicine".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_medicine_fragment, container, false);
            initMedicine();
        }else if ("snack".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_snack_fragment, container, false);
            initSnack();
        } else if ("milk".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_milk_fragment, container, false);
            initMilk();
        } else if ("water".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_water_fragment, container, false);
            initWater();
        } else if ("play".equals(mDailyRecordItem.getType())) {
            mRootView = inflater.inflate(R.layout.evvolin_edit_play_fragment, container, false);
            initPlay();
        }
        else {
            Log.e(TAG, "Error: unknown type!");
        }
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        // Clearing the receivers stops the views of the destroyed layout from being held or
        // notified; initCommon makes a new broadcaster the next time a view is created.
        if (mTimeChangeBroadcaster != null) {
            mTimeChangeBroadcaster.clear();
        }
        mTimeChangeBroadcaster = null;
        super.onDestroyView();
    }

    /**
     * Must be called with a non-null manager. The single-image callback restores the picture view
     * to the original image before applying the new local file, so choosing twice replaces the
     * first choice instead of stacking; the path goes to mAddImagePath for upload at save time.
     * Empty paths, and calls before the picture view exists, are ignored.
     */
    public void setPhotoAlbumManager(PhotoAlbumManager manager) {
        mPhotoAlbumManager = manager;
        mPhotoAlbumManager.setListener(new PhotoAlbumManager.OnGetImageListener() {
            @Override
            public void onOneGetImage(String filePath) {
                if( mPictureView != null && ! TextUtils.isEmpty(filePath)){
                    mPictureView.resetToOriginalImageInfo();
                    mPictureView.setChangedImageInfoForLocal(filePath);
                    mPictureView.refresh(mPictureView.getChangedImageInfo());
                    mAddImagePath = mPictureView.getChangedImageInfo().getLocalImagePath();
                }
            }
            @Override
            public void onGetImages(ArrayList<String> filePaths) {
            }});
    }

    /**
     * Returns the record in its current state, including unit conversions and any edits, with
     * RESULT_CANCELED; the caller decides what to do with it.
     */
    private void cancelItem() {
        Intent intent = getActivity().getIntent();
        intent.putExtra( "DailyRecordItem",  mDailyRecordItem);
        getActivity().setResult(Activity.RESULT_CANCELED, intent);
        getActivity().finish();
    }

    /**
     * Public wrapper so the host can cancel the edit the same way the cancel button does.
     */
    public void doCancel() {
        cancelItem();
    }

    /**
     * Repairs an end before the start, collects type-specific values from the views, stores
     * amounts in backend and standard units, sets item name, memo, target date and image id, marks
     * the record dirty with a fresh update time, and finishes the activity with RESULT_OK.
     */
    private void saveItem() {
        String tempString = "saveItem: type=" + mDailyRecordItem.getType();
        // When the end is earlier than the start, the end is rebuilt from the start through
        // TimeChangedHelper, the same way the start-time listener does when the end is not
        // activated.
        if( mDailyRecordItem.getEndMillis() < mDailyRecordItem.getMillis() ){
            /*
             * something is wrong. fix it
             */
            long endTime = TimeChangedHelper.getEndTime(mDailyRecordItem, mDailyRecordItem.getMillis());
            mDailyRecordItem.setEndMillis(endTime);
        }

        // These defaults apply to every type that does not set them, so for example a diaper save
        // writes amount 0, side amounts 0 and an empty item name.
        float amountByBackendUnit =  0;
        float amountStd =  0;
        float leftAmountByBackendUnit =  0;
        float rightAmountByBackendUnit =  0;
        String itemName = "";
        String targetDate = null;
        String memo = mMemoView.getMemo();
        // The backend unit starts as the one chosen in onCreate; weaning and snack replace it with
        // the unit picked in the amount view.
        String volumeUnitToBackend = mVolumeUnitBySettings;

        ImageInfo imageInfo = null;

        if( "breast_feeding".equals(mDailyRecordItem.getType()) ){
            /*
             * direction and spent time are on record item & were already changed.
             */
        } else if( "pumping".equals(mDailyRecordItem.getType()) ){
            /*
             * amount
             */
            if( mPumpingAmountView.isAmountTypeIsBoth() ){
                /*
                 * both
                 */
                leftAmountByBackendUnit = mPumpingAmountView.getLeftAmount();
                rightAmountByBackendUnit = mPumpingAmountView.getRightAmount();
            } else {
                /*
                 * all in
                 */
                amountByBackendUnit = mPumpingAmountView.getAmount();
            }

            AmountPref.putAmountToPref( getContext(), mDailyRecordItem.getType(), amountByBackendUnit );
        } else if( "pumped_milk".equals(mDailyRecordItem.getType()) ){
            /*
             * amount
             */
            amountByBackendUnit =  mAmountView.getAmount();

            AmountPref.putAmountToPref( getContext(), mDailyRecordItem.getType(), amountByBackendUnit );
        } else if( "dried_milk".equals(mDailyRecordItem.getType()) || "milk".equals(mDailyRecordItem.getType()) || "water".equals(mDailyRecordItem.getType())){
            /*
             * amount
             */
            amountByBackendUnit =  mAmountView.getAmount();

            AmountPref.putAmountToPref( getContext(), mDailyRecordItem.getType(), amountByBackendUnit );
        } else if( "weaning".equals(mDailyRecordItem.getType()) ){
            /*
             * amount
             */
            float amount =  mAmountView.getAmount();
            String unit =  mAmountView.getUnit();

            AmountPref.putAmountToPref( getContext(), mDailyRecordItem.getType(), amount );

            volumeUnitToBackend = unit;
            // The weaning standard-unit value is kept aside; below it is used only when positive.
            amountStd = UnitUtils.getWeaningValueInStandardUnit(getContext(), amount, unit);
            amountByBackendUnit = amount;

            /*
             * item name
             */
            itemName =  mItemNameView.getItemName();
        } else if( "diaper".equals( mDailyRecordItem.getType() ) ){
        } else if( "sleep".equals( mDailyRecordItem.getType() ) ){
            /*
             * end time and spent time are on record already calculated.
             */
            int spentTime = mSpentTimeView.getSpentTime();
            long start = mDailyRecordItem.getMillis();
            String sleepType = mDailyRecordItem.getSleep();
            String tempString2 = "sleepType=" + sleepType;

            targetDate = ActivityRecordDatabaseHelper.getTargetDateOfSleep( start, spentTime, sleepType );
        } else if( "hospital".equals( mDailyRecordItem.getType() ) ){
            // The hospital info view writes its fields straight into the record; nothing is
            // collected into the local variables.
            mHospitalInfoView.setHospitalInfo(mDailyRecordItem);
        } else if( "temperature".equals( mDailyRecordItem.getType() ) ){
            amountByBackendUnit =  mTemperatureView.getTemperature();
        } else if( "medicine".equals( mDailyRecordItem.getType() ) ){
            itemName =  mMedicineView.getMedicine();
        } else if( "snack".equals( mDailyRecordItem.getType() ) ){

            amountByBackendUnit =  mAmountView.getAmount();

            AmountPref.putAmountToPref( getContext(), mDailyRecordItem.getType(), amountByBackendUnit );

            String unit =  mAmountView.getUnit();

            volumeUnitToBackend = unit;
            amountStd = UnitUtils.getWeaningValueInStandardUnit(getContext(), amountByBackendUnit, unit);

            itemName =  mItemNameView.getItemName();
        } else if( "play".equals( mDailyRecordItem.getType() ) ){
            itemName =  mItemNameView.getItemName();
        } else if( "etc".equals( mDailyRecordItem.getType() ) ){
            itemName =  mItemNameView.getItemName();
        }

        // A positive weaning or snack standard value is kept; otherwise, including 0, the standard
        // amount is recomputed as a volume conversion of the backend amount in the record's unit.
        mDailyRecordItem.setAmountWithUnit(amountByBackendUnit, volumeUnitToBackend);
        if (amountStd > 0){
            mDailyRecordItem.setAmountStd(amountStd);
        } else {
            amountStd = UnitUtils.getVolumeValueInStandardUnit(getContext(), amountByBackendUnit, mDailyRecordItem.getVolumeUnit());
            mDailyRecordItem.setAmountStd(amountStd);
        }
        // Left and right are stored as entered and then again in the standard unit; for types
        // other than pumping both are 0.
        mDailyRecordItem.setLeftAmount(leftAmountByBackendUnit);
        leftAmountByBackendUnit = UnitUtils.getVolumeValueInStandardUnit(getContext(), leftAmountByBackendUnit, mDailyRecordItem.getVolumeUnit());
        mDailyRecordItem.setLeftAmountStd(leftAmountByBackendUnit);
        mDailyRecordItem.setRightAmount(rightAmountByBackendUnit);
        rightAmountByBackendUnit = UnitUtils.getVolumeValueInStandardUnit(getContext(), rightAmountByBackendUnit, mDailyRecordItem.getVolumeUnit());
        mDailyRecordItem.setRightAmountStd(rightAmountByBackendUnit);

        mDailyRecordItem.setItemName(itemName);
        mDailyRecordItem.setMemo(memo);
        if (targetDate != null) {
            mDailyRecordItem.setTargetDate( targetDate );
        }

        // A changed image takes precedence over the original. The image id is replaced only for a
        // server image that has an id, so a local-only image leaves the id as it was, which is
        // null after a delete.
        if (mPictureView.hasChangedImageInfo()) {
            imageInfo = mPictureView.getChangedImageInfo();
        } else {
            imageInfo = mPictureView.getOriginalImageInfo();
        }
        if (imageInfo != null && imageInfo.isSeverImage() && !TextUtils.isEmpty(imageInfo.getServerImageId())) {
            mDailyRecordItem.setImageId(imageInfo.getServerImageId());
        }

        // The dirty value set here is the same one initCommon checks to show the not-synced banner
        // when the record is opened again.
        mDailyRecordItem.setDirty(1);
        mDailyRecordItem.setUpdatedAt(System.currentTimeMillis());

        Intent intent = getActivity().getIntent();
        intent.putExtra( "DailyRecordItem",  mDailyRecordItem);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Only the start time is compared with the clock; an end time in the future does not trigger
     * the warning.
     */
    private boolean checkFutureTime() {
        boolean isFuture = false;
        if( mDailyRecordItem.getMillis() > System.currentTimeMillis() ){
            isFuture = true;
        }
        return isFuture;
    }

    /**
     * Deletion also returns RESULT_OK, so the caller must check the ResultOptionForDeleteItem flag
     * to tell a delete from a save.
     */
    private void deleteItem() {
        Intent intent = getActivity().getIntent();
        intent.putExtra( "DailyRecordItem",  mDailyRecordItem);
        intent.putExtra( "ResultOptionForDeleteItem",  true );
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Setup shared by every type: replaces any earlier broadcaster, sets the banner, wires the
     * start-time, memo/picture and save views. The start-time view is registered first; the
     * type-specific init methods add their spent-time views afterwards.
     */
    private void initCommon() {

        if (mTimeChangeBroadcaster != null) {
            mTimeChangeBroadcaster.clear();
            mTimeChangeBroadcaster = null;
        }
        mTimeChangeBroadcaster = new TimeChangedBroadcaster();

        mLayoutNotSynced = mRootView.findViewById(R.id.lyNotSynced);
        if ( mDailyRecordItem.getDirty() > 0) {
            mLayoutNotSynced.setVisibility(View.VISIBLE);
        } else {
            mLayoutNotSynced.setVisibility(View.GONE);
        }

        mStartTimeView = (StartTimeView) mRootView.findViewById(R.id.startTimeView);
        mStartTimeView.init( mDailyRecordItem);
        mStartTimeView.setOnStartTimeChanged(onStartTimeChanged);
        mStartTimeView.setOnRequestEndTimeChange(onRequestEndTimeChange);
        mTimeChangeBroadcaster.addReceiver(mStartTimeView);

        mMemoView = (MemoView) mRootView.findViewById(R.id.memoView);
        mMemoView.init(getActivity(), mDailyRecordItem, imageChangedListener);
        mPictureView = mMemoView.getPictureView();

        mSaveView = (SaveView) mRootView.findViewById(R.id.saveView);
        mSaveView.init( mDailyRecordItem);
        mSaveView.setOnSaveClickListener(onSaveItem);
        mSaveView.setOnCancelClickListener(onCancelItem);
    }

    /**
     * Weaning form: item name with an alarm button, amount, single spent-time editor, and two
     * favourites rows, one filling the item name and one the memo.
     */
    private void initFood() {
        initCommon();

        mItemNameView = (ItemNameView) mRootView.findViewById(R.id.itemNameView);
        mItemNameView.init( mDailyRecordItem);
        mItemNameView.setOnAddAlarm(onAddAlarm);

        mAmountView = (AmountView) mRootView.findViewById(R.id.amountView);
        mAmountView.init( mDailyRecordItem);

        mSpentTimeView = (SpentTimeView) mRootView.findViewById(R.id.spentTimeView);
        mSpentTimeView.init(mDailyRecordItem, isExpandSpentTime());
        mSpentTimeView.setOnSpentTimeChanged(onSpentTimeChanged);
        mTimeChangeBroadcaster.addReceiver(mSpentTimeView);

        // White text on the weaning colour, darkened by 0.1 in the dark theme; the same pattern is
        // used for snack, play and etc.
        int buttonTextColor = ContextCompat.getColor(getActivity(), R.color.white);
        int buttonBackgroundColor = ContextCompat.getColor(getActivity(), R.color.weaning);
        if (Util.isDarkTheme(getActivity().getApplicationContext())) {
            buttonBackgroundColor = Util.getColorDarker(buttonBackgroundColor, 0.1f);
        }

        // Each key names the stored favourites for one row; the defaults are passed along with it,
        // and the key is reused for a second row below.
        String keyForFavorite = "foodFavorite";
        String[] defaultItems = {
                getString(R.string.food_favorite_default_1), getString(R.string.food_favorite_default_2),
                getString(R.string.food_favorite_default_3)};

        final QuickMemoLayout favoriteButtonsLayout = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForFD_itemName);
        favoriteButtonsLayout.init(keyForFavorite, mItemNameView.getEditText(), getActivity(), buttonBackgroundColor, buttonTextColor, defaultItems);

        keyForFavorite = "foodFavoriteMemo";
        String[] defaultMemos = {
                getString(R.string.food_favorite_memo_default_1)};

        final QuickMemoLayout favoriteButtonsLayoutForMemo = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForFD_memo);
        favoriteButtonsLayoutForMemo.init(keyForFavorite, mMemoView.getEditText(), getActivity(), defaultMemos);
    }

    /**
     * Snack form: like the weaning form but without an alarm button and with the snack colour and
     * keys.
     */
    private void initSnack() {
        initCommon();

        mItemNameView = (ItemNameView) mRootView.findViewById(R.id.itemNameView);
        mItemNameView.init( mDailyRecordItem);

        mAmountView = (AmountView) mRootView.findViewById(R.id.amountView);
        mAmountView.init( mDailyRecordItem);

        mSpentTimeView = (SpentTimeView) mRootView.findViewById(R.id.spentTimeView);
        mSpentTimeView.init(mDailyRecordItem, isExpandSpentTime());
        mSpentTimeView.setOnSpentTimeChanged(onSpentTimeChanged);
        mTimeChangeBroadcaster.addReceiver(mSpentTimeView);

        int buttonTextColor = ContextCompat.getColor(getActivity(), R.color.white);
        int buttonBackgroundColor = ContextCompat.getColor(getActivity(), R.color.snack);
        if (Util.isDarkTheme(getActivity().getApplicationContext())) {
            buttonBackgroundColor = Util.getColorDarker(buttonBackgroundColor, 0.1f);
        }

        String keyForFavorite = "snackFavorite";
        String[] defaultItems = {
                getString(R.string.snack_favorite_default_1), getString(R.string.snack_favorite_default_2),
                getString(R.string.snack_favorite_default_3)};

        final QuickMemoLayout favoriteButtonsLayout = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForSnack_ItemName);
        favoriteButtonsLayout.init(keyForFavorite, mItemNameView.getEditText(), getActivity(), buttonBackgroundColor, buttonTextColor, defaultItems);

        keyForFavorite = "snackFavoriteMemo";
        String[] defaultMemos = {
                getString(R.string.snack_favorite_memo_default_1),
                getString(R.string.snack_favorite_memo_default_2)};

        final QuickMemoLayout favoriteButtonsLayoutForMemo = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForSnack_memo);
        favoriteButtonsLayoutForMemo.init(keyForFavorite, mMemoView.getEditText(), getActivity(), defaultMemos);
    }

    /**
     * Dried-milk form: amount with an alarm button, single spent-time editor and a memo favourites
     * row.
     */
    private void initDryMilk() {
        initCommon();

        mAmountView = (AmountView) mRootView.findViewById(R.id.amountView);
        mAmountView.init( mDailyRecordItem);
        mAmountView.setOnAddAlarm(onAddAlarm);

        mSpentTimeView = (SpentTimeView) mRootView.findViewById(R.id.spentTimeView);
        mSpentTimeView.init(mDailyRecordItem, isExpandSpentTime());
        mSpentTimeView.setOnSpentTimeChanged(onSpentTimeChanged);
        mTimeChangeBroadcaster.addReceiver(mSpentTimeView);

        String keyForFavorite = "favoritesForMemoOnDM";
        String[] defaultItems = {getString(R.string.lactobacillus), getString(R.string.vitamin_d)};

        final QuickMemoLayout favoriteButtonsLayoutForWater = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForMemoOnDM);
        favoriteButtonsLayoutForWater.init(keyForFavorite, mMemoView.getEditText(), getActivity(), defaultItems);
    }

    /**
     * Milk form: amount, single spent-time editor and a memo favourites row.
     */
    private void initMilk() {
        initCommon();

        mAmountView = (AmountView) mRootView.findViewById(R.id.amountView);
        mAmountView.init( mDailyRecordItem);

        mSpentTimeView = (SpentTimeView) mRootView.findViewById(R.id.spentTimeView);
        mSpentTimeView.init(mDailyRecordItem, isExpandSpentTime());
        mSpentTimeView.setOnSpentTimeChanged(onSpentTimeChanged);
        mTimeChangeBroadcaster.addReceiver(mSpentTimeView);

        String keyForFavorite = "favoritesForMemoOnMK";
        // null is passed on as is to QuickMemoLayout.init; milk and water have no default
        // favourites.
        String[] defaultItems = null;

        final QuickMemoLayout favoriteButtonsLayoutForWater = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForMemoOnMK);
        favoriteButtonsLayoutForWater.init(keyForFavorite, mMemoView.getEditText(), getActivity(), defaultItems);
    }

    /**
     * Water form, built like the milk form with its own favourites key.
     */
    private void initWater() {
        initCommon();

        mAmountView = (AmountView) mRootView.findViewById(R.id.amountView);
        mAmountView.init( mDailyRecordItem);

        mSpentTimeView = (SpentTimeView) mRootView.findViewById(R.id.spentTimeView);
        mSpentTimeView.init(mDailyRecordItem, isExpandSpentTime());
        mSpentTimeView.setOnSpentTimeChanged(onSpentTimeChanged);
        mTimeChangeBroadcaster.addReceiver(mSpentTimeView);

        String keyForFavorite = "favoritesForMemoOnWT";
        String[] defaultItems = null;

        final QuickMemoLayout favoriteButtonsLayoutForWater = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForMemoOnWT);
        favoriteButtonsLayoutForWater.init(keyForFavorite, mMemoView.getEditText(), getActivity(), defaultItems);
    }

    /**
     * Bath form: single spent-time editor and a memo favourites row, no amount.
     */
    private void initBath() {
        initCommon();

        mSpentTimeView = (SpentTimeView) mRootView.findViewById(R.id.spentTimeView);
        mSpentTimeView.init(mDailyRecordItem, isExpandSpentTime());
        mSpentTimeView.setOnSpentTimeChanged(onSpentTimeChanged);
        mTimeChangeBroadcaster.addReceiver(mSpentTimeView);

        String keyForFavorite = "favoritesForMemoOnBT";
        String[] defaultItems = {getString(R.string.bath_favorite_moisturizer)};

        final QuickMemoLayout favoriteButtonsLayoutForWater = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForMemoOnBT);
        favoriteButtonsLayoutForWater.init(keyForFavorite, mMemoView.getEditText(), getActivity(), defaultItems);
    }

    /**
     * Play form: item name, single spent-time editor and two favourites rows in the play colour.
     */
    private void initPlay() {
        initCommon();

        mItemNameView = (ItemNameView) mRootView.findViewById(R.id.itemNameView);
        mItemNameView.init( mDailyRecordItem);

        mSpentTimeView = (SpentTimeView) mRootView.findViewById(R.id.spentTimeView);
        mSpentTimeView.init(mDailyRecordItem, isExpandSpentTime());
        mSpentTimeView.setOnSpentTimeChanged(onSpentTimeChanged);
        mTimeChangeBroadcaster.addReceiver(mSpentTimeView);

        int buttonTextColor = ContextCompat.getColor(getActivity(), R.color.white);
        int buttonBackgroundColor = ContextCompat.getColor(getActivity(), R.color.play);
        if (Util.isDarkTheme(getActivity().getApplicationContext())) {
            buttonBackgroundColor = Util.getColorDarker(buttonBackgroundColor, 0.1f);
        }

        String keyForFavorite = "playFavorite";
        String[] defaultItems = {
                getString(R.string.play_favorite_default_1), getString(R.string.play_favorite_default_2)};

        final QuickMemoLayout favoriteButtonsLayout = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForPlay_itemName);
        favoriteButtonsLayout.init(keyForFavorite, mItemNameView.getEditText(), getActivity(), buttonBackgroundColor, buttonTextColor, defaultItems);

        keyForFavorite = "playFavoriteMemo";
        String[] defaultMemos = {
                getString(R.string.play_favorite_memo_default_1),
                getString(R.string.play_favorite_memo_default_2)};

        final QuickMemoLayout favoriteButtonsLayoutForMemo = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForPlay_memo);
        favoriteButtonsLayoutForMemo.init(keyForFavorite, mMemoView.getEditText(), getActivity(), defaultMemos);
    }

    /**
     * Diaper form: poo type view and diaper type view, whose settings button opens the click-type
     * dialog. There is no spent-time view, so start-time changes derive spent time through
     * TimeChangedHelper.
     */
    private void initDiaper() {
        initCommon();

        mPooTypeView = (PooTypeView) mRootView.findViewById(R.id.pooTypeView);
        mPooTypeView.init( mDailyRecordItem);

        mDiaperTypeView = (DiaperTypeView) mRootView.findViewById(R.id.diaperTypeView);
        mDiaperTypeView.init( mDailyRecordItem, new DiaperTypeView.OnDiaperViewChangedListener() {
            @Override
            public void onCheckChanged(String diaperType ) {
                mDailyRecordItem.setWaste(diaperType);
                // Choosing "pee" hides the poo view and clears the poo colour, so no colour is
                // saved with a pee-only record; any other choice shows the view again.
                if( diaperType.equals("pee")){
                    mPooTypeView.setVisibility( View.GONE );
                    mDailyRecordItem.setPooColor(null);
                } else {
                    mPooTypeView.setVisibility( View.VISIBLE );
                }
            }

            @Override
            public void onSettingClick() {
                // The dialog starts from the stored choices, falling back to "pee" for short click
                // and "poo" for long click.
                SharedPreferences prefs = getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
                String shortKey = prefs.getString(PREF_KEY_DIAPER_TYPE_SHORT_CLICK, "pee");
                String longKey = prefs.getString(PREF_KEY_DIAPER_TYPE_LONG_CLICK, "poo");

                DiaperSettingDialog dialog = new DiaperSettingDialog(getActivity());
                dialog.setListener(onDiaperTypeSelectListener)
                        .setShortType(shortKey)
                        .setLongType(longKey)
                        .getDialog().show();
            }
        });

        String keyForFavorite = "favoritesForMemoOnDP";
        String[] defaultItems = {getString(R.string.diarrhea), getString(R.string.constipation)};

        final QuickMemoLayout favoriteButtonsLayout = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForMemoOnDP);
        favoriteButtonsLayout.init(keyForFavorite, mMemoView.getEditText(), getActivity(), defaultItems);
    }

    /**
     * Sleep form: the spent-time editor is always opened expanded (true) instead of reading a
     * preference, and the sleep type listener only sends an analytics event.
     */
    private void initSleep() {
        initCommon();

        mSpentTimeView = (SpentTimeView) mRootView.findViewById(R.id.spentTimeView);
        mSpentTimeView.init(mDailyRecordItem, true);
        mSpentTimeView.setOnSpentTimeChanged(onSpentTimeChanged);
        mTimeChangeBroadcaster.addReceiver(mSpentTimeView);

        mSleepTypeView = (SleepTypeView) mRootView.findViewById(R.id.sleepTypeView);
        mSleepTypeView.init( mDailyRecordItem, new SleepTypeView.OnCheckChangedListener() {
            @Override
            public void onCheckChanged(String type) {
                Util.sendGAEvent(TAG, "Click Button", "SleepType_" + type);
            }
        });

        String keyForFavorite = "favoritesForMemoOnSL";
        String[] defaultItems = {getString(R.string.wake_up_often), getString(R.string.sleep_with_lullaby)};

        final QuickMemoLayout favoriteButtonsLayout = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForMemoOnSL);
        favoriteButtonsLayout.init(keyForFavorite, mMemoView.getEditText(), getActivity(), defaultItems);
    }

    /**
     * Hospital form: a type selection updates the info view; the null check covers callbacks that
     * come before mHospitalInfoView is assigned two statements later.
     */
    private void initHospital() {
        initCommon();

        mHospitalTypeView = (HospitalTypeView) mRootView.findViewById(R.id.hospitalTypeView);
        mHospitalTypeView.init( mDailyRecordItem, new HospitalTypeView.OnCheckChangedListener() {
            @Override
            public void onCheckChanged( String type ) {
                Util.sendGAEvent(TAG, "Click Button", "hospitalType" + type);
                if( mHospitalInfoView != null){
                    mHospitalInfoView.updateUi(type);
                }
            }
        });

        mHospitalInfoView = (HospitalInfoView) mRootView.findViewById(R.id.hospitalInfoView);
        mHospitalInfoView.init( mDailyRecordItem);

        // Medication codes in the hospital details JSON are turned into names and put in front of
        // the memo, then duplicates are removed. Example: names "A, B" and memo "B, rest" give "A,
        // B, B, rest", then "A, B, rest". A null or missing details string yields no option and
        // leaves the memo alone.
        Gson gson = new Gson();
        OptionHospital option = gson.fromJson( mDailyRecordItem.getHospitalDetails(), OptionHospital.class);
        if( option != null){
            String[] itemNames = option.getMedications();
            if( itemNames != null && itemNames.length > 0){
                String medicineList = getMedicinListString(itemNames);

                String memo = medicineList + (!(TextUtils.isEmpty(medicineList) ) ? ", " : "") +
                        (mMemoView.getMemo() != null ? mMemoView.getMemo() : "");
                memo = removeDuplicateString( memo );
                mMemoView.setMemo(memo);
            }
        }

        String keyForFavorite = "favoritesForMemoOnHO";
        String[] defaultItems = {getString(R.string.hospital_favorite_default_1), getString(R.string.hospital_favorite_default_2)};

        final QuickMemoLayout favoriteButtonsLayout = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForHO);
        favoriteButtonsLayout.init(keyForFavorite, mMemoView.getEditText(), getActivity(), defaultItems);
    }

    /**
     * Joins the localised names of the given codes with ", ", skipping codes that have no name;
     * returns "" when MedicineHelper has no list or no code matches. Example: codes {"c1", "zz"}
     * where only c1 is known give just c1's name.
     */
    private String getMedicinListString( String[] codes ){
        String retString = "";

        MedicineHelper helper = MedicineHelper.getInstance(getContext());
        MedicineListItem[] items = helper.getMedicinList();

        if( items != null && items.length > 0) {
            Locale currentLocale = Locale.getDefault();
            StringBuffer buf = new StringBuffer();
            int length = codes.length;
            for( int i = 0; i < length; i++){
                // findMedicineName is called twice per code, once to test and once to append; null
                // and empty names are both skipped.
                if(!TextUtils.isEmpty(findMedicineName(items, codes[i], currentLocale) )) {
                    if( buf.length() > 0 ){
                        buf.append(", ");
                    }
                    buf.append( findMedicineName(items, codes[i], currentLocale));
                }
            }
            if( buf.length() > 0 ){
                retString = buf.toString();
            }
        }
        return retString;
    }

    /**
     * Splits on commas, trims each piece, keeps the first occurrence in order, drops empty pieces
     * and joins them again with ", ". Input without a comma is returned unchanged and untrimmed.
     * Matching is case-sensitive. Example: "a, b,a,, c" becomes "a, b, c".
     */
    private String removeDuplicateString( String inputString ){
        String[] items = inputString.split(",");
        String retString = inputString;

        if( items != null && items.length > 1){
            ArrayList itemArray = new ArrayList();
            for(int i = 0; i < items.length; i++){
                String item = items[i].trim();
                if( !itemArray.contains( item ) ){
                    itemArray.add( item.trim() );
                }
            }

            StringBuffer buf = new StringBuffer();
            for(Object item:itemArray){
                String it = (String)item;
                if(!TextUtils.isEmpty(it)) {
                    if( buf.length() > 0 ){
                        buf.append(", ");
                    }
                    buf.append( it );
                }
            }

            retString = buf.toString();
        }
        return retString;
    }

    /**
     * Linear search that returns the name of the first item with the given code in the given
     * locale, or null when no item matches.
     */
    private String findMedicineName(MedicineListItem[] items, String code, Locale currentLocale) {
        String retString = null;
        for(MedicineListItem item:items){
            if(item.getCode().equals(code)){
                retString = item.getName( currentLocale );
                break;
            }
        }
        return retString;
    }

    /**
     * Temperature form: temperature view and a memo favourites row, no spent-time view.
     */
    private void initTemperature() {
        initCommon();

        mTemperatureView = (TemperatureView) mRootView.findViewById(R.id.temperView);
        mTemperatureView.init( mDailyRecordItem );

        String keyForFavorite = "favoriteButtonsForTemper";
        String[] defaultItems = {
                getString(R.string.temper_favorite_default_1), getString(R.string.temper_favorite_default_2),
                getString(R.string.temper_favorite_default_3), getString(R.string.temper_favorite_default_4)};

        final QuickMemoLayout favoriteButtonsLayout = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForTemper);
        favoriteButtonsLayout.init(keyForFavorite, mMemoView.getEditText(), getActivity(), defaultItems);
    }

    /**
     * Medicine form: MedicineView takes its own favourites (the inner key and defaults), and a
     * separate row fills the memo (the outer key).
     */
    private void initMedicine() {
        initCommon();

        mMedicineView = (MedicineView) mRootView.findViewById(R.id.medicineView);

        /*
         * inner
         */
        String keyForFavorite = "favoriteButtonsForMedicineInner";
        String[] defaultItems = {
                getString(R.string.medicine_inner_favorite_default_1), getString(R.string.medicine_inner_favorite_default_2),
                getString(R.string.medicine_inner_favorite_default_3), getString(R.string.medicine_inner_favorite_default_4)};

        mMedicineView.init( getActivity(), mDailyRecordItem, keyForFavorite, defaultItems);

        /*
         * outer
         */
        keyForFavorite = "favoriteButtonsForMedicine";
        String[] defaultItemsForOuter = {
                getString(R.string.medicine_favorite_default_1), getString(R.string.medicine_favorite_default_2)};

        final QuickMemoLayout favoriteButtonsLayout = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForMedicine);
        favoriteButtonsLayout.init(keyForFavorite, mMemoView.getEditText(), getActivity(), defaultItemsForOuter);
    }

    private void initEtc() {
        initCommon();

        mItemNameView = (ItemNameView) mRootView.findViewById(R.id.itemNameView);
        mItemNameView.init( mDailyRecordItem);
        mItemNameView.setOnAddAlarm(onAddAlarm);

        mSpentTimeView = (SpentTimeView) mRootView.findViewById(R.id.spentTimeView);
        mSpentTimeView.init(mDailyRecordItem, isExpandSpentTime());
        mSpentTimeView.setOnSpentTimeChanged(onSpentTimeChanged);
        mTimeChangeBroadcaster.addReceiver(mSpentTimeView);

        int buttonTextColor = ContextCompat.getColor(getActivity(), R.color.white);
        int buttonBackgroundColor = ContextCompat.getColor(getActivity(), R.color.etc);
        if (Util.isDarkTheme(getActivity().getApplicationContext())) {
            buttonBackgroundColor = Util.getColorDarker(buttonBackgroundColor, 0.1f);
        }

        String keyForFavorite = "etcFavorite";
        String[] defaultItems = {
                getString(R.string.etc_favorite_default_1), getString(R.string.etc_favorite_default_2)
                };

        final QuickMemoLayout favoriteButtonsLayout = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForEtc_itemName);
        favoriteButtonsLayout.init(keyForFavorite, mItemNameView.getEditText(), getActivity(), buttonBackgroundColor, buttonTextColor, defaultItems);

        keyForFavorite = "etcFavoriteMemo";
        String[] defaultMemos = {
                getString(R.string.etc_favorite_memo_default_1)};

        final QuickMemoLayout favoriteButtonsLayoutForMemo = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForEtc_memo);
        favoriteButtonsLayoutForMemo.init(keyForFavorite, mMemoView.getEditText(), getActivity(), defaultMemos);
    }

    /**
     * Breast-feeding form: two-sided spent-time editor with an alarm button, registered on the
     * broadcaster, plus a memo favourites row.
     */
    private void initMotherMilk() {
        initCommon();

        mMotherMilkSpentTimeView = (MotherMilkSpentTimeView) mRootView.findViewById(R.id.motherMilkSpentTimeView);
        mMotherMilkSpentTimeView.init(mDailyRecordItem);
        mMotherMilkSpentTimeView.setOnAddAlarm(onAddAlarm);
        mMotherMilkSpentTimeView.setOnMotherMilkRecordChanged(onMotherMilkTimeChanged);
        mTimeChangeBroadcaster.addReceiver(mMotherMilkSpentTimeView);

        String keyForFavorite = "favoritesForMemoOnMM";
        String[] defaultItems = {
                getString(R.string.no_burp)};

        final QuickMemoLayout favoriteButtonsLayoutForMotherMilk = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForMemoOnMM);
        favoriteButtonsLayoutForMotherMilk.init(keyForFavorite, mMemoView.getEditText(), getActivity(), defaultItems);
    }

    /**
     * Pumped-milk form: amount with an alarm button and the single spent-time editor, not the
     * two-sided one.
     */
    private void initMotherMilkBottle() {
        initCommon();

        mAmountView = (AmountView) mRootView.findViewById(R.id.amountView);
        mAmountView.init( mDailyRecordItem);
        mAmountView.setOnAddAlarm(onAddAlarm);

        mSpentTimeView = (SpentTimeView) mRootView.findViewById(R.id.spentTimeView);
        mSpentTimeView.init(mDailyRecordItem, isExpandSpentTime());
        mSpentTimeView.setOnSpentTimeChanged(onSpentTimeChanged);
        mTimeChangeBroadcaster.addReceiver(mSpentTimeView);

        String keyForFavorite = "favoritesForMemoOnMMB";
        String[] defaultItems = {getString(R.string.lactobacillus), getString(R.string.vitamin_d)};

        final QuickMemoLayout favoriteButtonsLayoutForMotherMilkBottle = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForMemoOnMMB);
        favoriteButtonsLayoutForMotherMilkBottle.init(keyForFavorite, mMemoView.getEditText(), getActivity(), defaultItems);
    }

    /**
     * Pumping form: two-sided spent-time editor plus the pumping amount view, which opens in the
     * per-side mode last saved in preferences.
     */
    private void initMotherMilkPump() {
        initCommon();

        mMotherMilkSpentTimeView = (MotherMilkSpentTimeView) mRootView.findViewById(R.id.motherMilkSpentTimeView);
        mMotherMilkSpentTimeView.init(mDailyRecordItem);
        mMotherMilkSpentTimeView.setOnAddAlarm(onAddAlarm);
        mMotherMilkSpentTimeView.setOnMotherMilkRecordChanged(onMotherMilkTimeChanged);
        mTimeChangeBroadcaster.addReceiver(mMotherMilkSpentTimeView);

        mPumpingAmountView = (PumpingAmountView) mRootView.findViewById(R.id.pumpingAmountView);
        SharedPreferences prefs = getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        boolean isAmountTypeIsBoth = prefs.getBoolean(PREF_KEY_PUMPING_AMOUNT_TYPE_IS_BOTH, false);
        mPumpingAmountView.init(mDailyRecordItem, isAmountTypeIsBoth, onPumpingAmountTypeChangedListener);

        String keyForFavorite = "favoritesForMemoOnMMP";
        String[] defaultItems = {
                getString(R.string.mother_milk_pump_favorite_default_1)};

        final QuickMemoLayout favoriteButtonsLayoutForMotherMilkPump = (QuickMemoLayout) mRootView.findViewById(R.id.favoriteButtonsForMemoOnMMP);
        favoriteButtonsLayoutForMotherMilkPump.init(keyForFavorite, mMemoView.getEditText(), getActivity(), defaultItems);
    }

    /**
     * The record is deleted only from the positive button; the message combines the question and a
     * hint about the delete menu.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // set dialog title(override default AlertDialog title)
        builder.setTitle(getString(R.string.remove));
        builder.setIcon(R.drawable.ic_delete_red_24dp);

        // Message
        StringBuffer strBuff = new StringBuffer();
        strBuff.append(getString(R.string.do_you_remove_the_item));
        strBuff.append("\n\n").append( getString(R.string.fyi_how_to_see_delete_menu) );

        builder .setMessage(strBuff.toString()) ;

        // Positive
        builder.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteItem();
            }});
        // Negative
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }});
        builder.show();
    }

    /**
     * Lets the user pick an end time, then fixes the start and decides whether the spent times
     * follow the new end. The start is moved when it is after the end or further from it than the
     * type's maximum. Spent times change when the span shrinks, is negative, sync is ticked, or
     * the start was moved; otherwise only the end is broadcast.
     */
    private void showEndTimeInputDialog(long startTime, long endTime) {
        final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_datetime_picker);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.edit_end_time);

        final DateTimePicker fDateTimePicker = (DateTimePicker) dialog.findViewById(R.id.dateTimePicker);
        // Seed for the picker: the recorded end when it is positive and not before the start,
        // otherwise start plus the spent time taken from whichever editor the type uses.
        long retVal = 0;

        /*
         * set default value
         */
        if( endTime >= startTime && endTime > 0){
            retVal = endTime;
        } else {
            String type = mDailyRecordItem.getType();
            String position = mDailyRecordItem.getPosition();

            long spentTime;
            long spentTime2 = 0;
            if("breast_feeding".equals( type ) || "pumping".equals( type )) {
                MotherMilkSpentTimeView.MotherMilkSpentTime spentTimeObj = mMotherMilkSpentTimeView.getSpentTime();
                spentTime = spentTimeObj.time;
                spentTime2 = spentTimeObj.time2;
            } else if( "pumped_milk".equals( type ) || "dried_milk".equals( type )
                    || "weaning".equals( type ) || "bath".equals( type ) || "snack".equals( type ) ||  "milk".equals( type ) || "water".equals( type ) || "play".equals( type ) || "etc".equals( type ) || "sleep".equals( type )){
                /*
                 * calculate spent time
                 */
                spentTime = mSpentTimeView.getSpentTime();
            } else {
                spentTime = mDailyRecordItem.getSpentTime();
            }

            String tempString = "spentTime=" + spentTime + ", spentTime2="+ spentTime2;
            // Example with spentTime 10 and spentTime2 15: position "BL=R" uses the larger value,
            // so the end is start + 900,000 ms; any other position adds both, giving start +
            // 1,500,000 ms.
            if( "BL=R".equals( position ) ) {
                long spentTimeInMillis = Math.max(spentTime, spentTime2) * 60 * 1000;
                retVal = startTime + spentTimeInMillis;
            } else {
                long spentTimeInMillis = (spentTime+spentTime2) * 60 * 1000;
                retVal = startTime + spentTimeInMillis;
            }
        }

        fDateTimePicker.setTimeInMillis(retVal);
        fDateTimePicker.initMode(4);
        fDateTimePicker.setIs24HourView(Util.is24Format( getActivity().getApplicationContext() ));

        // The sync option is shown only for types that have a spent-time editor.
        if( mSpentTimeView == null && mMotherMilkSpentTimeView == null ) {
            fDateTimePicker.setVisibilitySyncSpentTime(false);
        } else {
            fDateTimePicker.setVisibilitySyncSpentTime(true);
        }

        (dialog.findViewById(R.id.btCancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        (dialog.findViewById(R.id.btOk_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fDateTimePicker.clearFocus();
                long endMillis = fDateTimePicker.getTimeInMillis();
                mDailyRecordItem.setEndMillis(endMillis);

                // becomes false when the spent time is kept as it is
                boolean isChanged = true;

                // Choosing an end turns on spent-time use for single-editor types and stores it as
                // the type's preference; for sleep there is no preference key, so that call only
                // logs.
                if(mSpentTimeView != null) {
                    setUseSpentTimeToPref(mDailyRecordItem.getType(), true);
                    mSpentTimeView.setUseSpentTime(true);
                }

                boolean isEndTimeSmallerStartTime = false;
                long startTime = mDailyRecordItem.getMillis();
                int maxSpentTime = TimeChangedHelper.getMaxSpentTime(mDailyRecordItem.getType());
                // Example: maximum 120 minutes, end 14:00, start 10:00: span 240 is over 120, so
                // the start becomes 12:00. A start after the end is first set equal to the end.
                // Both cases set isEndTimeSmallerStartTime.
                if( startTime > endMillis ){
                    /*
                     * fix start time to be same as end time
                     */
                    startTime = endMillis;
                    isEndTimeSmallerStartTime = true;
                }
                int explSpan = TimeChangedHelper.getExplicitSpentTime(endMillis, startTime);
                if( explSpan > maxSpentTime ) {
                    startTime = endMillis - maxSpentTime * 60L * 1000;
                    isEndTimeSmallerStartTime = true;
                }

                mDailyRecordItem.setMillis(startTime);

                // When sync is ticked, spent times always follow the new start and end.
                boolean isSynced = fDateTimePicker.getSyncSpentTime();

                // Two-sided types compare totals from TimeChangedHelper for the position. A
                // negative new total sets both to 0; sync, a moved start with a shorter total, or
                // an explicit span shorter than the old total takes the new values; a longer total
                // without sync keeps them and broadcasts only the end.
                if( mMotherMilkSpentTimeView != null) {
                    MotherMilkSpentTimeView.MotherMilkSpentTime spentTime = mMotherMilkSpentTimeView.calculateSpentTimeForEndMills(mDailyRecordItem.getMillis(), endMillis);

                    int alreadyTotalSpentTime = TimeChangedHelper.getTotalSpentTime(mDailyRecordItem.getType(), mDailyRecordItem.getPosition(), mDailyRecordItem.getSpentTime(), mDailyRecordItem.getSpentTime2());
                    int newTotalSpentTime = TimeChangedHelper.getTotalSpentTime(mDailyRecordItem.getType(), mDailyRecordItem.getPosition(), spentTime.time, spentTime.time2);

                    if( newTotalSpentTime < alreadyTotalSpentTime || newTotalSpentTime < 0 || isSynced
                            || isEndTimeSmallerStartTime ){
                        if( newTotalSpentTime < 0 ) {
                            mDailyRecordItem.setSpentTime(0);
                            mDailyRecordItem.setSpentTime2(0);
                        } else if (isSynced || ( isEndTimeSmallerStartTime && newTotalSpentTime < alreadyTotalSpentTime ) ||
                                (explSpan < alreadyTotalSpentTime)) {
                            mDailyRecordItem.setSpentTime(spentTime.time);
                            mDailyRecordItem.setSpentTime2(spentTime.time2);
                        }
                    } else {
                        isChanged = false;
                    }

                    if( isChanged || isEndTimeSmallerStartTime ){
                        mTimeChangeBroadcaster.broadcastChangedTime( 3,
                                mDailyRecordItem.getMillis(),
                                endMillis,
                                mDailyRecordItem.getPosition(),
                                mDailyRecordItem.getSpentTime(),
                                mDailyRecordItem.getSpentTime2());
                    } else {
                        mTimeChangeBroadcaster.broadcastEndTime( 3,
                                endMillis);
                    }
                } else if(mSpentTimeView != null) {
                    // Example with start 10:00 and stored spent time 30: an end of 10:20 gives a
                    // shorter span, so if the view computes 20 it is stored and broadcast; an end
                    // of 11:00 without sync keeps 30 and broadcasts only the end.
                    int newSpentTime = mSpentTimeView.calculateSpentTime(mDailyRecordItem.getMillis(), endMillis);

                    if( newSpentTime < mDailyRecordItem.getSpentTime() ||
                            newSpentTime < 0 || isSynced || isEndTimeSmallerStartTime) {
                        if( newSpentTime < 0 ){
                            mDailyRecordItem.setSpentTime(0);
                        } else if( isSynced
                                || (isEndTimeSmallerStartTime && newSpentTime < mDailyRecordItem.getSpentTime())
                                ||(explSpan < mDailyRecordItem.getSpentTime())){
                            mDailyRecordItem.setSpentTime( newSpentTime );
                        } else {
                            isChanged = false;
                        }
                    } else {
                        isChanged = false;
                    }
                    if( isChanged || isEndTimeSmallerStartTime ){
                        mTimeChangeBroadcaster.broadcastChangedTime( 3,
                                mDailyRecordItem.getMillis(),
                                endMillis,
                                mDailyRecordItem.getSpentTime());
                    } else {
                        mTimeChangeBroadcaster.broadcastEndTime( 3,
                                endMillis);
                    }
                } else {
                    // Types without a spent-time editor follow the same rules, with
                    // TimeChangedHelper computing the span.
                    int newSpentTime = TimeChangedHelper.getSpentTime( mDailyRecordItem.getType(), mDailyRecordItem.getMillis(), endMillis );

                    if( newSpentTime < mDailyRecordItem.getSpentTime() || newSpentTime < 0 || isSynced || isEndTimeSmallerStartTime ) {
                        if( newSpentTime < 0 ){
                            mDailyRecordItem.setSpentTime(0);
                        } else {
                            if( isSynced
                                    || (isEndTimeSmallerStartTime && newSpentTime < mDailyRecordItem.getSpentTime())
                                    ||(explSpan < mDailyRecordItem.getSpentTime())){
                                mDailyRecordItem.setSpentTime(newSpentTime);
                            } else {
                                isChanged = false;
                            }
                        }
                    } else {
                        isChanged = false;
                    }

                    if( isChanged || isEndTimeSmallerStartTime ){
                        mTimeChangeBroadcaster.broadcastChangedTime( 3,
                                mDailyRecordItem.getMillis(),
                                endMillis,
                                mDailyRecordItem.getSpentTime());
                    } else {
                        mTimeChangeBroadcaster.broadcastEndTime( 3,
                                endMillis);
                    }
                }

                // Dismissed only after the record is updated and the change is broadcast, so the
                // views are refreshed when the dialog closes.
                dialog.dismiss();
            }

        });

        dialog.show();
    }


    /**
     * Close only dismisses and leaves the form open; Save calls saveItem directly, without
     * checking the time again.
     */
    private void showWarningFutureTime(){
        final Dialog dialog = new Dialog( getActivity(),  R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);

        TextView titleView = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView msgView = (TextView) dialog.findViewById(R.id.dialog_msg);
        msgView.setVisibility(View.GONE);

        titleView.setText(getString( R.string.err_activity_edit_future_time ));

        TextView btCencel = (TextView) dialog.findViewById(R.id.btCancel_button);
        btCencel.setText(R.string.close);

        btCencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView btOk = (TextView) dialog.findViewById(R.id.btOk_button);
        btOk.setText(R.string.save);
        btOk.setTextColor(getResources().getColor(R.color.primaryBlue));

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveItem();
            }
        });

        dialog.show();
    }

    /**
     * Cancel restores the original image and drops the pending path, so the next save skips the
     * upload and keeps the old image id. Retry dismisses and runs the upload again with the same
     * path, followed by the same future-time check and save.
     */
    private void showImageUploadFailDialog(){
        final Dialog dialog = new Dialog( getActivity(),  R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);

        TextView titleView = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView msgView = (TextView) dialog.findViewById(R.id.dialog_msg);

        titleView.setText(getString( R.string.error_upload_image_title ));
        msgView.setText(getString( R.string.error_upload_image_message ));

        (dialog.findViewById(R.id.btCancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                /*
                 * restore image to original one
                 */
                mPictureView.resetToOriginalImageInfo();
                mAddImagePath = null;
            }
        });
        Button btOk = (Button) dialog.findViewById(R.id.btOk_button);
        btOk.setText(getString(R.string.retry));
        btOk.setTextColor(getResources().getColor(R.color.primaryBlue));

        (dialog.findViewById(R.id.btOk_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.sendGAEvent(TAG, "Click Button", "SaveRetry");
                dialog.dismiss();
                /*
                 * retry save
                 */
                new UploadActivityImageTask(new ImageTaskFinishListener() {
                    @Override
                    public void finish(String id) {
                        if (checkFutureTime()) {
                            showWarningFutureTime();
                        } else {
                            saveItem();
                        }
                    }
                }).execute(mAddImagePath);
            }
        });

        dialog.show();
    }

    /**
     * Called only after a successful upload, with the server image id; the callers here do not use
     * the value.
     */
    public interface ImageTaskFinishListener {
        void finish(String url);
    };

    /**
     * Uploads a picked image off the UI thread behind a progress dialog; on success it applies the
     * server id to the picture view and the record and then calls the listener.
     */
    private class UploadActivityImageTask extends AsyncTask<String, String, BackendResult<Image>> {

        ProgressDialog progress;
        ImageTaskFinishListener listener;

        public UploadActivityImageTask(ImageTaskFinishListener listener){
            this.listener = listener;
        }

        @SuppressWarnings("deprecation")
        protected void onPreExecute(){
            progress = EvvoLinUtils.showCircleProgressDialog(getActivity());
        }

        @Override
        protected BackendResult<Image> doInBackground(String... params) {
            // params[0] is the local path; when the file is missing an empty BackendResult is
            // returned and handled in onPostExecute like any other result.
            File file = new File(params[0]);
            if (file.exists()) {
                return ImageApi.uploadActivityImage(file);
            } else {
                return new BackendResult();
            }
        }

        protected void onProgressUpdate(String... progress) {

        }

        protected void onPostExecute(BackendResult<Image> result) {
            // When the activity is no longer alive nothing more happens: no save and no dialog.
            if (!Util.isActivityAlive(getActivity())) {
                return;
            }
            progress.dismiss();
            // On success the pending path is cleared before the listener runs, so the save that
            // follows sees no image left to upload.
            if (result.isOk()) {
                mPictureView.setChangedImageInfoForServer(result.getData().get_id());
                mDailyRecordItem.setImageId(result.getData().get_id());
                mAddImagePath = null;
                listener.finish(result.getData().get_id());
            } else {
                showImageUploadFailDialog();
            }
        }
    }

    /**
     * Types without a preference key are ignored, so for such types the call only leaves a log
     * entry from getPrefKeyForUseSpentTime.
     */
    private void setUseSpentTimeToPref(String type, boolean isUseSpentTime) {
        String prefKey = getPrefKeyForUseSpentTime( type );
        if( TextUtils.isEmpty(prefKey)){
            return;
        }
        SharedPreferences prefs = getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(prefKey, isUseSpentTime).apply();
    }

    /**
     * Returns false for types without a key and when nothing has been stored yet.
     */
    private boolean isUseSpentTimeFromPref( String type) {
        String prefKey = getPrefKeyForUseSpentTime(type);
        if (TextUtils.isEmpty(prefKey)) { return false; }
        SharedPreferences prefs = getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        boolean isUseSpentTime = prefs.getBoolean(prefKey, false);
        String tempString = "useSpentTime = " + isUseSpentTime;
        return isUseSpentTime;
    }

    /**
     * The type list matches the types that have a preference key; every other type returns false
     * here, and sleep is opened expanded by initSleep itself.
     */
    private boolean isExpandSpentTime() {
        boolean result = false;
        if( "pumped_milk".equals( mDailyRecordItem.getType() ) || "dried_milk".equals( mDailyRecordItem.getType() ) ||
                "weaning".equals( mDailyRecordItem.getType() ) || "bath".equals( mDailyRecordItem.getType() ) ||
                "snack".equals( mDailyRecordItem.getType() ) ||
                "milk".equals( mDailyRecordItem.getType() ) || "water".equals( mDailyRecordItem.getType() ) || "play".equals( mDailyRecordItem.getType() )
                || "etc".equals( mDailyRecordItem.getType() ) ) {
            result = isUseSpentTimeFromPref( mDailyRecordItem.getType() );
        }
        return result;
    }

    /**
     * Maps each single-editor type to its expansion key; any other type is logged as unknown and
     * gets null, which both callers treat as having no preference.
     */
    private String getPrefKeyForUseSpentTime( String type ){
        String prefKey = null;
        if( "pumped_milk".equals( type ) ){
            prefKey = PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_MMB;
        } else if( "dried_milk".equals( type ) ) {
            prefKey = PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_DM;
        } else if( "weaning".equals( type ) ) {
            prefKey = PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_FD;
        } else if( "bath".equals( type ) ) {
            prefKey = PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_BATH;
        } else if( "snack".equals( type ) ) {
            prefKey = PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_SNACK;
        } else if( "milk".equals( type ) ) {
            prefKey = PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_MILK;
        } else if( "water".equals( type ) ) {
            prefKey = PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_WATER;
        } else if( "play".equals( type ) ) {
            prefKey = PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_PLAY;
        } else if( "etc".equals( type ) ) {
            prefKey = PREF_KEY_IS_EXPANDED_FOR_SPENT_TIME_ON_ETC;
        } else {
            Log.e( TAG,"Unknown type: "+ type );
        }
        return prefKey;
    }
}

/*
 * Builds the dose list from VaccineListProvider for one baby and for the list id of the device's
 * country, and reloads it after the opening sync and after each local change. Each row's status
 * combines the stored status with the pending reminder list kept by AlarmVaccine, so a reminder
 * shows only while that list holds one for the dose. Every dialog action ends in updateDose, which
 * writes the database, clears the provider cache and reloads before it starts the upload. A
 * reminder selects the baby and dose through the intent extras written by the static helpers.
 */
package obvetra.application.evvolin;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.Vaccine;
import obvetra.application.evvolin.backend.api.VaccineRecordSyncManager;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.Vaccine.VaccineItemResult;
import obvetra.application.evvolin.data.vaccine.VaccineAlarmItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItemHelper;
import obvetra.application.evvolin.data.vaccine.VaccineListProvider;
import obvetra.application.evvolin.data.vaccine.VaccineRecordItem;
import obvetra.application.evvolin.db.VaccineDatabaseHelper;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * The vaccination schedule of a baby: every dose with its recommended dates, whether it is done
 * or has a reminder, and its memo. The list is synced with the server when the screen opens.
 * Tapping a dose marks it done on a picked date or not done, sets or clears its reminder
 * (AlarmVaccine), or edits its memo; each change is stored
 * locally (dirty) and sent to the server at once, and stays dirty for the next sync if that fails.
 * The baby is the current one, or the one of the reminder the screen was opened from.
 */
public class VaccineActivity extends AppCompatActivity {
    private static final String TAG = "VaccineActivity";

    /**
     * Keys of the dose extras: onCreate reads the baby id, and selectDoseFromAlarm reads the
     * vaccine id and index.
     */
    private static final String EXTRA_VACCINE_ID = "extra_vaccine_id";
    private static final String EXTRA_VACCINE_NAME = "extra_vaccine_name";
    private static final String EXTRA_VACCINE_INDEX = "extra_vaccine_index";
    private static final String EXTRA_VACCINE_TOTAL_INDEX = "extra_vaccine_total_index";
    private static final String EXTRA_BABY_ID = "extra_baby_id";

    /**
     * Status strings stored in each record; only STATUS_DONE is compared on this screen, while a
     * shown reminder comes from the stored alarm list rather than from STATUS_ALARM.
     */
    private static final String STATUS_NONE = "none";
    private static final String STATUS_DONE = "done";
    private static final String STATUS_ALARM = "alarm";

    /**
     * One day in milliseconds (86,400,000); the recommended start and end days are offsets from
     * birth, so day 60 lands 5,184,000,000 ms after mBirthMillis.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private String mBabyId;
    private String mListId;
    /**
     * Stays 0 when the baby or its profile is missing, which hides the recommended period in every
     * row.
     */
    private long mBirthMillis;
    private ListView mListView;
    /**
     * Backing list of the adapter; loadList refills this same instance so the adapter, which holds
     * it, sees the new rows.
     */
    private ArrayList<VaccineListItem> mItems = new ArrayList<VaccineListItem>();
    private VaccineAdapter mAdapter;

    /**
     * Content intent of the reminder notification: opens this screen on the reminder's dose.
     */
    public static Intent createIntentFromAlarm(Context context, VaccineAlarmItem alarmItem) {
        Intent intent = new Intent(context, VaccineActivity.class);
        // NEW_TASK lets the intent start from a non-activity context such as a notification;
        // CLEAR_TOP finishes the activities stacked above an open instance of this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return addExtraVaccineInfoFromAlarm(intent, alarmItem);
    }

    public static Intent addExtraVaccineInfoFromAlarm(Intent intent, VaccineAlarmItem alarmItem) {
        return addExtraVaccineInfoFromAlarm(intent, alarmItem.getBaby_id(), alarmItem.getVaccine_id(),
                alarmItem.getVaccine_name(), alarmItem.getIndex(), alarmItem.getTotalIndex());
    }

    /**
     * Puts the dose under the keys AlarmVaccine.onReceive reads back, and returns the same intent.
     */
    public static Intent addExtraVaccineInfoFromAlarm(Intent intent, String babyId, String vaccineId,
                                                      String vaccineName, int index, int totalIndex) {
        intent.putExtra(EXTRA_VACCINE_ID, vaccineId);
        intent.putExtra(EXTRA_VACCINE_NAME, vaccineName);
        intent.putExtra(EXTRA_VACCINE_INDEX, index);
        intent.putExtra(EXTRA_VACCINE_TOTAL_INDEX, totalIndex);
        intent.putExtra(EXTRA_BABY_ID, babyId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccine);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.vaccine_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A reminder carries its baby id; without one the screen falls back to the current baby.
        mBabyId = getIntent().getStringExtra(EXTRA_BABY_ID);
        if (TextUtils.isEmpty(mBabyId)) {
            mBabyId = BabyListManager.getInstance().getCurrentBabyId();
        }
        // The vaccine list is chosen by the country of the device locale, not by the baby.
        mListId = Vaccine.getVaccineListId(Locale.getDefault().getCountry());

        BabyListItem baby = BabyListManager.getInstance().getBabyListItem(mBabyId, false);
        if (baby != null && baby.getBabyProfileResult() != null) {
            BabyProfileResult profile = baby.getBabyProfileResult();
            mBirthMillis = profile.getBirthMillisInCurrentTimezone();
        }

        mListView = (ListView) findViewById(R.id.lvVaccine);
        mAdapter = new VaccineAdapter(this, mItems);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position can index mItems directly because the adapter is backed by that list.
                showDoseActions(mItems.get(position));
            }
        });

        // Local data is shown before the sync starts. selectDoseFromAlarm must run after loadList
        // because it searches mItems.
        loadList();
        selectDoseFromAlarm();

        // Whatever the sync result, the provider cache is dropped so the reload reads the synced
        // database rows.
        VaccineRecordSyncManager.getInstance().runSyncTask(this, mBabyId, mListId,
                new VaccineRecordSyncManager.OnSyncFinishListener() {
                    @Override
                    public void done(VaccineRecordSyncManager.SyncResult result) {
                        VaccineListProvider.getInstance(VaccineActivity.this).clear();
                        loadList();
                    }
                });

        // The notice appears while no first-show time is stored, and storing the current time
        // right after showing it marks it as shown.
        if (!Vaccine.isFirstShowNoticeDialog()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.vaccine_title)
                    .setMessage(R.string.vaccine_notice)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            Vaccine.putFirstShowNoticeDialog(System.currentTimeMillis());
        }
    }

    private void loadList() {
        mItems.clear();
        // Callers that changed the database clear the provider before calling this.
        mItems.addAll(VaccineListProvider.getInstance(this).getVaccineList(mBabyId, mListId));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Opened from a reminder: scrolls to its dose.
     */
    private void selectDoseFromAlarm() {
        String vaccineId = getIntent().getStringExtra(EXTRA_VACCINE_ID);
        // -1 marks no index from a reminder. With no extras the vaccine id is null, so equals
        // never matches and nothing is selected; if several rows match, the last one is selected.
        int index = getIntent().getIntExtra(EXTRA_VACCINE_INDEX, -1);
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getVaccine_id().equals(vaccineId) && mItems.get(i).getIndex() == index) {
                mListView.setSelection(i);
            }
        }
    }

    /**
     * The pending reminder of the dose (from AlarmVaccine's stored list), or null.
     */
    private VaccineAlarmItem getPendingAlarm(VaccineListItem item) {
        // Read on every call, including each row bind in getView, so rows reflect reminders that
        // were set or cancelled elsewhere.
        ArrayList<VaccineAlarmItem> alarms = AlarmVaccine.getAlarmListFromShared(this);
        if (alarms != null) {
            for (VaccineAlarmItem alarm : alarms) {
                // A reminder belongs to a dose when the baby, vaccine id and dose index all match;
                // the first matching entry is returned.
                if (mBabyId.equals(alarm.getBaby_id()) && item.getVaccine_id().equals(alarm.getVaccine_id())
                        && item.getIndex() == alarm.getIndex()) {
                    return alarm;
                }
            }
        }
        return null;
    }

    private String getDoseName(VaccineListItem item) {
        return VaccineListItemHelper.getVaccineNameString(this, item.getVaccineName(), item.getIndex(), item.getTotalIndex());
    }

    private void showDoseActions(final VaccineListItem item) {
        // Both flags are captured when the dialog opens, so the click handler maps positions
        // against the same menu that was shown.
        final boolean done = STATUS_DONE.equals(item.getStatus());
        final boolean hasAlarm = getPendingAlarm(item) != null;

        final String[] actions;
        if (done) {
            actions = new String[]{getString(R.string.vaccine_mark_not_done), getString(R.string.vaccine_memo)};
        } else {
            actions = new String[]{getString(R.string.vaccine_mark_done),
                    getString(hasAlarm ? R.string.vaccine_clear_alarm : R.string.vaccine_set_alarm),
                    getString(R.string.vaccine_memo)};
        }

        new AlertDialog.Builder(this)
                .setTitle(getDoseName(item))
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Menu positions: a done dose shows [not done, memo], any other dose shows
                        // [done, set or clear reminder, memo]. Because the memo is always last,
                        // which == 1 opens the memo on a done dose but is the reminder action on
                        // an open one.
                        if (which == actions.length - 1) {
                            editMemo(item);
                        } else if (done) {
                            // Undoing a dose clears both the shot date and the reminder time.
                            updateDose(item, STATUS_NONE, 0, 0);
                        } else if (which == 0) {
                            pickShotDate(item);
                        } else if (hasAlarm) {
                            // Clearing a reminder keeps the shot time and resets the status to
                            // none and the reminder time to 0.
                            cancelAlarm(item);
                            updateDose(item, STATUS_NONE, item.getShotMillis(), 0);
                        } else {
                            pickAlarmTime(item);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Asks for the date the dose was given, today preselected, and marks it done on that date.
     */
    private void pickShotDate(final VaccineListItem item) {
        final Calendar cal = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Only the date is replaced and the time of day stays the current one, so the shot
                // time is the picked date at the moment of picking.
                cal.set(year, month, dayOfMonth);
                // A done dose needs no reminder any more.
                cancelAlarm(item);
                updateDose(item, STATUS_DONE, cal.getTimeInMillis(), 0);
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Edits the memo of the dose; an empty memo clears it. Status and times stay.
     */
    private void editMemo(final VaccineListItem item) {
        final EditText memoView = new EditText(this);
        memoView.setText(item.getMemo());
        new AlertDialog.Builder(this)
                .setTitle(R.string.vaccine_memo)
                .setView(memoView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The memo must be set on item before updateDose, which takes the memo
                        // from the item and not from a parameter. Trimming turns a blank entry
                        // into an empty memo.
                        item.setMemo(memoView.getText().toString().trim());
                        updateDose(item, item.getStatus(), item.getShotMillis(), item.getAlarmMillis());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void pickAlarmTime(final VaccineListItem item) {
        final Calendar cal = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Date first, then time: the time dialog opens from the date callback, and both
                // write to the same Calendar.
                cal.set(year, month, dayOfMonth);
                new TimePickerDialog(VaccineActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        cal.set(Calendar.MINUTE, minute);
                        // Zeroing seconds and milliseconds puts the reminder exactly on the picked
                        // minute.
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        setAlarm(item, cal.getTimeInMillis());
                    }
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), Util.is24Format(VaccineActivity.this)).show();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void setAlarm(VaccineListItem item, long alarmMillis) {
        // A time not after now is refused with a message, and nothing is stored.
        if (alarmMillis <= System.currentTimeMillis()) {
            Toast.makeText(this, getString(R.string.fail_alarm_time_before), Toast.LENGTH_SHORT).show();
            return;
        }
        // The stored record gives the reminder its baby, dose and time; the name and total index
        // are copied onto it from the list item.
        VaccineRecordItem record = updateDose(item, STATUS_ALARM, item.getShotMillis(), alarmMillis);

        VaccineAlarmItem alarmItem = new VaccineAlarmItem(record);
        alarmItem.setVaccine_name(item.getVaccineName());
        alarmItem.setTotalIndex(item.getTotalIndex());
        AlarmVaccine.setAlarm(getApplicationContext(), alarmItem);
        // updateDose reloaded the rows before the reminder was stored, so they are rebound here to
        // pick it up from the alarm list.
        mAdapter.notifyDataSetChanged();
    }

    private void cancelAlarm(VaccineListItem item) {
        AlarmVaccine.cancelAlarm(getApplicationContext(), mBabyId, item.getVaccine_id(), item.getVaccineName(),
                item.getIndex(), item.getTotalIndex());
    }

    /**
     * Stores the new state of the dose locally as a change to upload, shows it, and sends it to
     * the server; on success the row is marked uploaded.
     */
    private VaccineRecordItem updateDose(VaccineListItem item, String status, long shotMillis, long alarmMillis) {
        // The record reuses the list item's row id, list id and memo, so only the status and times
        // change here; the last argument stamps the change with the current time.
        VaccineRecordItem record = new VaccineRecordItem(item.getRowId(), mBabyId, item.getVaccine_listId(),
                item.getVaccine_id(), item.getIndex(), status, item.getMemo(), shotMillis, alarmMillis,
                System.currentTimeMillis());
        final VaccineDatabaseHelper dbHelper = VaccineDatabaseHelper.getInstance(this);
        dbHelper.updateVaccineItem(record);
        // The provider cache is cleared so loadList reads the row that was just written.
        VaccineListProvider.getInstance(this).clear();
        loadList();

        // The upload gets a new list item built from the record, because item still holds the old
        // status.
        final VaccineListItem updated = new VaccineListItem(record, item.getVaccineName(), item.getTotalIndex(),
                item.getRecommendedStartDay(), item.getRecommendedEndDay());
        VaccineRecordSyncManager.runUpdateTask(this, updated, new VaccineRecordSyncManager.UpdateVaccineTask.OnFinish() {
            @Override
            public void done(VaccineRecordSyncManager.SyncResult result, String vaccineListId, VaccineItemResult vaccineItemResult) {
                if (result.isOK()) {
                    // The dirty flag is reset under the list id that the server reply reports.
                    dbHelper.updateDirty(mBabyId, vaccineListId, updated.getVaccine_id(), updated.getIndex(), 0);
                } else {
                    // Nothing is rolled back: the local change stays visible and only a message is
                    // shown.
                    Toast.makeText(VaccineActivity.this,
                            Util.getStringFailedToSyncWithMessage(getApplicationContext(), ""), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Returned so setAlarm can build the reminder from the exact stored values.
        return record;
    }

    private String getDateString(long millis) {
        // Medium date style of the default locale; format takes the long as a Number.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(millis);
    }

    private class VaccineAdapter extends ArrayAdapter<VaccineListItem> {
        VaccineAdapter(Context context, ArrayList<VaccineListItem> items) {
            super(context, R.layout.list_item_vaccine, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field below is set or hidden on each bind.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_vaccine, parent, false);
            }
            VaccineListItem item = getItem(position);

            ((TextView) view.findViewById(R.id.tvVaccineName)).setText(getDoseName(item));

            // The recommended dates need the birth date; without it the row shows none.
            TextView tvPeriod = (TextView) view.findViewById(R.id.tvVaccinePeriod);
            if (mBirthMillis > 0) {
                // Example: with birth date B, start day 0 and end day 30, the period runs from B
                // to B plus 30 days.
                tvPeriod.setText(getString(R.string.vaccine_recommended_period,
                        getDateString(mBirthMillis + item.getRecommendedStartDay() * DAY_MILLIS),
                        getDateString(mBirthMillis + item.getRecommendedEndDay() * DAY_MILLIS)));
                tvPeriod.setVisibility(View.VISIBLE);
            } else {
                tvPeriod.setVisibility(View.GONE);
            }

            String status;
            VaccineAlarmItem alarm = getPendingAlarm(item);
            // Done wins over a reminder. A reminder shows only while AlarmVaccine's list holds one
            // for the dose, whatever the stored status.
            if (STATUS_DONE.equals(item.getStatus())) {
                status = getString(R.string.vaccine_status_done, getDateString(item.getShotMillis()));
            } else if (alarm != null) {
                status = getString(R.string.vaccine_status_alarm,
                        EvvoLinUtils.getVaccineDateAndTimeString(alarm.getAlarmMillis(), Util.is24Format(getContext())));
            } else {
                status = getString(R.string.vaccine_status_none);
            }
            ((TextView) view.findViewById(R.id.tvVaccineStatus)).setText(status);

            TextView tvMemo = (TextView) view.findViewById(R.id.tvVaccineMemo);
            tvMemo.setText(item.getMemo());
            // An empty or null memo hides the line so no blank space remains.
            tvMemo.setVisibility(TextUtils.isEmpty(item.getMemo()) ? View.GONE : View.VISIBLE);
            return view;
        }
    }
}

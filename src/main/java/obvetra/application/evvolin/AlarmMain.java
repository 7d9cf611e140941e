/*
 * Lets the user pick a date and time for one alarm, its notification sound, and whether it appears
 * in the status bar or full screen. onCreate fills the picker from an intent extra, then the saved
 * trigger time, then the current time, and reads both choices from the "prefs" store, writing
 * defaults on first run. The Set button runs addAlarm, which rejects past times, hands the time to
 * Alarm, saves it and closes the screen. Sound and display choices go through a ringtone picker
 * and a single-choice dialog that write to the same keys onCreate reads and update the on-screen
 * labels.
 */
package obvetra.application.evvolin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

public class AlarmMain extends BaseActivity {
	private static final String TAG = "AlarmMain";

    private DateTimePicker mDateTimePicker;
	/**
	 * Read from Util.is24Format in onCreate and passed to the picker so its hour display matches
	 * the device setting.
	 */
	private boolean mIs24Format = false;
    private Toolbar mToolbar;
    /**
     * Request code for the ringtone picker; onActivityResult ignores results that carry any other
     * code.
     */
    public final static int REQUEST_CODE = 999;
	/**
	 * Preference file shared by this screen. Key "noti_type" holds 0 for status bar and 1 for full
	 * screen. Key "ringtone_path" holds a sound URI string, or "" for silent; if the key is
	 * absent, no choice has been made yet.
	 */
	static final String PREF = "prefs";
    /**
     * Labels showing the current sound and display mode; every place that changes either choice
     * rewrites them.
     */
    private TextView mTvAlarmSound, mTvAlarmMethod;
	/**
	 * Returns true only when the alarm was scheduled, and the Set button closes the screen only
	 * then. Seconds and milliseconds are dropped first, so 10:30:45.123 becomes 10:30:00.000.
	 */
	private boolean addAlarm(long setTime) {
        //초를 없앤다. 1분이하는 무시하도록 한다.
        setTime = setTime - setTime % (1000 * 60);

        //현재시각보다 이전 시간으로는 설정할 수 없다.
        long now = System.currentTimeMillis();
        // The difference uses the truncated time, so choosing the current minute is rejected: with
        // now 10:00:20 and 10:00 chosen, diff is -20000 and the method returns false after its
        // toast. A diff of exactly zero passes.
        long diff = setTime - now;

        if( diff < 0 ){
            Toast.makeText( getApplicationContext(), getString(R.string.cannot_add_alarm_check_date_and_time), Toast.LENGTH_LONG ).show();
            return false;
        }

		/**
		 * 알람을 등록한다
		 */
        Alarm al = new Alarm();
        // The alarm is scheduled before the trigger time is saved; onCreate reads that saved time
        // back to preselect it when the screen is opened again.
        al.setAlarm( getApplicationContext(), setTime );

        long hour = (diff / (1000 * 3600));
        // Adding 30 seconds rounds the leftover to the nearest minute. For example, diff 1780000
        // (29 min 40 s) gives hour 0 and minute 1810000 / 60000 = 30. Diff 7540000 gives hour 2
        // and minute (7570000 - 7200000) / 60000 = 6.
        long minute = ((diff + 30 * 1000) - (hour * ( 1000 * 3600))) / (1000 * 60);

        String msg;
        // Under one hour the message gives only minutes.
        if( hour > 0 ){
            msg = String.format(getString(R.string.alarm_is_set_to_n_hour_n_minute), hour, minute );
        } else {
            msg = String.format(getString(R.string.alarm_is_set_to_n_minute), minute );
        }
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG ).show();
        Alarm.saveTriggerTime( getApplicationContext(), setTime );
        return true;
	}

    private void cancelAlarm(){
        Alarm al = new Alarm();
        al.cancelAlarm(getApplicationContext());
        Toast.makeText( getApplicationContext(), getString(R.string.alarm_canceled), Toast.LENGTH_LONG ).show();
        Alarm.removeTriggerTime(getApplicationContext());
    }

    /**
     * Choosing yes clears the two notification IDs, cancels the alarm, removes its saved trigger
     * time and closes the screen. Choosing no only dismisses the dialog.
     */
    private void showCheckToCancelDialog() {
        (new AlertDialog.Builder(this)).setTitle(getString(R.string.unregister_alarm)).setMessage(getString(R.string.unregister_alarm_and_exit_configuration))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        final NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(30011);
                        nm.cancel(30010);
                        cancelAlarm();
                        finish();
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) { }
        }).show();
    }

    /**
     * A missing key reads as 0. The stored value is used as the checked index, so the order of the
     * items must stay status bar first and full screen second, matching the 0/1 checks in
     * onCreate.
     */
    private void showNotiTypePickerDialog(){
        SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
        int curType = sp.getInt("noti_type", 0 );

        final CharSequence[] items = { getString(R.string.show_alarm_on_statusbar), getString(R.string.show_alarm_on_full_screen) };
        AlertDialog.Builder altDlgBuilder = new AlertDialog.Builder(this);
        altDlgBuilder.setTitle(getString(R.string.select_alarm_type));

        altDlgBuilder.setSingleChoiceItems(items, curType, new DialogInterface.OnClickListener() {
            // There is no OK button. Tapping an item saves it at once with a synchronous commit,
            // updates the label and dismisses the dialog.
            public void onClick( DialogInterface dlg, int which ) {
                SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("noti_type", which );
                editor.commit();
                if( which == 0 ){
                    mTvAlarmMethod.setText( getString(R.string.status_bar) );
                } else
                    mTvAlarmMethod.setText(getString(R.string.full_screen));
                dlg.dismiss();
            }
        });

        AlertDialog alert = altDlgBuilder.create();
        alert.show();
    }

    /**
     * Opens the system ringtone picker for notification sounds, with silent and default entries
     * offered.
     */
    private void showRingtonePickerDialog(){
        try{
            Intent innerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            innerIntent.putExtra( RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_alarm_sound) );
            innerIntent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true );
            innerIntent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true );
            innerIntent.putExtra( RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION );

            SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
            String curRingPath = sp.getString("ringtone_path", "" );

            //for Uri
            if(!curRingPath.equals("")) innerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(curRingPath) );

            startActivityForResult(innerIntent, REQUEST_CODE);
        } catch (ActivityNotFoundException e){
            Util.showToast( this, getString(R.string.not_supported_in_this_status));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        String name;
        // A cancelled picker or a result with a different request code leaves the stored sound and
        // the label unchanged.
        if( resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE )
        {
            Uri ringtoneUri = intent.getParcelableExtra( RingtoneManager.EXTRA_RINGTONE_PICKED_URI );
            String ringtonePath = "";
            // A null picked URI is how the picker reports that silent was chosen.
            if( ringtoneUri != null )
            {
                ringtonePath = ringtoneUri.toString();
                String log = "onActivityResult: ringtonePath=" + ringtonePath;
                Toast.makeText( getApplicationContext(), getString(R.string.alarm_sound_was_changed), Toast.LENGTH_SHORT).show();

                /** 선택된 알람벨 소리가 유효한지 테스트해본다. **/
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
                if( r == null ){
                    ringtonePath = "";
                    name = getString(R.string.silent);
                } else {
                    name = r.getTitle( getApplicationContext() );
                }

            } else {
                Toast.makeText( getApplicationContext(), getString(R.string.warn_silent_selected), Toast.LENGTH_LONG).show();
                name = getString(R.string.silent);
            }
            // Silent is saved as "" rather than removing the key, so onCreate treats the user as
            // having chosen silent and does not reinitialize to the device default.
            SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("ringtone_path", ringtonePath );
            editor.commit();

            mTvAlarmSound.setText(name);
        }
    }

    @SuppressLint("WrongViewCast")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContents(R.layout.alarm_main);        
        setAdsContainer(R.id.ads);

        //툴바 설정
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mIs24Format = Util.is24Format(getApplicationContext());

        mDateTimePicker = (DateTimePicker)findViewById(R.id.DateTimePicker);
        mDateTimePicker.initMode(1);
        mDateTimePicker.setIs24HourView(mIs24Format);
        final DateTimePicker fDateTimePicker = mDateTimePicker;

        //알람벨소리
        mTvAlarmSound = (TextView)findViewById(R.id.tvAlarmSound);
        mTvAlarmSound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRingtonePickerDialog();
            }
        });

        mTvAlarmMethod = (TextView)findViewById(R.id.tvAlarmMethod);
        mTvAlarmMethod.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNotiTypePickerDialog();
            }
        });

        Intent intent = getIntent();
        long now = System.currentTimeMillis();
        // A missing extra reads as 0, which is never later than now. The time is taken from the
        // first value that is still in the future: the recommended time, then the saved trigger
        // time, then the current time.
        long givenTriggerTime = intent.getLongExtra("extra_key_recommended_time", 0 );
        if( givenTriggerTime > now){
            String log = "intent recommended=" + givenTriggerTime;
            mDateTimePicker.setTimeInMillis(givenTriggerTime);
        } else {
            long savedTime = Alarm.readTriggerTime(getApplicationContext());
            if( savedTime > now ) {
                String log = "savedTime=" + savedTime;
                mDateTimePicker.setTimeInMillis(savedTime);
            } else {
                String log ="now=" + now;
                mDateTimePicker.setTimeInMillis(now);
            }

        }

        SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
        // The null and -1 defaults mark keys that were never stored, which triggers the first-run
        // initialization below.
        String curRingPath = sp.getString("ringtone_path",null );
        int curNotType = sp.getInt("noti_type",-1);
        // The first run stores full screen (1). The local curNotType stays -1, so the label check
        // further down falls into the full-screen branch, which agrees with what was just saved.
        if( curNotType < 0 ){
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("noti_type", 1 );
            editor.commit();
        }

        String name = getString(R.string.silent);
        // The first run adopts the device's default notification sound and saves its URI. If there
        // is no default or it can't be loaded, "" (silent) is saved and the label keeps the silent
        // text.
        if( curRingPath == null ){
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
            String ringtonePath = "";
            if( uri != null ){
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), uri);
                if( r == null ){
                    ringtonePath = "";
                } else {
                    ringtonePath = uri.toString();
                    name = r.getTitle( getApplicationContext() );
                }
            }

            String log = "ringtone init:" + ringtonePath;
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("ringtone_path", ringtonePath );
            editor.commit();
        } else if( !curRingPath.equals("") ){
            Uri curRingPathUri = Uri.parse( curRingPath);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), curRingPathUri);
            if( r == null ){
                name = getString(R.string.unknown_name);
            } else {
                name = r.getTitle( getApplicationContext() );
            }

            String log = "use sound: " + name;
        }

        mTvAlarmSound.setText(name);

        if( curNotType == 0 ){
            mTvAlarmMethod.setText( getString(R.string.status_bar) );
        } else {
            mTvAlarmMethod.setText( getString(R.string.full_screen) );
        }

        // The screen closes only when addAlarm returns true. After a rejected past time it stays
        // open so the user can adjust the picker.
        Button setBtn = (Button)findViewById(R.id.SetDateTime);
        setBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fDateTimePicker.clearFocus();
                boolean result = addAlarm(fDateTimePicker.getTimeInMillis());
                if( result == true ){
                    finish();
                }
            }
        });

        // Closes without scheduling or cancelling anything.
        Button canBtn = (Button)findViewById(R.id.CancelDialog);
        canBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Cancelling the existing alarm first asks for confirmation through
        // showCheckToCancelDialog.
        Button delBtn = (Button)findViewById(R.id.CancelAlarm);
        delBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCheckToCancelDialog();
            }
        });
    }

    /**
     * Tells BaseActivity which navigation item corresponds to this screen.
     */
    @Override
    protected int getCurrentNavItemID() {
	    return R.id.register_alarm;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The menu is inflated after the superclass call, and the superclass's result is returned
    	// unchanged.
    	boolean result = super.onCreateOptionsMenu(menu);
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.alarm_main_menu, menu);            
        return result;
    }
    
    /**
     * The two menu items open the same pickers as tapping the sound and display labels.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
	        case R.id.ID_CHANGE_NOTIFICATION_MODE:
	        	showNotiTypePickerDialog();
	            return true;
	        case R.id.ID_CHANGE_SOUND:
	        	showRingtonePickerDialog();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * Only delegates to the superclass, as do onResume and onStop.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		//툴바 설정
		mToolbar.setTitle(getString(R.string.register_alarm));
		// Tapping the toolbar navigation button closes the screen, the same as the dialog's Cancel
		// button.
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });

	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    // The close icon is set after home-as-up is enabled, so it replaces the default up arrow.
	    mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}

/*
 * Schedules, cancels and delivers vaccine dose alarms, each identified by a baby id, a vaccine id
 * and a dose index. setAlarm schedules an exact wakeup broadcast to this receiver and records the
 * item in a JSON list in "prefs_vaccine". cancelAlarm rebuilds the same broadcast PendingIntent to
 * cancel it, clears the dose's notification and removes the list entry. onReceive rebuilds the
 * item from the intent extras, drops it from the list and posts a high-priority notification that
 * opens VaccineActivity. The saved list is what setAllAlarmFromShared reschedules and
 * removeAllAlarmFromShared cancels.
 */
package obvetra.application.evvolin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.data.vaccine.VaccineAlarmItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItemHelper;

public class AlarmVaccine extends BroadcastReceiver {
	private static final String TAG = "AlarmVBR";

    /**
     * Prefixes for the two ID families. The same triple yields one string for the completion
     * notification and a different one for the alarm's PendingIntent request code.
     */
    static final String ID_NOTI_COMPLETE = "obvetra.application.evvolin.NOTI_COMPLETE.Vaccine.ID_";
    static final String ID_SET_ALARM = "obvetra.application.evvolin.ALARM.SET.Vaccine.ID_";

    public static final String PREF = "prefs_vaccine";
    /**
     * Key holding the Gson JSON of the saved List of VaccineAlarmItem.
     */
    private static final String PREF_SAVED_VACCINE = "alarm_vaccine_list";

	@Override
	public void onReceive(Context context, Intent givenIntent) {
		String action = givenIntent.getAction();
		String log = "Alarm received! action:" + action;

		VaccineAlarmItem alarmItem = new VaccineAlarmItem();
		if(  givenIntent != null ){
			alarmItem.setVaccine_id( givenIntent.getStringExtra("extra_vaccine_id") );
			alarmItem.setVaccine_name( givenIntent.getStringExtra("extra_vaccine_name") );
			// Missing index extras read as -1, and missing string extras read as null.
			alarmItem.setIndex( givenIntent.getIntExtra("extra_vaccine_index", -1) );
			alarmItem.setTotalIndex( givenIntent.getIntExtra("extra_vaccine_total_index", -1) );
			alarmItem.setBaby_id( givenIntent.getStringExtra("extra_baby_id") );

			log = "alarm Item:" + alarmItem.toString();
		}

		// briefly wake the device and turn the screen on
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// The lock is released immediately after being acquired. ON_AFTER_RELEASE keeps the screen
		// lit a little longer after the release.
		PowerManager.WakeLock wl = pm.newWakeLock( PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE,
				"EvvoLin:AlarmVBR");
		wl.acquire();
		wl.release();

		//remove from alarm list
		removeAlarmSharedPrefence(context, alarmItem.getBaby_id(), alarmItem.getVaccine_id(), alarmItem.getIndex());

		// Uses the same ID that setAlarm and cancelAlarm cancel, so rescheduling or cancelling
		// this dose clears this notification.
		final int notiRowId = get_INT_NOTI_COMPLETE_ID(alarmItem);

		//create notification pending intent to tap the notification
		PendingIntent activity = PendingIntent.getActivity(context, notiRowId,
				VaccineActivity.createIntentFromAlarm(context, alarmItem),
				PendingIntent.FLAG_UPDATE_CURRENT);

		// The title names the vaccine together with its dose index and total dose count.
		final String contentTitle = context.getString(R.string.vaccine_noti_complete_title, VaccineListItemHelper.getVaccineNameString(context, alarmItem.getVaccine_name(),
				alarmItem.getIndex(), alarmItem.getTotalIndex()) );
		final String contentText = context.getString(R.string.vaccine_noti_complete_msg);

		NotificationCompat.Builder builder;

		builder = new NotificationCompat.Builder(
				context, NotificationHelper.getVaccineChannelId());

		builder.setContentIntent(activity)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setSmallIcon(R.drawable.ic_evvolin_notification)
				.setTicker( context.getString(R.string.noti_for_alarm_complete_2lines) )
				.setOngoing(true)
				.setAutoCancel(true)
				.setContentTitle(contentTitle)
				.setContentText(contentText);

		Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		// Alternating off/on durations in milliseconds, starting with a 200 ms delay and totalling
		// 2400 ms. Passing -1 to createWaveform plays the pattern once without repeating.
		long[] vibPat = {200,200,400,300,500,300,200,300};

		/** 폰의 종류를 구해서 진동과 알림음을 울리도록 조치한다. **/
		//디바이스의 SDK가 Oreo(8.0) 이상인지 판단!!!
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Oreo on, the builder's sound and vibration setters have no effect. The sound is
			// therefore set on the vaccine channel, and vibration is played directly through
			// Vibrator.
			NotificationHelper.getVaccineChannel(context).setSound(defaultUri,
					new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_NOTIFICATION)
							.build() );
			Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate( VibrationEffect.createWaveform(vibPat, -1) );
		} else {
			builder.setVibrate( vibPat ); //deprecated!
			builder.setSound(defaultUri); //deprecated!
		}

		// Notifying with the per-dose ID replaces any notification already shown for that dose.
		NotificationHelper.getManager(context).notify( notiRowId, builder.build());

	}

	/**
	 * The string IDs are hashed to ints for use as request codes and notification IDs. For
	 * example, baby "b1", vaccine "v2" and index 3 give the prefix followed by
	 * "babyId_b1_vaccineId_v2_index_3", and that string's hashCode is returned.
	 */
	public static int get_INT_NOTI_COMPLETE_ID(String babyId, String vaccineId, int index){
		return get_NOTI_COMPLETE_ID(babyId, vaccineId, index).hashCode();
	}

	public static int get_INT_SET_ALARM_ID(String babyId, String vaccineId, int index){
		return get_SET_ALARM_ID(babyId, vaccineId, index).hashCode();
	}

	public static String get_NOTI_COMPLETE_ID(String babyId, String vaccineId, int index){
		return ID_NOTI_COMPLETE + "babyId_" + babyId + "_vaccineId_" + vaccineId + "_index_" + String.valueOf(index);
	}

	public static String get_SET_ALARM_ID(String babyId, String vaccineId, int index){
		return ID_SET_ALARM + "babyId_" + babyId + "_vaccineId_" + vaccineId + "_index_" + String.valueOf(index);
	}

	public static int get_INT_NOTI_COMPLETE_ID(VaccineAlarmItem alarmItem){
		return get_INT_NOTI_COMPLETE_ID(alarmItem.getBaby_id(), alarmItem.getVaccine_id(), alarmItem.getIndex());
	}

	public static int get_INT_SET_ALARM_ID(VaccineAlarmItem alarmItem){
		return get_INT_SET_ALARM_ID(alarmItem.getBaby_id(), alarmItem.getVaccine_id(), alarmItem.getIndex());
	}

	public static String get_NOTI_COMPLETE_ID(VaccineAlarmItem alarmItem){
		return get_NOTI_COMPLETE_ID(alarmItem.getBaby_id(), alarmItem.getVaccine_id(), alarmItem.getIndex());
	}

	public static String get_SET_ALARM_ID(VaccineAlarmItem alarmItem){
		return get_SET_ALARM_ID(alarmItem.getBaby_id(), alarmItem.getVaccine_id(), alarmItem.getIndex());
	}
	
	/**
	 * Shows a toast if the time has already passed.
	 */
	public static void setAlarm(Context context, VaccineAlarmItem alarmItem ){
		setAlarm( context, alarmItem, true );
	}
	
	public static void setAlarm(Context context, VaccineAlarmItem alarmItem, boolean showFailMsg ){
		//이미 지난 시간인지 체크
		if( System.currentTimeMillis() > alarmItem.getAlarmMillis() ){
			if( showFailMsg ) Toast.makeText(context, context.getString(R.string.fail_alarm_time_before), Toast.LENGTH_SHORT).show();
			return;
		}

		final int rowId = get_INT_SET_ALARM_ID(alarmItem);
		final String log = "set Vaccine Alarm:id[" + rowId + "]";

		final String log2 = "set Vaccine Alarm:" + alarmItem.getVaccine_name() + "(" + alarmItem.getIndex() + "/" + alarmItem.getTotalIndex() + ")";

		final AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		// The request code and target class match cancelAlarm's, so the two PendingIntents match.
		// Scheduling the same dose again therefore replaces its earlier alarm instead of adding a
		// second one.
		final PendingIntent pIntent = PendingIntent.getBroadcast(context, rowId,
				VaccineActivity.addExtraVaccineInfoFromAlarm( new Intent( context, AlarmVaccine.class ), alarmItem ),
				PendingIntent.FLAG_UPDATE_CURRENT);

		Util.setExactAndAllowWhileIdleWithoutAppKill(manager, AlarmManager.RTC_WAKEUP, alarmItem.getAlarmMillis(), pIntent);

		final int notiRowId = get_INT_NOTI_COMPLETE_ID(alarmItem);
		// Clears any notification left from an earlier firing of this dose.
		NotificationHelper.getManager(context).cancel(notiRowId);

		//save to shared preference
		addAlarmSharedPreference(context, alarmItem);

	}

	public static void cancelAlarm(Context context, VaccineAlarmItem alarmItem){
		cancelAlarm(context, alarmItem.getBaby_id(), alarmItem.getVaccine_id(), alarmItem.getVaccine_name(), alarmItem.getIndex(), alarmItem.getTotalIndex());
	}
	
	public static void cancelAlarm(Context context, String babyId, String vaccineId, String vaccineName, int index, int totalIndex ){
		final int notiRowId = get_INT_NOTI_COMPLETE_ID(babyId, vaccineId, index);
		final int rowId = get_INT_SET_ALARM_ID(babyId, vaccineId, index);
		
		final Intent intent = new Intent(context, AlarmVaccine.class);
		VaccineActivity.addExtraVaccineInfoFromAlarm(intent, babyId,  vaccineId, vaccineName, index, totalIndex);
		
        final String log = "cancel alarm:id[" + rowId + "]";

        // Rebuilt with the same request code and target as in setAlarm, so AlarmManager.cancel
        // finds the scheduled alarm.
        PendingIntent sender = PendingIntent.getBroadcast( context, rowId, intent, PendingIntent.FLAG_UPDATE_CURRENT );

        
        final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);

        NotificationHelper.getManager(context).cancel(notiRowId);

        removeAlarmSharedPrefence(context, babyId, vaccineId, index);
        
	}

	private static int existVaccineInfo(ArrayList<VaccineAlarmItem> alarmList, VaccineAlarmItem alarmItem ){
		return existVaccineInfo(alarmList, alarmItem.getBaby_id(), alarmItem.getVaccine_id(), alarmItem.getIndex() );
	}

	/**
	 * A linear search matching all three keys; it returns the position of the first match, or -1
	 * for a null list or no match. babyId and vaccineId are dereferenced here, so they must not be
	 * null.
	 */
	private static int existVaccineInfo(ArrayList<VaccineAlarmItem> alarmList,
										final String babyId, final String vaccineId, final int index){
		if( alarmList == null ) return -1;

		for( int count = 0; count < alarmList.size(); ++count ){
			VaccineAlarmItem alarm = alarmList.get(count);
			if( babyId.equals( alarm.getBaby_id()) &&
					vaccineId.equals(alarm.getVaccine_id() ) &&
					index == alarm.getIndex() )
				return count;
		}

		return -1;
	}

	public static void addAlarmSharedPreference(Context context, VaccineAlarmItem alarmItem ){
		ArrayList<VaccineAlarmItem> list = getAlarmListFromShared(context);
		if( list == null ){
			list = new ArrayList<VaccineAlarmItem>();
			list.add(alarmItem);
		} else {
			// An existing entry for the same dose is removed before the new item is appended, so
			// each dose appears at most once and the updated item moves to the end of the list.
			int index = existVaccineInfo( list, alarmItem );
			if( index >= 0 ) list.remove( index );
			list.add(alarmItem);
		}
		saveListToShared(context, list);
	}

	/**
	 * Returns null when nothing is stored or the stored string is empty. A stored "[]" yields an
	 * empty list, not null.
	 */
	public static ArrayList<VaccineAlarmItem> getAlarmListFromShared(Context context ){
		SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		String list = sp.getString(PREF_SAVED_VACCINE,null );
		if( !TextUtils.isEmpty(list) )
		{
			Gson gson = new Gson();
			return gson.fromJson(list, new TypeToken<List<VaccineAlarmItem>>(){}.getType() );
		}
		else
			return null;
	}

	public static void saveListToShared(Context context, ArrayList<VaccineAlarmItem> list ){
		SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);

		// A null list deletes the key. An empty list is written as "[]".
		if( list == null )
			sp.edit().remove(PREF_SAVED_VACCINE).commit();
		else {
			Gson gson = new Gson();
			String json = gson.toJson( list, new TypeToken<List<VaccineAlarmItem>>(){}.getType() );
			sp.edit().putString(PREF_SAVED_VACCINE, json).commit();
		}

	}

	public static void removeAlarmSharedPrefence(Context context, String babyId, String vaccineId, int index ){
		ArrayList<VaccineAlarmItem> alarmList = getAlarmListFromShared(context);
		if( alarmList != null ){
			int searchIndex = existVaccineInfo( alarmList, babyId, vaccineId, index );
			// The list is written back only when an entry was actually removed.
			if( searchIndex >= 0 ) {
				alarmList.remove( searchIndex );
				saveListToShared(context, alarmList);
			}
		}
	}

	public static void setAllAlarmFromShared(Context context ){
		ArrayList<VaccineAlarmItem> alarmList = getAlarmListFromShared(context);
		if( alarmList != null ){
			String log = "alarm List size(";
			if( alarmList != null ) log += alarmList.size() + ")";
			for( VaccineAlarmItem item : alarmList ){
				log = "alarm[" +
						VaccineListItemHelper.getVaccineNameString(context, item.getVaccine_name(), item.getIndex(), item.getTotalIndex() ) + "] "+
						EvvoLinUtils.getVaccineDateAndTimeString(item.getAlarmMillis(),
								Util.is24Format(context));
				// cancelAlarm removes the entry from the saved list, and setAlarm with showFailMsg
				// false adds it back only if its time is still in the future. Doses whose time has
				// already passed are therefore dropped from the list without any message. The loop
				// runs over a list read at the start, so these writes do not disturb it.
				cancelAlarm(context, item);
				setAlarm(context, item, false);
			}
		}
	}

	public static void removeAllAlarmFromShared(Context context ){
		ArrayList<VaccineAlarmItem> alarmList = getAlarmListFromShared(context);
		if( alarmList != null ){
			for( VaccineAlarmItem item : alarmList ) {
				// Each cancelAlarm call reads, shrinks and rewrites the saved list, so once the
				// loop finishes the stored list is empty ("[]").
				cancelAlarm(context, item);
			}
		}
	}

}

/*
 * Handles every delivered broadcast the same way, passing its context to
 * AlarmVaccine.setAllAlarmFromShared without branching on the intent's action.
 */
package obvetra.application.evvolin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import obvetra.application.evvolin.AlarmVaccine;

public class EvvoLinBootReceiver extends BroadcastReceiver {
	private static final String TAG = "BootReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		AlarmVaccine.setAllAlarmFromShared(context);
	}
}

/*
 * Tracks one baby's breastfeeding session as a state machine over the left and right sides, adding
 * up elapsed milliseconds per side and saving the whole state as JSON in shared preferences under
 * a key built from the baby id. Each transition first records the old status in prevStatus, then
 * moves the running side's open interval into its total, saves, and notifies the listener.
 * loadStatus restores the per-baby entry and, when none exists, moves older flat preference keys
 * into it once. The duration getters take a caller-supplied timestamp and never change state. The
 * listener is called without a null check, so it must be set before any transition or load.
 */
package obvetra.application.evvolin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.BabyListManager;

public class StopWatchMotherMilk extends StopWatchData {

    /**
     * Selector values 1 to 5 lie between these bounds; the MSG selectors ask for a text message
     * instead of a duration.
     */
    public static final int TIME_TYPE_START = 0;

    public static final int TIME_TYPE_LEFT_SPENT_TIME = 1;
    public static final int TIME_TYPE_LEFT_SPENT_TIME_MSG = 2;
    public static final int TIME_TYPE_RIGHT_SPENT_TIME = 3;
    public static final int TIME_TYPE_RIGHT_SPENT_TIME_MSG = 4;
    public static final int TIME_TYPE_TOTAL_SPENT_TIME = 5;

    public static final int TIME_TYPE_END = 6;

    private static final String TAG = "StopWatchMotherMilk";
    /**
     * Used for preference access and string lookup, so it must be non-null for every method except
     * the constructor.
     */
    public Context ctx;
    /**
     * The stored key is this prefix plus babyId, so each baby keeps its own saved session.
     */
    private static final String PREF_KEY_PREFIX_MOTHER_MILK_STOP_WATCH_DATA = "mother_milk_stop_watch_data_";

    /**
     * These values are stored in the inherited status field and persisted; prevStatus keeps the
     * value from before the latest transition.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_START = 1;
    public static final int STATUS_LEFT_STOP = 2;
    public static final int STATUS_RIGHT_STOP = 3;
    public static final int STATUS_LEFT_START = 4;
    public static final int STATUS_RIGHT_START = 5;
    public static final int STATUS_PAUSE = 6;
    public static final int STATUS_END = 7;

    public StatusChangeListener statusChangeListener;

    /**
     * Only resets fields to idle; nothing saved is read until loadStatus is called.
     */
    public StopWatchMotherMilk( Context context, String babyId ) {

        ctx = context;

        this.babyId = babyId;
        init();
    }

    /**
     * Removes the flat one-session keys after loadLegacyStatus has copied them; commit writes
     * synchronously.
     */
    private void clearLegacyStatus() {
        SharedPreferences pref = ctx.getSharedPreferences( "evvolin_pref_local", Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = pref.edit();
        editor.remove( "status_for_mother_milk_stop_watch" );
        editor.remove( "startTime_for_mother_milk_stop_watch" );
        editor.remove( "lastLeftResumeTime_for_mother_milk_stop_watch" );
        editor.remove( "lastRightResumeTime_for_mother_milk_stop_watch" );
        editor.remove( "leftSpentTime_for_mother_milk_stop_watch" );
        editor.remove( "rightSpentTime_for_mother_milk_stop_watch" );
        editor.remove( "endTime_for_mother_milk_stop_watch" );
        editor.remove( "keyIdOfDB_for_mother_milk_stop_watch" );
        editor.remove( "activityId_for_mother_milk_stop_watch" );
        editor.remove( "countOfPositionToggle_for_mother_milk_stop_watch" );
        editor.commit();
    }

    /**
     * Resets the session fields to idle defaults, with -1 and null meaning no stored record id;
     * ctx and babyId are kept, and nothing is saved or notified.
     */
    private void init() {

        status = STATUS_IDLE;

        prevStatus = STATUS_IDLE;

        startTime = 0;
        lastLeftResumeTime = 0;
        lastRightResumeTime = 0;
        leftSpentTime = 0;
        rightSpentTime = 0;
        endTime = 0;

        keyIdOfDB = -1;
        activityId = null;

        tempId = null;

        countOfPositionChange = 0;

        finishByReplacement = false;

    }

    /**
     * Reads the flat keys with the same defaults as init, except prevStatus and tempId, which are
     * not stored there; an ended session is dropped, and saveStatus then files the result under
     * the current baby's key.
     */
    private void loadLegacyStatus() {

        SharedPreferences pref = ctx.getSharedPreferences( "evvolin_pref_local", Context.MODE_PRIVATE );

        status = pref.getInt( "status_for_mother_milk_stop_watch", STATUS_IDLE );
        startTime = pref.getLong( "startTime_for_mother_milk_stop_watch", 0 );
        lastLeftResumeTime = pref.getLong( "lastLeftResumeTime_for_mother_milk_stop_watch", 0 );
        lastRightResumeTime = pref.getLong( "lastRightResumeTime_for_mother_milk_stop_watch", 0 );
        leftSpentTime = pref.getLong( "leftSpentTime_for_mother_milk_stop_watch", 0 );
        rightSpentTime = pref.getLong( "rightSpentTime_for_mother_milk_stop_watch", 0 );
        endTime = pref.getLong( "endTime_for_mother_milk_stop_watch", 0 );

        keyIdOfDB = pref.getLong( "keyIdOfDB_for_mother_milk_stop_watch", -1 );
        activityId = pref.getString( "activityId_for_mother_milk_stop_watch", null );

        countOfPositionChange = pref.getInt( "countOfPositionToggle_for_mother_milk_stop_watch", 0 );

        if( status == STATUS_END )      init();

        saveStatus();

    }

    /**
     * A null argument means this baby has no JSON entry, and only then are the legacy keys
     * checked; loading before clearing means the migration happens at most once.
     */
    private void updateFromStopWatchData( StopWatchData stopWatchData ) {

        if( stopWatchData == null ) {

            SharedPreferences pref = ctx.getSharedPreferences( "evvolin_pref_local", Context.MODE_PRIVATE );

            if( pref.contains( "status_for_mother_milk_stop_watch" ) ) {

                loadLegacyStatus();
                clearLegacyStatus();
            }
            else {
                init();
            }

        }
        else {

            // prevStatus and finishByReplacement are not copied, so they keep their in-memory
            // values.
            babyId = stopWatchData.babyId;

            status = stopWatchData.status;
            startTime = stopWatchData.startTime;
            lastLeftResumeTime = stopWatchData.lastLeftResumeTime;
            lastRightResumeTime = stopWatchData.lastRightResumeTime;
            leftSpentTime = stopWatchData.leftSpentTime;
            rightSpentTime = stopWatchData.rightSpentTime;
            endTime = stopWatchData.endTime;

            keyIdOfDB = stopWatchData.keyIdOfDB;
            activityId = stopWatchData.activityId;

            tempId = stopWatchData.tempId;

            countOfPositionChange = stopWatchData.countOfPositionChange;
        }

    }

    /**
     * From IDLE this only sets END and returns without saving or notifying; from LEFT_STOP,
     * RIGHT_STOP or PAUSE, endTime keeps the value set by that stop. Example: left resumed at
     * 10000 with 30000 already counted, finished at 70000, gives leftSpentTime 90000.
     */
    public void finish() {

        finishByReplacement = false;

        long now = System.currentTimeMillis();

        // prevStatus must be taken before status is overwritten; getSpentTime later uses it to
        // spot a finish straight from START.
        prevStatus = status;

        status = STATUS_END;

        if( prevStatus == STATUS_IDLE ) {

            return;
        }

        if( prevStatus == STATUS_START ) {

            // Clearing both sides makes the total come from endTime minus startTime in
            // getSpentTime.
            endTime = now;

            leftSpentTime = 0;
            rightSpentTime = 0;
        }
        else if( prevStatus == STATUS_LEFT_START ) {

            endTime = now;
            leftSpentTime += ( now - lastLeftResumeTime );
        }
        else if( prevStatus == STATUS_RIGHT_START ) {

            endTime = now;
            rightSpentTime += ( now - lastRightResumeTime );
        }

        saveStatus();
        statusChangeListener.statusChanged( this );

    }

    /**
     * finish()와 동일하게 종료하되, 교체에 의한 종료임을 표시한다.
     */
    public void finishByReplacement() {

        // Same transitions as finish; the flag is set before the IDLE early return, so it holds
        // even when nothing is saved.
        finishByReplacement = true;

        long now = System.currentTimeMillis();

        prevStatus = status;

        status = STATUS_END;

        if( prevStatus == STATUS_IDLE ) {
            return;
        }

        if( prevStatus == STATUS_START ) {

            endTime = now;

            leftSpentTime = 0;
            rightSpentTime = 0;
        }
        else if( prevStatus == STATUS_LEFT_START ) {

            endTime = now;
            leftSpentTime += ( now - lastLeftResumeTime );
        }
        else if( prevStatus == STATUS_RIGHT_START ) {

            endTime = now;
            rightSpentTime += ( now - lastRightResumeTime );
        }

        saveStatus();
        statusChangeListener.statusChanged( this );

    }

    /**
     * Returns milliseconds as of `time`, adding the open interval only for the side that is
     * running. Example: leftSpentTime 20000, left resumed at 50000, time 65000 gives 35000.
     */
    public long getSpentTime( int timeType, long time ) {

        switch( timeType ) {

            case TIME_TYPE_LEFT_SPENT_TIME:

                if( status == STATUS_LEFT_START ) {

                    return leftSpentTime + ( time - lastLeftResumeTime );
                }
                else {

                    return leftSpentTime;
                }

            case TIME_TYPE_RIGHT_SPENT_TIME:

                if( status == STATUS_RIGHT_START ) {

                    return rightSpentTime + ( time - lastRightResumeTime );
                }
                else {

                    return rightSpentTime;
                }

            // These selectors have no duration; getSpentTimeString handles them before it asks for
            // one.
            case TIME_TYPE_LEFT_SPENT_TIME_MSG:
            case TIME_TYPE_RIGHT_SPENT_TIME_MSG:

                return -1;

            case TIME_TYPE_TOTAL_SPENT_TIME:

                // While in START, no side has any time yet, so the total runs from startTime.
                if( status == STATUS_START ) {

                    return( time - startTime );
                }
                else if( status == STATUS_LEFT_START ) {

                    return ( leftSpentTime + rightSpentTime ) + ( time - lastLeftResumeTime );
                }
                else if( status == STATUS_RIGHT_START ) {

                    return ( leftSpentTime + rightSpentTime ) + ( time - lastRightResumeTime );
                }
                else if( ( prevStatus == STATUS_START ) && ( status == STATUS_END ) ) {

                    return ( endTime - startTime );
                }
                else if( ( status == STATUS_LEFT_STOP ) || ( status == STATUS_RIGHT_STOP ) || ( status == STATUS_PAUSE ) || ( status == STATUS_END ) ) {

                    return leftSpentTime + rightSpentTime;
                }
                else {
                    return 0;
                }

            default:

                return 0;
        }
    }

    /**
     * For MSG selectors, returns the waiting-for-stop text while that side is running or the
     * session has only started, otherwise waiting-for-resume; other selectors are formatted as a
     * clock.
     */
    public String getSpentTimeString( int timeType, long time ) {

        if( ( timeType == TIME_TYPE_LEFT_SPENT_TIME_MSG ) || ( timeType == TIME_TYPE_RIGHT_SPENT_TIME_MSG ) ) {

            if( timeType == TIME_TYPE_LEFT_SPENT_TIME_MSG ) {

                if( ( status == STATUS_START ) || ( status == STATUS_LEFT_START ) ) {

                    return ctx.getString( R.string.waiting_for_stop );
                }

            }
            else if( timeType == TIME_TYPE_RIGHT_SPENT_TIME_MSG ) {

                if( ( status == STATUS_START ) || ( status == STATUS_RIGHT_START ) ) {

                    return ctx.getString( R.string.waiting_for_stop );
                }

            }

            return ctx.getString( R.string.waiting_for_resume );

        }
        else {

            long spentTime = getSpentTime( timeType, time );

            // Anything over 7200000 ms is shown as expired; a negative value, such as a timestamp
            // earlier than a resume time, is logged and treated as 0.
            if( spentTime > 7200000L ) {
                return ctx.getString( R.string.time_expired );      // 2시간이 지나면 만료시킨다.
            }
            else if( spentTime < 0 ) {
                Log.e( TAG, "spentTime < 0" );
                spentTime = 0;
            }

            // Splits into whole hours, minutes and seconds: 3725000 ms gives 1, 2, 5 and the hour
            // format, while 125000 gives 0 hours, so only 2 and 5 are shown.
            long spentTimeHour = TimeUnit.MILLISECONDS.toHours( spentTime );
            long spentTimeMinute = TimeUnit.MILLISECONDS.toMinutes( spentTime - TimeUnit.HOURS.toMillis( spentTimeHour ) );
            long spentTimeSecond = TimeUnit.MILLISECONDS.toSeconds( spentTime - TimeUnit.HOURS.toMillis( spentTimeHour ) - TimeUnit.MINUTES.toMillis( spentTimeMinute ) );

            if( spentTimeHour > 0 ) {
                return ctx.getString( R.string.format_time_digital_clock_type_2, spentTimeHour, spentTimeMinute, spentTimeSecond );
            }
            else {
                return ctx.getString( R.string.format_time_digital_clock_hour_min, spentTimeMinute, spentTimeSecond );
            }

        }
    }

    /**
     * True for every state of an active session, false for IDLE and END.
     */
    public boolean isPlaying() {

        return ( ( status == STATUS_START ) || ( status == STATUS_LEFT_STOP ) || ( status == STATUS_RIGHT_STOP ) ||
                ( status == STATUS_LEFT_START ) || ( status == STATUS_RIGHT_START ) || ( status == STATUS_PAUSE ) );
    }

    /**
     * Moves to the left side, closing a running right interval. A START status adds no time, so
     * time between start and the first side is not credited to either side.
     */
    public void leftStart() {

        long now = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_LEFT_START;

        // Counts a side change unless resuming after LEFT_STOP or left was already the more recent
        // side; it compares the old resume time, so it must run before the assignment below. After
        // start both times are 0, so the first side counts as 1.
        if( ( prevStatus != STATUS_LEFT_STOP ) && ( lastLeftResumeTime <= lastRightResumeTime ) ) {
            countOfPositionChange++;
        }

        lastLeftResumeTime = now;

        // leftStart 이전상태 : leftStop, rightStop, pause, rightStart
        if(!(
                prevStatus == STATUS_LEFT_STOP ||
                        prevStatus == STATUS_RIGHT_STOP ||
                        prevStatus == STATUS_PAUSE
        ) ) {
            // Only a running right side has an open interval to close; stop and pause states
            // already closed theirs.
            if( prevStatus == STATUS_RIGHT_START ) {     // rightStart
                rightSpentTime += ( now - lastRightResumeTime );
            }
        }

        saveStatus();
        statusChangeListener.statusChanged( this );

    }

    /**
     * Stops the left side: from START the whole span since startTime goes to left, from LEFT_START
     * the open interval, and from other states only status and endTime change.
     */
    public void leftStop() {

        long now = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_LEFT_STOP;

        endTime = now;

        if( prevStatus == STATUS_START ) {              // start
            leftSpentTime += ( now - startTime );
        }
        else if( prevStatus == STATUS_LEFT_START ) {      // leftStart
            leftSpentTime += ( now - lastLeftResumeTime );
        }

        saveStatus();
        statusChangeListener.statusChanged( this );

    }

    /**
     * An empty babyId resets to idle and returns without notifying. A missing entry yields a null
     * string, which Gson turns into null, so control reaches the legacy or init path.
     */
    public void loadStatus() {

        if( TextUtils.isEmpty( babyId ) ) {

            init();

            return;

        }

        SharedPreferences pref = ctx.getSharedPreferences( "evvolin_pref_local", Context.MODE_PRIVATE );
        String jsonString = pref.getString( PREF_KEY_PREFIX_MOTHER_MILK_STOP_WATCH_DATA + babyId, null );

        Gson gson = new Gson();
        StopWatchData stopWatchData = gson.fromJson( jsonString, StopWatchData.class );

        updateFromStopWatchData( stopWatchData );

        // An ended session is reset only in memory; the saved entry keeps END until the next save.
        if( status == STATUS_END ) {
            init();
        }

        statusChangeListener.statusChanged( this );

    }

    /**
     * Closes whichever side was running; from stop states the totals stay as they were.
     */
    public void pause() {

        long now = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_PAUSE;

        endTime = now;

        // pause 이전상태 : leftStart, rightStart
        if( prevStatus == STATUS_LEFT_START ) {           // leftStart

            leftSpentTime += ( now - lastLeftResumeTime );
        }
        else if( prevStatus == STATUS_RIGHT_START ) {     // rightStart

            rightSpentTime += ( now - lastRightResumeTime );
        }

        saveStatus();
        statusChangeListener.statusChanged( this );

    }

    /**
     * Deletes the saved entry of every listed baby, skipping null items or ids; in-memory fields,
     * legacy keys and the listener are untouched.
     */
    public void removeStatusAll() {

        SharedPreferences pref = ctx.getSharedPreferences( "evvolin_pref_local", Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = pref.edit();

        BabyListManager babyListManager = BabyListManager.getInstance();

        for(BabyListItem babyListItem : babyListManager.getBabyListItems()) {
            if( ( babyListItem == null ) || ( babyListItem.getBabyId() == null ) )  {
                continue;
            }
            editor.remove( PREF_KEY_PREFIX_MOTHER_MILK_STOP_WATCH_DATA + babyListItem.getBabyId() );
        }

        editor.apply();

    }

    /**
     * Saving after init overwrites this baby's entry with the idle state.
     */
    public void reset() {

        init();
        saveStatus();
        statusChangeListener.statusChanged( this );

    }

    /**
     * Mirror of leftStart for the right side, closing a running left interval.
     */
    public void rightStart() {

        long now = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_RIGHT_START;


        // The >= here and the <= in leftStart mean equal times, such as both 0 after start, count
        // as a change for either side.
        if( ( prevStatus != STATUS_RIGHT_STOP ) && ( lastLeftResumeTime >= lastRightResumeTime ) ) {
            countOfPositionChange++;
        }
        lastRightResumeTime = now;

        // rightStart 이전상태 : leftStop, rightStop, pause, leftStart
        if( prevStatus == STATUS_LEFT_STOP ||
            prevStatus == STATUS_RIGHT_STOP ||
            prevStatus == STATUS_PAUSE
        ) {
            // do nothing
        }
        else if( prevStatus == STATUS_LEFT_START ) {      // leftStart
            leftSpentTime += ( now - lastLeftResumeTime );
        }

        saveStatus();
        statusChangeListener.statusChanged( this );

    }

    /**
     * Mirror of leftStop: from START the whole span since startTime goes to the right side.
     */
    public void rightStop() {

        long now = System.currentTimeMillis();
        prevStatus = status;
        status = STATUS_RIGHT_STOP;

        endTime = now;

        if( prevStatus == STATUS_START ) {              // start
            rightSpentTime += ( now - startTime );
        }
        else if( prevStatus == STATUS_RIGHT_START ) {     // rightStart
            rightSpentTime += ( now - lastRightResumeTime );
        }

        saveStatus();
        statusChangeListener.statusChanged( this );

    }

    /**
     * Serializes through the StopWatchData type, so only the base class fields are written and ctx
     * and the listener are left out; apply writes asynchronously.
     */
    public void saveStatus() {

        SharedPreferences pref = ctx.getSharedPreferences( "evvolin_pref_local", Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = pref.edit();

        Gson gson = new Gson();
        String jsonString = gson.toJson( this, StopWatchData.class );

        editor.putString( PREF_KEY_PREFIX_MOTHER_MILK_STOP_WATCH_DATA + babyId, jsonString ).apply();

    }

    public void setStatusChangeListener( StatusChangeListener listener ) {

        statusChangeListener = listener;
    }

    /**
     * Uses the current wall clock as the start.
     */
    public void start( String tempId ) { start( tempId, System.currentTimeMillis()); }

    /**
     * Starts a new session from any state, clearing side totals, resume times, endTime and the
     * change count; keyIdOfDB and activityId are not reset here.
     */
    public void start( String tempId, long startTime ) {

        prevStatus = status;
        status = STATUS_START;

        this.startTime = startTime;
        lastLeftResumeTime = 0;
        lastRightResumeTime = 0;
        leftSpentTime = 0;
        rightSpentTime = 0;
        endTime = 0;

        this.tempId = tempId;

        countOfPositionChange = 0;

        saveStatus();
        statusChangeListener.statusChanged( this );
    }

    /**
     * Receives this instance after every saved transition and after loadStatus.
     */
    public interface StatusChangeListener {
        void statusChanged( StopWatchMotherMilk stopWatch );
    }
}

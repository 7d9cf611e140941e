/*
 * Each test drives one kind of stop watch through a session started ten minutes in the past, so no
 * real waiting is needed. It then builds a second instance for the same baby id and checks that
 * status and times come back from what the first one saved. Each helper builds an instance, adds a
 * listener that appends every status change to the shared mStatuses list, then loads the saved
 * status. JUnit makes a new test object per test, so each test gets its own nanoTime-based baby id
 * and its own saved state.
 */
package obvetra.application.evvolin;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.model.StopWatchBasic;
import obvetra.application.evvolin.model.StopWatchMotherMilk;
import obvetra.application.evvolin.model.StopWatchPump;

import static android.text.format.DateUtils.MINUTE_IN_MILLIS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J27: each stop watch runs start, pause or side switch and finish on the state it saves per baby;
 * a new instance (as after the main screen is opened again) reads the same state back.
 */
@RunWith(RobolectricTestRunner.class)
public class StopWatchTest {
    /**
     * 10 × 60 000 = 600 000 ms.
     */
    private static final long TEN_MINUTES = 10 * MINUTE_IN_MILLIS;
    /** Real time passes between the steps; this much is allowed. */
    private static final long SLACK = 3000;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final String mBabyId = "baby" + System.nanoTime();
    private final List<Integer> mStatuses = new ArrayList<>();

    /**
     * Passes for actual in [expected, expected + 3000). With expected 600 000, a value of 601 200
     * passes, but 599 999 and 603 000 fail.
     */
    private static void assertAbout(long expected, long actual) {
        assertTrue("expected about " + expected + " but was " + actual, actual >= expected && actual < expected + SLACK);
    }

    private StopWatchBasic basic() {
        StopWatchBasic sw = new StopWatchBasic(mContext, StopWatchBasic.BASIC_TYPE_SLEEP, mBabyId);
        sw.setStatusChangeListener(new StopWatchBasic.StatusChangeListener() {
            public void statusChanged(StopWatchBasic w) {
                mStatuses.add(w.status);
            }
        });
        // The listener is attached before loading, so any status change made during loading is
        // recorded too.
        sw.loadStatus();
        return sw;
    }

    @Test
    public void basicStartPauseFinish() {
        StopWatchBasic sw = basic();
        // The start time is ten minutes back, so the watch already shows about ten minutes.
        sw.start("temp1", System.currentTimeMillis() - TEN_MINUTES);
        sw.setSubType("night");
        sw.pause();

        StopWatchBasic again = basic();
        assertEquals(StopWatchBasic.STATUS_PAUSE, again.status);
        assertEquals("night", again.subType);
        assertEquals("temp1", again.tempId);
        // The watch is read at a time ten minutes after now, yet about ten minutes is expected: a
        // paused watch must not count time after the pause.
        assertAbout(TEN_MINUTES, again.getSpentTime(System.currentTimeMillis() + TEN_MINUTES));
        again.resume();
        again.finish();
        // mStatuses is shared by both instances, so its last entry is the most recent change made
        // by either of them.
        assertEquals(StopWatchBasic.STATUS_END, (int) mStatuses.get(mStatuses.size() - 1));
        // resume and finish come right after each other, so they add almost nothing to the ten
        // minutes.
        assertAbout(TEN_MINUTES, again.spentTime);

        // A fresh instance loads IDLE, so finishing must clear the saved session.
        assertEquals(StopWatchBasic.STATUS_IDLE, basic().status);
    }

    private StopWatchMotherMilk motherMilk() {
        StopWatchMotherMilk sw = new StopWatchMotherMilk(mContext, mBabyId);
        sw.setStatusChangeListener(new StopWatchMotherMilk.StatusChangeListener() {
            public void statusChanged(StopWatchMotherMilk w) {
                mStatuses.add(w.status);
            }
        });
        sw.loadStatus();
        return sw;
    }

    @Test
    public void motherMilkSwitchesSideAndFinishes() {
        StopWatchMotherMilk sw = motherMilk();
        sw.start("temp2", System.currentTimeMillis() - TEN_MINUTES);
        sw.leftStop();
        // Stopping the left side and starting the right counts as one change of side.
        sw.rightStart();

        StopWatchMotherMilk again = motherMilk();
        assertEquals(StopWatchMotherMilk.STATUS_RIGHT_START, again.status);
        assertAbout(TEN_MINUTES, again.leftSpentTime);
        assertEquals(1, again.countOfPositionChange);
        long now = System.currentTimeMillis();
        // Ten minutes on the left plus the right side still running, read one minute ahead, gives
        // about 11 minutes.
        assertAbout(TEN_MINUTES + MINUTE_IN_MILLIS,
                again.getSpentTime(StopWatchMotherMilk.TIME_TYPE_TOTAL_SPENT_TIME, now + MINUTE_IN_MILLIS));
        again.pause();
        again.finish();
        assertEquals(StopWatchMotherMilk.STATUS_END, (int) mStatuses.get(mStatuses.size() - 1));
        // The right side ran only for the moment between rightStart and pause.
        assertAbout(0, again.rightSpentTime);
        // Read ten minutes later, the total still shows about ten minutes, so no time is counted
        // after the finish.
        assertAbout(TEN_MINUTES, again.getSpentTime(StopWatchMotherMilk.TIME_TYPE_TOTAL_SPENT_TIME, now + TEN_MINUTES));

        assertEquals(StopWatchMotherMilk.STATUS_IDLE, motherMilk().status);
    }

    private StopWatchPump pump() {
        StopWatchPump sw = new StopWatchPump(mContext, mBabyId);
        sw.setStatusChangeListener(new StopWatchPump.StatusChangeListener() {
            public void statusChanged(StopWatchPump w) {
                mStatuses.add(w.status);
            }
        });
        sw.loadStatus();
        return sw;
    }

    @Test
    public void pumpBothSidesPauseFinish() {
        StopWatchPump sw = pump();
        sw.start("temp3", System.currentTimeMillis() - TEN_MINUTES);
        // Both sides start at once, so the ten minutes since start count on the left, right and
        // both timers alike.
        sw.bothStart();
        sw.pause();

        StopWatchPump again = pump();
        assertEquals(StopWatchPump.STATUS_PAUSE, again.status);
        assertAbout(TEN_MINUTES, again.leftSpentTime);
        assertAbout(TEN_MINUTES, again.rightSpentTime);
        assertAbout(TEN_MINUTES, again.bothSpentTime);
        again.leftStart();
        again.finish();
        assertEquals(StopWatchPump.STATUS_END, (int) mStatuses.get(mStatuses.size() - 1));
        // The expected total is about ten minutes, not thirty: time spent on both sides counts
        // once in the total.
        assertAbout(TEN_MINUTES, again.getSpentTime(StopWatchPump.TIME_TYPE_TOTAL_SPENT_TIME, System.currentTimeMillis()));

        assertEquals(StopWatchPump.STATUS_IDLE, pump().status);
    }
}

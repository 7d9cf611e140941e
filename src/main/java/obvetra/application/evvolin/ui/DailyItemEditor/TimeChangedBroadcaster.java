package obvetra.application.evvolin.ui.DailyItemEditor;

import java.util.ArrayList;

/**
 * Hands one time change to every registered editor row, so the start time, the end time and the
 * spent times shown on screen stay in step. The type is one of the TimeChangedHelper.TYPE_*
 * values and tells what the user changed.
 */
public class TimeChangedBroadcaster {

    /**
     * A start below 0 means only the end moved, a spent time below 0 means the durations were not
     * changed, and a null position means the position was not changed.
     */
    public interface OnTimeChangedReceiver {
        void onTimeChanged(int type, long startMillis, long endMillis, String position, int spentTime, int spentTime2);
    }

    private ArrayList<OnTimeChangedReceiver> mReceivers = new ArrayList<>();

    public void addReceiver(OnTimeChangedReceiver receiver) {
        mReceivers.add(receiver);
    }

    public void clear() {
        mReceivers.clear();
    }

    public void broadcastChangedTime(int type, long startMillis, long endMillis) {
        broadcastChangedTime(type, startMillis, endMillis, null, -1, -1);
    }

    public void broadcastChangedTime(int type, long startMillis, long endMillis, int spentTime) {
        broadcastChangedTime(type, startMillis, endMillis, null, spentTime, 0);
    }

    public void broadcastChangedTime(int type, long startMillis, long endMillis, String position, int spentTime, int spentTime2) {
        for (OnTimeChangedReceiver receiver : mReceivers) {
            receiver.onTimeChanged(type, startMillis, endMillis, position, spentTime, spentTime2);
        }
    }

    public void broadcastEndTime(int type, long endMillis) {
        broadcastChangedTime(type, -1, endMillis, null, -1, -1);
    }
}

/*
 * Keeps a per-activity list of baby-change listeners and notifies each with the current baby ID
 * from BabyListManager when a subclass calls broadcastBabyChanged. Adding the same listener twice
 * has no effect. The list is created on the first add and dropped in onPause, so listeners must
 * register again after each resume to keep getting broadcasts.
 */
package obvetra.application.evvolin;

import java.util.ArrayList;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.data.BabyChangeBroadcaster;

public abstract class BabyChangeActivity extends BaseActivity implements BabyChangeBroadcaster {
    protected static final String TAG = "BabyChangeActivity";

    protected ArrayList<OnBabyChangeListener> mBabyChangedListeners;

    @Override
    public void addOnBabyChangeListener(OnBabyChangeListener onBabyChangeListener) {
        if (mBabyChangedListeners == null)
            mBabyChangedListeners = new ArrayList<OnBabyChangeListener>();
        if (!mBabyChangedListeners.contains(onBabyChangeListener)) {
            mBabyChangedListeners.add(onBabyChangeListener);
        }
    }

    protected void broadcastBabyChanged() {
        if (mBabyChangedListeners != null) {
            for (OnBabyChangeListener listener:mBabyChangedListeners) {
                listener.onBabyChanged(BabyListManager.getInstance().getCurrentBabyId());
            }
        }
    }

    /**
     * Once cleared here, a broadcast made while paused reaches no one; removing a listener before
     * the first add or after a pause does nothing.
     */
    @Override
    protected void onPause() {
        if (mBabyChangedListeners != null) {
            mBabyChangedListeners.clear();
            mBabyChangedListeners = null;
        }
        super.onPause();
    }

    @Override
    public void removeOnBabyChangeListener(OnBabyChangeListener onBabyChangeListener) {
        if (mBabyChangedListeners == null) return;
        if (mBabyChangedListeners.contains(onBabyChangeListener)) {
            mBabyChangedListeners.remove(onBabyChangeListener);
        }
    }
}

package obvetra.application.evvolin.data;

/**
 * Implemented by screens that tell their fragments when the current baby changes.
 */
public interface BabyChangeBroadcaster {

    interface OnBabyChangeListener {
        void onBabyChanged(String babyId);
    }

    void addOnBabyChangeListener(OnBabyChangeListener onBabyChangeListener);

    void removeOnBabyChangeListener(OnBabyChangeListener onBabyChangeListener);
}

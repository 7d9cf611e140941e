package obvetra.application.evvolin.ui;

/**
 * Implemented by the fragments of a ViewPager whose host tells them when their page is shown
 * (onResumeFragment) and when another page replaces it (onPauseFragment).
 */
public interface ViewPagerFragmentLifeCycle {
    void onResumeFragment();
    void onPauseFragment();
}

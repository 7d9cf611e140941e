package obvetra.application.evvolin;

import androidx.fragment.app.Fragment;

import obvetra.application.evvolin.ui.PatternChartView;

/**
 * Timeline: one day with a row per record type and the time between consecutive records.
 * Pattern type 2.
 */
public class EvvoLinIntervalFragment extends EvvoLinPatternChartFragment {

    public static Fragment newInstance() {
        return new EvvoLinIntervalFragment();
    }

    public EvvoLinIntervalFragment() {
        setPatternType(2);
    }

    @Override
    protected int getChartMode() {
        return PatternChartView.MODE_TIMELINE;
    }

    @Override
    protected int getNumberOfDays() {
        return 1;
    }

    @Override
    protected String getFileNamePrefix() {
        return "pattern_timeline";
    }
}

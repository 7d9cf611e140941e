package obvetra.application.evvolin;

import androidx.fragment.app.Fragment;

import obvetra.application.evvolin.ui.PatternChartView;

/**
 * 24-hour pattern: one day of records on a clock, one ring per record type.
 * Pattern type 0.
 */
public class EvvoLinNewTimePieFragment extends EvvoLinPatternChartFragment {

    public static Fragment newInstance() {
        return new EvvoLinNewTimePieFragment();
    }

    public EvvoLinNewTimePieFragment() {
        setPatternType(0);
    }

    @Override
    protected int getChartMode() {
        return PatternChartView.MODE_DAY_PIE;
    }

    @Override
    protected int getNumberOfDays() {
        return 1;
    }

    @Override
    protected String getFileNamePrefix() {
        return "pattern_24h";
    }
}

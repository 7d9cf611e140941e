package obvetra.application.evvolin;

import androidx.fragment.app.Fragment;

import obvetra.application.evvolin.ui.PatternChartView;

/**
 * Week pattern: seven days side by side, hours running down, one narrow column per record type.
 * Pattern type 1.
 */
public class EvvoLinWeekTimeFragment extends EvvoLinPatternChartFragment {

    public static Fragment newInstance() {
        return new EvvoLinWeekTimeFragment();
    }

    public EvvoLinWeekTimeFragment() {
        setPatternType(1);
    }

    @Override
    protected int getChartMode() {
        return PatternChartView.MODE_WEEK;
    }

    @Override
    protected int getNumberOfDays() {
        return 7;
    }

    @Override
    protected String getFileNamePrefix() {
        return "pattern_week";
    }
}

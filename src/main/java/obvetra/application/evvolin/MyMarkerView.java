package obvetra.application.evvolin;

import android.content.Context;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Tooltip of the growth report chart: the day (as the x axis formats it) and the weight of the
 * touched point. The report chart has touch disabled, so the marker is set but not shown.
 */
public class MyMarkerView extends MarkerView {

    private IAxisValueFormatter mXAxisValueFormatter;

    public MyMarkerView(Context context, IAxisValueFormatter xAxisValueFormatter) {
        super(context, R.layout.marker_view_growth);
        mXAxisValueFormatter = xAxisValueFormatter;
    }
}

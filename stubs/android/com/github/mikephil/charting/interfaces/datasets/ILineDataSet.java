// Stand-in for the MPAndroidChart 3.0.x API, written for this project from the app's calls; not the library.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * What the stand-in LineChart reads from a line data set to draw it.
 */
public interface ILineDataSet {

    List<Entry> getValues();

    int getColor();

    float getLineWidth();

    boolean isDashedLineEnabled();

    float getDashLength();

    float getDashSpace();

    float getDashPhase();

    boolean isDrawCirclesEnabled();

    int getCircleColor();

    float getCircleRadius();

    boolean isDrawCircleHoleEnabled();
}

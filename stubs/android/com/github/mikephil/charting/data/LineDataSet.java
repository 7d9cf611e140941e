// Stand-in for the MPAndroidChart 3.0.x API, written for this project from the app's calls; not the library.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * One labelled line of a LineChart with its look.
 */
public class LineDataSet implements ILineDataSet {

    private List<Entry> mValues;
    private String mLabel;

    private int mColor = Color.rgb(140, 234, 255);
    private float mLineWidth = 1f;
    private float mValueTextSize = 17f;
    private boolean mDrawFilled = false;

    private boolean mDashedLine = false;
    private float mDashLength;
    private float mDashSpace;
    private float mDashPhase;
    private boolean mDashedHighlightLine = false;

    private boolean mDrawCircles = true;
    private int mCircleColor = Color.rgb(140, 234, 255);
    private float mCircleRadius = 8f;
    private boolean mDrawCircleHole = true;

    public LineDataSet(List<Entry> values, String label) {
        mValues = values;
        mLabel = label;
    }

    public void setValues(List<Entry> values) {
        mValues = values;
    }

    @Override
    public List<Entry> getValues() {
        return mValues;
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    /**
     * Line width in dp.
     */
    public void setLineWidth(float width) {
        // The width is stored exactly as passed in this stub, while MPAndroidChart clamps it to a
        // fixed range and converts it from dp to pixels.
        mLineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    /**
     * Draws the line dashed; lengths in dp.
     */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        mDashedLine = true;
        mDashLength = lineLength;
        mDashSpace = spaceLength;
        mDashPhase = phase;
    }

    @Override
    public boolean isDashedLineEnabled() {
        return mDashedLine;
    }

    @Override
    public float getDashLength() {
        return mDashLength;
    }

    @Override
    public float getDashSpace() {
        return mDashSpace;
    }

    @Override
    public float getDashPhase() {
        return mDashPhase;
    }

    /**
     * Only the flag is kept and the three lengths are ignored in this stub, unlike MPAndroidChart,
     * which builds the highlight line's dash effect from them.
     */
    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
        mDashedHighlightLine = true;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    @Override
    public int getCircleColor() {
        return mCircleColor;
    }

    /**
     * Circle radius in dp.
     */
    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
    }

    @Override
    public float getCircleRadius() {
        return mCircleRadius;
    }

    public void setDrawCircleHole(boolean enabled) {
        mDrawCircleHole = enabled;
    }

    @Override
    public boolean isDrawCircleHoleEnabled() {
        return mDrawCircleHole;
    }
}

// Stand-in for the MPAndroidChart 3.0.x API, written for this project from the app's calls; not the library.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * The data sets shown by a LineChart, in drawing order.
 */
public class LineData {

    private List<ILineDataSet> mDataSets;
    private int mValueTextColor;
    private float mValueTextSize;
    private boolean mDrawValues = true;

    public LineData(List<ILineDataSet> dataSets) {
        mDataSets = dataSets;
    }

    public List<ILineDataSet> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return mDataSets.get(index);
    }

    public void addDataSet(ILineDataSet dataSet) {
        mDataSets.add(dataSet);
    }

    /**
     * Nothing is cached from the entries, so a change needs no recalculation here.
     */
    public void notifyDataChanged() {
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }
}

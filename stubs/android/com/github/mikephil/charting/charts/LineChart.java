// Stand-in for the MPAndroidChart 3.0.x API, written for this project from the app's calls; not the library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * A plain line chart: keeps the data and settings it is given and draws the entries of each data
 * set as a polyline over the left axis range, with a few axis labels from the value formatters.
 * No touch handling, zoom, animation, legend drawing or marker display.
 */
public class LineChart extends View {

    private static final int LABEL_COUNT = 5;

    private LineData mData;
    /**
     * Empty by default, so a chart without data draws nothing here, whereas the library shows its
     * own default message unless this text is set.
     */
    private String mNoDataText = "";
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    /**
     * The right axis is kept only so its settings can be changed; it is never drawn here, while
     * the library draws it whenever it is enabled.
     */
    private final YAxis mAxisRight = new YAxis();
    private MarkerView mMarker;

    /**
     * This flag and mDrawBorders are stored but never read by the drawing code here, whereas the
     * library paints the grid background and the borders when they are enabled.
     */
    private boolean mDrawGridBackground = true;
    private boolean mDrawBorders = false;
    private boolean mScaleEnabled = true;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mPinchZoom = false;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint();
    private final Path mPath = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    /**
     * Removes the data; the no-data text is shown until new data is set.
     */
    public void clear() {
        mData = null;
        invalidate();
    }

    /**
     * Ranges are worked out from the data on every draw, so only a redraw is needed.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    /**
     * There are no pending viewport jobs, since the chart never zooms or scrolls.
     */
    public void clearAllViewportJobs() {
    }

    /**
     * The chart always shows its full range.
     */
    public void fitScreen() {
    }

    /**
     * Draws at once without animating.
     */
    public void animateX(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;

        if (!hasEntries()) {
            if (mNoDataText != null && mNoDataText.length() > 0) {
                mTextPaint.setColor(mDescription.getTextColor());
                mTextPaint.setTextSize(12f * density);
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            }
            return;
        }

        // Data ranges, overridden by the axis limits the caller set.
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : mData.getDataSets()) {
            for (Entry e : set.getValues()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (mXAxis.isAxisMinCustom()) xMin = mXAxis.getAxisMinimum();
        if (mXAxis.isAxisMaxCustom()) xMax = mXAxis.getAxisMaximum();
        if (mAxisLeft.isAxisMinCustom()) yMin = mAxisLeft.getAxisMinimum();
        if (mAxisLeft.isAxisMaxCustom()) yMax = mAxisLeft.getAxisMaximum();
        if (xMax <= xMin) xMax = xMin + 1f;
        if (yMax <= yMin) yMax = yMin + 1f;

        float pad = 8f * density;
        float left = getPaddingLeft() + (mAxisLeft.isEnabled() ? 56f * density : pad);
        float right = getWidth() - getPaddingRight() - pad;
        float top = getPaddingTop() + pad;
        float bottom = getHeight() - getPaddingBottom() - 36f * density;
        if (right <= left || bottom <= top) {
            return;
        }

        drawAxes(canvas, density, left, top, right, bottom, xMin, xMax, yMin, yMax);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (ILineDataSet set : mData.getDataSets()) {
            List<Entry> values = set.getValues();
            if (values == null || values.isEmpty()) {
                continue;
            }
            mPath.reset();
            for (int i = 0; i < values.size(); i++) {
                float px = left + (values.get(i).getX() - xMin) / (xMax - xMin) * (right - left);
                float py = bottom - (values.get(i).getY() - yMin) / (yMax - yMin) * (bottom - top);
                if (i == 0) {
                    mPath.moveTo(px, py);
                } else {
                    mPath.lineTo(px, py);
                }
            }
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setColor(set.getColor());
            mLinePaint.setStrokeWidth(set.getLineWidth() * density);
            mLinePaint.setPathEffect(set.isDashedLineEnabled()
                    ? new DashPathEffect(new float[]{set.getDashLength() * density, set.getDashSpace() * density},
                    set.getDashPhase() * density)
                    : null);
            canvas.drawPath(mPath, mLinePaint);

            if (set.isDrawCirclesEnabled()) {
                mLinePaint.setPathEffect(null);
                mLinePaint.setStyle(Paint.Style.FILL);
                float radius = set.getCircleRadius() * density;
                for (Entry e : values) {
                    float px = left + (e.getX() - xMin) / (xMax - xMin) * (right - left);
                    float py = bottom - (e.getY() - yMin) / (yMax - yMin) * (bottom - top);
                    mLinePaint.setColor(set.getCircleColor());
                    canvas.drawCircle(px, py, radius, mLinePaint);
                    if (set.isDrawCircleHoleEnabled()) {
                        mLinePaint.setColor(0xFFFFFFFF);
                        canvas.drawCircle(px, py, radius / 2f, mLinePaint);
                    }
                }
            }
        }
        canvas.restore();

        if (mDescription.isEnabled() && mDescription.getText() != null) {
            mTextPaint.setColor(mDescription.getTextColor());
            mTextPaint.setTextSize(mDescription.getTextSize() * density);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), right, getHeight() - getPaddingBottom() - pad, mTextPaint);
        }
    }

    private boolean hasEntries() {
        if (mData == null) {
            return false;
        }
        for (ILineDataSet set : mData.getDataSets()) {
            if (set.getValues() != null && !set.getValues().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private void drawAxes(Canvas canvas, float density, float left, float top, float right, float bottom,
                          float xMin, float xMax, float yMin, float yMax) {
        mGridPaint.setColor(0x33000000);
        mGridPaint.setStrokeWidth(density);

        if (mAxisLeft.isEnabled()) {
            mTextPaint.setColor(mAxisLeft.getTextColor());
            mTextPaint.setTextSize(mAxisLeft.getTextSize() * density);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i < LABEL_COUNT; i++) {
                float value = yMin + (yMax - yMin) * i / (LABEL_COUNT - 1);
                float py = bottom - (bottom - top) * i / (LABEL_COUNT - 1);
                canvas.drawText(label(mAxisLeft, value), left - 4f * density, py, mTextPaint);
                if (mAxisLeft.isDrawGridLinesEnabled()) {
                    canvas.drawLine(left, py, right, py, mGridPaint);
                }
            }
            if (mAxisLeft.isDrawAxisLineEnabled()) {
                canvas.drawLine(left, top, left, bottom, mGridPaint);
            }
        }

        if (mXAxis.isEnabled()) {
            mTextPaint.setColor(mXAxis.getTextColor());
            mTextPaint.setTextSize(mXAxis.getTextSize() * density);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < LABEL_COUNT; i++) {
                float value = xMin + (xMax - xMin) * i / (LABEL_COUNT - 1);
                float px = left + (right - left) * i / (LABEL_COUNT - 1);
                canvas.drawText(label(mXAxis, value), px, bottom + mTextPaint.getTextSize() + 2f * density, mTextPaint);
                if (mXAxis.isDrawGridLinesEnabled()) {
                    canvas.drawLine(px, top, px, bottom, mGridPaint);
                }
            }
            if (mXAxis.isDrawAxisLineEnabled()) {
                canvas.drawLine(left, bottom, right, bottom, mGridPaint);
            }
        }
    }

    private String label(AxisBase axis, float value) {
        if (axis.getValueFormatter() != null) {
            return axis.getValueFormatter().getFormattedValue(value, axis);
        }
        return String.valueOf(value);
    }
}

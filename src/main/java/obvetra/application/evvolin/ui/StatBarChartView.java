/*
 * Draws one stacked bar per day in a View. setData stores four parallel arrays and invalidates,
 * and onDraw reads them back. Every segment is scaled by the largest bar total, so the tallest bar
 * reaches the top margin. mLabels and mValueTexts need at least as many entries as mValues, and
 * mColors needs one colour per series index that is used.
 */
package obvetra.application.evvolin.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Bar chart of one value per day: each bar is the stack of its series values (bottom first) with
 * the bar's text above it and the day label below.
 */
public class StatBarChartView extends View {

    private String[] mLabels = new String[0];
    /**
     * Starts empty, so a draw before setData finds a count of 0 and returns at once.
     */
    private float[][] mValues = new float[0][];
    private int[] mColors = new int[0];
    private String[] mValueTexts = new String[0];

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StatBarChartView(Context context) {
        this(context, null);
    }

    public StatBarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAxisPaint.setColor(0xFFBDBDBD);
        mAxisPaint.setStrokeWidth(dp(1));
        mTextPaint.setColor(0xFF757575);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                getResources().getDisplayMetrics()));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * labels[i] is written under bar i, values[i][s] is the part of series s (colours[s]) in bar i
     * and valueTexts[i] is written above it.
     */
    public void setData(String[] labels, float[][] values, int[] colors, String[] valueTexts) {
        // Only the array references are stored, so changing a passed array afterwards changes what
        // the next draw shows.
        mLabels = labels;
        mValues = values;
        mColors = colors;
        mValueTexts = valueTexts;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mValues.length;
        if (count == 0) {
            return;
        }

        // The 16dp top margin leaves room for the value text above the tallest bar, and the 18dp
        // bottom margin leaves room for the day labels under the axis.
        float top = dp(16);
        float bottom = getHeight() - dp(18);
        float left = dp(4);
        float right = getWidth() - dp(4);
        // Each bar fills 60 % of its slot and is centred in it; for example, 300px across 7 bars
        // gives slots of about 42.9px, bars of 25.7px and 8.6px of space on each side.
        float slot = (right - left) / count;
        float barWidth = slot * 0.6f;

        float max = 0;
        for (float[] bar : mValues) {
            float sum = 0;
            for (float value : bar) {
                sum += value;
            }
            max = Math.max(max, sum);
        }

        canvas.drawLine(left, bottom, right, bottom, mAxisPaint);

        for (int i = 0; i < count; i++) {
            float x = left + slot * i + (slot - barWidth) / 2;
            float y = bottom;
            float sum = 0;
            for (int s = 0; s < mValues[i].length; s++) {
                float value = mValues[i][s];
                // Zero or negative parts are not drawn, and a max of zero or less means there is
                // nothing to scale against, which also keeps the division below from using a zero
                // max.
                if (value <= 0 || max <= 0) {
                    continue;
                }
                sum += value;
                // For example, with 200px between top and bottom, a part of 3 in a chart whose max
                // is 6 is 100px tall.
                float height = (bottom - top) * (value / max);
                mBarPaint.setColor(mColors[s]);
                canvas.drawRect(x, y - height, x + barWidth, y, mBarPaint);
                // Moving y up by the part's height makes the next series start on top of this one.
                y -= height;
            }

            // Empty bars get no value text; otherwise the text is centred on the bar and placed
            // 4dp above the top of the stack.
            if (sum > 0) {
                String text = mValueTexts[i];
                canvas.drawText(text, x + (barWidth - mTextPaint.measureText(text)) / 2, y - dp(4), mTextPaint);
            }
            String label = mLabels[i];
            // The label's baseline sits one text size plus 4dp below the axis, so the text hangs
            // below the line.
            canvas.drawText(label, x + (barWidth - mTextPaint.measureText(label)) / 2,
                    bottom + dp(4) + mTextPaint.getTextSize(), mTextPaint);
        }
    }
}

/*
 * Draws timed, coloured records in one of three layouts chosen by setData, which also turns the
 * range start into local day bounds with Calendar. onDraw first reserves the legend's height at
 * the bottom, then gives the remaining area to the day pie or week drawer; the timeline uses the
 * full height and names its own rows. Each drawer clips a record to the day it draws, skips
 * records outside that day and stretches very short ones to a minimum size. The static
 * saveViewAsFile writes any view with a non-zero size to a PNG.
 */
package obvetra.application.evvolin.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import obvetra.application.evvolin.R;

/**
 * Draws activity records of a pattern page. Each record is an Item (start and end time, colour and
 * lane, one lane per record type) and is shown on one of three charts:
 * MODE_DAY_PIE a 24-hour clock with one ring per lane (midnight at the top),
 * MODE_WEEK one column per day with hours running down and one narrow column per lane,
 * MODE_TIMELINE one row per lane over 24 hours with the time between consecutive records.
 */
public class PatternChartView extends View {
    private static final String TAG = "PatternChartView";

    /**
     * Values for setData's mode; any other value draws no chart, only the legend and, with no
     * items, the empty text.
     */
    public static final int MODE_DAY_PIE = 0;
    public static final int MODE_WEEK = 1;
    public static final int MODE_TIMELINE = 2;

    private static final long MINUTE_MILLIS = 60L * 1000L;

    /**
     * lane picks the ring, narrow column or row, and in the legend and timeline it also indexes
     * the label and colour lists; start and end are epoch milliseconds compared directly with the
     * day bounds.
     */
    public static class Item {
        public final long start;
        public final long end;
        public final int color;
        public final int lane;

        public Item(long start, long end, int color, int lane) {
            this.start = start;
            this.end = end;
            this.color = color;
            this.lane = lane;
        }
    }

    private int mMode = MODE_DAY_PIE;
    /** Day starts of the shown days plus the end of the last day. */
    private long[] mDayBounds = new long[0];
    /**
     * Held as passed to setData, with no copy; the timeline's interval text expects items ordered
     * oldest first.
     */
    private List<Item> mItems = new ArrayList<>();
    private List<String> mLaneLabels = new ArrayList<>();
    private List<Integer> mLaneColors = new ArrayList<>();

    /**
     * The three paints are shared by all drawers, so each drawer sets style and colour before it
     * draws.
     */
    private final Paint mItemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private final String mEmptyText;

    public PatternChartView(Context context) {
        this(context, null);
    }

    public PatternChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The empty text is resolved once here, so a later change of locale is not picked up by
        // this view.
        mEmptyText = context.getString(R.string.stat_pattern_no_records);

        mGridPaint.setColor(0xFFDDDDDD);
        mGridPaint.setStrokeWidth(dp(1));
        mTextPaint.setColor(0xFF757575);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                getResources().getDisplayMetrics()));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Shows the items of numberOfDays days from the local day that starts at rangeStart.
     * laneLabels and laneColors name and colour lanes 0..n-1.
     */
    public void setData(int mode, long rangeStart, int numberOfDays, List<Item> items,
                        List<String> laneLabels, List<Integer> laneColors) {
        // numberOfDays days need numberOfDays + 1 bounds; for example 7 days give 8 bounds, the
        // last one being the end of day 7.
        mMode = mode;
        mDayBounds = new long[numberOfDays + 1];
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(rangeStart);
        for (int i = 0; i <= numberOfDays; i++) {
            mDayBounds[i] = cal.getTimeInMillis();
            // Calendar.add steps by calendar day, not by 24 hours, so every bound keeps the same
            // local wall-clock time and a day across a daylight-saving change is 23 or 25 hours
            // long.
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        mItems = items;
        mLaneLabels = laneLabels;
        mLaneColors = laneColors;
        // Redraws with the new data; the lists are read only in onDraw.
        invalidate();
    }

    /**
     * For example, start = end = 08:00 is drawn as 08:00 to 08:01; an end before the start is also
     * widened to one minute.
     */
    private long getItemEnd(Item item) {
        // Records without a duration (a diaper change) still get one minute to be visible.
        return Math.max(item.end, item.start + MINUTE_MILLIS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fewer than two bounds means setData has not run yet or got zero days, so there is no day
        // to draw.
        if (mDayBounds.length < 2) {
            return;
        }

        // The legend is drawn first because its height is taken off the area the pie and week
        // charts may use.
        float legendHeight = drawLegend(canvas);

        switch (mMode) {
            case MODE_DAY_PIE:
                drawDayPie(canvas, getHeight() - legendHeight);
                break;
            case MODE_WEEK:
                drawWeek(canvas, getHeight() - legendHeight);
                break;
            case MODE_TIMELINE:
                // No height is subtracted here because drawLegend returns 0 in the timeline mode.
                drawTimeline(canvas);
                break;
        }

        // The empty text is drawn last, centred over the chart, so the grid stays visible behind
        // it.
        if (mItems.isEmpty()) {
            float textWidth = mTextPaint.measureText(mEmptyText);
            canvas.drawText(mEmptyText, (getWidth() - textWidth) / 2f, getHeight() / 2f, mTextPaint);
        }
    }

    /**
     * Coloured squares with the lane names along the bottom (not in the timeline, whose rows carry
     * their names). Returns the height used.
     */
    private float drawLegend(Canvas canvas) {
        if (mMode == MODE_TIMELINE || mLaneLabels.isEmpty()) {
            return 0;
        }
        float padding = dp(8);
        float box = dp(10);
        float lineHeight = dp(18);
        float maxWidth = getWidth() - padding * 2;

        // count the lines first so the legend sits at the bottom
        int lines = 1;
        // First pass only measures. An entry is box + 4dp gap + label + 12dp spacing wide and
        // wraps only when it is not first on its line, so an over-wide label sits alone rather
        // than adding an empty line.
        float x = 0;
        for (String label : mLaneLabels) {
            float w = box + dp(4) + mTextPaint.measureText(label) + dp(12);
            if (x > 0 && x + w > maxWidth) {
                lines++;
                x = 0;
            }
            x += w;
        }

        // For example 2 lines with 18dp line height and 8dp padding take 44dp, and the first line
        // starts 40dp above the bottom.
        float height = lines * lineHeight + padding;
        float y = getHeight() - height + padding / 2;
        x = 0;
        // Second pass repeats the same wrapping rule, so the lines drawn match the count measured
        // above.
        for (int lane = 0; lane < mLaneLabels.size(); lane++) {
            String label = mLaneLabels.get(lane);
            float w = box + dp(4) + mTextPaint.measureText(label) + dp(12);
            if (x > 0 && x + w > maxWidth) {
                y += lineHeight;
                x = 0;
            }
            float left = padding + x;
            mItemPaint.setStyle(Paint.Style.FILL);
            // mLaneColors needs at least as many entries as mLaneLabels.
            mItemPaint.setColor(mLaneColors.get(lane));
            canvas.drawRect(left, y + (lineHeight - box) / 2, left + box, y + (lineHeight + box) / 2, mItemPaint);
            // Adding a third of the text size to the middle of the line puts the baseline so the
            // text looks vertically centred beside the box.
            canvas.drawText(label, left + box + dp(4), y + lineHeight / 2 + mTextPaint.getTextSize() / 3, mTextPaint);
            x += w;
        }
        return height;
    }

    /**
     * Only the first shown day, from mDayBounds[0] to mDayBounds[1], is drawn here.
     */
    private void drawDayPie(Canvas canvas, float areaHeight) {
        float labelSpace = dp(20);
        float cx = getWidth() / 2f;
        float cy = areaHeight / 2f;
        // The radius leaves room for the hour labels plus an 8dp margin; when the area is too
        // small the pie is skipped.
        float outerR = Math.min(getWidth(), areaHeight) / 2f - labelSpace - dp(8);
        if (outerR <= 0) {
            return;
        }
        // The lanes share the ring between innerR and outerR; the inner 35% stays empty.
        float innerR = outerR * 0.35f;
        long dayStart = mDayBounds[0];
        long dayEnd = mDayBounds[1];

        // clock face: hour ticks and labels every 3 hours
        mGridPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, outerR, mGridPaint);
        canvas.drawCircle(cx, cy, innerR, mGridPaint);
        for (int hour = 0; hour < 24; hour++) {
            // Each hour is 15 degrees and the 90-degree shift puts hour 0 at the top; with the
            // screen's y axis pointing down, hour 6 gives 0 degrees (right) and hour 12 gives 90
            // degrees (bottom).
            double angle = Math.toRadians(hour * 15 - 90);
            float tick = (hour % 3 == 0) ? dp(6) : dp(3);
            float x1 = cx + (float) Math.cos(angle) * outerR;
            float y1 = cy + (float) Math.sin(angle) * outerR;
            float x2 = cx + (float) Math.cos(angle) * (outerR + tick);
            float y2 = cy + (float) Math.sin(angle) * (outerR + tick);
            canvas.drawLine(x1, y1, x2, y2, mGridPaint);
            if (hour % 3 == 0) {
                String label = String.valueOf(hour);
                float lx = cx + (float) Math.cos(angle) * (outerR + labelSpace / 2 + dp(4));
                float ly = cy + (float) Math.sin(angle) * (outerR + labelSpace / 2 + dp(4));
                canvas.drawText(label, lx - mTextPaint.measureText(label) / 2, ly + mTextPaint.getTextSize() / 3, mTextPaint);
            }
        }

        // At least one lane so the division never divides by zero when no labels are set.
        int laneCount = Math.max(mLaneLabels.size(), 1);
        float laneWidth = (outerR - innerR) / laneCount;
        mItemPaint.setStyle(Paint.Style.STROKE);
        mItemPaint.setStrokeCap(Paint.Cap.BUTT);
        // Each arc is 80% of its lane's width, leaving a gap between neighbouring rings.
        mItemPaint.setStrokeWidth(laneWidth * 0.8f);
        // The real day length is used, so on a 23-hour day the arcs are scaled to 23 hours, while
        // the clock face keeps 24 ticks.
        float dayLength = dayEnd - dayStart;
        for (Item item : mItems) {
            long start = Math.max(item.start, dayStart);
            long end = Math.min(getItemEnd(item), dayEnd);
            if (end <= start) {
                continue;
            }
            // Lane 0 is the outer ring. For example outerR 100 and innerR 35 with 2 lanes give
            // lane width 32.5, radius 83.75 for lane 0 and 51.25 for lane 1.
            float radius = outerR - laneWidth * item.lane - laneWidth / 2f;
            mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // drawArc counts degrees clockwise from the right, so subtracting 90 starts at the
            // top; 06:00 in a 24-hour day gives 0.25 * 360 - 90 = 0, the right side.
            float startAngle = (start - dayStart) / dayLength * 360f - 90f;
            // instant records get a thin but visible slice
            float sweep = Math.max((end - start) / dayLength * 360f, 1.5f);
            mItemPaint.setColor(item.color);
            canvas.drawArc(mRect, startAngle, sweep, false, mItemPaint);
        }
        // Restores FILL because the week and legend code share this paint.
        mItemPaint.setStyle(Paint.Style.FILL);
    }

    private void drawWeek(Canvas canvas, float areaHeight) {
        int days = mDayBounds.length - 1;
        float left = dp(28);
        float top = dp(36);
        float right = getWidth() - dp(8);
        float bottom = areaHeight - dp(8);
        if (right <= left || bottom <= top) {
            return;
        }
        // days is at least 1 here because onDraw returns when there are fewer than two bounds.
        float columnWidth = (right - left) / days;

        // hour lines and labels
        for (int hour = 0; hour <= 24; hour += 3) {
            // Lines every 3 hours from 0 to 24 inclusive give 9 lines, the last one at the bottom
            // edge.
            float y = top + (bottom - top) * hour / 24f;
            canvas.drawLine(left, y, right, y, mGridPaint);
            String label = String.valueOf(hour);
            canvas.drawText(label, left - dp(4) - mTextPaint.measureText(label), y + mTextPaint.getTextSize() / 3, mTextPaint);
        }

        // day columns with weekday and day of month
        SimpleDateFormat weekdayFormat = new SimpleDateFormat("E", Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.getDefault());
        // d goes up to days to draw the right border; labels are written only for real days.
        for (int d = 0; d <= days; d++) {
            float x = left + columnWidth * d;
            canvas.drawLine(x, top, x, bottom, mGridPaint);
            if (d < days) {
                Date date = new Date(mDayBounds[d]);
                String weekday = weekdayFormat.format(date);
                String day = dayFormat.format(date);
                float cx = x + columnWidth / 2;
                canvas.drawText(weekday, cx - mTextPaint.measureText(weekday) / 2, top - dp(18), mTextPaint);
                canvas.drawText(day, cx - mTextPaint.measureText(day) / 2, top - dp(5), mTextPaint);
            }
        }

        int laneCount = Math.max(mLaneLabels.size(), 1);
        // The lanes split the column minus a 2dp margin on each side, and the bars start 2dp
        // inside the column.
        float laneWidth = (columnWidth - dp(4)) / laneCount;
        float minHeight = dp(2);
        mItemPaint.setStyle(Paint.Style.FILL);
        for (Item item : mItems) {
            long itemEnd = getItemEnd(item);
            // Each item is checked against every day, so a record from 22:00 to 02:00 becomes two
            // bars: 22:00 to the bottom of one column and the top of the next to 02:00.
            for (int d = 0; d < days; d++) {
                long dayStart = mDayBounds[d];
                long dayEnd = mDayBounds[d + 1];
                long start = Math.max(item.start, dayStart);
                long end = Math.min(itemEnd, dayEnd);
                if (end <= start) {
                    continue;
                }
                float dayLength = dayEnd - dayStart;
                float x = left + columnWidth * d + dp(2) + laneWidth * item.lane;
                float y1 = top + (bottom - top) * ((start - dayStart) / dayLength);
                float y2 = top + (bottom - top) * ((end - dayStart) / dayLength);
                // Very short bars are lengthened downward to 2dp so they stay visible.
                if (y2 - y1 < minHeight) {
                    y2 = y1 + minHeight;
                }
                mItemPaint.setColor(item.color);
                canvas.drawRect(x, y1, x + laneWidth, y2, mItemPaint);
            }
        }
    }

    private void drawTimeline(Canvas canvas) {
        // The 72dp left margin holds the lane names.
        float left = dp(72);
        float top = dp(24);
        float right = getWidth() - dp(12);
        float bottom = getHeight() - dp(8);
        if (right <= left || bottom <= top) {
            return;
        }
        // Only the first shown day is drawn, as in the pie.
        long dayStart = mDayBounds[0];
        long dayEnd = mDayBounds[1];
        float dayLength = dayEnd - dayStart;

        // hour lines and labels
        for (int hour = 0; hour <= 24; hour += 3) {
            float x = left + (right - left) * hour / 24f;
            canvas.drawLine(x, top, x, bottom, mGridPaint);
            String label = String.valueOf(hour);
            canvas.drawText(label, x - mTextPaint.measureText(label) / 2, top - dp(6), mTextPaint);
        }

        // Without lanes only the hour grid is drawn.
        int laneCount = mLaneLabels.size();
        if (laneCount == 0) {
            return;
        }
        // Rows are at most 56dp high, and the bar, at most 14dp and a third of the row, sits in
        // the lower half so the interval text fits above it.
        float rowHeight = Math.min(dp(56), (bottom - top) / laneCount);
        float barHeight = Math.min(dp(14), rowHeight / 3);
        float minWidth = dp(2);

        for (int lane = 0; lane < laneCount; lane++) {
            float rowTop = top + rowHeight * lane;
            float barTop = rowTop + rowHeight / 2;
            canvas.drawLine(left, rowTop + rowHeight, right, rowTop + rowHeight, mGridPaint);
            String label = mLaneLabels.get(lane);
            // The lane name takes the lane colour, and the shared text paint is reset to grey
            // straight after for the hour and interval text.
            mTextPaint.setColor(mLaneColors.get(lane));
            canvas.drawText(label, dp(8), barTop + barHeight / 2 + mTextPaint.getTextSize() / 3, mTextPaint);
            mTextPaint.setColor(0xFF757575);

            // the items arrive oldest first, so consecutive items of a lane are neighbours in time
            Item previous = null;
            // Every item is scanned once per lane, keeping only the items of this lane.
            for (Item item : mItems) {
                if (item.lane != lane) {
                    continue;
                }
                long start = Math.max(item.start, dayStart);
                long end = Math.min(getItemEnd(item), dayEnd);
                if (end <= start) {
                    continue;
                }
                float x1 = left + (right - left) * ((start - dayStart) / dayLength);
                float x2 = left + (right - left) * ((end - dayStart) / dayLength);
                if (x2 - x1 < minWidth) {
                    x2 = x1 + minWidth;
                }
                mItemPaint.setStyle(Paint.Style.FILL);
                mItemPaint.setColor(item.color);
                canvas.drawRect(x1, barTop, x2, barTop + barHeight, mItemPaint);

                if (previous != null) {
                    // interval from the start of the previous record to the start of this one,
                    // written above the gap when it fits
                    float px = left + (right - left) * ((Math.max(previous.start, dayStart) - dayStart) / dayLength);
                    String interval = getIntervalString(item.start - previous.start);
                    float textWidth = mTextPaint.measureText(interval);
                    if (x1 - px > textWidth + dp(2)) {
                        canvas.drawText(interval, (px + x1 - textWidth) / 2, barTop - dp(4), mTextPaint);
                    }
                }
                // Only items that were drawn become previous, so a record outside the day never
                // starts an interval.
                previous = item;
            }
        }
    }

    private String getIntervalString(long millis) {
        // Truncates to whole minutes: 95 minutes 40 seconds give 1 hour 35 minutes, and under a
        // minute gives 0 minutes.
        long minutes = millis / MINUTE_MILLIS;
        long hours = minutes / 60;
        minutes = minutes % 60;
        if (hours > 0) {
            return getContext().getString(R.string.widget_time_prefix_n_hours_n_minutes, (int) hours, (int) minutes);
        } else {
            return getContext().getString(R.string.widget_time_prefix_n_minutes, (int) minutes);
        }
    }

    /**
     * Draws the view on a white background and writes it as a PNG file, creating the folder when
     * needed. Returns true only when the file was written.
     */
    public static boolean saveViewAsFile(View view, String fullFilePath) {
        // A zero-sized view is rejected here because Bitmap.createBitmap throws for a width or
        // height of 0.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Areas the view leaves transparent come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);

        File file = new File(fullFilePath);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            // The result of mkdirs is not checked; if the folder is still missing, opening the
            // stream throws and the method returns false.
            dir.mkdirs();
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // compress runs before the finally block, so its result is returned after the stream
            // is closed and the bitmap recycled.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
            // Recycled on every path after creation, because the pixels are only needed for this
            // one write.
            bitmap.recycle();
        }
    }
}

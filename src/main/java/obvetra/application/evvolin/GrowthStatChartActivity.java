/*
 * Loads the current baby's growth measurements from the backend on a background task and plots
 * them as one line of day of life against value. onCreate takes the current baby, closing the
 * screen if there is none. It then sets up the chart and wires the radio group so that each
 * selection sets mType and reloads. loadChartData fixes the display unit for mType before it
 * starts a LoadChartDataTask that keeps the type it asked for. onPostExecute drops results whose
 * type no longer equals mType, and otherwise showChartData converts the points and draws them or
 * clears the chart. The left-axis labels read mUnit each time they are formatted, so the unit
 * always comes from the latest load request.
 */
package obvetra.application.evvolin;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Diary;
import obvetra.application.evvolin.backend.model.GrowthChartDataResult;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * Growth chart of the current baby: weight, height or head size by day of life, from the growth
 * data the server keeps for the diary entries, shown in the user's units.
 */
public class GrowthStatChartActivity extends BaseActivityWithToolbar {

    private static final String TAG = "GrowthStatChart";

    /**
     * These keys are sent to the backend as the chart type; weight uses the weight unit and every
     * other type uses the length unit.
     */
    static final String TYPE_WEIGHT = "weight";
    static final String TYPE_HEIGHT = "height";
    static final String TYPE_HEAD = "head";

    private LineChart mLineChart;
    private BabyListItem mCurrentBaby;
    /**
     * Weight is the default, so the first load in onCreate asks for weight before any radio button
     * has changed.
     */
    private String mType = TYPE_WEIGHT;
    /**
     * Set in loadChartData and read by the left-axis formatter every time labels are drawn.
     */
    private String mUnit;

    @Override
    protected int getLayoutResId() {
        return R.layout.growth_stat_chart;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.growth_chart_title);

        mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
        // With no current baby there is nothing to load; the return keeps the rest of onCreate,
        // which reads mCurrentBaby, from running.
        if (mCurrentBaby == null) {
            Util.showToast(this, getString(R.string.fail_current_baby));
            finish();
            return;
        }

        mLineChart = findViewById(R.id.chart);
        initLineChart();

        RadioGroup rgChartType = findViewById(R.id.rgChartType);
        rgChartType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than rbHeight or rbHead falls back to weight, including -1 when the
                // group is cleared.
                if (checkedId == R.id.rbHeight) {
                    mType = TYPE_HEIGHT;
                } else if (checkedId == R.id.rbHead) {
                    mType = TYPE_HEAD;
                } else {
                    mType = TYPE_WEIGHT;
                }
                // Each change starts a new task; older tasks still running are not cancelled, and
                // their results are dropped in onPostExecute.
                loadChartData();
            }
        });

        // The change listener fires only on changes, so the initially selected weight chart is
        // loaded here.
        loadChartData();
    }

    private void initLineChart() {
        mLineChart.setDrawGridBackground(false);
        mLineChart.setBackgroundColor(getResources().getColor(R.color.body_background));
        mLineChart.setScaleEnabled(false);
        mLineChart.setDrawBorders(false);
        mLineChart.setTouchEnabled(false);
        // This text is shown whenever the chart holds no data, for instance after clear() on an
        // empty or failed load.
        mLineChart.setNoDataText(getString(R.string.growth_chart_no_data));
        mLineChart.getDescription().setEnabled(false);
        mLineChart.getAxisRight().setEnabled(false);

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setTextColor(getResources().getColor(R.color.text_default_black));
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // X values are days of life, and the int cast truncates them: 12.7 is labelled as
                // 12 days.
                return getString(R.string.n_days, (int) value);
            }
        });

        YAxis leftAxis = mLineChart.getAxisLeft();
        leftAxis.setTextColor(getResources().getColor(R.color.text_default_black));
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The value and the current mUnit are formatted by the string resource, so
                // switching between weight and length relabels the axis after loadChartData.
                return getString(R.string.format_float_value_and_unit_d_point_1, value, mUnit);
            }
        });
    }

    private void loadChartData() {
        // Height and head both use the length unit.
        mUnit = TYPE_WEIGHT.equals(mType) ? UnitUtils.getWeightUnit(this) : UnitUtils.getLengthUnit(this);
        // The type is passed explicitly so the finished result can be checked against mType, which
        // may have changed meanwhile.
        new LoadChartDataTask(mType).execute();
    }

    /**
     * Points without a day of life (no birthday) are left out. Values are converted from their own
     * unit into the user's unit.
     */
    private void showChartData(String type, GrowthChartDataResult[] data) {
        ArrayList<Entry> values = new ArrayList<>();
        for (GrowthChartDataResult point : data) {
            // getDay() can be null, so it is checked before it is used as the x value.
            if (point.getDay() == null) {
                continue;
            }
            float value;
            if (TYPE_WEIGHT.equals(type)) {
                value = UnitUtils.convertWeightValue(point.getValue(), point.getUnit());
            } else {
                value = UnitUtils.convertLengthValue(point.getValue(), point.getUnit());
            }
            // Each point becomes x = day of life and y = the converted value; a measurement on day
            // 30 is plotted at x = 30.
            values.add(new Entry(point.getDay(), value));
        }

        // With no usable points the chart is cleared, so the no-data text replaces the line of the
        // previously chosen type.
        if (values.isEmpty()) {
            mLineChart.clear();
            return;
        }

        // The baby's name is the label of the only data set.
        LineDataSet dataSet = new LineDataSet(values, mCurrentBaby.getBabyName());
        int color = getResources().getColor(R.color.md_indigo_400);
        dataSet.setColor(color);
        dataSet.setCircleColor(color);
        dataSet.setLineWidth(2f);
        dataSet.setCircleRadius(4f);
        dataSet.setDrawCircleHole(true);
        dataSet.setDrawFilled(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(dataSet);
        LineData lineData = new LineData(dataSets);
        // Point values are not drawn; the left axis carries the formatted values.
        lineData.setDrawValues(false);

        mLineChart.setData(lineData);
        // invalidate() redraws the chart with the new data.
        mLineChart.invalidate();
    }

    private class LoadChartDataTask extends AsyncTask<Void, Void, BackendResult<GrowthChartDataResult[]>> {
        /**
         * The type this request was made for; it can differ from mType by the time the result
         * arrives.
         */
        private final String mTaskType;

        LoadChartDataTask(String type) {
            mTaskType = type;
        }

        @Override
        protected BackendResult<GrowthChartDataResult[]> doInBackground(Void... params) {
            // Runs off the main thread; mCurrentBaby is non-null here because onCreate returns
            // before any load when it is null.
            return Diary.getGrowthChartData(mCurrentBaby.getBabyId(), mTaskType);
        }

        @Override
        protected void onPostExecute(BackendResult<GrowthChartDataResult[]> result) {
            // A result for a type that is no longer selected is dropped.
            if (!Util.isActivityAlive(GrowthStatChartActivity.this) || !mTaskType.equals(mType)) {
                return;
            }
            // On failure the old line is cleared before the error toast, so stale data of another
            // type is not left on screen.
            if (result.isOk()) {
                showChartData(mTaskType, result.getData());
            } else {
                mLineChart.clear();
                BackendApi.defaultCheckErrorAndToast(GrowthStatChartActivity.this, result.getBackendError());
            }
        }
    }
}

package obvetra.application.evvolin.backend.model;

import com.google.gson.Gson;

/**
 * One point of a baby's growth chart: the day since birth, the measured value and its unit.
 */
public class GrowthChartDataResult {
    Integer day;
    Float value;
    String unit;

    public Integer getDay() {
        return day;
    }

    public Float getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

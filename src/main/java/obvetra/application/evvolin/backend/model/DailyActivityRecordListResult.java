package obvetra.application.evvolin.backend.model;

import com.google.gson.Gson;

/**
 * Records grouped by day in the requested time zone. Each entry of list holds the day (epoch
 * seconds of its start) and that day's records; prev_date / next_date page to the neighbouring
 * days.
 */
public class DailyActivityRecordListResult {
    DailyActivityRecords[] list;
    Double prev_date;
    Double next_date;

    public static class DailyActivityRecords {
        Double date;
        ActivityRecordResult[] records;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

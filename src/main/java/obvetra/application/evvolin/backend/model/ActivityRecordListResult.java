package obvetra.application.evvolin.backend.model;

import com.google.gson.Gson;

/**
 * One page of records. next_id / next_ts locate the next page; both are null on the last page.
 */
public class ActivityRecordListResult {
    ActivityRecordResult[] list;
    String next_id;
    Double next_ts;

    public String getNextId() {
        return next_id;
    }

    public Double getNextTs() {
        return next_ts;
    }

    public ActivityRecordResult[] getActivityRecordResults() {
        return (list != null) ? list : new ActivityRecordResult[0];
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

package obvetra.application.evvolin.backend.model;

import com.google.gson.Gson;

import java.util.HashMap;

/**
 * Latest record per requested filter, keyed by the filter name.
 */
public class RecentActivityRecordResult {
    HashMap<String, RecentActivityRecord> activities;

    public HashMap<String, RecentActivityRecord> getActivities() {
        return activities;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

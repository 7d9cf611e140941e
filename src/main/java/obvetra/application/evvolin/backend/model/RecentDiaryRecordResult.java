package obvetra.application.evvolin.backend.model;

import com.google.gson.Gson;

/**
 * Change status of a baby's diary; "CHANGED" when it changed after the given timestamp.
 */
public class RecentDiaryRecordResult {
    String status;

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

package obvetra.application.evvolin.backend.model;

import com.google.gson.Gson;

/**
 * Change status; "CHANGED" when the data changed after the given timestamp.
 */
public class RecentActivityStatusResult {
    String status;

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

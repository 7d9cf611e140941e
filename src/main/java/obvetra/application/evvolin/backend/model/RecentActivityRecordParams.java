package obvetra.application.evvolin.backend.model;

/**
 * Query of POST /v1/activity/recent: the latest record of each filter ("feeding", "diaper",
 * "sleep", ...) changed after timestamp. status_only asks for the change status alone.
 */
public class RecentActivityRecordParams {
    String baby_oid;
    String[] filters;
    Double timestamp;
    boolean status_only;

    public RecentActivityRecordParams(String babyOid) {
        this.baby_oid = babyOid;
    }

    public void setFilters(String[] filters) {
        this.filters = filters;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public boolean getStatus_only() {
        return status_only;
    }
}

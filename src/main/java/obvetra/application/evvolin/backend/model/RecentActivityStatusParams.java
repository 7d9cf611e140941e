package obvetra.application.evvolin.backend.model;

/**
 * Query of POST /v1/activity/recent_status: has the baby's activity data changed after timestamp
 * (epoch seconds of the last server change seen)?
 */
public class RecentActivityStatusParams {
    String baby_oid;
    Double timestamp;

    public RecentActivityStatusParams(String babyOid, double timestamp) {
        this.baby_oid = babyOid;
        this.timestamp = timestamp;
    }
}

package obvetra.application.evvolin.backend.model;

/**
 * Query of POST /v1/activity/list: a baby's records, optionally within start_dts..end_dts (epoch
 * seconds), at most size of them, continuing after the cursor next_id / next_ts of the previous
 * page.
 */
public class ActivityRecordListParams {
    String baby_oid;
    Integer size;
    Double start_dts;
    Double end_dts;
    String next_id;
    Double next_ts;

    public ActivityRecordListParams(String babyOid) {
        this.baby_oid = babyOid;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setStart_dts(double start_dts) {
        this.start_dts = start_dts;
    }

    public void setEnd_dts(double end_dts) {
        this.end_dts = end_dts;
    }

    public void setNext_id(String next_id) {
        this.next_id = next_id;
    }

    public void setNext_ts(double next_ts) {
        this.next_ts = next_ts;
    }
}

package obvetra.application.evvolin.backend.model;

/**
 * Query of POST /v1/activity/simple_list: a baby's records within start_dts..end_dts (epoch
 * seconds), at most size of them.
 */
public class SimpleActivityRecordListParams {
    String baby_oid;
    Double start_dts;
    Double end_dts;
    Integer size;

    public SimpleActivityRecordListParams(String babyOid, double startDts, double endDts, int size) {
        this.baby_oid = babyOid;
        this.start_dts = startDts;
        this.end_dts = endDts;
        this.size = size;
    }
}

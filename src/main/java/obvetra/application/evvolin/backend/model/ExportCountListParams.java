package obvetra.application.evvolin.backend.model;

/**
 * Body of POST /v1/export/count_list: which months of a baby's data of one kind exist, counted in
 * the given time zone.
 */
public class ExportCountListParams {
    String baby_oid;
    ExportCountListDataType type;
    String timezone;

    public ExportCountListParams(String babyOid, ExportCountListDataType type, String timezone) {
        this.baby_oid = babyOid;
        this.type = type;
        this.timezone = timezone;
    }

    public enum ExportCountListDataType {
        ACTIVITY,
        STAT,
        DIARY
    }
}

package obvetra.application.evvolin.backend.model;

/**
 * A diary entry as the server returns it, with its last update time (epoch seconds).
 */
public class DiaryRecordResult extends DiaryRecord {
    Double updated_at;

    public Double getUpdated_at() {
        return updated_at;
    }

    public DiaryRecord toDiaryRecord() {
        DiaryRecord record = new DiaryRecord();
        record._id = _id;
        record.baby_oid = baby_oid;
        record.date = date;
        record.desc = desc;
        record.shared_scope = shared_scope;
        record.share_type = share_type;
        record.growth = growth;
        record.images = images;
        return record;
    }
}

package obvetra.application.evvolin.backend.model;

/**
 * Body of POST /v1/activity/bulk: records to insert, update and delete for one baby in one
 * request. Slots of the arrays may be null.
 */
public class BulkActivityRecords {
    String baby_oid;
    ActivityRecord[] insert;
    ActivityRecord[] update;
    DeleteActivityRecordInfo[] delete;

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public void setInsert(ActivityRecord[] insert) {
        this.insert = insert;
    }

    public void setUpdate(ActivityRecord[] update) {
        this.update = update;
    }

    public void setDelete(DeleteActivityRecordInfo[] delete) {
        this.delete = delete;
    }

    /**
     * A record to delete, with the updated_at the client last saw.
     */
    public static class DeleteActivityRecordInfo {
        String _id;
        Double updated_at;

        public DeleteActivityRecordInfo(String _id, double updated_at) {
            this._id = _id;
            this.updated_at = updated_at;
        }
    }
}

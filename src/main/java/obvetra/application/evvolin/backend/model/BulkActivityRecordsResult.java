package obvetra.application.evvolin.backend.model;

import com.google.gson.Gson;

/**
 * Outcome of a bulk request: the stored records for the inserted and updated ones (inserted
 * records echo their temp_id next to the new _id) and the ids that were deleted.
 */
public class BulkActivityRecordsResult {
    ActivityRecordResult[] insert;
    ActivityRecordResult[] update;
    String[] delete;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

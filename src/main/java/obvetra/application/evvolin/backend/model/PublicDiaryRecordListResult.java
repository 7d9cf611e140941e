package obvetra.application.evvolin.backend.model;

import com.google.gson.Gson;

/**
 * One page of the public diary feed. next_key asks for the following page; null on the last page.
 */
public class PublicDiaryRecordListResult {
    PublicDiaryRecordResult[] list;
    String next_key;

    public String getNextId() {
        return next_key;
    }

    public PublicDiaryRecordResult[] getPublicDiaries() {
        return (list != null) ? list : new PublicDiaryRecordResult[0];
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

package obvetra.application.evvolin.backend.model;

import com.google.gson.Gson;

/**
 * One page of diary entries, newest first. next_key asks for the following page; null on the last
 * page.
 */
public class DiaryRecordListResult {
    DiaryRecordResult[] list;
    String next_key;

    public String getNextId() {
        return next_key;
    }

    public DiaryRecordResult[] getDiaryRecordResults() {
        return (list != null) ? list : new DiaryRecordResult[0];
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

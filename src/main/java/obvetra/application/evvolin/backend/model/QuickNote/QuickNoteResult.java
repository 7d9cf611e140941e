package obvetra.application.evvolin.backend.model.QuickNote;

import com.google.gson.Gson;

/**
 * A quick note as the server stores it; times are epoch seconds.
 */
public class QuickNoteResult {
    String _id;
    String content;
    Double created_at;
    Double updated_at;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

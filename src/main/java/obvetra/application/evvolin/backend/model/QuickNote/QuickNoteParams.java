package obvetra.application.evvolin.backend.model.QuickNote;

/**
 * Body of PUT /v1/quicknote: the note's id and its new content.
 */
public class QuickNoteParams {
    String _id;
    String content;

    public QuickNoteParams(String _id, String content) {
        this._id = _id;
        this.content = content;
    }
}

package obvetra.application.evvolin.backend.model.Thread;

/**
 * Body of POST/PUT /v1/thread: content, tag ids and uploaded image ids.
 */
public class UploadThreadParams {
    String content;
    String[] tags;
    String[] images;

    public UploadThreadParams(String content, String[] tags, String[] images) {
        this.content = content;
        this.tags = tags;
        this.images = images;
    }
}

package obvetra.application.evvolin.backend.model.Thread;

/**
 * Board tag. MyTag is one of the caller's own lists (thread, comment, like) with its item count;
 * its id is sent as mine_type.
 */
public class Tag {
    String _id;
    String name;

    public String get_id() {
        return _id;
    }

    public static class MyTag extends Tag {
        int count;

        public MyTag(String _id, String name, int count) {
            this._id = _id;
            this.name = name;
            this.count = count;
        }
    }
}

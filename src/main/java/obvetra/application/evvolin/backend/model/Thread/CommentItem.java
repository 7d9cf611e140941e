package obvetra.application.evvolin.backend.model.Thread;

/**
 * A comment of a thread. parent_oid is set on replies; status as for threads; created_at is epoch
 * seconds.
 */
public class CommentItem {
    String _id;
    String thread_oid;
    String parent_oid;
    String content;
    String nickname;
    int status;
    int reply_count;
    Double created_at;
}

package obvetra.application.evvolin.backend.model.Thread;

/**
 * Thread summary in a list. status: 0 ok, 10 deleted, 20 blocked by user, 30 blocked by manager;
 * created_at is epoch seconds.
 */
public class ThreadList {
    String _id;
    String content;
    String[] tags;
    String nickname;
    String[] images;
    int like_count;
    int comment_count;
    int status;
    Double created_at;
}

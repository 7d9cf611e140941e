package obvetra.application.evvolin.backend.model.Thread;

/**
 * One page of replies; next is the start of the following page.
 */
public class CommentReplyListResult {
    CommentReply[] list;
    int next;

    public void setList(CommentReply[] list) {
        this.list = list;
    }

    public void setNext(int next) {
        this.next = next;
    }
}

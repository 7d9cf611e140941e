package obvetra.application.evvolin.backend.model.Thread;

/**
 * One page of comments; next is the start of the following page.
 */
public class CommentListResult {
    CommentItem[] list;
    int next;

    public void setList(CommentItem[] list) {
        this.list = list;
    }

    public void setNext(int next) {
        this.next = next;
    }
}

package obvetra.application.evvolin.backend.model.Thread;

/**
 * One page of threads for the given tags; next is the start of the following page.
 */
public class ThreadListResult {
    Tag[] tags;
    ThreadList[] list;
    int next;

    public void setTags(Tag[] tags) {
        this.tags = tags;
    }

    public void setList(ThreadList[] list) {
        this.list = list;
    }

    public void setNext(int next) {
        this.next = next;
    }
}

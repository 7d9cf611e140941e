package obvetra.application.evvolin.backend.model.Thread;

/**
 * A whole thread, with whether the caller likes it and whether the caller wrote it.
 */
public class ThreadItem extends ThreadList {
    boolean liked;
    boolean mine;
}

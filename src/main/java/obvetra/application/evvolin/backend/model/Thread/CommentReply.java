package obvetra.application.evvolin.backend.model.Thread;

/**
 * A reply to a comment.
 */
public class CommentReply extends CommentItem {
}

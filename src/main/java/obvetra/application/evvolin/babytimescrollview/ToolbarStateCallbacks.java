package obvetra.application.evvolin.babytimescrollview;

/**
 * Lets a page ask its host whether the toolbar is currently hidden.
 */
public interface ToolbarStateCallbacks {

    boolean isToolbarHidden();
}

package obvetra.application.evvolin.babytimescrollview;

/**
 * Receives the scroll changes of an ObservableScrollView, e.g. to hide or show a toolbar.
 */
public interface ObservableScrollViewCallbacks {

    /**
     * Called on every scroll change with the new and the previous vertical scroll position.
     */
    void onScrollChanged(int scrollY, int oldScrollY);
}

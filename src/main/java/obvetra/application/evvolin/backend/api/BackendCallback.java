package obvetra.application.evvolin.backend.api;

/**
 * Called once on the worker thread of an *InBackground helper: data on success, error otherwise.
 */
public interface BackendCallback<T> {
    void done(T data, BackendError error);
}

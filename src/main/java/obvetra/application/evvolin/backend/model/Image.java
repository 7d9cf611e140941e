package obvetra.application.evvolin.backend.model;

/**
 * Reference to an image stored on the server. The size types are the last path segment of
 * /v1/image/{id}/{size}.
 */
public class Image {
    public static final String SIZE_TYPE_SMALL = "small";
    public static final String SIZE_TYPE_MIDDLE = "middle";

    String _id;

    public String get_id() {
        return _id;
    }
}

package obvetra.application.evvolin.model;

/**
 * The picture of a record: a local file that still has to be uploaded and/or the id of the image
 * on the server.
 */
public class ImageInfo {
    private final String localImagePath;
    private final String serverImageId;

    public ImageInfo(String localImagePath, String serverImageId) {
        this.localImagePath = localImagePath;
        this.serverImageId = serverImageId;
    }

    public boolean isSeverImage() {
        return serverImageId != null && serverImageId.length() > 0;
    }

    public String getServerImageId() {
        return serverImageId;
    }

    public String getLocalImagePath() {
        return localImagePath;
    }
}

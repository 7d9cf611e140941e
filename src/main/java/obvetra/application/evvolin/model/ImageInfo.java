package obvetra.application.evvolin.model;

import android.text.TextUtils;

/**
 * Picture of a record being edited: a local file picked on the device, a server image id, or
 * both once a picked file has been uploaded.
 */
public class ImageInfo {

    private String localImagePath;
    private String serverImageId;

    public ImageInfo(String localImagePath, String serverImageId) {
        this.localImagePath = localImagePath;
        this.serverImageId = serverImageId;
    }

    public String getLocalImagePath() {
        return localImagePath;
    }

    public String getServerImageId() {
        return serverImageId;
    }

    public boolean isSeverImage() {
        return !TextUtils.isEmpty(serverImageId);
    }
}

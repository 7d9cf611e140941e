package evvolin.imagepicker.model;

import java.util.List;

/**
 * One image folder: its name and absolute path, the newest image as cover and all its images.
 */
public class Gallery {

    public String name;
    public String path;
    public ImageFile cover;
    public List<ImageFile> images;

    public Gallery(String name, String path) {
        this.name = name;
        this.path = path;
    }
}

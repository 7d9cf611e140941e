package evvolin.imagepicker.model;

/**
 * One image row of MediaStore: file path, display name and the time it was added (seconds).
 */
public class ImageFile {

    public String path;
    public String name;
    public long create_time;

    public ImageFile(String path, String name, long dateAdded) {
        this.path = path;
        this.name = name;
        this.create_time = dateAdded;
    }

    public ImageFile(ImageFile imageFile) {
        this.path = imageFile.path;
        this.name = imageFile.name;
        this.create_time = imageFile.create_time;
    }

    @Override
    public String toString() {
        return "ImageFile{path=" + path + ", name=" + name + ", create_time=" + create_time + "}";
    }
}

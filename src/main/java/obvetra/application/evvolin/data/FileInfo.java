/*
 * Describes one entry of a file list: a file, a folder or the row leading to the parent folder.
 * All its fields are final and set once by the constructor. Items sort by name alone.
 */
package obvetra.application.evvolin.data;

/**
 * One row of the file chooser: a file, a folder or the parent-folder row. Sorts by name, ignoring
 * case.
 */
public class FileInfo implements Comparable<FileInfo> {
    private final String name;
    private final String type;
    private final String subtitle;
    private final String path;
    private final boolean folder;
    private final boolean parent;
    private final long lastModified;

    public FileInfo(String name, String type, String subtitle, String path, boolean isFolder, boolean isParent,
                    long lastModified) {
        this.name = name;
        this.type = type;
        this.subtitle = subtitle;
        this.path = path;
        this.folder = isFolder;
        this.parent = isParent;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getPath() {
        return path;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isParent() {
        return parent;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * Sorting uses only the name, so folders and the parent row are mixed in with files; e.g.
     * "apple" comes before "Banana", and "Docs" equals "docs". A null name on either side throws
     * NullPointerException.
     */
    @Override
    public int compareTo(FileInfo other) {
        return name.compareToIgnoreCase(other.name);
    }
}

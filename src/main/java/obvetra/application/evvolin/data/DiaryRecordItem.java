/*
 * Holds one growth-diary entry as a plain mutable bean, filled through its setters: the date,
 * sharing settings, three measurements, each with its own unit, the diary text and the images. It
 * is Serializable with a fixed version id, so the whole object can be written and read back as one
 * value. A new item starts with no row id, family sharing and the share type B.
 */
package obvetra.application.evvolin.data;

import java.io.Serializable;

/**
 * One row of the local growth-diary table (see DiaryDatabaseHelper). growth is the diary text;
 * imageNum is -100 for an exported local image, 1 for one server image (imageId) and above 1 when
 * images holds the JSON list [{"_id": ...}].
 */
public class DiaryRecordItem implements Serializable {
    /**
     * Fixed version id, so serialized entries stay readable after recompiling.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 until setId is called; setId is the only setter of rowId.
     */
    private long rowId = -1;
    private String diaryId;
    private String babyId;
    private long dateMillis;
    /**
     * Default scope for an entry that never sets one.
     */
    private String sharedScope = "family";
    /**
     * Default share type B, which the getter documents.
     */
    private String shareType = "B";
    /**
     * Each measurement has its own unit field, and nothing here converts between units, so a value
     * and its unit must be changed together.
     */
    private float head;
    private String headSizeUnit;
    private float weight;
    private String weightUnit;
    private float height;
    private String heightUnit;
    private String growth;
    private String imageId;
    /**
     * Starts at 0 for a new item.
     */
    private long imageNum;
    private String images;
    private int dirty;
    private long updatedAt;

    public long getRowId() {
        return rowId;
    }

    public void setId(long rowId) {
        this.rowId = rowId;
    }

    public String getDiaryId() {
        return diaryId;
    }

    public void setDiaryId(String diaryId) {
        this.diaryId = diaryId;
    }

    public String getBabyId() {
        return babyId;
    }

    public void setBabyId(String babyId) {
        this.babyId = babyId;
    }

    public long getDateMillis() {
        return dateMillis;
    }

    public void setDateMillis(long dateMillis) {
        this.dateMillis = dateMillis;
    }

    /** public or family */
    public String getSharedScope() {
        return sharedScope;
    }

    public void setSharedScope(String sharedScope) {
        this.sharedScope = sharedScope;
    }

    /** T text only, I image only, B both */
    public String getShareType() {
        return shareType;
    }

    public void setShareType(String shareType) {
        this.shareType = shareType;
    }

    public float getHead() {
        return head;
    }

    public void setHead(float head) {
        this.head = head;
    }

    public String getHeadSizeUnit() {
        return headSizeUnit;
    }

    public void setHeadSizeUnit(String headSizeUnit) {
        this.headSizeUnit = headSizeUnit;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public String getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(String weightUnit) {
        this.weightUnit = weightUnit;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public String getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(String heightUnit) {
        this.heightUnit = heightUnit;
    }

    public String getGrowth() {
        return growth;
    }

    public void setGrowth(String growth) {
        this.growth = growth;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public long getImageNum() {
        return imageNum;
    }

    /**
     * Must agree with imageId and images as the class comment describes; this setter checks
     * neither.
     */
    public void setImageNum(long imageNum) {
        this.imageNum = imageNum;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public int getDirty() {
        return dirty;
    }

    /**
     * Stored as given; no method of this class reads or sets it.
     */
    public void setDirty(int dirty) {
        this.dirty = dirty;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}

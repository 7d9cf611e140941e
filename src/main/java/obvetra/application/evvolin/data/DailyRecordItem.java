/*
 * Holds one logged baby activity as a plain mutable bean that is filled field by field through its
 * setters. The three-argument constructor starts an entry as a zero-length interval at one moment,
 * and clone() gives an independent copy to edit. Amount and unit are set together, while the
 * standard-unit amounts are set apart and nothing here converts between them. The class is
 * Serializable with a fixed version id, so the whole object can be written and read back as one
 * value.
 */
package obvetra.application.evvolin.data;

import java.io.Serializable;

/**
 * One row of the local activity table (see ActivityRecordDatabaseHelper). Times are epoch millis,
 * spent times are minutes: spentTime is the left side and spentTime2 the right side for breast
 * feeding and pumping, otherwise spentTime is the whole duration. Amounts are kept in volumeUnit,
 * the *Std values in the standard unit (ml).
 */
public class DailyRecordItem implements Serializable, Cloneable {
    /**
     * Fixed version id: serialized data stays readable after recompiling, and fields added later
     * are read back with their default values.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 until setId gives it a row id, so -1 marks an item that has none yet.
     */
    private long id = -1;
    private String babyId;
    private String activityId;
    private String tempId;
    private String type;
    private long millis;
    private long endMillis;
    private int spentTime;
    private int spentTime2;
    /**
     * Default kept for any item whose position is never set.
     */
    private String position = "U";
    private float amount;
    private String volumeUnit;
    private float amountStd;
    private float leftAmount;
    private float leftAmountStd;
    private float rightAmount;
    private float rightAmountStd;
    private String itemName;
    private String memo;
    private String imageId;
    private String waste;
    private String pooColor;
    private String sleep;
    private String targetDate;
    private String hospitalDetails;
    private String secondInfo;
    private int dirty;
    private long updatedAt;

    public DailyRecordItem() {
    }

    /**
     * endMillis starts equal to millis, so a new entry spans zero minutes until an end time is
     * set; e.g. millis 1000 gives endMillis 1000.
     */
    public DailyRecordItem(String babyId, String type, long millis) {
        this.babyId = babyId;
        this.type = type;
        this.millis = millis;
        this.endMillis = millis;
    }

    /**
     * Object.clone makes a shallow copy, and it does not throw here because the class implements
     * Cloneable.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Every field is a primitive or an immutable String, so changing a field of the copy
        // leaves the original as it was.
        return super.clone();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBabyId() {
        return babyId;
    }

    public void setBabyId(String babyId) {
        this.babyId = babyId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getTempId() {
        return tempId;
    }

    public void setTempId(String tempId) {
        this.tempId = tempId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getMillis() {
        return millis;
    }

    public void setMillis(long millis) {
        this.millis = millis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    public int getSpentTime() {
        return spentTime;
    }

    public void setSpentTime(int spentTime) {
        this.spentTime = spentTime;
    }

    public int getSpentTime2() {
        return spentTime2;
    }

    public void setSpentTime2(int spentTime2) {
        this.spentTime2 = spentTime2;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public float getAmount() {
        return amount;
    }

    public String getVolumeUnit() {
        return volumeUnit;
    }

    /**
     * Amount and its unit are only written together, so the number is never left paired with the
     * unit of an earlier value.
     */
    public void setAmountWithUnit(float amount, String volumeUnit) {
        this.amount = amount;
        this.volumeUnit = volumeUnit;
    }

    public float getAmountStd() {
        return amountStd;
    }

    /**
     * Set by the caller on its own: nothing in this class converts amount into amountStd, so the
     * caller must keep both in step.
     */
    public void setAmountStd(float amountStd) {
        this.amountStd = amountStd;
    }

    public float getLeftAmount() {
        return leftAmount;
    }

    /**
     * Like setLeftAmountStd and the right-side setters, this does not touch the total amount or
     * the other side.
     */
    public void setLeftAmount(float leftAmount) {
        this.leftAmount = leftAmount;
    }

    public float getLeftAmountStd() {
        return leftAmountStd;
    }

    public void setLeftAmountStd(float leftAmountStd) {
        this.leftAmountStd = leftAmountStd;
    }

    public float getRightAmount() {
        return rightAmount;
    }

    public void setRightAmount(float rightAmount) {
        this.rightAmount = rightAmount;
    }

    public float getRightAmountStd() {
        return rightAmountStd;
    }

    public void setRightAmountStd(float rightAmountStd) {
        this.rightAmountStd = rightAmountStd;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    /** Diaper type: pee, poo or both. */
    public String getWaste() {
        return waste;
    }

    public void setWaste(String waste) {
        this.waste = waste;
    }

    public String getPooColor() {
        return pooColor;
    }

    public void setPooColor(String pooColor) {
        this.pooColor = pooColor;
    }

    /** Sleep type: day or night. */
    public String getSleep() {
        return sleep;
    }

    public void setSleep(String sleep) {
        this.sleep = sleep;
    }

    public String getTargetDate() {
        return targetDate;
    }

    public void setTargetDate(String targetDate) {
        this.targetDate = targetDate;
    }

    /** OptionHospital as JSON. */
    public String getHospitalDetails() {
        return hospitalDetails;
    }

    public void setHospitalDetails(String hospitalDetails) {
        this.hospitalDetails = hospitalDetails;
    }

    public String getSecondInfo() {
        return secondInfo;
    }

    public void setSecondInfo(String secondInfo) {
        this.secondInfo = secondInfo;
    }

    public int getDirty() {
        return dirty;
    }

    /**
     * Stored and returned as given; no method of this class sets or checks it.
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

/*
 * Holds one vaccine-dose row as a plain value. The constructor fixes the baby, schedule, vaccine,
 * dose index, shot time, row id and update time, and only status, memo and alarm time can change
 * afterwards. equalVaccine compares two rows by content, so a row read back from storage can be
 * matched against an edited copy even when their row ids or update times differ.
 */
package obvetra.application.evvolin.data.vaccine;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * One row of the local vaccine table (see VaccineDatabaseHelper): the state of one dose (index) of
 * one vaccine of a schedule (vaccine list) for a baby. Times are epoch millis.
 */
public class VaccineRecordItem implements Serializable {
    /**
     * Pinned so the serialized form does not depend on the default id the compiler would compute
     * from the class shape.
     */
    private static final long serialVersionUID = 1L;

    private long rowId;
    private String baby_oid;
    private String vaccine_listId;
    private String vaccine_id;
    private int index;
    private String status;
    private String memo;
    private long shotMillis;
    private long alarmMillis;
    private long updatedAt;

    public VaccineRecordItem(long rowId, String babyOid, String vaccineListId, String vaccineId, int vaccineIndex,
                             String status, String memo, long shotMillis, long alarmMillis, long updatedAtMillis) {
        this.rowId = rowId;
        this.baby_oid = babyOid;
        this.vaccine_listId = vaccineListId;
        this.vaccine_id = vaccineId;
        this.index = vaccineIndex;
        this.status = status;
        this.memo = memo;
        this.shotMillis = shotMillis;
        this.alarmMillis = alarmMillis;
        this.updatedAt = updatedAtMillis;
    }

    public long getRowId() {
        return rowId;
    }

    public String getBaby_oid() {
        return baby_oid;
    }

    public String getVaccine_listId() {
        return vaccine_listId;
    }

    public String getVaccine_id() {
        return vaccine_id;
    }

    public int getIndex() {
        return index;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public long getShotMillis() {
        return shotMillis;
    }

    public long getAlarmMillis() {
        return alarmMillis;
    }

    public void setAlarmMillis(long alarmMillis) {
        this.alarmMillis = alarmMillis;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Same dose with the same status, memo and times; row id and update time are not compared.
     */
    public boolean equalVaccine(VaccineRecordItem other) {
        // TextUtils.equals treats two null strings as equal, so rows with no memo or status still
        // match, and a null other gives false. Times are compared exactly, so an alarm moved by
        // one millisecond makes a different row.
        return other != null
                && TextUtils.equals(baby_oid, other.baby_oid)
                && TextUtils.equals(vaccine_listId, other.vaccine_listId)
                && TextUtils.equals(vaccine_id, other.vaccine_id)
                && index == other.index
                && TextUtils.equals(status, other.status)
                && TextUtils.equals(memo, other.memo)
                && shotMillis == other.shotMillis
                && alarmMillis == other.alarmMillis;
    }
}

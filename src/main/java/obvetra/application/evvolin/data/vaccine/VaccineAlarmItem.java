/*
 * Holds one vaccine reminder that is turned to and from JSON with Gson. It is built from a dose
 * record or empty, and then filled in through setters. toString gives the same JSON form.
 */
package obvetra.application.evvolin.data.vaccine;

import com.google.gson.Gson;

/**
 * A scheduled vaccine reminder. Stored with Gson (field names are the JSON keys).
 */
public class VaccineAlarmItem {
    /**
     * Renaming any field changes its JSON key, and reminders stored under the old key would no
     * longer read back.
     */
    private String baby_id;
    private String vaccine_id;
    private String vaccine_name;
    private int index;
    private int totalIndex;
    private long alarmMillis;

    /**
     * Empty constructor, which lets Gson create the object before it fills in the fields.
     */
    public VaccineAlarmItem() {
    }

    /**
     * Copies only the baby, vaccine, dose index and alarm time; vaccine_name stays null and
     * totalIndex stays 0 until their setters are called.
     */
    public VaccineAlarmItem(VaccineRecordItem record) {
        this.baby_id = record.getBaby_oid();
        this.vaccine_id = record.getVaccine_id();
        this.index = record.getIndex();
        this.alarmMillis = record.getAlarmMillis();
    }

    public String getBaby_id() {
        return baby_id;
    }

    public void setBaby_id(String baby_id) {
        this.baby_id = baby_id;
    }

    public String getVaccine_id() {
        return vaccine_id;
    }

    public void setVaccine_id(String vaccine_id) {
        this.vaccine_id = vaccine_id;
    }

    public String getVaccine_name() {
        return vaccine_name;
    }

    public void setVaccine_name(String vaccine_name) {
        this.vaccine_name = vaccine_name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getTotalIndex() {
        return totalIndex;
    }

    public void setTotalIndex(int totalIndex) {
        this.totalIndex = totalIndex;
    }

    public long getAlarmMillis() {
        return alarmMillis;
    }

    /**
     * Returns the same Gson JSON that this class is stored as.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

package obvetra.application.evvolin.backend.model.Vaccine;

import com.google.gson.Gson;

/**
 * Server status of one vaccine dose of a baby. status is none, done or alarm; shot_millis,
 * alarm_millis and updated_at are epoch seconds despite their names.
 */
public class VaccineItemResult {
    String baby_oid;
    String vaccine_id;
    int vaccine_index;
    String status;
    String memo;
    double shot_millis;
    double alarm_millis;
    double updated_at;

    public String getBaby_oid() {
        return baby_oid;
    }

    public String getVaccine_id() {
        return vaccine_id;
    }

    public int getVaccine_index() {
        return vaccine_index;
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

    public double getShot_millis() {
        return shot_millis;
    }

    public double getAlarm_millis() {
        return alarm_millis;
    }

    public void setAlarm_millis(double alarm_millis) {
        this.alarm_millis = alarm_millis;
    }

    public double getUpdated_at() {
        return updated_at;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

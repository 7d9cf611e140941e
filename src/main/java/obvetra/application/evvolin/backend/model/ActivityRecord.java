/*
 * Plain data holder whose field names match the server's JSON keys, so Gson can write it into a
 * request and read it from a reply without any mapping code; toString prints that same JSON.
 */
package obvetra.application.evvolin.backend.model;

import com.google.gson.Gson;

/**
 * One activity record as the server stores it. Times are epoch seconds. The option object depends
 * on the type (OptionBreastFeeding, OptionSleep, OptionDiaper, OptionBath, OptionHospital).
 * Fields are boxed so values that were never set are left out of the JSON.
 */
public class ActivityRecord {
    String _id;
    String baby_oid;
    String type;
    Double started_at;
    Double ended_at;
    Double updated_at;
    String temp_id;
    String desc;
    /**
     * The runtime class depends on where the record came from: a typed Option object when built in
     * the app, or whatever Gson produced when the record was read from JSON.
     */
    Object option;
    Image[] images;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getBaby_oid() {
        return baby_oid;
    }

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * An unset start time reads as 0, so callers cannot tell it apart from a stored epoch 0; the
     * same holds for the end and update times.
     */
    public double getStarted_at() {
        return started_at == null ? 0 : started_at;
    }

    /**
     * Setting any value, even 0, fills the boxed field, so that value is written to the JSON.
     */
    public void setStarted_at(double started_at) {
        this.started_at = started_at;
    }

    public double getEnded_at() {
        return ended_at == null ? 0 : ended_at;
    }

    public void setEnded_at(double ended_at) {
        this.ended_at = ended_at;
    }

    public double getUpdated_at() {
        return updated_at == null ? 0 : updated_at;
    }

    public void setUpdated_at(double updated_at) {
        this.updated_at = updated_at;
    }

    public String getTemp_id() {
        return temp_id;
    }

    public void setTemp_id(String temp_id) {
        this.temp_id = temp_id;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Object getOption() {
        return option;
    }

    public void setOption(Object option) {
        this.option = option;
    }

    public Image[] getImages() {
        return images;
    }

    public void setImages(Image[] images) {
        this.images = images;
    }

    @Override
    public String toString() {
        // A new Gson is built on each call, so this is meant for logging rather than hot paths.
        return new Gson().toJson(this);
    }
}

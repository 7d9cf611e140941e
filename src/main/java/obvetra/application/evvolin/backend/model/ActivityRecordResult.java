/*
 * Converts a server reply into a plain ActivityRecord: every field is copied by hand, then the
 * option is given the class that getOptionClass picks for the record type.
 */
package obvetra.application.evvolin.backend.model;

import com.google.gson.Gson;

/**
 * A record as returned by the server. Gson reads its option as a plain map; toActivityRecord
 * turns it back into the Option class of the record type.
 */
public class ActivityRecordResult extends ActivityRecord {

    public ActivityRecord toActivityRecord() {
        ActivityRecord record = new ActivityRecord();
        record._id = _id;
        record.baby_oid = baby_oid;
        record.type = type;
        record.started_at = started_at;
        record.ended_at = ended_at;
        record.updated_at = updated_at;
        record.temp_id = temp_id;
        record.desc = desc;
        record.images = images;
        record.option = option;

        // An unknown type or a null option keeps the option exactly as it was read.
        Class<?> optionClass = getOptionClass(type);
        if (option != null && optionClass != null) {
            Gson gson = new Gson();
            // The object goes to a JSON tree and back, so its keys land on the class's fields; for
            // example, type "pumping" gives an OptionBreastFeeding.
            record.option = gson.fromJson(gson.toJsonTree(option), optionClass);
        }
        return record;
    }

    private static Class<?> getOptionClass(String type) {
        if ("breast_feeding".equals(type) || "pumping".equals(type)) {
            return OptionBreastFeeding.class;
        } else if ("sleep".equals(type)) {
            return OptionSleep.class;
        } else if ("diaper".equals(type)) {
            return OptionDiaper.class;
        } else if ("bath".equals(type)) {
            return OptionBath.class;
        } else if ("hospital".equals(type)) {
            return OptionHospital.class;
        }
        return null;
    }
}

package obvetra.application.evvolin.backend.model;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A baby as the server returns it: the profile plus its last update time (epoch seconds), the
 * caregivers related to it and its roles. timestamp is kept by the client (last server change seen
 * for this baby) and saved with the cached list.
 */
public class BabyProfileResult extends BabyProfile {
    double updated_at;
    Relation[] relations;
    Long[] roles;
    double timestamp;

    /**
     * Caregiver of the baby: relation mom, dad, family or sitter; diary permission writable,
     * read_only or no_permission.
     */
    public static class Relation {
        String user_oid;
        String nickname;
        String relation;
        String permission;

        public String getUser_oid() {
            return user_oid;
        }

        public String getNickname() {
            return nickname;
        }

        public String getRelation() {
            return relation;
        }

        public String getPermission() {
            return permission;
        }
    }

    public double getUpdated_at() {
        return updated_at;
    }

    public Relation[] getRelations() {
        return relations;
    }

    public Long[] getRoles() {
        return roles;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Start of the birthday in the current time zone, or 0 when no birthday is set.
     */
    public long getBirthMillisInCurrentTimezone() {
        return getMillisInCurrentTimezone(birthday);
    }

    /**
     * Start of the due date in the current time zone, or 0 when no due date is set.
     */
    public long getDueDateMillisInCurrentTimezone() {
        return getMillisInCurrentTimezone(due_date);
    }

    private static long getMillisInCurrentTimezone(String yyyyMMdd) {
        if (yyyyMMdd == null || yyyyMMdd.length() == 0) {
            return 0;
        }
        try {
            return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(yyyyMMdd).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public BabyProfileResult copyObject() {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(this), BabyProfileResult.class);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

/*
 * Holds a baby's profile in package-private fields with one getter and setter each;
 * BabyProfileResult in the same package reads these fields directly, and Gson uses the field names
 * as JSON keys.
 */
package obvetra.application.evvolin.backend.model;

/**
 * A baby as sent to the server. birthday and due_date are digit strings "yyyyMMdd" (compared as
 * numbers); sex is M, F or U; birth_weight is in birth_weight_unit.
 */
public class BabyProfile {
    String _id;
    String name;
    String birthday;
    String due_date;
    /**
     * A primitive, so it is false until set and is always written when Gson serializes the
     * profile, unlike the fields that can be null.
     */
    boolean was_born;
    String sex;
    /**
     * Boxed so that an unknown weight stays null; by default Gson leaves null fields out of its
     * JSON.
     */
    Float birth_weight;
    String birth_weight_unit;
    Image[] images;

    public String get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getDue_date() {
        return due_date;
    }

    public boolean isWas_born() {
        return was_born;
    }

    public String getSex() {
        return sex;
    }

    public Float getBirth_weight() {
        return birth_weight;
    }

    public String getBirth_weight_unit() {
        return birth_weight_unit;
    }

    public Image[] getImages() {
        return images;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setDue_date(String due_date) {
        this.due_date = due_date;
    }

    public void setWas_born(boolean was_born) {
        this.was_born = was_born;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setBirth_weight(Float birth_weight) {
        this.birth_weight = birth_weight;
    }

    public void setBirth_weight_unit(String birth_weight_unit) {
        this.birth_weight_unit = birth_weight_unit;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later changes to that array show up in this
     * profile.
     */
    public void setImages(Image[] images) {
        this.images = images;
    }
}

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
    boolean was_born;
    String sex;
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

    public void setImages(Image[] images) {
        this.images = images;
    }
}

package obvetra.application.evvolin.backend.model;

import com.google.gson.Gson;

import java.util.Date;

import obvetra.application.evvolin.backend.api.BackendUtil;

/**
 * One growth-diary entry as the server stores it. date is ISO 8601 text with offset;
 * shared_scope is public or family; share_type is T (text), I (image) or B (both). Only reference
 * fields, so a partly filled entry is sent without the unset keys.
 */
public class DiaryRecord {
    String _id;
    String baby_oid;
    String date;
    String desc;
    String shared_scope;
    String share_type;
    GrowthData growth;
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

    public String getDate() {
        return date;
    }

    public void setDateAsISO8601(Date date) {
        this.date = BackendUtil.getISO8601StringFromDate(date);
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getShared_scope() {
        return shared_scope;
    }

    public void setShared_scope(String shared_scope) {
        this.shared_scope = shared_scope;
    }

    public String getShare_type() {
        return share_type;
    }

    public void setShare_type(String share_type) {
        this.share_type = share_type;
    }

    public GrowthData getGrowth() {
        return growth;
    }

    public void setGrowth(GrowthData growth) {
        this.growth = growth;
    }

    public Image[] getImages() {
        return images;
    }

    public void setImages(Image[] images) {
        this.images = images;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

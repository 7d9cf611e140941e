package obvetra.application.evvolin.backend.model.Vaccine;

import obvetra.application.evvolin.data.vaccine.VaccineRecordItem;

/**
 * Body of POST /v1/vaccination, built from a local dose record (a VaccineListItem is one too).
 * Local millis are sent as epoch seconds.
 */
public class VaccineUpdateParams {
    String baby_oid;
    String vaccine_list_id;
    String vaccine_id;
    int vaccine_index;
    String status;
    String memo;
    double shot_millis;
    double alarm_millis;

    public VaccineUpdateParams(VaccineRecordItem item) {
        this.baby_oid = item.getBaby_oid();
        this.vaccine_list_id = item.getVaccine_listId();
        this.vaccine_id = item.getVaccine_id();
        this.vaccine_index = item.getIndex();
        this.status = item.getStatus();
        this.memo = item.getMemo();
        this.shot_millis = item.getShotMillis() / 1000.0;
        this.alarm_millis = item.getAlarmMillis() / 1000.0;
    }
}

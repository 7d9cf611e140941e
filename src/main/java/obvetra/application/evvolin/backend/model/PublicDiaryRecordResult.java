package obvetra.application.evvolin.backend.model;

/**
 * A shared diary entry of any baby, with the baby's display name and public id.
 */
public class PublicDiaryRecordResult extends DiaryRecordResult {
    String baby_name;
    String baby_gid;
}

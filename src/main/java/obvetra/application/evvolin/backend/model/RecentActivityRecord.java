package obvetra.application.evvolin.backend.model;

/**
 * Latest record of one filter in RecentActivityRecordResult.
 */
public class RecentActivityRecord extends ActivityRecordResult {
}

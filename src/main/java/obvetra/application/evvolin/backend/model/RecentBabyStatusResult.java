package obvetra.application.evvolin.backend.model;

/**
 * Change status of a baby's profile and relations; "CHANGED" when they changed after the given
 * timestamp.
 */
public class RecentBabyStatusResult extends RecentActivityStatusResult {
}

package obvetra.application.evvolin.backend.model;

/**
 * Invitation code issued for a baby: the code, its expiry (epoch seconds) and the relation it
 * grants.
 */
public class BabyShareCodeResult {
    String code;
    Double expired_at;
    String relation;
}

package obvetra.application.evvolin.backend.model;

/**
 * What an invitation code leads to: the baby, the inviting user and the relation it grants.
 */
public class BabyShareCodeCheckResult {
    String baby_oid;
    String baby_name;
    String inviter_nickname;
    String relation;
}

package obvetra.application.evvolin.backend.model;

/**
 * Body of PUT /v1/relation/update: new relation (mom, dad, family, sitter) and diary permission
 * (writable, read_only, no_permission) of one caregiver of a baby.
 */
public class UpdateRelationParams {
    String baby_oid;
    String user_oid;
    String relation;
    String permission;

    public UpdateRelationParams(String babyOid, String userOid, String relation, String permission) {
        this.baby_oid = babyOid;
        this.user_oid = userOid;
        this.relation = relation;
        this.permission = permission;
    }

    public String getBaby_oid() {
        return baby_oid;
    }
}

package obvetra.application.evvolin.backend.model;

/**
 * Body of POST /v1/growth/create: measurements of a baby on a date (ISO 8601 text).
 */
public class CreateGrowthParams {
    String baby_oid;
    String date;
    GrowthData growth;

    public CreateGrowthParams(String babyOid, String date, GrowthData growth) {
        this.baby_oid = babyOid;
        this.date = date;
        this.growth = growth;
    }
}

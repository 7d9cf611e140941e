package obvetra.application.evvolin.backend.model;

/**
 * Number of records of one month ("yyyy-MM").
 */
public class ExportCountListResult {
    String month;
    int count;

    public String getMonth() {
        return month;
    }

    public int getCount() {
        return count;
    }
}

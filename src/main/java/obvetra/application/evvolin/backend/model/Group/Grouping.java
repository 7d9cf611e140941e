/*
 * Holds a string identifier together with two start/end integer pairs, Chart and Summary, exposed
 * through plain getters and setters that do no validation.
 */
package obvetra.application.evvolin.backend.model.Group;

public class Grouping {
    String baby_oid;
    Chart chart;
    Summary summary;

    public String getBaby_oid() {
        return baby_oid;
    }

    public Chart getChart() {
        return chart;
    }

    public Summary getSummary() {
        return summary;
    }

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public void setChart(Chart chart) {
        this.chart = chart;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    /**
     * Chart and Summary are separate nested types with identical fields, so a range of one kind
     * cannot be set in the other's slot; neither checks that start precedes end.
     */
    public static class Chart{

        int start;
        int end;

        public Chart(int start, int end){
            this.start = start;
            this.end = end;
        }

    }

    public static class Summary{

        int start;
        int end;

        public Summary(int start, int end){
            this.start = start;
            this.end = end;
        }

    }

}

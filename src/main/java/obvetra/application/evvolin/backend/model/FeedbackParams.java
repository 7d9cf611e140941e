package obvetra.application.evvolin.backend.model;

/**
 * Body of POST /v1/feedback: a rating from 1 to 5 for a report type (e.g. "grouping"), with an
 * optional comment in etc.
 */
public class FeedbackParams {
    String user_oid;
    String type;
    Integer opinion;
    String etc;

    public void setUser_oid(String user_oid) {
        this.user_oid = user_oid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOpinion(int opinion) {
        this.opinion = opinion;
    }

    public void setEtc(String etc) {
        this.etc = etc;
    }
}

package obvetra.application.evvolin.backend.model;

import java.util.Date;

/**
 * Option of sleep records: sleep type "night" or "day", duration in seconds and the end of the
 * nap. The end is kept as epoch seconds so the JSON does not depend on Gson's date format.
 */
public class OptionSleep {
    String sleep_type;
    Long duration;
    Double nap_ended_at;

    public OptionSleep(String sleepType, long duration, Date napEndedAt) {
        this.sleep_type = sleepType;
        this.duration = duration;
        if (napEndedAt != null) {
            this.nap_ended_at = napEndedAt.getTime() / 1000.0;
        }
    }

    public String getSleep_type() {
        return sleep_type;
    }

    public Long getDuration() {
        return duration;
    }

    public Double getNap_ended_at() {
        return nap_ended_at;
    }
}

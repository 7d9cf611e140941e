package obvetra.application.evvolin.backend.model.Group;

import java.util.HashMap;

import obvetra.application.evvolin.backend.model.Summary;

/**
 * Reply of POST /v1/grouping/weight: the baby's weight per day since birth (kg) next to its peer
 * group's average, the group's title and gender, the baby's total number of records and feeding
 * type, and the 7-day summaries of group and baby ending at summary_base_day.
 */
public class GroupingResult {
    HashMap<Integer, Float> baby_chart;
    HashMap<Integer, Float> group_chart;
    String group_title;
    String gender;
    long total_activities;
    String feeding_type;
    Summary group_summary;
    Summary baby_summary;
    int summary_base_day;
    int summary_duration;

    public HashMap<Integer, Float> getBaby_chart() {
        return baby_chart;
    }

    public HashMap<Integer, Float> getGroup_chart() {
        return group_chart;
    }

    public String getGroup_title() {
        return group_title;
    }

    public String getGender() {
        return gender;
    }

    public long getTotal_activities() {
        return total_activities;
    }

    public String getFeeding_type() {
        return feeding_type;
    }

    public Summary getGroup_summary() {
        return group_summary;
    }

    public Summary getBaby_summary() {
        return baby_summary;
    }

    public int getSummary_base_day() {
        return summary_base_day;
    }

    public int getSummary_duration() {
        return summary_duration;
    }
}

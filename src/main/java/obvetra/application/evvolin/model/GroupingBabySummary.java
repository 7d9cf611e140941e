/*
 * Immutable holder for one peer-group comparison. It bundles the feeding type, two weight charts
 * keyed by day of age, the group title and gender, an activity total, and the baby and group
 * summaries with the day window they cover. The constructor only stores its arguments, and each
 * getter returns the stored value. The two maps are handed out as the same objects that were
 * passed in, so changes a caller makes to them show through every later getter.
 */
package obvetra.application.evvolin.model;

import java.util.HashMap;

import obvetra.application.evvolin.backend.model.Summary;
import obvetra.application.evvolin.data.SummaryHelper;

/**
 * The growth report of a baby against its peer group: weight by day of age (day 1 = birth) for the
 * baby and the group average, and the feeding, sleep and diaper summaries of the days
 * summaryBaseDay - summaryDuration .. summaryBaseDay.
 */
public class GroupingBabySummary {
    private final SummaryHelper.FeedingType feedingType;
    /**
     * Weight by day of age for this baby; for example, key 1 holds the birth weight, since day 1
     * is birth.
     */
    private final HashMap<Integer, Float> babyChart;
    /**
     * Uses the same day keys as babyChart but holds the group average, so one day can be looked up
     * in both maps to compare.
     */
    private final HashMap<Integer, Float> groupingChart;
    private final String groupTitle;
    private final String gender;
    private final long evvoLinTotalActivities;
    /**
     * Covers the same day window as babySummary, so the two can be compared field by field.
     */
    private final Summary groupingSummary;
    private final Summary babySummary;
    /**
     * The summaries span summaryBaseDay - summaryDuration through summaryBaseDay; for example,
     * base 30 and duration 7 give days 23 to 30.
     */
    private final int summaryBaseDay;
    private final int summaryDuration;

    public GroupingBabySummary(SummaryHelper.FeedingType feedingType,
                               HashMap<Integer, Float> babyChart,
                               HashMap<Integer, Float> groupingChart,
                               String groupTitle,
                               String gender,
                               long evvoLinTotalActivities,
                               Summary groupingSummary,
                               Summary babySummary,
                               int summaryBaseDay,
                               int summaryDuration) {
        this.feedingType = feedingType;
        this.babyChart = babyChart;
        this.groupingChart = groupingChart;
        this.groupTitle = groupTitle;
        this.gender = gender;
        this.evvoLinTotalActivities = evvoLinTotalActivities;
        this.groupingSummary = groupingSummary;
        this.babySummary = babySummary;
        this.summaryBaseDay = summaryBaseDay;
        this.summaryDuration = summaryDuration;
    }

    public SummaryHelper.FeedingType getFeedingType() {
        return feedingType;
    }

    public HashMap<Integer, Float> getBabyChart() {
        return babyChart;
    }

    public HashMap<Integer, Float> getGroupingChart() {
        return groupingChart;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public String getGender() {
        return gender;
    }

    public long getEvvoLinTotalActivities() {
        return evvoLinTotalActivities;
    }

    public Summary getGroupingSummary() {
        return groupingSummary;
    }

    public Summary getBabySummary() {
        return babySummary;
    }

    public int getSummaryBaseDay() {
        return summaryBaseDay;
    }

    public int getSummaryDuration() {
        return summaryDuration;
    }
}

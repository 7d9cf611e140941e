package obvetra.application.evvolin.data;

import obvetra.application.evvolin.backend.model.Summary;

/**
 * Picks the feeding values of a grouping Summary that count for a feeding type: breast feeding and
 * pumped milk do not count for a formula-only baby, formula does not count for a breast-only baby.
 */
public class SummaryHelper {

    public enum FeedingType {
        ALL_BREASTFEEDING,
        ALL_DRIDMILK,
        MIXED
    }

    public static final FeedingType DEFAULT_FEEDING_TYPE = FeedingType.MIXED;

    public static float getBreastFeeding(Summary summary, FeedingType type) {
        return (type == FeedingType.ALL_DRIDMILK) ? 0f : summary.breast_feeding;
    }

    public static float getDriedMilk(Summary summary, FeedingType type) {
        return (type == FeedingType.ALL_BREASTFEEDING) ? 0f : summary.dried_milk;
    }

    public static float getPumpedMilk(Summary summary, FeedingType type) {
        return (type == FeedingType.ALL_DRIDMILK) ? 0f : summary.pumped_milk;
    }

    public static float getWeaning(Summary summary, FeedingType type) {
        return summary.weaning;
    }
}

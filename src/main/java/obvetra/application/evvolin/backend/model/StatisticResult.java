/*
 * Carries the statistic reply together with its request body, StatisticParams, and one nested stat
 * class per activity type whose public fields Gson fills from JSON keys of the same names.
 * StatisticParams is filled through setters, and its activity_type decides which stat class is the
 * T of the reply. Every stat field is a primitive, so a key missing from the reply reads as 0, and
 * each class's toString writes itself as JSON with a new Gson instance.
 */
package obvetra.application.evvolin.backend.model;

import com.google.gson.Gson;

import java.util.HashMap;

/**
 * Statistic of one activity type per interval, keyed by day "yyyyMMdd". T is the stat class of
 * the requested activity type. Durations are seconds; amounts are in the standard unit (ml, g).
 */
public class StatisticResult<T> {
    /**
     * Gson fills the values as T only when it is given the full generic type, for example through
     * a TypeToken; with the raw class it leaves each value a generic map. The field is null when
     * the reply has no statistic key.
     */
    HashMap<String, T> statistic;

    public HashMap<String, T> getStatistic() {
        return statistic;
    }

    @Override
    public String toString() {
        // Uses a new Gson on each call, so the output holds every non-null field, including the
        // whole map.
        return new Gson().toJson(this);
    }

    /**
     * Body of POST /v1/statistic. started_at / ended_at are epoch seconds; interval is "daily".
     */
    public static class StatisticParams {
        String baby_oid;
        String activity_type;
        /**
         * Boxed, so a time that is not set stays null and Gson leaves it out of the body; because
         * the setters take a primitive double, a time cannot be cleared back to null once set.
         */
        Double started_at;
        Double ended_at;
        String interval;

        public void setBaby_oid(String baby_oid) {
            this.baby_oid = baby_oid;
        }

        public String getActivity_type() {
            return activity_type;
        }

        public void setActivity_type(String activity_type) {
            this.activity_type = activity_type;
        }

        public void setStarted_at(double started_at) {
            this.started_at = started_at;
        }

        public void setEnded_at(double ended_at) {
            this.ended_at = ended_at;
        }

        public void setInterval(String interval) {
            this.interval = interval;
        }
    }

    /**
     * Counts and durations are kept apart for each breast, with the durations in seconds.
     */
    public static class BreastFeedingStat {
        public int count;
        public int count_left;
        public int count_right;
        public long duration_left;
        public long duration_right;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Gives both a duration in seconds and amounts per side next to an overall amount, so a
     * pumping day is described by time and by volume.
     */
    public static class PumpingStat {
        public int count;
        public long duration;
        public float amount_left;
        public float amount_right;
        public float amount;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public static class PumpedMilkStat {
        public int count;
        public float amount;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public static class DiaperStat {
        public int count;
        public int count_pee;
        public int count_poo;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Sleep is summed in seconds, split by the records' sleep type, day or night.
     */
    public static class SleepStat {
        public int count;
        public long duration_day;
        public long duration_night;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public static class WeaningStat {
        public int count;
        public float amount;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public static class DriedMilkStat {
        public int count;
        public float amount;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public static class PlayStat {
        public int count;
        public long duration;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public static class SnackStat {
        public int count;
        public float amount;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public static class MilkStat {
        public int count;
        public float amount;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public static class WaterStat {
        public int count;
        public float amount;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * All feeds of the day together: breast feeds by count, bottle and food by amount.
     */
    public static class TotalFeedingStat {
        public int count;
        public int breast_feeding_count;
        public float amount;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}

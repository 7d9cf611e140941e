/*
 * Holds one hunger alarm of a baby as an immutable value: every field is final and set once by the
 * constructor, and no setters exist. Only plain getters follow.
 */
package obvetra.application.evvolin.data.hungry;

/**
 * One scheduled hunger-status alarm of a baby (status as AlarmHungry's HUNGRY_STATUS_*).
 */
public class HungryAlarmItem {
    private final String babyId;
    private final String babyName;
    private final String fullnessId;
    private final int hungryStatus;
    private final long alarmMillis;
    private final long feedMillis;

    /**
     * The parameter order must match the field order: the alarm time is passed before the feeding
     * time, and both are longs, so swapping them would not fail to compile.
     */
    public HungryAlarmItem(String babyId, String babyName, String fullnessId, int hungryStatus, long alarmMillis,
                           long feedMillis) {
        this.babyId = babyId;
        this.babyName = babyName;
        this.fullnessId = fullnessId;
        this.hungryStatus = hungryStatus;
        this.alarmMillis = alarmMillis;
        this.feedMillis = feedMillis;
    }

    public String getBabyId() {
        return babyId;
    }

    public String getBabyName() {
        return babyName;
    }

    public String getFullnessId() {
        return fullnessId;
    }

    public int getHungryStatus() {
        return hungryStatus;
    }

    public long getAlarmMillis() {
        return alarmMillis;
    }

    public long getFeedMillis() {
        return feedMillis;
    }
}

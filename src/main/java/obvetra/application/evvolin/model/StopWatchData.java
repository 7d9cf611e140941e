package obvetra.application.evvolin.model;

/**
 * State of a stop watch as stored with Gson in "evvolin_pref_local". Times are epoch millis, spent
 * times are millis; status values are the subclasses' STATUS_* constants.
 */
public class StopWatchData {
    public String babyId;
    public String type;
    public String subType;
    public String subData;
    public String activityId;
    public String tempId;

    public int status;
    public int prevStatus;
    public int countOfPositionChange;

    public long startTime;
    public long endTime;
    public long lastResumeTime;
    public long spentTime;
    public long lastLeftResumeTime;
    public long lastRightResumeTime;
    public long leftSpentTime;
    public long rightSpentTime;
    public long lastBothResumeTime;
    public long bothSpentTime;
    public long keyIdOfDB;

    public boolean finishByReplacement;
    public boolean bothAtOnce;

    public StopWatchData() {
    }
}

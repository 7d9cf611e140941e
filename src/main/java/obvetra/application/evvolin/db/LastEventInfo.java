package obvetra.application.evvolin.db;

/**
 * The latest record of one kind, read from the local activity table. Times are epoch millis,
 * spentTime is in minutes (both sides added for breast feeding and pumping).
 */
public class LastEventInfo {
    /** Set when the row could not be read. */
    public static final int ERROR_CODE_READ_FAILED = -1;

    public long millis;
    public long endMillis;
    public int spentTime;
    /** Record type; for a waste row the diaper type (pee, poo, both), for a sleep row the sleep type (day, night). */
    public String type;
    public String position;
    public float amount;
    public String amountUnit;
    public String itemName;
    public int errorCode;

    public boolean hasError() {
        return errorCode == ERROR_CODE_READ_FAILED;
    }
}

/*
 * Holds what the widget shows for one baby, and Gson turns it to and from JSON. The setters fill
 * it in place of stored values. Today's bottle total is kept with its unit and only converted when
 * a text is built. getTotalAmountString and getTotalAmountStringSmall differ only in how the unit
 * is marked up.
 */
package obvetra.application.evvolin.widget;

import android.content.Context;

import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.db.LastEventInfo;

/**
 * What the home-screen widget shows for one baby, cached between refreshes (stored with Gson by
 * WidgetDataHelper). The last feed, sleep and waste infos are never null; pumping and medicine may
 * be. The nursing-bottle total is today's bottle amount in totalAmountUnitOfTodayNursingBottle.
 */
public class WidgetData {
    /**
     * Time of the latest bottle record, which is 0 when there is none.
     */
    private long updatedMillisOfTodayNursingBottle;
    /**
     * Stored in the unit of the next field, not in the unit of the settings.
     */
    private float totalAmountOfTodayNursingBottle;
    private String totalAmountUnitOfTodayNursingBottle;
    /**
     * Millisecond time stored by setLastFeedFullMillis.
     */
    private long lastFeedFullMillis;
    /**
     * Created with the object, so a new WidgetData already has these three infos before any setter
     * runs.
     */
    private LastEventInfo lastFeedTime = new LastEventInfo();
    private LastEventInfo lastSleepTime = new LastEventInfo();
    private LastEventInfo lastWasteTime = new LastEventInfo();
    /**
     * Has no initial value, so it stays null until a setter gives it one.
     */
    private LastEventInfo lastPumpingTime;
    private LastEventInfo lastMedicineTime;

    public long getUpdatedMillisOfTodayNursingBottle() {
        return updatedMillisOfTodayNursingBottle;
    }

    public String getTotalAmountUnitOfTodayNursingBottle() {
        return totalAmountUnitOfTodayNursingBottle;
    }

    /**
     * The amount and its unit are replaced together, so the conversion in the getters always reads
     * a matching pair.
     */
    public void setTodayNursingBottle(float totalAmount, String unit, long updatedMillis) {
        this.totalAmountOfTodayNursingBottle = totalAmount;
        this.totalAmountUnitOfTodayNursingBottle = unit;
        this.updatedMillisOfTodayNursingBottle = updatedMillis;
    }

    /** Today's bottle total in the unit of the settings, as HTML ("<b>120</b> ml"). */
    public String getTotalAmountString(Context context) {
        // The stored amount is converted from its stored unit into the settings unit and then
        // formatted; only the number is bold.
        float amount = UnitUtils.convertVolumeUnitValue(totalAmountOfTodayNursingBottle, totalAmountUnitOfTodayNursingBottle);
        return "<b>" + UnitUtils.getStringOfValueOfVolume(amount) + "</b> " + UnitUtils.getVolumeUnit(context);
    }

    /** Short form for the small widgets ("<b>120</b><small>ml</small>"). */
    public String getTotalAmountStringSmall(Context context) {
        // Same conversion as getTotalAmountString; the unit sits inside a small tag and no space
        // comes before it.
        float amount = UnitUtils.convertVolumeUnitValue(totalAmountOfTodayNursingBottle, totalAmountUnitOfTodayNursingBottle);
        return "<b>" + UnitUtils.getStringOfValueOfVolume(amount) + "</b><small>" + UnitUtils.getVolumeUnit(context) + "</small>";
    }

    public long getLastFeedFullMillis() {
        return lastFeedFullMillis;
    }

    public void setLastFeedFullMillis(long lastFeedFullMillis) {
        this.lastFeedFullMillis = lastFeedFullMillis;
    }

    public LastEventInfo getLastFeedTime() {
        return lastFeedTime;
    }

    public void setLastFeedTime(LastEventInfo lastFeedTime) {
        this.lastFeedTime = lastFeedTime;
    }

    public LastEventInfo getLastSleepTime() {
        return lastSleepTime;
    }

    public void setLastSleepTime(LastEventInfo lastSleepTime) {
        this.lastSleepTime = lastSleepTime;
    }

    public LastEventInfo getLastWasteTime() {
        return lastWasteTime;
    }

    public void setLastWasteTime(LastEventInfo lastWasteTime) {
        this.lastWasteTime = lastWasteTime;
    }

    public LastEventInfo getLastPumpingTime() {
        return lastPumpingTime;
    }

    public void setLastPumpingTime(LastEventInfo lastPumpingTime) {
        this.lastPumpingTime = lastPumpingTime;
    }

    public LastEventInfo getLastMedicineTime() {
        return lastMedicineTime;
    }

    public void setLastMedicineTime(LastEventInfo lastMedicineTime) {
        this.lastMedicineTime = lastMedicineTime;
    }
}

/*
 * Names the six kinds of "last info" rows and their display labels, and sets how many of them may
 * be chosen: at least 2, and at most 4 for the widget or all 6 otherwise.
 */
package obvetra.application.evvolin.db;

import android.content.Context;

import obvetra.application.evvolin.R;

/**
 * Row types of the "last info" lines on the home-screen widget.
 */
public class LastEventInfoHelper {
    /**
     * The type codes run from 1 to 6; any other value gets an empty label from
     * getStringByLastInfoTypeForWidget.
     */
    public static final int FEED_TYPE_2 = 1;
    public static final int FEED_AMOUNT = 2;
    public static final int DIAPER = 3;
    public static final int SLEEP = 4;
    public static final int PUMPING = 5;
    public static final int MEDICINE = 6;

    private static final int MAX_SIZE_FOR_WIDGET = 4;
    private static final int MIN_SIZE = 2;

    /**
     * With forWidget false the maximum is the length of getListOfWidget, so it grows with that
     * list (6 now).
     */
    public static int getMaxSizeOfTypes(Context context, boolean forWidget) {
        return forWidget ? MAX_SIZE_FOR_WIDGET : getListOfWidget().length;
    }

    public static int getMinSizeOfLastInfoTypes(Context context) {
        return MIN_SIZE;
    }

    /**
     * A new array is built on each call, so a caller may change it without affecting later calls.
     */
    public static int[] getListOfWidget() {
        return new int[]{FEED_TYPE_2, FEED_AMOUNT, DIAPER, SLEEP, PUMPING, MEDICINE};
    }

    public static String getStringByLastInfoTypeForWidget(Context context, int type) {
        switch (type) {
            case FEED_TYPE_2:
                return context.getString(R.string.feeding_food);
            case FEED_AMOUNT:
                return context.getString(R.string.last_info_feeding_amount);
            case DIAPER:
                return context.getString(R.string.diaper);
            case SLEEP:
                return context.getString(R.string.sleep);
            case PUMPING:
                return context.getString(R.string.mother_milk_pump);
            case MEDICINE:
                return context.getString(R.string.medicine);
            default:
                return "";
        }
    }
}

package obvetra.application.evvolin.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Stores the WidgetData of each baby as JSON in its own preferences file, keyed by baby id.
 */
public class WidgetDataHelper {
    private static final String PREF = "evvolin_widget_data";

    private static WidgetDataHelper sInstance;

    private final SharedPreferences mPref;
    private final Gson mGson = new Gson();

    public static synchronized WidgetDataHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WidgetDataHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private WidgetDataHelper(Context context) {
        mPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** The stored data of the baby, or an empty WidgetData when there is none. */
    public synchronized WidgetData loadFromStore(String babyId) {
        String json = mPref.getString(babyId, null);
        WidgetData data = (json != null) ? mGson.fromJson(json, WidgetData.class) : null;
        return (data != null) ? data : new WidgetData();
    }

    public synchronized void putToStore(String babyId, WidgetData data) {
        mPref.edit().putString(babyId, mGson.toJson(data)).apply();
    }

    public synchronized void removeFromStore(String babyId) {
        mPref.edit().remove(babyId).apply();
    }

    public synchronized void clear() {
        mPref.edit().clear().apply();
    }
}

/*
 * Builds a baby's vaccination list by walking the bundled schedule and looking up the stored state
 * of each dose. The result is cached per baby and list id in one shared instance. Doses with no
 * stored state get a placeholder with status none. Because the cache is not refreshed on its own,
 * clear() must be called after stored doses change, or later calls keep returning the old lists.
 */
package obvetra.application.evvolin.data.vaccine;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import obvetra.application.evvolin.db.VaccineDatabaseHelper;

/**
 * The vaccination schedule as a list of doses, merged with the baby's stored dose states. Lists are
 * cached per baby and list id until clear().
 */
public class VaccineListProvider {

    /** One dose of the bundled schedule: vaccine id, name, dose index, dose count, age range in days. */
    private static class ScheduleDose {
        final String vaccineId;
        final String name;
        final int index;
        final int total;
        final int startDay;
        final int endDay;

        ScheduleDose(String vaccineId, String name, int index, int total, int startDay, int endDay) {
            this.vaccineId = vaccineId;
            this.name = name;
            this.index = index;
            this.total = total;
            this.startDay = startDay;
            this.endDay = endDay;
        }
    }

    /**
     * Holds 28 doses, and the array order is the list order, with age ranges in days from birth;
     * e.g. the fourth DTaP dose is due from day 450 to day 540.
     */
    private static final ScheduleDose[] SCHEDULE = {
            new ScheduleDose("bcg", "BCG", 1, 1, 0, 28),
            new ScheduleDose("hepb", "Hepatitis B", 1, 3, 0, 7),
            new ScheduleDose("hepb", "Hepatitis B", 2, 3, 30, 60),
            new ScheduleDose("hepb", "Hepatitis B", 3, 3, 180, 210),
            new ScheduleDose("dtap", "DTaP", 1, 5, 60, 90),
            new ScheduleDose("dtap", "DTaP", 2, 5, 120, 150),
            new ScheduleDose("dtap", "DTaP", 3, 5, 180, 210),
            new ScheduleDose("dtap", "DTaP", 4, 5, 450, 540),
            new ScheduleDose("dtap", "DTaP", 5, 5, 1460, 2190),
            new ScheduleDose("ipv", "Polio", 1, 4, 60, 90),
            new ScheduleDose("ipv", "Polio", 2, 4, 120, 150),
            new ScheduleDose("ipv", "Polio", 3, 4, 180, 540),
            new ScheduleDose("ipv", "Polio", 4, 4, 1460, 2190),
            new ScheduleDose("hib", "Hib", 1, 4, 60, 90),
            new ScheduleDose("hib", "Hib", 2, 4, 120, 150),
            new ScheduleDose("hib", "Hib", 3, 4, 180, 210),
            new ScheduleDose("hib", "Hib", 4, 4, 365, 450),
            new ScheduleDose("pcv", "Pneumococcal", 1, 4, 60, 90),
            new ScheduleDose("pcv", "Pneumococcal", 2, 4, 120, 150),
            new ScheduleDose("pcv", "Pneumococcal", 3, 4, 180, 210),
            new ScheduleDose("pcv", "Pneumococcal", 4, 4, 365, 450),
            new ScheduleDose("rota", "Rotavirus", 1, 2, 60, 90),
            new ScheduleDose("rota", "Rotavirus", 2, 2, 120, 150),
            new ScheduleDose("mmr", "MMR", 1, 2, 365, 450),
            new ScheduleDose("mmr", "MMR", 2, 2, 1460, 2190),
            new ScheduleDose("var", "Varicella", 1, 1, 365, 450),
            new ScheduleDose("hepa", "Hepatitis A", 1, 2, 365, 700),
            new ScheduleDose("hepa", "Hepatitis A", 2, 2, 545, 880),
    };

    /**
     * Created by getInstance on its first call.
     */
    private static VaccineListProvider sInstance;

    /**
     * The application context, which is held for as long as the singleton lives.
     */
    private final Context mContext;
    /**
     * Maps a key of babyId and listId to a list that was built once.
     */
    private final HashMap<String, ArrayList<VaccineListItem>> mCache = new HashMap<>();

    public static synchronized VaccineListProvider getInstance(Context context) {
        if (sInstance == null) {
            // Stores the application context rather than the caller's context, since this instance
            // outlives the caller.
            sInstance = new VaccineListProvider(context.getApplicationContext());
        }
        return sInstance;
    }

    private VaccineListProvider(Context context) {
        mContext = context;
    }

    /**
     * Drops every cached list, so the next getVaccineList call reads the database again.
     */
    public synchronized void clear() {
        mCache.clear();
    }

    /**
     * Every dose of the schedule in order, each with the baby's stored state or, without one,
     * status "none".
     */
    public synchronized ArrayList<VaccineListItem> getVaccineList(String babyId, String listId) {
        // e.g. babyId "b1" and listId "kr" give the key "b1_kr".
        String key = babyId + "_" + listId;
        // A cached list is returned as the same object on every call, so every caller shares it
        // and any change to it is seen by all of them.
        ArrayList<VaccineListItem> list = mCache.get(key);
        if (list == null) {
            VaccineDatabaseHelper dbHelper = VaccineDatabaseHelper.getInstance(mContext);
            list = new ArrayList<>();
            for (ScheduleDose dose : SCHEDULE) {
                // One database lookup per schedule dose, so 28 lookups the first time a key is
                // asked for, and none after that until clear().
                VaccineRecordItem record = dbHelper.getVaccineItem(babyId, listId, dose.vaccineId, dose.index);
                if (record == null) {
                    // Placeholder that is never stored: row id -1, status none, no memo, and zero
                    // shot, alarm and update times.
                    record = new VaccineRecordItem(-1L, babyId, listId, dose.vaccineId, dose.index,
                            "none", null, 0, 0, 0);
                }
                list.add(new VaccineListItem(record, dose.name, dose.total, dose.startDay, dose.endDay));
            }
            // Cached only once all 28 doses are filled in, and the method is synchronized, so no
            // caller can see a half-built list.
            mCache.put(key, list);
        }
        return list;
    }
}

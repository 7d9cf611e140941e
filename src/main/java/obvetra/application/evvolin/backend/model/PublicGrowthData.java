package obvetra.application.evvolin.backend.model;

import com.google.gson.Gson;

/**
 * Growth measurements of a public baby on one day since birth.
 */
public class PublicGrowthData {
    Integer day;
    GrowthData growth;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

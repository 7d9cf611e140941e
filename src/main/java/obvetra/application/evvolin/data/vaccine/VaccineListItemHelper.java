package obvetra.application.evvolin.data.vaccine;

import android.content.Context;

import obvetra.application.evvolin.R;

public class VaccineListItemHelper {

    /**
     * "Name (i/n)" for a vaccine of several doses, the bare name for a single dose.
     */
    public static String getVaccineNameString(Context context, String vaccineName, int index, int totalIndex) {
        if (totalIndex <= 1) {
            return vaccineName;
        }
        return context.getString(R.string.format_vaccine_name_with_dose, vaccineName, index, totalIndex);
    }
}

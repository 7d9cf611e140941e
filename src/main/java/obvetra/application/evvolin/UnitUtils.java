package obvetra.application.evvolin;

import android.content.Context;

import java.util.Locale;

/**
 * Unit conversions. Values are stored with a unit string: volume "ml" or "oz" (fl oz), weaning
 * food additionally "g" (taken as 1 g = 1 ml), temperature "C" or "F", length "cm" or "in",
 * weight "kg" or "lb". The standard units are ml, °C, cm and kg; the units shown follow the
 * settings (length and weight follow the volume setting). A value whose unit is unknown or already
 * the target unit is returned unchanged.
 */
public class UnitUtils {
    public static final String UNIT_ML = "ml";
    public static final String UNIT_OZ = "oz";
    public static final String UNIT_G = "g";
    public static final String UNIT_CELSIUS = "C";
    public static final String UNIT_FAHRENHEIT = "F";
    public static final String UNIT_CM = "cm";
    public static final String UNIT_INCH = "in";
    public static final String UNIT_KG = "kg";
    public static final String UNIT_LB = "lb";

    private static final float ML_PER_OZ = 29.5735f;
    private static final float CM_PER_INCH = 2.54f;
    private static final float KG_PER_LB = 0.45359237f;

    private static boolean isStandardVolume() {
        return SettingsUtil.getInstance().getStandardVolumeUnitUsed();
    }

    /** ml per unit for volume and weaning amounts, 0 for an unknown unit. */
    private static float mlPerUnit(String unit) {
        if (UNIT_ML.equals(unit) || UNIT_G.equals(unit)) {
            return 1f;
        } else if (UNIT_OZ.equals(unit)) {
            return ML_PER_OZ;
        }
        return 0f;
    }

    private static float convertByMl(float value, String fromUnit, String toUnit) {
        float from = mlPerUnit(fromUnit);
        float to = mlPerUnit(toUnit);
        if (from == 0f || to == 0f || fromUnit.equals(toUnit)) {
            return value;
        }
        return value * from / to;
    }

    private static String formatValue(float value) {
        if (value == (long) value) {
            return String.format(Locale.getDefault(), "%d", (long) value);
        }
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    //////////////////////////////////
    // volume
    //////////////////////////////////

    /** The volume unit of the settings as stored with values: "ml" or "oz". */
    public static String getSystemVolumeUnit(Context context) {
        return isStandardVolume() ? UNIT_ML : UNIT_OZ;
    }

    /** The volume unit of the settings as shown. */
    public static String getVolumeUnit(Context context) {
        return context.getString(isStandardVolume() ? R.string.unit_ml : R.string.unit_fl_oz);
    }

    /** value in fromUnit converted to the volume unit of the settings. */
    public static float convertVolumeUnitValue(float value, String fromUnit) {
        return convertByMl(value, fromUnit, isStandardVolume() ? UNIT_ML : UNIT_OZ);
    }

    /** value in fromUnit converted to ml. */
    public static float getVolumeValueInStandardUnit(Context context, float value, String fromUnit) {
        return convertByMl(value, fromUnit, UNIT_ML);
    }

    /** A volume in the settings unit as text: whole ml, fl oz with one decimal. */
    public static String getStringOfValueOfVolume(float value) {
        if (isStandardVolume()) {
            return String.format(Locale.getDefault(), "%d", Math.round(value));
        }
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    //////////////////////////////////
    // weaning food
    //////////////////////////////////

    private static String getWeaningUnitOfSettings() {
        if (SettingsUtil.getInstance().getStandardWeaningUnitUsed()) {
            return isStandardVolume() ? UNIT_ML : UNIT_OZ;
        }
        return UNIT_G;
    }

    /** The weight unit for weaning food: "g". */
    public static String getSystemFeedWeightUnit(Context context) {
        return UNIT_G;
    }

    /** True for a volume unit (the standard kind of weaning unit), false for a weight unit. */
    public static boolean isStandardWeaningUnit(Context context, String unit) {
        return UNIT_ML.equals(unit) || UNIT_OZ.equals(unit);
    }

    /** The weaning unit of the settings as shown. */
    public static String getWeaningUnit(Context context) {
        String unit = getWeaningUnitOfSettings();
        if (UNIT_ML.equals(unit)) {
            return context.getString(R.string.unit_ml);
        } else if (UNIT_OZ.equals(unit)) {
            return context.getString(R.string.unit_fl_oz);
        }
        return UNIT_G;
    }

    /** value in fromUnit converted to the weaning unit of the settings. */
    public static float convertWeaningUnitValue(float value, String fromUnit) {
        return convertByMl(value, fromUnit, getWeaningUnitOfSettings());
    }

    /** value in unit converted to ml. */
    public static float getWeaningValueInStandardUnit(Context context, float value, String unit) {
        return convertByMl(value, unit, UNIT_ML);
    }

    public static String getStringOfValueOfWeaning(float value) {
        return formatValue(Math.round(value * 10f) / 10f);
    }

    //////////////////////////////////
    // temperature
    //////////////////////////////////

    /** The temperature unit of the settings as stored with values: "C" or "F". */
    public static String getSystemTemperatureUnit(Context context) {
        return SettingsUtil.getInstance().getStandardTempUnitUsed() ? UNIT_CELSIUS : UNIT_FAHRENHEIT;
    }

    /** value in fromUnit converted to the temperature unit of the settings. */
    public static float convertTemperatureValue(float value, String fromUnit) {
        boolean toCelsius = SettingsUtil.getInstance().getStandardTempUnitUsed();
        if (UNIT_CELSIUS.equals(fromUnit) && !toCelsius) {
            return fromCelToFa(value);
        } else if (UNIT_FAHRENHEIT.equals(fromUnit) && toCelsius) {
            return (value - 32f) * 5f / 9f;
        }
        return value;
    }

    public static float fromCelToFa(float celsius) {
        return celsius * 9f / 5f + 32f;
    }

    //////////////////////////////////
    // growth
    //////////////////////////////////

    public static String getLengthUnit(Context context) {
        return isStandardVolume() ? UNIT_CM : UNIT_INCH;
    }

    /** value in fromUnit ("cm" or "in") converted to the length unit of the settings. */
    public static float convertLengthValue(float value, String fromUnit) {
        boolean toCm = isStandardVolume();
        if (UNIT_CM.equals(fromUnit) && !toCm) {
            return value / CM_PER_INCH;
        } else if (UNIT_INCH.equals(fromUnit) && toCm) {
            return value * CM_PER_INCH;
        }
        return value;
    }

    public static String getWeightUnit(Context context) {
        return isStandardVolume() ? UNIT_KG : UNIT_LB;
    }

    /** value in fromUnit ("kg" or "lb") converted to the weight unit of the settings. */
    public static float convertWeightValue(float value, String fromUnit) {
        boolean toKg = isStandardVolume();
        if (UNIT_KG.equals(fromUnit) && !toKg) {
            return value / KG_PER_LB;
        } else if (UNIT_LB.equals(fromUnit) && toKg) {
            return value * KG_PER_LB;
        }
        return value;
    }

    //////////////////////////////////
    // plain numbers
    //////////////////////////////////

    /** A count or other plain value: whole numbers without decimals, others with one. */
    public static String getStandardValueString(float value) {
        return formatValue(value);
    }
}

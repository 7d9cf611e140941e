package obvetra.application.evvolin.backend.model;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Body of POST :5200/v1/export/{activity|stat|diary}: one month (ym, "yyyyMM", from the month
 * start in the device time zone) of a baby's data, with base_millis the start of the birth day.
 */
public class DataExportParams {
    ExportDataType type;
    String baby_oid;
    long base_millis;
    long month_millis;
    String ym;
    String timezone;
    String lang;
    Integer birthBaseDay;

    public DataExportParams(ExportDataType type, String babyOid, long baseMillis, long monthMillis) {
        this.type = type;
        this.baby_oid = babyOid;
        this.base_millis = baseMillis;
        this.month_millis = monthMillis;
        this.ym = new SimpleDateFormat("yyyyMM", Locale.US).format(monthMillis);
    }

    public ExportDataType getExportDataType() {
        return type;
    }

    public String getYm() {
        return ym;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setBirthBaseDay(int birthBaseDay) {
        this.birthBaseDay = birthBaseDay;
    }

    /**
     * Kind of export; the name is also the export sub-folder. Prefix and extension make the file
     * name.
     */
    public enum ExportDataType {
        ACTIVITY("DailyRecord_", ".xlsx"),
        STAT("DailyStat_", ".xlsx"),
        DIARY("GrowthDiary_", ".xlsx");

        private final String prefix;
        private final String extension;

        ExportDataType(String prefix, String extension) {
            this.prefix = prefix;
            this.extension = extension;
        }

        public String getPrefix() {
            return prefix;
        }

        public String getExtension() {
            return extension;
        }
    }
}

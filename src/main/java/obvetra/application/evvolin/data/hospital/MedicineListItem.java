package obvetra.application.evvolin.data.hospital;

import java.util.Locale;

/**
 * A medicine of the catalogue: its ATC code and its name in English and Korean.
 */
public class MedicineListItem {
    private final String code;
    private final String nameEn;
    private final String nameKo;

    public MedicineListItem(String code, String nameEn, String nameKo) {
        this.code = code;
        this.nameEn = nameEn;
        this.nameKo = nameKo;
    }

    public String getCode() {
        return code;
    }

    public String getName(Locale locale) {
        if (Locale.KOREAN.getLanguage().equals(locale.getLanguage())) {
            return nameKo;
        }
        return nameEn;
    }
}

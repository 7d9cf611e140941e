/*
 * Serves one shared, fixed list of medicines. The single instance is created on the first
 * getInstance call and then reused. Every caller gets the same array, in the order written below.
 */
package obvetra.application.evvolin.data.hospital;

import android.content.Context;

/**
 * Catalogue of the common children's medicines that a hospital record can list by ATC code.
 */
public class MedicineHelper {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static MedicineHelper sInstance;

    /**
     * Each entry holds the ATC code and the English and Korean names; the array order is the order
     * callers get.
     */
    private final MedicineListItem[] mMedicineList = {
            new MedicineListItem("N02BE01", "Acetaminophen", "아세트아미노펜"),
            new MedicineListItem("M01AE01", "Ibuprofen", "이부프로펜"),
            new MedicineListItem("M01AE14", "Dexibuprofen", "덱시부프로펜"),
            new MedicineListItem("J01CA04", "Amoxicillin", "아목시실린"),
            new MedicineListItem("J01CR02", "Amoxicillin and clavulanic acid", "아목시실린/클라불란산"),
            new MedicineListItem("J01DC04", "Cefaclor", "세파클러"),
            new MedicineListItem("R05CB01", "Acetylcysteine", "아세틸시스테인"),
            new MedicineListItem("R05CB06", "Ambroxol", "암브록솔"),
            new MedicineListItem("R05DA09", "Dextromethorphan", "덱스트로메토르판"),
            new MedicineListItem("R06AB04", "Chlorphenamine", "클로르페니라민"),
            new MedicineListItem("R06AE07", "Cetirizine", "세티리진"),
            new MedicineListItem("R03CC02", "Salbutamol", "살부타몰"),
            new MedicineListItem("R03AC03", "Terbutaline", "테르부탈린"),
            new MedicineListItem("A07FA01", "Lactic acid producing organisms", "유산균"),
            new MedicineListItem("A07BC05", "Diosmectite", "디옥타헤드랄스멕타이트"),
            new MedicineListItem("A11CC05", "Colecalciferol (vitamin D)", "콜레칼시페롤(비타민 D)"),
    };

    /**
     * Synchronized, so two threads calling at the same time cannot each create an instance.
     */
    public static synchronized MedicineHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MedicineHelper();
        }
        return sInstance;
    }

    /**
     * Returns the internal array itself, not a copy: a caller that writes into it changes the
     * catalogue for every other caller.
     */
    public MedicineListItem[] getMedicinList() {
        return mMedicineList;
    }
}

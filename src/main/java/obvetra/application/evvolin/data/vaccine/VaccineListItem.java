package obvetra.application.evvolin.data.vaccine;

/**
 * A dose as shown in the vaccination schedule: its record plus the vaccine name, the number of
 * doses and the recommended age range (days from birth).
 */
public class VaccineListItem extends VaccineRecordItem {
    private static final long serialVersionUID = 1L;

    private String vaccineName;
    private int totalIndex;
    private int recommendedStartDay;
    private int recommendedEndDay;

    public VaccineListItem(VaccineRecordItem record, String vaccineName, int totalIndex,
                           int recommendedStartDay, int recommendedEndDay) {
        super(record.getRowId(), record.getBaby_oid(), record.getVaccine_listId(), record.getVaccine_id(),
                record.getIndex(), record.getStatus(), record.getMemo(), record.getShotMillis(),
                record.getAlarmMillis(), record.getUpdatedAt());
        this.vaccineName = vaccineName;
        this.totalIndex = totalIndex;
        this.recommendedStartDay = recommendedStartDay;
        this.recommendedEndDay = recommendedEndDay;
    }

    public String getVaccineName() {
        return vaccineName;
    }

    public int getTotalIndex() {
        return totalIndex;
    }

    public int getRecommendedStartDay() {
        return recommendedStartDay;
    }

    public int getRecommendedEndDay() {
        return recommendedEndDay;
    }
}

package obvetra.application.evvolin.backend.model;

/**
 * Option of hospital records, also stored as JSON in the local record's hospital details.
 * Medications are ATC codes.
 */
public class OptionHospital {
    String hospital_type;
    String hospital_name;
    String[] medications;

    public String getHospital_type() {
        return hospital_type;
    }

    public void setHospital_type(String hospital_type) {
        this.hospital_type = hospital_type;
    }

    public String getHospital_name() {
        return hospital_name;
    }

    public void setHospital_name(String hospital_name) {
        this.hospital_name = hospital_name;
    }

    public String[] getMedications() {
        return medications;
    }

    public void setMedications(String[] medications) {
        this.medications = medications;
    }
}

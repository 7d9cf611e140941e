package obvetra.application.evvolin.backend.model;

/**
 * Option of diaper records: diaper type pee, poo or both, and the poo colour as hex "RRGGBB".
 */
public class OptionDiaper {
    String diaper_type;
    String color;

    public OptionDiaper(String diaperType, String color) {
        this.diaper_type = diaperType;
        this.color = color;
    }

    public String getDiaper_type() {
        return diaper_type;
    }

    public String getColor() {
        return color;
    }
}

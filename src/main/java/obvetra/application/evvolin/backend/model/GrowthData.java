/*
 * Groups up to three measurements, each a ValueWithUnit; a measurement that is not set stays null,
 * so Gson's default output leaves it out and an entry can carry only some of them.
 */
package obvetra.application.evvolin.backend.model;

/**
 * Growth measurements of a diary entry; each is a value with its unit (e.g. kg, cm).
 */
public class GrowthData {
    ValueWithUnit weight;
    ValueWithUnit height;
    ValueWithUnit head;

    public ValueWithUnit getWeight() {
        return weight;
    }

    public void setWeight(ValueWithUnit weight) {
        this.weight = weight;
    }

    public ValueWithUnit getHeight() {
        return height;
    }

    public void setHeight(ValueWithUnit height) {
        this.height = height;
    }

    public ValueWithUnit getHead() {
        return head;
    }

    public void setHead(ValueWithUnit head) {
        this.head = head;
    }

    public static class ValueWithUnit {
        /**
         * A primitive float, so a missing measurement is shown by a null ValueWithUnit, not by its
         * value.
         */
        float value;
        String unit;

        public ValueWithUnit(float value, String unit) {
            this.value = value;
            this.unit = unit;
        }

        public float getValue() {
            return value;
        }

        public String getUnit() {
            return unit;
        }
    }
}

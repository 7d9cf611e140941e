package obvetra.application.evvolin.backend.model;

/**
 * Daily averages over the summary window of one baby or of its peer group. breast_feeding is a
 * count; breast_feeding_apm is the amount per breast feed; dried_milk, pumped_milk and weaning are
 * amounts (weaning scaled by weaning_group + weaning_coefficient for the group and
 * weaning_individual for the baby); sleep_day and sleep_night are durations; pee and poo counts.
 */
public class Summary {
    public float breast_feeding;
    public float breast_feeding_apm;
    public float dried_milk;
    public float pumped_milk;
    public float weaning;
    public float weaning_group;
    public float weaning_coefficient;
    public float weaning_individual;
    public float sleep_day;
    public float sleep_night;
    public float pee;
    public float poo;
}

package obvetra.application.evvolin.backend.model;

/**
 * Option of breast_feeding and pumping records. Durations are seconds; direction is one of U, L,
 * R, B, LTR, RTL.
 */
public class OptionBreastFeeding {
    Long duration;
    String direction;
    Long left_duration;
    Long right_duration;

    public Long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public Long getLeft_duration() {
        return left_duration;
    }

    public void setLeft_duration(long left_duration) {
        this.left_duration = left_duration;
    }

    public Long getRight_duration() {
        return right_duration;
    }

    public void setRight_duration(long right_duration) {
        this.right_duration = right_duration;
    }
}

package kd.mmc.phm.common.enums;

/**
 * Repeat mode of a version rule ("repeatmode"), with the scheduler's codes.
 */
public enum RepeatMode {

    DAY("d"),
    WEEK("w"),
    MONTH("m"),
    YEAR("y");

    private final String value;

    RepeatMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant of a stored code; throws IllegalArgumentException for an unknown code.
     */
    public static RepeatMode forValue(String value) {
        for (RepeatMode mode : values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown repeat mode: " + value);
    }
}

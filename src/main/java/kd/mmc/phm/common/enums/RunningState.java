package kd.mmc.phm.common.enums;

/**
 * Run state of a process history and of its nodes.
 */
public enum RunningState {

    COMPLETED("completed"),
    RUNNING("processing"),
    ERROR("error"),
    /**
     * A node whose data is being updated automatically.
     */
    AUTO("auto");

    private final String value;

    RunningState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

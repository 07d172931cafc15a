package kd.mmc.phm.common.enums;

/**
 * Kinds of errors recorded in the process calculation log.
 */
public enum ProcessErrorTypeEnum {

    /**
     * Automatic submission failed.
     */
    AUTO_AUDIT_ERR("1");

    private final String value;

    ProcessErrorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

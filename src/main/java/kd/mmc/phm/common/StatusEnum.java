package kd.mmc.phm.common;

/**
 * Bill status codes stored in "status" fields.
 */
public enum StatusEnum {

    /**
     * Audited: the bill counts as submitted.
     */
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package kd.mmc.phm.common;

/**
 * Codes stored in "enable" fields.
 */
public enum EnableEnum {

    ENABLE("1");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package kd.mmc.phm.common.enums;

/**
 * Column data types of a configured data table ("fieldtype").
 */
public enum FieldType {

    NVARCHAR("nvarchar");

    private final String value;

    FieldType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package kd.mmc.phm.common.enums.datatemp;

/**
 * Where a template column takes its data from ("dataresource").
 */
public enum DataResourceEnum {

    /**
     * A configured data table.
     */
    TABLE("1"),
    /**
     * Another data template.
     */
    TEMP("2"),
    /**
     * An Excel formula.
     */
    EXCEL("3");

    private final String value;

    DataResourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

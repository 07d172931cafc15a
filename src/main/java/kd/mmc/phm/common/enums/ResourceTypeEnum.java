package kd.mmc.phm.common.enums;

/**
 * Resource types of process nodes (the entity number of the resource).
 */
public enum ResourceTypeEnum {

    /**
     * Data template.
     */
    DATETEMP("phm_billtemp");

    private final String value;

    ResourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

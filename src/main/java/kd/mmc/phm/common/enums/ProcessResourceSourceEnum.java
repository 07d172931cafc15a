package kd.mmc.phm.common.enums;

/**
 * Resource types a process node can submit automatically (the entity number of the resource).
 */
public enum ProcessResourceSourceEnum {

    /**
     * Data template.
     */
    DataTemp("phm_billtemp");

    private final String value;

    ProcessResourceSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package kd.mmc.phm.common.bizmodel;

/**
 * Types of business-model designer components (phm_component "type").
 */
public enum ComponentType {

    QUERY("query"),
    EIGENVALUE("eigenvalue"),
    CONNECTION("connection"),
    ELEMENT("element"),
    DETAIL("detail"),
    ADJUSTMENT("adjustment");

    private final String value;

    ComponentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant of a stored code; throws IllegalArgumentException for an unknown code.
     */
    public static ComponentType fromValue(String value) {
        for (ComponentType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown component type: " + value);
    }
}

/*
 * Each constant holds a task_status code, running from "0" for unprocessed to "4" for closed.
 */
package kd.mmc.phm.common.enums;

/**
 * Status of a task row ("task_status").
 */
public enum TaskStatusEnum {

    UNPROCESS("0"),
    WARN("1"),
    OVERDUE("2"),
    SEROVERDUE("3"),
    CLOSED("4");

    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

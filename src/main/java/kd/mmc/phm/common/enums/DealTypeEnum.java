package kd.mmc.phm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * How a resource is submitted: by hand, right away by the system, or on a schedule.
 */
public enum DealTypeEnum {

    MANUAL("manual", ResManager.loadKDString("手动", "DealTypeEnum_0", "mmc-phm-common")),
    AUTO("auto", ResManager.loadKDString("自动", "DealTypeEnum_1", "mmc-phm-common")),
    CYCLE("cycle", ResManager.loadKDString("定时", "DealTypeEnum_2", "mmc-phm-common"));

    /**
     * The stored code.
     */
    private final String name;

    /**
     * The display text.
     */
    private final String value;

    DealTypeEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /**
     * Display text of a stored code, null when the code is unknown.
     */
    public static String getValue(String name) {
        DealTypeEnum dealType = getDealTypeEnum(name);
        return dealType == null ? null : dealType.value;
    }

    /**
     * The constant of a stored code, null when the code is unknown.
     */
    public static DealTypeEnum getDealTypeEnum(String name) {
        for (DealTypeEnum dealType : values()) {
            if (dealType.name.equals(name)) {
                return dealType;
            }
        }
        return null;
    }
}

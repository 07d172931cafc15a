package kd.mmc.phm.common.basemanager;

import kd.bos.dataentity.resource.ResManager;

/**
 * Days of the week, in the order java.util.Calendar numbers them (1 = Sunday … 7 = Saturday).
 */
public enum WeekEnum {

    SUNDAY(ResManager.loadKDString("周日", "WeekEnum_0", "mmc-phm-common")),
    MONDAY(ResManager.loadKDString("周一", "WeekEnum_1", "mmc-phm-common")),
    TUESDAY(ResManager.loadKDString("周二", "WeekEnum_2", "mmc-phm-common")),
    WEDNESDAY(ResManager.loadKDString("周三", "WeekEnum_3", "mmc-phm-common")),
    THURSDAY(ResManager.loadKDString("周四", "WeekEnum_4", "mmc-phm-common")),
    FRIDAY(ResManager.loadKDString("周五", "WeekEnum_5", "mmc-phm-common")),
    SATURDAY(ResManager.loadKDString("周六", "WeekEnum_6", "mmc-phm-common"));

    /**
     * Short day label, part of the period constants of a version rule.
     */
    private final String name;

    WeekEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The day of a Calendar.DAY_OF_WEEK number.
     */
    public static WeekEnum forValue(int value) {
        return values()[value - 1];
    }
}

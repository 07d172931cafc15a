package kd.mmc.phm.common.basemanager;

import kd.bos.dataentity.resource.ResManager;

/**
 * Days of the week, numbered as java.util.Calendar numbers them (1 = Sunday … 7 = Saturday).
 */
public enum WeekEnum {

    SUNDAY(1, ResManager.loadKDString("周日", "WeekEnum_0", "mmc-phm-common")),
    MONDAY(2, ResManager.loadKDString("周一", "WeekEnum_1", "mmc-phm-common")),
    TUESDAY(3, ResManager.loadKDString("周二", "WeekEnum_2", "mmc-phm-common")),
    WEDNESDAY(4, ResManager.loadKDString("周三", "WeekEnum_3", "mmc-phm-common")),
    THURSDAY(5, ResManager.loadKDString("周四", "WeekEnum_4", "mmc-phm-common")),
    FRIDAY(6, ResManager.loadKDString("周五", "WeekEnum_5", "mmc-phm-common")),
    SATURDAY(7, ResManager.loadKDString("周六", "WeekEnum_6", "mmc-phm-common"));

    private final int value;

    /**
     * Short day label, part of the period constants of a version rule.
     */
    private final String name;

    WeekEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The day of a Calendar.DAY_OF_WEEK number; throws IllegalArgumentException outside 1..7.
     */
    public static WeekEnum forValue(int value) {
        for (WeekEnum week : values()) {
            if (week.value == value) {
                return week;
            }
        }
        throw new IllegalArgumentException("Unknown day of week: " + value);
    }
}

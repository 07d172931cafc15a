/*
 * Lists the kinds of source a value can come from, each pairing a display name with a lower-case
 * code that getValue returns.
 */
package kd.mmc.phm.common.bizmodel;

import kd.bos.dataentity.resource.ResManager;

/**
 * 值来源类型枚举
 */
public enum ValueTypeEnums {

    TXT(ResManager.loadKDString("文本", "ValueTypeEnums_0", "mmc-phm-common"), "txt"),
    /**
     * F7 uses the fixed text F7 as its name rather than a localized resource.
     */
    F7("F7", "f7"),
    EIGEN(ResManager.loadKDString("特征值", "ValueTypeEnums_1", "mmc-phm-common"), "eigen"),
    CAL(ResManager.loadKDString("计算", "ValueTypeEnums_2", "mmc-phm-common"), "cal"),
    QUERY(ResManager.loadKDString("查询", "ValueTypeEnums_3", "mmc-phm-common"), "query");

    /**
     * 枚举名称
     */
    private String name;

    /**
     * 枚举原始值
     */
    private String value;

    /**
     * 构造函数
     */
    ValueTypeEnums(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}

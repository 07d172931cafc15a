/*
 * Lists the comparison operators used in conditions, each pairing a localized display name with a
 * lower-case code such as gt or notnull, which getValue returns.
 */
package kd.mmc.phm.common.bizmodel;

import kd.bos.dataentity.resource.ResManager;

/**
 * 运算符号枚举
 */
public enum TermEnums {

    /**
     * loadKDString runs once, when the enum class initializes, and getName returns that stored
     * string afterwards.
     */
    GT(ResManager.loadKDString("大于", "TermEnums_0", "mmc-phm-common"), "gt"),
    LT(ResManager.loadKDString("小于", "TermEnums_1", "mmc-phm-common"), "lt"),
    EQU(ResManager.loadKDString("等于", "TermEnums_2", "mmc-phm-common"), "equ"),
    NEQ(ResManager.loadKDString("不等于", "TermEnums_3", "mmc-phm-common"), "neq"),
    LE(ResManager.loadKDString("不大于", "TermEnums_4", "mmc-phm-common"), "le"),
    GE(ResManager.loadKDString("不小于", "TermEnums_5", "mmc-phm-common"), "ge"),
    NULL(ResManager.loadKDString("为空", "TermEnums_6", "mmc-phm-common"), "null"),
    NOTNULL(ResManager.loadKDString("不为空", "TermEnums_7", "mmc-phm-common"), "notnull"),
    LIKE(ResManager.loadKDString("模糊匹配", "TermEnums_8", "mmc-phm-common"), "like");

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
     *
     * @param name 名称
     * @param value 原始值
     */
    TermEnums(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * NULL's code is the four-letter string null, not a Java null.
     */
    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

}

// Stand-in for the host platform: the kinds of code-rule entries, as stored in attributetype.
package kd.bos.coderule.enums;

public enum CodeRuleEntryTypeEnum {

    TYPE_FIX_TEXT("1"),
    TYPE_SYSTEM_TIME_FIELD("2"),
    TYPE_SEQ("3");

    private final String typeStr;

    CodeRuleEntryTypeEnum(String typeStr) {
        this.typeStr = typeStr;
    }

    /** The value stored in a rule entry's attributetype. */
    public String getTypeStr() {
        return typeStr;
    }
}

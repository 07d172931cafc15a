// Stand-in for the host platform: a code rule ready for numbering (id, separator, ordered entries).
package kd.bos.coderule.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleInfo {

    private final String id;
    private final String splitSign;
    /** The bos_coderule ruleentry rows, in order. */
    private final List<DynamicObject> ruleEntries;

    public CodeRuleInfo(String id, String splitSign, List<DynamicObject> ruleEntries) {
        this.id = id;
        this.splitSign = splitSign;
        this.ruleEntries = ruleEntries;
    }

    public String getId() {
        return id;
    }

    public String getSplitSign() {
        return splitSign;
    }

    public List<DynamicObject> getRuleEntries() {
        return ruleEntries;
    }
}

// Stand-in for the host platform: a code rule ready for numbering (id, ordered entries).
package kd.bos.coderule.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleInfo {

    private final String id;
    /** The bos_coderule ruleentry rows, in order. */
    private final List<DynamicObject> ruleEntries;

    public CodeRuleInfo(String id, List<DynamicObject> ruleEntries) {
        this.id = id;
        this.ruleEntries = ruleEntries;
    }

    public String getId() {
        return id;
    }

    public List<DynamicObject> getRuleEntries() {
        return ruleEntries;
    }
}

// Stand-in for the host platform: builds a CodeRuleInfo from a bos_coderule record.
package kd.bos.coderule.util;

import java.util.ArrayList;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleInfoBuilder {

    public static CodeRuleInfo buildCodeRuleInfo(DynamicObject codeRule) {
        return new CodeRuleInfo(codeRule.getString("id"), new ArrayList<>(codeRule.getDynamicObjectCollection("ruleentry")));
    }
}

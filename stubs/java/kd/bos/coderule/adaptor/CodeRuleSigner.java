// Stand-in for the host platform: adjusts the stored serial counters of a code rule.
package kd.bos.coderule.adaptor;

public interface CodeRuleSigner {

    /** Re-steps the stored serial of one sort-item value of the rule for the new step. */
    void updateStep(String codeRuleId, String sortItemValue, int step);
}

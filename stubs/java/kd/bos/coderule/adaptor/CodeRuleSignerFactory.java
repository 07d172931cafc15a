// Stand-in for the host platform: gives the serial-counter signer of a code rule.
package kd.bos.coderule.adaptor;

public class CodeRuleSignerFactory {

    /**
     * The stored serial (bos_coderule_maxserial.maxserial) is the last number issued, and the step
     * is read from the rule each time a number is drawn (next = last + step). A counter therefore
     * continues with a new step as it stands: re-stepping leaves the stored serial unchanged.
     */
    public static CodeRuleSigner newInstance(String codeRuleId) {
        return (ruleId, sortItemValue, step) -> { };
    }
}

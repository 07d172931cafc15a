// Stand-in for the host platform: gives the serial-counter signer of a code rule.
package kd.bos.coderule.adaptor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleSignerFactory {

    /**
     * Re-stepping a counter: its next serial was advanced by the old step; it is moved to the last
     * serial issued plus the new step.
     */
    public static CodeRuleSigner newInstance(String codeRuleId) {
        return (ruleId, sortItemValue, step) -> {
            DynamicObject counter = BusinessDataServiceHelper.loadSingle("bos_coderule_maxserial", "nextserial,step", new QFilter[] {
                    new QFilter("coderuleid", "=", ruleId), new QFilter("sortitemvalue", "=", sortItemValue)});
            if (counter != null) {
                counter.set("nextserial", counter.getLong("nextserial") - counter.getInt("step") + step);
                counter.set("step", step);
                SaveServiceHelper.save(new DynamicObject[] {counter});
            }
        };
    }
}

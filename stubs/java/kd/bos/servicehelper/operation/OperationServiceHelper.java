// Stand-in for the host platform: the "save" and "submit" operations (a submitted bill has status "B").
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objects, OperateOption option) {
        if ("submit".equals(operationKey)) {
            for (DynamicObject object : objects) {
                object.set("status", "B");
            }
        } else if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException("Operation " + operationKey);
        }
        return SaveServiceHelper.saveOperate(entity, objects, option);
    }
}

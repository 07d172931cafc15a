// Stand-in for the host platform: saving entity objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            EntityStore.save(object);
        }
        return objects;
    }

    /** Like save; an object from a query writes only the properties it holds. */
    public static Object[] update(DynamicObject... objects) {
        return save(objects);
    }

    /** Saves each object; one that fails is recorded in the result with its message, and the next is saved. */
    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject object : objects) {
            try {
                EntityStore.save(object);
                result.getSuccessPkIds().add(object.getPkValue());
            } catch (RuntimeException e) {
                result.getErrorMessages().add(e.getMessage());
            }
        }
        return result;
    }
}

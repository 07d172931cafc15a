// Stand-in for the host platform: deleting entity objects with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject object : EntityStore.find(entity, filters)) {
            EntityStore.delete(EntityMetadataCache.getDataEntityType(entity), object.getPkValue());
            count++;
        }
        return count;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            EntityStore.delete(type, pk);
        }
    }
}

// Stand-in for the host platform: loading whole entity objects (entries and references included).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        return EntityStore.loadSingle(entity, pk);
    }

    /** The select list only narrows what the caller reads: the whole object is loaded. */
    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return EntityStore.loadSingle(entity, pk);
    }

    /**
     * Here, as with load below, selectFields is ignored and whole objects come back, while the
     * platform's helper fills only the listed properties.
     */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = EntityStore.find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return EntityStore.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return java.util.Arrays.stream(pks).map(pk -> EntityStore.loadSingle(type.getName(), pk))
                .filter(java.util.Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        EntityStore.find(entity, filters).forEach(object -> objects.put(object.getPkValue(), object));
        return objects;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}

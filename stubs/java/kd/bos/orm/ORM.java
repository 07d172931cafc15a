// Stand-in for the host platform: the ORM's query entry point, over the EntityStore.
package kd.bos.orm;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, selectFields, filters, null, 0);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return new ListDataSet(EntityStore.query(entity, selectFields, filters, top));
    }

    /**
     * Rows of the select list. When it names only the entity's own properties, the rows are the
     * entity's objects holding just those properties, so that they can be changed and updated.
     */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        if (selectFields.matches("[\\w,]+")) {
            DynamicObjectCollection objects = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity));
            for (DynamicObject object : EntityStore.find(entity, filters)) {
                object.setPresent(Arrays.asList(selectFields.split(",")));
                objects.add(object);
            }
            return objects;
        }
        return EntityStore.query(entity, selectFields, filters, 0);
    }

    public int count(String algoKey, String entity, QFilter[] filters) {
        return EntityStore.query(entity, "id", filters, 0).size();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}

// Stand-in for the host platform: queries giving flat rows of the selected paths.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return EntityStore.query(entity, selectFields, filters, 0);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.query(entity, selectFields, filters, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !EntityStore.query(entity, "id", filters, 1).isEmpty();
    }

    /**
     * orderBy is ignored here, so rows come in store order; the platform's helper sorts them by
     * it.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new ListDataSet(EntityStore.query(entity, selectFields, filters, 0));
    }
}

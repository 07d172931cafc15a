package kd.mmc.phm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Query helpers.
 */
public final class QueryUtils {

    private QueryUtils() {
    }

    /**
     * id → value of one property of the entity's records with those ids; ids with no record are
     * absent.
     */
    public static Map<Long, Object> getId2PropertyValueForSingle(String entity, Set<Long> ids, String property) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id," + property,
                new QFilter[] {new QFilter("id", "in", ids)});
        Map<Long, Object> values = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            values.put(row.getLong("id"), row.get(property));
        }
        return values;
    }
}

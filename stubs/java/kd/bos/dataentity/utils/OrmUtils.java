// Stand-in for the host platform: copies of entity objects.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;

public class OrmUtils {

    /**
     * A deep copy, entries and link rows included, that is new (not stored). With clearPk the
     * copy and its rows lose their ids, so that saving stores new rows.
     */
    public static Object clone(DynamicObject source, DynamicObjectType type, boolean onlyDbProperty, boolean clearPk) {
        DynamicObject copy = new DynamicObject(type);
        for (Prop prop : type.getProps()) {
            if (prop.itemType != null) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(prop.name);
                for (DynamicObject row : source.getDynamicObjectCollection(prop.name)) {
                    rows.add((DynamicObject) clone(row, row.getDataEntityType(), onlyDbProperty, clearPk));
                }
            } else if (prop.kind == Kind.ID ? !clearPk : !prop.isReference()) {
                // References are copied through their <name>_id companions.
                copy.set(prop, source.get(prop));
            }
        }
        return copy;
    }
}

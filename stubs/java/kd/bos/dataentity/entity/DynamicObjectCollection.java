// Stand-in for the host platform: the rows of an entry, of a multi-basedata link or of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType rowType;
    /** Ids of the rows as last loaded or saved: those no longer held are deleted on the next save. */
    private Set<Object> storedIds;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    public Set<Object> getStoredIds() {
        return storedIds;
    }

    public void setStoredIds(Set<Object> storedIds) {
        this.storedIds = storedIds;
    }
}

// Stand-in for the host platform: the type of a DynamicObject (an entity, an entry row, a
// multi-basedata link row or a flat query row), built from the entity schema files.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DynamicObjectType implements Serializable {

    public enum Kind { ID, SEQ, TEXT, LONG, INT, DECIMAL, BOOLEAN, DATE, BASEDATA, REF_ID, ITEMCLASS, MULBASEDATA, ENTRY, ANY }

    /** One property: its kind, its column, and for references and entries what they point to. */
    public static class Prop implements Serializable {
        public final String name;
        public final Kind kind;
        public final String column;
        /** Target entity of a basedata or multi-basedata, or the type property of an item-class reference. */
        public final String target;
        /** Row type of an entry, or link-row type of a multi-basedata. */
        public DynamicObjectType itemType;
        public int index;

        public Prop(String name, Kind kind, String column, String target) {
            this.name = name;
            this.kind = kind;
            this.column = column;
            this.target = target;
        }

        public boolean isReference() {
            return kind == Kind.BASEDATA || kind == Kind.ITEMCLASS;
        }
    }

    private final String name;
    /** Table, key column and (for entry rows) the column that links a row to its parent. */
    public String table;
    public String keyColumn;
    public String parentColumn;
    public boolean textId;
    private final List<Prop> props = new ArrayList<>();
    private final Map<String, Prop> byName = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Prop> getProps() {
        return props;
    }

    public Prop add(Prop prop) {
        prop.index = props.size();
        props.add(prop);
        byName.put(prop.name.toLowerCase(Locale.ROOT), prop);
        return prop;
    }

    /** The property of that name in any letter case, or null. */
    public Prop findProp(String propName) {
        return byName.get(propName.toLowerCase(Locale.ROOT));
    }

    public Prop prop(String propName) {
        Prop prop = findProp(propName);
        if (prop == null) {
            throw new IllegalArgumentException("Entity " + name + " has no property " + propName);
        }
        return prop;
    }
}

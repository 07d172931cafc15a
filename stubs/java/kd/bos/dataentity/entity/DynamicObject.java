// Stand-in for the host platform: an entity object, entry row, link row or query row. Values are
// held by property index; references keep their id and load their target on first read.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.orm.EntityStore;

public class DynamicObject implements Serializable {

    private final DynamicObjectType type;
    private final Object[] values;
    /** True once the object mirrors a stored row, so that saving updates that row. */
    private boolean stored;
    /** For a partial object (from a query): the properties it holds, the only ones saved. */
    private Set<String> present;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProps().size()];
        for (Prop prop : type.getProps()) {
            if (prop.kind == Kind.ENTRY) {
                values[prop.index] = new DynamicObjectCollection(prop.itemType);
            } else if (prop.kind == Kind.MULBASEDATA) {
                values[prop.index] = new MulBasedataDynamicObjectCollection(prop.itemType);
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        Prop id = type.findProp("id");
        return id == null ? null : get(id);
    }

    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }

    /** Makes the object partial, holding only the named properties (null makes it whole). */
    public void setPresent(Collection<String> names) {
        present = null;
        if (names != null) {
            present = new HashSet<>();
            names.forEach(name -> present.add(name.toLowerCase(Locale.ROOT)));
        }
    }

    /** Whether saving writes the property: always for a whole object. */
    public boolean isPresent(Prop prop) {
        return present == null || present.contains(prop.name.toLowerCase(Locale.ROOT));
    }

    public Object get(String name) {
        return get(type.prop(name));
    }

    public Object get(int index) {
        return get(type.getProps().get(index));
    }

    public Object get(Prop prop) {
        Object value = values[prop.index];
        switch (prop.kind) {
            case BASEDATA:
            case ITEMCLASS:
                Object id = values[prop.index + 1];
                if (value == null && toLong(id) != 0L) {
                    String target = prop.kind == Kind.BASEDATA ? prop.target : getString(prop.target);
                    if (!target.isEmpty()) {
                        value = EntityStore.loadSingle(target, id);
                        values[prop.index] = value;
                    }
                }
                return value;
            case ANY:
            case DATE:
                return value;
            case TEXT:
                return value == null ? "" : value;
            case DECIMAL:
                return value == null ? BigDecimal.ZERO : value;
            case BOOLEAN:
                return value == null ? Boolean.FALSE : value;
            case INT:
            case SEQ:
                return value == null ? 0 : value;
            case ID:
                return value == null ? (type.textId ? "" : 0L) : value;
            default:
                return value == null ? 0L : value;
        }
    }

    public void set(String name, Object value) {
        set(type.prop(name), value);
    }

    public void set(int index, Object value) {
        set(type.getProps().get(index), value);
    }

    public void set(Prop prop, Object value) {
        if (present != null) {
            present.add(prop.name.toLowerCase(Locale.ROOT));
        }
        switch (prop.kind) {
            case BASEDATA:
            case ITEMCLASS:
                boolean object = value instanceof DynamicObject;
                values[prop.index] = object ? value : null;
                values[prop.index + 1] = toLong(object ? ((DynamicObject) value).getPkValue() : value);
                break;
            case REF_ID:
                values[prop.index] = toLong(value);
                values[prop.index - 1] = null;
                if (present != null) {
                    present.add(type.getProps().get(prop.index - 1).name.toLowerCase(Locale.ROOT));
                }
                break;
            case ENTRY:
            case MULBASEDATA:
                DynamicObjectCollection rows = (DynamicObjectCollection) values[prop.index];
                if (value == rows) {
                    break;
                }
                List<?> items = value == null ? new ArrayList<>()
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : new ArrayList<>((Collection<?>) value);
                rows.clear();
                for (Object item : items) {
                    if (prop.kind == Kind.ENTRY) {
                        rows.add((DynamicObject) item);
                    } else {
                        rows.addNew().set("fbasedataid", linkedId(item));
                    }
                }
                break;
            case ID:
                values[prop.index] = type.textId ? toText(value) : toLong(value);
                break;
            case TEXT:
                values[prop.index] = toText(value);
                break;
            case LONG:
                values[prop.index] = toLong(value);
                break;
            case INT:
            case SEQ:
                values[prop.index] = toInt(value);
                break;
            case DECIMAL:
                values[prop.index] = value == null ? null : toBigDecimal(value);
                break;
            case BOOLEAN:
                values[prop.index] = toBoolean(value);
                break;
            case DATE:
                values[prop.index] = toDate(value);
                break;
            default:
                values[prop.index] = value;
        }
    }

    /** The id a multi-basedata value stands for: a link row's target id, an object's id or the id itself. */
    private static Object linkedId(Object item) {
        if (item instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) item;
            return object.getDataEntityType().findProp("fbasedataid_id") != null ? object.getLong("fbasedataid_id") : object.getPkValue();
        }
        return item;
    }

    public String getString(String name) {
        return getString(type.prop(name));
    }

    public String getString(int index) {
        return getString(type.getProps().get(index));
    }

    private String getString(Prop prop) {
        Object value = prop.isReference() ? values[prop.index + 1] : get(prop);
        if (value == null) {
            return prop.kind == Kind.ANY ? null : "";
        }
        return toText(value);
    }

    public long getLong(String name) {
        return getLong(type.prop(name));
    }

    public long getLong(int index) {
        return getLong(type.getProps().get(index));
    }

    private long getLong(Prop prop) {
        return toLong(prop.isReference() ? values[prop.index + 1] : get(prop));
    }

    public int getInt(String name) {
        return toInt(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + Arrays.toString(values);
    }

    // Conversions between the kinds of values the code sets and reads.

    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static int toInt(Object value) {
        return (int) toLong(value);
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value == null ? "" : value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value.getClass() == Date.class) {
            return (Date) value;
        }
        return new Date(((Date) value).getTime());
    }

    public static String toText(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }
}

// Stand-in for the host platform: the ORM's store over the database tables. It creates the tables
// from the entity schema, loads and saves whole objects (entries, sub-entries and multi-basedata
// link rows included), deletes them, and answers queries by evaluating select paths and filters
// on the loaded objects, one result row per entry row when a path goes through an entry.
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    private EntityStore() {
    }

    // ---- tables

    /** Creates every table the schema declares; entities that share a table share its columns. */
    public static void createTables(Connection connection) throws SQLException {
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        for (MainEntityType type : EntityMetadataCache.getAllTypes().values()) {
            collectColumns(type, null, tables);
        }
        try (Statement statement = connection.createStatement()) {
            for (Map.Entry<String, Map<String, String>> table : tables.entrySet()) {
                List<String> columns = new ArrayList<>();
                table.getValue().forEach((column, sqlType) -> columns.add(column + " " + sqlType));
                statement.execute("CREATE TABLE IF NOT EXISTS " + table.getKey() + " (" + String.join(", ", columns) + ")");
            }
        }
    }

    private static void collectColumns(DynamicObjectType type, String parentSqlType, Map<String, Map<String, String>> tables) {
        Map<String, String> columns = tables.computeIfAbsent(type.table, table -> new LinkedHashMap<>());
        String keySqlType = type.textId ? "VARCHAR" : "BIGINT";
        columns.put(type.keyColumn, keySqlType + " PRIMARY KEY");
        if (parentSqlType != null) {
            columns.putIfAbsent(type.parentColumn, parentSqlType);
        }
        for (Prop prop : type.getProps()) {
            if (prop.itemType != null) {
                collectColumns(prop.itemType, keySqlType.equals("BIGINT") ? "BIGINT DEFAULT 0" : keySqlType, tables);
            } else if (prop.column != null && prop.kind != Kind.ID) {
                columns.putIfAbsent(prop.column, sqlType(prop.kind));
            }
        }
    }

    private static String sqlType(Kind kind) {
        switch (kind) {
            case TEXT:
                return "VARCHAR";
            case INT:
            case SEQ:
                return "INT DEFAULT 0";
            case DECIMAL:
                return "DECFLOAT DEFAULT 0";
            case BOOLEAN:
                return "BOOLEAN DEFAULT FALSE";
            case DATE:
                return "TIMESTAMP";
            default:
                return "BIGINT DEFAULT 0";
        }
    }

    // ---- loading

    /** The whole object with that key, or null. */
    public static DynamicObject loadSingle(String entity, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> objects = select(type, type.keyColumn + " = ?", keyValue(type, pk));
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static List<DynamicObject> loadAll(MainEntityType type) {
        return select(type, null, null);
    }

    private static List<DynamicObject> select(DynamicObjectType type, String where, Object param) {
        String order = type.findProp("seq") != null ? "fseq, " + type.keyColumn : type.keyColumn;
        String sql = "SELECT * FROM " + type.table + (where == null ? "" : " WHERE " + where) + " ORDER BY " + order;
        List<DynamicObject> objects = new ArrayList<>();
        try (PreparedStatement statement = DB.prepare(sql, where == null ? new Object[0] : new Object[]{param});
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                DynamicObject object = new DynamicObject(type);
                for (Prop prop : type.getProps()) {
                    if (prop.column != null) {
                        object.set(prop, resultSet.getObject(prop.column));
                    }
                }
                object.setStored(true);
                objects.add(object);
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
        for (DynamicObject object : objects) {
            for (Prop prop : type.getProps()) {
                if (prop.itemType != null) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) object.get(prop);
                    rows.addAll(select(prop.itemType, prop.itemType.parentColumn + " = ?", object.getPkValue()));
                    rows.setStoredIds(ids(rows));
                }
            }
        }
        return objects;
    }

    // ---- saving

    /**
     * Inserts or updates the object, its entry rows and link rows. New objects and rows get ids.
     * A row that was loaded or saved and is no longer held is deleted; rows stored by others since
     * the load are kept. An object made without loading replaces the stored one with its id.
     */
    public static void save(DynamicObject object) {
        DynamicObjectType type = object.getDataEntityType();
        if (DynamicObject.toText(object.getPkValue()).matches("0?")) {
            object.set("id", newId(type));
        } else if (!object.isStored()) {
            deleteChildren(type, object.getPkValue());
        }
        write(object, null);
    }

    private static void write(DynamicObject object, Object parentId) {
        DynamicObjectType type = object.getDataEntityType();
        List<String> columns = new ArrayList<>(Collections.singletonList(type.keyColumn));
        List<Object> values = new ArrayList<>(Collections.singletonList(object.getPkValue()));
        if (parentId != null) {
            columns.add(type.parentColumn);
            values.add(parentId);
        }
        for (Prop prop : type.getProps()) {
            if (prop.column != null && prop.kind != Kind.ID && object.isPresent(prop)) {
                columns.add(prop.column);
                values.add(prop.isReference() ? object.getLong(prop.name) : object.get(prop));
            }
        }
        String marks = String.join(", ", Collections.nCopies(columns.size(), "?"));
        execute("MERGE INTO " + type.table + " (" + String.join(", ", columns) + ") KEY (" + type.keyColumn + ") VALUES (" + marks + ")",
                values.toArray());
        object.setStored(true);
        for (Prop prop : type.getProps()) {
            if (prop.itemType == null || !object.isPresent(prop)) {
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) object.get(prop);
            if (prop.kind == Kind.MULBASEDATA) {
                execute("DELETE FROM " + prop.itemType.table + " WHERE " + prop.itemType.parentColumn + " = ?", object.getPkValue());
            }
            int seq = 1;
            for (DynamicObject row : rows) {
                if (row.getLong("id") == 0L) {
                    row.set("id", newId(prop.itemType));
                }
                if (prop.kind == Kind.ENTRY) {
                    row.set("seq", seq++);
                }
                write(row, object.getPkValue());
            }
            Set<Object> held = ids(rows);
            if (rows.getStoredIds() != null && prop.kind == Kind.ENTRY) {
                for (Object storedId : rows.getStoredIds()) {
                    if (!held.contains(storedId)) {
                        deleteRow(prop.itemType, storedId);
                    }
                }
            }
            rows.setStoredIds(held);
        }
    }

    private static Set<Object> ids(Collection<DynamicObject> rows) {
        Set<Object> ids = new HashSet<>();
        rows.forEach(row -> ids.add(row.getPkValue()));
        return ids;
    }

    private static Object newId(DynamicObjectType type) {
        return type.textId ? String.valueOf(ID.genLongId()) : ID.genLongId();
    }

    private static Object keyValue(DynamicObjectType type, Object pk) {
        return type.textId ? DynamicObject.toText(pk) : DynamicObject.toLong(pk);
    }

    private static void execute(String sql, Object... params) {
        try (PreparedStatement statement = DB.prepare(sql, params)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    // ---- deleting

    public static void delete(DynamicObjectType type, Object pk) {
        deleteRow(type, keyValue(type, pk));
    }

    private static void deleteRow(DynamicObjectType type, Object pk) {
        deleteChildren(type, pk);
        execute("DELETE FROM " + type.table + " WHERE " + type.keyColumn + " = ?", pk);
    }

    private static void deleteChildren(DynamicObjectType type, Object pk) {
        for (Prop prop : type.getProps()) {
            if (prop.itemType != null) {
                for (DynamicObject row : select(prop.itemType, prop.itemType.parentColumn + " = ?", pk)) {
                    deleteRow(prop.itemType, row.getPkValue());
                }
            }
        }
    }

    // ---- querying

    /** The whole objects that have a row passing every filter. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<String> paths = filterPaths(filters);
        List<DynamicObject> found = new ArrayList<>();
        // Every object of the entity is loaded in full and the filters are tested on it in memory,
        // unlike the platform's ORM, which turns the filters into SQL that runs on the database.
        for (DynamicObject object : loadAll(EntityMetadataCache.getDataEntityType(entity))) {
            if (contexts(object, paths).stream().anyMatch(context -> passes(object, context, filters))) {
                found.add(object);
            }
        }
        return found;
    }

    /**
     * Flat rows of the select list ("path [alias]", comma separated), keyed by alias, else by the
     * path as written, and readable by position. A reference selected alone gives its id.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] words = field.trim().split("\\s+");
            fields.add(new String[]{words[0], words[words.length - 1]});
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        fields.forEach(field -> rowType.add(new Prop(field[1], Kind.ANY, null, null)));
        List<String> paths = filterPaths(filters);
        fields.forEach(field -> paths.add(field[0]));
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        // As in find, the rows come from loading every object and testing the filters in memory,
        // not from a SQL query on the database, and the top limit is counted while these rows are
        // walked.
        for (DynamicObject object : loadAll(EntityMetadataCache.getDataEntityType(entity))) {
            for (Map<String, DynamicObject> context : contexts(object, paths)) {
                if (top > 0 && result.size() >= top) {
                    return result;
                }
                if (passes(object, context, filters)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (int i = 0; i < fields.size(); i++) {
                        row.set(i, resolve(object, context, fields.get(i)[0]));
                    }
                    result.add(row);
                }
            }
        }
        return result;
    }

    private static List<String> filterPaths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.addAll(filter.getProperties());
                }
            }
        }
        return paths;
    }

    private static boolean passes(DynamicObject object, Map<String, DynamicObject> context, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> resolve(object, context, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * One context per combination of the entry rows the paths go through (entry name path → row);
     * an empty entry gives one context without a row.
     */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject object, List<String> paths) {
        TreeSet<String> chains = new TreeSet<>();
        for (String path : paths) {
            DynamicObjectType type = object.getDataEntityType();
            String chain = "";
            String[] segments = path.trim().split("\\.");
            for (int i = 0; i < segments.length - 1; i++) {
                Prop prop = type.findProp(segments[i]);
                if (prop == null || prop.kind != Kind.ENTRY) {
                    break;
                }
                chain = chain.isEmpty() ? prop.name : chain + "." + prop.name;
                chains.add(chain);
                type = prop.itemType;
            }
        }
        List<Map<String, DynamicObject>> contexts = new ArrayList<>(Collections.singletonList(new HashMap<>()));
        for (String chain : chains) {
            int dot = chain.lastIndexOf('.');
            List<Map<String, DynamicObject>> expanded = new ArrayList<>();
            for (Map<String, DynamicObject> context : contexts) {
                DynamicObject owner = dot < 0 ? object : context.get(chain.substring(0, dot));
                List<DynamicObject> rows = owner == null ? Collections.emptyList()
                        : owner.getDynamicObjectCollection(chain.substring(dot + 1));
                for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                    Map<String, DynamicObject> next = new HashMap<>(context);
                    next.put(chain, row);
                    expanded.add(next);
                }
            }
            contexts = expanded;
        }
        return contexts;
    }

    /** The value of a path: through entries (by the context's rows) and references, to a property. */
    private static Object resolve(DynamicObject object, Map<String, DynamicObject> context, String path) {
        String[] segments = path.trim().split("\\.");
        DynamicObject current = object;
        String chain = "";
        for (int i = 0; i < segments.length; i++) {
            Prop prop = current.getDataEntityType().prop(segments[i]);
            boolean last = i == segments.length - 1;
            if (prop.kind == Kind.ENTRY) {
                chain = chain.isEmpty() ? prop.name : chain + "." + prop.name;
                current = context.get(chain);
            } else if (prop.kind == Kind.MULBASEDATA) {
                List<Long> ids = new ArrayList<>();
                ((DynamicObjectCollection) current.get(prop)).forEach(row -> ids.add(row.getLong("fbasedataid_id")));
                return ids;
            } else if (last) {
                return prop.isReference() ? (Object) current.getLong(prop.name) : current.get(prop);
            } else {
                current = (DynamicObject) current.get(prop);
            }
            if (current == null) {
                return null;
            }
        }
        return current;
    }
}

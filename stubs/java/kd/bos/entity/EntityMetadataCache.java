// Stand-in for the host platform: entity metadata read from the schema files on the class path
// (the host's own bos-entities.json and the application's phm-entities.json; the list comes from
// the setting kd.entity.schemas). The format is described in the README.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;

public class EntityMetadataCache {

    private static Map<String, MainEntityType> types;

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = getAllTypes().get(entityNumber);
        if (type == null) {
            throw new IllegalArgumentException("Unknown entity " + entityNumber);
        }
        return type;
    }

    public static synchronized Map<String, MainEntityType> getAllTypes() {
        if (types == null) {
            Map<String, MainEntityType> loaded = new LinkedHashMap<>();
            for (String resource : System.getProperty("kd.entity.schemas", "bos-entities.json,phm-entities.json").split(",")) {
                JSONObject entities = JSON.parseObject(readResource(resource.trim()), Feature.OrderedField);
                for (String name : entities.keySet()) {
                    // Keys starting with "_" are comments.
                    if (!name.startsWith("_")) {
                        loaded.put(name, parseEntity(name, entities.getJSONObject(name)));
                    }
                }
            }
            types = loaded;
        }
        return types;
    }

    public static String readResource(String name) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("Resource not found: " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainEntityType parseEntity(String name, JSONObject spec) {
        MainEntityType type = new MainEntityType(name);
        type.table = spec.getString("table");
        type.keyColumn = spec.containsKey("key") ? spec.getString("key") : "fid";
        type.textId = "text".equals(spec.getString("idtype"));
        type.add(new Prop("id", Kind.ID, type.keyColumn, null));
        addProps(type, spec.getJSONObject("props"), 0);
        return type;
    }

    private static void addProps(DynamicObjectType type, JSONObject props, int depth) {
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            String name = entry.getKey();
            if (entry.getValue() instanceof JSONObject) {
                JSONObject spec = (JSONObject) entry.getValue();
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.table = spec.getString("entry");
                rowType.keyColumn = spec.containsKey("key") ? spec.getString("key") : (depth == 0 ? "fentryid" : "fdetailid");
                rowType.parentColumn = spec.containsKey("parent") ? spec.getString("parent") : type.keyColumn;
                rowType.add(new Prop("id", Kind.ID, rowType.keyColumn, null));
                rowType.add(new Prop("seq", Kind.SEQ, "fseq", null));
                addProps(rowType, spec.getJSONObject("props"), depth + 1);
                type.add(new Prop(name, Kind.ENTRY, null, null)).itemType = rowType;
                continue;
            }
            String[] words = entry.getValue().toString().trim().split("\\s+");
            String column = "f" + name.replace("_", "").toLowerCase(Locale.ROOT);
            String arg = null;
            String linkTable = null;
            for (int i = 1; i < words.length; i++) {
                if (words[i].startsWith("@")) {
                    column = words[i].substring(1);
                } else if (arg == null) {
                    arg = words[i];
                } else {
                    linkTable = words[i];
                }
            }
            switch (words[0]) {
                case "basedata":
                case "itemclass":
                    Kind kind = "basedata".equals(words[0]) ? Kind.BASEDATA : Kind.ITEMCLASS;
                    type.add(new Prop(name, kind, column, arg));
                    // The companion <name>_id follows its reference, holding the id.
                    type.add(new Prop(name + "_id", Kind.REF_ID, null, arg));
                    break;
                case "mulbasedata":
                    // Link rows are (link id, fbasedataid, fbasedataid_id): index 2 is the id.
                    DynamicObjectType linkType = new DynamicObjectType(name);
                    linkType.table = linkTable != null ? linkTable : type.table + "_" + name;
                    linkType.keyColumn = "fpkid";
                    linkType.parentColumn = type.keyColumn;
                    linkType.add(new Prop("id", Kind.ID, "fpkid", null));
                    linkType.add(new Prop("fbasedataid", Kind.BASEDATA, "fbasedataid", arg));
                    linkType.add(new Prop("fbasedataid_id", Kind.REF_ID, null, arg));
                    type.add(new Prop(name, Kind.MULBASEDATA, null, arg)).itemType = linkType;
                    break;
                default:
                    type.add(new Prop(name, Kind.valueOf(words[0].toUpperCase(Locale.ROOT)), column, null));
            }
        }
    }
}

package kd.mmc.phm.common;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.common.util.VersionRuleUtils;
import kd.mmc.phm.common.util.datatemp.TempDataHandleUtils;

/**
 * Records of data templates, their fill data and processes, saved the way the forms save them.
 */
public final class TemplateFixtures {

    private TemplateFixtures() {
    }

    /** A new object of the entity with the property/value pairs set, saved. */
    public static DynamicObject save(String entity, Object... pairs) {
        return save(BusinessDataServiceHelper.newDynamicObject(entity), pairs);
    }

    /** The object with the property/value pairs set, saved. */
    public static DynamicObject save(DynamicObject object, Object... pairs) {
        SaveServiceHelper.save(new DynamicObject[] {set(object, pairs)});
        return object;
    }

    private static DynamicObject set(DynamicObject object, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    public static long id(DynamicObject object) {
        return object.getLong("id");
    }

    /** A monthly version rule valid since 2020. */
    public static DynamicObject versionRule() {
        return save("phm_versionrule", "number", "VR", "plan", "0 0 0 1 * ? *", "cyclenum", 1, "repeatmode", "m",
                "validated_time", new GregorianCalendar(2020, 0, 1).getTime());
    }

    /** A data template (classify "2" multi-row, "3" fixed cells) with its first data row; pairs add more. */
    public static DynamicObject template(String number, String classify, int realRow, Object... pairs) {
        return save(set(BusinessDataServiceHelper.newDynamicObject("phm_billtemp"), "number", number,
                "tempclassify", classify, "realrow", realRow), pairs);
    }

    /** A column row (fieldentryentity) of a template configuration, not saved. */
    public static DynamicObject field(DynamicObject conf, Object... pairs) {
        return set(conf.getDynamicObjectCollection("fieldentryentity").addNew(), pairs);
    }

    /** A cell row of a fixed-template cell set taking its value from the templates, not saved. */
    public static DynamicObject cellEntry(DynamicObject cellSet, int row, int col, String formula, int format,
                                          DynamicObject... templates) {
        return set(cellSet.getDynamicObjectCollection("cellentryentity").addNew(), "cellrow", row, "cellcol", col,
                "cellposition", (char) ('A' + col) + Integer.toString(row + 1), "formula", formula, "format", format,
                "dataresource", "2", "datatemps", Arrays.stream(templates).map(TemplateFixtures::id).toArray());
    }

    /** row → col → cell from (row, col, value) triples; a Map value is the cell itself (e.g. a formula). */
    public static Map<Integer, Map<Integer, Object>> cells(Object... rowColValue) {
        Map<Integer, Map<Integer, Object>> rows = new LinkedHashMap<>();
        for (int i = 0; i < rowColValue.length; i += 3) {
            Object value = rowColValue[i + 2];
            rows.computeIfAbsent((Integer) rowColValue[i], row -> new LinkedHashMap<>())
                    .put((Integer) rowColValue[i + 1], value instanceof Map ? value : Map.of("value", value));
        }
        return rows;
    }

    /** The stored spread JSON of the cells on Sheet1. */
    public static String spread(Map<Integer, Map<Integer, Object>> cells) {
        Map<String, Object> sheet = Map.of("rowCount", 100, "data", Map.of("dataTable", cells));
        return SpreadUtils.convertCompressJson(JSON.toJSONString(Map.of("sheets", Map.of("Sheet1", sheet))));
    }

    /** Audited fill data of the template, of the current period of its version rule; pairs override. */
    public static DynamicObject fillData(DynamicObject template, Map<Integer, Map<Integer, Object>> cells, Object... pairs) {
        DynamicObject rule = template.getDynamicObject("versionrule");
        Tuple<Date, Date> period = rule == null ? new Tuple<>(null, null) : VersionRuleUtils.computePeriod(rule);
        return save(set(BusinessDataServiceHelper.newDynamicObject("phm_filldata_history"), "template", id(template),
                "status", "C", "starttime", period.item1, "endtime", period.item2, "spreadjson_tag", spread(cells)), pairs);
    }

    /** The dataTable (row → col → cell) of a stored fill data record. */
    public static Map<String, Object> dataTable(long fillDataId) {
        return TempDataHandleUtils.getRowMap(
                BusinessDataServiceHelper.loadSingle(fillDataId, "phm_filldata_history").getString("spreadjson_tag"));
    }

    public static Object value(Map<String, Object> dataTable, int row, int col) {
        return ((Map<?, Map<?, ?>>) dataTable.get(Integer.toString(row))).get(Integer.toString(col)).get("value");
    }

    /** A process history with one node row per list: its node id, then its predecessors' node ids. */
    @SafeVarargs
    public static DynamicObject processHistory(List<String>... nodes) {
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject("phm_process_history");
        for (List<String> node : nodes) {
            set(history.getDynamicObjectCollection("entryentity").addNew(), "nodeid", node.get(0),
                    "prenodeids", JSON.toJSONString(node.subList(1, node.size())));
        }
        return save(history);
    }

    /** The entry id of the history's node row. */
    public static long node(DynamicObject history, String nodeId) {
        return history.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> nodeId.equals(row.getString("nodeid"))).findFirst().orElseThrow().getLong("id");
    }

    /** A template resource of a node: the fill data record of the template. */
    public static DynamicObject resource(long historyId, long nodeEntryId, long templateId, long dataId, long orgId,
                                         String status) {
        return save("phm_process_resources", "entry_node", nodeEntryId, "resource_processhistory", historyId,
                "resource_type", "phm_billtemp", "resource_number", templateId,
                "resource_datatype", "phm_filldata_history", "resource_data", dataId, "resource_org", orgId,
                "resource_status", status);
    }
}

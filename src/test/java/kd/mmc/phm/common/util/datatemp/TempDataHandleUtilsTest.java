/*
 * Tests TempDataHandleUtils, which reads row maps from stored compressed spread JSON and builds
 * QFilters over phm_filldata_history records. One filter selects completed records of given
 * templates, limited to the current version period for templates that have a version rule. The
 * other selects records attached to a process history's predecessor nodes for an org. The helpers
 * save records directly, and ids() runs a filter and collects the matching ids.
 */
package kd.mmc.phm.common.util.datatemp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.spread.SpreadUtils;

class TempDataHandleUtilsTest {

    /**
     * Returns the object it saved so that calls can be chained.
     */
    private static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    private static long temp(DynamicObject versionRule) {
        DynamicObject temp = BusinessDataServiceHelper.newDynamicObject("phm_billtemp");
        temp.set("versionrule", versionRule);
        return save(temp).getLong("id");
    }

    /**
     * template is an Object so the test can pass a bare id such as 0L.
     */
    private static long data(Object template, String status, Date start, Date end, String spread) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("phm_filldata_history");
        data.set("template", template);
        data.set("status", status);
        data.set("starttime", start);
        data.set("endtime", end);
        data.set("spreadjson_tag", spread);
        return save(data).getLong("id");
    }

    private static Set<Long> ids(QFilter filter) {
        Set<Long> ids = new HashSet<>();
        QueryServiceHelper.query("phm_filldata_history", "id", filter.toArray()).forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /**
     * preNodeIds is a JSON array string of node ids, or empty.
     */
    private static DynamicObject node(DynamicObject history, String nodeId, String preNodeIds) {
        DynamicObject node = history.getDynamicObjectCollection("entryentity").addNew();
        node.set("nodeid", nodeId);
        node.set("prenodeids", preNodeIds);
        return node;
    }

    /**
     * Links a node to a template and a fill-data record under an org.
     */
    private static void resource(DynamicObject node, long temp, long data, long org) {
        DynamicObject resource = node.getDynamicObjectCollection("subentryentity_resources").addNew();
        resource.set("resource_type", "phm_billtemp");
        resource.set("resource_number", temp);
        resource.set("resource_datatype", "phm_filldata_history");
        resource.set("resource_data", data);
        resource.set("resource_org", org);
    }

    private static Date date(LocalDate day) {
        // Converts to midnight in the system zone, the same boundary used for the period dates
        // below.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void rowMapsOfStoredSpreads() {
        String spread = "{\"sheets\":{\"Sheet1\":{\"data\":{\"dataTable\":{\"0\":{\"1\":{\"value\":5}},\"2\":{\"0\":{\"value\":\"x\"}}}}}}}";
        // The spread is compressed and then reloaded, so getRowMap sees the stored form.
        long id = data(0L, "C", null, null, SpreadUtils.convertCompressJson(spread));
        String stored = BusinessDataServiceHelper.loadSingle(id, "phm_filldata_history").getString("spreadjson_tag");

        // Rows are keyed by row index string, then by column index string, leading to a cell map
        // with "value".
        Map<String, Object> rows = TempDataHandleUtils.getRowMap(stored);
        assertEquals(5, ((Map<?, ?>) ((Map<?, ?>) rows.get("0")).get("1")).get("value"));
        assertEquals("x", ((Map<?, ?>) ((Map<?, ?>) rows.get("2")).get("0")).get("value"));
        // getRowDatas returns one map per input, in input order. A sheet with no dataTable gives
        // an empty map.
        List<Map<String, Object>> all = TempDataHandleUtils.getRowDatas(
                List.of(SpreadUtils.convertCompressJson("{\"sheets\":{\"Sheet1\":{\"data\":{}}}}"), stored));
        assertTrue(all.get(0).isEmpty());
        assertEquals(rows, all.get(1));
    }

    @Test
    void filterByTemplatesAndTheirVersionPeriod() {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("phm_versionrule");
        // A monthly rule, valid since 2020, makes the current period this calendar month.
        rule.set("plan", "0 0 0 1 * ?");
        rule.set("repeatmode", "m");
        rule.set("cyclenum", 1);
        rule.set("validated_time", date(LocalDate.of(2020, 1, 1)));
        long plain = temp(null);
        long versioned = temp(save(rule));
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        Date start = date(month);
        // The current period runs from the first day of this month to the first day of the next.
        Date end = date(month.plusMonths(1));
        // Expected to match: plainDone and current. Expected to be left out: the status "A"
        // record, last month's record, and the record of a template not in the list.
        long plainDone = data(plain, "C", null, null, "");
        data(plain, "A", null, null, "");
        long current = data(versioned, "C", start, end, "");
        data(versioned, "C", date(month.minusMonths(1)), start, "");
        data(temp(null), "C", null, null, "");

        DynamicObject[] temps = BusinessDataServiceHelper.load("phm_billtemp", "id,versionrule",
                new QFilter("id", "in", List.of(plain, versioned)).toArray());
        assertEquals(Set.of(plainDone, current), ids(TempDataHandleUtils.getQFilterByTemps(temps)));
        // An empty template array yields null rather than a filter.
        assertNull(TempDataHandleUtils.getQFilterByTemps(new DynamicObject[0]));
    }

    @Test
    void filterByTemplatesOfPredecessorNodesAndOrg() {
        long temp = temp(null);
        long other = temp(null);
        long a1 = data(temp, "C", null, null, "");
        long aSaved = data(temp, "A", null, null, "");
        long aOther = data(other, "C", null, null, "");
        long bOrgZero = data(temp, "C", null, null, "");
        long bOrgNine = data(temp, "C", null, null, "");
        long elsewhere = data(temp, "C", null, null, "");
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject("phm_process_history");
        DynamicObject a = node(history, "A", "");
        resource(a, temp, a1, 5);
        resource(a, temp, aSaved, 5);
        resource(a, other, aOther, 5);
        DynamicObject b = node(history, "B", "");
        resource(b, temp, bOrgZero, 0);
        resource(b, temp, bOrgNine, 9);
        // C's predecessors are A and Z, and no node Z exists.
        DynamicObject c = node(history, "C", "[\"A\",\"Z\"]");
        long historyId = save(history).getLong("id");
        DynamicObject second = BusinessDataServiceHelper.newDynamicObject("phm_process_history");
        // This record hangs on a node A in another history and must not match.
        resource(node(second, "A", ""), temp, elsewhere, 5);
        save(second);
        List<Object> temps = List.of(temp);

        // From C for org 5, only a1 matches. aSaved has status "A", aOther belongs to another
        // template, and B is not a predecessor.
        assertEquals(Set.of(a1), ids(TempDataHandleUtils.getQFilterByTempsAndProcess(temps, historyId, c.getLong("id"), 5L)));
        // From B for org 5, a1 and B's org 0 row match, but the org 9 row does not.
        assertEquals(Set.of(a1, bOrgZero),
                ids(TempDataHandleUtils.getQFilterByTempsAndProcess(temps, historyId, b.getLong("id"), 5L)));
        // Querying with org 0 matches records of every org.
        assertEquals(Set.of(a1, bOrgZero, bOrgNine),
                ids(TempDataHandleUtils.getQFilterByTempsAndProcess(temps, historyId, b.getLong("id"), 0L)));
    }
}

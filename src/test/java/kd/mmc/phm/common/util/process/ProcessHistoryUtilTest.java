/*
 * Tests ProcessHistoryUtil. updateDiffField keeps one diff record per template value column and
 * marks whether the data table changed after a reference date. The copy methods number copies
 * after their siblings and duplicate nodes, resources and fill data. countUpatingNodes counts a
 * history's nodes with status "auto". The helpers save histories with a flow, creation time and
 * parent, templates with key and value columns, and change-log rows for a table; histories are
 * reloaded before each call so the utility sees the saved state.
 */
package kd.mmc.phm.common.util.process;

import static kd.mmc.phm.common.FlowFixtures.day;
import static kd.mmc.phm.common.FlowFixtures.load;
import static kd.mmc.phm.common.FlowFixtures.numbers;
import static kd.mmc.phm.common.TemplateFixtures.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.Test;

class ProcessHistoryUtilTest {

    private static DynamicObject loadHistory(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "phm_process_history");
    }

    /** A history of the flow with node n1 holding a resource of each template. */
    private static DynamicObject history(long flow, Date createtime, long parentId, DynamicObject... templates) {
        // Each template gets a resource on n1 with data id 0, org 0 and status "C"; only the
        // template link matters for the diff test.
        DynamicObject history = save(processHistory(List.of("n1")), "flowdefine", flow, "createtime", createtime, "parentid", parentId);
        for (DynamicObject template : templates) {
            resource(id(history), node(history, "n1"), id(template), 0, 0, "C");
        }
        return history;
    }

    /** A multi-row template with a key column and a value column (fieldlogic "2") per field of the table. */
    private static DynamicObject valueTemplate(String number, DynamicObject table, String... fields) {
        // The single key column (fieldlogic "1") gets no diff record; each value column gets a
        // field name equal to its upper-cased field number, which matches the upper-case fields in
        // the change log.
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("phm_billtemp_set");
        field(conf, "dataresource", "1", "fieldlogic", "1", "datatable", id(table), "fieldnumber", "code");
        for (String name : fields) {
            field(conf, "dataresource", "1", "fieldlogic", "2", "datatable", id(table), "fieldnumber", name, "fieldname", name.toUpperCase());
        }
        return template(number, "2", 1, "tempconf", id(save(conf)));
    }

    /** The change log of the table: (field, modifydate) pairs. */
    private static void changes(String table, Object... fieldDates) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("phm_table_difference");
        // Arguments are read as (field, date) pairs, so an odd count fails with
        // ArrayIndexOutOfBoundsException on the last field.
        for (int i = 0; i < fieldDates.length; i += 2) {
            DynamicObject row = log.getDynamicObjectCollection("entryentity").addNew();
            row.set("field", fieldDates[i]);
            row.set("modifydate", fieldDates[i + 1]);
        }
        save(log, "tablename", table);
    }

    private static Map<String, DynamicObject> diffs(DynamicObject history) {
        // Keyed by billno (template_table_field), so a second record with the same billno replaces
        // the first in this map.
        Map<String, DynamicObject> diffs = new HashMap<>();
        for (DynamicObject diff : load("phm_process_updatediff", "processhistory", id(history))) {
            diffs.put(diff.getString("billno"), diff);
        }
        return diffs;
    }

    @Test
    void updateDiffFieldKeepsOneDiffPerValueColumnMarkedByLaterTableChanges() {
        DynamicObject goods = save("phm_datatable", "number", "t_goods");
        DynamicObject m = valueTemplate("M", goods, "qty");
        DynamicObject n = valueTemplate("N", save("phm_datatable", "number", "t_prices"), "price", "cost");
        long flow = id(save("phm_flow_define", "number", "F"));
        DynamicObject history = history(flow, day(-2), 0, m, n);
        // An existing diff for M's qty column, dated day(-5) and marked latest "1", is expected to
        // be reused rather than replaced.
        long reused = id(save("phm_process_updatediff", "billno", "M_t_goods_qty", "processhistory", id(history),
                "datatable", id(goods), "tablefield", "qty", "modifydate", day(-5), "latest", "1"));
        // A diff whose billno matches no current value column; the test expects it to be gone
        // afterwards.
        save("phm_process_updatediff", "billno", "M_t_goods_old", "processhistory", id(history));
        changes("t_goods", "QTY", day(-3));
        changes("t_prices", "PRICE", day(-3), "COST", day(-1));

        ProcessHistoryUtil.updateDiffField(loadHistory(id(history)));
        Map<String, DynamicObject> diffs = diffs(history);
        // Expected: the reused diff keeps its id and becomes "0", because QTY changed at day(-3),
        // after its own date of day(-5). The new price diff takes the history's creation date,
        // day(-2); PRICE changed earlier, at day(-3), so it stays "1". COST changed later, at
        // day(-1), so it is "0".
        assertEquals(List.of("M_t_goods_qty", "N_t_prices_cost", "N_t_prices_price"), diffs.keySet().stream().sorted().toList());
        assertEquals(List.of(reused, "0"), List.of(diffs.get("M_t_goods_qty").getLong("id"), diffs.get("M_t_goods_qty").getString("latest")));
        DynamicObject price = diffs.get("N_t_prices_price");
        assertEquals(List.of("1", day(-2), id(n), "PRICE", "phm_billtemp", "price"), List.of(price.getString("latest"),
                price.getDate("modifydate"), price.getLong("resource_id"), price.getString("tablefieldname"),
                price.getString("resourcetype"), price.getString("tablefield")));
        assertEquals("0", diffs.get("N_t_prices_cost").getString("latest"));

        // a copy compares from its parent's start
        DynamicObject copy = history(flow, day(0), id(history), m);
        ProcessHistoryUtil.updateDiffField(loadHistory(id(copy)));
        DynamicObject copied = diffs(copy).get("M_t_goods_qty");
        assertEquals(List.of(day(-2), "1"), List.of(copied.getDate("modifydate"), copied.getString("latest")));
    }

    @Test
    void copiesAreNumberedAfterTheirSiblingsWithNodesResourcesAndFillData() {
        DynamicObject m = template("M", "1", 0);
        DynamicObject data = fillData(m, cells(0, 0, 5));
        // The source history has status "processing", an exception text and one task, so the test
        // can check which of these carry over to copies.
        DynamicObject history = save(processHistory(List.of("n1")), "number", "P", "status", "processing", "exceptiondesc", "boom");
        history.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity_task").addNew()
                .set("taskprogress", "0/1");
        save(history);
        long n1 = node(history, "n1");
        resource(id(history), n1, id(m), id(data), 0, "C");

        ProcessHistoryUtil.defaultCopyProcessHistory(id(history));
        ProcessHistoryUtil.defaultCopyProcessHistory(id(history));
        ProcessHistoryUtil.copyProcessHistory(id(history), id(history));
        long first = load("phm_process_history", "number", "P-1")[0].getLong("id");
        ProcessHistoryUtil.copyProcessHistory(first, id(history));
        // The copies end up numbered P-0, P-1 and P-2 after the original P, and P-0 and P-2 both
        // point back at P as their parent.
        assertEquals(List.of("P", "P-0", "P-1", "P-2"), numbers("phm_process_history", "P"));
        assertEquals(List.of(id(history), id(history)), List.of(load("phm_process_history", "number", "P-0")[0].getLong("parentid"),
                load("phm_process_history", "number", "P-2")[0].getLong("parentid")));

        DynamicObject copy = loadHistory(first);
        // The copy records the source status as copystatus, clears the exception text, keeps the
        // node id and drops the tasks.
        assertEquals(List.of("processing", "", "n1", 0), List.of(copy.getString("copystatus"), copy.getString("exceptiondesc"),
                copy.getDynamicObjectCollection("entryentity").get(0).getString("nodeid"),
                copy.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity_task").size()));
        // The copied resource points at new fill data and a new node row but keeps the template;
        // the data keeps cell value 5 and has creator 1.
        DynamicObject resource = load("phm_process_resources", "resource_processhistory", first)[0];
        DynamicObject copiedData = BusinessDataServiceHelper.loadSingle(resource.getLong("resource_data_id"), "phm_filldata_history");
        assertNotNull(copiedData, "the copied row must point at the copied fill data");
        assertNotEquals(id(data), id(copiedData));
        assertNotEquals(n1, resource.getLong("entry_node_id"));
        assertEquals(List.of(id(m), 5, id(m), 1L), List.of(resource.getLong("resource_number_id"), value(dataTable(id(copiedData)), 0, 0),
                copiedData.getLong("template_id"), copiedData.getLong("creator_id")));
        // The original resource still points at the original fill data.
        assertEquals(id(data), load("phm_process_resources", "entry_node", n1)[0].getLong("resource_data_id"));
    }

    @Test
    void countUpatingNodesCountsTheHistorysAutoNodes() {
        // Nodes a and b are "auto" and c is "processing"; the other history's auto node must not
        // count, so the expected total is 2.
        DynamicObject history = processHistory(List.of("a"), List.of("b"), List.of("c"));
        DynamicObject other = processHistory(List.of("a"));
        history.getDynamicObjectCollection("entryentity").get(0).set("node_status", "auto");
        history.getDynamicObjectCollection("entryentity").get(1).set("node_status", "auto");
        history.getDynamicObjectCollection("entryentity").get(2).set("node_status", "processing");
        other.getDynamicObjectCollection("entryentity").get(0).set("node_status", "auto");
        save(history);
        save(other);
        assertEquals(2, ProcessHistoryUtil.countUpatingNodes(id(history)));
    }
}

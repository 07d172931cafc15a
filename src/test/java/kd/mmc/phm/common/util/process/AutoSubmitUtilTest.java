/*
 * Exercises the automatic submission of template resources within a process: a flow start that
 * submits on a background thread, a repeated manual submission, and failed submissions. Each test
 * builds templates, process histories and flow definitions through the fixture helpers. It then
 * calls FlowActiveUtil.activeFlow, manualUpdateAutoCreateResource or createProcessResource, and
 * reads back the stored process resources, fill-data records, node rows and calculation logs. The
 * param, task and multiRow helpers build the shared inputs. Tests that create tables or numbered
 * records depend on whatever store the fixtures provide.
 */
package kd.mmc.phm.common.util.process;

import static kd.mmc.phm.common.FlowFixtures.day;
import static kd.mmc.phm.common.FlowFixtures.deliverable;
import static kd.mmc.phm.common.FlowFixtures.flow;
import static kd.mmc.phm.common.FlowFixtures.graph;
import static kd.mmc.phm.common.FlowFixtures.load;
import static kd.mmc.phm.common.FlowFixtures.milepost;
import static kd.mmc.phm.common.FlowFixtures.nodeRows;
import static kd.mmc.phm.common.FlowFixtures.user;
import static kd.mmc.phm.common.FlowFixtures.versionRule;
import static kd.mmc.phm.common.TemplateFixtures.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.phm.common.FlowFixtures.Node;
import kd.mmc.phm.common.FlowFixtures.Res;
import kd.mmc.phm.common.consts.CommonConsts;
import kd.mmc.phm.common.domian.process.AutoSubmitParam;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.common.util.FlowActiveUtil;
import org.junit.jupiter.api.Test;

class AutoSubmitUtilTest {

    /**
     * Compares through BigDecimal.compareTo, so scale is ignored: "8" matches a decimal(10, 2)
     * value of 8.00. The failure message shows the actual value.
     */
    private static void assertNumber(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())), String.valueOf(actual));
    }

    /**
     * Resource type is always "phm_billtemp"; the history and template are passed as objects and
     * only their ids are copied into the parameter.
     */
    private static AutoSubmitParam param(DynamicObject history, long nodeEntryId, DynamicObject template, long flowId, String dealType) {
        AutoSubmitParam param = new AutoSubmitParam();
        param.setProcessHistoryId(id(history));
        param.setEntryNodeId(nodeEntryId);
        param.setResourceType("phm_billtemp");
        param.setResourceId(id(template));
        param.setProcessId(flowId);
        param.setDealType(dealType);
        return param;
    }

    /** A controlled task of the history's first node on the template. */
    private static void task(DynamicObject history, DynamicObject template, String progress) {
        // Adds the task to the first node row only and saves the whole history so the task row
        // persists; the progress string is stored as given, including malformed values such as
        // "a/1".
        DynamicObject task = history.getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity_task").addNew();
        task.set("task_resourcetype", "phm_billtemp");
        task.set("task_resource", id(template));
        task.set("task_control", true);
        task.set("taskprogress", progress);
        save(history);
    }

    /** Multi-row template M: code rows from the base SQL from row 3, qty from the table, column C a sheet formula. */
    private static DynamicObject multiRow(long rule) {
        // The rows are B (qty 3), A (qty 5) and C (qty 0), so the base SQL below keeps A and B in
        // code order and drops C.
        DB.update(CommonConsts.ROUTE_PHM, "create table t_goods (code varchar(10), qty decimal(10, 2))", new Object[0]);
        DB.update(CommonConsts.ROUTE_PHM, "insert into t_goods values ('B', 3), ('A', 5), ('C', 0)", new Object[0]);
        DynamicObject table = save("phm_datatable", "number", "t_goods");
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("phm_billtemp_set");
        // Column 0 is the key field code and column 1 the value field qty; column 2 takes its
        // value from the formula SUM(B3:B4), which the test expects to give 5 + 3 = 8 on both data
        // rows.
        field(conf, "cellcol", 0, "dataresource", "1", "datatable", id(table), "fieldlogic", "1", "fieldnumber", "code",
                "fieldtype", "nvarchar");
        field(conf, "cellcol", 1, "dataresource", "1", "datatable", id(table), "fieldlogic", "2", "fieldnumber", "qty");
        field(conf, "cellcol", 2, "dataresource", "3", "calculateconf", "SUM(B3:B4)");
        // The head formula sits on column 1, and the test expects its result 7 in the first row of
        // that column.
        DynamicObject head = conf.getDynamicObjectCollection("headentryentity").addNew();
        head.set("headformula", "MAX(4, 7)");
        head.set("headcol", 1);
        save(conf, "basetable", id(table), "baseset", "select code from t_goods where qty > 0 order by code", "selectline", 0);
        // Three real columns; the spread supplies a title row ("Goods") and a label row, and data
        // rows follow from row index 2.
        return template("M", "2", 2, "realcol", 3, "tempconf", id(conf), "versionrule", rule,
                "spreadjson_tag", spread(cells(0, 0, "Goods", 1, 0, "code", 1, 1, "qty", 1, 2, "total")));
    }

    @Test
    void flowStartSubmitsAutoMultiRowTemplateOnAPoolThreadAndStartsTheNextNode() throws InterruptedException {
        // n1 carries the automatic resource on template M and n2 a manual one; the graph
        // start>n1>n2 means n2 can only start once n1 completes.
        long boss = user("boss", 0, 0);
        long templateRule = versionRule("TR");
        DynamicObject m = multiRow(templateRule);
        Res auto = new Res(deliverable("phm_billtemp", "", ""), "M1", boss).control("x;1;1");
        auto.resourceType = "phm_billtemp";
        auto.resource = id(m);
        auto.dealType = "auto";
        Res manual = new Res(deliverable("phm_billtemp", "", ""), "B2", boss).control("x;1;1");
        long flow = flow(graph("start>n1", "n1>n2"), day(0), versionRule("FR"), milepost(day(0), boss),
                new Node("n1", day(0), day(1), auto), new Node("n2", day(1), day(2), manual));
        FlowActiveUtil.activeFlow(flow, "0");

        // The submission runs on another thread, so the test polls every 50 ms for the resource
        // row and fails after 20 s instead of hanging.
        long deadline = System.currentTimeMillis() + 20000;
        while (load("phm_process_resources", "resource_number", id(m)).length == 0) {
            assertTrue(System.currentTimeMillis() < deadline, "no submission within 20 s");
            Thread.sleep(50);
        }
        // FR001 is the first number of the flow's version rule "FR", so it identifies the history
        // that activeFlow created.
        DynamicObject history = load("phm_process_history", "number", "FR001")[0];
        DynamicObject n1 = nodeRows(history).get("n1");
        DynamicObject resource = load("phm_process_resources", "resource_number", id(m))[0];
        DynamicObject data = BusinessDataServiceHelper.loadSingle(resource.getLong("resource_data_id"), "phm_filldata_history");
        // The resource is tied to n1's row and to the history, with status "C", deal type "auto"
        // and data type "phm_filldata_history".
        assertEquals(List.of(n1.getLong("id"), id(history), "C", "auto", "phm_filldata_history"),
                List.of(resource.getLong("entry_node_id"), resource.getLong("resource_processhistory_id"),
                        resource.getString("resource_status"), resource.getString("resource_dealtype"),
                        resource.getString("resource_datatype")));
        // The fill data is numbered and named from the template's rule (TR001), not from the
        // flow's, and it takes n1's window from day(0) to day(1).
        assertEquals(List.of("TR001", "TR001", templateRule, id(m), "C", "1", day(0), day(1)),
                List.of(data.getString("number"), data.getString("name"), data.getLong("versionrule_id"),
                        data.getLong("template_id"), data.getString("status"), data.getString("enable"),
                        data.getDate("starttime"), data.getDate("endtime")));

        // Traced: row 2 is A with qty 5 and row 3 is B with qty 3; column C is 5 + 3 = 8 on both
        // rows.
        Map<String, Object> table = dataTable(id(data));
        assertEquals("Goods", value(table, 0, 0));
        assertNumber("7", value(table, 0, 1));
        assertEquals(List.of("A", "B"), List.of(value(table, 2, 0), value(table, 3, 0)));
        assertNumber("5", value(table, 2, 1));
        assertNumber("3", value(table, 3, 1));
        assertNumber("8", value(table, 2, 2));
        assertNumber("8", value(table, 3, 2));

        // A successful submission sets the task progress to 1/1, completes n1 with a finish time
        // and moves n2 to processing.
        assertEquals("1/1", n1.getDynamicObjectCollection("subentryentity_task").get(0).getString("taskprogress"));
        assertEquals(List.of("completed", "processing"),
                List.of(n1.getString("node_status"), nodeRows(history).get("n2").getString("node_status")));
        assertNotNull(n1.getDate("node_finishtime"));
    }

    @Test
    void fixedTemplateWithTheGlobalRuleOnceForTheSameNodeAndResource() {
        // The cell set fills target cell B1 from cell A1 of source template S1; the spread adds C1
        // with the formula B1*2.
        DynamicObject source = template("S1", "1", 0);
        DynamicObject cellSet = BusinessDataServiceHelper.newDynamicObject("phm_fixtpl_cellset");
        cellEntry(cellSet, 0, 1, "sum(A1" + id(source) + ")", 0, source);
        DynamicObject target = template("X", "3", 0, "cellconf", id(save(cellSet)), "versionrule", versionRule("TR"),
                "spreadjson_tag", spread(cells(0, 0, "sum", 0, 2, Map.of("formula", "B1*2"))));
        DynamicObject history = processHistory(List.of("n1"), List.of("n2", "n1"));
        // The source resource on n1 holds 4 in A1, so the target should get B1 = 4 and C1 = 4 * 2
        // = 8.
        resource(id(history), node(history, "n1"), id(source), id(fillData(source, cells(0, 0, 4))), 0, "C");
        long processRule = versionRule("PR");
        // With globalrule true, the test expects the fill data to be numbered from the flow's rule
        // PR (PR001) rather than the template's TR.
        long flow = id(save("phm_flow_define", "number", "F", "versionrule", processRule, "globalrule", true));

        AutoSubmitParam param = param(history, node(history, "n2"), target, flow, "auto");
        AutoSubmitUtil.manualUpdateAutoCreateResource(param, RequestContext.get());
        // The second call with the same node and resource must not add anything: the test expects
        // one resource row and one fill-data record.
        AutoSubmitUtil.manualUpdateAutoCreateResource(param, RequestContext.get());
        DynamicObject[] resources = load("phm_process_resources", "entry_node", node(history, "n2"));
        assertEquals(1, resources.length);
        assertEquals(1, load("phm_filldata_history", "template", id(target)).length);
        long dataId = resources[0].getLong("resource_data_id");
        DynamicObject data = BusinessDataServiceHelper.loadSingle(dataId, "phm_filldata_history");
        assertEquals(List.of("PR001", processRule), List.of(data.getString("number"), data.getLong("versionrule_id")));
        assertNumber("4", value(dataTable(dataId), 0, 1));
        assertNumber("8", value(dataTable(dataId), 0, 2));

        // a sheet without a dataTable gets one holding the values
        String bareSheet = SpreadUtils.convertCompressJson(JSON.toJSONString(Map.of("sheets", Map.of("Sheet1", Map.of("data", Map.of())))));
        DynamicObject bare = template("X2", "3", 0, "cellconf", id(cellSet), "spreadjson_tag", bareSheet);
        AutoSubmitUtil.manualUpdateAutoCreateResource(param(history, node(history, "n2"), bare, flow, "auto"), RequestContext.get());
        long bareData = load("phm_process_resources", "resource_number", id(bare))[0].getLong("resource_data_id");
        assertNumber("4", value(dataTable(bareData), 0, 1));
    }

    @Test
    void failedSubmissionRollsBackAndIsLoggedUntilALaterOneSucceeds() {
        // Y has the name "Yield" and Z has no name, which shows up as an empty "资源名称[]" in the
        // messages below.
        DynamicObject y = template("Y", "1", 0, "name", "Yield", "spreadjson_tag", spread(cells(0, 0, 1)));
        DynamicObject z = template("Z", "1", 0, "spreadjson_tag", spread(cells(0, 0, 1)));
        DynamicObject history = save(processHistory(List.of("n1")), "number", "H1");
        history.getDynamicObjectCollection("entryentity").get(0).set("node_name", "Check");
        // malformed progress: the submission fails after its history and resource are saved
        task(history, y, "a/1");
        task(history, z, "a/1");
        long n1 = node(history, "n1");
        long flow = id(save("phm_flow_define", "number", "F", "versionrule", versionRule("PR")));
        // Y is submitted as "auto" and Z as "cycle"; the message prefix follows the deal type
        // ("自动提交失败" versus "定时提交失败").
        AutoSubmitUtil.createProcessResource(param(history, n1, y, flow, "auto"));
        AutoSubmitUtil.createProcessResource(param(history, n1, z, flow, "cycle"));

        // Both failures are rolled back: no resource rows and no fill data remain, although each
        // was saved before the failure.
        assertEquals(0, load("phm_process_resources", "entry_node", n1).length);
        assertEquals(0, load("phm_filldata_history", "template", id(y)).length);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id(history), "phm_process_history");
        // The history's status becomes "error", and exceptiondesc keeps only the latest failure,
        // Z's; the log keeps one entry per failed resource in call order.
        assertEquals("error", stored.getString("status"));
        assertEquals("定时提交失败, 节点[Check]创建资源[H1]失败, 资源编码[Z], 资源名称[], 处理角色[] ", stored.getString("exceptiondesc"));
        DynamicObjectCollection log = load("phm_process_calclog", "history", id(history))[0].getDynamicObjectCollection("entryentity");
        assertEquals("自动提交失败, 节点[Check]创建资源[H1]失败, 资源编码[Y], 资源名称[Yield], 处理角色[] ", log.get(0).getString("exceptionmsg"));
        assertTrue(log.get(0).getString("exceptionmsg_tag").contains("NumberFormatException"));
        assertEquals(List.of("1", n1, id(y), id(z)), List.of(log.get(0).getString("errortype"), log.get(0).getLong("nodeentryid"),
                log.get(0).getLong("resourceid"), log.get(1).getLong("resourceid")));

        // Repairs the stored progress with direct SQL; resubmitting Y then succeeds, and Y's log
        // entry is removed while Z's stays.
        DB.update(CommonConsts.ROUTE_PHM, "update t_phm_node_task set ftaskprogress = '0/1'", new Object[0]);
        AutoSubmitUtil.createProcessResource(param(history, n1, y, flow, "auto"));
        assertEquals(1, load("phm_process_resources", "entry_node", n1).length);
        log = load("phm_process_calclog", "history", id(history))[0].getDynamicObjectCollection("entryentity");
        assertEquals(List.of(id(z)), log.stream().map(entry -> entry.getLong("resourceid")).toList());

        // a template deleted since: the failure is still recorded, with empty code and name
        AutoSubmitParam deleted = param(history, n1, z, flow, "auto");
        // An id with no template behind it still produces a recorded failure, with an empty
        // resource code and name.
        deleted.setResourceId(-1L);
        AutoSubmitUtil.createProcessResource(deleted);
        assertEquals("自动提交失败, 节点[Check]创建资源[H1]失败, 资源编码[], 资源名称[], 处理角色[] ",
                BusinessDataServiceHelper.loadSingle(id(history), "phm_process_history").getString("exceptiondesc"));
    }
}

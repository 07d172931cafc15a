/*
 * Drives FlowActiveUtil through whole flows built with FlowFixtures. activeFlow makes or reuses a
 * history numbered from the version rule, starts the node that is due, turns deliverables into
 * task rows, notices and resources, and schedules jobs for later nodes, warnings and eigenvalue
 * polling. activeFlowNode then completes a named node, and activeFlow_old is checked for
 * completing past nodes without resources and moving plan times to the activation time. Results
 * are read back from the store by number, so the asserted numbers follow the numbering rules.
 */
package kd.mmc.phm.common.util;

import static kd.mmc.phm.common.FlowFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.mmc.phm.common.TemplateFixtures;
import kd.mmc.phm.common.consts.CommonConsts;
import org.junit.jupiter.api.Test;

class FlowActiveUtilTest {

    /**
     * First history with the number; throws if none was made.
     */
    private static DynamicObject history(String number) {
        return load("phm_process_history", "number", number)[0];
    }

    private static String status(Map<String, DynamicObject> nodes, String nodeId) {
        return nodes.get(nodeId).getString("node_status");
    }

    @Test
    void activeFlowMakesHistoryStartsFirstNodeAndSchedulesTheOthers() {
        long boss = user("boss", 0, 0);
        long u1 = user("u1", 7, boss);
        long role = role("R1", u1);
        Date v = day(0);
        long rule = versionRule("FA");
        long mile = milepost(v, boss);
        // A flow with an empty graph and no nodes creates no history.
        FlowActiveUtil.activeFlow(flow("", v, rule, mile), "0");
        assertEquals(List.of(), numbers("phm_process_history", "FA"));

        // E1's table exists but is empty, so E1 stays incomplete.
        DB.update(CommonConsts.ROUTE_PHM, "create table t_ev (fval varchar(10))", new Object[0]);
        Res t1 = new Res(deliverable("phm_tasknotice", "", ""), "T1", u1, boss).control("x;1;2");
        t1.roles = new Object[]{role};
        Res e1 = new Res(deliverable("phm_eigenvalue", "t_ev", "fval"), "E1", u1).control(null);
        Res b1 = new Res(deliverable("phm_billtemp", "", ""), "B1", u1);
        // Node x is not in the graph and gets no row; n3 hangs from start but begins on day 2, so
        // it is scheduled rather than started.
        long flow = flow(graph("start>n1", "n1>n2", "start>n3"), v, rule, mile, new Node("n1", v, day(5), t1, e1, b1),
                new Node("n2", day(5), day(8)), new Node("n3", day(2), day(6)), new Node("x", v, v));
        FlowActiveUtil.activeFlow(flow, "0");

        DynamicObject history = history("FA001");
        assertEquals("processing", history.getString("status"));
        Map<String, DynamicObject> nodes = nodeRows(history);
        assertEquals(Set.of("n1", "n2", "n3"), nodes.keySet());
        assertEquals(List.of("processing", "prepare", "prepare"), List.of(status(nodes, "n1"), status(nodes, "n2"), status(nodes, "n3")));
        DynamicObject n1 = nodes.get("n1");
        // Neighbours are stored as JSON arrays of node ids.
        assertEquals("[\"n2\"]", n1.getString("nextnodeids"));
        assertEquals("[\"n1\"]", nodes.get("n2").getString("prenodeids"));
        DynamicObjectCollection tasks = n1.getDynamicObjectCollection("subentryentity_task");
        // Task rows keep the order of the node's deliverables.
        assertEquals("T1E1B1", tasks.get(0).getString("deliverablesnumber") + tasks.get(1).getString("deliverablesnumber")
                + tasks.get(2).getString("deliverablesnumber"));
        assertEquals("0/2", tasks.get(0).getString("taskprogress"));
        assertEquals(List.of(role), ids(tasks.get(0), "task_role"));
        // Responsible persons keep the order given to Res.
        assertEquals(List.of(u1, boss), ids(tasks.get(0), "depersonliable"));

        // Notice numbers are TN, the current date and a four-digit counter, so the expected values
        // depend on the run date.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // one notice for each responsible person of T1, and one for E1
        assertEquals(List.of("TN" + today + "0001", "TN" + today + "0002", "TN" + today + "0003"), numbers("phm_tasknotice", "TN"));
        DynamicObject notice = load("phm_tasknotice", "entry_task", "T1", "processhistory", history.getLong("id"))[0];
        // T1's notice for u1 carries status B, boss as superleader and project P1.
        assertEquals(List.of("B", u1, boss, "P1"), List.of(notice.getString("status"), notice.getLong("taskperson_id"),
                notice.getLong("superleader_id"), notice.getString("project")));
        // E1's notice has state "2" while its table is empty.
        assertEquals("2", load("phm_tasknotice", "entry_task", "E1", "processhistory", history.getLong("id"))[0].getString("taskstate"));
        DynamicObject[] t1Resources = load("phm_process_resources", "number", "T1", "entry_node", n1.getLong("id"));
        // T1 gets two resources, both "A"; E1's single resource is "C" and linked to node n1.
        assertEquals(List.of("A", "A"), List.of(t1Resources[0].getString("resource_status"), t1Resources[1].getString("resource_status")));
        DynamicObject evResource = load("phm_process_resources", "number", "E1", "entry_node", n1.getLong("id"))[0];
        assertEquals(List.of("C", n1.getLong("id")), List.of(evResource.getString("resource_status"), evResource.getLong("entry_node_id")));

        // Job names are PHM_FLOW_, a kind, the history number and a deliverable or node id:
        // polling only for E1, node jobs for n2 and n3, a warning for each deliverable of n1.
        assertEquals(List.of("PHM_FLOW_EIGENVALUE_FA001_E1", "PHM_FLOW_NODE_FA001_n2", "PHM_FLOW_NODE_FA001_n3",
                "PHM_FLOW_WARNING_FA001_B1", "PHM_FLOW_WARNING_FA001_E1", "PHM_FLOW_WARNING_FA001_T1"), numbers("sch_job", "FA001"));
        // One schedule per job, six in all.
        assertEquals(6, numbers("sch_schedule", "FA001").size());
        // Schedule numbers are the job number with PLAN_ in front; n3's starts at its planned
        // begin, day 2.
        assertEquals(day(2), load("sch_schedule", "number", "PLAN_PHM_FLOW_NODE_FA001_n3")[0].getDate("starttime"));
        // warning cycle of 1 day before the node's planned end
        assertEquals(day(4), load("sch_schedule", "number", "PLAN_PHM_FLOW_WARNING_FA001_T1")[0].getDate("starttime"));
    }

    @Test
    void activeFlowNodeCompletesNodesAndTheProcess() {
        long boss = user("boss", 0, 0);
        DB.update(CommonConsts.ROUTE_PHM, "create table t_done (fval varchar(10))", new Object[0]);
        DB.update(CommonConsts.ROUTE_PHM, "insert into t_done values ('1')", new Object[0]);
        Date v = day(0);
        // t_done already holds "1", so E1 completes during activation.
        Res e1 = new Res(deliverable("phm_eigenvalue", "t_done", "fval"), "E1", boss).control("x;1;1");
        long flow = flow(graph("start>a", "a>b"), v, versionRule("FB"), milepost(v, boss),
                new Node("a", v, day(2), e1), new Node("b", day(2), day(4)));
        // an earlier history of the same number is reused, its node rows updated in place
        TemplateFixtures.save(TemplateFixtures.processHistory(List.of("a"), List.of("b", "a")), "number", "FB001");
        FlowActiveUtil.activeFlow(flow, "0");

        DynamicObject history = history("FB001");
        // The reused history keeps two node rows instead of gaining more.
        assertEquals(2, history.getDynamicObjectCollection("entryentity").size());
        Map<String, DynamicObject> nodes = nodeRows(history);
        // a completes at once, b waits, and the process stays processing.
        assertEquals(List.of("completed", "prepare", "processing"), List.of(status(nodes, "a"), status(nodes, "b"), history.getString("status")));
        assertNotNull(nodes.get("a").getDate("node_finishtime"));
        DynamicObject task = nodes.get("a").getDynamicObjectCollection("subentryentity_task").get(0);
        assertEquals(List.of("4", "1/1"), List.of(task.getString("task_status"), task.getString("taskprogress")));
        assertEquals("1", load("phm_tasknotice", "processhistory", history.getLong("id"))[0].getString("taskstate"));
        // Only the job for b is left; the completed E1 needs no polling or warning.
        assertEquals(List.of("PHM_FLOW_NODE_FB001_b"), numbers("sch_job", "FB001"));
        assertEquals(List.of("PLAN_PHM_FLOW_NODE_FB001_b"), numbers("sch_schedule", "FB001"));

        // Completing the last node also completes the process.
        FlowActiveUtil.activeFlowNode(flow, "b", "1", history.getString("id"));
        history = history("FB001");
        assertEquals(List.of("completed", "completed"), List.of(status(nodeRows(history), "b"), history.getString("status")));
    }

    @Test
    void activeFlowOldCompletesResourceLessNodesOnTheWay() {
        long boss = user("boss", 0, 0);
        Res t1 = new Res(deliverable("phm_tasknotice", "", ""), "T1", boss).control("x;0;1");
        long flow = flow(graph("start>a", "a>b", "b>c"), day(0), versionRule("FC"), milepost(day(-3), boss),
                new Node("a", day(-3), day(-2)), new Node("b", day(-1), day(1), t1), new Node("c", day(1), day(2)));
        // b's earlier row already has one empty task row; the test later expects still one, so it
        // is reused and not appended.
        DynamicObject earlier = TemplateFixtures.processHistory(List.of("a"), List.of("b", "a"), List.of("c", "b"));
        earlier.getDynamicObjectCollection("entryentity").get(1).getDynamicObjectCollection("subentryentity_task").addNew();
        TemplateFixtures.save(earlier, "number", "FC001");
        // Lower bound for the activation time checked below.
        long before = System.currentTimeMillis();
        FlowActiveUtil.activeFlow_old(flow, "0");

        assertEquals(3, history("FC001").getDynamicObjectCollection("entryentity").size());
        Map<String, DynamicObject> nodes = nodeRows(history("FC001"));
        assertEquals(1, nodes.get("b").getDynamicObjectCollection("subentryentity_task").size());
        // a, past and without resources, is completed on the way; b is processing and c prepare.
        assertEquals(List.of("completed", "processing", "prepare"), List.of(status(nodes, "a"), status(nodes, "b"), status(nodes, "c")));
        // the milestone's first stage, and the nodes with it, moved to the activation time
        long aBegin = nodes.get("a").getDate("planbegintime").getTime();
        assertTrue(aBegin >= before - 1000 && aBegin <= System.currentTimeMillis());
        // The shift keeps the two-day gap between a (day -3) and b (day -1).
        assertEquals(2 * 86400000L, nodes.get("b").getDate("planbegintime").getTime() - aBegin);
        assertEquals("0/2", nodes.get("b").getDynamicObjectCollection("subentryentity_task").get(0).getString("taskprogress"));
        assertEquals(1, load("phm_process_resources", "entry_node", nodes.get("b").getLong("id")).length);
        // Only the warning job for T1 remains scheduled for this history.
        assertEquals(List.of("PHM_FLOW_WARNING_FC001_T1"), numbers("sch_job", "FC001"));
    }
}

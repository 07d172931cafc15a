/*
 * Tests FlowActiveUtil's eigenvalue checks against tables made with plain SQL; a deliverable names
 * a table and field, and a task counts as complete only once that field holds a value that is
 * neither null nor "0". The second test activates a one-node flow whose only deliverable is an
 * eigenvalue, then polls it. With the table empty, polling keeps the jobs and sets the notice
 * state to "2"; once a value arrives it completes task, node and process and leaves no job or
 * schedule numbered with FE001.
 */
package kd.mmc.phm.common.util;

import static kd.mmc.phm.common.FlowFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.mmc.phm.common.consts.CommonConsts;
import org.junit.jupiter.api.Test;

class EigenvalueTest {

    /**
     * Runs DDL or DML without parameters on the PHM route.
     */
    private static void sql(String sql) {
        DB.update(CommonConsts.ROUTE_PHM, sql, new Object[0]);
    }

    @Test
    void isCompleteEigenvalueNeedsAValueOtherThanZero() {
        sql("create table t_ev (fval varchar(10))");
        DynamicObject deliverables = newObject("phm_deliverables", "table", "t_ev", "field", "fval");
        DynamicObject task = newObject("phm_process_task", "task_status", "0", "taskprogress", "0/3");
        // The table exists but is empty, so the task is left as it was.
        assertFalse(FlowActiveUtil.isCompleteEigenvalue(task, deliverables));
        sql("insert into t_ev values (null)");
        sql("insert into t_ev values ('0')");
        // Rows holding null and "0" still do not count.
        assertFalse(FlowActiveUtil.isCompleteEigenvalue(task, deliverables));
        assertEquals(List.of("0", "0/3"), List.of(task.getString("task_status"), task.getString("taskprogress")));
        sql("update t_ev set fval = '5'");
        // With every row now "5", the task gets status "4" and full progress, "0/3" becoming
        // "3/3".
        assertTrue(FlowActiveUtil.isCompleteEigenvalue(task, deliverables));
        assertEquals(List.of("4", "3/3"), List.of(task.getString("task_status"), task.getString("taskprogress")));
        // an overdue task keeps its status
        DynamicObject overdue = newObject("phm_process_task", "task_status", "2");
        assertTrue(FlowActiveUtil.isCompleteEigenvalue(overdue, deliverables));
        assertEquals("2", overdue.getString("task_status"));
        // A table that does not exist gives false.
        deliverables.set("table", "t_none");
        assertFalse(FlowActiveUtil.isCompleteEigenvalue(task, deliverables));
    }

    @Test
    void activeEigenvaluePollingCompletesTaskNodeAndProcess() {
        sql("create table t_poll (fval varchar(10))");
        long boss = user("boss", 0, 0);
        Date v = day(0);
        Res e1 = new Res(deliverable("phm_eigenvalue", "t_poll", "fval"), "E1", boss).control("x;1;1");
        // One node n1, from day 0 to day 2, reached from start, whose only deliverable is E1.
        long flow = flow(graph("start>n1"), v, versionRule("FE"), milepost(v, boss), new Node("n1", v, day(2), e1));
        FlowActiveUtil.activeFlow(flow, "0");
        // The history number is the version rule number FE followed by 001.
        long historyId = load("phm_process_history", "number", "FE001")[0].getLong("id");
        DynamicObject notice = load("phm_tasknotice", "processhistory", historyId)[0];
        List<String> jobs = List.of("PHM_FLOW_EIGENVALUE_FE001_E1", "PHM_FLOW_WARNING_FE001_E1");
        // Activation schedules one polling job and one warning job for E1, named by history and
        // deliverable numbers.
        assertEquals(jobs, numbers("sch_job", "FE001"));

        FlowActiveUtil.activeEigenvaluePolling(historyId, "n1", "E1", notice.getPkValue());
        assertEquals(jobs, numbers("sch_job", "FE001"));
        assertEquals(2, numbers("sch_schedule", "FE001").size());
        assertEquals("2", load("phm_tasknotice", "id", notice.getPkValue())[0].getString("taskstate"));

        sql("insert into t_poll values ('1')");
        // The same call now finds a value and finishes the whole flow.
        FlowActiveUtil.activeEigenvaluePolling(historyId, "n1", "E1", notice.getPkValue());
        assertEquals("1", load("phm_tasknotice", "id", notice.getPkValue())[0].getString("taskstate"));
        assertEquals(List.of(), numbers("sch_job", "FE001"));
        assertEquals(List.of(), numbers("sch_schedule", "FE001"));
        DynamicObject history = load("phm_process_history", "id", historyId)[0];
        DynamicObject node = nodeRows(history).get("n1");
        DynamicObject task = node.getDynamicObjectCollection("subentryentity_task").get(0);
        assertEquals(List.of("4", "1/1"), List.of(task.getString("task_status"), task.getString("taskprogress")));
        assertEquals(List.of("completed", "completed"), List.of(node.getString("node_status"), history.getString("status")));
    }
}

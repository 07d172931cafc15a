/*
 * Runs one activated flow history through the warning, overdue and serious overdue stages of
 * FlowActiveUtil.activeWarnFlow, in that order, because each stage expects the job left by the one
 * before it. Each stage adds an unusual-notice bill and a process event with its stage code. The
 * first two stages also rename the single scheduler job to the next stage and move its plan's
 * start. The final stage leaves the job and plan as they are, and calls with an unknown node or
 * task add nothing.
 */
package kd.mmc.phm.common.util;

import static kd.mmc.phm.common.FlowFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;

class WarnFlowTest {

    @Test
    void activeWarnFlowEscalatesFromWarningToSeriousOverdue() {
        long boss = user("boss", 0, 0);
        long u1 = user("u1", 7, boss);
        long u2 = user("u2", 7, boss);
        long role = role("R1", u1);
        Date v = day(0);
        Res t1 = new Res(deliverable("phm_tasknotice", "", ""), "T1", u1, u2).control(null);
        t1.roles = new Object[]{role};
        // T1 belongs to node n1, which runs from day(0) to day(5); activation then creates history
        // FW001 with its warning job and plan.
        long flow = flow(graph("start>n1"), v, versionRule("FW"), milepost(v, boss), new Node("n1", v, day(5), t1));
        FlowActiveUtil.activeFlow(flow, "0");
        DynamicObject history = load("phm_process_history", "number", "FW001")[0];
        long historyId = history.getLong("id");
        DynamicObject node = nodeRows(history).get("n1");
        DynamicObject task = node.getDynamicObjectCollection("subentryentity_task").get(0);
        // u1 has finished the task
        DynamicObject done = load("phm_process_resources", "number", "T1", "resource_modifier", u1)[0];
        // With u1's resource marked "C", the bill still lists u1 as a task person but notifies
        // only u2.
        done.set("resource_status", "C");
        SaveServiceHelper.update(done);
        long jobId = load("sch_job", "number", "PHM_FLOW_WARNING_FW001_T1")[0].getLong("id");

        FlowActiveUtil.activeWarnFlow(historyId, "n1", "T1", "warning");
        DynamicObject bill = load("phm_taskunusualnotice")[0];
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The bill number is TUN plus today's date plus a four-digit sequence; types "1" marks the
        // warning stage, and the bill points at the node and task rows of the history.
        assertEquals(List.of("TUN" + today + "0001", "B", "1", "P1", node.getLong("id"), task.getLong("id")),
                List.of(bill.getString("number"), bill.getString("status"), bill.getString("types"), bill.getString("project"),
                        bill.getLong("entry_node_id"), bill.getLong("entry_task_id")));
        assertEquals(List.of(u1, u2), ids(bill, "taskperson"));
        assertEquals(List.of(u2), ids(bill, "noticeobject"));
        DynamicObject event = load("phm_process_event", "tasknotic", bill.getPkValue())[0];
        // The event is numbered from the history number and task, links back to the history and
        // carries T1's role.
        assertEquals(List.of("FW001_T1_event", "1", "FW001节点T1预警事件", historyId, List.of(role)),
                List.of(event.getString("number"), event.getString("abnormalstatus"), event.getString("eventname"),
                        event.getLong("event_processid"), ids(event, "event_repositoryrole")));
        // the warning job becomes the overdue job; its plan fires one overdue cycle after the planned end
        DynamicObject job = load("sch_job", "id", jobId)[0];
        assertEquals(List.of("PHM_FLOW_OVERDUE_FW001_T1"), numbers("sch_job", "FW001"));
        assertTrue(job.getString("params").contains("\"type\":\"overdue\""));
        DynamicObject plan = load("sch_schedule", "number", "PLAN_PHM_FLOW_WARNING_FW001_T1")[0];
        // The job keeps its id, so the plan's job_id still matches while the plan moves to day(6).
        assertEquals(List.of(day(6), jobId), List.of(plan.getDate("starttime"), plan.getLong("job_id")));

        FlowActiveUtil.activeWarnFlow(historyId, "n1", "T1", "overdue");
        assertEquals(List.of("PHM_FLOW_SERIOUSOVERDUE_FW001_T1"), numbers("sch_job", "FW001"));
        // After the overdue stage the job becomes the serious overdue one and the plan moves on
        // one more day, to day(7).
        assertEquals(day(7), load("sch_schedule", "number", "PLAN_PHM_FLOW_WARNING_FW001_T1")[0].getDate("starttime"));

        FlowActiveUtil.activeWarnFlow(historyId, "n1", "T1", "seriousoverdue");
        DynamicObject[] bills = load("phm_taskunusualnotice");
        DynamicObject[] events = load("phm_process_event");
        // The bills and the events carry the stage codes 1, 2 and 3 in the order the stages ran.
        assertEquals("123", bills[0].getString("types") + bills[1].getString("types") + bills[2].getString("types"));
        assertEquals("123", events[0].getString("abnormalstatus") + events[1].getString("abnormalstatus") + events[2].getString("abnormalstatus"));
        // The serious overdue stage is the last: the job number and the plan start stay the same.
        assertEquals(List.of("PHM_FLOW_SERIOUSOVERDUE_FW001_T1"), numbers("sch_job", "FW001"));
        assertEquals(day(7), load("sch_schedule", "number", "PLAN_PHM_FLOW_WARNING_FW001_T1")[0].getDate("starttime"));

        // Neither an unknown node nor an unknown task adds a bill or an event.
        FlowActiveUtil.activeWarnFlow(historyId, "n9", "T1", "warning");
        FlowActiveUtil.activeWarnFlow(historyId, "n1", "T9", "warning");
        assertEquals(3, load("phm_taskunusualnotice").length);
        assertEquals(3, load("phm_process_event").length);
    }
}

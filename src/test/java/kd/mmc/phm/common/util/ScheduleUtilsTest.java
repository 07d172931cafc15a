/*
 * Exercises ScheduleUtils as it writes scheduler jobs (sch_job) and plans (sch_schedule) for flow
 * definitions, flow nodes, task warnings, eigenvalue polling and target rates, and as it deletes
 * them. Each test first creates a job, reads it back by its generated number and passes its id to
 * the matching plan creator, so a job has to exist before its plan. The assertions pin down the
 * number patterns built from history number and task, the task class id on each kind of job, and
 * the JSON params the scheduled task receives. The last test builds several job and plan sets
 * under two histories and checks that each delete removes only the rows it names.
 */
package kd.mmc.phm.common.util;

import static kd.mmc.phm.common.FlowFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;

class ScheduleUtilsTest {

    /**
     * Takes the first row whose number matches and fails with an index error when none exists.
     */
    private static DynamicObject one(String entity, String number) {
        return load(entity, "number", number)[0];
    }

    /**
     * Parses the job's params column as a JSON map; whole numbers come back as Integer, which is
     * why 77 is compared as an int in the polling test.
     */
    private static Map<?, ?> params(DynamicObject job) {
        return SerializationUtils.fromJsonString(job.getString("params"), Map.class);
    }

    /**
     * Looks a job up by its generated number and returns its id as a string, the form the plan
     * creators take.
     */
    private static String jobId(String number) {
        return one("sch_job", number).getString("id");
    }

    /**
     * Saves a bare process history so that both its id and its number exist for job params and job
     * numbers.
     */
    private static DynamicObject history(String number) {
        DynamicObject history = newObject("phm_process_history", "number", number);
        save(history);
        return history;
    }

    /** A warning job and plan of the task, and its eigenvalue polling job and plan. */
    private static void taskSchedules(DynamicObject history, DynamicObject node, String task) {
        // The resource carries only the task number. The job numbers are rebuilt here from prefix,
        // history number and task, so each plan attaches to the job made just before it.
        DynamicObject resource = newObject("phm_process_task", "deliverablesnumber", task);
        ScheduleUtils.creatJobPlan(node, "warning", history, task);
        ScheduleUtils.creatSuheduPlan(jobId("PHM_FLOW_WARNING_" + history.getString("number") + "_" + task), resource, node, "warning",
                history.getString("number"));
        ScheduleUtils.creatJobByEigenvalue(node, history, task, 5L);
        ScheduleUtils.creatSuheduByEigenvalue(jobId("PHM_FLOW_EIGENVALUE_" + history.getString("number") + "_" + task), history, task);
    }

    @Test
    void flowJobAndPlanFromTheDefinition() {
        // Each scheduling field is set so that the plan assertions can check it is copied across,
        // with validated_time becoming the plan's starttime.
        DynamicObject flow = newObject("phm_flow_define", "number", "F1", "name", "Flow", "validated_time", day(3),
                "repeatmode", "d", "cyclenum", 2, "plan", "0 0 8 1/2 * ?", "txtdesc", "every 2 days", "ckmonth_03", true);
        save(flow);
        // The start type "1" lands both in the params map and as the name and value of the second
        // entry row.
        ScheduleUtils.createJob(flow, "1");
        DynamicObject job = one("sch_job", "PHM_FLOW_F1");
        assertEquals(List.of(100001L, Map.of("id", flow.getLong("id"), "startype", "1"), "startype", "1"),
                List.of(job.getLong("taskclassname_id"), params(job),
                        job.getDynamicObjectCollection("entryentity").get(1).getString("paramname"),
                        job.getDynamicObjectCollection("entryentity").get(1).getString("paramvalue")));

        ScheduleUtils.createSchedule(job.getString("id"), flow);
        DynamicObject plan = one("sch_schedule", "PLAN_PHM_FLOW_F1");
        assertEquals(List.of(day(3), "d", 2, "0 0 8 1/2 * ?", "every 2 days", true, job.getLong("id")),
                List.of(plan.getDate("starttime"), plan.getString("repeatmode"), plan.getInt("cyclenum"), plan.getString("plan"),
                        plan.getString("txtdesc"), plan.getBoolean("ckmonth_03"), plan.getLong("job_id")));
        // With the plan marked "0", a second createSchedule reuses the same row, keeping its id,
        // sets its status back to "1" and adds no duplicate.
        plan.set("status", "0");
        SaveServiceHelper.update(plan);
        ScheduleUtils.createSchedule(job.getString("id"), flow);
        assertEquals(List.of("PLAN_PHM_FLOW_F1"), numbers("sch_schedule", "F1"));
        assertEquals(List.of(plan.getLong("id"), "1"), List.of(one("sch_schedule", "PLAN_PHM_FLOW_F1").getLong("id"),
                one("sch_schedule", "PLAN_PHM_FLOW_F1").getString("status")));
    }

    @Test
    void nodeJobAndOneShotPlanAtTheNodeBegin() {
        // Node n1 begins at day(3) and ends at day(5); the plan is expected to fire once at that
        // begin.
        long flowId = flow(graph("start>n1"), day(0), 0, milepost(day(0), user("boss", 0, 0)), new Node("n1", day(3), day(5)));
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "phm_flow_define");
        Map<String, Map<String, Object>> nodesMap = FlowActiveUtil.getNodesMap(flow.getDynamicObjectCollection("flownodeentryentity"));
        DynamicObject history = history("H1");
        ScheduleUtils.createNodeJobAndSchedule(flow, Map.of("n1", "Node n1"), nodesMap, history);
        DynamicObject job = one("sch_job", "PHM_FLOW_NODE_H1_n1");
        assertEquals(100001L, job.getLong("taskclassname_id"));
        assertEquals(List.of("n1", history.getLong("id"), flowId), List.of(params(job).get("nodeId"), params(job).get("historyId"), params(job).get("id")));
        DynamicObject plan = one("sch_schedule", "PLAN_PHM_FLOW_NODE_H1_n1");
        Date begin = day(3);
        // A one-shot plan has repeat mode "n" and a cron that fixes the seconds, minutes and hours
        // to 0 and pins the day, month and year of the begin; for example 2030-06-13 gives "0 0 0
        // 13 6 ? 2030".
        assertEquals(List.of(begin, "n", new SimpleDateFormat("0 0 0 d M ? yyyy").format(begin), "事件不重复", job.getLong("id")),
                List.of(plan.getDate("starttime"), plan.getString("repeatmode"), plan.getString("plan"), plan.getString("txtdesc"),
                        plan.getLong("job_id")));
    }

    @Test
    void warningPlanCountsBackFromThePlannedEndOverdueForward() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        DynamicObject node = newObject("phm_process_node", "nodeid", "n1", "planendtime", format.parse("2030-06-10 12:30:15.678"));
        DynamicObject task = newObject("phm_process_task", "deliverablesnumber", "T1", "deliverablesname", "Task",
                "warningcycle", "1.5", "overduecycle", 2, "seriousoverduecycle", 3);
        DynamicObject history = history("H2");
        // Warning counts warningcycle 1.5 days (36 hours) back from the planned end: 2030-06-10
        // 12:30:15 becomes 2030-06-09 00:30:15. Overdue and serious overdue count 2 and 3 days
        // forward, and every case drops the .678 milliseconds.
        String[][] cases = {{"warning", "PHM_FLOW_WARNING_H2_T1", "2030-06-09 00:30:15.000"},
            {"overdue", "PHM_FLOW_OVERDUE_H2_T1", "2030-06-12 12:30:15.000"},
            {"seriousoverdue", "PHM_FLOW_SERIOUSOVERDUE_H2_T1", "2030-06-13 12:30:15.000"}};
        for (String[] c : cases) {
            String jobId = ScheduleUtils.creatJobPlan(node, c[0], history, "T1").getSuccessPkIds().get(0).toString();
            // Only one job is listed for H2 after each call, so every type's job takes the place
            // of the previous one under its own number.
            assertEquals(List.of(c[1]), numbers("sch_job", "H2"));
            assertEquals(100002L, one("sch_job", c[1]).getLong("taskclassname_id"));
            ScheduleUtils.creatSuheduPlan(jobId, task, node, c[0], "H2");
            // The plan keeps the WARNING number for all three types and is updated in place, with
            // only its start time moving.
            assertEquals(List.of("PLAN_PHM_FLOW_WARNING_H2_T1"), numbers("sch_schedule", "H2"));
            assertEquals(format.parse(c[2]), one("sch_schedule", "PLAN_PHM_FLOW_WARNING_H2_T1").getDate("starttime"));
        }
    }

    @Test
    void eigenvaluePollingPlanRepeatsEveryTenMinutes() throws Exception {
        DynamicObject history = history("H3");
        DynamicObject node = newObject("phm_process_node", "nodeid", "n1");
        ScheduleUtils.creatJobByEigenvalue(node, history, "E1", 77L);
        DynamicObject job = one("sch_job", "PHM_FLOW_EIGENVALUE_H3_E1");
        assertEquals(100003L, job.getLong("taskclassname_id"));
        // The id passed to creatJobByEigenvalue reaches the job as tasknoticeId.
        assertEquals(77, params(job).get("tasknoticeId"));
        long before = System.currentTimeMillis();
        ScheduleUtils.creatSuheduByEigenvalue(job.getString("id"), history, "E1");
        // The plan number joins EIGENVALUE and the history number with no underscore between them.
        DynamicObject plan = one("sch_schedule", "PLAN_PHM_FLOW_NODE_EIGENVALUEH3_E1");
        assertEquals(List.of("mi", 10, job.getLong("id")), List.of(plan.getString("repeatmode"), plan.getInt("cyclenum"), plan.getLong("job_id")));
        // The cron fires at minutes 0, 10, 20 and so on in every one of the 24 listed hours; its
        // seconds field may hold any number.
        assertTrue(plan.getString("plan").matches("\\d+ 0/10 0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23 \\* \\* \\?"));
        String desc = plan.getString("txtdesc");
        assertTrue(desc.contains("每10分钟重复。 预计下一次执行时间："), desc);
        // The description ends with the next run time in yyyy-MM-dd HH:mm:ss, which is its last 19
        // characters.
        long next = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(desc.substring(desc.length() - 19)).getTime();
        // The next run must come within ten minutes of the start of the call; the one second of
        // slack covers the milliseconds that the text format drops.
        assertTrue(next > before - 1000 && next <= before + 600_000, desc);
    }

    @Test
    void rateJobAndPlan() {
        DynamicObject target = newObject("phm_targetdefine", "number", "TG", "name", "Target");
        save(target);
        ScheduleUtils.createRateJob(target, "MONTH");
        // The rate job number is PHM_TARGET_ followed by the target number and the sign with no
        // separator, while the plan number below puts underscores between them.
        DynamicObject job = one("sch_job", "PHM_TARGET_TGMONTH");
        assertEquals(List.of(100004L, Map.of("rateSign", "MONTH", "id", target.getLong("id"))),
                List.of(job.getLong("taskclassname_id"), params(job)));
        Date start = ScheduleUtils.getRateStartTime("MONTH", day(0));
        // The start computed by getRateStartTime is stored unchanged as the one-shot plan's
        // starttime.
        ScheduleUtils.createRateSchedule(job.getString("id"), target, "MONTH", start);
        DynamicObject plan = one("sch_schedule", "PLAN_PHM_RATE_TG_MONTH");
        assertEquals(List.of(start, "n", job.getLong("id")), List.of(plan.getDate("starttime"), plan.getString("repeatmode"), plan.getLong("job_id")));
    }

    @Test
    void deletionsRemoveExactlyTheNamedRows() {
        DynamicObject node = newObject("phm_process_node", "nodeid", "n1", "planendtime", day(5));
        DynamicObject h4 = history("H4");
        DynamicObject h5 = history("H5");
        taskSchedules(h4, node, "T1");
        taskSchedules(h4, node, "T2");
        taskSchedules(h4, node, "T3");
        taskSchedules(h5, node, "T1");

        // Deletes by history primary key and task: only T1's warning job and plan go, while its
        // eigenvalue polling rows stay.
        ScheduleUtils.deleteSuheduPlan(h4.getPkValue(), "T1");
        assertEquals(List.of("PHM_FLOW_EIGENVALUE_H4_T1", "PHM_FLOW_EIGENVALUE_H4_T2", "PHM_FLOW_EIGENVALUE_H4_T3", "PHM_FLOW_WARNING_H4_T2",
                "PHM_FLOW_WARNING_H4_T3"), numbers("sch_job", "H4"));
        assertEquals(List.of("PLAN_PHM_FLOW_NODE_EIGENVALUEH4_T1", "PLAN_PHM_FLOW_NODE_EIGENVALUEH4_T2", "PLAN_PHM_FLOW_NODE_EIGENVALUEH4_T3",
                "PLAN_PHM_FLOW_WARNING_H4_T2", "PLAN_PHM_FLOW_WARNING_H4_T3"), numbers("sch_schedule", "H4"));
        // Deletes by history number and task, removing only T1's polling job and plan.
        ScheduleUtils.deleteEigenvaluePollingSchedule("H4", "T1");
        assertEquals(List.of("PHM_FLOW_EIGENVALUE_H4_T2", "PHM_FLOW_EIGENVALUE_H4_T3", "PHM_FLOW_WARNING_H4_T2", "PHM_FLOW_WARNING_H4_T3"),
                numbers("sch_job", "H4"));
        assertEquals(List.of("PLAN_PHM_FLOW_NODE_EIGENVALUEH4_T2", "PLAN_PHM_FLOW_NODE_EIGENVALUEH4_T3", "PLAN_PHM_FLOW_WARNING_H4_T2",
                "PLAN_PHM_FLOW_WARNING_H4_T3"), numbers("sch_schedule", "H4"));
        // These two calls remove every remaining H4 row of both kinds. H5 keeps its two jobs and
        // two plans even though it also has a task T1, so the deletes match on history as well as
        // task.
        ScheduleUtils.deleteSuheduPlanByprocesshistoryNumber("H4");
        ScheduleUtils.deleteEigenvaluePollingScheduleByFlowHistoryNumber("H4");
        assertEquals(List.of(), numbers("sch_job", "H4"));
        assertEquals(List.of(), numbers("sch_schedule", "H4"));
        assertEquals(2, numbers("sch_job", "H5").size());
        assertEquals(2, numbers("sch_schedule", "H5").size());
    }
}

/*
 * Builds a small project setup in the store and runs a flow over it, printing the process history
 * after each stage. First it saves a version rule, a milestone, two data templates built from the
 * same sheet, and one deliverable. Then it saves a flow definition with nodes n1 and n2. Node n1
 * carries both templates: the daily one is submitted automatically and the weekly one on a
 * schedule. Next it activates the flow and waits for a fill-data history to appear. Finally it
 * plays the scheduler: it finds the job stored for AutoSubmitScheduleTask and runs that task with
 * the job's parameters.
 */
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.common.util.FlowActiveUtil;
import kd.mmc.phm.common.util.process.AutoSubmitScheduleTask;

/**
 * The library at work through the platform stand-in: a flow of two nodes whose first node holds a
 * data template submitted automatically and one submitted on a schedule.
 */
public class FlowExample {

    public static void main(String[] args) throws Exception {
        // Raising the root java.util.logging level to WARNING hides info and debug output, so the
        // printed summaries stand out.
        java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
        // Dropping seconds and milliseconds gives a whole minute; for example 12:34:56.789 becomes
        // 12:34:00.000.
        Date today = new Date(System.currentTimeMillis() / 60000 * 60000);
        // A version rule numbering "EX" + a 3-digit sequence, with a period a day.
        DynamicObject rule = object("phm_versionrule", "number", "EX", "name", "Example rule", "plan", "0 0 0 * * ?",
                "repeatmode", "d", "cyclenum", 1, "validated_time", today, "modifytime", today, "default_separators", "EMPTY");
        rule.getDynamicObjectCollection("entryentity").addNew().set("codetype", "1");
        // Index 0 is the constant row just added, since the rule's entry collection started empty.
        rule.getDynamicObjectCollection("entryentity").get(0).set("constantvalue", "EX");
        // The second row is the sequence part: code type "3", three digits, starting at 1 and
        // stepping by 1.
        DynamicObject sequence = rule.getDynamicObjectCollection("entryentity").addNew();
        sequence.set("codetype", "3");
        sequence.set("length", 3);
        sequence.set("step", 1);
        sequence.set("initialvalue", 1);
        // The rule is saved before the flow definition refers to it.
        save(rule);
        DynamicObject milepost = object("phm_milepost", "number", "M1", "name", "Milestone", "project", "Demo");
        milepost.getDynamicObjectCollection("entryentity").addNew().set("begintime", today);
        save(milepost);
        // The sheet has one row: cell (0,0) holds "Output" and cell (0,1) holds 42. Both templates
        // below share this compressed string.
        String sheet = SpreadUtils.convertCompressJson("{\"sheets\":{\"Sheet1\":{\"rowCount\":1,\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"Output\"},\"1\":{\"value\":42}}}}}}}");
        DynamicObject daily = save(object("phm_billtemp", "number", "DAILY", "name", "Daily report", "tempclassify", "3", "spreadjson_tag", sheet));
        DynamicObject weekly = save(object("phm_billtemp", "number", "WEEKLY", "name", "Weekly report", "tempclassify", "3", "spreadjson_tag", sheet));
        // Status "C" is StatusEnum.AUDIT and enable "1" is EnableEnum.ENABLE, so the deliverable
        // is audited and enabled.
        DynamicObject deliverable = save(object("phm_deliverables", "number", "REPORT", "name", "Report",
                "datasource", "phm_billtemp", "status", "C", "enable", "1"));

        // The flowconf_tag graph links start to n1 to n2; the node rows added below use the same
        // ids.
        DynamicObject flow = object("phm_flow_define", "number", "DEMO", "name", "Demo flow", "validated_time", today,
                "versionrule", rule, "milepost", milepost, "flowconf_tag",
                "{\"nodes\":[{\"id\":\"start\"},{\"id\":\"n1\"},{\"id\":\"n2\"}],"
                        + "\"lines\":[{\"source\":\"start\",\"target\":\"n1\"},{\"source\":\"n1\",\"target\":\"n2\"}]}");
        for (String nodeId : new String[]{"n1", "n2"}) {
            DynamicObject node = flow.getDynamicObjectCollection("flownodeentryentity").addNew();
            node.set("nodeid", nodeId);
            node.set("nodename", "Node " + nodeId);
            node.set("nodecycle", BigDecimal.ONE);
            node.set("begindate", today);
            // The end date is 86400000 ms, one day, after the start.
            node.set("enddate", new Date(today.getTime() + 86400000L));
        }
        // This is the n1 row, the first one the loop added.
        DynamicObject first = flow.getDynamicObjectCollection("flownodeentryentity").get(0);
        for (DynamicObject template : new DynamicObject[]{daily, weekly}) {
            DynamicObject resource = first.getDynamicObjectCollection("resourcesubentryentity").addNew();
            resource.set("deliverables", deliverable);
            resource.set("resourcetype", "phm_billtemp");
            resource.set("resource", template);
            resource.set("deliverablesnumber", template.getString("number"));
            resource.set("deliverablesname", template.getString("name"));
            resource.set("control", true);
            resource.set("formula", "x;1;1");
            // "auto" and "cycle" are the DealTypeEnum codes AUTO and CYCLE, so only the weekly
            // template leads to a scheduler job.
            resource.set("dealtype", template == daily ? "auto" : "cycle");
        }
        save(flow);

        FlowActiveUtil.activeFlow(flow.getLong("id"), "1");
        // With no filter this reads one process history; only its id is used later, because print
        // reloads the full row.
        DynamicObject history = QueryServiceHelper.queryOne("phm_process_history", "id", null);
        // The automatic submission runs on a pool thread.
        for (int i = 0; i < 100 && QueryServiceHelper.query("phm_filldata_history", "id", null).isEmpty(); i++) {
            // At most 100 waits of 100 ms, about ten seconds. If no fill-data history appears in
            // that time, the example goes on anyway.
            Thread.sleep(100);
        }
        print("After activeFlow", history.getLong("id"));

        // The host scheduler's part: the job stored for the cyclic resource runs its task with the job's parameters.
        DynamicObject job = QueryServiceHelper.queryOne("sch_job", "number, params",
                new QFilter("taskclassname.classname", "=", AutoSubmitScheduleTask.class.getName()).toArray());
        System.out.println("\nScheduler runs job " + job.getString("number"));
        // The job's params are stored as JSON and parsed back into the map the task expects.
        Map<String, Object> params = SerializationUtils.fromJsonString(job.getString("params"), Map.class);
        new AutoSubmitScheduleTask().execute(RequestContext.get(), params);
        print("After the scheduled run", history.getLong("id"));
    }

    private static void print(String title, long historyId) {
        // Reloading by id shows the status as it is now, not as it was when the history was first
        // queried.
        DynamicObject history = BusinessDataServiceHelper.loadSingle(historyId, "phm_process_history");
        System.out.println("\n" + title + ": history " + history.getString("number") + " is " + history.getString("status"));
        for (DynamicObject node : history.getDynamicObjectCollection("entryentity")) {
            System.out.println("  node " + node.getString("node_name") + ": " + node.getString("node_status"));
            for (DynamicObject task : node.getDynamicObjectCollection("subentryentity_task")) {
                System.out.println("    task " + task.getString("deliverablesname") + " (" + task.getString("task_dealtype")
                        + "), progress " + task.getString("taskprogress"));
            }
        }
        // All fill-data histories are listed with no filter, so after the scheduled run the list
        // also holds the rows written by earlier runs.
        for (DynamicObject fill : QueryServiceHelper.query("phm_filldata_history", "number, template.name, starttime, endtime", null)) {
            System.out.println("  fill-data history " + fill.getString("number") + " of " + fill.getString("template.name")
                    + " for " + fill.get("starttime") + " .. " + fill.get("endtime"));
        }
    }

    /**
     * The pairs alternate field name and value; ("number", "EX", "name", "Example rule") sets two
     * fields. An odd count fails at pairs[i + 1], and a key that is not a String fails the cast.
     */
    private static DynamicObject object(String entity, Object... pairs) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    private static DynamicObject save(DynamicObject object) {
        // Returns the same object so that a call can create, save and assign in one line.
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }
}

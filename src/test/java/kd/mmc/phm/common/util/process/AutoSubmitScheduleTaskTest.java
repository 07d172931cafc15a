/*
 * Activates a flow whose single node n1 carries a cyclic bill-template resource. The test checks
 * that activation registers a scheduler job and plan for AutoSubmitScheduleTask instead of
 * creating a process resource row. It then runs the task directly: with processId removed nothing
 * is created, and with the full parameters the resource is submitted and the process completes.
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
import static kd.mmc.phm.common.TemplateFixtures.cells;
import static kd.mmc.phm.common.TemplateFixtures.id;
import static kd.mmc.phm.common.TemplateFixtures.spread;
import static kd.mmc.phm.common.TemplateFixtures.template;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.phm.common.FlowFixtures.Node;
import kd.mmc.phm.common.FlowFixtures.Res;
import kd.mmc.phm.common.util.FlowActiveUtil;
import org.junit.jupiter.api.Test;

class AutoSubmitScheduleTaskTest {

    @Test
    void theJobOfACyclicResourceSubmitsItWhenTheSchedulerRunsIt() {
        long boss = user("boss", 0, 0);
        // The template has version rule TR and a spread with A1 = 1.
        DynamicObject template = template("C", "1", 0, "versionrule", versionRule("TR"), "spreadjson_tag", spread(cells(0, 0, 1)));
        // The control string "x;1;1" is passed through as is.
        Res cyclic = new Res(deliverable("phm_billtemp", "", ""), "C1", boss).control("x;1;1");
        cyclic.resourceType = "phm_billtemp";
        cyclic.resource = id(template);
        // The "cycle" deal type is what the assertions below show leads to a scheduled job.
        cyclic.dealType = "cycle";
        long flow = flow(graph("start>n1"), day(0), versionRule("FR"), milepost(day(0), boss),
                new Node("n1", day(0), day(1), cyclic));
        FlowActiveUtil.activeFlow(flow, "0");

        DynamicObject definition = BusinessDataServiceHelper.loadSingle(flow, "phm_flow_define");
        // The job number joins the flow number, "-FR001-Node n1-" and the id of the resource
        // subentry row. FR001 is also the number of the process history loaded below.
        String number = definition.getString("number") + "-FR001-Node n1-" + definition.getDynamicObjectCollection("flownodeentryentity")
                .get(0).getDynamicObjectCollection("resourcesubentryentity").get(0).getString("id");
        DynamicObject job = load("sch_job", "number", number)[0];
        DynamicObject plan = load("sch_schedule", "number", "PLAN_" + number)[0];
        DynamicObject n1 = nodeRows(load("phm_process_history", "number", "FR001")[0]).get("n1");
        DynamicObject task = n1.getDynamicObjectCollection("subentryentity_task").get(0);
        // The job runs AutoSubmitScheduleTask, and the plan points at the job, starts at the
        // task's completion date and uses repeat mode "n".
        assertEquals(List.of(AutoSubmitScheduleTask.class.getName(), job.getLong("id"), task.getDate("task_completedate"), "n"),
                List.of(job.getDynamicObject("taskclassname").getString("classname"), plan.getLong("job_id"),
                        plan.getDate("starttime"), plan.getString("repeatmode")));
        // Activation alone creates no resource row for the template.
        assertEquals(0, load("phm_process_resources", "resource_number", id(template)).length);

        Map<String, Object> params = SerializationUtils.fromJsonString(job.getString("params"), Map.class);
        // Every key in the job's JSON params has a matching parameter row.
        assertEquals(params.keySet(), job.getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getString("paramname")).collect(Collectors.toSet()));
        Map<String, Object> partial = new HashMap<>(params);
        partial.remove("processId");
        // Without processId the task creates nothing, and the call does not throw.
        new AutoSubmitScheduleTask().execute(RequestContext.get(), partial);
        assertEquals(0, load("phm_process_resources", "resource_number", id(template)).length);

        new AutoSubmitScheduleTask().execute(RequestContext.get(), params);
        DynamicObject resource = load("phm_process_resources", "resource_number", id(template))[0];
        DynamicObject data = BusinessDataServiceHelper.loadSingle(resource.getLong("resource_data_id"), "phm_filldata_history");
        DynamicObject history = load("phm_process_history", "number", "FR001")[0];
        // After the full run, the resource row records deal type "cycle" and entry node n1. The
        // fill data gets number TR001 from the template's rule, the task progress becomes "1/1",
        // and the history status becomes "completed".
        assertEquals(List.of("cycle", n1.getLong("id"), "TR001", "1/1", "completed"), List.of(resource.getString("resource_dealtype"),
                resource.getLong("entry_node_id"), data.getString("number"),
                nodeRows(history).get("n1").getDynamicObjectCollection("subentryentity_task").get(0).getString("taskprogress"),
                history.getString("status")));
    }
}

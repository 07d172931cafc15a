/*
 * Tests TaskUtils against records in the store. taskUpdate turns each business model listed on a
 * phm_bizmodel_plan into a sch_job and a sch_schedule, numbered from the model number, and a
 * second run updates those same records instead of adding new ones. The second test covers how
 * sch_job numbers are looked up, exact versus prefix matching, and existence checks by id. Records
 * are saved before TaskUtils is called because the code under test loads and queries them by
 * number.
 */
package kd.mmc.phm.common.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TaskUtilsTest {

    /**
     * Milliseconds in one day (86,400,000); used for the 30-day expiry and for the start and end
     * times checked within a one-minute tolerance.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    private static DynamicObject model(String number) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("phm_bizmodel");
        model.set("number", number);
        model.set("name", "Model " + number);
        return save(model);
    }

    /**
     * Loads the single record of the entity whose number matches exactly.
     */
    private static DynamicObject one(String entity, String number) {
        return BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter("number", "=", number).toArray());
    }

    /**
     * Counts records whose number is among the given ones; a rerun that added duplicates would
     * raise the count above two.
     */
    private static int count(String entity, String... numbers) {
        return QueryServiceHelper.query(entity, "id", new QFilter("number", "in", numbers).toArray()).size();
    }

    @Test
    void taskUpdateMakesOneJobAndPlanPerModelAndUpdatesThemOnRerun() {
        DynamicObject abc = model("abc");
        model("Xyz");
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("phm_bizmodel_plan");
        // Thirty days ahead; taskUpdate must copy this into the schedule's end time.
        Date expired = new Date(System.currentTimeMillis() + 30 * DAY);
        plan.set("expired_time", expired);
        plan.set("plan", "0 0 1 * * ?");
        plan.set("repeatmode", "d");
        // Only March is ticked; the assertions expect it carried to the schedule while April stays
        // false.
        plan.set("ckmonth_03", true);
        for (String number : List.of("abc", "Xyz")) {
            plan.getDynamicObjectCollection("entryentity").addNew().set("bizmodel", one("phm_bizmodel", number));
        }
        long planId = save(plan).getLong("id");

        TaskUtils.taskUpdate(BusinessDataServiceHelper.loadSingle(planId, "phm_bizmodel_plan"));

        // The job number is JOB-PHM- plus the model number in upper case, so "abc" becomes ABC and
        // "Xyz" becomes XYZ.
        DynamicObject job = one("sch_job", "JOB-PHM-ABC");
        assertEquals(100005L, job.getLong("taskclassname"));
        assertEquals(TaskUtils.BASE_TASK, job.getString("classname"));
        // The model id travels both as a JSON params string and as the single parameter entry row.
        assertEquals("{\"modelId\":\"" + abc.getLong("id") + "\"}", job.getString("params"));
        DynamicObjectCollection params = job.getDynamicObjectCollection("entryentity");
        assertEquals(1, params.size());
        assertEquals(abc.getString("id"), params.get(0).getString("paramvalue"));
        DynamicObject schedule = one("sch_schedule", "PLAN-PHM-ABC");
        assertEquals(job.getLong("id"), schedule.getLong("job"));
        assertEquals(expired, schedule.getDate("endtime"));
        // The schedule starts one day before now, checked within a minute.
        assertTrue(Math.abs(schedule.getDate("starttime").getTime() - (System.currentTimeMillis() - DAY)) < 60_000);
        assertEquals("0 0 1 * * ?", schedule.getString("plan"));
        assertTrue(schedule.getBoolean("ckmonth_03"));
        assertFalse(schedule.getBoolean("ckmonth_04"));
        assertEquals(TaskUtils.getHostIpAddress(), schedule.getString("txthost"));
        assertNotNull(one("sch_schedule", "PLAN-PHM-XYZ"));

        // Rename the model and clear the expiry, then rerun on the reloaded plan.
        abc.set("name", "Renamed");
        save(abc);
        DynamicObject again = BusinessDataServiceHelper.loadSingle(planId, "phm_bizmodel_plan");
        again.set("expired_time", null);
        TaskUtils.taskUpdate(again);

        // Still exactly one job and one schedule per model after the rerun.
        assertEquals(2, count("sch_job", "JOB-PHM-ABC", "JOB-PHM-XYZ"));
        assertEquals(2, count("sch_schedule", "PLAN-PHM-ABC", "PLAN-PHM-XYZ"));
        DynamicObject rerunJob = one("sch_job", "JOB-PHM-ABC");
        // Same job id and a single parameter row: the existing job is updated, its parameter rows
        // replaced rather than appended.
        assertEquals(job.getLong("id"), rerunJob.getLong("id"));
        assertEquals(1, rerunJob.getDynamicObjectCollection("entryentity").size());
        assertTrue(rerunJob.getString("name").endsWith("Renamed"));
        DynamicObject rerunPlan = one("sch_schedule", "PLAN-PHM-ABC");
        assertEquals(schedule.getLong("id"), rerunPlan.getLong("id"));
        // no expiry: ten years of 365 days from now
        assertTrue(Math.abs(rerunPlan.getDate("endtime").getTime() - (System.currentTimeMillis() + 3650 * DAY)) < 60_000);
    }

    @Test
    void lookupsByNumber() {
        // A plan with no entry rows yields no saved ids.
        assertTrue(TaskUtils.taskUpdate(BusinessDataServiceHelper.newDynamicObject("phm_bizmodel_plan")).getSuccessPkIds().isEmpty());
        assertEquals("100005", TaskUtils.getTaskId());
        // createJob's third argument becomes the suffix of the job number, here JOB-PHM-LK-A.
        String a = TaskUtils.createJob("1", "A", "LK-A").getSuccessPkIds().get(0).toString();
        TaskUtils.createJob("2", "B", "LK-B");
        TaskUtils.createJob("3", "C", "OTHER");

        assertEquals(a, TaskUtils.getIdByNum("sch_job", "JOB-PHM-LK-A"));
        // getIdByNum needs an exact number, so the shared prefix JOB-PHM-LK finds nothing and
        // yields an empty string.
        assertEquals("", TaskUtils.getIdByNum("sch_job", "JOB-PHM-LK"));
        assertEquals(a, TaskUtils.getIdByLikeNum("sch_job", "JOB-PHM-LK-A"));
        assertEquals("", TaskUtils.getIdByLikeNum("sch_job", "JOB-PHM-NONE"));
        // Only the numbers that exist exactly are returned.
        assertEquals(List.of("JOB-PHM-LK-A"), TaskUtils.getExistByNum("sch_job", List.of("JOB-PHM-LK-A", "JOB-PHM-LK")));
        assertEquals(Set.of("JOB-PHM-LK-A", "JOB-PHM-LK-B"),
                Set.copyOf(TaskUtils.getExistLikeByNum("sch_job", List.of("JOB-PHM-LK-A", "JOB-PHM-LK-B"))));
        // The like lookup treats JOB-PHM-LK as a prefix and finds both LK jobs but not the OTHER
        // one.
        assertEquals(2, TaskUtils.getExistLikeByNum("sch_job", List.of("JOB-PHM-LK")).size());

        assertEquals("JOB-PHM-LK-A", TaskUtils.getExistedObject("sch_job", a).getString("number"));
        // An empty id gives an object with id 0, not null.
        assertEquals(0L, TaskUtils.getExistedObject("sch_job", "").getLong("id"));
        assertTrue(TaskUtils.isExistedObject("sch_job", a));
        assertFalse(TaskUtils.isExistedObject("sch_job", "1"));
    }
}

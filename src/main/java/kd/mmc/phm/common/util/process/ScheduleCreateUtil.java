/*
 * Creates, for each scheduled submission parameter, a business job in the scheduler that runs
 * AutoSubmitScheduleTask with the parameter's resource, process history, node and process ids, and
 * a plan that starts that job once at a given time. Jobs are found by the parameter's number and
 * plans by that number prefixed with "PLAN_", so calling again with the same numbers rewrites
 * those records. Each job is saved before its plan, because the plan points to the job's primary
 * key.
 */
package kd.mmc.phm.common.util.process;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.CronStruct;
import kd.mmc.phm.common.bizmodel.TaskUtils;
import kd.mmc.phm.common.domian.process.AutoSubmitScheduleParam;

/**
 * Creates the scheduler jobs and one-shot plans of scheduled (CYCLE) submissions, run by the
 * scheduler as AutoSubmitScheduleTask.
 */
public class ScheduleCreateUtil {

    private static final String SCH_JOB = "sch_job";
    private static final String SCH_SCHEDULE = "sch_schedule";
    private static final String SCH_TASKDEFINE = "sch_taskdefine";

    /**
     * One job and one plan firing once at the parameter's start date (now when it has none) for
     * each parameter. A job or plan with the same number is reused.
     */
    public static void createScheduleTask(List<AutoSubmitScheduleParam> params) {
        // Precondition: a task definition whose class name is AutoSubmitScheduleTask must exist.
        // It is read once and shared by the job of every parameter.
        String taskClassId = QueryServiceHelper.queryOne(SCH_TASKDEFINE, "id",
                new QFilter("classname", "=", AutoSubmitScheduleTask.class.getName()).toArray()).getString("id");
        for (AutoSubmitScheduleParam param : params) {
            String jobNumber = param.getNumber();
            DynamicObject job = TaskUtils.getExistedObject(SCH_JOB, TaskUtils.getIdByNum(SCH_JOB, jobNumber));
            job.set("number", jobNumber);
            job.set("name", param.getName());
            job.set("jobtype", "BIZ"); // 业务作业
            job.set("taskclassname", taskClassId);
            // 运行用户为当前用户
            job.set("runbyuser", RequestContext.get().getUserId());
            job.set("status", "1");
            job.set("runmode", "0");
            job.set("runconcurrent", true);
            job.set("runorder", "1");
            job.set("strategy", "1");
            // The keys AutoSubmitScheduleTask reads (sic "resouce"), with Long ids.
            Map<String, Object> paramsMap = new HashMap<>(8);
            paramsMap.put("resouceId", param.getResourceId());
            paramsMap.put("resouceType", param.getResourceType());
            paramsMap.put("processHistoryId", param.getProcessHistoryId());
            paramsMap.put("entryNodeId", param.getEntryNodeId());
            paramsMap.put("processId", param.getProcessId());
            // 作业参数的子单据体, the same values as the params JSON
            DynamicObjectCollection collection = job.getDynamicObjectCollection("entryentity");
            // Clearing the rows before refilling them stops a reused job from keeping parameter
            // rows written by earlier calls.
            collection.clear();
            for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
                DynamicObject paramRow = collection.addNew();
                paramRow.set("paramname", entry.getKey());
                paramRow.set("paramvalue", entry.getValue());
            }
            // The same map fills both the rows and the JSON, so the two always hold the same keys
            // and values.
            job.set("params", SerializationUtils.toJsonString(paramsMap));
            SaveServiceHelper.saveOperate(SCH_JOB, new DynamicObject[]{job}, OperateOption.create());

            // Calendar.getInstance() holds the current time, so a parameter without a start date
            // gets a plan that fires at about the moment it is saved.
            Calendar startTime = Calendar.getInstance();
            if (param.getStartDate() != null) {
                startTime.setTime(param.getStartDate());
            }
            String scheduleNum = "PLAN_" + jobNumber;
            DynamicObject schedule = TaskUtils.getExistedObject(SCH_SCHEDULE, TaskUtils.getIdByNum(SCH_SCHEDULE, scheduleNum));
            schedule.set("number", scheduleNum);
            schedule.set("name", param.getName());
            // The job was saved above, so this links the plan to the stored job record.
            schedule.set("job", job.getPkValue());
            schedule.set("starttime", startTime.getTime());
            schedule.set("status", "1");
            // 不重复: a cron firing once at the start time
            schedule.set("repeatmode", "n");
            // The cron comes from the same startTime as starttime, so the single firing matches
            // the plan's start.
            schedule.set("plan", CronStruct.init(startTime).toString());
            schedule.set("txtdesc", ResManager.loadKDString("事件不重复", "ScheduleCreateUtil_0", "mmc-phm-common"));
            SaveServiceHelper.saveOperate(SCH_SCHEDULE, new DynamicObject[]{schedule}, OperateOption.create());
        }
    }
}

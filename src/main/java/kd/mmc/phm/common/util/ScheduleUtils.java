/*
 * Creates, re-enables and deletes scheduler jobs (sch_job) and schedule plans (sch_schedule).
 * These serve process flows, flow node eigenvalue polling, task warning and overdue alerts, and
 * target assessment rates, and the class also computes the period-end dates used as rate start
 * times. Each record is identified by a number built from a fixed prefix plus flow history,
 * deliverable, node or target numbers. Creators look up any existing id by that number and
 * overwrite its fields; deleters rebuild the same numbers, so prefixes must stay identical on both
 * sides. A job is saved first and its id is handed to the matching plan creator, as
 * createNodeJobAndSchedule does with createNodeSchedule; genDesc builds the cron plan and
 * description text for generated plans.
 */
package kd.mmc.phm.common.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.phm.common.CronStruct;
import kd.mmc.phm.common.basemanager.ScheduleConsts;
import kd.mmc.phm.common.bizmodel.TaskUtils;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * Static helpers only; the class holds no mutable state, and each call reads and writes scheduler
 * records through the service helpers.
 */
public class ScheduleUtils {

  /**
   * 全局log
   */
  private static final Log logger = LogFactory.getLog(ScheduleUtils.class);
  
  /**
   * Numbers of sch_taskdefine records, resolved to ids for a job's taskclassname. Node and flow
   * jobs use this one, warning jobs the next, eigenvalue jobs PHM_FLOW_EIGENVALUE and rate jobs
   * PHM_TARGET_RATE.
   */
  private static final String TASKCLASS_NUMBER = "phm_flow_active_task";
  private static final String TASKCLASSWARN_NUMBER = "phm_flow_active_task_warn";
  private static final String PHM_FLOW_EIGENVALUE = "phm_flow_eigenvalue";
  private static final String SCH_JOB = "sch_job";
  private static final String SCH_SCHEDULE = "sch_schedule";
  private static final String SCH_TASKDEFINE = "sch_taskdefine";
  private static final String PHM_TARGET_RATE = "phm_target_rate";
  /**
   * Milliseconds in a day: 24*60*60*1000 = 86,400,000. It is a BigDecimal so that fractional day
   * cycles multiply exactly in calcBeginDate.
   */
  private static final BigDecimal ONE_DAY = new BigDecimal(String.valueOf(24 * 60 * 60 * 1000));
  
  /**
   * Pattern for the start time and next fire time shown in generated plan descriptions.
   */
  private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
  
  /**
   * 批量删除定时计划
   *
   * @param processhistoryNumber 流程历史号
   */
  public static void deleteSuheduPlanByprocesshistoryNumber(String processhistoryNumber) {
    try {
      // The trailing underscore separates the history number from the deliverable number that
      // creatJobPlan appends. The three prefixes cover warning, overdue and serious overdue jobs.
      String jobNumber_warning = "PHM_FLOW_WARNING_" + processhistoryNumber + "_";
      String jobNumber_overdue = "PHM_FLOW_OVERDUE_" + processhistoryNumber + "_";
      String jobNumber_seriousoverdue = "PHM_FLOW_SERIOUSOVERDUE_" + processhistoryNumber + "_";
      List<String> list =
          Lists.newArrayList(jobNumber_warning, jobNumber_overdue, jobNumber_seriousoverdue);
      // getExistLikeByNum receives the three prefixes, and whatever numbers it returns are deleted
      // with a single in filter.
      List<String> existByNum = TaskUtils.getExistLikeByNum(SCH_JOB, list);
      // The delete runs only when at least one number came back; an empty result issues no delete.
      if (existByNum.size() > 0) {
        DeleteServiceHelper.delete(SCH_JOB,
            new QFilter[] {new QFilter("number", "in", existByNum)});
        logger.info(existByNum.toString());
      }
      // creatSuheduPlan gives warning, overdue and serious overdue plans the same
      // PLAN_PHM_FLOW_WARNING_ number, so one prefix covers all three.
      String schedule_num = "PLAN_PHM_FLOW_WARNING_" + processhistoryNumber + "_";
      List<String> scheduleNums =
          TaskUtils.getExistLikeByNum(SCH_SCHEDULE, Lists.newArrayList(schedule_num));
      if (scheduleNums.size() > 0) {
        DeleteServiceHelper.delete(SCH_SCHEDULE,
            new QFilter[] {new QFilter("number", "in", scheduleNums)});
        logger.info(scheduleNums.toString());
      }
    } catch (Exception ex) {
      // Any failure is logged and rethrown as a KDBizException carrying only the original message.
      logger.error(ex);
      throw new KDBizException(ex.getMessage());
    }
  }

  /**
   * 删除定时计划
   *
   * @param processhistory 流程历史
   * @param taskNumber 运营大脑-流程定义-关键事件任务单据编号
   */
  public static void deleteSuheduPlan(Object processhistory, Object taskNumber) {
    try {
      // Resolves the process history id to its number. A missing row makes the getString call
      // fail, and the catch block turns that into a KDBizException.
      DynamicObject dynamicObject = QueryServiceHelper.queryOne("phm_process_history", "number",
          new QFilter[] {new QFilter("id", "=", processhistory)});
      String processhistoryNumber = dynamicObject.getString("number");
      String jobNumber_warning =
          "PHM_FLOW_WARNING_" + processhistoryNumber + "_" + taskNumber;
      String jobNumber_overdue =
          "PHM_FLOW_OVERDUE_" + processhistoryNumber + "_" + taskNumber;
      String jobNumber_seriousoverdue =
          "PHM_FLOW_SERIOUSOVERDUE_" + processhistoryNumber + "_" + taskNumber;
      List<String> list =
          Lists.newArrayList(jobNumber_warning, jobNumber_overdue, jobNumber_seriousoverdue);
      // Unlike the batch variant, getExistByNum receives full numbers, so only this task's three
      // jobs are considered.
      List<String> existByNum = TaskUtils.getExistByNum(SCH_JOB, list);
      if (existByNum.size() > 0) {
        DeleteServiceHelper.delete(SCH_JOB,
            new QFilter[] {new QFilter("number", "in", existByNum)});
        logger.info("删除预警调度计划:" + existByNum.toString());
      }
      String scheduleNum =
          "PLAN_PHM_FLOW_WARNING_" + processhistoryNumber + "_" + taskNumber;
      // One plan number serves all three alert types of this task, matching the number
      // creatSuheduPlan writes.
      String scheduleId = TaskUtils.getIdByNum(SCH_SCHEDULE, scheduleNum);
      // An empty id means no plan carries that number, and nothing is deleted.
      if (!scheduleId.isEmpty()) {
        DeleteServiceHelper.delete(SCH_SCHEDULE,
            new QFilter[] {new QFilter("id", "=", scheduleId)});
        logger.info("删除预警调度任务:" + scheduleId);
      }
    } catch (Exception ex) {
      logger.error(ex);
      throw new KDBizException(ex.getMessage());
    }
  }

  /**
   * 删除特征值任务单据job和定时计划
   *
   * @param flowHistoryNumber
   * @param deliverablesnumber
   */
  public static void deleteEigenvaluePollingSchedule(
      String flowHistoryNumber,
      String deliverablesnumber) {
    try {
      // 特征值任务单据job
      String jobNumber = "PHM_FLOW_EIGENVALUE_" + flowHistoryNumber + "_" + deliverablesnumber;
      // 特征值任务单据计划
      String scheduleNum =
          "PLAN_PHM_FLOW_NODE_EIGENVALUE" + flowHistoryNumber + "_" + deliverablesnumber;
      // Deletes by exact number with no existence check. Both numbers must match those built in
      // creatJobByEigenvalue and creatSuheduByEigenvalue, including the plan prefix having no
      // underscore before the flow history number.
      DeleteServiceHelper.delete(SCH_JOB,
          new QFilter[] {new QFilter("number", "=", jobNumber)});
      DeleteServiceHelper.delete(SCH_SCHEDULE,
          new QFilter[] {new QFilter("number", "=", scheduleNum)});
      logger.info("deleteEigenvaluePollingSchedule:" + jobNumber + "_" + scheduleNum);
    } catch (Exception ex) {
      logger.error(ex);
      throw new KDBizException(ex.getMessage());
    }
  }

  /**
   * 删除特征值任务单据job和定时计划（批量）
   *
   * @param flowHistoryNumber
   */
  public static void deleteEigenvaluePollingScheduleByFlowHistoryNumber(String flowHistoryNumber) {
    try {
      // 特征值任务单据job
      String jobNumber = "PHM_FLOW_EIGENVALUE_" + flowHistoryNumber + "_";
      // 特征值任务单据计划
      String scheduleNum = "PLAN_PHM_FLOW_NODE_EIGENVALUE" + flowHistoryNumber + "_";
      // ftlike on the prefix removes the eigenvalue jobs and plans of every deliverable of this
      // flow history, with one call per table.
      DeleteServiceHelper.delete(SCH_JOB,
          new QFilter[] {new QFilter("number", "ftlike", jobNumber)});
      DeleteServiceHelper.delete(SCH_SCHEDULE,
          new QFilter[] {new QFilter("number", "ftlike", scheduleNum)});
      logger.info("deleteEigenvaluePollingSchedule:" + jobNumber + "_" + scheduleNum);
    } catch (Exception ex) {
      logger.error(ex);
      throw new KDBizException(ex.getMessage());
    }
  }

  /**
   * 创建特征值job
   *
   * @param dynamicObject 流程定义
   * @param flowHistory 流程历史
   * @param deliverablesnumber
   * @param tasknoticeId
   */
  public static OperationResult creatJobByEigenvalue(DynamicObject dynamicObject,
      DynamicObject flowHistory, String deliverablesnumber, Object tasknoticeId) {
    // 特征值任务单据job
    String flowHistoryNumber = flowHistory.getString("number");
    // This is the number deleteEigenvaluePollingSchedule rebuilds. Looking it up first lets a
    // repeated call overwrite the job already stored under it.
    String jobNumber = "PHM_FLOW_EIGENVALUE_" + flowHistoryNumber + "_" + deliverablesnumber;
    String jobId = TaskUtils.getIdByNum(SCH_JOB, jobNumber);
    DynamicObject job = TaskUtils.getExistedObject(SCH_JOB, jobId);
    job.set("number", jobNumber);
    job.set("name",
        ResManager.loadKDString("特征值轮询", "ScheduleUtils_0", "mmc-phm-common", new Object[0])
            + flowHistoryNumber + "_" + deliverablesnumber);
    job.set("jobtype", "BIZ"); // 业务作业
    // The task class is referenced by id, so a sch_taskdefine record numbered phm_flow_eigenvalue
    // must exist.
    String taskClassId = TaskUtils.getIdByNum(SCH_TASKDEFINE, PHM_FLOW_EIGENVALUE);
    job.set("taskclassname", taskClassId);
    // 运行用户为当前用户
    job.set("runbyuser", RequestContext.get().getCurrUserId());
    job.set("status", "1");
    job.set("runmode", "0");
    job.set("runconcurrent", true);
    job.set("runorder", "1");
    job.set("strategy", "1");
    // 作业参数的子单据体
    DynamicObjectCollection collection = job.getDynamicObjectCollection("entryentity");
    // Parameter rows are cleared before refilling, so a reused job does not keep rows from an
    // earlier save.
    collection.clear();
    DynamicObject flowHistoryIdParam = collection.addNew();
    flowHistoryIdParam.set("paramname", "flowHistoryId");
    flowHistoryIdParam.set("paramvalue", flowHistory.get("id"));

    DynamicObject nodeIdParam = collection.addNew();
    nodeIdParam.set("paramname", "nodeId");
    nodeIdParam.set("paramvalue", dynamicObject.get("nodeid"));
    DynamicObject deliverablesParam = collection.addNew();
    deliverablesParam.set("paramname", "deliverablesnumber");
    deliverablesParam.set("paramvalue", deliverablesnumber);
    DynamicObject tasknoticeIdParam = collection.addNew();
    tasknoticeIdParam.set("paramname", "tasknoticeId");
    tasknoticeIdParam.set("paramvalue", tasknoticeId);

    // The same four values go into both the entry rows above and the JSON params field. Both must
    // be changed together when a parameter is added or renamed.
    Map<String, Object> paramsMap = new HashMap<>(8);
    paramsMap.put("flowHistoryId", flowHistory.get("id"));
    paramsMap.put("nodeId", dynamicObject.get("nodeid"));
    paramsMap.put("deliverablesnumber", deliverablesnumber);
    paramsMap.put("tasknoticeId", tasknoticeId);
    job.set("params", SerializationUtils.toJsonString(paramsMap));
    // The save result is returned unchecked; callers must read its success ids before passing a
    // job id to creatSuheduByEigenvalue.
    OperationResult operationResult =
        SaveServiceHelper.saveOperate(SCH_JOB, new DynamicObject[] {job},
            OperateOption.create());

    // The log entry is written whether or not the save succeeded.
    FlowActiveUtil.writeLog(flowHistoryNumber, deliverablesnumber,
        ResManager.loadKDString("特征值轮询", "ScheduleUtils_0",
            "mmc-phm-common", new Object[0]) + jobNumber);
    return operationResult;
  }

  /**
   * 创建特征值定时计划
   *
   * @param jobId
   * @param flowHistory
   * @param deliverablesnumber
   */
  public static OperationResult creatSuheduByEigenvalue(String jobId, DynamicObject flowHistory,
      String deliverablesnumber) {
    String flowHistoryNumber = flowHistory.getString("number");
    // There is no underscore between the prefix and the flow history number. The delete methods
    // build the same string and must stay in step.
    String scheduleNum = "PLAN_PHM_FLOW_NODE_EIGENVALUE" + flowHistoryNumber + "_" + deliverablesnumber;
    String scheduleId = TaskUtils.getIdByNum(SCH_SCHEDULE, scheduleNum);
    // An existing plan is re-enabled through ScheduleManager, then its fields are rewritten and
    // saved again.
    if (StringUtils.isNotEmpty(scheduleId)) {
      ScheduleManager scheduleManager =
          ServiceFactory.getService(ScheduleManager.class);
      scheduleManager.enableSchedule(scheduleId);
    }
    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
    // getExistedObject receives the id found by number, which may be empty. Every field set below
    // overwrites what it returns.
    DynamicObject schedule = TaskUtils.getExistedObject(SCH_SCHEDULE, scheduleId);
    schedule.set("number", scheduleNum);
    schedule.set("name", ResManager.loadKDString("调度计划-运营大脑-流程定义节点特征值任务轮询",
        "ScheduleUtils_1", "mmc-phm-common", new Object[0]) + flowHistoryNumber + "_" + deliverablesnumber);
    schedule.set("job", jobId);
    schedule.set("job_id", jobId);

    // 开始时间
    Date startTime = new Date();
    schedule.set("starttime", startTime);

    // 结束时间
    try {
      // Parsing the fixed literal gives a far-future end date. The catch only exists for the
      // checked ParseException.
      schedule.set("endtime", sdf.parse("2099-12-31"));
    } catch (Exception e) {
      throw new KDBizException(e,
          new ErrorCode("", ResManager.loadKDString("转换错误%s",
              "ScheduleUtils_2", "mmc-phm-common",
              new Object[0])), e.getMessage());
    }

    // 启用
    schedule.set("status", "1");

    schedule.set("repeatmode", "n");
    // 生成描述文本
    schedule.set("txtdesc", genDesc(10, startTime, "mi", schedule));
    schedule.set("repeatmode", "mi");
    //分钟
    schedule.set("cyclenum", 10);

    schedule.set("txthost", TaskUtils.getHostIpAddress());

    // 保存定时计划
    OperationResult operationResult = SaveServiceHelper.saveOperate(SCH_SCHEDULE,
        new DynamicObject[] {schedule}, OperateOption.create());
    List<Object> pkId = operationResult.getSuccessPkIds();
    // A failed save is only logged; the result is still returned and the log entry is still
    // written.
    if (pkId == null || 0 == pkId.size()) {
      logger.error(scheduleNum + ":创建节点调度计划失败");
    }

    FlowActiveUtil.writeLog(flowHistoryNumber, deliverablesnumber,
        ResManager.loadKDString("特征值轮询", "ScheduleUtils_0",
            "mmc-phm-common", new Object[0]) + scheduleNum);
    return operationResult;
  }

  /**
   * 生成计划描述文本，并设置计划的cron表达式
   *
   * @param cycleNum
   * @param time
   * @param repeatMode
   * @param schedule
   * @return
   */
  private static String genDesc(int cycleNum, Date time, String repeatMode,
      DynamicObject schedule) {
    // A cycle of zero or less yields an empty description and leaves plan unset on the schedule.
    if (cycleNum <= 0) {
      return "";
    }
    // A null time falls back to the current time in getStartTime. The cron and its description
    // buffer come from CronStruct.init, and everything below appends to that same buffer.
    Calendar startTime = getStartTime(time);
    CronStruct cron = getCronStruct(startTime);
    StringBuilder descBuf = cron.getDescBuf();
    descBuf.append(ResManager.loadKDString("事件将于", "ScheduleUtils_3", "mmc-phm-common",
        new Object[0]));
    SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT);
    String startTimeStr = sdf.format(startTime.getTime());
    descBuf.append(startTimeStr).append(ResManager.loadKDString("起，", "ScheduleUtils_4",
        "mmc-phm-common", new Object[0]));
    // Only n, d and mi change the expression. Any other mode keeps what CronStruct.init produced
    // but still gets a next fire time appended.
    switch (repeatMode) {
      case "n": {
        // 不重复
        descBuf.setLength(0);
        descBuf.append(ResManager.loadKDString("事件不重复", "ScheduleUtils_5",
            "mmc-phm-common", new Object[0]));
        break;
      }
      case "d":
        // 按天重复
        descBuf.append('每').append(cycleNum).append(
            '天');

        // For a cycle above one, day of month becomes start day/cycle. A start on the 5th with
        // cycle 3 gives 5/3, firing on days 5, 8, 11 and so on of each month.
        if (cycleNum > 1) {
          String day = String.valueOf(startTime.get(Calendar.DATE));
          cron.setDayOfMonth(day + "/" + cycleNum);
        } else {
          cron.setDayOfMonth("*");
        }
        // repeatByHour sets hours to the list 0 through 23 and appends that list to the
        // description.
        repeatByHour(cron, repeatMode);
        cron.setMonth("*");
        // Day of week is ? because Quartz rejects expressions that specify both day of month and
        // day of week.
        cron.setDayOfWeek("?");
        cron.setYear(null);
        descBuf.append(ResManager.loadKDString("重复。 ", "DataPumpEdit_9",
            "mmc-phm-formplugin", new Object[0]));
        break;
      case "mi":
        repeatByHour(cron, repeatMode);
        descBuf.append('每').append(cycleNum).append(
            ResManager.loadKDString("分钟重复。 ", "ScheduleUtils_6",
                "mmc-phm-common", new Object[0]));
        if (cycleNum > 1) {
          // The step restarts every hour. For example, 0/7 fires at minutes 0, 7, … 56, then 0
          // again four minutes later; a cycle of 1 fires every minute.
          cron.setMinutes("0/" + cycleNum);
        } else {
          cron.setMinutes("*");
        }

        cron.setDayOfMonth("*");
        cron.setMonth("*");
        cron.setDayOfWeek("?");
        cron.setYear(null);
        break;
      default:
        break;
    }

    // plan is written for every mode that reaches this point, n included.
    schedule.set("plan", cron.toString());
    // A non-repeating plan gets no next-execution text.
    if (!kd.bos.dataentity.utils.StringUtils.equals("n", repeatMode)) {
      descBuf.append(
          ResManager.loadKDString("预计下一次执行时间：",
              "ScheduleUtils_7", "mmc-phm-common", new Object[0]));
      // Quartz evaluates the expression just built, starting at the start time, and the first fire
      // time is appended.
      descBuf.append(computeFireTimes(cron.toString(), startTime.getTime(), 1));
    }
    return descBuf.toString();
  }

  /**
   * 预计下次执行时间
   *
   * @param cronExp
   * @param startDate
   * @param numTimes
   * @return
   */
  private static String computeFireTimes(String cronExp, Date startDate, Integer numTimes) {
    List<Date> dateList;
    String resvalue = "";
    SimpleDateFormat dateFormat = new SimpleDateFormat(DATETIME_FORMAT);
    try {
      // A throwaway Quartz trigger is only used to evaluate the expression; nothing is scheduled
      // with it.
      CronTriggerImpl cti = new CronTriggerImpl();
      cti.setCronExpression(
          cronExp);
      cti.setStartTime(startDate);
      // With numTimes 1 the list holds at most one date. An empty list makes get(0) throw
      // IndexOutOfBoundsException, which the catch below does not cover.
      dateList = TriggerUtils.computeFireTimes(cti, null, numTimes);

      resvalue = dateFormat.format(dateList.get(0));
    } catch (ParseException e) {
      throw new KDBizException(e,
          new ErrorCode("", ResManager.loadKDString("cron表达式设置错误，请修改：%s",
              "ScheduleUtils_8", "mmc-phm-common",
              new Object[0])), e.getMessage());
    }
    return resvalue;
  }

  /**
   * getCronStruct:<br>
   * 从开始时间获得Cron表达式
   *
   * @param startTime
   * @return<br>
   */
  private static CronStruct getCronStruct(Calendar startTime) {
    return CronStruct.init(startTime);
  }

  /**
   * getStartTime:<br>
   * 从指定的时间获取任务开始时间
   *
   * @param startTime 任务开始时间
   * @return<br>
   */
  private static Calendar getStartTime(Date startTime) {
    // With a null date the calendar keeps the current instant.
    Calendar crStartTime = Calendar.getInstance();
    if (startTime != null) {
      crStartTime.setTimeInMillis(startTime.getTime());
    }
    return crStartTime;
  }

  /**
   * repeatByHour:<br>
   * 小时重复
   *
   * @param cron
   * @param repeatMode
   */
  private static void repeatByHour(CronStruct cron, String repeatMode) {
    // 生成描述和每小时执行表达式
    StringBuilder cronExp = new StringBuilder();
    StringBuilder cronDesc = new StringBuilder();

    // Hours 0 through 23 are appended each time, so the expression becomes 0,1,…,23 and the
    // description names every hour.
    Stream.iterate(0, x -> x + 1).limit(24).forEachOrdered(h -> {
      String hour = h < 10 ? "ckhour_0" + h : "ckhour_" + h;
      cronExp.append(h).append(',');
      cronDesc.append(h).append(ResManager.loadKDString("时，", "ScheduleUtils_9",
          "mmc-phm-common", new Object[0]));
    });
    String cronExpStr;
    if (cronExp.length() > 0) {
      // Cuts the trailing comma off the hour list.
      cronExpStr = cronExp.substring(0, cronExp.length() - 1);
    } else {
      cronExpStr = "mi".equals(repeatMode) ? "*" : cron.getHours();
    }
    if (cronDesc.length() > 0) {
      // The description's trailing separator character is dropped the same way.
      cron.getDescBuf().append(cronDesc.substring(0, cronDesc.length() - 1));
    }
    cron.setHours(cronExpStr);
  }

  /**
   * 创建预警调度作业
   *
   * @param dynamicObject 流程定义
   * @param sign 任务类型
   * @param flowHistory 历史流程
   */
  public static OperationResult creatJobPlan(DynamicObject dynamicObject, String sign,
      DynamicObject flowHistory, String deliverablesnumber) {
    String flowHistoryNumber = flowHistory.getString("number");
    // The number stored on the job depends on sign: overdue and seriousoverdue get their own
    // prefixes below, and any other sign keeps the warning number.
    String jobNumber = "PHM_FLOW_WARNING_" + flowHistoryNumber + "_" + deliverablesnumber;
    if ("seriousoverdue".equals(sign)) {
      jobNumber = "PHM_FLOW_OVERDUE"
          + "_" + flowHistoryNumber + "_" + deliverablesnumber;
    }

    String jobId = TaskUtils.getIdByNum(SCH_JOB, jobNumber);
    DynamicObject job = TaskUtils.getExistedObject(SCH_JOB, jobId);

    if ("overdue".equals(sign)) {
      jobNumber = "PHM_FLOW_OVERDUE" + "_" + flowHistoryNumber + "_" + deliverablesnumber;
    } else if ("seriousoverdue".equals(sign)) {
      jobNumber = "PHM_FLOW_SERIOUSOVERDUE" + "_" + flowHistoryNumber + "_" + deliverablesnumber;
    }

    job.set("number", jobNumber);
    job.set("name", flowHistoryNumber + "_" + deliverablesnumber);
    job.set("jobtype", "BIZ"); // 业务作业
    // All three alert kinds run the phm_flow_active_task_warn task class and are told apart by the
    // type parameter.
    String taskClassId = TaskUtils.getIdByNum(SCH_TASKDEFINE, TASKCLASSWARN_NUMBER);
    job.set("taskclassname", taskClassId);
    // 运行用户为当前用户
    job.set("runbyuser", RequestContext.get().getUserId());
    job.set("status", "1");
    job.set("runmode", "0");
    job.set("runconcurrent", true);
    job.set("runorder", "1");
    job.set("strategy", "1");
    // 作业参数的子单据体
    DynamicObjectCollection collection = job.getDynamicObjectCollection("entryentity");
    collection.clear();
    DynamicObject flowHistoryIdParam = collection.addNew();
    flowHistoryIdParam.set("paramname", "flowHistoryId");
    flowHistoryIdParam.set("paramvalue", flowHistory.get("id"));

    DynamicObject nodeIdParam = collection.addNew();
    nodeIdParam.set("paramname", "nodeId");
    nodeIdParam.set("paramvalue", dynamicObject.get("nodeid"));
    DynamicObject deliverablesParam = collection.addNew();
    deliverablesParam.set("paramname", "deliverablesnumber");
    deliverablesParam.set("paramvalue", deliverablesnumber);

    DynamicObject typeParam = collection.addNew();
    typeParam.set("paramname", "type");
    typeParam.set("paramvalue", sign);

    // The entry rows and the JSON params carry the same four values, and the two must be changed
    // together.
    Map<String, Object> paramsMap = new HashMap<>(8);
    paramsMap.put("flowHistoryId", flowHistory.get("id"));
    paramsMap.put("nodeId", dynamicObject.get("nodeid"));
    paramsMap.put("deliverablesnumber", deliverablesnumber);
    paramsMap.put("type", sign);
    job.set("params", SerializationUtils.toJsonString(paramsMap));
    OperationResult operationResult =
        SaveServiceHelper.saveOperate(SCH_JOB, new DynamicObject[] {job},
            OperateOption.create());
    // The log entry is written whether or not the save succeeded.
    FlowActiveUtil.writeLog(flowHistoryNumber,
        deliverablesnumber, ResManager.loadKDString("预警调度作业:", "ScheduleUtils_10",
            "mmc-phm-common", new Object[0]) + jobNumber);
    return operationResult;
  }

  /**
   * 创建定时计划
   *
   * @param jobId
   * @param resourceEntry
   * @param dynamicObject
   * @param type
   * @param number
   */
  public static OperationResult creatSuheduPlan(String jobId,
      DynamicObject resourceEntry, DynamicObject dynamicObject, String type, String number) {
    // planendtime is the reference point for the start; a null value fails in calcBeginDate.
    Date date = dynamicObject.getDate("planendtime");
    BigDecimal cycleDays = null;
    String name = "";
    // Only warning and overdue are matched by name. Every other type, not just seriousoverdue,
    // takes the serious overdue name and cycle.
    if ("warning".equals(type)) {
      name = ResManager.loadKDString("调度计划-运营大脑-流程定义任务预警",
          "ScheduleUtils_11", "mmc-phm-common", new Object[0])
          + resourceEntry.getString("deliverablesname");
      cycleDays = resourceEntry.getBigDecimal("warningcycle");
    } else if ("overdue".equals(type)) {
      name = ResManager.loadKDString("调度计划-运营大脑-流程定义任务逾期",
          "ScheduleUtils_12", "mmc-phm-common", new Object[0])
          + resourceEntry.getString("deliverablesname");
      cycleDays = resourceEntry.getBigDecimal("overduecycle");
    } else {
      name =
          ResManager.loadKDString("调度计划-运营大脑-流程定义任务严重逾期", "ScheduleUtils_13",
              "mmc-phm-common",
              new Object[0]) + resourceEntry.getString("deliverablesname");
      cycleDays = resourceEntry.getBigDecimal("seriousoverduecycle");
    }
    String deliverablesnumber = resourceEntry.getString("deliverablesnumber");
    // A warning plan starts cycleDays before the planned end; overdue and serious overdue plans
    // start cycleDays after it.
    Date date_star = calcBeginDate(date, cycleDays, type);
    // All types share one plan number per flow history and deliverable, so they resolve to the
    // same id once one has been saved.
    String scheduleNum = "PLAN_PHM_FLOW_WARNING_" + number + "_" + deliverablesnumber;
    String scheduleId = TaskUtils.getIdByNum(SCH_SCHEDULE, scheduleNum);
    if (StringUtils.isNotEmpty(scheduleId)) {
      ScheduleManager scheduleManager =
          ServiceFactory.getService(ScheduleManager.class);
      scheduleManager.enableSchedule(scheduleId);
    }
    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
    DynamicObject schedule = TaskUtils.getExistedObject(SCH_SCHEDULE, scheduleId);
    schedule.set("number", scheduleNum);
    schedule.set("name", name);
    schedule.set("job", jobId);
    schedule.set("job_id", jobId);
    //开始时间
    schedule.set("starttime", date_star);
    // 结束时间
    try {
      schedule.set("endtime", sdf.parse("2099-12-31"));
    } catch (Exception e) {
      throw new KDBizException(e,
          new ErrorCode("", ResManager.loadKDString("转换错误%s",
              "ScheduleUtils_2", "mmc-phm-common",
              new Object[0])), e.getMessage());
    }
    schedule.set("status", "1");
    schedule.set("repeatmode", "n");
    // 生成描述文本
    schedule.set("txtdesc", genDesc(1, date_star, "n", schedule));
    schedule.set("txthost", TaskUtils.getHostIpAddress());

    // 保存定时计划
    OperationResult operationResult =
        SaveServiceHelper.saveOperate(SCH_SCHEDULE, new DynamicObject[] {schedule},
            OperateOption.create());

    // 写日志
    FlowActiveUtil
        .writeLog(number, deliverablesnumber,
            ResManager.loadKDString("预警调度计划:", "ScheduleUtils_14",
                "mmc-phm-common",
                new Object[0]) + scheduleNum);
    return operationResult;
  }

  /**
   * 计算开始时间
   *
   * @param date
   * @param cycleDays
   * @param type
   * @return
   */
  private static Date calcBeginDate(Date date, BigDecimal cycleDays, String type) {
    try {
      // Formatting and re-parsing drops the milliseconds, so the start lands on a whole second.
      java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      long endTime = date.getTime();
      // Example: cycleDays 1.5 gives 1.5 × 86,400,000 = 129,600,000 ms, which is 36 hours. A null
      // date or cycleDays throws NullPointerException, which the catch does not cover.
      BigDecimal cycleMillis = cycleDays.multiply(ONE_DAY);
      Long starTime;
      // Only warning subtracts the offset; any other type adds it.
      if ("warning".equals(type)) {
        starTime = endTime - cycleMillis.longValue();
      } else {
        starTime = endTime + cycleMillis.longValue();
      }
      return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
              .parse(sdf.format(new Date(starTime)));
    } catch (java.text.ParseException e) {
      throw new KDBizException(e.getMessage());
    }
  }

  /**
   * 创建Job
   *
   * @param dynamicObject 流程定义
   * @param runNodeIds 执行节点ID
   * @param nodesMap 流程节点定义信息
   * @param history 流程历史记录（用于记录日志）
   */
  public static void createNodeJobAndSchedule(DynamicObject dynamicObject,
      Map<String, String> runNodeIds,
      Map<String, Map<String, Object>> nodesMap, Object history) {
    // An empty node map returns at once, before history is read.
    if (runNodeIds.size() == 0) {
      return;
    }
    // 流程历史记录id
    Object historyId = ((DynamicObject)history).get("id");
    String number = ((DynamicObject)history).getString("number");

    for (Map.Entry<String, String> runNode : runNodeIds.entrySet()) {
      // 节点ID
      String runNodeId = runNode.getKey();
      // 节点名称
      String runNodeName = runNode.getValue();
      // One job per flow history and node. createNodeSchedule builds its plan number from the same
      // history number and node id.
      String jobNumber = "PHM_FLOW_NODE_" + number + "_" + runNodeId;
      String jobId = TaskUtils.getIdByNum(SCH_JOB, jobNumber);
      DynamicObject job = TaskUtils.getExistedObject(SCH_JOB, jobId);
      job.set("number", jobNumber);
      job.set("name", dynamicObject.getString("name") + "_" + runNodeName);
      job.set("jobtype", "BIZ"); // 业务作业
      String taskClassId = TaskUtils.getIdByNum(SCH_TASKDEFINE, TASKCLASS_NUMBER);
      job.set("taskclassname", taskClassId);
      // 运行用户为当前用户
      job.set("runbyuser", RequestContext.get().getUserId());
      job.set("status", "1");
      job.set("runmode", "0");
      job.set("runconcurrent", true);
      job.set("runorder", "1");
      job.set("strategy", "1");
      // 作业参数的子单据体
      Object id = dynamicObject.get("id");
      DynamicObjectCollection collection = job.getDynamicObjectCollection("entryentity");
      collection.clear();
      DynamicObject testParam = collection.addNew();
      testParam.set("paramname", "test");
      testParam.set("paramvalue", id);

      DynamicObject nodeIdParam = collection.addNew();
      nodeIdParam.set("paramname", "nodeId");
      nodeIdParam.set("paramvalue", runNodeId);
      DynamicObject historyIdParam = collection.addNew();
      historyIdParam.set("paramname", "historyId");
      historyIdParam.set("paramvalue", historyId);
      DynamicObject idParam = collection.addNew();
      idParam.set("paramname", "id");
      idParam.set("paramvalue", id);

      Map<String, Object> paramsMap = new HashMap<>(8);
      paramsMap.put("id3333", id);
      paramsMap.put("nodeId", runNodeId);
      paramsMap.put("historyId", historyId);
      paramsMap.put("id", id);
      job.set("params", SerializationUtils.toJsonString(paramsMap));

      // 保存作业
      OperationResult operationResult =
          SaveServiceHelper.saveOperate(SCH_JOB, new DynamicObject[] {job},
              OperateOption.create());

      // 保存成功返回 ID，失败则输出日志
      List<Object> pkId = operationResult.getSuccessPkIds();
      // Only a successful save leads to a plan: the first saved pk becomes the job id for
      // createNodeSchedule. On failure the error is logged and the loop moves to the next node.
      if (pkId == null || 0 == pkId.size()) {
        logger.error(jobNumber + ":创建节点调度作业失败");
      } else {
        // 写日志
        FlowActiveUtil.writeLog(number, ResManager.loadKDString("调度作业:",
            "ScheduleUtils_15", "mmc-phm-common", new Object[0]) + jobNumber, ResManager
            .loadKDString("下一节点:", "ScheduleUtils_16", "mmc-phm-common", new Object[0])
            + runNodeId);
        jobId = pkId.get(0).toString();
        // 创建定时计划
        createNodeSchedule(jobId, dynamicObject, runNodeId, nodesMap, number);
      }
    }
  }

  /**
   * 创建考核频率job
   *
   * @param targetdefine 目标定义
   * @param rateSign 频率，YEAR:年度，HALFYEAR：半年，QUARTER：季，MONTH：月，TENDAYS：旬，WEEK：周，DAY：日
   */
  public static OperationResult createRateJob(DynamicObject targetdefine, String rateSign) {
    String number = targetdefine.getString("number");
    String name = targetdefine.getString("name");
    // rateSign is appended with no separator, so number T01 with MONTH gives PHM_TARGET_T01MONTH.
    String jobNumber = "PHM_TARGET_" + number + rateSign;
    String jobId = TaskUtils.getIdByNum(SCH_JOB, jobNumber);
    DynamicObject job = TaskUtils.getExistedObject(SCH_JOB, jobId);
    job.set("number", jobNumber);
    job.set("name", name);
    job.set("jobtype", "BIZ"); // 业务作业
    // Rate jobs run the phm_target_rate task class and receive the target definition id and
    // rateSign as parameters.
    String taskClassId = TaskUtils.getIdByNum(SCH_TASKDEFINE, PHM_TARGET_RATE);
    job.set("taskclassname", taskClassId);
    // 运行用户为当前用户
    job.set("runbyuser", RequestContext.get().getUserId());
    job.set("status", "1");
    job.set("runmode", "0");
    job.set("runconcurrent", true);
    job.set("runorder", "1");
    job.set("strategy", "1");
    // 作业参数的子单据体
    DynamicObjectCollection collection = job.getDynamicObjectCollection("entryentity");
    collection.clear();
    DynamicObject idParam = collection.addNew();
    idParam.set("paramname", "id");
    idParam.set("paramvalue", targetdefine.get("id"));

    DynamicObject rateSignParam = collection.addNew();
    rateSignParam.set("paramname", "rateSign");
    rateSignParam.set("paramvalue", rateSign);

    Map<String, Object> paramsMap = new HashMap<>(8);
    paramsMap.put("id", targetdefine.get("id"));
    paramsMap.put("rateSign", rateSign);
    job.set("params", SerializationUtils.toJsonString(paramsMap));

    // 保存作业
    return SaveServiceHelper.saveOperate(SCH_JOB, new DynamicObject[] {job},
            OperateOption.create());
  }

  /**
   * 创建Job
   *
   * @param dynamicObject 流程定义
   */
  public static OperationResult createJob(DynamicObject dynamicObject, String sign) {
    // One job per flow definition number; createSchedule builds the matching plan number with
    // PLAN_ in front.
    String jobNumber = "PHM_FLOW_" + dynamicObject.getString("number");
    String jobId = TaskUtils.getIdByNum(SCH_JOB, jobNumber);
    DynamicObject job = TaskUtils.getExistedObject(SCH_JOB, jobId);
    job.set("number", jobNumber);
    job.set("name", dynamicObject.getString("name"));
    job.set("jobtype", "BIZ"); // 业务作业
    String taskClassId = TaskUtils.getIdByNum(SCH_TASKDEFINE, TASKCLASS_NUMBER);
    job.set("taskclassname", taskClassId);
    // 运行用户为当前用户
    job.set("runbyuser", RequestContext.get().getUserId());
    job.set("status", "1");
    job.set("runmode", "0");
    job.set("runconcurrent", true);
    job.set("runorder", "1");
    job.set("strategy", "1");
    // 作业参数的子单据体
    DynamicObjectCollection collection = job.getDynamicObjectCollection("entryentity");
    collection.clear();
    DynamicObject idParam = collection.addNew();
    idParam.set("paramname", "id");
    idParam.set("paramvalue", dynamicObject.get("id"));

    // sign reaches the task as the startype parameter.
    DynamicObject startypeParam = collection.addNew();
    startypeParam.set("paramname", "startype");
    startypeParam.set("paramvalue", sign);

    Map<String, Object> paramsMap = new HashMap<>(8);
    paramsMap.put("id", dynamicObject.get("id"));
    paramsMap.put("startype", sign);
    job.set("params", SerializationUtils.toJsonString(paramsMap));

    // 保存作业
    return SaveServiceHelper.saveOperate(SCH_JOB, new DynamicObject[] {job},
            OperateOption.create());
  }

  /**
   * 创建考核频率定时计划
   *
   * @param jobId
   * @param dynamicObject
   * @param rateSign 频率，YEAR:年度，HALFYEAR：半年，QUARTER：季，MONTH：月，TENDAYS：旬，WEEK：周，DAY：日
   * @param rateStartTime
   */
  public static void createRateSchedule(String jobId, DynamicObject dynamicObject, String rateSign,
      Date rateStartTime) {

    String number = dynamicObject.getString("number");
    // Unlike the rate job number, the plan number puts an underscore before rateSign.
    String scheduleNum = "PLAN_PHM_RATE_" + number + "_" + rateSign;
    String scheduleId = TaskUtils.getIdByNum(SCH_SCHEDULE, scheduleNum);
    if (StringUtils.isNotEmpty(scheduleId)) {
      ScheduleManager scheduleManager =
          ServiceFactory.getService(ScheduleManager.class);
      scheduleManager.enableSchedule(scheduleId);
    }
    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");

    DynamicObject schedule = TaskUtils.getExistedObject(SCH_SCHEDULE, scheduleId);
    schedule.set("number", scheduleNum);
    schedule.set("name", ResManager.loadKDString("调度计划-考核频率", "ScheduleUtils_20",
        "mmc-phm-common", new Object[0]) + number + "-" + rateSign);

    schedule.set("job", jobId);
    schedule.set("job_id", jobId);

    // 开始时间
    schedule.set("starttime", rateStartTime);

    // 结束时间
    try {
      schedule.set("endtime", sdf.parse("2099-12-31"));
    } catch (Exception e) {
      throw new KDBizException(e,
          new ErrorCode("", ResManager.loadKDString("转换错误%s",
              "ScheduleUtils_2", "mmc-phm-common",
              new Object[0])), e.getMessage());
    }

    // 启用
    schedule.set("status", "1");

    schedule.set("repeatmode", "n");
    // 生成描述文本
    schedule.set("txtdesc", genDesc(1, rateStartTime, "n", schedule));
    schedule.set("txthost", TaskUtils.getHostIpAddress());

    // 保存定时计划
    OperationResult operationResult = SaveServiceHelper.saveOperate(SCH_SCHEDULE,
        new DynamicObject[] {schedule}, OperateOption.create());
    List<Object> pkId = operationResult.getSuccessPkIds();
    // A failure is only logged; nothing is returned to the caller.
    if (pkId == null || 0 == pkId.size()) {
      logger.error(scheduleNum + "创建考核频率计划失败");
    }
  }

  /**
   * 获得指定日期的当月最后一天日期
   *
   * @param year 年
   * @param month 月（从0开始）
   * @return 返回月最后一天日期
   */
  public static Date getLastDayOfMonth(int year, int month) {
    // The calendar starts at the current instant, so its milliseconds carry into the result;
    // setTime fixes only hour, minute and second.
    Calendar cal = Calendar.getInstance();
    // 年
    cal.set(Calendar.YEAR, year);
    // 下个月
    cal.set(Calendar.MONTH, month + 1);
    // 日的最小值，即一号
    int lastDay = cal.getMinimum(Calendar.DATE);
    // 下个月一号减一为本月最后一天
    cal.set(Calendar.DATE, lastDay - 1);
    // 时间设为当天23:59:59
    setTime(cal);
    return cal.getTime();
  }

  /**
   * 按考核频率取开始时间：年的最后一天、半年结束日期、季度结束日期、月最后一天、十天后、周日、当天结束
   * 
   */
  public static Date getRateStartTime(String rateSign, Date time) {
    // An unrecognised or null rateSign leaves date null, so null is returned.
    Date date = null;
    if ("YEAR".equals(rateSign)) {
      date = getCurrYearLast(time);
    } else if ("HALFYEAR".equals(rateSign)) {
      date = getHelfYearLast(time);
    } else if ("QUARTER".equals(rateSign)) {
      date = getQuarterEnd(time);
    } else if ("MONTH".equals(rateSign)) {
      date = getCurrMonthLast(time);
    } else if ("TENDAYS".equals(rateSign)) {
      date = getTendaysDate(time);
    } else if ("WEEK".equals(rateSign)) {
      date = getWeekEnd(time);
    } else if ("DAY".equals(rateSign)) {
      date = getDayEnd(time);
    }
    return date;
  }

  /**
   * 日结束类型
   * 
   * @param time
   */
  private static Date getDayEnd(Date time) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(time);
    setTime(calendar);
    return calendar.getTime();
  }

  /**
   * 获取周起始日期（周一）
   */
  public static Date getWeekStart(Date time) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(time);
    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
    // DAY_OF_WEEK 1 is Sunday. In a Sunday-first week, setting Monday on a Sunday would move
    // forward, so Sunday steps back six days to the previous Monday. Other days set Monday within
    // their own week, and the time of day is kept.
    if (dayOfWeek == 1) {
      calendar.add(Calendar.DATE, -6);
    } else {
      calendar.set(Calendar.DAY_OF_WEEK, 2);
    }
    return calendar.getTime();
  }

  /**
   * 获取周末日期
   * 
   * @param time
   */
  public static Date getWeekEnd(Date time) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(getWeekStart(time));
    // Monday plus six days is Sunday, which then gets 23:59:59.
    calendar.add(Calendar.DATE, 6);
    setTime(calendar);
    return calendar.getTime();
  }

  /**
   * 取得当前日期十天后的日期
   * 
   * @return Date
   */
  public static Date getTendaysDate(Date time) {

    Calendar calendar = Calendar.getInstance();
    calendar.setTime(time);
    // Ten calendar days after time, ending at 23:59:59, rather than the end of a ten-day part of
    // the month.
    calendar.add(Calendar.DAY_OF_MONTH, 10);
    setTime(calendar);
    return calendar.getTime();
  }

  /**
   * 取得指定年的截止日期
   * 
   * @return Date
   */
  public static Date getYearLast(int year) {

    Calendar calendar = Calendar.getInstance();
    // clear() resets every field, so the calendar sits on January 1 of the year at 00:00:00.000.
    calendar.clear();
    calendar.set(Calendar.YEAR, year);
    // roll changes only the day of year and wraps inside the same year, so one step back from day
    // 1 lands on December 31.
    calendar.roll(Calendar.DAY_OF_YEAR, -1);
    setTime(calendar);
    return calendar.getTime();

  }

  /**
   * Milliseconds are left untouched, so callers whose calendar came from a real instant keep its
   * milliseconds.
   */
  private static void setTime(Calendar calendar) {
    // 时间设为当天23:59:59
    calendar.set(Calendar.HOUR_OF_DAY, 23);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);
  }

  /**
   * 取得一个季度中的最后日期，以日期类型返回
   * 
   * @param date
   * @return
   */
  public static Date getQuarterEnd(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // The day goes to 1 first, so that moving to a shorter month does not roll over.
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    // month / 3 * 3 + 2 gives the quarter's last month: May (4) gives 1*3+2 = 5, which is June,
    // and November (10) gives 11, which is December.
    calendar.set(Calendar.MONTH, (calendar.get(Calendar.MONTH) / 3) * 3 + 2);

    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

    setTime(calendar);
    return calendar.getTime();
  }

  /**
   * 返回当前日期的半年度截止日期
   * 
   * @param time
   * @return
   */
  public static Date getHelfYearLast(Date time) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(time);
    // Setting day 1 first keeps a day such as 31 from spilling into the following month when the
    // month changes.
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    int currentMonth = calendar.get(Calendar.MONTH);
    int maximum = 0;
    // Months 0 to 5 end on June 30, months 6 to 11 on December 31.
    if (currentMonth <= 5) {
      calendar.set(Calendar.MONTH, 5);
      maximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
      calendar.set(Calendar.DATE, maximum);
    } else {
      calendar.set(Calendar.MONTH, 11);
      maximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
      calendar.set(Calendar.DATE, maximum);
    }
    setTime(calendar);
    return calendar.getTime();
  }

  /**
   * 取得当前日期的年中的截止日期
   * 
   * @return Date
   */
  public static Date getCurrYearLast(Date time) {
    Calendar currCal = Calendar.getInstance();
    currCal.setTime(time);
    int currentYear = currCal.get(Calendar.YEAR);
    // Year end is built on a cleared calendar, so its milliseconds are zero, unlike the results of
    // the month-end methods.
    return getYearLast(currentYear);
  }

  /**
   * 取得当前日期的月最后一天
   * 
   * @return Date
   */
  public static Date getCurrMonthLast(Date time) {
    Calendar currCal = Calendar.getInstance();
    currCal.setTime(time);
    int currentYear = currCal.get(Calendar.YEAR);
    int currentMonth = currCal.get(Calendar.MONTH);
    return getLastDayOfMonth(currentYear, currentMonth);
  }

  /**
   * 创建定时计划
   *
   * @param jobId
   * @param dynamicObject
   * @param nodesMap 流程节点定义信息
   */
  public static void createNodeSchedule(String jobId, DynamicObject dynamicObject, String nodeId,
      Map<String, Map<String, Object>> nodesMap, String number) {

    // This is the job number from createNodeJobAndSchedule with PLAN_ in front.
    String scheduleNum = "PLAN_PHM_FLOW_NODE_" + number + "_" + nodeId;
    String scheduleId = TaskUtils.getIdByNum(SCH_SCHEDULE, scheduleNum);
    if (StringUtils.isNotEmpty(scheduleId)) {
      ScheduleManager scheduleManager =
          ServiceFactory.getService(ScheduleManager.class);
      scheduleManager.enableSchedule(scheduleId);
    }
    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");

    DynamicObject schedule = TaskUtils.getExistedObject(SCH_SCHEDULE, scheduleId);
    schedule.set("number", scheduleNum);
    schedule.set("name",
        ResManager.loadKDString("调度计划-运营大脑-流程定义节点", "ScheduleUtils_17",
            "mmc-phm-common", new Object[0]) + dynamicObject.getString("name"));
    schedule.set("job", jobId);
    schedule.set("job_id", jobId);
    // 开始时间

    Date startTime = new Date();
    // Start time is the begindate of the node whose key equals nodeId; if no key matches, the
    // current time stays. A matching key with a null map is skipped. A null begindate sets
    // starttime to null, while genDesc falls back to the current time.
    Iterator<Map.Entry<String, Map<String, Object>>> iterator = nodesMap.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Map<String, Object>> mapEntry = iterator.next();
      if (nodeId.equals(mapEntry.getKey())) {
        Map<String, Object> nodeMap = mapEntry.getValue();
        if (null == nodeMap) {
          continue;
        }
        // The node map must hold a DynamicObject under flownodeentryentity, otherwise getDate
        // throws NullPointerException.
        DynamicObject flowNode = (DynamicObject)nodeMap.get("flownodeentryentity");
        startTime = flowNode.getDate("begindate");
      }
    }
    schedule.set("starttime", startTime);
    // 结束时间
    try {
      schedule.set("endtime", sdf.parse("2099-12-31"));
    } catch (Exception e) {
      throw new KDBizException(e,
          new ErrorCode("", ResManager.loadKDString("转换错误%s",
              "ScheduleUtils_2", "mmc-phm-common",
              new Object[0])), e.getMessage());
    }
    schedule.set("status", "1");
    schedule.set("repeatmode", "n");
    // 生成描述文本
    schedule.set("txtdesc", genDesc(1, startTime, "n", schedule));
    schedule.set("txthost", TaskUtils.getHostIpAddress());

    // 保存定时计划
    OperationResult operationResult = SaveServiceHelper.saveOperate(SCH_SCHEDULE,
        new DynamicObject[] {schedule}, OperateOption.create());
    // The log entry is written before the success check, so it appears even when the save failed.
    List<Object> pkId = operationResult.getSuccessPkIds();
    // 写日志
    FlowActiveUtil.writeLog(number,
        ResManager.loadKDString("调度计划:", "ScheduleUtils_18",
            "mmc-phm-common", new Object[0]) + scheduleNum,
        ResManager.loadKDString("下一节点:", "ScheduleUtils_16",
            "mmc-phm-common", new Object[0]) + nodeId);
    if (pkId == null || 0 == pkId.size()) {
      logger.error(scheduleNum + ":创建节点调度计划失败");
    }
  }

  /**
   * 创建定时计划
   *
   * @param jobId
   * @param dynamicObject
   */
  public static OperationResult createSchedule(String jobId, DynamicObject dynamicObject) {

    // createJob uses the same number without the PLAN_ part.
    String scheduleNum = "PLAN_PHM_FLOW_" + dynamicObject.getString("number");
    String scheduleId = TaskUtils.getIdByNum(SCH_SCHEDULE, scheduleNum);
    if (StringUtils.isNotEmpty(scheduleId)) {
      ScheduleManager scheduleManager =
          ServiceFactory.getService(ScheduleManager.class);
      scheduleManager.enableSchedule(scheduleId);
    }
    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");

    DynamicObject schedule = TaskUtils.getExistedObject(SCH_SCHEDULE, scheduleId);
    schedule.set("number", scheduleNum);
    schedule.set("name", ResManager.loadKDString("调度计划-运营大脑-流程定义", "ScheduleUtils_19",
        "mmc-phm-common", new Object[0]) + dynamicObject.getString("name"));
    schedule.set("job", jobId);
    schedule.set("job_id", jobId);
    // 开始时间取生效时间，为空则取当前时间
    Date startTime = dynamicObject.getDate("validated_time");
    if (startTime == null) {
      startTime = new Date();
    }
    schedule.set("starttime", startTime);
    // 结束时间
    try {
      schedule.set("endtime", sdf.parse("2099-12-31"));
    } catch (Exception e) {
      throw new KDBizException(e,
          new ErrorCode("", ResManager.loadKDString("转换错误%s",
              "ScheduleUtils_2", "mmc-phm-common",
              new Object[0])), e.getMessage());
    }
    schedule.set("status", "1");
    // 重复方式及计划设置取自流程定义
    schedule.set("repeatmode", dynamicObject.get("repeatmode"));
    schedule.set("cyclenum", dynamicObject.get("cyclenum"));
    schedule.set("plan", dynamicObject.get("plan"));
    schedule.set("txtdesc", dynamicObject.get("txtdesc"));
    schedule.set("combdorw", dynamicObject.get("combdorw"));
    schedule.set("txthost", TaskUtils.getHostIpAddress());
    // 月复选框
    for (String monthProp : ScheduleConsts.CKMONTH) {
      schedule.set(monthProp, dynamicObject.get(monthProp));
    }
    // 日复选框
    for (String dateProp : ScheduleConsts.CKDATE) {
      schedule.set(dateProp, dynamicObject.get(dateProp));
    }
    // 周复选框
    for (String weekProp : ScheduleConsts.CKWEEK) {
      schedule.set(weekProp, dynamicObject.get(weekProp));
    }
    schedule.set("comno", dynamicObject.get("comno"));
    schedule.set("comweek", dynamicObject.get("comweek"));
    schedule.set("ckbyweek", dynamicObject.get("ckbyweek"));
    // 保存定时计划
    return SaveServiceHelper.saveOperate(SCH_SCHEDULE, new DynamicObject[] {schedule},
            OperateOption.create());
  }
}

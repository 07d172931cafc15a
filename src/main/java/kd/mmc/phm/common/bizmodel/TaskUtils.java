/*
 * Turns each model row of a plan record into a scheduler job and a schedule that run the
 * model-calculation task. Both are found by a number built from the model number, so repeated
 * calls update existing records rather than add new ones. taskUpdate walks the plan's entry rows
 * and, for each row, calls createJob, takes the saved job's id and passes it to createPlan. The
 * first failed save stops the loop, and its result is returned. getIdByNum and getExistedObject
 * together do the load-or-create lookup, and getHostIpAddress supplies the host written on each
 * schedule.
 */
package kd.mmc.phm.common.bizmodel;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.mmc.phm.common.basemanager.ScheduleConsts;

/**
 * 模型计算服务工具类
 * */
public class TaskUtils {

    /**
     * 属性标识常量
     */
    private static final String PROP_NUMBER = "number";//编码

    /**
     * 实体编码常量
     */
    private static final String ENTITY_SCH_JOB = "sch_job";// 作业
    private static final String ENTITY_SCH_SCHEDULE = "sch_schedule"; // 调度计划

    /**
     * 任务标识
     */
    public static final String BASE_TASK = "kd.mmc.phm.common.task.BizModelCalculatTask";

    /**
     * 本机的IP地址
     */
    public static final String LOCALIP = "127.0.0.1";

    /**
     * 根据模型更新调度计划
     * <P>
     * 生成调度作业，调度计划
     *
     * @return 任务信息
     */
    public static OperationResult taskUpdate(DynamicObject plan) {
        // 更新调度计划的结果
        OperationResult result = new OperationResult();

        DynamicObjectCollection rows = plan.getDynamicObjectCollection("entryentity");
        // An absent or empty entry collection returns a fresh OperationResult and saves nothing.
        if (rows == null || rows.size() < 1) {
            return result;
        }
        for (DynamicObject row : rows) {
            DynamicObject model = row.getDynamicObject("bizmodel");
            // Upper-casing makes the derived numbers independent of case: model number ab1 yields
            // JOB-PHM-AB1 and PLAN-PHM-AB1, and so does AB1.
            String modelNum = model.getString(PROP_NUMBER).toUpperCase();
            String modelName = model.getString("name");

            // 先生成调度作业
            result = createJob(model.getString("id"), modelName, modelNum);
            if (!result.isSuccess()) {
                return result;
            }

            // createJob saves exactly one object, so the first success pk id is that job's id.
            List<Object> pkId = result.getSuccessPkIds();
            String jobId = pkId.get(0).toString();

            // 再生成调度计划
            result = createPlan(jobId, plan, modelNum, modelName);
            if (!result.isSuccess()) {
                return result;
            }
        }
        // With several rows, only the last row's schedule-save result is returned.
        return result;
    }

    /**
     * 生成调度计划
     *
     * @return 保存结果
     */
    private static OperationResult createPlan(String jobId, DynamicObject plan, String modelNum, String modelName) {
        // 调度计划
        String planNum = "PLAN-PHM-" + modelNum;
        // An empty id means no schedule has this number, so getExistedObject creates a new one;
        // otherwise the stored schedule is loaded and its fields are overwritten.
        String planId = TaskUtils.getIdByNum(ENTITY_SCH_SCHEDULE, planNum);
        DynamicObject schedule = TaskUtils.getExistedObject(ENTITY_SCH_SCHEDULE, planId);
        // 调度计划名称
        schedule.set("name", ResManager.loadKDString("调度计划-运营大脑-", "TaskUtils_0", "mmc-phm-common") + modelName);
        // 调度计划编码
        schedule.set(PROP_NUMBER, planNum);

        // 调度作业
        schedule.set("job", jobId);
        // Both the job reference and job_id receive the id of the job saved just before.
        schedule.set("job_id", jobId);

        // 开始时间
        schedule.set("starttime", getStartTime(plan));
        // 结束时间
        schedule.set("endtime", getEndTime(plan));
        // 状态
        schedule.set("status", "1");

        // 重复类型
        schedule.set("repeatmode", plan.get("repeatmode"));

        // 循环次数
        schedule.set("cyclenum", plan.get("cyclenum"));

        // 重复频率
        schedule.set("plan", plan.get("plan"));

        // 描述
        schedule.set("txtdesc", plan.get("txtdesc"));

        // 调度执行方式
        schedule.set("combdorw", plan.get("combdorw"));

        // 调度执行主机
        String ip = TaskUtils.getHostIpAddress();
        // The host is resolved at each save, so it is the machine running taskUpdate; it can be
        // null when that machine has no IPv4 address.
        schedule.set("txthost", ip);

        // 自定义调度的按月
        for (String key : ScheduleConsts.CKMONTH) {
            // Copies each month field named in ScheduleConsts under the same key, so the plan and
            // the schedule must share these field names.
            schedule.set(key, plan.get(key));
        }

        // 自定义调度的按日
        for (String key : ScheduleConsts.CKDATE) {
            schedule.set(key, plan.get(key));
        }

        // 自定义调度的按周
        for (String key : ScheduleConsts.CKWEEK) {
            schedule.set(key, plan.get(key));
        }
        // 自定义调度的其他设置
        schedule.set("comno", plan.get("comno"));

        schedule.set("comweek", plan.get("comweek"));

        schedule.set("ckbyweek", plan.get("ckbyweek"));

        return SaveServiceHelper.saveOperate(ENTITY_SCH_SCHEDULE, new DynamicObject[]{schedule}, OperateOption.create());
    }

    /**
     * 生成调度作业
     *
     * @return 保存结果
     */
    public static OperationResult createJob(String modId, String modName, String modNum) {
        // 构造调度作业
        String jobNum = "JOB-PHM-" + modNum;
        // Same load-or-create pattern as createPlan: an existing job numbered JOB-PHM-<model
        // number> is reused and overwritten.
        String jobId = TaskUtils.getIdByNum(ENTITY_SCH_JOB, jobNum);
        DynamicObject job = TaskUtils.getExistedObject(ENTITY_SCH_JOB, jobId);

        job.set(PROP_NUMBER, jobNum);
        job.set("jobtype", JobType.BIZ);
        String jobName = ResManager.loadKDString("调度作业-运营大脑-", "TaskUtils_1", "mmc-phm-common") + modName;
        job.set("name", jobName);
        // Stores null when no task definition has BASE_TASK as its class name.
        job.set("taskclassname", getTaskId());
        job.set("classname", BASE_TASK);
        // The job runs as the user of the current request.
        job.set("runbyuser", RequestContext.get().getUserId());
        job.set("status", 1);
        // 设置作业参数
        Map<String, Object> params = new HashMap<>(1);
        params.put("modelId", modId);
        job.set("params", SerializationUtils.toJsonString(params));
        // 设置作业的动态参数组
        DynamicObjectCollection entries = job.getDynamicObjectCollection("entryentity");
        // Clearing first stops a reused job from collecting another modelId row on each update.
        entries.clear();
        DynamicObject dataPumpParam = entries.addNew();
        dataPumpParam.set("paramname", "modelId");
        dataPumpParam.set("paramvalue", modId);

        return SaveServiceHelper.saveOperate(ENTITY_SCH_JOB, new DynamicObject[]{job}, OperateOption.create());
    }

    /**
     * 根据指定编码，查询已经存在的记录Id 如果不存在，返回空
     *
     * @param num 编码
     * @return 记录Id
     */
    public static String getIdByNum(String entityName, String num) {
        QFilter numberFilter = new QFilter(PROP_NUMBER, "=", num);
        DynamicObject record = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{numberFilter});
        // Returns the empty string when nothing matches; getExistedObject then treats that id as
        // absent.
        if (record != null) {
            return record.getString("id");
        }
        return "";
    }

    /**
     * 查询符合编码规则的已经存在的数据的Id 如果不存在，返回空
     */
    public static String getIdByLikeNum(String entityName, String num) {
        // Same as getIdByNum, but it uses the ftlike operator, and queryOne yields a single id
        // even when several records match.
        QFilter numberFilter = new QFilter(PROP_NUMBER, "ftlike", num);
        DynamicObject record = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{numberFilter});
        if (record != null) {
            return record.getString("id");
        }
        return "";
    }

    /**
     * 根据指定编码，查询已经存在的记录的编码
     *
     * @param nums 编码集合
     * @return 已存在的编码
     */
    public static List<String> getExistByNum(String entityName, List<String> nums) {
        // Returns the numbers of records whose number is in nums, so a number that is not stored
        // is simply left out.
        QFilter numberFilter = new QFilter(PROP_NUMBER, "in", nums);
        DynamicObjectCollection records = QueryServiceHelper.query(entityName, "id,number", new QFilter[]{numberFilter});

        // 返回值
        List<String> list = new ArrayList<>(8);
        if (records != null && records.size() > 0) {
            for (DynamicObject dynamicObject : records) {
                list.add(dynamicObject.getString(PROP_NUMBER));
            }
        }
        return list;
    }

    /**
     * 根据指定编码模糊匹配，查询已经存在的记录的编码
     *
     * @param nums 编码集合
     * @return 已存在的编码
     */
    public static List<String> getExistLikeByNum(String entityName, List<String> nums) {
        // 查询集合
        List<QFilter> qfNums = new ArrayList<>(nums.size());
        // One ftlike filter per requested number.
        for (String num : nums) {
            QFilter numberFilter = new QFilter(PROP_NUMBER, "ftlike", num);
            // 添加所有的编码到过滤器
            qfNums.add(numberFilter);
        }

        // Joins the filters with or, using the first one as the base; when nums is empty, queryQf
        // stays null and is passed to the query as it is.
        QFilter queryQf = null;
        int i = 0;
        for (QFilter qFilter : qfNums) {
            if (i == 0) {
                queryQf = qFilter;
            } else {
                if (queryQf != null) {
                    queryQf = queryQf.or(qFilter);
                }
            }
            i++;
        }
        DynamicObjectCollection records = QueryServiceHelper.query(entityName, "id,number", new QFilter[]{queryQf});

        // 返回值
        List<String> list = new ArrayList<>(8);
        if (records != null && records.size() > 0) {
            for (DynamicObject dynamicObject : records) {
                list.add(dynamicObject.getString(PROP_NUMBER));
            }
        }
        return list;
    }

    /**
     * 获取对象
     * <p>
     * 根据ID查询DYnamicObject，没有则新建再返回
     *
     * @param id 记录Id
     * @return 已有或新建的对象
     */
    public static DynamicObject getExistedObject(String entityName, String id) {
        QFilter qFilter = new QFilter("id", "=", id);
        // An empty or unknown id gives a new, unsaved object of the entity.
        if (QueryServiceHelper.exists(entityName, new QFilter[]{qFilter})) {
            return BusinessDataServiceHelper.loadSingle(id, entityName);
        } else {
            return BusinessDataServiceHelper.newDynamicObject(entityName);
        }

    }

    /**
     * Same existence check as getExistedObject, without loading the record.
     */
    public static boolean isExistedObject(String entityName, String id) {
        QFilter qFilter = new QFilter("id", "=", id);
        return QueryServiceHelper.exists(entityName, new QFilter[]{qFilter});
    }

    /**
     * 取计划结束时间，若无则取当前时间后10年
     *
     * @param plan 计划
     * @return 结束时间
     */
    private static Date getEndTime(DynamicObject plan) {
        Date end = plan.getDate("expired_time");
        if (end == null) {
            // The fallback adds 10 × 365 days, which is 315,360,000,000 ms and ignores leap days;
            // the leading 10L keeps the product in long arithmetic.
            end = new Timestamp(System.currentTimeMillis() + 10L * 365L * 24 * 60 * 60 * 1000);
        }
        return end;
    }

    /**
     * 取计划开始时间，若无则取前一天
     *
     * @param plan 计划
     * @return 开始时间
     */
    private static Date getStartTime(DynamicObject plan) {
        Date start = plan.getDate("validated_time");
        if (start == null) {
            // The fallback is 86,400,000 ms, which is one day, before the current time.
            start = new Date(System.currentTimeMillis() - 1L * 24 * 60 * 60 * 1000);
        }
        return start;
    }

    /**
     * 取任务ID
     *
     * @return 任务ID，不存在则为null
     */
    public static String getTaskId() {
        QFilter filter;
        filter = new QFilter("classname", "=", BASE_TASK);

        // Loads only the number field; the task id is the definition's primary key as a string.
        final DynamicObject taskDefine = BusinessDataServiceHelper.loadSingle("sch_taskdefine", "number", new QFilter[]{filter});
        if (taskDefine == null) {
            return null;
        }
        return String.valueOf(taskDefine.getPkValue());
    }

    /**
     * 获取服务器IP地址
     *
     * @return IP地址
     */
    public static String getHostIpAddress() {
        Enumeration<NetworkInterface> allNetInterfaces = null;
        try {
            allNetInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            // A SocketException is wrapped in a KDBizException, with LOCALIP passed as the message
            // argument.
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("连接超时：%s", "TaskUtils_2", "mmc-phm-common")), LOCALIP);
        }
        InetAddress ip = null;
        String ipStr = null;
        boolean hasGet = false;
        while (allNetInterfaces.hasMoreElements()) {
            NetworkInterface netInterface = allNetInterfaces.nextElement();
            Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                ip = addresses.nextElement();
                // For each IPv4 address, the platform's local address is tried first; only when
                // that is loopback is this interface's own address used. The search stops at the
                // first non-loopback result.
                if (ip instanceof Inet4Address) {
                    ipStr = NetAddressUtils.getLocalIpAddress();
                    if (LOCALIP.equals(ipStr)) {
                        ipStr = ip.getHostAddress();
                    }
                    if (!LOCALIP.equals(ipStr)) {
                        hasGet = true;
                        break;
                    }
                }
            }
            if (hasGet) {
                break;
            }
        }
        return ipStr;
    }

}

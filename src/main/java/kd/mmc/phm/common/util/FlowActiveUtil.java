/*
 * Starts a process flow from its definition (phm_flow_define) as a process history record
 * (phm_process_history) and keeps that history moving. The history holds one node entry per flow
 * node, and each running node gets task rows built from the node's resource entries. Along the way
 * it issues task notices, process-resource records, warning and eigenvalue-polling schedules, and
 * auto-submit requests. activeFlow builds the history through creatHistory, then calls
 * activeFlowNode for first-level nodes whose shifted begin date equals the validation time.
 * Scheduled callbacks come back through activeEigenvaluePolling, which closes a task once its
 * source field holds a value, and activeWarnFlow, which submits an unusual-task notice and chains
 * the next overdue schedule. The history must be saved before ProcessQueryUtil.queryNodeFinish is
 * asked whether a node has finished.
 */
package kd.mmc.phm.common.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.phm.common.EnableEnum;
import kd.mmc.phm.common.StatusEnum;
import kd.mmc.phm.common.consts.CommonConsts;
import kd.mmc.phm.common.domian.process.AutoSubmitParam;
import kd.mmc.phm.common.domian.process.AutoSubmitScheduleParam;
import kd.mmc.phm.common.enums.DealTypeEnum;
import kd.mmc.phm.common.enums.ProcessResourceSourceEnum;
import kd.mmc.phm.common.enums.RunningState;
import kd.mmc.phm.common.enums.TaskStatusEnum;
import kd.mmc.phm.common.util.process.AutoSubmitUtil;
import kd.mmc.phm.common.util.process.ProcessQueryUtil;
import kd.mmc.phm.common.util.process.ProcessUpdateUtil;
import kd.mmc.phm.common.util.process.ScheduleCreateUtil;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 工作流激活
 */
public class FlowActiveUtil {

    private static final String PHM_FLOW_DEFINE = "phm_flow_define";
    private static final String FLOWNODEENTRY = "flownodeentryentity";
    private static final String FLOWCONF = "flowconf_tag";
    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000 = 86,400,000; calcRuntime divides a millisecond
     * difference by this to get days.
     */
    private static final BigDecimal ONE_DAY = new BigDecimal(String.valueOf(24 * 60 * 60 * 1000));
    private static final Log log = LogFactory.getLog(FlowActiveUtil.class);

    /**
     * 激活流程节点
     *
     * @param flowId    流程定义id
     * @param nodeId    流程节点id
     * @param sign      流程开始类型
     * @param historyId 流程历史id
     */
    public static void activeFlowNode(long flowId, String nodeId, String sign,
                                      String historyId) {
        // The definition is reloaded from storage, so any date shift applied in memory by
        // activeFlow is not seen here; only the map later read back from the history (sign "1")
        // carries shifted dates.
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId,
                PHM_FLOW_DEFINE);

        // historyId is the history's primary key as a string; every change below is made on this
        // loaded copy and saved once after the task loop.
        DynamicObject flowHistory = BusinessDataServiceHelper.loadSingle(historyId, "phm_process_history");

        // A definition with no flow configuration is left untouched, and so is the history.
        String flowConfig = flow.getString(FLOWCONF);
        if (StringUtils.isBlank(flowConfig)) {
            return;
        }
        // True when the node has no resource entries; such a node is marked completed at once
        // instead of running.
        Boolean isNoTaskNode = false;// 判断是否是没有节点资源的节点
        // 树形结构
        FlowNode rootNode = FlowUtils.resolveFlowTree(flowConfig);

        DynamicObjectCollection entryentity = flowHistory
                .getDynamicObjectCollection("entryentity");

        // 平级结构 控制节点和任务
        DynamicObjectCollection flowNodeEntry = flow
                .getDynamicObjectCollection(FLOWNODEENTRY);
        // Node id → {node entry row, resource sub-entries, flow sub-entries}, built from the
        // definition and then pruned to the nodes present in the tree.
        Map<String, Map<String, Object>> nodesMap = getNodesMap(flowNodeEntry);

        // 针对定义中不存在，但历史中存在，分支时造成的不同分支节点
        removeNotExitNode(nodesMap, rootNode);

        // 根据nodeId找到对应节点的任务列表
        Map<String, Object> entrysMap = nodesMap.get(nodeId);

        // Precondition: nodeId must survive removeNotExitNode, because entrysMap is read without a
        // null check.
        DynamicObjectCollection resourceEntrys = (DynamicObjectCollection) entrysMap
                .get("resourcesubentryentity");

        if (resourceEntrys == null || resourceEntrys.size() == 0) {
            isNoTaskNode = true;
        }

        // 修改节点状态
        for (DynamicObject dynamicObject : entryentity) {
            // Only the history entry whose nodeid matches is changed; the other entries keep their
            // state.
            if (nodeId.equals(dynamicObject.getString("nodeid"))) {

                // 当前节点没有外接资源
                if (isNoTaskNode) {
                    // Set before the task loop; the !isControl check after the loop can still
                    // overwrite RUNNING with COMPLETED.
                    dynamicObject.set("node_status",
                            RunningState.COMPLETED.getValue());
                } else {
                    dynamicObject.set("node_status",
                            RunningState.RUNNING.getValue());
                }

                // The activation time replaces the planned begin date that creatHistory stored in
                // node_createtime.
                dynamicObject.set("node_createtime", new Date());// 流程激活时间

                // 是否需要检查节点完成状态
                Boolean ischeckStatus = true;

                // 清除节点下任务
                DynamicObjectCollection subentryentity_task = dynamicObject
                        .getDynamicObjectCollection("subentryentity_task");
                // Existing task rows are dropped, so activating a node again rebuilds its tasks
                // from the definition instead of appending duplicates.
                subentryentity_task.clear();
                // Auto and cycle submissions are collected here and dispatched only after the
                // history is saved, because they reference the saved history and node entry ids.
                List<AutoSubmitParam> autoSubmitList = new ArrayList<>();
                List<AutoSubmitScheduleParam> scheduleList = new ArrayList<>();

                // Becomes true as soon as any enabled resource is flagged control; a node with no
                // controlled task ends completed.
                boolean isControl = false;// 节点不是受控节点

                // 创建工作流业务子单 写入任务执行信息
                for (DynamicObject resourceEntry : resourceEntrys) {
                    // 资源业务子实体信息
                    DynamicObject deliverables = (DynamicObject) resourceEntry
                            .get("deliverables");
                    String datasource = deliverables.getString("datasource");
                    // 资源业务模板信息
                    DynamicObject datasourceid = deliverables.getDynamicObject("datasourceid");
                    // Defaults are audited and enabled, but both are replaced by the deliverable's
                    // own values, so a resource gets a task row only when its deliverable is
                    // audited and enabled.
                    String status = StatusEnum.AUDIT.getValue(); // 单据状态
                    String enable = EnableEnum.ENABLE.getValue();
                    if (deliverables != null) {
                        status = deliverables.getString("status");
                        enable = deliverables.getString("enable");
                    }
                    // 若单据status不为C 则跳过此次循环，继续创建下一个单据
                    if (!StringUtils.equals(StatusEnum.AUDIT.getValue(), status) || !StringUtils.equals(EnableEnum.ENABLE.getValue(), enable))
                        continue;

                    // The task row is created only after the status filter, so skipped resources
                    // leave no trace in the history.
                    DynamicObject subEntry = subentryentity_task.addNew();

                    subEntry.set("task_processhistory",
                            flowHistory.getPkValue());
                    subEntry.set("task_resourcetype", datasource);
                    subEntry.set("task_resource", resourceEntry.get("resource"));
                    subEntry.set("task_createdate", new Date());
                    subEntry.set("task_status", TaskStatusEnum.UNPROCESS.getValue());

                    String deliverablesnumber = resourceEntry
                            .getString("deliverablesnumber");
                    subEntry.set("deliverablesnumber", deliverablesnumber);// 任务序号
                    subEntry.set("deliverablesname", resourceEntry.get("deliverablesname"));// 任务名称
                    subEntry.set("deliverables", resourceEntry.get("deliverables"));// 业务数据

                    // replacePkID appends each referenced id from the resource's multi-basedata
                    // field to the task's field of the same name.
                    replacePkID(resourceEntry, subEntry, "depersonliable",
                            "depersonliable");// 交付资源责任人

                    replacePkID(resourceEntry, subEntry, "deliableorg", "deliableorg");// 所属部门

                    subEntry.set("schedule", resourceEntry.get("schedule"));// 定时处理标签
                    subEntry.set("warningcycle",
                            resourceEntry.get("warningcycle"));// 预警周期
                    subEntry.set("overduecycle",
                            resourceEntry.get("overduecycle"));// 逾期周期
                    subEntry.set("seriousoverduecycle",
                            resourceEntry.get("seriousoverduecycle"));// 严重逾期
                    replacePkID(resourceEntry, subEntry, "waringuser",
                            "waringuser");// 预警人员

                    replacePkID(resourceEntry, subEntry, "overduecyuser",
                            "overduecyuser");// 逾期人员
                    replacePkID(resourceEntry, subEntry, "seriousoverdueuser",
                            "seriousoverdueuser");// 严重逾期人员

                    // Copies the serialized condition list and writes a comma-joined display text;
                    // see setConditionValue.
                    setConditionValue(subEntry, resourceEntry, "frontcondition");// 前置条件
                    setConditionValue(subEntry, resourceEntry, "aftercondition");// 后置条件

                    subEntry.set("recustomers", resourceEntry.get("recustomers"));// 通知单接收人

                    subEntry.set("remake", resourceEntry.get("remake"));// 备注

                    replacePkID(resourceEntry, subEntry, "superior",
                            "superior");// 上级主管

                    // 增加任务单数据来源，特征值等相关的
                    subEntry.set("datasource", deliverables.get("datasource"));
                    subEntry.set("datasourceid",
                            deliverables.get("datasourceid"));

                    boolean resourceControl = resourceEntry.getBoolean("control");
                    // The per-task control flag is stored on the task row as well as feeding the
                    // node flag below.
                    subEntry.set("task_control", resourceControl);

                    //设置任务进度
                    if (resourceControl) {
                        isControl = resourceControl;//设置受控标识
                        // The formula is split on ";" and the third part must parse as an integer.
                        // When the second part is "0", the total is one higher. Example: "a;0;3"
                        // gives progress "0/4", and "a;1;3" gives "0/3".
                        String formula = resourceEntry.getString("formula");
                        if (StringUtils.isNotBlank(formula)) {
                            String[] split = formula.split(";");
                            int value = Integer.parseInt(split[2]);
                            if("0".equals(split[1])){
                                value = value + 1;
                            }
                            subEntry.set("taskprogress", "0/".concat(Integer.toString(value)));
                        }
                    }

                    // 当前任务处理起止时间
                    BigDecimal nodecycle = dynamicObject.getBigDecimal("node_period");
                    subEntry.set("task_period", nodecycle);
                    if (BigDecimal.ZERO.compareTo(nodecycle) != 0) {
                        BigDecimal minutes = nodecycle.multiply(new BigDecimal("24")).multiply(new BigDecimal("60"));
                        subEntry.set("task_completedate", DateUtils.addMinutes(new Date(), minutes.intValue()));
                    }

                    // 设置任务所属角色
                    DynamicObjectCollection roles = resourceEntry.getDynamicObjectCollection("role");
                    DynamicObjectCollection task_roles = subEntry.getDynamicObjectCollection("task_role");
                    for (DynamicObject role : roles) {
                        DynamicObject task_role = task_roles.addNew();
                        task_role.set(2, role.get(2));
                    }
                    subEntry.set("task_role", task_roles);

                    // 任务处理方式
                    String dealType = resourceEntry.getString("dealtype");
                    subEntry.set("task_dealtype", dealType);
                    // Manual tasks create no submit parameters; getAutoSubmitParam only acts on
                    // the auto and cycle types.
                    if (!DealTypeEnum.MANUAL.getName().equals(dealType))
                        getAutoSubmitParam(flow, flowHistory, autoSubmitList, scheduleList, dynamicObject, resourceEntry, subEntry, dealType);

                    // 记录日志
                    writeLog(flowHistory.getString("number"), datasource, deliverablesnumber);

                    // A task-notice resource also gets a submitted notice and a process-resource
                    // record for each responsible person. It still falls through to the warning
                    // plan in the else branch below.
                    if ("phm_tasknotice".equals(datasource)) {
                        // 任务与完成确认单生成业务流程单据
                        creatTaskNotieFlow(resourceEntry, flow, dynamicObject, flowHistory,
                                sign, "tasknotice");

                    }

                    // Eigenvalue resources are checked against their source table at once.
                    // isCompleteEigenvalue may already close the task row and set its progress to
                    // full.
                    if ("phm_eigenvalue".equals(datasource)) {
                        if (!isCompleteEigenvalue(subEntry, deliverables)) {//判断特征值是否完成，完成不用创建预警调度计划
                            // A pending eigenvalue means the node cannot have finished yet, so the
                            // completion check after saving is skipped.
                            ischeckStatus = false;
                            // 创建特征值类任务状态通知单
                            Object tasknoticeId = creatTaskNotieFlow(resourceEntry, flow, dynamicObject, flowHistory,
                                    sign, "eigenvalues");

                            // 创建特征值轮询调度作业及计划
                            creatSuheduByEigenvalue(dynamicObject, flowHistory, deliverablesnumber, tasknoticeId);

                            // Pending eigenvalue tasks also get the normal warning schedule, which
                            // activeEigenvaluePolling deletes once the value appears.
                            creatSuheduPlan(resourceEntry, dynamicObject, flowHistory,
                                    deliverablesnumber);//创建预警调度作业计划

                        } else {
                            // An eigenvalue already present gets a notice marked completed
                            // (taskstate "1") and no schedules.
                            creatTaskNotieFlow(resourceEntry, flow, dynamicObject, flowHistory,
                                    sign, "eigenvalue");
                        }
                    } else {
                        // Every non-eigenvalue resource gets a warning schedule, and the node is
                        // not checked for completion during this activation.
                        ischeckStatus = false;
                        creatSuheduPlan(resourceEntry, dynamicObject, flowHistory,
                                deliverablesnumber);//创建预警调度计划
                    }
                }
                // 如果当前节点不受控 则当前节点完成
                if (!isControl) {
                    // A node without controlled tasks is completed, whatever status was set before
                    // the loop.
                    dynamicObject.set("node_status",
                            RunningState.COMPLETED.getValue());
                }
                // 设置节点是否受控
                dynamicObject.set("node_iscontrol", isControl);
                // Saved before the completion query, because ProcessQueryUtil.queryNodeFinish
                // reads the stored task rows, not this in-memory copy.
                SaveServiceHelper.saveOperate("phm_process_history",
                        new DynamicObject[]{flowHistory},
                        OperateOption.create());

                // Reached with true only when the node has no enabled resources, or when every
                // enabled resource was an eigenvalue found complete.
                if (ischeckStatus) {// 是需要判断节点是否完成的任务
                    // 查询节点是否完成 完成则关闭节点，关闭流程
                    long entryId = dynamicObject.getLong("id"); // entry
                    // The node entry id is the key for both the finish query and the status
                    // update.
                    boolean isFinish = ProcessQueryUtil
                            .queryNodeFinish(entryId);
                    if (isFinish) {
                        ProcessUpdateUtil.updateNodeStatusByNodeEntryId(entryId,
                                RunningState.COMPLETED.getValue());
                        // 检查是否所有节点都已经完成，如果完成，修改本体流程运行状态
                        ProcessUpdateUtil.processFinish(Long.parseLong(historyId));

                    }
                }
                // Auto and cycle resources are dispatched once the history is saved, as in addDatasToHistory.
                dealAutoSubmitResource(autoSubmitList, scheduleList);

                // 创建作业计划
                List<FlowNode> childNode = new ArrayList<>(8);// 存放当前节点的子节点
                // Collects the tree children of the activated node; these are the nodes that get
                // jobs and schedules next.
                FlowUtils.getChildNode(rootNode, nodeId, childNode);
                List<String> list = new ArrayList<>(8);// 存放当前节点的子节点的id
                for (FlowNode flowNode : childNode) {
                    list.add(flowNode.getId());
                }
                // Maps each child id to its node name, looked up in nodesMap.
                Map<String, String> nodeName = FlowUtils.getNodeName(list, nodesMap);// 存放当前节点的子节点的ID和name

                // 手动调整时间另作处理
                if ("1".equals(sign)) {
                    // 从流程历史获取调整后时间的nodesMap
                    String serializedNodesMap = flowHistory.getString("satrnewdate_tag");
                    // With sign "1" the map is replaced by the one creatHistory serialized into
                    // the history. That map carries the dates shifted by changeDateByManual, so
                    // the children's schedules follow the shifted plan rather than the stored
                    // definition dates.
                    nodesMap = SerializationUtils.deSerializeFromBase64(serializedNodesMap);
                }
                // Creates the job and schedule for each child node from the chosen map.
                ScheduleUtils.createNodeJobAndSchedule(flow, nodeName
                        , nodesMap, flowHistory);//创建流程节点作业和流程节点作业调度
            }
        }
    }


    /**
     * Decides whether an eigenvalue deliverable is complete by reading its configured table and
     * field on the PHM database route. On completion it also updates the given task row in memory;
     * callers must save the history themselves.
     */
    public static boolean isCompleteEigenvalue(DynamicObject subEntry, DynamicObject deliverables) {
        // 查询特征值是否有值
        String table = deliverables.getString("table");//来源表
        String filed = deliverables.getString("field");//来源字段

        boolean isCompelete = true;
        String value = null;
        // A table missing on the route counts as not complete, and no query is run.
        if (DB.exitsTable(CommonConsts.ROUTE_PHM, table)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("select ");
            // Selects the field from every row of the table with no filter; the first non-null
            // value found decides.
            stringBuilder.append(filed).append(" from ").append(table);

            // try-with-resources closes the DataSet even when reading a row throws.
            try (DataSet dataSet = DB.queryDataSet("activeFlowNode", CommonConsts.ROUTE_PHM, stringBuilder.toString())) {
                Iterator iterator = dataSet.iterator();
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    value = row.getString(filed);
                    // Stops at the first non-null value; rows holding null in the field are passed
                    // over.
                    if (value != null) break;
                }
            }
            // Complete means non-null, non-empty and not the string "0". Example: "1" or "ok"
            // completes the task, while "" or "0" does not.
            if (value != null && !value.isEmpty() && !"0".equals(value)) {
                // A task already in a warning, overdue or seriously overdue state keeps that
                // status; any other status, including none, becomes CLOSED.
                List<String> statusList = Lists.newArrayList(TaskStatusEnum.WARN.getValue(), TaskStatusEnum.OVERDUE.getValue(), TaskStatusEnum.SEROVERDUE.getValue());
                String task_status = subEntry.getString("task_status");
                if (task_status == null || !statusList.contains(task_status)) {
                    subEntry.set("task_status",TaskStatusEnum.CLOSED.getValue());
                }
                // Progress "done/total" is set to "total/total". Example: "0/4" becomes "4/4". The
                // part after "/" must parse as an integer.
                String formula = subEntry.getString("taskprogress");
                if (StringUtils.isNotBlank(formula)) {
                    String[] split = formula.split("/");
                    int num = Integer.parseInt(split[1]);
                    subEntry.set("taskprogress",num + "/" +num);
                }
            } else {
                // Covers null, empty and "0" values; the task row is left unchanged.
                isCompelete = false;
            }
        } else {
            isCompelete = false;
        }
        return isCompelete;
    }

    /**
     * 生成流程实例的资源信息
     */
    private static void creatProcessResources(DynamicObject datasourceid, String datasource,
                                              DynamicObject flowHistory_node, DynamicObject flowHistory, String deliverablesnumber,
                                              DynamicObjectCollection roles) {
        // 生成工作流单据人工任务信息
        DynamicObject dynamicObject_resource = BusinessDataServiceHelper.newDynamicObject("phm_process_resources");
        dynamicObject_resource.set("resource_type", datasource);
        dynamicObject_resource.set("resource_number", datasourceid);

        // Only eigenvalue notices have judge set in creatTaskNotieFlow, so those resources start
        // audited, while task-notice resources start with status "A".
        Object judge = datasourceid.get("judge");
        if (judge != null && !judge.toString().isEmpty()) {
            dynamicObject_resource.set("resource_status", StatusEnum.AUDIT.getValue());
        } else {
            dynamicObject_resource.set("resource_status", "A");
        }
        // The notice's task person becomes the modifier. getTaskCompletePerson later matches
        // audited resources by this field to leave finished people out of warning notices.
        dynamicObject_resource.set("resource_modifier", datasourceid.get("taskperson"));
        dynamicObject_resource.set("resource_modifytime", new Date());

        // Links the record to the history node entry and the history, which getTaskCompletePerson
        // filters on along with the task number.
        dynamicObject_resource.set("entry_node", flowHistory_node);

        dynamicObject_resource.set("resource_processhistory", flowHistory);
        dynamicObject_resource.set("resource_dealtype", DealTypeEnum.MANUAL.getName());
        dynamicObject_resource.set("resource_datatype", datasource);
        dynamicObject_resource.set("resource_data", datasourceid);
        dynamicObject_resource.set("number", deliverablesnumber);

        // 人工任务校验添加角色新增
        Object[] ob = new Object[roles.size()];
        int i = 0;
        for (DynamicObject muDynamicObject : roles) {
            ob[i] = muDynamicObject.get(2);
            i++;
        }
        dynamicObject_resource.set("resource_role", ob);

        // A plain save: no submit operation runs for the resource record.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject_resource});

        // The log line is "historyNumber:taskNumber:ProcessResources" followed by a newline.
        writeLog(flowHistory.getString("number"), deliverablesnumber + ":ProcessResources");
    }

    /**
     * 创建预警调度作业及计划<br>
     * 周期性作业<br>
     * 预警
     *
     * @param resourceEntry       资源信息
     * @param dynamicObject_node
     * @param flowHistory
     * @param deliverablesnumber
     */
    public static void creatSuheduPlan(DynamicObject resourceEntry, DynamicObject dynamicObject_node,
                                       DynamicObject flowHistory, String deliverablesnumber) {
        // The schedule is built in a new transaction, separate from the caller's. An exception
        // marks only this transaction for rollback and is logged, not rethrown, so node activation
        // goes on.
        try (TXHandle th = TX.requiresNew()) {
            try {
                // "warning" is the first level of the warning chain; creatTaskWarnBill schedules
                // "overdue" and then "seriousoverdue" as each level fires.
                String type = "warning";
                String number = flowHistory.getString("number");//流程历史编码
                // 创建预警作业调度
                OperationResult result =
                        ScheduleUtils.creatJobPlan(dynamicObject_node, type, flowHistory, deliverablesnumber);
                // The job id is the first successful primary key. An empty result logs an error
                // and stops before a plan is made.
                List<Object> pkId = result.getSuccessPkIds();
                if (pkId == null || pkId.size() == 0) {
                    log.error("启动失败，未生成预警调度作业。");
                    return;
                }
                String jobId = pkId.get(0).toString();
                // The plan is attached to the job just created; the history number is passed along
                // for naming.
                result = ScheduleUtils.creatSuheduPlan(jobId, resourceEntry,
                        dynamicObject_node, type, number);
                if (result.getSuccessPkIds() == null || result.getSuccessPkIds().size() == 0) {
                    log.error("启动失败，未生成预警调度计划。");
                    return;
                }
            } catch (Exception e) {
                th.markRollback();

                log.error(e.getMessage());
            }
        }

    }


    /**
     * 在节点信息中创建Job，并产生Plan;<br>
     * 特征值轮询 调度作业 轮询周期
     *
     * @param flow_node
     * @param flowHistory
     * @param deliverablesnumber
     * @param tasknoticeId
     */
    public static void creatSuheduByEigenvalue(DynamicObject flow_node,
                                               DynamicObject flowHistory, String deliverablesnumber,
                                               Object tasknoticeId) {

        // The polling job carries the notice id, so each poll can update that notice through
        // activeEigenvaluePolling.
        OperationResult result = ScheduleUtils.creatJobByEigenvalue(flow_node,
                flowHistory, deliverablesnumber, tasknoticeId);
        List<Object> pkId = result.getSuccessPkIds();
        if (pkId == null || pkId.size() == 0) {
            log.error("启动失败，未生成特征值轮询调度作业。");
            return;
        }
        // Like creatSuheduPlan, the first successful key is taken as the job id; without one no
        // plan is attempted.
        String jobId = pkId.get(0).toString();

        String nodeId = flow_node.getString("nodeId");//节点id
        // Unlike creatSuheduPlan, no transaction wraps these calls, so a failure here propagates
        // to the caller.
        result = ScheduleUtils.creatSuheduByEigenvalue(jobId,
                flowHistory, deliverablesnumber);

        if (result.getSuccessPkIds() == null || result.getSuccessPkIds().size() == 0) {
            log.error("启动失败，未生成特征值轮询调度计划。");
            return;
        }

    }

    /**
     * 节点下任务的交付资源有特征值字段 创建工作流单据<br>
     * 1:已完成 2：未完成<br>
     *
     * @param dynamicObject_node
     * @param flowHistory_node
     * @param flowHistory
     * @param sign               流程的激活类型
     * @param bill               任务与完成确认单、特征值 单据类型
     * @return 返回值id
     */
    public static Object creatTaskNotieFlow(DynamicObject dynamicObject_node, DynamicObject flow,
                                            DynamicObject flowHistory_node, DynamicObject flowHistory, String sign, String bill) {

        // 通知单对象为任务负责人，多条记录
        DynamicObjectCollection depersonliable = dynamicObject_node.getDynamicObjectCollection("depersonliable");

        DynamicObject deliverables = (DynamicObject) dynamicObject_node
                .get("deliverables");
        // The deliverable's data source decides below whether a process-resource record is written
        // and which type it carries.
        String datasource = deliverables.getString("datasource");

        writeLog(flowHistory.getString("number"), depersonliable.toString());

        // Every responsible person gets a notice; the first saved notice's id is returned.
        Object tasknoticeId = null;
        for (DynamicObject dynamicObject_p : depersonliable) {
            // Each person gets a separate notice with its own number from the code rule.
            DynamicObject dynamicObject_notice = BusinessDataServiceHelper.newDynamicObject("phm_tasknotice");
            // 获取单据编号
            String codeRule = getCodeRule("phm_tasknotice");
            dynamicObject_notice.set("number", codeRule);

            // The responsible person's id is read from the multi-basedata row's fbasedataid_id
            // property.
            dynamicObject_notice.set("taskperson", dynamicObject_p.get("fbasedataid_id"));

            // The flow's milepost must be set; its project and its responsible user are copied
            // onto the notice.
            dynamicObject_notice.set("project", flow.getDynamicObject("milepost").get("project"));// 项目名称
            dynamicObject_notice.set("milepoststage", flowHistory_node.get("stage"));// 里程碑阶段
            dynamicObject_notice.set("milepostperson", flow.getDynamicObject("milepost").get("userliable"));// 里程碑负责人
            dynamicObject_notice.set("processname", flow.get("name"));// 流程名称
            // Appends every flow leader id to the notice's process-person field.
            replacePkID(flow, dynamicObject_notice, "processperson", "flowleader");// 流程负责人

            dynamicObject_notice.set("nodename", flowHistory_node.get("node_name"));// 当前【节点】
            dynamicObject_notice.set("nodeperson", flowHistory_node.get("personliables"));// 当前【节点】责任人
            dynamicObject_notice.set("explain", flow.get("remark"));//流程说明

            // 节点计划开始和结束时间
            dynamicObject_notice.set("begintime", flowHistory_node.get("planbegintime"));
            dynamicObject_notice.set("endtime", flowHistory_node.get("planendtime"));
            // The node's actual start time; activeFlowNode sets it to the activation time before
            // calling here.
            dynamicObject_notice.set("actualtime", flowHistory_node.get("node_createtime"));
            dynamicObject_notice.set("nowtime", new Date());


            dynamicObject_notice.set("startype", sign);// 流程激活类型
            // The default name is used for the "tasknotice" bill; both eigenvalue bills overwrite
            // it with the monitoring-notice name and a judge text.
            dynamicObject_notice.set("name", ResManager.loadKDString("任务通知与完成确认单", "FlowActiveUtil_0", "mmc-phm-common", new Object[0]));

            if ("eigenvalues".equals(bill)) {
                dynamicObject_notice.set("name", ResManager.loadKDString("监控类任务状态通知单", "FlowActiveUtil_1", "mmc-phm-common", new Object[0]));
                dynamicObject_notice.set("judge", ResManager.loadKDString("查询到的值为“1”表示完成，为其他值表示未完成。", "FlowActiveUtil_2", "mmc-phm-common", new Object[0]));

                // "2" marks a pending eigenvalue notice; updateCompeleteState later changes only
                // notices in state "2" to "1".
                dynamicObject_notice.set("taskstate", "2");// 任务状态，于预警状态比较
            } else if ("eigenvalue".equals(bill)) {
                dynamicObject_notice.set("name", ResManager.loadKDString("监控类任务状态通知单", "FlowActiveUtil_1", "mmc-phm-common", new Object[0]));
                dynamicObject_notice.set("judge", ResManager.loadKDString("查询到的值为“1”表示完成，为其他值表示未完成。", "FlowActiveUtil_2", "mmc-phm-common", new Object[0]));

                // Already-complete eigenvalues get state "1" at creation, so the polling update
                // never applies to them.
                dynamicObject_notice.set("taskstate", "1");
            }

            dynamicObject_notice.set("processhistory", flowHistory);// 流程编号
            dynamicObject_notice.set("nodeid", flowHistory_node.getString("nodeid"));// 节点编号

            String number = dynamicObject_node.getString("deliverablesnumber");
            dynamicObject_notice.set("taskame", dynamicObject_node.get("deliverablesname"));
            dynamicObject_notice.set("entry_task", number);// 设置交付任务编号

            // 当前运行时间
            BigDecimal runtime = null;
            // Elapsed days since the planned start, truncated to one decimal by calcRuntime; it
            // stays null when there is no planned begin time.
            if (flowHistory_node.get("planbegintime") != null) {
                runtime = calcRuntime(flowHistory_node.getDate("planbegintime"), new Date());
            }
            dynamicObject_notice.set("lenthtime", runtime);

            long currUserId = dynamicObject_p.getLong("fbasedataid_id");
            dynamicObject_notice.set("dealperson", currUserId);//任务处理人
            // The user's main organization restricts the superior lookup to the user's
            // non-part-time position in that department.
            long userMainOrgId = UserServiceHelper.getUserMainOrgId(currUserId);

            List<Long> userMainOrgIds = new ArrayList<>(8);
            List<Long> userIds = new ArrayList<>(8);
            userMainOrgIds.add(userMainOrgId);
            userIds.add(currUserId);
            Map<Long, Long> userDirector = getUserDirector(userMainOrgIds, userIds);//根据任务处理人查询上级主管
            // A user with no superior found is absent from the map, so superleader is set to null.
            dynamicObject_notice.set("superleader", userDirector.get(currUserId));//上级主管

            dynamicObject_notice.set("projectmanager", flow.getDynamicObject("milepost").get("userliable"));//项目经理
            dynamicObject_notice.set("fronttask", dynamicObject_node.get("frontcondition"));//前置条件
            dynamicObject_notice.set("aftertask", dynamicObject_node.get("aftercondition"));//后置条件
            dynamicObject_notice.set("tasktiptime", new Date());

            // Eigenvalue sources are recorded as phm_tasknotice in the process-resource record,
            // since the record points at the notice.
            if ("phm_eigenvalue".equals(datasource)) {
                datasource = "phm_tasknotice";
            }

            // Task notices go through submit. Both eigenvalue bills are pre-set to audited and
            // only saved.
            String operationKey = "submit";//单据的操作 任务通知单提交，特征值类通知单保存
            if (!"tasknotice".equals(bill)) {
                dynamicObject_notice.set("status", StatusEnum.AUDIT.getValue());
                operationKey = "save";
            }

            OperationResult operationResult = OperationServiceHelper.executeOperate(operationKey,
                    "phm_tasknotice",
                    new DynamicObject[]{dynamicObject_notice}, OperateOption.create());

            // 记录日志
            String name = dynamicObject_p.getDynamicObject("fbasedataid").getString("name");
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            writeLog(flowHistory.getString("number"), number, "phm_tasknotice:" + codeRule, "taskperson:" + name);
            // 交付资源信息保存到流程资源和特征值下，临时数据单据除外
            if (successPkIds.size() != 0 && !"phm_billtemp".equals(datasource)) {
                DynamicObjectCollection roles = dynamicObject_node.getDynamicObjectCollection("role");//流程实例子表 角色
                creatProcessResources(dynamicObject_notice, datasource, flowHistory_node, flowHistory, number, roles);
                // Only the first successful notice id is kept, so with several responsible persons
                // the polling job follows the first saved notice.
                if (tasknoticeId == null) {
                    tasknoticeId = successPkIds.get(0);
                }
            }
        }
        return tasknoticeId;
    }

    /**
     * Builds "hisNum:" then each message followed by a newline and logs it at info level. Example:
     * writeLog("H1", "a", "b") logs "H1:a\nb\n".
     */
    public static void writeLog(String hisNum, String... messages) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(hisNum).append(":");
        for (String message : messages) {
            stringBuilder.append(message).append("\n");
        }
        log.info(stringBuilder.toString());//添加 流程历史number
    }

    private static BigDecimal calcRuntime(Date startDate, Date endDate) {
        // (end − start) / 86,400,000, rounded toward zero to one decimal. Example: 36 hours
        // (129,600,000 ms) gives 1.5, and 30 hours gives 1.2 instead of 1.25.
        return new BigDecimal(String.valueOf(endDate.getTime())).subtract(new BigDecimal(String.valueOf(startDate.getTime()))).divide(ONE_DAY, 1, BigDecimal.ROUND_DOWN);
    }

    private static String getCodeRule(String entityName) {
        // A blank object of the entity is passed to the code rule service together with the
        // current organization id; the service returns the next number.
        DynamicObject dynamicObject = ORM.create().newDynamicObject(entityName);
        return CodeRuleServiceHelper.getNumber(entityName, dynamicObject,
                String.valueOf(RequestContext.get().getOrgId()));
    }

    /**
     * 保存此次特征值轮询的结果<br>
     * 更新单据状态<br>
     * 特征值已有值时，完成当前任务并删除轮询
     *
     * @param historyId          工作流历史编号id
     * @param nodeId             当前节点id
     * @param deliverablesnumber 交付任务序号
     */
    public static void activeEigenvaluePolling(long historyId, String nodeId,
                                               String deliverablesnumber, Object tasknoticeId) {
        // 需要清除此次轮询任务与调度计划
        DynamicObject flowHistory = BusinessDataServiceHelper.loadSingle(historyId, "phm_process_history");
        // The history is loaded once; the eigenvalue check updates its task rows in memory, and
        // the history is saved only when a task is completed.
        String startype = flowHistory.getString("startype");
        String number = flowHistory.getString("number");

        DynamicObjectCollection entryentity = flowHistory
                .getDynamicObjectCollection("entryentity");

        // Set once any matching task is found complete; the polling and warning schedules are
        // deleted only then.
        Boolean isDelete = false;// 当任务完成后，会删除轮询，删除成功变为true
        for (DynamicObject dynamicObject_node : entryentity) {
            // Finds the node named by the callback, then the task inside it with the same task
            // number.
            if (nodeId.equals(dynamicObject_node.getString("nodeid"))) {
                DynamicObjectCollection subentryentity_task = dynamicObject_node
                        .getDynamicObjectCollection("subentryentity_task");
                for (DynamicObject dynamicObject_task : subentryentity_task) {
                    if (deliverablesnumber
                            .equals(dynamicObject_task
                                    .getString("deliverablesnumber"))) {
                        // The node entry id, needed for the finish check after the save.
                        long entryId = dynamicObject_node.getLong("id");

                        // 查询特征值是否有值
                        DynamicObject deliverables = (DynamicObject) dynamicObject_task
                                .get("deliverables");
                        // Not complete yet: nothing is saved and the schedules stay, so the next
                        // poll repeats this check.
                        if (isCompleteEigenvalue(dynamicObject_task, deliverables)) {
                            // The closed task is saved first: queryNodeFinish reads the stored rows.
                            SaveServiceHelper.save(new DynamicObject[]{flowHistory});
                            // Moves the notice from pending ("2") to completed ("1"); notices in
                            // any other state are left as they are.
                            updateCompeleteState(tasknoticeId);
                            isDelete = true;
                            // 判断节点是否已经完成
                            boolean isFinish = ProcessQueryUtil
                                    .queryNodeFinish(entryId);
                            if (isFinish) {
                                ProcessUpdateUtil.updateNodeStatusByNodeEntryId(entryId,
                                        RunningState.COMPLETED.getValue());
                                // 若是最后一个节点 则流程状态改为已关闭
                                ProcessUpdateUtil.processFinish(historyId);
                            }
                        }
                    }
                }
            }
        }

        // Deleting both the polling schedule and the warning schedule keeps a completed eigenvalue
        // task from raising further warnings.
        if (isDelete) {
            ScheduleUtils.deleteEigenvaluePollingSchedule(number, deliverablesnumber);// 删除特征值轮询作业计划与作业
            ScheduleUtils.deleteSuheduPlan(historyId, deliverablesnumber);//删除生成的预警调度计划(任务编号)
        }
    }

    private static void updateCompeleteState(Object resourceId) {
        // The notice is loaded by its primary key; a missing notice leaves nothing to update.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(resourceId, "phm_tasknotice");
        if (task == null) {
            return;
        }
        String status = task.getString("taskstate");
        // Only a pending notice is changed, so a repeated poll does not save the same notice
        // twice.
        if ("2".equals(status)) {
            task.set("taskstate", "1");
            SaveServiceHelper.update(task);
        }
    }

    /**
     * 激活流程
     *
     * @param flowId 流程定义 id
     * @param sign   启动标签
     */
    public static void activeFlow(long flowId, String sign) {
        // 获取流程定义信息
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId,
                PHM_FLOW_DEFINE);

        // A blank flow configuration stops activation before any history is created.
        String flowConfig = flow.getString(FLOWCONF);
        if (StringUtils.isBlank(flowConfig)) {
            return;
        }
        // 获取节点配置信息与资源配置信息
        DynamicObjectCollection flowNodeEntry = flow
                .getDynamicObjectCollection(FLOWNODEENTRY);
        // Built before the tree is parsed; removeNotExitNode then drops entries with no node in
        // the tree.
        Map<String, Map<String, Object>> nodesMap = getNodesMap(flowNodeEntry);// 全部构造节点与资源

        // 流程树
        FlowNode rootNode = FlowUtils.resolveFlowTree(flowConfig);
        // Without a parsed tree no history is created.
        if (rootNode == null) {
            return;
        }
        removeNotExitNode(nodesMap, rootNode);

        // 获取根节点下一分支节点ID
        List<String> nodeIdList = new ArrayList<>(8);
        // Collects the ids of the root's direct children, which are the nodes activated or
        // scheduled first.
        getCreatJobNode(nodeIdList, rootNode.getChildren(), rootNode.getChildren().size());
        Map<String, String> runNodeIds = FlowUtils.getNodeName(nodeIdList, nodesMap); //根据Id 获取节点名称

        // The validation time is both the anchor for the date shift and the time a first node's
        // begin date must match to start at once.
        Date validated_time = flow.getDate("validated_time");//流程动态验证时间
        // 根据验证时间手动调整节点时间
        changeDateByManual(nodesMap, validated_time, flow);

        // 生成流程历史信息，子流程编号为0
        Object history = creatHistory(flow, nodesMap, 0, sign);
        // The id is kept as a string because activeFlowNode loads the history with it and parses
        // it for processFinish.
        String historyId = ((DynamicObject) history).getString("id");

        for (Entry<String, Map<String, Object>> mapEntry : nodesMap.entrySet()) {
            String key = mapEntry.getKey();
            // 若该节点是根节点 则激活

            if (nodeIdList.contains(key)) {

                Map<String, Object> value = mapEntry.getValue();
                DynamicObject flownodeDyn = (DynamicObject) value.get(FLOWNODEENTRY);
                // 获取流程开始时间
                Date beginDate = flownodeDyn.getDate("begindate");

                // 判断流程开始时间是否与验证时间相等 ：是，则直接激活
                if (beginDate.equals(validated_time)) {

                    // Activated with sign "1", so activeFlowNode schedules the node's children
                    // from the shifted map stored in the history.
                    activeFlowNode(flow.getLong("id"), key, "1", historyId);// 激活初始节点
                    // Removed so the job-creation call below does not also schedule a node that is
                    // already running.
                    runNodeIds.remove(key);//更新作业的时候，需要知道作业名称，故不从历史获取节点，而从节点Map获取
                }
            }

        }



        // Each first-level node not activated above gets its job and schedule, built from the
        // shifted map.
        ScheduleUtils.createNodeJobAndSchedule(flow, runNodeIds
                , nodesMap, history);

    }


    /**
     * A second activation path: running and already-finished nodes are worked out up front, and
     * addDatasToHistory builds all tasks in one pass instead of calling activeFlowNode per node.
     */
    public static void activeFlow_old(long flowId, String sign) {
        // 获取流程定义信息
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId,
                PHM_FLOW_DEFINE);

        String flowConfig = flow.getString(FLOWCONF);
        if (StringUtils.isBlank(flowConfig)) {
            return;
        }
        // 获取节点配置信息与资源配置信息
        DynamicObjectCollection flowNodeEntry = flow
                .getDynamicObjectCollection(FLOWNODEENTRY);
        // Unlike activeFlow, this path does not prune the map with removeNotExitNode, so every
        // definition node entry reaches the history.
        Map<String, Map<String, Object>> nodesMap = getNodesMap(flowNodeEntry);

        // 流程树
        FlowNode rootNode = FlowUtils.resolveFlowTree(flowConfig);
        if (rootNode == null) {
            return;
        }
        // 获取运行节点ID和已完成节点ID
        List<String> runNodeIds = new ArrayList<>(8);
        List<String> finishNodeIds = new ArrayList<>(8);
        // Walks down from the root's children: resource-less nodes count as finished and their
        // children are searched in turn.
        addRunNodeId(runNodeIds, finishNodeIds, nodesMap,
                rootNode.getChildren(), rootNode.getChildren().size());

        // 生成流程历史信息，子流程编号为0 //增加节点id
        addDatasToHistory(flow, runNodeIds, finishNodeIds, nodesMap, 0, sign);

    }


    /**
     * 组建节点设置Map
     */
    public static Map<String, Map<String, Object>> getNodesMap(
            DynamicObjectCollection flowNodeEntry) {
        // HashMap order is unspecified, so callers that iterate this map do not see definition
        // order. A repeated nodeid keeps the last entry.
        Map<String, Map<String, Object>> nodesMap = new HashMap<>(8);
        if (flowNodeEntry.size() == 0) {
            return nodesMap;
        }
        for (DynamicObject entry : flowNodeEntry) {
            String nodeId = (String) entry.get("nodeid");
            DynamicObjectCollection resourceEntrys = entry
                    .getDynamicObjectCollection("resourcesubentryentity");
            DynamicObjectCollection flowSubEntrys = entry
                    .getDynamicObjectCollection("flowsubentryentity");
            // 原有数据放到map中
            Map<String, Object> entrysMap = new HashMap<>(8);
            // The three values are stored under fixed keys; other methods read them back by these
            // same keys.
            entrysMap.put(FLOWNODEENTRY, entry);
            entrysMap.put("resourcesubentryentity", resourceEntrys);
            entrysMap.put("flowsubentryentity", flowSubEntrys);
            nodesMap.put(nodeId, entrysMap);
        }
        return nodesMap;
    }

    /**
     * 收集需要创建作业的节点ID
     *
     * @param runNodeIds
     * @param nodes
     * @param runCounts
     */
    public static void getCreatJobNode(List<String> runNodeIds, List<FlowNode> nodes,
                                       int runCounts) {
        // Adds each given node's id to runNodeIds in list order; a null or empty list adds
        // nothing.
        List<FlowNode> nextNodes = new ArrayList<>(8);

        // 分支空节点不做处理
        if (nodes == null || nodes.size() == 0) {
            return;
        }

        for (FlowNode node : nodes) {
            String nodeId = node.getId();
            runNodeIds.add(nodeId);
        }

        // 判断若runNodeIds的数量不等于最新运行节点数量，则继续寻找
        if (runNodeIds.size() != runCounts) {
            getCreatJobNode(runNodeIds, nextNodes, runCounts);
        }
    }


    /**
     * 获取该阶段下，流程运行节点和已完成节点
     *
     * @param runNodeIds
     * @param finishNodeIds
     * @param nodesMap
     * @param nodes
     * @param runCounts
     */
    public static void addRunNodeId(List<String> runNodeIds,
                                    List<String> finishNodeIds,
                                    Map<String, Map<String, Object>> nodesMap, List<FlowNode> nodes,
                                    int runCounts) {
        // Sorts nodes into running (with resources) and finished (no resources, so control passes
        // on to their children). runCounts is the number of running nodes expected, raised by
        // children − 1 for every pass-through node that has more than one child.
        List<FlowNode> nextNodes = new ArrayList<>(8);

        // 分支空节点不做处理
        if (nodes == null || nodes.size() == 0) {
            return;
        }

        // 查找节点中是否存在资源节点，不存在资源则此节点直接运行完成，继续向下传递执行
        for (FlowNode node : nodes) {
            String nodeId = node.getId();
            // Every tree node must be present in nodesMap, because the resource lookup is not
            // null-checked.
            Map<String, Object> entrysMap = nodesMap.get(nodeId);
            DynamicObjectCollection resourceEntrys = (DynamicObjectCollection) entrysMap
                    .get("resourcesubentryentity");
            if (resourceEntrys == null || resourceEntrys.size() == 0) {
                finishNodeIds.add(nodeId);//存放已完成的节点id
                // 更新运行节点数--若此节点存在子节点，则更新节点数
                int newRunCounts = node.getChildren().size() - 1;
                if (newRunCounts > 0) {
                    runCounts = runCounts + newRunCounts;
                }
                // 继续寻找node的下级节点
                addRunNodeId(runNodeIds, finishNodeIds, nodesMap, node.getChildren(),
                        runCounts);
            } else {
                runNodeIds.add(nodeId);
            }
        }

        // 判断若runNodeIds的数量不等于最新运行节点数量，则继续寻找资源
        if (runNodeIds.size() != runCounts) {
            addRunNodeId(runNodeIds, finishNodeIds, nodesMap, nextNodes,
                    runCounts);
        }
    }

    /**
     * 在流程历史中创建流程信息，若流程历史已存在，则在已有历史上更新
     */
    public static Object creatHistory(DynamicObject flow, Map<String, Map<String, Object>> nodesMap,
                                      long parentProcessId, String sign) {
        // 根据版本号规则形成历史编码
        DynamicObject versionRule = BusinessDataServiceHelper.loadSingle(flow.get("versionrule_id"), "phm_versionrule");
        String number = VersionRuleUtils.getNumber(versionRule);

        DynamicObject flowHistory = null;

        // 判断是否存在流程历史
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("phm_process_history", "id", new QFilter[]{
                new QFilter("number", "=", number)
        });
        if (dynamicObject != null) {
            flowHistory = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), "phm_process_history");
        } else {
            flowHistory = new DynamicObject(EntityMetadataCache.getDataEntityType("phm_process_history"),
                    ID.genLongId());
        }

        flowHistory.set("parentid", parentProcessId);// 父流程历史是0
        flowHistory.set("flowdefine", flow);// 流程定义
        flowHistory.set("number", number);
        // The map is serialized after any date shift; activeFlowNode reads it back when called
        // with sign "1".
        flowHistory.set("satrnewdate_tag", SerializationUtils.serializeToBase64(nodesMap));// 序列化保存调整后的节点
        flowHistory.set("status", RunningState.RUNNING.getValue());// 运行中
        // Set on every call, so a reused history gets a new creation time.
        flowHistory.set("createtime", new Date()); //开始时间不能修改
        // 使用里程碑
        flowHistory.set("milepost", flow.get("milepost"));
        // 开始类型
        flowHistory.set("startype", sign);
        // 流程数据处理
        flowHistory.set("data_tag", flow.get("sysflowconf_tag"));

        // 流程的节点之间关系

        // 获取子节点信息
        Map<String, List<String>> childRelations = FlowUtils
                .getChildRelations(flow.getString(FLOWCONF));

        // 获取父节点信息
        Map<String, List<String>> parentRelations = FlowUtils
                .getParentRelations(flow.getString(FLOWCONF));

        Iterator<Entry<String, Map<String, Object>>> iterator = nodesMap
                .entrySet().iterator();

        // 节点编码数量
        long[] entryIds = ID.genLongIds(nodesMap.size());
        int cyclicCount = -1;

        while (iterator.hasNext()) {
            cyclicCount++;
            Entry<String, Map<String, Object>> mapEntry = iterator.next();
            String nodeId = mapEntry.getKey();

            Map<String, Object> nodeMap = mapEntry.getValue();
            // A null entry is skipped, but its pre-generated id slot is still used up.
            if (nodeMap == null) {
                continue;
            }

            // 获取动态表信息并保存
            DynamicObjectCollection entryentity = flowHistory
                    .getDynamicObjectCollection("entryentity");
            // Finds the entry with this nodeid or adds one; a reused entry keeps its task rows
            // until activeFlowNode clears them.
            DynamicObject entry = reuseOrAddNodeEntry(entryentity, nodeId, entryIds[cyclicCount]);

            DynamicObject nodeEntry = (DynamicObject) nodeMap.get(FLOWNODEENTRY);

            entry.set("nodeid", nodeId);
            entry.set("node_name", nodeEntry.get("nodename"));// 节点名称
            entry.set("node_status", "prepare");// deal 草稿 prepare--预备 processing--处理中
            // completed
            // interrupt
            entry.set("abnormalstatus", "3");

            entry.set("node_period", nodeEntry.get("nodecycle"));// 周期
            entry.set("stage", nodeEntry.get("stage"));
            entry.set("nodecomplete", nodeEntry.get("nodecomplete"));// 节点完成率

            entry.set("planbegintime", nodeEntry.get("begindate"));
            // Starts as the planned begin date; activeFlowNode overwrites it with the real
            // activation time.
            entry.set("node_createtime", nodeEntry.get("begindate"));// 节点启动时间
            entry.set("planendtime", nodeEntry.get("enddate"));
            entry.set("personliables", nodeEntry.get("personliable"));// 责任人
            entry.set("liableorgs", nodeEntry.get("liableorg"));// 责任组织

            // activeFlowNode resets this flag from the node's resources when it activates the
            // node.
            entry.set("node_iscontrol", true);// 设置节点默认都为受控节点，若节点下没有受控任务，则节点为直接完成节点

            List<String> nextNodeIds = childRelations.get(nodeId);
            if (nextNodeIds != null) {
                entry.set("nextnodeids", SerializationUtils.toJsonString(nextNodeIds));
            }
            List<String> preNodeIds = parentRelations.get(nodeId);
            if (preNodeIds != null) {
                entry.set("prenodeids", SerializationUtils.toJsonString(preNodeIds));
            }

            // 增加数据隔离字段
            entry.set("dataisolation", nodeEntry.get("nodedataisolation"));

        }
        // 保存流程历史和流程历史子实体
        SaveServiceHelper.saveOperate("phm_process_history",
                new DynamicObject[]{flowHistory}, OperateOption.create());

        // Returned as Object; activeFlow casts it back to DynamicObject to read the id.
        return flowHistory;

    }


    /**
     * A reused history keeps its node entry, which is updated in place; otherwise a new entry with
     * the given id is added.
     */
    private static DynamicObject reuseOrAddNodeEntry(DynamicObjectCollection entryentity, String nodeId, long newId) {
        // The first entry with a matching nodeid wins. The id is set only on new rows, so a reused
        // row keeps its id and its existing sub-rows.
        DynamicObject entry = entryentity.stream().filter(old -> nodeId.equals(old.getString("nodeid"))).findFirst().orElse(null);
        if (entry == null) {
            entry = entryentity.addNew();
            entry.set("id", newId);
        }
        return entry;
    }

    /**
     * 添加流程历史信息
     *
     * @param flow
     * @param runNodeIds
     * @param finishNodeIds
     * @param nodesMap
     * @param parentProcessId
     */
    public static void addDatasToHistory(DynamicObject flow,
                                         List<String> runNodeIds, List<String> finishNodeIds,
                                         Map<String, Map<String, Object>> nodesMap, long parentProcessId, String sign) {

        // 根据版本号规则产生历史编码
        DynamicObject versionRule = BusinessDataServiceHelper.loadSingle(flow.get("versionrule_id"),
                "phm_versionrule");
        // The history number comes from the flow's version rule; a history with the same number is
        // reused, as in creatHistory.
        String number = VersionRuleUtils.getNumber(versionRule);

        DynamicObject flowHistory = null;

        // 判断是否存在流程历史
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                "phm_process_history", "id",
                new QFilter[]{new QFilter("number", "=", number),});
        if (dynamicObject != null) {
            flowHistory = BusinessDataServiceHelper.loadSingle(
                    dynamicObject.get("id"), "phm_process_history");
        } else {
            flowHistory = new DynamicObject(EntityMetadataCache
                    .getDataEntityType("phm_process_history"), ID.genLongId());
        }


        flowHistory.set("parentid", parentProcessId);// 父流程历史是0
        flowHistory.set("flowdefine", flow);// 流程定义
        flowHistory.set("number", number);
        // One timestamp serves as the shift anchor, the history creation time and every task's
        // creation date.
        Date date_now = new Date();
        // 根据当前时间调整节点时间
        changeDateByManual(nodesMap, date_now, flow);

        flowHistory.set("status", RunningState.RUNNING.getValue());// 运行中
        flowHistory.set("createtime", date_now);
        // 使用里程碑
        flowHistory.set("milepost", flow.get("milepost"));
        // 启动类型
        flowHistory.set("startype", sign);
        // 流程数据处理
        flowHistory.set("data_tag", flow.get("sysflowconf_tag"));

        // 流程的节点之间关系

        // 获取子节点信息
        Map<String, List<String>> childRelations = FlowUtils
                .getChildRelations(flow.getString(FLOWCONF));

        // 获取父节点信息
        Map<String, List<String>> parentRelations = FlowUtils
                .getParentRelations(flow.getString(FLOWCONF));

        Iterator<Entry<String, Map<String, Object>>> iterator = nodesMap
                .entrySet().iterator();

        // 节点编码数量
        long[] entryIds = ID.genLongIds(nodesMap.size());

        // 初始化任务参数与调度参数
        List<AutoSubmitParam> autoSubmitList = new ArrayList<>();
        // Collected across all nodes and dispatched once after the history is saved.
        List<AutoSubmitScheduleParam> scheduleList = new ArrayList<>();

        int cyclicCount = -1;
        while (iterator.hasNext()) {
            cyclicCount++;
            Entry<String, Map<String, Object>> mapEntry = iterator.next();
            String nodeId = mapEntry.getKey();

            Map<String, Object> nodeMap = mapEntry.getValue();
            if (nodeMap == null) {
                continue;
            }

            boolean isControl = false;// 节点不是受控节点
            // 获取动态表信息并保存
            DynamicObjectCollection entryentity = flowHistory.getDynamicObjectCollection("entryentity");
            // Pre-generated ids are matched to map entries by loop position, as in creatHistory.
            DynamicObject entry = reuseOrAddNodeEntry(entryentity, nodeId, entryIds[cyclicCount]);

            DynamicObject nodeEntry = (DynamicObject) nodeMap.get(FLOWNODEENTRY);
            entry.set("nodeid", nodeId);
            entry.set("node_name", nodeEntry.get("nodename"));// 节点名称
            entry.set("node_status", "prepare");// deal 草稿 prepare--预备 processing--处理中// completed interrupt
            entry.set("abnormalstatus", "3");

            // Finished nodes from addRunNodeId have no resources, so they also reach the continue
            // below with completed status.
            if (finishNodeIds.contains(nodeId)) {// 已完成节点ID
                entry.set("node_status", RunningState.COMPLETED.getValue());
            }

            entry.set("node_period", nodeEntry.get("nodecycle"));// 周期

            entry.set("nodecomplete", nodeEntry.get("nodecomplete"));// 节点完成率

            entry.set("planbegintime", nodeEntry.get("begindate"));

            entry.set("planendtime", nodeEntry.get("enddate"));
            entry.set("personliables", nodeEntry.get("personliable"));// 责任人
            entry.set("liableorgs", nodeEntry.get("liableorg"));// 责任组织
            entry.set("stage", nodeEntry.get("stage"));//设置里程碑阶段值

            List<String> nextNodeIds = childRelations.get(nodeId);
            if (nextNodeIds != null) {
                entry.set("nextnodeids", SerializationUtils.toJsonString(nextNodeIds));
            }
            List<String> preNodeIds = parentRelations.get(nodeId);
            if (preNodeIds != null) {
                entry.set("prenodeids", SerializationUtils.toJsonString(preNodeIds));
            }

            // 增加数据隔离字段
            entry.set("dataisolation", nodeEntry.get("nodedataisolation"));

            // 判断节点下是否存在资源
            DynamicObjectCollection resourceEntrys = (DynamicObjectCollection) nodeMap
                    .get("resourcesubentryentity");
            // A node with no resources skips the control flag at the end, so its node_iscontrol is
            // not set in this pass.
            if (resourceEntrys == null || resourceEntrys.size() == 0) {//若此节点下无任务，则不设置受控标识
                continue;
            }

            // Only running nodes get task rows; the others only have their control flag set from
            // their resources.
            if (runNodeIds.contains(nodeId)) {// 若是运行节点，则创建资源
                entry.set("node_status", RunningState.RUNNING.getValue());
                entry.set("node_createtime", new Date());// 节点启动时间

                // 获取节点下的任务分录
                DynamicObjectCollection subentryentity_task = entry
                        .getDynamicObjectCollection("subentryentity_task");
                // A reused node entry gets its task rows anew.
                subentryentity_task.clear();
                for (DynamicObject resourceEntry : resourceEntrys) {
                    //resourceEntry:phm_flow_define中的节点下的资源分录
                    DynamicObject deliverables = (DynamicObject) resourceEntry
                            .get("deliverables");
                    String datasource = deliverables.getString("datasource");

                    // 资源业务模板信息
                    DynamicObject datasourceid = deliverables.getDynamicObject("datasourceid");
                    String status = StatusEnum.AUDIT.getValue(); // 单据状态
                    String enable = EnableEnum.ENABLE.getValue();
                    if (deliverables != null) {
                        status = deliverables.getString("status");
                        enable = deliverables.getString("enable");
                    }
                    // 若单据status不为C 则跳过此次循环，继续创建下一个单据
                    if (!StringUtils.equals(StatusEnum.AUDIT.getValue(), status) || !StringUtils.equals(EnableEnum.ENABLE.getValue(), enable))
                        continue;

                    DynamicObject subEntry = subentryentity_task.addNew();

                    subEntry.set("task_processhistory", flowHistory.getPkValue());
                    // On this path the task resource type is read from the resource entry's
                    // resourcetype field.
                    subEntry.set("task_resourcetype", resourceEntry.get("resourcetype"));
                    subEntry.set("task_resource", resourceEntry.get("resource"));
                    subEntry.set("task_createdate", date_now);
                    subEntry.set("task_status", TaskStatusEnum.UNPROCESS.getValue());

                    String deliverablesnumber = resourceEntry.getString("deliverablesnumber");
                    subEntry.set("deliverablesnumber", resourceEntry.get("deliverablesnumber"));// 任务序号
                    subEntry.set("deliverablesname", resourceEntry.get("deliverablesname"));// 任务名称
                    subEntry.set("deliverables", resourceEntry.get("deliverables"));
                    replacePkID(resourceEntry, subEntry, "depersonliable",
                            "depersonliable");// 交付资源责任人

                    replacePkID(resourceEntry, subEntry, "deliableorg", "deliableorg");// 所属部门

                    // The warning fields below are read later by creatTaskWarnBill from the task
                    // row, so they must be copied here.
                    subEntry.set("schedule", resourceEntry.get("schedule"));// 定时处理标签
                    subEntry.set("warningcycle",
                            resourceEntry.get("warningcycle"));// 预警周期
                    subEntry.set("overduecycle",
                            resourceEntry.get("overduecycle"));// 逾期周期
                    subEntry.set("seriousoverduecycle",
                            resourceEntry.get("seriousoverduecycle"));// 严重逾期
                    replacePkID(resourceEntry, subEntry, "waringuser",
                            "waringuser");// 预警人员

                    replacePkID(resourceEntry, subEntry, "overduecyuser",
                            "overduecyuser");// 逾期人员
                    replacePkID(resourceEntry, subEntry, "seriousoverdueuser",
                            "seriousoverdueuser");// 严重逾期人员

                    setConditionValue(subEntry, resourceEntry, "frontcondition");// 前置条件
                    setConditionValue(subEntry, resourceEntry, "aftercondition");// 后置条件

                    subEntry.set("recustomers", resourceEntry.get("recustomers"));// 通知单接收人

                    subEntry.set("remake", resourceEntry.get("remake"));// 备注

                    replacePkID(resourceEntry, subEntry,
                            "superior", "superior");// 上级主管
                    // 增加任务单数据来源，特征值等相关的
                    subEntry.set("datasource", deliverables.get("datasource"));
                    subEntry.set("datasourceid",
                            deliverables.get("datasourceid"));

                    boolean resourceControl = resourceEntry.getBoolean("control");
                    subEntry.set("task_control", resourceControl);
                    if (resourceControl) {//判断该资源是否设置了是否受控
                        isControl = resourceControl;//节点是受控节点
                        //设置任务进度
                        String formula = resourceEntry.getString("formula");
                        if (StringUtils.isNotBlank(formula)) {
                            // Same progress formula as in activeFlowNode. Example: "a;0;3" gives
                            // "0/4".
                            String[] split = formula.split(";");
                            int value = Integer.parseInt(split[2]);
                            if ("0".equals(split[1])) {
                                value = value + 1;
                            }
                            subEntry.set("taskprogress", "0/".concat(Integer.toString(value)));
                        }
                    }


                    // 当前任务处理起止时间
                    BigDecimal nodecycle = nodeEntry.getBigDecimal("nodecycle");
                    subEntry.set("task_period", nodecycle);
                    // A zero cycle leaves task_completedate unset, so a cycle task's schedule then
                    // gets a null start date.
                    if (BigDecimal.ZERO.compareTo(nodecycle) != 0) {
                        BigDecimal minutes = nodecycle.multiply(new BigDecimal("24")).multiply(new BigDecimal("60"));
                        subEntry.set("task_completedate", DateUtils.addMinutes(new Date(), minutes.intValue()));
                    }

                    // 设置任务所属角色
                    DynamicObjectCollection roles = resourceEntry.getDynamicObjectCollection("role");
                    DynamicObjectCollection task_roles = subEntry.getDynamicObjectCollection("task_role");
                    for (DynamicObject role : roles) {
                        DynamicObject task_role = task_roles.addNew();
                        task_role.set(2, role.get(2));
                    }
                    subEntry.set("task_role", task_roles);

                    // 任务处理方式
                    String dealType = resourceEntry.getString("dealtype");
                    subEntry.set("task_dealtype", dealType);

                    // Parameters are collected here and dispatched only after the history and its
                    // entry ids are saved.
                    if (!DealTypeEnum.MANUAL.getName().equals(dealType))                //非人工提交构造提交参数
                        getAutoSubmitParam(flow, flowHistory, autoSubmitList, scheduleList, entry, resourceEntry, subEntry, dealType);

                    if ("phm_tasknotice".equals(datasource)) {
                        // 任务与完成确认单生成业务流程单据
                        creatTaskNotieFlow(resourceEntry, flow, entry, flowHistory, sign, "tasknotice");
                    }


                    if ("phm_eigenvalue".equals(datasource)) {
                        // A pending eigenvalue gets a monitoring notice, a polling job and a
                        // warning schedule; a completed one only gets a completed notice.
                        if (!isCompleteEigenvalue(subEntry, deliverables)) {
                            // 创建特征值类任务状态通知单
                            Object tasknoticeId = creatTaskNotieFlow(resourceEntry, flow, entry,
                                    flowHistory, sign, "eigenvalues");

                            // 创建特征值轮询调度作业及计划
                            creatSuheduByEigenvalue(entry, flowHistory, deliverablesnumber, tasknoticeId);

                            // 创建预警调度作业计划
                            creatSuheduPlan(resourceEntry, entry, flowHistory, deliverablesnumber);

                        } else {
                            //生成通知单，已完成
                            creatTaskNotieFlow(resourceEntry, flow, entry,
                                    flowHistory, sign, "eigenvalue");
                        }
                    } else {
                        // 创建预警调度作业计划
                        creatSuheduPlan(resourceEntry, entry, flowHistory, deliverablesnumber);
                    }
                }
                // 如果当前节点不受控 则当前节点完成
                if (!isControl) {
                    entry.set("node_finishtime", new Date());// 节点结束时间
                    entry.set("node_status", RunningState.COMPLETED.getValue());
                }

            } else {
                // 非运行节点：存在受控资源则为受控节点
                for (DynamicObject resourceEntry : resourceEntrys) {
                    if (resourceEntry.getBoolean("control")) {
                        isControl = true;
                        break;
                    }
                }
            }

            //设置节点是否受控
            entry.set("node_iscontrol", isControl);
        }

        // 保存流程历史和流程历史子实体
        SaveServiceHelper.saveOperate("phm_process_history", new DynamicObject[]{flowHistory}, OperateOption.create());

        // 设置运行节点完成状态
        long flowHistoryId = flowHistory.getLong("id");

        // Checks the running nodes in entry order and stops after the first one found finished.
        setNodeCompleteStatus(flowHistoryId, runNodeIds);

        // 统一发起自动提交
        dealAutoSubmitResource(autoSubmitList, scheduleList);
    }


    public static void changeDateByManual(Map<String, Map<String, Object>> nodesMap, Date date, DynamicObject flow) {
        // Shifts every node's begin and end dates by the same offset. The shift is made in place
        // on the definition node entries held in nodesMap and is not saved here.
        Date beginDate = null;
        Object mid = flow.getDynamicObject("milepost").getPkValue();
        DynamicObject milepost = BusinessDataServiceHelper.loadSingle(mid, "phm_milepost");
        DynamicObjectCollection milepostEntry = milepost.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : milepostEntry) {
            // The milepost stage with seq 1 supplies the anchor; if several rows have seq 1, the
            // last one wins.
            if (dynamicObject.getInt("seq") == 1) {
                beginDate = dynamicObject.getDate("begintime");
            }
        }
        // A milepost without a seq-1 row leaves all dates unchanged.
        if (beginDate == null) {
            return;
        }

        //设置时间差值
        Long differ = beginDate.getTime() - date.getTime();

        //遍历整个流程里的所有节点，根据流程开始时间修改节点时间
        //更新begindate与起止时间
        for (Entry<String, Map<String, Object>> mapEntry : nodesMap.entrySet()) {
            String key = mapEntry.getKey();
            Map<String, Object> value = mapEntry.getValue();

            //获取节点起止时间
            DynamicObject flownodeDyn = (DynamicObject) value.get(FLOWNODEENTRY);
            Date beginDate_old = flownodeDyn.getDate("begindate");
            Date endDate_old = flownodeDyn.getDate("enddate");
            // Every node entry must have both begindate and enddate, since they are shifted
            // without a null check.
            Long nowBegin_long = beginDate_old.getTime() - differ;//根据时间差更新新时间
            Long nowEnd_long = endDate_old.getTime() - differ;//根据时间差更新新时间

            Date nowBegin_date = longTimeToDate(nowBegin_long);//转换为Date类型
            Date nowEnd_date = longTimeToDate(nowEnd_long);//转换为Date类型

            flownodeDyn.set("begindate", nowBegin_date);//更新开始时间
            flownodeDyn.set("enddate", nowEnd_date);
        }
    }

    /**
     * Formats the instant to milliseconds in the default time zone and parses it back into a Date.
     * A parse failure is rethrown as KDBizException.
     */
    private static Date longTimeToDate(long millis) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");//24小时制表示

            String format = df.format(millis);//long转换为String类型
            return df.parse(format);//String类型转换为Date
        } catch (Exception e) {
            throw new KDBizException("longTimeToDate :" + e.getMessage());
        }
    }

    /**
     * 设置节点是否完成标识
     *
     * @param processHistoryId
     * @param runNodeIds
     * @return java.lang.Boolean
     */
    private static Boolean setNodeCompleteStatus(Long processHistoryId, List<String> runNodeIds) {

        // Reloads the history so the check sees the rows just saved, not the caller's in-memory
        // copy.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                processHistoryId, "phm_process_history");
        DynamicObjectCollection entryentity = dynamicObject
                .getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject_node : entryentity) {
            if (runNodeIds.contains(dynamicObject_node.getString("nodeid"))) {
                long entryId = dynamicObject_node.getLong("id");
                // 查询是否已经完成
                boolean isFinish = ProcessQueryUtil.queryNodeFinish(entryId);
                if (isFinish) {
                    // 更新节点完成信息,若其为最后一个节点，则流程关闭
                    ProcessUpdateUtil.updateNodeStatusByNodeEntryId(entryId,
                            RunningState.COMPLETED.getValue());
                    // 若是最后一个节点 则流程状态改为已关闭
                    ProcessUpdateUtil.processFinish(processHistoryId);
                    // Returns after the first finished running node, so later running nodes are
                    // not checked in this call.
                    return true;
                }
            }

        }
        // No running node has finished, and nothing is updated.
        return false;
    }

    /**
     * 自动提交定时调度
     *
     * @param autoSubmitList 自动提交实体参数
     * @param scheduleList   定时调度实体参数
     */

    public static void dealAutoSubmitResource(List<AutoSubmitParam> autoSubmitList,
                                              List<AutoSubmitScheduleParam> scheduleList) {
        // Auto submissions go through AutoSubmitUtil and cycle submissions through
        // ScheduleCreateUtil; an empty list triggers no call.
        if (!CollectionUtils.isEmpty(autoSubmitList))
            AutoSubmitUtil.createResourceSync(autoSubmitList);

        if (!CollectionUtils.isEmpty(scheduleList))
            ScheduleCreateUtil.createScheduleTask(scheduleList);
    }

    private static void getAutoSubmitParam(DynamicObject flow, DynamicObject flowHistory, List<AutoSubmitParam> autoSubmitList,
                                           List<AutoSubmitScheduleParam> scheduleList, DynamicObject entry, DynamicObject resourceEntry,
                                           DynamicObject subEntry, String dealType) {
        // Auto tasks become an AutoSubmitParam and cycle tasks a schedule parameter; any other
        // deal type adds nothing.
        if (DealTypeEnum.AUTO.getName().equals(dealType)) {
            AutoSubmitParam autoSubmitParam = new AutoSubmitParam();
            // The history primary key is parsed from its string form, so it must be numeric. entry
            // is the history node entry, whose id identifies the node.
            autoSubmitParam.setProcessHistoryId(Long.parseLong(flowHistory.getPkValue().toString()));
            autoSubmitParam.setEntryNodeId(entry.getLong("id"));
            autoSubmitParam.setProcessId(flow.getLong("id"));
            autoSubmitParam.setResourceType(ProcessResourceSourceEnum.DataTemp.getValue());
            // The resource entry's resource reference must be set, since its id is read directly.
            autoSubmitParam.setResourceId(resourceEntry.getDynamicObject("resource").getLong("id"));

            autoSubmitParam.setDealType(dealType);
            autoSubmitList.add(autoSubmitParam);
        } else if (DealTypeEnum.CYCLE.getName().equals(dealType)) {
            //定时提交多一个参数 提交时间
            AutoSubmitScheduleParam scheduleParam = new AutoSubmitScheduleParam();
            scheduleParam.setProcessHistoryId(Long.parseLong(flowHistory.getPkValue().toString()));
            scheduleParam.setEntryNodeId(entry.getLong("id"));
            scheduleParam.setProcessId(flow.getLong("id"));
            scheduleParam.setResourceType(ProcessResourceSourceEnum.DataTemp.getValue());
            scheduleParam.setResourceId(resourceEntry.getDynamicObject("resource").getLong("id"));

            // The schedule starts at the task's due date, which is null when the node period is
            // zero.
            scheduleParam.setStartDate(subEntry.getDate("task_completedate"));
            // Name and number are "<flow name or number>-<history number>-<node name>-<resource
            // entry id>". Example: flow "F", history "H1", node "N", entry 7 give "F-H1-N-7".
            scheduleParam.setName(flow.getString("name") + "-" + flowHistory.getString("number") + "-" + entry.getString("node_name") + "-" + resourceEntry.getString("id"));
            scheduleParam.setNumber(flow.getString("number") + "-" + flowHistory.getString("number") + "-" + entry.getString("node_name") + "-" + resourceEntry.getString("id"));
            scheduleParam.setDealType(dealType);
            scheduleList.add(scheduleParam);
        }
    }


    /*
    复制条件列表到任务中
     */
    public static void setConditionValue(DynamicObject subEntry, DynamicObject resourceEntry, String condition) {
        // Any condition key other than "frontcondition" is handled as the after condition.
        String listSer = "";
        if ("frontcondition".equals(condition)) {
            listSer = resourceEntry.getString("frontcondition_tag");//获取条件
            subEntry.set("frontcondition_tag", listSer);//复制条件
        } else {
            listSer = resourceEntry.getString("aftercondition_tag");//获取条件
            subEntry.set("aftercondition_tag", listSer);//复制条件
        }

        // An empty serialized list keeps the tag copy and leaves the display field unchanged.
        if (listSer.isEmpty()) {
            return;
        }
        // The tag holds a Base64-serialized list of strings, joined with commas for display.
        // Example: ["T1", "T2"] gives "T1,T2".
        List<String> list = SerializationUtils.deSerializeFromBase64(listSer);
        //将条件显示出来
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            sb.append(s);
            sb.append(",");
        }
        String substring = "";
        // Strips the trailing comma; an empty list leaves an empty string.
        if (sb.length() > 1) {
            substring = sb.substring(0, sb.length() - 1);
        }
        if ("frontcondition".equals(condition)) {
            subEntry.set("frontcondition", substring);
        } else {
            subEntry.set("aftercondition", substring);
        }


    }

    /**
     * 给到 子表字段
     *
     * @param resourceEntry
     * @param subEntry
     * @param targetKey
     */
    public static void replacePkID(DynamicObject resourceEntry,
                                   DynamicObject subEntry, String targetKey, String valueKey) {
        // The source value must be a multi-basedata collection, since it is cast directly; an
        // empty one adds nothing.
        MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = (MulBasedataDynamicObjectCollection) resourceEntry
                .get(valueKey);
        DynamicObjectCollection dynamicObjects = subEntry
                .getDynamicObjectCollection(targetKey);
        int i = 0;
        Object[] ob = new Object[mulBasedataDynamicObjectCollection.size()];
        // With no target collection, the ids (property index 2) are written as an array. Otherwise
        // one row per id is appended, so calling twice on the same target adds the rows twice.
        if (dynamicObjects == null) {
            for (DynamicObject muDynamicObject : mulBasedataDynamicObjectCollection) {
                ob[i] = muDynamicObject.get(2);
                i++;
            }
            subEntry.set(targetKey, ob);
        } else {
            for (DynamicObject muDynamicObject : mulBasedataDynamicObjectCollection) {
                DynamicObject dynamicObject = dynamicObjects.addNew();
                dynamicObject.set(2, muDynamicObject.get(2));
            }
            subEntry.set(targetKey, dynamicObjects);
        }
    }

    /**
     * 激活预警信息
     *
     * @param flowId             工作流历史id 编码
     * @param nodeId             当前节点id
     * @param deliverablesnumber 任务编号
     * @param type               预警信息的类型：预警、逾期、严重逾期
     */
    public static void activeWarnFlow(long flowId, String nodeId,
                                      String deliverablesnumber, String type) {
        // Entry point for a fired warning schedule; flowId is the process history id, not the
        // definition id.
        creatTaskWarnBill(flowId, nodeId, type, deliverablesnumber);
    }

    /**
     * 发布预警调度任务 达到预警时间时 发布预警业务流程单据 创建逾期作业调度
     *
     * @param flowHistoryId      工作流历史id 编码
     * @param nodeId             当前节点id
     * @param type               预警信息的类型：预警、逾期、严重逾期
     * @param deliverablesnumber 任务编号
     */
    private static void creatTaskWarnBill(long flowHistoryId, String nodeId,
                                          String type, String deliverablesnumber) {
        // "seriousoverdue" becomes "3", "overdue" becomes "2", and anything else, including
        // "warning", becomes "1".
        type = changeTypeValue(type);

        // 流程历史

        DynamicObject flowHistory = BusinessDataServiceHelper.loadSingle(flowHistoryId, "phm_process_history");
        // flow

        Object flowdefine = flowHistory.getDynamicObject("flowdefine").getPkValue();
        // The definition is reloaded through the history's flowdefine reference to get the
        // milepost, name and leaders.
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowdefine, PHM_FLOW_DEFINE);
        DynamicObjectCollection flowNodeEntry = flowHistory.getDynamicObjectCollection("entryentity");//节点
        // 节点

        DynamicObject dynamicObject_node = null;
        DynamicObject dynamicObject_task = null;//任务
        // 获取流程实例下的当前节点
        for (DynamicObject dynamicObject_flownode : flowNodeEntry) {
            // The first node entry with the callback's node id is used; no match ends without a
            // notice.
            if (dynamicObject_flownode.getString("nodeid").equals(nodeId)) {
                dynamicObject_node = dynamicObject_flownode;
                break;
            }
        }

        if (dynamicObject_node == null) {
            return;
        }
        DynamicObjectCollection dynamicObject_tasks = dynamicObject_node.getDynamicObjectCollection("subentryentity_task");
        // 获取节点下的任务
        for (DynamicObject dynamicObject_t : dynamicObject_tasks) {
            // The task is matched by task number inside that node; no match ends without a notice.
            if (dynamicObject_t.getString("deliverablesnumber").equals(deliverablesnumber)) {//通过任务的编号判断是否同一个任务
                dynamicObject_task = dynamicObject_t;
                break;
            }
        }
        if (dynamicObject_task == null) {
            return;
        }
        // 创建单据
        DynamicObject dynamicObject_warn = BusinessDataServiceHelper.newDynamicObject("phm_taskunusualnotice");

        // 单据编号
        dynamicObject_warn.set("number", getCodeRule("phm_taskunusualnotice"));
        // Created with status "A" and then submitted below, which advances it through the submit
        // operation.
        dynamicObject_warn.set("status",
                "A");
        dynamicObject_warn.set("enable", EnableEnum.ENABLE.getValue());
        // 预警信息
        dynamicObject_warn.set("project", flow.getDynamicObject("milepost").get("project"));// 项目名称
        dynamicObject_warn.set("milepoststage", dynamicObject_node.get("stage"));// 里程碑阶段
        dynamicObject_warn.set("milepostperson", flow.getDynamicObject("milepost").get("userliable"));// 里程碑负责人

        dynamicObject_warn.set("processname", flow.get("name")); // 流程名称
        // 流程负责人 多条数据


        replacePkID(flow, dynamicObject_warn, "processperson", "flowleader");

        dynamicObject_warn.set("nodename", dynamicObject_node.get("node_name")); // 当前节点
        // 节点负责人 &多条数据
        dynamicObject_warn.set("nodeperson", dynamicObject_node.get("personliables")); //节点负责人

        dynamicObject_warn.set("taskame", dynamicObject_task.get("deliverablesname")); //任务
        // 任务负责人
        replacePkID(dynamicObject_task, dynamicObject_warn, "taskperson", "depersonliable");

        // 预警员工
        replacePkID(dynamicObject_task, dynamicObject_warn, "warninguser", "waringuser");
        // 逾期人员user
        replacePkID(dynamicObject_task, dynamicObject_warn, "overdueusers", "overduecyuser");
        // 严重逾期人员user
        replacePkID(dynamicObject_task, dynamicObject_warn, "soverdueuser", "seriousoverdueuser");
        // 上级主管

        replacePkID(dynamicObject_task, dynamicObject_warn, "superleader", "superior");

        // 通知对象 排除已完成任务的负责人
        List<String> taskCompletePerson = getTaskCompletePerson(deliverablesnumber, dynamicObject_node.getPkValue(),
                flowHistoryId);
        // Only responsible persons not in the finished list are notified.
        setNoticeobjectValue(taskCompletePerson, dynamicObject_task, dynamicObject_warn);
        // 项目经理
        dynamicObject_warn.set("projectmanager", flow.getDynamicObject("milepost").get("userliable"));

        // 前置条件
        dynamicObject_warn.set("fronttask", dynamicObject_task.get("frontcondition"));//前置任务信息
        // 后置条件
        dynamicObject_warn.set("aftertask", dynamicObject_task.get("aftercondition"));
        // 节点结束时间
        dynamicObject_warn.set("endtime", dynamicObject_node.get("planendtime"));
        // 当前时间
        dynamicObject_warn.set("nowtime", new Date());

        dynamicObject_warn.set("types", type);// 预警类型：预警、逾期、严重逾期
        dynamicObject_warn.set("time", new Date());// 预警时间
        // processhistory

        dynamicObject_warn.set("processhistory", flowHistory);
        // entry_node

        dynamicObject_warn.set("entry_node", dynamicObject_node);
        // entry_tasks
        dynamicObject_warn.set("entry_tasks", deliverablesnumber);//任务编号
        // entry_task

        dynamicObject_warn.set("entry_task", dynamicObject_task);
        // 执行提交操作
        OperationResult operationResult = OperationServiceHelper.executeOperate("submit",
                "phm_taskunusualnotice", new DynamicObject[]{dynamicObject_warn}, OperateOption.create());

        // Without a submitted notice no event is recorded and no next level is scheduled.
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        if (successPkIds.size() == 0) {
            log.error("预警调度任务执行失败");
            return;
        }

        // 创建事件
        creatEvent(dynamicObject_warn, flowHistory, flow, dynamicObject_node, dynamicObject_task, type);

        // 根据调度重新创建作业 创建逾期作业调度
        if ("1".equals(type)) {
            type = "overdue";
        } else if ("2".equals(type)) {
            type = "seriousoverdue";
        } else if ("3".equals(type)) {
            return;
        }
        // The next job is made outside any new transaction, unlike creatSuheduPlan in this file.
        OperationResult jobResult = ScheduleUtils.creatJobPlan(dynamicObject_node, type, flowHistory,
                deliverablesnumber);
        List<Object> jobPkIds = jobResult.getSuccessPkIds();
        if (jobPkIds.size() == 0) {
            log.error("逾期调度作业失败");
            return;
        }
        String jobId = jobPkIds.get(0).toString();
        String number = flowHistory.getString("number");// 流程历史编码
        // The task row takes the place of the resource entry, so the plan reads the task's copied
        // cycle fields.
        OperationResult planResult = ScheduleUtils.creatSuheduPlan(jobId, dynamicObject_task,
                dynamicObject_node, type, number);
        List<Object> planPkIds = planResult.getSuccessPkIds();
        if (planPkIds.size() == 0) {
            log.error("逾期调度计划失败");
            return;
        }
    }

    /**
     * 创建事件
     *
     * @param dynamicObject_warn
     * @param flowHistory
     * @param flow
     * @param dynamicObject_node
     * @param dynamicObject_task
     * @param type
     */
    private static void creatEvent(DynamicObject dynamicObject_warn, DynamicObject flowHistory, DynamicObject flow,
                                   DynamicObject dynamicObject_node, DynamicObject dynamicObject_task, String type) {
        // Event number is "<history number>_<task number>_event". Example: "H1_T3_event".
        String flowHistoryNumber = flowHistory.getString("number");
        String deliverablesnumber = dynamicObject_task.getString("deliverablesnumber");
        String number = flowHistoryNumber + "_" + deliverablesnumber + "_event";

        String eventName = "";
        // 创建单据
        DynamicObject dynamicObject_event = BusinessDataServiceHelper.newDynamicObject("phm_process_event");

        // 确定事件名称
        if ("1".equals(type)) {
            eventName = ResManager.loadKDString("预警", "FlowActiveUtil_3", "mmc-phm-common", new Object[0]);
        } else if ("2".equals(type)) {
            eventName = ResManager.loadKDString("逾期", "FlowActiveUtil_4", "mmc-phm-common", new Object[0]);
        } else if ("3".equals(type)) {
            eventName = ResManager.loadKDString("严重逾期", "FlowActiveUtil_5", "mmc-phm-common", new Object[0]);
        }

        // Reuses the mapped warning type as the node's abnormal status.
        dynamicObject_event.set("abnormalstatus", type);// 节点异常状态 1:预警 2:逾期 3:严重逾期  使用预警单的逾期状态

        dynamicObject_event.set("nodestatus", dynamicObject_node.get("node_status"));// 节点运行状态

        dynamicObject_event.set("event_processid", flowHistory.get("id"));// 工作流历史id

        dynamicObject_event.set("status", "processing");// 事件状态

        dynamicObject_event.set("number", number);

        // The name is history number + "node" + task number + level + "event", with the fixed
        // words localized.
        dynamicObject_event.set("eventname", flowHistoryNumber + ResManager.loadKDString("节点", "FlowActiveUtil_6", "mmc-phm-common", new Object[0])
                + deliverablesnumber + eventName + ResManager.loadKDString("事件", "FlowActiveUtil_7", "mmc-phm-common", new Object[0]));// 事件名称

        dynamicObject_event.set("tasknotic", dynamicObject_warn);

        dynamicObject_event.set("nodetask", dynamicObject_task);

        dynamicObject_event.set("enable", EnableEnum.ENABLE.getValue());// 是否启用

        dynamicObject_event.set("event_startnodeid", dynamicObject_node);

        dynamicObject_event.set("entry_node", dynamicObject_node);

        // Creator and modifier are the user of the current request context, which getOrCreate
        // supplies.
        dynamicObject_event.set("modifier", RequestContext.getOrCreate().getCurrUserId());

        dynamicObject_event.set("creator", RequestContext.getOrCreate().getCurrUserId());

        dynamicObject_event.set("createtime", new Date());

        dynamicObject_event.set("modifytime", new Date());

        // Copies the task's roles into the event's repository roles.
        replacePkID(dynamicObject_task, dynamicObject_event,
                "event_repositoryrole", "task_role");

        // A plain save: no submit operation runs for the event.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject_event});
    }

    /**
     * 转换预警类型
     *
     * @param type
     * @return
     */
    private static String changeTypeValue(String type) {
        // Maps a schedule type to the level stored on notices and events; an unknown or null type
        // falls to level "1".
        if ("seriousoverdue".equals(type)) {
            return "3";
        } else if ("overdue".equals(type)) {
            return "2";
        } else {
            return "1";
        }
    }

    /**
     * 设置通知对象，排除已完成任务的负责人
     *
     * @param dynamicObject_task  小单
     * @param dynamicObject_warn  大单
     * @param taskCompletePerson  处理完成了人员
     */
    private static void setNoticeobjectValue(List<String> taskCompletePerson, DynamicObject dynamicObject_task,
                                             DynamicObject dynamicObject_warn) {

        // Appends to the notice's current notice-object rows rather than replacing them.
        DynamicObjectCollection dynamicObjects = dynamicObject_warn
                .getDynamicObjectCollection("noticeobject");
        MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = (MulBasedataDynamicObjectCollection) dynamicObject_task
                .get("depersonliable");
        for (DynamicObject muDynamicObject : mulBasedataDynamicObjectCollection) {
            // Ids are compared as strings, matching the string modifier values from
            // getTaskCompletePerson.
            String id = muDynamicObject.getString(2);

            if (!taskCompletePerson.contains(id)) {
                DynamicObject dynamicObject = dynamicObjects.addNew();

                dynamicObject.set(2, muDynamicObject.get(2));
            }

        }
        dynamicObject_warn.set("noticeobject", dynamicObjects);
    }

    /**
     * 获取已完成任务的人员
     * <p>
     * 按任务编号、节点ID、流程历史ID查询
     *
     * @param deliverablesnumber
     * @param nodeId
     * @param flowHistoryId
     */
    private static List<String> getTaskCompletePerson(String deliverablesnumber,
                                                      Object nodeId, long flowHistoryId) {
        // Filters process-resource records on task number, node entry and history; the task number
        // is matched against the record's number field.
        List<String> list = new ArrayList<>();
        QFilter qFilter_number = new QFilter("number", "=", deliverablesnumber);
        QFilter qFilter_noid = new QFilter("entry_node", "=", nodeId);
        QFilter qFilter_flowHistoryId = new QFilter("resource_processhistory", "=", flowHistoryId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("phm_process_resources",
                "resource_status,resource_modifier", new QFilter[]{qFilter_number, qFilter_noid, qFilter_flowHistoryId});
        //负责人信息存储为纯文本，故只能直接查出来匹配来排除已经完成
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Only audited records count as finished; "A" records from task notices are left out.
            if (StatusEnum.AUDIT.getValue().equals(dynamicObject.getString("resource_status"))) {
                list.add(dynamicObject.getString("resource_modifier"));
            }
        }
        return list;
    }


    /**
     * 根据组织和用户信息查询用户上级主管，返回用户id和直接上级的id
     *
     * @return Map<用户Id, 上级主管id> 无上级主管则不查出来
     */
    public static Map<Long, Long> getUserDirector(List<Long> orgList, List<Long> userList) {
        // Reads each user's position rows; a user is matched only through a non-part-time position
        // whose department is in orgList.
        String selectFields = "id,entryentity.superior";
        QFilter orgFilter = new QFilter("entryentity.dpt", "in", orgList);
        QFilter ispartjobFilter = new QFilter("entryentity.ispartjob", "=", false);
        QFilter idFilter = new QFilter("id", "in", userList);
        QFilter[] filters = {orgFilter, ispartjobFilter, idFilter};
        DynamicObjectCollection userPosCol =
                QueryServiceHelper.query("bos_user", selectFields, filters);
        Map<Long, Long> userAndDirector = new HashMap<>(8);
        for (DynamicObject dynamicObject : userPosCol) {

            // A zero superior is skipped; if a user matches several rows, the last row's superior
            // wins.
            if (0L != dynamicObject.getLong("entryentity.superior")) {
                userAndDirector.put(dynamicObject.getLong("id"), dynamicObject.getLong("entryentity.superior"));
            }

        }
        // Users without a matching position or superior are absent from the map, so callers get
        // null for them.
        return userAndDirector;
    }

    /**
     * 移除不存在的节点数据
     *
     * @param nodesMap
     * @param rootNode
     */
    public static void removeNotExitNode(Map<String, Map<String, Object>> nodesMap, FlowNode rootNode) {
        // Gathers the ids of every node in the tree under rootNode.
        List<String> nodeIds = new ArrayList<>(8);
        FlowUtils.getAllNode(rootNode, nodeIds);
        Set<String> keySet = nodesMap.keySet();
        // Removing through keySet changes the caller's map in place, dropping definition entries
        // that have no node in the tree.
        keySet.removeIf(nodeId -> !nodeIds.contains(nodeId));
    }

}

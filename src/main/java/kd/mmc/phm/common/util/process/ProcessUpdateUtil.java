package kd.mmc.phm.common.util.process;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.enums.RunningState;
import kd.mmc.phm.common.util.FlowActiveUtil;

/**
 * Updates node rows, tasks and the state of a process history. Single fields are written through
 * partial objects of the phm_process_node / phm_process_task views and the history header, so the
 * rows other writers change at the same time are left as they are.
 */
public class ProcessUpdateUtil {

    private static final String PHM_PROCESS_HISTORY = "phm_process_history";
    private static final String PHM_PROCESS_NODE = "phm_process_node";
    private static final String PHM_PROCESS_TASK = "phm_process_task";
    private static final String TASK = "entryentity.subentryentity_task.";

    /**
     * Sets the node row's node_status, and its node_finishtime to now when the status is
     * completed.
     */
    public static void updateNodeStatusByNodeEntryId(long nodeEntryId, String status) {
        DynamicObject node = ORM.create().query(PHM_PROCESS_NODE, "id,node_status,node_finishtime",
                new QFilter("id", "=", nodeEntryId).toArray()).get(0);
        node.set("node_status", status);
        if (RunningState.COMPLETED.getValue().equals(status)) {
            node.set("node_finishtime", new Date());
        }
        SaveServiceHelper.update(node);
    }

    /**
     * 检查是否所有节点都已经完成，如果完成，修改本体流程运行状态
     */
    public static void processFinish(long processHistoryId) {
        String completed = RunningState.COMPLETED.getValue();
        DynamicObjectCollection nodes = QueryServiceHelper.query(PHM_PROCESS_NODE, "node_status",
                new QFilter("historyid", "=", processHistoryId).toArray());
        for (DynamicObject node : nodes) {
            if (!completed.equals(node.getString("node_status"))) {
                return;
            }
        }
        DynamicObject history = ORM.create().query(PHM_PROCESS_HISTORY, "id,status",
                new QFilter("id", "=", processHistoryId).toArray()).get(0);
        history.set("status", completed);
        SaveServiceHelper.update(history);
    }

    /**
     * Activates each next node of the completed node that has not started yet ("prepare") and
     * whose predecessors with node rows are all completed, with the history's start type; then
     * completes the process when all its nodes are.
     *
     * @param nodeEntries the node rows of the history, read after the node was completed
     */
    public static void createNextNodeTask(Long nodeEntryId, Long processHistoryId, Long processId,
                                          DynamicObjectCollection nodeEntries) {
        String nextNodeIds = null;
        for (DynamicObject nodeEntry : nodeEntries) {
            if (nodeEntry.getLong("id") == nodeEntryId) {
                nextNodeIds = nodeEntry.getString("nextnodeids");
            }
        }
        String startype = QueryServiceHelper.queryOne(PHM_PROCESS_HISTORY, "startype",
                new QFilter("id", "=", processHistoryId).toArray()).getString("startype");
        for (String nextNodeId : toIds(nextNodeIds)) {
            DynamicObject nextNode = findNode(nodeEntries, nextNodeId);
            if (nextNode == null || !"prepare".equals(nextNode.getString("node_status"))) {
                continue;
            }
            boolean ready = true;
            for (String preNodeId : toIds(nextNode.getString("prenodeids"))) {
                DynamicObject preNode = findNode(nodeEntries, preNodeId);
                // The start node has no node row.
                if (preNode != null && !RunningState.COMPLETED.getValue().equals(preNode.getString("node_status"))) {
                    ready = false;
                }
            }
            if (ready) {
                FlowActiveUtil.activeFlowNode(processId, nextNodeId, startype, processHistoryId.toString());
            }
        }
        processFinish(processHistoryId);
    }

    /**
     * 更新数据模板进度: advances the "done/total" progress of the node's task whose task_resource
     * is the resource by step. Returns 1 when the task is then complete (done reaches total), so
     * that the caller checks the node; 0 otherwise, and when the node has no such task or the task
     * has no progress.
     *
     * @param flag not used
     */
    public static int updateTaskProgress(Long nodeEntryId, Long resourceId, int step, String flag) {
        QFilter filter = new QFilter("entryentity.id", "=", nodeEntryId)
                .and(TASK + "task_resource", "=", resourceId);
        DynamicObject row = QueryServiceHelper.queryOne(PHM_PROCESS_HISTORY, TASK + "id taskid", filter.toArray());
        if (row == null) {
            return 0;
        }
        DynamicObject task = ORM.create().query(PHM_PROCESS_TASK, "id,taskprogress",
                new QFilter("id", "=", row.getLong("taskid")).toArray()).get(0);
        String progress = task.getString("taskprogress");
        if (StringUtils.isBlank(progress)) {
            return 0;
        }
        String[] split = progress.split("/");
        int done = Integer.parseInt(split[0]) + step;
        int total = Integer.parseInt(split[1]);
        task.set("taskprogress", done + "/" + total);
        SaveServiceHelper.update(task);
        return done >= total ? 1 : 0;
    }

    private static DynamicObject findNode(DynamicObjectCollection nodeEntries, String nodeId) {
        for (DynamicObject nodeEntry : nodeEntries) {
            if (nodeId.equals(nodeEntry.getString("nodeid"))) {
                return nodeEntry;
            }
        }
        return null;
    }

    /**
     * The ids of a nextnodeids / prenodeids JSON list; none when it is unset.
     */
    @SuppressWarnings("unchecked")
    static List<String> toIds(String json) {
        if (StringUtils.isBlank(json)) {
            return Collections.emptyList();
        }
        return SerializationUtils.fromJsonString(json, List.class);
    }
}

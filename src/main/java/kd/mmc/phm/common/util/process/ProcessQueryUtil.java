package kd.mmc.phm.common.util.process;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.phm.common.enums.TaskStatusEnum;

/**
 * Reads the node rows of a process history and their tasks from stored data.
 */
public class ProcessQueryUtil {

    private static final String PHM_PROCESS_HISTORY = "phm_process_history";
    private static final String PHM_PROCESS_NODE = "phm_process_node";
    private static final String TASK = "entryentity.subentryentity_task.";

    /**
     * The node rows (entryentity) of the history.
     */
    public static DynamicObjectCollection queryNodeEntry(Long processHistoryId) {
        return BusinessDataServiceHelper.loadSingle(processHistoryId, PHM_PROCESS_HISTORY)
                .getDynamicObjectCollection("entryentity");
    }

    /**
     * True when none of the node's controlled tasks is unfinished. A task with a progress
     * "done/total" is finished when done reaches total, one without a progress when it is closed.
     */
    public static boolean queryNodeFinish(long nodeEntryId) {
        QFilter filter = new QFilter("entryentity.id", "=", nodeEntryId)
                .and(TASK + "task_control", "=", true);
        DynamicObjectCollection tasks = QueryServiceHelper.query(PHM_PROCESS_HISTORY,
                TASK + "taskprogress taskprogress," + TASK + "task_status task_status", filter.toArray());
        for (DynamicObject task : tasks) {
            String progress = task.getString("taskprogress");
            boolean finished;
            if (StringUtils.isNotBlank(progress)) {
                String[] split = progress.split("/");
                finished = Integer.parseInt(split[0]) >= Integer.parseInt(split[1]);
            } else {
                finished = TaskStatusEnum.CLOSED.getValue().equals(task.getString("task_status"));
            }
            if (!finished) {
                return false;
            }
        }
        return true;
    }

    /**
     * Entry ids of the node rows of the history whose nodeid is one of the node's prenodeids;
     * empty when there are none.
     */
    public static Set<Long> queryPreNodeEntryId(Long processHistoryId, Long nodeEntryId) {
        Set<Long> entryIds = new HashSet<>(8);
        DynamicObject node = QueryServiceHelper.queryOne(PHM_PROCESS_NODE, "prenodeids",
                new QFilter("id", "=", nodeEntryId).toArray());
        List<String> preNodeIds = node == null ? Collections.emptyList() : ProcessUpdateUtil.toIds(node.getString("prenodeids"));
        if (preNodeIds.isEmpty()) {
            return entryIds;
        }
        QFilter filter = new QFilter("historyid", "=", processHistoryId).and("nodeid", "in", preNodeIds);
        for (DynamicObject preNode : QueryServiceHelper.query(PHM_PROCESS_NODE, "id", filter.toArray())) {
            entryIds.add(preNode.getLong("id"));
        }
        return entryIds;
    }
}

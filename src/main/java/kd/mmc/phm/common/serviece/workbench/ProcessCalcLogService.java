package kd.mmc.phm.common.serviece.workbench;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.domian.process.AutoSubmitParam;
import kd.mmc.phm.common.enums.DealTypeEnum;
import kd.mmc.phm.common.enums.ProcessErrorTypeEnum;
import kd.mmc.phm.common.util.process.ProcessErrorDealUtil;

/**
 * The calculation log (phm_process_calclog) of a process history. It extends ProcessErrorDealUtil
 * to record failures through its addErrorInfo; each entry is then marked with its error type,
 * node row and resource, so that a later attempt can clear it.
 */
public class ProcessCalcLogService extends ProcessErrorDealUtil {

    private static final String PHM_PROCESS_CALCLOG = "phm_process_calclog";

    /**
     * Removes the history's log entries of that error type for that node row and resource. The
     * fourth and sixth arguments are not used (the caller passes null).
     */
    public static void clearErrorLog(String errorType, Long processHistoryId, Long entryNodeId, Object unused4,
                                     Long resourceId, Object unused6) {
        DynamicObject logObj = BusinessDataServiceHelper.loadSingle(PHM_PROCESS_CALCLOG, "entryentity",
                new QFilter("history", "=", processHistoryId).toArray());
        if (logObj == null) {
            return;
        }
        boolean removed = logObj.getDynamicObjectCollection("entryentity").removeIf(entry ->
                errorType.equals(entry.getString("errortype"))
                        && entry.getLong("nodeentryid") == entryNodeId
                        && entry.getLong("resourceid") == resourceId);
        if (removed) {
            SaveServiceHelper.save(new DynamicObject[]{logObj});
        }
    }

    /**
     * Records the failure through addErrorInfo (history status error, a log entry with the message
     * and stack trace), then marks the entry it appended with the error type, node row and
     * resource.
     *
     * @param dealType not used: the message takes the deal type from param
     */
    public void insertErrorLog(ProcessErrorTypeEnum type, DealTypeEnum dealType, AutoSubmitParam param, Exception e) {
        addErrorInfo(param, e);
        DynamicObject logObj = BusinessDataServiceHelper.loadSingle(PHM_PROCESS_CALCLOG, "entryentity",
                new QFilter("history", "=", param.getProcessHistoryId()).toArray());
        DynamicObjectCollection entryentity = logObj.getDynamicObjectCollection("entryentity");
        DynamicObject entryLog = entryentity.get(entryentity.size() - 1);
        entryLog.set("errortype", type.getValue());
        entryLog.set("nodeentryid", param.getEntryNodeId());
        entryLog.set("resourceid", param.getResourceId());
        SaveServiceHelper.save(new DynamicObject[]{logObj});
    }
}

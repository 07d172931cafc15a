/*
 * Runs as a scheduled job that turns the job's parameter map into an AutoSubmitParam marked with
 * the CYCLE deal type. It then passes that parameter to AutoSubmitUtil.createProcessResource,
 * which creates the process resource under a distributed lock.
 */
package kd.mmc.phm.common.util.process;

import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.mmc.phm.common.domian.process.AutoSubmitParam;
import kd.mmc.phm.common.enums.DealTypeEnum;

/**
 * @description 自动提交定时任务
 */
public class AutoSubmitScheduleTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(AutoSubmitScheduleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Object resouceId = map.get("resouceId");
        Object resouceType = map.get("resouceType");
        Object processHistoryId = map.get("processHistoryId");
        Object entryNodeId = map.get("entryNodeId");
        Object processId = map.get("processId");
        // All five keys are required. If any of them is absent, the run ends quietly without
        // creating anything and without logging.
        if (Objects.isNull(resouceType) || Objects.isNull(resouceId) || Objects.isNull(processHistoryId) || Objects.isNull(entryNodeId) || Objects.isNull(processId)) {
            return;
        }
        AutoSubmitParam autoSubmitParam = new AutoSubmitParam();
        // The casts expect a String type and Long ids, so an id stored as another numeric type
        // such as Integer throws ClassCastException here.
        autoSubmitParam.setResourceType((String) resouceType);
        autoSubmitParam.setResourceId((Long) resouceId);
        autoSubmitParam.setProcessHistoryId((Long) processHistoryId);
        autoSubmitParam.setEntryNodeId((Long) entryNodeId);
        autoSubmitParam.setProcessId((Long) processId);
        autoSubmitParam.setDealType(DealTypeEnum.CYCLE.getName());
        AutoSubmitUtil.createProcessResource(autoSubmitParam);
    }
}

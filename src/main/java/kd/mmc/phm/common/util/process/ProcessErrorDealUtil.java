/*
 * Records a failed automatic submission: it builds a message from the node, process history and
 * resource records, marks the process history row as errored, and appends the message with the
 * exception's stack trace to that history's calculation log. The status update and the log save
 * are separate writes done in that order.
 */
package kd.mmc.phm.common.util.process;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.consts.CommonConsts;
import kd.mmc.phm.common.domian.process.AutoSubmitParam;
import kd.mmc.phm.common.enums.DealTypeEnum;
import kd.mmc.phm.common.enums.RunningState;

public class ProcessErrorDealUtil {

	private static final String PHM_PROCESS_CALCLOG = "phm_process_calclog";

	/**
	 * A missing node, history or resource record leaves its part of the message empty. The
	 * resource is read from the entity named by the resource type.
	 */
	protected static void addErrorInfo(AutoSubmitParam autoSubmitParam, Exception e) {
		// 添加异常错误信息
		QFilter nodeQFilter = new QFilter("id", "=", autoSubmitParam.getEntryNodeId());
		DynamicObject nodeObj = QueryServiceHelper.queryOne("phm_process_node", "node_name", nodeQFilter.toArray());
		QFilter processHistoryQFilter = new QFilter("id", "=", autoSubmitParam.getProcessHistoryId());
		DynamicObject processHistoryObj = QueryServiceHelper.queryOne("phm_process_main", "number", processHistoryQFilter.toArray());
		QFilter resourceQFilter = new QFilter("id", "=", autoSubmitParam.getResourceId());
		// In the message the first placeholder takes the deal type text, the history number fills
		// the bracket after 创建资源, the resource number and name fill the next two, and the role is
		// always empty.
		DynamicObject resourceObj = QueryServiceHelper.queryOne(autoSubmitParam.getResourceType(), "name,number", resourceQFilter.toArray());
		//%s提交失败, 节点[%s]创建资源[%s]失败, 资源编码[%s], 资源名称[%s], 处理角色[%s]
		String exceptionMsg = String.format(ResManager.loadKDString("%s提交失败, 节点[%s]创建资源[%s]失败, 资源编码[%s], 资源名称[%s], 处理角色[%s] ", "ProcessErrorDealUtil_0", "mmc-phm-common"),
				DealTypeEnum.getValue(autoSubmitParam.getDealType()),
				Objects.isNull(nodeObj) ? "" : nodeObj.getString("node_name"),
				Objects.isNull(processHistoryObj) ? "" :processHistoryObj.getString("number"),
				Objects.isNull(resourceObj) ? "" : resourceObj.getString("number"),
				Objects.isNull(resourceObj) ? "" : resourceObj.getString("name"),
				// 处理角色默认为空
				"");
		// 修改流程历史状态为异常
		String updateSql = "UPDATE T_PHM_PROCESS_HISTORY SET FSTATUS = ?, FEXCEPTIONDESC = ? WHERE FID = ? ";
		// Direct SQL on the PHM route sets the status and description without loading the history
		// entity.
		DB.update(CommonConsts.ROUTE_PHM, updateSql, new Object[] { RunningState.ERROR.getValue(),
				exceptionMsg,
				autoSubmitParam.getProcessHistoryId() });
		DynamicObject logObj;
		QFilter logQFilter = new QFilter("history", "=", autoSubmitParam.getProcessHistoryId());
		logObj = QueryServiceHelper.queryOne(PHM_PROCESS_CALCLOG, "id", logQFilter.toArray());
		// One log record is kept per history: an existing one is loaded in full, since the query
		// returned only its id, so its earlier entries are kept; otherwise a new one is linked to
		// the history.
		if (Objects.isNull(logObj)) {
			logObj = new DynamicObject(EntityMetadataCache.getDataEntityType(PHM_PROCESS_CALCLOG));
			logObj.set("history", autoSubmitParam.getProcessHistoryId());
		} else {
			logObj = BusinessDataServiceHelper.loadSingle(logObj.getLong("id"), PHM_PROCESS_CALCLOG);
		}
		DynamicObjectCollection entryentity = logObj.getDynamicObjectCollection("entryentity");
		// Each failure adds a new entry, so repeated failures accumulate, with the short message
		// and the full stack trace in separate fields.
		DynamicObject entryLog = entryentity.addNew();
		entryLog.set("exceptionmsg", exceptionMsg);
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		entryLog.set("exceptionmsg_tag", sw.toString());
		SaveServiceHelper.save(new DynamicObject[] { logObj });
	}
}

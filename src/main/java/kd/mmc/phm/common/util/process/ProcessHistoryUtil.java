/*
 * Keeps field-level update-difference records for a process run and copies process runs along with
 * their fill-data resources. updateDiffField collects data-template resources from the run's nodes
 * with SQL, then loads template settings whose field rows read from tables with field logic "2".
 * It builds one diff per resource_table_field key, reuses stored diffs that have the same key,
 * deletes stored ones no longer produced, and clears the latest flag where a table change is newer
 * than the diff. The copy methods clone a run under a new id and a numbered name, and give its
 * fill-data resources fresh ids. countUpatingNodes counts a run's nodes in the AUTO state.
 */
package kd.mmc.phm.common.util.process;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.consts.CommonConsts;
import kd.mmc.phm.common.enums.ResourceTypeEnum;
import kd.mmc.phm.common.enums.RunningState;
import kd.mmc.phm.common.enums.datatemp.DataResourceEnum;

/**
 * 流程历史处理工具
 */
public class ProcessHistoryUtil {

	/**
	 * 生成流程执行数据更新差异数据及维护差异数据最新状态
	 */
	public static void updateDiffField(DynamicObject processHistory) {

		// A zero flowdefine_id means the run has no process definition, so the method returns
		// without reading or writing any diff data.
		long processId = processHistory.getLong("flowdefine_id");
		long processParentId = processHistory.getLong("parentid");
		if (processId == 0) {
			return;
		}
		Date date = processHistory.getDate("createtime");
		// For a copied run the parent's createtime is used when the parent row exists, so every
		// new diff is dated from the original run; otherwise the run's own createtime is kept.
		if (processParentId != 0) {
			QFilter qFilter = new QFilter("id", "=", processParentId);
			DynamicObject processParent = QueryServiceHelper.queryOne("phm_process_history", "createtime",
					new QFilter[] { qFilter });
			date = processParent == null ? date : processParent.getDate("createtime");
		}

		long processHistoryId = processHistory.getLong("id");

		// 已经存在的差异数据
		Map<String, DynamicObject> existsDiffs = getProcessUpdateDiffs(processHistoryId);

		// 流程节点资源差异数据
		List<DynamicObject> processDataUpdateDiff = resourceDataUpdataDiff(processHistoryId, date);
		// Returning here skips the deletion step below, so stored diffs stay untouched when no
		// template field qualifies.
		if (processDataUpdateDiff == null || processDataUpdateDiff.isEmpty()) {
			return;
		}

		// 差异项节点资源使用原有的差异项
		for (int i = 0; i < processDataUpdateDiff.size(); i++) {
			// Swapping in the stored diff keeps its id, latest flag and modifydate, and removing
			// it from the map leaves only diffs that are no longer produced; e.g. stored T_A_X and
			// T_A_Y with a new build of only T_A_X reuses T_A_X and deletes T_A_Y.
			DynamicObject diff = processDataUpdateDiff.get(i);
			String number = diff.getString("billno");
			DynamicObject oldDiff = existsDiffs == null ? null : existsDiffs.get(number);
			if (oldDiff != null) {
				processDataUpdateDiff.set(i, oldDiff);
				existsDiffs.remove(number);
			}
		}

		// 如果有多余的差异项，则删除
		if (existsDiffs != null && !existsDiffs.isEmpty()) {
			// Collects the ids of the leftover stored diffs so they can be deleted in one call.
			Object[] pks = existsDiffs.values().stream().map(x -> x.get("id")).toArray();
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("phm_process_updatediff"), pks);
		}

		// 得到流程差异数据影响的表
		Map<String, List<DynamicObject>> processDataDiffTableMap = processDataUpdateDiff.stream()
				.collect(Collectors.groupingBy(x -> x.getDynamicObject("datatable").getString("number")));
		// 查询上述表的变动信息
		Map<String, List<DynamicObject>> tableDiffMap = getTableDiffs(processDataDiffTableMap.keySet());

		List<DynamicObject> saveList = new ArrayList<DynamicObject>();
		List<DynamicObject> updateList = new ArrayList<DynamicObject>();

		// 比较数据，流程文件发生的变动需要晚于表被变动的时间才可能生效
		// 从而更新流程变动最新状态
		for (Map.Entry<String, List<DynamicObject>> entry : processDataDiffTableMap.entrySet()) {
			// getTableDiffs keys its map by uppercased table name, so the key is uppercased here
			// to make the match case-insensitive.
			String tableName = StringUtils.upperCase(entry.getKey());
			List<DynamicObject> fieldsDiff = entry.getValue();
			List<DynamicObject> fieldsChanges = tableDiffMap == null ? null : tableDiffMap.get(tableName);
			// Field names are uppercased too; if a table lists the same field twice, the later row
			// wins.
			Map<String, DynamicObject> fieldsChangeMap = new HashMap<String, DynamicObject>(4);
			if (fieldsChanges != null && !fieldsChanges.isEmpty()) {
				fieldsChanges.forEach(x -> fieldsChangeMap.put(StringUtils.upperCase(x.getString("field")), x));
			}

			fieldsDiff.forEach(x -> {
				long id = x.getLong("id");
				// Diffs built fresh in resourceDataUpdataDiff carry id 0 and are inserted, while
				// reused stored diffs are updated.
				if (id == 0) {
					saveList.add(x);
				} else {
					updateList.add(x);
				}

				String fieldNumber = StringUtils.upperCase(x.getString("tablefield"));
				DynamicObject tableFieldDiff = fieldsChangeMap.get(fieldNumber);
				if (tableFieldDiff == null) {
					return;
				}

				Date processFieldModifyDate = x.getDate("modifydate");
				Date tableFieldModifyDate = tableFieldDiff.getDate("modifydate");
				// Only a table change strictly later than the diff's date clears the flag; e.g.
				// diff 10:00 and table change 10:05 gives "0", equal times keep it. Nothing here
				// sets a reused diff back to "1".
				if (tableFieldModifyDate.getTime() > processFieldModifyDate.getTime()) {
					x.set("latest", "0");
				}
			});
		}

		// New diffs are inserted first, then reused diffs are updated, each in a single batch.
		if (!CollectionUtils.isEmpty(saveList)) {
			SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
		}
		if (!CollectionUtils.isEmpty(updateList)) {
			SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Each query row is one entry line of a table-difference record, flattened to tablename, field
	 * and modifydate, and rows are grouped by uppercased tablename at column 0; null comes back
	 * only if the query itself returns null.
	 */
	private static Map<String, List<DynamicObject>> getTableDiffs(Set<String> tableNames) {
		QFilter qFilter = new QFilter("tablename", "in", tableNames);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("phm_table_difference",
				"tablename,entryentity.field field,entryentity.modifydate modifydate", qFilter.toArray());
		if (dynamicObjects == null) {
			return null;
		}
		return dynamicObjects.stream()
				.collect(Collectors.groupingBy(item -> StringUtils.upperCase(item.getString(0))));
	}

	/**
	 * 查询出已经存在的差异数据
	 */
	private static Map<String, DynamicObject> getProcessUpdateDiffs(Long processHistoryId) {

		// 查询条件，指定的流程的所有数据
		QFilter filter = new QFilter("processhistory", "=", processHistoryId);

		StringJoiner selectFields = new StringJoiner(",");
		selectFields.add("id").add("billno").add("latest");
		selectFields.add("processhistory").add("datatable").add("tablefield").add("modifydate");

		// Returns null instead of an empty map when nothing is stored, and callers check for null;
		// if two stored diffs share a billno, the later one wins.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("phm_process_updatediff", selectFields.toString(),
				filter.toArray());
		if (dynamicObjects == null || dynamicObjects.length == 0) {
			return null;
		}
		Map<String, DynamicObject> map = new HashMap<String, DynamicObject>(dynamicObjects.length);
		for (DynamicObject dynamicObject : dynamicObjects) {
			map.put(dynamicObject.getString("billno"), dynamicObject);
		}
		return map;
	}

	/**
	 * Maps each template's tempconf id to its phm_billtemp row (id, number, tempconf), skipping
	 * templates with no setting; returns null when no template rows are found.
	 */
	private static Map<Long, DynamicObject> getDataTempConfIds(List<Long> dataTempIds) {
		QFilter qFilter = new QFilter("id", "in", dataTempIds);
		Map<Long, DynamicObject> tempConfMap = Maps.newHashMapWithExpectedSize(16);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("phm_billtemp", "id,number,tempconf",
				qFilter.toArray());
		if (dynamicObjects == null || dynamicObjects.isEmpty()) {
			return null;
		}
		dynamicObjects.forEach(x -> {
			long tempConfId = x.getLong(2);
			if (tempConfId != 0) {
				tempConfMap.put(Long.valueOf(tempConfId), x);
			}
		});
		return tempConfMap;
	}

	/**
	 * 生成流程节点关联的流程资源更新差异数据
	 */
	private static List<DynamicObject> resourceDataUpdataDiff(Long processHistoryId, Date date) {
		// Pipeline: node resource ids, then template rows keyed by setting id, then the setting
		// rows, then one diff per qualifying field row.
		List<Long> dataTempIds = getProcessDataTempResources(processHistoryId);
		Map<Long, DynamicObject> tempConfIds = getDataTempConfIds(dataTempIds);
		if (tempConfIds == null) {
			return null;
		}

		DynamicObject[] tempConfs = getDataTempConf(tempConfIds.keySet());
		if (tempConfs == null || tempConfs.length == 0) {
			return null;
		}

		List<DynamicObject> processDataDiffs = new ArrayList<DynamicObject>(16);
		Set<String> billNos = new HashSet<String>();
		for (DynamicObject tempConf : tempConfs) {
			if (tempConf == null) {
				continue;
			}

			Long tempConfId = tempConf.getLong("id");
			// The setting is matched back to its template, whose id becomes resource_id and whose
			// number starts the billno; the fallbacks are 0 and "".
			DynamicObject resourceObj = tempConfIds.get(tempConfId);
			Long resourceId = resourceObj == null ? 0 : resourceObj.getLong("id");
			String resourceNumber = resourceObj == null ? "" : resourceObj.getString("number");

			DynamicObjectCollection columnConfs = tempConf.getDynamicObjectCollection("fieldentryentity");
			if (columnConfs == null || columnConfs.isEmpty()) {
				continue;
			}
			for (DynamicObject columnConf : columnConfs) {
				DynamicObject dataTable = columnConf.getDynamicObject("datatable");
				String tableName = dataTable == null ? "" : dataTable.getString("number");
				String tableField = columnConf.getString("fieldnumber");

				// 滤重唯一标识
				String billNo = resourceNumber + "_" + tableName + "_" + tableField;
				// The key is checked before the field-logic test, so a key first seen on a row
				// whose logic is not "2" is skipped for later rows as well; e.g. "T01_ORDERS_QTY"
				// keeps one diff across all settings.
				if (billNos.contains(billNo)) {
					continue;
				} else {
					billNos.add(billNo);
				}

				// The load filter only selects settings that have such a row, so field logic "2"
				// is checked again for each row.
				boolean isIndexValue = "2".equals(columnConf.getString("fieldlogic"));
				if (!isIndexValue) {
					continue;
				}

				// No id is set, which updateDiffField reads as 0 and sends to save.
				DynamicObject processDataDiff = new DynamicObject(
						EntityMetadataCache.getDataEntityType("phm_process_updatediff"));
				processDataDiff.set("billno", billNo);
				processDataDiff.set("processhistory", processHistoryId);

				processDataDiff.set("resourcetype", ResourceTypeEnum.DATETEMP.getValue());
				processDataDiff.set("resource_id", resourceId);

				processDataDiff.set("datatable", columnConf.get("datatable"));
				processDataDiff.set("tablefield", tableField);
				processDataDiff.set("tablefieldname", columnConf.get("fieldname"));
				processDataDiff.set("fieldtype", columnConf.get("fieldlogic"));

				processDataDiff.set("modifydate", date);
				processDataDiff.set("latest", "1");
				processDataDiffs.add(processDataDiff);
			}
		}

		return processDataDiffs;
	}

	/**
	 * 获取流程节点模板资源
	 */
	private static List<Long> getProcessDataTempResources(Long processHistoryId) {
		// Joins run to nodes on fid and nodes to node resources on the entry id, keeping resources
		// of the data-template type; a template used by several nodes appears once per use.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append(
				"select c.fresourceid  from t_phm_process_history a left join  t_phm_process_node b on a.fid =b.fid ",
				new Object[0]);
		sqlBuilder.append(" left  join  t_phm_node_resource c");
		sqlBuilder.append("  on b.fentryid = c.fentryid ", new Object[0]);

		sqlBuilder.append("where a.fid = ? and c.ftype = ?",
				new Object[] { processHistoryId, ResourceTypeEnum.DATETEMP.getValue() });
		List<Long> dataTempIds = Lists.newArrayListWithCapacity(10);

		// try-with-resources closes the DataSet even if reading a row fails.
		try (DataSet ds = DB.queryDataSet("ProcessDataUpdateOp", CommonConsts.ROUTE_PHM, sqlBuilder)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				dataTempIds.add(row.getLong(0));
			}
		}
		return dataTempIds;
	}

	private static DynamicObject[] getDataTempConf(Collection<Long> tempConfIds) {

		// Narrows the settings to the given ids that have a field row which is table-sourced and
		// has field logic "2".
		QFilter qFilter = new QFilter("id", "in", tempConfIds);
		// 只获取数据资源
		QFilter qFilter1 = new QFilter("fieldentryentity.dataresource", "=", DataResourceEnum.TABLE.getValue());
		QFilter qFilter2 = new QFilter("fieldentryentity.fieldlogic", "=", "2");

		return BusinessDataServiceHelper.load("phm_billtemp_set",
				"id,fieldentryentity.cellcol,fieldentryentity.dataresource,fieldentryentity.datatable,fieldentryentity.fieldnumber,fieldentryentity.fieldname,fieldentryentity.fieldtype,fieldentryentity.fieldlogic,fieldentryentity.startrow",
				new QFilter[] { qFilter, qFilter1, qFilter2 });
	}

	/**
	 * 执行流程,默认复制流程
	 */
	public static void defaultCopyProcessHistory(long processHistoryId) {
		// The default copy is numbered after the run with "-0" and has this run as parent; if one
		// already exists the call does nothing, e.g. run "P100" gets a single "P100-0".
		DynamicObject processHistory = BusinessDataServiceHelper.loadSingle(processHistoryId, "phm_process_history");
		// 根据流程编号查询是否存在执行流程
		String number = processHistory.getString("number") + "-0";
		QFilter qFilter = new QFilter("number", "=", number);
		qFilter.and("parentid", "=", processHistoryId);
		DynamicObject defaultCopy = QueryServiceHelper.queryOne("phm_process_history", "id", qFilter.toArray());
		if (defaultCopy != null) {
			return;
		}
		copyProcessHistory(processHistory, processHistoryId, number);
	}

	/**
	 * 复制流程历史
	 */
	public static void copyProcessHistory(long processHistoryId, long parentId) {
		DynamicObject processHistory = BusinessDataServiceHelper.loadSingle(processHistoryId, "phm_process_history");
		processHistory.set("copystatus", processHistory.get("status")); // 将执行流程的状态放到复制历史字段
		Long copyId = ID.genLongId();
		DynamicObject processHistoryCopy = (DynamicObject) OrmUtils.clone(processHistory,
				processHistory.getDataEntityType(), false, true);
		processHistoryCopy.set("id", copyId);
		processHistoryCopy.set("exceptiondesc", null);

		// When copying a copy, the numbering comes from the parent run, so every copy shares the
		// parent's number as its base.
		String number = processHistory.getString("number");
		if (processHistoryId != parentId) { // 复制的是复制流程
			DynamicObject parentProcessHistory = QueryServiceHelper.queryOne("phm_process_history", "number",
					new QFilter[] { new QFilter("id", "=", parentId) });
			number = parentProcessHistory.getString("number");
		}

		// The default "-0" copy is left out of the count; e.g. a parent P100 with P100-0, P100-1
		// and P100-2 has two siblings, so the new copy becomes P100-3.
		QFilter qFilter = new QFilter("parentid", "=", parentId);
		qFilter.and("number", "!=", number + "-0");
		DynamicObjectCollection siblingCopies = QueryServiceHelper.query("phm_process_history", "id", qFilter.toArray());
		int copyNo = siblingCopies.size() + 1;

		copyProcessHistory(processHistory, parentId, number + "-" + copyNo);
	}

	/**
	 * 复制流程历史
	 */
	public static void copyProcessHistory(DynamicObject processHistory, long parentId, String number) {
		// copystatus is written on the source object before cloning so the clone carries the run's
		// status; the source is not saved here.
		processHistory.set("copystatus", processHistory.get("status")); // 将执行流程的状态放到复制历史字段
		Long copyId = ID.genLongId();
		DynamicObject processHistoryCopy = (DynamicObject) OrmUtils.clone(processHistory,
				processHistory.getDataEntityType(), false, true);
		processHistoryCopy.set("id", copyId);
		// The clone gets a fresh id, no exception text, the given number and the parent link.
		processHistoryCopy.set("exceptiondesc", null);// 将异常信息置空
		processHistoryCopy.set("number", number);
		processHistoryCopy.set("parentid", parentId);
		// Collects every fill-data id referenced by any node so that new ids can be generated for
		// them in one call.
		DynamicObjectCollection nodeCollection = processHistoryCopy.getDynamicObjectCollection("entryentity");
		List<Long> resourceIdList = new ArrayList<>();
		for (DynamicObject nodeEntry : nodeCollection) {
			DynamicObjectCollection resourceEntity = nodeEntry
					.getDynamicObjectCollection("subentryentity_resources");
			for (DynamicObject resource : resourceEntity) {
				resourceIdList.add(resource.getLong("resource_data_id"));
			}
		}

		// Pairs each old id with a freshly generated one by position; if an id repeats, the map
		// keeps the later new id for it.
		Map<Long, Long> resourceIdMap = new HashMap<>(resourceIdList.size());
		if (!CollectionUtils.isEmpty(resourceIdList)) {
			long[] newIds = ID.genLongIds(resourceIdList.size());
			for (int i = 0; i < resourceIdList.size(); i++) {
				resourceIdMap.put(resourceIdList.get(i), newIds[i]);
			}
		}

		long userId = Long.parseLong(RequestContext.get().getUserId());
		for (DynamicObject nodeEntry : nodeCollection) {
			// 将可以清除的分录先清除
			nodeEntry.set("subentryentity_task", null);
			nodeEntry.set("subentryentity_event", null);
			// 节点资源修改为新复制的资源
			DynamicObjectCollection resourceEntity = nodeEntry
					.getDynamicObjectCollection("subentryentity_resources");
			for (DynamicObject resource : resourceEntity) {
				resource.set("resource_modifier", userId); // 修改人
				resource.set("resource_modifytime", new Date());

				Long oldResourceId = resource.getLong("resource_data_id");
				// Resource rows are pointed at the new fill-data ids and at the copied run.
				resource.set("resource_data_id", resourceIdMap.get(oldResourceId));
				resource.set("resource_processhistory_id", copyId);
			}
		}

		processHistoryCopy.set("createtime", new Date());

		// 复制填报资料
		if (!CollectionUtils.isEmpty(resourceIdList)) {
			DynamicObjectType dt = EntityMetadataCache.getDataEntityType("phm_filldata_history");
			DynamicObject[] resourceHistoryList = BusinessDataServiceHelper.load(resourceIdList.toArray(), dt);
			DynamicObject[] resourceCopyList = new DynamicObject[resourceHistoryList.length];
			for (int i = 0; i < resourceHistoryList.length; i++) {
				DynamicObject dynamicObject = resourceHistoryList[i];
				Long resourceId = dynamicObject.getLong("id");
				DynamicObject resourceCopy = (DynamicObject) OrmUtils.clone(dynamicObject,
						dynamicObject.getDataEntityType(), false, true);
				resourceCopy.set("id", resourceIdMap.get(resourceId));
				resourceCopy.set("createtime", new Date());
				resourceCopy.set("modifytime", new Date());
				resourceCopy.set("creator", userId);
				resourceCopy.set("modifier", userId); // 修改人,复制的时候默认复制时的人
				resourceCopyList[i] = resourceCopy;
			}
			SaveServiceHelper.save(resourceCopyList);
		}

		// The copied run with all its node entries is saved last.
		SaveServiceHelper.save(new DynamicObject[] { processHistoryCopy });
	}

	/**
	 * Counts phm_process_node rows for the given run whose node_status equals the AUTO state
	 * value.
	 */
	public static int countUpatingNodes(long processHistoryId) {
		ORM orm = ORM.create();
		QFilter qFilter = new QFilter("historyid", "=", processHistoryId);
		qFilter.and(new QFilter("node_status", "=", RunningState.AUTO.getValue()));
		return orm.count("ProcessDataUpdateValidator", "phm_process_node", qFilter.toArray());
	}

}

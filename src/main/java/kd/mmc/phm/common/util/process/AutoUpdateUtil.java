/*
 * Recomputes the calculated cells of a filled template's saved spreadsheet from other templates'
 * audited data in the same process instance, then saves the result. updateConfigCell reads the
 * target history record and the template's classification. It routes classification "3" to
 * updateFixTempData, which handles fixed cells configured in phm_fixtpl_cellset, and every other
 * classification to updateNotFixTempData, which handles table columns configured in
 * phm_billtemp_set. Both paths collect source template ids, resolve audited source history records
 * through querySourceTempHistoryId, and parse each target spreadsheet JSON into nested maps. They
 * write computed values into those maps and pass them to updateHistoryData, which reruns cell
 * formulas, re-encodes the JSON and saves; the maps are persisted only at that last step.
 */
package kd.mmc.phm.common.util.process;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.StatusEnum;
import kd.mmc.phm.common.enums.ProcessResourceSourceEnum;
import kd.mmc.phm.common.enums.datatemp.DataResourceEnum;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.common.util.QueryUtils;
import kd.mmc.phm.common.util.datatemp.FixTempConfigParse;
import kd.mmc.phm.common.util.datatemp.TableLineConfigUnits;
import kd.mmc.phm.common.util.datatemp.TempDataHandleUtils;

/**
 * Holds only static helpers; all working state travels in the maps and collections passed between
 * them.
 */
public class AutoUpdateUtil {

	private static final Log LOG = LogFactory.getLog(AutoUpdateUtil.class);

	/**
	 * 自动更新通过{@link kd.mmc.phm.common.util.datatemp.TableLineConfigUnits}(动态表格)、
	 * {@link kd.mmc.phm.common.util.datatemp.FixTempConfigParse}(固定单据)取其它业务模板值进行计算的配置
	 * 
	 * @param tempId
	 *            模板id
	 * @param processHistoryId
	 *            流程id
	 * @param tempHistoryId
	 *            模板历史数据id
	 * @param entryNodeId
	 *            节点id
	 */
	public static void updateConfigCell(Long tempId, Long processHistoryId, Long tempHistoryId, Long entryNodeId) {
		// A one-element list because queryTempHistoryData takes a list; the returned collection is
		// later modified and saved in place.
		List<Long> list = Lists.newArrayList(tempHistoryId);
		// 该单据的历史数据
		DynamicObjectCollection tempHistoryData = queryTempHistoryData(list);
		// 获取该单据业务组织
		Long orgId = queryDataOrgId(tempId, processHistoryId, tempHistoryId, entryNodeId);

		// The filter matches a single template id, so the loop normally runs at most once, and
		// each early return ends the whole update without saving anything.
		QFilter qFilter = new QFilter("id", "in", tempId);
		// 配置分为动态表格与固定单据, 依据分类字段进行分开处理
		try (DataSet rows = ORM.create().queryDataSet("phm_queryTemp", "phm_billtemp",
				"id,tempclassify,tempconf,cellconf,realrow, number", qFilter.toArray())) {
			for (Row row : rows) {
				LOG.info("[ProcessResourceAutoUpdate] number: {}, tempclassify: {}",row.getString("number"), row.getString("tempclassify"));
				// Classification "3" marks a fixed bill driven by a cell configuration; any other
				// value is treated as a dynamic table driven by a field configuration.
				if ("3".equals(row.getString("tempclassify"))) {
					// A zero cellconf means no cell configuration is linked, so there is nothing
					// to compute.
					if (row.getLong("cellconf") == 0) {
						return;
					}
					// 固定单据
					List<DynamicObject> cellSet = queryFixTempConfig(row.getLong("cellconf"));
					// Only cell entries whose data resource is "2" are returned, so an empty list
					// means no cell draws on another template.
					if (CollectionUtils.isEmpty(cellSet)) {
						return;
					}
					updateFixTempData(tempHistoryData, cellSet, processHistoryId, entryNodeId, row.getString("number"),
							orgId);
				} else {
					// 动态表格
					if (row.getLong("tempconf") == 0) {
						return;
					}
					DynamicObject billtempSet = BusinessDataServiceHelper.loadSingle(row.getLong("tempconf"),
							"phm_billtemp_set");
					DynamicObjectCollection fieldentryentity = billtempSet
							.getDynamicObjectCollection("fieldentryentity");
					// The template's realrow is passed on as the default first row to recalculate.
					updateNotFixTempData(tempHistoryData, fieldentryentity, processHistoryId, entryNodeId,
							row.getLong("tempconf"), row.getInteger("realrow"), row.getString("number"), orgId);
				}
			}
		}

	}

	/**
	 * 根据资源类型查询单据的业务组织
	 * 
	 * @param tempId
	 * @param processHistoryId
	 * @param tempHistoryId
	 * @param entryNodeId
	 * @return
	 */
	private static Long queryDataOrgId(Long tempId, Long processHistoryId, Long tempHistoryId, Long entryNodeId) {
		// Matches the resource record of this exact node, process instance, history record and
		// template; only the first row's org is read.
		QFilter qFilter = new QFilter("entry_node", "=", entryNodeId); // 节点
		qFilter.and(new QFilter("resource_processhistory", "=", processHistoryId)); // 流程

		qFilter.and(new QFilter("resource_data", "=", tempHistoryId)); // 单据历史数据id
		qFilter.and(new QFilter("resource_number", "=", tempId)); // 单据id
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("phm_queryDataOrgId",
				"phm_process_resources", "resource_org",
				qFilter.toArray(), null)) {
			// No matching resource yields null, which querySourceTempHistoryId then treats as no
			// org restriction.
			if (!dataSet.hasNext()) {
				return null;
			}
			Row row = dataSet.next();
			return row.getLong("resource_org");
		}

	}

	/**
	 * 查询源数据模板对应的历史数据id
	 * 
	 * @param tempIds
	 *            源数据模板id
	 * @param processHistoryId
	 *            流程实例id
	 * @param entryNodeId
	 *            节点id
	 * @param orgId
	 *            业务组织id
	 * @return
	 */
	protected static List<Long> querySourceTempHistoryId(Set<Long> tempIds, Long processHistoryId, Long entryNodeId,
			Long orgId) {
		// Only audited data-template resources of the given source templates within this process
		// instance qualify.
		QFilter qFilter = new QFilter("resource_type", "=", ProcessResourceSourceEnum.DataTemp.getValue()); // 模板
		qFilter.and(new QFilter("resource_number", "in", tempIds)); // 源模板id
		// 当前节点的前一个节点集合
		Set<Long> preNodeEntryIds = ProcessQueryUtil.queryPreNodeEntryId(processHistoryId, entryNodeId);
		// When the current node has no preceding nodes, the node condition is dropped and
		// resources from any node of this process instance qualify.
		if (!CollectionUtils.isEmpty(preNodeEntryIds)) {
			qFilter.and(new QFilter("entry_node", "in", preNodeEntryIds));
		}
		qFilter.and(new QFilter("resource_processhistory", "=", processHistoryId));
		qFilter.and(new QFilter("resource_status", "=", StatusEnum.AUDIT.getValue())); // 审核通过的单据资源

		// 只取当前业务组织及业务组织为0的数据
		if (orgId != null && orgId != 0) {
			// A non-zero org keeps rows of that org plus rows stored with org 0; a null or 0 org
			// applies no org condition. Example: orgId 1001 allows resource_org 1001 or 0.
			qFilter.and(new QFilter("resource_org", "in", Arrays.asList(orgId, 0L)));
		}

		DynamicObjectCollection tempHistoryData = QueryServiceHelper.query(
				"phm_process_resources", "resource_data",
				qFilter.toArray());
		// Returns resource_data of each match without de-duplication, so the same history id can
		// appear more than once.
		return tempHistoryData.stream()
				.map(x -> x.getLong("resource_data")).collect(Collectors.toList());
	}

	/**
	 * 
	 * @param tempHistoryIdList 模板历史数据id
	 * @return 返回单据历史数据集合
	 */
	protected static DynamicObjectCollection queryTempHistoryData(List<Long> tempHistoryIdList) {
		QFilter qFilter = new QFilter("id", "in", tempHistoryIdList);
		// Callers rely on id, spreadjson_tag and template being selected here, and on modifytime
		// for the update that saves them.
		return ORM.create().query("phm_filldata_history",
				"id,spreadjson_tag,template,modifytime", qFilter.toArray());
	}

	/**
	 * 查询固定单据的数据源是从数据模板并且是计算列的范围
	 * 
	 * @param cellConfId 单据配置
	 * @return 返回计算表达值
	 */
	public static List<DynamicObject> queryFixTempConfig(Long cellConfId) {
		// 查询固定单据配置(数据源是从数据模板并且是计算列)
		DynamicObject billtempSet = BusinessDataServiceHelper.loadSingle(cellConfId, "phm_fixtpl_cellset");
		// Only entries whose dataresource is "2" survive; cells configured with other data
		// resources are left unchanged by this update.
		DynamicObjectCollection cellSetCollection = billtempSet.getDynamicObjectCollection("cellentryentity");
		return cellSetCollection.stream().filter(x -> "2".equals(x.getString("dataresource")))
				.collect(Collectors.toList());

	}

	/**
	 * 更新固定单据类型的计算配置
	 * 
	 * @param tempDataList        该单据的历史数据
	 * @param cellsetEntryEntity  计算列配置
	 * @param processHistoryId    流程id
	 * @param entryNodeId         节点id
	 * @param number              单据number
	 * @param orgId               单据的业务组织
	 */
	private static void updateFixTempData(List<DynamicObject> tempDataList,
			List<DynamicObject> cellsetEntryEntity, Long processHistoryId,
			Long entryNodeId, String number, Long orgId) {
		// Union of the source templates referenced by every calculated cell, so one query resolves
		// all source history records.
		Set<Long> tplIds = new HashSet<>(8);
		for (DynamicObject dynamicObject : cellsetEntryEntity) {
			DynamicObjectCollection datatemps = dynamicObject.getDynamicObjectCollection("datatemps");
			for (DynamicObject datatemp : datatemps) {
				tplIds.add(datatemp.getLong("fbasedataid_id"));
			}
		}
		// 源数据的历史数据id
		List<Long> sourceTempHistoryId = querySourceTempHistoryId(tplIds, processHistoryId, entryNodeId, orgId);
		LOG.info("[ProcessResourceAutoUpdate] number: {}, sourceTempHistoryId: {}", number, sourceTempHistoryId);
		// With no audited source data the method returns before saving, so neither zeros nor
		// formula results are written.
		if (CollectionUtils.isEmpty(sourceTempHistoryId)) {
			return;
		}
		DynamicObjectCollection sourceTempHistoryData = queryTempHistoryData(sourceTempHistoryId);

		// 目标数据spreadjson_tag key
		Map<Long, Map<String, Object>> tempIdToDataMap = getTempIdToDataMap(tempDataList);
		// Each formula cell is computed independently; results go into the parsed target maps,
		// which are saved once after the loop.
		for (DynamicObject cellsetDynamicObject : cellsetEntryEntity) {
			// 获取计算表达式
			String formula = cellsetDynamicObject.getString("formula");
			// Cells without a formula are skipped and keep their current value.
			if (StringUtils.isBlank(formula)) {
				continue;
			}
			// 获取datatpl(数据源)
			List<Long> sourceTplIds = cellsetDynamicObject.getDynamicObjectCollection("datatemps").stream()
					.map(x -> x.getLong("fbasedataid_id")).distinct().collect(Collectors.toList());
			// 根据数据源过滤目标模板
			List<DynamicObject> spreadjsonTags = sourceTempHistoryData.stream()
					.filter(x -> sourceTplIds.contains(x.getLong("template"))).collect(Collectors.toList());
			// If none of this cell's source templates has history data, the cell is set to zero in
			// every target.
			if (CollectionUtils.isEmpty(spreadjsonTags)) {
				// 查询不到源数据则置为0
				updateCellValue(tempIdToDataMap, cellsetDynamicObject.getInt("cellrow"),
						cellsetDynamicObject.getInt("cellcol"), BigDecimal.ZERO);
				continue;
			}
			// 按源模板分组源单据数据
			Map<Long, List<Map<String, Object>>> tempToTempRowDataMap = new HashMap<>(sourceTplIds.size());
			for (DynamicObject dataTemp : spreadjsonTags) {
				long templateId = dataTemp.getLong("template");
				if (sourceTplIds.contains(templateId)) {
					// getOrDefault does not insert, so the put below is what registers a newly
					// created list.
					List<Map<String, Object>> tempDatas = tempToTempRowDataMap.getOrDefault(templateId,
							new ArrayList<>(8));
					Map<String, Object> dataMap = TempDataHandleUtils.getRowMap(dataTemp.getString("spreadjson_tag"));
					tempDatas.add(dataMap);
					tempToTempRowDataMap.put(templateId, tempDatas);
				}
			}
			// 对结果进行赋值保存
			Object resultObject = FixTempConfigParse.paraseAndCalculate(formula, tempToTempRowDataMap,
					cellsetDynamicObject, sourceTplIds);
			updateCellValue(tempIdToDataMap, cellsetDynamicObject.getInt("cellrow"),
					cellsetDynamicObject.getInt("cellcol"), resultObject);
		}
		// Null field type map; formulas then run and all targets are saved together.
		updateHistoryData(tempIdToDataMap, tempDataList, null);
	}

	private static void updateNotFixTempData(List<DynamicObject> tempDataList,
			DynamicObjectCollection fieldentryentity, Long processHistoryId,
			Long entryNodeId, long targetTempConfigId, int realRow, String number, Long orgId) {
		// Only fields fed by another template are recalculated here.
		List<DynamicObject> fieldformulaList = fieldentryentity.stream()
				.filter(x -> DataResourceEnum.TEMP.getValue().equals(x.getString("dataresource")))
				.collect(Collectors.toList());
		if (CollectionUtils.isEmpty(fieldformulaList)) {
			return;
		}
		// Each remaining field names one source template through datatpl_id; the set removes
		// duplicates before querying.
		Set<Long> tplIds = fieldformulaList.stream().map(x -> x.getLong("datatpl_id")).collect(Collectors.toSet());
		// 源数据的历史数据id
		List<Long> sourceTempHistoryId = querySourceTempHistoryId(tplIds, processHistoryId, entryNodeId, orgId);
		LOG.info("[ProcessResourceAutoUpdate] number: {}, sourceTempHistoryId: {}", number, sourceTempHistoryId);
		if (CollectionUtils.isEmpty(sourceTempHistoryId)) {
			return;
		}
		// 需要进行计算的最小开始行，默认为realRow
		Integer minLineStartRow = fieldentryentity.stream().filter(dynamicObject -> DataResourceEnum.TABLE.getValue()
				.equals(dynamicObject.getString("dataresource")) && dynamicObject.getInt("startrow") > 0)
				.map(dynamicObject -> dynamicObject.getInt("startrow") - 1).min(Integer::compareTo).orElse(realRow);
		// Table-line fields with a configured start row may begin earlier than realRow, so the
		// smallest such 0-based row wins. Example: realRow 5 and table fields with startrow 3 and
		// 8 give min(2, 7) = 2, so recalculation starts at row 2; with no such field it starts at
		// 5.
		int calcuateStartRow = Math.min(minLineStartRow, realRow);
		LOG.info("[ProcessResourceAutoUpdate] number: {}, calcuateStartRow: {}, minLineStartRow: {}, realRow: {}",
				number, calcuateStartRow, minLineStartRow, realRow);
		// 源单据模板的历史数据
		DynamicObjectCollection sourceTempHistoryData = queryTempHistoryData(sourceTempHistoryId);
		// 查询单据模板实际行数
		Map<Long, Object> templateId2RealRow = QueryUtils.getId2PropertyValueForSingle("phm_billtemp", tplIds, "realrow");
		// 目标数据spreadjson_tag key
		Map<Long, Map<String, Object>> tempIdToDataMap = getTempIdToDataMap(tempDataList);
		// Fields are processed in turn; a later field writing the same column overwrites an
		// earlier one's values.
		for (DynamicObject dynamicObject : fieldformulaList) {
			Long templatId = dynamicObject.getLong("datatpl_id");
			List<String> spreadjsonTags = sourceTempHistoryData.stream()
					.filter(x -> templatId.equals(x.getLong("template"))).map(x -> x.getString("spreadjson_tag"))
					.collect(Collectors.toList());

			// 源单据模板实际行数
			int templateRow = (Integer) templateId2RealRow.getOrDefault(templatId, 0);

			// Source rows gathered from every history record of this field's template; templateRow
			// above falls back to 0 when the template has no realrow entry.
			List<Map<String, Object>> sourceRowMapList = TempDataHandleUtils.getRowDatas(spreadjsonTags);

			// 源单据开始取值行
			int lineStartRow = dynamicObject.getInt("startrow") - 1;

			// 源单据取值方式
			int format = dynamicObject.getInt("format");

			// 获取单据配置的表达式 0$tplLine['b'].value&count&tplLine['mon'].value=4&true&1&9&4&3
			String expressionAll = dynamicObject.getString("fieldformula");

			// 列索引 字段类型
			String[] colIndexAndFieldType = TableLineConfigUnits.getColIndexAndFieldType(expressionAll, targetTempConfigId);
			// 获取条件总数量
			int sourceIndex = TableLineConfigUnits.getSourceIndex(expressionAll);

			// 获取目标字段对应的表达式
			String[] formulaSplit = expressionAll.split("&");
			// The expression must contain at least one '&'; the second segment is the aggregate
			// formula, "count" for the sample expression above.
			String formula = formulaSplit[1];

			getStartRow(dynamicObject, realRow);
			// 对结果进行赋值保存
			for (Map.Entry<Long, Map<String, Object>> longMapEntry : tempIdToDataMap.entrySet()) {
				// Every target record gets the same column recalculated; the path sheets, Sheet1,
				// data must exist, while a missing dataTable simply means no rows.
				Map<String, Map<String, Object>> sheets = (Map<String, Map<String, Object>>) longMapEntry.getValue().get("sheets");
				// 该模板页所有的单元格内容
				Map<String, Object> sheetMap = sheets.get("Sheet1");
				Map<String, Map<String, Object>> data = (Map<String, Map<String, Object>>) sheetMap.get("data");
				Map<String, Object> rowMap = data.getOrDefault("dataTable", Collections.emptyMap());

				// 遍历目标单据各行
				for (Map.Entry<String, Object> entry : rowMap.entrySet()) {
					// Row keys are decimal strings holding 0-based row indexes; rows before the
					// computed start row are left as they are.
					int row = Integer.parseInt(entry.getKey());
					if (row < calcuateStartRow) {
						continue;
					}

					Object resultObject = null;
					Map<String, Map<String, Object>> colMap = (Map<String, Map<String, Object>>) entry.getValue();
					// The result stays null when the source has no rows or this row has no
					// condition cell, and that null is still written to the column.
					if (!CollectionUtils.isEmpty(sourceRowMapList)) {
						// colIndexAndFieldType[0] is the column key of the cell whose value is used as the
						// filter condition.
						Map<String, Object> conditionLineMap = colMap.get(colIndexAndFieldType[0]);
						if (conditionLineMap != null) {
							// The condition cell's current value is what the source rows are
							// matched against.
							Object filterData = conditionLineMap.get("value");
							resultObject = TableLineConfigUnits.paraseAndCalculate(sourceIndex, formula,
									sourceRowMapList, filterData, templateRow, format);
						}
					}

					// cellcol is the target column index; its cell must already exist in the row
					// map.
					int lineIndex = dynamicObject.getInt("cellcol");
					Map<String, Object> updateMap = colMap.get(Integer.toString(lineIndex));
					updateMap.put("value", resultObject);
				}
			}
		}
		// An empty field type map is handed to the save step.
		Map<Integer, String> colIndexToFieldTypeMap = new HashMap<>(16);
		updateHistoryData(tempIdToDataMap, tempDataList, colIndexToFieldTypeMap);
	}

	/**
	 * Converts the 1-based startrow to 0-based; an unset startrow of 0 becomes -1 and falls back
	 * to realRow. Example: startrow 4 gives 3, startrow 0 with realRow 6 gives 6.
	 */
	private static int getStartRow(DynamicObject fieldformula, int realRow) {
		// 未配置开始行时从真实行开始计算
		int startRow = fieldformula.getInt("startrow") - 1;
		if (startRow == -1) {
			startRow = realRow;
		}
		return startRow;
	}

	/**
	 * Parses each target's stored spreadsheet JSON, after SpreadUtils conversion, into a nested
	 * map keyed by history id, the same id updateHistoryData uses to find it again.
	 */
	private static Map<Long, Map<String, Object>> getTempIdToDataMap(List<DynamicObject> tempDataList) {
		Map<Long, Map<String, Object>> tempIdToDataMap = new HashMap<>(tempDataList.size());
		for (DynamicObject dynamicObject : tempDataList) {
			String spreadjsonTag = dynamicObject.getString("spreadjson_tag");
			String convertSpreadJson = SpreadUtils.convertSpreadJson(spreadjsonTag);
			Map<String, Object> spreadMap = SerializationUtils.fromJsonString(convertSpreadJson,
					Map.class);
			tempIdToDataMap.put(dynamicObject.getLong("id"), spreadMap);
		}
		return tempIdToDataMap;
	}

	/**
	 * 将计算好的结果赋值到内存Map
	 * 
	 * @param tempIdToDataMap modelTableId 模板id -table id tempDatas 模板内容
	 * @param row             行
	 * @param col             列
	 * @param resultObject    结果
	 */
	private static void updateCellValue(Map<Long, Map<String, Object>> tempIdToDataMap, int row, int col,
			Object resultObject) {
		// Writes the value into the same row and column of every target; row and column become
		// string keys, and the cell must already exist.
		for (Map.Entry<Long, Map<String, Object>> longMapEntry : tempIdToDataMap.entrySet()) {
			Map<String, Map<String, Object>> sheets = (Map<String, Map<String, Object>>) longMapEntry.getValue().get("sheets");
			// 该模板页所有的单元格内容
			Map<String, Object> sheetMap = sheets.get("Sheet1");
			Map<String, Map<String, Object>> data = (Map<String, Map<String, Object>>) sheetMap.get("data");
			Map<String, Object> rowMap = data.getOrDefault("dataTable", Collections.emptyMap());
			Map<String, Map<String, Object>> colMap = (Map<String, Map<String, Object>>) rowMap
					.get(Integer.toString(row));
			Map<String, Object> cellMap = colMap.get(Integer.toString(col));
			cellMap.put("value", resultObject);
		}
	}

	/**
	 * 保存spreadjsonTag、modifytime
	 * 
	 * @param tempIdToDataMap        spreadjsonTag list
	 * @param tempDataList           更新的数据
	 * @param colIndexToFieldTypeMap 列索引与字段类型
	 */
	private static void updateHistoryData(Map<Long, Map<String, Object>> tempIdToDataMap,
			List<DynamicObject> tempDataList, Map<Integer, String> colIndexToFieldTypeMap) {
		// Slot i matches tempDataList index i, so every target record is saved whether or not a
		// value changed.
		DynamicObject[] updata = new DynamicObject[tempDataList.size()];
		for (int i = 0; i < tempDataList.size(); i++) {
			DynamicObject dynamicObject = tempDataList.get(i);
			Map<String, Object> stringObjectMap = tempIdToDataMap.get(dynamicObject.getLong("id"));

			// 执行单元格公式
			formulaEvaluator(stringObjectMap, colIndexToFieldTypeMap);
			String convertSpreadJson = SerializationUtils.toJsonString(stringObjectMap);
			// The serialized map passes through convertCompressJson before being stored in
			// spreadjson_tag.
			String spreadjsonTag = SpreadUtils.convertCompressJson(convertSpreadJson);
			dynamicObject.set("spreadjson_tag", spreadjsonTag);

			// Each record's modifytime is stamped with the current time.
			dynamicObject.set("modifytime", new Date());
			updata[i] = dynamicObject;
		}
		// One batch update persists all targets.
		SaveServiceHelper.update(updata);
	}

	/**
	 * Only the first sheet's dataTable rows reach ExcelFormulaUtil; a missing dataTable passes an
	 * empty map.
	 */
	public static void formulaEvaluator(Map<String, Object> spreadData, Map<Integer, String> colIndexToFieldTypeMap) {

		Map<String, Map<String, Object>> sheets = (Map<String, Map<String, Object>>) spreadData.get("sheets");
		// 该模板页所有的单元格内容
		Map<String, Object> sheetMap = sheets.get("Sheet1");
		Map<String, Map<String, Object>> data = (Map<String, Map<String, Object>>) sheetMap.get("data");
		Map<String, Object> rowMap = data.getOrDefault("dataTable", Collections.emptyMap());

		ExcelFormulaUtil.executeFormula(rowMap);
	}

}

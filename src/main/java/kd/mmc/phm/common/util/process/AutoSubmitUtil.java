/*
 * Turns an auto-submit request into a filled data template history record plus a process resource
 * that links it to a node instance. createProcessResource is the entry point: under a distributed
 * lock keyed by process history, node entry, resource type and resource id, it skips resources
 * that already exist and otherwise runs createResource in a new transaction. createResource builds
 * the history record, with spread JSON filled from the template's configuration, saves the
 * resource, updates task progress, and may complete the node and create the next node's task.
 * Failures roll back and are written to the process calculation error log.
 */
package kd.mmc.phm.common.util.process;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.formula.FormulaEngine;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.phm.common.EnableEnum;
import kd.mmc.phm.common.StatusEnum;
import kd.mmc.phm.common.domian.process.AutoSubmitParam;
import kd.mmc.phm.common.enums.DealTypeEnum;
import kd.mmc.phm.common.enums.ProcessErrorTypeEnum;
import kd.mmc.phm.common.enums.ProcessResourceSourceEnum;
import kd.mmc.phm.common.enums.RunningState;
import kd.mmc.phm.common.enums.datatemp.DataResourceEnum;
import kd.mmc.phm.common.info.FormulaColumnInfo;
import kd.mmc.phm.common.info.IndexCol;
import kd.mmc.phm.common.serviece.workbench.ProcessCalcLogService;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.common.spread.model.Cell;
import kd.mmc.phm.common.util.VersionRuleUtils;
import kd.mmc.phm.common.util.datatemp.FixTempConfigParse;
import kd.mmc.phm.common.util.datatemp.MultiTempConfigParse;

/**
 * @description 自动提交工具类
 */
public class AutoSubmitUtil {

    /**
     * Entity of the template history records. It is also stored as resource_datatype, so a
     * resource row points at one of these records.
     */
    private static final String ENTITY_HISTORY = "phm_filldata_history";

    /**
     * Prefix for the ORM query keys built in this class.
     */
    private static final String algoKey = "AutoSubmitUtil.";

    private static final Log logger = LogFactory.getLog(AutoSubmitUtil.class);

    /**
     * Despite its name, this submits one background job on the PHMProcessAutoSubmit pool with the
     * caller's request context and returns at once. The job handles the items one after another in
     * list order. Because createProcessResource catches exceptions from resource creation, a
     * failing item normally does not stop the rest.
     */
    public static void createResourceSync(List<AutoSubmitParam> autoSubmitList) {
        ThreadPools.executeOnceIncludeRequestContext("PHMProcessAutoSubmit", () -> {
            for (AutoSubmitParam autoSubmitParam : autoSubmitList) {
                createProcessResource(autoSubmitParam);
            }
        }, "phm");
    }

    /**
     * Does nothing unless the resource type is the data template source. The steps run in a fixed
     * order: the history record must exist before the resource row can reference its id, and
     * progress is updated only after both are saved. This runs inside the transaction opened by
     * createProcessResource, so an exception here marks that transaction for rollback.
     */
    public static void createResource(AutoSubmitParam autoSubmitParam) {

        if (ProcessResourceSourceEnum.DataTemp.getValue().equals(autoSubmitParam.getResourceType())) {
            //创建数据模板历史版本
            Long tempHistoryId = createTempHistory(autoSubmitParam.getResourceId(), autoSubmitParam.getProcessId(),autoSubmitParam.getProcessHistoryId(),autoSubmitParam.getEntryNodeId());
            //创建流程资源
            createProcesResourceHistory(autoSubmitParam, tempHistoryId);

            //更新数据模板进度
            int isCheckNodeTaskFinish  = ProcessUpdateUtil.updateTaskProgress(autoSubmitParam.getEntryNodeId(),autoSubmitParam.getResourceId(),1,"1");

            boolean fromEvent = autoSubmitParam.getFromEvent();
            // Requests flagged as coming from an event skip node completion here, as does any
            // progress result other than 1. When queryNodeFinish reports the node finished, the
            // node is set to COMPLETED and the next node's task is created from this history's
            // node entries.
            if(!fromEvent && isCheckNodeTaskFinish ==1){
                //检查当前节点是否完成
                boolean isFinish  = ProcessQueryUtil.queryNodeFinish(autoSubmitParam.getEntryNodeId());
                if(isFinish){
                    ProcessUpdateUtil.updateNodeStatusByNodeEntryId(autoSubmitParam.getEntryNodeId(), RunningState.COMPLETED.getValue());
                    DynamicObjectCollection nodeEntryList  = ProcessQueryUtil.queryNodeEntry(autoSubmitParam.getProcessHistoryId());
                    ProcessUpdateUtil.createNextNodeTask(autoSubmitParam.getEntryNodeId(), autoSubmitParam.getProcessHistoryId(),autoSubmitParam.getProcessId(),nodeEntryList);
                }
            }
        }
    }

    /**
     * Saves one phm_process_resources row for the node instance. resource_data holds the new
     * history id with ENTITY_HISTORY as its type, resource_number holds the template id, and the
     * status is audited. These are the same four values existProcessResource matches, so once this
     * row is committed the later check finds it and the resource is not created twice.
     */
    private static void createProcesResourceHistory(AutoSubmitParam autoSubmitParam, Long tempHistoryId) {
        Long tempId = autoSubmitParam.getResourceId();
        Long processHistoryId = autoSubmitParam.getProcessHistoryId();
        Long entryNodeId = autoSubmitParam.getEntryNodeId();
        String dealType = autoSubmitParam.getDealType();

        MainEntityType dt = EntityMetadataCache.getDataEntityType("phm_process_resources");
        DynamicObject dynamicObject = new DynamicObject(dt);
        // 节点实例
        dynamicObject.set("entry_node", entryNodeId);
        // 数据来源
        dynamicObject.set("resource_datatype", ENTITY_HISTORY);
        dynamicObject.set("resource_data", tempHistoryId);
        // 资源来源
        dynamicObject.set("resource_type", ProcessResourceSourceEnum.DataTemp.getValue());
        dynamicObject.set("resource_number", tempId);
        // 修改时间
        dynamicObject.set("resource_modifytime", new Date());
        // 所属流程记录
        dynamicObject.set("resource_processhistory", processHistoryId);
        // 状态
        dynamicObject.set("resource_status", StatusEnum.AUDIT.getValue());
        // 提交方式
        dynamicObject.set("resource_dealtype", dealType);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Builds and saves a history snapshot of the template, then returns its pre-generated id.
     * Organization, control strategy and template version rule are copied from phm_billtemp; if no
     * row matches, those fields stay unset and the template rule counts as 0. Number and name
     * start as the template id but are replaced by the version rule's number once the period is
     * computed.
     */
    private static Long createTempHistory(Long tempId, Long processId, Long processHistoryId, Long nodeEntryId) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(ENTITY_HISTORY);
        long tempHistoryId = ID.genLongId();
        DynamicObject dynamicObject = new DynamicObject(dt,tempHistoryId);
        dynamicObject.set("template",tempId);

        //从数据模板中复制组织、控制策略、版本规则
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("id","=",tempId);
        long templateVersionRuleId = 0L;
        try (DataSet dataSet = ORM.create().queryDataSet(algoKey + "queryTemplate",
                "phm_billtemp","createorg, ctrlstrategy, versionrule",
                filters,null,1)) {
            if(dataSet.hasNext()){
                Row row = dataSet.next();
                dynamicObject.set("createorg",row.get(0));
                dynamicObject.set("ctrlstrategy",row.get(1));
                templateVersionRuleId = row.getLong(2);
            }
        }
        dynamicObject.set("number",String.valueOf(tempId));
        dynamicObject.set("name",String.valueOf(tempId));
        dynamicObject.set("enable", EnableEnum.ENABLE.getValue());
        dynamicObject.set("status", StatusEnum.AUDIT.getValue());
        // The creator comes from the current request context, so the calling thread must carry a
        // context whose user id parses as a long.
        dynamicObject.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        dynamicObject.set("createtime", new Date());

        //根据流程版本规则、模板版本规则填充周期
        DynamicObject processDynamicObject = BusinessDataServiceHelper.loadSingle(processId, "phm_flow_define", "versionrule,globalrule");
        boolean useGlobal = processDynamicObject.getBoolean("globalrule");
        long processVersionRuleId = processDynamicObject.getLong("versionrule_id");
        long versionRuleId;
        //优先使用模板版本
        if(useGlobal || templateVersionRuleId == 0L){
            //若流程使用全局流程版本设置，则使用流程定义设置的版本设置
            versionRuleId = processVersionRuleId;
        }else{
            //若使用模板独立版本，则使用模板版本
            versionRuleId = templateVersionRuleId;
        }

        dynamicObject.set("versionrule", versionRuleId);
        // Sets starttime, endtime and number from the chosen rule; the next line copies that
        // number into name.
        fillNumberByRule(dynamicObject, versionRuleId);
        dynamicObject.set("name", dynamicObject.getString("number"));

        //数据取值
        String spreadJson = getTempSpreadJson(tempId, processHistoryId, nodeEntryId);
        dynamicObject.set("spreadjson_tag", spreadJson);

        // The record is saved only after the spread JSON is built, so an exception while filling
        // values leaves no history record.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return tempHistoryId;
    }

    /**
     * Loads the template's stored spread JSON, writes header formula results and configured data
     * into the first sheet's cell map, and returns the re-serialized string. Only the sheet named
     * Sheet1 is filled; other sheets pass through unchanged. The template configuration is loaded
     * only when tempconf is set, and both header formulas and multi-row filling depend on it.
     */
    private static String getTempSpreadJson(Long tempId, Long processHistoryId, Long nodeEntryId) {
        DynamicObject templete = QueryServiceHelper.queryOne("phm_billtemp",
                "id,tempclassify,number,tempconf,cellconf,realrow,realcol,spreadjson_tag",
                new QFilter("id", "=", tempId).toArray());
        String spreadJson = templete.getString("spreadjson_tag");
        long tempConfId = templete.getLong("tempconf");
        DynamicObject tempConfObj = null;
        if (tempConfId != 0L) {
            tempConfObj = BusinessDataServiceHelper.loadSingle(tempConfId, "phm_billtemp_set");
        }

        // The stored string goes through SpreadUtils.convertSpreadJson before parsing, and
        // getRetrunSpreadjsonTag applies convertCompressJson before returning.
        String convertSpreadJson = SpreadUtils.convertSpreadJson(spreadJson);
        Map<String,Object> spreadMap = SerializationUtils.fromJsonString(convertSpreadJson,Map.class);

        //数据列表所在sheet，暂不支持多个sheet数据取值
        Map<String, Map<String,Object>> sheets = (Map<String, Map<String,Object>>)spreadMap.get("sheets");
        // A missing sheets entry, Sheet1 or data map makes the following lines throw
        // NullPointerException, which createProcessResource records as an error.
        Map<String,Object> sheetMap = sheets.get("Sheet1");
        Map<String, Map<String,Object>> data = (Map<String, Map<String,Object>>)sheetMap.get("data");
        // Rows are keyed by row index as a string, each mapping column index strings to a cell map
        // holding value, formula, style and lock flag. A sheet without one gets an empty one.
        Map<String, Object> rowMap = data.computeIfAbsent("dataTable", key -> new HashMap<>());

        //表头公式取值
        if (tempConfObj != null) {
            DynamicObjectCollection collection = tempConfObj.getDynamicObjectCollection("headentryentity");
            List<Cell> cellList = new ArrayList<>(collection.size());
            // Each non-blank header formula is evaluated once and placed at its configured row and
            // column; blank entries are skipped. Header cells stay unlocked because
            // updateHeadCellValue does not apply the lock style.
            for (DynamicObject obj : collection) {
                String formula = obj.getString("headformula");
                if (StringUtils.isNotBlank(formula)) {
                    Object newValue = FormulaEngine.execExcelFormula(formula);
                    int headCol = obj.getInt("headcol");
                    int headRow = obj.getInt("headrow");
                    cellList.add(new Cell(headRow, headCol, newValue));
                }
            }

            //创建表头取值单元格
            updateHeadCellValue(rowMap, cellList);
        }

        String tempclassify = templete.getString("tempclassify");

        // Multi-row filling needs a template configuration. With tempclassify 2 and no
        // configuration, neither branch runs and no values are written before the final
        // formulaEvaluator call.
        if ("2".equals(tempclassify) && tempConfId != 0) {
            //多行表样式
            String tempNumber = templete.getString("number");
            int realRow = templete.getInt("realrow");
            int realCol = templete.getInt("realcol");
            Map<String, Object> datas = MultiTempConfigParse.getDataMapByConfig(tempConfObj, processHistoryId, nodeEntryId, tempConfId, tempNumber, realRow, null);
            List<Cell> cells = (List<Cell>)datas.get("cellList");

            //为增行的部分添加行以及空单元格
            //结束行
            int endRow = (Integer) datas.get("endRow");
            //开始行
            int startRow = (Integer) datas.get("startRow");

            // Appends rows from realRow up to endRow - 1, each with realCol cells whose value is
            // null. Example: realRow 10, endRow 13 and realCol 4 add rows "10", "11" and "12",
            // each with columns "0" to "3". When endRow is not greater than realRow, nothing is
            // added. Each put replaces any row map already stored under that key, including header
            // cells written above.
            int appendRows = endRow - realRow;
            for (int row = 0; row < appendRows; row++) {
                Map<String, Map<String, Object>> colMap = new HashMap<>(realCol);
                for (int col = 0; col < realCol; col++) {
                    Map<String, Object> colMapValue = new HashMap<>(1);
                    //空单元格的value显式置为null
                    colMapValue.put("value", null);
                    colMap.put(Integer.toString(col), colMapValue);
                }
                rowMap.put(Integer.toString(realRow + row), colMap);
            }

            //填充取值到spreadjson
            updateCellValue(rowMap, cells);


            //处理公式列
            if(Objects.nonNull(tempConfObj)){
                // Only field entries whose data resource is EXCEL become formula columns.
                DynamicObjectCollection fieldEntryEntity  = tempConfObj.getDynamicObjectCollection("fieldentryentity");
                List<DynamicObject> excelFormulaSet = fieldEntryEntity.stream().filter(x->DataResourceEnum.EXCEL.getValue().equals(x.getString("dataresource"))).collect(Collectors.toList());
                if(!CollectionUtils.isEmpty(excelFormulaSet)){
                    addFormulaAndCalculate(rowMap,excelFormulaSet,startRow);
                }
            }

            // rowCount is set to endRow so the sheet's row count covers the appended rows.
            sheetMap.put("rowCount",endRow);
        } else if ("3".equals(tempclassify)) {
            //按单元格配置取值，不增行
            long cellConfId = templete.getLong("cellconf");
            if (cellConfId != 0L) {
                List<Cell> dataByCellConfId = FixTempConfigParse.getDataByCellConfId(cellConfId, processHistoryId, nodeEntryId, null);
                updateCellValue(rowMap, dataByCellConfId);
            }
        }

        // Runs for every template class, after all values and formulas have been written into
        // spreadMap.
        AutoUpdateUtil.formulaEvaluator(spreadMap, null);

        return getRetrunSpreadjsonTag(spreadMap);
    }
    
    /**
     * Only attaches formula text to cells that already exist in formula columns; it creates no
     * cells. Each EXCEL entry supplies a column and a start row. Every row and column key in
     * rowMap must parse as an integer, or NumberFormatException is thrown.
     */
    private static void addFormulaAndCalculate(Map<String, Object> rowMap,List<DynamicObject> excelFormulaSet,int startRow){
        List<FormulaColumnInfo> formulaColumnInfoList = new ArrayList<>(8);
        for(DynamicObject obj:excelFormulaSet){
            if(DataResourceEnum.EXCEL.getValue().equals(obj.getString("dataresource"))){
                //公式列起始行取配置起始行与startRow中的较大者
                int colStartRow = obj.getInt("startrow")>startRow?obj.getInt("startrow"):startRow;
                String fieldFormula = obj.getString("calculateconf");
                int cellCol = obj.getInt("cellcol");
                FormulaColumnInfo formulaColumnInfo = new FormulaColumnInfo();
                formulaColumnInfo.setStartRow(colStartRow);
                formulaColumnInfo.setFormulaCol(new IndexCol(cellCol,"",""));
                formulaColumnInfo.setFormula(fieldFormula);
                formulaColumnInfoList.add(formulaColumnInfo);
            }
        }
        Set<Integer> colList = formulaColumnInfoList.stream().map(x -> x.getFormulaCol().getCol()).collect(Collectors.toSet());

        //为表格添加公式
        for(Map.Entry<String,Object> rowData:rowMap.entrySet()){
            int rowIndex =Integer.parseInt(rowData.getKey());

            Map<String,Object> colMap = (Map<String,Object>)rowData.getValue();
            for(Map.Entry<String,Object> colData:colMap.entrySet()){
                int colIndex =Integer.parseInt(colData.getKey());

                Map<String,Object> colDataValue = (Map<String,Object>)colData.getValue();

                //处理当前列为公式
                if(colList.contains(colIndex)){
                    // If two entries share a column, the first one in list order supplies the
                    // formula and start row.
                    FormulaColumnInfo formulaColumnInfo = formulaColumnInfoList.stream().filter(x->x.getFormulaCol().getCol() == colIndex).findFirst().get();

                    //判断当前行是否在公式列范围内
                    if(rowIndex < formulaColumnInfo.getStartRow()){
                        continue;
                    }
                    String formula = formulaColumnInfo.getFormula();
                    colDataValue.put("formula",formula);
                }
            }
        }
    }

    /**
     * 更新表头单元格数据
     */
    private static void updateHeadCellValue(Map<String, Object> rowMap, List<Cell> cellList) {
        if (CollectionUtils.isEmpty(cellList)) {
            return;
        }

        for (Cell cell : cellList) {
            Map<String, Map<String,Object>> colMap = (Map<String, Map<String,Object>>) rowMap.computeIfAbsent(Integer.toString(cell.getRow()), k->new HashMap<>());

            Map<String,Object> cellMap = colMap.computeIfAbsent(Integer.toString(cell.getCol()), x->new HashMap<>(1));
            cellMap.put("value", cell.getValue());
            colMap.put(Integer.toString(cell.getCol()), cellMap);
        }
    }

    /**
     * 更新单元格数据
     */
    private static void updateCellValue(Map<String, Object> rowMap, List<Cell> cellList) {
        if (CollectionUtils.isEmpty(cellList)) {
            return;
        }

        for (Cell cell : cellList) {
            Map<String, Map<String,Object>> colMap = (Map<String, Map<String,Object>>)rowMap.computeIfAbsent(Integer.toString(cell.getRow()), k->new HashMap<>());
            Map<String,Object> cellMap = colMap.computeIfAbsent(Integer.toString(cell.getCol()), x->new HashMap<>(1));
            cellMap.put("value", cell.getValue());

            setLockStyle(cellMap);
            colMap.put(Integer.toString(cell.getCol()), cellMap);
        }
    }

    /**
     * 自动填充的单元格统一锁定并设置锁定样式
     */
    private static void setLockStyle(Map<String, Object> cellMap) {
        cellMap.put("locked", true);
        String styleString =  "{\"backColor\":\"#E2E7EF\",\"font\":\"normal normal normal 12px Calibri\",\"borderLeft\":{\"color\":\"#D4D4D4\",\"style\":1},\"borderTop\":{\"color\":\"#D4D4D4\",\"style\":1},\"borderRight\":{\"color\":\"#D4D4D4\",\"style\":1},\"borderBottom\":{\"color\":\"#D4D4D4\",\"style\":1}}";
        Map<String,Object> styleMap = SerializationUtils.fromJsonString(styleString, Map.class);
        cellMap.put("style", styleMap);
    }

    /**
     * 返回数据模板更新的字段内容
     */
    private static String getRetrunSpreadjsonTag(Map<String,Object> spreadMap) {
        // Produces the string stored in the history record's spreadjson_tag.
        String convertSpreadJson = SerializationUtils.toJsonString(spreadMap);
        return SpreadUtils.convertCompressJson(convertSpreadJson);
    }

    /**
     * 更新数据模板数据范围
     */
    private static void fillNumberByRule(final DynamicObject history,final long versionRuleId) {
        DynamicObject versionRule = BusinessDataServiceHelper.loadSingle(versionRuleId, "phm_versionrule");
        Tuple<Date, Date> tuple = VersionRuleUtils.computePeriod(versionRule);
        Date previousTime = tuple.item1;
        Date nextTime = tuple.item2;
        history.set("starttime", previousTime);
        history.set("endtime", nextTime);
        history.set("number", VersionRuleUtils.getNumber(versionRule, previousTime, nextTime));
    }

    /**
     *@description: 手动调用单元格更新数据
     */
    public static void manualUpdateAutoCreateResource(AutoSubmitParam autoSubmitParam, RequestContext requestContext) {
        //重置上下文
        RequestContext.copyAndSet(requestContext);

        AutoSubmitUtil.createProcessResource(autoSubmitParam);
    }

    /**
     * Only one caller per combination of history, node, type and resource id runs at a time. A
     * caller that cannot get the lock within 5000 ms returns without doing anything or logging,
     * and does not unlock because the try block is never entered.
     */
    public static void createProcessResource(AutoSubmitParam autoSubmitParam) {
        //流程记录id+节点实例id+资源类型+资源id，保证同一个时间点并发执行对于资源仅生成一次
        DLock dLock = DLock.create("auto.submit." + autoSubmitParam.getProcessHistoryId() + autoSubmitParam.getEntryNodeId()+ autoSubmitParam.getResourceType() + autoSubmitParam.getResourceId());
        if (!dLock.tryLock(5000)) {
            return;
        }

        try {
            // Work runs in its own new transaction, so a failure rolls back only this resource's
            // writes and not the caller's.
            try (TXHandle txHandle = TX.requiresNew()){
                try {
                    //检查资源是否创建
                    if(!existProcessResource(autoSubmitParam)){

                        //清除旧的自动提交错误日志
                        ProcessCalcLogService.clearErrorLog(ProcessErrorTypeEnum.AUTO_AUDIT_ERR.getValue(), autoSubmitParam.getProcessHistoryId(), autoSubmitParam.getEntryNodeId(), null, autoSubmitParam.getResourceId(), null);
                        createResource(autoSubmitParam);
                    }
                } catch (Exception e1) {
                    // Marks the rollback before the handle closes, then rethrows so the outer
                    // catch records the failure after the transaction has ended.
                    txHandle.markRollback();
                    logger.error(e1.getMessage());
                    throw e1;
                }
            }
        } catch (Exception e) {
            // The error is written outside the rolled-back transaction. An unknown deal type makes
            // requireNonNull throw here, and that exception leaves the method after finally
            // releases the lock.
            ProcessCalcLogService processCalcLogService = new ProcessCalcLogService();
            //procescalclog生成提交失败错误信息
            processCalcLogService.insertErrorLog(ProcessErrorTypeEnum.AUTO_AUDIT_ERR,
                    Objects.requireNonNull(DealTypeEnum.getDealTypeEnum(autoSubmitParam.getDealType())),
                    autoSubmitParam,
                    e
            );
        } finally {
            dLock.unlock();
        }
    }

    /**
     * Matches the same four values that key the lock in createProcessResource; true means a
     * resource for this combination is already saved.
     */
    public static boolean existProcessResource(AutoSubmitParam autoSubmitParam) {
        QFilter qFilter =new QFilter("resource_processhistory","=",autoSubmitParam.getProcessHistoryId());
        qFilter.and(new QFilter("entry_node","=",autoSubmitParam.getEntryNodeId()));
        qFilter.and(new QFilter("resource_type","=",autoSubmitParam.getResourceType()));
        qFilter.and(new QFilter("resource_number","=",autoSubmitParam.getResourceId()));
        return QueryServiceHelper.exists("phm_process_resources", qFilter.toArray());
    }
}

/*
 * Builds the spreadsheet cells of a multi-row template from its stored configuration. It runs the
 * configured main-data SQL to fill one column row by row, joins a configured data table on that
 * column to fill more columns, and for columns that come from other templates it reads their
 * filled history and evaluates a formula for each row on a shared four-thread pool.
 * getDataBytempId loads the configuration and hands it to getDataMapByConfig. That method passes
 * two shared lists through queryBaseData, then queryTable, then querTempData: mapDataList holds
 * one map per row from column-index string to value, and returnData collects the Cell objects.
 * Later steps read values that earlier steps put into mapDataList, so that order must hold. The
 * result map carries startRow, endRow and cellList.
 */
package kd.mmc.phm.common.util.datatemp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.mmc.phm.common.consts.CommonConsts;
import kd.mmc.phm.common.enums.FieldType;
import kd.mmc.phm.common.enums.datatemp.DataResourceEnum;
import kd.mmc.phm.common.spread.model.Cell;

public class MultiTempConfigParse {
    private static final Log logger = LogFactory.getLog(MultiTempConfigParse.class);

    /**
     * Static and shared by every call, with four fixed threads; querTempData submits one formula
     * evaluation per main-data row per template column here.
     */
    private static ThreadPool lineThreadPool = ThreadPools.newFixedThreadPool("lineThreadPool", 4);

    private static final String BASETABLE_ID = "basetable_id";
    private static final  String DATATABLE_ID = "datatable_id";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String DATATPL_ID = "datatpl_id";

    /**
     * Reads tempconf, number and realrow of the template by id; if the query returned several rows
     * the last would win, and if it returns none tempConfigId stays 0 and getDataMapByConfig
     * returns an empty result with startRow and endRow both 0.
     */
    public static Map<String, Object> getDataBytempId(Long tempId, Long procesHistoryId, Long nodeEntryId, Long orgId) {
        logger.warn("---单元业务执行中心多行模板查询数据入参:" + tempId);
        long tempConfigId = 0L;
        String tempNumber = "";
        int realRow = 0;
        // 查询模板配置
        ORM orm = ORM.create();
        QFilter[] tempFilters = new QFilter[]{
                new QFilter(ID, "=", tempId)
        };
        // Columns are read by position 0, 1, 2, so they must stay in the order of the select list.
        try (DataSet dataSet = orm.queryDataSet("phm_queryBilltemp", "phm_billtemp", "tempconf," + NUMBER + ",realrow", tempFilters)){
            for (Row row : dataSet) {
                tempConfigId = row.getLong(0);
                tempNumber = row.getString(1);
                realRow = row.getInteger(2);
            }
        }
        logger.warn("---模板配置id:" +tempConfigId);
        DynamicObject billtempSet = null;
        // billtempSet stays null when there is no config id; getDataMapByConfig only reads it
        // after its tempConfigId == 0 check has returned.
        if (tempConfigId != 0L) {
             billtempSet = BusinessDataServiceHelper.loadSingle(tempConfigId, "phm_billtemp_set");
        }
        return getDataMapByConfig(billtempSet, procesHistoryId, nodeEntryId, tempConfigId, tempNumber, realRow, orgId);
    }

    public static Map<String, Object> getDataMapByConfig(DynamicObject billtempSet, Long procesHistoryId, Long nodeEntryId, Long tempConfigId, String tempNumber, Integer realRow, Long orgId) {
        //单元格存储数据
        List<Map<String, Object>> mapDataList = new ArrayList<>(16);
        //返回结果数据
        List<Cell> returnData = new ArrayList<>(16);
        Map<String, Object> returnMap = new HashMap<>(3);
        // Pre-fills the result so every early return gives startRow = endRow = realRow; returnData
        // is the same list object, so cells added later are visible even before the map is put
        // again.
        setReturnMap(returnMap, realRow, realRow, returnData);
        if (tempConfigId == 0L) {
            logger.warn("---单元业务执行中心多行模板查询返回数据:模板未查询到模板配置id");
            return returnMap;
        }
        //是否存在sql配置
        Long basetableId = billtempSet.getLong(BASETABLE_ID);
        String baseset = billtempSet.getString("baseset");
        // selectline is the column index of the main data; getStartRow needs at least one field
        // entry whose cellcol equals it.
        int selectline = billtempSet.getInt("selectline");
        // 有数据表和数据匹配sql则解析获取数据
        if (basetableId != 0L && !StringUtils.isBlank(baseset)) {
            // 模板配置行数据
            DynamicObjectCollection fieldentryentity = billtempSet.getDynamicObjectCollection("fieldentryentity");
            // 获取开始行
            int startRow = getStartRow(realRow, selectline, fieldentryentity);
            // Holds the first-column value of each main-data row in query order; its size sets
            // endRow, e.g. startRow 3 with 5 rows gives endRow 8.
            ArrayList<Object> baseDataList = new ArrayList<>();
            // 执行sql
            queryBaseData(baseset, selectline, baseDataList, mapDataList, returnData, startRow);
            if (CollectionUtils.isEmpty(baseDataList)) {
                logger.warn("---单元业务执行中心多行模板查询返回数据:主数据为空");
                return returnMap;
            }
            // 获取匹配sql的过滤条件
            String filterStr = getBaseDataFilterStr(baseset);
            // Must run after queryBaseData, because it matches table rows against baseDataList and
            // writes into the row maps created there.
            queryTable(billtempSet, basetableId, selectline, baseDataList, fieldentryentity, mapDataList, returnData, startRow, filterStr);
            // Without a process history the call is a preview: only main-data and table cells are
            // returned, and template-sourced columns are not evaluated.
            if (procesHistoryId == null || procesHistoryId == 0L) {
                // 预览
                logger.info("预览模板号：".concat(tempNumber));
                setReturnMap(returnMap, startRow, startRow + baseDataList.size(), returnData);
                return returnMap;
            }
            // 查询模板，判断是否有来源
            List<DynamicObject> templeSource = fieldentryentity.stream().filter(x -> DataResourceEnum.TEMP.getValue().equals(x.getString("dataresource"))).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(templeSource)) {
                logger.info("模板号：".concat(tempNumber).concat("无关联模板的表列配置"));
                setReturnMap(returnMap, startRow, startRow + baseDataList.size(), returnData);
                return returnMap;
            }
            // Distinct ids of the source templates referenced by template-sourced column entries.
            List<Long> tplIds = templeSource.stream().map(x -> x.getLong(DATATPL_ID)).distinct().collect(Collectors.toList());
            QFilter[] idFilters = new QFilter[]{new QFilter(ID, "in", tplIds)};
            DynamicObject[] sourceBillTemps = BusinessDataServiceHelper.load("phm_billtemp", "id,realrow,versionrule,tempconf", idFilters);
            // If the number of loaded templates differs from the number of referenced ids, all
            // template columns are skipped, but the main-data and table cells gathered so far are
            // still returned.
            if (sourceBillTemps == null || sourceBillTemps.length == 0 || sourceBillTemps.length != tplIds.size()){
                logger.info("多行模板查询数据：有来源模板不存在");
                setReturnMap(returnMap, startRow, startRow + baseDataList.size(), returnData);
                return returnMap;
            }
            Map<Long, Integer> tempToRealRowMap = new HashMap<>(sourceBillTemps.length);
            // Maps each source template id to its realrow, which querTempData passes to the
            // formula evaluation as rowCount.
            getTempRealRowMap(tempToRealRowMap, sourceBillTemps);
            // 查询时有过程取历史数据，没过程取时点数据
            QFilter qFilter;
            if (procesHistoryId != null && procesHistoryId != 0L) {
                List<Object> tplIdList = tplIds.stream().map(x -> (Object) x).collect(Collectors.toList());
                // Narrows the history to the source templates and to this process history, node
                // entry and organization.
                qFilter = TempDataHandleUtils.getQFilterByTempsAndProcess(tplIdList, procesHistoryId, nodeEntryId, orgId);
            }else {
                qFilter = TempDataHandleUtils.getQFilterByTemps(sourceBillTemps);
            }
            // Each history row gives its template id and a spreadjson_tag string, which
            // querTempData groups by template.
            DynamicObjectCollection dataTemps = QueryServiceHelper.query("phm_filldata_history",
                    "template,spreadjson_tag", qFilter.toArray());
            querTempData(tplIds, tempToRealRowMap, dataTemps, mapDataList, returnData, startRow, templeSource, tempConfigId);
            setReturnMap(returnMap, startRow, startRow + baseDataList.size(), returnData);
        }else {
            logger.warn("---单元业务执行中心多行模板查询返回数据:无主数据设置");
        }
        return returnMap;
    }

    /**
     * 获取筛选字符串
     * @param baseset  sql语句
     */
    private static String getBaseDataFilterStr(String baseset) {
        // Splits on the lowercase literal "where" only; exactly one occurrence yields the filter,
        // e.g. "select a from t where b=1" gives " b=1", while none, uppercase WHERE or two
        // occurrences give null and queryTable then orders by the key column instead.
        String[] split = baseset.split("where");
        String filterStr = null;
        if (split.length == 2) {
            filterStr = split[1];
        }
        return filterStr;
    }

    /**
     * 获取表索引查询的开始行
     * @param realRow 数据开始行
     * @param selectline 主数据列
     * @param fieldentryentity 配置数据
     */
    public static int getStartRow(int realRow, int selectline, DynamicObjectCollection fieldentryentity) {
        // Uses the first entry whose cellcol equals selectline; an empty match makes get(0) throw.
        List<DynamicObject> selectLineFields = fieldentryentity.stream().filter(x -> x.getInt("cellcol") == selectline).collect(Collectors.toList());
        // 多行模板行号配置减1
        int startRow = selectLineFields.get(0).getInt("startrow") - 1;
        if (startRow == -1) {
            startRow = realRow;
        }
        return startRow;
    }

    /**
     * 查询后设置返回map
     * @param returnMap startRow和endRow cellList
     * @param startRow 开始行
     * @param endRow 结束行
     * @param cellList 数据
     */
    private static void setReturnMap(Map<String, Object> returnMap, int startRow, int endRow, List<Cell> cellList) {
        // Overwrites the same three keys each time, so the last call decides the bounds.
        returnMap.put("startRow", startRow);
        returnMap.put("endRow", endRow);
        returnMap.put("cellList", cellList);
    }

    /**
     * 查询关联模板数据
     * @param tplIds 模板id
     * @param tempToRealRowMap 模板与行数map
     * @param dataTemps 模板填报数据
     * @param mapDataList 数据
     * @param returnData 结果数据列表
     * @param startRow 开始行
     * @param templeSource 表列配置数据的来源模板分录
     * @param tempConfigId 模板配置id
     */
    private static void querTempData(List<Long> tplIds, Map<Long, Integer> tempToRealRowMap,
                                     DynamicObjectCollection dataTemps, List<Map<String, Object>> mapDataList,
                                     List<Cell> returnData, int startRow, List<DynamicObject> templeSource,
                                     long tempConfigId) {
        // For each source template, then each of its columns, then each main-data row, one task
        // computes one cell.
        for (Long tplId : tplIds) {
            // Templates with no filled history are skipped, which leaves their columns without
            // cells.
            List<String> spreadjsonTags = dataTemps.stream().filter(x -> tplId.equals(x.getLong("template")))
                    .map(x -> x.getString("spreadjson_tag"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(spreadjsonTags)) {
                continue;
            }
            // The parsed rows of this template are shared by all tasks for its columns.
            List<Map<String, Object>> rowMapList = TempDataHandleUtils.getRowDatas(spreadjsonTags);
            List<DynamicObject> fieldformulaList = templeSource.stream().filter(x -> tplId.equals(x.getLong(DATATPL_ID))).collect(Collectors.toList());
            int rowCount = tempToRealRowMap.get(tplId);
            for (final DynamicObject dynamicObject : fieldformulaList) {
                String expressionAll= dynamicObject.getString("fieldformula");
                int format = dynamicObject.getInt("format");
                // The source index is derived from the whole expression, while only the second
                // "&"-separated part is evaluated as the formula.
                int sourceIndex = TableLineConfigUnits.getSourceIndex(expressionAll);
                String[] formulaSplit = expressionAll.split("&");
                final String formula = formulaSplit[1];

                // One future per main-data row, kept in row order.
                List<Future<Object>> futureList = new ArrayList<>(mapDataList.size());
                for (int i = 0; i < mapDataList.size(); i++) {
                    Map<String, Object> returnDatum = mapDataList.get(i);
                    // Copied into effectively final locals so the anonymous Callable can capture
                    // them.
                    long targetTempConfigId = tempConfigId;
                    int rowIndex = i;
                    Future<Object> submit = lineThreadPool.submit(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            // 获取需返回的单元格坐标
                            String[] colIndexAndFieldType = TableLineConfigUnits.getColIndexAndFieldType(expressionAll, targetTempConfigId);
                            // 取当前行对应列的值作为过滤数据
                            Object filterData = returnDatum.get(colIndexAndFieldType[0]);
                            // 处理表达式数据
                            Object resultObject = TableLineConfigUnits.paraseAndCalculate(sourceIndex, formula, rowMapList, filterData, rowCount, format);
                            int lineIndex = dynamicObject.getInt("cellcol");
                            // Cell row is startRow plus the main-data row index; the column is the
                            // entry's cellcol.
                            return new Cell(startRow + rowIndex, lineIndex, resultObject);
                        }
                    });
                    futureList.add(submit);
                }

                //获取结果
                for (Future<Object> objectFuture : futureList) {
                    try {
                        returnData.add((Cell) objectFuture.get());
                    } catch (InterruptedException e) {
                        throw new KDBizException(e, new ErrorCode("MULTI_RESOLVE_DATAS_EXC",
                                ResManager.loadKDString("加载多行模板数据失败，请检查配置。错误信息：%s", "MultiTempConfigParse_0",
                                        "mmc-phm-common", new Object[0])), new Object[]{e.getMessage()});
                    } catch (ExecutionException e) {
                        throw new KDBizException(e, new ErrorCode("MULTI_RESOLVE_DATAS_EXC",
                                ResManager.loadKDString("加载多行模板数据失败，请检查配置。错误信息：%s", "MultiTempConfigParse_0",
                                        "mmc-phm-common", new Object[0])), new Object[]{e.getMessage()});
                    }
                }
            }
        }
    }

    /**
     * Keys are template ids; a repeated id would keep the later realrow.
     */
    private static void getTempRealRowMap(Map<Long, Integer> tempToRealRowMap, DynamicObject[] sourceBillTemps) {
        for (DynamicObject sourceBillTemp : sourceBillTemps) {
            tempToRealRowMap.put(sourceBillTemp.getLong(ID), sourceBillTemp.getInt("realrow"));
        }
    }

    /**
     * 查询相关表的配置数据，并存储到对应的位置
     * @param billtempSet 模板配置
     * @param basetableId 主数据
     * @param selectline 主数据列
     * @param baseDataList 主数据
     * @param fieldentryentity 相关配置
     * @param mapDataList 单元格缓存数据
     * @param returnData 结果数据
     * @param startRow 开始行
     * @param filterStr 筛选字符串
     */
    private static void queryTable(DynamicObject billtempSet, Long basetableId, int selectline, ArrayList<Object> baseDataList, DynamicObjectCollection fieldentryentity, List<Map<String, Object>> mapDataList, List<Cell> returnData, int startRow, String filterStr) {
        // Only table-sourced entries whose data table is the template's main table take part in
        // the join.
        List<DynamicObject> tableSource = fieldentryentity.stream().filter(x -> DataResourceEnum.TABLE.getValue().equals(x.getString("dataresource")) && basetableId.equals(x.getLong(DATATABLE_ID))).collect(Collectors.toList());
        DynamicObject basetable = billtempSet.getDynamicObject("basetable");
        String basetableNumber = basetable.getString(NUMBER);
        // Entries with fieldlogic "1" are key columns and entries with "2" are value columns in
        // the query built below.
        List<DynamicObject> fieldKeyList = tableSource.stream().filter(x -> "1".equals(x.getString("fieldlogic"))).collect(Collectors.toList());
        // The join runs only with more than one table entry, exactly one key entry, and that key
        // in the main-data column; otherwise no table cells are added.
        if (tableSource.size() > 1 && !CollectionUtils.isEmpty(fieldKeyList) && fieldKeyList.size() == 1 && selectline == fieldKeyList.get(0).getInt("cellcol")){
            List<DynamicObject> valueList = tableSource.stream().filter(x -> "2".equals(x.getString("fieldlogic"))).collect(Collectors.toList());
            // Builds "select v1, v2, key FROM table WHERE key in (?,?,…)" followed by the main
            // filter or an order by; the key comes last, so its position equals valueList.size().
            StringBuilder selectTableSql = new StringBuilder();
            // 查询取值列和索引列
            selectTableSql.append("select ");
            for (DynamicObject dynamicObject : valueList) {
                selectTableSql.append(dynamicObject.getString("fieldnumber")).append(", ");
            }
            selectTableSql.append(fieldKeyList.get(0).getString("fieldnumber"));
            selectTableSql.append(" FROM ").append(basetableNumber);
            selectTableSql.append(" WHERE ").append(fieldKeyList.get(0).getString("fieldnumber")).append(" in ");
            String fieldtype = fieldKeyList.get(0).getString("fieldtype");
            selectTableSql.append('(');
            List<Object> params = new ArrayList<>(baseDataList.size());
            // One placeholder per main-data value, e.g. three values give (?,?,?); for an NVARCHAR
            // key the values are bound as strings.
            for (int i = 0; i < baseDataList.size(); i++) {
                selectTableSql.append('?');
                if (StringUtils.equals(FieldType.NVARCHAR.getValue(), fieldtype)) {
                    params.add(String.valueOf(baseDataList.get(i)));
                } else {
                    params.add(baseDataList.get(i));
                }
                if (i != baseDataList.size() - 1) {
                    selectTableSql.append(',');
                }
            }
            selectTableSql.append(')');
            // 获取sql语句拼接数据
            if (StringUtils.isNotBlank(filterStr)) {
                // The where clause of the main SQL is appended with "and"; the order by is added
                // only when there is no such filter.
                selectTableSql.append(" and ").append(filterStr);
            }else {
                selectTableSql.append(" order by ").append(fieldKeyList.get(0).getString("fieldnumber"));
            }
            logger.warn("---查询数据表索引值sql:" + selectTableSql);
            try (DataSet dataSet = DB.queryDataSet("phm_selectdataline", CommonConsts.ROUTE_PHM,
                    selectTableSql.toString(), params.toArray())){
                // Rows are matched to main-data rows by string form; each returned row fills every
                // still-unfilled main row with the same value, so main values [A, B, A] with
                // result rows A→x then A→y give rows 0 and 2 the value x.
                if (dataSet.hasNext()){
                    // 按索引值对应主数据行，索引值重复时取第一条
                    Set<Integer> filledIndexes = new HashSet<>();
                    for (Row row : dataSet) {
                        String key = String.valueOf(row.get(valueList.size()));
                        for (int returnDataIndex = 0; returnDataIndex < baseDataList.size(); returnDataIndex++) {
                            // Because of short-circuiting, filledIndexes.add runs only on a key
                            // match, and it is false when that row is already filled.
                            if (!key.equals(String.valueOf(baseDataList.get(returnDataIndex))) || !filledIndexes.add(returnDataIndex)) {
                                continue;
                            }
                            Map<String, Object> stringObjectMap = mapDataList.get(returnDataIndex);
                            for (int i = 0; i < valueList.size(); i++) {
                                int cellIndex = valueList.get(i).getInt("cellcol");
                                // Also stored in the row map so querTempData can use it as a
                                // filter value.
                                stringObjectMap.put(Integer.toString(cellIndex), row.get(i));
                                returnData.add(new Cell(startRow + returnDataIndex, cellIndex, row.get(i)));
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * 执行主数据sql，并存储到对应的位置
     * @param baseset 主数据sql
     * @param selectline 主数据列
     * @param baseDataList 主数据缓存
     * @param mapDataList 单元格缓存数据
     * @param returnData 结果数据
     * @param startRow 开始行
     */
    private static void queryBaseData(String baseset, int selectline, ArrayList<Object> baseDataList, List<Map<String, Object>> mapDataList, List<Cell> returnData, int startRow) {
        // The main SQL runs as configured, without parameters; only the first column of each row
        // is used.
        try (DataSet dataSet = DB.queryDataSet("phm_selectSum", CommonConsts.ROUTE_PHM, baseset)){
            if (dataSet.hasNext()){
                int rowIndex = 0;
                for (Row row : dataSet) {
                    Map<String, Object> map = new HashMap<>(16);
                    // 获取主数据
                    baseDataList.add(row.get(0));
                    // map和数据添加主数据
                    map.put(Integer.toString(selectline), row.get(0));
                    mapDataList.add(map);
                    // rowIndex increases after use, so the cells land on startRow, startRow + 1,
                    // and so on, in the order baseDataList and mapDataList were built.
                    returnData.add(new Cell(startRow + rowIndex++, selectline, row.get(0)));
                }
            }
        }
    }

}

/*
 * Computes the values of a fixed template's cells from the filled data of source bill templates,
 * and checks such cell formulas when they are configured. getDataByCellConfId loads a cell
 * setting, queries the fill history once, and runs one task per cell entry on a shared four-thread
 * pool. Each task groups its rows by template and hands them to paraseAndCalculate. That method
 * evaluates one formula segment per pass, expanding cell references over every data row into
 * param_ variables through getFormulaParam. validitionFormat swaps template numbers for ids,
 * range-checks each reference against the areas from querySourceTempInfo, and returns the id-based
 * formula.
 */
package kd.mmc.phm.common.util.datatemp;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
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
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.common.spread.model.Cell;
import kd.mmc.phm.common.spread.model.CellArea;

import org.apache.commons.lang3.StringUtils;

/**
 * 固定模板运算处理工具类 <br>
 **/
public class FixTempConfigParse {

    private static final Log logger = LogFactory.getLog(FixTempConfigParse.class);

    /**
     * 运算元素集合
     */
    private static final Set<String> OPERATION_LIST = Sets.newHashSet("(", ")", "min", "max", "avg", "sum", ",", "+", "-", "*", "/");

    /**
     * 参数前缀表达式
     */
    private static final String PARAM_PRE = "param_";

    /**
     * 线程池
     */
    private static ThreadPool fixTempConfigParsePool = ThreadPools.newFixedThreadPool("FixTempConfigParsePool", 4);

    /**
     * History entity read by getDataByCellConfId; its template field holds a source template id
     * and spreadjson_tag holds that row's filled data.
     */
    private static final String ENTITY_HISTORY = "phm_filldata_history";

    /**
     * 根据单元格设置和单据模板设置，查询固定模板相关数据 <br>
     *
     * @param cellConfId      单元格配置id
     * @param procesHistoryId 执行过程记录Id
     * @param nodeEntryId     工作流节点Id
     * @param orgId           组织Id
     * @return List<Cell>
     */
    public static List<Cell> getDataByCellConfId(Long cellConfId, Long procesHistoryId, Long nodeEntryId, Long orgId) {
        logger.info("固定模板查询数据配置id:".concat(Long.toString(cellConfId)));
        long startTime = System.currentTimeMillis();
        // Loads the full cell setting; its cellentryentity rows each carry a formula, a target
        // cellrow/cellcol, a cellposition label, a format scale and their own datatemps.
        DynamicObject cellset = BusinessDataServiceHelper.loadSingle(cellConfId, "phm_fixtpl_cellset");
        DynamicObjectCollection cellsetEntryEntity = cellset.getDynamicObjectCollection("cellentryentity");
        // An empty setting returns null, while the missing-template case below returns an empty
        // list, so callers must handle both.
        if (CollectionUtils.isEmpty(cellsetEntryEntity)) {
            logger.info("固定模板查询数据:无单元格配置");
            return null;
        }
        List<Cell> returnData = new ArrayList<>(cellsetEntryEntity.size());
        Set<Long> tplIds = new HashSet<>(8);
        // Gathers the source template ids of all entries into one set, so a template used by
        // several cells is loaded and queried once.
        for (DynamicObject dynamicObject : cellsetEntryEntity) {
            DynamicObjectCollection datatemps = dynamicObject.getDynamicObjectCollection("datatemps");
            for (DynamicObject datatemp : datatemps) {
                tplIds.add(datatemp.getLong("fbasedataid_id"));
            }
        }
        QFilter[] idFilters = {new QFilter("id", "in", tplIds)};
        DynamicObject[] sourceBillTemps = BusinessDataServiceHelper.load("phm_billtemp", "id,versionrule,number",
                idFilters);
        // If any referenced template fails to load, no cell is calculated; e.g. entries naming ids
        // 1, 2 and 3 with only two found yields an empty list.
        if (sourceBillTemps == null || sourceBillTemps.length == 0 || sourceBillTemps.length != tplIds.size()) {
            logger.info("固定模板查询数据：有来源模板不存在");
            return returnData;
        }
        QFilter qFilter;
        // A null or zero process history id selects rows by template alone; otherwise the filter
        // is also narrowed by process, node and organisation.
        if (procesHistoryId == null || procesHistoryId == 0) {
            qFilter = TempDataHandleUtils.getQFilterByTemps(sourceBillTemps);
        } else {
            // The helper takes a List<Object>, so each Long id is widened here.
            List<Object> tplIdList = tplIds.stream().map(x -> (Object) x).collect(Collectors.toList());
            qFilter = TempDataHandleUtils.getQFilterByTempsAndProcess(tplIdList, procesHistoryId, nodeEntryId, orgId);
        }
        // One query serves every cell; each task only reads this shared collection and filters it
        // for its own templates.
        DynamicObjectCollection dataTemps = QueryServiceHelper.query(ENTITY_HISTORY, "template,spreadjson_tag",
                qFilter.toArray());
        List<Future<Object>> futureList = new ArrayList<>(cellsetEntryEntity.size());
        for (DynamicObject cellsetDynamicObject : cellsetEntryEntity) {
            // Each entry becomes a separate task on the four-thread pool, so cells are computed
            // concurrently and their futures are kept in entry order.
            Future<Object> submit = fixTempConfigParsePool.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    String formula = cellsetDynamicObject.getString("formula");
                    logger.info("固定模板查询单元格配置:".concat(formula));
                    // A blank formula yields null, which the collecting loop skips, so that cell
                    // is absent from the result.
                    if (StringUtils.isBlank(formula)) {
                        return null;
                    }
                    // This entry's own source templates, deduplicated and in configured order; the
                    // first one is the default template in paraseAndCalculate.
                    List<Long> sourceTplIds = cellsetDynamicObject.getDynamicObjectCollection("datatemps").stream()
                            .map(x -> x.getLong("fbasedataid_id"))
                            .distinct()
                            .collect(Collectors.toList());
                    // No history rows for this entry's templates also means no Cell for it.
                    List<DynamicObject> spreadjsonTags = dataTemps.stream().filter(x -> sourceTplIds.contains(x.getLong("template"))).collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(spreadjsonTags)) {
                        return null;
                    }
                    // Builds template id to list of parsed rows; getOrDefault then put creates
                    // each list on first use.
                    Map<Long, List<Map<String, Object>>> tempToTempRowDataMap = new HashMap<>(sourceTplIds.size());
                    for (DynamicObject dataTemp : spreadjsonTags) {
                        long templateId = dataTemp.getLong("template");
                        if (sourceTplIds.contains(templateId)) {
                            List<Map<String, Object>> tempDatas = tempToTempRowDataMap.getOrDefault(templateId, new ArrayList<>(8));
                            // getRowMap turns the JSON into the nested map that getFormulaParam
                            // reads by two index strings and then by "value".
                            Map<String, Object> dataMap = TempDataHandleUtils.getRowMap(dataTemp.getString("spreadjson_tag"));
                            tempDatas.add(dataMap);
                            tempToTempRowDataMap.put(templateId, tempDatas);
                        }
                    }
                    Object resultObject = paraseAndCalculate(formula, tempToTempRowDataMap, cellsetDynamicObject, sourceTplIds);
                    // The computed value is placed at the configured row and column of the target
                    // sheet.
                    return new Cell(cellsetDynamicObject.getInt("cellrow"), cellsetDynamicObject.getInt("cellcol"), resultObject);
                }
            });
            futureList.add(submit);
        }
        // Waits for each future in submission order; get on a completed future returns the same
        // result again, so the second call does not rerun the task.
        for (Future<Object> objectFuture : futureList) {
            try {
                if (objectFuture.get() != null) {
                    returnData.add((Cell) objectFuture.get());
                }
            } catch (InterruptedException e) {
                throw new KDBizException(e, new ErrorCode("FIX_RESOLVE_DATAS_EXC",
                        ResManager.loadKDString("加载固定模板数据失败，请检查配置。错误信息：%s", "FixTempConfigParse_0", "mmc-phm-common", new Object[0])),
                        e.getMessage());
            } catch (ExecutionException e) {
                throw new KDBizException(e, new ErrorCode("FIX_RESOLVE_DATAS_EXC",
                        ResManager.loadKDString("加载固定模板数据失败，请检查配置。错误信息：%s", "FixTempConfigParse_0", "mmc-phm-common", new Object[0])),
                        e.getMessage());
            }
        }
        long endTime = System.currentTimeMillis();
        logger.info("---单元业务执行中心固定模板查询数据完毕：耗时" + (endTime - startTime) + "毫秒");
        return returnData;
    }

    /**
     * 解析公式并计算 <br>
     *
     * @param formula              表达式
     * @param tempToTempRowDataMap 存储来源模板和来源模板数据映射关系
     * @param cellsetDynamicObject 单元格设置单据体
     * @param sourceTplIds         来源模板Id集合
     * @return 计算结果
     */
    public static Object paraseAndCalculate(final String formula, Map<Long, List<Map<String, Object>>> tempToTempRowDataMap,
                                            DynamicObject cellsetDynamicObject, List<Long> sourceTplIds) {
        // formulaParase returns a pair of indices that delimit the segment evaluated in this pass.
        int[] formulaIndexs = FormulaParseUtils.formulaParase(formula, 0, formula.length());
        logger.info("固定模板公式:".concat(formula).concat("切割索引：").concat(JSON.toJSONString(formulaIndexs)));
        String formulaContent = formula.substring(formulaIndexs[0], formulaIndexs[1]);
        String[] cellStrings = FormulaEngine.extractVariables(formulaContent);
        Map<String, Object> valueMap = new HashMap<>(16);
        List<Map<String, Object>> rowMapList = new ArrayList<>(8);
        // With a single source template its id is stripped from variables and all of its rows are
        // used.
        String tempId = Long.toString(sourceTplIds.get(0));
        // With several templates, the first template whose id occurs in the first variable name
        // supplies the rows for the whole segment; if none matches, rowMapList stays empty.
        if (sourceTplIds.size() != 1) {
            for (Map.Entry<Long, List<Map<String, Object>>> longListEntry : tempToTempRowDataMap.entrySet()) {
                tempId = Long.toString(longListEntry.getKey());
                if (cellStrings[0].contains(tempId)) {
                    rowMapList = longListEntry.getValue();
                    break;
                }
            }
        } else {
            for (List<Map<String, Object>> value : tempToTempRowDataMap.values()) {
                rowMapList.addAll(value);
            }
        }
        // Variables are built as position followed by template id, e.g. "B3" plus "1001" gives
        // "B31001"; removing the id leaves "B3" for getCellIndexMap.
        for (int i = 0; i < cellStrings.length; i++) {
            String cellString = cellStrings[i];
            cellStrings[i] = cellString.replace(tempId, "");
        }
        // tempId is a decimal number, so as a regular expression it matches only itself.
        String formulaNoTempId = formulaContent.replaceAll(tempId, "");
        String replaceFormulaContent = getFormulaParam(rowMapList, formulaNoTempId, cellStrings, valueMap, cellsetDynamicObject.getString("cellposition"));
        logger.info("固定模板公式执行，表达式:".concat(replaceFormulaContent).concat("参数：").concat(JSON.toJSONString(valueMap)));
        Object resultObject = FormulaParseUtils.execFormula(replaceFormulaContent, valueMap);
        // The evaluated segment is replaced by its result text; while variables remain, the
        // shorter formula is evaluated again, one segment per pass.
        String replaceFormula = formula.replace(formulaContent, resultObject.toString());
        if (FormulaEngine.extractVariables(replaceFormula).length > 0) {
            return paraseAndCalculate(replaceFormula, tempToTempRowDataMap, cellsetDynamicObject, sourceTplIds);
        } else if (valueMap.isEmpty()) {
            return BigDecimal.ZERO.setScale(0, BigDecimal.ROUND_HALF_UP);
        } else {
            try {
                // The final text is read as a number rounded half up to format decimals, with
                // trailing zeros stripped; e.g. "3.14159" with format 2 gives 3.14, and "2.50"
                // gives 2.5.
                return new BigDecimal(replaceFormula).setScale(cellsetDynamicObject.getInt("format"), BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            } catch (Exception e) {
                // If the text is not a plain number, it is evaluated once more with
                // execLastFormula and then rounded the same way.
                resultObject = FormulaParseUtils.execLastFormula(replaceFormula);
                return new BigDecimal(resultObject.toString()).setScale(cellsetDynamicObject.getInt("format"), BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            }
        }
    }

    /**
     * 公式表达式替换对应参数 <br>
     *
     * @param rowMapList   表达式中id一样的来源模板 集合
     * @param formula      表达式内容
     * @param cellStrings  表达式参数
     * @param valueMap     存储表达式中参数与参数值的映射
     * @param cellposition 单元格位置
     * @return 替换后的表达式
     */
    private static String getFormulaParam(List<Map<String, Object>> rowMapList, String formula,
                                          String[] cellStrings, Map<String, Object> valueMap, String cellposition) {
        int index;
        // Without rows, each reference becomes the literal "0" and valueMap stays empty, which
        // makes paraseAndCalculate return zero.
        if (CollectionUtils.isEmpty(rowMapList)) {
            for (String cellString : cellStrings) {
                formula = formula.replace(cellString, "0");
            }
        } else {
            index = 0;
            Map<String, int[]> cellIndexMap = FormulaParseUtils.getCellIndexMap(cellStrings);
            // Drops the first four characters and the last one, so the segment is expected to have
            // the shape of sum(...), min(...), max(...) or avg(...); "sum(A1+B1)" gives "A1+B1".
            String formulaContext = formula.substring(4, formula.length() - 1);
            List<String> formulaReplaceList = new ArrayList<>(rowMapList.size());
            StringBuilder builder = new StringBuilder();
            // Each row gets its own copy of the inner expression; index keeps counting across
            // rows, so every parameter name is unique. With two rows, "A1+B1" becomes
            // "param_0+param_1,param_2+param_3".
            for (Map<String, Object> stringObjectMap : rowMapList) {
                String formulaReplace = formulaContext;
                for (String cellStr : cellStrings) {
                    int[] cellIndex = cellIndexMap.get(cellStr);
                    // Rows are looked up by the second index of the cell and then by the first, as
                    // getRowMap nests them.
                    Map<String, Map<String, Object>> colMap = (Map<String, Map<String, Object>>) stringObjectMap.get(Integer.toString(cellIndex[1]));
                    Map<String, Object> conditionMap = colMap == null ? null : colMap.get(Integer.toString(cellIndex[0]));
                    // A missing row or cell, or a blank cell, counts as zero; a non-numeric value stops the whole
                    // calculation with an error naming cellposition.
                    if (conditionMap == null || conditionMap.get("value") == null || StringUtils.isBlank(conditionMap.get("value").toString())) {
                        valueMap.put(PARAM_PRE.concat(Integer.toString(index)), BigDecimal.ZERO);
                    } else {
                        try {
                            Object value = conditionMap.get("value");
                            valueMap.put(PARAM_PRE.concat(Integer.toString(index)), new BigDecimal(value.toString()));
                        } catch (Exception e) {
                            throw new KDBizException(
                                    ResManager.loadKDString("单元格\"", "FixTempConfigParse_1", "mmc-phm-common", new Object[0]) + cellposition
                                            + ResManager.loadKDString("\"的所有统计数据中有不是数字类型的数据。", "FixTempConfigParse_2", "mmc-phm-common", new Object[0]));
                        }
                    }
                    formulaReplace = formulaReplace.replace(cellStr, PARAM_PRE.concat(Integer.toString(index++)));
                }
                formulaReplaceList.add(formulaReplace);
            }
            String replaceString = "0";
            if (!CollectionUtils.isEmpty(formulaReplaceList)) {
                replaceString = StringUtils.join(formulaReplaceList.toArray(), ',');
            }
            // The inner text is replaced by the comma-joined per-row copies, so the surrounding
            // function aggregates over all rows.
            formula = formula.replace(formulaContext, replaceString);
        }
        return formula;
    }

    /**
     * 校验表达式是否符合语法规范和来源模板校验（若不通过，则抛出异常） <br>
     *
     * @param formula            表达式
     * @param tempIdToNumberMap  模板id和模板编码映射
     * @return 返回参数化的表达式
     */
    public static String validitionFormat(String formula, Map<String, String> tempIdToNumberMap) {
        logger.info("公式执行，表达式:".concat(formula).concat("模板id与编码映射关系：").concat(JSON.toJSONString(tempIdToNumberMap)));
        // At least one source template is required, since every reference is checked against one.
        if (tempIdToNumberMap == null || tempIdToNumberMap.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("来源模板为空", "FixTempConfigParse_3", "mmc-phm-common", new Object[0]));
        }
        // Data areas are loaded up front so that each reference can be range-checked while tokens
        // are processed.
        Map<String, CellArea> tempCellAreaMap = querySourceTempInfo(tempIdToNumberMap);
        List<String> formulaList = new ArrayList<>();
        String tempIdFormula = formula;
        if (StringUtils.isNotBlank(formula)) {
            // Template numbers typed by the user are replaced by template ids; getOrignStr
            // performs the reverse for error messages.
            for (Map.Entry<String, String> stringStringEntry : tempIdToNumberMap.entrySet()) {
                tempIdFormula = tempIdFormula.replace(stringStringEntry.getValue(), stringStringEntry.getKey());
            }
            FormulaParseUtils.getFormulaList(tempIdFormula, formulaList, OPERATION_LIST, true);
        }
        String hiddenFormula = "";
        // Operators, bare template ids and numeric constants are copied unchanged; any other token
        // is treated as a cell reference and is checked and rewritten.
        for (String value : formulaList) {
            String key;
            if (OPERATION_LIST.contains(value)) {
                key = value;
            } else if (tempIdToNumberMap.containsKey(value)) {
                key = value;
            } else if (FormulaValiditionUtils.isNumber(value)) {
                key = value;
            } else {
                key = validitionFuncContent(tempIdToNumberMap, value, tempCellAreaMap);
            }
            hiddenFormula = hiddenFormula.concat(key);
        }
        // extractVariables is used only to detect syntax errors; the message comes from the cause
        // when there is one.
        try {
            FormulaEngine.extractVariables(hiddenFormula);
        } catch (FormulaException formulaException) {
            throw new KDBizException(ResManager.loadKDString("表达式有语法错误： ", "FixTempConfigParse_4", "mmc-phm-common", new Object[0])
                    + (formulaException.getCause() == null ? formulaException.getMessage() : formulaException.getCause().getMessage()));
        } catch (Exception exception) {
            throw new KDBizException(ResManager.loadKDString("表达式有语法错误： ", "FixTempConfigParse_4", "mmc-phm-common", new Object[0])
                    + exception.getMessage());
        }
        // Passes the id-based formula to a further check against the template map before returning
        // it to the caller.
        FormulaValiditionUtils.validitionFixFormula(hiddenFormula, tempIdToNumberMap);
        return hiddenFormula;
    }

    /**
     * 校验固定模板函数内容 (若不通过，则抛出异常)
     *
     * @param tempIdToNumberMap     来源模板id和模板编码的映射
     * @param value                 函数内容
     * @param tempCellAreaMap       来源模板id和数据存储区域的映射
     * @return 处理后的函数内容
     */
    private static String validitionFuncContent(Map<String, String> tempIdToNumberMap, String value, Map<String, CellArea> tempCellAreaMap) {
        String keys = null;
        // A reference is either "position" or "templateId.position".
        String[] split = value.split("\\.");
        // With several templates a reference must be qualified, so "A1" is rejected; with one
        // template both forms are allowed.
        boolean contentIsError = tempIdToNumberMap.size() > 1 && split.length != 2
                || tempIdToNumberMap.size() == 1 && split.length > 2;
        if (contentIsError) {
            // Error messages show template numbers again instead of internal ids.
            value = getOrignStr(tempIdToNumberMap, value);
            throw new KDBizException(ResManager.loadKDString("表达式有语法错误： 变量\"", "FixTempConfigParse_5", "mmc-phm-common", new Object[0]) + value
                    + ResManager.loadKDString("\"无法识别。", "FixTempConfigParse_6", "mmc-phm-common", new Object[0]));
        } else if (split.length == 1) {
            try {
                SpreadUtils.pos2XY(split[0]);
            } catch (Exception e) {
                value = getOrignStr(tempIdToNumberMap, value);
                throw new KDBizException(ResManager.loadKDString("变量：\"", "FixTempConfigParse_7", "mmc-phm-common", new Object[0]).concat(value)
                        .concat(ResManager.loadKDString("\"无法识别，请更改。", "FixTempConfigParse_8", "mmc-phm-common", new Object[0])));
            }
            keys = split[0];
        } else if (split.length == 2) {
            // The qualifier must be one of the configured template ids.
            if (!tempIdToNumberMap.containsKey(split[0])) {
                value = getOrignStr(tempIdToNumberMap, value);
                throw new KDBizException(ResManager.loadKDString("表达式有语法错误： 变量\"", "FixTempConfigParse_5", "mmc-phm-common", new Object[0]) + value
                        + ResManager.loadKDString("\"无法识别。", "FixTempConfigParse_6", "mmc-phm-common", new Object[0]));
            }
            int[] xy;
            try {
                xy = SpreadUtils.pos2XY(split[1]);
            } catch (Exception e) {
                value = getOrignStr(tempIdToNumberMap, value);
                throw new KDBizException(ResManager.loadKDString("变量：\"", "FixTempConfigParse_7", "mmc-phm-common", new Object[0]).concat(value)
                        .concat(ResManager.loadKDString("\"无法识别，请更改。", "FixTempConfigParse_8", "mmc-phm-common", new Object[0])));
            }
            // Bounds are inclusive: an area with R=2 and Rc=3 accepts rows 2 through 5, and
            // columns are checked the same way against C and Cc.
            CellArea cellArea = tempCellAreaMap.get(split[0]);
            boolean isArea = xy[1] < cellArea.getR() || xy[1] > cellArea.getR() + cellArea.getRc() || xy[0] < cellArea.getC() || xy[0] > cellArea.getC() + cellArea.getCc();
            if (isArea) {
                value = getOrignStr(tempIdToNumberMap, value);
                throw new KDBizException(ResManager.loadKDString("变量：\"", "FixTempConfigParse_7", "mmc-phm-common", new Object[0]).concat(value)
                        .concat(ResManager.loadKDString("\"中单元格不是可选择范围，请更改。", "FixTempConfigParse_9", "mmc-phm-common", new Object[0])));
            }
            // Produces position followed by id, e.g. "1001.B3" gives "B31001", which
            // paraseAndCalculate later splits by removing the id.
            keys = split[1].concat(split[0]);
        }
        // keys is still null only when the split yields no parts, which passes the earlier check
        // only with a single template; it then contributes nothing.
        if (keys == null) {
            return "";
        }
        return keys;
    }

    /**
     * 查询来源模板相关数据 <br>
     *
     * @param tempIdToNumberMap 模板id与编号映射关系
     * @return Map<String, CellArea> 模板id与数据存储区域映射关系
     */
    private static Map<String, CellArea> querySourceTempInfo(Map<String, String> tempIdToNumberMap) {
        // Map keys must be numeric ids, as they are parsed to long for the query.
        List<Long> sourceTempIdList = tempIdToNumberMap.keySet().stream().map(x -> Long.parseLong(x)).collect(Collectors.toList());
        Map<String, CellArea> returnData = new HashMap<>(sourceTempIdList.size());
        QFilter[] idFilters = {new QFilter("id", "in", sourceTempIdList)};
        // try-with-resources closes the DataSet after the loop.
        try (DataSet dataSet = ORM.create().queryDataSet("querySourceTempInfo", "phm_billtemp",
                "tempclassify,realrow,realcol,tempconf,id", idFilters)) {
            for (Row row : dataSet) {
                CellArea cellArea = new CellArea();
                // Category "3" templates take their area from the linked setting's areastart and
                // areaend. Rc and Cc are spans, so a start at row 4 and an end at row 9 give R=4
                // and Rc=5.
                if ("3".equals(row.getString("tempclassify"))) {
                    long tempconfId = row.getLong("tempconf");
                    DynamicObject tempCof = BusinessDataServiceHelper.loadSingle(tempconfId, "phm_billtemp_set",
                            "areastart,areaend");
                    if (tempCof == null || StringUtils.isBlank(tempCof.getString("areastart"))
                            || StringUtils.isBlank(tempCof.getString("areaend"))) {
                        // Index 4 is the id field, the fifth selected field, used to name the
                        // template in the message.
                        throw new KDBizException(
                                ResManager.loadKDString("模板\" ", "FixTempConfigParse_10", "mmc-phm-common", new Object[0]) + tempIdToNumberMap.get(row.getString(4))
                                        + ResManager.loadKDString("\"未设置数据区域", "FixTempConfigParse_11", "mmc-phm-common", new Object[0]));
                    }
                    int[] areastart = SpreadUtils.pos2XY(tempCof.getString("areastart"));
                    int[] areaend = SpreadUtils.pos2XY(tempCof.getString("areaend"));
                    cellArea.setR(areastart[1]);
                    cellArea.setC(areastart[0]);
                    cellArea.setRc(areaend[1] - areastart[1]);
                    cellArea.setCc(areaend[0] - areastart[0]);
                } else {
                    cellArea.setR(0);
                    cellArea.setC(0);
                    cellArea.setRc(row.getInteger("realrow") - 1);
                    cellArea.setCc(row.getInteger("realcol") - 1);
                }
                // Keyed by the id string so lookups with the tempIdToNumberMap keys match.
                returnData.put(row.getString("id"), cellArea);
            }
        }
        return returnData;
    }

    /**
     * Replaces every template id in value with its number, so messages show what the user typed.
     */
    private static String getOrignStr(Map<String, String> tempIdToNumberMap, String value) {
        for (Map.Entry<String, String> stringStringEntry : tempIdToNumberMap.entrySet()) {
            value = value.replace(stringStringEntry.getKey(), stringStringEntry.getValue());
        }
        return value;
    }

}

/*
 * Computes a numeric fill-back value by evaluating a formula over stored spreadsheet rows of a
 * source template, and finds the column and field type the value belongs to. execute loads the
 * source template's first valid row and version rule and picks stored history records, either
 * through a process instance or by template, status and version period. It turns their spread JSON
 * into row maps and hands them to paraseAndCalculate. That method swaps cell references for
 * numbered parameters through getFormulaParam, runs the formula engine, and repeats on the
 * rewritten formula until no variables remain. getSourceIndex and getColIndexAndFieldType both
 * read the fourth &-separated segment of the expression.
 */
package kd.mmc.phm.common.util.datatemp;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.common.util.VersionRuleUtils;

import org.apache.commons.lang3.StringUtils;

public class TableLineConfigUnits {
    private static final Log logger = LogFactory.getLog(TableLineConfigUnits.class);
    private static final String PHM_BILLTEMP = "phm_billtemp";
    private static final String ID = "id";
    /**
     * Prefix of generated parameter names; numbering runs on across all matching rows, so two
     * matching rows with one referenced cell give param_0 and param_1.
     */
    private static final String PARAM_PRE = "param_";

    /**
     * 按行和列配置公式计算出要反填的值
     *
     * @param filterData      用于过滤统计数据行的值
     * @param inputType       输入类型
     * @param sourceTempId    统计表的id
     * @param expressionAll   以&分隔的完整表达式
     * @param procesHistoryId 过程实例id
     * @param nodeEntryId     当前节点的分录id
     * @param format          保留的位数
     * @return 公式计算出来的结果
     */
    public static BigDecimal execute(Object filterData, String inputType, Long sourceTempId, String expressionAll, Long procesHistoryId, Long nodeEntryId, int format) {
        logger.info("公式计算入参:".concat(filterData.toString()).concat(",类型:").concat(inputType).concat(",来源id:").concat(Long.toString(sourceTempId)).concat(",表达式:").concat(expressionAll));
        QFilter[] idFilters = new QFilter[]{new QFilter(ID, "=", sourceTempId)};
        // Rows whose key is below realrow are skipped later as header rows.
        DynamicObject billtemp = BusinessDataServiceHelper.loadSingle(PHM_BILLTEMP, "realrow,versionrule", idFilters);
        //获取该模板的有效首行行号
        int realrow = billtemp.getInt("realrow");
        //要统计的模板的版本规则
        DynamicObject versionRule = billtemp.getDynamicObject("versionrule");
        QFilter qFilter;
        // A non-null, non-zero process instance id selects records tied to that process's nodes;
        // otherwise records are chosen by template and status C, and, when a version rule exists,
        // by an exact match on the computed period start and end.
        if (procesHistoryId != null && procesHistoryId != 0) {
            qFilter = TempDataHandleUtils.getQFilterByTempsAndProcess(Lists.newArrayList(sourceTempId), procesHistoryId, nodeEntryId, RequestContext.get().getOrgId());
        } else {
            QFilter qFilterOrign = new QFilter("template", "=", sourceTempId);
            qFilterOrign.and(new QFilter("status", "=", "C"));
            if (versionRule != null) {
                Tuple<Date, Date> tuple = VersionRuleUtils.computePeriod(versionRule);
                qFilterOrign.and(new QFilter("starttime", "=", tuple.item1));
                qFilterOrign.and(new QFilter("endtime", "=", tuple.item2));
            }
            qFilter = qFilterOrign;
        }
        //查询表格历史数据中指定版本的所有数据
        DynamicObjectCollection dataTemps = QueryServiceHelper.query("phm_filldata_history", "template,spreadjson_tag", qFilter.toArray());
        // With no stored records there is nothing to compute, so null is returned before the
        // expression is split.
        if (CollectionUtils.isEmpty(dataTemps)) {
            return null;
        }
        List<String> spreadjsonTags = dataTemps.stream().map(x -> x.getString("spreadjson_tag")).collect(Collectors.toList());
        List<Map<String, Object>> rowMapList = TempDataHandleUtils.getRowDatas(spreadjsonTags);
        // The expression needs at least four &-separated segments: segment 1 holds the formula and
        // segment 3 the condition call read by getSourceIndex.
        String[] formulaSplit = expressionAll.split("&");
        //公式字符串，如"mul(p0)"
        String formula = formulaSplit[1];
        //计算出引用的过滤数据指定的列来查询
        int sourceIndex = getSourceIndex(expressionAll);
        Object resultObject = paraseAndCalculate(sourceIndex, formula, rowMapList, filterData, realrow, format);
        return new BigDecimal(resultObject.toString());
    }

    /**
     * 公式解析和计算的方法,目前只会用到mul函数，所以这个地方只构造了这个函数的解析方法
     *
     * @param sourceIndex 过滤字段所在列的索引
     * @param formula     公式 "mul(p0)"
     * @param rowMapList  查询出来的统计数据
     * @param filterData  过滤出来的字段
     * @param realrow     模板的首行
     * @param format      保留的位数
     * @return 计算的结果
     */
    public static Object paraseAndCalculate(int sourceIndex, String formula, List<Map<String, Object>> rowMapList, Object filterData, int realrow, int format) {
        // A null filter value can match no condition cell, so the computation stops with null.
        if (filterData == null) {
            logger.info("解析公式并计算出结果，过滤数据为空");
            return null;
        }
        //公式函数里的内容 如 p0
        int[] formulaIndexs = FormulaParseUtils.formulaParase(formula, 0, formula.length());
        String formulaContent = formula.substring(formulaIndexs[0], formulaIndexs[1]);
        //提取出参数
        String[] cellStrings = FormulaEngine.extractVariables(formulaContent);
        // Longer references are replaced first, so that B1 does not rewrite part of B10.
        Arrays.sort(cellStrings, Comparator.comparingInt(String::length).reversed());
        //存放最终传入公式引擎计算的参数，key是计算所用的表达式的参数名称 value是公式字符串中引用的单元格的值
        Map<String, Object> valueMap = new HashMap<>(16);
        //填充参数并得到公式引擎可以计算的参数名称
        String replaceFormulaContent = getFormulaParam(rowMapList, formulaContent, cellStrings, valueMap, sourceIndex, realrow, filterData);
        //调用公式引擎执行
        logger.info("公式执行，表达式:".concat(replaceFormulaContent).concat("参数：").concat(JSON.toJSONString(valueMap)));
        // The result is spliced back into the formula as literal text; while extractVariables
        // still finds variables, another pass runs on the rewritten formula.
        Object resultObject = FormulaParseUtils.execFormula(replaceFormulaContent, valueMap);
        String replaceFormula = formula.replace(formulaContent, resultObject.toString());
        String[] resultStrings = FormulaEngine.extractVariables(replaceFormula);
        //递归调用，直到终止条件
        if (resultStrings.length > 0) {
            return paraseAndCalculate(sourceIndex, replaceFormula, rowMapList, filterData, realrow, format);
        }
        // valueMap holds only what this call filled in; it stays empty when there were no data
        // rows or no row matched, and then zero is returned without evaluating further.
        if (valueMap.isEmpty()) {
            return BigDecimal.ZERO.setScale(0, BigDecimal.ROUND_HALF_UP);
        }
        BigDecimal lastResult;
        try {
            // A remaining plain number is rounded half up to format digits; if parsing fails,
            // execLastFormula evaluates what is left before the same rounding, e.g. 3.14159 with
            // format 2 gives 3.14.
            lastResult = new BigDecimal(replaceFormula).setScale(format, BigDecimal.ROUND_HALF_UP);
        } catch (Exception e) {
            Object lastResultObject = FormulaParseUtils.execLastFormula(replaceFormula);
            lastResult = new BigDecimal(lastResultObject.toString()).setScale(format, BigDecimal.ROUND_HALF_UP);
        }
        // Trailing zeros are dropped after rounding, so 2.50 is returned as 2.5.
        return lastResult.stripTrailingZeros();
    }

    /**
     * 提取要填入公式的参数
     *
     * @param rowMapList  统计数据的行集合
     * @param formula     函数结构的公式
     * @param cellStrings 解析出来的公式参数
     * @param valueMap    要传给公式引擎的参数
     * @param sourceIndex 过滤字段所在列的索引
     * @param realrow     模板的首行
     * @param filterData  过滤出来的字段
     * @return 参数替换后的公式
     */
    private static String getFormulaParam(List<Map<String, Object>> rowMapList, String formula, String[] cellStrings, Map<String, Object> valueMap, int sourceIndex, int realrow, Object filterData) {
        // With no data rows every cell reference becomes the literal 0 and valueMap stays empty.
        if (CollectionUtils.isEmpty(rowMapList)) {
            for (String cellString : cellStrings) {
                formula = formula.replace(cellString, "0");
            }
            return formula;
        }
        //参数的序号
        int index = 0;
        //mul(xxx)里面的数
        String formulaContext = formula.substring(4, formula.length() - 1);
        //一个单元格替换一行记录就是一个分组公式
        List<String> formulaReplaceList = new ArrayList<>(rowMapList.size());
        // The formula must be a four-character prefix such as mul( plus a closing parenthesis; the
        // text between is copied once per matching row, so mul(B1) with two matching rows becomes
        // mul(param_0,param_1).
        for (Map<String, Object> rowMap : rowMapList) {
            for (Map.Entry<String, Object> entry : rowMap.entrySet()) {
                // Row keys must parse as integers.
                int row = Integer.parseInt(entry.getKey());
                if (row < realrow) {
                    //跳过有效首行之前的行
                    continue;
                } else {
                    //每个单元格的名称，和值，在一个综合的map里就是一个记录
                    Map<String, Map<String, Object>> colMap = (Map<String, Map<String, Object>>) entry.getValue();
                    // Column keys are column indexes as strings; a row counts only when its
                    // condition-column cell is non-blank and equals filterData as text.
                    Map<String, Object> conditionLineMap = colMap.get(Integer.toString(sourceIndex));
                    if (conditionLineMap == null || conditionLineMap.get("value") == null || StringUtils.isBlank(conditionLineMap.get("value").toString())) {
                        continue;
                    }
                    if (!filterData.toString().equals(conditionLineMap.get("value").toString())) {
                        continue;
                    }
                    //对一条满足过滤条件的记录来说，每一个参数相当于另一个集合中的一个内容
                    String formulaReplace = formulaContext;
                    for (String cellStr : cellStrings) {
                        //将单元格索引转为数字
                        int lineIndex = SpreadUtils.pos2X(cellStr);
                        // A missing or blank cell contributes zero, while non-numeric text aborts
                        // the whole computation with a business exception.
                        Map<String, Object> lineMap = colMap.get(Integer.toString(lineIndex));
                        if (lineMap == null || lineMap.get("value") == null || StringUtils.isBlank(lineMap.get("value").toString())) {
                            valueMap.put(PARAM_PRE.concat(Integer.toString(index)), BigDecimal.ZERO);
                        } else {
                            try {
                                valueMap.put(PARAM_PRE.concat(Integer.toString(index)), new BigDecimal(lineMap.get("value").toString()));
                            } catch (Exception e) {
                                throw new KDBizException(e, new ErrorCode("SOURCE_DATA_NOT_NUMBER", ResManager.loadKDString("统计数据中包含字符串，请检查。", "TableLineConfigUnits_0", "mmc-phm-common", new Object[0])));
                            }
                        }
                        //替换公式里的内容
                        formulaReplace = formulaReplace.replace(cellStr, PARAM_PRE.concat(Integer.toString(index++)));
                    }
                    formulaReplaceList.add(formulaReplace);
                }
            }
        }
        // If no row matched, the argument list is replaced by 0, so mul(B1) becomes mul(0).
        String replaceString = "0";
        if (!CollectionUtils.isEmpty(formulaReplaceList)) {
            replaceString = StringUtils.join(formulaReplaceList.toArray(), ',');
        }
        //将公式中的mul里的地方替换了
        formula = formula.replace(formulaContext, replaceString);
        return formula;
    }

    /**
     * 根据公式计算出引用的过滤字段在哪一个列
     *
     * @param expressionAll 以&分隔的完整表达式
     * @return 过滤字段所在列的索引
     */
    public static int getSourceIndex(String expressionAll) {
        String[] formulaSplit = expressionAll.split("&");
        //引用到的过滤字段定位
        String[] split = formulaSplit[3].split("\\(");
        // The condition cell is the text after the first '(' and before the first comma, e.g. A3
        // from f(A3, C3); its column index comes from SpreadUtils.pos2X.
        String[] conditionFormulaSplit = split[1].split(",");
        String sourceConditionCell = conditionFormulaSplit[0].trim();
        return SpreadUtils.pos2X(sourceConditionCell);
    }

    /**
     * 解析出公式返回值的单元格的列索引以及他的字段类型
     *
     * @param expressionAll 以&分隔的完整表达式
     * @param tempId        关联模板id
     * @return 数组下标为0的是列索引为单元格索引，为1的是字段类型
     */
    public static String[] parseFormula(String expressionAll, Long tempId) {
        logger.info("公式解析入参:".concat(expressionAll).concat("关联模板id").concat(Long.toString(tempId)));
        QFilter[] idFilters = new QFilter[]{new QFilter(ID, "=", tempId)};
        long tempConfId;
        // Only the first row is read; a missing template is reported with its id.
        try (DataSet dataSet = ORM.create().queryDataSet("phm_queryBilltemp", PHM_BILLTEMP, "tempconf", idFilters)) {
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                tempConfId = next.getLong(0);
            } else {
                throw new KDBizException(ResManager.loadKDString("关联模版不存在:", "TableLineConfigUnits_1", "mmc-phm-common", new Object[0]).concat(Long.toString(tempId)));
            }
        }
        return getColIndexAndFieldType(expressionAll, tempConfId);
    }

    /**
     * 解析出公式返回值的单元格的列索引以及他的字段类型
     *
     * @param expressionAll 以&分隔的完整表达式
     * @param tempConfId    关联模板配置id
     * @return 数组下标为0的是列索引为单元格索引，为1的是字段类型
     */
    public static String[] getColIndexAndFieldType(String expressionAll, long tempConfId) {
        String[] formulaSplit = expressionAll.split("&");
        //获取第四段表达式中右括号之前的部分
        String[] conditionSplit = formulaSplit[3].split("\\)");
        //列的定位
        String targetCell = conditionSplit[0].split(",")[1].trim();
        String[] returnData = new String[2];
        // The target cell is the second argument of segment 3's call, e.g. C3 from f(A3, C3),
        // matched against fieldcellpo in the configuration's field entries.
        QFilter[] configFilters = new QFilter[]{new QFilter(ID, "=", tempConfId), new QFilter("fieldentryentity.fieldcellpo", "=", targetCell)};
        try (DataSet dataSet = ORM.create().queryDataSet("phm_queryBilltempSet", "phm_billtemp_set", "fieldentryentity.fieldtype type, fieldentryentity.cellcol cellcol", configFilters)) {
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                // Columns are selected as type then cellcol, so cellcol fills slot 0 and type slot
                // 1; only the first matching entry is used.
                returnData[0] = next.getString(1);
                returnData[1] = next.getString(0);
            } else {
                throw new KDBizException(ResManager.loadKDString("未找到单元格定位\"", "TableLineConfigUnits_2", "mmc-phm-common", new Object[0]).concat(targetCell).concat(ResManager.loadKDString("\"的表列配置信息。", "TableLineConfigUnits_3", "mmc-phm-common", new Object[0])));
            }
        }
        return returnData;
    }
}

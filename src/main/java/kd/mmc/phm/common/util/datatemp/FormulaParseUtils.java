/*
 * Finds and evaluates the functions min, max, avg and sum inside spreadsheet-style formula text.
 * formulaParase narrows a formula to its first innermost call by recursing through bracket ranges.
 * getFormulaList cuts flat text into operand and operator tokens, and execLastFormula rebinds
 * numeric operands as named variables before handing the text to FormulaEngine. Exceptions thrown
 * inside the formula engine are rethrown as KDBizException. getCellIndexMap turns cell references
 * into coordinates through SpreadUtils.
 */
package kd.mmc.phm.common.util.datatemp;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.mmc.phm.common.spread.SpreadUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description： 公式解析工具类
 */
public class FormulaParseUtils {

    /**
     * Names are matched as plain, case-sensitive substrings; the index arithmetic in formulaParase
     * assumes each name plus its "(" spans four characters.
     */
    private static final List<String> FUNCTION_LIST = Arrays.asList("min", "max", "avg", "sum");

    /**
     * Single-character operators; getFormulaList splits at whichever of them occurs earliest, so
     * set iteration order never decides the split.
     */
    private static final Set<String> OPERATION_LIST = Sets.newHashSet("+", "-", "*", "/");


    /**
     * Returns [start, end) of the first innermost function call, from its name through its closing
     * bracket. For "1+sum(A1)" it recurses into "A1)", finds no function there, and yields [2, 9],
     * which is "sum(A1)". With no function at top level (pre 0), start comes back as -4, which
     * callers test as "no function". A function whose bracket is never closed is a syntax error.
     */
    public static int[] formulaParase(String formula, int pre, int last) {
        int[] funcIndexes = new int[2];
        String substring = formula.substring(pre, last);
        int minIndexOfFunction = getFuncLeftIndex(substring);
        if (minIndexOfFunction < substring.length()) {
            // Skipping four characters (the three-letter name and its "(") starts the scan just
            // inside the call; getFuncRightIndex returns 0 only when no bracket balances it, since
            // a match is always at least 1.
            int rightBracketIndex = getFuncRightIndex(formula, pre + minIndexOfFunction + 4);
            if (rightBracketIndex == 0) {
                throw new KDBizException(ResManager.loadKDString("表达式有语法错误：括号不匹配。", "FormulaParseUtils_1", "mmc-phm-common"));
            }
            return formulaParase(formula, pre + minIndexOfFunction + 4, rightBracketIndex);
        } else {
            // In a nested call pre sits just past "name(", so pre - 4 is where the name starts and
            // last is one past its ")".
            funcIndexes[0] = pre - 4;
            funcIndexes[1] = last;
            return funcIndexes;
        }

    }

    /**
     * Scans from pre with depth already 1 for the consumed "(", returning the absolute index just
     * past the bracket that brings depth to 0. For "max(sum(A1),B1)" with pre 4: "(" at offset 3
     * gives 2, ")" at 6 gives 1, ")" at 10 gives 0, so it returns 4+10+1 = 15.
     */
    private static int getFuncRightIndex(String formula, int pre) {
        String substring = formula.substring(pre);
        int leftBracketSize = 1;
        int rightBracketIndex = 0;
        for (int i = 0; i < substring.length(); i++) {
            if ('(' == substring.charAt(i)) {
                leftBracketSize++;
            }
            if (')' == substring.charAt(i)) {
                leftBracketSize--;
            }
            if (leftBracketSize == 0) {
                rightBracketIndex = pre + i + 1;
                break;
            }
        }
        return rightBracketIndex;
    }

    /**
     * Returns the smallest index at which any function name occurs, or the text length when none
     * does, so callers compare against the length to detect a function.
     */
    private static int getFuncLeftIndex(String formula) {
        int minIndex = formula.length();
        for (String functionName : FUNCTION_LIST){
            if (formula.contains(functionName)){
                minIndex = formula.indexOf(functionName) < minIndex ? formula.indexOf(functionName) : minIndex;
            }
        }
        return minIndex;
    }

    /**
     * String.valueOf turns a null exception message into "null" instead of failing the
     * concatenation.
     */
    public static Object execFormula(String formula) {
        try {
            return FormulaEngine.execExcelFormula(formula);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("公式执行失败：", "FormulaParseUtils_0", "mmc-phm-common")
                .concat(String.valueOf(e.getMessage())));
        }
    }

    public static Object execFormula(String formula, Map<String, Object> variableMap) {
        try {
            return FormulaEngine.execExcelFormula(formula, variableMap);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("公式执行失败：", "FormulaParseUtils_0", "mmc-phm-common")
                .concat(String.valueOf(e.getMessage())));
        }
    }

    /**
     * Tokenizes with operators kept, then rebuilds the text with each plain operand replaced by
     * param_N bound to its BigDecimal value. For "2*3" the tokens are 2, *, 3, giving
     * "param_0*param_1" with param_0=2 and param_1=3. An operand that is neither numeric nor a
     * function makes new BigDecimal throw NumberFormatException before evaluation starts.
     */
    public static Object execLastFormula(String formula) {
        List<String> formulaList = new ArrayList<>(16);
        getFormulaList(formula, formulaList, OPERATION_LIST, true);
        String replaceFormula = "";
        int paramIndex = 0;
        Map<String, Object> variableMap = new HashMap<>(8);
        for (String value : formulaList) {
            if (OPERATION_LIST.contains(value)) {
                replaceFormula = replaceFormula.concat(value);
            } else if (isFunction(value)) {
                replaceFormula = replaceFormula.concat(value);
            } else {
                replaceFormula = replaceFormula.concat("param_" + paramIndex);
                variableMap.put("param_" + paramIndex++, new BigDecimal(value));
            }
        }
        return execFormula(replaceFormula, variableMap);
    }

    /**
     * True when the token merely contains a function name, so such tokens are copied into the
     * rebuilt formula unchanged.
     */
    private static boolean isFunction(String funcStr) {
        for (String func : FUNCTION_LIST) {
            if (funcStr.contains(func)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends tokens to formulaList by splitting at the earliest operator, then recurses on the
     * rest until the remaining text is blank. The operator slot is added only when
     * includeOperation is set; blank pieces are never added and kept pieces are trimmed.
     */
    public static void getFormulaList(String formula, List<String> formulaList, Set<String> operationList, boolean includeOperation) {
        int[] minandmax = {formula.length(), formula.length()};
        int i = formula.length();
        String splitString = "";
        for (String oper : operationList) {
            if (formula.contains(oper) && formula.indexOf(oper) < i) {
                i = formula.indexOf(oper);
                splitString = oper;
            }
        }
        if (StringUtils.isNotBlank(splitString)) {
            minandmax = setMinAndMax(minandmax, i, splitString.length(), formula.length());
        }
        String substringPre = formula.substring(0, minandmax[0]);
        String substring = formula.substring(minandmax[0], minandmax[1]);
        if (StringUtils.isNotBlank(substringPre)) {
            formulaList.add(substringPre.trim());
        }
        if (includeOperation && StringUtils.isNotBlank(substring)) {
            formulaList.add(substring.trim());
        }
        String formulanext = formula.substring(minandmax[1]);
        // A quoted literal right after the operator is taken as one token, so operators inside it
        // are not split on.
        formulanext = getFormulaString(formulaList, formulanext);
        if (StringUtils.isNotBlank(formula)) {
            getFormulaList(formulanext, formulaList, operationList, includeOperation);
        }
    }

    /**
     * Text with no closing quote stays in place and is split like ordinary text on the next pass.
     */
    private static String getFormulaString(List<String> formulaList, String formulanext) {
        formulanext = formulanext.trim();
        if (formulanext.startsWith("\"")) {
            int quoteIndex = formulanext.indexOf('\"', 1);
            if (quoteIndex != -1) {
                formulaList.add(formulanext.substring(0, quoteIndex + 1));
                formulanext = formulanext.substring(quoteIndex + 1);
            }
        }
        if (formulanext.startsWith("\'")) {
            int quoteIndex = formulanext.indexOf('\'', 1);
            if (quoteIndex != -1) {
                formulaList.add(formulanext.substring(0, quoteIndex + 1));
                formulanext = formulanext.substring(quoteIndex + 1);
            }

        }
        return formulanext;
    }

    /**
     * Sets [start, end) of the operator slot: a leading operator gives [0, length]; one in last
     * position gives [0, i), so the preceding text fills the operator slot and the operator is
     * left at the front of the remainder for the next pass; otherwise [i, i + length].
     */
    private static int[] setMinAndMax(int[] minandmax, int i, int length, int strLength) {
        if (i == 0) {
            minandmax[0] = 0;
            minandmax[1] = length;
        } else if (i == (strLength - 1)) {
            minandmax[0] = 0;
            minandmax[1] = i;
        } else {
            minandmax[0] = i;
            minandmax[1] = i + length;
        }
        return minandmax;
    }

    /**
     * Repeated references are converted only once; presizing to the array length covers the
     * largest possible number of distinct keys.
     */
    public static Map<String, int[]> getCellIndexMap(String[] cellStrings) {
        Map<String, int[]> cellIndexMap = new HashMap<>(cellStrings.length);
        for (String cellString : cellStrings) {
            /* 存入map缓存,以免重复解析 */
            if (!cellIndexMap.containsKey(cellString)) {
                cellIndexMap.put(cellString, SpreadUtils.pos2XY(cellString));
            }
        }
        return cellIndexMap;
    }
}

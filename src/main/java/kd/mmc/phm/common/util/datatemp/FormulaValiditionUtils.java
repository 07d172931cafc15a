/*
 * Checks formula text against the rules for functions and cell references by peeling calls off
 * from the inside out. Each pass asks FormulaParseUtils.formulaParase for the first innermost
 * function, checks its content, replaces that call text with 1 and re-checks the shorter formula.
 * Once no function is left, any variables FormulaEngine.extractVariables still reports lie outside
 * every function. Rule breaches are thrown as KDBizException.
 */
package kd.mmc.phm.common.util.datatemp;

import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;

import org.apache.commons.lang3.StringUtils;

/**
 * @description： 公式校验工具类
 */
public class FormulaValiditionUtils {

    /**
     * Accepts an optional minus, at least one digit, then an optional dot and digits: "12", "-3.5"
     * and "7." match, while ".5" and "+1" do not.
     */
    private static final Pattern PATTERN = Pattern.compile("-?[0-9]+\\.?[0-9]*");


    public static boolean isNumber(String text) {
        return PATTERN.matcher(text.trim()).matches();
    }

    /**
     * Rejects a formula with a blank function body, with function content containing more than one
     * key of tempIdToNumberMap (each key counted once by substring match), or with cells outside
     * every function. Example: "sum(A1)+max(B2)" reduces to "1+max(B2)", then "1+1", which passes.
     */
    public static void validitionFixFormula(String hiddenFormula, Map<String, String> tempIdToNumberMap) {
        int[] funcIndexes = FormulaParseUtils.formulaParase(hiddenFormula, 0, hiddenFormula.length());
        if (funcIndexes[0] < 0) {
            String[] cellStrings = FormulaEngine.extractVariables(hiddenFormula);
            /* 单元格只能用于函数中 */
            if (cellStrings.length > 0) {
                throw new KDBizException(ResManager.loadKDString("表达式有语法错误： 单元格只能用于函数中。", "FormulaValiditionUtils_0", "mmc-phm-common"));
            }
        } else {
            String substring = hiddenFormula.substring(funcIndexes[0], funcIndexes[1]);
            String[] cellStrings = FormulaEngine.extractVariables(substring);
            if (cellStrings.length == 0) {
                validitionFixFormula(hiddenFormula.replace(substring, "1"), tempIdToNumberMap);
            }
            // Drops the closing bracket, then the four-character "name(" prefix: "sum(A1)" gives
            // "A1".
            String funcContent = substring.trim().substring(0, substring.length() - 1).substring(4).trim();
            /* 函数里内容不能为空 */
            if (StringUtils.isBlank(funcContent)) {
                throw new KDBizException(ResManager.loadKDString("表达式有语法错误：函数里内容不能为空。", "FormulaValiditionUtils_1", "mmc-phm-common"));
            }
            int containTemp = 0;
            for (String tempId : tempIdToNumberMap.keySet()) {
                if (funcContent.contains(tempId)) {
                    containTemp++;
                }
            }
            if (containTemp > 1) {
                throw new KDBizException(ResManager.loadKDString("表达式有语法错误： 函数只能统计同一模板单元格数据。", "FormulaValiditionUtils_2", "mmc-phm-common"));
            }
            // String.replace swaps every occurrence of the call text, so identical calls collapse
            // in one pass, and 1 keeps the remaining expression well formed.
            validitionFixFormula(hiddenFormula.replace(substring, "1"), tempIdToNumberMap);
        }
    }


    /**
     * @description 函数外引用了单元格时返回true
     */
    public static boolean validitionFormulaCell(String formula) {
        // Runs the same inside-out reduction as validitionFixFormula without the template check,
        // throwing on a blank function body and answering from the variables left once no function
        // remains.
        int[] funcIndexes = FormulaParseUtils.formulaParase(formula, 0, formula.length());
        if (funcIndexes[0] < 0) {
            String[] cellStrings = FormulaEngine.extractVariables(formula);
            if (cellStrings.length > 0) {
                return true;
            } else {
                return false;
            }
        } else {
            String substring = formula.substring(funcIndexes[0], funcIndexes[1]);
            String funcContent = substring.trim().substring(0, substring.length() - 1).substring(4).trim();
            /* 函数里内容不能为空 */
            if (StringUtils.isBlank(funcContent)) {
                throw new KDBizException(ResManager.loadKDString("表达式有语法错误：函数里内容不能为空。", "FormulaValiditionUtils_1", "mmc-phm-common"));
            }
            return validitionFormulaCell(formula.replace(substring, "1"));
        }
    }

}

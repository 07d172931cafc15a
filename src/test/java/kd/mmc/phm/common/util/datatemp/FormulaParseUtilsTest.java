/*
 * Tests the formula string helpers. formulaParase finds the span of the innermost function call,
 * getFormulaList splits a formula into tokens, and getCellIndexMap turns cell names into
 * zero-based column and row pairs. FormulaValiditionUtils checks numbers and the shape of
 * formulas. execFormula and execLastFormula evaluate expressions to numbers.
 */
package kd.mmc.phm.common.util.datatemp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class FormulaParseUtilsTest {

    /**
     * The operator set the tokenizer splits on.
     */
    private static final Set<String> OPS = Set.of("+", "-", "*", "/");

    @Test
    void parsesInnermostCallTokensAndCells() {
        // The innermost call is found inside nested calls. Of two calls at the same depth, the
        // first one is returned.
        assertEquals("max(B2,C3)", sub("1+sum(A1+max(B2,C3))*2"));
        assertEquals("avg(B1)", sub("avg(B1)+min(A1)"));
        // A formula with no function call gives a negative first index, here -4 for the
        // four-character input.
        assertEquals(-4, FormulaParseUtils.formulaParase("A1+2", 0, 4)[0]);

        // Spaces are dropped, a leading minus becomes its own token, and a quoted string stays
        // whole even if it contains an operator. With false, only the operands are kept.
        assertEquals(List.of("A1", "+", "B2", "*", "3"), tokens("A1 + B2*3", true));
        assertEquals(List.of("-", "1.5", "/", "2"), tokens("-1.5/2", true));
        assertEquals(List.of("A1", "+", "\"x+y\""), tokens("A1+\"x+y\"", true));
        assertEquals(List.of("A1", "B2", "C3"), tokens("A1-B2/C3", false));

        // Duplicate names collapse into one key. B3 maps to column 1 and row 2, and AA10 maps to
        // column 26 and row 9.
        Map<String, int[]> cells = FormulaParseUtils.getCellIndexMap(new String[] {"B3", "AA10", "B3"});
        assertEquals(2, cells.size());
        assertArrayEquals(new int[] {1, 2}, cells.get("B3"));
        assertArrayEquals(new int[] {26, 9}, cells.get("AA10"));
    }

    @Test
    void numbersAndFormulaCellRules() {
        // A leading minus, a trailing dot, trailing zeros and surrounding spaces are all accepted.
        // A leading dot, a plus sign, an exponent, two dots, a cell name and an empty string are
        // all rejected.
        for (String text : new String[] {"-3", "1.", "2.50", " 7 "}) {
            assertTrue(FormulaValiditionUtils.isNumber(text), text);
        }
        for (String text : new String[] {".5", "+1", "1e3", "1.2.3", "A1", ""}) {
            assertFalse(FormulaValiditionUtils.isNumber(text), text);
        }
        // The first formula has cell B2 outside any function and returns true. The second has
        // every cell inside a function and returns false. A blank function body throws instead of
        // returning.
        assertTrue(FormulaValiditionUtils.validitionFormulaCell("sum(A1)+B2"));
        assertFalse(FormulaValiditionUtils.validitionFormulaCell("sum(A1)+max(B2)*2"));
        assertMessage("函数里内容不能为空", () -> FormulaValiditionUtils.validitionFormulaCell("1+sum( )"));

        // Cells carry the template id after their name, as in B3 followed by 1001. A valid formula
        // simply returns.
        Map<String, String> temps = Map.of("1001", "T1", "1002", "T2");
        FormulaValiditionUtils.validitionFixFormula("sum(B31001)+max(C41002)", temps);
        assertMessage("单元格只能用于函数中", () -> FormulaValiditionUtils.validitionFixFormula("B31001+sum(C41002)", temps));
        assertMessage("函数只能统计同一模板单元格数据", () -> FormulaValiditionUtils.validitionFixFormula("sum(B31001+C41002)", temps));
        assertMessage("括号不匹配", () -> FormulaValiditionUtils.validitionFixFormula("1+sum(B31001", temps));
    }

    @Test
    void executesFormulas() {
        // compareTo ignores scale, so the results need not have any particular number of decimal
        // places. Function names match in any case: 3 + 1 - 1 = 3.
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) FormulaParseUtils.execFormula("sum(1,2,3)")));
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) FormulaParseUtils.execFormula("AVG(2,4)+min(1,5)-MAX(1,1)")));
        // Variable values may mix BigDecimal and Integer: max(1.5, 4) * 2 = 8.
        Object result = FormulaParseUtils.execFormula("max(B3,C31001)*2", Map.of("B3", new BigDecimal("1.5"), "C31001", 4));
        assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) result));
        // Multiplication binds before addition: -1.5 * 3 + 2 = -2.5. Division keeps its fraction,
        // so 1/4 = 0.25.
        assertEquals(0, new BigDecimal("-2.5").compareTo((BigDecimal) FormulaParseUtils.execLastFormula("-1.5*3+2")));
        assertEquals(0, new BigDecimal("0.25").compareTo((BigDecimal) FormulaParseUtils.execLastFormula("1/4")));

        // A syntax error and a cell with no value both surface as KDBizException.
        assertMessage("公式执行失败：", () -> FormulaParseUtils.execFormula("1+"));
        assertMessage("公式执行失败：", () -> FormulaParseUtils.execFormula("A1*2", Map.of()));
    }

    private static String sub(String formula) {
        // span[1] is an exclusive end, so substring returns exactly the call.
        int[] span = FormulaParseUtils.formulaParase(formula, 0, formula.length());
        return formula.substring(span[0], span[1]);
    }

    private static List<String> tokens(String formula, boolean withOperators) {
        List<String> list = new ArrayList<>();
        FormulaParseUtils.getFormulaList(formula, list, OPS, withOperators);
        return list;
    }

    private static void assertMessage(String part, Runnable call) {
        KDBizException e = assertThrows(KDBizException.class, call::run);
        assertTrue(e.getMessage().contains(part), e.getMessage());
    }
}

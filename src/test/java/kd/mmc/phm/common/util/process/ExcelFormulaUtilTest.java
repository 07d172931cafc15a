/*
 * Tests ExcelFormulaUtil on a sheet held as nested maps: row index string to column index string
 * to a cell map with "value" and "formula". The sheet helper builds A1:B3 with mixed value types
 * (Integer, BigDecimal, a "50%" string, Long and Double) to show that all of them are read as
 * numbers. The tests cover formulas evaluated in place, an error result, reading cells by A1
 * position, and the small parsing helpers.
 */
package kd.mmc.phm.common.util.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellValue;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class ExcelFormulaUtilTest {

    @Test
    void executesSumproductAndPercentagesInPlace() {
        Map<String, Object> rows = sheet();
        put(rows, 3, 0, null, "SUMPRODUCT((A1:A3)*(B1:B3))");
        put(rows, 3, 1, null, "SUM(B1:B3)");
        ExcelFormulaUtil.executeFormula(rows);
        assertEquals(new BigDecimal("33.5"), cell(rows, 3, 0).get("value"));
        assertEquals(new BigDecimal("8.5"), cell(rows, 3, 1).get("value"));
    }

    @Test
    void errorResultFailsTheBatch() {
        // Division by zero yields #DIV/0!, which must surface as a KDBizException carrying the
        // fixed prefix.
        Map<String, Object> rows = sheet();
        put(rows, 3, 0, null, "A1/0");
        KDBizException e = assertThrows(KDBizException.class, () -> ExcelFormulaUtil.executeFormula(rows));
        assertTrue(e.getMessage().startsWith("后台更新Spread数据失败: 执行Excel公式失败: "), e.getMessage());
        assertTrue(e.getMessage().contains("#DIV/0!"), e.getMessage());
    }

    @Test
    void cellDataFromValuesFormulasAndMissingCells() {
        Map<String, Object> rows = sheet();
        put(rows, 3, 0, null, "A1+A3");
        put(rows, 3, 1, null, null);
        List<String> positions = List.of("B1", "A4", "C1", "A9", "B4");
        // Expected: B1 returns the stored Integer 2; A4 evaluates A1 + A3 = 6.0; B4, with no value
        // and no formula, maps to null; C1 and A9 give "column missing" and "row missing"
        // messages; an empty position list returns null.
        Map<String, Object> data = ExcelFormulaUtil.getCellData(rows, positions);
        assertTrue(data.containsKey("B4") && data.get("B4") == null);
        assertEquals(2, data.get("B1"));
        assertEquals(new BigDecimal("6.0"), data.get("A4"));
        assertEquals("C1对应的列不存在，请修改坐标值。", data.get("C1"));
        assertEquals("A9对应的行不存在，请修改坐标值。", data.get("A9"));
        assertNull(ExcelFormulaUtil.getCellData(rows, List.of()));
    }

    @Test
    void formatRefValuesAndPercentages() {
        // Only the parenthesised first range of a SUMPRODUCT is returned; the comma-argument form
        // gives null.
        assertEquals("A1:A3", ExcelFormulaUtil.getFormatRef("SUMPRODUCT((A1:A3)*(B1:B3))"));
        assertEquals("A1:A3", ExcelFormulaUtil.getFormatRef("SUMPRODUCT((A1:A3=1)*B1:B3)"));
        assertNull(ExcelFormulaUtil.getFormatRef("SUMPRODUCT(A1:A3,B1:B3)"));

        // Numeric cell values come back as BigDecimal, while booleans and strings are returned as
        // they are.
        assertEquals(new BigDecimal("0.1"), ExcelFormulaUtil.getValue(new CellValue(0.1)));
        assertEquals(true, ExcelFormulaUtil.getValue(CellValue.valueOf(true)));
        assertEquals("x", ExcelFormulaUtil.getValue(new CellValue("x")));

        assertTrue(ExcelFormulaUtil.isPercentage("12.5%"));
        assertTrue(ExcelFormulaUtil.isPercentage("7%"));
        // Rejected: a sign, a leading dot, a missing "%", and a space before "%".
        for (String text : new String[] {"-5%", ".5%", "12", "1 %"}) {
            assertFalse(ExcelFormulaUtil.isPercentage(text), text);
        }
    }

    /** A1:B3 = 1 2 / 3 50% / 5 6. */
    private static Map<String, Object> sheet() {
        Map<String, Object> rows = new HashMap<>();
        put(rows, 0, 0, 1, null);
        put(rows, 0, 1, 2, null);
        put(rows, 1, 0, new BigDecimal("3"), null);
        put(rows, 1, 1, "50%", null);
        put(rows, 2, 0, 5L, null);
        put(rows, 2, 1, 6.0, null);
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> rows, int row, int col, Object value, String formula) {
        Map<String, Object> cell = new HashMap<>();
        cell.put("value", value);
        cell.put("formula", formula);
        ((Map<String, Object>) rows.computeIfAbsent(String.valueOf(row), k -> new HashMap<>())).put(String.valueOf(col), cell);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cell(Map<String, Object> rows, int row, int col) {
        return (Map<String, Object>) ((Map<String, Object>) rows.get(String.valueOf(row))).get(String.valueOf(col));
    }
}

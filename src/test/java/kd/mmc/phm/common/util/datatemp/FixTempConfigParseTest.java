/*
 * Tests FixTempConfigParse, which checks cross-template cell formulas and evaluates configured
 * cells against stored fill data. validitionFormat rewrites each "T1.B2" reference as the cell
 * name followed by the template id. It finds that id through a map from template id strings to
 * template numbers, and refuses references outside each template's selectable range.
 * getDataByCellConfId loads a phm_fixtpl_cellset and evaluates each entry's formula over the
 * records of its source templates, restricted by process node and org when those are given. It
 * returns Cell objects carrying a row, a column and a value.
 */
package kd.mmc.phm.common.util.datatemp;

import static kd.mmc.phm.common.TemplateFixtures.cellEntry;
import static kd.mmc.phm.common.TemplateFixtures.cells;
import static kd.mmc.phm.common.TemplateFixtures.fillData;
import static kd.mmc.phm.common.TemplateFixtures.id;
import static kd.mmc.phm.common.TemplateFixtures.node;
import static kd.mmc.phm.common.TemplateFixtures.processHistory;
import static kd.mmc.phm.common.TemplateFixtures.resource;
import static kd.mmc.phm.common.TemplateFixtures.save;
import static kd.mmc.phm.common.TemplateFixtures.template;
import static kd.mmc.phm.common.TemplateFixtures.versionRule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.phm.common.spread.model.Cell;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FixTempConfigParseTest {

    private DynamicObject t1;
    private DynamicObject t2;
    private Map<String, String> sources;

    /** T1: fixed template with area B2:D5; T2: a sheet of 10 rows and 4 columns. */
    @BeforeEach
    void sources() {
        t1 = template("T1", "3", 0, "tempconf", id(save("phm_billtemp_set", "areastart", "B2", "areaend", "D5")));
        t2 = template("T2", "1", 10, "realcol", 4);
        // The map runs from template id string to template number. It is rebuilt before each test,
        // because every test saves new templates with new ids.
        sources = Map.of(Long.toString(id(t1)), "T1", Long.toString(id(t2)), "T2");
    }

    @Test
    void validitionFormatParameterisesTheCells() {
        // Each reference loses its template prefix and gains the template id. If id(t1) were 7,
        // "T1.B2" would become "B27".
        assertEquals("sum(B2" + id(t1) + ",D5" + id(t1) + ")+max(D10" + id(t2) + ")*2",
                FixTempConfigParse.validitionFormat("sum(T1.B2,T1.D5)+max(T2.D10)*2", sources));
    }

    @Test
    void validitionFormatRefusesBadFormulas() {
        // An empty source map is refused before any reference is examined.
        assertRefused("来源模板为空", "sum(T1.B3)", Map.of());
        assertRefused("\"T3.B3\"无法识别", "sum(T3.B3)", sources);
        // A3 lies left of column B, E5 right of column D, and B6 below row 5, so the B2:D5 bounds
        // hold on both sides. A11 is past T2's ten rows.
        assertRefused("\"T1.A3\"中单元格不是可选择范围", "sum(T1.A3)", sources);
        assertRefused("\"T1.E5\"中单元格不是可选择范围", "sum(T1.E5)", sources);
        assertRefused("\"T1.B6\"中单元格不是可选择范围", "sum(T1.B6)", sources);
        assertRefused("\"T2.A11\"中单元格不是可选择范围", "sum(T2.A11)", sources);
        // These cases are refused in turn: a cell outside any function, an empty function, a
        // function mixing two templates, and an unclosed parenthesis.
        assertRefused("单元格只能用于函数中", "sum(T1.B3)+T1.B3", sources);
        assertRefused("函数里内容不能为空", "sum()+sum(T1.B3)", sources);
        assertRefused("函数只能统计同一模板单元格数据", "sum(T1.B3+T2.A1)", sources);
        assertRefused("表达式有语法错误： ", "sum(T1.B3", sources);
        // A fixed template whose config has no areastart or areaend cannot be referenced at all.
        DynamicObject noArea = template("T4", "3", 0, "tempconf", id(save("phm_billtemp_set")));
        assertRefused("T4\"未设置数据区域", "sum(T4.A1)", Map.of(Long.toString(id(noArea)), "T4"));
    }

    /**
     * Checks that the message contains the expected text and reports the actual message when it
     * does not.
     */
    private static void assertRefused(String message, String formula, Map<String, String> sources) {
        KDBizException e = assertThrows(KDBizException.class, () -> FixTempConfigParse.validitionFormat(formula, sources));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void cellValuesFromTheCurrentPeriodHistory() {
        // Only S1 has a version rule, so only its records are limited to the current period.
        DynamicObject s1 = template("S1", "1", 0, "versionrule", id(versionRule()));
        DynamicObject s2 = template("S2", "1", 0);
        DynamicObject s3 = template("S3", "1", 0);
        // These records place B3 at 5 and 7.125. The epoch-start record and the status "A" record,
        // both holding 100, are expected to be left out, because 100 appears in no result.
        fillData(s1, cells(2, 1, 5, 2, 2, ""));
        fillData(s1, cells(2, 1, new BigDecimal("7.125"), 2, 2, 4));
        fillData(s1, cells(0, 0, 1));
        fillData(s1, cells(2, 1, 100), "starttime", new Date(0));
        fillData(s1, cells(2, 1, 100), "status", "A");
        fillData(s2, cells(0, 0, 30));
        DynamicObject cellSet = BusinessDataServiceHelper.newDynamicObject("phm_fixtpl_cellset");
        // The fifth argument matches the decimal places of the results. sum(B3) = 5 + 7.125 =
        // 12.125, which becomes 12.13 at two places.
        cellEntry(cellSet, 0, 0, "sum(B3" + id(s1) + ")", 2, s1);
        // max(A1 of S2) = 30, and 30 + 12.125 = 42.125, which becomes 42.13.
        cellEntry(cellSet, 0, 1, "max(A1" + id(s2) + ")+sum(B3" + id(s1) + ")", 2, s1, s2);
        // C3 is blank in one record and its row is missing in another: avg(0, 4, 0)
        cellEntry(cellSet, 1, 0, "avg(C3" + id(s1) + ")", 0, s1);
        // S3 has no fill data, and the expected map has no entry for cell 1,1.
        cellEntry(cellSet, 1, 1, "sum(A1" + id(s3) + ")", 0, s3);
        List<Cell> cells = FixTempConfigParse.getDataByCellConfId(id(save(cellSet)), null, null, null);
        // Collectors.toMap throws on a null value, so every cell returned must carry a value.
        assertEquals(Map.of("0,0", new BigDecimal("12.13"), "0,1", new BigDecimal("42.13"), "1,0", new BigDecimal("1")),
                cells.stream().collect(Collectors.toMap(c -> c.getRow() + "," + c.getCol(), Cell::getValue)));
    }

    @Test
    void withAProcessTheRowsOfThePredecessorNodesResources() {
        DynamicObject s1 = template("S1", "1", 0, "versionrule", id(versionRule()));
        // Per the fixture's lists, node n2 follows n1, while n3 is separate.
        DynamicObject history = processHistory(List.of("n1"), List.of("n2", "n1"), List.of("n3"));
        long n1 = node(history, "n1");
        resource(id(history), n1, id(s1), id(fillData(s1, cells(0, 0, 2), "starttime", new Date(0))), 10, "C");
        resource(id(history), n1, id(s1), id(fillData(s1, cells(0, 0, 3))), 0, "C");
        resource(id(history), n1, id(s1), id(fillData(s1, cells(0, 0, 50))), 20, "C");
        resource(id(history), n1, id(s1), id(fillData(s1, cells(0, 0, 70), "status", "A")), 10, "C");
        resource(id(history), node(history, "n3"), id(s1), id(fillData(s1, cells(0, 0, 90))), 10, "C");
        DynamicObject cellSet = BusinessDataServiceHelper.newDynamicObject("phm_fixtpl_cellset");
        cellEntry(cellSet, 0, 0, "sum(A1" + id(s1) + ")", 0, s1);
        // Querying from node n2 for org 10, only rows on the predecessor node n1 count.
        List<Cell> cells = FixTempConfigParse.getDataByCellConfId(id(save(cellSet)), id(history), node(history, "n2"), 10L);
        // 5 = 2 + 3. The epoch start time does not exclude a process row, and org 0 rows join org
        // 10's. The 50 (org 20), the 70 (status "A") and the 90 (node n3) are left out.
        assertEquals(new BigDecimal("5"), cells.get(0).getValue());
    }

    @Test
    void noCellEntriesAndTextCells() {
        // A cell set with no entries yields null, not an empty list.
        assertNull(FixTempConfigParse.getDataByCellConfId(id(save("phm_fixtpl_cellset")), null, null, null));
        DynamicObject s1 = template("S1", "1", 0);
        fillData(s1, cells(0, 0, "abc"));
        DynamicObject cellSet = BusinessDataServiceHelper.newDynamicObject("phm_fixtpl_cellset");
        // Row index 4 and column index 2 are reported as cell "C5". The text "abc" makes the
        // summed data non-numeric, so the call throws.
        cellEntry(cellSet, 4, 2, "sum(A1" + id(s1) + ")", 0, s1);
        KDBizException e = assertThrows(KDBizException.class,
                () -> FixTempConfigParse.getDataByCellConfId(id(save(cellSet)), null, null, null));
        assertTrue(e.getMessage().contains("单元格\"C5\"的所有统计数据中有不是数字类型的数据"), e.getMessage());
    }
}

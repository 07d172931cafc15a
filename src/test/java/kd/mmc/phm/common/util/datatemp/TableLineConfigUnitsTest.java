/*
 * Tests TableLineConfigUnits. execute aggregates column B of a source template over the rows whose
 * column A equals a filter value, rounding to a given scale. parseFormula and
 * getColIndexAndFieldType find the target column index and field type for the cell named last in
 * the expression. getSourceIndex reads a column index from the expression.
 */
package kd.mmc.phm.common.util.datatemp;

import static kd.mmc.phm.common.TemplateFixtures.cells;
import static kd.mmc.phm.common.TemplateFixtures.field;
import static kd.mmc.phm.common.TemplateFixtures.fillData;
import static kd.mmc.phm.common.TemplateFixtures.id;
import static kd.mmc.phm.common.TemplateFixtures.save;
import static kd.mmc.phm.common.TemplateFixtures.template;
import static kd.mmc.phm.common.TemplateFixtures.versionRule;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.Test;

class TableLineConfigUnitsTest {

    /** Column A filters the rows, column B is aggregated, the result goes to the cell named last. */
    private static String expression(String function, String target) {
        // For example, expression("sum", "C1") gives "x&sum(B1)&x&eq(A1, C1)".
        return "x&" + function + "(B1)&x&eq(A1, " + target + ")";
    }

    private static BigDecimal execute(String filter, DynamicObject source, String function) {
        // The last argument is the scale, and the two nulls leave out any process node.
        return TableLineConfigUnits.execute(filter, "", id(source), expression(function, "C1"), null, null, 2);
    }

    @Test
    void executeSumsTheMatchingRowsOfTheCurrentPeriod() {
        DynamicObject source = template("S", "2", 1, "versionrule", id(versionRule()));
        // The source starts at real row 1, so row 0's 1000 is ignored, and P2's row fails the
        // filter.
        fillData(source, cells(0, 0, "P1", 0, 1, 1000, 1, 0, "P1", 1, 1, new BigDecimal("1.105"), 2, 0, "P2", 2, 1, 5));
        fillData(source, cells(1, 0, "P1", 1, 1, 2));
        fillData(source, cells(1, 0, "P1", 1, 1, 40), "status", "A");
        fillData(source, cells(1, 0, "P1", 1, 1, 80), "starttime", new Date(0));
        // 1.105 + 2 = 3.105, which becomes 3.11. The status "A" record (40) and the epoch-start
        // record (80) fall outside the current period.
        assertEquals(new BigDecimal("3.11"), execute("P1", source, "sum"));
    }

    @Test
    void executeOtherFunctionsNoMatchAndNoHistory() {
        DynamicObject source = template("S", "2", 1);
        fillData(source, cells(1, 0, "P1", 1, 1, new BigDecimal("1.105"), 2, 0, "P1", 2, 1, 2, 3, 0, "P1", 3, 1, ""));
        // The blank cell counts as zero. Max is 2, min is 0, and avg (1.105 + 2 + 0) / 3 = 1.035
        // becomes 1.04.
        assertEquals(new BigDecimal("2"), execute("P1", source, "max"));
        assertEquals(BigDecimal.ZERO, execute("P1", source, "min"));
        assertEquals(new BigDecimal("1.04"), execute("P1", source, "avg"));
        // When no row matches, the result is zero. When the template has no data at all, the
        // result is null.
        assertEquals(BigDecimal.ZERO, execute("P9", source, "sum"));
        assertNull(execute("P1", template("E", "2", 1), "sum"));
    }

    @Test
    void parseFormulaFindsTheTargetColumnAndFieldType() {
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("phm_billtemp_set");
        field(conf, "fieldcellpo", "C1", "cellcol", 2, "fieldtype", "decimal");
        field(conf, "fieldcellpo", "D1", "cellcol", 3, "fieldtype", "nvarchar");
        DynamicObject target = template("T", "2", 1, "tempconf", id(save(conf)));
        // Target D1 matches the second field, giving column "3" and its type "nvarchar".
        assertArrayEquals(new String[] {"3", "nvarchar"}, TableLineConfigUnits.parseFormula(expression("sum", "D1"), id(target)));
        // The column in the eq's first cell is read zero-based: A is 0, Z is 25, and AB is 27.
        assertEquals(27, TableLineConfigUnits.getSourceIndex("x&sum(B1)&x&eq(AB1, D1)"));
        // An unknown template id throws, and the message includes the id.
        KDBizException e = assertThrows(KDBizException.class, () -> TableLineConfigUnits.parseFormula(expression("sum", "D1"), 42L));
        assertEquals("关联模版不存在:42", e.getMessage());
        // A target cell with no field entry throws.
        e = assertThrows(KDBizException.class, () -> TableLineConfigUnits.getColIndexAndFieldType(expression("sum", "Z1"), id(conf)));
        assertEquals("未找到单元格定位\"Z1\"的表列配置信息。", e.getMessage());
    }
}

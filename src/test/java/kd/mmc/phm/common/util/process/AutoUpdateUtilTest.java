/*
 * Tests AutoUpdateUtil.updateConfigCell, which recomputes a target template's own fill-data record
 * inside a process history from the resources of the node's predecessors. The process helper
 * builds nodes n1, n2 with predecessor n1, and an unrelated n3, and stores the target's own record
 * on n2. After the call, each test reads the saved dataTable and checks the cell values and the
 * formulas that were recomputed from them.
 */
package kd.mmc.phm.common.util.process;

import static kd.mmc.phm.common.TemplateFixtures.cellEntry;
import static kd.mmc.phm.common.TemplateFixtures.cells;
import static kd.mmc.phm.common.TemplateFixtures.dataTable;
import static kd.mmc.phm.common.TemplateFixtures.field;
import static kd.mmc.phm.common.TemplateFixtures.fillData;
import static kd.mmc.phm.common.TemplateFixtures.id;
import static kd.mmc.phm.common.TemplateFixtures.node;
import static kd.mmc.phm.common.TemplateFixtures.processHistory;
import static kd.mmc.phm.common.TemplateFixtures.resource;
import static kd.mmc.phm.common.TemplateFixtures.save;
import static kd.mmc.phm.common.TemplateFixtures.template;
import static kd.mmc.phm.common.TemplateFixtures.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.Test;

class AutoUpdateUtilTest {

    /**
     * Compares values through BigDecimal.compareTo so that numeric scale is ignored.
     */
    private static void assertNumber(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())), String.valueOf(actual));
    }

    /** A process n1 → n2 (and n3 elsewhere) whose node n2 holds the target's own record, of org 10. */
    private static DynamicObject process(DynamicObject target, DynamicObject own) {
        // The own record is saved under org 10 with status "C".
        DynamicObject history = processHistory(List.of("n1"), List.of("n2", "n1"), List.of("n3"));
        resource(id(history), node(history, "n2"), id(target), id(own), 10, "C");
        return history;
    }

    @Test
    void fixedTemplateCellsFromTheAuditedResourcesOfThePredecessorNodes() {
        DynamicObject s1 = template("S1", "1", 0);
        DynamicObject s2 = template("S2", "1", 0);
        DynamicObject cellSet = BusinessDataServiceHelper.newDynamicObject("phm_fixtpl_cellset");
        cellEntry(cellSet, 0, 0, "sum(A1" + id(s1) + ")", 0, s1);
        cellEntry(cellSet, 0, 1, "sum(A1" + id(s2) + ")", 0, s2);
        // This cell has dataresource "1", and the test expects its value -1 to stay unchanged.
        cellEntry(cellSet, 0, 3, "sum(A1" + id(s1) + ")", 0, s1).set("dataresource", "1");
        DynamicObject target = template("X", "3", 0, "cellconf", id(save(cellSet)));
        DynamicObject own = fillData(target, cells(0, 0, 1, 0, 1, 1, 0, 2, Map.of("formula", "A1+B1"), 0, 3, -1));
        DynamicObject history = process(target, own);
        long n1 = node(history, "n1");
        // Only n1's "C" resources of this history count: 5 (org 10) + 7 (org 0) = 12. Status "A",
        // org 20, node n3 and another history are all excluded.
        resource(id(history), n1, id(s1), id(fillData(s1, cells(0, 0, 5))), 10, "C");
        resource(id(history), n1, id(s1), id(fillData(s1, cells(0, 0, 7))), 0, "C");
        resource(id(history), n1, id(s1), id(fillData(s1, cells(0, 0, 100))), 10, "A");
        resource(id(history), n1, id(s1), id(fillData(s1, cells(0, 0, 200))), 20, "C");
        resource(id(history), node(history, "n3"), id(s1), id(fillData(s1, cells(0, 0, 300))), 10, "C");
        resource(id(processHistory(List.of("n1"))), n1, id(s1), id(fillData(s1, cells(0, 0, 400))), 10, "C");

        // Expected: A1 = 12; B1 = 0 because S2 has no resources; C1 recomputed as A1 + B1 = 12; D1
        // stays -1.
        AutoUpdateUtil.updateConfigCell(id(target), id(history), id(own), node(history, "n2"));
        Map<String, Object> saved = dataTable(id(own));
        assertNumber("12", value(saved, 0, 0));
        assertNumber("0", value(saved, 0, 1));
        assertNumber("12", value(saved, 0, 2));
        assertNumber("-1", value(saved, 0, 3));
    }

    @Test
    void dynamicTemplateColumnsPerRowFromTheCalculationStartRow() {
        DynamicObject source = template("S", "2", 1);
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("phm_billtemp_set");
        // Column 0 is keyed by the cell position A1 and carries start row 3; column 1 takes its
        // value from the source template through the formula.
        field(conf, "cellcol", 0, "fieldcellpo", "A1", "dataresource", "1", "startrow", 3);
        field(conf, "cellcol", 1, "dataresource", "2", "datatpl", id(source), "fieldformula", "x&sum(B1)&x&eq(A1, A1)");
        DynamicObject target = template("Y", "2", 1, "tempconf", id(save(conf)));
        DynamicObject own = fillData(target, cells(0, 0, "A", 0, 1, "old", 1, 0, "A", 1, 1, 0, 1, 2, Map.of("formula", "B2*2"),
                2, 0, "B", 2, 1, 0, 3, 0, "Z", 3, 1, 9));
        DynamicObject history = process(target, own);
        // Source rows: A 100, A 2, B 3, A 4.
        DynamicObject data = fillData(source, cells(0, 0, "A", 0, 1, 100, 1, 0, "A", 1, 1, 2, 2, 0, "B", 2, 1, 3, 3, 0, "A", 3, 1, 4));
        resource(id(history), node(history, "n1"), id(source), id(data), 0, "C");

        // Expected: the first row keeps "old"; A gets 2 + 4 = 6, because the source's first-row
        // 100 is not counted; B gets 3; Z has no match and becomes 0, replacing 9; C2 recomputes
        // to 6 * 2 = 12.
        AutoUpdateUtil.updateConfigCell(id(target), id(history), id(own), node(history, "n2"));
        Map<String, Object> saved = dataTable(id(own));
        assertEquals("old", value(saved, 0, 1));
        assertNumber("6", value(saved, 1, 1));
        assertNumber("3", value(saved, 2, 1));
        assertNumber("0", value(saved, 3, 1));
        assertNumber("12", value(saved, 1, 2));
    }
}

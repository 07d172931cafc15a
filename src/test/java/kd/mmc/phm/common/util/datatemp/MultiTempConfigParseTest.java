/*
 * Tests MultiTempConfigParse.getDataBytempId, which fills a row-based template from its
 * configuration. A base SQL gives the key rows, table columns are looked up by each row's key, and
 * a template-sourced column evaluates a formula over a source template's data, but only when a
 * process node is given. The result map holds startRow, endRow and a list of Cells. All tests
 * share one goods table created once.
 */
package kd.mmc.phm.common.util.datatemp;

import static kd.mmc.phm.common.TemplateFixtures.cells;
import static kd.mmc.phm.common.TemplateFixtures.field;
import static kd.mmc.phm.common.TemplateFixtures.fillData;
import static kd.mmc.phm.common.TemplateFixtures.id;
import static kd.mmc.phm.common.TemplateFixtures.node;
import static kd.mmc.phm.common.TemplateFixtures.processHistory;
import static kd.mmc.phm.common.TemplateFixtures.resource;
import static kd.mmc.phm.common.TemplateFixtures.save;
import static kd.mmc.phm.common.TemplateFixtures.template;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.phm.common.consts.CommonConsts;
import kd.mmc.phm.common.spread.model.Cell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MultiTempConfigParseTest {

    private static DynamicObject table;

    @BeforeAll
    static void goods() {
        // The goods table is created in the PHM route with quantities 3, 5 and 0 for codes B, A
        // and C.
        DB.update(CommonConsts.ROUTE_PHM, "create table t_goods (code varchar(10), qty decimal(10, 2))", new Object[0]);
        DB.update(CommonConsts.ROUTE_PHM, "insert into t_goods values ('B', 3), ('A', 5), ('C', 0)", new Object[0]);
        // This phm_datatable record names the goods table for the configurations.
        table = save("phm_datatable", "number", "t_goods");
    }

    /** Key column A from row startRow (1-based; 0 = the template's real row) by the SQL; more columns as given. */
    private static DynamicObject config(String baseSql, int startRow) {
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("phm_billtemp_set");
        // Column 0 is the key field "code" at A1 with fieldlogic "1". Column 1 is "qty" with
        // fieldlogic "2", filled by matching each row's key.
        field(conf, "cellcol", 0, "fieldcellpo", "A1", "startrow", startRow, "dataresource", "1", "datatable", id(table),
                "fieldlogic", "1", "fieldnumber", "code", "fieldtype", "nvarchar");
        field(conf, "cellcol", 1, "dataresource", "1", "datatable", id(table), "fieldlogic", "2", "fieldnumber", "qty");
        // The base SQL decides which keys become rows and in what order.
        return save(conf, "basetable", id(table), "baseset", baseSql, "selectline", 0);
    }

    private static Map<String, Object> byPosition(Map<String, Object> data) {
        // Keys each cell as "row,col". The cast is unchecked.
        return ((List<Cell>) data.get("cellList")).stream().collect(Collectors.toMap(c -> c.getRow() + "," + c.getCol(), Cell::getValue));
    }

    @Test
    void rowsFromTheBaseSqlTheTableAndTheSourceTemplate() {
        DynamicObject source = template("S", "2", 1);
        DynamicObject conf = config("select code from t_goods where qty > 0 order by code", 4);
        // Column 2 sums the source's column B over the source rows whose column A equals this
        // row's key.
        field(conf, "cellcol", 2, "dataresource", "2", "datatpl", id(source), "fieldformula", "x&sum(B1)&x&eq(A1, A1)");
        DynamicObject target = template("M", "2", 2, "tempconf", id(save(conf)));
        DynamicObject history = processHistory(List.of("n1"), List.of("n2", "n1"));
        // The source starts at real row 1, so row 0's A=100 is not counted. A sums 2 + 4 = 6, and
        // B is 3.
        DynamicObject data = fillData(source, cells(0, 0, "A", 0, 1, 100, 1, 0, "A", 1, 1, 2, 2, 0, "B", 2, 1, 3, 3, 0, "A", 3, 1, 4));
        resource(id(history), node(history, "n1"), id(source), id(data), 0, "C");

        Map<String, Object> result = MultiTempConfigParse.getDataBytempId(id(target), id(history), node(history, "n2"), 10L);
        // A startrow of 4 (1-based) becomes index 3. The two keys with qty > 0, A and B, end the
        // rows at 3 + 2 = 5.
        assertEquals(3, result.get("startRow"));
        assertEquals(5, result.get("endRow"));
        Map<String, Object> expected = Map.of("3,0", "A", "4,0", "B", "3,1", new BigDecimal("5.00"), "4,1", new BigDecimal("3.00"),
                "3,2", new BigDecimal("6"), "4,2", new BigDecimal("3"));
        assertEquals(expected, byPosition(result));
        // without a process: the template-sourced column is left out
        assertEquals(4, byPosition(MultiTempConfigParse.getDataBytempId(id(target), null, null, null)).size());

        // the table's values follow their keys, whatever order the base SQL gives the rows in
        DynamicObject byQty = template("Q", "2", 2, "tempconf", id(config("select code from t_goods order by qty", 0)));
        // Ordering by qty puts C, B and A in rows 2 to 4. Each qty stays with its own code, so C
        // shows 0.00.
        assertEquals(Map.of("2,0", "C", "3,0", "B", "4,0", "A", "2,1", new BigDecimal("0.00"), "3,1", new BigDecimal("3.00"),
                "4,1", new BigDecimal("5.00")), byPosition(MultiTempConfigParse.getDataBytempId(id(byQty), null, null, null)));
    }

    @Test
    void withoutConfigOrBaseDataOnlyTheRows() {
        // A template without a config, or with a SQL that returns no rows, gives no cells and an
        // endRow equal to startRow.
        Map<String, Object> onlyRows = Map.of("startRow", 2, "endRow", 2, "cellList", List.of());
        assertEquals(onlyRows, MultiTempConfigParse.getDataBytempId(id(template("M", "2", 2)), null, null, null));
        DynamicObject conf = config("select code from t_goods where qty > 100", 0);
        assertEquals(onlyRows, MultiTempConfigParse.getDataBytempId(id(template("N", "2", 2, "tempconf", id(conf))), null, null, null));
        // The key field's startrow is 0, and the result equals the first argument, 2.
        assertEquals(2, MultiTempConfigParse.getStartRow(2, 0, conf.getDynamicObjectCollection("fieldentryentity")));
    }
}

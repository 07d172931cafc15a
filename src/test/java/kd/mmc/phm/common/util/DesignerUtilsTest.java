/*
 * Checks DesignerUtils against records saved in the store: the grouping of component definitions
 * by business type, the ComponentInfo map built from a model's phm_component rows, the detail grid
 * and table layouts read from a component's stored JSON, and the formatting of eigenvalues by
 * stored precision. Each test saves its own records, then calls DesignerUtils, which reads them
 * back by model id. Models are kept apart by using a neighbouring model id (model + 1) whose rows
 * must not leak into results.
 */
package kd.mmc.phm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.bizmodel.ComponentType;
import kd.mmc.phm.common.bizmodel.DetailTable;
import kd.mmc.phm.common.bizmodel.ElementGroup;
import kd.mmc.phm.common.info.ComponentInfo;
import kd.mmc.phm.common.info.DetailGridInfo;

class DesignerUtilsTest {

    static {
        // Set before any test formats a number, so grouping and decimals come out as in
        // "1,234.00".
        Locale.setDefault(Locale.US);
    }

    /**
     * Properties and values alternate; an odd count would fail on values[i + 1].
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * When a file is given, also saves an attachment whose finterid is the definition id as a
     * string, so the element can get a url ending in that file id.
     */
    private static long define(String name, Object bizType, String enable, String status, String file) {
        long id = save("phm_componentdefine", "name", name, "biztype", bizType, "enable", enable, "status", status).getLong("id");
        if (file != null) {
            save("bos_attachment", "finterid", String.valueOf(id), "ffileid", file);
        }
        return id;
    }

    /**
     * Collects the component column of each row; try-with-resources closes the DataSet even when
     * reading fails.
     */
    private static List<String> components(DataSet dataSet) {
        List<String> ids = new ArrayList<>();
        try (dataSet) {
            for (Row row : dataSet) {
                ids.add(row.getString("component"));
            }
        }
        return ids;
    }

    /**
     * Builds a one-property JSON object whose value is itself JSON text: prec("rate", 1, true)
     * gives {"rate":"{\"decimal\":1,\"ispercent\":true}"}.
     */
    private static String prec(String name, int decimal, boolean percent) {
        return "{\"" + name + "\":\"{\\\"decimal\\\":" + decimal + ",\\\"ispercent\\\":" + percent + "}\"}";
    }

    @Test
    void elementGroupsByBusinessTypeWithTheBlankGroupLast() {
        DynamicObject alpha = save("phm_biztype", "name", "Alpha");
        DynamicObject beta = save("phm_biztype", "name", "Beta");
        define("E1", alpha, "1", "C", "f1");
        define("E2", beta, "1", "C", "f2");
        define("E3", null, "1", "C", "f3");
        // E4 (enable "0"), E5 (status "A") and E6 (no attachment) are expected to appear in no
        // group.
        define("E4", alpha, "0", "C", "f4");
        define("E5", alpha, "1", "A", "f5");
        define("E6", beta, "1", "C", null);

        List<ElementGroup> groups = DesignerUtils.getElementGroup();
        List<String> seen = new ArrayList<>();
        groups.forEach(group -> group.getElements().forEach(e -> seen.add(group.getGroupName() + ":" + e.getName())));
        // Beta comes before Alpha, and the definition with no business type lands in the last
        // group, under the fixed name asserted here.
        assertEquals(List.of("Beta:E2", "Alpha:E1", "通用元件:E3"), seen);
        assertTrue(groups.get(1).getElements().get(0).getUrl().endsWith("f1"));
    }

    @Test
    void componentInfosAndDetailLayoutsFromStoredProperties() {
        long model = save("phm_bizmodel", "number", "M1").getLong("id");
        // q1 is the only component with a parent, read back as its element id.
        save("phm_component", "bizmodel", model, "component", "q1", "parent", "p1", "type", "query", "data_tag", "{}");
        save("phm_component", "bizmodel", model, "component", "e1", "type", "eigenvalue", "data_tag", "{\"source\":\"new\"}");
        save("phm_component", "bizmodel", model, "component", "e2", "type", "eigenvalue", "data_tag", "{\"source\":\"old\"}");
        save("phm_component", "bizmodel", model, "component", "d1", "type", "detail", "data_tag",
                "{\"width\":300,\"pagerow\":\"20\",\"fontsize\":12,\"hide_runtime\":true,\"headheight\":30,\"x\":10,\"y\":20}");
        // Belongs to the next model id and must not show up in the first model's results.
        save("phm_component", "bizmodel", model + 1, "component", "x1", "type", "query", "data_tag", "{}");

        Map<String, ComponentInfo> infos = DesignerUtils.wrapperComponentInfo(model);
        assertEquals(Set.of("q1", "e1", "e2", "d1"), infos.keySet());
        assertEquals(List.of("number", "name"), List.copyOf(infos.get("q1").getMustInputFields().keySet()));
        // Must-input fields depend on the type and, for eigenvalues, on the stored source: "new"
        // adds valuetype and set, "old" adds eigenedit, and a detail needs only name; key order is
        // asserted.
        assertEquals(List.of("number", "name", "valuetype", "set"), List.copyOf(infos.get("e1").getMustInputFields().keySet()));
        assertEquals(List.of("number", "name", "eigenedit"), List.copyOf(infos.get("e2").getMustInputFields().keySet()));
        assertEquals(List.of("name"), List.copyOf(infos.get("d1").getMustInputFields().keySet()));
        assertEquals("p1", infos.get("q1").getElementId());
        // The three-argument overload stamps every info with the id passed first, here 77.
        assertEquals(77L, DesignerUtils.wrapperComponentInfo(new HashMap<>(), 77L, model).get("q1").getBizModelId());

        // Filtering by type returns e1 and e2 in save order; by key only q1; by model alone all
        // four rows.
        assertEquals(List.of("e1", "e2"), components(DesignerUtils.queryComponent(model, ComponentType.EIGENVALUE)));
        assertEquals(List.of("q1"), components(DesignerUtils.queryComponent(model, "q1")));
        assertEquals(4, components(DesignerUtils.queryComponent(model)).size());

        ComponentInfo detail = infos.get("d1");
        DetailGridInfo grid = DesignerUtils.wrapperDetailGridInfo(detail);
        assertEquals("d1", grid.getKey());
        assertEquals(300, grid.getWidth());
        // Height, row height 40 and max row 10 are not in the stored JSON, so these values come
        // from DesignerUtils itself.
        assertEquals(250, grid.getHeight());
        // pagerow is stored as the string "20" and read back as the number 20.
        assertEquals(20, grid.getPageRow());
        assertEquals(12, grid.getFontSize());
        assertNull(DesignerUtils.wrapperDetailGridInfo(null));
        DetailTable table = DesignerUtils.wrapperDetailTable(detail, true);
        // Hidden comes from hide_runtime, running from the second argument.
        assertTrue(table.isHide() && table.isRunning());
        assertEquals(20, table.getPageSize());
        assertEquals(30, table.getStyle().getHeadHeight());
        assertEquals(40, table.getStyle().getRowHeight());
        assertEquals(10, table.getStyle().getMaxRow());
        // x is stored as the number 10 but read back as the string "10".
        assertEquals("10", table.getStyle().getX());
    }

    @Test
    void eigenvaluesFormattedByComponentPrecision() {
        long model = save("phm_bizmodel", "number", "M2").getLong("id");
        // One decimal as a percentage: 0.125 is shown as "12.5%".
        save("phm_component", "bizmodel", model, "component", "e1", "type", "eigenvalue",
                "data_tag", new JSONObject(Map.of("name", "rate", "precinfo_tag", prec("rate", 1, true))).toString());
        // Two decimals, no percentage: 1234 is shown as "1,234.00".
        save("phm_component", "bizmodel", model, "component", "e2", "type", "eigenvalue",
                "data_tag", new JSONObject(Map.of("name", "amount", "precinfo_tag", prec("amount", 2, false))).toString());
        // e3 is named t, but its precision is keyed by a, the number column of the table stored
        // for e3; OrderedField keeps colTypes as b then a, so a matches the second cell of each
        // row.
        save("phm_component", "bizmodel", model, "component", "e3", "type", "eigenvalue",
                "data_tag", new JSONObject(Map.of("name", "t", "precinfo_tag", prec("a", 2, false))).toString());
        Map<String, Serializable> datas = new HashMap<>();
        datas.put("e1", new BigDecimal("0.125"));
        datas.put("e2", 1234);
        // one row, column a (the second) formatted; the null cell is dropped for display
        datas.put("e3", JSONObject.parseObject("{\"colTypes\":{\"b\":\"text\",\"a\":\"number\"},\"datas\":{\"rows\":[[null,1.5]]}}",
                Feature.OrderedField));
        // e4 has no component and is shown as its plain string; e5 is a table without precision
        // and shows the fixed text asserted below.
        datas.put("e4", new BigDecimal("2.5"));
        datas.put("e5", JSONObject.parseObject("{\"colTypes\":{},\"rows\":[[1],[2]]}"));
        // detail1 and the null e6 get no entry in the result.
        datas.put("detail1", "hidden");
        datas.put("e6", null);

        assertEquals(Map.of("e1", "12.5%", "e2", "1,234.00", "e3", "1.50", "e4", "2.5", "e5", "查看详情"),
                DesignerUtils.getFormatEigenvalue(datas, model));
        assertTrue(DesignerUtils.getFormatEigenvalue(new HashMap<>(), model).isEmpty());
        // True because the model has phm_component rows.
        assertTrue(DesignerUtils.exists(model));
    }

    @Test
    void eigenvaluesOfModelWithoutComponentsFormattedByModelEigenvalues() {
        long model = save("phm_bizmodel", "number", "M3").getLong("id");
        save("phm_bizmodel_eigen", "bizmodelid", model, "name", "n", "componentid", "c1", "precinfo_tag", prec("n", 2, false));
        // Stored against the next model id, so c2 stays unformatted.
        save("phm_bizmodel_eigen", "bizmodelid", model + 1, "name", "n2", "componentid", "c2", "precinfo_tag", prec("n2", 2, false));
        Map<String, Serializable> datas = new HashMap<>(Map.of("c1", 3, "c2", 4, "c3", new JSONObject(Map.of("rows", List.of()))));

        // Without components, formatting falls back to this model's phm_bizmodel_eigen rows,
        // matched by componentid.
        assertFalse(DesignerUtils.exists(model));
        // c1 gets two decimals ("3.00"), c2 its plain value, and a table with no rows a single
        // space.
        assertEquals(Map.of("c1", "3.00", "c2", "4", "c3", " "), DesignerUtils.getFormatEigenvalue(datas, model));
    }
}

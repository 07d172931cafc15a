/*
 * Builds the view data for a designer of business models: grouped picture lists for the element
 * library, ComponentInfo maps, detail table and style objects, and display text for eigenvalues.
 * Component rows are read from phm_component, and each row's data_tag JSON becomes a properties
 * map that the detail wrappers later read by fixed keys such as width, pagerow and fontcolor.
 * Eigenvalue display runs through getHandledEigenvalue, which filters the raw data and formats it
 * in place with precision settings via dealEigenValue and deal. formatEigenvalue then turns each
 * value into one display string. All members are static, and no state is shared between calls.
 */
package kd.mmc.phm.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.mmc.phm.common.EnableEnum;
import kd.mmc.phm.common.StatusEnum;
import kd.mmc.phm.common.bizmodel.ComponentType;
import kd.mmc.phm.common.bizmodel.DetailStyle;
import kd.mmc.phm.common.bizmodel.DetailTable;
import kd.mmc.phm.common.bizmodel.ElementGroup;
import kd.mmc.phm.common.bizmodel.PictureElement;
import kd.mmc.phm.common.info.ComponentInfo;
import kd.mmc.phm.common.info.DetailGridInfo;

public class DesignerUtils {
    /**
     * Throwing here as well as being private stops instantiation even through reflection.
     */
    private DesignerUtils() {
        // prevent instantiation
        throw new RuntimeException("not supported");
    }

    /**
     * @return 按业务类型分组的元件列表
     * @description 获取组合元件库列表
     */
    public static List<ElementGroup> getElementGroup() {
        // Maps component define id to (name, business type name). Sized via capacity so that 16
        // entries fit without a resize.
        Map<String, Tuple<String, String>> idMap = newHashMapWithExpectedSize(16);
        // 获取已启用和审批状态的元件信息
        try (DataSet ds = queryComponentDefine()) {
            for (Row row : ds) {
                String name = row.getString("name");
                String bizTypeName = row.getString("biztype.name");
                // A null business type is stored as an empty string, so those elements share one
                // group key that is relabelled at the end.
                bizTypeName = StringUtils.isBlank(bizTypeName) ? "" : bizTypeName;
                idMap.put(row.getString("id"), Tuple.create(name, bizTypeName));
            }
        }

        // 查询附件
        QFilter[] filters = {new QFilter("finterid", "in", idMap.keySet())};
        // Keys are sorted in reverse natural order. The empty key, which is the smallest string,
        // therefore comes last, and the generic group is listed after every named business type.
        Map<String, List<PictureElement>> bizTypeNameMap = new TreeMap<>(Comparator.reverseOrder());
        try (DataSet attachmentDataSet = QueryServiceHelper.queryDataSet(DesignerUtils.class.getSimpleName(),
                "bos_attachment", "finterid, ffileid", filters, null)) {
            for (Row row : attachmentDataSet) {
                // The lookup relies on the finterid filter above, so each attachment row is
                // expected to match a define collected in idMap.
                Tuple<String, String> tuple = idMap.get(row.getString("finterid"));
                String bizTypeName = tuple.item2;

                // Get-or-create the list for this business type. The put below stores a newly
                // created list and rewrites an existing one.
                List<PictureElement> pictureElements = bizTypeNameMap.get(bizTypeName);
                if (Objects.isNull(pictureElements)) {
                    pictureElements = new ArrayList<>();
                }
                String elementName = tuple.item1;
                String url = UrlService.getAttachmentFullUrl(row.getString("ffileid"));
                pictureElements.add(new PictureElement(elementName, url));
                bizTypeNameMap.put(bizTypeName, pictureElements);
            }
        }

        List<ElementGroup> list = new ArrayList<>(bizTypeNameMap.size());
        for (Map.Entry<String, List<PictureElement>> entry : bizTypeNameMap.entrySet()) {
            String groupName = entry.getKey();
            groupName = StringUtils
                    .isBlank(groupName) ? ResManager.loadKDString("通用元件", "DesignerUtils_0", "mmc-phm-common") : groupName;
            list.add(new ElementGroup(groupName, entry.getValue()));
        }
        return list;
    }

    /**
     * @param bizModelId
     * @return
     * @description 封装业务模型里组件信息
     */
    public static Map<String, ComponentInfo> wrapperComponentInfo(long bizModelId) {
        // Reads and stamps with the same model id, into a fresh map.
        return wrapperComponentInfo(new HashMap<>(16), bizModelId, bizModelId);
    }

    /**
     * True when at least one phm_component row references the model. dealEigenValue uses this to
     * choose its data source.
     */
    public static boolean exists(Object bizModelId) {
        return QueryServiceHelper.exists("phm_component", new QFilter("bizmodel", "=",
                bizModelId).toArray());
    }

    /**
     * @param bizModelId
     * @return
     * @description 根据业务模型Id查询对应组件信息
     */
    public static DataSet queryComponent(Object bizModelId) {
        return queryComponent(bizModelId, null, null);
    }

    /**
     * @param bizModelId
     * @param componentType
     * @return
     * @description 根据业务模型Id和组件类型查询对应组件信息
     */
    public static DataSet queryComponent(Object bizModelId, ComponentType componentType) {
        return queryComponent(bizModelId, null, componentType);
    }

    /**
     * @param bizModelId
     * @param componentId
     * @return
     * @description 根据业务模型Id和组件Id查询组件信息
     */
    public static DataSet queryComponent(Object bizModelId, String componentId) {
        return queryComponent(bizModelId, componentId, null);
    }

    /**
     * @param bizModelId
     * @param componentId
     * @param componentType
     * @return
     * @description 根据传入查询条件组合对应查询条件,查询组件信息
     */
    private static DataSet queryComponent(Object bizModelId, String componentId, ComponentType componentType) {
        // The model filter is always applied. The component id and type filters are added only
        // when given, so the public overloads narrow the same query.
        QFilter filter = new QFilter("bizmodel", "=", bizModelId);
        if (StringUtils.isNotBlank(componentId)) {
            filter.and(new QFilter("component", "=", componentId));
        }
        if (Objects.nonNull(componentType)) {
            filter.and(new QFilter("type", "=", componentType.getValue()));
        }
        // Every overload returns the same four columns. data_tag holds the component's properties
        // as a JSON string.
        return QueryServiceHelper.queryDataSet(DesignerUtils.class.getSimpleName(),
                "phm_component",
                "component, parent, type, data_tag", filter.toArray(), null);
    }

    /**
     * @param componentInfoMap
     * @param bizModelId
     * @return
     * @description 封装业务模型里对应组件信息(非继承业务模型)
     */
    public static Map<String, ComponentInfo> wrapperComponentInfo(Map<String, ComponentInfo> componentInfoMap,
                                                                  long bizModelId, long queryBizModelId) {
        // 不继承业务模型信息查询
        try (DataSet dataSet = queryComponent(Long.valueOf(queryBizModelId))) {
            // With no rows the caller's map is returned untouched.
            if (dataSet.hasNext()) {
                // Template holding only the model id. Each row gets its own clone, so settings on
                // one entry do not leak into the next.
                ComponentInfo info = new ComponentInfo();
                info.setBizModelId(bizModelId);
                for (Row row : dataSet) {
                    ComponentInfo clone = info.clone();
                    String id = row.getString("component");
                    ComponentType type = ComponentType.fromValue(row.getString("type"));
                    // data_tag is parsed into a HashMap. The detail wrappers below later read this
                    // map by key.
                    Map<String, Object> properties = (Map<String, Object>) SerializationUtils
                            .fromJsonString(row.getString("data_tag"), HashMap.class);
                    clone.setComponentId(id);
                    clone.setElementId(row.getString("parent"));
                    clone.setComponentType(type);
                    clone.setProperties(properties);

                    // Required fields are added to the map that the clone returns. Their values
                    // are localized labels for display.
                    Map<String, String> mustInputFields = clone.getMustInputFields();
                    switch (type) {
                        case QUERY:
                            mustInputFields.put("number", ResManager.loadKDString("编码", "DesignerUtils_1", "mmc-phm-common"));
                            mustInputFields.put("name", ResManager.loadKDString("名称", "DesignerUtils_2", "mmc-phm-common"));
                            break;
                        case EIGENVALUE:
                            mustInputFields.put("number", ResManager.loadKDString("编码", "DesignerUtils_1", "mmc-phm-common"));
                            mustInputFields.put("name", ResManager.loadKDString("名称", "DesignerUtils_2", "mmc-phm-common"));

                            // Eigenvalue components whose properties give source "new" require
                            // value type and value configuration. Any other source, including a
                            // missing one, requires the eigenvalue field instead.
                            String source = (String) properties.get("source");
                            if (StringUtils.equals("new", source)) {
                                mustInputFields.put("valuetype", ResManager.loadKDString("值类型", "DesignerUtils_3", "mmc-phm-common"));
                                mustInputFields.put("set", ResManager.loadKDString("值配置", "DesignerUtils_4", "mmc-phm-common"));
                                break;
                            }

                            mustInputFields.put("eigenedit", ResManager.loadKDString("特征值", "DesignerUtils_5", "mmc-phm-common"));

                            break;
                        case CONNECTION:
                        case ELEMENT:
                        case DETAIL:
                        case ADJUSTMENT:
                            // These four types share the common required-field set defined on
                            // ComponentInfo.
                            ComponentInfo.initCommonMustInput(clone);
                            break;
                        default:
                            break;
                    }
                    // Keyed by component id, so a repeated id overwrites the earlier entry,
                    // including entries the caller already had in the map.
                    componentInfoMap.put(id, clone);
                }
            }
        }
        return componentInfoMap;
    }

    /**
     * @param componentInfo
     * @return
     * @description 组装明细信息表信息
     */
    public static DetailGridInfo wrapperDetailGridInfo(ComponentInfo componentInfo) {
        // A null component yields null, and callers must handle that.
        if (Objects.isNull(componentInfo)) {
            return null;
        }

        Map<String, Object> properties = componentInfo.getProperties();
        DetailGridInfo detailGridInfo = new DetailGridInfo();
        detailGridInfo.setKey(componentInfo.getComponentId());
        detailGridInfo.setWidth((Integer) properties.get("width"));
        // Height defaults to 250 when absent. The other keys are read as they are, so their stored
        // types must match the casts.
        detailGridInfo.setHeight((Integer) properties.getOrDefault("height", 250));
        // pagerow is stored as a string and parsed here. A missing or non-numeric value throws.
        detailGridInfo.setPageRow(Integer.parseInt((String) properties.get("pagerow")));
        detailGridInfo.setFontColor((String) properties.get("fontcolor"));
        detailGridInfo.setFontSize((Integer) properties.get("fontsize"));
        detailGridInfo.setBackColor((String) properties.get("backcolor"));
        return detailGridInfo;
    }

    /**
     * @param detail
     * @return
     * @description 组装明细表信息
     */
    public static DetailTable wrapperDetailTable(ComponentInfo detail, boolean running) {
        Map<String, Object> properties = detail.getProperties();
        DetailTable detailTable = new DetailTable();
        detailTable.setId(detail.getComponentId());
        detailTable.setRunning(running);
        // hide_runtime must be present as a boolean, since unboxing a missing value throws.
        boolean hide = (boolean) properties.get("hide_runtime");
        detailTable.setHide(hide);

        DetailStyle detailStyle = wrapperDetailStyle(properties);
        detailTable.setStyle(detailStyle);
        // Page size is copied from the parsed style, so table and style always agree.
        detailTable.setPageSize(detailStyle.getPageSize());
        return detailTable;
    }

    /**
     * @param properties
     * @return
     * @description 组装机组信息表格式字段
     */
    public static DetailStyle wrapperDetailStyle(Map<String, Object> properties) {
        DetailStyle detailStyle = new DetailStyle();
        detailStyle.setWidth((Integer) properties.get("width"));
        // Header height, row height and max rows default to 40, 40 and 10 when the properties lack
        // them.
        detailStyle.setHeadHeight((Integer) properties.getOrDefault("headheight", 40));
        detailStyle.setRowHeight((Integer) properties.getOrDefault("rowheight", 40));
        detailStyle.setMaxRow((Integer) properties.getOrDefault("maxrow", 10));
        detailStyle.setPageSize(Integer.parseInt((String) properties.get("pagerow")));
        detailStyle.setFontColor((String) properties.get("fontcolor"));
        detailStyle.setFontSize((Integer) properties.get("fontsize"));
        detailStyle.setBackColor((String) properties.get("backcolor"));
        detailStyle.setHeadColor((String) properties.get("headcolor"));
        // String.valueOf turns a missing coordinate into the text "null", not a Java null.
        detailStyle.setX(String.valueOf(properties.get("x")));//元件位置
        detailStyle.setY(String.valueOf(properties.get("y")));
        return detailStyle;
    }

    /**
     * @return
     * @description 获取元件库状态为'已启用'且审批状态为'已审批'的元件信息
     */
    private static DataSet queryComponentDefine() {
        // Only defines that are both enabled and audited are listed in the element library.
        QFilter[] filters = new QFilter("enable", "=", EnableEnum.ENABLE.getValue())
                .and(new QFilter("status", "=", StatusEnum.AUDIT.getValue())).toArray();
        return QueryServiceHelper.queryDataSet(DesignerUtils.class.getSimpleName(), "phm_componentdefine",
                "id, name, biztype.name", filters, null);
    }

    /**
     * 特征值
     *
     * @param dataMap
     * @param bizModelId
     */
    private static void dealEigenValue(Map<String, Object> dataMap, Object bizModelId) {
        // Prefers the model's own phm_component eigenvalue rows. Only when the model has no
        // component rows at all does it fall back to the default eigenvalue links in
        // phm_bizmodel_eigen.
        if (exists(bizModelId)) {
            // 查询组件特征值
            try (DataSet dataSet = queryComponent(bizModelId, ComponentType.EIGENVALUE)) {
                for (Row row : dataSet) {
                    String componentId = row.getString("component");
                    Map<String, Object> properties = (Map<String, Object>) SerializationUtils
                            .fromJsonString(row.getString("data_tag"), HashMap.class);
                    // The eigenvalue name is the key that deal uses to find scalar precision
                    // settings in the precinfo map.
                    String name = (String) properties.get("name");
                    String precInfo = (String) properties.get("precinfo_tag");
                    deal(dataMap, precInfo, componentId, name);
                }
            }
        } else {
            QFilter[] qfilters = new QFilter[2];
            qfilters[0] = new QFilter("bizmodelid", "=", bizModelId);
            // Rows without precision info are excluded, since deal could not format them anyway.
            qfilters[1] = new QFilter("precinfo_tag", "is not null", "");
            // 查询特征值默认关联元件
            DynamicObjectCollection objCol = QueryServiceHelper.query(
                    "phm_bizmodel_eigen", "id,name,componentid,precinfo_tag", qfilters);
            for (DynamicObject obj : objCol) {
                String precinfo = obj.getString("precinfo_tag");
                String componentid = obj.getString("componentid");
                String name = obj.getString("name");
                deal(dataMap, precinfo, componentid, name);
            }
        }
    }

    /**
     * Formats the value for componentid in dataMap in place. precinfo is a JSON object from a name
     * to a settings JSON string such as {"decimal":2,"ispercent":true}. Scalars are formatted by
     * the eigenvalue name, and table columns by the column name.
     */
    public static void deal(Map<String, Object> dataMap, String precinfo, String componentid, String name) {
        Map<String, String> precinfoMap = new HashMap<>();
        if (StringUtils.isNotEmpty(precinfo)) {
            precinfoMap = (Map<String, String>) SerializationUtils.fromJsonString(precinfo, Map.class);
        }
        // Returns early if the precinfo JSON parses to null.
        if (precinfoMap == null) {
            return;
        }
        // 获取特征值配置对象 如标量值 精度为"5"   表格 精度为表格类型和精度的结构数据
        Object data = dataMap.get(componentid);// 查询数据
        // A missing value or a value of any other type, such as a String, is left untouched.
        if (data instanceof Integer) {
            int result = (Integer) data;// 查询数据
            // Boxed as BigDecimal so that NumberFormat formats the value exactly.
            data = new BigDecimal(result);
            // 标量值进行精度处理
            String settings = precinfoMap.get(name);
            // Without settings for this name the raw value is kept.
            if (StringUtils.isEmpty(settings)) {
                return;
            }
            // {"decimal":2,"ispercent":true}

            Map<String, Object> settingsMap = (Map<String, Object>) SerializationUtils.fromJsonString(settings,
                    Map.class);
            boolean isPercent = (boolean) settingsMap.get("ispercent");// 是否百分比
            int decimal = (Integer) settingsMap.get("decimal");// 小数位数
            NumberFormat format = null;
            // Percent format multiplies by 100. With decimal 2, the value 1 becomes "100.00%" in
            // an English locale, while the number format gives "1.00". The output follows the JVM
            // default locale, including grouping separators.
            if (isPercent) {
                format = NumberFormat.getPercentInstance();
            } else {
                format = NumberFormat.getNumberInstance();
            }
            // Setting both the minimum and the maximum fixes the digit count, padding with zeros
            // or rounding as needed.
            format.setMaximumFractionDigits(decimal);
            format.setMinimumFractionDigits(decimal);
            data = format.format(data);
            // The stored value becomes a String, so a second call on the same map finds no numeric
            // type and does not format again.
            dataMap.put(componentid, data);
        } else if (data instanceof BigDecimal) {
            // 标量值进行精度处理
            String settings = precinfoMap.get(name);
            if (StringUtils.isEmpty(settings)) {
                return;
            }
            // {"decimal":2,"ispercent":true}
            Map<String, Object> settingsMap = (Map<String, Object>) SerializationUtils.fromJsonString(settings,
                    Map.class);
            boolean isPercent = (boolean) settingsMap.get("ispercent");// 是否百分比
            int decimal = (Integer) settingsMap.get("decimal");// 小数位数
            NumberFormat format = null;
            if (isPercent) {
                format = NumberFormat.getPercentInstance();
            } else {
                format = NumberFormat.getNumberInstance();
            }
            format.setMaximumFractionDigits(decimal);
            format.setMinimumFractionDigits(decimal);
            data = format.format(data);
            dataMap.put(componentid, data);
        } else if (data instanceof JSONObject) {
            // 特征值处理
            // Parsed in field order, so that colTypes lists the columns as the cells of a row do.
            Map<String, Object> map = JSONObject.parseObject(data.toString(), Feature.OrderedField);
            // colTypes must be present. Its key order gives each column's index in a row.
            Map<String, String> colTypes = (Map<String, String>) map.get("colTypes");// 所有列类型
            Set<String> colNames = colTypes.keySet();// 所有列名
            List<String> colNamesList = new ArrayList<>(colNames);

            // Maps a column index to (decimal places, percent). Columns without settings get no
            // entry and are copied unchanged. For example, if the second colTypes key has
            // settings, index 1 of every row is formatted.
            Map<Integer, Tuple<Integer, Boolean>> paramsMap = new HashMap<>();
            for (int k = 0; k < colNamesList.size(); k++) {
                String colName = colNamesList.get(k);
                String settings = precinfoMap.get(colName);
                if (StringUtils.isEmpty(settings)) {
                    continue;
                }
                Map<String, Object> settingsMap = (Map<String, Object>) SerializationUtils
                        .fromJsonString(settings, Map.class);
                int decimal = (Integer) settingsMap.get("decimal");// 小数位数
                boolean ispercent = (boolean) settingsMap.get("ispercent");
                Tuple<Integer, Boolean> tuple = new Tuple<Integer, Boolean>(decimal, ispercent);
                paramsMap.put(k, tuple);// key 列的下标，精度，是否百分比
            }

            // 数据所在的行 如果单层 再从datas取
            List rows = (List) map.get("rows");
            if (rows == null) {
                Map<String, Object> datasMap = (Map<String, Object>) map.get("datas");
                if (datasMap != null) {
                    rows = (List) datasMap.get("rows");
                }
            }
            if (Objects.isNull(rows)) {
                return;
            }

            // A new list is built for each row, so cells keep their positions even where nothing
            // is formatted.
            List newRows = new ArrayList(10);
            for (int k = 0; k < rows.size(); k++) {
                List rowDatas = (List) rows.get(k);
                List newRowDatas = new ArrayList();
                for (int j = 0; j < rowDatas.size(); j++) {
                    Object rowData = rowDatas.get(j);
                    if (!paramsMap.containsKey(j)) {
                        newRowDatas.add(rowData);
                        continue;
                    }
                    Tuple<Integer, Boolean> tuple = paramsMap.get(j);
                    int decimal = tuple.item1;
                    boolean ispercent = tuple.item2;
                    NumberFormat format = null;
                    if (ispercent) {
                        format = NumberFormat.getPercentInstance();
                    } else {
                        format = NumberFormat.getNumberInstance();
                    }
                    // Only Integer and BigDecimal cells are formatted. Cells of any other type in
                    // a configured column pass through unchanged.
                    if (rowData instanceof Integer) {
                        int result = (Integer) rowData;
                        format.setMaximumFractionDigits(decimal);
                        format.setMinimumFractionDigits(decimal);
                        rowData = format.format(result);

                    } else if (rowData instanceof BigDecimal) {
                        BigDecimal result = (BigDecimal) rowData;
                        format.setMaximumFractionDigits(decimal);
                        format.setMinimumFractionDigits(decimal);
                        rowData = format.format(result);
                    }
                    newRowDatas.add(rowData);

                }
                newRows.add(newRowDatas);
            }
            // An empty row list leaves the parsed rows as they were.
            if (!newRows.isEmpty()) {
                // The rows are written back to the place they were read from: the top level or
                // datas.
                if (map.containsKey("rows")) {
                    map.put("rows", newRows);
                } else {
                    Map<String, Object> datasMap = (Map<String, Object>) map.get("datas");
                    datasMap.put("rows", newRows);
                    map.put("datas", datasMap);
                }

            }
            dataMap.put(componentid, map);
        }
    }

    /**
     * Formats an eigenvalue map that is already prepared, without any precision handling.
     */
    public static Map<String, Object> getFormatEigenvalue(Map<String, Object> eigenvalueMap) {
        return formatEigenvalue(eigenvalueMap);
    }

    /**
     * @param datas
     * @param bizModelId
     * @return
     * @description 特征值
     */
    public static Map<String, Object> getFormatEigenvalue(Map<String, Serializable> datas, Object bizModelId) {
        Map<String, Object> singleMap = new HashMap<>(16);
        // Null or empty input gives an empty map without querying anything.
        if (Objects.isNull(datas) || datas.isEmpty()) {
            return singleMap;
        }
        Map<String, Object> eigenvalueMap = getHandledEigenvalue(datas, bizModelId);

        return formatEigenvalue(eigenvalueMap);
    }

    /**
     * Reduces each eigenvalue to one display value. Null values are dropped, and non-table values
     * are turned into strings with toString.
     */
    private static Map<String, Object> formatEigenvalue(Map<String, Object> eigenvalueMap) {
        Map<String, Object> singleMap = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : eigenvalueMap.entrySet()) {
            Object value = entry.getValue();
            // 表格数据：只有单个值时取该值，否则显示查看详情
            if (value instanceof JSONObject) {
                // Parsed again so that removing nulls below does not change the caller's
                // JSONObject.
                Map<String, Object> map = (Map<String, Object>) JSONObject.parse(value.toString());
                JSONObject colTypes = null;
                JSONArray colNames = null;
                String falseType = "";
                Object colTypesObj = map.get("colTypes");
                if (colTypesObj instanceof JSONObject) {
                    colTypes = (JSONObject) colTypesObj;
                }
                Object sortedColLabels = map.get("sortedColLabels");
                if (sortedColLabels instanceof JSONArray) {
                    colNames = (JSONArray) sortedColLabels;
                }

                // 数据所在的行 如果单层 再从datas取
                List rows = (List) map.get("rows");
                if (rows == null) {
                    Map<String, Object> datasMap = (Map<String, Object>) map.get("datas");
                    if (datasMap != null) {
                        rows = (List) datasMap.get("rows");
                    }
                }
                // One row with exactly one non-null cell shows that cell. Any larger table shows
                // the localized "view details" label, and a table with no rows shows a single
                // space.
                if (rows != null && rows.size() > 0) {
                    List row = (List) rows.get(0);
                    // Nulls are removed only from the first row. A row [null, 5] therefore counts
                    // as a single value and displays "5".
                    row.removeIf(e -> Objects.isNull(e));// 过滤为空值
                    if (rows.size() == 1 && row.size() == 1) {
                        singleMap.put(entry.getKey(), row.get(0).toString());
                    } else {
                        String lang = ResManager.loadKDString("查看详情", "DesignerUtils_6", "mmc-phm-common");
                        singleMap.put(entry.getKey(), lang);
                    }
                } else {
                    singleMap.put(entry.getKey(), " ");
                }
            } else if (value != null) {
                singleMap.put(entry.getKey(), value.toString());
            }
        }
        return singleMap;
    }

    /**
     * Copies datas into a new map, dropping every key containing "detail", then formats precision
     * in that copy. The caller's map is never changed.
     */
    public static Map<String, Object> getHandledEigenvalue(Map<String, Serializable> datas, Object bizModelId) {
        Map<String, Object> eigenvalueMap = newHashMapWithExpectedSize(datas.size());
        for (Map.Entry<String, Serializable> entry : datas.entrySet()) {
            if (StringUtils.contains(entry.getKey(), "detail")) {
                continue;
            }
            eigenvalueMap.put(entry.getKey(), entry.getValue());
        }
        /* 处理特征值精度 */
        dealEigenValue(eigenvalueMap, bizModelId);
        return eigenvalueMap;
    }

    /**
     * Sized so that expectedSize entries fit under the 0.75 load factor without a resize.
     */
    public static <K, V> HashMap<K, V> newHashMapWithExpectedSize(final int expectedSize) {
        return new HashMap<>(capacity(expectedSize));
    }

    public static <K, V> LinkedHashMap<K, V> newLinkedHashMapWithExpectedSize(final int expectedSize) {
        return new LinkedHashMap<>(capacity(expectedSize));
    }

    /**
     * hashmap 构造函数负载因子设置为0.75时,capacity公式
     *
     * @param expectedSize
     * @return int
     */
    private static int capacity(final int expectedSize) {
        // Small sizes get one spare slot. For example, 2 gives 3, which HashMap rounds up to 4,
        // with a threshold of 3.
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        // For example, 16 gives (int)(16 / 0.75 + 1) = 22, which HashMap rounds up to 32 with a
        // threshold of 24. Sizes of 2^30 and above are capped at Integer.MAX_VALUE.
        return expectedSize < 1 << 30 ? (int) (expectedSize / 0.75F + 1.0F) : Integer.MAX_VALUE;
    }
}

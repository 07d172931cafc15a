/*
 * Builds query filters for stored fill-data history and turns stored spread JSON into row maps.
 * getRowDatas maps each JSON string through getRowMap, keeping input order. The two filter
 * builders select history records either per template and version period or through the nodes of a
 * process instance; both also require status C.
 */
package kd.mmc.phm.common.util.datatemp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.mmc.phm.common.consts.CommonConsts;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.common.util.VersionRuleUtils;
import kd.mmc.phm.common.util.process.ProcessQueryUtil;

public class TempDataHandleUtils {
  // row为key，col为key,相关参数的键为value的map
  public static Map<String, Object> getRowMap(String spreadjsonTag) {
    // The JSON is walked as sheets, then Sheet1, then data, then dataTable; a missing dataTable
    // yields an empty map, which callers treat as a sheet without rows.
    String convertSpreadJson = SpreadUtils.convertSpreadJson(spreadjsonTag);
    Map<String, Object> spreadMap = SerializationUtils.fromJsonString(convertSpreadJson, Map.class);
    Map<String, Map<String, Object>> sheets = (Map<String, Map<String, Object>>) spreadMap.get("sheets");
    Map<String, Object> sheetMap = sheets.get("Sheet1");
    Map<String, Map<String, Object>> data = (Map<String, Map<String, Object>>) sheetMap.get("data");
    return data.getOrDefault("dataTable", Collections.emptyMap());
  }

  public static List<Map<String, Object>> getRowDatas(List<String> spreadjsonTags) {
    List<Map<String, Object>> rowMapList = new ArrayList<>(spreadjsonTags.size());
    for (String spreadjsonTag : spreadjsonTags) {
      rowMapList.add(getRowMap(spreadjsonTag));
    }
    return rowMapList;
  }

  /**
   * Each template contributes one filter of id, status C and, with a version rule, its exact
   * computed period; later filters are OR-ed onto the first, and an empty array returns null.
   */
  public static QFilter getQFilterByTemps(DynamicObject[] sourceBillTemps) {
    QFilter qFilter = null;
    for (int i = 0; i < sourceBillTemps.length; i++) {
      DynamicObject sourceBillTemp = sourceBillTemps[i];
      QFilter tempQFilter = new QFilter("template", "in", sourceBillTemp.getLong("id"));
      tempQFilter.and(new QFilter("status", "=", "C"));
      DynamicObject versionRule = sourceBillTemp.getDynamicObject("versionrule");
      if (versionRule != null) {
        Tuple<Date, Date> tuple = VersionRuleUtils.computePeriod(versionRule);
        tempQFilter.and(new QFilter("starttime", "=", tuple.item1));
        tempQFilter.and(new QFilter("endtime", "=", tuple.item2));
      }
      if (i == 0) {
        qFilter = tempQFilter;
        continue;
      }
      if (qFilter != null) {
        qFilter.or(tempQFilter);
      }
    }
    return qFilter;
  }

  public static QFilter getQFilterByTempsAndProcess(List<Object> sourceBillTempIds, Long procesHistoryId, Long currentNodeEntryId, Long orgId) {
    // Predecessor node entries of the current node narrow the query to those nodes when any are
    // found; with none, every node of the process instance is searched.
    Set<Long> preNodeEntryId = ProcessQueryUtil.queryPreNodeEntryId(procesHistoryId, currentNodeEntryId);
    SqlBuilder sqlBuilder = new SqlBuilder();
    sqlBuilder.append("select fdataid from t_phm_node_resource resource,t_phm_process_node node where resource.ftype = ? and",
                      new Object[] { "phm_billtemp" });

    sqlBuilder.appendIn("resource.fresourceid", sourceBillTempIds);
    sqlBuilder.append("and resource.fentryid = node.fentryid  and node.fid = ? ",
                      new Object[] { procesHistoryId
                    });
    if (!CollectionUtils.isEmpty(preNodeEntryId)) {
      sqlBuilder.append("and ", new Object[0]);
      sqlBuilder.appendIn("node.fentryid", preNodeEntryId.stream().map(x -> x).collect(Collectors.toList()));
    }
    // Besides the given organization, resources stored with organization 0 also match.
    if (orgId != null && orgId != 0) {
      sqlBuilder.append("and (resource.forgid = ?  or resource.forgid = 0 )", new Object[] { orgId
            });
    }
    List<Long> historyId = new ArrayList<>(8);
    try (DataSet dataSet = DB.queryDataSet("phm_queryDataId", CommonConsts.ROUTE_PHM, sqlBuilder)) {
      for (Row row : dataSet) {
        historyId.add(row.getLong(0));
      }
    }
    // The data ids collected from the node resources become the id list of the returned filter.
    QFilter qFilter = new QFilter("id", "in", historyId);
    qFilter.and(new QFilter("status", "=", "C"));
    return qFilter;
  }
}

/*
 * Orders planning rows by a priority model whose entries, taken in seq order, each name a row
 * field and an element type: "0" compares the field as a number, "1" compares it as a date, and
 * "2" ranks it by the levels a priority define gives to data ids. calPlanPriorityModel sorts a
 * list of row maps by recursive grouping in sort. sortByDataSet turns the same entries into an
 * orderBy clause, first joining one level column per type "2" field onto the DataSet.
 * calPlanPriorityWeight sums the type "2" levels for each row. All three load the model and its
 * defines from the cache and build entry data through genPriorityModelData.
 */
package kd.mpscmm.msplan.business.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.business.helper.model.PriorityModelData;

import org.apache.commons.collections4.map.LinkedMap;

/**
 * @Description 优先级计算辅助类
 */
public class PriorityCalculationHelper {

    /**
     * Used only by sort, to record date strings that fail to parse.
     */
    private static final Log logger = LogFactory.getLog(PriorityCalculationHelper.class);


    /**
     * Returns the maps of parameterList in priority order without reordering the input list;
     * prioritymodelId must name a model that the cache can load.
     */
    public static List<Map<String, Object>> calPlanPriorityModel(Long prioritymodelId,
                                                                 List<Map<String, Object>> parameterList) {
        DynamicObject priorityModel = BusinessDataServiceHelper.loadSingleFromCache(prioritymodelId,
            "msplan_priority_model");
        DynamicObjectCollection entrys = priorityModel.getDynamicObjectCollection("entryentity");
        List<Long> idList = new ArrayList<>(entrys.size());
        List<PriorityModelData> modelDataList = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            // Only define ids that are non-null and non-zero are loaded, but every entry still
            // becomes a PriorityModelData, so a type "2" entry without a loaded define finds
            // nothing in defineMap and is skipped.
            if (entry.get("prioritydefine_id") != null && entry.getLong("prioritydefine_id") != 0) {
				idList.add(entry.getLong("prioritydefine_id"));
			}
            modelDataList.add(genPriorityModelData(entry));
        }
        // Ascending seq makes the first entry the primary key; later entries only split ties left
        // by earlier ones.
        Collections.sort(modelDataList, (x, y) -> {
            return x.getSeq() - y.getSeq();
        });
        Map<Object, DynamicObject> defineMap = BusinessDataServiceHelper.loadFromCache(
            idList.toArray(new Long[0]),
            MetadataServiceHelper.getDataEntityType("msplan_priority_define"));
        // Sorting works on row positions: rowList starts as 0..n-1 and sort moves the positions
        // into sortResult, which is then mapped back to the maps. An empty parameterList yields an
        // empty result.
        List<Integer> rowList = new ArrayList<>(parameterList.size());
        for (int i = 0; i < parameterList.size(); i++) {
            rowList.add(i);
        }
        List<Integer> sortResult = new ArrayList<>(parameterList.size());
        // Level 0 starts the grouping at the first entry in seq order.
        sort(0, sortResult, rowList, modelDataList, parameterList, defineMap);
        List<Map<String, Object>> sortResultList = new ArrayList<>(parameterList.size());
        for (int index : sortResult) {
            sortResultList.add(parameterList.get(index));
        }
        return sortResultList;
    }

    /**
     * Sorts the DataSet inside the engine instead of in memory; the model is loaded and ordered
     * exactly as in calPlanPriorityModel.
     */
    public static DataSet sortByDataSet(Long prioritymodelId, DataSet dataSet) {
        DynamicObject priorityModel = BusinessDataServiceHelper.loadSingleFromCache(prioritymodelId,
                "msplan_priority_model");
        DynamicObjectCollection entrys = priorityModel.getDynamicObjectCollection("entryentity");
        List<Long> idList = new ArrayList<>(entrys.size());
        List<PriorityModelData> modelDataList = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            if (entry.get("prioritydefine_id") != null && entry.getLong("prioritydefine_id") != 0) {
                idList.add(entry.getLong("prioritydefine_id"));
            }
            modelDataList.add(genPriorityModelData(entry));
        }
        Collections.sort(modelDataList, (x, y) -> {
            return x.getSeq() - y.getSeq();
        });
        Map<Object, DynamicObject> defineMap = BusinessDataServiceHelper.loadFromCache(
                idList.toArray(new Long[0]),
                MetadataServiceHelper.getDataEntityType("msplan_priority_define"));

        // Both maps are filled by getSortFiledSeq as side output and are keyed by the type "2"
        // field: filedToData holds data id to level, and newDataFiled holds the name of the level
        // column.
        Map<String, Map<Long, Integer>> filedToData = new HashMap<>(16);
        Map<String, String> newDataFiled = new HashMap<>(16);
        String orderBy = getSortFiledSeq(modelDataList, defineMap, filedToData, newDataFiled);
        DataSet dataSet_new = joinNewData(newDataFiled, filedToData, dataSet);
        // Each comma-separated item such as "qty asc" or "materialseq desc" becomes one orderBy
        // key, applied in entry order.
        return dataSet_new.orderBy(orderBy.split(","));
    }

    /**
     * For each type "2" field, builds a two-column in-memory DataSet of (data id, level) and
     * left-joins it onto the running result, so every row gains the level column that the orderBy
     * clause refers to. Example: field "material" with define ids {7: 3} adds columns "material1"
     * and "materialseq"; a row with material 7 gets 3, and any other row gets null.
     */
    private static DataSet joinNewData(Map<String, String> newDataFiled,
                                       Map<String, Map<Long, Integer>> filedToData,
                                       DataSet dataSet) {
        // The array is reused across passes, but a new RowMeta is built from its current values on
        // each pass.
        String[] field = new String[2];
        DataType[] dataType = {new LongType(), new IntegerType()};
        Algo algo = Algo.create("scm");
        DataSet finish = dataSet;
        for (Map.Entry<String, String> mapEntry : newDataFiled.entrySet()) {
            String filed = mapEntry.getKey();
            String filedSeq = mapEntry.getValue();
            // Appending 1 gives a join key such as "material1", distinct from the original column,
            // so both columns survive the select.
            String newFiled = filed + 1;
            field[0] = newFiled;
            field[1] = filedSeq;
            // The names are read from the current result, so they include the columns joined in
            // earlier passes.
            List<String> filedList = Arrays.asList(finish.getRowMeta().getFieldNames());
            Map<Long, Integer> idToSeq = filedToData.get(filed);
            List<Object[]> valueList = new ArrayList<>(16);
            // If the dataset lacks the field, an empty lookup set is still joined, on the first
            // column instead, so the level column exists (null) and orderBy can find it.
            if (filedList.contains(filed)) {
                for (Map.Entry<Long, Integer> mapEntry_seq : idToSeq.entrySet()) {
                    Object[] objects = new Object[2];
                    objects[0] = mapEntry_seq.getKey();
                    objects[1] = mapEntry_seq.getValue();
                    valueList.add(objects);
                }
            }
            RowMeta rowMeta = new RowMeta(field, dataType);
            DataSet dataSet_new = algo.createDataSet(valueList, rowMeta);
            // A left join keeps every row of the input; the select lists the existing columns and
            // then the two new ones.
            finish = finish.leftJoin(dataSet_new).on(filedList.contains(filed) ? filed : filedList.get(0), filed + 1)
                    .select(finish.getRowMeta().getFieldNames(),
                            dataSet_new.getRowMeta().getFieldNames()).finish();
        }
        return finish;
    }

    /**
     * Builds the orderBy text in entry order and records the lookups that joinNewData needs. Types
     * "0" and "1" sort directly on the field, ascending when sort is "0" and descending otherwise.
     * Type "2" sorts descending on a derived level column. Example: (type "0", qty, sort "0")
     * followed by (type "2", material) gives "qty asc,materialseq desc".
     */
    private static String getSortFiledSeq(List<PriorityModelData> modelDataList,
                                          Map<Object, DynamicObject> defineMap,
                                          Map<String, Map<Long, Integer>> filedToData,
                                          Map<String, String> newDataFiled) {
        StringBuilder sb = new StringBuilder();
        for (PriorityModelData priorityModelData : modelDataList) {
            String elementtype = priorityModelData.getElementtype();
            String fieldFlag = priorityModelData.getFieldflag();
            String sort = priorityModelData.getSort();
            if ("0".equals(elementtype) || "1".equals(elementtype)) {
                sb.append(fieldFlag).append(" ");
                if ("0".equals(sort)) {
					sb.append("asc");
				} else {
					sb.append("desc");
				}
            } else if ("2".equals(elementtype)) {
                long priorityDefineId = priorityModelData.getPrioritydefine();
                DynamicObject priorityDefine = defineMap.get(priorityDefineId);
                // A type "2" entry whose define is not in defineMap is skipped, as the list sort does.
                if (priorityDefine == null) {
                    continue;
                }
                DynamicObjectCollection priorityDefineColl = priorityDefine
                        .getDynamicObjectCollection("entryentity");
                // Define rows with a null data id are left out here, so rows holding such ids get
                // a null level after the join.
                Map<Long, Integer> idMaps = new HashMap<>(priorityDefineColl.size());
                for (DynamicObject priorityObj : priorityDefineColl) {
                    int priorityLevel = priorityObj.getInt("prioritylevel");
                    if (priorityObj.get("dataid_id") != null) {
                        long priorityDefineEntryId = priorityObj.getLong("dataid_id");
                        idMaps.put(priorityDefineEntryId, priorityLevel);
                    }
                }
                filedToData.put(fieldFlag, idMaps);
                String sortFiled = fieldFlag + "seq";
                newDataFiled.put(fieldFlag, sortFiled);

                // Descending, so a higher level comes first, the same order that sort uses for
                // type "2".
                sb.append(sortFiled).append(" ").append("desc");

            }
            // A comma follows every entry that is not skipped, including unknown types, so an
            // unknown type adds an empty item.
            sb.append(",");
        }
        //去掉末尾的逗号
        if (sb.length() > 1) {
            return sb.substring(0, sb.length() - 1);
        }
        // Reached with no entries, or when the only text is a single comma from one unknown-type
        // entry.
        return "";
    }

    /**
     * 按优先级定义计算每行数据的优先级权重
     */
    public static List<Integer> calPlanPriorityWeight(Long prioritymodelId,
                                                      List<Map<String, Object>> parameterList) {
        // Returns one weight per row, in parameterList order. Entries are not sorted because only
        // their sum matters. Example: a row whose material id has level 3 in one define and whose
        // customer id has level 2 in another gets a weight of 5. Types "0" and "1" add nothing.
        List<Integer> priorityLevels = new ArrayList<>(parameterList.size());
        DynamicObject priorityModel = BusinessDataServiceHelper.loadSingleFromCache(prioritymodelId,
            "msplan_priority_model");
        DynamicObjectCollection entrys = priorityModel.getDynamicObjectCollection("entryentity");
        List<Long> idList = new ArrayList<>(entrys.size());
        List<PriorityModelData> modelDataList = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            if (entry.get("prioritydefine_id") != null && entry.getLong("prioritydefine_id") != 0) {
				idList.add(entry.getLong("prioritydefine_id"));
			}
            modelDataList.add(genPriorityModelData(entry));
        }
        Map<Object, DynamicObject> defineMap = BusinessDataServiceHelper.loadFromCache(
            idList.toArray(new Long[0]),
            MetadataServiceHelper.getDataEntityType("msplan_priority_define"));

        for (Map<String, Object> rowData : parameterList) {
            int weight = 0;
            for (PriorityModelData priorityModelData : modelDataList) {
                String elementtype = priorityModelData.getElementtype();
                String fieldFlag = priorityModelData.getFieldflag();
                String sort = priorityModelData.getSort();
                if ("2".equals(elementtype)) {
                    long priorityDefineId = priorityModelData.getPrioritydefine();
                    DynamicObject priorityDefine = defineMap.get(priorityDefineId);
                    // A field value that converts to null, or an entry whose define was not
                    // loaded, adds nothing for this entry.
                    Long dataId = (Long) DataType.convertValue(DataType.LongType,
                        rowData.get(fieldFlag));
                    if (priorityDefine == null || dataId == null) {
                        continue;
                    }
                    DynamicObjectCollection priorityDefineColl = priorityDefine
                        .getDynamicObjectCollection("entryentity");
                    // The id-to-level map is rebuilt for every row and entry; the last define row
                    // wins when an id appears twice.
                    Map<Long, Integer> idMaps = new HashMap<>(priorityDefineColl.size());
                    for (DynamicObject priorityObj : priorityDefineColl) {
                        int priorityLevel = priorityObj.getInt("prioritylevel");
                        if (priorityObj.get("dataid_id") != null) {
                            long priorityDefineEntryId = priorityObj.getLong("dataid_id");
                            idMaps.put(priorityDefineEntryId, priorityLevel);
                        }
                    }
                    // An id that the define does not list adds 0.
                    weight += idMaps.getOrDefault(dataId, 0);
                }
            }
            priorityLevels.add(weight);
        }
        return priorityLevels;
    }

    /**
     * Recursive grouping sort over row positions. Starting at entry index level, each entry groups
     * the rows still in rowList by its key, and the groups are handled in key order. A one-row
     * group goes straight to sortResult, a tie recurses with level + 1 while later entries exist,
     * and a tie at the last entry is appended as it stands. Rows an entry cannot place stay in
     * rowList for the next entry. Example: rows 0, 1, 2 with quantities 5, 3, 5 under an ascending
     * type "0" first entry put 1 first, then rows 0 and 2 ordered by the second entry.
     */
    private static void sort(int level, List<Integer> sortResult, List<Integer> rowList,
                             List<PriorityModelData> modelDataList,
                             List<Map<String, Object>> parameterList,
                             Map<Object, DynamicObject> defineMap) {
        int currentLevel = level;
        // Repeats the pass over the entries while more than one row is unplaced, at most
        // modelDataList.size() - level times; currentLevel only counts the passes.
        while (rowList.size() > 1 && currentLevel < modelDataList.size()) {
            currentLevel++;
            // Each pass starts again at entry level and stops early once one row or none is left.
            for (int index = level;
                 index < modelDataList.size() && rowList.size() > 1; index++) {
                PriorityModelData priorityModelData = modelDataList.get(index);
                String elementtype = priorityModelData.getElementtype();
                String fieldFlag = priorityModelData.getFieldflag();
                String sort = priorityModelData.getSort();
                if ("0".equals(elementtype)) {
                    // Keys are numeric values, ascending when sort is "0" and descending
                    // otherwise; equal values share one group.
                    TreeMap<BigDecimal, List<Integer>> treeMap = new TreeMap<>((x, y) -> {
                        if ("0".equals(sort)) {
                            return x.compareTo(y);
                        }
                        return y.compareTo(x);
                    });
                    for (int i = 0; i < rowList.size(); i++) {
                        Map<String, Object> rowData = parameterList.get(rowList.get(i));
                        // A null or non-numeric value counts as zero, so every row gets a group
                        // and a type "0" entry places all remaining rows.
                        BigDecimal planRequireQty = BigDecimal.valueOf(0L);
                        try {
                            Object data = rowData.get(fieldFlag);
                            if (data == null) {
                                planRequireQty = BigDecimal.ZERO;
                            } else {
                                planRequireQty = new BigDecimal(data.toString());
                            }
                        } catch (Exception e) {
                            planRequireQty = BigDecimal.valueOf(0L);
                        }
                        List<Integer> rowLists = treeMap.getOrDefault(planRequireQty,
                            new ArrayList<>(16));
                        rowLists.add(rowList.get(i));
                        treeMap.put(planRequireQty, rowLists);
                    }
                    Iterator<Map.Entry<BigDecimal, List<Integer>>> qtyIterator = treeMap.entrySet()
                        .iterator();
                    while (qtyIterator.hasNext()) {
                        Map.Entry<BigDecimal, List<Integer>> qtyEntry = qtyIterator.next();
                        List<Integer> rowLists = qtyEntry.getValue();
                        // Each group leaves rowList, either directly or after recursion, so a pass
                        // ends with nothing unplaced for this entry.
                        if (rowLists.size() == 1) {
                            sortResult.add(rowLists.get(0));
                            rowList.removeAll(rowLists);
                        } else if (rowLists.size() > 1 && index < modelDataList.size() - 1) {
                            // The recursion restarts at level + 1, not at index + 1.
                            int nextLevel = level + 1;
                            // A copy is needed because the recursive call clears rowLists once it
                            // is done.
                            List copyLists = new ArrayList(rowLists);
                            sort(nextLevel, sortResult, rowLists, modelDataList, parameterList,
                                defineMap);
                            rowList.removeAll(copyLists);
                        } else if (rowLists.size() > 1) {
                            sortResult.addAll(rowLists);
                            rowList.removeAll(rowLists);
                        }
                    }
                } else if ("1".equals(elementtype)) {

                    TreeMap<Date, List<Integer>> treeMap = new TreeMap<>((x, y) -> {
                        if ("0".equals(sort)) {
                            return x.compareTo(y);
                        }
                        return y.compareTo(x);
                    });
                    // A Long is read as epoch milliseconds, and a String must match "yyyy-MM-dd
                    // HH:mm:ss". A null value, another type or a string that fails to parse puts
                    // the row in no group, so it stays in rowList.
                    for (int i = 0; i < rowList.size(); i++) {
                        Map<String, Object> rowData = parameterList.get(rowList.get(i));
                        Date requireDate = null;
                        if (rowData.get(fieldFlag) != null) {
                            if (rowData.get(fieldFlag) instanceof Long) {
                                Long time = (Long) rowData.get(fieldFlag);
                                requireDate = new Date(time);
                            } else if (rowData.get(fieldFlag) instanceof Date) {
                                requireDate = (Date) rowData.get(fieldFlag);
                            } else if (rowData.get(fieldFlag) instanceof String) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                try {
                                    requireDate = sdf
                                        .parse((String) rowData.get(fieldFlag));
                                } catch (ParseException e) {
                                    logger.error(e);
                                }
                            }
                        }
                        if (requireDate != null) {
                            List<Integer> rowLists = treeMap.getOrDefault(requireDate,
                                new ArrayList<>(16));
                            rowLists.add(rowList.get(i));
                            treeMap.put(requireDate, rowLists);
                        }


                    }
                    Iterator<Map.Entry<Date, List<Integer>>> dateIterator = treeMap.entrySet()
                        .iterator();
                    while (dateIterator.hasNext()) {
                        Map.Entry<Date, List<Integer>> dateEntry = dateIterator.next();
                        List<Integer> rowLists = dateEntry.getValue();
                        if (rowLists.size() == 1) {
                            sortResult.add(rowLists.get(0));
                            rowList.removeAll(rowLists);
                        } else if (rowLists.size() > 1 && index < modelDataList.size() - 1) {
                            int nextLevel = level + 1;
                            List copyLists = new ArrayList(rowLists);
                            sort(nextLevel, sortResult, rowLists, modelDataList, parameterList,
                                defineMap);
                            rowList.removeAll(copyLists);
                        } else if (rowLists.size() > 1) {
                            sortResult.addAll(rowLists);
                            rowList.removeAll(rowLists);
                        }
                    }
                } else if ("2".equals(elementtype)) {
                    long priorityDefineId = priorityModelData.getPrioritydefine();
                    DynamicObject priorityDefine = defineMap.get(priorityDefineId);
                    if (priorityDefine == null) {
                        continue;
                    }
                    DynamicObjectCollection priorityDefineColl = priorityDefine
                        .getDynamicObjectCollection("entryentity");
                    // Levels are visited from highest to lowest.
                    Map<Integer, Set<Long>> priorityMap = new TreeMap<>((x, y) -> y - x);
                    int totalMaxLevel = priorityDefineColl.size();
                    for (DynamicObject priorityObj : priorityDefineColl) {
                        int priorityLevel = priorityObj.getInt("prioritylevel");
                        Set<Long> idSet = priorityMap
                            .getOrDefault(priorityLevel, new HashSet<>(16));
                        // A define row with no data id is stored as id 0, which matches rows whose
                        // field is null or not a Long.
                        long priorityDefineEntryId = 0;
                        if (priorityObj.get("dataid_id") != null) {
                            priorityDefineEntryId = priorityObj.getLong("dataid_id");
                        }
                        idSet.add(priorityDefineEntryId);
                        priorityMap.put(priorityLevel, idSet);
                    }
                    // LinkedMap keeps the descending level order in which the groups are inserted.
                    LinkedMap<Integer, List<Integer>> priorityDefineToListMap = new LinkedMap(priorityDefineColl.size());
                    if (priorityMap != null && priorityMap.size() > 0) {
                        for (Map.Entry<Integer, Set<Long>> entry : priorityMap.entrySet()) {
                            int indexpm = entry.getKey();
                            Set<Long> idSet = entry.getValue();
                            Iterator<Integer> rowListIterator = rowList.iterator();
                            while (rowListIterator.hasNext()) {
                                int i = rowListIterator.next();
                                Map<String, Object> rowData = parameterList.get(i);

                                // Only a Long field value is matched; any other type is treated as
                                // id 0.
                                long dataId =
                                        rowData.get(fieldFlag) == null ? 0L : (rowData.get(fieldFlag) instanceof Long ? (Long) rowData.get(fieldFlag) : 0L);

                                // Every level visited gets an entry, even an empty list; empty
                                // lists match none of the branches below.
                                List<Integer> seqList = priorityDefineToListMap.getOrDefault(indexpm, new ArrayList<>(16));
                                if (idSet.contains(dataId)) {
                                    seqList.add(i);
                                    // Matched rows leave rowList at once, so each row joins only
                                    // its highest matching level, and rows that match no level
                                    // remain for later entries.
                                    rowListIterator.remove();
                                }
                                priorityDefineToListMap.put(indexpm, seqList);
                            }
                            // Once every row is placed, the lower levels are not visited.
                            if (rowList.isEmpty()) {
                                break;
                            }
                        }
                    }
                    Iterator<Map.Entry<Integer, List<Integer>>> priorityDefineToListMapIterator = priorityDefineToListMap.entrySet().iterator();
                    while (priorityDefineToListMapIterator.hasNext()) {
                        Map.Entry<Integer, List<Integer>> priorityDefineToListEntry = priorityDefineToListMapIterator.next();
                        List<Integer> rowLists = priorityDefineToListEntry.getValue();
                        if (rowLists.size() == 1) {
                            sortResult.add(rowLists.get(0));
                            rowList.removeAll(rowLists);
                        } else if (rowLists.size() > 1 && index < modelDataList.size() - 1) {
                            int nextLevel = level + 1;
                            List copyLists = new ArrayList(rowLists);
                            sort(nextLevel, sortResult, rowLists, modelDataList, parameterList,
                                    defineMap);
                            // These rows already left rowList during grouping, so only the group
                            // list is emptied here.
                            rowLists.removeAll(copyLists);
                        } else if (rowLists.size() > 1) {
                            sortResult.addAll(rowLists);
                            rowList.removeAll(rowLists);
                        }
                    }
                }
            }
        }
        // Rows that no entry placed, such as a lone row or rows without a usable date, are
        // appended in their current order. Clearing rowList also empties a caller's group list,
        // which is why callers keep a copy.
        if (!rowList.isEmpty()) {
            sortResult.addAll(rowList);
            rowList.clear();
        }
    }

    /**
     * Copies one model entry into a PriorityModelData. The element object and the priority define
     * are set only when their ids are non-null, otherwise they keep whatever PriorityModelData
     * holds by default.
     */
    private static PriorityModelData genPriorityModelData(DynamicObject entry) {
        PriorityModelData priorityModelData = new PriorityModelData();
        priorityModelData.setSeq(entry.getInt("seq"));
        priorityModelData.setElementName(entry.getString("elementname"));
        priorityModelData.setElementtype(entry.getString("elementtype"));
        if (entry.get("elementobject_id") != null) {
			priorityModelData.setElementobject(entry.getString("elementobject_id"));
		}
        priorityModelData.setSort(entry.getString("sort"));
        if (entry.get("prioritydefine_id") != null) {
			priorityModelData.setPrioritydefine(entry.getLong("prioritydefine_id"));
		}
        priorityModelData.setFieldflag(entry.getString("fieldflag"));
        priorityModelData.setFruncondition(entry.getString("pentryfruncondition_tag"));
        return priorityModelData;
    }

}

/*
 * Static helpers for bill push conversion: they check whether a bill or entry has been pushed,
 * load the enabled conversion rules from a source entity to a target entity, and sort source bills
 * among those rules by each rule's run condition. getRules returns null unless the source has a
 * push relation to the target; otherwise it returns the enabled rules from loadRules.
 * excludeConvertRuleByOrdertype can narrow that list by its ordertype condition.
 * excludeConvertRule then reads all fields the conditions need in one query and gives each bill to
 * the first rule whose conditions it meets, using compareFilterRows, which relies on
 * getFieldProperty to decide how a stored value becomes text. Both rule methods change lists the
 * caller owns: the rule list in one, the id list in the other.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * 单据转换工具类。 该类包含了单据的转换信息判断和操作。
 * <p>
 * 封装了 {@link BFTrackerServiceHelper} 和 {@link ConvertMetaServiceHelper} 的部分功能。
 * </p>
 *
 */
public class BOTPHelper {


    /**
     * Private, so the class is used only through its static methods.
     */
    private BOTPHelper() {
    }

    /**
     * 判断单据是否下推过
     *
     * @param entityNumber 表单实体编码
     * @param billId       该单据ID
     * @return 已下推返回true，否则false
     */
    public static boolean isPush(final String entityNumber, final Long billId) {
        // The answer comes entirely from BFTrackerServiceHelper; no state is kept in this class.
        return BFTrackerServiceHelper.isPush(entityNumber, billId);
    }

    /**
     * 判断单据分录是否下推过
     *
     * @param entityNumber 表单实体编码
     * @param entryKey     分录标识
     * @param entryId      分录ID
     * @return 已下推返回true，否则false
     */
    public static boolean isPush(final String entityNumber, final String entryKey,
                                 final Long entryId) {
        return BFTrackerServiceHelper.isPush(entityNumber, entryKey, entryId);
    }





    /**
     *
     * @param loadRules    转换规则列表
     * @param ordertype   策略类型
     * @return List<ConvertRuleElement>
     */
    public static List<ConvertRuleElement> excludeConvertRuleByOrdertype(List<ConvertRuleElement> loadRules,
                                                                    String ordertype) {
        // A null list is returned as null, whereas excludeConvertRule turns a null list into an
        // empty map. A rule with no run condition, filter or rows is always kept.
        if (loadRules == null) {
            return loadRules;
        }
        // Removal goes through the iterator, so the caller's own list shrinks and must support
        // removal. The list from loadRules is a new ArrayList, so removals there do not reach the
        // list ConvertRuleCache returned.
        Iterator<ConvertRuleElement> iterator = loadRules.iterator();
        while (iterator.hasNext()) {
            ConvertRuleElement convertRuleElement = iterator.next();
            CRCondition runCondition = convertRuleElement.getRunCondition();
            if (runCondition == null) {
                continue;
            }
            FilterCondition filterCondition = runCondition.getFilterCondition();
            if (filterCondition == null) {
                continue;
            }
            List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
            if (filterRows == null || filterRows.isEmpty()) {
                continue;
            }
            // 运算条件中策略类型字段的值与传入的策略类型不一致时，排除当前转换规则
            rows: for (SimpleFilterRow filterRow : filterRows) {
                String fieldName = filterRow.getFieldName();
                if (!"ordertype".equals(fieldName)) {
                    continue;
                }
                List<FilterValue> values = filterRow.getValue();
                // A rule survives only when each value of every ordertype row equals ordertype.
                // With values A and B and ordertype A, A matches but B does not, so the rule is
                // removed.
                for (FilterValue value : values) {
                    if (!value.getValue().equals(ordertype)) {
                        // 排除当前转换规则
                        iterator.remove();
                        // Leaves all rows of this rule, so a rule is removed once however many
                        // "ordertype" rows mismatch.
                        break rows;
                    }
                }
            }

        }
        return loadRules;
    }


    /**
     *
     * 目标单获取转换规则
     *
     * @param sourceEntityNumber
     *            来源单据编号
     * @param targetEntityNumber
     *            目标单据编号
     * @return 单据转换中定义的规则集
     */
    public static List<ConvertRuleElement> getRules(final String sourceEntityNumber,
                                                    final String targetEntityNumber) {
        // Only push-type conversion definitions from the source are examined.
        final List<ConvertBill> loadConvertBills = ConvertMetaServiceHelper
                .loadConvertBills(sourceEntityNumber, ConvertOpType.Push);
        for (final ConvertBill loadConvertBill : loadConvertBills) {
            if (loadConvertBill.getEntityNumber().equals(targetEntityNumber)) {
                return BOTPHelper.loadRules(sourceEntityNumber, targetEntityNumber);
            }
        }
        // Null, not an empty list, when no push relation to the target exists. An existing
        // relation whose rules are all disabled yields an empty list instead, so callers must tell
        // the two apart.
        return null;
    }

    /**
     * 按转换规则的运算条件对单据分组，已分组的单据ID会从ids中移除
     *
     * @param loadRules          转换规则列表
     * @param ids                单据ID列表
     * @param sourceEntityNumber 来源单据编号
     * @return 转换规则与匹配的单据ID集合
     */
    public static Map<ConvertRuleElement, Set<Long>> excludeConvertRule(List<ConvertRuleElement> loadRules,
                                                                        List<Long> ids, String sourceEntityNumber){
        // Keyed by rule. Each bill id lands in at most one set, because matching stops at the
        // first rule that accepts the bill.
        Map<ConvertRuleElement, Set<Long>> loadRuleMap = new HashMap<ConvertRuleElement, Set<Long>>();
        if (loadRules == null) {
            return loadRuleMap;
        }
        StringBuilder selectf = new StringBuilder();
        List<String> selects  = new ArrayList<String>(16);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(sourceEntityNumber);
        // 根据转换规则中条件行的字段集合一次性查出需要的字段
        Iterator<ConvertRuleElement> iterator = loadRules.iterator();
        while (iterator.hasNext()) {
            ConvertRuleElement convertRuleElement = iterator.next();
            CRCondition runCondition = convertRuleElement.getRunCondition();
            if (runCondition == null) {
                continue;
            }
            FilterCondition filterCondition = runCondition.getFilterCondition();
            if (filterCondition == null) {
                continue;
            }
            List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
            if (filterRows == null || filterRows.isEmpty()) {
                continue;
            }
            // 筛选出所有字段名称
            for (SimpleFilterRow filterRow : filterRows) {
                String fieldName = filterRow.getFieldName();
                String [] fieldNames = fieldName.split("\\."); //有可能是基础资料的下级字段
                IDataEntityProperty property = null;
                if (fieldNames.length == 1) {
                    property = dataEntityType.findProperty(fieldNames[0]);
                } else if (fieldNames.length >= 2) {
                    property = dataEntityType.findProperty(fieldNames[0]);
                }
                // Only the first path segment is checked against the source entity, and each
                // distinct path is selected once. Rows ordertype, material.number and ordertype
                // give the select list ordertype,material.number,id once id is appended.
                if (property != null && !selects.contains(fieldName)) {
                    selectf.append(fieldName).append(',');
                    selects.add(fieldName);
                }
            }

        }
        // 将所有单据需要的字段都查询出来
        selectf.append("id");
        // One query loads every requested bill with only the condition fields plus id, instead of
        // one query per rule.
        DynamicObjectCollection datas = QueryServiceHelper.query(sourceEntityNumber, selectf.toString(), new QFilter[] { new QFilter("id", "in", ids) });
        Iterator<DynamicObject> it = datas.iterator();

        while (it.hasNext()) {
            DynamicObject data = it.next();

            // Rules are tried in list order and the first acceptance wins, so reordering loadRules
            // can move a bill to a different rule.
            for (ConvertRuleElement loadRule : loadRules) {
                CRCondition runCondition = loadRule.getRunCondition();
                if (runCondition == null) {
                    // 运算条件为空时无需判断，直接归入当前转换规则
                    Set<Long> idsSet = loadRuleMap.computeIfAbsent(loadRule, k -> new HashSet<Long>());
                    idsSet.add(data.getLong("id"));
                    it.remove();
                    // Removing the id from the caller's list means that, when the method returns,
                    // ids holds only the bills no rule accepted.
                    ids.remove(data.getLong("id"));
                    break;
                }
                FilterCondition filterCondition = runCondition.getFilterCondition();
                if (filterCondition == null) {
                    // A rule that has a run condition but no filter or no rows never accepts a
                    // bill here, unlike a rule with no run condition at all.
                    continue;
                }
                List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
                if (filterRows == null || filterRows.isEmpty()) {
                    continue;
                }
                boolean isMatch = compareFilterRows(filterRows, data, dataEntityType);

                if (isMatch) {
                    Set<Long> idsSet = loadRuleMap.computeIfAbsent(loadRule, k -> new HashSet<Long>());
                    idsSet.add(data.getLong("id"));
                    // 已处理的数据从结果集中移除，避免重复比较
                    it.remove();
                    ids.remove(data.getLong("id"));
                    break;
                }
            }
        }

        return loadRuleMap;
    }

    /**
     * 比较运算条件中的表单字段和数据中的字段
     *
     * @param simpleRows     运算条件行
     * @param data           单据数据
     * @param dataEntityType 单据实体类型
     * @return 数据满足运算条件返回true，否则false
     */
    private static boolean compareFilterRows(List<SimpleFilterRow> simpleRows, DynamicObject data, MainEntityType dataEntityType) {
        // Rows are folded strictly left to right with no grouping. Because andLog starts true and
        // logicType starts as AND, a failing first row turns the result false.
        boolean andLog = true;
        String logicType = "0"; // 下个单元行的逻辑关系（0：与；1：或）
        for (SimpleFilterRow row : simpleRows)
        {
            StringBuilder field = new StringBuilder();
            // The upper-cased path is used both to resolve the property and to read the value from
            // the queried data.
            field.append(row.getFieldName().toUpperCase());
            String compareType = row.getCompareType(); // 比较类型
            String fieldName = field.toString();
            String[] split = fieldName.split("\\.");
            //根据字段名称获取字段属性
            String value = "";
            List<FilterValue> filterValues = row.getValue();
            String realValue = "";
            DynamicProperty property = getFieldProperty(dataEntityType, split, 0);
            // Booleans become 1 or 0 so they can be compared as text with the condition values.
            // Other types use toString, and a null field becomes the empty string, which the empty
            // checks below treat as empty.
            if (property instanceof BooleanProp)
            {
                boolean val = data.getBoolean(fieldName);
                if (val)
                {
                    realValue = "1";
                }
                else
                {
                    realValue = "0";
                }
            }else{ //其他类型直接取字段值
                if(data.get(fieldName) != null){
                    realValue = data.get(fieldName).toString();
                }
            }
            // A compare code not handled below leaves isInValue false, so the row counts as
            // failed.
            boolean isInValue=false;
            for (FilterValue filterValue : filterValues)
            {
                value = filterValue.getValue().toString();
                //等于
                if (("105".equals(compareType)||"17".equals(compareType) || "67".equals(compareType)|| "110".equals(compareType) || "111".equals(compareType))&&value.equals(realValue))
                {
                    isInValue=true;
                    break;
                }
                //不等于
                else if (("106".equals(compareType)||"34".equals(compareType) || "83".equals(compareType)|| "114".equals(compareType) || "115".equals(compareType))&&value.equals(realValue))
                {
                    //此处为not in ，不等于 ，如果 in 了，是false,结束值的循环
                    isInValue=false;
                    break;
                }
                //不等于
                else if (("106".equals(compareType)||"34".equals(compareType) || "83".equals(compareType)|| "114".equals(compareType) || "115".equals(compareType))&&!value.equals(realValue))
                {
                    //此处为not in ，不等于 ，值不相等时先记为满足，继续比较下一个值
                    isInValue=true;
                }
                //不为空
                else if (("1104".equals(compareType)||"9".equals(compareType)) && !StringUtils.isEmpty(realValue))
                {
                    isInValue=true;
                    break;
                }
                //为空
                else if ("1103".equals(compareType) || "37".equals(compareType))
                {
                    if (StringUtils.isEmpty(realValue))
                    {
                        isInValue=true;
                        break;
                    }
                }
                //开头
                else if ("60".equals(compareType))
                {
                    // An empty realValue never matches a starts-with or ends-with row; the
                    // comparison is case-sensitive text.
                    if (StringUtils.isNotEmpty(realValue) && realValue.startsWith(value))
                    {
                        isInValue=true;
                        break;
                    }
                }
                //结尾
                else if ("211".equals(compareType))
                {
                    if (StringUtils.isNotEmpty(realValue) && realValue.endsWith(value))
                    {
                        isInValue=true;
                        break;
                    }
                }
            }
            // A failed row under AND clears the result and a passed row under OR sets it again;
            // any other case leaves it unchanged. Trace rows A with logic 1, then B: A fails so
            // andLog is false, then B passes under OR and andLog becomes true, so the bill matches
            // although A failed.
            if(!isInValue && "0".equals(logicType)){
                andLog = false;
            }else if(isInValue && "1".equals(logicType)){
                andLog = true;
            }
            // The logic stored on a row applies to the row after it, so the last row's logic is
            // never used.
            logicType = row.getLogic();
        }
        return andLog;
    }

    /**
     * 找出多层级字段对应的字段属性，中间层为基础资料时进入其实体继续查找
     */
    private static DynamicProperty getFieldProperty(MainEntityType dataEntityType, String[] split, int i)
    {
        // At the last path segment the property is read from the entity reached so far.
        if (i == split.length-1)
        {
            return dataEntityType.getProperty(split[i]);
        }
        else
        {
            DynamicProperty property = dataEntityType.getProperty(split[i]);
            MainEntityType baseDataType = null;
            // A base data segment moves the lookup into the referenced entity and continues with
            // the next segment. For MATERIAL.ISENABLE with MATERIAL a BasedataProp, the result is
            // the ISENABLE property of the material entity.
            if (property instanceof BasedataProp)
            {
                BasedataProp baseData = (BasedataProp)property;
                baseDataType = EntityMetadataCache.getDataEntityType(baseData.getBaseEntityId());
                i++;
                return getFieldProperty(baseDataType,split,i);

            }
            else
            {
                // A non-base-data intermediate segment stops the descent and returns that
                // segment's own property, ignoring the remaining segments.
                return dataEntityType.getProperty(split[i]);
            }
        }
    }


    /**
     *
     * 获取启用状态的转换规则
     *
     * @param sourceEntityNumber
     *            来源单据编号
     * @param targetEntityNumber
     *            目标单据编号
     * @return 返回单据转换规则列表
     */
    public static List<ConvertRuleElement> loadRules(final String sourceEntityNumber,
                                                     final String targetEntityNumber) {
        final List<ConvertRuleElement> rules = ConvertRuleCache.loadRules(sourceEntityNumber,
                targetEntityNumber);
        final List<ConvertRuleElement> enableRules = new ArrayList<>();
        for (final ConvertRuleElement rule : rules) {
            // Enabled rules keep the order ConvertRuleCache gives them, which is the order
            // excludeConvertRule tries them in.
            if (rule.isEnabled()) {
                enableRules.add(rule);
            }
        }

        return enableRules;
    }
}

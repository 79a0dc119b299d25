// Stand-in for the platform: pushes source bills by a conversion rule. Each source bill that loads and
// meets the rule's run condition (its equal / not-equal rows, all of them) gives one new target (id
// assigned, not saved), its fields filled by the field maps and a link row to the source bill.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class ConvertServiceHelper {

    private static final List<String> EQUALS = Arrays.asList("105", "17", "67", "110", "111");
    private static final List<String> NOT_EQUALS = Arrays.asList("106", "34", "83", "114", "115");

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        ConvertRuleElement rule = null;
        for (ConvertRuleElement candidate : ConvertRuleCache.loadRules(args.getSourceEntityNumber(), args.getTargetEntityNumber())) {
            if (candidate.getId().equals(args.getRuleId())) {
                rule = candidate;
            }
        }
        if (rule == null) {
            result.setMessage("No conversion rule " + args.getRuleId() + " from " + args.getSourceEntityNumber()
                    + " to " + args.getTargetEntityNumber() + ".");
            return result;
        }
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber());
        MainEntityType sourceType = EntityMetadataCache.getDataEntityType(args.getSourceEntityNumber());
        List<String> expressions = new ArrayList<>();
        for (FieldMapItem map : rule.getFieldMapPolicy().getFieldMaps()) {
            expressions.add(map.getFormula().getExpression());
        }
        List<String> entryPath = DataStore.entryPath(sourceType, expressions);
        int failed = 0;
        for (ListSelectedRow selected : args.getSelectedRows()) {
            Object billId = selected.getPrimaryKeyValue();
            DynamicObject source = DataStore.get(args.getSourceEntityNumber(), billId);
            String summary = source == null ? "The source bill can't be loaded"
                    : meets(rule, source) ? null : "The source bill does not meet the run condition of the rule";
            result.getBillReports().add(new SourceBillReport(billId,
                    source == null ? String.valueOf(billId) : source.getString("billno"), summary));
            if (summary != null) {
                failed++;
                continue;
            }
            // Only the first flattened row is used, and each field map's formula is read as a
            // plain field path, so each source bill gives one target with at most one row per
            // entry; the platform evaluates formulas and can carry many source rows into target
            // entry rows.
            DynamicObject[] row = DataStore.flatten(source, entryPath).get(0);
            DynamicObject target = new DynamicObject(targetType);
            target.set("id", DataStore.newId());
            for (FieldMapItem map : rule.getFieldMapPolicy().getFieldMaps()) {
                IDataEntityProperty field = targetType.getAllFields().get(map.getTargetFieldKey());
                holder(target, field.getParent()).set(field.getName(),
                        DataStore.resolve(row, entryPath, map.getFormula().getExpression()));
            }
            for (EntityType entity : targetType.getAllEntities().values()) {
                if (entity instanceof LinkEntryType) {
                    String key = entity.getName();
                    DynamicObject link = holder(target, entity.getParent()).getDynamicObjectCollection(key).addNew();
                    String entry = entryPath.isEmpty() ? "" : entryPath.get(entryPath.size() - 1);
                    link.set(key + "_sentity", args.getSourceEntityNumber());
                    link.set(key + "_sentry", entry);
                    link.set(key + "_sbillid", source.getPkValue());
                    link.set(key + "_sid", row[row.length - 1] == null ? null : row[row.length - 1].getPkValue());
                }
            }
            result.getTargets().add(target);
        }
        if (failed > 0) {
            result.setMessage(failed + " of " + args.getSelectedRows().size() + " source bills could not be pushed");
        }
        return result;
    }

    /** The object of the target that holds fields of the given type: the header, else the first row of an entry. */
    private static DynamicObject holder(DynamicObject target, IDataEntityType type) {
        if (!(type instanceof EntryType)) {
            return target;
        }
        DynamicObjectCollection rows = holder(target, type.getParent()).getDynamicObjectCollection(type.getName());
        return rows.isEmpty() ? rows.addNew() : rows.get(0);
    }

    private static boolean meets(ConvertRuleElement rule, DynamicObject source) {
        if (rule.getRunCondition() == null || rule.getRunCondition().getFilterCondition() == null) {
            return true;
        }
        for (SimpleFilterRow row : rule.getRunCondition().getFilterCondition().getFilterRow()) {
            Object value = DataStore.resolve(new DynamicObject[] {source}, new ArrayList<>(), row.getFieldName());
            boolean in = false;
            for (FilterValue filterValue : row.getValue()) {
                in |= QFilter.compare(String.valueOf(value), String.valueOf(filterValue.getValue())) == 0;
            }
            if (EQUALS.contains(row.getCompareType()) && !in || NOT_EQUALS.contains(row.getCompareType()) && in) {
                return false;
            }
        }
        return true;
    }
}

// Stand-in for the platform: flat query rows ("path [alias], ..."), one per row of the entry that the
// select or the filters name (else one per object), columns named by alias or path.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> paths = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String column : selectFields.split(",")) {
            String[] parts = column.trim().split("\\s+");
            paths.add(parts[0]);
            rowType.addProperty(new DynamicProperty(parts[parts.length - 1], null));
        }
        List<String> fields = new ArrayList<>(paths);
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                filter.collectFields(fields);
            }
        }
        List<String> orders = orderBys == null || orderBys.trim().isEmpty() ? new ArrayList<>()
                : Arrays.asList(orderBys.split(","));
        for (String order : orders) {
            fields.add(order.trim().split("\\s+")[0]);
        }
        List<String> entryPath = DataStore.entryPath(type, fields);
        List<DynamicObject[]> rows = new ArrayList<>();
        for (DynamicObject object : DataStore.all(entityName)) {
            for (DynamicObject[] row : DataStore.flatten(object, entryPath)) {
                if (DataStore.passes(row, entryPath, filters)) {
                    rows.add(row);
                }
            }
        }
        for (int i = orders.size() - 1; i >= 0; i--) {
            String[] order = orders.get(i).trim().split("\\s+");
            Comparator<DynamicObject[]> comparator = Comparator.comparing(
                    row -> DataStore.resolve(row, entryPath, order[0]), QFilter::compare);
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        List<DynamicProperty> columns = rowType.getProperties();
        for (DynamicObject[] row : rows) {
            DynamicObject queryRow = new DynamicObject(rowType);
            for (int i = 0; i < columns.size(); i++) {
                queryRow.set(columns.get(i).getName(), DataStore.resolve(row, entryPath, paths.get(i)));
            }
            result.add(queryRow);
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBys);
        List<DynamicProperty> columns = rows.getDynamicObjectType().getProperties();
        String[] names = new String[columns.size()];
        DataType[] types = new DataType[columns.size()];
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] value = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                value[i] = row.get(columns.get(i).getName());
            }
            values.add(value);
        }
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.get(i).getName();
            // Column types come from the first row's values, or from DataType.of(null) when there
            // are no rows, where the platform takes them from the entity's field metadata.
            types[i] = DataType.of(values.isEmpty() ? null : values.get(0)[i]);
        }
        return Algo.create(algoKey).createDataSet(values, new RowMeta(names, types));
    }
}

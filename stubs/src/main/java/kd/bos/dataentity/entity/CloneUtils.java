// Stand-in for the platform: deep copies of data objects (entries and referenced objects included).
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.Map;

public class CloneUtils {

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
    }

    public Object clone(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject source = (DynamicObject) value;
            DynamicObject copy = new DynamicObject(source.getDataEntityType());
            for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
                copy.getValues().put(entry.getKey(), copyValue(entry.getValue(), copy));
            }
            return copy;
        }
        return value;
    }

    private Object copyValue(Object value, DynamicObject owner) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            for (DynamicObject row : rows) {
                copy.add((DynamicObject) clone(row));
            }
            return copy;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return clone(value);
    }
}

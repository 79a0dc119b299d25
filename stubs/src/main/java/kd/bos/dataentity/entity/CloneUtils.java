// Stand-in for the platform: deep copies of data objects (entries and referenced objects included).
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.Map;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    /** Every property here is stored, so onlyDbProperty changes nothing. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object value) {
        return value instanceof DynamicObject ? copy((DynamicObject) value, clearPrimaryKeyValue) : value;
    }

    /** A copy of the object and its entry rows (without their ids when asked) and of the objects it refers to. */
    private DynamicObject copy(DynamicObject source, boolean clearPk) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    rowsCopy.add(copy(row, clearPk));
                }
                value = rowsCopy;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            } else if (value instanceof DynamicObject) {
                value = copy((DynamicObject) value, false);
            }
            copy.getValues().put(entry.getKey(), value);
        }
        if (clearPk) {
            copy.getValues().remove("id");
        }
        return copy;
    }
}

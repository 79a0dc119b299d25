// Stand-in for the platform: a data object whose values are kept by property name (ignoring case).
// Typed getters give the property's default when a value is unset; a base-data property holds the
// referenced object, may be set with an id, and "<name>_id" reads or sets that id.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.DataStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return type.getProperty("id") == null ? null : get("id");
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        return property;
    }

    private static boolean isIdAlias(DynamicObjectType type, String name) {
        return type.getProperty(name) == null && name.toLowerCase().endsWith("_id")
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp;
    }

    public Object get(String name) {
        if (isIdAlias(type, name)) {
            DynamicObject ref = (DynamicObject) get(name.substring(0, name.length() - 3));
            return ref == null ? null : ref.getPkValue();
        }
        DynamicProperty property = property(name);
        String key = property.getName().toLowerCase();
        Object value = values.get(key);
        if (value == null && property instanceof EntryProp) {
            value = new DynamicObjectCollection(((EntryProp) property).getItemType(), this);
            values.put(key, value);
        }
        return value == null ? property.getDefaultValue() : value;
    }

    public void set(String name, Object value) {
        if (isIdAlias(type, name)) {
            name = name.substring(0, name.length() - 3);
        }
        DynamicProperty property = property(name);
        if (property instanceof BasedataProp) {
            if (value != null && !(value instanceof DynamicObject)) {
                value = DataStore.reference(((BasedataProp) property).getBaseEntityId(), value);
            }
        } else if (property instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) property).getItemType(), this);
            if (value != null) {
                rows.addAll((DynamicObjectCollection) value);
            }
            value = rows;
        } else {
            value = property.convert(value);
        }
        values.put(property.getName().toLowerCase(), value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : new BigDecimal(value.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Number ? new Date(((Number) value).longValue()) : (Date) value;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The values that are set, by property name in lower case. */
    public Map<String, Object> getValues() {
        return values;
    }
}

// Stand-in for the platform: the main type of an entity, with its entries, fields and table.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    private String table;
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }

    /** A property of the header, else a field of any entry. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty property = getProperty(name);
        if (property == null) {
            for (IDataEntityProperty field : allFields.values()) {
                if (field.getName().equalsIgnoreCase(name)) {
                    return (DynamicProperty) field;
                }
            }
        }
        return property;
    }
}

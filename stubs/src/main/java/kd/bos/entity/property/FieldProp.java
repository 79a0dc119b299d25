// Stand-in for the platform: a simple field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {

    public FieldProp() {
    }

    public FieldProp(Object defaultValue) {
        super(null, defaultValue);
    }
}

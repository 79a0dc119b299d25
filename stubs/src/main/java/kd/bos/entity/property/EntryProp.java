// Stand-in for the platform: the property that holds the rows of an entry.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {

    private final EntryType itemType;

    public EntryProp(EntryType itemType) {
        super(itemType.getName(), null);
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }
}

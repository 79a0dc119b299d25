/*
 * Wraps one inventory level entry row and gives it back unchanged through getEntry; it adds no
 * logic.
 */
package kd.mpscmm.msplan.business.inventory;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 库存水位分录
 */
public class InvLevelEntry {

    private final DynamicObject entry;

    public InvLevelEntry(DynamicObject entry) {
        this.entry = entry;
    }

    public DynamicObject getEntry() {
        return entry;
    }
}

/*
 * Tests how PlanOrderHelper picks a drop configuration for an organization, reads batch-save
 * quantities and target bills from its rows, and keeps its choice in a page cache. The fixtures
 * are a root org with two children, one configuration for the root and two for the child. A second
 * test reads a custom menu parameter from a view's show parameter.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static kd.mpscmm.msplan.TestData.id;
import static kd.mpscmm.msplan.TestData.org;
import static kd.mpscmm.msplan.TestData.row;
import static kd.mpscmm.msplan.TestData.save;
import static kd.mpscmm.msplan.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.mpscmm.msplan.TestData;

class DropConfigureTest {

    /** A page cache as the platform hands it in. */
    static class PageCache implements IPageCache {
        /**
         * Backing store for the cache; a test hands one instance to several calls, so a later call
         * sees what an earlier one put.
         */
        final Map<String, String> values = new HashMap<>();

        public String get(String key) {
            return values.get(key);
        }

        public void put(String key, String value) {
            values.put(key, value);
        }
    }

    /**
     * Saves an enabled configuration with two rows of order type A for the same target: a
     * non-default row fixed at 5 and a default row carrying batchSaveQty. A lookup that returns
     * batchSaveQty therefore shows that the default row was chosen.
     */
    private static DynamicObject configure(DynamicObject org, String status, DynamicObject target, int batchSaveQty) {
        DynamicObject configure = TestData.create("msplan_dropconfigure", "createorg", org, "status", status, "enable", "1");
        row(configure, "entryentity", "ordertype", "A", "targetbill", target, "isdefault", false, "batchsaveqty", 5);
        row(configure, "entryentity", "ordertype", "A", "targetbill", target, "isdefault", true, "batchsaveqty", batchSaveQty);
        return save(configure);
    }

    @Test
    void configurationOfTheOrgElseTheSmallestIdAndItsSettings() {
        DynamicObject root = org(null);
        DynamicObject child = org(root);
        DynamicObject sibling = org(root);
        DynamicObject mftorder = saved("bos_billobject", "number", "pom_mftorder");
        DynamicObject rootConfigure = configure(root, "C", mftorder, 50);
        DynamicObject childConfigure = configure(child, "C", saved("bos_billobject", "number", "pur_apply"), 20);
        configure(child, "A", mftorder, 30);

        assertEquals(2, PlanOrderHelper.getDropConfigures(id(child)).size());
        // The sibling owns no configuration, so the expected result is the root's, the first one
        // saved.
        assertEquals(rootConfigure.getPkValue(), PlanOrderHelper.getDropConfigure(id(sibling), null).getPkValue());
        PageCache cache = new PageCache();
        DynamicObject own = PlanOrderHelper.getDropConfigure(id(child), cache);
        assertEquals(childConfigure.getPkValue(), own.getPkValue());
        // Both rows target pur_apply; 20 comes from the default row, not the 5 of the other row.
        assertEquals(20, PlanOrderHelper.getBatchSaveQty("pur_apply", own));
        assertEquals("pur_apply", PlanOrderHelper.getTargetEntityByorderType("A", own));
        assertNull(PlanOrderHelper.getTargetEntityByorderType("B", own));
        // No row of the child's configuration targets pom_mftorder, so the expected quantity is 0.
        assertEquals(0, PlanOrderHelper.getBatchSaveQty("pom_mftorder", own));

        // Index 1 is the default row. After the save, the cached lookup still yields the old 20,
        // while a lookup without cache reads the stored 99.
        childConfigure.getDynamicObjectCollection("entryentity").get(1).set("batchsaveqty", 99);
        save(childConfigure);
        assertEquals(20, PlanOrderHelper.getBatchSaveQty("pur_apply", PlanOrderHelper.getDropConfigure(id(child), cache)));
        assertEquals(99, PlanOrderHelper.getBatchSaveQty("pur_apply", PlanOrderHelper.getDropConfigure(id(child), null)));
    }

    @Test
    void menuParameterOfAView() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("menu", "drop");
        // The view is given as a lambda returning the show parameter; a missing key or a null view
        // yields an empty string, not null.
        assertEquals("drop", PlanOrderHelper.getMenuParams(() -> parameter, "menu"));
        assertEquals("", PlanOrderHelper.getMenuParams(() -> parameter, "other"));
        assertEquals("", PlanOrderHelper.getMenuParams(null, "menu"));
    }
}

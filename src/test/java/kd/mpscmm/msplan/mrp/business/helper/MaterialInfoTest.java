/*
 * Tests how PlanOrderHelper finds planning and production information for a material in an
 * organization. The lookup falls back from the organization's own record to inventory-level rows,
 * and then to the record of smallest id. Shared fixtures are saved once before all tests and read
 * through static fields. Plan records carry wastage formula B and inventory-level rows carry
 * formula A, so a result shows where it came from. Single, batch and cached lookups are checked,
 * along with the checks on auxiliary properties that affect planning.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static kd.mpscmm.msplan.TestData.id;
import static kd.mpscmm.msplan.TestData.org;
import static kd.mpscmm.msplan.TestData.row;
import static kd.mpscmm.msplan.TestData.save;
import static kd.mpscmm.msplan.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.TestData;

/**
 * Org root has children child (with a grandchild) and sibling. Plans of m1: by root and child; m2: two by root, and
 * the inventory level of child; m3: by root, and a phantom row of child's inventory level; m4: by root,
 * and a collaborative row; m5: nothing.
 */
class MaterialInfoTest {

    private static final String PLAN = "mpdm_materialplan";
    private static final String FIELDS = PlanOrderHelper.getMaterialPlanSelectFields();
    private static final String FABRICATED = MaterialAttrEnum.FABRICATEDPART.getValue();
    private static DynamicObject root;
    private static long child;
    private static long sibling;
    private static long grandchild;
    /**
     * Index 0 is never set and stays 0; materials m1 to m5 use indices 1 to 5.
     */
    private static long[] m = new long[6];
    /**
     * Plan ids by fixture name; plan() adds to it, including p0, which is added during a test.
     */
    private static Map<String, Long> plans = new HashMap<>();

    /**
     * Saves an audited, enabled plan with formula B, which tells it apart from rows built from an
     * inventory level.
     */
    private static void plan(String name, DynamicObject org, long material, String attr) {
        plans.put(name, id(saved(PLAN, "createorg", org, "masterid", material, "status", "C", "enable", "1",
                "materialattr", attr, "wastagerateformula", "B")));
    }

    /**
     * Each row is {org, material, attr, lead time, expiry date} and gets formula A; a null expiry
     * leaves the row without an end date.
     */
    private static void invLevel(DynamicObject org, Object[]... rows) {
        DynamicObject invLevel = TestData.create("msplan_invlevel", "createorg", org, "type", "A", "status", "C", "enable", "1");
        for (Object[] r : rows) {
            row(invLevel, "entryentity", "org", r[0], "material", r[1], "materialattr", r[2], "leadtime", r[3],
                    "wastagerateformula", "A", "expdate", r[4]);
        }
        save(invLevel);
    }

    @BeforeAll
    static void data() {
        // The tree is root with children child and sibling, and grandchild under child. Only root
        // is kept as an object, since plan() and invLevel() take the org object.
        root = org(null);
        DynamicObject childOrg = org(root);
        child = id(childOrg);
        sibling = id(org(root));
        grandchild = id(org(childOrg));
        for (int i = 1; i < m.length; i++) {
            m[i] = id(saved("bd_material", "number", "m" + i));
        }
        plan("p1", root, m[1], FABRICATED);
        plan("p2", childOrg, m[1], FABRICATED);
        plan("p3", root, m[2], FABRICATED);
        plan("p4", root, m[2], MaterialAttrEnum.PURCHASEDPART.getValue());
        plan("p5", root, m[3], FABRICATED);
        plan("p6", root, m[4], FABRICATED);
        // Root's inventory level holds two rows for sibling: m2 with lead time 9 and no expiry,
        // and m3 with lead time 4 expiring at today's comparison date.
        invLevel(root, new Object[] {sibling, m[2], FABRICATED, 9, null},
                new Object[] {sibling, m[3], FABRICATED, 4, PlanOrderHelper.getCompDate(new Date())});
        // Child's inventory level holds an m2 row that expired at the epoch with lead time 7, a
        // live m2 row with 5, a phantom m3 row and a collaborative m4 row.
        invLevel(childOrg, new Object[] {child, m[2], FABRICATED, 7, new Date(0)},
                new Object[] {child, m[2], FABRICATED, 5, null},
                new Object[] {child, m[3], MaterialAttrEnum.PHANTOMPART.getValue(), 1, null},
                new Object[] {child, m[4], MaterialAttrEnum.COLLABORATIVEPART.getValue(), 2, null});
    }

    private static Object pk(DynamicObject plan) {
        // Null-safe id, so a lookup that finds nothing compares equal to a null expected id.
        return plan == null ? null : plan.getPkValue();
    }

    @Test
    void planInfoOfTheOrgElseInventoryLevelElseSmallestId() {
        DropConfigureTest.PageCache cache = new DropConfigureTest.PageCache();
        // The child has its own m1 plan, p2; the sibling has none, so root's p1 is expected.
        assertEquals(plans.get("p2"), pk(PlanOrderHelper.getMaterialInfo(m[1], child, PLAN, FIELDS, cache)));
        assertEquals(plans.get("p1"), pk(PlanOrderHelper.getMaterialInfo(m[1], sibling, PLAN, FIELDS, null)));
        // The child has no m2 plan of its own but does have inventory-level rows. The expired row
        // with 7 is passed over, giving lead time 5 along with the row's formula A and material.
        DynamicObject fromInvLevel = PlanOrderHelper.getMaterialInfo(m[2], child, PLAN, FIELDS, null);
        assertEquals(5, fromInvLevel.getInt("fixedleadtime"));
        assertEquals(m[2], fromInvLevel.getLong("masterid_id"));
        assertEquals("A", fromInvLevel.getString("wastagerateformula"));
        // Sibling's m2 row lives in root's inventory level and gives 9.
        assertEquals(9, PlanOrderHelper.getMaterialInfo(m[2], sibling, PLAN, FIELDS, null).getInt("fixedleadtime"));
        // a row that expires today is still in effect today
        assertEquals(4, PlanOrderHelper.getMaterialInfo(m[3], sibling, PLAN, FIELDS, null).getInt("fixedleadtime"));
        // the grandchild finds no row in the inventory level of smallest id (root's)
        assertEquals(plans.get("p3"), pk(PlanOrderHelper.getMaterialInfo(m[2], grandchild, PLAN, FIELDS, null)));
        // No plan or row exists for m5, and material 0 finds nothing.
        assertNull(PlanOrderHelper.getMaterialInfo(m[5], child, PLAN, FIELDS, null));
        assertNull(PlanOrderHelper.getMaterialInfo(0L, child, PLAN, FIELDS, null));

        // p0 is a new m1 plan under an unrelated org. The cached lookup for the child still
        // returns the whole p2 record, with its formula and its masterid as an object.
        plan("p0", TestData.org(null), m[1], FABRICATED);
        DynamicObject cached = PlanOrderHelper.getMaterialInfo(m[1], child, PLAN, FIELDS, cache);
        assertEquals(plans.get("p2"), pk(cached));
        assertEquals("B", cached.getString("wastagerateformula"));
        assertEquals(m[1], cached.getDynamicObject("masterid").getPkValue());
    }

    @Test
    void phantomAndCollaborativeRowsOfTheInventoryLevel() {
        // The child's only m3 row is phantom, so root's plan p5 is expected instead of the row.
        assertEquals(plans.get("p5"), pk(PlanOrderHelper.getMaterialInfo(m[3], child, PLAN, FIELDS, null)));
        // With the last argument true, the collaborative m4 row is passed over in favour of root's
        // p6; with false, its lead time 2 is used.
        assertEquals(plans.get("p6"), pk(PlanOrderHelper.getMaterialInfo(m[4], child, PLAN, FIELDS, null, null, true)));
        assertEquals(2, PlanOrderHelper.getMaterialInfo(m[4], child, PLAN, FIELDS, null, null, false).getInt("fixedleadtime"));
        // A fabricated attribute matches the live m2 row; a purchased one matches no row and falls
        // back to root's purchased plan, p4.
        assertEquals(5, PlanOrderHelper.getMaterialInfo(m[2], child, PLAN, FIELDS, null, FABRICATED).getInt("fixedleadtime"));
        assertEquals(plans.get("p4"), pk(PlanOrderHelper.getMaterialInfo(m[2], child, PLAN, FIELDS, null,
                MaterialAttrEnum.PURCHASEDPART.getValue())));
        // getInvLevel reads only rows: m3 has only a phantom row and a new org has none, so both
        // give null.
        assertEquals(5, PlanOrderHelper.getInvLevel(m[2], child, "msplan_invlevel", null, true).getInt("fixedleadtime"));
        assertNull(PlanOrderHelper.getInvLevel(m[3], child, "msplan_invlevel", null, true));
        assertNull(PlanOrderHelper.getInvLevel(m[2], id(TestData.org(null)), "msplan_invlevel", null, true));
    }

    @Test
    void batchPlanInfoFallsBackForEveryMaterialTheInventoryLevelLacks() {
        Map<Object, DynamicObject> infos = PlanOrderHelper.getMaterialInfos(
                new ArrayList<>(Arrays.asList(m[1], m[2], m[3], m[4], m[5])), child, PLAN, FIELDS, true);
        assertEquals(plans.get("p2"), pk(infos.get(m[1])));
        assertEquals(5, infos.get(m[2]).getInt("fixedleadtime"));
        assertEquals(plans.get("p5"), pk(infos.get(m[3])));
        assertEquals(plans.get("p6"), pk(infos.get(m[4])));
        // m5 is kept as a key with a null value, while an empty input list gives null rather than
        // an empty map.
        assertTrue(infos.containsKey(m[5]) && infos.get(m[5]) == null);
        assertNull(PlanOrderHelper.getMaterialInfos(new ArrayList<>(), child, PLAN, FIELDS, true));
    }

    @Test
    void planInfoWithoutInventoryLevelAndExtraFilter() {
        // Without inventory levels, the child's m2 lookup falls back to root's plans and picks p3
        // of the two; an extra filter on the purchased attribute picks p4.
        assertEquals(plans.get("p3"), pk(PlanOrderHelper.getMaterialPlanInfo(m[2], child, PLAN, FIELDS, null)));
        assertEquals(plans.get("p4"), pk(PlanOrderHelper.getMaterialPlanInfo(m[2], child, PLAN, FIELDS,
                new QFilter("materialattr", "=", MaterialAttrEnum.PURCHASEDPART.getValue()))));
        assertNull(PlanOrderHelper.getMaterialPlanInfo(m[5], child, PLAN, FIELDS, null));
    }

    @Test
    void productionInfoOfTheOrgElseSmallestId() {
        String mft = "bd_materialmftinfo";
        // m1 has infos under root and under child; m2 has an enabled info under root and a later,
        // disabled one.
        long rootInfo = id(saved(mft, "createorg", root, "masterid", m[1], "status", "C", "enable", "1"));
        long childInfo = id(saved(mft, "createorg", child, "masterid", m[1], "status", "C", "enable", "1"));
        long rootInfo2 = id(saved(mft, "createorg", root, "masterid", m[2], "status", "C", "enable", "1"));
        saved(mft, "createorg", root, "masterid", m[2], "status", "C", "enable", "0");
        DropConfigureTest.PageCache cache = new DropConfigureTest.PageCache();
        // Two calls share a cache and both expect the child's own info.
        assertEquals(childInfo, PlanOrderHelper.getMaterialMftInfo(m[1], child, mft, "id", cache).getPkValue());
        assertEquals(childInfo, PlanOrderHelper.getMaterialMftInfo(m[1], child, mft, "id", cache).getPkValue());
        assertEquals(rootInfo, PlanOrderHelper.getMaterialMftInfo(m[1], sibling, mft, "id", null).getPkValue());
        List<Long> materials = new ArrayList<>(Arrays.asList(m[1], m[2], m[5]));
        // The batch form is expected to remove from materials each one found under the child
        // itself. From [m1, m2, m5], m1 is removed, leaving [m2, m5]; m2 falls back to root's
        // enabled info and m5 maps to null.
        Map<Object, DynamicObject> infos = PlanOrderHelper.getMaterialMftInfos(materials, child, mft, "id");
        assertEquals(childInfo, infos.get(m[1]).getPkValue());
        assertEquals(rootInfo2, infos.get(m[2]).getPkValue());
        assertNull(infos.get(m[5]));
        assertEquals(Arrays.asList(m[2], m[5]), materials);
        Map<Object, Set<Object>> orgMaterials = new HashMap<>();
        orgMaterials.put(child, new HashSet<>(Arrays.asList(m[1], m[2])));
        // Keys are the material id, then &&, then the org id. m1 gives the child's info, m2 gives
        // root's, and only these two keys exist.
        Map<String, Long> ids = PlanOrderHelper.getMaterialmftInfos(orgMaterials);
        assertEquals(childInfo, ids.get(m[1] + "&&" + child));
        assertEquals(rootInfo2, ids.get(m[2] + "&&" + child));
        assertEquals(2, ids.size());
    }

    @Test
    void auxiliaryPropertiesThatAffectPlanning() {
        // Color affects planning and size does not, so only f_color is expected in the required
        // list.
        DynamicObject color = saved("bd_auxproperty", "flexfield", "f_color");
        DynamicObject size = saved("bd_auxproperty", "flexfield", "f_size");
        DynamicObject material = TestData.create("bd_material", "isuseauxpty", true);
        row(material, "auxptyentry", "auxpty", color, "isaffectplan", true);
        row(material, "auxptyentry", "auxpty", size, "isaffectplan", false);
        save(material);
        assertEquals(Collections.singletonList("f_color"), PlanOrderHelper.getAuxptyEntryMust(material));
        // With no value, or with a value that gives only f_size, the check is expected to be true;
        // a value that gives f_color makes it false.
        assertTrue(PlanOrderHelper.dealAuxptyEntry(material, null));
        assertFalse(PlanOrderHelper.dealAuxptyEntry(material, saved("bd_flexvalue", "value", "{\"f_color\":\"red\"}")));
        assertTrue(PlanOrderHelper.dealAuxptyEntry(material, saved("bd_flexvalue", "value", "{\"f_size\":\"L\"}")));
        // Turning off aux properties in memory, without a save, makes the check false and the
        // required list empty.
        material.set("isuseauxpty", false);
        assertFalse(PlanOrderHelper.dealAuxptyEntry(material, null));
        assertTrue(PlanOrderHelper.getAuxptyEntryMust(material).isEmpty());
    }
}

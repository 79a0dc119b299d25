/*
 * Tests PlanOrderHelper's BOM expansion and quantity formulas on one fixture built once before all
 * tests: a three-level BOM tree for material P, one org without a calendar, and a plan record that
 * gives A wastage formula B. Plan orders are created unsaved. Quantities are compared either as
 * exact BigDecimals, where scale matters, or as stripped text through column and strip. Calls that
 * take a dates map read the parent BOM's date under its id and write each row's date, shifted by
 * its lead time in plain days, under the row id.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static kd.mpscmm.msplan.TestData.id;
import static kd.mpscmm.msplan.TestData.org;
import static kd.mpscmm.msplan.TestData.row;
import static kd.mpscmm.msplan.TestData.save;
import static kd.mpscmm.msplan.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.TestData;

/**
 * BOM of P: A (1/4, purchased, 2 days), C (ladder 0-10: 2/1 + 1, 11-100: 3/1), B (2/1, jump level,
 * 1 day), and an expired entry; B's BOM: D (3/2, jump level) and E (5/1, qty type B); D's BOM: K (ladder
 * 0-30: 2/1, 30-100: 5/1). The org has no calendar.
 */
class BomExpansionTest {

    private static final String BOM = "pdm_mftbom";
    private static DynamicObject org;
    /**
     * Static fixture shared by all tests; material[i] is the material whose number is the i-th
     * letter of PACBDEK.
     */
    private static DynamicObject[] material = new DynamicObject[7];
    private static long bom;
    private static long childBom;

    /**
     * Parses the day as midnight in the JVM default zone.
     */
    static Date day(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(day);
    }

    /**
     * Adds an entry row whose unit is a newly saved unit with the given precision. from and to
     * bound its valid dates, and the tests treat both as inclusive.
     */
    private static DynamicObject entry(DynamicObject bom, int material, String qtyType, int num, int den, int precision,
                                       String from, String to) throws Exception {
        return row(bom, "entry", "entrymaterial", BomExpansionTest.material[material], "entryqtytype", qtyType,
                "entryqtynumerator", num, "entryqtydenominator", den, "entryvaliddate", day(from), "entryinvaliddate", day(to),
                "entryunit", saved("bd_unit", "precision", precision));
    }

    @BeforeAll
    static void boms() throws Exception {
        org = org(null);
        for (int i = 0; i < material.length; i++) {
            // One letter per index gives index 0 P, 1 A, 2 C, 3 B, 4 D, 5 E and 6 K.
            material[i] = saved("bd_material", "number", "PACBDEK".substring(i, i + 1));
        }
        // Only A gets a plan record, so A alone has a wastage formula.
        saved("mpdm_materialplan", "createorg", org, "masterid", material[1], "status", "C", "enable", "1",
                "wastagerateformula", "B");
        DynamicObject parent = TestData.create(BOM, "material", material[0], "createorg", org, "status", "C", "enable", "1");
        TestData.fill(entry(parent, 1, "A", 1, 4, 2, "2026-01-01", "2026-12-31"), "entrymaterialattr",
                MaterialAttrEnum.PURCHASEDPART.getValue(), "entryleadtime", 2, "entryscraprate", "0.1");
        // C is valid only in June 2026 and its unit has precision 0, so its quantities are whole
        // numbers.
        DynamicObject ladder = entry(parent, 2, "C", 1, 1, 0, "2026-06-01", "2026-06-30");
        row(ladder, "qtyentry", "qtyentrybatchstartqty", 0, "qtyentrybatchendqty", 10, "qtyentryqtynumerator", 2,
                "qtyentryqtydenominator", 1, "qtyentryfixscrap", 1);
        row(ladder, "qtyentry", "qtyentrybatchstartqty", 11, "qtyentrybatchendqty", 100, "qtyentryqtynumerator", 3,
                "qtyentryqtydenominator", 1, "qtyentryfixscrap", 0);
        TestData.fill(entry(parent, 3, "A", 2, 1, 2, "2026-01-01", "2026-12-31"), "entryisjumplevel", true,
                "entryleadtime", 1);
        // This entry is valid only in the first half of 2025, so every expansion in 2026 skips it.
        entry(parent, 4, "A", 1, 1, 2, "2025-01-01", "2025-06-30");
        bom = id(save(parent));
        // The child BOM is B's, and its D entry is jump level, so expansion goes on into the
        // grandchild BOM, which is D's.
        DynamicObject child = TestData.create(BOM, "material", material[3], "createorg", org, "status", "C", "enable", "1",
                "version", 77L);
        TestData.fill(entry(child, 4, "A", 3, 2, 2, "2026-01-01", "2026-12-31"), "entryisjumplevel", true);
        entry(child, 5, "B", 5, 1, 2, "2026-01-01", "2026-12-31");
        childBom = id(save(child));
        DynamicObject grandchild = TestData.create(BOM, "material", material[4], "createorg", org, "status", "C",
                "enable", "1", "version", 78L);
        DynamicObject k = entry(grandchild, 6, "C", 1, 1, 2, "2026-01-01", "2026-12-31");
        row(k, "qtyentry", "qtyentrybatchstartqty", 0, "qtyentrybatchendqty", 30, "qtyentryqtynumerator", 2,
                "qtyentryqtydenominator", 1);
        row(k, "qtyentry", "qtyentrybatchstartqty", 30, "qtyentrybatchendqty", 100, "qtyentryqtynumerator", 5,
                "qtyentryqtydenominator", 1);
        save(grandchild);
    }

    /**
     * Creates an unsaved plan order for P with the given quantity, unfolding on 2026-06-01 with
     * configured code 55.
     */
    private static DynamicObject planOrder(int qty) throws Exception {
        return TestData.create("mrp_planorder", "material", material[0], "bom", bom, "unfoldbomdate", day("2026-06-01"),
                "orderqty", qty, "org", org, "configuredcode", 55L);
    }

    /**
     * Strips trailing zeros from BigDecimals and renders plain text, so 2.00 and 2 both read "2".
     */
    private static List<Object> column(List<DynamicObject> rows, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object value = row.get(field);
            values.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
        }
        return values;
    }

    private static List<Object> list(Object... values) {
        return java.util.Arrays.asList(values);
    }

    /**
     * Expands an order of 8 with a base date of June 10. The 2025 entry is dropped, and C takes
     * the 0-10 ladder's 2/1. A is due two lead days later on the 12th, B one day later on the
     * 11th, and C on the 10th. A's standard of 8 × 1/4 = 2.00 grows to 2.20 through formula B and
     * scrap rate 0.1. C has precision 0 and no plan record, so its demand is the bare 8 × 2 = 16
     * even though its ladder row has fixed scrap 1. B's standard is 8 × 2 = 16.00.
     */
    @Test
    void entriesOfThePlanOrdersBomWithDatesAndQuantities() throws Exception {
        Map<String, Date> dates = new HashMap<>();
        Map<Long, BigDecimal> standQty = new HashMap<>();
        Map<Long, BigDecimal> requireQty = new HashMap<>();
        Tuple<Long, List<DynamicObject>> result = PlanOrderHelper.getBomAndChildEntryInfo(planOrder(8), id(org), dates,
                day("2026-06-10"), standQty, requireQty);
        assertEquals(bom, result.getItem1());
        List<DynamicObject> rows = result.getItem2();
        assertEquals(list(id(material[1]), id(material[2]), id(material[3])), column(rows, "entry.entrymaterialid"));
        assertEquals(list("1", "2", "2"), column(rows, "entry.entryqtynumerator"));
        assertEquals(list(55L, 55L, 55L), column(rows, "entry.entryconfiguredcode"));
        assertEquals(day("2026-06-12"), dates.get(rows.get(0).get("entry.id").toString()));
        assertEquals(day("2026-06-10"), dates.get(rows.get(1).get("entry.id").toString()));
        assertEquals(day("2026-06-11"), dates.get(rows.get(2).get("entry.id").toString()));
        assertEquals(new BigDecimal("2.00"), standQty.get(rows.get(0).getLong("entry.id")));
        assertEquals(new BigDecimal("2.20"), requireQty.get(rows.get(0).getLong("entry.id")));
        assertEquals(new BigDecimal("16"), requireQty.get(rows.get(1).getLong("entry.id")));
        assertEquals(new BigDecimal("16.00"), standQty.get(rows.get(2).getLong("entry.id")));

        DynamicObject bomInfo = BusinessDataServiceHelper.loadSingleFromCache(bom, BOM);
        // The second call reads its base date, June 20, from the map under the BOM id. An order of
        // 20 takes C's 11-100 ladder with numerator 3, and A moves to the 22nd. A null BOM gives
        // null, not an empty list.
        dates.clear();
        dates.put(String.valueOf(bom), day("2026-06-20"));
        List<DynamicObject> given = PlanOrderHelper.getBomChildEntryInfo(bomInfo, planOrder(20), null, null, id(org), dates,
                standQty, requireQty);
        assertEquals(list("1", "3", "2"), column(given, "entry.entryqtynumerator"));
        assertEquals(day("2026-06-22"), dates.get(given.get(0).get("entry.id").toString()));
        assertNull(PlanOrderHelper.getBomChildEntryInfo(null, planOrder(8), null, null, id(org), dates, standQty, requireQty));
    }

    /**
     * Expanding with a base date of June 10 follows jump-level entries: B's children E and D come
     * after B, then D's child K. D becomes 2 × 3/2 = 6/2 per P, E's type B keeps 5/1 unscaled, and
     * K scales by D to 12/2. Only C keeps a fixed scrap, 1. B's BOM gets B's date, the 11th, under
     * its id, and D, which has no lead time, is due the same day.
     */
    @Test
    void expansionAtADateWithLaddersAndJumpLevel() throws Exception {
        DynamicObject bomInfo = BusinessDataServiceHelper.loadSingleFromCache(bom, BOM);
        Map<String, Date> dates = new HashMap<>();
        dates.put(String.valueOf(bom), day("2026-06-10"));
        List<DynamicObject> rows = PlanOrderHelper.getBomChildEntryInfo(bomInfo, new BigDecimal(8), day("2026-06-01"),
                id(org), dates);
        List<Object> materials = new ArrayList<>();
        for (DynamicObject row : rows) {
            materials.add(row.getDynamicObject("entrymaterial").getString("number"));
        }
        // D's quantity is 8 * 2 * 3/2 = 24, so K takes the 0-30 ladder: 2/1 * D's 6/2
        assertEquals(list("A", "C", "B", "E", "D", "K"), materials);
        assertEquals(list("1", "2", "2", "5", "6", "12"), column(rows, "entryqtynumerator"));
        assertEquals(list("4", "1", "1", "1", "2", "2"), column(rows, "entryqtydenominator"));
        assertEquals(list("0", "1", "0", "0", "0", "0"), column(rows, "entryfixscrap"));
        assertEquals(day("2026-06-12"), dates.get(rows.get(0).getPkValue().toString()));
        assertEquals(day("2026-06-11"), dates.get(String.valueOf(childBom)));
        assertEquals(day("2026-06-11"), dates.get(rows.get(4).getPkValue().toString()));
        // The passed BOM object ends up with three of its four entries, so the expired entry is
        // gone from it. The next check therefore loads the BOM again.
        assertEquals(3, bomInfo.getDynamicObjectCollection("entry").size());

        DynamicObject late = BusinessDataServiceHelper.loadSingleFromCache(bom, BOM);
        // On the last day of 2026, C's June range has passed, so B's 2 follows A's 1 for an order
        // of 11.
        assertEquals(list("1", "2"), column(PlanOrderHelper.getBomChildEntryInfo(late, new BigDecimal(11),
                day("2026-12-31"), id(org), dates), "entryqtynumerator").subList(0, 2));
        assertNull(PlanOrderHelper.getBomChildEntryInfo(null, BigDecimal.ONE, new Date(), id(org), dates));
    }

    /**
     * On C's last valid day, 10, 11 and 100 sit on ladder bounds, which are inclusive. 101 matches
     * no row, so C falls back to its own 1/1.
     */
    @Test
    void ladderRangesIncludeBothEnds() throws Exception {
        for (int[] qtyAndNumerator : new int[][] {{10, 2}, {11, 3}, {100, 3}, {101, 1}}) {
            DynamicObject bomInfo = BusinessDataServiceHelper.loadSingleFromCache(bom, BOM);
            Map<String, Date> dates = new HashMap<>();
            dates.put(String.valueOf(bom), day("2026-06-10"));
            List<DynamicObject> rows = PlanOrderHelper.getBomChildEntryInfo(bomInfo, new BigDecimal(qtyAndNumerator[0]),
                    day("2026-06-30"), id(org), dates);
            assertEquals(String.valueOf(qtyAndNumerator[1]), column(rows, "entryqtynumerator").get(1));
        }
    }

    /**
     * Standard quantity for 10 at 3/4: types A and C give 10 × 3/4 = 7.50, type B ignores the
     * order quantity and gives 0.75, and an unknown type gives zero. At precision 0, 1/2 = 0.5
     * becomes 1 by default and 0 with the DOWN ordinal overload. Demand for 100 with rate 0.2 and
     * fixed scrap 2: formula A gives 100 / 0.8 + 2 = 127, formula B gives 100 × 1.2 + 2 = 122, and
     * false skips the loss. 20 / 0.6 = 33.33 cut DOWN to one place gives 33.3.
     */
    @Test
    void standardAndDemandQuantity() {
        BigDecimal ten = BigDecimal.TEN;
        assertEquals(new BigDecimal("7.50"), PlanOrderHelper.calculateStandQty(2, "A", BigDecimal.ONE, ten, new BigDecimal(3), new BigDecimal(4)));
        assertEquals(new BigDecimal("7.50"), PlanOrderHelper.calculateStandQty(2, "C", BigDecimal.ONE, ten, new BigDecimal(3), new BigDecimal(4)));
        assertEquals(new BigDecimal("0.75"), PlanOrderHelper.calculateStandQty(2, "B", BigDecimal.ONE, ten, new BigDecimal(3), new BigDecimal(4)));
        assertEquals(BigDecimal.ZERO, PlanOrderHelper.calculateStandQty(2, "X", BigDecimal.ONE, ten, new BigDecimal(3), new BigDecimal(4)));
        assertEquals(new BigDecimal("1"), PlanOrderHelper.calculateStandQty(0, "B", BigDecimal.ONE, ten, BigDecimal.ONE, new BigDecimal(2)));
        assertEquals(new BigDecimal("0"), PlanOrderHelper.calculateStandQty(0, RoundingMode.DOWN.ordinal(), "B", BigDecimal.ONE, ten, BigDecimal.ONE, new BigDecimal(2)));
        BigDecimal hundred = new BigDecimal(100);
        BigDecimal rate = new BigDecimal("0.2");
        BigDecimal fix = new BigDecimal(2);
        assertEquals(new BigDecimal("127.00"), PlanOrderHelper.calculateDemadQty("A", 2, true, hundred, rate, fix));
        assertEquals(new BigDecimal("122.00"), PlanOrderHelper.calculateDemadQty("B", 2, true, hundred, rate, fix));
        assertEquals(new BigDecimal("100.00"), PlanOrderHelper.calculateDemadQty("A", 2, false, hundred, rate, fix));
        assertEquals(new BigDecimal("33.3"), PlanOrderHelper.calculateDemadQty("A", 1, RoundingMode.DOWN.ordinal(), true,
                new BigDecimal(20), new BigDecimal("0.4"), BigDecimal.ZERO));
    }

    /**
     * Adds a plan order entry with type A, usage 1/4, precision 2, formula A, scrap rate 0.2 and
     * fixed scrap 1. fieldValues then override or add fields.
     */
    private static DynamicObject planOrderEntry(DynamicObject planOrder, Object... fieldValues) {
        return TestData.fill(row(planOrder, "entryentity", "entryqtytype", "A", "entryqtynumerator", 1, "entryqtydenominator", 4,
                "entryunit", saved("bd_unit", "precision", 2), "wastagerateformula", "A", "entryscraprate", "0.2",
                "entryfixscrap", 1), fieldValues);
    }

    /**
     * The order quantity changes from 10 to 20: standard 20 × 1/4 = 5, demand 5 / 0.8 + 1 = 7.25,
     * loss 7.25 − 5 = 2.25. With a replace plan, the standard scales the old entry's 20 by 15 / 10
     * to 30. With replacement materials, the demand becomes 0 and the loss 0 − 5 = −5.
     */
    @Test
    void entryQuantitiesForANewOrderQuantity() throws Exception {
        DynamicObject planOrder = planOrder(10);
        DynamicObject entry = planOrderEntry(planOrder);
        PlanOrderHelper.recalCulationQty(entry, planOrder, null, 0, new BigDecimal(20), BigDecimal.TEN);
        assertEquals(list("5", "7.25", "2.25"), list(strip(entry, "entrystandqty"), strip(entry, "entryrequireqty"),
                strip(entry, "entrylossqty")));

        DynamicObject old = planOrderEntry(planOrder, "entrystandqty", 20);
        DynamicObject replaced = planOrderEntry(planOrder, "entryreplaceplan", 3L);
        PlanOrderHelper.recalCulationQty(replaced, planOrder, old, 0, new BigDecimal(15), BigDecimal.TEN);
        assertEquals("30", strip(replaced, "entrystandqty"));
        DynamicObject substituted = planOrderEntry(planOrder, "entryrepmaterials", "X", "entryrepqty", 1);
        PlanOrderHelper.recalCulationQty(substituted, planOrder, null, 0, new BigDecimal(20), BigDecimal.TEN);
        assertEquals(list("0", "-5"), list(strip(substituted, "entryrequireqty"), strip(substituted, "entrylossqty")));
    }

    private static String strip(DynamicObject row, String field) {
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /**
     * Each entry's drop share is its demand × 4 / 10, so 7.25 gives 2.9 and 3 gives 1.2. With an
     * order quantity of 0, both shares are 0 rather than a division error. A co-product's total is
     * its per-unit quantity × 15, so 2 gives 30 and 0.5 gives 7.5.
     */
    @Test
    void dropShareOfRequirementsAndCoProducts() throws Exception {
        DynamicObject planOrder = planOrder(10);
        planOrderEntry(planOrder, "entryrequireqty", "7.25");
        row(planOrder, "entryentity", "entryrequireqty", 3);
        PlanOrderHelper.dealDropRequireqty(planOrder, new BigDecimal(4));
        assertEquals(list("2.9", "1.2"), column(planOrder.getDynamicObjectCollection("entryentity"), "entrydroprequireqty"));
        planOrder.set("orderqty", 0);
        PlanOrderHelper.dealDropRequireqty(planOrder, new BigDecimal(4));
        assertEquals(list("0", "0"), column(planOrder.getDynamicObjectCollection("entryentity"), "entrydroprequireqty"));

        row(planOrder, "copentry", "copentryqty", 2);
        row(planOrder, "copentry", "copentryqty", "0.5");
        PlanOrderHelper.recalCulationCopentrysQty(planOrder.getDynamicObjectCollection("copentry"), new BigDecimal(15));
        assertEquals(list("30", "7.5"), column(planOrder.getDynamicObjectCollection("copentry"), "copentryallqty"));
    }
}

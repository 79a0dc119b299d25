/*
 * Tests BOTPHelper on the convert rules set up for mrp_planorder to test_apply: loading enabled
 * rules in order, dropping rules by order type, and grouping bill ids under the first rule whose
 * filter they meet. The rule and meets helpers build a one-rule filter from rows of field, compare
 * code, logic and values. They report whether a saved order passes that filter, which the last two
 * tests use to check compare codes and how rows join.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static kd.mpscmm.msplan.TestData.id;
import static kd.mpscmm.msplan.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

class BOTPHelperTest {

    private static List<String> ids(List<ConvertRuleElement> rules) {
        List<String> ids = new ArrayList<>();
        for (ConvertRuleElement rule : rules) {
            ids.add(rule.getId());
        }
        return ids;
    }

    private static long order(Object... fieldValues) {
        return id(saved("mrp_planorder", fieldValues));
    }

    @Test
    void enabledRulesInOrderOnlyWhenAPushIsConfigured() {
        // getRules and loadRules give the same ids in the same order. A target with no configured
        // push yields null rather than an empty list.
        assertEquals(Arrays.asList("t_lock", "t_typeB", "t_twice", "t_all"), ids(BOTPHelper.getRules("mrp_planorder", "test_apply")));
        assertEquals(ids(BOTPHelper.loadRules("mrp_planorder", "test_apply")), ids(BOTPHelper.getRules("mrp_planorder", "test_apply")));
        assertTrue(ids(BOTPHelper.getRules("mrp_planorder", "pom_mftorder")).contains("mrp_planorder_pom_mftorder"));
        assertNull(BOTPHelper.getRules("mrp_planorder", "unknown_bill"));
    }

    @Test
    void rulesOfAnOrderTypeAreKeptEvenWhenTwoRowsDiffer() {
        List<ConvertRuleElement> rules = BOTPHelper.getRules("mrp_planorder", "test_apply");
        // t_twice is dropped for both types and t_typeB only for A, while t_lock and t_all stay
        // for both. A null list passes through as null.
        assertEquals(Arrays.asList("t_lock", "t_all"), ids(BOTPHelper.excludeConvertRuleByOrdertype(rules, "A")));
        assertEquals(Arrays.asList("t_lock", "t_typeB", "t_all"),
                ids(BOTPHelper.excludeConvertRuleByOrdertype(BOTPHelper.getRules("mrp_planorder", "test_apply"), "B")));
        assertNull(BOTPHelper.excludeConvertRuleByOrdertype(null, "A"));
    }

    @Test
    void billsGoUnderTheFirstRuleTheyMeet() {
        long typeB = order("ordertype", "B", "materiallock", true);
        long locked = order("ordertype", "A", "materiallock", true, "material", saved("bd_material", "number", "M-1"));
        long plain = order("ordertype", "A");
        long otherMaterial = order("ordertype", "A", "materiallock", true, "material", saved("bd_material", "number", "X-1"));
        // ids must be mutable, because excludeConvertRule removes each id it places. The unknown
        // id -1 meets no rule and is the only one left.
        List<Long> ids = new ArrayList<>(Arrays.asList(typeB, locked, plain, otherMaterial, -1L));
        List<ConvertRuleElement> rules = BOTPHelper.getRules("mrp_planorder", "test_apply");
        Map<ConvertRuleElement, Set<Long>> groups = BOTPHelper.excludeConvertRule(rules, ids, "mrp_planorder");
        // typeB is locked too but lands under t_typeB, and otherMaterial is locked but, with
        // material X-1, lands under t_all. So t_lock takes only the M-1 order.
        assertEquals(set(locked), groups.get(rules.get(0)));
        assertEquals(set(typeB), groups.get(rules.get(1)));
        assertEquals(set(plain, otherMaterial), groups.get(rules.get(3)));
        // t_twice receives no bill and gets no key at all, so the map holds three rules.
        assertEquals(3, groups.size());
        assertEquals(Collections.singletonList(-1L), ids);
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /** A rule with rows of field, compare code, logic and values. */
    private static ConvertRuleElement rule(Object[]... rows) {
        // In each row array, indexes 0 to 2 give field, compare code and logic, and every later
        // element is one filter value.
        List<SimpleFilterRow> filterRows = new ArrayList<>();
        for (Object[] row : rows) {
            List<FilterValue> values = new ArrayList<>();
            for (int i = 3; i < row.length; i++) {
                values.add(new FilterValue(row[i]));
            }
            filterRows.add(new SimpleFilterRow((String) row[0], (String) row[1], values, (String) row[2]));
        }
        return new ConvertRuleElement("r", "mrp_planorder", "test_apply", true, new CRCondition(new FilterCondition(filterRows)), null);
    }

    private static boolean meets(long order, Object[]... rows) {
        List<Long> ids = new ArrayList<>(Collections.singletonList(order));
        // A non-empty map means the single order was placed under the rule, that is, it met the
        // filter.
        return !BOTPHelper.excludeConvertRule(Collections.singletonList(rule(rows)), ids, "mrp_planorder").isEmpty();
    }

    /**
     * The order is fixed with known field values, and each line pairs one compare code and its
     * values with one field. tracknumber is never set on the order, the boolean materiallock false
     * is met by the text "0", and code 999 fails even with the exact bill number.
     */
    @Test
    void eachCompareCode() {
        long order = order("billno", "PO-001", "ordertype", "A", "schedule", "late", "materiallock", false);
        assertTrue(meets(order, new Object[] {"ordertype", "67", "0", "B", "A"}));
        assertTrue(!meets(order, new Object[] {"ordertype", "105", "0", "B"}));
        assertTrue(meets(order, new Object[] {"ordertype", "83", "0", "B", "C"}));
        assertTrue(!meets(order, new Object[] {"ordertype", "34", "0", "B", "A"}));
        assertTrue(meets(order, new Object[] {"schedule", "9", "0", ""}));
        assertTrue(!meets(order, new Object[] {"schedule", "37", "0", ""}));
        assertTrue(meets(order, new Object[] {"tracknumber", "1103", "0", ""}));
        assertTrue(meets(order, new Object[] {"billno", "60", "0", "PO-"}));
        assertTrue(!meets(order, new Object[] {"billno", "211", "0", "PO-"}));
        assertTrue(meets(order, new Object[] {"billno", "211", "0", "001"}));
        assertTrue(meets(order, new Object[] {"materiallock", "67", "0", "0"}));
        assertTrue(!meets(order, new Object[] {"billno", "999", "0", "PO-001"}));
    }

    /**
     * Rows join left to right, and each running result meets the next row through the earlier
     * row's logic. True with "1" then false stays true; false with "0" then true stays false;
     * false with "1" then true becomes true; true with "0", then false with "0", then true ends
     * false. No rows means no match.
     */
    @Test
    void rowsFoldLeftToRightWithThePreviousRowsLogic() {
        long order = order("ordertype", "A");
        Object[] yes = {"ordertype", "67", "1", "A"};
        Object[] no = {"ordertype", "67", "0", "B"};
        Object[] noThenOr = {"ordertype", "67", "1", "B"};
        assertTrue(meets(order, yes, no, yes));
        assertTrue(meets(order, yes, no) && !meets(order, no, yes));
        assertTrue(meets(order, noThenOr, yes));
        assertTrue(!meets(order, new Object[] {"ordertype", "67", "0", "A"}, no, yes));
        assertTrue(!meets(order, new Object[0][]));
    }
}

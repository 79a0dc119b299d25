/*
 * Checks how PlanOrderHelper drops plan orders, pushes them by a conversion rule into
 * manufacturing orders and saves those targets. Each scenario creates orders through the
 * DropPlanOrderTest and TestData helpers and then builds a Drop. A Drop runs dropPlanOrder,
 * reloads the orders and calls push, in that order; where a scenario needs it, Drop.save then runs
 * saveTargetOrder. The quantity map and the drop-log map are shared by all three calls, so a
 * target must be saved through the same Drop that pushed it. The assertions follow the results
 * into target quantities, source links, push flags, drop status, schedule text and error logs, for
 * successes and for each kind of failure.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static kd.mpscmm.msplan.TestData.id;
import static kd.mpscmm.msplan.TestData.row;
import static kd.mpscmm.msplan.TestData.save;
import static kd.mpscmm.msplan.mrp.business.helper.DropPlanOrderTest.ORDER;
import static kd.mpscmm.msplan.mrp.business.helper.DropPlanOrderTest.load;
import static kd.mpscmm.msplan.mrp.business.helper.DropPlanOrderTest.logs;
import static kd.mpscmm.msplan.mrp.business.helper.DropPlanOrderTest.order;
import static kd.mpscmm.msplan.mrp.business.helper.DropPlanOrderTest.qty;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.common.entity.planorder.PushOrderResult;

class PushPlanOrderTest {

    /**
     * Entity key of the push target; the drop log of a saved order must name it under
     * "targetorder".
     */
    private static final String TARGET = "pom_mftorder";
    /**
     * Id of the conversion rule that most scenarios push by; its source-load field is expected to
     * be entry.srcbillid.
     */
    private static final String RULE = "mrp_planorder_pom_mftorder";
    /**
     * Metadata of the plan-order entity, looked up once and handed to both push and
     * saveTargetOrder.
     */
    private static final MainEntityType TYPE = MetadataServiceHelper.getDataEntityType(ORDER);

    /** Drops the orders (with the given quantities) and pushes them by the rule; the steps share the maps. */
    private static class Drop {
        /**
         * Quantities to drop, by order id. With an empty map the first scenario's target takes
         * quantity 10, while an entry such as qty(partly, 3) overrides the order's own quantity.
         */
        final Map<Long, BigDecimal> qtyMap;
        /**
         * Starts empty and is passed to dropPlanOrder, push and saveTargetOrder as the same map
         * object, so all three steps write into one log map.
         */
        final Map<Long, Map<String, Object>> dropLogMap = new HashMap<>();
        final DynamicObject[] orders;
        final PushOrderResult pushed;

        Drop(String rule, Map<Long, BigDecimal> qtyMap, Long... ids) {
            this.qtyMap = qtyMap;
            // Only the ids returned by getPlanOrderIds are handed to push, not the full id list.
            PushOrderResult dropped = PlanOrderHelper.dropPlanOrder(Arrays.asList(ids), ORDER,
                    PlanOrderHelper.getPlanOrderSelectFields(), qtyMap, dropLogMap, TARGET);
            // Loads every given id, whether or not it was dropped; these same objects later go to
            // saveTargetOrder as the source orders.
            orders = BusinessDataServiceHelper.load(ORDER, "id", new QFilter("id", "in", ids).toArray());
            pushed = PlanOrderHelper.push(ORDER, TARGET, dropped.getPlanOrderIds(), orders, qtyMap, dropLogMap, rule, TYPE);
        }

        /**
         * Indexes the pushed targets by primary key for saveTargetOrder. The operation name
         * chooses what is run: "save" succeeds, while "submit" is expected to yield "Unknown
         * operation submit".
         */
        PushOrderResult save(String operation, String sourceLoadField) {
            Map<Object, DynamicObject> targetMap = new HashMap<>();
            for (DynamicObject target : pushed.getTargetOrders()) {
                targetMap.put(target.getPkValue(), target);
            }
            return PlanOrderHelper.saveTargetOrder(orders, TARGET, pushed.getTargetOrders().toArray(new DynamicObject[0]),
                    targetMap, qtyMap, dropLogMap, new Date(), sourceLoadField, TYPE, operation);
        }
    }

    /**
     * Scans the rules BOTPHelper finds from plan orders to TARGET and returns the one with this
     * id, or null when none matches.
     */
    private static ConvertRuleElement rule(String id) {
        for (ConvertRuleElement rule : BOTPHelper.getRules(ORDER, TARGET)) {
            if (rule.getId().equals(id)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Two orders pushed together give two targets. Saving links each target back to its source and
     * marks the order as pushed with drop status D.
     */
    @Test
    void droppedOrdersBecomeSavedLinkedTargetsWithSuccessLogs() {
        long a = order("P-1", "C", "A", 0);
        long b = order("P-2", "C", "A", 0);
        assertFalse(BOTPHelper.isPush(ORDER, a));
        Drop drop = new Drop(RULE, new HashMap<>(), a, b);
        assertEquals(2, drop.pushed.getTargetOrders().size());
        String field = PlanOrderHelper.getSourceLoadField(rule(RULE));
        assertEquals("entry.srcbillid", field);
        // Pushing alone does not mark the source as pushed; the flag only shows after the save
        // below.
        assertFalse(BOTPHelper.isPush(ORDER, a));
        PushOrderResult saved = drop.save("save", field);
        assertEquals(2, saved.getSuccessPkIds().size());
        // The per-order log in the saved result carries the target's id, its bill number and the
        // target entity key.
        Map<String, Object> log = saved.getDropLogMap().get(a);
        DynamicObject target = BusinessDataServiceHelper.loadSingleFromCache(log.get("targetorderid"), TARGET);
        assertEquals(target.getString("billno"), log.get("targetbillno"));
        assertEquals(TARGET, log.get("targetorder"));
        // Both lookups of source ids on the target, through the entry.srcbillid field, return only
        // order a.
        assertEquals(Collections.singletonList(a), PlanOrderHelper.getSourceBillId(target, TARGET, field));
        assertEquals(Collections.singletonList(a), PlanOrderHelper.getAllSourceBillIds(target));
        // With an empty quantity map the target entry carries quantity 10.
        assertEquals(0, BigDecimal.TEN.compareTo(target.getDynamicObjectCollection("entry").get(0).getBigDecimal("qty")));
        assertTrue(BOTPHelper.isPush(ORDER, a) && BOTPHelper.isPush(ORDER, b));
        assertEquals("D", load(a).getString("dropstatus"));

        // Worked case: the order quantity is raised to 8 and the map asks for 3, so the
        // manufacturing order entry gets 3, not 8.
        DynamicObject eight = load(order("P-11", "C", "A", 0));
        eight.set("orderqty", 8);
        long partly = id(save(eight));
        Object made = new Drop(RULE, qty(partly, 3), partly).save("save", field).getSuccessPkIds().get(0);
        DynamicObject mftOrder = BusinessDataServiceHelper.loadSingleFromCache(made, TARGET);
        assertEquals(0, new BigDecimal(3).compareTo(mftOrder.getDynamicObjectCollection("entry").get(0).getBigDecimal("qty")));
    }

    /**
     * Under an entry-level rule the push is tracked on the entry row's id instead of the header
     * id.
     */
    @Test
    void entryRowsArePushedAndTracked() {
        DynamicObject order = load(order("P-3", "C", "A", 0));
        // Adds one entry row with required quantity 4 and the header's material.
        DynamicObject entry = row(order, "entryentity", "entryrequireqty", 4, "entrymaterial", order.get("material"));
        long id = id(save(order));
        Drop drop = new Drop("t_entry", new HashMap<>(), id);
        // For rule t_entry the source-load field depends on the entry key given: entry.srcentryid
        // for entryentity, and entry.srcbillid when no entry is given and "id" is passed.
        assertEquals("entry.srcentryid", PlanOrderHelper.getSourceLoadField(rule("t_entry"), "entryentity"));
        assertEquals("entry.srcbillid", PlanOrderHelper.getSourceLoadField(rule("t_entry"), null, "id"));
        assertEquals(1, drop.save("save", "entry.srcbillid").getSuccessPkIds().size());
        // The push flag is kept under entryentity for the row's id; the header id has none there.
        assertTrue(BOTPHelper.isPush(ORDER, "entryentity", (Long) entry.getPkValue()));
        assertFalse(BOTPHelper.isPush(ORDER, "entryentity", id));
    }

    /**
     * Covers three push failures: a rejected order within a batch, a blank rule id and an unknown
     * rule id. The first two mark the order E; the last leaves the order as it was.
     */
    @Test
    void failedPushesPutTheOrdersBackAndLogTheFailure() {
        long typeB = order("P-4", "C", "A", 0);
        DynamicObject b = load(typeB);
        // Setting the order type to B means that, of the two orders pushed below, only the other
        // one gets a target.
        b.set("ordertype", "B");
        save(b);
        long ok = order("P-5", "C", "A", 0);
        Drop condition = new Drop(RULE, new HashMap<>(), typeB, ok);
        assertEquals(1, condition.pushed.getTargetOrders().size());
        String error = condition.pushed.getErrorMap().get(typeB);
        // The message starts with a fixed prefix quoting bill number P-4. The same text goes into
        // the order's schedule field and into its E log, and dropqty goes back to 0.
        assertTrue(error.startsWith("计划订单投放时下推单据失败：计划订单编码“P-4”"), error);
        assertEquals(error, load(typeB).getString("schedule"));
        assertEquals(Arrays.asList("E", "0"), Arrays.asList(load(typeB).getString("dropstatus"),
                load(typeB).getBigDecimal("dropqty").stripTrailingZeros().toPlainString()));
        assertEquals(error, logs("E", typeB).get(typeB).getString("schedule"));

        long blank = order("P-6", "C", "A", 0);
        // A rule id of one space gives the no-matching-rule message and exactly one E log.
        Drop noRule = new Drop(" ", new HashMap<>(), blank);
        assertEquals("计划订单投放下游单据时失败：计划订单编码“P-6”不存在匹配的转换规则，或者原始转换规则被禁用。",
                noRule.pushed.getErrorMap().get(blank));
        assertEquals("E", load(blank).getString("dropstatus"));
        assertEquals(1, logs("E", blank).size());

        long partly = order("P-7", "C", "C", 3);
        // With an unknown rule id the error names "nope" and no target is made. The order keeps
        // status C, drop quantity 3 and a schedule of one space, unlike the two cases above.
        Drop unknown = new Drop("nope", qty(partly, 2), partly);
        assertTrue(unknown.pushed.getErrorMap().get(partly).contains("nope"));
        assertTrue(unknown.pushed.getTargetOrders().isEmpty());
        assertEquals(Arrays.asList("C", "3", " "), Arrays.asList(load(partly).getString("dropstatus"),
                load(partly).getBigDecimal("dropqty").stripTrailingZeros().toPlainString(), load(partly).getString("schedule")));
    }

    /**
     * A save failure affects only its own order: the other target still saves and its source is
     * flagged as pushed.
     */
    @Test
    void aTargetThatFailsToSavePutsItsOrderBack() {
        long saves = order("P-8", "C", "A", 0);
        long fails = order("P-9", "C", "A", 0);
        Drop drop = new Drop(RULE, new HashMap<>(), saves, fails);
        // Zeroing the entry quantity of the target whose srcbillid is the failing order makes only
        // that target fail its required-field check on save.
        for (DynamicObject target : drop.pushed.getTargetOrders()) {
            DynamicObject entry = target.getDynamicObjectCollection("entry").get(0);
            if (entry.getLong("srcbillid") == fails) {
                entry.set("qty", 0);
            }
        }
        PushOrderResult saved = drop.save("save", "entry.srcbillid");
        assertEquals(1, saved.getSuccessPkIds().size());
        // The expected error joins a fixed prefix, the bill number P-9 and the save message ending
        // in "\n\r".
        assertEquals("计划订单投放下游单据时保存失败：计划订单编码：P-9。\"qty\" must be filled in.\n\r", saved.getErrorMap().get(fails));
        assertEquals("E", load(fails).getString("dropstatus"));
        assertEquals(1, logs("E", fails).size());
        assertTrue(BOTPHelper.isPush(ORDER, saves));
        assertFalse(BOTPHelper.isPush(ORDER, fails));

        // An unknown operation name fails the order without marking it E: the order keeps status A
        // and drop quantity 0, and no primary key counts as saved.
        long other = order("P-10", "C", "A", 0);
        Drop unsupported = new Drop(RULE, new HashMap<>(), other);
        PushOrderResult result = unsupported.save("submit", "entry.srcbillid");
        assertEquals("Unknown operation submit", result.getErrorMap().get(other));
        assertEquals(Arrays.asList("A", "0"), Arrays.asList(load(other).getString("dropstatus"),
                load(other).getBigDecimal("dropqty").stripTrailingZeros().toPlainString()));
        List<Object> none = result.getSuccessPkIds();
        assertTrue(none.isEmpty());
    }
}

/*
 * Tests dropping plan orders through PlanOrderHelper against saved data: which orders pass the
 * checks, how drop quantity and status change, and which log rows are written. Each fixture order
 * has an order quantity of 10 and its own material. Requested quantities come in a map keyed by
 * order id, and an order missing from that map is expected to drop its whole remainder. The
 * current user is set once before all tests so that logs can be checked for the operator, and logs
 * are read back by plan order and drop status.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static kd.mpscmm.msplan.TestData.id;
import static kd.mpscmm.msplan.TestData.org;
import static kd.mpscmm.msplan.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.common.entity.planorder.PushOrderResult;

class DropPlanOrderTest {

    static final String ORDER = "mrp_planorder";
    /**
     * Id of the saved planner user, which is also set as the request's current user.
     */
    private static long user;

    @BeforeAll
    static void user() {
        user = id(saved("bos_user", "number", "planner"));
        RequestContext.get().setCurrUserId(user);
    }

    /** A saved plan order of 10 for pom_mftorder's rule. */
    static long order(String billno, String billstatus, String dropstatus, int dropqty) {
        // Each call saves a new material and a new root org, so no two orders share either;
        // dropqty is what was already dropped before the test.
        return id(saved(ORDER, "billno", billno, "billstatus", billstatus, "dropstatus", dropstatus, "orderqty", 10,
                "dropqty", dropqty, "ordertype", "A", "material", saved("bd_material", "number", "m-" + billno),
                "proorpurorg", org(null)));
    }

    static DynamicObject load(long id) {
        // Reloads the order by id for the assertions on dropstatus and dropqty.
        return BusinessDataServiceHelper.loadSingleFromCache(id, ORDER);
    }

    static Map<Long, DynamicObject> logs(String dropstatus, Long... orderIds) {
        // Keyed by plan order id; if one order has several logs with the given status, the last
        // one loaded wins.
        Map<Long, DynamicObject> logs = new HashMap<>();
        for (DynamicObject log : BusinessDataServiceHelper.load("mrp_dropplanorderlog", "id", new QFilter[] {
            new QFilter("planorderid", "in", orderIds), new QFilter("dropstatus", "=", dropstatus)})) {
            logs.put(log.getLong("planorderid"), log);
        }
        return logs;
    }

    static Map<Long, BigDecimal> qty(Object... idsAndQty) {
        Map<Long, BigDecimal> qtyMap = new HashMap<>();
        // Arguments alternate id and quantity, so qty(a, 5, b, 5) gives {a=5, b=5}. Each id must
        // be a Long (a boxed long is one), the quantity is read through toString, and an odd count
        // fails on the missing quantity.
        for (int i = 0; i < idsAndQty.length; i += 2) {
            qtyMap.put((Long) idsAndQty[i], new BigDecimal(idsAndQty[i + 1].toString()));
        }
        return qtyMap;
    }

    @Test
    void auditedOrdersThatFitAreDroppedAndLogged() throws Exception {
        // Five orders of 10, one per check. part asks 5 with 0 dropped. whole has 3 dropped and no
        // requested quantity. notAudited has bill status A. tooMuch has 6 dropped plus 5 asked,
        // which is 11 > 10. dropped already has status D.
        long part = order("D-1", "C", "A", 0);
        long whole = order("D-2", "C", "C", 3);
        long notAudited = order("D-3", "A", "A", 0);
        long tooMuch = order("D-4", "C", "A", 6);
        long dropped = order("D-5", "C", "D", 10);
        Map<Long, BigDecimal> qtyMap = qty(part, 5, tooMuch, 5);
        Map<Long, Map<String, Object>> dropLogMap = new HashMap<>();
        PushOrderResult result = PlanOrderHelper.dropPlanOrder(
                new ArrayList<>(Arrays.asList(part, whole, notAudited, tooMuch, dropped)), ORDER,
                PlanOrderHelper.getPlanOrderSelectFields(), qtyMap, dropLogMap, "pom_mftorder");

        // Only the two that pass are dropped, in input order, and each of the other three gets its
        // own message.
        assertEquals(Arrays.asList(part, whole), result.getPlanOrderIds());
        assertEquals("所选计划订单编码“D-3”，单据状态不为已审核。", result.getErrorMap().get(notAudited));
        assertEquals("所选计划订单编码“D-4”，本次投放数量加已投放数量超过了订单数量。", result.getErrorMap().get(tooMuch));
        assertEquals("计划订单“D-5”已投放，不可重复投放。", result.getErrorMap().get(dropped));
        assertEquals(3, result.getErrorMap().size());
        // After dropping 5 of 10 the expected status is C; whole reaches its full 10 and status D.
        assertEquals("C", load(part).getString("dropstatus"));
        assertEquals(0, new BigDecimal(5).compareTo(load(part).getBigDecimal("dropqty")));
        assertEquals("D", load(whole).getString("dropstatus"));
        assertEquals(0, BigDecimal.TEN.compareTo(load(whole).getBigDecimal("dropqty")));
        // whole had no requested quantity, so the helper is expected to write its remainder, 10 -
        // 3 = 7, into qtyMap; the same 7 goes to its log.
        assertEquals(0, new BigDecimal(7).compareTo(qtyMap.get(whole)));
        assertEquals("A", load(notAudited).getString("dropstatus"));
        // Drop logs carry status B. notAudited has none, and the log map holds one entry per
        // dropped order.
        Map<Long, DynamicObject> logs = logs("B", part, whole, notAudited);
        assertEquals(2, logs.size());
        assertEquals(user, logs.get(whole).getLong("operator_id"));
        assertEquals("pom_mftorder", logs.get(whole).getString("targetorder"));
        assertEquals(0, new BigDecimal(7).compareTo(logs.get(whole).getBigDecimal("dropqty")));
        assertEquals(2, dropLogMap.size());

        // Dropping part again right away is expected to be refused as taken by another user, even
        // for 1 of its remaining 5.
        PushOrderResult again = PlanOrderHelper.dropPlanOrder(new ArrayList<>(Collections.singletonList(part)), ORDER,
                "id", qty(part, 1), new HashMap<>(), "pom_mftorder");
        assertEquals("计划订单“D-1”已被其他用户投放，无法再次投放。", again.getErrorMap().get(part));
        assertTrue(again.getPlanOrderIds().isEmpty());
        // After a ten-second pause, the same drop with no requested quantity is expected to
        // succeed. It drops the remaining 5, so part reaches 10 and status D.
        Thread.sleep(10000);
        PushOrderResult later = PlanOrderHelper.dropPlanOrder(new ArrayList<>(Collections.singletonList(part)), ORDER,
                "id", new HashMap<>(), new HashMap<>(), "pom_mftorder");
        assertEquals(Collections.singletonList(part), later.getPlanOrderIds());
        assertEquals("D", load(part).getString("dropstatus"));
        assertEquals(0, BigDecimal.TEN.compareTo(load(part).getBigDecimal("dropqty")));
    }

    @Test
    void anUpdateThatHitsNoRowIsReportedAndNotLogged() {
        long id = order("U-1", "C", "A", 0);
        Map<Long, DynamicObject> orderMap = new HashMap<>();
        orderMap.put(id, load(id));
        // The first call drops 6 using the snapshot in orderMap and reports no error.
        Map<Long, String> first = PlanOrderHelper.updatePlanOrderStatus(new ArrayList<>(Collections.singletonList(id)),
                orderMap, qty(id, 6), new HashMap<>(), ORDER, "pom_mftorder");
        assertTrue(first.isEmpty());
        List<Long> ids = new ArrayList<>(Collections.singletonList(id));
        Map<Long, Map<String, Object>> dropLogMap = new HashMap<>();
        // The second call reuses the snapshot loaded before the first update. Per the test name,
        // its update hits no row, so the order is reported, removed from ids and left out of
        // dropLogMap.
        Map<Long, String> second = PlanOrderHelper.updatePlanOrderStatus(ids, orderMap, qty(id, 6), dropLogMap, ORDER, "pom_mftorder");
        assertEquals("计划订单“U-1”已被其他用户投放，无法再次投放。", second.get(id));
        assertTrue(ids.isEmpty() && dropLogMap.isEmpty());
        // Only the first call's log exists, and the order keeps 6 dropped and status C.
        assertEquals(1, logs("B", id).size());
        assertEquals(0, new BigDecimal(6).compareTo(load(id).getBigDecimal("dropqty")));
        assertEquals("C", load(id).getString("dropstatus"));
    }

    @Test
    void failedDropsAreLoggedWithTheirMessage() {
        // failed has 2 of 10 dropped and no requested quantity; failedWithQty asks 3; noError has
        // no message; -1 is in neither map.
        long failed = order("F-1", "C", "A", 2);
        long failedWithQty = order("F-2", "C", "A", 0);
        long noError = order("F-3", "C", "A", 0);
        Map<Long, DynamicObject> orderMap = new HashMap<>();
        for (long id : new long[] {failed, failedWithQty, noError}) {
            orderMap.put(id, load(id));
        }
        Map<Long, String> errors = new HashMap<>();
        errors.put(failed, "no rule");
        errors.put(failedWithQty, "no target");
        // Only ids with an error message are expected to be logged, with status E.
        PlanOrderHelper.recordDropFailLog(Arrays.asList(failed, failedWithQty, noError, -1L), errors, orderMap, ORDER,
                qty(failedWithQty, 3));
        Map<Long, DynamicObject> logs = logs("E", failed, failedWithQty, noError);
        assertEquals(2, logs.size());
        // The message is stored in schedule, with failtype B. failed's quantity is its remainder,
        // 10 - 2 = 8; failedWithQty's is the requested 3.
        assertEquals("no rule", logs.get(failed).getString("schedule"));
        assertEquals("B", logs.get(failed).getString("failtype"));
        assertEquals(0, new BigDecimal(8).compareTo(logs.get(failed).getBigDecimal("dropqty")));
        assertEquals(0, new BigDecimal(3).compareTo(logs.get(failedWithQty).getBigDecimal("dropqty")));
        assertEquals("F-2", logs.get(failedWithQty).getString("billno"));
    }
}

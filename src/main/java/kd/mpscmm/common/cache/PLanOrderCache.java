/*
 * Keeps a static in-process map from plan order id to an expiry time. Writing a value that parses
 * as true, in any case, stamps now plus ten seconds; any other value, null included, deletes the
 * mark. The status reads true only until that stamp passes.
 */
package kd.mpscmm.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 计划订单投放标记（进程内），设置后十秒过期：投放进行中拒绝同一订单的再次投放，之后可再投放
 */
public class PLanOrderCache {

    private static final long EXPIRE_MILLIS = 10000L;

    /** 订单id -> 标记过期时间 */
    private static final Map<String, Long> DROPPED = new ConcurrentHashMap<>();

    public static void updateCrtlStrgyCache(String planOrderId, String value) {
        if (Boolean.parseBoolean(value)) {
            DROPPED.put(planOrderId, System.currentTimeMillis() + EXPIRE_MILLIS);
        } else {
            DROPPED.remove(planOrderId);
        }
    }

    public static boolean getPlanOrderDropStatus(String planOrderId) {
        Long expires = DROPPED.get(planOrderId);
        // An expired stamp is not removed here. It simply reads false until it is overwritten or
        // deleted.
        return expires != null && System.currentTimeMillis() < expires;
    }
}

package kd.mpscmm.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 计划订单投放标记（进程内），设置后十秒过期：投放进行中拒绝同一订单的再次投放，之后可再投放
 */
public class PLanOrderCache {

    private static final long EXPIRE_MILLIS = 10000L;

    private static final Map<String, String> DROPPED = new ConcurrentHashMap<>();

    private static final Map<String, Long> EXPIRES = new ConcurrentHashMap<>();

    public static void updateCrtlStrgyCache(String planOrderId, String value) {
        DROPPED.put(planOrderId, value);
        EXPIRES.put(planOrderId, System.currentTimeMillis() + EXPIRE_MILLIS);
    }

    public static boolean getPlanOrderDropStatus(String planOrderId) {
        Long expires = EXPIRES.get(planOrderId);
        return expires != null && System.currentTimeMillis() < expires && Boolean.parseBoolean(DROPPED.get(planOrderId));
    }
}

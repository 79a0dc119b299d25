package kd.mpscmm.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 计划订单投放标记（进程内）
 */
public class PLanOrderCache {

    private static final Map<String, String> DROPPED = new ConcurrentHashMap<>();

    public static void updateCrtlStrgyCache(String planOrderId, String value) {
        DROPPED.put(planOrderId, value);
    }

    public static boolean getPlanOrderDropStatus(String planOrderId) {
        return Boolean.parseBoolean(DROPPED.get(planOrderId));
    }
}

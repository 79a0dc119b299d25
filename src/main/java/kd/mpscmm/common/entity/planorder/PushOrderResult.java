/*
 * Bundles the outcome of pushing plan orders: error texts keyed by a Long id, a list of plan order
 * ids, the target bills as platform DynamicObjects, drop log field maps keyed by id, and a list of
 * success primary keys. It stores only what callers set, and all five fields stay null until their
 * setters run, so readers must allow for null.
 */
package kd.mpscmm.common.entity.planorder;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计划订单投放结果
 */
public class PushOrderResult {

    private Map<Long, String> errorMap;

    private List<Long> planOrderIds;

    private List<DynamicObject> targetOrders;

    private Map<Long, Map<String, Object>> dropLogMap;

    private List<Object> successPkIds;

    public Map<Long, String> getErrorMap() {
        return errorMap;
    }

    public void setErrorMap(Map<Long, String> errorMap) {
        this.errorMap = errorMap;
    }

    public List<Long> getPlanOrderIds() {
        return planOrderIds;
    }

    public void setPlanOrderIds(List<Long> planOrderIds) {
        this.planOrderIds = planOrderIds;
    }

    public List<DynamicObject> getTargetOrders() {
        return targetOrders;
    }

    public void setTargetOrders(List<DynamicObject> targetOrders) {
        this.targetOrders = targetOrders;
    }

    public Map<Long, Map<String, Object>> getDropLogMap() {
        return dropLogMap;
    }

    public void setDropLogMap(Map<Long, Map<String, Object>> dropLogMap) {
        this.dropLogMap = dropLogMap;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }
}

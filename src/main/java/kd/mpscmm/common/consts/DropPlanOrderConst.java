package kd.mpscmm.common.consts;

/**
 * 计划订单投放日志常量
 */
public class DropPlanOrderConst {

    /**
     * 投放状态：B 投放成功，E 投放失败
     */
    public enum DropStatusEnum {
        /**
         * E means failure here as it does in the plan order status. B has no counterpart there.
         */
        B, E
    }

    /**
     * 失败类型：B 投放下游单据失败
     */
    public enum DropFailTypeEnum {
        B
    }
}

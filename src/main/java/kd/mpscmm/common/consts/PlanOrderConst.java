package kd.mpscmm.common.consts;

/**
 * 计划订单常量
 */
public class PlanOrderConst {

    /**
     * 投放状态：A 未投放，C 部分投放，D 已投放，E 投放失败
     */
    public enum DropStatusEnum {
        /**
         * C and D tell a partial drop from a full one. There is no B.
         */
        A, C, D, E
    }
}

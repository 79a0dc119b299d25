/*
 * Carries one BOM child entry after expansion: the BOM and its parent material, the entry id and
 * the entry's material, the plan order's configured code, and the usage as a numerator and
 * denominator pair. It holds values only through getters and setters, and every field starts null.
 */
package kd.mpscmm.common.entity.planorder;

import java.math.BigDecimal;

/**
 * BOM 子项展开数据
 */
public class BomBaseData {

    private Long bomId;

    private Long pMaterialid;

    private Long bomEntryId;

    private Long materilID;

    private Long configedCodeId;

    /**
     * Usage per parent unit is qtynumerator divided by qtydenominator. For ladder entries,
     * PlanOrderBomEntryUtil stores the matching ladder row's values here, such as 2 and 1 for an
     * order of 8 on a 0-10 ladder.
     */
    private BigDecimal qtynumerator;

    private BigDecimal qtydenominator;

    public Long getBomId() {
        return bomId;
    }

    public void setBomId(Long bomId) {
        this.bomId = bomId;
    }

    public Long getPMaterialid() {
        return pMaterialid;
    }

    public void setPMaterialid(Long pMaterialid) {
        this.pMaterialid = pMaterialid;
    }

    public Long getBomEntryId() {
        return bomEntryId;
    }

    public void setBomEntryId(Long bomEntryId) {
        this.bomEntryId = bomEntryId;
    }

    public Long getMaterilID() {
        return materilID;
    }

    public void setMaterilID(Long materilID) {
        this.materilID = materilID;
    }

    public Long getConfigedCodeId() {
        return configedCodeId;
    }

    public void setConfigedCodeId(Long configedCodeId) {
        this.configedCodeId = configedCodeId;
    }

    public BigDecimal getQtynumerator() {
        return qtynumerator;
    }

    public void setQtynumerator(BigDecimal qtynumerator) {
        this.qtynumerator = qtynumerator;
    }

    public BigDecimal getQtydenominator() {
        return qtydenominator;
    }

    public void setQtydenominator(BigDecimal qtydenominator) {
        this.qtydenominator = qtydenominator;
    }
}

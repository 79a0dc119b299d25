package kd.mpscmm.msplan.business.inventory;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 库存水位：一张库存水位单在某日生效的分录
 */
public class InvLevel {

    private static final String INVLEVEL = "msplan_invlevel";

    private final DynamicObject invLevel;

    private final Date date;

    public InvLevel(Object invLevelPk, Date date) {
        this.invLevel = BusinessDataServiceHelper.loadSingleFromCache(invLevelPk, INVLEVEL);
        this.date = date;
    }

    /**
     * 组织与物料对应、在该日生效的分录，没有时返回null
     */
    public InvLevelEntry getEntry(Long orgId, Long materialId) {
        if (invLevel == null) {
            return null;
        }
        for (DynamicObject entry : invLevel.getDynamicObjectCollection("entryentity")) {
            Date effectDate = entry.getDate("effectdate");
            Date expDate = entry.getDate("expdate");
            if (entry.getLong("org_id") == orgId && entry.getLong("material_id") == materialId
                    && (effectDate == null || !date.before(effectDate))
                    && (expDate == null || !date.after(expDate))) {
                return new InvLevelEntry(entry);
            }
        }
        return null;
    }
}

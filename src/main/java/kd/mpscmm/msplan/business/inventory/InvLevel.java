/*
 * Pairs one inventory level bill, loaded by primary key from the platform cache, with a reference
 * day. getEntry walks the bill's entry rows in order and wraps the first row whose org and
 * material match and whose effective range covers that day. Without a bill or a match it returns
 * null.
 */
package kd.mpscmm.msplan.business.inventory;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 库存水位：一张库存水位单在某日生效的分录
 */
public class InvLevel {

    private static final String INVLEVEL = "msplan_invlevel";

    private final DynamicObject invLevel;

    private final LocalDate day;

    public InvLevel(Object invLevelPk, Date date) {
        this.invLevel = BusinessDataServiceHelper.loadSingleFromCache(invLevelPk, INVLEVEL);
        this.day = day(date);
    }

    /**
     * Converts the date to a calendar day in the JVM default zone, so the time of day no longer
     * affects comparisons. A null date throws here.
     */
    private static LocalDate day(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * 组织与物料对应、在该日生效的分录（生效日与失效日均按日计且含当日），没有时返回null
     */
    public InvLevelEntry getEntry(Long orgId, Long materialId) {
        if (invLevel == null) {
            return null;
        }
        for (DynamicObject entry : invLevel.getDynamicObjectCollection("entryentity")) {
            Date effectDate = entry.getDate("effectdate");
            Date expDate = entry.getDate("expdate");
            // Both bounds are inclusive, and a null bound leaves that side open. A day equal to
            // the effective date therefore matches a row with no expiry date.
            if (entry.getLong("org_id") == orgId && entry.getLong("material_id") == materialId
                    && (effectDate == null || !day.isBefore(day(effectDate)))
                    && (expDate == null || !day.isAfter(day(expDate)))) {
                return new InvLevelEntry(entry);
            }
        }
        return null;
    }
}

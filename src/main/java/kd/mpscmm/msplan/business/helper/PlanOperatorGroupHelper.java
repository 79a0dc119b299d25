/*
 * Queries enabled operator groups of type "JHZ" and collects the operators from their non-invalid
 * entries into a set, so an operator found in several groups or entries appears once.
 */
package kd.mpscmm.msplan.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 计划运营组
 */
public class PlanOperatorGroupHelper {

    /**
     * Passes null, so the search covers every group whose creating organization id is above zero.
     */
    public static Set<Long> getOperatorUserByGroup() {
        return getOperatorUserByGroup(null);
    }

    public static Set<Long> getOperatorUserByGroup(Long orgId) {
        QFilter qFilter1 = new QFilter("createorg", ">", 0L);
        // A positive org id replaces the default filter with the base-data filter for the groups
        // that organization may use.
        if (orgId != null && orgId > 0) {
            qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
        }
        QFilter qFilter2 = new QFilter("operatorgrouptype", "=", "JHZ");
        QFilter qFilter3 = new QFilter("enable", "=", '1');
        QFilter qFilter4 = new QFilter("entryentity.invalid", "=", false);
        DynamicObjectCollection plans = QueryServiceHelper.query("bd_operatorgroup",
            "entryentity.operator operator",
            new QFilter[]{qFilter1, qFilter2, qFilter3, qFilter4});
        // The query returns one row per matching entry, and the set merges repeated operator ids.
        Set<Long> ids = new HashSet<>(plans.size());
        for (DynamicObject plan : plans) {
            ids.add(plan.getLong("operator"));
        }
        return ids;
    }

}

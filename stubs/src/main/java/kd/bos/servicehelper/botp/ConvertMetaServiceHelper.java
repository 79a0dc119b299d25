// Stand-in for the platform: the bills that conversion rules lead to from a source bill.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;

public class ConvertMetaServiceHelper {

    public static List<ConvertBill> loadConvertBills(String sourceEntityNumber, ConvertOpType opType) {
        Set<String> targets = new LinkedHashSet<>();
        for (ConvertRuleElement rule : ConvertRuleCache.loadRules(sourceEntityNumber)) {
            targets.add(rule.getTargetEntityNumber());
        }
        List<ConvertBill> bills = new ArrayList<>();
        for (String target : targets) {
            bills.add(new ConvertBill(target));
        }
        return bills;
    }
}

/*
 * Checks that PlanOperatorGroupHelper collects operators only from enabled JHZ-type groups and
 * only from entry rows not flagged invalid. Given an org id, it takes groups created by that org
 * or its parent, but not by its child or an unrelated org. Without an id, the result also covers
 * unrelated orgs.
 */
package kd.mpscmm.msplan.business.helper;

import static kd.mpscmm.msplan.TestData.id;
import static kd.mpscmm.msplan.TestData.org;
import static kd.mpscmm.msplan.TestData.row;
import static kd.mpscmm.msplan.TestData.save;
import static kd.mpscmm.msplan.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msplan.TestData;

class PlanOperatorGroupHelperTest {

    /**
     * Each pair in operatorsAndInvalid is an operator id followed by its invalid flag, and each
     * pair becomes one entry row. The group is saved before it is returned.
     */
    private static DynamicObject group(DynamicObject org, String type, String enable, Object... operatorsAndInvalid) {
        DynamicObject group = TestData.create("bd_operatorgroup", "createorg", org, "operatorgrouptype", type, "enable", enable);
        for (int i = 0; i < operatorsAndInvalid.length; i += 2) {
            row(group, "entryentity", "operator", operatorsAndInvalid[i], "invalid", operatorsAndInvalid[i + 1]);
        }
        return save(group);
    }

    @Test
    void operatorsOfValidEntriesOfEnabledPlanGroupsThatTheOrgSees() {
        DynamicObject root = org(null);
        DynamicObject child = org(root);
        DynamicObject other = org(null);
        // Index 0 stays unused, so users[n] is the user numbered un.
        long[] users = new long[7];
        for (int i = 1; i < users.length; i++) {
            users[i] = id(saved("bos_user", "number", "u" + i));
        }
        // users[2] is flagged invalid, users[5] sits in a group of another type and users[6] in a
        // disabled group, so none of them may appear in any result.
        group(root, "JHZ", "1", users[1], false, users[2], true);
        group(child, "JHZ", "1", users[1], false, users[3], false);
        group(other, "JHZ", "1", users[4], false);
        group(root, "XXX", "1", users[5], false);
        group(root, "JHZ", "0", users[6], false);

        // users[1] is in both root's and child's groups but appears once in the set. Root does not
        // see child's group, so users[3] is missing from its result.
        assertEquals(set(users[1], users[3]), PlanOperatorGroupHelper.getOperatorUserByGroup(id(child)));
        assertEquals(set(users[1]), PlanOperatorGroupHelper.getOperatorUserByGroup(id(root)));
        Set<Long> all = PlanOperatorGroupHelper.getOperatorUserByGroup();
        // The full set is checked by containment, so users from other saved groups do not break
        // it.
        assertTrue(all.containsAll(set(users[1], users[3], users[4])));
        assertFalse(all.contains(users[2]) || all.contains(users[5]) || all.contains(users[6]));
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }
}

// Stand-in for app mpdm's ICalendarService: work calendars computed from the mpdm_calendar documents
// that an org may see (its own first); rows of "dateentry" with "workdate" and "datetype" ("1" = work
// day). The first calendar of an org is the one used.
package kd.mpscmm.mpdm.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class CalendarService {

    public Set<Long> getCalendarIdSet(Long orgId, String type, String subType) {
        Set<Long> ids = new LinkedHashSet<>();
        DynamicObject[] calendars = BusinessDataServiceHelper.load("mpdm_calendar", "id,createorg",
                new QFilter[] {BaseDataServiceHelper.getBaseDataFilter("mpdm_calendar", orgId)});
        for (DynamicObject calendar : calendars) {
            if (calendar.getLong("createorg_id") == orgId) {
                ids.add(calendar.getLong("id"));
            }
        }
        for (DynamicObject calendar : calendars) {
            ids.add(calendar.getLong("id"));
        }
        return ids;
    }

    /** The rows of the org's calendar by day ("yyyy-MM-dd"); null when it has none. */
    private TreeMap<String, DynamicObject> days(Long orgId) {
        Set<Long> ids = getCalendarIdSet(orgId, "A", "B");
        if (ids.isEmpty()) {
            return null;
        }
        DynamicObject calendar = BusinessDataServiceHelper.loadSingleFromCache(ids.iterator().next(), "mpdm_calendar");
        TreeMap<String, DynamicObject> days = new TreeMap<>();
        for (DynamicObject row : calendar.getDynamicObjectCollection("dateentry")) {
            days.put(day(row.getDate("workdate")), row);
        }
        return days;
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static boolean isWorkDay(DynamicObject row) {
        return "1".equals(row.getString("datetype"));
    }

    private List<Date> workDays(Long orgId) {
        List<Date> workDays = new ArrayList<>();
        TreeMap<String, DynamicObject> days = days(orgId);
        for (DynamicObject row : days == null ? new ArrayList<DynamicObject>() : days.values()) {
            if (isWorkDay(row)) {
                workDays.add(row.getDate("workdate"));
            }
        }
        return workDays;
    }

    /** The first work day on or after the date, or null. */
    public Date getFirstWorkDate(Long orgId, String type, String subType, Object shift, Date date, Boolean forward) {
        for (Date workDay : workDays(orgId)) {
            if (day(workDay).compareTo(day(date)) >= 0) {
                return workDay;
            }
        }
        return null;
    }

    /** The work day that lies the given number of work days after (or, when negative, before) the date, or null. */
    public Date getRecentlyWorkDate(Long orgId, String type, String subType, Object shift, Date date, Integer days) {
        List<Date> workDays = workDays(orgId);
        int before = 0;
        int upTo = 0;
        for (Date workDay : workDays) {
            int compare = day(workDay).compareTo(day(date));
            before += compare < 0 ? 1 : 0;
            upTo += compare <= 0 ? 1 : 0;
        }
        int target = days > 0 ? upTo - 1 + days : before + days;
        return target >= 0 && target < workDays.size() ? workDays.get(target) : null;
    }

    /** {issuccessful, data: [{id, workdateentry: {"yyyy-MM-dd": "1" work day / "0"}}]}; not successful without a calendar. */
    public JSONObject getCalendarData(Long orgId, String type, String subType, Object shift, Object start, Object end) {
        JSONObject result = new JSONObject();
        TreeMap<String, DynamicObject> days = days(orgId);
        result.put("issuccessful", days != null);
        if (days != null) {
            JSONObject entries = new JSONObject(true);
            days.forEach((day, row) -> entries.put(day, isWorkDay(row) ? "1" : "0"));
            JSONObject calendar = new JSONObject();
            calendar.put("id", getCalendarIdSet(orgId, type, subType).iterator().next());
            calendar.put("workdateentry", entries);
            JSONArray data = new JSONArray();
            data.add(calendar);
            result.put("data", data);
        }
        return result;
    }
}

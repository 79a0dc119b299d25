/*
 * Checks PlanOrderHelper's work-calendar arithmetic against a single March 2026 calendar. It
 * covers moving a date by work days or by calendar days, finding the nearest work day, numbering
 * work days, and listing and filtering calendar rows. It also checks the plain date helpers and
 * the null or empty answers for an org without any calendar. The calendar and both orgs are made
 * once in the @BeforeAll method, and every test only reads them. Fabricated parts move by work
 * days and purchased parts by calendar days, so the same shift of a Friday by 2 lands on different
 * dates.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static kd.mpscmm.msplan.TestData.id;
import static kd.mpscmm.msplan.TestData.org;
import static kd.mpscmm.msplan.TestData.row;
import static kd.mpscmm.msplan.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.common.entity.planorder.WorkDayResult;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.TestData;

/** March 2026 (the 1st is a Sunday): weekends and Tuesday the 10th are no work days. */
class WorkCalendarTest {

    /**
     * Purchased parts count plain calendar days: getReqDate on 6 March plus 2 gives Sunday 8
     * March.
     */
    private static final String PURCHASED = MaterialAttrEnum.PURCHASEDPART.getValue();
    /**
     * Fabricated parts count only the work days of the calendar.
     */
    private static final String FABRICATED = MaterialAttrEnum.FABRICATEDPART.getValue();
    /**
     * Org made by org(root); lookups by this id are expected to find the calendar whose createorg
     * is root.
     */
    private static long org;
    private static long calendarId;
    /**
     * Made by org(null), and expected to find no calendar at all.
     */
    private static long noCalendarOrg;

    @BeforeAll
    static void calendar() throws Exception {
        DynamicObject root = org(null);
        org = id(org(root));
        noCalendarOrg = id(org(null));
        DynamicObject calendar = TestData.create("mpdm_calendar", "createorg", root);
        // Walks 31 days from 1 March; i is the day of the month minus one, so i != 9 takes out
        // Tuesday 10 March. Work days are typed "1" and all others "2". That leaves the 22
        // weekdays minus one, so 21 work days.
        Calendar day = Calendar.getInstance();
        day.setTime(day("2026-03-01"));
        for (int i = 0; i < 31; i++) {
            int weekday = day.get(Calendar.DAY_OF_WEEK);
            boolean work = weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY && i != 9;
            row(calendar, "dateentry", "workdate", day.getTime(), "datetype", work ? "1" : "2");
            day.add(Calendar.DATE, 1);
        }
        calendarId = id(save(calendar));
    }

    /**
     * Parses yyyy-MM-dd in the default time zone, giving midnight, the same instant the calendar
     * loop uses for each workdate.
     */
    static Date day(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(day);
    }

    /**
     * Worked case from Friday 6 March by 2. Counting work days skips the weekend and the 10th, so
     * Monday 9 counts as one and Wednesday 11 as two; counting calendar days gives Sunday 8. Zero
     * or null days return the date unchanged. The org without a calendar falls back to calendar
     * days, so 6 + 3 = 9.
     */
    @Test
    void requirementDateByWorkDaysOrCalendarDays() throws Exception {
        Date friday = day("2026-03-06");
        assertEquals(day("2026-03-11"), PlanOrderHelper.getReqDate(friday, 2, org, FABRICATED));
        assertEquals(day("2026-03-08"), PlanOrderHelper.getReqDate(friday, 2, org, PURCHASED));
        assertEquals(friday, PlanOrderHelper.getReqDate(friday, 0, org, FABRICATED));
        assertEquals(friday, PlanOrderHelper.getReqDate(friday, null, org, FABRICATED));
        assertEquals(day("2026-03-09"), PlanOrderHelper.getReqDate(friday, 3, noCalendarOrg, FABRICATED));
    }

    /**
     * Forward 1 from Wednesday 11 is Thursday 12, and back 2 skips the 10th, giving Monday 9 and
     * then Friday 6. Back 1 from the non-work Tuesday 10 gives Monday 9. Forward 30 from the 11th
     * runs past the calendar's end, where only 14 work days remain, and yields null.
     */
    @Test
    void workDaysForwardAndBackward() throws Exception {
        Date wednesday = day("2026-03-11");
        assertEquals(day("2026-03-11"), PlanOrderHelper.getToWorkDate(2, day("2026-03-06"), org));
        assertEquals(day("2026-03-08"), PlanOrderHelper.getToWorkDate(2, day("2026-03-06"), org, PURCHASED));
        assertEquals(day("2026-03-12"), PlanOrderHelper.getToWorkDateToDate(1, wednesday, org, FABRICATED));
        assertEquals(day("2026-03-06"), PlanOrderHelper.getToWorkDateToDate(-2, wednesday, org, FABRICATED));
        assertEquals(day("2026-03-09"), PlanOrderHelper.getToWorkDateToLastDate(-1, day("2026-03-10"), org, FABRICATED));
        assertEquals(wednesday, PlanOrderHelper.getToWorkDateToDate(0, wednesday, org, FABRICATED));
        assertNull(PlanOrderHelper.getToWorkDateToDate(30, wednesday, org, FABRICATED));
    }

    /**
     * A weekend day or the 10th moves on to the next work day, a work day comes back as it is, and
     * null stays null.
     */
    @Test
    void recentWorkDateIsTheDayItselfOrTheNextWorkDay() throws Exception {
        assertEquals(day("2026-03-09"), PlanOrderHelper.getRecentWorkDate(day("2026-03-07"), org));
        assertEquals(day("2026-03-09"), PlanOrderHelper.getRecentWorkDate(day("2026-03-09"), org));
        assertEquals(day("2026-03-11"), PlanOrderHelper.getRecentWorkDate(day("2026-03-10"), org));
        assertNull(PlanOrderHelper.getRecentWorkDate(null, org));
    }

    /**
     * Work days are numbered from 0 in the index maps, keyed by "yyyy-MM-dd HH:mm:ss" text. The
     * 2nd to the 6th of March take 0 to 4, Monday 9 takes 5, and Wednesday 11 takes 6, since the
     * 10th has no index. A null first date for getSubtractWorkData gives 0.
     */
    @Test
    void workDayIndexesAndCalendarDates() throws Exception {
        WorkDayResult result = PlanOrderHelper.getWorkDate(org);
        assertEquals(day("2026-03-02"), result.getStartDate());
        assertEquals(day("2026-03-31"), result.getEndDate());
        assertEquals(6, result.getDateIndexMap().get("2026-03-11 00:00:00"));
        assertEquals("2026-03-09 00:00:00", result.getIndexdateMap().get(5));
        assertNull(result.getDateIndexMap().get("2026-03-10 00:00:00"));
        // Returns only work dates when called with true (21), and every row otherwise (31).
        List<Date> workDays = PlanOrderHelper.getCalendarEntryDates(org, true);
        assertEquals(21, workDays.size());
        assertEquals(31, PlanOrderHelper.getCalendarEntryDates(org, false).size());
        assertEquals(day("2026-03-31"), PlanOrderHelper.getLastDateToDate(org));
        assertEquals(6, PlanOrderHelper.getSubtractWorkData(day("2026-03-11"), day("2026-03-02"), org));
        assertEquals(-7, PlanOrderHelper.getSubtractWorkData(day("2026-03-31"), day("2026-03-11"), org));
        assertEquals(0, PlanOrderHelper.getSubtractWorkData(null, day("2026-03-11"), org));
    }

    /**
     * Filters on dateentry.workdate return only work-day rows, in date order. From the 20th they
     * are the 20th, the 23rd to the 27th, the 30th and the 31st: eight rows. From the 9th to the
     * 13th the 10th drops out, leaving four.
     */
    @Test
    void calendarsOfAnOrg() throws Exception {
        assertEquals(Collections.singleton(calendarId), PlanOrderHelper.getCalendarIds(org));
        // Asking for rows of type "1" returns the 21 work days.
        DynamicObjectCollection rows = PlanOrderHelper.getCalendar(null, org, "1").getDynamicObjectCollection("dateentry");
        assertEquals(21, rows.size());
        DynamicObjectCollection fromTheTwentieth = PlanOrderHelper.getDefCalendar(
                new QFilter("dateentry.workdate", ">=", day("2026-03-20")), org);
        assertEquals(8, fromTheTwentieth.size());
        assertEquals(day("2026-03-20"), fromTheTwentieth.get(0).getDate("workdate"));
        assertEquals(day("2026-03-31"), fromTheTwentieth.get(7).getDate("workdate"));
        DynamicObjectCollection ninthToThirteenth = PlanOrderHelper.getDefCalendar(new QFilter("dateentry.workdate", ">=",
                day("2026-03-09")).and("dateentry.workdate", "<=", day("2026-03-13")), org);
        assertEquals(4, ninthToThirteenth.size());
        assertEquals(day("2026-03-13"), ninthToThirteenth.get(3).getDate("workdate"));
    }

    /**
     * Without a calendar each lookup gives null or an empty set, and getWorkDate still returns a
     * result, whose start date is null.
     */
    @Test
    void anOrgWithoutCalendar() {
        assertTrue(PlanOrderHelper.getCalendarIds(noCalendarOrg).isEmpty());
        assertNull(PlanOrderHelper.getCalendar(null, noCalendarOrg, "1"));
        assertNull(PlanOrderHelper.getDefCalendar(null, noCalendarOrg));
        assertNull(PlanOrderHelper.getCalendarEntryDates(noCalendarOrg, true));
        assertNull(PlanOrderHelper.getLastDateToDate(noCalendarOrg));
        assertNull(PlanOrderHelper.getWorkDate(noCalendarOrg).getStartDate());
        assertNull(PlanOrderHelper.getRecentWorkDate(new Date(), noCalendarOrg));
    }

    /**
     * getCompDate cuts off the time of day, formatDateTime writes seconds too, getDate moves by
     * calendar days across the month end, and normalize parses by the format it is given.
     */
    @Test
    void dateHelpers() throws Exception {
        Date noon = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-03-06 12:34");
        assertEquals(day("2026-03-06"), PlanOrderHelper.getCompDate(noon));
        assertEquals("2026-03-06 12:34:00", PlanOrderHelper.formatDateTime(noon));
        assertEquals(day("2026-02-27"), PlanOrderHelper.getDate(day("2026-03-06"), -7));
        assertEquals(day("2026-03-06"), PlanOrderHelper.normalize(new SimpleDateFormat("yyyy-MM-dd"), "2026-03-06"));
        // An unparsable string does not throw here; the result is only required to lie after 6
        // March.
        assertTrue(PlanOrderHelper.normalize(new SimpleDateFormat("yyyy-MM-dd"), "bad").getTime() > day("2026-03-06").getTime());
    }
}

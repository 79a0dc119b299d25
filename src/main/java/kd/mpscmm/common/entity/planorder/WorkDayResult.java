/*
 * Holds a work calendar as two maps between a date string and its working-day index, one in each
 * direction, plus the first and last working dates. Both maps start empty rather than null, while
 * the dates start null. Nothing here keeps the two maps in step, so a caller that fills one must
 * fill the other.
 */
package kd.mpscmm.common.entity.planorder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 工作日历：工作日与序号的映射，首末工作日
 */
public class WorkDayResult {

    private Map<String, Integer> dateIndexMap = new HashMap<>();

    private Map<Integer, String> indexdateMap = new HashMap<>();

    private Date startDate;

    private Date endDate;

    public Map<String, Integer> getDateIndexMap() {
        return dateIndexMap;
    }

    public void setDateIndexMap(Map<String, Integer> dateIndexMap) {
        this.dateIndexMap = dateIndexMap;
    }

    public Map<Integer, String> getIndexdateMap() {
        return indexdateMap;
    }

    public void setIndexdateMap(Map<Integer, String> indexdateMap) {
        this.indexdateMap = indexdateMap;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}

// Stand-in for the platform: the rows of a filter.
package kd.bos.entity.filter;

import java.util.List;

public class FilterCondition {

    private final List<SimpleFilterRow> filterRow;

    public FilterCondition(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }
}

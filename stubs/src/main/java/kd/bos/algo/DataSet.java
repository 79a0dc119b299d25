// Stand-in for the platform: rows in memory that are read once, joined and sorted.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterator<Row>, Iterable<Row> {

    private final RowMeta rowMeta;
    private final List<Row> rows;
    private int next;

    public DataSet(RowMeta rowMeta, List<Row> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return rows.get(next++);
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public void close() {
        next = rows.size();
    }

    List<Row> remaining() {
        return rows.subList(next, rows.size());
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /** Sorted by "field [asc|desc]" items, the first item first; a null is lowest. */
    public DataSet orderBy(String[] orders) {
        List<Row> sorted = new ArrayList<>(remaining());
        Comparator<Row> comparator = (x, y) -> 0;
        for (String order : orders) {
            String[] parts = order.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            int index = rowMeta.getFieldIndex(parts[0]);
            if (index < 0) {
                throw new IllegalArgumentException("No column " + parts[0]);
            }
            Comparator<Row> key = (x, y) -> QFilter.compare(x.get(index), y.get(index));
            comparator = comparator.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? key.reversed() : key);
        }
        sorted.sort(comparator);
        return new DataSet(rowMeta, sorted);
    }
}

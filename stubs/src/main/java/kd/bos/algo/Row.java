// Stand-in for the platform: one row of a DataSet.
package kd.bos.algo;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        int index = meta.getFieldIndex(field);
        if (index < 0) {
            throw new IllegalArgumentException("No column " + field);
        }
        return values[index];
    }

    public Long getLong(int index) {
        return (Long) DataType.LongType.convert(values[index]);
    }

}

// Stand-in for the platform: a left join of two DataSets, built by on(..).select(..).finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private String leftField;
    private String rightField;
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        String[] names = new String[leftFields.length + rightFields.length];
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            boolean fromLeft = i < leftFields.length;
            names[i] = fromLeft ? leftFields[i] : rightFields[i - leftFields.length];
            RowMeta meta = fromLeft ? leftMeta : rightMeta;
            types[i] = meta.getDataTypes()[meta.getFieldIndex(names[i])];
        }
        if (leftMeta.getFieldIndex(leftField) < 0 || rightMeta.getFieldIndex(rightField) < 0) {
            throw new IllegalArgumentException("No join column " + leftField + " / " + rightField);
        }
        RowMeta meta = new RowMeta(names, types);
        List<Row> rightRows = new ArrayList<>(right.remaining());
        List<Row> rows = new ArrayList<>();
        for (Row leftRow : left.remaining()) {
            List<Row> matches = new ArrayList<>();
            for (Row rightRow : rightRows) {
                if (leftRow.get(leftField) != null && QFilter.compare(leftRow.get(leftField), rightRow.get(rightField)) == 0) {
                    matches.add(rightRow);
                }
            }
            if (matches.isEmpty()) {
                matches.add(null);
            }
            for (Row rightRow : matches) {
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = i < leftFields.length ? leftRow.get(names[i])
                            : rightRow == null ? null : rightRow.get(names[i]);
                }
                rows.add(new Row(meta, values));
            }
        }
        return new DataSet(meta, rows);
    }
}

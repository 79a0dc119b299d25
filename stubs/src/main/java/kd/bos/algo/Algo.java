// Stand-in for the platform: makes in-memory DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(List<Object[]> values, RowMeta rowMeta) {
        List<Row> rows = new ArrayList<>(values.size());
        for (Object[] value : values) {
            rows.add(new Row(rowMeta, value.clone()));
        }
        return new DataSet(rowMeta, rows);
    }
}

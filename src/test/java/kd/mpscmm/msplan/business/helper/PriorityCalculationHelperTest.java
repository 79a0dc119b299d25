/*
 * Tests the list and DataSet sorting and the weight sum of PriorityCalculationHelper on priority
 * models saved through TestData. Model entries apply in seq order, not in the order they are
 * given. A define maps data ids to levels, and rows mix value types: numbers as Integer, Long,
 * Double or text, and dates as Date, epoch millis or text, all compared by value.
 */
package kd.mpscmm.msplan.business.helper;

import static kd.mpscmm.msplan.TestData.id;
import static kd.mpscmm.msplan.TestData.row;
import static kd.mpscmm.msplan.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msplan.TestData;

class PriorityCalculationHelperTest {

    private static final Long M1 = 7L;
    private static final Long M2 = 8L;

    /** A priority define: data id / level pairs (a null id gives a row without data id). */
    private static long define(Object... idsAndLevels) {
        DynamicObject define = TestData.create("msplan_priority_define");
        for (int i = 0; i < idsAndLevels.length; i += 2) {
            row(define, "entryentity", "dataid", idsAndLevels[i], "prioritylevel", idsAndLevels[i + 1]);
        }
        return id(save(define));
    }

    /** A priority model: seq, element type, field, sort, define per entry. */
    private static long model(Object[]... entries) {
        DynamicObject model = TestData.create("msplan_priority_model");
        for (Object[] entry : entries) {
            row(model, "entryentity", "seq", entry[0], "elementtype", entry[1], "fieldflag", entry[2], "sort", entry[3],
                    "prioritydefine", entry[4]);
        }
        return id(save(model));
    }

    /**
     * Builds a row from pairs of field name and value; a repeated field keeps its last value.
     */
    private static Map<String, Object> data(Object... fieldValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.put((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    /**
     * indexOf uses map equality, so two rows with equal contents would both map to the first
     * index. Every row here differs.
     */
    private static List<Integer> order(List<Map<String, Object>> rows, List<Map<String, Object>> sorted) {
        List<Integer> order = new ArrayList<>();
        for (Map<String, Object> row : sorted) {
            order.add(rows.indexOf(row));
        }
        return order;
    }

    /**
     * Returns midnight of the day in the JVM default zone, as epoch millis.
     */
    private static long date(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(day).getTime();
    }

    /**
     * qty (seq 1, sort "1") puts the text "10" first, then the four quantity-5 rows, whether
     * stored as 5 or 5.0, then row 3, which has no qty. Among the quantity-5 rows, reqdate puts
     * the earliest date first and the undated row 5 last. Rows 4 and 0 share a date, once as a
     * Date and once as text, so M2's level 5 puts row 4 before M1's level 1.
     */
    @Test
    void rowsSortedByQuantityThenDateThenLevel() throws Exception {
        long model = model(new Object[] {2, "1", "reqdate", "0", null}, new Object[] {1, "0", "qty", "1", null},
                new Object[] {3, "2", "material", "0", define(M1, 1, M2, 5)});
        List<Map<String, Object>> rows = Arrays.asList(
                data("qty", 5, "reqdate", "2026-01-03 00:00:00", "material", M1, "n", 0),
                data("qty", "10", "reqdate", new java.util.Date(date("2026-01-02")), "material", M1, "n", 1),
                data("qty", 5.0, "reqdate", date("2026-01-01"), "material", M2, "n", 2),
                data("n", 3),
                data("qty", 5, "reqdate", new java.util.Date(date("2026-01-03")), "material", M2, "n", 4),
                data("qty", 5, "material", M1, "n", 5));
        assertEquals(Arrays.asList(1, 2, 4, 0, 5, 3),
                order(rows, PriorityCalculationHelper.calPlanPriorityModel(model, rows)));
    }

    /**
     * Runs the same keys through a DataSet: qty descending, then reqdate, where the null date of
     * row 5 now comes before the dated rows, then level, so row 4 (level 5) precedes row 0 (level
     * 1). Each level lands in a new column named after the field plus "seq", which is null where
     * the material is null.
     */
    @Test
    void dataSetSortedInOneOrderByWithJoinedLevels() throws Exception {
        long model = model(new Object[] {1, "0", "qty", "1", null}, new Object[] {2, "1", "reqdate", "0", null},
                new Object[] {3, "2", "material", "0", define(M1, 1, M2, 5)});
        Object[][] values = {{5L, date("2026-01-03"), M1}, {10L, date("2026-01-02"), M1}, {5L, date("2026-01-01"), M2},
            {0L, null, null}, {5L, date("2026-01-03"), M2}, {5L, null, M1}};
        RowMeta meta = new RowMeta(new String[] {"qty", "reqdate", "material"},
                new DataType[] {DataType.LongType, DataType.LongType, DataType.LongType});
        DataSet dataSet = Algo.create("test").createDataSet(Arrays.asList(values), meta);
        List<Object[]> sorted = new ArrayList<>();
        for (kd.bos.algo.Row row : PriorityCalculationHelper.sortByDataSet(model, dataSet)) {
            sorted.add(new Object[] {row.get("qty"), row.get("reqdate"), row.get("material"), row.get("materialseq")});
        }
        int[] expected = {1, 5, 2, 4, 0, 3};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(Arrays.asList(values[expected[i]]), Arrays.asList(sorted.get(i)).subList(0, 3));
        }
        assertEquals(5, sorted.get(3)[3]);
        assertEquals(null, sorted.get(5)[3]);

        // an entry without define is skipped, and a field the set lacks gets a null level
        long partial = model(new Object[] {1, "2", "customer", "0", define(9L, 3)}, new Object[] {2, "2", "material", "0", null},
                new Object[] {3, "0", "qty", "1", null});
        List<Object> qtys = new ArrayList<>();
        for (kd.bos.algo.Row row : PriorityCalculationHelper.sortByDataSet(partial,
                Algo.create("test").createDataSet(Arrays.asList(values), meta))) {
            assertEquals(null, row.get("customerseq"));
            qtys.add(row.get("qty"));
        }
        assertEquals(Arrays.asList(10L, 5L, 5L, 5L, 5L, 0L), qtys);
    }

    /**
     * Row 0 sums M2's 5 and customer 9's 3 to 8, even though 9 is given as text, and the Integer 7
     * in row 1 matches M1's level 1. The qty entry has no define and adds nothing, and unknown or
     * missing ids add 0.
     */
    @Test
    void weightIsTheSumOfLevelsOverDefineEntries() {
        long model = model(new Object[] {1, "2", "material", "0", define(M1, 1, M2, 5)},
                new Object[] {2, "0", "qty", "0", null}, new Object[] {3, "2", "customer", "0", define(9L, 3)});
        List<Map<String, Object>> rows = Arrays.asList(data("material", M2, "customer", "9", "qty", 4),
                data("material", 7), data("material", 99L), data());
        assertEquals(Arrays.asList(8, 1, 0, 0), PriorityCalculationHelper.calPlanPriorityWeight(model, rows));
    }

    /**
     * Ascending, with the unparsable "x" read as 0: -1, then x, then 1, then 2.5.
     */
    @Test
    void numbersAscendingWithMissingOrBadNumbersAsZero() {
        long model = model(new Object[] {1, "0", "qty", "0", null});
        List<Map<String, Object>> rows = Arrays.asList(data("qty", "2.5"), data("qty", -1), data("qty", "x"),
                data("qty", 1L));
        assertEquals(Arrays.asList(1, 2, 3, 0), order(rows, PriorityCalculationHelper.calPlanPriorityModel(model, rows)));
    }

    /**
     * Descending: the March text date comes before the January millis. The unparsable text and the
     * missing date follow in input order.
     */
    @Test
    void datesDescendingWithUndatedRowsLastInInputOrder() throws Exception {
        long model = model(new Object[] {1, "1", "d", "1", null});
        List<Map<String, Object>> rows = Arrays.asList(data("d", "not a date"), data("d", date("2026-01-01")),
                data(), data("d", "2026-03-01 10:00:00"));
        assertEquals(Arrays.asList(3, 1, 0, 2), order(rows, PriorityCalculationHelper.calPlanPriorityModel(model, rows)));
    }

    /**
     * Levels run 4, 2, 1, with q descending inside a level: row 3 (M2), then rows 4 and 1 (M1, q 3
     * then 1), then row 0. The unmatched 56L and 55L come last, ordered by q 9 then 1.
     */
    @Test
    void levelsHighestFirstUnmatchedAfterAndOnlyLongIdsMatch() {
        long model = model(new Object[] {1, "2", "m", "0", define(M1, 2, M2, 4, null, 1)},
                new Object[] {2, "0", "q", "1", null});
        List<Map<String, Object>> rows = Arrays.asList(data("m", 7, "q", 1), data("m", M1, "q", 1), data("m", 55L, "q", 1),
                data("m", M2, "q", 0), data("m", M1, "q", 3), data("m", 56L, "q", 9));
        // 7 as an Integer is no Long id, so it counts as id 0 and falls to the level of the row without data id
        assertEquals(Arrays.asList(3, 4, 1, 0, 5, 2), order(rows, PriorityCalculationHelper.calPlanPriorityModel(model, rows)));
    }
}

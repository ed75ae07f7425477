/*
 * Stand-in for the platform's distributed dataset: a small in-memory engine that runs each step
 * over all rows at once.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;

public class DataSetX {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    public DataSetX(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public DataSetX map(MapFunction function) {
        List<Object[]> result = new ArrayList<>();
        rows.forEach(row -> result.add(function.map(row)));
        return new DataSetX(function.getResultRowMeta(), result);
    }

    public DataSetX flatMap(FlatMapFunction function) {
        List<Object[]> result = new ArrayList<>();
        rows.forEach(row -> function.flatMap(row, result::add));
        return new DataSetX(function.getResultRowMeta(), result);
    }

    public GroupbyDataSetX groupBy(String[] groupFields) {
        return new GroupbyDataSetX(groupFields);
    }

    /**
     * Sorts by the named columns, each in ascending order with nulls first.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSetX orderBy(String[] orderFields) {
        Comparator<Object[]> comparator = (a, b) -> 0;
        for (String field : orderFields) {
            int index = rowMeta.getFieldIndex(field);
            comparator = comparator.thenComparing(row -> (Comparable) row[index], Comparator.nullsFirst(Comparator.naturalOrder()));
        }
        List<Object[]> result = new ArrayList<>(rows);
        result.sort(comparator);
        return new DataSetX(rowMeta, result);
    }

    public class GroupbyDataSetX {
        private final String[] groupFields;

        GroupbyDataSetX(String[] groupFields) {
            this.groupFields = groupFields;
        }

        public DataSetX reduceGroup(GroupReduceFunction function) {
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] row : rows) {
                List<Object> key = new ArrayList<>();
                for (String field : groupFields) {
                    key.add(row[rowMeta.getFieldIndex(field)]);
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
            List<Object[]> result = new ArrayList<>();
            groups.values().forEach(group -> function.reduce(group, result::add));
            return new DataSetX(function.getResultRowMeta(), result);
        }
    }
}

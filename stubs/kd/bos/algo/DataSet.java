/*
 * Stand-in for the platform's dataset: rows held in memory and read once, in order, and a
 * group-by that counts the rows of each distinct combination of the named columns.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet {
    private final RowMeta rowMeta;
    private final Iterator<Object[]> rows;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows.iterator();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return new Row(rowMeta, rows.next());
    }

    /**
     * Nothing to release: the rows are in memory.
     */
    public void close() {
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(groupFields);
    }

    public class GroupbyDataSet {
        private final String[] groupFields;
        private String countField;

        GroupbyDataSet(String[] groupFields) {
            this.groupFields = groupFields;
        }

        public GroupbyDataSet count(String name) {
            countField = name;
            return this;
        }

        /**
         * One row a group: the group's values, then its row count as a Long.
         */
        public DataSet finish() {
            Map<List<Object>, Long> counts = new LinkedHashMap<>();
            while (hasNext()) {
                Row row = next();
                List<Object> key = new ArrayList<>();
                for (String field : groupFields) {
                    key.add(row.get(field));
                }
                counts.merge(key, 1L, Long::sum);
            }
            List<Object[]> result = new ArrayList<>();
            counts.forEach((key, count) -> {
                Object[] values = Arrays.copyOf(key.toArray(), groupFields.length + 1);
                values[groupFields.length] = count;
                result.add(values);
            });
            String[] names = Arrays.copyOf(groupFields, groupFields.length + 1);
            names[groupFields.length] = countField;
            return new DataSet(new RowMeta(names), result);
        }
    }
}

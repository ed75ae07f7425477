/*
 * Collapses each group into one row, summing the αsum columns chosen once in the constructor and
 * copying every other column from the group's first row; the output keeps the input layout.
 */
package kd.hr.hrptmc.business.repcalculate.org.func;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupReduceFunction;

/**
 * 每组输出一行：名称以 αsum 结尾的列取组内之和（Long），其余列取组内第一行的值
 */
public class AdminOrgReduceFunction extends GroupReduceFunction {
    private static final String SUM_SUFFIX = "\u03b1sum";
    private final RowMeta rowMeta;
    private final List<Integer> sumIndexes = new ArrayList<>();

    /**
     * @param rowMeta 行结构
     * @param notSumFields 虽以 αsum 结尾但不求和、取第一行值的列
     */
    public AdminOrgReduceFunction(RowMeta rowMeta, Set<String> notSumFields) {
        this.rowMeta = rowMeta;
        String[] names = rowMeta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            // Indexes are fixed from this rowMeta, so the reducer only fits rows of that layout.
            if (names[i].endsWith(SUM_SUFFIX) && !notSumFields.contains(names[i])) {
                sumIndexes.add(i);
            }
        }
    }

    @Override
    public void reduce(List<Object[]> group, Consumer<Object[]> collector) {
        // Cloning leaves the group's first row unchanged while its other columns are reused.
        Object[] result = group.get(0).clone();
        for (int index : sumIndexes) {
            long sum = 0;
            for (Object[] row : group) {
                // Null counts as 0 and each value is cut to long, so 3, null and 2 give 5; an
                // all-null group gives 0, and the sum is always stored as a Long.
                sum += row[index] == null ? 0 : ((Number) row[index]).longValue();
            }
            result[index] = sum;
        }
        collector.accept(result);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}

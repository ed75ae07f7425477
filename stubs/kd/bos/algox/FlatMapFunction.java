/*
 * Stand-in for the platform's distributed flat-map step: one row in, any number out.
 */
package kd.bos.algox;

import java.util.function.Consumer;

import kd.bos.algo.RowMeta;

public abstract class FlatMapFunction {
    public abstract void flatMap(Object[] row, Consumer<Object[]> collector);

    public abstract RowMeta getResultRowMeta();
}

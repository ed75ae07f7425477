/*
 * Stand-in for the platform's distributed reduce step: the rows of one group in, any number out.
 */
package kd.bos.algox;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction {
    public abstract void reduce(List<Object[]> group, Consumer<Object[]> collector);

    public abstract RowMeta getResultRowMeta();
}

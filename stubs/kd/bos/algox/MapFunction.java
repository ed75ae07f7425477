/*
 * Stand-in for the platform's distributed map step: one row in, one row out.
 */
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class MapFunction {
    public abstract Object[] map(Object[] row);

    public abstract RowMeta getResultRowMeta();
}

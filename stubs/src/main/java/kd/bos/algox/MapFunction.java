/* Stand-in for the absent platform: user function called once per row; sourceRowMeta is set before the calls. */
package kd.bos.algox;

import java.io.Serializable;
import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public abstract RowMeta getResultRowMeta();

    public abstract RowX map(RowX row);
}

/* Stand-in for the absent platform: an AlgoX output kept by the session and read back by its id. */
package kd.bos.algo.output;

import java.util.concurrent.atomic.AtomicLong;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public class DataSetOutput implements Output {
    private static final AtomicLong SEQ = new AtomicLong();
    private final RowMeta rowMeta;
    private final String id = "output-" + SEQ.incrementAndGet();

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    /** The fields the output is shaped to; read by the job session. */
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}

/* Stand-in for the absent platform: an AlgoX job: inputs, transforms, outputs, run at commit. */
package kd.bos.algox;

import java.util.concurrent.TimeUnit;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public interface JobSession {
    void commit(long timeout, TimeUnit unit);

    DataSetX fromInput(Input... inputs);

    DataSet readDataSet(String outputId);
}

/* Stand-in for the absent platform: a DataSet handed to an AlgoX job session. */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public class DataSetInput implements Input {
    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** Read by the job session. */
    public DataSet getDataSet() {
        return dataSet;
    }
}

/* Stand-in for the absent platform: a job session; the outputs' data sets are computed at commit, in this thread. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;

final class XSession implements JobSession {
    final String name;
    private final List<Object[]> pending = new ArrayList<>();
    private final Map<String, DataSet> results = new HashMap<>();

    XSession(String name) {
        this.name = name;
    }

    @Override
    public DataSetX fromInput(Input... inputs) {
        DataSet all = null;
        for (Input in : inputs) {
            if (!(in instanceof DataSetInput)) {
                throw new AlgoException("Session " + name + ": unsupported input " + in);
            }
            DataSet d = ((DataSetInput) in).getDataSet().copy();
            all = all == null ? d : all.union(d);
        }
        if (all == null) {
            throw new AlgoException("Session " + name + ": no input");
        }
        DataSet base = all;
        return new XData(this, new XData[0], in -> base.copy());
    }

    void output(XData data, Output out) {
        pending.add(new Object[] {data, out});
    }

    @Override
    public void commit(long timeout, TimeUnit unit) {
        long start = System.currentTimeMillis();
        List<Object[]> jobs = new ArrayList<>(pending);
        pending.clear();
        for (Object[] job : jobs) {
            DataSet d = ((XData) job[0]).data();
            if (job[1] instanceof DataSetOutput) {
                DataSetOutput o = (DataSetOutput) job[1];
                results.put(o.getId(), XData.shape(d, o.getRowMeta()));
            }
        }
        long spent = System.currentTimeMillis() - start;
        if (spent > unit.toMillis(timeout)) {
            throw new CommitTimeoutException("Session " + name + " took " + spent + " ms, over its " + timeout + " " + unit);
        }
    }

    @Override
    public DataSet readDataSet(String outputId) {
        DataSet d = results.get(outputId);
        if (d == null) {
            throw new AlgoException("Session " + name + " has no committed output " + outputId);
        }
        return d.copy();
    }
}

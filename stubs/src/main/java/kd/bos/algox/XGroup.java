/* Stand-in for the absent platform: a grouped DataSetX; as a data set it holds the keys and the sum/max aggregates. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.GroupbyDataSet;

final class XGroup extends XData implements GroupbyDataSetX {
    private final XData parent;
    private final String[] keys;
    private final List<String[]> aggs;

    XGroup(XData parent, String[] keys) {
        this(parent, keys, new ArrayList<>());
    }

    private XGroup(XData parent, String[] keys, List<String[]> aggs) {
        super(parent.session, new XData[] {parent}, in -> {
            GroupbyDataSet g = in[0].groupBy(keys);
            for (String[] a : aggs) {
                if (a[0].equals("sum")) {
                    g.sum(a[1]);
                } else {
                    g.max(a[1]);
                }
            }
            return g.finish();
        });
        this.parent = parent;
        this.keys = keys;
        this.aggs = aggs;
    }

    @Override
    public GroupbyDataSetX max(String field) {
        aggs.add(new String[] {"max", field});
        reset();
        return this;
    }

    @Override
    public GroupbyDataSetX sum(String field) {
        aggs.add(new String[] {"sum", field});
        reset();
        return this;
    }

    @Override
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return new XData(session, new XData[] {parent}, in -> reduce(in[0], keys, function));
    }
}

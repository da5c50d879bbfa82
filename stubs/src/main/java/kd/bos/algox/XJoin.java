/* Stand-in for the absent platform: join builder of two DataSetX, run through the DataSet engine's join. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;

final class XJoin implements JoinDataSetX {
    private final XData left;
    private final XData right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();

    XJoin(XData left, XData right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    @Override
    public JoinDataSetX on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    @Override
    public DataSetX select(String[] leftFields, String[] rightFields) {
        List<String[]> keys = new ArrayList<>(on);
        return new XData(left.session, new XData[] {left, right}, in -> {
            JoinDataSet j = in[0].join(in[1], type);
            for (String[] k : keys) {
                j.on(k[0], k[1]);
            }
            return j.select(leftFields, rightFields).finish();
        });
    }
}

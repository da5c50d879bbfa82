/*
 * Declares a result layout of seven long id columns and one decimal amount. reduce walks each
 * group and counts its rows into a local variable without writing to the collector.
 */
package kd.macc.sca.algox.wip.function;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class FinishFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public void reduce(Iterable<RowX> values, Collector out) {
        // The count stays in this local, so a group yields no output rows.
        int cout=0;
        for (RowX rowX : values) {
            cout++;
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
    	Field[] fields = {
                new Field("id", DataType.LongType),
                new Field("org", DataType.LongType),
                new Field("costaccount", DataType.LongType),
                new Field("costcenter", DataType.LongType),
                new Field("period", DataType.LongType),
                new Field("expenseitem", DataType.LongType),
                new Field("subelement", DataType.LongType),
                new Field("amount", DataType.BigDecimalType)
        };
        return new RowMeta(fields);
    }
}

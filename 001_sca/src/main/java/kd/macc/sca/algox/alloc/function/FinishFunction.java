/*
 * Declares an eight-column result layout for a group-reduce step: id, org, cost account, cost
 * center, period, expense item and subelement as long ids, plus a decimal amount, matching
 * AllocFunction's layout without amtprecision.
 */
package kd.macc.sca.algox.alloc.function;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class FinishFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	@Override
	public RowMeta getResultRowMeta() {
		Field[] fields = new Field[] { 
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

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {

	}

}

/*
 * Group-reduce step over grouped report rows; as shown, reduce passes nothing to the collector and
 * getResultRowMeta returns null.
 */
package kd.macc.sca.algox.report.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class OutlayCostsSumByPeriodFunction extends GroupReduceFunction {
	
	private static final long serialVersionUID = 7067739166749300592L;

	@Override
	public RowMeta getResultRowMeta() {
		return null;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {

	}

}

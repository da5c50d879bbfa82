/*
 * Reduces each group to its first row and emits it with the input layout unchanged; an empty group
 * emits nothing.
 */
package kd.macc.sca.algox.restore.function;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class GroupGetOneDataFunction extends GroupReduceFunction {
	
	private static final long serialVersionUID = 1L;

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector col) {
		Iterator<RowX> iter =iterable.iterator();
		// Rows after the first are never read.
		if(iter.hasNext()){
			RowX row= iter.next();
			col.collect(row);
		}		
	}
}

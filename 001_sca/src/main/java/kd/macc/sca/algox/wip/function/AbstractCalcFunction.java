/*
 * Base group-reduce step: reduce turns a group of rows into entity objects through the subclass's
 * doCalculate and passes them, with the calculation arguments, to CalcHelper.saveResult, writing
 * nothing to the collector. setCalcDataArgs must run before reduce.
 */
package kd.macc.sca.algox.wip.function;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.sca.algox.wip.CalcHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

public abstract class AbstractCalcFunction extends GroupReduceFunction {

	private static final long serialVersionUID = -547462364191130911L;
	private Map<String, Integer> rowMetaIndexMap = new HashMap<>();
	protected CalcDataArgs args = null;

	@Override
	public RowMeta getResultRowMeta() {
		//不用走到我这里
		return null;
	}

	@Override
	public void reduce(Iterable<RowX> values, Collector out) {
		Collection<DynamicObject> saveList = doCalculate(values);
		CalcHelper.saveResult(saveList, args);
	}
	
	abstract Collection<DynamicObject> doCalculate(Iterable<RowX> values);

	/**
	 * 计算参数
	 * @param args
	 */
	public void setCalcDataArgs(CalcDataArgs args) {
		this.args = args;
	}

	/**
	 * Looks up a column's position by name in the subclass's result row meta and caches it,
	 * including -1 for an absent name. The base getResultRowMeta returns null, so a subclass must
	 * override it.
	 */
	protected int getMetaIndex(String key) {
		return rowMetaIndexMap.computeIfAbsent(key, s -> {
			Field[] fields = getResultRowMeta().getFields();
			for (int i = 0; i < fields.length; i++) {
				if (key.equals(fields[i].getName())) {
					return i;
				}
			}
			return -1;
		});
	}

}

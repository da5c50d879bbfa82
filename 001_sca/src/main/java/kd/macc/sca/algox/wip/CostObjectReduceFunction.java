/*
 * Base for per-cost-object group reducers. Subclasses load and save calculation results
 * themselves, so the result row meta declares one long costobject column and nothing here emits a
 * row.
 */
package kd.macc.sca.algox.wip;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 按成本核算对象分组的规约：直接写计算结果单，不输出行（结果行只声明 costobject 供后续分组）
 */
abstract class CostObjectReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 6329451187520397712L;
    protected final CalcDataArgs args;

    CostObjectReduceFunction(CalcDataArgs args) {
        this.args = args;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return new RowMeta(new Field[] {new Field("costobject", DataType.LongType)});
    }

    /** 本期该成本核算对象的计算结果，没有时为 null */
    protected DynamicObject loadResult(Long costObjectId) {
        // Wraps the single id in an array for the batch loader, then takes this id's entry from
        // the returned map.
        return CalcHelper.loadCalResultDynamicObject(new Object[] {costObjectId}, args).get(costObjectId);
    }
}

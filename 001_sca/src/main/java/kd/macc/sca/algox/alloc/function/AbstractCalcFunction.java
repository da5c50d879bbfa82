/*
 * Turns each group of rows into business objects and persists them: reduce passes the group to the
 * subclass's doCalculate and hands the returned collection, with the CalcDataArgs set beforehand
 * through setCalcDataArgs, to CalcHelper.saveResult. Subclasses that override getResultRowMeta can
 * find column positions by name through getMetaIndex.
 */
package kd.macc.sca.algox.alloc.function;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.sca.algox.calc.input.CalcDataArgs;
import kd.macc.sca.algox.task.CalcHelper;

public abstract class AbstractCalcFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 2L;
    /**
     * Field name to column position, filled lazily by getMetaIndex; misses are stored as -1 too.
     */
    private Map<String, Integer> rowMetaIndexMap = new HashMap<>();
    protected CalcDataArgs args = null;
    @Override
    public RowMeta getResultRowMeta() {
        return null;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Collection<DynamicObject> saveList = this.doCalculate(iterable);
        CalcHelper.saveResult(saveList, this.args);
    }

    protected abstract Collection<DynamicObject> doCalculate(Iterable<RowX> iterable);

    public void setCalcDataArgs(CalcDataArgs args) {
        this.args = args;
    }

    /**
     * Gives the zero-based position of key in getResultRowMeta, or -1 when the meta is null, has
     * no fields or lacks the name. With the base getResultRowMeta, which returns null, every key
     * maps to -1. The first answer per key is cached.
     */
    protected int getMetaIndex(String key) {
        return this.rowMetaIndexMap.computeIfAbsent(key, (s) -> {
            RowMeta rowMeta = getResultRowMeta();
            if (rowMeta == null) {
                return -1;
            } else {
                Field[] fields = rowMeta.getFields();
                if (fields == null) {
                    return -1;
                } else {
                    for (int i = 0; i < fields.length; i++) {
                        if (key.equals(fields[i].getName())) {
                            return i;
                        }
                    }
                    return -1;
                }
            }
        });
    }
}

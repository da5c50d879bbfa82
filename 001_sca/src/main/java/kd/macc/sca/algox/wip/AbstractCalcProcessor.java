/*
 * Runs a cost calculation as an AlgoX job. DataSets registered through setDataSetInput become the
 * job's inputs, and wrapDataSetX (which subclasses may override) applies the per-group calculation
 * function. The result is then grouped by costobject and passed through FinishFunction before
 * going to an output that discards the rows. calculate() calls the subclass hook beforCalculate
 * before doCalculate, and doCalculate turns exceptions into a failed CalcResult with a message
 * instead of throwing. The remaining helpers build '#'-separated keys from row fields and copy or
 * add field values onto entries.
 */
package kd.macc.sca.algox.wip;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.alloc.function.FinishFunction;
import kd.macc.sca.algox.alloc.output.CalcResult;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.wip.function.AbstractCalcFunction;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.algox.wip.output.TempRow;

/**
 * @Description: 计算抽象类
 **/
public abstract class AbstractCalcProcessor {

    protected static final Log logger = LogFactory.getLog(AbstractCalcProcessor.class);

    /**
     * Used by the default wrapDataSetX; may be null, in which case the constructor does not hand
     * args to it.
     */
    private AbstractCalcFunction calculateFunction = null;
    protected CalcDataArgs args = null;
    /**
     * Stays null until setDataSetInput receives at least one DataSet; doCalculate skips the job
     * when CadEmptyUtils reports it empty.
     */
    private DataSetInput[] dataSetInputs = null;

    /**
     * Appended after every value in the keys built below, and used to split those keys again in
     * unionFieldRemovedBy.
     */
    protected static final String SPILTSIGN = "#";

    public AbstractCalcProcessor(AbstractCalcFunction calculateFunction, CalcDataArgs args) {
        this.calculateFunction = calculateFunction;
        this.args = args;
        // The function receives the same CalcDataArgs instance; a later setArgs replaces only this
        // processor's reference, not the function's.
        if (null != calculateFunction) {
            this.calculateFunction.setCalcDataArgs(args);
        }
    }

    /**
     * 用计算函数对数据集进行分组规约，子类可重写
     *
     * @param dataSetX
     * @return
     */
    protected DataSetX wrapDataSetX(DataSetX dataSetX) {
        // Hands each group of the combined input to the function given in the constructor.
        return dataSetX.reduceGroup(calculateFunction);
    }

    protected AbstractCalcFunction getCalculateFunction() {
        return calculateFunction;
    }

    protected CalcDataArgs getArgs() {
        return args;
    }

    protected void setArgs(CalcDataArgs args) {
        this.args = args;
    }

    public void setDataSetInput(DataSet... dataSets) {
        // A null array keeps any inputs set earlier; an empty array also leaves them unchanged,
        // since no new array is allocated and the loop does not run.
        if (null == dataSets) {
            return;
        }
        if (dataSets != null && dataSets.length > 0) {
            this.dataSetInputs = new DataSetInput[dataSets.length];
        }
        for (int i = 0; i < dataSets.length; i++) {
            // Inputs keep the order of the DataSets passed in.
            dataSetInputs[i] = new DataSetInput(dataSets[i]);
        }
    }

    public CalcResult calculate() {
        // The hook runs first, so any change it makes to this processor's state is seen when
        // doCalculate reads dataSetInputs.
        beforCalculate(args);
        return doCalculate();
    }

    public abstract void beforCalculate(CalcDataArgs args);

    /**
     * 计算调用 AlgoX 算法
     *
     * @return
     */
    protected CalcResult doCalculate() {
        CalcResult result = new CalcResult();
        // With no inputs, returns a CalcResult untouched, without creating a session.
        if (CadEmptyUtils.isEmpty(dataSetInputs)) {
            return result;
        }
        try {
            JobSession session = AlgoX.createSession("AbstractCalcProcessor.doCalculate");
            DataSetX dataSetX = session.fromInput(dataSetInputs);
            DataSetX mainDs = wrapDataSetX(dataSetX);
            // After the subclass step, rows are regrouped by costobject so that FinishFunction
            // sees all rows of one cost object together; the earlier stage must therefore keep a
            // costobject field.
            mainDs = mainDs.groupBy(new String[]{"costobject"}).reduceGroup(new FinishFunction());
            // The job is only declared here and runs on commit.
            mainDs.output(new IgnoreOutput());

            try {
                // Blocks for up to 60 minutes; success is recorded only if commit returns
                // normally.
                session.commit(60, TimeUnit.MINUTES);
                result.setAllSuccess(true);
            } catch (CommitTimeoutException e) {
                result.setAllSuccess(false);
                // The error map carries the message under key "e", the same shape used in all
                // three failure branches.
                result.setErrInfo(new HashMap<String, Object>() {
                    {
                        put("e", e.getMessage());
                    }
                });
                logger.error("计算有误吗，请检查！", e);
            } catch (RunningTimeoutException e) {
                result.setAllSuccess(false);
                result.setErrInfo(new HashMap<String, Object>() {
                    {
                        put("e", e.getMessage());
                    }
                });
                logger.error("计算有误吗，请检查！", e);
            }

        } catch (Exception e) {
            // Catches failures while building the job as well as any other exception thrown by
            // commit.
            result.setAllSuccess(false);
            result.setErrInfo(new HashMap<String, Object>() {
                {
                    put("e", e.getMessage());
                }
            });
            logger.error("计算有误吗，请检查！", e);
        }
        return result;
    }

    /**
     * 根据逗号拼接的字段，组装字段的值，并用 # 号分割
     *
     * @param fields 逗号分割
     * @param row
     * @return
     */
    protected String unionField2Key(String fields, Row row) {
        StringBuilder sb = new StringBuilder();
        // Example: fields "a,b" with a=1 and b=2 gives "1#2#"; every value, the last included, is
        // followed by '#', and a null value is written as "null".
        for (String field : fields.split(",")) {
            sb.append(row.get(field)).append(SPILTSIGN);
        }
        return sb.toString();
    }

    /**
     * 根据逗号拼接的字段，组装字段的值，并用 # 号分割
     *
     * @param fields 逗号分割
     * @param row
     * @return
     */
    protected String unionField2Key(String fields, TempRow row) {
        StringBuilder sb = new StringBuilder();
        // Same key layout as the Row version, with values read from a TempRow.
        for (String field : fields.split(",")) {
            sb.append(row.get(field)).append(SPILTSIGN);
        }
        return sb.toString();
    }

    /**
     * 根据逗号拼接的字段，组装字段的值，并用 # 号分割
     *
     * @param fields 逗号分割
     * @param row
     * @return
     */
    protected String unionField2Key(String fields, DynamicObject row) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields.split(",")) {
            Object val = row.get(field);
            // A null becomes 0 and a referenced DynamicObject becomes its primary key, so a null
            // org followed by material 5 gives "0#5#".
            if (val == null) {
                val =  0;
            } else if(val instanceof DynamicObject){
                val =  ((DynamicObject) val).getPkValue();
            }
            sb.append(val).append(SPILTSIGN);
        }
        return sb.toString();
    }

    /**
     * 移除指定位置的字段，组成最新字段
     * 例如 keys 为 a1#a2#a3，# 为分割符
     *
     * @param fields
     * @param pos
     * @return
     */
    protected String unionFieldRemovedBy(String fields, int[] pos) {

        StringBuilder sb = new StringBuilder();

        // '#' is not a regex metacharacter, so the split is literal; trailing empty strings are
        // dropped, so "a1#a2#a3#" yields three parts.
        String[] arr = fields.split(SPILTSIGN);

        // Positions are zero-based indexes into the split parts: "a1#a2#a3#" with pos {1} returns
        // "a1#a3#", and an empty pos array returns every part, each followed by '#'.
        for (int i = 0; i < arr.length; i++) {
            final int index = i;
            // 跳过当前位置的数据
            if (Arrays.stream(pos).anyMatch(p -> index == p)) {
                continue;
            }
            sb.append(arr[i]).append(SPILTSIGN);
        }
        return sb.toString();
    }

    /**
     * 批量填充 copyFields 中字段的值
     *
     * @param copyFields
     * @param entry
     * @param row
     */
    protected void batchFillField(List<String> copyFields, DynamicObject entry, Row row) {
        for (String copyFiled : copyFields) {
            // Overwrites each listed field on entry with the row value of the same name.
            entry.set(copyFiled, row.get(copyFiled));
        }
    }

    /**
     * 将 row 中 copyFields 字段的值累加到 entry 上
     *
     * @param copyFields
     * @param entry
     * @param row
     */
    protected void addLastPeriodData(List<String> copyFields, DynamicObject entry, Row row) {
        for (String copyFiled : copyFields) {
            // Adds the row amount to the amount already on entry, so calling this once per source
            // row accumulates a total.
            entry.set(copyFiled, row.getBigDecimal(copyFiled).add(entry.getBigDecimal(copyFiled)));
        }
    }

}

/*
 * Runs a cost calculation as one AlgoX job and reports the outcome in a CalcResult. `calculate`
 * first calls the subclass hook `beforCalculate`, then builds the job. In the job, every input
 * DataSet passes through the calculation function via `wrapDataSetX`. The rows are then grouped by
 * `costobject` and closed by FinishFunction. The job's output is discarded, and only a success
 * flag plus an error map come back. `setDataSetInput` must have supplied inputs before
 * `calculate`, or nothing runs.
 */
package kd.macc.sca.algox.task;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.alloc.function.AbstractCalcFunction;
import kd.macc.sca.algox.alloc.function.FinishFunction;
import kd.macc.sca.algox.alloc.output.CalcResult;
import kd.macc.sca.algox.calc.input.CalcDataArgs;
import kd.macc.sca.algox.utils.CadEmptyUtils;

public abstract class AbstractCalcProcessor {

    protected static final Log logger = LogFactory.getLog(AbstractCalcProcessor.class);

    protected CalcDataArgs args = null;
    private DataSetInput[] dataSetInputs = null;
    private AbstractCalcFunction calculateFunction = null;
    
    private long calculatedBeginTime;

	public abstract void beforCalculate(CalcDataArgs args);

    /**
     * Hands the same args to the function so that the processor and the function read one set of
     * arguments; a null function is accepted and simply not configured.
     */
    public AbstractCalcProcessor(AbstractCalcFunction calculateFunction, CalcDataArgs args) {
        this.calculateFunction = calculateFunction;
        this.args = args;
        if (calculateFunction != null) {
            this.calculateFunction.setCalcDataArgs(args);
        }
    }

    /**
     * The hook runs before `doCalculate` reads the inputs, so a subclass can still change args or
     * call `setDataSetInput` inside it.
     */
    public CalcResult calculate() {
    	// 计算前的前置钩子
    	this.beforCalculate(args);
        CalcResult result = doCalculate();
        return result;
    }

    protected CalcResult doCalculate() {
        CalcResult result = new CalcResult();

        // With no inputs, a fresh CalcResult is returned untouched: neither the success flag nor
        // the error info is set.
        if (CadEmptyUtils.isEmpty(this.dataSetInputs)) {
            return result;
        }

        try {
            JobSession session = AlgoX.createSession("AbstractCalcProcessor.doCalculate");

            // All inputs are merged into a single DataSetX stream, in the order they were given to
            // `setDataSetInput`.
            DataSetX dataSetX = session.fromInput(this.dataSetInputs);

            // Subclasses may override this step to reshape the stream before the finishing stage.
            DataSetX mainDs = this.wrapDataSetX(dataSetX);

            // Rows from the calculation step must carry a `costobject` field, so that
            // FinishFunction sees each cost object's rows as one group.
            mainDs = mainDs.groupBy(new String[] {"costobject"}).reduceGroup(new FinishFunction());

            // IgnoreOutput gives the job a sink, so nothing the functions produce is returned
            // through this method.
            mainDs.output(new IgnoreOutput());
            try {
                // Commit executes the job and waits up to 60 minutes. Both timeout kinds and any
                // other exception end with allSuccess false and the message stored under key "e".
                session.commit(60, TimeUnit.MINUTES);
                result.setAllSuccess(true);
            } catch (CommitTimeoutException e) {
                result.setAllSuccess(false);
                result.setErrInfo(new HashMap<String, Object>() {{put("e", e.getMessage());}});
                logger.error("计算有误，请检查。", e);
            } catch (RunningTimeoutException e) {
                result.setAllSuccess(false);
                result.setErrInfo(new HashMap<String, Object>() {{put("e", e.getMessage());}});
                logger.error("计算有误，请检查。", e);
            }
        } catch (Exception e) {
            result.setAllSuccess(false);
            result.setErrInfo(new HashMap<String, Object>() {{put("e", e.getMessage());}});
            logger.error("计算有误，请检查。", e);
        }

        return result;
    }

    /**
     * The default applies the calculation function as a single reduceGroup over the whole stream,
     * with no grouping keys.
     */
    protected DataSetX wrapDataSetX(DataSetX dataSetX) {
        return dataSetX.reduceGroup(this.calculateFunction);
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

    /**
     * A null argument is ignored. Otherwise each DataSet is wrapped in a DataSetInput at the same
     * index; an empty array leaves any earlier inputs in place.
     */
    public void setDataSetInput(DataSet... dataSets) {
        if (dataSets == null) {
            return;
        }
        if (dataSets != null && dataSets.length > 0) {
            this.dataSetInputs = new DataSetInput[dataSets.length];
        }
        for (int i = 0; i < dataSets.length; i++) {
            this.dataSetInputs[i] = new DataSetInput(dataSets[i]);
        }
    }

	public long getCalculatedBeginTime() {
		return calculatedBeginTime;
	}

	public void setCalculatedBeginTime(long calculatedBeginTime) {
		this.calculatedBeginTime = calculatedBeginTime;
	}

}

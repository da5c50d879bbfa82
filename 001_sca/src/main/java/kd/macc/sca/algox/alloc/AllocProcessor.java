/*
 * Runs a batch allocation as an AlgoX job, with subclasses supplying the rows to allocate. The
 * keys of the parameter's collection map pick which records a subclass loads. The records are
 * grouped by id and reduced by an AllocFunction, and an AllocFunction followed by a FinishFunction
 * consumes what it produces. Subclasses may enrich the parameter through setFunctionAttr before
 * the function receives it.
 */
package kd.macc.sca.algox.alloc;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.alloc.function.AllocFunction;
import kd.macc.sca.algox.alloc.function.FinishFunction;
import kd.macc.sca.algox.alloc.input.AllocDataParameter;
import kd.macc.sca.algox.alloc.output.AllocResult;
import kd.macc.sca.algox.utils.CadEmptyUtils;

public abstract class AllocProcessor {

	private final static Log logger = LogFactory.getLog(AllocProcessor.class);

	/**
	 * 分配入口
	 * 
	 * @param param 分配入参
	 */
	public AllocResult allocate(AllocDataParameter param) {
		return allocateInner(param);
	}

	/**
	 * 分配内部方法 执行分配
	 * 
	 * @param param        分配入参
	 */
	private AllocResult allocateInner(AllocDataParameter param) {
		// 获取需要处理的ID
		Map<Long, Map<Long, Set<String>>> collDataMap = param.getCollDataMap();
		// An empty or null collection map ends the run at once with an empty result, so no query
		// or job session is created.
		if (CadEmptyUtils.isEmpty(collDataMap)) {
			return new AllocResult();
		}
		// Only the outer map's keys are passed down; the inner maps reach the job through the
		// parameter given to AllocFunction.
		DataSet processingAllocDataSet = this.getAllocDataSet(collDataMap.keySet());

		JobSession session = AlgoX.createSession("kd.macc.sca.algox.alloc.AllocProcessor.allocateInner");
		Input processingAllocInput = new DataSetInput(processingAllocDataSet);

		DataSetX processingAllocDx = session.fromInput(processingAllocInput);


		AllocFunction allocFunction = new AllocFunction();
		setFunctionAttr(allocFunction, param);
		// Grouping on id hands every row of one allocation record to a single AllocFunction call.
		DataSetX mainDs = processingAllocDx.groupBy(new String[] { "id" }).reduceGroup(allocFunction);

		FinishFunction finishFunction = new FinishFunction();
		mainDs = mainDs.reduceGroup(finishFunction);
		// The job's rows are discarded, so whatever the run achieves comes from the functions' own
		// side effects.
		mainDs.output(new IgnoreOutput());
		try {
			// Blocks up to 60 minutes; both timeout exceptions propagate unchanged to the caller.
			session.commit(60, TimeUnit.MINUTES);
		} catch (CommitTimeoutException e) {
			throw e;
		} catch (RunningTimeoutException e) {
			throw e;
		}
		// The returned AllocResult is always a new, empty object and carries nothing from the job.
		return new AllocResult();
	}

	/**
	 * 获取分配数据集
	 * 
	 * @param allocDataIds 分配数据ID
	 */
	protected abstract DataSet getAllocDataSet(Set<Long> allocDataIds);

	/**
	 * Hook run before grouping, so an override can add data to the parameter before it is attached
	 * to the function.
	 */
	protected void setFunctionAttr(AllocFunction allocFunction, AllocDataParameter param) {
		allocFunction.setPara(param);
	}
}

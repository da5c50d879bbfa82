/*
 * Runs the material allocation step of a single batch, reporting progress to the task recorder.
 * The detail task id depends on whether the context is a finish calculation. The shown doExecute
 * only logs start and end and updates the task records when the run is not concurrent. Separate
 * helpers query unallocated material collection bills and pass their ids to MatAllocHelper.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.alloc.MatAllocHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.mservice.costcalc.TaskRecorder;

class MatAllocAction extends AbstractSingleBatchAction {

	protected static final Log LOGGER = LogFactory.getLog(MatAllocAction.class);
	
	@Override
	public Long getDetailTaskConfigId() {
		// A finish calculation reports under the absorbed-fee check id; every other run uses the
		// period-end material allocation task id.
		if (getContext().isFinishCalc()) {
			return FinshCalcCheck.CALCTASKABSORBEDFEE;
		} else {
			return TaskHelper.PDENDENTRY_MATALLOC_TASKID;
		}
	}
	
	@Override
	protected void doExecute() {
		LOGGER.info(ResManager.loadKDString("材料分配：开始", "MatAllocAction_0", "macc-sca-mservice"));
		TaskRecorder taskRecorder = getResultManager().getTaskRecorder();

		if(!getContext().getIsConcurrency()) {
			taskRecorder.upateTaskRecordDetail(getDetailTaskConfigId(),"2");
		}

		LOGGER.info(ResManager.loadKDString("材料分配：结束", "MatAllocAction_1", "macc-sca-mservice"));
		
		if(!getContext().getIsConcurrency()) {
			taskRecorder.upateTaskRecordDetail(getDetailTaskConfigId(),"4");
			// This is integer division, so the 15 points are spread across batches. For example, 4
			// batches give 3 points each, and more than 15 batches give 0.
			taskRecorder.upateTaskRecord(15 / getSingleBatchContext().getBatchCount(), "2");
		}
	}

	/**
	 * 获取【未分配的材料归集单】
	 */
	private Set<Long> getUnConfirmAllocId() {
		List<QFilter> filters = new ArrayList<>();
		// The helper adds a business-date condition on the org field to the list, using the
		// context's input args.
		getContext().getFilterBuilder().warpQFilter4BizDate(filters, "org", true, getContext().getInputArgs());
		filters.add(QFilter.of("allocstatus <>?", "2"));
		// Keeps bills whose allocation status is not "2" and whose cost object id is below 1.
		filters.add(QFilter.of("costobject <?", 1L));
		DynamicObjectCollection unConfirmAllocs = QueryServiceHelper.query("sca_matalloc", "id", filters.toArray(new QFilter[0]));
		Set<Long> unAllocSet = new HashSet<>();
		if (!CadEmptyUtils.isEmpty(unConfirmAllocs)) {
			unConfirmAllocs.forEach(alloc->{
				unAllocSet.add(alloc.getLong("id"));
			});	
		}
		
		// The count comes from the queried collection, not from the set.
		LOGGER.info(String.format(ResManager.loadKDString("读取未分配的材料归集单，共取出单据%s张，取数条件：\r\n %s", "MatAllocAction_2", "macc-sca-mservice"),
				unConfirmAllocs.size(), getContext().getFilterBuilder().buildQFilterLogString(filters)));
		return unAllocSet;
	}

	/**
	 * 对材料归集单执行分配
	 * @param unAllocIds 待分配的材料归集单
	 */
	private void doAlloc(Set<Long> unAllocIds) {
		if (CadEmptyUtils.isEmpty(unAllocIds)) {
			return;
		}
		// The helper is called with the ids and the status argument "2".
		MatAllocHelper.doAlloc(unAllocIds, "2");
	}
}

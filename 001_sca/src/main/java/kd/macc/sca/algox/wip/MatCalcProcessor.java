/*
 * Prepares the material step of a cost calculation. Before the shared calculation runs, it finds
 * material allocation records in the queried period that are not in allocation status 2 and have a
 * cost object id below 1, and sends them to MatAllocHelper with status 2. It then queries records
 * now in status 2 for the period and cost objects as the input data set. Task progress is recorded
 * before and after allocation.
 */
package kd.macc.sca.algox.wip;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algox.DataSetX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.alloc.MatAllocHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.wip.function.AbstractCalcFunction;
import kd.macc.sca.algox.wip.function.MatCalcFunction;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

public class MatCalcProcessor extends AbstractCalcProcessor {
	protected static final Log LOGGER = LogFactory.getLog(MatCalcProcessor.class);

	MatCalcProcessor(AbstractCalcFunction calculateFunction, CalcDataArgs args) {
		// The function argument is not used; the parent always receives a new MatCalcFunction.
		super(new MatCalcFunction(), args);
	}
	@Override
	protected DataSetX wrapDataSetX(DataSetX dataSetX) {
		return super.wrapDataSetX(dataSetX);
	}
	@Override
	public void beforCalculate(CalcDataArgs args) {
		LOGGER.info(ResManager.loadKDString("材料计算开始", "MatCalcProcessor_0", "macc-sca-algox"));
		Long user  = Long.parseLong(RequestContext.get().getUserId());
		// The allocation subtask gets status "2" here and "4" once doAlloc returns, so the pair
		// brackets the allocation.
		TaskHelper.upateTaskRecordDetail(TaskHelper.PDEND_TASKID,TaskHelper.PDENDENTRY_MATALLOC_TASKID, "2", user);
		//1. 分配材料
		Set<Long> unAllocids = this.getUnConfirmAllocId(args);
		LOGGER.info(ResManager.loadKDString("未分配的核算对象数量：", "MatCalcProcessor_1", "macc-sca-algox") + String.valueOf(unAllocids == null?0:unAllocids.size()));
		this.doAlloc(unAllocids);
		LOGGER.info(ResManager.loadKDString("材料计算分配完成", "MatCalcProcessor_2", "macc-sca-algox"));
		TaskHelper.upateTaskRecordDetail(TaskHelper.PDEND_TASKID,TaskHelper.PDENDENTRY_MATALLOC_TASKID, "4", user);
		// Integer share of 15 per group, with a group size of 0 treated as 1: a group size of 4
		// gives 15 / 4 = 3, and a group size of 20 gives 0.
		TaskHelper.upateTaskRecord(TaskHelper.PDEND_TASKID,15 / (args.getGroupSize() == 0 ? 1 : args.getGroupSize()), "2",user);
		//2. 准备分配完的数据集
		
		DataSet dataSet = cllocStdValue(args);
		// Becomes the input data set for the calculation that runs after this hook.
		this.setDataSetInput(dataSet);
		LOGGER.info(ResManager.loadKDString("材料计算准备数据完成", "MatCalcProcessor_3", "macc-sca-algox"));
        
	}
	
	/**
	 * Returns null, not an empty set, when nothing matches; doAlloc and the log line both accept
	 * null.
	 */
	private Set<Long> getUnConfirmAllocId(CalcDataArgs args) {
		// 获取所有未分配状态的材料分配单
		List<QFilter> filters = new ArrayList<>();
		args.warpQFilter4BizDate(filters,"org",true);
		filters.add(QFilter.of("allocstatus <>?","2"));
		// Keeps only records whose cost object id is below 1.
		filters.add(QFilter.of("costobject <?",1L));
		DynamicObjectCollection matAllocs = QueryServiceHelper.query("sca_matalloc", "id", filters.toArray(new QFilter[0]));
		
		if(CadEmptyUtils.isEmpty(matAllocs)) {
			return null;
		}
		
		Set<Long> unAllocIds = new HashSet<Long>(); 
		matAllocs.forEach(p->unAllocIds.add(p.getLong("id")));
		
		return unAllocIds;
	}

	private void doAlloc(Set<Long> unAllocIds) {
		if(CadEmptyUtils.isEmpty(unAllocIds)) {
			return;
		}
		// Passes "2", the same status that cllocStdValue filters on, so records allocated here are
		// included in the later query.
		MatAllocHelper.doAlloc(unAllocIds,"2");
		
	}
	
	private DataSet cllocStdValue(CalcDataArgs args) {
		// The aliases flatten header, entry and sub-entry fields into one row set, with the _sub
		// suffix marking sub-entry values.
		String fields = "id,org,costaccount,costcenter,currency,period,material material_count,entryentity.costobejctentry costobject,"
				+ "entryentity.costobejctentry.material material,"
				+ "entryentity.qty qty,entryentity.amount amount,entryentity.costobejctentry.bomversion matversion,entryentity.costobejctentry.auxpty auxpty,entryentity.elemententry element,entryentity.subelemententry subelement,"
				+ "entryentity.subentryentity.id subentryid,"
				+ "entryentity.subentryentity.submaterial material_sub,entryentity.subentryentity.element element_sub,entryentity.subentryentity.subelement subelemen_sub,"
				+ "entryentity.subentryentity.submatverison matversion_sub,entryentity.subentryentity.subauxpty auxpty_sub,entryentity.subentryentity.standardamt amount_sub,entryentity.subentryentity.subqty qty_sub,"
				+ "entryentity.subentryentity.resource resource_sub,entryentity.subentryentity.calcbasis calcbasis_sub"
				;
		List<QFilter> filters = new ArrayList<>();
		args.warpQFilter4Period(filters, "org", true);
		args.wrapQFilter4CostObjects(filters,"entryentity.costobejctentry");
		// Only records in status 2 with application number "sca" are read.
		filters.add(new QFilter("allocstatus","=","2"));
		filters.add(new QFilter("appnum","=","sca"));
		DataSet  dataSet = QueryServiceHelper.queryDataSet("MatCalcProcessor.cllocStdValue", "sca_matalloc", fields, filters.toArray(new QFilter[0]), "");
		return dataSet;
	}
	
}

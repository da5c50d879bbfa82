/*
 * Marks earlier cost calculation results as expired before a batch is recalculated. doExecute
 * takes the input args and the batch's cost object ids, queries the matching sca_calcresult ids,
 * and rewrites their org column through a batched SQL update. It then appends those ids to the
 * batch result manager's expired set and logs the counts. Progress is written to the task recorder
 * only when the context is not concurrent. The cost-confirm query and delete helpers use the same
 * filter builder, plus a cost center condition.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.TaskRecorder;

class MarkExpiredCalcResultAction extends AbstractSingleBatchAction {
	private static final Log LOG = LogFactory.getLog(MarkExpiredCalcResultAction.class);
	private static final String ALGO_KEY_LOAD_CALC_RESULT = "kd.macc.sca.mservice.costcalc.action.MarkExpiredCalcResultAction.loadCalcResult";
	private static final String ALGO_KEY_LOAD_COST_CONFIRM = "kd.macc.sca.mservice.costcalc.action.MarkExpiredCalcResultAction.loadCostConfirm";
	/**
	 * The placeholders are bound in array order: index 0 sets forgid and index 1 selects the row
	 * by fid.
	 */
	private static final String SQL_UPDATE_CALC_RESULT = "update t_sca_calcresult set forgid = ? where fid = ?";

	private CostCalcArgs args;
	
	private List<Object> costObjectIds;
	
	/**
	 * doExecute replaces this set with the loaded ids, so the initial empty set is only a default.
	 */
	private Set<Long> expiredCalcResultIds = new HashSet<>();
	
	/**
	 * In the shown code this is read only for the count in the closing log message, so it stays
	 * empty and the logged count is 0.
	 */
	private Set<Long> expiredCostConfirmIds = new HashSet<>();
	
	@Override
	protected void doExecute() {
		LOG.info(ResManager.loadKDString("清除历史数据：开始", "MarkExpiredCalcResultAction_0", "macc-sca-mservice"));
		
		// Both fields must be set before the load methods run, because those methods read args and
		// costObjectIds rather than taking parameters.
		args = getContext().getInputArgs();
		costObjectIds = getSingleBatchContext().getCostObjectIds();
		
		TaskRecorder taskRecorder = getResultManager().getTaskRecorder();

		// In concurrent mode no task records are touched; otherwise the detail record gets status
		// "2" here and "4" once the update is done.
		if(!getContext().getIsConcurrency()) {
			taskRecorder.upateTaskRecordDetail(FinshCalcCheck.CALCTASKCLEARCALCRES,"2");
		}

		// 将旧的成本计算结果置为失效
		expiredCalcResultIds = loadExpiredCalcResultIds();
		expireCalcResult(expiredCalcResultIds);
		// The ids are added to the batch result manager's shared set, so they stay available after
		// this action returns.
		getSingleBatchResultManager().getExpiredCalcResultIds().addAll(expiredCalcResultIds);
		
		if(!getContext().getIsConcurrency()) {
			// Adds 10 to the overall task progress before closing the detail record.
			taskRecorder.upateTaskRecord(10, "2");
			taskRecorder.upateTaskRecordDetail(FinshCalcCheck.CALCTASKCLEARCALCRES,"4");
		}
		
		String msg = String.format(ResManager.loadKDString("清除历史数据：结束。共删除成本确认单 %s 张，标记失效成本计算单 %s 张", "MarkExpiredCalcResultAction_1", "macc-sca-mservice"),
				expiredCostConfirmIds.size(), expiredCalcResultIds.size());
		LOG.info(msg);
	}

	/**<p>
	 * 获取失效成本计算单集合
	 * <p>
	 */
	private Set<Long> loadExpiredCalcResultIds() {
		// The same filter is built for the cost-confirm query, so both queries select by the same
		// args and cost object ids.
		QFilter qFilter = getContext().getFilterBuilder().buildCalcResultCommonFilter(args, costObjectIds, true, true, true);
		Set<Long> retsultIds = new HashSet<>();
		try (DataSet ds = QueryServiceHelper.queryDataSet(
				ALGO_KEY_LOAD_CALC_RESULT, 
				"sca_calcresult",
				"id",
				new QFilter[] { qFilter },
				null)) {

			while (ds.hasNext()) {
				Row row = ds.next();
				// Column 0 is the only selected field, id. Collecting into a HashSet drops any
				// repeated id.
				retsultIds.add(row.getLong(0));
			}
		}
		String msg = String.format(ResManager.loadKDString("读取历史成本计算结果，共取出单据%s张，取数条件：\r\n %s", "MarkExpiredCalcResultAction_2", "macc-sca-mservice"),
				retsultIds.size(), getContext().getFilterBuilder().buildQFilterLogString(qFilter));
		LOG.info(msg);
		return retsultIds;
	}
	
	private void expireCalcResult(Set<Long> calcResultIds) {
		// A null or empty set returns before any parameter list or database call is made.
		if (calcResultIds == null || calcResultIds.isEmpty()) {
			return;
		}
		
		List<Object[]> paramsList = new ArrayList<>(calcResultIds.size());
		for (Long resultId : calcResultIds) {
			SqlParameter[] params = new SqlParameter[2];
			// Every matched row gets the same fixed org value; only the id parameter changes per
			// row.
			params[0] = new SqlParameter("org", Types.BIGINT, 999999L);
			params[1] = new SqlParameter("id", Types.BIGINT, resultId);
			
			paramsList.add(params);
		}
		// One batch call on the "cal" route runs the update once per id. For example, three ids
		// give three parameter pairs in a single executeBatch.
		DB.executeBatch(new DBRoute("cal"), SQL_UPDATE_CALC_RESULT, paramsList);
		
	}
	
	/**
	 * <p>
	 * 获取失效成本确认单集合
	 * <p>
	 */
	private Set<Long> loadExpiredCostConfirmIds() {
		QFilter qFilter = getContext().getFilterBuilder().buildCalcResultCommonFilter(args, costObjectIds, true, true, true);
		// The cost center condition is added only when the list is non-null and non-empty. A null
		// or empty list leaves the common filter unchanged.
		if (args.getCostCenterIds() != null&& !(args.getCostCenterIds().isEmpty())) {
			qFilter.and(new QFilter("costcenter", "=", args.getCostCenterIds()));
		}
		Set<Long> retsultIds = new HashSet<>();
		try (DataSet ds = QueryServiceHelper.queryDataSet(
				ALGO_KEY_LOAD_COST_CONFIRM,
				"sca_costconfirm",
				"id",
				new QFilter[] { qFilter },
				null)) {

			while (ds.hasNext()) {
				Row row = ds.next();
				retsultIds.add(row.getLong(0));
			}
		}
		String msg = String.format(ResManager.loadKDString("读取历史成本确认单，共取出单据%s张，取数条件：\r\n %s", "MarkExpiredCalcResultAction_3", "macc-sca-mservice"),
				retsultIds.size(), getContext().getFilterBuilder().buildQFilterLogString(qFilter));
		LOG.info(msg);
		return retsultIds;
	}
	
	private void deleteCostConfirm(Set<Long> costConfirmIds) {
		if (costConfirmIds == null || costConfirmIds.isEmpty()) {
			return;
		}
		MainEntityType dataType = EntityMetadataCache.getDataEntityType("sca_costconfirm");
		// The delete goes through entity metadata for sca_costconfirm, passing the ids as an
		// Object array.
		DeleteServiceHelper.delete(dataType, costConfirmIds.toArray());
	}
}

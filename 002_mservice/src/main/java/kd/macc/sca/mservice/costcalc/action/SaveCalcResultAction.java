/*
 * Gathers the calculation-result headers held by the single-batch result manager, plus any headers
 * marked as needing generation, and writes them to storage. Each header is stamped with the
 * current user and time, its entry rows are numbered, and its id is added to the result manager's
 * id collection. Entry rows and manufacturing entry rows are pooled across headers and saved in
 * three batched calls, one per entity type. Financial results add only their manufacturing rows to
 * the save.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CalcResultMfgEntryRow;

/**
 * 任务分片计算动作-保存计算结果
 *
 */
class SaveCalcResultAction extends AbstractSingleBatchAction {

	private static final Log LOG = LogFactory.getLog(SaveCalcResultAction.class);

	@Override
	protected void doExecute() {
		LOG.info(ResManager.loadKDString("保存计算结果：开始", "SaveCalcResultAction_0", "macc-sca-mservice"));
		List<CalcResultHeader> saveCalcResultHeaders = new ArrayList<>(10);
		List<CalcResultEntryRow> saveCalcResultEntryRows = new ArrayList<>(10);
		List<CalcResultMfgEntryRow> saveCalcMfgEntryRows = new ArrayList<>(10);

		Map<Long, CalcResultHeader> calcResults = getSingleBatchResultManager().getCalcResults();
		// The user id stays 0 when the request context's user id is blank; a non-numeric id would
		// make parseLong throw NumberFormatException.
		Long userId = 0L;
		if (StringUtils.isNotBlank(RequestContext.get().getUserId())) {
			userId = Long.parseLong(RequestContext.get().getUserId());
		}
		// The time is read once, so every header saved in this run gets the same modify time.
		Date modifyTime = TimeServiceHelper.now();
		for (Map.Entry<Long, CalcResultHeader> calcResultEntryItem : calcResults.entrySet()) {
			CalcResultHeader calcResult = calcResultEntryItem.getValue();
			saveCalcResultHeaders.add(calcResultEntryItem.getValue());
			// 记录计算结果id到manager
			this.getResultManager().getCalcResultIds().add(calcResult.getId());
			// 设置修改人、修改时间
			calcResult.setModifier(userId);
			calcResult.setModifyTime(modifyTime);
			for (int i = 0; i < calcResult.getEntryRows().size(); i++) {
				CalcResultEntryRow entryRow = (CalcResultEntryRow) calcResult.getEntryRows().get(i);
				// Numbering is 1-based and restarts for each header, so a header with three rows
				// gets 1, 2, 3.
				entryRow.setSeq(i + 1);
				saveCalcResultEntryRows.add(entryRow);
			}
			for (CalcResultMfgEntryRow mfgEntryRow : calcResult.getMfgEntryRows()) {
				saveCalcMfgEntryRows.add(mfgEntryRow);
			}
		}

		// These headers get the same stamping and row numbering, but unlike the loop above their
		// manufacturing rows are not collected.
		if (!CadEmptyUtils.isEmpty(getSingleBatchResultManager().getNeedGenCalcResult())){
			for (CalcResultHeader calcResult : getSingleBatchResultManager().getNeedGenCalcResult()){
				saveCalcResultHeaders.add(calcResult);
				// 记录计算结果id到manager
				this.getResultManager().getCalcResultIds().add(calcResult.getId());
				// 设置修改人、修改时间
				calcResult.setModifier(userId);
				calcResult.setModifyTime(modifyTime);
				for (int i = 0; i < calcResult.getEntryRows().size(); i++) {
					CalcResultEntryRow entryRow = (CalcResultEntryRow) calcResult.getEntryRows().get(i);
					entryRow.setSeq(i + 1);
					saveCalcResultEntryRows.add(entryRow);
				}
			}
		}

		Map<Long, CalcResultHeader> finResults = getSingleBatchResultManager().getFinResults();
		// Only the manufacturing rows of financial results are saved; their headers are not added
		// to the header list.
		for (Map.Entry<Long, CalcResultHeader> calcResultHeaderEntry : finResults.entrySet()) {
			CalcResultHeader value = calcResultHeaderEntry.getValue();
			saveCalcMfgEntryRows.addAll(value.getMfgEntryRows());
		}

		// 先保存单据头，再依次保存单据体
		if (!saveCalcResultHeaders.isEmpty()) {
			// Each save runs only when its list is non-empty, so an empty batch makes no save
			// calls.
			SaveServiceHelper.save(CalcResultHeader.getDataEntityType(), saveCalcResultHeaders.toArray());
		}
		if (!saveCalcResultEntryRows.isEmpty()) {
			SaveServiceHelper.save(CalcResultEntryRow.getDataEntityType(), saveCalcResultEntryRows.toArray());
		}

		if (!saveCalcMfgEntryRows.isEmpty()) {
			SaveServiceHelper.save(CalcResultMfgEntryRow.getDataEntityType(), saveCalcMfgEntryRows.toArray());
		}

		// The logged counts cover headers and entry rows; manufacturing rows are not counted.
		LOG.info(String.format(
				ResManager.loadKDString("保存计算结果：结束，共保存 %s 张, %s 行", "SaveCalcResultAction_1", "macc-sca-mservice"),
				saveCalcResultHeaders.size(), saveCalcResultEntryRows.size()));
	}
}

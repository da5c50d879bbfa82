/*
 * When a calculation run names no cost objects, runs the manufacturing unabsorbed-fee calculation
 * as a single batch with an empty cost object list. It runs once when no manufacturing orgs are
 * given, and otherwise once per manufacturing org.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.CostCalcArgs;

class DealUnAbsorbCalcAction extends AbstractCalcAction {

	private static final Log LOG = LogFactory.getLog(DealUnAbsorbCalcAction.class);

	@Override
	protected void doExecute() {
		CostCalcArgs args = getContext().getInputArgs();
		// Runs only for calculation runs with no explicit cost objects; any other run does nothing
		// here.
		if (args.isCalc() && args.getCostObjectIds().isEmpty()) {
			LOG.info("DealUnAbsorbCalcAction.doExecute() bengin");
			SingleBatchContext singleBatchContext = new SingleBatchContext(getContext());
			// 设置批次信息
			singleBatchContext.setBatchCount(1);
			singleBatchContext.setCurrBatchSeq(1);
			singleBatchContext.setCostObjectIds(new ArrayList<>(0));
			if (CadEmptyUtils.isEmpty(args.getManuOrgIds())) {
				SingleBatchResultManager singleBatchResultManager = new SingleBatchResultManager(getResultManager());
				MfgUnAbsorbFeeCalcAction action = new MfgUnAbsorbFeeCalcAction();
				action.setSingleBatchContext(singleBatchContext);
				action.setSingleBatchResultManager(singleBatchResultManager);
				action.execute();
			} else {
				// Each pass writes its org into the shared args before executing, so after the
				// loop args holds the last org. Each pass gets a fresh result manager but the same
				// batch context.
				for (Long manuOrg : args.getManuOrgIds()) {
					SingleBatchResultManager singleBatchResultManager = new SingleBatchResultManager(getResultManager());
					args.setManuOrgId(manuOrg);
					MfgUnAbsorbFeeCalcAction action = new MfgUnAbsorbFeeCalcAction();
					action.setSingleBatchContext(singleBatchContext);
					action.setSingleBatchResultManager(singleBatchResultManager);
					action.execute();
				}
			}
		}
	}
}

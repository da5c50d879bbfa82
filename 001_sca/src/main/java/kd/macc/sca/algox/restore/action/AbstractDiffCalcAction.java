/*
 * Base class for the difference-calculation steps. It holds the shared context and result manager,
 * which must be injected through the setters before `execute` runs. `execute` is final and only
 * forwards to each subclass's `doExecute`.
 */
package kd.macc.sca.algox.restore.action;

import kd.macc.sca.algox.restore.common.CostCalcResultManager;
import kd.macc.sca.algox.restore.common.DiffCalcContext;

public abstract class AbstractDiffCalcAction implements IDiffCalcAction {

	private DiffCalcContext context;
	private CostCalcResultManager resultManager;

	public DiffCalcContext getContext() {
		return context;
	}

	@Override
	public void setContext(DiffCalcContext context) {
		this.context = context;
	}

	public CostCalcResultManager getResultManager() {
		return resultManager;
	}

	@Override
	public void setResultManager(CostCalcResultManager resultManager) {
		this.resultManager = resultManager;
	}

	@Override
	public final void execute() {
		doExecute();
	}

	protected abstract void doExecute();
}

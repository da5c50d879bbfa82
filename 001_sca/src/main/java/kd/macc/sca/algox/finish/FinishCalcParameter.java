/*
 * Carries the ids that scope one finish calculation run (organisation, cost accounting system and
 * period), plus optional sets of cost center and cost object ids, as a serializable bean with
 * plain getters and setters.
 */
package kd.macc.sca.algox.finish;

import java.io.Serializable;
import java.util.Set;

/**
 * 完工流程计算参数对象
 */
public class FinishCalcParameter implements Serializable {

	private static final long serialVersionUID = 8202904378794915651L;

	/**
	 * The three ids default to 0 rather than null, so an id that was never set reads back as 0.
	 */
	private Long accountOrg = 0L;// 组织id

	private Long costAccount = 0L;// 成本核算体系id

	private Long period = 0L;// 期间id

	/**
	 * Both id sets stay null until a setter is called, and the getters hand back whatever set was
	 * last passed in.
	 */
	private Set<Long> costCenters = null;// 成本中心

	private Set<Long> costObjects = null;// 成本对象

	public Long getAccountOrg() {
		return accountOrg;
	}

	public void setAccountOrg(Long accountOrg) {
		this.accountOrg = accountOrg;
	}

	public Long getCostAccount() {
		return costAccount;
	}

	public void setCostAccount(Long costAccount) {
		this.costAccount = costAccount;
	}

	public Long getPeriod() {
		return period;
	}

	public void setPeriod(Long period) {
		this.period = period;
	}

	public Set<Long> getCostCenters() {
		return costCenters;
	}

	public void setCostCenters(Set<Long> costCenters) {
		this.costCenters = costCenters;
	}

	public Set<Long> getCostObjects() {
		return costObjects;
	}

	public void setCostObjects(Set<Long> costObjects) {
		this.costObjects = costObjects;
	}
}

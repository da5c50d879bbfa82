/*
 * Holds the parameters that DiffCheckQueryHelper reads: org, cost account and period for its
 * filters, optional cost center and product lists, two display switches and the difference type
 * codes.
 */
package kd.macc.sca.algox.restore.report;

import java.io.Serializable;
import java.util.List;

/**
 * 差异检查报表查询参数
 */
public class DiffCheckReportArgs implements Serializable{
	private static final long serialVersionUID = 1L;
	private Long orgId;//核算组织
	private Long costaccountId;//成本账簿
	private Long period;//核算期间
	private Long currencyId;
	private int amtprecision = 2;
	/**
	 * Cost center ids; when null or empty, no cost-center filter is added.
	 */
	private List<Long> costcenters;
	/**
	 * Material master ids; when null or empty, no material filter is added.
	 */
	private List<Long> products;
	/**
	 * Both switches default to true, so a new instance asks for detail rows and hides rows whose
	 * difference is zero.
	 */
	private boolean showdiffonly = true;//仅查询存在差异的记录
	private boolean showdiffdetail = true;//查询对比差异的明细
	/**
	 * Codes such as P, Q, S and R; they must be set before a query, since getCountDS reads the
	 * array's length.
	 */
	private String[] diffTypes;
	
	public Long getOrgId() {
		return orgId;
	}
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	public Long getCostaccountId() {
		return costaccountId;
	}
	public void setCostaccountId(Long costaccountId) {
		this.costaccountId = costaccountId;
	}
	
	public Long getPeriod() {
		return period;
	}
	public void setPeriod(Long period) {
		this.period = period;
	}
	
	public Long getCurrencyId() {
		return currencyId;
	}
	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}
	public List<Long> getCostcenters() {
		return costcenters;
	}
	public void setCostcenters(List<Long> costcenters) {
		this.costcenters = costcenters;
	}
	public List<Long> getProducts() {
		return products;
	}
	public void setProducts(List<Long> products) {
		this.products = products;
	}
	public boolean isShowdiffonly() {
		return showdiffonly;
	}
	public void setShowdiffonly(boolean showdiffonly) {
		this.showdiffonly = showdiffonly;
	}
	public boolean isShowdiffdetail() {
		return showdiffdetail;
	}
	public void setShowdiffdetail(boolean showdiffdetail) {
		this.showdiffdetail = showdiffdetail;
	}
	/**
	 * Returns the stored array itself, so edits to it change the types this object filters on.
	 */
	public String[] getDiffTypes() {
		return diffTypes;
	}
	public void setDiffTypes(String[] diffTypes) {
		this.diffTypes = diffTypes;
	}
	public int getAmtprecision() {
		return amtprecision;
	}
	public void setAmtprecision(int amtprecision) {
		this.amtprecision = amtprecision;
	}
	
	
	
	
	
}

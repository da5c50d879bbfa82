/*
 * Holds the scales and the detail-combination flag that the unit-cost map functions read while
 * building the output cost report. It is serializable so it can be held as a field of those
 * functions.
 */
package kd.macc.sca.algox.report.args;

import java.io.Serializable;

/**
 * 
 * Description: 产出品成本查询参数
 *
 */
public class OutlayCostsCompNewQueryArgs implements Serializable {

	private static final long serialVersionUID = -5603718375643409885L;
	
	/**
	 * Default amount scale of 4 decimal places.
	 */
	private int amtSacle = 4;
	
	/**
	 * Decimal places kept when amounts are divided by quantities into unit prices with half-up
	 * rounding; the default is 6.
	 */
	private int priceSacle = 6;
	
	private boolean isNoDetails = false;// 是否不按明细组合

	public int getAmtSacle() {
		return amtSacle;
	}

	public void setAmtSacle(int amtSacle) {
		this.amtSacle = amtSacle;
	}

	public int getPriceSacle() {
		return priceSacle;
	}

	public void setPriceSacle(int priceSacle) {
		this.priceSacle = priceSacle;
	}

	public boolean isNoDetails() {
		return isNoDetails;
	}

	public void setNoDetails(boolean isNoDetails) {
		this.isNoDetails = isNoDetails;
	}
	
}

/*
 * Sub-item variant; the parent's exact-class check keeps it from ever equalling a
 * CostObjectItemIdKey.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

/**
 * 来源单据 + 分项分组键：同一单据的同一分项只计一次。
 */
public class CostObjectSubItemIdKey extends CostObjectItemIdKey {

	public CostObjectSubItemIdKey(Long id, CostObjectSubItemKey subItemKey) {
		super(id, subItemKey);
	}
}

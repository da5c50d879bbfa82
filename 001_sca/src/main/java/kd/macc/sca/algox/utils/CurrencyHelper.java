package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别帮助类
 * 
 *
 */
public class CurrencyHelper {

	/**
	 * 根据币别标识获取币别
	 * 
	 * @param currencyId 币别标识
	 * 
	 * @return DynamicObject 币别对象
	 * 
	 */
	public static DynamicObject getCurrency(Long currencyId) {
		return BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
	}

	/**
	 * 根据成本账簿获取对应的记账本位币 </br>
	 * <b>逻辑：</b></br>
	 * 取成本账簿下的核算政策DynamicObject，调用BusinessDataServiceHelper.loadSingleFromCache()接口缓存获取，再读取其下currency属性
	 *
	 * @param costAccountId 成本账簿ID
	 * @return 币别Id
	 */
	public static Long getCurrencyByCostAccountId(long costAccountId) {
		// Each step of costaccount -> calpolicy -> currency returns null as soon as a link is
		// missing, rather than throwing.
		DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(costAccountId),
				"cal_bd_costaccount");
		if (dyo == null) { return null; }
		DynamicObject calpolicy = dyo.getDynamicObject("calpolicy");
		if (calpolicy == null) { return null; }
//		再缓存取下币别
		DynamicObject result = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(calpolicy.getLong("id")),
				"cal_bd_calpolicy");
		if (result == null) { return null; }
		return result.getLong("currency.id");
	}

	/**
	 * 根据币别标识获取币别的金额精度
	 * 
	 * @param currencyId 币别标识
	 * 
	 * @return int 币别的金额精度
	 * 
	 */
	public static int getAmtSacleByCurrencyId(Long currencyId) {
		DynamicObject dyo = getCurrency(currencyId);
		// There is no null check, so an unknown currency id fails here instead of returning a
		// default precision.
		return dyo.getInt("amtprecision");
	}

	/**
	 * 根据币别标识获取币别对应的单价精度
	 * 
	 * @param currencyId 币别标识
	 * 
	 * @return int 币别的单价精度
	 * 
	 */
	public static int getPriceSacleByCurrencyId(long currencyId) {
		DynamicObject dyo = getCurrency(currencyId);
		// There is no null check here either. The long parameter is boxed for getCurrency.
		return dyo.getInt("priceprecision");
	}

}

/*
 * Reads cached measurement unit records to give a unit's precision, either from the unit id or
 * through a material's base unit.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单位辅助类
 * 
 *
 */
public class UnitHelper {

	/**
	 * 获取单位信息
	 * 
	 * @return
	 */
	public static DynamicObject getUnitInfo(Long id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_measureunits");
	}
	/**
	 * 根据主键ID获取单位支持的精度
	 * 
	 * @return
	 */
	public static int getScaleByUnitId(Long id) {
		DynamicObject unitInfo = getUnitInfo(id);
		return unitInfo.getInt("precision");
	}
	/**
	 * 根据物料Id获取单位支持的精度
	 * 
	 * @param id
	 * @return
	 */
	public static int getScaleByMaterialId(Long id) {
		DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(id, "bd_material");
		// Follows the material's baseunit reference to the unit id, then reads the precision from
		// the cached unit record.
		DynamicObject unitInfo = getUnitInfo(material.getLong("baseunit.id"));
		return unitInfo.getInt("precision");
	}
}

/*
 * Reports whether a named debug switch is on. It loads sca_debugsetting records by name and
 * returns true only if the first one has isdebug equal to 1; no record gives false.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DebugHelper {
	
	public static boolean isDebugMode(String key) {
		
		// 按名称查询调试设置
		QFilter filter = new QFilter("name", "=", key);
		DynamicObject[] doArr = BusinessDataServiceHelper.load("sca_debugsetting", "isdebug", filter.toArray());
		if (doArr == null || doArr.length == 0) {
			return false;
		}
		
		int isDebug = doArr[0].getInt("isdebug");
		return isDebug == 1;
	}
}

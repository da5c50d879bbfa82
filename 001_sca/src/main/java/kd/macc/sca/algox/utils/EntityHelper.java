/*
 * Generates a bill number for an entity from its code rule, passing a blank data object of that
 * entity's type to the code rule service.
 */
package kd.macc.sca.algox.utils;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

public class EntityHelper {


	/**
	 * 根据实体ID，按编码规则生成单据编号
	 */
	public static String getBillNumber(String entityId) {
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
		ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
		// When the factory returns no instance, the service implementation is created by class
		// name instead.
		if (codeRuleService == null){
			codeRuleService = (ICodeRuleService)TypesContainer.createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
		}
		DynamicObject obj = new DynamicObject(dataEntityType);
		String number = codeRuleService.getNumber(entityId, obj, null);
		return number;
	}
}

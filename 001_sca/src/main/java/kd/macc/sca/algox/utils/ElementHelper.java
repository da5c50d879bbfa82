/*
 * Resolves cost elements and sub-elements for materials and cost objects from cost type
 * configuration. getElementInfos maps each cost object to the element and sub-element under which
 * a given sub-material appears in effective standard cost results. When no such entry is found, it
 * falls back to the material's configured sub-element. getDefSubEle and getDefSubEles give a
 * material's default pair, falling back to the default sub-element under
 * ElementConstant.MATERIAL_ID. The remaining methods are single lookups against cad_elementdetail
 * and cad_subelement; pairs are two ids joined by "@", and the order of the ids differs between
 * methods.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.constants.ElementConstant;

public class ElementHelper {

	/**
	 *  获取成本要素
	 **/
	public static Map<String, String> getElementInfos(Set<Long> costObjectIds, String subMatInfo,
			Date bizDate, Long costaccount, Long orgId, Long manuOrgId) {

		// Keyed by cost object id as a string, valued "element@subelement"; left empty when no
		// cost type can be resolved.
		Map<String, String> elementInfos = new HashMap<>();
		QFilter costObjectFilter = new QFilter("id", "in", costObjectIds);

		DataSet costObjectDataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.utils.ElementHelper.getElementInfos",
				"cad_costobject", "id, material, bomversion, auxpty",
				new QFilter[] {costObjectFilter}, null);



		DynamicObject costaccountInfo = BusinessDataServiceHelper.loadSingle(costaccount, "cal_bd_costaccount");
		Long costTypeId = 0L;
		// The cost type comes from the cost account together with org and manufacturing org; with
		// no cost account it stays 0 and the method returns early.
		if (costaccountInfo != null){
			costTypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costaccountInfo.getLong("id"), orgId, manuOrgId);
		}
		if (CadEmptyUtils.isEmpty(costTypeId)) {
			return elementInfos;
		}

		DynamicObject costTypeInfo = BusinessDataServiceHelper.loadSingle(costTypeId, "cad_costtype");
		// subMatInfo must hold at least three numeric parts joined by "@": material, version and
		// auxiliary property, e.g. "100@200@300". Fewer parts or non-numeric parts throw.
		String[] subMatInfos = subMatInfo.split("@");
		Long materialId = Long.parseLong(subMatInfos[0]);
		Long matvers = Long.parseLong(subMatInfos[1]);
		Long auxproperty = Long.parseLong(subMatInfos[2]);

		QFilter matFilter = new QFilter("material", "=", materialId);
		matFilter.and(new QFilter("costtype", "=", costTypeInfo.getLong("masterid")));
		// The material's own sub-element for this cost type, and its element for the cost type's
		// element type, serve as the fallback; without a configured relation both are 0.
		DynamicObject matAndSubelement = BusinessDataServiceHelper.loadSingle("cad_subelement_material", "subelement", new QFilter[] {matFilter});
		Long defaultSubelement = matAndSubelement==null? 0L : matAndSubelement.getLong("subelement.masterid");
		Long defaultElent =  matAndSubelement==null? 0L : ElementHelper.getElementBySubele(defaultSubelement, costTypeInfo.getLong("elementtype.masterid"));


		//查询子件的要素
		QFilter mainMatFilter = new QFilter("expdate", ">=", bizDate);
		mainMatFilter.and(new QFilter("effectdate", "<=", bizDate));
		mainMatFilter.and(new QFilter("costtype", "=", costTypeInfo.getLong("masterid")));

		// Entry filter: the sub-material must match material, version and auxiliary property
		// exactly.
		QFilter subMatFilter = new QFilter("entryentity.submaterial", "=", materialId);
		subMatFilter.and(new QFilter("entryentity.submatvers", "=", matvers));
		subMatFilter.and(new QFilter("entryentity.subauxproperty", "=", auxproperty));


		DataSet calcInfoDataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.utils.ElementHelper.getElementInfos",
				"cad_calceffectiveresult"
				, "material, matvers, auxproperty, entryentity.element element, entryentity.subelement subelement",
				new QFilter[] {mainMatFilter, subMatFilter},
				null);


		// Every requested cost object is kept. One whose material, BOM version and auxiliary
		// property match no result gets empty element columns.
		JoinDataSet joinDataSet = costObjectDataSet.join(calcInfoDataSet, JoinType.LEFT);
		joinDataSet.on("material", "material");
		joinDataSet.on("bomversion", "matvers");
		joinDataSet.on("auxpty", "auxproperty");
		DataSet costObjectElementDataSet = joinDataSet.select(new String[] {"id" }, new String[] {"element", "subelement"}).finish();



		// A cost object matched by several entries is put once per row, so the last row read wins.
		// For example, a row with element 5 and subelement 7 stores "5@7", while a row missing
		// either stores the fallback, such as "0@0" when nothing is configured.
		for (Row row : costObjectElementDataSet) {
			if (!CadEmptyUtils.isEmpty(row.getString("element")) && !CadEmptyUtils.isEmpty(row.getString("subelement"))) {
				elementInfos.put(row.getString("id"), row.getString("element")+"@"+row.getString("subelement"));
			} else {
				elementInfos.put(row.getString("id"), defaultElent+"@"+defaultSubelement);
			}
		}

		return elementInfos;
	}
	/**
	 * 获取物料的默认子要素
	 **/
	public static String getDefSubEle(Long costTypeId, Long matId){
		List<QFilter> qf = new ArrayList<>(10);
		qf.add(new QFilter("material","=",matId));
		qf.add(new QFilter("costtype","=",costTypeId));
		DynamicObjectCollection subEleMatRel = QueryServiceHelper.query(
				"cad_subelement_material",
				"id, subelement, material",
				qf.toArray(new QFilter[0]));
		// Returned when neither the material's relation nor a material default resolves; the
		// format here is "element@subelement".
		String defSubEleStr = "0@0";
		// Only the first relation row is used if several exist; its element comes from
		// cad_elementdetail, and a missing detail leaves "0@0".
		if (!subEleMatRel.isEmpty()){
			//获取子要素关联要素
			DynamicObject subEleRel = QueryServiceHelper.queryOne("cad_elementdetail", "element, subelement",new QFilter[]{new QFilter("subelement","=",subEleMatRel.get(0).getLong("subelement"))});
			if (subEleRel != null) {
				defSubEleStr = subEleRel.getString("element") + "@" + subEleRel.getLong("subelement");
			}
		} else {
			// Without a relation, the first sub-element flagged as default under the material
			// element is used.
			QFilter defSubEleQf = new QFilter("element","=",ElementConstant.MATERIAL_ID);
			defSubEleQf.and(new QFilter("subelement.defaultvalue","=", true));
			DynamicObjectCollection subEleRels = QueryServiceHelper.query("cad_elementdetail", "element, subelement",new QFilter[]{defSubEleQf});
			if (!subEleRels.isEmpty()){
				DynamicObject subEleRel = subEleRels.get(0);
				defSubEleStr = subEleRel.getString("element") + "@" + subEleRel.getLong("subelement");
			}
		}
		return defSubEleStr;
	}

	/**
	 * 获取物料的默认子要素
	 **/
	public static Map<Long,String> getDefSubEles(Long costTypeId, Set<Long> matIds){
		// Null or empty input returns an empty map without querying.
		if (matIds == null || matIds.size() ==0){
			return new HashMap<>();
		}
		List<QFilter> qf = new ArrayList<>(10);
		qf.add(new QFilter("material","in",matIds));
		qf.add(new QFilter("costtype","=",costTypeId));
		DynamicObjectCollection subEleMatRel = QueryServiceHelper.query(
				"cad_subelement_material",
				"id, subelement, material",
				qf.toArray(new QFilter[0]));
		// 物料与子要素关系值
		Map<Long, Long> subEle2MatRelMap = new HashMap<>(16);
		// If a material has several relation rows, the last one read wins.
		subEleMatRel.forEach(s -> subEle2MatRelMap.put(s.getLong("material"), s.getLong("subelement")));
		//取出对应子要素与要素关系
		Map<Long, Long> subEleToEleMap = new HashMap<>(16);
		QFilter subQf = new QFilter("subelement","in",subEle2MatRelMap.values());
		// The element lookup runs only when some material has a relation.
		if (!subEle2MatRelMap.isEmpty()){
			DynamicObjectCollection subEleRels = QueryServiceHelper.query("cad_elementdetail",
					"element, subelement",
					new QFilter[]{subQf});
			subEleRels.forEach(s -> subEleToEleMap.put(s.getLong("subelement"),s.getLong("element")));
		}
		//获取默认值（无默认的返回0@0）
		String defSubEleStr = "0@0";
		QFilter defSubEleQf = new QFilter("element","=",ElementConstant.MATERIAL_ID);
		defSubEleQf.and(new QFilter("subelement.defaultvalue","=", true));
		DynamicObjectCollection subEleRels = QueryServiceHelper.query("cad_elementdetail",
				"element, subelement",
				new QFilter[]{defSubEleQf});
		if (!subEleRels.isEmpty()){
			DynamicObject subEleRel = subEleRels.get(0);
			// The order here is "subelement@element", the reverse of getDefSubEle; every material
			// without its own relation shares this string.
			defSubEleStr =subEleRel.getLong("subelement") + "@" +subEleRel.getLong("element") ;
		}
		//产出结果集
		Map<Long, String> matToSubEleMap = new HashMap<>(16);
		for (Long matId: matIds){
			Long subEleId =subEle2MatRelMap.get(matId);
			// A missing or zero sub-element id falls back to the default string.
			if (subEleId==null||subEleId==0){
				//物料没有配置子要素使用默认值
				matToSubEleMap.put(matId,defSubEleStr);
			}else{
				Long eleId = subEleToEleMap.get(subEleId);
				matToSubEleMap.put(matId, subEleId + "@" + eleId);
			}
		}
		return matToSubEleMap;
	}

	/**
	 * Returns the master id of the element paired with the sub-element under the given element
	 * type in cad_elementdetail, or 0 when no pair exists.
	 */
	public static Long getElementBySubele(Long subelementId, Long elementtype) {

		QFilter subelementFilter = new QFilter("subelement", "=", subelementId);
		subelementFilter.and(new QFilter("elementtype", "=", elementtype));

		DynamicObject elementAndSubelement = BusinessDataServiceHelper.loadSingle("cad_elementdetail", "element", new QFilter[] {subelementFilter});

		return elementAndSubelement==null? 0L : elementAndSubelement.getLong("element.masterid");

	}

	/**
	 * 根据子要素id，判断子要素类型是否为001或002
	 */
	public static boolean isMatSubElement(Long subelementId) {

		QFilter subelementFilter = new QFilter("id", "=", subelementId);
		subelementFilter.and(new QFilter("type", "in", Arrays.asList("001", "002")));

		// exists only checks for a match, so an unknown id and a non-matching type both return
		// false.
		return QueryServiceHelper.exists("cad_subelement", new QFilter[]{subelementFilter});
	}

	/**
	 * Returns the id of a sub-element of type '001' flagged as default, or null rather than 0 when
	 * there is none.
	 */
	public static Long getMatDefSubEle() {

		QFilter typeFilter = new QFilter("type", "=", "001");
		QFilter isdefault = new QFilter("defaultvalue", "=", '1');

		DynamicObject subEle = QueryServiceHelper.queryOne("cad_subelement", "id",
				new QFilter[]{typeFilter, isdefault});

		return subEle == null ? null : subEle.getLong("id");
	}

	/**
	 * Collects the ids of all sub-elements of type '001' or '002'; the set is empty when none
	 * exist.
	 */
	public static Set<Long> getMatSubEle() {

		Set<Long> matSubElement = new HashSet<>(16);

		QFilter matFilter = new QFilter("type", "in", Arrays.asList("001", "002"));
		DynamicObjectCollection subElements = QueryServiceHelper.query("cad_subelement", "id", new QFilter[]{matFilter});

		for (DynamicObject subElement : subElements) {
			matSubElement.add(subElement.getLong("id"));
		}

		return matSubElement;
	}
}

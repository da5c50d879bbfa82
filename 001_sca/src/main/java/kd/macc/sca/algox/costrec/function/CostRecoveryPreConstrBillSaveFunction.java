/*
 * Builds and saves three bills for one group of cost rows: a hidden pre-carryover half-product
 * bill (sca_halfprdhide), a half-product structure bill (sca_halfprdstructure) and a cost recovery
 * bill (sca_costrecovry). reduce first copies the group into RowX rows. A first pass then takes
 * product header data from the first row, totals level-1 main rows and files transfer and purchase
 * detail rows into a keyed map. A second pass turns each main row into bill entries, attaches
 * matching detail rows as sub-entries and sums child amounts per parent tree path. Those parent
 * sums then set the leaf flags just before each bill is saved.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CurrencyHelper;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.EntityHelper;

/**
 * 生成成本回收单
 */
public class CostRecoveryPreConstrBillSaveFunction extends GroupReduceFunction {


	private static final long serialVersionUID = -1956456673757226285L;


	/**
	 * reduce reads the row schema, the run parameters and two lookups keyed by calculation org id,
	 * so all four must be set before the function runs.
	 */
	public CostRecoveryPreConstrBillSaveFunction(RowMeta srcMeta, CostRecoveryParams crParams,
			Map<Long, Set<Long>> userModifyMaterialIdSetMap,
			Map<Long, Long> keyCalOrgIdValCostAccountIdMap) {
		super();
		this.srcMeta = srcMeta;
		this.crParams = crParams;
		this.userModifyMaterialIdSetMap = userModifyMaterialIdSetMap;
		this.keyCalOrgIdValCostAccountIdMap = keyCalOrgIdValCostAccountIdMap;
	}

	private RowMeta srcMeta;
	private CostRecoveryParams crParams;
	/**
	 * Maps a calculation org id to material ids for which the structure bill is not saved; a
	 * missing key excludes no material.
	 */
	private Map<Long, Set<Long>> userModifyMaterialIdSetMap;

	/**
	 * Maps a calculation org id to its cost account id. reduce looks it up with the group's
	 * calOrgId to choose the account and, through it, the currency and the amount scale.
	 */
	private Map<Long, Long> keyCalOrgIdValCostAccountIdMap;




	public RowMeta getSrcMeta() {
		return srcMeta;
	}



	public void setSrcMeta(RowMeta srcMeta) {
		this.srcMeta = srcMeta;
	}

	/**
	 * 结果集
	 */
	public RowMeta getResultRowMeta() {
		// The output schema is the input schema unchanged; the work of reduce is the bills it
		// saves.
		return this.srcMeta;
	}
	



	/**
	 * 建立通用字段
	 */
	public void setCommonFields(DynamicObject dyo) {
		// One timestamp is read and reused, so the create, audit and modify times are identical;
		// status C is set together with the auditor and audit date.
		Date date = TimeServiceHelper.now();
		// The request user id is parsed as a long, so a non-numeric id makes parseLong throw
		// before any field is set.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		dyo.set("billstatus", "C");
		dyo.set("createtime", date);
		dyo.set("auditdate", date);
		dyo.set("modifytime", date);
		dyo.set("creator_id", userId);
		dyo.set("modifier_id", userId);
		dyo.set("auditor_id", userId);
	}


	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// Rebuilds a DataSet from the group using the listed fields. Each row is then copied field
		// by field into a fresh RowX of srcMeta's width, so later steps can read and overwrite
		// values by srcMeta index.
		DataSet dataset = DataSetXHelper.getDsFromAlgoxRows(iterable, new String[] { "subEntryType","materialId","level", "treepath", "subMaterialId","elementId","subElementId"}, srcMeta);
		List<RowX> rowxs = new ArrayList<>(64);
		while (dataset.hasNext()) {
			Row row=dataset.next();
			RowX rowx= new RowX(srcMeta.getFieldCount());
			for(int i=0;i<srcMeta.getFieldCount();i++) {
				rowx.set(i, row.get(i));
			}
			rowxs.add(rowx);
		}
		Iterator<RowX> it = rowxs.iterator();
		/**预结转半成品隐藏**/
		DynamicObject preHalfbill = BusinessDataServiceHelper.newDynamicObject("sca_halfprdhide");
		/**预结转半成品清单打开**/
		DynamicObject preHalfbillFront = BusinessDataServiceHelper.newDynamicObject("sca_halfprdstructure");
		/**成本回收单**/
		DynamicObject costRecoveryBill = BusinessDataServiceHelper.newDynamicObject("sca_costrecovry");

		// Only the structure bill takes a number from EntityHelper; the other two bills get
		// generated string ids as their numbers.
		preHalfbillFront.set("billno", EntityHelper.getBillNumber("sca_halfprdstructure"));
		
		setCommonFields(preHalfbill);
		setCommonFields(costRecoveryBill);
		setCommonFields(preHalfbillFront);
		costRecoveryBill.set("billno", ID.genStringId());
		preHalfbill.set("billno", ID.genStringId());
		costRecoveryBill.set("calcreport", crParams.getCalcReportId());
		
		// These totals collect only level-1 main rows; unitTotalAmount is filled in the second
		// pass.
		BigDecimal totalAmount = BigDecimal.ZERO;		//汇总实际成本
		BigDecimal totalFinAmount = BigDecimal.ZERO;
		BigDecimal totalPreAmount = BigDecimal.ZERO;
		BigDecimal totalTransInAmount = BigDecimal.ZERO;
		BigDecimal totalPursInAmount = BigDecimal.ZERO;
		BigDecimal unitTotalAmount = BigDecimal.ZERO;	//汇总单位成本（保存预结转半成品隐藏用）
		// Product header values start at zero. With an empty group they stay zero and no bill gets
		// entries, so nothing is saved.
		Long materialId = 0L;
		Long materialVerId = 0L;
		Long materialAuxPropId = 0L;
		Long calOrgId = 0L;
		Long invOrgId = 0L;
		BigDecimal preProQty = BigDecimal.ZERO;
		BigDecimal proQty = BigDecimal.ZERO;
		BigDecimal proTransInQty = BigDecimal.ZERO;
		BigDecimal proPursInQty = BigDecimal.ZERO;
		List<RowX> allRowX = Lists.newArrayList();
		Map<String,List<RowX>> subEntryMap =  Maps.newHashMapWithExpectedSize(64);
		int index = 0;
		while (it.hasNext()) {
			RowX row = it.next();
			//为第一条数据 则将产品信息赋值
			if (index == 0) {
				materialId = row.getLong(srcMeta.getFieldIndex("materialId"));
				materialVerId = row.getLong(srcMeta.getFieldIndex("materialVerId"));
				materialAuxPropId = row.getLong(srcMeta.getFieldIndex("materialAuxPropId"));
				calOrgId = row.getLong(srcMeta.getFieldIndex("calOrgId"));
				invOrgId = row.getLong(srcMeta.getFieldIndex("invOrgId"));
				preProQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("preProQty")));
				proQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proQty")));
				proTransInQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proTransInQty")));
				proPursInQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proPursInQty")));
			}
			// Type 0 rows become main entries. Types 11 and 22 are product-level transfer and
			// purchase details, and types 1 and 2 are component-level details. Any other type is
			// dropped.
			int subEntryType = row.getInteger(srcMeta.getFieldIndex("subEntryType"));
			if (subEntryType == 0) {	//主单据实际成本汇总
				// These amounts are rounded half-up with crParams' amount scale. The second pass
				// rounds entry amounts with the currency's scale instead.
				BigDecimal preAmount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("preAmount"))).setScale(crParams.getAmtScale(), BigDecimal.ROUND_HALF_UP);
				BigDecimal finAmount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmount"))).setScale(crParams.getAmtScale(), BigDecimal.ROUND_HALF_UP);
				BigDecimal transInAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("transInAmt"))).setScale(crParams.getAmtScale(), BigDecimal.ROUND_HALF_UP);
				BigDecimal pursInAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pursInAmt"))).setScale(crParams.getAmtScale(), BigDecimal.ROUND_HALF_UP);
				BigDecimal actAmount = getActAmount(row);
				// Writes the chosen actual amount back into the row's actAmount field before the
				// row is kept for the second pass.
				row.set(srcMeta.getFieldIndex("actAmount"), actAmount);
				
				int level = row.getInteger(srcMeta.getFieldIndex("level"));
				// Only level-1 rows feed the head totals, so rows at deeper levels never add to
				// them.
				if (level == 1) {
					/**总实际成本**/
					totalAmount=totalAmount.add(actAmount);
					/**总完工成本**/
					totalFinAmount=totalFinAmount.add(finAmount);
					/**总预结转成本**/
					totalPreAmount=totalPreAmount.add(preAmount);
					/**总转入成本**/
					totalTransInAmount=totalTransInAmount.add(transInAmt);
					/**总采购成本**/
					totalPursInAmount=totalPursInAmount.add(pursInAmt);
				}
				allRowX.add(row);
			} else if (subEntryType == 11 || subEntryType == 22) {	//产品本身的转入、采购明细，按产品归集，不进入主分录
				// The key has the form product@version@auxprop, for example 1001@0@0. The same key
				// is later built from the header product, so these details attach to the product
				// entry only when they match the first row's product.
				String key = row.getLong(srcMeta.getFieldIndex("materialId")) + "@" + 
						row.getLong(srcMeta.getFieldIndex("materialVerId")) + "@" +
						row.getLong(srcMeta.getFieldIndex("materialAuxPropId"));
				List<RowX> list = subEntryMap.computeIfAbsent(key,  p-> { return Lists.newArrayList();});
				list.add(row);
			}else {
				if (subEntryType == 1 || subEntryType == 2) {
					String treePath = row.getString(srcMeta.getFieldIndex("treePath"));
					String subElementId = row.getString(srcMeta.getFieldIndex("subElementId"));
					String isUnAbsorbd = row.getString(srcMeta.getFieldIndex("isUnAbsorbd"));
	
					// The key treePath@subElementId@isUnAbsorbd is rebuilt for each main row in
					// the second pass to find these component details.
					String key = treePath+"@"+subElementId + "@" + isUnAbsorbd;
					List<RowX> list = subEntryMap.computeIfAbsent(key,  p-> { return Lists.newArrayList();});
					list.add(row);
				}
			}
			index++;
		}
		
		/**按核算组织取成本账簿**/
		Long costAccountId = keyCalOrgIdValCostAccountIdMap.get(calOrgId);
		Long currencyId = CurrencyHelper.getCurrencyByCostAccountId(costAccountId);
		
		/* 获取金额精度 */
		int amtScale = CurrencyHelper.getAmtSacleByCurrencyId(currencyId);
		/**成本账簿**/
		preHalfbill.set("costaccount_id",costAccountId);
		preHalfbillFront.set("costaccount_id",costAccountId);
		costRecoveryBill.set("costaccount_id", costAccountId);
		/**成本中心**/
		preHalfbill.set("org_id", calOrgId);
		preHalfbillFront.set("org_id",calOrgId);
		costRecoveryBill.set("org_id", calOrgId);
		/** 指定了生产组织时直接赋值 **/
		
		if (crParams.getManuOrgId() != 0L) {
			preHalfbill.set("prdorg_id", crParams.getManuOrgId());
			preHalfbillFront.set("prdorg_id", crParams.getManuOrgId());
			costRecoveryBill.set("manuorg_id", crParams.getManuOrgId());
		}
		/**币别**/
		preHalfbill.set("currency_id",currencyId);
		preHalfbillFront.set("currency_id",currencyId);
		costRecoveryBill.set("currency_id", currencyId);
		
		/**期间**/
		preHalfbill.set("period_id", crParams.getNextPeriodId());
		preHalfbillFront.set("period_id", crParams.getNextPeriodId());
		costRecoveryBill.set("period_id", crParams.getPeriodId());
		
		costRecoveryBill.set("caltime", TimeServiceHelper.now());
		
		// Maps a parent tree path to the sums of its children's finished, transfer-in and purchase
		// amounts, in that order. Its keys also mark which entries are parents.
		Map<String, BigDecimal[]> parentSetMap = Maps.newHashMapWithExpectedSize(16);
		// index is reused as the entry sequence and only rises for rows that produce entries, so
		// seq stays without gaps after skipped rows.
		index = 0;
		for (RowX row : allRowX) {
			BigDecimal preQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("preQty")));
			BigDecimal finQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finQty")));
			BigDecimal transInQty = BigDecimalUtils
					.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("transInQty")));
			BigDecimal pursInQty = BigDecimalUtils
					.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pursInQty")));
			// The actual quantity and amount each come from the purchase, transfer or finish
			// field, whichever is the first non-zero.
			BigDecimal actQty = getActQty(row);
			BigDecimal preAmount = BigDecimalUtils
					.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("preAmount"))).setScale(amtScale, BigDecimal.ROUND_HALF_UP);
			BigDecimal finAmount = BigDecimalUtils
					.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmount"))).setScale(amtScale, BigDecimal.ROUND_HALF_UP);
			BigDecimal transInAmt = BigDecimalUtils
					.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("transInAmt")))
					.setScale(amtScale, BigDecimal.ROUND_HALF_UP);
			BigDecimal pursInAmt = BigDecimalUtils
					.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pursInAmt"))).setScale(amtScale, BigDecimal.ROUND_HALF_UP);
			BigDecimal actAmount = getActAmount(row);
			// A row with zero actual quantity and zero actual amount produces no entry in any bill
			// and adds nothing to parentSetMap.
			if(BigDecimal.ZERO.compareTo(actQty)==0&&BigDecimal.ZERO.compareTo(actAmount)==0) {
				continue;
			}
			/**预结转产量、产成品产量、汇总转入产量、汇总采购产量**/
			BigDecimal preTotalQty = preProQty.add(proQty).add(proTransInQty).add(proPursInQty);
			BigDecimal unitQty = BigDecimal.ZERO;
			BigDecimal unitAmt = BigDecimal.ZERO;
			if (preTotalQty.compareTo(BigDecimal.ZERO) != 0) {
				unitQty = actQty.divide(preTotalQty, 10, BigDecimal.ROUND_HALF_UP);
				unitQty = unitQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unitQty; // 存在负数
				unitAmt = actAmount.divide(preTotalQty, 10, BigDecimal.ROUND_HALF_UP).setScale(crParams.getPriceScale(),RoundingMode.HALF_UP);
			}
			/**预结转半成品隐藏分录**/
			DynamicObject preHalfEntry = preHalfbill.getDynamicObjectCollection("entryentity").addNew();
			/**成本回收单分录**/
			DynamicObject costRecoveryEntry = costRecoveryBill.getDynamicObjectCollection("entryentity").addNew();
			preHalfEntry.set("qty",unitQty);   //预结转半成品隐藏单位数量
			preHalfEntry.set("amount",unitAmt);	//预结转半成品隐藏单位成本
			Long subMaterialId = row.getLong(srcMeta.getFieldIndex("subMaterialId")); 
			preHalfEntry.set("element_id", row.getLong(srcMeta.getFieldIndex("elementId")));
			costRecoveryEntry.set("element_id", row.getLong(srcMeta.getFieldIndex("elementId")));
			Long subElementId = row.getLong(srcMeta.getFieldIndex("subElementId"));
			preHalfEntry.set("subelement_id", subElementId);
			costRecoveryEntry.set("subelement_id", subElementId);
			int level = row.getInteger(srcMeta.getFieldIndex("level"));
			preHalfEntry.set("level", level);
			costRecoveryEntry.set("level", row.getInteger(srcMeta.getFieldIndex("level")));	 //成本回收单层级
			
			String treePath = row.getString(srcMeta.getFieldIndex("treepath"));
			
			preHalfEntry.set("treePath", treePath);		       //预结转半成品隐藏树路径
			costRecoveryEntry.set("treePath", treePath);	 
			
			preHalfEntry.set("submaterial_id", subMaterialId);	       //预结转半成品隐藏子物料ID
			costRecoveryEntry.set("submaterial_id", subMaterialId);
			
			preHalfEntry.set("submaterialversion_id", row.getLong(srcMeta.getFieldIndex("subMertialVerId")));	       //预结转半成品隐藏子物料版本ID
			costRecoveryEntry.set("submaterialver_id", row.getLong(srcMeta.getFieldIndex("subMertialVerId")));
			
			preHalfEntry.set("submaterialauxprop_id", row.getLong(srcMeta.getFieldIndex("subMerialAuxPropId")));	  //预结转半成品隐藏子物料辅助属性ID
			costRecoveryEntry.set("submaterialauxprop_id", row.getLong(srcMeta.getFieldIndex("subMerialAuxPropId")));

			String isUnAbsorbd = row.getString(srcMeta.getFieldIndex("isUnAbsorbd"));
			costRecoveryEntry.set("isunabsorb", isUnAbsorbd);
			preHalfEntry.set("isunabsorb", isUnAbsorbd);
			// This is the row's share of the level-1 actual total at ten decimals; for example, 25
			// of 200 gives 0.125. It is zero when the total is zero. Deeper rows are measured
			// against the same level-1 total.
			BigDecimal amountCoeff = BigDecimal.ZERO;
			if(totalAmount.compareTo(BigDecimal.ZERO)!=0) {
				amountCoeff = actAmount.divide(totalAmount,10,RoundingMode.HALF_UP);
			}
			preHalfEntry.set("amountcoeff",amountCoeff);
			// The sum of level-1 unit amounts becomes the totalamount of both half-product bills.
			if (level == 1) {
				unitTotalAmount = unitTotalAmount.add(unitAmt);
			}
			
			/**成本回收单录入实际成本字段**/
			/**预结转数量**/
			costRecoveryEntry.set("preQty", preQty);
			/**预结转成本**/
			costRecoveryEntry.set("preAmount", preAmount.setScale(amtScale, RoundingMode.HALF_UP));
			costRecoveryEntry.set("qty", finQty);
			costRecoveryEntry.set("amount", finAmount.setScale(amtScale, RoundingMode.HALF_UP));
			costRecoveryEntry.set("transinqty", transInQty);
			costRecoveryEntry.set("transinamount", transInAmt.setScale(amtScale, RoundingMode.HALF_UP));
			costRecoveryEntry.set("purqty", pursInQty);
			costRecoveryEntry.set("puramount", pursInAmt.setScale(amtScale, RoundingMode.HALF_UP));
			costRecoveryEntry.set("actqty", actQty);
			costRecoveryEntry.set("actamount", actAmount.setScale(amtScale, RoundingMode.HALF_UP));
			
			
			// Both entries get the same seq, which keeps the hidden bill and the recovery bill
			// aligned row for row.
			preHalfEntry.set("seq", index+1); costRecoveryEntry.set("seq", index+1);
			
			/** 预结转半成品清单打开只核算第一层 **/
			if (level == 1) {
				DynamicObject preHalfFrontEntry = preHalfbillFront.getDynamicObjectCollection("entryentity").addNew();
				preHalfFrontEntry.set("element_id", row.getLong(srcMeta.getFieldIndex("elementId")));
				preHalfFrontEntry.set("subelement_id", row.getLong(srcMeta.getFieldIndex("subElementId")));
				preHalfFrontEntry.set("submaterial_id", subMaterialId);
				DynamicObject subMaterialObj = BusinessDataServiceHelper.loadSingleFromCache(subMaterialId,"bd_material");
				if(subMaterialObj != null){
					preHalfFrontEntry.set("materielunit_id", subMaterialObj.getLong("baseunit.id"));
				}
				preHalfFrontEntry.set("submaterialversion_id", row.getLong(srcMeta.getFieldIndex("subMertialVerId")));
				preHalfFrontEntry.set("submaterialauxprop_id", row.getLong(srcMeta.getFieldIndex("subMerialAuxPropId")));
				preHalfFrontEntry.set("isunabsorb", isUnAbsorbd);
				preHalfFrontEntry.set("qty", unitQty);
				preHalfFrontEntry.set("amount", unitAmt);
				preHalfFrontEntry.set("tmptotalamt", actAmount);
				preHalfFrontEntry.set("seq", index+1);
			}
			// The parent path is the tree path without its last segment; for example, A@B@C gives
			// A@B. A row above level 1 whose path has no "@" makes substring throw.
			if (level > 1) {
				String tmpTree = treePath.substring(0, treePath.lastIndexOf("@"));
				if (parentSetMap.get(tmpTree) == null) {
					BigDecimal[] bgs = new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
					parentSetMap.put(tmpTree, bgs);
				}
				BigDecimal[] bgs = parentSetMap.get(tmpTree);
				if (bgs != null) {
					bgs[0] = bgs[0].add(finAmount);
					bgs[1] = bgs[1].add(transInAmt);
					bgs[2] = bgs[2].add(pursInAmt);
					parentSetMap.put(tmpTree, bgs);
				}
			}
			
			index++;
			
			// Finds the component details for this entry. Type 1 becomes sub-entry type A with the
			// transfer-out org, and type 2 becomes type B with the selling org. A detail list is
			// attached to every main row that shares its key.
			String key = treePath + "@" + subElementId + "@" + isUnAbsorbd;
			List<RowX> subEntryList = subEntryMap.get(key);
			
			if(subEntryList != null && subEntryList.size() > 0) {
				for(int j = 0; j < subEntryList.size(); j++) {
					RowX subRow = subEntryList.get(j);
					int subEntryType = subRow.getInteger(srcMeta.getFieldIndex("subEntryType"));
					
					DynamicObject subEntry = costRecoveryEntry.getDynamicObjectCollection("subentryentity").addNew();
					
					if (subEntryType == 1) {//转入信息
						subEntry.set("subtransorg",subRow.getLong(srcMeta.getFieldIndex("transOutOrgId")));
						subEntry.set("subtransqty",subRow.getBigDecimal(srcMeta.getFieldIndex("transInQty")));
						subEntry.set("subtransamount",subRow.getBigDecimal(srcMeta.getFieldIndex("transInAmt")));
						subEntry.set("subperiod",subRow.getBigDecimal(srcMeta.getFieldIndex("periodId")));
						subEntry.set("subtranstype", "A");
					} else if (subEntryType == 2) {// 采购转入信息
						subEntry.set("subtransorg",subRow.getLong(srcMeta.getFieldIndex("salesCalOrgId")));
						subEntry.set("subtransqty",subRow.getBigDecimal(srcMeta.getFieldIndex("pursInQty")));
						subEntry.set("subtransamount",subRow.getBigDecimal(srcMeta.getFieldIndex("pursInAmt")));
						subEntry.set("subperiod",subRow.getBigDecimal(srcMeta.getFieldIndex("periodId")));
						subEntry.set("subtranstype", "B");
					}
				}
			} 
		}

		

		// This is the same total product quantity used as the divisor above; it fills the head and
		// the product entry.
		BigDecimal headActQty = preProQty.add(proQty).add(proTransInQty).add(proPursInQty);	//预结转价量表产品产量

		preHalfbill.set("material_id", materialId);		//预结转半成品隐藏产品ID
		preHalfbillFront.set("material_id", materialId);
		costRecoveryBill.set("material_id", materialId);
		preHalfbill.set("storageorgunit_id",invOrgId);   //预结转半成品隐藏存货组织
		preHalfbillFront.set("storageorgunit_id",invOrgId);
		costRecoveryBill.set("storageorgunit_id", invOrgId);
		/** 没有生产组织，就取存货组织对应的默认生产组织 **/
		if(!CadEmptyUtils.isEmpty(invOrgId) && crParams.getManuOrgId() == 0L) {
			List<Long> produceLists = OrgUnitServiceHelper.getFromOrgs("05",invOrgId, "04", true);
			if(!CollectionUtils.isEmpty(produceLists)) {
				preHalfbill.set("prdorg_id", produceLists.get(0));
				preHalfbillFront.set("prdorg_id", produceLists.get(0));
				costRecoveryBill.set("manuorg_id", produceLists.get(0));
			}
		}
		
		preHalfbill.set("materialversion_id", materialVerId);		//预结转半成品隐藏产品版本ID
		preHalfbillFront.set("materialversion_id", materialVerId);
		costRecoveryBill.set("materialver_id", materialVerId);
		
		preHalfbill.set("auxprop_id", materialAuxPropId);		//预结转半成品隐藏产品辅助属性ID
		preHalfbillFront.set("auxprop_id", materialAuxPropId);
		costRecoveryBill.set("auxprop_id", materialAuxPropId);
		
		// Head quantities are stored unrounded, while head amounts are rounded with the currency's
		// scale.
		costRecoveryBill.set("headpreqty", preProQty);
		costRecoveryBill.set("headqty", proQty);
		costRecoveryBill.set("headtotalqty", headActQty); 
		costRecoveryBill.set("headtransinqty", proTransInQty);
		costRecoveryBill.set("headpurqty", proPursInQty);
		
		costRecoveryBill.set("headamount", totalFinAmount.setScale(amtScale, RoundingMode.HALF_UP));
		costRecoveryBill.set("headpreamt", totalPreAmount.setScale(amtScale, RoundingMode.HALF_UP));
		costRecoveryBill.set("headtotalamt", totalAmount.setScale(amtScale, RoundingMode.HALF_UP));
		costRecoveryBill.set("headtransinamt", totalTransInAmount.setScale(amtScale, RoundingMode.HALF_UP));
		costRecoveryBill.set("headpuramt", totalPursInAmount.setScale(amtScale, RoundingMode.HALF_UP));
		
		preHalfbill.set("totalamount",unitTotalAmount);
		preHalfbillFront.set("totalamount",unitTotalAmount);
		
		// The hidden bill is saved only when it has entries. Entries whose path is a key of
		// parentSetMap get isleaf '0', and all others get '1'.
		if (preHalfbill.getDynamicObjectCollection("entryentity").size() > 0) {
			/**设置isleaf**/
			DynamicObjectCollection doColl = preHalfbill.getDynamicObjectCollection("entryentity");
			for (DynamicObject dynamicObject : doColl) {
				String treePath = dynamicObject.getString("treePath");
				if (parentSetMap.containsKey(treePath)) {
					dynamicObject.set("isleaf", '0');
					continue;
				}
				dynamicObject.set("isleaf", '1');
			}
			SaveServiceHelper.save(new DynamicObject[] {preHalfbill});
		}
		// The structure bill is skipped when its product is in the user-modified set for this org.
		// The check reads the material_id set on the bill above.
		Set<Long> userModifyMaterialIdSet=userModifyMaterialIdSetMap.get(calOrgId);
		if (preHalfbillFront.getDynamicObjectCollection("entryentity").size() > 0 && (userModifyMaterialIdSet==null || !userModifyMaterialIdSet.contains(preHalfbillFront.getLong("material_id")))) {
			preHalfbillFront.set("ismodify", '0');
			SaveServiceHelper.save(new DynamicObject[] {preHalfbillFront});
		}
		// A product entry with seq 0 and level 0 is appended after all component entries, with the
		// product id as its tree path. Its amounts are the level-1 totals without the currency
		// rounding applied to the head.
		if (costRecoveryBill.getDynamicObjectCollection("entryentity").size() > 0) {
			/** 成本回收添加产成品的预结转产量/产量等 **/
			DynamicObject costRecoveryProductEntry = costRecoveryBill.getDynamicObjectCollection("entryentity").addNew();
			costRecoveryProductEntry.set("seq", 0);
			costRecoveryProductEntry.set("level", 0);
			costRecoveryProductEntry.set("treePath", materialId);
			costRecoveryProductEntry.set("submaterial_id", materialId);	     
			costRecoveryProductEntry.set("submaterialver_id", materialVerId);	      
			costRecoveryProductEntry.set("submaterialauxprop_id", materialAuxPropId);
			costRecoveryProductEntry.set("preQty", preProQty);
			costRecoveryProductEntry.set("preAmount", totalPreAmount);
			costRecoveryProductEntry.set("qty", proQty);
			costRecoveryProductEntry.set("amount", totalFinAmount);
			costRecoveryProductEntry.set("transinqty", proTransInQty);
			costRecoveryProductEntry.set("transinamount", totalTransInAmount);
			costRecoveryProductEntry.set("purqty", proPursInQty);
			costRecoveryProductEntry.set("puramount",totalPursInAmount);
			costRecoveryProductEntry.set("actqty", headActQty);
			costRecoveryProductEntry.set("actamount", totalAmount);
			
			// Product-level details of types 11 and 22 become sub-entries of the product entry.
			// They read the proTransIn and proPursIn fields rather than the component fields.
			String key = materialId + "@" + materialVerId + "@" +materialAuxPropId;
			if (subEntryMap.get(key)!=null && subEntryMap.get(key).size()>0){
				List<RowX> subEntryList = subEntryMap.get(key);
				for (int j = 0; j < subEntryList.size(); j++) {
					RowX subRow = subEntryList.get(j);
					
					int subEntryType = subRow.getInteger(srcMeta.getFieldIndex("subEntryType"));
					
					DynamicObject subEntry = costRecoveryProductEntry.getDynamicObjectCollection("subentryentity").addNew();
					
					if (subEntryType == 11) {//转入信息
						subEntry.set("subtransorg",subRow.getLong(srcMeta.getFieldIndex("transOutOrgId")));
						subEntry.set("subtransqty",subRow.getBigDecimal(srcMeta.getFieldIndex("proTransInQty")));
						subEntry.set("subtransamount",subRow.getBigDecimal(srcMeta.getFieldIndex("proTransInAmt")));
						subEntry.set("subperiod",subRow.getBigDecimal(srcMeta.getFieldIndex("periodId")));
						subEntry.set("subtranstype", "A");
					} else if (subEntryType == 22) {// 采购转入信息
						subEntry.set("subtransorg",subRow.getLong(srcMeta.getFieldIndex("salesCalOrgId")));
						subEntry.set("subtransqty",subRow.getBigDecimal(srcMeta.getFieldIndex("proPursInQty")));
						subEntry.set("subtransamount",subRow.getBigDecimal(srcMeta.getFieldIndex("proPursInAmt")));
						subEntry.set("subperiod",subRow.getBigDecimal(srcMeta.getFieldIndex("periodId")));
						subEntry.set("subtranstype", "B");
					}
				}
			}
			
			/**设置isLeaf**/
			DynamicObjectCollection doColl = costRecoveryBill.getDynamicObjectCollection("entryentity");
			for (DynamicObject dynamicObject : doColl) {
				if (dynamicObject.getInt("level") == 0) {
					dynamicObject.set("isleaf", '0');
					continue;
				}
				String treePath = dynamicObject.getString("treePath");
				if (parentSetMap.containsKey(treePath)) {
					dynamicObject.set("isleaf", '0');
					dynamicObject.set("transleaf",'0');
					dynamicObject.set("pursleaf",'0');
					
					BigDecimal[] bgs = parentSetMap.get(treePath);
					BigDecimal subFinSum = bgs[0];
					if (subFinSum!=null&&BigDecimal.ZERO.compareTo(subFinSum) == 0) {
						dynamicObject.set("isleaf",'1');
					}
					BigDecimal subTransSum = bgs[1];
					if (subTransSum!=null&&BigDecimal.ZERO.compareTo(subTransSum) == 0) {
						dynamicObject.set("transleaf",'1');
					}
					BigDecimal subPursSum = bgs[2];
					if (subPursSum!=null&&BigDecimal.ZERO.compareTo(subPursSum) == 0) {
						dynamicObject.set("pursleaf",'1');
					}
					continue;
				}
				dynamicObject.set("isleaf", '1');
				dynamicObject.set("transleaf",'1');
				dynamicObject.set("pursleaf",'1');
			}
			SaveServiceHelper.save(new DynamicObject[] { costRecoveryBill });
		}
	}



	/**
	 * Returns the first non-zero of the purchase, transfer and finish actual amounts, in that
	 * order; for example, 0, 40 and 70 give 40. If all three are zero or null, it returns zero.
	 * The result is not rounded here.
	 */
	private BigDecimal getActAmount(RowX row) {
		BigDecimal actAmount = BigDecimalUtils
				.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForPurs")));
		if (actAmount
				.compareTo(BigDecimal.ZERO) != 0) {
			return actAmount;
		}
		actAmount = BigDecimalUtils
				.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForTrans")));
		if (actAmount
				.compareTo(BigDecimal.ZERO) != 0) {
			return actAmount;
		}
		actAmount = BigDecimalUtils
				.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForFinish")));
		return actAmount;
	}
	
	/**
	 * Uses the same priority as getActAmount but for quantities: purchase, then transfer, then
	 * finish, with zero when all three are missing or zero.
	 */
	private BigDecimal getActQty(RowX row) {
		BigDecimal actQty = BigDecimalUtils
				.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actQtyForPurs")));
		if (actQty
				.compareTo(BigDecimal.ZERO) != 0) {
			return actQty;
		}
		actQty = BigDecimalUtils
				.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actQtyForTrans")));
		if (actQty
				.compareTo(BigDecimal.ZERO) != 0) {
			return actQty;
		}
		actQty = BigDecimalUtils
				.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actQtyForFinish")));
		return actQty;
	}
}

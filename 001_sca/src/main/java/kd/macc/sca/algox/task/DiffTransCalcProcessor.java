/*
 * Moves cost differences of the current org, cost account and period out of finished cost objects
 * and onto the finished-goods receipt entries that the cost objects produced. It can also build
 * per-material weight bills from sub-material differences. calculate, or reWorkMaterialTransOut
 * for a given material set, first finds the completed cost objects and their output quantity. It
 * then reads element-level and sub-material-level difference amounts from several bill types, maps
 * the difftype codes and regroups them, and passes the datasets and quantities to
 * DiffTransCalcFunction. getTransOutCostDiffParamInfo splits each returned element total across
 * the receipt entries by quantity, moves rounding leftovers onto the largest share, and keeps only
 * non-zero rows for ServiceHelper. Every query is scoped by the org, cost account, period or date
 * range held in the shared args.
 */
package kd.macc.sca.algox.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.algox.alloc.function.AbstractCalcFunction;
import kd.macc.sca.algox.alloc.output.DiffCalcResult;
import kd.macc.sca.algox.calc.function.DiffTransCalcFunction;
import kd.macc.sca.algox.calc.input.CalcDataArgs;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.calc.input.CompleteProduct;
import kd.macc.sca.algox.calc.input.CostObjectForCalc;
import kd.macc.sca.algox.calc.input.Product;
import kd.macc.sca.algox.calc.input.ProductCostObject;
import kd.macc.sca.algox.calc.input.SubElementFee;
import kd.macc.sca.algox.calc.input.SubElementTotalFee;
import kd.macc.sca.algox.utils.DiffCalcResultHelper;

/**
 * 差异转出计算类
 * 
 *
 */
public class DiffTransCalcProcessor extends AbstractCalcProcessor {

    private static final Log logger = LogFactory.getLog(DiffTransCalcProcessor.class);

    /**
     * Difftype letters as they stand after the 1-4 to P/Q/S/R mapping; calcMatCostDiffWeight never
     * builds a weight for a row carrying either of these two codes.
     */
    private final static String unabsorbedfeeDiff = "R";
    private final static String madefeeDiff = "Q";
    /**
     * Element type codes: calcMatCostDiffWeight weighs a sub-material row only when both its
     * element type and its sub-element type are one of these two values.
     */
    private final static String eleMatProp = "001";
    private final static String eleMatFeeProp = "002";
    
    /**
     * The calculation begin timestamp is taken when the processor is constructed, so it marks
     * creation time rather than the moment calculate is later invoked.
     */
    public DiffTransCalcProcessor(AbstractCalcFunction calculateFunction, CalcDataArgs args) {
        super(calculateFunction, args);
        this.setCalculatedBeginTime(TimeServiceHelper.getTimeStamp());
    }

    /**
     * Delegates straight to the parent wrapping without changing the dataset.
     */
    @Override
    protected DataSetX wrapDataSetX(DataSetX dataSetX) {
        return super.wrapDataSetX(dataSetX);
    }

    /**
     * Empty hook that calculate invokes before reading any data; a subclass can override it to
     * prepare args first.
     */
    @Override
    public void beforCalculate(CalcDataArgs args) {

    }

    /**
     * Runs the full transfer-out for the transfer-out materials held in args. The result is always
     * flagged all-success, and its return data is set only when at least one element-level
     * difference row exists.
     */
    @Override
    public DiffCalcResult<ProductCostObject> calculate() {
    	//计算前操作
    	beforCalculate(this.getArgs());
        DiffCalcResult<ProductCostObject> calcResult = new DiffCalcResult<>();
        Object orgId = this.args.getOrgId();
        Object periodId = this.args.getPeriod();
        Object costAccount = this.args.getCostAccount();
        // Cost object id mapped to its summed absolute output quantity; the key set restricts
        // every difference query below, and the map itself is passed to the calc function.
        Map<Object, BigDecimal> finishco = getTransOutMatCostObjects();
        Set<Object> finishCostobIds = finishco.keySet();
        DataSet dataSetForAllocElement = getPurchDiffAllocElementInfo(orgId, costAccount, periodId, finishCostobIds);
        DataSet dataSetForFinishElement = getFinishProElementInfo(orgId, costAccount, periodId, finishCostobIds);
        DataSet dataSetForUnAbsorbElement = getUnAbsorbDiffElementInfo(orgId, costAccount, periodId, finishCostobIds);
        // The three element-level sources each select the same nine columns in the same order
        // (org, costcenter, costaccount, period, costobject, difftype, element, subelement,
        // amount), which union relies on to line the rows up.
        DataSet unionEleDataSet = dataSetForAllocElement.union(dataSetForFinishElement).union(dataSetForUnAbsorbElement);
        // Maps difftype codes 1, 2, 3 and 4 to P, Q, S and R and passes any other code through
        // unchanged; columns other than difftype keep their names.
        unionEleDataSet=unionEleDataSet.executeSql("select org, costcenter, costaccount, period,costobject,"
        		+"case when difftype='1' then 'P' when difftype='2' then 'Q' when  difftype='3' then 'S' "
        				+ "when difftype='4' then 'R' else difftype end newdifftype,element,subelement,amount ");
        // Regrouping after the mapping merges rows whose codes map to the same letter, e.g. amount
        // 10 under '2' and amount 5 under 'Q' for one cost object and element become a single Q
        // row of 15.
        DataSet resultElemDataSet = unionEleDataSet.executeSql("select org, costcenter, costaccount, period,costobject,newdifftype,"
        		+"element,subelement, sum(amount) amount "
        		+ " group by org, costcenter, costaccount, period,costobject,newdifftype,element,subelement");
        
        // Same three sources at sub-material level: element and sub-element type codes plus the
        // sub-material, its version and auxiliary property are added to the grouping key.
        DataSet dataSetForAlloc = getSubMatPurchDiffAllocInfo(orgId, costAccount, periodId, finishCostobIds);
        DataSet dataSetForFinish = getSubMatFinishProInfo(orgId, costAccount, periodId, finishCostobIds);
        DataSet dataSetForUnAbsorb = getSubMatUnAbsorbDiffInfo(orgId, costAccount, periodId, finishCostobIds);
        DataSet unionDataSet = dataSetForAlloc.union(dataSetForFinish).union(dataSetForUnAbsorb);
        
        unionDataSet=unionDataSet.executeSql("select org, costcenter, costaccount, period,costobject,"
        		+"case when difftype='1' then 'P' when difftype='2' then 'Q' when  difftype='3' then 'S' "
        				+ "when difftype='4' then 'R' else difftype end newdifftype,element,subelement,elementprop,subelementprop,submaterial,submatversion,submatauxpty,amount ");
        // Signed sum per sub-material key, so positive and negative differences offset each other.
        DataSet resultDataSet = unionDataSet.executeSql("select org, costcenter, costaccount, period,costobject,newdifftype,"
        		+"element,subelement,elementprop,subelementprop,submaterial,submatversion,submatauxpty,sum(amount) amount  group by org, costcenter, costaccount,"
        		+ " period,costobject,newdifftype,element,subelement,elementprop,subelementprop,submaterial,submatversion,submatauxpty");
        // Same grouping but summing absolute values: amounts +8 and -3 give 11 here against 5 in
        // the signed set. The calc function receives both sets together with the element-level
        // set.
        DataSet absResultDataSet = unionDataSet.executeSql("select org, costcenter, costaccount, period,costobject,newdifftype,"
        		+"element,subelement,elementprop,subelementprop,submaterial,submatversion,submatauxpty,sum(abs(amount)) amount "
        		+ " group by org, costcenter, costaccount, period,costobject,newdifftype,element,subelement,elementprop,subelementprop,submaterial,submatversion,submatauxpty");
        		
		// With no element-level difference rows there is nothing to transfer, so neither the calc
		// function nor the external service is called.
		if (!resultElemDataSet.isEmpty()) {
			// The cast requires this processor to have been built with a DiffTransCalcFunction;
			// any other function type throws ClassCastException here.
			DiffTransCalcFunction doCalculateByDataSet = (DiffTransCalcFunction) this.getCalculateFunction();
			List<ProductCostObject> productCostObjects = doCalculateByDataSet.doCalculateByDataSet(absResultDataSet,resultDataSet,resultElemDataSet, finishco);
			
            // Converts the allocation into one parameter map per receipt entry and cost element,
            // with zero amounts already removed.
            Set<Map<String, Object>> transOutCostDiffInfo = getTransOutCostDiffParamInfo(productCostObjects);
            logger.info("差异转出，调用存货核算微服务");
            if (!transOutCostDiffInfo.isEmpty()) {
                // The inventory costing service is called only when at least one non-zero amount
                // remains to transfer.
                ServiceHelper.transOutCostDiffInfoToCalSystem(this.getArgs(), transOutCostDiffInfo);
            }
            logger.info("差异转出完成");
			calcResult.setReturnData(productCostObjects);
		}
        calcResult.setAllSuccess(true);
        return calcResult;
    }
    
    /**
     * Variant of calculate for an explicit material set. It queries the output bills itself, does
     * not call beforCalculate, and uses only purchase-difference allocations at element level,
     * without the finish and unabsorbed element sources that calculate adds.
     */
    public DiffCalcResult<ProductCostObject> reWorkMaterialTransOut(Set<Long> transMatIds) {
        DiffCalcResult<ProductCostObject> calcResult = new DiffCalcResult<>();
        Object orgId = this.args.getOrgId();
        Object periodId = this.args.getPeriod();
        Object costAccount = this.args.getCostAccount();
        Map<Object, BigDecimal> finishco= new HashMap<>(16);
        String algoKey = "kd.macc.sca.algox.task.DiffTransCalcProcessor.getTransOutMatCostObjects";
        QFilter orgIdFilter=new QFilter("org", "=", args.getOrgId());
        QFilter statusFilter = new QFilter("billstatus","=", "C");
        QFilter beginDateFilter=new QFilter("bookdate",">=",args.getStartDate());
        QFilter endDateFilter=new QFilter("bookdate","<=",args.getEndDate());
        // Cost objects are selected through their material, so every cost object of a listed
        // material with a completed output bill in the date range is included.
        QFilter costObjFilter=new QFilter("entryentity.costobject.material.id","in",transMatIds);
        // Negative entry quantities are turned positive in the query, so reversing rows add to the
        // total quantity instead of reducing it.
        String selectcoField = "entryentity.costobject costobject,entryentity.costobject.material material,case when entryentity.qty < 0 then 0-entryentity.qty else entryentity.qty end qty";
        QFilter[] filters = new QFilter[] {orgIdFilter,beginDateFilter,endDateFilter,costObjFilter,statusFilter};
        DataSet resultDs = QueryServiceHelper.queryDataSet(algoKey,"cad_factnedoutputbill", selectcoField,
        		filters, null);
        DataSet rds = resultDs.groupBy(new String[] {"costobject","material"}).sum("qty").finish();
        rds.forEach(row -> {
        	// Keys are read with getLong here, whereas getTransOutMatCostObjects stores the raw
        	// row value.
        	finishco.put(row.getLong("costobject"), row.getBigDecimal("qty"));
        });
        Set<Object> finishCostobIds = finishco.keySet();
        QFilter costAccountIdFilter = new QFilter("costaccount","=",costAccount);
        QFilter periodIdFilter = new QFilter("period","=",periodId);
        QFilter costObjIdsFilter = new QFilter("entryentity.costobject","in",finishCostobIds);
        // Allocation entries with a null or zero amount are excluded in the query itself.
        QFilter amountFilter = QFilter.of("entryentity.amount is not null and entryentity.amount<>?",BigDecimal.ZERO);
        String selectFields = "org, costcenter, costaccount, period,material,entryentity.costobject costobject,"
        		+"entryentity.costobject.material product,difftype, entryentity.element element,entryentity.subelement subelement,"
        		+"entryentity.amount adjamount";
        QFilter[] filter1 = new QFilter[] {orgIdFilter,costAccountIdFilter,periodIdFilter,costObjIdsFilter
        		,statusFilter,amountFilter};
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey,"sca_purchdiffalloc", selectFields,
                filter1, null);
        //只抓本层领料
        ds = ds.filter("material=product");
        // Sums per cost object, difftype and element before the code mapping, then regroups after
        // it, following the same two-step pattern as calculate.
        DataSet unionEleDataSet = ds.executeSql("select org, costcenter, costaccount, period,costobject,difftype,element,subelement,sum(adjamount) amount " 
        		+" group by org, costcenter, costaccount, period,costobject,difftype,element,subelement");
        unionEleDataSet = unionEleDataSet.executeSql("select org, costcenter, costaccount, period,costobject,"
        		+"case when difftype='1' then 'P' when difftype='2' then 'Q' when  difftype='3' then 'S' "
        				+ "when difftype='4' then 'R' else difftype end newdifftype,element,subelement,amount ");
        DataSet resultElemDataSet = unionEleDataSet.executeSql("select org, costcenter, costaccount, period,costobject,newdifftype,"
        		+"element,subelement, sum(amount) amount "
        		+ " group by org, costcenter, costaccount, period,costobject,newdifftype,element,subelement");
        
        // Sub-material data comes from the same three sources as in calculate, restricted to the
        // cost objects found above.
        DataSet dataSetForAlloc = getSubMatPurchDiffAllocInfo(orgId, costAccount, periodId, finishCostobIds);
        DataSet dataSetForFinish = getSubMatFinishProInfo(orgId, costAccount, periodId, finishCostobIds);
        DataSet dataSetForUnAbsorb = getSubMatUnAbsorbDiffInfo(orgId, costAccount, periodId, finishCostobIds);
        DataSet unionDataSet = dataSetForAlloc.union(dataSetForFinish).union(dataSetForUnAbsorb);
        
        unionDataSet=unionDataSet.executeSql("select org, costcenter, costaccount, period,costobject,"
        		+"case when difftype='1' then 'P' when difftype='2' then 'Q' when  difftype='3' then 'S' "
        				+ "when difftype='4' then 'R' else difftype end newdifftype,element,subelement,elementprop,subelementprop"
        				+ ",submaterial,submatversion,submatauxpty,amount ");
        DataSet resultDataSet = unionDataSet.executeSql("select org, costcenter, costaccount, period,costobject,newdifftype,"
        		+"element,subelement,elementprop,subelementprop,submaterial,submatversion,submatauxpty,sum(amount) amount "
        				+ " group by org, costcenter, costaccount,"
        		+ " period,costobject,newdifftype,element,subelement,elementprop,subelementprop,submaterial,submatversion,submatauxpty");
        DataSet absResultDataSet = unionDataSet.executeSql("select org, costcenter, costaccount, period,costobject,newdifftype,"
        		+"element,subelement,elementprop,subelementprop,submaterial,submatversion,submatauxpty,sum(abs(amount)) amount "
        		+ " group by org, costcenter, costaccount, period,costobject,newdifftype,element,subelement,elementprop"
        		+ ",subelementprop,submaterial,submatversion,submatauxpty");
        
		if (!resultElemDataSet.isEmpty()) {
			DiffTransCalcFunction doCalculateByDataSet = (DiffTransCalcFunction) this.getCalculateFunction();
			List<ProductCostObject> productCostObjects = doCalculateByDataSet.doCalculateByDataSet(absResultDataSet,resultDataSet,resultElemDataSet, finishco);
			
            Set<Map<String, Object>> transOutCostDiffInfo = getTransOutCostDiffParamInfo(productCostObjects);
            logger.info("差异转出，调用存货核算微服务");
            if (!transOutCostDiffInfo.isEmpty()) {
                ServiceHelper.transOutCostDiffInfoToCalSystem(this.getArgs(), transOutCostDiffInfo);
            }
            logger.info("差异转出完成");
			calcResult.setReturnData(productCostObjects);
		}
        calcResult.setAllSuccess(true);
        return calcResult;
    }
    
    /**
     * 获取转出物料的成本对象及其数量
     */
    private Map<Object, BigDecimal> getTransOutMatCostObjects() {
    	Set<CalcMaterial> transOutCalcMat = args.getTransOutCalcMat();
    	Map<Object, BigDecimal> rtcostObjects = new HashMap<>(16);
    	// Only the material ids are used; the version and auxiliary property of the CalcMaterial
    	// entries play no part in the filter.
    	Set<Object> transMatIds = transOutCalcMat.stream().map(CalcMaterial::getMaterialId).collect(Collectors.toSet());
    	logger.info("本层物料"+transMatIds.toString());
         String algoKey = "kd.macc.sca.algox.task.DiffTransCalcProcessor.getTransOutMatCostObjects";
         QFilter orgIdFilter=new QFilter("org", "=", args.getOrgId());
         QFilter statusFilter = new QFilter("billstatus","=", "C");
         QFilter beginDateFilter=new QFilter("bookdate",">=",args.getStartDate());
         QFilter endDateFilter=new QFilter("bookdate","<=",args.getEndDate());
         QFilter costObjFilter=new QFilter("entryentity.costobject.material.id","in",transMatIds);
         // The case expression flips negative quantities, e.g. output rows of 5 and -2 for one
         // cost object total 7 after grouping.
         String selectcoField = "entryentity.costobject costobject,entryentity.costobject.material material,case when entryentity.qty < 0 then 0-entryentity.qty else entryentity.qty end qty";
         QFilter[] filters = new QFilter[] {orgIdFilter,beginDateFilter,endDateFilter,costObjFilter,statusFilter};
         DataSet resultDs = QueryServiceHelper.queryDataSet(algoKey,"cad_factnedoutputbill", selectcoField,
         		filters, null);
         // Groups per cost object and material, then sums quantity within each group.
         DataSet rds = resultDs.groupBy(new String[] {"costobject","material"}).sum("qty").finish();
         rds.forEach(row -> {
         	// The map is keyed by cost object alone; if one cost object appears in more than one
         	// group, the group read later replaces the earlier quantity.
         	rtcostObjects.put(row.get("costobject"), row.getBigDecimal("qty"));
         });
         return rtcostObjects;
    }

    /**
     * 按差异类型、核算要素、下级物料计算核算值（权重），并生成物料核算值单据
     * 已存在的核算值记录不再重复生成
     */
    protected void calcMatCostDiffWeight(List<ProductCostObject> productCostObjects) {
    	List<DynamicObject> dyos=new ArrayList<>(10);
    	// Records saved earlier for this period, keyed by product material key; their element keys
    	// use the same format as elekey below so a key already stored is skipped.
    	Map<String, Set<String>> existsWightRecodes=getExistsWightRecode();
    	for(ProductCostObject productCostObject:productCostObjects) {
    		Product product = productCostObject.getProduct();
    		// Product key in the form material&version&auxpty, matching the keys built by
    		// getExistsWightRecode.
    		String matkey = product.getMaterialId()+"&"+product.getMatVersionId()+"&"+product.getAuxptyId();
    		Set<String> existsWightRecode = existsWightRecodes.get(matkey);
    		Set<CostObjectForCalc> costobjects = productCostObject.getCostobjects();
    		//格式：key 差异类型@核算要素&子要素%物料;版本;辅助属性,value map{sumadjCostWight 分子之和, weightValue 核算值}
    		Map<String, Map<String, BigDecimal>> elementMatCalcMap=new HashMap<>(16);
    		// Total quantity over all cost objects of this product that have a non-zero quantity;
    		// each final weight is divided by it.
    		BigDecimal sumQty = BigDecimal.ZERO;
    		for(CostObjectForCalc costObject:costobjects) {
    			BigDecimal totalQty = costObject.getTotalQty();
    			// Cost objects with a null or zero quantity add nothing to sumQty and contribute
    			// no weight.
    			if(totalQty==null||totalQty.compareTo(BigDecimal.ZERO)==0)
    				continue;
    			// The quantity is added before the sub-material null check below, so a cost object
    			// without sub-material rows still enlarges the divisor.
    			sumQty=sumQty.add(totalQty);
    			// Absolute difference totals keyed difftype&element&subelement, the same form as
    			// wkey.
    			Map<Object, BigDecimal> diffTypeAmount = costObject.getDiffTypeAbsAmount();
    			List<SubElementFee> subMatElementFee = costObject.getSubMatElementFee();
    			if(subMatElementFee==null)
    				continue;
    			for(SubElementFee lastSubElementFee:subMatElementFee) {
    				long materialId = lastSubElementFee.getMaterialId();
    				// Rows with a material id of 0 or less carry no sub-material (the unabsorbed
    				// source fills 0) and are not weighed.
    				if(materialId>0) {
						long matversion = lastSubElementFee.getMatversion();
						long matauxpty = lastSubElementFee.getMatauxpty();
						long elementId = lastSubElementFee.getElementId();
						long subElementId = lastSubElementFee.getSubElementId();
						String elementProp = lastSubElementFee.getElementProp();
						String subelementProp = lastSubElementFee.getSubElementProp();
						Object difftype = lastSubElementFee.getDifftype();
						// Each flag is true when its type code is neither of the two accepted
						// codes; either flag being true skips the row.
						boolean elementPropfilter = !eleMatProp.equals(elementProp)&&!eleMatFeeProp.equals(elementProp);
						boolean subelementPropfilter = !eleMatProp.equals(subelementProp)&&!eleMatFeeProp.equals(subelementProp);
						if(unabsorbedfeeDiff.equals(difftype)||madefeeDiff.equals(difftype)||elementPropfilter||subelementPropfilter)
							continue;
						// Key format difftype@element&subelement%material;version;auxpty, parsed
						// back apart by genMatRefSubWightBill and createCostScaleBillEntry.
						String elekey = difftype.toString()+"@"+elementId+"&"+subElementId+"%"+materialId+";"+matversion+";"+matauxpty;
						if(existsWightRecode!=null&&existsWightRecode.contains(elekey))
							continue;
						//金额有正负之分
						BigDecimal adjamount = lastSubElementFee.getAmount().abs();
						String wkey = difftype+"&"+elementId+"&"+subElementId;
						// Precondition: the cost object's total map holds a value for every wkey
						// occurring in its sub-material rows, since compareTo is called on the
						// result directly.
						BigDecimal allDiffAmt = diffTypeAmount.get(wkey);
						if(allDiffAmt.compareTo(BigDecimal.ZERO)==0) {
							//如果按核算要素维度的差异总和为0，则求所有核算要素的绝对差异总额
							allDiffAmt=getAllDiffAbsAmt(subMatElementFee,wkey);
							if(allDiffAmt.compareTo(BigDecimal.ZERO)==0)
								continue;
						}
						Map<String, BigDecimal> totalbgmap = elementMatCalcMap.get(elekey);
						if(totalbgmap!=null) {
							BigDecimal presumadjCost = totalbgmap.get("sumadjCostWight");
							// Adds this cost object's share |amount| × quantity ÷ total, 10
							// decimals half-up; e.g. amount -30, quantity 10, total 60 gives 5.
							BigDecimal itemWightValue =adjamount.multiply(totalQty).divide(allDiffAmt, 10, RoundingMode.HALF_UP);
							BigDecimal sumadjCostWight = presumadjCost.add(itemWightValue);
							totalbgmap.put("sumadjCostWight", sumadjCostWight);
						}else {
							totalbgmap=new HashMap<>(16);
							// First share for this key starts the running sum, stored under the
							// sumadjCostWight entry of a new map.
							BigDecimal curradjcostweight = adjamount.multiply(totalQty).divide(allDiffAmt, 10, RoundingMode.HALF_UP);
							totalbgmap.put("sumadjCostWight", curradjcostweight);
							elementMatCalcMap.put(elekey, totalbgmap);
						}
    				}
    			}
    		}
    		// Difftypes that already have any saved record for this product; genMatRefSubWightBill
    		// skips every key whose difftype is found here.
    		Set<String> diffkeySet = new HashSet<>(16);
    		if(existsWightRecode!=null&&!existsWightRecode.isEmpty())
    			diffkeySet=existsWightRecode.stream().map( key -> key.split("@")[0]).collect(Collectors.toSet());
    		if(!elementMatCalcMap.isEmpty()) {
    			Set<Map.Entry<String, Map<String, BigDecimal>>> entrySet = elementMatCalcMap.entrySet();
    			Iterator<Map.Entry<String, Map<String, BigDecimal>>> iterator = entrySet.iterator();
    			while(iterator.hasNext()) {
    				Map.Entry<String, Map<String, BigDecimal>> entry=iterator.next();
    				Map<String, BigDecimal> sumadjCostMap = entry.getValue();
    				BigDecimal sumadjCostWight = sumadjCostMap.get("sumadjCostWight");
    				// Averages the quantity-weighted sum over the total quantity: shares 5 and 15
    				// from cost objects of quantity 10 and 30 give 20 ÷ 40 = 0.5000000000.
    				BigDecimal weightValue = sumadjCostWight.divide(sumQty,10,RoundingMode.HALF_UP);
    				sumadjCostMap.put("weightValue", weightValue);
    			}
    			List<DynamicObject> mdyos = genMatRefSubWightBill(product,elementMatCalcMap,diffkeySet);
    			dyos.addAll(mdyos);
    		}
    		
    	}
    	if(dyos.size()>0) {
    		//批量插入
    		List<List<DynamicObject>> splitList = DiffCalcResultHelper.splitList(dyos,1000);
			for (List<DynamicObject> list : splitList) {
				SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
			}
    	}

    }
    
    /**
     * Sums the absolute amounts of every sub-material row of one cost object whose
     * difftype&element&subelement equals wkey; rows +4 and -6 give 10, and no match gives zero.
     */
    private BigDecimal getAllDiffAbsAmt(List<SubElementFee> subMatElementFee,String wkey) {
    	BigDecimal totalAbsAmt = BigDecimal.ZERO;
		for(SubElementFee lastSubElementFee:subMatElementFee) {
			long elementId = lastSubElementFee.getElementId();
			long subElementId = lastSubElementFee.getSubElementId();
			Object difftype = lastSubElementFee.getDifftype();
			String twkey = difftype+"&"+elementId+"&"+subElementId;
			if(twkey.equals(wkey))
				totalAbsAmt=totalAbsAmt.add(lastSubElementFee.getAmount().abs());
		}
    	return totalAbsAmt;
    }

    /**
     * 物料下游单据关联核算值
     */
    private List<DynamicObject> genMatRefSubWightBill( Product product, Map<String, Map<String, BigDecimal>> elementMatCalcMap,Set<String> diffkeySet){
    	// One sca_costmatitemscale bill per difftype, created on first use and reused for every
    	// later key of the same difftype.
    	Map<String,DynamicObject> cacheObMap=new HashMap<>(16);
    	List<DynamicObject> rtdc=new ArrayList<>(10);
    	Set<Map.Entry<String, Map<String, BigDecimal>>> entrySet = elementMatCalcMap.entrySet();
    	for(Map.Entry<String, Map<String, BigDecimal>> entry:entrySet) {
    		String elekey = entry.getKey();
    		Map<String, BigDecimal> sumadjCost = entry.getValue();
    		BigDecimal weightValue = sumadjCost.get("weightValue");
    		String[] sp_elekey = elekey.split("@");
    		// Keys that do not split into exactly two parts around @ are ignored.
    		if(sp_elekey.length==2) {
    			String sp_difftype = sp_elekey[0];
    			String sp_element = sp_elekey[1];
    			// A difftype that already has a saved record for this product gets no new lines at
    			// all.
    			if(diffkeySet.contains(sp_difftype))
    				continue;
    			DynamicObject dyo = cacheObMap.get(sp_difftype);
    			if(dyo==null) {
    				dyo = BusinessDataServiceHelper.newDynamicObject("sca_costmatitemscale");
    				dyo.set("org", args.getOrgId());
    				dyo.set("costaccount", args.getCostAccount());
    				dyo.set("period", args.getPeriod());
    				dyo.set("material", product.getMaterialId());
    				// Bill number is "No" followed by the current nanoTime value.
    				dyo.set("billno", "No"+System.nanoTime());
    				dyo.set("billstatus", "C");
    				// Version and auxiliary property are set only when present and not 0.
    				if(product.getMatVersionId()!=null&&!product.getMatVersionId().equals(0L)) {
    					dyo.set("version", product.getMatVersionId());
    				}
    				if(product.getAuxptyId()!=null&&!product.getAuxptyId().equals(0L)) {
    					dyo.set("auxpty", product.getAuxptyId());
    				}
    				dyo.set("difftype", sp_difftype);
    				cacheObMap.put(sp_difftype, dyo);
    				rtdc.add(dyo);
    			}
    			// Separates the element&subelement part from the material;version;auxpty part.
    			String[] sp_elementMat = sp_element.split("%");
    			if(sp_elementMat.length==2) {
    				String elementGroup = sp_elementMat[0];
    				String matgroup = sp_elementMat[1];
    				DynamicObjectCollection dcc = dyo.getDynamicObjectCollection("entryentity");
    				// A bill with no entries yet gets its first entry created directly.
    				if(dcc.size()==0) {
    					createCostScaleBillEntry(dcc,elementGroup,matgroup,weightValue);
    				}else {
    					boolean ismatch=false;
    					// Every entry whose element&subelement equals the key receives a sub-entry
    					// line; the loop continues after a match instead of stopping.
    					for(DynamicObject entrydyo:dcc) {
    						Object elementid = entrydyo.get("element");
    						Object subelementid = entrydyo.get("subelement");
    						String key =elementid+"&"+subelementid;
    						if(elementGroup.equals(key)) {
    							String[] matstr = matgroup.split(";");
    							String materialId = matstr[0];
    							// A sub-material id of 0 adds no line to the entry.
    							if("0".equals(materialId))
    								continue;
    							String matversionId = matstr[1];
    							String auxptyId = matstr[2];
    							DynamicObjectCollection subentrydyos = entrydyo.getDynamicObjectCollection("subentryentity");
    							DynamicObject subentrydyo = subentrydyos.addNew();
    							subentrydyo.set("lastmaterial", Long.parseLong(materialId));
    							subentrydyo.set("lastversion", Long.parseLong(matversionId));
    							subentrydyo.set("lastauxpty", Long.parseLong(auxptyId));
    							subentrydyo.set("weightvalue", weightValue);
    							ismatch=true;
    						}    						
    					}
    					// No entry exists for this element pair yet, so one is created together
    					// with its first line.
    					if(!ismatch) {
    						createCostScaleBillEntry(dcc,elementGroup,matgroup,weightValue);
    					}
    					
    				}
    				
    			}
    			
    			
    		}
    	}
    	cacheObMap=null;
    	return rtdc;
    }
    
    /**
     * Adds an entry for the element pair and, unless the material id is 0, one sub-entry carrying
     * the weight; with material 0 the entry stays without lines. Expects elementGroup as
     * element&subelement and matgroup as three ;-separated numbers, as built in
     * calcMatCostDiffWeight.
     */
    private void createCostScaleBillEntry(DynamicObjectCollection dcc,String elementGroup,String matgroup,BigDecimal weightValue) {
    	DynamicObject entrydyo = dcc.addNew();
		String[] sp_elementGroup = elementGroup.split("&");
		if(sp_elementGroup.length==2) {
			String element = sp_elementGroup[0];
			String subelement = sp_elementGroup[1];
			entrydyo.set("element", Long.valueOf(element));
			entrydyo.set("subelement", Long.valueOf(subelement));
			String[] matstr = matgroup.split(";");
			String materialId = matstr[0];
			if("0".equals(materialId))
				return;
			String matversionId = matstr[1];
			String auxptyId = matstr[2];
			DynamicObjectCollection subentrydyos = entrydyo.getDynamicObjectCollection("subentryentity");
			DynamicObject subentrydyo = subentrydyos.addNew();
			subentrydyo.set("lastmaterial", Long.parseLong(materialId));
			subentrydyo.set("lastversion", Long.parseLong(matversionId));
			subentrydyo.set("lastauxpty", Long.parseLong(auxptyId));
			subentrydyo.set("weightvalue", weightValue);
		}
    }
    
    /**
     * 差异转出。数量按照完工入库单分配至各个产品与成本对象记录
     * 
     * @param productCostObjects
     * @return
     */
    public Set<Map<String, Object>> getTransOutCostDiffParamInfo(List<ProductCostObject> productCostObjects) {
		Set<Map<String, Object>> stdCostDiffBillSet = new HashSet<>(16);
		for (ProductCostObject productCostObject : productCostObjects) {
			Set<CostObjectForCalc> costobjects = productCostObject.getCostobjects();
			for (CostObjectForCalc costObject : costobjects) {
				BigDecimal totalQty = costObject.getTotalQty();
				// Cost objects without a total quantity are skipped, because that quantity is the
				// divisor for each receipt's share.
				if(totalQty==null) {
					continue;
				}
				List<SubElementTotalFee> subElementTotalFee = costObject.getSubElementTotalFee();
				// Only cost objects that carry element totals produce transfer rows.
				if(subElementTotalFee!=null&&!subElementTotalFee.isEmpty()) {
					Set<CompleteProduct> completeProducts = costObject.getCompleteProducts();
					//转出的核算要素明细
					Map<SubElementTotalFee, BigDecimal> maxallocSubAmoutMap = new HashMap<>(16);
					Map<SubElementTotalFee, CompleteProduct> maxallocSubFeeObjMap = new HashMap<>(16);
					Map<SubElementTotalFee, BigDecimal> sumallocSubAmoutMap = new HashMap<>(16);
					Map<SubElementTotalFee, BigDecimal> sumSubAmoutMap = new HashMap<>(16);
					//最终每行完工入库单下的成本明细
					Map<CompleteProduct, Map<SubElementTotalFee, Map<String, Object>>> completeProductFeeMap=new HashMap<>(16);
					//完工入库单
					Map<Object, DynamicObject> finishbillMap = getFinishProductBillCollect(completeProducts);
					// Without a receipt map this cost object produces no transfer rows.
					if(finishbillMap==null)
						continue;
					//完工入库单对应的成本记录
					QFilter filter= new QFilter("bizbillid","in",finishbillMap.keySet());
					filter.and("costaccount","=",args.getCostAccount());
					DataSet costrecordDataSet = QueryServiceHelper.queryDataSet(
							"kd.macc.sca.algox.task.DiffTransCalcProcessor"
							, "cal_costrecord_subentity"
							, "id,entry.id as entryid,entry.bizbillentryid as srcbillentryid"
							, filter.toArray()
							, null);
					Map<Long,String> invBillAndCostrecordIdMap=new HashMap<>(16);
					for (Row row : costrecordDataSet) {
						// Stored as id@entryid and split apart again in
						// buildCalSystemDiffParamObj; a later row for the same receipt entry
						// replaces an earlier one.
						invBillAndCostrecordIdMap.put(row.getLong("srcbillentryid"), row.getString("id")+"@"+row.getString("entryid"));
					}
					for(CompleteProduct completeProduct:completeProducts) {
						//单个完工入库单
						Map<SubElementTotalFee, Map<String, Object>> subtransMap=new HashMap<>(16);
						BigDecimal finishbillcoqty = completeProduct.getQty();
						// Share of this receipt in the cost object's quantity at 10 decimals;
						// rounding mode 4 is HALF_UP, so 1 of 3 gives 0.3333333333.
						BigDecimal scale = finishbillcoqty.divide(totalQty, 10, 4);
						DynamicObject finishbilldyo = finishbillMap.get(completeProduct.getSourceBillId());
						// Every completion must find its receipt among the loaded bills; a missing
						// one stops the whole run with a business exception.
						if(finishbilldyo==null) {
							throw new KDBizException(ResManager.loadKDString("完工入库数量与完工入库单不匹配。请检查制造模块对应完工入库单是否被删除。", "DiffTransCalcProcessor_0", "macc-sca-algox",new Object[] {}));
						}
						for(SubElementTotalFee subTotalFee:subElementTotalFee) {
							if(subTotalFee.getAmount()==null) {
								continue;
							}
							// Element total times the share, rounded to the amount precision in
							// args: 100 × 0.3333333333 at precision 2 gives 33.33.
							BigDecimal transoutEleAmout = subTotalFee.getAmount().multiply(scale).setScale(args.getAmtprecision(),RoundingMode.HALF_UP);
							//保留最大分摊金额，用于把精度误差导致的分摊差额调整到该行上
							BigDecimal maxallocSubAmout = maxallocSubAmoutMap.get(subTotalFee);
							BigDecimal sumallocSubAmout = sumallocSubAmoutMap.get(subTotalFee);
							// Only a strictly larger share replaces the held maximum, so among
							// equal shares the first receipt processed keeps it.
							if(maxallocSubAmout!=null) {
								if(transoutEleAmout.compareTo(maxallocSubAmout)>0) {
									maxallocSubFeeObjMap.put(subTotalFee, completeProduct);
									maxallocSubAmoutMap.put(subTotalFee, transoutEleAmout);
								}
							}else {
								maxallocSubAmoutMap.put(subTotalFee, transoutEleAmout);
								maxallocSubFeeObjMap.put(subTotalFee, completeProduct);
							}
							if(sumallocSubAmout!=null) {
								sumallocSubAmoutMap.put(subTotalFee, sumallocSubAmout.add(transoutEleAmout));
							}else {
								sumallocSubAmoutMap.put(subTotalFee, transoutEleAmout);
							}
							// Records the unrounded element total, the target that the rounded
							// shares should add up to.
							sumSubAmoutMap.put(subTotalFee, subTotalFee.getAmount());
							if(transoutEleAmout==null)
								continue;
							Map<String, Object> stdCostDiffBill = buildCalSystemDiffParamObj(args, finishbilldyo,
									completeProduct, subTotalFee,transoutEleAmout,invBillAndCostrecordIdMap);
							// Kept per receipt so adjustDiffAmt can find the map of the max
							// receipt and change its amount in place.
							subtransMap.put(subTotalFee, stdCostDiffBill);
							stdCostDiffBillSet.add(stdCostDiffBill);
						}
						if(!subtransMap.isEmpty()) {
							completeProductFeeMap.put(completeProduct, subtransMap);
						}
					}
					//重新归集
					if(!sumallocSubAmoutMap.isEmpty()) {
						// Moves rounding leftovers onto the largest share: three shares of 33.33
						// sum to 99.99 against 100, so 0.01 is added to the first receipt, giving
						// 33.34.
						adjustDiffAmt(maxallocSubFeeObjMap, sumallocSubAmoutMap, sumSubAmoutMap, completeProductFeeMap);
					}
				}		
			}
		}
		Iterator<Map<String, Object>> iterator = stdCostDiffBillSet.iterator();
		// Keeps only maps whose adjustamt is non-null and non-zero; maps that
		// buildCalSystemDiffParamObj returned empty carry no adjustamt and drop out here.
		Set<Map<String, Object>> notZeroData=new HashSet<>(16);
		while(iterator.hasNext()) {
			Map<String, Object> next = iterator.next();
			BigDecimal adjustamt = (BigDecimal)next.get("adjustamt");
			try {
				Long invbillentryid = (Long) next.get("invbillid");
				if(invbillentryid==1432674693277606912L||invbillentryid==1432661533447479296L||invbillentryid==1432674826983628800L) {
					logger.info("aaaaaaaaaaa:"+adjustamt+" seq:"+next.get("inventryseq"));
				}
			}catch(Exception e) {
				
			}

			if(adjustamt!=null&&adjustamt.compareTo(BigDecimal.ZERO)!=0)
				notZeroData.add(next);
		}

		return notZeroData;
	}
    
    

	/**
	 * For each element total, adds total minus the sum of rounded shares to the adjustamt of the
	 * receipt that received the largest share. Any map missing along the way leaves that total
	 * unadjusted, and the change is made in the map objects already collected for the result.
	 */
	private void adjustDiffAmt(Map<SubElementTotalFee, CompleteProduct> maxallocSubFeeObjMap,
			Map<SubElementTotalFee, BigDecimal> sumallocSubAmoutMap, Map<SubElementTotalFee, BigDecimal> sumSubAmoutMap,
			Map<CompleteProduct, Map<SubElementTotalFee, Map<String, Object>>> completeProductFeeMap) {
		Set<Map.Entry<SubElementTotalFee, BigDecimal>> entrySet = sumSubAmoutMap.entrySet();
    	Iterator<Map.Entry<SubElementTotalFee, BigDecimal>> iterator = entrySet.iterator();
    	while(iterator.hasNext()) {
			Map.Entry<SubElementTotalFee, BigDecimal> entry = iterator.next();
			SubElementTotalFee subElementTotalFeeObj = entry.getKey();
			BigDecimal sumSubAmout = entry.getValue();
			BigDecimal sumallocSubAmout = sumallocSubAmoutMap.get(subElementTotalFeeObj);
			if(sumallocSubAmout!=null) {
				BigDecimal lastdiffamt = sumSubAmout.subtract(sumallocSubAmout);
				CompleteProduct maxcompleteProductObj = maxallocSubFeeObjMap.get(subElementTotalFeeObj);
				if(maxcompleteProductObj!=null) {
					Map<SubElementTotalFee, Map<String, Object>> subeletransmap = completeProductFeeMap.get(maxcompleteProductObj);
					if(subeletransmap==null)
						continue;
					Map<String, Object> parammap = subeletransmap.get(subElementTotalFeeObj);
					if(parammap==null)
						continue;
					Optional<Object> transadjamt = Optional.ofNullable(parammap.get("adjustamt"));
					if(transadjamt.isPresent()) {
						BigDecimal adjamt = (BigDecimal)transadjamt.get();
						BigDecimal adjedamt=adjamt.add(lastdiffamt);
						parammap.put("adjustamt", adjedamt);
					}
				}
			}
		}
	}

	/**
     * 获取完工入库单，作为差异核算单上物料收发分录的来源值
     * 
     * @param completeProducts
     */
    private Map<Object, DynamicObject> getFinishProductBillCollect(Set<CompleteProduct> completeProducts) {
        // 直接缓存完工入库单据信息
        Set<Long> idset = completeProducts.stream().map(p -> p.getSourceBillId()).collect(Collectors.toSet());
        // Loads each distinct source receipt once, with the entry fields
        // buildCalSystemDiffParamObj reads; the returned map is keyed by primary key, and those
        // keys filter the cost records.
        QFilter qFilter = new QFilter("id", "in", idset);
        
        String selectFields = "billno,billentry,billtype.id,org.id,billentry.seq," + "billentry.material,billentry.material.masterid,"
                + "billentry.mversion,billentry.auxpty,billentry.baseunit," + "billentry.warehouse,billentry.location,billentry.invtype,"
                + "billentry.invstatus," + "billentry.owner,billentry.ownertype,"
                + "billentry.project,billentry.lotnumber,"
                + "biztype"
                +this.getMftmanuinbillExFileds();
        
        Map<Object, DynamicObject> finishbill = BusinessDataServiceHelper.loadFromCache("im_mdc_mftmanuinbill", selectFields,
                new QFilter[] {qFilter});
        return finishbill;
    }
    
    /**
     * Builds a select fragment for the optional ynzy_costcenter field: a comma, then the entry
     * name and a dot when the field sits on an entry, then the field name. When the entity has no
     * such field a blank fragment is returned, leaving the select list unchanged.
     */
    private String getMftmanuinbillExFileds() {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("im_mdc_mftmanuinbill");
        IDataEntityProperty property = entityType.findProperty("ynzy_costcenter");
        //如果没有该字段，直接返回空字符串
        if (property == null) {
            return " ";
        }
        IDataEntityType parentProp = property.getParent();
        //判断该字段是否属于单据体
        boolean isEntryProp = parentProp instanceof EntryType;
        StringBuilder exFileds = new StringBuilder();
        if (property != null) {
            exFileds.append(",");
            if (isEntryProp) {
                exFileds.append(parentProp.getName());
                exFileds.append('.');
            }
            exFileds.append(property.getName());
        }
        return exFileds.toString();
    }
    
    /**
     * 构建差异核算单数据实体
     * @param args
     * @param finishbilldyo 完工入库单
     * @param completeProduct 当前订单产品
     * @param subTotalFee 某一核算要素的总差异额
     * @param transoutEleAmout 差异转出金额
	 * @param invBillAndCostrecordIdMap 完工入库单分录与成本记录的对应关系
     * @return
     */
    private static Map<String, Object> buildCalSystemDiffParamObj(CalcDataArgs args, DynamicObject finishbilldyo, CompleteProduct completeProduct
    		, SubElementTotalFee subTotalFee, BigDecimal transoutEleAmout, Map<Long, String> invBillAndCostrecordIdMap) {
        Map<String, Object> stdCostDiffBill = new HashMap<>(16);
        DynamicObjectCollection billentrys = finishbilldyo.getDynamicObjectCollection("billentry");
        DynamicObject billentry = null;
        Long sourceBillEntryId = completeProduct.getSourceBillEntryId();
        // Finds the receipt entry whose primary key equals the completion's source entry id.
        loop1:for (DynamicObject finishbillentry : billentrys) {
            long entryid = Long.parseLong(String.valueOf(finishbillentry.getPkValue()));
            if(sourceBillEntryId==entryid) {
            	billentry = finishbillentry;
                break loop1;
            }
        }
        String costrecordInfos = invBillAndCostrecordIdMap.get(sourceBillEntryId);
        // Without a matching entry or cost record an empty map is returned; it carries no
        // adjustamt, so the final filter in getTransOutCostDiffParamInfo drops it.
        if(billentry==null||costrecordInfos==null) {
        	logger.error("完工入库单分录 is null OR costrecordInfos is null,billentryid:"+sourceBillEntryId);
        	return stdCostDiffBill;
        }
        // Index 0 is the cost record id and index 1 is the cost record entry id.
        String[] costrecordInfoArray = costrecordInfos.split("@");
        if(subTotalFee.getDifftype()==null) {
        	logger.error("物料["+billentry.getDynamicObject("material").getPkValue()+"]转出数据存在问题：差异为空！");
        	return stdCostDiffBill;
        }
        stdCostDiffBill.put("calorg", args.getOrgId()); 
        stdCostDiffBill.put("costaccount", args.getCostAccount()); 
        stdCostDiffBill.put("billtype", getDyoPKValue(finishbilldyo.getDynamicObject("billtype")));
        stdCostDiffBill.put("difftype", subTotalFee.getDifftype());
        stdCostDiffBill.put("biztype", "A");
        stdCostDiffBill.put("cstype","bd_supplier");
        stdCostDiffBill.put("createtype", "W");
        // Business date and booking date are both set to the start of the period's end day.
        stdCostDiffBill.put("bizdate", DateUtils.getDayStartTime(args.getEndDate()));//业务日期
        stdCostDiffBill.put("bookdate", DateUtils.getDayStartTime(args.getEndDate()));//入账日期
        stdCostDiffBill.put("currency", args.getCurrency().getPkValue());
        // The material sent is the master id of the receipt entry's material.
        stdCostDiffBill.put("material", getDyoPKValue(billentry.getDynamicObject("material").getDynamicObject("masterid")));
        stdCostDiffBill.put("storageorgunit", getDyoPKValue(finishbilldyo.getDynamicObject("org")));
        stdCostDiffBill.put("mversion", getDyoPKValue(billentry.getDynamicObject("mversion")));
        stdCostDiffBill.put("auxpty", getDyoPKValue(billentry.getDynamicObject("auxpty")));// 物料辅助属性
        stdCostDiffBill.put("lot", billentry.get("lotnumber"));// 批号
        stdCostDiffBill.put("baseunit", getDyoPKValue(billentry.getDynamicObject("baseunit")));
        stdCostDiffBill.put("warehouse", getDyoPKValue(billentry.getDynamicObject("warehouse")));
        stdCostDiffBill.put("location", getDyoPKValue(billentry.getDynamicObject("location")));
        stdCostDiffBill.put("invtype", getDyoPKValue(billentry.getDynamicObject("invtype")));// 库存类型
        stdCostDiffBill.put("invstatus", getDyoPKValue(billentry.getDynamicObject("invstatus")));// 库存状态
        // 货主类型
        stdCostDiffBill.put("ownertype", billentry.get("ownertype"));
        stdCostDiffBill.put("owner", getDyoPKValue(billentry.getDynamicObject("owner")));
        stdCostDiffBill.put("project", getDyoPKValue(billentry.getDynamicObject("project")));// 项目号
        stdCostDiffBill.put("invbillnum", finishbilldyo.get("billno"));// 单据编码
        stdCostDiffBill.put("inventryseq", billentry.get("seq"));// 单据分录行号 
        stdCostDiffBill.put("invbillid", costrecordInfoArray[0]);// 来源单据ID
        stdCostDiffBill.put("invbillentryid", costrecordInfoArray[1]);// 来源单据分录 ID
        // The source document handed to the costing system is the cost record and its entry, not
        // the receipt bill itself.
        stdCostDiffBill.put("invbizentityobject", "cal_costrecord_subentity");// 来源单据实体
        stdCostDiffBill.put("costelement", subTotalFee.getElementId());
        stdCostDiffBill.put("costsubelement", subTotalFee.getSubElementId());
        stdCostDiffBill.put("adjustamt", transoutEleAmout);//差异转出金额
        stdCostDiffBill.put("billsrctype", "D");// 存货核算单据的来源
        // 业务类型
        stdCostDiffBill.put("invbiztype", getDyoPKValue(finishbilldyo.getDynamicObject("biztype")));
        // 完工入库单存在扩展成本中心字段时一并传递
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("im_mdc_mftmanuinbill");
        IDataEntityProperty property = entityType.findProperty("ynzy_costcenter");
        if (property != null) {
            stdCostDiffBill.put(property.getName(), getDyoPKValue(billentry.getDynamicObject("ynzy_costcenter")));
        }
        return stdCostDiffBill;
    }

    /**
     * Null-tolerant primary key read, used for every optional reference on the receipt.
     */
    protected static Object getDyoPKValue(DynamicObject dyo) {
        return dyo == null ? null : dyo.getPkValue();
    }
    
    /**
     * 获取成本对象的采购差异分配（按核算要素汇总）
     */
    private DataSet getPurchDiffAllocElementInfo(Object orgId, Object costAccountId, Object periodId,
            Set<Object> costobjects) {
        String algoKey = "kd.macc.sca.algox.task.DiffTransCalcProcessor.getSubMatUnAbsorbDiffInfo";

        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        QFilter costAccountIdFilter = new QFilter("costaccount", "=", costAccountId);
        QFilter periodIdFilter = new QFilter("period", "=", periodId);
        QFilter statusFilter = new QFilter("billstatus","=", "C");
        QFilter costObjIdsFilter = new QFilter("entryentity.costobject", "in", costobjects);
        // Entries with a null or zero amount are left out of the query.
        QFilter amountFilter = QFilter.of("entryentity.amount is not null and entryentity.amount<>?", BigDecimal.ZERO);
        String selectFields = "org, costcenter, costaccount, period,entryentity.costobject costobject,difftype, "
                + "entryentity.element element,entryentity.subelement subelement,entryentity.amount adjamount";
        QFilter[] filters =
                new QFilter[] {orgIdFilter, costAccountIdFilter, periodIdFilter, costObjIdsFilter,statusFilter,amountFilter};
        DataSet ds =
                QueryServiceHelper.queryDataSet(algoKey, "sca_purchdiffalloc", selectFields, filters, null);
        // Sums per cost object, difftype, element and sub-element; only bills in status C are
        // read.
        DataSet resultDs = ds.executeSql("select org, costcenter, costaccount, period,costobject,difftype,element,"
        		+ "subelement,sum(adjamount) amount  group by org, costcenter, costaccount, period,costobject,difftype,element,subelement");
        return resultDs;
    }
    
    /**
     * Reads finish-difference bills: difftype comes from the entry rather than the header, and no
     * bill status filter applies. The column order matches the other element sources so the union
     * lines up.
     */
    private DataSet getFinishProElementInfo(Object orgId, Object costAccountId, Object periodId,Set<Object> costobjects) {
        String algoKey = "kd.macc.sca.algox.task.DiffTransCalcProcessor.getFinishProElementInfo";
        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        QFilter costAccountIdFilter = new QFilter("costaccount", "=", costAccountId);
        QFilter periodIdFilter = new QFilter("period", "=", periodId);
        QFilter costObjIdsFilter = new QFilter("costobject", "in", costobjects);
        QFilter amountFilter = QFilter.of("entryentity.amount is not null and entryentity.amount<>?", BigDecimal.ZERO);
        String selectFields = "org, costcenter, costaccount, period, costobject, entryentity.subelement subelement,"
        		+ "entryentity.element element, entryentity.amount adjamount,entryentity.difftype difftype ";
        QFilter[] filters =
                new QFilter[] {orgIdFilter, costAccountIdFilter, periodIdFilter, costObjIdsFilter,amountFilter};
        DataSet ds =
                QueryServiceHelper.queryDataSet(algoKey, "sca_finishdiffbill", selectFields, filters, null);
        DataSet resultDs = ds.executeSql("select org, costcenter, costaccount, period,costobject,difftype,element,subelement, sum(adjamount) amount "
        		+ "group by org, costcenter, costaccount, period,costobject, subelement, element,difftype");
        return resultDs;
    }
    
    /**
     * Reads unabsorbed-difference bills at element level, with difftype taken from the header and
     * no bill status filter.
     */
    private DataSet getUnAbsorbDiffElementInfo(Object orgId, Object costAccountId, Object periodId,Set<Object> costobjects) {
        String algoKey = "kd.macc.sca.algox.task.DiffTransCalcProcessor.getUnAbsorbDiffElementInfo";

        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        QFilter costAccountIdFilter = new QFilter("costaccount", "=", costAccountId);
        QFilter periodIdFilter = new QFilter("period", "=", periodId);
        QFilter costObjIdsFilter = new QFilter("costobject", "in", costobjects);
        QFilter amountFilter = QFilter.of("entryentity.amount is not null and entryentity.amount<>?", BigDecimal.ZERO);
        String selectFields = "org, costcenter, costaccount, period, costobject,difftype, "
                + "entryentity.element element,entryentity.subelement subelement,entryentity.amount adjamount";
        QFilter[] filters =
                new QFilter[] {orgIdFilter, costAccountIdFilter, periodIdFilter, costObjIdsFilter,amountFilter};
        DataSet ds =
                QueryServiceHelper.queryDataSet(algoKey, "sca_unabsorbdiff", selectFields, filters, null);
        DataSet resultDs = ds.executeSql("select org, costcenter, costaccount, period,costobject,difftype,element,subelement,sum(adjamount) amount "
        		+ " group by org, costcenter, costaccount, period,costobject,difftype,element,subelement");
        return resultDs;
    }


    /**
     * 获取下级物料的差异取数
     */
    private DataSet getSubMatPurchDiffAllocInfo(Object orgId, Object costAccountId, Object periodId,
            Set<Object> costobjects) {
        String algoKey = "kd.macc.sca.algox.task.DiffTransCalcProcessor.getSubMatPurchDiffAllocInfo";

        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        QFilter costAccountIdFilter = new QFilter("costaccount", "=", costAccountId);
        QFilter periodIdFilter = new QFilter("period", "=", periodId);
        QFilter statusFilter = new QFilter("billstatus","=", "C");
        QFilter costObjIdsFilter = new QFilter("entryentity.costobject", "in", costobjects);
        // The filter applies to the sub-entry amount, so only sub-material lines with a non-zero
        // difference are read.
        QFilter amountFilter = QFilter.of("entryentity.subentryentity.adjamount is not null "
        		+ "\tand entryentity.subentryentity.adjamount<>?", BigDecimal.ZERO);
        String selectFields = "org, costcenter, costaccount, period, entryentity.costobject costobject,difftype, "
                + "entryentity.element element,entryentity.subelement subelement,entryentity.element.type elementprop,entryentity.subelement.type subelementprop"
                + ",entryentity.subentryentity.lastmaterial submaterial,entryentity.subentryentity.lastversion submatversion"
                + ",entryentity.subentryentity.lastauxpty submatauxpty,entryentity.subentryentity.adjamount adjamount";
        QFilter[] filters =
                new QFilter[] {orgIdFilter, costAccountIdFilter, periodIdFilter, costObjIdsFilter,statusFilter,amountFilter};
        DataSet ds =
                QueryServiceHelper.queryDataSet(algoKey, "sca_purchdiffalloc", selectFields, filters, null);
        // Groups per sub-material line, carrying the element type codes that calcMatCostDiffWeight
        // later checks.
        DataSet resultDs = ds.executeSql("select org, costcenter, costaccount, period,costobject,difftype,element,subelement"
        		+ ",elementprop,subelementprop,submaterial,submatversion,submatauxpty,sum(adjamount) amount "
        		+ " group by org, costcenter, costaccount, period,costobject,difftype,element,subelement,elementprop"
        		+ ",subelementprop,submaterial,submatversion,submatauxpty");
        return resultDs;
    }
    
    /**
     * Reads calculation results: only entries with datatype 2, a non-zero diff and a positive
     * material id, with the diff serving as the amount.
     */
    private DataSet getSubMatFinishProInfo(Object orgId, Object costAccountId, Object periodId,
            Set<Object> costobjects) {
        String algoKey = "kd.macc.sca.algox.task.DiffTransCalcProcessor.getSubMatFinishProInfo";

        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        QFilter costAccountIdFilter = new QFilter("costaccount", "=", costAccountId);
        QFilter periodIdFilter = new QFilter("period", "=", periodId);
        QFilter costObjIdsFilter = new QFilter("costobject", "in", costobjects);
        QFilter datatypeFilter = new QFilter("entryentity.datatype","=", "2");
        QFilter amountFilter = QFilter.of("entryentity.diff<>?", BigDecimal.ZERO);
        QFilter submatFilter = QFilter.of("entryentity.material is not null and entryentity.material>0");
        String selectFields = "org, costcenter, costaccount, period, costobject,entryentity.difftype difftype, "
                + "entryentity.element element,entryentity.subelement subelement,entryentity.element.type elementprop,entryentity.subelement.type subelementprop"
                + ",entryentity.material submaterial,entryentity.matversion submatversion"
                + ",entryentity.auxpty submatauxpty,entryentity.diff adjamount";
        QFilter[] filters =
                new QFilter[] {orgIdFilter, costAccountIdFilter, periodIdFilter, costObjIdsFilter,datatypeFilter,amountFilter,submatFilter};
        DataSet ds =
                QueryServiceHelper.queryDataSet(algoKey, "sca_calcresult", selectFields, filters, null);
        DataSet resultDs = ds.executeSql("select org, costcenter, costaccount, period,costobject,difftype,element,subelement"
        		+ ",elementprop,subelementprop,submaterial,submatversion,submatauxpty,sum(adjamount) amount "
        		+ " group by org, costcenter, costaccount, period,costobject,difftype,element,subelement,elementprop"
        		+ ",subelementprop,submaterial,submatversion,submatauxpty");
        return resultDs;
    }
    
    /**
     * Unabsorbed differences carry no sub-material, so the three sub-material columns are filled
     * with 0 to match the other two sources in the union.
     */
    private DataSet getSubMatUnAbsorbDiffInfo(Object orgId, Object costAccountId, Object periodId,
            Set<Object> costobjects) {
        String algoKey = "kd.macc.sca.algox.task.DiffTransCalcProcessor.getSubMatUnAbsorbDiffInfo";
        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        QFilter costAccountIdFilter = new QFilter("costaccount", "=", costAccountId);
        QFilter periodIdFilter = new QFilter("period", "=", periodId);
        QFilter costObjIdsFilter = new QFilter("costobject", "in", costobjects);
        QFilter amountFilter = QFilter.of("entryentity.amount<>?", BigDecimal.ZERO);
        String selectFields = "org, costcenter, costaccount, period, costobject,difftype, "
                + "entryentity.element element,entryentity.subelement subelement,entryentity.element.type elementprop,"
                + "entryentity.subelement.type subelementprop"
                + ",0 submaterial,0 submatversion"
                + ",0 submatauxpty,entryentity.amount adjamount";
        QFilter[] filters = new QFilter[] {orgIdFilter, costAccountIdFilter, periodIdFilter, costObjIdsFilter,amountFilter};
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "sca_unabsorbdiff", selectFields, filters,null);
        DataSet resultDs = ds.executeSql("select org, costcenter, costaccount, period,costobject,difftype,element,subelement"
        		+ ",elementprop,subelementprop,submaterial,submatversion,submatauxpty,sum(adjamount) amount "
        		+ " group by org, costcenter, costaccount, period,costobject,difftype,element,subelement,elementprop"
        		+ ",subelementprop,submaterial,submatversion,submatauxpty");
       return resultDs;

    }
    
    /**
     * 当前核算周期已生成过的物料关联核算值
     * @return {物料&版本&辅助属性:[差异类型@核算要素&子要素%物料;版本;辅助属性,...]}
     */
    private Map<String,Set<String>> getExistsWightRecode(){
    	Object orgId = this.args.getOrgId();
    	Object periodId = this.args.getPeriod();
    	Object costAccount = this.args.getCostAccount();
    	Map<String,Set<String>> rtmap=new HashMap<>(16);
    	// Scoped to the org, cost account and period of the current run, with no bill status
    	// filter.
    	QFilter filter=QFilter.of("org.id=? and costaccount.id=? and period.id=?",orgId,costAccount,periodId);
    	String selectFields="difftype,material,version,auxpty,entryentity.element element,entryentity.subelement subelement,entryentity.subentryentity.lastmaterial lastmaterial,"
    			+ "entryentity.subentryentity.lastversion lastversion,entryentity.subentryentity.lastauxpty lastauxpty";
    	DataSet ds = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.task.DiffTransCalcProcessor.getExistsWightRecode", "sca_costmatitemscale", 
    			selectFields, new QFilter[] { filter }, null);
    	for (Row row : ds) {
    		Object difftype = row.get("difftype");
    		Object material = row.get("material");
    		Object version = row.get("version");
    		Object auxpty = row.get("auxpty");
    		Object element = row.get("element");
    		Object subelement = row.get("subelement");
    		Object lastmaterial = row.get("lastmaterial");
    		Object lastversion = row.get("lastversion");
    		Object lastauxpty = row.get("lastauxpty");
			String matkey = material+"&"+version+"&"+auxpty;
			// Built in the same form as elekey in calcMatCostDiffWeight, so saved and newly
			// computed keys can be compared directly.
			String elekey = difftype.toString()+"@"+element+"&"+subelement+"%"+lastmaterial+";"+lastversion+";"+lastauxpty;
			// Collects element keys per product material key, creating the set the first time a
			// product is seen.
			Set<String> rtset=rtmap.get(matkey);
			if(rtset==null) {
				rtset=new HashSet<>(16);
				rtset.add(elekey);
				rtmap.put(matkey, rtset);
			}else {
				rtset.add(elekey);
			}

    	}
    	return rtmap;

    }

}

/*
 * Works out, for each cost center and cost object, how much manufacturing overhead was not
 * absorbed, and saves the result as bills. Rows reaching reduce are keyed by cost center, cost
 * object, sub-element and a type code, then summed. Type 1 sums are the amount to allocate, type 2
 * sums are absorbed, and type 3 sums are deducted from what remains. Non-zero remainders become
 * sca_unabsorbdiff bills and type 1 sums become sca_totalmfgfee bills, each grouped by cost center
 * and cost object with one entry per sub-element. The distinct cost objects from both bill kinds,
 * and the number of cost centers in args, are then written back to args.
 */
package kd.macc.sca.algox.wip.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * 计算是否多分摊
 */
public class MfgUnAbsorbFeeCalcFunction extends AbstractCalcFunction{

	private static final long serialVersionUID = 1021507836535944193L;

	/**
	 * The steps must run in this order because each reads the map the previous step filled:
	 * grouping, summing, splitting by type, then the type 3 deduction. Every path returns null, so
	 * results leave only through saved bills and the two counts set on args.
	 */
	@Override
	Collection<DynamicObject> doCalculate(Iterable<RowX> iterable) {
		// Rows grouped under the key costcenter_costobject_subelement_type.
		Map<String, List<RowX>> map =new HashMap<>();
		// Sum of the amount column for each four-part key.
		Map<String,BigDecimal> totalMap=new HashMap<>();
		// Maps costcenter_costobject to a map of sub-element id and its unabsorbed amount.
		Map<String,Map<Long,BigDecimal>> unAbsorbResultMap = new HashMap<>();
		Map<String, BigDecimal> unAbsorbMap = new HashMap<>();      // 未分摊调整产生金额
		Map<String, BigDecimal> subTotalMap = new HashMap<>();   // 制造费用分摊金额
		Map<String, Map<Long, BigDecimal>> subTotalResultMap = new HashMap<>();
		// Unabsorbed amount summed over sub-elements for each costcenter_costobject, used as the
		// header total of the difference bill.
		Map<String, BigDecimal> costTotalMap = new HashMap<>();
		toMapByRowX(iterable,map);
		sortAmoutBySubelement(map,totalMap);
		//制造费用减去吸收后制造费用为制造费用应分摊(未吸收)
		totalSubtractAbsorb(totalMap, unAbsorbMap,subTotalMap);
		// Empty only when no key had type 1 or type 2; then nothing is saved and the counts on
		// args stay unset.
		if (CadEmptyUtils.isEmpty(unAbsorbMap)){return null;}
		removeVoucher(totalMap, unAbsorbMap);
			//按成本中心和成本对象汇总未分摊金额
		getTotalUnAbsorbAmount(unAbsorbMap, costTotalMap);
		unAbsorbResultMap = getResultAbsorbMap(unAbsorbMap);
			subTotalResultMap = getResultAbsorbMap(subTotalMap);
		// Shared by both inserts, so a cost object that appears in both bill kinds is counted
		// once.
		Set<String> costObjects =new HashSet<>(16);
		insetUnabsorb(unAbsorbResultMap, costTotalMap,costObjects);
		insetTotalMfgFee(subTotalResultMap,costObjects);
		args.setUnAbsorbCoCount((long) costObjects.size());
		// The cost-center count comes from args, not from the bills saved above.
		args.setUnAbsorbCcCount(CadEmptyUtils.isEmpty(args.getCostCenterIds())?0:args.getCostCenterIds().size());
		return null;
	}

	// 从未分摊金额中扣减类型为3的金额，并去掉结果为零的项
	private void removeVoucher(Map<String, BigDecimal> totalMap, Map<String, BigDecimal> unAbsorbMap) {
		BigDecimal newAmount=BigDecimal.ZERO;
		for (Map.Entry<String, BigDecimal> newEntry : unAbsorbMap.entrySet()) {
			String newKey = newEntry.getKey();
			String[] newPrams = newKey.split("_");
			for (Map.Entry<String, BigDecimal> lastEntry : totalMap.entrySet()) {
				String lastKey = lastEntry.getKey();
				String[] lastPrams = lastKey.split("_");
				// Only type 3 keys are deducted. A type 3 key whose first three parts match no
				// unabsorbed key is ignored.
				if (!"3".equals(lastPrams[3])){
					continue;
				}
				StringBuilder sb=new StringBuilder();
				sb.append(lastPrams[0]).append('_').append(lastPrams[1]).append('_').append(lastPrams[2]);
				BigDecimal lastAmount = lastEntry.getValue();
				// Because all three parts match, the rebuilt key equals newKey, so the put
				// replaces an existing value and adds no key while unAbsorbMap is being iterated.
				// Example: unabsorbed 30 less a type 3 sum of 30 gives 0, which the loop below
				// removes.
				if (newPrams[0].equals(lastPrams[0]) && newPrams[1].equals(lastPrams[1]) && newPrams[2].equals(lastPrams[2])) {
					newAmount=unAbsorbMap.get(sb.toString())==null? BigDecimal.ZERO :unAbsorbMap.get(sb.toString());
					BigDecimal newValue = newAmount.subtract(lastAmount);
					unAbsorbMap.put(sb.toString(),newValue);
				}
			}
		}
		Iterator<Map.Entry<String, BigDecimal>> it = unAbsorbMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, BigDecimal> next = it.next();
			// compareTo treats 0 and 0.00 as equal, which equals would not.
			if (BigDecimal.ZERO.compareTo(next.getValue()) == 0) {
				it.remove();
			}
		}
	}

	/**
	 * Sums the remaining amounts over sub-elements into costcenter_costobject keys. Keys with an
	 * empty cost center or cost object part are left out. Example: 10 and -4 on two sub-elements
	 * of one pair give 6.
	 */
	private void getTotalUnAbsorbAmount(Map<String, BigDecimal> unAbsorbMap, Map<String, BigDecimal> costTotalMap) {
		Set<Object> unAbosrbSet = new HashSet<>(10);
		for (Map.Entry<String, BigDecimal> unAbsorbEntry : unAbsorbMap.entrySet()) {
			String unAbsorbKey = unAbsorbEntry.getKey();
			String[] unAbsorbPrams = unAbsorbKey.split("_");
			if (!StringUtils.isEmpty(unAbsorbPrams[0]) && !StringUtils.isEmpty(unAbsorbPrams[1])) {
				String cost = unAbsorbPrams[0] + "_" + unAbsorbPrams[1];
				// The set records which pairs already have a total, so the first value is stored
				// and later values are added to it.
				if (unAbosrbSet.add(cost)) {
					costTotalMap.put(cost, unAbsorbEntry.getValue());
				} else {
					BigDecimal value = costTotalMap.get(cost);
					value=value.add(unAbsorbEntry.getValue());
					costTotalMap.put(cost, value);
				}
			}
		}
	}

	/**
	 * Rekeys type 1 and type 2 totals to costcenter_costobject_subelement and writes the allocate
	 * amount minus the absorbed amount into unAbsorbMap. Example: 100 to allocate and 70 absorbed
	 * gives 30. 100 with nothing absorbed stays 100.
	 */
	private void totalSubtractAbsorb(Map<String, BigDecimal> totalMap, Map<String, BigDecimal> unAbsorbMap,Map<String,BigDecimal> subTotalMap) {
		Map<String,BigDecimal> absorbMap = new HashMap<>(16);  //制造费用吸收金额
		Set<Map.Entry<String, BigDecimal>> totalEntrySet = totalMap.entrySet();
		for (Map.Entry<String, BigDecimal> totalentry : totalEntrySet) {
			String[] totalPrams = totalentry.getKey().split("_");
			StringBuilder sb=new StringBuilder();
			sb.append(totalPrams[0]).append("_").append(totalPrams[1]).append("_").append(totalPrams[2]);
			if ("1".equals(totalPrams[3])){
				subTotalMap.put(sb.toString(), totalentry.getValue());
			}
			if ("2".equals(totalPrams[3])){

				absorbMap.put(sb.toString(), totalentry.getValue());
			}
		}
		BigDecimal totalAmt=BigDecimal.ZERO;
		BigDecimal absorbAmt=BigDecimal.ZERO;
		for (Map.Entry<String, BigDecimal> entry : subTotalMap.entrySet()) {
			totalAmt = entry.getValue()==null?BigDecimal.ZERO:entry.getValue();
			if (absorbMap.containsKey(entry.getKey())){
				absorbAmt = absorbMap.get(entry.getKey()) == null ? BigDecimal.ZERO:absorbMap.get(entry.getKey());
				unAbsorbMap.put(entry.getKey(),totalAmt.subtract(absorbAmt));
			} else{
				unAbsorbMap.put(entry.getKey(),totalAmt);
			}
		}

		// 只有吸收金额的项，未分摊金额为吸收金额的负数
		for (Map.Entry<String, BigDecimal> entry : absorbMap.entrySet()) {
			absorbAmt = entry.getValue()==null?BigDecimal.ZERO:entry.getValue();
			// Example: 20 absorbed with nothing to allocate gives -20.
			if (!unAbsorbMap.containsKey(entry.getKey())){
				unAbsorbMap.put(entry.getKey(), BigDecimal.ZERO.subtract(absorbAmt));
			}
		}
	}

	/**
	 * Sums the amount column of each group under the same four-part key. The column is located by
	 * name through getMetaIndex.
	 */
	private void sortAmoutBySubelement(Map<String, List<RowX>> map, Map<String, BigDecimal> totalMap) {
		Set<Map.Entry<String, List<RowX>>> entrySet = map.entrySet();
		BigDecimal amount;
		for (Map.Entry<String, List<RowX>> entry : entrySet) {
			String key = entry.getKey();
			List<RowX> rowList = entry.getValue();
			if (rowList == null) {
				continue;
			}
			BigDecimal sum=BigDecimal.ZERO;
			for (RowX rowx : rowList) {
				amount = (BigDecimal) rowx.get(getMetaIndex("amount"));
				sum = sum.add(amount);
			}
			totalMap.put(key,sum);
		}

	}


	/**
	 * Builds the key by appending each column value, so a null column appears as the text null.
	 * Later code splits this key on underscores and reads the parts by position 0 to 3.
	 */
	private void toMapByRowX(Iterable<RowX> iterable, Map<String, List<RowX>> map) {
		for (RowX rowX : iterable) {
			StringBuilder sb = new StringBuilder();
			sb.append((Object) rowX.get(getMetaIndex("costcenter"))).append("_");
			sb.append((Object) rowX.get(getMetaIndex("costobject"))).append("_");
			sb.append((Object) rowX.get(getMetaIndex("subelement"))).append("_");
			sb.append((Object) rowX.get(getMetaIndex("type")));
			String key = sb.toString();
			map.computeIfAbsent(key, s -> new ArrayList<>()).add(rowX);
		}
	}


	/**
	 * Builds one sca_totalmfgfee bill for each costcenter_costobject pair from the type 1 amounts.
	 * Each sub-element becomes one entry holding its amount as it is, with no rounding and no
	 * skipping of zeros. All bills are saved in one call at the end.
	 */
	private void insetTotalMfgFee(Map<String, Map<Long, BigDecimal>> subTotalResultMap,Set<String> costObjects) {
		List<DynamicObject> totalMfgFeeList = new ArrayList<>(10);
		String number1;
		String number2;
		String[] totalnumberArr;
		Date now = TimeServiceHelper.now();

		for (Map.Entry<String, Map<Long, BigDecimal>> unAbsorbEntry : subTotalResultMap.entrySet()) {
			String cost = unAbsorbEntry.getKey();
			if (StringUtils.isEmpty(cost)) {
				continue;
			}
			String[] costIds = cost.split("_");
			// Only keys made of exactly two non-empty parts get a bill. Any other key is skipped.
			if (costIds.length == 2 && !StringUtils.isEmpty(costIds[0]) && !StringUtils.isEmpty(costIds[1])) {
				DynamicObject totalmfgfee = BusinessDataServiceHelper.newDynamicObject("sca_totalmfgfee");
				//编号
				StringBuilder totalSb = new StringBuilder();
				// A number is requested from the code rule once for each bill. If none comes back,
				// a fallback number is built from random hex characters.
				totalnumberArr = CodeRuleServiceHelper.getBatchNumber("sca_totalmfgfee",
						BusinessDataServiceHelper.newDynamicObject("sca_totalmfgfee"),
						"", 1);
				if (totalnumberArr == null || totalnumberArr.length == 0) {
					number1 = UUID.randomUUID().toString().replace("-", "").substring(0, 3);
					number2 = UUID.randomUUID().toString().replace("-", "").substring(0, 2);
					totalSb.append("ZZFEE-0").append(number1).append('-').append(number2);
				} else {
					totalSb.append(totalnumberArr[0]);
				}
				totalmfgfee.set("id", 0L);
				totalmfgfee.set("billno", totalSb.toString());
				totalmfgfee.set("period", args.getPeriodId());
				totalmfgfee.set("org", args.getOrgId());
				totalmfgfee.set("costaccount", args.getCostAcctId());
				totalmfgfee.set("currency", args.getCurrencyId());
				totalmfgfee.set("costcenter", costIds[0]);
				totalmfgfee.set("costobject", costIds[1]);
				//成本对象（去重）
				costObjects.add(costIds[1]);
				totalmfgfee.set("billstatus", "C");
				totalmfgfee.set("creator", Long.parseLong(RequestContext.get().getUserId()));
				totalmfgfee.set("createtime", now);

				DynamicObjectCollection entryentity = totalmfgfee.getDynamicObjectCollection("entryentity");
				for (Map.Entry<Long, BigDecimal> unAbsorbEntity : unAbsorbEntry.getValue().entrySet()) {
					DynamicObject newEntity = entryentity.addNew();
					Long subElementId = unAbsorbEntity.getKey();
					BigDecimal amount = unAbsorbEntity.getValue();
					QFilter subElementIdFilter = new QFilter("subelement", "=", subElementId);
					// The parent element of the sub-element is looked up in cad_elementdetail,
					// with one query per entry.
					DynamicObject element = QueryServiceHelper.queryOne("cad_elementdetail", "element",
							new QFilter[]{subElementIdFilter});
					//明细费用要素
					newEntity.set("element", element.getLong("element"));
					//明细费用子要素
					newEntity.set("subelement", subElementId);
					//制造费用分摊金额
					newEntity.set("totalproduce", amount);
				}
				totalMfgFeeList.add(totalmfgfee);
			}
		}
		if (!CadEmptyUtils.isEmpty(totalMfgFeeList)){
			SaveServiceHelper.save(totalMfgFeeList.toArray(new DynamicObject[]{}));
		}
	}

	/**
	 * Builds one sca_unabsorbdiff bill for each pair, with difftype 4. The header total comes from
	 * costTotalMap and the entries from the per-sub-element amounts. Both are rounded half up to
	 * the amount precision of the currency.
	 */
	private void insetUnabsorb(Map<String, Map<Long, BigDecimal>> unAbsorbResultMap, Map<String, BigDecimal> costTotalMap,Set<String> costObjects) {
		String number1;
		String number2;
		int numberCount = 0;
		// Numbers are fetched in one batch sized to the number of pairs. numberCount hands them
		// out in order, one for each bill built, including bills later dropped for having no
		// entries.
		String[] numberArr = CodeRuleServiceHelper.getBatchNumber("sca_unabsorbdiff",
				BusinessDataServiceHelper.newDynamicObject("sca_unabsorbdiff"),
				"",
				unAbsorbResultMap.size());
		List<DynamicObject> unAbsorbList =  new ArrayList<>(10);
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		Date now = TimeServiceHelper.now();
		// A precision of 4 applies when no bd_currency record is found for the currency id.
		int amtprecision = 4;
		QFilter cur = new QFilter("id", "=", args.getCurrencyId());
		DynamicObject currency_amt = QueryServiceHelper.queryOne("bd_currency", "amtprecision", new QFilter[]{cur});
		if(currency_amt!=null){
			amtprecision = currency_amt.getInt("amtprecision");
		}

		for (Map.Entry<String, Map<Long, BigDecimal>> unAbsorbEntry : unAbsorbResultMap.entrySet()) {
			String cost = unAbsorbEntry.getKey();
			// Pairs whose total CadEmptyUtils reports as empty get no bill.
			if (StringUtils.isEmpty(cost) || CadEmptyUtils.isEmpty(costTotalMap.get(cost))) {
				continue;
			}
			String[] costIds = cost.split("_");
			if (costIds.length == 2 && !StringUtils.isEmpty(costIds[0]) && !StringUtils.isEmpty(costIds[1])) {
				DynamicObject unAbsorbDiff = BusinessDataServiceHelper.newDynamicObject("sca_unabsorbdiff");
				StringBuilder sb = new StringBuilder();
				if (numberArr == null || numberArr.length == 0) {
					number1 = UUID.randomUUID().toString().replace("-", "").substring(0, 3);
					number2 = UUID.randomUUID().toString().replace("-", "").substring(0, 2);
					sb.append("WXSCYD-0").append(number1).append('-').append(number2);
				} else {
					sb.append(numberArr[numberCount]);
					numberCount++;
				}
				unAbsorbDiff.set("id", 0L);
				unAbsorbDiff.set("billno", sb.toString());
				unAbsorbDiff.set("period", args.getPeriodId());
				unAbsorbDiff.set("org", args.getOrgId());
				unAbsorbDiff.set("costaccount", args.getCostAcctId());
				unAbsorbDiff.set("currency", args.getCurrencyId());
				unAbsorbDiff.set("costcenter", costIds[0]);
				unAbsorbDiff.set("costobject", costIds[1]);
				//成本对象（去重）
				costObjects.add(costIds[1]);
				unAbsorbDiff.set("difftype", "4");
				unAbsorbDiff.set("difftotal", costTotalMap.get(cost).setScale(amtprecision,BigDecimal.ROUND_HALF_UP));
				unAbsorbDiff.set("vouchernum", null);
				unAbsorbDiff.set("billstatus", "C");
				unAbsorbDiff.set("creator", userId);
				unAbsorbDiff.set("createtime", now);
				unAbsorbDiff.set("modifier", userId);
				unAbsorbDiff.set("modifytime", now);
				unAbsorbDiff.set("auditor", userId);
				unAbsorbDiff.set("auditdate", now);

				DynamicObjectCollection entryentity = unAbsorbDiff.getDynamicObjectCollection("entryentity");
				for (Map.Entry<Long, BigDecimal> unAbsorbEntity : unAbsorbEntry.getValue().entrySet()) {
					Long subElementId = unAbsorbEntity.getKey();
					BigDecimal amount = unAbsorbEntity.getValue().setScale(amtprecision,BigDecimal.ROUND_HALF_UP);
					// Rounding happens before the zero test. For example, 0.00004 at precision 4
					// becomes 0.0000 and gets no entry.
					if (amount == null || BigDecimal.ZERO.compareTo(amount) == 0) {
						continue;
					}
					DynamicObject newEntity = entryentity.addNew();
					QFilter subElementIdFilter = new QFilter("subelement", "=", subElementId);
					DynamicObject element = QueryServiceHelper.queryOne("cad_elementdetail", "element",
							new QFilter[]{subElementIdFilter});
					newEntity.set("element", element.getLong("element"));
					newEntity.set("subelement", subElementId);
					newEntity.set("amount", amount);
				}
				// A bill whose amounts all rounded to zero is not saved, but its cost object was
				// already added to costObjects above.
				if (entryentity.size()>0){
					unAbsorbList.add(unAbsorbDiff);
				}
			}

		}
		if (!CadEmptyUtils.isEmpty(unAbsorbList)) {
			SaveServiceHelper.save(unAbsorbList.toArray(new DynamicObject[]{}));
		}
	}

	/**
	 * Regroups three-part keys into costcenter_costobject, mapped to sub-element id and amount.
	 * The sub-element part must parse as a long. Example: 1_2_5 = 30 and 1_2_6 = -4 become 1_2
	 * with {5=30, 6=-4}.
	 */
	private Map<String,Map<Long,BigDecimal>> getResultAbsorbMap(Map<String,BigDecimal> unAbsorbMap){
		Map<String, Map<Long, BigDecimal>> unAbsorbRsultMap = new HashMap<>(10);
		Set<Object> unAbosrbResultSet = new HashSet<>(10);

		for (Map.Entry<String, BigDecimal> unAbsorbEntry : unAbsorbMap.entrySet()) {
			String unAbsorbKey = unAbsorbEntry.getKey();
			String[] unAbsorbPrams = unAbsorbKey.split("_");
			if (!StringUtils.isEmpty(unAbsorbPrams[0]) && !StringUtils.isEmpty(unAbsorbPrams[1])) {
				String cost = unAbsorbPrams[0] + "_" + unAbsorbPrams[1];
				long subElementId = Long.parseLong(unAbsorbPrams[2]);
				Map<Long, BigDecimal> reMap;
				if (unAbosrbResultSet.add(cost)) {
					reMap = new HashMap<>();
				} else {
					reMap = unAbsorbRsultMap.get(cost);
				}
				reMap.put(subElementId, unAbsorbEntry.getValue());
				unAbsorbRsultMap.put(cost, reMap);
			}
		}
		return unAbsorbRsultMap;
	}



	/**
	 * Declares five columns: cost center, cost object and sub-element as longs, amount as a
	 * decimal, and the type code as a string. These are the names the other methods read through
	 * getMetaIndex.
	 */
	@Override
	public RowMeta getResultRowMeta(){
		final Field[] fields = {new Field("costcenter", DateType.LongType),
				new Field("costobject", DataType.LongType),
				new Field("subelement", DataType.LongType),
				new Field("amount", DataType.BigDecimalType),
				new Field("type",DataType.StringType)};
		return new RowMeta(fields);

	}

	/**
	 * Runs the whole calculation for one group of rows. Nothing is passed to the collector, since
	 * the output is the saved bills.
	 */
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		doCalculate(iterable);
	}
}

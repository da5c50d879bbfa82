/*
 * Builds one "sca_diffcalcresult" document per cost object for a period and saves the documents in
 * batches. Each document traces every variance kind from opening balance, through current
 * allocation and completion, to closing balance and actual cost. updateCalcResult drives the work:
 * it unions and sums purchase-difference and unabsorbed-difference rows, creates a header per cost
 * object, and left-joins the rows to grouped current calculation results and to the previous
 * period's saved result. Entry rows are filled first from variance rows and then from
 * calculation-result rows, through two shared caches: headers keyed by cost object, and entries
 * keyed by cost object, element, subelement, material, version and aux property. Helpers without a
 * suffix write "entryentity", while "_Comp" helpers write "entryentity1" fields ending in "1".
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.calc.input.CalcDataArgs;
import kd.macc.sca.algox.calc.input.CostObjectForCalc;
import kd.macc.sca.algox.calc.input.ProductCostObject;

/**
 * Every member is static and the only fields are constants, so each call carries its working state
 * in parameters and in the local maps and sets it creates.
 */
public class DiffCalcResultHelper {

	private static final Log logger = LogFactory.getLog(DiffCalcResultHelper.class);

	/**
	 * These single-letter codes are compared with the difftype column, and the switch statements
	 * further down use the same letters as case labels, so the two must be kept in step.
	 */
	private static final String madefeeDiff = "Q";// 委外加工费
	private static final String costUpdatefeeDiff = "S";// 成本调整单
	private static final String materialDiff = "P";// 物料差异
	/**
	 * The purchase-difference queries stamp the literal 'A' as billtype and the
	 * unabsorbed-difference query stamps 'T'. Only rows equal to this constant write the
	 * current-period allocation fields in the entry builders.
	 */
	private static final String srcAllocBill = "A";// 采购单据
	private static final String dataTypeItem = "2";

	/**
	 * 更新产品差异单计算结果且直接审核
	 */
	public static void updateCalcResult(CalcDataArgs args, List<ProductCostObject> calcresults) {
		Object calOrgId = args.getOrgId();
		Object costAccountId = args.getCostAccount();
		Object periodId = args.getPeriod();
		// Opening balances for this period come from the result saved under the previous period's
		// id, which is looked up once here and handed to getPrePeriodCalDiffResult later.
		Long prePeriodId = PeriodHelper.getPrePeriodId(periodId);
		// Filled with every cost object that gets a header in the loop below, then used as the
		// "in" filter for the previous-period query, so that query must run after the loop.
		Set<Object> costobjects = new HashSet<>(16);
		// Holds the ids of the cost objects present in calcresults. Only these take a completed
		// (finishamount) share in the variance-row builders; every other cost object gets zero
		// completed variance from those rows.
		Set<Object> finishcos = new HashSet<>(16);
		List<DynamicObject> dyos = new ArrayList<>(10);
		// Collects one key per processed variance row, made of cost object, element, subelement,
		// material, version, aux property and difftype, and passes them on to the
		// calculation-result step.
		Set<String> coelegroup1 = new HashSet<>(16);
		// 成本对象缓存
		Map<Object, DynamicObject> cacheDyoMap = new HashMap<>(16);
		// 分录缓存，键为成本对象&要素&子要素&物料&版本&辅助属性
		Map<String, DynamicObject> entry1cachemap = new HashMap<>(16);

		// Both sources yield the same sixteen columns in the same order, billtype through
		// finishamount, which the union relies on. Purchase rows carry billtype 'A', and
		// unabsorbed rows carry 'T' with curramount 0.
		DataSet purchDiffDs_Comp = getPurchDiffAllocInfo_Comp_V2(calOrgId, costAccountId, periodId);
		DataSet currUnAbsorbDiffDs = getCurrLevelUnAbsorbDiffInfo(calOrgId, costAccountId, periodId);

		DataSet compGroupDiffTypeDs = purchDiffDs_Comp.union(currUnAbsorbDiffDs);
		// Because billtype is one of the fourteen grouping keys, an 'A' row and a 'T' row for the
		// same cost object and element stay separate after summing. Only rows identical on all
		// fourteen keys merge into one.
		DataSet compAllDiffTypeDs = compGroupDiffTypeDs.executeSql(
				"select billtype,org, costcenter, costaccount, period,costobject,material,bizstatus,difftype,element,subelement,submaterial,submatversion,submatauxpty,sum(curramount) curramount,sum(finishamount) finishamount   group by billtype,org, costcenter, costaccount, period,costobject,material,bizstatus,difftype,element,subelement,submaterial,submatversion,submatauxpty");

		// 获取当前期间计算结果汇总信息
		DataSet calcResultInfo_Comp = getAllWipCalcResultInfo(calOrgId, costAccountId, periodId, "1");
		// 收集当前计算结果已经完成品分录
		collFinishCostObjectSet(calcresults, finishcos);

		// Any exception is logged and rethrown. No batch is saved unless every step before the
		// save loop succeeds, and the finally block still closes the two source datasets.
		try {
			// The grouping below works on this copy so that compAllDiffTypeDs stays available for
			// the left join further down.
			DataSet newAllDiffTypeDs = compAllDiffTypeDs.copy();
			// 获取差异数据中的成本对象信息数据集
			DataSet costobjectds = newAllDiffTypeDs
					.select(new String[] { "costobject", "costcenter", "bizstatus", "material" })
					.groupBy(new String[] { "costobject", "costcenter", "bizstatus", "material" }).finish();
			// 获取在制品汇总计算结果中的成本对象信息数据集
			Map<Object, Map<String, BigDecimal>> costObjectInfoDs = getWipCalcCostObjectInfo(calOrgId, costAccountId,
					periodId, costobjects);

			// Each row is one distinct combination of costobject, costcenter, bizstatus and
			// material from the variance data. Its header is stored in cacheDyoMap under the cost
			// object, so later steps attach entries to it instead of creating another header.
			for (Row row : costobjectds) {
				Object costobject = row.get("costobject");
				costobjects.add(costobject);
				DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("sca_diffcalcresult");
				dyos.add(dyo);
				// The bill number here is the current System.nanoTime() value, while headers
				// created later in dealNoMatchElementData_Comp take CalcResultHelper.nextBillNo().
				dyo.set("billno", System.nanoTime());
				dyo.set("org", calOrgId);
				dyo.set("costobject", costobject);
				dyo.set("currency", args.getCurrency());
				dyo.set("bizdate", new Date());
				dyo.set("period", args.getPeriod());
				dyo.set("costaccount", args.getCostAccount());
				dyo.set("costcenter", row.get("costcenter"));
				dyo.set("bizstatus", row.get("bizstatus"));
				dyo.set("calcreport", args.getCalcReportId());
				// Status is written as 'C' at creation, the same value the bill queries in this
				// class filter on, so the document is saved already in that status rather than
				// passed through an audit operation here.
				dyo.set("billstatus", "C");
				dyo.set("createtime", new Date());
				dyo.set("entryproduct", row.get("material"));
				// Header quantities are copied only when costObjectInfoDs holds an entry for this
				// cost object; otherwise they stay unset.
				setCostObjectQty(dyo, costobject, costObjectInfoDs);
				cacheDyoMap.put(costobject, dyo);
			}

			// This is called with prePeriodId even though the parameter is named periodId. The
			// returned rows are last period's saved results, limited to the cost objects collected
			// in the loop above.
			DataSet prePeriodCalDiffDs = getPrePeriodCalDiffResult(calOrgId, costAccountId, prePeriodId, costobjects);

			// Sums the current calculation results under wip-prefixed column names, so the join
			// keys below can tell the calculation side from the variance side.
			DataSet calcDs_Comp = getFilterWipResult(calcResultInfo_Comp);
			String decimalFields = getWipQueryDecimalFields();
			// Column list for the joined result: the variance keys and amounts, followed by the
			// thirteen summed calculation fields from getWipQueryDecimalFields. Element and the
			// other key columns are taken from the variance side.
			String selectFields = "billtype,org, costaccount, period,costcenter, costobject,difftype,  element,subelement,submaterial,submatversion,submatauxpty,curramount,finishamount,"
					+ decimalFields;
			// The left join keeps every variance row. Where no calculation result shares the cost
			// object and all five element keys, the quantity and amount columns are null; those
			// nulls stay on the entry, and the actual-cost sums count them as zero.
			JoinDataSet joinDataSet1 = compAllDiffTypeDs.leftJoin(calcDs_Comp);
			joinDataSet1.on("costobject", "wipcostobject");
			joinDataSet1.on("element", "wipelement");
			joinDataSet1.on("subelement", "wipsubelement");
			joinDataSet1.on("submaterial", "wipsubmaterial");
			joinDataSet1.on("submatversion", "wipsubmatversion");
			joinDataSet1.on("submatauxpty", "wipsubmatauxpty");

			DataSet compCostcalcRs = joinDataSet1.select(selectFields.split(",")).finish();
			prePeriodCalDiffDs.copy();
			// Loads every bd_material row, without a filter, into a map of id to {base unit id,
			// precision, version-enabled flag, aux-enabled flag}. The builders read positions 0 to
			// 3 by index and cast them to Integer and Boolean.
			Map<Object, Object[]> materialdyos = getMaterialBaseunitInfo();
			// The variance step gets its own copy because prePeriodCalDiffDs itself is joined
			// again in dealNoMatchElementData_Comp.
			DataSet filterPreDs1 = prePeriodCalDiffDs.copy();

			// 根据差异数据及上期结果创建综合分录
			createCompCalcResultBillEntry(finishcos, compCostcalcRs, filterPreDs1, cacheDyoMap, coelegroup1,
					entry1cachemap, materialdyos);
			logger.info("成本分摊计算结果表分录-综合信息创建完成");
			// 处理没有对应差异分录的计算结果数据
			dealNoMatchElementData_Comp(calcResultInfo_Comp, prePeriodCalDiffDs, coelegroup1, cacheDyoMap,
					entry1cachemap, dyos, args, materialdyos, costObjectInfoDs);
			logger.info("成本分摊计算结果表对象信息构建完成");

			// prePeriodCalDiffDs is closed only after dealNoMatchElementData_Comp, the last join
			// that reads it, has run.
			closeDataSet(prePeriodCalDiffDs, newAllDiffTypeDs);
			if (!dyos.isEmpty()) {
				logger.info("开始保存成本分摊计算结果表对象信息到数据库");
				// splitList returns null for an empty list, which the isEmpty guard rules out.
				// Each batch of at most 1000 headers goes to its own save call, so an error in a
				// later batch leaves the earlier batches saved.
				List<List<DynamicObject>> spdyos = splitList(dyos, 1000);
				for (List<DynamicObject> list : spdyos) {
					SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
				}
			}
		} catch (Exception e) {
			// The message is logged at info level and the stack trace at error level, and then the
			// same exception is rethrown to the caller.
			logger.info("生成计算结果单失败：" + e.getLocalizedMessage());
			logger.error("生成计算结果单失败：", e);
			throw e;
		} finally {
			// Runs on success and failure alike, so these two datasets are closed even when
			// building or saving throws.
			closeDataSet(purchDiffDs_Comp, compAllDiffTypeDs);
			cacheDyoMap = null;
			coelegroup1 = null;
		}
	}

	/**
	 * 需要查询的小数字段
	 */
	private static String getWipQueryDecimalFields() {
		// These names must match the summed columns produced by getFilterWipResult and
		// getAllWipCalcResultInfo, because the join select and the entry setters read them by
		// name.
		String decimalFields = "pdstartqty,pdstartamount,pdcurrqty,pdcurramount,pdcompqty,pdcompanount,pdendqty,pdendamount,diff,totalqty,totalamount,stdqty,stdamount";
		return decimalFields;
	}

	/**
	 * 按成本对象及要素汇总当期计算结果
	 * 
	 * @param calcResultInfo
	 */
	private static DataSet getFilterWipResult(DataSet calcResultInfo) {
		// Index 0 holds the renamed key columns and ends in a comma, and index 1 holds the amount
		// columns, so concatenating them gives one comma-separated list.
		String[] wipSelectFields = getCalcWipFields();
		// 获取当期计算分摊中的产品在制品数据
		DataSet wipcalcgrs = calcResultInfo.copy().select((wipSelectFields[0] + wipSelectFields[1]).split(","));
		// The grouping keys leave out difftype, bizstatus and material, so rows that differ only
		// in those columns fall into one group. The sums therefore add every difference-type row
		// of the same element combination.
		GroupbyDataSet groupDataSet = wipcalcgrs.groupBy(
				new String[] { "wiporg", "wipcostcenter", "wipcostaccount", "wipperiod", "wipcostobject", "wipelement",
						"wipsubelement", "wipsubmaterial", "wipsubmatversion", "wipsubmatauxpty" });
		groupDataSet.sum("pdstartqty");
		groupDataSet.sum("pdstartamount");
		groupDataSet.sum("pdcurrqty");
		groupDataSet.sum("pdcurramount");
		groupDataSet.sum("pdcompqty");
		groupDataSet.sum("pdcompanount");
		groupDataSet.sum("pdendqty");
		groupDataSet.sum("pdendamount");
		groupDataSet.sum("totalqty");
		groupDataSet.sum("totalamount");
		groupDataSet.sum("stdqty");
		groupDataSet.sum("stdamount");
		groupDataSet.sum("diff");
		// The finished dataset keeps each summed column under its own name, such as pdstartqty,
		// which the select list in updateCalcResult depends on.
		DataSet calcDs = groupDataSet.finish();

		return calcDs;
	}

	/**
	 * Each key is aliased with a "wip" prefix to match the right-hand names in the join on() calls
	 * in updateCalcResult.
	 */
	private static String[] getCalcWipFields() {
		String decimalFields = getWipQueryDecimalFields();
		String selectFields = "org  wiporg, costaccount  wipcostaccount, period  wipperiod,"
				+ "costcenter  wipcostcenter, costobject  wipcostobject, element wipelement,subelement wipsubelement,"
				+ "submaterial wipsubmaterial,submatversion wipsubmatversion,submatauxpty wipsubmatauxpty," + "";
		return new String[] { selectFields, decimalFields };
	}

	/**
	 * 获取物料基本单位
	 */
	private static Map<Object, Object[]> getMaterialBaseunitInfo() {
		String algokey = getAlgokey("getMaterialBaseunitInfo");

		// The query covers the whole material master rather than only the materials in the
		// variance data, so the map's size follows the size of bd_material.
		DataSet mdyos = QueryServiceHelper.queryDataSet(algokey, "bd_material",
				"id,baseunit.id AS baseunitId,baseunit.precision AS precision,isenablematerialversion,isuseauxpty",
				new QFilter[0], null);
		Map<Object, Object[]> materialdyos = new HashMap<Object, Object[]>();

		for (Row row : mdyos) {
			materialdyos.put(row.get("id"),
					new Object[] { row.get("baseunitId"), row.get("precision"),
							row.getBoolean("isenablematerialversion"), row.getBoolean("isuseauxpty") });

		}

		return materialdyos;
	}

	/**
	 * Walks current calculation results, left-joined to last period's saved "entryentity" rows,
	 * and fills the plain entry collection for element combinations the variance rows did not
	 * create. It creates a header when the cost object has none yet and an entry when
	 * entrycachemap has no key for the combination, then adds completed variance by difftype. End,
	 * total and actual-cost fields are recomputed on every row, so an entry reached by several
	 * rows reflects all of them.
	 */
	private static void dealNoMatchElementData(DataSet calcresultInfo, DataSet prePeriodCalDiffDs,
			Set<String> coelegroup, Map<Object, DynamicObject> cacheDyoMap, Map<String, DynamicObject> entrycachemap,
			List<DynamicObject> dyos, CalcDataArgs args, Map<Object, Object[]> materialdyos,
			Map<Object, Map<String, BigDecimal>> costObjectInfoDs) {
		JoinDataSet rsds = calcresultInfo.leftJoin(prePeriodCalDiffDs);

		rsds.on("costobject", "r_costobject");
		rsds.on("subelement", "r_subelement");
		rsds.on("element", "r_element");
		rsds.on("submaterial", "material");
		rsds.on("submatversion", "matversion");
		rsds.on("submatauxpty", "auxpty");

		// The select keeps every calculation-result column and appends the previous period's end
		// and total columns, so setTotalPeriodDiffInfo can read totals such as totalorddiff from
		// the row.
		String[] filterDiffDsFields = calcresultInfo.getRowMeta().getFieldNames();
		String[] preCalResultDsFields = getPreCalResultDsFields();
		String[] totalfieldNames = (String[]) ArrayUtils.addAll(filterDiffDsFields, preCalResultDsFields);
		DataSet rsdata = rsds.select(totalfieldNames).finish();
		for (Row row : rsdata) {
			Object wipcostobject = row.get("costobject");
			Object costcenter = row.get("costcenter");
			Object bizstatus = row.get("bizstatus");
			Object material = row.get("material");

			Object wipelement = row.get("element");
			Object wipsubelement = row.get("subelement");
			Long wipsubmaterial = row.getLong("submaterial");
			Long wipsubmatversion = row.getLong("submatversion");
			Long wipsubmatauxpty = row.getLong("submatauxpty");
			String difftype = row.getString("difftype");
			BigDecimal compamt = row.getBigDecimal("diff");// 当期完工差异
			BigDecimal costupamt = row.getBigDecimal("costupamt");// 本期成本更新差异
			// Rows without a cost object are skipped before any header or entry lookup.
			if (wipcostobject == null) {
				continue;
			}

			Integer qtypre = null;
			// Uses the same six-part format as entrygroupkey in createCalcResultBillEntry, so an
			// entry already built from a variance row is reused rather than duplicated. Example:
			// cost object 10, element 20, subelement 30 and zero material, version and aux give
			// "10&20&30&0&0&0".
			String key = wipcostobject + "&" + wipelement + "&" + wipsubelement + "&" + wipsubmaterial + "&"
					+ wipsubmatversion + "&" + wipsubmatauxpty;
			DynamicObject dyo = cacheDyoMap.get(wipcostobject);
			// A header is created here only for a cost object that appears in the calculation
			// results but not in the variance data. It is added to dyos so it is saved with the
			// others.
			if (dyo == null) {
				dyo = BusinessDataServiceHelper.newDynamicObject("sca_diffcalcresult");
				dyos.add(dyo);
				dyo.set("billno", CalcResultHelper.nextBillNo());
				dyo.set("org", args.getOrgId());
				dyo.set("costobject", wipcostobject);
				dyo.set("currency", args.getCurrency());
				dyo.set("bizdate", new Date());
				dyo.set("period", args.getPeriod());
				dyo.set("costaccount", args.getCostAccount());
				dyo.set("costcenter", costcenter);
				dyo.set("bizstatus", bizstatus);
				dyo.set("calcreport", args.getCalcReportId());
				dyo.set("billstatus", "C");
				dyo.set("createtime", new Date());
				dyo.set("entryproduct", material);
				setCostObjectQty(dyo, wipcostobject, costObjectInfoDs);
				cacheDyoMap.put(wipcostobject, dyo);
			}
			DynamicObject entrydyo = entrycachemap.get(key);
			if (entrydyo == null) {
				DynamicObjectCollection entryentity = dyo.getDynamicObjectCollection("entryentity");
				entrydyo = entryentity.addNew();
				entrydyo.set("element", wipelement);
				entrydyo.set("subElement", wipsubelement);
				entrydyo.set("material", wipsubmaterial);
				// A null or zero material id skips the unit, version and aux lookup; the variance
				// queries supply 0 for rows that have no material.
				if (wipsubmaterial != null && wipsubmaterial != 0L) {
					Object[] baseinfo = materialdyos.get(wipsubmaterial);
					if (baseinfo != null) {
						if (baseinfo[1] != null) {
							qtypre = (Integer) baseinfo[1];
						}
						entrydyo.set("baseunit", baseinfo[0]);
					}
					// Aux property and version are stored only when the material master enables
					// them (index 3 and index 2), so a non-zero id on a material without the
					// feature is dropped.
					if (wipsubmatauxpty != null && wipsubmatauxpty != 0L && baseinfo != null && (Boolean) baseinfo[3]) {
						entrydyo.set("auxpty", wipsubmatauxpty);
					}
					if (wipsubmatversion != null && wipsubmatversion != 0L && baseinfo != null
							&& (Boolean) baseinfo[2]) {
						entrydyo.set("matversion", wipsubmatversion);
					}
				}
				entrycachemap.put(key, entrydyo);// 保存数据
				// Quantities and standard amounts are written only when the entry is new here, so
				// an entry that already exists keeps the values it was given when it was created.
				updateQtyAndCost(entrydyo, row, qtypre);
			}
			// P and Q add the row's diff column, and S adds costupamt, to the completed field for
			// that code; every other code leaves completed variance unchanged. Example: an entry
			// holding compdiffqty 5 and a P row with diff 3 ends with compdiffqty 8.
			if (materialDiff.equals(difftype) || madefeeDiff.equals(difftype)) {// 物料差异和委外加工费差异取当期完工差异
				setDiffAllocSumCurrFinishInfo(difftype, compamt, entrydyo);// 汇总本期完工差异
			} else if (costUpdatefeeDiff.equals(difftype)) {
				setDiffAllocSumCurrFinishInfo(difftype, costupamt, entrydyo);// 汇总本期完工差异
			}
			// The order matters. End variance reads the start, current and completed fields;
			// totals read the completed fields; and actual cost reads the standard amounts plus
			// all ten variance fields. Each step therefore runs after the values it reads are in
			// place.
			setDiffAllocWipInfo(entrydyo);
			setTotalPeriodDiffInfo(entrydyo, row);
			// Runs after setTotalPeriodDiffInfo and overwrites the totalactcostupamt it wrote with
			// totalamt plus the ten total variance fields.
			updateActualCost(entrydyo, row, qtypre);
		}

	}

	/**
	 * Counterpart of dealNoMatchElementData for the "entryentity1" collection, and the variant
	 * that updateCalcResult calls after the variance step. It joins on the "1"-suffixed
	 * previous-period columns and shares entry1cachemap with createCompCalcResultBillEntry.
	 */
	private static void dealNoMatchElementData_Comp(DataSet calcresultInfo, DataSet prePeriodCalDiffDs,
			Set<String> coelegroup, Map<Object, DynamicObject> cacheDyoMap, Map<String, DynamicObject> entrycachemap,
			List<DynamicObject> dyos, CalcDataArgs args, Map<Object, Object[]> materialdyos,
			Map<Object, Map<String, BigDecimal>> costObjectInfoDs) {
		JoinDataSet rsds = calcresultInfo.leftJoin(prePeriodCalDiffDs);

		// The left-side names come from getAllWipCalcResultInfo, and the right-side names come
		// from the aliases built in getQueryFields.
		rsds.on("costobject", "r_costobject");
		rsds.on("subelement", "r_subelement1");
		rsds.on("element", "r_element1");
		rsds.on("submaterial", "material1");
		rsds.on("submatversion", "matversion1");
		rsds.on("submatauxpty", "auxpty1");

		// The appended names come from getCompPreCalResultDsFields, so each row carries last
		// period's end and total values for the "1" collection.
		String[] filterDiffDsFields = calcresultInfo.getRowMeta().getFieldNames();
		String[] preCalResultDsFields = getCompPreCalResultDsFields();
		String[] totalfieldNames = (String[]) ArrayUtils.addAll(filterDiffDsFields, preCalResultDsFields);
		DataSet rsdata = rsds.select(totalfieldNames).finish();
		for (Row row : rsdata) {
			Object wipcostobject = row.get("costobject");
			Object costcenter = row.get("costcenter");
			Object bizstatus = row.get("bizstatus");
			Object material = row.get("material");

			Object wipelement = row.get("element");
			Object wipsubelement = row.get("subelement");
			Long wipsubmaterial = row.getLong("submaterial");
			Long wipsubmatversion = row.getLong("submatversion");
			Long wipsubmatauxpty = row.getLong("submatauxpty");
			String difftype = row.getString("difftype");
			BigDecimal compamt = row.getBigDecimal("diff");// 当期完工差异
			BigDecimal costupamt = row.getBigDecimal("costupamt");// 本期成本更新差异

			Integer qtypre = null;
			// Built like entrygroupkey in createCompCalcResultBillEntry, so both steps meet on the
			// same entry in entry1cachemap.
			String key = wipcostobject + "&" + wipelement + "&" + wipsubelement + "&" + wipsubmaterial + "&"
					+ wipsubmatversion + "&" + wipsubmatauxpty;
			// Headers made in the loop in updateCalcResult are reused here; only cost objects
			// absent from the variance data get a new header.
			DynamicObject dyo = cacheDyoMap.get(wipcostobject);
			if (dyo == null) {
				dyo = BusinessDataServiceHelper.newDynamicObject("sca_diffcalcresult");
				dyos.add(dyo);
				dyo.set("billno", CalcResultHelper.nextBillNo());
				dyo.set("org", args.getOrgId());
				dyo.set("costobject", wipcostobject);
				dyo.set("currency", args.getCurrency());
				dyo.set("bizdate", new Date());
				dyo.set("period", args.getPeriod());
				dyo.set("costaccount", args.getCostAccount());
				dyo.set("costcenter", costcenter);
				dyo.set("bizstatus", bizstatus);
				dyo.set("calcreport", args.getCalcReportId());
				dyo.set("billstatus", "C");
				dyo.set("createtime", new Date());
				dyo.set("entryproduct", material);
				setCostObjectQty(dyo, wipcostobject, costObjectInfoDs);
				cacheDyoMap.put(wipcostobject, dyo);
			}
			DynamicObject entrydyo = entrycachemap.get(key);
			if (entrydyo == null) {
				// Writes into "entryentity1" using field names ending in "1"; this method does not
				// touch the plain collection.
				DynamicObjectCollection entryentity = dyo.getDynamicObjectCollection("entryentity1");
				entrydyo = entryentity.addNew();
				entrydyo.set("element1", wipelement);
				entrydyo.set("subElement1", wipsubelement);
				entrydyo.set("material1", wipsubmaterial);
				if (wipsubmaterial != null && wipsubmaterial != 0L) {
					Object[] baseinfo = materialdyos.get(wipsubmaterial);
					if (baseinfo != null) {
						if (baseinfo[1] != null) {
							qtypre = (Integer) baseinfo[1];
						}
						entrydyo.set("baseunit1", baseinfo[0]);
					}
					if (wipsubmatauxpty != null && wipsubmatauxpty != 0L && baseinfo != null && (Boolean) baseinfo[3]) {
						entrydyo.set("auxpty1", wipsubmatauxpty);
					}
					if (wipsubmatversion != null && wipsubmatversion != 0L && baseinfo != null
							&& (Boolean) baseinfo[2]) {
						entrydyo.set("matversion1", wipsubmatversion);
					}
				}
				entrycachemap.put(key, entrydyo);// 保存数据
				// As in the plain variant, quantities and standard amounts are written once, when
				// the entry is created.
				updateQtyAndCost_Comp(entrydyo, row, qtypre);
			}
			// Applies the same difftype rule as the plain variant, but to the "1" fields through
			// setDiffAllocSumCurrFinishInfo_Comp.
			if (materialDiff.equals(difftype) || madefeeDiff.equals(difftype)) {// 物料差异和委外加工费差异取当期完工差异
				setDiffAllocSumCurrFinishInfo_Comp(difftype, compamt, entrydyo);// 汇总本期完工差异
			} else if (costUpdatefeeDiff.equals(difftype)) {
				setDiffAllocSumCurrFinishInfo_Comp(difftype, costupamt, entrydyo);// 汇总本期完工差异
			}
			// Same order as the plain variant: end variance, then totals, then actual cost, which
			// overwrites totalactcostupamt1.
			setDiffAllocWipInfo_Comp(entrydyo);
			setTotalPeriodDiffInfo_Comp(entrydyo, row);
			updateActualCost_Comp(entrydyo, row, qtypre);
		}

	}

	/**
	 * 获取成本对象的数量信息
	 */
	private static Map<Object, Map<String, BigDecimal>> getWipCalcCostObjectInfo(Object calOrgId, Object costAccountId,
			Object periodId, Set<Object> costobjects) {
		// Reads "sca_calcresult" entries whose datatype is 98 or 99, takes the maximum of each
		// amount per cost object and element combination, and keeps only the five quantity
		// columns. The map is keyed by cost object alone, so when a cost object has several
		// grouped rows, the row iterated last supplies its quantities.
		Map<Object, Map<String, BigDecimal>> coinfomap = new HashMap<>(16);

		String algoKey = getAlgokey("getWipCalcCostObjectInfo");

		QFilter orgIdFilter = new QFilter("org", "=", calOrgId);
		QFilter costAccountIdFilter = new QFilter("costaccount", "=", costAccountId);
		QFilter periodIdFilter = new QFilter("period", "=", periodId);
		// Only entries of data types "98" and "99" feed the header quantities, whereas the entry
		// builders read data type "1" through getAllWipCalcResultInfo.
		QFilter datatypeFilter = new QFilter("entryentity.datatype", "in", new String[] { "98", "99" });
		String decimalFields = "entryentity.pdstartqty pdstartqty,entryentity.pdstartamount pdstartamount, entryentity.pdcurrqty pdcurrqty,entryentity.pdcurramount pdcurramount, entryentity.pdcompqty pdcompqty,entryentity.pdcompanount pdcompanount, entryentity.pdendqty pdendqty,entryentity.pdendamount pdendamount, entryentity.diff diff,entryentity.totalqty totalqty,entryentity.totalamount totalamount, entryentity.stdqty stdqty,entryentity.stdamount stdamount";
		String selectFields = "org.id  wiporg, costaccount.id  wipcostaccount, period.id  wipperiod,"
				+ "costcenter.id  wipcostcenter, costobject.id  wipcostobject, entryentity.element.id wipelement,entryentity.subelement.id wipsubelement,entryentity.material.id wipsubmaterial,entryentity.matversion.id wipsubmatversion,entryentity.auxpty.id wipsubmatauxpty,"
				+ decimalFields + "";
		QFilter[] filters = new QFilter[] { orgIdFilter, costAccountIdFilter, periodIdFilter, datatypeFilter };
		DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "sca_calcresult", selectFields, filters, null);
		GroupbyDataSet groupDataSet = ds.groupBy(new String[] { "wiporg", "wipcostcenter", "wipcostaccount",
				"wipperiod", "wipcostobject", "wipelement", "wipsubelement", "wipsubmaterial", "wipsubmatversion",
				"wipsubmatauxpty" });
		// The aggregate is max rather than sum: two rows of 4 for the same combination give 4,
		// where a sum would give 8.
		groupDataSet.max("pdstartqty");
		groupDataSet.max("pdstartamount");
		groupDataSet.max("pdcurrqty");
		groupDataSet.max("pdcurramount");
		groupDataSet.max("pdcompqty");
		groupDataSet.max("pdcompanount");
		groupDataSet.max("pdendqty");
		groupDataSet.max("pdendamount");
		groupDataSet.max("totalqty");
		groupDataSet.max("totalamount");
		groupDataSet.max("stdqty");
		groupDataSet.max("stdamount");
		groupDataSet.max("diff");
		DataSet gds = groupDataSet.finish();
		Iterator<Row> iterator = gds.iterator();
		while (iterator.hasNext()) {
			Row row = iterator.next();
			Object costobject = row.get("wipcostobject");
			// Only the five quantity columns are copied into the map, although amounts and diff
			// were aggregated as well.
			Map<String, BigDecimal> decimalmap = new HashMap<>();
			decimalmap.put("pdstartqty", row.getBigDecimal("pdstartqty"));
			decimalmap.put("pdcurrqty", row.getBigDecimal("pdcurrqty"));
			decimalmap.put("pdcompqty", row.getBigDecimal("pdcompqty"));
			decimalmap.put("pdendqty", row.getBigDecimal("pdendqty"));
			decimalmap.put("totalqty", row.getBigDecimal("totalqty"));
			coinfomap.put(costobject, decimalmap);
		}
		return coinfomap;
	}

	/**
	 * Plain-collection version of createCompCalcResultBillEntry. Each variance row, left-joined to
	 * last period's saved "entryentity" row, adds to one entry per element combination, and each
	 * difftype writes its own field.
	 */
	private static void createCalcResultBillEntry(Set<Object> finishcos, DataSet filterDiffDs, DataSet filterPreDs,
			Map<Object, DynamicObject> cacheHeadDyo, Set<String> coelegroup, Map<String, DynamicObject> entrycachemap,
			Map<Object, Object[]> materialdyos) {
		// The join keys pair the variance columns with the previous-period aliases from
		// getQueryFields. A variance row with no saved counterpart keeps null start and total
		// values.
		JoinDataSet rsds = filterDiffDs.leftJoin(filterPreDs);
		rsds.on("subelement", "r_subelement");
		rsds.on("element", "r_element");
		rsds.on("submaterial", "material");
		rsds.on("submatversion", "matversion");
		rsds.on("submatauxpty", "auxpty");
		rsds.on("costobject", "r_costobject");

		String[] filterDiffDsFields = filterDiffDs.getRowMeta().getFieldNames();
		String[] preCalResultDsFields = getPreCalResultDsFields();
		String[] totalfieldNames = (String[]) ArrayUtils.addAll(filterDiffDsFields, preCalResultDsFields);
		DataSet rsdata = rsds.select(totalfieldNames).finish();
		Iterator<Row> iterator = rsdata.iterator();

		while (iterator.hasNext()) {
			Row frow = iterator.next();
			Long subelement = frow.getLong("subelement");
			Long element = frow.getLong("element");
			Long submaterial = frow.getLong("submaterial");
			Long submatversion = frow.getLong("submatversion");
			Long submatauxpty = frow.getLong("submatauxpty");
			Object difftype = frow.get("difftype");
			Object baseunit = frow.get("baseunit");
			Object billtype = frow.get("billtype");
			Object costobject = frow.get("costobject");
			// Rows without a cost object are skipped, and the check below also passes over rows
			// whose cost object has no header in cacheHeadDyo.
			if (costobject == null) {
				continue;
			}

			DynamicObject dyo = cacheHeadDyo.get(costobject);
			if (dyo != null) {
				DynamicObjectCollection entryentity = dyo.getDynamicObjectCollection("entryentity");
				Integer qtypre = null;
				// This key includes difftype and goes into coelegroup, while the entry key below
				// leaves difftype out. Several difference types therefore share one entry but stay
				// distinct in coelegroup.
				String key = costobject + "&" + element + "&" + subelement + "&" + submaterial + "&" + submatversion
						+ "&" + submatauxpty + "&" + difftype;
				coelegroup.add(key);
				// A null current amount becomes zero at scale 10; curramount here is the sum
				// grouped in updateCalcResult.
				BigDecimal currsubadjamt = frow.getBigDecimal("curramount") == null ? new BigDecimal("0.0000000000")
						: frow.getBigDecimal("curramount");// 本期分摊
				BigDecimal finishadjamt = BigDecimal.ZERO;
				// Completed amounts are taken only for cost objects listed in finishcos. For the
				// rest, finishadjamt stays zero, and zero is written to the completed field for
				// this difftype.
				boolean isFinishPro = finishcos.contains(costobject);
				if (isFinishPro) {
					finishadjamt = frow.getBigDecimal("finishamount") == null ? new BigDecimal("0.0000000000")
							: frow.getBigDecimal("finishamount");// 完工分摊
				}
				String entrygroupkey = costobject + "&" + element + "&" + subelement + "&" + submaterial + "&"
						+ submatversion + "&" + submatauxpty;

				DynamicObject entrydyo = entrycachemap.get(entrygroupkey);
				if (entrydyo == null) {
					entrydyo = entryentity.addNew();
					entrydyo.set("element", element);
					entrydyo.set("subElement", subelement);
					entrydyo.set("material", submaterial);
					if (submaterial != null && submaterial != 0L) {
						Object[] baseunitinfos = materialdyos.get(submaterial);
						// A base unit from the previous period's saved entry takes priority; the
						// material master's unit is used only when the joined row has none.
						baseunit = baseunit == null ? baseunitinfos[0] : baseunit;
						if (baseunitinfos[1] != null) {
							qtypre = (Integer) baseunitinfos[1];
						}
						entrydyo.set("baseunit", baseunit);
						if (submatauxpty != null && submatauxpty != 0L && (Boolean) baseunitinfos[3]) {
							entrydyo.set("auxpty", submatauxpty);
						}
						if (submatversion != null && submatversion != 0L && (Boolean) baseunitinfos[2]) {
							entrydyo.set("matversion", submatversion);
						}
					}
					entrycachemap.put(entrygroupkey, entrydyo);
				} else {
					// For an entry already built, the amount stored so far for this difftype is
					// added before the value is written back, so repeated rows accumulate.
					// Example: a G row of 10 followed by another G row of 5 for the same entry
					// leaves currorddiff at 15.
					BigDecimal sumcurrdiffamt = getDiffAllocCurrProductInfo(difftype, entrydyo);// 汇总本期分摊
					currsubadjamt = currsubadjamt.add(sumcurrdiffamt);
					if (isFinishPro) {
						BigDecimal sumfinishdiffamt = getDiffAllocCurrFinishInfo(difftype, entrydyo);// 汇总本期完工
						finishadjamt = finishadjamt.add(sumfinishdiffamt);
					}
				}
				// Start values are copied from last period's end values on every row. Rows joined
				// to the same saved entry carry the same values, so repeating the copy changes
				// nothing.
				setDiffAllocStartInfo(entrydyo, frow);// 设置期初数据
				// Only purchase rows ('A') set the current allocation. Unabsorbed rows ('T') have
				// curramount 0 and contribute through completed amounts alone.
				if (srcAllocBill.equals(billtype)) {
					setDiffAllocCurrProductInfo(difftype, currsubadjamt, entrydyo);// 设置本期分摊
				}
				// The value is set, not added, because finishadjamt already includes the
				// previously stored value when the entry existed.
				setDiffAllocCurrFinishInfo(difftype, finishadjamt, entrydyo);// 设置本期完工
				setDiffAllocWipInfo(entrydyo);// 设置在制品差异数据
				setTotalPeriodDiffInfo(entrydyo, frow);// 设置本期汇总数据
				// Quantities and standard amounts are rewritten from each row, and the actual-cost
				// columns are recomputed last, after every variance field above is set.
				updateQtyAndCost(entrydyo, frow, qtypre);
			}
		}
	}

	/**
	 * Builds "entryentity1" entries from the grouped variance rows, left-joined to last period's
	 * saved "entryentity1" rows. Each row finds its header by cost object and is passed over when
	 * there is none. It then finds or creates the entry for its element combination and adds its
	 * current amount, plus its completed amount for finished cost objects, to what the entry
	 * already holds for that difftype. Finally it refreshes the start, end, total and actual-cost
	 * fields, and entries recorded in entry1cachemap are extended, not duplicated, by
	 * dealNoMatchElementData_Comp.
	 */
	private static void createCompCalcResultBillEntry(Set<Object> finishcos, DataSet filterDiffDs, DataSet filterPreDs,
			Map<Object, DynamicObject> cacheHeadDyo, Set<String> coelegroup, Map<String, DynamicObject> entry1cachemap,
			Map<Object, Object[]> materialdyos) {
		JoinDataSet rsds = filterDiffDs.leftJoin(filterPreDs);
		rsds.on("subelement", "r_subelement1");
		rsds.on("element", "r_element1");
		rsds.on("submaterial", "material1");
		rsds.on("submatversion", "matversion1");
		rsds.on("submatauxpty", "auxpty1");
		rsds.on("costobject", "r_costobject");

		String[] filterDiffDsFields = filterDiffDs.getRowMeta().getFieldNames();
		String[] preCalResultDsFields = getCompPreCalResultDsFields();
		String[] totalfieldNames = (String[]) ArrayUtils.addAll(filterDiffDsFields, preCalResultDsFields);
		DataSet rsdata = rsds.select(totalfieldNames).finish();
		Iterator<Row> iterator = rsdata.iterator();
		while (iterator.hasNext()) {
			Row frow = iterator.next();
			Long subelement = frow.getLong("subelement");
			Long element = frow.getLong("element");
			Long submaterial = frow.getLong("submaterial");
			Long submatversion = frow.getLong("submatversion");
			Long submatauxpty = frow.getLong("submatauxpty");
			Object difftype = frow.get("difftype");
			// baseunit1 comes from the previous-period side of the join and is null when no saved
			// entry matched.
			Object baseunit = frow.get("baseunit1");
			Object billtype = frow.get("billtype");
			Object costobject = frow.get("costobject");

			DynamicObject dyo = cacheHeadDyo.get(costobject);
			if (dyo != null) {
				DynamicObjectCollection entryentity = dyo.getDynamicObjectCollection("entryentity1");
				Integer qtypre = null;
				String key = costobject + "&" + element + "&" + subelement + "&" + submaterial + "&" + submatversion
						+ "&" + submatauxpty + "&" + difftype;
				coelegroup.add(key);
				BigDecimal currsubadjamt = frow.getBigDecimal("curramount") == null ? new BigDecimal("0.0000000000")
						: frow.getBigDecimal("curramount");// 本期分摊
				BigDecimal finishadjamt = BigDecimal.ZERO;
				boolean isFinishPro = finishcos.contains(costobject);
				if (isFinishPro) {
					finishadjamt = frow.getBigDecimal("finishamount") == null ? new BigDecimal("0.0000000000")
							: frow.getBigDecimal("finishamount");// 完工分摊
				}
				String entrygroupkey = costobject + "&" + element + "&" + subelement + "&" + submaterial + "&"
						+ submatversion + "&" + submatauxpty;

				DynamicObject entrydyo = entry1cachemap.get(entrygroupkey);
				if (entrydyo == null) {
					entrydyo = entryentity.addNew();
					entrydyo.set("element1", element);
					entrydyo.set("subElement1", subelement);
					entrydyo.set("material1", submaterial);
					if (submaterial != null && submaterial != 0L) {
						Object[] baseinfos = materialdyos.get(submaterial);
						// The previous period's base unit is used first and the material master's
						// unit second.
						baseunit = baseunit == null ? baseinfos[0] : baseunit;
						if (baseinfos[1] != null) {
							qtypre = (Integer) baseinfos[1];
						}
						entrydyo.set("baseunit1", baseunit);
						if (submatauxpty != null && submatauxpty != 0L && (Boolean) baseinfos[3]) {
							entrydyo.set("auxpty1", submatauxpty);
						}
						if (submatversion != null && submatversion != 0L && (Boolean) baseinfos[2]) {
							entrydyo.set("matversion1", submatversion);
						}
					}
					entry1cachemap.put(entrygroupkey, entrydyo);
					// At creation, quantities and standard amounts are filled before any variance
					// field exists; the call at the end of the block runs again once those fields
					// are set.
					updateQtyAndCost_Comp(entrydyo, frow, qtypre);
				} else {
					// For an existing entry, the stored current amount for this difftype is added
					// to the row's amount, so an 'A' row of 7 after a stored 3 writes 10.
					// Completed amounts accumulate the same way for finished cost objects.
					BigDecimal sumcurrdiffamt = getDiffAllocCurrProductInfo_Comp(difftype, entrydyo);
					currsubadjamt = currsubadjamt.add(sumcurrdiffamt);
					if (isFinishPro) {
						BigDecimal sumfinishdiffamt = getDiffAllocCurrFinishInfo_Comp(difftype, entrydyo);
						finishadjamt = finishadjamt.add(sumfinishdiffamt);
					}
				}
				setDiffAllocStartInfo_Comp(entrydyo, frow);
				// Only billtype 'A' rows write the current allocation into the "1" fields.
				if (srcAllocBill.equals(billtype)) {
					setDiffAllocCurrProductInfo_Comp(difftype, currsubadjamt, entrydyo);
				}
				// Written for every row; cost objects not in finishcos get zero here.
				setDiffAllocCurrFinishInfo_Comp(difftype, finishadjamt, entrydyo);// 设置本期完工
				setDiffAllocWipInfo_Comp(entrydyo);
				setTotalPeriodDiffInfo_Comp(entrydyo, frow);
				// This second call recomputes the actual-cost columns now that the start, current,
				// completed, end and total variance fields are set. It also overwrites the
				// totalactcostupamt1 written by setTotalPeriodDiffInfo_Comp.
				updateQtyAndCost_Comp(entrydyo, frow, qtypre);
			}

		}
	}

	/**
	 * 更新当期分录信息
	 */
	public static void updateQtyAndCost(DynamicObject entrydyo, Row frow, Integer qtyprecision) {
		// Fills five stages (start, curr, comp, end, total) in the same pattern: the quantity
		// rounded to the material's precision, the standard amount copied from the row, then
		// actual cost from calcActcostupAmt. Because calcActcostupAmt reads the amount just set,
		// the amount must be written first. The total stage takes stdqty and stdamount, not
		// totalqty or totalamount.
		entrydyo.set("startqty", getQtyWithPrecision(frow, "pdstartqty", qtyprecision));
		entrydyo.set("startamt", frow.getBigDecimal("pdstartamount"));
		entrydyo.set("startactcostupamt", calcActcostupAmt(entrydyo, frow, "start"));
		entrydyo.set("currqty", getQtyWithPrecision(frow, "pdcurrqty", qtyprecision));
		entrydyo.set("curramt", frow.getBigDecimal("pdcurramount"));
		entrydyo.set("curractcostupamt", calcActcostupAmt(entrydyo, frow, "curr"));
		entrydyo.set("compqty", getQtyWithPrecision(frow, "pdcompqty", qtyprecision));
		entrydyo.set("compamt", frow.getBigDecimal("pdcompanount"));
		entrydyo.set("compactcostupamt", calcActcostupAmt(entrydyo, frow, "comp"));
		entrydyo.set("endqty", getQtyWithPrecision(frow, "pdendqty", qtyprecision));
		entrydyo.set("endamt", frow.getBigDecimal("pdendamount"));
		entrydyo.set("endactcostupamt", calcActcostupAmt(entrydyo, frow, "end"));
		entrydyo.set("totalqty", getQtyWithPrecision(frow, "stdqty", qtyprecision));
		entrydyo.set("totalamt", frow.getBigDecimal("stdamount"));
		entrydyo.set("totalactcostupamt", calcActcostupAmt(entrydyo, frow, "total"));
	}

	/**
	 * 更新实际成本
	 */
	public static void updateActualCost(DynamicObject entrydyo, Row frow, Integer qtyprecision) {
		// Recomputes only the five actual-cost columns from values already on the entry;
		// quantities and standard amounts stay as they are.
		entrydyo.set("startactcostupamt", calcActcostupAmt(entrydyo, frow, "start"));
		entrydyo.set("curractcostupamt", calcActcostupAmt(entrydyo, frow, "curr"));
		entrydyo.set("compactcostupamt", calcActcostupAmt(entrydyo, frow, "comp"));
		entrydyo.set("endactcostupamt", calcActcostupAmt(entrydyo, frow, "end"));
		entrydyo.set("totalactcostupamt", calcActcostupAmt(entrydyo, frow, "total"));
	}

	/**
	 * 更新实际成本
	 */
	public static void updateActualCost_Comp(DynamicObject entrydyo, Row frow, Integer qtyprecision) {
		// Counterpart of updateActualCost for the "1" fields, using calcActcostupAmt_Comp.
		entrydyo.set("startactcostupamt1", calcActcostupAmt_Comp(entrydyo, frow, "start"));
		entrydyo.set("curractcostupamt1", calcActcostupAmt_Comp(entrydyo, frow, "curr"));
		entrydyo.set("compactcostupamt1", calcActcostupAmt_Comp(entrydyo, frow, "comp"));
		entrydyo.set("endactcostupamt1", calcActcostupAmt_Comp(entrydyo, frow, "end"));
		entrydyo.set("totalactcostupamt1", calcActcostupAmt_Comp(entrydyo, frow, "total"));
	}

	/**
	 * Counterpart of updateQtyAndCost for the "1" fields, with the same stage order and the same
	 * stdqty and stdamount source for the total stage.
	 */
	private static void updateQtyAndCost_Comp(DynamicObject entrydyo, Row frow, Integer qtyprecision) {
		entrydyo.set("startqty1", getQtyWithPrecision(frow, "pdstartqty", qtyprecision));
		entrydyo.set("startamt1", frow.getBigDecimal("pdstartamount"));
		entrydyo.set("startactcostupamt1", calcActcostupAmt_Comp(entrydyo, frow, "start"));
		entrydyo.set("currqty1", getQtyWithPrecision(frow, "pdcurrqty", qtyprecision));
		entrydyo.set("curramt1", frow.getBigDecimal("pdcurramount"));
		entrydyo.set("curractcostupamt1", calcActcostupAmt_Comp(entrydyo, frow, "curr"));
		entrydyo.set("compqty1", getQtyWithPrecision(frow, "pdcompqty", qtyprecision));
		entrydyo.set("compamt1", frow.getBigDecimal("pdcompanount"));
		entrydyo.set("compactcostupamt1", calcActcostupAmt_Comp(entrydyo, frow, "comp"));
		entrydyo.set("endqty1", getQtyWithPrecision(frow, "pdendqty", qtyprecision));
		entrydyo.set("endamt1", frow.getBigDecimal("pdendamount"));
		entrydyo.set("endactcostupamt1", calcActcostupAmt_Comp(entrydyo, frow, "end"));
		entrydyo.set("totalqty1", getQtyWithPrecision(frow, "stdqty", qtyprecision));
		entrydyo.set("totalamt1", frow.getBigDecimal("stdamount"));
		entrydyo.set("totalactcostupamt1", calcActcostupAmt_Comp(entrydyo, frow, "total"));
	}

	/**
	 * Null operands count as zero, and HALF_UP rounding applies only when a scale is given.
	 * Example: 1.234 and 0.001 at scale 2 give 1.235, rounded to 1.24; with a null scale the
	 * unrounded 1.235 is returned.
	 */
	public static BigDecimal sumValue(BigDecimal value1, BigDecimal value2, Integer scale) {
		value1 = value1 == null ? BigDecimal.ZERO : value1;
		value2 = value2 == null ? BigDecimal.ZERO : value2;
		return scale == null ? value1.add(value2)
				: value1.add(value2).setScale(scale.intValue(), RoundingMode.HALF_UP);
	}

	/**
	 * Returns null, not zero, when the column is null, so the entry field ends up empty. Otherwise
	 * the value is rounded HALF_UP when a precision is known. Example: 3.14159 with precision 2
	 * gives 3.14.
	 */
	private static BigDecimal getQtyWithPrecision(Row frow, String qtyfield, Integer qtyprecision) {
		Optional<BigDecimal> opqty = Optional.ofNullable(frow.getBigDecimal(qtyfield));
		if (opqty.isPresent()) {
			if (qtyprecision != null) {
				return opqty.get().setScale(qtyprecision.intValue(), RoundingMode.HALF_UP);
			}
			return opqty.get();
		}
		return null;
	}

	/**
	 * 计算实际成本
	 */
	public static BigDecimal calcActcostupAmt(DynamicObject entrydyo, Row frow, String flag) {
		// The flag selects a stage; for example, "end" reads endamt and the ten end variance
		// fields. Example: endamt 200 with end variances totalling 15 gives 215, and a null endamt
		// counts as zero, giving 15.
		String standardamt = String.format("%samt", flag);// 标准成本金额
		BigDecimal totaldiffamt = getTotalDiffAmt(entrydyo, flag);
		BigDecimal standardamtValue = entrydyo.getBigDecimal(standardamt) == null ? BigDecimal.ZERO
				: entrydyo.getBigDecimal(standardamt);
		// 计算 实际成本=标准成本+各成本差异金额
		return standardamtValue.add(totaldiffamt);
	}

	/**
	 * 计算实际成本
	 */
	public static BigDecimal calcActcostupAmt_Comp(DynamicObject entrydyo, Row frow, String flag) {
		String standardamt = String.format("%samt1", flag);// 标准成本金额
		BigDecimal totaldiffamt = getTotalDiffAmt_Comp(entrydyo, flag);
		BigDecimal standardamtValue = entrydyo.getBigDecimal(standardamt) == null ? BigDecimal.ZERO
				: entrydyo.getBigDecimal(standardamt);
		// 计算 实际成本=标准成本+各成本差异金额
		return standardamtValue.add(totaldiffamt);
	}

	/**
	 * 获取总差异
	 */
	public static BigDecimal getTotalDiffAmt(DynamicObject entrydyo, String flag) {
		// Adds the ten variance fields of one stage, treating each null as zero. The names match
		// the ten switch codes: G orddiff, H invoicediff, K feediff, T otherdiff, P diffqty, Q
		// madediff, R unjoindiffamt, S madeupamt, M stdcostupamt, C falldiff. Example:
		// startorddiff 4, startdiffqty -1 and the rest null give 3.
		BigDecimal sorddiff = entrydyo.getBigDecimal(String.format("%sorddiff", flag));
		BigDecimal invoicediff = entrydyo.getBigDecimal(String.format("%sinvoicediff", flag));
		BigDecimal feediff = entrydyo.getBigDecimal(String.format("%sfeediff", flag));
		BigDecimal otherdiff = entrydyo.getBigDecimal(String.format("%sotherdiff", flag));
		BigDecimal diffqty = entrydyo.getBigDecimal(String.format("%sdiffqty", flag));

		BigDecimal madediff = entrydyo.getBigDecimal(String.format("%smadediff", flag));
		BigDecimal unjoindiffamt = entrydyo.getBigDecimal(String.format("%sunjoindiffamt", flag));
		BigDecimal madeupamt = entrydyo.getBigDecimal(String.format("%smadeupamt", flag));
		BigDecimal stdcostupam = entrydyo.getBigDecimal(String.format("%sstdcostupamt", flag));
		BigDecimal falldiff = entrydyo.getBigDecimal(String.format("%sfalldiff", flag));

		BigDecimal zero = BigDecimal.ZERO;
		sorddiff = sorddiff == null ? zero : sorddiff;
		invoicediff = invoicediff == null ? zero : invoicediff;
		feediff = feediff == null ? zero : feediff;
		otherdiff = otherdiff == null ? zero : otherdiff;
		diffqty = diffqty == null ? zero : diffqty;

		madediff = madediff == null ? zero : madediff;
		unjoindiffamt = unjoindiffamt == null ? zero : unjoindiffamt;
		madeupamt = madeupamt == null ? zero : madeupamt;
		stdcostupam = stdcostupam == null ? zero : stdcostupam;
		falldiff = falldiff == null ? zero : falldiff;
		BigDecimal totalDiffamt = sorddiff.add(invoicediff).add(feediff).add(otherdiff).add(diffqty).add(madediff)
				.add(unjoindiffamt).add(madeupamt).add(stdcostupam).add(falldiff);
		return totalDiffamt;
	}

	/**
	 * 获取总差异
	 */
	public static BigDecimal getTotalDiffAmt_Comp(DynamicObject entrydyo, String flag) {
		// Same ten-field sum over the "1"-suffixed fields of entryentity1.
		BigDecimal sorddiff = entrydyo.getBigDecimal(String.format("%sorddiff1", flag));
		BigDecimal invoicediff = entrydyo.getBigDecimal(String.format("%sinvoicediff1", flag));
		BigDecimal feediff = entrydyo.getBigDecimal(String.format("%sfeediff1", flag));
		BigDecimal otherdiff = entrydyo.getBigDecimal(String.format("%sotherdiff1", flag));
		BigDecimal diffqty = entrydyo.getBigDecimal(String.format("%sdiffqty1", flag));

		BigDecimal madediff = entrydyo.getBigDecimal(String.format("%smadediff1", flag));
		BigDecimal unjoindiffamt = entrydyo.getBigDecimal(String.format("%sunjoindiffamt1", flag));
		BigDecimal madeupamt = entrydyo.getBigDecimal(String.format("%smadeupamt1", flag));
		BigDecimal stdcostupam = entrydyo.getBigDecimal(String.format("%sstdcostupamt1", flag));
		BigDecimal falldiff = entrydyo.getBigDecimal(String.format("%sfalldiff1", flag));

		BigDecimal zero = BigDecimal.ZERO;
		sorddiff = sorddiff == null ? zero : sorddiff;
		invoicediff = invoicediff == null ? zero : invoicediff;
		feediff = feediff == null ? zero : feediff;
		otherdiff = otherdiff == null ? zero : otherdiff;
		diffqty = diffqty == null ? zero : diffqty;

		madediff = madediff == null ? zero : madediff;
		unjoindiffamt = unjoindiffamt == null ? zero : unjoindiffamt;
		madeupamt = madeupamt == null ? zero : madeupamt;
		stdcostupam = stdcostupam == null ? zero : stdcostupam;
		falldiff = falldiff == null ? zero : falldiff;
		BigDecimal totalDiffamt = sorddiff.add(invoicediff).add(feediff).add(otherdiff).add(diffqty).add(madediff)
				.add(unjoindiffamt).add(madeupamt).add(stdcostupam).add(falldiff);
		return totalDiffamt;
	}

	/**
	 * Each total is this period's completed variance plus the same total from last period's saved
	 * entry. Example: totalorddiff 40 saved last period and comporddiff 10 now give 50; with no
	 * saved entry the row value is null and the result is 10.
	 */
	public static void setTotalPeriodDiffInfo(DynamicObject entrydyo, Row frow) {
		entrydyo.set("totalorddiff", calcTotalPeriodDiff(entrydyo, frow, "orddiff"));
		entrydyo.set("totalinvoicediff", calcTotalPeriodDiff(entrydyo, frow, "invoicediff"));
		entrydyo.set("totalfeediff", calcTotalPeriodDiff(entrydyo, frow, "feediff"));
		entrydyo.set("totalotherdiff", calcTotalPeriodDiff(entrydyo, frow, "otherdiff"));
		entrydyo.set("totalfalldiff", calcTotalPeriodDiff(entrydyo, frow, "falldiff"));

		entrydyo.set("totaldiffqty", calcTotalPeriodDiff(entrydyo, frow, "diffqty"));
		entrydyo.set("totalmadediff", calcTotalPeriodDiff(entrydyo, frow, "madediff"));
		entrydyo.set("totalunjoindiffamt", calcTotalPeriodDiff(entrydyo, frow, "unjoindiffamt"));
		entrydyo.set("totalmadeupamt", calcTotalPeriodDiff(entrydyo, frow, "madeupamt"));
		entrydyo.set("totalstdcostupamt", calcTotalPeriodDiff(entrydyo, frow, "stdcostupamt"));
		// Here totalactcostupamt is compactcostupamt plus last period's total; callers then
		// overwrite it through updateActualCost or updateQtyAndCost.
		entrydyo.set("totalactcostupamt", calcTotalPeriodDiff(entrydyo, frow, "actcostupamt"));
	}

	/**
	 * Counterpart for the "1" fields, reading the totals from the previous period's "1" columns.
	 */
	public static void setTotalPeriodDiffInfo_Comp(DynamicObject entrydyo, Row frow) {
		entrydyo.set("totalorddiff1", calcTotalPeriodDiff_Comp(entrydyo, frow, "orddiff"));
		entrydyo.set("totalinvoicediff1", calcTotalPeriodDiff_Comp(entrydyo, frow, "invoicediff"));
		entrydyo.set("totalfeediff1", calcTotalPeriodDiff_Comp(entrydyo, frow, "feediff"));
		entrydyo.set("totalotherdiff1", calcTotalPeriodDiff_Comp(entrydyo, frow, "otherdiff"));
		entrydyo.set("totalfalldiff1", calcTotalPeriodDiff_Comp(entrydyo, frow, "falldiff"));

		entrydyo.set("totaldiffqty1", calcTotalPeriodDiff_Comp(entrydyo, frow, "diffqty"));
		entrydyo.set("totalmadediff1", calcTotalPeriodDiff_Comp(entrydyo, frow, "madediff"));
		entrydyo.set("totalunjoindiffamt1", calcTotalPeriodDiff_Comp(entrydyo, frow, "unjoindiffamt"));
		entrydyo.set("totalmadeupamt1", calcTotalPeriodDiff_Comp(entrydyo, frow, "madeupamt"));
		entrydyo.set("totalstdcostupamt1", calcTotalPeriodDiff_Comp(entrydyo, frow, "stdcostupamt"));
		entrydyo.set("totalactcostupamt1", calcTotalPeriodDiff_Comp(entrydyo, frow, "actcostupamt"));
	}

	/**
	 * Needs the start, current and completed values already on the entry. Example for orddiff:
	 * start 100, current 30 and completed 50 give end 80, and three nulls give zero.
	 */
	public static void setDiffAllocWipInfo(DynamicObject entrydyo) {

		entrydyo.set("endorddiff", calcEndDiff(entrydyo, "orddiff"));
		entrydyo.set("endinvoicediff", calcEndDiff(entrydyo, "invoicediff"));
		entrydyo.set("endfeediff", calcEndDiff(entrydyo, "feediff"));
		entrydyo.set("endotherdiff", calcEndDiff(entrydyo, "otherdiff"));
		entrydyo.set("endfalldiff", calcEndDiff(entrydyo, "falldiff"));

		entrydyo.set("enddiffqty", calcEndDiff(entrydyo, "diffqty"));
		entrydyo.set("endmadediff", calcEndDiff(entrydyo, "madediff"));
		entrydyo.set("endunjoindiffamt", calcEndDiff(entrydyo, "unjoindiffamt"));
		entrydyo.set("endmadeupamt", calcEndDiff(entrydyo, "madeupamt"));
		entrydyo.set("endstdcostupamt", calcEndDiff(entrydyo, "stdcostupamt"));
		// For actcostupamt the end value is start plus current minus completed, and the
		// actual-cost recomputation that runs afterwards replaces it with endamt plus the end
		// variances.
		entrydyo.set("endactcostupamt", calcEndDiff(entrydyo, "actcostupamt"));
	}

	public static void setDiffAllocWipInfo_Comp(DynamicObject entrydyo) {

		entrydyo.set("endorddiff1", calcEndDiff_Comp(entrydyo, "orddiff"));
		entrydyo.set("endinvoicediff1", calcEndDiff_Comp(entrydyo, "invoicediff"));
		entrydyo.set("endfeediff1", calcEndDiff_Comp(entrydyo, "feediff"));
		entrydyo.set("endotherdiff1", calcEndDiff_Comp(entrydyo, "otherdiff"));
		entrydyo.set("endfalldiff1", calcEndDiff_Comp(entrydyo, "falldiff"));

		entrydyo.set("enddiffqty1", calcEndDiff_Comp(entrydyo, "diffqty"));
		entrydyo.set("endmadediff1", calcEndDiff_Comp(entrydyo, "madediff"));
		entrydyo.set("endunjoindiffamt1", calcEndDiff_Comp(entrydyo, "unjoindiffamt"));
		entrydyo.set("endmadeupamt1", calcEndDiff_Comp(entrydyo, "madeupamt"));
		entrydyo.set("endstdcostupamt1", calcEndDiff_Comp(entrydyo, "stdcostupamt"));
		entrydyo.set("endactcostupamt1", calcEndDiff_Comp(entrydyo, "actcostupamt"));
	}

	/**
	 * Copies last period's end values from the joined row. When nothing matched, the row values
	 * are null, and calcEndDiff then counts the start as zero.
	 */
	public static void setDiffAllocStartInfo(DynamicObject entrydyo, Row frow) {
		entrydyo.set("startorddiff", frow.get("endorddiff"));
		entrydyo.set("startinvoicediff", frow.get("endinvoicediff"));
		entrydyo.set("startfeediff", frow.get("endfeediff"));
		entrydyo.set("startotherdiff", frow.get("endotherdiff"));
		entrydyo.set("startfalldiff", frow.get("endfalldiff"));
		entrydyo.set("startdiffqty", frow.get("enddiffqty"));
		entrydyo.set("startmadediff", frow.get("endmadediff"));
		entrydyo.set("startunjoindiffamt", frow.get("endunjoindiffamt"));
		entrydyo.set("startmadeupamt", frow.get("endmadeupamt"));
		entrydyo.set("startstdcostupamt", frow.get("endstdcostupamt"));
		entrydyo.set("startactcostupamt", frow.get("endactcostupamt"));
	}

	/**
	 * Counterpart for the "1" fields, copying from the previous period's "1"-suffixed end columns.
	 */
	public static void setDiffAllocStartInfo_Comp(DynamicObject entrydyo, Row frow) {
		entrydyo.set("startorddiff1", frow.get("endorddiff1"));
		entrydyo.set("startinvoicediff1", frow.get("endinvoicediff1"));
		entrydyo.set("startfeediff1", frow.get("endfeediff1"));
		entrydyo.set("startotherdiff1", frow.get("endotherdiff1"));
		entrydyo.set("startfalldiff1", frow.get("endfalldiff1"));
		entrydyo.set("startdiffqty1", frow.get("enddiffqty1"));
		entrydyo.set("startmadediff1", frow.get("endmadediff1"));
		entrydyo.set("startunjoindiffamt1", frow.get("endunjoindiffamt1"));
		entrydyo.set("startmadeupamt1", frow.get("endmadeupamt1"));
		entrydyo.set("startstdcostupamt1", frow.get("endstdcostupamt1"));
		entrydyo.set("startactcostupamt1", frow.get("endactcostupamt1"));
	}

	/**
	 * Returns saved "sca_diffcalcresult" rows for one period, restricted to the given cost
	 * objects. The columns cover both entry collections under the aliases from getQueryFields.
	 */
	public static DataSet getPrePeriodCalDiffResult(Object calOrgId, Object costAccountId, Object periodId,
			Set<Object> costobjects) {
		String algoKey = getAlgokey("getPrePeriodCalDiffResult");

		QFilter orgIdFilter = new QFilter("org", "=", calOrgId);
		QFilter costAccountIdFilter = new QFilter("costaccount", "=", costAccountId);
		QFilter periodIdFilter = new QFilter("period", "=", periodId);
		// The filter is an "in" over the set, so only the cost objects passed in are read.
		QFilter costObjectIdFilter = new QFilter("costobject.id", "in", costobjects);
		String selectFields = getQueryFields();
		QFilter[] filters = new QFilter[] { orgIdFilter, costAccountIdFilter, periodIdFilter, costObjectIdFilter };
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "sca_diffcalcresult", selectFields, filters, null);
		return dataSet;
	}

	/**
	 * Maps a difference code to its "curr" field and overwrites that field. Codes outside the ten
	 * listed are ignored, and difftype must not be null because toString is called on it.
	 */
	public static void setDiffAllocCurrProductInfo(Object difftype, Object subadjamt,
			DynamicObject resultentrydyo) {
		switch (difftype.toString()) {
		case "G":
			resultentrydyo.set("currorddiff", subadjamt);
			break;
		case "H":
			resultentrydyo.set("currinvoicediff", subadjamt);
			break;
		case "K":
			resultentrydyo.set("currfeediff", subadjamt);
			break;
		case "T":
			resultentrydyo.set("currotherdiff", subadjamt);
			break;
		case "P":
			resultentrydyo.set("currdiffqty", subadjamt);
			break;
		case "Q":
			resultentrydyo.set("currmadediff", subadjamt);
			break;
		case "R":
			resultentrydyo.set("currunjoindiffamt", subadjamt);
			break;
		case "S":
			resultentrydyo.set("currmadeupamt", subadjamt);
			break;
		case "M":
			resultentrydyo.set("currstdcostupamt", subadjamt);
			break;
		case "C":
			resultentrydyo.set("currfalldiff", subadjamt);
			break;
		default:
			break;
		}
	}

	/**
	 * Counterpart for the "1" fields, with the same ten codes and the same handling of unlisted
	 * codes.
	 */
	public static void setDiffAllocCurrProductInfo_Comp(Object difftype, Object subadjamt,
			DynamicObject resultentrydyo) {
		switch (difftype.toString()) {
		case "G":
			resultentrydyo.set("currorddiff1", subadjamt);
			break;
		case "H":
			resultentrydyo.set("currinvoicediff1", subadjamt);
			break;
		case "K":
			resultentrydyo.set("currfeediff1", subadjamt);
			break;
		case "T":
			resultentrydyo.set("currotherdiff1", subadjamt);
			break;
		case "P":
			resultentrydyo.set("currdiffqty1", subadjamt);
			break;
		case "Q":
			resultentrydyo.set("currmadediff1", subadjamt);
			break;
		case "R":
			resultentrydyo.set("currunjoindiffamt1", subadjamt);
			break;
		case "S":
			resultentrydyo.set("currmadeupamt1", subadjamt);
			break;
		case "M":
			resultentrydyo.set("currstdcostupamt1", subadjamt);
			break;
		case "C":
			resultentrydyo.set("currfalldiff1", subadjamt);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the stored "curr" value for the code, which can be null if nothing has been written
	 * yet; BigDecimal.ZERO is returned only for codes outside the list.
	 */
	public static BigDecimal getDiffAllocCurrProductInfo(Object difftype, DynamicObject resultentrydyo) {
		switch (difftype.toString()) {
		case "G":
			return resultentrydyo.getBigDecimal("currorddiff");
		case "H":
			return resultentrydyo.getBigDecimal("currinvoicediff");
		case "K":
			return resultentrydyo.getBigDecimal("currfeediff");
		case "T":
			return resultentrydyo.getBigDecimal("currotherdiff");
		case "P":
			return resultentrydyo.getBigDecimal("currdiffqty");
		case "Q":
			return resultentrydyo.getBigDecimal("currmadediff");
		case "R":
			return resultentrydyo.getBigDecimal("currunjoindiffamt");
		case "S":
			return resultentrydyo.getBigDecimal("currmadeupamt");
		case "M":
			return resultentrydyo.getBigDecimal("currstdcostupamt");
		case "C":
			return resultentrydyo.getBigDecimal("currfalldiff");
		default:
			break;
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Same lookup on the "1" fields, except that only code C turns a stored null into zero.
	 */
	private static BigDecimal getDiffAllocCurrProductInfo_Comp(Object difftype, DynamicObject resultentrydyo) {
		switch (difftype.toString()) {
		case "G":
			return resultentrydyo.getBigDecimal("currorddiff1");
		case "H":
			return resultentrydyo.getBigDecimal("currinvoicediff1");
		case "K":
			return resultentrydyo.getBigDecimal("currfeediff1");
		case "T":
			return resultentrydyo.getBigDecimal("currotherdiff1");
		case "P":
			return resultentrydyo.getBigDecimal("currdiffqty1");
		case "Q":
			return resultentrydyo.getBigDecimal("currmadediff1");
		case "R":
			return resultentrydyo.getBigDecimal("currunjoindiffamt1");
		case "S":
			return resultentrydyo.getBigDecimal("currmadeupamt1");
		case "M":
			return resultentrydyo.getBigDecimal("currstdcostupamt1");
		// The C branch alone guards against null here; the other branches return the stored value
		// as it is.
		case "C":
			return resultentrydyo.getBigDecimal("currfalldiff1") == null ? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("currfalldiff1");
		default:
			break;
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Reads the completed ("comp") field for the code in the same way as
	 * getDiffAllocCurrProductInfo, returning null when the field is unset.
	 */
	public static BigDecimal getDiffAllocCurrFinishInfo(Object difftype, DynamicObject resultentrydyo) {
		switch (difftype.toString()) {
		case "G":
			return resultentrydyo.getBigDecimal("comporddiff");
		case "H":
			return resultentrydyo.getBigDecimal("compinvoicediff");
		case "K":
			return resultentrydyo.getBigDecimal("compfeediff");
		case "T":
			return resultentrydyo.getBigDecimal("compotherdiff");
		case "P":
			return resultentrydyo.getBigDecimal("compdiffqty");
		case "Q":
			return resultentrydyo.getBigDecimal("compmadediff");
		case "R":
			return resultentrydyo.getBigDecimal("compunjoindiffamt");
		case "S":
			return resultentrydyo.getBigDecimal("compmadeupamt");
		case "M":
			return resultentrydyo.getBigDecimal("compstdcostupamt");
		case "C":
			return resultentrydyo.getBigDecimal("compfalldiff");
		default:
			break;
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Counterpart for the "1" completed fields.
	 */
	public static BigDecimal getDiffAllocCurrFinishInfo_Comp(Object difftype,
			DynamicObject resultentrydyo) {
		switch (difftype.toString()) {
		case "G":
			return resultentrydyo.getBigDecimal("comporddiff1");
		case "H":
			return resultentrydyo.getBigDecimal("compinvoicediff1");
		case "K":
			return resultentrydyo.getBigDecimal("compfeediff1");
		case "T":
			return resultentrydyo.getBigDecimal("compotherdiff1");
		case "P":
			return resultentrydyo.getBigDecimal("compdiffqty1");
		case "Q":
			return resultentrydyo.getBigDecimal("compmadediff1");
		case "R":
			return resultentrydyo.getBigDecimal("compunjoindiffamt1");
		case "S":
			return resultentrydyo.getBigDecimal("compmadeupamt1");
		case "M":
			return resultentrydyo.getBigDecimal("compstdcostupamt1");
		case "C":
			return resultentrydyo.getBigDecimal("compfalldiff1");
		default:
			break;
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Overwrites the completed field for the code, whereas setDiffAllocSumCurrFinishInfo adds to
	 * it.
	 */
	public static void setDiffAllocCurrFinishInfo(Object difftype, Object subadjamt,
			DynamicObject resultentrydyo) {
		switch (difftype.toString()) {
		case "G":
			resultentrydyo.set("comporddiff", subadjamt);
			break;
		case "H":
			resultentrydyo.set("compinvoicediff", subadjamt);
			break;
		case "K":
			resultentrydyo.set("compfeediff", subadjamt);
			break;
		case "T":
			resultentrydyo.set("compotherdiff", subadjamt);
			break;
		case "P":
			resultentrydyo.set("compdiffqty", subadjamt);
			break;
		case "Q":
			resultentrydyo.set("compmadediff", subadjamt);
			break;
		case "R":
			resultentrydyo.set("compunjoindiffamt", subadjamt);
			break;
		case "S":
			resultentrydyo.set("compmadeupamt", subadjamt);
			break;
		case "M":
			resultentrydyo.set("compstdcostupamt", subadjamt);
			break;
		case "C":
			resultentrydyo.set("compfalldiff", subadjamt);
			break;
		default:
			break;
		}
	}

	/**
	 * Counterpart for the "1" completed fields, overwriting rather than adding.
	 */
	public static void setDiffAllocCurrFinishInfo_Comp(Object difftype, Object subadjamt,
			DynamicObject resultentrydyo) {
		switch (difftype.toString()) {
		case "G":
			resultentrydyo.set("comporddiff1", subadjamt);
			break;
		case "H":
			resultentrydyo.set("compinvoicediff1", subadjamt);
			break;
		case "K":
			resultentrydyo.set("compfeediff1", subadjamt);
			break;
		case "T":
			resultentrydyo.set("compotherdiff1", subadjamt);
			break;
		case "P":
			resultentrydyo.set("compdiffqty1", subadjamt);
			break;
		case "Q":
			resultentrydyo.set("compmadediff1", subadjamt);
			break;
		case "R":
			resultentrydyo.set("compunjoindiffamt1", subadjamt);
			break;
		case "S":
			resultentrydyo.set("compmadeupamt1", subadjamt);
			break;
		case "M":
			resultentrydyo.set("compstdcostupamt1", subadjamt);
			break;
		case "C":
			resultentrydyo.set("compfalldiff1", subadjamt);
			break;
		default:
			break;
		}
	}

	/**
	 * Adds to the completed field for the code, counting a stored null as zero. Example: a stored
	 * compmadediff of 2 plus subadjamt 3 gives 5, and a first call on an empty field gives 3.
	 */
	public static void setDiffAllocSumCurrFinishInfo(Object difftype, BigDecimal subadjamt,
			DynamicObject resultentrydyo) {
		switch (difftype.toString()) {
		case "G":
			BigDecimal comporddiff = resultentrydyo.getBigDecimal("comporddiff") == null ? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("comporddiff");
			resultentrydyo.set("comporddiff", comporddiff.add(subadjamt));
			break;
		case "H":
			BigDecimal compinvoicediff = resultentrydyo.getBigDecimal("compinvoicediff") == null ? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("compinvoicediff");
			resultentrydyo.set("compinvoicediff", compinvoicediff.add(subadjamt));
			break;
		case "K":
			BigDecimal compfeediff = resultentrydyo.getBigDecimal("compfeediff") == null ? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("compfeediff");
			resultentrydyo.set("compfeediff", compfeediff.add(subadjamt));
			break;
		case "T":
			BigDecimal compotherdiff = resultentrydyo.getBigDecimal("compotherdiff") == null ? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("compotherdiff");
			resultentrydyo.set("compotherdiff", compotherdiff.add(subadjamt));
			break;
		case "P":
			BigDecimal compdiffqty = resultentrydyo.getBigDecimal("compdiffqty") == null ? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("compdiffqty");
			resultentrydyo.set("compdiffqty", compdiffqty.add(subadjamt));
			break;
		case "Q":
			BigDecimal compmadediff = resultentrydyo.getBigDecimal("compmadediff") == null ? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("compmadediff");
			resultentrydyo.set("compmadediff", compmadediff.add(subadjamt));
			break;
		case "R":
			BigDecimal compunjoindiffamt = resultentrydyo.getBigDecimal("compunjoindiffamt") == null ? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("compunjoindiffamt");
			resultentrydyo.set("compunjoindiffamt", compunjoindiffamt.add(subadjamt));
			break;
		case "S":
			BigDecimal compmadeupamt = resultentrydyo.getBigDecimal("compmadeupamt") == null ? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("compmadeupamt");
			resultentrydyo.set("compmadeupamt", compmadeupamt.add(subadjamt));
			break;
		case "M":
			BigDecimal compstdcostupamt = resultentrydyo.getBigDecimal("compstdcostupamt") == null ? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("compstdcostupamt");
			resultentrydyo.set("compstdcostupamt", compstdcostupamt.add(subadjamt));
			break;
		case "C":
			BigDecimal compfalldiff = resultentrydyo.getBigDecimal("compfalldiff") == null ? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("compfalldiff");
			resultentrydyo.set("compfalldiff", compfalldiff.add(subadjamt));
			break;
		default:
			break;
		}
	}

	/**
	 * Counterpart for the "1" fields, with the same null-as-zero accumulation.
	 */
	private static void setDiffAllocSumCurrFinishInfo_Comp(Object difftype, BigDecimal subadjamt,
			DynamicObject resultentrydyo) {
		switch (difftype.toString()) {
		case "G":
			BigDecimal comporddiff = resultentrydyo.getBigDecimal("comporddiff1") == null ? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("comporddiff1");
			resultentrydyo.set("comporddiff1", comporddiff.add(subadjamt));
			break;
		case "H":
			BigDecimal compinvoicediff = resultentrydyo.getBigDecimal("compinvoicediff1") == null
					? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("compinvoicediff1");
			resultentrydyo.set("compinvoicediff1", compinvoicediff.add(subadjamt));
			break;
		case "K":
			BigDecimal compfeediff = resultentrydyo.getBigDecimal("compfeediff1") == null ? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("compfeediff1");
			resultentrydyo.set("compfeediff1", compfeediff.add(subadjamt));
			break;
		case "T":
			BigDecimal compotherdiff = resultentrydyo.getBigDecimal("compotherdiff1") == null ? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("compotherdiff1");
			resultentrydyo.set("compotherdiff1", compotherdiff.add(subadjamt));
			break;
		case "P":
			BigDecimal compdiffqty = resultentrydyo.getBigDecimal("compdiffqty1") == null ? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("compdiffqty1");
			resultentrydyo.set("compdiffqty1", compdiffqty.add(subadjamt));
			break;
		case "Q":
			BigDecimal compmadediff = resultentrydyo.getBigDecimal("compmadediff1") == null ? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("compmadediff1");
			resultentrydyo.set("compmadediff1", compmadediff.add(subadjamt));
			break;
		case "R":
			BigDecimal compunjoindiffamt = resultentrydyo.getBigDecimal("compunjoindiffamt1") == null
					? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("compunjoindiffamt1");
			resultentrydyo.set("compunjoindiffamt1", compunjoindiffamt.add(subadjamt));
			break;
		case "S":
			BigDecimal compmadeupamt = resultentrydyo.getBigDecimal("compmadeupamt1") == null ? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("compmadeupamt1");
			resultentrydyo.set("compmadeupamt1", compmadeupamt.add(subadjamt));
			break;
		case "M":
			BigDecimal compstdcostupamt = resultentrydyo.getBigDecimal("compstdcostupamt1") == null
					? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("compstdcostupamt1");
			resultentrydyo.set("compstdcostupamt1", compstdcostupamt.add(subadjamt));
			break;
		case "C":
			BigDecimal compfalldiff = resultentrydyo.getBigDecimal("compfalldiff1") == null ? BigDecimal.ZERO
					: resultentrydyo.getBigDecimal("compfalldiff1");
			resultentrydyo.set("compfalldiff1", compfalldiff.add(subadjamt));
			break;
		default:
			break;
		}
	}

	/**
	 * Reads purchase-difference bills in status C for the period and sums them per cost object,
	 * element and sub-entry material. A sub-entry without a last material uses the entry amount,
	 * otherwise the sub-entry's adjusted amount. isnull turns a missing material, version or aux
	 * into 0, so those three keys are never null in the grouping.
	 */
	private static DataSet getPurchDiffAllocInfo(Object orgId, Object costAccountId, Object periodId) {
		String algoKey = getAlgokey("getPurchDiffAllocInfo");
		QFilter orgIdFilter = new QFilter("org", "=", orgId);
		QFilter costAccountIdFilter = new QFilter("costaccount", "=", costAccountId);
		QFilter periodIdFilter = new QFilter("period", "=", periodId);
		QFilter statusFilter = new QFilter("billstatus", "=", "C");
		String selectFields = "'A' billtype,org, costcenter, costaccount, period, entryentity.costobject costobject,"
				+ "difftype,entryentity.costobject.material material, "
				+ " entryentity.costobject.bizstatus bizstatus,"
				+ "entryentity.element element,entryentity.subelement subelement,"
				+ "isnull(entryentity.subentryentity.lastmaterial,0) submaterial,isnull(entryentity.subentryentity.lastversion,0) submatversion,"
				+ "isnull(entryentity.subentryentity.lastauxpty,0) submatauxpty,"
				+ "case when entryentity.subentryentity.lastmaterial is null then entryentity.amount else entryentity.subentryentity.adjamount end adjamount";
		QFilter[] filters = new QFilter[] { orgIdFilter, costAccountIdFilter, periodIdFilter, statusFilter };
		DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "sca_purchdiffalloc", selectFields, filters, null);
		// Both output amounts are the same sum; they diverge only after the finished-cost-object
		// check in the entry builders.
		DataSet resultDs = ds.executeSql(
				"select billtype,org, costcenter, costaccount, period,costobject,material,bizstatus,difftype,element,subelement,submaterial,submatversion,submatauxpty,sum(adjamount) curramount,sum(adjamount) finishamount   "
						+ "group by billtype,org, costcenter, costaccount, period,costobject,material,bizstatus,difftype,element,subelement,submaterial,submatversion,submatauxpty");
		return resultDs;
	}

	/**
	 * Like getPurchDiffAllocInfo, but uses the header's material, version and aux, and forces
	 * submaterial to 0 for entries whose element is in a fixed list of ids, so those rows group
	 * without a material.
	 */
	@Deprecated
	private static DataSet getPurchDiffAllocInfo_Comp(Object orgId, Object costAccountId, Object periodId) {
		String algoKey = getAlgokey("getPurchDiffAllocInfo");
		QFilter orgIdFilter = new QFilter("org", "=", orgId);
		QFilter costAccountIdFilter = new QFilter("costaccount", "=", costAccountId);
		QFilter periodIdFilter = new QFilter("period", "=", periodId);
		QFilter statusFilter = new QFilter("billstatus", "=", "C");
		String selectFields = "'A' billtype,org, costcenter, costaccount, period, entryentity.costobject costobject,"
				+ "difftype,entryentity.costobject.material material, "
				+ " entryentity.costobject.bizstatus bizstatus,"
				+ "entryentity.element element,entryentity.subelement subelement ,"
				+ "case when entryentity.element in (773173188837423104,773177371976173568,773173574319126528) then 0 else material end submaterial,version submatversion,auxpty submatauxpty,"
				+ "entryentity.amount adjamount";

		QFilter[] filters = new QFilter[] { orgIdFilter, costAccountIdFilter, periodIdFilter, statusFilter };
		DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "sca_purchdiffalloc", selectFields, filters, null);
		DataSet resultDs = ds.executeSql(
				"select billtype,org, costcenter, costaccount, period,costobject,material,bizstatus,difftype,element,subelement,submaterial,submatversion,submatauxpty,sum(adjamount) curramount,sum(adjamount) finishamount   "
						+ "group by billtype,org, costcenter, costaccount, period,costobject,material,bizstatus,difftype,element,subelement,submaterial,submatversion,submatauxpty");
		return resultDs;
	}

	/**
	 * Groups purchase-difference amounts by cost object, difftype and header material, version and
	 * aux, without element or subelement, then stamps one fixed element id and one fixed
	 * subelement id on every row. All purchase differences of a cost object, difftype and material
	 * therefore land in a single element combination for the join in updateCalcResult.
	 */
	private static DataSet getPurchDiffAllocInfo_Comp_V2(Object orgId, Object costAccountId, Object periodId) {
		String algoKey = getAlgokey("getPurchDiffAllocInfo");
		QFilter orgIdFilter = new QFilter("org", "=", orgId);
		QFilter costAccountIdFilter = new QFilter("costaccount", "=", costAccountId);
		QFilter periodIdFilter = new QFilter("period", "=", periodId);
		QFilter statusFilter = new QFilter("billstatus", "=", "C");
		String selectFields = "'A' billtype,org, costcenter, costaccount, period, entryentity.costobject costobject,"
				+ "difftype,entryentity.costobject.material material, "
				+ " entryentity.costobject.bizstatus bizstatus,"
				+ "entryentity.element element,entryentity.subelement subelement ,"
				+ "material submaterial,version submatversion,auxpty submatauxpty,"
				+ "entryentity.amount adjamount";

		QFilter[] filters = new QFilter[] { orgIdFilter, costAccountIdFilter, periodIdFilter, statusFilter };
		DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "sca_purchdiffalloc", selectFields, filters, null);
		DataSet resultDs = ds.executeSql(
				"select billtype,org, costcenter, costaccount, period,costobject,material,bizstatus,difftype,submaterial,submatversion,submatauxpty,sum(adjamount) curramount,sum(adjamount) finishamount   "
						+ "group by billtype,org, costcenter, costaccount, period,costobject,material,bizstatus,difftype,submaterial,submatversion,submatauxpty");
		// The fixed ids are literals in the select, and they must equal element and subelement ids
		// present in the calculation results for the join on element and subelement to match.
		resultDs = resultDs.select(
				"billtype,org, costcenter, costaccount, period,costobject,material,bizstatus,difftype,773126985240072192 element,"
						+ "773175233367685120 subelement,submaterial,submatversion,submatauxpty,curramount,finishamount");
		return resultDs;
	}

	/**
	 * Reads current calculation-result entries of one data type (updateCalcResult passes "1"). It
	 * sums quantities, amounts, diff and costupamt per cost object, element combination and
	 * difftype, and rewrites the stored difftype codes into the letters used elsewhere in this
	 * class.
	 */
	private static DataSet getAllWipCalcResultInfo(Object orgId, Object costAccountId, Object periodId,
			String dataType) {
		String algoKey = getAlgokey("getFinishProInfo");
		QFilter orgIdFilter = new QFilter("org", "=", orgId);
		QFilter costAccountIdFilter = new QFilter("costaccount", "=", costAccountId);
		QFilter periodIdFilter = new QFilter("period", "=", periodId);
		// Only entries of the given data type are read, whereas getWipCalcCostObjectInfo reads
		// "98" and "99" for the header quantities.
		QFilter datatypeFilter = new QFilter("entryentity.datatype", "=", dataType);

		String decimalFields = "entryentity.pdstartqty pdstartqty,entryentity.pdstartamount pdstartamount, entryentity.pdcurrqty pdcurrqty,entryentity.pdcurramount pdcurramount, entryentity.pdcompqty pdcompqty,entryentity.pdcompanount pdcompanount, entryentity.pdendqty pdendqty,entryentity.pdendamount pdendamount, entryentity.diff diff,entryentity.costupdatediffamt costupamt, entryentity.totalqty totalqty,entryentity.totalamount totalamount, entryentity.stdqty stdqty,entryentity.stdamount stdamount";
		String selectFields = "org, costcenter, costaccount, period, costobject,entryentity.difftype difftype,costobject.bizstatus bizstatus,costobject.material material,"
				+ "entryentity.element element,entryentity.subelement subelement,entryentity.material submaterial,"
				+ "entryentity.matversion submatversion,entryentity.auxpty submatauxpty,"
				+ decimalFields + "";
		QFilter[] pfilters = new QFilter[] { orgIdFilter, costAccountIdFilter, periodIdFilter, datatypeFilter };
		DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "sca_calcresult", selectFields, pfilters, null);
		GroupbyDataSet groupDataSet = ds.groupBy(new String[] { "org", "costcenter", "costaccount", "period",
				"costobject", "element", "subelement", "submaterial", "submatversion", "submatauxpty", "difftype",
				"bizstatus", "material" });
		groupDataSet.sum("pdstartqty");
		groupDataSet.sum("pdstartamount");
		groupDataSet.sum("pdcurrqty");
		groupDataSet.sum("pdcurramount");
		groupDataSet.sum("pdcompqty");
		groupDataSet.sum("pdcompanount");
		groupDataSet.sum("pdendqty");
		groupDataSet.sum("pdendamount");
		groupDataSet.sum("totalqty");
		groupDataSet.sum("totalamount");
		groupDataSet.sum("stdqty");
		groupDataSet.sum("stdamount");
		groupDataSet.sum("diff");
		groupDataSet.sum("costupamt");
		DataSet gds = groupDataSet.finish();
		// Maps '1' to P, '2' to Q, '3' to S and '4' to R, and passes any other code through
		// unchanged; the embedded line break is just whitespace inside the SQL text.
		DataSet resultDs = gds.executeSql(
				"select org, costcenter, costaccount, period,costobject,material,bizstatus,case when difftype='1' then 'P' when difftype='2' then 'Q' "
						+ "\r\n when difftype='3' then 'S' when difftype='4' then 'R' else difftype end As difftype,element,"
						+ "subelement,submaterial,submatversion,submatauxpty,diff ,costupamt,stdamount,stdqty,totalamount, totalqty,pdendamount,pdendqty,"
						+ "pdcompanount,pdcompqty,pdcurramount,pdcurrqty,pdstartamount,pdstartqty");
		return resultDs;
	}

	/**
	 * 获取本期未吸收差异信息
	 * 
	 * @param orgId
	 * @param costAccountId
	 * @param periodId
	 */
	private static DataSet getCurrLevelUnAbsorbDiffInfo(Object orgId, Object costAccountId, Object periodId) {
		// Reads unabsorbed-difference bills in status C for the period. Every row gets billtype
		// 'T', material, version and aux 0, and curramount 0, so these amounts enter the results
		// only as completed (finishamount) values.
		String algoKey = getAlgokey("getUnAbsorbDiffInfo");
		QFilter orgIdFilter = new QFilter("org", "=", orgId);
		QFilter costAccountIdFilter = new QFilter("costaccount", "=", costAccountId);
		QFilter periodIdFilter = new QFilter("period", "=", periodId);
		QFilter statusFilter = new QFilter("billstatus", "=", "C");
		String selectFields = "'T' billtype,org, costcenter, costaccount, period, costobject,costobject.bizstatus bizstatus,"
				+ " difftype,costobject.material material, entryentity.element element,"
				+ "entryentity.subelement subelement,0 submaterial,0 submatversion,0 submatauxpty,entryentity.amount adjamount";
		QFilter[] filters = new QFilter[] { orgIdFilter, costAccountIdFilter, periodIdFilter, statusFilter };
		DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "sca_unabsorbdiff", selectFields, filters, null);
		// difftype codes 1 to 4 are rewritten to the same letters as in getAllWipCalcResultInfo,
		// so both sources feed the same switch labels.
		DataSet resultDs = ds.executeSql(
				"select billtype,org, costcenter, costaccount, period,costobject,material,bizstatus,case when difftype='1' then 'P' when difftype='2' then 'Q'   when difftype='3' "
						+ "then 'S' when difftype='4' then 'R' else difftype end As difftype,element,subelement,submaterial,submatversion,submatauxpty,0 curramount,sum(adjamount) finishamount  "
						+ "group by billtype,org, costcenter, costaccount, period,costobject,material,bizstatus,difftype,element,subelement,submaterial,submatversion,submatauxpty");
		return resultDs;
	}

	/**
	 * No clamping is applied, so completed variance larger than start plus current gives a
	 * negative end. Example: start 0, current 10 and completed 12 give -2.
	 */
	private static BigDecimal calcEndDiff(DynamicObject entrydyo, String difftype) {
		String bipdiff = String.format("start%s", difftype);
		String currPdiff = String.format("curr%s", difftype);
		String currFdiff = String.format("comp%s", difftype);// 本期完工差异

		BigDecimal bipdiffValue = entrydyo.getBigDecimal(bipdiff) == null ? BigDecimal.ZERO
				: entrydyo.getBigDecimal(bipdiff);
		BigDecimal currPdiffValue = entrydyo.getBigDecimal(currPdiff) == null ? BigDecimal.ZERO
				: entrydyo.getBigDecimal(currPdiff);
		BigDecimal currFdiffValue = entrydyo.getBigDecimal(currFdiff) == null ? BigDecimal.ZERO
				: entrydyo.getBigDecimal(currFdiff);
		// 期末差异=期初差异+本期差异-本期完工品分摊差异

		return bipdiffValue.add(currPdiffValue).subtract(currFdiffValue);
	}

	/**
	 * Counterpart for the "1" fields, reading start, curr and comp names that end in "1".
	 */
	private static BigDecimal calcEndDiff_Comp(DynamicObject entrydyo, String difftype) {
		String bipdiff = String.format("start%s1", difftype);
		String currPdiff = String.format("curr%s1", difftype);
		String currFdiff = String.format("comp%s1", difftype);// 本期完工差异

		BigDecimal bipdiffValue = entrydyo.getBigDecimal(bipdiff) == null ? BigDecimal.ZERO
				: entrydyo.getBigDecimal(bipdiff);
		BigDecimal currPdiffValue = entrydyo.getBigDecimal(currPdiff) == null ? BigDecimal.ZERO
				: entrydyo.getBigDecimal(currPdiff);
		BigDecimal currFdiffValue = entrydyo.getBigDecimal(currFdiff) == null ? BigDecimal.ZERO
				: entrydyo.getBigDecimal(currFdiff);
		// 期末差异=期初差异+本期差异-本期完工品分摊差异
		return bipdiffValue.add(currPdiffValue).subtract(currFdiffValue);
	}

	/**
	 * Reads the previous-period total from the joined row, not from the entry, and adds this
	 * period's completed value taken from the entry.
	 */
	private static BigDecimal calcTotalPeriodDiff(DynamicObject entrydyo, Row frow, String difftype) {
		String totaldiff = String.format("total%s", difftype);
		String compdiff = String.format("comp%s", difftype);// 本期完工差异

		BigDecimal compdiffValue = entrydyo.getBigDecimal(compdiff) == null ? BigDecimal.ZERO
				: entrydyo.getBigDecimal(compdiff);
		BigDecimal totaldiffValue = frow.getBigDecimal(totaldiff) == null ? BigDecimal.ZERO
				: frow.getBigDecimal(totaldiff);
		return compdiffValue.add(totaldiffValue);
	}

	/**
	 * Counterpart for the "1" fields, reading the previous "1" total from the row and the "1"
	 * completed value from the entry.
	 */
	private static BigDecimal calcTotalPeriodDiff_Comp(DynamicObject entrydyo, Row frow, String difftype) {
		String totaldiff = String.format("total%s1", difftype);
		String compdiff = String.format("comp%s1", difftype);// 本期完工差异

		BigDecimal compdiffValue = entrydyo.getBigDecimal(compdiff) == null ? BigDecimal.ZERO
				: entrydyo.getBigDecimal(compdiff);
		BigDecimal totaldiffValue = frow.getBigDecimal(totaldiff) == null ? BigDecimal.ZERO
				: frow.getBigDecimal(totaldiff);
		return compdiffValue.add(totaldiffValue);
	}

	/**
	 * Copies five quantities onto the header's *qtys fields; a cost object missing from the map
	 * leaves them unset.
	 */
	private static void setCostObjectQty(DynamicObject dyo, Object costobject,
			Map<Object, Map<String, BigDecimal>> costObjectInfoDs) {
		Map<String, BigDecimal> comap = costObjectInfoDs.get(costobject);
		if (comap != null) {
			dyo.set("startqtys", comap.get("pdstartqty"));
			dyo.set("currqtys", comap.get("pdcurrqty"));
			dyo.set("compqtys", comap.get("pdcompqty"));
			dyo.set("endqtys", comap.get("pdendqty"));
			dyo.set("totalqtys", comap.get("totalqty"));
		}
	}

	/**
	 * 收集已完成成本对象集合
	 * 
	 * @param calcresults
	 * @param finishcos
	 */
	private static void collFinishCostObjectSet(List<ProductCostObject> calcresults, Set<Object> finishcos) {
		// Adds every cost object of every ProductCostObject, and the set removes duplicates. An
		// empty calcresults list leaves the set empty, so no variance row then gets a completed
		// amount.
		calcresults.forEach(pc -> {
			Set<CostObjectForCalc> co = pc.getCostobjects();
			for (CostObjectForCalc costobject : co) {
				finishcos.add(costobject.getId());
			}
		});
	}

	/**
	 * The aliases must match the right-hand join keys (r_costobject, r_element, r_subelement,
	 * material, matversion, auxpty and their "1" forms) and the names in getPreCalResultDsFields
	 * and getCompPreCalResultDsFields. Renaming one breaks the join or the select that follows it.
	 */
	private static String getQueryFields() {
		StringBuilder sb = new StringBuilder();
		sb.append("costobject AS r_costobject,");
		sb.append("bizstatus AS r_bizstatus,");
		sb.append("entryentity.element AS r_element,");
		sb.append("entryentity.subelement AS r_subelement,");
		sb.append("entryentity.material AS material,");
		sb.append("entryentity.auxpty AS auxpty,");
		sb.append("entryentity.matversion AS matversion,");
		sb.append("entryentity.baseunit AS baseunit,");
		sb.append("startqtys,currqtys,compqtys,endqtys,totalqtys,");
		sb.append("entryentity.startqty AS startqty,");
		sb.append("entryentity.startamt AS startamt,");
		sb.append("entryentity.startorddiff AS startorddiff,");
		sb.append("entryentity.startdiffqty AS startdiffqty,");
		sb.append("entryentity.startunjoindiffamt AS startunjoindiffamt,");
		sb.append("entryentity.startstdcostupamt AS startstdcostupamt,");
		sb.append("entryentity.startactcostupamt AS startactcostupamt,");
		sb.append("entryentity.currqty AS currqty,");
		sb.append("entryentity.curramt AS curramt,");
		sb.append("entryentity.currorddiff AS currorddiff,");
		sb.append("entryentity.currdiffqty AS currdiffqty,");
		sb.append("entryentity.currunjoindiffamt AS currunjoindiffamt,");
		sb.append("entryentity.currstdcostupamt AS currstdcostupamt,");
		sb.append("entryentity.curractcostupamt AS curractcostupamt,");
		sb.append("entryentity.compqty AS compqty,");
		sb.append("entryentity.compamt AS compamt,");
		sb.append("entryentity.comporddiff AS comporddiff,");
		sb.append("entryentity.compdiffqty AS compdiffqty,");
		sb.append("entryentity.compunjoindiffamt AS compunjoindiffamt,");
		sb.append("entryentity.compstdcostupamt AS compstdcostupamt,");
		sb.append("entryentity.compactcostupamt AS compactcostupamt,");
		sb.append("entryentity.totalqty AS totalqty,");
		sb.append("entryentity.totalamt AS totalamt,");
		sb.append("entryentity.totalorddiff AS totalorddiff,");
		sb.append("entryentity.totaldiffqty AS totaldiffqty,");
		sb.append("entryentity.totalunjoindiffamt AS totalunjoindiffamt,");
		sb.append("entryentity.totalstdcostupamt AS totalstdcostupamt,");
		sb.append("entryentity.totalactcostupamt AS totalactcostupamt,");
		sb.append("entryentity.endqty AS endqty,");
		sb.append("entryentity.endamt AS endamt,");
		sb.append("entryentity.endorddiff AS endorddiff,");
		sb.append("entryentity.enddiffqty AS enddiffqty,");
		sb.append("entryentity.endunjoindiffamt AS endunjoindiffamt,");
		sb.append("entryentity.endstdcostupamt AS endstdcostupamt,");
		sb.append("entryentity.endactcostupamt AS endactcostupamt,");
		sb.append("entryentity.startinvoicediff AS startinvoicediff,");
		sb.append("entryentity.startfeediff AS startfeediff,");
		sb.append("entryentity.startotherdiff AS startotherdiff,");
		sb.append("entryentity.startfalldiff AS startfalldiff,");
		sb.append("entryentity.startmadediff AS startmadediff,");
		sb.append("entryentity.startmadeupamt AS startmadeupamt,");
		sb.append("entryentity.totalinvoicediff AS totalinvoicediff,");
		sb.append("entryentity.totalfeediff AS totalfeediff,");
		sb.append("entryentity.totalotherdiff AS totalotherdiff,");
		sb.append("entryentity.totalfalldiff AS totalfalldiff,");
		sb.append("entryentity.totalmadediff AS totalmadediff,");
		sb.append("entryentity.totalmadeupamt AS totalmadeupamt,");
		sb.append("entryentity.endinvoicediff AS endinvoicediff,");
		sb.append("entryentity.endfeediff AS endfeediff,");
		sb.append("entryentity.endotherdiff AS endotherdiff,");
		sb.append("entryentity.endfalldiff AS endfalldiff,");
		sb.append("entryentity.endmadediff AS endmadediff,");
		sb.append("entryentity.endmadeupamt AS endmadeupamt,");
		sb.append("entryentity.compinvoicediff AS compinvoicediff,");
		sb.append("entryentity.compfeediff AS compfeediff,");
		sb.append("entryentity.compotherdiff AS compotherdiff,");
		sb.append("entryentity.compfalldiff AS compfalldiff,");
		sb.append("entryentity.compmadediff AS compmadediff,");
		sb.append("entryentity.compmadeupamt AS compmadeupamt,");
		sb.append("entryentity.currinvoicediff AS currinvoicediff,");
		sb.append("entryentity.currfeediff AS currfeediff,");
		sb.append("entryentity.currotherdiff AS currotherdiff,");
		sb.append("entryentity.currfalldiff AS currfalldiff,");
		sb.append("entryentity.currmadediff AS currmadediff,");
		sb.append("entryentity.currmadeupamt AS currmadeupamt,");

		// From here the same layout repeats for entryentity1, with every alias ending in "1".
		sb.append("entryentity1.element1 AS r_element1,");
		sb.append("entryentity1.subelement1 AS r_subelement1,");
		sb.append("entryentity1.material1 AS material1,");
		sb.append("entryentity1.auxpty1 AS auxpty1,");
		sb.append("entryentity1.matversion1 AS matversion1,");
		sb.append("entryentity1.baseunit1 AS baseunit1,");
		sb.append("entryentity1.startqty1 AS startqty1,");
		sb.append("entryentity1.startamt1 AS startamt1,");
		sb.append("entryentity1.startorddiff1 AS startorddiff1,");
		sb.append("entryentity1.startdiffqty1 AS startdiffqty1,");
		sb.append("entryentity1.startunjoindiffamt1 AS startunjoindiffamt1,");
		sb.append("entryentity1.startstdcostupamt1 AS startstdcostupamt1,");
		sb.append("entryentity1.startactcostupamt1 AS startactcostupamt1,");
		sb.append("entryentity1.currqty1 AS currqty1,");
		sb.append("entryentity1.curramt1 AS curramt1,");
		sb.append("entryentity1.currorddiff1 AS currorddiff1,");
		sb.append("entryentity1.currdiffqty1 AS currdiffqty1,");
		sb.append("entryentity1.currunjoindiffamt1 AS currunjoindiffamt1,");
		sb.append("entryentity1.currstdcostupamt1 AS currstdcostupamt1,");
		sb.append("entryentity1.curractcostupamt1 AS curractcostupamt1,");
		sb.append("entryentity1.compqty1 AS compqty1,");
		sb.append("entryentity1.compamt1 AS compamt1,");
		sb.append("entryentity1.comporddiff1 AS comporddiff1,");
		sb.append("entryentity1.compdiffqty1 AS compdiffqty1,");
		sb.append("entryentity1.compunjoindiffamt1 AS compunjoindiffamt1,");
		sb.append("entryentity1.compstdcostupamt1 AS compstdcostupamt1,");
		sb.append("entryentity1.compactcostupamt1 AS compactcostupamt1,");
		sb.append("entryentity1.totalqty1 AS totalqty1,");
		sb.append("entryentity1.totalamt1 AS totalamt1,");
		sb.append("entryentity1.totalorddiff1 AS totalorddiff1,");
		sb.append("entryentity1.totaldiffqty1 AS totaldiffqty1,");
		sb.append("entryentity1.totalunjoindiffamt1 AS totalunjoindiffamt1,");
		sb.append("entryentity1.totalstdcostupamt1 AS totalstdcostupamt1,");
		sb.append("entryentity1.totalactcostupamt1 AS totalactcostupamt1,");
		sb.append("entryentity1.endqty1 AS endqty1,");
		sb.append("entryentity1.endamt1 AS endamt1,");
		sb.append("entryentity1.endorddiff1 AS endorddiff1,");
		sb.append("entryentity1.enddiffqty1 AS enddiffqty1,");
		sb.append("entryentity1.endunjoindiffamt1 AS endunjoindiffamt1,");
		sb.append("entryentity1.endstdcostupamt1 AS endstdcostupamt1,");
		sb.append("entryentity1.endactcostupamt1 AS endactcostupamt1,");
		sb.append("entryentity1.startinvoicediff1 AS startinvoicediff1,");
		sb.append("entryentity1.startfeediff1 AS startfeediff1,");
		sb.append("entryentity1.startotherdiff1 AS startotherdiff1,");
		sb.append("entryentity1.startfalldiff1 AS startfalldiff1,");
		sb.append("entryentity1.startmadediff1 AS startmadediff1,");
		sb.append("entryentity1.startmadeupamt1 AS startmadeupamt1,");
		sb.append("entryentity1.totalinvoicediff1 AS totalinvoicediff1,");
		sb.append("entryentity1.totalfeediff1 AS totalfeediff1,");
		sb.append("entryentity1.totalotherdiff1 AS totalotherdiff1,");
		sb.append("entryentity1.totalfalldiff1 AS totalfalldiff1,");
		sb.append("entryentity1.totalmadediff1 AS totalmadediff1,");
		sb.append("entryentity1.totalmadeupamt1 AS totalmadeupamt1,");
		sb.append("entryentity1.endinvoicediff1 AS endinvoicediff1,");
		sb.append("entryentity1.endfeediff1 AS endfeediff1,");
		sb.append("entryentity1.endotherdiff1 AS endotherdiff1,");
		sb.append("entryentity1.endfalldiff1 AS endfalldiff1,");
		sb.append("entryentity1.endmadediff1 AS endmadediff1,");
		sb.append("entryentity1.endmadeupamt1 AS endmadeupamt1,");
		sb.append("entryentity1.compinvoicediff1 AS compinvoicediff1,");
		sb.append("entryentity1.compfeediff1 AS compfeediff1,");
		sb.append("entryentity1.compotherdiff1 AS compotherdiff1,");
		sb.append("entryentity1.compfalldiff1 AS compfalldiff1,");
		sb.append("entryentity1.compmadediff1 AS compmadediff1,");
		sb.append("entryentity1.compmadeupamt1 AS compmadeupamt1,");
		sb.append("entryentity1.currinvoicediff1 AS currinvoicediff1,");
		sb.append("entryentity1.currfeediff1 AS currfeediff1,");
		sb.append("entryentity1.currotherdiff1 AS currotherdiff1,");
		sb.append("entryentity1.currfalldiff1 AS currfalldiff1,");
		sb.append("entryentity1.currmadediff1 AS currmadediff1,");
		sb.append("entryentity1.currmadeupamt1 AS currmadeupamt1");
		return sb.toString();
	}

	/**
	 * Names selected from the previous-period side after the plain join: baseunit first, then the
	 * eleven end fields and the eleven total fields.
	 */
	private static String[] getPreCalResultDsFields() {
		String fields = "baseunit,endorddiff,endinvoicediff,endfeediff,endotherdiff,endfalldiff,enddiffqty,endmadediff,endunjoindiffamt,endmadeupamt,endstdcostupamt,endactcostupamt,totalorddiff,totalinvoicediff,totalfeediff,totalotherdiff,totalfalldiff,totaldiffqty,totalmadediff,totalunjoindiffamt,totalmadeupamt,totalstdcostupamt,totalactcostupamt";
		return fields.split(",");
	}

	/**
	 * Same list for the "1" collection, used after the joins on the "1"-suffixed keys.
	 */
	private static String[] getCompPreCalResultDsFields() {
		String fields = "baseunit1,endorddiff1,endinvoicediff1,endfeediff1,endotherdiff1,endfalldiff1,enddiffqty1,endmadediff1,endunjoindiffamt1,endmadeupamt1,endstdcostupamt1,endactcostupamt1,totalorddiff1,totalinvoicediff1,totalfeediff1,totalotherdiff1,totalfalldiff1,totaldiffqty1,totalmadediff1,totalunjoindiffamt1,totalmadeupamt1,totalstdcostupamt1,totalactcostupamt1";
		return fields.split(",");
	}

	/**
	 * Example: "getFinishProInfo" becomes
	 * "kd.macc.sca.algox.utils.DiffCalcResultHelper.getFinishProInfo". Some queries share a key,
	 * such as the three purchase-difference readers.
	 */
	public static String getAlgokey(String methodname) {
		return String.format("kd.macc.sca.algox.utils.DiffCalcResultHelper.%s", methodname);
	}

	/**
	 * Null entries are skipped, so callers can pass datasets that were never assigned.
	 */
	public static void closeDataSet(DataSet... ecostcalcRs) {
		for (DataSet dataSet : ecostcalcRs) {
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}

	/**
	 * Looks up the entity's primary-key property from metadata, collects every id matching the
	 * filters, and runs "unaudit" and then "delete" on them. Only the delete result is returned,
	 * and when no id matches, neither operation runs and an empty OperationResult comes back.
	 */
	public static OperationResult delete(String entityName, QFilter[] qFilters) {
		IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
		String pkProperty = dt.getPrimaryKey().getName();
		// The query key is the "delete" key with the entity name appended directly, so for
		// "sca_diffcalcresult" it ends in "deletesca_diffcalcresult".
		DataSet ds = QueryServiceHelper.queryDataSet(getAlgokey("delete") + entityName, entityName, pkProperty,
				qFilters, (String) null);
		List<Object> pks = new ArrayList<>();
		for (Row row : ds) {
			pks.add(row.get(0));
		}
		if (!pks.isEmpty()) {
			OperationServiceHelper.executeOperate("unaudit", entityName, pks.toArray(new Object[0]),
					OperateOption.create());
			return OperationServiceHelper.executeOperate("delete", entityName, pks.toArray(new Object[0]),
					OperateOption.create());
		}
		return new OperationResult();
	}

	/**
	 * 将集合按照指定长度切分成小集合
	 * 
	 * @param dyos
	 * @param len
	 */
	public static List<List<DynamicObject>> splitList(List<DynamicObject> dyos, int len) {
		// Returns null, not an empty list, for null or empty input or for a length below 1, so
		// callers must check the result before iterating.
		if (dyos == null || dyos.size() == 0 || len < 1) {
			return null;
		}
		List<List<DynamicObject>> result = new ArrayList<List<DynamicObject>>(10);
		int size = dyos.size();
		// Ceiling division. Example: 2500 items with len 1000 give (2500 + 999) / 1000 = 3 pieces.
		int count = (size + len - 1) / len; // 计算小集合数量
		for (int i = 0; i < count; i++) { // 切分小集合
			// The end index is capped at size, giving [2000, 2500) for the last piece in the
			// example. Each piece is a subList view backed by the input list, not a copy.
			List<DynamicObject> subList = dyos.subList(i * len, ((i + 1) * len > size ? size : len * (i + 1)));
			result.add(subList);
		}
		return result;
	}
}

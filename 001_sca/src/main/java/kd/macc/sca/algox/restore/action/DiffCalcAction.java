/*
 * Runs a level-by-level standard cost difference calculation for one organisation, cost account
 * and period, then builds a result bill for each cost object. doExecute gathers every material
 * from the level list and the nested groups, clears earlier results, and then for each level moves
 * differences out of the previous level, collects differences into inventory costing and allocates
 * them to cost objects. The heavy steps load DataSets into an AlgoX job session, commit it with a
 * 20-minute limit and read one output back. The context map from cost object to result bill id is
 * filled by generateCostobjectDiffCalcResult and read by both save methods, so bills must exist
 * before their entries are saved. Each stage records a task entry, stores its id on the args and
 * throws a business exception when check details exist.
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.CalServiceHelper;
import kd.macc.sca.algox.restore.DiffCalcDataInputFactory;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.restore.function.DiffAllocBillSaveFunction;
import kd.macc.sca.algox.restore.function.DiffAllocCostAdustIdCollectFunction;
import kd.macc.sca.algox.restore.function.DiffAllocDiffAmtSumFunction;
import kd.macc.sca.algox.restore.function.DiffAllocInCostCalcFunction;
import kd.macc.sca.algox.restore.function.DiffAllocMainJoinAllocFunction;
import kd.macc.sca.algox.restore.function.DiffAllocPubMatAllocFunction;
import kd.macc.sca.algox.restore.function.DiffAllocStandcostDealFunction;
import kd.macc.sca.algox.restore.function.DiffCalcResultCalcFunction;
import kd.macc.sca.algox.restore.function.DiffCalcResultCompDealFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutCalcRadioFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutReworkFilterFunction;
import kd.macc.sca.algox.restore.function.GroupGetOneDataFunction;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CommonUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.DataSetXLogUtil;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.helper.ProAllocStdHelper;

/**
 * <p>差异计算</p>
 */
public class DiffCalcAction extends AbstractDiffCalcAction {
	
	private static final Log logger = LogFactory.getLog(DiffCalcAction.class);
	/**
	 * Prefix for the query key that expireExistsCalcResult passes to
	 * QueryServiceHelper.queryDataSet.
	 */
	private static final String ALGOKEY_PRE = "DiffCalc-";
	/**
	 * Format text with one %s placeholder, loaded in the constructor. diffTransOut, diffalloc and
	 * diffColl fill it with level + 1, so the task entry for the first level shows 1, not 0.
	 */
	private String lvlShowMsg = "";
	
	public DiffCalcAction() {
		lvlShowMsg = ResManager.loadKDString("第%s层物料，", "DiffCalcAction_0", "macc-sca-algox");
	}
	
	@Override
	protected void doExecute() {
		// Nothing is cleared or recalculated when the context is not in calculation mode; the
		// method simply returns.
		if (!getContext().isCalc()) {
			return;
		}
		DiffCalcDataArgs args = getContext().getInputArgs();
		// 1.清空上次计算数据
		Set<Long> allmats = Sets.newHashSet();
		// Builds the union of every material id in every level. The nested groups are added as
		// well, so clearing and the final result cover all materials of a group even if only some
		// of them are listed in the levels.
		for (List<CalcMaterial> mats : getContext().getMatLvlList()) {
			for (CalcMaterial material : mats) {
				allmats.add(material.getMaterialId());
			}
		}
		List<List<Long>> nestMatGroups = getContext().getNestMatGroups();
		for (List<Long> nestMatGroup : nestMatGroups) {
			allmats.addAll(nestMatGroup);
		}
		// Clearing must run first because it expires this period's result and allocation bills and
		// deletes costing adjustment bills, which levelCalc and calResult then recreate.
		clearData(args, allmats);
		
		// 2.按层循环计算
		levelCalc(args, allmats);
		
		// 3.生成计算结果单
		calResult(args, allmats);
	}

	/**
	 * Walks the levels in list order; for each level the order is transfer out (skipped on the
	 * first level), then collection, then allocation. Each step reads what the earlier levels
	 * wrote.
	 */
	private void levelCalc(DiffCalcDataArgs args, Set<Long> allmats) {
		List<List<CalcMaterial>> matLvlList = getContext().getMatLvlList();
		List<List<Long>> nestMatGroups = getContext().getNestMatGroups();
		
		// Progress step added by each sub-step. For example, 3 levels give 80.0 / ((3 + 1) * 3) =
		// 6.67, which floors to 6. With 26 or more levels the step becomes 0.
		int progess = (int) Math.floor(80.0 / ((matLvlList.size() + 1) * 3));
		
		// 已计算的物料，用于检查未审核的差异单
		Set<Long> calcMats = Sets.newHashSet();
		// Levels whose expanded material set is empty are skipped entirely, with no task entries
		// written for them.
		for (int i = 0; i < matLvlList.size(); i++) {
			List<List<Long>> curNestMatGroups = new ArrayList<>();
			// Expands the level with every nested BOM group that shares a material with it. The
			// groups that matched are written into curNestMatGroups for the collection step.
			Set<Long> curCalMatIds = getCurrMaterialIds(matLvlList.get(i), nestMatGroups, curNestMatGroups);
			
			if (!curCalMatIds.isEmpty()) {
				// Materials are added to calcMats before the first-level skip below. The first
				// level's materials still take part in the later unapproved-difference-bill check
				// even when collection is turned off.
				calcMats.addAll(curCalMatIds);
				// When material collection is turned off, the first level is neither collected nor
				// allocated. Transfer out never runs for level 0 anyway, because it needs a
				// previous level.
				if (i == 0 && !args.getDomatcoll()) {
					continue;
				}
				Set<String> curCalMatNumbers = DiffCalcDataInputFactory.getMaterialInfo(curCalMatIds);
				
				if (i != 0) {
					// 3.1、差异转出
					List<List<Long>> preNestMatGroups = new ArrayList<>();
					// The previous level's set is rebuilt here, with its own nested groups, rather
					// than kept from the last pass. preNestMatGroups is filled only by this call.
					Set<Long> preCalMatIds = getCurrMaterialIds(matLvlList.get(i - 1), nestMatGroups, preNestMatGroups);
					diffTransOut(i, args, preCalMatIds, preNestMatGroups, curCalMatIds, calcMats, progess);
				}
				
				// 3.2、差异归集
				diffColl(i, allmats, curCalMatIds, curCalMatNumbers, curNestMatGroups, progess);
				
				// 3.3、进行差异分摊
				diffalloc(i, args, curCalMatIds, progess);
			}
		}
	}
	
	/**
	 * Final stage: opens a task entry for result processing with status 2 and stores its entry id
	 * on the args. It then builds the result rows, recalculates the costing balance, moves
	 * progress and marks the entry detail with status 4. The debug handler exists only when a
	 * debug column value is set.
	 */
	private void calResult(DiffCalcDataArgs args, Set<Long> allmats) {
		// 4、生成计算结果单
		String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.DEALCALCRESULT.getValue());
		Tuple2<Integer, Long> recorderTuple = getResultManager().getTaskRecorder().saveTaskRecordEntryRtEntryId(curItem,
				DiffReportItemEnum.DEALCALCRESULT.getValue(), "2", null);
		DebugInfoMsgHandler msgHander = null;
		if (StringUtils.isNotEmpty(getContext().getInputArgs().getDebugColValue())) {
			msgHander = new DebugInfoMsgHandler(getContext().getInputArgs().getTaskRecordId(), recorderTuple.t1);
		}
		args.setTaskEntryId(recorderTuple.t2);
		calResultDeal(args, allmats, msgHander);
		CalServiceHelper.recalCalcBalance(args);
		getResultManager().getTaskRecorder().upateTaskRecord(5, "2");
		getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.DEALCALCRESULT.getValue(),
				"4", recorderTuple.t1);
	}
	
	/**
	 * Builds the result bill rows. Composite rows, sub-level differences, unabsorbed differences,
	 * the previous period's result and sum rows are loaded as DataSets, shaped, merged, summed per
	 * cost object key and finished by DiffCalcResultCalcFunction for each cost object. The rows
	 * are then appended to each cost object's bill.
	 */
	private void calResultDeal(DiffCalcDataArgs args, Set<Long> allmats, DebugInfoMsgHandler msgHander) {
		// The "1" argument selects which composite rows DiffCalcDataInputFactory returns; its
		// meaning lies in that factory.
		DataSet calcResultCompDs = DiffCalcDataInputFactory.getCalcResultCompDs(args, "1");
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			DataSetXLogUtil.logDataSet(calcResultCompDs, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("计算结果单-标准成本差异:", "DiffCalcAction_1", "macc-sca-algox"), msgHander);
		}
		// The grouping runs on a copy so the original DataSet can still be fed into the AlgoX
		// session below. The grouping gives one row per cost object, and a bill is created for
		// each such cost object if it does not already have one.
		DataSet calcResultCompCopyDs = calcResultCompDs.copy().groupBy(new String[] { "costobject" }).finish();
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(calcResultCompCopyDs, "costobject", false);
		
		// 1、生成成本对象的差异计算结果单
		generateCostobjectDiffCalcResult(costobjectIds, null);
		
		// 2、处理汇总行
		DataSet calcResultSumDs = DiffCalcDataInputFactory.getCalcResultSumDs(args);
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			DataSetXLogUtil.logDataSet(calcResultSumDs, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("计算结果单-汇总行数据:", "DiffCalcAction_2", "macc-sca-algox"), msgHander);
		}
		
		// 3、处理未吸收差异
		DataSet calcResultUnabsoubDs = DiffCalcDataInputFactory.getCalcResultUnabsoubDs(args);
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			DataSetXLogUtil.logDataSet(calcResultUnabsoubDs, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("计算结果单-未吸收差异数据:", "DiffCalcAction_3", "macc-sca-algox"), msgHander);
		}
		
		// 4、处理累计和本期的综合行
		// 上期末
		DataSet preDiffCalcResultCompDs = DiffCalcDataInputFactory.getPreDiffCalcResultCompDs(args);
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			DataSetXLogUtil.logDataSet(preDiffCalcResultCompDs, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("上一期的差异结果单数据（获取累计数据，和上期期末）:", "DiffCalcAction_4", "macc-sca-algox"), msgHander);
		}
		// 本期下阶
		DataSet diffCalcResultSubDs = DiffCalcDataInputFactory.getDiffCalcResultSubDs(args);
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			DataSetXLogUtil.logDataSet(diffCalcResultSubDs, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("本期差异结果单的下阶差异:", "DiffCalcAction_5", "macc-sca-algox"), msgHander);
		}
		// Left joins keep sub-level rows that have no subelement mapping for their manufacturing
		// org and material, or no element for their subelement. Those rows get null values, which
		// the case expressions below replace.
		DataSet costTypeMaterialSubElementDs = DiffCalcDataInputFactory.getCostTypeMaterialSubElementMap(args, allmats);
		DataSet elementDs = DiffCalcDataInputFactory.getElementDs();
		diffCalcResultSubDs = diffCalcResultSubDs.leftJoin(costTypeMaterialSubElementDs).on("manuorg", "manuorg")
				.on("material", "material")
				.select(diffCalcResultSubDs.getRowMeta().getFieldNames(), new String[] { "subelement" }).finish();
		diffCalcResultSubDs = diffCalcResultSubDs.leftJoin(elementDs).on("subelement", "subelement")
				.select(diffCalcResultSubDs.getRowMeta().getFieldNames(), new String[] { "element" }).finish();
		// The joined subelement and element columns are dropped from the field list and re-added
		// as case expressions. For example, a row with subelement null or 0 receives the default
		// subelement id from the args, and a row with element 5 keeps 5.
		List<String> fieldNames = new ArrayList<>(Arrays.asList(diffCalcResultSubDs.getRowMeta().getFieldNames()));
		fieldNames.remove("subelement");
		fieldNames.remove("element");
		// 若没有子要素ID，则赋值默认子要素ID
		fieldNames.add(String.format("case when subelement>0 then subelement else %sL end subelement",
				args.getDefSubElementId()));
		// 若没有要素ID，则赋值默认要素ID
		fieldNames.add(String.format("case when element>0 then element else %sL end element",
				args.getDefElementId()));
		diffCalcResultSubDs = diffCalcResultSubDs.select(fieldNames.toArray(new String[0]));
		
		DataSet materialBUnitDs = DiffCalcDataInputFactory.getMaterialDs(allmats);
		// A single session holds all inputs of this stage; nothing is computed until commit is
		// called below.
		JobSession session = AlgoX.createSession("DiffCalcAction-calcResult");
		DataSetX calcResultCompDsX = session.fromInput(new DataSetInput(calcResultCompDs));
		DataSetX diffCalcResultSubDsX = session.fromInput(new DataSetInput(diffCalcResultSubDs));
		DataSetX calcResultUnabsoubDsX = session.fromInput(new DataSetInput(calcResultUnabsoubDs));
		DataSetX preDiffCalcResultCompDsX = session.fromInput(new DataSetInput(preDiffCalcResultCompDs));
		DataSetX calcResultSumDsX = session.fromInput(new DataSetInput(calcResultSumDs));
		DataSetX materialBUnitDsX = session.fromInput(new DataSetInput(materialBUnitDs));
		
		// Sub-level rows are summed per cost object, related cost object, material, aux property,
		// version, key column and element pair. Only the comp* and end* columns survive, and curr*
		// is rebuilt from them next.
		diffCalcResultSubDsX = diffCalcResultSubDsX.groupBy(new String[] { "costobject", "relacostobject", "material", "auxpty",
				"mversion", "keycol", "keycolid", "element", "subelement" }).sum("compdiffqty").sum("compmadediff").sum("compmadeupamt")
				.sum("compunjoindiffamt").sum("compstdcostupamt").sum("comporddiff").sum("compinvoicediff")
				.sum("compfeediff").sum("compotherdiff").sum("compfalldiff").sum("enddiffqty").sum("endmadediff")
				.sum("endmadeupamt").sum("endunjoindiffamt").sum("endstdcostupamt").sum("endorddiff").sum("endinvoicediff")
				.sum("endfeediff").sum("endotherdiff").sum("endfalldiff");
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			diffCalcResultSubDsX = DataSetXLogUtil.logDataSetX(diffCalcResultSubDsX, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("下阶差异按默认子要素求和:", "DiffCalcAction_6", "macc-sca-algox"), msgHander);
		}
		// The curr* columns are added with zero first so the map below can write them while
		// keeping the same row meta.
		diffCalcResultSubDsX = diffCalcResultSubDsX
				.addFields(
						new Field[] { new Field("currdiffqty", DataType.BigDecimalType),
								new Field("currmadediff", DataType.BigDecimalType),
								new Field("currmadeupamt", DataType.BigDecimalType),
								new Field("currunjoindiffamt", DataType.BigDecimalType),
								new Field("currstdcostupamt", DataType.BigDecimalType),
								new Field("currorddiff", DataType.BigDecimalType),
								new Field("currinvoicediff", DataType.BigDecimalType),
								new Field("currfeediff", DataType.BigDecimalType),
								new Field("currotherdiff", DataType.BigDecimalType),
								new Field("currfalldiff", DataType.BigDecimalType) },
						new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
								BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
								BigDecimal.ZERO });
		diffCalcResultSubDsX = diffCalcResultSubDsX.map(new MapFunction() {
			
			private static final long serialVersionUID = 1L;
			
			@Override
			public RowMeta getResultRowMeta() {
				// The row meta is returned unchanged because every column written by map already
				// exists.
				return sourceRowMeta;
			}
			
			@Override
			public RowX map(RowX row) {
				// 本期差异取完工差异
				row.set(sourceRowMeta.getFieldIndex("currdiffqty"), row.getBigDecimal(sourceRowMeta.getFieldIndex("compdiffqty")));
				row.set(sourceRowMeta.getFieldIndex("currmadediff"), row.getBigDecimal(sourceRowMeta.getFieldIndex("compmadediff")));
				row.set(sourceRowMeta.getFieldIndex("currmadeupamt"), row.getBigDecimal(sourceRowMeta.getFieldIndex("compmadeupamt")));
				row.set(sourceRowMeta.getFieldIndex("currunjoindiffamt"), row.getBigDecimal(sourceRowMeta.getFieldIndex("compunjoindiffamt")));
				row.set(sourceRowMeta.getFieldIndex("currstdcostupamt"), row.getBigDecimal(sourceRowMeta.getFieldIndex("compstdcostupamt")));
				row.set(sourceRowMeta.getFieldIndex("currorddiff"), row.getBigDecimal(sourceRowMeta.getFieldIndex("comporddiff")));
				row.set(sourceRowMeta.getFieldIndex("currinvoicediff"), row.getBigDecimal(sourceRowMeta.getFieldIndex("compinvoicediff")));
				row.set(sourceRowMeta.getFieldIndex("currfeediff"), row.getBigDecimal(sourceRowMeta.getFieldIndex("compfeediff")));
				row.set(sourceRowMeta.getFieldIndex("currotherdiff"), row.getBigDecimal(sourceRowMeta.getFieldIndex("compotherdiff")));
				row.set(sourceRowMeta.getFieldIndex("currfalldiff"), row.getBigDecimal(sourceRowMeta.getFieldIndex("compfalldiff")));
				return row;
			}
		});
		
		// 5、处理综合行
		calcResultCompDsX = calcResultCompDsX.addFields(new Field[] { new Field("compdiffqty", DataType.BigDecimalType),
				new Field("compmadediff", DataType.BigDecimalType),
				new Field("compmadeupamt", DataType.BigDecimalType), new Field("enddiffqty", DataType.BigDecimalType),
				new Field("endmadediff", DataType.BigDecimalType), new Field("endmadeupamt", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO });
		// Composite rows are reduced per full key by DiffCalcResultCompDealFunction, after the
		// comp/end quantity and made-difference columns were added with zero so the function has
		// slots to write into.
		calcResultCompDsX = calcResultCompDsX
				.groupBy(new String[] { "costobject", "relacostobject", "element", "subelement", "material", "mversion",
						"auxpty", "keycol", "keycolid" })
				.reduceGroup(new DiffCalcResultCompDealFunction());
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			calcResultCompDsX = DataSetXLogUtil.logDataSetX(calcResultCompDsX, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("处理计算结果单的综合差异数据:", "DiffCalcAction_7", "macc-sca-algox"), msgHander);
		}
		// 综合行只取如下字段
		DataSetX resultDsX = calcResultCompDsX
				.select(new String[] { "costobject", "relacostobject", "element", "subelement", "material",
						"mversion", "auxpty", "keycol", "keycolid", "startqty", "startamt", "currqty", "curramt",
						"compqty", "compamt", "endqty", "endamt", "totalqty", "totalamt",
						"compdiffqty", "compmadediff", "compmadeupamt", "enddiffqty", "endmadediff", "endmadeupamt" });
		// The unjoined-difference columns are added with zero so the composite rows share them
		// with the unabsorbed-difference rows they are merged with next.
		resultDsX = resultDsX.addFields(new Field[] { new Field("endunjoindiffamt", DataType.BigDecimalType),
				new Field("compunjoindiffamt", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO });
		// From here on resultDsX gathers rows from several sources. Each later merge is done
		// through DataSetXHelper.unionIfRowDiff with the next source.
		resultDsX = DataSetXHelper.unionIfRowDiff(resultDsX, calcResultUnabsoubDsX);
		
		// 6、汇总差异
		resultDsX = resultDsX.addFields(new Field[] { new Field("startdiffqty", DataType.BigDecimalType),
				new Field("startmadediff", DataType.BigDecimalType),
				new Field("startmadeupamt", DataType.BigDecimalType),
				new Field("startunjoindiffamt", DataType.BigDecimalType),
				new Field("startstdcostupamt", DataType.BigDecimalType),
				new Field("startorddiff", DataType.BigDecimalType),
				new Field("startinvoicediff", DataType.BigDecimalType),
				new Field("startfeediff", DataType.BigDecimalType),
				new Field("startotherdiff", DataType.BigDecimalType),
				new Field("startfalldiff", DataType.BigDecimalType),

				new Field("totaldiffqty", DataType.BigDecimalType),
				new Field("totalmadediff", DataType.BigDecimalType),
				new Field("totalmadeupamt", DataType.BigDecimalType),
				new Field("totalunjoindiffamt", DataType.BigDecimalType),
				new Field("totalstdcostupamt", DataType.BigDecimalType),
				new Field("totalorddiff", DataType.BigDecimalType),
				new Field("totalinvoicediff", DataType.BigDecimalType),
				new Field("totalfeediff", DataType.BigDecimalType),
				new Field("totalotherdiff", DataType.BigDecimalType),
				new Field("totalfalldiff", DataType.BigDecimalType),

				new Field("currdiffqty", DataType.BigDecimalType),
				new Field("currmadediff", DataType.BigDecimalType),
				new Field("currmadeupamt", DataType.BigDecimalType),
				new Field("currunjoindiffamt", DataType.BigDecimalType),
				new Field("currstdcostupamt", DataType.BigDecimalType),
				new Field("currorddiff", DataType.BigDecimalType),
				new Field("currinvoicediff", DataType.BigDecimalType),
				new Field("currfeediff", DataType.BigDecimalType),
				new Field("currotherdiff", DataType.BigDecimalType),
				new Field("currfalldiff", DataType.BigDecimalType),

				new Field("compstdcostupamt", DataType.BigDecimalType),
				new Field("comporddiff", DataType.BigDecimalType),
				new Field("compinvoicediff", DataType.BigDecimalType),
				new Field("compfeediff", DataType.BigDecimalType),
				new Field("compotherdiff", DataType.BigDecimalType),
				new Field("compfalldiff", DataType.BigDecimalType),

				new Field("endstdcostupamt", DataType.BigDecimalType),
				new Field("endorddiff", DataType.BigDecimalType),
				new Field("endinvoicediff", DataType.BigDecimalType),
				new Field("endfeediff", DataType.BigDecimalType),
				new Field("endotherdiff", DataType.BigDecimalType),
				new Field("endfalldiff", DataType.BigDecimalType),
				
				// 实际成本增加汇总行
				new Field("startactcostupamt", DataType.BigDecimalType),
				new Field("curractcostupamt", DataType.BigDecimalType),
				new Field("compactcostupamt", DataType.BigDecimalType),
				new Field("endactcostupamt", DataType.BigDecimalType),
				new Field("totalactcostupamt", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO });
		// Sub-level rows (with curr copied from comp) and then the previous period's composite
		// rows are merged in. The zero-filled start, total, curr and actual-cost columns above let
		// these sources line up before the sum.
		resultDsX = DataSetXHelper.unionIfRowDiff(resultDsX, diffCalcResultSubDsX);
		resultDsX = DataSetXHelper.unionIfRowDiff(resultDsX, preDiffCalcResultCompDsX);

		// 汇总
		resultDsX = resultDsX
				.groupBy(new String[] { "costobject", "relacostobject", "element", "subelement", "material", "mversion",
						"auxpty", "keycol", "keycolid" })
				.sum("startdiffqty").sum("startmadediff").sum("startmadeupamt").sum("startunjoindiffamt")
				.sum("startstdcostupamt").sum("startorddiff").sum("startinvoicediff").sum("startfeediff")
				.sum("startotherdiff").sum("startfalldiff")

				.sum("currdiffqty").sum("currmadediff").sum("currmadeupamt").sum("currunjoindiffamt")
				.sum("currstdcostupamt").sum("currorddiff").sum("currinvoicediff").sum("currfeediff")
				.sum("currotherdiff").sum("currfalldiff")

				.sum("compdiffqty").sum("compmadediff").sum("compmadeupamt").sum("compunjoindiffamt")
				.sum("compstdcostupamt").sum("comporddiff").sum("compinvoicediff").sum("compfeediff")
				.sum("compotherdiff").sum("compfalldiff")

				.sum("enddiffqty").sum("endmadediff").sum("endmadeupamt").sum("endunjoindiffamt")
				.sum("endstdcostupamt").sum("endorddiff").sum("endinvoicediff").sum("endfeediff")
				.sum("endotherdiff").sum("endfalldiff")
				
				.sum("totaldiffqty").sum("totalmadediff").sum("totalmadeupamt").sum("totalunjoindiffamt")
				.sum("totalstdcostupamt").sum("totalorddiff").sum("totalinvoicediff").sum("totalfeediff")
				.sum("totalotherdiff").sum("totalfalldiff")
				
				.sum("startqty").sum("startamt").sum("currqty").sum("curramt")
				.sum("compqty").sum("compamt").sum("endqty").sum("endamt")
				.sum("totalqty").sum("totalamt")
				
				// 实际成本增加汇总行
				.sum("startactcostupamt").sum("curractcostupamt").sum("compactcostupamt").sum("endactcostupamt").sum("totalactcostupamt");
		// The summed rows are logged only when a debug value is set; the logged DataSetX replaces
		// the original so the chain continues through it.
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			resultDsX = DataSetXLogUtil.logDataSetX(resultDsX, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("汇总差异数据:", "DiffCalcAction_8", "macc-sca-algox"), msgHander);
		}
		
		// 7、计算实际成本和综合行生成、综合行计算
		resultDsX = resultDsX.addFields(new Field[] { new Field("type", DataType.StringType)}, new Object[] {"1"});
		// After type "1" is stamped on the summed difference rows, the sum rows are merged in as
		// they are.
		resultDsX = DataSetXHelper.unionIfRowDiff(resultDsX, calcResultSumDsX);
		
		// 增加基本单位
		resultDsX = resultDsX.leftJoin(materialBUnitDsX).on("material", "id")
				.select(resultDsX.getRowMeta().getFieldNames(), new String[] { "baseunit" });
		
		// The left join to the material table adds the base unit; materials without a match keep
		// null. DiffCalcResultCalcFunction then sees all rows of one cost object together, summed
		// difference rows and sum rows alike.
		resultDsX = resultDsX.groupBy(new String[] { "costobject" }).reduceGroup(new DiffCalcResultCalcFunction());
		
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			resultDsX = DataSetXLogUtil.logDataSetX(resultDsX, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("计算实际成本和综合行差异数据:", "DiffCalcAction_9", "macc-sca-algox"), msgHander);
		}
		// The output must be registered before commit; the result is read back later by its id.
		DataSetOutput resultSet = new DataSetOutput(resultDsX.getRowMeta());
		resultDsX.output(resultSet);
		try {
			long start = System.currentTimeMillis();
			// Commit runs the whole graph and waits at most 20 minutes. Any failure is logged and
			// rethrown, so the task stops before anything is written to the bills.
			session.commit(20, TimeUnit.MINUTES);
			logger.info("生成计算结果单耗时：{}", System.currentTimeMillis() - start);
		} catch (Exception e) {
			logger.error("生成计算结果单出错：", e);
			throw e;
		}

		DataSet calcInDataSet = session.readDataSet(resultSet.getId());
		// An empty result returns without writing entries. The bills created at the start of this
		// method remain saved with their header data only.
		if (calcInDataSet.isEmpty()) {
			return;
		}
		long start = System.currentTimeMillis();
		long len = saveCalcResultByBill(calcInDataSet);
		logger.info("差异分摊-保存计算结果单记录数{}，耗时为{}", len, System.currentTimeMillis() - start);
	}
	
	/**
	 * Appends one entryentity1 row per result row to the cost object's result bill and saves the
	 * loaded bills in one call. It returns the number of appended rows, or 0 when no cost object
	 * has a bill in the context map.
	 */
	private long saveCalcResultByBill(DataSet resultDs) {
		long insertSize = 0;
		Map<Long, Long> costobjectDiffCalcResultIdMap = getContext().getCostobjectDiffCalcResultIdMap();
		if (costobjectDiffCalcResultIdMap.isEmpty()) {
			return insertSize;
		}
		// 拼接差异计算结果单的查询字段
		StringBuilder selectFieldBd = new StringBuilder();
		// The select list must name every entry column written below, because only the loaded
		// fields are present on the DynamicObjects that get saved.
		selectFieldBd.append(
				"id,entryentity1.type1,entryentity1.relacostobject1,entryentity1.element1,entryentity1.subelement1,entryentity1.material1,entryentity1.auxpty1,entryentity1.matversion1,entryentity1.keycol1,entryentity1.keycol1id,entryentity1.baseunit1,");
		// Each difference field yields five columns with suffix 1. For a field named x, the list
		// gets entryentity1.startx1, currx1, compx1, endx1 and totalx1. The standard fields follow
		// the same pattern.
		for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
			// 加个1作为数字后缀名称
			String actField = field + "1";
			selectFieldBd.append("entryentity1.").append("start").append(actField).append(",");
			selectFieldBd.append("entryentity1.").append("curr").append(actField).append(",");
			selectFieldBd.append("entryentity1.").append("comp").append(actField).append(",");
			selectFieldBd.append("entryentity1.").append("end").append(actField).append(",");
			selectFieldBd.append("entryentity1.").append("total").append(actField).append(",");
		}
		for (String field : DiffCalcHelper.STD_FIELD_ARR) {
			// 加个1作为数字后缀名称
			String actField = field + "1";
			selectFieldBd.append("entryentity1.").append("start").append(actField).append(",");
			selectFieldBd.append("entryentity1.").append("curr").append(actField).append(",");
			selectFieldBd.append("entryentity1.").append("comp").append(actField).append(",");
			selectFieldBd.append("entryentity1.").append("end").append(actField).append(",");
			selectFieldBd.append("entryentity1.").append("total").append(actField).append(",");
		}
		// 查询成本对象对应的差异计算结果单
		DynamicObject[] dynobjArr = BusinessDataServiceHelper.load("sca_diffcalcresult", selectFieldBd.toString(),
				new QFilter[] { new QFilter("id", "in", costobjectDiffCalcResultIdMap.values()) });
		// Loaded bills are indexed by id so each result row can find its bill through the
		// cost-object map in constant time.
		Map<Long, DynamicObject> dynMap = Maps.newHashMapWithExpectedSize(dynobjArr.length);
		for (DynamicObject dynobj : dynobjArr) {
			dynMap.put(dynobj.getLong("id"), dynobj);
		}
		for (Row row : resultDs) {
			Long costobjectId = row.getLong("costobject");
			// Rows for cost objects that have no bill in the map, or whose bill was not loaded,
			// are skipped and not counted.
			if (!costobjectDiffCalcResultIdMap.containsKey(costobjectId)) {
				continue;
			}
			DynamicObject dynObj = dynMap.get(costobjectDiffCalcResultIdMap.get(costobjectId));
			if (dynObj == null) {
				continue;
			}
			DynamicObjectCollection dynEntrys = dynObj.getDynamicObjectCollection("entryentity1");
			// New entries are appended; entries already on the bill are kept as loaded.
			DynamicObject entry = dynEntrys.addNew();
			entry.set("type1", row.getString("type"));
			entry.set("relacostobject1", row.getLong("relacostobject"));
			entry.set("element1", row.getLong("element"));
			entry.set("subelement1", row.getLong("subelement"));
			entry.set("material1", row.getLong("material"));
			entry.set("auxpty1", row.getLong("auxpty"));
			entry.set("matversion1", row.getLong("mversion"));
			entry.set("keycol1", row.getString("keycol"));
			entry.set("keycol1id", row.getLong("keycolid"));
			entry.set("baseunit1", row.getLong("baseunit"));
			// Result columns carry no suffix and bill columns carry suffix 1. For field x, the row
			// value startx goes to entry column startx1. BigDecimalUtils.getBigDecimalOrZero reads
			// each value before it is written.
			for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
				// 加个1作为数字后缀名称
				String actField = field + "1";
				String sourceField = field;

				entry.set("start" + actField,
						BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("start" + sourceField)));
				entry.set("curr" + actField,
						BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("curr" + sourceField)));
				entry.set("comp" + actField,
						BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("comp" + sourceField)));
				entry.set("end" + actField,
						BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("end" + sourceField)));
				entry.set("total" + actField,
						BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("total" + sourceField)));
			}
			for (String field : DiffCalcHelper.STD_FIELD_ARR) {
				// 加个1作为数字后缀名称
				String actField = field + "1";
				String sourceField = field;

				entry.set("start" + actField,
						BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("start" + sourceField)));
				entry.set("curr" + actField,
						BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("curr" + sourceField)));
				entry.set("comp" + actField,
						BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("comp" + sourceField)));
				entry.set("end" + actField,
						BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("end" + sourceField)));
				entry.set("total" + actField,
						BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("total" + sourceField)));
			}
			insertSize++;
		}
		// All loaded bills are saved, including those that received no new entry in this pass.
		SaveServiceHelper.save(dynobjArr);
		return insertSize;
	}
	
	/**
	 * Transfer-out stage for a level above the first. Rework materials of the previous level and
	 * the previous level's nested groups are run first as a rework pass, then the current level's
	 * materials as a normal pass. The stage then checks for check details and unapproved
	 * difference bills before moving progress.
	 */
	private void diffTransOut(int level, DiffCalcDataArgs args, Set<Long> prevCalMatIds, List<List<Long>> preNestMatGroups, Set<Long> curCalMatIds, Set<Long> calcMats, int progess) {
		String curItem = String.format(lvlShowMsg, level + 1)
				+ DiffReportItemEnum.getName(DiffReportItemEnum.DIFFROLLOUT.getValue());
		Tuple2<Integer, Long> recorderTuple = getResultManager().getTaskRecorder().saveTaskRecordEntryRtEntryId(curItem,
				DiffReportItemEnum.DIFFROLLOUT.getValue(), "2", null);
		DebugInfoMsgHandler msgHander = null;
		if (StringUtils.isNotEmpty(getContext().getInputArgs().getDebugColValue())) {
			msgHander = new DebugInfoMsgHandler(getContext().getInputArgs().getTaskRecordId(), recorderTuple.t1);
		}
		args.setTaskEntryId(recorderTuple.t2);
		
		// The rework set starts as all rework materials, is narrowed to those in the previous
		// level, and then gains every material of the previous level's nested groups. For example,
		// rework {A, X}, previous level {A, B} and group [B, C] give {A, B, C}.
		Set<Long> curReWorkCalcMat = Sets.newHashSet();
		curReWorkCalcMat.addAll(getContext().getReworkMaterials());
		// 上一层的重工物料，及上一层多BOM分组的物料
		curReWorkCalcMat.retainAll(prevCalMatIds);
		if (!CadEmptyUtils.isEmpty(preNestMatGroups)) {
			for (List<Long> nestMatGroup : preNestMatGroups) {
				curReWorkCalcMat.addAll(nestMatGroup);
			}
		}
		// The rework pass runs only when that set is non-empty. The normal pass for the current
		// materials always runs, with no nested groups passed.
		if (!curReWorkCalcMat.isEmpty()) {
			diffTransOutDeal(args, curReWorkCalcMat, preNestMatGroups, true, msgHander);
		}
		diffTransOutDeal(args, curCalMatIds, null, false, msgHander);
		
		// 判断是否存在未通过项，若存在则生成校验明细并停止运行
		isHasCheckDetail(args, args.getTaskEntryId(), curItem);
		
		// 存在未审核的差异单，则停止运行
		Set<String> errorNumber = DiffCalcDataInputFactory.checkCostAdjustAudit(args, calcMats);
		// The check covers every material calculated so far, not just this level. Any bill numbers
		// returned stop the run with an exception that lists them.
		if (!errorNumber.isEmpty()) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("存在未审核的差异单：%s", "DiffCalcAction_10", "macc-sca-algox"), errorNumber.toString()));
		}
		// Progress and the detail status are updated only after both checks pass; a thrown
		// exception leaves this entry without status 4.
		getResultManager().getTaskRecorder().upateTaskRecord(progess, "2");
		getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.DIFFROLLOUT.getValue(),
				"4", recorderTuple.t1);
	}
	
	/**
	 * 转出差异比例计算
	 * @param args 计算参数定义
	 * @param calMatIds 计算物料
	 * @param preNestMatGroups 上一层的多BOM分组物料
	 * @param isRework 是否含重工
	 * @param msgHander 调试输出辅助类
	 */
	private void diffTransOutDeal(DiffCalcDataArgs args, Set<Long> calMatIds,
			List<List<Long>> preNestMatGroups, boolean isRework, DebugInfoMsgHandler msgHander) {
		// Computes how much of each cost object's difference moves out and sends it to inventory
		// costing as cost adjustment parameters. Differences are summed per cost object, product,
		// type and element pair. Each sum is joined to completion receipts by cost object, a
		// transfer amount is computed per group, and the result is matched to costing records
		// through the receipt's source entry.
		DataSet factDs = DiffCalcDataInputFactory.getTransOutMatFactDs(args, calMatIds);
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			DataSetXLogUtil.logDataSet(factDs, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("本层的完工入库：", "DiffCalcAction_11", "macc-sca-algox"), msgHander);
		}
		
		// 提出完工入单的来源单据ids
		DataSet factCopyDs = factDs.copy();
		// factDs is iterated through a copy so the original can still feed the session. Rows with
		// an empty source entry are left out of the set used to look up costing records.
		Set<Long> sourceEntryIds = Sets.newHashSetWithExpectedSize(10);
		for (Row row : factCopyDs) {
			Long sourcebillentryId = row.getLong("sourcebillentry");
			if (CadEmptyUtils.isEmpty(sourcebillentryId)) {
				continue;
			}
			sourceEntryIds.add(row.getLong("sourcebillentry"));
		}
		
		// a、本层差异分配单（完工）
		DataSet purAllocDs = DiffCalcDataInputFactory.getPurchDiffAllocElementInfo(args, calMatIds);
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			DataSetXLogUtil.logDataSet(purAllocDs, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("差异分配单（完工）：", "DiffCalcAction_12", "macc-sca-algox"), msgHander);
		}
		// b、本层的差异数据
		DataSet costobjectDiffDs = null;
		// Only the normal pass reads this level's production and unabsorbed differences; the
		// rework pass works from allocation bills alone. The select maps difftype codes 1, 2, 3
		// and 4 to P, Q, S and R and keeps any other value as it is.
		if (!isRework) {
			// 本层本期的生产差异
			DataSet finishDiffDs = DiffCalcDataInputFactory.getFinishDiffElementInfo(args, calMatIds);
			// 本层本期未吸收差异
			DataSet unAbsoubDiffDs = DiffCalcDataInputFactory.getUnAbsorbDiffElementInfo(args, calMatIds);
			costobjectDiffDs = finishDiffDs.union(unAbsoubDiffDs);
			costobjectDiffDs = costobjectDiffDs.select(
					"costobject,product,element,subelement,amount,case when difftype='1' then 'P' when difftype='2' then 'Q' when  difftype='3' then 'S' when difftype='4' then 'R' else difftype end difftype");
			
			if (StringUtils.isNotEmpty(args.getDebugColValue())) {
				DataSetXLogUtil.logDataSet(costobjectDiffDs, args.getDebugColName(), args.getDebugColValue(),
						ResManager.loadKDString("本阶差异数据：", "DiffCalcAction_13", "macc-sca-algox"), msgHander);
			}
		}
		
		// In the rework pass with no allocation rows there is nothing to transfer, so no session
		// is created.
		if (isRework && purAllocDs.isEmpty()) {
			return;
		}
		
		JobSession session = AlgoX.createSession("DiffCalcAction-diffTransout");
		// 合并差异数据，按产品汇总分组，按完工入库反算物料出库金额
		DataSetX costobjectDiffDsDsX = null;
		DataSetX factDsX = session.fromInput(new DataSetInput(factDs));
		// 差异分配单
		DataSetX purAllocDsX = session.fromInput(new DataSetInput(purAllocDs));
		// Rework rows from allocation bills: with no nested groups, only rows whose material
		// equals the product are kept. Otherwise DiffTransOutReworkFilterFunction decides per
		// product and material, using the previous level's groups.
		if (isRework) {
			if (CadEmptyUtils.isEmpty(preNestMatGroups)) {
				costobjectDiffDsDsX = purAllocDsX.filter("material=product");
			} else {
				costobjectDiffDsDsX = purAllocDsX.groupBy(new String[] { "product", "material"}).reduceGroup(new DiffTransOutReworkFilterFunction(preNestMatGroups));
			}
		} else {
			// 本阶差异合并差异分配单
			costobjectDiffDsDsX = session.fromInput(new DataSetInput(costobjectDiffDs));
			// Allocation rows are narrowed to the same six columns, in the same order, as the
			// differences selected above, so the two can be unioned.
			purAllocDsX = purAllocDsX.select(
					new String[] { "costobject", "product", "element", "subelement", "amount", "difftype" });
			costobjectDiffDsDsX = costobjectDiffDsDsX.union(purAllocDsX);
		}
		
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			costobjectDiffDsDsX = DataSetXLogUtil.logDataSetX(costobjectDiffDsDsX, args.getDebugColName(),
					args.getDebugColValue(), ResManager.loadKDString("差异数据：", "DiffCalcAction_14", "macc-sca-algox"),
					msgHander);
		}
				
		// Amounts are summed per cost object, product, difference type and element pair before the
		// join, so each group is joined to the receipts once.
		costobjectDiffDsDsX = costobjectDiffDsDsX
				.groupBy(new String[] { "costobject", "product", "difftype", "element", "subelement" })
				.sum("amount");
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			costobjectDiffDsDsX = DataSetXLogUtil.logDataSetX(costobjectDiffDsDsX, args.getDebugColName(),
					args.getDebugColValue(), ResManager.loadKDString("汇总差异金额：", "DiffCalcAction_15", "macc-sca-algox"),
					msgHander);
		}
		
		// 基于完工入库单，定位来源物料出库金额，再反算转出率
		DataSetX costobjectDiffAndFactDs = costobjectDiffDsDsX.leftJoin(factDsX).on("costobject", "costobject").select(
				new String[] { "costobject", "product", "difftype", "element", "subelement", "amount" },
				new String[] { "sourcebill", "sourcebillentry", "qty" });
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			costobjectDiffAndFactDs = DataSetXLogUtil.logDataSetX(costobjectDiffAndFactDs, args.getDebugColName(),
					args.getDebugColValue(), ResManager.loadKDString("关联完工入库单：", "DiffCalcAction_16", "macc-sca-algox"),
					msgHander);
		}
		// 逐产品+差异类型的科目 分组计算
		costobjectDiffAndFactDs = costobjectDiffAndFactDs.addFields(
				new Field[] { new Field("factAmt", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO });
		// factAmt is added with zero before the join, and DiffTransOutCalcRadioFunction works on
		// each summed group together with its joined receipt rows. Rows left with factAmt 0 are
		// dropped next, so they never become adjustments.
		costobjectDiffAndFactDs = costobjectDiffAndFactDs
				.groupBy(new String[] { "costobject", "product", "difftype", "element", "subelement" })
				.reduceGroup(new DiffTransOutCalcRadioFunction(args));
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			costobjectDiffAndFactDs = DataSetXLogUtil.logDataSetX(costobjectDiffAndFactDs, args.getDebugColName(),
					args.getDebugColValue(), ResManager.loadKDString("转出比例计算：", "DiffCalcAction_17", "macc-sca-algox"),
					msgHander);
		}
		costobjectDiffAndFactDs = costobjectDiffAndFactDs.filter("factAmt!=0");
		DataSetOutput resultSet = new DataSetOutput(costobjectDiffAndFactDs.getRowMeta());
		costobjectDiffAndFactDs.output(resultSet);
		try {
			long start = System.currentTimeMillis();
			// Same 20-minute commit as the result stage; on failure the exception is logged and
			// rethrown and nothing is sent to costing.
			session.commit(20, TimeUnit.MINUTES);
			logger.info("差异转出比例计算耗时：{}", System.currentTimeMillis() - start);
		} catch (Exception e) {
			logger.error("差异转出比例计算出错：", e);
			throw e;
		}

		// No rows after the zero filter means there is nothing to adjust, and the method returns
		// before any costing lookup.
		DataSet calcInDataSet = session.readDataSet(resultSet.getId());
		if (calcInDataSet.isEmpty()) {
			return;
		}
		
		// 根据完工入库单，关联存货核算单，完成计算和保存
		DataSet costrecordDs = DiffCalcDataInputFactory.getCalCostRecordInfoByBizEntryId(args, sourceEntryIds);
		
		// 提前关联成本核算单
		calcInDataSet = calcInDataSet.leftJoin(costrecordDs)
				.on("sourcebillentry", "srcbillentryid")
				.select(calcInDataSet.getRowMeta().getFieldNames(), costrecordDs.getRowMeta().getFieldNames()).finish();
		
		// 关联到核算单的按核算单生成调整参数，未关联到的按成本对象生成
		DataSet costRecordCalcInDs = calcInDataSet.copy().filter("id is not null");
		// The left join leaves id null where no costing record matched the receipt's source entry.
		// Those rows take the cost-object path, and matched rows take the costing-record path. The
		// copy lets the same DataSet be filtered twice.
		DataSet notCostRecordCalcInDs = calcInDataSet.filter("id is null");
		
		Set<Map<String, Object>> stdCostDiffBillSet = getDiffTransOutParam(args, costRecordCalcInDs);
		
		//c、差异转出-未分摊的差异（未查到物料上的情况）
		if (!notCostRecordCalcInDs.isEmpty()) {
			// Distinct cost object ids of the unmatched rows are used to load the cost object data
			// that provides material, version, aux property and unit.
			List<Long> costobjectId = Lists.newArrayList();
			DataSet csDs = notCostRecordCalcInDs.copy().groupBy(new String[] { "costobject" }).finish();
			for (Row row : csDs) {
				costobjectId.add(row.getLong("costobject"));
			}
			DataSet costobjectDs = DiffCalcDataInputFactory.getCostobjectDs(costobjectId);
			// The left join keeps unmatched rows even when the cost object is not found. Their
			// material is then empty, and getDiffTransOutParamByNotFact skips them.
			notCostRecordCalcInDs = notCostRecordCalcInDs.leftJoin(costobjectDs).on("costobject", "id").select(
				new String[] { "costobject", "product", "difftype", "element", "subelement", "factAmt" },
				new String[] { "material", "mversion", "auxpty","baseunit", "configuredcode", "tracknumber", "projectnumber", "billno" }).finish();
			if (StringUtils.isNotEmpty(args.getDebugColValue())) {
				DataSetXLogUtil.logDataSet(notCostRecordCalcInDs, args.getDebugColName(), args.getDebugColValue(),
						ResManager.loadKDString("未分摊的差异：", "DiffCalcAction_18", "macc-sca-algox"), msgHander);
			}
			stdCostDiffBillSet.addAll(getDiffTransOutParamByNotFact(args, notCostRecordCalcInDs));
		}
		
		// Parameters from both paths go to costing in one call, and only when at least one
		// parameter map was built.
		if (!stdCostDiffBillSet.isEmpty()) {
			CalServiceHelper.transOutCostDiffInfoToCalSystem(args, stdCostDiffBillSet);
		}
	}
	
	/**
	 * Builds one adjustment parameter map per unmatched row, using the cost object's material data
	 * instead of a costing record. Storage org is 0 and the update-cost flag is false; bill type,
	 * inventory type and inventory status are fixed ids. Rows without material or difference type
	 * are logged and skipped. Because the maps go into a HashSet, two rows that produce equal maps
	 * are kept once.
	 */
	private Set<Map<String, Object>> getDiffTransOutParamByNotFact(DiffCalcDataArgs args, DataSet calcInDataSet) {
		Set<Map<String, Object>> stdCostDiffBillSet = Sets.newHashSetWithExpectedSize(16);
		for (Row row : calcInDataSet) {
			if (CadEmptyUtils.isEmpty(row.getLong("material"))) {
				logger.error("costobject is null,costobject:{}", row.getLong("costobject"));
				continue;
			}
			if (CadEmptyUtils.isEmpty(row.getString("difftype"))) {
				logger.error("物料[{}]转出数据存在问题：差异为空！", row.getLong("material"));
				continue;
			}
			Map<String, Object> stdCostDiffBill = new HashMap<>(16);
			stdCostDiffBill.put("isupdatecost", false);
			stdCostDiffBill.put("calorg", args.getOrgId());
			stdCostDiffBill.put("costaccount", args.getCostaccountId());
			stdCostDiffBill.put("billtype", 920040553033394176L);
			stdCostDiffBill.put("difftype", row.getString("difftype"));
			stdCostDiffBill.put("biztype", "A");// 入库调整
			stdCostDiffBill.put("cstype", "bd_supplier");// 供应商
			stdCostDiffBill.put("createtype", "W");// 外部接入生成
			// Both dates are set to the start of the day of the period's end date from the args.
			stdCostDiffBill.put("bizdate", DateUtils.getDayStartTime(args.getEndDate()));// 默认期间结束日期
			stdCostDiffBill.put("bookdate", DateUtils.getDayStartTime(args.getEndDate()));// 默认期间结束日期
			stdCostDiffBill.put("currency", args.getCurrencyId()); // 固定本位币
			stdCostDiffBill.put("material", row.getLong("material"));
			stdCostDiffBill.put("storageorgunit", 0L);
			stdCostDiffBill.put("mversion", row.getLong("mversion"));
			stdCostDiffBill.put("assist", row.getLong("auxpty"));
			stdCostDiffBill.put("baseunit", row.getLong("baseunit"));
			stdCostDiffBill.put("invtype", 688884005529250816L);
			stdCostDiffBill.put("invstatus", 691928582720825344L);
			stdCostDiffBill.put("ownertype", "bos_org");

			// 单据来源关联
			stdCostDiffBill.put("invbizentityobject", "cal_costrecord_subentity");
			stdCostDiffBill.put("configuredcode", row.getLong("configuredcode"));
			stdCostDiffBill.put("tracknumber", row.getLong("tracknumber"));
			stdCostDiffBill.put("costelement", row.getLong("element"));
			stdCostDiffBill.put("costsubelement", row.getLong("subelement"));
			stdCostDiffBill.put("adjustamt", row.getBigDecimal("factAmt"));
			stdCostDiffBill.put("billsrctype", "D");
			stdCostDiffBillSet.add(stdCostDiffBill);
		}
		return stdCostDiffBillSet;
	}
	
	/**
	 * 按关联的核算单组装差异转出的成本调整参数
	 */
	private Set<Map<String, Object>> getDiffTransOutParam(DiffCalcDataArgs args, DataSet calcInDataSet) {
		// One parameter map per row that found a costing record. Warehouse, location, lot, owner,
		// inventory type and status, bill number, entry sequence and bill and entry ids all come
		// from that record's columns. Rows without a source entry id or a difference type are
		// logged and skipped, and equal maps collapse in the HashSet.
		Set<Map<String, Object>> stdCostDiffBillSet = Sets.newHashSetWithExpectedSize(16);
		for (Row row : calcInDataSet) {
			if (CadEmptyUtils.isEmpty(row.getLong("srcbillentryid"))) {
				logger.error("costrecordInfos is null,billentryid:{}", row.getLong("sourcebillentry"));
				continue;
			}
			if (CadEmptyUtils.isEmpty(row.getString("difftype"))) {
				logger.error("物料[{}]转出数据存在问题：差异为空！", row.getLong("material"));
				continue;
			}
			Map<String, Object> stdCostDiffBill = new HashMap<>(16);
			stdCostDiffBill.put("calorg", args.getOrgId());
			stdCostDiffBill.put("costaccount", args.getCostaccountId());
			stdCostDiffBill.put("billtype", row.getLong("billtype"));
			stdCostDiffBill.put("difftype", row.getString("difftype"));
			stdCostDiffBill.put("biztype", "A");// 入库调整
			stdCostDiffBill.put("cstype", "bd_supplier");// 供应商
			stdCostDiffBill.put("createtype", "W");// 外部接入生成
			stdCostDiffBill.put("bizdate", DateUtils.getDayStartTime(args.getEndDate()));// 默认期间结束日期
			stdCostDiffBill.put("bookdate", DateUtils.getDayStartTime(args.getEndDate()));// 默认期间结束日期
			stdCostDiffBill.put("currency", args.getCurrencyId()); // 固定本位币
			stdCostDiffBill.put("material", row.getLong("material"));
			stdCostDiffBill.put("storageorgunit", row.getLong("storageorgunit"));
			stdCostDiffBill.put("mversion", row.getLong("mversion"));
			stdCostDiffBill.put("assist", row.getLong("auxpty"));
			stdCostDiffBill.put("lot", row.getString("lot"));
			stdCostDiffBill.put("baseunit", row.getLong("baseunit"));
			stdCostDiffBill.put("warehouse", row.getLong("warehouse"));
			stdCostDiffBill.put("location", row.getLong("location"));
			stdCostDiffBill.put("invtype", row.getLong("invtype"));
			stdCostDiffBill.put("invstatus", row.getLong("invstatus"));
			stdCostDiffBill.put("ownertype", row.get("ownertype"));
			stdCostDiffBill.put("owner", row.getLong("owner"));
			stdCostDiffBill.put("project", row.getLong("project"));
			stdCostDiffBill.put("invbillnum", row.getString("billno"));
			stdCostDiffBill.put("inventryseq", row.getString("seq"));
			stdCostDiffBill.put("invbillid", row.getLong("id"));
			stdCostDiffBill.put("invbillentryid", row.getLong("entryid"));

			// 单据来源关联
			stdCostDiffBill.put("invbizentityobject", "cal_costrecord_subentity");

			stdCostDiffBill.put("configuredcode", row.getLong("configuredcode"));
			stdCostDiffBill.put("tracknumber", row.getLong("tracknumber"));
			stdCostDiffBill.put("costelement", row.getLong("element"));
			stdCostDiffBill.put("costsubelement", row.getLong("subelement"));
			stdCostDiffBill.put("adjustamt", row.getBigDecimal("factAmt"));
			stdCostDiffBill.put("billsrctype", "D");
			stdCostDiffBill.put("invbiztype", row.getLong("biztype"));
			stdCostDiffBill.put("ecostcenter", row.getLong("ecostcenter"));
			// The entity metadata is looked up for every row. The optional cost centre column is
			// copied only when the costing subentity declares that property, so the map has no
			// such key otherwise.
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
			IDataEntityProperty property = entityType.findProperty("ynzy_costcenter");
			if (property != null) {
				stdCostDiffBill.put(property.getName(), row.getLong("ynzy_costcenter"));
			}
			
			stdCostDiffBillSet.add(stdCostDiffBill);
		}
		return stdCostDiffBillSet;
	}
	
	/**
	 * Allocation stage for one level: opens a task entry, stores its id on the args and builds the
	 * debug handler when a debug value is set.
	 */
	private void diffalloc(int level, DiffCalcDataArgs args, Set<Long> curCalMatIds, int progess) {
		String curItem = String.format(lvlShowMsg, level + 1)
				+ DiffReportItemEnum.getName(DiffReportItemEnum.DIFFALLOC.getValue());
		Tuple2<Integer, Long> recorderTuple = getResultManager().getTaskRecorder().saveTaskRecordEntryRtEntryId(curItem,
				DiffReportItemEnum.DIFFALLOC.getValue(), "2", null);
		DebugInfoMsgHandler msgHander = null;
		if (StringUtils.isNotEmpty(getContext().getInputArgs().getDebugColValue())) {
			msgHander = new DebugInfoMsgHandler(getContext().getInputArgs().getTaskRecordId(), recorderTuple.t1);
		}
		// After the entry id is stored, diffallocDeal runs and the check-detail test may throw.
		// Only after that check passes are the outsourced cost trace service (called with account,
		// period and the current materials), the progress update and the status update run.
		args.setTaskEntryId(recorderTuple.t2);
		// 差异分摊-处理各层本月消耗和差异
		diffallocDeal(level, args, curCalMatIds, msgHander);
		// 判断是否存在未通过项，若存在则生成校验明细并停止运行
		isHasCheckDetail(args, args.getTaskEntryId(), curItem);
		// 外协成本追溯
		DispatchServiceHelper.invokeBizService("fi", "cal", "OutsourcedCostTraceableService", "doTraceCost",
				new Object[]{args.getCostaccountId(), args.getPeriodId(), curCalMatIds});
		getResultManager().getTaskRecorder().upateTaskRecord(progess, "2");
		getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.DIFFALLOC.getValue(),
				"4", recorderTuple.t1);
		
	}
	
	/**
	 * 差异分摊计算
	 * @param level 层级
	 * @param args	参数
	 * @param curCalMatIds 当前物料
	 * @param msgHander 调试辅助信息
	 */
	private void diffallocDeal(int level, DiffCalcDataArgs args, Set<Long> curCalMatIds,
			DebugInfoMsgHandler msgHander) {
		// 1、领料物料的差异分摊-本月消耗
		DataSet costAjustDs = DiffCalcDataInputFactory.getCostAdjustCollData(args, curCalMatIds);
		// The inner join on costing record id and entry id drops adjustment rows whose costing
		// record is not found. Surviving rows gain the business bill and entry ids, which are
		// matched to the requisition source entries below.
		DataSet costRecordDs = DiffCalcDataInputFactory.getCalCostRecordInfoByMaterialId(args, curCalMatIds);
		// 内存中关联成本核算单
		costAjustDs = costAjustDs
				.join(costRecordDs).on("invbillid", "recordid")
				.on("invbillentryid", "rentryid")
				.select(costAjustDs.getRowMeta().getFieldNames(), new String[] { "bizbillid", "bizbillentryid" }).finish();
		
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			DataSetXLogUtil.logDataSet(costAjustDs, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("差异归集单-数据", "DiffCalcAction_19", "macc-sca-algox"), msgHander);
		}
		
		// Material allocation rows join their usage collection entries (inner join) to get the
		// source bill entry id. Allocation rows without a collection entry are dropped.
		DataSet curMatCollectDs = DiffCalcDataInputFactory.getCurMatUseCollectData(args, curCalMatIds);
		DataSet curMatAllocDs = DiffCalcDataInputFactory.getCurMatAllocData(args, curCalMatIds);
		// 关联领料单
		curMatAllocDs = curMatAllocDs
				.join(curMatCollectDs).on("matcollectid", "matusecolectentryid")
				.select(curMatAllocDs.getRowMeta().getFieldNames(), new String[] { "sourcebillentryid" }).finish();
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			DataSetXLogUtil.logDataSet(curMatAllocDs, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("材料分配单:", "DiffCalcAction_20", "macc-sca-algox"), msgHander);
		}
		// 2、在产的差异分摊
		DataSet curPurAllocDs = DiffCalcDataInputFactory.getEndPurchDiffAllocDs(args, curCalMatIds);
		// In-process allocation bills are loaded twice: the end-of-period ones are merged into the
		// sums, and the current ones are added only at the allocation-bill step.
		DataSet curVouPurAllocDs = DiffCalcDataInputFactory.getCurPurchDiffAllocDs(args, curCalMatIds);
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			DataSetXLogUtil.logDataSet(curPurAllocDs, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("差异分配单（在产）:", "DiffCalcAction_21", "macc-sca-algox"), msgHander);
		}
		// 按成本对象去重
		DataSet curMatAllocCopyDs = curMatAllocDs.copy().groupBy(new String[] { "costobject" }).finish();
		// Cost objects from material allocation, in-process allocation and current allocation
		// bills are merged into one set. That set drives bill creation, main/joint product data,
		// equivalence factors and the previous period's totals.
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(curMatAllocCopyDs, "costobject", false);
		DataSet curPurAllocCopyDs = curPurAllocDs.copy().groupBy(new String[] { "costobject" }).finish();
		costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(curPurAllocCopyDs, "costobject", false));
		DataSet curVouPurAllocCopyDs = curVouPurAllocDs.copy().groupBy(new String[] { "costobject" }).finish();
		costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(curVouPurAllocCopyDs, "costobject", false));
		
		Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap = ScaCalcHelper
				.getMainJoinSideCalcResultInfo(args.getOrgId(), args.getCostaccountId(), args.getPeriodId(),
						args.getPrePeriodId(), costobjectIds, args.getStartDate(), args.getEndDate());
		// The main/joint info of one cost object is written to the debug log only when the debug
		// column is costobject and the value parses as a long. A parse failure is caught and
		// logged at debug level.
		if (StringUtils.isNotEmpty(args.getDebugColValue()) && "costobject".equals(args.getDebugColName())) {
			try {
				Long costobjectId = Long.valueOf(args.getDebugColValue());
				Map<Long, CalcResultObjectInfo> detailsMap = mainJoinSideCostObjectInfoMap.get(costobjectId);
				if (detailsMap != null && msgHander != null) {
					msgHander.dealInfoMsg("\r\n" + "CalcResultObjectInfo-" + detailsMap);
				}
			} catch (Exception ex) {
				logger.debug("差异分摊计算-long类型转换问题，不需要关注");
			}
		}
		
		// 生成并缓存成本对象的差异计算结果单
		long start = System.currentTimeMillis();
		// Bills are created only for cost objects that do not already have one in the context map.
		// The main/joint info passed in avoids a second lookup.
		int size = generateCostobjectDiffCalcResult(costobjectIds, mainJoinSideCostObjectInfoMap);
		logger.info("差异分摊-第{}层物料生成计算结果单数为{}，耗时为{}", level + 1, size, System.currentTimeMillis() - start);
		
		// The allocation standard map is loaded once and kept in the context, so later levels
		// reuse it.
		if (getContext().getDiffProAllocStdMap() == null) {
			getContext().setDiffProAllocStdMap(ProAllocStdHelper.getDiffProAllocStdMap(args.getOrgId(), args.getCostaccountId()));
		}
		
		// 获取成本对象的等价系数
		Map<String, BigDecimal> equivalentMap = ScaCalcHelper.getEquivalentMap(args.getOrgId(),
				args.getCostaccountId(), null, new ArrayList<>(costobjectIds), true);
		
		// Subelements are looked up by manufacturing org and material for the current materials
		// only. Left joins keep allocation rows that have no mapping, with a null subelement.
		DataSet costTypeMaterialSubElementDs = DiffCalcDataInputFactory.getCostTypeMaterialSubElementMap(args, curCalMatIds);
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			DataSetXLogUtil.logDataSet(costTypeMaterialSubElementDs, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("物料对应的子要素：", "DiffCalcAction_22", "macc-sca-algox"), msgHander);
		}
		// 关联物料的子要素
		curMatAllocDs = curMatAllocDs.leftJoin(costTypeMaterialSubElementDs).on("manuorg", "manuorg")
				.on("material", "material")
				.select(curMatAllocDs.getRowMeta().getFieldNames(), new String[] { "subelement" }).finish();
		curPurAllocDs = curPurAllocDs.leftJoin(costTypeMaterialSubElementDs).on("manuorg", "manuorg")
				.on("material", "material")
				.select(curPurAllocDs.getRowMeta().getFieldNames(), new String[] { "subelement" }).finish();
		
		// 获取上一期间的累计
		DataSet preDiffCalcResultDs = DiffCalcDataInputFactory.getPreDiffCalcResult(args, costobjectIds, curCalMatIds);
		// The previous period's totals are fetched for this level's cost objects and materials,
		// and later merged into the summed differences.
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			DataSetXLogUtil.logDataSet(preDiffCalcResultDs, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("差异分摊-上一期累计：", "DiffCalcAction_23", "macc-sca-algox"), msgHander);
		}
		// 物料基本单位
		DataSet materialBUnitDs = DiffCalcDataInputFactory.getMaterialDs(curCalMatIds);
		
		// All DataSets of this stage go into one session. Two outputs are registered: the summed
		// differences, and the allocation-bill save branch whose rows are ignored.
		JobSession session = AlgoX.createSession("DiffCalcAction-diffAlloc");
		DataSetX curMatAllocDsX = session.fromInput(new DataSetInput(curMatAllocDs));
		DataSetX costAjustDsX = session.fromInput(new DataSetInput(costAjustDs));
		DataSetX curPurAllocDsX = session.fromInput(new DataSetInput(curPurAllocDs));
		DataSetX materialBUnitDsX = session.fromInput(new DataSetInput(materialBUnitDs));
		DataSetX preDiffCalcResultDsX = session.fromInput(new DataSetInput(preDiffCalcResultDs));
		DataSetX curVouPurAllocDsX = session.fromInput(new DataSetInput(curVouPurAllocDs));
		// GroupGetOneDataFunction reduces each allocation id, entry id and cost object to one row.
		// The rows used to join adjustments are then free of detail duplicates, while the full
		// rows still feed the quantity sums.
		DataSetX curMatAllocNotHadDetailDsX = curMatAllocDsX.groupBy(new String[] { "matallocid", "matallocentryid", "costobject" }).reduceGroup(new GroupGetOneDataFunction());
		curMatAllocNotHadDetailDsX = curMatAllocNotHadDetailDsX.select(new String[] {
				"matallocid", "matallocentryid", "sourcebillentryid", "relacostobject",
				"material", "mversion", "auxpty", "keycol", "keycolid", "totalqty", "costcenter", "costobject", "manuorg",
				"qty", "standardcost", "standardamt", "subelement" });

		// DiffAllocStandcostDealFunction sums the allocation rows per material key and cost
		// object. The result is later merged in to supply qty, standardcost and standardamt.
		DataSetX matAllocQtyDsx = curMatAllocDsX.groupBy(new String[] {
				"material", "mversion", "auxpty", "keycol", "keycolid", "costobject" }).reduceGroup(new DiffAllocStandcostDealFunction(args));
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			matAllocQtyDsx = DataSetXLogUtil.logDataSetX(matAllocQtyDsx, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("材料耗用分配单对分项子要素进行汇总：", "DiffCalcAction_24", "macc-sca-algox"), msgHander);
		}
		// 关联产品的出库差异数据
		DataSetX curMatAllocDiffDsx = curMatAllocNotHadDetailDsX.join(costAjustDsX).on("sourcebillentryid", "bizbillentryid")
				.select(curMatAllocNotHadDetailDsX.getRowMeta().getFieldNames(), new String[] {
						"costadjustid", "adjuestbillno", "difftype",
						"costadjustentryid", "costadjustdetailId", "adjustamt", "costelement", "costsubelement", "curadjustamt" });
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			curMatAllocDiffDsx = DataSetXLogUtil.logDataSetX(curMatAllocDiffDsx, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("材料耗用分配单关联成本调整单数据：", "DiffCalcAction_25", "macc-sca-algox"), msgHander);
		}
		// 本期本月消耗分配
		DataSetX directMatAllocDiffDsx = curMatAllocDiffDsx.filter("relacostobject>0");
		DataSetX publicMatAllocDiffDsx = curMatAllocDiffDsx.filter("relacostobject=0");
		// 共耗分配 - 按材料分配单、差异明细、子要素分组进行分摊
		publicMatAllocDiffDsx = publicMatAllocDiffDsx
				.groupBy(new String[] { "matallocid", "costadjustdetailId", "costsubelement" })
				.reduceGroup(new DiffAllocPubMatAllocFunction(args));
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			publicMatAllocDiffDsx = DataSetXLogUtil.logDataSetX(publicMatAllocDiffDsx, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("材料耗用分配单共耗分配：", "DiffCalcAction_26", "macc-sca-algox"), msgHander);
		}
		// Direct and spread rows are unioned and narrowed to one shared column list so the
		// grouping below sees one schema.
		DataSetX matAllocDiffDsx = directMatAllocDiffDsx.union(publicMatAllocDiffDsx);
		matAllocDiffDsx = matAllocDiffDsx.select(
				new String[] { "matallocid", "material", "mversion", "auxpty", "keycol", "keycolid", "costcenter",
						"costobject", "manuorg", "subelement", "difftype", "costadjustid", "costelement",
						"costsubelement", "curadjustamt" });
		// Before amounts are summed, the adjustment bill ids are collected per material key, cost
		// object and difference type. They are attached to the allocation-bill rows by a left join
		// further down.
		DataSetX matDiffCostadjstDsx = matAllocDiffDsx.groupBy(new String[] { "material", "mversion", "auxpty", "keycol",
				"keycolid", "costobject", "difftype" }).reduceGroup(new DiffAllocCostAdustIdCollectFunction());

		// Current adjustment amounts are summed per material key, cost centre, cost object,
		// manufacturing org, subelement, difference type and element pair.
		matAllocDiffDsx = matAllocDiffDsx
				.groupBy(new String[] { "material", "mversion", "auxpty", "keycol", "keycolid", "costcenter",
						"costobject", "manuorg", "subelement", "difftype", "costelement", "costsubelement" })
				.sum("curadjustamt");
		// startadjustamt is added with zero so these rows share it with the in-process allocation
		// rows. After the merge, both start and current amounts are summed per key.
		matAllocDiffDsx = matAllocDiffDsx.addFields(new Field[] { new Field("startadjustamt", DataType.BigDecimalType) }, new Object[] { BigDecimal.ZERO });
		// 3、合并在产的差异分配单，汇总
		matAllocDiffDsx = DataSetXHelper.unionIfRowDiff(matAllocDiffDsx, curPurAllocDsX);
		matAllocDiffDsx = matAllocDiffDsx.groupBy(new String[] { "material", "mversion", "auxpty", "keycol", "keycolid",
				"costcenter", "costobject", "manuorg", "subelement", "difftype", "costelement", "costsubelement" }).sum("startadjustamt").sum("curadjustamt");

		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			matAllocDiffDsx = DataSetXLogUtil.logDataSetX(matAllocDiffDsx, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("按物料+成本对象+差异类型合并：", "DiffCalcAction_27", "macc-sca-algox"), msgHander);
		}
		// 按等价系数将差异分摊至在产和完工
		matAllocDiffDsx = matAllocDiffDsx
				.addFields(new Field[] { new Field("comadjustamt", DataType.BigDecimalType),
						new Field("endadjustamt", DataType.BigDecimalType) },
						new Object[] { BigDecimal.ZERO, BigDecimal.ZERO });
		// DiffAllocInCostCalcFunction receives the main/joint info, the cached allocation
		// standards and the equivalence factors, and writes comadjustamt and endadjustamt, which
		// were just added with zero.
		matAllocDiffDsx = matAllocDiffDsx.map(new DiffAllocInCostCalcFunction(args, mainJoinSideCostObjectInfoMap,
				getContext().getDiffProAllocStdMap(), equivalentMap, msgHander));
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			matAllocDiffDsx = DataSetXLogUtil.logDataSetX(matAllocDiffDsx, args.getDebugColName(),
					args.getDebugColValue(), ResManager.loadKDString("在产品计算后：", "DiffCalcAction_28", "macc-sca-algox"), msgHander);
		}
		
		// 主联产分摊
		// 初始化 关联产品Id和主联产分摊类型
		matAllocDiffDsx = matAllocDiffDsx.addFields(new Field[] { new Field("relacostobject", DataType.LongType), new Field("relaproducttype", DataType.StringType)},
				new Object[] { Long.valueOf(0L), " " });
		// The related cost object starts at 0 and the product type at a single space.
		// DiffAllocMainJoinAllocFunction then works on each material key, cost object and
		// difference type group and may set both.
		matAllocDiffDsx = matAllocDiffDsx.groupBy(new String[] {
				"material", "mversion", "auxpty", "keycol", "keycolid", "costobject", "difftype" }).reduceGroup(new DiffAllocMainJoinAllocFunction(args, mainJoinSideCostObjectInfoMap));
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			matAllocDiffDsx = DataSetXLogUtil.logDataSetX(matAllocDiffDsx, args.getDebugColName(),
					args.getDebugColValue(), ResManager.loadKDString("主联分摊后：", "DiffCalcAction_29", "macc-sca-algox"), msgHander);
		}
		// The allocation-bill branch keeps only its 14 columns and adds the ex* columns with zero,
		// so its rows line up with the current allocation bills, which carry only the ex* sums.
		DataSetX purAllocDiffDsx = matAllocDiffDsx.select(new String[] { "material", "mversion", "auxpty", "keycol",
				"keycolid", "costobject", "relacostobject", "difftype", "costelement", "costsubelement",
				"startadjustamt", "curadjustamt", "comadjustamt", "endadjustamt" });
		purAllocDiffDsx = purAllocDiffDsx.addFields(new Field[] {
				new Field("exendadjustamt", DataType.BigDecimalType),
				new Field("excomadjustamt", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO });
		// 本期差异分配单
		curVouPurAllocDsX = curVouPurAllocDsX.groupBy(new String[] { "material", "mversion", "auxpty", "keycol",
				"keycolid", "costobject", "relacostobject", "difftype", "costelement", "costsubelement" })
				.sum("exendadjustamt").sum("excomadjustamt");
		// Current allocation-bill rows are merged in and everything is summed per material key,
		// cost object, related cost object, difference type and element pair, giving one row per
		// future bill line.
		purAllocDiffDsx = DataSetXHelper.unionIfRowDiff(purAllocDiffDsx, curVouPurAllocDsX);
		purAllocDiffDsx = purAllocDiffDsx.groupBy(new String[] { "material", "mversion", "auxpty", "keycol",
				"keycolid", "costobject", "relacostobject", "difftype", "costelement", "costsubelement" })
				.sum("startadjustamt").sum("curadjustamt").sum("comadjustamt").sum("endadjustamt")
				.sum("exendadjustamt").sum("excomadjustamt");
		
		// 关联成本调整单的id
		purAllocDiffDsx = purAllocDiffDsx.leftJoin(matDiffCostadjstDsx)
				.on("material", "material")
				.on("mversion", "mversion")
				.on("auxpty", "auxpty")
				.on("keycol", "keycol")
				.on("costobject", "costobject")
				.on("difftype", "difftype")
				.select(purAllocDiffDsx.getRowMeta().getFieldNames(), new String[] { "costadjustids" });
		
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			purAllocDiffDsx = DataSetXLogUtil.logDataSetX(purAllocDiffDsx, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("差异分配单保存前数据：", "DiffCalcAction_30", "macc-sca-algox"), msgHander);
		}
		// DiffAllocBillSaveFunction handles each material, version and aux property group. Its
		// output goes to an IgnoreOutput below, so this branch takes part in the commit while its
		// rows are discarded.
		DataSetX saveMatAllocDiffDsx = purAllocDiffDsx.groupBy(new String[] { "material", "mversion", "auxpty" })
				.reduceGroup(new DiffAllocBillSaveFunction(args, mainJoinSideCostObjectInfoMap));
		
		// 5、差异汇总，汇总本期
		// 此处按本期发生。还有关联上期期末的差异汇总
		matAllocDiffDsx = matAllocDiffDsx
				.groupBy(new String[] { "material", "mversion", "auxpty", "keycol", "keycolid", "costobject", "relacostobject",
						"costelement", "costsubelement" }).reduceGroup(new DiffAllocDiffAmtSumFunction());
		// DiffAllocDiffAmtSumFunction turns the allocated amounts into the start, curr, comp, end
		// and total columns with suffix 2, per material key, cost object, related cost object and
		// element pair.
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			matAllocDiffDsx = DataSetXLogUtil.logDataSetX(matAllocDiffDsx, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("汇总差异(关联标准成本和基本单位，和上期的累计结转)1：", "DiffCalcAction_31", "macc-sca-algox"), msgHander);
		}
		// The previous period's totals are merged in, then qty and the standard cost columns are
		// added with zero so the quantity rows from matAllocQtyDsx can join the same sum.
		matAllocDiffDsx = DataSetXHelper.unionIfRowDiff(matAllocDiffDsx, preDiffCalcResultDsX);
		// 补充数量、标准成本、标准金额字段
		matAllocDiffDsx = matAllocDiffDsx
				.addFields(
						new Field[] { new Field("qty", DataType.BigDecimalType),
								new Field("standardcost", DataType.BigDecimalType),
								new Field("standardamt", DataType.BigDecimalType) },
						new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
		// 合入汇总的数量和标准成本
		matAllocDiffDsx = DataSetXHelper.unionIfRowDiff(matAllocDiffDsx, matAllocQtyDsx);
		// The final sum merges current, previous-period and quantity rows of the same key into one
		// row, so each row carries both the difference totals and the standard quantity and
		// amount.
		matAllocDiffDsx = matAllocDiffDsx
				.groupBy(new String[] { "material", "mversion", "auxpty", "keycol", "keycolid", "costobject", "relacostobject",
						"costelement", "costsubelement" })
				.sum("qty").sum("standardcost").sum("standardamt")
				.sum("startdiffqty2").sum("startmadediff2").sum("startmadeupamt2")
				.sum("startunjoindiffamt2").sum("startstdcostupamt2")
				.sum("startorddiff2").sum("startinvoicediff2").sum("startfeediff2")
				.sum("startotherdiff2").sum("startfalldiff2")

				.sum("currdiffqty2").sum("currmadediff2").sum("currmadeupamt2")
				.sum("currunjoindiffamt2").sum("currstdcostupamt2")
				.sum("currorddiff2").sum("currinvoicediff2").sum("currfeediff2")
				.sum("currotherdiff2").sum("currfalldiff2")

				.sum("compdiffqty2").sum("compmadediff2").sum("compmadeupamt2")
				.sum("compunjoindiffamt2").sum("compstdcostupamt2")
				.sum("comporddiff2").sum("compinvoicediff2").sum("compfeediff2")
				.sum("compotherdiff2").sum("compfalldiff2")

				.sum("enddiffqty2").sum("endmadediff2").sum("endmadeupamt2")
				.sum("endunjoindiffamt2").sum("endstdcostupamt2")
				.sum("endorddiff2").sum("endinvoicediff2").sum("endfeediff2")
				.sum("endotherdiff2").sum("endfalldiff2")
				
				.sum("totaldiffqty2").sum("totalmadediff2").sum("totalmadeupamt2")
				.sum("totalunjoindiffamt2").sum("totalstdcostupamt2")
				.sum("totalorddiff2").sum("totalinvoicediff2").sum("totalfeediff2")
				.sum("totalotherdiff2").sum("totalfalldiff2");
		
		// 关联基本单位
		matAllocDiffDsx = matAllocDiffDsx.leftJoin(materialBUnitDsX).on("material", "id")
				.select(matAllocDiffDsx.getRowMeta().getFieldNames(), new String[] { "baseunit" });
		// The base unit comes from a left join on material id, so rows for unknown materials keep
		// a null unit.
		if (StringUtils.isNotEmpty(args.getDebugColValue())) {
			matAllocDiffDsx = DataSetXLogUtil.logDataSetX(matAllocDiffDsx, args.getDebugColName(), args.getDebugColValue(),
					ResManager.loadKDString("汇总差异(关联标准成本和基本单位，和上期的累计结转)2：", "DiffCalcAction_32", "macc-sca-algox"), msgHander);
		}
		// Registering this output ties the differences branch into the commit together with the
		// ignored save branch.
		DataSetOutput resultSet = new DataSetOutput(matAllocDiffDsx.getRowMeta());
		matAllocDiffDsx.output(resultSet);

		// 差异分配单保存
		saveMatAllocDiffDsx.output(new IgnoreOutput());
		// The commit runs both branches, so the allocation bills are written here. A failure is
		// logged and rethrown before any sub-level entries are saved.
		try {
			start = System.currentTimeMillis();
			session.commit(20, TimeUnit.MINUTES);
			logger.info("差异转出比例计算耗时：{}", System.currentTimeMillis() - start);
		} catch (Exception e) {
			logger.error("差异转出比例计算出错：", e);
			throw e;
		}

		// 6、差异分摊结果按差异单据保存
		DataSet calcInDataSet = session.readDataSet(resultSet.getId());
		// Without summed rows nothing is saved into entryentity2, although the allocation bills
		// may already have been written during the commit.
		if (calcInDataSet.isEmpty()) {
			return;
		}
		start = System.currentTimeMillis();
		// Entries go to the bills of this level's cost objects, looked up through the context map
		// filled earlier in this method.
		long len = saveSubLevelDiffByBill(calcInDataSet, costobjectIds);
		logger.info("差异分摊-第{}层物料保存下阶差异记录数为{}，耗时为{}", level + 1, len, System.currentTimeMillis() - start);
	}
	
	/**
	 * 保存下阶成本差异处理
	 * @param resultDs	分摊结果
	 * @param costobjectIds 成本对象
	 * @return 保存处理记录数
	 */
	private long saveSubLevelDiffByBill(DataSet resultDs, Set<Long> costobjectIds) {
		// Appends one entryentity2 row per summed row to the bill of its cost object and saves the
		// loaded bills. The returned count is the number of appended rows.
		long insertSize = 0;
		// 分摊的结果按上阶产品的差异计算结果单的entryentity2新增
		Map<Long, Long> costobjectDiffCalcResultIdMap = getContext().getCostobjectDiffCalcResultIdMap();
		if (costobjectDiffCalcResultIdMap.isEmpty()) {
			return insertSize;
		}
		// 取成本对象对应的差异计算结果单ID
		List<Long> calcResultIds = new ArrayList<>(costobjectIds.size());
		// Only cost objects of this level that have a bill id are loaded, so rows of other cost
		// objects find no bill and are skipped.
		for (Long costObjectId : costobjectIds) {
			if (costobjectDiffCalcResultIdMap.containsKey(costObjectId)) {
				calcResultIds.add(costobjectDiffCalcResultIdMap.get(costObjectId));
			}
		}
		
		// The select list has five columns with suffix 2 for each difference field, then the four
		// current quantity and amount columns.
		StringBuilder selectFieldBd = new StringBuilder();
		selectFieldBd.append(
				"id,entryentity2.relacostobject2,entryentity2.element2,entryentity2.subelement2,entryentity2.material2,entryentity2.auxpty2,entryentity2.matversion2,entryentity2.keycol2,entryentity2.keycol2id,entryentity2.baseunit2,");
		for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
			// 加个2作为数字后缀名称
			String actField = field + "2";
			selectFieldBd.append("entryentity2.").append("start").append(actField).append(",");
			selectFieldBd.append("entryentity2.").append("curr").append(actField).append(",");
			selectFieldBd.append("entryentity2.").append("comp").append(actField).append(",");
			selectFieldBd.append("entryentity2.").append("end").append(actField).append(",");
			selectFieldBd.append("entryentity2.").append("total").append(actField).append(",");
		}
		selectFieldBd.append("entryentity2.currqty2,entryentity2.currstdcost2,entryentity2.curramt2,entryentity2.curractcostupamt2");
		// 查询成本对象对应的差异计算结果单
		DynamicObject[] dynobjArr = BusinessDataServiceHelper.load("sca_diffcalcresult", selectFieldBd.toString(), 
				new QFilter[] {new QFilter("id", "in", calcResultIds)});
		Map<Long, DynamicObject> dynMap = Maps.newHashMapWithExpectedSize(dynobjArr.length);
		for (DynamicObject dynobj : dynobjArr) {
			dynMap.put(dynobj.getLong("id"), dynobj);
		}
		
		for (Row row : resultDs) {
			Long costobjectId = row.getLong("costobject");
			// A cost object missing from the map gives a null bill id, so the lookup in dynMap
			// finds nothing and the row is skipped.
			DynamicObject dynObj = dynMap.get(costobjectDiffCalcResultIdMap.get(costobjectId));
			if (dynObj == null) {
				continue;
			}
			DynamicObjectCollection dynEntrys = dynObj.getDynamicObjectCollection("entryentity2");
			DynamicObject entry = dynEntrys.addNew();
			entry.set("relacostobject2", row.getLong("relacostobject"));
			entry.set("element2", row.getLong("costelement"));
			entry.set("subelement2", row.getLong("costsubelement"));
			entry.set("material2", row.getLong("material"));
			entry.set("auxpty2", row.getLong("auxpty"));
			entry.set("keycol2", row.getString("keycol"));
			entry.set("keycol2id", row.getLong("keycolid"));
			entry.set("matversion2", row.getLong("mversion"));
			entry.set("baseunit2", row.getLong("baseunit"));
			// curSumAmt adds up the current values of all difference fields for this row,
			// zero-filled by BigDecimalUtils.getBigDecimalOrZero.
			BigDecimal curSumAmt = BigDecimal.ZERO;
			for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
				// 加个2作为数字后缀名称
				String actField = field + "2";
				entry.set("start" + actField, BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("start" + actField)));
				BigDecimal curAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("curr" + actField));
				entry.set("curr" + actField, curAmt);
				curSumAmt = curAmt.add(curSumAmt);
				entry.set("comp" + actField, BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("comp" + actField)));
				entry.set("end" + actField, BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("end" + actField)));
				entry.set("total" + actField, BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("total" + actField)));
			}
			// 差异分摊时，已带出标准成本并关联好
			BigDecimal qty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("qty"));
			BigDecimal standardcost = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("standardcost"));
			BigDecimal standardamt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("standardamt"));
			entry.set("currqty2", qty);
			entry.set("currstdcost2", standardcost);
			entry.set("curramt2", standardamt);
			// Actual cost increase equals standard amount plus the summed current differences. For
			// example, standardamt 100 with current differences 3 and -1 gives 102.
			entry.set("curractcostupamt2", standardamt.add(curSumAmt));
			insertSize++;
		}
		SaveServiceHelper.save(dynobjArr);
		return insertSize;
	}
	
	/**
	 * 生成本期的差异计算结果单
	 * @param costobjectIds	成本对象
	 * @param mainJoinSideCostObjectInfoMap	主联产成本对象信息
	 * @return 新生成的差异计算结果单数
	 */
	private int generateCostobjectDiffCalcResult(Set<Long> costobjectIds, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap) {
		// The cost object set is copied so removing the ones that already have bills does not
		// change the caller's set.
		Set<Long> cbIds = Sets.newHashSetWithExpectedSize(10);
		cbIds.addAll(costobjectIds);
		// 已经存在记录
		Map<Long, Long> costobjectDiffCalcResultIdMap = getContext().getCostobjectDiffCalcResultIdMap();
		cbIds.removeAll(costobjectDiffCalcResultIdMap.keySet());
		DiffCalcDataArgs args = getContext().getInputArgs();
		// One timestamp is used for both the business date and the creation time of every bill
		// created in this call.
		Date curDate = new Date();
		if (cbIds.isEmpty()) {
			return 0;
		}
		// calResultDeal passes null, so the main/joint info is then fetched here, only for the
		// cost objects that still need a bill.
		if (mainJoinSideCostObjectInfoMap == null) {
			mainJoinSideCostObjectInfoMap = ScaCalcHelper.getMainJoinSideCalcResultInfo(args.getOrgId(), args.getCostaccountId(), args.getPeriodId(), args.getPrePeriodId(), cbIds, args.getStartDate(), args.getEndDate());
		}
		
		List<DynamicObject> diffCalcResultDyns = new ArrayList<>(10);
		for (Long costobjectId : cbIds) {
			// A bill is created only when the info map has an entry for the cost object that
			// contains the cost object itself. Other cost objects get no bill, and their rows are
			// skipped when entries are saved.
			if (!mainJoinSideCostObjectInfoMap.containsKey(costobjectId) || 
					!mainJoinSideCostObjectInfoMap.get(costobjectId).containsKey(costobjectId)) {
				continue;
			}
			CalcResultObjectInfo resultObjectInfo = mainJoinSideCostObjectInfoMap.get(costobjectId).get(costobjectId);
			// 生成差异计算结果单，并缓存对应的差异结果单
			Long dynId = ID.genLongId();
			// The id is cached before the save, so later lookups in the same run already see this
			// cost object as having a bill.
			costobjectDiffCalcResultIdMap.put(costobjectId, dynId);
			DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("sca_diffcalcresult");
			diffCalcResultDyns.add(dyo);
			dyo.set("id", dynId);
			// The bill number is a generated string id, not a coded number sequence.
			dyo.set("billno", ID.genStringId());
			dyo.set("org", args.getOrgId());
			dyo.set("costobject", costobjectId);
			dyo.set("currency", args.getCurrencyId());
			dyo.set("bizdate", curDate);
			dyo.set("period", args.getPeriodId());
			dyo.set("costaccount", args.getCostaccountId());
			dyo.set("costcenter", resultObjectInfo.getCostCenterId());
			dyo.set("bizstatus", resultObjectInfo.getBizStatus());
			dyo.set("calcreport", args.getCalcReportId());
			dyo.set("billstatus", "C");
			dyo.set("createtime", curDate);
			dyo.set("creator_id", RequestContext.get().getCurrUserId());
			
			dyo.set("entryproduct", resultObjectInfo.getMaterialId());
			// 期初数量
			dyo.set("startqtys", resultObjectInfo.getStartQty());
			// 本期数量
			dyo.set("currqtys", resultObjectInfo.getPlanQty());
			// 完工数量
			dyo.set("compqtys", resultObjectInfo.getFinishQty());
			// 期末数量
			dyo.set("endqtys", resultObjectInfo.getEndQty());
			
			// 累计数量=累计+完工
			dyo.set("totalqtys", resultObjectInfo.getTotalQty().add(resultObjectInfo.getFinishQty()));
		}
		
		if (!diffCalcResultDyns.isEmpty()) {
			SaveServiceHelper.save(diffCalcResultDyns.toArray(new DynamicObject[] {}));
			return diffCalcResultDyns.size();
		}
		return 0;
	}
	
	/**
	 * Collection stage for one level: records a task entry that lists the material numbers, pushes
	 * allocation data to costing and then updates progress and detail status.
	 */
	private void diffColl(int level, Set<Long> allMatIds, Set<Long> curCalMatIds, Set<String> curCalMatNumbers, List<List<Long>> curNestMatGroups, int progess) {
		String curItem = String.format(lvlShowMsg, level + 1)
				+ DiffReportItemEnum.getName(DiffReportItemEnum.DIFFCOLL.getValue());
		String infoMsg = String.format(ResManager.loadKDString("本层计算物料编码范围：%s", "DiffCalcAction_33", "macc-sca-algox"), curCalMatNumbers.toString());
		Tuple2<Integer, Long> tuple = getResultManager().getTaskRecorder().saveTaskRecordEntryRtEntryId(curItem,
				DiffReportItemEnum.DIFFCOLL.getValue(), "2", infoMsg);
		
		// 首层先归集全部物料的非生产领料，再归集本层物料
		long time = System.currentTimeMillis();
		// Only on the first level are the allocations of every material pushed first, with true
		// passed as the flag. The current level is then pushed with a first-level flag that is
		// true only when level is 0.
		if (level == 0) {
			CalServiceHelper.putAllMatAllocToCal(getContext().getInputArgs(), allMatIds, true);
			logger.info("非生产领料物料归集耗时：{}", System.currentTimeMillis() - time);
			time = System.currentTimeMillis();
		}
		CalServiceHelper.putCurrMatAllocToCal(getContext().getInputArgs(), curCalMatIds, curNestMatGroups, level == 0);
		logger.info(curItem + "差异归集耗时：{}", System.currentTimeMillis() - time);
		getResultManager().getTaskRecorder().upateTaskRecord(progess, "2");
		getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.DIFFCOLL.getValue(),
				"4", tuple.t1);
	}

	/**
	 * 清理上次计算数据
	 */
	private void clearData(DiffCalcDataArgs args, Set<Long> allmats) {
		// Clear stage: expires this period's result bills and allocation bills, then deletes the
		// costing adjustment bills of all materials, and marks the detail with status 4.
		String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.CLEARPREDATA.getValue());
		getResultManager().getTaskRecorder().saveTaskRecordEntry(curItem, DiffReportItemEnum.CLEARPREDATA.getValue(), "2");
		
		// 1、失效本期的差异计算结果单和差异分配单
		long time = System.currentTimeMillis();
		expireExistsCalcResult(args, "sca_diffcalcresult", "t_sca_diffcalcresult");
		expireExistsCalcResult(args, "sca_purchdiffalloc", "t_sca_purchdiffalloc");
		logger.info("失效差异分配单和差异计算结果单耗时：{}", System.currentTimeMillis() - time);
		
		// 2、删除存货核算的成本调整单
		time = System.currentTimeMillis();
		CalServiceHelper.deleteCalDiffBills(args, allmats);
		logger.info("删除存货核算的成本调整单数据耗时：{}", System.currentTimeMillis() - time);
		
		getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.CLEARPREDATA.getValue(),
				"4");
	}
	
	
	/**
	 * 失效本期已存在的单据：将组织改为999999
	 * @param args 计算参数
	 * @param metadataStr 单据标识
	 * @param tableStr 单据表名
	 */
	private void expireExistsCalcResult(DiffCalcDataArgs args, String metadataStr, String tableStr) {
		// Rows are selected by org, cost account and period from the args. For allocation bills
		// only rows whose voucher number is a single space are matched, so bills with a voucher
		// number stay in place.
		QFilter delfilter = new QFilter("org.id", "=", args.getOrgId());
		delfilter.and("costaccount.id", "=", args.getCostaccountId());
		delfilter.and("period.id", "=", args.getPeriodId());
		// 差异分配单仅处理不带凭证号的
		if ("sca_purchdiffalloc".equals(metadataStr)) {
			delfilter.and("vouchernum", "=", " ");
		}
		
		Set<Long> ids = Sets.newHashSet();
		// Only the id column is queried, so column 0 holds it. The try-with-resources closes the
		// DataSet even when reading fails.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "diffResult", metadataStr, "id",
				new QFilter[] { delfilter }, null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				ids.add(row.getLong(0));
			}
		}
		
		if (!ids.isEmpty()) {
			// Each parameter array holds the new org value and then the id, in the order of the
			// two placeholders in the update.
			List<Object[]> paramsList = new ArrayList<>(ids.size());
			for (Long id : ids) {
				// 组织改为999999，即失效
				SqlParameter[] params = new SqlParameter[2];
				params[0] = new SqlParameter("org", Types.BIGINT, 999999L);
				params[1] = new SqlParameter("id", Types.BIGINT, id);
				paramsList.add(params);
			}
			// The update runs directly on the given table in the cal route, one batch for all ids,
			// without loading the bills.
			DB.executeBatch(new DBRoute("cal"), String.format("update %s set forgid = ? where fid = ?", tableStr),
					paramsList);
		}
	}
	
	/**
	 * Returns the level's material ids plus every nested group that shares a material with them,
	 * and adds those groups to curNestMatGroups. For example, level {A, B} and groups [B, C] and
	 * [D, E] give {A, B, C} with one group added. Because the set grows as groups are added, a
	 * later group such as [C, F] is pulled in too. Groups are scanned only once, in list order.
	 */
	private Set<Long> getCurrMaterialIds(List<CalcMaterial> curCalcMat, List<List<Long>> nestMatGroups, List<List<Long>> curNestMatGroups) {
		// 1、放入当前物料
		Set<Long> lvlmats = Sets.newHashSetWithExpectedSize(10);
		for (CalcMaterial material : curCalcMat) {
			lvlmats.add(material.getMaterialId());
		}
		// 2、放入相同BOM分组的其他物料
		for (List<Long> nestGroup : nestMatGroups) {
			boolean isNeedAdd = false;
			for (Long matId : nestGroup) {
				if (lvlmats.contains(matId)) {
					isNeedAdd = true;
					break;
				}
			}
			if (isNeedAdd) {
				lvlmats.addAll(nestGroup);
				curNestMatGroups.add(nestGroup);
			}
		}
		return lvlmats;
	}
	
	/**
	 * 判断是否存在未通过项
	 * 存在未通过项=该任务明细存在校验明细
	 * @param inputArgs 计算参数
	 */
	private void isHasCheckDetail(DiffCalcDataArgs inputArgs, long itemId, String curItem) {
		// When the task entry has check details, a check report record is created and the run
		// stops with an exception. When there are none, nothing happens.
		if (isExistsCheckDetail(itemId)) {
			// 若存在则生成校验明细并抛错
			createCheckDetailDyn(inputArgs, itemId, curItem);
			throw new KDBizException(
					ResManager.loadKDString("计算过程中存在不通过项，请点击查看！", "DiffCalcAction_34", "macc-sca-algox"));
		}
	}
	
	private void createCheckDetailDyn(DiffCalcDataArgs inputArgs, long itemId, String curItem) {
		DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_checkreportdetail");
		
		// The record uses the task entry id as its own id, the same id that isExistsCheckDetail
		// looks up in the entry table.
		checkDetail.set("id", itemId);
		checkDetail.set("org", inputArgs.getOrgId());
		checkDetail.set("costaccount", inputArgs.getCostaccountId());
		checkDetail.set("period", inputArgs.getPeriodId());
		checkDetail.set("currency", inputArgs.getCurrencyId());
		checkDetail.set("item", String.format(
				ResManager.loadKDString("%s-存在计算不通过项", "DiffCalcAction_35", "macc-sca-algox"), curItem));
		checkDetail.set("calcdate", TimeServiceHelper.now());
		// The save passes the entity type from the metadata cache explicitly, along with the
		// single new record.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sca_checkreportdetail");
		SaveServiceHelper.save(mainEntityType, new DynamicObject[] { checkDetail });
	}
	
	private boolean isExistsCheckDetail(long taskDetailId) {
		int size = 0;
		// Counts entry rows whose FId equals the given task entry id. The count column is read
		// through toString and parsed as an int, and the DataSet is closed in finally.
		String strSql = "SELECT count(1) value FROM t_sca_ckreportdetailentry WHERE FId = " + taskDetailId;
		DataSet batSizeData = DB.queryDataSet("TaskRecordGetEntrySize", CommonUtils.getCalDBRouteKey(), strSql);
		try {
			if (batSizeData.hasNext()) {
				Row row = batSizeData.next();
				size = Integer.parseInt(row.get("value").toString());
			}
		} finally {
			if (batSizeData != null) {
				batSizeData.close();
			}
		}
		return size > 0;
	}
}

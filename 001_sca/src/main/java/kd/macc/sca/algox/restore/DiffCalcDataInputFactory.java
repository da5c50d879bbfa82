/*
 * Builds the platform DataSets and small lookup collections that the difference calculation reads
 * from cost-accounting entities: materials, cost adjustments, purchase-difference allocations,
 * finish and unabsorbed differences, cost records, material allocations, calculation results and
 * earlier difference results. Most queries filter on the organisation, cost account and period
 * taken from DiffCalcDataArgs, plus a set of material, cost-object or entry ids. Several methods
 * reshape the raw rows before returning them: they group and sum amounts, add CASE columns, or
 * cast columns through changFiledDataType, which chains removeFiled, addFileds and arraysToString
 * into one select string. splitLists cuts long id lists into chunks so the entry-id query in
 * getCurMatUseCollectData can run in batches whose results are unioned. The class keeps no shared
 * mutable state, so the methods can be called in any order.
 */
package kd.macc.sca.algox.restore;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;

/**
 * Holds only static members; callers use the methods directly and never create an instance.
 */
public class DiffCalcDataInputFactory {
    private static final Log logger = LogFactory.getLog(DiffCalcDataInputFactory.class);

    /**
     * Prefix for the algo key that each query passes to QueryServiceHelper.queryDataSet; some
     * methods spell out the same prefix by hand or use a fully qualified class-style key instead.
     */
    private static final String ALGOKEY_PRE = "DiffCalc-";

    /**
     * Returns "number/name" labels for the given material ids. The query sorts by number, but a
     * HashSet keeps no order, and two materials with the same number and name collapse into one
     * label. No matching rows gives an empty set.
     */
    public static Set<String> getMaterialInfo(Set<Long> lvlmats) {
        DataSet materialInfoDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getMaterialInfo", "bd_material",
                "number,name",
                new QFilter("id", "in", lvlmats).toArray(), "number");
        // 32 is only the starting capacity; the set grows as needed.
        Set<String> curCalMatNumbers = Sets.newHashSetWithExpectedSize(32);
        for (Row row : materialInfoDs) {
            curCalMatNumbers.add(row.getString("number") + "/" + row.getString("name"));
        }

        return curCalMatNumbers;
    }
    
    /**
     * Same "number/name" label as getMaterialInfo, keyed by material id, so a caller can find the
     * label for one specific material.
     */
    public static Map<Long,String> getMaterialInfoMap(Set<Long> lvlmats) {
        DataSet materialInfoDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getMaterialInfo", "bd_material",
                "id,number,name",
                new QFilter("id", "in", lvlmats).toArray(), "number");
        // Sized from the input id count because at most one row comes back per id.
        Map<Long,String> curCalMatNumbers = Maps.newHashMapWithExpectedSize(lvlmats.size());
        for (Row row : materialInfoDs) {
            curCalMatNumbers.put(row.getLong("id"),String.format("%s/%s", row.getString("number"), row.getString("name")));
        }

        return curCalMatNumbers;
    }
    
    /**
     * Base unit per material id, in no particular order because no sort field is given.
     */
    public static DataSet getMaterialDs(Set<Long> lvlmats) {
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getMaterialInfo", "bd_material", "id,baseunit",
                new QFilter("id", "in", lvlmats).toArray(), null);
    }

    /**
     * Collects the bill numbers of cost adjustments in this org, account and period that touch any
     * of the given materials and whose status is not 'C' and whose difference type is not 'B'. The
     * query yields one row per matching entry, so a bill with several matching materials repeats,
     * and the Set keeps it once. An empty result means no such bill was found.
     */
    public static Set<String> checkCostAdjustAudit(DiffCalcDataArgs args, Set<Long> calcedMat) {
        QFilter qfCostAdjust = new QFilter("calorg.id", "=", args.getOrgId());
        qfCostAdjust.and("costaccount.id", "=", args.getCostaccountId());
        qfCostAdjust.and("period.id", "=", args.getPeriodId());
        // These two conditions compare against char literals, while other methods in this class
        // pass the status as the String "C".
        qfCostAdjust.and("billstatus", "!=", 'C');// c已审核,b审核中
        qfCostAdjust.and("difftype", "!=", 'B');//B:入账差异 
        qfCostAdjust.and("entryentity.material.id", "in", calcedMat);
        // Same text that ALGOKEY_PRE + "loopCheckData" would give, written out in full.
        String algoKey = "DiffCalc-loopCheckData";
        DataSet resultDs = QueryServiceHelper.queryDataSet(algoKey, "cal_costadjust_subentity",
                "billno", qfCostAdjust.toArray(),
                null);
        Set<String> billNoSet = Sets.newHashSetWithExpectedSize(16);
        for (Row row : resultDs) {
            billNoSet.add(row.getString("billno"));
        }
        return billNoSet;
    }

    /**
     * Audited output bills whose book date lies in the period, with both the start and end dates
     * included, and whose entry cost object belongs to one of the given materials. Each entry
     * gives one row with its own qty, and header fields repeat on every row.
     */
    public static DataSet getTransOutMatFactDs(DiffCalcDataArgs args, Set<Long> calcedMat) {
        // 本期输出共用材料
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("billstatus", "=", "C");
        qFilter.and("bookdate", ">=", args.getStartDate());
        qFilter.and("bookdate", "<=", args.getEndDate());
        qFilter.and("entryentity.costobject.material.id", "in", calcedMat);
        String selectcoField = "id,org,costcenter,entryentity.costobject costobject,sourcebill,sourcebillentry, "
            + "entryentity.qty qty";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "TransOutMatCostObjects",
            "cad_factnedoutputbill", selectcoField, qFilter.toArray(), null);
    }

    /**
     * Current-period purchase-difference allocations of biztype "00" for cost objects of the given
     * products, summed per cost object, product, material, difftype, element and subelement into
     * "amount". costcenter is selected but is not a group key, so it does not reach the grouped
     * result.
     */
    public static DataSet getPurchDiffAllocElementInfo(DiffCalcDataArgs args, Set<Long> curMatIds) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("billstatus", "=", "C");

        qFilter.and("becostobject.material", "in", curMatIds);
        qFilter.and("biztype", "=", "00");
        // The positional parameter excludes entries with a null amount as well as those equal to
        // zero, so only amounts that change the total are summed.
        qFilter.and(QFilter.of("entryentity.amount is not null and entryentity.amount<>?", BigDecimal.ZERO));

        String selectFields = "becostobject.costcenter costcenter,becostobject costobject,"
            + "becostobject.material product,material,difftype,entryentity.element element,"
            + "entryentity.subelement subelement,"
            + "entryentity.amount adjamount";
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubMatUnAbsorbDiff", "sca_purchdiffalloc",
                selectFields, qFilter.toArray(), null);
        return ds.groupBy(new String[] {"costobject", "product", "material", "difftype", "element", "subelement"})
            .sum("adjamount", "amount").finish();
    }

    /**
     * Reads the previous period's biztype "01" allocations and sums them per full key into
     * startadjustamt, giving the opening adjustment for the current period.
     */
    public static DataSet getEndPurchDiffAllocDs(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        // 本期初采购差异分摊调整金额
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPrePeriodId());
        qFilter.and("billstatus", "=", "C");
        qFilter.and("material", "in", curMaterialIds);
        qFilter.and("biztype", "=", "01");
        // Requiring an entry id greater than 0 keeps only header rows that actually have an entry.
        qFilter.and("entryentity.id", ">", 0L);
        String selectFields = "becostobject.costcenter costcenter,becostobject costobject,"
            + (args.isEnableFactory() ? "becostobject.manuorg manuorg," : "0L manuorg,")
            + "becostobject.material product,material,version mversion,auxpty,keycol,keycolid,"
            + "difftype,entryentity.element costelement,entryentity.subelement costsubelement,"
            + "entryentity.amount adjamount";
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubMatUnAbsorbDiff", "sca_purchdiffalloc",
                selectFields, qFilter.toArray(), null);
        return ds.groupBy(new String[] {"costcenter", "costobject", "manuorg", "product", "material",
                "mversion", "auxpty", "keycol", "keycolid", "difftype", "costelement", "costsubelement"})
            .sum("adjamount", "startadjustamt").finish();
    }

    /**
     * Current-period allocations of every biztype, returned ungrouped. Here the main cost object
     * becomes costobject and the bearing cost object becomes relacostobject, which differs from
     * getPurchDiffAllocElementInfo.
     */
    public static DataSet getCurPurchDiffAllocDs(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        // 本期采购差异分摊调整金额
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("billstatus", "=", "C");
        qFilter.and("material", "in", curMaterialIds);
        qFilter.and("entryentity.id", ">", 0L);

        String selectFields = "material,version mversion,auxpty,keycol,keycolid,maincostobject costobject,"
            + "becostobject relacostobject,difftype,entryentity.element costelement,entryentity.subelement "
            + "costsubelement,entryentity.amount adjamount,biztype";

        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubMatUnAbsorbDiff", "sca_purchdiffalloc",
                selectFields, qFilter.toArray(), null);

        // Copies every existing column name so that select keeps all original columns and appends
        // the two derived ones.
        List<String> fieldNames = new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
        // Splits adjamount by biztype. A row with biztype '01' and adjamount 50 gets
        // exendadjustamt 50 and excomadjustamt 0; a row with '00' and 30 gets 0 and 30.
        fieldNames.add("case when biztype='01' then adjamount else 0 end exendadjustamt");
        fieldNames.add("case when biztype<>'01' then adjamount else 0 end excomadjustamt");

        return ds.select(fieldNames.toArray(new String[0]));
    }

    /**
     * Non-zero finish-difference entries for cost objects of the given materials, summed per cost
     * object, product, difftype, element and subelement. difftype is read from the entry here, not
     * from the header.
     */
    public static DataSet getFinishDiffElementInfo(DiffCalcDataArgs args, Set<Long> calMatIds) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("costobject.material", "in", calMatIds);
        qFilter.and(QFilter.of("entryentity.amount is not null and entryentity.amount<>?", BigDecimal.ZERO));

        String selectFields = "id,costobject,costobject.material product, entryentity.subelement subelement,"
            + "entryentity.element element, "
            + "entryentity.amount adjamount,entryentity.difftype difftype ";
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "FinishDiff", "sca_finishdiffbill", selectFields,
                qFilter.toArray(), null);
        return ds.groupBy(new String[] {"costobject", "product", "difftype", "element", "subelement"})
            .sum("adjamount", "amount").finish();
    }

    /**
     * Same grouping as getFinishDiffElementInfo, but over unabsorbed-difference bills, and
     * difftype is taken from the header.
     */
    public static DataSet getUnAbsorbDiffElementInfo(DiffCalcDataArgs args, Set<Long> calMatIds) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("costobject.material", "in", calMatIds);
        qFilter.and(QFilter.of("entryentity.amount is not null and entryentity.amount<>?", BigDecimal.ZERO));

        String selectFields = "id,costobject,costobject.material product,difftype,"
            + "entryentity.element element,"
            + "entryentity.subelement subelement,"
            + "entryentity.amount adjamount";

        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "UnAbsorbDiff", "sca_unabsorbdiff", selectFields,
                qFilter.toArray(), null);
        return ds.groupBy(new String[] {"costobject", "product", "difftype", "element", "subelement"})
            .sum("adjamount", "amount").finish();
    }

    /**
     * Looks up cost-record entries by their business bill entry ids. It filters only on cost
     * account, not on org or period, and appends the optional extension column from
     * getCostRecordbillExFileds.
     */
    public static DataSet getCalCostRecordInfoByBizEntryId(DiffCalcDataArgs args, Set<Long> costRecordEntryIds) {
        QFilter filter = new QFilter("entry.bizbillentryid", "in", costRecordEntryIds);
        filter.and("costaccount", "=", args.getCostaccountId());
        String selectField = "id,billnumber billno,billtype,storageorgunit,biztype,entry.id as entryid,"
                + "entry.seq seq,entry.bizbillentryid as srcbillentryid,entry.project project,entry.owner owner,"
                + "entry.ownertype ownertype,entry.invstatus invstatus,entry.invtype invtype,entry.location location,"
                + "entry.warehouse warehouse,entry.baseunit baseunit,entry.lot lot,entry.assist auxpty,"
                + "entry.mversion mversion,entry.material.masterid material,entry.configuredcode configuredcode,"
                + "entry.tracknumber tracknumber,entry.ecostcenter ecostcenter";
        // If the extension property is absent this appends a single space, so the select list ends
        // with whitespace instead of a dangling comma.
        selectField = selectField + getCostRecordbillExFileds();
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCalCostRecord", "cal_costrecord_subentity",
                selectField, filter.toArray(), null);
    }

    /**
     * Outbound ("OUT") cost records of the period for the given materials. The header, entry and
     * business-bill ids come back with h-prefixed item aliases, which keep them apart from item
     * columns of the same name in other datasets.
     */
    public static DataSet getCalCostRecordInfoByMaterialId(DiffCalcDataArgs args, Set<Long> materialIds) {
        QFilter qFilter = new QFilter("calorg", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("entry.material.id", "in", materialIds);
        qFilter.and("calbilltype", "=", "OUT");
        // 出库调整提取：出库调整id，出库单id，出库明细
        String selectFields = "id AS recordid,entry.id rentryid,"
            + "bizbillid AS bizbillid,entry.bizbillentryid AS bizbillentryid,"
            + "entry.assist hauxpty,entry.mversion hmversion,entry.material.masterid hmaterial,entry.baseunit baseunit";

        DataSet ds =
                QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCalCostRecord", "cal_costrecord_subentity",
                        selectFields, qFilter.toArray(), null);

        return ds;
    }

    /**
     * Reads the cost-record entity metadata on every call. If it declares property
     * "ynzy_costcenter", this returns ",entryName.ynzy_costcenter" when the property sits on an
     * entry, or ",ynzy_costcenter" when it sits on the header. Otherwise it returns " ".
     */
    private static String getCostRecordbillExFileds() {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        IDataEntityProperty property = entityType.findProperty("ynzy_costcenter");
        if (property == null) { // 没有扩展字段
            return " ";
        }
        IDataEntityType parentProp = property.getParent();
        // A property inside an entry needs the entry name in front of it in the query path; a
        // header property does not.
        boolean isEntryProp = parentProp instanceof EntryType;
        StringBuilder exFileds = new StringBuilder();
        exFileds.append(",");
        if (isEntryProp) {
            exFileds.append(parentProp.getName());
            exFileds.append('.');
        }
        exFileds.append(property.getName());
        return exFileds.toString();
    }

    /**
     * Purchase-adjustment cost adjustments (biztype B) whose difftype is not B, with one row per
     * sub-entry element whose sub_adjustamt is non-zero. Each QFilter in the array is combined
     * with AND.
     */
    public static DataSet getCostAdjustCollData(DiffCalcDataArgs args, Set<Long> materialIds) {
        QFilter billType = new QFilter("biztype", "=", "B");// B采购调整
        billType.and("difftype", "!=", "B");// B：入账差异

        QFilter orgId = new QFilter("calorg", "=", args.getOrgId());
        QFilter qfCostAccount = new QFilter("costaccount", "=", args.getCostaccountId());
        QFilter period = new QFilter("period", "=", args.getPeriodId());
        QFilter material = new QFilter("entryentity.material.id", "in", materialIds);
        QFilter subadjamt = new QFilter("entryentity.subentryentity.sub_adjustamt", "!=", BigDecimal.ZERO);

        String selectFields = "id costadjustid,billno adjuestbillno,difftype,"
            + "entryentity.id AS costadjustentryid,"
            + "entryentity.seq AS costadjustseq,entryentity.adjustamt AS adjustamt,"
            + "entryentity.invbillid AS invbillid,entryentity.invbillentryid AS invbillentryid,"
            + "entryentity.material.id AS material,"
            + "entryentity.mversion.id AS mversion,entryentity.assist.id AS auxpty,"
            + "entryentity.subentryentity.id AS costadjustdetailId,"
            + "entryentity.subentryentity.costelement.id AS costelement,"
            + "entryentity.subentryentity.costsubelement.id AS costsubelement,"
            + "entryentity.subentryentity.sub_adjustamt AS curadjustamt";

        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCostAdjustColl", "cal_costadjust_subentity",
                selectFields, new QFilter[] {qfCostAccount, billType, orgId, period, material, subadjamt }, null);
    }
    
    /**
     * 补跌价重算
     */
    public static DataSet getFallPrice(DiffCalcDataArgs args, Set<Long> materialIds) {
    	// Returns null, not an empty DataSet, when the form metadata for the extension bill is not
    	// deployed, so callers must check for null. Otherwise it reads audited reversal bills for
    	// the given materials and business bill types. It returns every column that
    	// getCostAdjustCollData returns, plus elementProp, subelementProp, bizbillid and
    	// bizbillentryid.
    	QFilter metaFilter = new QFilter("number", "=", "ynzy_cal_price_revbil_ext");
    	boolean exist = QueryServiceHelper.exists("bos_formmeta", metaFilter.toArray());
    	logger.info("跌价冲回单是否存在：{}",exist);
    	if(!exist) {
    		return null;
    	}
    	QFilter filter = new QFilter("org", "=", args.getOrgId());
    	filter.and("costaccount", "=", args.getCostaccountId());
    	// The period is reached through "periodid.id" on this entity, not through "period" as
    	// elsewhere in this class.
    	filter.and("periodid.id", "=", args.getPeriodId());
		filter.and("billstatus", "=", "C");
		// Fixed business bill type ids; only reversal lines linked to one of these two types are
		// read.
		Set<Long> bizBilltypes = new HashSet<>(16);
		bizBilltypes.add(1051649321084129280L);
		bizBilltypes.add(1055789466989421568L);
		filter.and("entry.ynzy_issueentry.ynzy_bizbilltype", "in", bizBilltypes);
		filter.and("entry.material", "in", materialIds);
		logger.info("跌价数据查询过滤条件：{}",filter.toString());
		
		// Columns that the reversal bill lacks are filled with constants: version and detail id
		// 0L, difftype 'C', and fixed element and sub-element ids with property '001'. This keeps
		// the layout aligned with cost-adjustment rows.
		String fallPriceField = "entry.material.id AS material,"//物料 ，冲回单分录子表
			+ "0L AS mversion,"	//物料版本 ，冲回单分录子表
			+ "entry.assist.id AS auxpty,"	//辅助属性，冲回单分录子表
			+ "0-entry.ynzy_issueentry.ynzy_issueamount AS adjustamt,"	//调整价  ，冲回单分录子表--取反（正数取负，负数取正）
			+ "id costadjustid,"	//成本调整id ，冲回单主表
			+ "billno adjuestbillno," //成本调整单号，冲回单主表
			+ "entry.ynzy_issueentry.ynzy_bizbillentryid AS costadjustentryid," //成本调整-子单据体,冲回单分录子表
			+ "entry.ynzy_issueentry.ynzy_bizbillentryseq AS costadjustseq,"	//成本调整行号 ，冲回单分录子表
			+ "'C' as difftype,"	//差异类型 ，冲回单分录子表
			+ "entry.ynzy_issueentry.ynzy_bizbillid AS invbillid," //库存调整单id ，冲回单分录子表
			+ "entry.ynzy_issueentry.ynzy_bizbillentryid AS invbillentryid," //库存调整:uuid=invbillid,冲回单分录子表
			+ "773126985240072192L AS costelement,"	//成本要素 ，冲回单分录子表--直接材料
			+ "773175233367685120L AS costsubelement,"	//成本子要素 ，冲回单分录子表--减值准备
			+ "'001' AS elementProp,"	//成本要素性质 ，冲回单分录子表--直接材料
			+ "'001' AS subelementProp,"	//成本子要素性质 ，冲回单分录子表--减值准备
			+ "0-entry.ynzy_issueentry.ynzy_issueamount AS curadjustamt,"	//本期成本调整金额，冲回单分录子表--取反（正数取负，负数取正）
			+ "0L costadjustdetailId,"	//成本调整-子要素分录id ，冲回单主表
			+ "entry.ynzy_issueentry.ynzy_bizbillid as bizbillid,"
			+ "entry.ynzy_issueentry.ynzy_bizbillentryid as bizbillentryid";	//出库单分录行
		DataSet fallPriceData = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getFallPrice", "cal_price_revbill", fallPriceField, filter.toArray(), null);
    	
		// Each call moves the cast column to the end. After the six calls, the other columns come
		// first, followed by costadjustentryid, invbillid, invbillentryid, bizbillid,
		// bizbillentryid and costadjustseq.
		fallPriceData = changFiledDataType(fallPriceData, "costadjustentryid",Long.class);
		fallPriceData = changFiledDataType(fallPriceData, "invbillid",Long.class);
		fallPriceData = changFiledDataType(fallPriceData, "invbillentryid",Long.class);
		fallPriceData = changFiledDataType(fallPriceData, "bizbillid",Long.class);
		fallPriceData = changFiledDataType(fallPriceData, "bizbillentryid",Long.class);
    	fallPriceData = changFiledDataType(fallPriceData, "costadjustseq",Integer.class);
		return fallPriceData;
    }

	/**
	 * Rewrites one column as a cast while keeping its name. For fields [a, b, c], name "b" and
	 * Long.class, it selects "a, c, cast(b as Long)as b". The class is used only for its simple
	 * name, which must be a type name that the dataset expression accepts.
	 */
	public static <T> DataSet changFiledDataType(DataSet dataSet, String filedName, Class<T> T) {
		dataSet = dataSet.select(arraysToString(addFileds(removeFiled(dataSet.getRowMeta().getFieldNames(), filedName),
				"cast(" + filedName + " as " + T.getSimpleName() + ")as " + filedName + "")));
		return dataSet;
	}
    
    
    /**
     * Arrays.toString gives "[a, b]" and the brackets are stripped, leaving the comma-separated
     * list that a single-string select expects. An empty array becomes "".
     */
    public static String arraysToString(String[] sourceFileds) {
		String arrayS = Arrays.toString(sourceFileds);
		return arrayS.substring(1, arrayS.length() - 1);
	}
	
	/**
	 * Returns a new array with source first and the added entries after it, in the given order.
	 */
	public static String[] addFileds(String[] source,String...addFiled) {
		return (String[]) (String[]) ArrayUtils.addAll(source, addFiled);
	}
	
	/**
	 * Drops every exact match of the names to remove and keeps the rest in their original order.
	 * For ["a","b","a"] with "a" removed, the result is ["b"]. Names that are not present change
	 * nothing.
	 */
	public static String[] removeFiled(String[] source,String...removeFileds) {
		
		Set<String> removeFiledSet  = new HashSet(removeFileds.length);
		for(String removeFiled : removeFileds) {
			removeFiledSet.add(removeFiled);
		}
		List<String> fileds = new ArrayList(source.length);
		for(String string : source) {
			if(!removeFiledSet.contains(string)) {
				fileds.add(string);
			}
		}
		
		return fileds.toArray(new String[fileds.size()]);
	}

    /**
     * Sub-element detail rows of allocated ("2") material allocations for app "sca" in this
     * period. A sub-element greater than 0 keeps only rows that have a sub-entry, and header and
     * entry values repeat on each sub-entry row.
     */
    public static DataSet getCurMatAllocData(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("appnum", "=", "sca");
        qFilter.and("allocstatus", "=", "2"); // 2 已分摊
        qFilter.and("material", "in", curMaterialIds);
        qFilter.and("entryentity.subentryentity.subelement", ">", 0L);

        String selectFields = "id matallocid,costobject relacostobject,matcollect matcollectid,material,matversion mversion,auxpty,"
            + "keycol,keycolid,useqty totalqty,entryentity.id matallocentryid,entryentity.costobejctentry.costcenter costcenter,"
            + "entryentity.costobejctentry costobject,"
            + (args.isEnableFactory() ? "entryentity.costobejctentry.manuorg manuorg," : "0L manuorg,")
            + "entryentity.qty qty,"
            + "entryentity.price standardcost,entryentity.amount standardamt,"
            + "entryentity.subentryentity.element entryelement,entryentity.subentryentity.subelement entrysubelement,"
            + "entryentity.subentryentity.standardcost substandardcost,"
            + "entryentity.subentryentity.standardamt substandardamt";

        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getMatAlloc", "sca_matalloc", selectFields,
                qFilter.toArray(), null);
    }

    /**
     * Pairs each manufacturing org with the sub-element assigned to each material under that org's
     * cost type.
     */
    public static DataSet getCostTypeMaterialSubElementMap(DiffCalcDataArgs args, Set<Long> curMaterialIds) {

        List<QFilter> qf = new ArrayList<>(10);
        qf.add(new QFilter("material", "in", curMaterialIds));
        // Cost types repeat when several orgs share one; the "in" filter needs each only once, and
        // the join below restores the per-org rows.
        qf.add(new QFilter("costtype", "in", args.getManuorgToCosttypeMap().values()));

        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "subelementMaterial", "cad_subelement_material",
            "costtype, subelement, material", qf.toArray(new QFilter[0]), null);

        // Builds an in-memory dataset of (manuorg, costtype) pairs from the args map so it can be
        // joined with the query result.
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("manuorg", DataType.LongType), new Field("costtype", DataType.LongType)});
        List<Object[]> array = new ArrayList(10);
        for (Map.Entry<Long, Long> entry : args.getManuorgToCosttypeMap().entrySet()) {
            array.add(new Object[] {entry.getKey(), entry.getValue()});
        }

        DataSet manuOrgCostTypeDs = Algo.create("dataset").createDataSet(array.iterator(), rowMeta);

        // An inner join on costtype, so an org whose cost type has no rows disappears, and a cost
        // type shared by several orgs yields one copy per org.
        manuOrgCostTypeDs = manuOrgCostTypeDs.join(resultDs).on("costtype", "costtype")
            .select(new String[] {"manuorg"}, new String[] {"costtype", "subelement", "material"}).finish();
        // 去除重复
        manuOrgCostTypeDs = manuOrgCostTypeDs.groupBy(new String[] {"manuorg", "costtype", "material"})
            .max("subelement").finish();
        return manuOrgCostTypeDs;
    }

    /**
     * The full sub-element to element mapping with no filter, so every cost element detail row is
     * returned.
     */
    public static DataSet getElementDs() {
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getProCostDataSetInfo", "cad_elementdetail",
                "subelement, element", null, null);
    }

    /**
     * Audited material-use collection entries in the period's book-date range for the given
     * materials, returning only the entry id and its source bill entry id.
     */
    public static DataSet getCurMatUseCollectData(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
        final String algoKey = "kd.macc.sca.algox.calc.function.DiffAllocDealFunction.getMatCol";
        final String selectFields =
            "entryentity.id AS matusecolectentryid,entryentity.sourcebillentryid AS sourcebillentryid";
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("bookdate", ">=", args.getStartDate());
        qFilter.and("bookdate", "<=", args.getEndDate());
        qFilter.and("billstatus", "=", 'C');
        qFilter.and("entryentity.material", "in", curMaterialIds);

        return QueryServiceHelper.queryDataSet(algoKey, "sca_matusecollect", selectFields, qFilter.toArray(), null);
    }

    /**
     * Same columns as the material overload, but matched on source bill entry ids. It returns
     * null, not an empty DataSet, for an empty list.
     */
    public static DataSet getCurMatUseCollectData(DiffCalcDataArgs args, List<Long> bizBillentryIds) {
        if(bizBillentryIds.isEmpty()) {
            return null;
        }
        // 250,000 ids become chunks of 100,000, 100,000 and 50,000, which run as three queries
        // joined by union.
        List<List<Long>> splitList = splitLists(bizBillentryIds, 100000);
        DataSet result = null;
        String algoKey = "kd.macc.sca.algox.calc.function.DiffAllocDealFunction.getMatCol";
        for(List<Long> list :splitList) {
            final String selectFields =
                "entryentity.id AS matusecolectentryid,entryentity.sourcebillentryid AS sourcebillentryid";
            QFilter qFilter = new QFilter("org", "=", args.getOrgId());
            qFilter.and("bookdate", ">=", args.getStartDate());
            qFilter.and("bookdate", "<=", args.getEndDate());
            qFilter.and("billstatus", "=", 'C');
            qFilter.and("entryentity.sourcebillentryid", "in", list);

            DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "sca_matusecollect",
                selectFields, qFilter.toArray(),
                null);
            // The first chunk becomes the result; each later chunk is unioned onto it, so the
            // chunks' row sets are combined.
            if(result == null) {
                result =ds;
            }else {
                result = result.union(ds);
            }
        }
        return result;
    }

    // 查询pre 计算结果
    public static DataSet getPreDiffCalcResult(DiffCalcDataArgs args, Set<Long> costobjectIds,
        Set<Long> materialIds) {
        // Previous-period difference results for the given cost objects and materials, taken from
        // the second entry. The accumulated amounts keep their "2" suffix in the aliases.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPrePeriodId());
        qFilter.and("costobject", "in", costobjectIds);
        qFilter.and("entryentity2.material2", "in", materialIds);

        String selectFields = "id,costobject,entryentity2.relacostobject2 relacostobject,"
            + "entryentity2.material2 material,entryentity2.auxpty2 auxpty,"
            + "entryentity2.matversion2 mversion,entryentity2.keycol2 keycol,entryentity2.keycol2id keycolid,"
            + "entryentity2.element2 costelement,entryentity2.subelement2 costsubelement,"
            + "entryentity2.totaldiffqty2 totaldiffqty2,entryentity2.totalmadediff2 totalmadediff2,"
            + "entryentity2.totalmadeupamt2 totalmadeupamt2,entryentity2.totalunjoindiffamt2 totalunjoindiffamt2,"
            + "entryentity2.totalstdcostupamt2 totalstdcostupamt2,entryentity2.totalorddiff2 totalorddiff2,"
            + "entryentity2.totalinvoicediff2 totalinvoicediff2,entryentity2.totalfeediff2 totalfeediff2,"
            + "entryentity2.totalotherdiff2 totalotherdiff2,entryentity2.totalfalldiff2 totalfalldiff2";

        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getPreDiffResult", "sca_diffcalcresult", selectFields,
                qFilter.toArray(), null);
    }

    /**
     * Calculation-result rows of one data type, excluding product type B. They are summed per cost
     * object, related object, element, material key and difftype. After grouping, the related
     * object falls back to the cost object and difftype codes are mapped to letters.
     */
    public static DataSet getCalcResultCompDs(DiffCalcDataArgs args, String dataType) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("entryentity.datatype", "=", dataType);
        qFilter.and("entryentity.producttype", "!=", "B");

        String decimalFields = "entryentity.pdstartqty startqty,entryentity.pdstartamount startamt, "
            + "entryentity.pdcurrqty currqty,entryentity.pdcurramount curramt, "
            + "entryentity.pdcompqty compqty,entryentity.pdcompanount compamt, "
            + "entryentity.pdendqty endqty,entryentity.pdendamount endamt, "
            + "entryentity.diff diff, "
            + "entryentity.stdqty totalqty,entryentity.stdamount totalamt";
        String selectFields = "costobject,entryentity.obj relacostobject,entryentity.difftype difftype,"
            + "entryentity.element element,entryentity.subelement subelement,"
            + "entryentity.material material,entryentity.matversion mversion,"
            + "entryentity.auxpty auxpty,entryentity.keycol keycol,entryentity.keycolid keycolid,"
            + decimalFields;

        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getFinishProInfo", "sca_calcresult",
                selectFields, qFilter.toArray(), null);
        // 分组合并
        resultDs = resultDs.groupBy(
            new String[] {"costobject", "relacostobject", "element",
                "subelement", "material", "mversion", "auxpty", "keycol",
                "keycolid", "difftype" })
            .sum("startqty").sum("startamt").sum("currqty").sum("curramt").sum(
                "compqty").sum("compamt").sum("endqty").sum("endamt")
            .sum("totalqty").sum("totalamt").sum("diff")
            .finish();
        List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
        // Removing the name and then adding an expression with the same alias replaces the column
        // in place of meaning but moves it to the end of the row.
        fieldNames.remove("difftype");
        fieldNames.remove("relacostobject");
        // A related object of 0 means none, so a row with relacostobject 0 and costobject 88 ends
        // with relacostobject 88.
        fieldNames.add("case when relacostobject>0 then relacostobject else costobject end relacostobject");
        // Maps 1 to P, 2 to Q, 3 to S and 4 to R; any other code passes through unchanged.
        fieldNames.add(
            "case when difftype='1' then 'P' when difftype='2' then 'Q' when difftype='3' then 'S' when difftype='4' then 'R' else difftype end As difftype");

        return resultDs.select(fieldNames.toArray(new String[0]));
    }

    /**
     * Summary rows of data types 98 and 99, returned ungrouped. Constant type '5', zero element
     * and subelement, empty keycol and 0 keycolid give the same key columns as the component rows.
     * Material, version and aux property come from the related object.
     */
    public static DataSet getCalcResultSumDs(DiffCalcDataArgs args) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("entryentity.datatype", "in", new String[] {"98", "99"});
        qFilter.and("entryentity.producttype", "!=", "B");

        String decimalFields = "entryentity.pdstartqty startqty,entryentity.pdstartamount startamt, "
            + "entryentity.pdcurrqty currqty,entryentity.pdcurramount curramt, "
            + "entryentity.pdcompqty compqty,entryentity.pdcompanount compamt, "
            + "entryentity.pdendqty endqty,entryentity.pdendamount endamt, "
            + "entryentity.stdqty totalqty,entryentity.stdamount totalamt";
        String selectFields =
            "'5' type,costobject,entryentity.obj relacostobject,0L element,0L subelement,"
                + "entryentity.obj.material material,entryentity.obj.bomversion mversion,"
                + "entryentity.obj.auxpty auxpty,'' keycol,0L keycolid,"
                + decimalFields;

        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getFinishProInfo", "sca_calcresult",
                selectFields, qFilter.toArray(), null);
        List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
        fieldNames.remove("relacostobject");
        fieldNames.add("case when relacostobject>0 then relacostobject else costobject end relacostobject");
        return resultDs.select(fieldNames.toArray(new String[0]));
    }

    /**
     * Unabsorbed entries of manufacturing type "1" with a sub-element, excluding product type B.
     * The material key columns are constants, so only cost object, related object, element and
     * sub-element separate the rows.
     */
    public static DataSet getCalcResultUnabsoubDs(DiffCalcDataArgs args) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("unabsorbentry.mfgsubelement", ">", 0L);
        qFilter.and("unabsorbentry.mfgtype", "=", "1");
        qFilter.and("unabsorbentry.mfgprotype", "!=", "B");

        String selectFields =
            "costobject,unabsorbentry.mfgobj relacostobject,unabsorbentry.mfgelement element,"
                + "unabsorbentry.mfgsubelement subelement,"
                + "0L material,0L mversion,0L auxpty,'' keycol,0L keycolid,"
                + "unabsorbentry.mfgpdendamt endunjoindiffamt,unabsorbentry.mfgpddiffamt compunjoindiffamt";

        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getFinishProInfo", "sca_calcresult",
                selectFields, qFilter.toArray(), null);
        List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
        fieldNames.remove("relacostobject");
        fieldNames.add("case when relacostobject>0 then relacostobject else costobject end relacostobject");
        return resultDs.select(fieldNames.toArray(new String[0]));
    }

    /**
     * Previous-period difference results whose first entry has type "1". The accumulated columns
     * lose their "1" suffix in the aliases.
     */
    public static DataSet getPreDiffCalcResultCompDs(DiffCalcDataArgs args) {
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPrePeriodId());
        qFilter.and("entryentity1.type1", "=", "1");

        String selectFields = "costobject,entryentity1.relacostobject1 relacostobject,entryentity1.element1 element,"
            + "entryentity1.subelement1 subelement,entryentity1.material1 material,"
            + "entryentity1.auxpty1 auxpty,entryentity1.matversion1 mversion,"
            + "entryentity1.keycol1 keycol,entryentity1.keycol1id keycolid,"
            // 本期累计分摊段
            + "entryentity1.totaldiffqty1 totaldiffqty,entryentity1.totalmadediff1 totalmadediff,"
            + "entryentity1.totalmadeupamt1 totalmadeupamt,entryentity1.totalunjoindiffamt1 totalunjoindiffamt,"
            + "entryentity1.totalstdcostupamt1 totalstdcostupamt,entryentity1.totalorddiff1 totalorddiff,"
            + "entryentity1.totalinvoicediff1 totalinvoicediff,entryentity1.totalfeediff1 totalfeediff,"
            + "entryentity1.totalfalldiff1 totalfalldiff,entryentity1.totalotherdiff1 totalotherdiff,"
            // 期末分摊段（返回数据写入为本期初）
            + "entryentity1.enddiffqty1 startdiffqty,entryentity1.endmadediff1 startmadediff,"
            + "entryentity1.endmadeupamt1 startmadeupamt,entryentity1.endunjoindiffamt1 startunjoindiffamt,"
            + "entryentity1.endstdcostupamt1 startstdcostupamt,entryentity1.endorddiff1 startorddiff,"
            + "entryentity1.endinvoicediff1 startinvoicediff,entryentity1.endfeediff1 startfeediff,"
            + "entryentity1.endfalldiff1 startfalldiff,entryentity1.endotherdiff1 startotherdiff";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getDiffCalcResult", "sca_diffcalcresult",
                selectFields, qFilter.toArray(), null);
    }

    // 计算结果报表--<计算结果表>明细表
    public static DataSet getDiffCalcResultSubDs(DiffCalcDataArgs args) {
        // Current-period detail entries of the difference result, each tagged with the
        // manufacturing org of its cost object, carrying the completion and end-of-period amounts.
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("entryentity2.id", ">", 0L);

        String selectFields = "costobject.manuorg manuorg,costobject,entryentity2.relacostobject2 relacostobject,"
            + "entryentity2.material2 material,entryentity2.auxpty2 auxpty,"
            + "entryentity2.matversion2 mversion,entryentity2.keycol2 keycol,entryentity2.keycol2id keycolid,"
            + "entryentity2.element2 costelement,entryentity2.subelement2 costsubelement,"
            // 差异量、差异额
            + "entryentity2.compdiffqty2 compdiffqty,"
            + "entryentity2.compmadediff2 compmadediff,entryentity2.compmadeupamt2 compmadeupamt,"
            + "entryentity2.compunjoindiffamt2 compunjoindiffamt,"
            + "entryentity2.compstdcostupamt2 compstdcostupamt,entryentity2.comporddiff2 comporddiff,"
            + "entryentity2.compinvoicediff2 compinvoicediff,entryentity2.compfeediff2 compfeediff,"
            + "entryentity2.compotherdiff2 compotherdiff,entryentity2.compfalldiff2 compfalldiff,"
            // 期末
            + "entryentity2.enddiffqty2 enddiffqty,entryentity2.endmadediff2 endmadediff,"
            + "entryentity2.endmadeupamt2 endmadeupamt,entryentity2.endunjoindiffamt2 endunjoindiffamt,"
            + "entryentity2.endstdcostupamt2 endstdcostupamt,entryentity2.endorddiff2 endorddiff,"
            + "entryentity2.endinvoicediff2 endinvoicediff,entryentity2.endfeediff2 endfeediff,"
            + "entryentity2.endotherdiff2 endotherdiff,entryentity2.endfalldiff2 endfalldiff";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getDiffCalcResult", "sca_diffcalcresult",
                selectFields, qFilter.toArray(), null);
    }

    /**
     * Cost-object attributes by id, with bomversion aliased as mversion to match the key column
     * used by the other datasets.
     */
    public static DataSet getCostobjectDs(List<Long> costobjectIds) {
        QFilter qFilter = new QFilter("id", "in", costobjectIds);
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getDiffCalcResult", "cad_costobject",
                "id,billno,material,bomversion mversion,auxpty,material.baseunit baseunit,configuredcode,tracknumber,projectnumber",
                qFilter.toArray(), null);
    }

    /**
     * Splits sourceList into consecutive chunks of at most groupSize items. groupSize must be
     * greater than 0. The chunk count is rounded up: 250,001 items in groups of 100,000 gives
     * (250,001 + 99,999) / 100,000 = 3. An empty list gives no chunks. Each chunk is a subList
     * view that shares its elements with sourceList.
     */
    public static List<List<Long>> splitLists(List<Long> sourceList, int groupSize) {
        final int length = sourceList.size();
        final int num = (length + groupSize - 1) / groupSize;
        final List<List<Long>> newList = new ArrayList<>(num);
        for (int i = 0; i < num; i++) {
            // 开始位置
            final int fromIndex = i * groupSize;
            // 结束位置
            final int toIndex = (i + 1) * groupSize < length ? (i + 1) * groupSize : length;
            newList.add(sourceList.subList(fromIndex, toIndex));
        }
        return newList;
    }
}

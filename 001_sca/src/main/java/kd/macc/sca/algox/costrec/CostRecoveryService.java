/*
 * costRecovery wraps calc with debug setup, error capture, the final task status and lock release.
 * calc runs the validity check, sets defaults, clears old data, can regenerate opening structures,
 * and then walks the material levels in list order. For each level, accountCalc builds rows per
 * cost account, transfer runs once for storage-org transfers and then for purchases between
 * accounting orgs, and save writes the reduction bills and next-period structures. Later levels
 * read the next-period structures that earlier levels saved. Each AlgoX session is committed and
 * read back before the next step.
 */
package kd.macc.sca.algox.costrec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateForPursFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateForTransInFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryFlagEquationFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryNotRecFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryPreConstrBillSaveFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryProMatAmtProcessFunction;
import kd.macc.sca.algox.costrec.function.CostRecoverySplitInvOrgQtyFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryStructMergeFunction;
import kd.macc.sca.algox.costrec.function.CostRecoverySubMatAmtProcessFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryTransCalcFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryTransStructFunction;
import kd.macc.sca.algox.costrec.input.CostRecBaseDataInputService;
import kd.macc.sca.algox.costrec.input.CostRecDataInputService;
import kd.macc.sca.algox.enums.FactCostReductItemEnum;
import kd.macc.sca.algox.utils.CostRecoveryHelper;
import kd.macc.sca.algox.utils.DataSetHelper;
import kd.macc.sca.algox.utils.DataSetXLogUtil;
import kd.macc.sca.algox.utils.FactCostReductTaskHelper;
import kd.macc.sca.algox.utils.IInfoMsgHandler;
import kd.macc.sca.algox.utils.MatLevelHelper;
import kd.macc.sca.algox.utils.ReductCheckHelper;
import kd.macc.sca.algox.utils.ScaDebugHelper;
import kd.macc.sca.algox.wip.CalcMutexHelper;

/**
 * 实际成本还原（标准成本应用）：按低阶码逐层，把产品的完工成本（成本计算结果，按完工入库组织拆分）
 * 连同期初半成品结构还原到下级物料；再按库存组织间调拨、核算组织间采购解方程把结构带到收货方；
 * 最后生成成本还原单、下期期初半成品结构。Steps and errors go to the task record; nothing is thrown.
 */
public class CostRecoveryService {

    private static final Log logger = LogFactory.getLog(CostRecoveryService.class);
    /**
     * Prefix for every AlgoX session name and query key used here.
     */
    private static final String ALGOKEY = "CostRecV1-";
    /**
     * Product identity columns, used to group rows per product and to build keys such as "10@1@0".
     */
    private static final String[] MAT_KEY = {"materialId", "materialVerId", "materialAuxPropId"};
    /**
     * Groups rows per accounting org, storage org and product for the not-reduce filter and the
     * bill save.
     */
    private static final String[] SAVE_KEY = {"calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId"};
    /**
     * Identifies one structure path of a product, which is how a receiver's path is matched with
     * the same path on the sender.
     */
    private static final String[] PATH_KEY = {"materialId", "materialVerId", "materialAuxPropId", "treepath", "subElementId", "isUnAbsorbd"};
    /**
     * Fixed column order of every level's row set; accountCalc projects onto it so rows from
     * different accounts can be unioned.
     */
    private static final String[] FIELDS = {"calOrgId", "invOrgId", "periodId", "level", "treepath", "materialId",
            "materialVerId", "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "elementId",
            "subElementId", "isUnAbsorbd", "subEntryType", "transOutOrgId", "salesCalOrgId", "isFlagEquation", "isLeaf",
            "preQty", "preAmount", "finQty", "finAmount", "preProQty", "proQty", "amountCoeff", "unitQty", "unitAmt",
            "actQtyForFinish", "actAmountForFinish", "actQtyForTrans", "actAmountForTrans", "actQtyForPurs",
            "actAmountForPurs", "transInQty", "transInAmt", "pursInQty", "pursInAmt", "proTransInQty", "proTransInAmt",
            "proPursInQty", "proPursInAmt", "proActQty", "proActAmt", "addPreQty", "actQty", "actAmount"};

    public void costRecovery(CostRecoveryParams crParams) {
        // Chooses the final task status in the finally block: "3" when calc threw, "4" otherwise.
        boolean isFail = false;
        try {
            String debug = ScaDebugHelper.getDebugKeyword("sca_costrecovery");
            // The debug keyword reads column=value; anything else leaves debug logging off.
            if (debug != null && debug.split("=").length > 1) {
                // For "materialId=100" the column is materialId and the value "100"; for "a=b=c"
                // only the first two parts are used.
                crParams.setDebugColName(debug.split("=")[0]);
                crParams.setDebugColValue(debug.split("=")[1]);
            }
            calc(crParams);
        } catch (Exception e) {
            logger.error(crParams.getCalcReportId() + ":成本还原出现错误", e);
            isFail = true;
            // The exception is written to the task record and not rethrown, so callers never see
            // it.
            FactCostReductTaskHelper.writeErroToTaskRecordEntry(crParams.getTaskRecordId(), e);
        } finally {
            // Runs on success and on failure alike, before the final status is written.
            CostRecoveryHelper.afterCalc(isFail, crParams, crParams.getCheckResultId());
            FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 100, isFail ? "3" : "4");
            // Same lock keys as taken by the wizard: the account, plus the production org if any.
            String lockKey = crParams.getCostAccountId() + (crParams.getManuOrgId() > 0L ? String.valueOf(crParams.getManuOrgId()) : "");
            CalcMutexHelper.releaseXMutex("reductcalc", lockKey.hashCode());
            // For the current period, the lock keyed by the bare account id is released as well.
            if ("Y".equals(crParams.getPeriodIsCurrent())) {
                CalcMutexHelper.releaseXMutex("reductcalc", crParams.getCostAccountId());
            }
        }
    }

    private void calc(CostRecoveryParams crParams) {
        // A failed check stops the run before anything is cleared or generated.
        if (!check(crParams)) {
            return;
        }
        CostRecoveryHelper.setDefaultElementId(crParams);
        DynamicObject[] accounts = CostRecoveryHelper.setCommonAttribute(crParams);
        // Old next-period structures and this period's bills are removed before new ones are
        // built.
        clear(crParams);
        if (crParams.isUsePreConstr()) {
            int seq = begin(crParams, FactCostReductItemEnum.RECALCREDUCTPARAM, null);
            // Regenerates the opening half-product structures when the parameters ask for it,
            // before levels are read.
            new BopHalfprdStructureEngine().genBopHalfprdStructure(crParams);
            end(crParams, FactCostReductItemEnum.RECALCREDUCTPARAM, seq, 1);
        }
        ScaInput input = new ScaInput();
        input.setCrParams(crParams);
        int seq = begin(crParams, FactCostReductItemEnum.GETMATLOWLEVEL, null);
        List<Set<Long>> levels = input.getMatLvlList();
        if (levels != null) {
            // Empty levels are dropped, so level numbers in step names count only levels that have
            // materials.
            levels.removeIf(Set::isEmpty);
        }
        // No levels means the step is marked failed ("3") with a message, and nothing is
        // calculated or saved.
        if (levels == null || levels.isEmpty()) {
            FactCostReductTaskHelper.upateTaskRecordEntryWithMsg(crParams.getTaskRecordId(),
                    FactCostReductItemEnum.GETMATLOWLEVEL.getValue(), seq,
                    ResManager.loadKDString("未获取到低阶码层级数据。", "CostRecoveryService_0", "macc-sca-algox"), 0L, "3");
            return;
        }
        end(crParams, FactCostReductItemEnum.GETMATLOWLEVEL, seq, 10);
        Map<Long, Long> orgAccounts = new HashMap<>(accounts.length);
        for (DynamicObject account : accounts) {
            // One account per accounting org; if two accounts share an org, the later one replaces
            // the earlier.
            orgAccounts.put(account.getLong("calorg.id"), account.getLong("id"));
        }
        Map<String, Set<Long>> notRecMats = new HashMap<>(16);
        Map<String, Set<Long>> notRecSubMats = new HashMap<>(16);
        // Fills the two not-reduce maps in place from the accounts' settings.
        CostRecoveryHelper.setUnRecoveryOrgMaterialIdSetting(logger, crParams, crParams.getCalcReportId(), accounts,
                notRecMats, notRecSubMats);
        // Sub-materials are matched inside tree paths as "@id@".
        Map<String, Set<String>> notRecSubPaths = new HashMap<>(notRecSubMats.size());
        // For example, sub-material 55 becomes "@55@", under the same key as in notRecSubMats.
        notRecSubMats.forEach((key, ids) -> notRecSubPaths.put(key,
                ids.stream().map(id -> "@" + id + "@").collect(Collectors.toSet())));
        // Every level but the last reports 57/(levels+1) as progress, and the last reports 10
        // more; with 3 levels that is 14 and then 24.
        int progress = 57 / (levels.size() + 1);
        for (int i = 0; i < levels.size(); i++) {
            Set<Long> materialIds = levels.get(i);
            // The level number is 1-based, so the first level reads "第1层物料" followed by the
            // reduction step's name.
            String item = String.format(ResManager.loadKDString("第%s层物料", "CostRecoveryService_1", "macc-sca-algox"), i + 1)
                    + FactCostReductItemEnum.getName(FactCostReductItemEnum.COSTREDUCT.getValue());
            // Opens a running ("2") sub-entry for the level with its material ids as the
            // parameter, and returns the seq used to close it.
            int lvlSeq = FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),
                    FactCostReductItemEnum.COSTREDUCT.getValue(), item, "2", materialIds.toString());
            // Debug output for this level is written under the level's sub-entry.
            IInfoMsgHandler imh = new DebugInfoMsgHandler(crParams.getTaskRecordId(), lvlSeq);
            DataSet rows = null;
            for (DynamicObject account : accounts) {
                DataSet ds = accountCalc(input, crParams, account, materialIds, i, imh);
                // The rows of all accounts are unioned into one set before transfers, because
                // transfers and purchases can cross accounts.
                rows = rows == null ? ds : DataSetHelper.union(rows, ds);
            }
            // Storage-org transfers run first, and the purchase pass then works on rows that
            // already hold them.
            rows = transfer(crParams, rows, materialIds, false, imh);
            rows = transfer(crParams, rows, materialIds, true, imh);
            save(crParams, rows, materialIds, orgAccounts, notRecMats, notRecSubPaths);
            // Reports progress for the level and marks its sub-entry finished ("4").
            FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), i == levels.size() - 1 ? progress + 10 : progress, "2");
            FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(),
                    FactCostReductItemEnum.COSTREDUCT.getValue(), lvlSeq, "4");
        }
    }

    /**
     * Opens a running ("2") task entry for the step and returns its seq, which end needs to close
     * the same entry.
     */
    private int begin(CostRecoveryParams crParams, FactCostReductItemEnum item, String param) {
        return FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(), item.getValue(),
                FactCostReductItemEnum.getName(item.getValue()), "2", param);
    }

    /**
     * Sets the overall progress and marks the step's entry finished ("4").
     */
    private void end(CostRecoveryParams crParams, FactCostReductItemEnum item, int seq, int progress) {
        FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), progress, "2");
        FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(), item.getValue(), seq, "4");
    }

    /**
     * 合法性检查：有未通过项时步骤失败，还原不再进行
     */
    private boolean check(CostRecoveryParams crParams) {
        int seq = begin(crParams, FactCostReductItemEnum.CALCTASKCHECK, null);
        // doCheck stores its not-passed count in crParams, which the next lines read.
        ReductCheckHelper.doCheck(CostRecoveryHelper.changeSomeValue(SerializationUtils.toJsonString(crParams)), crParams);
        FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), 10, "2", false);
        // Zero failures closes the step as finished; otherwise the report's failure message goes
        // on the step with status "3" and the report id.
        if (crParams.getCheckNoPassCount() == 0) {
            FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(),
                    FactCostReductItemEnum.CALCTASKCHECK.getValue(), seq, "4");
            return true;
        }
        String msg = ReductCheckHelper.getCostReductCalcReportEntryFailInfo(crParams.getCheckResultId()).get("notPassMsg");
        FactCostReductTaskHelper.upateTaskRecordEntryWithMsg(crParams.getTaskRecordId(),
                FactCostReductItemEnum.CALCTASKCHECK.getValue(), seq, msg, crParams.getCheckResultId(), "3");
        return false;
    }

    /**
     * Drops the next period's generated half-product structures (user-edited ones stay) and this
     * period's reduction bills of the related orgs and accounts.
     */
    private void clear(CostRecoveryParams crParams) {
        // Two rows drive the loop: CLEARPREDATA removes next-period structures filtered on prdorg,
        // and CLEARCURRDATA removes this period's bills filtered on manuorg.
        Object[][] targets = {{FactCostReductItemEnum.CLEARPREDATA, "prdorg.id", crParams.getNextPeriodId()},
                {FactCostReductItemEnum.CLEARCURRDATA, "manuorg.id", crParams.getPeriodId()}};
        for (Object[] target : targets) {
            FactCostReductItemEnum item = (FactCostReductItemEnum) target[0];
            int seq = begin(crParams, item, null);
            QFilter filter = new QFilter("org.id", "in", crParams.getRelationCalOrgIds());
            filter.and("costaccount.id", "in", crParams.getRelationCostAccountIds());
            // Production org 0 means every production org within the related orgs and accounts is
            // cleared.
            if (crParams.getManuOrgId() != 0L) {
                filter.and((String) target[1], "=", crParams.getManuOrgId());
            }
            filter.and("period.id", "=", target[2]);
            if (item == FactCostReductItemEnum.CLEARPREDATA) {
                DeleteServiceHelper.delete("sca_halfprdhide", new QFilter[]{filter});
                // Hidden structures are all deleted, but shown ones only when ismodify is false,
                // so user-edited structures survive.
                DeleteServiceHelper.delete("sca_halfprdstructure", new QFilter[]{filter, new QFilter("ismodify", "=", false)});
            } else {
                DeleteServiceHelper.delete("sca_costrecovry", new QFilter[]{filter});
            }
            end(crParams, item, seq, 10);
        }
    }

    /**
     * One account's rows of a level: its finished products (level 1), the structures of the
     * half-products they consumed and the products' own opening structures weighted by their
     * opening balance, calculated together by CostRecoveryCalculateFunction.
     */
    private DataSet accountCalc(CostRecDataInputService input, CostRecoveryParams crParams, DynamicObject account,
            Set<Long> materialIds, int level, IInfoMsgHandler imh) {
        Long accountId = account.getLong("id");
        Long orgId = account.getLong("calorg.id");
        String colName = crParams.getDebugColName();
        String colValue = crParams.getDebugColValue();
        // Rows with both quantity and amount zero carry nothing to reduce and are dropped.
        DataSet finish = input.buildFinishDataSet(orgId, accountId, materialIds, imh).filter("!(finishQty=0 and finishAmount=0)");
        // Selects rows of absorbed (A) material-type (001) sub-elements, the only rows that name a
        // consumed sub-material.
        String matCond = "isUnAbsorbd='A' and subElementType ='001'";
        // A product consuming itself is rework: its structure is this period's, the others' the
        // next period's one that the lower levels of this run have just saved.
        Set<Long> reworkIds = new HashSet<>(16);
        Set<Long> subIds = new HashSet<>(16);
        // For example, product 10 consuming 10 puts 10 in reworkIds, while product 10 consuming 20
        // puts 20 in subIds.
        for (Row row : finish.copy().filter(matCond).select("materialId,subMaterialId").distinct()) {
            Long subId = row.getLong("subMaterialId");
            (subId.equals(row.getLong("materialId")) ? reworkIds : subIds).add(subId);
        }
        // How much of each sub-material every product consumed per storage org; productQty is per
        // product, so it is taken as max rather than summed.
        DataSet consumed = finish.copy().filter(matCond).groupBy(new String[]{"invOrgId", "materialId", "materialVerId",
                "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "isUnAbsorbd"})
                .sum("finishQty").sum("finishAmount").max("productQty").finish();
        // Rework materials use this period's structure; other sub-materials use the next-period
        // structure that lower levels of this run have just saved.
        DataSet subPre = input.buildPreConstrDataSet(orgId, accountId, crParams.getNextPeriodId(), subIds)
                .union(input.buildPreConstrDataSet(orgId, accountId, crParams.getPeriodId(), reworkIds));
        // Attaches to each sub-material structure row the consuming product and what it consumed
        // as tmp* columns; rows with no consumer get nulls.
        subPre = subPre.leftJoin(consumed).on("invOrgId", "invOrgId").on("materialId", "subMaterialId")
                .on("materialVerId", "subMertialVerId").on("materialAuxPropId", "subMerialAuxPropId")
                .select(subPre.getRowMeta().getFieldNames(), new String[]{"finishQty as tmpQty", "finishAmount as tmpAmount",
                        "materialId as tmpMaterialId", "materialVerId as tmpMaterialVerId",
                        "materialAuxPropId as tmpMaterialAuxPropId", "productQty as tmpProductQty"}).finish();
        // The products' own opening structures for this period.
        DataSet proPre = input.buildPreConstrDataSet(orgId, accountId, crParams.getPeriodId(), materialIds);
        // Adds each product's opening balance quantity as preProQty and amount as balanceAmount;
        // the ProMatAmt function weighs the structure by them.
        proPre = proPre.leftJoin(input.buildBalanceDataSet(orgId, accountId, materialIds)).on("invOrgId", "invOrgId")
                .on("materialId", "materialId").on("materialVerId", "materialVerId").on("materialAuxPropId", "materialAuxPropId")
                .select(proPre.getRowMeta().getFieldNames(), new String[]{"qty as preProQty", "amount as balanceAmount"}).finish();
        // Finished rows are level 1 with path "product@sub-material" (material elements) or "product@0".
        finish = finish.select("invOrgId,1 as level,case when subElementType ='001' then concat(cast(materialId as String),'@',"
                + "cast(subMaterialId as String)) else concat(cast(materialId as String),'@0') end as treepath,materialId,"
                + "materialVerId,materialAuxPropId,subMaterialId,subMertialVerId,subMerialAuxPropId,elementId,subElementId,"
                + "isUnAbsorbd,0.00 as preQty,0.00 as preAmount,0.00 as amountCoeff,finishQty as finQty,"
                + "finishAmount as finAmount,0.00 as preProQty,productQty as proQty");
        // The finished rows' columns, which the two structure sets are projected onto so the union
        // lines up.
        String[] names = finish.getRowMeta().getFieldNames();

        // The session name holds account and level, giving each account and level its own job.
        JobSession session = AlgoX.createSession(ALGOKEY + "Lvl-" + accountId + "-" + level);
        DataSetX subX = zeros(session.fromInput(new DataSetInput(subPre)), "finQty", "finAmount");
        // Groups sub-material structures per consuming product and sub-material so the function
        // can turn the consumed amounts into structure rows.
        subX = subX.groupBy(new String[]{"invOrgId", "tmpMaterialId", "tmpMaterialVerId", "tmpMaterialAuxPropId",
                "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoverySubMatAmtProcessFunction(subX.getRowMeta(), crParams));
        subX = zeros(subX, "preQty", "preAmount", "preProQty", "proQty");
        // Tells CostRecoveryProMatAmtProcessFunction which columns hold the product quantity and
        // amount, the unit quantity and coefficient, and where to write the resulting opening
        // quantity and amount.
        Map<String, String> fieldKey = new HashMap<>(8);
        fieldKey.put("proQtyKey", "preProQty");
        fieldKey.put("proAmtKey", "balanceAmount");
        fieldKey.put("unitQtyKey", "qty");
        fieldKey.put("unitAmountCoeffKey", "amountCoeff");
        fieldKey.put("saveQtyKey", "preQty");
        fieldKey.put("saveAmtKey", "preAmount");
        DataSetX proX = zeros(session.fromInput(new DataSetInput(proPre)), "preQty", "preAmount");
        proX = proX.groupBy(new String[]{"invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryProMatAmtProcessFunction(proX.getRowMeta(), crParams, fieldKey));
        proX = zeros(proX, "finQty", "finAmount", "proQty");
        // Finished rows, product opening structures and sub-material structures together form one
        // level's input.
        DataSetX rowsX = session.fromInput(new DataSetInput(finish)).union(proX.select(names)).union(subX.select(names));
        rowsX = DataSetXLogUtil.logDataSetX(rowsX, colName, colValue, "CostRecV1-rows:", imh);
        // Product quantities are per product, so they are taken once (max), not summed per row.
        DataSetX productQty = rowsX.groupBy(new String[]{"invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .max("preProQty").max("proQty");
        // The product quantities are dropped before summing by full path, so they are not
        // multiplied by the number of rows, and are joined back next.
        rowsX = rowsX.removeFields(new String[]{"preProQty", "proQty"}).groupBy(new String[]{"invOrgId", "level", "treepath",
                "materialId", "materialVerId", "materialAuxPropId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId",
                "elementId", "subElementId", "isUnAbsorbd"}).sum("preQty").sum("preAmount").max("amountCoeff")
                .sum("finQty").sum("finAmount");
        rowsX = rowsX.leftJoin(productQty).on("invOrgId", "invOrgId").on("materialId", "materialId")
                .on("materialVerId", "materialVerId").on("materialAuxPropId", "materialAuxPropId")
                .select(rowsX.getRowMeta().getFieldNames(), new String[]{"preProQty", "proQty"});
        // Adds zeroed columns that CostRecoveryCalculateFunction fills for each product.
        rowsX = zeros(rowsX, "unitQty", "unitAmt", "actQtyForFinish", "actAmountForFinish", "actQtyForTrans",
                "actAmountForTrans", "actQtyForPurs", "actAmountForPurs", "transInQty", "transInAmt", "proActAmt", "proActQty");
        rowsX = rowsX.groupBy(new String[]{"invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(new CostRecoveryCalculateFunction(rowsX.getRowMeta(), crParams));
        // Zeroed columns for the transfer and purchase steps and for the final totals.
        rowsX = zeros(rowsX, "pursInQty", "pursInAmt", "proTransInQty", "proTransInAmt", "proPursInQty", "proPursInAmt",
                "addPreQty", "actQty", "actAmount");
        // Every row here is a main row: subEntryType 0, which transfer relies on, no sender or
        // seller org (0), and isFlagEquation and isLeaf set to 1.
        rowsX = rowsX.addFields(new Field[]{new Field("calOrgId", DataType.LongType), new Field("periodId", DataType.LongType),
                new Field("transOutOrgId", DataType.LongType), new Field("salesCalOrgId", DataType.LongType),
                new Field("subEntryType", DataType.IntegerType), new Field("isFlagEquation", DataType.IntegerType),
                new Field("isLeaf", DataType.IntegerType)}, new Object[]{orgId, crParams.getPeriodId(), 0L, 0L, 0, 1, 1});
        // Projecting onto FIELDS gives every account's result the same column order for the union
        // in calc.
        return run(session, rowsX.select(FIELDS));
    }

    /**
     * Carries the structures of this level's products along transfers between storage orgs
     * (isPurIns false, org key invOrgId) or purchases between accounting orgs (true, calOrgId).
     * Each receiver's unit quantity and amount coefficient per tree path solve one linear system
     * (CostRecoveryTransCalcFunction); the transferred-in part of every path is the sender's
     * solved value times what was moved, then CostRecoveryCalculateFor* adds it to the row.
     */
    private DataSet transfer(CostRecoveryParams crParams, DataSet rows, Set<Long> materialIds, boolean isPurIns,
            IInfoMsgHandler imh) {
        Map<String, Map<Long, BigDecimal[]>> outToIn = new HashMap<>(16);
        Map<String, Map<Long, BigDecimal[]>> inFromOut = new HashMap<>(16);
        Map<String, Set<Long>> outToInOrgs = new HashMap<>(16);
        // The maps stay empty for transfers unless reducing by org and production org, and then
        // nothing is carried in.
        readTransfers(crParams, materialIds, isPurIns, outToIn, inFromOut, outToInOrgs);
        // Detail rows from earlier passes pass through unchanged and are unioned back at the end.
        DataSet others = rows.copy().filter("subEntryType <> 0");
        String orgKey = isPurIns ? "calOrgId" : "invOrgId";
        // Transfers stay inside one accounting org, so calOrgId is part of the group; purchases
        // cross accounting orgs, so it is not.
        String[] groupKey = isPurIns ? PATH_KEY : concat(new String[]{"calOrgId"}, PATH_KEY);
        String[] matKey = isPurIns ? MAT_KEY : concat(new String[]{"calOrgId"}, MAT_KEY);

        JobSession session = AlgoX.createSession(ALGOKEY + (isPurIns ? "purs" : "trans"));
        DataSetX mainX = session.fromInput(new DataSetInput(rows.filter("subEntryType = 0")));
        RowMeta meta = mainX.getRowMeta();
        // Builds, per sender product, copies of its structure for each receiver it shipped to.
        DataSetX copiesX = mainX.groupBy(matKey).reduceGroup(new CostRecoveryTransStructFunction(meta, outToIn, isPurIns));
        // Merges per product the structures of the sender orgs each receiver got goods from, for
        // the equations solved next.
        DataSetX solvedX = mainX.groupBy(matKey).reduceGroup(new CostRecoveryStructMergeFunction(meta, outToInOrgs, isPurIns));
        solvedX = solvedX.groupBy(concat(new String[]{"calOrgId", "invOrgId"}, MAT_KEY))
                .reduceGroup(new CostRecoveryFlagEquationFunction(meta, isPurIns));
        // Solves each path's unit quantity and amount coefficient using what each receiver got
        // from its senders.
        solvedX = solvedX.groupBy(groupKey).reduceGroup(new CostRecoveryTransCalcFunction(meta, inFromOut, isPurIns));
        // The copies output is registered before run commits, so one commit produces both the
        // copies and the solved rows.
        DataSetOutput copiesOut = new DataSetOutput(meta);
        copiesX.output(copiesOut);
        DataSet solved = run(session, solvedX);
        List<Object[]> result = moveIn(meta, session.readDataSet(copiesOut.getId()), solved, isPurIns);

        JobSession calcSession = AlgoX.createSession(ALGOKEY + (isPurIns ? "purs-calc" : "trans-calc"));
        // moveIn's rows are turned back into a DataSet with the same columns for the second
        // session.
        DataSetX calcX = calcSession.fromInput(new DataSetInput(Algo.create(ALGOKEY).createDataSet(result.iterator(), meta)));
        calcX = calcX.groupBy(new String[]{"calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId"})
                .reduceGroup(isPurIns ? new CostRecoveryCalculateForPursFunction(meta, crParams)
                        : new CostRecoveryCalculateForTransInFunction(meta, crParams));
        calcX = DataSetXLogUtil.logDataSetX(calcX, crParams.getDebugColName(), crParams.getDebugColValue(),
                "CostRecV1-" + orgKey + ":", imh);
        // New main and detail rows plus the earlier detail rows make up the level's rows for the
        // next pass or save.
        return DataSetHelper.union(run(calcSession, calcX), others);
    }

    /**
     * Turns the structure copies into the receivers' detail lines (sub entry type 1/2 per path,
     * 11/22 per product and sender) and adds what they bring to the receivers' main rows.
     */
    private List<Object[]> moveIn(RowMeta meta, DataSet copies, DataSet solved, boolean isPurIns) {
        // Column positions used below: 0 calOrg, 1 invOrg, 2 transOutOrg, 3 salesCalOrg, 4
        // unitQty, 5 amountCoeff, 6 subEntryType, 7 and 8 the path's in-quantity and in-amount, 9
        // and 10 the product's in-quantity and in-amount.
        int[] idx = Arrays.stream(new String[]{"calOrgId", "invOrgId", "transOutOrgId", "salesCalOrgId", "unitQty",
                "amountCoeff", "subEntryType", isPurIns ? "pursInQty" : "transInQty", isPurIns ? "pursInAmt" : "transInAmt",
                isPurIns ? "proPursInQty" : "proTransInQty", isPurIns ? "proPursInAmt" : "proTransInAmt"})
                .mapToInt(meta::getFieldIndex).toArray();
        List<Object[]> mains = rows(solved);
        Map<String, Object[]> byPath = new HashMap<>(mains.size());
        Map<String, Object[]> byOrgPath = new HashMap<>(mains.size());
        for (Object[] row : mains) {
            // byPath is keyed calOrg@invOrg@path; byOrgPath drops the store, so of several stores
            // of one accounting org the last row read wins.
            byPath.put(row[idx[0]] + "@" + row[idx[1]] + "@" + pathKey(meta, row), row);
            byOrgPath.put(row[idx[0]] + "@" + pathKey(meta, row), row);
        }
        // The main arrays themselves go into the result, so the additions made to them below show
        // up in it.
        List<Object[]> result = new ArrayList<>(mains);
        Map<String, Object[]> productLines = new LinkedHashMap<>(16);
        for (Object[] copy : rows(copies)) {
            // The sender is the same storage org's other side (transfer) or the selling accounting org (purchase).
            String sender = isPurIns ? copy[idx[3]] + "@" + copy[idx[1]] : copy[idx[0]] + "@" + copy[idx[2]];
            Object[] senderRow = byPath.get(sender + "@" + pathKey(meta, copy));
            // Quantity moved times the sender's unit quantity: moving 10 with unitQty 0.5 brings
            // 5; with no sender row the path brings 0.
            BigDecimal qty = senderRow == null ? BigDecimal.ZERO : dec(copy[idx[9]]).multiply(dec(senderRow[idx[4]]));
            BigDecimal amt = senderRow == null ? BigDecimal.ZERO : dec(copy[idx[10]]).multiply(dec(senderRow[idx[5]]));
            // Results are kept at 10 decimal places, rounded half up.
            qty = qty.setScale(10, RoundingMode.HALF_UP);
            amt = amt.setScale(10, RoundingMode.HALF_UP);
            // A purchase copy carries a seller's store: it takes the store of the buyer's row of its path.
            Object[] main = isPurIns ? byOrgPath.get(copy[idx[0]] + "@" + pathKey(meta, copy))
                    : byPath.get(copy[idx[0]] + "@" + copy[idx[1]] + "@" + pathKey(meta, copy));
            if (isPurIns && main != null) {
                // The copy is changed before it is cloned, so both its path line and its product
                // line carry the buyer's store.
                copy[idx[1]] = main[idx[1]];
            }
            Object[] line = copy.clone();
            // Path detail lines are typed 1 for transfers and 2 for purchases.
            line[idx[6]] = isPurIns ? 2 : 1;
            line[idx[7]] = qty;
            line[idx[8]] = amt;
            result.add(line);
            if (main != null) {
                // The receiver's main row accumulates every sender's contribution to the same
                // path.
                main[idx[7]] = dec(main[idx[7]]).add(qty);
                main[idx[8]] = dec(main[idx[8]]).add(amt);
            }
            Object[] product = copy.clone();
            product[idx[6]] = isPurIns ? 22 : 11;
            // putIfAbsent keeps one product line per receiver, sender and product, so a sender's
            // moved quantity counts once even though it is copied for every path.
            productLines.putIfAbsent(copy[idx[0]] + "@" + copy[idx[1]] + "@" + sender + "@" + matKey(meta, copy), product);
        }
        // What each receiver got of the product in all, for the unit values of its main rows.
        Map<String, BigDecimal[]> received = new HashMap<>(16);
        for (Object[] product : productLines.values()) {
            // What each receiver got of a product from all senders; two senders moving 4 and 6
            // give 10.
            BigDecimal[] sum = received.computeIfAbsent(product[idx[0]] + "@" + product[idx[1]] + "@" + matKey(meta, product),
                    k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            sum[0] = sum[0].add(dec(product[idx[9]]));
            sum[1] = sum[1].add(dec(product[idx[10]]));
            result.add(product);
        }
        for (Object[] row : mains) {
            BigDecimal[] sum = received.get(row[idx[0]] + "@" + row[idx[1]] + "@" + matKey(meta, row));
            if (sum != null) {
                // These totals replace, rather than add to, the product in-values of the
                // receiver's main rows.
                row[idx[9]] = sum[0];
                row[idx[10]] = sum[1];
            }
        }
        return result;
    }

    /**
     * Receipts of this level's products whose issue is on the other side of the same business
     * entry: different storage orgs of one accounting org are transfers, different accounting
     * orgs are purchases. Transfers only count when reducing by org and production org.
     */
    private void readTransfers(CostRecoveryParams crParams, Set<Long> materialIds, boolean isPurIns,
            Map<String, Map<Long, BigDecimal[]>> outToIn, Map<String, Map<Long, BigDecimal[]>> inFromOut,
            Map<String, Set<Long>> outToInOrgs) {
        // Transfers between storage orgs count only when reducing by org and production org;
        // purchases always count.
        if (!isPurIns && !SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(crParams.getCalDimension())) {
            return;
        }
        QFilter filter = new QFilter("calorg", "in", crParams.getRelationCalOrgIds());
        filter.and("costaccount", "in", crParams.getRelationCostAccountIds());
        filter.and("period", "=", crParams.getPeriodId());
        filter.and("entry.material", "in", materialIds);
        filter.and("calbilltype", "in", new String[]{"IN", "OUT"});
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY + "transfer", "cal_costrecord_subentity",
                "calbilltype,calorg,storageorgunit,entry.bizbillentryid as bizEntryId,entry.material as materialId,"
                        + "entry.mversion as materialVerId,entry.assist as materialAuxPropId,entry.baseqty as qty,"
                        + "entry.actualcost as amount", filter.toArray(), null);
        // Issues are keyed by business entry id, and a later issue with the same id replaces an
        // earlier one.
        Map<Long, Row> issues = new HashMap<>(16);
        List<Row> receipts = new ArrayList<>(16);
        for (Row row : ds) {
            if ("OUT".equals(row.getString("calbilltype"))) {
                issues.put(row.getLong("bizEntryId"), row);
            } else {
                receipts.add(row);
            }
        }
        String orgField = isPurIns ? "calorg" : "storageorgunit";
        for (Row in : receipts) {
            Row out = issues.get(in.getLong("bizEntryId"));
            boolean sameCalOrg = out != null && out.getLong("calorg").equals(in.getLong("calorg"));
            // Skips receipts with no matching issue, receipts whose accounting-org relation does
            // not suit the pass, and receipts from the same org; an issue in org 1 store 5
            // received in org 1 store 6 is a transfer from 5 to 6, and one received in org 2 is a
            // purchase from 1 to 2.
            if (out == null || sameCalOrg == isPurIns || out.getLong(orgField).equals(in.getLong(orgField))) {
                continue;
            }
            String mat = in.getLong("materialId") + "@" + in.getLong("materialVerId") + "@" + in.getLong("materialAuxPropId");
            Long outOrg = out.getLong(orgField);
            Long inOrg = in.getLong(orgField);
            BigDecimal[] moved = outToIn.computeIfAbsent(outOrg + "@" + mat, k -> new HashMap<>(4))
                    .computeIfAbsent(inOrg, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            // Quantities and amounts add up per sender, product and receiver; a null value counts
            // as 0.
            moved[0] = moved[0].add(dec(in.getBigDecimal("qty")));
            moved[1] = moved[1].add(dec(in.getBigDecimal("amount")));
            // inFromOut holds the same array as outToIn, so both maps see the same running totals.
            inFromOut.computeIfAbsent(inOrg + "@" + mat, k -> new HashMap<>(4)).put(outOrg, moved);
            outToInOrgs.computeIfAbsent(outOrg + "@" + mat, k -> new HashSet<>(4)).add(inOrg);
        }
    }

    /**
     * 保存成本还原单、下期期初半成品结构（隐藏与展示）；不还原的物料先剔除
     */
    private void save(CostRecoveryParams crParams, DataSet rows, Set<Long> materialIds, Map<Long, Long> orgAccounts,
            Map<String, Set<Long>> notRecMats, Map<String, Set<String>> notRecSubPaths) {
        // An empty level writes nothing.
        if (rows.isEmpty()) {
            return;
        }
        JobSession session = AlgoX.createSession(ALGOKEY + "save");
        DataSetX rowsX = session.fromInput(new DataSetInput(rows));
        if (!notRecMats.isEmpty() || !notRecSubPaths.isEmpty()) {
            // The not-reduce filter runs only when some material or sub-material is set not to be
            // reduced.
            rowsX = rowsX.groupBy(SAVE_KEY).reduceGroup(new CostRecoveryNotRecFunction(notRecMats, notRecSubPaths));
        }
        // The save function writes the bills and next-period structures per accounting org,
        // storage org and product.
        rowsX = rowsX.groupBy(SAVE_KEY).reduceGroup(new CostRecoveryPreConstrBillSaveFunction(rowsX.getRowMeta(), crParams,
                CostRecoveryHelper.getModifyMaterialIdSet(crParams, materialIds), orgAccounts));
        // The rows only need to pass through the save function, so an output that discards them is
        // enough to run the job on commit.
        rowsX.output(new IgnoreOutput());
        session.commit(1L, TimeUnit.HOURS);
    }

    /**
     * Commits the session, waiting up to one hour, and reads back what the given dataset produced.
     */
    private static DataSet run(JobSession session, DataSetX dataSetX) {
        DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
        dataSetX.output(output);
        session.commit(1L, TimeUnit.HOURS);
        return session.readDataSet(output.getId());
    }

    /**
     * Adds the named BigDecimal columns with value 0 to every row.
     */
    private static DataSetX zeros(DataSetX dataSetX, String... names) {
        Field[] fields = new Field[names.length];
        Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], DataType.BigDecimalType);
            values[i] = BigDecimal.ZERO;
        }
        return dataSetX.addFields(fields, values);
    }

    /**
     * Copies each row into an array in column order, so positions match the RowMeta indexes used
     * in moveIn.
     */
    private static List<Object[]> rows(DataSet ds) {
        List<Object[]> rows = new ArrayList<>(64);
        int count = ds.getRowMeta().getFieldCount();
        for (Row row : ds) {
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return rows;
    }

    private static String matKey(RowMeta meta, Object[] row) {
        return key(meta, row, MAT_KEY);
    }

    private static String pathKey(RowMeta meta, Object[] row) {
        return key(meta, row, PATH_KEY);
    }

    /**
     * Joins the named columns' values with "@", so null values appear as "null".
     */
    private static String key(RowMeta meta, Object[] row, String[] fields) {
        return Arrays.stream(fields).map(f -> String.valueOf(row[meta.getFieldIndex(f)])).collect(Collectors.joining("@"));
    }

    /**
     * A null becomes 0; any other value must already be a BigDecimal.
     */
    private static BigDecimal dec(Object value) {
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    private static String[] concat(String[] first, String[] second) {
        String[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    /**
     * 标准成本的还原取数：物料层级取自成本还原的领用关系（低阶在前），完工数据取自成本计算结果，
     * 按完工入库的成本明细在各入库组织间按产量拆分（CostRecoverySplitInvOrgQtyFunction）。
     */
    private static class ScaInput extends CostRecBaseDataInputService {

        @Override
        public List<Set<Long>> getMatLvlList() {
            // Converts each level's materials into the set of their material ids; a null result
            // passes on as null, which calc treats as no levels.
            List<Set<CalcMaterial>> levels = new MatLevelHelper().getMatLevelByRecovery(getCrParams());
            if (levels == null) {
                return null;
            }
            List<Set<Long>> result = new ArrayList<>(levels.size());
            for (Set<CalcMaterial> level : levels) {
                result.add(level.stream().map(CalcMaterial::getMaterialId).collect(Collectors.toSet()));
            }
            return result;
        }

        @Override
        public DataSet buildFinishDataSet(Long orgId, Long costAccountId, Set<Long> materialIds, IInfoMsgHandler imh) {
            CostRecoveryParams crParams = getCrParams();
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and("costaccount", "=", costAccountId);
            filter.and("period", "=", crParams.getPeriodId());
            filter.and("costobject.material", "in", materialIds);
            // Reads only the calculation result entries of data types 1, 2 and 3.
            filter.and("entryentity.datatype", "in", new String[]{"1", "2", "3"});
            // The storage org starts as 0, the absorbed flag as 'A' and the product quantity as 0;
            // the split function fills in real stores and quantities.
            DataSet finish = QueryServiceHelper.queryDataSet(ALGOKEY + "finish", "sca_calcresult",
                    "0L as invOrgId,costobject.material as materialId,costobject.bomversion as materialVerId,"
                            + "costobject.auxpty as materialAuxPropId,entryentity.material as subMaterialId,"
                            + "entryentity.matversion as subMertialVerId,entryentity.auxpty as subMerialAuxPropId,"
                            + "entryentity.element as elementId,entryentity.subelement as subElementId,"
                            + "entryentity.subelement.type as subElementType,'A' as isUnAbsorbd,"
                            + "entryentity.pdcompqty as finishQty,entryentity.pdcompanount as finishAmount,0.00 as productQty",
                    filter.toArray(), null);
            JobSession session = AlgoX.createSession(ALGOKEY + "finish-" + costAccountId);
            DataSetX finishX = session.fromInput(new DataSetInput(finish));
            // Per product, the finished rows are split across storage orgs in proportion to the
            // completion receipts below.
            finishX = finishX.groupBy(MAT_KEY).reduceGroup(new CostRecoverySplitInvOrgQtyFunction(finishX.getRowMeta(),
                    crParams, getFinishInQty(orgId, costAccountId, materialIds)));
            finishX = DataSetXLogUtil.logDataSetX(finishX, crParams.getDebugColName(), crParams.getDebugColValue(),
                    "CostRecoverySplitInvOrgQty-after:", imh);
            return run(session, finishX);
        }

        /**
         * Completion receipts of the products per storage org (0 unless reducing by org and
         * production org, like the balances): material@version@aux -> [storage org, quantity].
         */
        private Map<String, List<Object[]>> getFinishInQty(Long orgId, Long costAccountId, Set<Long> materialIds) {
            QFilter filter = new QFilter("calorg", "=", orgId);
            filter.and("costaccount", "=", costAccountId);
            filter.and("period", "=", getCrParams().getPeriodId());
            filter.and("bizentityobject", "=", "im_mdc_mftmanuinbill");
            filter.and("entry.material", "in", materialIds);
            // When not reducing by org and production org, every receipt gets store 0, so each
            // product has a single share.
            boolean byInvOrg = SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(getCrParams().getCalDimension());
            DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY + "finishin", "cal_costrecord_subentity",
                    (byInvOrg ? "storageorgunit" : "0L") + " as invOrgId,entry.material as materialId,"
                            + "entry.mversion as materialVerId,entry.assist as materialAuxPropId,entry.baseqty as qty",
                    filter.toArray(), null)
                    .groupBy(new String[]{"invOrgId", "materialId", "materialVerId", "materialAuxPropId"}).sum("qty").finish();
            Map<String, List<Object[]>> result = new HashMap<>(16);
            for (Row row : ds) {
                String key = row.getLong("materialId") + "@" + row.getLong("materialVerId") + "@" + row.getLong("materialAuxPropId");
                // For example, material 10, version 1, aux 0 with receipts of 30 in store 5 and 70
                // in store 6 gives "10@1@0" -> [[5,30],[6,70]].
                result.computeIfAbsent(key, k -> new ArrayList<>(4)).add(new Object[]{row.getLong("invOrgId"), dec(row.getBigDecimal("qty"))});
            }
            return result;
        }
    }
}

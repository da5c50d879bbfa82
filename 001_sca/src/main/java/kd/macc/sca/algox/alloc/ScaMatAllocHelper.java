/*
 * Imports material-usage rows for each cost account and turns every row into a "sca_matalloc"
 * allocation bill, either priced from standard material cost information or from actual cost
 * records. toAlloc drives the flow: splitScaAndAcaBill sorts rows into the two paths and stores
 * lookup maps in the shared costAccountMap. toScaBills and toAcaBills then build bills into one
 * shared billList and record per-row failures in the result's reason map. The collected bills are
 * saved in batches, change records are written for them, and coAlloc runs allocation on bills that
 * carry a cost driver.
 */
package kd.macc.sca.algox.alloc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.enums.ScaAllocEnum;
import kd.macc.sca.algox.utils.CostAccountHelper;
import kd.macc.cad.common.helper.CostChangeRecHelper;
import kd.macc.sca.algox.utils.CostTypeHelper;
import kd.macc.sca.algox.utils.ElementHelper;
import kd.macc.sca.algox.alloc.MatAllocDataHelper;
import kd.macc.cad.common.helper.MultiPartCcHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.sca.algox.alloc.output.AllocResult;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * 材料耗用分配
 */
public class ScaMatAllocHelper {

    private static final Log logger = LogFactory.getLog(ScaMatAllocHelper.class);

    /**
     * Entry point. It builds bills for every cost account, derives the success and failure counts
     * and messages, then saves and allocates the bills. The returned result's reason map always
     * holds "successQty": "0" when nothing was built, otherwise the saved bill count.
     */
    public static AllocResult toAlloc(List<Map<String, Object>> costAccountList, String progressId) {
        logger.info("标准成本材料耗用分配引入开始：{}", costAccountList);
        List<DynamicObject> billList = new ArrayList<>(10);
        AllocResult res = new AllocResult();
        res.setReasonMap(new HashMap<String, String>());
        // 引入的总行数
        int totalCount = 0;
        for (Map<String, Object> costAccountMap : costAccountList) {
            DynamicObjectCollection bills = MatAllocDataHelper.getImportData(costAccountMap, "sca");
            if (bills == null || bills.isEmpty()) {
                continue;
            }
            // Counts raw imported rows before any filtering, so rows dropped later by either path
            // count as failures.
            totalCount = totalCount + bills.size();
            List<DynamicObject> scaProcessList = new ArrayList<>();
            List<DynamicObject> acaProcessList = new ArrayList<>();
            // 核算成本记录记账日期
            Map<String, Date> costRecDateMap = new HashMap<>(16);
            // entryId集合
            List<Long> sourceBillEntryIds = new ArrayList<>();
            // 拆分
            splitScaAndAcaBill(costAccountMap, bills, scaProcessList, acaProcessList, sourceBillEntryIds,
                costRecDateMap);
            // 核算组织
            Long orgId = (Long)costAccountMap.get("org");
            // 获取分配设置
            Map<String, Long> matAllocStdMap = MatAllocDataHelper.getMatAllocStdMap(orgId, "sca");
            // 生成sca单据
            toScaBills(scaProcessList, costAccountMap, billList, costRecDateMap, res, matAllocStdMap);
            // 生成aca单据
            toAcaBills(acaProcessList, costAccountMap, billList, costRecDateMap, res, sourceBillEntryIds, matAllocStdMap);
        }
        res.setTotalCount(totalCount);
        res.setSuccessCount(billList.size());
        // Failures are derived rather than counted, e.g. 10 imported rows with 8 built bills gives
        // 2 failures.
        res.setFailCount(totalCount - billList.size());
        String countTip = generateCountTip(res);
        // 设置提示信息
        List<String[]> errorList = Lists.newArrayList();
        Map<String, String> reasonMap = res.getReasonMap();
        // The success flag is cleared by the builders whenever a row fails. An empty bill list
        // still turns the run into a failure with a "nothing to import" reason.
        if (res.isSuccess()) {
            if (billList.isEmpty()) {
                res.setSuccess(false);
                reasonMap.put("false", ResManager.loadKDString("引入失败。当前期间内没有可引入的数据。", "ScaMatAllocHelper_0",
                    "macc-sca-algox", new Object[0]));
            } else {
                // 金额为空的单据提示
                String useAmountIsEmptyTip = generateUseAmountIsEmptyTip(billList);
                reasonMap.put("useAmountIsEmptyTip", useAmountIsEmptyTip);
                reasonMap.put("success", countTip);
            }
        } else {
            // The summary line goes first in the error list, followed by one deduplicated line per
            // failing bill.
            errorList.add(new String[] {
                ResManager.loadKDString("材料耗用分配引入数据", "ScaMatAllocHelper_1", "macc-sca-algox", new Object[0]),
                "Error", countTip,});
            generateFailBillTip(reasonMap, errorList);
            // Clearing happens only after generateFailBillTip has copied the per-row reasons into
            // errorList. On failure, the details therefore travel in errorList and not in the
            // reason map.
            reasonMap.clear();
            res.setErrorList(errorList);
        }
        // 保存单据
        if (billList.isEmpty()) {
            // Returns before any save when no bill was built. A failed run that still built some
            // bills goes on to save them below.
            res.getReasonMap().put("successQty", "0");
            return res;
        }
        int saveSize = billList.size();
        Set<Long> billIds = new HashSet<>();
        // Bills are saved in chunks of at most 1000. Each chunk is saved before its change records
        // are wrapped and before coAlloc runs, because allocation works from the saved bill ids.
        Lists.partition(billList, 1000).forEach(list -> {
            list.forEach(bill -> {
                billIds.add(bill.getLong("id"));
            });
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            CostChangeRecHelper.wrapRecs(list);
            // 分配
            coAlloc(list);
            if (StringUtils.isNotBlank(progressId)) {
                // billIds grows with every chunk, so the progress shows the cumulative count
                // against the total, e.g. 1000 of 2500 and then 2000 of 2500.
                ProgressHelper.setProgress(progressId,
                    ResManager.loadKDString("处理中", "ScaMatAllocHelper_2", "macc-sca-algox", new Object[0]), billIds.size(),
                    saveSize, ResManager.loadKDString("条", "ScaMatAllocHelper_3", "macc-sca-algox", new Object[0]), 0);
            }
        });
        // 核算现场多组织
        MultiPartCcHelper.checkIfMultiPartCc(billList);
        // The ids are collected from bills whose ids were assigned by setBillData before the save.
        res.setBillIds(billIds);
        res.getReasonMap().put("successQty", String.valueOf(saveSize));
        return res;
    }

    // 构建汇总失败的单据信息
    private static void generateFailBillTip(Map<String, String> reasonMap, List<String[]> errorList) {
        // The keys reaching this point are the bill-row keys built as billno_seq_costaccountnum.
        // Cutting at the first underscore leaves the bill number, so rows of one bill collapse
        // together.
        Set<String> tipSet = new HashSet<>(16);
        for (Map.Entry<String, String> entry : reasonMap.entrySet()) {
            String key = entry.getKey();
            // 取单据编号
            String msg = ResManager.loadKDString(key.substring(0, key.indexOf('_')) + " :" + entry.getValue(),
                "ScaMatAllocHelper_4", "macc-sca-algox", new Object[0]);
            // Duplicate messages are skipped. For example, rows MU1_1_CA and MU1_2_CA with the
            // same reason give one line, "MU1 :reason".
            if (tipSet.contains(msg)) {
                continue;
            }
            tipSet.add(msg);
            errorList.add(new String[] {
                ResManager.loadKDString("材料耗用分配引入数据", "ScaMatAllocHelper_1", "macc-sca-algox", new Object[0]),
                "Error", msg,});
        }
    }

    // 构建金额为空单据信息
    private static String generateUseAmountIsEmptyTip(List<DynamicObject> billList) {
        // Lists only actual-cost bills (entrysrc "calrec") whose use amount is zero, one line per
        // bill separated by CRLF. It returns an empty string when none match.
        StringBuilder sb = new StringBuilder();
        for (DynamicObject bill : billList) {
            // The zero comparison uses compareTo, so 0 and 0.00 both match.
            if (BigDecimal.ZERO.compareTo(bill.getBigDecimal("useamount")) == 0
                && "calrec".equals(bill.getString("entrysrc"))) {
                String msg = String.format(
                    ResManager.loadKDString("%s: 金额为空，请检查相应的核算成本记录实际成本", "ScaMatAllocHelper_5", "macc-sca-algox",
                        new Object[0]),
                    bill.getString("billno"));
                sb.append(msg);
                sb.append("\r\n");
            }
        }
        if (!StringUtils.isEmpty(sb.toString())) {
            return sb.toString();
        }
        return "";
    }

    /**
     * Formats the success and failure counts already stored on the result, so setSuccessCount and
     * setFailCount must be called first.
     */
    private static String generateCountTip(AllocResult res) {
        return String.format(
            ResManager.loadKDString("引入成功。成功【%1$s】条，失败【%2$s】条。", "ScaMatAllocHelper_6", "macc-sca-algox", new Object[0]),
            res.getSuccessCount(), res.getFailCount());
    }

    // 引入的是：材料耗用并且已传递核算成本
    private static void toAcaBills(List<DynamicObject> acaProcessList, Map<String, Object> costAccountMap,
        List<DynamicObject> billList, Map<String, Date> costRecDateMap, AllocResult res, List<Long> acaBillEntryIds,
        Map<String, Long> matAllocStdMap) {
        // Actual-cost path: each row needs a matching cost record of this cost account, found by
        // source bill id and then source entry id. Rows without one fail, and the rest become
        // bills priced from the record.
        if (acaProcessList.isEmpty()) {
            return;
        }
        // 成本账簿
        Long costAccountId = (Long)costAccountMap.get("costaccountId");
        // key:材料耗用单id，+entryId
        Map<Long, Map<Long, List<DynamicObject>>> costRecords =
            MatAllocDataHelper.getCalCostRecord(costAccountId, acaBillEntryIds);
        List<DynamicObject> tempBillList = new ArrayList<>(10);
        for (DynamicObject bill : acaProcessList) {
            // Bill number form billno_seq_costaccountnum. The same form serves as the reason-map
            // key, which generateFailBillTip later cuts at the first underscore.
            String rowIndex = bill.getString("seq");
            String billno = bill.getString("billno") + "_" + rowIndex + "_" + costAccountMap.get("costaccountnum");
            Long sourcebillid = bill.getLong("sourcebillid");
            Long sourcebillentryid = bill.getLong("sourcebillentryid");
            // 材料耗用单
            Map<Long, List<DynamicObject>> entryIdActualCostMap = costRecords.get(sourcebillid);
            // 核算成本记录
            boolean hasRec = true;
            List<DynamicObject> calCostRecList = null;
            // A row fails either when its source bill has no records at all or when its own entry
            // id has none.
            if (entryIdActualCostMap == null || entryIdActualCostMap.isEmpty()) {
                hasRec = false;
            } else {
                calCostRecList = entryIdActualCostMap.get(sourcebillentryid);
                if (calCostRecList == null || calCostRecList.isEmpty()) {
                    hasRec = false;
                }
            }
            // 未找到核算成本记录，记录错误
            if (!hasRec) {
                // The row is skipped and no bill is built, so it also shows up in the failure
                // count in toAlloc.
                Map<String, String> reasonMap = res.getReasonMap();
                reasonMap.put(billno,
                    ResManager.loadKDString("存在分录未找到关联的核算成本记录。", "ScaMatAllocHelper_7", "macc-sca-algox", new Object[0]));
                res.setSuccess(false);
                continue;
            }
            // Marked "calrec" so generateUseAmountIsEmptyTip can recognise bills priced from cost
            // records. The matcostinfo field holds the source entry id here, not a cost-info id.
            DynamicObject allocBill = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
            allocBill.set("entrysrc", "calrec");
            allocBill.set("billno", billno);
            allocBill.set("matcostinfo", sourcebillentryid);
            // 金额
            if (calCostRecList != null && !calCostRecList.isEmpty()) {
                // Only the first record's actual cost is used as the bill amount. By this point
                // the list is known to be non-empty.
                allocBill.set("useamount", calCostRecList.get(0).getBigDecimal("actualcost"));
            }
            setBillData(allocBill, bill, costAccountMap, costRecDateMap, matAllocStdMap);
            // 是否返工
            allocBill.set("isreturnitem", bill.getBoolean("isrework"));
            // 直接分配（即当有核算对象时）
            Long costobject = bill.getLong("costobject");
            // A cost object makes the bill a direct allocation: one entry row for that object,
            // with allocation already confirmed. Bills without one keep the cost driver found by
            // setBillData.
            if (costobject != null && costobject.longValue() != 0) {
                // 设置直接分配明细
                setAllocDetail(allocBill, bill, calCostRecList);
                // 直接分配，审核分配
                setDirAllocData(allocBill);
            }
            tempBillList.add(allocBill);
        }
        // 设置默认单元
        Map<Long, String> matToSubEleMap = getMatAllocDefSubElement(tempBillList);
        // The default element map is keyed by bill id, so it relies on setBillData having already
        // assigned each bill's id.
        for (DynamicObject bill : tempBillList) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            String matToSubEle = matToSubEleMap.get(bill.getLong("id"));
            if (StringUtils.isEmpty(matToSubEle)) {
                continue;
            }
            for (DynamicObject row : rows) {
                // 设置默认单元
                String[] elementArr = matToSubEle.split("@");
                // The stored value has the form subelement@element: index 0 is the sub-element and
                // index 1 is the element.
                row.set("elemententry", elementArr[1]);
                row.set("subelemententry", elementArr[0]);
                // 当单据分配单元字段为空时，设置分配单元详细信息
                DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
                // 准备子单据数据，写入分配单元
                if (subentryentity == null || !subentryentity.isEmpty()) {
                    continue;
                }
                // A row reaches this point only when its sub-entries are empty, which happens when
                // setAllocDetail skipped every record for a zero sub-cost. A single sub-entry then
                // mirrors the row's element, price and amount.
                DynamicObject subentry = subentryentity.addNew();
                subentry.set("element", row.get("elemententry"));
                subentry.set("subelement", row.get("subelemententry"));
                subentry.set("standardcost", row.get("price"));
                subentry.set("standardamt", row.get("amount"));
            }
        }
        // Bills are added only after default elements are filled, so the caller sees finished
        // bills.
        billList.addAll(tempBillList);
    }

    /**
     * 获取分配默认单元
     */
    public static Map<Long, String> getMatAllocDefSubElement(List<DynamicObject> tempList) {
        // 分配单据id，分配单元id@要素id
        Map<Long, String> matallocBillSubEmementMap = Maps.newHashMapWithExpectedSize(16);
        // Returns bill id to "subelement@element" for bills whose cost type and material have a
        // configured default. Bills without a resolvable cost type, or without a configured
        // default, are left out.
        if (CollectionUtils.isEmpty(tempList)) {
            return matallocBillSubEmementMap;
        }
        // 是否启用多工厂核算
        boolean isMulFactory = CostAccountHelper.isEnableMulFactory(tempList.get(0).getLong("costaccount"));
        // key:核算组织@成本账簿@工厂，成本类型id
        Map<String, Long> costtypeMap = Maps.newHashMapWithExpectedSize(16);
        // 成本类型id，分配单据集合
        Map<Long, List<DynamicObject>> costtypeBillList = Maps.newHashMap();
        for (DynamicObject dyn : tempList) {
            // 核算组织
            Long calOrgId = dyn.getLong("org");
            // 成本核算体系
            Long costAccountId = dyn.getLong("costaccount");
            // 工厂核算组织
            Long manuOrgId = dyn.getLong("manuorg");
            // Without multi-factory accounting the factory part of the key is 0, so bills
            // differing only by factory share one cached cost type.
            String typeKey = String.format("%s@%s@%s", calOrgId, costAccountId, manuOrgId);
            if (!isMulFactory) {
                typeKey = String.format("%s@%s@%s", calOrgId, costAccountId, 0L);
            }
            Long costtypeId = null;
            // 判断是否存在成本类型，通过核算单元，成本核算体系，工厂获取成本类型
            if (!costtypeMap.containsKey(typeKey)) {
                // The lookup still receives the bill's own factory; only the cache key ignores it.
                costtypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountId, calOrgId, manuOrgId);
                // Bills with no cost type are skipped and get no default element. A later bill
                // with the same key looks the type up again, because nothing was cached.
                if (CadEmptyUtils.isEmpty(costtypeId)) {
                    continue;
                }
                costtypeMap.put(typeKey, costtypeId);
            } else {
                costtypeId = costtypeMap.get(typeKey);
            }
            // 根据成本类型id，归集相应的分配单据
            costtypeBillList.computeIfAbsent(costtypeId, t -> new ArrayList<DynamicObject>()).add(dyn);
        }
        // One default-element query per cost type, covering all materials of that type's bills.
        for (Entry<Long, List<DynamicObject>> entrySet : costtypeBillList.entrySet()) {
            // 物料id
            Set<Long> materialIds = Sets.newHashSetWithExpectedSize(16);
            for (DynamicObject dyn : entrySet.getValue()) {
                materialIds.add(dyn.getLong("material"));
            }
            // 获取成本类型对应物料配置的默认单元
            Map<Long, String> matToSubEleMap = ElementHelper.getDefSubEles(entrySet.getKey(), materialIds);
            for (DynamicObject dyn : entrySet.getValue()) {
                Long material = dyn.getLong("material");
                Long id = dyn.getLong("id");
                String matToSubEle = matToSubEleMap.get(material);
                if (StringUtils.isEmpty(matToSubEle)) {
                    continue;
                }
                
                // Later bills with the same id would overwrite, but each bill has its own
                // generated id.
                matallocBillSubEmementMap.put(id, matToSubEle);
                
            }
        }
        return matallocBillSubEmementMap;
    }

    /**
     * Builds the single direct-allocation entry row for an actual-cost bill. It then adds one
     * sub-entry per distinct cost record with a non-zero sub-cost.
     */
    private static void setAllocDetail(DynamicObject allocBill, DynamicObject bill, List<DynamicObject> calCostRecList) {
        DynamicObjectCollection entryentity = allocBill.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entryentity.addNew();
        // 按核算对象直接分配
        entry.set("costobejctentry", bill.getLong("costobject"));
        // 实际成本
        BigDecimal price = allocBill.getBigDecimal("useamount").divide(bill.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : bill.getBigDecimal("qty"), 10, RoundingMode.HALF_UP);
        // The unit price is use amount divided by quantity to 10 places, half-up; a zero quantity
        // divides by 1. For example, 100 over 3 gives 33.3333333333, and 100 over 0 gives 100.
        entry.set("qty", bill.getBigDecimal("qty"));
        entry.set("amount", allocBill.get("useamount"));
        entry.set("price", price);
        DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
        if (calCostRecList == null || calCostRecList.isEmpty()) {
            return;
        }
        // 过滤相同的数据
        Map<String, DynamicObject> onlyMap = new HashMap<>(16);
        // Records sharing element, sub-element, material, version and aux property collapse to
        // one. The last record with that key wins.
        for (DynamicObject calRec : calCostRecList) {
            StringBuilder key = new StringBuilder();
            key.append(calRec.get("element")).append("@");
            key.append(calRec.get("subelement")).append("@");
            key.append(calRec.get("material")).append("@");
            key.append(calRec.get("matversion")).append("@");
            key.append(calRec.get("auxpty"));
            onlyMap.put(key.toString(), calRec);
        }
        for (DynamicObject calCostRec : onlyMap.values()) {
            BigDecimal subactualcost = (BigDecimal)calCostRec.get("subactualcost");
            // Zero sub-costs get no sub-entry. toAcaBills fills a default sub-entry when all of
            // them are skipped.
            if (BigDecimal.ZERO.compareTo(subactualcost) == 0) {
                continue;
            }
            DynamicObject subentry = subentryentity.addNew();
            subentry.set("element", calCostRec.get("element"));
            subentry.set("subelement", calCostRec.get("subelement"));
            subentry.set("standardcost", calCostRec.get("subunitactualcost"));
            subentry.set("standardamt", subactualcost);
            subentry.set("submaterial", calCostRec.get("material"));
            subentry.set("submatverison", calCostRec.get("matversion"));
            subentry.set("subauxpty", calCostRec.get("auxpty"));
            // Every sub-entry takes the bill's whole use quantity, not a share of it.
            subentry.set("subqty", allocBill.get("useqty"));
        }
    }

    /**
     * Marks a bill as directly allocated and confirmed, under the current user and time. It must
     * run after setBillData, because it overwrites the public use type, and it sets cost driver 0
     * so coAlloc leaves the bill out.
     */
    private static void setDirAllocData(DynamicObject allocBill) {
        allocBill.set("billstatus", "A");
        allocBill.set("auditor", RequestContext.get().getCurrUserId());
        allocBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        allocBill.set("alloctor", RequestContext.get().getCurrUserId());
        allocBill.set("allocatedate", new Date());
        // 用途类型
        allocBill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
        // 成本动因
        allocBill.set("costdriver", 0L);
    }

    /**
     * Copies the header fields shared by both paths from the import row and the cost-account map.
     * It also gives the bill a new id, which later steps rely on.
     */
    private static void setBillData(DynamicObject allocBill, DynamicObject bill, Map<String, Object> costaccountMap,
        Map<String, Date> costRecDateMap, Map<String, Long> matAllocStdMap) {
        // The id is generated up front so bills can be grouped and looked up by id before they are
        // saved.
        allocBill.set("id", DB.genLongId("sca_matalloc"));
        allocBill.set("org", bill.getLong("org"));
        allocBill.set("manuorg", bill.getLong("manuorg"));
        allocBill.set("costcenter", bill.getLong("costcenter"));
        allocBill.set("biztype", bill.getString("biztype"));
        allocBill.set("srcbiztype", bill.getString("srcbiztype"));
        allocBill.set("bizdate", bill.getDate("bizdate"));
        Long costobjectId = bill.getLong("costobject");
        // A cost driver is looked up only for rows without a cost object. coAlloc later allocates
        // only bills whose driver is positive.
        if (costobjectId == null || costobjectId.longValue() == 0) {
            // 取成本动因
            Long costdriverId = MatAllocDataHelper.getMatAllocStdCostDriver(bill.getLong("org"),
                bill.getLong("manuorg"), bill.getLong("costcenter"), bill.getLong("material"), bill.getLong("matversion"),
                bill.getLong("auxpty"), bill.getLong("materialgroup"), matAllocStdMap);
            allocBill.set("costdriver", costdriverId);
        }
        allocBill.set("material", bill.getLong("material"));
        allocBill.set("matversion", bill.getLong("matversion"));
        allocBill.set("auxpty", bill.getLong("auxpty"));
        allocBill.set("useqty", bill.getBigDecimal("qty"));
        allocBill.set("warehouse", bill.getLong("warehouse"));
        allocBill.set("location", bill.getLong("location"));
        allocBill.set("costobject", bill.getLong("costobject"));
        allocBill.set("lotcoderule", bill.get("lotcoderule"));
        allocBill.set("unit", bill.getLong("unit"));
        allocBill.set("baseunit", bill.getLong("baseunit"));
        allocBill.set("appnum", bill.getString("appnum"));
        allocBill.set("costaccount", costaccountMap.get("costaccountId"));
        allocBill.set("period", costaccountMap.get("currentperiodId"));
        allocBill.set("currency", costaccountMap.get("currencyId"));
        // Every bill starts unallocated with public use type. setDirAllocData changes this for
        // direct allocations.
        allocBill.set("billstatus", "A");
        allocBill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
        allocBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        allocBill.set("matcollect", bill.getLong("entryid"));
        allocBill.set("matusesrcbillentryid", bill.getLong("sourcebillentryid"));
        // 用途类型
        allocBill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
        // The sync date prefers the cost record's book date for this cost account and source
        // entry.
        Date costRecDate = getCostRecDate(costRecDateMap, costaccountMap, bill);
        allocBill.set("srcsyncdate", costRecDate);
        allocBill.set("creator", RequestContext.get().getCurrUserId());
        allocBill.set("createtime", new Date());
        allocBill.set("modifier", RequestContext.get().getCurrUserId());
        allocBill.set("modifytime", new Date());
    }

    /**
     * The key costaccountId@sourcebillentryid matches the keys filled into costRecDateMap by
     * splitScaAndAcaBill. When no record exists, it falls back to the row's audit date.
     */
    private static Date getCostRecDate(Map<String, Date> costRecDateMap, Map<String, Object> costAccountMap,
        DynamicObject bill) {
        String dateKey = costAccountMap.get("costaccountId") + "@" + bill.getLong("sourcebillentryid");
        Date costRecDate =
            costRecDateMap.get(dateKey) == null ? bill.getDate("auditdate") : costRecDateMap.get(dateKey);
        return costRecDate;
    }

    // 取标准成本
    private static void toScaBills(List<DynamicObject> scaProcessList, Map<String, Object> costAccountMap,
        List<DynamicObject> billList, Map<String, Date> costRecDateMap, AllocResult res,
        Map<String, Long> matAllocStdMap) {
        // Standard-cost path: groups rows by material key, fetches standard cost information in
        // one batch, builds priced bills, drops those over the amount limit, fills default
        // elements, and reports rows whose key got no cost information.
        Map<String, List<DynamicObject>> billMap = new HashMap<>(16);
        // 过滤重复
        Set<Map<String, Object>> matCostInfoObjects = new HashSet<>(16);
        // One builder is reused for every key; getMatUseBillMatKey resets it on each call.
        StringBuilder matKey = new StringBuilder();
        // 物料信息
        Map<Long, DynamicObject> matMap = new HashMap<>(16);
        // 批量处理数据，填充物料信息
        MatAllocDataHelper.dealBatchDataToSca(scaProcessList, costAccountMap, matMap, matAllocStdMap);
        // dealBatchDataToSca must run first, because it fills matMap, which both key builders
        // below read.
        for (DynamicObject bill : scaProcessList) {
            // key : invorgid@materialid@matversion@auxproperty@bizdate
            String matUseBillMatKey = getMatUseBillMatKey(bill, matMap, costAccountMap, matKey);
            billMap.computeIfAbsent(matUseBillMatKey, s -> new ArrayList<>()).add(bill);
            // 参数，收集所有需要获取物料成本信息的参数
            Map<String, Object> param = wrapMatInfoParam(bill, matMap, costAccountMap);
            // Parameter maps are collected in a set, so rows with identical lookup parameters
            // cause one lookup.
            matCostInfoObjects.add(param);
        }
        // 批量获取物料成本
        Object[] params = new Object[] {matCostInfoObjects, false};
        // 记录有成本信息的物料
        Set<Long> hasCostInfoMatIdSet = new HashSet<>(16);
        Set<String> hasCostInfoMatSet = new HashSet<>(16);
        List<DynamicObject> tempList = new ArrayList<>(16);
        // key:物料成本信息标识，value：物料标准成本信息
        Map<String, List<Map<String, Object>>> matCostInfoMap = new HashMap<>(10);
        // The returned keys are '#'-separated. getMatCostInfoKey turns them back into the same
        // form as the billMap keys.
        matCostInfoMap = MatAllocDataHelper.getMatCost(params);
        if (matCostInfoMap != null && matCostInfoMap.size() > 0) {
            // 设置数据(各个单据，同一个物料信息相同)
            setBillInfoForStd(costAccountMap, billMap, costRecDateMap, matCostInfoMap, tempList, hasCostInfoMatSet,
                hasCostInfoMatIdSet, matAllocStdMap);
            // Over-limit bills are removed here, but they stay in billCostTypeMap and so still
            // receive default elements.
            List<DynamicObject> dealtBillList = dealAmoutOver(tempList, res);
            billList.addAll(dealtBillList);
            // key:costTypeId,value:单据列表
            Map<Long, List<DynamicObject>> billCostTypeMap =
                (Map<Long, List<DynamicObject>>)costAccountMap.get("billCostTypeMap");
            // 填充默认汇总要素
            for (Entry<Long, List<DynamicObject>> billCostType : billCostTypeMap.entrySet()) {
                // billCostTypeMap is read from costAccountMap, where setBillInfoForStd has just
                // stored it.
                fillEntrySubElement(billCostType.getValue(), billCostType.getKey(), hasCostInfoMatIdSet);
            }
        }
        // 没有物料成本信息的单据
        putNotMatMsg(billMap, costAccountMap, hasCostInfoMatSet, res, matMap);
    }

    // 物料标准成本
    private static void setBillInfoForStd(Map<String, Object> costAccountMap,
        Map<String, List<DynamicObject>> billMap, Map<String, Date> costRecDateMap,
        Map<String, List<Map<String, Object>>> matCostInfoMap, List<DynamicObject> billList,
        Set<String> hasCostInfoMatSet, Set<Long> hasCostInfoMatIdSet, Map<String, Long> matAllocStdMap) {
        // For each cost-info key it builds a bill for every row sharing that material key, priced
        // as the sum of standard price times quantity. It also records which material keys and
        // material ids had cost information, and groups bills by the cost type taken from the key.
        StringBuilder matKey = new StringBuilder();
        String costAccountNum = (String)costAccountMap.get("costaccountnum");
        // 金额精度
        Integer amtPrecision = (Integer)costAccountMap.get("amtprecision");
        // 按工厂分组（成本类型）
        Map<Long, List<DynamicObject>> billCostTypeMap = new HashMap<>();
        Set<String> hasGenBillNo = new HashSet<>(32);
        for (Entry<String, List<Map<String, Object>>> matCostInfoEntry : matCostInfoMap.entrySet()) {
            String matCostInfoKey = matCostInfoEntry.getKey();
            List<Map<String, Object>> matCostInfoList = matCostInfoEntry.getValue();
            // The bill's matcostinfo reference comes from the first row of the list only.
            Map<String, Object> matCostInfo = matCostInfoList.get(0);
            // org@invOrg@ccEleId@matId@matVerId@auxProId@date@costTypeId
            String[] matCostInfoArr = matCostInfoKey.split("#");
            // key  :invorgid@materialid@matversion@auxproperty@bizdate
            String matCombKey = getMatCostInfoKey(matCostInfoArr, matKey);
            // 相同物料的单据
            List<DynamicObject> bills = billMap.get(matCombKey);
            // Cost information may exist for keys with no imported row; those keys produce
            // nothing.
            if (bills == null || bills.isEmpty()) {
                continue;
            }
            for (DynamicObject bill : bills) {
                String rowIndex = bill.getString("seq");
                String billno = bill.getString("billno") + "_" + rowIndex + "_" + costAccountNum;
                // 重复单号
                if (hasGenBillNo.contains(billno)) {
                    continue;
                }
                // A row whose material key matches several cost-info keys, for example one per
                // cost type, yields only its first bill.
                hasGenBillNo.add(billno);
                DynamicObject allocBill = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
                allocBill.set("billno", billno);
                allocBill.set("entrysrc", "calcres");
                // 物料成本信息id
                allocBill.set("matcostinfo", matCostInfo.get("id"));
                setBillData(allocBill, bill, costAccountMap, costRecDateMap, matAllocStdMap);
                // 是否返工
                allocBill.set("isreturnitem", bill.getBoolean("isrework"));
                // 使用金额
                BigDecimal totalStandardamt = BigDecimal.ZERO;
                BigDecimal qty = bill.getBigDecimal("qty");
                for (Map<String, Object> row : matCostInfoList) {
                    String datatype = (String)row.get("datatype");
                    // Rows with a null datatype, "2" or "3" are summed; other datatypes are
                    // ignored.
                    if (datatype != null && !("2".equals(datatype) || "3".equals(datatype))) {
                        continue;
                    }
                    BigDecimal standardcost = row.get("stdprice") == null ? BigDecimal.ZERO : (BigDecimal)row.get("stdprice");
                    // 当前原币金额=标准成本 * 计划数量
                    BigDecimal standardamt = standardcost.multiply(qty).setScale(amtPrecision, 4);
                    totalStandardamt = totalStandardamt.add(standardamt);
                }
                allocBill.set("useamount", totalStandardamt);
                // 有核算对象时直接分配
                Long costobject = bill.getLong("costobject");
                // Only bills with a cost object get an entry row, so only those are touched later
                // by fillEntrySubElement.
                if (costobject != null && costobject.longValue() != 0) {
                    // 设置物料清单
                    setEntryDataForStd(allocBill, bill, costAccountMap, matCostInfoList);
                    // 直接分配，审核分配
                    setDirAllocData(allocBill);
                }
                billList.add(allocBill);
                hasCostInfoMatSet.add(matCombKey);
                // Index 3 of the '#'-separated key is the material id, and the last index is the
                // cost type id.
                hasCostInfoMatIdSet.add(Long.parseLong(matCostInfoArr[3]));
                Long costTypeId = Long.valueOf(matCostInfoArr[matCostInfoArr.length - 1]);
                if (billCostTypeMap.containsKey(costTypeId)) {
                    List<DynamicObject> tempList = billCostTypeMap.get(costTypeId);
                    tempList.add(allocBill);
                    billCostTypeMap.put(costTypeId, tempList);
                } else {
                    List<DynamicObject> tempList = new ArrayList<>(16);
                    tempList.add(allocBill);
                    billCostTypeMap.put(costTypeId, tempList);
                }
            }
        }
        // Handed back through the shared map so toScaBills can fill default elements per cost
        // type.
        costAccountMap.put("billCostTypeMap", billCostTypeMap);
    }

    /**
     * Builds one cost lookup request. Version and aux property are sent as 0 unless the material
     * uses them, and the date is the source audit date, the same values getMatUseBillMatKey uses.
     */
    private static Map<String, Object> wrapMatInfoParam(DynamicObject bill, Map<Long, DynamicObject> matMap,
        Map<String, Object> costAccountMap) {
        Date bizDate = bill.getDate("srcauditdate");
        DynamicObject mat = matMap.get(bill.getLong("material"));
        Long matVerId = 0L;
        // The material is expected in matMap, because dealBatchDataToSca filled it for these rows.
        if (mat.getBoolean("isusematver")) {
            matVerId = bill.getLong("matversion");
        }
        Long auxptyId = 0L;
        if (mat.getBoolean("isuseauxpty")) {
            auxptyId = bill.getLong("auxpty");
        }
        Long costaccountId = (Long)costAccountMap.get("costaccountId");
        Long org = (Long)costAccountMap.get("org");
        // 库存组织，取不到时默认为1
        Long invorg = 1L;
        // The inventory organization comes from the type-D cost record stored by
        // splitScaAndAcaBill, or 1 when there is none.
        if (costAccountMap.get("billOrgMap") != null) {
            Map<String, Long> billOrgMap = (Map<String, Long>)costAccountMap.get("billOrgMap");
            String keyValue = costaccountId + "@" + bill.getLong("sourcebillentryid");
            invorg = billOrgMap.get(keyValue) == null ? 1L : billOrgMap.get(keyValue);
        }
        Map<String, Object> param = new HashMap<>();
        param.put("org", org);
        param.put("invorg", invorg);
        param.put("costaccount", costaccountId);
        param.put("material", bill.getLong("material"));
        param.put("matversion", matVerId);
        param.put("auxpty", auxptyId);
        param.put("date", bizDate);
        return param;
    }

    // key  :invorgid@materialid@matversion@auxproperty@bizdate
    private static String getMatUseBillMatKey(DynamicObject bill, Map<Long, DynamicObject> matMap,
        Map<String, Object> costAccountMap, StringBuilder matKey) {
        // Builds invorg@material@version@aux@date in the shared builder. Rows differing only in an
        // attribute the material does not use fall into the same group.
        matKey.setLength(0);
        Long matId = bill.getLong("material");
        DynamicObject mat = matMap.get(matId);
        long matVerId = 0;
        // A missing material entry leaves version and aux property at 0 instead of failing.
        if (mat != null && mat.getBoolean("isusematver")) {
            matVerId = bill.getLong("matversion");
        }
        long auxptyId = 0;
        if (mat != null && mat.getBoolean("isuseauxpty")) {
            auxptyId = bill.getLong("auxpty");
        }
        Date bizDate = bill.getDate("srcauditdate");
        Long costaccountId = (Long)costAccountMap.get("costaccountId");
        // 库存组织，取不到时默认为1
        Long invorg = 1L;
        // Same inventory-organization rule as wrapMatInfoParam, so grouping keys and lookup
        // parameters agree.
        if (costAccountMap.get("billOrgMap") != null) {
            Map<String, Long> billOrgMap = (Map<String, Long>)costAccountMap.get("billOrgMap");
            String keyValue = costaccountId + "@" + bill.getLong("sourcebillentryid");
            invorg = billOrgMap.get(keyValue) == null ? 1L : billOrgMap.get(keyValue);
        }
        matKey.setLength(0);
        // The date is appended through Date.toString. It must match the date text inside the
        // cost-info key for getMatCostInfoKey to find these rows.
        matKey.append(invorg).append('@').append(matId).append('@').append(matVerId).
         append('@').append(auxptyId).append('@').append(bizDate);
        return matKey.toString();
    }

    // 拆分标准成本和实际成本单据
    private static void splitScaAndAcaBill(Map<String, Object> costAccountMap, DynamicObjectCollection bills,
        List<DynamicObject> scaProcessList, List<DynamicObject> acaProcessList, List<Long> sourceBillEntryIds,
        Map<String, Date> costRecDateMap) {
        // Sorts rows into the standard or actual path by their cost records. It also fills
        // costRecDateMap with book dates and stores billOrgMap in costAccountMap, both keyed
        // costaccount@entryid.
        List<Long> matUseSrcBillEntryIds = new ArrayList<>();
        bills.forEach(bill -> {
            long srcBillEntryId = bill.getLong("sourcebillentryid");
            // 来源分录id可能为空
            if (srcBillEntryId != 0) {
                // Rows with source entry id 0 are never queried and never join the actual list, so
                // they always take the standard path.
                matUseSrcBillEntryIds.add(srcBillEntryId);
            }
        });
        String fields =
            "storageorgunit, bookdate, costaccount, entry.bizbillentryid AS bizbillentryid, entry.accounttype AS accounttype";
        List<QFilter> qfList = new ArrayList<>();
        // Cost records of every cost account are fetched. Book dates are kept for all of them, and
        // filtering by account happens only for the standard-path decision.
        qfList.add(new QFilter("entry.bizbillentryid", "in", matUseSrcBillEntryIds));
        DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord_subentity", fields,
            qfList.toArray(new QFilter[0]));
        Map<String, Long> billOrgMap = new HashMap<>(16);
        // 存在记账类型为D的核算成本记录的业务分录
        Set<Long> existCostRecScaBizBillIds = new HashSet<>();
        StringBuilder dateKey = new StringBuilder();
        // The dateKey is costaccount@bizbillentryid, the same form getCostRecDate and the
        // billOrgMap lookups build. Only records with account type D feed billOrgMap, and only
        // those of the current cost account mark an entry as standard-cost.
        costRecords.forEach(e -> {
            dateKey.setLength(0);
            dateKey.append(e.getLong("costaccount")).append('@').append(e.getLong("bizbillentryid"));
            // 记账日期出现重复，只取第一条
            costRecDateMap.putIfAbsent(dateKey.toString(), e.getDate("bookdate"));
            if ("D".equalsIgnoreCase(e.getString("accounttype"))) {
                // The cost account id is boxed before equals, because the map value is a Long and
                // a raw long would never equal it.
                if (Long.valueOf(e.getLong("costaccount")).equals(costAccountMap.get("costaccountId"))) {
                    existCostRecScaBizBillIds.add(e.getLong("bizbillentryid"));
                }
                // 库存组织
                billOrgMap.put(dateKey.toString(), e.getLong("storageorgunit"));
            }
        });
        // key costaccountId+@+entryid,value: storageorgunit
        costAccountMap.put("billOrgMap", billOrgMap);
        // 没有记账类型为D的核算成本记录的分录，按实际成本处理
        matUseSrcBillEntryIds.forEach(e -> {
            // An entry lacking a type-D record for this cost account goes to the actual path, even
            // when other accounts have one.
            if (!existCostRecScaBizBillIds.contains(e)) {
                sourceBillEntryIds.add(e);
            }
        });
        bills.forEach(e -> {
            // The decision is made by the row's source entry id, so rows sharing an entry id
            // always take the same path.
            if (sourceBillEntryIds.contains(e.getLong("sourcebillentryid"))) {
                acaProcessList.add(e);
            } else {
                scaProcessList.add(e);
            }
        });
    }

    // 分配
    private static void coAlloc(List<DynamicObject> dyns) {
        // Collects saved bills still needing allocation: allocation status not "2" and a positive
        // cost driver. It runs the allocation once per batch.
        Set<Long> toAllocBills = new HashSet<>();
        dyns.forEach(t -> {
            // Direct-allocation bills carry driver 0 from setDirAllocData, so they are never
            // included.
            if (!"2".equals(t.getString("allocstatus")) && t.getLong("costdriver") > 0L) {
                toAllocBills.add(t.getLong("id"));
            }
        });
        if (toAllocBills.size() > 0) {
            MatAllocHelper.doAlloc(toAllocBills, "2");
        }
    }

    // 金额超限校验
    private static List<DynamicObject> dealAmoutOver(List<DynamicObject> tempList, AllocResult res) {
        // Keeps bills whose use amount is at most 9999999999999. A larger amount, such as
        // 10000000000000, records a reason and drops the bill.
        if (tempList.isEmpty()) {
            return new ArrayList<>();
        }
        List<DynamicObject> dealtBillList = new ArrayList<>(10);
        tempList.forEach(e -> {
            BigDecimal useAmount = e.getBigDecimal("useamount");
            Long maxAount = 9999999999999L;
            if (useAmount.compareTo(new BigDecimal(maxAount)) > 0) {
                String billNo = e.getString("billno");
                // Index 1 of the billno_seq_costaccountnum number is the row sequence shown in the
                // message.
                String[] billNoArr = billNo.split("_");
                Map<String, String> reasonMap = res.getReasonMap();
                reasonMap.put(
                    billNo, String.format(ResManager.loadKDString("分录第%1$s行，数量*单位成本>%2$s。 ",
                        "ScaMatAllocHelper_8", "macc-sca-algox", new Object[0]), billNoArr[1], maxAount));
            } else {
                dealtBillList.add(e);
            }
        });
        // 有数据异常需退出
        if (tempList.size() > dealtBillList.size()) {
            // A dropped bill marks the whole run as failed.
            res.setSuccess(false);
        }
        return dealtBillList;
    }

    // 构建错误信息
    private static void putNotMatMsg(Map<String, List<DynamicObject>> billMap, Map<String, Object> costAccountMap,
        Set<String> hasCostInfoMatSet, AllocResult res, Map<Long, DynamicObject> matMap) {
        // Records a "no material cost information" reason for every row in a material group that
        // produced no bill. The key is billno_seq_costaccountnum, like the other reasons.
        String costAccountNum = (String)costAccountMap.get("costaccountnum");
        StringBuilder tipSb = new StringBuilder();
        String split = "_";
        for (Entry<String, List<DynamicObject>> billKV : billMap.entrySet()) {
            // A group counts as covered once any of its rows produced a bill; rows skipped as
            // duplicate bill numbers are not reported.
            if (hasCostInfoMatSet.contains(billKV.getKey())) {
                continue;
            }
            for (DynamicObject bill : billKV.getValue()) {
                tipSb.setLength(0);
                tipSb.append(bill.getString("billno")).append(split).append(bill.getString("seq")).append(split)
                    .append(costAccountNum);
                Map<String, String> reasonMap = res.getReasonMap();
                Long matId = bill.getLong("material");
                // The material name comes from matMap, filled earlier by dealBatchDataToSca.
                reasonMap.put(tipSb.toString(),
                    String.format(ResManager.loadKDString("物料“%s”的物料成本信息不存在。", "ScaMatAllocHelper_9",
                        "macc-sca-algox", new Object[0]), matMap.get(matId).getString("materialname")));
                res.setSuccess(false);
            }
        }
    }

    // 填充默认汇总要素
    private static void fillEntrySubElement(List<DynamicObject> tempList, Long costTypeId,
        Set<Long> hasCostInfoMatIdSet) {
        // 物料id，分配单元id@要素id
        Map<Long, String> matToSubEleMap = ElementHelper.getDefSubEles(costTypeId, hasCostInfoMatIdSet);
        // Sets the default element and sub-element on the entry rows of one cost type's bills. The
        // materials queried are all those with cost information, not only this type's.
        for (DynamicObject bill : tempList) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            // Bills without entry rows, which means bills without a cost object, were already
            // skipped above.
            String matToSubEle = matToSubEleMap.get(bill.getLong("material"));
            if (StringUtils.isEmpty(matToSubEle)) {
                continue;
            }
            for (DynamicObject row : rows) {
                // Same subelement@element layout as in getMatAllocDefSubElement.
                String[] elementArr = matToSubEle.split("@");
                row.set("elemententry", elementArr[1]);
                row.set("subelemententry", elementArr[0]);
            }
        }
    }

    /**
     * Builds the single direct-allocation entry row for a standard-cost bill, with one sub-entry
     * per cost-info row of datatype null, "2" or "3". The bill's use amount must already be set,
     * because it becomes the entry amount.
     */
    public static void setEntryDataForStd(DynamicObject allocBill, DynamicObject bill,
        Map<String, Object> costaccountMap, List<Map<String, Object>> matCostInfos) {
        DynamicObjectCollection entryentity = allocBill.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entryentity.addNew();
        // 按核算对象直接分配
        entry.set("costobejctentry", bill.getLong("costobject"));
        entry.set("qty", bill.getBigDecimal("qty"));
        DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
        BigDecimal totalStandardcost = BigDecimal.ZERO;
        BigDecimal stdQty = bill.getBigDecimal("qty");
        Integer amtPrecision = (Integer)costaccountMap.get("amtprecision");
        if (!CadEmptyUtils.isEmpty(matCostInfos)) {
            // Sequence numbers count only the kept rows, so they stay continuous after filtered
            // rows.
            int seq = 1;
            for (Map<String, Object> info : matCostInfos) {
                String datatype = (String)info.get("datatype");
                // 只保留数据类型为空、2或3的行
                if (datatype != null && !("2".equals(datatype) || "3".equals(datatype))) {
                    continue;
                }
                DynamicObject sub = subentryentity.addNew();
                // 行号
                sub.set("seq", seq);
                seq++;
                sub.set("element", info.get("element"));
                sub.set("subelement", info.get("subelement"));
                // A row with its own quantity describes a component: its material comes from the
                // row, and its quantity is the usage quantity times the row quantity, e.g. 5 × 0.2
                // = 1.0.
                if (info.get("qty") != null) {
                    sub.set("calcbasis", info.get("calcbasis"));
                    sub.set("resource", info.get("resource"));
                    sub.set("submaterial", info.get("submaterial"));
                    sub.set("submatverison", info.get("submatvers"));
                    sub.set("subauxpty", info.get("subauxproperty"));
                    BigDecimal subqty = stdQty.multiply((BigDecimal)info.get("qty"));
                    sub.set("subqty", subqty);
                } else {
                    sub.set("submaterial", allocBill.getLong("material"));
                    sub.set("submatverison", allocBill.getLong("matversion"));
                    sub.set("subauxpty", allocBill.getLong("auxpty"));
                    // Rows without their own quantity use the bill's material, and a zero usage
                    // quantity is shown as 1.
                    sub.set("subqty", stdQty.compareTo(BigDecimal.ZERO) == 0 ? 1 : stdQty);
                }
                BigDecimal standardcost = info.get("stdprice") == null ? BigDecimal.ZERO : (BigDecimal)info.get("stdprice");
                sub.set("standardcost", standardcost);
                totalStandardcost = totalStandardcost.add(standardcost);
                // 当前原币金额=标准成本 * 计划数量
                BigDecimal standardamt = standardcost.multiply(stdQty).setScale(amtPrecision, 4);
                // Each sub-amount is rounded half-up on its own, so their sum can differ slightly
                // from the entry amount. dealDiff receives that amount and the precision.
                sub.set("standardamt", standardamt);
            }
        }
        // 标准成本，当前金额拆分到底层
        entry.set("price", totalStandardcost);
        // The entry price is the plain sum of unit prices, while the amount is the bill's rounded
        // use amount.
        entry.set("amount", allocBill.getBigDecimal("useamount"));
        // 尾差调整到分录行
        BigDecimalUtils.dealDiff(subentryentity, "seq", "standardamt", entry.getBigDecimal("amount"), amtPrecision);
    }

    // 计算标准成本汇总
    public static void countTotalStandardamtForStd(DynamicObject allocBill, DynamicObject bill,
        List<DynamicObject> effeResList, boolean isEffeRes, Integer amtPrecision) {
        // Public helper that sets use amount and cost-info reference from a list of cost rows. A
        // null list gives amount 0 and leaves matcostinfo unset.
        if (effeResList == null) {
            // 无有效数据时金额为0
            allocBill.set("useamount", 0);
            return;
        }
        BigDecimal totalStandardamt = BigDecimal.ZERO;
        // 直接计算，精度按金额精度
        BigDecimal qty = bill.getBigDecimal("qty");
        for (DynamicObject entryRow : effeResList) {
            BigDecimal standardcost = entryRow.getBigDecimal("standardcost");
            // 当前原币金额=标准成本 * 计划数量
            BigDecimal standardamt = standardcost.multiply(qty).setScale(amtPrecision, 4);
            // Each line is rounded half-up to amount precision before being added, as in
            // setBillInfoForStd.
            totalStandardamt = totalStandardamt.add(standardamt);
        }
        // The final setScale only fixes the scale; the lines were already rounded to it.
        allocBill.set("useamount", totalStandardamt.setScale(amtPrecision, 4));
        // The cost-info reference comes from the first row of the list.
        allocBill.set("matcostinfo", effeResList.get(0).get("id"));
    }

    // key  :invorgid@materialid@matversion@auxproperty@bizdate
    private static String getMatCostInfoKey(String[] matCostInfo, StringBuilder matKey) {
        // Rebuilds invorg@material@version@aux@date from a '#'-split cost-info key, using indexes
        // 1, 3, 4, 5 and 6, so it can be matched against the billMap keys.
        matKey.setLength(0);
        // The id parts go through Long.parseLong and are written back as decimal numbers. A
        // non-numeric part throws NumberFormatException.
        Long invorg = Long.parseLong(matCostInfo[1]);
        Long matId = Long.parseLong(matCostInfo[3]);
        Long matVerId = Long.parseLong(matCostInfo[4]);
        Long auxptyId = Long.parseLong(matCostInfo[5]);
        // The date part is copied as text, unparsed.
        String bizDate = matCostInfo[6];
        matKey.append(invorg).append('@').append(matId).append('@').append(matVerId).append('@').append(auxptyId)
            .append('@').append(bizDate);
        return matKey.toString();
    }
}

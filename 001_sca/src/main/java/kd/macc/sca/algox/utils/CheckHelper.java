/*
 * Runs a configured list of checks for one accounting org, cost account and period, and records
 * what they find. The string form of doCheck first saves a new sca_checkresult header, then loads
 * the sca_checkconfig items in sort order. For each item it creates the configured
 * ICalcCheckInterface class by reflection and passes it the parameter JSON, with checkResultId and
 * the current itemDesc added. Last, it points the task record at the saved result.
 * getCheckResultNewEntry appends a row to that result for the current item. A result value of "2"
 * marks a failed row, and the two counting methods query for it.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.sca.algox.finish.checker.ICalcCheckInterface;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class CheckHelper {

    private static final Log logger = LogFactory.getLog(CheckHelper.class);
    // 仅在组织启用多工厂时执行的校验项分录ID
    private static final Long CENTER_MANUORG_ID = 1317214147611471872L;

    /**
     * Fixed pool of MAX_Threads workers, named after this class, created once when the class is
     * loaded.
     */
    private static int MAX_Threads = 4;
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool(CheckHelper.class.getName(), MAX_Threads);

    // 核算组织、成本中心、期间、成本账户过滤
    public static QFilter getCommonFilter(JSONObject checkParamJs) {
        // org, costaccount and period are read with getLong, so these keys must be present. The
        // costcenters and manuOrgIds lists only narrow the filter when they hold at least one id.
        // An empty list means no restriction, not "match nothing".
        QFilter filter = new QFilter("org", "=", checkParamJs.getLong("org"));
        filter.and(new QFilter("costaccount", "=", checkParamJs.getLong("costaccount")));
        filter.and(new QFilter("period", "=", checkParamJs.getLong("period")));

        if (checkParamJs.getJSONArray("costcenters") != null && checkParamJs.getJSONArray("costcenters").size() > 0) {
            filter.and(new QFilter("costcenter", "in", checkParamJs.getJSONArray("costcenters")));
        }
        if (checkParamJs.containsKey("manuOrgIds") && checkParamJs.getJSONArray("manuOrgIds") != null && checkParamJs.getJSONArray("manuOrgIds").size() > 0) {
            filter.and(new QFilter("manuorg", "in", checkParamJs.getJSONArray("manuOrgIds")));
        }        
        return filter;
    }

    // 核算组织、成本中心、期间、成本账户过滤
    public static QFilter getCommonFilter(CalcCheckContext checkParamJs) {
        // Same filter as the JSON overload, built from the typed context instead of parsed
        // parameters.
        QFilter filter = new QFilter("org", "=", checkParamJs.getOrgId());
        filter.and(new QFilter("costaccount", "=", checkParamJs.getCostAccountId()));
        filter.and(new QFilter("period", "=", checkParamJs.getPeriodId()));

        if (checkParamJs.getCostCenterIds() != null && checkParamJs.getCostCenterIds().size() > 0) {
            filter.and(new QFilter("costcenter", "in", checkParamJs.getCostCenterIds()));
        }
        //支持多工厂
        if (checkParamJs.getManuOrgIds() != null && checkParamJs.getManuOrgIds().size() > 0) {
            filter.and(new QFilter("manuorg", "in", checkParamJs.getManuOrgIds()));
        }
        return filter;
    }

    // 核算组织、成本中心
    public static QFilter getOrgAndCostCenterFilter(JSONObject checkParamJs) {
        // Leaves out cost account and period, so it matches data for the org and the chosen cost
        // centers or factories in every period.
        QFilter filter = new QFilter("org", "=", checkParamJs.getLong("org"));
        if (checkParamJs.containsKey("costcenters") && checkParamJs.getJSONArray("costcenters") != null && checkParamJs.getJSONArray("costcenters").size() > 0) {
            filter.and(new QFilter("costcenter", "in", checkParamJs.getJSONArray("costcenters")));
        }
        //支持多工厂
        if (checkParamJs.containsKey("manuOrgIds") && checkParamJs.getJSONArray("manuOrgIds") != null && checkParamJs.getJSONArray("manuOrgIds").size() > 0) {
            filter.and(new QFilter("manuorg", "in", checkParamJs.getJSONArray("manuOrgIds")));
        }
        return filter;
    }

    /**
     * 获取主表及新增一个子表
     */
    public static DynamicObject getCheckResultNewEntry(String checkParam) {

        // Reloads the result header from checkResultId. seq is set after addNew, so the first
        // entry gets 1 and the third gets 3. The entry is not saved here; the caller must save its
        // parent header, as the failure branch of doCheck does.
        JSONObject checkParamJs = JSONObject.fromObject(checkParam);
        // 校验结果
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(checkParamJs.getLong("checkResultId"), "sca_checkresult");
        DynamicObjectCollection entrys = checkResult.getDynamicObjectCollection("entryentity");
        // new 一行
        DynamicObject entry = entrys.addNew();
        entry.set("seq", entrys.size());
        entry.set("item", checkParamJs.getString("itemDesc"));
        return entry;

    }

    /**
     * The header must exist before any checker runs, because checkers find it through
     * checkResultId. The task is updated only after every item has run.
     */
    public static Long doCheck(String param) {
        JSONObject checkparam = JSONObject.fromObject(param);
        Long checkResultId = initCheckReuslt(checkparam);
        doCheck(checkparam, checkResultId);
        updateTask(checkparam, checkResultId);
        return checkResultId;
    }

    public static int getCheckFailCount(Long checkResultId) {

        // Querying an entry field returns one row per matching entry, so the row count is the
        // number of failed entries. For example, two entries with result "2" give 2.
        QFilter filter = new QFilter("id", "=", checkResultId);
        filter.and(new QFilter("entryentity.result", "=", "2"));
        DynamicObjectCollection resultDyCol = QueryServiceHelper.query("sca_checkresult", "entryentity.id", new QFilter[]{filter});
        return CadEmptyUtils.isEmpty(resultDyCol) ? 0 : resultDyCol.size();
    }

    public static Boolean getCheckResult(Long checkResultId, Long[] checkItemId) {
        // Returns TRUE when none of the given entry ids has result "2". This includes ids that
        // match no entry at all.
        QFilter filter = new QFilter("id", "=", checkResultId);
        filter.and(new QFilter("entryentity.result", "=", "2"));
        filter.and(new QFilter("entryentity.id", "in", checkItemId));
        DynamicObjectCollection chekcResult = QueryServiceHelper.query("sca_checkresult", "entryentity.id", new QFilter[]{filter});
        return chekcResult.size() == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    private static void doCheck(JSONObject checkparam, Long checkResultId) {
        // 校验结果id
        checkparam.accumulate("checkResultId", checkResultId);

        long orgId = checkparam.getLong("org");
        // Looked up once per run and reused for every item.
        boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);

        QFilter filter = new QFilter("id", "=", checkparam.getLong("checkConfigId"));
        // The field aliases come from getCheckItemsField, and rows arrive ordered by each item's
        // sort value.
        DynamicObjectCollection checkItems = QueryServiceHelper.query("sca_checkconfig", getCheckItemsField(), new QFilter[]{filter}, "entryentity.sort");
        // 遍历校验项执行校验
        if (checkItems != null && checkItems.size() > 0) {
            for (int index = 0; index < checkItems.size(); index++) {
                DynamicObject checkItem = checkItems.get(index);
                String policyclass = checkItem.getString("class");
                // 校验项名称
                checkparam.remove("itemDesc");
                checkparam.accumulate("itemDesc", checkItem.getString("desc"));
                // 未启用多工厂时跳过该校验项
                if (isOrgEnableMultiFactory || !CENTER_MANUORG_ID.equals(checkItem.getLong("entryId"))) {
                    try {
                        // The configured class must have a public no-argument constructor and
                        // implement ICalcCheckInterface. Otherwise the exception is caught below.
                        Class<?> checkerClass = Class.forName(policyclass);
                        ICalcCheckInterface checker = (ICalcCheckInterface) checkerClass.newInstance();
                        checker.doCheck(checkparam.toString());
                    } catch (Exception e) {
                        // A failing item is logged and recorded, and the loop goes on to the next
                        // item.
                        logger.error(e);
                        // A configuration without items reads back as one row without a class:
                        // no checker, so no failed row.
                        if (!CadEmptyUtils.isEmpty(policyclass)) {
                            // The failed row gets the current item's description and result "2".
                            // It is saved through its parent header, since the entry alone is not
                            // a saveable object.
                            DynamicObject failEntry = getCheckResultNewEntry(checkparam.toString());
                            failEntry.set("result", "2");
                            SaveServiceHelper.save(new DynamicObject[]{(DynamicObject) failEntry.getParent()});
                        }
                    }
                }
            }
        }

    }

    // 校验完成更新任务
    private static void updateTask(JSONObject checkparam, Long checkResultId) {

        // If no task record matches, nothing is changed. Status "2" becomes "4", and any other
        // status is kept. nextpagepara is replaced with a JSON object whose only key is
        // checkResultId.
        QFilter filter = new QFilter("id", "=", checkparam.getLong("taskRecordId"));
        DynamicObject[] taskRecord = BusinessDataServiceHelper.load("sca_taskrecord", "nextpagepara,progress,status", new QFilter[]{filter});
        if (!CadEmptyUtils.isEmpty(taskRecord)) {
            if ("2".equals(taskRecord[0].getString("status"))) {
                taskRecord[0].set("status", "4");
            }
            JSONObject subPagePara = new JSONObject();
            subPagePara.accumulate("checkResultId", checkResultId);
            taskRecord[0].set("nextpagepara", subPagePara.toString());
            SaveServiceHelper.update(taskRecord[0]);
        }
    }

    private static String getCheckItemsField() {
        // The aliases class, desc and entryId are the names doCheck reads from each item row.
        return "entryentity.class class,entryentity.desc desc, entryentity.id entryId";
    }

    private static Long initCheckReuslt(JSONObject checkparam) {
        // The id is generated before saving so that it can be returned and passed to the checkers.
        DynamicObject checkresultInfo = BusinessDataServiceHelper.newDynamicObject("sca_checkresult");
        Long checkresultId = DBServiceHelper.genGlobalLongId();
        checkresultInfo.set("id", checkresultId);
        checkresultInfo.set("org", checkparam.getString("org"));
        checkresultInfo.set("costaccount", checkparam.getString("costaccount"));
        checkresultInfo.set("period", checkparam.getString("period"));
        checkresultInfo.set("checkdate", new Date());

        // Both multi-valued fields are filled from the request, so the saved result records which
        // factories and cost centers were checked.
        setMulControlVal(checkparam, checkresultInfo, "manuOrgIds", "manuorg");
        setMulControlVal(checkparam, checkresultInfo, "costcenters", "costcenter");

        SaveServiceHelper.save(new DynamicObject[]{checkresultInfo});
        return checkresultId;
    }

    private static void setMulControlVal(JSONObject checkparam, DynamicObject checkresultInfo, String jsonKey, String formKey) {
        // Absent keys leave the field empty. Otherwise the array values are copied position by
        // position into an id array.
        if (!checkparam.containsKey(jsonKey)) {
            return;
        }
        JSONArray costCenterArray = checkparam.getJSONArray(jsonKey);
        Object[] costcenterIds = new Object[costCenterArray.size()];
        for (int index = 0; index < costCenterArray.size(); index++) {
            Object costCenterId = costCenterArray.get(index);
            if (null != costCenterId)
                costcenterIds[index] = costCenterId;
        }
        // This resolves the multi-select property, its row type and the inner fbasedataid
        // reference. It then loads the referenced base data by id and adds one row per loaded
        // object, so the row count follows what load returns.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("sca_checkresult");
        MulBasedataProp mulBasedataProp = (MulBasedataProp) mainType.findProperty(formKey);
        DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();

        BasedataProp basedataProp = (BasedataProp) subEntityType.getProperties().get("fbasedataid");
        DynamicObjectCollection rows = (DynamicObjectCollection) mulBasedataProp.getValue(checkresultInfo);

        DynamicObject[] costcentersParam = BusinessDataServiceHelper.load(costcenterIds, basedataProp.getDynamicComplexPropertyType());
        for (DynamicObject cc : costcentersParam) {
            DynamicObject newRow = new DynamicObject(subEntityType);
            rows.add(newRow);
            basedataProp.setValue(newRow, cc);
        }
    }

}

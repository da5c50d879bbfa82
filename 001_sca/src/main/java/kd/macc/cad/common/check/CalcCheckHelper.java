/*
 * Builds check actions from the check configuration. It filters by task type and app, and
 * optionally by item ids, keeps the configured sort order, instantiates each configured class by
 * reflection and gives every action the same context and its item name and level. It also maps a
 * task type to the report entity that AbstractCalcCheckAction writes to.
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 按检查配置（sca_checkconfig）创建检查项
 */
public class CalcCheckHelper {

    private static final Log logger = LogFactory.getLog(CalcCheckHelper.class);
    /**
     * The aliases class, desc and level are the names read from each result row below.
     */
    private static final String CHECK_CONFIG_SELECT_FIELD = "entryentity.class class,entryentity.desc desc,entryentity.level level";
    /**
     * Sorting by the entry sort field makes the returned list follow the configured order.
     */
    private static final String CHECK_CONFIG_ORDER = "entryentity.sort";
    /** 检查级别：不通过时只提醒 */
    private static final String LEVEL_REMIND = "2";

    /**
     * 取检查类型、应用的检查配置中的检查项（指定了检查项id时只取这些），按配置顺序创建检查类，共用同一个检查上下文
     *
     * @param context 检查上下文
     * @param checkItemIds 检查项（检查配置分录）id，Long或字符串；为空时取全部检查项
     * @param calType 检查类型（核算向导的实体标识）
     * @param appNum 应用
     */
    public static List<AbstractCalcCheckAction> getCheckActionList(CalcCheckContext context, List<?> checkItemIds, String calType, String appNum) {
        QFilter filter = new QFilter("calctype", "=", calType);
        filter.and(new QFilter("appnum", "=", appNum));
        if (checkItemIds != null && !checkItemIds.isEmpty()) {
            Set<Long> itemIds = new HashSet<>(checkItemIds.size());
            for (Object itemId : checkItemIds) {
                // Going through toString accepts both Long ids and numeric strings; the set also
                // drops duplicate ids.
                itemIds.add(Long.valueOf(itemId.toString()));
            }
            filter.and(new QFilter("entryentity.id", "in", itemIds));
        }
        DynamicObjectCollection checkItems = QueryServiceHelper.query("sca_checkconfig", CHECK_CONFIG_SELECT_FIELD, new QFilter[]{filter}, CHECK_CONFIG_ORDER);
        List<AbstractCalcCheckAction> checkActions = new ArrayList<>(checkItems.size());
        for (DynamicObject checkItem : checkItems) {
            String className = checkItem.getString("class");
            // Rows with no class configured produce no action and are skipped without logging.
            if (StringUtils.isBlank(className)) {
                continue;
            }
            try {
                // Needs a no-argument constructor the caller can reach; otherwise a
                // ReflectiveOperationException is caught below, and so is a class that is not an
                // AbstractCalcCheckAction.
                AbstractCalcCheckAction action = (AbstractCalcCheckAction) Class.forName(className).getDeclaredConstructor().newInstance();
                action.setContext(context);
                // Only level "2" makes the item remind-level; any other value, or none, makes a
                // failure count as not passed.
                action.setCheckItem(checkItem.getString("desc"), LEVEL_REMIND.equals(checkItem.getString("level")));
                checkActions.add(action);
            } catch (ReflectiveOperationException | ClassCastException e) {
                // 配置的检查类不存在或不是检查项时跳过该检查项
                logger.error(String.format("检查项【%s】的检查类%s无法创建", checkItem.getString("desc"), className), e);
            }
        }
        return checkActions;
    }

    /**
     * 检查报告所在的实体：成本还原检查写还原报告，差异分摊检查写差异分摊计算报告，其余写核算报告
     */
    static String getReportEntity(String taskType) {
        // For example, "sca_factcostreduction" maps to "sca_reductreport", while any task type
        // other than the two named ones maps to "sca_calcreport".
        if ("sca_factcostreduction".equals(taskType)) {
            return "sca_reductreport";
        }
        if ("sca_differencecalcwizards".equals(taskType)) {
            return "sca_restore_calcreport";
        }
        return "sca_calcreport";
    }
}

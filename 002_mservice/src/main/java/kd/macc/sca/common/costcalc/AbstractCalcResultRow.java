/*
 * Holds the key columns shared by calculation result rows and a log, per target property, of where
 * each value came from. The setters and static helpers apply one null rule: ids become 0, decimals
 * become ZERO, and add skips a null addend. addTaskValInfo writes the log and addAllTaskValInfos
 * copies it from another row.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 计算结果分录行的公共部分：分录主键、所属单据id、序号；每个取值的来源过程(单据、字段、数值)
 * 按目标属性记录，便于追溯，过程数据只在内存中，不入库。
 */
public abstract class AbstractCalcResultRow {

    private Long entryId = 0L;
    private Long id = 0L;
    private int seq;

    /**
     * Keyed by target property in insertion order; the field is final, so only its contents
     * change.
     */
    private final Map<String, List<String>> taskValInfos = new LinkedHashMap<>();

    @SimplePropertyAttribute(isPrimaryKey = true, alias = "fentryid", dbType = Types.BIGINT)
    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = id(entryId);
    }

    /** 所属计算结果单id */
    @SimplePropertyAttribute(alias = "fid", dbType = Types.BIGINT)
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id(id);
    }

    @SimplePropertyAttribute(alias = "fseq", dbType = Types.INTEGER)
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * 记录目标属性的一条来源
     * @param entity 来源实体("this" 为本行公式)
     * @param billId 来源单据id
     * @param field 来源字段或公式
     * @param targetProp 目标属性，如 PdCurrQty
     * @param value 取到的值
     */
    public void addTaskValInfo(String entity, String billId, String field, String targetProp, BigDecimal value) {
        // For example, ("sca_x", "5", "qty", "PdCurrQty", 2) appends "sca_x[5].qty=2" under
        // PdCurrQty, and a null value is written as null.
        taskValInfos.computeIfAbsent(targetProp, k -> new ArrayList<>())
                .add(entity + "[" + billId + "]." + field + "=" + value);
    }

    /** 复制另一行某目标属性的来源记录，targetProp 为空时复制全部 */
    public void addAllTaskValInfos(AbstractCalcResultRow other, String targetProp) {
        // Appends rather than replaces, so copying the same row twice duplicates its lines.
        for (Map.Entry<String, List<String>> e : other.taskValInfos.entrySet()) {
            if (targetProp == null || targetProp.equals(e.getKey())) {
                taskValInfos.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).addAll(e.getValue());
            }
        }
    }

    public void clearTaskValInfos(String targetProp) {
        // Removes all lines of one target property; a property with no lines is left unchanged.
        taskValInfos.remove(targetProp);
    }

    /** 空值按 0 累加 */
    protected static BigDecimal add(BigDecimal value, BigDecimal addend) {
        // value itself must not be null; add(5, null) returns 5.
        return addend == null ? value : value.add(addend);
    }

    protected static BigDecimal dec(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    protected static Long id(Long value) {
        return value == null ? Long.valueOf(0L) : value;
    }
}

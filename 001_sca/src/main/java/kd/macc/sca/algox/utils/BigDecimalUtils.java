/*
 * Moves rounding or total differences in an entry collection onto the row with the largest value,
 * so the rows add up to the intended total as far as the precision allows. getBigDecimalOrZero
 * maps null to zero.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @Description:    bigDecimal工具类
 */
public class BigDecimalUtils {

    /**
     * 总差异上抛到金额最大行
     *
     * @param entryEntity 单据体
     * @param keyField    分录关键key
     * @param corrField   要校正的属性
     */
    public static void correctAmt(DynamicObjectCollection entryEntity, String keyField, String corrField, int rate) {
        BigDecimal diffValue = BigDecimal.ZERO;

        BigDecimal maxValue = BigDecimal.ZERO;
        String maxRowIndex = "";
        for (DynamicObject row : entryEntity) {
            BigDecimal value = row.getBigDecimal(corrField);
            //最大值金额
            if (BigDecimal.ZERO.compareTo(maxValue) == 0 || maxValue.compareTo(value) < 0) {
                maxValue = value;
                maxRowIndex = row.getString(keyField);
            }
            BigDecimal roundValue = value.setScale(rate, BigDecimal.ROUND_HALF_UP);
            diffValue = diffValue.add(value.subtract(roundValue));
            row.set(corrField, roundValue);
        }
        // With no key field the rows stay rounded and the residue is dropped.
        if (StringUtils.isEmpty(keyField)) {
            return;
        }
        //将精度差异调整到金额最大行
        for (DynamicObject row : entryEntity) {
            // Every row whose key equals the maximum row's key gets the adjusted value, so only a
            // unique key limits the change to one row.
            if (maxRowIndex.equals(row.getString(keyField))) {
                // Sets the rounded max plus the total residue, rounded to rate, e.g. rows 1.004 and
                // 2.003 at rate 2 give 1.00 and 2.00+0.007=2.007, stored as 2.01.
                row.set(corrField, maxValue.setScale(rate, BigDecimal.ROUND_HALF_UP).add(diffValue).setScale(rate, BigDecimal.ROUND_HALF_UP));
            }
        }
    }

    /**
     * 对单据体中预计与实际金额的差额进行处理
     *
     * @param entryEntity 主单据体对象
     */
    public static void dealDiff(DynamicObjectCollection entryEntity, String indexField, String diffField, BigDecimal calcValue, int amtprecision) {

        BigDecimal maxValue = BigDecimal.ZERO;
        BigDecimal totalAmout = BigDecimal.ZERO;
        String maxRowIndex = "";
        for (DynamicObject row : entryEntity) {
            BigDecimal value = row.getBigDecimal(diffField);
            totalAmout = totalAmout.add(value);
            //最大值金额
            if (BigDecimal.ZERO.compareTo(maxValue) == 0 || maxValue.compareTo(value) < 0) {
                maxValue = value;
                maxRowIndex = row.getString(indexField);
            }
        }
        //计算值与合计金额的差额
        BigDecimal diffValue = calcValue.subtract(totalAmout);
        if (BigDecimal.ZERO.compareTo(diffValue) == 0) {
            return;
        }
        for (DynamicObject row : entryEntity) {
            if (maxRowIndex.equals(row.getString(indexField))) {
                BigDecimal currValue = row.getBigDecimal(diffField);
                row.set(diffField, currValue.add(diffValue));
            }
        }
    }

    /**
     * 如果参数为null，转为0
     */
    public static BigDecimal getBigDecimalOrZero(BigDecimal big) {
        return big == null ? BigDecimal.ZERO : big;
    }
}

/*
 * Lists the steps of actual cost restoration, running from the validity check and clearing earlier
 * data, through gathering completion, result, difference and inventory data, to saving the
 * half-finished-product structure and restoration results, plus recalculating the restoration
 * coefficients. Each step carries a fixed Long id and a multilingual display name. getName turns
 * an id into localized text or null, while getEnumByValue turns it into the constant or throws.
 */
package kd.macc.sca.algox.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

public enum FactCostReductItemEnum {

    CALCTASKCHECK(1157876764790273024L,new MultiLangEnumBridge("合法性检查", "FactCostReductItemEnum_0", "macc-sca-algox")),//合法性检查
    CLEARPREDATA(1163580473255939072L,new MultiLangEnumBridge("清除下一期的期初半成品结构单", "FactCostReductItemEnum_1", "macc-sca-algox")),//清除下一期期初半成品结构单
    CLEARCURRDATA(1163580473255939073L,new MultiLangEnumBridge("清除本期成本还原结果单", "FactCostReductItemEnum_2", "macc-sca-algox")),//清除本期成本还原结果单
    GETMATLOWLEVEL(1163580473255939074L,new MultiLangEnumBridge("取物料低阶码", "FactCostReductItemEnum_3", "macc-sca-algox")),//取物料低阶码
    FINISHINTOSTORE(1163580473255939075L,new MultiLangEnumBridge("完工入库单归集", "FactCostReductItemEnum_4", "macc-sca-algox")),//完工入库单归集
    RELATEPRO(1163580473255939076L,new MultiLangEnumBridge("计算结果单归集", "FactCostReductItemEnum_5", "macc-sca-algox")),//计算结果单归集
    DEALCALCRESULT2(1163580473255939077L,new MultiLangEnumBridge("差异分配单归集", "FactCostReductItemEnum_6", "macc-sca-algox")),//差异分配单归集
    STOREREVGATHER(1163580473255939078L,new MultiLangEnumBridge("存货收发存汇总表取数", "FactCostReductItemEnum_7", "macc-sca-algox")),//存货收发存汇总表取数
    BEGINPERIDHALFPRD(1163580473255939079L,new MultiLangEnumBridge("期初半成品取数", "FactCostReductItemEnum_8", "macc-sca-algox")),//期初半成品取数
    DEALCALCRESULT(1163580473255939080L,new MultiLangEnumBridge("处理计算结果", "FactCostReductItemEnum_9", "macc-sca-algox")),//处理计算结果
    SAVEHALFPRDSTR(1163580473255939081L,new MultiLangEnumBridge("保存期初半成品结构单，保存成本还原结果单", "FactCostReductItemEnum_10", "macc-sca-algox")),//保存期初半成品结构单及成本还原结果单

    //成本还原
    COSTREDUCT(1164333766009703424L,new MultiLangEnumBridge("成本还原", "FactCostReductItemEnum_11", "macc-sca-algox")),
    RECALCREDUCTPARAM(1164333766009703425L,new MultiLangEnumBridge("重算期初半成品还原系数", "FactCostReductItemEnum_12", "macc-sca-algox")),//重算期初半成品还原系数
    ;

    /**
     * Step id. No two constants share an id, so each lookup matches at most one step.
     */
    private Long value;
    private MultiLangEnumBridge bridge;

    FactCostReductItemEnum(Long value, MultiLangEnumBridge bridge){
    	this.value = value;
    	this.bridge = bridge;
    }

    public Long getValue() {
        return value;
    }
    
    /**
     * 获取枚举名称
     * @param value 枚举值
     * @return 枚举名称
     */
    public static String getName(Long value) {
        // Null short-circuits to null, and an id no constant holds, such as 1163580473255939082L,
        // also ends in null.
        if (value == null) {
            return null;
        }
        for (FactCostReductItemEnum se : FactCostReductItemEnum.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }
    
    /**
     * Fetches the localized text through the bridge at each call.
     */
    private String getName() {
    	return this.bridge.loadKDString();
    }

    /**
     * Throws for null or an unknown id rather than returning null. For instance,
     * 1164333766009703425L resolves to RECALCREDUCTPARAM.
     */
    public static FactCostReductItemEnum getEnumByValue(Long value) {
        for (FactCostReductItemEnum resultEnum : FactCostReductItemEnum.values()) {
            if (resultEnum.getValue().equals(value)) {
                return resultEnum;
            }
        }
        throw new KDBizException("get calc report item enum property error: " + value);
    }
}

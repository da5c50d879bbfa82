/*
 * Identifies the steps of a cost calculation report, each by a fixed Long id paired with a
 * multilingual display name. An id can be resolved to its localized name, which gives null when
 * nothing matches. It can also be resolved to the constant itself, which throws a business
 * exception instead.
 */
package kd.macc.sca.algox.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

public enum CalcReportItemEnum {

    CALCTASKCHECK(962097753498876928L,new MultiLangEnumBridge("合法性检查", "CalcReportItemEnum_0", "macc-aca-algox")),//合法性检查
    CLEARPREDATA(962097753498876929L,new MultiLangEnumBridge("清除上次计算结果", "CalcReportItemEnum_1", "macc-aca-algox")),//清除上次计算结果
    MATOUT(962097753498876930L,new MultiLangEnumBridge("材料出库核算", "CalcReportItemEnum_2", "macc-aca-algox")),//材料出库核算
    FINISHCALC(962097753498876931L,new MultiLangEnumBridge("完成产品成本计算", "CalcReportItemEnum_3", "macc-aca-algox")),//完成产品成本计算
    LEVELPRO(962097753498876934L,new MultiLangEnumBridge("等级品中产品入库成本的计算", "CalcReportItemEnum_4", "macc-aca-algox")),//等级品中产品入库成本的计算
    RELATEPRO(962097753498876935L,new MultiLangEnumBridge("联副产品中产品入库成本的计算", "CalcReportItemEnum_5", "macc-aca-algox")),//联副产品中产品入库成本的计算
    DEALCALCRESULT(962097753498876936L,new MultiLangEnumBridge("处理计算结果", "CalcReportItemEnum_6", "macc-aca-algox")),//处理计算结果
    DIFFBILLALLOC(962097753498876937L,new MultiLangEnumBridge("差异分配", "CalcReportItemEnum_7", "macc-aca-algox")),//处理差异分配
    DIFFOUTBILL(962097753498876938L,new MultiLangEnumBridge("差异转出", "CalcReportItemEnum_8", "macc-aca-algox")),//处理差异转出
    ;

    /**
     * Fixed id of the step. Lookups compare it with equals, so a boxed Long of equal value
     * matches.
     */
    private Long value;
    private MultiLangEnumBridge bridge;

    CalcReportItemEnum(Long value, MultiLangEnumBridge bridge){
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
        // A null id returns null here rather than failing, and an unknown id also falls through to
        // null after the scan.
        if (value == null) {
            return null;
        }
        for (CalcReportItemEnum se : CalcReportItemEnum.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }
    
    /**
     * The text comes from the bridge on every call and is not kept in a field.
     */
    private String getName() {
    	return this.bridge.loadKDString();
    }

    /**
     * Unlike getName, a null or unmatched id throws. For example, 962097753498876930L returns
     * MATOUT, while 962097753498876932L, which no constant holds, throws.
     */
    public static CalcReportItemEnum getEnumByValue(Long value) {
        for (CalcReportItemEnum resultEnum : CalcReportItemEnum.values()) {
            if (resultEnum.getValue().equals(value)) {
                return resultEnum;
            }
        }
        throw new KDBizException("get calc report item enum property error: " + value);
    }
}

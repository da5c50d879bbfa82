/*
 * Enumerates the steps of the difference restoration calculation report. These are checking,
 * clearing the previous results, working out the difference-sharing steps, generating the
 * collection, allocation and roll-out bills for the differences, and then handling the result.
 * Each step pairs a Long id with a multilingual name, and the two static lookups map an id either
 * to the name or to the constant.
 */
package kd.macc.sca.algox.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

public enum RestoreCalcReportItemEnum {

    CALCTASKCHECK(1028810041668527104L,new MultiLangEnumBridge("合法性检查", "RestoreCalcReportItemEnum_0", "macc-sca-algox")),//合法性检查
    CLEARPREDATA(1028810041668527105L,new MultiLangEnumBridge("清除上次计算结果", "RestoreCalcReportItemEnum_1", "macc-sca-algox")),//清除上次计算结果
    CALCSTEP(1028810041668527106L,new MultiLangEnumBridge("计算差异分摊步骤", "RestoreCalcReportItemEnum_2", "macc-sca-algox")),//计算差异分摊步骤
    DIFFCOLL(1028810041668527107L,new MultiLangEnumBridge("生成差异归集单", "RestoreCalcReportItemEnum_3", "macc-sca-algox")),//生成差异归集单
    DIFFALLOC(1028810041668527108L,new MultiLangEnumBridge("生成差异分配单", "RestoreCalcReportItemEnum_4", "macc-sca-algox")),//生成差异分配单
    /**
     * Ids are not contiguous: this one jumps from ...108L to ...112L, and DEALCALCRESULT uses an
     * unrelated value, so an id cannot be derived from a constant's position.
     */
    DIFFROLLOUT(1028810041668527112L,new MultiLangEnumBridge("生成差异转出单", "RestoreCalcReportItemEnum_5", "macc-sca-algox")),//生成差异转出单
    DEALCALCRESULT(1031844374692358144L,new MultiLangEnumBridge("处理计算结果", "RestoreCalcReportItemEnum_6", "macc-sca-algox")),//处理计算结果
    ;

    private Long value;
    private MultiLangEnumBridge bridge;

    RestoreCalcReportItemEnum(Long value, MultiLangEnumBridge bridge){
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
        // A null or unmatched id gives null instead of an exception.
        if (value == null) {
            return null;
        }
        for (RestoreCalcReportItemEnum se : RestoreCalcReportItemEnum.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }
    
    private String getName() {
    	return this.bridge.loadKDString();
    }

    /**
     * Null, or an id absent from the list such as 1028810041668527109L, throws a business
     * exception.
     */
    public static RestoreCalcReportItemEnum getEnumByValue(Long value) {
        for (RestoreCalcReportItemEnum resultEnum : RestoreCalcReportItemEnum.values()) {
            if (resultEnum.getValue().equals(value)) {
                return resultEnum;
            }
        }
        throw new KDBizException("get calc report item enum property error: " + value);
    }
}

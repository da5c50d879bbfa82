/*
 * Codes the outcome states of a cost calculation report as the digit strings 1 to 7, and maps a
 * code back to its constant.
 */
package kd.macc.sca.algox.enums;

import kd.bos.exception.KDBizException;

/**
 * 成本核算结果报告
 */
public enum CalcReportResultEnum {

    CALCREPORT_NOEXE("1"),//未执行
    CALCREPORT_RUNNING("2"),//运行中
    CALCREPORT_FAIL("3"),//失败
    CALCREPORT_SUC("4"),//成功
    CALCREPORT_PASS("5"),//已通过
    CALCREPORT_NOPASS("6"),//未通过
    CALCREPORT_TIP("7"),//提示

    ;

    private String value;

    CalcReportResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching is exact string equality, so "4" gives CALCREPORT_SUC, while null, " 4" or any code
     * outside 1 to 7 throws a business exception.
     */
    public static CalcReportResultEnum getEnumByValue(String value) {
        for (CalcReportResultEnum resultEnum : CalcReportResultEnum.values()) {
            if (resultEnum.getValue().equals(value)) {
                return resultEnum;
            }
        }
        throw new KDBizException("get calc report result enum property error: " + value);
    }
}

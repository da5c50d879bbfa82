/*
 * Holds the same seven state codes, 1 to 7, as the calculation report result states, but as its
 * own type with its own reverse lookup.
 */
package kd.macc.sca.algox.enums;

import kd.bos.exception.KDBizException;

/**
 * 成本核算结果报告
 */
public enum CostRecCheckEnum {

    CALCREPORT_NOEXE("1"),//未执行
    CALCREPORT_RUNNING("2"),//运行中
    CALCREPORT_FAIL("3"),//失败
    CALCREPORT_SUC("4"),//成功
    CALCREPORT_PASS("5"),//已通过
    CALCREPORT_NOPASS("6"),//未通过
    CALCREPORT_TIP("7"),//提示

    ;

    private String value;

    CostRecCheckEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the constant whose code equals the argument exactly; null or an unknown code such as
     * "8" throws a business exception.
     */
    public static CostRecCheckEnum getEnumByValue(String value) {
        for (CostRecCheckEnum resultEnum : CostRecCheckEnum.values()) {
            if (resultEnum.getValue().equals(value)) {
                return resultEnum;
            }
        }
        throw new KDBizException("get calc report result enum property error: " + value);
    }
}

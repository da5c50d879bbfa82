/*
 * Maps calculation report type codes "1" to "7" to named constants. getEnumByValue scans every
 * constant and throws KDBizException for an unknown code; a null code also throws, because no
 * stored value equals null.
 */
package kd.macc.sca.algox.restore.check;

import kd.bos.exception.KDBizException;

public enum DiffCheckerEnum {

    CALCREPORT_NOEXE("1"), CALCREPORT_RUNNING("2"), CALCREPORT_FAIL("3"), CALCREPORT_SUC("4"),
    CALCREPORT_PASS("5"), CALCREPORT_NOPASS("6") ,CALCREPORT_TIP("7");

    private String value;

    DiffCheckerEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static DiffCheckerEnum getEnumByValue(String value) {
        DiffCheckerEnum[] enums = values();
        for (DiffCheckerEnum resultEnum : enums) {
            if (resultEnum.getValue().equals(value)) {
                return resultEnum;
            }
        }
        throw new KDBizException("get calc report result enum property error: " + value);
    }
}

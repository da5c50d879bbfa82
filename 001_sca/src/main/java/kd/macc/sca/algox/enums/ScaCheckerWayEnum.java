/*
 * Codes how a check runs: "0" when it runs on its own, "1" when it runs before a calculation.
 */
package kd.macc.sca.algox.enums;

public enum ScaCheckerWayEnum {

    CHECKERWAY_ONlY("0"),//单独检查
    CHECKERWAY_BEFORECALC("1"),//计算前检查

    ;

    private String value;

    ScaCheckerWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}

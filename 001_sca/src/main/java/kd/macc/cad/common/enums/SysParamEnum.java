package kd.macc.cad.common.enums;

/**
 * Values of the cost applications' system parameters.
 */
public enum SysParamEnum {

    /**
     * The values are string codes, "1" and "2"; compare them as strings through getValue.
     */
    RESTOREDIMENSION_ORG("1"),//还原维度：核算组织
    RESTOREDIMENSION_ORGANDMANUORG("2");//还原维度：核算组织+生产组织

    private final String value;

    SysParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

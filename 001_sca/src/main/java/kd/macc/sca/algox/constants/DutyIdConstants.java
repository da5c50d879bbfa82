/*
 * Fixed Long ids telling by-product (5) from main product (4).
 */
package kd.macc.sca.algox.constants;

public class DutyIdConstants {

    /**
     * 副产品和主产品
     */
    public static final Long ASSIST_PRODUCT_ID = 5L;
    public static final Long BASIC_PRODUCT_ID = 4L;
}

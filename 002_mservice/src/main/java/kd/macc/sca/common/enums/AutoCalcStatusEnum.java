package kd.macc.sca.common.enums;

/**
 * Status of an automatic finish-calculation log row (t_sca_autocalclog.fstatus). The order-close
 * intake writes "00" for new rows and "04" when no cost account matches.
 */
public enum AutoCalcStatusEnum {

    NOT_EXECUTE("00"),//未执行
    RUNNING("01"),//执行中
    SUCCESS("02"),//成功
    FAIL("03"),//失败，可重试
    BUSINESS_FAIL("04");//业务失败，不再重试

    /**
     * Stored as the row status. autoFinishCalc writes FAIL when the account lock is held, so the
     * row stays retryable.
     */
    private final String value;

    AutoCalcStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

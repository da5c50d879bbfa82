package kd.macc.cad.common.enums;

/**
 * Lock types of the actual-cost calculations: the entity and operation a lock is taken on.
 */
public enum AcaMutexEnum {

    /**
     * A lock taken under these entity and operation keys can only be released with the same keys.
     */
    CALC_COSTREDC("aca_costreduction", "calc_costredc");//实际成本还原计算

    private final String entityKey;
    private final String operationKey;

    AcaMutexEnum(String entityKey, String operationKey) {
        this.entityKey = entityKey;
        this.operationKey = operationKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}

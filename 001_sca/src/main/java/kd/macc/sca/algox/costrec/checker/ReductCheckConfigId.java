/*
 * Holds fixed Long identifiers as public constants, so other code can refer to them by name
 * instead of repeating the literal values.
 */
package kd.macc.sca.algox.costrec.checker;

public class ReductCheckConfigId {
    public static final Long TASKID = 1158535703890512896L;
    public static final Long CalcComplete = 1028896280778481664L;
    public static final Long ColleAudit = 1028896280778481665L;
    public static final Long DataCheck = 1028896280778481666L;
    public static final Long PurchDiffallocVoucheck = 1028896280778481667L;
    public static final Long CollVoucher = 1028896280778481668L;
    public static final Long BooksOpen = 1028896280778481669L;
    public static final Long MatallocAffirmCheck = 1033996022847682560L;
}

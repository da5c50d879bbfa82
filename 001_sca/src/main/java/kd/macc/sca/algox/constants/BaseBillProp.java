/*
 * Property keys shared by bill entities: the common header fields, the entry and sub entry entity
 * names, cost accounting fields such as cost center, cost object and period, and the operation
 * keys save, submit, unsubmit, audit and unaudit. CalcReportProp, CheckConfigProp and
 * CheckResultProp extend it, so these keys are reachable through those classes too; a subclass
 * constant with the same name hides the one declared here.
 */
package kd.macc.sca.algox.constants;

public class BaseBillProp {
    /**
     * These static final Strings are compile-time constants, so the Java compiler inlines their
     * values into every class that uses them; after changing a value, the using classes must be
     * recompiled too.
     */
    public static final String ID = "id";
    public static final String BILLNO = "billno";
    public static final String ORG = "org";
    public static final String CREATOR = "creator";
    public static final String MODIFIER = "modifier";
    public static final String AUDITOR = "auditor";
    public static final String BILLSTATUS = "billstatus";
    public static final String AUDITDATE = "auditdate";
    public static final String CREATETIME = "createtime";
    public static final String MODIFYTIME = "modifytime";
    public static final String MASTERID = "masterid";
    public static final String ENTRYENTITY = "entryentity";
    public static final String SUBENTRYENTITY = "subentryentity";

    public static final String AMOUNT = "amount";
    public static final String COSTCENTER = "costcenter";
    public static final String COSTOBJECT = "costobject";
    public static final String COSTACCOUNT = "costaccount";
    public static final String PERIOD = "period";
    public static final String CURRENCY = "currency";
    public static final String WAREHOUSE = "warehouse";
    public static final String LOCATION = "location";
    public static final String MATVERSION = "matversion";
    public static final String AUXPTY = "auxpty";
    public static final String LOTCODERULE = "lotcoderule";
    public static final String COSTDRIVER = "costdriver";
    public static final String EXPENSEIMTEM = "expenseitem";
    public static final String APPNUM = "appnum";
    public static final String BENEFCOSTCENTER = "benefcostcenter";

    /**
     * 操作
     */
    public static final String SAVE = "save";
    /**
     * SUBMIT through UNAUDIT are operation keys, not field keys, and sit beside SAVE under the
     * operation heading.
     */
    public static final String SUBMIT = "submit";
    public static final String UNSUBMIT = "unsubmit";
    public static final String AUDIT = "audit";
    public static final String UNAUDIT = "unaudit";
}

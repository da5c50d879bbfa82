/*
 * Check result bill keys: check date, item, result, description, result id and manufacturing org,
 * added to the keys inherited from BaseBillProp.
 */
package kd.macc.sca.algox.constants;

public class CheckResultProp extends BaseBillProp {
    // 检查日期
    public static final String CHECKDATE = "checkdate";
    // 检查项
    public static final String ITEM = "item";
    // 检查结果
    public static final String RESULT = "result";
    // 检查描述
    public static final String CHECKDESC = "checkdesc";
    // 检查结果ID
    public static final String CHECKRESULTID = "checkResultId";
    //生产组织
    public static final String MANUORG = "manuorg";
}

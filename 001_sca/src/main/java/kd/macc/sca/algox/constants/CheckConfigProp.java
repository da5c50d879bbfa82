/*
 * Check configuration bill keys: desc and checkConfigId added to BaseBillProp.
 */
package kd.macc.sca.algox.constants;

public class CheckConfigProp extends BaseBillProp {
    // 描述
    public static final String DESC = "desc";
    // 检查项配置ID
    public static final String CHECKCONFIGID = "checkConfigId";
}

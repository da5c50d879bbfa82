package kd.macc.cad.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Accounting-organisation settings.
 */
public class OrgHelper {

    /**
     * Whether the accounting org keeps its costs per manufacturing org (the "multifactoryaccount"
     * parameter of the cost application); an unset parameter gives false.
     */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        Object value = SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L, "multifactoryaccount");
        // Only the text "true" (any case) gives true. Any other value, such as "1", gives false.
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }
}

package kd.macc.sca.algox.utils;

/**
 * Debug trace keyword of a calculation, in the form column=value (e.g. material=1001): the rows
 * whose column has that value are logged step by step.
 */
public class ScaDebugHelper {

    /**
     * The keyword set for the calculation named by key, read from the system property
     * "sca.debug.&lt;key&gt;"; null when none is set, which leaves tracing off.
     */
    public static String getDebugKeyword(String key) {
        return System.getProperty("sca.debug." + key);
    }
}

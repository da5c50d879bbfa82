/*
 * Application id strings for cad, sca and aca held as plain constants.
 */
package kd.macc.sca.algox.constants;

public class AppIdConstants {

    public static final String CAD_ID = "cad";
    public static final String SCA_ID = "sca";
    public static final String ACA_ID = "aca";


}

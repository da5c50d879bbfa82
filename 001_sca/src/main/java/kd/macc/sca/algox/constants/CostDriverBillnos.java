/*
 * Bill numbers of the preset system cost drivers, one group for aca and one for sca. Each value
 * joins CD_, the app code, a six-digit sequence and the _sys suffix.
 */
package kd.macc.sca.algox.constants;

public class CostDriverBillnos {

	 /**
     *ACA
     */
    public static final String CD_ACA_FACTNED = "CD_ACA000001_sys";// 完工数量
    public static final String CD_ACA_PLANNED = "CD_ACA000002_sys";// 投产数量
    public static final String CD_ACA_WIPQTY = "CD_ACA000003_sys";// 在制品完工系数
    public static final String CD_ACA_STDWORKHOUR = "CD_ACA000004_sys";// 标准工时
    public static final String CD_ACA_MACHINEHOUR = "CD_ACA000005_sys";// 机时
    public static final String CD_ACA_LABORHOUR = "CD_ACA000006_sys";// 人时
    /**
     *sca
     */
    public static final String CD_SCA_FACTNED = "CD_SCA000001_sys";	// 完工数量
    public static final String CD_SCA_PLANNED = "CD_SCA000002_sys";// 投产数量
    public static final String CD_SCA_WIPQTY = "CD_SCA000003_sys";// 在制品完工系数

    /**
     * The sca group has no 000004 entry; its machine hour and labor hour codes still end in 000005
     * and 000006, as in the aca numbering.
     */
    public static final String CD_SCA_MACHINEHOUR = "CD_SCA000005_sys";// 机时
    public static final String CD_SCA_LABORHOUR = "CD_SCA000006_sys";// 人时
}

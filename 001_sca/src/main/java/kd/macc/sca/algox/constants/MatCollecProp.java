package kd.macc.sca.algox.constants;

/**
 * 原材料集中台账
 */
public class MatCollecProp {
    // 完工产品
    public static final String MATERIAL = "material";// 物料
    public static final String MATVERSION = "matversion";// 物料版本
    public static final String AUXPTY = "auxpty";// 辅助属性
    public static final String QTY = "qty";// 基本数量
    public static final String WAREHOUSE = "warehouse";// 仓库
    public static final String LOCATION = "location";// 仓位
    // 成本分配对象
    public static final String COSTOBJECT = "costobject";// 产品
    public static final String LOTCODERULE = "lotcoderule";// 批号
    public static final String UNIT = "unit";// 单位



}

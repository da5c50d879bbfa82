/*
 * Holds the string field keys of a material allocation bill, on top of the keys inherited from
 * BaseBillProp. The keys are grouped by where the field sits. The header holds date, period,
 * allocation status and type. Then come the finished product and cost object fields, the cost
 * object entry with quantity, price and amount, and the sub-entry for the current allocation with
 * element, sub-material and standard cost. Code passes these strings to read or write bill fields,
 * so changing a value here changes every such access.
 */
package kd.macc.sca.algox.constants;

/**
 * 原材料分配
 */
public class MatAllcoProp extends BaseBillProp {
    public static final String BIZDATE = "bizdate";
    public static final String PERIOD = "period";
    public static final String BIZTYPE = "biztype";

    public static final String MATCOLLECT = "matcollect";// 用料集中单
    public static final String USEQTY = "useqty";// 用量
    public static final String USEAMOUNT = "useamount";// 用料金额
    /**
     * 分配状态
     */
    public static final String ALLOCSTATUS = "allocstatus";// 分配状态

    public static final String ALLOCTYPE = "alloctype";// 分配类型

    public static final String ALLOCTOR = "alloctor";// 分配人员
    public static final String ALLOCATEDATE = "allocatedate";// 分配日期
    public static final String USETYPE = "usetype";// 用料类型
    public static final String MATCOSTINFO = "matcostinfo";

    public static final String SRCSYNCDATE = "srcsyncdate";
    public static final String MATUSESRCBILLENTRYID = "matusesrcbillentryid";

    // 完工产品
    public static final String MATERIAL = "material";// 物料
    public static final String MATVERSION = "matversion";// 物料版本
    public static final String AUXPTY = "auxpty";// 辅助属性
    public static final String WAREHOUSE = "warehouse";// 仓库
    public static final String LOCATION = "location";// 仓位
    // 成本分配对象
    public static final String COSTOBJECT = "costobject";// 产品
    public static final String LOTCODERULE = "lotcoderule";// 批号
    public static final String UNIT = "unit";// 单位

    //成本计算对象分录
    public static final String SUBMAT = "submat";// 用料子集
    /**
     * COSTOBEJCTENTRY and SUBCOSTOBEJCTENTRY below share the same Chinese label but hold different
     * keys, costobejctentry and subcostobejct, so choose by the key the rows are stored under.
     */
    public static final String COSTOBEJCTENTRY = "costobejctentry";// 成本计算对象分录
    public static final String QTY = "qty";// 数量
    public static final String PRICE = "price";// 单价
    public static final String AMOUNT = "amount";// 金额

    public static final String SUBCOSTOBEJCTENTRY = "subcostobejct";// 成本计算对象分录
    public static final String PROBILL = "probill";//生产订单
    public static final String PROBILLROW = "probillrow";//生产订单行
    public static final String ALLOCVALUE = "allocvalue";//分配值
    public static final String ELEMENTENTRY = "elemententry";// 成本项目
    public static final String SUBELEMENTENTRY = "subelemententry";// 二级科目
    public static final String SUBENTRYENTITY = "subentryentity";// 用料子单据体

    //本次分配子单据体
    public static final String ELEMENT = "element";// 成本项目
    public static final String SUBELEMENT = "subelement";// 二级科目
    public static final String SUBMATERIAL = "submaterial";  // 子材料
    public static final String SUBMATVERISON = "submatverison";// 子物料版本
    public static final String SUBAUXPTY = "subauxpty"; // 子辅助属性
    /**
     * SUBQTY is the quantity on a sub-entry row, kept under its own key so it does not collide
     * with QTY on the entry row.
     */
    public static final String SUBQTY = "subqty";// 数量
    public static final String STANDARDCOST = "standardcost";// 标准成本
    public static final String STANDARDAMT = "standardamt";// 标准金额
    public static final String RESOURCE = "resource" ;// 资源
    public static final String CALCBASIS = "calcbasis" ;// 计算依据
    public static final String APPNUM = "appnum" ;// 应用编码
    public static final String PRODUCT_GROUP = "productgroup";//产品组别
    //临时字段
    public static final String ENTRYSRC="entrysrc";//用料子分录ID
}

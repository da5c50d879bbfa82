/*
 * Fixed Long ids of the preset cost elements: material, material fee, manufacturing fee, and
 * resource and outsourcing processing fees. They are boxed Longs outside the small cached range,
 * so compare them with equals, not ==.
 */
package kd.macc.sca.algox.constants;

public class ElementConstant {

    /**
     * 材料成本项目
     */
    public static final Long MATERIAL_ID = 773126985240072192L;
    /**
     * 材料费用成本项目
     */
    public static final Long MATERIALFEE_ID = 773141433937984512L;
    /**
     * 制造费用成本项目
     */
    public static final Long MFGFEE_ID = 773177371976173568L;
    /**
     * 加工费-资源费用成本项目
     */
    public static final Long RESOURCE_ID = 773173188837423104L;
    /**
     * 加工费-外协费用成本项目
     */
    public static final Long OUTWORK_ID = 773173574319126528L;

}

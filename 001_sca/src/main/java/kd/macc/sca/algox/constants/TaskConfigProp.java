/*
 * Field keys of a task configuration: header number, name and next entity, the implementing class,
 * and each step entry's sequence, name and next entity.
 */
package kd.macc.sca.algox.constants;

public class TaskConfigProp extends BaseBillProp {

    public static final String NUMBER = "number";
    public static final String NAME="name";
    public static final String NEXTENTITY="nextentity";
    //算法实现类
    public static final String DOCLASS="class";
    public static final String ENTITYENTRY="entryentity";
    public static final String SEQ="seq";
    public static final String SUBNAME="subname";
    public static final String SUBNEXTENTITY="subnextentity";

}

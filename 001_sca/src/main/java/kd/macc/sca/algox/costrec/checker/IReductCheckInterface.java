/*
 * Declares one reduction check operation that receives a string id.
 */
package kd.macc.sca.algox.costrec.checker;

/**
 * 回转校验接口
 */
public interface IReductCheckInterface {

    void doCheck(String pkId);

}

package kd.macc.sca.algox.finish.checker;

/**
 *
 * Description: 计算前的检查
 *
 */
public interface ICalcCheckInterface {

    /**
     * check calculation
     *
     * @param batchno batchno
     */
    void doCheck(String batchno);

}

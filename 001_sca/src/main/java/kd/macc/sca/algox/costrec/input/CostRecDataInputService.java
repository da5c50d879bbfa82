package kd.macc.sca.algox.costrec.input;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.macc.sca.algox.utils.IInfoMsgHandler;

/**
 * Supplies the finish, semi-finished summary and balance data sets for cost recovery, one material
 * level at a time.
 */
public interface CostRecDataInputService {


    /**
     * 获取物料体系分层列表
     * @return
     */
    List<Set<Long>> getMatLvlList();

    /**
     * 获取完工数据
     * @return
     */
    DataSet buildFinishDataSet(final Long orgId, final Long costAccountId,final Set<Long> materialIds, final IInfoMsgHandler imh);

    /**
     * 获取半成品数据
     * @param orgId
     * @param costaccountId
     * @param periodId
     * @param materialIdSet
     * @return
     */
    DataSet buildPreConstrDataSet(final Long orgId, final Long costaccountId,final Long periodId,final Set<Long> materialIdSet);

    /**
     * 获取存货核算余额数据
     * @param orgId
     * @param costaccountId
     * @param materialIdSet
     * @return
     */
    DataSet buildBalanceDataSet(final Long orgId, final Long costaccountId,final Set<Long> materialIdSet);


}

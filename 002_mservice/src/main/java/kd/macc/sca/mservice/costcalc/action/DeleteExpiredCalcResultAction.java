/*
 * Deletes the calculation results that the batch result manager marks as expired, on a pool thread
 * and in a new transaction of its own. The action does nothing when no expired ids exist.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;

public class DeleteExpiredCalcResultAction extends AbstractSingleBatchAction {

    private static final Log LOG = LogFactory.getLog(DeleteExpiredCalcResultAction.class);

    @Override
    protected void doExecute() {
        // 待删旧计算结果
        final Set<Long> expiredCalcResultIds = getSingleBatchResultManager().getExpiredCalcResultIds();
        if (expiredCalcResultIds.isEmpty()) {
            LOG.info(ResManager.loadKDString("删除过期计算结果：没有过期计算结果，返回", "DeleteExpiredCalcResultAction_0", "macc-sca-mservice", new Object[0]));
            return;
        }
        LOG.info(String.format(ResManager.loadKDString("删除过期计算结果：共 %s 张", "DeleteExpiredCalcResultAction_1", "macc-sca-mservice", new Object[0]), expiredCalcResultIds.size()));

        // 在新事务中异步删除过期计算结果
        ThreadPools.executeOnce("DeleteExpiredCalcResultAction.deleteCalcResult", new Runnable() {
            @Override
            public void run() {
                try (TXHandle h = TX.requiresNew()) {
                    deleteCalcResult(expiredCalcResultIds);
                }
            }
        });
    }

    private void deleteCalcResult(Set<Long> calcResultId) {
        // Null or empty input returns without loading metadata or calling delete.
        if (calcResultId == null || calcResultId.isEmpty()) {
            return;
        }
        // Deletes every listed id through the "sca_calcresult" entity type in one call.
        MainEntityType dt = EntityMetadataCache.getDataEntityType("sca_calcresult");
        DeleteServiceHelper.delete(dt, calcResultId.toArray());
    }

}

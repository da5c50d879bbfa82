/*
 * Logs the start and hands the whole argument set to a new PriceDiffAllocProcessor inside
 * beforCalculate. No input dataset is set here.
 */
package kd.macc.sca.algox.wip;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.sca.algox.alloc.PriceDiffAllocProcessor;
import kd.macc.sca.algox.wip.function.AbstractCalcFunction;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 进销差价分派：把本期采购价差单未结转金额按出库比率和成本对象领用量分派到成本对象（sca_pricediffalloc），
 * 并回写价差单结转金额；分派作业由 PriceDiffAllocProcessor 运行，本处理器不再提交自己的作业
 */
public class PriceDiffDispatchCalcProcessor extends AbstractCalcProcessor {

    PriceDiffDispatchCalcProcessor(AbstractCalcFunction calculateFunction, CalcDataArgs args) {
        super(calculateFunction, args);
    }

    @Override
    public void beforCalculate(CalcDataArgs args) {
        logger.info(ResManager.loadKDString("进销差价分派开始", "PriceDiffDispatchCalcProcessor_0", "macc-sca-algox"));
        new PriceDiffAllocProcessor().allocate(args);
    }
}

/*
 * Picks the AbstractCalcProcessor subclass for a CalcEnum value once, in the constructor, and
 * delegates calculate() to it. Material, manufacturing fee and unabsorbed fee kinds get a matching
 * calculation function. Final material, price difference and purchase difference allocation kinds
 * get none, so their processors are built with a null function.
 */
package kd.macc.sca.algox.wip;

import kd.macc.sca.algox.alloc.output.CalcResult;
import kd.macc.sca.algox.constants.CalcEnum;
import kd.macc.sca.algox.wip.function.MatCalcFunction;
import kd.macc.sca.algox.wip.function.MfgFeeCalcFunction;
import kd.macc.sca.algox.wip.function.MfgUnAbsorbFeeCalcFunction;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * @Description: 算法调用类，根据枚举类型创建对应的 AbstractCalcProcessor，
 * 并关联对应的 AbstractCalcFunction
 **/
public class CalcStrategyProcessor {

    private AbstractCalcProcessor calcProcessor = null;

    /**
     * Any CalcEnum value not handled below leaves calcProcessor null, and calculate() then throws
     * NullPointerException.
     */
    public CalcStrategyProcessor(CalcEnum calcEnum, CalcDataArgs args) {
        switch (calcEnum) {
            case MATERIAL:
                calcProcessor = new MatCalcProcessor(new MatCalcFunction(), args);
                break;
            case MFGFEE:
                calcProcessor = new MfgFeeCalcProcessor(new MfgFeeCalcFunction(), args);
                break;
            case MFGUNABSORBFEE:
                calcProcessor = new MfgUnAbsorbFeeCalcProcessor(new MfgUnAbsorbFeeCalcFunction(), args);
                break;
            case MATFINAL:
                calcProcessor = new MatFinalCalcProcessor(null, args);
                break;
            case PRICEDIFF:
                calcProcessor = new PriceDiffDispatchCalcProcessor(null, args);
                break;
            case PRICEDIFFALLOC:
                calcProcessor = new PurchDiffAllocCalcProcessor(null, args);
                break;
        }
    }

    public CalcResult calculate() {
        // Returns whatever the chosen processor reports; with the base doCalculate, job errors
        // come back as a failed CalcResult rather than as an exception.
        return calcProcessor.calculate();
    }

}

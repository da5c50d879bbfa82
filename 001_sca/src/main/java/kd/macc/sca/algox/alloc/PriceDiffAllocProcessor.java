/*
 * Allocates purchase price differences in a single AlgoX run for one calculation scope. It first
 * clears the previous results and gathers the unallocated difference amounts, the inventory
 * outflow and balance data, and the material use quantities. From these it derives per-material
 * out rates, which are passed with the cost objects' use quantities to PriceDiffFunction through a
 * PriceDiffAllocParam. The difference rows are grouped by material, version, auxiliary property,
 * create type, element and sub-element. PriceDiffFunction reduces each group, and
 * FinishPriceDiffFunction, given the arguments, reduces its output. The job's rows are then
 * discarded.
 */
package kd.macc.sca.algox.alloc;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.sca.algox.alloc.function.FinishPriceDiffFunction;
import kd.macc.sca.algox.alloc.function.PriceDiffFunction;
import kd.macc.sca.algox.alloc.input.PriceDiffAllocParam;
import kd.macc.sca.algox.alloc.output.AllocResult;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.PriceDiffHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

public class PriceDiffAllocProcessor {

	private final static Log logger = LogFactory.getLog(PriceDiffAllocProcessor.class);

	public AllocResult allocate(CalcDataArgs args) {
		// 删除上次的分配结果
		logger.info("删除上次的分配结果");
		// Runs before any data is read, so the new run starts with the previous results already
		// removed.
		PriceDiffHelper.removeAllocResult(args);
		// 获取采购价差单未转入金额信息
		logger.info("获取当期采购价差单未转入金额信息");
		DataSet priceDiffNoIntoAmt = PriceDiffHelper.getPriceDiffGroupData(args);
		// 分配基数信息。出库，期末余额信息
		logger.info("获取存货核算物料的出库和期末余额信息");
		DataSet matBalanceData = PriceDiffHelper.getMatBalanceData(args);
		logger.info("获取物料领用数量信息");
		DataSet matUseData = PriceDiffHelper.getMatUseData(args);
		// 获取物料的转出比率信息
		logger.info("获取物料的转出比率");
		// Combines outflow and balance figures with use quantities into one rate per string key,
		// later read by PriceDiffFunction.
		Map<String, BigDecimal> calcOutRateInfos = PriceDiffHelper.calcOutRate(matBalanceData,matUseData);
		// 获取物料被成本对象领用的数量信息
		logger.info("获取物料被成本对象领用的数量信息");
		Map<String, Map<String, BigDecimal>> costObjectUseMatQtyMap = PriceDiffHelper.getMatAllocResult(args);
		JobSession session = AlgoX.createSession("kd.macc.sca.algox.alloc.PriceDiffAllocProcessor.allocate");
		Input processingAllocInput = new DataSetInput(priceDiffNoIntoAmt);
		DataSetX processingAllocDx = session.fromInput(processingAllocInput);

		PriceDiffFunction allocFunction = new PriceDiffFunction();
		PriceDiffAllocParam allocParam = new PriceDiffAllocParam();
		allocParam.setCalcOutRateInfos(calcOutRateInfos);
		allocParam.setCostObjectUseMatQtyMap(costObjectUseMatQtyMap);
		// Period and currency ids go in as strings, so both must be non-null here.
		allocParam.setPeriodId(args.getPeriodId().toString());
		allocParam.setCurrencyId(args.getCurrencyId().toString());
		DynamicObject[] currency = BusinessDataServiceHelper.load(new Object[] { args.getCurrencyId() },
				EntityMetadataCache.getDataEntityType("bd_currency"));
		// When no currency row loads, a precision of 2 is used.
		allocParam.setPrecision(CadEmptyUtils.isEmpty(currency) ? 2 : currency[0].getInt("amtprecision"));
		allocFunction.setAllocParam(allocParam);
		// Each group holds the difference rows for one material, version, auxiliary property,
		// create type, element and sub-element combination.
		DataSetX mainDs = processingAllocDx
				.groupBy(new String[] {"materialid","mversionid","auxptyid","createtype","elementid","subelementid"}).reduceGroup(allocFunction);
		FinishPriceDiffFunction finishFunction = new FinishPriceDiffFunction();
		finishFunction.setArgs(args);
		mainDs = mainDs.reduceGroup(finishFunction);
		mainDs.output(new IgnoreOutput());
		try {
			// Waits up to 60 minutes; timeouts are logged and then propagated.
			session.commit(60, TimeUnit.MINUTES);
		} catch (CommitTimeoutException e) {
			logger.error(e);
			throw e;
		} catch (RunningTimeoutException e) {
			logger.error(e);
			throw e;
		}
		// Returns null, so callers get no AllocResult from this path.
		return null;
	}
}

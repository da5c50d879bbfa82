/*
 * Allocates material consumption records. It loads the sca_matalloc rows whose ids the base class
 * passes in. Before the base class hands the parameter to AllocFunction, it attaches the
 * materials' actual and unit cost data, so the function receives both the rows and their cost
 * data.
 */
package kd.macc.sca.algox.alloc;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.alloc.function.AllocFunction;
import kd.macc.sca.algox.alloc.input.AllocDataParameter;
import kd.macc.sca.algox.utils.MatCostHelper;

public class MatAllocProcessor extends AllocProcessor {

	private final static Log logger = LogFactory.getLog(MatAllocProcessor.class);

	@Override
	protected DataSet getAllocDataSet(Set<Long> allocDataIds) {
		QFilter filter = new QFilter("id", QCP.in, allocDataIds);
		// Precision is aliased, so each row carries both the currency amount precision and the
		// base unit precision used for quantities.
		DataSet processingAllocDataSet = QueryServiceHelper.queryDataSet(
				"kd.macc.cad.algox.test.MatAllocProcessor.getAllocDataSet", "sca_matalloc",
				"id,org,costaccount,costcenter,period,"
						+ "material,useqty,currency.amtprecision,material.baseunit.precision precision,bizdate,matversion,auxpty," + "billno,manuorg,matcostinfo",
				new QFilter[] { filter }, null);
		return processingAllocDataSet;
	}

	@Override
	protected void setFunctionAttr(AllocFunction allocFunction, AllocDataParameter param) {
		// 获取物料的实际成本信息和单位成本信息
		Map<String, Map<String, List<BigDecimal>>> matCostInfoMap = MatCostHelper.getMatCostInfo(param.getCollDataMap().keySet());
		param.setMatCostDataMap(matCostInfoMap);
		super.setFunctionAttr(allocFunction, param);
	}
}

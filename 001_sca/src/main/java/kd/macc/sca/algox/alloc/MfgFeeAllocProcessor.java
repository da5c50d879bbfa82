/*
 * Allocates manufacturing fee records by loading the requested sca_mfgfeealloc rows for the base
 * class's AlgoX pipeline.
 */
package kd.macc.sca.algox.alloc;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MfgFeeAllocProcessor extends AllocProcessor {

	@Override
	protected DataSet getAllocDataSet(Set<Long> allocDataIds) {
		QFilter filter = new QFilter("id", QCP.in, allocDataIds);
		DataSet processingAllocDataSet = QueryServiceHelper.queryDataSet(
				"kd.macc.cad.algox.test.AllocTestCase.testAlloc", "sca_mfgfeealloc",
				"id,org,costaccount,costcenter,period,"
						+ "expenseitem,noalcsubelementid subelement,amount,currency.amtprecision amtprecision,noalcelementid",
				new QFilter[] { filter }, null);
		return processingAllocDataSet;
	}
}

/*
 * Builds standard material cost rows for a costing period from finished-output bills and effective
 * standard cost results. getStdCost reads inbound quantities for the requested org, cost centers,
 * date range and cost objects. It resolves the cost type through the cost account and left-joins
 * each bill line to the effective result for its material, BOM version and auxiliary property.
 * Quantities are multiplied by component quantity and standard price, then split into two tagged
 * row sets by calcdatatype. Both sets are padded with zero placeholder columns, unioned, and
 * summed per cost object, component and element.
 */
package kd.macc.sca.algox.utils;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.alloc.input.CalcDataArgs;

public class DiffMatCostHelper {
	private final static int MAP_INITIAL_CAPACITY = 16;

	/**
	 * 获取差异数据
	 **/
	public static DataSet getStdCost(CalcDataArgs calcDataArgs) {

		// Algo key for the inbound-quantity query only; the standard result query below passes its
		// own key.
		String alokey = "kd.macc.sca.algox.utils.MatCostHelper.getStdCost";

        // 过滤条件准备
        QFilter commonFilter = new QFilter("org", "=", (Long) calcDataArgs.getOrgId());
        // An empty cost center list adds no cost center condition, so every cost center of the org
        // is read.
        if (!CadEmptyUtils.isEmpty(calcDataArgs.getCostCenterIds())) {
            commonFilter.and(new QFilter("costcenter", "in", calcDataArgs.getCostCenterIds()));
        }
        // Both bounds are inclusive: a bill booked exactly on the start or end date is included.
        commonFilter.and(new QFilter("bookdate", "<=", calcDataArgs.getEndDate()));
        commonFilter.and(new QFilter("bookdate", ">=", calcDataArgs.getStartDate()));
        // Restricts the entry lines, not the bill headers, to the requested cost objects.
        QFilter costObjectFilter = new QFilter("entryentity.costobject", "in", calcDataArgs.getCostObjects());
        // The inbound query below also writes org, cost account and period ids as literal numeric
        // columns, so every row carries them into the grouping keys.
        QFilter billstatus = new QFilter("billstatus", "=", "C");

        //生产入库数据
        DataSet finishInputQty = QueryServiceHelper.queryDataSet( alokey, "cad_factnedoutputbill",
                Long.valueOf(calcDataArgs.getOrgId().toString()) + " orgid,"
                + "costcenter.masterid costcenterid,"
                + Long.valueOf(calcDataArgs.getCostAcctId().toString()) + " costaccountid,"
                + Long.valueOf(calcDataArgs.getPeriodId().toString()) + " periodid,"
                + "entryentity.costobject.id costobjectid,"
                + "entryentity.costobject.material.masterid materialid,"
                + "entryentity.costobject.bomversion.id matversionid,"
                + "entryentity.costobject.auxpty.id auxptyid,"
                + "entryentity.qty qty,bizdate",
                new QFilter [] {commonFilter, costObjectFilter, billstatus}, null);

        // The cost account must exist: a missing record leaves costaccountInfo null and the next
        // line throws NullPointerException. The master id of its cost type selects which standard
        // results apply.
        DynamicObject costaccountInfo = BusinessDataServiceHelper.loadSingle(calcDataArgs.getCostAcctId(), "cal_bd_costaccount");
        DynamicObject costTypeInfo = BusinessDataServiceHelper.loadSingle(costaccountInfo.getLong("costtype.masterid"), "cad_costtype");

        //标准物料成本计算结果
        QFilter costtypeFilter = new QFilter("costtype", "=", costTypeInfo.getLong("masterid"));
        // Only result entries with datatype 2, 3 or 4 are read; the two selects below route them
        // into the sub and comp row sets.
        QFilter calcTypeFilter = new QFilter("entryentity.datatype", "in", new String [] {"2", "3", "4"});
        // Restricts results to records flagged as main data.
        QFilter stdIsMainDataFilter = new QFilter("ismaindata", "=", 1);

        DataSet calcDataSet =QueryServiceHelper.queryDataSet("kd.macc.cad.business.check.ProductStdCostCheckAction.getCalcCostObjectDataSet", "cad_calceffectiveresult",
            "material.masterid matid,matvers.id matverId,auxproperty.id auxptyId,entryentity.submaterial.id submatid,entryentity.submatvers.id submatverId,entryentity.subauxproperty.id subauxptyId,effectdate,expdate,"
            + "entryentity.resource.id resourceid,entryentity.calcbasis calcbasis,"
            + "entryentity.element.masterid elementid,entryentity.subelement.masterid subelementid,entryentity.subelement.type subelementtype,"
            + "entryentity.qty subqty,entryentity.stdprice stdprice,entryentity.datatype calcdatatype",
            new QFilter[] {costtypeFilter, calcTypeFilter, stdIsMainDataFilter}, null);

        //数量*物料标准成本
        JoinDataSet joinDataSet = finishInputQty.join(calcDataSet, JoinType.LEFT);
        // Bill lines are matched to results on material master id, BOM version and auxiliary
        // property together. A line with no match keeps its left-side columns, and its right-side
        // columns are empty.
        joinDataSet.on("materialid","matid");
        joinDataSet.on("matversionid","matverId");
        joinDataSet.on("auxptyid","auxptyId");
        DataSet calcAllDataSet = joinDataSet.select(
                new String [] { "orgid","costaccountid","periodid","costcenterid","costobjectid","qty", "bizdate"},
                new String [] { "matid","matverId","auxptyId","submatid","submatverId","subauxptyId", "effectdate","expdate","resourceid","calcbasis","elementid","subelementid","subelementtype","subqty","stdprice","calcdatatype" } ).finish();

       // Each matched entry yields stdqty = qty * subqty and stdcost = qty * stdprice; with qty
       // 10, subqty 2 and stdprice 3 that gives stdqty 20 and stdcost 30. Only rows whose bizdate
       // lies within effectdate..expdate (inclusive) are kept, so a result is applied only on the
       // dates it covers.
       calcAllDataSet = calcAllDataSet.select(
                "orgid,costaccountid,periodid,costcenterid,costobjectid," +
                "matid materialid,matverId matversionid, auxptyId auxptyid,bizdate,effectdate,expdate, " +
                "submatid,submatverId,subauxptyId,resourceid,calcbasis,elementid,subelementid,subelementtype,qty*subqty stdqty,qty*stdprice stdcost,calcdatatype")
                .where(" expdate >= bizdate and effectdate <= bizdate");

        // Rows with calcdatatype '2' or '3' become datatype '2' rows keyed by the sub-material;
        // difftype is '1' when subelementtype is '001' or '002' and '2' otherwise. The zero
        // columns give both sets the same schema for the union.
        DataSet stdCostSubData = calcAllDataSet.select("orgid,costaccountid,periodid,costcenterid,costobjectid,"
				+ "submatid materialid,submatverId matversionid,subauxptyId auxptyid,resourceid,calcbasis,elementid,subelementid,subelementtype,"
				+ "stdqty,stdcost,'3' caltype,"
				+ "case when subelementtype == '001' OR subelementtype == '002' then '1' else '2' end  difftype,"
				+ "'2' datatype,calcdatatype,"
				+ "                                       "
				+ "0 pdstartqty,0 pdstartamount,"
				+ "0 pdcurrqty,0 pdcurramount,"
				+ "0 pdcompqty,0 pdcompanount,"
				+ "0 pdendqty,0 pdendamount,"
				+ "0 diff,0 totalqty,0 totalamount,"
				+ "0 totalstdqty,0 totalstdamount").where(" calcdatatype = '2' or calcdatatype = '3' ");

		// Same projection tagged datatype '1' for calcdatatype '2' or '4'. An entry with '2'
		// therefore appears once in each set, while '3' and '4' entries appear in only one set.
		DataSet stdCostCompData = calcAllDataSet.select("orgid,costaccountid,periodid,costcenterid,costobjectid,"
				+ "submatid materialid,submatverId matversionid,subauxptyId auxptyid,resourceid,calcbasis,elementid,subelementid,subelementtype,"
				+ "stdqty,stdcost,'3' caltype,"
				+ "case when subelementtype == '001' OR subelementtype == '002' then '1' else '2' end  difftype,"
				+ "'1' datatype,calcdatatype,"
				+ "                                       "
				+ "0 pdstartqty,0 pdstartamount,"
				+ "0 pdcurrqty,0 pdcurramount,"
				+ "0 pdcompqty,0 pdcompanount,"
				+ "0 pdendqty,0 pdendamount,"
				+ "0 diff,0 totalqty,0 totalamount,"
				+ "0 totalstdqty,0 totalstdamount").where(" calcdatatype = '2' or calcdatatype = '4'");

        // 汇总
        DataSet stdCostAllDataSet = stdCostSubData.union(stdCostCompData);
        // bizdate, the effect and expiry dates and subelementtype are not keys, so lines from
        // several bills for the same cost object and component collapse into one row.
        GroupbyDataSet groupDataSet = stdCostAllDataSet.groupBy(new String[]{
                "orgid"
                , "costaccountid"
                , "periodid"
                , "costcenterid"
                , "costobjectid"
                , "materialid"
                , "matversionid"
                , "auxptyid"
                , "elementid"
                , "subelementid"
                , "difftype"
                , "caltype"
                , "datatype"
                , "resourceid"
                , "calcbasis"
                , "calcdatatype"

        });
        // The placeholder columns sum to 0; only stdqty and stdcost accumulate real values.
        groupDataSet.sum("pdstartqty");
        groupDataSet.sum("pdstartamount");
        groupDataSet.sum("pdcurrqty");
        groupDataSet.sum("pdcurramount");
        groupDataSet.sum("pdcompqty");
        groupDataSet.sum("pdcompanount");
        groupDataSet.sum("pdendqty");
        groupDataSet.sum("pdendamount");
        groupDataSet.sum("diff");
        groupDataSet.sum("totalqty");
        groupDataSet.sum("totalamount");
        groupDataSet.sum("totalstdqty");
        groupDataSet.sum("totalstdamount");
        groupDataSet.sum("stdqty");
        groupDataSet.sum("stdcost");
		String seleFields = "orgid, costaccountid, costobjectid, costcenterid, periodid, elementid, subelementid, materialid, auxptyid, matversionid, datatype, difftype, caltype," +
                " resourceid, calcbasis, calcdatatype," +
                " stdqty, stdcost, pdstartqty, pdstartamount, pdcurrqty, pdcurramount, pdcompqty, pdcompanount," +
                " pdendqty, pdendamount, diff, totalqty, totalamount, totalstdqty, totalstdamount,0 costupdatediffamt";
        // Fixes the output column order and appends costupdatediffamt as a constant 0.
        return groupDataSet.finish().select(seleFields);
	}
}

/*
 * Saves the difference-calculation result for one cost object group into two entry tables. Rows in
 * the group are split into summary rows (type "S", one per related cost object) and detail rows.
 * Each detail's difference amounts under the start, curr, comp, end and total prefixes are added
 * into the matching summary row, and the detail is written as a type "1" entry. Summary rows then
 * have their actual-cost amounts recomputed as amount plus differences and are written as type "5"
 * entries. Each table is filled by one batch insert, and its rows are linked to the other table's
 * rows by a shared entry id.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;

public class DiffCalcResultSaveFunction extends GroupReduceFunction {
  
  private static final long serialVersionUID = 1L;
  /**
   * The column order here fixes the order in which reduce appends to the first parameter list:
   * entry id, bill id, type, related cost object, six id columns, then the start and curr blocks
   * of quantity, amount, actual cost and difference fields without falldiff, for 34 placeholders
   * in all.
   */
  private static final String INSERT_SQL1 = "insert into t_sca_comdiffresultentry(fentryid,fid,ftype1,frelacostobjectid1,felementid1,fsubelementid1,fmaterialid1,fauxptyid1,fmatversionid1,fbaseunitid1,fstartqty1,fstartamt1,fstartactcostupamt1,fstartdiffqty1,fstartmadediff1,fstartmadeupamt1,fstartunjoindiffamt1,fstartstdcostupamt1,fstartorddiff1,fstartinvoicediff1,fstartfeediff1,fstartotherdiff1,fcurrqty1,fcurramt1,fcurractcostupamt1,fcurrdiffqty1,fcurrmadediff1,fcurrmadeupamt1,fcurrunjoindiffamt1,fcurrstdcostupamt1,fcurrorddiff1,fcurrinvoicediff1,fcurrfeediff1,fcurrotherdiff1) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  /**
   * This companion table is keyed by the same fentryid. It takes the start and curr falldiff
   * columns, then the comp, end and total blocks including falldiff, for 43 placeholders filled in
   * the order reduce appends to the second list.
   */
  private static final String INSERT_SQL2 = "insert into t_sca_comdiffresultentry_v(fentryid,fid,fstartfalldiff1,fcurrfalldiff1,fcompqty1,fcompamt1,fcompactcostupamt1,fcompdiffqty1,fcompmadediff1,fcompmadeupamt1,fcompunjoindiffamt1,fcompstdcostupamt1,fcomporddiff1,fcompinvoicediff1,fcompfeediff1,fcompotherdiff1,fcompfalldiff1,fendqty1,fendamt1,fendactcostupamt1,fenddiffqty1,fendmadediff1,fendmadeupamt1,fendunjoindiffamt1,fendstdcostupamt1,fendorddiff1,fendinvoicediff1,fendfeediff1,fendotherdiff1,fendfalldiff1,ftotalqty1,ftotalamt1,ftotalactcostupamt1,ftotaldiffqty1,ftotalmadediff1,ftotalmadeupamt1,ftotalunjoindiffamt1,ftotalstdcostupamt1,ftotalorddiff1,ftotalinvoicediff1,ftotalfeediff1,ftotalotherdiff1,ftotalfalldiff1) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  
  /**
   * Maps a cost object id to the result bill id written into fid; a group whose cost object is
   * absent from this map writes nothing.
   */
  private Map<Long,Long> costobjectDiffCalcResultIdMap = null;
  
  public DiffCalcResultSaveFunction(Map<Long,Long> costobjectDiffCalcResultIdMap) {
    this.costobjectDiffCalcResultIdMap = costobjectDiffCalcResultIdMap;
  }
  
  @Override
  public RowMeta getResultRowMeta() {
    // The output layout is the input layout unchanged.
    return sourceRowMeta;
  }

  @Override
  public void reduce(Iterable<RowX> iterable, Collector collector) {
    // 需要区分两部分数据，一部分为SUM部分，而后计算出实际发生额，另一部分区分类型，主要用于记录差异调整部分
    Map<Long, RowX> sumRowMap = Maps.newHashMapWithExpectedSize(10);
    List<RowX> rows = Lists.newArrayList();
    // These lists run in parallel: index k of each list holds the two halves of one entry sharing
    // an entry id, so every addition must be made to both.
    List<Object[]> paramObjectArrs1 = new ArrayList<>(10);
    List<Object[]> paramObjectArrs2 = new ArrayList<>(10);
    Long costobjectId = null;
    for (RowX row : iterable) {
      // The cost object is read from the first row only, so every row of the group is treated as
      // belonging to it.
      if(costobjectId == null) {
        costobjectId = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
      }
      if ("S".equals(row.getString(sourceRowMeta.getFieldIndex("type")))) {
        Long relacostobject = row.getLong(sourceRowMeta.getFieldIndex("relacostobject"));
        // If two summary rows share a related cost object, the later one replaces the earlier in
        // the map.
        sumRowMap.put(relacostobject, row);
      } else {
        rows.add(row);
      }
    }
    
    if(!this.costobjectDiffCalcResultIdMap.containsKey(costobjectId)) {
      return;
    }
    
    Long calcResultBillId = this.costobjectDiffCalcResultIdMap.get(costobjectId);
    
    for (RowX row : rows) {
      Long relacostobject = row.getLong(sourceRowMeta.getFieldIndex("relacostobject"));
      // Summary rows are changed in place here, so when they are written below they include the
      // differences of every matching detail; a detail with no summary row is still written.
      if (sumRowMap.containsKey(relacostobject)) {     
        // 需要加上此时的差异金额
        sumDiffAmt(sumRowMap.get(relacostobject), row, "start", DiffCalcHelper.DIFF_FIELD_ARR);
        sumDiffAmt(sumRowMap.get(relacostobject), row, "curr", DiffCalcHelper.DIFF_FIELD_ARR);
        sumDiffAmt(sumRowMap.get(relacostobject), row, "comp", DiffCalcHelper.DIFF_FIELD_ARR);
        sumDiffAmt(sumRowMap.get(relacostobject), row, "end", DiffCalcHelper.DIFF_FIELD_ARR);
        sumDiffAmt(sumRowMap.get(relacostobject), row, "total", DiffCalcHelper.DIFF_FIELD_ARR);
      }
      // One new id per entry is used in both inserts so the two table rows can be joined.
      Long entryId = ID.genLongId();
      List<Object> paramObjects1 = Lists.newArrayList();
      paramObjects1.add(entryId);
      paramObjects1.add(calcResultBillId);
      // Type "1" marks a detail entry; summary entries use "5" below.
      paramObjects1.add("1");
      paramObjects1.add(relacostobject);
      addParamObjByLong(new String[]{"element","subelement","material","auxpty","mversion","baseunit"}, row, paramObjects1);
      List<Object> paramObjects2 = Lists.newArrayList();
      paramObjects2.add(entryId);
      paramObjects2.add(calcResultBillId);
      addParamObjByBigDecimal(new String[] { "startqty", "startamount", "startactcostupamt" }, row, paramObjects1);
      // false drops falldiff here because INSERT_SQL1 has no falldiff columns; those values go to
      // the second table instead.
      addParamObjByBigDecimal("start", DiffCalcHelper.DIFF_FIELD_ARR, row, paramObjects1, false);
      addParamObjByBigDecimal(new String[] { "currqty", "curramount", "curractcostupamt" }, row, paramObjects1);
      addParamObjByBigDecimal("curr", DiffCalcHelper.DIFF_FIELD_ARR, row, paramObjects1, false);
      // 影响差异字段
      addParamObjByBigDecimal(new String[] { "startfalldiff", "currfalldiff", "compqty", "compamount", "compactcostupamt" }, row, paramObjects2);
      // true keeps falldiff for comp, end and total, matching their falldiff columns in
      // INSERT_SQL2.
      addParamObjByBigDecimal("comp", DiffCalcHelper.DIFF_FIELD_ARR, row, paramObjects2, true);
      addParamObjByBigDecimal(new String[] { "endqty", "endamount", "endactcostupamt" }, row, paramObjects2);
      addParamObjByBigDecimal("end", DiffCalcHelper.DIFF_FIELD_ARR, row, paramObjects2, true);
      addParamObjByBigDecimal(new String[] { "totalqty", "totalamount", "totalactcostupamt" }, row, paramObjects2);
      addParamObjByBigDecimal("total", DiffCalcHelper.DIFF_FIELD_ARR, row, paramObjects2, true);
      paramObjectArrs1.add(paramObjects1.toArray());
      paramObjectArrs2.add(paramObjects2.toArray());
    }
    
    
    // 根据差异字段重新计算实际发生额
    for (RowX sumRow : sumRowMap.values()) {
      // This runs only after every detail has been merged, so actual cost reflects the summed
      // differences; for example, startamount 100 with start differences summing to 3 gives
      // startactcostupamt 103.
      calcActAmt(sumRow, "start", "startactcostupamt", DiffCalcHelper.DIFF_FIELD_ARR, "startamount");
      calcActAmt(sumRow, "curr", "curractcostupamt", DiffCalcHelper.DIFF_FIELD_ARR, "curramount");
      calcActAmt(sumRow, "comp", "compactcostupamt", DiffCalcHelper.DIFF_FIELD_ARR, "compamount");
      calcActAmt(sumRow, "end", "endactcostupamt", DiffCalcHelper.DIFF_FIELD_ARR, "endamount");
      calcActAmt(sumRow, "total", "totalactcostupamt", DiffCalcHelper.DIFF_FIELD_ARR, "totalamount");
    }
    
    //写入合计
    for (RowX sumRow : sumRowMap.values()) {
      // Summary entries repeat the detail layout exactly, so any change to the column order must
      // be made in both loops.
      Long relacostobject = sumRow.getLong(sourceRowMeta.getFieldIndex("relacostobject"));
      Long entryId = ID.genLongId();
      List<Object> paramObjects1 = Lists.newArrayList();
      paramObjects1.add(entryId);
      paramObjects1.add(calcResultBillId);
      paramObjects1.add("5");
      paramObjects1.add(relacostobject);
      addParamObjByLong(new String[]{"element","subelement","material","auxpty","mversion","baseunit"}, sumRow, paramObjects1);
      List<Object> paramObjects2 = Lists.newArrayList();
      paramObjects2.add(entryId);
      paramObjects2.add(calcResultBillId);
      addParamObjByBigDecimal(new String[] { "startqty", "startamount", "startactcostupamt" }, sumRow, paramObjects1);
      addParamObjByBigDecimal("start", DiffCalcHelper.DIFF_FIELD_ARR, sumRow, paramObjects1, false);
      addParamObjByBigDecimal(new String[] { "currqty", "curramount", "curractcostupamt" }, sumRow, paramObjects1);
      addParamObjByBigDecimal("curr", DiffCalcHelper.DIFF_FIELD_ARR, sumRow, paramObjects1, false);
      // 影响差异字段
      addParamObjByBigDecimal(new String[] { "startfalldiff", "currfalldiff", "compqty", "compamount", "compactcostupamt" }, sumRow, paramObjects2);
      addParamObjByBigDecimal("comp", DiffCalcHelper.DIFF_FIELD_ARR, sumRow, paramObjects2, true);
      addParamObjByBigDecimal(new String[] { "endqty", "endamount", "endactcostupamt" }, sumRow, paramObjects2);
      addParamObjByBigDecimal("end", DiffCalcHelper.DIFF_FIELD_ARR, sumRow, paramObjects2, true);
      addParamObjByBigDecimal(new String[] { "totalqty", "totalamount", "totalactcostupamt" }, sumRow, paramObjects2);
      addParamObjByBigDecimal("total", DiffCalcHelper.DIFF_FIELD_ARR, sumRow, paramObjects2, true);
      paramObjectArrs1.add(paramObjects1.toArray());
      paramObjectArrs2.add(paramObjects2.toArray());
    }
    
    // Both batches go through the "cal" route, and the first-table rows are sent before their
    // companion rows.
    executeBatch(INSERT_SQL1, paramObjectArrs1);
    
    executeBatch(INSERT_SQL2, paramObjectArrs2);
  }
  
  private void executeBatch(final String sql, final List<Object[]> entrys) {
    DB.executeBatch(DBRoute.of("cal"), sql, entrys);
  }

  /**
   * 根据差异字段重新计算实际发生额
   */
  private void calcActAmt(RowX row, String pre, String targetfield, String[] diffFieldArr, String stAmtField) {
    BigDecimal stAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(stAmtField)));
    for (String field : diffFieldArr) {
      stAmt = stAmt.add(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(pre + field))));
    }
    row.set(sourceRowMeta.getFieldIndex(targetfield), stAmt);
  }

  /**
   * Appends each id field in the given order and substitutes 0 for null, so the insert gets no
   * null ids.
   */
  private void addParamObjByLong(String[] fieldKey, RowX row, List<Object> paramObj) {
    for (String field : fieldKey) {
      Long val = row.getLong(sourceRowMeta.getFieldIndex(field));
      if (val == null) {
        val = 0L;
      }
      paramObj.add(val);
    }
  }
  
  /**
   * Appends each decimal field in order and substitutes zero for null.
   */
  private void addParamObjByBigDecimal(String[] fieldKey, RowX row, List<Object> paramObj) {
    for (String field : fieldKey) {
      BigDecimal val = row.getBigDecimal(sourceRowMeta.getFieldIndex(field));
      if (val == null) {
        val = BigDecimal.ZERO;
      }
      paramObj.add(val);
    }
  }
  
  /**
   * Appends the value of pre plus each field name; when isDealFallDiff is false the falldiff entry
   * is skipped, so one fewer value is appended.
   */
  private void addParamObjByBigDecimal(String pre, String[] fieldKey, RowX row, List<Object> paramObj, boolean isDealFallDiff) {
    for (String field : fieldKey) {
      if ("falldiff".equals(field) && !isDealFallDiff) {
        continue;
      }
      BigDecimal val = row.getBigDecimal(sourceRowMeta.getFieldIndex(pre + field));
      if (val == null) {
        val = BigDecimal.ZERO;
      }
      paramObj.add(val);
    }
  }

  /**
   * Adds curRow's value of each prefixed field to sumRow's value, counting nulls on either side as
   * zero, and stores the result in sumRow; for example, a summary value of 10 and a detail value
   * of 3 give 13.
   */
  private void sumDiffAmt(RowX sumRow, RowX curRow, String fieldPre, String[] fieldKeys) {
    for (String field : fieldKeys) {
      String actField = fieldPre + field;
      BigDecimal val = curRow.getBigDecimal(sourceRowMeta.getFieldIndex(actField));
      if (val == null) {
        val = BigDecimal.ZERO;
      }
      sumRow.set(sourceRowMeta.getFieldIndex(actField),
          val.add(BigDecimalUtils.getBigDecimalOrZero(sumRow.getBigDecimal(sourceRowMeta.getFieldIndex(actField)))));
    }
  }

}

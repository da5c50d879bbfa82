/*
 * Reads accounting periods from the bd_period entity: the dates of one or several periods, a date
 * range clipped at now, and the neighbouring non-adjustment period of the same period type. Date
 * lookups go through the cache with a sub-entity type holding only begindate and enddate. The
 * previous and next searches instead load the full current period, query ids by year and period
 * number, and load the first match.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class PeriodHelper {

    public static DynamicObject getPeriod(Long periodId) {
        return BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
    }

    /**
     * Returns {begindate, enddate}, or null when the period is not found in the cache.
     */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        List<String> selectFields = new ArrayList<>(2);
        selectFields.add("begindate");
        selectFields.add("enddate");
        MainEntityType type = (MainEntityType) EntityMetadataCache.getSubDataEntityType("bd_period", selectFields);
        Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache(new Object[]{periodId}, type);
        if (CadEmptyUtils.isEmpty(periods)) {
            return null;
        }
        DynamicObject period = periods.get(periodId);
        if (period == null) {
            return null;
        }
        Date[] dates = new Date[]{period.getDate("begindate"), period.getDate("enddate")};
        return dates;
    }

    /**
     * Does the same lookup as getPeriodStartAndEndTime, but an unknown period yields an empty map
     * rather than null, and the found dates sit under the keys begindate and enddate.
     */
    public static Map<String, Date> getStartAndEndTimeByPeriod(Long periodId) {
        Map<String, Date> date = new HashMap<>(2);
        List<String> selectFields = new ArrayList<>(2);
        selectFields.add("begindate");
        selectFields.add("enddate");
        MainEntityType type = (MainEntityType) EntityMetadataCache.getSubDataEntityType("bd_period", selectFields);
        Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache(new Object[]{periodId}, type);
        if (CadEmptyUtils.isEmpty(periods)) {
            return date;
        }
        DynamicObject period = periods.get(periodId);
        if (period != null) {
            date.put("begindate", period.getDate("begindate"));
            date.put("enddate", period.getDate("enddate"));
        }
        return date;
    }

    /**
     * Returns the id of the latest non-adjustment period of the same period type that precedes the
     * given one, or 0L when the input is null or nothing matches; getNextPeriodId signals absence
     * with null instead.
     */
    public static Long getPrePeriodId(Object periodId){
        if (periodId == null){
            return 0L;
        }
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(periodId, type);
        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
        QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
        QFilter filterNum =new QFilter("periodnumber", "<", currPeriod.getInt("periodnumber"));
        // pfilter selects the same year with a smaller period number, and pYear, an earlier year,
        // is attached to it with or().
        QFilter pfilter = filterYear.and(filterNum);
        QFilter pYear = new QFilter("periodyear", "<", currPeriod.getInt("periodyear"));
        pfilter.or(pYear);
        QFilter q = new QFilter("isadjustperiod", "=", false);
        // Sorting by year and then number, both descending, puts the nearest earlier period first;
        // for example, from period 5, period 4 of that year sorts ahead of period 3.
        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[]{filterType, pfilter, q}, "periodyear desc, periodnumber desc");
        if (cols.size() > 0){
            return BusinessDataServiceHelper.loadSingle(cols.get(0).getLong("id"), type).getLong("id");
        }
        return 0L;
    }

    /**
     * 说明: 如果当前系统日期在期初和期末日期之间，则以期初和当前时间为期间。
     * @param period
     * @return
     */
    public static Map<String, Date> getPeriodBeginDateAndEndDate(DynamicObject period){
        Map<String, Date> resultPeriod = new HashMap<>(16);
        Date beginDate = period.getDate("begindate");
        Date endDate = period.getDate("enddate");
        resultPeriod.put("begindate", beginDate);
        Date curDate = TimeServiceHelper.now();
        // When now lies inside [begindate, enddate], inclusive at both ends, enddate is replaced
        // by now; a period of days 1 to 31 read on day 15 ends on day 15, while a closed or future
        // period keeps its own end.
        if (beginDate.compareTo(curDate) <=0 && curDate.compareTo(endDate) <=0){
            resultPeriod.put("enddate", curDate);
        } else {
            resultPeriod.put("enddate", endDate);
        }
        return resultPeriod;
    }

    /**
     * Spans the given periods from the earliest begindate to the latest enddate, covering any gaps
     * between them, and returns an empty map when none are found in the cache.
     */
    public static Map<String, Date> getDateByPeriod(Set<Long> periodIds) {
        Map<String, Date> date = new HashMap<>(10);
        List<String> selectFields = new ArrayList<>(2);
        selectFields.add("begindate");
        selectFields.add("enddate");
        MainEntityType type = (MainEntityType) EntityMetadataCache.getSubDataEntityType("bd_period", selectFields);
        Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache(periodIds.toArray(), type);
        if (CadEmptyUtils.isEmpty(periods)) {
            return date;
        }
        Date beginDate = null, endDate = null;
        for(DynamicObject period : periods.values()){
            // Comparing raw millisecond values keeps the minimum begin and maximum end whatever
            // the iteration order of the map.
            if (beginDate == null || beginDate.getTime() > period.getDate("begindate").getTime()){
                beginDate = period.getDate("begindate");
            }
            if (endDate == null || endDate.getTime() < period.getDate("enddate").getTime()){
                endDate = period.getDate("enddate");
            }
        }
        date.put("begindate", beginDate);
        date.put("enddate", endDate);
        return date;
    }

    /**
     * 说明: 获取下一会计期间。
     * @param curPeriodId
     * @return
     */
    public static DynamicObject getNextPeriod(Object curPeriodId){
        // Mirrors getPrePeriodId: it finds the earliest later non-adjustment period of the same
        // type by ascending year and number, and returns the loaded period, or null when the input
        // is null or no later period exists.
        if (curPeriodId == null){
            return null;
        }
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
        QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
        QFilter filterNum =new QFilter("periodnumber", ">", currPeriod.getInt("periodnumber"));
        QFilter pfilter = filterYear.and(filterNum);
        QFilter pYear = new QFilter("periodyear", ">", currPeriod.getInt("periodyear"));
        pfilter.or(pYear);
        QFilter q = new QFilter("isadjustperiod", "=", false);
        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[]{filterType, pfilter, q}, "periodyear asc, periodnumber asc");
        if (cols.size() > 0){
            return BusinessDataServiceHelper.loadSingle(cols.get(0).getLong("id"), type);
        }
        return null;
    }

    /**
     * 说明: 获取下一会计期间ID。
     * @param curPeriodId
     * @return
     */
    public static Long getNextPeriodId(Object curPeriodId){
        // Loads the full next period only to read its id, and a null from getNextPeriod passes
        // straight through.
        DynamicObject rs = getNextPeriod(curPeriodId);
        if (rs != null){
            return rs.getLong("id");
        }
        return null;
    }
}

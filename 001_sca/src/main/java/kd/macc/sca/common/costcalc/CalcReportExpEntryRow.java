/*
 * Bean for one exception entry of the calculation report. Each getter's annotation maps a property
 * to a column of t_aca_calcreport_exp through its alias and SQL type. The entity type is built
 * once from this class and returned statically.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;
import java.sql.Types;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * 成本计算报告(sca_calcreport)的异常分录行：差异率超出上下限的成本核算对象，记实际成本、标准成本、差异额与差异率。
 */
@DataEntityTypeAttribute(tableName = "t_aca_calcreport_exp", dbRouteKey = "cal")
public class CalcReportExpEntryRow {

    /**
     * Built once from this class's annotations through OrmUtils and shared by every instance.
     */
    private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(CalcReportExpEntryRow.class);

    private long entryId;
    private long id;
    private int seq;
    private long costObject;
    /**
     * The four amounts start at BigDecimal.ZERO, so unset values are zero rather than null unless
     * a setter passes null.
     */
    private BigDecimal actualCost = BigDecimal.ZERO;
    private BigDecimal standardCost = BigDecimal.ZERO;
    private BigDecimal differentMoney = BigDecimal.ZERO;
    private BigDecimal differentRatio = BigDecimal.ZERO;

    public static IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    /**
     * fentryid is the primary key of this entry row.
     */
    @SimplePropertyAttribute(isPrimaryKey = true, alias = "fentryid", dbType = Types.BIGINT)
    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    /**
     * fid is a separate column from the fentryid key.
     */
    @SimplePropertyAttribute(alias = "fid", dbType = Types.BIGINT)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * fseq holds the entry's sequence number as an int.
     */
    @SimplePropertyAttribute(alias = "fseq", dbType = Types.INTEGER)
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * fcostobjectid holds the cost object id as a plain long, with no object reference.
     */
    @SimplePropertyAttribute(alias = "fcostobjectid", dbType = Types.BIGINT)
    public long getCostObject() {
        return costObject;
    }

    public void setCostObject(long costObject) {
        this.costObject = costObject;
    }

    @SimplePropertyAttribute(alias = "factualcost", dbType = Types.DECIMAL)
    public BigDecimal getActualCost() {
        return actualCost;
    }

    public void setActualCost(BigDecimal actualCost) {
        this.actualCost = actualCost;
    }

    @SimplePropertyAttribute(alias = "fstandardcost", dbType = Types.DECIMAL)
    public BigDecimal getStandardCost() {
        return standardCost;
    }

    public void setStandardCost(BigDecimal standardCost) {
        this.standardCost = standardCost;
    }

    @SimplePropertyAttribute(alias = "fdifferentmoney", dbType = Types.DECIMAL)
    public BigDecimal getDifferentMoney() {
        return differentMoney;
    }

    public void setDifferentMoney(BigDecimal differentMoney) {
        this.differentMoney = differentMoney;
    }

    @SimplePropertyAttribute(alias = "fdifferentratio", dbType = Types.DECIMAL)
    public BigDecimal getDifferentRatio() {
        return differentRatio;
    }

    public void setDifferentRatio(BigDecimal differentRatio) {
        this.differentRatio = differentRatio;
    }
}

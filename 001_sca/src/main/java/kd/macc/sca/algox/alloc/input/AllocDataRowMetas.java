/*
 * Carries the column layouts (kd.bos.algo RowMeta) of three row sets used in allocation: the
 * processing-allocation rows, the allocation-standard setting rows and the standard-value rows.
 * Each layout is null until its setter runs.
 */
package kd.macc.sca.algox.alloc.input;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public class AllocDataRowMetas implements Serializable {

    /**
     * The three layouts are set and read independently, and nothing here ties them together or
     * checks them against actual rows.
     */
    private RowMeta processingAllocRowMeta;
    private RowMeta allocStdSettingRowMeta;
    private RowMeta allocStdValueRowMeta;

    public RowMeta getProcessingAllocRowMeta() {
        return processingAllocRowMeta;
    }

    public void setProcessingAllocRowMeta(RowMeta processingAllocRowMeta) {
        this.processingAllocRowMeta = processingAllocRowMeta;
    }

    public RowMeta getAllocStdSettingRowMeta() {
        return allocStdSettingRowMeta;
    }

    public void setAllocStdSettingRowMeta(RowMeta allocStdSettingRowMeta) {
        this.allocStdSettingRowMeta = allocStdSettingRowMeta;
    }

    public RowMeta getAllocStdValueRowMeta() {
        return allocStdValueRowMeta;
    }

    public void setAllocStdValueRowMeta(RowMeta allocStdValueRowMeta) {
        this.allocStdValueRowMeta = allocStdValueRowMeta;
    }
}

/*
 * Holds a weight value for one combination of material, version and auxiliary property. The three
 * keys are untyped Objects, and every field starts as null. It is not serializable and only stores
 * and returns what is set.
 */
package kd.macc.sca.algox.alloc.input;

import java.math.BigDecimal;

public class SubMatWeight {

    private Object lastMaterial;
    private Object lastVersion;
    private Object lastAuxpty;

    private BigDecimal weightValue;

    public Object getLastMaterial() {
        return lastMaterial;
    }

    public void setLastMaterial(Object lastMaterial) {
        this.lastMaterial = lastMaterial;
    }

    public Object getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(Object lastVersion) {
        this.lastVersion = lastVersion;
    }

    public Object getLastAuxpty() {
        return lastAuxpty;
    }

    public void setLastAuxpty(Object lastAuxpty) {
        this.lastAuxpty = lastAuxpty;
    }

    public BigDecimal getWeightValue() {
        return weightValue;
    }

    /**
     * Stores the weight as given, without scaling or rounding.
     */
    public void setWeightValue(BigDecimal weightValue) {
        this.weightValue = weightValue;
    }
}

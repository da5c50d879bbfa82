/*
 * Measures elapsed wall-clock time since construction or the last reset(), in milliseconds via
 * msValue() or in seconds via Value().
 */
package kd.macc.sca.algox.utils;

public class LowTimer {
    private long startMillis = 0L;

    public LowTimer() {
        this.reset();
    }

    public final void reset(){
        startMillis = System.currentTimeMillis();
    }

    public long msValue(){
        return System.currentTimeMillis() - startMillis;
    }

    public float Value(){
        return this.msValue() / 1000f;
    }
}

/* Stand-in for the absent platform: an AlgoX output that discards its rows (the job runs for its effects). */
package kd.bos.algo.output;

import kd.bos.algo.Output;

public class IgnoreOutput implements Output {
    public IgnoreOutput() {
    }
}

/* Stand-in for the absent platform: an input of an AlgoX job session. */
package kd.bos.algo;

public interface Input {
}

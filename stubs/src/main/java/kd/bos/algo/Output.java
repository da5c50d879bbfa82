/* Stand-in for the absent platform: an output target of an AlgoX job. */
package kd.bos.algo;

public interface Output {
}

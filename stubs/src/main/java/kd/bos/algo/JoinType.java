/* Stand-in for the absent platform: kinds of DataSet join. */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}

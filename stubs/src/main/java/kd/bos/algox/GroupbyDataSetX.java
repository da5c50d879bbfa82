/* Stand-in for the absent platform: a grouped DataSetX; sum/max mutate and return it, reduceGroup runs per group. */
package kd.bos.algox;

public interface GroupbyDataSetX extends DataSetX {
    GroupbyDataSetX max(String field);

    GroupbyDataSetX sum(String field);
}

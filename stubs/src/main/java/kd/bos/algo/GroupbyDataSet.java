/* Stand-in for the absent platform: grouping builder; aggregate calls mutate and return the receiver. */
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet count(String alias);

    DataSet finish();

    GroupbyDataSet max(String field);

    /** For each group, the value of {@code alias} taken from the row where {@code field} is greatest. */
    GroupbyDataSet maxP(String field, String alias);

    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);
}

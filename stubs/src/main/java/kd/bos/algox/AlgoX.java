/* Stand-in for the absent platform: creates AlgoX job sessions, run in-process over the DataSet engine. */
package kd.bos.algox;

public class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new XSession(name);
    }
}

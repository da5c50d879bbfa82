/* Stand-in for the absent platform: one (possibly joined) JDBC transaction; commits on close unless marked for rollback. */
package kd.bos.db.tx;

import kd.bos.db.Store;

public class TXHandle implements AutoCloseable {
    private final Store.Tx tx;
    private final boolean owner;
    private boolean closed;

    private TXHandle(Store.Tx tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    static TXHandle begin(boolean requiresNew) {
        Store.Tx cur = Store.currentTx();
        if (!requiresNew && cur != null) {
            return new TXHandle(cur, false);
        }
        return new TXHandle(Store.beginTx(), true);
    }

    public void markRollback() {
        tx.rollbackOnly = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner) {
            Store.endTx(tx);
        }
    }
}

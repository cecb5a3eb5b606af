/* Stand-in for the platform's transaction handle: commits on close, or rolls back once marked. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

    private final Connection connection = DB.getConnection();
    private boolean rollback;

    /**
     * On DB's one connection, closing also ends outer work, unlike a separate new transaction.
     */
    TXHandle() {
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDException(e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new KDException(e);
        }
    }
}

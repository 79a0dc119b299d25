// Stand-in for the platform: one open transaction.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    private final Connection connection;
    private final Runnable onClose;
    private boolean rollback;

    TXHandle(Connection connection, Runnable onClose) {
        this.connection = connection;
        this.onClose = onClose;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        onClose.run();
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for the platform: transactions on the stand-in's H2 database, one stack per thread.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<Deque<Connection>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    /** Opens a transaction that the handle's close commits, unless it was marked for rollback. */
    public static TXHandle requiresNew() {
        Connection connection = DB.newConnection();
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        STACK.get().push(connection);
        return new TXHandle(connection, () -> STACK.get().remove(connection));
    }

    /** The connection of the thread's innermost transaction, or null. */
    public static Connection current() {
        return STACK.get().peek();
    }
}

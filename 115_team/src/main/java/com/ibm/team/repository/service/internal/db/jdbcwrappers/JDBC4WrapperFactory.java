/*
 * Wraps a driver connection in a dynamic proxy whose handler answers the leak-wrapper queries
 * itself and forwards every other call to the real connection, after stamping the last-used time.
 * When a forwarded call returns a statement, that statement is proxied too. Its handler keeps a
 * reference back to the connection handler, so statement calls also refresh the connection's idle
 * clock, and getConnection returns the connection proxy. Both handlers forward through call, which
 * unwraps reflection failures so SQL errors reach the error-log wrapper with the statement text
 * and arguments.
 */
package com.ibm.team.repository.service.internal.db.jdbcwrappers;

import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.db.jdbcwrappers.errlog.AbstractErrLogWrapper;
import com.ibm.team.repository.service.internal.db.util.QueryStatisticsCollector;
import com.ibm.team.repository.service.internal.rdb.IConnectionLeakWrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The wrapper factory the connection factory loads by name: each connection becomes an
 * {@link IConnectionLeakWrapper} that records when it was opened and last used, and the statements
 * it makes are wrapped too, so that every SQL error goes through
 * {@link AbstractErrLogWrapper#logAndReturnException} (logged, counted per SQL state, retryable ones
 * thrown as unchecked retryable exceptions) and statement times go to the
 * {@link QueryStatisticsCollector} when it collects.
 */
public class JDBC4WrapperFactory implements IJDBCWrapperFactory {

    /**
     * The handler must exist before the proxy, so its proxy field is filled in afterwards;
     * statement handlers can only read it once this method has returned the proxy and calls are
     * made on it.
     */
    public IConnectionLeakWrapper createConnectionWrapper(Connection connection, IDbProvider provider, long creationTime) {
        ConnectionHandler handler = new ConnectionHandler(connection, provider, creationTime);
        IConnectionLeakWrapper proxy = (IConnectionLeakWrapper) Proxy.newProxyInstance(JDBC4WrapperFactory.class.getClassLoader(),
                new Class<?>[] { IConnectionLeakWrapper.class }, handler);
        handler.proxy = proxy;
        return proxy;
    }

    /**
     * Handles the calls on a wrapped connection and on the statements made from it.
     */
    private static abstract class AbstractHandler extends AbstractErrLogWrapper implements InvocationHandler {

        /**
         * Calls the method on the target; an SQL error is logged with the statement text.
         */
        protected Object call(Object target, Method method, Object[] args, String sql) throws Throwable {
            // Method.invoke wraps whatever the target throws in InvocationTargetException, so
            // rethrowing the cause lets callers see the driver's own exception types. For an
            // SQLException, the exception returned by logAndReturnException is thrown instead, and
            // null args become an empty array.
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof SQLException) {
                    throw logAndReturnException(sql, (SQLException) cause, args == null ? new Object[0] : args);
                }
                throw cause;
            }
        }

        /**
         * equals/hashCode of a wrapper are identity, as the pool keeps wrappers in lists and maps.
         */
        protected Object identityMethod(Object proxy, Method method, Object[] args) {
            // Null means "not an identity method" to the callers, which works because equals and
            // hashCode never yield null; for example, proxy.equals(proxy) gives TRUE without
            // reaching the driver.
            String name = method.getName();
            if ("equals".equals(name) && args != null && args.length == 1) { //$NON-NLS-1$
                return Boolean.valueOf(proxy == args[0]);
            }
            if ("hashCode".equals(name) && (args == null || args.length == 0)) { //$NON-NLS-1$
                return Integer.valueOf(System.identityHashCode(proxy));
            }
            return null;
        }
    }

    private static final class ConnectionHandler extends AbstractHandler {
        private final Connection connection;
        private final IDbProvider provider;
        private final long creationTime;
        /**
         * Volatile so that idleTime read on one thread sees a used() stamp written on another.
         */
        private volatile long lastUsed;
        IConnectionLeakWrapper proxy;

        ConnectionHandler(Connection connection, IDbProvider provider, long creationTime) {
            this.connection = connection;
            this.provider = provider;
            this.creationTime = creationTime;
            // The idle clock starts at wrapping time, not at creationTime, so a fresh wrapper
            // reports close to zero idle time.
            this.lastUsed = System.currentTimeMillis();
        }

        @Override
        protected IDbProvider getProvider() {
            return provider;
        }

        @Override
        protected Connection getConnection() {
            return connection;
        }

        void used() {
            lastUsed = System.currentTimeMillis();
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object identity = identityMethod(proxy, method, args);
            if (identity != null) {
                return identity;
            }
            String name = method.getName();
            // Only methods declared on the wrapper interfaces are answered here, and a same-named
            // Connection method still goes to the driver. For example, lastUsed 1000 and now 4000
            // give idleTime 3000.
            if (method.getDeclaringClass() == IConnectionLeakWrapper.class || method.getDeclaringClass() == com.ibm.team.repository.service.internal.rdb.IJazzConnection.class) {
                if ("idleTime".equals(name)) { //$NON-NLS-1$
                    return Long.valueOf(System.currentTimeMillis() - lastUsed);
                }
                if ("getProvider".equals(name)) { //$NON-NLS-1$
                    return provider;
                }
                if ("getCreationTime".equals(name)) { //$NON-NLS-1$
                    return Long.valueOf(creationTime);
                }
            }
            if ("toString".equals(name) && (args == null || args.length == 0)) { //$NON-NLS-1$
                return "Wrapped " + connection; //$NON-NLS-1$
            }
            // When the requested type is one the proxy already implements, unwrap returns the
            // proxy and isWrapperFor returns TRUE. Other types go to the driver.
            if ("unwrap".equals(name) && ((Class<?>) args[0]).isInstance(proxy)) { //$NON-NLS-1$
                return proxy;
            }
            if ("isWrapperFor".equals(name) && ((Class<?>) args[0]).isInstance(proxy)) { //$NON-NLS-1$
                return Boolean.TRUE;
            }
            // Stamped before the call, so a call that fails still counts as use.
            used();
            // For prepareStatement and prepareCall the first argument is the SQL text. It is kept
            // both for error logging and for the statement handler; createStatement() has no
            // string argument and gives null.
            String sql = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
            Object result = call(connection, method, args, sql);
            // Proxying the declared return type makes the proxy implement what the caller expects,
            // PreparedStatement, CallableStatement or Statement, so the caller's casts still work.
            if (result instanceof Statement && Statement.class.isAssignableFrom(method.getReturnType())) {
                StatementHandler handler = new StatementHandler(this, (Statement) result, sql);
                return Proxy.newProxyInstance(JDBC4WrapperFactory.class.getClassLoader(), new Class<?>[] { method.getReturnType() }, handler);
            }
            return result;
        }
    }

    private static final class StatementHandler extends AbstractHandler {
        private final ConnectionHandler connectionHandler;
        private final Statement statement;
        /** the text of a prepared or callable statement, null for a plain one */
        private final String preparedSql;

        StatementHandler(ConnectionHandler connectionHandler, Statement statement, String preparedSql) {
            this.connectionHandler = connectionHandler;
            this.statement = statement;
            this.preparedSql = preparedSql;
        }

        @Override
        protected IDbProvider getProvider() {
            return connectionHandler.getProvider();
        }

        @Override
        protected Connection getConnection() {
            return connectionHandler.getConnection();
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object identity = identityMethod(proxy, method, args);
            if (identity != null) {
                return identity;
            }
            String name = method.getName();
            // Returns the connection proxy, so code that asks a statement for its connection keeps
            // going through the wrapper.
            if ("getConnection".equals(name) && (args == null || args.length == 0)) { //$NON-NLS-1$
                return connectionHandler.proxy;
            }
            if ("unwrap".equals(name) && ((Class<?>) args[0]).isInstance(proxy)) { //$NON-NLS-1$
                return proxy;
            }
            if ("isWrapperFor".equals(name) && ((Class<?>) args[0]).isInstance(proxy)) { //$NON-NLS-1$
                return Boolean.TRUE;
            }
            connectionHandler.used();
            // A string first argument, as in execute(String) or addBatch(String), names the SQL of
            // this call. Otherwise the prepared text is used, which is null for a plain statement.
            String sql = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : preparedSql;
            // Only methods whose names start with "execute" are timed, and only while the
            // collector is collecting.
            if (!name.startsWith("execute") || !QueryStatisticsCollector.isCollecting()) { //$NON-NLS-1$
                return call(statement, method, args, sql);
            }
            // The elapsed nanoseconds are recorded in finally, so executions that throw are
            // counted too.
            long start = System.nanoTime();
            try {
                return call(statement, method, args, sql);
            } finally {
                QueryStatisticsCollector.record(sql, System.nanoTime() - start);
            }
        }
    }
}

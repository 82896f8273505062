package com.ibm.team.repository.service.internal.util;

import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Describes failed SQL statements for the log: the statement, its parameters and what the
 * database provider makes of the exception.
 */
public final class SqlExceptionUtils {

	private SqlExceptionUtils() {
	}

	/**
	 * @return the provider's readable description of the exception (and those chained to it); the
	 *         exception's own messages when the provider gives none or fails
	 */
	public static String getProviderDetails(SQLException ex, Connection connection, IDbProvider provider) {
		// The provider's message is preferred, and any failure of the provider is swallowed so
		// that describing one error never raises another.
		if (provider != null) {
			try {
				String message = provider.getHumanReadableMessage(ex, connection);
				if (message != null) {
					return message;
				}
			} catch (SQLException e) {
				// fall back to the plain messages
			} catch (RuntimeException e) {
				// fall back to the plain messages
			}
		}
		StringBuilder b = new StringBuilder();
		// One line per exception in the chain, as "(SQLState) message".
		for (SQLException each = ex; each != null; each = each.getNextException()) {
			if (b.length() > 0) {
				b.append('\n');
			}
			b.append('(').append(each.getSQLState()).append(") ").append(each.getMessage()); //$NON-NLS-1$
			// Stops a chain whose next exception is itself, which would loop forever.
			if (each.getNextException() == each) {
				break;
			}
		}
		return b.toString();
	}

	/**
	 * @return the statement, each parameter on a line of its own, and the provider's description
	 */
	public static String getExceptionString(SQLException ex, Connection connection, IDbProvider provider, String sql, Object... parameters) {
		StringBuilder b = new StringBuilder();
		b.append("SQL statement: ").append(sql); //$NON-NLS-1$
		// An explicit null array gives no parameter lines; a null parameter prints as "null".
		if (parameters != null) {
			for (int i = 0; i < parameters.length; i++) {
				b.append("\n  parameter[").append(i).append("] = ").append(parameters[i]); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		b.append('\n').append(getProviderDetails(ex, connection, provider));
		return b.toString();
	}
}

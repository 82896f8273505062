/*
 * Turns values into strings for log lines through static valueOf overloads, writing a null
 * reference as the text null. The overload is chosen at compile time from the argument's declared
 * type, so a List declared as Object goes to valueOf(Object) and logs its toString instead of its
 * size. Lists and maps log their element count, repository items, handles and UUIDs log the UUID
 * value, and nonNull logs presence as true or false.
 */
package com.ibm.team.build.extensions.common.debug;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.Enumerator;

/**
 * Null-safe string representations of values for detailed logging.
 * <p>
 * As additional types are identified, new types can be added.
 *
 */
public class LogField {

	private static final String nullString = "null";
	private static final String trueString = "true";
	private static final String falseString = "false";

	/**
	 * Reports only presence, never the value: null gives false, anything else true.
	 */
	public static String nonNull(Object entity) {
		return (entity == null ? falseString : trueString);
	}

	public static String valueOf(BigDecimal entity) {
		// Plain notation without an exponent, so a BigDecimal of 1E+3 logs as 1000.
		return (entity == null ? nullString : entity.toPlainString());
	}

	public static String valueOf(boolean entity) {
		return (entity ? trueString : falseString);
	}

	public static String valueOf(Boolean entity) {
		return (entity == null ? nullString : entity.toString());
	}

	public static String valueOf(byte entity) {
		return String.valueOf(entity);
	}

	public static String valueOf(char entity) {
		return String.valueOf(entity);
	}

	public static String valueOf(Date entity) {
		// A new formatter per call keeps any SimpleDateFormat instance from being shared between
		// threads; the time is written in the JVM's default time zone, to the millisecond.
		return (entity == null ? nullString
				: new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(entity));
	}

	public static String valueOf(double entity) {
		return Double.toString(entity);
	}

	public static String valueOf(Double entity) {
		return (entity == null ? nullString : entity.toString());
	}

	public static String valueOf(Enum entity) {
		return (entity == null ? nullString : entity.toString());
	}

	public static String valueOf(Enumerator entity) {
		// Logs getName(), not getLiteral().
		return (entity == null ? nullString : entity.getName());
	}

	public static String valueOf(float entity) {
		return Float.toString(entity);
	}

	public static String valueOf(Float entity) {
		return (entity == null ? nullString : entity.toString());
	}

	public static String valueOf(int entity) {
		return Integer.toString(entity);
	}

	public static String valueOf(Integer entity) {
		return (entity == null ? nullString : entity.toString());
	}

	public static String valueOf(IItem entity) {
		return (entity == null ? nullString : entity.getItemId().getUuidValue());
	}

	public static String valueOf(IItemHandle entity) {
		return (entity == null ? nullString : entity.getItemId().getUuidValue());
	}

	public static String valueOf(List<?> entity) {
		// Logs the element count, not the contents: an empty list gives 0.
		return (entity == null ? nullString : Integer.toString(entity.size()));
	}

	public static String valueOf(long entity) {
		return Long.toString(entity);
	}

	public static String valueOf(Long entity) {
		return (entity == null ? nullString : entity.toString());
	}

	public static String valueOf(Map<?, ?> entity) {
		return (entity == null ? nullString : Integer.toString(entity.size()));
	}

	public static String valueOf(Object entity) {
		return (entity == null ? nullString : entity.toString());
	}

	public static String valueOf(short entity) {
		return Short.toString(entity);
	}

	public static String valueOf(Short entity) {
		return (entity == null ? nullString : entity.toString());
	}

	public static String valueOf(String entity) {
		// Returns the same string, so a string whose text is null cannot be told apart from a null
		// reference in the log.
		return (entity == null ? nullString : entity);
	}

	public static String valueOf(UUID entity) {
		return (entity == null ? nullString : entity.getUuidValue());
	}

}

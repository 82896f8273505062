package com.ibm.team.projectmove.internal.projectmove;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>ReportType</b></em>'.
 * @generated
 */
public final class ReportType extends AbstractEnumerator {
	/**
	 * The '<em><b>INFO</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int INFO = 0;

	/**
	 * The '<em><b>WARNING</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int WARNING = 1;

	/**
	 * The '<em><b>ERROR</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ERROR = 2;

	/**
	 * The '<em><b>INFO</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ReportType INFO_LITERAL = new ReportType(INFO, "INFO", "INFO");

	/**
	 * The '<em><b>WARNING</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ReportType WARNING_LITERAL = new ReportType(WARNING, "WARNING", "WARNING");

	/**
	 * The '<em><b>ERROR</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ReportType ERROR_LITERAL = new ReportType(ERROR, "ERROR", "ERROR");

	/**
	 * An array of all the '<em><b>ReportType</b></em>' enumerators.
	 * @generated
	 */
	private static final ReportType[] VALUES_ARRAY =
		new ReportType[] {
			INFO_LITERAL,
			WARNING_LITERAL,
			ERROR_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>ReportType</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>ReportType</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static ReportType get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ReportType result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ReportType</b></em>' literal with the specified name.
	 * @generated
	 */
	public static ReportType getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ReportType result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ReportType</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static ReportType get(int value) {
		switch (value) {
			case INFO: return INFO_LITERAL;
			case WARNING: return WARNING_LITERAL;
			case ERROR: return ERROR_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private ReportType(int value, String name, String literal) {
		super(value, name, literal);
	}
} //ReportType

package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>ConfigurationType</b></em>'.
 * @generated
 */
public final class ConfigurationType extends AbstractEnumerator {
	/**
	 * The '<em><b>STREAM</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int STREAM = 0;

	/**
	 * The '<em><b>BASELINE</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int BASELINE = 1;

	/**
	 * The '<em><b>CHANGE_SET</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int CHANGE_SET = 2;

	/**
	 * The '<em><b>CHANGE_SET_IMMUTABLE</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int CHANGE_SET_IMMUTABLE = 3;

	/**
	 * The '<em><b>AGGREGATE_STREAM</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int AGGREGATE_STREAM = 4;

	/**
	 * The '<em><b>AGGREGATE_BASELINE</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int AGGREGATE_BASELINE = 5;

	/**
	 * The '<em><b>STREAM</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ConfigurationType STREAM_LITERAL = new ConfigurationType(STREAM, "STREAM", "STREAM");

	/**
	 * The '<em><b>BASELINE</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ConfigurationType BASELINE_LITERAL = new ConfigurationType(BASELINE, "BASELINE", "BASELINE");

	/**
	 * The '<em><b>CHANGE_SET</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ConfigurationType CHANGE_SET_LITERAL = new ConfigurationType(CHANGE_SET, "CHANGE_SET", "CHANGE_SET");

	/**
	 * The '<em><b>CHANGE_SET_IMMUTABLE</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ConfigurationType CHANGE_SET_IMMUTABLE_LITERAL = new ConfigurationType(CHANGE_SET_IMMUTABLE, "CHANGE_SET_IMMUTABLE", "CHANGE_SET_IMMUTABLE");

	/**
	 * The '<em><b>AGGREGATE_STREAM</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ConfigurationType AGGREGATE_STREAM_LITERAL = new ConfigurationType(AGGREGATE_STREAM, "AGGREGATE_STREAM", "AGGREGATE_STREAM");

	/**
	 * The '<em><b>AGGREGATE_BASELINE</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ConfigurationType AGGREGATE_BASELINE_LITERAL = new ConfigurationType(AGGREGATE_BASELINE, "AGGREGATE_BASELINE", "AGGREGATE_BASELINE");

	/**
	 * An array of all the '<em><b>ConfigurationType</b></em>' enumerators.
	 * @generated
	 */
	private static final ConfigurationType[] VALUES_ARRAY =
		new ConfigurationType[] {
			STREAM_LITERAL,
			BASELINE_LITERAL,
			CHANGE_SET_LITERAL,
			CHANGE_SET_IMMUTABLE_LITERAL,
			AGGREGATE_STREAM_LITERAL,
			AGGREGATE_BASELINE_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>ConfigurationType</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>ConfigurationType</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static ConfigurationType get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ConfigurationType result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ConfigurationType</b></em>' literal with the specified name.
	 * @generated
	 */
	public static ConfigurationType getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ConfigurationType result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ConfigurationType</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static ConfigurationType get(int value) {
		switch (value) {
			case STREAM: return STREAM_LITERAL;
			case BASELINE: return BASELINE_LITERAL;
			case CHANGE_SET: return CHANGE_SET_LITERAL;
			case CHANGE_SET_IMMUTABLE: return CHANGE_SET_IMMUTABLE_LITERAL;
			case AGGREGATE_STREAM: return AGGREGATE_STREAM_LITERAL;
			case AGGREGATE_BASELINE: return AGGREGATE_BASELINE_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private ConfigurationType(int value, String name, String literal) {
		super(value, name, literal);
	}
} //ConfigurationType

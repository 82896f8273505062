package com.ibm.rdm.richtext.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

/**
 * <!-- begin-user-doc -->
 * A representation of the literals of the enumeration '<em><b>Alignment Enum</b></em>'.
 * Each literal is the CSS declaration written into the style attribute of a block, e.g.
 * "text-align:center;".
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.richtext.model.RichtextPackage#getAlignmentEnum()
 * @model extendedMetaData="name='AlignmentEnum'"
 * @generated
 */
public enum AlignmentEnum implements Enumerator {
	/**
	 * The '<em><b>Center</b></em>' literal object.
	 * @see #CENTER_VALUE
	 * @generated
	 * @ordered
	 */
	CENTER(0, "center", "text-align:center;"), //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The '<em><b>Left</b></em>' literal object.
	 * @see #LEFT_VALUE
	 * @generated
	 * @ordered
	 */
	LEFT(1, "left", "text-align:left;"), //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The '<em><b>Right</b></em>' literal object.
	 * @see #RIGHT_VALUE
	 * @generated
	 * @ordered
	 */
	RIGHT(2, "right", "text-align:right;"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The '<em><b>Center</b></em>' literal value.
	 * @see #CENTER
	 * @generated
	 * @ordered
	 */
	public static final int CENTER_VALUE = 0;

	/**
	 * The '<em><b>Left</b></em>' literal value.
	 * @see #LEFT
	 * @generated
	 * @ordered
	 */
	public static final int LEFT_VALUE = 1;

	/**
	 * The '<em><b>Right</b></em>' literal value.
	 * @see #RIGHT
	 * @generated
	 * @ordered
	 */
	public static final int RIGHT_VALUE = 2;

	/**
	 * An array of all the '<em><b>Alignment Enum</b></em>' enumerators.
	 * @generated
	 */
	private static final AlignmentEnum[] VALUES_ARRAY =
		new AlignmentEnum[] {
			CENTER,
			LEFT,
			RIGHT,
		};

	/**
	 * A public read-only list of all the '<em><b>Alignment Enum</b></em>' enumerators.
	 * @generated
	 */
	public static final List<AlignmentEnum> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>Alignment Enum</b></em>' literal with the specified literal value or
	 * name, or null when none matches.
	 * @generated NOT
	 */
	public static AlignmentEnum get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			AlignmentEnum result = VALUES_ARRAY[i];
			if (result.toString().equals(literal) || result.getName().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Alignment Enum</b></em>' literal with the specified name.
	 * @generated
	 */
	public static AlignmentEnum getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			AlignmentEnum result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Alignment Enum</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static AlignmentEnum get(int value) {
		switch (value) {
			case CENTER_VALUE: return CENTER;
			case LEFT_VALUE: return LEFT;
			case RIGHT_VALUE: return RIGHT;
		}
		return null;
	}

	/**
	 * @generated
	 */
	private final int value;

	/**
	 * @generated
	 */
	private final String name;

	/**
	 * @generated
	 */
	private final String literal;

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private AlignmentEnum(int value, String name, String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	/**
	 * @generated
	 */
	public int getValue() {
	  return value;
	}

	/**
	 * @generated
	 */
	public String getName() {
	  return name;
	}

	/**
	 * @generated
	 */
	public String getLiteral() {
	  return literal;
	}

	/**
	 * Returns the literal value of the enumerator, which is its string representation.
	 * @generated
	 */
	@Override
	public String toString() {
		return literal;
	}

} //AlignmentEnum

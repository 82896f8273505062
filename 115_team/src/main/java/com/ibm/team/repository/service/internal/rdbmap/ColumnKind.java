package com.ibm.team.repository.service.internal.rdbmap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>ColumnKind</b></em>'.
 * @generated
 */
public final class ColumnKind extends AbstractEnumerator {
	/**
	 * The '<em><b>ATTRIBUTE</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ATTRIBUTE = 0;

	/**
	 * The '<em><b>INHERITANCE_DISCRIMINATOR</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int INHERITANCE_DISCRIMINATOR = 1;

	/**
	 * The '<em><b>REFERENCE_TARGET_DISCRIMINATOR</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int REFERENCE_TARGET_DISCRIMINATOR = 2;

	/**
	 * The '<em><b>ROOT_KEY</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ROOT_KEY = 3;

	/**
	 * The '<em><b>PARENT_KEY</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int PARENT_KEY = 4;

	/**
	 * The '<em><b>POSITION</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int POSITION = 5;

	/**
	 * The '<em><b>CHILD_COLLECTION_ID</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int CHILD_COLLECTION_ID = 6;

	/**
	 * The '<em><b>ATTRIBUTE</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ColumnKind ATTRIBUTE_LITERAL = new ColumnKind(ATTRIBUTE, "ATTRIBUTE", "ATTRIBUTE");

	/**
	 * The '<em><b>INHERITANCE_DISCRIMINATOR</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ColumnKind INHERITANCE_DISCRIMINATOR_LITERAL = new ColumnKind(INHERITANCE_DISCRIMINATOR, "INHERITANCE_DISCRIMINATOR", "INHERITANCE_DISCRIMINATOR");

	/**
	 * The '<em><b>REFERENCE_TARGET_DISCRIMINATOR</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ColumnKind REFERENCE_TARGET_DISCRIMINATOR_LITERAL = new ColumnKind(REFERENCE_TARGET_DISCRIMINATOR, "REFERENCE_TARGET_DISCRIMINATOR", "REFERENCE_TARGET_DISCRIMINATOR");

	/**
	 * The '<em><b>ROOT_KEY</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ColumnKind ROOT_KEY_LITERAL = new ColumnKind(ROOT_KEY, "ROOT_KEY", "ROOT_KEY");

	/**
	 * The '<em><b>PARENT_KEY</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ColumnKind PARENT_KEY_LITERAL = new ColumnKind(PARENT_KEY, "PARENT_KEY", "PARENT_KEY");

	/**
	 * The '<em><b>POSITION</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ColumnKind POSITION_LITERAL = new ColumnKind(POSITION, "POSITION", "POSITION");

	/**
	 * The '<em><b>CHILD_COLLECTION_ID</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ColumnKind CHILD_COLLECTION_ID_LITERAL = new ColumnKind(CHILD_COLLECTION_ID, "CHILD_COLLECTION_ID", "CHILD_COLLECTION_ID");

	/**
	 * An array of all the '<em><b>ColumnKind</b></em>' enumerators.
	 * @generated
	 */
	private static final ColumnKind[] VALUES_ARRAY =
		new ColumnKind[] {
			ATTRIBUTE_LITERAL,
			INHERITANCE_DISCRIMINATOR_LITERAL,
			REFERENCE_TARGET_DISCRIMINATOR_LITERAL,
			ROOT_KEY_LITERAL,
			PARENT_KEY_LITERAL,
			POSITION_LITERAL,
			CHILD_COLLECTION_ID_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>ColumnKind</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>ColumnKind</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static ColumnKind get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ColumnKind result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ColumnKind</b></em>' literal with the specified name.
	 * @generated
	 */
	public static ColumnKind getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ColumnKind result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ColumnKind</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static ColumnKind get(int value) {
		switch (value) {
			case ATTRIBUTE: return ATTRIBUTE_LITERAL;
			case INHERITANCE_DISCRIMINATOR: return INHERITANCE_DISCRIMINATOR_LITERAL;
			case REFERENCE_TARGET_DISCRIMINATOR: return REFERENCE_TARGET_DISCRIMINATOR_LITERAL;
			case ROOT_KEY: return ROOT_KEY_LITERAL;
			case PARENT_KEY: return PARENT_KEY_LITERAL;
			case POSITION: return POSITION_LITERAL;
			case CHILD_COLLECTION_ID: return CHILD_COLLECTION_ID_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private ColumnKind(int value, String name, String literal) {
		super(value, name, literal);
	}
} //ColumnKind

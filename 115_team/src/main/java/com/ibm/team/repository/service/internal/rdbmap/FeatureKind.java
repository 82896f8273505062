package com.ibm.team.repository.service.internal.rdbmap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>FeatureKind</b></em>'.
 * @generated
 */
public final class FeatureKind extends AbstractEnumerator {
	/**
	 * The '<em><b>ATTRIBUTE</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ATTRIBUTE = 0;

	/**
	 * The '<em><b>ITEM_BUILTIN</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ITEM_BUILTIN = 1;

	/**
	 * The '<em><b>ITEM</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ITEM = 2;

	/**
	 * The '<em><b>ITEM_HIERARCHY</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ITEM_HIERARCHY = 3;

	/**
	 * The '<em><b>HELPER</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int HELPER = 4;

	/**
	 * The '<em><b>HELPER_HIERARCHY</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int HELPER_HIERARCHY = 5;

	/**
	 * The '<em><b>ATTRIBUTE</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final FeatureKind ATTRIBUTE_LITERAL = new FeatureKind(ATTRIBUTE, "ATTRIBUTE", "ATTRIBUTE");

	/**
	 * The '<em><b>ITEM_BUILTIN</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final FeatureKind ITEM_BUILTIN_LITERAL = new FeatureKind(ITEM_BUILTIN, "ITEM_BUILTIN", "ITEM_BUILTIN");

	/**
	 * The '<em><b>ITEM</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final FeatureKind ITEM_LITERAL = new FeatureKind(ITEM, "ITEM", "ITEM");

	/**
	 * The '<em><b>ITEM_HIERARCHY</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final FeatureKind ITEM_HIERARCHY_LITERAL = new FeatureKind(ITEM_HIERARCHY, "ITEM_HIERARCHY", "ITEM_HIERARCHY");

	/**
	 * The '<em><b>HELPER</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final FeatureKind HELPER_LITERAL = new FeatureKind(HELPER, "HELPER", "HELPER");

	/**
	 * The '<em><b>HELPER_HIERARCHY</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final FeatureKind HELPER_HIERARCHY_LITERAL = new FeatureKind(HELPER_HIERARCHY, "HELPER_HIERARCHY", "HELPER_HIERARCHY");

	/**
	 * An array of all the '<em><b>FeatureKind</b></em>' enumerators.
	 * @generated
	 */
	private static final FeatureKind[] VALUES_ARRAY =
		new FeatureKind[] {
			ATTRIBUTE_LITERAL,
			ITEM_BUILTIN_LITERAL,
			ITEM_LITERAL,
			ITEM_HIERARCHY_LITERAL,
			HELPER_LITERAL,
			HELPER_HIERARCHY_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>FeatureKind</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>FeatureKind</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static FeatureKind get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			FeatureKind result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>FeatureKind</b></em>' literal with the specified name.
	 * @generated
	 */
	public static FeatureKind getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			FeatureKind result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>FeatureKind</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static FeatureKind get(int value) {
		switch (value) {
			case ATTRIBUTE: return ATTRIBUTE_LITERAL;
			case ITEM_BUILTIN: return ITEM_BUILTIN_LITERAL;
			case ITEM: return ITEM_LITERAL;
			case ITEM_HIERARCHY: return ITEM_HIERARCHY_LITERAL;
			case HELPER: return HELPER_LITERAL;
			case HELPER_HIERARCHY: return HELPER_HIERARCHY_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private FeatureKind(int value, String name, String literal) {
		super(value, name, literal);
	}
} //FeatureKind

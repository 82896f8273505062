package com.ibm.team.repository.service.internal.rdbmap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>ItemKind</b></em>'.
 * @generated
 */
public final class ItemKind extends AbstractEnumerator {
	/**
	 * The '<em><b>AUDITABLE</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int AUDITABLE = 0;

	/**
	 * The '<em><b>SIMPLE</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int SIMPLE = 1;

	/**
	 * The '<em><b>UNMANAGED</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int UNMANAGED = 2;

	/**
	 * The '<em><b>AUDITABLE</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ItemKind AUDITABLE_LITERAL = new ItemKind(AUDITABLE, "AUDITABLE", "AUDITABLE");

	/**
	 * The '<em><b>SIMPLE</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ItemKind SIMPLE_LITERAL = new ItemKind(SIMPLE, "SIMPLE", "SIMPLE");

	/**
	 * The '<em><b>UNMANAGED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ItemKind UNMANAGED_LITERAL = new ItemKind(UNMANAGED, "UNMANAGED", "UNMANAGED");

	/**
	 * An array of all the '<em><b>ItemKind</b></em>' enumerators.
	 * @generated
	 */
	private static final ItemKind[] VALUES_ARRAY =
		new ItemKind[] {
			AUDITABLE_LITERAL,
			SIMPLE_LITERAL,
			UNMANAGED_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>ItemKind</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>ItemKind</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static ItemKind get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ItemKind result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ItemKind</b></em>' literal with the specified name.
	 * @generated
	 */
	public static ItemKind getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ItemKind result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ItemKind</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static ItemKind get(int value) {
		switch (value) {
			case AUDITABLE: return AUDITABLE_LITERAL;
			case SIMPLE: return SIMPLE_LITERAL;
			case UNMANAGED: return UNMANAGED_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private ItemKind(int value, String name, String literal) {
		super(value, name, literal);
	}
} //ItemKind

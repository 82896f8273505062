package com.ibm.team.projectmove.internal.projectmovedto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>ItemCopyStatusCode</b></em>'.
 * @generated
 */
public final class ItemCopyStatusCode extends AbstractEnumerator {
	/**
	 * The '<em><b>ITEM_COPIED_SUCCESSFULLY</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ITEM_COPIED_SUCCESSFULLY = 0;

	/**
	 * The '<em><b>ITEM_COPIED_WITH_NEW_ITEM_ID</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ITEM_COPIED_WITH_NEW_ITEM_ID = 1;

	/**
	 * The '<em><b>ITEM_ALREADY_EXISTS</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ITEM_ALREADY_EXISTS = 2;

	/**
	 * The '<em><b>ERROR_COPYING_ITEM</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ERROR_COPYING_ITEM = 3;

	/**
	 * The '<em><b>ITEM_COPIED_SUCCESSFULLY</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ItemCopyStatusCode ITEM_COPIED_SUCCESSFULLY_LITERAL = new ItemCopyStatusCode(ITEM_COPIED_SUCCESSFULLY, "ITEM_COPIED_SUCCESSFULLY", "ITEM_COPIED_SUCCESSFULLY");

	/**
	 * The '<em><b>ITEM_COPIED_WITH_NEW_ITEM_ID</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ItemCopyStatusCode ITEM_COPIED_WITH_NEW_ITEM_ID_LITERAL = new ItemCopyStatusCode(ITEM_COPIED_WITH_NEW_ITEM_ID, "ITEM_COPIED_WITH_NEW_ITEM_ID", "ITEM_COPIED_WITH_NEW_ITEM_ID");

	/**
	 * The '<em><b>ITEM_ALREADY_EXISTS</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ItemCopyStatusCode ITEM_ALREADY_EXISTS_LITERAL = new ItemCopyStatusCode(ITEM_ALREADY_EXISTS, "ITEM_ALREADY_EXISTS", "ITEM_ALREADY_EXISTS");

	/**
	 * The '<em><b>ERROR_COPYING_ITEM</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ItemCopyStatusCode ERROR_COPYING_ITEM_LITERAL = new ItemCopyStatusCode(ERROR_COPYING_ITEM, "ERROR_COPYING_ITEM", "ERROR_COPYING_ITEM");

	/**
	 * An array of all the '<em><b>ItemCopyStatusCode</b></em>' enumerators.
	 * @generated
	 */
	private static final ItemCopyStatusCode[] VALUES_ARRAY =
		new ItemCopyStatusCode[] {
			ITEM_COPIED_SUCCESSFULLY_LITERAL,
			ITEM_COPIED_WITH_NEW_ITEM_ID_LITERAL,
			ITEM_ALREADY_EXISTS_LITERAL,
			ERROR_COPYING_ITEM_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>ItemCopyStatusCode</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>ItemCopyStatusCode</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static ItemCopyStatusCode get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ItemCopyStatusCode result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ItemCopyStatusCode</b></em>' literal with the specified name.
	 * @generated
	 */
	public static ItemCopyStatusCode getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ItemCopyStatusCode result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ItemCopyStatusCode</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static ItemCopyStatusCode get(int value) {
		switch (value) {
			case ITEM_COPIED_SUCCESSFULLY: return ITEM_COPIED_SUCCESSFULLY_LITERAL;
			case ITEM_COPIED_WITH_NEW_ITEM_ID: return ITEM_COPIED_WITH_NEW_ITEM_ID_LITERAL;
			case ITEM_ALREADY_EXISTS: return ITEM_ALREADY_EXISTS_LITERAL;
			case ERROR_COPYING_ITEM: return ERROR_COPYING_ITEM_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private ItemCopyStatusCode(int value, String name, String literal) {
		super(value, name, literal);
	}
} //ItemCopyStatusCode

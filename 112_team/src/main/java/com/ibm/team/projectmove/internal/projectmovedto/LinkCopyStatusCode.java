package com.ibm.team.projectmove.internal.projectmovedto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>LinkCopyStatusCode</b></em>'.
 * @generated
 */
public final class LinkCopyStatusCode extends AbstractEnumerator {
	/**
	 * The '<em><b>COPY_LINK</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int COPY_LINK = 0;

	/**
	 * The '<em><b>COPY_LINK_AND_FIX_SOURCE</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int COPY_LINK_AND_FIX_SOURCE = 1;

	/**
	 * The '<em><b>MOVE_LINK</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int MOVE_LINK = 2;

	/**
	 * The '<em><b>IGNORE_LINK</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int IGNORE_LINK = 3;

	/**
	 * The '<em><b>COPY_LINK</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final LinkCopyStatusCode COPY_LINK_LITERAL = new LinkCopyStatusCode(COPY_LINK, "COPY_LINK", "COPY_LINK");

	/**
	 * The '<em><b>COPY_LINK_AND_FIX_SOURCE</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final LinkCopyStatusCode COPY_LINK_AND_FIX_SOURCE_LITERAL = new LinkCopyStatusCode(COPY_LINK_AND_FIX_SOURCE, "COPY_LINK_AND_FIX_SOURCE", "COPY_LINK_AND_FIX_SOURCE");

	/**
	 * The '<em><b>MOVE_LINK</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final LinkCopyStatusCode MOVE_LINK_LITERAL = new LinkCopyStatusCode(MOVE_LINK, "MOVE_LINK", "MOVE_LINK");

	/**
	 * The '<em><b>IGNORE_LINK</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final LinkCopyStatusCode IGNORE_LINK_LITERAL = new LinkCopyStatusCode(IGNORE_LINK, "IGNORE_LINK", "IGNORE_LINK");

	/**
	 * An array of all the '<em><b>LinkCopyStatusCode</b></em>' enumerators.
	 * @generated
	 */
	private static final LinkCopyStatusCode[] VALUES_ARRAY =
		new LinkCopyStatusCode[] {
			COPY_LINK_LITERAL,
			COPY_LINK_AND_FIX_SOURCE_LITERAL,
			MOVE_LINK_LITERAL,
			IGNORE_LINK_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>LinkCopyStatusCode</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>LinkCopyStatusCode</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static LinkCopyStatusCode get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			LinkCopyStatusCode result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>LinkCopyStatusCode</b></em>' literal with the specified name.
	 * @generated
	 */
	public static LinkCopyStatusCode getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			LinkCopyStatusCode result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>LinkCopyStatusCode</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static LinkCopyStatusCode get(int value) {
		switch (value) {
			case COPY_LINK: return COPY_LINK_LITERAL;
			case COPY_LINK_AND_FIX_SOURCE: return COPY_LINK_AND_FIX_SOURCE_LITERAL;
			case MOVE_LINK: return MOVE_LINK_LITERAL;
			case IGNORE_LINK: return IGNORE_LINK_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private LinkCopyStatusCode(int value, String name, String literal) {
		super(value, name, literal);
	}
} //LinkCopyStatusCode

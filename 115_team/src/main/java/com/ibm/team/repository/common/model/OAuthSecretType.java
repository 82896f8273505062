package com.ibm.team.repository.common.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>OAuthSecretType</b></em>'.
 * @generated
 */
public final class OAuthSecretType extends AbstractEnumerator {
	/**
	 * The '<em><b>STRING</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int STRING = 0;

	/**
	 * The '<em><b>RSA_SHA1</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int RSA_SHA1 = 1;

	/**
	 * The '<em><b>STRING</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final OAuthSecretType STRING_LITERAL = new OAuthSecretType(STRING, "STRING", "STRING");

	/**
	 * The '<em><b>RSA_SHA1</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final OAuthSecretType RSA_SHA1_LITERAL = new OAuthSecretType(RSA_SHA1, "RSA_SHA1", "RSA_SHA1");

	/**
	 * An array of all the '<em><b>OAuthSecretType</b></em>' enumerators.
	 * @generated
	 */
	private static final OAuthSecretType[] VALUES_ARRAY =
		new OAuthSecretType[] {
			STRING_LITERAL,
			RSA_SHA1_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>OAuthSecretType</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>OAuthSecretType</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static OAuthSecretType get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			OAuthSecretType result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>OAuthSecretType</b></em>' literal with the specified name.
	 * @generated
	 */
	public static OAuthSecretType getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			OAuthSecretType result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>OAuthSecretType</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static OAuthSecretType get(int value) {
		switch (value) {
			case STRING: return STRING_LITERAL;
			case RSA_SHA1: return RSA_SHA1_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private OAuthSecretType(int value, String name, String literal) {
		super(value, name, literal);
	}
} //OAuthSecretType

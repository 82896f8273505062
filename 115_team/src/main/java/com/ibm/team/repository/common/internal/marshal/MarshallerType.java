package com.ibm.team.repository.common.internal.marshal;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>MarshallerType</b></em>': the kinds of
 * marshallers. The values are bit sets: a complex marshaller's value has the bit of {@link #COMPLEX}.
 * @generated
 */
public final class MarshallerType extends AbstractEnumerator {
	/**
	 * The '<em><b>COMPLEX</b></em>' literal value. Complex marshallers handle whole object trees (containment); the other types carry this bit when they are complex.
	 * @generated
	 * @ordered
	 */
	public static final int COMPLEX = 0x10;

	/**
	 * The '<em><b>EOBJECT</b></em>' literal value. Items and other EObjects as XML (XMI).
	 * @generated
	 * @ordered
	 */
	public static final int EOBJECT = 0x11;

	/**
	 * The '<em><b>MIGRATION</b></em>' literal value. EObjects as XML in the export form of a repository migration.
	 * @generated
	 * @ordered
	 */
	public static final int MIGRATION = 0x12;

	/**
	 * The '<em><b>JSON</b></em>' literal value. EObjects and values as JSON.
	 * @generated
	 * @ordered
	 */
	public static final int JSON = 0x04;

	/**
	 * The '<em><b>WEB_SERVICES</b></em>' literal value. Requests and responses of the remote team services.
	 * @generated
	 * @ordered
	 */
	public static final int WEB_SERVICES = 0x08;

	/**
	 * The '<em><b>COMPLEX</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final MarshallerType COMPLEX_LITERAL = new MarshallerType(COMPLEX, "COMPLEX", "COMPLEX");

	/**
	 * The '<em><b>EOBJECT</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final MarshallerType EOBJECT_LITERAL = new MarshallerType(EOBJECT, "EOBJECT", "EOBJECT");

	/**
	 * The '<em><b>MIGRATION</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final MarshallerType MIGRATION_LITERAL = new MarshallerType(MIGRATION, "MIGRATION", "MIGRATION");

	/**
	 * The '<em><b>JSON</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final MarshallerType JSON_LITERAL = new MarshallerType(JSON, "JSON", "JSON");

	/**
	 * The '<em><b>WEB_SERVICES</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final MarshallerType WEB_SERVICES_LITERAL = new MarshallerType(WEB_SERVICES, "WEB_SERVICES", "WEB_SERVICES");

	/**
	 * An array of all the '<em><b>MarshallerType</b></em>' enumerators.
	 * @generated
	 */
	private static final MarshallerType[] VALUES_ARRAY =
		new MarshallerType[] {
			COMPLEX_LITERAL,
			EOBJECT_LITERAL,
			MIGRATION_LITERAL,
			JSON_LITERAL,
			WEB_SERVICES_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>MarshallerType</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>MarshallerType</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static MarshallerType get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			MarshallerType result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>MarshallerType</b></em>' literal with the specified name.
	 * @generated
	 */
	public static MarshallerType getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			MarshallerType result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>MarshallerType</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static MarshallerType get(int value) {
		switch (value) {
			case COMPLEX: return COMPLEX_LITERAL;
			case EOBJECT: return EOBJECT_LITERAL;
			case MIGRATION: return MIGRATION_LITERAL;
			case JSON: return JSON_LITERAL;
			case WEB_SERVICES: return WEB_SERVICES_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private MarshallerType(int value, String name, String literal) {
		super(value, name, literal);
	}
} //MarshallerType

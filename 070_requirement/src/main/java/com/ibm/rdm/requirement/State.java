package com.ibm.rdm.requirement;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

/**
 * <!-- begin-user-doc --> A representation of the literals of the enumeration '<em><b>State</b></em>',
 * and utility methods for working with them. <!-- end-user-doc -->
 * @see com.ibm.rdm.requirement.RequirementPackage#getState()
 * @model extendedMetaData="name='State'"
 * @generated
 */
public enum State implements Enumerator {
    /**
     * The '<em><b>NOT MANAGED</b></em>' literal object.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #NOTMANAGED_VALUE
     * @generated
     * @ordered
     */
    NOTMANAGED(0, "NOT_MANAGED", "NOT_MANAGED"),

    /**
     * The '<em><b>Published</b></em>' literal object.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #PUBLISHED_VALUE
     * @generated
     * @ordered
     */
    PUBLISHED(1, "PUBLISHED", "PUBLISHED"),

    /**
     * The '<em><b>Imported</b></em>' literal object.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #IMPORTED_VALUE
     * @generated
     * @ordered
     */
    IMPORTED(2, "IMPORTED", "IMPORTED");

    /**
     * The '<em><b>NOT MANAGED</b></em>' literal value.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #NOTMANAGED
     * @model name="NOT_MANAGED"
     * @generated
     * @ordered
     */
    public static final int NOTMANAGED_VALUE = 0;

    /**
     * The '<em><b>Published</b></em>' literal value.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #PUBLISHED
     * @model name="PUBLISHED"
     * @generated
     * @ordered
     */
    public static final int PUBLISHED_VALUE = 1;

    /**
     * The '<em><b>Imported</b></em>' literal value.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #IMPORTED
     * @model name="IMPORTED"
     * @generated
     * @ordered
     */
    public static final int IMPORTED_VALUE = 2;

    /**
     * An array of all the '<em><b>State</b></em>' enumerators.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private static final State[] VALUES_ARRAY =
        new State[] {
            NOTMANAGED,
            PUBLISHED,
            IMPORTED,
        };

    /**
     * A public read-only list of all the '<em><b>State</b></em>' enumerators.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public static final List<State> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

    /**
     * Returns the '<em><b>State</b></em>' literal with the specified literal value.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public static State get(String literal) {
        for (int i = 0; i < VALUES_ARRAY.length; ++i) {
            State result = VALUES_ARRAY[i];
            if (result.toString().equals(literal)) {
                return result;
            }
        }
        return null;
    }

    /**
     * Returns the '<em><b>State</b></em>' literal with the specified name.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public static State getByName(String name) {
        for (int i = 0; i < VALUES_ARRAY.length; ++i) {
            State result = VALUES_ARRAY[i];
            if (result.getName().equals(name)) {
                return result;
            }
        }
        return null;
    }

    /**
     * Returns the '<em><b>State</b></em>' literal with the specified integer value.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public static State get(int value) {
        switch (value) {
            case NOTMANAGED_VALUE: return NOTMANAGED;
            case PUBLISHED_VALUE: return PUBLISHED;
            case IMPORTED_VALUE: return IMPORTED;
        }
        return null;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private final int value;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private final String name;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private final String literal;

    /**
     * Only this class can construct instances.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private State(int value, String name, String literal) {
        this.value = value;
        this.name = name;
        this.literal = literal;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public int getValue() {
      return value;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public String getName() {
      return name;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public String getLiteral() {
      return literal;
    }

    /**
     * Returns the literal value of the enumerator, which is its string representation.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public String toString() {
        return literal;
    }

} // State

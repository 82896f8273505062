package com.ibm.rdm.attribute.style;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

/**
 * <!-- begin-user-doc --> A representation of the literals of the enumeration '<em><b>AttributeType</b></em>',
 * and utility methods for working with them. <!-- end-user-doc -->
 * @see com.ibm.rdm.attribute.style.StylePackage#getAttributeType()
 * @model extendedMetaData="name='AttributeType'"
 * @generated
 */
public enum AttributeType implements Enumerator {
    /**
     * The '<em><b>Enum</b></em>' literal object.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #ENUM_VALUE
     * @generated
     * @ordered
     */
    ENUM(0, "enum", "enum"),

    /**
     * The '<em><b>String</b></em>' literal object.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #STRING_VALUE
     * @generated
     * @ordered
     */
    STRING(1, "string", "string"),

    /**
     * The '<em><b>Date</b></em>' literal object.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #DATE_VALUE
     * @generated
     * @ordered
     */
    DATE(2, "date", "date"),

    /**
     * The '<em><b>Integer</b></em>' literal object.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #INTEGER_VALUE
     * @generated
     * @ordered
     */
    INTEGER(3, "integer", "integer"),

    /**
     * The '<em><b>Boolean</b></em>' literal object.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #BOOLEAN_VALUE
     * @generated
     * @ordered
     */
    BOOLEAN(4, "boolean", "boolean"),

    /**
     * The '<em><b>Decimal</b></em>' literal object.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #DECIMAL_VALUE
     * @generated
     * @ordered
     */
    DECIMAL(5, "decimal", "decimal"),

    /**
     * The '<em><b>Float</b></em>' literal object.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #FLOAT_VALUE
     * @generated
     * @ordered
     */
    FLOAT(6, "float", "float"),

    /**
     * The '<em><b>Uri</b></em>' literal object.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #URI_VALUE
     * @generated
     * @ordered
     */
    URI(7, "uri", "uri"),

    /**
     * The '<em><b>Collection</b></em>' literal object.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #COLLECTION_VALUE
     * @generated
     * @ordered
     */
    COLLECTION(8, "collection", "collection");

    /**
     * The '<em><b>Enum</b></em>' literal value.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #ENUM
     * @model name="enum"
     * @generated
     * @ordered
     */
    public static final int ENUM_VALUE = 0;

    /**
     * The '<em><b>String</b></em>' literal value.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #STRING
     * @model name="string"
     * @generated
     * @ordered
     */
    public static final int STRING_VALUE = 1;

    /**
     * The '<em><b>Date</b></em>' literal value.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #DATE
     * @model name="date"
     * @generated
     * @ordered
     */
    public static final int DATE_VALUE = 2;

    /**
     * The '<em><b>Integer</b></em>' literal value.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #INTEGER
     * @model name="integer"
     * @generated
     * @ordered
     */
    public static final int INTEGER_VALUE = 3;

    /**
     * The '<em><b>Boolean</b></em>' literal value.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #BOOLEAN
     * @model name="boolean"
     * @generated
     * @ordered
     */
    public static final int BOOLEAN_VALUE = 4;

    /**
     * The '<em><b>Decimal</b></em>' literal value.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #DECIMAL
     * @model name="decimal"
     * @generated
     * @ordered
     */
    public static final int DECIMAL_VALUE = 5;

    /**
     * The '<em><b>Float</b></em>' literal value.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #FLOAT
     * @model name="float"
     * @generated
     * @ordered
     */
    public static final int FLOAT_VALUE = 6;

    /**
     * The '<em><b>Uri</b></em>' literal value.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #URI
     * @model name="uri"
     * @generated
     * @ordered
     */
    public static final int URI_VALUE = 7;

    /**
     * The '<em><b>Collection</b></em>' literal value.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #COLLECTION
     * @model name="collection"
     * @generated
     * @ordered
     */
    public static final int COLLECTION_VALUE = 8;

    /**
     * An array of all the '<em><b>AttributeType</b></em>' enumerators.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private static final AttributeType[] VALUES_ARRAY =
        new AttributeType[] {
            ENUM,
            STRING,
            DATE,
            INTEGER,
            BOOLEAN,
            DECIMAL,
            FLOAT,
            URI,
            COLLECTION,
        };

    /**
     * A public read-only list of all the '<em><b>AttributeType</b></em>' enumerators.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public static final List<AttributeType> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

    /**
     * Returns the '<em><b>AttributeType</b></em>' literal with the specified literal value.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public static AttributeType get(String literal) {
        for (int i = 0; i < VALUES_ARRAY.length; ++i) {
            AttributeType result = VALUES_ARRAY[i];
            if (result.toString().equals(literal)) {
                return result;
            }
        }
        return null;
    }

    /**
     * Returns the '<em><b>AttributeType</b></em>' literal with the specified name.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public static AttributeType getByName(String name) {
        for (int i = 0; i < VALUES_ARRAY.length; ++i) {
            AttributeType result = VALUES_ARRAY[i];
            if (result.getName().equals(name)) {
                return result;
            }
        }
        return null;
    }

    /**
     * Returns the '<em><b>AttributeType</b></em>' literal with the specified integer value.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public static AttributeType get(int value) {
        switch (value) {
            case ENUM_VALUE: return ENUM;
            case STRING_VALUE: return STRING;
            case DATE_VALUE: return DATE;
            case INTEGER_VALUE: return INTEGER;
            case BOOLEAN_VALUE: return BOOLEAN;
            case DECIMAL_VALUE: return DECIMAL;
            case FLOAT_VALUE: return FLOAT;
            case URI_VALUE: return URI;
            case COLLECTION_VALUE: return COLLECTION;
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
    private AttributeType(int value, String name, String literal) {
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

} // AttributeType

/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

/**
 * A representation of the literals of the enumeration '<em><b>MeasurementUnit</b></em>': the unit of the coordinates of a diagram.
 * @see org.eclipse.gmf.runtime.notation.NotationPackage#getMeasurementUnit()
 * @model
 * @generated
 */
public enum MeasurementUnit implements Enumerator {
	/** @generated @ordered */
	HIMETRIC(0, "Himetric", "Himetric"),

	/** @generated @ordered */
	PIXEL(1, "Pixel", "Pixel");

	/**
	 * The '<em><b>Himetric</b></em>' literal value.
	 * @model literal="Himetric"
	 * @generated
	 * @ordered
	 */
	public static final int HIMETRIC_VALUE = 0;

	/**
	 * The '<em><b>Pixel</b></em>' literal value.
	 * @model literal="Pixel"
	 * @generated
	 * @ordered
	 */
	public static final int PIXEL_VALUE = 1;

	/** @generated */
	private static final MeasurementUnit[] VALUES_ARRAY =
		new MeasurementUnit[] {
			HIMETRIC,
			PIXEL
		};

	/** @generated */
	public static final List<MeasurementUnit> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the literal with the specified literal value, or null.
	 * @generated
	 */
	public static MeasurementUnit get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			MeasurementUnit result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the literal with the specified name, or null.
	 * @generated
	 */
	public static MeasurementUnit getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			MeasurementUnit result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the literal with the specified integer value, or null.
	 * @generated
	 */
	public static MeasurementUnit get(int value) {
		switch (value) {
			case HIMETRIC_VALUE: return HIMETRIC;
			case PIXEL_VALUE: return PIXEL;
		}
		return null;
	}

	/** @generated */
	private final int value;

	/** @generated */
	private final String name;

	/** @generated */
	private final String literal;

	/** @generated */
	private MeasurementUnit(int value, String name, String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	/** @generated */
	public int getValue() {
	  return value;
	}

	/** @generated */
	public String getName() {
	  return name;
	}

	/** @generated */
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

} //MeasurementUnit

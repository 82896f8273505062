package com.ibm.team.repository.service.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>CounterFacetDTO</b></em>'.
 * @generated
 */
public interface CounterFacetDTO extends EObject {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

	/**
	 * @generated
	 */
	void unsetName();

	/**
	 * @generated
	 */
	boolean isSetName();

	/**
	 * Returns the value of the '<em><b>Count</b></em>' attribute.
	 * @generated
	 */
	long getCount();

	/**
	 * Sets the value of the '{@link #getCount() <em>Count</em>}' attribute.
	 * @generated
	 */
	void setCount(long value);

	/**
	 * @generated
	 */
	void unsetCount();

	/**
	 * @generated
	 */
	boolean isSetCount();

	/**
	 * Returns the value of the '<em><b>Min</b></em>' attribute.
	 * @generated
	 */
	double getMin();

	/**
	 * Sets the value of the '{@link #getMin() <em>Min</em>}' attribute.
	 * @generated
	 */
	void setMin(double value);

	/**
	 * @generated
	 */
	void unsetMin();

	/**
	 * @generated
	 */
	boolean isSetMin();

	/**
	 * Returns the value of the '<em><b>Max</b></em>' attribute.
	 * @generated
	 */
	double getMax();

	/**
	 * Sets the value of the '{@link #getMax() <em>Max</em>}' attribute.
	 * @generated
	 */
	void setMax(double value);

	/**
	 * @generated
	 */
	void unsetMax();

	/**
	 * @generated
	 */
	boolean isSetMax();

	/**
	 * Returns the value of the '<em><b>Stdv</b></em>' attribute.
	 * @generated
	 */
	double getStdv();

	/**
	 * Sets the value of the '{@link #getStdv() <em>Stdv</em>}' attribute.
	 * @generated
	 */
	void setStdv(double value);

	/**
	 * @generated
	 */
	void unsetStdv();

	/**
	 * @generated
	 */
	boolean isSetStdv();

	/**
	 * Returns the value of the '<em><b>Total</b></em>' attribute.
	 * @generated
	 */
	double getTotal();

	/**
	 * Sets the value of the '{@link #getTotal() <em>Total</em>}' attribute.
	 * @generated
	 */
	void setTotal(double value);

	/**
	 * @generated
	 */
	void unsetTotal();

	/**
	 * @generated
	 */
	boolean isSetTotal();

	/**
	 * Returns the value of the '<em><b>CounterType</b></em>' attribute.
	 * @generated
	 */
	CounterType getCounterType();

	/**
	 * Sets the value of the '{@link #getCounterType() <em>CounterType</em>}' attribute.
	 * @generated
	 */
	void setCounterType(CounterType value);

	/**
	 * @generated
	 */
	void unsetCounterType();

	/**
	 * @generated
	 */
	boolean isSetCounterType();

	/**
	 * Returns the value of the '<em><b>Average</b></em>' attribute.
	 * @generated
	 */
	double getAverage();

	/**
	 * Sets the value of the '{@link #getAverage() <em>Average</em>}' attribute.
	 * @generated
	 */
	void setAverage(double value);

	/**
	 * @generated
	 */
	void unsetAverage();

	/**
	 * @generated
	 */
	boolean isSetAverage();
} // CounterFacetDTO

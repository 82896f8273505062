/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation.impl;

import java.util.Collection;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.MeasurementUnit;
import org.eclipse.gmf.runtime.notation.NotationPackage;

/**
 * An implementation of the model object '<em><b>Diagram</b></em>'.
 * @generated
 */
public class DiagramImpl extends ViewImpl implements Diagram {
	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String name = NAME_EDEFAULT;

	/**
	 * The default value of the '{@link #getMeasurementUnit() <em>MeasurementUnit</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final MeasurementUnit MEASUREMENT_UNIT_EDEFAULT = MeasurementUnit.HIMETRIC;

	/**
	 * The cached value of the '{@link #getMeasurementUnit() <em>MeasurementUnit</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected MeasurementUnit measurementUnit = MEASUREMENT_UNIT_EDEFAULT;

	/**
	 * The cached value of the '{@link #getPersistedEdges() <em>PersistedEdges</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<Edge> persistedEdges;

	/**
	 * The cached value of the '{@link #getTransientEdges() <em>TransientEdges</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<Edge> transientEdges;

	/** @generated */
	protected DiagramImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return NotationPackage.Literals.DIAGRAM;
	}

	/** @generated */
	public String getName() {
		return name;
	}

	/** @generated */
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, NotationPackage.DIAGRAM__NAME, oldName, name));
	}

	/** @generated */
	public MeasurementUnit getMeasurementUnit() {
		return measurementUnit;
	}

	/** @generated */
	public void setMeasurementUnit(MeasurementUnit newMeasurementUnit) {
		MeasurementUnit oldMeasurementUnit = measurementUnit;
		measurementUnit = newMeasurementUnit == null ? MEASUREMENT_UNIT_EDEFAULT : newMeasurementUnit;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, NotationPackage.DIAGRAM__MEASUREMENT_UNIT, oldMeasurementUnit, measurementUnit));
	}

	/** @generated */
	public EList getPersistedEdges() {
		if (persistedEdges == null) {
			persistedEdges = new EObjectContainmentEList<Edge>(Edge.class, this, NotationPackage.DIAGRAM__PERSISTED_EDGES);
		}
		return persistedEdges;
	}

	/** @generated */
	public EList getTransientEdges() {
		if (transientEdges == null) {
			transientEdges = new EObjectContainmentEList<Edge>(Edge.class, this, NotationPackage.DIAGRAM__TRANSIENT_EDGES);
		}
		return transientEdges;
	}

	/** @generated NOT */
	public EList getEdges() {
		if (transientEdges == null || transientEdges.isEmpty()) {
			return ECollections.unmodifiableEList(getPersistedEdges());
		}
		BasicEList<Object> edges = new BasicEList<Object>(getPersistedEdges());
		edges.addAll(transientEdges);
		return ECollections.unmodifiableEList(edges);
	}

	/** @generated NOT */
	@SuppressWarnings("unchecked")
	public void insertEdge(Edge edge) {
		getPersistedEdges().add(edge);
	}

	/** @generated NOT */
	public void removeEdge(Edge edge) {
		if (!getPersistedEdges().remove(edge)) {
			getTransientEdges().remove(edge);
		}
	}

	/** @generated */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case NotationPackage.DIAGRAM__PERSISTED_EDGES:
				return ((InternalEList<?>)getPersistedEdges()).basicRemove(otherEnd, msgs);
			case NotationPackage.DIAGRAM__TRANSIENT_EDGES:
				return ((InternalEList<?>)getTransientEdges()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case NotationPackage.DIAGRAM__NAME:
				return getName();
			case NotationPackage.DIAGRAM__MEASUREMENT_UNIT:
				return getMeasurementUnit();
			case NotationPackage.DIAGRAM__PERSISTED_EDGES:
				return getPersistedEdges();
			case NotationPackage.DIAGRAM__TRANSIENT_EDGES:
				return getTransientEdges();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case NotationPackage.DIAGRAM__NAME:
				setName((String)newValue);
				return;
			case NotationPackage.DIAGRAM__MEASUREMENT_UNIT:
				setMeasurementUnit((MeasurementUnit)newValue);
				return;
			case NotationPackage.DIAGRAM__PERSISTED_EDGES:
				getPersistedEdges().clear();
				getPersistedEdges().addAll((Collection<? extends Edge>)newValue);
				return;
			case NotationPackage.DIAGRAM__TRANSIENT_EDGES:
				getTransientEdges().clear();
				getTransientEdges().addAll((Collection<? extends Edge>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/** @generated */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case NotationPackage.DIAGRAM__NAME:
				setName(NAME_EDEFAULT);
				return;
			case NotationPackage.DIAGRAM__MEASUREMENT_UNIT:
				setMeasurementUnit(MEASUREMENT_UNIT_EDEFAULT);
				return;
			case NotationPackage.DIAGRAM__PERSISTED_EDGES:
				getPersistedEdges().clear();
				return;
			case NotationPackage.DIAGRAM__TRANSIENT_EDGES:
				getTransientEdges().clear();
				return;
		}
		super.eUnset(featureID);
	}

	/** @generated */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case NotationPackage.DIAGRAM__NAME:
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case NotationPackage.DIAGRAM__MEASUREMENT_UNIT:
				return measurementUnit != MEASUREMENT_UNIT_EDEFAULT;
			case NotationPackage.DIAGRAM__PERSISTED_EDGES:
				return persistedEdges != null && !persistedEdges.isEmpty();
			case NotationPackage.DIAGRAM__TRANSIENT_EDGES:
				return transientEdges != null && !transientEdges.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	/** @generated */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (name: ");
		result.append(name);
		result.append(", measurementUnit: ");
		result.append(measurementUnit);
		result.append(')');
		return result.toString();
	}

} //DiagramImpl

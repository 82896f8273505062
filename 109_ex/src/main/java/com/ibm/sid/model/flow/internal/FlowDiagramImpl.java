package com.ibm.sid.model.flow.internal;

import com.ibm.sid.model.diagram.internal.ModelElementImpl;
import com.ibm.sid.model.flow.FlowDiagram;
import com.ibm.sid.model.flow.FlowPackage;
import com.ibm.sid.model.flow.Transition;
import com.ibm.sid.model.flow.UIActivity;
import java.util.Collection;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>FlowDiagram</b></em>'.
 * @generated
 */
public class FlowDiagramImpl extends ModelElementImpl implements FlowDiagram {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = FlowPackage.Literals.FLOW_DIAGRAM.getFeatureID(FlowPackage.Literals.FLOW_DIAGRAM__ACTIVITIES) - 5;

	/**
	 * The cached value of the '{@link #getActivities() <em>Activities</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList<UIActivity> activities;

	/**
	 * The cached value of the '{@link #getTransitions() <em>Transitions</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList<Transition> transitions;

	/**
	 * @generated
	 */
	protected FlowDiagramImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return FlowPackage.Literals.FLOW_DIAGRAM;
	}

	/**
	 * @generated
	 */
	public EList<UIActivity> getActivities() {
		if (activities == null) {
			activities = new EObjectContainmentEList<UIActivity>(UIActivity.class, this, 5 + EOFFSET_CORRECTION);
		}
		return activities;
	}

	/**
	 * @generated
	 */
	public EList<Transition> getTransitions() {
		if (transitions == null) {
			transitions = new EObjectContainmentEList<Transition>(Transition.class, this, 6 + EOFFSET_CORRECTION);
		}
		return transitions;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 5:
				return ((InternalEList)getActivities()).basicRemove(otherEnd, msgs);
			case 6:
				return ((InternalEList)getTransitions()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 5:
				return getActivities();
			case 6:
				return getTransitions();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 5:
				getActivities().clear();
				getActivities().addAll((Collection)newValue);
				return;
			case 6:
				getTransitions().clear();
				getTransitions().addAll((Collection)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 5:
				getActivities().clear();
				return;
			case 6:
				getTransitions().clear();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 5:
				return activities != null && !activities.isEmpty();
			case 6:
				return transitions != null && !transitions.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == FlowDiagram.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 5: return 5 + EOFFSET_CORRECTION;
				case 6: return 6 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //FlowDiagramImpl

package com.ibm.sid.model.storyboard.internal;

import com.ibm.sid.model.diagram.internal.ModelElementImpl;
import com.ibm.sid.model.flow.FlowDiagram;
import com.ibm.sid.model.storyboard.Frame;
import com.ibm.sid.model.storyboard.Storyboard;
import com.ibm.sid.model.storyboard.StoryboardPackage;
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
 * An implementation of the model object '<em><b>Storyboard</b></em>'.
 * @generated
 */
public class StoryboardImpl extends ModelElementImpl implements Storyboard {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = StoryboardPackage.Literals.STORYBOARD.getFeatureID(StoryboardPackage.Literals.STORYBOARD__FRAMES) - 5;

	/**
	 * The cached value of the '{@link #getFrames() <em>Frames</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList<Frame> frames;

	/**
	 * The cached value of the '{@link #getDiagram() <em>Diagram</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected FlowDiagram diagram;

	/**
	 * @generated
	 */
	protected StoryboardImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return StoryboardPackage.Literals.STORYBOARD;
	}

	/**
	 * @generated
	 */
	public EList<Frame> getFrames() {
		if (frames == null) {
			frames = new EObjectContainmentEList<Frame>(Frame.class, this, 5 + EOFFSET_CORRECTION);
		}
		return frames;
	}

	/**
	 * @generated
	 */
	public FlowDiagram getDiagram() {
		return diagram;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetDiagram(FlowDiagram newDiagram, NotificationChain msgs) {
		FlowDiagram oldDiagram = diagram;
		diagram = newDiagram;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 6 + EOFFSET_CORRECTION, oldDiagram, newDiagram);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setDiagram(FlowDiagram newDiagram) {
		if (newDiagram != diagram) {
			NotificationChain msgs = null;
			if (diagram != null)
				msgs = ((InternalEObject)diagram).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (6 + EOFFSET_CORRECTION), null, msgs);
			if (newDiagram != null)
				msgs = ((InternalEObject)newDiagram).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (6 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetDiagram(newDiagram, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 6 + EOFFSET_CORRECTION, newDiagram, newDiagram));
		}
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 5:
				return ((InternalEList)getFrames()).basicRemove(otherEnd, msgs);
			case 6:
				return basicSetDiagram(null, msgs);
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
				return getFrames();
			case 6:
				return getDiagram();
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
				getFrames().clear();
				getFrames().addAll((Collection)newValue);
				return;
			case 6:
				setDiagram((FlowDiagram)newValue);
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
				getFrames().clear();
				return;
			case 6:
				setDiagram((FlowDiagram)null);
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
				return frames != null && !frames.isEmpty();
			case 6:
				return diagram != null;
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == Storyboard.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 5: return 5 + EOFFSET_CORRECTION;
				case 6: return 6 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * @generated NOT
	 */
	public Frame getFrameById(String id) {
		for (Frame frame : getFrames()) {
			if (id != null && id.equals(frame.getId()))
				return frame;
		}
		return null;
	}

	/**
	 * @generated NOT
	 */
	public int getFrameNumberById(String id) {
		return getFrames().indexOf(getFrameById(id)) + 1;
	}
} //StoryboardImpl

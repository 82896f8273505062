package com.ibm.rdm.requirement.impl;

import com.ibm.rdm.requirement.ManagedRequirement;
import com.ibm.rdm.requirement.RequirementPackage;
import com.ibm.rdm.requirement.State;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.FlatEObjectImpl;

/**
 * An implementation of the model object '<em><b>Managed Requirement</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.rdm.requirement.impl.ManagedRequirementImpl#isDocBased <em>Doc Based</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.impl.ManagedRequirementImpl#getLinkToReqPro <em>Link To Req Pro</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.impl.ManagedRequirementImpl#getReqProId <em>Req Pro Id</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.impl.ManagedRequirementImpl#getReqProTag <em>Req Pro Tag</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.impl.ManagedRequirementImpl#getState <em>State</em>}</li>
 * </ul>
 */
public class ManagedRequirementImpl extends FlatEObjectImpl implements ManagedRequirement {
	/**
   * The default value of the '{@link #isDocBased() <em>Doc Based</em>}' attribute.
   * @see #isDocBased()
   */
  protected static final boolean DOC_BASED_EDEFAULT = false;

  /**
   * The flag representing the value of the '{@link #isDocBased() <em>Doc Based</em>}' attribute.
   * @see #isDocBased()
   */
  protected static final int DOC_BASED_EFLAG = 1 << 8;

  /**
   * The flag representing whether the '{@link #isDocBased() <em>Doc Based</em>}' attribute has been set.
   * @see #isDocBased()
   */
  protected static final int DOC_BASED_ESETFLAG = 1 << 9;

  /**
   * The default value of the '{@link #getLinkToReqPro() <em>Link To Req Pro</em>}' attribute.
   * @see #getLinkToReqPro()
   */
  protected static final String LINK_TO_REQ_PRO_EDEFAULT = null;

  /**
   * The cached value of the '{@link #getLinkToReqPro() <em>Link To Req Pro</em>}' attribute.
   * @see #getLinkToReqPro()
   */
  protected String linkToReqPro = LINK_TO_REQ_PRO_EDEFAULT;

  /**
   * The default value of the '{@link #getReqProId() <em>Req Pro Id</em>}' attribute.
   * @see #getReqProId()
   */
  protected static final String REQ_PRO_ID_EDEFAULT = null;

  /**
   * The cached value of the '{@link #getReqProId() <em>Req Pro Id</em>}' attribute.
   * @see #getReqProId()
   */
  protected String reqProId = REQ_PRO_ID_EDEFAULT;

  /**
   * The default value of the '{@link #getReqProTag() <em>Req Pro Tag</em>}' attribute.
   * @see #getReqProTag()
   */
  protected static final String REQ_PRO_TAG_EDEFAULT = null;

  /**
   * The cached value of the '{@link #getReqProTag() <em>Req Pro Tag</em>}' attribute.
   * @see #getReqProTag()
   */
  protected String reqProTag = REQ_PRO_TAG_EDEFAULT;

  /**
   * The default value of the '{@link #getState() <em>State</em>}' attribute.
   * @see #getState()
   */
  protected static final State STATE_EDEFAULT = State.NOTMANAGED;

  /**
   * The cached value of the '{@link #getState() <em>State</em>}' attribute.
   * @see #getState()
   */
  protected State state = STATE_EDEFAULT;

  protected ManagedRequirementImpl() {
		super();
	}

  @Override
  protected EClass eStaticClass() {
		return RequirementPackage.Literals.MANAGED_REQUIREMENT;
	}

  /**
   * Doc based has no field. Its value is bit 8 of the inherited eFlags, and bit 9 records whether
   * it was set explicitly. Any new flag added here must use a different bit.
   */
  public boolean isDocBased() {
		return (eFlags & DOC_BASED_EFLAG) != 0;
	}

  /**
   * The old value and the old set bit are both read before eFlags changes, because the
   * notification reports both. The last argument is true only when this call turns the feature
   * from unset to set. For example, setting false on a never-set object stores no new value but
   * still marks it set.
   */
  public void setDocBased(boolean newDocBased) {
		boolean oldDocBased = (eFlags & DOC_BASED_EFLAG) != 0;
		if (newDocBased) eFlags |= DOC_BASED_EFLAG; else eFlags &= ~DOC_BASED_EFLAG;
		boolean oldDocBasedESet = (eFlags & DOC_BASED_ESETFLAG) != 0;
		eFlags |= DOC_BASED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, RequirementPackage.MANAGED_REQUIREMENT__DOC_BASED, oldDocBased, newDocBased, !oldDocBasedESet));
	}

  /**
   * Clears both bits, so the value falls back to false. The notification reports an isSet change
   * only if the feature had been set before.
   */
  public void unsetDocBased() {
		boolean oldDocBased = (eFlags & DOC_BASED_EFLAG) != 0;
		boolean oldDocBasedESet = (eFlags & DOC_BASED_ESETFLAG) != 0;
		eFlags &= ~DOC_BASED_EFLAG;
		eFlags &= ~DOC_BASED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, RequirementPackage.MANAGED_REQUIREMENT__DOC_BASED, oldDocBased, DOC_BASED_EDEFAULT, oldDocBasedESet));
	}

  /**
   * This is the only way to tell an explicit false from a value that was never set, because
   * isDocBased returns false for both.
   */
  public boolean isSetDocBased() {
		return (eFlags & DOC_BASED_ESETFLAG) != 0;
	}

  public String getLinkToReqPro() {
		return linkToReqPro;
	}

  /**
   * The string features have no set bit, so null counts as unset and any non-null value, including
   * an empty string, counts as set.
   */
  public void setLinkToReqPro(String newLinkToReqPro) {
		String oldLinkToReqPro = linkToReqPro;
		linkToReqPro = newLinkToReqPro;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, RequirementPackage.MANAGED_REQUIREMENT__LINK_TO_REQ_PRO, oldLinkToReqPro, linkToReqPro));
	}

  public String getReqProId() {
		return reqProId;
	}

  public void setReqProId(String newReqProId) {
		String oldReqProId = reqProId;
		reqProId = newReqProId;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, RequirementPackage.MANAGED_REQUIREMENT__REQ_PRO_ID, oldReqProId, reqProId));
	}

  public String getReqProTag() {
		return reqProTag;
	}

  public void setReqProTag(String newReqProTag) {
		String oldReqProTag = reqProTag;
		reqProTag = newReqProTag;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, RequirementPackage.MANAGED_REQUIREMENT__REQ_PRO_TAG, oldReqProTag, reqProTag));
	}

  public State getState() {
		return state;
	}

  public void setState(State newState) {
		State oldState = state;
		// Null is replaced by the NOTMANAGED default, so getState never returns null. The
		// notification carries the stored value, not the argument.
		state = newState == null ? STATE_EDEFAULT : newState;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, RequirementPackage.MANAGED_REQUIREMENT__STATE, oldState, state));
	}

  @Override
  public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case RequirementPackage.MANAGED_REQUIREMENT__DOC_BASED:
				return isDocBased() ? Boolean.TRUE : Boolean.FALSE;
			case RequirementPackage.MANAGED_REQUIREMENT__LINK_TO_REQ_PRO:
				return getLinkToReqPro();
			case RequirementPackage.MANAGED_REQUIREMENT__REQ_PRO_ID:
				return getReqProId();
			case RequirementPackage.MANAGED_REQUIREMENT__REQ_PRO_TAG:
				return getReqProTag();
			case RequirementPackage.MANAGED_REQUIREMENT__STATE:
				return getState();
		}
		return super.eGet(featureID, resolve, coreType);
	}

  @Override
  public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case RequirementPackage.MANAGED_REQUIREMENT__DOC_BASED:
				// The value is unboxed directly, so a null value passed for this feature throws
				// NullPointerException.
				setDocBased(((Boolean)newValue).booleanValue());
				return;
			case RequirementPackage.MANAGED_REQUIREMENT__LINK_TO_REQ_PRO:
				setLinkToReqPro((String)newValue);
				return;
			case RequirementPackage.MANAGED_REQUIREMENT__REQ_PRO_ID:
				setReqProId((String)newValue);
				return;
			case RequirementPackage.MANAGED_REQUIREMENT__REQ_PRO_TAG:
				setReqProTag((String)newValue);
				return;
			case RequirementPackage.MANAGED_REQUIREMENT__STATE:
				setState((State)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

  @Override
  public void eUnset(int featureID) {
		switch (featureID) {
			case RequirementPackage.MANAGED_REQUIREMENT__DOC_BASED:
				unsetDocBased();
				return;
			case RequirementPackage.MANAGED_REQUIREMENT__LINK_TO_REQ_PRO:
				setLinkToReqPro(LINK_TO_REQ_PRO_EDEFAULT);
				return;
			case RequirementPackage.MANAGED_REQUIREMENT__REQ_PRO_ID:
				setReqProId(REQ_PRO_ID_EDEFAULT);
				return;
			case RequirementPackage.MANAGED_REQUIREMENT__REQ_PRO_TAG:
				setReqProTag(REQ_PRO_TAG_EDEFAULT);
				return;
			case RequirementPackage.MANAGED_REQUIREMENT__STATE:
				// Restores NOTMANAGED. Because there is no set bit for state, setting NOTMANAGED
				// explicitly cannot be told apart from never setting it.
				setState(STATE_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

  @Override
  public boolean eIsSet(int featureID) {
		switch (featureID) {
			case RequirementPackage.MANAGED_REQUIREMENT__DOC_BASED:
				return isSetDocBased();
			case RequirementPackage.MANAGED_REQUIREMENT__LINK_TO_REQ_PRO:
				// The default is null, so this reduces to a non-null check on the field.
				return LINK_TO_REQ_PRO_EDEFAULT == null ? linkToReqPro != null : !LINK_TO_REQ_PRO_EDEFAULT.equals(linkToReqPro);
			case RequirementPackage.MANAGED_REQUIREMENT__REQ_PRO_ID:
				return REQ_PRO_ID_EDEFAULT == null ? reqProId != null : !REQ_PRO_ID_EDEFAULT.equals(reqProId);
			case RequirementPackage.MANAGED_REQUIREMENT__REQ_PRO_TAG:
				return REQ_PRO_TAG_EDEFAULT == null ? reqProTag != null : !REQ_PRO_TAG_EDEFAULT.equals(reqProTag);
			case RequirementPackage.MANAGED_REQUIREMENT__STATE:
				// State is compared by reference against the default literal. Any other literal
				// counts as set.
				return state != STATE_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}

  @Override
  public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (docBased: ");
		// Prints <unset> when the set bit is clear, even though isDocBased would return false.
		if ((eFlags & DOC_BASED_ESETFLAG) != 0) result.append((eFlags & DOC_BASED_EFLAG) != 0); else result.append("<unset>");
		result.append(", linkToReqPro: ");
		result.append(linkToReqPro);
		result.append(", reqProId: ");
		result.append(reqProId);
		result.append(", reqProTag: ");
		result.append(reqProTag);
		result.append(", state: ");
		result.append(state);
		result.append(')');
		return result.toString();
	}

} //ManagedRequirementImpl

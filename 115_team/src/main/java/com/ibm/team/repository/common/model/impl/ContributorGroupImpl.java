package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IContributorGroup;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.ContributorGroup;
import com.ibm.team.repository.common.model.ContributorGroupHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>ContributorGroup</b></em>'.
 * @generated
 */
public class ContributorGroupImpl extends AuditableImpl implements ContributorGroup {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.CONTRIBUTOR_GROUP.getFeatureID(RepositoryPackage.Literals.CONTRIBUTOR_GROUP__INTERNAL_NAME) - 20;

	/**
	 * The default value of the '{@link #getInternalName() <em>InternalName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String INTERNAL_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getInternalName() <em>InternalName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String internalName = INTERNAL_NAME_EDEFAULT;

	/**
	 * The flag representing whether the InternalName attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int INTERNAL_NAME_ESETFLAG = 1 << 13;

	/**
	 * The default value of the '{@link #getSummary() <em>Summary</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String SUMMARY_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getSummary() <em>Summary</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String summary = SUMMARY_EDEFAULT;

	/**
	 * The flag representing whether the Summary attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int SUMMARY_ESETFLAG = 1 << 14;

	/**
	 * The default value of the '{@link #getDescription() <em>Description</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String DESCRIPTION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDescription() <em>Description</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String description = DESCRIPTION_EDEFAULT;

	/**
	 * The flag representing whether the Description attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DESCRIPTION_ESETFLAG = 1 << 15;

	/**
	 * The cached value of the '{@link #getContributors() <em>Contributors</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList contributors;

	/**
	 * @generated
	 */
	protected ContributorGroupImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.CONTRIBUTOR_GROUP;
	}

	/**
	 * @generated
	 */
	public String getInternalName() {
		return internalName;
	}

	/**
	 * @generated
	 */
	public void setInternalName(String newInternalName) {
		String oldInternalName = internalName;
		internalName = newInternalName;
		boolean oldInternalNameESet = (ALL_FLAGS & INTERNAL_NAME_ESETFLAG) != 0;
		ALL_FLAGS |= INTERNAL_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20 + EOFFSET_CORRECTION, oldInternalName, internalName, !oldInternalNameESet));
	}

	/**
	 * @generated
	 */
	public void unsetInternalName() {
		String oldInternalName = internalName;
		boolean oldInternalNameESet = (ALL_FLAGS & INTERNAL_NAME_ESETFLAG) != 0;
		internalName = INTERNAL_NAME_EDEFAULT;
		ALL_FLAGS &= ~INTERNAL_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 20 + EOFFSET_CORRECTION, oldInternalName, INTERNAL_NAME_EDEFAULT, oldInternalNameESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetInternalName() {
		return (ALL_FLAGS & INTERNAL_NAME_ESETFLAG) != 0;
	}

	/**
	 * The name of the group (kept in the attribute internalName).
	 * @generated NOT
	 */
	public String getName() {
		return getInternalName();
	}

	/**
	 * @generated NOT
	 */
	public void setName(String name) {
		setInternalName(name);
	}

	/**
	 * @generated
	 */
	public String getSummary() {
		return summary;
	}

	/**
	 * @generated
	 */
	public void setSummary(String newSummary) {
		String oldSummary = summary;
		summary = newSummary;
		boolean oldSummaryESet = (ALL_FLAGS & SUMMARY_ESETFLAG) != 0;
		ALL_FLAGS |= SUMMARY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21 + EOFFSET_CORRECTION, oldSummary, summary, !oldSummaryESet));
	}

	/**
	 * @generated
	 */
	public void unsetSummary() {
		String oldSummary = summary;
		boolean oldSummaryESet = (ALL_FLAGS & SUMMARY_ESETFLAG) != 0;
		summary = SUMMARY_EDEFAULT;
		ALL_FLAGS &= ~SUMMARY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 21 + EOFFSET_CORRECTION, oldSummary, SUMMARY_EDEFAULT, oldSummaryESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetSummary() {
		return (ALL_FLAGS & SUMMARY_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @generated
	 */
	public void setDescription(String newDescription) {
		String oldDescription = description;
		description = newDescription;
		boolean oldDescriptionESet = (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
		ALL_FLAGS |= DESCRIPTION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 22 + EOFFSET_CORRECTION, oldDescription, description, !oldDescriptionESet));
	}

	/**
	 * @generated
	 */
	public void unsetDescription() {
		String oldDescription = description;
		boolean oldDescriptionESet = (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
		description = DESCRIPTION_EDEFAULT;
		ALL_FLAGS &= ~DESCRIPTION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 22 + EOFFSET_CORRECTION, oldDescription, DESCRIPTION_EDEFAULT, oldDescriptionESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetDescription() {
		return (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public List getContributors() {
		if (contributors == null) {
			contributors = new EObjectResolvingEList.Unsettable(IContributorHandle.class, this, 23 + EOFFSET_CORRECTION);
		}
		return contributors;
	}

	/**
	 * @generated
	 */
	public void unsetContributors() {
		if (contributors != null) ((InternalEList.Unsettable)contributors).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetContributors() {
		return contributors != null && ((InternalEList.Unsettable)contributors).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				return getInternalName();
			case 21:
				return getSummary();
			case 22:
				return getDescription();
			case 23:
				return getContributors();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				setInternalName((String)newValue);
				return;
			case 21:
				setSummary((String)newValue);
				return;
			case 22:
				setDescription((String)newValue);
				return;
			case 23:
				getContributors().clear();
				getContributors().addAll((Collection)newValue);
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
			case 20:
				unsetInternalName();
				return;
			case 21:
				unsetSummary();
				return;
			case 22:
				unsetDescription();
				return;
			case 23:
				unsetContributors();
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
			case 20:
				return isSetInternalName();
			case 21:
				return isSetSummary();
			case 22:
				return isSetDescription();
			case 23:
				return isSetContributors();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ContributorGroupHandle.class) {
			return -1;
		}
		if (baseClass == IContributorGroup.class) {
			return -1;
		}
		if (baseClass == ContributorGroup.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 20: return 20 + EOFFSET_CORRECTION;
				case 21: return 21 + EOFFSET_CORRECTION;
				case 22: return 22 + EOFFSET_CORRECTION;
				case 23: return 23 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (internalName: ");
		if ((ALL_FLAGS & INTERNAL_NAME_ESETFLAG) != 0) result.append(internalName); else result.append("<unset>");
		result.append(", summary: ");
		if ((ALL_FLAGS & SUMMARY_ESETFLAG) != 0) result.append(summary); else result.append("<unset>");
		result.append(", description: ");
		if ((ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0) result.append(description); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //ContributorGroupImpl

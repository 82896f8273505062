package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.common.model.impl.VirtualImpl;
import com.ibm.team.repository.service.internal.dto.ContributorDTO;
import com.ibm.team.repository.service.internal.dto.ContributorQueryDTO;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>ContributorQueryDTO</b></em>'.
 * @generated
 */
public class ContributorQueryDTOImpl extends VirtualImpl implements ContributorQueryDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.CONTRIBUTOR_QUERY_DTO.getFeatureID(DtoPackage.Literals.CONTRIBUTOR_QUERY_DTO__CONTRIBUTORS) - 0;

	/**
	 * The cached value of the '{@link #getContributors() <em>Contributors</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList contributors;

	/**
	 * The default value of the '{@link #getTotalResults() <em>TotalResults</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int TOTAL_RESULTS_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getTotalResults() <em>TotalResults</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int totalResults = TOTAL_RESULTS_EDEFAULT;

	/**
	 * The flag representing whether the TotalResults attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int TOTAL_RESULTS_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #getStartIndex() <em>StartIndex</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int START_INDEX_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getStartIndex() <em>StartIndex</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int startIndex = START_INDEX_EDEFAULT;

	/**
	 * The flag representing whether the StartIndex attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int START_INDEX_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getToken() <em>Token</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String TOKEN_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getToken() <em>Token</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String token = TOKEN_EDEFAULT;

	/**
	 * The flag representing whether the Token attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int TOKEN_ESETFLAG = 1 << 2;

	/**
	 * @generated
	 */
	protected ContributorQueryDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.CONTRIBUTOR_QUERY_DTO;
	}

	/**
	 * @generated
	 */
	public List getContributors() {
		if (contributors == null) {
			contributors = new EObjectContainmentEList.Unsettable(ContributorDTO.class, this, 0 + EOFFSET_CORRECTION);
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
	public int getTotalResults() {
		return totalResults;
	}

	/**
	 * @generated
	 */
	public void setTotalResults(int newTotalResults) {
		int oldTotalResults = totalResults;
		totalResults = newTotalResults;
		boolean oldTotalResultsESet = (ALL_FLAGS & TOTAL_RESULTS_ESETFLAG) != 0;
		ALL_FLAGS |= TOTAL_RESULTS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldTotalResults, totalResults, !oldTotalResultsESet));
	}

	/**
	 * @generated
	 */
	public void unsetTotalResults() {
		int oldTotalResults = totalResults;
		boolean oldTotalResultsESet = (ALL_FLAGS & TOTAL_RESULTS_ESETFLAG) != 0;
		totalResults = TOTAL_RESULTS_EDEFAULT;
		ALL_FLAGS &= ~TOTAL_RESULTS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldTotalResults, TOTAL_RESULTS_EDEFAULT, oldTotalResultsESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetTotalResults() {
		return (ALL_FLAGS & TOTAL_RESULTS_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * @generated
	 */
	public void setStartIndex(int newStartIndex) {
		int oldStartIndex = startIndex;
		startIndex = newStartIndex;
		boolean oldStartIndexESet = (ALL_FLAGS & START_INDEX_ESETFLAG) != 0;
		ALL_FLAGS |= START_INDEX_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldStartIndex, startIndex, !oldStartIndexESet));
	}

	/**
	 * @generated
	 */
	public void unsetStartIndex() {
		int oldStartIndex = startIndex;
		boolean oldStartIndexESet = (ALL_FLAGS & START_INDEX_ESETFLAG) != 0;
		startIndex = START_INDEX_EDEFAULT;
		ALL_FLAGS &= ~START_INDEX_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldStartIndex, START_INDEX_EDEFAULT, oldStartIndexESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetStartIndex() {
		return (ALL_FLAGS & START_INDEX_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @generated
	 */
	public void setToken(String newToken) {
		String oldToken = token;
		token = newToken;
		boolean oldTokenESet = (ALL_FLAGS & TOKEN_ESETFLAG) != 0;
		ALL_FLAGS |= TOKEN_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldToken, token, !oldTokenESet));
	}

	/**
	 * @generated
	 */
	public void unsetToken() {
		String oldToken = token;
		boolean oldTokenESet = (ALL_FLAGS & TOKEN_ESETFLAG) != 0;
		token = TOKEN_EDEFAULT;
		ALL_FLAGS &= ~TOKEN_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldToken, TOKEN_EDEFAULT, oldTokenESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetToken() {
		return (ALL_FLAGS & TOKEN_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return ((InternalEList)getContributors()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getContributors();
			case 1:
				return Integer.valueOf(getTotalResults());
			case 2:
				return Integer.valueOf(getStartIndex());
			case 3:
				return getToken();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				getContributors().clear();
				getContributors().addAll((Collection)newValue);
				return;
			case 1:
				setTotalResults(((Integer)newValue).intValue());
				return;
			case 2:
				setStartIndex(((Integer)newValue).intValue());
				return;
			case 3:
				setToken((String)newValue);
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
			case 0:
				unsetContributors();
				return;
			case 1:
				unsetTotalResults();
				return;
			case 2:
				unsetStartIndex();
				return;
			case 3:
				unsetToken();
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
			case 0:
				return isSetContributors();
			case 1:
				return isSetTotalResults();
			case 2:
				return isSetStartIndex();
			case 3:
				return isSetToken();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ContributorQueryDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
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
		result.append(" (totalResults: ");
		if ((ALL_FLAGS & TOTAL_RESULTS_ESETFLAG) != 0) result.append(totalResults); else result.append("<unset>");
		result.append(", startIndex: ");
		if ((ALL_FLAGS & START_INDEX_ESETFLAG) != 0) result.append(startIndex); else result.append("<unset>");
		result.append(", token: ");
		if ((ALL_FLAGS & TOKEN_ESETFLAG) != 0) result.append(token); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //ContributorQueryDTOImpl

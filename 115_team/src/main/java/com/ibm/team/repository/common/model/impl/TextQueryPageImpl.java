package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.Scored;
import com.ibm.team.repository.common.model.TextQueryPage;
import com.ibm.team.repository.common.query.ITextQueryPage;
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
 * An implementation of the model object '<em><b>TextQueryPage</b></em>'.
 * @generated
 */
public class TextQueryPageImpl extends QueryPageImpl implements TextQueryPage {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.TEXT_QUERY_PAGE.getFeatureID(RepositoryPackage.Literals.TEXT_QUERY_PAGE__SCORED_RESULTS) - 5;

	/**
	 * The cached value of the '{@link #getScoredResults() <em>ScoredResults</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList scoredResults;

	/**
	 * @generated
	 */
	protected TextQueryPageImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.TEXT_QUERY_PAGE;
	}

	/**
	 * @generated
	 */
	public List getScoredResults() {
		if (scoredResults == null) {
			scoredResults = new EObjectContainmentEList.Unsettable(Scored.class, this, 5 + EOFFSET_CORRECTION);
		}
		return scoredResults;
	}

	/**
	 * @generated
	 */
	public void unsetScoredResults() {
		if (scoredResults != null) ((InternalEList.Unsettable)scoredResults).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetScoredResults() {
		return scoredResults != null && ((InternalEList.Unsettable)scoredResults).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 5:
				return ((InternalEList)getScoredResults()).basicRemove(otherEnd, msgs);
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
				return getScoredResults();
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
				getScoredResults().clear();
				getScoredResults().addAll((Collection)newValue);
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
				unsetScoredResults();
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
				return isSetScoredResults();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ITextQueryPage.class) {
			return -1;
		}
		if (baseClass == TextQueryPage.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 5: return 5 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //TextQueryPageImpl

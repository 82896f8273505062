package com.ibm.rdm.ba.term.impl;

import com.ibm.rdm.ba.term.Status;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.TermPackage;
import com.ibm.rdm.base.impl.ArtifactRootImpl;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextFactory;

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
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Term</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.rdm.ba.term.impl.TermImpl#getSynonyms <em>Synonyms</em>}</li>
 *   <li>{@link com.ibm.rdm.ba.term.impl.TermImpl#getRelatedTerms <em>Related Terms</em>}</li>
 *   <li>{@link com.ibm.rdm.ba.term.impl.TermImpl#getDefinition <em>Definition</em>}</li>
 *   <li>{@link com.ibm.rdm.ba.term.impl.TermImpl#getAbbreviation <em>Abbreviation</em>}</li>
 *   <li>{@link com.ibm.rdm.ba.term.impl.TermImpl#getStatus <em>Status</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class TermImpl extends ArtifactRootImpl implements Term {
	/**
	 * The cached value of the '{@link #getSynonyms() <em>Synonyms</em>}' containment reference list.
	 * @see #getSynonyms()
	 * @generated
	 * @ordered
	 */
	protected EList<Link> synonyms;

	/**
	 * The cached value of the '{@link #getRelatedTerms() <em>Related Terms</em>}' containment reference list.
	 * @see #getRelatedTerms()
	 * @generated
	 * @ordered
	 */
	protected EList<Link> relatedTerms;

	/**
	 * The cached value of the '{@link #getDefinition() <em>Definition</em>}' containment reference.
	 * @see #getDefinition()
	 * @generated
	 * @ordered
	 */
	protected Body definition;

	/**
	 * The default value of the '{@link #getAbbreviation() <em>Abbreviation</em>}' attribute.
	 * @see #getAbbreviation()
	 * @generated
	 * @ordered
	 */
	protected static final String ABBREVIATION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getAbbreviation() <em>Abbreviation</em>}' attribute.
	 * @see #getAbbreviation()
	 * @generated
	 * @ordered
	 */
	protected String abbreviation = ABBREVIATION_EDEFAULT;

	/**
	 * The default value of the '{@link #getStatus() <em>Status</em>}' attribute.
	 * @see #getStatus()
	 * @generated
	 * @ordered
	 */
	protected static final Status STATUS_EDEFAULT = Status.DRAFT;

	/**
	 * The cached value of the '{@link #getStatus() <em>Status</em>}' attribute.
	 * @see #getStatus()
	 * @generated
	 * @ordered
	 */
	protected Status status = STATUS_EDEFAULT;

	/**
	 * This is true if the Status attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected boolean statusESet;

	/** @generated */
	protected TermImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return TermPackage.Literals.TERM;
	}

	/** @generated */
	public EList<Link> getSynonyms() {
		if (synonyms == null) {
			synonyms = new EObjectContainmentEList<Link>(Link.class, this, TermPackage.TERM__SYNONYMS);
		}
		return synonyms;
	}

	/** @generated */
	public EList<Link> getRelatedTerms() {
		if (relatedTerms == null) {
			relatedTerms = new EObjectContainmentEList<Link>(Link.class, this, TermPackage.TERM__RELATED_TERMS);
		}
		return relatedTerms;
	}

	/** @generated */
	public Body getDefinition() {
		return definition;
	}

	/** @generated */
	public NotificationChain basicSetDefinition(Body newDefinition, NotificationChain msgs) {
		Body oldDefinition = definition;
		definition = newDefinition;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, TermPackage.TERM__DEFINITION, oldDefinition, newDefinition);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/** @generated */
	public void setDefinition(Body newDefinition) {
		if (newDefinition != definition) {
			NotificationChain msgs = null;
			if (definition != null)
				msgs = ((InternalEObject)definition).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - TermPackage.TERM__DEFINITION, null, msgs);
			if (newDefinition != null)
				msgs = ((InternalEObject)newDefinition).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - TermPackage.TERM__DEFINITION, null, msgs);
			msgs = basicSetDefinition(newDefinition, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, TermPackage.TERM__DEFINITION, newDefinition, newDefinition));
	}

	/** @generated */
	public String getAbbreviation() {
		return abbreviation;
	}

	/** @generated */
	public void setAbbreviation(String newAbbreviation) {
		String oldAbbreviation = abbreviation;
		abbreviation = newAbbreviation;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, TermPackage.TERM__ABBREVIATION, oldAbbreviation, abbreviation));
	}

	/** @generated */
	public Status getStatus() {
		return status;
	}

	/** @generated */
	public void setStatus(Status newStatus) {
		Status oldStatus = status;
		status = newStatus == null ? STATUS_EDEFAULT : newStatus;
		boolean oldStatusESet = statusESet;
		statusESet = true;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, TermPackage.TERM__STATUS, oldStatus, status, !oldStatusESet));
	}

	/** @generated */
	public void unsetStatus() {
		Status oldStatus = status;
		boolean oldStatusESet = statusESet;
		status = STATUS_EDEFAULT;
		statusESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, TermPackage.TERM__STATUS, oldStatus, STATUS_EDEFAULT, oldStatusESet));
	}

	/** @generated */
	public boolean isSetStatus() {
		return statusESet;
	}

	/** @generated */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case TermPackage.TERM__SYNONYMS:
				return ((InternalEList<?>)getSynonyms()).basicRemove(otherEnd, msgs);
			case TermPackage.TERM__RELATED_TERMS:
				return ((InternalEList<?>)getRelatedTerms()).basicRemove(otherEnd, msgs);
			case TermPackage.TERM__DEFINITION:
				return basicSetDefinition(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case TermPackage.TERM__SYNONYMS:
				return getSynonyms();
			case TermPackage.TERM__RELATED_TERMS:
				return getRelatedTerms();
			case TermPackage.TERM__DEFINITION:
				return getDefinition();
			case TermPackage.TERM__ABBREVIATION:
				return getAbbreviation();
			case TermPackage.TERM__STATUS:
				return getStatus();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case TermPackage.TERM__SYNONYMS:
				getSynonyms().clear();
				getSynonyms().addAll((Collection<? extends Link>)newValue);
				return;
			case TermPackage.TERM__RELATED_TERMS:
				getRelatedTerms().clear();
				getRelatedTerms().addAll((Collection<? extends Link>)newValue);
				return;
			case TermPackage.TERM__DEFINITION:
				setDefinition((Body)newValue);
				return;
			case TermPackage.TERM__ABBREVIATION:
				setAbbreviation((String)newValue);
				return;
			case TermPackage.TERM__STATUS:
				setStatus((Status)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/** @generated */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case TermPackage.TERM__SYNONYMS:
				getSynonyms().clear();
				return;
			case TermPackage.TERM__RELATED_TERMS:
				getRelatedTerms().clear();
				return;
			case TermPackage.TERM__DEFINITION:
				setDefinition((Body)null);
				return;
			case TermPackage.TERM__ABBREVIATION:
				setAbbreviation(ABBREVIATION_EDEFAULT);
				return;
			case TermPackage.TERM__STATUS:
				unsetStatus();
				return;
		}
		super.eUnset(featureID);
	}

	/** @generated */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case TermPackage.TERM__SYNONYMS:
				return synonyms != null && !synonyms.isEmpty();
			case TermPackage.TERM__RELATED_TERMS:
				return relatedTerms != null && !relatedTerms.isEmpty();
			case TermPackage.TERM__DEFINITION:
				return definition != null;
			case TermPackage.TERM__ABBREVIATION:
				return ABBREVIATION_EDEFAULT == null ? abbreviation != null : !ABBREVIATION_EDEFAULT.equals(abbreviation);
			case TermPackage.TERM__STATUS:
				return isSetStatus();
		}
		return super.eIsSet(featureID);
	}

	/** @generated */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (abbreviation: "); //$NON-NLS-1$
		result.append(abbreviation);
		result.append(", status: "); //$NON-NLS-1$
		if (statusESet) result.append(status); else result.append("<unset>"); //$NON-NLS-1$
		result.append(')');
		return result.toString();
	}

	/**
	 * @generated NOT
	 */
	public Link createSynonym() {
		Link link = RichtextFactory.eINSTANCE.createLink();
		getSynonyms().add(link);
		return link;
	}

	/**
	 * @generated NOT
	 */
	public Link createRelatedTerm() {
		Link link = RichtextFactory.eINSTANCE.createLink();
		getRelatedTerms().add(link);
		return link;
	}

} //TermImpl

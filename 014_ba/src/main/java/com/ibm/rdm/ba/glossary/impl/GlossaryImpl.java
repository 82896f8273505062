package com.ibm.rdm.ba.glossary.impl;

import com.ibm.rdm.ba.glossary.Glossary;
import com.ibm.rdm.ba.glossary.GlossaryPackage;
import com.ibm.rdm.emf.reference.impl.ReferenceElementImpl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Glossary</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.rdm.ba.glossary.impl.GlossaryImpl#getTerms <em>Terms</em>}</li>
 *   <li>{@link com.ibm.rdm.ba.glossary.impl.GlossaryImpl#getPersistedTerms <em>Persisted Terms</em>}</li>
 * </ul>
 *
 * @generated
 */
public class GlossaryImpl extends ReferenceElementImpl implements Glossary {
	/**
	 * The default value of the '{@link #getTerms() <em>Terms</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getTerms()
	 * @generated
	 * @ordered
	 */
	protected static final URI TERMS_EDEFAULT = null;
	/**
	 * The default value of the '{@link #getPersistedTerms() <em>Persisted Terms</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getPersistedTerms()
	 * @generated
	 * @ordered
	 */
	protected static final URI PERSISTED_TERMS_EDEFAULT = null;

	protected GlossaryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return GlossaryPackage.Literals.GLOSSARY;
	}

	public URI getTerms() {
		return getReference();
	}

	public void setTerms(URI newTerms) {
		URI oldTerms = getReference();
		setReference(newTerms);
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, GlossaryPackage.Literals.GLOSSARY__TERMS, oldTerms, newTerms));
	}

	public URI getPersistedTerms() {
		return getPersistedReference();
	}

	public void setPersistedTerms(URI newPersistedTerms) {
		setPersistedReference(newPersistedTerms);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case GlossaryPackage.GLOSSARY__TERMS:
				return getTerms();
			case GlossaryPackage.GLOSSARY__PERSISTED_TERMS:
				return getPersistedTerms();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case GlossaryPackage.GLOSSARY__TERMS:
				setTerms((URI)newValue);
				return;
			case GlossaryPackage.GLOSSARY__PERSISTED_TERMS:
				setPersistedTerms((URI)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case GlossaryPackage.GLOSSARY__TERMS:
				setTerms(TERMS_EDEFAULT);
				return;
			case GlossaryPackage.GLOSSARY__PERSISTED_TERMS:
				setPersistedTerms(PERSISTED_TERMS_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 10:
				// inherited feature that is always reported as not set
				return false;
			case GlossaryPackage.GLOSSARY__TERMS:
				return TERMS_EDEFAULT == null ? getTerms() != null : !TERMS_EDEFAULT.equals(getTerms());
			case GlossaryPackage.GLOSSARY__PERSISTED_TERMS:
				return PERSISTED_TERMS_EDEFAULT == null ? getPersistedTerms() != null : !PERSISTED_TERMS_EDEFAULT.equals(getPersistedTerms());
		}
		return super.eIsSet(featureID);
	}

} //GlossaryImpl

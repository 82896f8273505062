package com.ibm.rdm.emf.reference.impl;

import com.ibm.rdm.base.impl.ArtifactRootImpl;
import com.ibm.rdm.emf.reference.ReferenceElement;
import com.ibm.rdm.emf.reference.ReferencePackage;
import com.ibm.rdm.richtext.model.util.RelativeUriUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Reference Element</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 *   <ul>
 *   <li>{@link com.ibm.rdm.emf.reference.impl.ReferenceElementImpl#getContentType <em>Content Type</em>}</li>
 *   </ul>
 * </p>
 *
 * @generated
 */
public class ReferenceElementImpl extends ArtifactRootImpl implements
		ReferenceElement {
	/**
	 * The default value of the '{@link #getReference() <em>Reference</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getReference()
	 * @generated
	 * @ordered
	 */
	protected static final URI REFERENCE_EDEFAULT = null;

	/**
	 * The default value of the '{@link #getContentType() <em>Content Type</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getContentType()
	 * @generated
	 * @ordered
	 */
	protected static final String CONTENT_TYPE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getContentType() <em>Content Type</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getContentType()
	 * @generated
	 * @ordered
	 */
	protected String contentType = CONTENT_TYPE_EDEFAULT;

	/**
	 * The default value of the '{@link #getPersistedReference() <em>Persisted Reference</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getPersistedReference()
	 * @generated
	 * @ordered
	 */
	protected static final URI PERSISTED_REFERENCE_EDEFAULT = null;
    private URI persistedReference;
    private URI absoluteReference;

	/**
	 * The default value of the '{@link #getReferenceURL() <em>Reference URL</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getReferenceURL()
	 * @generated
	 * @ordered
	 */
	protected static final URL REFERENCE_URL_EDEFAULT = null;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected ReferenceElementImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return ReferencePackage.Literals.REFERENCE_ELEMENT;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setContentType(String newContentType) {
		String oldContentType = contentType;
		contentType = newContentType;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ReferencePackage.REFERENCE_ELEMENT__CONTENT_TYPE, oldContentType, contentType));
	}

	public URI getPersistedReference() {
    	if (persistedReference == null && absoluteReference != null && eResource() != null) {
        	//use the deresolve method to compute the path relative to the resource
    		persistedReference = absoluteReference.isRelative() ? absoluteReference
    				: RelativeUriUtil.deresolve(absoluteReference, eResource().getURI());
    		if (!persistedReference.hasRelativePath()) {
    			persistedReference = absoluteReference;
    		}
    	}
    	return persistedReference;
    }

	public void setPersistedReference(URI newPersistedReference) {
        persistedReference = newPersistedReference;
    }

	public URI getReference() {
    	if (absoluteReference == null && persistedReference != null && eResource() != null) {
    		absoluteReference = persistedReference.resolve(eResource().getURI());
    	}
    	return absoluteReference;
    }

	public void setReference(URI newReference) {
        assert newReference == null || !newReference.isRelative(); 
    	
    	URI oldReference = getReference();
        absoluteReference = newReference;
        persistedReference = null;
        
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, ReferencePackage.REFERENCE_ELEMENT__REFERENCE, oldReference, absoluteReference));
    }

    public URL getReferenceURL() {
        if (getReference() != null) {
        	try {
        		return new URL(getReference().toString());
        	} catch (MalformedURLException e) {
				// ignore
			}
        }
        
        return null;
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
            case ReferencePackage.REFERENCE_ELEMENT__REFERENCE:
                return getReference();
            case ReferencePackage.REFERENCE_ELEMENT__CONTENT_TYPE:
                return getContentType();
            case ReferencePackage.REFERENCE_ELEMENT__PERSISTED_REFERENCE:
                return getPersistedReference();
            case ReferencePackage.REFERENCE_ELEMENT__REFERENCE_URL:
                return getReferenceURL();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
            case ReferencePackage.REFERENCE_ELEMENT__REFERENCE:
                setReference((URI) newValue);
                return;
            case ReferencePackage.REFERENCE_ELEMENT__CONTENT_TYPE:
                setContentType((String) newValue);
                return;
            case ReferencePackage.REFERENCE_ELEMENT__PERSISTED_REFERENCE:
            	setPersistedReference((URI) newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    @Override
    public void eUnset(int featureID) {
        switch (featureID) {
            case ReferencePackage.REFERENCE_ELEMENT__REFERENCE:
                setReference(REFERENCE_EDEFAULT);
                return;
            case ReferencePackage.REFERENCE_ELEMENT__CONTENT_TYPE:
                setContentType(CONTENT_TYPE_EDEFAULT);
                return;
            case ReferencePackage.REFERENCE_ELEMENT__PERSISTED_REFERENCE:
            	setPersistedReference(PERSISTED_REFERENCE_EDEFAULT);
                return;
        }
        super.eUnset(featureID);
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID) {
            case ReferencePackage.REFERENCE_ELEMENT__REFERENCE:
                return REFERENCE_EDEFAULT == null ? getReference() != null : !REFERENCE_EDEFAULT.equals(getReference());
            case ReferencePackage.REFERENCE_ELEMENT__CONTENT_TYPE:
                return CONTENT_TYPE_EDEFAULT == null ? contentType != null : !CONTENT_TYPE_EDEFAULT.equals(contentType);
            case ReferencePackage.REFERENCE_ELEMENT__PERSISTED_REFERENCE:
                return PERSISTED_REFERENCE_EDEFAULT == null ? getPersistedReference() != null :
                		!PERSISTED_REFERENCE_EDEFAULT.equals(getPersistedReference());
            case ReferencePackage.REFERENCE_ELEMENT__REFERENCE_URL:
                return REFERENCE_URL_EDEFAULT == null ? getReferenceURL() != null : !REFERENCE_URL_EDEFAULT.equals(getReferenceURL());
        }
        return super.eIsSet(featureID);
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    @Override
    public String toString() {
        if (eIsProxy())
            return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (contentType: ");
        result.append(contentType);
        result.append(')');
        return result.toString();
    }

} //ReferenceElementImpl

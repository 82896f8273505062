package com.ibm.rdm.collection.impl;

import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.CollectionPackage;
import com.ibm.rdm.richtext.model.util.RelativeUriUtil;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Artifact</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 * <li>{@link com.ibm.rdm.collection.impl.ArtifactImpl#getUri <em>Uri</em>}</li>
 * </ul>
 *
 * @generated
 */
public class ArtifactImpl extends EObjectImpl implements Artifact {
	/**
	 * The default value of the '{@link #getResource()
	 * <em>Resource</em>}' attribute. <!-- begin-user-doc --> <!-- end-user-doc
	 * -->
	 * @see #getResource()
	 * @generated
	 * @ordered
	 */
	protected static final URI RESOURCE_EDEFAULT = null;
	/**
	 * The default value of the '{@link #getUri() <em>Uri</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * @see #getUri()
	 * @generated
	 * @ordered
	 */
	protected static final URI URI_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getUri() <em>Uri</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * @see #getUri()
	 * @generated 
	 * @ordered
	 */
	private URI uri = URI_EDEFAULT;

	private URI persistedURI = RESOURCE_EDEFAULT;

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	protected ArtifactImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return CollectionPackage.Literals.ARTIFACT;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public URI getResource() {
		if (persistedURI == null && uri != null) {
			if (eResource() != null) {
				// calculate the persisted uri
				persistedURI = RelativeUriUtil.deresolve(uri, eResource().getURI());
				if (!persistedURI.hasRelativePath()) {
					// the uri and resource uri didn't have common? just use the uri.
					persistedURI = uri;
				}
			}
		}
		return persistedURI;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setResource(URI newResource) {
		persistedURI = newResource;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public URI getUri() {
		if (uri == null) {
			if (persistedURI != null) {
				if (eResource() != null) {
					// resolve persisted uri relative to the document uri
					uri = persistedURI.resolve(eResource().getURI());
				}
			}
		}
		return uri;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setUri(URI newURI) {
		assert newURI == null || !newURI.isRelative();
		URI oldHref = uri;
		uri = newURI;

		// clear out persisted uri, it is recalculated from the uri on demand
		persistedURI = null;

		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CollectionPackage.ARTIFACT__URI, oldHref, uri));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case CollectionPackage.ARTIFACT__RESOURCE:
			return getResource();
		case CollectionPackage.ARTIFACT__URI:
			return getUri();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case CollectionPackage.ARTIFACT__RESOURCE:
			setResource((URI) newValue);
			return;
		case CollectionPackage.ARTIFACT__URI:
			setUri((URI) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case CollectionPackage.ARTIFACT__RESOURCE:
			setResource(RESOURCE_EDEFAULT);
			return;
		case CollectionPackage.ARTIFACT__URI:
			setUri(URI_EDEFAULT);
			return;
		}
		super.eUnset(featureID);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case CollectionPackage.ARTIFACT__RESOURCE:
			return RESOURCE_EDEFAULT == null ? getResource() != null : !RESOURCE_EDEFAULT.equals(getResource());
		case CollectionPackage.ARTIFACT__URI:
			return URI_EDEFAULT == null ? getUri() != null : !URI_EDEFAULT.equals(getUri());
		}
		return super.eIsSet(featureID);
	}

} // ArtifactImpl

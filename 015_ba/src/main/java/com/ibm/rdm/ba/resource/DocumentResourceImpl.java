/*
 * Stamps attached objects with IDs and default names, and tracks the document's media type. When
 * an object is attached outside loading, the ID generator fills an unset ID attribute unless
 * generation is disabled, and then the autoname helper names it. A Document attached at any time,
 * even during load, pushes its media type into the save options and marks the resource modified.
 * The ID generator is chosen lazily from useUUIDs, and the custom XML helper adjusts URI fragments
 * and annotation features.
 */
package com.ibm.rdm.ba.resource;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.emf.base.proxy.ElementProxyUtil;
import com.ibm.rdm.emf.resource.common.CommonResourceImpl;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.impl.XMLHelperImpl;

public class DocumentResourceImpl extends CommonResourceImpl implements DocumentResource {

	/**
	 * Null until first asked for; getIdGenerator then chooses one from useUUIDs.
	 */
	protected IIDGenerator idGenerator = null; 

	protected IAutonameHelper autonameHelper = null;

	/**
	 * When true, attached objects keep a null ID attribute, but autonaming still runs.
	 */
	private boolean disableIIDGenerator;
	
	public boolean isDisableIIDGenerator() {
		return disableIIDGenerator;
	}

	public void setDisableIIDGenerator(boolean disableIIDGenerator) {
		this.disableIIDGenerator = disableIIDGenerator;
	}

	private String mediaType = "text/xml";


	public DocumentResourceImpl(URI uri) {
		super(uri);
	}

	@Override
	protected void attachedHelper(EObject object) {
		// Works on the element proxy when ElementProxyUtil returns one, so IDs and names land on
		// the proxy instead of the raw object.
		EObject proxy = ElementProxyUtil.INSTANCE.getElementProxy(object);
		object = proxy != null ? proxy : object;
		super.attachedHelper(object);

		// Skipped during load so that IDs and names read from the file are neither overwritten nor
		// invented.
		if (!isLoading()) {
			if(!isDisableIIDGenerator()){
				EAttribute idAttribute = object.eClass().getEIDAttribute();
				if (idAttribute != null && object.eGet(idAttribute) == null) {
					object.eSet(idAttribute, getIdGenerator().generateID(object));
				}
			}
			if (getAutonameHelper() != null) {
				getAutonameHelper().autoname(object);
			}

		}

		if(object instanceof Document) {
			setMediaType(
					((Document)object).getMediaType()
					);
		}
	}

	@Override
	protected XMLHelper createXMLHelper() {
		return new XMLHelperImpl(this) {
			@Override
			protected String getURIFragment(Resource containingResource,
					EObject object) {
				String uriFragment = super.getURIFragment(containingResource, object);
				// A fragment of just "/" is returned as null; any other fragment passes through
				// unchanged.
				return uriFragment.length() == 1 && uriFragment.charAt(0) == '/' ? null : uriFragment;
			}
			
			@Override
			public void setValue(EObject object, EStructuralFeature feature,
					Object value, int position) {
				//Document root features affiliated with the annotation root element are set as the annotation feature itself
				if (extendedMetaData != null &&
						feature != null &&
						feature.getEContainingClass() == extendedMetaData.getDocumentRoot(feature.getEContainingClass().getEPackage()) &&
						extendedMetaData.getAffiliation(feature) == BasePackage.eINSTANCE.getDocumentRoot_Annotation()) {
					feature = BasePackage.eINSTANCE.getDocumentRoot_Annotation();
				}
				super.setValue(object, feature, value, position);
			}
		};
	}

	public IIDGenerator getIdGenerator() {
		if (idGenerator == null) {
			if (useUUIDs()) {
				idGenerator = UUIDGenerator.INSTANCE;
			} else {
				idGenerator = CommonIDGenerator.INSTANCE;
			}
		}
		return idGenerator;
	}

	public void setIdGenerator(IIDGenerator idGenerator) {
		assert idGenerator != null;
		// With UUIDs on, only the UUID generator is accepted; any other generator throws.
		if (useUUIDs() && UUIDGenerator.INSTANCE != idGenerator) {
			throw new UnsupportedOperationException("Cannot set ID Generator on Resources using UUIDs");
		}
		this.idGenerator = idGenerator;
	}
	
	public IAutonameHelper getAutonameHelper() {
		return autonameHelper;
	}
	
	public void setAutonameHelper(IAutonameHelper autonameHelper) {
		this.autonameHelper = autonameHelper;
	}
	
	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
		// The value is also stored as a default save option, and the resource is marked modified
		// even if the value did not change.
		this.getDefaultSaveOptions().put("com.ibm.rdm.base.resource.OPTION_MEDIA_TYPE", mediaType);
		setModified(true);
	}

	@Override
	protected Adapter createModificationTrackingAdapter() {
		return new ModificationTrackingAdapter() {
			@Override
			public void notifyChanged(Notification notification) {
				// Only the first change after an unmodified state is passed on; while the resource
				// is already modified, notifications are dropped.
				if(!isModified()){
					super.notifyChanged(notification);
				}
			}
		};
	}
}

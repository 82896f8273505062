package com.ibm.rdm.base.resource;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.richtext.model.BlockEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

/**
 * The resource for loading Elements
 */
public class BaseResourceImpl extends XMLResourceImpl implements BaseResource.Internal {
	
	/**
	 * Constructor
	 * 
	 * @param uri
	 *            the URI to supply to the implementation
	 */
	public BaseResourceImpl(URI uri) {
		super(uri);
		// The intrinsic ID map is kept non-null from the start.
		setIntrinsicIDToEObjectMap(new HashMap<String,EObject>());
	}
	
	/**
	 * New BlockEntity objects without an id get a generated UUID when attached outside a load; ids
	 * read from a file are left unchanged.
	 */
	@Override
	protected void attachedHelper(EObject eObject) {
		if(eObject instanceof BlockEntity && !isLoading() && ((BlockEntity) eObject).getId() == null) {
			((BlockEntity)eObject).setId(EcoreUtil.generateUUID());
		}
		// Called after the id is set, so the base helper sees the final id.
		super.attachedHelper(eObject);
	}
	
	@Override
	public EObject getEObject(String uriFragment) {
		// A null fragment resolves to the root-segment lookup with an empty segment instead of
		// reaching the superclass.
		return uriFragment == null ? getEObjectForURIFragmentRootSegment("") : super.getEObject(uriFragment); //$NON-NLS-1$
	}
	
	public boolean exists(Map<?, ?> options) {
		return getURIConverter().exists(getURI(), options);
	}

	public String getMediaType() {
		return (String)getDefaultSaveOptions().get(BaseConstants.OPTION_MEDIA_TYPE);
	}

	/**
	 * The resource is put into its own default save options keyed by its URI, and stays there
	 * after save returns.
	 */
	@Override
	public void save(Map<?, ?> options) throws IOException {
		// Register this resource under its URI in the default save options
		getDefaultSaveOptions().put(getURI(), this);
		
		// Merge the supplied options with the default save options
		super.save(mergeMaps(options, getDefaultSaveOptions()));
	}
	
	/**
	 * Returns the first content if it is an Element, otherwise its first child if that is an
	 * Element; null when either level is empty or no Element is found.
	 */
	public Element getRootElement() {
		if(getContents().isEmpty())
			return null;
		
		EObject content = getContents().get(0);
		if (content instanceof Element)
			return (Element)content;
		
		if(content.eContents().isEmpty())
			return null; 
		
		content = content.eContents().get(0);
		return (content instanceof Element) ? (Element)content : null;
	}
}

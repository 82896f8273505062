package com.ibm.rdm.base.resource;

import com.ibm.rdm.base.Element;

import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.XMLResource;

/**
 * Resource that can load/save elements of type com.ibm.rdm.base.Element.
 */
public interface BaseResource extends XMLResource {

	/**
	 * Returns whether the resource exists in its backing store, using the provided options.
	 * This method is an alternative to URIConverter.exists(URI, Map).
	 * @param options options that may dictate how to load the contents if it exists
	 * @return <tt>true</tt> if the resource exists in its backing store.
	 * @see URIConverter#exists(URI, Map)
	 */
	public boolean exists(Map<?,?> options);
	
	/**
	 * Returns the media type used when loading and saving the resource to and from its backing store.
	 * @return a String containing the media type.
	 */
	public String getMediaType();
	
	/**
	 * Returns the resource's Element root. 
	 * @return an Element.
	 */
	public Element getRootElement();
	
	/**
	 * Internal methods of interest to implementors only.
	 */
	public interface Internal extends BaseResource {
		/**
		 * Accesses the intrinsic ID mapping of the resource.
		 * @return the map provided to Resource#setIntrinsicIDToEObjectMap. 
		 * @see XMLResource#setIntrinsicIDToEObjectMap(Map map) 
		 */
		public Map<String,EObject> getIntrinsicIDToEObjectMap();
	}
}

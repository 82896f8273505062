/*
 * Holds fixed sets of well-known URIs that the view execution type model checks before it asks the
 * type system. The sets are static, filled once in the static initializer and shared through the
 * single instance from getInstance. Each check is a plain set lookup.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.types;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.views.ViewNs;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class ViewExecutionWellKnownTypeModel implements IViewExecutionWellKnownTypeModel{

	private static final IViewExecutionWellKnownTypeModel instance = new ViewExecutionWellKnownTypeModel();
	
	public static final String IDENTIFIER = ViewNs.DC_TERMS_NAMESPACE + "identifier";
	
	public static final String TITLE = ViewNs.DC_TERMS_NAMESPACE + "title";
	
	public static final String DESCRIPTION = ViewNs.DC_TERMS_NAMESPACE + "description";
	
	public static final String TAG = XmlNamespaces.RRMNavigation.getURL() + "tag";
	
	
	/**
	 * Holds every WellKnownTypes namespace plus the Dublin Core identifier, title and description
	 * URIs.
	 */
	private static Set<String> wellKnownUris = new HashSet<String>();
	
	/**
	 * Only the ArtifactFormat namespace is treated as a well-known enum.
	 */
	private static Set<String> enumWellKnownUris = new HashSet<String>();
	
	/**
	 * Filled with the well-known URI of each OSLC link type.
	 */
	private static Set<String> linkWellKnownUris = new HashSet<String>();
	
	/**
	 * Only the tag URI is treated as multi-valued without a lookup.
	 */
	private static Set<String> multiValuedWellKnownUris = new HashSet<String>();
	
	private ViewExecutionWellKnownTypeModel(){
	}
	
	static {
		for (RRMType.WellKnownTypes wkt : RRMType.WellKnownTypes.values()) {
			wellKnownUris.add(wkt.getNamespace());
		}
		
		wellKnownUris.add(IDENTIFIER);
		wellKnownUris.add(TITLE);
		wellKnownUris.add(DESCRIPTION);
		
		// well-known enum URIs
		enumWellKnownUris.add(RRMType.WellKnownTypes.ArtifactFormat.getNamespace());
		
		// well-known link URIs
		linkWellKnownUris.addAll(getAllOslcLinkTypes());
		
		// well-known multi-valued URIs
		multiValuedWellKnownUris.add(TAG);
	}
	
	public static IViewExecutionWellKnownTypeModel getInstance(){
		return instance;
	}
	
	
	public boolean isWellKnownUri(String uri) {
		return wellKnownUris.contains(uri);
	}
	
	public boolean isWellKnownEnumUri(String uri) {
		return enumWellKnownUris.contains(uri);
	}
	
	public boolean isWellKnownLinkTypeUri(String uri) {
		return linkWellKnownUris.contains(uri);
	}
	
	public boolean isWellKnownMultiValuedTypeUri(String uri) {
		return multiValuedWellKnownUris.contains(uri);
	}
	
	/**
	 * A URI is internal when it starts with the types namespace; callers use this to decide
	 * whether the type system is asked at all.
	 */
	public boolean isInternalType(String uri){
		return uri.startsWith(ViewNs.TYPES_NAMESPACE);
	}
	
	private static Set<String> getAllOslcLinkTypes() {
		// The TreeSet collapses link types that share a well-known URI into one entry.
		Set<String> allOslcLinkTypes = new TreeSet<String>();
		for (OSLCLinkType linkType : OSLCLinkType.values()) {
			String linkTypeUri = linkType.getWellKnownURI();
			allOslcLinkTypes.add(linkTypeUri);
		}
		return allOslcLinkTypes;
	}
}

/*
 * Enumerates the well-known OSLC requirement link types and converts between constants and their
 * URIs. toString lowers the first letter of the constant name, so ElaboratedBy becomes
 * elaboratedBy, and getWellKnownURI appends that to the shared base URI.
 */
package com.ibm.rdm.fronting.server.common;

public enum OSLCLinkType {
	ElaboratedBy,
	SpecifiedBy, 
	AffectedBy,
	TrackedBy, 
	ImplementedBy, 
	ValidatedBy;
	
	
	private static final String URI = "http://open-services.net/ns/rm#"; //$NON-NLS-1$
	private String uri = URI;

	private OSLCLinkType() {
		//nothing
	}
	private OSLCLinkType(String uri ) {
		this.uri = uri;
	}
	
	public String getURI() {
		return uri;
	}
	
	public String getWellKnownURI() {
		return getURI() + toString();
	}
	
	public String toString() {
		char[] name = name().toCharArray();
		name[0] = name().toLowerCase().charAt(0);
		return new String(name);
	}
	
	public static OSLCLinkType findWellKnownType(String linkTypeUrl) {
		if (linkTypeUrl.startsWith(URI)) {
			
		}
		// Keeps the text after the last '/' and then after the first '#', so a URI ending in
		// rm#implementedBy reduces to implementedBy, which matches ImplementedBy ignoring case.
		// Null input throws, and no match returns null.
		String match = linkTypeUrl.substring(linkTypeUrl.lastIndexOf('/') + 1);
		if ( match.contains("#")) { //$NON-NLS-1$
			match = match.substring(match.indexOf("#")+1); //$NON-NLS-1$
		}
		for (OSLCLinkType wellKnown : values() ){
			if(match.equalsIgnoreCase(wellKnown.name())){
				return wellKnown;
			}
		}
		return null;
	}
	
	public static boolean isOSLCLinkType(String typeName) {
		if(typeName == null || "".equals(typeName.trim())) { //$NON-NLS-1$
			return false;
		}
		
		for (OSLCLinkType wellKnown : values() ){
			if(typeName.equalsIgnoreCase(wellKnown.name())){
				return true;
			}
		}
		return false;
	}
}

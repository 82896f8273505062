package com.ibm.rdm.fronting.server.services.links.internal;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

/**
 * Static helpers that map OSLC link types to the project's internal link type URL.
 */
public class LinkServiceUtil {

	
	/**
	 * Any link type other than ImplementedBy, including ValidatedBy, resolves to the validatedBy
	 * 2.0 URI.
	 */
	public static String getLinkTypeInternalURL(IInternalHttpServiceExecutionContext context, OSLCLinkType oslcLinkType) throws Exception {
		String wellKnownLinkType = OSLCModel.validatedBy20.getURI();
		if (oslcLinkType == OSLCLinkType.ImplementedBy) {
			wellKnownLinkType = OSLCModel.implementedBy20.getURI();
		}
		return getLinkTypeInternalURL(context, wellKnownLinkType);
	}
	
	
	/**
	 * @param wellKnownLinkType - must be a well known link type. Returns the internal URL of the type
	 *                            or null 
	 */
	public static String getLinkTypeInternalURL(IInternalHttpServiceExecutionContext internalServiceExecContext, String wellKnownLinkType)
			throws Exception
	{
		// A null project context selects the execution context's own project type system.
		return getLinkTypeInternalURL(internalServiceExecContext, wellKnownLinkType, null);
	}
	
	
	

	/**
	 * @param wellKnownLinkType - must be a well known link type
	 * @param projectContext - project context to target for type system resource. If this is null then the
	 * execution context's own project type system is used.
	 * Returns the internal URL of the type or null 
	 */
	public static String getLinkTypeInternalURL(IInternalHttpServiceExecutionContext internalServiceExecContext, String wellKnownLinkType, String projectContext)
			throws Exception {
		
		
		// Runs before the type system lookup, so the owning context is set up when the type system
		// is read.
		internalServiceExecContext.initializeOwningContext();
		
		IProjectTypeSystem projectTypeSystem = 
			(projectContext == null ? internalServiceExecContext.getProjectTypeSystem() :
				                      internalServiceExecContext.getProjectTypeSystem(projectContext));
		
		// A missing type system is an error, whereas a missing link type inside it yields null.
		if (projectTypeSystem == null) {
			throw RRSException.newProjectContextNotFoundException();
		}
		
		Resource res = projectTypeSystem.getTypeSystemResourceByWellKnownUri(wellKnownLinkType, internalServiceExecContext); 
		if (res != null) {
			return res.getURI();
		}

		// Callers must handle null; createOslcLink answers 500 in that case.
		return null;
	}
}

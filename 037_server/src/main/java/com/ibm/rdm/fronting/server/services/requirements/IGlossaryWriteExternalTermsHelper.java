package com.ibm.rdm.fronting.server.services.requirements;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

/**
 * Contract for building glossary term info models and locating the glossary storage area they
 * belong to.
 */
public interface IGlossaryWriteExternalTermsHelper {
	
	/**
	 * Path appended to the glossary fronting URL to form a temporary term info URL until the real
	 * resource is known.
	 */
	public static final String TERM_INFO_RESOURCE_URL_PLACEHOLDER = 
			"/GLOSSARY_TERM_RESOURCE_URL_PLACEHOLDER";
	
	/**
	 * Creates jena model for passed in glossary term information. 
	 * @param httpContext
	 * @param projectTypeSystem
	 * @param originArtifactUri
	 * @param artifactModel
	 * @return
	 * @throws Exception
	 */
	public Model createTermInfoModel(IInternalHttpServiceExecutionContext httpContext,
			IProjectTypeSystem projectTypeSystem, String originArtifactUri,
			Model artifactModel) throws Exception;
		
	/**
	 * Find the glossary storage area mapping to be used for term infos. 
	 * @param httpContext
	 * @return
	 * @throws Exception
	 */
	public IRRSResourceMapping getGlossaryStorageAreaMapping(
			IInternalHttpServiceExecutionContext httpContext) throws Exception;

}

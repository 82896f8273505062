/*
 * Imports the external links of a ReqIF package, creating only links of the References type.
 * importExternalLinks resolves each link set's artifact URI from the id mapping and passes its
 * OSLC links through importReferencesLinks. That method normalizes the reverse type, filters with
 * isReferencesLink, and hands matches to createLink. Other link types are ignored, and no change
 * set or back links are involved.
 */
package com.ibm.rdm.fronting.server.services.reqif.importstrategies.links.external;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectExtensionsExternalLinkSet;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectOslcLink;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCUtil;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;

import java.util.List;

public class ExternalLinkImporterForReqIF implements IExternalLinkImporter {

	private static final PerfLog.Logger logger = ReqIfPackage.logger;
	
	private ReqIfImportCommonData importData;
	private ReqIfImportArtifactsCommand importCommand;

	public ExternalLinkImporterForReqIF(ReqIfImportCommonData importData,
			ReqIfImportArtifactsCommand importCommand) {
		this.importData = importData;
		this.importCommand = importCommand;
	}

	@Override
	public void importExternalLinks() {
		PerfLog perf = PerfLog.getInstanceForLogger(logger, "importExternalLinks"); 
 		perf.log("importExternalLinks");  
 		
 		List<SpecObjectExtensionsExternalLinkSet> allExternalLinkSets = importData.getPackage().getSpecObjectExternalLinks();
 		
 		for(SpecObjectExtensionsExternalLinkSet externalLinkSet:allExternalLinkSets){
 			String artifactId = externalLinkSet.getSpecObjectRef();
			String sourceUri = importData.getIdToURIMapping().get(artifactId);
			
			importReferencesLinks(externalLinkSet, sourceUri);
 		}
	}
	
	private void importReferencesLinks(SpecObjectExtensionsExternalLinkSet externalLinkSet, String sourceUri) {
		for (SpecObjectOslcLink link : externalLinkSet.getOslcLinks()) {
			// Rewrites the isReferencedBy form to the well-known References URI on the package's
			// link object, so reverse-named links pass isReferencesLink.
			if (link.getType().contentEquals(OSLCLinkType.References.getNamespace() + "isReferencedBy")) {
				link.setType(OSLCLinkType.References.getWellKnownURI());
			}
			
			if (isReferencesLink(link)) {
				createLink(sourceUri, link);
			}
		}
	}
	
	private boolean isReferencesLink(SpecObjectOslcLink link) {
		String linkType = link.getType();
		return OSLCLinkType.References.getWellKnownURI().equals(linkType);
	}

	private void createLink(String sourceUri, SpecObjectOslcLink link) {
		// Brace encoding is applied only to the outward target. For inward links the unencoded URL
		// with scheme becomes the source.
		String linkUrl = link.getUrl();
		String linkUrlWithScheme = ReqIfImportUtilities.addUrlScheme(linkUrl);
			
		String source = sourceUri;
		String target = linkUrlWithScheme.replace("{", "%7B").replace("}", "%7D");
		// setQuery's result is reassigned to uri. The flag is false for inward links, where the
		// external URL is the source, and true for outward ones.
		URIUtil.ParsedURI uri = importCommand.getContext().getRestParams().getURI();
		if ("INWARDS".equalsIgnoreCase(link.getDirection()))  {
			source = linkUrlWithScheme;
			target = sourceUri;
			uri = uri.setQuery("enforceLinkStorageLocationRules=false");
		} else {
			uri = uri.setQuery("enforceLinkStorageLocationRules=true");
		}
		
		try{
			OSLCUtil.createLink(source, target, link.getLongName(), link.getType(), importData.getProjectUri(), importCommand.getContext().getConfiguration(), uri);
		}
		catch(Exception ex){
			logger.warn("OSLC link creation failed", ex);
		}
	}

}

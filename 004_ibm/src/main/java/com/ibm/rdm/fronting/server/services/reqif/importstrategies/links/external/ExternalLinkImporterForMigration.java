/*
 * Imports the external links of a migration package as OSLC links, all under one mapping change
 * set that is committed at the end or rolled back on failure. importExternalLinks walks every
 * external link set, records its artifact id as a migration identifier and resolves the artifact
 * URI. It then runs importLinkFragments and importOslcLinks for that set. Fragments tied to a spec
 * relation go to repairLinkFragment, which deletes stale links, and importOslcLinks fills a shared
 * target map that feeds one createBackLinks call. importData.deletedLinks persists across sets, so
 * each link is deleted at most once.
 */
package com.ibm.rdm.fronting.server.services.reqif.importstrategies.links.external;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectExtensionsExternalLinkSet;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectExternalLinkPart;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectOslcLink;
import com.ibm.rdm.fronting.server.common.reqif.SpecRelation;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCUtil;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalLinkImporterForMigration implements IExternalLinkImporter {
	
	private static final PerfLog.Logger logger = ReqIfPackage.logger;
	
	private ReqIfImportCommonData importData;
	private ReqIfImportArtifactsCommand importCommand;
	private RestParams restParams;

	public ExternalLinkImporterForMigration(ReqIfImportCommonData importData,
			ReqIfImportArtifactsCommand importCommand) {
		this.importData = importData;
		this.importCommand = importCommand;
		// A separate RestParams copied from the command context, so the change set set later in
		// importExternalLinks rides on every link call without touching the context's own
		// parameters.
		restParams = importCommand.getContext().getRestParams().init(new RestParams());
	}

	@Override
	public void importExternalLinks() {
		PerfLog perf = PerfLog.getInstanceForLogger(logger, "importExternalLinks"); 
 		perf.log("importExternalLinks");  
		
 		List<SpecObjectExtensionsExternalLinkSet> externalLinkFragments = importData.getPackage().getSpecObjectExternalLinks();
 		Map<String, List<Map.Entry<String, String>>> targetSourceTypeMap = new HashMap<String, List<Map.Entry<String, String>>>();
 		
 		IMappingService mappingService = ServiceManager.getService(this,IMappingService.class);
		MappingParameters mappingParameters = importCommand.getContext().getRestParams().init(new MappingParameters());
		mappingParameters.setPreauthorizedUser();
		// The change set must exist before the loop, because both importLinkFragments and
		// importOslcLinks read it from restParams when creating links.
		String changeset = mappingService.createMappingChangeSet(mappingParameters);

		mappingParameters.setMappingChangeSet(changeset);
		restParams.setMappingChangeSet(changeset);
		
		// Link creation failures are caught inside the helpers, so this rollback runs only for
		// failures outside them. Examples are repairLinkFragment deletes, createBackLinks and
		// commit.
		try{
			// Order per set matters: fragments are processed, and stale links repaired, before the
			// set's OSLC links are created.
			for (int i=0;i<externalLinkFragments.size();i++){
				SpecObjectExtensionsExternalLinkSet externalLinkSet = externalLinkFragments.get(i);
				String artifactId = externalLinkSet.getSpecObjectRef();
				importData.migrationIdentifiers.add(artifactId);
				String sourceUri = importData.getIdToURIMapping().get(artifactId);
				importLinkFragments(externalLinkSet, sourceUri);
				importOslcLinks(externalLinkSet, sourceUri, targetSourceTypeMap);
			}
			
			// back links are created once for all external links collected above
			OSLCUtil.createBackLinks(targetSourceTypeMap, FakeContext.fakeContext(restParams));

			mappingService.commit(mappingParameters);
		}
		catch(Exception e){
			logger.error("Unexpected failure to save link: ", e);
			mappingService.rollbackMappings(mappingParameters);
        }
	}
	
	@SuppressWarnings("deprecation")
	private void importLinkFragments(SpecObjectExtensionsExternalLinkSet externalLinkSet, String sourceUri){
		ArrayList<SpecObjectExternalLinkPart> externalLinkParts = externalLinkSet.getExternalLinks();
		// Per-artifact dedup list. Two parts with the same URL yield one link, and a URL is added
		// only after creation succeeds, so a later duplicate retries a failed one.
		List<String> importedLinkUrls = new ArrayList<String>();
		for (int x=0; x<externalLinkParts.size(); x++){
			SpecObjectExternalLinkPart externalLinkPart = externalLinkParts.get(x);
			String specRelationRef = externalLinkPart.getSpecRelationReference();
			
			if(specRelationRef != null){
				repairLinkFragment(externalLinkSet, specRelationRef);	
			} else if (!importedLinkUrls.contains(externalLinkPart.getUrl())) {
					String linkLabel = externalLinkPart.getLongName() + " (" + externalLinkPart.getUrl() +")";
					try{
						OSLCUtil.createLink(sourceUri, externalLinkPart.getUrl(), linkLabel,
								OSLCLinkType.References.getWellKnownURI(), importData.getProjectUri(), restParams.getConfigurationUri(), null, restParams.getMappingChangeSet(), null);
						importedLinkUrls.add(externalLinkPart.getUrl());
					}
					catch(Exception ex){
						logger.warn("Link fragment creation failed", ex);
					}
			}
		}
	}

	/**
	 * Creates the OSLC links of the artifact and records, per external target URI,
	 * the source artifact URI and link type for later back link creation.
	 */
	private void importOslcLinks(SpecObjectExtensionsExternalLinkSet externalLinkSet, String artifactUri,
			Map<String, List<Map.Entry<String, String>>> targetSourceTypeMap) {
		ArrayList<SpecObjectOslcLink> oslcLinks = externalLinkSet.getOslcLinks();
		// A null link type bypasses this filter and is still created.
		List<String> linksToAvoid = DiscoveredLinksUtil.getUnsupportedLinkTypesIfOpt_In(importData.getProjectUri());
		for (SpecObjectOslcLink oslcLink : oslcLinks) {
			// percent-encode braces in the link URL
			String linkUrl = oslcLink.getUrl().replace("{", "%7B").replace("}", "%7D");
			String linkUrlWithScheme = ReqIfImportUtilities.addUrlScheme(linkUrl);
				
			String linkType = oslcLink.getType();
			try {
				if (linkType == null || !linksToAvoid.contains(linkType)) {
					String source = artifactUri;
					String target = linkUrlWithScheme;
					// Inward links swap ends so the external URL becomes the source and the
					// artifact the target.
					if ("INWARDS".equalsIgnoreCase(oslcLink.getDirection())) {
						source = linkUrlWithScheme;
						target = artifactUri;
					} 
	
					OSLCUtil.createLink(source, target, oslcLink.getLongName(), linkType,
							importData.getProjectUri(), restParams.getConfigurationUri(), null, restParams.getMappingChangeSet(), restParams.getURI());
				}
				
			} catch(Exception ex) {
				logger.warn("OSLC link creation failed", ex);
			}
			
			// The entry is recorded after the try block, for either direction, with artifactUri
			// always stored as the source. Repeated targets accumulate several entries under one
			// key.
			if (!linkUrlWithScheme.startsWith("doors://")) {
				// Save all the external OSLC links created 
				// this will be used later for back link creation
				
				if (!targetSourceTypeMap.containsKey(linkUrlWithScheme)) {
					targetSourceTypeMap.put(linkUrlWithScheme, new ArrayList<Map.Entry<String, String>>());
				}
				targetSourceTypeMap.get(linkUrlWithScheme)
						.add(new AbstractMap.SimpleEntry<String, String>(artifactUri, linkType));
			}
		}
	}
	
	/**
	 * Removes links that point at the package object's foreign URL attribute value from the
	 * artifact at the other end of the matching spec relation.
	 */
	private void repairLinkFragment(SpecObjectExtensionsExternalLinkSet externalLinkSet, String specRelationRef){
		List<SpecRelation> relations = importData.getPackage().getSpecRelations();
		// The scan continues past a match, so every relation carrying this identifier is
		// processed.
		for (SpecRelation relation : relations){
			if(relation.getIdentifier().equals(specRelationRef)){
				String nonPackageIdentifier = null; // the identifier for the spec object at the other end of the relation
				String packageObjectDOORSIdentifier = null; // the foreign DOORS URL attribute value of the package spec object
				
				String packageIdentifier = externalLinkSet.getSpecObjectRef();
				// The package object may sit at either end, so the other end is the target when
				// the package object is the source, otherwise the source.
				if(packageIdentifier.equals(relation.getSource()))
					nonPackageIdentifier = relation.getTarget();
				else
					nonPackageIdentifier = relation.getSource();
				packageObjectDOORSIdentifier = importData.getPackage().getSpecObjectValueForType(packageIdentifier, "_00000000-1111-2222-4444-Pseudo-ForeignDOORSURLAttr");
			
				// get the uri of the spec object 
				String resourceUri = importData.getIdToURIMapping().get(nonPackageIdentifier);
				// An unmapped or empty URI means the other end was not imported, so there is
				// nothing to delete.
				if(resourceUri != null && !resourceUri.isEmpty()){
					// delete the link fragment if not already deleted
					List<ClientLink> linksOnResource = OSLCUtil.getSourceLinksOnResource(restParams, resourceUri);
	 				for(ClientLink existingLink : linksOnResource){
	 					for(String target : existingLink.getTargetURLs()){
	 						// The deletedLinks check keeps a link that several fragments share
	 						// from being deleted twice.
	 						if(target.equals(packageObjectDOORSIdentifier) && !importData.deletedLinks.contains(existingLink.getAbout())){
	 							OSLCUtil.deleteLink(restParams, existingLink.getAbout());
	 							importData.deletedLinks.add(existingLink.getAbout());
	 						}
	 					}
 					}
				}	
			}
		}
	}
}

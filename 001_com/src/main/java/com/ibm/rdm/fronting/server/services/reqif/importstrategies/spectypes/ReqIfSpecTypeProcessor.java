package com.ibm.rdm.fronting.server.services.reqif.importstrategies.spectypes;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.reqif.LinkType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.ObjectTypeResourceFixer;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportConstantMaps;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportTypeImporter;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

public class ReqIfSpecTypeProcessor extends CommonSpecTypeProcessor {

	public ReqIfSpecTypeProcessor(ReqIfImportArtifactsCommand importCommand, ReqIfImportCommonData importData, ReqIfImportTypeImporter importHelper, ReqIfImportConstantMaps reqIfImportConstantMaps) {
		super(importCommand, importData, importHelper, reqIfImportConstantMaps);
	}

	@Override
	/**
	 * Sets up and calls function to commit artifact Type
	 * @param projectTypeSystem the type system of the valid Rational Requirements Composer project
	 * @param spec a valid ReqIf specification type
	 * @param existingArtTypeNamesInRRC a populated set of existing art types in RRC
	 * @throws Exception
	 */
	protected void processSpecObjectType(IProjectTypeSystem projectTypeSystem, SpecObjectType spec, HashSet<String> existingArtTypeNamesInRRC) throws Exception {
		try {
			String externallyDefinedArtifactTypeURLString = null;
			// if there is Extended meta data and we find a Same As relationship, process that here
			if (spec.getExtendedMetadata() != null) {
     				externallyDefinedArtifactTypeURLString = spec.getExtendedMetadata().getSameAs();
				}
			// Does the ReqIF representation of the Spec Type match a well known RRC/RRM Artifact type URL?
			String artifactTypeURLString = updateMappingForWellKnownArtifactTypeOrLinkType(projectTypeSystem, externallyDefinedArtifactTypeURLString, spec.getIdentifier());
			// If it doesn't match a well known artifact type we need to check the exe if it was an artifact type
			// that came from this same RRC repo.
			String tempArtifactTypeURLString = "http://emptyAboutUrlWorkaround";
			// The placeholder URL stays the import target unless an RRC URL is found for the
			// identifier; link fixup always uses the placeholder.
			String artifactTypeURLToImport = tempArtifactTypeURLString;
			// Unlike link types, artifact types go through the import even when a well-known type
			// matched; artifactTypeURLString is only passed on for unique naming.
			addTypeInfoDefaults(projectTypeSystem, spec);
			// Because ID's could be random and could overlap for different types we 
			// use a hash table to map the unique RRC artifact id to the ReqIF type it was exported with
			//
			// if the item was unmapped but still can be found we can use it.
			String rrcUrl = importCommand.getUrlForIdentifier(spec.getIdentifier());
			boolean rrcURLComingFromRRC = false;// no match for spectype known from RRC
			
			// A known RRC URL means the type already exists in the repository; it is updated in
			// place instead of created.
			if (rrcUrl != null) {	// we have a match for spec type in the map
				rrcURLComingFromRRC = true;
				spec.setExistingResource(true);	// known existing resource
				artifactTypeURLToImport = rrcUrl;
				// An identifier that was found but left unmapped is remapped into the project type
				// system before the import.
				if (importCommand.isUnmapped(spec.getIdentifier())) {
					importCommand.debugRemappingResource(artifactTypeURLToImport);
					importCommand.remapType(projectTypeSystem, artifactTypeURLToImport);
				}
			}
			if (!rrcURLComingFromRRC) {  // didn't match anything, so we're creating a new resource
				// New types get a name that is unique among existingArtTypeNamesInRRC; artifact
				// types get no default name, unlike link types.
				importHelper.updateForUniqueName(spec, existingArtTypeNamesInRRC, externallyDefinedArtifactTypeURLString, artifactTypeURLString, importCommand.specObjectTypeStatus,null);
			}
			else {  // we got a match but might be renamed
				// Keeps the existing repository name when the type was renamed there, so the
				// import does not rename it back.
				String newName = importHelper.getExistingRenamedName(projectTypeSystem, spec.getLongName(), rrcUrl);
	            if (newName != null) {
				    spec.setLongName(newName);	
	            }
			}
			Model m = spec.getJenaModel();
			/**
			 * Handle external tool links here.
			 */
			m = importCommand.fixupLinks(tempArtifactTypeURLString, m, new ObjectTypeResourceFixer(importData.getProjectUri(),importCommand.getContext().getConfiguration(), importCommand.linkfixupWarnings));
		
			
			// A null result means nothing was imported because the type is already defined, which
			// moves the count down instead of up.
			String existingAT = importHelper.updateTypeIfChanged(RRMType.ObjectType, spec.getIdentifier(), artifactTypeURLToImport, projectTypeSystem, m, rrcURLComingFromRRC);
			// Fixup warnings are added whether or not the import produced a result.
			importCommand.addLinkFixupWarningsToStatus(importCommand.specObjectTypeStatus);
			if (existingAT != null) {
				importData.setImportCount(importData.getImportCount() + 1);
				if (!rrcURLComingFromRRC) {
					importCommand.addOKStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_113, 
							"Artifact Types" , spec.getIdentifier(),
							spec.getLongName(), existingAT, externallyDefinedArtifactTypeURLString,
							importCommand.specObjectTypeStatus);
					
					//add artifact type to map for attribute mapping
					Map<String, String> artifactTypeMap = new HashMap<String, String>();
					// This local shadows the importData field for the rest of the block; it holds
					// the package, so later uses of importData in this branch mean the package,
					// not the common data.
					ReqIfPackage importData = this.importData.getPackage();
					// The map covers every spec object type in the package, not just this one, so
					// it is rebuilt in full each time a new artifact type is imported.
					for (SpecObjectType sp : importData.getSpecObjectTypes()) {
						artifactTypeMap.put(sp.getIdentifier(), sp.getLongName());
					}
					importCommand.addAllArtifactTypesMap(artifactTypeMap);

					
				} else {
					importCommand.addOKStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_112, 
							"Artifact Types" ,spec.getIdentifier(),
							spec.getLongName(), existingAT, externallyDefinedArtifactTypeURLString,
							importCommand.specObjectTypeStatus);
				}
			}
			else { // its already defined in RRC
				// The total is lowered so types that need no import are not counted as expected
				// imports.
				importData.setTotalCount(importData.getTotalCount() - 1);
				importCommand.addInfoStatus( RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand3_1,
						"Artifact Types", 	
					 	spec.getIdentifier(), 
					 	artifactTypeURLToImport,
					 	null,
					 	spec.getLongName(),
					 	importCommand.specObjectTypeStatus );
			}
		}
		catch (IOException ie) {
			importCommand.addErrorStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_115, null, 
				new String[] {"Type", "ReqIF Identifier"}, 
				new String[] {"Attribute Definitions", spec.getIdentifier()},
				importCommand.specObjectTypeStatus);
			// Only IOException is caught here; any other exception leaves the method for the
			// caller.
			logger.error(ie.getMessage(), ie);	
		}
	}

	@Override
	/**
	 * Sets up and calls function to commit link Type
	 * @param projectTypeSystem the type system of the valid Rational Requirements Composer project
	 * @param spec a valid ReqIf link type
	 * @param existingLinkTypeNamesInRRC a populated set of existing Link types in RRC
	 * @throws Exception
	 */	
	protected void processLinkType(	IProjectTypeSystem projectTypeSystem,LinkType spec, HashSet<String> existingLinkTypeNamesInRRC	)
			throws Exception {
		try {
			String externallyDefinedLinkTypeURLString = null;
			// if there is Extended meta data and we find a Same As relationship, process that here
			if (spec.getExtendedMetadata() != null) {
				externallyDefinedLinkTypeURLString = spec.getExtendedMetadata().getSameAs();
				}
			// Does the ReqIF representation of the Spec Type match a well known RRC/RRM Link type URL?
			String linkTypeURLString = updateMappingForWellKnownArtifactTypeOrLinkType(projectTypeSystem,externallyDefinedLinkTypeURLString,spec.getIdentifier());
			// If it doesn't match a well known link type we need to check the exe if it was a link type
			// that came from this same RRC repo.
			if (linkTypeURLString == null) {
				String tempLinkTypeURLString = "http://emptyAboutUrlWorkaround";
				String linkTypeURLToImport = tempLinkTypeURLString;
				String rrcUrl = importCommand.getUrlForIdentifier(spec.getIdentifier());
				boolean rrcURLComingFromRRC = false;
				if (rrcUrl != null) {
					rrcURLComingFromRRC=true;
					spec.setExistingResource(true);
					linkTypeURLToImport = rrcUrl;
					if (importCommand.isUnmapped(spec.getIdentifier())) {
						importCommand.debugRemappingResource(linkTypeURLToImport);
						importCommand.remapType(projectTypeSystem, linkTypeURLToImport);
					}
					
				}
				// An unmatched link type is new; its old name is kept so that labels can follow a
				// rename made for uniqueness.
				if (!rrcURLComingFromRRC) {	// didn't match anything and is new
					// record the state of this for future fixups
					String oldName = spec.getLongName();
					importHelper.updateForUniqueName(spec, existingLinkTypeNamesInRRC, externallyDefinedLinkTypeURLString, linkTypeURLString, importCommand.specObjectTypeStatus,
							RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_defaultNameForLinkType);
					// if the name was changed to make it unique, update the labels as well
					if (oldName != null)
						importHelper.updateLabelsIfRenamed(spec, oldName);
				}
				else {  // we got a match but might be renamed
					String newName = importHelper.getExistingRenamedName(projectTypeSystem, spec.getLongName(), rrcUrl);
		            if (newName != null) {
					    spec.setLongName(newName);	
		            }
				}
				Model m = spec.getJenaModel();
				/**
				 * Handle external tool links here.
				 */
				m = importCommand.fixupLinks(tempLinkTypeURLString, m, new ObjectTypeResourceFixer(importData.getProjectUri(),importCommand.getContext().getConfiguration(), importCommand.linkfixupWarnings));
				String existingLT = null;
				try {
					// A failed import is reported as an error and leaves existingLT null, so the
					// import count is unchanged and the type is not reported as imported.
					existingLT = importCommand.importResources(RRCConstants.Service.Types, importData.getProjectUri(), spec.getIdentifier(), linkTypeURLToImport, m, null, importCommand.specObjectTypeStatus,rrcURLComingFromRRC, false, null, null);
				} catch (RRSException rrse) {
					// The error code always starts the message; the localized text is appended
					// only when present.
					String errorMsg = "" + rrse.getErrorCode(); //$NON-NLS-1$
					if (rrse.getLocalizedMessage() != null) {
						errorMsg += " " + rrse.getLocalizedMessage(); //$NON-NLS-1$
					}
					importCommand.addErrorStatus(rrse, NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_184, new String[] {spec.getIdentifier(), RRCConstants.Service.Types.getFrontingName()+"; "+errorMsg}) , null, spec.getIdentifier(), tempLinkTypeURLString, null, null, importCommand.specObjectTypeStatus);
				}
				
				importCommand.addLinkFixupWarningsToStatus(importCommand.specObjectTypeStatus);
				if (existingLT != null) {
					// Unlike artifact types, a null result for a link type gives no info status
					// and no change to the total count.
					importData.setImportCount(importData.getImportCount() + 1);
					importCommand.addOKStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_128, "Link Types" , spec.getIdentifier(), spec.getLongName(), existingLT, externallyDefinedLinkTypeURLString, importCommand.specObjectTypeStatus );
				}
			}
			else { // its already defined in RRC
				importData.setTotalCount(importData.getTotalCount() - 1);
				importCommand.addInfoStatus( RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_130, "Link Types", spec.getIdentifier(), linkTypeURLString, externallyDefinedLinkTypeURLString,
						spec.getLongName(), importCommand.specObjectTypeStatus);
			
			}
		}
		catch (IOException ie) {
			importCommand.addErrorStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_132, null, 
				new String[] {"Type", "ReqIF Identifier"}, 
				new String[] { "Link Types", spec.getIdentifier()},
				importCommand.specObjectTypeStatus);
			// Only IOException is caught; RRSException from importResources is handled above, and
			// other exceptions pass to the caller.
			logger.error(ie.getMessage(), ie);	
		}
		
	}

	/**
	 * Helper method to update the mapping if the ReqIF Artifact/Link that is being imported matches a well known RRC artifact type.
	 * @param projectTypeSystem
	 * @param externallyDefinedArtifactTypeURLString
	 * @param identifier
	 * @return the URL of the matching well known type, or null if there is none
	 * @throws IOException
	 */
	private String updateMappingForWellKnownArtifactTypeOrLinkType(IProjectTypeSystem projectTypeSystem, String externallyDefinedArtifactTypeURLString, String identifier) throws IOException {
		// Both boolean flags are always false for artifact and link types; the result is null when
		// no well-known type matches.
		return importHelper.updateMappingForWellKnownResources(projectTypeSystem, externallyDefinedArtifactTypeURLString, identifier, false, false);
	}
}

/*
 * Decides, for each ReqIF attribute definition being imported, whether to skip it, map it onto a
 * shared, heading, well-known or already-imported definition, or create or update a non-system
 * definition through the storage-backed type helper. processOrRecreateAttributeDefinition may
 * first swap the definition's identifier for a master identifier, then runs
 * processAttributeDefinition, then records the surviving identifier as the master for the
 * definition's received name. processAttributeDefinition resolves a sameAs value and passes it
 * through performReqIFAttDefImportIfValidTo, performReqIFAttDefImport and
 * importNewOrExistingNonSystemAttDef, which chooses update or create and writes through
 * updateAttDefIfChanged. Results are shared through the caller's maps (replaced identifier to
 * replacement, sameAs to created URI) and through importData's identifier mappings, master ids and
 * import counters.
 */
package com.ibm.rdm.fronting.server.services.reqif.importstrategies.attrdefs;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinitionExtension;
import com.ibm.rdm.fronting.server.common.reqif.BaseType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfDataType;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.AttributeDefinitionFixer;
import com.ibm.rdm.fronting.server.services.reqif.commands.ModelToReqIFXMLConverter;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportConstantMaps;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.AttributeUpdateCheck;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportTypeImporter;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Process attributes specific to ReqIf
 * 
 */
public class ReqIfAttributeDefinitionProcessor extends CommonAttributeDefinitionProcessor implements IAttributeDefinitionProcessor {

	public ReqIfAttributeDefinitionProcessor(ReqIfImportArtifactsCommand importCommand, ReqIfImportCommonData importData,
			ReqIfImportTypeImporter importHelper, ReqIfImportConstantMaps reqIfImportConstantMaps) {
		super(importCommand, importData, importHelper, reqIfImportConstantMaps);
	}


	/**
	 * Wraps processAttributeDefinition with master-attribute handling: useMasterAttribute runs
	 * first because it may rewrite attDef's identifier, and the mappings and storage writes made
	 * during processing must use the rewritten identifier.
	 */
	@Override
	protected void processOrRecreateAttributeDefinition(IProjectTypeSystem projectTypeSystem,
			HashMap<String, String> sharedAttributeDefinitionReferences,
			HashMap<String, String> sameAsNonSystemTypeMap,
			AttributeDefinition attDef,
			HashSet<String> attNamesSet,
			BaseType specObjectType) throws Exception {
		// Captured before processing because prepareToImportCommonReqIFAttribute can replace the
		// long name with a trimmed name, while the master id must be keyed by the name as it
		// arrived, so a later definition with that same name finds it in masterInMappingTable.
		String originalName = attDef.getLongName();

		boolean makeAttributeMaster = useMasterAttribute(projectTypeSystem, attDef, sharedAttributeDefinitionReferences);

		processAttributeDefinition(projectTypeSystem, sharedAttributeDefinitionReferences,
					sameAsNonSystemTypeMap, attDef, attNamesSet,
					specObjectType);

		if (makeAttributeMaster) {
			// Records the identifier after processing, which may already be a reused configuration
			// identifier chosen by prepareToMakeAttributeMaster. For example, with two definitions
			// of one foreign name, ids A then B, A is stored here and B is later rewritten to A.
			importData.setMasterAttDefId(originalName, attDef.getIdentifier());
		}
	}


	/**
	 * Three outcomes: skip when the package already holds a resource for this identifier (unless
	 * its name is a common foreign attribute name), map onto a shared definition, or resolve a
	 * sameAs and try an import. Only IOException is caught; any other exception propagates and
	 * skips the counter update at the end.
	 */
	@Override
	protected void processAttributeDefinition(IProjectTypeSystem projectTypeSystem,
			HashMap<String, String> sharedAttributeDefinitionReferences,
			HashMap<String, String> sameAsNonSystemTypeMap,
			AttributeDefinition attDef,
			HashSet<String> attNamesSet,
			BaseType specObjectType) throws Exception {

		boolean newAttDefWasImported = false;
		
		try {

			// Runs before the branch test so the transformed sameAs is written back onto the
			// extension even for definitions that end up skipped or shared.
			String sameAs = getSameAsFromToolExtensionAndApplyTransform(attDef);
			
			if (importData.getPackage().isExistingAttributeDefinitionResource(attDef.getIdentifier()) && !isCommonAttribute(attDef)) {
				//skip
				
			} else if (isReuseOfASharedAttDef(attDef)) {
				// Maps this definition's identifier to the shared definition it refers to; no new
				// resource is created, so this path also decrements the total count below.
				mapSharedAttDefToSource(sharedAttributeDefinitionReferences, attDef);
				importCommand.addInfoStatus( ((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_171, 
						"Attribute Definitions", attDef.getIdentifier(), attDef
								.getExtendedMetadata().getSharedAttributeDefinitionRef(), sameAs, attDef.getLongName(), importCommand.attDefStatus);

			} else {

				// The sameAs from the extension is replaced, not only filled in, when the
				// definition is DOORS object text or description, so the value computed by the
				// inherited name-based lookup wins in that case.
				if (sameAs == null || isDoorsObjTxtOrDescription(attDef)) {
					//no sameas or doors sameas, check names
					sameAs = getSameAsForD9OrCommonAttributesAndSetExtension(attDef);
				}

				// Applied after the fallback above, so a definition whose sameAs is still null can
				// be turned into the heading URI by its long name.
				sameAs = replaceSameAsForHeadingAttribute(sameAs, attDef);
				
				newAttDefWasImported = performReqIFAttDefImportIfValidTo(projectTypeSystem, sameAsNonSystemTypeMap, attNamesSet, attDef, sameAs);
			} 

		} catch (IOException e) {
			// The error status is added and control falls through to the counter update with
			// newAttDefWasImported still false, so a failed definition is removed from the total
			// rather than counted.
			importCommand.addErrorStatus( ((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_174,
					null, new String[] {"Type", "ReqIF Identifier"}, new String[] {"Attribute Definitions", attDef.getIdentifier()}, importCommand.attDefStatus);
			logger.error(e.getMessage(),e);
		}
		
		// update count
		if(newAttDefWasImported){
			importData.incrementImportCount();
		} else {
			importData.decrementTotalCount();
		}
	}

	/**
	 * Returns null when the definition has no extension; otherwise the transformed value is also
	 * stored back on the extension so later readers of the extension see the same value this
	 * method returns.
	 */
	private String getSameAsFromToolExtensionAndApplyTransform(AttributeDefinition attDef) {
		String sameAs = null;

		AttributeDefinitionExtension extension = attDef.getExtendedMetadata();
		if (extension != null) {
			sameAs = transformPublicSameAs(extension.getSameAs());
			extension.setSameAs(sameAs);
		}
		return sameAs;
	}

	/**
	 * True only for a non-empty reference to another identifier; a reference equal to the
	 * definition's own identifier marks the shared source itself, which is imported normally
	 * instead of being mapped.
	 */
	private boolean isReuseOfASharedAttDef(AttributeDefinition attDef) {
		boolean returnValue = false;
		AttributeDefinitionExtension extension = attDef.getExtendedMetadata();
		if (extension != null) {
			String ref = extension.getSharedAttributeDefinitionRef();
			if (ref != null && !ref.isEmpty() && !ref.equals(attDef.getIdentifier())) {
				returnValue = true;
			}
		}
		return returnValue;
	}

	/**
	 * Key is this definition's identifier, value is the referenced shared identifier; nothing is
	 * put when there is no extension, though the caller only reaches here after
	 * isReuseOfASharedAttDef found one.
	 */
	private void mapSharedAttDefToSource(HashMap<String, String> sharedAttributeDefinitionReferences, AttributeDefinition attDef) {
		AttributeDefinitionExtension extension = attDef.getExtendedMetadata();
		if (extension != null) {
			sharedAttributeDefinitionReferences.put(attDef.getIdentifier(), extension.getSharedAttributeDefinitionRef());
		}
	}

	/**
	 * A non-null sameAs other than the old heading URI is returned unchanged even when the long
	 * name is "ReqIF.ChapterName"; only the old URI or a null sameAs plus that exact name are
	 * converted.
	 */
	private String replaceSameAsForHeadingAttribute(String sameAs, AttributeDefinition attDef) {
		// ROOT/OBJECT HEADING attribute def:
		// If chapter name which is named "ReqIF.ChapterName" has old well known uri, exchange it with the new HEADING well known uri so it will be correctly mapped
		if (RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI_OLD.equals(sameAs) || (sameAs == null && "ReqIF.ChapterName".equals(attDef.getLongName()))) {
			sameAs = RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI;
		}
		return sameAs;
	}

	/**
	 * Main import decision method for a ReqIF element.  Will determine if the element should be imported as new type or not imported at all
	 * 
	 * @return True if attribute definition was added, false if no import was done
	 * @throws Exception
	 */
	private boolean performReqIFAttDefImportIfValidTo(IProjectTypeSystem projectTypeSystem, HashMap<String, String> sameAsNonSystemTypeMap, HashSet<String> attNamesSet,
			AttributeDefinition attDef, String sameAs) throws Exception {
		
		boolean newAttDefWasImported = false;
		String attDefIdentifier = attDef.getIdentifier();
		
		// Heading definitions are only mapped to the heading URI; nothing is written to storage
		// and the method returns false, so the caller decrements the total.
		if (isHeadingAttribute(sameAs)) {
			//everything is mapped, move on
			importCommand.updateMappingsForNewResource(attDef.getIdentifier(), sameAs, null /*there is no jena model for this*/);
			importCommand.addInfoStatus(((ReqIFServiceMessages)(RRSNLS.getNLS(ReqIFServiceMessages.class))).ReqIfImportArtifactsCommand2_172,
					"Attribute Definitions",
					attDefIdentifier, sameAs, sameAs, attDef.getLongName(), importCommand.attDefStatus);

		} else if (isCommonReqIFAttributeDef(attDef)) {
			
			// Must run before the mapping update so the well-known lookup sees the master sameAs;
			// it may also rename attDef to its trimmed name, which the status messages below then
			// report.
			sameAs = prepareToImportCommonReqIFAttribute(attDef, sameAs);
			
			updateMappingForWellKnownAttribute(projectTypeSystem, sameAs, attDefIdentifier);

			String urlForIdentifier = importCommand.getUrlForIdentifier(attDefIdentifier);
			
			// For a common foreign user attribute whose mapped resource already has a user data
			// type, the identifier is removed from both the id mapping and the id-to-URI map, and
			// the local URL is cleared, so the definition is not reported as that existing type.
			if (urlForIdentifier != null && 
				ModelToReqIFXMLConverter.commonForeignUserAttributes.contains(attDef.getLongName()) && 
				hasUserDataType(projectTypeSystem, urlForIdentifier)) {
				importData.getIdMappingForImport().removeMappingForID(attDef.getIdentifier());
				importData.getIdToURIMapping().remove(attDef.getIdentifier());
				urlForIdentifier = null;
			}

			// An identifier already mapped to a type in the project type system is only reported;
			// it does not count as a new import.
			if (importCommand.isExistingType(projectTypeSystem, urlForIdentifier)) {
				importCommand.addInfoStatus(((ReqIFServiceMessages)(RRSNLS.getNLS(ReqIFServiceMessages.class))).ReqIfImportArtifactsCommand2_204,
						"Attribute Definitions", attDefIdentifier, urlForIdentifier, sameAs, attDef.getLongName(), importCommand.attDefStatus);
			} else {
				newAttDefWasImported = performReqIFAttDefImport(projectTypeSystem, sameAsNonSystemTypeMap, attNamesSet, attDef, sameAs);
			}

		} else {
			//update the mapping if we have a well known type 
			String systemTypeUri = updateMappingForWellKnownAttribute(projectTypeSystem, sameAs, attDefIdentifier);

			if (projectTypeSystem.getWellKnownAttributeDefinition(systemTypeUri) != null) {
				importCommand.addInfoStatus(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_172,
						"Attribute Definitions",
						attDefIdentifier, systemTypeUri, sameAs, attDef.getLongName(), importCommand.attDefStatus);
			} else {
				newAttDefWasImported = performReqIFAttDefImport(projectTypeSystem, sameAsNonSystemTypeMap, attNamesSet, attDef, sameAs);
			}
		}
		
		return newAttDefWasImported;
	}

	private boolean isHeadingAttribute(String sameAs) {
		return RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI.equals(sameAs);
	}


	/**
	 * Used by the skip test in processAttributeDefinition so definitions with a common foreign
	 * name are processed again even when the package already records them.
	 */
	private boolean isCommonAttribute(AttributeDefinition attDef) {
		return ModelToReqIFXMLConverter.commonForeignAttributeNamesMap.containsKey(attDef.getLongName());
	}

	/**
	 * Mutates attDef: for names found in commonForeignAttributeNamesMap, the sameAs becomes the
	 * master sameAs when one is listed, and the long name always becomes the mapped trimmed name;
	 * other common ReqIF definitions only get their original data type reference set.
	 */
	private String prepareToImportCommonReqIFAttribute(AttributeDefinition attDef, String sameAs) {
		// if reqif attribute, but has same as point to one of our attributes,
		//  use the master sameas and the trimmed name
		if (ModelToReqIFXMLConverter.commonForeignAttributeNamesMap.containsKey(attDef.getLongName())) {
			String newSameAs = ReqIfImportConstantMaps.masterForeignAttributeSameasMap.get(attDef.getLongName());
			if (newSameAs != null) {
				sameAs = newSameAs;
				attDef.setSameAs(sameAs);
			}
			
			String trimmedname = ModelToReqIFXMLConverter.commonForeignAttributeNamesMap.get(attDef.getLongName());
			attDef.setLongName(trimmedname);

		} else {
			// setting data type reference for Foreign User Attributes
			setOriginalDataTypeReference(attDef);
		}
		
		return sameAs;
	}

	/**
	 * Returns the URI the helper resolves for sameAs and identifier; callers use it either for a
	 * well-known definition lookup or only for the mapping side effect.
	 */
	private String updateMappingForWellKnownAttribute(IProjectTypeSystem projectTypeSystem, String sameAs, String identifier) throws IOException {
		return importHelper.updateMappingForWellKnownResources(projectTypeSystem, sameAs, identifier, false, true);
	}

	/**
	 * 
	 * @return true if att def imported, false if not
	 * @throws Exception
	 */
	private boolean performReqIFAttDefImport(IProjectTypeSystem projectTypeSystem, HashMap<String, String> sameAsNonSystemTypeMap, HashSet<String> attNamesSet,
			AttributeDefinition attDef, String sameAs) throws Exception {
		boolean newAttDefWasImported = false;
		
		String importedAttrDefUri = sameAsNonSystemTypeMap.get(sameAs);
		if (importedAttrDefUri != null) {
			importCommand.updateMappingsForNewResource(attDef.getIdentifier(), importedAttrDefUri, null /*there is no jena model for this*/);
			importCommand.addInfoStatus(((ReqIFServiceMessages)(RRSNLS.getNLS(ReqIFServiceMessages.class))).ReqIfImportArtifactsCommand2_171,
					"Attribute Definitions",
					attDef.getIdentifier(), importedAttrDefUri, sameAs, attDef.getLongName(), importCommand.attDefStatus);
		} else {
			//this could mean either new or existing attribute def is to be imported
			String location = importNewOrExistingNonSystemAttDef(projectTypeSystem, attNamesSet, attDef, sameAs, null);
			// A non-null location means storage was written, either as a create or an update; only
			// then is the resource recorded in the package as existing.
			newAttDefWasImported = location != null;
			if (newAttDefWasImported) {
				
				//record as existing resource if it has a location (i.e. we imported/updated/dealt with it somehow)
				importData.getPackage().addExistingAttributeDefinition(location, attDef.getIdentifier());
			}
			
			// Keeps only the first outcome per sameAs; a null location is stored as well, so later
			// lookups for that sameAs get null and go through a fresh import.
			trackImportedAttDefBySameAs(sameAsNonSystemTypeMap, sameAs, location);
		}
		return newAttDefWasImported;
	}

	/**
	 * Acts only when importData has no mapping for this identifier and the definition's type
	 * reference resolves to a URL; that URL is then stored as the original data type reference on
	 * the mapped value the command returns.
	 */
	private void setOriginalDataTypeReference(AttributeDefinition attDef) {
		MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(attDef.getIdentifier());				
		if (mappedValueForID == null) {
			String uriForReferencedAttDef = importCommand.getUrlForIdentifier(attDef.getTypeRef());
			if (uriForReferencedAttDef!=null) {
				mappedValueForID = importCommand.getMappedValueForIdentifier(attDef.getIdentifier());
				if (mappedValueForID != null) {
					mappedValueForID.setOriginalDataTypeReference(uriForReferencedAttDef);
				}
			}
		}
	}
	
	/**
	 * @return the new location of the resource or null if not new
	 * @throws Exception
	 */
	private String importNewOrExistingNonSystemAttDef(IProjectTypeSystem projectTypeSystem, 
			HashSet<String> attNamesSet, AttributeDefinition attDef, String sameAs, String systemTypeUri) throws Exception {
		
		// Starts as whether the identifier (or an alias) already has a URL; it can later be turned
		// into a create if that resource is gone.
		boolean isUpdate;
		
		// is existing
		//  - new type with sameas that maps to one of our system types (well known) that already exists
		//  - update of mapped type (have same reqifid)

		String urlForIdentifier = importCommand.getUrlForIdentifier(attDef.getIdentifier());
		if (urlForIdentifier == null) {
			// no URL found for this ID, but multiple IDs can alias to the same type
			List<String> aliases = importData.getPackage().getAliasesForIdentifier(attDef.getIdentifier());
			for (String alias : aliases) {
				String aliasedIdentifier = importCommand.getUrlForIdentifier(alias);
				if (aliasedIdentifier != null) {
					urlForIdentifier = aliasedIdentifier;
					break;
				}
			}
		}

		boolean typeExistsInConfigurationTypeSystem = importCommand.isExistingType(projectTypeSystem, urlForIdentifier);
		
		boolean typeExistsInIdentifierMap = urlForIdentifier != null;
		
		isUpdate = typeExistsInIdentifierMap;
		
		// A mapped URL not present in the type system is remapped and checked again before the
		// storage lookup is tried.
		if (!typeExistsInConfigurationTypeSystem && typeExistsInIdentifierMap) {
			importCommand.remapType(projectTypeSystem, urlForIdentifier);
			typeExistsInConfigurationTypeSystem = importCommand.isExistingType(projectTypeSystem, urlForIdentifier);
			if (!typeExistsInConfigurationTypeSystem) {
				
				//double check whether the mapped item still exists before deciding to update it
				try {
					// The retrieve is run only for its GoneException; if it succeeds the
					// definition stays an update against that URL, and any other exception
					// propagates to the caller.
					StorageParams sp = new StorageParams();
					sp.setIsVvcVersion(true);
					IStorageService.RETRIEVE.create(sp.setURI(urlForIdentifier)).execute();
				} catch (GoneException e) {
					logger.error("Removing ID<->Concept mapping because the concept could not be found. " + 
							"ID: <" + attDef.getIdentifier() + "> " +
							"URI: <" + urlForIdentifier + ">");
					// Both mappings for the identifier are dropped and the URI is recorded as
					// unfound, so later lookups in this import no longer resolve to the missing
					// resource.
					importData.getIdMappingForImport().removeMappingForID(attDef.getIdentifier());
					importData.getIdToURIMapping().remove(attDef.getIdentifier());
					importData.addUnfoundURI(urlForIdentifier);
					isUpdate = false; //we want this to really be a create, not an update, since the thing we expected to update is not there
				}
			}
		}

		if (isUpdate) {
			useExistingAttDef(projectTypeSystem, attDef, urlForIdentifier);
		}

		// An update keeps a name the existing resource was previously renamed to; a create gets a
		// name unique against attNamesSet, falling back to the localized default attribute name.
		useUniqueName(isUpdate, projectTypeSystem, attNamesSet, attDef, urlForIdentifier, sameAs, systemTypeUri);
		
		String location = updateAttDefIfChanged(isUpdate, projectTypeSystem, attDef, urlForIdentifier);
		
		// A null location means the update check declined to write, so the definition is reported
		// as unchanged and the caller counts it as not imported.
		if (location == null) {
			//attribute definition not updated, no new type
			importCommand.addInfoStatus(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand3_1,
					"Attribute Definitions",
					attDef.getIdentifier(), urlForIdentifier, null, attDef.getLongName(), importCommand.attDefStatus);
		} else {
			// The location is set before the mapping and default value bookkeeping so the stored
			// attDef refers to the written resource.
			attDef.setLocation(location);
			setOriginalTypeOnAttributeMappingValue(attDef);
			recordAttDefIfWithDefaultValues(attDef);
			String message = null;
			// Message choice: a location already in the type system reports an existing type;
			// otherwise an update or a create message is used depending on isUpdate.
			if (importCommand.isExistingType(projectTypeSystem, location)) {
				message = ((ReqIFServiceMessages)(RRSNLS.getNLS(ReqIFServiceMessages.class))).ReqIfImportArtifactsCommand2_204;
				importCommand.addAttributeDefInfoStatus(message, "Attribute Definitions", attDef.getIdentifier(), location,
					sameAs, attDef.getLongName(), importCommand.attDefStatus);
			} else {
				if (isUpdate) {
					message = ((ReqIFServiceMessages)(RRSNLS.getNLS(ReqIFServiceMessages.class))).ReqIfImportArtifactsCommand2_169;
				} else {
					message = ((ReqIFServiceMessages)(RRSNLS.getNLS(ReqIFServiceMessages.class))).ReqIfImportArtifactsCommand2_170;
				}
				importCommand.addOKStatus(message,
						"Attribute Definitions",
						attDef.getIdentifier(), attDef.getLongName(), location, sameAs, importCommand.attDefStatus);
			}
		}
		
		return location;
	}

	private void trackImportedAttDefBySameAs(HashMap<String, String> sameAsNonSystemTypeMap, String sameAs, String resourceUri) {
		if (sameAs != null && !sameAsNonSystemTypeMap.containsKey(sameAs)) {
			sameAsNonSystemTypeMap.put(sameAs, resourceUri);
		}
	}

	/**
	 * Flags the definition as an existing resource and remaps the type only when the command
	 * reports the identifier as unmapped.
	 */
	private void useExistingAttDef(IProjectTypeSystem projectTypeSystem, AttributeDefinition attDef, String resourceUriToUpdate) {
		attDef.setExistingResource(true);
		if (importCommand.isUnmapped(attDef.getIdentifier())) {
			importCommand.debugRemappingResource(resourceUriToUpdate);
			importCommand.remapType(projectTypeSystem, resourceUriToUpdate);
		}
	}

	private void useUniqueName(boolean isUpdate, IProjectTypeSystem projectTypeSystem, HashSet<String> attNamesSet, AttributeDefinition attDef,
			String urlForIdentifier, String sameAs, String systemTypeUri) throws Exception {
		
		if (isUpdate) {
			String existingRenamedName = importHelper.getExistingRenamedName(projectTypeSystem, attDef.getLongName(), urlForIdentifier);
			if (existingRenamedName != null) {
				attDef.setLongName(existingRenamedName);
			}
			
		} else {
			importHelper.updateForUniqueName(attDef, attNamesSet, sameAs, systemTypeUri, importCommand.attDefStatus,
					((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_defaultNameForAnArtifactAttribute);
		}

	}

	/**
	 * Attribute details are updated to the storage service depending on if there were changes
	 * 
	 * @return location if updated or null if was not updated
	 * @throws Exception
	 */
	private String updateAttDefIfChanged(boolean isUpdate, IProjectTypeSystem typeSystem, AttributeDefinition attDef,
			String urlForIdentifier) throws Exception {
		
		// The model is built from the package and then has its links fixed up, with enum
		// references checked against the current mapping.
		Model jenaModel = attDef.getJenaModel(importData.getPackage());
		
		AttributeDefinitionFixer linkFixer = new AttributeDefinitionFixer(importData.getProjectUri(), importCommand.getContext().getConfiguration(), 
				importCommand.linkfixupWarnings, importData.getEnumTypes());
		linkFixer.setCheckMappingForEnums(true);
		
		// The same fixed URI is the subject used for link fixup and, for creates, the resource
		// passed to the update check and updateType; for updates the mapped URL is used instead,
		// with isUpdate telling updateType which case applies.
		jenaModel = importCommand.fixupLinks("http://emptyAboutUrlWorkaround", jenaModel, linkFixer);
		String resourceUriToUpdate = isUpdate ? urlForIdentifier : "http://emptyAboutUrlWorkaround";

		AttributeUpdateCheck check = importHelper.checkIfShouldUpdateAttDef(resourceUriToUpdate, typeSystem, jenaModel);
		String location = null;
		
		// When the check supplies an updated model it replaces the fixed-up one before writing;
		// otherwise the fixed-up model is written as is.
		if (check.shouldAttemptUpdate()) {
			Model updatedModel = check.getUpdatedTypeAsModel();
			if (updatedModel != null) {
				jenaModel = updatedModel;
			}

			location = importHelper.updateType(attDef.getIdentifier(), resourceUriToUpdate, jenaModel, isUpdate);
		} else {
			importCommand.addInfoStatus(check.getMessage(), "Attribute Definitions",
					attDef.getIdentifier(), urlForIdentifier, null, attDef.getLongName(), importCommand.attDefStatus);
		}

		// Link fixup warnings are moved to the attribute definition status whether or not a write
		// happened.
		importCommand.addLinkFixupWarningsToStatus(importCommand.attDefStatus);
		
		return location;
	}
	
	/**
	 * Only called after a successful write; XHTML definitions get the XSD ENTITY datatype URI as
	 * their original type, all others have it cleared to null.
	 */
	private void setOriginalTypeOnAttributeMappingValue(AttributeDefinition attDef) {
		MappingValue mappedValueForID = importCommand.getMappedValueForIdentifier(attDef.getIdentifier());				
		if (ReqIfDataType.XHTML == attDef.type) {
			mappedValueForID.setOriginalAttDefType(XSDDatatype.XSDENTITY.getURI());
		} else {
			mappedValueForID.setOriginalAttDefType(null);
		}		
	}
	
	/**
	 * Collects written definitions with at least one default value, except those whose identifier
	 * contains "CREATEDTHRU", for later handling by the import data.
	 */
	private void recordAttDefIfWithDefaultValues(AttributeDefinition attDef) {
		List<String> defaultValues = attDef.getDefaultValues();
		if (defaultValues != null && !defaultValues.isEmpty() && (!attDef.getIdentifier().contains("CREATEDTHRU"))) {
			importData.getImportedAttributeDefinitionsWithDefaultValues().add(attDef);  
		}
	}
	
	/**
	 * Applies only to names listed in masterForeignAttributeSameasMap. If a master id is already
	 * recorded for the name, attDef takes that id and the configuration's legacy-sameAs attribute
	 * is cleared; otherwise it returns true, unless the name is a common foreign user attribute
	 * whose mapped resource already has a user data type.
	 */
	private boolean useMasterAttribute(IProjectTypeSystem projectTypeSystem, AttributeDefinition attDef,
			HashMap<String, String> sharedAttributeDefinitionReferences) {
		boolean makeAttributeMaster = false;
		String name = attDef.getLongName();
		
		if (isForeignAttribute(name)) {
			String master = masterInMappingTable(name);
			if (master != null) {
				// A master attribute for this name already exists, 
				//   discard import attribute id and replace with the master's id

				replaceAttributeReqifid(attDef, master, sharedAttributeDefinitionReferences);
				fixCommonAttributeToAllowConfigurationToBeDelivered(projectTypeSystem, name);
			} else {
				
				// May be null when this identifier has no URI yet; prepareToMakeAttributeMaster
				// then changes nothing on that branch.
				String existingAttrUri = importData.getUriForID(attDef.getIdentifier());
				
				if (!ModelToReqIFXMLConverter.commonForeignUserAttributes.contains(attDef.getLongName()) || !hasUserDataType(projectTypeSystem, existingAttrUri)) {
					prepareToMakeAttributeMaster(projectTypeSystem, attDef, existingAttrUri, sharedAttributeDefinitionReferences);
					makeAttributeMaster = true; 
				}
			}
		}

		return makeAttributeMaster;
	}

	private boolean isForeignAttribute(String name) {
		return ReqIfImportConstantMaps.masterForeignAttributeSameasMap.containsKey(name);
	}

	private String masterInMappingTable(String name) {
		return importData.getMasterAttDefId(name);
	}

	/**
	 * Fix up the attribute so that it exists as a configured attribute correctly.
	 * 
	 * If the configuration has an attribute with the legacy pre-master same as for this name,
	 *  its same as is cleared.
	 */
	private void fixCommonAttributeToAllowConfigurationToBeDelivered(IProjectTypeSystem projectTypeSystem, String name) {
		// Clears the sameAs of any configuration attribute still carrying the legacy pre-master
		// sameAs for this name; nothing happens when none is found.
		String conceptUri = legacyPreMasterAttributeInConfiguration(projectTypeSystem, name);
		if (conceptUri != null) {
			setAttributeSameAs(conceptUri, null);
		}
	}

	/*
	 * If attribute of self-master name has different sameAs to self-master and 
	 *   matches configuration with same sameAs, then use this reqifid
	 *   
	 *   Mapping not stored here, this will be done when attribute is processed later on. Caller and method must agree on this
	 */
	private void prepareToMakeAttributeMaster(IProjectTypeSystem projectTypeSystem, AttributeDefinition attDef,	String existingAttrUri,
			HashMap<String, String> sharedAttributeDefinitionReferences) {

		String name = attDef.getLongName();
		String attributeWithLegacySameas = legacyPreMasterAttributeInConfiguration(projectTypeSystem, name);

		// When a configuration attribute with the legacy sameAs exists, it is moved to the master
		// sameAs and its identifier is adopted only if a reverse lookup in the id-to-URI map finds
		// one; otherwise neither change is made.
		if (attributeWithLegacySameas != null) {
			
			// A pre-existing attribute with the legacy sameas is in the configuration,
			//  give it the master sameas and reuse its reqifid

			String reqifid = getReqifidFromAttrdefUri(attributeWithLegacySameas);
			if (reqifid != null) {
				
				setAttributeSameAs(attributeWithLegacySameas, masterSameas(name));
				replaceAttributeReqifid(attDef, reqifid, sharedAttributeDefinitionReferences);
			} 

		} else {

			// Without a legacy attribute, an already mapped resource is retitled to the trimmed
			// name and given the master sameAs.
			if (existingAttrUri != null) {
				setAttributeTitleAndSameAs(existingAttrUri, removeReqifPrefix(name), masterSameas(name));
			}
		}
	}

	private String removeReqifPrefix(String name) {
		return ModelToReqIFXMLConverter.commonForeignAttributeNamesMap.get(name);
	}

	/**
	 * Modify the attDef to use reqifidToUse and make sure it's used for the remainder of the import command
	 */
	private void replaceAttributeReqifid(AttributeDefinition attDef, String reqifidToUse, HashMap<String, String> sharedAttributeDefinitionReferences) {
		// Does nothing when the identifiers already match; otherwise attDef takes the new
		// identifier and old-to-new is recorded so references to the old identifier resolve to the
		// new one.
		String originalReqifid = attDef.getIdentifier();
		if (!originalReqifid.equals(reqifidToUse)) {
			
			attDef.setIdentifier(reqifidToUse);
			sharedAttributeDefinitionReferences.put(originalReqifid, reqifidToUse);
		}
	}

	/**
	 * The sameAs comes from legacyPreMasterForeignAttributeSameasMap, which has an entry only for
	 * names it lists.
	 */
	private String legacyPreMasterAttributeInConfiguration(IProjectTypeSystem projectTypeSystem, String name) {
		String sameas = legacyPreMasterSameas(name);
		return getAttributeConceptUriBySameas(projectTypeSystem, sameas);
	}

	private String legacyPreMasterSameas(String name) {
		return ReqIfImportConstantMaps.legacyPreMasterForeignAttributeSameasMap.get(name);
	}

	private String masterSameas(String name) {
		return ReqIfImportConstantMaps.masterForeignAttributeSameasMap.get(name);
	}

	private String getAttributeConceptUriBySameas(IProjectTypeSystem projectTypeSystem, String sameas) {
		return projectTypeSystem.findGenericTypeDefinitionBySameAs(sameas, RRMType.AttributeDefinition.getURI());
	}

	/**
	 * Reverse lookup over the id-to-URI map by linear scan; returns the key of the first entry in
	 * the map's iteration order whose URI equals uri, or null when uri is null or no entry
	 * matches.
	 */
	private String getReqifidFromAttrdefUri(String uri) {

		String reqifid = null;

		if (uri != null) {
			Map<String, String> idToUriMap = importData.getIdToURIMapping();
			for (Map.Entry<String, String> entry : idToUriMap.entrySet()) {
				String uriInMap = entry.getValue();
				if (uriInMap.equals(uri)) {
					// Found the uri for the reqifid, return it
					reqifid = entry.getKey();
					break;
				}
			}
		}

		return reqifid;
	}

}

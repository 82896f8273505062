/*
 * Imports ReqIF attribute definitions during a migration, deciding for each one whether to reuse a
 * compatible attribute definition already in the project type system or to create a new one. Text,
 * name, description and format attributes go to the plain ReqIF processor instead. Candidates
 * found by name must match on datatype, multiplicity and default values, and ties are broken by
 * sameAs, then by title pattern, then by the existing identifier mapping, then by taking the
 * first. New definitions are link-fixed and written, then recorded in sameAsNonSystemTypeMap and
 * processedMigrationAttrDefIdsMap so that later definitions in the same import map onto them.
 */
package com.ibm.rdm.fronting.server.services.reqif.importstrategies.attrdefs;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.BaseType;
import com.ibm.rdm.fronting.server.common.reqif.DataType;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeEnumeration;
import com.ibm.rdm.fronting.server.common.reqif.EnumValue;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfDataType;
import com.ibm.rdm.fronting.server.common.reqif.SpecificationType;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.AttributeDefinitionFixer;
import com.ibm.rdm.fronting.server.services.reqif.commands.ModelToReqIFXMLConverter;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportConstantMaps;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportTypeImporter;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.osgi.util.NLS;

/**
 * Migration variant of the attribute definition processor; it overrides the two processing hooks
 * of the common base class and adds private helpers for matching and enumeration checks.
 */
public class MigrationAttributeDefinitionProcessor extends CommonAttributeDefinitionProcessor implements IAttributeDefinitionProcessor {


	public MigrationAttributeDefinitionProcessor(ReqIfImportArtifactsCommand importCommand, ReqIfImportCommonData importData, ReqIfImportTypeImporter importHelper, ReqIfImportConstantMaps reqIfImportConstantMaps) {
		super(importCommand, importData, importHelper, reqIfImportConstantMaps);
	}

	/**
	 * For the given attDef check if we already have a match in the current project type system. If so, set the attDef and update the UID mapping to point to the existing attDef.
	 * If not, create this attDef and its UID mapping
	 */
	@Override
	protected void processOrRecreateAttributeDefinition(IProjectTypeSystem projectTypeSystem, HashMap<String, String>sharedAttributeDefinitionReferences, 
														HashMap<String, String> sameAsNonSystemTypeMap, AttributeDefinition attDef, 
														HashSet<String> attNamesSet, BaseType specObjectType) throws Exception{
		// Migration makes no distinction between processing and recreating, so both hooks run the
		// same matching logic.
		processAttributeDefinition(projectTypeSystem, sharedAttributeDefinitionReferences, sameAsNonSystemTypeMap,  attDef, attNamesSet, specObjectType);
	}

	@Override
	protected void processAttributeDefinition(IProjectTypeSystem projectTypeSystem, HashMap<String, String> sharedAttributeDefinitionReferences, 
			HashMap<String, String> sameAsNonSystemTypeMap, AttributeDefinition attDef, HashSet<String> attNamesSet, BaseType specObjectType) throws Exception {

		// sameAs value that marks an attribute as carrying the primary text; it is compared
		// against the transformed sameAs below.
		final String DOORS_PRIMARY_TEXT_SAMEAS = XmlNamespaces.EXTERNAL_RM.getURL() + "primaryText"; //$NON-NLS-1$
		String sameAs = null;
		
		String projectAttrDefUri = null;
		
		// Attributes without extended metadata keep a null sameAs.
		if (attDef.getExtendedMetadata()!=null) {
			sameAs = attDef.getExtendedMetadata().getSameAs();
		}


		sameAs = transformPublicSameAs(sameAs);

		//Attributes carrying the artifact text, name, description or format are handled by the plain ReqIF processor
		if (DOORS_PRIMARY_TEXT_SAMEAS.equals(sameAs) || isDoorsObjTxtOrDescription(attDef)
				|| "Artifact Format".equals(attDef.getLongName()) || "ReqIF.Name".equals(attDef.getLongName()) || "ReqIF.Description".equals(attDef.getLongName()) || "ReqIF.Text".equals(attDef.getLongName())) {
			// A fresh plain ReqIF processor is built from the same collaborators and handles the
			// whole definition; the return skips all migration matching and bookkeeping.
			new ReqIfAttributeDefinitionProcessor(importCommand, importData, importHelper, reqIfConstantMaps).processAttributeDefinition(projectTypeSystem, sharedAttributeDefinitionReferences, sameAsNonSystemTypeMap, attDef, attNamesSet, specObjectType);
			return;
		}

		// These two checks map enumeration values to object types as a side effect; they run
		// whatever the matching outcome below turns out to be.
		checkArtifactTypeImportAttrDef(projectTypeSystem, attDef);
		checkModuleTypeImportAttrDef(projectTypeSystem, attDef);

		String typeURI, existingUri, possMatch;
		
		// Candidates are project attribute definitions whose name matches the incoming long name;
		// compatibility is decided per candidate in the loop.
		List<com.ibm.rdm.fronting.server.common.types.BaseType> projectTypesForCompare = importHelper.getProjectTypesByNameMatching(projectTypeSystem, RRMType.AttributeDefinition.getURI(), attDef.getLongName());
		// Provisional flag; it is set again after the compatibility checks.
		attDef.setExistingResource(!projectTypesForCompare.isEmpty());
		if (attDef.isExistingResource()) {
			// Candidate URL to compatibility result; as a HashMap its key order is not defined, so
			// "first candidate" below means first in iteration order.
			Map<String, Boolean> anyMatches = new HashMap<String, Boolean>();
			for (com.ibm.rdm.fronting.server.common.types.BaseType currentProjectType : projectTypesForCompare) {
				projectAttrDefUri = currentProjectType.getUrl();
				// Candidates without a URL never enter the map; if every candidate lacks one, the
				// map is empty and the definition is treated as new.
				if (projectAttrDefUri==null) {
					continue;
				}
				anyMatches.put(projectAttrDefUri, Boolean.TRUE);
				typeURI = importCommand.getUrlForIdentifier(attDef.getTypeRef());
				
				// we're trying to determine if there's already a compatible type in the current model to handle this new attribute definition coming in from the old model.
				// Compare datatypes, monovalue/multi, default value:
				if (!attDef.migrationDataTypeCompare((com.ibm.rdm.fronting.server.common.types.AttributeDefinition)currentProjectType, typeURI)) {
					anyMatches.put(projectAttrDefUri, Boolean.FALSE);
					continue;
				}
				if (!attDef.migrationMultipleValuesAllowedCompare((com.ibm.rdm.fronting.server.common.types.AttributeDefinition)currentProjectType)) {
					anyMatches.put(projectAttrDefUri, Boolean.FALSE);
					continue;
				}
				// Default values are identifiers in the ReqIF package, so they are translated to
				// URLs before comparing them with the project definition.
				List<String> defaultValues = attDef.getDefaultValues();
				List<String> defaultValuesURIs = new ArrayList<String>(defaultValues.size());
				for (String defaultValue : defaultValues) {
					defaultValuesURIs.add(importCommand.getUrlForIdentifier(defaultValue));
				}
				// Last check, so no continue is needed; a candidate that passes all three keeps
				// its TRUE entry.
				if (!attDef.migrationDefaultValuesCompare((com.ibm.rdm.fronting.server.common.types.AttributeDefinition)currentProjectType, defaultValuesURIs)) {
					anyMatches.put(projectAttrDefUri, Boolean.FALSE);
				}
			} // end projecttypes for compare loop
				
			// Example: candidates A, B and C where only B fails the datatype check leave A and C
			// as TRUE, so matchingURIs holds two URLs and the tie-breaking branch runs.
			if (anyMatches.containsValue(Boolean.TRUE)) {
				attDef.setExistingResource(true);
				
				// collect all compatible candidates
				List<String> matchingURIs = new ArrayList<String>();
				for (String uri : anyMatches.keySet()) {
					if (anyMatches.get(uri)) {
						matchingURIs.add(uri);
					}
				}
				// containsValue(TRUE) guarantees at least one entry, so this branch means two or
				// more compatible candidates.
				if (matchingURIs.size()!=1) {
					// multiple matches, see if there's a sameAs match
					String matchingURI = null;
					
					matchingURI = migrationFindURIForMatchingSameAs(attDef, matchingURIs, projectTypeSystem);
					
					// Title matching is only tried when the long name is in attNamesSet, and it is
					// only accepted when exactly one candidate matches.
					if (matchingURI == null && attNamesSet.contains(attDef.getLongName())) {
						// fall back to name matching if it gives a single candidate
						List<String> nameMatches = migrationFindURIsForMatchingNames(attDef, matchingURIs, projectTypeSystem);
						if (nameMatches.size()==1) {
							matchingURI = nameMatches.get(0);
						}
					}
					
					if (matchingURI==null) {
						// check if this identifier is already mapped to one of the candidates, and if so, use the same one again
						existingUri = importCommand.getUrlForIdentifier(attDef.getIdentifier());
						// Keys are unique, so at most one candidate equals existingUri; the loop
						// has no break but cannot overwrite a different match.
						for (Iterator<String> iterator = matchingURIs.iterator(); iterator.hasNext();) {
							possMatch = iterator
									.next();
							if (possMatch.equals(existingUri)) {
								matchingURI = existingUri;
							}
						}
					}
					
					if (matchingURI==null) {			
						// otherwise use the first candidate
						matchingURI = matchingURIs.get(0); 						
						
					}
					
					// Replaces the value left by the loop, which was the URL of the last candidate
					// examined.
					projectAttrDefUri = matchingURI;

				} else {
					// exactly one compatible attribute definition: use it
					projectAttrDefUri = matchingURIs.get(0);
				}
			} // end matching attribute definitions
			
			// if all anyMatches values are FALSE, then there were candidate attribute definitions in the project type system with the same name,
			// but compatibility checking failed. We mark this as a new attribute to create.
			else {
				attDef.setExistingResource(false);
			}			
		}
	
		// no compatible attribute definition exists. Create a new one.
		if (!attDef.isExistingResource()) {			
			// sameAs may be replaced below, so keep the original
			String originalSameAs = sameAs;
			// An earlier definition in this import with the same sameAs was created already, so
			// this one maps to it rather than creating a duplicate.
			String previousImportSameAsMatch = sameAsNonSystemTypeMap.get(sameAs);
			if (previousImportSameAsMatch!=null) {
				migrationMapToMatch(attDef, sameAs, previousImportSameAsMatch,specObjectType);
				return;
			}
			
			// Same idea keyed by identifier: a definition with this identifier imported earlier in
			// the run is reused.
			String previousImportIdMatch = processedMigrationAttrDefIdsMap.get(attDef.getIdentifier());
			if (previousImportIdMatch!=null) {
				migrationMapToMatch(attDef, sameAs, previousImportIdMatch,specObjectType);
				return;
			}
					

			// For common foreign attributes either the long name is renamed through the converter
			// map, or the original datatype reference is stored in the identifier mapping.
			if (isCommonReqIFAttributeDef(attDef)) {
			// Common foreign attributes: use the legacy sameAs if one is known and replace the long name with its mapped name
				if ((attDef.getLongName()!=null) && ModelToReqIFXMLConverter.commonForeignAttributeNamesMap.containsKey(attDef.getLongName())) {

					// sameAs is replaced here, which is why originalSameAs was saved; both values
					// are recorded as keys after a successful write.
					if (ReqIfImportConstantMaps.legacyPreMasterForeignAttributeSameasMap.containsKey(attDef.getLongName())) {
					sameAs = ReqIfImportConstantMaps.legacyPreMasterForeignAttributeSameasMap.get(attDef.getLongName());
					attDef.setSameAs(sameAs);
					}
					
		            // The long name is changed before updateForUniqueName, so uniqueness is
		            // checked against the mapped name.
		            String trimmedname = ModelToReqIFXMLConverter.commonForeignAttributeNamesMap.get(attDef.getLongName()); 
					attDef.setLongName(trimmedname);
				} else {
					// The original datatype reference is only recorded when no mapping exists yet
					// for this identifier in the import mapping.
					MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(attDef.getIdentifier());
					if (mappedValueForID==null) {
						// record the original datatype reference in the identifier mapping
						typeURI = importCommand.getUrlForIdentifier(attDef.getTypeRef());
						if (typeURI!=null) {									
							mappedValueForID = importCommand.getMappedValueForIdentifier(attDef.getIdentifier());
							if (mappedValueForID!=null) {
								mappedValueForID.setOriginalDataTypeReference(typeURI);
							}
						}					
					}
				}
			}

			// if the sameAs is already used in the project, the new attribute definition doesn't keep it
			String projectSameAs = projectTypeSystem.findGenericTypeDefinitionBySameAs(sameAs, RRMType.AttributeDefinition.getURI());
			// The project type system is checked first, then the definitions created earlier in
			// this import.
			if (projectSameAs ==null) {
				projectSameAs = sameAsNonSystemTypeMap.get(sameAs);
			}
			
			if (projectSameAs != null) {
					if (sameAs != null) {
						importCommand.addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_177, new String[] { attDef.getSameAs(), attDef.getLongName() }),  "Attribute Definitions", attDef.getIdentifier(), null, null, importCommand.dataTypeStatus); //$NON-NLS-1$
					}
				attDef.setSameAs(null);
				}
			
				// Fixed resource URI used as the subject for link fixup and for the type update,
				// and reported in the status when nothing is written.
				String resourceUri = "http://emptyAboutUrlWorkaround"; //$NON-NLS-1$
				// projectAttrDefUri here is null when no candidates were found, otherwise the URL
				// of the last candidate examined in the compatibility loop.
				String typeUrl = projectAttrDefUri;
				
				//Make sure title is unique
				importHelper.updateForUniqueName(attDef, attNamesSet, sameAs, typeUrl, importCommand.attDefStatus, ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_defaultNameForAnArtifactAttribute);
				
				//create/update it
				Model jenaModel = attDef.getJenaModel(importData.getPackage());
				// A new fixer is built per definition with the project, configuration, the
				// command's warning list and the import's enumeration types.
				AttributeDefinitionFixer linkFixer = new AttributeDefinitionFixer(importData.getProjectUri(), importCommand.getContext().getConfiguration(), importCommand.linkfixupWarnings,importData.getEnumTypes());

				// check the identifier mapping when fixing up enum value links
				linkFixer.setCheckMappingForEnums(true);

				// fixupLinks returns the model to use afterwards, so the result replaces
				// jenaModel.
				jenaModel = importCommand.fixupLinks(resourceUri, jenaModel, linkFixer);
			
				// A null location means nothing was written; that case decrements the total count
				// instead of incrementing the import count.
				String location = importHelper.updateTypeIfChanged(RRMType.AttributeDefinition, attDef.getIdentifier(), resourceUri, projectTypeSystem, jenaModel, false);
				
				// Link fixup warnings gathered for this definition are added to the attribute
				// definition status.
				importCommand.addLinkFixupWarningsToStatus(importCommand.attDefStatus);
				
				if(location != null) {
					importData.incrementImportCount();
					if (sameAs != null) {
						sameAsNonSystemTypeMap.put(sameAs, location);
					}
					if (originalSameAs!=null && !originalSameAs.equals(sameAs)) {
						sameAsNonSystemTypeMap.put(originalSameAs, location);
					}
					processedMigrationAttrDefIdsMap.put(attDef.getIdentifier(), location);
					attDef.setLocation(location);
					
					
					// Definitions with default values are queued in the import data, since their
					// default values are not part of this write.
					if (attDef.getDefaultValues()!=null && attDef.getDefaultValues().size()>0) {
						if (!attDef.getIdentifier().contains("CREATEDTHRU")) { //$NON-NLS-1$
							// default values are not imported for attribute definitions whose identifier contains CREATEDTHRU
							importData.getImportedAttributeDefinitionsWithDefaultValues().add(attDef);
						}
					}
					
					// record the original attribute type now that it has been imported/updated
					MappingValue mappedValueForID = importCommand.getMappedValueForIdentifier(attDef.getIdentifier());
					// XHTML attributes record the XSDENTITY datatype URI as their original type;
					// all others record null.
					if (attDef.type==ReqIfDataType.XHTML) {
						mappedValueForID.setOriginalAttDefType(XSDDatatype.XSDENTITY.getURI());
					} else {
						mappedValueForID.setOriginalAttDefType(null);
					}
					
					importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_170, "Attribute Definitions", attDef.getIdentifier(), attDef.getLongName(),location, sameAs, importCommand.attDefStatus); //$NON-NLS-1$ 
				}	
			else{ // location = null 
				// The definition was not written, so it no longer counts toward the total.
				importData.decrementTotalCount();		
				importCommand.addInfoStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand3_1,"Attribute Definitions",attDef.getIdentifier(),resourceUri, null, attDef.getLongName(),  importCommand.attDefStatus); //$NON-NLS-1$				
				}
			}
			else {
				// map to the existing attribute definition
				migrationMapToMatch(attDef, sameAs, projectAttrDefUri, specObjectType);
			}
		}

	/**
	 * Returns the first URL in list order whose project type has a non-null sameAs equal to the
	 * raw extended metadata sameAs; returns null when the definition has no extended metadata or
	 * nothing matches.
	 */
	private String migrationFindURIForMatchingSameAs(AttributeDefinition attDef, List<String> matchingURIs, IProjectTypeSystem projectTypeSystem) {
		// returns the first candidate whose sameAs equals the sameAs of the attDef

		String matchingURI;
		com.ibm.rdm.fronting.server.common.types.BaseType existing;
		String curr;
		for (String uri : matchingURIs) {
			existing = projectTypeSystem.getType(uri);
			curr = existing.getSameAs();
			if (curr!=null) {
				if (attDef.getExtendedMetadata()!=null && curr.equals(attDef.getExtendedMetadata().getSameAs())) {
					matchingURI = uri;
					return matchingURI;
				}
			}
		}

		return null;
	}
	
	/**
	 * Collects every candidate URL whose title equals the long name, optionally followed by
	 * whitespace and digits; candidates that getType does not resolve are skipped.
	 */
	private List<String> migrationFindURIsForMatchingNames(AttributeDefinition attDef, List<String> matchingURIs, IProjectTypeSystem projectTypeSystem) {
		// returns the candidates whose title is the long name, optionally followed by a number

		List<String> matches = new ArrayList<String>();
		com.ibm.rdm.fronting.server.common.types.BaseType existing;
		String curr;
		for (String uri : matchingURIs) {
			existing = projectTypeSystem.getType(uri);
			curr = null;
			if (existing!=null) {
				curr = existing.getTitle();
			}
			if (curr!=null) {
				// Pattern.quote makes the long name literal, so "Priority" matches "Priority" and
				// "Priority 2" but not "Priority2" or "High Priority"; a null long name becomes
				// the literal text "null".
				if (curr.matches(Pattern.quote(String.valueOf(attDef.getLongName()))+"(\\s\\d+)?")) {
					matches.add(uri);					
				}
			}
		}

		return matches;
	}
	
	/**
	 * Points the identifier at an existing definition and decrements the total because nothing is
	 * created; the status message depends on whether the owning type is a specification type.
	 */
	private void migrationMapToMatch(AttributeDefinition attDef, String sameAs , String matchURI, BaseType specObjectType) {
		importCommand.updateMappingsForNewResource(attDef.getIdentifier(), matchURI, null);
		importData.decrementTotalCount();
		if (specObjectType instanceof SpecificationType) {
			importCommand.addInfoStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_171, "Attribute Definitions", attDef.getIdentifier(), matchURI, sameAs, attDef.getLongName(), importCommand.attDefStatus); //$NON-NLS-1$
		} else {
			importCommand.addInfoStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_172, "Attribute Definitions", attDef.getIdentifier(), matchURI, sameAs, attDef.getLongName(), importCommand.attDefStatus); //$NON-NLS-1$
		}
	}
	
	/**
	 * Checks the definition against the artifact-type list of the import data.
	 */
	private void checkArtifactTypeImportAttrDef(IProjectTypeSystem projectTypeSystem, AttributeDefinition attrDef) {
		checkAttrDefForTypes(projectTypeSystem, attrDef, false);
	}
	
	/**
	 * Checks the definition against the module-type list of the import data.
	 */
	private void checkModuleTypeImportAttrDef(IProjectTypeSystem projectTypeSystem, AttributeDefinition attrDef) {
		checkAttrDefForTypes(projectTypeSystem, attrDef, true);
	}

	/**
	 * Only acts on identifiers listed for the chosen kind of type import; for those, each
	 * enumeration value's long name is looked up among project object types by name matching.
	 */
	private void checkAttrDefForTypes(IProjectTypeSystem projectTypeSystem, AttributeDefinition attrDef, boolean module) {
		if (module) {
			if (importData.getModuleTypeImportAttrDefs().isEmpty() || !importData.getModuleTypeImportAttrDefs().contains(attrDef.getIdentifier())) {
				return;
			}
		} else {
			if (importData.getArtifactTypeImportAttrDefs().isEmpty() || !importData.getArtifactTypeImportAttrDefs().contains(attrDef.getIdentifier())) {
				return;
			}
		}
		DataType datatype = importData.getPackage().getDataTypeByIdentifier(attrDef.getTypeRef());
		// A non-enumeration or unknown datatype (null fails instanceof) has no values to map.
		if (!(datatype instanceof DataTypeEnumeration)) {
			return;
		}
		for (EnumValue enumValue : ((DataTypeEnumeration) datatype).getEnumValues()) {
			List<com.ibm.rdm.fronting.server.common.types.BaseType> matchingSpecObjTypes  = importHelper.getProjectTypesByNameMatching(projectTypeSystem, RRMType.ObjectType.getURI(), enumValue.getLongName());
			if (matchingSpecObjTypes.isEmpty()) {
				// No object type matches this enumeration value, so an informational status is
				// added and nothing is mapped.
				String message = (module ? ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_106b : ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_106a); //$NON-NLS-1$
				importCommand.addInfoStatus(NLS.bind(message, new String[] { enumValue.getLongName() }), "Artifact Types", 
							enumValue.getIdentifier(), null, null,
							null, importCommand.specObjectTypeStatus);					
			} else if (matchingSpecObjTypes.size() != 1) {
				// More than one object type matches, so the value is reported rather than mapped
				// to an arbitrary one.
				String message = (module ? ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_101b : ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_101a); //$NON-NLS-1$
				importCommand.addInfoStatus(NLS.bind(message, new String[] { enumValue.getLongName() }), "Artifact Types",
							enumValue.getIdentifier(), null, null,
							null, importCommand.specObjectTypeStatus);
			} else{
				// Exactly one match: the enumeration value identifier is mapped to that object
				// type's URL in the module or artifact map.
				String matchingUri = matchingSpecObjTypes.get(0).getUrl();
				if (module) {
					importData.addToModuleTypeImportAttrDefMap(enumValue.getIdentifier(), matchingUri);
				} else {
					importData.addToArtifactTypeImportAttrDefMap(enumValue.getIdentifier(), matchingUri);
				}
			}
		}
	}
}

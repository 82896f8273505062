/*
 * Decides, for each attribute definition in a ReqIF migration import, whether to reuse an
 * attribute definition already in the target project or to create a new one.
 * processAttributeDefinition hands the primary text, name and description attributes to a
 * ReqIfAttributeDefinitionProcessor. Otherwise it compares same-named project definitions by data
 * type, multiplicity and default values, and picks one URI. With no match, it looks for a
 * definition created earlier in this import, using the two instance maps and the caller's
 * sameAsNonSystemTypeMap, before building a Jena model, fixing links and saving a new type. The
 * maps persist across calls on one processor instance, so call order decides which definitions get
 * reused.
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
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.osgi.util.NLS;

public class MigrationAttributeDefinitionProcessor extends CommonAttributeDefinitionProcessor	implements IAttributeDefinitionProcessor{

	/**
	 * Definitions this processor created, keyed by the long name they hold when saved;
	 * getMatchingAttribute scans these keys for "name" or "name N".
	 */
	protected Map<String, AttributeDefinition> processedMigrationAttrDefMap = new HashMap<String, AttributeDefinition>();
	
	/**
	 * Import identifier of each created definition mapped to its saved location; checked first
	 * when a later definition carries the same identifier.
	 */
	protected Map<String, String> processedMigrationAttrDefIdsMap = new HashMap<String, String>();
	
	public MigrationAttributeDefinitionProcessor(ReqIfImportArtifactsCommand importCommand, 
			ReqIfImportCommonData importData,
			ReqIfImportTypeImporter importHelper,
			ReqIfImportConstantMaps reqIfImportConstantMaps) {
		super(importCommand, importData, importHelper, reqIfImportConstantMaps);
	}

	/**
	 * Migration has no recreate step, so this goes straight to processAttributeDefinition.
	 */
	@Override
	protected void processOrRecreateAttributeDefinition(
			IProjectTypeSystem projectTypeSystem,
			HashMap<String, String> sharedAttributeDefinitionReferences,
			HashMap<String, String> sameAsNonSystemTypeMap,
			AttributeDefinition attDef,
			HashSet<String> attNamesSet, BaseType specObjectType)
			throws Exception {
		
		processAttributeDefinition(projectTypeSystem,
				sharedAttributeDefinitionReferences, sameAsNonSystemTypeMap,
				attDef, attNamesSet, specObjectType);
	}
	
	@Override
	protected void processAttributeDefinition(
			IProjectTypeSystem projectTypeSystem,
			HashMap<String, String> sharedAttributeDefinitionReferences,
			HashMap<String, String> sameAsNonSystemTypeMap,
			AttributeDefinition attDef, 
			HashSet<String> attNamesSet, 
			BaseType specObjectType) throws Exception {

		String sameAs = null;
		String projectAttrDefUri = null;
		// See if this is one of the common attributes
		if (attDef.getExtendedMetadata() != null)
			sameAs = attDef.getExtendedMetadata().getSameAs();

			// Runs for every definition, including when sameAs is still null, because it sits
			// outside the preceding if.
			sameAs = transformPublicSameAs(sameAs);

		// Primary text, DOORS object text or description, Artifact Format and the three standard
		// ReqIF Name, Description and Text attributes use the standard ReqIF processor; the early
		// return skips all migration matching below.
		if (((XmlNamespaces.EXTERNAL_RM.getURL() + "primaryText").equals(sameAs) ||
				isDoorsObjTxtOrDescription(attDef) ||
				"Artifact Format".equals(attDef.getLongName()) ||
				"ReqIF.Name".equals(attDef.getLongName()) ||
				"ReqIF.Description".equals(attDef.getLongName()) ||
				"ReqIF.Text".equals(attDef.getLongName()))) {
			new ReqIfAttributeDefinitionProcessor(importCommand, importData, importHelper, reqIfConstantMaps).processAttributeDefinition(
						projectTypeSystem,
						sharedAttributeDefinitionReferences,
						sameAsNonSystemTypeMap, attDef, attNamesSet, specObjectType);
			return;
		}

		// Compare the attribute with the project's attribute definitions of the same name
		checkArtifactTypeImportAttrDef(projectTypeSystem, attDef);
		checkModuleTypeImportAttrDef(projectTypeSystem, attDef);
		// Candidates are project attribute definitions matched by the imported long name; having
		// any candidate marks the definition as provisionally existing.
		List<com.ibm.rdm.fronting.server.common.types.BaseType> projectTypesForCompare = importHelper.getProjectTypesByNameMatching(
				projectTypeSystem, RRMType.AttributeDefinition.getURI(), attDef.getLongName());
		attDef.setExistingResource(!projectTypesForCompare.isEmpty());
		
		if (attDef.isExistingResource()) {
			// Holds, for each candidate URL, whether it passed every check; it starts TRUE and
			// turns FALSE at the first failure (data type, then multiplicity, then defaults).
			// Candidates with a null URL are never entered.
			Map<String, Boolean> anyMatches = new HashMap<String, Boolean>();
			for (com.ibm.rdm.fronting.server.common.types.BaseType currentProjectType : projectTypesForCompare) {
				projectAttrDefUri = currentProjectType.getUrl();
				if (projectAttrDefUri != null) {
					anyMatches.put(projectAttrDefUri, Boolean.TRUE);
					// Project definitions refer to URLs, so the data type reference and default
					// values are first resolved from import identifiers through the command's
					// identifier mapping.
					String typeURI = importCommand.getUrlForIdentifier(attDef.getTypeRef());
					if (!attDef.migrationDataTypeCompare((com.ibm.rdm.fronting.server.common.types.AttributeDefinition)currentProjectType, typeURI))
						anyMatches.put(projectAttrDefUri, Boolean.FALSE);
					else {
						if (!attDef.migrationMultipleValuesAllowedCompare((com.ibm.rdm.fronting.server.common.types.AttributeDefinition)currentProjectType))
							anyMatches.put(projectAttrDefUri, Boolean.FALSE);
						else {
							// Translate the attribute definition's default values into URLs
							List<String> defaultValues = attDef.getDefaultValues();
							List<String> defaultValuesURIs = new ArrayList<String>(defaultValues.size());
							for (String defaultValue : defaultValues) {
								defaultValuesURIs.add(importCommand.getUrlForIdentifier(defaultValue));
							}
							if (!attDef.migrationDefaultValuesCompare((com.ibm.rdm.fronting.server.common.types.AttributeDefinition)currentProjectType, defaultValuesURIs))
								anyMatches.put(projectAttrDefUri, Boolean.FALSE);
						}
					}
				}
			}
			// Example: candidates A, B and C where only A and C pass give matchingURIs [A, C] in
			// HashMap iteration order, not insertion order, so the tie-breaks below choose between
			// them.
			if (anyMatches.containsValue(Boolean.TRUE)) {
				//The attribute definition to add already exists for this type
				attDef.setExistingResource(true);
				List<String> matchingURIs = new ArrayList<String>();
				for (String uri : anyMatches.keySet()) {
					if (anyMatches.get(uri).booleanValue())
						matchingURIs.add(uri);
				}
				if (matchingURIs.size()==1) {
					projectAttrDefUri = matchingURIs.get(0);	
				} else {
					String matchingURI = null;
					// Tie-break order: a candidate whose sameAs equals the raw extended-metadata
					// sameAs; else, only if the name is already in attNamesSet, a single candidate
					// titled "name" or "name N"; else the URL the identifier already maps to; else
					// the first match.
					matchingURI = migrationFindURIForMatchingSameAs(attDef, matchingURIs, projectTypeSystem);
					if (matchingURI == null && attNamesSet.contains(attDef.getLongName())) {
						List<String> nameMatches = migrationFindURIsForMatchingNames(attDef, matchingURIs, projectTypeSystem);
						if (nameMatches.size() == 1)
							matchingURI = nameMatches.get(0);
					}
					// If the existing uri is in the list of matching uri's, use it
					if (matchingURI==null) {
						String existing = importCommand.getUrlForIdentifier(attDef.getIdentifier());
						for (String possMatch : matchingURIs) {
							if (possMatch.equals(existing))
								matchingURI = existing;
						}
					}
					// If existing uri is not in the list, use first match
					if (matchingURI==null)
						matchingURI = matchingURIs.get(0);
					projectAttrDefUri = matchingURI;
				}
			} else {
				// Not an match. Cannot use existing default one.
				attDef.setExistingResource(false);
			}
		}
		
		// Reached when there were no candidates or none passed; an earlier definition from this
		// import is reused if possible, otherwise a new one is created.
		if(!attDef.isExistingResource()) {
			//The attribute definition to add does not yet exist in this type
			String originalSameAs = sameAs;
			// The caller shares this map across definitions, so a sameAs created earlier in the
			// import maps this definition to that location instead of creating a duplicate.
			String previousImportSameAsMatch = sameAsNonSystemTypeMap.get(sameAs);
			if (previousImportSameAsMatch != null) {
				migrationMapToMatch(attDef, sameAs, previousImportSameAsMatch, specObjectType);
				return; //This was a non-system type, but it was already processed during this import
			}
			
			// Second reuse route: same identifier first, then getMatchingAttribute, which accepts
			// an earlier created definition named "name" or "name N" with equal data type name,
			// multiplicity and defaults.
			String previousImportIdMatch = processedMigrationAttrDefIdsMap.get(attDef.getIdentifier());
			if (previousImportIdMatch == null) {
				AttributeDefinition savedAttdef = getMatchingAttribute(attDef);
				if (savedAttdef != null && alreadyProcessed(attDef, savedAttdef))
					previousImportIdMatch = savedAttdef.getLocation();
			}
			
			if (previousImportIdMatch != null) {
				migrationMapToMatch(attDef, sameAs, previousImportIdMatch, specObjectType);
				return;
			}
			
			//See if it is one of the common attributes
			if ((isCommonReqIFAttributeDef(attDef))) {
				// Known foreign attributes are renamed to their mapped name; names in the legacy
				// pre-master map also take that map's sameAs, which then replaces the local sameAs
				// for all lookups and registration below.
				if (attDef.getLongName() != null && ModelToReqIFXMLConverter.commonForeignAttributeNamesMap.containsKey(attDef.getLongName())) {
					// Use the legacy sameas for pre master attributes.
					if (ReqIfImportConstantMaps.legacyPreMasterForeignAttributeSameasMap.containsKey(attDef.getLongName())) {
						sameAs = ReqIfImportConstantMaps.legacyPreMasterForeignAttributeSameasMap.get(attDef.getLongName());
						attDef.setSameAs(sameAs);
					}
					
					// Translate the attdef to the new name.
					String trimmedname = ModelToReqIFXMLConverter.commonForeignAttributeNamesMap.get(attDef.getLongName());
					attDef.setLongName(trimmedname);
				} else {
					// For other common attributes with no ID mapping yet, the resolved data type
					// URL is stored as the original data type reference on the mapping the command
					// returns for the identifier.
					String uriForReferencedAttDef = null;
					MappingValue  mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(attDef.getIdentifier());
					if (mappedValueForID == null) {
						uriForReferencedAttDef = importCommand.getUrlForIdentifier(attDef.getTypeRef());
						if(uriForReferencedAttDef != null) {
							mappedValueForID = importCommand.getMappedValueForIdentifier(attDef.getIdentifier());
							if(mappedValueForID != null) {
								mappedValueForID.setOriginalDataTypeReference(uriForReferencedAttDef);
							}
						}
					}
				}
			}
			
			//Check if the sameas now corresponds to a system type attribute definition in the target project.
			//If so, we need to keep this unreferenced attribute definition from creating a type with the same sameas
			//since we do not want to override the system type attribute definition with this one
			String projectSameAs = projectTypeSystem.findGenericTypeDefinitionBySameAs(sameAs, 
					RRMType.AttributeDefinition.getURI());
			if (projectSameAs == null)
				projectSameAs = sameAsNonSystemTypeMap.get(sameAs);
			// On either hit the definition loses its sameAs, and the info message is logged only
			// when sameAs is non-null; the local sameAs variable keeps its value for naming and
			// registration.
			if (projectSameAs != null) {
				if (sameAs != null)
					importCommand.addInfoStatus(NLS.bind(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_177, new String [] {attDef.getSameAs(), attDef.getLongName()}),
							"Attribute Definitions",attDef.getIdentifier(), null, null, importCommand.dataTypeStatus);
				attDef.setSameAs(null);
			}
			
			// Placeholder resource URI, the equivalent of no uri being passed in.
			String resourceUri = "http://emptyAboutUrlWorkaround";
			// projectAttrDefUri is null when there were no candidates; otherwise it holds the URL
			// of the last candidate examined in the loop above.
			importHelper.updateForUniqueName(attDef, attNamesSet, sameAs, projectAttrDefUri, 
					importCommand.attDefStatus, ((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_defaultNameForAnArtifactAttribute);
			Model jenaModel = attDef.getJenaModel(importData.getPackage());
			//Do link fixup
			AttributeDefinitionFixer linkFixer = new AttributeDefinitionFixer(importData.getProjectUri(), importCommand.getContext().getConfiguration(), importCommand.linkfixupWarnings, importData.getEnumTypes());
			// Set before fixupLinks so the enum mapping check applies during this fixup of the
			// freshly built model.
			linkFixer.setCheckMappingForEnums(true);
			jenaModel = importCommand.fixupLinks(resourceUri, jenaModel, linkFixer);
			// A null location means the type was not saved, which leads to the failure branch
			// below.
			String location = importHelper.updateTypeIfChanged(RRMType.AttributeDefinition, attDef.getIdentifier(), resourceUri, projectTypeSystem, jenaModel, false);
			importCommand.addLinkFixupWarningsToStatus(importCommand.attDefStatus);
			if (location != null) {
				//The resource was created successfully
				importData.incrementImportCount();
				// Registering under both the final and the original sameAs lets later definitions
				// using either form hit the reuse check at the start of this branch.
				if (sameAs != null)
					sameAsNonSystemTypeMap.put(sameAs, location); //This is a non-system type.  We must remember it for this import
				if (originalSameAs != null && !originalSameAs.equals(sameAs)) {
					sameAsNonSystemTypeMap.put(originalSameAs, location);
				}
				// Both instance maps are filled only on success, so a failed creation is attempted
				// again when the same identifier reappears.
				processedMigrationAttrDefIdsMap.put(attDef.getIdentifier(), location);
				
				attDef.setLocation(location);
				processedMigrationAttrDefMap.put(attDef.getLongName(), attDef);
				// Definitions with default values are queued on the import data, except
				// identifiers containing "CREATEDTHRU".
				if (attDef.getDefaultValues() != null && attDef.getDefaultValues().size() > 0 && !attDef.getIdentifier().contains("CREATEDTHRU")) {
					importData.getImportedAttributeDefinitionsWithDefaultValues().add(attDef);
				}
				
				MappingValue  mappedValueForID = importCommand.getMappedValueForIdentifier(attDef.getIdentifier());
				// XHTML attributes record the XSD ENTITY URI as their original type; every other
				// type clears it.
				if (attDef.type == ReqIfDataType.XHTML) {
					mappedValueForID.setOriginalAttDefType(XSDDatatype.XSDENTITY.getURI());
				} else
					mappedValueForID.setOriginalAttDefType(null);
				importCommand.addOKStatus(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_170, "Attribute Definitions",
						attDef.getIdentifier(), attDef.getLongName(), location, sameAs, importCommand.attDefStatus);
			} else {
				// Keeps the total count limited to definitions that were actually saved.
				importData.decrementTotalCount();//Count should not include failed
				importCommand.addInfoStatus(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand3_1, "Attribute Definitions",
						attDef.getIdentifier(), resourceUri, null, attDef.getLongName(), importCommand.attDefStatus);
			}
		} else {
			// Reuses the project definition selected above by mapping this identifier to
			// projectAttrDefUri.
			migrationMapToMatch(attDef, sameAs, projectAttrDefUri, specObjectType);
		}
	}
	
	private AttributeDefinition getMatchingAttribute(AttributeDefinition attDef) {
		// Accepts the exact long name, or the name plus one whitespace character and digits: for
		// "Priority", "Priority" and "Priority 2" match, "Priority2" and "Priority A" do not.
		// Quoting makes regex characters in the name literal. Returns the first passing entry in
		// HashMap iteration order.
		Pattern p = Pattern.compile(Pattern.quote(attDef.getLongName()) + "(\\s\\d+)?");
		for (String attrName : processedMigrationAttrDefMap.keySet())
			if (p.matcher(attrName).matches()) {
				AttributeDefinition savedAttdef = processedMigrationAttrDefMap.get(attrName);
				if (alreadyProcessed(attDef, savedAttdef))
					return savedAttdef;
			}
		return null;
	}
	
	private boolean alreadyProcessed(AttributeDefinition attDef, AttributeDefinition otherAttrDef) {
		return alreadyProcessed(attDef, otherAttrDef, false);
	}

	/**
	 * The two-argument overload passes checkNames as false. Data types are compared by the long
	 * name of the package data type, so differently identified types with one name count as equal.
	 * Multiplicity must match, default lists must be the same size, and each value of attDef must
	 * occur in the other list.
	 */
	private boolean alreadyProcessed(AttributeDefinition attDef,
			AttributeDefinition otherAttrDef, boolean checkNames) {
		if (checkNames && !attDef.getLongName().equals(otherAttrDef.getLongName()))
			return false;
		DataType dataTypeAttrDef = importData.getPackage().getDataTypeByIdentifier(attDef.getTypeRef());
		DataType dataTypeOtherAttrDef = importData.getPackage().getDataTypeByIdentifier(otherAttrDef.getTypeRef());
		if (!dataTypeAttrDef.getLongName().equals(dataTypeOtherAttrDef.getLongName()))
			return false;
		if (attDef.isMultiValued() != otherAttrDef.isMultiValued())
			return false;
		if (attDef.getDefaultValues().size() != otherAttrDef.getDefaultValues().size())
			return false;
		if (!attDef.getDefaultValues().isEmpty())
			for (String defaultValue : attDef.getDefaultValues()){
				if (!otherAttrDef.getDefaultValues().contains(defaultValue))
					return false;
		}
		return true;
	}

	/**
	 * Finds the first matching URI whose sameAs equals the attribute definition's sameAs
	 */
	private String migrationFindURIForMatchingSameAs(AttributeDefinition attDef, List<String> matchingURIs, IProjectTypeSystem projectTypeSystem) {
		// Compares against the raw extended-metadata sameAs, not the transformed one; returns null
		// when no candidate matches or the metadata is absent.
		for (String uri : matchingURIs)
		{
			String curr = projectTypeSystem.getType(uri).getSameAs();
			if (curr != null && (attDef.getExtendedMetadata() != null) && curr.equals(attDef.getExtendedMetadata().getSameAs()))
				return uri;
		}
		return null;
	}

	/**
	 * Finds the matching URIs whose title is the attribute name, optionally followed by a number
	 */
	private List<String> migrationFindURIsForMatchingNames(AttributeDefinition attDef, List<String> matchingURIs, IProjectTypeSystem projectTypeSystem) {
		// String.valueOf turns a null long name into the text "null" before quoting; URLs unknown
		// to the type system are skipped.
		List<String> matches = new ArrayList<String>();
			for (String uri : matchingURIs)
			{
				com.ibm.rdm.fronting.server.common.types.BaseType existing = projectTypeSystem.getType(uri);
				String curr = null;
				if (existing != null)
					curr = existing.getTitle();
				if (curr != null && curr.matches(Pattern.quote(String.valueOf(attDef.getLongName())) + "(\\s\\d+)?"))
					matches.add(uri);
			}
		return matches;
	}

	/**
 	 * Map the attribute to the matching resource
	 */
	private void migrationMapToMatch(
			AttributeDefinition attDef,
			String sameAs,
			String matchURI,
			BaseType specObjectType) {
		//Map the identifier to the matched resource
		importCommand.updateMappingsForNewResource(attDef.getIdentifier(), matchURI, null);
		// A reused definition is taken out of the total because it is not counted as imported; the
		// message differs for specification types versus other types.
		importData.decrementTotalCount();//Not counted as imported
		if (specObjectType instanceof SpecificationType) {
			importCommand.addInfoStatus(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_171, "Attribute Definitions",
					attDef.getIdentifier(), matchURI, sameAs, attDef.getLongName(), importCommand.attDefStatus);
		} else {
			importCommand.addInfoStatus(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_172, "Attribute Definitions",
					attDef.getIdentifier(), matchURI, sameAs, attDef.getLongName(), importCommand.attDefStatus);
		}
	}
	
	private void checkArtifactTypeImportAttrDef(IProjectTypeSystem projectTypeSystem, AttributeDefinition attrDef) {
		checkAttrDefForTypes(projectTypeSystem, attrDef, false);
	}
	
	private void checkModuleTypeImportAttrDef(IProjectTypeSystem projectTypeSystem, AttributeDefinition attrDef) {
		checkAttrDefForTypes(projectTypeSystem, attrDef, true);
	}
	
	private void checkAttrDefForTypes(IProjectTypeSystem projectTypeSystem, AttributeDefinition attrDef, boolean module) {
		// Only identifiers listed in the import data's module or artifact type-import attribute
		// sets, with an enumeration data type, are examined.
		if (module && (importData.getModuleTypeImportAttrDefs().isEmpty() || !importData.getModuleTypeImportAttrDefs().contains(attrDef.getIdentifier())))
			return;
		if (!module && (importData.getArtifactTypeImportAttrDefs().isEmpty() || !importData.getArtifactTypeImportAttrDefs().contains(attrDef.getIdentifier())))
			return;
		DataType datatype = importData.getPackage().getDataTypeByIdentifier(attrDef.getTypeRef());
		if (!(datatype instanceof DataTypeEnumeration))
			return;
		// Each enumeration value's long name is looked up as a project object type: no match or
		// several matches only log an info status, and exactly one match records the value
		// identifier against that type's URL.
		for (EnumValue enumValue :((DataTypeEnumeration) datatype).getEnumValues()) {
			List<com.ibm.rdm.fronting.server.common.types.BaseType> matchingSpecObjTypes = importHelper.getProjectTypesByNameMatching(
					projectTypeSystem, RRMType.ObjectType.getURI(), enumValue.getLongName());
			if (matchingSpecObjTypes.isEmpty()) {
				String message = module ? ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_106b 
						: ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_106a ;
				importCommand.addInfoStatus(
						NLS.bind(message, new String[] { enumValue.getLongName() }),
						"Artifact Types",
						enumValue.getIdentifier(), null, null, null,
						importCommand.specObjectTypeStatus);
			} else if (matchingSpecObjTypes.size() != 1) { 
				String message = module ? ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_101b : ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_101a;
				importCommand.addInfoStatus(
						NLS.bind(message, new String[] { enumValue.getLongName() }),
						"Artifact Types",
						enumValue.getIdentifier(), null, null, null,
						importCommand.specObjectTypeStatus);
			} else {
				// Exactly one object type matched, so its URL goes into the module or artifact
				// map, chosen by the module flag.
				String matchingUri = matchingSpecObjTypes.get(0).getUrl();
				if (module)
					importData.addToModuleTypeImportAttrDefMap(enumValue.getIdentifier(), matchingUri);
				else
					importData.addToArtifactTypeImportAttrDefMap(enumValue.getIdentifier(), matchingUri);
			}
		}
	}

}

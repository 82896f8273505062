package com.ibm.rdm.fronting.server.services.reqif.importstrategies.datatypes;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.reqif.DataType;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeEnumeration;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeString;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeWithBounds;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.exception.NotImplementedException;
import com.ibm.rdm.fronting.server.services.configure.ConfigureMessages;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.AttributeTypeFixer;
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

import org.eclipse.osgi.util.NLS;

/**
 * Data type processor for migration imports: reuses a matching project attribute type when one
 * fits and creates a new one otherwise. Recreating a data type is not supported.
 */
public class MigrationDataTypeProcessor extends CommonDataTypeProcessor implements IDataTypeProcessor {


	public MigrationDataTypeProcessor(ReqIfImportArtifactsCommand importCommand, ReqIfImportCommonData importData,
			ReqIfImportTypeImporter importHelper, ReqIfImportConstantMaps reqIfImportConstantMaps) {
		super(importCommand, importData, importHelper, reqIfImportConstantMaps);
	}



	@Override
	public String recreateDataType(String conceptUrl, DataType type, HashSet<String> datatypesNamesSet,
			IProjectTypeSystem projectTypeSystem, HashSet<String> recreatedConceptUrls) {
		throw new NotImplementedException();
	}


	@Override
	public void processDataTypes(DataType dataTypeBeingImported, HashSet<String> dataNamesProjectSet,
			IProjectTypeSystem projectTypeSystem, Map<String, String> sameAsNonProjectTypeMap) {
	    
	    // These four long names go to ReqIfDataTypeProcessor and return at once, so they skip the
	    // sameAs lookup and the project type comparison below.
	    if (RRMType.WellKnownAttributeType.ArtifactFormats.getResource().getLocalName().equals(dataTypeBeingImported.getLongName()) 
	            || "XHTMLString".equals(dataTypeBeingImported.getLongName())
	            || dataTypeBeingImported.getLongName().equals("Migration.DOORS URI")
	            || dataTypeBeingImported.getLongName().equals("Migration.Object Identifier")) {
	        new ReqIfDataTypeProcessor(this.importCommand, this.importData, this.importHelper,
	                this.reqIfConstantMaps).processDataTypes(dataTypeBeingImported, dataNamesProjectSet, projectTypeSystem, sameAsNonProjectTypeMap);
	        return;
	    }
		
		String sameAs = null;
		String projectTypeUri = null;
		
		// A type marked as the well-known DateTime type gets the localized DateTime title as its name
		if (dataTypeBeingImported.getExtendedMetadata()!=null 
				&& RRMType.WellKnownAttributeType.DateTime.getResource().getURI().equals(dataTypeBeingImported.getExtendedMetadata().getSameAs())){
			dataTypeBeingImported.setLongName(RRSNLS.getNLS(ConfigureMessages.class).DateTime_title);
		}
		
		List<BaseType> projectTypesForCompare = importHelper.getProjectTypesByNameMatching(projectTypeSystem,
				RRMType.AttributeType.getURI(), dataTypeBeingImported.getLongName());
		
		// Find the sameAs, preferring the DOORS 9 one
		sameAs = getDOORS9SameAs(dataTypeBeingImported);
		
	    if (sameAs == null && dataTypeBeingImported.getExtendedMetadata()!=null 
				&& dataTypeBeingImported.getExtendedMetadata().getSameAs()!=null) {
			sameAs = dataTypeBeingImported.getExtendedMetadata().getSameAs();
			if(dataTypeBeingImported.getExtendedMetadata().getOriginalSameAs().isPresent() && sameAs != null){
				// We know we were modified from the parser, so output an info message.
				importCommand.addInfoStatus(
						RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIFImportArtifactsCommand_correctedSameAs,
						new String[]{"name","Original Same-As URI" ,"Corrected Same-As URI"},  
						new String[]{dataTypeBeingImported.getLongName(), dataTypeBeingImported.getExtendedMetadata().getOriginalSameAs().get().toString(), dataTypeBeingImported.getExtendedMetadata().getSameAs()} ,
						importCommand.dataTypeStatus);	
			}

		}
	    
	    // Runs after both sameAs sources have been tried, so the DOORS 9 value and the extended
	    // metadata value are both transformed. sameAs may still be null here.
	    sameAs = transformPublicSameAs(sameAs);
		
		//
		// Need to compare the two data types.
		// 
		// A project type with the same name matches only if the base type,
		// the bounds and the enumeration entries match as well.
		
		// Need to iterate thru all types and see any match up.
		
		dataTypeBeingImported.setExistingResource((projectTypesForCompare.isEmpty())?false:true);
		// The flag starts out as "some project type has this name" and is set again below from the
		// comparison result.
		if (dataTypeBeingImported.isExistingResource()){
			HashMap<String, Boolean> anyMatches = new HashMap<String, Boolean>();
			for (BaseType currentProjectType:projectTypesForCompare){
				projectTypeUri =  currentProjectType.getUrl();
				if (projectTypeUri != null){		
					// A candidate counts as a match only if it passes every check that applies.
					// Each failed check replaces TRUE with FALSE, and the continue skips the
					// checks that remain. Types with a null URL are never candidates.
					anyMatches.put(projectTypeUri, Boolean.TRUE);
					if (!dataTypeBeingImported.migrationBasetypeCompare((AttributeType)currentProjectType)){
						anyMatches.put(projectTypeUri, Boolean.FALSE);
						continue;
					}
					if (dataTypeBeingImported instanceof DataTypeWithBounds
							&& !((DataTypeWithBounds) dataTypeBeingImported).migrationBoundsCompare((AttributeType)currentProjectType)) {
						anyMatches.put(projectTypeUri, Boolean.FALSE);
						continue;
					}
					if (dataTypeBeingImported instanceof DataTypeEnumeration
							&& !((DataTypeEnumeration) dataTypeBeingImported).migrationEnumEntriesCompare((AttributeType)currentProjectType)) {
						anyMatches.put(projectTypeUri, Boolean.FALSE);
					}
				}
			}

			// Only URIs still mapped to TRUE are candidates. If none are left, a new type is
			// created even though a project type has the same name.
			if (anyMatches.containsValue(Boolean.TRUE)){
				dataTypeBeingImported.setExistingResource(true);
				List<String> matchingURIs = new ArrayList<String>();
				for (String uri: anyMatches.keySet()){
					if (anyMatches.get(uri)){
						matchingURIs.add(uri);
					}
				}
				// With several candidates, the tie is broken by the same sameAs, then by title
				// when the name is already in the project, then by taking the first one. That
				// first one comes from HashMap key order, which is not the order of
				// projectTypesForCompare.
				if (matchingURIs.size() != 1) {
					// Let's find the one with the same sameAs type
					// Otherwise, if the name is the same as a project one, use it
					String matchingURI = null;
					matchingURI = migrationFindURIForMatchingSameAs(dataTypeBeingImported, matchingURIs, projectTypeSystem);
					if (matchingURI == null) {
						// Title matching is only tried when the incoming name is already in
						// dataNamesProjectSet.
						if (dataNamesProjectSet.contains(dataTypeBeingImported.getLongName())){
							matchingURI = migrationFindURIForMatchingName(dataTypeBeingImported, matchingURIs, projectTypeSystem);
						}
					}
					// If we don't have a matching URI yet, use the first one.
					if (matchingURI == null) {
						matchingURI = matchingURIs.get(0);
					}
					projectTypeUri = matchingURI;
				} else {
					projectTypeUri = matchingURIs.get(0);
				}
			}
			else{
				dataTypeBeingImported.setExistingResource(false);
			}
		}

		try {
			/**
			 * If there is no matching type on the server, we need to create a new type that corresponds to the incoming type.
			 * We need to update the mappings for this type to the values in the ReqIF File to the value on the server.
			 * 
			 * If there is a matching type or a match can be inferred, we need to updateMappingsForNewResource() to the type
			 * from the file to the existing value on the system.
			 */
			if (!dataTypeBeingImported.isExistingResource()) {
				// The same URL is passed to fixupLinks and importDataType as the about URL.
				String resourceUriToUpdate = "http://emptyAboutUrlWorkaround";
				
				AttributeType attType = null;
				if (isEnumerationDataType(dataTypeBeingImported)) {
					attType = preProcessEnumerationDataType(projectTypeSystem, null, dataTypeBeingImported, false);
				} else {
					attType = dataTypeBeingImported.toModel();
				}
				// sameAs must be set before the lookup below, because
				// findGenericTypeDefinitionBySameAs reads it back from attType.
				attType.setSameAs(sameAs);

				// Use this to ensure that the data type name is unique!
				importHelper.updateForUniqueName(dataTypeBeingImported, dataNamesProjectSet, sameAs,  projectTypeUri, importCommand.dataTypeStatus,
						((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_defaultNameForAnAttributeDateType);
				// The title is set after updateForUniqueName because that call may change the long
				// name to keep it unique.
				attType.setTitle(dataTypeBeingImported.getLongName());
				
				/*
				 * If we have a matching sameAs for the datatype, we want to create a shadow object, but not import it.
				 * 
				 * So, if we have a matching sameAs, set the dt's sameAs to null, so that it doesn't get created on the server side, and mapped
				 * during the import.

				 */
 
				String projectSameAs = projectTypeSystem.findGenericTypeDefinitionBySameAs(attType.getSameAs(), RRMType.AttributeType.getURI());
      // Falls back to types created earlier in this import, which are recorded under their sameAs
      // further down.
      if (projectSameAs == null) {
        projectSameAs = sameAsNonProjectTypeMap.get(sameAs);
      }
      // A type that already exists for this sameAs is still created, but without a sameAs. That
      // keeps it from being mapped to the existing definition a second time.
      if(projectSameAs != null) {
        if (sameAs != null){
          importCommand.addInfoStatus(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_177, new String[] {attType.getSameAs(),attType.getTitle()}),"Data Types", dataTypeBeingImported.getIdentifier(),null,null,importCommand.dataTypeStatus);
        }
        // we don't actually add this type to the server if we found an exact match from the opened project types
        attType.setSameAs(null);
      }
				
				
				
				Model jenaModel = attType.getModel();
				jenaModel = importCommand.fixupLinks("http://emptyAboutUrlWorkaround", jenaModel,new AttributeTypeFixer());
				String location = importDataType(jenaModel, importData.getProjectUri(), dataTypeBeingImported, "http://emptyAboutUrlWorkaround", resourceUriToUpdate,
						false, projectTypeSystem);
				if (location != null) {
          // Records the created location under sameAs so later data types with the same sameAs
          // find it through the fallback above. The key may be null.
          sameAsNonProjectTypeMap.put(sameAs, location);
					importData.incrementImportCount();
					importCommand.addOKStatus(
							RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_149,
							"Data Types", dataTypeBeingImported.getIdentifier(),
							dataTypeBeingImported.getLongName(), location, null,importCommand.dataTypeStatus);
				} else {
					// A type that was not created is removed from the total so the counts stay
					// consistent.
					importData.decrementTotalCount();
					importCommand.addInfoStatus(
							RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand3_1,
							"Artifact Types", dataTypeBeingImported.getIdentifier(),resourceUriToUpdate,null, dataTypeBeingImported.getLongName(),importCommand.dataTypeStatus);
				}

			} else {
				// The mapping is read before updateMappingsForNewResource and is then used to keep
				// the original string length.
				MappingValue mappedValueForID = importCommand.getMappedValueForIdentifier(dataTypeBeingImported.getIdentifier());

				importCommand.updateMappingsForNewResource(dataTypeBeingImported.getIdentifier(), projectTypeUri, null);

				if (dataTypeBeingImported instanceof DataTypeString) {
					mappedValueForID.setOriginalStringSize( ((DataTypeString)dataTypeBeingImported).getMaxLength());
				}

				importCommand.addInfoStatus(
						RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_150,
						"Data Types", dataTypeBeingImported.getIdentifier(), 
						projectTypeUri, sameAs, dataTypeBeingImported.getLongName(),importCommand.dataTypeStatus);
				// Reusing an existing type does not count as an import, so it leaves the total.
				importData.decrementTotalCount();
			}
			
		} catch (Exception e) {
			// Any failure is logged and reported as an error status for this data type, and the
			// import continues.
			logger.error(e.getMessage(), e);
			importCommand.addErrorStatus(
					RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_151,
					e, new String[] { "Type", "ReqIF Identifier" },
					new String[] { "Data Types", dataTypeBeingImported.getIdentifier() }, importCommand.dataTypeStatus);
		}
	} 
	
	
	
	
	/**
	 * Returns the first candidate whose project type has the same sameAs as the incoming type's
	 * metadata, or null. It uses the raw metadata sameAs, not the transformed value.
	 */
	private String migrationFindURIForMatchingSameAs(DataType dataTypeBeingImported, List<String> matchingURIs,
			IProjectTypeSystem projectTypeSystem) {
		for (String uri : matchingURIs) {
			String curr = projectTypeSystem.getType(uri).getSameAs();
			if (curr != null && dataTypeBeingImported.getExtendedMetadata() != null
					&& curr.equals(dataTypeBeingImported.getExtendedMetadata().getSameAs()))
				return uri;
		}
		return null;
	}

	/**
	 * Returns the first candidate whose project type title equals the incoming long name, or null.
	 */
	private String migrationFindURIForMatchingName(DataType dataTypeBeingImported, List<String> matchingURIs,
			IProjectTypeSystem projectTypeSystem) {
		for (String uri : matchingURIs) {
			String curr = projectTypeSystem.getType(uri).getTitle();
			if (curr != null && curr.equals(dataTypeBeingImported.getLongName()))
				return uri;
		}
		return null;
	}
	
	/**
	 * Enumeration items are handled only after all data types have been processed.
	 */
	@Override
	public void postProcess(IProjectTypeSystem projectTypeSystem){
		postProcessEnumerationItems(projectTypeSystem);
	}

}

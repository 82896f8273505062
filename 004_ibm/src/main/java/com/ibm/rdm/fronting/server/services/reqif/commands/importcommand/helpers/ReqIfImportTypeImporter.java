/*
 * Imports the data types, attribute definitions and spec object types of a ReqIF package into a
 * project type system, and provides the shared helpers that the import processors call back into.
 * The constructor picks either migration processors or standard ReqIF processors from the
 * configuration. It hands each processor this instance, the command, the shared import data and
 * one constant-maps object. importTypes runs three stages in a fixed order: data types, then
 * attribute definitions, then artifact types. It commits the command's recreation change set after
 * each stage and commits the outer change set at the end. The helpers cover several jobs:
 * comparing an incoming type with the stored one before sending an update, merging attribute
 * orderings, making names and RDF URIs unique, and mapping identifiers to well-known or aliased
 * resources.
 */
package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.reqif.AttrDefAliasEntry;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinitionAliasList;
import com.ibm.rdm.fronting.server.common.reqif.DataType;
import com.ibm.rdm.fronting.server.common.reqif.Identifiable;
import com.ibm.rdm.fronting.server.common.reqif.LinkType;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.reqif.commands.InvalidReqIFOperationAttempted;
import com.ibm.rdm.fronting.server.services.reqif.commands.ModelToReqIFXMLConverter;
import com.ibm.rdm.fronting.server.services.reqif.commands.ReqIfFailedException;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportConstantMaps;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.attrdefs.IAttributeDefinitionProcessor;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.attrdefs.MigrationAttributeDefinitionProcessor;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.attrdefs.ReqIfAttributeDefinitionProcessor;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.datatypes.IDataTypeProcessor;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.datatypes.MigrationDataTypeProcessor;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.datatypes.ReqIfDataTypeProcessor;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.spectypes.ISpecTypeProcessor;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.spectypes.MigrationSpecTypeProcessor;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.spectypes.ReqIfSpecTypeProcessor;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.reqif.utilities.ReqIFGeneralUtilities;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/**
 * The three processor fields are assigned once by determineImportStrategies during construction,
 * and no other code shown reassigns them.
 */
public class ReqIfImportTypeImporter implements IReqIfImportTypeImporter {
	private static final Log logger = LogFactory.getLog(ReqIfImportTypeImporter.class);
	
	private  ReqIfImportCommonData importData;
	private  ReqIfImportArtifactsCommand importCommand;
	private  IDataTypeProcessor dataTypeProcessor;
	private  IAttributeDefinitionProcessor attrDefProcessor;
	private ISpecTypeProcessor specTypeProcessor;
	
	/**
	 * A single instance is created per importer and passed to all three processors, so any state
	 * it holds is shared across the three stages.
	 */
	private final ReqIfImportConstantMaps reqIfConstantMaps;
	
	public ReqIfImportTypeImporter(ReqIfImportArtifactsCommand theCommand, ReqIfImportCommonData theData)
	{
		this.importCommand=theCommand;
		this.importData=theData;
		this.reqIfConstantMaps= new ReqIfImportConstantMaps();
		// The strategy is chosen here, from the configuration as it is at construction time. A
		// later change to the configuration does not switch processors.
		determineImportStrategies();
	}
	
	private void determineImportStrategies(){
		// A migration configuration selects the three Migration processors together. Otherwise the
		// three ReqIf processors are used, so the two kinds are never mixed.
		if(importData.getConfig().isMigrationConfiguration())
		{
			dataTypeProcessor=new MigrationDataTypeProcessor(importCommand, importData, this, reqIfConstantMaps);
			attrDefProcessor= new MigrationAttributeDefinitionProcessor(importCommand, importData, this, reqIfConstantMaps);
			specTypeProcessor = new MigrationSpecTypeProcessor(importCommand, importData, this, reqIfConstantMaps);
		}
		else{
			dataTypeProcessor= new ReqIfDataTypeProcessor(importCommand, importData, this, reqIfConstantMaps);
			attrDefProcessor= new ReqIfAttributeDefinitionProcessor(importCommand, importData, this, reqIfConstantMaps);
			specTypeProcessor = new ReqIfSpecTypeProcessor(importCommand, importData, this, reqIfConstantMaps);
			
		}
	}
	
	/**
	 * 
	 * @see com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.IReqIfImportTypeImporter#importTypes(com.ibm.rdm.fronting.server.services.uid.IAlternateIDService, com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem)
	 */
	@Override
	public void importTypes(IAlternateIDService alternateIDService,IProjectTypeSystem projectTypeSystem) throws ReqIfFailedException {
		
		// The change set is opened before any stage runs. It is committed at the end even when a
		// stage fails, so work committed by the stages that finished is kept.
		importCommand.createChangeSet();
		// The same data type collection is passed to every stage, so the attribute definition and
		// artifact type stages see the data types declared in the package.
		Collection<DataType> dataTypesInPackage=importData.getPackage().getDataTypes();
		
		
		try
		{
			dataTypeProcessor.importDataTypes(projectTypeSystem, dataTypesInPackage);
			// Committing the recreation auto change set after each stage means that a failure in a
			// later stage discards only that later stage's pending recreation changes.
			importCommand.commitRecreationAutoChangesetIfPresent();
			
			attrDefProcessor.importAttributeDefinitions(projectTypeSystem, dataTypesInPackage);
			importCommand.commitRecreationAutoChangesetIfPresent();
			
			importArtifactTypes(projectTypeSystem,dataTypesInPackage);
			importCommand.commitRecreationAutoChangesetIfPresent();
		}
		catch (Exception e)
		{
			// An exception from any stage skips the remaining stages and drops the pending
			// recreation change set. The error is recorded on the global status rather than
			// rethrown, and failure is reported through the severity check below.
			importCommand.discardRecreationAutoChangesetIfPresent();
			logger.error(e.getMessage(), e);
            importCommand.addErrorStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_15, e, null,  null, importCommand.getGlobalStatus());
		}
		
		importCommand.commitChangeSet();	
		
		 int statusSeverity =importCommand.getGlobalStatus().getSeverity();
		 // Worse than a warning
		 if(statusSeverity > 2)
		 {
			for (RDMStatus rdmStatus : importCommand
					.getGlobalStatus().getChildren())
			{
				// Before throwing, each top-level child status has its severity-4 children
				// removed. The global status itself is left as it is.
				rdmStatus.removeChildWithSeverity(4); // error
			}
			
			// The exception is thrown only after commitChangeSet, so whatever was committed stays
			// in the project even though the import reports failure.
			throw new ReqIfFailedException();
		 }
	}


	private void importArtifactTypes(IProjectTypeSystem projectTypeSystem,Collection<DataType> dataTypes) throws Exception
	{
		// Alias lists must first pick up URLs already mapped to one of their identifiers. Only
		// then can setMappingsForAliasedAttributeDefinitions map their remaining aliases to that
		// URL.
		populateExistingMappingsForAliasedAttributeDefinitions();
		setMappingsForAliasedAttributeDefinitions();
		
		specTypeProcessor.importSpecObjectTypes(projectTypeSystem);
		
		// This runs again after spec types are imported, so alias lists whose definition URI
		// became known during that stage also get their unmapped entries mapped. Entries mapped by
		// the first call are skipped through doesMappingExist.
		setMappingsForAliasedAttributeDefinitions();
	}
	
	/**
	 * For each alias list, the first alias entry whose identifier already has a URL supplies the
	 * list's attribute definition URI. The break ignores URLs of later entries. A list with no
	 * mapped entry keeps whatever URI it had.
	 */
	public void populateExistingMappingsForAliasedAttributeDefinitions() {
		List<AttributeDefinitionAliasList> attrDefLists = importData.getPackage().getAttributeDefinitionAliasLists();
		for (AttributeDefinitionAliasList list : attrDefLists) {
			for(AttrDefAliasEntry aliasEntry:list.getAttributeDefinitionAliases()) {
				String existingUrl = importCommand.getUrlForIdentifier(aliasEntry.getIdentifier());
				if (existingUrl!=null) {
					list.setAttributeDefinitionUri(existingUrl);
					break;
				}
			}
		}
	}
	
	/**
	 * Gives every still-unmapped alias entry the URI shared by its list, paired with the URL of
	 * the entry's type identifier. That type URL is null when the type identifier is not mapped
	 * yet. Lists whose URI is still null are left for a later call.
	 */
	public void setMappingsForAliasedAttributeDefinitions() {
		List<AttributeDefinitionAliasList> attrDefLists = importData.getPackage().getAttributeDefinitionAliasLists();
		for (AttributeDefinitionAliasList list : attrDefLists) {
			for(AttrDefAliasEntry aliasEntry:list.getAttributeDefinitionAliases()) {
				if (!aliasEntry.doesMappingExist()) {
					String attributeDefinitionUri = list.getAttributeDefinitionUri();
					if (attributeDefinitionUri!=null) {
						String typeUrl = importCommand.getUrlForIdentifier(aliasEntry.getTypeIdentifier());
						importCommand.updateMappingsForNewResource(aliasEntry.getIdentifier(), attributeDefinitionUri, typeUrl);
					}
				}
			}
		}
	}
	

	/**
	 * Collects the titles of every project type with the given RDF type. Types that cannot be
	 * loaded or have no title are skipped, and duplicate titles collapse into one set entry.
	 */
	public HashSet<String> getProjectTypeNamesAsSet(IProjectTypeSystem projectTypeSystem,String typeToFind){
		HashSet<String> dataNamesProjectSet=new HashSet<String>();
		List<String> typeUrls=projectTypeSystem.getTypesFeed().getTypeUrlsForRdfType(typeToFind);
		for(String typeUrl:typeUrls)
		{
			BaseType type=projectTypeSystem.getType(typeUrl);
			if(type!=null && type.getTitle()!=null)
				dataNamesProjectSet.add(type.getTitle());
		}
		
		return dataNamesProjectSet;
	}
	
	public List<BaseType> getProjectTypesByNameMatching(IProjectTypeSystem projectTypeSystem,String rdfTypeUri,String name){
		// A name found in commonForeignAttributeNamesMap is replaced by its mapped value before
		// matching. Other names are matched as given.
		String trimmedName=ModelToReqIFXMLConverter.commonForeignAttributeNamesMap.get(name);
		if (trimmedName != null) {
			name = trimmedName;
		}

        List<BaseType> dataTypesProjectList=new ArrayList<BaseType>();

        // Pattern.quote makes any regex characters in the name literal. The optional group accepts
        // one whitespace character followed by digits, and matching ignores case. For example,
        // "Priority" matches "priority" and "Priority 2" but not "Priority2" or "Priority X".
        List<String> typeUris = projectTypeSystem.findTypeUrisByTitleAndRdfType(Pattern.quote(name) + "(\\s\\d+)?", rdfTypeUri, true /*is a regex*/, true /* case insensitive */);
        for (String typeUri : typeUris) {
            dataTypesProjectList.add(projectTypeSystem.getType(typeUri));
        }
			
		return dataTypesProjectList;
	}
	

	// Blank out creation and modification metadata so it does not affect comparisons
	private void clearUnsetJenaProperties(BaseType type)
	{
		if (type != null)
		{
			type.setCreated("");
			type.setCreatedBy("");
			type.setModified("");
			type.setModifiedBy("");
		}
	}
	

	/**
	 * Decides whether an existing attribute definition should be updated from the incoming model.
	 * It returns either a skip reason or the incoming definition adjusted to carry over the stored
	 * values that must not change. When there is no stored type, or the model contains no
	 * attribute definition, the result wraps a null definition.
	 */
	public AttributeUpdateCheck checkIfShouldUpdateAttDef(String resourceUri
															,IProjectTypeSystem projectTypeSystem
															,Model jenaModel
															) 	throws Exception
	{
		BaseType existingType = projectTypeSystem.getType(resourceUri);
		clearUnsetJenaProperties(existingType);
		AttributeDefinition newType = null;
		if (existingType != null)
		{
			ResIterator resIterator = jenaModel.listResourcesWithProperty(RDF.type, RRMType.AttributeDefinition);
			if (resIterator.hasNext())
			{
				if (!importData.getConfig().getAllowAttributeDefinitionUpdate())
				{
					return new AttributeUpdateCheck(AttributeUpdateCheck.ReasonToSkip.ATTRDEF_UPDATE_DISABLED);
				}
				else
				{
					// Only the first attribute definition resource in the model is read. Any
					// others are ignored.
					newType = AttributeDefinition.deserialize(resIterator.next());
					AttributeDefinition currentAttrDef = (AttributeDefinition) existingType;

					// Record attribute definitions changed from multi-valued to single-valued
					if(!newType.isMultiValued() && currentAttrDef.isMultiValued()) {
						// The multi-valued to single-valued change is recorded before the
						// workflow, system attribute and data type checks. It is recorded even if
						// one of those checks then skips the update.
						importData.addToAttrDefsMultiToSingleValued(resourceUri);
					}
					
					if (currentAttrDef.isWorkflow())
					{
						return new AttributeUpdateCheck(AttributeUpdateCheck.ReasonToSkip.IS_WORKFLOW_ATTRIBUTE);
					}
					// If the RDF sameAs URI is a predefined attribute then we should prevent this update
					RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = RRMType.WellKnownAttributeDefinition.findWellKnownAttributeDefinition(currentAttrDef.getSameAs());
					if(wellKnownAttributeDefinition != null) {
						return new AttributeUpdateCheck(AttributeUpdateCheck.ReasonToSkip.MATCHES_SYSTEM_ATTRIBUTE);
					}
					
					// Check that the range types (data types) match.
					if (!currentAttrDef.getRange().endsWith(newType.getRange()))
					{
						return new AttributeUpdateCheck(AttributeUpdateCheck.ReasonToSkip.HAS_DIFFERENT_DATA_TYPE);					
					}
					
					// URL, action id and range are copied from the stored definition, so the
					// equality checks below compare content and not identity fields.
					newType.setUrl(resourceUri);
					newType.setActionId(currentAttrDef.getActionId());
					newType.setRange(currentAttrDef.getRange());
					AttributeType attributeType = projectTypeSystem.getAttributeType(newType.getRange());
					// Multiplicity is taken from the stored definition only for non-enumeration
					// ranges. For an enumeration, or a range the type system cannot resolve, the
					// incoming multiplicity is kept.
					if (attributeType!=null && !attributeType.isEnumeration())
					{
						newType.setMultiValued(currentAttrDef.isMultiValued());
					}
					if (importData.preserveRDFURIs())
					{
						newType.setSameAs(currentAttrDef.getSameAs());
					}

                    // Keep the existing matching property if none is given
                   if (newType.getMatchingProperty() == null)
                	   newType.setMatchingProperty(currentAttrDef.getMatchingProperty());

					// Normalize line breaks in the existing description before comparing
					String desc = currentAttrDef.getDescription(); 
					// This normalization changes the stored definition's own description. The
					// incoming description is not changed, so an incoming newline still counts as
					// a difference.
					desc = desc.replaceAll("\n", " ");
					currentAttrDef.setDescription(desc);

					// Keep default values
					newType.setDefaultValues(currentAttrDef.getDefaultValues());
					
					// The two outcomes give different skip reasons. Both mean no update is sent.
					if (currentAttrDef.equals(newType))
						return new AttributeUpdateCheck(AttributeUpdateCheck.ReasonToSkip.MATCHES_EXISTING_ATTRIBUTE);								
					if(currentAttrDef.equalsAllButDefaultValues(newType)) {
						return new AttributeUpdateCheck(AttributeUpdateCheck.ReasonToSkip.MATCHES_EXISTING_ATTRIBUTE_EXCEPT_DEFAULTS);								
					}
				}
			}
		}

		// Reached when there is nothing stored to compare against, or when the adjusted definition
		// differs from the stored one and should be sent.
		return new AttributeUpdateCheck(newType);
	}
	

	/**
	 * Sends the model to the Types service as an import or an update. An RRSException is recorded
	 * on the spec object type status with the identifier and service name, and the method then
	 * returns null instead of a location. Other exceptions propagate to the caller.
	 */
	public String updateType(String identifier, String resourceUri,
			Model jenaModel, boolean isUpdate) throws Exception {
		String location = null;
		try {
			location = importCommand.importResources(RRCConstants.Service.Types, importData.getProjectUri(), identifier, resourceUri, jenaModel, null, importCommand.specObjectTypeStatus, isUpdate, false, null, null);
		} catch (RRSException e) {						
			String errorMsg=e.getErrorCodeAndLocalizedMessage();
			importCommand.addErrorStatus(e,
					NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_184,new String[]{identifier,RRCConstants.Service.Types.getFrontingName()+"; "+ errorMsg}),null,
					identifier, resourceUri, null, null,
					importCommand.specObjectTypeStatus);						
		}
		
		return location;
	}
	

	/**
	 * Returns null when the update is skipped or nothing changed. Otherwise it returns the
	 * location from updateType. Attribute definitions are checked through
	 * checkIfShouldUpdateAttDef, and object types and data types are compared here.
	 */
	public String updateTypeIfChanged(Resource type, String identifier,
			String resourceUri, IProjectTypeSystem projectTypeSystem,
			Model jenaModel, boolean isUpdate) throws Exception {

		// Check for attribute definitions match based on type and data type
		if (RRMType.AttributeDefinition.equals(type)) {
			AttributeUpdateCheck check = checkIfShouldUpdateAttDef(resourceUri,
					projectTypeSystem, jenaModel);
			if (!check.shouldAttemptUpdate()) {
				return null;
			}
			// The adjusted definition is sent instead of the incoming model.
			Model updatedModel = check.getUpdatedTypeAsModel();
			// When the check carries no adjusted model, the incoming model is sent unchanged.
			if (updatedModel != null) {
				jenaModel = updatedModel;
			}
		} else {
			BaseType existingType = projectTypeSystem.getType(resourceUri);
			ResIterator resIterator = jenaModel.listResourcesWithProperty(
					RDF.type, type);

			// If the model has no resource of the given type, nothing is compared and the incoming
			// model is sent as is.
			if (resIterator.hasNext()) {
				// For a type not yet in the project, only object types are adjusted. Other new
				// types are sent with their incoming model.
				if (existingType == null) {
					// Sets the default mapping to RRM ontology
					if (RRMType.ObjectType.equals(type)) {
						ObjectType newType = ObjectType.deserialize(resIterator
								.next());

						if (RepositoryVersion.is06Aware()) {
							// When the repository is version-aware, the namespace prefix is added
							// unless the format already contains it anywhere. This keeps a format
							// that is already prefixed from being prefixed twice.
							if (!newType.getDefaultFormat().contains("http://galbenia.net/ns/rm#")) {
								newType.setDefaultFormat("http://galbenia.net/ns/rm#"+newType.getDefaultFormat());
							}
						}

						// Adjust attribute ordering for the new type
						setAttributeOrderingForNewType(projectTypeSystem,
								newType);
						// The model is rebuilt from the adjusted object, so the prefix and
						// ordering changes are what gets sent.
						jenaModel = newType.getModel();
					}

				} else {
                    // Blank out creation and modification metadata so it does not affect comparisons
                    clearUnsetJenaProperties(existingType);

                    // Normalize line breaks in the existing description before comparing
					String desc = existingType.getDescription(); 
					// The same newline normalization as for attribute definitions, applied here to
					// the stored type before the equality checks.
					desc = desc.replaceAll("\n", " ");
					existingType.setDescription(desc);
                    
                    if (RRMType.ObjectType.equals(type)) {
                        // Skip if artifact type updates are not allowed
                        if (importData.getConfig().getAllowArtifactTypeUpdate()) {
                            // Workflow attribute, preferred module content, URL, action id and,
                            // optionally, sameAs are copied from the stored type so that the
                            // import cannot reset them.
                            ObjectType newType = ObjectType.deserialize(resIterator.next());
                            ObjectType existingObjectType=(ObjectType) existingType;

                            if (existingObjectType.getHasWorkflowAttribute() != null) {
                                newType.setHasWorkflowAttribute(existingObjectType.getHasWorkflowAttribute());
                            }
                            //preserve preferredModuleContent
                            if (existingObjectType.getPreferredModuleContent() != null) {
                                newType.setPreferredModuleContent(existingObjectType.getPreferredModuleContent());
                            }
                            newType.setUrl(resourceUri);
                            newType.setActionId(existingObjectType.getActionId());
                            if (importData.preserveRDFURIs()) {
                            	newType.setSameAs(existingObjectType.getSameAs());
                            }
                            
                            // Preserve hasAttributes not present in the incoming update
                            List<String> existingAttrUris = existingObjectType.getHasAttributes(); 							
                            List<String> attrUris = newType.getHasAttributes();
                            for (String uri : existingAttrUris) {
                                if (!attrUris.contains(uri))
                                    newType.addHasAttributes(uri);
                            }
                            
                            // Adjust attribute ordering for update
                            setAttributeOrderingForUpdatedType(projectTypeSystem,
                                    newType, existingObjectType);
							jenaModel = newType.getModel();
							// Take into consideration existing preferredModuleContent
                            if (newType.equalsAllButPreferredContent(existingType,!importData.getPackage()
                                    .getDefinitionIdentifierFound()))
                                return null;
                        }
                        else {
                            // Artifact type updates are disabled, so an existing object type is
                            // never changed by the import.
                            return null;
                        }
                    }
                    // Data types
                    else if (RRMType.AttributeType.equals(type)) {
                        // Skip if data type updates are not allowed
                    	if (importData.getConfig().getAllowDataTypeUpdate()) {
                    		// URL and, optionally, sameAs come from the stored data type. Only a
                    		// real difference in content leads to an update.
                    		AttributeType newType = AttributeType.deserialize(resIterator.next());
                            newType.setUrl(resourceUri);
                            if (importData.preserveRDFURIs()) {
                                newType.setSameAs(existingType.getSameAs());
                            }						
                            if (existingType.equals(newType))
                                return null;
                        }
                        else {
                            return null;
                        }
                    }
				}
			}
		}

		// Also reached for existing types that are neither object types nor data types. Those are
		// sent with the incoming model and are not compared.
		return updateType(identifier, resourceUri, jenaModel, isUpdate);
	}
	

	/**
	 * For example, with ordering [x,a] and attributes [a,b,c], where c is well-known: filtering
	 * leaves [a], and then b is appended, giving [a,b].
	 */
	private static void setAttributeOrderingForNewType(IProjectTypeSystem projectTypeSystem, ObjectType type) {
		// Keep only ordering entries that are attributes of the type, then append the rest.
		List<String> orderedAttributes = type.getAttributeOrderingAsList();
		removeAllItemsNotInList(orderedAttributes, type.getHasAttributes());
		addMissingAttributes(projectTypeSystem, type, orderedAttributes);
		// Save the new attribute ordering
		type.setAttributeOrdering(orderedAttributes);
	}
	

	/**
	 * The stored ordering is the base. The incoming ordering is first reduced to the new type's
	 * attributes and then merged in, and any attribute still unordered is appended by title.
	 */
	private static void setAttributeOrderingForUpdatedType(IProjectTypeSystem projectTypeSystem, ObjectType type,ObjectType existingType) {
		// Start from the existing type's attribute ordering.
		List<String> orderedAttributes = existingType.getAttributeOrderingAsList();
		List<String> newOrderedAttributes = type.getAttributeOrderingAsList();
		// Ensure that the updating type has valid attribute ordering
		removeAllItemsNotInList(newOrderedAttributes, type.getHasAttributes());
		orderedAttributes = mergeOrderedAttributes(orderedAttributes, newOrderedAttributes);
		addMissingAttributes(projectTypeSystem, type, orderedAttributes);
		// Save the new attribute ordering
		type.setAttributeOrdering(orderedAttributes);
	} 

	/**
	 * Removes entries in place through the iterator. Each check is a linear contains, and
	 * duplicates in removeFrom are kept if they are present in list.
	 */
	private static void removeAllItemsNotInList(List<String> removeFrom, List<String> list) {
		ListIterator<String> i = removeFrom.listIterator();
		while (i.hasNext()) {
			String attr = i.next();
			if (!list.contains(attr))
				i.remove();
		}
	}


    /**
     * Well-known attributes are never appended here, but any already in the ordering stay where
     * they are.
     */
    private static void addMissingAttributes(IProjectTypeSystem projectTypeSystem, ObjectType type, List<String> orderedAttributes) {
        List<String> missingAttributes = getNotWellKnownAttrs(projectTypeSystem, type);    							// fetch available attributes
        missingAttributes.removeAll(orderedAttributes);                                                                // Remove those already sorted
        List<String> sortedAttributesToAdd = sortAttributesByName(projectTypeSystem, missingAttributes);       // We now sort them
        orderedAttributes.addAll(sortedAttributesToAdd);                                                                // Add them at the end of the ordered list
    }

	/**
	 * Attributes the type system has no definition for are left out of the result, so they are not
	 * added to the ordering. The map also collapses duplicate URIs.
	 */
	private static List<String> sortAttributesByName(IProjectTypeSystem projectTypeSystem, List<String> attrUris) {
	    Map<String,String> urisAndNames = new HashMap<String,String>();
	    
	    for (String uri : attrUris) {
	        AttributeDefinition attributeDefinition = projectTypeSystem.getAttributeDefinition(uri); 			        
	        if (attributeDefinition!=null) {
	            String name = attributeDefinition.getTitle();
	            urisAndNames.put(uri, name);
	        }
	    }
	    
        List<String> sortedList = getKeysSortedByValue(urisAndNames);
	    
	    return sortedList;
	}
    
	/**
	 * String.compareTo is case-sensitive, so "Zeta" sorts before "alpha". Entries come from a
	 * HashMap, so attributes with equal titles end up in an unspecified relative order.
	 */
	private static List<String> getKeysSortedByValue(Map<String, String> unsortedMap) {
		List<Map.Entry<String, String>> list = new LinkedList<Map.Entry<String, String>>(unsortedMap.entrySet());
	
		// Sorting the list based on values
		Collections.sort(list, new Comparator<Map.Entry<String, String>>(){
			@Override
			public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
				return o1.getValue().compareTo(o2.getValue());
			}});
	
		List<String> sortedList = new ArrayList<String>();
		for (Map.Entry<String, String> entry : list){
			sortedList.add(entry.getKey());
		}
	
		return sortedList;
	}
    
    /**
     * Merge two lists of attribute orderings. The process will follow the ordering from the current list
     * and insert attributes found in the incoming list before them.
     * 
     * @param currentList List of attribute ordering that has been set
     * @param incomingList List of attribute ordering that has come from an external application
     * @return Merged list
     */
    public static List<String> mergeOrderedAttributes(List<String> currentList, List<String> incomingList) {
        // For example, current [a,b] and incoming [x,b,y]. a is not in incoming, so it is added
        // alone. b is found at index 1, at or after the cursor at 0, so x is copied and then b,
        // which leaves the cursor at y. The tail loop adds y, and the result is [a,x,b,y].
        List<String> newList = new ArrayList<String>();

        ListIterator<String> current = currentList.listIterator();
        ListIterator<String> incoming = incomingList.listIterator();
        // Go through the existing list
        while (current.hasNext()) {
            String attr = current.next();
            // Skip over duplicates
            if (newList.contains(attr))
                continue;

            // An attribute that is absent from incoming has index -1, and one the cursor has
            // already passed has a smaller index. Either way no incoming items are copied and the
            // attribute is simply appended.
            int positionOfIncomingIterator = incoming.nextIndex();
            int attrPosition = incomingList.indexOf(attr);
            // Add items from the incoming list to the new list
            // but only if the attr is not found before the incoming position
            if (attrPosition >= positionOfIncomingIterator) {
                while (incoming.hasNext()) {
                    // The matching incoming item is consumed without being added, because attr
                    // itself is added just below. This stops it from appearing twice.
                    String incomingAttr = incoming.next();
                    if (incomingAttr.equals(attr))
                        break;
                    newList.add(incomingAttr);
                }
            }
            newList.add(attr);
        }
        // Add the later parts of the incoming list
        while (incoming.hasNext()) {
            newList.add(incoming.next());
        }
        return newList;
    }

	/**
	 * Returns the existing type's title if it is the current name followed by a system rename suffix
	 * @param currentName the name of the type to check
	 * @param typeUrl the url of the existing type
	 */
	public String getExistingRenamedName(IProjectTypeSystem projectTypeSystem, String currentName, String typeUrl) {
		String existingTitle = getExistingName(projectTypeSystem, typeUrl);
		if (Strings.isNullOrEmpty(existingTitle)) {
			return null;
		}
		
		// The title is split at its last space, so "A B 3" is checked as "A B" with suffix "3". A
		// title without a space never counts as renamed.
		int lastIndexOf = existingTitle.lastIndexOf(' ');
		if (lastIndexOf > -1) {
			String trimmedTitle = existingTitle.substring(0, lastIndexOf);
			if (trimmedTitle.equals(currentName)) {
				String suffix = existingTitle.substring(lastIndexOf + 1);
				// Returns the full existing title, for example "Status 2" for the current name
				// "Status", but only if isSystemRenameSuffix accepts "2".
				if (ReqIfImportUtilities.isSystemRenameSuffix(suffix)) {
					return existingTitle;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns null when the type cannot be loaded or has no title.
	 */
	public String getExistingName(IProjectTypeSystem projectTypeSystem, String typeUrl) {
		String title = null;
		BaseType typeResource = projectTypeSystem.getType(typeUrl);
		if (typeResource!=null) {
			title = typeResource.getTitle(); 
		}
		return title;
	}
	
	/**
	 * When the sameAs is already among rdfURIs, it is replaced by the unique URI that
	 * getUniqueRDFURI returns, and an info status records the change. rdfURIs is not updated with
	 * the new URI here.
	 */
	public void validatedUniqueRDFUriOnType(Identifiable identifiable,
			String statusType, List<String> rdfURIs, RDMStatus statusToUpdate) {
		try {
			String existingSameAs = identifiable.getSameAs();
			if (existingSameAs != null && rdfURIs.contains(existingSameAs)) {
				Optional<String> updatedURI = ReqIFGeneralUtilities.getUniqueRDFURI(existingSameAs, rdfURIs);
				if (updatedURI.isPresent()) {
					importCommand.addInfoStatus(
							NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_177,
									 	new String[] { existingSameAs,identifiable.getLongName()}), statusType, identifiable.getIdentifier(),
							null, null, statusToUpdate);

					identifiable.setSameAs(updatedURI.get());
				}
			}
		} catch (Exception ex) {
			logger.error(String.format("Error updating sameAs for [%s]", identifiable.getIdentifier()), ex);
		}
	}
	
	/**
	 * Gives the definition a name not yet in attNamesSet and then adds the final name to the set,
	 * so later calls see it as taken. An empty name is first replaced by defaultName, if one is
	 * given. A null name with no default does nothing and adds nothing.
	 */
	public void updateForUniqueName(Identifiable attDef,
			HashSet<String> attNamesSet, String sameAs, String systemTypeUri,
			RDMStatus statusToUpdate, String defaultName) {
		boolean wasEmptyName=false;

		boolean isMigration = this.importData.getConfig().isMigrationConfiguration();

		if ((attDef.getLongName() == null || attDef.getLongName().length() == 0) && defaultName != null) {			
			attDef.setLongName(defaultName);
			wasEmptyName=true;
		}

		String uniqueName = null;
		if (attDef.getLongName() != null) {
			if (attNamesSet.contains(attDef.getLongName()) || wasEmptyName) {

				// An empty name whose default is still free takes the default as it is. A taken
				// name is made unique, by the command in migration mode or by
				// ReqIFGeneralUtilities otherwise.
				if (wasEmptyName && !attNamesSet.contains(attDef.getLongName())) {
					uniqueName = defaultName;
				} else if (isMigration) {
					uniqueName = this.importCommand.getUniqueNameForMigration(attDef.getLongName(), attNamesSet);
				} else {
					uniqueName = ReqIFGeneralUtilities.getUniqueName(attDef.getLongName(), attNamesSet);
				}

				// The status message differs for the two cases: a default name that was assigned,
				// or a rename away from a name that was taken.
				if (wasEmptyName) {
					importCommand.addInfoStatus(
						NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_typeNotFound, new String[]{uniqueName}),"Attribute Definitions",
						attDef.getIdentifier(), systemTypeUri, sameAs, statusToUpdate);
				} else {
					importCommand.addInfoStatus(
							NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_175,
									 	new String[] { attDef.getLongName(),uniqueName}), "Attribute Definitions", attDef.getIdentifier(),
							systemTypeUri, sameAs, statusToUpdate);
                }

				if (!isMigration) {

					String updatedDescription = attDef.getDescription();
					if (updatedDescription == null) {
						updatedDescription = "";
					}
					// A space is inserted only when a description already exists, so an empty
					// description becomes just the appended message.
					if (updatedDescription.length() > 0) {
						updatedDescription = updatedDescription + " ";
					}
					updatedDescription = updatedDescription + RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_179;
					attDef.setDescription(updatedDescription);
				}

				// In the empty-name case where the default was free, this sets the same default
				// again. In the other cases it applies the new unique name.
				attDef.setLongName(uniqueName);
			}

			// The name is recorded in every case where a long name exists, including names that
			// needed no change.
			if (uniqueName != null) {
				attNamesSet.add(uniqueName);
			} else {
				attNamesSet.add(attDef.getLongName());
			}
		}
	}
	
	public String updateMappingForWellKnownResources(IProjectTypeSystem projectTypeSystem, String sameAs, String identifier, boolean isDataType, boolean isAttributeDef) throws IOException, InvalidReqIFOperationAttempted {
		// A null valueType skips the value type check in validateTypeResource.
		return updateMappingForWellKnownResources(projectTypeSystem, sameAs, identifier, isDataType, isAttributeDef, null);
	}
	
	/**
	 * With a sameAs, the resource it resolves to is validated and the identifier is mapped to it.
	 * Without one, no mapping is changed: the URL already mapped to the identifier is returned
	 * only if it points to a well-known attribute definition or data type. Otherwise the result is
	 * null.
	 */
	public String updateMappingForWellKnownResources(IProjectTypeSystem projectTypeSystem, String sameAs, String identifier, boolean isDataType, boolean isAttributeDef,  String valueType) throws IOException, InvalidReqIFOperationAttempted {
		String resourceUrl = null;
		if (sameAs != null && sameAs.length() > 0)
		{
			resourceUrl = ReqIFGeneralUtilities.getTypeResourceURIFromSameAs(projectTypeSystem, sameAs, isDataType, isAttributeDef);
			if (resourceUrl != null) {
				// Ensure that the mapped resource has the same data type if resource is a custom attribute type 
				// and that attribute value type matches the resource value type
				validateTypeResource(projectTypeSystem, resourceUrl, sameAs, valueType);			
				
				// Update the identifier mappings with the mapped url
				importCommand.updateMappingsForNewResource(identifier, resourceUrl, null);
			}
		}
		else
		{
			String urlForIdentifier = this.importCommand.getUrlForIdentifier(identifier);
			boolean isWellKnown = false;
			if (urlForIdentifier != null)
			{
				// isAttributeDef is checked first. When both flags are false, the mapped URL is
				// never returned.
				if (isAttributeDef) {
					isWellKnown = isWellKnownAttributeDefinition(projectTypeSystem, urlForIdentifier, identifier);
				} else if (isDataType) {
						RRMType.WellKnownAttributeType wellKnownAttributeType = null;
						try
						{
							AttributeType attributeType = projectTypeSystem.getAttributeType(urlForIdentifier);
							if (attributeType != null) {
								wellKnownAttributeType = projectTypeSystem.getWellKnownAttributeType(attributeType);
							} else {
								logger.warn("Attribute type not found in Type system - ID: " + identifier + "      mapped url: " + urlForIdentifier);
							}
						}
						catch (Exception e)
						{
							logger.error(e.getMessage(), e);
						}
						// A lookup failure, or a type missing from the type system, leaves this
						// null, so the type counts as not well-known.
						isWellKnown = wellKnownAttributeType != null;
				}

				if (isWellKnown)
				{
					resourceUrl = urlForIdentifier;
				}
			}
		}

		return resourceUrl;
	}

	/**
	 * Only custom resources with a known value type are checked. The existing type's value type
	 * must end with valueType. A resource that the type system cannot resolve passes without a
	 * check.
	 */
	private void validateTypeResource(IProjectTypeSystem projectTypeSystem, String resourceUrl, String sameAs, String valueType) throws InvalidReqIFOperationAttempted {
		if ((RRMType.WellKnownAttributeType.findWellKnownAttributeType(resourceUrl) == null) && (valueType != null)) {
			// As the resource type is already present, get the datatype of the existing custom type 
			AttributeType projectAttributeType = projectTypeSystem.getAttributeType(resourceUrl);
			if (projectAttributeType != null && !projectAttributeType.getValueType().endsWith(valueType)) {
				// data type used is not same as the value type parsed. So can't import.
				throw new InvalidReqIFOperationAttempted(
						NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_153, sameAs, projectAttributeType.getValueType()));
			}
		}
	}

    /**
     * Works on a copy of hasAttributes, so the type's own list is not changed by the removals.
     */
    private static List<String> getNotWellKnownAttrs(IProjectTypeSystem projectTypeSystem, ObjectType type) {
        List<String> attributes = new ArrayList<String>(type.getHasAttributes());
        Iterator<String> i = attributes.iterator();
        while (i.hasNext()) {
            String uri = i.next();
            if (isWellKnownAttributeDefinition(projectTypeSystem, uri))
                i.remove();
        }
        return attributes;
    }

	private static boolean isWellKnownAttributeDefinition(IProjectTypeSystem projectTypeSystem, String url) {
		return isWellKnownAttributeDefinition(projectTypeSystem, url, null);
	}
    
    /**
     * A missing definition or any exception counts as not well-known. The identifier only changes
     * the warning text.
     */
    private static boolean isWellKnownAttributeDefinition(IProjectTypeSystem projectTypeSystem, String url, String identifier) {
    	RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = null;
    	
    	try {
            AttributeDefinition attributeDefinition = projectTypeSystem.getAttributeDefinition(url);
            if (attributeDefinition != null) {
            	wellKnownAttributeDefinition = projectTypeSystem.getWellKnownAttributeDefinition(attributeDefinition);
            } else {
                if (identifier == null)
                	logger.warn("Attribute definition not found in Type system - URL: " + url);
                else
                	logger.warn("Attribute definition not found in Type system - ID: " + identifier + "      mapped url: " + url);
            }
        }
        catch (Exception e) {
        	logger.error(e.getMessage(), e);
        }
    	
    	return wellKnownAttributeDefinition != null ? true : false;
    }

    
    /**
     * Sets both link labels to the new link name if the link was renamed and
     * both labels still equal the old name.
     * @param linkType
     * @param linkNameBeforeUpdate
     */
	
	public void updateLabelsIfRenamed(LinkType linkType, String linkNameBeforeUpdate)
	{
		if(!linkNameBeforeUpdate.equals(linkType.getLongName()) && linkType.getExtendedMetadata() != null)
		{
			String subjectToObjectLabel = linkType.getExtendedMetadata().getSubjectToObjectLabel();
			String objectToSubjectLabel = linkType.getExtendedMetadata().getObjectToSubjectLabel();
			
			if (subjectToObjectLabel != null && objectToSubjectLabel != null && subjectToObjectLabel.equals(objectToSubjectLabel) && 
					subjectToObjectLabel.equals(linkNameBeforeUpdate))
			{
				linkType.getExtendedMetadata().setSubjectToObjectLabel(linkType.getLongName());
				linkType.getExtendedMetadata().setObjectToSubjectLabel(linkType.getLongName());
			}
		}
	}
	

	/**
	 * Only the data type processor receives a post-processing call. The attribute definition and
	 * spec type processors are not called here.
	 */
	@Override
	public void postProcessTypes(IProjectTypeSystem projectTypeSystem)
	{
		dataTypeProcessor.postProcess(projectTypeSystem);
	}
	

}

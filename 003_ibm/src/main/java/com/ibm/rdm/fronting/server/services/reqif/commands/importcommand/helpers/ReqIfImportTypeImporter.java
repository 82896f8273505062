package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;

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
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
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
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class ReqIfImportTypeImporter implements IReqIfImportTypeImporter {
    private static final Log logger = LogFactory.getLog(ReqIfImportTypeImporter.class);
    private ReqIfImportCommonData importData;
    private ReqIfImportArtifactsCommand importCommand;
    private IDataTypeProcessor dataTypeProcessor;
    private IAttributeDefinitionProcessor attrDefProcessor;
    private ISpecTypeProcessor specTypeProcessor;
    private final ReqIfImportConstantMaps reqIfConstantMaps;

    /**
     * Constructor
     * @param theCommand
     * @param theData
     */
    public ReqIfImportTypeImporter(ReqIfImportArtifactsCommand theCommand, ReqIfImportCommonData theData) {
        this.importCommand = theCommand;
        this.importData = theData;
        
        // Define reqIF constants needed for Import Processing
        this.reqIfConstantMaps = new ReqIfImportConstantMaps();
        
        this.determineImportStrategies();
    }
    
    /**
     * This method determines the import strategies for importing different resources based on whether this import is a migration
     * Strategies are used for determining the proper ReqIF Type to RDM Type mapping
     */
    private void determineImportStrategies() {
        if (importData.getConfig().isMigrationConfiguration()) {
            this.dataTypeProcessor = new MigrationDataTypeProcessor(importCommand, importData, this, reqIfConstantMaps);
            this.attrDefProcessor = new MigrationAttributeDefinitionProcessor(importCommand, importData, this, reqIfConstantMaps);
            this.specTypeProcessor = new MigrationSpecTypeProcessor(importCommand, importData, this, reqIfConstantMaps);
        }
        else {
            this.dataTypeProcessor = new ReqIfDataTypeProcessor(importCommand, importData, this, reqIfConstantMaps);
            this.attrDefProcessor = new ReqIfAttributeDefinitionProcessor(importCommand, importData, this, reqIfConstantMaps);
            this.specTypeProcessor = new ReqIfSpecTypeProcessor(importCommand, importData, this, reqIfConstantMaps);
        }
    }
    
    public void importTypes(IAlternateIDService alternateIDService, IProjectTypeSystem projectTypeSystem) throws ReqIfFailedException {
        // The change set is always committed, even when type import throws, because the exception
        // is caught and recorded as an error status below.
        importCommand.createChangeSet();
        
        try {
            this.importTypes(projectTypeSystem);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            importCommand.addErrorStatus(
                ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_15,
                    e, null, null, importCommand.getGlobalStatus()
            );
        }
        
        importCommand.commitChangeSet();
        
        // The failure is decided from the global status, not from an exception, so errors that
        // processors only record as statuses also abort the import here.
        if (importCommand.getGlobalStatus().isGood() == false) {
            RDMStatus[] children = importCommand.getGlobalStatus().getChildren();
            for (RDMStatus rdmStatus : children) {
                // Remove child statuses with severity 4 before failing
                rdmStatus.removeChildWithSeverity(4);
            }

            // Thrown only after the change set has been committed, so types imported before the
            // failure stay in place.
            throw new ReqIfFailedException();
        }
    }

    private void importTypes(IProjectTypeSystem projectTypeSystem) throws Exception {
        // Import the REQIF DataTypes, AttributeDefinitions and SpecObjectTypes into the RDM Data Model
        Collection<DataType> ccNavDataTypes = importData.getPackage().getDataTypes();
        // Shared across both steps: the data type processor fills it in and the attribute
        // definition processor reads it, so it must be created before either call and passed to
        // both.
        HashMap<String, String> sameAsNonSystemTypeMap = new HashMap<String, String>(); // Map of SameAs Tags of Non-System defined Attribute Data Types
        dataTypeProcessor.importDataTypes(projectTypeSystem, ccNavDataTypes, sameAsNonSystemTypeMap);
        attrDefProcessor.importAttributeDefinitions(projectTypeSystem, ccNavDataTypes, sameAsNonSystemTypeMap);
        // Must run after attribute definitions are imported, so that alias entries whose
        // definitions were just mapped can give their URI to the whole alias list.
        populateExistingMappingsForAliasedAttributeDefinitions();
        // Runs before spec types are imported, so that every alias in a list already resolves to
        // the list's attribute definition URI when spec object types refer to it.
        setMappingsForAliasedAttributeDefinitions();
        
        specTypeProcessor.importSpecObjectTypes(projectTypeSystem);
        // Runs a second time because importing spec object types can add new identifier mappings
        // that unmapped alias entries should pick up.
        setMappingsForAliasedAttributeDefinitions();
    }

    /*
     * We iterate over all of the AttributeDefinitionAliasLists defined in the ReqIF Package
     * For each AttributeDefinition alias within an alias list, we check if it is already mapped
     * The first mapped alias sets the RDM Attribute Definition URI of the whole alias list
     */
    public void populateExistingMappingsForAliasedAttributeDefinitions() {
        List<AttributeDefinitionAliasList> attrDefLists = importData.getPackage().getAttributeDefinitionAliasLists();
        for (AttributeDefinitionAliasList list : attrDefLists) {
            
            for (AttrDefAliasEntry aliasEntry : list.getAttributeDefinitionAliases()) {
                
                String existingUrl = importCommand.getUrlForIdentifier(aliasEntry.getIdentifier());
                if (existingUrl != null) {
                    // One of the AttributeDefinitions in the aliased list has a mapping to an RDM AttributeDefinition
                    list.setAttributeDefinitionUri(existingUrl);
                    // Only the first alias that has a mapping sets the list URI. Mappings of later
                    // aliases in the same list are ignored.
                    break;
                }
            }
        }
    }
    
    /*
     * We iterate over all of the AttributeDefinitionAliasLists defined in the ReqIF Package
     * For each unmapped alias entry of a list with an attribute definition URI, we update the type mapping for the alias entry
     * so the mapped AttributeDefinition is identified with the ReqIF identifier and the RDM Type URL
     */
    public void setMappingsForAliasedAttributeDefinitions() {
        List<AttributeDefinitionAliasList> attrDefLists = importData.getPackage().getAttributeDefinitionAliasLists();
        for (AttributeDefinitionAliasList list : attrDefLists) {
            String attributeDefinitionUri = list.getAttributeDefinitionUri();
            if (attributeDefinitionUri != null) {
                
                for (AttrDefAliasEntry aliasEntry : list.getAttributeDefinitionAliases()) {
                    // Entries that already have a mapping keep it. Only the others are pointed at
                    // the list's attribute definition.
                    if (aliasEntry.doesMappingExist() == false) {
                        String typeUrl = importCommand.getUrlForIdentifier(aliasEntry.getTypeIdentifier());
                        importCommand.updateMappingsForNewResource(aliasEntry.getIdentifier(), attributeDefinitionUri, typeUrl);
                    }
                }
            }
        }
    }
    
    public HashSet<String> getProjectTypeNamesAsSet(IProjectTypeSystem projectTypeSystem, String typeToFind) {
        HashSet<String> dataNamesProjectSet = new HashSet<String>();  // Set of distinct titles of the project types of the given RDF type

        List<String> typeUrls = projectTypeSystem.getTypesFeed().getTypeUrlsForRdfType(typeToFind);
        for (String typeUrl : typeUrls) {
            BaseType type = projectTypeSystem.getType(typeUrl);
            if (type != null) {
                if (type.getTitle() != null) {
                    dataNamesProjectSet.add(type.getTitle());
                }
            }
        }

        return dataNamesProjectSet;
    }

    /*
     * This method searches for project types given an initial name for the type (which may be re-mapped through the common foreign attribute names)
     */
    public List<BaseType> getProjectTypesByNameMatching(IProjectTypeSystem projectTypeSystem, String rdfTypeUri, String name) {
        // A name found in the common foreign attribute names map is replaced by its mapped value
        // before searching. Any other name is used unchanged.
        String trimmedName = ModelToReqIFXMLConverter.commonForeignAttributeNamesMap.get(name);
        if (trimmedName != null) {
            name = trimmedName;
        }

        List<BaseType> dataTypesProjectList = new ArrayList<BaseType>();

        // Search for Project Types titled with the name, optionally followed by a space and a number
        List<String> typeUris = projectTypeSystem.findTypeUrisByTitleAndRdfType(Pattern.quote(name) + "(\\s\\d+)?", rdfTypeUri,
                true, true);

        for (String typeUri : typeUris) {
            // getType may return null for a URI, and that null is added to the list as it is.
            dataTypesProjectList.add(projectTypeSystem.getType(typeUri));
        }

        return dataTypesProjectList;
    }
    
    /**
     * The audit fields are blanked because the model built from ReqIF has no values for them.
     * Without this, every equality check in the update checks below would fail and force an
     * update.
     */
    private void clearUnsetJenaProperties(BaseType type) {
        if (type != null) {
            // Update entity properties not set in Jena Model so we may compare with Jena Model from ReqIF and determine if an update is necessary
            type.setCreated("");
            type.setCreatedBy("");
            type.setModified("");
            type.setModifiedBy("");
        }
    }
    
    public AttributeUpdateCheck checkIfShouldUpdateAttDef (String resourceUri, IProjectTypeSystem projectTypeSystem, Model jenaModel) throws Exception {
       // The fetched type is changed in place by clearUnsetJenaProperties and by the description
       // rewrite below.
       BaseType existingType = projectTypeSystem.getType(resourceUri);
        this.clearUnsetJenaProperties(existingType);
        AttributeDefinition newType = null;
           
        if (existingType != null) {
            // Compare the complete attribute definition with the existing one
            ResIterator resIterator = jenaModel.listResourcesWithProperty(RDF.type, RRMType.AttributeDefinition);
            if (resIterator.hasNext()) {
                newType = AttributeDefinition.deserialize(resIterator.next());
                // The cast assumes that the resource at this URI is an attribute definition. Any
                // other type throws ClassCastException.
                AttributeDefinition currentAttrDef = (AttributeDefinition) existingType;
                if (currentAttrDef.isWorkflow()) {
                    return new AttributeUpdateCheck(AttributeUpdateCheck.ReasonToSkip.IS_WORKFLOW_ATTRIBUTE);
                }

                RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = 
                        RRMType.WellKnownAttributeDefinition.findWellKnownAttributeDefinition(currentAttrDef.getSameAs());
                if (wellKnownAttributeDefinition != null) {
                    // Matches a system attribute, do not attempt to update
                    return new AttributeUpdateCheck(AttributeUpdateCheck.ReasonToSkip.MATCHES_SYSTEM_ATTRIBUTE);
                }
                
                // Uses endsWith, so a range is compared by its trailing part rather than as the
                // full URI.
                if (!currentAttrDef.getRange().endsWith(newType.getRange())) {
                    // Data type is different
                    return new AttributeUpdateCheck(AttributeUpdateCheck.ReasonToSkip.HAS_DIFFERENT_DATA_TYPE);
                }
                // Set values of the attrDef that are not duplicated
                newType.setUrl(resourceUri);
                newType.setActionId(currentAttrDef.getActionId());
                // For e.g. for an enumeration attribute type keep the range as is
                newType.setRange(currentAttrDef.getRange());
                AttributeType attributeType = projectTypeSystem.getAttributeType(newType.getRange());
                if (attributeType != null && !attributeType.isEnumeration()) {
                    // Keep the multi-valued setting of the existing attrDef for non-enumeration types
                    newType.setMultiValued(currentAttrDef.isMultiValued());
                }
                if (newType.getMatchingProperty() == null) {
                    newType.setMatchingProperty(currentAttrDef.getMatchingProperty());
                }
                // The existing description has its newlines replaced with spaces before the
                // comparison, to match how the new model gives descriptions. This throws if the
                // description is null.
                String desc = currentAttrDef.getDescription().replaceAll("\n", " ");
                currentAttrDef.setDescription(desc);
                // Default values are copied over after equalsAllButDefaultValues has a chance to
                // notice differences. Because of this copy, equals below decides alone whether
                // anything but the default values changed.
                newType.setDefaultValues(currentAttrDef.getDefaultValues());

                
                if (currentAttrDef.equals(newType)) {
                    // The attrDef was not changed from last import
                    return new AttributeUpdateCheck(AttributeUpdateCheck.ReasonToSkip.MATCHES_EXISTING_ATTRIBUTE);
                }
                if (currentAttrDef.equalsAllButDefaultValues(newType)) {
                    // The attrDef has the same information but other default values
                    return new AttributeUpdateCheck(AttributeUpdateCheck.ReasonToSkip.MATCHES_EXISTING_ATTRIBUTE_EXCEPT_DEFAULTS);
                }
            }
        }
        // Create the AttributeDefinition if it does not exist or update the existing one
        return new AttributeUpdateCheck(newType);
    }
    
    public String updateType(String identifier, String resourceUri, Model jenaModel, boolean isUpdate) throws Exception {
        String location = null;
        try {
             location = importCommand.importResources(RRCConstants.Service.Types, importData.getProjectUri(), identifier, 
                 resourceUri, jenaModel, null, importCommand.specObjectTypeStatus, isUpdate, false, null, null);
        }
        catch (RRSException e) {
            // The error code always starts the message. The localized message is appended after a
            // space only when it is present.
            String errorMsg = ""+e.getErrorCode();
            if (e.getLocalizedMessage() != null)
                errorMsg += " "+e.getLocalizedMessage();
            
            // An RRSException is recorded on the spec object type status and not rethrown, so the
            // method then returns a null location.
            importCommand.addErrorStatus(e,
                NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_184, new String[] {identifier, 
                    RRCConstants.Service.Types.getFrontingName()+"; "+ errorMsg}), null, identifier, resourceUri, null, null, importCommand.specObjectTypeStatus
            );
        }
        return location;
    }
    
    public String updateTypeIfChanged(Resource type, String identifier, String resourceUri, IProjectTypeSystem projectTypeSystem, Model jenaModel, boolean isUpdate) throws Exception {
        // A null return means the import was skipped because the existing type already matches.
        // Otherwise the result is the location from updateType.
        if (RRMType.AttributeDefinition.equals(type)) {
            AttributeUpdateCheck check = this.checkIfShouldUpdateAttDef(resourceUri, projectTypeSystem, jenaModel);
            if (!check.shouldAttemptUpdate()) {
                return null;
            }
            Model updatedModel = check.getUpdatedTypeAsModel();
            if (updatedModel != null) {
                jenaModel = updatedModel;
            }
        }
        else {
            BaseType existingType = projectTypeSystem.getType(resourceUri);
            if (existingType != null) {
                // Check the complete type model
                ResIterator resIterator = jenaModel.listResourcesWithProperty(RDF.type, type);
                if (resIterator.hasNext()) {
                    this.clearUnsetJenaProperties(existingType);
                    
                    String desc = existingType.getDescription();
                    desc = desc.replaceAll("\n", " ");
                    existingType.setDescription(desc);

                    if (RRMType.ObjectType.equals(type)) {
                        ObjectType objectType = ObjectType.deserialize(resIterator.next());
                        // The cast assumes that the existing resource at this URI is an object
                        // type.
                        ObjectType existingObjectType = (ObjectType)existingType;
                        if (existingObjectType.getHasWorkflowAttribute() != null) {
                            // Workflow and preferred module content settings come from the
                            // existing type only when it has them, so a re-import does not clear
                            // them.
                            objectType.setHasWorkflowAttribute(existingObjectType.getHasWorkflowAttribute());
                        }
                        if (existingObjectType.getPreferredModuleContent() != null) {
                           objectType.setPreferredModuleContent(existingObjectType.getPreferredModuleContent());
                        }
                        objectType.setUrl(resourceUri);
                        objectType.setActionId(existingObjectType.getActionId());
                        // Keep no duplicate items while merging has attributes of the existing and the new
                        List<String> existingAttrUris = existingObjectType.getHasAttributes();
                        List<String> attrUris = objectType.getHasAttributes();
                        // Attributes are merged as a union: attributes already on the existing
                        // type are never dropped, and each URI is added only once.
                        for (String uri : existingAttrUris) {
                            if (!attrUris.contains(uri)) {
                                objectType.addHasAttributes(uri);
                            }
                        }
                        
                        // Jena model with updates so we may compare with existing
                        jenaModel = objectType.getModel();
                        
                        // If all values but the preferred content match the existing type we do not have to update this type
                        if (objectType.equalsAllButPreferredContent(existingType)) {
                            // Preferred content is left out of this comparison, so a difference
                            // only in preferred module content does not trigger an update.
                            return null;
                        }
                    }
                    else if (RRMType.AttributeType.equals(type)) {
                        AttributeType attrType = AttributeType.deserialize(resIterator.next());
                        attrType.setUrl(resourceUri);
                        // Attribute types are compared after the URL is set. The description on
                        // the existing type has already had its newlines replaced, so line breaks
                        // alone do not force an update.
                        if (existingType.equals(attrType)) {
                            return null;
                        }
                    }
                }
            }
        }
        
        return this.updateType(identifier, resourceUri, jenaModel, isUpdate);
    }

    public String getExistingRenamedName(IProjectTypeSystem projectTypeSystem, String currentName, String urlForIdentifier) throws Exception {
        // Returns the existing title if it is the current name followed by a space and a system rename suffix
        BaseType typeResource = projectTypeSystem.getType(urlForIdentifier);
        if (typeResource != null) {
            String existingTitle = typeResource.getTitle();

            if (existingTitle != null) {
                if (existingTitle.length() > 0) {
                    // Only the last space splits the title. Example: "Risk Level 2" gives the base
                    // "Risk Level" and the suffix "2".
                    int lastIndexOf = existingTitle.lastIndexOf(" ");
                    if (lastIndexOf > -1) {
                        String trimmedTitle = existingTitle.substring(0, lastIndexOf);
                        if (trimmedTitle.equals(currentName)) {
                            String suffix = existingTitle.substring(lastIndexOf+1);
                            if (ReqIfImportUtilities.isSystemRenameSuffix(suffix)) {
                               // This resource was already imported with a renamed name
                               return existingTitle;
                            }
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    public void updateForUniqueName(Identifiable attDef, HashSet<String> attNamesSet, String sameAs, String systemTypeUri, RDMStatus statusToUpdate, String defaultName) {
        
        // This boolean will be true if we were given no name and had to use the default name
        boolean wasEmptyName = false;
        
        boolean isMigration = importData.getConfig().isMigrationConfiguration();
        
        // The default name is used only when the long name is missing or empty. If there is no
        // default name, an empty name stays as it is.
        if ((attDef.getLongName() == null || attDef.getLongName().length() == 0) && defaultName != null) {
            // Use default name if given one...
            attDef.setLongName(defaultName);
            wasEmptyName = true;
        }
        
        String uniqueName = null;
        if (attDef.getLongName() != null) {
            // The name must be unique within the given set of names
            if (attNamesSet.contains(attDef.getLongName()) || wasEmptyName) {
                // A defaulted name that is still free is kept as it is. A defaulted name that
                // collides is made unique like any other name.
                if (wasEmptyName && attNamesSet.contains(attDef.getLongName()) == false) {
                    uniqueName = defaultName;
                }
                else if (isMigration) {
                    uniqueName = importCommand.getUniqueNameForMigration(attDef.getLongName(), attNamesSet);
                }
                else {
                    uniqueName = importCommand.getUniqueName(attDef.getLongName(), attNamesSet);
                }
                
                if (wasEmptyName) {
                    // Blank name case is special since we are not changing name, we are assigning name
                    importCommand.addInfoStatus(
                        NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_typeNotFound, new String[] {
                            uniqueName
                        }), "Attribute Definitions", attDef.getIdentifier(), systemTypeUri, sameAs, statusToUpdate
                    );
                }
                else {
                    // Name collision case we have to tell user we are changing name on them...
                    importCommand.addInfoStatus(
                        NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_175, new String[] {
                            attDef.getLongName(), uniqueName
                        }), "Attribute Definitions", attDef.getIdentifier(), systemTypeUri, sameAs, 
                            statusToUpdate
                    );
                }
                
                // Outside of migrations, append a note to the description that the name was changed on import
                if (!(isMigration)) {
                    // The description note is added in both the collision case and the
                    // defaulted-name case. A null description is treated as empty, and a space
                    // separates the note from existing text.
                    String updatedDescription = attDef.getDescription();
                    if (updatedDescription == null) {
                        updatedDescription = "";
                    }
                    if (updatedDescription.length() > 0) {
                        updatedDescription = updatedDescription + " ";
                    }
                    updatedDescription = updatedDescription + ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_179;
                    
                    attDef.setDescription(updatedDescription);
                }
                attDef.setLongName(uniqueName);
            }
            
            // Records the final name in the set, so that later definitions processed with the same
            // set are checked against it.
            if(uniqueName != null) {
                attNamesSet.add(uniqueName);
            }
            else {
                attNamesSet.add(attDef.getLongName());
            }
        }
    }

    public String updateMappingForWellKnownResources(IProjectTypeSystem projectTypeSystem, String sameAs, String identifier,
            boolean isDataType, boolean isAttributeDef) throws IOException {
        String resourceUrl = null;
        // A non-empty SameAs is looked up in the order: well-known type system resource,
        // well-known attribute type, then a generic lookup chosen by kind. The first match wins.
        if (sameAs != null && sameAs.length() > 0) {
            // Match and import against our well known model if a system attribute was specified in the ReqIF document using SameAs
            try {
                BaseType typeSystemResourceByWellKnownUri = projectTypeSystem.getTypeSystemResourceByWellKnownUri(sameAs);
                if (typeSystemResourceByWellKnownUri != null) {
                    resourceUrl = typeSystemResourceByWellKnownUri.getUrl();
                }
                else if (RRMType.WellKnownAttributeType.findWellKnownAttributeType(sameAs) != null) {
                    // We've identified SameAs as a system attribute type, get the attribute type URL
                    resourceUrl = projectTypeSystem.findGenericTypeDefinitionBySameAs(sameAs, RRMType.AttributeType.getURI());
                }
                else if (isAttributeDef) {
                    // Look up the SameAs as an attribute definition
                    resourceUrl = projectTypeSystem.findGenericTypeDefinitionBySameAs(sameAs, RRMType.AttributeDefinition.getURI());
                }
                else if (isDataType) {
                    // Look up the SameAs as an attribute type
                    resourceUrl = projectTypeSystem.findGenericTypeDefinitionBySameAs(sameAs, RRMType.AttributeType.getURI());
                }
                else {
                    // Look up the SameAs as an object type or link type
                    resourceUrl = projectTypeSystem.findGenericTypeDefinitionBySameAs(sameAs, RRMType.ObjectType.getURI());
                    // For resources that are neither data types nor attribute definitions, an
                    // object type match takes precedence over a link type match.
                    if (resourceUrl == null) {
                        resourceUrl = projectTypeSystem.findGenericTypeDefinitionBySameAs(sameAs, RRMType.LinkType.getURI());
                    }
                }
            }
            catch (Exception e) {
                // Lookup errors are only logged. The result then stays null and no mapping is
                // added.
                logger.error(String.format("Error updating sameAs [%s] for [%s]", sameAs, identifier), e);
            }
            
            if (resourceUrl != null) {
                importCommand.updateMappingsForNewResource(identifier, resourceUrl, null);
            }
        }
        else {
            // Without a SameAs, the existing mapping is returned only when it points to a
            // well-known attribute definition or attribute type. Otherwise null is returned.
            String urlForIdentifier = importCommand.getUrlForIdentifier(identifier);
            
            boolean isWellKnown = false;

            // The remapping happens before the null check below, so it can be called with a null
            // URL.
            if (importCommand.isUnmapped(identifier)) {
                // Remap a type whose identifier is unmapped
                importCommand.debugRemappingResource(urlForIdentifier);
         
                importCommand.remapType(projectTypeSystem, urlForIdentifier);
            }
            
            if (urlForIdentifier != null) {
                if (isAttributeDef) {
                    RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = null;
                    try {
                        AttributeDefinition attributeDefinition = projectTypeSystem.getAttributeDefinition(urlForIdentifier);
                        wellKnownAttributeDefinition = projectTypeSystem.getWellKnownAttributeDefinition(attributeDefinition);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                    
                    isWellKnown = wellKnownAttributeDefinition != null;

                } else if (isDataType) {

                    RRMType.WellKnownAttributeType wellKnownAttributeType = null;
                    try {
                        AttributeType attributeType = projectTypeSystem.getAttributeType(urlForIdentifier);
                        wellKnownAttributeType = projectTypeSystem.getWellKnownAttributeType(attributeType);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }

                    // Failed lookups are logged and count as not well known.
                    isWellKnown = wellKnownAttributeType != null;
                }

                if (isWellKnown) {
                    resourceUrl = urlForIdentifier;
                }
            }
        }
        
        return resourceUrl;
    }

    public void updateLabelsIfRenamed(LinkType linkType, String linkNameBeforeUpdate) {
        /*
         * If both labels are the same value as the name before the rename, then update the label names
         * to be the same as the new name.
         */
        if (!linkNameBeforeUpdate.equals(linkType.getLongName())) {
            if (linkType.getExtendedMetadata() != null) {

                String subjectToObjectLabel = linkType.getExtendedMetadata().getSubjectToObjectLabel();
                String objectToSubjectLabel = linkType.getExtendedMetadata().getObjectToSubjectLabel();

                if (subjectToObjectLabel != null && objectToSubjectLabel != null
                        && subjectToObjectLabel.equals(objectToSubjectLabel)) {
                    if (subjectToObjectLabel.equals(linkNameBeforeUpdate)) {
                        linkType.getExtendedMetadata().setSubjectToObjectLabel(linkType.getLongName());
                        linkType.getExtendedMetadata().setObjectToSubjectLabel(linkType.getLongName());
                    }
                }
            }
        }
    }
}

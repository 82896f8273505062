package com.ibm.rdm.fronting.server.services.reqif.importstrategies.attrdefs;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinitionExtension;
import com.ibm.rdm.fronting.server.common.reqif.BaseType;
import com.ibm.rdm.fronting.server.common.reqif.DataType;
import com.ibm.rdm.fronting.server.common.reqif.LinkType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.services.configure.ConfigureMessages;
import com.ibm.rdm.fronting.server.services.reqif.commands.ModelToReqIFXMLConverter;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportConstantMaps;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportTypeImporter;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.ITypeService;
import com.ibm.rdm.fronting.server.services.types.TypeParams;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * An abstract class that provides some common functionality for processing
 * Attribute Definitions when importing ReqIF content.
 * 
 */
public abstract class CommonAttributeDefinitionProcessor implements
    IAttributeDefinitionProcessor {

  protected static final PerfLog.Logger logger = ReqIfPackage.logger;

  protected ReqIfImportCommonData importData;
  protected ReqIfImportArtifactsCommand importCommand;
  protected ReqIfImportTypeImporter importHelper;
  protected final ReqIfImportConstantMaps reqIfConstantMaps;

  protected Map<String, String> processedMigrationAttrDefIdsMap = new HashMap<String, String>();

  /**
   * Constructor for the common base class of AttributeDefinition processor
   * classes.
   * 
   * @param importCommand
   *          the ReqIF import command object.
   * @param importData
   *          stores all import data to be shared around the import command
   *          framework.
   * @param importHelper
   *          instance of the type importer class that contains generic type
   *          import helper methods.
   * @param reqIfImportConstantMaps
   *          stores all constant data values related to the import of ReqIF
   *          documents.
   */
  public CommonAttributeDefinitionProcessor(
      ReqIfImportArtifactsCommand importCommand,
      ReqIfImportCommonData importData, ReqIfImportTypeImporter importHelper,
      ReqIfImportConstantMaps reqIfImportConstantMaps) {
    this.importCommand = importCommand;
    this.importData = importData;
    this.importHelper = importHelper;
    this.reqIfConstantMaps = reqIfImportConstantMaps;
  }

  /**
   * Processes or recreates an AttributeDefinition - implemented by the subclass
   * depending on the project creation strategy.
   */
  abstract protected void processOrRecreateAttributeDefinition(
      IProjectTypeSystem projectTypeSystem,
      HashMap<String, String> sharedAttributeDefinitionReferences,
      HashMap<String, String> sameAsNonSystemTypeMap,
      AttributeDefinition attributeDefinition, HashSet<String> attributeNames,
      BaseType baseType) throws Exception;

  /**
   * Processes or creates a AttributeDefinition - implemented by the subclass
   * depending on the project creation strategy.
   */
  abstract protected void processAttributeDefinition(
      IProjectTypeSystem projectTypeSystem,
      HashMap<String, String> sharedAttributeDefinitionReferences,
      HashMap<String, String> sameAsNonSystemTypeMap,
      AttributeDefinition attributeDefinition, HashSet<String> attributeNames,
      BaseType baseType) throws Exception;

  @Override
  public void importAttributeDefinitions(
      IProjectTypeSystem projectTypeSystem,
      Collection<DataType> dataTypesBeingImported,
      HashMap<String, String> sameAsNonSystemTypeMap) throws Exception {
    // references from attribute definitions to the shared attribute
    // definitions they point to, resolved after all are processed
    HashMap<String, String> sharedAttributeDefinitionReferences = new HashMap<String, String>();

    // Always Update the import status of the work item with the import status
    importData.setMustUpdateWorkStatus(true);

    // The caller's map is emptied on entry, so entries from an earlier import never carry over;
    // only what this pass records survives.
    sameAsNonSystemTypeMap.clear();

    // repair any attributes that aren't configured correctly
    repairForeignUserAttributes(projectTypeSystem);

    // get a list of all available attribute definitions in the target project
    HashSet<String> attNamesSet = importHelper.getProjectTypeNamesAsSet(
        projectTypeSystem, RRMType.AttributeDefinition.getURI());

    // reset the heading attribute tracked for each spec object type; it is
    // determined from both the sameAs and the longName of the
    // AttributeDefinition
    importData
        .setTypeToHeadingAttributeMap(new HashMap<String, String>());

    importData.setImportCount(0);
    importData.setTotalCount(0);

    // iterate over every spec object type and attribute definition.
    // try to import an equivalent attribute in RRM
    for (SpecObjectType specObjectType : importData.getPackage()
        .getSpecObjectTypes()) {
      // The index and size are per spec object type, so progress messages restart at 1 for each
      // type while the total count grows across all types.
      int attrDefIdx = 0;
      int attDefsSize = specObjectType.getAttributeDefinitions().size();
      // Total count accumulates the attribute definitions of every spec object type; import count
      // is expected to be raised by the subclass processing each one, and the two are compared
      // after the loop.
      importData.setTotalCount(importData.getTotalCount() + attDefsSize);

      for (AttributeDefinition attDef : specObjectType
          .getAttributeDefinitions()) {
        // foreign user attributes typed as User are switched to String
        fixUserType(attDef, dataTypesBeingImported);

        // Processing happens before the sameAs lookup below, so the extension sameAs that is
        // cleared or set further down is not yet changed when the subclass sees this definition.
        processOrRecreateAttributeDefinition(projectTypeSystem,
            sharedAttributeDefinitionReferences, sameAsNonSystemTypeMap, attDef,
            attNamesSet, specObjectType);

        // remember the foreignCreatedOn and foreignModifiedOn
        // attribute definition IDs
        String longName = null;
        if (attDef != null) {
          longName = attDef.getLongName();
        }
        // Only the last attribute definition named ForeignCreatedOn (or ForeignModifiedOn) across
        // all spec object types is remembered, since each match overwrites the stored identifier.
        if ("ForeignCreatedOn".equals(longName)) {
          importData.setForeignCreatedOnAttDefID(attDef
              .getIdentifier());
        } else if ("ForeignModifiedOn".equals(longName)) {
          importData.setForeignModifiedOnAttDefID(attDef
              .getIdentifier());
        }

        /*
         * always try to obtain the sameAs from the AttributeDefinitionExtension,
         * that way we know the sameAs of common attributes as well as
         * non-common ones.
         */
        String sameAs = null;
        // The extension sameAs takes priority; the common and DOORS 9 maps are consulted only when
        // it is absent.
        if (attDef != null && attDef.getExtendedMetadata() != null) {
          sameAs = attDef.getExtendedMetadata().getSameAs();
          sameAs = transformPublicSameAs(sameAs);
        }

        // if the sameAs isn't specified, fall back to the common and DOORS 9
        // attribute sameAs values
        if (sameAs == null) {
          // This fallback may also write the sameAs into the tool extension when the long name is
          // a common ReqIF attribute.
          sameAs = getSameAsForD9OrCommonAttributesAndSetExtension(attDef);
        }

        /*
         * A common foreign attribute definition that refers to a different
         * shared attribute definition does not keep its sameAs.
         */
        if (sameAs != null
            && attDef.getExtendedMetadata() != null
            && attDef.getExtendedMetadata().getSharedAttributeDefinitionRef() != null
            && attDef.getExtendedMetadata().getSharedAttributeDefinitionRef()
                .length() > 0
            && !attDef
                .getExtendedMetadata()
                .getSharedAttributeDefinitionRef()
                .equals(attDef.getIdentifier())
            && isCommonReqIFAttributeDef(attDef)
            && (ModelToReqIFXMLConverter.commonForeignAttributeNamesMap
                .containsKey(longName))) {
          // Both the local value and the extension are cleared, so this definition neither becomes
          // a heading attribute below nor carries the sameAs forward. The condition applies only
          // when the shared reference is non-empty and points to a different identifier.
          sameAs = null;
          if (attDef.getExtendedMetadata() != null) {
            attDef.getExtendedMetadata().setSameAs(null);
          }
        }

        // track the heading attribute per specobject type name.
        if (sameAs != null
            && sameAs.equals(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI)) {
          // Each spec object type keeps a single heading attribute; a later match in the same type
          // replaces an earlier one.
          importData.getTypeToHeadingAttributeMap().put(
              specObjectType.getIdentifier(), attDef.getIdentifier());
        } else if (sameAs != null
            && sameAs
                .equals(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI_OLD)) {
          importData.getTypeToHeadingAttributeMap().put(
              specObjectType.getIdentifier(), attDef.getIdentifier());
        } else if (attDef.getLongName() != null
            && ("Object Heading".equals(attDef.getLongName()) || "ReqIF.ChapterName"
                .equals(attDef.getLongName()))) {
          // the long name marks this attribute as a heading attribute.
          importData.getTypeToHeadingAttributeMap().put(
              specObjectType.getIdentifier(), attDef.getIdentifier());
        }
        // The index is pre-incremented, so the first message reads 1 of N rather than 0 of N.
        this.importCommand.updateWork(NLS.bind(
            ((ReqIFServiceMessages) RRSNLS
                .getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_82,
            String.valueOf(++attrDefIdx), String.valueOf(attDefsSize)));
      }
    }

    // With no attribute definitions at all, no status is added; otherwise an OK status needs every
    // counted definition to have been imported.
    if (importData.getTotalCount() > 0) {
      if (importData.getImportCount() == importData.getTotalCount()) {
        this.importCommand
            .addOKStatus(
                NLS
                    .bind(
                        ((ReqIFServiceMessages) RRSNLS
                            .getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_85,
                        new String[] { String.valueOf(importData.getImportCount()),
                            String.valueOf(importData.getTotalCount()) }),
                new String[] { "Total Available", "Total Imported" },
                new String[] { String.valueOf(importData.getTotalCount()),
                    String.valueOf(importData.getImportCount()) },
                this.importCommand.summaryStatus);
      } else {
        this.importCommand
            .addErrorStatus(
                ((ReqIFServiceMessages) RRSNLS
                    .getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_90, null,
                new String[] { "Total Available", "Total Imported" },
                new String[] { String.valueOf(importData.getTotalCount()),
                    String.valueOf(importData.getImportCount()) },
                this.importCommand.summaryStatus);
      }
    }

    List<LinkType> linkTypes = importData.getPackage()
        .getLinkTypes();
    // Counters are reset so the link type summary below reports only link type attribute
    // definitions, separately from the spec object type summary.
    importData.setImportCount(0);
    importData.setTotalCount(0);
    for (LinkType linkType : linkTypes) {
      int attrDefIdx = 0;
      int attDefsSize = linkType.getAttributeDefinitions().size();
      importData.setTotalCount(importData.getTotalCount() + attDefsSize);
      for (AttributeDefinition attDef : linkType
          .getAttributeDefinitions()) {
        // Link type attributes go through processAttributeDefinition, not the recreate variant
        // used for spec object types, and get no heading or sameAs tracking.
        processAttributeDefinition(projectTypeSystem,
            sharedAttributeDefinitionReferences, sameAsNonSystemTypeMap,
            attDef, attNamesSet, linkType);
        this.importCommand
            .updateWork(NLS
                .bind(
                    ((ReqIFServiceMessages) RRSNLS
                        .getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_93,
                    String.valueOf(++attrDefIdx), String.valueOf(attDefsSize)));
      }
    }

    // once we have all shared attribute definitions processed, we can now
    // map the referencing ones to the resources of the originals
    for (String referencingAttId : sharedAttributeDefinitionReferences
        .keySet()) {
      // This runs only after both loops, because a referencing definition may appear before the
      // shared definition it points to has been given a URI.
      String originalAttId = sharedAttributeDefinitionReferences
          .get(referencingAttId);
      if (originalAttId != null) {
        String resourceUri = importData
            .getUriForID(originalAttId);
        // A reference whose original was never mapped to a URI is skipped silently; only a null
        // original id is reported as an error.
        if (resourceUri != null) {
          this.importCommand.updateMappingsForNewResource(referencingAttId,
              resourceUri, null);
        }
      } else {
        logger
            .error(NLS
                .bind(
                    ((ReqIFServiceMessages) RRSNLS
                        .getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_100,
                    referencingAttId));
        this.importCommand.addErrorStatus(NLS.bind((
            (ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_100, referencingAttId), null,
            null, null, this.importCommand.attDefStatus);
      }
    }

    if (importData.getTotalCount() > 0) {
      if (importData.getImportCount() == importData.getTotalCount()) {
        this.importCommand
            .addOKStatus(
                NLS
                    .bind(
                        ((ReqIFServiceMessages) RRSNLS
                            .getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_104,
                        new String[] { String.valueOf(importData.getImportCount()),
                            String.valueOf(importData.getTotalCount()) }),
                new String[] { "Total Available", "Total Imported" },
                new String[] { String.valueOf(importData.getTotalCount()),
                    String.valueOf(importData.getImportCount()) },
                this.importCommand.summaryStatus);
      } else {
        this.importCommand
            .addErrorStatus(
                ((ReqIFServiceMessages) RRSNLS
                    .getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_109, null,
                new String[] { "Total Available", "Total Imported" },
                new String[] { String.valueOf(importData.getTotalCount()),
                    String.valueOf(importData.getImportCount()) },
                this.importCommand.summaryStatus);
      }
    }
  }

  /**
   * Foreign created/modified by attribute definitions that refer to the User
   * data type are changed to refer to the String data type instead.
   */
  private void fixUserType(AttributeDefinition attDef,
      Collection<DataType> dataTypesBeingImported) {
    if (attDef != null) {
      String longName = attDef.getLongName();
      if ("ReqIF.ForeignCreatedBy".equals(longName)
          || "ReqIF.ForeignModifiedBy".equals(longName)
          || "ForeignCreatedBy".equals(longName)
          || "ForeignModifiedBy".equals(longName)) {
        // The User and String type names come from localized messages, so the match depends on the
        // data types being named in the server's language.
        String userTypeID = getTypeID(dataTypesBeingImported,
            ((ConfigureMessages) RRSNLS
                .getNLS(ConfigureMessages.class)).User_title);
        // This branch is taken both when no User type is found and when the attribute already has
        // another type, so the second log message also covers the latter case.
        if (userTypeID != null && userTypeID.equals(attDef.getTypeRef())) {
          String stringTypeID = getTypeID(dataTypesBeingImported,
              ((ConfigureMessages) RRSNLS
                  .getNLS(ConfigureMessages.class)).String_title);
          if (stringTypeID != null) {
            // The type reference is changed on the ReqIF model in place, before the definition is
            // processed.
            attDef.setTypeRef(stringTypeID);
          } else if (!this.importData.getConfig().isMigrationConfiguration()) 
          {
            logger
                .error("Failed to find a string type identifier for attribute definition : "
                    + longName);          	
          }
        } else if (!this.importData.getConfig().isMigrationConfiguration()) 
        {
          logger
              .error("Failed to find a user type identifier for attribute definition : "
                  + longName);
        }
      }
    }
  }

  protected String getSameAsForD9OrCommonAttributesAndSetExtension(
      AttributeDefinition def) {
    boolean isCommonReqIFAttribute = false;
    // Common attributes are matched by long name first; the DOORS 9 map is used only when that
    // fails and the source is DOORS.
    String sameAs = (String) importData.getCommonAttDefSameAsMap().get(
        def.getLongName());
    if (sameAs != null) {
      isCommonReqIFAttribute = true;
    }

    // DOORS 9 attribute definitions don't have any sameAs property
    // specified, so it is looked up from their long name
    else if (importData.isDOORS()) {
      sameAs = reqIfConstantMaps.doors9AttDefSameAsMap
          .get(def.getLongName());
      // A DOORS 9 attribute counts as common when its mapped sameAs is one of the common sameAs
      // values, even though its long name differs. With a null sameAs the containsValue result
      // decides on its own.
      isCommonReqIFAttribute = importData.getCommonAttDefSameAsMap()
          .containsValue(sameAs);
    }
    // the public interface may use a different URI for the sameAs than
    // the one used in the server
    if (sameAs != null) {
      // The transform leaves the value unchanged when no external mapping exists.
      sameAs = transformPublicSameAs(sameAs);
    }

    if (isCommonReqIFAttribute) {
      // the 'sameAs' values of common attributes are kept in the ReqIF
      // Tool Extension.
      setSameAsInToolExtension(def, sameAs);
    }
    return sameAs;
  }

  private String getTypeID(Collection<DataType> dataTypes, String longName) {
    String typeID = null;
    for (DataType dataType : dataTypes) {
      // match the name itself or the name followed by a space and a number
      if (dataType.getLongName().matches(longName + "(\\s\\d+)?")) {
        typeID = dataType.getIdentifier();
        break;
      }
    }
    return typeID;
  }

  /**
   * Store the sameAs elements for importing back into the ReqIF Tool extension.
   * 
   * @param attDef
   * @param sameAs
   */
  private void setSameAsInToolExtension(AttributeDefinition attDef,
      String sameAs) {
    if (attDef != null && sameAs != null) {
      if (attDef.getExtendedMetadata() == null) {
        // An extension is created on demand so the sameAs can be stored even for definitions that
        // arrived without one.
        attDef.setExtendedMetadata(new AttributeDefinitionExtension());
      }
      attDef.getExtendedMetadata()
          .setSameAs(sameAs);
    }
  }

  protected boolean isDoorsObjTxtOrDescription(AttributeDefinition def) {
    // The comparison ignores case, so any casing of the two DOORS URIs counts.
    if (def.getExtendedMetadata() != null
        && def.getExtendedMetadata().getSameAs() != null) {
      if (def
          .getExtendedMetadata()
          .getSameAs()
          .equalsIgnoreCase(
              "http://galbenia.net/ns/rm/doors/attribute#objectShortText")) {
        return true;
      }
      if (def
          .getExtendedMetadata()
          .getSameAs()
          .equalsIgnoreCase(
              "http://galbenia.net/ns/rm/doors/attribute#description")) {
        return true;
      }
    }
    return false;
  }

  protected boolean isCommonReqIFAttributeDef(
      AttributeDefinition def) {
    boolean isCommonAttribute = false;
    if (def != null && def.getLongName() != null) {
      // The check is by long name against the common map, not by sameAs, so DOORS 9 definitions
      // recognised through their sameAs do not pass here.
      isCommonAttribute = importData.getCommonAttDefSameAsMap()
          .get(def.getLongName()) != null;
    }
    return isCommonAttribute;
  }

  /**
   * Converts a sameAs value coming out of ReqIF into the one used by the
   * server, if a mapping for it exists.
   * 
   * @param sameAs
   *          the current sameAs (returned by the public interface)
   * @return the sameAs value for the server
   */
  protected String transformPublicSameAs(String sameAs) {
    if (sameAs != null) {
      String transformedSameAs = ReqIfImportConstantMaps.externalSameAsMap
          .get(sameAs);
      if (transformedSameAs != null) {
        sameAs = transformedSameAs;
      }
    }
    return sameAs;
  }

  /**
   * Sets the sameAs for a particular attribute definition.
   * 
   * @param conceptUri
   * @param sameAs
   */
  protected void setAttributeSameAs(String conceptUri, String sameAs) {
    setAttributeTitleAndSameAs(conceptUri, null, sameAs);
  }

  protected void setAttributeTitleAndSameAs(String conceptUri, String title,
      String sameAs) {
    // Load or save failures are only printed; the caller is not told the sameAs was not updated.
    try {
      com.ibm.rdm.fronting.server.common.types.AttributeDefinition attrdef = loadAttributeDefinition(conceptUri);
      if (title != null) {
        attrdef.setTitle(title);
      }
      // The sameAs is always written, so passing null clears an existing sameAs.
      attrdef.setSameAs(sameAs);
      saveAttributeDefinition(conceptUri, attrdef);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  protected com.ibm.rdm.fronting.server.common.types.AttributeDefinition loadAttributeDefinition(
      String uri) throws Exception {
    StorageParams storageParams = new StorageParams();
    storageParams.setURI(uri);
    IServiceResponse response = IStorageService.RETRIEVE.create(storageParams)
        .execute();
    // The first AttributeDefinition resource in the retrieved model is used; a model holding
    // several keeps only that one.
    Model model = (Model) response.getAdapter(Model.class);
    Resource typeResource = RDFUtil.getFirstResource(model,
        RRMType.AttributeDefinition);
    return com.ibm.rdm.fronting.server.common.types.AttributeDefinition
        .deserialize(typeResource);
  }

  protected String saveAttributeDefinition(String conceptUri,
      com.ibm.rdm.fronting.server.common.types.AttributeDefinition attrdef)
      throws Exception {
    Model model = attrdef.getModel();
    // The serialized string is discarded; only the call itself happens here.
    RDFWriterUtil.serializeModelToString(RRMProjectTemplates.getWriter(model),
        model, "");

    TypeParams typeParams = new TypeParams();
    typeParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
    typeParams.setProjectContext(importData.getProjectUri());
    typeParams.setComponent(importCommand.getContext().getComponentUri());
    typeParams.setConfigurationUri(importCommand.getContext()
        .getConfiguration());
    // Validation is skipped so the type can be updated during import before related types are
    // consistent.
    typeParams.setSkipValidationDuringTypeImport(true);
    typeParams.setConceptUri(conceptUri);
    typeParams.setType(model.getResource(conceptUri));
    IServiceResponse response = ITypeService.UPDATE.create(typeParams)
        .execute();
    // The returned value is the Location property of the update response.
    return response.getProperty("Location").toString();
  }

  protected AttributeType getAttributeTypeForAttributeDefinition(
      IProjectTypeSystem projectTypeSystem, String attrDefUrl) {
    AttributeType attributeType = null;
    try {
      com.ibm.rdm.fronting.server.common.types.BaseType baseType = projectTypeSystem
          .getType(attrDefUrl);
      if (baseType != null) {
        // The cast assumes the URI names an attribute definition; any other type raises an
        // exception that is caught and logged, leaving the result null.
        com.ibm.rdm.fronting.server.common.types.AttributeDefinition attrDef = (com.ibm.rdm.fronting.server.common.types.AttributeDefinition) baseType;
        if (attrDef != null) {
          attributeType = projectTypeSystem
              .getAttributeType(attrDef.getRange());
        }
      }
    } catch (Exception ex) {
      logger
          .error("Exception encountered when retrieving type for attrdef : "
              + ex.getMessage());
    }
    return attributeType;
  }

  /**
   * Checks for the presence of attrdef with user data type.
   * 
   * @param attrDefUrl
   *          the attrdef URI to test
   * @return true if the attrdef is a user data type
   */
  protected boolean hasUserDataType(IProjectTypeSystem projectTypeSystem,
      String attrDefUrl) {
    AttributeType attributeType = getAttributeTypeForAttributeDefinition(
        projectTypeSystem, attrDefUrl);
    // Only attribute types whose sameAs is exactly the user attribute type URI count as user data
    // types.
    if (attributeType != null
        && attributeType.getSameAs() != null
        && attributeType.getSameAs().equals(
            "http://www.ibm.com/xmlns/rdm/types/UserAttributeType")) {
      return true;
    }
    return false;
  }

  /**
   * Checks for the presence of attrdefs with data types incorrectly defined
   * 
   * @param projectTypeSystem
   */
  protected void repairForeignUserAttributes(
      IProjectTypeSystem projectTypeSystem) {
    // Both plain and "ReqIF."-prefixed titles are checked, because either form may exist in the
    // project; missing ones come back null and are skipped.
    String foreignCreatedByAttrUri = projectTypeSystem
        .findAttributeDefinitionUriByTitle(
            "ForeignCreatedBy", true);
    String foreignModifiedByAttrUri = projectTypeSystem
        .findAttributeDefinitionUriByTitle(
            "ForeignModifiedBy", true);
    String foreignCreatedByAttrUri2 = projectTypeSystem
        .findAttributeDefinitionUriByTitle(
            "ReqIF.ForeignCreatedBy", true);
    String foreignModifiedByAttrUri2 = projectTypeSystem
        .findAttributeDefinitionUriByTitle(
            "ReqIF.ForeignModifiedBy", true);
    checkAndRepairForeignUserAttribute(projectTypeSystem, foreignCreatedByAttrUri);
    checkAndRepairForeignUserAttribute(projectTypeSystem, foreignModifiedByAttrUri);
    checkAndRepairForeignUserAttribute(projectTypeSystem, foreignCreatedByAttrUri2);
    checkAndRepairForeignUserAttribute(projectTypeSystem, foreignModifiedByAttrUri2);
  }

  /**
   * Load failures are logged and reported as false, so an unreadable attribute is never repaired.
   */
  protected boolean attributeHasForeignUserSameAsValue(String attributeUri) {
    boolean hasForeignUserSameAsValue = false;
    try {
      com.ibm.rdm.fronting.server.common.types.AttributeDefinition attrdef = loadAttributeDefinition(attributeUri);
      if (attrdef != null) {
        if (ReqIfImportConstantMaps.foreignUserAttributeSameAsValues
            .contains(attrdef.getSameAs())) {
          hasForeignUserSameAsValue = true;
        }
      }
    } catch (Exception ex) {
      logger
          .error("Exception encountered when checking foreign attribute sameAs : "
              + ex.getMessage());
    }
    return hasForeignUserSameAsValue;
  }

  protected void checkAndRepairForeignUserAttribute(
      IProjectTypeSystem projectTypeSystem, String attributeUri) {
    try {
      // Both checks must hold: the attribute must use the user data type and still carry a foreign
      // user sameAs. Clearing the sameAs then stops it being matched as a foreign user attribute.
      if ((attributeUri != null)
          && hasUserDataType(projectTypeSystem, attributeUri)
          && attributeHasForeignUserSameAsValue(attributeUri)) {
        setAttributeSameAs(attributeUri, null);
      }
    } catch (Exception ex) {
      logger
          .error("Exception encountered when repairing foreign attributes : "
              + ex.getMessage());
    }
  }
}

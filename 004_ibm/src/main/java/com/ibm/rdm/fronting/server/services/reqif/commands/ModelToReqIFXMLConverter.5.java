package com.ibm.rdm.fronting.server.services.reqif.commands;

import com.google.common.base.Optional;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.reqif.WrappedResource;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.services.configure.ConfigureMessages;
import com.ibm.rdm.fronting.server.services.reqif.classes.AttributeDefinitionAlias;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.ReqIFExportMappingContext;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.views.ReqIfModuleViewContext;
import com.ibm.rdm.fronting.server.services.reqif.commands.linkfixup.ArtifactModelExportFixer;
import com.ibm.rdm.fronting.server.services.reqif.internal.LinkEndModuleLocation;
import com.ibm.rdm.fronting.server.services.reqif.internal.XMLNamespaceAwareWriter;
import com.ibm.rdm.fronting.server.services.reqif.internal.XMLWriter;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDExportMapping;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.util.Config;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.LogFactory;

public class ModelToReqIFXMLConverter {

	private enum ArtifactType 
	{
		ARTIFACT,
		MODULE,
		LINK
	}
	
	private final IAlternateIDExportMapping idMappingForExport;
	private final List<String> importWarnings;
	private final String projectUri;
	private final InternalHttpExecutionContext httpContext;
	private final IProjectTypeSystem projectTypeSystem;
	
	
	private final HashSet <String> referencedAttributeTypes = new HashSet <String> ();
	private final List <AttributeDefinitionAlias> attributeDefinitionAliasingList = new ArrayList <AttributeDefinitionAlias> ();
	private final HashMap <String, String> workFlowTypeofMap = new HashMap <String, String> ();
	private final HashMap <String, String> dataTypeMap = new HashMap <String, String> ();
	private final HashMap <String, WrappedResource> wrappedResourceMap;
	private final HashMap <String, String> wrapperResourceToWrappedIDMap;
	
	private final String descriptionAttDef;
	private final String primaryTextAttDef;
	private final String titleAttDef;

	private ReqIfModuleViewContext moduleViewContext = null;
	
	private final List <Artifact> diagramArtifacts = new ArrayList<Artifact>();

	private List<String> nonEditableAttributes;

	private Boolean ddcModulePresent = false;

	private final ReqIFExportMappingContext exportMappingContext;

private String convertAttributeDefinitonToReqIFFormat(String ofType, String attDefUri, XMLWriter xmlWriter, XMLNamespaceAwareWriter extendedMetadataWriter)throws Exception
	{
		// Attributes to omit for RRC, or filtered out by the module view, are not printed.
		String title = null;
		String attDefIdentifier = idMappingForExport.getIDAndSetIfNotExist(attDefUri, ofType);

		String attTypeIdentifier = null;
		AttributeDefinition attributeDefinition = projectTypeSystem.getAttributeDefinition(attDefUri);
		if(attributeDefinition == null) 
		{
			// Returns null both for an unknown definition and, further down, for an omitted or
			// filtered one whose title was never read.
			return null;
		}
		
		boolean attributeToOmit = isAttributeToOmit (attDefUri, projectTypeSystem);
		boolean attributeFilteredByView = false;

		// View-mandatory definitions are never filtered by the module view, even when the view
		// would hide them.
		if (moduleViewContext != null && !isViewMandatoryAttributeDefinition(attributeDefinition.getSameAs())) 
		{
			attributeFilteredByView = moduleViewContext.shouldFilterOutAttribute(ofType, attDefUri);
		}
		
		if (!attributeToOmit && !attributeFilteredByView)
		{
			final String lastModifiedTime = getLastModifiedTimestamp(attDefUri );
			String attTypeUri = null;
			AttributeType attributeType = null;

			attTypeUri = attributeDefinition.getRange();
			if (attTypeUri != null)
			{
				attributeType = projectTypeSystem.getAttributeType(attTypeUri);
			}
			
			if (attTypeUri != null){
				attTypeIdentifier = idMappingForExport.getIDAndSetIfNotExist(attTypeUri);
			}
			String attributeTypeFromRange = null;

			MappingValue mappingValueForUri = null;
			String originalAttDefType = null;
			String originalAttTypeID = null;
			String originalAttributeTypeReference = null; 
			
			//finds out if this an object that was changed from ReqIF to RRC. if it is then the identifier is the old ReqIf Id
			mappingValueForUri = idMappingForExport.getMappingValueForUri (attDefUri, ofType);
			if (mappingValueForUri != null)
			{
				originalAttDefType = mappingValueForUri.getOriginalAttDefType();
				// An original XSD ENTITY type marks content that was XHTML in the source ReqIF, so
				// the attribute is exported as XHTML again.
				if (originalAttDefType != null && XSDDatatype.XSDENTITY.getURI().equals(originalAttDefType))
				{
					attributeTypeFromRange = "XHTML";
					if (attTypeUri != null)
					{
						referencedAttributeTypes.add(attTypeUri);
					}
				}
				
				originalAttributeTypeReference = mappingValueForUri.getOriginalDataTypeReference();
				if (originalAttributeTypeReference != null)
				{
					String identifier = idMappingForExport.getIDForUri(originalAttributeTypeReference);
					// The original type identifier is only reused if it was already mapped; an
					// unmapped original reference leaves the range-based identifier in place.
					if (identifier != null){
						originalAttTypeID = idMappingForExport.getIDAndSetIfNotExist(originalAttributeTypeReference);
						attTypeIdentifier = originalAttTypeID;
						referencedAttributeTypes.add(originalAttributeTypeReference);
					}
				}
				
			}

			//put additional processing for the well known attributes
			//If we have title, description, primary text or heading change their types to XHTML datatype
			final String titleValueAddDefId = idMappingForExport.getIDAndSetIfNotExist(titleAttDef, ofType);
			final String descriptionAttDefId = idMappingForExport.getIDAndSetIfNotExist(descriptionAttDef, ofType);
			final String ptAttDefId = idMappingForExport.getIDAndSetIfNotExist(primaryTextAttDef, ofType);
		
			
			final String headingAttDefId = idMappingForExport.getIDAndSetIfNotExist(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI, ofType);
        
			if (attributeTypeFromRange == null)
			{
				attributeTypeFromRange = getAttributeTypeFromRange(attributeType,attTypeUri);

				// getAttributeType returns null when the range is null or unknown, so this line
				// throws for an attribute definition without a resolvable range unless an XHTML
				// mapping above already set attributeTypeFromRange.
				if (attributeType.getTitle().equalsIgnoreCase("Default"))
				{
					workFlowTypeofMap.put(attTypeUri,ofType);
				}
			}			


			// The identifiers are compared rather than the URIs because getIDAndSetIfNotExist with
			// ofType yields the per-type identifier, so a custom definition that maps onto a
			// well-known one is still caught.
			if (attDefIdentifier.equals(titleValueAddDefId) ||
					attDefIdentifier.equals(descriptionAttDefId) ||
					attDefIdentifier.equals(ptAttDefId) ||attDefIdentifier.equals(headingAttDefId)){
				attributeTypeFromRange = "XHTML";
				//keep the original data type identifier if that type already maps to XHTML,
				//otherwise use the well known XHTML string data type
				boolean ignore = false;
				// Only an original type found in the mapping keeps its identifier, and only when
				// that type itself resolves to XHTML; otherwise the export would declare an XHTML
				// definition pointing at a non-XHTML datatype.
				if (originalAttTypeID != null && originalAttributeTypeReference != null){
					AttributeType attributeType2 = projectTypeSystem.getAttributeType(originalAttributeTypeReference);
					if (attributeType2 != null){
						String attributeTypeFromRange2 = getAttributeTypeFromRange(attributeType2,originalAttributeTypeReference);
						if ("XHTML".equals(attributeTypeFromRange2)){
							ignore = true;
						}
					}
				}
				if (!ignore){
					attTypeIdentifier = idMappingForExport.getIDAndSetIfNotExist(RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI);
				}
			}

			String attributeDefinitionTypeString = getAttributeDefinitionTypeString(attributeTypeFromRange);
			String attributeDefinitionTypeRefString = getAttributeDefinitionTypeRefString(attributeTypeFromRange);
			String dataTypeRefString = getDataTypeRefString(attributeTypeFromRange);

			// attributeType can still be null here when the range was missing and the mapping
			// value forced XHTML; hasSameAs would then throw.
			if (dataTypeRefString.equals("DATATYPE-DEFINITION-XHTML-REF") && attributeType.hasSameAs())
			{
				String string_sameAs = attributeType.getSameAs();
				if (string_sameAs.equals("http://www.w3.org/2001/XMLSchema#string"))
				{
					// change identifier to one associated to the Well known Attribute ID for a string
					attTypeIdentifier = idMappingForExport.getIDAndSetIfNotExist(com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI);
				}
			}


			String desc = null;
			title = attributeDefinition.getTitle();
			if (Config.getInstance().isReqIFExportCommonNames())
			{			
				String sameAsUri = attributeDefinition.getSameAs();
				String commonName = commonAttDefSameAsExportMap.get (sameAsUri);
				if (commonName != null)
				{
					title = commonName;
				}

				// A definition exported under the common name ReqIF.ForeignID is always written as
				// a STRING attribute, and the three derived tag strings must be recomputed
				// together so the definition tag, type reference and data type reference stay
				// consistent.
				if ("ReqIF.ForeignID".equalsIgnoreCase(commonName))
				{
					attributeTypeFromRange = "STRING";
					attributeDefinitionTypeString = getAttributeDefinitionTypeString(attributeTypeFromRange);
					attributeDefinitionTypeRefString = getAttributeDefinitionTypeRefString(attributeTypeFromRange);
					dataTypeRefString = getDataTypeRefString(attributeTypeFromRange);

					// change identifier to one associated to the Well known Attribute ID for a string
					final String nameOfStringType = ((ConfigureMessages) RRSNLS.getNLS(ConfigureMessages.class)).String_title;
					// get Uri for well known String Type
					final String stringType = projectTypeSystem.findAttributeTypeUriByTitle(nameOfStringType,true);
					// If the localized String type title has no match in the project, the
					// identifier chosen earlier is kept even though the tags now say STRING.
					if (stringType != null) {
						attTypeIdentifier = idMappingForExport.getIDAndSetIfNotExist(stringType);
					}
				}

			}

			desc = attributeDefinition.getDescription();

			HashMap <String, String> params = new HashMap <String, String> ();
			params.put("IDENTIFIER", attDefIdentifier);
			if ( lastModifiedTime != null){
				params.put("LAST-CHANGE", lastModifiedTime);
			}else{
				// ReqIF requires LAST-CHANGE, so the epoch is used when no timestamp is known.
				params.put("LAST-CHANGE", "1970-01-01T00:00:00.000Z"); // If last changed is not found, put some value from past (1970-01-01)
			}
			
			// Editability is only restricted when a DDC module is present and a non-empty list of
			// non-editable attributes exists; in every other case the definition is marked
			// editable. When restricted, a listed definition gets no IS-EDITABLE parameter at all.
			if (this.nonEditableAttributes != null && this.nonEditableAttributes.size() > 0 && this.ddcModulePresent) {
				if (!this.nonEditableAttributes.contains(attributeDefinition.getUrl())) {
					params.put("IS-EDITABLE", "true");
				}
			}
			else {
				params.put("IS-EDITABLE", "true");
			}
			
			if (title != null){
				params.put ("LONG-NAME", title);
			}
			if (desc != null){
					params.put ("DESC", desc);
			}
			if("ATTRIBUTE-DEFINITION-ENUMERATION".equals(attributeDefinitionTypeString)){
				final boolean multiValued = attributeDefinition.isMultiValued();
				params.put("MULTI-VALUED", String.valueOf(multiValued));			
			}
			xmlWriter.startTag(attributeDefinitionTypeString, params);

			xmlWriter.startTag("TYPE", null);
			xmlWriter.startTag( dataTypeRefString, null,false );
			
			// Before printing identifier from mapping, check if this attribute has original attribute type associated
			// If yes, then we need to use this to preserve type change 
			Optional<String> originalDataType = exportMappingContext.getOriginalDataTypeForAttribute(attDefIdentifier);
			if (originalDataType.isPresent())
			{
				attTypeIdentifier = originalDataType.get();
				exportMappingContext.addRemappedAttribute(attDefIdentifier, attTypeIdentifier);
			}
			
			xmlWriter.append(attTypeIdentifier);
			xmlWriter.endTag( dataTypeRefString,false );
			xmlWriter.endTag("TYPE");
			xmlWriter.endTag(attributeDefinitionTypeString);

			/*attributes related to the ValueAttribute must match the attribute types for*/
			/*Attribute definition in the module*/
			if (dataTypeRefString.equals("DATATYPE-DEFINITION-XHTML-REF"))
			{
				dataTypeMap.put(attTypeIdentifier, dataTypeRefString);
			}
			
			writeExtendedAttDefMetadata(extendedMetadataWriter, attDefIdentifier, attributeDefinition, attributeDefinitionTypeRefString, attDefUri, null);

			//queue up definition aliases for the export
			AttributeDefinitionAlias attrDefAlias = new AttributeDefinitionAlias(attDefIdentifier, attDefUri, ofType);
			attributeDefinitionAliasingList.add(attrDefAlias);

	    }
		return title;
	}
/**
 * Builds a map from a contributor, creator, ForeignCreatedBy or ForeignModifiedBy key to a
 * two-element list of the attribute definition URL and the value with each "%20" turned into a
 * space. A later attribute with the same key replaces an earlier one.
 */
private Map<String, List<String>> createForeignAttributes(List<Attribute> attrValList, String configuration) {

	Map<String, List<String>> foreignAttributes = new HashMap<String, List<String>>();
	
	IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
	IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(projectUri, configuration);
	
	for (Iterator<Attribute> iterator = attrValList.iterator(); iterator.hasNext();) {
		Attribute attribute = iterator.next();
		try {
			String attrDefUrl = attribute.getAttrDef();
			AttributeDefinition attrDef = typeSystem.getAttributeDefinition(attrDefUrl);
			if (attrDef != null) {
				String sameAsObjectUri = attrDef.getSameAs();
				if (sameAsObjectUri != null) {
					String encodedSpace = "%20";
					String decodedSpace = " ";
					// Lowercased so the endsWith checks below, which also lowercase their suffix,
					// match regardless of case.
					sameAsObjectUri = sameAsObjectUri.toLowerCase();
					if (sameAsObjectUri.equalsIgnoreCase(DCTerms.getURI()+(DC.contributor.getLocalName()))) {
						List<String> contributorUri = new ArrayList<String>();
						contributorUri.add(attrDefUrl);
						contributorUri.add(attribute.getAttrValue().replaceAll(encodedSpace, decodedSpace));
						foreignAttributes.put(DC.contributor.getLocalName(), contributorUri);
					}
					else if (sameAsObjectUri.equalsIgnoreCase(DCTerms.getURI()+(DC.creator.getLocalName()))) {
						List<String> creatorUri = new ArrayList<String>();
						creatorUri.add(attrDefUrl);
						creatorUri.add(attribute.getAttrValue().replaceAll(encodedSpace, decodedSpace));
						foreignAttributes.put(DC.creator.getLocalName(), creatorUri);
					}
					else if (sameAsObjectUri.endsWith("ForeignCreatedBy".toLowerCase())) {

						List<String> foreignCreatedByUri = new ArrayList<String>();
						foreignCreatedByUri.add(attrDefUrl);
						foreignCreatedByUri.add(attribute.getAttrValue().replaceAll(encodedSpace, decodedSpace));
						foreignAttributes.put("ForeignCreatedBy", foreignCreatedByUri);
					}
					else if (sameAsObjectUri.endsWith("ForeignModifiedBy".toLowerCase())) {
						List<String>foreignmodifiedByUri = new ArrayList<String>();
						foreignmodifiedByUri.add(attrDefUrl);
						foreignmodifiedByUri.add(attribute.getAttrValue().replaceAll(encodedSpace, decodedSpace));
						foreignAttributes.put("ForeignModifiedBy", foreignmodifiedByUri);
					}
				}
			}
		}
		catch(Exception e){
			LogFactory.getLog(getClass()).error("Error", e);
		}
	}
	
	return foreignAttributes;
}
	
/**
 * Writes one SPEC-OBJECT to xmlWriter, then, if needed, its SPEC-OBJECT-EXTENSION and the
 * locations of link targets outside the package to extendedMetadataWriter. Returns the name found
 * while writing attribute values.
 */
public String convertArtifactToReqIFFormat(String lastModified, String uri, 
			Artifact artifact, XMLWriter xmlWriter, XMLNamespaceAwareWriter extendedMetadataWriter, List <String> enumTypes, 
			String primaryTextAttDefUri, final String dcTermsIdentifierAttrDef, final String titleAttDef,
			byte [] base64EncodedBinary, Map <String, LinkEndModuleLocation> endpointNotInPackageList, List<String> linkTargetsPrinted, String artifactId, Set<String> ddcByAttributeModules) throws UnsupportedEncodingException
	{

		String name = null;

		// Copied before fixResource runs, so the attribute values written below are the ones taken
		// before the fixer changes the artifact.
		List <Attribute> attributeList = new ArrayList <Attribute> ();
		if(artifact.getAttrValList()!= null) {
			for (Iterator <Attribute> iterator = artifact.getAttrValList().iterator(); iterator.hasNext();) {
				attributeList.add(iterator.next());
			}
		}

		String ofType = null;
		List <String> ofTypeList = artifact.getOfTypeList();
		// An artifact with several types is exported under its first one only; with none, ofType
		// stays null.
		if (!ofTypeList.isEmpty())
		{
			ofType = ofTypeList.get(0);
		}

		// fix the artifact to be exported according to export type
		ArtifactModelExportFixer artifactModelFixer = new ArtifactModelExportFixer (projectUri, httpContext.getConfiguration(), httpContext, importWarnings, enumTypes, idMappingForExport, primaryTextAttDefUri, wrappedResourceMap, wrapperResourceToWrappedIDMap);
		// Must run before the SPEC-OBJECT is written, since the fixer changes the artifact and
		// reports whether heading and primary text were combined.
		artifactModelFixer.fixResource(uri, artifact, null);

		String identifier = idMappingForExport.getIDAndSetIfNotExist(uri);
		// Stored on the artifact so later steps reuse the identifier without another mapping
		// lookup.
		artifact.setId(identifier); // cache id lookup
				
		HashMap <String, String> params = new HashMap <String, String> ();
		
		params.put("IDENTIFIER", identifier);
	
		if ( lastModified != null){
			params.put("LAST-CHANGE", lastModified);
		}else{
			// reqIF requires a date, so add it in with some value from past (1970-01-01) if not found
			params.put("LAST-CHANGE", "1970-01-01T00:00:00.000Z");
		}

		xmlWriter.startTag("SPEC-OBJECT", params);
		name = updateTypeAndAttributeValues(artifact, xmlWriter,ArtifactType.ARTIFACT, base64EncodedBinary, primaryTextAttDefUri,dcTermsIdentifierAttrDef,titleAttDef,ofType, artifactModelFixer.isContainsCombinedHeadingAndPrimaryText(), attributeList,artifactId, ddcByAttributeModules);


		xmlWriter.endTag("SPEC-OBJECT");

		
		boolean isHeading = false;
		String boundArtifact = null;
		if (artifact instanceof Binding)
		{
			final Boolean heading = ((Binding) artifact).isHeading();
			if (heading != null)
			{
				isHeading = heading.booleanValue();
			}
			boundArtifact = ((Binding) artifact).getBoundArtifact();
		}
		final Boolean hasServerGeneratedTitleVal = artifact.hasServerGeneratedTitle();
		boolean isGeneratedTitle=false;
		if (hasServerGeneratedTitleVal != null)
		{
			isGeneratedTitle= hasServerGeneratedTitleVal.booleanValue();
		}
		
		final boolean hasDiagram = artifact.hasDiagram();
		final boolean hasDiagramImage = artifact.hasDiagramImage();
		if (hasDiagram || hasDiagramImage){
			diagramArtifacts.add(artifact);
		}
			
		// The extension element is only written when at least one of these properties would add
		// content to it.
		if (artifact.getWrappedResourceUrl() != null || isHeading || boundArtifact != null || isGeneratedTitle || artifact.isRRCArtifact() || artifact.isNonEmptyCollection() || hasDiagram || hasDiagramImage){
			
			// write the extended meta data for this specobject
			extendedMetadataWriter.startTag("SPEC-OBJECT-EXTENSION", null);
			extendedMetadataWriter.startTagNoPrefix("SPEC-OBJECT-REF", false);
			extendedMetadataWriter.append(identifier);
			extendedMetadataWriter.endTagNoPrefix("SPEC-OBJECT-REF", false);
			if (isHeading)
			{
				extendedMetadataWriter.startTag("HEADING", null,false);
				extendedMetadataWriter.append(String.valueOf(isHeading));
				extendedMetadataWriter.endTag("HEADING", false);
			}
			if (isGeneratedTitle)
			{
				extendedMetadataWriter.startTag("HAS-SERVER-GENERATED-TITLE", null,false);
				extendedMetadataWriter.append(String.valueOf(isGeneratedTitle));
				extendedMetadataWriter.endTag("HAS-SERVER-GENERATED-TITLE", false);
			}
			if (artifact.isRRCArtifact()){
				final String rrcContent = artifact.getRrcContent();
				String escapeRRCStringForXML = escapeRRCStringForXML(rrcContent);
				extendedMetadataWriter.startTag("RRC-CONTENT", null,false);
				extendedMetadataWriter.append(escapeRRCStringForXML);
				extendedMetadataWriter.endTag("RRC-CONTENT", false);
			}
						
			if (artifact.isNonEmptyCollection()){
				extendedMetadataWriter.startTag("COLLECTION", null);
				List<String> containedArtifacts = artifact.getContainedArtifacts();
				for (String containedArtifact : containedArtifacts){
					extendedMetadataWriter.startTag("SPEC-OBJECT-REF", null,false);
					extendedMetadataWriter.append(containedArtifact);
					extendedMetadataWriter.endTag("SPEC-OBJECT-REF", false);	
				}
				extendedMetadataWriter.endTag("COLLECTION");	
			}

			if (artifact.getWrappedResourceUrl() != null)
			{
				String wrappedResourceidentifier = idMappingForExport.getIDAndSetIfNotExist(artifact.getWrappedResourceUrl());
			  	extendedMetadataWriter.startTag("WRAPPED-RESOURCE-REF", null,false);
				extendedMetadataWriter.append(wrappedResourceidentifier);
				extendedMetadataWriter.endTag("WRAPPED-RESOURCE-REF", false);	
			}
			
			if (boundArtifact != null)
			{
				String boundArtifactId = idMappingForExport.getIDAndSetIfNotExist(boundArtifact);
				extendedMetadataWriter.startTag("CORE-SPEC-OBJECT-REF", null,false);
				extendedMetadataWriter.append(boundArtifactId);
				extendedMetadataWriter.endTag("CORE-SPEC-OBJECT-REF", false);
			}
			
			if (hasDiagram)
			{
				extendedMetadataWriter.startTag("rm:DIAGRAM-REF", null,false);
				extendedMetadataWriter.append(artifact.getDiagramID());
				extendedMetadataWriter.endTag("rm:DIAGRAM-REF", false);	
			}
			if (hasDiagramImage)
			{
				extendedMetadataWriter.startTag("rm:DIAGRAM-IMAGE-REF", null,false);
				extendedMetadataWriter.append(artifact.getDiagramImageID());
				extendedMetadataWriter.endTag("rm:DIAGRAM-IMAGE-REF", false);
			}
			extendedMetadataWriter.endTag("SPEC-OBJECT-EXTENSION");
		}
		
		
		// Each target URI is written at most once across calls, because linkTargetsPrinted is
		// shared and updated here; blank URIs and locations with an empty path are skipped.
		if (endpointNotInPackageList.size()>0)
		{
			final Set<String> keys = endpointNotInPackageList.keySet();
			final Iterator<String> uris = keys.iterator();
			LinkEndModuleLocation moduleLoc = null;
			while (uris.hasNext())
			{
				String targetURI = uris.next();
				if (targetURI != null && !targetURI.trim().equals("") && !linkTargetsPrinted.contains(targetURI))
				{
					moduleLoc = endpointNotInPackageList.get(targetURI);
					if (moduleLoc != null && ! moduleLoc.getPath().equals("")){
						extendedMetadataWriter.startTag("SPEC-OBJECT-EXTENSION", null);
						writeLocation (extendedMetadataWriter, moduleLoc, targetURI);
						extendedMetadataWriter.endTag("SPEC-OBJECT-EXTENSION");
						linkTargetsPrinted.add(targetURI);
					}
				}
	        }
		}
		return name;		
	}

}

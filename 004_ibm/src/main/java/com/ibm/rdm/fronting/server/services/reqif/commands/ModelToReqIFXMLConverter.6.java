package com.ibm.rdm.fronting.server.services.reqif.commands;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMAggregate;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.common.reqif.WrappedResource;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFViewDefinition;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.services.reqif.internal.XMLNamespaceAwareWriter;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.internal.TypeResource;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDExportMapping;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.repository.common.util.NLS;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import org.apache.commons.logging.LogFactory;

public class ModelToReqIFXMLConverter {
	
	
	
	
	public static final Map<String,String> commonAttDefForViewsExport = Maps.newHashMap(
	new ImmutableMap.Builder<String,String>()
	.put(RRMType.ofType.getURI(),"rm-reqif.ArtifactType")
	.put(RRMAggregate.reuseCount.getURI(), "rm-reqif.ReuseCount")
	.build());

	
	private final IAlternateIDExportMapping idMappingForExport;
	private final IProjectTypeSystem projectTypeSystem;
	private final HashMap<String,String> sharedAttributesMap = new HashMap<String,String>();
	private final HashMap<String,WrappedResource> wrappedResourceMap;
	private final String descriptionAttDef;
	private final String primaryTextAttDef;	
	private final String titleAttDef;
	private final List<Artifact> diagramArtifacts = new ArrayList<Artifact>();
	
	
	private void updateReferencedWrappedResourcesInDiagramArtifactContent(Artifact artifact) {
		// Update referenced wrapped resources in artifact content
		if(artifact.hasDiagram()){
			String content = artifact.getDiagram();
			for(Map.Entry<String,WrappedResource> entry: wrappedResourceMap.entrySet()){
				String reqifID = entry.getKey();
				WrappedResource wr = entry.getValue();
				String absoluteUrl = wr.getWrappedResourceUrl();
				// The front-side URL prefix is stripped so that the relative path stored in the
				// diagram content can be matched. A URL without that prefix is used as it stands.
				String relativeUrl = absoluteUrl.replace(Config.getInstance().getRDMFrontSideURL(), "");
				// Every occurrence of the path is swapped for the ReqIF identifier. The swaps run
				// one after another over the same string, so a path that is a prefix of another
				// can also alter that longer path.
				content = content.replace(relativeUrl,reqifID);
			}
			artifact.setDiagram(content);			
		}
		if(artifact.hasDiagramImage()){
			String content = artifact.getDiagramImage();
			for(Map.Entry<String,WrappedResource> entry: wrappedResourceMap.entrySet()){
				String reqifID = entry.getKey();
				WrappedResource wr = entry.getValue();
				String absoluteUrl = wr.getWrappedResourceUrl();
				String relativeUrl = absoluteUrl.replace(Config.getInstance().getRDMFrontSideURL(), "");
				content = content.replace(relativeUrl,reqifID);
			}
			artifact.setDiagramImage(content);	
		}						
		
	}		
	
	
	public void convertDiagramAssets(XMLNamespaceAwareWriter extendedMetadataWriter) {			
		// Export Diagrams
		if(diagramArtifacts == null || diagramArtifacts.isEmpty())
			return;	
		
		extendedMetadataWriter.startTag("DIAGRAMS", null);
		for (Artifact artifact:diagramArtifacts) {
			// This rewrites the artifact's stored diagram and image content in place. A second
			// call on the same artifact searches text that has already been rewritten.
			updateReferencedWrappedResourcesInDiagramArtifactContent(artifact);
			if(artifact.hasDiagram()){
				HashMap<String, String> diagramParams = new HashMap<String, String>();
				diagramParams.put("IDENTIFIER", artifact.getDiagramID());
				extendedMetadataWriter.startTag("DIAGRAM", diagramParams);
				extendedMetadataWriter.append(escapeRRCStringForXML(artifact.getDiagram()));
				extendedMetadataWriter.endTag("DIAGRAM");
			}
			if(artifact.hasDiagramImage()){
				HashMap<String, String> diagramParams = new HashMap<String, String>();
				diagramParams.put("IDENTIFIER", artifact.getDiagramImageID());
				extendedMetadataWriter.startTag("DIAGRAM-IMAGE", diagramParams);
				extendedMetadataWriter.append(escapeRRCStringForXML(artifact.getDiagramImage()));
				extendedMetadataWriter.endTag("DIAGRAM-IMAGE");
			}						
		}

		extendedMetadataWriter.endTag("DIAGRAMS");

	}
	

	
	public void convertWrappedResources(XMLNamespaceAwareWriter extendedMetadataWriter) {		
		//Wrapped Resources
		if (wrappedResourceMap == null || wrappedResourceMap.isEmpty())
			return;
		
		extendedMetadataWriter.startTag("WRAPPED-RESOURCES", null);
		for (String wrappedResourceID : wrappedResourceMap.keySet()) {
			WrappedResource wrappedResource = wrappedResourceMap.get(wrappedResourceID);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("IDENTIFIER", wrappedResourceID);
			extendedMetadataWriter.startTag("WRAPPED-RESOURCE", params);
			// The content type and binary attribute child elements are each optional and are left
			// out when null.
			if (wrappedResource.getWrappedResourceContentType() != null) {
				extendedMetadataWriter.startTag("CONTENT-TYPE",null,false);
				extendedMetadataWriter.append(wrappedResource.getWrappedResourceContentType());
				extendedMetadataWriter.endTag("CONTENT-TYPE",false);
			}
			if (wrappedResource.getWrappedResourceBinaryAttribute() != null) {
				extendedMetadataWriter.startTagNoPrefix("ATTRIBUTE-DEFINITION-XHTML-REF",false);
				extendedMetadataWriter.append(wrappedResource.getWrappedResourceBinaryAttribute());
				extendedMetadataWriter.endTagNoPrefix("ATTRIBUTE-DEFINITION-XHTML-REF",false);
			}
			extendedMetadataWriter.endTag("WRAPPED-RESOURCE");
		}
		extendedMetadataWriter.endTag("WRAPPED-RESOURCES");
	}
	


	
	public void convertViewToReqIF(ReqIFViewDefinition view, GridView viewModel, XMLNamespaceAwareWriter writer, Set<String> modules) {
		String viewUri = view.getViewUri();
		String artifactUrl = viewModel.getScopeArtifactInstance();
		String artifactTypeUrl = viewModel.getScopeArtifactType();
		String scope = viewModel.getScope();
		// A view counts as in all modules only when it has no artifact scope, no type scope, and
		// the public-modules scope. Such a view is written once for each entry in the modules set.
		boolean useInAllModules = artifactUrl.isEmpty() && artifactTypeUrl.isEmpty() && Scope.MODULES_PUBLIC.value().equals(scope);	
		// Personal views end the export of this view with an exception whose message names the
		// view title.
		if (Scope.MODULES_PRIVATE.value().equals(scope) || Scope.PRIVATE.value().equals(scope)) {
			throw new IllegalArgumentException(NLS.bind("View {0} was not exported because it was a personal view.  Change the scope to public to export.",viewModel.getTitle()));
		}
		else if (useInAllModules) {
			for (String module: modules)
				convertViewInModule(module, viewUri, viewModel, writer);
		}
		else if (view.getModule() != null)
			convertViewInModule(view.getModule(), viewUri, viewModel, writer);			
		else if (artifactTypeUrl.isEmpty()){ //Export only if there is no type filter
			startViewTag(viewUri, viewModel, writer, null);
			convertViewColumnsToReqIF(viewUri, viewModel, writer);
			endViewTag(writer);
		}
	
	
	}
	
	protected void convertViewInModule(String module, String viewUri, GridView viewModel, XMLNamespaceAwareWriter writer) {
		startViewTag(viewUri, viewModel, writer, module);
		String moduleIdentifier = idMappingForExport.getIDForUri(module);		
		// When the module has no export identifier, the VIEW element is still opened and closed,
		// but without a SPECIFICATION-REF or COLUMNS.
		if (moduleIdentifier != null) {
			writer.startTagNoPrefix("SPECIFICATION-REF",false);
			writer.append(moduleIdentifier);
			writer.endTagNoPrefix("SPECIFICATION-REF",false);
			convertViewColumnsToReqIF(viewUri, viewModel, writer);
		}
		endViewTag(writer);
	}
	
	protected void startViewTag(String viewUri, GridView viewModel, XMLNamespaceAwareWriter writer, String associatedModule) {
		// The view gets an identifier on first use, and later calls for the same URI reuse it.
		String identifier = idMappingForExport.getIDAndSetIfNotExist(viewUri);
		String viewName = viewModel.getTitle();
		String viewDescription = viewModel.getDescription();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("IDENTIFIER", identifier);
		params.put("LONG-NAME", viewName);
		params.put("DESC", viewDescription);
		writer.startTag("VIEW", XmlNamespaces.IBMPublicReqIF.getPrefix(), params);
	}

	protected void endViewTag(XMLNamespaceAwareWriter writer) {
		writer.endTag("VIEW", XmlNamespaces.IBMPublicReqIF.getPrefix());
	}
	
	protected void convertViewColumnsToReqIF(String viewUri, GridView viewModel, XMLNamespaceAwareWriter writer) {
		writer.startTag("COLUMNS", XmlNamespaces.IBMPublicReqIF.getPrefix(), null);
		List<Resource> clientDataColumns = viewModel.getClientDataColumns(viewUri);
		int columnsAddedCount = 0;
		HashMap<String, MappingValue> idToUriMap = idMappingForExport.getIdToURIMap();
		
		for (Resource column : clientDataColumns) {
			GridView.GridColumnProperties columnProperties = viewModel.getPropertiesFromColumn(column);	

			AttrInfo attrInfo = null;
			if (columnProperties != null) {
				try {
					// Any failure while resolving a column is ignored, and the column falls back
					// to its common name alone.
					attrInfo = getReferenceStringForView(columnProperties, idToUriMap);
				} catch (Exception e){}
				
				String attributeCommonName = getAttributeCommonName(columnProperties.columnUri);
				
				if (attrInfo != null) {
					// Columns with neither a referenced identifier nor a common name are logged
					// and skipped, so they do not consume a column number.
					if (attrInfo.referenceId == null && attributeCommonName == null) {
						LogFactory.getLog(getClass()).warn(NLS.bind("No attribute identifier found for {0}",columnProperties.columnUri));
						continue;
					}
					// Column identifiers are 1-based and count only the columns actually written.
					// For example, if the second of three columns is skipped, the written columns
					// are numbered 1 and 2.
					columnsAddedCount ++;
					convertViewColumnToReqIF(columnsAddedCount, columnProperties.colWidth, attrInfo.referenceString, attrInfo.referenceId, attributeCommonName, attrInfo.linkCardinality, writer);
				} else if (attributeCommonName != null){
					columnsAddedCount ++;
					convertViewColumnToReqIF(columnsAddedCount, columnProperties.colWidth, null, null, attributeCommonName, null, writer);
				} else {
					LogFactory.getLog(getClass()).warn(NLS.bind("No attribute identifier found for {0}",columnProperties.columnUri));
				}
			}			
		}
		writer.endTag("COLUMNS", XmlNamespaces.IBMPublicReqIF.getPrefix());
	}
	
	protected AttrInfo getReferenceStringForView(GridView.GridColumnProperties columnProperties, HashMap<String, MappingValue> idToUriMap) {
		String columnUri = columnProperties.columnUri;		
		AttributeDefinition attrDefResource = null;
		Attribute attribute = null;		
		ModelToReqIFXMLConverter.AttrInfo toReturn = new AttrInfo();
		
		// The column type codes are compared without regard to case. Any other code leaves the
		// definition null, and the method returns null.
		if ("a".equalsIgnoreCase(columnProperties.columnType)){
			try {
				attrDefResource = projectTypeSystem.getAttributeDefinition(columnUri);
			} catch (Exception e) {}
		} else  if ("s".equalsIgnoreCase(columnProperties.columnType)){
			RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = null;
			// The module content column maps to the well-known primary text definition.
			if ("http://com.ibm.rdm/viewdata#moduleContentColumn".equals(columnUri)) {
				wellKnownAttributeDefinition = RRMType.WellKnownAttributeDefinition.PrimaryText;
			}
			else {
				wellKnownAttributeDefinition = RRMType.WellKnownAttributeDefinition.findWellKnownAttributeDefinition(columnUri);
			}
			if (wellKnownAttributeDefinition != null) {
				try {
					attrDefResource = projectTypeSystem.getWellKnownAttributeDefinition(wellKnownAttributeDefinition);
				} catch (Exception e) {}
			}
			else {
				try {
					attrDefResource = projectTypeSystem.getAttributeDefinition(columnUri);
				} catch (Exception e) {}							}
			
		} else if ("l".equalsIgnoreCase(columnProperties.columnType)){
			try {
				RRMType.WellKnownLinkType wellKnownLinkType = projectTypeSystem.getWellKnownLinkType(columnUri);
				if (wellKnownLinkType != null)
					wellKnownLinkType.getResource();
			} catch (Exception e) {}
			Matcher matcher = RRMViews.LINK_URL_CLIENT_PATTERN.matcher(columnUri);
			int matches = matcher.groupCount();
			boolean matched = matcher.matches();
			// The pattern has two groups, so a URI that does not match the whole link pattern
			// returns null here. Group 1 is read below as the link type URI and group 2 as the
			// direction.
			if (!(matches == 2)) {
				if (!matched)
				return null;					
			}
			String linkTypeUri = matcher.group(1);
			try {
				LinkType linkType = projectTypeSystem.getLinkType(linkTypeUri);
				if (linkType!= null) {
					toReturn.referenceString =  "SPEC-RELATION-TYPE-REF";
					toReturn.referenceId = idMappingForExport.getIDForUri(linkTypeUri);
					String cardinality = matcher.group(2);
					// Only the _SUB constant gives SUBJECT-TO-OBJECT; any other value in group 2
					// gives OBJECT-TO-SUBJECT.
					toReturn.linkCardinality = RRMViews.ClientConstants._SUB.name().equals(cardinality)? "SUBJECT-TO-OBJECT":"OBJECT-TO-SUBJECT";
					return toReturn;
				}					
			} catch (Exception e) {return null;}
		} 
		if (attrDefResource != null) {
			String attrTypeUri = attrDefResource.getRange();
			AttributeType attrType = null;
			try {
				attrType = projectTypeSystem.getAttributeType(attrTypeUri);
			} catch (Exception e) {}
			// The shared-attribute identifier is looked up by column URI first, then by the
			// definition URL. It may stay null, in which case only the common name can rescue the
			// column.
			String attrDefRefId = (sharedAttributesMap.get(columnProperties.columnUri));
			if (attrDefRefId == null) {
				attrDefRefId = (sharedAttributesMap.get(attrDefResource.getUrl()));
			}
			
			// When the attribute type cannot be resolved, the reference string stays null while
			// the reference ID may still be set.
			if (attrType!=null) {
				if(attrType.isEnumeration()){						
					toReturn.referenceString = getAttributeDefinitionTypeRefString("ENUMERATION");
				} else {
					String propertyResourceValue =attrType.getValueType();						
					XSDDatatype xsdDatatype = AttributeType.getXSDDatatype(propertyResourceValue);
					attribute = new Attribute(attrDefResource.getUrl(),null,xsdDatatype);
					toReturn.referenceString =  getAttributeDefinitionTypeRef(attribute,idToUriMap, primaryTextAttDef, titleAttDef, descriptionAttDef);
				}
			}
			
			toReturn.referenceId = attrDefRefId;
			
			return toReturn;
		}
		return null;
	}
	
	protected String getAttributeCommonName(String columnUri) {
		return commonAttDefForViewsExport.get(columnUri);
	}
	
	
	protected class AttrInfo {
		public String referenceString;
		public String referenceId;
		public String linkCardinality;
	}
	
	

	protected void convertViewColumnToReqIF(int colIdentifier, int colWidth, String attrDefTypeRefString, String attrDefRefId, String attributeCommonName, String linkCardinality, XMLNamespaceAwareWriter writer) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("IDENTIFIER", Integer.toString(colIdentifier));
		writer.startTag("COLUMN", XmlNamespaces.IBMPublicReqIF.getPrefix(), params);
		// The reference element is written only when an ID exists, and its tag name is whatever
		// reference string was chosen. A link column uses SPEC-RELATION-TYPE-REF.
		if (attrDefRefId != null) { // Reference the attribute definition or link type of this column.
			writer.startTagNoPrefix(attrDefTypeRefString,false);
			writer.append(attrDefRefId);
			writer.endTagNoPrefix(attrDefTypeRefString,false);
		}
		if (linkCardinality != null) { // This is a link column, so describe link cardinality
			writer.startTag("LINK-CARDINALITY", XmlNamespaces.IBMPublicReqIF.getPrefix(), null,false);
			writer.append(linkCardinality);
			writer.endTag("LINK-CARDINALITY", XmlNamespaces.IBMPublicReqIF.getPrefix(),false);
			
		}
		if (attributeCommonName != null) {
			writer.startTag("ATTRIBUTE-COMMON-NAME", XmlNamespaces.IBMPublicReqIF.getPrefix(), null,false);
			writer.append(attributeCommonName);
			writer.endTag("ATTRIBUTE-COMMON-NAME", XmlNamespaces.IBMPublicReqIF.getPrefix(),false);
		}
		writer.startTag("COLUMN-WIDTH", XmlNamespaces.IBMPublicReqIF.getPrefix(), null,false);
		writer.append(Integer.toString(colWidth));
		writer.endTag("COLUMN-WIDTH", XmlNamespaces.IBMPublicReqIF.getPrefix(),false);
		writer.endTag("COLUMN", XmlNamespaces.IBMPublicReqIF.getPrefix());
	}
	
	public static String escapeRRCStringForXML(String inputString) {
		if (inputString == null)
			return "";
		StringBuilder result = new StringBuilder();
		StringCharacterIterator iterator = new StringCharacterIterator(inputString);
		// Look through every character
		char xmlTextChar = iterator.current();
		while (xmlTextChar != CharacterIterator.DONE) {

			if (xmlTextChar == '<')
				result.append("&lt;");
			else if (xmlTextChar == '>')
				result.append("&gt;");
			else if (xmlTextChar == '\'')
				result.append("&#039;");
			else if (xmlTextChar == '&')
				result.append("&amp;");
			else {
				result.append(xmlTextChar); // ignores ""
			}
			xmlTextChar = iterator.next();
		}
		return (result.toString());
	}
	
	public boolean validateAttribute(String attrDefUri, String typeUri) {
		boolean validated = true;
		try {
			// The heading attribute is always accepted without consulting the type system.
			if (!attrDefUri.equals("http://www.ibm.com/rm/reqif#heading")) {
				TypeResource artifactType = projectTypeSystem.getTypeResourceMetadata(typeUri);
				BaseType baseType = artifactType.getType();
				if(baseType instanceof ObjectType){
					ObjectType type = (ObjectType) baseType;
					// Only an ObjectType can reject an attribute; any other base type passes.
					if (!type.containsAttribute(attrDefUri) ) {
						validated = false;
					}
				}
			}
		} 
		catch (Exception e) {
			// lookup failures leave the attribute treated as valid
		}
		return validated;
	}
	
	public boolean validateAttributeForWorkflow(String attrDefUri, String typeUri) {
		boolean validated = true;
		try {
			
			// Definitions that are not workflow attributes are always valid. A workflow attribute
			// is valid only when it is the one the object type names as its workflow attribute.
			AttributeDefinition attrDefResource = projectTypeSystem.getAttributeDefinition(attrDefUri);
			if(attrDefResource != null && attrDefResource.isWorkflow()){
				
				ObjectType artifactType = projectTypeSystem.getObjectType(typeUri);
				if(artifactType != null){
					String existingWorkflowAttribute = artifactType.getHasWorkflowAttribute();
					if(existingWorkflowAttribute == null || !existingWorkflowAttribute.equals(attrDefUri) ){
						validated = false;
					}
				}else
					validated = false;
			}
		} 
		catch (Exception e) {
			// Unlike validateAttribute, any lookup failure here counts as invalid.
			validated = false;
		}
		return validated;
	}
	
	public boolean shouldAllowValueResetToXHTML(String attributeValueType, String attDefUri, String ofType) {
		// An explicit XHTML value type allows the reset at once, before any type lookup.
		if ((!Strings.isNullOrEmpty(attributeValueType)) && attributeValueType.equals("ATTRIBUTE-VALUE-XHTML"))
			return true;
		
		//get the attribute definition resource with attDefUri
		AttributeDefinition attributeDefinition = projectTypeSystem.getAttributeDefinition(attDefUri);
		if(attributeDefinition!=null){
			//get the attribute type resource using its range value
			AttributeType attributeType = projectTypeSystem.getAttributeType(attributeDefinition.getRange());
			if(attributeType != null){
				String attributeTypeFromRange = getAttributeTypeFromRangeResource(attributeType,attributeDefinition.getRange());
				if(!Strings.isNullOrEmpty(attributeTypeFromRange)){
					String dataTypeDef = getDatatypeDefinitionTypeString(attributeTypeFromRange);
					if(!Strings.isNullOrEmpty(dataTypeDef) && "DATATYPE-DEFINITION-XHTML".equals(dataTypeDef)){
						return true;
					}
				}
			}
		}
		
		//Otherwise, check if the original datatype URI from the ID mapping
		//is the same as the XSD Entity one. If yes, return true.
		//Otherwise, return false.
		MappingValue mappingValueForUri = idMappingForExport.getMappingValueForUri(attDefUri,ofType);
		// The reset is also allowed when the mapping records that the attribute definition was
		// originally of the XSD ENTITY datatype.
		if(mappingValueForUri != null && mappingValueForUri.getOriginalAttDefType() != null && XSDDatatype.XSDENTITY.getURI().equals(mappingValueForUri.getOriginalAttDefType())){
			return true;
		}
		
		return false;
	}
}

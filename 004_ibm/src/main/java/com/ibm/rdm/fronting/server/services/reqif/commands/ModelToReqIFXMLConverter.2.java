package com.ibm.rdm.fronting.server.services.reqif.commands;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.linkPreferences.LinkPreferences;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.ObjectTypeExportResourceFixer;
import com.ibm.rdm.fronting.server.services.reqif.classes.AttributeDefinitionAlias;
import com.ibm.rdm.fronting.server.services.reqif.internal.XMLNamespaceAwareWriter;
import com.ibm.rdm.fronting.server.services.reqif.internal.XMLWriter;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDExportMapping;
import com.ibm.rdm.fronting.server.services.uid.IdTypeEntry;
import com.ibm.rdm.fronting.server.services.uid.IdentifierEquivalenceList;
import com.ibm.rdm.fronting.server.util.Config;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Converts a model into ReqIF XML.
public class ModelToReqIFXMLConverter {


	private final IAlternateIDExportMapping idMappingForExport;
	private final List<String> importWarnings;
	private final String projectUri;
	private final InternalHttpExecutionContext httpContext;
	private final IProjectTypeSystem projectTypeSystem;
	private final List<String> allAliasesList=new ArrayList<String>();
	private final List<AttributeDefinitionAlias> attributeDefinitionAliasingList=new ArrayList<AttributeDefinitionAlias>();
	private final HashMap<String,String> sharedAttributesMap =new HashMap<String,String>();
	private final Map<String, String> externalSameAsMap;
	private List<String> nonEditableAttributes;
	private Boolean ddcModulePresent=false;
	private String modulePrimaryTextAttrDefUri = null;


	/**
	 * Writes the ReqIF type element for ofType with its attribute definitions, and the matching
	 * extension element to rrmExtensionWriter. Each exported definition is appended to
	 * exportedAttDefs. Returns the type title, or null when it has none.
	 */
	public String convertObjectTypeToReqIFFormat(String lastModified, String ofType, XMLWriter xmlWriter, XMLNamespaceAwareWriter rrmExtensionWriter, List<AttDefInfo> exportedAttDefs, 
			boolean addHeadingAttDef, String primaryTextAttDefUri, LinkPreferences linkPreferences) throws Exception {

		Resource typeResource = projectTypeSystem.getTypeResource(ofType);

		Model typeModel = RRMModel.initialiseRRMModel();

		String longName = null;
		String desc=null;
		boolean artifactTypeIsForModules=false;

		if (typeResource.hasProperty(DCTerms.title)){				
			Statement property = typeResource.getProperty(DCTerms.title);
			longName=property.getString();				
		}

		if (typeResource.hasProperty(DCTerms.description)){				
			Statement property = typeResource.getProperty(DCTerms.description);
			desc=property.getString();				
		}

		//Create object for fixing up resources
		ObjectTypeExportResourceFixer modelFixer = new ObjectTypeExportResourceFixer(projectUri, httpContext.getConfiguration(), httpContext, importWarnings);

		HashMap<String,String> map=new HashMap<String,String>();

		Model fixedModel = modelFixer.fixResource(ofType, typeModel, typeResource, map);

		Resource fixedResource = fixedModel.getResource(ofType);
		fixedResource=typeResource;  // the fixed-up resource is not used; the original type resource is exported


		String identifier = idMappingForExport.getIDAndSetIfNotExist(ofType);

		HashMap<String,String> params=new HashMap<String,String>();
		params.put("IDENTIFIER",identifier);

		// A null timestamp is looked up from the type. If none is found, the epoch is written so
		// that LAST-CHANGE is always present.
		if (lastModified == null)
			lastModified=getLastModifiedTimestamp(ofType);	

			if (lastModified != null)
			params.put("LAST-CHANGE",lastModified);					
			else			// default timestamp when none is known
				params.put("LAST-CHANGE","1970-01-01T00:00:00.000Z");
			if (longName != null)
				params.put("LONG-NAME",longName);
			if (desc != null)
				params.put("DESC",desc);	

			String SPEC_TYPE="SPEC-OBJECT-TYPE";

			if (fixedResource.hasProperty(RRMType.defaultFormat) ) {
				Statement property = fixedResource.getProperty(RRMType.defaultFormat);
				if (property.getObject().isURIResource()){
					String defaultFormatEnumUri = property.getResource().getURI();              
					// A type counts as a module type when its default format enum URI contains the
					// Module format name. It is then written as SPECIFICATION-TYPE instead of
					// SPEC-OBJECT-TYPE.
					if(defaultFormatEnumUri!=null && defaultFormatEnumUri.contains(RRMType.ArtifactFormats.Module.getName())){
						SPEC_TYPE="SPECIFICATION-TYPE";
						artifactTypeIsForModules=true;
					}
				}
			}

			xmlWriter.startTag(SPEC_TYPE,params);
			xmlWriter.startTag("SPEC-ATTRIBUTES", null);

			//Write out system attribute definitions first (do not interleave)

			StmtIterator listProperties = fixedResource.listProperties(RRMType.hasSystemAttribute);

			// System attribute definitions are written before the other definitions, so they come
			// first in exportedAttDefs.
			while (listProperties.hasNext()) {
				Statement next = listProperties.next();
				String attDefUri = next.getResource().getURI();
				String attDefName = convertAttributeDefinitonToReqIFFormat(ofType,attDefUri, xmlWriter, rrmExtensionWriter);
				// A null name means the definition was not written, so it is not added to
				// exportedAttDefs or to the ordering.
				if (attDefName != null) {
					String attDefIdentifier = idMappingForExport.getIDAndSetIfNotExist(attDefUri,ofType);
					AttDefInfo info = new AttDefInfo(attDefName, attDefIdentifier, attDefUri);
					exportedAttDefs.add(info);
				}
			}

			listProperties = fixedResource.listProperties(RRMType.hasAttribute);

			while (listProperties.hasNext()) {

				Statement next = (Statement) listProperties.next();            	
				String attDefUri = next.getResource().getURI();
				// In a module type the primary text attribute definition is not exported as a
				// normal attribute. Its URI is kept so that populateAttributeDefinitionAliases
				// writes no aliases for it.
				if (attDefUri.equals(primaryTextAttDefUri) && artifactTypeIsForModules) {
					modulePrimaryTextAttrDefUri = attDefUri;
				} else {
					String attDefName=convertAttributeDefinitonToReqIFFormat(ofType,attDefUri, xmlWriter, rrmExtensionWriter);
					if (attDefName != null) {
						String attDefIdentifier = idMappingForExport.getIDAndSetIfNotExist(attDefUri,ofType);
						AttDefInfo info = new AttDefInfo(attDefName, attDefIdentifier, attDefUri);
						exportedAttDefs.add(info);
					}
				}

			}

			//Add attribute definition for hidden artifact heading attribute

			if(addHeadingAttDef){
				addHeadingAttributeDefinition(ofType, primaryTextAttDefUri, xmlWriter, rrmExtensionWriter);
				String attDefIdentifier = idMappingForExport.getIDAndSetIfNotExist(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI,ofType);
				AttDefInfo info = new AttDefInfo("ReqIF.ChapterName", attDefIdentifier, RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI);
				exportedAttDefs.add(info);

			}

			xmlWriter.endTag("SPEC-ATTRIBUTES");
			xmlWriter.endTag(SPEC_TYPE);		


			//Write extension

			rrmExtensionWriter.startTag("SPEC-OBJECT-TYPE-EXTENSION", null);		
			rrmExtensionWriter.startTag("SPEC-TYPE-REF",null,false);
			rrmExtensionWriter.append(identifier);
			rrmExtensionWriter.endTag("SPEC-TYPE-REF",false);

			if (fixedResource.hasProperty(OWL.sameAs) ) {

				Statement property = fixedResource.getProperty(OWL.sameAs);
				rrmExtensionWriter.startTag("SAME-AS",null,false);
				rrmExtensionWriter.append(XMLUtil.escapeStringForXML(property.getResource().getURI()));
				rrmExtensionWriter.endTag("SAME-AS",false);
			}

			if (fixedResource.hasProperty(RRMType.inCreationMenu) ) {
				Statement property = fixedResource.getProperty(RRMType.inCreationMenu);
				rrmExtensionWriter.startTag("IN-CREATION-MENU",null,false);
				rrmExtensionWriter.append(String.valueOf(property.getBoolean()));
				rrmExtensionWriter.endTag("IN-CREATION-MENU",false);
			}

			StmtIterator stmtIterator = fixedResource.listProperties(RRMType.objectTypeRole);
			while (stmtIterator.hasNext()) {
				Statement property = stmtIterator.next();
				String uri = property.getResource().getURI();
				rrmExtensionWriter.startTag("OBJECT-TYPE-ROLE",null,false);
				rrmExtensionWriter.append(String.valueOf(uri));
				rrmExtensionWriter.endTag("OBJECT-TYPE-ROLE",false);
			}

			if (fixedResource.hasProperty(RRMType.defaultFormat) ) {
				Statement property = fixedResource.getProperty(RRMType.defaultFormat);
				String defaultFormat=null;

				if (property.getObject().isURIResource()){
					String defaultFormatEnumUri = property.getResource().getURI();              
					AttributeDefinition artifactFormat = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat);
					String artifactFormatDataType =  projectTypeSystem.getAttributeType(artifactFormat.getRange()).getUrl();
					// A URI default format is written as the export ID of that enum value within
					// the artifact format data type. A literal default format is written as its
					// string form.
					defaultFormat=this.idMappingForExport.getEnumValueId(defaultFormatEnumUri, artifactFormatDataType);
				}
				else{
					defaultFormat=property.getObject().toString();	
				}

				rrmExtensionWriter.startTag("DEFAULT-FORMAT",null,false);
				rrmExtensionWriter.append(defaultFormat);
				rrmExtensionWriter.endTag("DEFAULT-FORMAT",false);

			}

			if (fixedResource.hasProperty(RRMType.iconReference) ) {
				Statement property = fixedResource.getProperty(RRMType.iconReference);
				String iconReference = property.getResource().getURI();
				rrmExtensionWriter.startTag("ICON-REFERENCE",null,false);
				rrmExtensionWriter.append(iconReference);
				rrmExtensionWriter.endTag("ICON-REFERENCE",false);
			}

			// With no link preferences, no CAN-BE-OBJECT-OF or CAN-BE-SUBJECT-OF elements are
			// written.
			if (linkPreferences != null) {
				List<String> canBeObjectOfLinkTypes = linkPreferences.getCanBeObjectOfLinkTypes();
				for (String objectLinkType : canBeObjectOfLinkTypes) {
					rrmExtensionWriter.startTag("CAN-BE-OBJECT-OF", null, true);
					rrmExtensionWriter.startTag("SPEC-RELATION-TYPE-REF", null, false);
					// Link type IDs are created on first use, so a link type referenced here gets
					// the same ID wherever it is exported later.
					String linkTypeId = this.idMappingForExport.getIDAndSetIfNotExist(objectLinkType);
					rrmExtensionWriter.append(linkTypeId);
					rrmExtensionWriter.endTag("SPEC-RELATION-TYPE-REF", false);
					rrmExtensionWriter.endTag("CAN-BE-OBJECT-OF", true);
				}
				
				List<String> canBeSubjectOfLinkTypes = linkPreferences.getCanBeSubjectOfLinkTypes();
				for (String subjectLinkType : canBeSubjectOfLinkTypes) {
					rrmExtensionWriter.startTag("CAN-BE-SUBJECT-OF", null, true);
					rrmExtensionWriter.startTag("SPEC-RELATION-TYPE-REF", null, false);
					String linkTypeId = this.idMappingForExport.getIDAndSetIfNotExist(subjectLinkType);
					rrmExtensionWriter.append(linkTypeId);
					rrmExtensionWriter.endTag("SPEC-RELATION-TYPE-REF", false);
					rrmExtensionWriter.endTag("CAN-BE-SUBJECT-OF", true);
				}
			}

			// Attribute ordering: a comma separated list of attribute definition URIs,
			// mapped to the attribute definition IDs in the export

			if (fixedResource.hasProperty(RRMType.attributeOrdering)) {
				Statement statement = fixedResource.getProperty(RRMType.attributeOrdering);
				if (statement.getObject().isLiteral()) {					
					Map<String,String> exportedAttDefIds = new HashMap<String,String>();
					for (AttDefInfo info : exportedAttDefs) {
						exportedAttDefIds.put(info.getUrl(),info.getReqIFID());
					}
					String orderingValue = statement.getString();
					// The stored ordering holds attribute definition URIs, some of them relative
					// to the types service. Each one is turned into the matching export ID, and
					// entries with no exported definition are dropped. For example, "a,b" with
					// only "a" exported becomes the single ID of "a".
					String [] split = orderingValue.split(",");
					StringBuffer newOrderingValue = new StringBuffer();
					for (String attrUri : split) {
						// A relative entry such as "attr1" becomes frontSideURL + "/" + types
						// fronting name + "/attr1", so it matches the absolute URIs held in
						// exportedAttDefs.
						String typesFrontSideURL = Config.getInstance().getRDMFrontSideURL()+"/"+RRCConstants.Service.Types.getFrontingName();
						if (!attrUri.startsWith(typesFrontSideURL)) {
							attrUri = typesFrontSideURL+"/"+attrUri;
						}
						if (exportedAttDefIds.containsKey(attrUri)) {
							if (newOrderingValue.length() > 0) {
								newOrderingValue.append(",");
							}
							String id = exportedAttDefIds.get(attrUri);
							newOrderingValue.append(id);	
						}
					}					
					// No ATTRIBUTE-ORDERING element is written when nothing in the ordering maps
					// to an exported definition. This covers an empty ordering string too.
					if (newOrderingValue.length() > 0) {
						rrmExtensionWriter.startTag("ATTRIBUTE-ORDERING", null, false);
						rrmExtensionWriter.append(newOrderingValue);
						rrmExtensionWriter.endTag("ATTRIBUTE-ORDERING",false);
					}					
				}
			}

			rrmExtensionWriter.endTag("SPEC-OBJECT-TYPE-EXTENSION");

			return longName;
	}

	/**
	 * Returns true when any of the given aliases was already written by an earlier call to
	 * populateAttributeDefinitionAliases.
	 */
	public boolean alreadyAliased(String identifier,List<IdTypeEntry> aliases){
		boolean alreadyOutput=false;

		if (allAliasesList.contains(identifier)){
			alreadyOutput=false;
		}

		for (IdTypeEntry alias:aliases){
			if (allAliasesList.contains(alias.identifier)){
				alreadyOutput=true;
				break;
			}          
		}    
		return alreadyOutput;      
	}

	/**
	 * Writes one alias list for each recorded attribute definition whose equivalent identifiers
	 * have not yet been written. The equivalence list is rebuilt from the current URI-to-ID map,
	 * so IDs assigned during the export are included.
	 */
	public void populateAttributeDefinitionAliases(XMLNamespaceAwareWriter extendedMetadataWriter){

		IdentifierEquivalenceList equivalenceList = new IdentifierEquivalenceList();
		equivalenceList.populate(idMappingForExport.getUriToIdMap());

		for (AttributeDefinitionAlias attrDefAlias : attributeDefinitionAliasingList ) {

			List<IdTypeEntry> aliases=equivalenceList.getAliases(attrDefAlias.getUrl());

			// Aliases are written only when the equivalence list has some, when none of them was
			// already written for an earlier definition, and when they are more than just this
			// definition's own identifier.
			if (aliases!=null && aliases.size()>0 && !alreadyAliased(attrDefAlias.getIdentifier(), aliases) && (aliases.size()!=1 || !(aliases.get(0).identifier.equals(attrDefAlias.getIdentifier())))  ){

				extendedMetadataWriter.startTag("ATTRIBUTE-DEFINITION-ALIAS-LIST", XmlNamespaces.IBMPublicReqIF.getPrefix(), null);

				String typeIdentifier = idMappingForExport.getIDForUri(attrDefAlias.getTypeUrl());
				extendedMetadataWriter.startTag("ATTRIBUTE-DEFINITION-ALIAS",null,false);
				extendedMetadataWriter.append(attrDefAlias.getIdentifier()+","+typeIdentifier);

				// Written identifiers are recorded so that later definitions sharing them are not
				// listed a second time.
				allAliasesList.add(attrDefAlias.getIdentifier());
				extendedMetadataWriter.endTag("ATTRIBUTE-DEFINITION-ALIAS",false);

				for (IdTypeEntry alias : aliases  ) {

					// The definition's own identifier is already the first entry of the list. For
					// the module primary text definition only that first entry is written.
					if (!alias.identifier.equals(attrDefAlias.getIdentifier())  && !attrDefAlias.getUrl().equals(modulePrimaryTextAttrDefUri)) {
						typeIdentifier = idMappingForExport.getIDForUri(alias.typeUri);
						extendedMetadataWriter.startTag("ATTRIBUTE-DEFINITION-ALIAS",null,false);

						extendedMetadataWriter.append(alias.identifier+","+typeIdentifier);
						extendedMetadataWriter.endTag("ATTRIBUTE-DEFINITION-ALIAS",false);   
						allAliasesList.add(alias.identifier);
					}
				}

				extendedMetadataWriter.endTag("ATTRIBUTE-DEFINITION-ALIAS-LIST", XmlNamespaces.IBMPublicReqIF.getPrefix());
			}
		}      
	}


	/**
	 * Writes a hidden XHTML ReqIF.ChapterName definition for the type. It borrows its description
	 * and timestamp from the primary text definition, so primaryTextAttDefUri must resolve to a
	 * definition.
	 */
	private void addHeadingAttributeDefinition(String ofType, String primaryTextAttDefUri, XMLWriter xmlWriter, XMLNamespaceAwareWriter rrmExtensionWriter) throws Exception {
		String title = "ReqIF.ChapterName";
		String attDefIdentifier = idMappingForExport.getIDAndSetIfNotExist(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI,ofType);
		AttributeDefinition attributeDefinition  = projectTypeSystem.getAttributeDefinition(primaryTextAttDefUri);
		String lastModifiedTime = getLastModifiedTimestamp(primaryTextAttDefUri);
		String attTypeIdentifier = idMappingForExport.getIDAndSetIfNotExist(RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI);
		String attributeTypeFromRange = "XHTML";
		String attributeDefinitionTypeString = getAttributeDefinitionTypeString(attributeTypeFromRange);
		String attributeDefinitionTypeRefString = getAttributeDefinitionTypeRefString(attributeTypeFromRange);
		String dataTypeRefString = getDataTypeRefString(attributeTypeFromRange);

		//We use description from primary text attribute def.
		String desc=attributeDefinition.getDescription();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("IDENTIFIER", attDefIdentifier);
		if(lastModifiedTime!=null)
			params.put("LAST-CHANGE", lastModifiedTime);
		else					// default timestamp when none is known
			params.put("LAST-CHANGE","1970-01-01T00:00:00.000Z");
		// IS-EDITABLE is left out only when a DDC module is present and the primary text
		// definition is in the non-editable list. In every other case it is set to "true".
		if(nonEditableAttributes!=null && nonEditableAttributes.size()>0 && ddcModulePresent)
		{				
			
			if(!nonEditableAttributes.contains(attributeDefinition.getUrl()))
				params.put("IS-EDITABLE", "true");
			
			
		}
		else{
			params.put("IS-EDITABLE", "true");
		}
			
		if (title != null)
			params.put("LONG-NAME", title);
		if (desc != null)
			params.put("DESC",desc);

		xmlWriter.startTag(attributeDefinitionTypeString, params);
		xmlWriter.startTag("TYPE", null);
		xmlWriter.startTag(dataTypeRefString, null, false);
		xmlWriter.append(attTypeIdentifier);
		xmlWriter.endTag(dataTypeRefString, false);
		xmlWriter.endTag("TYPE");
		xmlWriter.endTag(attributeDefinitionTypeString);

		writeExtendedAttDefMetadata(rrmExtensionWriter, attDefIdentifier, attributeDefinition, attributeDefinitionTypeRefString,
		RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI,RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI);
	}


	private void writeExtendedAttDefMetadata(XMLNamespaceAwareWriter rrmExtensionWriter, String attDefIdentifier, AttributeDefinition attributeDefinition,
			String attributeDefinitionTypeRefString, String attDefUri,String headingSameAsUri) {

		rrmExtensionWriter.startTag("ATTRIBUTE-DEFINITION-EXTENSION",XmlNamespaces.IBMPublicReqIF.getPrefix(),  null);
		rrmExtensionWriter.startTagIgnorePrefix(attributeDefinitionTypeRefString, null, false);
		rrmExtensionWriter.append(attDefIdentifier);
		rrmExtensionWriter.endTagIgnorePrefix(attributeDefinitionTypeRefString,false);

		// The first identifier written for a URI is kept. Later exports of the same definition
		// under another type do not replace it.
		if(sharedAttributesMap.get(attDefUri)==null)
			sharedAttributesMap.put(attDefUri, attDefIdentifier);


		// A heading definition always points SAME-AS at the well-known heading URI and never at
		// the attribute definition's own sameAs. The value passed in only acts as a flag.
		if (headingSameAsUri!=null){
			rrmExtensionWriter.startTag("SAME-AS",XmlNamespaces.IBMPublicReqIF.getPrefix(),null, false);
			rrmExtensionWriter.append(XMLUtil.escapeStringForXML(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI));
			rrmExtensionWriter.endTag("SAME-AS",XmlNamespaces.IBMPublicReqIF.getPrefix(),false);
		}
		else  
			if (attributeDefinition.getSameAs()!=null) {
				rrmExtensionWriter.startTag("SAME-AS",XmlNamespaces.IBMPublicReqIF.getPrefix(),null, false);
				// External sameAs URIs are mapped to their public form where a mapping exists.
				// Otherwise the value is written unchanged.
				String sameAs = XMLUtil.escapeStringForXML(transformToPublicSameAs(attributeDefinition.getSameAs()));
				rrmExtensionWriter.append(sameAs);
				rrmExtensionWriter.endTag("SAME-AS",XmlNamespaces.IBMPublicReqIF.getPrefix(),false);
			}

		boolean mandatory = attributeDefinition.isMandatory();

		rrmExtensionWriter.startTag("MANDATORY", null, false);
		rrmExtensionWriter.append(String.valueOf(mandatory));
		rrmExtensionWriter.endTag("MANDATORY",false);		 	

		rrmExtensionWriter.endTag("ATTRIBUTE-DEFINITION-EXTENSION",XmlNamespaces.IBMPublicReqIF.getPrefix());	                
	}

	/**
	 * Null is returned unchanged.
	 */
	private String transformToPublicSameAs(String sameAs) {
		if (sameAs != null){
			String transformedSameAs = externalSameAsMap.get(sameAs);
			if (transformedSameAs != null) {
				sameAs = transformedSameAs;
			}
		}
		return sameAs;
	}

}

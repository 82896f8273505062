package com.ibm.rdm.fronting.server.services.reqif.commands;

import com.google.common.base.Optional;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.ObjectTypeExportResourceFixer;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.ModuleLinkInfoStruct;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.ReqIFExportMappingContext;
import com.ibm.rdm.fronting.server.services.reqif.internal.LinkEndModuleLocation;
import com.ibm.rdm.fronting.server.services.reqif.internal.XMLNamespaceAwareWriter;
import com.ibm.rdm.fronting.server.services.reqif.internal.XMLWriter;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDExportMapping;
import com.ibm.team.repository.common.util.NLS;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.logging.LogFactory;

public class ModelToReqIFXMLConverter
{
	private final IAlternateIDExportMapping idMappingForExport;

	private final List<String> importWarnings;

	private final String projectUri;

	private final InternalHttpExecutionContext httpContext;

	private final IProjectTypeSystem projectTypeSystem;

	private final ReqIFExportMappingContext exportMappingContext;

	
	/**
	 * Retrieve lastModifiedTimestamp for ofType artifact using the storage service
	 * @param ofType
	 * @return last modified date
	 */
	private String getLastModifiedTimestamp (String ofType)
	{
		// Returns null when ofType is null or when the storage lookup fails. Callers treat null as
		// "no timestamp" and fall back to the epoch.
		String lastModified = null;
		if (ofType != null)
		{
			StorageParams storageParams = null;
		
			// Two lookup paths exist. Repositories that are 06-aware get fresh storage parameters
			// built from the request's configuration and precondition. Others reuse the context's
			// storage parameters with the URI replaced.
			if (RepositoryVersion.is06Aware())
			{
				RestParams restParams = httpContext.getRestParams();
				try {
					storageParams = Storage06Params.builder()
							.configurationUri(Storage06Params.makeConfigSpecForUri(restParams.getConfigurationUri()))
							.changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET)
							.changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET)
							.precondition(restParams.getPrecondition())
							.uri(ofType)
							.item(Storage06Params.CHECK_RETRIEVE_ITEM)
						.build();
				} catch (Exception e1) {
					// A failure while building the parameters is propagated. A failure of the
					// lookup itself is swallowed, so a missing resource only leaves the timestamp
					// null.
					throw RMThrowables.propagate(e1);
				}
				try 
				{
					IServiceResponse response = ((IStorageService) Activator.getInstance().getService(IStorageService.class)).retrieveResource(storageParams);
					lastModified = response.getLastModifiedTime();				
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				storageParams = httpContext.getStorageParams();
				try 
				{
					// setURI is applied to the shared parameters from the context, so the URI
					// stays changed on that object after this call.
					IServiceResponse response = ((IStorageService) Activator.getInstance().getService(IStorageService.class)).checkForResource(storageParams.setURI(ofType));
					lastModified = response.getLastModifiedTime();
				}
				catch (Exception e){}
			}
		}
		return lastModified;
	}

	
	/**
	 * for each of the attribute definitions used in the link type, write out a Spec-Attribute (SpecAttributeDefinition) element.
	 */
	public void convertLinkTypeToReqIFFormat (String lastModified, String linkType, XMLWriter xmlWriter, XMLNamespaceAwareWriter extendedMetadataWriter, List<String> enumTypes) throws Exception
	{
		// Link types unknown to the project type system are logged and skipped, so nothing is
		// written for them in either output.
		Resource typeResource = projectTypeSystem.getTypeResource(linkType);
	
		if (null == typeResource)
		{
			LogFactory.getLog(getClass()).warn(NLS.bind("No type resource found for link type {0}", linkType));
			return;
		}
	
		Model typeModel = RRMModel.initialiseRRMModel();
	
		String longName = null;
		String desc = null;
	
		if (typeResource.hasProperty(DCTerms.title))
		{
			Statement property = typeResource.getProperty(DCTerms.title);
			longName = property.getString();
		}
	
		if (typeResource.hasProperty(DCTerms.description))
		{
			Statement property = typeResource.getProperty(DCTerms.description);
			desc = property.getString();
		}
	
		ObjectTypeExportResourceFixer modelFixer = new ObjectTypeExportResourceFixer(projectUri, httpContext.getConfiguration(), httpContext, importWarnings);
	
		HashMap<String, String> map = new HashMap<String, String>();
		Model fixedModel = modelFixer.fixResource(linkType, typeModel, typeResource, map);
		Resource fixedResource = fixedModel.getResource(linkType);
		// The fixed model is built but not used for export: fixedResource is immediately replaced
		// by the original typeResource, so all properties below come from the type system
		// resource. The fixResource call still runs for whatever it does to typeModel and map.
		fixedResource= typeResource;
	
		// The identifier is created on first use and reused afterwards. Every later reference to
		// this link type, including SPEC-TYPE-REF below, resolves to the same ID.
		String identifier = idMappingForExport.getIDAndSetIfNotExist(linkType);
	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("IDENTIFIER", identifier);
	
		// A caller-supplied timestamp wins; only when it is null is the storage service asked. If
		// storage gives nothing too, the epoch value is written so LAST-CHANGE is never absent.
		if (lastModified == null) 
			{ 
				lastModified = getLastModifiedTimestamp(linkType);
			}
		if (lastModified != null) 
		{ 
			params.put("LAST-CHANGE", lastModified ); 
		}
		else {
			params.put("LAST-CHANGE", "1970-01-01T00:00:00.000Z");
		}
	
		if (longName != null) { params.put("LONG-NAME", longName); }
		if (desc != null) { params.put("DESC", desc); }
	
		xmlWriter.startTag("SPEC-RELATION-TYPE", params); //$NON-NLS-1$
	
		// write out the list of spec attributes
		StmtIterator hasSystemAttributeProperties = fixedResource.listProperties(RRMType.hasSystemAttribute);
		StmtIterator hasAttributeProperties = fixedResource.listProperties(RRMType.hasAttribute);

		boolean hasAttributes = false;
		
		// SPEC-ATTRIBUTES is opened only when at least one system or user attribute exists, so a
		// link type with no attributes gets no empty wrapper element. The open and close checks
		// must stay in step.
		if ( (hasSystemAttributeProperties.hasNext()) || (hasAttributeProperties.hasNext()) ) {
			hasAttributes = true;
		}
		
		if (hasAttributes) {
			xmlWriter.startTag("SPEC-ATTRIBUTES",null);
		}
		
		// System attributes are written before user attributes, and each iterator is consumed
		// once, so this order fixes the order of definitions in the output.
		while (hasSystemAttributeProperties.hasNext())
		{
			Statement next = (Statement) hasSystemAttributeProperties.next();
			String attDefUri = next.getResource().getURI();
	
			convertAttributeDefinitonToReqIFFormat(linkType,attDefUri, xmlWriter, extendedMetadataWriter);
		}
	
		while (hasAttributeProperties.hasNext())
		{
			Statement next = (Statement) hasAttributeProperties.next();
			String attDefUri = next.getResource().getURI();
	
			convertAttributeDefinitonToReqIFFormat(linkType,attDefUri, xmlWriter, extendedMetadataWriter);
		}
	
		//complete tag
	
		if (hasAttributes)
		{
			xmlWriter.endTag("SPEC-ATTRIBUTES");
		}
	
		xmlWriter.endTag("SPEC-RELATION-TYPE");
	
	
		// extended metadata
		extendedMetadataWriter.startTag("SPEC-RELATION-TYPE-EXTENSION", null);
		extendedMetadataWriter.startTag("SPEC-TYPE-REF", null, false);
		extendedMetadataWriter.append(identifier);
	
		extendedMetadataWriter.endTag("SPEC-TYPE-REF", false);
	
	
		// since we are on the link type, just get the resource ID itself
	
		if(fixedResource.hasProperty(OWL.sameAs))
	    {
	        Statement property = fixedResource.getProperty(OWL.sameAs);
	        extendedMetadataWriter.startTag("SAME-AS", null, false);
	        extendedMetadataWriter.append(XMLUtil.escapeStringForXML(property.getResource().getURI()));
	        extendedMetadataWriter.endTag("SAME-AS", false);
	    }	
		
		if (fixedResource.hasProperty(RRMType.actionId))
		{
			Statement property = fixedResource.getProperty(RRMType.actionId);
			extendedMetadataWriter.startTag("ACTION-ID", null, false); //$NON-NLS-1$
			extendedMetadataWriter.append(property.getString());
			extendedMetadataWriter.endTag("ACTION-ID", false); //$NON-NLS-1$
		}
	
		if (fixedResource.hasProperty(RRS30.subjectToObjectLabel))
		{
			Statement property = fixedResource.getProperty(RRS30.subjectToObjectLabel);
			extendedMetadataWriter.startTag("SUBJECT-TO-OBJECT-LABEL", null, false); //$NON-NLS-1$
			String escapedPropValue = null;
			// The label is escaped only when it is non-null. A null value is passed to append
			// unchanged.
			if(property.getString() != null) {
				escapedPropValue = XMLUtil.escapeStringForXML(property.getString());
			}
			extendedMetadataWriter.append(escapedPropValue);
			extendedMetadataWriter.endTag("SUBJECT-TO-OBJECT-LABEL", false); //$NON-NLS-1$
		}
	
		if (fixedResource.hasProperty(RRS30.objectToSubjectLabel))
		{
			Statement property = fixedResource.getProperty(RRS30.objectToSubjectLabel);
			extendedMetadataWriter.startTag("OBJECT-TO-SUBJECT-LABEL", null, false); //$NON-NLS-1$
			String escapedPropValue = null;
			if(property.getString() != null) {
				escapedPropValue = XMLUtil.escapeStringForXML(property.getString());
			}
			extendedMetadataWriter.append(escapedPropValue);
			extendedMetadataWriter.endTag("OBJECT-TO-SUBJECT-LABEL", false); //$NON-NLS-1$
		}
		extendedMetadataWriter.endTag("SPEC-RELATION-TYPE-EXTENSION");
	}


	/**
	 * Writes a module link as a SPEC-RELATION in the extended metadata only. Its endpoints use
	 * SPEC-RELATION-ENDPOINT in place of SPEC-OBJECT-REF.
	 */
	public void writeModuleSpecRelation(ModuleLinkInfoStruct linkInfo, XMLNamespaceAwareWriter extendedMetadataWriter)
	{

		HashMap<String, String> params = new HashMap<String, String>();

		String identifier = idMappingForExport.getIDAndSetIfNotExist(linkInfo.linkUri);
		String sourceID = idMappingForExport.getIDAndSetIfNotExist(linkInfo.subject);
		String targetID = idMappingForExport.getIDAndSetIfNotExist(linkInfo.object);
		String linkTypeID = idMappingForExport.getIDAndSetIfNotExist(linkInfo.linkType);

		params.put("IDENTIFIER", identifier);

		if (linkInfo.lastModified != null) { params.put("LAST-CHANGE", linkInfo.lastModified ); }
		else {
			params.put("LAST-CHANGE", "1970-01-01T00:00:00.000Z");
		}

		extendedMetadataWriter.startTag("SPEC-RELATION", params);

		extendedMetadataWriter.startTag("SOURCE", null);
		//don't need to write the spec object type, as we will also export this
		extendedMetadataWriter.startTag("SPEC-RELATION-ENDPOINT", null, false);
		extendedMetadataWriter.append(sourceID);
		extendedMetadataWriter.endTag("SPEC-RELATION-ENDPOINT", false);
		extendedMetadataWriter.endTag("SOURCE");

		extendedMetadataWriter.startTag("TARGET", null);
		extendedMetadataWriter.startTag("SPEC-RELATION-ENDPOINT", null, false);
		extendedMetadataWriter.append(targetID);
		extendedMetadataWriter.endTag("SPEC-RELATION-ENDPOINT", false);
		extendedMetadataWriter.endTag("TARGET");

		extendedMetadataWriter.startTag("TYPE", null);
		extendedMetadataWriter.startTag("SPEC-RELATION-TYPE-REF", null, false);
		extendedMetadataWriter.append(linkTypeID);
		extendedMetadataWriter.endTag("SPEC-RELATION-TYPE-REF", false);
		extendedMetadataWriter.endTag("TYPE");

		extendedMetadataWriter.endTag("SPEC-RELATION");

	}

	public void convertLinkToReqIF(String linkUri, String subject, String object, String linkType, String objectElementId, String objectElementLabel, String subjectElementId, String subjectElementLabel, String lastModified, boolean isModuleLink, XMLWriter xmlWriter, XMLNamespaceAwareWriter extendedMetadataWriter)
	{
		// IDs are taken for the link, both ends and the type even when isModuleLink skips the main
		// relation. The extension block below still refers to the link identifier.
		String identifier = idMappingForExport.getIDAndSetIfNotExist(linkUri);
		String sourceID = idMappingForExport.getIDAndSetIfNotExist(subject);
		String targetID = idMappingForExport.getIDAndSetIfNotExist(object);
		String linkTypeID = idMappingForExport.getIDAndSetIfNotExist(linkType);

		HashMap<String, String> params = new HashMap<String, String>();

		params.put("IDENTIFIER", identifier);

		if (lastModified != null) { params.put("LAST-CHANGE", lastModified ); }
		else {
			params.put("LAST-CHANGE", "1970-01-01T00:00:00.000Z");
		}

		// Module links are left out of the main ReqIF file. Only their element details, if any, go
		// to the extended metadata.
		if (!isModuleLink) {
			xmlWriter.startTag("SPEC-RELATION", params);

			xmlWriter.startTag("SOURCE", null);
			//don't need to write the spec object type, as we will also export this
			xmlWriter.startTag("SPEC-OBJECT-REF", null, false);
			xmlWriter.append(sourceID);
			xmlWriter.endTag("SPEC-OBJECT-REF", false);
			xmlWriter.endTag("SOURCE");

			xmlWriter.startTag("TARGET", null);
			xmlWriter.startTag("SPEC-OBJECT-REF", null, false);
			xmlWriter.append(targetID);
			xmlWriter.endTag("SPEC-OBJECT-REF", false);
			xmlWriter.endTag("TARGET");

			xmlWriter.startTag("TYPE", null);
			xmlWriter.startTag("SPEC-RELATION-TYPE-REF", null, false);
			xmlWriter.append(linkTypeID);
			xmlWriter.endTag("SPEC-RELATION-TYPE-REF", false);
			xmlWriter.endTag("TYPE");

			xmlWriter.endTag("SPEC-RELATION");

		}
		// additional link info needs to go into extended metadata file
		if (objectElementLabel != null && objectElementLabel.length() > 0 ||
				objectElementId != null && objectElementId.length() > 0 ||
				subjectElementLabel != null && subjectElementLabel.length() > 0 ||
				subjectElementId != null && subjectElementId.length() > 0 ) {

			extendedMetadataWriter.startTag("SPEC-RELATION-EXTENSION", null);
			extendedMetadataWriter.startTag("SPEC-RELATION-REF", null, false);
			extendedMetadataWriter.append(identifier);
			extendedMetadataWriter.endTag("SPEC-RELATION-REF", false);

			if (objectElementId != null && objectElementId.length() > 0)
			{
				extendedMetadataWriter.startTag("OBJECT-ELEMENT-ID", null, false);
				extendedMetadataWriter.append(objectElementId);
				extendedMetadataWriter.endTag("OBJECT-ELEMENT-ID", false);
			}

			if (objectElementLabel != null && objectElementLabel.length() > 0)
			{

				extendedMetadataWriter.startTag("OBJECT-ELEMENT-LABEL", null, false);
				// Labels are XML-escaped, but element IDs are appended as they are.
				extendedMetadataWriter.append(XMLUtil.escapeStringForXML(objectElementLabel));
				extendedMetadataWriter.endTag("OBJECT-ELEMENT-LABEL", false);

			}

			if (subjectElementId != null && subjectElementId.length() > 0)
			{

				extendedMetadataWriter.startTag("SUBJECT-ELEMENT-ID", null, false);
				extendedMetadataWriter.append(subjectElementId) ;
				extendedMetadataWriter.endTag("SUBJECT-ELEMENT-ID", false);

			}

			if (subjectElementLabel != null && subjectElementLabel.length() > 0)
			{

				extendedMetadataWriter.startTag("SUBJECT-ELEMENT-LABEL", null, false);
				extendedMetadataWriter.append(XMLUtil.escapeStringForXML(subjectElementLabel));
				extendedMetadataWriter.endTag("SUBJECT-ELEMENT-LABEL", false);

			}

			extendedMetadataWriter.endTag("SPEC-RELATION-EXTENSION");

		}
	}


	private void writeLocation(XMLNamespaceAwareWriter extendedMetadataWriter, LinkEndModuleLocation subjectLocation,String uri)
	{
		// Nothing is written when the location is null.
		if (subjectLocation != null) {

			extendedMetadataWriter.startTagNoPrefix("SPEC-OBJECT-REF", false);
			extendedMetadataWriter.append(idMappingForExport.getIDAndSetIfNotExist(uri));
			extendedMetadataWriter.endTagNoPrefix("SPEC-OBJECT-REF", false);
			extendedMetadataWriter.startTag("CONTAINER-NAME",null, false);
			extendedMetadataWriter.append(XMLUtil.escapeStringForXML(subjectLocation.getPath()));
			extendedMetadataWriter.endTag("CONTAINER-NAME",false);

		}

	}

	/**
	 * Turns a date-only value into a date-time by adding midnight. For example "2020-05-01"
	 * becomes "2020-05-01T00:00:00", while a value that already has a "T" followed by a digit is
	 * left unchanged. Null and empty input are returned as given.
	 */
	private String updateDateReferenceWithZeroTime(String attrVal)
	{
		if(attrVal != null && attrVal.length() > 0 && !attrVal.matches(".*T\\d.*")){
			attrVal += "T00:00:00";
		}
		return attrVal;
	}

	/**
	 * Writes the data type, then one more copy for each data type mapped to it.
	 */
	public String convertDataTypeToReqIFFormat (String lastModified, String dataType, XMLWriter xmlWriter, XMLNamespaceAwareWriter extendedMetadataWriter, List<String> enumTypes, String workflowattributeTypeUri) throws Exception
	{
		// The first pass passes a null mapped identifier and writes the type under its own ID.
		// Only that pass's long name is returned.
		String longName = convertDataTypeToReqIFFormat(null, dataType, xmlWriter, extendedMetadataWriter, enumTypes, workflowattributeTypeUri, null);
		String identifier = idMappingForExport.getIDAndSetIfNotExist(dataType);
		// Lookup is by the exported identifier, not the URI, so the ID has to be assigned first,
		// which the previous line ensures.
		Optional<List<String>> mappedDataTypes = exportMappingContext.getMappedDataTypesForPrimeDataType( identifier );
		if( mappedDataTypes.isPresent() )
		{
			for( String mappedIdentifier : mappedDataTypes.get() )
			{
				convertDataTypeToReqIFFormat(null, dataType, xmlWriter, extendedMetadataWriter, enumTypes, workflowattributeTypeUri, mappedIdentifier );
			}
		}
		return longName;
	}
}

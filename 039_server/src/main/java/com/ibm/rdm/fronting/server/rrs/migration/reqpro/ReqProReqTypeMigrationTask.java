package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjectStructure;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ReqType;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ReqTypeAttr;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ReqTypeAttrListItem;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.BaseTransformationTask;
import com.ibm.rdm.fronting.server.rrs.migration.TransformationTaskException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.DocumentConverterPostRequest;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.internal.TypeServiceInternal;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.io.ByteArrayInputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.osgi.util.NLS;

public class ReqProReqTypeMigrationTask extends BaseTransformationTask implements
		Callable<ReqTypeMigrationResult>{
	
	protected final IInternalHttpServiceExecutionContext context;
	
	private static final String type_ContentType = HttpContentTypes.RdfXml
	.getMimeType();
	
	protected final ReqType reqType;
	protected final ProjectStructure projStructure;
	protected final String projLocation;
	private final ReqProProjectMigrationResults migratedData;
	/*
	 * Map from the Req Type (and attribute) GUIDs of ReqPro to the URL of the resulting
	 * type, returned in the migration result.
	 */
	private final Map<String, String> reqTypesGUIDMap;
	/*
	 * Stores the attribute GUIDs of all the attributes which have the data type as URL.
	 */
	private final ArrayList<String> urlAttrsList;
	/*
	 * Stores the attribute GUIDs of all the attributes which have the data type as User Name.
	 */
	private final ArrayList<String> userAttrsList;
	
	private final List<ReqTypeAttr> cqIntAttrsList;
	
	/*
	 * Maps the attribute list item GUID to the URL of the corresponding list item.
	 */
	private final Map<String, String> listItemsGUIDMap;
	
	private static Log logger = LogFactory.getLog(ReqProReqTypeMigrationTask.class);
	
	private String prefixSepChar = "_";
	private String listType = "ListType";
	private List<String> defaultListItems;
	private static final String comma = ",";
	
	private class attrTypeParams {
		String range = "";
		boolean multiValued = false;
		boolean isListType = false;
		XSDDatatype attrDefDataType = null;
		// Is there an existing attribute type which can be reused?
		boolean reuseAttrType = true;
	}
	
	private class attributeDefinitionData {
		String title = "";
		String uri = "";
		Resource res = null;
		String range = "";
		
		public attributeDefinitionData(String title, String uri, String range, Resource res) {
			this.title = title;
			this.uri = uri;
			this.res = res;
			this.range = range;
		}
	}
	
	
	public ReqProReqTypeMigrationTask(
			IInternalHttpServiceExecutionContext context, Writer statusWriter,
			ReqType reqType, ProjectStructure projStructure, ReqProProjectMigrationResults migratedData) {
		super(statusWriter);
		this.context = context;
		this.reqType = reqType;
		this.projStructure = projStructure;
		this.projLocation = migratedData.getProjUrl();
		this.migratedData = migratedData;
		this.reqTypesGUIDMap = new HashMap<String, String>();
		this.urlAttrsList =  new ArrayList<String>();
		this.cqIntAttrsList = new ArrayList<ReqTypeAttr>();
		this.listItemsGUIDMap = new HashMap<String, String>();
		this.userAttrsList = new ArrayList<String>();
	}
	
	/**
	 * Any failure is recorded and returns success=false with none of the collected maps attached.
	 */
	public ReqTypeMigrationResult call() {

		ReqTypeMigrationResult result = new ReqTypeMigrationResult();

		try {

			transformReqType();

		} catch (Exception e) {
			logger.debug("Exception occurred while transforming the Requirement type to object type",e);
			addException(e);
			result.setSuccess(false);
			return result;
		}

		result.setReqTypesGUIDMap(reqTypesGUIDMap);
		result.setListItemsGUIDMap(listItemsGUIDMap);
		result.setUrlAttrsList(urlAttrsList);
		result.setCqIntAttrsList(cqIntAttrsList);
		result.setUserAttrsList(userAttrsList);
		result.setSuccess(true);

		return result;
	}
	
	/**
	 * Reuses the integrated object type of the same name first. Otherwise it uses an unlinked
	 * type: the only one if there is one, else one matched by prefixed attribute names. With no
	 * such type, it creates a new one.
	 */
	private void transformReqType() throws Exception {
		
		// Are there any Object Types that can be used?
		Map <String,String> objectTypeMap = migratedData.getIntegratedObjectTypesMap();
		Map <String,List<String>> notLinkedObjectTypeMap = migratedData.getNotLinkedObjectTypesMap();
		
		String typeName = reqType.getName();
		
		if (objectTypeMap.containsKey(typeName))
		{
			// Yes and integration for this Object Type has already been set up so use the integrated Type
			transformReqTypeToExistingObjectType( objectTypeMap.get(typeName) );
		}
		else if (notLinkedObjectTypeMap.containsKey(typeName))
		{

			// Yes, but not connected to this ReqPro project
			List <String> types = notLinkedObjectTypeMap.get(typeName);
			
			String matchingTypeUri = null; 
			
			// Careful with this logic as it is heavyweight
			// First check for simple case of only one Type with this name
			
			if (types.size() == 1) 
			{
				// Warn that an existing Type is being reused
				MigrationTasksUtil.updateProjectMigrationStatusWarning(migratedData,
						reqType.getGUID(), null, NLS.bind(
								ReqproMigrationMessages.ReqProMigrationReqType_1,
								typeName, types.get(0) ));

				transformReqTypeToExistingObjectType( types.get(0) );
				
			}
			else
			{
				
				// Check the returned Types to see if we have a match with this ReqPro project.
				// The match is based on PREFIXED attribute names (e.g. title:/UCM System Requirement/Component Name ).
				
				 if((matchingTypeUri = findMatchingType(types, true)) != null){
					 
					 // Warn that an existing Type is being reused
					 MigrationTasksUtil.updateProjectMigrationStatusWarning(migratedData,
								reqType.getGUID(), null, NLS.bind(
										ReqproMigrationMessages.ReqProMigrationReqType_1,
										typeName, matchingTypeUri ));
					
					 transformReqTypeToExistingObjectType(matchingTypeUri);
				 }
				 else
				 {
					 // Warn that a new Type is being created
					 MigrationTasksUtil.updateProjectMigrationStatusWarning(migratedData,
								reqType.getGUID(), null, NLS.bind(
										ReqproMigrationMessages.ReqProMigrationReqType_2,
										typeName ));

					 transformReqTypeToNewObjectType();					 
				 }
			}
		}
		else
		{
			// No Object Type exists for this Type name.
			transformReqTypeToNewObjectType();
		}
		
	}
	
	/*
	 * Merges the attribute definitions of the ReqPro type into the existing object type
	 * and updates that object type.
	 */
	private void transformReqTypeToExistingObjectType( String objectTypeUri) throws Exception {
		
		String reqTypeName = reqType.getName();
		
		// Use the URL value on the Map and get the Object Type
		logger.debug("Attempting to reuse " + objectTypeUri + " for " + reqTypeName);

		byte[] objectTypeContent = MigrationTasksUtil.getResourceBytes(context, objectTypeUri);
		
		// pass the bytes to get Model
		Model objectTypeModel = MigrationTasksUtil.initialiseRRMModel();
		objectTypeModel.read(new ByteArrayInputStream(objectTypeContent),
				objectTypeUri, null);
		
		Resource objectTypeResource = objectTypeModel.getResource(objectTypeUri);
		StmtIterator attributesStmtIter = objectTypeResource.listProperties(RRMType.hasAttribute);
		Map <String, attributeDefinitionData> attrDefinitionMap = buildAttributeDefinitionsDataMap( attributesStmtIter );

		// Now look for attribute definitions that match with this project.
		List<String> newAttrDefs = mergeAttributeDefinitions(reqTypeName, attrDefinitionMap );
    	
		if (newAttrDefs.size() > 0)
		{
			// We found at least one new attribute/property that is applicable to
			// each instance of this Object Type.
			// We must ensure the attributeOrdering is updated to include these new attributes.
			// Store in StringBuffer as we will need to write it out in order
			StringBuffer strBuf = new StringBuffer(1024);
			
			Statement statement = null;
			String orderingValue = null;
			if (objectTypeResource.hasProperty(RRMType.attributeOrdering))
			{
				statement = objectTypeResource.getProperty(RRMType.attributeOrdering);
				if (statement.getObject().isLiteral())
				{
					orderingValue = statement.getString();
					strBuf.append(orderingValue);
					strBuf.append(comma);
				}
			}
			
			// Add the new attribute definitions after the prior values
			for (String definition : newAttrDefs) {
				String relativeURL = definition;
				objectTypeResource.addProperty(RRMType.hasAttribute, objectTypeModel
						.createResource(relativeURL));
				strBuf.append(definition);
				strBuf.append(comma);
			}

			// A length above 1 means at least one value was appended. The trailing comma is
			// trimmed, e.g. "a,b," becomes "a,b".
			if (strBuf.length() > 1)
			{
				// Remove the trailing comma and store back in model
				strBuf.setLength(strBuf.length() - 1);
				// An existing literal ordering is changed in place. A non-literal ordering is not
				// appended, and a second ordering property is added instead.
				if (statement != null)
				{
					// Use the update option
					statement.changeObject(strBuf.toString());
				}
				else
				{
					// We only have the add option
					objectTypeResource.addProperty(RRMType.attributeOrdering, strBuf.toString());
				}
			}
			
		}

		// Add ReqPro Tag Attribute
		objectTypeResource.addProperty(RRMType.hasAttribute, objectTypeModel
				.createResource(migratedData.getUrlForReqProTagAttrDef()));
		
		if (logger.isInfoEnabled())
		{
			sysOutRDF(objectTypeModel);
		}

		// Update the object type
		HttpResponse putTypeResp = putType(objectTypeModel,objectTypeUri);
		String location = null;
		try {
			if (HttpStatus.SC_OK != putTypeResp.getStatusLine()
					.getStatusCode()) {
				logger.debug("Error updating the object type " + objectTypeUri +" for RequisitePro requirement type: "
						+ putTypeResp.getStatusLine());
				throw new TransformationTaskException(
						"Error updating the object type " + objectTypeUri +" for RequisitePro requirement type: ",
						new Exception(putTypeResp.getStatusLine().toString()));

			}

			location = putTypeResp.getFirstHeader("Content-Location").getValue();
			String msg = null;
			if (newAttrDefs.size() > 0)
			{
				msg = NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_46, 
						reqTypeName);			
			}
			else
			{
				msg = NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_47, 
						reqTypeName);			
			}
			// Set status message to Informational
			MigrationTasksUtil.updateProjectMigrationStatusInformational(
					migratedData, reqType.getGUID(), null, msg);
		} finally {
			HttpResponseUtil.finalize(putTypeResp);
		}

		// The GUID maps may be shared with other tasks run at the same time, so every write is
		// synchronized.
		synchronized (reqTypesGUIDMap) {
			reqTypesGUIDMap.put(reqType.getGUID(), objectTypeUri);
		}
		
		logger.debug("Merged the object type " + location);		
		
	}

	
	/*
	 * Builds a map from the Attributes on the Object Type so that we can test if they are a match
	 * or not.
	 */
	private Map<String, attributeDefinitionData> buildAttributeDefinitionsDataMap(StmtIterator attributesStmtIter) throws Exception
	{
		Resource res = null;
		String resourceUri = null;
		Map <String, attributeDefinitionData> map = new HashMap<String, attributeDefinitionData>();
		
		while (attributesStmtIter.hasNext())
		{
			Statement hasAttributeStatement = attributesStmtIter.next();
			resourceUri = hasAttributeStatement.getObject().asResource()
					.getURI();
			res = MigrationTasksUtil.getResource(context, resourceUri);
			
			String title = MigrationTasksUtil.getPropertyVal(RRMType.title, res);
			String range = MigrationTasksUtil.getPropertyVal(RRMType.range, res);
			attributeDefinitionData entry = new attributeDefinitionData(title, resourceUri, range, res); 
			map.put(title, entry);
		}
		
		return map;
	}

	/**
	 * For each ReqPro attribute, reuses the definition titled "<type>/<label>" on the existing
	 * object type when it is compatible, and creates new ones otherwise. Returns only the URLs of
	 * the newly created definitions, which the caller appends to attributeOrdering.
	 */
	private List<String> mergeAttributeDefinitions(String reqTypeName, Map <String, attributeDefinitionData> attributeDefinitionsMap) throws Exception {
		List<String> attrDefinitions = new ArrayList<String>();
		List <String> notReusable = new ArrayList <String>();
		
		for (String attrGUID : reqType.getAttrs()) {
			ReqTypeAttr reqProAttrDef = projStructure
					.getReqTypeAttrForGUID(attrGUID);
			if (reqProAttrDef == null) {
				MigrationTasksUtil
						.updateProjectMigrationStatusWarning(
								migratedData,
								attrGUID,
								null,
								NLS.bind(
										ReqproMigrationMessages.ReqProMigrationServiceInternal_34,
										attrGUID));
				logger.debug("Couldn't find the attribute definition for GUID:"
						+ attrGUID);
				continue; // If we could not find the attribute definition no
				// point in
				// adding it to the type
			}
			
			// Prefix the attribute definition name onto the label so that it is 
			// unique and can be searched for.
			String attrName = reqProAttrDef.getLabel();
			String modifiedAttrDefName = reqTypeName + "/" + attrName;
			
	    	attributeDefinitionData attrDefEntry = attributeDefinitionsMap.get(modifiedAttrDefName);
	    	if (attrDefEntry == null)
	    	{
	    		// defer to creating a new attribute definition later
	    		notReusable.add(attrGUID);
	    		continue;
	    	}
    		Resource attrDef = attrDefEntry.res;
    		logger.debug("Attempting to reuse attribute type " + attrDefEntry.title);
			
    		// First perform any required analysis for attribute types to allow this one to be reused.
    		// 3 cases depending on attribute type - single value, multi-valued list and single valued list:

			attrTypeParams param = handleAttributeDefinitionAttrType(attrGUID,reqProAttrDef,attrDefEntry);
			// A null param is a URL or CQ attribute already queued for later handling, so it gets
			// no definition.
			if (param == null) {
				continue;
			}

			// It was possible that this was originally a match for an attribute definition on
			// a new Type that was being created in this batch.  So we need to reconcile the
			// default values from the original reqpro definition and this RRC one.

			String attrDefURI = attrDefEntry.uri;
			
			if (param.reuseAttrType == false)
			{
				// We don't need to merge values, this is a new	attribute that uses a new attribute type
				 String locationOfAttrDef = createAttrDef(reqProAttrDef, param.range, param.attrDefDataType, attrGUID, param.multiValued, param.isListType,0);
				 
				 if (locationOfAttrDef != null)
				 {
					 attrDefinitions.add(locationOfAttrDef);
						synchronized (reqTypesGUIDMap) {
							reqTypesGUIDMap.put(attrGUID, locationOfAttrDef);
					}
				 }
			}
			else
			{				
				// We are reusing the existing attribute definition
				
				List<String> missingDefaultValues = new ArrayList<String>();
				boolean addMultiValued = false;
				List<String> existingDefaultValues = MigrationTasksUtil.getPropertyVals(RRMType.defaultValue, attrDef);
				
				// Set Default Values if required
				if (param.isListType)
				{
					// First build the list of missing default values
					for (String defaultListItem : defaultListItems)
					{
						if (!existingDefaultValues.contains(defaultListItem))
						{
							missingDefaultValues.add(defaultListItem);
						}	
					}
					// Do we need to change the multivalued property on the attribute definition?
					addMultiValued = reqProAttrDef.isMultiValuedList() && !MigrationTasksUtil.getPropertyValBoolean(RRMType.multiValued, attrDef);
				}
				else
				{
					
					if (param.attrDefDataType != null)
					{
						// This is a non list item datatype, so store the value
						// For use later when we need to create instances of this requirement
						                        
						 migratedData.getAttrDefDataTypes().put(attrDefURI, param.attrDefDataType);
					}
					
					// add the single valued default value if no default values are assigned
					if (existingDefaultValues.size() == 0 && reqProAttrDef.getDefaultValue().length() > 0)
					{
						missingDefaultValues.add(reqProAttrDef.getDefaultValue());
					}
				}			
				
				try {

					// This method will update the attribute definition if we need to add new default values or
					// change the multi-valued property
					
					if (updateAttributeDefinition(attrGUID, attrDefEntry.title, attrDefURI, missingDefaultValues, addMultiValued) == false )
							{
						logger.debug("Unable to update attribute definition " + attrDefURI +" for " + attrGUID);
							}
				} catch (Exception e) {
					// Some issue updating the attribute definition, create one instead
					logger.debug("Exception raised updating attribute definition default values, keep going by creating a new attribute def");
					// A failed update falls back to a new definition in the second loop below.
					notReusable.add(attrGUID);
					continue;
				}
				
				// Record the URL of the attribute definition
				synchronized (reqTypesGUIDMap) {
					reqTypesGUIDMap.put(attrGUID, attrDefURI);
				}                    

			}
			
		}
		
		// If we have any more attributes that rely on a similar named attribute definition
		// that we did not reuse then we will need to create a new one
		// e.g. Object Type A has attribute definition X of type Text   but in ReqPro we have two Types
		// A and B where attribute X of Type A is Text but X of Type B is Single Value list.
		// It cannot be reused for Type B in this case.
		for (String attrGUID : notReusable) {
			
			ReqTypeAttr reqProAttrDef = projStructure
					.getReqTypeAttrForGUID(attrGUID);
			
			String locationOfAttrDef = createAttributeDefinition(attrGUID, reqProAttrDef);
			 if (locationOfAttrDef != null)
			 {
				 attrDefinitions.add(locationOfAttrDef);
					synchronized (reqTypesGUIDMap) {
						reqTypesGUIDMap.put(attrGUID, locationOfAttrDef);
				}
			 }
			
		}
		
		return attrDefinitions;
		
	}

	// Updates the attribute definition with default values and makes it multi-valued if required.
	private boolean updateAttributeDefinition(String attrGUID, String title, String attrDefUri,
			List<String> missingDefaultValues, boolean addMultiValued) throws TransformationTaskException, Exception{

		if (missingDefaultValues.size() == 0 && addMultiValued == false)
		{
			return true; // Nothing to do, but still we are returning true as we don't want to
						// to create a new Resource because of this.
		}
		
		byte[] attrDefContent = MigrationTasksUtil.getResourceBytes(context, attrDefUri);
		
		// pass the bytes to get Model
		Model attrDefModel = MigrationTasksUtil.initialiseRRMModel();
		attrDefModel.read(new ByteArrayInputStream(attrDefContent),
				attrDefUri, null);
		
		Resource attrDefResource = attrDefModel.getResource(attrDefUri);
		
		for (final String defValueUri : missingDefaultValues)
		{
			// Each default value is a blank node whose rdf:value points at the list item URL.
			attrDefResource.addProperty(RRMType.defaultValue, attrDefModel.createResource()
				.addProperty(RDF.value, attrDefModel.createResource(defValueUri )) );
    		logger.debug("adding default value " + defValueUri);
		}
		
		if (addMultiValued)
		{
			attrDefResource.addProperty(RRMType.multiValued, "true", XSDDatatype.XSDboolean);
		}
		
		HttpResponse putTypeResp = putType(attrDefModel,attrDefUri);
		String location = null;
		try {
			if (HttpStatus.SC_OK == putTypeResp.getStatusLine()
					.getStatusCode()) {
				location = putTypeResp.getFirstHeader("Content-Location").getValue();
				// Set status message to Informational
				MigrationTasksUtil.updateProjectMigrationStatusInformational(
						migratedData, attrGUID, null, NLS.bind(
								ReqproMigrationMessages.ReqProMigrationServiceInternal_40,
								title));
			} else {
				logger.debug("Error updating attribute definition default values: "
						+ putTypeResp.getStatusLine());

				// Set status message to warning
				MigrationTasksUtil.updateProjectMigrationStatusWarning(
						migratedData, attrGUID, null, NLS.bind(
								ReqproMigrationMessages.ReqProMigrationServiceInternal_41,
								title));
			}
		} finally {
			HttpResponseUtil.finalize(putTypeResp);
		}
		
		if (location != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private void transformReqTypeToNewObjectType() throws Exception {
		logger.debug("Attempting to transform the ReqType to ObjectType for:"
				+ reqType.getPrefix());

		ObjectType objectType = new ObjectType();

		objectType.setTitle(reqType.getName());
		objectType.setDescription(reqType.getDesc());
		// An empty identifier is set here; the server assigns the location.
		objectType.setIdentifier("");

		List<String> attrDefs = createAttributeDefinitions();

		// Default attributes
		objectType.addHasAttributes(migratedData.getPredefTypeUrlForTitle());
		objectType.addHasAttributes(migratedData.getPredefTypeUrlForDescription());
		
		objectType.addHasAttributes(migratedData.getUrlForPrimaryText());
		objectType.addHasAttributes(migratedData.getUrlForArtifactFormatAttrDef());
		objectType.setDefaultFormat(migratedData.getUrlForArtifactFormatAttrType() + "#Text");
		
		// Default system attributes
		objectType.addHasSystemAttributes(migratedData.getUrlForContributor());
		objectType.addHasSystemAttributes(migratedData.getUrlForCreatedOn());
		objectType.addHasSystemAttributes(migratedData.getUrlForCreator());
		objectType.addHasSystemAttributes(migratedData.getUrlForModifiedOn());
		objectType.addHasSystemAttributes(migratedData.getUrlForIdentifier());
		
		StringBuffer strBuf = new StringBuffer(1024);
		
		for (String definition : attrDefs) {
			String relativeURL = definition;
			objectType.addHasAttributes(relativeURL);
			strBuf.append(definition);
			strBuf.append(comma);
		}

		// Remove the trailing comma and update the Attribute Ordering
		if (strBuf.length() > 1)
		{
			strBuf.setLength(strBuf.length() - 1);
			objectType.setAttributeOrdering(strBuf.toString());
		}
		
		// ReqPro Tag - so that we can link to UI using Tag
		objectType.addHasAttributes(migratedData.getUrlForReqProTagAttrDef());

		Model reqTypeModel = objectType.getModel();

		//Debugging
		if (logger.isInfoEnabled())
		{
			sysOutRDF(reqTypeModel);
		}

		HttpResponse postTypeResp = postType(reqTypeModel);
		String location = null;
		try {
			if (HttpStatus.SC_CREATED != postTypeResp.getStatusLine()
					.getStatusCode()) {
				logger.debug("Exception occurred while creating the object type for RequisitePro requirement type: "
						+ postTypeResp.getStatusLine());
				throw new TransformationTaskException(
						"Exception occurred while creating the object type for RequisitePro requirement type: ",
						new Exception(postTypeResp.getStatusLine().toString()));

			}

			// POST returns the URL in Location, while the PUT paths read Content-Location.
			location = postTypeResp.getFirstHeader("Location").getValue();
		} finally {
			HttpResponseUtil.finalize(postTypeResp);
		}

		synchronized (reqTypesGUIDMap) {
			reqTypesGUIDMap.put(reqType.getGUID(), location);
		}
				
		statusWriter.append("Done migrating requirement type: "
				+ reqType.getName() + "...\n");
		logger.debug("Created the object type for req type" + location);
	}

	private List<String> createAttributeDefinitions() throws Exception{		
		List <String> attrDefinitions = new ArrayList<String>();
		for (String attrGUID : reqType.getAttrs()) {
			ReqTypeAttr reqProAttrDef = projStructure.getReqTypeAttrForGUID(attrGUID);
			if (reqProAttrDef == null) {
				MigrationTasksUtil.updateProjectMigrationStatusWarning(migratedData,
						attrGUID, null, NLS.bind(
								ReqproMigrationMessages.ReqProMigrationServiceInternal_34,
								attrGUID));
				logger.debug("Couldn't find the attribute definition for GUID:" + attrGUID);
				continue; // If we could not find the attribute definition no
				// point in
				// adding it to the type
			}
			// Create the Attribute Definition
			String locationOfAttrDef = createAttributeDefinition(attrGUID, reqProAttrDef);
			 if (locationOfAttrDef != null)
			 {
				 attrDefinitions.add(locationOfAttrDef);
					synchronized (reqTypesGUIDMap) {
						reqTypesGUIDMap.put(attrGUID, locationOfAttrDef);
				}
			 }
		}
		
		return attrDefinitions;
	}
	
	private String createAttributeDefinition (String attrGUID, ReqTypeAttr reqProAttrDef) throws Exception    	
    {
		String locationOfAttrDef = null;
		attrTypeParams param = handleAttributeDefinitionAttrType(attrGUID, reqProAttrDef,null);
		if (param == null) {
			return null;
		}
		locationOfAttrDef = createAttrDef (reqProAttrDef, param.range, param.attrDefDataType, attrGUID, param.multiValued, param.isListType,0);
		return locationOfAttrDef;
    }
	
	/**
	 * Works out range, data type and list handling for one attribute. Returns null for URL and CQ
	 * Integration attributes, which are recorded for later link handling instead of becoming
	 * definitions.
	 */
	private attrTypeParams handleAttributeDefinitionAttrType (String attrGUID, ReqTypeAttr reqProAttrDef, attributeDefinitionData attrDefData) throws Exception    	
	{
		logger.debug("Analyzing attribute type for :"
				+ reqProAttrDef.getLabel() + "...\n");
	    attrTypeParams param = new attrTypeParams();
		
		// Special case for some attribute definitions
		if (reqProAttrDef.getFlags().equals("2")) {
			// Value 2 in the flags property indicates that it is a special
			// custom
			// type

			if (reqProAttrDef.getFieldProperties().equals(
					"CustomType=/d(/sProgID-/sRqReqEmailSubscribe.Application)")) {
				// if the attribute definition is of user type which will have to be migrated
				// as an user type then we have to set the predefined url for the user type. 	
				logger.debug("This is a user name attribute definition and the predefined user attribute type will be used"
						+ migratedData.getPredefTypeUrlForUser());
				param.range = migratedData.getPredefTypeUrlForUser();
				param.multiValued = true;
				// Save the GUID of the attribute that is of type User Name
				userAttrsList.add(attrGUID);
				return param;
			} else if (reqProAttrDef.getFieldProperties().equals(
					"CustomType=/d(/sProgID-/sRqCustomType.URLLink)")) {
				// Found a cross project link
				logger.debug("Found an attr def of type URL, will be skipped and migrated as an external link"
						+ reqProAttrDef.getGUID());
				// add the attribute GUID to a list so that this attribute can be handled later
				urlAttrsList.add(attrGUID);
				return null;
			}
			else if (reqProAttrDef.getFieldProperties().equals("CustomType=/d(/sProgID-/sASCQIConnector.Connector)"))
			{
				// CQ Integration
				logger.debug("Found an attr def of type CQ Integration, will be skipped and saved as unresolved CQ integration link"
						+ reqProAttrDef.getGUID());
				// Record the attribute so that the integration links can be handled later
				cqIntAttrsList.add(reqProAttrDef);
				
				// Set status message to warning
				MigrationTasksUtil
				.updateProjectMigrationStatusWarning(
						migratedData,
						reqProAttrDef.getGUID(),
						null,
						NLS.bind(
								ReqproMigrationMessages.ReqProMigrationServiceInternal_53,
								reqProAttrDef.getLabel()));

				return null;
			}

		}

		// Determine attribute type
		int dataTypeCode = (Integer.valueOf(reqProAttrDef.getDataTypeCode()))
				.intValue();

    	switch (dataTypeCode)
    	{
    	case 0:  
    	{
			// List item
    		defaultListItems = new ArrayList<String>();
    		param.isListType = true;
    		String listType = null;
    		if (attrDefData != null)
    		{
    			listType = reuseExistingListType(reqProAttrDef, attrDefData);
    		}
			if (listType == null)
			{
				// just create a new list type
				param.reuseAttrType = false;
				listType = createListType(reqProAttrDef,0);
			}
	    	param.range = listType;
	    	break;
    	}
    	case 1:  
    	{
			// String
    		param.range = migratedData.getPredefTypeUrlForString();
    		param.attrDefDataType = XSDDatatype.XSDstring;
    		break;
    	}
    	case 2:  
    	{
			// Integer
    		param.range = migratedData.getPredefTypeUrlForInteger();
    		param.attrDefDataType = XSDDatatype.XSDint;
    		break;
    	}
    	case 3:  
    	{
			// Float
    		param.range = migratedData.getPredefTypeUrlForFloat();
    		param.attrDefDataType = XSDDatatype.XSDfloat;
    		break;
    	}
    	case 4:  
    	{
			// Date
    		param.range = migratedData.getPredefTypeUrlForDate();
    		param.attrDefDataType = XSDDatatype.XSDdate;
    		List<String> listDateFields = migratedData.getListDateFields();
    		// Save the GUID of the attribute definition of date type which will be used later
    		// to check whether the res Property of the instance is date type
    		listDateFields.add(attrGUID);
    		// Store the list of date attribute definitions back to the migratedData
    		migratedData.setListDateFields(listDateFields);
    		break;
    	}
    	case 5:  
    	{
			// Time
    		param.range = migratedData.getPredefTypeUrlForTime();
    		param.attrDefDataType = XSDDatatype.XSDtime;
    		List<String> listTimeFields = migratedData.getListTimeFields();
    		// Save the GUID of the attribute definition of time type which will be used later
    		// to check whether the res Property of the instance is time type
    		listTimeFields.add(attrGUID);
    		break;
    	}

    	case 10:  
    	{
			// Multi-valued list
    		defaultListItems = new ArrayList<String>();
    		param.isListType = true;
    		String listTypeMultiSelect = null;
    		if (attrDefData != null)
    		{
    			listTypeMultiSelect = reuseExistingListType(reqProAttrDef, attrDefData);
    		}
			if (listTypeMultiSelect == null)
			{
				// just create a new list type
				param.reuseAttrType = false;
				listTypeMultiSelect = createListType(reqProAttrDef,0);
			}
	    	param.range = listTypeMultiSelect;
			// The attribute definition is multi-valued
	    	param.multiValued = true;
    		break;
    	}
    	default:  
    	{
			// Default attribute type is String
    		param.range = migratedData.getPredefTypeUrlForString();
    		param.attrDefDataType = XSDDatatype.XSDstring;
    		break;
    	}
    	}

	    	return param;
	}


	/**
	 * Returns the URL of the existing list type if it covers the ReqPro items, updating it with
	 * the extra items when needed. Returns null to make the caller create a new list type.
	 */
	private String reuseExistingListType(ReqTypeAttr reqProAttrDef,
			attributeDefinitionData attrDefData) throws TransformationTaskException, Exception{

		String attrLabel = reqProAttrDef.getLabel();
		
		logger.debug("Attempting to reuse list type for " + attrLabel);
		List<ReqTypeAttrListItem> listItems = reqProAttrDef.getListItems();
		
		AttributeType attributeType = new AttributeType();

		// we will use this title name in the error message if we have to bind to one
		// of the NLS messages in UI
		attributeType.setTitle(attrDefData.title + "/" + attrLabel);
		attributeType.setValueType(XSD.xint);
		
		buildAttrTypeWithListItems(listItems, attributeType);
		
		String attrTypeUri = attrDefData.range;
		// use the attribute type URL embedded in the attr def
		// to get the attribute type
		byte[] attrTypeContents = MigrationTasksUtil.getResourceBytes(context, attrTypeUri);
		
		// pass the bytes to get Model
		Model tgtAttrTypeModel = MigrationTasksUtil.initialiseRRMModel();
		tgtAttrTypeModel.read(new ByteArrayInputStream(attrTypeContents),
				attrTypeUri, null);
		try {
			
			Map <String, String> matchingListItemMap = new HashMap<String, String>();
			List<ListItem> extraAttrTypeListItems = new ArrayList<ListItem>();
			int numMatchingListItems = MigrationTasksUtil.isSuperSetAttrType(attrTypeUri, tgtAttrTypeModel, 
					attributeType, matchingListItemMap, extraAttrTypeListItems);
			logger.debug("Matched " + numMatchingListItems);
			if (numMatchingListItems > 0) 
			{
				// No extra items means the existing type already covers every ReqPro item, so it
				// is reused unchanged.
				if (extraAttrTypeListItems.size() == 0)
				{
					// Found an attribute type matching the current attribute type
					for (ReqTypeAttrListItem reqProListItem : listItems) {
						listItemsGUIDMap.put(reqProListItem.getGUID(), matchingListItemMap.get(reqProListItem.getText()));
						if (reqProListItem.getDefault()) {
							defaultListItems.add (matchingListItemMap.get(reqProListItem.getText()));
						}
					}
					
					// Set status message to Informational
					MigrationTasksUtil.updateProjectMigrationStatusInformational(
							migratedData, reqProAttrDef.getGUID(), null, NLS.bind(
									ReqproMigrationMessages.ReqProMigrationServiceInternal_38,
									attrDefData.title));
					
					return attrTypeUri;
				}


				if (updateListType(reqProAttrDef.getGUID(), attrDefData.title, attrTypeUri,tgtAttrTypeModel,extraAttrTypeListItems))
				{
					// We were able to update an existing list to include the new items as required
					// We just need to update the map of list items to include the newly added ones,
					// matching them by title

	    			Resource updatedResource = tgtAttrTypeModel.getResource(attrTypeUri);

	    			Statement enumStmt = updatedResource.getProperty(RRMType.enumEntries);
	    			
	    			List<Statement> stmts = enumStmt.getResource().listProperties().toList();

	    			Iterator<Statement> stmtIterator = stmts.iterator();
	    			
	    			Map <String, String> resourceUriMap = new HashMap<String, String>();

	    			// After the update, titles are mapped to item URLs from the Seq, skipping its
	    			// rdf:type statement, so the new items are found as well.
	    			while (stmtIterator.hasNext())
	    			{
	    				Statement stmt = stmtIterator.next();
	    				if (RDF.type.equals(stmt.getPredicate()))
		    			{
	    					// skip the type statement
		    				continue;
		    			}
	    				
	    				Resource liResource = stmt.getResource();

	    				resourceUriMap.put(MigrationTasksUtil.getPropertyVal(RRMType.title, liResource), liResource.getURI());
	    			}

	    			for (ReqTypeAttrListItem reqProListItem : listItems) 
					{
						listItemsGUIDMap.put(reqProListItem.getGUID(), resourceUriMap.get(reqProListItem.getText()));
						if (reqProListItem.getDefault()) {
							defaultListItems.add (resourceUriMap.get(reqProListItem.getText()));
						}
					}
					return attrTypeUri;
				}
				else
				{
					// Can't update the list item		
					logger.debug("Could not update " + attrTypeUri + " for " + reqProAttrDef.getGUID());
					return null;	
				}
			} 
			else {
				// matched none
				return null;
			}
		} catch (Exception e) {
			// Some problem with matching the list types, set the status to warning
			// and continue
			MigrationTasksUtil.updateProjectMigrationStatusWarning(
					migratedData, reqProAttrDef.getGUID(), null, NLS.bind(
							ReqproMigrationMessages.ReqProMigrationServiceInternal_39,
							attrDefData.title));
			return null;
		}
		
	}

	/**
	 * Appends the extra list items to the enumEntries Seq and PUTs the type. Returns false if
	 * there is no Seq or the PUT does not return 200.
	 */
	private boolean updateListType(String attrTypeGUID, String attrTypeTitle, String attrTypeUri, Model model, List<ListItem> extraListItems) throws Exception {

		logger.debug("Adding list values to attribute type: " + attrTypeUri);
		Resource attrTypeRes = model.getResource(attrTypeUri);

		if (attrTypeRes.hasProperty(RRMType.enumEntries) == false)
		{
			return false; // can't update the list item
		}
		Statement enumStmt = attrTypeRes.getProperty(RRMType.enumEntries);
		Seq seq = enumStmt.getSeq();

		for( ListItem li : extraListItems) 
		{
            String title = li.getTitle();
            String value = li.getValue();

            // Only the first valueType statement is used. An attribute type without one would
            // throw here.
            Statement valueTypeStmt = attrTypeRes.listProperties(RRMType.valueType).next();  // assume there is only one
            RDFNode node = valueTypeStmt.getObject();
            Resource vr = node.asResource();
           
            XSDDatatype xd = AttributeType.getXSDDatatype(vr);
            
            // Add the list item to the model
            Resource r = model.createResource(attrTypeUri + "#" + UUID.randomUUID().toString())
            	.addProperty(RDF.type, RRMType.enumEntry)
            	.addProperty(RRMType.title, title)
            	.addProperty(RDF.value, value, xd);
	  	    // Each new item gets the next Seq index, e.g. a Seq of 3 adds its item as rdf:_4.
	  	    model.add(seq, RDF.li(seq.size()+1), r);
		}
		
		HttpResponse putTypeResp = putType(model,attrTypeUri);
		String location = null;
		try {
			if (HttpStatus.SC_OK == putTypeResp.getStatusLine()
					.getStatusCode()) {
				location = putTypeResp.getFirstHeader("Content-Location").getValue();
				// Set status message to Informational
				MigrationTasksUtil.updateProjectMigrationStatusInformational(
						migratedData, attrTypeGUID, null, NLS.bind(
								ReqproMigrationMessages.ReqProMigrationServiceInternal_37,
								attrTypeTitle));
			} else {
				logger.debug("Error updating attribute type list values: "
						+ putTypeResp.getStatusLine());
				// Set status message to warning
				MigrationTasksUtil.updateProjectMigrationStatusWarning(
						migratedData, attrTypeGUID, null, NLS.bind(
								ReqproMigrationMessages.ReqProMigrationServiceInternal_39,
								attrTypeTitle));
			}
		} finally {
			HttpResponseUtil.finalize(putTypeResp);
		}
		
		if (location != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Creates or reuses an attribute definition titled with the label, adding "_<n>" when
	 * suffixIndex is above 0. Returns its URL, or throws if creation fails.
	 */
	private String createAttrDef(ReqTypeAttr reqProAttrDef, String range, XSDDatatype attrDefDataType, String attrGUID, boolean multiValued, boolean isListType, int suffixIndex) throws TransformationTaskException, Exception {
		String attrDefLabel = null;
		if (suffixIndex > 0) {
			attrDefLabel = reqProAttrDef.getLabel() + prefixSepChar
					+ suffixIndex;
		} else {
			attrDefLabel = reqProAttrDef.getLabel();
		}
		// Create the RRM representation for the attribute
		AttributeDefinition attributeDefinition = new AttributeDefinition();
		attributeDefinition.setTitle(attrDefLabel);
		attributeDefinition.setMandatory(reqProAttrDef.getRequired());
		
		// List attributes take their defaults from defaultListItems, which the preceding list-type
		// step filled. Other attributes use the ReqPro default value converted to the data type.
		if (isListType && defaultListItems != null)
		{
			String[] defVals = new String[defaultListItems.size()];
			attributeDefinition.addDefaultValues(defaultListItems.toArray(defVals));
		}
		else
		{	
			String defaultValue = reqProAttrDef.getDefaultValue();
			// Update -if we have a value in the default value field then
			// Create the default value element
			if (defaultValue != null && !defaultValue.equals("")) { 
                int dataTypeCode = (Integer.valueOf(reqProAttrDef.getDataTypeCode())).intValue();
                if (dataTypeCode == 4){
                	 // if the attribute definition is a Date type, get the date format from the 
                	 // reqpro default value string. 
                	defaultValue = MigrationTasksUtil.getDateValueFromReqproDateAttr(defaultValue);
					AttributeDefinition.DefaultValue defDateValue = new AttributeDefinition.DefaultValue(defaultValue, XSDDatatype.XSDdate);
					attributeDefinition.setDefaultValue(defDateValue);
                }
                else if (dataTypeCode == 5) {
                	 // if the attribute definition is a Time type, get the time format from the 
                	 // reqpro default value string. 
                	defaultValue = MigrationTasksUtil.getTimeValueFromReqproTimeAttr(defaultValue);
    				AttributeDefinition.DefaultValue defTimeValue = new AttributeDefinition.DefaultValue(defaultValue, XSDDatatype.XSDtime);
    				attributeDefinition.setDefaultValue(defTimeValue);
                 
                }
                else {
                	attributeDefinition.setDefaultValue(defaultValue);
                }
			}		
		}
		
		attributeDefinition.setMultiValued(multiValued);
		attributeDefinition.setRange(range);

		// Get the RDF presentation of the attribute definition
		Model attrDefTypeModel = attributeDefinition.getModel();

		//Debugging
		if (logger.isInfoEnabled())
		{
			sysOutRDF(attrDefTypeModel);
		}
		
		String locationOfAttrDef = null;
		
		QueryResults typesWithSameName = MigrationTasksUtil.getTypeWithSameName(context, attrDefLabel, RRMType.RmType.AttributeDefinition.getResource().getURI(), projLocation);
		boolean attrDefWithSameNameExists = false;
		attrDefWithSameNameExists = !typesWithSameName.getResults().isEmpty();
		
		if (attrDefWithSameNameExists) {
			locationOfAttrDef = MigrationTasksUtil.getAttrDefMatchingTheCurrReqTypeAttrDef(context, typesWithSameName,
					attributeDefinition);
		}

		String newAttrDefLabel = null;
		
		// A same-named definition that differs moves the suffix on by one, e.g. "Priority" to
		// "Priority_1". Recursion happens only if that name exists too; otherwise a new definition
		// is posted under it.
		if (attrDefWithSameNameExists && locationOfAttrDef == null)
		{
			logger.debug("Seems like the attr def exists but didn't match, see if we have any similar attr type with different suffix"); 
			++suffixIndex;
			newAttrDefLabel = reqProAttrDef.getLabel() + prefixSepChar
					+ suffixIndex;
			QueryResults typesWithNewName = MigrationTasksUtil.getTypeWithSameName(context, newAttrDefLabel, RRMType.RmType.AttributeDefinition.getResource().getURI(), projLocation);
			
			boolean attrTypeWithNewNameExists = false;
			attrTypeWithNewNameExists = !typesWithNewName.getResults().isEmpty();
			
			if (attrTypeWithNewNameExists)
			{
				logger.debug("Seems like the attr def with same name but with different suffix exists. Try using this name and see if matches if so reuse this");
				// Recursively look for an attribute definition matching the incremented suffix
				return createAttrDef(reqProAttrDef, range, attrDefDataType, attrGUID, multiValued, isListType, suffixIndex);
			}
		}
		
		if (locationOfAttrDef == null) {
			logger
					.debug("Seems like we didn't find any existing attribute definition matching the ReqPro attribute definition, we will create  one: ");
			HttpResponse postTypeResp = null;
			try {
				if (!attrDefWithSameNameExists) {
					logger.debug("Creating the attribute definition with attribute definition Label: ");
					postTypeResp = postType(attrDefTypeModel);
				}
				else
				{
						logger.debug("Seems like we have attribute definition with same name but didn't find any existing attribute definition matching the ReqPro attribute definition, we will create a new one by appending the prefix to it: ");
						attributeDefinition.setTitle(newAttrDefLabel);
						attrDefTypeModel = attributeDefinition.getModel();
						//Debugging
						if (logger.isInfoEnabled())
						{
							sysOutRDF(attrDefTypeModel);
						}

						postTypeResp = postType(attrDefTypeModel);
				}
				if (HttpStatus.SC_CREATED != postTypeResp.getStatusLine()
						.getStatusCode()) {
					logger.debug("Error occurred while creating the attribute definition: "
							+ postTypeResp.getStatusLine());
					throw new TransformationTaskException(
							"Error occurred while creating the attribute definition:",
							new Exception(postTypeResp.getStatusLine()
									.toString()));
				}

				locationOfAttrDef = postTypeResp.getFirstHeader("Location").getValue();
						
				//if this is a non list type attribute definition, store the datatype for future 				   
			    // use when creating instances
                if (attrDefDataType != null) {
                	logger.debug("This is a non list item datatype, so we need to save the datatype" + attrDefDataType);
                	migratedData.getAttrDefDataTypes().put(locationOfAttrDef, attrDefDataType) ;						
                }
			} finally {
				HttpResponseUtil.finalize(postTypeResp);
			}
		} else {
			logger.debug("Found the existing attribute definition matching the ReqPro attribute definition, we will reuse it:"
					+ locationOfAttrDef);
			if (attrDefDataType != null) {
				migratedData.getAttrDefDataTypes().put(locationOfAttrDef, attrDefDataType);
			}
		}

		logger.debug("Attribute definition migrated and the URL is" + locationOfAttrDef);
		// Print status on console
		statusWriter.append("Done migrating attribute definition: "
				+ locationOfAttrDef + "...\n");
		
		return locationOfAttrDef;
	}

	private void buildAttrTypeWithListItems(
			List<ReqTypeAttrListItem> listItems, AttributeType attributeType) {
		
		for (ReqTypeAttrListItem reqProListItem : listItems) {
			ListItem listItem = new ListItem();
			// Add list items
			String uuId = UUID.randomUUID().toString();
			listItem.setId(uuId);
			listItem.setTitle(reqProListItem.getText());
			listItem.setValue(reqProListItem.getRank());
			attributeType.addListItems(listItem);				
		}
	}
	
	/**
	 * Creates or reuses a list attribute type named "<label>_ListType", or "<label>_<n>_ListType"
	 * with a suffix. It fills listItemsGUIDMap and defaultListItems with the URLs of the items.
	 */
	private String createListType(ReqTypeAttr reqProAttrDef, int suffixIndex) throws TransformationTaskException, Exception {
		
		String attrLabel = reqProAttrDef.getLabel();
		List<ReqTypeAttrListItem> listItems = reqProAttrDef.getListItems();
		logger
		.debug("Creating the attribute type to represent the list item type in RequisitePro: "
				+ attrLabel);
		
		String attrTypeLabel = null;
		if (suffixIndex > 0) {
			attrTypeLabel = attrLabel + prefixSepChar + suffixIndex
					+ prefixSepChar + listType;
		} else {
			attrTypeLabel = attrLabel + prefixSepChar + listType;
		}

		AttributeType attributeType = new AttributeType();
		attributeType.setTitle(attrTypeLabel);
		attributeType.setValueType(XSD.xint);

		Map <String, String> listItemIdMap = new HashMap<String, String>();

		// Create a list item for each of the req pro list items
		for (ReqTypeAttrListItem reqProListItem : listItems) {
			ListItem listItem = new ListItem();
			// Add list items
			String uuId = UUID.randomUUID().toString();
			listItem.setId(uuId);
			listItem.setTitle(reqProListItem.getText());
			listItem.setValue(reqProListItem.getRank());
			attributeType.addListItems(listItem);
			
			// Each generated UUID becomes the fragment of the new list item, e.g. location "#"
			// uuid. This map recovers those fragments after the POST.
			listItemIdMap.put (reqProListItem.getGUID(), uuId);
		}
		Model rdfModel = attributeType.getModel();

		//Debugging
		if (logger.isInfoEnabled())
		{
			sysOutRDF(rdfModel);
		}

		HttpResponse postTypeResp = null;
		String location = null;
		QueryResults typesWithSameName = MigrationTasksUtil.getTypeWithSameName(context, attrTypeLabel, RRMType.RmType.AttributeType.getResource().getURI(), projLocation);
		boolean attrTypeWithSameNameExists = false;
		attrTypeWithSameNameExists = !typesWithSameName.getResults().isEmpty();
		
		Map <String, String> listItemMap = new HashMap<String, String>();

		if (attrTypeWithSameNameExists) {
			location = MigrationTasksUtil.getAttrTypeMatchingTheCurrReqTypeAttrType(context, typesWithSameName,
					attributeType, listItemMap);
		}

		String newAttrLabel = null;
		
		// A same-named type that differs tries the next suffix. The method recurses only while
		// that suffixed name already exists; otherwise it falls through and creates one under
		// newAttrLabel.
		if (attrTypeWithSameNameExists && location == null)
		{
			logger.debug("Seems like the attr type exists but didn't match, see if we have any similar attr type with different suffix");
			++suffixIndex;
			newAttrLabel = attrLabel + prefixSepChar + suffixIndex
					+ prefixSepChar + listType;
			QueryResults typesWithNewName = MigrationTasksUtil.getTypeWithSameName(context, newAttrLabel, RRMType.RmType.AttributeType.getResource().getURI(), projLocation);
			
			boolean attrTypeWithNewNameExists = false;
			attrTypeWithNewNameExists = !typesWithNewName.getResults().isEmpty();
			
			if (attrTypeWithNewNameExists)
			{
				// Try again with the new suffix
				return createListType(reqProAttrDef, suffixIndex);
			}
		}
			
		if(location != null){
			logger
					.debug("Found the existing attribute type (of list type) matching the one used in ReqPri attr def, we will reuse it:"
							+ location);
			// We have matched an existing attribute type
			for (ReqTypeAttrListItem reqProListItem : listItems) {
				// Reused items are looked up by text. A ReqPro item whose text has no counterpart
				// maps to null.
				listItemsGUIDMap.put(reqProListItem.getGUID(), listItemMap.get(reqProListItem.getText()));
				if (reqProListItem.getDefault())
				{
					defaultListItems.add (listItemMap.get(reqProListItem.getText()));
				}
			}
		} else{
			logger
			.debug("Seems like we didn't find any existing attribute type matching the ReqPro list type, we will create  one: ");
			try {
				if (!attrTypeWithSameNameExists) {
					logger.debug("Creating the attribute type (List type) with attribute definition Label: ");
					 postTypeResp =  postType (rdfModel);	
				}
				else{					
					logger.debug("Seems like we have atrribute type (of List type) with same name exists but is not same as the current list type that we are trying to create, we will create a new one by appending the reqtype prefix to it: ");
					// The computed prefix is never used. The new title is newAttrLabel.
					String prefix = reqType.getPrefix();
					if (prefix == null || prefix.length() <= 0)
						prefix = reqType.getName();
					attributeType.setTitle(newAttrLabel);
					rdfModel = attributeType.getModel();
					//Debugging
					if (logger.isInfoEnabled())
					{
						sysOutRDF(rdfModel);
					}

					postTypeResp =  postType (rdfModel);
				}
				if (HttpStatus.SC_CREATED != postTypeResp.getStatusLine()
						.getStatusCode()) {
					logger.debug("Error occurred while creating the list type attribute type: "
							+ postTypeResp.getStatusLine());
					throw new TransformationTaskException(
							"Error occurred while creating the attribute type:",
							new Exception(postTypeResp.getStatusLine()
									.toString()));
				}

				location = postTypeResp.getFirstHeader("Location").getValue();
		               
				for (ReqTypeAttrListItem reqProListItem : listItems) {
					String uuIdForListItem = listItemIdMap.get(reqProListItem.getGUID());
					listItemsGUIDMap.put(reqProListItem.getGUID(), location +"#"+uuIdForListItem);
					if (reqProListItem.getDefault()){
						defaultListItems.add (location +"#"+uuIdForListItem);
					}
				}
				
			}finally {
				HttpResponseUtil.finalize(postTypeResp);
			}
		}

		logger
				.debug("Done creating the attribute type to represent the list item type in RequisitePro: "
						+ attrLabel + "And its location is: " + location);
		
		return location;
			}
	
	/**
	 * Posts the type to the front-side types service, owned by the project. The caller must
	 * finalize the response.
	 */
	public HttpResponse postType (Model typeModel) throws Exception
	{
		String url = Config.getInstance().getRDMFrontSideURL()
		+ "/" + RRCConstants.Service.Types.getName();
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

        RDFWriter rdfWriter = typeModel.getWriter("RDF/XML-ABBREV");  
        String stringModel = RDFWriterUtil.serializeModelToString(rdfWriter, typeModel, "RDF/XML-ABBREV");
        
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("net.galbenia.jfs.owning-context", projLocation);
        
		return httpClient.postResource (url, stringModel, type_ContentType, null, context.getRequest(), headers);

	}
	
	/**
	 * This runs the type service in-process instead of over HTTP. The returned response starts as
	 * 200 and is filled in by doPutInternal, so callers read its status.
	 */
	public HttpResponse putType(Model typeModel, String url) throws Exception {
	    
		IProjectTypeSystem typeSystem = this.migratedData.getTypeSystem();
		// PUT the type through the internal type service
		IHttpClientWrapperService service = context
				.getService(IHttpClientWrapperService.class);

		// System properties are stripped from the model before the PUT. The resulting model
		// replaces the caller's reference inside this method only.
		typeModel = DocumentConverterPostRequest.removeSystemPropertiesInOrderToUpdate(typeModel ,url,typeSystem,context);		
		// Serialise the type model
		String s = RRMRequirements.serializeModelToString(typeModel);
		byte[] byteArray = s.getBytes("UTF-8");
		
		//Get authentication from existing context
		Object object = context.getRequest().getParams().getParameter("accessToken");
		 OAuthAccessToken accessToken = null;
		if (object instanceof OAuthAccessToken){
			 accessToken = (OAuthAccessToken) object;
		}
		
		IInternalServiceProvider serviceProvider = Activator.getInstance();
		HttpEntity httpEntity = new InputStreamEntity(new ByteArrayInputStream(
				byteArray), byteArray.length);

		BasicHttpEntityEnclosingRequest httpRequest = new BasicHttpEntityEnclosingRequest(
				"PUT", url);
		httpRequest.addHeader(new BasicHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType()));
		httpRequest.addHeader(new BasicHeader("net.galbenia.jfs.owning-context", projLocation));
		httpRequest.setEntity(httpEntity);

		// construct response object
		StatusLine basicStatusLine = new BasicStatusLine(new ProtocolVersion(
				"https", 1, 1), HttpStatus.SC_OK,
				"Unable to retrieve the requirement XML");
		HttpResponse httpResponse = new BasicHttpResponse(
				basicStatusLine);
		
		//Set accessToken for backend to authentical the request.
		httpRequest.getParams().setParameter("accessToken", accessToken);
		
		IInternalHttpServiceExecutionContext tempContext = new InternalHttpExecutionContext(
				serviceProvider, httpRequest, httpResponse);
		TypeServiceInternal typeServiceInternal = new TypeServiceInternal();
		typeServiceInternal.doPutInternal(tempContext);

		return httpResponse;

	}

	private void sysOutRDF(Model rdfModel)
	{
	}
	
	/**
	 * Returns the first object type whose every ReqPro attribute has a matching attribute
	 * definition, or null if none does. A failed lookup returns null at once and skips any
	 * remaining candidates.
	 */
	private String findMatchingType(List<String> types, boolean matchModifiedName) {
		
		for(Iterator<String> iterator = types.iterator(); iterator.hasNext();) {
			String objTypeUri = iterator.next();
			boolean match = true;
			try {
				Resource objType = MigrationTasksUtil.getResource(context, objTypeUri);
				StmtIterator attributesStmtIter = objType
						.listProperties(RRMType.hasAttribute);
				Map <String, attributeDefinitionData> attrDefinitionMap = buildAttributeDefinitionsDataMap( attributesStmtIter );

				for (String attrGUID : reqType.getAttrs()) {
					ReqTypeAttr reqProAttrDef = projStructure
							.getReqTypeAttrForGUID(attrGUID);
					// A single unresolved attribute GUID rejects the candidate, unlike the merge
					// path, which just skips it.
					if (reqProAttrDef == null) {
						MigrationTasksUtil
								.updateProjectMigrationStatusWarning(
										migratedData,
										attrGUID,
										null,
										NLS.bind(
												ReqproMigrationMessages.ReqProMigrationServiceInternal_34,
												attrGUID));
						logger.debug("Couldn't find the attribute definition for GUID:"
								+ attrGUID);
						match = false;
						break; // If we could not find the attribute definition
						// no point in
						// adding it to the type
					}

					String attrDefName;
					
					if (matchModifiedName)
					{
						// Prefix the attribute definition name onto the label so that it is 
						// unique and can be searched for.
						attrDefName = reqType.getName() + "/" + reqProAttrDef.getLabel();
					}
					else
					{
						attrDefName = reqProAttrDef.getLabel();
					}
					
					boolean missed = true;
			    	attributeDefinitionData attrDefEntry = attrDefinitionMap.get(attrDefName);
			    	if (attrDefEntry != null)
			    	{
			    		attrTypeParams param = getAttributeDefinitionAttrType(attrGUID,attrDefName, reqProAttrDef,attrDefEntry);
						// A null param means a URL or CQ Integration attribute. It counts as
						// matched, since those attributes never become attribute definitions.
						if (param == null) {
							missed = false;
							continue;
						}
			    		// An unmatched list type makes the attribute a miss. This rejects the
			    		// whole candidate object type.
			    		if (param.isListType && !param.reuseAttrType)
			    		{
			    			// The list type can't be reused, so this attribute is missed
			    		}
			    		else
			    		{
				    		String localAttrDefUri = null;
														
							//now find if there are any attribute definitions with same name that matches the current reqtypeattr def name
							localAttrDefUri = matchAttrDef (attrDefName,reqProAttrDef, param.range, param.attrDefDataType, attrGUID, param.multiValued, param.isListType);
							if( localAttrDefUri != null ){
								missed = false;
								continue;
							}
			    		}
		
			    	}
				    

					
					if( missed  ){
						//Missed one attr definition 
						match = false;
						break;
					}
					
				}
			} catch (Exception e) {
				logger.warn("Exception occurred looking for object type match for " + reqType.getName(), e);
				return null;
			} 
			
			if(match){
				return objTypeUri;
			}
		}
		
		return null;
	}
	
	/**
	 * This is the read-only twin of handleAttributeDefinitionAttrType. It never creates or updates
	 * types, and it does not record user, URL, CQ, date or time attributes.
	 */
	private attrTypeParams getAttributeDefinitionAttrType (String attrGUID, String attrDefName, ReqTypeAttr reqProAttrDef, attributeDefinitionData attrDefData) throws Exception    	
	{
		logger.debug("Analyzing attribute type for :"
				+ reqProAttrDef.getLabel() + "...\n");
	    attrTypeParams param = new attrTypeParams();
		
		// Special case for some attribute definitions
		if (reqProAttrDef.getFlags().equals("2")) {
			// Value 2 in the flags property indicates that it is a special
			// custom
			// type

			if (reqProAttrDef.getFieldProperties().equals(
					"CustomType=/d(/sProgID-/sRqReqEmailSubscribe.Application)")) {
				// if the attribute definition is of user type which will have to be migrated
				// as an user type then we have to set the predefined url for the user type. 	
				logger.debug("Found a user name attribute definition - will be matched to the predefined user attribute type "
						+ migratedData.getPredefTypeUrlForUser());
				param.range = migratedData.getPredefTypeUrlForUser();
				param.multiValued = true;
				
				return param;
			} else if (reqProAttrDef.getFieldProperties().equals(
					"CustomType=/d(/sProgID-/sRqCustomType.URLLink)")) {
				// Found a cross project link
				logger.debug("Found an attr def of type URL, not used in attribute definition matching");

				return null;
			}
			else if (reqProAttrDef.getFieldProperties().equals("CustomType=/d(/sProgID-/sASCQIConnector.Connector)"))
			{
				// CQ Integration
				logger.debug("Found an attr def of type CQ Integration, not used in attribute definition matching");

				return null;
			}

		}

		// Match attribute type name, e.g. <attribute definition name>/<label>
		String attrTypeName = attrDefName + "/" + reqProAttrDef.getLabel(); 

		// Determine attribute type
		int dataTypeCode = (Integer.valueOf(reqProAttrDef.getDataTypeCode()))
				.intValue();

    	switch (dataTypeCode)
    	{
    	case 0:  
    	{
			// List item
			param.isListType = true;
    		// defaultListItems is replaced here, so matchAttrDef reads only the defaults of the
    		// attribute now being checked.
    		defaultListItems = new ArrayList<String>();
    		if (attrDefData == null)
    		{
    			param.reuseAttrType = false;
    		}
			else if( !matchExistingListType(attrTypeName, reqProAttrDef, attrDefData))
			{
				// just create a new list type
				param.reuseAttrType = false;
			}
			else
			{
		    	param.range = attrDefData.range;
			}
			
    		
	    	break;
    	}
    	case 1:  
    	{
			// String
    		param.range = migratedData.getPredefTypeUrlForString();
    		param.attrDefDataType = XSDDatatype.XSDstring;
    		break;
    	}
    	case 2:  
    	{
			// Integer
    		param.range = migratedData.getPredefTypeUrlForInteger();
    		param.attrDefDataType = XSDDatatype.XSDint;
    		break;
    	}
    	case 3:  
    	{
			// Float
    		param.range = migratedData.getPredefTypeUrlForFloat();
    		param.attrDefDataType = XSDDatatype.XSDfloat;
    		break;
    	}
    	case 4:  
    	{
			// Date
    		param.range = migratedData.getPredefTypeUrlForDate();
    		param.attrDefDataType = XSDDatatype.XSDdate;
    		break;
    	}
    	case 5:  
    	{
			// Time
    		param.range = migratedData.getPredefTypeUrlForTime();
    		param.attrDefDataType = XSDDatatype.XSDtime;
    		break;
    	}

    	case 10:  
    	{
			// Multi-valued list
    		defaultListItems = new ArrayList<String>();
			param.isListType = true;
    		if (attrDefData == null)
    		{
    			param.reuseAttrType = false;
    			break;
    		}
			if (!matchExistingListType(attrTypeName, reqProAttrDef, attrDefData))
			{
				// just create a new list type
				param.reuseAttrType = false;
			}
			else
			{
	    		param.range = attrDefData.range;
			}
	    	param.multiValued = true;

    		break;
    	}
    	default:  
    	{
			// Default attribute type is String
    		param.range = migratedData.getPredefTypeUrlForString();
    		param.attrDefDataType = XSDDatatype.XSDstring;
    		break;
    	}
    	}

    	return param;
	}
	
	private boolean matchExistingListType(String attrTypeName,
			ReqTypeAttr reqProAttrDef, attributeDefinitionData attrDefData) throws TransformationTaskException, Exception {
		
		logger.debug("Attempting to match list type for " + attrTypeName);
		List<ReqTypeAttrListItem> listItems = reqProAttrDef.getListItems();
		AttributeType attributeType = new AttributeType();
		attributeType.setTitle(attrTypeName);
		attributeType.setValueType(XSD.xint);
		
		buildAttrTypeWithListItems(listItems, attributeType);
		
		String attrTypeUri = attrDefData.range;
		// use the attribute type URL embedded in the attr def
		// to get the attribute type
		byte[] attrTypeContents = MigrationTasksUtil.getResourceBytes(context, attrTypeUri);
		
		// pass the bytes to get Model
		Model tgtAttrTypeModel = MigrationTasksUtil.initialiseRRMModel();
		tgtAttrTypeModel.read(new ByteArrayInputStream(attrTypeContents),
				attrTypeUri, null);
		try {
			
			Map <String, String> matchingListItemMap = new HashMap<String, String>();
			List<ListItem> extraAttrTypeListItems = new ArrayList<ListItem>();
			int numMatchingListItems = MigrationTasksUtil.isSuperSetAttrType(attrTypeUri, tgtAttrTypeModel, attributeType, matchingListItemMap, extraAttrTypeListItems);
			logger.debug("Matched " + numMatchingListItems);
			// Zero matched items rejects the list type. Any positive count accepts it, and extra
			// items on the existing type are not checked here.
			if (numMatchingListItems <= 0) {
                return false;
			}
			else
			{
				// Matching fills listItemsGUIDMap and defaultListItems even when the caller later
				// rejects the object type. Entries for unmatched texts map to null.
				for (ReqTypeAttrListItem reqProListItem : listItems) {
					listItemsGUIDMap.put(reqProListItem.getGUID(), matchingListItemMap.get(reqProListItem.getText()));
					if (reqProListItem.getDefault()) {
						defaultListItems.add (matchingListItemMap.get(reqProListItem.getText()));
					}
				}
				
				return true;
            }
		} catch (Exception e) {
			// Some problem with matching the list types, set the status to warning
			// and continue
			MigrationTasksUtil.updateProjectMigrationStatusWarning(
					migratedData, reqProAttrDef.getGUID(), null, NLS.bind(
							ReqproMigrationMessages.ReqProMigrationServiceInternal_39,
							attrDefData.title));
			return false;
		}
		
	}

	/*
	 * Tries to match the current attribute definition set against the ones from the existing 
	 * ones whose name are same. Assumes that the current attribute type is already prefixed
	 * with the req type name so that we can match exactly.
	 * returns the URI of the attribute definition which matched otherwise it returns null.
	 */
	
	private String matchAttrDef(String attrDefName,
			ReqTypeAttr reqProAttrDef, String range,
			XSDDatatype attrDefDataType, String attrGUID, boolean multiValued, boolean isListType) throws Exception {
		
		// Create the RRM representation for the attribute
		AttributeDefinition attributeDefinition = new AttributeDefinition();
		attributeDefinition.setTitle(attrDefName);
		attributeDefinition.setMandatory(reqProAttrDef.getRequired());
		
		if (isListType && defaultListItems != null)
		{
			String[] defVals = new String[defaultListItems.size()];
			attributeDefinition.addDefaultValues(defaultListItems.toArray(defVals));
		}
		else
		{	
			String defaultValue = reqProAttrDef.getDefaultValue();
			// Update -if we have a value in the default value field then
			// Create the default value element
			if (defaultValue != null && !defaultValue.equals("")) { 
                int dataTypeCode = (Integer.valueOf(reqProAttrDef.getDataTypeCode())).intValue();
                if (dataTypeCode == 4){
                	 // if the attribute definition is a Date type, get the date format from the 
                	 // reqpro default value string. 
                	defaultValue = MigrationTasksUtil.getDateValueFromReqproDateAttr(defaultValue);
					AttributeDefinition.DefaultValue defDateValue = new AttributeDefinition.DefaultValue(defaultValue, XSDDatatype.XSDdate);
					attributeDefinition.setDefaultValue(defDateValue);
                }
                else if (dataTypeCode == 5) {
                	 // if the attribute definition is a Time type, get the time format from the 
                	 // reqpro default value string. 
                	defaultValue = MigrationTasksUtil.getTimeValueFromReqproTimeAttr(defaultValue);
    				AttributeDefinition.DefaultValue defTimeValue = new AttributeDefinition.DefaultValue(defaultValue, XSDDatatype.XSDtime);
    				attributeDefinition.setDefaultValue(defTimeValue);
                 
                }
                else {
                	attributeDefinition.setDefaultValue(defaultValue);
                }
			}		
		}
		
		attributeDefinition.setMultiValued(multiValued);
		attributeDefinition.setRange(range);

		// Get the RDF presentation of the attribute definition
		Model attrDefTypeModel = attributeDefinition.getModel();

		//Debugging
		if (logger.isInfoEnabled())
		{
			// sysOutRDF has an empty body, so this call has no effect; only the isInfoEnabled
			// check is evaluated.
			sysOutRDF(attrDefTypeModel);
		}
		
		String locationOfAttrDef = null;
		
		QueryResults typesWithSameName = MigrationTasksUtil.getTypeWithSameName(context, attrDefName, RRMType.RmType.AttributeDefinition.getResource().getURI(), projLocation);
		boolean attrDefWithSameNameExists = false;
		attrDefWithSameNameExists = !typesWithSameName.getResults().isEmpty();
		
		if (attrDefWithSameNameExists) {
			locationOfAttrDef = MigrationTasksUtil.getAttrDefMatchingTheCurrReqTypeAttrDef(context, typesWithSameName,
					attributeDefinition);
		}
		
		if(locationOfAttrDef == null){
			logger.debug("No match for " + attrDefName);
		} else{
			logger.debug("Found an attribute definition and attribute type match:" + locationOfAttrDef);
		}
		return locationOfAttrDef;
	}
}

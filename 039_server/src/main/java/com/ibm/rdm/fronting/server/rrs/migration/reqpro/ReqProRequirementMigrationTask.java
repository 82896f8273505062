/*
 * Migrates one requirement read from a baseline into the server's requirement store and reports
 * the outcome as a RequirementMigrationResult. call() first asks linkedToExistingRequirement
 * whether the baseline resource file names an already-integrated requirement of the same type. If
 * it does, transformExistingRequirement merges values into that resource and sends it back with a
 * put command; otherwise transformNewRequirement builds a fresh Artifact and posts it. Both paths
 * then add a parent decomposition link found by tag prefix, trace links, external links for URL
 * attributes and integration mappings. The tasks share migratedData (GUID-to-URL maps, type data,
 * status messages) and the reqTracesProcessed list, which is locked while traces are created.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.FieldValue;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ListValue;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ReqTypeAttr;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Requirement;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.TraceReq;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.rrs.links.internal.LinkModelBuilder;
import com.ibm.rdm.fronting.server.rrs.links.internal.LinkPostRequest;
import com.ibm.rdm.fronting.server.rrs.links.internal.LinksService20Internal;
import com.ibm.rdm.fronting.server.rrs.migration.BaseTransformationTask;
import com.ibm.rdm.fronting.server.rrs.migration.TransformationTaskException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.DocumentConverterPostRequest;
import com.ibm.rdm.fronting.server.services.links.IInternalOslcLinksHelper;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.reqpro.migration.internal.ReqproMigrationLinkTypesForCSVReport;
import com.ibm.rdm.fronting.server.services.reqpro.migration.internal.ResolvedTraceData;
import com.ibm.rdm.fronting.server.services.requirements.internal.AttributeDenormilizerCommand;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementGetRequest;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementPostRequest;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementPutRequest;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementServiceInternal;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.Bookmark;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.osgi.util.NLS;
import org.openjena.atlas.lib.Base64;

/**
 * Requirement transformer
 * 
 * @see Requirement
 */
@SuppressWarnings("unchecked")
public class ReqProRequirementMigrationTask extends BaseTransformationTask implements Callable<RequirementMigrationResult>{	
	
	/**
	 * Request context of the overall migration; its access token and correlation id are reused for
	 * every internal get, put and delete command, and it is passed on to createLink and
	 * deleteLink.
	 */
	protected final IInternalHttpServiceExecutionContext context;
	
	/**
	 * The baseline requirement being migrated; its field values, list values, history, traces and
	 * tag prefix drive every step of both paths.
	 */
	protected final Requirement requirement;
	
	/**
	 * Results shared by all migration tasks of one project: GUID-to-URL maps for types, attribute
	 * definitions, list items, users and tags, datatype tables, and the status and CSV summaries
	 * that warnings, errors and links are written into.
	 */
	protected final ReqProProjectMigrationResults migratedData;
	
	/**
	 * URL of the folder the requirement's package became; a new requirement is bookmarked into it,
	 * and for an existing one only its last path segment is compared with the resource's parent
	 * folder.
	 */
	protected final String rmFolderUrl;
	
	/**
	 * Filled step by step and returned by call(), so after a failure it still holds whatever GUID,
	 * tag, name and URL were set before the exception.
	 */
	RequirementMigrationResult result = new RequirementMigrationResult();

	/**
	 * Used only when building the RequirementPostRequest that creates a new requirement.
	 */
	private final IInternalDomainService domainService;
	
	private static Log logger = LogFactory.getLog(ReqProRequirementMigrationTask.class);
	/**
	 * Shared across tasks and read and written only inside synchronized blocks; entries have the
	 * form sourceGUID_targetGUID so a trace stated on both ends becomes a single link.
	 */
	private List<String> reqTracesProcessed;
	/**
	 * Both user fields are looked up from the first and last history entries; a GUID missing from
	 * the user map leaves them null and the matching request header is then left out.
	 */
	private String creatorUser;
	private String lastUpdatedUser;
	/**
	 * These three markers are used only by the substring fallback that reads a resource XML file
	 * when SAX parsing fails.
	 */
	private final String resObjBegin = "<ResourceObject ";
	private final String resObjBeginClose = ">";
	private final String resObjEnd = "</ResourceObject>";
	/**
	 * Set by linkedToExistingRequirement when it fetches the existing resource;
	 * transformExistingRequirement reads the model from these bytes, so it must run only after
	 * that method has returned a URL.
	 */
	private byte[] existingReqResourceContents;
	
	
	/**
	 * Only stores the references; no work or remote call happens until call().
	 */
	public ReqProRequirementMigrationTask(IInternalHttpServiceExecutionContext context,
			Writer statusWriter,Requirement requirement, String rmFolderUrl, ReqProProjectMigrationResults migratedData,IInternalDomainService domainService,List<String> reqTracesProcessed) {
		super(statusWriter);
		this.context = context;
		this.requirement = requirement;
		this.rmFolderUrl = rmFolderUrl;
		this.migratedData = migratedData;
		this.domainService = domainService;
		this.reqTracesProcessed = reqTracesProcessed;
	}

	/**
	 * Any Exception from either path is logged, added to the result and marks it unsuccessful, so
	 * the caller always gets a result back rather than an exception; success is set only after a
	 * path finishes.
	 */
	@Override
	public RequirementMigrationResult call() {
		
		try {
			String existingReqUri = null;
			// The assignment inside the condition keeps the URL so it can be passed on; a non-null
			// value means all checks of linkedToExistingRequirement passed.
			if( (existingReqUri = linkedToExistingRequirement()) != null) {
				result.setIsExisting(true);
				transformExistingRequirement(existingReqUri);
			}
			else {
				transformNewRequirement();
			}			
		}catch (Exception e) {
			logger.error("Exception occurred while migrating requirement",e);
			result.addException(e);
			result.setSuccess(false);
			return result;
		}
		
		result.setSuccess(true);
		
		return result;
	}

	/**
	 * Returns the URL of the requirement to merge into, or null to create a new one. Null is
	 * returned when the request is not into an existing project, when no resource file yields a
	 * requirement URL, when fetching that URL fails with an unexpected response (a warning is
	 * recorded), or when its object type differs from the type URL migrated for this requirement
	 * type (also a warning).
	 */
	private String linkedToExistingRequirement() throws Exception {
		
		if(!migratedData.getRequestData().isMigrateIntoExistingProject()) return null;
		
		String requirementTypeID = requirement.getRequirementTypeID();
		String reqtypeUrlForGUID = migratedData.getReqTypesGuidsMap().get(requirementTypeID); 
		
		// Handle the linked requirement logic here by parsing the resources file to get the reqresource object
		String rrcUrlforRequirementFromResources = getRRCUrlforRequirementFromResources();
		
		// An empty or missing URL means the baseline requirement was never integrated, so a new
		// requirement is created.
		if(rrcUrlforRequirementFromResources == null || rrcUrlforRequirementFromResources.length() == 0 ) return null;
		
		//We need to check if it is already linked to an rrc requirement
		// If its not null, we need to check if the object type is the same or throw a warning
		
		Model existingReqResourceModel = MigrationTasksUtil.initialiseRRMModel();
		Resource reqObjectType = null;
		try {
			// The raw bytes are kept in the field as well as parsed here, so the merge step can
			// rebuild the model without fetching it again.
			existingReqResourceContents = MigrationTasksUtil.getResourceBytes(context, rrcUrlforRequirementFromResources);
			existingReqResourceModel.read(new ByteArrayInputStream(
				existingReqResourceContents), rrcUrlforRequirementFromResources, null);
			reqObjectType = existingReqResourceModel.getResource(rrcUrlforRequirementFromResources);
			
		}catch (UnexpectedResponseException e) {
			
			// We will ignore this exception and migrate the new requirement into the project
			
			int statusCode = e.getResponse().getStatusLine().getStatusCode();
			
			// The HTTP status of the failed fetch goes into the warning, for example a 404 when
			// the integrated requirement was deleted, and migration falls back to creating a new
			// requirement.
			String warnMessage = NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_63,new Object[]{requirement.getRequirementPrefix(), Integer.toString(statusCode)});
			MigrationTasksUtil.updateProjectMigrationStatusWarning(migratedData, requirement.getGUID(), null, warnMessage);
			
			return null;
		}
		
		// The resource's ofType is compared as a URI string with the object type URL mapped from
		// the requirement type GUID; only an exact match allows the merge.
		String objectTypeUrl = MigrationTasksUtil.getPropertyVal(RRMType.ofType, reqObjectType);
		
		if(!objectTypeUrl.equals(reqtypeUrlForGUID)) {
			//Not Ok. Throw a warning and move on
			MigrationTasksUtil.updateProjectMigrationStatusWarning(migratedData, requirement.getGUID(), null,  "Requirement " + requirement.getRequirementPrefix() + " is integrated with a requirement whose type does not match, migrating to a new requirement");
			return null;
		}
		
		return rrcUrlforRequirementFromResources;
	}

	// We are making an assumption that a requirement will link to only one requirement in the project
	// Step 1 - check if it linked to another requirement
	// Step 2 - check if the object type is the same 
	// Step 3 - if same, we will migrate the baseline context to this requirement

	private String getRRCUrlforRequirementFromResources() throws Exception {

		// Each resource GUID names a file Resources/<guid>.XML under the baseline location; with
		// location /data/base and GUID g1 the file is /data/base/Resources/g1.XML. The loop
		// returns on the first file whose handler yields a requirement object, skips files that
		// yield none, and returns null when none do or the list is empty.
		List<String> resourceGuids = requirement.getResourceGuids();

		String resLocation = null;
		
		for (String resGuid : resourceGuids) {
			try {
				resLocation = migratedData.getRequestData()
					.getBaselineLocation();
				// Adds a separator only when missing, so both /data/base and /data/base/ lead to
				// the same path.
				resLocation = resLocation.endsWith(File.separator) ? resLocation
					: resLocation + File.separator;
				resLocation = resLocation + "Resources" + File.separator + resGuid + ".XML";
				ReqProRequirementResourcesHandler reqResourceHandler = new ReqProRequirementResourcesHandler();
				SAXParserFactory a_oSaxParserFactory = SAXParserFactory
					.newInstance();
				// Namespace awareness is switched on before the entity features and before the
				// parser is created, since factory settings apply only to parsers made afterwards.
				a_oSaxParserFactory.setNamespaceAware(true);
				// Do not resolve external entities from the baseline files
				a_oSaxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				a_oSaxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser a_oSaxParser = a_oSaxParserFactory
					.newSAXParser();
				logger
					.debug("+++++ Parsing the Requirement resource info from +++++"
						+ resLocation);
				a_oSaxParser.parse(new File(resLocation), reqResourceHandler);
				// A file whose handler has no RRC data or requirement object falls through, so the
				// next resource GUID is tried.
				if(reqResourceHandler.getRrcData()!= null && reqResourceHandler.getRrcData().getRequirementObject()!=null){
					String requirementObject = reqResourceHandler.getRrcData()
					.getRequirementObject();
					String reqResUrl = null;
					String rrcUUId = null;
					if (requirementObject != null
							&& requirementObject.length() > 0) {
						// Only the last path segment of the stored object URI is kept and then
						// rebuilt under this server's front-side URL and Resources service, so the
						// result points at this server whatever host the stored URI named.
						rrcUUId = MigrationTasksUtil
								.getLastPathSegment(requirementObject);
					}

					if (rrcUUId != null) {
						reqResUrl = Config.getInstance().getRDMFrontSideURL()
								+ "/" + RRCConstants.Service.Resources.getName() + "/"
								+ rrcUUId.trim();
					}
					
					return reqResUrl;
				}

				
			} catch (Exception e) {
				logger
						.error("Error occurred while parsing the resources XML file, try getting rrcUrl using substring"
								+ resLocation);
				
				// On any exception for a file, the result of the substring scan of that same file
				// is returned at once, even when it is null, so later resource GUIDs are not
				// tried.
				return getRRCUrlforRequirementFromResourcesWithoutSAXParser(resLocation);
			}
		}
		
		return null;
	
	}
	
	/**
	 * Reads the whole file as a string and takes the text between the first opening ResourceObject
	 * tag and its end tag, Base64-decodes it as UTF-8 and rebuilds a Resources URL from its last
	 * path segment. Any failure is logged and yields null.
	 */
	private String getRRCUrlforRequirementFromResourcesWithoutSAXParser(String resXMLFile) {
		
		String rrcUrl = null;
		String requirementObject = null;
		try {
			String readStream = StreamUtil.readStream(new FileInputStream(resXMLFile));
			
			int indexOfResBeg = readStream.indexOf(resObjBegin);
			int indexOfResBegEnd = -1 ;
			// The start marker must be found past index 0; only then is the closing > searched
			// from there, otherwise indexOfResBegEnd stays -1 and the check below rejects the
			// file.
			if(indexOfResBeg > 0){
				indexOfResBegEnd = readStream.indexOf(resObjBeginClose,indexOfResBeg);
			}
			int indexOfResEnd = readStream.indexOf(resObjEnd,indexOfResBegEnd);
			if(indexOfResBegEnd > 0 && indexOfResEnd > 0){
				// With the opening marker at 10, its > at 30 and the end tag at 50, substring(31,
				// 50) takes exactly the 19 characters of element content.
				String resObjCont = readStream.substring(indexOfResBegEnd+1, indexOfResEnd);
				requirementObject = new String(Base64.decode(resObjCont),"UTF-8");
				String rrcUUId = null;
				if (requirementObject != null
						&& requirementObject.length() > 0) {
					rrcUUId = MigrationTasksUtil
							.getLastPathSegment(requirementObject);
				}

				if (rrcUUId != null) {
					rrcUrl = Config.getInstance().getRDMFrontSideURL()
							+ "/" + RRCConstants.Service.Resources.getName() + "/"
							+ rrcUUId.trim();
				}
				logger.warn("Found the rrcUrl using the subString" + rrcUrl);
			}
		}catch (Exception e) {
			logger
			.error("error occurred while getting the rrc URL by reading the XML as string and searching for the resource object",e);
		}
		
		return rrcUrl;
	}

	/**
	 * Merges the baseline requirement into the existing resource: values present on both sides are
	 * compared and differences only warned about, values missing from the resource are added,
	 * defaults fill definitions the baseline left empty, and the tag is added. The model is then
	 * put back, the old external link is removed, and folder, hierarchy, traces, URL links and
	 * integration mappings follow in that order. Failures in the value steps become
	 * TransformationTaskException.
	 */
	private void transformExistingRequirement(String existingReqUri) throws Exception {

		logger.debug("Attempting to merge the requirement:"+ requirement.getRequirementName() + " with existing requirement " + existingReqUri);

		result.setGUID(requirement.getGUID());
		result.setTag(requirement.getRequirementPrefix());
		result.setName(requirement.getRequirementName());
		setBookmarkInfo();

		Model resourceModel = MigrationTasksUtil.initialiseRRMModel();
		// Uses the bytes cached by linkedToExistingRequirement, with the existing URI as base, so
		// relative URIs in the document resolve against the requirement.
		resourceModel.read(new ByteArrayInputStream(existingReqResourceContents), existingReqUri, null);
		Resource rrmReq = resourceModel.getResource(existingReqUri);
		
		// Both collections are filled by collectSpecialAttrs and used only after the update
		// succeeds, for external links and integration mappings.
		Map<String, String> urlCustomAttrs = new HashMap<String, String>();
		List<FieldValue> cqIntCustomAttrs = new ArrayList<FieldValue>();


		// Make sure all the attribute values that were migrated remain the same as RRM request
		// If they are not the same make sure to make a warning
		// If they don't exist then we should add them
		// Also check the packages if they are different, we need a warning

		// This will get a map of all the attribute definitions that have default values that exist in rrm
		Map<String, Resource> attrDefsWithDefaultValues = new HashMap<String, Resource>();
		// Only definitions of the resource's own type whose first default value is non-empty end
		// up in this map; entries are removed below as the baseline supplies a value.
		getAttrDefsWithDefaultValuesFromReq(rrmReq, attrDefsWithDefaultValues);
		// This will get a map of all the attribute definitions that have values in the rrm artifact. We will do all the later
		Map<String, String> attrValues = getAttrValues(existingReqUri, rrmReq);

		try {
			List<FieldValue> fieldValuesList = requirement.getFieldValues();
			// Leaves only field values whose GUID maps to an attribute definition; URL and
			// integration attributes are moved aside and any other unmapped GUID throws.
			fieldValuesList = collectSpecialAttrs(fieldValuesList, urlCustomAttrs, cqIntCustomAttrs); 

			//Attribute field values handling
			for (FieldValue reqAttrFieldVal : fieldValuesList) {
				
				String attrDefUrlForGUID = getRRSUrlForGUID(migratedData.getReqTypesGuidsMap(), reqAttrFieldVal.getGUID());
				
				if(attrDefUrlForGUID == null ) throw new TransformationTaskException("Null attribute definitions should have been handled already", new Exception());
								
				if(attrDefsWithDefaultValues.containsKey(attrDefUrlForGUID)){
					//Since there is an attribute value in the reqpro baseline for this value, we will eliminate all the remaining values for this attribute and use the reqpro
					attrDefsWithDefaultValues.remove(attrDefUrlForGUID);
				}
				
				// First check the reqpro attribute value
				String fieldVal = getAttrValue(reqAttrFieldVal);
				XSDDatatype attrDefDatatype = migratedData.getAttrDefDataTypes().get(attrDefUrlForGUID);
				// Dates and times are converted to the stored form before comparing, so the
				// comparison below sees the same format as the resource's literals.
				if (attrDefDatatype != null) {
					// date data type need to be handled specially
					if(XSDDatatype.XSDdate == attrDefDatatype) {
						fieldVal = MigrationTasksUtil.getDateValueFromReqproDateAttr(fieldVal);
					}else if(XSDDatatype.XSDtime == attrDefDatatype) {
						fieldVal = MigrationTasksUtil.getTimeValueFromReqproTimeAttr(fieldVal);
					}
				}
				
				// Get the value for this attribute type that we previously found in the rrm artifact
				String attrVal = attrValues.get(attrDefUrlForGUID);
				if (attrVal != null) {
					// A difference only raises a warning naming both values; the existing value on
					// the resource is left unchanged.
					if (attrVal.compareTo(fieldVal) != 0) {
						String[] bindings = {requirement.getRequirementName(), requirement.getGUID(), fieldVal, attrVal};
						MigrationTasksUtil.updateProjectMigrationStatusWarning(migratedData,
						reqAttrFieldVal.getGUID(), null,
						NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_43
							, bindings));	
	
					}
				}else {
					//Add the attribute
					if(attrDefDatatype != null) {
						addAttrValAttribute(rrmReq, attrDefUrlForGUID, fieldVal, attrDefDatatype);
					}else {
						// User attributes are stored as a resource pointing at the user URL built
						// by getUserAttrVal, not as a literal.
						if(migratedData.getUserAttrsList().contains(reqAttrFieldVal.getGUID())) {
							logger.debug("This is user attribute type");
							rrmReq.addProperty(RRMType.hasAttrVal, rrmReq
									.getModel().createResource().addProperty(RDF.value,
											rrmReq.getModel().createResource(getUserAttrVal(fieldVal)))
									.addProperty(RRMType.hasAttrDef, rrmReq.getModel().createResource(attrDefUrlForGUID)));
						}else {
							logger
							.debug("No datatype found for the attr def, using the string");
							addAttrValAttribute(rrmReq, attrDefUrlForGUID, fieldVal, XSDDatatype.XSDstring);	
						}
					}
					
					// Put an info message saying this attribute value was added to the requirement rrm
					String[] bindings = {reqAttrFieldVal.getLabel(), fieldVal,requirement.getRequirementName()};
					MigrationTasksUtil.updateProjectMigrationStatusInformational(migratedData,
							reqAttrFieldVal.getGUID(), null,
							NLS
									.bind(
											ReqproMigrationMessages.ReqProMigrationServiceInternal_44,bindings));
				}
			}	

			//List ReqPro attributes handling
			
			List<ListValue> listValuesList = requirement.getListValues();
			
			// A list value needs both its attribute definition (by UDF GUID) and its list item URL
			// (by item GUID); either missing throws, since the linked requirement's type was
			// already matched.
			for (ListValue reqAttrListVal : listValuesList) {
								
				String attrDefUrlForGUID = getRRSUrlForGUID(migratedData.getReqTypesGuidsMap(), reqAttrListVal.getUDFGUID());
				String listItemUrlForGUID =  getRRSUrlForGUID(migratedData.getListItemsGUIDMap(), reqAttrListVal.getGUID());
				// Since the link to the requirement already exists, something is seriously wrong if the attr is not defined
				if (attrDefUrlForGUID == null || listItemUrlForGUID == null) {

					String msg ="Could not find the attribute def url or list item Url";
					logger.debug(msg);
					throw new TransformationTaskException("Could not find one of the attribute definitions or list item for requirement " +requirement.getRequirementName() +"  linked to " +existingReqUri, new Exception());
				}
								
				if(attrDefsWithDefaultValues.containsKey(attrDefUrlForGUID)){
					//Since there is an attribute value in the reqpro baseline for this value, we will eliminate all the remaining values for this attribute and use the reqpro
					attrDefsWithDefaultValues.remove(attrDefUrlForGUID);
				}
				String attrVal = attrValues.get(attrDefUrlForGUID);
				
				if(attrVal != null){
					// The stored enumeration value is a resource URI, so plain string equality
					// with the mapped list item URL decides whether they differ.
					if(!attrVal.equals(listItemUrlForGUID))	{
						String[] bindings = {requirement.getRequirementName(), requirement.getGUID(), listItemUrlForGUID, attrVal};
						
						MigrationTasksUtil.updateProjectMigrationStatusWarning(migratedData,
								reqAttrListVal.getGUID(), null,
								NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_43
									, bindings));	
					}
							
				}else{
					// The value is added as a new anonymous node carrying RDF.value with the list
					// item resource and hasAttrDef with the definition, the same shape
					// getAttrValues reads.
					rrmReq.addProperty(RRMType.hasAttrVal, rrmReq
							.getModel().createResource().addProperty(RDF.value,
						rrmReq.getModel().createResource(listItemUrlForGUID))
						.addProperty(RRMType.hasAttrDef, rrmReq.getModel().createResource(attrDefUrlForGUID)));
					
					String[] bindings = {reqAttrListVal.getLabel(), reqAttrListVal.getItemText(),requirement.getRequirementName()};
					MigrationTasksUtil.updateProjectMigrationStatusInformational(migratedData,
							reqAttrListVal.getGUID(), null,
							NLS
							.bind(
									ReqproMigrationMessages.ReqProMigrationServiceInternal_44,bindings));
				}
			}

			// The requirement's tag prefix is added as a string value of the tag attribute
			// definition, whether or not the resource already held one.
			addAttrValAttribute(rrmReq, migratedData.getUrlForReqProTagAttrDef(), requirement.getRequirementPrefix(), XSDDatatype.XSDstring);

		} catch (Exception e) {
			logger.debug("Error occurred merging requirement:  "
					+ requirement.getRequirementName() + " requirement type id " + requirement.getRequirementTypeID() + " into requirement " + existingReqUri);
			String msg = "Error while handling attribute values merging requirement : "
					+ requirement.getRequirementName() + " requirement type id " + requirement.getRequirementTypeID() + " into requirement " + existingReqUri;
			// Any failure in the value merge is replaced by a new exception carrying only the
			// requirement name, type id and target URI.
			throw new TransformationTaskException(msg, new Exception());
		}
		
		
		try {
			
			// What ever is left in the map of attrDefsWithDefaultValues should be added to the req
			
			Set<String> remainingDefValues = attrDefsWithDefaultValues.keySet();
			// Definitions still in the map had no baseline value, so their defaults are applied
			// here, skipping any that already hold a value on the resource.
			if(remainingDefValues.size() !=0 ) {
				Iterator remIterator = remainingDefValues.iterator();
				while(remIterator.hasNext()) {
					String attrDefUri = (String) remIterator.next();
					// if the attributes were already set above, we do not add the default values (This is because we prefer migrated values over default values)
					if(attrValues.containsKey(attrDefUri)) continue;
					
					Resource attrDefResource = attrDefsWithDefaultValues.get(attrDefUri);
					String attrTypeUri = MigrationTasksUtil.getPropertyVal(RRMType.range, attrDefResource);
					Resource attrTypeResource = MigrationTasksUtil.getResource(context, attrTypeUri);
					// Check if its an enumeration type, if it is list type, if not assume string type
					// This is because String attribute types do not have types explicitly defined
					boolean isList = attrTypeResource.hasProperty(RRMType.enumEntries);
					XSDDatatype attrDefDatatype = null;
					if(!isList) {
						attrDefDatatype = migratedData.getAttrDefDataTypes().get(attrDefUri);
						if(attrDefDatatype == null) {
							// maybe we have the data type via the attrTypeUri
							attrDefDatatype = migratedData.getAttrDataTypeXSDDatatypes().get(attrTypeUri);
						}
						if(attrDefDatatype == null)	throw new TransformationTaskException("Unable to get XSDDatatype for "+attrTypeUri,new Exception());
						
					}
					
					// Every default value of the definition is added, so a definition with two
					// defaults gains two values.
					List<String> defValuesList = MigrationTasksUtil.getPropertyVals(RRMType.defaultValue, attrDefResource);
					for(String defValue : defValuesList) {
						if(isList) {
							rrmReq.addProperty(RRMType.hasAttrVal, rrmReq
									.getModel().createResource().addProperty(RDF.value,
								rrmReq.getModel().createResource(defValue))
								.addProperty(RRMType.hasAttrDef, attrDefResource));
						}else {
							rrmReq.addProperty(RRMType.hasAttrVal, rrmReq
									.getModel().createResource().addProperty(RDF.value,
								attrTypeResource.getModel().createTypedLiteral(defValue, attrDefDatatype))
								.addProperty(RRMType.hasAttrDef, attrDefResource));
						}
					}									
				}
			}
			
		} catch (Exception e) {
			logger.debug("Error occurred adding default values to:  "+existingReqUri);
			String msg = "Error while handling default values to : "+existingReqUri;
			throw new TransformationTaskException(msg, new Exception());
		}
		
		
		//Creator & Last Contributor
		int revisionSize = requirement.getHistory().size();		
		if(revisionSize > 0) {
			creatorUser = migratedData.getUserGUIDsMap().get(requirement.getHistory().get(0).getUserGUID());
			lastUpdatedUser = migratedData.getUserGUIDsMap().get(requirement.getHistory().get(revisionSize-1).getUserGUID());
		}		
		
		// The returned response must be finalized by the caller, which the finally block below
		// does.
		HttpResponse response = updateRequirement(migratedData.getProjUrl(), resourceModel, rrmReq, existingReqUri);
		
		String location = null;
		try {
			// Anything other than 200 throws with the status line; the response is finalized in
			// either case.
			if (org.apache.http.HttpStatus.SC_OK != response.getStatusLine()
					.getStatusCode()) {
				logger.debug("Error while updating a requirement");
				throw new TransformationTaskException(
						"Exception occurred updating existing requirement: "
								+ existingReqUri, new Exception(response
								.getStatusLine().toString()));
			} else {
				// Content-Location of the put response is what preserveCQIntAttrValue later
				// receives, while the result keeps the original existing URI.
				location = response.getFirstHeader("Content-Location").getValue();
				String[] bindings = {requirement.getRequirementName(),existingReqUri};
				MigrationTasksUtil
						.updateProjectMigrationStatusInformational(
								migratedData,
								requirement.getGUID(),
								null,
								NLS
										.bind(
												ReqproMigrationMessages.ReqProMigrationServiceInternal_48, bindings));
			}
		} finally {
			HttpResponseUtil.finalize(response);
		}	

		
		result.setUrl(existingReqUri);
		
		
		// we have now created an I links to this requirement, need to delete the old E link
		String linkUri = migratedData.resourceExternalLinkMap.get(existingReqUri);
		// A missing or empty link entry only logs a warning; merging continues.
		if(linkUri != null && linkUri.length() > 0 ){
			deleteLink(context, linkUri );
		}else{
			logger
			.warn("Existing requirement "
					+ existingReqUri
					+ " does not have an external link to remove\n");			
		}		
		
		// Check if it is in a different package and add a warning if so
		checkFolder(existingReqUri);
		
		// Done after the update succeeds and before link creation, so the child flag is set even
		// if later link steps fail quietly.
		setHasChildReqs();
		
		checkAndCreateDecomposition(existingReqUri);
		
		logger.debug("trying to process the traceTos");
		// Trace-to links are created before trace-from links; both use existingReqUri as this
		// requirement's end.
		processTraces(requirement.getTraceTo(), existingReqUri, true);

		logger.debug("trying to process the traceFroms");
		processTraces(requirement.getTraceFrom(), existingReqUri, false);

		logger
				.debug("trying to process the external links (for URL custom attrs)");
		createExternalLinksForCustomAttrs(existingReqUri, urlCustomAttrs);

		preserveCQIntAttrValue(location, cqIntCustomAttrs);
	}
	
	/**
	 * Reads the resource's ofType and collects default-valued definitions of that type; the map
	 * passed in is filled in place.
	 */
	private void getAttrDefsWithDefaultValuesFromReq(Resource rrmReq, Map<String, Resource> attrDefaultValues) throws Exception{
		String typeUri = MigrationTasksUtil.getPropertyVal(RRMType.ofType, rrmReq);
		getAttrDefsWithDefaultValues(typeUri, attrDefaultValues);
	}
	
	/**
	 * Fetches the type resource and each definition it lists under hasAttribute, one remote fetch
	 * per definition. A definition is kept only when its first default value is non-empty; a
	 * multi-valued definition is kept the same way and only logged.
	 */
	private void getAttrDefsWithDefaultValues(String typeUri, Map<String, Resource> attrDefaultValues) throws Exception {
				
		Resource objectTypeResource = MigrationTasksUtil.getResource(context, typeUri);
		StmtIterator attributesStmtIter = objectTypeResource.listProperties(RRMType.hasAttribute);
		while (attributesStmtIter.hasNext()) {
			Statement hasAttributeStatement = attributesStmtIter.next();
			
			String resourceUri = hasAttributeStatement.getObject().asResource().getURI();
			Resource res = MigrationTasksUtil.getResource(context, resourceUri);

			List<String> defValues = MigrationTasksUtil.getPropertyVals(RRMType.defaultValue, res);
			boolean multiValued = MigrationTasksUtil.getPropertyValBoolean(RRMType.multiValued, res);
			if(defValues.size() > 0){
				if(defValues.get(0).length() > 0)
					attrDefaultValues.put(resourceUri, res);
				
				if(multiValued)
					logger.warn("Found an attribute definition which allows multi values");
			}
		}
		
	}

	/**
	 * Throws when the package folder URL is null. A missing public bookmark or parent folder only
	 * records a warning and returns. Otherwise only last path segments are compared, so folders/A1
	 * and folders/B2 give A1 against B2; when they differ, both folders are fetched to put their
	 * titles into a warning.
	 */
	private void checkFolder(String existingReqUri)throws Exception {

		logger.debug( "checking folder " + existingReqUri);
		
		if(rmFolderUrl == null){
			throw new TransformationTaskException("Original ReqPro package/folder is null", new Exception());
		}
		
		Bookmark existingBookMark = BookmarkUtil.getPublicBookmark(existingReqUri, context);
		
		if(existingBookMark == null){
			MigrationTasksUtil.updateProjectMigrationStatusWarning(migratedData, requirement.getGUID(), null, NLS.bind(ReqproMigrationMessages.ReqProMigrationRequirement_1, existingReqUri,requirement.getRequirementName()));
			return ;
		}
		
		String parentFolderUrl = existingBookMark.getParentFolder();
		if(parentFolderUrl == null){
			MigrationTasksUtil.updateProjectMigrationStatusWarning(migratedData, requirement.getGUID(), null, NLS.bind(ReqproMigrationMessages.ReqProMigrationRequirement_2, existingReqUri,requirement.getRequirementName()));
			return ;			
		}
		String parentFolderId = parentFolderUrl.substring(parentFolderUrl.lastIndexOf("/")+1);
		String origFolderId = rmFolderUrl.substring(rmFolderUrl.lastIndexOf("/")+1);
		
		logger.debug( "Original ReqPro package/folder is " + rmFolderUrl + " Existing requirement folder is " + parentFolderUrl);

		
		if(!origFolderId.equals(parentFolderId)){
			Resource origFolder = MigrationTasksUtil.getResource(context,rmFolderUrl);
			// The bookmark's parent folder may be relative, so it is resolved against the folder
			// service URL before fetching.
			String resourceFull = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(),parentFolderUrl);
			Resource tgtFolder = MigrationTasksUtil.getResource(context, resourceFull);
			
			String msg = "Requirement " + requirement.getRequirementName()+ " from package " + origFolder.getProperty(RRMType.title) + " is merged into RRC requirement " + existingReqUri + " which resides in a different folder " + tgtFolder.getProperty(RRMType.title);
			logger.debug( msg );
			
			String[] bindings = { requirement.getRequirementName(), origFolder.getProperty(RRMType.title).toString(), existingReqUri, tgtFolder.getProperty(RRMType.title).toString()};
			MigrationTasksUtil.updateProjectMigrationStatusWarning(migratedData, requirement.getGUID(), null, NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_45,bindings));
		}
		
	}
	
	/**
	 * Builds a map from attribute definition URI to value for each hasAttrVal node: resource
	 * values give their URI, literals the string of their Java value. A repeated definition is
	 * logged and the later value replaces the earlier one.
	 */
	private Map<String, String> getAttrValues(String existingReqUri, Resource rrmReq){
		
		Map<String, String> attrValues = new HashMap<String, String>();
		
		StmtIterator attrValStmtIter = rrmReq.listProperties(RRMType.hasAttrVal);
		Statement attrDefStmt = null;
		Statement attrValStmt = null;
		String attrDefUri = null;
		String attrValx = null;
	    while (attrValStmtIter.hasNext()) {	        	
	    	Statement attrValStatement = attrValStmtIter.next();
	    	attrDefStmt = attrValStatement.getProperty(RRMType.hasAttrDef);
			attrDefUri = attrDefStmt.getObject().asResource().getURI();
			attrValStmt = attrValStatement.getProperty(RDF.value);
			
			RDFNode node = attrValStmt.getObject();
	    	// A blank node also counts as a resource here, and Jena returns a null URI for it.
	    	if(node.isResource() || node.isURIResource()) {
	    		attrValx = node.asResource().getURI();
	    	}
	    	if(node.isLiteral()) {
	    		attrValx = attrValStmt.getLiteral().getValue().toString();
	    	}
			
			if(attrValues.containsKey(attrDefUri)){
				logger.warn("Linked Requirement " + existingReqUri + "has multiple attribute values\n.");
			}
			
			attrValues.put(attrDefUri , attrValx);
	    }
	    
		return attrValues;
	}


	/**
	 * Strips system properties the server does not accept on update, serializes the model as UTF-8
	 * RDF/XML and runs a RequirementPutRequest synchronously in a command context that carries the
	 * owning project, the migration flag and, when known, the last contributor. The response is
	 * returned unread and the caller must finalize it.
	 */
	private HttpResponse updateRequirement(String projectUrl, Model model, Resource res,
			String uri) throws Exception {


		IInternalExecutionService internalExecutionService = context
		.getService(IInternalExecutionService.class);


		IProjectTypeSystem typeSystem = migratedData.getTypeSystem();

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("net.galbenia.jfs.owning-context", projectUrl);
		headers.put("X-com-ibm-rdm-reqpro-migration-request", "true");
		if(lastUpdatedUser != null){
			headers.put("X-Jazz-Contributor", lastUpdatedUser);
		}
		
		Model removeSystemPropertiesInOrderToUpdate = DocumentConverterPostRequest.removeSystemPropertiesInOrderToUpdate(model, uri, typeSystem, context);
		
		String s = RRMRequirements.serializeModelToString(removeSystemPropertiesInOrderToUpdate);
		byte[] byteArray = s.getBytes("UTF-8");
		// The context is built with the body, content type and headers, then the put command runs
		// on it; its response is what updateRequirement returns.
		IInternalHttpServiceExecutionContext commandContext = internalExecutionService
		.createCommandContextForPost(internalExecutionService
					.getAccessTokenFromRequest(context
							.getRequest()),
				RRCConstants.Service.Resources,
				uri,
					byteArray, HttpContentTypes.RdfXml
							.getMimeType(), headers, new HashMap(), internalExecutionService
							.getCorrelationIdFromRequest(context
							.getRequest()));

		IRRSServiceCommand put = RequirementPutRequest.create(commandContext,
				new RequirementServiceInternal());
		put.call();					

		return commandContext.getResponse();
	}	
	
	/**
	 * Adds one value as an anonymous node holding a typed literal and the definition; date values
	 * pass through the date conversion first.
	 */
	private void addAttrValAttribute(Resource rrmReq, String resourceUri,
			String value, XSDDatatype datatype) {
		if(XSDDatatype.XSDdate == datatype) {
			value = MigrationTasksUtil.getDateValueFromReqproDateAttr(value);
		}
		rrmReq.addProperty(RRMType.hasAttrVal, rrmReq
				.getModel().createResource().addProperty(RDF.value,
				rrmReq.getModel().createTypedLiteral(value, datatype))
				.addProperty(RRMType.hasAttrDef, rrmReq.getModel().createResource(resourceUri)));
	}

	/**
	 * The value is the text, else the numeric value, else an empty string, so the result is never
	 * null.
	 */
	private String getAttrValue(FieldValue reqAttrFieldVal)	{
		String fieldVal = reqAttrFieldVal.getText();
		if (fieldVal == null) {
			fieldVal = reqAttrFieldVal.getNumericValue();
		}
		if (fieldVal == null) {
			fieldVal = "";
		}
		return fieldVal;
	}

	/**
	 * Method collects Special attributes
	 * @param values - field values of the requirement
	 * @param urlCustomAttrs - new url attributes 
	 * @param cqIntCustomAttrs - new integration attributes
	 * @return - field values that have a matching attribute definition
	 * @throws Exception
	 */
	private List<FieldValue> collectSpecialAttrs(List<FieldValue> values,Map<String, String> urlCustomAttrs,List<FieldValue> cqIntCustomAttrs) throws Exception {
		// Requires the requirement type to be mapped, else throws. Each field value with a mapped
		// definition is kept in the returned list; an unmapped one is either a URL attribute (its
		// label and text go into urlCustomAttrs, a repeated label keeps the later text), an
		// integration attribute (collected and warned about), or causes an exception.
		List<FieldValue> fieldValuesList = new ArrayList<FieldValue>();
		String requirementTypeID = requirement.getRequirementTypeID();
		String reqtypeUrlForGUID = getRRSUrlForGUID(migratedData
				.getReqTypesGuidsMap(), requirementTypeID);
		if (reqtypeUrlForGUID == null) {
			throw new TransformationTaskException(
					"Could not find the Object type matching the requirement type, requirement type should be migrated before migrating requirement",
					new Exception());
		}
		
		for (FieldValue reqAttrFieldVal : values) {
			String attrDefUrlForGUID = getRRSUrlForGUID(migratedData
					.getReqTypesGuidsMap(), reqAttrFieldVal.getGUID());

			if (attrDefUrlForGUID == null) {
				// Need to handle custom attributes
				if (isUrlCustomAttr(reqAttrFieldVal)) {
					// Seems like we got a URL attribute type, we need to create an external link for it
					if (reqAttrFieldVal.getText() != null) {
						urlCustomAttrs.put(reqAttrFieldVal.getLabel(),
								reqAttrFieldVal.getText());
					}
				} else if (isCQCustomAttr(reqtypeUrlForGUID, reqAttrFieldVal)) {
					// We will preserve the custom attribute that is the ID of the CQ artifact
					cqIntCustomAttrs.add(reqAttrFieldVal);
					MigrationTasksUtil
							.updateProjectMigrationStatusWarning(
									migratedData,
									reqAttrFieldVal.getGUID(),
									null,
									NLS
											.bind(
													ReqproMigrationMessages.ReqProMigrationServiceInternal_42,
													reqAttrFieldVal.getGUID()));

				} else {
					throw new TransformationTaskException(
							"Could not find the attribute definition matching the attribute GUID, requirement type should be migrated before migrating requirement",
							new Exception());
				}
			} else {
				fieldValuesList.add(reqAttrFieldVal);
			}
		}
		return fieldValuesList;
	}
	
	/**
	 * Builds the new Artifact in a fixed order: object type, text artifact format, title, primary
	 * text, field values, list values, remaining defaults and tag. It is posted through an
	 * in-process request, a 201 is required, and then the bookmark, text update, hierarchy,
	 * traces, URL links and integration mappings follow. Each phase over one second, or the whole
	 * over five seconds, is logged with its time.
	 */
	private void transformNewRequirement() throws Exception {

		long startReq = System.currentTimeMillis();
		logger.debug("Attempting to transform the requirement:"
				+ requirement.getRequirementName());

		Map<String, String> urlCustomAttrs = new HashMap<String, String>();
		List<FieldValue> cqIntCustomAttrs = new ArrayList<FieldValue>();

		result.setGUID(requirement.getGUID());
		result.setTag(requirement.getRequirementPrefix());
		result.setName(requirement.getRequirementName());
		setBookmarkInfo();

		// Transform attributes first
		Artifact rrsRequirement = new Artifact();

		String requirementTypeID = requirement.getRequirementTypeID();

		String reqtypeUrlForGUID = getRRSUrlForGUID(migratedData
				.getReqTypesGuidsMap(), requirementTypeID);
		if (reqtypeUrlForGUID == null) {
			throw new TransformationTaskException(
					"Could not find the Object type matching the requirement type, requirement type should be migrated before migrating requirement",
					new Exception());
		}

		rrsRequirement.addOfType(reqtypeUrlForGUID);

		// Add the Artifact format set to plain text

		rrsRequirement.addAttrVal(new Attribute(migratedData
				.getUrlForArtifactFormatAttrDef(), migratedData
				.getUrlForArtifactFormatAttrType()
				+ "#" + RRMType.ArtifactFormats.Text.getName(), Attribute.Type.RESOURCE));

		rrsRequirement.addAttrVal(new Attribute(migratedData
				.getPredefTypeUrlForTitle(), getReqName(), XSDDatatype.XSDstring,
				Attribute.Type.NONE));

		String revisionsText = "";
		int revisionSize = requirement.getHistory().size();
		
		//Creator & Last Contributor
		if(revisionSize > 0) {
			creatorUser = migratedData.getUserGUIDsMap().get(requirement.getHistory().get(0).getUserGUID());
			lastUpdatedUser = migratedData.getUserGUIDsMap().get(requirement.getHistory().get(revisionSize-1).getUserGUID());
			
			//Revisions text
			revisionsText = MigrationTasksUtil.getRevisionsText(requirement.getHistory());
			int indexOf = revisionsText.indexOf("<div xmlns");
			if (indexOf > 0) {
				revisionsText = revisionsText.substring(indexOf);
			}
		}else {
			//set the revision text to requirement text
			revisionsText = "<div xmlns=\"http://www.w3.org/1999/xhtml\">"+XMLUtil.escapeStringForXML(requirement.getRequirementText())+"</div>";
		}	
		
		// This will get a map of all the attribute definitions that have default values that exist in rrm
		Map<String, Resource> attrDefsWithDefaultValues = new HashMap<String, Resource>();
		// Defaults are collected only when migrating into an existing project; otherwise the map
		// stays empty and the default-value block below adds nothing.
		if(migratedData.getRequestData().isMigrateIntoExistingProject()) {
			getAttrDefsWithDefaultValues(reqtypeUrlForGUID, attrDefsWithDefaultValues);
		}

		rrsRequirement.addAttrVal(new Attribute(migratedData
				.getUrlForPrimaryText(), revisionsText, Attribute.Type.LITERAL));
		
		List<FieldValue> fieldValuesList = requirement.getFieldValues();
		fieldValuesList = collectSpecialAttrs(fieldValuesList, urlCustomAttrs, cqIntCustomAttrs); 

		// Attribute field values handling
		for (FieldValue reqAttrFieldVal : fieldValuesList) {
			
			
			String attrDefUrlForGUID = getRRSUrlForGUID(migratedData.getReqTypesGuidsMap(), reqAttrFieldVal.getGUID());

			if(attrDefUrlForGUID == null ) throw new TransformationTaskException("Null attribute definitions should have been handled already", new Exception());
			
			if(attrDefsWithDefaultValues.containsKey(attrDefUrlForGUID)){
				//Since there is an attribute value in the reqpro baseline for this value, we will eliminate all the remaining values for this attribute and use the reqpro
				attrDefsWithDefaultValues.remove(attrDefUrlForGUID);
			}			
			
			String fieldVal = getAttrValue(reqAttrFieldVal);
			XSDDatatype attrDefDatatype = migratedData.getAttrDefDataTypes().get(
					attrDefUrlForGUID);
			if (attrDefDatatype != null) {
				// date data type need to be handled specially
				if(XSDDatatype.XSDdate == attrDefDatatype) {
					fieldVal = MigrationTasksUtil.getDateValueFromReqproDateAttr(fieldVal);
				}else if(XSDDatatype.XSDtime == attrDefDatatype) {
					fieldVal = MigrationTasksUtil.getTimeValueFromReqproTimeAttr(fieldVal);
				}				
				// A known datatype gives a typed literal, a user attribute gives a user URL
				// resource, and anything else is stored as a plain string.
				rrsRequirement.addAttrVal(new Attribute(
					attrDefUrlForGUID, fieldVal, attrDefDatatype,
					Attribute.Type.NONE));
			}else{
				if(migratedData.getUserAttrsList().contains(reqAttrFieldVal.getGUID())) {
					logger.debug("This is user attribute type");
					rrsRequirement.addAttrVal(new Attribute(
							attrDefUrlForGUID, getUserAttrVal(fieldVal),Attribute.Type.RESOURCE));
					
				}else {
					logger
					.debug("No datatype found for the attr def, using the string");
					rrsRequirement.addAttrVal(new Attribute(
							attrDefUrlForGUID, fieldVal,XSDDatatype.XSDstring, Attribute.Type.NONE));
					
				}
			}
		}
		
		//List ReqPro attributes handling
		
		List<ListValue> listValuesList = requirement.getListValues();

		for (ListValue reqAttrListVal : listValuesList) {

			// Same rule as in the merge: definition and list item must both resolve, otherwise the
			// requirement fails.
			String attrDefUrlForGUID = getRRSUrlForGUID( migratedData.getReqTypesGuidsMap(), reqAttrListVal.getUDFGUID());
			String listItemUrlForGUID = getRRSUrlForGUID(migratedData.getListItemsGUIDMap(), reqAttrListVal.getGUID());
			
			if (attrDefUrlForGUID == null || listItemUrlForGUID == null) {
				throw new TransformationTaskException(
						"Could not find the attribute definition matching the attribute GUID, requirement type should be migrated before migrating requirement:"+reqAttrListVal.getUDFGUID(), new Exception());
			}
			
			if(attrDefsWithDefaultValues.containsKey(attrDefUrlForGUID)){
				//Since there is an attribute value in the reqpro baseline for this value, we will eliminate all the remaining values for this attribute and use the reqpro
				attrDefsWithDefaultValues.remove(attrDefUrlForGUID);
			}						

			rrsRequirement.addAttrVal(new Attribute(attrDefUrlForGUID,
					listItemUrlForGUID, Attribute.Type.RESOURCE));

		}
		
		try {
			
			// What ever is left in the map of attrDefsWithDefaultValues should be added to the req
			
			Set<String> remainingDefValues = attrDefsWithDefaultValues.keySet();
			if(remainingDefValues.size() !=0 ) {
				Iterator remIterator = remainingDefValues.iterator();
				while(remIterator.hasNext()) {
					String attrDefUri = (String) remIterator.next();
					
					Resource attrDefResource = attrDefsWithDefaultValues.get(attrDefUri);
					String attrTypeUri = MigrationTasksUtil.getPropertyVal(RRMType.range, attrDefResource);
					Resource attrTypeResource = MigrationTasksUtil.getResource(context, attrTypeUri);
					
					// Check if its an enumeration type, if it is list type, if not assume string type
					// This is because String attribute types do not have types explicitly defined
					boolean isList = attrTypeResource.hasProperty(RRMType.enumEntries);
					
					XSDDatatype attrDefDatatype = null;
					if(!isList) {
						attrDefDatatype = migratedData.getAttrDefDataTypes().get(attrDefUri);
						if(attrDefDatatype == null) {
							attrDefDatatype = migratedData.getAttrDataTypeXSDDatatypes().get(attrTypeUri);
						}						
						if(attrDefDatatype == null) {
							throw new TransformationTaskException("Unable to get XSDDatatype for "+attrTypeUri,new Exception());
						}	
					}
					
					List<String> defValuesList = MigrationTasksUtil.getPropertyVals(RRMType.defaultValue, attrDefResource);
					for(String defValue : defValuesList) {
						if(isList) {
							// Empty enumeration defaults are skipped, while a non-list default is
							// added even when empty.
							if(defValue.length() != 0) {
								rrsRequirement.addAttrVal(new Attribute(attrDefUri, defValue, Attribute.Type.RESOURCE));
							}
						}else {
							rrsRequirement.addAttrVal(new Attribute(attrDefUri, defValue, attrDefDatatype, Attribute.Type.NONE));
						}
					}									
				}
			}
			
		} catch (Exception e) {
			logger.debug("Error occurred adding default values to:  "+requirement.getRequirementName());
			String msg = "Error while handling default values to : "+requirement.getRequirementName();
			throw new TransformationTaskException(msg, new Exception());
		}

		rrsRequirement.addAttrVal(new Attribute(migratedData.getUrlForReqProTagAttrDef(), requirement.getRequirementPrefix(), XSDDatatype.XSDstring, Attribute.Type.NONE));
		
		Model reqModel = rrsRequirement.getModel();
		// Serialized with the abbreviated RDF/XML writer into UTF-8 bytes that become the request
		// body.
		RDFWriter rdfWriter = reqModel.getWriter("RDF/XML-ABBREV");
		byte[] modelOut = RDFWriterUtil.serializeModelToUTF8(rdfWriter, reqModel, "RDF/XML-ABBREV");

		String url = Config.getInstance().getRDMFrontSideURL() + "/"
				+ RRCConstants.Service.Resources.getName();
		// A synthetic POST request and a placeholder 200 response are built in process; the post
		// command writes its real status, body and Location into this response object, which is
		// checked below.
		BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest(
		HttpConstants.HttpMethod.POST.name(), url, new ProtocolVersion("https", 1, 1));

		Map<String, String> headers = new HashMap<String, String>();
		// An empty map is set as the request parameter map.
		request.getParams().setParameter(
				"com.ibm.team.jfs.request.parameter.map", headers);
		HttpResponse response = new BasicHttpResponse(new ProtocolVersion(
				"https", 1, 1), 200, "OK");
		IInternalHttpServiceExecutionContext context2 = new InternalHttpExecutionContext(
				Activator.getInstance(), request, response, true);

		// update request with artifacts
		HttpEntity httpEntity = new InputStreamEntity(new ByteArrayInputStream(
				modelOut), modelOut.length);
		request.setEntity(httpEntity);
		request.addHeader("Content-Type", "application/rdf+xml");
		request.addHeader("net.galbenia.jfs.owning-context", migratedData.getProjUrl());
		request.addHeader("X-com-ibm-rdm-reqpro-migration-request", "true");
		
		// added creator and last contributor headers
		if(creatorUser != null){
			request.addHeader("X-Jazz-Creator", creatorUser);
			request.addHeader("X-Jazz-Contributor", creatorUser);
		}
		long doneWithModel = System.currentTimeMillis();

		if(doneWithModel - startReq > 1000){
			logger.debug("Time took for generating model is" + (doneWithModel - startReq));		
		}
		((InternalHttpExecutionContext) context2).initializeOwningContext();

		IRRSServiceCommand post = RequirementPostRequest.create(context2,
				domainService);
		ICommandRunnerService commandRunner = context2
				.getService(ICommandRunnerService.class);
		commandRunner.runCommand(post);

		long doneWithPost = System.currentTimeMillis();
		if(doneWithPost - doneWithModel > 1000){
			logger.debug("Time took for creating req" + (doneWithPost - doneWithModel));
		}
		
		String location = null;
		// Any status but 201 throws with the response body as message; on success the Location
		// header becomes the URL used by every later step.
		if (response.getStatusLine().getStatusCode() != 201) {
			throw new Exception(StreamUtil.inputStreamToString(response
					.getEntity().getContent()));
		} else {

			location = response.getFirstHeader("Location").getValue();
			result.setUrl(location);
		}			

		setHasChildReqs();

		// Add the requirement to the package folder
		try {
			// Bookmark creation puts the requirement into the package folder; a failure is only
			// logged and migration continues.
			BookmarkUtil.createBookmark(location, context,
					rmFolderUrl,
					Scope.PUBLIC, new ProjectContext(migratedData.getProjUrl()),
					new HashMap<String, String>(), new String[0]);
		} catch (Exception e) {
			logger.debug(
					"Error occurred while adding the requirement to the folder: ",
					e);			
		}

		logger.debug("Done migrating requirement: "
				+ requirement.getRequirementName());
		
		// Runs only when history exists, because only then does the primary text hold revisions
		// text that must now be replaced; a failure is recorded as an error status and not thrown.
		if (requirement.getHistory().size() > 0)	{
			try {
				logger.debug( "updating the requirement text");
				updateRequirementText(context, location, migratedData.getProjUrl(), "<div xmlns=\"http://www.w3.org/1999/xhtml\">"+XMLUtil.escapeStringForXML(requirement.getRequirementText())+"</div>");
				
			}catch(Exception ex) {
				String resID = "Requirement_"+requirement.getGUID();
				MigrationTasksUtil.updateProjectMigrationStatusError(migratedData, resID, requirement.getPackageGUID(), "Exception occurred while updating the requrment text",ex, false);
			}

		}
		
		long doneWithBookMarkandUpdatetext = System.currentTimeMillis();
		if(doneWithBookMarkandUpdatetext - doneWithPost > 1000){
			logger.debug("Time took for updating req text" + (doneWithBookMarkandUpdatetext - doneWithPost));
		}
		
		
		checkAndCreateDecomposition(location);
		
		long doneWithHierarchy = System.currentTimeMillis();
		if(doneWithHierarchy - doneWithBookMarkandUpdatetext > 1000){
			logger.debug("Time took for creating parent child reqs" + (doneWithHierarchy - doneWithBookMarkandUpdatetext));
		}


		logger.debug("trying to process the traceTos");
		processTraces(requirement.getTraceTo(), location, true);
		
		long doneWithTraceto = System.currentTimeMillis();
		if(doneWithTraceto - doneWithHierarchy > 1000){
			logger.debug("Time took for creating trace to" + (doneWithTraceto - doneWithHierarchy));
		}

		

		logger.debug("trying to process the traceFroms");
		processTraces(requirement.getTraceFrom(), location, false);
		
		long doneWithTraceFrom = System.currentTimeMillis();
		if(doneWithTraceFrom - doneWithTraceto > 1000){
			logger.debug("Time took for creating trace from" + (doneWithTraceFrom - doneWithTraceto));
		}



		logger
				.debug("trying to process the external links (for URL custom attrs)");		
		createExternalLinksForCustomAttrs(location, urlCustomAttrs);

		preserveCQIntAttrValue(location, cqIntCustomAttrs);
		
		long endRed = System.currentTimeMillis();
		if(endRed - startReq > 5000){
			logger.debug("Total time took" + (endRed - startReq));
		}

	}
	
	/**
	 * Method forms user URL attribute value
	 * @param userAttrValFromBaseline - value form ReqPro user attribute
	 * @return - string value of user attribute
	 */
	private String getUserAttrVal(String userAttrValFromBaseline) {
		// Builds the user resource URL from getJFSServerURL(), /users/ and the URL-encoded value,
		// so "j doe" becomes .../users/j+doe. An unsupported encoding is logged and null is
		// returned.
		try {
			return Config.getInstance().getJFSServerURL()+"/users/"+URLEncoder.encode(userAttrValFromBaseline, "UTF8");
		} catch (UnsupportedEncodingException e) {
			logger.error("Exception while getting user attribute value", e);
			return null;
		}

	}
	
	private boolean isUrlCustomAttr(FieldValue reqAttrFieldVal) {
		// True for any field whose GUID is listed as a URL attribute; whether the text starts with
		// http changes only the log level, and null text also returns true.
		if (migratedData.getUrlAttrsList().contains(reqAttrFieldVal.getGUID())) {
			// A URL attribute with no text value is recognised but yields no link.
			if (reqAttrFieldVal.getText() == null) {
				return true;
			}
			if (reqAttrFieldVal.getText().startsWith("http")) {

				logger
						.debug("Seems like this requirement has a URL custom attribute type, which will be migrated as an external link:");
			} else {

				logger
						.warn("Seems like this requirement has a URL custom attribute type, but the url value doesn't start with http. User might experience issues while navigating to the target link. Need to edit the link and fix it");

			}
			// Seems like we got a URL attribute type, we need to create
			// an external link for it
			return true;
		}
		return false;
	}

	private boolean isCQCustomAttr(String reqtypeUrlForGUID,
			FieldValue reqAttrFieldVal) {
		// True only when the requirement type URL has an integration attribute list and one
		// entry's GUID equals the field's GUID.
		List<ReqTypeAttr> cqIntAttrDefs = migratedData.getCqIntAttrsList()
			.get(reqtypeUrlForGUID);
		if (migratedData.getCqIntAttrsList().containsKey(reqtypeUrlForGUID)) {

			for (ReqTypeAttr reqTypeAttr : cqIntAttrDefs) {
				if (reqTypeAttr.getGUID().equals(reqAttrFieldVal.getGUID())) {
					return true;	
				}
			}

		}
		return false;
	}

	private void setHasChildReqs() {
		try{
			// A positive last child tag marks the result as having children; a non-numeric or
			// missing tag is logged and the flag stays unset.
			if(Integer.parseInt(requirement.getLastChildTag()) > 0){
				result.setHasChildReqs(true);
			}
		}catch(Exception e1){
			logger.error("Error setting child requirements",e1);
		}
	}

	private void setBookmarkInfo() {
		// Bookmark fields are set only when document info and a bookmark name exist; the link text
		// is the name, or else the requirement text cut to 50 characters.
		if (requirement.getDocInfo() != null
				&& requirement.getDocInfo().getBookmarkName() != null) {
			result.setBookmark(requirement.getDocInfo().getBookmarkName());
			result.setDocGuid(requirement.getDocInfo().getBookmarkDocumentID());
			if (requirement.getRequirementName() != null
					&& requirement.getRequirementName().length() > 0) {
				result.setBookmarkLinkText(requirement.getRequirementName());
			} else if (requirement.getRequirementText().length() > 50) {
				result.setBookmarkLinkText(requirement
						.getRequirementText().substring(0, 50));
			} else {
				result.setBookmarkLinkText(requirement
						.getRequirementText());
			}
		}
	}

	/**
	 * An empty or null name falls back to the text: up to 50 characters are kept as is, longer
	 * text gives its first 50 characters plus "...", so 80 characters of text give a 53-character
	 * name.
	 */
	private String getReqName() {
		String requirementName = requirement.getRequirementName();
		
		if(requirementName == null || requirementName.length() == 0) {
			String requirementText = requirement.getRequirementText();
			if(requirementText.length() <= 50) {
				requirementName =  requirementText;
			}else {
				requirementName = requirementText.substring(0,50)+"...";
			}
		}
		
		return requirementName;
	}

	/**
	 * Runs a RequirementGetRequest synchronously for the target URI under the project's owning
	 * context and parses the response body into a fresh model.
	 */
	private Model readRequirementModel(IInternalHttpServiceExecutionContext context, String targetURI,
			IInternalExecutionService internalExecutionService, String projectUrl) throws Exception,
			IOException {
		
		IInternalHttpServiceExecutionContext getContext = internalExecutionService
				.createCommandContextForGet(internalExecutionService
					.getAccessTokenFromRequest(context
								.getRequest()), RRCConstants.Service.Resources, targetURI, Collections.singletonMap(
										"net.galbenia.jfs.owning-context", projectUrl),
										internalExecutionService
										.getCorrelationIdFromRequest(context.getRequest()));
		IRRSServiceCommand cmd = RequirementGetRequest.create(getContext,
				new RequirementServiceInternal());
		cmd.call();
		
		Model reqModel = RRMWrapperResource.initialiseRRMModel();
		BaseJenaServiceClient.readStreamIntoModel(targetURI,
				reqModel, getContext.getResponse()
				.getEntity().getContent());
		return reqModel;
	}
	
	/**
	 * Reads the current model, replaces the value of the first hasAttrVal whose definition is the
	 * project's well-known primary text definition, strips system properties and puts the model
	 * back with the last contributor header when known.
	 */
	private void updateRequirementText( IInternalHttpServiceExecutionContext context,
			String targetURI, String projectUrl, String documentContent) throws Exception {
		
		
		IInternalExecutionService internalExecutionService = context
		.getService(IInternalExecutionService.class);
		
		// 1. Read model
		Model reqModel = readRequirementModel(context, targetURI, internalExecutionService, projectUrl);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("net.galbenia.jfs.owning-context", projectUrl);
		headers.put("X-com-ibm-rdm-reqpro-migration-request", "true");
		if(lastUpdatedUser != null){
			headers.put("X-Jazz-Contributor", lastUpdatedUser);
		}				
		IProjectTypeSystem typeSystem = migratedData.getTypeSystem();

		Resource projectScopedPrimaryTextAttrDef = typeSystem
				.getWellKnownAttributeDefinition(
						RRMType.WellKnownAttributeDefinition.PrimaryText, context);

		// 2. Update text

		StmtIterator itr = reqModel.getResource(targetURI).listProperties(
				RRMRequirements.hasAttrVal);
		while (itr.hasNext()) {
			Statement statement = itr.nextStatement();
			Statement def = statement.getProperty(RRMRequirements.hasAttrDef);
			if (projectScopedPrimaryTextAttrDef.getURI().equals(
					def.getResource().getURI())) {
				// The new object is a well-formed XML literal, keeping the XHTML markup as markup
				// rather than escaped text.
				statement.getProperty(RDF.value).changeObject(
						documentContent, true);
				break;
			}
		}		
		
		Model removeSystemPropertiesInOrderToUpdate = DocumentConverterPostRequest.removeSystemPropertiesInOrderToUpdate(reqModel,
				targetURI, typeSystem,
				context);		

		// 3. Do Post
		String s = RRMRequirements.serializeModelToString(removeSystemPropertiesInOrderToUpdate);
		byte[] byteArray = s.getBytes("UTF-8");

		IInternalHttpServiceExecutionContext commandContext = internalExecutionService
				.createCommandContextForPost(internalExecutionService
					.getAccessTokenFromRequest(context
							.getRequest()),
						RRCConstants.Service.Resources,
						targetURI, byteArray,
						HttpContentTypes.RdfXml.getMimeType(),
						headers, new HashMap(),
						internalExecutionService
							.getCorrelationIdFromRequest(context
							.getRequest()));
		
		IRRSServiceCommand put = RequirementPutRequest.create(commandContext,
				new RequirementServiceInternal());
		put.call();				
		
		
	}
	
	private void checkAndCreateDecomposition(String reqUrl) {
		
		try {
			 // The parent tag is the prefix up to the last dot, so tag SR1.2.3 gives parent SR1.2;
			 // a tag without a dot, or with its only dot at index 0, makes no link.
			 int lastIndexOfDot = requirement.getRequirementPrefix().lastIndexOf(".");
			 if ( lastIndexOfDot > 0) {
				 
				 String parentReqTag = requirement.getRequirementPrefix().substring(0, lastIndexOfDot);
				 String parentReqUrl = migratedData.getReqsTagsMap()
					.get(parentReqTag);
				 if(parentReqUrl == null) {
						logger.debug("Couldn't find the parent requirement, could be that the requirement's parent is not yet migrated" + requirement.getRequirementPrefix());
						// A parent not yet migrated is recorded as requirement URL to parent tag
						// in the result, for a later pass to resolve.
						result.getUnresolvedHierarchy().put(reqUrl,
								parentReqTag);
					}else{
						
	
						ResolvedTraceData resTrace = new  ResolvedTraceData(requirement.getRequirementPrefix(), 
								new  ReqproMigrationLinkTypesForCSVReport("Child Of",
										migratedData.getUrlForDecompositionLinkType()),
										parentReqTag,reqUrl, parentReqUrl);
						
						// The child-of link goes from this requirement to its parent using the
						// decomposition link type; the counter rises only when createLink returns
						// true.
						if(createLink(reqUrl, parentReqUrl,
								migratedData.getUrlForDecompositionLinkType(), resTrace, context, migratedData)){
							logger.debug("Done processing the decomposition link"
									+ "for requirement: "
									+ requirement.getRequirementPrefix());
							result.incrementDocompositionLinksCounter();
							
						}
						
					
					}		 
			 }			
			
		}catch(Exception e) {
			// Hierarchy errors are logged only, so they never fail the requirement.
			logger.error("Exception occurred while migrating the hierarchy relationship for requirement" + requirement.getRequirementPrefix(),e);
		}
	}

	private void createExternalLinksForCustomAttrs(String reqUrl,
			Map<String, String> urlCustomAttrs) {
		if (urlCustomAttrs.size() == 0) {
			return;
		}

		try {
			for (String attrLabel : urlCustomAttrs.keySet()) {
				Map<String, String> properties = new HashMap<String, String>();
				properties.put(migratedData.getPredefTypeUrlForTitle(), attrLabel);
				
				String urlValue = urlCustomAttrs.get(attrLabel);
				if(!urlValue.startsWith("http") && !urlValue.startsWith("ftp")){
					urlValue = "file:///" + urlValue;						
				}
				
				ResolvedTraceData resTrace = new  ResolvedTraceData(requirement.getRequirementPrefix(), 
						new  ReqproMigrationLinkTypesForCSVReport("Trace to external Resource",
								migratedData.getUrlForDecompositionLinkType()),
								"External URL",reqUrl, urlValue);
				if (createLink(reqUrl, urlValue,migratedData.getUrlForTraceLinkType(), resTrace, context, migratedData, properties)) {					
					String[] bindings = {requirement.getRequirementPrefix(), urlCustomAttrs.get(attrLabel)};
					String informationalMsg = NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_35, bindings);
		
					MigrationTasksUtil.updateProjectMigrationStatusInformational(migratedData, "Requirement_"+requirement.getGUID(), requirement.getPackageGUID(), informationalMsg);					
					
					logger.debug("Done processing the external link "
							+ "for requirement: "
							+ requirement.getRequirementPrefix());
					
				}
						
			}
		}catch(Exception e) {
			// An exception ends the loop, so later URL attributes of this requirement get no link,
			// and it is only logged.
			logger.error("Exception occurred while migrating the hierarchy relationship for requirement" + requirement.getRequirementPrefix(),e);
		}
		
	}	
	
	private void preserveCQIntAttrValue(String reqUrl, List<FieldValue> cqIntFieldVals) {
		// Does nothing when there are no integration values; otherwise hands them with the
		// requirement URL to MigrationTasksUtil, logging any failure.
		if(cqIntFieldVals == null || cqIntFieldVals.size() == 0) return;		
		try {			
			MigrationTasksUtil.addCQIntMappingsForReq(reqUrl, cqIntFieldVals, migratedData);
		}catch(Exception e) {
			logger.error("Exception occurred while adding the CQ int mapping for Requirement" + reqUrl,e);
		}
	}	
	
	/**
	 * Resolves a target URL only for traces that name a mapped external project, by querying that
	 * project's GUID map and taking the first returned entry. A trace with no resolved target is
	 * recorded as unresolved when it has no external project, or as an error when it has one. Each
	 * trace's own exception is recorded as an error and the loop goes on.
	 */
	private void processTraces(List<TraceReq> traces, String location, boolean traceTo) throws Exception {
		
		String resID = "Requirement_"+requirement.getGUID();
		for (TraceReq trace : traces) {
			try {										
				boolean extProjTrace = false;
				// See if its in the same project or is it from an external
				// project
				String traceReqUrlForGUID = null;
				if (trace.getExtProjGUID() != null) {
					
					extProjTrace = true;
					String rrcUrlForExternalProjGuid = getRRCUrlForExternalProjGuid(trace.getExtProjGUID());
					if(rrcUrlForExternalProjGuid != null) {
						//Need to get the guidsmappings of the external project
						
						String getGuidMapUrl = Config.getInstance().getRDMFrontSideURL() + "/"
						+ RRCConstants.Service.ReqProMigration.getName();
						
						getGuidMapUrl = getGuidMapUrl + "/" +  "guidsmap";
						// The query names the external project's context and the URL-encoded
						// baseline id of the traced requirement.
						getGuidMapUrl = getGuidMapUrl  + "?" +  "resourceContext" + "=" + rrcUrlForExternalProjGuid + "&" + "reqproGuid" + "=" + URLEncoder.encode(trace.getReqID(), "UTF-8");
						List<Map<String, String>> rrcUrlForReqproGuid = ReqProMigrationServiceInternal.getRRCUrlForReqproGuid(MigrationTasksUtil.getPreAuthContextForGET(getGuidMapUrl,null),trace.getReqID());
						
						traceReqUrlForGUID = rrcUrlForReqproGuid.get(0).get(trace.getReqID());
					}
				} else {
					traceReqUrlForGUID = null;
				}
						

				if (traceReqUrlForGUID != null) {

					if (traceTo) {
						// The check and the add run under one lock so two tasks cannot both create
						// the same link: A's trace to B and B's trace from A both use the key A_B.
						synchronized (reqTracesProcessed) {

							if (!reqTracesProcessed
									.contains(requirement.getGUID() + "_"
											+ trace.getReqID())) {
												
								logger.debug("Creating the trace to relationship:");															
							
								ResolvedTraceData resTrace = new  ResolvedTraceData(requirement.getRequirementPrefix(), 
										new  ReqproMigrationLinkTypesForCSVReport("Trace",
												migratedData.getUrlForTraceLinkType()),
												trace.getReqTag(),location, traceReqUrlForGUID);
								
								if(createLink(location,traceReqUrlForGUID,migratedData.getUrlForTraceLinkType(), resTrace, context, migratedData)){
									logger.debug("Done processing the trace to for requirement: " + location);
										
									// The key is stored only after createLink succeeds, so a
									// failed link can be tried again from the other end.
									reqTracesProcessed.add(requirement
													.getGUID()
											+ "_" + trace.getReqID());
															
	
									
									result.incrementResolvedTraceCounter();

									result.getResolvedTracesData().add(resTrace);

								}
							}
						}
					} else {

						synchronized (reqTracesProcessed) {

							if (!reqTracesProcessed.contains(trace.getReqID()
									+ "_" + requirement.getGUID())) {
								logger
										.debug("Creating the trace from relationship:");
								
								ResolvedTraceData resTrace = new  ResolvedTraceData(trace.getReqTag(), 
										new  ReqproMigrationLinkTypesForCSVReport("Trace",
												migratedData.getUrlForTraceLinkType()),
												requirement.getRequirementPrefix(),traceReqUrlForGUID, location);

								if (createLink(traceReqUrlForGUID, location,
												migratedData.getUrlForTraceLinkType(), resTrace, context, migratedData)) {
									
									reqTracesProcessed.add(trace.getReqID()
													+ "_" + requirement.getGUID());
									
									result.incrementResolvedTraceCounter();

									result.getResolvedTracesData().add(resTrace);

								}

								logger
										.debug("Done processing the trace from for requirement: "
												+ location);
							}
						}

					}

				} else {
					
					if(extProjTrace){
						String message = null;
						String[] bindings = {trace.getReqID(),trace.getExtProjGUID(),requirement.getGUID(), trace.getReqID()};
						if(traceTo){
							message = NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_31, bindings);
						}else{
							message = NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_32, bindings);						
						}
						MigrationTasksUtil.updateProjectMigrationStatusError(migratedData, resID, requirement.getPackageGUID(), message, null, false);
						continue;
					}

					logger
							.debug("Seems like the target requirement is not yet ready:"
									+ trace.getReqID());
					if (traceTo) {
						// Unresolved maps are keyed by the target's id with this requirement's
						// GUID as value, for a later pass once the target exists.
						result.getUnresolvedTraceTo().put(trace.getReqID(),
								requirement.getGUID());
					} else {
						result.getUnresolvedTraceFrom().put(trace.getReqID(),
								requirement.getGUID());
					}
				}
			} catch (Exception e) {
				String message = null;
				String [] bindings = {requirement.getGUID(),trace.getReqID()};
				if(traceTo){
					message = NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_29,bindings);
				}else{
					message = NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_30,bindings);
				}
				MigrationTasksUtil.updateProjectMigrationStatusError(migratedData, resID, requirement.getPackageGUID(), message, e, false);
			}
		}
		
	}
	
	/**
	 * Method which allows to receives RRC Url for External project 
	 * @param reqproGuid - reqpro  Guid
	 * @return RRC Url for external project
	 */
	private String getRRCUrlForExternalProjGuid(String reqproGuid){
		// Returns null for an external project GUID that has no mapped project URL.
		return migratedData.getExtProjList().get(reqproGuid);
	}


	/**
	 * Same as the full overload with no extra link properties.
	 */
	public static boolean createLink(String subject, String object,
			String prediCate,  ResolvedTraceData resolvedTrace, IInternalHttpServiceExecutionContext context,final ReqProProjectMigrationResults migratedData) throws Exception {
		return createLink(subject, object, prediCate, resolvedTrace, context, migratedData, null);
	}
	
	
	/**
	 * When migrating into an existing project and the link already exists, returns true without
	 * posting, writing a CSV row or setting the link URL. Otherwise builds an in-process POST to
	 * the links service carrying the original request's OAuth token (null if the parameter is of
	 * another type), runs it, stores the new link location and writes a CSV row. Any failure
	 * records an error keyed LinkFor_ plus the subject's last path segment and returns false.
	 */
	public static boolean createLink(String subject, String object,
			String prediCate,  ResolvedTraceData resolvedTrace, IInternalHttpServiceExecutionContext context,final ReqProProjectMigrationResults migratedData,Map<String,String> properties) throws Exception {
		
		if(migratedData.getRequestData().isMigrateIntoExistingProject()){
			
			if(MigrationTasksUtil.linksExist(context, prediCate, subject, object))
				return true;
		}
		
		
		IInternalServiceProvider serviceProvider = Activator.getInstance();
		
	    Object accessTokenParam = context.getRequest().getParams().getParameter("accessToken");
	    
	    OAuthAccessToken accessToken = null;
	    
	    if (accessTokenParam instanceof OAuthAccessToken) {
	      	accessToken = (OAuthAccessToken) accessTokenParam;
	    }
		
		String location = Config.getInstance().getRDMFrontSideURL() + "/"
		+ RRCConstants.Service.Links.getName();
		BasicHttpEntityEnclosingRequest httpRequest = new BasicHttpEntityEnclosingRequest("POST", location);
		// Placeholder status line; the link post command writes the real outcome into this
		// response, whose Location header is read afterwards.
		StatusLine basicStatusLine = new BasicStatusLine(
				new ProtocolVersion("https", 1, 1),
				200,
				"Unable to retrieve the requirement XML");
		HttpResponse httpResponse = new BasicHttpResponse(basicStatusLine);
		httpRequest.getParams().setParameter("accessToken", accessToken);
		IInternalHttpServiceExecutionContext context2 = new InternalHttpExecutionContext(serviceProvider, httpRequest, httpResponse);
		httpRequest.addHeader("Content-Type", "application/rdf+xml");
		httpRequest.addHeader("net.galbenia.jfs.owning-context",migratedData.getProjUrl());
		httpRequest.addHeader("X-com-ibm-rdm-reqpro-migration-request", "true");
		((InternalHttpExecutionContext)context2).initializeOwningContext();

		try {			
			
			String linkServiceUrl = Config.getInstance().getRDMFrontSideURL() + "/"
			+ RRCConstants.Service.Links.getName();
		
			LinkModelBuilder builder = new LinkModelBuilder(linkServiceUrl,properties);
			
			Model linkModel = builder.buildLinkModel(null, subject, object, prediCate, properties,null,null);
			
			context2.putObject(InternalHttpExecutionContext.JENA_MODEL, linkModel);
			
			// The denormalizer runs on the model stored in the context before serialization, so
			// its changes are included in the posted bytes.
			AttributeDenormilizerCommand.create(context2, false).call();
			
			String linkModelString = RdfXmlConv.getInstance().fromModel(linkModel);
			
			byte[] linkModelBytes = linkModelString.getBytes("UTF-8");
			
			HttpEntity httpEntity = new InputStreamEntity(new ByteArrayInputStream(linkModelBytes), linkModelBytes.length);
	
			httpRequest.setEntity(httpEntity);
	
			IRRSServiceCommand linkPost = LinkPostRequest.create(context2, new LinksService20Internal());
			 
			linkPost.call();					
	
			String linkLocation = httpResponse.getFirstHeader("Location").getValue();
			
			resolvedTrace.setLinkResourceUrl(linkLocation);
			
			logger.debug("Done creating the link: " + linkLocation);
	
			migratedData.getSummary().writeRowToTraceCSV(resolvedTrace.getSubjectReqproIdentifier(), resolvedTrace.getObjectReqproIdentifier(), resolvedTrace.getLinkType().getName(), resolvedTrace.getSubjectRRCUrl(), resolvedTrace.getObjectRRCUrl());
						
			return true;
		
		}catch(Exception e1) {
			
			logger.error("Error occurred while creating the link:",e1);														
			String resId = MigrationTasksUtil.getLastPathSegment(subject);
			String errorMsg = NLS.bind("Error occurred while creating the link of type %1 between requirement %2 and requirement %3" , new String []{prediCate, subject, object});
	
			
			MigrationTasksUtil.updateProjectMigrationStatusError(migratedData, "LinkFor_"+resId, null, errorMsg, e1, false);			

			return false;
		}
				
	}
	
	/**
	 * Plain map lookup; null when the GUID was never mapped.
	 */
	private String getRRSUrlForGUID(Map<String, String> requirementGUIDMap,
			String GUID) {
		String url = null;
		url = requirementGUIDMap.get(GUID);
		return url;
	}


	/**
	 * A null link URI throws. Otherwise the owning-context header is copied from the original
	 * request and the link is deleted through the links helper; a non-200 response is only logged,
	 * the response is finalized, and any exception is logged and not rethrown.
	 */
	public static void deleteLink(IInternalHttpServiceExecutionContext context, String linkUri) throws Exception, UnexpectedResponseException {

		if (linkUri == null) {
			throw new TransformationTaskException("External link is null",
					new Exception());
		}
		
		logger.debug("Deleting link " + linkUri);

		try {
			Map<String, String> headers = new HashMap();
			headers.put("net.galbenia.jfs.owning-context", context.getRequest()
					.getFirstHeader("net.galbenia.jfs.owning-context")
					.getValue());

			IInternalExecutionService internalExecutionService = context
					.getService(IInternalExecutionService.class);
			IInternalHttpServiceExecutionContext commandContext = internalExecutionService
					.createCommandContextForDelete(
							internalExecutionService.getAccessTokenFromRequest(context
									.getRequest()), RRCConstants.Service.Links,
							linkUri, headers,internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));

			IInternalOslcLinksHelper helper = context
					.getService(IInternalOslcLinksHelper.class);

			if (linkUri != null) {

				helper.deleteLink(commandContext, linkUri);
				HttpResponse response = null;
				try {
					response = commandContext.getResponse();
					if (org.apache.http.HttpStatus.SC_OK != response
							.getStatusLine().getStatusCode()) {
						logger.debug("Error while deleting link");
					}
				} finally {
					HttpResponseUtil.finalize(response);
				}
			}

		} catch (Exception e) {
			logger.debug("Error deleting link " + linkUri, e);
		}
	}

}

/*
 * Runs one whole project migration as a POST command. It creates the migration document types,
 * then migrates the system attribute definitions, requirement types, document types and user
 * groups from the project structure. It then reads the baseline package list, builds the package
 * tree and migrates each package's contents. After that it converts the Word documents, saves the
 * GUID mappings and migrates discussions, and finally publishes a completed status with a link to
 * the summary document. Every phase writes into the shared ReqProProjectMigrationResults object,
 * and later phases read its maps and counters. Worker tasks go to one static pool shared by all
 * instances, but each submit is followed at once by a blocking get, so the phases of one command
 * run in sequence.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatahandlers.ReqProBaselineDataProvider;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.DocType;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjStructGroup;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Project;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjectStructure;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ReqType;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.RqPackage;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPostRequest;
import com.ibm.rdm.fronting.server.rrs.migration.TransformationTaskException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.InternalDocumentConverterService;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;

/**
 * Command instance holds per-run state (migratedData, projStructure) and is driven through
 * execute; build it with create rather than reusing one across projects, because the results
 * object is filled in place.
 */
public class ReqProPerformMigrationCommand extends RRSPostRequest{

	/**
	 * Kept as a field so that private helpers can publish status and send requests against the
	 * original request even when they are handed a different context, such as the per-type post
	 * contexts.
	 */
	protected final IInternalHttpServiceExecutionContext context;
	/**
	 * Pool shared by every instance of this command: core size 0, at most 20 threads, idle threads
	 * end after 60 seconds. A SynchronousQueue holds no backlog, so each submit either reuses an
	 * idle thread or starts a new one. With 20 busy threads, the CallerRunsPolicy set below runs
	 * the task on the submitting thread instead of rejecting it.
	 */
	private static final ExecutorService executor =
			new ThreadPoolExecutor(
					0, 20, 60L, TimeUnit.SECONDS,
					new SynchronousQueue<Runnable>(),
					RRSConcurrency.makeThreadFactory("ReqPro-Migration")); //$NON-NLS-1$
	static {
		((ThreadPoolExecutor) executor)
		.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
		// Registers the pool with RRSConcurrency so it is tracked alongside the server's other
		// executors.
		RRSConcurrency.registerExecutor(executor);
	}

	private static Log logger = LogFactory
	.getLog(ReqProPerformMigrationCommand.class);
	/**
	 * Shared results object for the run. Type, package, requirement and query GUID maps, counters
	 * and the summary all accumulate here and are read by later phases.
	 */
	protected ReqProProjectMigrationResults migratedData;
	/**
	 * Parsed project structure (requirement types, document types, groups, history) that drives
	 * the project-level phases before any package is read.
	 */
	protected ProjectStructure projStructure;
	/**
	 * Exposed as the same live list through getCreateResourceUrls, with no copy made.
	 */
	private final List<String> createResourceUrls = new ArrayList<String>();
	/**
	 * Suffix appended to messages written to the response writers; the writers' contents are not
	 * returned anywhere in this class.
	 */
	private final String newLineChar = "...\n"; //$NON-NLS-1$
	
	
	/**
	 * Suffix for the GUID mapping resource name; a project URL ending in "/abc" gives the name
	 * "abc_GuidsMap".
	 */
	private final String GuidsMap = "GuidsMap"; //$NON-NLS-1$

	/**
	 * Protected so that callers go through create; the context is passed both to the superclass
	 * and to the local field.
	 */
	protected ReqProPerformMigrationCommand(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService,
			ReqProProjectMigrationResults reqproMigrationResults,
			ProjectStructure projStructure) {
		super(context, domainService);
		this.context = context;
		this.migratedData = reqproMigrationResults;
		this.projStructure = projStructure;
	}

	public static ReqProPerformMigrationCommand create(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService,
			ReqProProjectMigrationResults reqproMigrationResults,
			ProjectStructure projStructure) {
		return new ReqProPerformMigrationCommand(context, domainService,
				reqproMigrationResults, projStructure);
	}

	/**
	 * Logs any failure of the migration with its stack trace and rethrows it unchanged, so the
	 * request framework still sees the error.
	 */
	@Override
	protected void execute() throws Exception {
		try{
			performMigration(context);
		}catch(Exception e){
			logger.error("Exception occurred while migrating the project", e); //$NON-NLS-1$
			throw e;
		}
		
	}

	/**
	 * Fixed order matters here. Project structure must succeed before packages are read, packages
	 * must exist before their contents are migrated, and contents must be migrated before Word
	 * conversion and GUID-map saving, which read the maps filled by earlier steps. Only failures
	 * of the project structure, the package list read or the package tree stop the run; failures
	 * in later phases are logged and the run still ends with a Completed status.
	 */
	private void performMigration(IInternalHttpServiceExecutionContext content) throws Exception{
		// Two document object types are created, a "#Text" one and a "#Collection" one; only the
		// URL of the first is kept in migratedData for later document creation.
		String createReqProMigrationDocsObjType = MigrationTasksUtil.createReqProMigrationDocsObjType(this.migratedData,
				ReqproMigrationMessages.ReqProMigrationServiceInternal_49,
				ReqproMigrationMessages.ReqProMigrationServiceInternal_50, "#Text", content); //$NON-NLS-1$
		this.migratedData.setReqproMigrationDocsType(createReqProMigrationDocsObjType);
		MigrationTasksUtil.createReqProMigrationDocsObjType(this.migratedData,
				ReqproMigrationMessages.ReqProMigrationServiceInternal_51,
				ReqproMigrationMessages.ReqProMigrationServiceInternal_52, "#Collection", content); //$NON-NLS-1$
		// Filled in a fixed order just before saving: requirement types, packages, requirements,
		// then queries.
		List<Map<String, String>> masterGUIDMaps = new ArrayList<Map<String,String>>();
		// Wrapped as synchronized maps because the package task fills them on a pool thread while
		// this thread later reads them.
		Map<String,String> packageGuidsMap = Collections.synchronizedMap(new HashMap<String, String>());
		Map<String,List<String>> packageNamesMap = Collections.synchronizedMap(new HashMap<String, List<String>>());
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		Writer responseWriter = new PrintWriter(outputStream);
		// A false result means the failure was already recorded as a fatal status, so this method
		// only has to stop.
		boolean processProjectStructureResult = processProjectStructure(this.projStructure, this.context, this.migratedData);
		if(!processProjectStructureResult){
			logger.debug("Project structure result is false, have to stop the migration"); //$NON-NLS-1$
			// error while trying to migrate the project structure info
			//hence bailing out of this migration
			return;
		}
		
		ReqProBaselineDataProvider reqproBaselineDataProvider = new ReqProBaselineDataProvider();
		Project readPackageList =  null;
		try{
			// Reads the package list from the baseline directory given in the request; on failure
			// a fatal error is saved and nothing further is migrated.
			readPackageList = reqproBaselineDataProvider.readPackageList(this.migratedData.getRequestData().getBaselineLocation());
		}catch(Exception e){
			saveError("PackageList", "Exception occurred while reading the packages list from baseline", "-1",e, true); //$NON-NLS-1$ //$NON-NLS-2$
			logger.error("Exception occurred while reading the packages list from baseline", e); //$NON-NLS-1$
			return;
		}
				
		// Builds the whole folder tree in one task and fills packageGuidsMap and packageNamesMap
		// with the created packages.
		boolean migratePackageStructureResult = migratePackageStructure(this.context, responseWriter, readPackageList, this.migratedData.getProjUrl(), this.migratedData.getRequestData(), packageGuidsMap,packageNamesMap);
		if(!migratePackageStructureResult){
			return;
		}
		logger.debug("Number of packages migrated: " + packageGuidsMap.size()); //$NON-NLS-1$
		logger.debug("Number of types(Object Types, AttributeDefinitions and AttributeTypes) migrated: " + this.migratedData.getReqTypesGuidsMap().size()); //$NON-NLS-1$
		
		// The package count is sent as the remaining-packages value; a failed status save is only
		// logged so the migration continues.
		try{
			String statuMsg =  NLS.bind(ReqproMigrationMessages.ReqProPerformMigrationCommand_7, packageGuidsMap.size());
			this.saveStatus(this.context, this.migratedData.getProjUrl(),MigrationTasksUtil.MigrationStatus.InProgress,	statuMsg,	Integer.toString(packageGuidsMap.size())); 		
		}catch(Exception e){
			logger.error("Exception occurred while saving the status", e); //$NON-NLS-1$
		}
	
		// Both maps are stored on the results before the content phase, because package-content
		// handlers look packages up through migratedData.
		this.migratedData.setPkgsGUIDsMap(packageGuidsMap);
		this.migratedData.setPkgsNamesMap(packageNamesMap);
		// Parse failures inside readQueryDefs are only logged, so this phase does not stop the
		// run.
		boolean queryDefsResult = readQueryDefs(this.context, responseWriter, projStructure, this.migratedData);
		if(!queryDefsResult){
			responseWriter.write("Error occurred while reading the RequisitePro query defs" + newLineChar);//$NON-NLS-1$
		}
		
		//start the exection of package contents for all the packages
		try{
			// Any exception thrown here is logged and the run goes on to document conversion; the
			// boolean result is not checked.
			migratePackageContents(this.context, readPackageList, this.migratedData);
		}catch(Exception e){
			logger.error("Exception occurred while migrating the package package contents", e); //$NON-NLS-1$
		}
		
		//update rich text content of the artifact with word content
		convertWordDocAndCreateLinksToReqs(); 
		
		//save the guid mappings resource
		try{
			// The GUID maps are gathered at this point because earlier phases have filled them; an
			// exception in gathering or saving is logged only.
			masterGUIDMaps.add(this.migratedData.getReqTypesGuidsMap());
			masterGUIDMaps.add(packageGuidsMap);
			masterGUIDMaps.add(this.migratedData.getReqsGuidsMap());
			masterGUIDMaps.add(migratedData.getQueryGuidsMap());
			this.saveGUIDMappings(this.context, masterGUIDMaps, this.migratedData.getProjUrl());
		}catch(Exception e){
			logger.error("Exception occurred while saving the GUID mappings", e);
		}

		//perform the discussion migration
		logger.debug("trying to migrate discussions");
		// The boolean result is ignored; a missing discussions file or a failure there does not
		// change the final status.
		this.migrateDiscussions(context, readPackageList, migratedData);
		
		logger.debug("Number of requirements migrated: " + this.migratedData.getNumOfReqsMigrated()); //$NON-NLS-1$
		logger.debug("Number of requirements merged: " + this.migratedData.getNumOfReqsMerged()); //$NON-NLS-1$
		logger.debug("Number of traces migrated: " + this.migratedData.getNumOfReqTracesMigrated()); //$NON-NLS-1$
		logger.debug("Number of hierarchy links migrated: " + this.migratedData.getNumOfHierarchyLinksMigrated()); //$NON-NLS-1$
		//save the status document
		String docUrl = "";//$NON-NLS-1$
		// If creating the summary documents throws, docUrl stays an empty string and the completed
		// message links to an empty href.
		try{
			docUrl = migratedData.getSummary().createAllStatusDocuments(this.context);
		}catch(Exception e){
			logger.error("Exception occurred while saving the status document", e);
		}
		// HTML fragment appended to the final status message, linking to the summary document URL
		// obtained above.
		String docLink =  "<br><br>" //$NON-NLS-1$
		+ ReqproMigrationMessages.ReqProPerformMigrationCommand_1
		+ " <a href=\"" + docUrl + "\">" + ReqproMigrationMessages.ReqProMigrationSummary_13 + "</a>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		+ "<br>" //$NON-NLS-1$
		+ ReqproMigrationMessages.ReqProPerformMigrationCommand_2; 
		
		//really done, its time for publishing the last status information
		saveStatus(this.context, this.migratedData.getProjUrl(),MigrationTasksUtil.MigrationStatus.Completed,
				ReqproMigrationMessages.ReqProMigrationServiceInternal_12 + docLink, "0"); //$NON-NLS-1$
	}
	
	/**
	 * Migrates project-level information in order: the system attribute definitions, requirement
	 * types, document types, user groups, and finally the project history document. A failure in
	 * attribute definitions is saved as FatalError and rethrown. Requirement or document type
	 * failures save a fatal error and return false. A user group failure is saved as a non-fatal
	 * error and returns true without reaching the later status update or the project document
	 * creation. The "-1" remaining-packages value marks phases where the package count is not yet
	 * known.
	 */
	private boolean processProjectStructure(ProjectStructure projStructure,
			IInternalHttpServiceExecutionContext context,
			ReqProProjectMigrationResults migratedData) throws Exception {

		try{
			String statusMsg =  ReqproMigrationMessages.ReqProPerformMigrationCommand_18;
			this.saveStatus(this.context, this.migratedData.getProjUrl(),MigrationTasksUtil.MigrationStatus.InProgress,	statusMsg,	"-1");	 //$NON-NLS-1$	
		}catch(Exception e){
			logger.error("Exception occurred while saving the status", e);
		}
	
		// Output written to this writer is only used as a local sink for the tasks.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		Writer responseWriter = new PrintWriter(outputStream);
		Map<String, String> headers = new HashMap<String, String>();
		// The owning-context header scopes resources created through the post context to the
		// project URL.
		headers.put("net.galbenia.jfs.owning-context", this.migratedData.getProjUrl()); //$NON-NLS-1$
    	IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
    	// Post context aimed at the document converter service with a one-byte placeholder body.
    	// It reuses the caller's access token and correlation id, so the created types are
    	// attributed to the same request.
    	IInternalHttpServiceExecutionContext postConext = internalExecutionService.createCommandContextForPost(
        		internalExecutionService.getAccessTokenFromRequest(context.getRequest()),
        		RRCConstants.Service.DocumentConverter, 
					new byte[1],
            		HttpContentTypes.RRCWrapperResource.getMimeType(),
            		headers, 
            		internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
		
		// The task is built with a null requirement type; it is used here only through postType
		// for the six system attribute definitions.
		try{
			//adding the reqpro system attribute definitions
			this.createReqProAttrDefs(context, migratedData, (new ReqProReqTypeMigrationTask(
					postConext, responseWriter, null, projStructure, migratedData)));
		}catch(Exception e){
			String statusMsg =  ReqproMigrationMessages.ReqProPerformMigrationCommand_20;
			this.saveStatus(this.context, this.migratedData.getProjUrl(),MigrationTasksUtil.MigrationStatus.FatalError, statusMsg,	"-1");	
			throw e;
		}

		
		// Requirement types must exist before document types and user groups, since those later
		// tasks read the type GUID maps in migratedData.
		boolean reqTypeResult = processReqTypes(context, projStructure, migratedData);
		if(!reqTypeResult){
			saveError("ReqTypes", ReqproMigrationMessages.ReqProMigrationServiceInternal_8, "-1", null, true); //$NON-NLS-1$
			saveStatus(this.context, this.migratedData.getProjUrl(),MigrationTasksUtil.MigrationStatus.FatalError, ReqproMigrationMessages.ReqProMigrationServiceInternal_8, "-1"); //$NON-NLS-1$
			return false;
		}

		boolean docTypeResult = processDocTypes(context, projStructure, migratedData);
		if(!docTypeResult){
			saveError("DocTypes", "Couldn't migrate the document types, migration of the project will be stopped" , "-1", null, true); //$NON-NLS-1$ //$NON-NLS-2$
			saveStatus(this.context, this.migratedData.getProjUrl(),MigrationTasksUtil.MigrationStatus.FatalError,
					ReqproMigrationMessages.ReqProMigrationServiceInternal_9,
					"-1"); //$NON-NLS-1$
			return false;
		}
		
		try{
			String statusMsg =  ReqproMigrationMessages.ReqProPerformMigrationCommand_29;
			this.saveStatus(this.context, this.migratedData.getProjUrl(),MigrationTasksUtil.MigrationStatus.InProgress,	statusMsg,	"-1"); //$NON-NLS-1$
				
		}catch(Exception e){
			logger.error("Exception occurred while saving the status", e);
		}

		boolean userGroupResult = processUserGroup(context, projStructure, migratedData);
		if(!userGroupResult){
			saveError("UserGroups", "Couldn't migrate the user groups", "-1", null, false); //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
				
		try{
			String statusMsg =  ReqproMigrationMessages.ReqProPerformMigrationCommand_34;
			this.saveStatus(this.context, this.migratedData.getProjUrl(),MigrationTasksUtil.MigrationStatus.InProgress,	statusMsg,	"-1"); //$NON-NLS-1$
		}catch(Exception e){
			logger.error("Exception occurred while saving the status", e);
		}

		
		// Sets the project URL as the owning context on the original request only when the caller
		// sent none or an empty value, so requests made with this.context afterwards carry the
		// project scope.
		Header firstHeader = this.context.getRequest().getFirstHeader("net.galbenia.jfs.owning-context"); //$NON-NLS-1$
		if(firstHeader == null || firstHeader.getValue() == null || firstHeader.getValue().length() == 0){
			this.context.getRequest().setHeader("net.galbenia.jfs.owning-context", this.migratedData.getProjUrl()); //$NON-NLS-1$
		}
		// The project history revisions become the text body of the project document created next,
		// whose URL is stored on the results.
		String projectContent = MigrationTasksUtil.getRevisionsText(projStructure.getProjHistory());
		
		String createReqproMigrationDoc = MigrationTasksUtil.createReqproMigrationDoc(this.context, ReqproMigrationMessages.ReqProPerformMigrationCommand_36, 
				ReqproMigrationMessages.ReqProPerformMigrationCommand_37,
				projectContent, migratedData);
		this.migratedData.setReqproProjectDoc(createReqproMigrationDoc);
		return true;
	}
	
	/**
	 * Creates six optional, single-valued string attribute definitions and stores each returned
	 * URL on the results through its own setter. If any post throws, the rest are not created and
	 * the exception reaches processProjectStructure.
	 */
	private void createReqProAttrDefs(IInternalHttpServiceExecutionContext context,
			ReqProProjectMigrationResults migratedDataResults,
			ReqProReqTypeMigrationTask reqproReqTypeMigrationTask) throws Exception {
		// The first argument is the title shown for the definition and the second is the value
		// passed as sameAs.
		String reqProTag =  this.createReqProAttrDef(context, "Requirement Identifier", "ReqproTag", migratedDataResults, reqproReqTypeMigrationTask); //$NON-NLS-1$ //$NON-NLS-2$
		migratedDataResults.setUrlForReqProTagAttrDef(reqProTag);
		String fileExtension = this.createReqProAttrDef(context, "FileExtension", "FileExtension", migratedDataResults, reqproReqTypeMigrationTask); //$NON-NLS-1$ //$NON-NLS-2$
		migratedDataResults.setUrlForDocTypeFileExt(fileExtension);
		String urlForDocTypeDefaultRequirementTypeName = this.createReqProAttrDef(context, "DefaultRequirementTypeName", "DefaultRequirementTypeName", migratedDataResults, reqproReqTypeMigrationTask); //$NON-NLS-1$ //$NON-NLS-2$	
		migratedDataResults.setUrlForDocTypeDefaultRequirementTypeName(urlForDocTypeDefaultRequirementTypeName);
		String urlForDocTypeDefaultTemplateName = this.createReqProAttrDef(context, "TemplateName", "TemplateName", migratedDataResults, reqproReqTypeMigrationTask); //$NON-NLS-1$ //$NON-NLS-2$	
		migratedDataResults.setUrlForDocTypeDefaultTemplateName(urlForDocTypeDefaultTemplateName);
		String urlForDocTypeDefaultTemplateDescription = this.createReqProAttrDef(context, "TemplateDescription", "TemplateDescription", migratedDataResults, reqproReqTypeMigrationTask); //$NON-NLS-1$ //$NON-NLS-2$
		migratedDataResults.setUrlForDocTypeDefaultTemplateDescription(urlForDocTypeDefaultTemplateDescription);
		String urlForDocTypeDefaultTemplateFileName = this.createReqProAttrDef(context, "TemplateFileName", "TemplateFileName", migratedDataResults, reqproReqTypeMigrationTask); //$NON-NLS-1$ //$NON-NLS-2$
		migratedDataResults.setUrlForDocTypeDefaultTemplateFileName(urlForDocTypeDefaultTemplateFileName);
	}

	/**
	 * Builds an AttributeDefinition whose range is the predefined string type, posts its RDF model
	 * through the task and returns the URL from the response's Location header.
	 */
	private String createReqProAttrDef(
			IInternalHttpServiceExecutionContext context, String title,
			String sameAs,
			ReqProProjectMigrationResults migratedDataResults,
			ReqProReqTypeMigrationTask reqproReqTypeMigrationTask) throws Exception {
		AttributeDefinition attributeDefinition = new AttributeDefinition();
		attributeDefinition.setTitle(title);		
		attributeDefinition.setMandatory(false);
		attributeDefinition.setMultiValued(false);
		// The range is stored as a URI relative to the types URL rather than as the absolute
		// predefined type URL.
		attributeDefinition.setRange(RelativeUriUtil.getRelativeUri(migratedDataResults.getPredefTypeUrlForString(), RelativeUriHelper.getTypesUrl()));
		Model attrDefTypeModel = attributeDefinition.getModel();
		HttpResponse postTypeResp = null;
		String locationOfAttrDef = null;
		try{
			postTypeResp = reqproReqTypeMigrationTask.postType(attrDefTypeModel);
			locationOfAttrDef = postTypeResp.getFirstHeader("Location").getValue(); //$NON-NLS-1$
		}finally{
			// The response is always released in the finally block, whether reading the Location
			// header succeeded or threw.
			if(postTypeResp != null){
				HttpResponseUtil.finalize(postTypeResp);
			}
		}

		return locationOfAttrDef;
	}

	/**
	 * Submits one task per requirement type and waits on each before submitting the next, merging
	 * each successful result into the shared maps. The first failure or exception saves a fatal
	 * error or logs it and returns false, so later types are not migrated and the unresolved-field
	 * step at the end is skipped.
	 */
	private boolean processReqTypes(IInternalHttpServiceExecutionContext context,
			ProjectStructure projStructure,
			ReqProProjectMigrationResults migratedData) throws Exception {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		Writer responseWriter = new PrintWriter(outputStream);
		// These are the live maps held by migratedData, so putAll below updates the shared results
		// directly.
		Map<String, String> reqTypeGuidsMap = this.migratedData.getReqTypesGuidsMap();
		Map<String, String> listItemsGUIDMap = this.migratedData.getListItemsGUIDMap();
		List<ReqType> reqTypes = projStructure.getReqTypes();
		logger.debug("Creating the reqpro system attribute types, like ReqPro tag.etc.."); //$NON-NLS-1$
    	IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);

		// Each type gets its own post context carrying a fresh owning-context header, but all
		// tasks share one response writer.
		for (ReqType reqType : reqTypes) {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("net.galbenia.jfs.owning-context", this.migratedData.getProjUrl()); //$NON-NLS-1$
			IInternalHttpServiceExecutionContext postConext = internalExecutionService.createCommandContextForPost(
            		internalExecutionService.getAccessTokenFromRequest(context.getRequest()),
            		RRCConstants.Service.DocumentConverter, 
					new byte[1],
            		HttpContentTypes.RRCWrapperResource.getMimeType(),
            		headers, 
            		internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
			ReqProReqTypeMigrationTask reqproReqTypeMigrationTask = new ReqProReqTypeMigrationTask(postConext,
					responseWriter, reqType, projStructure, migratedData);
			// get() blocks right after submit, so at most one requirement-type task of this
			// command runs at a time.
			Future<ReqTypeMigrationResult> reqTypeResult = executor.submit(reqproReqTypeMigrationTask);
			String resId = "ReqType_"+reqType.getGUID(); //$NON-NLS-1$
			try {
				// Calling get() again on a finished Future returns the same result without
				// waiting, so the repeated calls below read one result.
				if(reqTypeResult.get().isSuccess()){
					reqTypeGuidsMap.putAll(reqTypeResult.get().getReqTypesGUIDMap());
					listItemsGUIDMap.putAll(reqTypeResult.get().getListItemsGUIDMap());
					this.migratedData.getUrlAttrsList().addAll(reqTypeResult.get().getUrlAttrsList());
					// The CQ internal attribute list is keyed by the new type URL, found by
					// looking up this type's GUID in the task's own GUID map.
					this.migratedData.getCqIntAttrsList().put(reqTypeResult.get().getReqTypesGUIDMap().get(reqType.getGUID()),reqTypeResult.get().getCqIntAttrsList());
					this.migratedData.getUserAttrsList().addAll(reqTypeResult.get().getUserAttrsList());					
				}else{
					// The task's first recorded exception, when there is one, is attached to the
					// fatal error.
					saveError(resId, "Couldn't migrate the requirement type" + reqType.getName(),	"-1",  reqproReqTypeMigrationTask.getTaskExceptions().size() > 0 ? reqproReqTypeMigrationTask.getTaskExceptions().get(0) : null, true);
					logger.debug("Error occurred while migrating the requirement type information",reqproReqTypeMigrationTask.getTaskExceptions().size() > 0 ? reqproReqTypeMigrationTask.getTaskExceptions().get(0) : null); //$NON-NLS-1$
					return false;
				}
			} catch (InterruptedException e) {
				logger.error("Exception while processing requirement types", e); //$NON-NLS-1$
				return false;
			} catch (ExecutionException e) {
				logger.error("Exception while processing requirement types", e); //$NON-NLS-1$
				return false;
			} catch (TransformationTaskException e) {
				logger.debug("Error occurred while migrating the requirement type information", e); //$NON-NLS-1$
				saveError(resId, "Couldn't migrate the requirement type" + reqType.getName(),	"-1", e, true);
				return false;
			} 		
		}
		
		//task that creates type resources for all the unresolved CQ internal fields that are referred from reqtypes
		MigrationTasksUtil.createResourceForUnresolvedCQInt(this.migratedData);
		
		return true;
	}	
	
	
	/**
	 * Writes the header row of the users audit CSV, then migrates each project group sequentially
	 * through the pool. The first failed or throwing group stops the loop with false; earlier
	 * groups stay migrated.
	 */
	private boolean processUserGroup(
			IInternalHttpServiceExecutionContext context,
			ProjectStructure projStructure, ReqProProjectMigrationResults migratedData) throws Exception {
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		Writer responseWriter = new PrintWriter(outputStream);
		
		// Groups are taken from the values of the structure's group map, so their order follows
		// that map's iteration order.
		Collection<ProjStructGroup> projGroups = projStructure.getGroups().values();
		migratedData.getSummary().writeRowToUsersAuditCSV("User ID",  //$NON-NLS-1$
				"Full Name",  //$NON-NLS-1$
				"e-mail",  //$NON-NLS-1$
				"Project Role",   //$NON-NLS-1$
				"Additional comments");   //$NON-NLS-1$
		// Each task uses the original context rather than a new post context.
		for (ProjStructGroup projStrucGroup : projGroups) {
			ReqProUserGroupMigrationTask reqproUserGroupMigrationTask = new ReqProUserGroupMigrationTask(context,
					responseWriter, projStrucGroup, projStructure, migratedData);
			// Blocking get right after submit keeps the group migrations of this command in
			// sequence.
			Future<Boolean> userGroupResult = executor.submit(reqproUserGroupMigrationTask);
			String resId = "UserGroup_"+projStrucGroup.getGUID(); //$NON-NLS-1$
			try {
				if(userGroupResult.get()){
					continue;
				}else{
					logger.debug("Error occurred while migrating the user group information"); //$NON-NLS-1$
					saveError(resId, "Couldn't migrate the user group" + projStrucGroup.getName(),	"-1", reqproUserGroupMigrationTask.getTaskExceptions().size() > 0 ?
							reqproUserGroupMigrationTask.getTaskExceptions().get(0) : null, true);
					return false;
				}
			} catch (InterruptedException e) {
				logger.error("Exception while processing user group", e); //$NON-NLS-1$
				return false;
			} catch (ExecutionException e) {
				logger.error("Exception while processing user group", e); //$NON-NLS-1$
				return false;
			} catch (TransformationTaskException e) {
				logger.error("Error occurred while migrating the the RequisitePro users Group"); //$NON-NLS-1$
				saveError(resId, "Couldn't migrate the user group" + projStrucGroup.getName(),	"-1", e, true);
				return false;
			}
		}
		return true;
	}

	/**
	 * When document types are ignored through the service setting, this returns true at once
	 * without migrating any.
	 */
	private boolean processDocTypes(IInternalHttpServiceExecutionContext context,
			ProjectStructure projStructure,
			ReqProProjectMigrationResults migratedData) throws Exception {
		
		//IGNORE DOC TYPES ENABLED
		if(ReqProMigrationServiceInternal.isIgnoreDocTypesEnabled()){
			return true;
		}
		
		// Tasks get a null response writer; success or failure is read from the Boolean future and
		// the task's exception list.
		List<DocType> docTypes = projStructure.getDocTypes();
		for (DocType docType : docTypes) {
			ReqProDocTypeMigrationTask docTypeTask = new ReqProDocTypeMigrationTask(context, null, docType, projStructure, migratedData);
			// A false result or an exception stops at the first failing document type and returns
			// false, which processProjectStructure treats as fatal.
			Future<Boolean> docTypeResult = executor.submit(docTypeTask);
			String resId = "DocType_"+docType.getGUID(); //$NON-NLS-1$
			try {
				if(docTypeResult.get()){
					continue;
				}else{
					logger.debug("Error occurred while migrating the doctype information"); //$NON-NLS-1$
					saveError(resId, "Couldn't migrate the document type" + docType.getName(),	"-1"	, 
							docTypeTask.getTaskExceptions().size() > 0 ? docTypeTask.getTaskExceptions().get(0)	: null, true);
					return false;
				}
			} catch (InterruptedException e) {
				logger.error("Exception while processing doc types", e);  //$NON-NLS-1$
				return false;
			} catch (ExecutionException e) {
				logger.error("Exception while processing doc types", e); //$NON-NLS-1$
				return false;
			} catch (TransformationTaskException e) {
				logger.error("Error occurred while migrating the the RequisitePro document types"); //$NON-NLS-1$
				saveError(resId, "Couldn't migrate the document type" + docType.getName(),	"-1"	, e, true);
				return false;
			}
		}
		
		return true;
	}

	
	
	/**
	 * Runs a single task that creates the package tree for the whole project list and fills the
	 * two supplied maps. A false result takes the task's first exception, publishes FatalError and
	 * writes an error entry to the summary document. An interrupted or failed execution saves a
	 * fatal error and status and returns false.
	 */
	private boolean migratePackageStructure(IInternalHttpServiceExecutionContext context,
			Writer responseWriter, Project readPackageList, String projLocation, ReqProMigrationRequestData requestData, Map<String,String> pkgGuidsMap,Map<String,List<String>> packageNamesMap) throws Exception {
		
		ReqProPackageMigrationTask pkgMigrationTask = new ReqProPackageMigrationTask(context, 
				readPackageList.getProjectPkgsList(), responseWriter, projLocation, pkgGuidsMap, packageNamesMap );
		Future<Boolean> pkgMigrationResult = executor.submit(pkgMigrationTask);
		try {
			if(pkgMigrationResult.get()){
				return true;
			}else{
				// On a false result this reads element 0, so it relies on the task having recorded
				// at least one exception.
				Exception taskExceptionMessage = pkgMigrationTask.getTaskExceptions().get(0);
				logger.error("Exception occurred while migrating the packages" + taskExceptionMessage);  //$NON-NLS-1$
				this.saveStatus(this.context, this.migratedData.getProjUrl(),MigrationTasksUtil.MigrationStatus.FatalError,
						ReqproMigrationMessages.ReqProMigrationServiceInternal_67, "-1"); //$NON-NLS-1$
				//try and update the status summary document
				MigrationTasksUtil.updateProjectMigrationStatusError(this.migratedData, "Package strucuter/folder tree",null,ReqproMigrationMessages.ReqProMigrationServiceInternal_67, taskExceptionMessage, true);//$NON-NLS-1$
				return false;
			}
		} catch (InterruptedException | ExecutionException e) {
			logger.debug("Exception occurred while migrating the packages", e); //$NON-NLS-1$
			saveError("Package strucuter/folder tree", ReqproMigrationMessages.ReqProMigrationServiceInternal_67, "-1", e, true); //$NON-NLS-1$ //$NON-NLS-2$
			this.saveStatus(this.context, this.migratedData.getProjUrl(),MigrationTasksUtil.MigrationStatus.FatalError,
					ReqproMigrationMessages.ReqProMigrationServiceInternal_67, "-1"); //$NON-NLS-1$
			responseWriter.write("Exception occurred while migrating the packages"+ e.getLocalizedMessage() + newLineChar);  //$NON-NLS-1$
			return false;
		}catch (IOException e) {
			logger.error("Exception while migrating package structure", e); //$NON-NLS-1$
		}
		return true;
	}
	
	/**
	 * Parses the query definitions document from the baseline location and stores it on the
	 * results; a parse failure is logged at debug level and the method still returns true.
	 */
	private boolean readQueryDefs(IInternalHttpServiceExecutionContext context,
			Writer responseWriter, ProjectStructure projStructure, ReqProProjectMigrationResults migratedData) throws IOException {
		try{
			this.migratedData.setDocQueryDefs(ReqProQueryDefsMigrationTask.getQueryDefsDoc(this.migratedData.getRequestData().getBaselineLocation()));
		}catch(Exception e){
			logger.debug("Exception occurred while parsing the querydefs xml file", e); //$NON-NLS-1$
		}
		return true;
		
	}

	/**
	 * Migrates packages one at a time in list order, building a fresh handler for each that is
	 * told its position and the total count. Each package's contents are read from
	 * "<baseline>/<package GUID>.XML". The first exception writes a message and returns false,
	 * leaving later packages unmigrated.
	 */
	private boolean migratePackageContents(
			IInternalHttpServiceExecutionContext context,
			Project readPackageList, ReqProProjectMigrationResults migratedData) throws Exception {
		int count = readPackageList.getProjectPkgsList().size();
		int counter =0;
		for (RqPackage RqPkg : readPackageList.getProjectPkgsList()) {
			counter++;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			Writer responseWriter = new PrintWriter(outputStream);
			try {
				// The shared executor and domainService are passed in so the handler can run its
				// own subtasks on the same pool.
				BaselinePkgContentsHandler baseLineHandlerForMigratingPkgContents = new BaselinePkgContentsHandler(executor, context, responseWriter, migratedData,domainService);
				baseLineHandlerForMigratingPkgContents.setCurrentPackage(counter);
				baseLineHandlerForMigratingPkgContents.setTotalPkgs(count);
				ReqProBaselinePkgContentsMigrateHandler reqproBaselineDataProvider = new ReqProBaselinePkgContentsMigrateHandler(baseLineHandlerForMigratingPkgContents);
				// A trailing separator is added only when missing; baseline "C:\base" and GUID
				// "G1" give "C:\base\G1.XML" on Windows.
				String sBaseline1Loc = this.migratedData.getRequestData().getBaselineLocation();
				sBaseline1Loc = sBaseline1Loc.endsWith(File.separator)
	            	? sBaseline1Loc : sBaseline1Loc + File.separator;
				sBaseline1Loc = sBaseline1Loc + RqPkg.getGUID() + ".XML"; //$NON-NLS-1$
				reqproBaselineDataProvider.migratePackageContents(sBaseline1Loc);
				logger.debug("Done migrating the package contents: " + RqPkg.getName()); //$NON-NLS-1$
				logger.debug("Number of requirements migrated: " + this.migratedData.getNumOfReqsMigrated()); //$NON-NLS-1$
				logger.debug("Number of requirements merged: " + this.migratedData.getNumOfReqsMerged()); //$NON-NLS-1$
				logger.debug("Number of traces migrated: " + this.migratedData.getNumOfReqTracesMigrated()); //$NON-NLS-1$
				logger.debug("Number of hierarchy links migrated: " + this.migratedData.getNumOfHierarchyLinksMigrated()); //$NON-NLS-1$
				try{
					// An in-progress summary is published only while packages remain; with 5
					// packages, after the second one the remaining value is "3", and after the
					// last one no status is saved here.
					if(count-counter >0){
						ReqProMigrationIntermittentSummary summary = new ReqProMigrationIntermittentSummary(migratedData);
						this.saveStatus(this.context, this.migratedData.getProjUrl(),MigrationTasksUtil.MigrationStatus.InProgress,	summary.generateSummaryInfo(counter,count),	Integer.toString(count-counter));
					}
				}catch(Exception e){
					logger.error("Exception occurred while saving the status", e);
				}
			} catch (Exception e) {
				String message = "Exception occurred while migrating the package content"+ e.getLocalizedMessage() + newLineChar; //$NON-NLS-1$
				logger.error(message, e);
				responseWriter.write(message);
				return false;
			} finally{
				logger.debug("Done migrating the package contents and totol number of requirements migrated so far are:" + this.migratedData.getNumOfReqsMigrated());//$NON-NLS-1$
			}
		}
		return true;
		
	}
	
	private void convertWordDocAndCreateLinksToReqs() throws Exception{
		String FILENAME_PARAM_NAME = "fileName";
		// Entries whose isSuccess is false are skipped, so only artifacts that were created get
		// rich text.
		Map<String, DocumentMigrationResult> docGuidsMap = this.migratedData.getDocGuidsMap();
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		String sBaseline1Loc = this.migratedData.getRequestData().getBaselineLocation();
		sBaseline1Loc = sBaseline1Loc.endsWith(File.separator)
        ? sBaseline1Loc : sBaseline1Loc + File.separator;
        for (DocumentMigrationResult docResult  : docGuidsMap.values()) {
			if(!docResult.isSuccess()){
				continue;
			}
			try{
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("net.galbenia.jfs.owning-context", this.migratedData.getProjUrl()); //$NON-NLS-1$
				// Creator and contributor headers are added only when known, so the converted
				// content is attributed to the original users.
				if(docResult.getCreator()!=null){
					headers.put("X-Jazz-Creator", docResult.getCreator()); //$NON-NLS-1$
				}
				if(docResult.getLastModifiedUser()!=null){
					headers.put("X-Jazz-Contributor", docResult.getLastModifiedUser()); //$NON-NLS-1$
				}
				headers.put("X-com-ibm-rdm-reqpro-migration-request", "true");	 //$NON-NLS-1$ //$NON-NLS-2$
				// The document file name is appended directly to the baseline directory with a
				// ".doc" extension.
				String docLocation = sBaseline1Loc+docResult.getDocFileName()+".doc"; //$NON-NLS-1$
				FileInputStream is = new FileInputStream(new File(docLocation));
		        if (is == null) {
		            throw new RuntimeException("Could not load file: " + docLocation); //$NON-NLS-1$
		        }
		        byte[] fileContent =  StreamUtil.toBytes(is);
				
				// Unlike the type post contexts, this one carries the full file bytes as its body.
				IInternalHttpServiceExecutionContext getContext = internalExecutionService.createCommandContextForPost (
						internalExecutionService.getAccessTokenFromRequest(context.getRequest()),
			    		RRCConstants.Service.DocumentConverter, 
							fileContent,
			    			HttpContentTypes.RRCWrapperResource.getMimeType(),
			    			headers, 
			    		internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
				// The converter reads the document's file name from the request parameter
				// "fileName".
				getContext.getRequest().getParams().setParameter(FILENAME_PARAM_NAME, docResult.getDocFileName());
				InternalDocumentConverterService docConverter = new InternalDocumentConverterService();
				// Bookmark and bookmark-text maps are looked up by the document's GUID in
				// migratedData.
				RDMStatus conversionStatus = docConverter.migrateReqProWordDocument(getContext, docResult.getUrl(),  
						this.migratedData.getDocGuidToBookMarksMap().get(docResult.getGUID()), this.migratedData.getDocBookMarkTextMap().get(docResult.getGUID()));
				// A null status or a good status needs nothing recorded; severity 4 counts the
				// document as a failed conversion once, whatever its children report.
				if(conversionStatus != null && !conversionStatus.isGood()){
					String resID = "Doc_"+docResult.getDocFileName(); //$NON-NLS-1$
					// severity 4 is an error
					if(conversionStatus.getSeverity() == 4){
						this.migratedData.setNumOfDocConversionsFailed(migratedData.getNumOfDocConversionsFailed()+1);
					}
					// Each child status is recorded separately so warnings and errors for a
					// document appear as distinct entries under the same "Doc_" id.
					RDMStatus[] children = conversionStatus.getChildren().toArray(new RDMStatus[0]);
					if (children != null && children.length > 0){
						for(int i=0; i < children.length; i++){
							this.recordDocumentConversionError(children[i],resID);
						}
					}else{//not expecting this case, but just to make sure that we dont miss
						this.recordDocumentConversionError(conversionStatus,resID);
					}
				}
			} catch(Exception e){
				// Any exception for one document counts as one failed conversion and is saved as a
				// non-fatal error, so the remaining documents are still converted.
				this.migratedData.setNumOfDocConversionsFailed(migratedData.getNumOfDocConversionsFailed()+1);	
				String resID = "Doc_"+docResult.getDocFileName(); //$NON-NLS-1$
				String errorMsg = "Exception occurred while updating the artifact with rich text from word document"; //$NON-NLS-1$
				MigrationTasksUtil.updateProjectMigrationStatusError(this.migratedData, resID,null,errorMsg, e, false);
			}
		}
	}
	
	/**
	 * Turns one non-good status into a summary entry: severity 2 becomes a warning, severity 4 an
	 * error with its exception, and any other severity is dropped. A null or empty message is
	 * replaced with a generic text pointing to the error log.
	 */
	private void recordDocumentConversionError(RDMStatus conversionStatus, String resID) throws Exception
	{
		if(conversionStatus != null && !conversionStatus.isGood()){
			
			String message = conversionStatus.getMessage();
			Throwable exception  = conversionStatus.getException(); 
			if(message == null || message.equals("")){ //$NON-NLS-1$
				message = "Exception occured while performing document conversion. See error log for more details."; //$NON-NLS-1$
			}

			// severity 2 is a warning, 4 is an error
			switch(conversionStatus.getSeverity()){
				case 2:
					MigrationTasksUtil.updateProjectMigrationStatusWarning(this.migratedData, resID, null, message);
					break;
				case 4:
					MigrationTasksUtil.updateProjectMigrationStatusError(this.migratedData, resID,null,message, exception, false);
					break;
				default:
					break;
				}
			}
	}
	
	/**
	 * Migrates discussions from "<baseline>/Discussions.XML" using a dedicated handler that shares
	 * the pool and domain service. A missing file counts as success; any exception is logged,
	 * written to the local writer and returns false.
	 */
	private boolean migrateDiscussions(
			IInternalHttpServiceExecutionContext context,
			Project readPackageList, ReqProProjectMigrationResults migratedData) throws Exception {
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		Writer responseWriter = new PrintWriter(outputStream);
		try {
			ReqproDiscsMigrationHandler discMigHandler = new ReqproDiscsMigrationHandler(executor, context, responseWriter, migratedData,domainService);
			// Created without a handler, since the discussion handler is passed directly to
			// migrateDiscussions below.
			ReqProBaselinePkgContentsMigrateHandler reqproBaselineDataProvider = new ReqProBaselinePkgContentsMigrateHandler();
			String sBaseline1Loc = this.migratedData.getRequestData().getBaselineLocation();
			sBaseline1Loc = sBaseline1Loc.endsWith(File.separator)
            		? sBaseline1Loc : sBaseline1Loc + File.separator;
			sBaseline1Loc = sBaseline1Loc + "Discussions.XML"; //$NON-NLS-1$
			File baselineDiscFile = new File(sBaseline1Loc);
			if(!baselineDiscFile.exists()){
				//its ok, there are effectively two conditions when there wont be any discussion xml file
				//#1. Project doesnt have any discussions 
				//#2. User wanted to do a custom migration and chose not to migrate discussions hence baseline hasnt saved discussions
				logger.debug("There is no discussions file in baseline, seems like either the project didn't have any discsions or the user chose to create a baseline without discussions"); //$NON-NLS-1$
				return true;
			}
			reqproBaselineDataProvider.migrateDiscussions(sBaseline1Loc, discMigHandler);
			logger.debug("Done migrating the discussions"); //$NON-NLS-1$
		} catch (Exception e) {
			// Only the message is logged here, without the stack trace.
			String message = "Exception occurred while migrating the discussions" + e.getLocalizedMessage() + newLineChar; //$NON-NLS-1$
			logger.error(message);
			responseWriter.write(message);
			return false;
		} finally{
			logger.debug("Done migrating the discussions totol number of discussions migrated are:" + this.migratedData.getNumofDiscsMigrated());//$NON-NLS-1$
		}
		return true;
		
	}
	
	
	
	/**
	 * Serializes the list of GUID maps to XML bytes and stores them as a plain-text resource under
	 * the migration service, named from the last path segment of the project URL. A save failure
	 * is logged at debug level and not rethrown.
	 */
	private void saveGUIDMappings(IInternalHttpServiceExecutionContext context, List<Map<String, String>> masterGUIDMaps, String projURL) throws Exception{
		logger.debug("Created the guid mappings document:");//$NON-NLS-1$
		byte[] guidsMapXMLBytes = MigrationTasksUtil.getGuidsMapXMLBytes(masterGUIDMaps);
		// With no "/" in the URL, lastIndexOf returns -1 and the whole URL becomes the name
		// prefix.
		String name = projURL.substring(projURL.lastIndexOf("/") + 1); //$NON-NLS-1$
		name = name + "_" + GuidsMap; //$NON-NLS-1$
		try{
			String resourceLoc = MigrationTasksUtil.writeRMResource(context, guidsMapXMLBytes,
		            HttpContentTypes.TextPlain.getMimeType(), name, RRCConstants.Service.ReqProMigration, new HashMap<String, String>());
			logger.debug("Created the guid mappings Resource:" + resourceLoc);//$NON-NLS-1$
		}catch(Exception e){
			logger.debug("Exception occurred while saving the GUID mappings:", e);//$NON-NLS-1$
		}		
	}
	
	
	
	
	/**
	 * Publishes a migration status (state, message and remaining-packages text) through
	 * MigrationTasksUtil. Any exception is logged and swallowed, so callers can report progress
	 * without their own error handling; the return value is always null.
	 */
	private String saveStatus(IInternalHttpServiceExecutionContext context, String projUrl, MigrationTasksUtil.MigrationStatus status, String statusMessage, String remainingPackages) throws Exception{
		 HashMap<String, String> hashMap = new HashMap<String, String>();
		 hashMap.put("net.galbenia.jfs.owning-context", projUrl); //$NON-NLS-1$
		try{
			logger.debug("Trying to update the project log with status");//$NON-NLS-1$
			MigrationTasksUtil.updateProjectMigrationStatus(this.migratedData, status, statusMessage, remainingPackages);
		}catch(Exception e){
			logger.error("Exception occurred while saving the project migration status:", e);//$NON-NLS-1$
		}
		
		return null;
	}
	
	/**
	 * Adds an error entry for the given resource id to the project migration status, fatal or not
	 * as flagged. Like saveStatus, it logs and swallows its own exceptions and always returns
	 * null.
	 */
	private String saveError(String resID, String statusMessage, String remainingPackages, Throwable exception, boolean fatalError) throws Exception{
		try{
			logger.debug("Trying to update the project log with error");//$NON-NLS-1$
			MigrationTasksUtil.updateProjectMigrationStatusError(this.migratedData, resID,null,statusMessage, exception, fatalError);
		}catch(Exception e){
			logger.error("Exception occurred while saving the project migration status:", e);//$NON-NLS-1$
		}
		return null;
	}
	
	
	
	
	/**
	 * Returns the internal list itself, so changes made by the caller are visible to this command.
	 */
	public List<String> getCreateResourceUrls(){
		return this.createResourceUrls;
	}

	
	
	
}

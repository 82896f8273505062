/*
 * Imports a parsed CSV data set as requirement artifacts inside a single JFS change set. execute
 * takes the ImportContext from the task context and calls createRequirements, which reads every
 * data record. For each record, createRequirement builds an RDF artifact model and writes it into
 * the change set, appending the returned URL to createdArtifactUrls. Failures are gathered per
 * record number. If any record fails, the change set is rolled back and an error report is stored.
 * Otherwise it is committed, the created artifacts are linked to the target folder, and a success
 * report is built from the commit response. The uploaded data set is deleted on every exit.
 */
package com.ibm.rdm.fronting.server.rrs.importer.commands;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.icu.text.DateFormat;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.JFSChangeAPI;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeType;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.core.changeapi.ChangeSet;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.rrs.importer.IImporterHelper;
import com.ibm.rdm.fronting.server.rrs.importer.ImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CSVStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.csv.InvalidCsvException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.requirements.IAttributeDenormalizerHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.uid.IUIDService;
import com.ibm.rdm.fronting.server.services.uid.UIDService;
import com.ibm.rdm.fronting.server.services.users.IJazzUsers;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.IContainedResourcesService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

/**
 * Call execute before getImportReport, since execute is the only place that sets the report.
 */
public class RequirementCreationTask extends TransformationTaskBase {

	private static final Log log = LogFactory.getLog(RequirementCreationTask.class);
	
	public static final String STATUS_START_MESSAGE = "Requirement creation task started.";
	public static final String STATUS_DONE_MESSAGE = "Requirement creation task completed.";

	/**
	 * Static, so it counts execute calls across every instance and not per task.
	 */
	private static int COUNTER = 0;

	/**
	 * Evaluates to a relative path: "../", then the Types service name, then a trailing slash.
	 */
	protected static final String TYPES_RELATIVE_STORAGE = "../" + RRCConstants.Service.Types.getName() + "/";
	/**
	 * Holds the URLs in CSV record order, and only for records that were written.
	 * addArtifactsToFolder and createImportReport both read it after createRequirements has filled
	 * it. createImportReport numbers report entries by position in this list.
	 */
	private final List<String> createdArtifactUrls = new ArrayList<String>();
	
	/**
	 * Stays null when execute throws before a report is built.
	 */
	private ImportReport importReport;

	/**
	 * Pairs the outcome with the report, serialised as RDF/XML-ABBREV, that getImportReport hands
	 * out.
	 */
	static class ImportReport {
		final boolean success;
		final String reportLiteral;

		public ImportReport(boolean success, String reportLiteral) {
			this.success = success;
			this.reportLiteral = reportLiteral;
		}
	}
	
	public RequirementCreationTask(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context, domainService);
	}

	/**
	 * Runs no checks: required input is checked while records are processed.
	 */
	protected void validate() throws Exception {
	}

	protected void execute() throws Exception {
		
		// Counted before any work, so runs that fail are included too.
		COUNTER++;
		
		publishStatus(STATUS_START_MESSAGE, 0);
		
		// All artifact writes for this run go into this change set, so the import commits or rolls
		// back as a whole.
		ChangeSet changeSet = httpContext.getJFSServices(domainService).createChangeSet();
		ImportContext importContext = (ImportContext) context.getObject("ImportContext");
		try{
			try {
				// Each key is the 1-based number of a failing data record, so an empty map means
				// every record was written.
				Map<Integer, RRSException> recordErrorMap = createRequirements(importContext, changeSet);
				if( recordErrorMap.keySet().size() > 0 )
				{
					//rollback because there were errors creating the requirements
					String changeSetReport = httpContext.getJFSServices(domainService).rollbackChangeSet(changeSet);
					// The rollback response is parsed the same way as the commit response further
					// down.
					String changeStatus = getChangeStatus(changeSetReport);
					// A null status, meaning no status resource was found, is accepted here. Only
					// an explicit status other than rolled back raises Rollback_Failed.
					if( (changeStatus != null) && !ChangeSet.Outcome.ROLLED_BACK.getLiteral().equals(changeStatus) ) 
					{
						throw RRSException.newBadRequestException(ImportServiceMessages.Rollback_Failed);
					}
					StringBuilder reportBuffer = new StringBuilder();
					// The error report holds a createErrors section only, one entry per failing
					// record.
					makeErrorReport(recordErrorMap, reportBuffer);
					
					//now create a model that encapsulates the report and store it as the import report
					Model errorReportModel = RRMModel.initialiseRRMModel();
					// Stores the report text as an XML literal on a blank resource typed as error,
					// so callers receive it as RDF.
					errorReportModel.add(
							errorReportModel.createResource().addProperty(RDF.type,RRMType.error),
							DC.description, errorReportModel.createLiteral(reportBuffer.toString(), true));
					StringWriter stringWriter = new StringWriter();
					errorReportModel.getWriter("RDF/XML-ABBREV").write(errorReportModel, stringWriter, "RDF/XML-ABBREV");
					importReport = new ImportReport(false, stringWriter.toString());
					
					// Leaving here skips the commit; the finally block still deletes the uploaded
					// file.
					return;
				}
			} catch (InvalidCsvException ice) {
				// Turns CSV format errors that escape createRequirements into bad-request errors
				// carrying the same message.
				throw RRSException.newBadRequestException(ice.getMessage());
			}
			
			String changeSetReport = httpContext.getJFSServices(domainService).commitChangeSet(changeSet);
			String changeStatus = getChangeStatus(changeSetReport);
			// A null status fails this check as well, so it raises Commit_Failed.
			if(  ChangeSet.Outcome.COMMITTED.getLiteral().equals(changeStatus)   ) 
			{
				//add the artifacts to the folder and update their parent indexes
				int responseCode = addArtifactsToFolder(importContext);
				// Only a 200 from the folder service counts as success; any other code raises
				// Folder_Association_Failed.
				if( responseCode == 200 ) {
					//compile report and add to task
					String createImportReport = createImportReport(changeSetReport);
					Model reportModel = RRMModel.initialiseRRMModel();
					reportModel.add(
						reportModel.createResource().addProperty(RDF.type,RRMType.report),
						DC.description, reportModel.createLiteral(createImportReport, true));
					StringWriter stringWriter = new StringWriter();
					reportModel.getWriter("RDF/XML-ABBREV").write(reportModel, stringWriter, "RDF/XML-ABBREV");
					importReport = new ImportReport(true, stringWriter.toString());
					return;
				} else {
					throw RRSException.newBadRequestException(ImportServiceMessages.Folder_Association_Failed);						
				}
			} else {
				throw RRSException.newBadRequestException(ImportServiceMessages.Commit_Failed);
			}
		} finally {
			// Runs on the early return, on success and on every exception.
			removeTemporaryFiles(importContext);
		}
	}
	

	
	/**
	 * Looks up the resource mapping for the uploaded data set location and deletes that resource
	 * through JFS. Errors are only logged, so a failed delete cannot hide the import result or the
	 * exception already in flight.
	 */
	private void removeTemporaryFiles(ImportContext importContext) {
	  try {
	    IServiceInfoRegistry serviceInfoRegistry = this.httpContext
	        .getService(IServiceInfoRegistry.class);
	    IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(importContext.getImportedDataSetLocation());
	   
	    this.httpContext.getJFSServices(this.domainService).deleteResource(resourceMapping, false);	  
	  } catch (Exception e) {
	    // swallow the exception and log it
	    log.error("Error removing CSV file", e);
	  }
	}

	/**
	 * Returns the folder service's response code. The parent updates in the second loop run
	 * whatever that code is.
	 */
	private int addArtifactsToFolder( ImportContext importContext ) throws Exception {
		
		String[] folderIds = new String[ createdArtifactUrls.size() ];
		int c = 0;
		for( String artifactUrl : createdArtifactUrls){
			// Keeps only the last path segment of each artifact URL and prefixes it with
			// "../resources/". For example, a URL ending in "/_a1b2" becomes "../resources/_a1b2".
			folderIds[c] = "../resources" + "/" + artifactUrl.substring(artifactUrl.lastIndexOf('/')+1);
			c++;
		}
		
		// The project context comes from the owning-context header of the request that started the
		// task.
		ProjectContext projectContext = new ProjectContext(this.httpContext.getRequest().getFirstHeader("net.galbenia.jfs.owning-context").getValue());
		IContainedResourcesService containedResourcesService = context.getService(IContainedResourcesService.class);
		// Adds all created artifacts to the folder chosen for the import in one call.
		int responseCode = containedResourcesService.addToContainedResources(((CsvImportContext) importContext.getFormatContext()).getFolderLocationUrl(), folderIds, null, httpContext, projectContext);

		String frontingUrl = context.getService(IConfig.class).getRDMFrontSideURL();
		for( String artifactUrl : createdArtifactUrls){
			// Parent updates need the absolute front-side URL, so the same last segment is
			// appended to the configured front URL plus "/resources/".
			String resourceUrl = frontingUrl + "/resources" + "/" + artifactUrl.substring(artifactUrl.lastIndexOf('/')+1);
			BookmarkUtil.updateParent(resourceUrl, ((CsvImportContext) importContext.getFormatContext()).getFolderLocationUrl(), httpContext, projectContext);
		}
		
		return responseCode;
	}
	
	/**
	 * Parses a change-set response into a model and returns the jfs status string of the first
	 * resource that has one, or null if no resource has it. That string is compared against the
	 * ChangeSet.Outcome literals.
	 */
	private String getChangeStatus(String changeSetReport) throws SAXException {
		Model rrmModel = JFSChangeAPI.makeChangeApiModel(changeSetReport);
		Property statusProperty = rrmModel.createProperty(XmlNamespaces.Jfs.getURL() + "status");
		ResIterator resIterator = rrmModel.listResourcesWithProperty(statusProperty);
		if( resIterator.hasNext() ){
			Resource changeResource = resIterator.next();
			Statement statusStatement = changeResource.getProperty(statusProperty);
			return statusStatement.getLiteral().getString();
		}
		return null;
	}
	
	/**
	 * Produces the success report XML: one create entry per committed artifact, or an error entry
	 * when the JFS operation for that artifact was not a create.
	 */
	private String createImportReport(String changeSetReport) {
		// create a map that allows me to look up the RRS operation with the JFS resource
		Map<String, Resource> jfsUriToResourceMapping = new HashMap<String, Resource>();
		// get the service info registry
		IServiceInfoRegistry serviceInfoRegistry = this.httpContext
				.getService(IServiceInfoRegistry.class);
		Model model = JFSChangeAPI.makeChangeApiModel(changeSetReport);
		try {
			// Reading the same report into the model again adds no duplicate statements, because a
			// Jena model holds a set of triples.
			model.read(new ByteArrayInputStream(changeSetReport.getBytes(CharSet.Utf8.getJavaCanonicalForm())), "");
		} catch (UnsupportedEncodingException e) {
		}

		// Indexes each change resource by the URI of its target, so artifacts can be matched
		// through their JFS storage URL.
		ResIterator resIterator = model.listResourcesWithProperty(JFSChangeAPI.target);
		while (resIterator.hasNext()) {
			Resource resource = resIterator.next();
			String targetUri = resource.getProperty(JFSChangeAPI.target).getObject().asResource().getURI();
			jfsUriToResourceMapping.put(targetUri, resource);
		}

		Iterator<String> artifactUrls = createdArtifactUrls.iterator();
		StringBuilder errorBuffer = new StringBuilder();
		StringBuilder successBuffer = new StringBuilder();
		// Record numbers start at 1 and advance once per created artifact. Three artifacts
		// therefore give records 1, 2 and 3.
		int recordCounter = 1;
		while (artifactUrls.hasNext()) {
			String resourceId = artifactUrls.next();
			try {
				IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(resourceId);
				// remove rather than get, so each change entry is used for at most one artifact.
				Resource resource = jfsUriToResourceMapping.remove(resourceMapping.getJFSStorageAreaResourceUrl());
				String identifier = resource.getProperty(JFSChangeAPI.identifier).getObject().asLiteral().getString();
				// Only a change whose identifier equals the Create operation name counts as a
				// success; any other identifier is listed as a JFS error.
				if (JFSChangeAPI.IdentifierConstants.Create.jfsOperationName.equals(identifier)) {
					successBuffer.append("<create record=\"");
					successBuffer.append(recordCounter);
					successBuffer.append("\" uri=\"");
					successBuffer.append(resourceMapping.getRRSFrontingResourceUrl());
					successBuffer.append("\"/>\n");
				} else {
					errorBuffer.append("<error record=\"");
					errorBuffer.append(recordCounter);
					// the JFS operation for this artifact was not a create
					errorBuffer.append("\">JFS ERROR</error>\n");
				}
				recordCounter++;
			} catch (Exception e) {
				// Any failure while matching an artifact to its change aborts the whole report.
				throw new RuntimeException(e);
			}
		}
		StringBuilder reportBuilder = new StringBuilder();
		makeImportReport(reportBuilder, errorBuffer, successBuffer);
		return reportBuilder.toString();
	}
		
	
	/**
	 * Reads every remaining record from the shared CSV parser and creates one artifact per record
	 * in the change set. Returns the errors keyed by record number. A failing record does not stop
	 * the loop, so one run reports every bad record.
	 */
	private Map<Integer, RRSException> createRequirements(ImportContext importContext, ChangeSet changeSet) throws Exception {
		
		CsvImportContext csvImportContext = (CsvImportContext) importContext.getFormatContext();
		
		CSVStreamParser.Record headerRecord = csvImportContext.getHeaderRecord();
		
		// Header fields are found by their exact text. A "Type" column is required; a "Primary
		// Text" column is optional.
		CSVStreamParser.Field typeField = headerRecord.getFieldByValue( "Type" );
		CSVStreamParser.Field primaryTextField = headerRecord.getFieldByValue( "Primary Text" );
		
		if( typeField == null )
			throw RRSException.newBadRequestException("");
		
		int typeFieldIndex = headerRecord.getIndex(typeField);
		// -1 marks a missing Primary Text column. Column counters start at 0, so -1 never matches
		// a column.
		int primaryTextFieldIndex = (primaryTextField != null) ? headerRecord.getIndex(primaryTextField) : -1;
		
		Map<Integer, RRSException> recordErrorMap = new HashMap<Integer, RRSException>();
		
		int count = 0;
		
		String projectContext = httpContext.getJfsOwningContext();
		IProjectTypeSystemProvider projectTypeSystemProvider = context.getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem projectTypeSystem = projectTypeSystemProvider.getProjectTypesystem( projectContext );
		
		IJazzUsers jazzUsers = context.getService(IJazzUsers.class);
		
		// Resolved once for the whole run and shared by every record, instead of asking the type
		// system again for each record.
		Map<WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap = new HashMap<WellKnownAttributeDefinition, Resource>();
		
		Model model = RRMModel.initialiseRRMModel();
		for( WellKnownAttributeDefinition wellAttributeDefinition : WellKnownAttributeDefinition.values() ){
			Resource typeAbsoluteResource = projectTypeSystem.getWellKnownAttributeDefinition(wellAttributeDefinition, httpContext);
			Resource typeResource = makeResource(model, typeAbsoluteResource.getURI());
			wellKnownAttributeDefinitionMap.put(wellAttributeDefinition, typeResource);
		}

		// These two resources are also resolved once and passed to every createRequirement call.
		Resource dateTimeResource = projectTypeSystem.getWellKnownAttributeType(WellKnownAttributeType.DateTime, httpContext);
		Resource artifactsFormatResource = projectTypeSystem.getWellKnownAttributeType(WellKnownAttributeType.ArtifactFormats, httpContext);
		
		try {
			for (CSVStreamParser.Record record = csvImportContext.getCsvStreamParser().nextRecord(); record != null; record = csvImportContext
					.getCsvStreamParser().nextRecord()) {
				// Incremented before the record is processed, so the first data record is number 1
				// in the error map.
				count++;
				try {
					createRequirement(importContext, changeSet, record, typeFieldIndex, primaryTextFieldIndex, projectTypeSystem, wellKnownAttributeDefinitionMap,  dateTimeResource, artifactsFormatResource, jazzUsers);

				} catch (RRSException e) {
					// Expected import errors are logged at debug level only; other exceptions are
					// logged as errors and wrapped into an RRSException with the
					// Unexpected_Exception message.
					log.debug(NLS.bind(ImportServiceMessages.Unexpected_Exception, e.getMessage()), e);
					recordErrorMap.put(count, e);
				} catch (Exception e) {
					log.error(NLS.bind(ImportServiceMessages.Unexpected_Exception, e.getMessage()), e);
					recordErrorMap.put(count, new RRSException(NLS.bind(ImportServiceMessages.Unexpected_Exception, e.getMessage()), e));
				}
			}
			
		} catch (RRSException e) {
			// Only RRSExceptions from reading the stream get here, because record processing
			// errors are caught inside the loop. Reading stops. The error is stored under the last
			// record number started, 0 if none, and replaces any error already stored for that
			// number.
			recordErrorMap.put(count, e);
		}
			
		return recordErrorMap;		
	}
	
	/**
	 * Writes one error element per map entry, in the map's iteration order, with the XML-escaped
	 * localized message. A null success buffer leaves out the createSuccesses section.
	 */
	private void makeErrorReport(Map<Integer, RRSException> recordErrorMap, StringBuilder stringBuffer) {
		StringBuilder errorBuffer = new StringBuilder();
		for( Integer recordNum : recordErrorMap.keySet()){
			errorBuffer.append("<error record=\"");
			errorBuffer.append(recordNum);
			errorBuffer.append("\">\n");
			errorBuffer.append(StringEscapeUtils.escapeXml(recordErrorMap.get(recordNum).getLocalizedMessage()));
			errorBuffer.append("\n</error>\n");
		}
		makeImportReport(stringBuffer, errorBuffer, null);
	}
	
	/**
	 * Wraps the sections in an importedDataSetReport root and leaves out any section that is null
	 * or empty. With no errors and two successes, the root holds only createSuccesses; with both
	 * empty, the root is empty.
	 */
	private void makeImportReport( StringBuilder stringBuffer, StringBuilder errorBuffer, StringBuilder successBuffer ) {
		stringBuffer.append("<importedDataSetReport>\n");
		if( (errorBuffer != null) && (errorBuffer.length() > 0) ){
			stringBuffer.append("<createErrors>\n");
			stringBuffer.append(errorBuffer);
			stringBuffer.append("</createErrors>\n");
		}
		if( (successBuffer != null) && (successBuffer.length() > 0) ){
			stringBuffer.append("<createSuccesses>\n");
			stringBuffer.append(successBuffer);
			stringBuffer.append("</createSuccesses>\n");
		}
		stringBuffer.append("</importedDataSetReport>\n");		
	}
	
	
    /**
     * Builds one artifact model from a single record and writes it into the change set. The order
     * is: identifier, type, one attribute value per column, column-count checks, denormalisation,
     * and the write, which records the artifact URL. Any exception leaves the URL unrecorded and
     * propagates to createRequirements.
     */
    private void createRequirement( ImportContext importContext, ChangeSet changeSet, CSVStreamParser.Record record, int typeFieldIndex, int primaryTextFieldIndex, IProjectTypeSystem projectTypeSystem, Map<WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap, Resource dateTimeResource, Resource artifactFormatsResource, IJazzUsers jazzUsers ) throws Exception {
    	
    	CsvImportContext csvImportContext = (CsvImportContext)importContext.getFormatContext();
    	CharSet charset = CharSet.createCanonical(csvImportContext.getCharset());
        
		String uniqueRequirementID = null;
		try {
			// The identifier is taken from the UID service before the record is validated, so a
			// record that later fails still uses up a number.
			IUIDService uidService = this.context.getService(IUIDService.class);
			int incrementNextNumber = uidService.getAndIncrementNextNumber(
					RRCConstants.Service.Resources.getNamespace(), null, httpContext);
			uniqueRequirementID = String.valueOf(incrementNextNumber);
		} catch (UIDService.UIDUpdateException e) {
			throw new UnexpectedResponseException(null, e.getLocalizedMessage(), e.getUidResponse());
		}
		
		Model model = RRMModel.initialiseRRMModel();
		// Every attribute value is added to this artifact resource as a blank node carrying
		// rdf:value and hasAttrDef.
		Resource rrcSchemaResource = model.createResource("", RRMType.Artifact);
		rrcSchemaResource
			.addProperty(RRMType.hasAttrVal, 
				rrcSchemaResource.getModel()
					.createResource()
						.addProperty(RDF.value, rrcSchemaResource.getModel().createTypedLiteral(Integer.valueOf(Integer.parseInt(uniqueRequirementID)), XSDDatatype.XSDint))
						.addProperty(RRMType.hasAttrDef, wellKnownAttributeDefinitionMap.get(WellKnownAttributeDefinition.Identifier)));
			
		
		// handle type
		CSVStreamParser.Field typeField = record.getField(typeFieldIndex);
		// The type cell is trimmed and matched against type titles. An unknown title raises
		// Type_Not_Found with the untrimmed cell text.
		String typeUrl = projectTypeSystem.findObjectTypeUriByTitle(httpContext, domainService, typeField.getValue(charset).trim(), false);
		if( typeUrl == null )
			throw new InvalidCsvException(NLS.bind(ImportServiceMessages.Type_Not_Found, typeField.getValue(charset)), new IllegalStateException());
		
		Resource typeResource = makeResource(rrcSchemaResource.getModel(), typeUrl);
		rrcSchemaResource.addProperty(RRMType.ofType, typeResource);
		
		
		// collect the attribute definitions of the type to map the record values against
        
        Resource objectTypeResource = projectTypeSystem.getTypeResource(typeUrl, httpContext);
        // Collects both hasAttribute and hasSystemAttribute URIs, but only from resources that
        // have at least one hasAttribute statement. Columns whose definition is not in this list
        // are skipped.
        ResIterator attributeResIterator = objectTypeResource.getModel().listResourcesWithProperty(RRMType.hasAttribute);
        List<String> attributeDefinitions = new ArrayList<String>();
        
        while(attributeResIterator.hasNext()){
        	Resource attributeResource = attributeResIterator.next(); 
        	StmtIterator stmtIterator = attributeResource.listProperties(RRMType.hasAttribute);
        	while( stmtIterator.hasNext() ){
        		attributeDefinitions.add(stmtIterator.next().getObject().asResource().getURI());
        	}
        	stmtIterator = attributeResource.listProperties(RRMType.hasSystemAttribute);
        	while( stmtIterator.hasNext() ){
        		attributeDefinitions.add(stmtIterator.next().getObject().asResource().getURI());
        	}        	
        }
		
		// now handle values
		
		int count = 0;
		// count is the 0-based column index of the current cell and lines up with the header
		// fields.
		for (CSVStreamParser.Field field : record) {
			// Checked before the cell is handled. With a 4-column header, a fifth cell reaches
			// count 4 and raises More_Records_Than_Header.
			if( csvImportContext.getHeaderRecord().size() == count )
				throw new InvalidCsvException(ImportServiceMessages.More_Records_Than_Header, new IllegalStateException());
			
			// The Type column records the artifact format instead of a value, because the type
			// itself was handled above.
			if( count == typeFieldIndex ) {
				
				// Artifact Format, only text is permitted.
				Model objectTypeModel = projectTypeSystem.getAttributeDefinition(httpContext, typeUrl).getModel();
				ResIterator resIterator = objectTypeModel.listResourcesWithProperty(RRMType.defaultFormat);
				
				String artifactFormat = "";
				if(resIterator.hasNext()){
					Resource res = resIterator.next();
					Statement defaultFormat = res.getProperty(RRMType.defaultFormat);
					Resource defaultFormatResource = defaultFormat.getObject().asResource();
					// The format name is the URI fragment after '#'. If no default format is found
					// it stays empty, which then fails the text-only check.
					artifactFormat = defaultFormatResource.getURI().split("#")[1];
				}
				if (!("text".equals(artifactFormat.toLowerCase()))) {
					throw new InvalidCsvException(
							NLS.bind(ImportServiceMessages.Artifact_Format_Not_Permitted, artifactFormat),
							new IllegalStateException());
				}
				
				// Rebuilds the format value as the ArtifactFormats type URI, then '#', then the
				// format name, so it points into that attribute type.
				Resource artifactFormatRelativeResource = makeResource(rrcSchemaResource.getModel(),artifactFormatsResource.getURI() + "#" + artifactFormat);
				
				rrcSchemaResource
					.addProperty(RRMType.hasAttrVal, 
						rrcSchemaResource.getModel()
							.createResource()
								.addProperty(RDF.value, artifactFormatRelativeResource)
								.addProperty(RRMType.hasAttrDef, 
									wellKnownAttributeDefinitionMap.get(WellKnownAttributeDefinition.ArtifactFormat)));
			}else if( count == primaryTextFieldIndex ){
				// The cell is converted to XHTML and stored as a well-formed XML literal under the
				// PrimaryText definition.
				String rmXhtmlContent = field.getRmXhtmlValue(charset);
				rrcSchemaResource
					.addProperty(RRMType.hasAttrVal, 
						rrcSchemaResource.getModel()
							.createResource()
								.addProperty(RDF.value, rrcSchemaResource.getModel().createLiteral(rmXhtmlContent, true))
								.addProperty(RRMType.hasAttrDef, 
									wellKnownAttributeDefinitionMap.get(RRMType.WellKnownAttributeDefinition.PrimaryText)));
				
			} else {

				// Exactly one of four outcomes applies to each other column. It is unknown when
				// the header has no definition URL, ignored when the type lacks that attribute or
				// the cell is empty and optional, and a system attribute, artifact format
				// included, when import must not set it. Otherwise it yields one or more values.
				RDFNode[] value = null;
				boolean unknownAttribute = false;
				boolean systemAttribute = false;
				boolean ignoreAttribute = false;

				String attrDefUrl = csvImportContext.getHeaderRecord().getField(count).getUrl();
				if (attrDefUrl == null) {					
					unknownAttribute = true;
				} else if( ! attributeDefinitions.contains(attrDefUrl) ) {
					ignoreAttribute = true;
				} else {

					WellKnownAttributeDefinition wellKnownAttributeDefinition = projectTypeSystem
							.getWellKnownAttributeDefinition(httpContext, domainService, attrDefUrl);
					
					boolean artifactFormat = (wellKnownAttributeDefinition != null)  && WellKnownAttributeDefinition.ArtifactFormat == wellKnownAttributeDefinition;
					
					systemAttribute = projectTypeSystem.isSystemAttribute(attrDefUrl, httpContext)
							|| artifactFormat;
	
					if (!systemAttribute) {

						String wellKnownTypeUri = "";
						CSVStreamParser.Field headerField = csvImportContext.getHeaderRecord().getField(count);
						// Values are only computed when the header field carries the attribute
						// definition model.
						if (headerField.getModel() != null) {
							
							Model attributeDefinitionModel = csvImportContext.getHeaderRecord().getField(count).getModel();
							String attributeDefinitionModelUrl = csvImportContext.getHeaderRecord().getField(count).getUrl();
							IImporterHelper importerHelper = this.context.getService(IImporterHelper.class);
							
							boolean isMultiValued = importerHelper.isMultiValued(attributeDefinitionModel);
							Statement mandatoryStatement = getMandatory(attributeDefinitionModel);
							// A missing mandatory statement means the attribute is optional.
							boolean mandatory = (mandatoryStatement != null) ? mandatoryStatement.getObject().asLiteral().getBoolean() : false;
							Statement defaultValueStatement  = getDefaultValue(attributeDefinitionModel);
							
							ResIterator resIterator = attributeDefinitionModel.listResourcesWithProperty(RRMType.range);
							// Uses the first resource in the definition model that has a range.
							// Its range URI selects the attribute type model.
							Resource attributeDefinition = resIterator.next();
							String attributeDefinitionTitle = attributeDefinition.getProperty(DCTerms.title).getObject().asLiteral().getString();
							Statement range = attributeDefinition.getProperty(RRMType.range);
							Resource rangeResource = range.getResource();
							Model attributeTypeModel = projectTypeSystem.getAttributeType(httpContext, rangeResource.getURI()).getModel();
							
							WellKnownAttributeType wellKnownAttributeType = projectTypeSystem.getWellKnownAttributeType(httpContext, domainService, attributeTypeModel);
							// Well-known types always give exactly one value. Custom types may
							// give several when they are multi-valued enumerations.
							if (wellKnownAttributeType != null) {
								value = new RDFNode[1];
								value[0] = handleWellKnownAttributeType(attributeDefinitionModelUrl, attributeTypeModel, wellKnownAttributeType.getResource(), importContext, field, charset, defaultValueStatement, jazzUsers, mandatory);
							} else if (wellKnownAttributeType == null) {
								value = handleCustomAttributeType(attributeDefinitionModelUrl, attributeTypeModel, field, charset, defaultValueStatement, isMultiValued, importContext, wellKnownTypeUri, attrDefUrl, attributeDefinitionTitle, jazzUsers, mandatory);
							}
							
							// A single null value on an optional attribute means the cell was
							// empty with no default, so the column is dropped instead of failing.
							if( (value.length == 1) && (value[0] == null) && !mandatory )
								ignoreAttribute = true;
						}
					}
				}
				
				if (!systemAttribute && !unknownAttribute && !ignoreAttribute) {
					// Each value gets its own hasAttrVal node. A multi-valued enumeration cell
					// with two entries therefore adds two nodes under the same definition.
					for( RDFNode node : value ) {
						// A null here belongs to a mandatory attribute with no usable value, and
						// it rejects the record.
						if (node == null)
							throw new InvalidCsvException(ImportServiceMessages.Type_Not_Found, new IllegalStateException());
						rrcSchemaResource.addProperty(RRMType.hasAttrVal,
								rrcSchemaResource.getModel().createResource()
										.addProperty(RDF.value, node)
										.addProperty(RRMType.hasAttrDef, rrcSchemaResource.getModel().createResource(attrDefUrl)));
					}
				} 
			}
			count++;
		}
		
		// Runs after every cell is read. A 4-column header with a 3-cell record ends at count 3
		// and raises Less_Records_Than_Header.
		if( csvImportContext.getHeaderRecord().size() > count )
			throw new InvalidCsvException(ImportServiceMessages.Less_Records_Than_Header, new IllegalStateException());
		
		//denormalise the attributes as the processing model using the resource's type
		IAttributeDenormalizerHelper denormalizerHelper = httpContext.getService(IAttributeDenormalizerHelper.class);
		// Runs on the completed model before it is written, so the stored artifact holds its
		// denormalised form.
		denormalizerHelper.denormalize( httpContext, model, false );
		
		//now write the document to the servers and see what we get back
		String artifactUrl = writeRdfModel(changeSet, model, RRCConstants.Service.Resources, null, new HashMap<>());
		this.createdArtifactUrls.add(artifactUrl);
    }


	/**
	 * Uses the first resource in the attribute type model that has a valueType. If there is none,
	 * it returns a one-element array holding null, which the caller treats as an empty optional
	 * value. Without enumeration entries, the value type is handled as a well-known type. With
	 * entries, each cell value must match an entry title.
	 */
	private RDFNode[] handleCustomAttributeType(String attributeDefinitionModelUrl, Model attributeTypeModel,
											    CSVStreamParser.Field field, CharSet charset,
											    Statement defaultValueStatement, boolean isMultiValued, ImportContext importContext,
											    String wellKnownTypeUri, String attrDefUrl, String attributeDefinitionTitle, IJazzUsers jazzUsers,
											    boolean mandatory ) throws Exception {
		
		ResIterator valueTypeIterator = attributeTypeModel.listResourcesWithProperty(RRMType.valueType);
		RDFNode[] value = new RDFNode[1];
		if(valueTypeIterator.hasNext()) {
			Resource res = valueTypeIterator.next();
			Resource wellKnownType = (Resource) res.getProperty(RRMType.valueType).getObject();
			Statement enumEntries = res.getProperty(RRMType.enumEntries);
			if (enumEntries == null) {
				// Plain custom types wrap a well-known value type, so they reuse that parsing and
				// default handling.
				value[0] = handleWellKnownAttributeType(attributeDefinitionModelUrl, attributeTypeModel, wellKnownType, importContext, field, charset, defaultValueStatement, jazzUsers, mandatory);
			} else {
				Seq enumEntriesSeq = enumEntries.getSeq();
				if (enumEntriesSeq !=  null) {
					String csvValue = field.getValue(charset);
					if( csvValue.length() != 0 ){
						String[] values = null;
						if(isMultiValued) {
							// Multi-valued cells are split by parsing the cell's raw text again
							// with the import's own delimiters.
							values = getMultiValues(field.getValue(charset, false),
									(CsvImportContext) importContext.getFormatContext());
						} else {
							// search in the entries for the text of the CSV record
							values = new String[]{csvValue};
						}
						
						value = new RDFNode[values.length];
						for(int j = 0; j < values.length; j++) {
							
							RDFNode multiValue = null;
							// Jena Seq indexes start at 1. Titles are compared trimmed and
							// case-insensitively, and the loop does not stop early, so if two
							// entries match, the later one wins. A cell value " high" matches an
							// entry titled "High".
							for (int i = 1; i <= enumEntriesSeq.size(); i++) {
								Resource enumEntryResource = enumEntriesSeq.getResource(i);
								Statement prop = enumEntryResource.getProperty(DCTerms.title);
								if (prop.getLiteral().getString().trim().toLowerCase().equals(values[j].trim().toLowerCase())) {
									multiValue = prop.getSubject();
								} 
							}
							
							// Any value without a matching entry rejects the whole record, naming
							// the value and the attribute title.
							if( multiValue == null )
								throw new InvalidCsvException(NLS.bind(ImportServiceMessages.Enum_Value_Not_Found, values[j].trim(), attributeDefinitionTitle), new IllegalStateException());
							
							value[j] = multiValue;
						}							
					} else {
						// An empty enumeration cell takes the default only when the default is a
						// resource with a URI. Otherwise the one-element null array is returned.
						if( (defaultValueStatement != null ) && defaultValueStatement.getObject().asResource().getURI() != null){
							value = new RDFNode[] { defaultValueStatement.getObject().asResource() };
						}
					}
				}
			}
			if (mandatory && value == null)
				throw new InvalidCsvException(NLS.bind(ImportServiceMessages.Enum_Value_Not_Found, "", attributeDefinitionTitle), new IllegalStateException());
		}
		return value;
	}

	/**
	 * Splits one cell into its values using a new parser with the import's field and text
	 * delimiters. Each value is decoded with the import charset. With ';' as the delimiter, the
	 * cell "a;b" gives {"a", "b"}.
	 */
	private String[] getMultiValues(String cellString, CsvImportContext importContext){
		CSVStreamParser csvStreamParser = new CSVStreamParser(importContext.getCsvStreamParser().delimiter, importContext.getCsvStreamParser().textDelimiter);
		List<CSVStreamParser.Field> fields = new ArrayList<CSVStreamParser.Field>();
		csvStreamParser.readString(cellString, fields);
		String[] multiValues = new String[fields.size()];
		int i = 0;
		for(CSVStreamParser.Field field: fields){
			CharSet charSet = CharSet.createCanonical(importContext.getCharset());
			multiValues[i] = field.getValue(charSet);
			i++;
		}
		return multiValues;
	}
	
	/**
	 * Turns one cell into a single RDF node for a well-known attribute type. It returns the
	 * default when the cell is empty and a default exists. It returns null for an empty optional
	 * cell of a date, time, user, boolean, integer, float or duration type. It raises
	 * InvalidCsvException for an empty mandatory cell with no default, and for values that cannot
	 * be parsed or resolved.
	 */
	private RDFNode handleWellKnownAttributeType(String attributeDefinitionModelUrl, Model model, Resource wellKnownType, ImportContext importContext,  CSVStreamParser.Field field, CharSet charset, Statement defaultValueStatement, IJazzUsers jazzUsers, boolean mandatory ) throws Exception {
		RDFNode value = null;
		boolean isMarkup = true;
		Locale locale = importContext.getFormatContext().getLocale();
		String wellKnownTypeUri = wellKnownType.getURI();
		WellKnownAttributeType wellKnownAttributeType = WellKnownAttributeType.findWellKnownAttributeTypeByResource(wellKnownType);
		String rawValue = field.getValue(charset);
		String defaultValue = "";
		RDFNode defaultValueNode = null;
		boolean isResource = wellKnownAttributeType.isResource();
		// Three forms of default are handled. Non-resource types may use a plain literal, or a
		// resource whose rdf:value literal is rebuilt, typed when it has a datatype. Resource
		// types may use the resource's URI, or the rdf:value resource of a blank default.
		if( !isResource && ( (defaultValueStatement != null) && defaultValueStatement.getObject().isLiteral() ) ){ 
			defaultValue = defaultValueStatement.getObject().asLiteral().getString();
			if( defaultValue != null )
				defaultValueNode = defaultValueStatement.getObject().asLiteral();
		} else if( !isResource && (defaultValueStatement != null) && defaultValueStatement.getObject().isResource() ){
			Resource resource = defaultValueStatement.getObject().asResource();
			Statement valueStatement = resource.getProperty(RDF.value);
			defaultValue = valueStatement.getObject().asLiteral().getString();
			RDFDatatype rdfDataType = valueStatement.getObject().asLiteral().getDatatype();
			if( rdfDataType == null )
				defaultValueNode = model.createLiteral(defaultValue);
			else
				defaultValueNode = model.createTypedLiteral(defaultValue, rdfDataType);
		} else if( isResource && (defaultValueStatement != null) && defaultValueStatement.getObject().isResource() ){
			
			defaultValue = defaultValueStatement.getObject().asResource().getURI();
			if( defaultValue == null ) {
				Resource resource = defaultValueStatement.getObject().asResource();
				Statement valueStatement = resource.getProperty(RDF.value);
				defaultValueNode = valueStatement.getObject().asResource();
				defaultValue = valueStatement.getObject().asResource().getURI();
			}else
				defaultValueNode = defaultValueStatement.getObject().asResource();
		}
		
		// An empty cell with a default never reaches the type-specific parsing below.
		if( rawValue.equals("") && (defaultValueNode != null) )
			return defaultValueNode;
		
		if( mandatory && ("".equals(rawValue) ) )
			throw new InvalidCsvException(NLS.bind(ImportServiceMessages.No_Value_For_Mandatory_Attribute, "", attributeDefinitionModelUrl), new IllegalStateException());
		
		if (RRMType.WellKnownAttributeType.DateTime.getResource().equals(wellKnownType)) {
			if ("".equals(rawValue))
				return null;
			// Every double quote is stripped before parsing, so a quoted cell parses the same as
			// an unquoted one.
			rawValue = RequirementCreationTask.removeQuotes(rawValue);
			Date date = getDateTime(rawValue, locale);
			if(date == null)
				throw new InvalidCsvException(NLS.bind(ImportServiceMessages.Invalid_Date_Value, rawValue, ""), new IllegalStateException());
			
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));

			String formattedString = format.format(date);
			value = model.createTypedLiteral(formattedString, wellKnownTypeUri);
		} else if (RRMType.WellKnownAttributeType.Date.getResource().equals(wellKnownType)) {
			if ("".equals(rawValue))
				return null;
			rawValue = RequirementCreationTask.removeQuotes(rawValue);
			Date date = getDate(rawValue, locale);
			if(date == null)
				throw new InvalidCsvException(NLS.bind(ImportServiceMessages.Invalid_Date_Value, rawValue, ""), new IllegalStateException());			
			String formattedString = DateFormatUtil.formatWithTimezoneFromDate("yyyy-MM-dd",  date, locale);
			value = model.createTypedLiteral(formattedString, wellKnownTypeUri);
		} else if (RRMType.WellKnownAttributeType.Time.getResource().equals(wellKnownType)) {
			if ("".equals(rawValue))
				return null;
			rawValue = RequirementCreationTask.removeQuotes(rawValue);
			Date date = getTime(rawValue, locale);
			if(date == null)
				throw new InvalidCsvException(NLS.bind(ImportServiceMessages.Invalid_Date_Value, rawValue, ""), new IllegalStateException());
			String formattedString = DateFormatUtil.formatWithTimezoneFromDate("HH:mm:ss",  date, locale);
			value = model.createTypedLiteral(formattedString, wellKnownTypeUri);
		} else if (RRMType.WellKnownAttributeType.User.getResource().equals(wellKnownType)) {
			if( "".equals(rawValue))
				return null;
			// A name can match several users; the first URL returned is used.
			List<String> userUrls = jazzUsers.getJazzUsersByNameAsUrl(httpContext, domainService, rawValue);
			if (userUrls.size() > 0) {
				value = model.createResource(userUrls.get(0));
			} else {
				throw new InvalidCsvException(NLS.bind(ImportServiceMessages.User_Not_Found, rawValue, ""), new IllegalStateException());
			}
		} else if( RRMType.WellKnownAttributeType.Boolean.getResource().equals(wellKnownType) ){
			// Lowercased so that values such as "TRUE" become the lexical form "true". An empty
			// cell gives no value, as for the other types.
			if ("".equals(rawValue))
				return null;
			// Lowercased so that values such as "TRUE" become the lexical form "true".
			if( rawValue != null )
				rawValue = rawValue.toLowerCase();
			value = model.createTypedLiteral(rawValue,wellKnownTypeUri);
		} else {
			
			// Only integer, float and duration cells treat empty as no value. Other types fall
			// through with an empty lexical form, so an empty String cell still yields a value.
			if( "".equals(rawValue) && ( RRMType.WellKnownAttributeType.Integer.getResource().equals(wellKnownType)
					|| RRMType.WellKnownAttributeType.Float.getResource().equals(wellKnownType)
					|| RRMType.WellKnownAttributeType.Duration.getResource().equals(wellKnownType)) ) {
				return null;
			}
			
			isMarkup = RRMType.WellKnownAttributeType.String.getResource().equals(wellKnownType);
			// Strings become a literal built from the Java string. Every other type keeps the cell
			// text as the lexical form under the type URI, without being checked here.
			value = isMarkup ? model.createTypedLiteral(rawValue) : model.createTypedLiteral(rawValue, wellKnownTypeUri);
		}
		
		return value;
	}
	
    /**
     * Removes every double-quote character, not just surrounding ones. The input "\"12:00\""
     * becomes 12:00, and null is returned unchanged.
     */
    public static String removeQuotes(String str) {
        if (str == null)
            return str;
        if (str.contains("\""))
            return str.replaceAll("\"", "");
        return str;
    }
	/**
	 * Returns the defaultValue statement of the first resource that has one, or null when the
	 * definition has no default.
	 */
	private Statement getDefaultValue(Model attributeDefinition) {
		ResIterator resIterator = attributeDefinition.listResourcesWithProperty(RRMType.defaultValue);
		if(resIterator.hasNext()){
			Resource resource = resIterator.next();
			return resource.getProperty(RRMType.defaultValue);
			
		}
		return null;
	}

	/**
	 * Returns the mandatory statement of the first resource that has one, or null, which callers
	 * treat as optional.
	 */
	private Statement getMandatory(Model attributeDefinition) {
		ResIterator resIterator = attributeDefinition.listResourcesWithProperty(RRMType.mandatory);
		if(resIterator.hasNext()){
			Resource resource = resIterator.next();
			return resource.getProperty(RRMType.mandatory);
		}
		return null;
	}
	
	private Resource makeResource(Model model, String url)
	{		
		return model.createResource(url);
	}

	public QueryResults getQueryResults(String queryStr) throws IOException {
		return QueryServiceUtil.querySparql(queryStr, httpContext, true);
	}

	/**
	 * Tried in listed order by getUTCDate and getStandardDate; the first pattern that parses the
	 * text wins.
	 */
	public static final String[] DATE_FORMATS = {		
		"yyyy-MM-dd'T'HH:mm:ssZ",		//ISO8601
		"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",	//ISO8601
		"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",	//ISO8601
		"yyyy-MM-dd'T'HH:mm:ssZ",		//ISO8601
		"yyyy-MM-dd'T'HH:mm:ss'Z'",		//ISO8601
		"EEE, dd MMM yyyy HH:mm:ss z",	//RFC1123
		"EEEE, dd-MMM-yy HH:mm:ss z",	//RFC1036
		"MMM dd, yyyy hh:mm:ss aa zzz",	//US locale
		"yyyy-MM-dd'T'HH:mm:ss",		//ISO8601 (without the zone)
		"EEE MMM d HH:mm:ss yyyy",		//ASCII C
		"yyyy-MM-dd",					//ISO 8601 (only the date)
		"hh:mm:ss aa zzz",				//12-hour time with zone
	    "HH:mm:ss"						//24-hour time
	};	
	
	
	/**
	 * Index 0 is left at 0, which is DateFormat.FULL in ICU. The locale-based loops therefore try
	 * FULL, LONG, MEDIUM and SHORT in that order.
	 */
	public static final int[] FormatStyles = new int[4];
	static {
		FormatStyles[1] = DateFormat.LONG;
		FormatStyles[2] = DateFormat.MEDIUM;
		FormatStyles[3] = DateFormat.SHORT;
	}
	
	/**
	 * Tries the fixed patterns in GMT first. It then tries all 16 locale date-style and time-style
	 * pairs and returns the first parse that succeeds, or null if none does.
	 */
	private Date getDateTime( String dateString, Locale locale ){
		
		Date parseDate = getUTCDate( dateString );
		if( parseDate != null )
			return parseDate;
		
		for( int dateStyle: FormatStyles)
		 for( int timeStyle: FormatStyles) {
		 	DateFormat dateFormat = DateFormat.getDateTimeInstance( dateStyle, timeStyle, locale );
		 	try {
		 		return dateFormat.parse(dateString);
		 	} catch (ParseException e) {}
		}
		
		return null;
	}
	
	/**
	 * Tries the fixed patterns in the default time zone, then the four locale date styles, and
	 * returns null if nothing parses.
	 */
	private Date getDate( String dateString, Locale locale ){
		
		Date parseDate = getStandardDate( dateString, locale );
		if( parseDate != null )
			return parseDate;
		
		for( int dateStyle: FormatStyles) {
		 	DateFormat dateFormat = DateFormat.getDateInstance( dateStyle, locale );
		 	try {
		 		return dateFormat.parse(dateString);
		 	} catch (ParseException e) {}
		}
		
		return null;	
	}
	
	/**
	 * Same order as getDate, with locale time styles. The cell "14:30:00" fails every earlier
	 * fixed pattern and matches "HH:mm:ss".
	 */
	private Date getTime( String dateString, Locale locale ){
		
		Date parseDate = getStandardDate( dateString, locale );
		if( parseDate != null )
			return parseDate;
		
		for( int timeStyle: FormatStyles) {
		 	DateFormat dateFormat = DateFormat.getTimeInstance( timeStyle, locale );
		 	try {
		 		return dateFormat.parse(dateString);
		 	} catch (ParseException e) {}
		}
		
		return null;	
	}
	
	/**
	 * Each pattern is parsed strictly and in GMT. Any exception only moves on to the next pattern.
	 */
	private Date getUTCDate( String dateString ) {
		for( String dateFormat : DATE_FORMATS ){
			try{
				SimpleDateFormat format = new SimpleDateFormat( dateFormat );
				format.setLenient(false);
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				return format.parse(dateString);
			}catch(Exception e){}
		}		
		return null;
	}
	
	/**
	 * Same as getUTCDate but without setting GMT, so zone-less text is read in the default time
	 * zone.
	 */
	private Date getStandardDate( String dateString, Locale locale ) {
		for( String dateFormat : DATE_FORMATS ){
			try{
				SimpleDateFormat format = new SimpleDateFormat( dateFormat );
				format.setLenient(false);
				return format.parse(dateString);
			}catch(Exception e){}
		}		
		return null;
	}

	/**
	 * Returns null until execute has stored a report.
	 */
	public ImportReport getImportReport(){
		return this.importReport;
	}

}

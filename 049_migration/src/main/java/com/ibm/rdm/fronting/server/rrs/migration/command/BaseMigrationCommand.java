package com.ibm.rdm.fronting.server.rrs.migration.command;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.config.namespace.NamespaceUtil;
import com.ibm.rdm.fronting.server.core.importapi.ImportAPIHeader;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.JFSServices;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.rrs.migration.Messages;
import com.ibm.rdm.fronting.server.rrs.migration.MigrationError;
import com.ibm.rdm.fronting.server.rrs.migration.ResourceDelta;
import com.ibm.rdm.fronting.server.rrs.publish.internal.LegacyPublishService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configure.internal.ConfigureServiceInternal;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.eclipse.osgi.util.NLS;

/**
 * Abstract base for migration commands. execute() is final and fixes the order:
 * initialiseMigration, preMigration, doMigration, postMigration, then concludeMigration, which
 * runs whether or not an earlier step fails.
 */
public abstract class BaseMigrationCommand extends RRSHttpCommandBase {


	/**
	 * Holds one resource being migrated: its content bytes, its describe entries, the changes
	 * recorded against it and an RDF delta model rooted at a blank resource.
	 */
	public static class MigrationResource {
		
		public enum Action {
			NONE,
			UPDATE,
			DELETE,
			MOVE,
			DEFERRED_DELETE
		}
		
		public enum Change {
			UPDATED_JAZZ_CONTEXT_ROOT,
			UPDATED_RDM_CONTEXT_ROOT,
			RELATIVIZED_ABSOLUTE_URI,
			UPDATED_HOST_SEGMENT_IN_URI
		}
		
		public final RRCConstants.Service service;
		public final String resourceUri;
		public final String resourceId;
		public final String resourceHistoryUri;
		public final String revision;
		
		public byte[] bytes;
		
		public final Map<String, DescribeEntry> describedMap;
		
		private List<String> changes = new ArrayList<String>();
		private String validationErrorMessage;
		private boolean lastResortTransformerUsed = false;
		private boolean transformSuccess = true;
		private Object replacementObject = null;
		private long replacementObjectSize = -1L;
		private Action action = Action.NONE;
		private IProjectTypeSystem projectTypeSystem;
		private Resource rootResource;
		private Resource thisResource;
		
		/**
		 * resourceUri must be non-null. resourceId is the text after the last '/', so "a/b/42"
		 * gives "42" and a URI ending in '/' gives an empty id.
		 */
		public MigrationResource(RRCConstants.Service service, String resourceUri, String resourceHistoryUri, String revision, InputStream bytes, Map<String, com.ibm.rdm.fronting.server.common.query.DescribeEntry> describedMap) {
			this.service = service;
			this.resourceUri = resourceUri;
			this.resourceHistoryUri = resourceHistoryUri;
			this.revision = revision;
			// A null describedMap becomes an empty map, so later lookups and clearData never
			// dereference null.
			this.describedMap = describedMap != null? describedMap : new HashMap<String, DescribeEntry>();
			this.resourceId = resourceUri.substring(resourceUri.lastIndexOf('/') + 1);
			
			// An IOException while reading the stream is swallowed and leaves bytes null, so
			// callers must handle null bytes even when a stream was passed in.
			if (bytes != null)
			try {
				this.bytes = StreamUtil.toBytes(bytes);
			} catch (IOException ex) {
			}
			
			resetDeltaModel();
		}
		
		/**
		 * Clears the delta model to the state it was in when this object was first constructed
		 */
		public void resetDeltaModel() {
			// Each reset builds a new model, so Resource references from before the reset point
			// into a model that is no longer used.
			Model historyModel = ResourceDelta.initialiseModel();
			rootResource = historyModel.createResource();
			thisResource = historyModel.createResource(resourceHistoryUri);
		}
		
		public Model getDeltaModel() {
			// This adds the describe properties each time it is called, so a second call adds the
			// same statements again.
			addDescribeToResourceDelta();
			return rootResource.getModel();
		}
		
		/**
		 * Adds the Dublin Core properties stored in describedMap to the delta model,
		 * provided the delta model already holds statements
		 */
		public void addDescribeToResourceDelta() {
			// Describe properties are added only when the model already holds a delta, so a
			// resource with no recorded change yields an empty model.
			if (rootResource.getModel().listStatements().hasNext()) {
				Resource resource = rootResource.getModel().getResource(resourceHistoryUri);
				if (resource == null) {
					resource = rootResource;
				}
				// Only the names format, creator, created, modified, contributor and identifier
				// are mapped to Dublin Core terms; any other entry is skipped.
				for (String k : describedMap.keySet()) {
					DescribeEntry entry = describedMap.get(k);
					Property property = null;
					if ("format".equals(entry.getName())) {
						property = DCTerms.format;
					} else if ("creator".equals(entry.getName())) {
						property = DCTerms.creator;
					} else if ("created".equals(entry.getName())) {
						property = DCTerms.created;
					} else if ("modified".equals(entry.getName())) {
						property = DCTerms.modified;
					} else if ("contributor".equals(entry.getName())) {
						property = DCTerms.contributor;
					} else if ("identifier".equals(entry.getName())) {
						property = DCTerms.identifier;
					}
					if (property != null) {
						resource.addProperty(property, rootResource.getModel().createLiteral(entry.getValue()));
					}
				}
			}
		}
		
		/**
		 * Adds a delta to the root resource
		 * 
		 * @param property The property to be added as a delta to the resource
		 */
		private void addDelta(Property property) {
			// This links the blank root to this resource's history URI through the mapped
			// property, so the root lists which resources changed.
			rootResource.addProperty(property, rootResource.getModel().createResource(resourceHistoryUri));
		}
		
		/**
		 * Add a delta that can be attributed to this resource
		 * @param property
		 */
		public void addThisDelta(Property property) {
			addThisDelta(property, resourceHistoryUri);
		}
		
		/**
		 * Adds a delta that can be attributed to this resource. If the delta is to a new resource then this method must also be called to add
		 * the new resource as a delta in the model root resource
		 * 
		 * @param property The property to be added as a delta to the resource
		 * @param url The url of the new resource
		 */
		public void addThisDelta(Property property, String url) {
			addThisDelta(property, url, true);
		}
		
		/**
		 * Adds a delta that can be attributed to this resource. If the delta is to a new resource then this method must also be called to add
		 * the new resource as a delta in the model root resource
		 * 
		 * @param property The property to be added as a delta to the resource
		 * @param value The value that belongs to the property being added
		 * @param isResource A boolean which indicates whether the value is to be treated as a resource, set to true if it is a resource, false otherwise
		 */
		public void addThisDelta(Property property, String value, boolean isResource) {
			// When the property has a root-level mapping, the root is also linked to this
			// resource, so a delta is not recorded without its entry on the root.
			Property mappedProperty = ResourceDelta.getPropertyForRoot(property);
			if (mappedProperty != null) {
				addDelta(mappedProperty);
			}
			thisResource.addProperty(property, isResource ? rootResource.getModel().createResource(value) : rootResource.getModel().createLiteral(value));
		}
		
		/**
		 * Add any error message which occurred in the RMT to the resource delta
		 * @param errorMessage
		 */
		public void addErrorMessage(String errorMessage) {
			// The literal is created with the boolean flag set, so the message is stored as a
			// literal rather than as a resource.
			thisResource.addProperty(MigrationError.errorMessage, rootResource.getModel().createLiteral(errorMessage, true));
		}
		
		public String getResourceContext() {
			if (describedMap.get("resourceContext") != null) {
				return describedMap.get("resourceContext").getValue();
			}
			return null;
		}
		
		public byte[] asBytes(){
			return bytes;
		}
		
		public void setValidationErrorMessage(String msg) {
			this.validationErrorMessage = msg;
		}
		
		public String getValidationErrorMessage() {
			return this.validationErrorMessage;
		}
		
		public void setLastResortTransformerUsed() {
			this.lastResortTransformerUsed = true;
		}
		
		public boolean getLastResortTransformerUsed() {
			return this.lastResortTransformerUsed;
		}
		
		public void setTransformSuccess(boolean transformSuccess) {
			this.transformSuccess = transformSuccess;
		}
		
		public boolean getTransformSuccess() {
			return this.transformSuccess;
		}
		
		public boolean isValidated() {
			// A resource is valid exactly when no validation error message has been set.
			return validationErrorMessage == null ? true : false;
		}
		
		/**
		 * Recording any change also sets the action to UPDATE, replacing whatever action was set
		 * before, such as DELETE.
		 */
		public void addChange(String change) {
			//implicit flip to update action
			action = Action.UPDATE;
			changes.add(change);
		}
		
		public void addChange(Change change) {
			//implicit flip to update action
			action = Action.UPDATE;
			changes.add(change.name());
		}
		
		public List<String> getChanges() {
			return this.changes;
		}
		
		public void setReplacementObject(Object obj) {
			replacementObject = obj;
		}
		
		public void setReplacementObject(Object obj, long size) {
			replacementObject = obj;
			replacementObjectSize = size;
		}
		
		public Object getReplacementObject() {
			return replacementObject;
		}
		
		public void setAction(Action action) {
			this.action = action;
		}
		
		public Action getAction() {
			return this.action;
		}
		
		/**
		 * Only an InputStream replacement produces an entity. The length is -1 unless a size was
		 * given, which means an unknown length. Any other replacement type gives null.
		 */
		public HttpEntity makeEntity() {
			if (replacementObject instanceof InputStream)
				return new InputStreamEntity((InputStream)replacementObject, replacementObjectSize);
			
			return null;
		}
		
		public void setProjectTypeSystem(IProjectTypeSystem pts) {
			projectTypeSystem = pts;
		}
		
		public IProjectTypeSystem getProjectTypeSystem() {
			return projectTypeSystem;
		}
		
		public DescribeEntry getDescribeEntry(String name) {
			return describedMap.get(name);
		}
		
		public void addDescribeEntry(DescribeEntry.BINDING_TYPE bindingType, String namespace, String name, String value, String datatype) {
			DescribeEntry describeEntry = new DescribeEntry();
			describeEntry.setBindingType(bindingType);
			describeEntry.setNamespace(namespace);
			describeEntry.setName(name);
			describeEntry.setValue(value);
			describeEntry.setDatatype(datatype);
			describedMap.put(name, describeEntry);
		}
		
		/**
		 * After this call the delta model resources are null, so getDeltaModel and the addDelta
		 * methods fail until resetDeltaModel is called again.
		 */
		public void clearData() {
			setReplacementObject(null);
			bytes = null;
			rootResource = null;
			thisResource = null;
			describedMap.clear();
			validationErrorMessage = null;
		}
	}
	
	private static final Log log = LogFactory.getLog(BaseMigrationCommand.class);
	
	private Writer logWriter;	
	/**
	 * SimpleDateFormat is not thread-safe, so every use below locks on this instance.
	 */
	private final SimpleDateFormat rfc822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	
	protected ByteArrayOutputStream outputStream;
	protected int progress = 0;

	protected final String uniqueMigrationId;
	protected final byte[] FILE_COPY_BUFFER = new byte[8096];
	protected final List<FileItem> fileItems = new ArrayList<FileItem>();

	protected final IIndexingHelper indexingHelper;

	protected final long rdmToJtsClockOffset;

	public BaseMigrationCommand(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService domainService) {
		super(httpContext, domainService);

		// The id is based on the current time in milliseconds, so two commands created in the same
		// millisecond get the same id.
		this.uniqueMigrationId = "migration-" + System.currentTimeMillis();
		
		this.indexingHelper = httpContext.getService(IIndexingHelper.class);
		
		//Calculate the difference between the RDM and JTS clocks
		IConfig config = httpContext.getService(IConfig.class);
		try {
			URL rdmURL = new URL(config.getRDMFrontSideURL());
			URL jtsURL = new URL(config.getJFSServerURL());

			// When both URLs name the same host the clocks are taken to be shared and no offset is
			// measured.
			if (rdmURL.getHost().equals(jtsURL.getHost())) {
				rdmToJtsClockOffset = 0;
			}
			else {
				long jtsTime = indexingHelper.getJtsIndexingSystemTime(this.httpContext);
				long rdmTime = System.currentTimeMillis();
				// The offset is kept only when the RDM clock is behind JTS. For example, rdm 1000
				// and jts 1500 give -500, while rdm 1500 and jts 1000 give 0.
				long diff = rdmTime - jtsTime;
				//Only a negative clock difference is applied
				rdmToJtsClockOffset = diff < 0 ? diff : 0;
			}
		}
		catch (Exception e) {
			// Any failure while reading the configuration or querying the JTS time stops
			// construction of the command.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Writes a message to the migration log
	 * @param msg
	 */
	protected void logMessage(String msg) {
		try {
			// logWriter is only set in execute(), so calling this before execute() throws a
			// NullPointerException.
			logWriter.write(msg);
			logWriter.flush();
		}
		catch (IOException e) {
			log.error(Messages.BaseMigrationCommand_0, e);
		}
	}

	/**
	 * Providing the RDM and JTS clocks are out of sync, this will return an adjusted current time string
	 * @return An adjusted date/time string
	 */
	protected String getAdjustedCurrentDataTimeString() {
		synchronized(rfc822DateFormat) {
			try {
				// Adding the negative-or-zero offset never moves the time ahead of the current RDM
				// time.
				long currentTime = System.currentTimeMillis() + rdmToJtsClockOffset;
				return rfc822DateFormat.format(new Date(currentTime));
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Provides progress and status to the browser.
	 * 
	 * @param message
	 * @param percentageComplete
	 */
	@Override
	protected void publishStatus(String message, int percentageComplete) {
		publishStatus(message, percentageComplete, null);
	}

	/**
	 * Provides progress and status to the browser.
	 * 
	 * @param message Status Message
	 * @param percentageComplete Percentage done - int between 0 and 100
	 * @param model The model represents the data that has changed since the last time progress was published,
	 * if no data has changed, send null
	 */
	protected void publishStatus(String message, int percentageComplete, Model model) {
		// The existing modified and created headers are removed before the new ones are added, so
		// each request carries a single adjusted value and not a value from an earlier status
		// call.
		JFSServices jfsServices = (JFSServices)httpContext.getJFSServices(domainService);
		
		String adjustedCurrentTimeString = getAdjustedCurrentDataTimeString();
		
		//Ensure that the modified time is correctly adjusted so that RRS/RDM time is not ahead of the JTS time
		jfsServices.getRequest().removeHeaders(ImportAPIHeader.X_JAZZ_MODIFIED.getHeaderName());
		jfsServices.getRequest().addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_MODIFIED.getHeaderName(), adjustedCurrentTimeString));
		//Ensure that the created time is correctly adjusted so that RRS/RDM time is not ahead of the JTS time
		jfsServices.getRequest().removeHeaders(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName());
		jfsServices.getRequest().addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName(), adjustedCurrentTimeString));

		super.publishStatus(message, percentageComplete, jfsServices, model);
	}

	
	@Override
	final protected void execute() throws Exception {
		// A new log buffer is created for each run. logMessage writes into it through logWriter.
		this.outputStream = new ByteArrayOutputStream();		
		logWriter = new PrintWriter(outputStream);
		
		initialiseMigration();
		
		try {
			publishStatus(Messages.BaseMigrationCommand_1, progress);
			
			//Give a progress update and run any pre-migration commands
			publishStatus(Messages.BaseMigrationCommand_2, progress);
			preMigration();
			
			//Give a progress update and run the migration commands
			publishStatus(Messages.BaseMigrationCommand_3, progress);
			doMigration();

			//Give a progress update and run the post-migration commands
			publishStatus(Messages.BaseMigrationCommand_4, progress);
			postMigration();

			//Migration completed successfully
			logWriter.flush();
			//Put this in the response status so it can be processed by the server
			setResponse(200, new byte[0], HttpContentTypes.TextPlain.getMimeType());
		}
		catch (Exception e) {
			//Ensure that the web UI knows that this job is complete (most likely an error occurred)
			publishStatus(Messages.BaseMigrationCommand_5, 100);
			
			// Subclasses see the failure before it is rethrown. A failure thrown from
			// executionException replaces the original one.
			executionException(e);
			
			// The original exception is rethrown after the 100% status is published, and
			// concludeMigration still runs in the finally block.
			throw e;
		}
		finally {
			concludeMigration();
		}
	}

	/**
	 * Respond to any initialisation that needs to be done before the migration command is run.
	 */
	public abstract void initialiseMigration() throws Exception;

	/**
	 * Respond to any actions that need to be taken after the migration process has completed
	 */
	public abstract void concludeMigration() throws Exception;

	/**
	 * Override if you need to know about exceptions executing the migration
	 * @throws exception
	 */
	public void executionException(Exception exception) throws Exception {
		
	}


	/**
	 * Override this to respond to any pre-migration actions
	 */
	public abstract void preMigration() throws Exception;
	
	
	/**
	 * Run the migration procedure
	 */
	public abstract void doMigration() throws Exception;
	
	
	/**
	 * Override this to respond to any post-migration actions
	 */
	public abstract void postMigration() throws Exception;
	
	/**
	 * Outputs a stack trace to the provided writer
	 * @param exception
	 * @param httpContext
	 * @param writer
	 * @param stream
	 * @throws Exception
	 */
	protected void outputError(Exception exception, IInternalHttpServiceExecutionContext httpContext, Writer writer, ByteArrayOutputStream stream) throws Exception {
		// Only file, line, class and method of each frame are written, so the exception message
		// does not appear in the response. The response status is 200 even for an error.
		exception.printStackTrace();
		StackTraceElement[] steArray = exception.getStackTrace();
		for(StackTraceElement ste : steArray)
			writer.write(ste.getFileName()+":"+ste.getLineNumber()+" - "+ste.getClassName()+" "+ste.getMethodName()+"\n");
		
		writer.flush();
		setResponse(200, stream.toByteArray(), HttpContentTypes.TextPlain.getMimeType());
	}


	/**
	 * Call this to add any File Items which need to be processed
	 * @param fileItemList The list of file items
	 */
	public void addFileItems(List<FileItem> fileItemList) {
		// Items are appended and never deduplicated, so passing the same list twice processes its
		// items twice.
		this.fileItems.addAll(fileItemList);
	}
	
	/**
	 * Runs the RDM repository configuration steps through ConfigureServiceInternal:
	 * * Upload the process templates
	 * * Run namespace configuration
	 * * Create all indexes
	 */
	public class RepositoryConfigurationService extends ConfigureServiceInternal {
		
		public void uploadProcessTemplates() throws Exception {
			super.uploadProcessTemplates(httpContext);
		}
		
		/**
		 * Rebuilds the indexes
		 * 
		 * @param httpContext
		 * @throws Exception
		 */
		public void repositoryIndex(IInternalHttpServiceExecutionContext httpContext) throws Exception {
			// Index failures are logged and then rethrown unchecked, which stops repositoryInit.
			try {
				publishStatus(Messages.BaseMigrationCommand_6, progress);
				rebuildIndexes(httpContext);
				
				StringBuilder strBuilder = new StringBuilder();
				strBuilder.append(Messages.BaseMigrationCommand_7);
				strBuilder.append("\n"); //$NON-NLS-1$
				
				logMessage(strBuilder.toString());
			}
			catch (Exception e) {
				logMessage(NLS.bind(Messages.BaseMigrationCommand_8, new String[] { e.getMessage() }));
				log.error(e);
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * Assigns the pre-auth license, retrying up to three times
		 * 
		 * @throws Exception
		 */
		public void assignLicenseToFunctionalUser() throws Exception {
			// Makes at most three attempts with 15 seconds between them, so a full failure takes
			// about 30 seconds before the last exception is rethrown.
			int tries = 3;
			while (tries > 0) {
				try {
					checkAssignPreAuthLicense(httpContext, false);
					// no exception - stop trying
					tries = 0;
				} catch(Exception ex) {
					logger.error(ex.getMessage());
					// retry a few times
					tries--;
					if (tries > 0) {
						Thread.sleep(15000);
					} else {
						// give up
						throw ex;
					}
				}
			}			
		}
		
		/**
		 * Processes the repository update
		 * 
		 * @param httpContext
		 * @throws Exception
		 */
		public void repositoryUpdate(IInternalHttpServiceExecutionContext httpContext) throws Exception {
			try {
				publishStatus(Messages.BaseMigrationCommand_9, progress);

				configure(httpContext, false, true, null);
				
				StringBuilder strBuilder = new StringBuilder();
				strBuilder.append(Messages.BaseMigrationCommand_10);
				strBuilder.append("\n"); //$NON-NLS-1$
				
				logMessage(strBuilder.toString());
			}
			catch (Exception e) {
				logMessage(NLS.bind(Messages.BaseMigrationCommand_11, new String[] { e.getMessage() }));
				log.error(e);
				throw new RuntimeException(e);
			}
		}
		
		
		/**
		 * Upload templates, initialise the namespace and rebuild the indexes.
		 * A failed template upload is logged and does not stop the remaining steps.
		 * @throws Exception If the repository cannot be initialised
		 */
		public void repositoryInit(IInternalHttpServiceExecutionContext httpContext) throws Exception {
			// A template upload failure is only logged. Namespace and index failures are rethrown.
			try {
				publishStatus(Messages.BaseMigrationCommand_12, progress);
				uploadProcessTemplates(httpContext);
				
				StringBuilder strBuilder = new StringBuilder();
				strBuilder.append(Messages.BaseMigrationCommand_13);
				strBuilder.append("\n"); //$NON-NLS-1$
				
				logMessage(strBuilder.toString());
			}
			catch (Exception e) {
				logMessage(NLS.bind(Messages.BaseMigrationCommand_14, new String[] { e.getMessage() }));
				log.error(e);
			}
			
			try {
				publishStatus(Messages.BaseMigrationCommand_15, progress);
				
				NamespaceUtil.run(httpContext, false);			
				
				StringBuilder strBuilder = new StringBuilder();
				strBuilder.append(Messages.BaseMigrationCommand_16);
				strBuilder.append("\n"); //$NON-NLS-1$
				
				logMessage(strBuilder.toString());
			}
			catch (Exception e) {
				logMessage(NLS.bind(Messages.BaseMigrationCommand_17, new String[] { e.getMessage() }));
				log.error(e);
				throw new RuntimeException(e);
			}
			
			repositoryIndex(httpContext);
		}
	}

	
	/**
	 * Wraps LegacyPublishService so publish initialisation reports through the enclosing command's
	 * status and log.
	 */
	public class PublishConfigurationService extends LegacyPublishService {
		
		public PublishConfigurationService(IInternalDomainService internalDomainService) {
			super(internalDomainService);
		}

		public void publishInit(IInternalHttpServiceExecutionContext httpContext) throws Exception {
			// Failures are logged and swallowed, so callers continue even when publish
			// initialisation fails.
			try {
				publishStatus(Messages.BaseMigrationCommand_18, progress);
				doInitialize(httpContext);
				
				StringBuilder strBuilder = new StringBuilder();
				strBuilder.append(Messages.BaseMigrationCommand_19);
				strBuilder.append("\n"); //$NON-NLS-1$
				
				logMessage(strBuilder.toString());
			}
			catch (Exception e) {
				logMessage(NLS.bind(Messages.BaseMigrationCommand_20, new String[] { e.getMessage() }));
				log.error(e);
			}			
		}
	}
	
}

/*
 * Migrates the stored resources of a repository from one release to the next, one storage area at
 * a time. preMigration comes first: it fixes the source and target base URIs, builds the delegate,
 * derives the context-root strings and runs the repository configuration steps.
 * initialiseMigration must also run before any outcome is recorded, since outcomes are written
 * under the directory it creates. doMigration then fetches each resource's history entries, parses
 * them as RDF or XML, lets the delegate choose update, delete or no change, and rewrites source
 * base URIs to target ones. Errors, anomalies, deletions and updates collect in shared lists,
 * which concludeMigration packs into a jar, and postMigration records the target release.
 */
package com.ibm.rdm.fronting.server.rrs.migration.command;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.bootstrap.RRSAppInitializer;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.rrs.migration.IMigrationHelper;
import com.ibm.rdm.fronting.server.rrs.migration.IMigrationResourceProvider;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand.MigrationResource.Action;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.BaseMigrationDelegate;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.services.configurations.IConfigurationsServiceHelper;
import com.ibm.rdm.fronting.server.services.migration.JRSFeedEntry;
import com.ibm.rdm.fronting.server.services.requirements.internal.RRMModelUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.IConfig.ReleaseInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;

/**
 * Base class for RRS milestone migration commands. Provides a mechanism for migrating a data model via a delegate
 * class.
 * <p>
 * A migration delegate must be provided; it decides for each migrated resource whether it is updated, deleted or
 * left unchanged.
 * </p>
 *
 */
@SuppressWarnings("hiding")
public abstract class BaseRRSMilestoneMigrationCommand extends BaseMigrationCommand {
	/**
	 * Outcome categories kept in error and anomaly records; concludeMigration writes their name()
	 * as the value of the manifest's "Error" or "Anomaly" attribute.
	 */
	public enum MigrationError {
		/** Resource will not respond to request */
		Inaccessible,
		/** Media type is not RDF+XML and not a known exception */
		Non_Rdf_Resource_In_Rdf_Storage_Area,
		/** Media type is not XML and not a known exception */
		Non_Xml_Resource_In_Xml_Storage_Area,
		/** Entity not found */
		Not_Found,
		/** Processing error occurred */
		Unknown,
		/** Update failed */
		Update,
		/** Migration failed validation */
		Validation
	}

	private static final Log log = LogFactory.getLog(BaseRRSMilestoneMigrationCommand.class);
	
	/**
	 * Key looked up in the request parameter map by preMigration; when present, its first value
	 * replaces the configured JFS server URL as the source repository base.
	 */
	private static final String SOURCE_REPOSITORY_URI_PARAM_NAME = "sourceRepositoryBaseUri";
	
	/**
	 * Key looked up by preMigration; when present, its first value replaces the configured
	 * front-side URL as the source fronting base.
	 */
	private static final String SOURCE_FRONTING_URI_PARAM_NAME = "sourceFrontingBaseUri";
	
	/**
	 * Set by preMigration from the execution context, so it is null until that method has run.
	 */
	protected IServiceInfoRegistry serviceInfoRegistry;
	
	protected IJFSServices jfsServices;

	/**
	 * Set by preMigration; handleUpdate writes every changed resource back through it, so updates
	 * fail before preMigration has run.
	 */
	protected IMigrationHelper migrationHelper;

	/** Source release */
	private final ReleaseInfo fromRelease;
	/** Target release */
	private final ReleaseInfo toRelease;

	protected String sourceRepositoryBaseContextRootRegex;

	/**
	 * Built like the source value from the target repository URL; fixUrls puts it wherever the
	 * source value is found.
	 */
	protected String targetRepositoryBaseContextRootRegex;

	/** Base of source RepositoryURI to migrate */
	protected String sourceRepositoryBaseUri = null;

	/** Base of target RepositoryURI to migrate to */
	protected String targetRepositoryBaseUri = null;

	/** Base of source Fronting URI to migrate */
	protected String sourceFrontingBaseUri = null;

	/** Base of target Fronting URI to migrate to */
	protected String targetFrontingBaseUri = null;
	
	/**
	 * One factory is shared by every handleXmlContext call. If a setFeature call throws, the later
	 * calls in the same try are skipped and only a warning is logged, but XInclude is still turned
	 * off after the catch.
	 */
	private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
	static {
		// Do not resolve external entities or DTDs in migrated content
		try {
			DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
			DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DOCUMENT_BUILDER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			log.warn(e);
		}
		DOCUMENT_BUILDER_FACTORY.setXIncludeAware(false);
	}
	
	/**
	 * preMigration calls repositoryInit and then repositoryUpdate on it, in that order, before any
	 * resource is migrated.
	 */
	private final RepositoryConfigurationService repositoryConfigurationService = new RepositoryConfigurationService();
	
	/** Flag to set debug output */
	private boolean debug = false;

	/**
	 * Record of one resource outcome; addToManifest and addToMigrationArchive read its service,
	 * resourceUri and resourceId to name manifest sections and jar entries.
	 */
	static class MigrationRecord {
		final MigrationResource migrationResource;
		public MigrationRecord(MigrationResource migrationResource) {
			this.migrationResource = migrationResource;
		}
	}

	/**
	 * Adds the category and the message text; the text goes into the "errors" jar entry for errors
	 * and is always empty for anomalies.
	 */
	static class MigrationErrorRecord extends MigrationRecord {
		final MigrationError migrationError;
		final String errorMessage;

		public MigrationErrorRecord(MigrationResource migrationResource, MigrationError migrationError, String errorMessage) {
			super(migrationResource);
			this.migrationError = migrationError;
			this.errorMessage = errorMessage;
		}
	}

	/**
	 * Per-run directory named after uniqueMigrationId, created by initialiseMigration; it holds
	 * copies of resources in one subdirectory per service name, and writeToDataDir dereferences it
	 * without a check.
	 */
	private File archiveDataDir;

	/**
	 * The four outcome lists fill during doMigration and are read by concludeMigration. Errors,
	 * anomalies and deletions get manifest sections and archived files, while updates are only
	 * counted in the final summary.
	 */
	private final List<MigrationErrorRecord> migrationErrors = new ArrayList<MigrationErrorRecord>();
	private final List<MigrationRecord> resourceUpdates = new ArrayList<MigrationRecord>();
	private final List<MigrationRecord> resourceDeletions = new ArrayList<MigrationRecord>();
	private final List<MigrationErrorRecord> resourceAnomalies = new ArrayList<MigrationErrorRecord>();

	/** Service areas that contain RDF content */
	public static final List<Service> RDF_STORAGE_AREAS;
	static {
		// processHistory sends resources of these areas to handleRdfContent; Bookmarks is listed
		// here but is still allowed a non-RDF format there.
		Service[] storageAreas = new Service[] {
				Service.Resources,
				Service.Types,Service.Tags,
				Service.Baselines,
				Service.Folders,
				Service.Bookmarks,
				Service.Links,
				Service.Templates,
				Service.Views,
				Service.History,
				};
		// Arrays.asList gives a fixed-size view of the array, and the unmodifiable wrapper also
		// blocks element replacement.
		List<Service> rdfStorageAreas = Arrays.asList(storageAreas);
		RDF_STORAGE_AREAS = Collections.unmodifiableList(rdfStorageAreas);
	}

	/** Service areas that contain non XML content */
	protected static final List<Service> BINARY_STORAGE_AREAS;
	static {
		// Resources in these areas are fetched and their stream is closed, but nothing is parsed
		// or recorded for them.
		List<Service> binaryStorageAreas = new ArrayList<Service>();
		binaryStorageAreas.add(Service.Images);
		binaryStorageAreas.add(Service.BinaryResources);
		binaryStorageAreas.add(Service.WrappedResources);

		BINARY_STORAGE_AREAS = Collections.unmodifiableList(binaryStorageAreas);
	}

	/** Service areas that (can) contain non XML content */
	protected static final List<Service> NON_XML_STORAGE_AREAS;
	static {
		// Treated exactly like the binary areas in processHistory; any area that is in none of the
		// three lists goes to handleXmlContext.
		List<Service> binaryStorageAreas = new ArrayList<Service>();
		binaryStorageAreas.add(Service.ProjectTemplates);
		NON_XML_STORAGE_AREAS = Collections.unmodifiableList(binaryStorageAreas);
	}

	/**
	 * Sum of the per-area counts added up by getServiceAreasToProcess. It is the denominator of
	 * doMigration's progress and the first figure in the summary. It is only ever added to, so a
	 * second call of getServiceAreasToProcess counts every area again.
	 */
	private int totalResourceCount = 0;

	/**
	 * Constructor
	 *
	 * @param fromRelease The source release
	 * @param toRelease The target release
	 */
	protected BaseRRSMilestoneMigrationCommand(ReleaseInfo fromRelease, ReleaseInfo toRelease, IInternalHttpServiceExecutionContext context, IInternalDomainService domainService){
		// toRelease is later stored as the repository version by postMigration; both release names
		// go into the archive manifest's main attributes.
		super(context, domainService);
		this.fromRelease = fromRelease;
		this.toRelease = toRelease;
	}

	/**
	 * Delegate for migrating models
	 */
	public abstract BaseMigrationDelegate getDelegate();
	
	/**
	 * Creates the delegate for migrating models
	 */
	public abstract void makeDelegate() throws Exception;

	/**
	 * Provider giving the migration access to the source repository
	 */
	protected abstract IMigrationResourceProvider getResourceProvider();

	public abstract Map<String, String> getProjectAreaMap();

	/**
	 * Maps resource progress into the range from the starting progress up to 90. With
	 * progressAtStart 5 (the value preMigration leaves) the span is 85. With totalResourceCount
	 * 200, after 50 resources d is 0.25, floor(21.25) is 21 and progress is 26.
	 */
	public final void doMigration() throws Exception {
		BaseMigrationDelegate migrationDelegate = getDelegate();
		IMigrationResourceProvider resourceProvider = getResourceProvider();
		// This call must come before the loop, because it also fills totalResourceCount, which the
		// progress fraction divides by.
		List<Object[]> serviceAreasToProcess = getServiceAreasToProcess();
		int tcount = 0;
		int acount = 0;
		int progressAtStart = progress;
		final int maxProgressForMigration = 90 - progressAtStart;
		for (Object[] service : serviceAreasToProcess) {
			/*
			 * Iterate over resources in storage area
			 */
			List<String> resourceUris = getResourceProvider().getResourceUrisForService((Service) service[0]);
			int rcount = 0;
			acount++;
			for (String resourceUri : resourceUris) {
				try {
					/*
					 * Processing specific resource - GET and handle
					 */
					processHistory(migrationDelegate, resourceProvider, (Service) service[0], resourceUri);
					rcount++;
					tcount++;
					double d = tcount / (double) totalResourceCount;
					progress = progressAtStart + (int) Math.floor(d * maxProgressForMigration);
					// The status reads, for example, "Processed 3 of 40 resources in Types storage
					// area (2 of 5)", using this area's running count and its planned count.
					String[] values = new String[] { Integer.toString(rcount), service[1].toString(),
							((Service) service[0]).getDisplayName(), Integer.toString(acount), Integer.toString(serviceAreasToProcess.size()) };
					publishStatus(NLS.bind("Processed {0} of {1} resources in {2} storage area ({3} of {4})", values), progress);
				} catch (Exception e) {
					log.error(e);
					// Any exception from a single resource ends the whole migration. Resources not
					// yet reached in this area and in later areas are left unprocessed, and the
					// error is logged and passed on to the caller.
					throw e;
				}
			}
		}
	}

	/**
	 * @return the storage areas to migrate, each paired with its resource count.
	 */
	protected List<Object[]> getServiceAreasToProcess() throws Exception {
		// Each element pairs the Service at index 0 with its Integer resource count at index 1;
		// doMigration relies on this layout when it casts and prints them.
		List<Object[]> serviceAreasToProcess = new ArrayList<Object[]>();
		List<Service> excludedStoargeAreas = getExcludedStorageAreas();
		List<Service> services = getServicesToProcess();
		for (Iterator<Service> iterator = services.iterator(); iterator.hasNext();) {
			Service service = iterator.next();
			Service service1 = Service.Types;
			
			// Null services, for example from a service name with no matching literal, are dropped
			// here rather than in getServicesToProcess.
			if (null == service)
				continue;
			
			if (excludedStoargeAreas.contains(service))
				continue;
			
			// Each included area's count is both stored with the area and added to the running
			// total used for progress.
			int resourceCount = getResourceProvider().getResourceCountForService(service);
			serviceAreasToProcess.add(new Object[] { service, Integer.valueOf(resourceCount) });

			totalResourceCount += resourceCount;
		}
		
		return serviceAreasToProcess;
	}

	/**
	 * @return a list of the service areas of all registered services backed by JFS storage.
	 * 
	 */
	protected List<Service> getServicesToProcess() throws Exception {
		// Follows the order of the registry's listing; a Service is added once for each JFS-backed
		// info that maps to it, and nothing here removes repeats.
		List<Service> services = new ArrayList<Service>();

		// lookup the registered service infos
		IServiceInfoRegistry serviceInfoReg = context.getService(IServiceInfoRegistry.class);

		// for each service info, find the storage area (for those backed by JFS) and add to the list of services to be
		// migrated
		for (ServiceInfo serviceInfo : serviceInfoReg.listRegisteredServiceInfos()) {
			if (serviceInfo.isBackedByJfsStorage()) {
				// forLiteral's result is added unchecked; null values are filtered out later by
				// getServiceAreasToProcess.
				Service service = RRCConstants.Service.forLiteral(serviceInfo.getServiceName());
				services.add(service);
			}
		}
		
		return services;
	}

	protected void processHistory(BaseMigrationDelegate migrationDelegate, IMigrationResourceProvider resourceProvider, Service service,
			String resourceUri) throws Exception {
		IConfig configServices = httpContext.getService(IConfig.class);

		ArrayList<JRSFeedEntry> entries = resourceProvider.getHistory(resourceUri);
		// Removes from the front until one entry is left, so only the last entry in feed order is
		// migrated; an empty history is left as is, and then nothing is processed for this
		// resource.
		if(!isProcessHistory()){
			//if not configured only migrate latest
			for(int numEntries = entries.size(); numEntries > 1;numEntries = entries.size()){
				//remove first
				entries.remove(0);
			}
		}

		/*
		 * Iterate over versions and migrate each of them
		 */
		for(JRSFeedEntry entry: entries){
			String resourceHistoryUri = configServices.getJFSServerURL().replace("/jazz", "").replace("/jts", "")
					+ entry.getSelf();

			// The same resource provider serves both the history feed and each version's content.
			HttpResponse httpResponse = resourceProvider.getResource(resourceHistoryUri);
			InputStream resourceStream = httpResponse.getEntity().getContent();

			try{
				if (null == resourceStream) {
					/*
					 * Report Not Found
					 */
					MigrationResource migrationResource = new MigrationResource(service, resourceUri, resourceHistoryUri, null,
							resourceStream, null);
					// A version with no content stream gets a Not_Found error with an empty
					// message, and the loop goes on to the next entry.
					resourceError(migrationResource, MigrationError.Not_Found, "");
				} else {
					/*
					 * Process it
					 */
					Map<String, DescribeEntry> describedMap;
					/*
					 * Map describe
					 */
					describedMap = resourceProvider.getResourceDescribeMap(resourceUri);
					// get the revision part from the historyUri
					String[] historyUriSegments = resourceHistoryUri.split("\\?");
					// Takes the text after the first "?" and removes "revision=", so
					// "...?revision=7" gives "7". A URL with no "?" throws here, outside the inner
					// try, and the exception ends the whole migration.
					String revision = historyUriSegments[1].replace("revision=", "");
					// The describe map belongs to resourceUri, not to the version URL, so every
					// version of a resource shares the same format and metadata.
					MigrationResource migrationResource = new MigrationResource(service, resourceUri, resourceHistoryUri,
							revision, resourceStream, describedMap);

					try {
						// The storage area alone chooses the handler; the content type is checked
						// later, inside each handler.
						if (RDF_STORAGE_AREAS.contains(service)) {
							handleRdfContent(migrationDelegate, migrationResource,
									httpContext.getProjectTypeSystem(migrationResource.getResourceContext()));
						} else if (NON_XML_STORAGE_AREAS.contains(service) || BINARY_STORAGE_AREAS.contains(service)) {
							// non XML and binary content is left untouched
						} else {
							handleXmlContext(migrationDelegate, migrationResource);
						}

					} catch (Exception e) {
						// Any handler exception becomes an Unknown error carrying the stack trace
						// text, and processing continues with the next version.
						resourceError(migrationResource, MigrationError.Unknown, e);
					}
				}
			}finally{
				// The stream is closed for every version, whether the handlers finished, recorded
				// an error or threw.
				if (null != resourceStream)
					resourceStream.close();
			}
		}
	}

	/**
	 * Hook run when a resource needs no write; it does nothing here, and subclasses may override
	 * it.
	 */
	protected void handleNonUpdate(MigrationResource migrationResources) throws Exception {
	}

	/**
	 * Finds the resource's JFS storage URL through the registry mapping of resourceUri and writes
	 * the new content together with the describe map. Only status 200 counts as success; any other
	 * status becomes an Update error holding the status code and the response body.
	 */
	protected void handleUpdate(MigrationResource migrationResource, String updatedString) throws Exception {
		IServiceInfoRegistry serviceInfoReg = httpContext.getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceInfoReg.getResourceMapping(migrationResource.resourceUri);
		String jfsStorageUrl = resourceMapping.getJFSStorageAreaResourceUrl();
		HttpResponse updateResponse = migrationHelper.updateResource(httpContext, migrationResource.describedMap, jfsStorageUrl,
				updatedString);

		if (200 != updateResponse.getStatusLine().getStatusCode()) {
			// The response body is decoded with the platform's default charset.
			String errorMessage = new String(StreamUtil.toBytes(updateResponse.getEntity().getContent()));
			resourceError(migrationResource, MigrationError.Update, NLS.bind("Failed to update HTTP response==({0})\n{1}", new String[] {
					Integer.toString(updateResponse.getStatusLine().getStatusCode()), errorMessage }));
		} else
			resourceUpdate(migrationResource);
	}

	/**
	 * Deletes the storage copy at the mapped JFS URL with "*" as the second argument. Status 200
	 * records a deletion, which also copies the content to the data directory; any other status
	 * records an Update error.
	 */
	protected void handleDelete(MigrationResource migrationResource) throws Exception {
		IHttpClientWrapperService httpClientWrapperService = httpContext
				.getService(IHttpClientWrapperService.class);
		IServiceInfoRegistry serviceInfoReg = httpContext.getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceInfoReg.getResourceMapping(migrationResource.resourceUri);
		String jfsStorageUrl = resourceMapping.getJFSStorageAreaResourceUrl();
		HttpResponse updateResponse = httpClientWrapperService.deleteResource(jfsStorageUrl, "*", httpContext.getRequest());

		if (200 != updateResponse.getStatusLine().getStatusCode())
			resourceError(migrationResource, MigrationError.Update, NLS.bind("Failed to delete HTTP response==({0})",
					new String[] { Integer.toString(updateResponse.getStatusLine().getStatusCode()) }));
		else
			resourceDelete(migrationResource);
	}

	/**
	 * Keeps the describe map's "format" value up to the first ";", so "application/rdf+xml;
	 * charset=UTF-8" gives "application/rdf+xml". A missing "format" entry throws before the try
	 * below, so processHistory records it as Unknown.
	 */
	private void handleRdfContent(BaseMigrationDelegate migrationDelegate, MigrationResource migrationResource, IProjectTypeSystem projectTypeSystem)
			throws Exception {
		String format = migrationResource.describedMap.get("format").getValue().split(";")[0];

		if (debug) {
			log.info("******** unchanged");
			log.info(new String(migrationResource.asBytes(), CharSet.Utf8.getJavaCanonicalForm()));
		}

		boolean notRdfContentType = !format.equals(HttpContentTypes.RdfXml.getMimeType())
				&& !format.equals(HttpContentTypes.RRCReview.getMimeType());

		// A non-RDF format is recorded as an anomaly and skipped, except in Bookmarks, where the
		// content is still parsed as RDF.
		if (notRdfContentType && Service.Bookmarks != migrationResource.service) {
			resourceAnomaly(migrationResource, MigrationError.Non_Rdf_Resource_In_Rdf_Storage_Area);
			return;
		}

		Model resourceModel = RRMModel.initialiseRRMModel();
		try {
			// resourceUri is the base for resolving relative URIs in the content, not the version
			// URL.
			resourceModel.read(new ByteArrayInputStream(migrationResource.asBytes()),
					migrationResource.resourceUri, "RDF/XML-ABBREV");

			// Views must also serialize back without errors; if writing to a throwaway stream
			// fails, the view is deleted and the delegate never sees it.
			if (Service.Views == migrationResource.service) {
				try {
					resourceModel.getWriter("RDF/XML-ABBREV").write(resourceModel,
															new ByteArrayOutputStream(),
															"RDF/XML-ABBREV");
				} catch (Exception e) {
					handleDelete(migrationResource);
					return;
				}
			}

			// The delegate from getDelegate(), not the migrationDelegate parameter, inspects the
			// model; afterwards the resource's validation state, action, changes and replacement
			// are read.
			getDelegate().handleModel(resourceModel, migrationResource, projectTypeSystem);

			// A validation failure takes precedence over whatever action the delegate chose.
			if (!migrationResource.isValidated()) {
				resourceError(migrationResource, MigrationError.Validation, migrationResource.getValidationErrorMessage());
			} else if (Action.NONE == migrationResource.getAction()) {
				// With no action and equal source and target bases there is nothing to rewrite;
				// otherwise the model is serialized with relative URIs and fixUrls writes it if it
				// finds any source base.
				if (Objects.equals(sourceFrontingBaseUri, targetFrontingBaseUri) && Objects.equals(sourceRepositoryBaseUri, targetRepositoryBaseUri)) {
					logMessage(NLS.bind("No changes to {0}\n", new String[] { migrationResource.resourceUri }));
					handleNonUpdate(migrationResource);
				} else {
					byte[] resourceModelBytes = RRMModelUtil.convertModelURIsToRelative_OLD(migrationResource.resourceUri, migrationResource.resourceId, resourceModel);
					String resourceModelString = new String(resourceModelBytes, CharSet.Utf8.getJavaCanonicalForm());
					if (!fixUrls(migrationResource, resourceModelString)) {
						logMessage(NLS.bind("No changes to {0}\n", new String[] { migrationResource.resourceUri }));
						handleNonUpdate(migrationResource);
					}
				}
			} else if (Action.DELETE != migrationResource.getAction()) {
				// Any action other than NONE or DELETE writes the model, using the delegate's
				// replacement model when one was set.
				Model updatedModel = migrationResource.getReplacementObject() == null ? resourceModel : (Model) migrationResource.getReplacementObject();
				for (String change : migrationResource.getChanges()) {
					logMessage(change + "\n");
					log.info(change);
				}

				if (debug) {
					log.info("******** before relativising");
					updatedModel.getWriter("RDF/XML-ABBREV").write(updatedModel, System.out, "RDF/XML-ABBREV");
				}

				// fixUrls returns true only after it has already written the rewritten text, so
				// handleUpdate runs here only when no source base was found.
				byte[] adaptedModelBytes = RRMModelUtil.convertModelURIsToRelative(migrationResource.resourceUri, migrationResource.resourceId, updatedModel);
				String adaptedModelString = new String(adaptedModelBytes, CharSet.Utf8.getJavaCanonicalForm());

				if (debug) {
					log.info("******** after relativising");
					log.info(adaptedModelString);
				}

				if (!fixUrls(migrationResource, adaptedModelString)) {
					handleUpdate(migrationResource, adaptedModelString);
				}

			} else
				handleDelete(migrationResource);

		} catch (UnexpectedResponseException e) {
			// Failures from parsing, the delegate, handleUpdate or handleDelete are recorded here,
			// as Inaccessible for UnexpectedResponseException and Unknown for anything else, so
			// they do not reach processHistory.
			resourceError(migrationResource, MigrationError.Inaccessible, e);
			log.error(e);
		} catch (Exception e) {
			resourceError(migrationResource, MigrationError.Unknown, e);
			log.error(e);
		}
	}

	/**
	 * Areas returned here are skipped during planning, so they add nothing to the total and are
	 * never fetched.
	 */
	protected abstract List<Service> getExcludedStorageAreas();

	/**
	 * True migrates every history entry of a resource; false migrates only the last one.
	 */
	protected abstract boolean isProcessHistory();
	
	/**
	 * The format check is a substring test on the full value, so "text/xml; charset=UTF-8" and
	 * "application/rdf+xml" both pass. Parse errors are not caught here, so processHistory records
	 * them as Unknown.
	 */
	private void handleXmlContext(BaseMigrationDelegate migrationDelegate, MigrationResource migrationResource) throws Exception {
		String format = migrationResource.describedMap.get("format").getValue();
		if (!format.contains("xml")) {
			resourceAnomaly(migrationResource, MigrationError.Non_Xml_Resource_In_Xml_Storage_Area);
			return;
		}

		if (debug)
			log.info(new String(migrationResource.asBytes(),CharSet.Utf8.getJavaCanonicalForm()));

		// A new builder is made from the shared factory on each call.
		DocumentBuilder documentBuilder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
		Document document = documentBuilder.parse(new ByteArrayInputStream(migrationResource.asBytes()));
		getDelegate().handleDocument(document, migrationResource);

		// Unlike the RDF path, only UPDATE writes here; every action other than UPDATE and DELETE
		// falls through to the URL check in the last branch.
		if (!migrationResource.isValidated()) {
			resourceError(migrationResource, MigrationError.Validation, migrationResource.getValidationErrorMessage());
		}else if (Action.UPDATE == migrationResource.getAction()) {
			Document updatedDocument = migrationResource.getReplacementObject() == null ? document
					: (Document) migrationResource.getReplacementObject();

			String updatedResource = domToString(updatedDocument);
			if (debug)
				log.info(updatedResource);
			if (!fixUrls(migrationResource, updatedResource)) {
				handleUpdate(migrationResource, updatedResource);
			}
		} else if (Action.DELETE == migrationResource.getAction())
			handleDelete(migrationResource);
		else{
			// If both base pairs are equal nothing is written. Otherwise the unchanged document is
			// serialized, and fixUrls writes it only if it finds a source base.
			if (Objects.equals(sourceFrontingBaseUri, targetFrontingBaseUri) && Objects.equals(sourceRepositoryBaseUri, targetRepositoryBaseUri))
				handleNonUpdate(migrationResource);
			else{
				String updatedResource = domToString(document);
				if (!fixUrls(migrationResource, updatedResource)) {
					handleNonUpdate(migrationResource);
				}
			}
		}
	}

	private boolean fixUrls(MigrationResource migrationResource, String resourcecontent) throws Exception {
		boolean altered = false;
		if (resourcecontent.contains(sourceFrontingBaseUri) || resourcecontent.contains(sourceRepositoryBaseUri)) {
			resourcecontent = resourcecontent.replace(sourceFrontingBaseUri, targetFrontingBaseUri).replace(sourceRepositoryBaseUri,
					targetRepositoryBaseUri);
			altered = true;
		}
		if (resourcecontent.contains(sourceRepositoryBaseContextRootRegex)) {
			resourcecontent = resourcecontent.replace(sourceRepositoryBaseContextRootRegex, targetRepositoryBaseContextRootRegex);
			altered = true;
		}
		if (altered) {
			handleUpdate(migrationResource, resourcecontent);
			return true;
		}
		return false;
	}

	/**
	 * Serializes the DOM with a default identity Transformer from a new factory on each call,
	 * returning the text written to a StringWriter.
	 */
	public static String domToString(Document document) throws Exception {
		Source source = new DOMSource(document);
		StringWriter stringWriter = new StringWriter();

		Result result = new StreamResult(stringWriter);
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		transformer.transform(source, result);
		return stringWriter.toString();
	}

	/**
	 * Set up the source and target base URIs, the delegate and the repository configuration
	 */
	public void preMigration() throws Exception {
		//source from request parameters, falling back to the configured URLs; target from the configuration
		IConfig configServices = httpContext.getService(IConfig.class);
		
		// The request parameters sit under this key as a map of String arrays; only the first
		// value of each array is used.
		Map httpRequestParams = (Map) httpContext.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
		String[] sourceRepoParam = (String[]) httpRequestParams.get(SOURCE_REPOSITORY_URI_PARAM_NAME);
		String[] sourceFrontingParam = (String[]) httpRequestParams.get(SOURCE_FRONTING_URI_PARAM_NAME);
		String sourceRepo = sourceRepoParam == null ? configServices.getJFSServerURL() : sourceRepoParam[0];
		String sourceFronting = sourceFrontingParam == null ? configServices.getRDMFrontSideURL() : sourceFrontingParam[0];
		
		setSourceRepositoryBaseUri(sourceRepo);
		// The targets always come from the configuration, so without the request parameters source
		// equals target and the no-change paths skip URL rewriting.
		setTargetRepositoryBaseUri(configServices.getJFSServerURL());
		setSourceFrontingBaseUri(sourceFronting);
		setTargetFrontingBaseUri(configServices.getRDMFrontSideURL());
		
		// The delegate is made after the four base URIs are set, so it can read them through the
		// getters.
		makeDelegate();

		try {
			URL sourceRepositoryBaseUrl = new URL(sourceRepositoryBaseUri);
			URL targetRepositoryBaseUrl = new URL(targetRepositoryBaseUri);
			sourceRepositoryBaseContextRootRegex = ".." + sourceRepositoryBaseUrl.getFile();
			targetRepositoryBaseContextRootRegex = ".." + targetRepositoryBaseUrl.getFile();
		} catch (MalformedURLException e) {
			// A malformed base URL ends preMigration before the registries are looked up and
			// before the repository configuration steps run.
			throw new RuntimeException(e);
		}
		
		serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
		jfsServices = httpContext.getJFSServices(domainService);
		migrationHelper = httpContext.getService(IMigrationHelper.class);

		/*
		 * Report migration start
		 */
		progress = 1;
		// Progress moves from 1 to 2 to 5 around the two repository steps, and doMigration starts
		// its range from 5.
		repositoryConfigurationService.repositoryInit(httpContext);
		progress = 2;
		repositoryConfigurationService.repositoryUpdate(httpContext);
		progress = 5;
	}

	/**
	 * Record successful migration to the new release
	 */
	public void postMigration() throws Exception {

		// Stores toRelease as the repository version through the context-level configurations
		// helper.
		IConfigurationsServiceHelper configurationsServiceHelper = context
				.getService(IConfigurationsServiceHelper.class);
		configurationsServiceHelper.setRepositoryVersion(httpContext, domainService, toRelease);
	}

	/**
	 * Hook with no checks by default; subclasses may override it.
	 */
	protected void validate() throws Exception {
	}

	/**
	 * The four setters only assign; preMigration overwrites all four base URIs when it runs.
	 */
	public void setSourceRepositoryBaseUri(String sourceRepositoryBaseUri) {
		this.sourceRepositoryBaseUri = sourceRepositoryBaseUri;
	}

	public String getSourceRepositoryBaseUri() {
		return sourceRepositoryBaseUri;
	}

	public void setTargetRepositoryBaseUri(String targetRepositoryBaseUri) {
		this.targetRepositoryBaseUri = targetRepositoryBaseUri;
	}

	public String getTargetRepositoryBaseUri() {
		return targetRepositoryBaseUri;
	}

	public void setTargetFrontingBaseUri(String targetFrontingBaseUri) {
		this.targetFrontingBaseUri = targetFrontingBaseUri;
	}

	public String getTargetFrontingBaseUri() {
		return targetFrontingBaseUri;
	}

	public void setSourceFrontingBaseUri(String sourceFrontingBaseUri) {
		this.sourceFrontingBaseUri = sourceFrontingBaseUri;
	}

	public String getSourceFrontingBaseUri() {
		return sourceFrontingBaseUri;
	}

	/**
	 * Call back for when a datastore is not available for fetching source, processing or updating resources.
	 *
	 * @param migrationResource
	 * @param migrationError
	 * @param e
	 */
	protected void resourceError(MigrationResource migrationResource, MigrationError migrationError, Exception e) {
		// The full stack trace text becomes the error message, so it appears in the archive's
		// "errors" entry.
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		e.printStackTrace(printWriter);
		resourceError(migrationResource, migrationError, stringWriter.toString());
	}

	/**
	 * The finally block adds the record even if writing the copy throws, for example when
	 * archiveDataDir has not been set.
	 */
	protected void resourceError(MigrationResource migrationResource, MigrationError migrationError, String errorMessage) {
		try {
			writeToDataDir(migrationResource);
		} finally {
			/*
			 * Add an entry to the migration data archive
			 */
			MigrationErrorRecord migrationErrorRecord = new MigrationErrorRecord(migrationResource, migrationError, errorMessage);
			migrationErrors.add(migrationErrorRecord);
		}
	}

	/**
	 * Anomalies always carry an empty message and, like errors, are copied to the data directory
	 * first.
	 */
	protected void resourceAnomaly(MigrationResource migrationResource, MigrationError migrationError) {
		try {
			writeToDataDir(migrationResource);
		} finally {
			/*
			 * Add an entry to the migration data archive
			 */
			MigrationErrorRecord migrationErrorRecord = new MigrationErrorRecord(migrationResource, migrationError, "");
			resourceAnomalies.add(migrationErrorRecord);
		}
	}

	/**
	 * Updated resources are not copied to disk; they only add to the update count in the summary.
	 */
	protected void resourceUpdate(MigrationResource migrationResource) {
		/*
		 * Add an entry to the migration data archive
		 */
		MigrationRecord deleteRecord = new MigrationRecord(migrationResource);
		resourceUpdates.add(deleteRecord);
	}

	/**
	 * The pre-deletion content is copied to the data directory, so the archive keeps what was
	 * removed.
	 */
	protected void resourceDelete(MigrationResource migrationResource) {
		try {
			writeToDataDir(migrationResource);
		} finally {
			/*
			 * Add an entry to the migration data archive
			 */
			MigrationRecord deleteRecord = new MigrationRecord(migrationResource);
			resourceDeletions.add(deleteRecord);
		}
	}

	/**
	 * Writes to archiveDataDir/<service name>/<resourceId>, creating only the service directory
	 * level. Write failures are ignored, and later versions of the same resource overwrite the
	 * same file.
	 */
	private final void writeToDataDir(MigrationResource migrationResource) {
		File serviceDir = new File(archiveDataDir.getAbsoluteFile() + File.separator + migrationResource.service.name());
		if(!serviceDir.exists()){
			serviceDir.mkdir();
		}
		File resourceFile = new File(serviceDir.getAbsoluteFile() + File.separator + migrationResource.resourceId);
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(resourceFile);
			fileOutputStream.write(migrationResource.asBytes());
			fileOutputStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * mkdir fails if the directory already exists or its parent is missing, so each run needs a
	 * new uniqueMigrationId.
	 */
	public void initialiseMigration() {
		File applicationDataDir = RRSAppInitializer.getAppStaticContextInfo().getAppDataDir();
		archiveDataDir = new File(applicationDataDir.getAbsoluteFile() + File.separator + uniqueMigrationId);
		boolean mkdir = archiveDataDir.mkdir();
		if (!mkdir)
			throw new RuntimeException("Failed to create migration data directory.");
	}

	/**
	 * Builds <config dir>/migration/<uniqueMigrationId>.jar. Manifest sections are keyed
	 * "<service>/<last URI segment>". Deletions are added first, then anomalies, then errors, so a
	 * later record for the same key replaces the earlier attributes, and an Error replaces a
	 * Deleted.
	 */
	public void concludeMigration() {
		publishStatus("Generating migration archive.", 99);
		File configDir = RRSAppInitializer.getAppStaticContextInfo().getAppConfigDir();
		File migrationDir = new File(configDir.getAbsolutePath() + File.separator + "migration");
		if(!migrationDir.exists()){
			boolean mkdir = migrationDir.mkdir();
			if(!mkdir )
				throw new RuntimeException(NLS.bind("Failed to create directory {0}", new String[] {migrationDir.getAbsolutePath()}));
		}

		File dataDirectoryArchive = new File(migrationDir + File.separator + uniqueMigrationId +".jar");
		try {
			// createNewFile's result is ignored, and the FileOutputStream truncates any existing
			// file.
			dataDirectoryArchive.createNewFile();
			FileOutputStream fileOutputStream = new FileOutputStream(dataDirectoryArchive);
			/*
			 * Write out resourceStates recorded during migration.
			 */
			Manifest archiveManifest = new Manifest();
			Attributes manifestAttributes = archiveManifest.getMainAttributes();
			manifestAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
			manifestAttributes.putValue("X-from-release", fromRelease.name());
			manifestAttributes.putValue("X-to-release", toRelease.name());

			// Each error appends "\r\nResource: <uri>\r\nMessage: <message>\r\n"; the message is
			// encoded as UTF-8 and the URI with the default charset.
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			for (MigrationRecord migrationRecord : resourceDeletions) {
				Attributes attributes = new Attributes();
				attributes.putValue("Deleted", "true");
				addToManifest(migrationRecord, archiveManifest, attributes);
			}

			for (MigrationErrorRecord migrationRecord : resourceAnomalies) {
				Attributes attributes = new Attributes();
				attributes.putValue("Anomaly", migrationRecord.migrationError.name());
				addToManifest(migrationRecord, archiveManifest, attributes);
			}

			for (MigrationErrorRecord migrationErrorRecord : migrationErrors) {
				Attributes attributes = new Attributes();
				attributes.putValue("Error", migrationErrorRecord.migrationError.name());
				addToManifest(migrationErrorRecord, archiveManifest, attributes);
				byteArrayOutputStream.write("\r\nResource: ".getBytes());
				byteArrayOutputStream.write(migrationErrorRecord.migrationResource.resourceUri.getBytes());
				byteArrayOutputStream.write("\r\nMessage: ".getBytes());
				byteArrayOutputStream.write(migrationErrorRecord.errorMessage.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
				byteArrayOutputStream.write("\r\n".getBytes());
			}

			// JarOutputStream writes the manifest when it is created, so the sections added above
			// must be complete before this line.
			JarOutputStream archiveOutputStream = new JarOutputStream(fileOutputStream, archiveManifest);
			// The "errors" entry is written only when at least one error was recorded.
			if (0 < migrationErrors.size()) {
				addStreamToJar(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()), "errors", archiveOutputStream);
				archiveManifest.getEntries().put("errors", new Attributes());
			}
			byteArrayOutputStream.close();

			/*
			 * Add the stored resource files to the archive
			 */

			for (MigrationErrorRecord migrationErrorRecord : migrationErrors) {
				// Each record adds its stored copy under "<service>/<resourceId>", in the order
				// errors, deletions, anomalies.
				addToMigrationArchive(migrationErrorRecord, archiveOutputStream);
			}

			for (MigrationRecord migrationRecord : resourceDeletions) {
				addToMigrationArchive(migrationRecord, archiveOutputStream);
			}

			for (MigrationErrorRecord migrationRecord : resourceAnomalies) {
				addToMigrationArchive(migrationRecord, archiveOutputStream);
			}

			archiveOutputStream.closeEntry();

			archiveOutputStream.close();

		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// The finally block runs even when writing the archive failed, so progress reaches 100
			// and the summary is published with the archive path either way.
			progress = 100;
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(totalResourceCount);
			stringBuilder.append(" ");
			stringBuilder.append("resources processed");
			stringBuilder.append("\n");
			// Anomalies are archived but not counted in this summary.
			stringBuilder.append(resourceUpdates.size());
			stringBuilder.append(" ");
			stringBuilder.append("resource updates");
			stringBuilder.append("\n");
			stringBuilder.append(resourceDeletions.size());
			stringBuilder.append(" ");
			stringBuilder.append("resource deletions");
			stringBuilder.append("\n");
			stringBuilder.append(migrationErrors.size());
			stringBuilder.append(" ");
			stringBuilder.append("resource errors");
			stringBuilder.append("\n");
			stringBuilder.append(NLS.bind("Migration archive created at: {0}", new String[] {dataDirectoryArchive.getAbsolutePath()}));
			stringBuilder.append("\n");
			stringBuilder.append("Migration complete");


			publishStatus(stringBuilder.toString(), progress);
		}
	}

	/**
	 * The resource id here is the text after the last "/" of resourceUri, so ".../resources/ABC"
	 * gives "Types/ABC" for Types; it is taken from the URI, not from
	 * migrationResource.resourceId.
	 */
	private void addToManifest(MigrationRecord migrationRecord, Manifest archiveManifest, Attributes attributes) {
		/*
		 * Write entry to manifest.
		 * (Entry is to have Storage area and resource ID)
		 */
		String resourceId = migrationRecord.migrationResource.resourceUri.substring(migrationRecord.migrationResource.resourceUri.lastIndexOf('/') + 1);
		String jarEntryName = migrationRecord.migrationResource.service.name() + "/" + resourceId;
		archiveManifest.getEntries().put(jarEntryName, attributes);
	}

	/**
	 * Creates a missing service directory and an empty file, so every record yields a jar entry
	 * even when writeToDataDir wrote nothing.
	 */
	private void addToMigrationArchive(MigrationRecord migrationRecord, JarOutputStream archiveOutputStream) throws IOException {
		File serviceDir = new File(archiveDataDir.getAbsoluteFile() + File.separator + migrationRecord.migrationResource.service.name());
		if(!serviceDir.exists()){
			boolean mkdir = serviceDir.mkdir();
			if(!mkdir )
				throw new RuntimeException(NLS.bind("Failed to create directory {0}", new String[] {serviceDir.getAbsolutePath()}));
		}
		File resourceFile = new File(serviceDir.getAbsoluteFile() + File.separator + migrationRecord.migrationResource.resourceId);
		if(!resourceFile.exists()){
			boolean touch = resourceFile.createNewFile();
			if(!touch )
				throw new RuntimeException(NLS.bind("Failed to create file {0}", new String[] {resourceFile.getAbsolutePath()}));
		}
		String jarEntryName = migrationRecord.migrationResource.service.name() + "/" + migrationRecord.migrationResource.resourceId;
		FileInputStream fileInputStream = new FileInputStream(resourceFile);
		addStreamToJar(fileInputStream, jarEntryName, archiveOutputStream);
		fileInputStream.close();
	}

	/**
	 * Copies through FILE_COPY_BUFFER, a field not declared in this class, until read returns -1;
	 * closing the input stream is left to the caller.
	 */
	private void addStreamToJar(InputStream inputStream, String entryName, JarOutputStream archiveOutputStream) throws IOException {
		/*
		 * Create an entry with the given name
		 */
		JarEntry jarAdd = new JarEntry(entryName);
		archiveOutputStream.putNextEntry(jarAdd);
		/*
		 * Read content into buffer and then copy out
		 */
		int n=-1;
		while((n=inputStream.read(FILE_COPY_BUFFER, 0, FILE_COPY_BUFFER.length)) != -1) {
			 archiveOutputStream.write(FILE_COPY_BUFFER, 0, n);
		}

		archiveOutputStream.closeEntry();
	}
}

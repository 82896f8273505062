/*
 * Imports a parsed ReqIF package into a project. When the configuration asks to preserve ReqIF
 * identifiers, it builds an identifier-to-URI mapping, finds mapped resources that have no version
 * in the current configuration, and then runs four helper importers in order: types, folders,
 * resources, and views and tags. After that it commits and persists the mapping. The helpers
 * receive this command and the shared ReqIfImportCommonData, and they call back into its public
 * methods to resolve identifiers, create folders, post or put models, build link requests and
 * report progress. Progress is a work count estimated up front and published as a percentage
 * clamped to 1–99, and the open change set is attached to writes while it exists. Across several
 * files, the definition accumulates content and views and is stored only after the last file.
 */
package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.util.ResourceUtils;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.Parent;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLinkPreferences;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.common.linkPreferences.LinkPreferences;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeEnumeration;
import com.ibm.rdm.fronting.server.common.reqif.LinkType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIFHeader;
import com.ibm.rdm.fronting.server.common.reqif.ReqIFView;
import com.ibm.rdm.fronting.server.common.reqif.ReqIFViewColumn;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfDataType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecHierarchy;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.SpecificationType;
import com.ibm.rdm.fronting.server.common.reqif.service.ContentConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFViewDefinition;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.internal.IDoNothingInterface;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.linkPreferences.ILinkPreferencesService;
import com.ibm.rdm.fronting.server.core.linkPreferences.LinkPreferencesParams;
import com.ibm.rdm.fronting.server.core.links.ILinksService;
import com.ibm.rdm.fronting.server.core.links.internal.LinkConverter;
import com.ibm.rdm.fronting.server.core.links.internal.LinkParams;
import com.ibm.rdm.fronting.server.core.nav.folder.FolderParams;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderHelper;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderService;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateProgress;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.ResourceFixer;
import com.ibm.rdm.fronting.server.services.reqif.commands.BaseReqifImportExportStatusCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.ReqIfFailedException;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportConstantMaps;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.IReqIfImportArtifactImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.IReqIfImportFolderImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.IReqIfImportTypeImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.IReqIfImportViewsTagsImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportArtifactImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportFolderImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportTypeImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportViewsTagsImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.SpecRelationUpdateInformation;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.uid.AlternateIDImportMapping;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDImportMapping;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDService;
import com.ibm.rdm.fronting.server.services.uid.IReserveURIService;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;

/**
 * This class implements all the logic to process ReqIF documents and create
 * the related artifacts
 */
public class ReqIfImportArtifactsCommand extends BaseReqifImportExportStatusCommand {

	private static final PerfLog.Logger logger = PerfLog.getLogger(ReqIfImportArtifactsCommand.class);

	/**
	 * Shared with all four helper importers: it holds the package, configuration, identifier
	 * mappings, import count and the generated definition, so changes made here and in the helpers
	 * are visible to each other.
	 */
	private final ReqIfImportCommonData reqIfImportData;

	/**
	 * Each helper is built once in the constructor with this command as its first argument, and
	 * updateResources decides the order in which they run.
	 */
	private final IReqIfImportTypeImporter				reqIfImportTypeImporter;
	private final IReqIfImportArtifactImporter			reqIfImportArtifactImporter;
	private final IReqIfImportViewsTagsImporter			reqIfImportViewsTagsImporter;
	private final IReqIfImportFolderImporter			reqIfImportFolderImporter;

	/**
	 * Cached by getDefaultFolder after the first call; null means it has not been resolved yet.
	 */
	private String defaultFolder;

	/**
	 * Estimated number of progress steps, set by getTotalWorkCount; it is the divisor for the
	 * published percentage and is taken as at least 1.
	 */
	private int totalWorkCount;

	/**
	 * Running sum of every increment passed to updateWork for the life of the command; it is never
	 * reset.
	 */
	private int currentWorkCount;

	/**
	 * Derived in getTotalWorkCount and only logged there.
	 */
	private float workCountIncrements;
	//For multiple import files
	private int importNumber = 1; 
	/**
	 * Works with importNumber, a 1-based position. Progress is rescaled only when this is above 1
	 * and the configuration is a migration. The definition is generated only when importNumber
	 * equals this value.
	 */
	private int totalImportFiles = 1; 
	/**
	 * Collects the content configurations of each processed file's definition, so the definition
	 * stored after the last file holds them all.
	 */
	public List<ContentConfiguration> existingContentInDef = new ArrayList<ContentConfiguration>();
	/**
	 * Collects the views of each processed file's definition, in the same way as
	 * existingContentInDef.
	 */
	public List<ReqIFViewDefinition> existingViewsInDef = new ArrayList<ReqIFViewDefinition>();

	/**
	 * Identifiers whose mapped URI had no version in the current configuration. It stays null when
	 * the import mapping is empty, and isUnmapped treats null as meaning nothing is unmapped.
	 */
	private Set<String> unmappedIds;

	//used for the life of this command
	public ChangeSet activeChangeSet;
	
	/**
	 * Looked up once from the Activator service registry when the command is constructed.
	 */
	public final IStorageService storage;
	
	/**
	 * Last status text logged at debug level by updateWork, so a run of calls with the same status
	 * logs only once.
	 */
	private String priorStatus = null;

	/**
	 * Turns link models into link resources against the front-side URL read from Config at
	 * construction.
	 */
	private LinkConverter linkConverter;

	/**
	 * Static factory that forwards to the protected constructor, which stays available to
	 * subclasses.
	 */
	public static ReqIfImportArtifactsCommand create(InternalHttpExecutionContext context, ReqIfPackage reqIfPackageModel, ReqIFImportConfiguration config, IRRSResourceMapping resourceMapping) {
		return new ReqIfImportArtifactsCommand(context, reqIfPackageModel, config, resourceMapping);
	}

	/**
	 * The shared import data is built first because every helper receives it. The storage service
	 * and the link converter are read from the Activator and Config singletons.
	 */
	protected ReqIfImportArtifactsCommand(InternalHttpExecutionContext context, ReqIfPackage reqIfPackageModel, ReqIFImportConfiguration config, IRRSResourceMapping resourceMapping) {
		super(context);

		logger.debugf("ReqIfImportArtifactsCommand %s",reqIfPackageModel.toString());

		reqIfImportData = new ReqIfImportCommonData(reqIfPackageModel, config);

		storage = (IStorageService) Activator.getInstance().getService(IStorageService.class);
		
		// instantiate the helpers
		reqIfImportTypeImporter =
			new ReqIfImportTypeImporter(this,
					reqIfImportData
				);

		// Only the artifact importer also receives the resource mapping passed to the factory.
		reqIfImportArtifactImporter =
			new ReqIfImportArtifactImporter(this,
					reqIfImportData,
					resourceMapping
				);

		reqIfImportViewsTagsImporter =
			new ReqIfImportViewsTagsImporter(this,
					reqIfImportData
				);

		reqIfImportFolderImporter =
			new ReqIfImportFolderImporter(this,
					reqIfImportData
				);
		
		linkConverter = new LinkConverter(Config.getInstance().getRDMFrontSideURL());
	}
	
	//act of creating the change set does not throw error, since we can go without one.
	//if one creates, it must also be committed via commitChangeSet, same internal class or extending sub class
	public ChangeSet createChangeSet() throws ReqIfFailedException{
		// An open change set is committed before a new one is started, so at most one is active; a
		// failure in that commit propagates as ReqIfFailedException.
		if (activeChangeSet != null) {
			commitChangeSet();
		}
		// A failure to start is only logged. The method then returns the field, which is null
		// after the commit above, and later writes run without a change set.
		try {
			logger.debugf("Creating changeset for %d specObjects", reqIfImportData.getPackage().getSpecObjects().size());
			getContext().startChangeSet();
			activeChangeSet = getContext().getActiveChangeSet();
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return activeChangeSet;
	}
	
	public void commitChangeSet() throws ReqIfFailedException{
		// Does nothing when no change set is open, so a second call in a row has no effect.
		if (activeChangeSet != null) {
			try {
				// The commit counts as one work step and publishes its status before committing.
				updateWork(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_70);
				getContext().commitChangeSet();
			}
			catch (Exception e) {
				logger.error(e.getMessage(), e);
				throw new ReqIfFailedException();
			} finally{
				// Cleared even when the commit fails, so a failed change set is never attached to
				// later writes or committed again.
				activeChangeSet = null;
			}
		}
	}
	
	private void processApplicationInformation() throws ReqIfFailedException {
		// detect DOORS migration package and import setting mismatch
		if (reqIfImportData.isDOORS() && reqIfImportData.getPackage().hasApplicationInformation()) {
			boolean isMigrationPackage = reqIfImportData.getPackage().getApplicationInformation().isMigration();
			// A mismatch in either direction stops the import. A migration package under a
			// non-migration configuration gets one message, the reverse gets the other, and each
			// is written to summaryStatus before ReqIfFailedException is thrown.
			if ( isMigrationPackage != reqIfImportData.getConfig().isMigrationConfiguration()) {
				if (isMigrationPackage) {
					addErrorStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand3_2, null, null, null, summaryStatus);
					throw new ReqIfFailedException();
				}
				addErrorStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand3_3, null, null, null, summaryStatus);
				throw new ReqIfFailedException();
			}
		}
	}	

	private void updateResources() throws ReqIfFailedException, IOException {
		// The whole import runs only when identifiers are preserved. Otherwise nothing is written
		// here, and execute still goes on to collect and store the definition.
		if (reqIfImportData.getConfig().isPreserveReqIFIdentifiers()) {
			PerfLog perf = PerfLog.getInstanceForLogger(logger, "updateResources");
			String context = reqIfImportData.getProjectUri();
			String configuration = getContext().getConfiguration();
			perf.log("preserveReqIFIdentifiers context=%s config=%s", context, configuration);
			// this.context is needed because the local String named context hides the command's
			// execution context field.
			HttpRequest req = this.context.getRequest();

			// When the component header is present, its value replaces the project URI as the
			// context for both the type system lookup and the alternate-ID mapping.
			if (req.containsHeader("X-Component") == true) {
				context = req.getFirstHeader("X-Component").getValue();
				perf.log("preserveReqIFIdentifiers componentsEnabled context->%s", context);
			}

			IProjectTypeSystemProvider projectTypeSystemProvider = (IProjectTypeSystemProvider)Activator.getInstance().getService(IProjectTypeSystemProvider.class);
			IProjectTypeSystem projectTypeSystem = projectTypeSystemProvider.getProjectTypesystem(context, configuration);

			IAlternateIDService alternateIDService = (IAlternateIDService)Activator.getInstance().getService(IAlternateIDService.class);
			IIndexingHelper indexingHelper = (IIndexingHelper) Activator.getInstance().getService(IIndexingHelper.class);

			// Update cleanup work flow information
			reqIfImportData.getPackage().cleanUpWorkflowDataIfPresent();
			reqIfImportData.getPackage().cleanHangingAttributeReferences();

			// The package clean-up passes run before anything is counted or imported, so the work
			// estimate and every importer see the repaired package.
			reqIfImportData.getPackage().repairBooleanAttributeAgreement();

			try {
				perf.log("checkPackageForTypeSystemAttrDef");
				// Consult configuration for special attribute definition on Types, and if defined, scan package for its use on the types.
				checkPackageForArtifactTypeImportAttrDef(reqIfImportData.getConfig().getArtifactTypeImportAttrDef());
				checkPackageForModuleTypeImportAttrDef(reqIfImportData.getConfig().getModuleTypeImportAttrDef());

				perf.log("setIdMappingForImport");
				// The mapping has to be stored before findUnmappedResourcesFromMapping and any
				// getUrlForIdentifier call, because all of them read it from the shared import
				// data.
				reqIfImportData.setIdMappingForImport(getIdMappingForImport(alternateIDService, context));
				
				perf.log("findUnmappedResourcesFromMapping");
				findUnmappedResourcesFromMapping();

				// Counted after clean-up and mapping but before the first updateWork call from the
				// importers, so their percentages use this total.
				totalWorkCount = getTotalWorkCount();

				// Forgets any change set reference without committing it, so the type importer
				// starts with none attached.
				activeChangeSet = null;

 				perf.log("importAndCommitTypes and wait for indexing");
				reqIfImportTypeImporter.importTypes(alternateIDService, projectTypeSystem);
				// The wait on indexing comes between importing the types and invalidating the type
				// systems, so the invalidation follows the indexed types.
				indexingHelper.waitForIndexing();
				
				perf.log("invalidateTypeSystems");
				// Invalidate again after the types have been imported.
				try {
					projectTypeSystemProvider.invalidateTypeSystems(configuration);
				} catch (Exception e) {
					perf.logError(logger, e, "invalidateTypeSystems error");
				}

				perf.log("updateLinkPrefsForArtifactTypes");
				// A failure here is logged and the import continues with link preferences left as
				// they were.
				try {
					updateLinkPrefsForArtifactTypes();
				} catch (Exception e) {
					perf.logError(logger, e, "updateLinkPrefsForArtifactTypes error");
				}

				perf.log("importFolders");
				// The returned flag says whether folders were created; it is copied onto the
				// generated definition once resources are imported.
				boolean foldersCreated = reqIfImportFolderImporter.importFolders();

				perf.log("foldersImported=%s, now importNativeReqIFResources %s", foldersCreated, PerfLog.heapMemoryUsed());
				reqIfImportArtifactImporter.importResources();

				if (reqIfImportData.getDefinition() != null) {
					reqIfImportData.getDefinition().setIncludeFolders(foldersCreated);
				}

				perf.log("importViewsAndTags");
				reqIfImportViewsTagsImporter.importViewsAndTags(projectTypeSystem);

				// Now represent the XHTML string...
				if (reqIfImportData.getExistingXHTMLDummyStringId() != null) {
					perf.log("updateMappingsForNewResource");
					// A placeholder XHTML string type identifier, when present, is bound to the
					// well-known XHTML data type URI in both mappings through
					// updateMappingsForNewResource.
					updateMappingsForNewResource(reqIfImportData.getExistingXHTMLDummyStringId(), RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI, null);
				}

				perf.log("commitChangeSet");
				commitChangeSet(); //execute the last batch of transactions
			}
			finally {
				perf.log("updateWork status, wait for indexing");
				// These steps run whether or not the import threw: a final status step, a wait for
				// indexing, persisting the identifier mapping and a last type-system invalidation.
				// Exceptions from the last invalidation are not caught here.
				updateWork(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_69);

				indexingHelper.waitForIndexing();
	
				perf.log("persistAlternateIDMappingIfNecessary");
				persistAlternateIDMappingIfNecessary(alternateIDService);

				// Finally, invalidate again...
				perf.log("invalidateTypeSystems");
				projectTypeSystemProvider.invalidateTypeSystems(configuration);
				perf.endTiming();
			}
		}
	}

	private void findUnmappedResourcesFromMapping() {
		// Reads the mapping stored by getIdMappingForImport; an empty map leaves unmappedIds null.
		HashMap<String,MappingValue> map = reqIfImportData.getIdMappingForImport().getIdToURIMap();
		if (map.isEmpty()) {
			return;
		}
		PerfLog perf = PerfLog.getInstanceForLogger(logger, "findUnmappedResourcesFromMapping");
		perf.log("mappingForImport[%d]", map.size());
		unmappedIds = new HashSet<String>();

		Collection<MappingValue> values = map.values();
		int countTotal = 0;
		int totalAcrossBatches = values.size();
		List<String> urlBatch = new ArrayList<String>();
		List<String> idBatch = new ArrayList<String>();
		// urlBatch and idBatch are always appended together, so position j in one belongs to
		// position j in the other.
		for (MappingValue mappingValue: values) {
			String url = mappingValue.getUri();
			String id = mappingValue.getAlternateId();

			countTotal++;
			// skip the well-known XHTML string data type
			boolean skip = url.equals(RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI);
			
			// get the root url
			int i = url.indexOf("#");
			if (i != -1) {
				url = url.substring(0, i);
			}
			
			// skip urls whose format is not recognized
			try {
				// A URL that the registry cannot map, or whose lookup throws, is left out. The
				// XHTML URI is left out without asking the registry.
				IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
				IRRSResourceMapping resourceMapping = skip ? null : serviceInfoRegistry.getResourceMapping(url);
				if (resourceMapping == null) {
					skip = true;   // unknown url format
				}
			} catch (Exception e) {
				skip = true;
			}
			
			if (!skip) {
				urlBatch.add(url);
				idBatch.add(id);
			}
			
			// A batch is flushed at 100 URLs, or when the last mapping value has been counted and
			// URLs remain. countTotal also counts skipped entries, so a final batch still flushes
			// when the last values were skipped for being the XHTML type or an unknown URL format.
			if (urlBatch.size() == 100 || (countTotal == totalAcrossBatches && !urlBatch.isEmpty())){
				// search the config for them
				QueryScopeParameters p = getRestParams().init(new QueryScopeParameters());
				p.setConfigurationUri(getContext().getConfiguration());
				Map<String, String> conceptToVersionMap = null;
				try {
					p.setConceptUris(urlBatch);
					IConfigurationCacheService configurationCacheService = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
					conceptToVersionMap = configurationCacheService.getVersions(p, false);
				}
				catch (Exception ex) {
					perf.logError(logger, ex, "ReqIF find unmapped resources error");
				}
				
				// conceptToVersionMap stays null if the lookup above threw, and the batch is then
				// not scanned.
				if (perf.isEnabled() && conceptToVersionMap != null) {
					perf.log("Scanning %d uris against foundConcepts[%d] *list*", urlBatch.size(), conceptToVersionMap.size());
				}
				// Each batch URL that is not a key of the returned map marks its identifier as
				// unmapped; the Set keeps each identifier once.
				for (int j = 0; conceptToVersionMap != null && j < urlBatch.size(); j++) {
					if (conceptToVersionMap.containsKey(urlBatch.get(j)) == false) {
						boolean nondup = unmappedIds.add(idBatch.get(j));
						// When perf logging is on, this logs the first nine unmapped identifiers;
						// every 5000th is logged whether or not it is on. nondup is false for an
						// identifier that was already added.
						if ((perf.isEnabled() && unmappedIds.size() < 10) || unmappedIds.size() % 5000 == 0) {
							perf.log("ReqIF import found unmapped resource: nondup=%s batch=%s id=%s", nondup, urlBatch.get(j), idBatch.get(j));
						}
					}
				}
				
				if (perf.isEnabled()) {
					perf.log("ReqIF import found unmapped %d unmapped ID's", unmappedIds.size());
				}
				// Both lists are emptied after each flush so the next batch starts from zero.
				urlBatch.clear();
				idBatch.clear();
			}
		}
		perf.endTiming();
	}

	private IAlternateIDImportMapping getIdMappingForImport(IAlternateIDService alternateIDService, String projUri) {
		// Builds the import mapping for the project or component URI and copies its entries into
		// the shared id-to-URI map and the URI-to-bound-identifier map.
		IAlternateIDImportMapping origMapping = null;
		try {
			try {
				// A failure to build the mapping is logged and leaves origMapping null, which the
				// fallback below replaces.
				origMapping = alternateIDService.buildAlternateIDMappingForImport(projUri, getContext(), false);
			}
			catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// Add the values to the mappings data structures
			if (null != origMapping && origMapping.getIdToURIMap() != null) {
				HashMap<String,MappingValue> mappingIdMap = origMapping.getIdToURIMap();
				for (String id : mappingIdMap.keySet()) {
					MappingValue mappingValue = mappingIdMap.get(id);
					// Entries without a value or URI are skipped, and a bound identifier is
					// recorded only when the entry has one.
					if (mappingValue != null && mappingValue.getUri() != null) {
						reqIfImportData.putIdToURIMapping(id, mappingValue.getUri());
						if (mappingValue.getBoundIdentifier() != null) {
							reqIfImportData.getIdToResourceURIMapping().put(mappingValue.getUri(), mappingValue.getBoundIdentifier());
						}
					}
				}
			}
		}
		catch (RRSException e) {
			logger.error(e.getMessage(), e);
		}
		// The fallback is an empty mapping for the same URI, so updateResources and later lookups
		// always receive an object.
		if (origMapping == null) {
			// Just in case to stop possible further NPE's 
			origMapping = new AlternateIDImportMapping(projUri, null);
		}
		return origMapping;
	}

	private void persistAlternateIDMappingIfNecessary(IAlternateIDService alternateIDService) {
		// The preserve flag is checked again here; a failure to persist is only logged and does
		// not fail the import.
		if (reqIfImportData.getConfig().isPreserveReqIFIdentifiers()) {
			try {
				alternateIDService.persistAlternateIDMapping(reqIfImportData.getIdMappingForImport(), getContext());
			}
			catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	private void updateLinkPrefsForArtifactTypes() throws Exception, IOException {
		// Fetched lazily and at most once per call, and only when some type needs its preferences.
		HashMap<String, LinkPreferences> linkPreferencesForArtifactTypes = null;
		List<IServiceRequest> updateActions = new ArrayList<IServiceRequest>();

		// Types without extended metadata are not touched. Types with metadata but no link lists
		// are rewritten only when they were found to be unmapped.
		for (SpecObjectType specObjectType: reqIfImportData.getPackage().getSpecObjectTypes()) {
			String objectTypeUri = getUrlForIdentifier(specObjectType.getIdentifier());
			if (specObjectType.getExtendedMetadata() != null) {

				List<String> canBeObjectOfList = specObjectType.getExtendedMetadata().getCanBeObjectOfList();
				List<String> canBeSubjectOfList = specObjectType.getExtendedMetadata().getCanBeSubjectOfList();

				if ((canBeObjectOfList != null && canBeObjectOfList.isEmpty() == false) ||
					(canBeSubjectOfList != null && canBeSubjectOfList.isEmpty() == false)) {

					if (linkPreferencesForArtifactTypes == null) {
						linkPreferencesForArtifactTypes = getLinkPreferencesForArtifactTypes(null);
					}
					// Preferences are keyed by artifact type URL. A type without an entry gets a
					// new object that has no URL, so it is created rather than updated.
					LinkPreferences linkPreferences = linkPreferencesForArtifactTypes.get(objectTypeUri);
					if (linkPreferences == null) {
						linkPreferences = new LinkPreferences();
						linkPreferences.setArtifactTypeUrl(objectTypeUri);
					}
					String url = linkPreferences.getUrl();
					// A list that is not set is treated as empty.
					if (canBeSubjectOfList == null) canBeSubjectOfList = new ArrayList<String>();
					if (canBeObjectOfList == null) canBeObjectOfList = new ArrayList<String>();
					// Each listed identifier is resolved through the import mapping. Identifiers
					// with no primary URI, and URIs already present, are skipped, so existing
					// entries are kept and only new link types are added.
					for (String canBeSubject: canBeSubjectOfList) {
						String canBeSubjectUri = reqIfImportData.getIdMappingForImport().getPrimaryUriForID(canBeSubject);
						if (canBeSubjectUri != null &&
							linkPreferences.getCanBeSubjectOfLinkTypes().contains(canBeSubjectUri) == false) {

							linkPreferences.addCanBeSubjectOfLinkTypes(new String[] {canBeSubjectUri});
						}
					}
					for (String canBeObject: canBeObjectOfList) {
						String canBeObjectUri = reqIfImportData.getIdMappingForImport().getPrimaryUriForID(canBeObject);
						if (canBeObjectUri != null &&
							linkPreferences.getCanBeObjectOfLinkTypes().contains(canBeObjectUri) == false) {

							linkPreferences.addCanBeObjectOfLinkTypes(new String[] {canBeObjectUri});
						}
					}
					LinkPreferencesParams params = getContext().getStorageParams().init(new LinkPreferencesParams());
					params.setLinkPreferences(linkPreferences);
					params.setContentType(HttpContentTypes.RdfXml.getMimeType());
					// An empty URL means the preferences do not exist yet, so they are sent as
					// CREATE to the link preferences service root; otherwise they are sent as
					// UPDATE at their own URL.
					if (url == null || url.length() == 0) {
						params.setURI(Config.getInstance().getRDMFrontSideURL() +
									  "/" + RRCConstants.Service.LinkPreferences.getFrontingName());
						updateActions.add(ILinkPreferencesService.CREATE.create(params));
					} else {
						params.setURI(url);
						params.setConceptUri(url);
						updateActions.add(ILinkPreferencesService.UPDATE.create(params));

					}
				} 
				// Unmapped artifact types get their link preferences written again
				else if (isUnmapped(specObjectType.getIdentifier())) {
					if (linkPreferencesForArtifactTypes == null) {
						linkPreferencesForArtifactTypes = getLinkPreferencesForArtifactTypes(null);
					}
					// The existing or new preferences are sent without changes, so an unmapped
					// type's preferences are written again.
					LinkPreferences linkPreferences = linkPreferencesForArtifactTypes.get(objectTypeUri);
					if (linkPreferences == null) {
						linkPreferences = new LinkPreferences();
						linkPreferences.setArtifactTypeUrl(objectTypeUri);
					}
					String url = linkPreferences.getUrl();
					LinkPreferencesParams params = getContext().getStorageParams().init(new LinkPreferencesParams());
					params.setLinkPreferences(linkPreferences);
					params.setContentType(HttpContentTypes.RdfXml.getMimeType());
					if (url == null || url.length() == 0) {
						params.setURI(Config.getInstance().getRDMFrontSideURL() +
									  "/" + RRCConstants.Service.LinkPreferences.getFrontingName());
						updateActions.add(ILinkPreferencesService.CREATE.create(params));
					} else {
						params.setURI(url);
						params.setConceptUri(url);
						updateActions.add(ILinkPreferencesService.UPDATE.create(params));
					}
				}
			}
		}

		// Now execute all updates
		List<IServiceExchange> bulk = CoreServices.bulk(getContext().getParams().as(CoreParams.class), updateActions);
		for (IServiceExchange iServiceExchange : bulk) {
			try {
				iServiceExchange.getResponse();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	public boolean isExistingIdentifier(String identifier) {
		if (identifier != null) {
			MappingValue mappedValueForID = reqIfImportData.getIdMappingForImport().getMappedValueForID(identifier);
			if (mappedValueForID != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null for a null identifier, an unknown one, or one bound to the placeholder, and
	 * callers cannot tell these cases apart.
	 */
	public String getUrlForIdentifier(String identifier) {
		if (identifier != null) {
			MappingValue mappedValueForID = reqIfImportData.getIdMappingForImport().getMappedValueForID(identifier);
			if (mappedValueForID != null) {
				// If the uri was presently unmapped in the map to a value that won't be used, treat it as if not found.
				if ("http://dummy".equals(mappedValueForID.getUri())) {	//$NON-NLS-1$
					return null;
				}
				return mappedValueForID.getUri();
			}
		}
		return null;
	}

	public ReqIFDefinition getGeneratedReqIFDefinition() {
		return reqIfImportData.getDefinition();
	}

	public void setGeneratedReqIFDefinition(ReqIFDefinition definition) {
		reqIfImportData.setDefinition(definition);
	}

	/**
	 * True only when the package has a root folder hierarchy and that hierarchy carries a folder
	 * reference.
	 */
	public boolean packageContainsFolders() {
		if (reqIfImportData.getPackage().getRootFolderHierarchy() != null &&
			reqIfImportData.getPackage().getRootFolderHierarchy().getFolderRef() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Mutable holder that lets getAttributeUriForView also report whether a column refers to a
	 * system attribute.
	 */
	public class BooleanRef{ public boolean isSystem; } 
	/**
	 * Builds a grid view RDF model from a ReqIF view. A view tied to a specification becomes a
	 * module-scoped view on that module, and any other view is public. Each column that resolves
	 * to a URI is added with its width and kind.
	 */
	public Model extractModelFromView(ReqIFView reqIFView, IProjectTypeSystem projectTypeSystem) {
		GridView gridView = new GridView();
		Model viewModel = gridView.getModel();
		ViewNs.setPrefixes(viewModel);

		boolean isModule = false;
		// first, if there is a moduleref to scope to, scope to it (public)
		String specReference = reqIFView.getSpecificationRef();
		// A specification reference makes this a module view even when the reference cannot be
		// resolved; in that case no scope artifact is set.
		if (specReference != null) {
			// try to find an artifact Uri
			isModule = true;
			String moduleUri = getUrlForIdentifier(specReference);
			if (moduleUri != null) {
				gridView.setScopeArtifactInstance(moduleUri);
			}
		}
		// title
		gridView.setTitle(reqIFView.getLongName());

		// desc
		String description = reqIFView.getDescription();
		if (description == null) {
			// A null description is replaced by a single space, so a description is always set on
			// the view.
			description = " ";
		}
		gridView.setDescription(description);

		// type
		gridView.setOfType("GridView");

		// scope
		if (isModule) {
			gridView.setScope(Scope.MODULES_PUBLIC.value());
		} else {
			gridView.setScope(Scope.PUBLIC.value());
		}	

		// The row query depends on the module flag, so it is generated only after isModule is
		// final.
		ReqIFView.generateAndSetRowExpressionQuery(gridView, viewModel, isModule);

		// client data
		List<String> columnWidth = new ArrayList<String>();
		List<String> columnUri = new ArrayList<String>();
		List<String> columnType = new ArrayList<String>();

		List<ReqIFViewColumn> childColumns = reqIFView.getChildColumns();
		for (ReqIFViewColumn column: childColumns) {
			int width = column.getColumnWidth();
			// A width of 0 is treated as not set.
			if (width == 0) {
				// we don't have a good default column width to default to, hard coding 25 for now 
				width = 25;
			}

			String uri = null;
			String colType = null;
			String attributeDefinitionRef = column.getAttributeDefinitionRef();
			String commonAttributeName = column.getCommonAttributeName();
			String linkTypeRef = column.getLinkTypeRef();
			String linkCardinality = column.getLinkCardinality();
			String linkTypeUri = null; 
			// Link type references resolve through the shared id-to-URI map, not through the
			// alternate-ID mapping.
			if (linkTypeRef != null) {
				linkTypeUri = reqIfImportData.getUriForID(linkTypeRef);
			}
			
			// An attribute reference takes precedence, then a resolved link type, then a common
			// attribute name. The column type codes are s for system, a for attribute and l for
			// link.
			if (attributeDefinitionRef != null) {
				BooleanRef booleanRef = new BooleanRef(); 
				uri = getAttributeUriForView(attributeDefinitionRef, projectTypeSystem, booleanRef);
				colType = booleanRef.isSystem ? "s" : "a";   
			} else if (linkTypeUri != null) {
				colType = "l"; //column is a link column
				if (linkCardinality != null) {
					// Any cardinality other than SUBJECT-TO-OBJECT selects the object-side suffix;
					// with no cardinality the URI stays null and the link column is dropped.
					String direction = "SUBJECT-TO-OBJECT".equals(linkCardinality) ? RRMViews.ClientConstants._SUB.name() : RRMViews.ClientConstants._OBJ.name();
					uri = linkTypeUri + direction;
				}
			} else if (commonAttributeName != null) {     //commonAttributeName is only used to refer to system attributes
				colType = "s";
				//Map version of the switch statement, works better for long form definition 
				uri = ReqIfImportConstantMaps.commonAttDefForViewsImport.get(commonAttributeName);
			}
			
			//Make sure uri is not null (not getting set and return is not checked)
			if (uri != null) {
				// The three lists grow only in this block, which keeps them parallel for
				// setClientData.
				columnWidth.add(String.valueOf(width));
				columnType.add(colType);
				columnUri.add(uri);
			}
		}

		// Non-module views get a title column appended last, at width 250, when none of the
		// resolved columns uses the title URI; module views never get one.
		if (!isModule) {
			boolean containsName = false;
			// look for a name/title column
			for (int i =0; i < columnUri.size(); i++) {
				String colUri = columnUri.get(i);
				if (DCTerms.title.getURI().equals(colUri)) {
					containsName = true;
					break;
				}
			}
			
			if (!containsName) {
				// default 250 for width
				columnWidth.add("250");
				columnType.add("s");
				columnUri.add(DCTerms.title.getURI());
			}
		}
		
		gridView.setClientData(columnUri.toArray(new String[columnUri.size()]), 
								columnType.toArray(new String[columnType.size()]), 
								columnWidth.toArray(new String[columnWidth.size()]));
		return viewModel;
	}

	/**
	 * Maps an attribute reference to its column URI. A well-known attribute with a sameAs target
	 * becomes a system column using that target, and primary text maps to the module content
	 * column URI. Anything else becomes an attribute column using the resolved URI.
	 */
	protected String getAttributeUriForView(String attributeDefinitionRef, IProjectTypeSystem projectTypeSystem, BooleanRef booleanRef) { 
		String uri = reqIfImportData.getUriForID(attributeDefinitionRef);

		// An unresolved or empty URI yields null, so extractModelFromView drops the column.
		if (uri != null && uri.length() > 0) {
			try {
				AttributeDefinition attributeDefinition = projectTypeSystem.getAttributeDefinition(uri);
				RRMType.WellKnownAttributeDefinition wellKnown = projectTypeSystem.getWellKnownAttributeDefinition(uri);
				String sameAsUri = attributeDefinition.getSameAs();
				if (sameAsUri != null && wellKnown != null) {
					booleanRef.isSystem = true;
					// Generate the column name for primary text...there is no RDM wkad defined for that, but generators should/could
					// translate this over.
					if (RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().getURI().equals(sameAsUri)) {
						return "http://com.ibm.rdm/viewdata#moduleContentColumn";	//$NON-NLS-1$
					} else {
						return sameAsUri;
					}
				}
				else{
					booleanRef.isSystem = false;
					return uri;
				}
			}
			catch (Exception e) {
				// Any exception from the type-system lookups yields null and leaves booleanRef as
				// it was.
				return null;
			}
		}
		return null;
	}

	/**
	 * True only when the URL is non-null and the given type system returns a type for it.
	 */
	public boolean isExistingType(IProjectTypeSystem projectTypeSystem, String urlForIdentifier) {
		if (urlForIdentifier != null) {
			// get the type
			if (projectTypeSystem.getType(urlForIdentifier) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called by createFolder before an unmapped folder is re-created. Its body is empty, and as a
	 * public non-final method it can be overridden.
	 */
	public void debugRemappingResource(String urlForIdentifier) {
	}
	
	/**
	 * Registers the type URI as its own version in the current configuration. It then invalidates
	 * the cached type systems for the configuration of the type system passed in.
	 */
	public void remapType(IProjectTypeSystem projectTypeSystem, String urlForIdentifier) {
		// map the concept to itself in the configuration
		MappingParameters params = getRestParams().init(new MappingParameters());
		params.setConfigurationUri(getContext().getConfiguration());
		params.setConceptUri(urlForIdentifier);
		params.setVersionUri(urlForIdentifier);
		IMappingService mappingService =  (IMappingService)Activator.getInstance().getService(IMappingService.class);		
		// register builds the mapping request, and execute sends it.
		mappingService.register(params).execute();
		
		// invalidate again
		IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider)Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		typeSystemProvider.invalidateTypeSystems(projectTypeSystem.getConfiguration());
	}

	/**
	 * False when unmappedIds was never built, that is, when the import mapping was empty or
	 * findUnmappedResourcesFromMapping has not run.
	 */
	public boolean isUnmapped(String identifier) {
		if (unmappedIds != null) {
			if (unmappedIds.contains(identifier)) {
				return true;
			}
		}
		return false;
	}

	public String getDefaultFolder() throws Exception {
		// Resolved once per command, and both outcomes are cached: the checked configured folder
		// and the root-folder fallback.
		if (defaultFolder == null) {
			defaultFolder = reqIfImportData.getConfig().getDefaultFolderForNewResources();

			if (defaultFolder != null && defaultFolder.length() > 0) {
				// Checks that the configured folder exists in the current configuration. An
				// RRSException discards the folder and records an error under folders, and also in
				// the summary when the package brings no folders of its own.
				try {
					IStorageService.CHECK.create(context.getOauthStorageParams()
							.setURI(defaultFolder)
							.setConfigurationUri(context.getConfiguration())).execute();
				}
				catch (RRSException e){
					defaultFolder = null;
					addErrorStatus(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_48, e.getErrorCode()), e, null, null, folderStatus);
					if (reqIfImportData.getPackage().getFolder().isEmpty())
						addErrorStatus(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_48, e.getErrorCode()), e, null, null, summaryStatus);
				}
			}
			// Handles an unset or empty configured folder as well as one discarded by the failed
			// check.
			if (defaultFolder == null || defaultFolder.length() == 0) {
				IFolderHelper helper = (IFolderHelper)Activator.getInstance().getService(IFolderHelper.class);
 				Folder rootFolder = helper.getRootFolder(reqIfImportData.getProjectUri(), getContext().getConfiguration());
 				if (rootFolder == null) {
 					// Without a root folder there is no place for new resources, so the import
 					// stops with an internal server error.
 					throw RRSException.newInternalServerErrorException("Can't find root folder");
 				}
 				defaultFolder = rootFolder.getUri();
			}
		}

		return defaultFolder;
	}

	/**
	 * Sums the sizes of the package parts into totalWorkCount and sets workCountIncrements. For
	 * example, 10 data types, 5 spec object types holding 20 attribute definitions, and 100 spec
	 * objects give 10 + 5 + 20 + 400 = 435.
	 */
	private int getTotalWorkCount() {
		totalWorkCount = 0;
		StringBuilder sb = new StringBuilder("getTotalWorkCount");
		if (reqIfImportData.getPackage().getDataTypes() != null) {
			totalWorkCount += reqIfImportData.getPackage().getDataTypes().size();
			sb.append("; DataTypes->").append(totalWorkCount);
		}
		if (reqIfImportData.getPackage().getSpecObjectTypes() != null) {
			totalWorkCount += reqIfImportData.getPackage().getSpecObjectTypes().size();
			sb.append("; SpecObjectTypes->").append(totalWorkCount);
		}
		if(reqIfImportData.getPackage().getLinkTypes() != null ) {
			totalWorkCount += reqIfImportData.getPackage().getLinkTypes().size();
			sb.append("; LinkTypes->").append(totalWorkCount);
		}
		// Every attribute definition of every spec object type, and of every link type, counts as
		// one step.
		for (SpecObjectType specObjType : reqIfImportData.getPackage().getSpecObjectTypes()) {
			if (specObjType.getAttributeDefinitions() != null )
				totalWorkCount += specObjType.getAttributeDefinitions().size();
		}
		sb.append("; SpecObjectTypes.AttributeDefinitions->").append(totalWorkCount);
		for (LinkType linkType : reqIfImportData.getPackage().getLinkTypes()) {
			if (linkType.getAttributeDefinitions() != null )
				totalWorkCount += linkType.getAttributeDefinitions().size();
		}
		sb.append("; LinkTypes.AttributeDefinitions->").append(totalWorkCount);
		if (reqIfImportData.getPackage().getSpecifications() != null) {
			totalWorkCount += reqIfImportData.getPackage().getSpecifications().size();
			sb.append("; Specification->").append(totalWorkCount);
		}
		if (reqIfImportData.getPackage().getSpecObjects() != null) {
			// several updateWork calls are made per spec object
			totalWorkCount += reqIfImportData.getPackage().getSpecObjects().size()*4;
			sb.append("; SpecObjects->").append(totalWorkCount);
		}
		if (reqIfImportData.getPackage().getSpecRelations() != null) {
			totalWorkCount += reqIfImportData.getPackage().getSpecRelations().size();
			sb.append("; SpecRelations->").append(totalWorkCount);
		}
		if (reqIfImportData.getPackage().getFolder() != null){
			totalWorkCount += reqIfImportData.getPackage().getFolder().size();
			sb.append("; Folders->").append(totalWorkCount);
		}
		if (reqIfImportData.getPackage().getTags() != null) {
			totalWorkCount += reqIfImportData.getPackage().getTags().size();
			sb.append("; Tags->").append(totalWorkCount);
		}
		if (reqIfImportData.getPackage().getTagAssociations() != null) {
			totalWorkCount += reqIfImportData.getPackage().getTagAssociations().size();
			sb.append("; TagAssociations->").append(totalWorkCount);
		}


		// Below 50 steps the increment is a percentage per step; otherwise it is steps per
		// fiftieth. For example, 20 steps give 5.00 and 435 steps give 8.70.
		if (totalWorkCount < 50) {
			workCountIncrements = 100/(float)totalWorkCount;
		} else {
			workCountIncrements = ((float)totalWorkCount) / 50;
		}
		ReqIfPackage.logger.infof("ReqIfImport progress bar: workCountIncrements=%1.2f, totalWorkCount=%d (%s)",
					workCountIncrements, totalWorkCount, sb.toString());


		return totalWorkCount;
	}

	/**
	 * True when the value yields non-empty text. XHTML values are parsed and their name text is
	 * taken, falling back to the raw value when parsing fails; other types use the raw value.
	 */
	public boolean checkXhtmlHeadingValue(SpecObjectValue specObjectValue) {
		String headingText = null;
		if (specObjectValue.type == ReqIfDataType.XHTML) {
			try {
				Document document = XMLUtil.parse(new StringReader(specObjectValue.getValue()));
				headingText = ReqIfImportUtilities.getName(document);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				headingText = specObjectValue.getValue();
			}
		} else {
			headingText = specObjectValue.getValue();
		}
		if (headingText != null && headingText.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Removes, in place through the iterator, attributes whose definition the current project type
	 * system marks as a system attribute. An attribute whose check throws is logged and kept.
	 */
	public void removeSystemPropertiesInOrderToUpdate(Artifact artifact, IDoNothingInterface context) {
		IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider)Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(reqIfImportData.getProjectUri(), getContext().getConfiguration());

		List<Attribute> attrValList = artifact.getAttrValList();
		for (Iterator<Attribute> iterator = attrValList.iterator(); iterator.hasNext();) {
			Attribute attribute = iterator.next();

			try {
				String attrDefUrl = attribute.getAttrDef();
				if (typeSystem.isSystemAttribute(attrDefUrl)) {
					iterator.remove();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Removes only attributes whose definition is missing from the type system and which the
	 * import data records as an unfound URI. Other missing definitions are kept and a warning is
	 * logged.
	 */
	public void removeUnwantedPropertiesInOrderToUpdate(Artifact artifact, IDoNothingInterface context) {
		IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider)Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(reqIfImportData.getProjectUri(), getContext().getConfiguration());

		List<Attribute> attrValList = artifact.getAttrValList();
		for (Iterator<Attribute> iterator = attrValList.iterator(); iterator.hasNext();) {
			Attribute attribute = iterator.next();

			try {
				boolean shouldRemove = false;
				String attrDefUrl = attribute.getAttrDef();
				AttributeDefinition attrDef = typeSystem.getAttributeDefinition(attrDefUrl);

				if (attrDef == null) {
					if (reqIfImportData.isUnfoundURI(attrDefUrl)) {
						shouldRemove = true;
					} else{
						logger.warn("Couldn't find an attribute definition during artifact update");
					}
				}

				if (shouldRemove) {
					iterator.remove();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Serializes the model as RDF/XML, PUTs it through the internal execution service to
	 * newLocation within the active change set, and returns the HTTP status code.
	 */
	private int internallyPutModel(Model model, String projectUrl, String newLocation, String oldLocation, String contentType, RRCConstants.Service service, InternalHttpExecutionContext context, boolean isUnmapped) throws RRSException, UnsupportedEncodingException, Exception {
		IInternalExecutionService internalExecutionService = (IInternalExecutionService)Activator.getInstance().getService(IInternalExecutionService.class);

		String correlationId = internalExecutionService.getCorrelationIdFromRequest(context.getRequest());

		String rdfXML = RDFWriterUtil.serializeModelToString(RRMProjectTemplates.getWriter(model), model, "");
		// The placeholder about-URL text is removed from the serialized XML, leaving empty
		// references where it appeared.
		rdfXML = rdfXML.replace("http://emptyAboutUrlWorkaround", "");

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", contentType);
		headers.put("net.galbenia.jfs.owning-context", new ProjectContext(projectUrl).getOwningContextUrl());
		// The no-invalidation header is set on the internal writes in this class; updateResources
		// invalidates the type systems explicitly instead.
		headers.put("reqif.no.typesystem.invalidation", "true");
		headers.put("vvc.configuration", context.getConfiguration());
		// The vvc.notmapped header is added only for resources that
		// findUnmappedResourcesFromMapping found to be unmapped.
		if (isUnmapped) {
			headers.put("vvc.notmapped", "true");
		}
		
		HttpResponse putResponse = internalExecutionService.doPut(service, 
													newLocation, 
													rdfXML.getBytes(CharSet.Utf8.toString()), 
													HttpContentTypes.RdfXml.getMimeType(), 
													headers, 
													correlationId, activeChangeSet, context.getConfiguration()
													);

		// exceptions from the internal execution are passed back as a response parameter, rethrow them
		if (putResponse.getParams().getParameter("exception") != null) {
			Throwable t = (Throwable)putResponse.getParams().getParameter("exception");
			throw Throwables.propagate(t);
		}

		// importResources treats any code other than 200 as a failure.
		return putResponse.getStatusLine().getStatusCode();

	}

	/**
	 * Creates a resource by POSTing its serialized model to the service's fronting URL and returns
	 * the server path of the new resource. It returns null after a non-RRS failure, which is
	 * reported in specObjectStatus.
	 */
	private String internallyPostNonArtifactResourceModel(Model model, String projectUrl, String contentType, RRCConstants.Service service, InternalHttpExecutionContext context, String originalUri, String nameSlug, boolean isModule) throws UnsupportedEncodingException, Exception {
		String rdfXML = RDFWriterUtil.serializeModelToString(RRMProjectTemplates.getWriter(model),model,"");
		
		// The original URI in rdf:about is emptied, so the main resource is sent as a relative,
		// empty reference.
		if(originalUri != null) 
			rdfXML = rdfXML.replaceAll("rdf:about=\"" + originalUri + "\"", "rdf:about=\"\"");
		rdfXML = rdfXML.replace("http://emptyAboutUrlWorkaround", "");
			
		String locationUrl = null;

		RestParams params = context.getRestParams().init(new RestParams());
		params.setURI(	service.getServiceURI().getRRSFrontingResourceUrl()
						).setContentType(contentType
										).setMethod(HttpConstants.HttpMethod.POST.name()
													).setStream(StreamUtil.stringToUTFByteStream(rdfXML)
																).setRequestType("private"
																				 );
		
		// Sets the same no-invalidation marker as user data, because this request goes through the
		// REST client rather than headers.
		params.setUserData("reqif.no.typesystem.invalidation", "true"); //Make sure you are not polluting the type system during creates and updates than via signaling of the end of a reqif document import
		
		// A name slug is sent only for non-module resources; importResources always passes null.
		if(!isModule && nameSlug != null){
			params.setName(nameSlug);
		}

		try {
			IServiceResponse response = IRestClient.POST.create(params).execute();
			locationUrl = response.getServerPathURI();
		}
		catch (RRSException  e) {
			// RRSExceptions reach the caller unchanged; any other exception is reported and the
			// method returns null.
			throw e;
		}
		catch (Exception e) {
			String msg = "Unexpected response while creating requirement: " +
							e.getLocalizedMessage();
			logger.error(msg, e);
			addErrorStatus(NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Unexpected_response_while_creating_, e.getLocalizedMessage()), null, null, null, specObjectStatus);
		}
		return locationUrl;
	}

	/**
	 * Loads all link preferences of the project and configuration into a map keyed by artifact
	 * type URL; a later entry for the same type replaces an earlier one. When referencedLinkTypes
	 * is non-null, it also collects every link type named on either side.
	 */
	private HashMap<String, LinkPreferences> getLinkPreferencesForArtifactTypes(Set<String> referencedLinkTypes) throws Exception, IOException {
		HashMap<String, LinkPreferences> linkPreferencesMap = new HashMap<String, LinkPreferences>();
		LinkPreferencesParams linkPreferencesParams = getRestParams().init(new LinkPreferencesParams());
		linkPreferencesParams.setProjectContext(reqIfImportData.getProjectUri());
		linkPreferencesParams.setConfigurationUri(getContext().getConfiguration());

		IServiceResponse response = ILinkPreferencesService.RETRIEVE.create(linkPreferencesParams).execute();
		Model model = (Model) response.getAdapter(Model.class);
		ResIterator resIterator = model.listResourcesWithProperty(RRMLinkPreferences.artifactType);
		while (resIterator.hasNext()) {
			Resource linkPref = resIterator.next();
			LinkPreferences linkPreferences = LinkPreferences.fromModel(linkPref.getModel(), linkPref.getURI());
			String artifactTypeUrl = linkPreferences.getArtifactTypeUrl();
			linkPreferencesMap.put(artifactTypeUrl, linkPreferences);
			List<String> canBeObjectOfLinkTypes = linkPreferences.getCanBeObjectOfLinkTypes();
			for (String linkType : canBeObjectOfLinkTypes) {
				if (referencedLinkTypes != null && !referencedLinkTypes.contains(linkType) ) {
					referencedLinkTypes.add(linkType);
				}
			}
			List<String> canBeSubjectOfLinkTypes = linkPreferences.getCanBeSubjectOfLinkTypes();
			for (String linkType : canBeSubjectOfLinkTypes) {
				if (referencedLinkTypes != null && !referencedLinkTypes.contains(linkType)) {
					referencedLinkTypes.add(linkType);
				}
			}
		}

		return linkPreferencesMap;
	}

	public MappingValue getMappedValueForIdentifier(String identifier) {

		MappingValue mappedValueForID = reqIfImportData.getIdMappingForImport().getMappedValueForID(identifier);
		if (mappedValueForID == null) {
			// Going to map it to a dummy URI for now
			reqIfImportData.getIdMappingForImport().setUriForID(identifier, "http://dummy", null);
			mappedValueForID = reqIfImportData.getIdMappingForImport().getMappedValueForID(identifier);
		}
		return mappedValueForID;
	}
	
	// pass in a HashSet of name strings what we want to find the next uniques name for
	// returns a name that is not in the HashSet
	public String getUniqueName(String longName, HashSet<String> dataNamesSet) {
		// A trailing space-separated number is taken as the current suffix and removed. With
		// longName Spec 3 and a set holding Spec 4, the base is Spec, the candidate Spec 4 is
		// taken, and Spec 5 is returned.
		String uniqueName = longName;
		int suffixCount = 1;
		// use numbers at the end to create a unique name
		int lastIndexOf = uniqueName.lastIndexOf(' ');
		if(lastIndexOf > -1){
			String suffix = uniqueName.substring(lastIndexOf+1);
			// A name ending in a space gives an empty suffix and stays whole. A non-numeric last
			// word is also kept, so Open Issues becomes Open Issues 2 when that name is free.
			if(suffix.length() > 0){
				try{
					suffixCount = Integer.parseInt(suffix);
					uniqueName = uniqueName.substring(0, lastIndexOf);
				}catch(NumberFormatException e){
					// ignore, its ok here
				}
			}
		}
		// Even a name without a number gets a suffix, starting from 2.
		suffixCount += 1;
		String tmpName = uniqueName + " " + suffixCount;
		
		while(dataNamesSet.contains(tmpName)){
			suffixCount += 1;
			tmpName = uniqueName + " " + suffixCount;
		}
		
		String finalName = tmpName;

		return finalName;
	}

	// pass in a HashSet of name strings what we want to find the next uniques name for
	// returns a name that is not in the HashSet
	public String getUniqueNameForMigration(String longName, HashSet<String> dataNamesSet) {
		// Unlike getUniqueName, a trailing number is not parsed: Spec 3 first tries Spec 3 2, then
		// Spec 3 3 and so on, until a name is not in the set.
		String uniqueName = longName;
		int suffixCount = 2;

		String tmpName = uniqueName + " " + suffixCount;
		while(dataNamesSet.contains(tmpName)){
			suffixCount += 1;
			tmpName = uniqueName + " " + suffixCount;
		}
		
		String finalName = tmpName;

		return finalName;
	}

	/**
	 * Depth-first search of the hierarchy for a node whose object reference equals specObjectRef,
	 * stopping at the first match; each node's children must be a non-null list.
	 */
	public boolean findSpecObjectInSpecification(SpecHierarchy specHierarchy, String specObjectRef) {
		String specHierarchyObject = specHierarchy.getSpecHierarchyObject();
		if (specHierarchyObject != null) {
			if (specHierarchyObject.equals(specObjectRef)) {
				return true;
			}
		}
		
		List<SpecHierarchy> children = specHierarchy.getChildren();
		for (SpecHierarchy child : children) {
			boolean found = findSpecObjectInSpecification(child, specObjectRef);
			if (found)
				return found;
		}

		return false;
	}
	/**
	 * Adds increment to currentWorkCount and publishes the percentage. With 200 steps, 199 done
	 * gives 99.5, which rounds to 100 and is held at 99; 0 done rounds to 0 and is published as 1.
	 */
	public void updateWork(String status, int increment) {

		// Debug logging fires only when the status text differs from the last logged one.
		if (logger.isDebugEnabled() && !status.equals(priorStatus)) {
			logger.debugf("updateWork status[(%d+%d)/%d] -> %1.1f%% %s", currentWorkCount, increment, totalWorkCount,
					(100f * ((float)(currentWorkCount+increment)) / Math.max(1,totalWorkCount)), status);
			priorStatus = status;
		}

		currentWorkCount += increment;
		// A zero total is treated as 1, so updates made before the total is known are clamped to
		// 99.
		float percent = 100.0f * ((float)currentWorkCount) / Math.max(1, totalWorkCount);
		int roundedPercent = Math.round(percent);
		if (roundedPercent >= 100) {
			// if we round to 100, back off to 99
			roundedPercent = 99;
		}
		if (roundedPercent == 0) {
			// if we round to 0, bump to 1
			roundedPercent = 1;
		}
		// When there are more than one requirement document, need to use different percentage method
		if(totalImportFiles > 1 && reqIfImportData.getConfig().isMigrationConfiguration()) {
			roundedPercent = recalcProgressForMultipleFiles(roundedPercent);
		}
		publishRunningStatus(roundedPercent, status);
		// Publishing clears the must-update flag in the shared import data.
		if (reqIfImportData.isMustUpdateWorkStatus()) {
			reqIfImportData.setMustUpdateWorkStatus(false);
		}
	}

	/**
	 * Fits this file's 1–99 percent into its share of the whole using integer division. With 3
	 * files at 50 percent, file 1 gives 16, file 2 gives 33 + 16 = 49, and file 3 gives 66 + 16 =
	 * 82; the result is never below 1.
	 */
	private int recalcProgressForMultipleFiles(int roundedPercent) {
		int revisedPercent = roundedPercent;
		if(importNumber == 1) {
			revisedPercent = java.lang.Math.round(revisedPercent/this.totalImportFiles);
		} else if (importNumber > 1) {
			revisedPercent = java.lang.Math.round(((100/this.totalImportFiles) * (importNumber - 1)))
				+ java.lang.Math.round((revisedPercent/this.totalImportFiles));
		}
		return java.lang.Math.max(1, revisedPercent);
	}

	/**
	 * Counts a single step.
	 */
	public void updateWork(String status) {
		updateWork(status, 1);
	}
	
	/**
	 * Hands the resource and the shared id-to-URI mapping to linkFixer; callers must use the
	 * returned model, which is whatever the fixer returns.
	 */
	public Model fixupLinks(String resourceUri, Model jenaModel, ResourceFixer linkFixer) {
		Resource objectType = jenaModel.getResource(resourceUri);
		jenaModel = linkFixer.fixResource(resourceUri, jenaModel, objectType, reqIfImportData.getIdToURIMapping());
		return jenaModel;
	}

	public void updateMappingsForNewResource(String identifier, String location, String associatedObjectType) {
		updateMappingsForNewResource(identifier, location, associatedObjectType, null);
	}

	/**
	 * Records the location in the shared id-to-URI map and in the alternate-ID import mapping that
	 * persistAlternateIDMappingIfNecessary saves, so later getUrlForIdentifier calls resolve the
	 * identifier.
	 */
	public void updateMappingsForNewResource(String identifier, String location, String associatedObjectType, BigInteger boundIdentifier) {
		// Add the value to the mappings data structure
		reqIfImportData.putIdToURIMapping(identifier, location);

		reqIfImportData.getIdMappingForImport().setUriForID(identifier, location, associatedObjectType, boundIdentifier);
	}

	/*
	 * Builds a link create or update request without executing it, so that several can be executed in bulk.
	 */
	public IServiceRequest importResourcesUsingJAF(String projectUrl, String resourceUri, Model fixedModel, boolean isUpdate, boolean isUnmapped) throws Exception {
		IServiceRequest linkPost = null;
		RestParams rp = context.getRestParams();
		LinkParams lp = rp.init(new LinkParams());
		// Permission checks stay on, and type-system invalidation is suppressed as for the other
		// internal writes in this class.
		lp.setSkipPermissionCheck(false)
			.setConfigurationUri(rp.getConfigurationUri())
			.setProjectContext(rp.getProjectContext())
			.setUserData("reqif.no.typesystem.invalidation", true);		  //$NON-NLS-1$

		// The mapping change set and the active change set are attached only when present.
		if (rp.getMappingChangeSet() != null) {
			lp.setMappingChangeSet(rp.getMappingChangeSet());
		}
		if (resourceUri != null && resourceUri.isEmpty() == false) {
			lp.setConceptUri(resourceUri);
		}
		
		if (activeChangeSet != null) {
			lp.setChangeSet(activeChangeSet);
		}
		
		// A new mapped link has its main resource renamed to the empty URI and goes to CREATE.
		// Updates and unmapped links keep resourceUri and go to UPDATE, and unmapped ones are also
		// flagged as not mapped.
		if (!isUpdate && !isUnmapped) {
			ResourceUtils.renameResource(RDFUtil.getMainResource(fixedModel),"");  
			
			lp.setModel(fixedModel);
			lp.setLinkResource(linkConverter.convert(fixedModel, ""));
			
			linkPost = ILinksService.CREATE.create(lp);
		} else {
			ResourceUtils.renameResource(RDFUtil.getMainResource(fixedModel),resourceUri);
			
			lp.setLinkResource(linkConverter.convert(fixedModel, resourceUri));
			lp.setModel(fixedModel);
			if (isUnmapped) {
				lp.setNotMapped(true);
			}
			lp.setURI(URIUtil.parse(resourceUri));
			linkPost = ILinksService.UPDATE.create(lp);
		}
		return linkPost;
	}
	
	/**
	 * Lists.transform returns a lazy view, so each request is read from its update information
	 * when the bulk call iterates it.
	 */
	private List<IServiceRequest> getISRs(List<SpecRelationUpdateInformation> sruiList) {
		return Lists.transform(sruiList, new Function <SpecRelationUpdateInformation, IServiceRequest>() {
			@Override
			public IServiceRequest apply (SpecRelationUpdateInformation input) {
				return input.getISR();
			}
		});
	}
	
	/**
	 * A link with a location gets one of two OK messages: one for updates of mapped links, and one
	 * for all other links. Link fixup warnings are added in either case.
	 */
	private void updateReportingMessages(String linkLocation, SpecRelationUpdateInformation sui) {
		if (linkLocation != null) {
			if (sui.isUpdate() && !sui.isUnmapped()) {
				addOKStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_54, "Links", sui.getIdentifier(), null, linkLocation, null, linkStatus); //$NON-NLS-1$	
			}
			else {
				addOKStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_55, "Links", sui.getIdentifier(), null, linkLocation, null, linkStatus); //$NON-NLS-1$	
			}
		}
		addLinkFixupWarningsToStatus(linkStatus, "Links", sui.getIdentifier(), null); //$NON-NLS-1$	
	}
	
	/**
	 * Runs all prepared link requests in one bulk call and pairs each returned exchange with the
	 * update information at the same position.
	 */
	public void executeBulkCreateLinks(List<SpecRelationUpdateInformation> linkActionISRs) {
		
		List<IServiceRequest> isrs = getISRs(linkActionISRs);

		Collection<IServiceExchange> bulk = CoreServices.bulk(context.getRestParams(),isrs,true,true);

		Iterator<SpecRelationUpdateInformation> itr = linkActionISRs.iterator();

		// With a count mismatch the positions cannot be paired, so no result is recorded and only
		// an error is logged.
		if (bulk.size() != linkActionISRs.size()) {
			logger.error("executeBulkCreateLinks : bulk execute returned wrong number of IServiceResponses : " + bulk.size() + " : " + linkActionISRs.size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		else {
			for (IServiceExchange is : bulk) {
				SpecRelationUpdateInformation srui = itr.next();
				try {
					IServiceResponse response = is.getResponse();
					if (response != null) {
						String linkLocation = response.getServerPathURI();
						// Only a returned location updates the mappings, the import count and the
						// report.
						if (linkLocation != null) {
							logger.debug("executeBulkCreateLinks : Link created = " + linkLocation);	//$NON-NLS-1$
							updateMappingsForNewResource(srui.getIdentifier(), linkLocation, null);
							reqIfImportData.incrementImportCount();
							updateReportingMessages(linkLocation, srui);
						}
						else {
							logger.error("executeBulkCreateLinks : Link creation error!!!! "); //$NON-NLS-1$
						}
					}
				}
				catch (ForbiddenException fe) {
					// A ForbiddenException never stops the loop. When its cause message carries
					// CRRRS4506W, it is logged at debug level as an existing link.
					if (fe.getCause() != null && 
						fe.getCause().getMessage() != null && 
						fe.getCause().getMessage().contains("CRRRS4506W")) {
						logger.debug("executeBulkCreateLinks : Link already exists ignoring error!!!! "); //$NON-NLS-1$
					}
				}
				catch (Exception e) {
					logger.error("executeBulkCreateLinks : Link creation error: " + e.getMessage()); //$NON-NLS-1$
				}
			}
		}
	}
	
	/**
	 * Writes a non-link resource. A new mapped resource is POSTed and gets its location from the
	 * response; updates and unmapped resources are PUT at resourceUri. A successful write records
	 * the identifier's location in the mappings.
	 */
	public String importResources(RRCConstants.Service service, String projectUrl, String identifier, String resourceUri, Model fixedModel, Map<String, String> contentTypesMap, RDMStatus status, boolean isUpdate, boolean isUnmapped, String name, String sameAs)
			throws Exception {
		String location = null;
		
		if (!isUpdate && !isUnmapped) {
			location = internallyPostNonArtifactResourceModel(fixedModel, projectUrl, HttpContentTypes.RdfXml.getMimeType(), service, getContext(), resourceUri, null, false);

		}
		else {
			try {
				int putStatus = internallyPutModel(fixedModel, reqIfImportData.getProjectUri(),
						resourceUri, resourceUri, HttpContentTypes.RdfXml.getMimeType(), service, getContext(), isUnmapped);
				// Any status other than 200 is turned into an RRSException so it is reported below
				// in the same way as a thrown one.
				if (putStatus != 200) {
					throw RRSException.newException(putStatus);
				}

				location = resourceUri;
			} catch (RRSException e) {
				// A failed PUT is logged and reported against the identifier in status. location
				// stays null, so no mapping is recorded, and exceptions other than RRSException
				// propagate.
				String errorMsg = Integer.toString(e.getErrorCode());
				logger.error(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_182, new String[]{resourceUri, errorMsg}));
				addErrorStatus(e, NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_182, new String[]{resourceUri, errorMsg}), null, identifier, resourceUri, sameAs, name, status);
			}
		}

		if (location != null) {
			// Update local mappings so references to this resource can be updated
			updateMappingsForNewResource(identifier, location, null);
		}
		
		return location;
	}

	/**
	 * Sets the flag on both the package and the shared import data so that both report the same
	 * value.
	 */
	private void setDOORS(boolean value) {
		reqIfImportData.getPackage().setDOORS(value);
		reqIfImportData.setDOORS(value);
	}

	@Override
	protected void execute() throws Exception {
		// The order matters. Tool detection comes before processApplicationInformation, which
		// reads its flag; then comes the import, then collection of this file's definition parts,
		// and finally storing the definition for the last file.
		PerfLog perf = PerfLog.getInstanceForLogger(logger, "execute");
		try {
			ReqIFHeader h = reqIfImportData.getPackage().getHeader();
			// DOORS is detected from the ReqIF tool id, or from the source tool id when no ReqIF tool id is set
			if (h != null) {
				String reqIFToolId = h.getReqIFToolId();
				perf.log("reqIFToolId=%s", reqIFToolId);
	
				if (reqIFToolId != null && reqIFToolId.contains("DOORS")) {
					setDOORS(true);
				} else {
					reqIFToolId = h.getSourceToolId();
					if (reqIFToolId != null && reqIFToolId.contains("DOORS") && (h.getReqIFToolId()==null || h.getReqIFToolId().length() == 0)) {
						setDOORS(true);
					}                                                                                                          
				}
			}

			perf.log("processApplicationInformation");
			processApplicationInformation();
			perf.log("updateResources");
			updateResources();

			// Each file's content configurations and views are appended, so when several files go
			// through this command the lists grow across calls.
			if (reqIfImportData.getDefinition() != null) {
				existingContentInDef.addAll(reqIfImportData.getDefinition().getContentConfigurations());
				existingViewsInDef.addAll (reqIfImportData.getDefinition().getViews());
			}
			
			// importNumber and totalImportFiles both default to 1, so a single-file import always
			// generates the definition.
			if(importNumber == totalImportFiles){
				perf.log("generateReqIFDefinition");
				generateReqIFDefinition();
			}

		}
		catch (ReqIfFailedException e) {
			// A ReqIfFailedException is passed through perf.endTiming and rethrown; timing is also
			// ended in finally.
			throw (ReqIfFailedException)perf.endTiming(e);
		} finally {
			perf.endTiming();
		}
	}

	/**
	 * Stores the generated definition. It merges the accumulated content and views, gives the
	 * definition an identifier if it has none, reserves one URI for its slug, creates it in
	 * storage and records its fronting URI.
	 */
	private void generateReqIFDefinition() {
		// save ReqIFDefinition
		if (reqIfImportData.getDefinition() != null) {
			// A non-empty accumulated list replaces the definition's own list; an empty one leaves
			// it as it was.
			if (!existingContentInDef.isEmpty()) {
				reqIfImportData.getDefinition().setContentConfigurations(existingContentInDef);
			}
			if (!existingViewsInDef.isEmpty()) {
				reqIfImportData.getDefinition().setViews(existingViewsInDef);
			}
			
			if (reqIfImportData.getDefinition().getIdentifier() == null) {
				String uniqueID = ReqIfImportUtilities.generateAlternateId();
				reqIfImportData.getDefinition().setIdentifier(uniqueID);
			}

			// reserve a URL
			IReserveURIService reserveUriService = (IReserveURIService)Activator.getInstance().getService(IReserveURIService.class);
			List<String> reserveURIs = reserveUriService.reserveURIs(1, Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.ReqIf.getFrontingName());
			String idSlug = null;
			// When no URI is reserved, the slug stays null and the create goes ahead with a null
			// name.
			if (reserveURIs != null && !reserveURIs.isEmpty()) {
				idSlug = ReqIfImportUtilities.getSlugFromURI(reserveURIs.get(0));
			}

			// save it
			String url = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.ReqIf.getStorageName();
			try {
				StorageParams createParams = context.getOauthStorageParams();
				Model model = reqIfImportData.getDefinition().toModel();
				
				createParams.setURI(url)
							.setName(idSlug)
							.setConfigurationUri(getContext().getConfiguration())
							.setProjectContext(reqIfImportData.getProjectUri())
							.setModel(model)
							.setContentType(HttpContentTypes.RdfXml.getMimeType())
							.setComponent(reqIfImportData.getConfig().getImportToComponent());

				IServiceResponse response = IStorageService.CREATE.create(createParams).execute();

				// remember the fronting uri of the generated reqif definition
				String storageUrl = response.getServerPathURI();
				// The stored resource's id is its last path segment; for example, a server path
				// ending in /abc yields the front-side URL, the ReqIF fronting name and abc,
				// joined by slashes.
				String id = storageUrl.substring(storageUrl.lastIndexOf("/")+1);

				reqIfImportData.setGeneratedReqifDefinitionUri(Config.getInstance().getRDMFrontSideURL() +
						"/" + RRCConstants.Service.ReqIf.getFrontingName() +
						"/" + id);
			}
			catch (RRSException e) {
				// A storage failure is only logged, and the generated definition URI is not set by
				// this call.
				logger.error(RRSNLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_64, new Object[] { url }), e);
			}
		}
	}

	@Override
	protected void validate() throws Exception {
		//no validation required
	}

	/**
	 * Wraps the phase message in a new RRM model under an anonymous root resource and publishes it
	 * as Running status with the percentage.
	 */
	private void publishRunningStatus(int percent, String phaseMessage) {
		Model statusModel = RRMModel.initialiseRRMModel();
		Resource rootResource = statusModel.createResource();
		rootResource.addProperty(
				ProjectTemplateProgress.taskPhase, statusModel
						.createTypedLiteral(phaseMessage));

		publishStatus(RRSCommandStatus.Running.name(), phaseMessage, percent, getJfsServices(), statusModel);
	}

	public String getGeneratedReqifDefinitionUri() {
		return reqIfImportData.getGeneratedReqifDefinitionUri();
	}

	/**
	 * Returns the folder URI for a ReqIF folder. A mapped folder that still exists and is not
	 * unmapped is reused. An unmapped one is re-created under its old concept URI. An unknown or
	 * deleted one is created under parentFolderUri with a new URI.
	 */
	public String createFolder(com.ibm.rdm.fronting.server.common.reqif.Folder f, String parentFolderUri) {
		Folder folder = new Folder();
		String location = null;

		// find out if the folder is mapped
		String urlForIdentifier = getUrlForIdentifier(f.getIdentifier());
		
		boolean isUnmapped = false;
		
		if (urlForIdentifier != null){
			boolean notFound = false;

			// Existence is checked only for folders that are not unmapped. Check failures other
			// than not-found or gone are logged, and the folder is treated as existing.
			if (isUnmapped(f.getIdentifier()) == false) {
				// see if the uri still exists....
				StorageParams storageParams = getContext().getStorageParams();
				try {

					IStorageService storageService =  (IStorageService)Activator.getInstance().getService(IStorageService.class);
					storageService.checkForResource(storageParams.setURI(urlForIdentifier));
				}
				catch (NotFoundException e) {
					// not there any more, so it is created again
					notFound = true;
				} catch (GoneException e) {
					// ok, we can create it since its gone now
					notFound = true;
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			else {
				isUnmapped = true;
				// found but unmapped so we have to re-create anyway
				notFound = true;
				// just add information in the log...
				debugRemappingResource(urlForIdentifier);
			}

			// Reuse counts as an import but adds no work step and ignores parentFolderUri.
			if (!notFound && !isUnmapped) {
				addInfoStatus(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_35, urlForIdentifier), "Folders", f.getIdentifier(), urlForIdentifier, null, f.getLongName(), folderStatus);

				reqIfImportData.setImportCount(reqIfImportData.getImportCount()+1);
				return urlForIdentifier;
			}
		}

		String title = f.getLongName();
		
		// title
		folder.setTitle(title);

		// parent
		Parent parent = new Parent();
		parent.setUri(parentFolderUri);
		folder.setParent(parent);

		// create and parse (get the URL from the result)
		try {
			FolderParams folderParams = getContext().getRestParams().init(new FolderParams());
			folderParams.setProjectContext(reqIfImportData.getProjectUri());
			folderParams.setConfigurationUri(getContext().getConfiguration());
			folderParams.setFolder(folder);
			
			IServiceResponse folderCreateResponse;
			// A new folder's URI is recorded in the mappings; a re-created folder keeps its
			// concept URI, which the mapping already holds.
			if (!isUnmapped) {
				folderCreateResponse = IFolderService.CREATE.execute(folderParams);
				folder = (Folder)folderCreateResponse.getProperty("FOLDER_POJO");
							
				location = folder.getUri();
				updateMappingsForNewResource(f.getIdentifier(), location, null);
			}
			else {
				// re-create with the fixed concept uri
				folderParams.setConceptUri(urlForIdentifier);
				folder.setUri(urlForIdentifier);
				folderParams.setIsCreationWithFixedConcept(true);
				folderCreateResponse = IFolderService.CREATE.execute(folderParams);
				folder = (Folder)folderCreateResponse.getProperty("FOLDER_POJO");

				location = urlForIdentifier;
			}
			addOKStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_1, "Folders", f.getIdentifier(), title, location, null, folderStatus); //$NON-NLS-1$
			reqIfImportData.setImportCount(reqIfImportData.getImportCount()+1);
		}
		catch (Exception e) {
			logger.error(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__1, e.getMessage()), e);

			// A failure is reported under folders, and the method returns null.
			addErrorStatus(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__1, e.getMessage()), null, new String[] { "Type", "ReqIF Identifier" }, new String[] { "Folders", f.getIdentifier() }, folderStatus);
		}

		// Every creation attempt, whether it succeeded or failed, counts as one work step.
		updateWork(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__0, title));
		return location;
	}
	
	/**
	 * The artifact form scans spec object types that are not specification types.
	 */
	private void checkPackageForArtifactTypeImportAttrDef(final String specObjTypeSysAttrDef) {
		checkPackageForImportAttrDef(specObjTypeSysAttrDef, false);
	}

	private void checkPackageForModuleTypeImportAttrDef(final String specTypeSysAttrDef) {
		checkPackageForImportAttrDef(specTypeSysAttrDef, true);
	}
	
	/**
	 * For each type of the requested kind, records the first attribute definition whose long name
	 * equals typeSysAttrDef and whose data type is a single-valued enumeration. A null name skips
	 * both the scan and its messages.
	 */
	private void checkPackageForImportAttrDef(final String typeSysAttrDef, final boolean module) {
		if (typeSysAttrDef == null) {
			return;
		}

		ReqIfPackage reqifPackage = reqIfImportData.getPackage();

		for (SpecObjectType sot : reqifPackage.getSpecObjectTypes()) {
			// With module set, only specification types are scanned; otherwise only plain spec
			// object types are scanned.
			if (module != (sot instanceof SpecificationType)) {
				continue;
			}
			for (com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition attrDef : sot.getAttributeDefinitions()) {
				if (attrDef.getLongName().equals(typeSysAttrDef)) {
					// must be enumeration and not multivalued
					if (reqifPackage.getDataTypeByIdentifier(attrDef.getTypeRef()) instanceof DataTypeEnumeration && !attrDef.isMultiValued()) {
						if (module) {
							reqIfImportData.addToModuleTypeImportAttrDefs(attrDef.getIdentifier());
							break;
						} else {
							reqIfImportData.addToArtifactTypeImportAttrDefs(attrDef.getIdentifier());
							break;
						}
					} else {
						// A name match with the wrong data type, or with multiple values, is
						// reported, and the search continues with that type's next attribute
						// definition.
						final String message = module ?
								RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_103b :
								RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_103a;
						addInfoStatus(NLS.bind(message, new String[] { attrDef.getIdentifier() }), null, null, summaryStatus);
					}
				}
			}
		}	
		
		// && binds tighter than ||, so the condition is true when no definitions of the requested
		// kind are held in the shared import data.
		if ( module && reqIfImportData.getModuleTypeImportAttrDefs().isEmpty() ||
			!module && reqIfImportData.getArtifactTypeImportAttrDefs().isEmpty()) {
			final String message = module ? 
					RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_102b : 
					RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_102a;

			addInfoStatus(message, null, null, summaryStatus);
		}
	}
	/**
	 * Sets this file's 1-based position among the files being imported.
	 */
	public void setImportNumber(int importNumber){
		this.importNumber = importNumber;
	}
	public void setTotalFilesNumber(int totalImportFiles){
		this.totalImportFiles = totalImportFiles;
	}
}

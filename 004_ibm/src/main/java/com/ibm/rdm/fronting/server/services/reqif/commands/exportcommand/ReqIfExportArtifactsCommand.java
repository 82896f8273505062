/*
 * Builds a ReqIF export package from the modules, artifacts, links, types, views, tags and folders
 * chosen by a ReqIF definition, zips it with any wrapped binary files, and posts the archive as a
 * new ReqIF package resource. Each core ReqIF section is written into its own in-memory
 * OutputWriter buffer, and the tool-extension metadata into another; execute copies the buffers to
 * one cached stream in the order the document needs once they are complete.
 * writeOutModulesAndArtifacts fills shared sets such as processedArtifacts, referencedTypes,
 * boundResourceToResourceMap and resourceInFoldersSet, which the later link, type, tag and folder
 * steps read, so it must run first. Most steps have two paths: when RepositoryVersion.is06Aware()
 * is true they use model-item handles and query services, otherwise SPARQL queries and REST
 * storage. Progress is published as a percentage, and each exported or skipped item is recorded in
 * a per-category status object.
 */
package com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.folder.ContainedResource;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.Parent;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLinkPreferences;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.linkPreferences.LinkPreferences;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.DescribeResults;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.RestrictedAttribute;
import com.ibm.rdm.fronting.server.common.reqif.WrappedResource;
import com.ibm.rdm.fronting.server.common.reqif.service.ContentConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.HierarchyFolder;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFPackageDescriptor;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFViewDefinition;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.common.util.ZipUtils;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.vvc.ComponentInfo;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.compact.internal.CompactParams;
import com.ibm.rdm.fronting.server.compact.internal.loader.LocationDataLoader;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.artifacts.isrs.storage06.Read06WrappedResource;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.IDoNothingInterface;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.linkPreferences.ILinkPreferencesService;
import com.ibm.rdm.fronting.server.core.linkPreferences.LinkPreferencesParams;
import com.ibm.rdm.fronting.server.core.nav.Bookmark;
import com.ibm.rdm.fronting.server.core.nav.BookmarkParams;
import com.ibm.rdm.fronting.server.core.nav.ContainedResourceParams;
import com.ibm.rdm.fronting.server.core.nav.IBookmarkService;
import com.ibm.rdm.fronting.server.core.nav.IContainedResourcesService;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderHelper;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.ModuleResourceSummary;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.Module06Storage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.rrs.repurpose.referenceFixUp.RRCContentLinksSaxHandler;
import com.ibm.rdm.fronting.server.rrs.repurpose.referenceFixUp.ReferencedArtifactsHelper;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.ReqifImportExportChangeType;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateProgress;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.reqif.commands.AttDefInfo;
import com.ibm.rdm.fronting.server.services.reqif.commands.BaseReqifImportExportStatusCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.ModelToReqIFXMLConverter;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.views.ReqIfModuleViewContext;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.views.ReqIfModuleViewScope;
import com.ibm.rdm.fronting.server.services.reqif.internal.LinkEndModuleLocation;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIfPackageUploadPostRequest;
import com.ibm.rdm.fronting.server.services.reqif.internal.XMLNamespaceAwareWriter;
import com.ibm.rdm.fronting.server.services.reqif.internal.XMLWriter;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementCommandHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.ConverterUtils;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.ReqIFMappingContextConverterFactory;
import com.ibm.rdm.fronting.server.services.uid.AlternateIDExportMapping;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDExportMapping;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDService;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.services.uid.ReqIFIdentifierContext;
import com.ibm.rdm.fronting.server.services.uri.Decoration;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.uri.UriDecorator;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IJAFConfigurationManagementService;
import com.ibm.rdm.fronting.server.services.vvc.IRMComponentService;
import com.ibm.rdm.fronting.server.services.vvc.OriginalComponentCache;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.services.wrappedresources.internal.WrapperResourceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.FrontingUriHandleUtil;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;
import com.ibm.rdm.service.artifacts.model.IArtifact;
import com.ibm.rdm.service.artifacts.model.IArtifactHandle;
import com.ibm.rdm.service.core.provider.IArtifactFactory;
import com.ibm.rdm.service.core.provider.IRequirementsService;
import com.ibm.rdm.service.core.provider.ITypeFactory;
import com.ibm.rdm.service.core.query.ILinkQueryService;
import com.ibm.rdm.service.core.query.IRequirementQueryService;
import com.ibm.rdm.service.core.query.ITagQueryService;
import com.ibm.rdm.service.folders.model.IFolderHandle;
import com.ibm.rdm.service.provider.IModelItem;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.rdm.service.query.IModelDataQueryResult;
import com.ibm.rdm.service.reqif.model.IReqIFMappingContext;
import com.ibm.rdm.service.reqif.provider.IReqIFFactory;
import com.ibm.rdm.service.reqif.provider.IReqIFMappingContextService;
import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.eclipse.osgi.util.NLS;

/**
 * Command that runs one export; its fields collect state across the phases of execute, so an
 * instance serves a single run. The constructor only picks module storage and works out the
 * component flags; all querying and writing happens in execute.
 */
public class ReqIfExportArtifactsCommand extends BaseReqifImportExportStatusCommand{
	private static final PerfLog.Logger logger = PerfLog.getLogger(ReqIfExportArtifactsCommand.class);
	/**
	 * URIs of exported modules, artifacts and bound core artifacts whose parent folders still have
	 * to be found. buildContainedFolderTree removes entries as it places them, so the set is empty
	 * once the folder tree has been built.
	 */
	private final HashSet<String> resourceInFoldersSet = new HashSet<String>();
	/**
	 * Maps a module artifact (binding) URL to the core artifact it binds. Its values count as
	 * exported when links and tags are filtered, and the map is handed to generateCoreArtifacts so
	 * those core artifacts are written too.
	 */
	private final HashMap<String,String> boundResourceToResourceMap = new HashMap<String,String>();
	private final ReqIFDefinition reqIFDefinition;
	private String reqifPackageUri;
	
	/**
	 * Created at the start of execute; holds the view filters of modules exported through a view,
	 * and is asked per artifact whether its primary text and attributes fall inside a view scope.
	 */
	private ReqIfModuleViewContext moduleViewContext = null;	
	
	/**
	 * Wrapped binary files to put in the zip, keyed by their ReqIF identifier; filled while
	 * artifacts are read and cleared once the archive entries are written.
	 */
	private final HashMap<String,WrappedResource> wrappedResourcesHashMap = new HashMap<String,WrappedResource>();
	/**
	 * Artifacts found not to wrap a binary; together with linkedArtifactsToWrappedResources it
	 * lets isKnownWrappedResource tell known wrappers, known non-wrappers and unknown URIs apart.
	 */
	private final HashSet<String> nonWrappedResourceSet = new HashSet<>();
	int uniqueArtifactNameCount = 1;
	int uniqueModuleNameCount = 1;
	/**
	 * Every URI already written or queued for export. It stops an artifact from being exported
	 * twice, and it is the main test of whether a link end or tagged resource is part of the
	 * package.
	 */
	private final Set<String> processedArtifacts = new HashSet<String>();
	/**
	 * URIs of modules written as specifications; passed to the view converter.
	 */
	private final Set<String> modules = new HashSet<String>();
	/**
	 * Artifact type URIs seen on exported modules and artifacts; writeOutTypes writes one spec
	 * type for each.
	 */
	private final Set<String> referencedTypes = new HashSet<String>();
	/**
	 * Filled with the types of heading module artifacts in getModuleRequirements and checked in
	 * writeOutTypes when each artifact type is converted.
	 */
	private final Set<String> typesToAddHeadingTo = new HashSet<String>();
	/**
	 * Artifact URI to the ReqIF identifier of the binary it wraps; shared with the converter so it
	 * can point an object at its wrapped file.
	 */
	private final HashMap<String,String> linkedArtifactsToWrappedResources = new HashMap<>();
	private IModuleStorage storage;
	
	protected static final String EMPTY_STRING = "";

    /**
     * Base URI passed to Jena when parsing RDF/XML strings, so relative references in the parsed
     * document resolve against a non-empty base.
     */
    public static final String EMPTY_URL_PLACEHOLDER = "http://emptyAboutUrlWorkaround"; //$NON-NLS-1$
    private final String projectUri;
    private final String componentUri;
    /**
     * True only when the project's original component is the one being exported; link ends with no
     * component information are treated as belonging to that component.
     */
    private final boolean isInitialComponent;
    private  List<String> enumTypes;
    /**
     * Counters shared by several phases; each phase resets exportCount before it counts, so a
     * status line reports whatever the phase that last set the counter left there.
     */
    private int totalCount;
    private int exportCount;
    private boolean includeModuleNames;
	/**
	 * Maps URIs to ReqIF identifiers; built in populateAlternateIDService, extended with
	 * getIDAndSetIfNotExist during the export, then validated and persisted at the end of execute.
	 */
	private IAlternateIDExportMapping idMappingForExport;
	
	/**
	 * Module asset folder to module URL, filled in writeOutSpecification and given to
	 * generateFolders so folders holding module assets can be tied to their modules.
	 */
	private final Map<String,String> assetFolderToModuleMap = new HashMap<String,String>();
	
    private ModelToReqIFXMLConverter converter;

    private IConfigurationCacheService configurationCacheService  = Activator.getInstance().getService(IConfigurationCacheService.class);

    /**
     * Well-known attribute definitions (title, primary text, identifier, artifact format) for the
     * project, loaded at the start of execute and read by most later steps.
     */
    private NamedAttributeDefinitions namedAttributeDefinitions;
	
	/**
	 * One buffer per core section, so sections can be filled in whatever order the data arrives
	 * and still be copied to the output in the order execute fixes.
	 */
	private final OutputWriter dataTypesOutputWriter = new OutputWriter(3);
	private final OutputWriter specTypesOutputWriter = new OutputWriter(3);
	private final OutputWriter specObjectsOutputWriter = new OutputWriter(3);
	private final OutputWriter specRelationsOutputWriter = new OutputWriter(3);
	private final OutputWriter specificationsOutputWriter = new OutputWriter(3);
	private final OutputWriter specRelationGroupsOutputWriter = new OutputWriter(3);

	
	/**
	 * Finds artifacts referenced from an artifact's primary text, resolved against the front-side
	 * URL of the server.
	 */
	private final ReferencedArtifactsHelper raHelper = new ReferencedArtifactsHelper(Config.getInstance().getRDMFrontSideURL());
	/**
	 * All links in the project, loaded at most once by loadLinksForContext for the non-06 path;
	 * the list below holds the same data for the 06 path.
	 */
	private QueryResults allLinksInContext;
	private List<ReqIFExportLinksData> allLinksInContext06 = new ArrayList<>();

    /**
     * Links with a module at either end; written as specification relations after SPEC-RELATIONS
     * is closed.
     */
    private List<ModuleLinkInfoStruct> moduleLinks = new ArrayList<ModuleLinkInfoStruct>();
    
    /**
     * Module identifiers the converter flags as using DDC by attribute; when non-empty, execute
     * writes the DDC-mode section for them.
     */
    private  Set<String> ddcByAttributeModules = new HashSet<>();
    
    private final String mappingContextUri;
    private IReqIFMappingContext mappingContext;
    
    /**
     * Holds the type mappings of the optional mapping context and collects the attributes the
     * converter remaps, which execute reports.
     */
    private ReqIFExportMappingContext exportMappingContext;

	private final IUriToModelItemHandleConverter uriToHandle = Activator.getInstance().getService(IUriToModelItemHandleConverter.class);
	
    /**
     * Picks module storage by repository version before anything else; projectUri and componentUri
     * must not be null, otherwise Preconditions throws NullPointerException. The storage chosen
     * here is used by getModuleContainingArtifact, while writeOutSpecification creates its own.
     */
    protected ReqIfExportArtifactsCommand(final InternalHttpExecutionContext context, final ReqIFDefinition definition, final String projectUri, final String componentUri, final boolean includeModuleNames, final String mappingContextUri_) throws IOException {
		super(context);
		
		if (RepositoryVersion.is06Aware()){
			storage = Module06Storage.create(context);
		}else{
			storage = ModuleStorage.create(context);
		}
		
		Preconditions.checkNotNull(componentUri);
		Preconditions.checkNotNull(projectUri);
		this.reqIFDefinition = definition;
        this.projectUri = projectUri;
        this.componentUri = componentUri;
		this.includeModuleNames = includeModuleNames;
		
        //need to determine whether this is the initial component for the project
        String initialComponentForProject = OriginalComponentCache.getOriginalComponent(projectUri);
        if (initialComponentForProject == null) {
            isInitialComponent = false;
        }else {
            isInitialComponent = initialComponentForProject
                    .equals(componentUri);
        }
        this.mappingContextUri = mappingContextUri_;
        this.exportMappingContext = new ReqIFExportMappingContext();
	}

	/**
	 * Writes project, component and the definition's own log text in one info entry, so the whole
	 * setup of a run appears together.
	 */
	private void logExecutionStart() {
		String logString = "Starting ReqIF definition export\r\n";
		logString += "-- Project = " + this.projectUri + " Component = " + this.componentUri + "\r\n"; //$NON-NLS-1$
		logString += this.reqIFDefinition.getLogString();
		logger.info(logString);
	}
	
	/**
	 * Builds a fresh status model carrying the phase message as a typed literal and publishes it
	 * as Running with the given percent, so the caller can follow the export.
	 */
	private void publishRunningStatus(int percent, String phaseMessage) {
		Model statusModel = RRMModel.initialiseRRMModel();
		Resource rootResource = statusModel.createResource();
		rootResource.addProperty(ProjectTemplateProgress.taskPhase, statusModel.createTypedLiteral(phaseMessage));
		publishStatus(RRSCommandStatus.Running.name(), phaseMessage, percent, getJfsServices(), statusModel);
	}

	@Override
	protected void execute() throws Exception {
		// The link query runs first because it can be slow; later calls to loadLinksForContext
		// reuse the loaded result.
		publishRunningStatus(1, ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_74);
		loadLinksForContext();
		publishRunningStatus(5, ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_74);

		ICachedContentService cachedContentService = (ICachedContentService) Activator.getInstance().getService(ICachedContentService.class);
		// The whole ReqIF document is streamed into cached content; its input stream becomes the
		// .reqif entry of the zip, and both streams are closed in the finally block.
		final CachedContent cachedContent = cachedContentService.createCachedContent(-1L);
		try {
			logExecutionStart();
			final OutputStream outputStream = cachedContent.getOutputStream();
			
			// Must exist before writeOutModulesAndArtifacts, which registers module views in it
			// and reads it per artifact.
			moduleViewContext = new ReqIfModuleViewContext(super.context, this.projectUri);

	        this.namedAttributeDefinitions = ReqIfExportUtilities.retrieveNamedAttributeDefinitions(this.projectUri, super.getContext().getConfiguration());
	        
	        // A mapping context is read only when a URI was given; if none resolves, no type
	        // mappings are set and the converter works without them.
	        if (!Strings.isNullOrEmpty(this.mappingContextUri)) {
	        	this.mappingContext = getMappingContext(this.mappingContextUri, this.context.getConfiguration());
	        	if (this.mappingContext != null) {
	        		this.exportMappingContext.setTypeMappings(mappingContext.getIncludedTypeMappings());	 
	        	}
	        }
	        
			// Runs before the converter is built because the converter receives
			// idMappingForExport, which this call sets.
			final IAlternateIDService alternateIDService = populateAlternateIDService();
			RDMStatus globalStatus = getRDMStatus();
	        List<String> editableAttributeUrls = getEditableAttributeUrlList(this.reqIFDefinition
	        		.getRestrictedAttributes());			
			this.converter = new ModelToReqIFXMLConverter(this.projectUri, super.getContext(), this.idMappingForExport, super.linkfixupWarnings, this.wrappedResourcesHashMap, linkedArtifactsToWrappedResources, this.namedAttributeDefinitions, globalStatus, editableAttributeUrls, this.exportMappingContext);		
			
			// The document header goes straight to the stream, ahead of every buffered section.
			XMLWriter coreWriter = new XMLWriter(outputStream);
			this.converter.generateStart(coreWriter);
			coreWriter.flush();
	
			OutputWriter metaDataOutputWriter = new OutputWriter(1, Optional.of("rm"));
			XMLNamespaceAwareWriter extendedMetadataWriter = metaDataOutputWriter.getXmlWriter();
	
			// Opens the tool-extension wrapper; every metadata phase writes inside it and it is
			// closed just before the buffer is copied to the stream.
			extendedMetadataWriter.startTagIgnorePrefix("TOOL-EXTENSIONS", null, true);			
			extendedMetadataWriter.startTagIgnorePrefix("REQ-IF-TOOL-EXTENSION", null, true);			
			extendedMetadataWriter.startTag("EXCHANGE-CONVERSATION", "reqif-common", null);
			extendedMetadataWriter.startTag("IDENTIFIER", "reqif-common", null, false); //$NON-NLS-1$
			extendedMetadataWriter.append(this.reqIFDefinition.getIdentifier());
			extendedMetadataWriter.endTag("IDENTIFIER", "reqif-common", false); //$NON-NLS-1$
			extendedMetadataWriter.endTag("EXCHANGE-CONVERSATION", "reqif-common"); //$NON-NLS-1$
			
			// The component configuration is recorded in the summary only when the project has
			// more than one component.
			if (this.configurationCacheService.getComponentsForProject(super.context.getProjectContext()) != null 
					&& this.configurationCacheService.getComponentsForProject(super.context.getProjectContext()).size() > 1) {
				this.summaryStatus.setComponentConfiguration(super.context.getConfiguration());
			}
			
			List<ContentConfiguration> contentConfigurations = this.reqIFDefinition.getContentConfigurations();
			// Writes specifications and spec objects and fills the shared sets; links, types, tags
			// and folders all depend on what it records.
			writeOutModulesAndArtifacts(extendedMetadataWriter, contentConfigurations);
	
			// Runs after artifacts because wrapped resources and diagram assets are collected
			// while artifacts are read.
			converter.convertWrappedResources(extendedMetadataWriter);
			converter.convertDiagramAssets(extendedMetadataWriter);
			publishRunningStatus(75, ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_74);
			
			Set<String> referencedLinkTypes = new HashSet<String>();
			// When links are excluded the summary still gets a link line with zero exported.
			if (this.reqIFDefinition.isIncludeLinks()){
				writeOutLinks(this.specRelationsOutputWriter.getXmlWriter(), extendedMetadataWriter,referencedLinkTypes);
				publishRunningStatus(80, ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_74);
			}else{
				addLinksInfo(0);
			}
	
			// Runs after links so that every link type used by an exported link is in
			// referencedLinkTypes and gets a spec type.
			writeOutTypes(extendedMetadataWriter,referencedLinkTypes);
			
			// Remapped attributes give one summary line with the count in both columns, then one
			// line each in the data type and attribute definition statuses.
			if (this.exportMappingContext.hasRemappedAttributes()) {
				
				HashMap<String, String> remappedList = this.exportMappingContext.getRemappedAttributes();
				int remappedCount = remappedList.size();
				
				addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_90,remappedCount), new String[] { "Total Available", "Total Imported" }, //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
	                new String[] { String.valueOf(remappedCount), String.valueOf(remappedCount) }, this.summaryStatus);
				// add each of the remapped attributes 
				
				for (Map.Entry<String, String> entry : remappedList.entrySet()) {
					addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_91,entry.getValue()),null, new String[] { entry.getValue()}, this.dataTypeStatus);
					addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_92,new String[]{entry.getKey(), entry.getValue()}),null, new String[] { entry.getKey(), entry.getValue()}, this.attDefStatus);
				}
				
			}
			
			publishRunningStatus(85, ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_74);
			if (this.reqIFDefinition.isIncludeViews()){
				writeOutViewDefinitions(extendedMetadataWriter,this.reqIFDefinition.getViews());
				publishRunningStatus(90, ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_74);
			}
			
			if (this.reqIFDefinition.isIncludeTags()){
				writeOutTags(extendedMetadataWriter);
				publishRunningStatus(92, ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_76);
			}else{
				addTagsInfo(0);
			}
			
			//now write out the actual core content				
			this.dataTypesOutputWriter.copy(outputStream);				
			this.specTypesOutputWriter.copy(outputStream);					
			this.specObjectsOutputWriter.copy(outputStream);			
			this.specRelationsOutputWriter.copy(outputStream);
			this.specificationsOutputWriter.copy(outputStream);
			
			// Relation groups are generated only now, after all links have been converted.
			this.converter.generateSpecRelationGroups(this.specRelationGroupsOutputWriter.getXmlWriter());
			this.specRelationGroupsOutputWriter.copy(outputStream);
			
			// Closes the core content, which is why it must follow the last buffered section and
			// precede the metadata copy.
			coreWriter = new XMLWriter(outputStream,false,3);
			this.converter.generateEndCoreContent(coreWriter);
			coreWriter.flush();
		
			// Writes the core artifacts bound by module artifacts into the metadata, using the map
			// filled while module artifacts were converted.
			this.converter.generateCoreArtifacts(this.boundResourceToResourceMap,extendedMetadataWriter);									
			// When folders are excluded the summary still gets a folder line with zero exported.
			if (this.reqIFDefinition.isIncludeFolders()){
				processFolders(extendedMetadataWriter);
			}else{
				addFoldersInfo(0);
			}
			
			// POPULATE Aliases in TOOL EXT Metadata for any attribute definitions in the export set
			this.converter.populateAttributeDefinitionAliases(extendedMetadataWriter);

			if (!ddcByAttributeModules.isEmpty()) {
				writeDDCModeInformation(extendedMetadataWriter,this.reqIFDefinition,ddcByAttributeModules);
			}
			// Closing the wrapper must precede the copy, because the metadata buffer is written
			// out in one piece.
			extendedMetadataWriter.endTagIgnorePrefix("REQ-IF-TOOL-EXTENSION", true); //$NON-NLS-1$
			extendedMetadataWriter.endTagIgnorePrefix("TOOL-EXTENSIONS", true); //$NON-NLS-1$
			metaDataOutputWriter.copy(outputStream);
			
			// The document end follows the metadata, closing the root element opened by
			// generateStart.
			coreWriter = new XMLWriter(outputStream,false,1);
			this.converter.generateEnd(coreWriter);
			coreWriter.flush();
			
			publishRunningStatus(95, ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_74);
			
			// The identifier mapping is checked against the type system, validated and persisted
			// only after the whole document is written, so identifiers created during the export
			// are saved too.
			IProjectTypeSystemProvider typeSystemProvider = Activator.getInstance().getService (IProjectTypeSystemProvider.class);
	   		IProjectTypeSystem projectTypeSystem = typeSystemProvider.getProjectTypesystem(projectUri, super.getContext().getConfiguration());

	         ReqIFIdentifierContext.processMatchingIdentifierSets(this.idMappingForExport, projectTypeSystem);
	         alternateIDService.validateAlternateIDMapping(idMappingForExport, context, new ArrayList<>());
	         alternateIDService.persistAlternateIDMapping(idMappingForExport, super.getContext());
			
			             			
			// The archive entry name ends up as Requirements.reqif.
			String reqifFileName = null;
		
			if(reqifFileName == null){
				reqifFileName = "Requirements"; //$NON-NLS-1$
			}
			if (!reqifFileName.endsWith(".reqif")) { //$NON-NLS-1$
				reqifFileName = reqifFileName + ".reqif"; //$NON-NLS-1$
			}
			
			// A failure adding the document is logged and the archive is still built with any
			// wrapped resources.
			ZipUtils.Zipper zipper = new ZipUtils.Zipper();
			try {								
				zipper.add(cachedContent.getInputStream(), reqifFileName);
			}
			catch (Exception ex) {
				logger.error(ex);
			}
		
			exportWrappedResourcesToZip(zipper);						
			// Cleared once the wrapped files are in the zip, releasing the collected entries.
			this.wrappedResourcesHashMap.clear();
			byte[] bytes = zipper.getAndClose();			
			// Posts the zip as a new package resource; this also sets reqifPackageUri and the
			// outer response headers.
			generateReqIFPackageResource(bytes,HttpContentTypes.ApplicationZip.getMimeType(),this.reqIFDefinition.getUri());
			publishRunningStatus(98, ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_74);
		} catch (Throwable ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally{
			cachedContent.getInputStream().close();
			cachedContent.getOutputStream().close();
		}
	}

	/**
	 * Loads every link of the project once. The 06 path reads all links of the current
	 * configuration into ReqIFExportLinksData records and closes the query result; the other path
	 * runs one SPARQL query with the query timeout disabled. Each path skips loading when its
	 * cache already holds data.
	 */
	private void loadLinksForContext() {
		if (RepositoryVersion.is06Aware()){
			if (allLinksInContext06.isEmpty()){
				ILinkQueryService linkQuery = Activator.getInstance().getService(ILinkQueryService.class);		
				IModelDataQueryResult<ILinkQueryService.LinkQueryData> allLinks06 = linkQuery.getAllLinks((IConfiguration)Jaf06Util.getConfigurationByUri(this.context.getConfiguration()).get(), null);
				while (allLinks06.hasNext()){
					ILinkQueryService.LinkQueryData resource = allLinks06.next();
					ReqIFExportLinksData data = new ReqIFExportLinksData(resource.itemId, resource.subjectItem, resource.objectItem, resource.predicateItem, resource.title, resource.subjectElementId, resource.subjectElementLabel, resource.subjectUri, resource.objectElementId, resource.objectElementLabel, resource.objectUri, resource.contextId, resource.stateId, resource.componentId, resource.createdBy, resource.modifiedBy, resource.created, resource.modified, resource.linkTypeSameAsUri);
					allLinksInContext06.add(data);
				}
				allLinks06.close();
			}		
		}else{
			if (this.allLinksInContext == null) {				
				// The query selects every link whose version belongs to the links service; see
				// makeLinksQuery.
				String queryString = makeLinksQuery(RRCConstants.Service.Links.getFrontingUrl());						
				logger.info("Pre - long slow query for links in GC");
				Map<String,String[]> params = Maps.newHashMap();
				if (this.projectUri != null){
			        params.put("context", new String[] {this.projectUri});	
				}	    
				// These two parameters turn the query timeout off, since the link query over a
				// whole project can run long.
				params.put("X-RM-Query-Timeout-Enable", new String[] { "false" });	
		        params.put("X-Jazz-Query-Timeout", new String[] { String.valueOf(-1l) });
		        this.allLinksInContext = QueryServiceUtil.querySparql(queryString,super.getContext(), params,true,false);				
		        logger.info("Post - long slow query for links in GC");
		    }	
		}			
	}

	/**
	 * Builds the identifier mapping for this component; any failure is logged and the mapping
	 * falls back to an empty one for the component, so later lookups still have a mapping object.
	 */
	private IAlternateIDService populateAlternateIDService() {
		final IAlternateIDService alternateIDService = (IAlternateIDService) Activator.getInstance().getService(IAlternateIDService.class);
		try {
			this.idMappingForExport = alternateIDService.buildAlternateIDMappingForExport(this.componentUri, super.getContext());
		} 
		catch (RRSException exp) {
			logger.error(exp.getMessage(),exp);
		}catch (Exception exp) {
			logger.error(exp.getMessage(),exp);
		}

		if (this.idMappingForExport == null) {
			this.idMappingForExport = new AlternateIDExportMapping(this.componentUri,null);
		}
		return alternateIDService;
	}
		
	/**
	 * Exports the public tags of the project and component in the current configuration. For each
	 * tag it lists the tagged resources and keeps only those in processedArtifacts; a tag with
	 * none kept is not written. Unlike the older path, bound core artifacts are not checked here.
	 * The tag list is written first, then a separate association section.
	 */
	private void writeOutTags06(XMLNamespaceAwareWriter extendedMetadataWriter) {	
		ITagQueryService tagQueryService = Activator.getInstance().getService(ITagQueryService.class);
		IModelItemHandleToUriConverter uriConverter = Activator.getInstance().getService(IModelItemHandleToUriConverter.class);
		IModelDataQueryResult<ITagQueryService.TagData> tagQueryResult = tagQueryService.getPublicTags(ProjectAreaService.getProjectAreaHandleFromUri(super.context.getProjectContext()).getItemId(), UUID.valueOf(ComponentProjectUris.componentSlugFromComponentResource(super.context.getComponentUri())), Jaf06Util.getConfigurationByUri((super.context.getConfiguration())).get());
		
		converter.generateTagsStart(extendedMetadataWriter);			
		this.exportCount = 0;
		Map<String, List<String>> associationMap = new HashMap<String, List<String>>();					
		while(tagQueryResult.hasNext()){
			ITagQueryService.TagData data = tagQueryResult.next();
			String tagUri = uriConverter.getFrontingUri(data.itemHandle);
			String name = data.title;
			String description = data.description;
			// Each tag has its own tagged-resource query, closed after use.
			IModelDataQueryResult<ITagQueryService.TaggedResourceData> assocQueryResult = tagQueryService.getAllTaggedResources(UriDecorator.getUuidFromDecoratedUri(tagUri), Jaf06Util.getConfigurationByUri((super.context.getConfiguration())).get());
			List<String> taggdResourceUris = new ArrayList<String>();
			while(assocQueryResult.hasNext()){
				ITagQueryService.TaggedResourceData taggedResource = assocQueryResult.next();
				String resourceWithTagURI = uriConverter.getFrontingUri(taggedResource.resourceItemHandle);
				if (processedArtifacts.contains(resourceWithTagURI)){
					taggdResourceUris.add(resourceWithTagURI);
				}
			}
			if (!taggdResourceUris.isEmpty()){				
				associationMap.put(tagUri, taggdResourceUris);
				converter.writeOutTag(tagUri,name,description,extendedMetadataWriter);
				addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_118, "Tags", this.idMappingForExport.getIDForUri(tagUri), name, tagUri, null, this.tagStatus); //$NON-NLS-1$
				this.exportCount++;	
			}	
			assocQueryResult.close();
		}			
		// Records how many tags were written, before the counter is reused for associations.
		addTagsInfo(this.exportCount);	
		converter.generateTagsEnd(extendedMetadataWriter);		 
		
		// Association count is the sum over tags of kept resources; two tags with three and one
		// kept resources give four.
		this.exportCount = 0;
		if (!associationMap.isEmpty()) {
			converter.generateTagAssociationsStart(extendedMetadataWriter);			
			for(Iterator<String> tagIterator = associationMap.keySet().iterator(); tagIterator.hasNext();){
				String tagUriKey = tagIterator.next();
				List<String> tagAssociations = associationMap.get(tagUriKey);
				converter.writeOutTagAssociation(tagUriKey, tagAssociations, extendedMetadataWriter);
				this.exportCount += tagAssociations.size();					
			}
			addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_7,this.exportCount), new String[] { "Total Available", "Total Imported" }, //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
	                new String[] { String.valueOf(this.totalCount), String.valueOf(this.exportCount) }, this.summaryStatus);
			converter.generateTagAssociationsEnd(extendedMetadataWriter);	
		}
		tagQueryResult.close();
	}

	/**
	 * Older path: one query for public tags, then one query per tag for its tagged resources. A
	 * resource is kept when it is in processedArtifacts or is a core artifact bound by an exported
	 * module artifact; tags with no kept resources are dropped.
	 */
	private void writeOutTags(XMLNamespaceAwareWriter extendedMetadataWriter) {
		if (RepositoryVersion.is06Aware()) {
			writeOutTags06(extendedMetadataWriter);
		} else {

			converter.generateTagsStart(extendedMetadataWriter);			
			this.exportCount = 0;
			IQueryService queryService = Activator.getInstance().getService(IQueryService.class);
			QueryParams params = super.getContext().getQueryParams();
			// Same query parameters are reused for every query below, with the project context set
			// and the timeout disabled.
			params.setProjectContext(this.projectUri);
			params.setEnableQueryTimeout( "false");
			params.setQueryTimeout( Long.valueOf(-1l));
					
			StringBuilder queryBuilder = buildPublicTagsQuery(super.getContext());		
			QueryResults results = null;
			try{
				IServiceResponse queryResponse = queryService.query(params.setQuery(queryBuilder.toString()));
				results = queryResponse.getAdapter(QueryResults.class);
			}catch(RRSException exp){
				// A failing tag query aborts the export as a bad request.
				throw RRSException.newBadRequestException(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIFPackageServiceInternal_27 + exp.toString());
			}

			Map<String, List<String>> associationMap = new HashMap<String, List<String>>();
			
			if (results != null && !results.getResults().isEmpty()){
				
				//cache the set of core resources bound by module artifacts
				HashSet<String> uniqueSet = new HashSet<>(this.boundResourceToResourceMap.values());
				
				for (Result result : results.getResults()) {
					Binding tag = result.getBindingByName("uri"); //$NON-NLS-1$
					if(tag != null){
						String tagUri = tag.getUri();
						StringBuilder buildTagAssociationsQuery = buildTagAssociationsQuery(super.getContext(), tagUri);
						QueryResults tagAssociationResults = null;
						try{
							IServiceResponse queryResponse = queryService.query(params.setQuery(buildTagAssociationsQuery.toString()));
							tagAssociationResults = queryResponse.getAdapter(QueryResults.class);
						}catch(RRSException exp){
							throw RRSException.newBadRequestException(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIFPackageServiceInternal_27 + exp.toString());
						}
						
						if (tagAssociationResults != null && !tagAssociationResults.getResults().isEmpty()){
							List<String> taggdResourceUris = new ArrayList<String>(tagAssociationResults.getResults().size());
	                        for(Result tagAssociationResult : tagAssociationResults.getResults()){
	                            Binding tagAssociation = tagAssociationResult.getBindingByName("uri"); //$NON-NLS-1$
	                            if(tagAssociation != null){
	                                String taggedResourceUri = tagAssociation.getUri();
	                                boolean includedTaggedResource = this.processedArtifacts.contains(taggedResourceUri);
	                                boolean includedCoreArtifact = false;

                                    // The bound-resource set is checked only when the resource is
                                    // not already processed.
                                    if (!includedTaggedResource) {
                                        includedCoreArtifact = uniqueSet.contains(taggedResourceUri);
                                    }
                                    
	                                if (includedTaggedResource || includedCoreArtifact) {
	                                	taggdResourceUris.add(taggedResourceUri);
	                                }
	                            }
	                        }						
							if (!taggdResourceUris.isEmpty()){
								
								associationMap.put(tagUri, taggdResourceUris);
								// Title and description come from optional bindings and stay null
								// when absent.
								String name = null;
								String description = null;
								Binding nameBinding = result.getBindingByName("title"); //$NON-NLS-1$
								if (nameBinding != null) {
		                            name = nameBinding.getLiteral().getContent();
		                        }
								Binding descBinding = result.getBindingByName("description"); //$NON-NLS-1$
								if (descBinding != null) {
		                            description = descBinding.getLiteral().getContent();
		                        }
								converter.writeOutTag(tagUri,name,description,extendedMetadataWriter);							
								addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_118, "Tags", this.idMappingForExport.getIDForUri(tagUri), name, tagUri, null, this.tagStatus); //$NON-NLS-1$
								this.exportCount++;
							}
						}
					}
				}
			}	
			addTagsInfo(this.exportCount);	
			converter.generateTagsEnd(extendedMetadataWriter);		 
			
			
			// Association count is the sum of kept resources over all written tags.
			this.exportCount = 0;
			if (associationMap != null && !associationMap.isEmpty()){
				converter.generateTagAssociationsStart(extendedMetadataWriter);	
				for(Iterator<String> tagIterator = associationMap.keySet().iterator(); tagIterator.hasNext();){
					String tagUriKey = tagIterator.next();
					List<String> tagAssociations = associationMap.get(tagUriKey);
					converter.writeOutTagAssociation(tagUriKey, tagAssociations, extendedMetadataWriter);
					this.exportCount += tagAssociations.size();
				}
				addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_7,this.exportCount), new String[] { "Total Available", "Total Imported" }, //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
	                new String[] { String.valueOf(this.totalCount), String.valueOf(this.exportCount) }, this.summaryStatus);
				converter.generateTagAssociationsEnd(extendedMetadataWriter);	
			}			
		}
	}
	
	/**
	 * Selects the distinct resources carrying the given tag in any graph; the tag URI is inserted
	 * directly as an IRI.
	 */
	private StringBuilder buildTagAssociationsQuery(IDoNothingInterface context, String tagUri){		
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		queryBuilder.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		queryBuilder.append("PREFIX rmReqif: <" + XmlNamespaces.ReqIF.getURL() + ">\n");
		queryBuilder.append("PREFIX rmTypes: <http://www.ibm.com/xmlns/rdm/types/>\n");
		queryBuilder.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		queryBuilder.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		queryBuilder.append("PREFIX nav: <http://com.ibm.rdm/navigation#>\n");
		queryBuilder.append("\n");
		queryBuilder.append("SELECT DISTINCT ?uri\n");
		queryBuilder.append("WHERE { \n");
		queryBuilder.append("GRAPH ?g { \n");	
		queryBuilder.append("\t?uri nav:tag <" + tagUri + "> . \n");			
		queryBuilder.append("}\n");
		queryBuilder.append("}\n");
		return queryBuilder;
	}
	
	/**
	 * Selects public tags belonging to the tags service collection with their title and
	 * description; both patterns are required, so a tag with no description does not match.
	 */
	private StringBuilder buildPublicTagsQuery(IDoNothingInterface context){		
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		queryBuilder.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		queryBuilder.append("PREFIX rmReqif: <" + XmlNamespaces.ReqIF.getURL() + ">\n");
		queryBuilder.append("PREFIX rmTypes: <http://www.ibm.com/xmlns/rdm/types/>\n");
		queryBuilder.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		queryBuilder.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		queryBuilder.append("PREFIX nav: <http://com.ibm.rdm/navigation#>\n");
		queryBuilder.append("\n");
		queryBuilder.append("SELECT ?uri ?title ?description\n");
		queryBuilder.append("WHERE { \n");
		queryBuilder.append("GRAPH ?g { \n");	
		queryBuilder.append("\t?uri nav:scope \"public\" . \n");	
		queryBuilder.append("\t?uri dc:isPartOf <" + Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Tags.getFrontingName() + "> . \n");
		queryBuilder.append("\t?uri dc:title ?title . \n");	
		queryBuilder.append("\t?uri dc:description ?description . \n");	
		queryBuilder.append("}\n");
		queryBuilder.append("}\n");
		return queryBuilder;
	}
	
	/**
	 * Adds each collected wrapped file to the zip: the file URL is resolved to its latest version
	 * in the configuration, read through the reader for the repository version, and the stream
	 * handed to the exporter. On the older path a storage error is logged and that file is
	 * skipped.
	 */
	private void exportWrappedResourcesToZip(ZipUtils.Zipper zipper) {
		if (this.wrappedResourcesHashMap != null && !this.wrappedResourcesHashMap.isEmpty()) {
			WrappedResourceExporter wrappedResourceExporter = new WrappedResourceExporter(zipper);
			for (String wrappedResourceID : this.wrappedResourcesHashMap.keySet()) {
				WrappedResource wrappedResource = this.wrappedResourcesHashMap.get(wrappedResourceID);																	
				String wrappedResourceUrl = wrappedResource.getWrappedResourceUrl();
				
				InternalHttpExecutionContext context = getContext();
		        String configurationUrl = context.getConfiguration();
				// Falls back to the concept URL when the configuration has no version for it.
				String dataUrl = getLatestVersionUrlInConfiguration(configurationUrl, wrappedResourceUrl);
				if (RepositoryVersion.is06Aware())	{
					IServiceResponse response = new Read06WrappedResource(context.getParams().as(ArtifactParams.class).setURI(dataUrl)).execute();
					InputStream stream = response.getAdapter(InputStream.class);	
					wrappedResourceExporter.export(wrappedResource, stream);									
				}else{
					try {				
			            IServiceRequest action = IStorageService.RETRIEVE.create(getContext().getOauthStorageParams().setURI(dataUrl).setConfigurationUri(getContext().getConfiguration()));					
				        IServiceResponse response = action.execute();
				        InputStream stream = response.getAdapter(InputStream.class);	
				        wrappedResourceExporter.export(wrappedResource, stream);
					} catch (RRSException e) {
						logger.error(e.getMessage(),e);
					}	
				}
			}
		}
	}

	/**
	 * Writes the specifications section and the spec objects section. Module entries become
	 * specifications and collect their module artifacts; standalone artifacts are added to the
	 * list to export. Artifacts then go through processAllSelectedArtifacts, and any artifact
	 * found to be a module is written as a specification in a second pass, with its own artifacts
	 * processed afterwards.
	 */
	private void writeOutModulesAndArtifacts(XMLNamespaceAwareWriter extendedMetadataWriter, List<ContentConfiguration> contentConfigurations) throws Exception {
		extendedMetadataWriter.startTag("ARTIFACT-EXTENSIONS", null); //$NON-NLS-1$
		final HashSet<String> moduleArtifacts = new HashSet<>();
		final List<String> artifacts = new ArrayList<>();
		final XMLWriter specificationsXmlWriter = this.specificationsOutputWriter.getXmlWriter();
		final XMLWriter specObjectsXmlWriter = this.specObjectsOutputWriter.getXmlWriter();

		specificationsXmlWriter.startTag("SPECIFICATIONS", null); //$NON-NLS-1$
		int moduleCount = 0;
		List<String> processedModules = new ArrayList<String>(); 
		boolean moduleFilterFound = false;
		for (ContentConfiguration contentConfiguration : contentConfigurations) {
			String moduleUri = contentConfiguration.getModule();
			// A configuration with no module only reserves identifiers and reports its artifacts
			// here; they are exported with the others through the list filled below.
			if (moduleUri == null) {
				for (String artifactUri : contentConfiguration.getArtifacts()) {
					String artifactReqIFId = this.idMappingForExport.getIDAndSetIfNotExist(artifactUri);
					modularReportStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_204, "Artifacts", artifactReqIFId, null, artifactUri, null, this.specObjectStatus, ReqifImportExportChangeType.EXPORTED); //$NON-NLS-1$
				}
			} else {
	
				logger.info("Exporting module : " + moduleUri);
				// A module listed twice is logged but still exported again.
				if (!processedModules.contains(moduleUri)){
					processedModules.add(moduleUri);
				}else{
					logger.error("Already encountered this module : " + moduleUri);
				}
				
				// The view is registered before the specification is written, so the converter and
				// later artifact processing see its filter.
				if (contentConfiguration.isUsingView()) {
					logger.info("Module : " + moduleUri + " - is filtered by a view : " + contentConfiguration.getModuleView());
					this.moduleViewContext.processModuleView(moduleUri, contentConfiguration.getModuleView());
					moduleFilterFound = true;
				}
				
				// The converter fills moduleArtifacts with the module's artifacts, which the
				// artifact phase then exports.
				moduleCount = writeOutSpecification(extendedMetadataWriter, moduleArtifacts, moduleCount, moduleUri, this.moduleViewContext);
				logger.info("Exporting module : " + moduleUri + " COMPLETE");
			}
			artifacts.addAll(contentConfiguration.getArtifacts());
		}
		
		logger.info("Found at least one module filter = " + (moduleFilterFound ? "true" : "false"));
		
		publishRunningStatus(10, ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_74);
        specObjectsXmlWriter.startTag("SPEC-OBJECTS", null); //$NON-NLS-1$
        this.exportCount = 0;
        ArrayList<String> includedModules = new ArrayList<>();
        // includedModules collects artifacts whose format marks them as modules. If any are found,
        // they are written as unfiltered specifications and their artifacts processed once more;
        // modules found in that second pass are not expanded again.
        processAllSelectedArtifacts(specObjectsXmlWriter, extendedMetadataWriter, moduleArtifacts, artifacts, includedModules);
        if (!includedModules.isEmpty()) {
        	moduleArtifacts.clear();
        	artifacts.clear();
        	for (String moduleUri : includedModules) {
        		moduleCount = writeOutSpecification(extendedMetadataWriter, moduleArtifacts, moduleCount, moduleUri, null);   		
	        }
        	processAllSelectedArtifacts(specObjectsXmlWriter, extendedMetadataWriter, moduleArtifacts, artifacts, includedModules);
        }
        
		// Module count goes in both the available and imported columns.
		addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_8,moduleCount), new String[] { "Total Available", "Total Imported" }, //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
	                new String[] { String.valueOf(moduleCount), String.valueOf(moduleCount) }, this.summaryStatus);

		specificationsXmlWriter.endTag("SPECIFICATIONS"); //$NON-NLS-1$
		
		addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_1,this.exportCount), new String[] { "Total Available", "Total Imported" }, //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
	                new String[] { String.valueOf(this.exportCount), String.valueOf(this.exportCount) }, this.summaryStatus);
		specObjectsXmlWriter.endTag("SPEC-OBJECTS"); //$NON-NLS-1$
		extendedMetadataWriter.endTag("ARTIFACT-EXTENSIONS"); //$NON-NLS-1$
	}

	/**
	 * Writes one module definition per flagged module with DDC mode DDC_BY_ATTRIBUTE and a
	 * reference to its specification, inside a section carrying the definition's identifier.
	 */
	private void writeDDCModeInformation(XMLNamespaceAwareWriter extendedMetadataWriter, ReqIFDefinition definition,Set<String> ddcByAttributeModules) {
		extendedMetadataWriter.startTag("doors:DOORS-RIF-DEFINITION", null, true);
		extendedMetadataWriter.startTag("doors:IDENTIFIER", null, false);
		extendedMetadataWriter.append(this.reqIFDefinition.getIdentifier());
		extendedMetadataWriter.endTag("doors:IDENTIFIER", null, false);
		
		for (String moduleId : ddcByAttributeModules) {
			extendedMetadataWriter.startTag("doors:MODULE-DEFINITION", null, true);
			extendedMetadataWriter.startTag("doors:DDC-MODE", null, false);
			extendedMetadataWriter.append("DDC_BY_ATTRIBUTE");
			extendedMetadataWriter.endTag("doors:DDC-MODE", null, false); //$NON-NLS-1$
		
			extendedMetadataWriter.startTagIgnorePrefix("SPECIFICATION-REF", null, false);
			extendedMetadataWriter.append(moduleId);
			extendedMetadataWriter.endTagIgnorePrefix("SPECIFICATION-REF", false); //$NON-NLS-1$

			extendedMetadataWriter.endTag("doors:MODULE-DEFINITION", null, true);
		}
		
		extendedMetadataWriter.endTag("doors:DOORS-RIF-DEFINITION", null, true);
	}

	/**
	 * Writes one module as a specification and returns the updated module count. The module must
	 * have a version in the configuration, otherwise an error status is added and the count is
	 * unchanged. If its structure binding cannot be read, an error is added and the method returns
	 * early. On success the count goes up by one and the module is registered in the folder,
	 * processed and module sets.
	 */
	private int writeOutSpecification(final XMLNamespaceAwareWriter extendedMetadataWriter, final HashSet<String> moduleArtifacts, int moduleCount, final String moduleUri, ReqIfModuleViewContext moduleViewContext) throws Exception {
		if (moduleUri != null){
			
			ModuleResourceSummary moduleResourceSummary = null;
			IModuleStorage storage = null;
			// A null version means the module is not in the configuration, which leads to the
			// error branch below.
			QueryScopeParameters p = getRestParams().init(new QueryScopeParameters());
			p.setConfigurationUri(super.getContext().getConfiguration());
			p.setConceptUri(moduleUri);
			String version = this.configurationCacheService.getVersion(p);
			if (version != null) {			
				storage = ModuleStorage.create(super.getContext());
				moduleResourceSummary = storage.getModuleResourceSummary(moduleUri, true);
			}
			if (moduleResourceSummary != null) {									
			
				Module module = storage.getModule(moduleUri, false, false, false);
				// Removes values of deleted user properties, so only attributes still defined in
				// the type system are exported.
				module = (Module)RequirementCommandHelper.removeDeletedUserPropertiesInOrderToUpdate(getContext(), module, moduleUri);
				assetFolderToModuleMap.put(module.getAssetFolder(), module.getUrl());
				if (module.getOfTypeList() != null) {					
					// Module types join referencedTypes so writeOutTypes writes their spec types.
					for (String ofType : module.getOfTypeList()){
						this.referencedTypes.add(ofType);
					}
				}
								
				if (moduleResourceSummary != null ){
					String structureUri = moduleResourceSummary.getStructure();					
					if (structureUri != null) {
						com.ibm.rdm.fronting.server.common.modules.Binding binding = storage.getModuleBinding(structureUri, false, true, false);					
						if (binding == null ) {
							addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_0,structureUri), null,  new String[] { "Type", "ReqIF Identifier", "URI" },
									new String[] {"Modules", this.idMappingForExport.getIDForUri(moduleUri), moduleUri}, this.specificationStatus);
							addLinkFixupWarningsToStatus(this.specificationStatus, "Modules", this.idMappingForExport.getIDForUri(moduleUri), moduleUri); //$NON-NLS-1$
							return moduleCount;
						}
						
						// The converter writes the SPECIFICATION element and its metadata, and
						// adds the module's artifacts to moduleArtifacts.
						String name = converter.convertModuleToSpecification(module, binding, null, this.namedAttributeDefinitions.titleAttDef, null, this.specificationsOutputWriter.getXmlWriter(), extendedMetadataWriter, moduleArtifacts, this.enumTypes, this.namedAttributeDefinitions.primaryTextAttDef, this.namedAttributeDefinitions.dcTermsIdentifierAttrDef, moduleViewContext ,ddcByAttributeModules);
									
						addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_89, "Modules", this.idMappingForExport.getIDForUri(moduleUri), name, moduleUri, null, this.specificationStatus); //$NON-NLS-1$
						Map<String, MappingValue> idtoUrimap = this.idMappingForExport.getIdToURIMap();
						IProjectTypeSystemProvider typeSystemProvider = Activator.getInstance().getService (IProjectTypeSystemProvider.class);
				   		IProjectTypeSystem projectTypeSystem = typeSystemProvider.getProjectTypesystem(this.projectUri, super.getContext().getConfiguration());
				   		if (binding.getChildren() != null) {
				   			// Each module artifact gets a ReqIF identifier now, so the identifier
				   			// exists before the artifact itself is written.
				   			for (com.ibm.rdm.fronting.server.common.modules.Binding moduleArtifact: binding.getChildren()) {
				   				String artifactReqIFId = this.idMappingForExport.getIDAndSetIfNotExist(moduleArtifact.getUrl());
				   				modularReportStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_205 + " =" + moduleUri , "Artifacts", artifactReqIFId, null, moduleArtifact.getUrl(), null, this.specificationStatus, ReqifImportExportChangeType.EXPORTED); //$NON-NLS-1$							
				   			}
				   		}
				   		List<Attribute> attributeDef = module.getAttrValList();
						// Module attribute values are reported by attribute definition, looking up
						// the definition URI through its ReqIF identifier.
						for (Attribute attributeData : attributeDef) {
							if (attributeData.getAttrDef() != null) {
								String attributeDefUri = idtoUrimap.get(attributeData.getAttrDef()).getUri();
							  	AttributeDefinition attributeDefinition = projectTypeSystem.getAttributeDefinition(attributeDefUri);
							  	modularReportStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).BaseReqifImportExportStatusCommand_Module_Attribute_Def + " =" + moduleUri, "Attribute Definitions", attributeData.getAttrDef(), attributeDefinition.getTitle(), attributeDefUri, null, this.specificationStatus, ReqifImportExportChangeType.EXPORTED); //$NON-NLS-1$
							}
				  		}
						
						String artifactTypeUri = null;
						// Each module type is reported with its URI when the identifier mapping
						// knows it.
						for (String artifactType : module.getOfTypeList()) {
							if(idtoUrimap.get(artifactType) != null) {
								artifactTypeUri = idtoUrimap.get(artifactType).getUri();
							}
							addmoduleArtifactType(module.getUrl(),artifactType, null, artifactTypeUri, ReqifImportExportChangeType.EXPORTED);
						}
		
						moduleCount++;															
						this.resourceInFoldersSet.add(moduleUri);
						this.processedArtifacts.add(moduleUri);
						this.modules.add(moduleUri);								
					}
				}															
			} else {			
		addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_90, null,  new String[] { "Type", "ReqIF Identifier", "URI" },
				new String[] {"Modules", this.idMappingForExport.getIDForUri(moduleUri), moduleUri}, this.specificationStatus);
			}
			addLinkFixupWarningsToStatus(this.specificationStatus, "Modules", this.idMappingForExport.getIDForUri(moduleUri), moduleUri); //$NON-NLS-1$
			
		}
		return moduleCount;
	}
	
	/**
	 * A URL counts as a module when the decoration of its last path segment is MODULE; null, empty
	 * or undecorated URLs return false.
	 */
	private boolean isModule(String artifactURL){
		boolean isModule = false;
		
		if(!Strings.isNullOrEmpty(artifactURL)){
			Optional<String> resourceSlug = ConverterUtils.getLastSegmentFromUri(artifactURL);
			if(resourceSlug.isPresent()){
				Optional<Decoration> dec = UriDecorator.getDecoration(resourceSlug.get());
				isModule = dec.isPresent() && dec.get().equals(Decoration.MODULE);
			}
		}
		
		return isModule;
	}

	/**
	 * Writes SPEC-RELATIONS for every link with at least one end in the package, for example a
	 * link from an exported artifact to one outside it. Links with a missing end, an end in
	 * another component, or a link type unknown to the type system are skipped with a status
	 * entry. Used link types are added to referencedLinkTypes, and links touching a module are
	 * also written as specification relations.
	 */
	private void writeOutLinks(XMLWriter coreContentWriter, XMLNamespaceAwareWriter extendedMetadataWriter, Set<String> referencedLinkTypes) throws IOException {
        coreContentWriter.startTag("SPEC-RELATIONS", null); //$NON-NLS-1$

        int numberOfLinksExported = 0;
        Set<String> coreResources = Sets.newHashSet();
        
		// Core artifacts bound by module artifacts count as in the package, so links to them are
		// kept.
		if (this.boundResourceToResourceMap != null && !this.boundResourceToResourceMap.isEmpty()){
			coreResources = Sets.newHashSet(this.boundResourceToResourceMap.values());
		}
        // Ensures the link cache is loaded; when it is already filled this does no query.
        loadLinksForContext();
        boolean extensionsStartTagWritten = false;
		if (RepositoryVersion.is06Aware()) {
			IModelItemHandleToUriConverter uriConverter = Activator.getInstance().getService(IModelItemHandleToUriConverter.class);
			for (Iterator<ReqIFExportLinksData> iterator = allLinksInContext06.iterator(); iterator.hasNext();) {
				ReqIFExportLinksData resource = (ReqIFExportLinksData) iterator.next();
				
				String uri = uriConverter.getFrontingUri(resource.link);
				
				String subject = resource.subject != null ? uriConverter.getFrontingUri(resource.subject) : null;
				String object = resource.object != null ? uriConverter.getFrontingUri(resource.object) : null;
				
				// A link with no subject or object cannot be exported and is skipped with a
				// warning.
				if (subject == null || object == null){
					logger.warnf("Link resource %s missing subject and/or object", new Object[] { uri == null ? "URI not known" : uri });
					continue;
				}
				
				// Both ends must be in the component being exported; otherwise an info status is
				// added and the link is skipped.
				if(!isInComponentBeingExported(resource.subject)){
					updateStatusForLinkWithEndpointOutsideComponentBeingExported(uri, subject, this.linkStatus);
					continue;
				}	
				if(!isInComponentBeingExported(resource.object)){	
					updateStatusForLinkWithEndpointOutsideComponentBeingExported(uri, object, this.linkStatus);
					continue;
				}	
					
				// Either end exported is enough; the other end may lie outside the package.
				boolean eitherEndIncluded = this.processedArtifacts.contains(subject) || this.processedArtifacts.contains(object);
				eitherEndIncluded |= coreResources.contains(subject) || coreResources.contains(object);
				
				if (eitherEndIncluded) {
					
					String lastModified = resource.modified.toString();							
					String linkType = uriConverter.getFrontingUri(resource.predicate);								
					// A link type the type system cannot resolve is reported and the link skipped,
					// so no relation refers to a missing spec type.
					if (linkType != null) {
						IProjectTypeSystemProvider typeSystemProvider = Activator.getInstance().getService (IProjectTypeSystemProvider.class);
						IProjectTypeSystem projectTypeSystem = typeSystemProvider.getProjectTypesystem(context.getProjectContext(), context.getConfiguration());
						Resource typeResource = projectTypeSystem.getTypeResource(linkType);
						if (typeResource == null) {							
							String s = NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_33, linkType);							
							addWarningStatus(s, null, new String[] {"Type",  "ReqIF Identifier", "URI"},  //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
									new String[] { "Links", null, linkType}, this.linkStatus); //$NON-NLS-1$								
							logger.warnf("No type resource found for link type %s", new Object[] { linkType }); //$NON-NLS-1$
							continue;
						}
						referencedLinkTypes.add(linkType);
					}												
					
					String objectElementId = null;
					String objectElementLabel = null;
					String subjectElementId = null;
					String subjectElementLabel = null;
					
	                if (resource.objectElementId != null) {
	                    objectElementId = resource.objectElementId;
	                }
	                if (resource.objectElementLabel != null) {
	                    objectElementLabel = resource.objectElementLabel;
	                }
	                if (resource.subjectElementId != null) {
	                    subjectElementId = resource.subjectElementId;
	                }
	                if (resource.subjectElementLabel != null) {
	                    subjectElementLabel = resource.subjectElementLabel;
	                }
	                
	                boolean isModuleLink = false;
  	                // Links with a module end are kept for the specification relation section
  	                // written after SPEC-RELATIONS.
  	                if(isModule(subject) || isModule(object)){
	                	moduleLinks.add(new ModuleLinkInfoStruct(uri,subject,object,linkType,lastModified));
	                	isModuleLink = true;
	                }
              
	                // Extension element is opened only when the first link is written, so no empty
	                // element appears when none are exported.
	                if (!extensionsStartTagWritten) {
						extendedMetadataWriter.startTag("SPEC-RELATION-EXTENSIONS", null);						
						extensionsStartTagWritten = true;
	                }
	
	                this.converter.convertLinkToReqIF(uri, subject, object, linkType, objectElementId, objectElementLabel, subjectElementId,
	                        subjectElementLabel, lastModified, isModuleLink, coreContentWriter, extendedMetadataWriter);
					
					numberOfLinksExported++;
	
					addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_104, "Links", null, null, uri, null, this.linkStatus); //$NON-NLS-1$							
					addLinkFixupWarningsToStatus(this.linkStatus, "Links", null, uri); //$NON-NLS-1$
				}								
			}			
		} else {
	        // Older path: link data comes from the bindings of the SPARQL result; the component
	        // bindings may be absent, which isInComponentBeingExported treats as the initial
	        // component.
	        for (Result resource : this.allLinksInContext.getResults()) {
	        	
		        Binding subjectComponentBinding = resource.getBindingByName("subjectComponent");
		        Binding objectComponentBinding = resource.getBindingByName("objectComponent");
	            
		        String uri = resource.getBindingByName("resource").getUri();
	            String subject = resource.getBindingByName("subject").getUri();
	            String object = resource.getBindingByName("object").getUri();
	            
	            if (subject == null || object == null){
	            	logger.warnf("Link resource %s missing subject and/or object", new Object[] { uri == null ? "URI not known" : uri });
	            	continue;
	            }
	            
	            if(!isInComponentBeingExported(subjectComponentBinding)){
	            	updateStatusForLinkWithEndpointOutsideComponentBeingExported(uri, subject, this.linkStatus);
					continue;
				}	
				if(!isInComponentBeingExported(objectComponentBinding)){	
					updateStatusForLinkWithEndpointOutsideComponentBeingExported(uri, object, this.linkStatus);
					continue;
				}	
				
	            boolean eitherEndIncluded = this.processedArtifacts.contains(subject) || this.processedArtifacts.contains(object);
	            eitherEndIncluded |= coreResources.contains(subject) || coreResources.contains(object);
	            
	            if (eitherEndIncluded) {
	                String lastModified = resource.getBindingByName("modified").getLiteral().getContent();
	                String linkType = resource.getBindingByName("predicate").getUri();
	                
	                if (linkType != null) {
	                	
						IProjectTypeSystemProvider typeSystemProvider = Activator.getInstance().getService (IProjectTypeSystemProvider.class);
						IProjectTypeSystem projectTypeSystem = typeSystemProvider.getProjectTypesystem(context.getProjectContext(), context.getConfiguration());
	                	
	                    Resource typeResource = projectTypeSystem.getTypeResource(linkType);
	                    if (typeResource == null) {                    	
	                    	String s = NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_33, linkType);	                    	
	                    	addWarningStatus(s, null, //$NON-NLS-1$
	        						new String[] {"Type",  "ReqIF Identifier", "URI"}, 
	        						new String[] { "Links", null, linkType}, this.linkStatus);	                    	
	                        logger.warnf("No type resource found for link type %s", new Object[] { linkType }); //$NON-NLS-1$
	                        continue;
	                    }
	                    
	                    referencedLinkTypes.add(linkType);
	                }
	
	                String objectElementId = null;
	                String objectElementLabel = null;
	                String subjectElementId = null;
	                String subjectElementLabel = null;
	
	                Binding bindingByName = resource.getBindingByName("objectElementId");
	                if (bindingByName != null) {
	                    objectElementId = bindingByName.getLiteral().getContent();
	                }
	                bindingByName = resource.getBindingByName("objectElementLabel");
	                if (bindingByName != null) {
	                    objectElementLabel = bindingByName.getLiteral().getContent();
	                }
	                bindingByName = resource.getBindingByName("subjectElementId");
	                if (bindingByName != null) {
	                    subjectElementId = bindingByName.getLiteral().getContent();
	                }
	                bindingByName = resource.getBindingByName("subjectElementLabel");
	                if (bindingByName != null) {
	                    subjectElementLabel = bindingByName.getLiteral().getContent();
	                }
	                
	                boolean isModuleLink = false;
	                if(isModule(subject) || isModule(object)){
	                	moduleLinks.add(new ModuleLinkInfoStruct(uri,subject,object,linkType,lastModified));
	                	isModuleLink = true;
	                }
	                
	                if (!extensionsStartTagWritten) {
						extendedMetadataWriter.startTag("SPEC-RELATION-EXTENSIONS", null);						
						extensionsStartTagWritten = true;
	                }
	
	                this.converter.convertLinkToReqIF(uri, subject, object, linkType, objectElementId, objectElementLabel, subjectElementId,
	                        subjectElementLabel, lastModified, isModuleLink, coreContentWriter, extendedMetadataWriter);
	                
	                numberOfLinksExported++;
	
	                addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_104, "Links", null, null, uri, null, this.linkStatus); //$NON-NLS-1$							
	                addLinkFixupWarningsToStatus(this.linkStatus, "Links", null, uri); //$NON-NLS-1$
	            }
	        }	        
		}
        
        // Closed only if opened above.
        if (extensionsStartTagWritten) {
        	extendedMetadataWriter.endTag("SPEC-RELATION-EXTENSIONS"); //$NON-NLS-1$				
        }
                
        coreContentWriter.endTag("SPEC-RELATIONS"); //$NON-NLS-1$
        
        // Module links are written after the core relations in their own extension element.
        if(moduleLinks.size() > 0){
        	extendedMetadataWriter.startTag("SPECIFICATION-RELATION-EXTENSIONS", null);
        	for(ModuleLinkInfoStruct moduleLink : moduleLinks){
        		this.converter.writeModuleSpecRelation(moduleLink, extendedMetadataWriter);
        	}
        	extendedMetadataWriter.endTag("SPECIFICATION-RELATION-EXTENSIONS");
        }
        
        addLinksInfo(numberOfLinksExported);
    }
	
	/**
	 * Filters the cached links to those with the artifact as subject or object by scanning the
	 * whole list, so each call costs one pass over all links; null or empty input returns null.
	 */
	private QueryResults getLinksForArtifact(String artifactURI) {
		if (artifactURI != null && !artifactURI.isEmpty()) {
			loadLinksForContext();
			List<Result> results = new ArrayList<Result>();
			for(Result resource : this.allLinksInContext.getResults()){
				String subjectURI = resource.getBindingByName("subject").getUri();
				String objectURI = resource.getBindingByName("object").getUri();
				if (subjectURI.equals(artifactURI) || objectURI.equals(artifactURI)) {
					results.add(resource);
				}
			}
			QueryResults queryResults = new QueryResults();
			queryResults.setResults(results);
			queryResults.setTotalResults(results.size());
			return queryResults;
		}
		return null;
	}
	
	/**
	 * 06 version of the filter; links with no subject or object are skipped, and endpoints are
	 * compared by their fronting URIs.
	 */
	private Set<ReqIFExportLinksData> getLinksForArtifact06(String artifactURI) {
		if (artifactURI != null && !artifactURI.isEmpty()) {
			loadLinksForContext();
			IModelItemHandleToUriConverter uriConverter = Activator.getInstance().getService(IModelItemHandleToUriConverter.class);
			Set<ReqIFExportLinksData> queryResults = new HashSet<>();
			for (Iterator<ReqIFExportLinksData> iterator = allLinksInContext06.iterator(); iterator.hasNext();) {
				ReqIFExportLinksData resource = (ReqIFExportLinksData) iterator.next();
				// skip links without a subject or an object
				if (resource.subject == null || resource.object == null)
					continue;
				String subjectURI =  uriConverter.getFrontingUri(resource.subject);
				String objectURI =  uriConverter.getFrontingUri(resource.object);
				if ((subjectURI != null && subjectURI.equals(artifactURI)) || (objectURI != null && objectURI.equals(artifactURI))) {
					queryResults.add(resource);
				}
			}	
			return queryResults;
		}
		return null;
	}
	
	/**
	 * For the links of one artifact, records where the end outside the package lives. When exactly
	 * one end is in the package and includeModuleNames is set, the other end maps to its module's
	 * hierarchical path; for example an exported subject linked to an unexported object gives an
	 * entry for the object. Links with neither end in the package get an info status instead.
	 */
	private Map<String, LinkEndModuleLocation> getLinkEndModuleLocation(String artifactURI) {
		HashMap<String, LinkEndModuleLocation> result = new HashMap<>();
		
		if (RepositoryVersion.is06Aware()) {
			
			Set<ReqIFExportLinksData> links = getLinksForArtifact06(artifactURI);
			if (links == null || links.size() == 0) {
				return result;
			}       
			
	        Set<String> coreResources = Sets.newHashSet();
			if (this.boundResourceToResourceMap != null && !this.boundResourceToResourceMap.isEmpty()){
				coreResources = Sets.newHashSet(this.boundResourceToResourceMap.values());
			}
			
			IModelItemHandleToUriConverter uriConverter = Activator.getInstance().getService(IModelItemHandleToUriConverter.class);
			for (Iterator<ReqIFExportLinksData> itr = links.iterator(); itr.hasNext();) {
				ReqIFExportLinksData resource = (ReqIFExportLinksData) itr.next();		
				LinkEndModuleLocation endpointNotInPackage = null;
				
				String uri = uriConverter.getFrontingUri(resource.link);
			    String subject = uriConverter.getFrontingUri(resource.subject);
			    String object = uriConverter.getFrontingUri(resource.object);
			    
			    if (subject == null || object == null){
			    	logger.warnf("Link resource %s missing subject and/or object", new Object[] { uri == null ? "URI not known" : uri });
			    	continue;
			    }
			    
			    // Ends outside the exported component are reported and skipped, as in
			    // writeOutLinks.
			    if(!isInComponentBeingExported(resource.subject)){
			    	updateStatusForLinkWithEndpointOutsideComponentBeingExported(uri, subject, this.linkStatus);
					continue;
				}	
				if(!isInComponentBeingExported(resource.object)){	
					updateStatusForLinkWithEndpointOutsideComponentBeingExported(uri, object, this.linkStatus);					
					continue;
				}	
				
				boolean subjectInPackage = this.processedArtifacts.contains(subject) || coreResources.contains(subject);
				boolean objectInPackage = this.processedArtifacts.contains(object) || coreResources.contains(object);
				boolean eitherEndInPackage = subjectInPackage || objectInPackage;
				
				if (eitherEndInPackage) {					
					if (!subjectInPackage) {
						if (this.includeModuleNames) {
							// The 06 path builds the path against the exported component.
							endpointNotInPackage = createLinkEndModuleLocation(getHierarchialPath(subject, this.componentUri));
							if(endpointNotInPackage != null){
								result.put(subject, endpointNotInPackage);
							}
						}																							
					} else if (!objectInPackage) {
						if (this.includeModuleNames) {
							endpointNotInPackage = createLinkEndModuleLocation(getHierarchialPath(object, this.componentUri));	
							if(endpointNotInPackage != null){
								result.put(object, endpointNotInPackage);
							}
						}							
					}
				}else{
					if(!subjectInPackage){
						updateStatusForLinkWithEndpointOutsideComponentBeingExported(uri, subject, this.linkStatus);
					}
				}		
			}			
		}else{
			QueryResults links = getLinksForArtifact(artifactURI);
			if(links == null || links.getTotalResults() == 0){
				return result;
			}       
			
	        Set<String> coreResources = Sets.newHashSet();
			if (this.boundResourceToResourceMap != null && !this.boundResourceToResourceMap.isEmpty()){
				coreResources = Sets.newHashSet(this.boundResourceToResourceMap.values());
			}
			
			for(Result resource : links.getResults()){
				
				LinkEndModuleLocation endpointNotInPackage = null;
				
		        Binding subjectComponentBinding = resource.getBindingByName("subjectComponent");
		        Binding objectComponentBinding = resource.getBindingByName("objectComponent");
			    String uri = resource.getBindingByName("resource").getUri();
			    String subject = resource.getBindingByName("subject").getUri();
			    String object = resource.getBindingByName("object").getUri();
			    
			    if (subject == null || object == null){
			    	logger.warnf("Link resource %s missing subject and/or object", new Object[] { uri == null ? "URI not known" : uri });
			    	continue;
			    }
			    
			    if(!isInComponentBeingExported(subjectComponentBinding)){
			    	updateStatusForLinkWithEndpointOutsideComponentBeingExported(uri, subject, this.linkStatus);
					continue;
				}	
				if(!isInComponentBeingExported(objectComponentBinding)){	
					updateStatusForLinkWithEndpointOutsideComponentBeingExported(uri, object, this.linkStatus);					
					continue;
				}	
				
				boolean subjectInPackage = this.processedArtifacts.contains(subject) || coreResources.contains(subject);
				boolean objectInPackage = this.processedArtifacts.contains(object) || coreResources.contains(object);
				boolean eitherEndInPackage = subjectInPackage || objectInPackage;
				
				if (eitherEndInPackage) {					
					if (!subjectInPackage) {
						if (this.includeModuleNames) {
							// The older path uses the end's own component when the query returned
							// one, else the exported component.
							endpointNotInPackage = createLinkEndModuleLocation(getHierarchialPath(subject, subjectComponentBinding != null ? subjectComponentBinding.getUri() : this.componentUri));
							if(endpointNotInPackage != null){
								result.put(subject, endpointNotInPackage);
							}
						}																							
					} else if (!objectInPackage) {
						if (this.includeModuleNames) {
							endpointNotInPackage = createLinkEndModuleLocation(getHierarchialPath(object, objectComponentBinding != null ? objectComponentBinding.getUri() : this.componentUri));	
							if(endpointNotInPackage != null){
								result.put(object, endpointNotInPackage);
							}
						}							
					}
				}else{
					if(!subjectInPackage){
						updateStatusForLinkWithEndpointOutsideComponentBeingExported(uri, subject, this.linkStatus);
					}
				}		
			}
		}
		
		return result;
	}
	
	/**
	 * An empty path means no containing module was found, so no location is recorded.
	 */
	private LinkEndModuleLocation createLinkEndModuleLocation(String path) {
		if(EMPTY_STRING.equals(path)){
			return null;
		}
		return new LinkEndModuleLocation(path);
	}
	
	/**
	 * Adds an info status naming the artifact and the link that was not exported.
	 */
	private void updateStatusForLinkWithEndpointOutsideComponentBeingExported(String linkResourceURI, String artifactURI, RDMStatus linkStatus) {
	    String s = NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_3, new String[] { artifactURI, linkResourceURI }); //$NON-NLS-1$        
		addInfoStatus(s, new String[] { "Type", "ReqIF Identifier", "URI" }, //$NON-NLS-1$ $NON-NLS-2$
	        new String[] { "Links", null, linkResourceURI }, linkStatus);//$NON-NLS-1$
	}
	
	/**
	 * A missing component binding counts as part of the initial component only; otherwise the
	 * binding URI must equal the exported component.
	 */
	private boolean isInComponentBeingExported(Binding b) {
		
		//without a component binding the resource counts as part of the initial component
		if (b == null) {
			return this.isInitialComponent;
		}else {
			return b.getUri().equals(this.componentUri);
		}
		
	}
	
	/**
	 * Looks up the component of the item in the current configuration; a missing configuration or
	 * a failed lookup counts as outside the exported component.
	 */
	private boolean isInComponentBeingExported(IModelItemHandle item) {
						
		if (item == null) {
			return this.isInitialComponent;
		}else {

			IRequirementQueryService requirementService = Activator.getInstance().getService(IRequirementQueryService.class);
	        Optional<IConfiguration> config = Jaf06Util.getConfigurationByUri(this.context.getConfiguration());

	        if (config.isPresent()) {
	        	try {

				UUID componentUuid = requirementService.getComponentIdForArtifact(item.getItemId(), config.get());
				String component = Jaf06Util.getComponentUri(componentUuid);
	        	return component.equals(this.componentUri);

	        	} catch (Exception e) {
	        		logger.debug("ReqIFExportArtifactsCommand.isInComponentBeingExported - Failed to get Component Uuid for resource: "+item.getItemId());
	        		return false;
	        	}

	        } else {
				logger.debug("ReqIFExportArtifactsCommand.isInComponentBeingExported - Failed to get Configuration from Context");
				return false;
	        }	        
		}		
	}
    
    
	/**
	 * Returns the version URL of a concept in the configuration, or the concept URL itself when no
	 * version is found.
	 */
	private String getLatestVersionUrlInConfiguration(String configurationUrl, String conceptUrl) {
		QueryScopeParameters qsp =  (QueryScopeParameters)this.context.getStorageParams().init(new QueryScopeParameters());	
		qsp.setConfigurationUri(configurationUrl);
		qsp.setConceptUri(conceptUrl);
		IConfigurationCacheService configurationCache = Activator.getInstance().getService(IConfigurationCacheService.class);
		String versionUri = configurationCache.getVersion(qsp);
		if (versionUri != null){
		  return versionUri;
		}
		return conceptUrl;
	}

	/**
	 * Exports each selected view: its query string is stripped, the URL resolved to the latest
	 * version, all views fetched in one bulk call, and each response matched back to its
	 * definition by server path. A runtime error on one view is logged and that view skipped.
	 */
	private void writeOutViewDefinitions(XMLNamespaceAwareWriter extendedMetadataWriter, List<ReqIFViewDefinition> views) throws IOException {			
		extendedMetadataWriter.startTag("VIEWS",XmlNamespaces.IBMPublicReqIF.getPrefix(),null);
		int viewsExported = 0;
		String configurationUrl = super.getContext().getConfiguration();	
		Map<String,ReqIFViewDefinition> uriToViewDefinition = new HashMap<>();					
		List<IServiceRequest> actions = Lists.newArrayList();
		for (ReqIFViewDefinition view: views) {		
			String viewUri = view.getViewUri();
			
			// Only the part before the first question mark is kept; a URI such as view?page=2
			// becomes view.
			String[] uriQuerySplit = viewUri.split("\\?"); // strip any query string
			String trimmedViewUri = uriQuerySplit[0];
			view.setViewUri(trimmedViewUri);
			String latestViewUrl = getLatestVersionUrlInConfiguration(configurationUrl, trimmedViewUri);
			RestParams restParams = getContext().getRestParams();
            StorageParams getParams = buildStorageParamsForViewRetrieve(restParams, latestViewUrl);
			actions.add(IStorageService.RETRIEVE.create(getParams));
			// Keyed by the resolved version URL, since that is what the response's server path is
			// matched against.
			uriToViewDefinition.put(latestViewUrl, view);
		}	
		
		Collection<IServiceExchange> responses = CoreServices.bulk(getContext().getRestParams().init(new CoreParams()), actions);
		for (IServiceExchange ex: responses) {			
			try {
				String viewUri = ex.getResponse().getServerPathURI();
				Model model = (Model)ex.getResponse().getAdapter(Model.class);    
	            GridView viewModel = new GridView(model);	      
	            ReqIFViewDefinition reqIFViewDefinition = uriToViewDefinition.get(viewUri);	            
	            converter.convertViewToReqIF(reqIFViewDefinition, viewModel, extendedMetadataWriter, this.modules);
				viewsExported++;
				addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_119, "Views", this.idMappingForExport.getIDForUri(viewUri), viewModel.getTitle(), viewUri, null, this.viewStatus); //$NON-NLS-1$
				this.exportCount++;
			}catch(RuntimeException ex2) {
				logger.error(ex2.getMessage(),ex2);
			}			
		}						
		extendedMetadataWriter.endTag("VIEWS",XmlNamespaces.IBMPublicReqIF.getPrefix());
		addViewsInfo(viewsExported);			
	}

	/**
	 * Builds the retrieve parameters for a view: on the 06 path a configuration spec and fixed
	 * check-retrieve changeset and item values, with any build failure rethrown unchecked;
	 * otherwise plain storage parameters with the view URL.
	 */
	private StorageParams buildStorageParamsForViewRetrieve(RestParams restParams, String viewUrl) {
		StorageParams getParams = null;
		if (RepositoryVersion.is06Aware()) {
			
			String changesetDescription = restParams.getMappingChangeSetDescription();
			if(changesetDescription == null)
				changesetDescription = "ReqIF Export";
			try {
				getParams = Storage06Params.builder().configurationUri(Storage06Params.makeConfigSpecForUri(restParams.getConfigurationUri())) //$NON-NLS-1$
						.changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET)//$NON-NLS-1$
						.changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET)
						.precondition(restParams.getPrecondition())
						.uri(viewUrl).item(Storage06Params.CHECK_RETRIEVE_ITEM).build(); //$NON-NLS-1$
			} catch (Exception e) {		
				throw RMThrowables.propagate(e);
			}				
		} else {
			getParams = getContext().getStorageParams().setURI(viewUrl);
		}
		return getParams;
	}
	
	/**
	 * Adds one summary line with the exported view count in both columns.
	 */
	public void addViewsInfo(int numExported) {
		addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_46,new String[] { String.valueOf(numExported)}), new String[] { "Total Available", "Total Imported" }, //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
                new String[] { String.valueOf(numExported), String.valueOf(numExported) }, this.summaryStatus);
	}
	
	private void addTagsInfo(int numExported) {
		addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_6,new String[] { String.valueOf(numExported)}), new String[] { "Total Available", "Total Imported" }, //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
                new String[] { String.valueOf(numExported), String.valueOf(numExported) }, this.summaryStatus);
	}
	
	private void addFoldersInfo(int numExported) {
		addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_18,new String[] { String.valueOf(numExported)}), new String[] { "Total Available", "Total Imported" }, //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
                new String[] { String.valueOf(numExported), String.valueOf(numExported) }, this.summaryStatus);
	}
	
	/**
	 * The message shows the link count, while the columns show the shared counters.
	 */
	private void addLinksInfo(int numExported) {
		addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_7,numExported), new String[] { "Total Available", "Total Imported" }, //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
                new String[] { String.valueOf(this.totalCount), String.valueOf(this.exportCount) }, this.summaryStatus);
	}

	/**
	 * Writes SPEC-TYPES and DATATYPES. Each referenced artifact type becomes a spec type and
	 * reports its attribute definitions; each referenced link type becomes a spec type too. The
	 * data types the converter collected while converting are then written, followed by the XHTML
	 * string data type.
	 */
	private void writeOutTypes(XMLNamespaceAwareWriter extendedMetadataWriter, Set<String> referencedLinkTypes) throws Exception {
		extendedMetadataWriter.startTag("TYPE-EXTENSIONS", XmlNamespaces.IBMPublicReqIF.getPrefix(),null);
		final XMLWriter specTypesXmlWriter = this.specTypesOutputWriter.getXmlWriter();
		final XMLWriter dataTypesXmlWriter = this.dataTypesOutputWriter.getXmlWriter();

		specTypesXmlWriter.startTag("SPEC-TYPES", null); //$NON-NLS-1$
		this.exportCount = 0;
		int exportedAttDefCount = 0;
		// Link preferences can add link types to referencedLinkTypes, which is why link types are
		// written after the artifact types loop.
		HashMap<String, LinkPreferences> linkPreferencesMap = getLinkPreferencesForArtifactTypes(referencedLinkTypes);
		Map<String,String> allArtifactTypeMap = new HashMap<String ,String>();
		for (final Iterator<String> iterator = this.referencedTypes.iterator(); iterator.hasNext();) {	
			List<AttDefInfo> exportedAttDefs = new ArrayList<AttDefInfo>();
			String obTypeName = null;	
			final String ofType = iterator.next();
			boolean addHeadingType = this.typesToAddHeadingTo.contains(this.idMappingForExport.getIDForUri(ofType));
			try{
				obTypeName = converter.convertObjectTypeToReqIFFormat(null, ofType, specTypesXmlWriter, extendedMetadataWriter, 
						exportedAttDefs, addHeadingType, this.namedAttributeDefinitions.primaryTextAttDef, linkPreferencesMap.get(ofType));				
				// A type name that fails the name check is HTML-escaped before it is recorded.
				obTypeName = SecurityUtil.isValidStringName(obTypeName)?obTypeName:StringEscapeUtils.escapeHtml4(obTypeName);
				allArtifactTypeMap.put(this.idMappingForExport.getIDForUri(ofType), obTypeName);				
			}catch (Exception e) {				
				logger.error(e.getMessage(), e);
			}
			addAllArtifactTypesMap(allArtifactTypeMap);
			addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_116, "Artifact Types", this.idMappingForExport.getIDForUri(ofType), obTypeName, ofType, null, this.specObjectTypeStatus); //$NON-NLS-1$							
			addLinkFixupWarningsToStatus(this.specObjectTypeStatus, "Artifact Types", this.idMappingForExport.getIDForUri(ofType), ofType); //$NON-NLS-1$		
			// Attribute definitions whose data type the converter could not handle get a warning
			// instead of an OK status.
			HashSet<String> dataTypeIgnoreCase = this.converter.getDataTypeIgnoreCases();
			if (exportedAttDefs != null){
				for (AttDefInfo attDefInfo: exportedAttDefs){
				    if(!dataTypeIgnoreCase.contains(attDefInfo.getUrl())){
			            addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_117, "Attribute Definitions", attDefInfo.getReqIFID(), attDefInfo.getName(), attDefInfo.getUrl(), null, this.attDefStatus);
			            exportedAttDefCount++;
				    } else {
				        addWarningStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ModelToReqIFXMLConverter_unsupported_type, attDefInfo, this.attDefStatus);
				    }
				}   							
			}
			this.exportCount++;
		}
		addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_9,this.exportCount), new String[] { "Total Available", "Total Imported" }, //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
	                new String[] { String.valueOf(this.totalCount), String.valueOf(this.exportCount) }, this.summaryStatus);
        if (exportedAttDefCount > 0) {
            addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_10,exportedAttDefCount), new String[] { "Total Available", "Total Imported" }, //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
                    new String[] { String.valueOf(this.totalCount), String.valueOf(this.exportCount) }, this.summaryStatus);
        }
		
	    this.exportCount = 0;
        for (String linkType : referencedLinkTypes) {
			this.converter.convertLinkTypeToReqIFFormat(null, linkType, specTypesXmlWriter, extendedMetadataWriter, this.enumTypes);
			addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_121, "Artifact Types", this.idMappingForExport.getIDForUri(linkType), null, linkType, null, this.specObjectTypeStatus); //$NON-NLS-1$							
			addLinkFixupWarningsToStatus(this.specObjectTypeStatus, "Artifact Types", this.idMappingForExport.getIDForUri(linkType), linkType); //$NON-NLS-1$	
            this.exportCount++;
        }
        addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_11,this.exportCount), new String[] { "Total Available", "Total Imported" }, //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
	                new String[] { String.valueOf(this.totalCount), String.valueOf(this.exportCount) }, this.summaryStatus);
		
		specTypesXmlWriter.endTag("SPEC-TYPES"); //$NON-NLS-1$
		this.exportCount = 0;
		dataTypesXmlWriter.startTag("DATATYPES", null); //$NON-NLS-1$
		// Filled by the converter while types and artifacts were written, so this loop must run
		// after them.
		final HashSet<String> referencedAttributeTypes = this.converter.getReferencedAttributeTypes();		
		HashMap<String, String> workflowOfTypeMap = this.converter.getWorkFlowTypeofMap();
		String workflowattributeTypeUri = null;
		for (final Iterator<String> iterator = referencedAttributeTypes.iterator(); iterator.hasNext();) {
			final String attributeType = iterator.next();
			if(workflowOfTypeMap.containsKey(attributeType)){				
				workflowattributeTypeUri = workflowOfTypeMap.get(attributeType);									
			}			
			final String longName = converter.convertDataTypeToReqIFFormat(null, attributeType, dataTypesXmlWriter, extendedMetadataWriter,this.enumTypes, workflowattributeTypeUri);
			addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_128, "Data Types", this.idMappingForExport.getIDForUri(attributeType), longName, attributeType, null, this.dataTypeStatus); //$NON-NLS-1$							
			addLinkFixupWarningsToStatus(this.dataTypeStatus, "Data Types", this.idMappingForExport.getIDForUri(attributeType), attributeType); //$NON-NLS-1$
			this.exportCount++;
		}
		this.converter.createXHTMLStringDataTypeToReqIFFormat(null, RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI,dataTypesXmlWriter, extendedMetadataWriter);
		addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_13,this.exportCount), new String[] { "Total Available", "Total Imported" }, //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
                new String[] { String.valueOf(this.totalCount), String.valueOf(this.exportCount) }, this.summaryStatus);
		dataTypesXmlWriter.endTag("DATATYPES"); //$NON-NLS-1$
		extendedMetadataWriter.endTag("TYPE-EXTENSIONS",XmlNamespaces.IBMPublicReqIF.getPrefix());
	}

	/**
	 * Reads the project's link preferences and keeps those for exported artifact types that name
	 * at least one link type; their link types are added to referencedLinkTypes so those types are
	 * exported too.
	 */
	private HashMap<String, LinkPreferences> getLinkPreferencesForArtifactTypes(
			Set<String> referencedLinkTypes) throws Exception,IOException {
		HashMap<String, LinkPreferences> linkPreferencesMap = new HashMap<String, LinkPreferences>();
		LinkPreferencesParams linkPreferencesParams = getRestParams().init(new LinkPreferencesParams());
		linkPreferencesParams.setProjectContext(this.projectUri);

		IServiceResponse response = ILinkPreferencesService.RETRIEVE.create(linkPreferencesParams).execute();
		Model model = response.getAdapter(Model.class);
		ResIterator resIterator = model.listResourcesWithProperty(RRMLinkPreferences.artifactType);
		while (resIterator.hasNext()) {
			Resource linkPref = resIterator.next();
			
			if (linkPref.hasProperty(RRMLinkPreferences.canBeSubjectOf) || linkPref.hasProperty(RRMLinkPreferences.canBeObjectOf)) {
				
				LinkPreferences linkPreferences = LinkPreferences.fromModel(linkPref.getModel(), linkPref.getURI());
				
				String artifactTypeUrl = linkPreferences.getArtifactTypeUrl();
				if (this.referencedTypes.contains(artifactTypeUrl)) {
					linkPreferencesMap.put(artifactTypeUrl, linkPreferences);
					
					List<String> canBeObjectOfLinkTypes = linkPreferences.getCanBeObjectOfLinkTypes();
					for (String linkType : canBeObjectOfLinkTypes) {
						if (!referencedLinkTypes.contains(linkType)) {
							referencedLinkTypes.add(linkType);
						}
					}
					
					List<String> canBeSubjectOfLinkTypes = linkPreferences.getCanBeSubjectOfLinkTypes();
					for (String linkType : canBeSubjectOfLinkTypes) {
						if (!referencedLinkTypes.contains(linkType)) {
							referencedLinkTypes.add(linkType);
						}
					}					
				}				
			}
		}
		return linkPreferencesMap;
	}

	/**
	 * Builds the folder tree of exported resources and writes it when a root folder was found.
	 */
	private void processFolders(XMLNamespaceAwareWriter extendedMetadataWriter) {
		HierarchyFolder rootFolder = buildContainedFolderTree();
		if (rootFolder != null){
			converter.generateFolders(rootFolder, extendedMetadataWriter, this.assetFolderToModuleMap);
		}
	}
	
	private IFolderHandle getParentFolder(IModelItem item) {
	    return  ((IArtifact)item).getParent();
	}

	/**
	 * Builds the folder tree in two phases. First each pending resource is placed in its parent
	 * folder; when a folder is first seen, its contained resources still pending are pulled into
	 * it to save lookups. Then each folder is read, titled and attached to its parent, creating
	 * parent nodes as needed, until a folder whose parent is the project or a component becomes
	 * the root. For A and B in F, F in G, G in the project: F gets both, G is created as F's
	 * parent, and G is the root.
	 */
	private HierarchyFolder buildContainedFolderTree() {
		this.exportCount = 0;
		this.totalCount = 0;
		HierarchyFolder rootFolder = null;
		HashMap<String,HierarchyFolder> folderHashmap = new HashMap<>();
		while(!this.resourceInFoldersSet.isEmpty()){
			String resourceUrl = this.resourceInFoldersSet.iterator().next();
			try{	
				String parentFolder = null;
				
				if (RepositoryVersion.is06Aware()) {
					IArtifactFactory service = Activator.getInstance().getService(IArtifactFactory.class);
					IModelItemHandle handle = FrontingUriHandleUtil.getOrThrow(uriToHandle.getExpectedHandleFromFrontingUri(IArtifactHandle.class, resourceUrl, null), resourceUrl, logger);											

					String configurationUri = getContext().getConfiguration();
					IJAFConfigurationManagementService JAFService = Activator.getInstance().getService (IJAFConfigurationManagementService.class);
					Optional<IConfiguration> configuration = JAFService.getConfiguration(configurationUri);
		            // A configuration that cannot be resolved aborts this resource, which the
		            // catch below logs.
		            if (!configuration.isPresent()) throw RRSException.newBadRequestException("Configuration not found:  " + configurationUri);

		            IRequirementsService requirementsService = Activator.getInstance().getService(IRequirementsService.class);
					IModelItem item = requirementsService.fetch(configuration.get(), handle);

					IFolderHandle folderHandle = getParentFolder(item);			    	
			        if (folderHandle == null) throw RRSException.newBadRequestException("Parent folder not found for Item [uuid]:  " + item.getItemId().toString());	        
	
			        IModelItemHandleToUriConverter handleToUri = Activator.getInstance().getService(IModelItemHandleToUriConverter.class);
			        parentFolder = handleToUri.getFrontingUri(folderHandle);
				} else {
					IBookmarkService bookmarkService = Activator.getInstance().getService(IBookmarkService.class);
	
		            BookmarkParams bookmarkParams = getContext().getParams().as(BookmarkParams.class);
		            bookmarkParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
		            bookmarkParams.setScope(Scope.PUBLIC);
		            bookmarkParams.setResourceURL(resourceUrl);
		        			
					IServiceResponse result = bookmarkService.getBookmark(bookmarkParams);
					Bookmark publicBookmark = result.getAdapter(Bookmark.class);    					
					if (publicBookmark != null){  
					  parentFolder = publicBookmark.getParentFolder();
					}					
				}

				if (parentFolder != null){
					// Parent folder URIs may be relative and are resolved against the folder
					// service URL.
					parentFolder = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(), parentFolder);
					HierarchyFolder folder =folderHashmap.get(parentFolder);
					if (folder == null){
						folder = new HierarchyFolder();
						this.totalCount++;
						folder.folderUri = parentFolder;
						folderHashmap.put(parentFolder, folder);

						folder.childResources.add(resourceUrl);
						this.resourceInFoldersSet.remove(resourceUrl);

				    	//find all of the other resources in this parent 
						IContainedResourcesService crService = Activator.getInstance().getService(IContainedResourcesService.class);
						IServiceResponse response = crService.getContainedResources(getContext().getStorageParams().as(ContainedResourceParams.class).setTargetURI(parentFolder));
						ContainedResources resources = response.getAdapter(ContainedResources.class);
						
						if (resources != null){
							List<ContainedResource> containedResources = resources.getContainedResources();
							for (ContainedResource containedResource: containedResources){
								String childResource = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getRequirementUrl(), containedResource.getResource());
								// Only resources still pending are placed in the folder, as
								// contained resources may also be folders.
								boolean exists = this.resourceInFoldersSet.remove(childResource);								
								//only process this resource if it still exists in the set to process otherwise it may just be a folder reference
								if (exists){
									folder.childResources.add(childResource);
									this.resourceInFoldersSet.remove(childResource);	
								}
							}
						}
						
					}else{
						folder.childResources.add(resourceUrl);
						this.resourceInFoldersSet.remove(resourceUrl);
						
					}
				}
				
			}catch(Exception ex){
				logger.error(ex.getMessage(),ex);
			}finally{
				// Removing in finally ensures the loop ends even when a resource fails.
				this.resourceInFoldersSet.remove(resourceUrl);
			}			
		}

		IFolderHelper folderHelper = Activator.getInstance().getService(IFolderHelper.class);
		HashMap<String,HierarchyFolder> processedFolders = new HashMap<>();
	
		// Parents created in this loop are put back into folderHashmap, so the loop keeps climbing
		// until it reaches folders already processed or the root.
		while(!folderHashmap.isEmpty()){

			Set<String> keySet = folderHashmap.keySet();
			String folderUrl = keySet.iterator().next();
			HierarchyFolder hierarchyFolder = folderHashmap.get(folderUrl);
							
			try{
				Folder folderToExport = null;
				try{
		    		InternalHttpExecutionContext context = this.getContext();
		    		
					folderToExport = folderHelper.readFolder(folderUrl,context.getConfiguration());
					
					addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_137, "Folders", this.idMappingForExport.getIDForUri(folderUrl), null, folderUrl, null, this.folderStatus); //$NON-NLS-1$
					this.exportCount++;
				}catch(RRSException exp){
					// A folder that cannot be read gets an error status and is not attached to any
					// parent.
					addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_15,exp.getErrorCode()), null, new String[] { "Type", "ReqIF Identifier", "URI" },
						new String[] {"Folders", this.idMappingForExport.getIDForUri(folderUrl), folderUrl}, this.folderStatus);
				}
				if (folderToExport != null){
					String title = folderToExport.getTitle();
					hierarchyFolder.title = title;
					Parent parent = folderToExport.getParent();
					if (parent != null){
						String parentUrl = parent.getResource();
						parentUrl = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(), parentUrl);

						// A parent that is the project or a component marks this folder as the
						// root.
						if (parentUrl != null && (parentUrl.equals(this.projectUri)||ComponentProjectUris.isComponentProjectUri(parentUrl))){
							rootFolder = hierarchyFolder;
						}else{
							HierarchyFolder parentHierarchyFolder =folderHashmap.get(parentUrl);
	
							if (parentHierarchyFolder == null){
	
								// The parent may already have been processed, in which case its
								// existing node takes the child.
								parentHierarchyFolder = processedFolders.get(parentUrl);
							}
									
							if (parentHierarchyFolder == null){
	
								parentHierarchyFolder = new HierarchyFolder();				
								this.totalCount++;						
								parentHierarchyFolder.folderUri = parentUrl;
								folderHashmap.put(parentUrl, parentHierarchyFolder);
								
							}
							parentHierarchyFolder.childFolders.add(hierarchyFolder);					
						}
					}
				}
			}catch(Exception ex){
				logger.error(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_140,ex);
				addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_140, ex,  new String[] { "Type", "ReqIF Identifier", "URI" },
				new String[] {"Folders", this.idMappingForExport.getIDForUri(folderUrl), folderUrl}, this.folderStatus);
			}
			folderHashmap.remove(folderUrl);
			processedFolders.put(folderUrl, hierarchyFolder);
		}
		
		addFoldersInfo(this.exportCount);
		return rootFolder;
	}

	/**
	 * Selects every link resource whose version is part of the given link storage, with its ends,
	 * predicate and modification time. Element IDs and labels are optional, and endpoint
	 * components are matched outside the graph so links without component data are still returned.
	 */
	private String makeLinksQuery(String linkStorageUrl) {
		StringBuilder stringBuilder =  new StringBuilder();
        stringBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
        stringBuilder.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
        stringBuilder.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
        stringBuilder.append("PREFIX oslc_config: <http://open-services.net/ns/config#>\n");
        stringBuilder.append("SELECT ?resource ?subject ?object ?subjectComponent ?objectComponent ?predicate ?modified ?objectElementId ?objectElementLabel ?subjectElementId ?subjectElementLabel\n");
        stringBuilder.append("WHERE {\n");
        stringBuilder.append("GRAPH ?g {\n");	
        stringBuilder.append("      ?version dc:isPartOf <");
        stringBuilder.append(linkStorageUrl);
        stringBuilder.append("> .\n");
        stringBuilder.append("         ?resource rdf:subject ?subject .\n");
        stringBuilder.append("         ?resource rdf:object ?object .\n");
        stringBuilder.append("         ?resource rdf:predicate ?predicate .\n");
        stringBuilder.append("         ?version dc:modified ?modified .\n");
        stringBuilder.append("         OPTIONAL { ?resource rm:objectElementId ?objectElementId. } \n");
        stringBuilder.append("         OPTIONAL { ?resource rm:objectElementLabel ?objectElementLabel. } \n");
        stringBuilder.append("         OPTIONAL { ?resource rm:subjectElementId ?subjectElementId. } \n");
        stringBuilder.append("         OPTIONAL { ?resource rm:subjectElementLabel ?subjectElementLabel. } \n");
        stringBuilder.append("} \n");
        stringBuilder.append("     OPTIONAL { ?subject oslc_config:component ?subjectComponent. }\n");
        stringBuilder.append("     OPTIONAL { ?object  oslc_config:component ?objectComponent. }\n");
        stringBuilder.append("}\n");
        return stringBuilder.toString();

	}

	/**
	 * Exports the selected artifacts breadth first, level by level. Depths below 1 become 1, and
	 * the loop runs while the level is at most that depth and work remains; with depth 1, level 0
	 * exports the selection and queues its references, level 1 exports those, and their own
	 * references are not queued. Afterwards, references whose map value is true keep being
	 * followed until no new ones appear.
	 */
	private void processAllSelectedArtifacts(XMLWriter coreContentWriter, XMLNamespaceAwareWriter extendedMetadataWriter, final HashSet<String> moduleArtifacts, final List<String> artifacts, final ArrayList<String> includedModules) {
		
		final boolean containsModuleArtifacts = !moduleArtifacts.isEmpty();
		artifacts.addAll(moduleArtifacts);
		// Marking all selected artifacts processed up front stops them from being queued again as
		// references.
		this.processedArtifacts.addAll(artifacts);
		moduleArtifacts.clear();
		final Queue<String> artifactQueue = new LinkedList<String>(artifacts);

		int depthOfRelatedArtifactsToInclude = this.reqIFDefinition.getDepthOfRelatedArtifactsToInclude();

		if(depthOfRelatedArtifactsToInclude < 1){
			depthOfRelatedArtifactsToInclude = 1;
		}

		Map<String, Boolean> referencedArtifacts = null;

		for(int currentDepth = 0; currentDepth <= depthOfRelatedArtifactsToInclude
				&& !artifactQueue.isEmpty(); currentDepth++)
		{
			referencedArtifacts = processArtifacts(coreContentWriter, extendedMetadataWriter, artifactQueue,
					this.namedAttributeDefinitions.primaryTextAttDef,this.namedAttributeDefinitions.dcTermsIdentifierAttrDef, containsModuleArtifacts, currentDepth, includedModules);

			// References found at the last level are not queued.
			if (currentDepth < depthOfRelatedArtifactsToInclude) {
				for (final String referencedArtifact : referencedArtifacts.keySet()) {
					if (!this.processedArtifacts.contains(referencedArtifact)) {
						this.processedArtifacts.add(referencedArtifact);
						addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_20,referencedArtifact), new String[] { "Type", "ReqIF Identifier", "URI" }, //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
					        new String[] { "Artifacts", this.idMappingForExport.getIDForUri(referencedArtifact), referencedArtifact }, this.specObjectStatus);     
						artifactQueue.add(referencedArtifact);
					}
				}
			}
		}

		final Queue<String> graphicalArtifactQueue = new LinkedList<String>();
		boolean finished = false;

		// Only entries marked true are followed here, without a depth limit, until a round finds
		// nothing new.
		while (!finished && referencedArtifacts != null
				&& !referencedArtifacts.isEmpty()) {

			for (final Map.Entry<String, Boolean> entry : referencedArtifacts
					.entrySet()) {
				if (entry.getValue().booleanValue()) {
					final String referencedArtifact = entry.getKey();
					if (!this.processedArtifacts.contains(referencedArtifact)) {
						this.processedArtifacts.add(referencedArtifact);
						addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_20,referencedArtifact), new String[] { "Type", "ReqIF Identifier", "URI" }, //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
								new String[] { "Artifacts", this.idMappingForExport.getIDForUri(referencedArtifact), referencedArtifact }, this.specObjectStatus);
						graphicalArtifactQueue.add(referencedArtifact);
					}
				}
			}

			finished = graphicalArtifactQueue.isEmpty();
			referencedArtifacts = processArtifacts(coreContentWriter,
					extendedMetadataWriter, graphicalArtifactQueue,
					this.namedAttributeDefinitions.primaryTextAttDef,
					this.namedAttributeDefinitions.dcTermsIdentifierAttrDef, containsModuleArtifacts, 1, includedModules);
		}
	}

	/**
	 * Exports the queued artifacts in batches and returns the artifacts they reference. On level 0
	 * the batch size is the total divided by 60 (whole-number division), at least 100, and
	 * progress climbs from 10 to at most 70. For 250 artifacts: 250/60 is 4, so batches of 100,
	 * 100 and 50, with an increment of 60/2.5 = 24 giving 34, 58 and a capped 70.
	 */
	private Map<String,Boolean> processArtifacts(final XMLWriter coreContentWriter,
			final XMLNamespaceAwareWriter extendedMetadataWriter,
			final Queue<String> artifactQueue, final String primaryTextAttDef,
			final String dcTermsIdentifierAttrDef,
			final boolean containsModuleArtifacts, final int currentDepth, final ArrayList<String> includedModules) {

		int batchSize = artifactQueue.size();
		float curVal = 10;
		float increment=1;				
		if (currentDepth == 0){
			int currentMax = 60;
			int total = artifactQueue.size();
			batchSize = Math.round(total/currentMax);					
			increment = 1;
			if (batchSize < 100){
				batchSize = 100;
				float page = (float) total/batchSize;
				if (page == 0){
					page = total;
					increment = currentMax;
				}else{
					increment = currentMax/page;
				}
			}else{
				increment = 1;
			}
		}		
		Map<String,Boolean> referencedArtifacts = new HashMap<String, Boolean>();
		List<String> batchartifacts = new ArrayList<String>(batchSize);		
		logger.info("About to process " + artifactQueue.size() + " arifacts");
		while(!artifactQueue.isEmpty()){
			String artifact = artifactQueue.remove();
			batchartifacts.add(artifact);
			// A batch is sent when full or when the queue is empty, so the last partial batch is
			// processed too.
			if (batchartifacts.size() >= batchSize ||  artifactQueue.isEmpty()){
				getModuleRequirements(batchartifacts,primaryTextAttDef, dcTermsIdentifierAttrDef, 
						referencedArtifacts,includedModules, coreContentWriter, extendedMetadataWriter);								
				batchartifacts.clear();
				if (currentDepth == 0){
					curVal +=increment;
					int percent = Math.round(curVal);
					if (percent > 70){
						percent=70;
					}
					publishRunningStatus(percent, ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_74);
				}
			}
		}
				
		logger.info("Done.");		
		return referencedArtifacts;	
	}
	
	/**
	 * Posts the zip to the package service through an internal request with the owning project and
	 * the caller's component header, names the file after the definition's title with .reqifz, and
	 * copies the new resource's Location and status line to the outer response. reqifPackageUri is
	 * set only when a Location header comes back.
	 */
	private void generateReqIFPackageResource(byte[] bytes, String contentType,String reqifID) throws Exception {		
		Map<String,String> requestHeaders = new HashMap<>();
		if (this.projectUri != null){
			requestHeaders.put("net.galbenia.jfs.owning-context", this.projectUri);
		}	 

		if(context.getRequest().getFirstHeader("X-Component")!=null){
			String componentUri = context.getRequest().getFirstHeader("X-Component").getValue();	
			requestHeaders.put("X-Component", componentUri);
		}				
		IInternalExecutionService internalExecutionService = Activator.getInstance().getService(IInternalExecutionService.class);
		String correlationId = internalExecutionService.getCorrelationIdFromRequest(getContext().getRequest());
		String loc = RRCConstants.Service.ReqIfPackages.getFrontingUrl();		
		InternalHttpExecutionContext tempContext = internalExecutionService.createCommandContextForPost(RRCConstants.Service.ReqIfPackages, loc, bytes, contentType, requestHeaders, correlationId,null,getContext().getConfiguration());		
		String filename = null;
		if (this.reqIFDefinition.getTitle() != null){
		  filename = this.reqIFDefinition.getTitle() + ".reqifz";
		}
		IRRSServiceCommand postRequest = ReqIfPackageUploadPostRequest.create(tempContext, filename,  this.reqIFDefinition, ReqIFPackageDescriptor.GeneratedBy.Export);
    	postRequest.call();

		getContext().getResponse().removeHeaders("Location");
		Header firstHeader = tempContext.getResponse().getFirstHeader("Location");
		
		if (firstHeader != null){
			reqifPackageUri = firstHeader.getValue();
			getContext().getResponse().addHeader("Location", reqifPackageUri);
		}
		getContext().getResponse().setStatusLine(tempContext.getResponse().getStatusLine());
	}

	/**
	 * Exports one batch: deleted artifacts are removed first, the rest read in one bulk call, and
	 * each response matched to its URI by index. Per artifact it records any wrapped binary,
	 * gathers referenced artifacts into referencedArtifacts, notes module-format artifacts in
	 * includedModules and adds types to referencedTypes. Artifacts that are not modules are then
	 * converted to spec objects and queued for folder lookup.
	 */
	private void getModuleRequirements(final List<String> batchartifacts,
			final String primaryTextAttDef,
			final String dcTermsIdentifierAttrDef,
			final Map<String, Boolean> referencedArtifacts,
			final ArrayList<String> includedModules, final XMLWriter xmlWriter,
			final XMLNamespaceAwareWriter extendedMetadataWriter) {
		// Removes artifacts with no version in the configuration, so the bulk read covers only
		// existing ones.
		testForDeletedResources(batchartifacts);
		List<IServiceRequest> bulkGets = new LinkedList<IServiceRequest>();
		List<String> linkTargetsPrinted = new ArrayList<String>();
		for (int i = 0, size = batchartifacts.size(); i < size; i++) {
			String artifactUri = batchartifacts.get(i);
		    try {	     						
		        ArtifactParams aparams = (ArtifactParams)context.getRestParams().init(new ArtifactParams());
		        aparams.setConceptUri(artifactUri);
		       
		        IServiceRequest request = IArtifactService.READ.create(aparams.setURI(artifactUri));		        
		        bulkGets.add(request);
	        }catch(Exception ex){
	        	logger.error(ex.getMessage(), ex);	
	        }        	       
		}
				
		List<IServiceExchange> exchanges = CoreServices.bulk(getContext().getStorageParams(), bulkGets);	
		for (int j = 0; j < exchanges.size(); j++){
			String artifactUri = batchartifacts.get(j);
			IServiceExchange cmd = exchanges.get(j);
			IServiceResponse response = null;
			try{
				response = cmd.getResponse();
			}catch(Exception exp){
				// A failed read is logged and reported, and the loop moves on to the next
				// artifact.
				String msg = exp.getLocalizedMessage();
				LogFactory.getLog(getClass()).error(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_21,new String[] {artifactUri, String.valueOf(msg)}));
				addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_21,new String[] {artifactUri, String.valueOf(msg)}), null, new String[] { "Type", "ReqIF Identifier", "URI" },
							new String[] {"Artifacts", this.idMappingForExport.getIDForUri(artifactUri), artifactUri}, this.specObjectStatus);				
			}
			
			if (response != null) {
				final Model model = (Model)cmd.getResponse().getAdapter(Model.class);
				String lastModifiedTime = cmd.getResponse().getLastModifiedTime() ;
				try {			
					
					// Removes values of deleted user properties before the model is turned into a
					// binding.
					Model updatedModel = RequirementCommandHelper.removeDeletedUserPropertiesInOrderToUpdate(getContext(), model, artifactUri);
					final com.ibm.rdm.fronting.server.common.modules.Binding artifact = com.ibm.rdm.fronting.server.common.modules.Binding.fromModel(updatedModel,artifactUri);
					String artifactId = getArtifactId(updatedModel, artifactUri);
					String ofType = null;
					List<String> ofTypeList = artifact.getOfTypeList();
					if (!ofTypeList.isEmpty()){
						ofType = ofTypeList.get(0);
					}
					// Identifier of the primary text attribute for the artifact's first type,
					// which a wrapped binary is stored under.
					String attDefId = this.idMappingForExport.getIDAndSetIfNotExist(primaryTextAttDef,ofType);
					
					ReqIfModuleViewScope viewScope = null;
					
					List<String> attrDefsInViewScope = null;
					boolean primaryTextFilteredOut = false;
					
					// When the artifact sits in a view scope that does not include primary text,
					// the wrapped binary and the references in primary text are skipped.
					if (this.moduleViewContext != null) {
						viewScope = this.moduleViewContext.findViewScopeForArtifact(artifact);					
						if (viewScope != null) {
							attrDefsInViewScope = viewScope.getResult().getAttributeDefinitionUrls();
							if (!attrDefsInViewScope.contains(primaryTextAttDef)) {							
								LogFactory.getLog(getClass()).info("A primary text view filter was found for artifact of type : " + attDefId);
								primaryTextFilteredOut = true;
							}
						}				
					}
					
					// An artifact wrapping a binary registers it for the zip and is linked to its
					// identifier; the binary URL is marked processed so it is not exported as an
					// artifact.
					if (!primaryTextFilteredOut && artifact.getWrappedResourceUrl() != null){						
						String wrappedResourceidentifier = this.idMappingForExport.getIDAndSetIfNotExist(artifact.getWrappedResourceUrl(),null);
						WrappedResource wrappedResource = new WrappedResource();
						wrappedResource.setIdentifier(wrappedResourceidentifier);
						wrappedResource.setWrappedResourceUrl(artifact.getWrappedResourceUrl());
						wrappedResource.setWrappedResourceContentType(artifact.getWrappedResourceContentType());
						wrappedResource.setWrappedResourceBinaryAttribute(attDefId);
						this.wrappedResourcesHashMap.put(wrappedResourceidentifier,wrappedResource);
						this.linkedArtifactsToWrappedResources.put(artifactUri, wrappedResourceidentifier);
						this.processedArtifacts.add(artifact.getWrappedResourceUrl());
					}else{		
						this.nonWrappedResourceSet.add(artifactUri);
					}
					
					Set<String> potentialWrappedArtifacts = new HashSet<String>();
					Map<String,Boolean> referencedArtifactMap = new HashMap<String,Boolean>();
					if (!primaryTextFilteredOut) {
						referencedArtifactMap = this.raHelper.getReferencedArtifacts(artifact, primaryTextAttDef, potentialWrappedArtifacts);						
					}
					moduleViewContext.addReferencedArtifacts(artifact, referencedArtifactMap);					
					
					// Resolves wrapper URLs for href targets first, so the call below describes
					// only those still unknown.
					getWrappedResourceURLforHrefResource(referencedArtifactMap, potentialWrappedArtifacts);										
					handlePotentialWrappedResourceReferences(primaryTextAttDef, referencedArtifactMap, potentialWrappedArtifacts);
					
				    // An artifact whose format attribute equals the module format is treated as a
				    // module and handled in the second pass of writeOutModulesAndArtifacts.
				    if (this.namedAttributeDefinitions.artifactFormatAttDef != null) {
				        List<Attribute> attrValList = artifact.getAttrValList();
				        for (Attribute attribute : attrValList) {
				            if (attribute.getAttrDef() != null && attribute.getAttrDef().equals(this.namedAttributeDefinitions.artifactFormatAttDef)) {
				                if (this.namedAttributeDefinitions.moduleArtifactFormat != null && 
				                        this.namedAttributeDefinitions.moduleArtifactFormat.equals(attribute.getAttrValue())) {
				                    includedModules.add(artifact.getUrl());
				                }
				            }
				        }
				    }
				    
				    // Only references on this server are followed: a wrapped binary URL is mapped
				    // to its wrapper artifact, a resource URL is kept as is, and any other kind
				    // gives a warning.
				    for(String referencedArtifact : referencedArtifactMap.keySet()){
				    	if (referencedArtifact != null && referencedArtifact.startsWith(Config.getInstance().getRDMFrontSideURL())){	
				    		if(RRCConstants.Service.WrappedResources.isFrontingUrl(referencedArtifact)){
				    			try{
				    				if ( !this.processedArtifacts.contains(referencedArtifact)){
					    				String wrapperURIFromBinaryURI = WrapperResourceUtil.getWrapperURIFromBinaryURIForProject(getContext(),referencedArtifact);
					    				// When the binary has no wrapper in the project, a warning
					    				// names the reference and the artifact that holds it.
					    				if (wrapperURIFromBinaryURI !=null && wrapperURIFromBinaryURI.length()>0){
					    					RRCContentLinksSaxHandler.mergeBooleanWithMap(referencedArtifacts,wrapperURIFromBinaryURI,referencedArtifactMap.get(referencedArtifact));
					    				}else{
											addWarningStatus(NLS.bind(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_49,referencedArtifact),  //$NON-NLS-1$
													new String[] {referencedArtifact, artifactUri}), null, 
													new String[] {"Type",  "ReqIF Identifier", "URI", "name"},  //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
													new String[] { "Artifacts", this.idMappingForExport.getIDForUri(artifactUri), artifactUri, getTitleForArtifact(artifact)}, this.specObjectStatus); //$NON-NLS-1$
					    				}
				    				}
								} catch (Exception e) {
									logger.error(e.getMessage(), e);
								}
				    		}else if(RRCConstants.Service.Resources.isFrontingUrl(referencedArtifact)){
				    			RRCContentLinksSaxHandler.mergeBooleanWithMap(referencedArtifacts,referencedArtifact,referencedArtifactMap.get(referencedArtifact));
				    		}else{
				    			LogFactory.getLog(getClass()).warn(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_32, new String[]{referencedArtifact, artifactUri}));
				    			addWarningStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand2_32, new String[]{referencedArtifact, (artifactUri)}), null, new String[] { "Type", "ReqIF Identifier", "URI" }, //$NON-NLS-1$ $NON-NLS-2$
							                new String[] { "Artifacts", this.idMappingForExport.getIDForUri(artifactUri), artifactUri }, this.specObjectStatus);
				    		}
				    	}
				    }				
					
					if (artifact.getOfTypeList() != null) {					
						for (final String artifactOfType : artifact.getOfTypeList()){
							this.referencedTypes.add(artifactOfType);
						}											
					}
													
					// Modules found in this batch are not converted here, since they are written
					// later as specifications.
					if (!includedModules.contains(artifactUri))
					{
						this.converter.setModuleViewContext(moduleViewContext);
					    Map<String, LinkEndModuleLocation> result = getLinkEndModuleLocation(artifactUri);
						String name = this.converter.convertArtifactToReqIFFormat(lastModifiedTime, artifactUri, artifact, xmlWriter,
								extendedMetadataWriter, this.enumTypes, primaryTextAttDef, dcTermsIdentifierAttrDef,
								this.namedAttributeDefinitions.titleAttDef, null, result, linkTargetsPrinted, artifactId, this.ddcByAttributeModules);	
						addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_201, "Artifacts", this.idMappingForExport.getIDForUri(artifactUri), name, artifactUri, null, this.specObjectStatus); //$NON-NLS-1$							
						addLinkFixupWarningsToStatus(this.specificationStatus, "Artifacts", this.idMappingForExport.getIDForUri(artifactUri), artifactUri); //$NON-NLS-1$							
						this.exportCount++;
						// For module artifacts the bound core artifact, when present, is queued
						// for the folder lookup instead of the binding, and the core artifact is
						// recorded for links and tags.
						if(artifact instanceof com.ibm.rdm.fronting.server.common.modules.Binding){
							String boundArtifact = artifact.getBoundArtifact();
							if(boundArtifact != null) {
								this.boundResourceToResourceMap.put(artifact.getUrl(), boundArtifact);
								this.resourceInFoldersSet.add(boundArtifact);
							}else {
								this.resourceInFoldersSet.add(artifact.getUrl());
							}

							// Types of heading module artifacts are recorded for writeOutTypes.
							if(artifact.isHeading() != null && artifact.isHeading() && artifact.getOfTypeList() != null){
								for(String artifactOfType:  artifact.getOfTypeList()){
									this.typesToAddHeadingTo.add(artifactOfType);
								}
							}	                            
						}else {
							this.resourceInFoldersSet.add(artifact.getUrl());
						}	
					}
				}catch(Exception exp){
					logger.error(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_202,exp);
					addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_202, exp,  new String[] { "Type", "ReqIF Identifier", "URI" },
							new String[] { "Artifacts", this.idMappingForExport.getIDForUri(artifactUri), artifactUri }, this.specObjectStatus);
				}
			}										
		}		
	}

	/**
	 * Removes from the list, in place, every artifact with no version in the configuration and
	 * adds an error status for each. The check runs in slices of 100, so 250 artifacts take three
	 * lookups of 100, 100 and 50; a slice whose lookup returns one version per artifact needs no
	 * further check.
	 */
	private void testForDeletedResources(List<String> artifacts) {
		Set<String> artifactsToDelete = new HashSet<String>();
		int totalArtifacts = artifacts.size();
		for(int i=0; i<totalArtifacts; i+=100){
			List<String> batch = artifacts.subList(i, Math.min(totalArtifacts, i+100));
			QueryScopeParameters p = getRestParams().init(new QueryScopeParameters());
			p.setConfigurationUri(super.getContext().getConfiguration());

			Map<String, String> conceptToVersionMap = null;
			try {
				p.setConceptUris(batch);
				conceptToVersionMap = this.configurationCacheService.getVersions(p, false);	
				if (conceptToVersionMap == null || conceptToVersionMap.size() != batch.size()) {
					// some versions are missing; find out which ones below
				}
				else
					continue;
				
			} catch(Exception exp){
				logger.error(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_202,exp);
				addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_202, exp,  new String[] { "Type", "ReqIF Identifier", "URI" },
						new String[] { "Artifacts", this.idMappingForExport.getIDForUri(batch.get(0)), batch.get(0) }, this.specObjectStatus);
			}
			for (int j=0; j<batch.size(); j++){
				String artifact = batch.get(j);
				if (!conceptToVersionMap.containsKey(artifact)) {
					artifactsToDelete.add(artifact);
					LogFactory.getLog(getClass()).error(String.format("Did not export %s because it was deleted", artifact));
					addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExportArtifactsCommand_202, null,  new String[] { "Type", "ReqIF Identifier", "URI" },
							new String[] { "Artifacts", this.idMappingForExport.getIDForUri(artifact), artifact }, this.specObjectStatus);
				}
			}
		}
		artifacts.removeAll(artifactsToDelete);
	}

	/**
	 * Returns TRUE for a known wrapper, FALSE for a known non-wrapper, and null when the URI has
	 * not been checked yet.
	 */
	private Boolean isKnownWrappedResource(String resourceUri){		
		Boolean found = null;
		if (this.linkedArtifactsToWrappedResources.containsKey(resourceUri)){
			found = Boolean.TRUE;
		}else if(this.nonWrappedResourceSet.contains(resourceUri)){
			found = Boolean.FALSE;
		}
		return found;
	}

	/**
	 * Works out which referenced resources are wrappers of binary files. Candidates not yet
	 * referenced or processed are collected: resource URLs present in the configuration, or
	 * wrapped binary URLs mapped to their wrapper; only those not yet known are described, in one
	 * call. Results whose format is a wrapper resource and carry a wrapped resource URI are
	 * registered for the zip; all others are recorded as non-wrapped.
	 */
	private void handlePotentialWrappedResourceReferences(final String primaryTextAttDef,
			final Map<String, Boolean> referencedArtifactMap,
			final Set<String> potentialWrappedArtifacts) {		
		String configurationUrl = super.getContext().getConfiguration();
		final ArrayList<String> refsToDescribe = new ArrayList<String>();
		for(String uri : potentialWrappedArtifacts){
			if (!referencedArtifactMap.containsKey(uri) && !this.processedArtifacts.contains(uri)){				
				if(RRCConstants.Service.Resources.isFrontingUrl(uri) && 
				   ModelToReqIFXMLConverter.isPresentInConfiguration(uri, configurationUrl)){
					Boolean isWrapped = isKnownWrappedResource(uri);
					if (isWrapped == null) {					
					   refsToDescribe.add(uri);
					}											
				}else if(RRCConstants.Service.WrappedResources.isFrontingUrl(uri)){											
					try {
    					final String wrapperURIFromBinaryURI = WrapperResourceUtil.getWrapperURIFromBinaryURIForProject(getContext(), uri);
    					if (wrapperURIFromBinaryURI !=null && wrapperURIFromBinaryURI.length()>0){
    						Boolean isWrapped = isKnownWrappedResource(wrapperURIFromBinaryURI);
        					if (isWrapped == null) {    						
        						refsToDescribe.add(wrapperURIFromBinaryURI);    								
        					}
    					}					
					} catch (final IOException e) {
						logger.error(e.getMessage(), e);
					}					
				}
			}
		}
				  
		if (!refsToDescribe.isEmpty()){
		    final IQueryService queryService = Activator.getInstance().getService(IQueryService.class);
		    QueryParams describeServiceParameters = getContext().getQueryParams();
		    // Describe timeout disabled, as with the other queries.
		    describeServiceParameters.setEnableQueryTimeout( "false");
		    describeServiceParameters.setQueryTimeout( Long.valueOf(-1l));
		    IServiceResponse response = queryService.describe(describeServiceParameters.setURIs(refsToDescribe.toArray(new String[refsToDescribe.size()])));
		    DescribeResults results = response.getAdapter(DescribeResults.class);
		    if (results != null){
		        Map<String, DescribeResult>describeResultMap = results.getDescribeResultMap();
		        if (describeResultMap != null){
		           for(String resultUri : describeResultMap.keySet()){
		        	   				DescribeResult describeResult = describeResultMap.get(resultUri);
			        	   			if (describeResult  != null) {
									DescribeEntry firstDescribeEntry = describeResult.getFirstDescribeEntry("ArtifactFormat"); //$NON-NLS-1$
									if (firstDescribeEntry != null && firstDescribeEntry.getValue().contains(RRMType.ArtifactFormats.WrapperResource.getName())){
										firstDescribeEntry = describeResult.getFirstDescribeEntry(RRMWrapperResource.wrappedResourceURI.getLocalName());
										if (firstDescribeEntry !=  null){
											String wrappedResourceUri = firstDescribeEntry.getValue();
											firstDescribeEntry = describeResult.getFirstDescribeEntry(RRMWrapperResource.wrappedResourceMimeType.getLocalName());
											// Content type falls back to application/octet-stream
											// when the describe result gives none.
											String contentType =HttpContentTypes.ApplicationOctet.getMimeType();
											if (firstDescribeEntry !=  null){
												contentType = firstDescribeEntry.getValue();
											}
											String wrappedResourceidentifier = this.idMappingForExport.getIDAndSetIfNotExist(wrappedResourceUri,null);
											firstDescribeEntry = describeResult.getFirstDescribeEntry("ofType");  //$NON-NLS-1$
											String ofType = null;
											if (firstDescribeEntry !=  null){
												ofType = firstDescribeEntry.getValue();
											}
											String title = null;
											firstDescribeEntry = describeResult.getFirstDescribeEntry("title");  //$NON-NLS-1$
											if (firstDescribeEntry !=  null){
												title = firstDescribeEntry.getValue();
											}

											WrappedResource wrappedResource = new WrappedResource();
											wrappedResource.setWrappedResourceUrl(wrappedResourceUri);
											wrappedResource.setWrappedResourceContentType(contentType);
											wrappedResource.setLongName(title);
											wrappedResource.setIdentifier(wrappedResourceidentifier);											
											String attDefId = this.idMappingForExport.getIDAndSetIfNotExist(primaryTextAttDef,ofType);
											wrappedResource.setWrappedResourceBinaryAttribute(attDefId);

											this.wrappedResourcesHashMap.put(wrappedResourceidentifier, wrappedResource);
											this.linkedArtifactsToWrappedResources.put(resultUri, wrappedResourceidentifier);
											this.processedArtifacts.add(wrappedResourceUri);											
											// The wrapper is exported as an artifact only when the
											// definition includes wrapper resources.
											if (reqIFDefinition.isIncludeWrapperResources()) {
												referencedArtifactMap.put(resultUri,true);
											}																						
										}else{
											this.nonWrappedResourceSet.add(resultUri);
										}
									}else{
										this.nonWrappedResourceSet.add(resultUri);
									}
			        	   			}	    
		        	   				
					}											
		        }
		    }
		}
	}
	
	/**
	 * Returns the artifact's title value, or null when there is no title definition, no title
	 * attribute or an empty title.
	 */
	private String getTitleForArtifact(Artifact artifact){
		if (this.namedAttributeDefinitions.titleAttDef != null && artifact != null){
			Attribute attribute = artifact.getAttribute(this.namedAttributeDefinitions.titleAttDef);
			if (attribute != null){
				String title = attribute.getAttrValue();
				if (title != null && title.length() > 0){
					return title;
				}
			}
		}
		return null;
	}

	protected void validate() throws Exception {
		// no op
	}

	/**
	 * Factory for the command; same arguments as the constructor.
	 */
	public static ReqIfExportArtifactsCommand create(InternalHttpExecutionContext httpContext, final ReqIFDefinition definition, String projectUri, String componentUri, boolean includeModuleNames, String mappingContextUri) throws IOException {
	    return new ReqIfExportArtifactsCommand(httpContext, definition, projectUri, componentUri, includeModuleNames, mappingContextUri);
	}

	/**
	 * Null until generateReqIFPackageResource has received a Location header.
	 */
	public String getReqifPackageUri() {
		return reqifPackageUri;
	}

    /**
     * Returns the path of the module holding the resource: folder path from the root plus the
     * module title, with the root segment replaced by the project area name and, when a component
     * is given, the component title. Returns the empty string when no module holds the resource,
     * which createLinkEndModuleLocation turns into no entry. Errors are printed and not rethrown.
     */
    public String getHierarchialPath(String resourceURL, String componentURI) {
        String result = EMPTY_STRING;
        CompactParams compactParam = new CompactParams(); 
        context.getParams().copy(compactParam);
        Module module = getModuleContainingArtifact(resourceURL);
        if (module != null) {
            try {
                InputStream stream = new ByteArrayInputStream(module.toRdfXml().getBytes());
                Model model = RRMRequirements.initialiseRRMModel();
                model.read(stream, EMPTY_URL_PLACEHOLDER, null);
                IProjectTypeSystemProvider typeSystemProvider = Activator.getInstance().getService(IProjectTypeSystemProvider.class);
                IProjectTypeSystem projectTypeSystem = typeSystemProvider.getProjectTypesystem(this.projectUri, super.getContext().getConfiguration());
                String path = LocationDataLoader.getInstance(module.getAssetFolder()).getPathToModuleFromRoot(module.getAssetFolder(), compactParam);
                List<Attribute> sortedSourceList = module.getAttrValList();
                for (Attribute srcAttr : sortedSourceList) {
                    // Only the title attribute is appended, with special characters escaped as in
                    // folder names.
                    if (projectTypeSystem.getWellKnownAttributeDefinition(srcAttr.getAttrDef()) == RRMType.WellKnownAttributeDefinition.Title) {
                    	// substitute escape characters in the title
                    	path += LocationDataLoader.substituteEscapeCharacterInFolderName(srcAttr.getAttrValue().trim());
                    }
                }   
                result = path;
    			IProjectAreaService service = Activator.getInstance().getService(IProjectAreaService.class);
    			String rootElement = LocationDataLoader.substituteEscapeCharacterInFolderName(service.getProjectArea(module.getProcessArea()).getName());
    			if(componentURI != null) {           				
    				IRMComponentService componentService = Activator.getInstance().getService(IRMComponentService.class);    				
    				ComponentInfo compInfo = componentService.getComponent(componentURI);
    				rootElement = rootElement + "/" + LocationDataLoader.substituteEscapeCharacterInFolderName(compInfo.componentTitle);
    			}
                result = replaceRootElement(result, rootElement);
            } catch (Exception e) {
                // ignore the error
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Finds the module that contains a resource and reads it; any failure is printed and gives
     * null.
     */
    public Module getModuleContainingArtifact(String resourceURL) {
        Module module = null;
        try {
            String moduleURL = EMPTY_STRING;
            if (!RepositoryVersion.is06Aware()) {
                String response = storage.get(resourceURL, false);
                InputStream stream = new ByteArrayInputStream(response.getBytes());
                Model model = RRMRequirements.initialiseRRMModel();
                model.read(stream, EMPTY_URL_PLACEHOLDER, null);

                Resource resource = null;
                ResIterator listResourcesWithProperty = model.listResourcesWithProperty(RDF.type);
                // The loop leaves the last resource with an rdf:type, whose module property names
                // the containing module.
                while (listResourcesWithProperty.hasNext()) {
                    resource = listResourcesWithProperty.nextResource();
                }

                if (resource.hasProperty(RRMModules.module)) {
                    Statement property = resource.getProperty(RRMModules.module);
                    moduleURL = property.getResource().getURI();
                }
            } else {
                // On the 06 path the module artifact binding names its module directly.
                com.ibm.rdm.fronting.server.common.modules.Binding binding = storage.getModuleArtifact(resourceURL, false, false, false);
                if (binding != null && binding.getModule() != null) {
                    moduleURL = binding.getModule();
                }
            }
            if (moduleURL != null) {
                module = storage.getModule(moduleURL, false, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // ignore & exit
        }
        return module;
    }
    
    /**
     * Keeps everything from the first slash and puts the substitute in front: "Lib/Folder/Spec"
     * with "Proj/Comp" gives "/Proj/Comp/Folder/Spec". A source with no slash makes substring
     * throw, which getHierarchialPath catches.
     */
    private String replaceRootElement(String source, String substitute) {
        return  "/" + substitute + source.substring(source.indexOf("/"));
    }
    
	/**
	 * Looks up which URIs are wrappers of binary files, in SPARQL queries of at most 500 URIs
	 * each, so 1200 URIs take three queries. URIs containing "wrapped" go straight into the map as
	 * false; URIs with characters not allowed in an IRI are left out. Each match adds its wrapped
	 * file as false and records the wrapper URI in frontingWrapperUrlSet.
	 */
	private void querybyURI(List<String> uriList, Map<String,Boolean> referencedArtifactMap, Set<String> frontingWrapperUrlSet) {
		List<List<String>> partitions = Lists.partition(uriList, 500);
		for (List<String> partition : partitions) {	
			StringBuilder sparql = new StringBuilder();
			sparql.append("PREFIX rm:<http://www.ibm.com/xmlns/rdm/rdf/>"); //$NON-NLS-1$
			sparql.append("PREFIX dc:<http://purl.org/dc/terms/>"); //$NON-NLS-1$
			sparql.append("SELECT ?id ?title ?uri ?wrappedResourceURI \n"); //$NON-NLS-1$
			sparql.append("WHERE {\n"); //$NON-NLS-1$
			sparql.append("VALUES ?uri { \n"); //$NON-NLS-1$
			for (String identifier : partition) {
			   if (identifier.contains("wrapped")) {
				   referencedArtifactMap.put(identifier, false);
			   } else if (!identifier.matches(".*[<>\"{}|^`\\\\\\s].*")) {
				   // only values that can be written as a SPARQL IRI are queried
				   sparql.append( " <"+identifier + "> ");  //$NON-NLS-1$  //$NON-NLS-2$
			   }
			}
			sparql.append("} . \n");   //$NON-NLS-1$
			sparql.append("  ?uri dc:identifier ?id.\n?uri dc:title ?title.\n?uri rm:wrappedResourceURI ?wrappedResourceURI.\n"); //$NON-NLS-1$
			sparql.append("}"); //$NON-NLS-1$	
		
			QueryParams qp =(QueryParams)context.getRestParams().init(new QueryParams());			
		    qp.setEnableQueryTimeout( "false");
		    qp.setQueryTimeout( Long.valueOf(-1l));
		    // The query runs against the global project context with the timeout disabled.
		    qp.setProjectContext("globalProjectContext");
		    
		    QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), context.getRestParams(), qp ,null , true, false);	
	
			List<Result> results = queryResults.getResults();

			for (Result result : results) {			
				String uri = result.getUri("uri"); //$NON-NLS-1$
				String wrappedUri = result.getUri("wrappedResourceURI");		 //$NON-NLS-1$
				if (wrappedUri !=null) {					
					referencedArtifactMap.put(wrappedUri, Boolean.FALSE);	
					frontingWrapperUrlSet.add(uri);
				}									
			}
		}		
	}

	/**
	 * Returns the value of the artifact's attribute whose definition is the well-known identifier
	 * definition, as a string; null when the artifact has no such literal value.
	 */
	private String getArtifactId(Model updatedModel, String artifactUri) {
		Resource reqResource = updatedModel.getResource(artifactUri);
		StmtIterator hasAttrValStmts = reqResource.listProperties(RRMRequirements.hasAttrVal);
		IProjectTypeSystemProvider typeSystemProvider = Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(this.context.getProjectContext(), this.context.getConfiguration());
		String identifierUri = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier).getUrl();
		
		while (hasAttrValStmts.hasNext()) {
			Statement nextStatement = hasAttrValStmts.nextStatement();
			Statement property = nextStatement.getProperty(RRMRequirements.hasAttrDef);
			if(property != null && property.getObject().toString().equals(identifierUri)){
				Statement propertyVal = nextStatement.getProperty(RDF.value);
				if( propertyVal != null && propertyVal.getObject().isLiteral()){
					return propertyVal.getLiteral().getValue().toString();
				}			
			}			
		}
		return null;
	}

	/**
	 * Resolves wrappers among the href targets with querybyURI and removes the resolved wrapper
	 * URIs from the candidates, so they are not described a second time.
	 */
	private void getWrappedResourceURLforHrefResource(Map<String, Boolean> referencedArtifactMap,
			Set<String> potentialWrappedArtifacts) {
		Set<String> frontingWrapperUrlSet = new HashSet<>();
		if (potentialWrappedArtifacts.size() > 0) {
			List<String> linkTargetsForHrefPrinted = new ArrayList<String>(potentialWrappedArtifacts);
			querybyURI(linkTargetsForHrefPrinted, referencedArtifactMap, frontingWrapperUrlSet);
		}
		if (frontingWrapperUrlSet.size() > 0) {
			// done with wrapped links, so remove these uris from the potential wrapped artifacts.
			potentialWrappedArtifacts.removeAll(frontingWrapperUrlSet);
		}		
	}

	
	/**
	 * One URL per restricted attribute, in list order; duplicates are kept.
	 */
	private List<String> getEditableAttributeUrlList(List<RestrictedAttribute> attributeSelectionList) {
		List<String> editableAttributeUrls = new ArrayList<String>();
		for (RestrictedAttribute attributeSel: attributeSelectionList){
			editableAttributeUrls.add(attributeSel.getAttribute());
		}
		return editableAttributeUrls;
	}

	/**
	 * Reads the mapping context for the given concept in the configuration; returns null when the
	 * URI has no handle or the configuration cannot be resolved.
	 */
	private IReqIFMappingContext getMappingContext(String conceptUri,
			String configurationUri) {
		IReqIFMappingContext mappingContext = null;
		IReqIFFactory reqifDefFactory = Activator.getInstance().getService(IReqIFFactory.class);
		ITypeFactory typeFactory = Activator.getInstance().getService(ITypeFactory.class);
		
		ReqIFMappingContextConverterFactory.create(reqifDefFactory, typeFactory);

		IUriToModelItemHandleConverter toItemHandle = Activator.getInstance().getService(IUriToModelItemHandleConverter.class);
		
		IReqIFMappingContextService reqifService = Activator.getInstance().getService(IReqIFMappingContextService.class);

		Optional<IConfiguration> configuration = Jaf06Util.getConfigurationByUri(configurationUri);

		Optional<IModelItemHandle> handle = toItemHandle.getHandleFromFrontingUri(conceptUri, null);		
		if (handle.isPresent() && configuration.isPresent()) {			
			mappingContext = reqifService.getReqIFMappingContextForConfiguration(configuration.get(), handle.get());
		}
		return mappingContext;
	}
}

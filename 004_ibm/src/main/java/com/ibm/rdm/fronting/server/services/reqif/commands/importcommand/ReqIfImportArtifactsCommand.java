/*
 * Runs one ReqIF import into the current project configuration. execute detects the exporting tool
 * and checks the package's migration data against the import configuration. updateResources then
 * imports types, link preferences, folders, artifacts, views and tags through four helper
 * importers. On the last file of a run, a generated ReqIF definition is stored. Each helper
 * receives this command and the shared ReqIfImportCommonData, and calls back into the public
 * methods here to resolve ReqIF identifiers to URIs, record new mappings, create folders, post or
 * update resources and links, and report progress. All identifier-to-URI state lives in the shared
 * data's import mapping, so that mapping must be built before any lookup.
 */
package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.util.ResourceUtils;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.common.uid.UID;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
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
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.DataType;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeEnumeration;
import com.ibm.rdm.fronting.server.common.reqif.IFolderable;
import com.ibm.rdm.fronting.server.common.reqif.LinkType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIFHeader;
import com.ibm.rdm.fronting.server.common.reqif.ReqIFView;
import com.ibm.rdm.fronting.server.common.reqif.ReqIFViewColumn;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfDataType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecHierarchy;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.SpecRelation;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.reqif.SpecificationType;
import com.ibm.rdm.fronting.server.common.reqif.graph.ReqIFTypeMapping;
import com.ibm.rdm.fronting.server.common.reqif.graph.ReqIFTypeMappingPlan;
import com.ibm.rdm.fronting.server.common.reqif.service.ContentConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFViewDefinition;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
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
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.linkPreferences.ILinkPreferencesService;
import com.ibm.rdm.fronting.server.core.linkPreferences.LinkPreferencesParams;
import com.ibm.rdm.fronting.server.core.links.ILinksService;
import com.ibm.rdm.fronting.server.core.links.internal.LinkParams;
import com.ibm.rdm.fronting.server.core.links.internal.util.LinkModelBuilder;
import com.ibm.rdm.fronting.server.core.nav.folder.FolderParams;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderHelper;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderService;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.permissions.PermissionsUtil;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateProgress;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.ResourceFixer;
import com.ibm.rdm.fronting.server.services.reqif.commands.BaseReqifImportExportStatusCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.ReqIfFailedException;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportConstantMaps;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.IReqIfImportArtifactImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.IReqIfImportFolderImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.IReqIfImportIDMapProcessor;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.IReqIfImportTypeImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.IReqIfImportViewsTagsImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.IReqifImportResourceRecreation;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportArtifactImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportFolderImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportIDMapProcessor;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportTypeImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportViewsTagsImporter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqifImportResourceRecreation;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.SpecObjectUpdateInformation;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.SpecRelationUpdateInformation;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.links.external.MigrationIdentifierManager;
import com.ibm.rdm.fronting.server.services.reqif.internal.Counters;
import com.ibm.rdm.fronting.server.services.reqif.internal.RecreationTargetChangesetInfo;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.reqif.utilities.ReqIFGeneralUtilities;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.IReqIFDefinitionConverter;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.ReqIFDefinitionConverterFactory;
import com.ibm.rdm.fronting.server.services.uid.AlternateIDImportMapping;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDImportMapping;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDService;
import com.ibm.rdm.fronting.server.services.uid.IReserveURIService;
import com.ibm.rdm.fronting.server.services.uid.IdentifierValidationException;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.services.uid.ReqIFIdentifierContext;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IJAFConfigurationManagementService;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.monitoring.counter.TimeCounter;
import com.ibm.rdm.service.core.provider.ITypeFactory;
import com.ibm.rdm.service.provider.IModelItem;
import com.ibm.rdm.service.reqif.model.IReqIFDefinition;
import com.ibm.rdm.service.reqif.provider.IReqIFFactory;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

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

import lombok.SneakyThrows;

import org.apache.http.HttpRequest;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;

/**
 * Status entries go into named buckets inherited from the base command, such as summaryStatus,
 * folderStatus, specObjectStatus and linkStatus. Progress is reported through
 * publishRunningStatus, which passes the phase text and percentage to the inherited publishStatus.
 */
public class ReqIfImportArtifactsCommand extends BaseReqifImportExportStatusCommand {


	private static final PerfLog.Logger logger = PerfLog.getLogger(ReqIfImportArtifactsCommand.class);



	/**
	 * Handles migration identifier processing. It runs before unmapped-resource detection, and
	 * again in the finally block of updateResources to update the identifier map before that map
	 * is persisted.
	 */
	private final MigrationIdentifierManager migrationIdentifierManager = new MigrationIdentifierManager();

	/**
	 * Holds the package, configuration and identifier mappings shared with every helper importer.
	 * The constructor passes this same instance to each helper, so a change made here or in a
	 * helper is seen by all of them.
	 */
	private final ReqIfImportCommonData reqIfImportData;
	
	/**
	 * Cached result of getDefaultFolder. Null means the folder has not been resolved yet; once
	 * set, it is returned without being checked again.
	 */
	private String defaultFolder;
	/**
	 * totalWorkCount is the progress denominator computed by getTotalWorkCount. currentWorkCount
	 * accumulates the increments passed to updateWork.
	 */
	private int totalWorkCount;
	private int currentWorkCount;
	private float workCountIncrements;
 /**
  * Position of this file in a multi-file run and the run's file count, both 1 by default and set
  * through setImportNumber and setTotalFilesNumber. Together they decide when execute generates
  * the definition and how updateWork spreads progress over the files.
  */
 private int importNumber = 1, totalImportFiles = 1;

 /**
  * These lists accumulate the definition's content configurations and views after updateResources.
  * generateReqIFDefinition writes them back into the definition only when they are non-empty.
  */
 public List<ContentConfiguration> existingContentInDef  = new ArrayList<ContentConfiguration>();
 public List<ReqIFViewDefinition> existingViewsInDef  = new ArrayList<ReqIFViewDefinition>();

	/**
	 * Alternate IDs whose mapped URI has no version in the current configuration. The set stays
	 * null when the import mapping is empty, and isUnmapped then answers false for every id.
	 */
	private Set<String> unmappedIds;

	/**
	 * Changeset opened by createChangeSet and cleared by commitChangeSet. When it is set,
	 * importResourcesUsingJAF attaches it to link requests.
	 */
	public ChangeSet activeChangeSet;

	/**
	 * Helpers that do the actual importing. Each is built in the constructor with a reference back
	 * to this command and to the shared data.
	 */
	private final IReqIfImportTypeImporter reqIfImportTypeImporter;
	private final IReqIfImportArtifactImporter reqIfImportArtifactImporter;
	private final IReqIfImportViewsTagsImporter reqIfImportViewsTagsImporter;
	private final IReqIfImportFolderImporter reqIfImportFolderImporter;
	
	/**
	 * Storage service, looked up once from the bundle activator in the constructor.
	 */
	public final IStorageService storage;
	/**
	 * Last status text logged by updateWork, so the debug line is written only when the phase
	 * message changes.
	 */
	private String priorStatus = null;
	/**
	 * Type mapping plan from the recreation engine, set by setMappingContext. When present,
	 * updateResources reports each mapping's log as a warning.
	 */
	private ReqIFTypeMappingPlan mappingPlan = null;	

	/**
	 * ReqIF identifiers that helpers flag for recreation. Because this is a set, adding the same
	 * id twice keeps one entry.
	 */
	private Set<String> idsOfRecreationCandidates = new HashSet<String>();
	public void addReqifIDofRecreationCandidate(String reqifID) {
		this.idsOfRecreationCandidates.add(reqifID);
	}
	
	public boolean isRecreationCandidate(String reqifID) {
		return this.idsOfRecreationCandidates.contains(reqifID);
	}
	
	/**
	 * Factory used instead of the protected constructor.
	 */
	public static ReqIfImportArtifactsCommand create(InternalHttpExecutionContext context, ReqIfPackage reqIfPackage, ReqIFImportConfiguration config, IRRSResourceMapping resourceMapping) {
		return new ReqIfImportArtifactsCommand(context, reqIfPackage, config, resourceMapping);
	}

	protected ReqIfImportArtifactsCommand(InternalHttpExecutionContext context, ReqIfPackage reqIfPackage, ReqIFImportConfiguration config, IRRSResourceMapping resourceMapping) {
		super(context);
	
		logger.debugf("ReqIfImportArtifactsCommand %s", reqIfPackage.toString());

		// The shared data is created before the helpers because each helper constructor receives
		// it.
		this.reqIfImportData = new ReqIfImportCommonData(reqIfPackage, config);

		this.storage = (IStorageService) Activator.getInstance().getService(IStorageService.class);
		this.reqIfImportTypeImporter = new ReqIfImportTypeImporter(this, reqIfImportData);
		this.reqIfImportArtifactImporter = new ReqIfImportArtifactImporter(this, reqIfImportData, resourceMapping);
		this.reqIfImportViewsTagsImporter = new ReqIfImportViewsTagsImporter(this, reqIfImportData);
		this.reqIfImportFolderImporter = new ReqIfImportFolderImporter(this, reqIfImportData);
	}

	/**
	 * Opens a new changeset for the context, first committing any changeset still open so that at
	 * most one is active. If starting fails, the error is only logged and the current
	 * activeChangeSet is returned; after a commit that value is null, so callers must handle a
	 * null result.
	 */
	public ChangeSet createChangeSet() throws ReqIfFailedException {
		if (activeChangeSet != null) {
			commitChangeSet();
		}
		try {
			logger.debugf("Creating changeset for %d specObjects", reqIfImportData.getPackage().getSpecObjects().size());
			getContext().startChangeSet();
			activeChangeSet = getContext().getActiveChangeSet();
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}

		return activeChangeSet;
	}

	/**
	 * Commits the active changeset, if any, after publishing a progress step. A commit failure is
	 * logged and turned into ReqIfFailedException. The finally block clears activeChangeSet in
	 * both cases, so a failed changeset is never committed a second time.
	 */
	public void commitChangeSet() throws ReqIfFailedException {
		if (activeChangeSet != null) {
			try {
				updateWork(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_70);
				getContext().commitChangeSet();
			} catch(Exception e) {
				logger.error(e.getMessage(),e);
				throw new ReqIfFailedException();
			} finally {
				activeChangeSet = null;
			}
		}
	}

	/**
	 * Discards the recreation changeset of the target configuration if it was created automatically.
	 */
	public void discardRecreationAutoChangesetIfPresent() {
		// Looks up the recreation changeset recorded for the current configuration. Only a
		// changeset flagged as automatic is discarded, and its record is removed so a later commit
		// attempt finds nothing.
		String targetConfig = getContext().getConfiguration();
		if (reqIfImportData.hasRecreationChangesetFor(targetConfig)) {
			RecreationTargetChangesetInfo rtci = reqIfImportData.getRecreationChangeset(targetConfig);
			if (rtci.isAutoChangeset) {
				IJAFConfigurationManagementService configMgmtService = (IJAFConfigurationManagementService)
						Activator.getInstance().getService(IJAFConfigurationManagementService.class);
				configMgmtService.discardChangeset(rtci.changesetUri);
				reqIfImportData.removeRecreationChangesetFor(targetConfig);
			}
		}
	}
	
	/**
	 * Commits the recreation changeset of the target configuration if it was created automatically.
	 */
	public void commitRecreationAutoChangesetIfPresent() {
		// Uses the same lookup as the discard path. An automatic changeset is committed and its
		// record removed; a changeset not flagged as automatic is left untouched.
		String targetConfig = getContext().getConfiguration();
		if (reqIfImportData.hasRecreationChangesetFor(targetConfig)) {
			RecreationTargetChangesetInfo rtci = reqIfImportData.getRecreationChangeset(targetConfig);
			if (rtci.isAutoChangeset) {
				IJAFConfigurationManagementService configMgmtService = (IJAFConfigurationManagementService)
						Activator.getInstance().getService(IJAFConfigurationManagementService.class);
				configMgmtService.commitChangeset(rtci.changesetUri);
				reqIfImportData.removeRecreationChangesetFor(targetConfig);
			}
		}
	}

	/**
	 * For DOORS packages the migration information must be coherent with the nature of the
	 * import configuration: a "migration" import configuration requires migration data and
	 * a non migration import configuration is not compatible with migration information.
	 */
	private void processApplicationInformation() throws ReqIfFailedException {


		// The check runs only for packages flagged by setExportingTool that also carry application
		// information; any other package passes. A migration package under a non-migration
		// configuration fails with one message, and the reverse case with another. Both add a
		// summary error and then throw.
		if (reqIfImportData.isDOORS()) {
			if (reqIfImportData.getPackage().hasApplicationInformation()) {
				boolean isMigrationPackage = reqIfImportData.getPackage().getApplicationInformation().isMigration();

				if (isMigrationPackage != reqIfImportData.getConfig().isMigrationConfiguration()) {
					if (isMigrationPackage) {
						addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand3_2, null, null, null, summaryStatus);
						throw new ReqIfFailedException();
					} else {
						addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand3_3, null, null, null, summaryStatus);
						throw new ReqIfFailedException();
					}
				}
			}
		}
	}



	public boolean shouldPreventArtifactReinstantiation(String artifactUri) {

		// Returns true only when the URI is non-empty, the artifact is absent from the current
		// configuration, and the configuration forbids artifact creation. An empty URI, or an
		// artifact already present, never blocks reinstantiation.
		if (Strings.isNullOrEmpty(artifactUri)) {
			return false;
		} else if (!isArtifactInConfiguration(artifactUri)) {
			if (!reqIfImportData.getConfig().getAllowArtifactCreation()) {
				return true;
			}
		}
		return false;
	}

	private boolean isArtifactInConfiguration(String artifactUri) {

		// Asks the configuration cache whether the concept exists in the context's current
		// configuration. The cache service is looked up on every call.
		String configurationUri = getContext().getConfiguration();
		IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(
				IConfigurationCacheService.class);
		if (configurationCacheService.isConceptInConfiguration(new QueryScopeParameters().setConfigurationUri(configurationUri)
				.setConceptUri(artifactUri))) {
			return true;
		}
		return false;
	}
	
	public Boolean isFolderSelectionEnabled() {
		// Returns false when the shared data or its configuration is missing, and otherwise the
		// configuration's flag. updateResources uses the result to skip folder import.
		if(reqIfImportData != null && reqIfImportData.getConfig() != null)
			return reqIfImportData.getConfig().isFolderSelectionEnabled();
		
		return false;
	}

	/**
	 * @param specObjectIdentifier the specobject ReqIF Identifier (not the URI)
	 */
	public boolean isSpecObjectInConfiguration(String specObjectIdentifier) {
		// Resolves the identifier through the import mapping first. An identifier with no entry,
		// or one mapped only to the fixed dummy URI, yields false without querying the
		// configuration cache.
		boolean isPresent = false;
		String artifactUrl = getUrlForIdentifier(specObjectIdentifier);
		if (!Strings.isNullOrEmpty(artifactUrl) && isArtifactInConfiguration(artifactUrl)) {
			isPresent = true;
		}
		return isPresent;
	}

	
	/**
	 * Fails the import when any resource of the package would have to be recreated.
	 */
	public void validateReqIFImportForRecreation(IProjectTypeSystem typeSystem) throws Exception {
		// Runs the full recreation scan. On a hit, it adds the summary error and throws a plain
		// Exception carrying the same message.
		boolean mustAbort = packageRequiresRecreationOperation(typeSystem);
		
		if (mustAbort) {
			addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand5, null, null, null, summaryStatus);
			throw new Exception(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand5);
		}
	}
	
	/**
	 * Determine if any of the resources in the current package will need to be recreated.
	 */
	public boolean packageRequiresRecreationOperation(IProjectTypeSystem typeSystem) {
		// Scans each kind of package element in turn and returns true on the first element the
		// checker says must be recreated, logging that element's identifier. Data types, attribute
		// definitions and spec object types are checked against the type system; the other kinds
		// are checked by identifier alone, with tags and folders checked by their map keys. The
		// method returns false only when no element of any kind matches, which includes an empty
		// package.
		IReqifImportResourceRecreation recreationChecker = new ReqifImportResourceRecreation(this,reqIfImportData);		
		/*
		 * Data types
		 */
		for (DataType dataType : reqIfImportData.getPackage().getDataTypes()) {
			if (recreationChecker.shouldRecreateReqifTypeResource(typeSystem,dataType.getIdentifier())) {
				logger.error("Data type : " + dataType.getIdentifier() + " would require recreation.");
				return true;
			}
		}
		/*
		 * Attributedefinitions
		 */
		for (AttributeDefinition attributeDefinition : reqIfImportData.getPackage().getAttributeDefinitions()) {
			if (recreationChecker.shouldRecreateReqifTypeResource(typeSystem,attributeDefinition.getIdentifier())) {
				logger.error("Attribute Definition : " + attributeDefinition.getIdentifier() + " would require recreation.");
				return true;
			}
		}
		
		/*
		 * SpecObjectTypes
		 */

		for (SpecObjectType specObjectType : reqIfImportData.getPackage().getSpecObjectTypes()) {
			if (recreationChecker.shouldRecreateReqifTypeResource(typeSystem,specObjectType.getIdentifier())) {
				logger.error("Type : " + specObjectType.getIdentifier() + " would require recreation.");
				return true;
			}
		}

		/*
		 * SpecObjects
		 */

		for (SpecObject specObject : reqIfImportData.getPackage().getSpecObjects()) {
			if (recreationChecker.shouldRecreateReqifResource(specObject.getIdentifier())) {
				logger.error("Spec Object : " + specObject.getIdentifier() + " would require recreation.");
				return true;
			}
		}

		/*
		 * Specifications
		 */

		for (Specification specification : reqIfImportData.getPackage().getSpecifications()) {
			if (recreationChecker.shouldRecreateReqifResource(specification.getIdentifier())) {
				logger.error("Specification : " + specification.getIdentifier() + " would require recreation.");
				return true;
			}
		}

		/*
		 * SpecRelations
		 */

		for (SpecRelation specRelation : reqIfImportData.getPackage().getSpecRelations()) {
			if (recreationChecker.shouldRecreateReqifResource(specRelation.getIdentifier())) {
				logger.error("SpecRelation : " + specRelation.getIdentifier() + " would require recreation.");
				return true;
			}
		}

		/*
		 * Views
		 */

		for (ReqIFView view : reqIfImportData.getPackage().getViews()) {
			if (recreationChecker.shouldRecreateReqifResource(view.getIdentifier())) {
				logger.error("ReqIFView : " + view.getIdentifier() + " would require recreation.");
				return true;
			}
		}
		
		/*
		 * Tags
		 */

		for (String tag : reqIfImportData.getPackage().getTags().keySet()) {
			if (recreationChecker.shouldRecreateReqifResource(tag)) {
				logger.error("Tag : " + tag + " would require recreation.");
				return true;
			}
		}
		
		/*
		 * Folders
		 */

		for (String folder : reqIfImportData.getPackage().getFolder().keySet()) {
			if (recreationChecker.shouldRecreateReqifResource(folder)) {
				logger.error("Folder : " + folder + " would require recreation.");
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Does nothing unless the configuration preserves ReqIF identifiers. Otherwise it runs the
	 * import in a fixed order: package cleanup, identifier mapping, unmapped detection, types,
	 * link preferences, folders, artifacts, views and tags, then a commit. The finally block
	 * always waits for indexing on older repositories, updates and persists the identifier
	 * mapping, and invalidates type systems, even when an earlier step fails.
	 */
	@SneakyThrows
	private void updateResources() throws Exception {

			if (reqIfImportData.getConfig().isPreserveReqIFIdentifiers()) {
				PerfLog perf = PerfLog.getInstanceForLogger(logger, "updateResources");
	            String operatingContext = reqIfImportData.getProjectUri();
			    String configuration = getContext().getConfiguration();
				perf.log("preserveReqIFIdentifiers context=%s config=%s", operatingContext, configuration);
				//test if want Project Context (componentsEnabled = false;) or componentUri (componentsEnabled = TRUE )
				HttpRequest req = context.getRequest();
			    // An X-Component request header replaces the project URI as the operating context.
			    // Type systems and the alternate ID mapping are then read for that component
			    // instead of the project.
			    if (req.containsHeader("X-Component")) {
			    	operatingContext = req.getFirstHeader("X-Component").getValue();
			    	perf.log("preserveReqIFIdentifiers componentsEnabled context->%s",  operatingContext);
			    }
				IProjectTypeSystemProvider projectTypeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(
						IProjectTypeSystemProvider.class);
				// Type system for the current context. It is fetched again after type import, and
				// again before views and tags, because the provider's type systems are invalidated
				// once types are stored.
				IProjectTypeSystem projectTypeSystem = projectTypeSystemProvider.getProjectTypesystem(operatingContext, configuration);
				IAlternateIDService alternateIDService = (IAlternateIDService) Activator.getInstance().getService(
						IAlternateIDService.class);
				IIndexingHelper indexingHelper = (IIndexingHelper) Activator.getInstance().getService(IIndexingHelper.class);

				if (reqIfImportData.getPackage().workflowCleanupOccurred()) {
					addWarningStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__801, null), null, null, null,
							summaryStatus);
				}

				// These package repairs run before any mapping or import, so the helpers see
				// attribute references and boolean values already adjusted.
				reqIfImportData.getPackage().cleanHangingAttributeReferencesAndEmptyBooleanAttributes();
				reqIfImportData.getPackage().parseSpecObjectMatchedWrappers();
				reqIfImportData.getPackage().repairBooleanAttributeAgreement();

				// The package's migration flag mirrors the configuration.
				// persistAlternateIDMappingIfNecessary reads it to skip validation for migrations.
				reqIfImportData.getPackage().setMigration(reqIfImportData.getConfig().isMigrationConfiguration());

				if (mappingPlan != null) { // recreation engine step
					addWarningStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__900, null), null, null, null,
							summaryStatus);
					// One warning per type mapping goes to typeMappingStatus, after the single
					// summary warning.
					for (ReqIFTypeMapping typeMapping : mappingPlan.getMappings()) {
						addWarningStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__901, new String[] { typeMapping
								.getMappingLog() }), null, null, null, typeMappingStatus);
					}
				}

				// Filter warnings are added only when a filter set exists and actually has filters
				// set. The excluded attributes are then listed in attributeFilterStatus.
				if (reqIfImportData.getConfig().getAttributeFilterSet() != null) {
					if (reqIfImportData.getConfig().getAttributeFilterSet().attributeFiltersAreSet()) {
						addWarningStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__850, null), null, null, null,
								summaryStatus);
						addWarningStatus(
								NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__851,
										new String[] { reqIfImportData.getConfig().getAttributeFilterSet()
												.getExcludedAttributesAsReportString() }), null, null, null,
								attributeFilterStatus);
					}
				}

				try {
					perf.log("checkPackageForTypeSystemAttrDef");
					
					// Resolves the configured attribute names to enumeration attribute definitions
					// before types are imported, once for artifact types and once for module
					// types.
					checkPackageForArtifactTypeImportAttrDef(reqIfImportData.getConfig().getArtifactTypeImportAttrDef());
					checkPackageForModuleTypeImportAttrDef(reqIfImportData.getConfig().getModuleTypeImportAttrDef());

					perf.log("setIdMappingForImport");
					// The mapping must be built before migration preprocessing and unmapped
					// detection, because both read it from the shared data.
					reqIfImportData.setIdMappingForImport(getIdMappingForImport(alternateIDService, operatingContext));

					migrationIdentifierManager.migrationPreProcessing(projectTypeSystem, reqIfImportData);

					perf.log("findUnmappedResourcesFromMapping");
					findUnmappedResourcesFromMapping();
					
					// getTotalWorkCount also assigns the field itself, so this assignment stores
					// the same value again.
					totalWorkCount = this.getTotalWorkCount();

					// Drops any earlier changeset reference without committing it, so the first
					// createChangeSet during type import starts fresh instead of committing a
					// stale changeset.
					this.activeChangeSet = null;
					
					perf.log("importAndCommitTypes and wait for indexing");

					try (TimeCounter.Run r = Counters.reqifImportTypes.start()) {
						reqIfImportTypeImporter.importTypes(alternateIDService, projectTypeSystem);
						
						// Older repositories wait for indexing right after types are stored. A
						// failure to invalidate type systems is logged and does not stop the
						// import.
						if (!RepositoryVersion.is06Aware()) {
							indexingHelper.waitForIndexing();
						}
						
						perf.log("invalidateTypeSystems");
						try {
							projectTypeSystemProvider.invalidateTypeSystems(configuration);
						} catch (Exception e) {
							perf.logError(logger, e, "invalidateTypeSystems error");
						}
					} 


					perf.log("updateLinkPrefsForArtifactTypes");
					// Link preference errors are logged, and the import continues with folders.
					try (TimeCounter.Run r = Counters.reqifImportLinkPrefs.start()) {
						updateLinkPrefsForArtifactTypes();
					} catch(Exception e) {
						perf.logError(logger, e, "updateLinkPrefsForArtifactTypes error");
					}  
					
					boolean foldersCreated = false;
					// With user folder selection, no package folders are imported and
					// foldersCreated stays false. That value later marks the definition as not
					// including folders.
					if (this.isFolderSelectionEnabled()) {
						perf.log("ReqIF configuration set to use user defined folder selection");
					} else {
						perf.log("importFolders");
						try (TimeCounter.Run r = Counters.reqifImportFolders.start()) {
							foldersCreated = reqIfImportFolderImporter.importFolders();
						}
							
							perf.log("foldersImported=%s, now importNativeReqIFResources %s", foldersCreated, PerfLog.heapMemoryUsed());
					}

					// Fetched again so that type post-processing and artifact import see the
					// freshly imported types.
					projectTypeSystem = projectTypeSystemProvider.getProjectTypesystem(operatingContext, configuration);
					reqIfImportTypeImporter.postProcessTypes(projectTypeSystem);
					try (TimeCounter.Run r = Counters.reqifImportResources.start()) {
						reqIfImportArtifactImporter.importResources();
					}

					if(reqIfImportData.getDefinition() != null)
						reqIfImportData.getDefinition().setIncludeFolders(foldersCreated);

					perf.log("importViewsAndTags");
					try (TimeCounter.Run r = Counters.reqifImportViewsAndTags.start()) {
						projectTypeSystem = projectTypeSystemProvider.getProjectTypesystem(operatingContext, configuration);
						reqIfImportViewsTagsImporter.importViewsAndTags(projectTypeSystem);		
						
						// When the shared data holds an identifier for an existing XHTML string
						// data type, that identifier is mapped to the well-known XHTML URI so it
						// is persisted with the other mappings.
						if (reqIfImportData.getExistingXHTMLDummyStringId() != null) {
							perf.log("updateMappingsForNewResource");
							updateMappingsForNewResource(reqIfImportData.getExistingXHTMLDummyStringId(),
									RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI, null);
						}						
					}
					perf.log("commitChangeSet");
					// Commits whatever changeset the helpers left open. A failure raises
					// ReqIfFailedException, which leaves the method after the finally block has
					// run.
					commitChangeSet();
				} finally {
					perf.log("updateWork status, wait for indexing");
					if (!RepositoryVersion.is06Aware()) {
						updateWork(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_69);
						indexingHelper.waitForIndexing();
					}

					perf.log("persistAlternateIDMappingIfNecessary");
					// Migration identifier updates must come before persisting. Persisting uses
					// the type system last fetched in the try block, or the first one if an early
					// step failed.
					migrationIdentifierManager.updateIdentifierMapForMigration(reqIfImportData);
					persistAlternateIDMappingIfNecessary(alternateIDService, projectTypeSystem);
					perf.log("invalidateTypeSystems");
					projectTypeSystemProvider.invalidateTypeSystems(configuration);
					perf.endTiming();
				}
			}
	}
	
	
	    private void findUnmappedResourcesFromMapping(){
	    	
	    	// Collects alternate IDs whose mapped resources are missing from the current
	    	// configuration, batching URIs so the cache is queried with at most 1000 at a time. It
	    	// returns at once when the mapping is empty, which leaves unmappedIds null.
	    	final HashMap<String, MappingValue> map  = reqIfImportData.getIdMappingForImport().getIdToURIMap();
	    	if (map.isEmpty()) { 
	    		return;
	    	}
	    	PerfLog perf = PerfLog.getInstanceForLogger(logger, "findUnmappedResourcesFromMapping");
	    	perf.log("mappingForImport[%d]", map.size());
	    	
			unmappedIds = new HashSet<String>();
			Collection<MappingValue> values = map.values();
			final int MAX_URLS_TO_EXAMINE = 1000;

			List<String> urlBatch = new ArrayList<String>();
			List<String> idBatch = new ArrayList<String>();

			for (MappingValue mappingValue : values) {
				String url = mappingValue.getUri();
		    	String id = mappingValue.getAlternateId();
			    // The well-known XHTML type URI is never looked up.
			    if (url.equals(RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI)) {
			    	continue;
			    }

			    // The fragment is cut off so the lookup uses the resource URI; for example, a URI
			    // ending in '#a1' is checked by the part before '#'.
			    int i = url.indexOf("#");
			    if (i != -1) {
			    	url = url.substring(0, i);
			    }

			    // URIs that the service registry cannot map, or whose lookup throws, are skipped
			    // and can never be reported as unmapped.
			    try {
			    	IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
			    	IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(url);
			    	if (resourceMapping == null) {
			    		continue;
			    	}
			    } catch (Exception e) {
			    	continue;
			    }

		    	String userUrlPrefix = Config.getInstance().getJFSUsersUrl() + "/";
		    	// URIs under the user service prefix are skipped as well.
		    	if (url.startsWith(userUrlPrefix)) {
		    		continue;
		    	}

			    // The URL and id lists stay index-aligned. A full batch of 1000 is sent and both
			    // lists cleared, and the remainder is sent after the loop; for example, 2500
			    // candidates make three queries of 1000, 1000 and 500.
			    urlBatch.add(url);
			    idBatch.add(id);

			    if(urlBatch.size() == MAX_URLS_TO_EXAMINE){
	    			lookupUnmappedResources(perf, urlBatch, idBatch);
	    			urlBatch.clear();
	    			idBatch.clear();
			    }
	        }
			if (!urlBatch.isEmpty()){
				lookupUnmappedResources(perf, urlBatch, idBatch);
			}
			perf.endTiming();
	    }


		private void lookupUnmappedResources(PerfLog perf, List<String> urlBatch, List<String> idBatch)
		{
			// Queries versions for one batch in the current configuration. Any URL missing from
			// the returned map adds the id at the same index to unmappedIds. If the query fails,
			// the error is logged and the whole batch is treated as found.
			QueryScopeParameters p = (QueryScopeParameters) getRestParams().init(new QueryScopeParameters());
			p.setConfigurationUri(getContext().getConfiguration());

			Map<String, String> conceptToVersionMap = null;

			try {
				p.setConceptUris(urlBatch);
				IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance()
						.getService(IConfigurationCacheService.class);
				conceptToVersionMap = configurationCacheService.getVersions(p, false);

			} catch (Exception ex) {
				perf.logError(logger, ex, "ReqIF find unmapped resources error");
			}

			if (conceptToVersionMap != null) {
				if (perf.isEnabled()) {
					perf.log("Scanning %d uris against foundConcepts[%d] *list*", urlBatch.size(), conceptToVersionMap.size());
				}
				for (int j = 0; j < urlBatch.size(); j++) {
					if (!conceptToVersionMap.containsKey(urlBatch.get(j))) {
						boolean nondup = unmappedIds.add(idBatch.get(j));
						// Logs a finding while the set holds fewer than 10 ids if performance
						// logging is on, and also whenever the set size is a multiple of 5000.
						// nondup is false when an id was already added by an earlier batch.
						if ((perf.isEnabled() && unmappedIds.size() < 10) || (unmappedIds.size() % 5000 == 0)) {
							perf.log("ReqIF import found unmapped resource: nondup=%s batch=%s id=%s", nondup, urlBatch.get(j),
									idBatch.get(j));
						}
					}
				}
				if (perf.isEnabled()) {
					perf.log("ReqIF import found unmapped %d unmapped ID's", unmappedIds.size());
				}
			}
		}

	


	    

    private IAlternateIDImportMapping getIdMappingForImport(IAlternateIDService alternateIDService, String projUri){

    	// Builds the alternate ID mapping for the operating context and, when it already has
    	// entries, lets the ID map processor remove entries before use. Every entry with a URI is
    	// copied into the shared id-to-URI map, and an entry with a bound identifier also adds a
    	// URI-to-bound-identifier entry. Build failures are only logged, and the method then
    	// returns a fresh mapping object for the context instead of null.
    	IAlternateIDImportMapping mapping = null;
    			    	
    	try {
	    	try {
				mapping = alternateIDService.buildAlternateIDMappingForImport(projUri, getContext(), false);

				if (mapping.getIdToURIMap().size() > 0) {
					/* There are existing AltID map entries for this REQIF Project / Configuration.
					 */
					IReqIfImportIDMapProcessor idMapProcessor = new ReqIfImportIDMapProcessor(reqIfImportData);
					
					mapping = idMapProcessor.processRemovalFromReqifIDMap(mapping);
				}

			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}

			if (mapping != null && mapping.getIdToURIMap() != null) { 
					HashMap<String, MappingValue> mappingIdMap = mapping.getIdToURIMap();
					Set<String> ids = mappingIdMap.keySet();

					for (String id : ids) {
						MappingValue mappingValue = mappingIdMap.get(id);
						if (mappingValue != null && mappingValue.getUri() != null) {
							reqIfImportData.putIdToURIMapping(id, mappingValue.getUri());
							if (mappingValue.getBoundIdentifier() != null) {
								reqIfImportData.getIdToResourceURIMapping().put(mappingValue.getUri(), mappingValue.getBoundIdentifier());
							}
							
						}
					}
				}
			
		} catch (RRSException e) {
			logger.error(e.getMessage(),e);
		}
    	
    	if(mapping == null) {
    		mapping = new AlternateIDImportMapping(projUri, null);
    	}
		
		return mapping;
    }

    private void persistAlternateIDMappingIfNecessary(IAlternateIDService alternateIDService, IProjectTypeSystem projectTypeSystem)
			throws ReqIfFailedException {
	// Runs only when identifiers are preserved. Matching identifier sets are processed first, then
	// the mapping is validated for non-migration packages, then it is persisted. A validation
	// failure adds a summary error and fails the import with ReqIfFailedException; any other
	// exception is only logged, so a failed persist does not fail the import.
	if (reqIfImportData.getConfig().isPreserveReqIFIdentifiers()) {
		try {
			ReqIFIdentifierContext.processMatchingIdentifierSets(reqIfImportData.getIdMappingForImport(), projectTypeSystem);
			if (!reqIfImportData.getPackage().isMigration()) {
				alternateIDService.validateAlternateIDMapping(reqIfImportData.getIdMappingForImport(), context, reqIfImportData.discardedIdentifiers);
			}
			alternateIDService.persistAlternateIDMapping(reqIfImportData.getIdMappingForImport(), getContext());
		} catch (IdentifierValidationException e) {
				logger.error(e.getMessage(), e);
				addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__902, 0), e, null, null, summaryStatus);
				throw new ReqIfFailedException();
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
		}
	}

	/**
	 * Adds the can-be-subject-of and can-be-object-of link types of the imported artifact types
	 * to their link preferences.
	 */
	private void updateLinkPrefsForArtifactTypes() throws Exception, IOException {
		// Merges the can-be-subject-of and can-be-object-of link types from each spec object
		// type's extended metadata into the stored link preference for that type's URI. Existing
		// preferences are loaded lazily, once, and only when the first type needs them. All create
		// and update requests run in one bulk call, and the per-request mapping changesets are
		// committed afterwards.
		HashMap<String, LinkPreferences> linkPreferencesForArtifactTypes = null;
		List<IServiceRequest> updateActions = new ArrayList<IServiceRequest>();
		List<MappingParameters> mappingParameters = Lists.newArrayList();
		for (SpecObjectType specObjectType : reqIfImportData.getPackage().getSpecObjectTypes()) {
			String objectTypeUri = getUrlForIdentifier(specObjectType.getIdentifier());
			// Types without extended metadata are skipped entirely, even when they are unmapped.
			if (specObjectType.getExtendedMetadata() != null) {
				List<String> canBeObjectOfList = specObjectType.getExtendedMetadata().getCanBeObjectOfList();
				List<String> canBeSubjectOfList = specObjectType.getExtendedMetadata().getCanBeSubjectOfList();
				if ((canBeObjectOfList != null && !canBeObjectOfList.isEmpty()) || (canBeSubjectOfList != null && !canBeSubjectOfList.isEmpty())) {
					if (null == linkPreferencesForArtifactTypes) {
						linkPreferencesForArtifactTypes = getLinkPreferencesForArtifactTypes(null);
					}
					// An artifact type with no stored preference gets a new one keyed to its URI.
					// Its empty URL later selects the create path.
					LinkPreferences linkPreferences = linkPreferencesForArtifactTypes.get(objectTypeUri);
					if (null == linkPreferences) {
						// make a new link preference
						linkPreferences = new LinkPreferences();
						linkPreferences.setArtifactTypeUrl(objectTypeUri);
					}
					String url = linkPreferences.getUrl();
					// A list that is not set is treated as empty.
					if (canBeSubjectOfList == null) canBeSubjectOfList = new ArrayList<String>();
					if (canBeObjectOfList == null) canBeObjectOfList = new ArrayList<String>();
					for (String canBeSubject : canBeSubjectOfList) {
						// Metadata entries are ReqIF identifiers resolved through the import
						// mapping. Unresolved ones are dropped, and URIs already in the list are
						// not added twice.
						String canBeSubjectUri = reqIfImportData.getIdMappingForImport().getPrimaryUriForID(canBeSubject);
						if (canBeSubjectUri != null) {
							// make sure we don't already have this in can_be_subject_of for this artifact type
							if (!linkPreferences.getCanBeSubjectOfLinkTypes().contains(canBeSubjectUri)) {
								linkPreferences.addCanBeSubjectOfLinkTypes(new String[] { canBeSubjectUri });
							}
						}
					}
					for (String canBeObject : canBeObjectOfList) {
						String canBeObjectUri = reqIfImportData.getIdMappingForImport().getPrimaryUriForID(canBeObject);
						if (canBeObjectUri != null) {
							// make sure we don't already have this in can_be_object_of for this artifact type
							if (!linkPreferences.getCanBeObjectOfLinkTypes().contains(canBeObjectUri)) {
								linkPreferences.addCanBeObjectOfLinkTypes(new String[] { canBeObjectUri });
							}
						}
					}
					LinkPreferencesParams params = (LinkPreferencesParams) getContext().getStorageParams()
							.init(new LinkPreferencesParams());
					params.setLinkPreferences(linkPreferences);
					params.setContentType(HttpContentTypes.RdfXml.getMimeType());
					// A preference with no URL is posted to the link preference service's front
					// URL; one that has a URL is updated in place at that URL.
					if (null == url || url.length() == 0) {
						params.setURI(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.LinkPreferences.getFrontingName());
						updateActions.add(ILinkPreferencesService.CREATE.create(params));
					} else {
						params.setURI(url);
						params.setConceptUri(url);
						updateActions.add(ILinkPreferencesService.UPDATE.create(params));
					}
					// Collects the mapping changeset parameters, which are null on repositories
					// that are not 06-aware.
					mappingParameters.add(applyMappingChangeSetToParams(params));
				} else if (isUnmapped(specObjectType.getIdentifier())) {
					// unmapped type: store its link preferences again
					if (null == linkPreferencesForArtifactTypes) {
						linkPreferencesForArtifactTypes = getLinkPreferencesForArtifactTypes(null);
					}
					LinkPreferences linkPreferences = linkPreferencesForArtifactTypes.get(objectTypeUri);
					if (null == linkPreferences) {
						// make a new link preference
						linkPreferences = new LinkPreferences();
						linkPreferences.setArtifactTypeUrl(objectTypeUri);
					}
					String url = linkPreferences.getUrl();
					LinkPreferencesParams params = (LinkPreferencesParams) getContext().getStorageParams()
							.init(new LinkPreferencesParams());
					params.setLinkPreferences(linkPreferences);
					params.setContentType(HttpContentTypes.RdfXml.getMimeType());
					if (null == url || url.length() == 0) {
						params.setURI(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.LinkPreferences.getFrontingName());
						updateActions.add(ILinkPreferencesService.CREATE.create(params));
					} else {
						params.setURI(url);
						params.setConceptUri(url);
						updateActions.add(ILinkPreferencesService.UPDATE.create(params));
					}
					mappingParameters.add(applyMappingChangeSetToParams(params));
				}
			}
		}
		// Reading each response surfaces per-request failures, which are logged without stopping
		// the loop. Mapping changesets are committed only after all requests have run.
		List<IServiceExchange> bulk = CoreServices.bulk((CoreParams) getContext().getParams().as(CoreParams.class), updateActions);
		for (IServiceExchange iServiceExchange : bulk) {
			try {
				iServiceExchange.getResponse();
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
		}
		
		for (MappingParameters mp : mappingParameters) {
			commitMappingChangeSet(mp);
		}
	}
	
	/**
	 * On 06-aware repositories, creates a mapping changeset for a preauthorized user, attaches it
	 * to the storage params and returns the mapping params so the caller can commit them.
	 * Otherwise it returns null and attaches nothing.
	 */
	private MappingParameters applyMappingChangeSetToParams(StorageParams params) {
		if (RepositoryVersion.is06Aware()) {
			IMappingService mappingService = (IMappingService) ServiceManager.getService(this, IMappingService.class);
			MappingParameters mappingParameters = (MappingParameters) getContext().getRestParams().init(new MappingParameters());
			mappingParameters.setPreauthorizedUser();
			String changeset = mappingService.createMappingChangeSet(mappingParameters);
			params.setMappingChangeSet(changeset);	
			return mappingParameters;
		}
		return null;
	}
	
	/**
	 * Skips null params. On a commit failure the mappings are rolled back and the exception is
	 * rethrown, which stops commits for any later preferences in the caller's loop.
	 */
	private void commitMappingChangeSet(MappingParameters mappingParameters) {
		if(mappingParameters == null)
			return;
		
		IMappingService mappingService = (IMappingService) ServiceManager.getService(this, IMappingService.class);
		try {
			mappingService.commit(mappingParameters);
		}catch(Exception ex) {
			mappingService.rollbackMappings(mappingParameters);
			throw ex;
		}
	}
	
	
	
	/**
	 * True whenever the import mapping holds an entry, including entries that carry only the fixed
	 * dummy URI added by getMappedValueForIdentifier.
	 */
	public boolean isExistingIdentifier(String identifier){

		if(identifier != null) {
			MappingValue mappedValueForID = reqIfImportData.getIdMappingForImport().getMappedValueForID(identifier);
			
			if(mappedValueForID != null) {
				return true;
			}
		}
		return false;
	}
	

	public String getUrlForIdentifier(String identifier){

		if(identifier != null) {
			 MappingValue mappedValueForID = reqIfImportData.getIdMappingForImport().getMappedValueForID(identifier);

			if(mappedValueForID != null) {
				// An entry whose URI is the fixed dummy value counts as having no URL, so callers
				// treat it like an identifier with no mapping.
				if("http://dummy".equals(mappedValueForID.getUri())) {				
					return null;				
				} else {
					return mappedValueForID.getUri();
				}
			}
		}
		return null;
	}

	public String getIdentifierForUrl(String url, String associatedType){

        if(url!= null){

    		// Linear scan over the whole mapping, returning the first key whose URI and associated
    		// type both match. HashMap iteration order is unspecified, so if two ids share a URI
    		// and type, which one is returned is not fixed.
    		HashMap<String, MappingValue> map  = reqIfImportData.getIdMappingForImport().getIdToURIMap();
    		for (Map.Entry<String, MappingValue> mv : map.entrySet()) {
				if(mv.getValue().getUri().equals(url) && ReqIFGeneralUtilities.compare(mv.getValue().getAssociatedTypeUri(), associatedType)){
					return mv.getKey();
				}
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
	 * True only when the package has a root folder hierarchy that carries a folder reference.
	 */
	public boolean packageContainsFolders() {
		if (reqIfImportData.getPackage().getRootFolderHierarchy() != null
				&& reqIfImportData.getPackage().getRootFolderHierarchy().getFolderRef() != null)
			return true;
		else
			return false;
	}

	/**
	 * Mutable out-parameter that getAttributeUriForView sets, telling the view builder whether a
	 * column is a system column.
	 */
	public class BooleanRef {
		public boolean isSystem;
	}
	
	public Model extractModelFromView(ReqIFView reqIFView, IProjectTypeSystem projectTypeSystem, String aboutUrl) {
		// Builds the Jena model for one grid view. A view bound to a specification is a module
		// view: it is scoped as module-public and pointed at the module's URI when that is mapped.
		// Other views are public. Columns become three parallel lists of width, type code and URI,
		// and any column whose URI cannot be resolved is dropped.
		GridView gridView = null;
		if (aboutUrl != null) {
			gridView = new GridView(aboutUrl);
		} else {
			gridView = new GridView();
		}

		Model viewModel = gridView.getModel();
		ViewNs.setPrefixes(viewModel); // load in the prefixes
		boolean isModule = false;
		String specReference = reqIFView.getSpecificationRef();
		if (specReference != null) {
			isModule = true;
			String moduleUri = getUrlForIdentifier(specReference);
			if (moduleUri != null) {
				gridView.setScopeArtifactInstance(moduleUri);
			}
		}

		gridView.setTitle(reqIFView.getLongName());
		String description = reqIFView.getDescription();
		// An absent description is replaced by a single space.
		if (description == null) {
			description = " ";
		}
		gridView.setDescription(description);
		gridView.setOfType("GridView");

		if (isModule) {
			gridView.setScope(Scope.MODULES_PUBLIC.value());
		} else {
			gridView.setScope(Scope.PUBLIC.value());
		}

		ReqIFView.generateAndSetRowExpressionQuery(gridView, viewModel, isModule);

		List<String> columnWidth = new ArrayList<String>();
		List<String> columnUri = new ArrayList<String>();
		List<String> columnType = new ArrayList<String>();

		for (Iterator iterator = reqIFView.getChildColumns().iterator(); iterator.hasNext();) {
			ReqIFViewColumn column = (ReqIFViewColumn) iterator.next();
			int width = column.getColumnWidth();

			// A width of 0 means unspecified and becomes 25.
			if (width == 0) {
				width = 25;
			}

			String uri = null;
			String colType = null;

			String attributeDefinitionRef = column.getAttributeDefinitionRef();
			String commonAttributeName = column.getCommonAttributeName();
			String linkTypeRef = column.getLinkTypeRef();
			String linkCardinality = column.getLinkCardinality();

			String linkTypeUri = null;
			if (linkTypeRef != null) {
				linkTypeUri = reqIfImportData.getUriForID(linkTypeRef);
			}

			// Attribute references are checked before links, and links before common attributes. A
			// system attribute yields code s and any other attribute a; a link yields l; a common
			// attribute yields s with a URI from the constant map.
			if (attributeDefinitionRef != null) {
				BooleanRef booleanRef = new BooleanRef();
				uri = getAttributeUriForView(attributeDefinitionRef, projectTypeSystem, booleanRef);
				if (booleanRef.isSystem)
					colType = "s";
				else {
					colType = "a";
				}
			} else if (linkTypeUri != null) {
				colType = "l";
				if (linkCardinality != null) {
					// The link column URI is the link type URI plus a direction suffix. The
					// subject-to-object cardinality selects the subject suffix and any other value
					// the object suffix; without a cardinality the URI stays null and the column
					// is dropped.
					String direction = "SUBJECT-TO-OBJECT".equals(linkCardinality)?RRMViews.ClientConstants._SUB.name():RRMViews.ClientConstants._OBJ.name();
					uri = linkTypeUri + direction;
				}
			} else if (commonAttributeName != null) {
				colType = "s";
				uri = (String)ReqIfImportConstantMaps.commonAttDefForViewsImport.get(commonAttributeName);
			}
			
			if (uri != null) {
				columnWidth.add(String.valueOf(width));
				columnType.add(colType);
				columnUri.add(uri);
			}
		}

		if (!isModule) {
			/*
			 * If a core artifact GridView contains no reference to title, insert a title column in the
			 * client model.
			 */
			boolean containsName = false;
			for (int i = 0; i < columnUri.size();i++) {
				String colUri = columnUri.get(i);
				if (DCTerms.title.getURI().equals(colUri)) {
					containsName = true;
					break;
				}
			}
			if (!containsName) {
				// Appended last, with width 250 and the system type code, so the three lists stay
				// aligned.
				columnWidth.add("250");
				columnType.add("s");
				columnUri.add(DCTerms.title.getURI());
			}
		}
		// The arrays are passed in the same order, so index i describes one column in each.
		gridView.setClientData(columnUri.toArray(new String[columnUri.size()]), columnType.toArray(new String[columnType.size()]),
				columnWidth.toArray(new String[columnWidth.size()]));

		return viewModel;
	}

	/*
	 * Returns the attribute definition URI for a view column, or the well-known URI for system attributes
	 */
	protected String getAttributeUriForView(String attributeDefinitionRef, IProjectTypeSystem projectTypeSystem, BooleanRef booleanRef) {
		// Resolves the ReqIF id to a URI. When the type system has a well-known entry and a sameAs
		// URI for it, the column is a system column using the sameAs URI, except that primary text
		// maps to the module content column URI. Otherwise the column keeps the attribute's own
		// URI and is flagged non-system. An exception from the type system, or an empty or missing
		// URI, returns null.
		String uri = reqIfImportData.getUriForID(attributeDefinitionRef);
		if (uri != null && uri.length() > 0) {
			try {
				com.ibm.rdm.fronting.server.common.types.AttributeDefinition attributeDefinition = projectTypeSystem
						.getAttributeDefinition(uri);
				RRMType.WellKnownAttributeDefinition wellKnown = projectTypeSystem.getWellKnownAttributeDefinition(uri);
				String sameAsUri = attributeDefinition.getSameAs();
				if (sameAsUri != null && wellKnown != null) {
					booleanRef.isSystem = true;
					if (RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().getURI().equals(sameAsUri)) {
						uri = "http://com.ibm.rdm/viewdata#moduleContentColumn";
					} else {
						uri = sameAsUri;
					}
				} else {
					booleanRef.isSystem = false;
				}
				return uri;
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	public boolean isExistingType(String urlForIdentifier) {

		// True only when the shared data records the concept's resource data under exactly the
		// current configuration URL.
		if(urlForIdentifier != null){
			String configUrl = reqIfImportData.getResourceDataConfigurationUrlForConceptUrl(urlForIdentifier);
			if(configUrl != null){
				if(configUrl.equals(getContext().getConfiguration())){
					return true;
				}
			}
		}
		return false;
	}


	public boolean isUnmapped(String identifier){

	    // False for every id until findUnmappedResourcesFromMapping has run on a non-empty
	    // mapping.
	    if (unmappedIds!= null && unmappedIds.contains(identifier)) {
	    	return true;
	    }
	    return false;
	}



	public String getDefaultFolder() throws Exception  {

		// Resolves the folder for new resources once and caches it. A configured folder is checked
		// in storage, with the older check call or a 06 storage check. A failed check clears the
		// folder and reports to folder status, and also to the summary when the package has no
		// folders of its own. With no usable configured folder, the project's root folder is used;
		// a missing root folder throws an internal server error.
		if(defaultFolder == null){
			defaultFolder = reqIfImportData.getConfig().getDefaultFolderForNewResources();
			if (defaultFolder != null && defaultFolder.length() > 0) {
				try {
					if(!RepositoryVersion.is06Aware()) {
						IStorageService.CHECK.create(context.getOauthStorageParams()
								.setURI(defaultFolder)
								.setConfigurationUri(context.getConfiguration())
								).execute();
					}else {
						Storage06Params storageParams = Storage06Params.builder()
								.configurationUri(Storage06Params.makeConfigSpecForUri(context.getConfiguration()))
								.changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET)
								.changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET)
								.precondition(Storage06Params.noPreconditionGiven())
								.uri(this.defaultFolder)
								.item(Storage06Params.CHECK_RETRIEVE_ITEM).build();		
						IStorageService.CHECK.create(storageParams).execute();
					}
					
				} catch (RRSException e) {
					defaultFolder = null;
					addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_48, e.getErrorCode()), e, null, null, folderStatus);
					if(reqIfImportData.getPackage().getFolder().isEmpty())
					{
						addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_48, e.getErrorCode()), e, null, null, summaryStatus);
					}
				}
			}
			if(defaultFolder == null || defaultFolder.length() == 0){
				IFolderHelper folderHelper = (IFolderHelper)Activator.getInstance().getService(IFolderHelper.class);
				Folder rootFolder = folderHelper.getRootFolder(reqIfImportData.getProjectUri(), getContext().getConfiguration());
				if(rootFolder == null){
					throw RRSException.newInternalServerErrorException("Can't find root folder");
				}
				defaultFolder = rootFolder.getUri();
			}
		}
		return defaultFolder;
	}

	/**
	 * Sums the expected progress steps. Each data type, spec object type, link type, attribute
	 * definition of those types, specification, spec relation, folder, tag and tag association
	 * counts once, and each spec object counts four times, matching the increment of 4 that
	 * executeBulkUpdateHierarchy reports per object. For example, 2 data types, 3 types with 5
	 * attributes, 1 specification and 10 spec objects give 2+3+5+1+40 = 51.
	 */
	private int getTotalWorkCount() {
		totalWorkCount= 0;
		StringBuilder sb = new StringBuilder("getTotalWorkCount");
		if (reqIfImportData.getPackage().getDataTypes() != null) {
			totalWorkCount = totalWorkCount + reqIfImportData.getPackage().getDataTypes().size();
			sb.append("; DataTypes->").append(totalWorkCount);
		} ;
		if (reqIfImportData.getPackage().getSpecObjectTypes() != null) {
			totalWorkCount = totalWorkCount + reqIfImportData.getPackage().getSpecObjectTypes().size();
			sb.append("; SpecObjectTypes->").append(totalWorkCount);
		} ;
		if (reqIfImportData.getPackage().getLinkTypes() != null)
		{
			totalWorkCount = totalWorkCount + reqIfImportData.getPackage().getLinkTypes().size();
			sb.append("; LinkTypes->").append(totalWorkCount);
		} ;

		for(SpecObjectType specObjType : reqIfImportData.getPackage().getSpecObjectTypes()) {
			if (specObjType.getAttributeDefinitions() != null) {
				totalWorkCount = totalWorkCount + specObjType.getAttributeDefinitions().size();
			}
		}
		sb.append("; SpecObjectTypes.AttributeDefinitions->").append(totalWorkCount);
		
		for(LinkType linkType : reqIfImportData.getPackage().getLinkTypes()) {
			if (linkType.getAttributeDefinitions() != null) {
				totalWorkCount = totalWorkCount + linkType.getAttributeDefinitions().size();
			}
		}
		sb.append("; LinkTypes.AttributeDefinitions->").append(totalWorkCount);
		
		if (reqIfImportData.getPackage().getSpecifications() != null) {
			totalWorkCount = totalWorkCount + reqIfImportData.getPackage().getSpecifications().size();
			sb.append("; Specification->").append(totalWorkCount);
		} ;
		if (reqIfImportData.getPackage().getSpecObjects() != null) {
			totalWorkCount = totalWorkCount + reqIfImportData.getPackage().getSpecObjects().size() * (4);
			sb.append("; SpecObjects->").append(totalWorkCount);
		} ;
		if (reqIfImportData.getPackage().getSpecRelations() != null) {
			totalWorkCount = totalWorkCount + reqIfImportData.getPackage().getSpecRelations().size();
			sb.append("; SpecRelations->").append(totalWorkCount);
		} ;
		
		if (reqIfImportData.getPackage().getFolder() != null) {
			totalWorkCount = totalWorkCount + reqIfImportData.getPackage().getFolder().size();
			sb.append("; Folders->").append(totalWorkCount);
		} ;
		
		if (reqIfImportData.getPackage().getTags() != null) {
			totalWorkCount = totalWorkCount + reqIfImportData.getPackage().getTags().size();
			sb.append("; Tags->").append(totalWorkCount);
		} ;
		
		if (reqIfImportData.getPackage().getTagAssociations() != null) {
			totalWorkCount = totalWorkCount + reqIfImportData.getPackage().getTagAssociations().size();
			sb.append("; TagAssociations->").append(totalWorkCount);
		} ;
		
		
		// workCountIncrements is 100 divided by the total below 50 steps, and the total divided by
		// 50 otherwise; for 51 steps that is 1.02.
		if (totalWorkCount < 50) {
			workCountIncrements = 100 / (float)totalWorkCount;
		} else {
			workCountIncrements = totalWorkCount / (float)50;
		}
		ReqIfPackage.logger.infof("ReqIfImport progress bar: workCountIncrements=%1.2f, totalWorkCount=%d (%s)", workCountIncrements, totalWorkCount, sb.toString() );
		return totalWorkCount;
	}

	public boolean checkXhtmlHeadingValue(SpecObjectValue sv) {
		String headingText = null;
		// XHTML values are parsed and their extracted name is used as the heading text, falling
		// back to the raw value if parsing fails. Any other type uses the raw value. Returns true
		// only for non-empty text.
		if (sv.type == ReqIfDataType.XHTML) {
			try {
				Document parse = XMLUtil.parse(new StringReader(sv.getValue()));
				headingText = ReqIfImportUtilities.getName(parse);
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
				headingText = sv.getValue();
			}
		} else {
			headingText = sv.getValue();
		}
		
		return (headingText != null && headingText.length() > 0);
	}
	
	public void removeSystemPropertiesInOrderToUpdate(Artifact update, IDoNothingInterface context)
	{
		// Removes from the artifact every attribute that the current type system marks as system,
		// before an update. A lookup that throws is logged and that attribute is kept. Removing
		// through the iterator keeps the traversal valid while deleting.
		IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(
				IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(reqIfImportData.getProjectUri(), getContext().getConfiguration());
		List<Attribute> attrValList = update.getAttrValList();
		for (Iterator<Attribute> iterator = attrValList.iterator(); iterator.hasNext();) {
			Attribute attribute = iterator.next();
			try {
				String attrDefUrl = attribute.getAttrDef();
				boolean systemAttribute = typeSystem.isSystemAttribute(attrDefUrl);
				if (systemAttribute)
					iterator.remove();
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
		}
	}
	
	public void removeUnwantedPropertiesInOrderToUpdate(Artifact update, IDoNothingInterface context)
	{
		// Removes only attributes whose definition is not in the type system and whose URI the
		// shared data recorded as unfound. A missing definition not recorded that way is kept,
		// with a warning.
		IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(
				IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(reqIfImportData.getProjectUri(), getContext().getConfiguration());
		List<Attribute> attrValList = update.getAttrValList();
		for (Iterator<Attribute> iterator = attrValList.iterator(); iterator.hasNext();) {
			Attribute attribute = iterator.next();
			try {
				boolean shouldRemove = false;
				String attrDefUrl = attribute.getAttrDef();
				com.ibm.rdm.fronting.server.common.types.AttributeDefinition attrDef = typeSystem.getAttributeDefinition(attrDefUrl);
				if (attrDef == null) {
					if (reqIfImportData.isUnfoundURI(attrDefUrl)) {
						shouldRemove  = true;
					} else {
						logger.warn("Couldn't find an attribute definition during artifact update");
					}
				}
				if (shouldRemove) {
					iterator.remove();
				}
				
				
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
		}
	}
	
	private void validateConceptUri(String resourceUri, InternalHttpExecutionContext context) throws Exception{
		// Returns without checking for URIs that carry the empty-about marker or lack 'types'. Any
		// other URI must exist in the current configuration and component, or a RuntimeException
		// with the version URL message is thrown.
		if (resourceUri.contains("http://emptyAboutUrlWorkaround") || !resourceUri.contains("types")) {
			return;
		} else {
			IConfigurationCacheService configService = (IConfigurationCacheService) ServiceManager.getService(this,
					IConfigurationCacheService.class);
			QueryScopeParameters qsp = (QueryScopeParameters) context.getRestParams().init(new QueryScopeParameters());

			qsp.setComponent(context.getComponentUri());
			qsp.setConfigurationUri(context.getConfiguration());
			qsp.setConceptUri(resourceUri);

			if (!configService.isConceptInConfiguration(qsp)) {
				String msg = ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_VersionURLSupplied;
				throw new RuntimeException(msg);
			}
			return;
		}
	}
	
	/**
	 * @return the server path URI of the stored resource.
	 */
	private String internallyPutModel(Model model, String originalUri,
			String contentType, InternalHttpExecutionContext context) throws RRSException, UnsupportedEncodingException, Exception
	{
		// Serialises the model to RDF/XML and rewrites the about attribute of the original URI to
		// empty, making the main resource relative to the request URI; the empty-about marker is
		// then removed everywhere. The result is sent through the REST client PUT to the original
		// URI. An RRSException propagates to the caller, while any other failure is logged,
		// reported under spec object status, and returns null.
		String rdfXML = RDFWriterUtil.serializeModelToString(RRMProjectTemplates.getWriter(model), model, "");
		if (originalUri != null)
			rdfXML = rdfXML.replaceAll("rdf:about=\"" + originalUri + "\"", "rdf:about=\"\"");
		
		rdfXML = rdfXML.replace("http://emptyAboutUrlWorkaround", "");
		
		String locationUrl = null;
		RestParams params = (RestParams) context.getRestParams().init(new RestParams());
		params.setURI(originalUri)
			.setContentType(contentType)
			.setMethod(HttpConstants.HttpMethod.POST.name())
			.setStream(StreamUtil.stringToUTFByteStream(rdfXML))
			.setRequestType("private");
		IServiceResponse response = null;
		try {
			response = IRestClient.PUT.create(params).execute();
			
			locationUrl = response.getServerPathURI();	
		} catch(RRSException e) {
			throw e;			
		} catch (Exception e) {
			String msg = "Unexpected response while creating requirement: " + e.getLocalizedMessage();
			logger.error(msg, e);
			addErrorStatus(NLS.bind(((ServerMessages) (Object) RRSNLS.getNLS(ServerMessages.class)).ProjectTemplatePostRequest_Unexpected_response_while_creating_,
					e.getLocalizedMessage()), null, null, null, specObjectStatus);
		}
		return locationUrl;
	}
	
	/**
	 * Uses the same serialisation as internallyPutModel but posts to the service's fronting
	 * resource URL, so the server assigns the location. A name slug is sent only for non-module
	 * resources. Returns the server path from the response, or null after reporting an unexpected
	 * failure.
	 */
	private String internallyPostNonArtifactResourceModel(Model model, String projectUrl,
			String contentType, RRCConstants.Service service, InternalHttpExecutionContext context, String originalUri, String nameSlug, boolean isModule) throws UnsupportedEncodingException, Exception 
	{
		String rdfXML = RDFWriterUtil.serializeModelToString(RRMProjectTemplates.getWriter(model), model, "");
		if (originalUri != null) {
			rdfXML = rdfXML.replaceAll("rdf:about=\"" + originalUri + "\"", "rdf:about=\"\"");
		}

		rdfXML = rdfXML.replace("http://emptyAboutUrlWorkaround", "");

		String locationUrl = null;
		RestParams params = (RestParams) context.getRestParams().init(new RestParams());
		params.setURI(service.getServiceURI().getRRSFrontingResourceUrl())
			.setContentType(contentType)
			.setMethod(HttpConstants.HttpMethod.POST.name())
			.setStream(StreamUtil.stringToUTFByteStream(rdfXML))
			.setRequestType("private");

		if (!isModule && nameSlug != null) {
			params.setName(nameSlug);
		}
		
		try {
			IServiceResponse response = IRestClient.POST.create(params).execute();
			
			locationUrl = response.getServerPathURI();	
		} catch(RRSException e) {
			throw e;			
		} catch (Exception e) {
			String msg = "Unexpected response while creating requirement: " + e.getLocalizedMessage();
			logger.error(msg, e);
			addErrorStatus(NLS.bind(((ServerMessages) (Object) RRSNLS.getNLS(ServerMessages.class)).ProjectTemplatePostRequest_Unexpected_response_while_creating_,
					e.getLocalizedMessage()), null, null, null, specObjectStatus);
		}
		return locationUrl;
	}	
	
	private HashMap<String, LinkPreferences> getLinkPreferencesForArtifactTypes(Set<String> referencedLinkTypes) throws Exception, IOException {
		// Retrieves all link preferences of the project configuration and indexes them by artifact
		// type URL; a later preference for the same type replaces an earlier one. When
		// referencedLinkTypes is non-null, every can-be-object-of and can-be-subject-of link type
		// is added to it once. With null, as both calls in this class pass, that step is skipped.
		HashMap<String, LinkPreferences> linkPreferencesMap = new HashMap<String, LinkPreferences>();
		
		LinkPreferencesParams linkPreferencesParams = (LinkPreferencesParams) getRestParams().init(new LinkPreferencesParams());
		linkPreferencesParams.setProjectContext(reqIfImportData.getProjectUri());
		linkPreferencesParams.setConfigurationUri(getContext().getConfiguration());
		
		IServiceResponse response = ILinkPreferencesService.RETRIEVE.create(linkPreferencesParams).execute();
		Model model = (Model)response.getAdapter(Model.class);
		
		ResIterator resIterator = model.listResourcesWithProperty(RRMLinkPreferences.artifactType);
		while (resIterator.hasNext()) {
			Resource linkPref = (Resource) resIterator.next();
			LinkPreferences linkPreferences = LinkPreferences.fromModel(linkPref.getModel(), linkPref.getURI());
			String artifactTypeUrl = linkPreferences.getArtifactTypeUrl();
			
			linkPreferencesMap.put(artifactTypeUrl, linkPreferences);
			
			List<String> canBeObjectOfLinkTypes = linkPreferences.getCanBeObjectOfLinkTypes();
			for (String linkType : canBeObjectOfLinkTypes) {
				if (referencedLinkTypes != null && !referencedLinkTypes.contains(linkType))
					referencedLinkTypes.add(linkType);
			}
			List<String> canBeSubjectOfLinkTypes = linkPreferences.getCanBeSubjectOfLinkTypes();
			for (String linkType : canBeSubjectOfLinkTypes) {
				if (referencedLinkTypes != null && !referencedLinkTypes.contains(linkType))
					referencedLinkTypes.add(linkType);
			}
		}
		
		return linkPreferencesMap;
	}

	/**
	 * Returns the mapping for the identifier, adding a placeholder entry when none exists yet.
	 */		
	public MappingValue getMappedValueForIdentifier(String identifier) {
	 	// Creates the entry with the fixed dummy URI when it is missing and rereads it, so the
	 	// result is not null for a new identifier. getUrlForIdentifier still returns null for such
	 	// an entry.
	 	MappingValue mappedValueForID = reqIfImportData.getIdMappingForImport().getMappedValueForID(identifier);
			if (mappedValueForID == null) {
				reqIfImportData.getIdMappingForImport().setUriForID(identifier, "http://dummy", null);
				mappedValueForID = reqIfImportData.getIdMappingForImport().getMappedValueForID(identifier);
			}
	
		return mappedValueForID;
	}
	
	
	public String getUniqueNameForMigration(String longName, HashSet<String> dataNamesSet) {
		
		// Always appends a number starting at 2, even when the plain name is free, and raises the
		// number until the name is not in the set. For example, 'Status' with 'Status 2' and
		// 'Status 3' taken returns 'Status 4'.
		String uniqueName = longName;
		int suffixCount = 2;
		
		uniqueName = uniqueName + " "+ suffixCount;
		
		while (dataNamesSet.contains(uniqueName)) {
			suffixCount ++;
			uniqueName = longName + " "+ suffixCount;
		}
		
		return uniqueName;
	}
	
	/**
	 * Detect a containing artifact reference in the supplied specification.
	 */
	public boolean findSpecObjectInSpecification(SpecHierarchy specHierarchy, String specObjectRef) {
		// Depth-first search of the hierarchy. It matches the node's own object reference first,
		// then recurses into the children and stops at the first hit.
		String specHierarchyObject = specHierarchy.getSpecHierarchyObject();
		if (specHierarchyObject != null && specHierarchyObject.equals(specObjectRef)) { 
			return true;
		}		
		List<SpecHierarchy> children = specHierarchy.getChildren();
		boolean found = false;
		for (SpecHierarchy child : children) {
			found = findSpecObjectInSpecification(child, specObjectRef);
			if (found) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Adds the increment and publishes the percentage of totalWorkCount, using at least 1 as the
	 * divisor. The value is rounded and kept between 1 and 99, so progress never reads 0 or
	 * complete while the import runs; for example, 30 of 40 steps gives 75. Migration runs over
	 * several files rescale the value, and then the shared data's must-update flag is cleared.
	 */
	public void updateWork(String status, int increment)
	 {
		if (logger.isDebugEnabled() && !status.equals(priorStatus)) {
			logger.debugf("updateWork status[(%d+%d)/%d] -> %1.1f%% %s", currentWorkCount, increment, totalWorkCount, (100.0f *((float)((float)(currentWorkCount +increment) / (float)Math.max(1, totalWorkCount)))) , status);
			priorStatus = status;

		}
		currentWorkCount += increment;
		float percent = 100.0f * (((float)currentWorkCount) / ((float)Math.max(1, totalWorkCount))) ;
		int roundedPercent = Math.round(percent);
		if (roundedPercent >= 100) {
			roundedPercent = 99;
		} 
		if (roundedPercent == 0) {
			roundedPercent = 1;
		}
		
		// spread the progress over multiple import files
		if (totalImportFiles > 1 && reqIfImportData.getConfig().isMigrationConfiguration()) {
			roundedPercent = recalcProgressForMultipleFiles(roundedPercent);
		}
		
		publishRunningStatus(roundedPercent, status);
		
		if (reqIfImportData.isMustUpdateWorkStatus())
			reqIfImportData.setMustUpdateWorkStatus(false);
	}

	/**
	 * Splits the progress bar evenly across files using integer division. The first file maps its
	 * percent into the first share: 60 with 3 files gives 20. A later file adds the completed
	 * shares to its scaled percent: file 2 at 60 gives 33 plus 20, which is 53. The result is at
	 * least 1.
	 */
	private int recalcProgressForMultipleFiles(int roundedPercent) {
		int revisedPercent = roundedPercent;
		if (importNumber == 1) {
			// first of multiple files
			revisedPercent = Math.round(revisedPercent / totalImportFiles);
		} else if (importNumber > 1) {
			revisedPercent = Math.round((100 / totalImportFiles) * (importNumber -1));
			revisedPercent = revisedPercent + Math.round(roundedPercent / totalImportFiles);
		}
		return Math.max(1 , revisedPercent);
	}

	 public void updateWork(String status)
	 {
		 this.updateWork(status, 1);
	 }

	/**
	 * Repoints links in the model through the fixer using the shared id-to-URI map, and returns
	 * the model the fixer yields.
	 */
	public Model fixupLinks(String resourceUri, Model jenaModel, ResourceFixer linkFixer) {
		Resource objectType = jenaModel.getResource(resourceUri);
		jenaModel = linkFixer.fixResource(resourceUri, jenaModel, objectType, reqIfImportData.getIdToURIMapping());
		return jenaModel;
	}


	/**
	 * The shorter overloads pass null for the bound identifier and the wrapper artifact id.
	 */
	public void updateMappingsForNewResource(String identifier, String location, String associatedObjectType)
	{
		this.updateMappingsForNewResource(identifier, location, associatedObjectType, null);
	}

	public void updateMappingsForNewResource(String identifier, String location, String associatedObjectType, UID boundIdentifier)
	{
		this.updateMappingsForNewResource(identifier, location, associatedObjectType, boundIdentifier, null);
	}

	/**
	 * Records the location of a new resource in the identifier mappings.
	 */
	public void updateMappingsForNewResource(String identifier, String location, String associatedObjectType, UID boundIdentifier, String wrapperArtifactId)
	{
		// Records the location both in the shared id-to-URI map and in the alternate ID import
		// mapping; persistAlternateIDMappingIfNecessary later stores the latter.
		reqIfImportData.putIdToURIMapping(identifier, location);
		reqIfImportData.getIdMappingForImport().setUriForID(identifier, location, associatedObjectType, boundIdentifier, wrapperArtifactId);
	}
	
	
	/**
	 * Instead of REST storage this provides a path for posting links using JAF.
	 */
	public IServiceRequest importResourcesUsingJAF(String projectUrl, String resourceUri, Model fixedModel, boolean isUpdate, boolean isUnmapped) throws Exception 
	{
		// Builds a links service request without running it. The parameters copy the request's
		// configuration, project context and mapping changeset, add the active changeset when one
		// is open, and set a flag against type system invalidation. A new link has its main
		// resource renamed to the empty URI. An update or unmapped link keeps the given URI as its
		// request URI, and an unmapped link is also marked as not mapped.
		IServiceRequest linkPost = null;
		RestParams rp = context.getRestParams();
		
		LinkParams lp = (LinkParams) rp.init(new LinkParams());
		lp.setSkipPermissionCheck(false).setConfigurationUri(rp.getConfigurationUri()).setProjectContext(rp.getProjectContext())
				.setUserData("reqif.no.typesystem.invalidation", true);
		if(rp.getMappingChangeSet() != null) {
			lp.setMappingChangeSet(rp.getMappingChangeSet());
		}
		if(!(resourceUri == null || resourceUri.isEmpty()) ) {
			lp.setConceptUri(resourceUri);			
		}
		if(this.activeChangeSet != null) {
			lp.setChangeSet(this.activeChangeSet);
		}		
		

		if (!isUpdate && !isUnmapped) {
			/*
			 * Create a new linkage
			 */
			ResourceUtils.renameResource(RDFUtil.getMainResource(fixedModel), "");	
			lp.setModel(fixedModel);
			lp.setLinkResource(LinkModelBuilder.fromModel(fixedModel, ""));			
			URIUtil.ParsedURI contextParsedUri = rp.getURI();
			if (contextParsedUri != null) {
				ListMultimap<String, String> paramsMap = contextParsedUri.getAllParams();
				String enforceLocation = "enforceLinkStorageLocationRules";
				// A request URI query parameter enforceLinkStorageLocationRules whose first value
				// equals false turns the storage location rules off for new links.
				if (paramsMap.containsKey(enforceLocation) && (paramsMap.get(enforceLocation).get(0)).compareTo("false") == 0)
					lp.setEnforceStorageLocationRules(false);
			}			
			linkPost = ILinksService.CREATE.create(lp);

		} else {
			/*
			 * Update an existing link
			 */
			ResourceUtils.renameResource(RDFUtil.getMainResource(fixedModel), resourceUri);
			lp.setLinkResource(LinkModelBuilder.fromModel(fixedModel, resourceUri));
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
	 * Guava's transform returns a lazy view, so getISR is called each time an element is read, and
	 * the view follows later changes to the input list.
	 */
	private List<IServiceRequest> getSHISRs(List<SpecObjectUpdateInformation> sruiList)
	{
		return Lists.transform(sruiList, new Function<SpecObjectUpdateInformation, IServiceRequest>() {
			public IServiceRequest apply(SpecObjectUpdateInformation input) {
				return input.getISR();
			}
		});
	}
	
	private List<IServiceRequest> getISRs(List<SpecRelationUpdateInformation> sruiList)
	{
		return Lists.transform(sruiList, new Function<SpecRelationUpdateInformation, IServiceRequest>() {
			public IServiceRequest apply(SpecRelationUpdateInformation input) {
				return input.getISR();
			}
		});
	}
	
	/**
	 * An update of a mapped link gets one OK message, and a new or unmapped link the other. With a
	 * null location no OK status is added, but fix-up warnings are still reported.
	 */
	private void updateReportingMessages(String linkLocation, SpecRelationUpdateInformation sui) {
		if (linkLocation != null)
		{
			if (sui.isUpdate() && !sui.isUnmapped()) 
			{
				addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_54, "Links", sui.getIdentifier(),
						null, linkLocation, null,
						linkStatus);
			} 
			else 
			{
				addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_55, "Links", sui.getIdentifier(),
						null, linkLocation, null,
						linkStatus);
			}
		}
		addLinkFixupWarningsToStatus(linkStatus, "Links", sui.getIdentifier(), null);
	}
	
	public IServiceRequest generateRequestForRecreateLinkResource(String projectUrl, String conceptUrl, Model fixedModel) throws Exception 
	{
		// Builds a create request for a link that must keep a known concept URL. The resource is
		// renamed to empty as for a new link, but the concept URL is set and flagged as creation
		// with a fixed concept.
		IServiceRequest linkRecreateRequest = null;
		RestParams rp = context.getRestParams();

		LinkParams lp = (LinkParams) rp.init(new LinkParams());
		lp.setSkipPermissionCheck(false).setConfigurationUri(rp.getConfigurationUri()).setProjectContext(rp.getProjectContext())
				.setUserData("reqif.no.typesystem.invalidation", true);
		
		ResourceUtils.renameResource(RDFUtil.getMainResource(fixedModel), "");
		lp.setModel(fixedModel);
		lp.setLinkResource(LinkModelBuilder.fromModel(fixedModel, ""));
		lp.setIsCreationWithFixedConcept(true);
		
		lp.setConceptUri(conceptUrl);
		linkRecreateRequest = ILinksService.CREATE.create(lp);
		
		return linkRecreateRequest;	
	}
	
	
	public void executeBulkCreateLinks(List<SpecRelationUpdateInformation> linkActionISRs)
	{
		// Runs all link requests in one bulk call and pairs each exchange with its input by
		// iteration order, so both collections must line up. If the counts differ, nothing is
		// recorded and the method returns. A recreated link is mapped to its recreate concept URL
		// and other links to the returned location; each success increments the import count.
		List<IServiceRequest> isrs = getISRs(linkActionISRs);
		Collection<IServiceExchange> bulk = CoreServices.bulk(context.getRestParams(), isrs, true, true);
		Iterator<SpecRelationUpdateInformation> itr = linkActionISRs.iterator();
		
		if (bulk.size() != linkActionISRs.size()) {
			logger.error("executeBulkCreateLinks : bulk execute returned wrong number of IServiceResponses : " + bulk.size() + " : " +linkActionISRs.size());
			return;
		}
		for (IServiceExchange is : bulk) {
			SpecRelationUpdateInformation srui = itr.next();
			try {
				IServiceResponse response = is.getResponse();
				if ( response != null) {
					String linkLocation = response.getServerPathURI();	
					if (linkLocation != null) {
						if (!srui.isRecreate()) {
							updateMappingsForNewResource(srui.getIdentifier(), linkLocation, null);
							updateReportingMessages(linkLocation, srui);
							logger.debug("executeBulkCreateLinks : Link created = " + linkLocation);
						} else {
							updateMappingsForNewResource(srui.getIdentifier(), srui.getRecreateConceptUrl(), null);
							updateReportingMessages(srui.getRecreateConceptUrl(), srui);
							logger.debug("executeBulkCreateLinks : Link recreated: concept = " + srui.getRecreateConceptUrl());								
						}
						reqIfImportData.incrementImportCount();
					} else {
						logger.error("executeBulkCreateLinks : Link creation error!!!! ");										
					}
				}
			} catch(ForbiddenException fe) {
				if (fe.getCause() != null && fe.getCause().getMessage() != null) {
					// A forbidden error whose cause message contains this code is counted as
					// imported, and the debug log calls it an existing link. Other forbidden
					// errors are dropped without a log entry.
					if (fe.getCause().getMessage().contains("CRRRS4506W")) {
						reqIfImportData.incrementImportCount();
						logger.debug("executeBulkCreateLinks : Link already exists ignoring error!!!! ");										
					}
				} 
			} catch (Exception e) {
				logger.error("executeBulkCreateLinks : Link creation error: "+e.getMessage());
			}
		}

	}

	public void executeBulkUpdateHierarchy(List<SpecObjectUpdateInformation> hierarchyActionISRs)
	{
		// Runs the spec object hierarchy requests in one bulk call and pairs exchanges with inputs
		// by order, returning early without recording anything when the counts differ. Each object
		// increments the total count and advances progress by 4. An exchange error adds an error
		// status and skips that object. An update reports the module URI and handles unmapped
		// objects through addToAssetFolder; a creation passes the core artifact URI to the
		// artifact importer's updateMappingsAndMoveToFolder.
		List<IServiceRequest> isrs = getSHISRs(hierarchyActionISRs);
		Collection<IServiceExchange> bulk = CoreServices.bulk(context.getRestParams(), isrs, true, false);
		Iterator<SpecObjectUpdateInformation> itr = hierarchyActionISRs.iterator();
		
		if (bulk.size() != hierarchyActionISRs.size()) {
			logger.error("executeBulkCreateLinks : bulk execute returned wrong number of IServiceResponses : " + bulk.size() + " : " +hierarchyActionISRs.size());
			return;
		}
		IMappingService mappingService = null;
		
		// The mapping service is fetched only on 06-aware repositories; it commits the mapping
		// parameters that an item may carry.
		if(RepositoryVersion.is06Aware()) {
			mappingService = (IMappingService) Activator.getInstance().getService(IMappingService.class);
		}
		
		logger.info("++ processing bulk");
		for (IServiceExchange is : bulk) {
			SpecObjectUpdateInformation srui = itr.next();
			SpecObject specObject = srui.getSpecObject();
			reqIfImportData.increaseTotalCount(1);
			try {
				updateWork(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_68, 4);
				
				IServiceResponse response = is.getResponse();
				
				RuntimeException re = is.getError();
				if(re != null) {
					String errorMsg = re.getMessage();

					addErrorStatus(RRSNLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_64, new Object[] { errorMsg }), null, new String[] {"Type", "ReqIF Identifier","URI"}, new String[] {"Artifacts", specObject.getIdentifier(), srui.getCoreArtifactUri()}, specObjectStatus);
					continue;
				}
				
				if (response!=null)
				{
					if (srui.isUpdate()) 
					{	
						String moduleUri = getUrlForIdentifier(srui.getSpecification().getIdentifier());
						addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_85+" = "+moduleUri, "Artifacts", specObject.getIdentifier(), specObject.getLongName(),
								srui.getCoreArtifactUri(), null, specObjectStatus);
						reqIfImportData.incrementImportCount();
						
						if (isUnmapped(specObject.getIdentifier()))
						{
							this.addToAssetFolder((Specification)srui.getSpecification(), specObject, srui.getModuleStorage());
						}
					} 
					else 
					{	
						IModelItem item = null;
						
						item = (IModelItem)response.getAdapter(IModelItem.class);
						String coreArtifactUri = null;
						String uuid = null;
							try {
								// Objects that wrap a resource use the core artifact URI held in
								// the update information. Others take the URI from the response,
								// reduced to its base, and a uid property in the response is
								// stored as a bound UID for that URI.
								if (specObject.getExtendedMetadata() != null && specObject.getExtendedMetadata().getWrappedResourceID() != null) 
								{
									coreArtifactUri = srui.getCoreArtifactUri();
									((ReqIfImportArtifactImporter)reqIfImportArtifactImporter).updateMappingsAndMoveToFolder((Specification)srui.getSpecification(), specObject, coreArtifactUri, srui.getArtifactOrWrappedResourceUri(), srui.getModuleStorage(), item);
								}
								else 
								{
									
									if (response.getProperty("uid") != null) {
										uuid = response.getProperty("uid").toString();
									}
									coreArtifactUri = response.getURI();
									if (coreArtifactUri != null) {
										coreArtifactUri = RequestUtils.getBaseUri(coreArtifactUri, false);
										if (uuid != null)
											reqIfImportData.getIdToResourceURIMapping().put(coreArtifactUri, new UID(new BigInteger(uuid)));
									} 
									((ReqIfImportArtifactImporter)reqIfImportArtifactImporter).updateMappingsAndMoveToFolder((Specification)srui.getSpecification(), specObject, coreArtifactUri, srui.getArtifactOrWrappedResourceUri(), srui.getModuleStorage(), item);
								}
								
							} catch (Exception e) {
								// Forbidden errors are rethrown to the outer catch, which logs
								// them and moves on to the next object. Other failures add an
								// error status that quotes the context response's status line.
								if (e instanceof ForbiddenException){
									throw e;
								}
								
								String msg = "Unexpected response while creating requirement: " + context.getResponse().getStatusLine().toString();
								logger.error(msg, e);
								addErrorStatus(NLS.bind(((ServerMessages) (Object) RRSNLS.getNLS(ServerMessages.class)).ProjectTemplatePostRequest_Unexpected_response_while_creating_,
										context.getResponse().getStatusLine().toString()), null, null, null, specObjectStatus);
							}
					}
					
					MappingParameters mp = srui.getMappingParameters();
					if(mp != null) {
						mappingService.commit(mp);
					}
				}				
			} catch (Exception e) {
				logger.error("executeBulkUpdateHierarchy : SpecObject update error: "+e.getMessage());
			}
		}
		
	}
	
	private void addToAssetFolder(Specification specification, SpecObject specObject, IModuleStorage storage) throws Exception
	{
		// When the package has no folders and the configuration lets the system manage module
		// subfolders, the object's bound artifact from the mapping is preferred, falling back to
		// the core reference in its metadata. Otherwise only the metadata reference is used. The
		// reference, its URL and the module's asset folder then go to the artifact importer's
		// addToFolder.
		String reqifid = specObject.getIdentifier();
		String moduleAssetFolder = getModuleAssetFolder(specification, storage);
		String coreSpecObjectRef = null;
		String coreSpecObjectUrl = null;
		boolean allowSystemToManageModuleFolders = reqIfImportData.getConfig().isCreateSubfoldersForNewModuleArtifacts();
		
		if (!packageContainsFolders() && allowSystemToManageModuleFolders) {
			MappingValue mappedValueForID = reqIfImportData.getIdMappingForImport().getMappedValueForID(reqifid);
			if(mappedValueForID != null && mappedValueForID.getBoundArtifact() != null) {
				coreSpecObjectUrl = mappedValueForID.getBoundArtifact();
				coreSpecObjectRef = ((ReqIfImportArtifactImporter)reqIfImportArtifactImporter).getIDForUri(coreSpecObjectUrl);
			} else if (specObject.getExtendedMetadata() != null){
				coreSpecObjectRef = specObject.getExtendedMetadata().getCoreSpecObjectRef();
				coreSpecObjectUrl= getUrlForIdentifier(coreSpecObjectRef);
			}
		} else if (specObject.getExtendedMetadata() != null)
		{
			coreSpecObjectRef = specObject.getExtendedMetadata().getCoreSpecObjectRef();
			coreSpecObjectUrl= getUrlForIdentifier(coreSpecObjectRef);
		}
		
		/*
		 * Artifacts without a resolved reference or URL are skipped.
		 */
		if (moduleAssetFolder != null && coreSpecObjectRef != null && coreSpecObjectUrl != null)
		{
			((ReqIfImportArtifactImporter)reqIfImportArtifactImporter).addToFolder(coreSpecObjectRef, coreSpecObjectUrl, moduleAssetFolder);
		}				
	}
	
	/**
	 * Looks up the module by the specification's mapped URI. Returns null when the module is
	 * missing or the lookup fails, and a failure is only logged.
	 */
	public String getModuleAssetFolder(Specification specification, IModuleStorage storage) {
		
		try{
			String moduleUri = getUrlForIdentifier(specification.getIdentifier());
			Module existingModule = storage.getModule(moduleUri, false, false, false);
			if(existingModule == null) {
				return null;
			}
			return existingModule.getAssetFolder();
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		return null;
	}


	/**
	 * Posts the resource when it is neither an update nor unmapped, and otherwise puts it to its
	 * existing URI. A storage error on the put is logged and reported against the resource,
	 * leaving the location null. Only a non-null location is recorded in the mappings before being
	 * returned.
	 */
	public String importResources(RRCConstants.Service service, String projectUrl,
			String identifier, String resourceUri, Model fixedModel,
			Map<String, String> contentTypesMap, RDMStatus status, boolean isUpdate, boolean isUnmapped, String name, String sameAs) throws Exception 
	
	{
		String location = null;
		
		// Create non artifact resource: ex: data type, attribute definition, spec object type
		if(!isUpdate && !isUnmapped){
			location = this.internallyPostNonArtifactResourceModel(fixedModel, projectUrl, HttpContentTypes.RdfXml.getMimeType(), service, getContext(), resourceUri, null, false);
		}else{
			try {
				location = internallyPutModel(fixedModel, resourceUri, HttpContentTypes.RdfXml.getMimeType(), getContext());
			} catch(RRSException	e) {
				String errorMsg = Integer.toString(e.getErrorCode());
				logger.error(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_182, new String[] { resourceUri,
						errorMsg }));
				addErrorStatus(e, 	NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_182, new String[] { resourceUri,
						errorMsg }), null, identifier, resourceUri, sameAs, name, status);
				
			}
		}
		if (location != null)
		{
			updateMappingsForNewResource(identifier, location, null);
		}

		return location;
	}
	
	/**
	 * Flag setters used by setExportingTool. The second one sets its flag on both the package and
	 * the shared data.
	 */
	private void setDNG(boolean value){
		reqIfImportData.setDNG(value);
	}
	
	private void setDOORS(boolean value){
		reqIfImportData.getPackage().setDOORS(value);
		reqIfImportData.setDOORS(value);
	}
	/**
	 * Runs one import file. It detects the exporting tool, checks migration information, imports
	 * through updateResources, then copies the definition's content configurations and views into
	 * the accumulating lists. Only the last file, where importNumber equals totalImportFiles,
	 * generates and stores the definition. A ReqIfFailedException is passed on after timing ends,
	 * and the finally block logs completion either way.
	 */
	@Override
	protected void execute() throws Exception {
		
		PerfLog perf = PerfLog.getInstanceForLogger(logger, "execute");
		String componentURI = reqIfImportData.getConfig().getImportToComponent();
		String configurationURI = getContext().getConfiguration();
		try{
			this.setExportingTool();
			logger.info("Initiating REQIF import into component : " + componentURI + " and configuration : " + configurationURI);
			
			perf.log("processApplicationInformation");
			processApplicationInformation();

			perf.log("updateResources");
			updateResources();

			if(reqIfImportData.getDefinition() != null) {
				existingContentInDef.addAll(reqIfImportData.getDefinition().getContentConfigurations());
				existingViewsInDef.addAll(reqIfImportData.getDefinition().getViews());			
			}

			if(importNumber == totalImportFiles) {
				perf.log("generateReqIFDefinition");
				generateReqIFDefinition();

			}
			
		}catch(ReqIfFailedException e){
			throw (ReqIfFailedException) perf.endTiming(e);
		}finally{
			logger.info("Completed REQIF import into component : " + componentURI + " and configuration : " + configurationURI);
			perf.endTiming();
		}

	}		
	
	/**
	 * Sets at most one tool flag from the header. A ReqIF tool id with either of two fixed
	 * prefixes sets the first flag, and a tool id containing the fixed tool name sets the second.
	 * A source tool id with that name sets the second flag only when the ReqIF tool id is empty.
	 * Without a header, neither flag is changed.
	 */
	private void setExportingTool()
	{
		PerfLog perf = PerfLog.getInstanceForLogger(logger, "setExportingTool");
		ReqIFHeader h = reqIfImportData.getPackage().getHeader();
		if (h != null)
		{
			String reqIFToolId = h.getReqIFToolId();
			String sourceToolId = h.getSourceToolId();
			perf.log("reqIFToolId=%s", reqIFToolId);
			perf.log("sourceToolId=%s", sourceToolId);
			if(reqIFToolId!= null && (reqIFToolId.startsWith("IBM Engineering Requirements") || reqIFToolId.startsWith("IBM Rational Requirements"))){
				setDNG(true);
			}else if(reqIFToolId!= null && reqIFToolId.contains("DOORS")){
				setDOORS(true);			
			}else if(sourceToolId!= null && sourceToolId.contains("DOORS") && Strings.isNullOrEmpty(reqIFToolId)){
				setDOORS(true);			
			} 
		}
		
	}
	private void generateReqIFDefinition()
	{

		// Does nothing when there is no definition. The accumulated contents and views replace the
		// definition's lists only when they are non-empty, and a missing identifier gets a
		// generated alternate id.
		if(reqIfImportData.getDefinition() != null){
			if (!existingContentInDef.isEmpty())
				reqIfImportData.getDefinition().setContentConfigurations(existingContentInDef);
			
			if (!existingViewsInDef.isEmpty())
				reqIfImportData.getDefinition().setViews(existingViewsInDef);
			if (reqIfImportData.getDefinition().getIdentifier() ==null) {
				String uniqueID = ReqIfImportUtilities.generateAlternateId();
				reqIfImportData.getDefinition().setIdentifier(uniqueID);
			}
			// On 06-aware repositories, a definition without a URI gets a placeholder URI. It is
			// then converted into a model item carrying project area and component ids. The item
			// is stored in a new mapping changeset, which is committed on success and rolled back
			// on any failure.
			if(RepositoryVersion.is06Aware()) {
				IReqIFFactory rf = (IReqIFFactory) Activator.getInstance().getService(IReqIFFactory.class);
				ITypeFactory tf = (ITypeFactory) Activator.getInstance().getService(ITypeFactory.class);
				IReqIFDefinitionConverter converter = ReqIFDefinitionConverterFactory.create(rf, tf);
				ReqIFDefinition defn = reqIfImportData.getDefinition();
				if (defn.getUri() == null) {
				    String reqifServicePlaceholderUri = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.ReqIf.getFrontingName() + "/PLACE_HOLDER";
					defn.setUri(reqifServicePlaceholderUri);
				}
				Model model = reqIfImportData.getDefinition().toModel();
				
				IReqIFDefinition item = converter.convertFromModel(model);
				item.setContextId(ProjectAreaService.getProjectAreaHandleFromUri(context.getProjectContext()).getItemId());
				item.setComponentId(UUID.valueOf(ComponentProjectUris.componentSlugFromComponentResource(context.getComponentUri())));				
				
				// Without a configuration for the context URI, nothing is stored and an error is
				// logged.
				Optional<IConfiguration> config = Jaf06Util.getConfigurationByUri(context.getConfiguration());
				if (config.isPresent()) {
					
					IMappingService mappingService = (IMappingService) ServiceManager.getService(this, IMappingService.class);
					MappingParameters mappingParameters = (MappingParameters) context.getRestParams().init(new MappingParameters());
					mappingParameters.setPreauthorizedUser();
					String changeset = mappingService.createMappingChangeSet(mappingParameters);
					mappingParameters.setMappingChangeSet(changeset);
					
					
					StorageParams params;
					try {
						params = Storage06Params.builder()
								.configurationUri(Storage06Params.makeConfigSpecForUri(getContext().getConfiguration()))
								.changesetId(changeset)
								.changesetDescription(null)
								.precondition(null)
								.uri(RRCConstants.Service.ReqIfPackages.getServiceURI().getFrontingServiceUrl())
								.item(item).build();
						IServiceResponse response = IStorageService.CREATE.create(params).execute();
						String storageUrl = response.getServerPathURI();
						// The stored id is the last path segment of the server path. For a path
						// ending in /d42, the definition URI becomes the front side URL, the ReqIF
						// fronting name and d42, joined by slashes.
						String id = storageUrl.substring(storageUrl.lastIndexOf("/") + 1);

						reqIfImportData.setGeneratedReqifDefinitionUri(Config.getInstance().getRDMFrontSideURL()
								+ "/" + RRCConstants.Service.ReqIf.getFrontingName() + "/" + id);
						
						mappingService.commit(mappingParameters);
					} catch (Exception any) {
						logger.error("Unexpected failure to save ReqIF Definition: ",any);
						mappingService.rollbackMappings(mappingParameters);
					}					
				} else {
					logger.error("Unexpected failure to save ReqIF Definition: missing configuration in context");					
				}
			}else {				
				// Older repositories reserve one URI under the ReqIF fronting path and use its
				// slug as the storage name. A storage error is logged and leaves the definition
				// URI unset.
				IReserveURIService reserveUriService = (IReserveURIService) Activator.getInstance().getService(
						IReserveURIService.class);
				List<String> reserveURIs = reserveUriService.reserveURIs(1, Config.getInstance().getRDMFrontSideURL()
						+ "/" + RRCConstants.Service.ReqIf.getFrontingName()); 

				String idSlug = null;
				if (reserveURIs != null && !reserveURIs.isEmpty()) {
					idSlug = ReqIfImportUtilities.getSlugFromURI(reserveURIs.get(0));
				}

				String url = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.ReqIf.getStorageName();

				try {
					StorageParams createParams = context.getOauthStorageParams();
					Model model = reqIfImportData.getDefinition().toModel();
					createParams.setURI(url).setName(idSlug).setConfigurationUri(getContext().getConfiguration())
							.setProjectContext(reqIfImportData.getProjectUri()).setModel(model)
							.setContentType(HttpContentTypes.RdfXml.getMimeType())
							.setComponent(reqIfImportData.getConfig().getImportToComponent());

					IServiceResponse response = IStorageService.CREATE.create(createParams).execute();
					String storageUrl = response.getServerPathURI();
					String id = storageUrl.substring(storageUrl.lastIndexOf("/") + 1);

					reqIfImportData.setGeneratedReqifDefinitionUri(Config.getInstance().getRDMFrontSideURL()
							+ "/" + RRCConstants.Service.ReqIf.getFrontingName() + "/" + id);
				} catch (RRSException e) {
					logger.error(RRSNLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_200, new Object[] { url }), e);
				}
			}
		}
	}
	
	@Override
	protected void validate() throws Exception {
			
	}
	
	
	/**
	 * Publishes the running state with the phase message, both as text and as a task phase literal
	 * on a blank node of a fresh model.
	 */
	private void publishRunningStatus(int percent,String phaseMessage ){
		
		Model statusModel = RRMModel.initialiseRRMModel();
		Resource rootResource = statusModel.createResource();
		rootResource.addProperty( ProjectTemplateProgress.taskPhase, statusModel.createTypedLiteral( phaseMessage ));
		publishStatus(RRSCommandStatus.Running.name(), phaseMessage, percent, getJfsServices(), statusModel );
		
	}

	public String getGeneratedReqifDefinitionUri() {
		return this.reqIfImportData.getGeneratedReqifDefinitionUri();
	}

	public String createFolder(com.ibm.rdm.fronting.server.common.reqif.Folder f, String parentFolderUri) {
		

		// Returns the URI of the folder matching the ReqIF folder under the given parent. A mapped
		// folder that still exists with the same title is reused and gets an info status. A
		// renamed folder is updated in place and keeps its URI. A folder that was not found, or
		// has no mapping, is created and its new URI recorded, and an unmapped folder is recreated
		// by a new folder importer. Failures add a folder error status.
		String location = null;
		
		Folder folder = new Folder();
		String urlForIdentifier = getUrlForIdentifier(f.getIdentifier());
		boolean isUnmapped = false;
		boolean renamed = false;
		
		boolean notFound = false;
		if(urlForIdentifier != null){
			if(!isUnmapped(f.getIdentifier()))
			{
				StorageParams candidateParams = getContext().getStorageParams();
				candidateParams.setURI(urlForIdentifier);
				StorageParams params;
				// On 06-aware repositories, the existence check uses 06 storage params with the
				// check constants, and the title comes from the folder service. Otherwise the
				// title is read from the returned RDF model.
				if (RepositoryVersion.is06Aware()) {
					params = Storage06Params.builder()
							.configurationUri(Storage06Params
									.makeConfigSpecForUri(candidateParams.getConfigurationUri()))
							.changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET)
							.changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET)
							.precondition(candidateParams.getPrecondition())
							.uri(candidateParams.getURI())
							.item(Storage06Params.CHECK_RETRIEVE_ITEM).build();
				} else {
					params = candidateParams;
				}
				try {
					IServiceResponse response = ((IStorageService) Activator.getInstance()
							.getService(IStorageService.class)).checkForResource(params);
					if (RepositoryVersion.is06Aware()) {
						FolderParams folderParams = (FolderParams) getContext().getRestParams().init(new FolderParams());
						folderParams.setPreauthorizedUser();
						folderParams.setConceptUri(urlForIdentifier);
						folderParams.setConfigurationUri(getContext().getConfiguration());
						IServiceResponse retrieveResponse = IFolderService.STORAGE_RETRIEVE.create(folderParams).execute();
						Folder retrievedFolder = (Folder) retrieveResponse.getProperty("FOLDER_POJO");
						if (!f.getLongName().equals(retrievedFolder.getTitle())) {
							renamed = true;
						}
					} else {
						Model model = (Model) response.getAdapter(Model.class);
						Resource resource = model.getResource(urlForIdentifier);
						if (resource.hasProperty(RRMModel.title)) {
							String title = resource.getProperty(RRMModel.title).getString();
							if (!f.getLongName().equals(title)) {
								renamed = true;
							}
						}
					}
				} catch (NotFoundException e) {
					notFound = true;
				} catch (GoneException e) {
					notFound = true;
				} catch (Exception e) {
					logger.error(e.getMessage(),e);
				}
			}else {
				notFound = isUnmapped = true;
				
			}
			if (notFound == true || isUnmapped == true || renamed == true) {
				// the folder is created, recreated or renamed below
			} else {
				// Early return that reuses the existing folder; unlike the other paths, it adds no
				// progress step.
				addInfoStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_35, urlForIdentifier), "Folders", f.getIdentifier(), urlForIdentifier, null, f.getLongName(), folderStatus);
				reqIfImportData.incrementImportCount();
				return urlForIdentifier;
			}
		}

		String title = f.getLongName();
		folder.setTitle(title);
		Parent parent = new Parent();
		parent.setUri(parentFolderUri);
		folder.setParent(parent);
		try {				
			FolderParams folderParams = (FolderParams) getContext().getRestParams().init(new FolderParams());
			folderParams.setProjectContext(reqIfImportData.getProjectUri());
			folderParams.setConfigurationUri(getContext().getConfiguration());
			folderParams.setFolder(folder);
			if (!isUnmapped) {
				
				// On 06-aware repositories, the rename runs inside its own mapping changeset. A
				// failed update rolls that changeset back and is not reported, so the OK status is
				// still added.
				if (renamed == true) {	
					folderParams.setConceptUri(urlForIdentifier);
					if(RepositoryVersion.is06Aware()) {
						IMappingService mappingService = (IMappingService) Activator.getInstance().getService(IMappingService.class);
						MappingParameters mp = (MappingParameters) folderParams.init(new MappingParameters());
						mp.setPreauthorizedUser();
						String changeset = mappingService.createMappingChangeSet(mp);
						mp.setMappingChangeSet(changeset);
						folderParams.setMappingChangeSet(changeset);
						try {
							IFolderService.UPDATE.execute(folderParams);
							mappingService.commit(mp);
						} catch (Exception e) {	
							mappingService.rollbackMappings(mp);
						}
					} else {
						IFolderService.UPDATE.execute(folderParams);
					}						
					location = urlForIdentifier;
				} else {
					// This branch covers both a folder with no mapping and one whose mapped
					// resource was not found.
					IServiceResponse folderCreateResponse = IFolderService.CREATE.execute(folderParams);
					folder = (Folder) folderCreateResponse.getProperty("FOLDER_POJO");
					location = folder.getUri();
					updateMappingsForNewResource(f.getIdentifier(), location, null);
				}
			} else {
				IReqIfImportFolderImporter fi = new ReqIfImportFolderImporter(this,reqIfImportData);
				location = fi.recreateFolder(f, parentFolderUri);
			}
			
			addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_1, "Folders", f.getIdentifier(), title, location, null, folderStatus);

			reqIfImportData.incrementImportCount();

		} catch (Exception e) {
			logger.error(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__1, e.getMessage()), e);

			addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__1, e.getMessage()), null, new String[] { "Type",
					"ReqIF Identifier" }, new String[] { "Folders", f.getIdentifier() }, folderStatus);

		}
		
		updateWork(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__0, title));
		return location;
	}
	
	private void checkPackageForArtifactTypeImportAttrDef(String specObjTypeSysAttrDef) {
		checkPackageForImportAttrDef(specObjTypeSysAttrDef, false);
	}


	private void checkPackageForModuleTypeImportAttrDef(String specTypeSysAttrDef) {
		checkPackageForImportAttrDef(specTypeSysAttrDef, true);
	}
	
	private void checkPackageForImportAttrDef(String typeSysAttrDef, boolean module) {
		
		// Records the identifiers of single-valued enumeration attribute definitions whose long
		// name equals the configured name: on module types when module is true, and on other spec
		// object types otherwise. A same-named definition of any other kind adds an info status.
		// After a match, the rest of that type's attributes are skipped, but other types are still
		// scanned. If no identifier is recorded for that kind, an info status says so; a null name
		// does nothing.
		if (typeSysAttrDef == null) {
			return;
		}
		
		ReqIfPackage reqifPackage = reqIfImportData.getPackage();
		
		for (SpecObjectType sot : reqifPackage.getSpecObjectTypes()) {
			// only do this process for specifications (modules) in the case where
			// we are looking for a mapped module SOT enumeration otherwise only
			// look at spec object types
			if (module != (sot instanceof SpecificationType)) {
				continue;
			}
			for (AttributeDefinition attrDef : sot.getAttributeDefinitions()) {
				if (attrDef.getLongName().equals(typeSysAttrDef)) {
					if (reqifPackage.getDataTypeByIdentifier(attrDef.getTypeRef()) instanceof DataTypeEnumeration
							&& !attrDef.isMultiValued()) {	
						if (module) {
							reqIfImportData.addToModuleTypeImportAttrDefs(attrDef.getIdentifier());
						} else {
							reqIfImportData.addToArtifactTypeImportAttrDefs(attrDef.getIdentifier());
						}
						break;
					} else {
						String message = module ? ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_103b :
																					((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_103a;
						addInfoStatus(NLS.bind(message, new String[]{attrDef.getIdentifier()}), null, null, summaryStatus);
					}
				}
			}
		}

		if ((module && reqIfImportData.getModuleTypeImportAttrDefs().isEmpty()) || (!module && reqIfImportData.getArtifactTypeImportAttrDefs().isEmpty())) {
			String message = module ? ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_102b : ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_102a;
			addInfoStatus(message, null, null, summaryStatus);
		}
		
	}

	public void setImportNumber(int importNumber) {
		this.importNumber = importNumber;
	}
	
	public void setTotalFilesNumber(int totalImportFiles) {
		this.totalImportFiles = totalImportFiles;
	}
	
	public void addProcessArea(Artifact artifact) throws Exception {
		// Only artifacts without a process area get one. It is taken from the parent folder of the
		// artifact's folderable package entry, or from the default folder when there is no such
		// entry. A folder with no process area is only logged.
		if (artifact.getProcessArea()==null) {
			String parentFolder = null;
			IFolderable folderableObject = reqIfImportData.getPackage().getFolderableObject(artifact.getId());
			
			if (folderableObject != null) {
				parentFolder = folderableObject.getParentFolderUri();
			}
			if (parentFolder==null){
				parentFolder = this.getDefaultFolder();
			}
			
			String folderProcessArea = PermissionsUtil.getProcessAreaForFolder(parentFolder, getRestParams());
			if (folderProcessArea != null) {
				artifact.setProcessArea(folderProcessArea);
			} else {
				logger.error(NLS.bind("Could not set process area for artifact {0}", artifact.getId()));
			}				
		}
	}
	
	public void setMappingContext(ReqIFTypeMappingPlan mappingContext) {
		this.mappingPlan = mappingContext;
	}

	public boolean isPresentInConfiguration(String conceptUrl, String configurationUrl) {
		// An empty configuration URL defaults to the current configuration. A null concept gives
		// false without any lookup.
		boolean isPresent = false;
		if(conceptUrl != null) {
			if(Strings.isNullOrEmpty(configurationUrl)) {
				configurationUrl = getContext().getConfiguration();
			}
			IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(
					IConfigurationCacheService.class);
			if(configurationCacheService.isConceptInConfiguration(new QueryScopeParameters().setConfigurationUri(configurationUrl)
					.setConceptUri(conceptUrl))) {
				isPresent = true;				
			}
		}
		return isPresent;
	}

}

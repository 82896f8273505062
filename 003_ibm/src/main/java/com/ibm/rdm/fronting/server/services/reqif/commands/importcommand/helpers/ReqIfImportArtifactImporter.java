/*
 * Imports a parsed ReqIF package into the repository: it creates or updates wrapped binary
 * resources, module content, loose artifacts and links, and reports each outcome on the import
 * command's status objects. importResources fixes the order of work. It resolves the well-known
 * attribute definitions, scans every spec object for embedded object elements and counts the URIs
 * it needs, then handles zipped attachments, reserves and maps URIs, builds the ReqIF definition,
 * lets the module processor handle specifications, imports the remaining spec objects, and finally
 * creates internal and external links in batches. The importer keeps per-run maps: attachment name
 * to spec object, wrapper id to artifact id, identifier to binary wrapped URL, and migration type
 * changes. fixupArtifact later hands these maps to the model fixer as id correlators.
 * updateArtifactIfChanged compares a freshly built artifact with the stored revision, so unchanged
 * resources are reported and not rewritten.
 */
package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfDataType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.WrappedResource;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderHelper;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnauthorizedException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.services.linkConstraints.internal.LinkConstraintsUtil;
import com.ibm.rdm.fronting.server.services.reqif.classes.BinaryEmbed;
import com.ibm.rdm.fronting.server.services.reqif.commands.ReqIfFailedException;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.links.external.ExternalLinkImporterForMigration;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.links.external.ExternalLinkImporterForReqIF;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.links.external.IExternalLinkImporter;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.modules.IModuleProcessor;
import com.ibm.rdm.fronting.server.services.reqif.importstrategies.modules.ReqIfFutureModuleProcessor;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDExportMapping;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFPackageDescriptor;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIfPackageUploadPostRequest;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIfZipUtil;
import com.ibm.rdm.fronting.server.services.uid.IReserveURIService;
import com.ibm.rdm.fronting.server.services.wrappedresources.internal.WrapperResourceUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Date;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.google.common.base.Optional;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectExtension;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportConstants;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.team.repository.common.util.Base64;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import com.ibm.rdm.fronting.server.common.reqif.IFolderable;
import com.ibm.rdm.fronting.server.common.reqif.SpecHierarchy;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.reqif.service.ContentConfiguration;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.ModuleResourceSummary;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.ReqifImportExportChangeType;
import com.ibm.rdm.fronting.server.services.process.permissions.PermissionsUtil;
import com.ibm.rdm.fronting.server.services.reqif.classes.ModuleData;
import java.util.UUID;
import org.eclipse.core.runtime.IStatus;
import com.google.common.collect.Lists;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectTypeExtension;
import com.ibm.rdm.fronting.server.common.reqif.SpecRelation;
import com.ibm.rdm.fronting.server.common.util.CreatedResource;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateStrategy;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleArtifactCreator;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleArtifactCreatorFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import com.ibm.rdm.fronting.server.common.reqif.SpecRelationExtension;
import com.ibm.rdm.fronting.server.core.links.internal.util.LinkModelBuilder;
import com.ibm.rdm.fronting.server.core.links.nls.LinkServiceMessages;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.ModuleArtifactCreatorFactory;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.LinkResourceFixer;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.core.runtime.NullProgressMonitor;
import com.google.common.base.Charsets;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.core.nav.BookmarkParams;
import com.ibm.rdm.fronting.server.core.nav.IBookmarkService;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.DataTransformParams;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.DataTransformResult;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDService;
import org.apache.http.Header;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.reqif.Typeable;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.services.repurpose.IIdCorrelator;
import com.ibm.rdm.fronting.server.services.repurpose.IIdCorrelatorFactory;
import com.ibm.rdm.fronting.server.services.repurpose.referenceFixUp.ArtifactModelImportFixer;
import java.util.Arrays;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.core.internal.IDoNothingInterface;
import com.ibm.rdm.fronting.server.services.reqif.classes.TitleInfo;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Formatter;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;

/**
 * Holds state for one import run. The constructor chooses strategies once, and the counters and
 * maps below fill up as importResources proceeds. Nothing in this class clears those maps, so
 * their entries build up over the life of the instance.
 */
public class ReqIfImportArtifactImporter implements IReqIfImportArtifactImporter {
	
	
	/**
	 * Shares ReqIfPackage's logger, so timing output from package parsing and from this importer
	 * goes to the same log.
	 */
	private static final PerfLog.Logger logger = ReqIfPackage.logger;

    /**
     * importLinks splits the relations into chunks of this size, and each chunk runs under its own
     * change set with one bulk execution. For example, 1,201 relations give chunks of 500, 500 and
     * 201.
     */
    private static final int LINK_CREATION_BULK_SIZE = 500;
	
	
    /**
     * Chosen in determineImportStrategies from the migration flag of the import configuration, and
     * invoked after the internal links are created.
     */
    private IExternalLinkImporter externalLinkImporter;
    /**
     * Receives this importer as a collaborator and returns the identifiers of spec objects it
     * turned into module content. importLooseRequirements skips those identifiers.
     */
    private IModuleProcessor moduleProcessor;

    private ReqIfImportCommonData importData;
    private ReqIfImportArtifactsCommand importCommand;
    /**
     * Numbers the "[embedded attachment n]" default titles. It is post-incremented, so the first
     * such title gets 1 and each later one gets the next number.
     */
    private int uniqueArtifactNameCount = 1; 
    /**
     * Numbers the "[untitled module n]" default titles in the same way, starting at 1.
     */
    private int uniqueModuleNameCount = 1;
    /**
     * Counts relations that createLink dropped because an end point was neither in the package nor
     * mapped to a URI. Any non-zero value stops importLinks from reporting a count mismatch as an
     * error.
     */
    private int skippedLinkCnt = 0;
    /**
     * Storage location of the uploaded package. When it is null, processExternalAttachmentsFromZip
     * returns at once and no zipped attachment is read.
     */
    private IRRSResourceMapping packageResourceMapping;
    /**
     * Maps an attachment file name (the last path segment of a zip entry) to the spec object
     * identifier that now holds it. fixupArtifact passes the map to the model fixer and scans its
     * keys to find attachments referenced from module artifacts.
     */
    private final Map<String,String> attachmentsToSpecObIdMap = new HashMap<String,String>();
    /**
     * Maps a wrapper resource id to the first dcterms:identifier value read back from the stored
     * wrapper. It is filled by updateWrapperArtifactIdMap and read through a correlator in
     * fixupArtifact.
     */
    private final Map<String,String> wrapperIdToArtifactIdMap = new HashMap<String,String>();
    /**
     * Caches, per spec object type ref, the identifier of the ReqIF attribute definition whose
     * mapped URI is the project's primary text definition. getPrimaryTextIDForType fills it on
     * first lookup.
     */
    private final Map<String,String> objectTypeToPrimaryTextIDMap = new HashMap<String,String>();
    /**
     * Migration records for modules whose type changed: module identifier to the titles of
     * attributes the new type lacks. The entry starts as an empty list, so the reporting code can
     * call isEmpty without a null check.
     */
    private final Map<String,List<String>> migrationModulesChangedTypeDroppedAttrsMap = new HashMap<String,List<String>>();
    /**
     * Module identifier to its ReqIF type ref, for modules whose migration type attribute did not
     * lead to a different type.
     */
    private final Map<String,String> migrationModulesNotChangedType = new HashMap<String,String>();
    /**
     * Module identifier to its original ReqIF type ref, for modules that were moved to another
     * type during migration.
     */
    private final Map<String,String> migrationModuleChangedTypeOriginalType = new HashMap<String,String>();
    
	/**
	 * The artifact counterpart of the module map above. It is filled by
	 * changeArtifactTypeIfTypeSysAttrDef for spec objects and read by
	 * moduleArtifactReportingForTypeSysAttrDef.
	 */
	private final Map<String,List<String>> migrationModuleArtifactChangedTypeDroppedAttrsMap = new HashMap<String,List<String>>();
    /**
     * Artifact identifier to its type ref, when the migration type attribute left the type
     * unchanged.
     */
    private final Map<String,String> migrationModuleArtifactNotChangedType = new HashMap<String,String>();
    /**
     * Artifact identifier to its original type ref, when migration switched the artifact to
     * another type.
     */
    private final Map<String,String> migrationModuleArtifactChangedTypeOriginalType = new HashMap<String,String>();
    
	/**
	 * Spec object identifier to the URL of the binary content inside its wrapper. Migration
	 * imports always carry a query part in this URL. fixupArtifact exposes the map to the model
	 * fixer.
	 */
	private final Map<String,String> boundWrappedResourceIdToBinaryWrappedURIMapping = new HashMap<String,String>();
    /**
     * Identifiers of spec objects whose attachment name appears in a module artifact's attribute
     * values. importLooseRequirements keeps these out of the definition's content configuration.
     */
    private final List<String> wrappedModuleArtifacts = new ArrayList<String>();
    
    /**
     * Lazily validated default module URI. It stays null when none is configured or the configured
     * one cannot be reached.
     */
    private String defaultModule;

    /**
     * Set only when the package has at least one relation. While it is null, createLink skips the
     * link-constraint check and allows every link.
     */
    private LinkConstraintsUtil linkConstraintsUtil = null;

	/**
	 * Built on the first getIDForUri call. If building fails, the field stays null, so the next
	 * call tries again.
	 */
	private IAlternateIDExportMapping uriToIDLookupMap;
	
	
    public ReqIfImportArtifactImporter(ReqIfImportArtifactsCommand theCommand, ReqIfImportCommonData theData, IRRSResourceMapping resourceMapping) 
    {
    	
    	importCommand = theCommand;
        importData = theData;
        packageResourceMapping = resourceMapping;

        // The strategies read the configuration in importData and take this importer and the
        // command, so they can only be created once all three fields are set.
        determineImportStrategies();
    }

    private void determineImportStrategies()
    {
    	
    	// Migration packages and plain ReqIF packages need different handling of links that point
    	// outside the package. The choice is made once per importer.
    	if( importData.getConfig().isMigrationConfiguration() )
    	{
    	   externalLinkImporter = new ExternalLinkImporterForMigration(importData, importCommand);
    	}
    	else
    	{
    	   externalLinkImporter = new ExternalLinkImporterForReqIF(importData, importCommand);
    	}
    	
        // One module processor type is used for both migration and plain ReqIF imports. It gets
        // this importer so module processing can share the maps and helpers held here.
        moduleProcessor = new ReqIfFutureModuleProcessor(importCommand,this,importData);
    	
    }

    /*
	 * This method checks if the end point for the relation is present or not.
	 */

	private boolean isEndPointPresent(SpecObject specObject, String id) {

		Map<String, MappingValue> idToUriMap = null;
		// A spec object found in the package counts as present without further lookup. Otherwise
		// the relation end id must map to a non-null URI in the import id mapping, so a link to an
		// artifact that exists only in the repository still resolves. A null id, a missing mapping
		// or a mapping without a URI all give false.
		if(specObject!=null) {
			return true;
		} else {
			idToUriMap = importData.getIdMappingForImport().getIdToURIMap();
			if(id!=null){
				String uri = null;
				MappingValue mappingValue = idToUriMap.get(id);
				if(mappingValue !=null){
					uri = mappingValue.getUri();
				}
				if(uri !=null){
					return true;
				} else {
					return false;
				}

			}
			return false;
		}
	}

	/**
	 * Outside the try block, only OutOfMemoryError, ReqIfFailedException and RuntimeException
	 * leave this method. Each is passed through perf.endTiming, which logs the timing and returns
	 * the same throwable to rethrow. Failures inside the helpers are mostly logged and written to
	 * status objects instead.
	 */
	public void importResources() throws ReqIfFailedException {
        
        final PerfLog perf = PerfLog.getInstanceForLogger(ReqIfImportArtifactImporter.logger, "importResources");

        try {
		
		// Clearing the three URIs first means a failed type-system lookup leaves them null rather
		// than holding values from an earlier run. Later code checks primaryTextAttDefUri for null
		// before comparing against it.
		importData.primaryTextAttDefUri = null;
		importData.descriptionAttDefUri = null;
		importData.titleAttDefUri = null;
		
		IProjectTypeSystem projectTypeSystem = Activator.getInstance().getProjectTypeSystem(importCommand.getContext().getProjectContext(),importCommand.getContext().getConfiguration());
			// One try guards all three lookups. If the Primary Text lookup throws, the Description
			// and Title URIs also stay null, and the error is only logged.
			try {
				importData.primaryTextAttDefUri = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText).getUrl();
				if(perf.isEnabled()) perf.log("importData.primaryTextAttDefUri=%s", importData.primaryTextAttDefUri);
				importData.descriptionAttDefUri = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description).getUrl();
                if(perf.isEnabled()) perf.log("importData.descriptionAttDefUri=%s", importData.descriptionAttDefUri);
				importData.titleAttDefUri = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
                if(perf.isEnabled()) perf.log("importData.titleAttDefUri=%s", importData.titleAttDefUri);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
 			// Keyed by the data attribute of embedded object elements, which is the file name
 			// expected in the zip. The spec-object scan fills it and the zip pass consumes it.
 			HashMap<String,BinaryEmbed> binaryEmbedsToCreate = new HashMap<String,BinaryEmbed>();

 			// The count starts as the number of spec objects that are not existing identifiers.
 			// Each spec object adds at most one.
 			int countToReserve = processWrappedResourcesAndIdentifyExistingResources(binaryEmbedsToCreate);
			
			if(perf.isEnabled()) perf.log("processExternalAttachmentsFromZip %s", PerfLog.heapMemoryUsed());
			
			// The zip pass can add one derived spec object per standalone attachment and raises
			// the count by one for each.
			countToReserve = processExternalAttachmentsFromZip(binaryEmbedsToCreate, countToReserve);
			
			if(perf.isEnabled()) perf.log("reserveURIs %s", PerfLog.heapMemoryUsed());
			
			// Reservation must follow both passes, so derived spec objects are in the package
			// before reserveURIs walks it and maps each non-existing object to a URI.
			reserveURIs(countToReserve);
			
			Folder rootFolder = null;
			
			boolean hasFolders = false;
			if(!hasFolders)
			{
				// A failure to find the root folder is only logged. rootFolder then stays null and
				// is passed as null to the module processor.
				try {
				    perf.log("getRootFolder");
					rootFolder =	((IFolderHelper) Activator.getInstance().getService(IFolderHelper.class))
								.getRootFolder(importData.getProjectUri(), importCommand.getContext().getConfiguration());

				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

			perf.log("createReqIFDefinition");
			// The definition must exist before modules and loose artifacts are imported, because
			// both add content configurations to importData.getDefinition() whenever it is
			// non-null.
			createReqIFDefinition();

			IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance()
			.getService(IConfigurationCacheService.class);
			// The component configuration is written into the summary only when the project has
			// more than one component.
			if(importCommand.getContext()!=null && configurationCacheService.getComponentsForProject(importCommand.getContext().getProjectContext())!=null && configurationCacheService.getComponentsForProject(importCommand.getContext().getProjectContext()).size()>1) {
				importCommand.summaryStatus.setComponentConfiguration(importCommand.getContext().getConfiguration());
			}

			// A single module storage is shared by module processing and loose-requirement import.
			// Loose spec objects use it to create bindings in the default module.
			IModuleStorage storage = ModuleStorage.create(importCommand.getContext());

			perf.log("processModules");
			// Returns the identifiers of spec objects consumed as module content.
			// importLooseRequirements skips these so they are not created a second time as
			// standalone artifacts.
			Set<String> moduleArtifacts = moduleProcessor.processModules(projectTypeSystem,storage, rootFolder);
			
			perf.log("updateAssetFolders");
			// Runs after module processing, so derived attachment spec objects get the asset
			// folder of the specification that contains their originating object.
			updateAssetFolders();

			perf.log("importLooseRequirements");
			importLooseRequirements(storage, moduleArtifacts);

			// Bound-artifact identifiers collected while loose requirements were imported into the
			// default module are dropped here, so link import starts with an empty set.
			importData.usedBoundArtifacts.clear();

			perf.log("importLinks - start");
			// Relations inside the package are created first. The external link strategy runs
			// afterwards and can rely on the identifier-to-URI mappings built above.
			importLinks();
			externalLinkImporter.importExternalLinks();
			
			// Runs last, so a type counts as used if any artifact in the repository has it, not
			// only artifacts from this package.
			reportUnusedSpecObjTypes();
			
		} catch(OutOfMemoryError e) {
			// perf.endTiming returns the throwable it was given, and it is rethrown unchanged
			// after the timing has been logged.
			throw perf.endTiming(logger, e, "importResources failed");
		} catch(ReqIfFailedException e) {
			throw perf.endTiming(logger, e, "importResources failed");
		} catch(RuntimeException e) {
			throw perf.endTiming(logger, e, "importResources failed");
		} 
		perf.endTiming();
	}

    /**
     * Sends one repository query per spec object type in the package, so the cost grows with the
     * number of types rather than the number of artifacts.
     */
    private void reportUnusedSpecObjTypes()
    {
    	/*
		 * For each specObject type we check query the artifacts ofType specObject to see whether there exist any artifacts
		 *  of this type and if not then add the info about unused artifact type into summary report.
		 */
    	Collection<SpecObjectType> specObjTypes = importData.getPackage().getSpecObjectTypes();

    	for(SpecObjectType sot : specObjTypes) {

			// The type identifier is turned into the URI it was mapped to during type import. The
			// query then looks for artifacts of that URI in the current project and configuration.
			String sotUrl = importData.getUriForID(sot.getIdentifier());
			/*
			 * Create a query with ofType = specObjectType.
			 */
			IQueryService queryService = (IQueryService)Activator.getInstance().getService(IQueryService.class);
			QueryParams queryParams = new QueryParams();
			queryParams.setPreauthorizedUser();
			queryParams.setProjectContext(importCommand.getContext().getProjectContext());
			queryParams.setConfigurationUri(importCommand.getContext().getConfiguration());

			IServiceResponse queryResponse = queryService.query(queryParams.setQuery(generateAreThereAnyUnusedArtifactTypesQuery(sotUrl)));
			QueryResults queryResults = (QueryResults)queryResponse.getAdapter(QueryResults.class);

			/*
			 * If the result set of the query is empty , it means that no artifacts are of this type.
			 * In that case, we add this info to the summary report.
			 */
			if(queryResults.getResults().isEmpty()) {
				importCommand.addInfoStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_104, 
						"Artifact Types", sot.getIdentifier(), sotUrl, null, sot.getLongName(), importCommand.specObjectTypeStatus); 
			}   		
    	}  
    }

    /**
     * Builds a SPARQL query that selects any resource whose rm:ofType is the given URI. LIMIT 1
     * makes it an existence test. For example, a type URI typeUri gives "SELECT ?resource WHERE {
     * ?resource rm:ofType <typeUri> . } LIMIT 1" after the two prefix lines.
     */
    private String generateAreThereAnyUnusedArtifactTypesQuery(String resourceURI)
    {
    	  StringBuilder sb = new StringBuilder();
    	  sb.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
          sb.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
          sb.append("SELECT ?resource\n");
          sb.append("WHERE {\n");
          sb.append("?resource rm:ofType <");
          sb.append(resourceURI);
          sb.append("> .\n"); 
          sb.append("} LIMIT 1");      
          return sb.toString();
          
    }

    
    /**
     * Walks every spec object once. It marks objects whose identifier already exists, counts those
     * that need a new URI, and, for objects with embedded object elements, collects BinaryEmbed
     * entries into binaryEmbedsToCreate keyed by data name. Embeds that carry inline content and
     * no data name become wrapped resources straight away, because the zip pass can only match
     * named entries.
     */
    private int processWrappedResourcesAndIdentifyExistingResources(HashMap<String, BinaryEmbed> binaryEmbedsToCreate) {
		
		int countToReserve = 0;
		List<String> wrappedResourceBinaryAttributes = new ArrayList<String>();
		Collection<SpecObject> allSpecObjects = importData.getPackage().getSpecObjects();
		PerfLog perf = PerfLog.getInstanceForLogger(logger, "processWrappedResourcesAndIdentifyExistingResources");
        perf.log("%d specObjects", allSpecObjects.size());
        // The profilers only feed the perf log printed at the end. They do not change what is
        // imported.
        PerfLog.SimpleProfiling profiling = new PerfLog.SimpleProfiling(logger);
        PerfLog.ProfileCount prfPrimTxt = profiling.addProfiler("primaryText",20000);
        PerfLog.ProfileCount prfInnerLoop = profiling.addProfiler("inner-loop");
        PerfLog.ProfileCount prfGetBinaryEmbeds = profiling.addProfiler("GetBinaryEmbeds");
        
        int index = -1;
        int ruleBreak = 0;
        int ruleStands = 0;
        for (SpecObject specOb : allSpecObjects) {
            index++;
           // Progress is logged for the first five spec objects and then every 10,000th: indexes 0
           // to 4, 10000, 20000 and so on.
           if( perf.isEnabled() && 
               ( (index<5) || (index%10000==0) )
              ) perf.log("specObject %d",index);
			// One list is reused for all spec objects, so it is cleared at the start of each one.
			// Otherwise attributes from the previous object would be matched against this one.
			wrappedResourceBinaryAttributes.clear();
			String idOfPrimaryText = null;
			boolean containsWrappedResourceEmbed = false;
			
			boolean isWrapperSpecifiedInMetadata = false;
			// When the extended metadata names a wrapped resource ID, the object is treated as a
			// wrapper without parsing any of its values.
			if(specOb.getExtendedMetadata() != null && specOb.getExtendedMetadata().getWrappedResourceID() != null) {
				containsWrappedResourceEmbed = true;
				isWrapperSpecifiedInMetadata = true;
			} else if (importData.primaryTextAttDefUri != null) {
				prfPrimTxt.start();
				for (SpecObjectValue specObjectValue : specOb.getSpecObjectValues()) {
					String typeRef = specObjectValue.getTypeRef();
					if (typeRef != null) {
						// The primary text attribute always goes on the list, even when it has no
						// object element. If another XHTML attribute turns out to hold an embed,
						// the primary text is then processed with it.
						if (isPrimaryTextAttr(specObjectValue)) {
							idOfPrimaryText = typeRef;
							wrappedResourceBinaryAttributes.add(typeRef);
							if (containsWrappedResourceEmbed == false)
								containsWrappedResourceEmbed = isWrappedResource(specObjectValue);
						} else if (specObjectValue.type == ReqIfDataType.XHTML) 
						{
							if(isWrappedResource(specObjectValue))
							{
								wrappedResourceBinaryAttributes.add(typeRef);
								containsWrappedResourceEmbed = true;
							}
						}
					}
				}
				prfPrimTxt.addHit(false);
			}
			
			/*
			 * A spec object without wrapped-resource embeds only needs a URI reserved,
			 * unless it already exists.
			 */
			if(!containsWrappedResourceEmbed) {
				String identifier = specOb.getIdentifier();
				// An identifier that already exists marks the spec object as existing, so
				// reserveURIs skips it and later steps update the stored artifact instead of
				// creating one.
				if (importCommand.isExistingIdentifier(identifier)) {
					specOb.setExistingResource(true);
				} else
					countToReserve += 1;
				// Objects without embeds are finished here. Only spec objects with embedded
				// content go on to the binary handling below.
				continue;
			}
			
			// A wrapper named only in metadata reaches this point with an empty list, because the
			// value scan was skipped. The package's wrapped resource entry then supplies the name
			// of the attribute that holds the binary.
			if(wrappedResourceBinaryAttributes.isEmpty() && specOb.getExtendedMetadata() != null) {
				String wrappedResourceId = specOb.getExtendedMetadata().getWrappedResourceID();
				if (wrappedResourceId != null) {
					WrappedResource wrappedResource = importData.getPackage().getWrappedResource(wrappedResourceId);                				
					if (wrappedResource != null) {
						wrappedResourceBinaryAttributes.add(wrappedResource.getWrappedResourceBinaryAttribute());
					}
				}
			}
			

			// The same existing-or-reserve decision as above. Each spec object therefore adds at
			// most one to the count, whichever branch it takes.
			String identifier = specOb.getIdentifier();
			if (importCommand.isExistingIdentifier(identifier)) {
				specOb.setExistingResource(true);
			} else {
				countToReserve += 1;
			}
			
			if (wrappedResourceBinaryAttributes.isEmpty() == false) {
				// The content type defaults to application/octet-stream unless the package's
				// wrapped resource entry for this object gives one. Embeds without their own type
				// inherit it.
				String contentType = HttpContentTypes.ApplicationOctet.getMimeType();
				if(specOb.getExtendedMetadata() != null) {
					String wrappedResourceId = specOb.getExtendedMetadata().getWrappedResourceID();
					if (wrappedResourceId != null) {
						WrappedResource wrappedResource = importData.getPackage().getWrappedResource(wrappedResourceId);                				
						if (wrappedResource != null) {
							contentType = wrappedResource.getWrappedResourceContentType();
						}
						
					}					
				}
				prfInnerLoop.start();
				// An explicit iterator is used because a value holding only a single binary object
				// can be removed from the spec object while the loop runs.
				Iterator<SpecObjectValue> iterator = specOb.getSpecObjectValues().iterator();
				while (iterator.hasNext()) {
					SpecObjectValue specObjectValue = iterator.next();
					// Each value is matched against the collected attribute names. The first match
					// is processed and the loop breaks, so a value is handled at most once.
					for (String wrappedResourceBinaryAttribute : wrappedResourceBinaryAttributes) {
						if (wrappedResourceBinaryAttribute.equals(specObjectValue.getTypeRef())) {				
							try {
								String content = specObjectValue.getValue();
								// handle multiple loose-elements
								boolean isPrimaryTextAttribute = true;
								// Decides whether the value counts as primary text. If a primary
								// text id was found, the type ref must equal it. If not, values of
								// a metadata wrapper count as primary and all others do not. For
								// example, with idOfPrimaryText P, a value with type ref X is
								// non-primary and nonPrimaryTextAtt becomes X.
								if(idOfPrimaryText != null) {
									isPrimaryTextAttribute = idOfPrimaryText.equals(specObjectValue.getTypeRef());
								} else if (isWrapperSpecifiedInMetadata == false) {
									isPrimaryTextAttribute = false;
								}

								String nonPrimaryTextAtt =  null;
								
								if(isPrimaryTextAttribute == false) {
									nonPrimaryTextAtt = specObjectValue.getTypeRef();
								}
								
								// A value already known to hold no object element ends the match
								// loop at once, so it produces no embeds.
								if (specObjectValue.isWrappedResource() == SpecObjectValue.TriStateBoolean.FALSE) {
									break;
								}
								prfGetBinaryEmbeds.start();
								// The isPrimaryTextAttribute flag becomes the starting value of
								// each embed's single-binary flag. The parse can lower that flag,
								// or raise it for one object without a data attribute.
								List<BinaryEmbed> binaryEmbedsFromXHTMLBlock = getBinaryEmbedsFromXHTMLBlock(content, isPrimaryTextAttribute, nonPrimaryTextAtt, specOb, specObjectValue);
								prfGetBinaryEmbeds.addHit(binaryEmbedsFromXHTMLBlock.isEmpty());
								for (BinaryEmbed binaryEmbed : binaryEmbedsFromXHTMLBlock) {

									// shouldCreateOnlySingleBinaryObject attribute indicates
									// if single data should be created or not.
									if(binaryEmbed.shouldCreateOnlySingleBinaryObject())
									{
										// A value that is nothing but one binary object is removed
										// from the spec object when the wrapper came from
										// metadata, or when no package wrapped resource claims the
										// embed's data name. A claimed data name keeps the value
										// in place.
										boolean shouldRemove = isWrapperSpecifiedInMetadata;
										if(shouldRemove == false) {
											boolean anotherArtifactClaimsThisAsWrappedResource = importData.getPackage().getWrappedResource(binaryEmbed.getDataName()) !=  null;
											if (anotherArtifactClaimsThisAsWrappedResource == false) {
												shouldRemove = true;
											}
										}
										if (shouldRemove && iterator != null) {
											// removing specObjectValue, which wasn't containing any images, which shall be binary object
											iterator.remove();
										}
									}
									
									// Inline content with no data name is decoded and stored at
									// once under this spec object's identifier.
									// UnauthorizedException aborts the whole import, while other
									// repository errors are logged and the scan goes on.
									if(binaryEmbed.getDataName() == null && binaryEmbed.getContent() != null) {
										try {
											// attach the images to the main specObject's resource
											createWrappedResource(specOb, identifier, contentType, binaryEmbed, null);
										} catch (UnauthorizedException ue) {
											throw ue;
										} catch (RRSException e) {
											logger.error(e.getMessage(),e);
										}
									} else {
	
										// If the package also declares a wrapped resource under
										// this data name, the embed is no longer treated as a
										// single binary. The zip pass then creates a standalone
										// wrapped resource for it rather than turning this spec
										// object into the wrapper.
										if(isWrapperSpecifiedInMetadata == false) {
											boolean anotherArtifactClaimsThisAsWrappedResource = importData.getPackage().getWrappedResource(binaryEmbed.getDataName()) !=  null;
											if (anotherArtifactClaimsThisAsWrappedResource ) {
												binaryEmbed.setTextContainsOnlySingleBinaryObject(false);
											}
										}
										boolean ignore = false;

										// Pre-emptively ignoring wrapped-resource images when more than one containing spec-object is referencing it.                            	
										BinaryEmbed existingEmbed = binaryEmbedsToCreate.get(specOb.getIdentifier());
										if(existingEmbed != null && existingEmbed.shouldCreateOnlySingleBinaryObject()) {
											ignore = true;
										}									
										if(!ignore) {
			
			
											// An embed with a null or empty type takes the content
											// type chosen above. The zip pass and
											// createWrappedResource read the type from the embed.
											if (binaryEmbed.getType() == null || binaryEmbed.getType().length() == 0)
												binaryEmbed.setType(contentType);
											// The zip pass finds the spec object through this
											// reference when the matching zip entry arrives.
											binaryEmbed.setOriginatingSpecObjectRef(specOb.getIdentifier());

											// bound resources keep the first embed registered under their data name
											if (specOb.getExtendedMetadata() != null
													&& specOb.getExtendedMetadata().getCoreSpecObjectRef() != null)
											{
												// For bound copies the first embed stored under a
												// data name wins. In all other cases a later embed
												// with the same data name replaces the earlier one.
												if (!binaryEmbedsToCreate.containsKey(binaryEmbed.getDataName()))
													binaryEmbedsToCreate.put(binaryEmbed.getDataName(), binaryEmbed);
											}
											else
												binaryEmbedsToCreate.put(binaryEmbed.getDataName(), binaryEmbed);
										}
									}
								}
							} catch (Exception e) {
								// A failure on one value is logged and the scan moves on.
								// binaryEmbedsToCreate keeps whatever was registered before the
								// failure.
								logger.error(e.getMessage(),e);
							}
							break;
						}
					}
				}
				prfInnerLoop.addHit();
			}
		}
        // The profile summary and the final counts are logged only when perf logging is on. The
        // returned count does not depend on it.
        if( perf.isEnabled() ) {
        	perf.log( profiling.toString() );
        	perf.endTiming("done, countToReserve=%d ruleBreak=%d, ruleStands=%d", countToReserve, ruleBreak, ruleStands );
        }
        
		return countToReserve;
	}


	/**
	 * Process all external zipped attachments of the package that were referenced by an xhtml
	 * object element with the data attribute set to the zipped filename. If the content type of
	 * the package is not "application/zip", this is a no-op. Zip entries that are not expected
	 * and expected attachments that are missing from the zip are logged.
	 * @param binaryEmbedsToCreate expected attachments, keyed by their zipped filename
	 * @param countToReserve current number of URIs to reserve
	 * @return the updated number of URIs to reserve
	 */
	private int processExternalAttachmentsFromZip(HashMap<String, BinaryEmbed> binaryEmbedsToCreate, int countToReserve) {
		// With nothing expected or no package mapping, no storage request is made and the count is
		// returned unchanged.
		if (binaryEmbedsToCreate.isEmpty() || packageResourceMapping == null) {
			return countToReserve;
		}
		StorageParams params = importCommand.getContext().getStorageParams();
		PerfLog perf = PerfLog.getInstanceForLogger(logger, "processExternalAttachmentsFromZip");
		// The package is fetched again from storage. Only a response whose content type is
		// application/zip is unpacked. Any other type skips straight to the end and leaves the
		// count as it was.
		IServiceResponse response = importCommand.storage.retrieveResource(params.setURI(packageResourceMapping));
		if (perf.isEnabled()) 
			perf.log("GET %s -> %s", packageResourceMapping.getRRSFrontingResourceUrl(), response.getContentType());
		if (HttpContentTypes.ApplicationZip.matches(response.getContentType())) {
			PerfLog.SimpleProfiling profiler = new PerfLog.SimpleProfiling(logger);
			PerfLog.ProfileCount prfUpdateWrapped = profiler.addProfiler("updateWrapped");
			PerfLog.ProfileCount prfCreateWrapped = profiler.addProfiler("createWrapped");
			PerfLog.ProfileCount prfCreateWrappedStandAlone = profiler.addProfiler("createWrappedStandAlone");
			PerfLog.ProfileCount prfUpdateWrapperArtifactIdMap = profiler.addProfiler("updateWrapperArtifactIdMap");
			InputStream responseStream = (InputStream) response.getAdapter(InputStream.class);
			// Entries are read one after another. An entry's bytes are unpacked only when a
			// matching embed exists, so unexpected entries are passed over without being read.
			ReqIfZipUtil.UnzipReqIfAttachments unzipper = new ReqIfZipUtil.UnzipReqIfAttachments(responseStream);
			try {
				List<String> zipOrphans = new ArrayList<String>();
				// Starts as every expected name and loses each one that is matched. What remains
				// after the loop are the attachments missing from the zip.
				Set<String> notFound = new HashSet<String>(binaryEmbedsToCreate.keySet());
				int count = 0;
			    ZipEntry entry;
				while ((entry = unzipper.findNext()) != null) {
			    	String name = entry.getName();
					// Entries are matched on their last path segment. For example,
					// "attachments/img1.png" matches an embed whose data name is "img1.png", so
					// the directory layout inside the zip does not matter.
					int lastIndexOf = name.lastIndexOf('/');
					if (lastIndexOf != -1) {
						name = name.substring(lastIndexOf+1);
					}
					// Logs every 100th entry, with its full name and size, when perf logging is
					// on.
					if (++count % 100 == 0 && perf.isEnabled())
						perf.log("zip[%d] %s %d bytes", count, entry.getName(), entry.getSize());
			    	BinaryEmbed binaryEmbed = binaryEmbedsToCreate.get(name);
			    	if (binaryEmbed == null) {
			    		zipOrphans.add(name);
			    	}
			    	else {
			    		SpecObject originatingSpecObject = importData.getPackage().getSpecObjectByIdentifier(binaryEmbed.getOriginatingSpecObjectRef());
			    		// An embed whose originating spec object is missing is skipped before it
			    		// is removed from notFound, so it is also listed in the missing-attachment
			    		// error at the end.
			    		if (originatingSpecObject == null) {
							perf.logWarn(logger, "Skipping external zipped attachment %s as no ID=%s specObject found",
							        name, binaryEmbed.getOriginatingSpecObjectRef());
			    			continue;
			    		}
			    		String wrapperID = null;
			    		notFound.remove(name);
						// For a single-binary embed the originating spec object itself becomes the
						// wrapper. It is updated if it already exists in the repository and
						// created otherwise.
						if (binaryEmbed.shouldCreateOnlySingleBinaryObject()) {
							if (originatingSpecObject != null) {
								// The attachment name is kept on the spec object.
								// createWrappedResource uses it to find the migration asset
								// folder, and ensureRequiredArtifactModelAttributes uses it for
								// default titles.
								originatingSpecObject.setOriginatingAttachmentName(binaryEmbed.getData());
								try {
									if (originatingSpecObject.isExistingResource()) {
										prfUpdateWrapped.start();
										updateWrappedResource(originatingSpecObject, 
									            originatingSpecObject.getIdentifier(),
												binaryEmbed.getType(),
												binaryEmbed,
												unzipper.unzipCurrentEntry(),
												null,
												null);
										prfUpdateWrapped.addHit();
									} else {
										prfCreateWrapped.start();
										createWrappedResource(originatingSpecObject, originatingSpecObject.getIdentifier(),
												binaryEmbed.getType(),
												binaryEmbed,
												unzipper.unzipCurrentEntry());	
										prfCreateWrapped.addHit();
									}
								} 
								catch (UnauthorizedException e) {
									throw e;
								}
								catch(RRSException e){
									logger.error(e.getMessage(), e);
								}
								catch(Exception e){
									logger.error(e.getMessage(), e);
								}
								
								// Update the attachmentsToSpecObIdMap even if an exception was caught.
								wrapperID = originatingSpecObject.getIdentifier();
								attachmentsToSpecObIdMap.put(name, wrapperID);	
							}							
						} else {
				    // Otherwise the attachment becomes a standalone wrapped resource
							if (!originatingSpecObject.isExistingResource()) {
								prfCreateWrappedStandAlone.start();
								countToReserve = createWrappedResourceForStandaloneAttachment(countToReserve, name,binaryEmbed, originatingSpecObject,
										unzipper.unzipCurrentEntry()  );
								prfCreateWrappedStandAlone.addHit();
							} else {
								// for resources already in RM, update the wrapped resource named by the object's data
								// name if it can be found; otherwise create a standalone one.
								boolean updated = false;
								String existingWrappedResourceId = null;
								// For an object that already exists, the data name is taken as the
								// id of an existing wrapped binary. Its URI comes from the id
								// mapping, or failing that from the identifier lookup, and is then
								// turned into the wrapper URI and the wrapper's alternate id.
								if (binaryEmbed.getDataName() != null && binaryEmbed.getDataName().length() > 0) {
									existingWrappedResourceId = binaryEmbed.getDataName();
								}
								byte[] unzipped = null;
								if (existingWrappedResourceId != null) {
									String existingWrappedResourceUri = (String) importData.getIdToURIMapping().get(existingWrappedResourceId);
									if (existingWrappedResourceUri == null) {
										// fall back to looking up the URL for the identifier
										existingWrappedResourceUri = importCommand.getUrlForIdentifier(existingWrappedResourceId);
									}
									if (existingWrappedResourceUri != null) {
										String wrapperURIFromBinaryURI = WrapperResourceUtil.getWrapperURIFromBinaryURI(importCommand.getContext(),
												existingWrappedResourceUri);
										if (wrapperURIFromBinaryURI != null) {
											wrapperID = getIDForUri(wrapperURIFromBinaryURI);
											if (wrapperID != null) {
												try {
													prfUpdateWrapped.start();
													// The unpacked bytes are kept so the fallback below
													// can reuse them instead of reading the entry a
													// second time.
													unzipped = unzipper.unzipCurrentEntry();
													updateWrappedResource(null, 
															wrapperID,
															binaryEmbed.getType(),
														binaryEmbed,
														unzipped,
														existingWrappedResourceUri, 
														wrapperURIFromBinaryURI);
													// A failed update is logged but still counts as
													// updated. No standalone copy is made, and the
													// attachment stays mapped to the existing wrapper.
													prfUpdateWrapped.addHit(true);
												} catch(Exception e){
													logger.error(e.getMessage(), e);
												}			
												attachmentsToSpecObIdMap.put(name, wrapperID);
												updated = true;
											}
										}
									}
								}
								// If no existing wrapper could be resolved, a new derived spec
								// object and standalone wrapped resource are created, just as for
								// a new originating object.
								if (!updated) {
									prfCreateWrappedStandAlone.start();
									countToReserve = createWrappedResourceForStandaloneAttachment(countToReserve, name, binaryEmbed, originatingSpecObject,
											unzipped != null ? unzipped : unzipper.unzipCurrentEntry());
									prfCreateWrappedStandAlone.addHit(true);
								}
							}
						}
						// Whenever a wrapper id is known, the identifier stored on that wrapper is
						// recorded, so the model fixer can rewrite references to it.
						if (wrapperID != null) {
							prfUpdateWrapperArtifactIdMap.start();
							String wrapperResourceUri = importData.getUriForID(wrapperID);
							updateWrapperArtifactIdMap(wrapperID, wrapperResourceUri);
							prfUpdateWrapperArtifactIdMap.addHit();
						}
			    	}
			    }
				// Zip entries no embed expects are logged at info level if nothing is missing, and
				// at error level otherwise. Missing attachments are always errors. For example,
				// with 3 expected names and entries a, b and x (x unexpected), the log reads
				// "These 1 zip entries ... amongst 3 ... (2 were found)" followed by "1 of 3
				// expected ... not found".
				if (!zipOrphans.isEmpty() || !notFound.isEmpty()) {
				    StringBuilder sb = new StringBuilder();
					if (!zipOrphans.isEmpty()) {
				        sb.append(String.format("These %d zip entries (external zipped attachments) were not expected amongst %d binaryEmbedsToCreate (%d were found)", 
				                zipOrphans.size(), binaryEmbedsToCreate.size(), binaryEmbedsToCreate.size() - notFound.size()));
				        for (String zipName : zipOrphans) {
					        sb.append("; ").append(zipName);
				        }
					    if (notFound.isEmpty()) {
					        perf.log(sb.toString());
					    }
					    else {
	                        perf.logError(logger, sb.toString());
					    }
				        sb.setLength(0);
					}
					if (!notFound.isEmpty()) {
						sb.append(String.format("%d of %d expected binaryEmbedsToCreate were not found in the zip: ", 
				                notFound.size(), binaryEmbedsToCreate.size()));
					    for (String name : notFound) {
					        sb.append("; ").append(name);
					    }
					    perf.logError(logger, sb.toString());
					}
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			} finally {
				// The unzipper is closed on every path, including after an IOException or a
				// rethrown UnauthorizedException.
				unzipper.close();
				if (perf.isEnabled()) {
					perf.log(profiler.toString());
					perf.log(unzipper.toString());
					perf.endTiming();
				}
			}			
		}
		perf.endTiming();
		return countToReserve;
	}


	/**
	 * Reserve new URIs (if any are needed) and set up bidirectional mappings
	 */
	private void reserveURIs(int countToReserve) {
		// Asks for exactly as many URIs as the scan counted. The mappings are created in spec
		// object iteration order, matching the order the count was built in.
		IReserveURIService reserveUriService = (IReserveURIService) Activator.getInstance()
				.getService(IReserveURIService.class);
		List<String> reserveURIs = reserveUriService.reserveURIs(countToReserve, RRCConstants.Service.Resources.getFrontingUrl());
		
		ReqIfPackage pkg = importData.getPackage(); 
		Collection<SpecObject> specObjects = pkg.getSpecObjects();
		int specObjectsSize = specObjects.size();
		// A count mismatch is only logged, comparing the number of URIs received with the total
		// number of spec objects. The assignment loop below runs anyway.
		if(reserveURIs.size()!=countToReserve) {
			logger.error(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__8, String.valueOf(reserveURIs.size()), String.valueOf(specObjectsSize)));
		}
		// Walks the reserved list in order. Each new spec object either takes the next reserved
		// URI or reuses a URI recorded when its wrapped resource was created.
		int reserveIndex=0;
		for(SpecObject specObject : specObjects) {
			// Existing resources already have URIs, so they neither take nor skip a reserved
			// entry.
			if(!specObject.isExistingResource()) {
				String specObjectID = specObject.getIdentifier();
				// A metadata wrapper that no specification references reuses the base URI stored
				// by createWrappedResource. Every other reservable object takes the next reserved
				// URI. For example, new A, existing B and unreferenced wrapper C end up as
				// reserved[0], untouched and C's bound URI.
				if(specObject.isShouldReserveUri()) {

					boolean useOriginalUri = false;
					if (specObject.getExtendedMetadata() != null 
							&& specObject.getExtendedMetadata().getWrappedResourceID() != null 
							&& pkg.findFirstSpecReferencingSpecObject(specObjectID) == null) {
						useOriginalUri = true;
					}
					if (!useOriginalUri) {
						importCommand.updateMappingsForNewResource(specObjectID, reserveURIs.get(reserveIndex),null);						
						reserveIndex++;
					} else {
						// reuse the original URI
						String uri = importData.boundWrappedResourceIdToURIMapping.get(specObjectID);
						importCommand.updateMappingsForNewResource(specObjectID, uri,null);
					}
				}
				else {
					String uri = importData.boundWrappedResourceIdToURIMapping.get(specObjectID);
					if(uri!=null) { // existing resource which has been bound
						importCommand.updateMappingsForNewResource(specObjectID,uri,null);
					}
					else {
						importCommand.updateMappingsForNewResource(specObjectID, reserveURIs.get(reserveIndex),null);						
						reserveIndex++;
					}
				}
			}
		}
	}

	/**
	 * Import is done at the package level; if there is not an existing ReqIF Definition found,
	 * create a new one for this operation.
	 */
	private void createReqIFDefinition() {
		// Reads the descriptor stored for the uploaded package. If it names a definition that
		// still exists in the project, that definition's URI is used and nothing new is built.
		// Otherwise a new definition is assembled on importData, titled from the package title
		// where there is one.
		String packageTitle = null;
		String definitionTitle = null;

		ReqIFPackageDescriptor descriptor = null;
		try {
			if (importData.getConfig().getReqifPackageURI() != null) {
				importData.getConfig().setReqifPackageUriToStorageValue();
				StorageParams params1 = importCommand.getContext().getStorageParams();
				Model packageDescriptorModel = (Model)((IStorageService) Activator.getInstance().getService(IStorageService.class)).retrieveResource(
						params1.setURI(importData.getConfig().getReqifPackageURI())).getAdapter(Model.class);
				descriptor = ReqIFPackageDescriptor.initializeFromModel(packageDescriptorModel);
				if (descriptor != null) {
					packageTitle = descriptor.getPackageTitle();
					if (packageTitle != null) {
						// Only the last extension is removed: "reqs.reqif" becomes "reqs" and
						// "a.b.reqif" becomes "a.b".
						int indexOf = packageTitle.lastIndexOf('.');
						if (indexOf != -1) {
							packageTitle = packageTitle.substring(0,indexOf);
						}
					}
				}
			}

		} catch (Exception e) {			
			// Any failure leaves the descriptor null, so a new definition with a generic title is
			// created below.
			logger.error(e.getMessage(), e);
		}

		if (descriptor != null) {
			if (descriptor.getReqIFDefinitionID() != null) {
				// check if it exists
				String reqIfDefinitionUri = ReqIfPackageUploadPostRequest.findReqIfDefinitionById(descriptor.getReqIFDefinitionID(), 
						importCommand.getContext().getProjectContext(),importCommand.getContext().getConfiguration(),null);
				if (reqIfDefinitionUri!=null) {
					// The URI stored here comes from the descriptor, not from the lookup.
					// importData.getDefinition() is not set on this path, and later steps check it
					// for null before adding content configurations.
					importData.setGeneratedReqifDefinitionUri(descriptor.getReqIFDefinitionUri());
					return;
				} 
			} 
		}

		boolean isMigration = importData.getConfig().isMigrationConfiguration();
		// The title comes from the package title when it is non-empty, then from the migration
		// message, then from the default message. Each of these carries the current date.
		if (packageTitle != null && packageTitle.length() > 0) {
			definitionTitle = NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__11,packageTitle,
					new Date(System.currentTimeMillis()));
		} else if (isMigration) {
			definitionTitle = NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__12a, new Date(System.currentTimeMillis()));
		} else {
			definitionTitle = NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__12, new Date(System.currentTimeMillis()));
		}
		// The new definition keeps the descriptor's definition ID when one exists, so a later
		// search by that ID can find it.
		importData.setDefinition(new ReqIFDefinition());
		if (descriptor != null && descriptor.getReqIFDefinitionID() != null) {
			importData.getDefinition().setIdentifier(descriptor.getReqIFDefinitionID());
		}
		// The defaults cover related artifacts up to depth 2, preserved ReqIF identifiers, and the
		// inclusion of folders, links and tags. importLinks turns links off again when the package
		// has no relations.
		importData.getDefinition().setDepthOfRelatedArtifactsToInclude(2);
		if (isMigration) {
			importData.getDefinition().setDescription(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__12a, new Date(System.currentTimeMillis())));
		} else {
			importData.getDefinition().setDescription(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__12, new Date(System.currentTimeMillis())));
		}
		importData.getDefinition().setTitle(definitionTitle);
		importData.getDefinition().setPreserveReqIFIdentifiers(true);
		importData.getDefinition().setIsMigration(isMigration);
		importData.getDefinition().setIncludeFolders(true);
		importData.getDefinition().setIncludeLinks(true);				
		importData.getDefinition().setIncludeTags(true);
		
		if(importData.isDOORS()) {
			importData.getDefinition().setIncludeWrapperResources(false);
		}
		
	}

	
	/**
	 * Is the given SpecObjectValue a primary text attribute?
	 * @param sov
	 * @return true if it is primary text attribute (nativeText) otherwise false
	 */
	private boolean isPrimaryTextAttr(SpecObjectValue sov) {
		// The answer is cached on the value as a tri-state flag. Only the unknown state compares
		// the URI mapped for the value's type ref with the primary text definition URI, which must
		// be set by then, and stores the result for later calls.
		switch(sov.isPrimaryTextAttr()) {
		case TRUE:
			return true;
		case FALSE:
			return false;
		default:
			String tref = sov.getTypeRef();
			boolean isPrimaryTextAttr = (tref != null && importData.primaryTextAttDefUri.equals(importData.getUriForID(tref)));
			sov.setIsPrimaryTextAttr(isPrimaryTextAttr);
			return isPrimaryTextAttr;
		}
	}
		
	/**
	 * @param sov
	 * @return true if this SpecObjectValue represents a wrapped resource object, otherwise, false.
	 */
	private boolean isWrappedResource(SpecObjectValue sov) {
		// Same caching scheme: the first call parses the value's XHTML and stores whether it held
		// an object element, and later calls read the stored flag.
		switch(sov.isWrappedResource()) {
		case TRUE:
			return true;
		case FALSE:
			return false;		
		default:
			boolean isWrappedResource = isWrappedResource(sov.getValue());
			sov.setIsWrappedResource(isWrappedResource);
			return isWrappedResource;
		}
	}
	
	
	/**
	 * Parses the whole block with DOM and reports true when at least one object element appears at
	 * any depth. Text that cannot be parsed gives false.
	 */
	private boolean isWrappedResource(String xhtmlblock) {
		
		// TODO: this is too heavy-handed. We should use a sax parser
		// and leave as soon as we find any object tags. This will spare us
		// from parsing a large document via DOM.
		Document parse = getXmlDocument(xhtmlblock,null,null);
		
		if (parse != null) {
			NodeList objectTags = XPathParser.findNodes("//object", parse);
			if (objectTags.getLength() > 0)
				return true;
		}		
		return false;
	}

	/**
	 * Returns null instead of throwing when the text is not well-formed XML. A warning is logged
	 * only when a spec object is passed, so the probe from isWrappedResource fails silently.
	 */
	private Document getXmlDocument(String xhtmlblock, SpecObject specOb,
			SpecObjectValue specObjectValue) {
		Document parse = null;
		try {
			parse = XMLUtil.parse(new StringReader(xhtmlblock), false);
		} catch (Exception e) {			
			String id = "";
			String valRef = "";
			if ( specOb != null && specObjectValue != null )	{
				id = specOb.getIdentifier();
				valRef = specObjectValue.getTypeRef();
			}			
			if (specOb != null) logger.warn(NLS.bind("Could not process XHTMLblock in SpecObject {0} for attribute {1}", 
					id, valRef));
		}
		return parse;
	}
	
	/**
	 * @param xhtmlblock - This string is the xhtml string representation of 
	 * the SpecObjectValue's Value string which may represent plain text,
	 * xhtml markup text, or wrapped resource objects and attachments
	 *  
	 * @return a list of BinaryEmbed objects found in the xhtml block 
	 */
	private List<BinaryEmbed> getBinaryEmbedsFromXHTMLBlock(String xhtmlblock, 
			boolean shouldMarkAsSingleWrappedResource, String nonPrimarTextAttributeRef, SpecObject specOb, SpecObjectValue specObjectValue ) {
		
		// The single-binary flag starts from the caller's decision and is lowered by surrounding
		// text or a second object. It is raised again only when there is exactly one object
		// without a data attribute.
		boolean textContainsOnlySingleBinaryObject = shouldMarkAsSingleWrappedResource; 

		ArrayList<BinaryEmbed> binaryEmbeds = new ArrayList<BinaryEmbed>();
		Document parse = getXmlDocument(xhtmlblock,specOb,specObjectValue);
		
		if (parse != null) {
			
			// if we have anything other than whitespace in the text (ignoring whitespace)
			// then this is *not* a single wrapped resource
			
			// only the first node is checked
			NodeList childNodes = parse.getChildNodes();
			if (childNodes.getLength() > 0) {
				// Only the text of the first child node is checked. Any non-whitespace text there
				// marks mixed content. For example, "<div>see <object data='a.png'/></div>" yields
				// "see", so the embed is not a single binary object.
				String textContent = parse.getChildNodes().item(0).getTextContent();
				if (textContent.length() > 0) {
					textContent = textContent.trim();
					if (textContent.length() > 0)
						textContainsOnlySingleBinaryObject = false; // regardless of parse constraints, this is no single binary object
				}
			}
				
			NodeList objectTags = XPathParser.findNodes("//object", parse);
							
			if (objectTags.getLength() > 0) {				
				
				// Stores on the value that it holds objects, so later isWrappedResource calls need
				// no new parse.
				if(specObjectValue.isWrappedResource() != SpecObjectValue.TriStateBoolean.TRUE)
					specObjectValue.setIsWrappedResource(true);
				
				// more than one object is never a single binary object
				
				if (objectTags.getLength() > 1) {
					textContainsOnlySingleBinaryObject = false; // clearly this is no single binary object
				} else if (objectTags.getLength() == 1) { 
					// at this point we have exactly one object
					
					NamedNodeMap attributes = objectTags.item(0).getAttributes();
					// With exactly one object, a missing data attribute (or a null attribute
					// value) forces the flag to true, because the content is inline. When a data
					// attribute is present, the flag stays as set above.
					Node node = attributes.getNamedItem("data");
					if (node != null) {
						String dataNode = node.getNodeValue();
						if (dataNode == null) {
							textContainsOnlySingleBinaryObject = true;
						}
					} else { 						
						// we have an object with no data -> single binary wrapped resource
						textContainsOnlySingleBinaryObject = true;
					}
				}
				

				// One BinaryEmbed is created per object element, in document order. data and type
				// may be null, and the content is the element's text, which holds inline base64
				// when there is no data attribute.
				for (int i = 0; i < objectTags.getLength(); i++) {
					
					String data = null;
					String type = null;
					String content = null;
					
					NamedNodeMap attributes = objectTags.item(i).getAttributes();
					Node node = attributes.getNamedItem("data");
					if (node != null) {
						data = node.getNodeValue();
					}
					node = attributes.getNamedItem("type");
					if (node != null) {
						type = node.getNodeValue();						
					}
					content = objectTags.item(i).getTextContent(); 

					BinaryEmbed binary = new BinaryEmbed(data,type,content,importData.isDOORS());
					// Every embed from the same block shares one single-binary flag and the same
					// non-primary attribute reference.
					binary.setTextContainsOnlySingleBinaryObject( textContainsOnlySingleBinaryObject );
					binary.setNonPrimaryTextAtt( nonPrimarTextAttributeRef );
					binaryEmbeds.add(binary);
				}
				
				return binaryEmbeds; // there must be at least one object section			
			}
		} 
		
		// there was no parse tree or no objects found if we get here
		return binaryEmbeds; 
	}

	/**
	 * auxiliary method used to create wrapped resources for attachment
	 * 
	 * @param resourceCount
	 * @param name
	 * @param binaryEmbed
	 * @param originatingSpecObject
	 * @param bytesToHandle
	 * @return the resource count, incremented for the new spec object
	 */
	private int createWrappedResourceForStandaloneAttachment(int resourceCount, String name, BinaryEmbed binaryEmbed, 
            SpecObject originatingSpecObject, byte[] bytesToHandle) {
		// The copy starts with the originating object's type and values. It then gets a freshly
		// generated identifier and remembers the originating identifier, which updateAssetFolders
		// uses to find it.
		SpecObject specOb = new SpecObject(originatingSpecObject);
		specOb.setOriginatingAttachmentName(binaryEmbed.getData());
		specOb.setOriginatingIdentifier(originatingSpecObject.getIdentifier());
		String originatingSpecObjectID = originatingSpecObject.getIdentifier();
		String newSpecObjectID = ReqIfImportUtilities.generateAlternateId();
		specOb.setIdentifier(newSpecObjectID);
		for (Iterator<SpecObjectValue> it = specOb.getSpecObjectValues().iterator(); it.hasNext();) {
			SpecObjectValue value = it.next();
			if (isPrimaryTextAttr(value)) {
				// Only the first primary text value is removed, so the derived artifact does not
				// repeat the originating object's main text.
				it.remove();
				break;
			}
		}
		// A failed creation is logged, but the derived object is still mapped, marked and added to
		// the package, so later steps process it without a stored wrapper.
		try {
			createWrappedResource(specOb, specOb.getIdentifier(), binaryEmbed.getType(), binaryEmbed, bytesToHandle);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		attachmentsToSpecObIdMap.put(name, specOb.getIdentifier());
		SpecObjectExtension extendedMetadata = specOb.getOrCreateExtendedMetadata();
		// Derived attachment objects are never headings, and ensureRequiredArtifactModelAttributes
		// reads the derived flag when it chooses their default title.
		extendedMetadata.setHeading(false);
		extendedMetadata.setIsDerived(true);
		importData.getPackage().addSpecObject(specOb);
		// With reservation off, reserveURIs gives this object the wrapper URI that
		// createWrappedResource recorded, and uses a reserved URI only if none was recorded.
		specOb.setShouldReserveUri(false);
		resourceCount++;
		// When the attachment came from a non-primary attribute, that attribute's primary URI is
		// added to the originating object's simplified attributes. The list is created on first
		// use.
		if (binaryEmbed.getNonPrimaryTextAtt() != null && binaryEmbed.getNonPrimaryTextAtt().length() > 0) {
			MappingValue mappedValueForID = importCommand.getMappedValueForIdentifier(originatingSpecObjectID);
			List<String> simplifiedAttributes = mappedValueForID.getSimplifiedAttributes();
			if (simplifiedAttributes == null) {
				simplifiedAttributes = new ArrayList<String>();
				mappedValueForID.setSimplifiedAttributes(simplifiedAttributes);
			}
			if (!simplifiedAttributes.contains(binaryEmbed.getNonPrimaryTextAtt())) {
				String primaryUriForID = importData.getIdMappingForImport().getPrimaryUriForID(binaryEmbed.getNonPrimaryTextAtt());
				if (primaryUriForID != null) {
					simplifiedAttributes.add(primaryUriForID);
				}
			}
		}
		return resourceCount;
	}

	/**
	 * create a wrapped resource that will then be bound / associated to an REQIF artifact
	 * 
	 * @param specOb
	 * @param identifier
	 * @param type
	 * @param binaryEmbed
	 * @param bytesToHandle
	 * @throws UnsupportedEncodingException
	 * @throws Exception
	 * @throws IOException
	 */
	private void createWrappedResource(SpecObject specOb, String identifier, String type, BinaryEmbed binaryEmbed, byte[] bytesToHandle)
			throws UnsupportedEncodingException, Exception, IOException {
		
		// A ".ole" payload is wrapped in the RTF header and footer. The embed's flag stops a
		// second wrap if the same embed passes through again.
		bytesToHandle = updateContentForOLEWrappedResource(binaryEmbed, bytesToHandle);

		String content = binaryEmbed.getContent();
		// Inline base64 content is used only when no bytes were passed in. Line breaks are removed
		// before decoding.
		if (content != null && content.length() > 0 && (bytesToHandle == null || bytesToHandle.length == 0)) {
			content = content.replace("\n", "");
			bytesToHandle = Base64.decode(content.getBytes("UTF-8"));
		}
		// The embed's own type wins over the caller's. Null, OLE, RTF and image types record the
		// original type on the mapping value. Non-image types, null included, become RTF, and the
		// listed image types map to their HttpContentTypes values. For example,
		// "application/oleobject" becomes RTF, while "image/tiff" is kept as it is.
		String contentType = binaryEmbed.getType();
		if (contentType == null || contentType.length() == 0) {
			contentType = type;
		}
		if (contentType == null || contentType.contains("application/oleobject") || contentType.contains("text/rtf")
				|| contentType.contains("image/")) {
			MappingValue mappedValueForID = importCommand.getMappedValueForIdentifier(identifier);
			if (mappedValueForID != null) {
				mappedValueForID.setOriginalContentType(contentType);
			}
			if (contentType == null || !contentType.contains("image")) {
				contentType = HttpContentTypes.TextRTF.getMimeType();
			} else {
				switch (contentType) {
				case "image/jpeg":
					contentType = HttpContentTypes.JPEG.getMimeType();
					break;
				case "image/bmp":
					contentType = HttpContentTypes.BMP.getMimeType();
					break;
				case "image/pict":
					contentType = HttpContentTypes.PICT.getMimeType();
					break;
				case "image/gif":
					contentType = HttpContentTypes.GIF.getMimeType();
					break;
				case "image/x-emf":
					contentType = HttpContentTypes.EMF.getMimeType();
					break;
				case "image/png":
					contentType = HttpContentTypes.PNG.getMimeType();
					break;
				case "image/x-icon":
					contentType = HttpContentTypes.ICO.getMimeType();
					break;
				}
			}
		}

		String typeref = null;
		String typeUrl = null;
		// The wrapper artifact type is the URI mapped for the spec object's ReqIF type ref. A null
		// URI leaves the type unset in the create request.
		typeref = specOb.getTypeRef();
		typeUrl = importData.getUriForID(typeref);

		try {
			String title = importData.getPackage().getSpecObjectTitle(specOb);

			if (title != null) {
				// Strips markup from the title, for example "<b>Fig</b> 1" becomes "Fig 1". The
				// escaped "<" in the pattern matches a literal "<".
				title = title.replaceAll("\\" + "<[^>]*>", "");
			}
			String postUri = null;
			IServiceResponse internallyPostReturnResponse = internallyPostBinaryWrappedReturnResponse(bytesToHandle, importData.getProjectUri(), contentType,
					RRCConstants.Service.WrappedResources, importCommand.getContext(), typeUrl, title);

			postUri = internallyPostReturnResponse.getURI();
			String baseUri = RequestUtils.getBaseUri(postUri, false);

			// reserveURIs and createArtifactInModule read this base URI back by identifier. The
			// first maps the spec object to it, and the second binds module artifacts to it.
			importData.boundWrappedResourceIdToURIMapping.put(identifier, baseUri);
			// Records the identifier stored on the new wrapper, so references in artifact text can
			// be rewritten through the wrapper-id correlator.
			updateWrapperArtifactIdMap(identifier, baseUri);
			// if we're importing an artifact via a migration zip, then existing folders can be used
			// if there is a user defined folder for the wrapped resource then re-map it here
			if (importData.getConfig().isMigrationConfiguration()) {
				try {
					// In migration imports, the package can name an asset folder for the
					// attachment. Its mapped URI becomes the spec object's parent folder. Failures
					// are only logged.
					Optional<String> assetFolderIdentifier = importData.getPackage()
							.getAssetFolderForWrappedResource(specOb.getOriginatingAttachmentName(),
									RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().toString());
					if (assetFolderIdentifier.isPresent()) {
						String parentFolderUri = (String) importData.getIdToURIMapping().get(assetFolderIdentifier.get());
						specOb.setParentFolderUri(parentFolderUri);
					}
				} catch (Exception e) {
					logger.warn(NLS.bind("Failed to find parent folder URI for wrapped resource", e.getMessage()));
				}
			}
			// add the new wrapped resource additional folders from import configuration
			addToFolder(specOb.getIdentifier(), baseUri);
			// The create response holds the wrapper's RDF, and the URL of the binary content
			// inside the wrapper is read from it.
			String wrappedResURL = WrapperResourceUtil.getWrappedResourceURIFromModel(baseUri,
					(Model) internallyPostReturnResponse.getAdapter(Model.class));

			if (wrappedResURL != null) {
				// migration imports need the wrapped resource URL to carry a query part
				if (importData.getConfig().isMigrationConfiguration()) {
					wrappedResURL = checkUrlForQuery(wrappedResURL);
				}
				// Kept per identifier, so fixupArtifact can point embedded object references at
				// the binary URL.
				boundWrappedResourceIdToBinaryWrappedURIMapping.put(identifier, wrappedResURL);
				// handle case where we're copying/overwriting to where the original resource
				// id may not have been provided

				String specOBWrappedResID = null;
				if (specOb.getExtendedMetadata() != null) {
					specOBWrappedResID = specOb.getExtendedMetadata().getWrappedResourceID();
				}
				// With no wrapped ID in the metadata, the embed's data name is used unless it is
				// already mapped, and a new alternate id otherwise. Because reserveURIs runs later
				// and checks this ID, the object then reuses the base URI stored above whenever no
				// specification references it.
				if (specOBWrappedResID == null) {
					if (binaryEmbed.getDataName() != null && binaryEmbed.getDataName().length() > 0) {
						specOBWrappedResID = binaryEmbed.getDataName();
						if (importData.getIdToURIMapping().containsKey(specOBWrappedResID)) {
							specOBWrappedResID = null;
						}
					}
					if (specOBWrappedResID == null || specOBWrappedResID.length() == 0) {
						specOBWrappedResID = ReqIfImportUtilities.generateAlternateId();
					}
					SpecObjectExtension extendedMetadata = specOb.getOrCreateExtendedMetadata();
					extendedMetadata.setWrappedResourceID(specOBWrappedResID);
				}

				// The wrapped resource id now resolves to the binary URL, which the id-to-URI
				// correlator uses during the model fixup.
				importCommand.updateMappingsForNewResource(specOBWrappedResID, wrappedResURL, null);
			} else {
				// server error
				logger.error(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_15);
				importCommand.addErrorStatus(
						RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_30, null,
						new String[] { "Type", "WrappedResource Identifier" },
						new String[] { "Artifacts", specOb.getExtendedMetadata().getWrappedResourceID() },
						importCommand.specObjectStatus);
			}
		} catch (RRSException e) {
			String errorMsg = e.getErrorCode() + "";
			if (e.getLocalizedMessage() != null) {
				errorMsg += " " + e.getLocalizedMessage();
			}
			
			logger.error(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_15);
			importCommand.addErrorStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_30
					+ " " + errorMsg, null, new String[] { "Type", "WrappedResource Identifier" },
					new String[] { "Artifacts", specOb.getExtendedMetadata().getWrappedResourceID() },
					importCommand.specObjectStatus);
		}
	}

	/**
	 * Appends "?" when the URL has no query part: "a/b" becomes "a/b?", and "a/b?x=1" is left
	 * unchanged.
	 */
	private String checkUrlForQuery(String url) {
		if (url.indexOf("?") == -1) {
			String queryString = "?";
			url = url + queryString;
		}
		return url;
	}

	/**
	 * update bound wrapped resource
	 * 
	 * @param specOb
	 * @param identifier
	 * @param type
	 * @param binaryEmbed
	 * @param bytesToHandle
	 * @param wrappedResURL
	 * @param baseUri
	 * @throws UnsupportedEncodingException
	 * @throws Exception
	 * @throws IOException
	 */
	private void updateWrappedResource(SpecObject specOb, String identifier, String type, BinaryEmbed binaryEmbed,
			byte[] bytesToHandle, String wrappedResURL, String baseUri)
			throws UnsupportedEncodingException, Exception, IOException {
		// The same OLE wrapping as in createWrappedResource. Here, though, inline content replaces
		// the passed bytes whenever the embed has no data name, whatever bytes were given.
		bytesToHandle = updateContentForOLEWrappedResource(binaryEmbed, bytesToHandle);
		String content = binaryEmbed.getContent();
		if (content != null && content.length() > 0
				&& (binaryEmbed.getData() == null || binaryEmbed.getData().length() == 0)) {
			content = content.replace("\n", "");
			bytesToHandle = Base64.decode(content.getBytes("UTF-8"));
		}
		boolean shouldUpdate = false;

		// If no binary URL is given, it is derived from the spec object: first from its wrapped
		// resource mapping, then from the stored wrapper model.
		if (wrappedResURL == null && specOb != null) {
			wrappedResURL = getWrappedResourceUri(specOb);
		}
		if (wrappedResURL != null) {

			if (specOb != null) {

				// A spec object without a wrapped resource ID gets the alternate id of the binary
				// URL.
				SpecObjectExtension extendedMetadata = specOb.getOrCreateExtendedMetadata();
				if (extendedMetadata.getWrappedResourceID() == null) {

					String specOBWrappedResID = getIDForUri(wrappedResURL);
					extendedMetadata.setWrappedResourceID(specOBWrappedResID);
				}
			}
			// If no base URI is given, the identifier's primary URI is used. Both maps and the
			// existing-wrapper list are then updated even when no content is written.
			if (baseUri == null) {
				baseUri = importData.getIdMappingForImport().getPrimaryUriForID(identifier);
			}
			importData.boundWrappedResourceIdToURIMapping.put(identifier, baseUri);
			boundWrappedResourceIdToBinaryWrappedURIMapping.put(identifier, wrappedResURL);
			importData.existingWrapperResourcesList.add(identifier);
			// A wrapper not mapped in the current configuration is always rewritten. Otherwise the
			// stored bytes and the new bytes are hashed, and an update happens only when the
			// stored hash is non-null and differs. A retrieval failure leaves the wrapper
			// untouched.
			if (getIDForUri(wrappedResURL) != null && importCommand.isUnmapped(getIDForUri(wrappedResURL))) {
				// the wrapped resource in the zip is newer
				importCommand.debugRemappingResource(wrappedResURL);
				shouldUpdate = true;
			} else {
				// compare the checksum
				try {
					InputStream binary = (InputStream) IStorageService.RETRIEVE
							.create(importCommand.getContext().getOauthStorageParams().setURI(wrappedResURL)
									.setConfigurationUri(importCommand.getContext().getConfiguration()))
							.execute().getAdapter(InputStream.class);
					String existingResourceChksum = ReqIfImportUtilities.hash(StreamUtil.toBytes(binary));
					String currentResourceChksum = ReqIfImportUtilities.hash(bytesToHandle);
					if (existingResourceChksum != null && !existingResourceChksum.equals(currentResourceChksum)) {
						shouldUpdate = true;
					}
				} catch (RRSException e) {
				}
			}
		}
		if (shouldUpdate) {
			String contentType = binaryEmbed.getType();
			if (contentType == null || contentType.length() == 0) {
				contentType = type;
			}
			// OLE and missing types are sent as application/octet-stream here. The create path
			// turns the same types into RTF.
			if (contentType == null || contentType.contains("application/oleobject")) {
				contentType = HttpContentTypes.ApplicationOctet.getMimeType();
			}
			try {
				internallyPutWrappedResource(bytesToHandle, wrappedResURL, importData.getProjectUri(), contentType,
						RRCConstants.Service.WrappedResources, importCommand.getContext());
				// ensure that the updates are placed into the necessary folders
				if (importCommand.isUnmapped(getIDForUri(wrappedResURL))) {
					addToFolder(specOb.getIdentifier(), wrappedResURL);
				}
			} catch (RRSException e) {
				String errorMsg = e.getErrorCode() + "";
				if (e.getLocalizedMessage() != null) {
					errorMsg += " " + e.getLocalizedMessage();
				}
				logger.error(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_15);
				importCommand.addErrorStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_30
						+ " " + errorMsg, null, new String[] { "Type", "WrappedResource Identifier" },
						new String[] { "Artifacts", specOb.getExtendedMetadata().getWrappedResourceID() },
						importCommand.specObjectStatus);
			}
		}
	}

	/**
	 * Copies the header, the payload and the footer from ReqIfImportConstants into one new array,
	 * so its length is header + payload + footer. A 1,000-byte payload grows by exactly the two
	 * constant lengths. Only data names ending in ".ole" are wrapped, and bytesToHandle must be
	 * non-null for them.
	 */
	private byte[] updateContentForOLEWrappedResource(BinaryEmbed binaryEmbed, byte[] bytesToHandle) {
		if (binaryEmbed.getData() != null && binaryEmbed.getData().endsWith(".ole")
				&& !binaryEmbed.getContentChangedToRTF()) {
			byte[] newContentBytes = new byte[ReqIfImportConstants.RTF_HEADER.length + bytesToHandle.length
					+ ReqIfImportConstants.RTF_FOOTER.length];
			int offset = 0;
			int len = ReqIfImportConstants.RTF_HEADER.length;
			System.arraycopy(ReqIfImportConstants.RTF_HEADER, 0, newContentBytes, offset, len);
			offset += len;
			len = bytesToHandle.length;
			System.arraycopy(bytesToHandle, 0, newContentBytes, offset, len);
			offset += len;
			System.arraycopy(ReqIfImportConstants.RTF_FOOTER, 0, newContentBytes, offset,
					ReqIfImportConstants.RTF_FOOTER.length);
			bytesToHandle = newContentBytes;
			binaryEmbed.setContentChangedToRTF(true);
			return bytesToHandle;
		}
		return bytesToHandle;
	}

	/**
	 * update the map of wrapper resource ids to wrapper artifact ids
	 * 
	 * @param wrapperID
	 * @param wrapperResourceURL
	 */
	private void updateWrapperArtifactIdMap(String wrapperID, String wrapperResourceURL) {
		// Reads the stored wrapper's RDF and keeps the first dcterms:identifier value. With no
		// value, or a repository error, nothing is recorded and the old entry, if any, stays.
		try {
			Model model = (Model) IStorageService.RETRIEVE
					.create(importCommand.getContext().getOauthStorageParams().setURI(wrapperResourceURL)
							.setConfigurationUri(importCommand.getContext().getConfiguration()))
					.execute().getAdapter(Model.class);
			List<String> values = RDFUtil.getValues(model, DCTerms.identifier);
			if (!values.isEmpty()) {
				String artifactId = values.get(0);
				wrapperIdToArtifactIdMap.put(wrapperID, artifactId);
			}
		} catch (RRSException e) {
			// do nothing - no action required
		}
	}

	/**
	 * Prefers the mapped URI of the wrapped resource ID in the metadata. Otherwise it fetches the
	 * spec object's stored wrapper and reads the binary URL from it. A fetch error is logged and
	 * null is returned.
	 */
	private String getWrappedResourceUri(SpecObject specOb) throws Exception, IOException {
		// get the wrapper resource uri, then the wrapped resource id from the spec obj extension
		String primaryUriForID = importData.getIdMappingForImport().getPrimaryUriForID(specOb.getIdentifier());
		String wrappedResourceUri = null;
		if (specOb.getExtendedMetadata() != null && specOb.getExtendedMetadata().getWrappedResourceID() != null) {
			String wrappedResourceId = specOb.getExtendedMetadata().getWrappedResourceID();
			if (wrappedResourceId != null) {
				wrappedResourceUri = importData.getIdMappingForImport().getPrimaryUriForID(wrappedResourceId);
			}
		}
		if (wrappedResourceUri == null) {
			try {
				Model model = (Model) IStorageService.RETRIEVE
						.create(importCommand.getContext().getOauthStorageParams().setURI(primaryUriForID)
								.setConfigurationUri(importCommand.getContext().getConfiguration()))
						.execute().getAdapter(Model.class);
				wrappedResourceUri = WrapperResourceUtil.getWrappedResourceURIFromModel(primaryUriForID, model);
			} catch (RRSException e) {
				logger.error(
						RRSNLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_64, new Object[] { wrappedResourceUri }),
						e);
			}
		}
		return wrappedResourceUri;
	}

	/**
	 * post binary content as a new wrapped resource and return the response
	 * 
	 * @param bytesToHandle
	 * @param projectUri
	 * @param contentType
	 * @param wrappedResources
	 * @param context
	 * @param typeUrl
	 * @param title
	 * @throws UnsupportedEncodingException
	 * @throws Exception
	 * @throws RRSException
	 */
	private IServiceResponse internallyPostBinaryWrappedReturnResponse(byte[] bytesToHandle, String projectUri,
			String contentType, com.ibm.rdm.fronting.server.services.RRCConstants.Service wrappedResources,
			InternalHttpExecutionContext context, String typeUrl, String title)
			throws UnsupportedEncodingException, Exception {
		// A null content type is sent as RDF/XML. The create goes to the wrapped resources service
		// under the active change set and current configuration, with format validation turned
		// off.
		if (contentType == null) {
			contentType = HttpContentTypes.RdfXml.getMimeType();
		}

		ArtifactParams params = (ArtifactParams) context.getRestParams().init(new ArtifactParams());
		params.setBinaryData(new ByteArrayInputStream(bytesToHandle))
				.setURI(wrappedResources.getServiceURI().getRRSFrontingResourceUrl())
				.setContentType(contentType)
				.setProjectContext(projectUri);

		/*
		 * The MD5 checksum of binary content will differ from the previous checksum if
		 * the existing binary content is replaced with a new file with the same name.
		 * The Format validator should ignored for the binary content.
		 */
		params.setArtifactFormatValidationEnabled(false);

		params.setChangeSet(importCommand.activeChangeSet);
		params.setConfigurationUri(importCommand.getContext().getConfiguration());
		if (typeUrl != null) {
			params.setWrapperArtifactTypeUrl(typeUrl);
		}
		if (title != null) {
			params.setWrapperArtifactTitle(title);
		}
		// Type and title are set only when given, so a missing type leaves it to the server.
		IServiceRequest create = IArtifactService.CREATE.create(params);
		IServiceResponse response = create.execute();
		String uuidStr = null;
		// When the response carries a uid, it is parsed as a decimal BigInteger and stored under
		// the trimmed location. For example, uid "123" under base URI u gives u to 123.
		// createArtifactInModule reads this back as the bound identifier.
		if (response.getProperty("uid") != null) {
			uuidStr = response.getProperty("uid").toString();
		}

		String locationUrl = response.getURI();
		if (locationUrl != null) {
			// Trimming the url before adding into idToResourceURIMapping to avoid
			// invalid uuid from locationUrl
			locationUrl = RequestUtils.getBaseUri(locationUrl, false);
			if (uuidStr != null)
				importData.getIdToResourceURIMapping().put(locationUrl, new BigInteger(uuidStr));
		}

		return response;
	}
	
	
	/**
	 * Always returns a value. It is the slug of the reserved URI when one exists and a slug can be
	 * taken from it. Otherwise it is a random UUID, and that fallback is logged as an error with
	 * the identifier.
	 */
	public String getSlugFromIdentifier(String identifier) {
		String reservedUri = (String) importData.getIdToURIMapping().get(identifier);
		
		if(reservedUri!=null) {
			String slug = ReqIfImportUtilities.getSlugFromURI(reservedUri);
				
			if(slug!=null)
				return slug;
		}
		
		String randomUUID = UUID.randomUUID().toString();
		logger.error(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_78, new String[]{identifier, randomUUID}));

		return randomUUID;
	}
	
	
	/**
	 * Updates an existing wrapper in place. The concept URI is the resource URI, and the request
	 * is marked not-mapped when the wrapper's alternate id is unmapped in the current
	 * configuration.
	 */
	@SuppressWarnings("unused")
	private IServiceResponse internallyPutWrappedResource(byte[] bytes, String resourceUri, String projectUrl, String contentType, RRCConstants.Service service, InternalHttpExecutionContext context) throws UnsupportedEncodingException, Exception {
		IServiceResponse response;
		IServiceRequest create = null;
		if(contentType==null)
			contentType = HttpContentTypes.RdfXml.getMimeType();
		ArtifactParams params = (ArtifactParams) context.getRestParams().init(new ArtifactParams());
		params.setBinaryData(new ByteArrayInputStream(bytes))
		 .setURI(resourceUri)
		 .setContentType(contentType)
		 .setProjectContext(projectUrl);

		params.setArtifactFormatValidationEnabled(false);
		
		params.setChangeSet(importCommand.activeChangeSet);
		params.setConceptUri(resourceUri);
		
		if(importCommand.isUnmapped(getIDForUri(resourceUri)))
			params.setNotMapped(true);
		create = IArtifactService.UPDATE.create(params);
		response = create.execute();
		return response;
	}
	

	
	

	/**
	 * Each top-level hierarchy of each specification is walked separately. A failure in one is
	 * logged as a warning and the rest still get their folders.
	 */
	private void updateAssetFolders() {
		for (Specification specification : importData.getPackage().getSpecifications()) {
			String assetFolderUri = specification.getAssetFolderUri();
			List<SpecHierarchy> specHierarchies = specification.getChildren();
			for (SpecHierarchy nestedSpecHierarchy : specHierarchies) {
				try {
					updateSpecObjectAssetFolders(nestedSpecHierarchy, assetFolderUri);
				} catch (Exception e) {
					logger.warn(e.getMessage(), e);
				}
			}
		}

	}
	

	/**
	 * Gives every derived spec object that originated from this hierarchy entry the
	 * specification's asset folder, then recurses into the children. Each call scans all spec
	 * objects, so the work is the number of hierarchy nodes times the number of spec objects.
	 */
	private void updateSpecObjectAssetFolders(SpecHierarchy specHierarchy, String assetFolderUri) {
		String specHierarchyObjectRef = specHierarchy.getSpecHierarchyObject();
		// Put the wrapped object in the folder as well
		ArrayList<SpecObject> matchingSpecObjects = getWrapperObjectForOriginatingSpecObject(specHierarchyObjectRef);
		if(matchingSpecObjects!=null) {
			for (SpecObject foundSpecObject : matchingSpecObjects) {
				if(foundSpecObject.getIdentifier()!=null) {
						foundSpecObject.setAssetFolderUri(assetFolderUri);
				}
			}
		}
		
		// Process child objects too 
		for (SpecHierarchy nestedSpecHierarchy : specHierarchy.getChildren()) {
			updateSpecObjectAssetFolders(nestedSpecHierarchy, assetFolderUri);
		}
	}
	
	/**
	 * Retrieve the wrapper SpecObjects for an originating Spec Object
	 * SpecObject class instances wrap real resources and these instances have an originating id for the resource they wrap
	 * 
	 * @param specHierarchyObjectRef - the identifier of the originating resource
	 * @return the SpecObjects that wrap the originating resource
	 */
	private ArrayList<SpecObject> getWrapperObjectForOriginatingSpecObject(
			String specHierarchyObjectRef) {
		
		// Never returns null. An entry with no derived copies gives an empty list.
		ArrayList<SpecObject> matchingSpecObjects = new ArrayList<SpecObject>();
		
		for (SpecObject specObject : importData.getPackage().getSpecObjects()) {
			
			String originatingIdentifier = specObject.getOriginatingIdentifier();
			if(originatingIdentifier!=null && originatingIdentifier.equals(specHierarchyObjectRef)) {				
				matchingSpecObjects.add(specObject);
			}
		}
		return matchingSpecObjects;
	}

	
	
	/**
	 * Resolves once per importer when a module is configured and reachable. A failed existence
	 * check adds an error status and leaves the field null, so the next call repeats the lookup
	 * and the check.
	 */
	private String getDefaultModule() {
		if(defaultModule==null) {
			defaultModule = importData.getConfig().getDefaultModuleForNewResources();
			if(defaultModule!=null && defaultModule.length()>0) {
				try {
					IStorageService.CHECK.create(importCommand.getContext().getOauthStorageParams().setURI(defaultModule).setConfigurationUri(importCommand.getContext().getConfiguration())).execute();
				} catch (RRSException e) {
					logger.error(RRSNLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_64, new Object[] { defaultModule}), e);
					defaultModule = null;
					importCommand.addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_51,  e.getErrorCode()),  e, (String[])null, (String[])null, importCommand.specObjectStatus );
				}
			}
			if(defaultModule==null || defaultModule.length() ==0 )
				defaultModule = null;
		}
		return defaultModule;
	}

	
	private void importLooseRequirements(IModuleStorage storage,
			Set<String> moduleArtifacts) throws ReqIfFailedException {
		Collection<SpecObject> specObjects = importData.getPackage().getSpecObjects();
		// The totals start as all spec objects. Each skipped object lowers the total, so the
		// summary compares only the objects actually handled here.
		importData.setImportCount(0);	
		int specObjectsSize = specObjects.size();
		importData.setTotalCount(specObjectsSize);
		importData.setMustUpdateWorkStatus(true);
		String parentBindingUrl = null;
		try {
			// The default module's structure URL is the parent for new bindings. If the first
			// summary lookup returns null, it is retried once after three seconds. If it is still
			// null, objects are imported as standalone artifacts.
			if(getDefaultModule()!=null) {
				ModuleResourceSummary moduleResourceSummary =storage.getModuleResourceSummary(getDefaultModule(), true);			
				if(moduleResourceSummary==null) {
					Thread.sleep(3000);
					moduleResourceSummary =storage.getModuleResourceSummary(getDefaultModule(), true);
				}
				if(moduleResourceSummary!=null) {
					parentBindingUrl = moduleResourceSummary.getStructure();
				}
			}
		} catch(Exception ee) {
			logger.error(ee.getMessage(), ee);
		}
		boolean updatedWrapperMappings = false;
		ContentConfiguration artifactsContentConfiguration = null;
		int j = 0;
		for (SpecObject specObject : specObjects) {			
			/*** Skip anything that has been mapped at this point, these artifacts are Module or Collection artifacts ***/
			if ((specObject.getIdentifier() != null) && (moduleArtifacts.contains(specObject.getIdentifier())) || importData.usedBoundArtifacts.contains(specObject.getIdentifier()) || importData.tableArtifactsForMove.contains(specObject.getIdentifier()))
			{
				importData.setTotalCount(importData.getTotalCount()-1);
				if(importData.usedBoundArtifacts.contains(specObject.getIdentifier())) {
					String standaloneArtifactUrl = importCommand.getUrlForIdentifier( specObject.getIdentifier());
					if(standaloneArtifactUrl!=null)
						addArtifactsToReqifDefinition(specObject, artifactsContentConfiguration, standaloneArtifactUrl);
				}
				continue;
			}

			
			// With a default module and parent binding, each object becomes a binding in that
			// module. Otherwise it becomes a standalone artifact.
			if(getDefaultModule()!=null &&  parentBindingUrl!=null  ) {
				try {
					String artifactUrl = createArtifactInModule(storage, parentBindingUrl, specObject, moduleArtifacts);
					if(artifactUrl!=null) {
						if(artifactsContentConfiguration==null) {
							artifactsContentConfiguration = new ContentConfiguration();
							if(importData.getDefinition()!=null)
								importData.getDefinition().getContentConfigurations().add(artifactsContentConfiguration);
						}
						artifactsContentConfiguration.getArtifacts().add(artifactUrl);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			} else {
				// Before the first standalone object, the bound wrapper URIs are copied into both
				// id mappings once. This happens only when there is neither a default module nor a
				// parent binding, and it skips module artifacts.
				if(!updatedWrapperMappings) {
					// Map the remaining wrappers of bound resources to their URIs in the datastore.
					if(getDefaultModule() ==null && parentBindingUrl==null) {
						for (String specObjID : importData.boundWrappedResourceIdToURIMapping.keySet()) {
							if ((!moduleArtifacts.contains(specObjID))){ 
								importData.putIdToURIMapping(specObjID, importData.boundWrappedResourceIdToURIMapping.get(specObjID));
								importData.getIdMappingForImport().setUriForID(specObjID, importData.boundWrappedResourceIdToURIMapping.get(specObjID), null,null);
							}
						}
					}
					updatedWrapperMappings = true;
				}

				Artifact artifact = specObject.getArtifactModel(importData.getPackage());

				
				
				// Wrapper metadata selects the wrapper format, diagram references select the
				// diagram format, and everything else is text.
				RRMType.ArtifactFormats formats = setArtifactFormatsValueFromSpecObject(specObject);

				try {
					fixupArtifact(artifact, specObject,
							null, formats, false, false);

					// An artifact without a process area takes the one of its parent folder: the
					// package's folder for its id, or the import's default folder. If none can be
					// found this is logged, and the request is still sent.
					if (artifact.getProcessArea() == null) {
						String parentFolder = null;
						IFolderable folderableObject = importData.getPackage().getFolderableObject(artifact.getId());
						if(folderableObject!=null)
							parentFolder = folderableObject.getParentFolderUri();
						
						
						if(parentFolder == null)
							parentFolder = importCommand.getDefaultFolder();
						String folderProcessArea = PermissionsUtil.getProcessAreaForFolder( parentFolder, importCommand.getContext().getRestParams() );
						if(folderProcessArea!=null)
							artifact.setProcessArea(folderProcessArea);
						else 
							logger.error(NLS.bind("Could not set process area for artifact {0}",  artifact.getId()));
					}



					// Placeholder about URL used when creating new artifacts
					String resourceUri = "http://emptyAboutUrlWorkaround";
					String repoUrl = (String) importData.getIdToURIMapping().get(specObject.getIdentifier());

					Model artifactJenaModel = artifact.getModel();
					String resourceUriToUpdate = resourceUri;
					String urlForIdentifier = importCommand.getUrlForIdentifier(specObject.getIdentifier());
					boolean isUpdate = false;
					boolean changed = false;
					ModuleData moduleData = new ModuleData();
					// An existing object is compared with the stored artifact unless it is
					// unmapped, in which case the whole new artifact counts as changed. A null
					// comparison result means unchanged, or missing when artifactNotFound is set,
					// and a missing artifact falls through to creation.
					if (specObject.isExistingResource()) {
						isUpdate = true;
						resourceUriToUpdate = urlForIdentifier;
						Artifact updateArtifactIfChanged = null;
						if(!importCommand.isUnmapped(specObject.getIdentifier())) {
							updateArtifactIfChanged = updateArtifactIfChanged(artifact, repoUrl, false, false, false, null, moduleData);
						} else {
							importCommand.debugRemappingResource(resourceUriToUpdate);
							updateArtifactIfChanged = artifact;
						}
						if (updateArtifactIfChanged != null) {
							changed = true;
							importCommand.removeSystemPropertiesInOrderToUpdate(updateArtifactIfChanged, importCommand.getContext());
							artifactJenaModel = updateArtifactIfChanged.getModel();
						} else if(moduleData.artifactNotFound)
							isUpdate = false;
					}

					String result =null;
					String errorMsg = null;

					// Changed updates are written with the previous revision attached. Unchanged
					// updates send no request and are reported below.
					if (isUpdate) {
						if (changed) {
							try {
								internallyPutArtifactModel(artifactJenaModel, moduleData.previousRevision, importData.getProjectUri(), resourceUriToUpdate, resourceUriToUpdate, HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources, importCommand.getContext());						
								result = "OK";
							} catch(RRSException e) {
								logger.warn(e.getMessage(), e);
								errorMsg = e.getErrorCode() + "";
								if(e.getLocalizedMessage()!=null)
									errorMsg += " "+e.getLocalizedMessage();

							}
						}
					} else {
						// A wrapper was already created under its bound URI, so its model is
						// written there. A wrapper without any URI counts as imported without a
						// request.
						if (specObject.getExtendedMetadata() != null && specObject.getExtendedMetadata().getWrappedResourceID()!=null ) {
							if(repoUrl==null) {
								result = "OK";
							} else {
								try {
									internallyPutArtifactModel(artifactJenaModel, null, importData.getProjectUri(), repoUrl, repoUrl, HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources, importCommand.getContext());						
									result = "OK";
								} catch(RRSException e) {
									errorMsg = e.getErrorCode() + "";
									if(e.getLocalizedMessage()!=null)
										errorMsg += " "+e.getLocalizedMessage();
								}
							}
						} else {
							// Other new objects are posted with the slug of their reserved URI, so
							// the created resource takes that reserved name.
							String slug = ReqIfImportUtilities.getSlugFromURI(repoUrl);
							try {
								result = internallyPostArtifactModel(artifactJenaModel, importData.getProjectUri(), HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources,  importCommand.getContext(), resourceUri, slug, false);							
							} catch(RRSException e) {
								errorMsg = e.getErrorCode() + "";
								if(e.getLocalizedMessage()!=null)
									errorMsg += " "+e.getLocalizedMessage();

							}
						}
					} 
					// A non-null result counts the object as imported. New objects are foldered
					// and, unless their attachment is referenced from a module artifact, added to
					// the definition.
					if (result != null) {
						importData.setImportCount(importData.getImportCount() + 1);
						if (isUpdate) {
							importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__39,
									"Artifacts", specObject.getIdentifier(), specObject.getLongName(), repoUrl, null,  importCommand.specObjectStatus);

							// Existing objects get their folder placement redone only when
							// unmapped in the current configuration.
							if(repoUrl!=null && importCommand.isUnmapped(specObject.getIdentifier())) {
								addToFolder(specObject.getIdentifier(), repoUrl, specObject.getAssetFolderUri());
							}

						} else {
							importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__40,
									"Artifacts", specObject.getIdentifier(), specObject.getLongName(), repoUrl, null,  importCommand.specObjectStatus);
						
							if(repoUrl!=null) {
								addToFolder(specObject.getIdentifier(), repoUrl, specObject.getAssetFolderUri());
							}
							
							
							if(!wrappedModuleArtifacts.contains(specObject.getIdentifier()))
								addArtifactsToReqifDefinition(specObject,
										artifactsContentConfiguration, repoUrl);
						}
					} else {
						// An unchanged existing artifact also counts as imported. It is reported
						// both as info and as an unchanged entry in the modular report.
						if(isUpdate && !changed) {
							// nothing gone wrong, not been updated
							importData.setImportCount(importData.getImportCount() + 1);
							String importStatus = ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__41;
							importCommand.addInfoStatus(importStatus, new String[] {
									"Type", "ReqIF Identifier", "name", "URI" }, new String[] { "Artifacts", specObject.getIdentifier(), specObject.getLongName(), repoUrl },  importCommand.specObjectStatus);
							importCommand.modularReportStatus(importStatus, "Artifacts", specObject.getIdentifier(), specObject.getLongName(), repoUrl,null,  importCommand.specObjectStatus, ReqifImportExportChangeType.UNCHANGED );
						} else {
							String importStatus = ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__42;
							if (errorMsg != null)
								importStatus += "  " + errorMsg;
							importCommand.addErrorStatus(importStatus, null, new String[] {
									"Type", "ReqIF Identifier" }, new String[] { "Artifacts", specObject.getIdentifier() },  importCommand.specObjectStatus);
						}
					}
				} catch (RRSException e) {
					importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__43, e,
							new String[] { "Type", "ReqIF Identifier" }, new String[] { "Artifacts", specObject.getIdentifier() },  importCommand.specObjectStatus);
					logger.error(e.getMessage(), e);
				} catch (Exception e) {
					importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__44, e,
							new String[] { "Type", "ReqIF Identifier" }, new String[] { "Artifacts", specObject.getIdentifier() },  importCommand.specObjectStatus);
					logger.error(e.getMessage(), e);
				}
			}
			// Progress is reported for every spec object, skipped ones included, against the full
			// package count.
			importCommand.updateWork(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand3_0, String.valueOf(++j), String.valueOf(specObjectsSize)));
		}
		// When every handled object was imported, the summary is a warning if the spec-object
		// status is at warning severity and OK otherwise. Any shortfall is an error. For example,
		// 8 of 10 reports 2 missing out of 10.
		if(importData.getTotalCount() > 0) {
			if(importData.getImportCount() == importData.getTotalCount()) {
				int severity = importCommand.specObjectStatus.getSeverity();
				if(severity == IStatus.WARNING) {
					importCommand.addWarningStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_26, new String[] {
							String.valueOf(importData.getImportCount()),
							String.valueOf(importData.getTotalCount()) }),  null, new String[] {
							"Total Available", "Total Imported" }, new String[] { String.valueOf(importData.getTotalCount()),
							String.valueOf(importData.getImportCount()) },  importCommand.summaryStatus);
				} else {
					importCommand.addOKStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_35, new String[] {
							String.valueOf(importData.getImportCount()),
							String.valueOf(importData.getTotalCount()) }), new String[] {
							"Total Available", "Total Imported" }, new String[] { String.valueOf(importData.getTotalCount()),
							String.valueOf(importData.getImportCount()) },  importCommand.summaryStatus);
				}
			} else {
				importCommand.addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_43, new Integer[] {
						importData.getTotalCount() - importData.getImportCount(),
								importData.getTotalCount() }),  null, new String[] {
						"Total Available", "Total Imported" }, new String[] { String.valueOf(importData.getTotalCount()),
						String.valueOf(importData.getImportCount()) },  importCommand.summaryStatus);
			}
		}
	}

	public void addArtifactsToReqifDefinition(SpecObject specObject,
			ContentConfiguration artifactsContentConfiguration, String repoUrl) {
		// A null configuration is replaced by a new one attached to the definition, if there is a
		// definition. Only objects that reserve URIs add their URL, so derived attachment objects
		// are left out.
		if(artifactsContentConfiguration==null) {
			artifactsContentConfiguration = new ContentConfiguration();
			if(importData.getDefinition()!=null)
				importData.getDefinition().getContentConfigurations().add(artifactsContentConfiguration);
		}
		if (specObject.isShouldReserveUri()) {
			artifactsContentConfiguration.getArtifacts().add(repoUrl);
		}
	}


	private void importLinks() throws ReqIfFailedException {
		importData.setImportCount(0);
		importData.setTotalCount(importData.getPackage().getSpecRelations().size());


		// A package without relations turns links off in the definition. Otherwise the constraint
		// helper is loaded, which enables the per-link schema check.
		if (importData.getTotalCount() == 0 && importData.getDefinition() != null) {
			importData.getDefinition().setIncludeLinks(false);
		} else {
			linkConstraintsUtil = LinkConstraintsUtil.getInstance();
		}

		importData.setMustUpdateWorkStatus(true);
		int i = 0;
		// Each chunk gets a fresh change set. createLink only builds the requests,
		// executeBulkCreateLinks runs them together, and the change set is then committed.
		List<List<SpecRelation>> partition = Lists.partition(Lists.newArrayList(importData.getPackage().getSpecRelations()), LINK_CREATION_BULK_SIZE);
		for (List<SpecRelation> part : partition) {
			List<SpecRelationUpdateInformation> linkActionISRs = Lists.newArrayList();

			importCommand.createChangeSet();

			for (SpecRelation specRelation : part) {
				try {
					SpecRelationUpdateInformation isr = createLink(importCommand.getContext(), specRelation, importData.getProjectUri(), importData.getEnumTypes());
					if (isr != null) {
						linkActionISRs.add(isr);
					}
				} catch (Exception e) {
					importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_67, null, new String[] { "Type", "ReqIF Identifier" }, new String[] { "Links", specRelation.getIdentifier() }, importCommand.linkStatus);
					logger.error(e.getMessage(), e);
				}
				// Progress is reported at each 25th relation: 25, 50, 75 and so on.
				if ((i + 1) % 25 == 0) {
					importCommand.updateWork(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__4, new String[] { String.valueOf(i + 1), String.valueOf(importData.getTotalCount()) }));
				}
				i++;
			}
			importCommand.executeBulkCreateLinks(linkActionISRs);
			importCommand.commitChangeSet();
		}

		// this is for cases where not the last iteration is a divisor of 25
		if (importData.getTotalCount() > 0 && i % 25 != 0) {
			importCommand.updateWork(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__4, new String[] { String.valueOf(i), String.valueOf(importData.getTotalCount()) }));
		}

		int totalCount = importData.getTotalCount();
		if (totalCount > 0) {
			int severity = importCommand.linkStatus.getSeverity();
			int importCount = importData.getImportCount();
			// A count mismatch is an error only when no link was skipped for missing end points.
			// Otherwise the summary is a warning if the link status is at warning severity, and OK
			// if not.
			if (importCount != totalCount && skippedLinkCnt <= 0) {
				importCommand.addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__32, new String[] { String.valueOf(importData.getImportCount()), String.valueOf(importData.getTotalCount()) }), null, new String[] { "Total Available", "Total Imported" }, new String[] { String.valueOf(importData.getTotalCount()), String.valueOf(importData.getImportCount()) }, importCommand.summaryStatus);
			} else if (severity == IStatus.WARNING) {
				importCommand.addWarningStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__26, new String[] { String.valueOf(importData.getImportCount()), String.valueOf(importData.getTotalCount()) }), null, new String[] { "Total Available", "Total Imported" }, new String[] { String.valueOf(importData.getTotalCount()), String.valueOf(importData.getImportCount()) },
						importCommand.summaryStatus);
			} else {
				importCommand.addOKStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand__29, new String[] { String.valueOf(importData.getImportCount()), String.valueOf(importData.getTotalCount()) }), new String[] { "Total Available", "Total Imported" }, new String[] { String.valueOf(importData.getTotalCount()), String.valueOf(importData.getImportCount()) }, importCommand.summaryStatus);

			}
		}
	}

	/**
	 * Creates a module artifact for the spec object, or updates the existing one, and returns
	 * the binding URL.
	 */
	private String createArtifactInModule(IModuleStorage storage, String parentBindingUrl, SpecObject foundSpecObject, Set<String> moduleArtifacts) throws RRSException, IOException, Exception {
		// Builds the artifact, turns the storage placeholder into a per-object URL, decides
		// whether it is a heading, then either updates the existing binding or creates a new
		// binding after the last child of parentBindingUrl. It returns the binding URL, the
		// unchanged existing URL, or null when creation failed.
		Artifact artifact = foundSpecObject.getArtifactModel(importData.getPackage());
		String placeHolder = storage.getPlaceHolderUrl();
		// A placeholder ending in "/placeholder" has that segment replaced by the identifier, for
		// example ".../placeholder" becomes ".../SO-1". Any other placeholder simply gets the
		// identifier appended.
		if (placeHolder.endsWith("/placeholder")) { //$NON-NLS-1$
			placeHolder = placeHolder.replace("/placeholder", "" + '/' + foundSpecObject.getIdentifier()); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			placeHolder = placeHolder + foundSpecObject.getIdentifier();
		}

		artifact.setUrl(placeHolder); // By default, the URL that is set should be
		// the placeholder URL

		String typeRef = foundSpecObject.getTypeRef();
		// The object is a heading when its metadata says so, when its type extension has the
		// module-heading role, or when checkXhtmlHeadingValue accepts a non-empty heading value.
		// An empty heading value makes the object a heading whether or not it has primary text.
		String objectHeadingAtt = importData.getTypeToHeadingAttributeMap().get(typeRef);
		boolean isHeading = false;

		if (foundSpecObject.getExtendedMetadata() != null) {
			isHeading = foundSpecObject.getExtendedMetadata().isHeading();
		}

		SpecObjectTypeExtension extension = importData.getPackage().getSpecObjectTypeExtension().get(foundSpecObject.getTypeRef());
		if (!isHeading && extension != null && extension.getObjectTypeRoles().contains(RRMType.objectTypeRolesModuleHeading.getURI())) {
			isHeading = true;
		}

		boolean hasEmptyHeadingValueDefined = false;
		boolean hasPrimaryText = false;

		if (!isHeading && objectHeadingAtt != null) {
			String primaryTextIDForType = getPrimaryTextIDForType(foundSpecObject.getTypeRef());

			for (SpecObjectValue specObjectValue : foundSpecObject.getSpecObjectValues()) {
				if (objectHeadingAtt.equals(specObjectValue.getTypeRef())) {
					// use XHTML data for heading
					if (specObjectValue.getValue() != null && specObjectValue.getValue().length() > 0) {
						isHeading = importCommand.checkXhtmlHeadingValue(specObjectValue);
					} else {
						hasEmptyHeadingValueDefined = true;
					}
				} else if (primaryTextIDForType != null && primaryTextIDForType.equals(specObjectValue.getTypeRef())) {
					hasPrimaryText = true;
				}
			}
		}

		boolean setHeading = false;
		if (isHeading) {
			setHeading = true;
		} else if (hasEmptyHeadingValueDefined && !hasPrimaryText) {
			setHeading = true;
		} else if (hasEmptyHeadingValueDefined && hasPrimaryText) {
			setHeading = true;
		}

		RRMType.ArtifactFormats formats = setArtifactFormatsValueFromSpecObject(foundSpecObject);
		// Module artifacts go through the same fixup as loose ones, with the module-artifact flag
		// set and the heading decision from above.
		fixupArtifact(artifact, foundSpecObject, null, formats, true, setHeading);

		String resourceUriToUpdate = null;
		String urlForIdentifier = importCommand.getUrlForIdentifier(foundSpecObject.getIdentifier());
		boolean isUpdate = false;

		String createdBindingUrl = null;
		// An existing binding is compared unless it is unmapped. A change is written with the
		// previous revision. No change counts as imported and returns the stored URL. A missing
		// binding falls through to creation.
		if (foundSpecObject.isExistingResource()) {
			isUpdate = true;

			resourceUriToUpdate = urlForIdentifier;

			ModuleData moduleData = new ModuleData();

			Artifact updateArtifactIfChanged = null;
			if (!importCommand.isUnmapped(foundSpecObject.getIdentifier())) {
				updateArtifactIfChanged = updateArtifactIfChanged(artifact, urlForIdentifier, false, true, false, null, moduleData);
			} else {
				importCommand.debugRemappingResource(resourceUriToUpdate);
				updateArtifactIfChanged = artifact;
			}

			if (updateArtifactIfChanged != null) {
				importCommand.removeSystemPropertiesInOrderToUpdate(updateArtifactIfChanged, importCommand.getContext());
				Model artifactJenaModel = updateArtifactIfChanged.getModel();
				try {
					internallyPutArtifactModel(artifactJenaModel, moduleData.previousRevision, importData.getProjectUri(), resourceUriToUpdate, resourceUriToUpdate, HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources, importCommand.getContext());
					importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_60, "Artifacts", foundSpecObject.getIdentifier(), foundSpecObject.getLongName(), resourceUriToUpdate, null, importCommand.specObjectStatus);
					importData.setImportCount(importData.getImportCount() + 1);
				} catch (RRSException e) {
					String errorMsg = "" + e.getErrorCode();

					if (e.getLocalizedMessage() != null) {
						errorMsg += " " + e.getLocalizedMessage();
					}
					importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_75 + " " + errorMsg, null, new String[] { "Type", "ReqIF Identifier" }, new String[] { "Artifacts", foundSpecObject.getIdentifier() }, importCommand.specObjectStatus);
				}
			} else {
				if (moduleData.artifactNotFound) {
					isUpdate = false;
				} else {
					importData.setImportCount(importData.getImportCount() + 1);
					importCommand.addInfoStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_68, new String[] { "Type", "ReqIF Identifier", "name", "URI" }, new String[] { "Artifacts", foundSpecObject.getIdentifier(), foundSpecObject.getLongName(), resourceUriToUpdate }, importCommand.specObjectStatus);
					createdBindingUrl = resourceUriToUpdate;
				}
			}

		}

		// The binding is built from the fixed artifact model at the placeholder URL.
		if (!isUpdate) {
			Binding binding = null;
			Model model = artifact.getModel();
			binding = Binding.fromModel(model, placeHolder);

			if (isHeading) {
				binding.setHeading(true);
			}

			// For a wrapper, the binding points at the base URI and uid recorded when its wrapped
			// resource was created, and the model is written to that URI. The object is then
			// marked existing.
			if (foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getWrappedResourceID() != null) {
				// link them to what already exists, but PUT to reset any already
				// existing (previous) links.
				String coreWrapperResourceUri = importData.boundWrappedResourceIdToURIMapping.get(foundSpecObject.getIdentifier());
				importData.boundWrappedResourceIdToURIMapping.remove(coreWrapperResourceUri);
				binding.setBoundArtifact(coreWrapperResourceUri);
				// we need the UUID as well.
				BigInteger uuid = importData.getIdToResourceURIMapping().get(coreWrapperResourceUri);
				binding.setBoundIdentifier(uuid);
				foundSpecObject.setExistingResource(true);

				try {
					// put the resource
					internallyPutArtifactModel(model, null, importData.getProjectUri(), coreWrapperResourceUri, coreWrapperResourceUri, HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources, importCommand.getContext());
				} catch (RRSException e) {
					String errorMsg = "" + e.getErrorCode();

					if (e.getLocalizedMessage() != null) {
						errorMsg += " " + e.getLocalizedMessage();
					}
					importCommand.addErrorStatus(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_69, errorMsg), null, new String[] { "Type", "ReqIF Identifier" }, new String[] { "Artifacts", foundSpecObject.getIdentifier() }, importCommand.specObjectStatus);
				}

			}

			// A bound copy whose core object was already bound during this run reuses the core
			// object's URI and uid, so both bindings share one artifact.
			if (foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() != null && importData.usedBoundArtifacts.contains(foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef())) {
				String boundUri = importData.getIdMappingForImport().getPrimaryUriForID(foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef());
				if (boundUri != null) {
					binding.setBoundArtifact(boundUri);
					// we need the UUID as well.
					BigInteger uuid = importData.getIdToResourceURIMapping().get(boundUri);
					binding.setBoundIdentifier(uuid);
				}
			}


			// use a slug, if available
			String slug = getSlugFromIdentifier(foundSpecObject.getIdentifier());
			// getSlugFromIdentifier always returns something. Only an empty string leaves the
			// storage slug unset.
			if (slug != null && slug.length() > 0) {
				storage.setSlug(slug);
			}
			IModuleArtifactCreatorFactory creatorFactory = createModuleArtifactCreatorFactory(storage);

			String parentFolder = null;
			// The new bound artifact goes into the folder of the core spec object when the package
			// gives one.
			if (foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() != null) {
				String coreSpecObjectRef = foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef();
				IFolderable folderableObject = importData.getPackage().getFolderableObject(coreSpecObjectRef);
				if (folderableObject != null) {
					parentFolder = folderableObject.getParentFolderUri();
				}
			}
			IModuleArtifactCreator creator = creatorFactory.create(binding, parentBindingUrl, null, parentFolder, IBindingUpdateStrategy.StrategyType.AfterLastChild.create());

			try {
				CreatedResource newBinding = creator.createModuleArtifact();
				if (newBinding == null) {
					importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_70, null, new String[] { "Type", "ReqIF Identifier" }, new String[] { "Artifacts", foundSpecObject.getIdentifier() }, importCommand.specObjectStatus);
				} else {
					createdBindingUrl = newBinding.getLocation();
					if (createdBindingUrl != null) {
						// map the bound artifact to its core spec object
						String boundArtifact = binding.getBoundArtifact();
						if (boundArtifact != null && foundSpecObject.getExtendedMetadata() != null && foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef() != null) {
							importData.usedBoundArtifacts.add(foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef());
							importCommand.updateMappingsForNewResource(foundSpecObject.getExtendedMetadata().getCoreSpecObjectRef(), boundArtifact, null);
						}

						importData.setImportCount(importData.getImportCount() + 1);
						importCommand.addOKStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_71, "Artifacts", foundSpecObject.getIdentifier(), foundSpecObject.getLongName(), createdBindingUrl, null, importCommand.specObjectStatus);
						// The spec object's identifier now maps to the binding URL, so relations
						// that target it resolve to the binding.
						importCommand.updateMappingsForNewResource(foundSpecObject.getIdentifier(), createdBindingUrl, null);
					} else {
						importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_72, null, new String[] { "Type", "ReqIF Identifier" }, new String[] { "Artifacts", foundSpecObject.getIdentifier() }, importCommand.specObjectStatus);
					}
				}

			} catch (RRSException e) {

				StringBuffer validationerrors = new StringBuffer();
				if (e instanceof RRSException) {
					RRSException re = e;
					HttpResponse response = re.getResponse();
					// A 403 response body is read as RDF, and each XHTML validation error
					// description is added to the error status, one per line.
					if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
						model = RRMModel.initialiseRRMModel();
						model.read(re.getResponse().getEntity().getContent(), "RDF/XML-ABBREV"); //$NON-NLS-1$
						// collect the XHTML validation errors
						for (ResIterator resIterator = model.listResourcesWithProperty(RDF.type, RRMType.XhtmlValidationError); resIterator.hasNext();) {
							Resource next = resIterator.next();
							if (next.hasProperty(DC.description)) {
								String validationError = next.getProperty(DC.description).getString();
								validationerrors.append(validationError + "\n"); // validation messages
							}
						}
					}
				}
				logger.error(e.getMessage(), e);

				String validationString = null;
				if (validationerrors.length() > 0) {
					validationString = ": " + validationerrors.toString();
				}
				importCommand.addErrorStatus(RRSNLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_75, new Object[] { validationString }), e, new String[] { "Type", "ReqIF Identifier" }, new String[] { "Artifacts", foundSpecObject.getIdentifier() }, importCommand.specObjectStatus);

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				importCommand.addErrorStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_76, e, new String[] { "Type", "ReqIF Identifier" }, new String[] { "Artifacts", foundSpecObject.getIdentifier() }, importCommand.specObjectStatus);
			}
		}

		return createdBindingUrl;
	}

	/**
	 * Reports a change when the new resource has the property and the stored one lacks it, or
	 * holds a different URI. A new resource without the property reports no change. Both values
	 * must be resources, since Jena's getResource throws for literals.
	 */
	private boolean hasPropertyChanged(Resource existingResource, Resource linkResourcetoUpdate, Property prop) {
		boolean changed = false;

		if (linkResourcetoUpdate.hasProperty(prop)) {
			Statement property = linkResourcetoUpdate.getProperty(prop);
			String value = property.getResource().getURI();

			if (existingResource.hasProperty(prop)) {
				Statement existingproperty = existingResource.getProperty(prop);
				String existingValue = existingproperty.getResource().getURI();
				if (value != null && !value.equals(existingValue)) {
					changed = true;
				}
			} else {
				changed = true;
			}
		}
		return changed;
	}

	private SpecRelationUpdateInformation createLink(InternalHttpExecutionContext context, SpecRelation relation, String projectUri, List<String> enumTypes) throws Exception
	{		
		// The link model is built on this fixed about URL. internallyPostArtifactModel and
		// internallyPutArtifactModel remove it before sending.
		String resourceUri = "http://emptyAboutUrlWorkaround"; //$NON-NLS-1$
		Map<String, String> attributes = null;

		LinkModelBuilder builder = new LinkModelBuilder(RRCConstants.Service.Links.getFrontingUrl());

		String subjectElementId = null;
		String subjectElementLabel = null;
		String objectElementId = null;
		String objectElementLabel = null;
		// Element-level link data (subject and object element ids and labels) comes from the
		// package's relation extension when there is one.
		SpecRelationExtension specRelationExtension = importData.getPackage().getSpecRelationExtension(relation.getIdentifier());
		if (specRelationExtension != null) {
			subjectElementId = specRelationExtension.getSubjectElementId();
			subjectElementLabel = specRelationExtension.getSubjectElementLabel();
			objectElementId = specRelationExtension.getObjectElementId();
			objectElementLabel = specRelationExtension.getObjectElementLabel();
		}
		
		Model linkModel = builder.buildLinkModel(resourceUri, relation.getSource(), relation.getTarget(), relation.getTypeRef(), attributes,
			subjectElementId, subjectElementLabel, objectElementId, objectElementLabel);

		// Check end points
		SpecObject srcSpecObject = importData.getPackage().getSpecObject(relation.getSource());
		SpecObject targetSpecObject = importData.getPackage().getSpecObject(relation.getTarget());

		// The link model is replaced by the fixed-up result. The change check and the constraint
		// check below both read the replaced model.
		linkModel = importCommand.fixupLinks(resourceUri, linkModel, new LinkResourceFixer(projectUri, context.getConfiguration(), importCommand.linkfixupWarnings, enumTypes, true));

		String urlForIdentifier = importCommand.getUrlForIdentifier(relation.getIdentifier());

		// The relation counts as an update when its identifier already maps to a URL. Unmapped
		// relations always need an update.
		boolean isUpdate = (urlForIdentifier != null);
		boolean needsUpdate = false;
		boolean isUnmapped = importCommand.isUnmapped(relation.getIdentifier());

		if (isUnmapped) {
			needsUpdate = true;
		}
		IReqifImportResourceRecreation recreation = new ReqifImportResourceRecreation(importCommand, importData);
		// Relations that must be recreated are counted as imported, reported as info and not sent.
		if (recreation.shouldRecreateReqifResource(relation.getIdentifier())) {
			importData.incrementImportCount();
			importCommand.addInfoStatus(
							((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIFCMImport_Parallel_Import_Not_Supported,
							new String[] { "Type", "ReqIF Identifier", "URI" },//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							new String[] { "Links", relation.getIdentifier(), urlForIdentifier }, importCommand.linkStatus);//$NON-NLS-1$
			return null;
		}

		// ============CHECK FOR UPDATE INSTANCE ================
		if (isUpdate && !isUnmapped) {

			// then check if something has changed in the link
			relation.setExistingResource(true);

			try {
				IServiceRequest getlinkCommand = IStorageService.RETRIEVE.create(context.getOauthStorageParams().setConfigurationUri(context.getConfiguration())
																		 .setURI(urlForIdentifier));
				IServiceResponse response = getlinkCommand.execute();
				Model existingModel = (Model) response.getAdapter(Model.class);

				Resource existingResource = existingModel.getResource(urlForIdentifier);
				Resource linkResourcetoUpdate = linkModel.getResource(resourceUri);

				// Compare all links for change
				boolean changed = hasPropertyChanged(existingResource, linkResourcetoUpdate, RDF.subject) || hasPropertyChanged(existingResource, linkResourcetoUpdate, RDF.object)
					|| hasPropertyChanged(existingResource, linkResourcetoUpdate, RDF.predicate);
						
				if (changed) {
					needsUpdate = true;
				}

			} catch (RRSException e) {
				logger.error(RRSNLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_64, new Object[] { urlForIdentifier }), e);
			}
		}
		if (isUpdate && !needsUpdate) {
			// no changes, skip update
			importCommand.addInfoStatus(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand2_53,
					new String[]{"Type", "ReqIF Identifier", "URI"},//$NON-NLS-1$ //$NON-NLS-2$
					new String[]{"Links", relation.getIdentifier(), urlForIdentifier}, importCommand.linkStatus);//$NON-NLS-1$
			importData.setImportCount(importData.getImportCount() + 1);
			return null;
		} else {
			try {
				boolean linkAllowed = true;
				// When constraints are loaded, the subject, predicate and object from the model
				// decide whether the project's link schema allows this link.
				if (linkConstraintsUtil != null) {
					Resource linkResourcetoUpdate = linkModel.getResource(resourceUri);
					String subjectResourceURI   = RDFUtil.getValue(linkResourcetoUpdate, RDF.subject);
					String predicateURI   = RDFUtil.getValue(linkResourcetoUpdate, RDF.predicate);
					String objectResourceURI   = RDFUtil.getValue(linkResourcetoUpdate, RDF.object);
					linkAllowed = linkConstraintsUtil.getDoesInstanceSatisfyLinkConstraints(subjectResourceURI, predicateURI, objectResourceURI, context.getRestParams());
				}
				if (linkAllowed) {
					// A link with a missing end point is counted in skippedLinkCnt and dropped
					// with no status entry.
					if (!isEndPointPresent(srcSpecObject, relation.getSource()) || !isEndPointPresent(targetSpecObject, relation.getTarget())) {
						skippedLinkCnt++;
						return null;
					}
					// Only the request is built here. importLinks runs it in the bulk step, so any
					// failure there surfaces after this method has returned.
					IServiceRequest isr = importCommand.importResourcesUsingJAF(projectUri, urlForIdentifier, linkModel, isUpdate, isUnmapped);
					if (isUnmapped && urlForIdentifier != null)
					{
						// An unmapped existing link is registered in the current configuration
						// before its update is executed.
						mapLinkInCurrentConfiguration(urlForIdentifier);
					}
					return new SpecRelationUpdateInformation(isr, relation, isUpdate, isUnmapped);
				}
				// A link the constraints reject is logged and reported as an error, and no request
				// is built.
				String msg = ((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).Error_Invalid_Link_Request_Not_In_Schema;
				logger.error(NLS.bind(msg, relation.getIdentifier()), null);
				importCommand.addErrorStatus(null, NLS.bind(msg, relation.getIdentifier()), null,
						relation.getIdentifier(), null, null, null, importCommand.linkStatus);
				return null;
			} catch (RRSException e) {
				// A forbidden error whose message contains the duplicate-link text counts as
				// imported with an info entry. Any other repository error is reported as a failed
				// import.
				String msg = ((LinkServiceMessages) RRSNLS.getNLS(LinkServiceMessages.class)).Error_Link_Duplicate;
				if(e instanceof ForbiddenException && e.getLocalizedMessage().contains(msg)) {
					importData.setImportCount(importData.getImportCount() + 1);
					importCommand.addInfoStatus(msg, new String[] { "Type", "ReqIF Identifier", "URI" },
							new String[] { "Links", relation.getIdentifier(), urlForIdentifier }, importCommand.linkStatus);// $NON-NLS-1$
				} else {
					logger.error(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).ProjectTemplatePostRequest_Importing_Resource_Failed, relation.getIdentifier()), e);
					importCommand.addErrorStatus(e, NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).ProjectTemplatePostRequest_Importing_Resource_Failed, relation.getIdentifier()),
							null, relation.getIdentifier(), resourceUri, null, null, importCommand.linkStatus);
				}
				return null;
			}
		}
	}

	/**
	 * Registers the link in the current configuration with its own URL as both the concept and the
	 * version URI.
	 */
	private void mapLinkInCurrentConfiguration(String linkUrl)
	{
		MappingParameters params = (MappingParameters) importCommand.getRestParams().init(new MappingParameters());
		params.setConfigurationUri(importCommand.getContext().getConfiguration());
		params.setConceptUri(linkUrl);
		params.setVersionUri(linkUrl);
		IMappingService mappingService = (IMappingService) Activator.getInstance().getService(IMappingService.class);
		mappingService.register(params).execute();
	}

	private IModuleArtifactCreatorFactory createModuleArtifactCreatorFactory(IModuleStorage storage) {
		// The factory gets a NullProgressMonitor, so module artifact creation reports no progress
		// of its own.
		return new ModuleArtifactCreatorFactory(importCommand.getContext(), storage, new NullProgressMonitor());
	}

	private String removeParagraphElementAttributes(String html)
	{
		// Removes all attributes from opening p tags: '<p class="x" id="y">' becomes "<p>". A bare
		// "<p>" does not match, because the pattern needs a space.
		Pattern pattern = Pattern.compile("<p [^>]*>");
		Matcher m = pattern.matcher(html);
		return m.replaceAll("<p>");
		
	}

	/*
	 * Given a new artifact as parsed from the ReqIF import, compare it with the
	 * prior artifact stored at repoUrl in the repository. If it provides any
	 * changes, the prior revision is updated with the new values and returned;
	 * otherwise null is returned.
	 */
	public Artifact updateArtifactIfChanged(Artifact artifact, String repoUrl, boolean isModule,
			boolean isModuleArtifact, boolean shouldServerGenerateTitle, Module parentModule, ModuleData moduleReturnData)
	{
		// Loads the stored revision in one of three ways, strips system properties from it, and
		// merges the new types, attributes, diagrams, content, collection members and heading flag
		// into it. It returns that revision if anything changed, or null if nothing changed or the
		// artifact is missing. moduleReturnData tells those two null cases apart.
		boolean changed = false;

		Artifact previousArtifactRevision = null;
		try
		{
			boolean removed = false;

			try
			{
				if (isModule)
				{
					// Modules are read from the version of repoUrl in the current context and
					// parsed with Module.fromModel. The stored resource is kept as the previous
					// revision.
					String version = importCommand.getContext().getVersion(repoUrl);
					Model existingModel = (Model) IStorageService.RETRIEVE.create(importCommand.getContext()
							.getOauthStorageParams().setURI(version)).execute().getAdapter(Model.class);
					previousArtifactRevision = Module.fromModel(existingModel, repoUrl);
					moduleReturnData.previousRevision = existingModel.getResource(repoUrl);
				}
				else if (isModuleArtifact)
				{
					// check that the artifact still exists
					String version = importCommand.getContext().getVersion(repoUrl);
					// The existence check comes first, so a deleted module artifact raises Gone or
					// NotFound and is treated as removed before the binding is read.
					IStorageService.CHECK.create(importCommand.getContext().getOauthStorageParams().setURI(version))
							.execute();

					// a missing binding raises a not found or gone exception,
					// which is caught below and treats the artifact as removed
					IModuleStorage storage = ModuleStorage.create(importCommand.getContext());

					Binding binding = storage.getModuleBinding(repoUrl, false, false, false);
					previousArtifactRevision = binding;

					// validate that the subject module matches the parent module
					if (parentModule != null)
					{
						// A binding whose module id differs from the parent module's id is flagged
						// as moved, and null is returned without any comparison.
						String existingModuleRef = ((Binding) previousArtifactRevision).getModule();
						if (existingModuleRef != null)
						{
							String newModuleId = parentModule.getId();
							if (newModuleId != null)
							{
								String oldModuleId = getIDForUri(existingModuleRef);
								if (!newModuleId.equals(oldModuleId))
								{
									if (moduleReturnData != null)
									{
										moduleReturnData.artifactMovedModules = true;
										return null;
									}
								}
							}
						}
					}
					moduleReturnData.previousRevision = previousArtifactRevision.getModel().getResource(repoUrl);
				}
				else
				{
					String version = importCommand.getContext().getVersion(repoUrl);
					Model existingModel = (Model) IStorageService.RETRIEVE.create(importCommand.getContext()
							.getOauthStorageParams().setURI(version)).execute().getAdapter(Model.class);
					previousArtifactRevision = Artifact.fromModel(existingModel);
					moduleReturnData.previousRevision = existingModel.getResource(repoUrl);
				}
			}
			catch (GoneException e)
			{
				removed = true;
			}
			catch (NotFoundException e)
			{
				removed = true;
			}
			catch (RRSException e)
			{
				logger.error(RRSNLS.bind(
						((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_64, new Object[]
						{ repoUrl }), e);
			}

			/* The artifact exists in the repo */
			if (previousArtifactRevision != null)
			{
				/*
				 * Clean up the existing artifact of system only properties
				 * before we compare current artifact and the one existing in
				 * the repository
				 */
				importCommand.removeSystemPropertiesInOrderToUpdate(previousArtifactRevision, importCommand.getContext());
				// System-only and unwanted properties are removed from the stored copy first, so
				// they are not compared against the new artifact and are not written back.
				importCommand.removeUnwantedPropertiesInOrderToUpdate(previousArtifactRevision, importCommand.getContext());

				List<String> ofTypeList = artifact.getOfTypeList();
				List<String> previousOfTypeList = previousArtifactRevision.getOfTypeList();
				// If any new type is missing from the stored list, the stored list is replaced
				// with the new types. Replacing the types does not by itself mark the artifact
				// changed.
				for (String ofType : ofTypeList)
				{
					boolean contains = previousOfTypeList.contains(ofType);
					if (!contains)
					{
						previousArtifactRevision.getOfTypeList().clear();
						previousArtifactRevision.getOfTypeList().addAll(ofTypeList);
					}
				}

				String titleAttDefUri = null;
				IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance()
							.getService(IProjectTypeSystemProvider.class);
				IProjectTypeSystem projectTypeSystem = typeSystemProvider.getProjectTypesystem(importData.getProjectUri(), importCommand.getContext().getConfiguration());
				titleAttDefUri = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();

				// Multi-valued definitions are compared as whole value sets further down. Only
				// single-valued attributes go through the one-to-one matching loop.
				Set<String> multiValuedAttributDef = getMultiValuedAttributeDefinitions(artifact, projectTypeSystem);

				//we process multi-value attributes differently,
				//so keep a second list of just single-valued attributes
				List<Attribute> singleValuedAttributes = new ArrayList<Attribute>(artifact.getAttrValList().size());
				for (Attribute attr : artifact.getAttrValList())
				{
					if (!multiValuedAttributDef.contains(attr.getAttrDef()))
					{
						singleValuedAttributes.add(attr);
					}
				}
				
				// each time an update is processed, keep track of the
				// new value and the attribute definition that was updated
				HashMultimap<String,String> multimap = HashMultimap.create();

				for (Attribute attribute : singleValuedAttributes)
				{
					// compare the two attribute lists
					List<Attribute> previousAtts = previousArtifactRevision.getAttrValList();
					boolean found = false;
					for (Attribute previousAtt: previousAtts)
					{
						// skip attributes that were already updated with this value
						boolean alreadyProcessed = multimap.containsKey(previousAtt.getAttrValue()) && multimap.get(previousAtt.getAttrValue()).contains(previousAtt.getAttrDef());

						if (previousAtt.getAttrDef() != null && (previousAtt.getAttrDef().equals(attribute.getAttrDef())) && !alreadyProcessed)
						{
							found = true;
							// A stored null value, or an equal one, needs nothing, and the search
							// for this attribute ends.
							if (previousAtt.getAttrValue() == null || previousAtt.getAttrValue().equals(attribute.getAttrValue()))
							{
								// nothing to do
								break;
							}
							else
							{
								// an empty new title is ignored when the
								// server generates the title
								boolean ignore = false;
								// When the title is server-generated, an empty new title is
								// ignored. A binding with a generated title also clears its stored
								// title value without that counting as a change.
								if ((previousArtifactRevision instanceof Binding && ((Binding) previousArtifactRevision).hasServerGeneratedTitle()) || shouldServerGenerateTitle)
								{
									try
									{
										if (titleAttDefUri != null && previousAtt.getAttrDef().equals(titleAttDefUri))
										{
											if (attribute.getAttrValue() == null || attribute.getAttrValue().equals(""))
											{
												ignore = true;
												if (previousArtifactRevision instanceof Binding && ((Binding) previousArtifactRevision).hasServerGeneratedTitle())
												{
													// clear the stored title value
													previousAtt.setAttrValue("");
												}
											}
										}
									}
									catch (Exception e)
									{
										logger.error(e.getMessage(), e);
									}
								}

								// A title that matches the new value once the stored value is
								// trimmed is not a change, for example stored " Spec " against new
								// "Spec".
								if (!ignore && titleAttDefUri.equals(previousAtt.getAttrDef()))
								{
									if (previousAtt.getAttrValue() != null)
									{
										if (previousAtt.getAttrValue().trim().equals(attribute.getAttrValue()))
										{
											// don't flag title att changes if only change is to remove space.
											ignore = true;
										}
									}
								}
								// The stored primary text is run through the data transform (URI
								// style, byte result, no XML header), and its p-tag attributes are
								// removed. If the result equals the new value, with or without
								// tabs, the text counts as unchanged.
								if (!ignore && importData.primaryTextAttDefUri.equals(previousAtt.getAttrDef()))
								{
									if (previousAtt.getAttrValue() != null)
									{
										IDataTransformService dataTransform = (IDataTransformService) Activator.getInstance().getService(IDataTransformService.class);

										DataTransformParams transformParams = new DataTransformParams();
										transformParams.setStream(StreamUtil.stringToUTFByteStream(previousAtt.getAttrValue()));

										transformParams.setURIStyle(IDataTransformService.URIStyle.URI);
										transformParams.setResultStyle(DataTransformParams.ResultStyle.BYTES);
										transformParams.setIncludeXMLHeader(false);

										// run transformation
										DataTransformResult transformXMLData = dataTransform.transformXMLData(transformParams);

										String updatedRequestBodyString = new String(transformXMLData.getBytes(), Charsets.UTF_8);
										// compare the normalized stored rich text with the new value
										if (updatedRequestBodyString != null)
										{
											updatedRequestBodyString = removeParagraphElementAttributes(updatedRequestBodyString);
											boolean normalizedValuesEqual  = updatedRequestBodyString.equals(attribute.getAttrValue());
											if (normalizedValuesEqual)
											{
												// the text is unchanged once normalized
												ignore = true;
											}
											else
											{
												normalizedValuesEqual = updatedRequestBodyString.replaceAll("\t", "").equals(attribute.getAttrValue());
												if (normalizedValuesEqual)
												{
													// the text is unchanged once normalized and stripped of tabs
													ignore = true;
												}
											}
										}
									}
								}

								if (!ignore)
								{
									changed = true;
									multimap.put(attribute.getAttrValue(), attribute.getAttrDef());
									previousAtt.setAttrValue(attribute.getAttrValue());
								}
							}
							break;
						}
					}

					// A new attribute with no stored entry is added unless it is unset, a link
					// without a value, or an empty description. Empty string literals are kept to
					// clear old values. Other empty values become null before they are added.
					if (!found)
					{
						boolean ignore = false;
						String attrValue = attribute.getAttrValue();
						boolean unset = attribute.isUnset();
						if (!unset)
						{
							// ignore a link attribute without a value
							if (attribute.getType() != null && attribute.getType() == Attribute.Type.RESOURCE && (attrValue == null || attrValue.length() == 0))
							{
								ignore = true;
							}

							// ignore an empty description
							if (!ignore)
							{
								if (importData.descriptionAttDefUri.equals(attribute.getAttrDef()) && (attrValue == null || attrValue.length() == 0))
								{
									ignore = true;
								}

								if (!ignore)
								{
									if (Attribute.Type.STRING_LITERAL.equals(attribute.getType()))
									{
										//always update string literal type values
										//even if the new value is blank
										// we want to remove any existing value, too.
									}
									else
									{
										//for all other types, if the new value is a blank string,
										//then leave the saved value empty
										if (attribute.getAttrValue() != null && attribute.getAttrValue().length() == 0)
										{
											attribute.setAttrValue(null);
										}
									}

									// create new attribute value entry
									multimap.put(attribute.getAttrValue(), attribute.getAttrDef());
									previousArtifactRevision.addAttrVal(attribute);
									changed = true;
								}
							}
						}
					}
				}

				// A multi-valued definition matches when both sides have the same number of values
				// and each new value occurs among the stored ones. For example, [a,b] against
				// [b,a] matches, while [a] against [a,b] is replaced.
				for (String attrDef : multiValuedAttributDef)
				{
					List<Attribute> attributes = artifact.getAttributes(attrDef);
					List<Attribute> previousAttributes = previousArtifactRevision.getAttributesIfExist(attrDef);

					boolean attributesMatch = true;
					if (previousAttributes == null)
					{
						changed = true;
						//attributes don't currently exist in the stored revision
						attributesMatch = false;
					}
					else if (attributes.size() == previousAttributes.size())
					{
						List<String> previousAttrValues = new ArrayList<String>(previousAttributes.size());
						for (Attribute attr : previousAttributes)
						{
							previousAttrValues.add(attr.getAttrValue());
						}

						for (Attribute attr : attributes)
						{
							if (!previousAttrValues.contains(attr.getAttrValue()))
							{
								attributesMatch = false;
								changed = true;
							}
						}
					}
					else
					{
						attributesMatch = false;
						changed = true;
					}

					if (!attributesMatch)
					{
						// A mismatch replaces every stored value of that definition with the new
						// values.
						previousArtifactRevision.removeAllAttributes(attrDef);
						for (Attribute attr : attributes)
						{
							previousArtifactRevision.addAttrVal(attr);
						}
					}
				}

				// Diagram content and diagram image are replaced only when both sides have one and
				// they differ. A diagram present on one side only is left as it is.
				if (artifact.hasDiagram() && previousArtifactRevision.hasDiagram()
						&& !artifact.getDiagram().equals(previousArtifactRevision.getDiagram()))
				{
					previousArtifactRevision.setDiagram(artifact.getDiagram());
					changed = true;
				}

				if (artifact.hasDiagramImage() && previousArtifactRevision.hasDiagramImage()
						&& !artifact.getDiagramImage().equals(previousArtifactRevision.getDiagramImage()))
				{
					previousArtifactRevision.setDiagramImage(artifact.getDiagramImage());
					changed = true;
				}

				// compare the rich content
				if (artifact.isRRCArtifact())
				{
					if (artifact.getRrcContent() != null && !artifact.getRrcContent().equals(previousArtifactRevision.getRrcContent()))
					{
						previousArtifactRevision.setRrcContent(artifact.getRrcContent());
						changed = true;
					}
				}

				if (artifact.isNonEmptyCollection())
				{
					// compare the contained artifacts
					boolean collectionChanged = false;
					if (artifact.getContainedArtifacts() != null && artifact.getContainedArtifacts() == null)
					{
						collectionChanged = true;
					}
					else if (artifact.getContainedArtifacts() == null && artifact.getContainedArtifacts() != null)
					{
						collectionChanged = true;
					}
					else if (artifact.getContainedArtifacts() != null)
					{
						// check to see that all repo entries are in the
						// current copy
						boolean containsAll = artifact.getContainedArtifacts()
								.containsAll(previousArtifactRevision.getContainedArtifacts());
						if (!containsAll)
						{
							collectionChanged = true;
						}
						else
						{
							// check to see that all current entries are in the
							// repo copy
							containsAll = previousArtifactRevision.getContainedArtifacts().containsAll(
									artifact.getContainedArtifacts());
							if (!containsAll)
							{
								collectionChanged = true;
							}
						}
					}

					if (collectionChanged)
					{
						changed = true;

						// complete replacement
						if (artifact.getContainedArtifacts() == null)
						{
							previousArtifactRevision.getContainedArtifacts().clear();
						}
						else
						{
							previousArtifactRevision.getContainedArtifacts().clear();
							previousArtifactRevision.getContainedArtifacts().addAll(artifact.getContainedArtifacts());
						}
					}
				}
				
				// A null heading flag counts as false on both sides, so null against false is not
				// a change.
				if (artifact instanceof Binding && previousArtifactRevision instanceof Binding)
				{
					
					boolean currentHeading = false;
					if (((Binding) artifact).isHeading() == null)
					{
						currentHeading = false;
					}
					else
					{
						currentHeading = ((Binding) artifact).isHeading();
					}
					boolean previousHeading = false;
					if (((Binding) previousArtifactRevision).isHeading() == null)
					{
						previousHeading = false;
					}
					else
					{
						previousHeading = ((Binding) previousArtifactRevision).isHeading();
					}
					if (currentHeading != previousHeading)
					{
						((Binding) previousArtifactRevision).setHeading(currentHeading);
						changed = true;
					}
				}
			}

			else
			/*
			 * The artifact was not found in the repo
			 */
			{
				removed = true;
			}

			if (removed)
			{
				boolean moved = false;
				// A missing artifact of a known parent module is reported as moved. Otherwise it
				// is marked not found, which callers turn into a create.
				if (parentModule != null && moduleReturnData != null)
				{
					// an artifact of a module that was not found is reported
					// as moved to a different module
					moduleReturnData.artifactMovedModules = true;
					moved = true;

					return null;
				}

				if (!moved && moduleReturnData != null)
				{
					moduleReturnData.artifactNotFound = true;
				}
			}

		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}

		if (changed)
		{
			return previousArtifactRevision;
		}
		
		return null;
	}

	/**
	 * Collects the distinct definitions used by the artifact and keeps the ones the type system
	 * declares multi-valued. Definitions unknown to the type system are treated as single-valued.
	 */
	private static Set<String> getMultiValuedAttributeDefinitions(Artifact artifact, IProjectTypeSystem projectTypeSystem) {
		List<Attribute> attrValList = artifact.getAttrValList();
		Set<String> allAttributeDef = new HashSet<String>(attrValList.size());
		for (Attribute attr : attrValList)
		{
			allAttributeDef.add(attr.getAttrDef());
		}

		Set<String> multiValuedAttributeDef = new HashSet<String>();
		for (String attrDef : allAttributeDef)
		{
			AttributeDefinition attributeDefinition = projectTypeSystem.getAttributeDefinition(attrDef);
			if (attributeDefinition != null)
			{
				boolean isMultiValued = attributeDefinition.isMultiValued();
				if (isMultiValued)
				{
					multiValuedAttributeDef.add(attrDef);
				}
			}
		}
		return multiValuedAttributeDef;
	}

	/*
	 * Return the alternate ID for the given URI. The lookup map is built on
	 * first use, scoped to the component given in the X-Component header.
	 */
	public String getIDForUri(String uri)
	{
		// The map is scoped to the component named in the request's X-Component header, or
		// unscoped when the header is absent. If it cannot be built, every call returns null.
		if (uriToIDLookupMap == null)
		{
			// check if ID scope was specified in the request
			String contextUri = null;
			Header componentHeader = importCommand.getContext().getRequest().getFirstHeader("X-Component");
			if (componentHeader != null)
			{
				contextUri = componentHeader.getValue();
			}

			IAlternateIDService alternateIDService = (IAlternateIDService) Activator.getInstance().getService(
					IAlternateIDService.class);
			try
			{
				uriToIDLookupMap = alternateIDService
						.buildAlternateIDMappingForExport(contextUri, importCommand.getContext());
			}
			catch (Exception e)
			{
				logger.error(e.getMessage(), e);
			}
		}

		if (uriToIDLookupMap != null)
		{
			return uriToIDLookupMap.getIDForUri(uri);
		}

		return null;
	}

	/*
	 * Add the given URL to the parent folder given for the identifier in the package
	 */
	public void addToFolder(String identifier, String artifactUrl) throws Exception
	{
		// Delegates with no module folder, so only the package folder or the import's default
		// folder can be chosen.
		addToFolder(identifier, artifactUrl, null);
	}

	/*
	 * Add the given URL to the parent folder given for the identifier in the package.
	 * If no folder is found, moduleFolder and then the default folder are used.
	 */
	public void addToFolder(String identifier, String artifactUrl, String moduleFolder) throws Exception
	{
		// The package's parent folder for the identifier comes first, then the module folder, then
		// the import's default folder.
		String parentFolder = importData.getPackage().getParentFolderForIdentifier(identifier);

		if (parentFolder == null && moduleFolder != null)
		{
			parentFolder = moduleFolder;
		}

		if (parentFolder == null)
		{
			parentFolder = importCommand.getDefaultFolder();
		}

		addToFolderInternal(artifactUrl, parentFolder);
	}

	/*
	 * Move the artifact at the given URL into the given folder.
	 */
	public void addToFolderInternal(String artifactUrl, String parentFolder) throws Exception
	{
		// The move is made through the bookmark service under the active change set, so it is
		// committed together with the rest of the chunk's changes.
		IBookmarkService bookmarkService = (IBookmarkService) Activator.getInstance().getService(IBookmarkService.class);

		// create bookmark params and set params for new bookmark RDF
		BookmarkParams bookmarkParams = (BookmarkParams) importCommand.getContext().getParams().as(BookmarkParams.class);
		bookmarkParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
		bookmarkParams.setParentFolder(parentFolder);
		bookmarkParams.setChangeSet(importCommand.activeChangeSet);
		bookmarkParams.setResourceURL(artifactUrl);

		bookmarkService.updateParent(bookmarkParams);
	}

	/**
	 * Prepares an artifact model for writing. It rewrites diagram references, merges heading text
	 * into the primary text, fixes up references through the id correlators, applies migration
	 * type changes, and strips system attributes. It then ensures the required attributes and
	 * drops invalid ones. It returns whether the title was copied into the primary text.
	 */
	public boolean fixupArtifact(Artifact artifact, SpecObject specObject,
			Specification specification, RRMType.ArtifactFormats artifactFormat, boolean isModuleArtifact, boolean isHeading)
			throws RRSException, IOException, Exception {

		if (artifact.hasDiagram() || artifact.hasDiagramImage()) {
			updateReferencedWrappedResourcesInDiagramArtifact(artifact);
		}
				
		//check if module or if the setting of a heading has been set.
		if (!isHeading && artifact instanceof Binding) {
			if (((Binding) artifact).isHeading() == null) {
				isHeading = false;
			} else {
				isHeading = ((Binding) artifact).isHeading();
			}
		}

		if (isHeading) {

			Attribute primaryTextAtt = null;

			// The primary text attribute is the first one whose definition resolves through
			// getUrlForIdentifier to the primary text definition URI.
			List<Attribute> attrValList = artifact.getAttrValList();
			for (Attribute oAtt : attrValList) {
				if (oAtt.getAttrDef() == null) {
					continue;
				}
				String s = importCommand.getUrlForIdentifier(oAtt
						.getAttrDef());
				if (s != null && s.equals(importData.primaryTextAttDefUri)) {
					primaryTextAtt = oAtt;
					break;
				}
			}

			String objectHeadingAtt = importData.getTypeToHeadingAttributeMap().get(specObject.getTypeRef());
			
			if (objectHeadingAtt!=null){
				
				// if the heading is found, but there is no primary text found, use the
				// object heading as primary text
				if (primaryTextAtt == null) {
					String thisObjectPrimaryTextDefIndentifier = this.getPrimaryTextIDForType(specObject.getTypeRef());
					if(thisObjectPrimaryTextDefIndentifier != null){
						for (Attribute oAtt : attrValList) {
							if (oAtt.getAttrDef() != null && oAtt.getAttrDef().equals(objectHeadingAtt)) {
								oAtt.setAttrDef(thisObjectPrimaryTextDefIndentifier);
								if (!XSDDatatype.XSDENTITY.equals(oAtt.getDatatype())
										&& !Attribute.Type.LITERAL.equals(oAtt.getType())
										&& !XMLLiteralType.theXMLLiteralType.getURI().equals(oAtt.getType())){
									
									oAtt.setAttrValue(new StringBuilder("<div xmlns=\"")
													.append(XmlNamespaces.XHTML.getURL())
													.append("\">")
													.append(oAtt.getAttrValue())
													.append("</div>")
													.toString());
									oAtt.setType(Attribute.Type.LITERAL);
								}
								break;
							}
						}
					}
				}
				// if the heading is found, but there is primary text, insert the heading text at the start of the primary text
				else {
					// When both exist, the heading text is inserted at the start of the primary
					// text, and the heading attribute is then removed from the list.
					for (Attribute oAtt : attrValList) {
						if (oAtt.getAttrDef() != null && oAtt.getAttrDef().equals(objectHeadingAtt)) {
							String obHeadingAttVal = oAtt.getAttrValue();
							
							// only attach the heading if the heading attValue is non-empty
							if (obHeadingAttVal != null && obHeadingAttVal.length() > 0) {
								if (XSDDatatype.XSDENTITY.equals(oAtt.getDatatype())
										|| Attribute.Type.LITERAL.equals(oAtt.getType())
										|| XMLLiteralType.theXMLLiteralType.getURI().equals(oAtt.getType())
										|| XMLLiteralType.theXMLLiteralType.equals(oAtt.getDatatype())
										){
									// keep only the contents of the outer div of an XHTML heading value
									int firstDiv = obHeadingAttVal.indexOf("div");
									if (firstDiv != -1) {
										int firstCloseArrow = obHeadingAttVal.indexOf(">", firstDiv + "div".length() + 1);
										int lastDiv = obHeadingAttVal.lastIndexOf("div");
										if (lastDiv != -1) {
											int lastOpenArrow = obHeadingAttVal.lastIndexOf("<", lastDiv);
											if (lastOpenArrow != -1) {
												obHeadingAttVal = obHeadingAttVal.substring(firstCloseArrow + 1, lastOpenArrow);
											}
										}
									}
								}
								else if (XSDDatatype.XSDstring.equals(oAtt.getDatatype())){
									// A plain string heading is XML-escaped before it is inserted
									// into the XHTML primary text.
									obHeadingAttVal = XMLUtil.escapeStringForXML(obHeadingAttVal);
								}
								
								String primaryTextAttributeContent = primaryTextAtt.getAttrValue();
								
								// put the heading value right after the opening div of the primary text,
								// followed by a separator paragraph when the primary text has content
								if (primaryTextAttributeContent != null) {
									int firstDivStart = primaryTextAttributeContent.indexOf("div");
									if (firstDivStart != -1){
										int firstDivClose = primaryTextAttributeContent.indexOf(">", firstDivStart + "div".length() + 1);
										if (firstDivClose != -1){
											
											// The separator is an empty paragraph whose id is the
											// spec object identifier followed by "_Reqif.Text",
											// for example '<p id="SO-1_Reqif.Text"/>' for SO-1.
											String pUUID = specObject.getIdentifier();
											String headingAndPrimaryTextSeparator = new StringBuilder("<p id=\"") //$NON-NLS-1$
												.append(pUUID)
												.append("_")
												.append("Reqif.Text")
												.append("\"")
												.append("/>")
												.toString();
											try{					
												Document primaryTextAttDocument = XMLUtil.parse(new StringReader(primaryTextAttributeContent));
												String primaryText = ReqIfImportUtilities.getName(primaryTextAttDocument);
												// Primary text that contains no text of its own gets
												// no separator. If the parse fails, the separator is
												// kept and a warning is logged.
												if(primaryText == null || primaryText.length() == 0){
													headingAndPrimaryTextSeparator = "";
												}
											}catch (Exception e){
												String pid = "";
												String objectTypeRef = "";
												if(specObject != null){
													pid = specObject.getIdentifier();
													objectTypeRef = specObject.getTypeRef();
												}
												if(specObject != null){
													logger.warn(NLS.bind("Could not process XHTMLblock for fixupArtifact in SpecObject {0} for attribute {1}", pid, objectTypeRef));
												}
											}
											
											// The heading goes right after the opening div. For
											// example, a div holding "<p>Body</p>" with heading
											// "Title" becomes a div holding "Title", the
											// separator, then "<p>Body</p>".
											String lastPartofPrimaryTextAttributeContent = new StringBuilder(primaryTextAttributeContent.substring(0, firstDivClose + 1))
																									.append(obHeadingAttVal).append(headingAndPrimaryTextSeparator)
																									.append(primaryTextAttributeContent.substring(firstDivClose + 1)).toString();
											
											String primaryTextAttributeContentFinal = lastPartofPrimaryTextAttributeContent;
											primaryTextAttributeContent = primaryTextAttributeContentFinal;
										}
									}									
								}
								else{
									primaryTextAttributeContent = obHeadingAttVal;
								}
								primaryTextAtt.setAttrValue(primaryTextAttributeContent);
							}
							
							// Removing from the list inside the loop is only done together with
							// the break that follows, so the iteration never continues over the
							// changed list.
							attrValList.remove(oAtt);
							break;
						}
					}
				}
			}
			
		}
		
		IIdCorrelatorFactory iidcFac = (IIdCorrelatorFactory)Activator.getInstance().getService(IIdCorrelatorFactory.class);
		// The correlators are built from the maps as they stand at this point of the import, so
		// only attachments and wrappers registered so far can be resolved.
		final IIdCorrelator<String> attToSpecObjCorrelator = iidcFac.createStringMapBasedCorrelator(attachmentsToSpecObIdMap);
		
		final IIdCorrelator<String> boundWrappedResourceToBinaryCorrelator = iidcFac.createStringMapBasedCorrelator(boundWrappedResourceIdToBinaryWrappedURIMapping);
		
		// For module artifacts, any attribute value that contains an attachment name records that
		// attachment's spec object. importLooseRequirements then keeps that object out of the
		// definition.
		if (isModuleArtifact) {			
			for (Attribute attr : artifact.getAttrValList()) {
				for (String wrapRef : attachmentsToSpecObIdMap.keySet()) {
					if (attr.getAttrValue().contains(wrapRef)) {
						if (attachmentsToSpecObIdMap.get(wrapRef) != null) {
							wrappedModuleArtifacts.add(attachmentsToSpecObIdMap.get(wrapRef));
						}
					}
				}				
			}
		}
		
		final ArtifactModelImportFixer artifactModelFixer = new ArtifactModelImportFixer(Activator.getInstance(), importCommand.linkfixupWarnings, importData.primaryTextAttDefUri, attToSpecObjCorrelator, boundWrappedResourceToBinaryCorrelator); 

		final IIdCorrelator<String> wrapperIdToArtifactIdCorrelator = iidcFac.createStringMapBasedCorrelator(wrapperIdToArtifactIdMap);
		
		artifactModelFixer.setWrapperIdToArtifactIdCorrelator(wrapperIdToArtifactIdCorrelator);
				
		final String resourceUri = "http://emptyAboutUrlWorkaround"; //$NON-NLS-1$
		
		final IIdCorrelator<String> idToURICorrelator = iidcFac.createStringMapBasedCorrelator(importData.getIdToURIMapping());
		
		// The fixer resolves package identifiers in the artifact through the correlators and the
		// identifier-to-URI mapping.
		artifactModelFixer.fixResource(resourceUri, artifact, idToURICorrelator);
		
		// Only migration imports can change the artifact's type. A spec object takes precedence
		// over a specification, and the specification passes its resource URI.
		if (importData.getConfig().isMigrationConfiguration()) {
			if (specObject != null) {
				artifact = changeArtifactTypeIfTypeSysAttrDef(artifact, specObject, null);
			} else if (specification != null){
				artifact = changeArtifactTypeIfTypeSysAttrDef(artifact, specification, specification.getResourceUri());
			}
		}
		
		// Runs after the fixup, so attributes whose definitions resolve to system or heading
		// attributes are removed before validation.
		removeSystemPropertiesInOrderToUpdate(artifact);

		if (artifactModelFixer.isSimplified()) {
			specObject.getOrCreateExtendedMetadata().setIsSimplified(true);
			artifact.setIsSimplified(true);
		}

		// Fixup warnings are filed under the specification status for modules and under the
		// spec-object status for everything else.
		if(artifactFormat == RRMType.ArtifactFormats.Module){
			importCommand.addLinkFixupWarningsToStatus(importCommand.specificationStatus, "Artifacts", artifact.getId(), null);
		}
		else{
			importCommand.addLinkFixupWarningsToStatus(importCommand.specObjectStatus, "Artifacts", artifact.getId(), null);
		}
		// A fresh per-call cache of type attributes is passed to the validation, so type lookups
		// are shared only within this call.
		final boolean setPrimaryTextFromTitle = ensureRequiredArtifactModelAttributes(importCommand.getContext(), artifact, specObject, specification, importData.getProjectUri(), artifactFormat, isModuleArtifact);
		final HashMap<String, HashMap<String, Object>> attributeMap = new HashMap<String, HashMap<String, Object>>();
		
		ensureArtifactModelAttributesAreValid(importCommand.getContext(), artifact, attributeMap, importData.getProjectUri());
		
		return setPrimaryTextFromTitle;
	}

	
	/**
	 * During migration, the first configured type-import attribute present on the object picks the
	 * new type through a value-to-type map. Only the first ofType is compared. An unchanged type
	 * is recorded as such. A changed type replaces all types, removes the type-import attributes,
	 * and records the original type and the titles of attributes that were dropped.
	 */
	private Artifact changeArtifactTypeIfTypeSysAttrDef(Artifact artifact, Typeable specObject, String moduleUri) {
		boolean isModule = specObject instanceof Specification;
		
		if (isModule && importData.getModuleTypeImportAttrDefs().isEmpty()) {
			return artifact;
		} else if(!isModule && importData.getArtifactTypeImportAttrDefs().isEmpty()) {
			return artifact;
		}
		
		List<String> attrDefs;
		if (isModule) {
			attrDefs = importData.getModuleTypeImportAttrDefs();
		} else {
			attrDefs = importData.getArtifactTypeImportAttrDefs();
		}
		
		String specObjTypeUri = null;
		
		for (String matchingAttrDefId : attrDefs) {
			SpecObjectValue sov = specObject.getSpecObjectValueByTypeRef(matchingAttrDefId);
			if (sov == null) {
				continue;
			}
			String value = sov.getValue();
			if (isModule) {
				specObjTypeUri = importData.getModuleTypeImportAttrDefMap(value);
			} else {
				specObjTypeUri = importData.getArtifactTypeImportAttrDefMap(value);
			}
			
			break;
		}
		// A null mapped type, or one equal to the current first type, leaves the artifact as it is
		// and records it as unchanged.
		if (specObjTypeUri == null || specObjTypeUri.equals(artifact.getOfTypeList().get(0))) {
			if (isModule) {
				migrationModulesNotChangedType.put(specObject.getIdentifier(), specObject.getTypeRef());
			} else {
				migrationModuleArtifactNotChangedType.put(specObject.getIdentifier(), specObject.getTypeRef());
			}
			return artifact;
		} else {
			String originalArtifactTypeUrl = artifact.getOfTypeList().get(0);
			artifact.getOfTypeList().clear();
			artifact.addOfType(specObjTypeUri);
			for (String attrDefId : attrDefs) {
				artifact.removeAttribute(attrDefId);
			}
			if (isModule) {
				// Each change first gets an empty dropped-attribute list, so the reporting code
				// never meets a missing list for a changed object.
				migrationModulesChangedTypeDroppedAttrsMap.put(specObject.getIdentifier(), new ArrayList<String>());
				migrationModuleChangedTypeOriginalType.put(specObject.getIdentifier(), specObject.getTypeRef());
			} else {
				migrationModuleArtifactChangedTypeDroppedAttrsMap.put(specObject.getIdentifier(), new ArrayList<String>());
				migrationModuleArtifactChangedTypeOriginalType.put(specObject.getIdentifier(), specObject.getTypeRef());
			}	
			IProjectTypeSystem projectTypeSystem = Activator.getInstance().getProjectTypeSystem(importCommand.getContext().getProjectContext(), importCommand.getContext().getConfiguration());
			ObjectType existingType = projectTypeSystem.getObjectType(specObjTypeUri);
			ObjectType originalType = projectTypeSystem.getObjectType(originalArtifactTypeUrl);
			List<String> existingSpecObjTypeAttributes = existingType.getHasAttributes();
			List<String> missingAttrDefsFromExistingType = new ArrayList<String>();
			
			for (Attribute attDef : artifact.getAttrValList()) {
					if (!existingSpecObjTypeAttributes.contains(attDef.getAttrDef())) {
						missingAttrDefsFromExistingType.add(attDef.getAttrDef());
					}
				
			}
			
			List<String> originalTypeAttributes = originalType.getHasAttributes();
			List<String> newTypeAttributes = existingType.getHasAttributes();
			
			// collect the titles of attributes of the original type that the new type lacks,
			// apart from migration, ReqIF and type-import attributes
			List<String> droppedAttrs = new ArrayList<String>();
			// Attributes of the original type that the new type lacks are listed by title. Names
			// starting with "Migration." or "ReqIF.", "ForeignID", and the configured type-import
			// attribute are left out.
			for (String attribute : originalTypeAttributes) {
				if (!newTypeAttributes.contains(attribute)) {
					String name = projectTypeSystem.getAttributeDefinition(attribute).getTitle();
					if (name != null) {
						if (!(name.startsWith("Migration.")
								|| name.startsWith("ReqIF.")
								|| name.equals("ForeignID") 
								|| name.equals(isModule ? importData.getConfig().getModuleTypeImportAttrDef() : importData.getConfig().getArtifactTypeImportAttrDef()))) {
							droppedAttrs.add(projectTypeSystem.getAttributeDefinition(attribute).getTitle());
						}
					}
				}
			}
			
			if (!droppedAttrs.isEmpty()) {
				if (isModule) {
					migrationModulesChangedTypeDroppedAttrsMap.put(specObject.getIdentifier(), droppedAttrs);					
				} else {
					migrationModuleArtifactChangedTypeDroppedAttrsMap.put(specObject.getIdentifier(), droppedAttrs);
				}
			}
			
		}
		
		return artifact;
	}
	
	/**
	 * Reports a migrated module as either unchanged or changed from its original type. A changed
	 * module gets one more entry when attributes were dropped, listed in array form such as
	 * "[Priority, Owner]".
	 */
	public void moduleReportingForTypeSysAttrDef(String moduleId, String moduleUri) {
		if (migrationModulesNotChangedType.containsKey(moduleId)) {
			importCommand.addInfoStatus(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_100b, 
					"Modules", moduleId, importData.getUriForID(migrationModulesNotChangedType.get(moduleId)), null,
					null, moduleUri, ReqifImportExportChangeType.ADDED, importCommand.specificationStatus);
		} else if (migrationModuleChangedTypeOriginalType.containsKey(moduleId)) {
			importCommand.addInfoStatus(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_99b, 
					"Modules", moduleId, importData.getUriForID(migrationModuleChangedTypeOriginalType.get(moduleId)), null,
					null, moduleUri, ReqifImportExportChangeType.ADDED, importCommand.specificationStatus);
			if (!(migrationModulesChangedTypeDroppedAttrsMap.get(moduleId).isEmpty())) {
				importCommand.addInfoStatus(NLS.bind(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_105b, 
						Arrays.toString(migrationModulesChangedTypeDroppedAttrsMap.get(moduleId).toArray(new String[migrationModulesChangedTypeDroppedAttrsMap.get(moduleId).size()]))), 
						"Modules", moduleId, importData.getUriForID(migrationModuleChangedTypeOriginalType.get(moduleId)), null,
						null, moduleUri, ReqifImportExportChangeType.ADDED, importCommand.specificationStatus);
			}
		}
	}

	/**
	 * The artifact counterpart of the module report, filed under the spec-object status.
	 */
	public void moduleArtifactReportingForTypeSysAttrDef(String artifactId, String moduleUri) {
		if (migrationModuleArtifactNotChangedType.containsKey(artifactId)) {
			importCommand.addInfoStatus(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_100a, 
					"Artifacts", artifactId, importData.getUriForID(migrationModuleArtifactNotChangedType.get(artifactId)), null,
					null, moduleUri, ReqifImportExportChangeType.ADDED, importCommand.specObjectStatus);
		} else if (migrationModuleArtifactChangedTypeOriginalType.containsKey(artifactId)) {
			importCommand.addInfoStatus(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_99a, 
					"Artifacts", artifactId, importData.getUriForID(migrationModuleArtifactChangedTypeOriginalType.get(artifactId)), null,
					null, moduleUri, ReqifImportExportChangeType.ADDED, importCommand.specObjectStatus);
			if (!(migrationModuleArtifactChangedTypeDroppedAttrsMap.get(artifactId).isEmpty())) {
				importCommand.addInfoStatus(NLS.bind(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_105a, 
						Arrays.toString(migrationModuleArtifactChangedTypeDroppedAttrsMap.get(artifactId).toArray(new String[migrationModuleArtifactChangedTypeDroppedAttrsMap.get(artifactId).size()]))), 
						"Artifacts", artifactId, importData.getUriForID(migrationModuleArtifactChangedTypeOriginalType.get(artifactId)), null,
						null, moduleUri, ReqifImportExportChangeType.ADDED, importCommand.specObjectStatus);
			}
		}
	}

	/**
	 * Update src attributes in Doors Diagram images.
	 * To make images render, src attribute must point to the wrapped artifact URI.
	 * On import the src points to the ReqIf ObjectID of wrapped image.
	 */

	private void updateReferencedWrappedResourcesInDiagramArtifact(Artifact artifact) {
		// Diagram image styles of the form "Image;image=W1;" become the id "W1" once the prefix
		// and all semicolons are removed. An id with a mapped URI is replaced throughout the
		// diagram by that URI relative to the front-side URL. If parsing fails, the diagram is
		// left untouched.
		if (artifact.hasDiagram()) {
			String content = artifact.getDiagram();
			Document doc = null;
			try {
				doc = XMLUtil.parse(new StringReader(content), false);
				NodeList list = XPathParser.findNodes(
						"/mxGraphModel/root/mxCell/@style", doc);
				for (int i = 0; i < list.getLength(); i++) {
					Node node = list.item(i);
					String nodeStr = node.getNodeValue();
					String transform = nodeStr.replace("Image;image=", "");
					String reqifID = transform.replace(";", "");
					String uri = (String) importData.getIdToURIMapping()
							.get(reqifID);
					if (uri != null) {
						String relativeUri = uri.replace(Config.getInstance()
								.getRDMFrontSideURL(), "");
						content = content.replace(reqifID, relativeUri);
					}
				}
				artifact.setDiagram(content);
			} catch (Exception e) {
				logger.debug("Problem parsing Diagram XML");
			}
		}
		if (artifact.hasDiagramImage()) {
			String content = artifact.getDiagramImage();
			Document doc = null;
			try {
				doc = XMLUtil.parse(new StringReader(content), false);
				// Image src values in the diagram image output are replaced the same way. A parse
				// failure leaves the image content unchanged.
				NodeList list = XPathParser.findNodes(
						"/output/image/@src", doc);
				for (int i = 0; i < list.getLength(); i++) {
					Node node = list.item(i);
					String reqifID = node.getNodeValue();
					String uri = (String) importData.getIdToURIMapping()
							.get(reqifID);
					if (uri != null) {
						String relativeUri = uri.replace(Config.getInstance()
								.getRDMFrontSideURL(), "");
						content = content.replace(reqifID, relativeUri);
					}
				}
				artifact.setDiagramImage(content);
			} catch (Exception e) {
				logger.debug("Problem parsing Diagram XML");
			}
		}
	}

	/**
	 * Removes the heading attribute and all system attributes of the project type system
	 * so that the artifact can be updated. Attributes without a definition are removed too.
	 *
	 * @param artifact
	 */
	private void removeSystemPropertiesInOrderToUpdate(Artifact artifact) {
		// Uses an iterator so attributes can be removed during the walk. Attributes without a
		// definition trigger one warning in total, however many there are. An error on a single
		// attribute is logged, added as a warning, and that attribute is kept.
		String configuration = importCommand.getContext().getConfiguration();
		IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(
				importData.getProjectUri(), configuration);
		List<Attribute> attrValList = artifact.getAttrValList();

		boolean removedEmptyAttributes = false;
		for ( Iterator<Attribute> iterator = attrValList.iterator(); iterator.hasNext(); ) {
			Attribute attribute = iterator.next();
			try {
				String attrDefUrl = attribute.getAttrDef();
				if (attrDefUrl == null || attrDefUrl.length() == 0) {
					iterator.remove();
					removedEmptyAttributes = true;
				} else if (RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI.equals(attrDefUrl) || typeSystem.isSystemAttribute(attrDefUrl)) {
					iterator.remove();
					continue;
				}
			} catch (Exception e) {
				// Log and ignore.
				logger.error(e);
				importCommand.linkfixupWarnings.add(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_96, e.getLocalizedMessage()));
			}
		}
		if (removedEmptyAttributes) {
			importCommand.linkfixupWarnings.add(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_97);
		}
	}

	/**
	 * Ensures use of Requirement Artifact Format. Ensure Title is spec object attribute is set
	 * 
	 * @param reqModel
	 *            Requirement artifact
	 * @return - true if the title was copied into the primary text
	 *  
	 * @throws IOException
	 * @throws RRSException
	 */
	private boolean ensureRequiredArtifactModelAttributes(
			IDoNothingInterface context,
			Artifact reqModel,
			SpecObject specObject,
			Specification spec,
			String projectUrl,
			RRMType.ArtifactFormats artifactFormatsType,
			boolean isModuleArtifact)
			throws RRSException, IOException, Exception {

		// Ensures the artifact format, the primary text for module artifacts, the title, and the
		// description. It flattens XHTML in other attributes to plain text and keeps the original
		// on the mapping value, and returns whether the title was copied into the primary text.
		boolean setPrimaryTextFromTitle = false;
		IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem projectTypeSystem = typeSystemProvider.getProjectTypesystem(projectUrl,
				importCommand.getContext().getConfiguration());

		// A SpecObject carrying a wrapped resource ID skips the primary text handling below.
		boolean wrappedResourceSpecObject = false;
		if (specObject != null && specObject.getExtendedMetadata() != null && specObject.getExtendedMetadata().getWrappedResourceID() != null
				&& specObject.getExtendedMetadata().getWrappedResourceID().length() > 0) {
			wrappedResourceSpecObject = true;
		}

		// check ofType/artifactformat of resource
		String projectScopedArtifactFormatDef = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat).getUrl();
		String projectScopedArtifactFormatsValue = projectTypeSystem.getWellKnownArtifactFormat(artifactFormatsType);
		// A format attribute with the wrong value is removed by hasWellKnownUriModel and replaced
		// with the project's format for this artifact type.
		if (!hasWellKnownUriModel(reqModel, projectScopedArtifactFormatDef,
				projectScopedArtifactFormatsValue)) {
			if (projectScopedArtifactFormatsValue != null) {
				reqModel.addAttrVal(projectScopedArtifactFormatDef,
						projectScopedArtifactFormatsValue, Attribute.Type.RESOURCE);
			}
		}

		// check if primary text exists and has title
		boolean titleCopiedToPrimaryText = false;
		String primaryTextName = null;
		// Wrapper objects keep their primary text untouched. For the others, the first non-empty
		// primary text is parsed. A named text counts as found, a text without a name is flagged
		// blank, and text that cannot be parsed counts as found.
		if (!wrappedResourceSpecObject) {
			String projectScopedPrimaryTextAttrDef = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText).getUrl();
			// walk import data to get primary text
			boolean primaryTextFound = false;
			boolean primaryTextBlankName = false;
			List<Attribute> attrValList = reqModel.getAttrValList();
			for (Attribute attribute : attrValList) {
				if (attribute.getAttrDef() != null && 
						attribute.getAttrDef().equals(projectScopedPrimaryTextAttrDef) &&
						attribute.getAttrValue() != null && attribute.getAttrValue().length() > 0) { 
					try {
						Document parse = XMLUtil.parse(new StringReader(attribute.getAttrValue()));
						primaryTextName = ReqIfImportUtilities.getName(parse);
						if (primaryTextName == null || primaryTextName.length() == 0) {
							primaryTextBlankName=true;
						}
						else {
							primaryTextFound = true;
						}
					} catch (Exception e) {
						// Unparseable XHTML counts as found primary text.
						primaryTextFound = true;
						String id = "";
						String valRef = "";
						if (specObject != null) {
							id = specObject.getIdentifier();
							valRef = specObject.getTypeRef();
						}
						// NOTE: will end up being a no-title condition
						if (specObject != null) {
							logger.warn(NLS.bind("Could not process XHTMLblock for ensureRequiredArtifactModelAttributes in SpecObject {0} for attribute {1}", //$NON-NLS-1$
									id, valRef));
						}
					}
					break;
				}
			}

			// A module artifact with no primary text gets one built from its non-empty title. A
			// non-XHTML title is wrapped in an XHTML div first.
			if (!primaryTextFound && !primaryTextBlankName) {
				// no primary text stored with content. Set it from the title
				TitleInfo info = TitleInfo.getEscapedTitle(context, reqModel, projectTypeSystem, isModuleArtifact);
				if (TitleInfo.hasNonEmptyTitle(info) && isModuleArtifact) {
					titleCopiedToPrimaryText = true;
					String primaryTextVal = null;
					if (info.isXhtml()) {
						// title is already XHTML
						primaryTextVal = info.getTitle();
					} else {
						primaryTextVal = "<div xmlns=\"" + XmlNamespaces.XHTML.getURL() + "\">" + info.getTitle() + "</div>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					reqModel.addAttrVal(projectScopedPrimaryTextAttrDef, primaryTextVal, Attribute.Type.LITERAL);
				}
			} else if (primaryTextBlankName && isModuleArtifact) {
				// Primary text contains no tag name so update it
				TitleInfo info = TitleInfo.getEscapedTitle(context, reqModel, projectTypeSystem, isModuleArtifact);
				if (TitleInfo.hasNonEmptyTitle(info)) {
					// change title of primary text data
					for (Iterator iterator = attrValList.iterator(); iterator.hasNext();) {
						Attribute attribute = (Attribute) iterator.next();
						if (attribute.getAttrDef() != null && 
								attribute.getAttrDef().equals(projectScopedPrimaryTextAttrDef)) {
							titleCopiedToPrimaryText = true;
							String primaryTextVal = null;
							if (info.isXhtml()) {
								// title is already XHTML
								primaryTextVal = info.getTitle();
							} else  {
								primaryTextVal = "<div xmlns=\"" + XmlNamespaces.XHTML.getURL() + "\">" + info.getTitle() + "</div>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
							attribute.setAttrValue(primaryTextVal);
							break;
						}
					}
				}
			}
		}

		String projectScopedTitleAttrDef = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
		String defaultTitle = ""; //$NON-NLS-1$
		if (projectScopedTitleAttrDef != null) {
			// The default title is chosen in order: empty if the primary text has a name; for
			// modules, the specification's long name or "[untitled module n]"; otherwise the
			// object's long name; for derived objects, the attachment file name or "[embedded
			// attachment n]".
			if (primaryTextName != null && primaryTextName.trim().length() > 0) {
				// primary text contains title. Do nothing
				defaultTitle = ""; //$NON-NLS-1$ 
			} else if (artifactFormatsType == RRMType.ArtifactFormats.Module) {
				if (spec != null && spec.getLongName() != null
						&& spec.getLongName().length() > 0) {
					defaultTitle = spec.getLongName();
				} else {
					defaultTitle = "[untitled module " + uniqueModuleNameCount++ + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			} else {
				// get spec object LongName. If no spec object LongName check for Derived attribute
				if (specObject != null && specObject.getLongName() != null
						&& specObject.getLongName().length() > 0) {
					defaultTitle = specObject.getLongName();
				} else {
					// if spec object LongName still null, check for extension
					boolean alreadyHasExtension = false;

					// for derived spec objects use the file name of the originating attachment
					// when it has a wrapped resource and a name with an extension,
					// otherwise default to [embedded attachment n]
					if (specObject != null && specObject.getExtendedMetadata() != null && specObject.getExtendedMetadata().isDerived()) {
						if (specObject.getExtendedMetadata() != null && specObject.getExtendedMetadata().getWrappedResourceID() != null
								&& specObject.getOriginatingAttachmentName() != null) {
							if (specObject.getOriginatingAttachmentName().contains("."))
							{
								// Only the part after the last "/" is kept, for example
								// "docs/spec.ole" becomes "spec.ole". This name already has its
								// extension, so nothing is added below.
								String originatingAttachmentName = specObject.getOriginatingAttachmentName();
								int lastIndexOfDirectory = originatingAttachmentName.lastIndexOf("/"); //$NON-NLS-1$
								if (lastIndexOfDirectory > -1 && originatingAttachmentName.length() > 1) {
									originatingAttachmentName = originatingAttachmentName.substring(lastIndexOfDirectory + 1);
								}
								alreadyHasExtension = true;
								defaultTitle = originatingAttachmentName;
							} else {
								defaultTitle = "[embedded attachment " + uniqueArtifactNameCount++ + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
						} else {
							defaultTitle = "[embedded attachment " + uniqueArtifactNameCount++ + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
					}

					// If originatingAttachmentName contains a ., get the string from the last . forward and add it to defaultTitle
					if (specObject != null && specObject.getOriginatingAttachmentName() != null
							&& specObject.getOriginatingAttachmentName().length() > 0 && !alreadyHasExtension) {
						// Otherwise the attachment's extension is appended to the default title. A
						// non-derived object without a long name and with attachment "pic.png"
						// therefore ends up titled ".png".
						int fileExtensionIndex = specObject.getOriginatingAttachmentName().lastIndexOf('.');
						if (fileExtensionIndex > -1) {
							String fileExtension = specObject.getOriginatingAttachmentName().substring(fileExtensionIndex);
							if (fileExtension.length() > 1) {
								defaultTitle += fileExtension;
							}
						}
					}
					// OLE content is stored as RTF, so ".ole" in the title becomes ".rtf":
					// "spec.ole" becomes "spec.rtf".
					if (defaultTitle.endsWith(".ole")) {
						defaultTitle = defaultTitle.replace(".ole", ".rtf");
					}
				}
			}
			// If the title was copied to the primary text then title is set as empty
			if (titleCopiedToPrimaryText) {
				defaultTitle = ""; //$NON-NLS-1$
				setPrimaryTextFromTitle = true;
			}
		}
	
		String projectScopedDescriptionAttrDef = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description).getUrl();

		// A missing description is added as an empty string literal, so every artifact carries
		// one.
		if (projectScopedDescriptionAttrDef != null) {
			if (!hasWellKnownUriModel(reqModel, projectScopedDescriptionAttrDef, null)) {
				reqModel.addAttrVal(projectScopedDescriptionAttrDef, "", //$NON-NLS-1$
						Attribute.Type.STRING_LITERAL);
			}
		}

		// make attributes legal
		boolean foundExistingTitle = false;
		for ( Iterator<Attribute> iterator = reqModel.getAttrValList()
				.iterator(); iterator.hasNext(); ) {
			Attribute attribute = (Attribute) iterator
					.next();
			// Every literal or entity attribute other than primary text is turned into plain text.
			// Its original XHTML is kept on the mapping value when it holds more than a bare XHTML
			// div around the summary, and cleared otherwise. The summary is then unescaped and
			// typed as a string literal.
			if (attribute.getAttrDef()!=null && !attribute.getAttrDef().equals(importData.primaryTextAttDefUri)) {
				if (XSDDatatype.XSDENTITY.equals(attribute.getDatatype())
						|| Attribute.Type.LITERAL.equals(attribute.getType())) {
					String attValue = attribute.getAttrValue();
					if (attValue != null && attValue.length() > 0) {
						boolean containsXhtml = true;
						String summariseXhtml = Formatter.summariseXhtml(attValue, attValue.length());
						if (attValue.startsWith("<div xmlns=\"http://www.w3.org/1999/xhtml\">") && attValue.endsWith("</div>")) { //$NON-NLS-1$ //$NON-NLS-2$
							String trimmedVal = attValue.substring("<div xmlns=\"http://www.w3.org/1999/xhtml\">".length(), attValue.length()-"</div>".length()); //$NON-NLS-1$ //$NON-NLS-2$
							if (trimmedVal.trim().equals(summariseXhtml)) {
								containsXhtml = false;
							}
						}
						// Keep the original XHTML only where it holds more than plain text.
						String id = null;
						if (specObject != null) {
							id = specObject.getIdentifier();
						} else {
							// With no spec object, the specification's identifier is used, so
							// callers must pass at least one of the two.
							id = spec.getIdentifier();
						}
						if (id != null) {
							MappingValue mappedValueForID = importCommand.getMappedValueForIdentifier(id);
							if (mappedValueForID != null) {
								if (containsXhtml) {
									mappedValueForID.setOriginalXhtmlValue(attribute.getAttrDef(), attValue);
								} else {
									mappedValueForID.setOriginalXhtmlValue(attribute.getAttrDef(), null);
								}
							}
						}
						summariseXhtml = XMLUtil.removeXMLEscape(summariseXhtml);
						attribute.setAttrValue(summariseXhtml);
					}
					attribute.setType(Attribute.Type.STRING_LITERAL);
				}
				// The title gets the default value when it is empty, or when it was copied into
				// the primary text.
				if (projectScopedTitleAttrDef != null && attribute.getAttrDef()!=null
						&& attribute.getAttrDef().equals(
								projectScopedTitleAttrDef)) {
					foundExistingTitle = true;
					// Set the default title when the title is empty,
					// and also when the title was copied to the primary text
					if (attribute.getAttrValue() == null || attribute
							.getAttrValue().length() == 0 || titleCopiedToPrimaryText) { 
						attribute.setAttrValue(defaultTitle);
					}
				}
			}
		}
		// if no Title attribute exists, create one
		if (!foundExistingTitle) {
			reqModel.addAttrVal(projectScopedTitleAttrDef,
					defaultTitle, Attribute.Type.STRING_LITERAL);
		}

		return setPrimaryTextFromTitle;
		
	}

	/**
	 * Only the first attribute with this definition is checked. A null expected value, an RRC
	 * artifact, a collection format, or an equal value counts as present. Any other value is
	 * removed and false is returned, so the caller adds the correct one.
	 */
	private boolean hasWellKnownUriModel(Artifact requirmentModelResource,
			String wellKnownAttDefUri, String projectScopedArtifactFormatsValue) {
		boolean found = false;
		List<Attribute> attrValList = requirmentModelResource.getAttrValList();
		for (Iterator<Attribute> iterator = attrValList.iterator(); iterator
				.hasNext();) {
			Attribute attribute = (Attribute) iterator.next();
			if (attribute.getAttrDef()!=null && attribute.getAttrDef().equals(wellKnownAttDefUri)) {
				if (projectScopedArtifactFormatsValue == null || requirmentModelResource.isRRCArtifact() ||
						attribute.getAttrValue().contains(RRMType.ArtifactFormats.Collection.getName()) ||
						attribute.getAttrValue().equals(projectScopedArtifactFormatsValue)) {
					found = true;
				} else {
					iterator.remove();
				}
				break;
			}
		}
		return found;
	}


	/**
	 * Removes attributes that the artifact's types do not define (unless they are well known),
	 * attributes without a definition, empty user attributes and invalid enum values.
	 *
	 * @throws IOException
	 * @throws RRSException
	 */
	public void ensureArtifactModelAttributesAreValid(IDoNothingInterface context, Artifact reqModel, HashMap<String, HashMap<String, Object>> attributeMap, String projectUrl) throws RRSException, IOException, Exception {
		// For each type, attributes it does not define are removed unless their definition is well
		// known. Unknown definitions are logged and kept. Defined attributes are dropped when they
		// are empty user values or invalid enumeration values. attributeMap caches the attribute
		// set of each type URL across calls.
		IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem projectTypeSystem = typeSystemProvider.getProjectTypesystem(projectUrl,
				importCommand.getContext().getConfiguration());
		// attributes to remove from this object type
		List<Attribute> attributesToRemove = new ArrayList<Attribute>();

		List<String> ofTypeList = reqModel.getOfTypeList();
		for (String typeUrl : ofTypeList) {

			// get attributes definitions for this ofType
			if (typeUrl != null && typeUrl.length() > 0) {
				HashMap<String, Object> attributes = attributeMap.get(typeUrl);
				if (attributes == null) {
					attributes = getAttributesForObjectType(context, attributeMap, typeUrl, projectTypeSystem);
				}

				List<Attribute> attrValList = reqModel.getAttrValList();
				for (Attribute attribute : attrValList) {
					String attrDefURL = attribute.getAttrDef();
					if (attributes.get(attrDefURL) == null) {
						// only keep well known attributes that are known by 
						// the type system.
						AttributeDefinition attributeDefinition = null;
						RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = null;
						boolean isWellKnownAttributeDefinition;
						try {
							attributeDefinition = projectTypeSystem.getAttributeDefinition(attrDefURL);
							if (attributeDefinition != null) {
								wellKnownAttributeDefinition = projectTypeSystem.getWellKnownAttributeDefinition(attributeDefinition);
								isWellKnownAttributeDefinition = (wellKnownAttributeDefinition != null);
							} else {
								// Don't proceed.  Log error and continue to next attribute.
								String identifier = reqModel.getId();
								logger.error(NLS.bind("Error validating ReqIF attribute {0} with identifier {1}", attrDefURL, identifier));
								continue;
							}
						} catch (Exception e) {
							// log this error and continue
							logger.error(e.getMessage(), e);
							continue;
						}

						if (!isWellKnownAttributeDefinition) {
							attributesToRemove.add(attribute);
						}
					} else if (attrDefURL == null) {
						attributesToRemove.add(attribute);
					} else {
						// Remove empty user attributes and invalid EnumValue attributes
						if (shouldRemoveEmptyUserAttribute(projectTypeSystem, attribute)
								|| !isEnumValueValid(projectTypeSystem, attribute)) {
							attributesToRemove.add(attribute);
						}
					}
				}
			}

			// remove the attributes that need removing
			for (Attribute att : attributesToRemove) {
				reqModel.getAttrValList().remove(att);
			}
		}
	}

	/**
	 * Only an empty string literal whose attribute type is declared sameAs the well-known User
	 * type is removed. Empty values of any other type stay.
	 */
	private boolean shouldRemoveEmptyUserAttribute(IProjectTypeSystem projectTypeSystem, Attribute attribute) throws Exception {
		// check for empty value
		boolean shouldRemoveEmptyUserAttribute = false;
		final String attrValue = attribute.getAttrValue();
		if (attrValue != null && attrValue.isEmpty() && attribute.getType() == Attribute.Type.STRING_LITERAL) {
			// check that attribute has well-known User type
			AttributeType attributeType = getAttributeTypeResource(projectTypeSystem, attribute);
			if (attributeType != null && attributeType.getSameAs() != null) {
				shouldRemoveEmptyUserAttribute = RRMType.WellKnownTypes.User.getURI().equals(attributeType.getSameAs());
			}
		}
		return shouldRemoveEmptyUserAttribute;
	}
	
	/*
	 * checks if attribute has a value of type EnumValue that corresponds to enumeration values defined as attribute constraints
	 */
	private boolean isEnumValueValid(IProjectTypeSystem projectTypeSystem, Attribute attribute) throws Exception {
		// Only resource-valued enumerations are checked. Such a value is valid when it equals the
		// URL of one of the enumeration's list items, and the search stops at the first match.
		// Every other attribute counts as valid.
		boolean isValid = true; 
		// attempt to find enumValue corresponding to enumeration values defined as attribute values 
		// (Note: these limitations apply to enums checked:
		// 1.  checking enums of resource type only
		// 2.  not checking applicable "is the value valid for the attrDef"
		// 3.  checking only enums of single values) 
		String attrValue = attribute.getAttrValue();
        if (attrValue != null && attribute.getType() == Attribute.Type.RESOURCE) {
        	AttributeType attributeType = getAttributeTypeResource(projectTypeSystem, attribute);
        	if (attributeType != null && attributeType.isEnumeration() ) {
            	List<ListItem> enumEntries = attributeType.getListItems();
            	Iterator<ListItem> it = enumEntries.iterator();
        		isValid = false;
            	ListItem enumEntry;
                while (it.hasNext() && !isValid) {
                	enumEntry = it.next();
                	isValid = attrValue.equals(enumEntry.getUrl());
                }
        	} 
        }
        return isValid;
	}
	
	/**
	 * adds all attributes of the given type to the temp map so the value for an attribute can be calculated once. 
	 */
	private HashMap<String, Object> getAttributesForObjectType(IDoNothingInterface context, 
			HashMap<String, HashMap<String, Object>> attributeMap,
			String typeUrl, IProjectTypeSystem projectTypeSystem) throws Exception {
		
		// The map is registered before it is filled. An unknown type leaves it empty, so later
		// every non-well-known attribute of that type is removed. Only key presence matters, and
		// the values are plain markers.
		HashMap<String,Object> attributes = new HashMap<String, Object>();
		attributeMap.put(typeUrl, attributes);
		
		//Look up the list of attributes associated with the type of this specObject
		ObjectType type = projectTypeSystem.getObjectType(typeUrl);
		if(type != null) {
		List<String> hasAttributes = type.getHasAttributes();
		
		for(String attributeURL : hasAttributes){
			Object existing = attributes.get(attributeURL);
			if(existing == null) {
					attributes.put(attributeURL, new Object());
				
			}
		}
		
		}
		
		return attributes;
	}
	
	/**
	 * A wrapper ID in the metadata wins over diagram references. Without metadata, the format is
	 * Text.
	 */
	public RRMType.ArtifactFormats setArtifactFormatsValueFromSpecObject(SpecObject specObject) {
		RRMType.ArtifactFormats value = RRMType.ArtifactFormats.Text;
		if(specObject.getExtendedMetadata() != null) {
			if(specObject.getExtendedMetadata().getWrappedResourceID() != null) {
				value = RRMType.ArtifactFormats.WrapperResource;
			} else if(specObject.getExtendedMetadata().hasDiagramRefs()) {
				value = RRMType.ArtifactFormats.Diagram;
			}
		}
		return value;
	}
	
	/**
	 * Returns the attribute type named by the definition's range, or null when the definition or
	 * its range is unknown.
	 */
	private AttributeType getAttributeTypeResource(IProjectTypeSystem projectTypeSystem, Attribute attribute) {
		AttributeDefinition attributeDefinition = projectTypeSystem.getAttributeDefinition(attribute.getAttrDef());
		if (attributeDefinition != null && attributeDefinition.getRange() != null) {
			String rangeUri = attributeDefinition.getRange();
			return projectTypeSystem.getAttributeType(rangeUri);		
		} else {
			return null;
		}								
	}
	
	/**
	 * Serializes the model and removes the fixed placeholder URL, so the about becomes empty. The
	 * model is then sent as an update to newLocation under the active change set, with the
	 * previous revision passed as request user data.
	 */
	public void internallyPutArtifactModel(Model model, Resource previousRevision, String projectUrl, String newLocation, String oldLocation, String contentType, RRCConstants.Service service, InternalHttpExecutionContext context) throws RRSException, UnsupportedEncodingException,Exception{		
		String rdfXML = RDFWriterUtil.serializeModelToString(RRMProjectTemplates.getWriter(model), model, "");
		
		// strip the placeholder "about" URL so it serializes as an empty about
		rdfXML = rdfXML.replace("http://emptyAboutUrlWorkaround", "");
		
		ArtifactParams artifactParams = (ArtifactParams) context.getRestParams().init(new ArtifactParams());
		artifactParams.setURI(newLocation)
			.setContentType(contentType)
			.setStream(StreamUtil.stringToUTFByteStream(rdfXML))
			.setChangeSet(importCommand.activeChangeSet);
		artifactParams.setConceptUri(newLocation);
		artifactParams.setProjectContext(projectUrl);
		
		artifactParams.setUserData("previousRevision", previousRevision);
		IServiceRequest request = IArtifactService.UPDATE.create(artifactParams);
		request.execute();
	}
	
	
	
	/**
	 * Empties the about attributes of the original URI and of the placeholder URL before creating,
	 * for example rdf:about="X" becomes rdf:about="". Forbidden errors are rethrown. Other
	 * failures are recorded as import errors and null is returned.
	 */
	public String internallyPostArtifactModel(Model model, String projectUrl, String contentType, RRCConstants.Service service, InternalHttpExecutionContext context, String originalUri, String nameSlug, boolean isModule) throws UnsupportedEncodingException,Exception{
		String rdfXML = RDFWriterUtil.serializeModelToString(RRMProjectTemplates.getWriter(model), model, "");
		
		// turn the original URI into an empty "about" so a new resource gets created
		if (originalUri != null) {
			rdfXML = rdfXML.replace("rdf:about=\"" + originalUri + "\"", "rdf:about=\"\"");
		}
		
		// strip the placeholder "about" URL so it serializes as an empty about
		rdfXML = rdfXML.replace("http://emptyAboutUrlWorkaround", "");
		
		String uriLoc = null;
		String uuid = null;
		
		
		ArtifactParams artifactParams = (ArtifactParams) context.getRestParams().init(new ArtifactParams());
		artifactParams.setURI(service.getServiceURI().getRRSFrontingResourceUrl())
			.setContentType(contentType)
			.setStream(StreamUtil.stringToUTFByteStream(rdfXML))
			.setChangeSet(importCommand.activeChangeSet);
		
		if (nameSlug != null) {
			artifactParams.setName(nameSlug);
		}
		
		try {
			IServiceRequest request = IArtifactService.CREATE.create(artifactParams); 
			IServiceResponse response = request.execute();
			if (response.getProperty("uid") != null) {
				uuid = response.getProperty("uid").toString();
			}
			uriLoc = response.getURI();
		} catch (Exception ex) {
			// rethrow forbidden errors, record any other failure as an import error
			if (ex instanceof ForbiddenException) {
				throw ex;
			    
			} else {
				String msg = "Unexpected response while creating requirement: " + context.getResponse().getStatusLine().toString();
				logger.error(msg, ex);
                importCommand.addErrorStatus(
                		NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_Unexpected_response_while_creating_, context.getResponse().getStatusLine().toString()),  
                		null, null, null, importCommand.specObjectStatus);
			}
		}
		
		// On success, the trimmed location is mapped to the response uid read as a decimal number,
		// and that location is returned.
		if(uriLoc != null) {
			uriLoc = RequestUtils.getBaseUri(uriLoc, false);
			if(uuid != null) {
				importData.getIdToResourceURIMapping().put(uriLoc, new BigInteger(uuid));
			}
			
		}
		
		return uriLoc;	
	}

	/** this method checks if there is an attribute mapped to primaryTextAttDef and returns its identifier
	 * 
	 * */
	public String getPrimaryTextIDForType(String typeRef) {
		// Cached per type ref. On a miss the scan covers every spec object type in the package,
		// not only typeRef's own type, and the first attribute definition mapped to primary text
		// is cached under typeRef. Without a primary text definition URI, the result is null.
		String primaryTextId = objectTypeToPrimaryTextIDMap.get(typeRef);
		
		if(primaryTextId == null && importData.primaryTextAttDefUri != null) {
			for(SpecObjectType specObjectType : importData.getPackage().getSpecObjectTypes()) {
				for(com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition attDef : specObjectType.getAttributeDefinitions()) {
					String attDefUri = importData.getIdMappingForImport().getPrimaryUriForID(attDef.getIdentifier());
					if(importData.primaryTextAttDefUri.equals(attDefUri)) {
						primaryTextId = attDef.getIdentifier();
						
						//Cache it
						objectTypeToPrimaryTextIDMap.put(typeRef,primaryTextId);
						return primaryTextId;
					}
				}
			}
		}
		return primaryTextId;
	}
}

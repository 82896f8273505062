/*
 * Implements the server side of the buildable subset service. It parses subset XML from clients,
 * runs create, modify and delete requests as advisable process operations, and stores subsets
 * through a storage client picked by BuildableSubsetController's legacy JFS switch. Checks on the
 * requesting client's foundation version decide whether criteria, work item references and
 * properties are stripped, restored, or moved between scm paths and work item criteria for clients
 * of older versions. SPARQL queries over stored subsets go through a JfsQueryUtil, and one query
 * is rewritten for clients before 4.0.3. Migration entry points move old workspace based subsets,
 * description work items, owner and visibility settings, and whole JFS contents into newer forms,
 * while instance fields cache the repository URL and process areas and a static field caches the
 * work item migration indicator.
 */
package com.ibm.team.enterprise.internal.buildablesubset.service;

import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.internal.common.model.query.BaseBuildDefinitionQueryModel;
import com.ibm.team.enterprise.build.buildmap.common.IBuildMapService;
import com.ibm.team.enterprise.build.common.DependencyBuildPropertyFactory;
import com.ibm.team.enterprise.buildablesubset.common.BuildSubsetOperatorFactory;
import com.ibm.team.enterprise.buildablesubset.common.BuildSubsetRuleParserFactory;
import com.ibm.team.enterprise.buildablesubset.common.BuildableSubsetQuery;
import com.ibm.team.enterprise.buildablesubset.common.IBuildSubsetBinaryOperator;
import com.ibm.team.enterprise.buildablesubset.common.IBuildSubsetRule;
import com.ibm.team.enterprise.buildablesubset.common.IBuildSubsetRuleProcessor;
import com.ibm.team.enterprise.buildablesubset.common.IBuildableFileDesc;
import com.ibm.team.enterprise.buildablesubset.common.IBuildableSubset;
import com.ibm.team.enterprise.buildablesubset.common.IBuildableSubsetCriteria;
import com.ibm.team.enterprise.buildablesubset.common.IBuildableSubsetHandle;
import com.ibm.team.enterprise.buildablesubset.common.IBuildableSubsetService;
import com.ibm.team.enterprise.buildablesubset.common.IBuildableSubsetSubsetCriteria;
import com.ibm.team.enterprise.buildablesubset.common.IBuildableSubsetWorkItemCriteria;
import com.ibm.team.enterprise.buildablesubset.common.impl.BuildableSubset;
import com.ibm.team.enterprise.buildablesubset.common.impl.BuildableSubsetHandle;
import com.ibm.team.enterprise.buildablesubset.common.impl.BuildableSubsetWorkItemCriteria;
import com.ibm.team.enterprise.buildablesubset.common.process.ProcessConstants;
import com.ibm.team.enterprise.buildablesubset.common.util.BuildableSubsetHandleParser;
import com.ibm.team.enterprise.buildablesubset.common.util.BuildableSubsetParser;
import com.ibm.team.enterprise.buildablesubset.common.util.BuildableSubsetSerializer;
import com.ibm.team.enterprise.buildablesubset.common.util.BuildableSubsetUtil;
import com.ibm.team.enterprise.buildablesubset.service.BuildableSubsetController;
import com.ibm.team.enterprise.internal.buildablesubset.service.nls.Messages;
import com.ibm.team.enterprise.jfs.commons.query.JfsQueryAPI;
import com.ibm.team.enterprise.jfs.commons.query.JfsQueryUtil;
import com.ibm.team.enterprise.jfs.commons.sdk.JfsClientUtil;
import com.ibm.team.enterprise.jfs.commons.sdk.JfsClientUtilAPI;
import com.ibm.team.enterprise.rdf.query.common.IDependencyQueryService;
import com.ibm.team.enterprise.rdf.query.common.select.result.Binding;
import com.ibm.team.enterprise.rdf.query.common.select.result.IQueryResults;
import com.ibm.team.enterprise.rdf.query.common.select.result.SelectResult;
import com.ibm.team.enterprise.rdf.query.common.select.result.SelectResultFeedParser;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService;
import com.ibm.team.enterprise.systemdefinition.common.util.Namespace;
import com.ibm.team.enterprise.systemdefinition.common.util.TagWithNS;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.audit.IAuditService;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * getService, getAuthenticatedContributor, getRequestingConfigurationVersions and
 * isRequestingConfigurationGreaterOrEqual are called unqualified throughout and are not defined
 * here, so they come from AbstractService; the version checks all test the
 * com.ibm.team.jazz.foundation configuration of the current request.
 */
public class BuildableSubsetService extends AbstractService implements IBuildableSubsetService{

	/**
	 * Limit on numTrials in updateBuildableSubsetWithLicenseCheck; starting from 1 with a one
	 * second sleep per retry, a 403 is retried at most 120 times, about two minutes, before it is
	 * rethrown.
	 */
	private final static int MAX_NUM_OF_TRIALS_WAITING_FOR_LICENSE = 120;
	/**
	 * Class path locations of the RDF indexing rule resources for the subset storage area and the
	 * transitory file list storage area.
	 */
	public static final String INDEXING_RULES_RDF_RESOURCE_PATH = "/com/ibm/team/enterprise/internal/buildablesubset/service/indexing_rules.rdf"; //$NON-NLS-1$
	public static final String TRANSITORY_FILE_LIST_INDEXING_RULES_RDF_RESOURCE_PATH = "/com/ibm/team/enterprise/internal/buildablesubset/service/transitory_file_list_indexing_rules.rdf"; //$NON-NLS-1$

	/**
	 * Logging category for diagnostic information of this service.
	 */
	public static Log logger = LogFactory.getLog(BuildableSubsetService.class);

	/**
	 * Starts as the public repository URL; makeJfsClient resets it on every call, and it is passed
	 * to the serializer and to the storage representation methods. The process methods reassign it
	 * only when it is null.
	 */
	private String fRepositoryLocation = getPublicRepositoryURL();

	/**
	 * Output options for transformToString: indentation switched on with an indent amount of
	 * three, given through the Xalan specific property key.
	 */
	private static final String YES = "yes"; //$NON-NLS-1$
	private static final String INDENT_AMOUNT = "{http://xml.apache.org/xalan}indent-amount"; //$NON-NLS-1$
	private static final String THREE = "3"; //$NON-NLS-1$
	/**
	 * Charset used for every conversion between XML text and bytes here, for URL decoding of
	 * descriptions and for parsing query result feeds.
	 */
	protected static final String UTF_8 = "UTF-8"; //$NON-NLS-1$
	/**
	 * Initial capacity of the output buffer in transformToString; it grows past this as needed.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 4096;
	private static final String COLON = ":";
	/**
	 * Element local names for the slug mapping XML; with BSM_PREFIX they give names such as
	 * bsm:oldSlug, and the bsm prefix is bound to MAPPING_NAMESPACE on the root element.
	 */
	private static final String BUILDABLE_SUBSET_SLUG_MAPPING = "BuildableSubsetSlugMapping";
	private static final String NEW_SLUG = "newSlug";
	private static final String OLD_SLUG = "oldSlug";
	private static final String BSM_PREFIX = "bsm:";
	/**
	 * Namespaces for the slug mapping document: rdf for the root element, bsm for mapping
	 * elements, and the xmlns namespace used to declare both prefixes as attributes.
	 */
	public static final Namespace RDF_NAMESPACE = new Namespace("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf");
	public static final TagWithNS RDF_RDF_TAG = new TagWithNS(RDF_NAMESPACE, "RDF");
	public static final Namespace MAPPING_NAMESPACE = new Namespace("http://www.ibm.com/team/enterprise/buildablesubset/mappings", "bsm");
	public static final Namespace XMLNS_NAMESPACE = new Namespace("http://www.w3.org/2000/xmlns/", "xmlns");

	/**
	 * Cached work item migration indicator shared by every instance because it is static: null
	 * until isPutWorkItemIntoPathFor5xClients reads it from JFS storage or migrateSubsetWorkItems
	 * sets it to true, after which no further read is made.
	 */
	private static Boolean putWorkItemIntoPathFor5xClients = null;

	/**
	 * Filled on first use by getAllProcessAreas and then reused for the life of this instance.
	 */
	private List<IProcessAreaHandle> fProcessAreas;

	/**
	 * The old subset handles query is built once with this placeholder as its argument and split
	 * around it, giving the fixed text before and after the argument; kludgeQuery compares
	 * incoming queries against those two pieces.
	 */
	private static final String QUERY_RECOGNIZER_DUMMY_ARG = "________________________________"; //$NON-NLS-1$
	private static final String[] QUERY_RECOGNIZER_getOldBuildableSubsetHandlesQuery = getQueryRecognizer(BuildableSubsetQuery.getOldBuildableSubsetHandlesQuery(QUERY_RECOGNIZER_DUMMY_ARG));

	/**
	 * Parses the XML, finds the subset's build definition and its process area, and runs the save
	 * as an AdvisableOperation in that process area so process advice applies. The string returned
	 * by the storage client is passed back as the operation's report data and read after
	 * adviseAndExecute; null is returned when there was none.
	 */
	@Override
	public String createBuildableSubset(String buildableSubsetXML)
			throws TeamRepositoryException {
		try {
			BuildableSubsetParser parser = new BuildableSubsetParser();

			//get the subset object for proper parsing and validation
			IBuildableSubset buildableSubset = (IBuildableSubset) parser.parse(buildableSubsetXML, !needToCopy50xWorkItemsTo60Model());

			//Locate the build definition for the build subset
			IBuildDefinition buildDefinition = fetchBuildDefinition(buildableSubset);

			//get the ProcessArea
			IProcessArea processArea = getProcessArea(buildDefinition);

			//Get the process operation
			IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
			IServerProcess serverProcess = processService.getServerProcess(processArea);

			final String[] actions;

			// Only the subset's top level criteria are checked; one dynamic criterion there
			// switches to the dynamic create action set that the process configuration sees.
			if(containsDynamicCriteria(buildableSubset)){
				actions = ProcessConstants.SAVE_BUILDABLE_SUBSET_OPERATION_CREATE_DYNAMIC_ACTIONS;
			} else {
				actions = ProcessConstants.SAVE_BUILDABLE_SUBSET_OPERATION_CREATE_ACTION;
			}

			// The anonymous operation captures buildableSubset and actions; run stores the storage
			// result with setReportData because that is how it reaches the code after
			// adviseAndExecute.
			AdvisableOperation op = new AdvisableOperation("com.ibm.teamz.langdef.buildablesubset.saveBuildableSubset", null, processArea){
				@Override
				public IOperationReport run(IBehaviorConfiguration configuration,IProgressMonitor monitor) throws TeamRepositoryException {
					String result = createBuildableSubsetWithoutProcess(buildableSubset);
					if(result != null){
						setReportData(new String[]{result});
					}
					return null;
				}
				@Override
				public String[] getActions() throws TeamRepositoryException {
					return actions;
				}
			};
			serverProcess.adviseAndExecute(op);
			String[] data = op.getReportData();
			if (data == null || data.length == 0) return null;
			else return data[0];
		} catch(TeamRepositoryException e){
			throw e;
		} catch(Exception e){
			throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetService_ERROR_DEFAULT, e.getMessage()), e);
		}
	}

	/**
	 * Helper method for clients older than 6.0.1 which may not send all data of a subset.
	 * Copies the properties of the previous subset and the "alwaysBuild" flag of files
	 * which were already in the previous subset into the specified subset.
	 * For clients older than 6.0 the criteria references of those files and the
	 * criteria they refer to are carried over as well.
	 *
	 * @param subset IBuildableSubset
	 * @param previousSubsetSlug String
	 * @throws TeamRepositoryException
	 */
	private void keepDataLostByOlderClient(IBuildableSubset subset, String previousSubsetSlug) throws TeamRepositoryException {
		// Does nothing for an empty or null previous slug or when the request reports no
		// configuration versions, so only requests that report a foundation version below 6.0.1
		// are patched.
		if (previousSubsetSlug!=null && !previousSubsetSlug.isEmpty() && getRequestingConfigurationVersions()!=null) {
			boolean pre601 = !isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] { 6, 0, 1 });
			if (pre601) {
				try {
					// The previous subset is always read through a JFS client here, whichever
					// storage the legacy switch selects.
					IBuildableSubsetStorageClient client = makeJfsClient();
					IBuildableSubset previousSubset = client.retrieveBuildableSubset(previousSubsetSlug);
					// With no previous subset there is nothing to copy and the incoming subset is
					// saved as sent.
					if (previousSubset==null) {
						// Nothing to do!
						return;
					}
					// Previous properties overwrite incoming properties with the same key, and
					// keys only in the incoming subset stay.
					subset.getProperties().putAll(previousSubset.getProperties());

					// Clients prior to 6.0 do not send criteria, so carry over the previous
					// criteria references of the files and the criteria they refer to.
					boolean pre600 = !isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] { 6, 0, 0 });
					// allReferences stays null unless the client is below 6.0 and the previous
					// subset had criteria; null makes the loop skip reference copying and skips
					// addRelevantCriteria.
					Set<String> allReferences = null;
					if (pre600 && !previousSubset.getCriteria().isEmpty()) {
						allReferences = new HashSet<String>();
					}

					if (previousSubset.getBuildableFileDescs()!=null && !previousSubset.getBuildableFileDescs().isEmpty()) {
						// Maps each previous file desc to itself, so a lookup with an incoming
						// desc that is equal under IBuildableFileDesc.equals returns the stored
						// previous desc and its flags.
						Map<IBuildableFileDesc, IBuildableFileDesc> prevDescs=new HashMap<IBuildableFileDesc, IBuildableFileDesc>(previousSubset.getBuildableFileDescs().size());
						for (IBuildableFileDesc temp : previousSubset.getBuildableFileDescs()) {
							prevDescs.put(temp,  temp);
						}
						for (IBuildableFileDesc desc : subset.getBuildableFileDescs()) {
							IBuildableFileDesc existing = prevDescs.get(desc);
							if (existing!=null) {
								// alwaysBuild is copied for every matched file for all clients
								// below 6.0.1; files new in the incoming subset keep their own
								// flag.
								desc.setAlwaysBuild(existing.isAlwaysBuild());

								if (allReferences!=null) {
									desc.getCriteriaReferences().addAll(existing.getCriteriaReferences());

									// Each reference and each of its slash separated prefixes is
									// collected; for example a/b/c adds a/b/c, a/b and a, so
									// enclosing subset criteria count as referenced.
									for (String reference : existing.getCriteriaReferences()) {
										while (reference!=null && !reference.isEmpty()) {
											allReferences.add(reference);
											int slash = reference.lastIndexOf('/');
											if (slash ==-1) {
												reference = null;
											} else {
												reference = reference.substring(0, slash);
											}
										}
									}
								}
							}
						}
					}

					if (allReferences!=null) {
						// Starts at the top level with no parent and an empty prefix; matching top
						// level criteria are appended to the incoming subset.
						addRelevantCriteria(previousSubset.getCriteria(), allReferences, subset, null, "");
					}
				} catch (Exception e) {
					throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetService_ERROR_UPDATE, e.getMessage()), e);
				}
			}
		}
	}

	/**
	 * Walks a criteria tree and builds each criterion's reference path as prefix plus slash plus
	 * UUID, or just the UUID at the top level; prefix p and UUID u give p/u. Dynamic criteria are
	 * kept; static ones are kept when their path is in allReferences, or, for subset criteria,
	 * when a child survived. A criterion without a UUID is dropped. Kept top level criteria are
	 * added to targetSubset, dropped nested ones are removed from their parent's child list, and
	 * the top level list passed in is left unchanged.
	 */
	private void addRelevantCriteria(List<IBuildableSubsetCriteria> criteriaToCheck, Set<String> allReferences, IBuildableSubset targetSubset, IBuildableSubsetSubsetCriteria parentCriterion, String referencePrefix) {
		Iterator<IBuildableSubsetCriteria> it = criteriaToCheck.iterator();;
		while (it.hasNext()) {
			IBuildableSubsetCriteria criterion=it.next();
			boolean shouldAdd = false;
			if (criterion.isDynamic()) {
				shouldAdd = true;
			} else if (criterion.getUUID()!=null) {
				StringBuilder referenceToCheck = new StringBuilder(referencePrefix);
				if (!referencePrefix.isEmpty()) {
					referenceToCheck.append('/');
				}
				referenceToCheck.append(criterion.getUUID().getUuidValue());
				shouldAdd = allReferences.contains(referenceToCheck.toString());

				if (criterion instanceof IBuildableSubsetSubsetCriteria) {
					IBuildableSubsetSubsetCriteria subsetCriterion = (IBuildableSubsetSubsetCriteria) criterion;
					// Recursing before the emptiness check below means that check sees only the
					// children that survived pruning, so a non-empty list proves some descendant
					// is kept.
					addRelevantCriteria(subsetCriterion.getChildCriteria(), allReferences, targetSubset, subsetCriterion, referenceToCheck.toString());
					// We also need to add the subset if there are any child copies of this subset which are to be included.
					// In this case, we don't have an explicit reference to the subset criteria.
					if (!shouldAdd && !subsetCriterion.getChildCriteria().isEmpty()) {
						shouldAdd=true;
					}
				}
			}

			// Only top level criteria are added to the target; kept nested criteria come along
			// inside their kept parent.
			if (shouldAdd) {
				if (parentCriterion==null) {
					targetSubset.getCriteria().add(criterion);
				}
			} else {
				if (parentCriterion!=null) {
					it.remove();
				}
			}
		}
	}


	/**
	 * Always builds a JFS backed client, whatever the legacy switch says, using a new default
	 * JfsClientUtil and a freshly read public repository URL.
	 */
	protected IBuildableSubsetStorageClient makeJfsClient() throws Exception {
		fRepositoryLocation = getPublicRepositoryURL();
		return new JfsBuildableSubsetClient(fRepositoryLocation, makeDefaultClient());
	}


	/**
	 * The legacy switch is read on every call, so code that toggles it, as the migration methods
	 * do, gets a client for whichever storage is enabled at that moment.
	 */
	protected IBuildableSubsetStorageClient makeStorageClient() throws Exception {
		IBuildableSubsetStorageClient result = null;
		
		if (!BuildableSubsetController.isLegacyJFSStorageEnabled()) {
			result = BuildableSubsetStorageClient.makeClient(this, "com.ibm.teamz.buildablesubset");
		} else {
			result= makeJfsClient();
		}

		return result;
	}


	/**
	 * Protected, so a subclass can supply another JfsClientUtil; built for this service and its
	 * component id.
	 */
	protected JfsClientUtil makeDefaultClient() {
		return JfsClientUtilAPI.makeDefaultClient(this,getComponentId());
	}
	
	/**
	 * Uses the query API from SubsetQueryAPI when it gives one; otherwise builds a JfsQueryAPI
	 * whose wait time is the dependency query service's index update wait time multiplied by 1000,
	 * so 30 gives 30000.
	 */
	private JfsQueryUtil makeJfsQueryUtil() throws Exception {
		JfsQueryAPI api = SubsetQueryAPI.makeClient(this, "com.ibm.teamz.buildablesubset");
		
		if (api==null) {
			long timeout = ((IDependencyQueryService) getService(IDependencyQueryService.class)).getIndexUpdateWaitTime();
			api=new JfsQueryAPI(this, "com.ibm.teamz.buildablesubset", timeout*((long)1000));
		}

		return api;
	}


	/**
	 * Stores the subset with no process advice and no owner check; createBuildableSubset and
	 * modifyBuildableSubset call it from inside their advisable operations. Work item ids in scm
	 * paths from older clients are turned into criteria first.
	 */
	@Override
	public String createBuildableSubsetWithoutProcess(IBuildableSubset buildableSubset) throws TeamRepositoryException {
		IBuildableSubsetStorageClient client = null;

		try{
			copy50xWorkItemsTo60ModelIfNecessary(buildableSubset);

			client = makeStorageClient();
			return client.createNewBuildableSubset(buildableSubset);
		} catch(Exception e){
			//Check to see if the caller is trying to create an existing subset
			if(client != null && client.getJfsClientUtil() != null &&
					client.getJfsClientUtil().isError(e, HttpURLConnection.HTTP_CONFLICT) && buildableSubset != null){
				throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetService_ERROR_CONFLICT, buildableSubset.getLabel()), e);
			} else {
				throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetService_ERROR_DEFAULT, e.getMessage()), e);
			}
		}
	}
	
	/**
	 * Parses with the flag set to true and calls the storage client's old model create, with no
	 * process advice and no version conversion.
	 */
	@Override
	public String createOldBuildableSubset(String buildableSubsetXML) throws TeamRepositoryException {
		try{
			IBuildableSubsetStorageClient client = makeStorageClient();
			
			//get the subset object for proper parsing and validation
			BuildableSubsetParser parser = new BuildableSubsetParser();
			IBuildableSubset buildableSubset = (IBuildableSubset) parser.parse(buildableSubsetXML, true);
			
			return client.createOldNewBuildableSubset(buildableSubset);
		} catch(Exception e){
			throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetService_ERROR_DEFAULT, e.getMessage()), e);
		}
	}
	
	/**
	 * migrateOldSubset also saves the old to new slug mapping; its result is serialized to the new
	 * storage representation and sent back through createBuildableSubset so the usual process
	 * advice applies.
	 */
	@Override
	public String createBuildableSubsetBasedOnOldModel(String buildableSubsetXML) throws TeamRepositoryException {
		try{
			IBuildableSubsetStorageClient client = makeStorageClient();
			BuildableSubsetParser parser = new BuildableSubsetParser();
			IBuildableSubset oldSubset = (IBuildableSubset) parser.parse(buildableSubsetXML, true);
			IBuildableSubset newSubset = migrateOldSubset(oldSubset, client);
			return createBuildableSubset(newSubset.getNewStorageRepresentation(fRepositoryLocation));
		} catch(Exception e){
			throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetService_ERROR_DEFAULT, e.getMessage()), e);
		}
	}

	/**
	 * The process area comes from the stored subset's build definition and is resolved before the
	 * operation runs. Inside run, the subset is read again and the delete is refused with an owner
	 * error unless the subset has no owner, the caller is its owner, or isUserJazzAdmin passes for
	 * its project area.
	 */
	@Override
	public String deleteBuildableSubset(final String buildableSubsetSlug) throws TeamRepositoryException {
		//Get the process area through the build definition
		IProcessArea processArea = getProcessArea(buildableSubsetSlug);
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		IServerProcess serverProcess = processService.getServerProcess(processArea);
		AdvisableOperation op = new AdvisableOperation("com.ibm.teamz.langdef.buildablesubset.deleteSubset", null, processArea){
			@Override
			public IOperationReport run(IBehaviorConfiguration configuration,IProgressMonitor monitor) throws TeamRepositoryException {
				IBuildableSubset buildableSubset;
				try {
					IBuildableSubsetStorageClient client = makeStorageClient();
					buildableSubset = client.retrieveBuildableSubset(buildableSubsetSlug);
				} catch(Exception e) {
					throw new TeamRepositoryException(e);
				}

				// Owner ids are compared as UUID strings with the authenticated contributor's item
				// id.
				if(buildableSubset != null && buildableSubset.getOwnerID() != null && !getAuthenticatedContributor().getItemId().getUuidValue().equals(buildableSubset.getOwnerID())){
					//Check if this is jazzAdmin
					if(!isUserJazzAdmin(getProjectArea(buildableSubsetSlug))){
						// The complete contributor is fetched only to put the user's name into the
						// error message.
						IContributor contributor = (IContributor) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
						throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetServiceAPI_UPDATE_ERROR_INVALID_OWNER, contributor.getName(), buildableSubset.getLabel()));
					}
				}
				// The delete itself skips process advice; its returned string becomes the report
				// data read after adviseAndExecute.
				String lastModified = deleteBuildableSubsetWithoutProcess(buildableSubsetSlug);
				if (lastModified !=null){
					setReportData(new String[]{lastModified});
				}
				return null;
			}
			@Override
			public String[] getActions() throws TeamRepositoryException {
				return ProcessConstants.DELETE_BUILDABLE_SUBSET_OPERATION_DELETE_ACTION;
			}
		};
		serverProcess.adviseAndExecute(op);
		String[] data = op.getReportData();
		if (data == null || data.length == 0) return null;
		else return data[0];
	}

	/**
	 * Only the subset's top level criteria list is scanned, and a null subset counts as having no
	 * dynamic criteria.
	 */
	private boolean containsDynamicCriteria(IBuildableSubset subset) throws TeamRepositoryException {
		if(subset != null){
			for(Iterator iterator = subset.getCriteria().iterator(); iterator.hasNext();){
				IBuildableSubsetCriteria criteria = (IBuildableSubsetCriteria) iterator.next();
				if(criteria.isDynamic()){
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Resolves slug to stored subset, subset to build definition, and build definition to process
	 * area, with a repository fetch at each step.
	 */
	private IProcessArea getProcessArea(String buildableSubsetSlug) throws IllegalArgumentException, TeamRepositoryException {
		IBuildDefinition buildDef = fetchBuildDefinition(buildableSubsetSlug);
		return getProcessArea(buildDef);
	}
	
	
	/**
	 * Fetches the process area with only its projectArea property, which getProjectArea later
	 * reads.
	 */
	private IProcessArea getProcessArea (IBuildDefinition buildDef) throws TeamRepositoryException {
		IRepositoryItemService repoService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IProcessArea processArea = (IProcessArea) repoService.fetchItem(buildDef.getProcessArea(), new String[] { "projectArea" });
		return processArea;
	}

	/**
	 * Deletes from whichever storage the legacy switch currently selects, with no advice and no
	 * owner check; any failure gets the delete error message.
	 */
	@Override
	public String deleteBuildableSubsetWithoutProcess(String buildableSubsetSlug) throws TeamRepositoryException {
		try{
			//Execute the delete
			IBuildableSubsetStorageClient client = makeStorageClient();
			return client.deleteBuildableSubset(buildableSubsetSlug);
		}
		catch(Exception e){
			throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetService_ERROR_DELETE, e.getMessage()), e);
		}
	}

	/**
	 * Same as getBuildableSubset2 with dynamic criteria left unevaluated.
	 */
	public String getBuildableSubset(String buildableSubsetSlug) throws TeamRepositoryException {
		return getBuildableSubset2(buildableSubsetSlug, false);
	}


	/**
	 * Loads the subset through IInternalBuildableSubsetService, which evaluates dynamic criteria
	 * when asked, and serializes it. For requests reporting a foundation version below 6.0, every
	 * criterion and every file's criteria references are cleared first, so those clients receive
	 * subsets without criteria data.
	 */
	public String getBuildableSubset2(String buildableSubsetSlug, boolean evaluateDynamicCriteria) throws TeamRepositoryException {
		try{
			if (logger.isDebugEnabled()) {
				logger.debug(NLS.bind("getBuildableSubset2({0}, {1})", new Object[] { buildableSubsetSlug, evaluateDynamicCriteria } ));
			}

			//Assign this to the repository address
			if(fRepositoryLocation == null){
				fRepositoryLocation = getRepositoryURL();
			}

			IBuildableSubset buildableSubset = ((IInternalBuildableSubsetService)getService(IInternalBuildableSubsetService.class)).getBuildableSubset(buildableSubsetSlug, evaluateDynamicCriteria);

			if (logger.isDebugEnabled()) {
				logger.debug(NLS.bind("getBuildableSubset2() retrieved subset's label is {0}", buildableSubset == null ? "(NULL subset)" : buildableSubset.getLabel()));
			}

			// A null subset or a request without configuration versions skips the clearing.
			if (buildableSubset!=null && getRequestingConfigurationVersions()!=null) {
				if (!isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] { 6, 0, 0 })) {
					buildableSubset.getCriteria().clear();
					if (buildableSubset.getBuildableFileDescs() != null) {
						for (IBuildableFileDesc desc : buildableSubset.getBuildableFileDescs()) {
							desc.getCriteriaReferences().clear();
						}
					}
				}
			}

			return BuildableSubsetSerializer.serializeSubset(buildableSubset, fRepositoryLocation, false, false);
		}
		catch(Exception e){
			throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetService_ERROR_RETRIEVE, e.getMessage()), e);
		}
	}

	/**
	 * Checks whichever storage the legacy switch currently selects.
	 */
	@Override
	public boolean exists(String buildableSubsetSlug) throws TeamRepositoryException {
		try{
			IBuildableSubsetStorageClient client = makeStorageClient();
			return client.exists(buildableSubsetSlug);
		}
		catch(Exception e){
			throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetService_ERROR_RETRIEVE, e.getMessage()), e);
		}
	}

	/**
	 * Returns the stored subset's handle as JSON text, or null when storage returns no subset for
	 * the slug.
	 */
	@Override
	public String getBuildableSubsetHandle(String buildableSubsetSlug) throws TeamRepositoryException {
		try {
			//get the subset from storage
			IBuildableSubsetStorageClient client = makeStorageClient();
			IBuildableSubset buildableSubset = client.retrieveBuildableSubset(buildableSubsetSlug);
			return buildableSubset == null ? null : buildableSubset.toHandleJSON().toString(false);
		} catch (Exception e) {
			throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetService_ERROR_RETRIEVE, e.getMessage()), e);
		}
	}

	/*
	 * Get the build definition for a given buildable subset slug
	 * @param buildableSubsetSlug
	 * @return
	 * @throws TeamRepositoryException
	 * @throws IllegalArgumentException
	 */
	private IBuildDefinition fetchBuildDefinition(String buildableSubsetSlug) throws TeamRepositoryException, IllegalArgumentException {
		//get the subset from storage
		IBuildableSubset subset = fetchBuildableSubset(buildableSubsetSlug);

		return fetchBuildDefinition(subset);
	}

	/**
	 * The build definition handle is built from the subset's UUID string and the complete item is
	 * fetched from the repository.
	 */
	private IBuildDefinition fetchBuildDefinition(IBuildableSubset subset) throws TeamRepositoryException {
		//Get the build definition UUID
		String buildDefinitionUUID = subset.getBuildDefinitionUUID();

		//Fetch the build definition from the JTC
		IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IBuildDefinitionHandle buildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(buildDefinitionUUID), null);
		return (IBuildDefinition) repositoryItemService.fetchItem(buildDefinitionHandle, IRepositoryItemService.COMPLETE);
	}

	/**
	 * Returns whatever the storage client returns for the slug; storage failures become a
	 * TeamRepositoryException with the retrieve message.
	 */
	private IBuildableSubset fetchBuildableSubset(String buildableSubsetSlug) throws TeamRepositoryException {
		IBuildableSubset result = null;
		try {
			IBuildableSubsetStorageClient client = makeStorageClient();

			result = client.retrieveBuildableSubset(buildableSubsetSlug);

		} catch (Exception e) {
			result=null;
			throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetService_ERROR_RETRIEVE, e.getMessage()), e);
		}

		return result;
	}

	/**
	 * Returns the old storage representation, or an empty string rather than null when storage
	 * returns no subset.
	 */
	@Override
	public String getOldBuildableSubset(String buildableSubsetSlug)
			throws TeamRepositoryException {
		try{
			IBuildableSubsetStorageClient client = makeStorageClient();
			//get the subset with the old storage representation
			IBuildableSubset buildableSubset = client.retrieveBuildableSubset(buildableSubsetSlug);
			return buildableSubset == null ? "" : buildableSubset.getStorageRepresentation(fRepositoryLocation);
		}
		catch(Exception e){
			throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetService_ERROR_RETRIEVE, e.getMessage()), e);
		}
	}

	/**
	 * Parsing and the process area lookup run before the operation, and their failures get the
	 * update message. The first parse always uses the flag true and serves only to find the
	 * process area and choose actions; run parses the XML again with the version dependent flag in
	 * updateBuildableSubsetWithoutProcess. Unlike modifyBuildableSubset, no owner check is made.
	 */
	@Deprecated
	@Override
	public String updateBuildableSubset(final String buildableSubsetSlug, final String buildableSubsetXML)
			throws TeamRepositoryException {
		final IBuildableSubset buildableSubset;
		final IProcessArea processArea;

		try{

			BuildableSubsetParser parser = new BuildableSubsetParser();
			buildableSubset = (IBuildableSubset) parser.parse(buildableSubsetXML, true);
			
			//Locate the build definition for the build subset
			IBuildDefinition buildDefinition = fetchBuildDefinition(buildableSubset);

			//Get the ProcessArea
			processArea = getProcessArea(buildDefinition);
		}
		catch(Exception e){
			throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetService_ERROR_UPDATE, e.getMessage()), e);
		}

		//Get the process operation
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		IServerProcess serverProcess = processService.getServerProcess(processArea);

		final String[] actions;

		if(containsDynamicCriteria(buildableSubset)){
			actions = ProcessConstants.SAVE_BUILDABLE_SUBSET_OPERATION_MODIFY_DYNAMIC_ACTIONS;
		} else {
			actions = ProcessConstants.SAVE_BUILDABLE_SUBSET_OPERATION_MODIFY_ACTION;
		}

		AdvisableOperation op = new AdvisableOperation("com.ibm.teamz.langdef.buildablesubset.saveBuildableSubset", null, processArea){
			@Override
			public IOperationReport run(IBehaviorConfiguration configuration,IProgressMonitor monitor) throws TeamRepositoryException {
				String result = updateBuildableSubsetWithoutProcess(buildableSubsetSlug,buildableSubsetXML);
				if(result != null){
					setReportData(new String[]{result});
				}
				return null;
			}
			@Override
			public String[] getActions() throws TeamRepositoryException {
				return actions;
			}
		};
		serverProcess.adviseAndExecute(op);
		String[] data = op.getReportData();
		if (data == null || data.length == 0) return null;
		else return data[0].toString();
	}


	/**
	 * Saves an edited subset whose slug may have changed; the new slug comes from the parsed
	 * subset. When it equals previousSubsetSlug ignoring case the stored subset is updated in
	 * place; otherwise the new subset is created first and the old one deleted, so a failed create
	 * leaves the old subset in storage. Before the operation, data that older clients drop is
	 * restored from the previous subset and empty static criteria are removed.
	 */
	@Override
	public String modifyBuildableSubset(final String previousSubsetSlug, final String buildableSubsetXML) throws TeamRepositoryException {
		String subsetSlug = null;
		final IBuildableSubset buildableSubset;
		final IProcessArea processArea;

		IBuildableSubset subset=null;
		try{
			BuildableSubsetParser parser = new BuildableSubsetParser();
			subset = (IBuildableSubset) parser.parse(buildableSubsetXML, !needToCopy50xWorkItemsTo60Model());
			subsetSlug = subset.getNewSlug();
			
			//Locate the build definition for the build subset
			IBuildDefinition buildDefinition = fetchBuildDefinition(subset);

			//Get the ProcessArea
			processArea = getProcessArea(buildDefinition);
		}
		catch(Exception e){
			throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetService_ERROR_UPDATE, e.getMessage()), e);
		}

		//Get the process operation
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		IServerProcess serverProcess = processService.getServerProcess(processArea);

		// Effectively final copies so the anonymous operation can capture them.
		final String currentSubsetSlug=subsetSlug;
		buildableSubset = subset;

		// Restore data which older clients do not send, then drop
		// static criteria which no longer contain any files.
		keepDataLostByOlderClient(buildableSubset, previousSubsetSlug);
		Iterator<IBuildableSubsetCriteria> criteriaIterator = buildableSubset.getCriteria().iterator();
		while (criteriaIterator.hasNext()) {
			IBuildableSubsetCriteria criterion = criteriaIterator.next();
			// A static criterion with no files is removed, while a dynamic one stays even when its
			// file list is empty.
			if (!criterion.isDynamic() && criterion.getBuildableFileDescs().isEmpty()) {
				criteriaIterator.remove();
			}
		}

		final String[] actions;

		// The action set is chosen after pruning, so it reflects the criteria that will actually
		// be saved.
		if(containsDynamicCriteria(buildableSubset)){
			actions = ProcessConstants.SAVE_BUILDABLE_SUBSET_OPERATION_MODIFY_DYNAMIC_ACTIONS;
		} else {
			actions = ProcessConstants.SAVE_BUILDABLE_SUBSET_OPERATION_MODIFY_ACTION;
		}

		AdvisableOperation op = new AdvisableOperation("com.ibm.teamz.langdef.buildablesubset.saveBuildableSubset", null, processArea){
			@Override
			public IOperationReport run(IBehaviorConfiguration configuration,IProgressMonitor monitor) throws TeamRepositoryException {
				{
					// Ownership is checked on the stored previous subset, whatever owner the
					// incoming XML names.
					IBuildableSubset previousSubset;
					try {
						IBuildableSubsetStorageClient client = makeStorageClient();
						previousSubset = client.retrieveBuildableSubset(previousSubsetSlug);
					} catch(Exception e) {
						throw new TeamRepositoryException(e);
					}

					if(previousSubset != null && previousSubset.getOwnerID() != null && !getAuthenticatedContributor().getItemId().getUuidValue().equals(previousSubset.getOwnerID())){
						//Check if this is jazzAdmin
						if(!isUserJazzAdmin(getProjectArea(previousSubsetSlug))){
							IContributor contributor = (IContributor) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
							throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetServiceAPI_UPDATE_ERROR_INVALID_OWNER, contributor.getName(), previousSubset.getLabel()));
						}
					}
				}

				// Slugs that differ only in letter case take the update path.
				if(currentSubsetSlug.equalsIgnoreCase(previousSubsetSlug)){
					String result = updateBuildableSubsetWithoutProcess(previousSubsetSlug, buildableSubset);
					if (result != null) {
						setReportData(new String[]{result});
					}
				} else {
					//The old subset should be deleted as well
					//create the new one first so that if it fails for any reason the previous subset does not get deleted
					String result = createBuildableSubsetWithoutProcess(buildableSubset);
					if (result != null){
						setReportData(new String[]{result});
					}
					// A non-null delete result replaces the create result in the report data, so
					// the caller then receives the delete result.
					String deleteResult = deleteBuildableSubsetWithoutProcess(previousSubsetSlug);
					if(deleteResult != null){
						setReportData(new String[]{deleteResult});
					}
				}
				return null;
			}

			@Override
			public String[] getActions() throws TeamRepositoryException {
				return actions;
			}
		};
		serverProcess.adviseAndExecute(op);
		String[] data = op.getReportData();
		if (data == null || data.length == 0) return null;
		else return data[0];
	}



	/**
	 * Parses with the version dependent flag and delegates; a TeamRepositoryException passes
	 * through unwrapped, while other failures get the update message.
	 */
	@Override
	public String updateBuildableSubsetWithoutProcess(String buildableSubsetSlug, String buildableSubsetXML) throws TeamRepositoryException {
		try{
			BuildableSubsetParser parser = new BuildableSubsetParser();
			IBuildableSubset buildableSubset = (IBuildableSubset) parser.parse(buildableSubsetXML, !needToCopy50xWorkItemsTo60Model());
			return updateBuildableSubsetWithoutProcess(buildableSubsetSlug, buildableSubset);
		} catch (TeamRepositoryException e){
			throw e;
		} catch(Exception e){
			throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetService_ERROR_UPDATE, e.getMessage()), e);
		}
	}


	/**
	 * The storage client is made before the work item conversion, which changes the subset in
	 * place; the update then writes under the given slug.
	 */
	@Override
	public String updateBuildableSubsetWithoutProcess(
			String buildableSubsetSlug, IBuildableSubset buildableSubset)
			throws TeamRepositoryException {

		try {
			IBuildableSubsetStorageClient client = makeStorageClient();
			copy50xWorkItemsTo60ModelIfNecessary(buildableSubset);
			return client.updateBuildableSubset(buildableSubset, buildableSubsetSlug);
		} catch(Exception e){
			throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetService_ERROR_UPDATE, e.getMessage()), e);
		}

	}

	/**
	 * Owner, visibility and build definition are taken from the subset already stored under the
	 * slug, and everything else from the XML; no process advice or version conversion is applied.
	 */
	@Override
	public String updateBuildableSubsetBasedOnOldModel(final String buildableSubsetSlug, final String buildableSubsetXML)
			throws TeamRepositoryException {

		try {

			IBuildableSubsetStorageClient client = makeStorageClient();

			//Get the other information, like buildDefinitionUUID, visibilty, owner identity information from origial buildable subset
			IBuildableSubset subsetOnServer = client.retrieveBuildableSubset(buildableSubsetSlug);

			//get the subset from the xml content
			BuildableSubsetParser parser = new BuildableSubsetParser();
			IBuildableSubset buildableSubset = (IBuildableSubset) parser.parse(buildableSubsetXML, true);

			//Set the other information from server side
			buildableSubset.setOwnerID(subsetOnServer.getOwnerID());
			buildableSubset.setVisibility(subsetOnServer.getVisibility());
			buildableSubset.setBuildDefinitionUUID(subsetOnServer.getBuildDefinitionUUID());

			return client.updateBuildableSubset(buildableSubset, buildableSubsetSlug);

		} catch(Exception e){
			throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetService_ERROR_UPDATE, e.getMessage()), e);
		}

	}

	/**
	 * Same as runSelectQueryWithTimestamp with no timestamp.
	 */
	public String runSelectQuery(String sparql) throws TeamRepositoryException {
		return runSelectQueryWithTimestamp(sparql, null);
	}

	/**
	 * Returns the raw SELECT result text from the query utility, with ifModifiedSince passed
	 * through. The query may first be rewritten by kludgeQuery, and every failure, including one
	 * in the rewrite, becomes a generic subset query failure.
	 */
	@Override
	public String runSelectQueryWithTimestamp(String sparql, String ifModifiedSince) throws TeamRepositoryException {
		String result = null;

		try{
			JfsQueryUtil queryUtil = makeJfsQueryUtil();

			String sparqlQuery = kludgeQuery(sparql);

			result =(String) queryUtil.performSELECTQuery(sparqlQuery, null, ifModifiedSince);
		}
		catch (Exception e) {
			throw new TeamRepositoryException("Subset query failed", e);
		}

		return result;
	}

	@Override
	public IQueryResults runQuery(String sparql) throws TeamRepositoryException {
		return runQueryWithTimestamp(sparql, null);
	}

	/**
	 * Same flow as runSelectQueryWithTimestamp but returns parsed IQueryResults instead of raw
	 * text.
	 */
	public IQueryResults runQueryWithTimestamp(String sparql, String ifModifiedSince) throws TeamRepositoryException {
		IQueryResults result = null;

		try{
			JfsQueryUtil queryUtil = makeJfsQueryUtil();
			String sparqlQuery = kludgeQuery(sparql);

			result =(IQueryResults) queryUtil.query(sparqlQuery, null, ifModifiedSince);
		}
		catch (Exception e) {
			throw new TeamRepositoryException("Subset query failed", e);
		}

		return result;
	}

	// Rewrites the old subset handles query for clients older than 4.0.3.
	private String kludgeQuery(String sparql) {
		String sparqlQuery=sparql;

		// Only a query that matches the old handles query template is rewritten; the extracted
		// argument and the caller's contributor UUID build the replacement, and any other query
		// passes through unchanged.
		if (!isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] { 4, 0, 3 })) {
			String queryParm = getQueryRecognizerParms(sparql, QUERY_RECOGNIZER_getOldBuildableSubsetHandlesQuery);
			if (queryParm!=null) {
				sparqlQuery = BuildableSubsetQuery.getBuildableSubsetHandlesQueryPre403(queryParm, getAuthenticatedContributor().getItemId().getUuidValue());
			}
		}
		return sparqlQuery;
	}

	/**
	 * StringTokenizer treats each character of the delimiter string as a delimiter, so every
	 * underscore in the template splits it and empty tokens are dropped; a template whose only
	 * underscores are the placeholder yields two pieces, the text before and the text after it.
	 */
	private static String[] getQueryRecognizer(String queryString) {
		StringTokenizer tokenizer = new StringTokenizer(queryString, QUERY_RECOGNIZER_DUMMY_ARG);
		String[] result = new String[tokenizer.countTokens()];

		int i=0;
		while (tokenizer.hasMoreElements()) {
			result[i++]=(String) tokenizer.nextToken();
		}

		return result;
	}

	/**
	 * Returns the text between a two piece template's prefix and suffix; pieces A( and )B with
	 * query A(42)B give 42. A template that split into any other number of pieces, a query that
	 * doesn't match, and any exception, including a suffix that overlaps the prefix, give null.
	 */
	private static String getQueryRecognizerParms(String queryString, String[] queryRewriter) {
		try {
			if (queryRewriter.length!=2) {
				return null;
			}
			String alpha = queryRewriter[0];
			String omega = queryRewriter[1];
			if (!queryString.startsWith(alpha) || !queryString.endsWith(omega)) {
				return null;
			}
			int start = alpha.length();
			int end = queryString.length()-omega.length();
			return queryString.substring(start, end);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the revision from whichever storage the legacy switch selects; failures get the
	 * revision error message.
	 */
	public String getBuildableSubsetRevision(String buildableSubsetSlug) throws TeamRepositoryException {
		try{
			IBuildableSubsetStorageClient client = makeStorageClient();
			return (String) client.retrieveBuildableSubsetRevision(buildableSubsetSlug);
		} catch (Exception e) {
			throw new TeamRepositoryException(NLS.bind(Messages.BuildableSubsetService_ERROR_REVISION, e.getMessage()), e);
		}
	}

	/**
	 * Parses each rule text with the parser picked for it, applies each rule against the
	 * workspace, combines the two results with the operator named by operatorName, and serializes
	 * the combined subset. Work items are encoded into scm paths for older clients just before
	 * serialization.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public String processRules(String leftRuleContent,
			String rightRuleContent, String operatorName,
			IWorkspaceHandle workspaceHandle) throws TeamRepositoryException {


		// The processor factory is given every service a rule processor may need; getRuleProcessor
		// then picks the processor that matches each parsed rule.
		BuildSubsetRuleProcessorFactory factory = BuildSubsetRuleProcessorFactory.getInstance(
				(ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class),
				(IScmService) getService(IScmService.class),
				(IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class),
				(IRepositoryItemService) getService(IRepositoryItemService.class),
				(ILinkService) getService(ILinkService.class),
				(IQueryService) getService(IQueryService.class),
				(IWorkItemServer)getService(IWorkItemServer.class),
				(IInternalBuildableSubsetService)getService(IInternalBuildableSubsetService.class),
				(IBuildMapService)getService(IBuildMapService.class));

		//get the left rule
		IBuildSubsetRule leftRule = BuildSubsetRuleParserFactory.getInstance()
				.getParser(leftRuleContent)
				.parseRule(leftRuleContent);

		IBuildSubsetRuleProcessor leftProcessor = factory.getRuleProcessor(leftRule);

		//apply the rule to get the left subset
		IBuildableSubset leftSubset = leftProcessor.applyRule(leftRule, workspaceHandle);

		//get the right rule
		IBuildSubsetRule rightRule = BuildSubsetRuleParserFactory.getInstance()
				.getParser(rightRuleContent)
				.parseRule(rightRuleContent);

		IBuildSubsetRuleProcessor rightProcessor = factory.getRuleProcessor(rightRule);

		//apply the rule to get the right subset
		IBuildableSubset rightSubset = rightProcessor.applyRule(rightRule, workspaceHandle);

		//get the operator
		IBuildSubsetBinaryOperator operator = BuildSubsetOperatorFactory.OPERATOR.valueOf(operatorName);

		//operate on the subsets
		IBuildableSubset resultSubset = operator.operate(leftSubset, rightSubset);

		//Assign this to the repository address
		if(fRepositoryLocation == null){
			// Set from the public URL here, unlike the getRepositoryURL fallback in
			// getBuildableSubset2.
			fRepositoryLocation = getPublicRepositoryURL();
		}

		// Runs after the result subset is complete and before serialization, because it rewrites
		// each file's scm path in place.
		copyWorkItemsToScmPathIfNecessary(resultSubset);

		//serialize the subset
		return BuildableSubsetSerializer.serializeSubset(resultSubset, fRepositoryLocation, false, false);
	}
	
	/**
	 * Same flow as processRules, except that both rules are applied against a build definition
	 * instead of a workspace.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public String processRules2(String leftRuleContent,
			String rightRuleContent, String operatorName,
			IBuildDefinitionHandle buildDefinitionHandle) throws TeamRepositoryException {
		
		BuildSubsetRuleProcessorFactory factory = BuildSubsetRuleProcessorFactory.getInstance(
				(ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class),
				(IScmService) getService(IScmService.class),
				(IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class),
				(IRepositoryItemService) getService(IRepositoryItemService.class),
				(ILinkService) getService(ILinkService.class),
				(IQueryService) getService(IQueryService.class),
				(IWorkItemServer)getService(IWorkItemServer.class),
				(IInternalBuildableSubsetService)getService(IInternalBuildableSubsetService.class),
				(IBuildMapService)getService(IBuildMapService.class));

		//get the left rule
		IBuildSubsetRule leftRule = BuildSubsetRuleParserFactory.getInstance()
				.getParser(leftRuleContent)
				.parseRule(leftRuleContent);

		IBuildSubsetRuleProcessor leftProcessor = factory.getRuleProcessor(leftRule);

		//apply the rule to get the left subset
		IBuildableSubset leftSubset = leftProcessor.applyRule(leftRule, buildDefinitionHandle);

		//get the right rule
		IBuildSubsetRule rightRule = BuildSubsetRuleParserFactory.getInstance()
				.getParser(rightRuleContent)
				.parseRule(rightRuleContent);

		IBuildSubsetRuleProcessor rightProcessor = factory.getRuleProcessor(rightRule);

		//apply the rule to get the right subset
		IBuildableSubset rightSubset = rightProcessor.applyRule(rightRule, buildDefinitionHandle);

		//get the operator
		IBuildSubsetBinaryOperator operator = BuildSubsetOperatorFactory.OPERATOR.valueOf(operatorName);

		//operate on the subsets
		IBuildableSubset resultSubset = operator.operate(leftSubset, rightSubset);

		//Assign this to the repository address
		if(fRepositoryLocation == null){
			fRepositoryLocation = getPublicRepositoryURL();
		}

		copyWorkItemsToScmPathIfNecessary(resultSubset);

		//serialize the subset
		return BuildableSubsetSerializer.serializeSubset(resultSubset, fRepositoryLocation, false, false);
	}

	/**
	 * Single rule form of processRules: one rule is parsed and applied to the workspace, and the
	 * result is serialized without any operator.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public String processRule(String ruleContent,
			IWorkspaceHandle workspaceHandle) throws TeamRepositoryException {

		BuildSubsetRuleProcessorFactory factory = BuildSubsetRuleProcessorFactory.getInstance(
				(ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class),
				(IScmService) getService(IScmService.class),
				(IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class),
				(IRepositoryItemService) getService(IRepositoryItemService.class),
				(ILinkService) getService(ILinkService.class),
				(IQueryService) getService(IQueryService.class),
				(IWorkItemServer)getService(IWorkItemServer.class),
				(IInternalBuildableSubsetService)getService(IInternalBuildableSubsetService.class),
				(IBuildMapService)getService(IBuildMapService.class));

		//get the rule
		IBuildSubsetRule rule = BuildSubsetRuleParserFactory.getInstance()
				.getParser(ruleContent)
				.parseRule(ruleContent);

		IBuildSubsetRuleProcessor processor = factory.getRuleProcessor(rule);

		//apply the rule to get the  subset
		IBuildableSubset subset = processor.applyRule(rule, workspaceHandle);

		//Assign this to the repository address
		if(fRepositoryLocation == null){
			fRepositoryLocation = getPublicRepositoryURL();
		}

		copyWorkItemsToScmPathIfNecessary(subset);

		//serialize the subset
		return BuildableSubsetSerializer.serializeSubset(subset, fRepositoryLocation, false, false);

	}
	
	/**
	 * Single rule form applied against a build definition instead of a workspace.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public String processRule2(String ruleContent,
			IBuildDefinitionHandle buildDefinitionHandle) throws TeamRepositoryException {

		BuildSubsetRuleProcessorFactory factory = BuildSubsetRuleProcessorFactory.getInstance(
				(ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class),
				(IScmService) getService(IScmService.class),
				(IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class),
				(IRepositoryItemService) getService(IRepositoryItemService.class),
				(ILinkService) getService(ILinkService.class),
				(IQueryService) getService(IQueryService.class),
				(IWorkItemServer)getService(IWorkItemServer.class),
				(IInternalBuildableSubsetService)getService(IInternalBuildableSubsetService.class),
				(IBuildMapService)getService(IBuildMapService.class));

		//get the rule
		IBuildSubsetRule rule = BuildSubsetRuleParserFactory.getInstance()
				.getParser(ruleContent)
				.parseRule(ruleContent);

		IBuildSubsetRuleProcessor processor = factory.getRuleProcessor(rule);

		//apply the rule to get the  subset
		IBuildableSubset subset = processor.applyRule(rule, buildDefinitionHandle);

		//Assign this to the repository address
		if(fRepositoryLocation == null){
			fRepositoryLocation = getPublicRepositoryURL();
		}

		copyWorkItemsToScmPathIfNecessary(subset);

		//serialize the subset
		return BuildableSubsetSerializer.serializeSubset(subset, fRepositoryLocation, false, false);

	}
	
	/**
	 * Like processRule2, with includeImpacts passed through to the processor's applyRule.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public String processRule3(String ruleContent,
			IBuildDefinitionHandle buildDefinitionHandle, boolean includeImpacts) throws TeamRepositoryException {

		BuildSubsetRuleProcessorFactory factory = BuildSubsetRuleProcessorFactory.getInstance(
				(ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class),
				(IScmService) getService(IScmService.class),
				(IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class),
				(IRepositoryItemService) getService(IRepositoryItemService.class),
				(ILinkService) getService(ILinkService.class),
				(IQueryService) getService(IQueryService.class),
				(IWorkItemServer)getService(IWorkItemServer.class),
				(IInternalBuildableSubsetService)getService(IInternalBuildableSubsetService.class),
				(IBuildMapService)getService(IBuildMapService.class));

		//get the rule
		IBuildSubsetRule rule = BuildSubsetRuleParserFactory.getInstance()
				.getParser(ruleContent)
				.parseRule(ruleContent);

		IBuildSubsetRuleProcessor processor = factory.getRuleProcessor(rule);

		//apply the rule to get the  subset
		IBuildableSubset subset = processor.applyRule(rule, buildDefinitionHandle, includeImpacts);

		//Assign this to the repository address
		if(fRepositoryLocation == null){
			fRepositoryLocation = getPublicRepositoryURL();
		}

		copyWorkItemsToScmPathIfNecessary(subset);

		//serialize the subset
		return BuildableSubsetSerializer.serializeSubset(subset, fRepositoryLocation, false, false);

	}

	/**
	 * Parses with the flag false, lets the internal service evaluate the subset, and serializes
	 * the subset it returns, using fRepositoryLocation as it stands; every failure is wrapped
	 * without a message of its own.
	 */
	@Override
	public String evaluateSubset(String subsetContent)
			throws TeamRepositoryException {

		try{
			BuildableSubsetParser parser = new BuildableSubsetParser();
			IBuildableSubset subset = (IBuildableSubset) parser.parse(subsetContent, false);

			subset = ((IInternalBuildableSubsetService)getService(IInternalBuildableSubsetService.class)).evaluateBuildableSubset(subset);

			return BuildableSubsetSerializer.serializeSubset(subset, fRepositoryLocation, false, false);
		} catch(Exception e){
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Runs the slug mapping query through the registered IBuildableSubsetService rather than this
	 * instance. When several rows come back, only the text of the last row is kept.
	 */
	@Override
	public String getNewSlugFromSlugMappings(String oldSlug) throws TeamRepositoryException {
		String query = BuildableSubsetQuery.getNewBuildableSubsetSlugQuery(oldSlug);
		IBuildableSubsetService buildableSubsetService = (IBuildableSubsetService) getService(IBuildableSubsetService.class);
		IQueryResults selectResults =  buildableSubsetService.runQuery(query);
		String newSlug = null;
		try {
			for (SelectResult selectResult : selectResults) {
				newSlug = selectResult.toString();
			}
			// The kept text is cut from index 23 up to its last character, which is dropped; a 30
			// character result gives characters 23 through 28.
			if (newSlug != null ) {
				// get rid of the bsm prefix and the angle brackets
				return newSlug.substring(23, newSlug.length() - 1);
			}
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
		return null;
	}

	/**
	 * Builds a new model subset from an old workspace based one: label, files, description and
	 * workspace are copied, visibility becomes public, the build definition is the first one whose
	 * workspace property matches, and the owner is the workspace owner. When no build definition
	 * uses the workspace it logs an error and returns null. The old to new slug mapping is saved
	 * before returning.
	 */
	private IBuildableSubset migrateOldSubset(IBuildableSubset oldSubset, IBuildableSubsetStorageClient client) throws TeamRepositoryException {
		String workspaceUUID = oldSubset.getWorkspaceUUID();
		if(numberOfBuildDefinitionIDForWorkspace(oldSubset.getWorkspaceUUID()) == 0){
			logger.error("The build subset <" + oldSubset.getLabel() + "> does not match any build definition.");
			return null;
		}
		IBuildableSubset newSubset = new BuildableSubset();
		String buildDefinitionUUID = getBuildDefinitionIDForWorkspace(workspaceUUID);
		newSubset.setLabel(oldSubset.getLabel());
		newSubset.setBuildDefinitionUUID(buildDefinitionUUID);
		newSubset.setBuildableFileDescs(oldSubset.getBuildableFileDescs());
		newSubset.setDescription(oldSubset.getDescription());
		newSubset.setVisibility(IBuildableSubset.Visibility.PUBLIC);
		newSubset.setWorkspaceUUID(workspaceUUID);
		newSubset.setOwnerID(getWorkspaceOwnerId(workspaceUUID));

		updateSlugMappsToJFS(oldSubset.getSlug(), newSubset.getNewSlug(), client);

		return newSubset;
	}

	/**
	 * Reads every stored mapping row into a map from old slug to new slug by binding name; a row
	 * is stored once both values have been seen, and a later row with the same old slug replaces
	 * the earlier entry.
	 */
	private Map<String, String> getBuildableSubsetSlugMapps() throws TeamRepositoryException {
		String query = BuildableSubsetQuery.getAllBuildableSubsetSlugMappingQuery();
		IBuildableSubsetService buildableSubsetService = (IBuildableSubsetService) getService(IBuildableSubsetService.class);
		IQueryResults selectResults =  buildableSubsetService.runQuery(query);
		Map<String, String> slugMappings = new HashMap<String, String>();
		String oldSlug = null;
		String newSlug = null;
		try{
			for (SelectResult selectResult : selectResults) {
				for (Binding binding : selectResult.getBindings()) {
					if (binding.getName().equals(OLD_SLUG)) {
						oldSlug = binding.getValue();
					}
					if (binding.getName().equals(NEW_SLUG)) {
						newSlug = binding.getValue();
					}
				}
				if(oldSlug != null && newSlug != null) {
					slugMappings.put(oldSlug, newSlug);
				}
			}
		} catch (Exception e){
			throw new TeamRepositoryException(e);
		}
		return slugMappings;
	}

	/*
	 * Find the build definition id for a given buildable subset workspace uuid
	 * @param workspaceUUID
	 * @return
	 * @throws TeamRepositoryException
	 */
	private String getBuildDefinitionIDForWorkspace(String workspaceUUID) throws TeamRepositoryException {
		List<IProcessAreaHandle> processHandles = getAllProcessAreas();
		for (IProcessAreaHandle processHandle : processHandles) {
			List<IBuildDefinitionHandle> buildDefinitionHandles = getBuildDefinitions(processHandle);
			for (IBuildDefinitionHandle buildDefinitionHandle : buildDefinitionHandles) {
				IWorkspaceHandle workspaceHandle = getWorkspaceHandleFromBuildDefinition(buildDefinitionHandle);
				if (workspaceHandle != null && workspaceUUID.equals(workspaceHandle.getItemId().getUuidValue())) {
					return buildDefinitionHandle.getItemId().getUuidValue();
				}
			}

		}
		return null;
	}

	/**
	 * Counts matching build definitions across all process areas; more than one is logged as a
	 * warning listing their ids, but the count is returned either way, and migrateOldSubset treats
	 * only zero as a failure.
	 */
	private int numberOfBuildDefinitionIDForWorkspace(String workspaceUUID) throws TeamRepositoryException {
		List<IProcessAreaHandle> processHandles = getAllProcessAreas();
		int count = 0;
		ArrayList<IBuildDefinitionHandle> duplicatesBD = new ArrayList<IBuildDefinitionHandle>();
		for (IProcessAreaHandle processHandle : processHandles) {
			List<IBuildDefinitionHandle> buildDefinitionHandles = getBuildDefinitions(processHandle);
			for (IBuildDefinitionHandle buildDefinitionHandle : buildDefinitionHandles) {
				IWorkspaceHandle workspaceHandle = getWorkspaceHandleFromBuildDefinition(buildDefinitionHandle);
				if (workspaceHandle != null && workspaceUUID.equals(workspaceHandle.getItemId().getUuidValue())) {
					duplicatesBD.add(buildDefinitionHandle);
					count++;
				}
			}
		}
		if( count > 1){
			logger.warn("the following build definitions point to the same workspace:");
			for(IBuildDefinitionHandle bd : duplicatesBD){
				logger.warn(bd.getItemId());
			}
			return count;
		}
		return count;
	}
	
	/**
	 * Reads the license types from the license admin service and logs their ids at debug level;
	 * updateBuildableSubsetWithLicenseCheck calls it before each 403 retry.
	 */
	private void goThroughEachKnownLicenses() throws TeamRepositoryException {
		StringBuffer buffer = new StringBuffer();
		ILicenseAdminService licenseAdminService = (ILicenseAdminService) getService(ILicenseAdminService.class);
		IContributorLicenseType[] licenseTypes = licenseAdminService.getLicenseTypes();
		if(licenseTypes != null) {
			buffer.append("Found the following licenses ("+licenseTypes.length+"): ");
			for (IContributorLicenseType licenseType : licenseTypes) {
				buffer.append(licenseType.getId()).append(", ");
			}
			logger.debug(buffer.toString());
		}
	}

	/**
	 * Converts seconds to milliseconds; an interrupt ends the wait early without an exception.
	 */
	private void sleep(int seconds) {
		try {
			Thread.sleep(seconds*1000);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Fetches the workspace, then its owner, and returns the owner's UUID string; the owner is
	 * cast to IContributor, so the workspace must be owned by a contributor.
	 */
	private String getWorkspaceOwnerId(String workspaceUUID) throws TeamRepositoryException {
		IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceUUID), null);
		IWorkspace workspace = (IWorkspace) repositoryItemService.fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
		IAuditableHandle owner = workspace.getOwner();
		IContributor contributor = (IContributor) repositoryItemService.fetchItem(owner,null);
		return contributor.getItemId().getUuidValue();
	}


	/**
	 * Queries every subset through the registered service and wraps each result row in a
	 * BuildableSubsetHandle; any failure while building the handles is wrapped.
	 */
	@Override
	public List<IBuildableSubsetHandle> getAllBuildableSubsetHandlesFromJFS()
			throws TeamRepositoryException {
		String query = BuildableSubsetQuery.getAllBuildableSubsetsQuery();
		IBuildableSubsetService buildableSubsetService = (IBuildableSubsetService) getService(IBuildableSubsetService.class);
		IQueryResults selectResults =  buildableSubsetService.runQuery(query);
		List<IBuildableSubsetHandle> buildableSubsetHandles = new ArrayList<IBuildableSubsetHandle>();
		try{
			for (SelectResult selectResult : selectResults) {
				IBuildableSubsetHandle buildableSubsetHandle = new BuildableSubsetHandle(selectResult);
				buildableSubsetHandles.add(buildableSubsetHandle);
			}
		} catch (Exception e)
		{
			throw new TeamRepositoryException(e);
		}
		return buildableSubsetHandles;
	}

	/**
	 * The first page comes from the initial query, requested with Integer.MAX_VALUE as its size;
	 * any further pages are fetched 512 at a time with the page token. The list is cached in
	 * fProcessAreas, so later calls on this instance return it without querying again.
	 */
	private List<IProcessAreaHandle> getAllProcessAreas() throws TeamRepositoryException {
		if (fProcessAreas == null) {
			List<IProcessAreaHandle> processAreaHandles = new ArrayList<IProcessAreaHandle> ();
			IQueryService queryService = (IQueryService)getService(IQueryService.class);
			@SuppressWarnings("restriction")
			IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(BaseProcessAreaQueryModel.ProcessAreaQueryModel.ROOT);
			IItemQueryPage queryPage = queryService.queryItems(query, new IProcessAreaHandle[0], Integer.MAX_VALUE);
			IItemHandle[] itemHandles = queryPage.handlesAsArray();
			for (IItemHandle itemHandle : itemHandles) {
				processAreaHandles.add((IProcessAreaHandle) itemHandle);
			}
			while (queryPage.hasNext()) {
				queryPage = (IItemQueryPage) ((IQueryService)getService(IQueryService.class)).fetchPage(queryPage.getToken(), queryPage.getNextStartPosition(), 512);
				itemHandles = queryPage.handlesAsArray();
				for (IItemHandle itemHandle : itemHandles) {
					processAreaHandles.add((IProcessAreaHandle) itemHandle);
				}
			}
			fProcessAreas = processAreaHandles;
		}
		return fProcessAreas;
	}


	/**
	 * Queries build definitions whose process area is one of the input handles, here exactly one,
	 * and returns the handles from the single page queryItems returns. With debug logging on, each
	 * definition is fetched so its id can be logged; the ids are joined with no separator.
	 */
	private List<IBuildDefinitionHandle> getBuildDefinitions(IProcessAreaHandle processAreaHandle) throws TeamRepositoryException{
		IProcessAreaHandle[] processAreaHandles = new IProcessAreaHandle[1];
		processAreaHandles[0] = processAreaHandle;
		StringBuffer text=new StringBuffer();
		BaseBuildDefinitionQueryModel.BuildDefinitionQueryModel buildDefinitionQueryModel = BaseBuildDefinitionQueryModel.BuildDefinitionQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(buildDefinitionQueryModel);

		IItemHandleInputArg[] itemHandleArgs=new IItemHandleInputArg[processAreaHandles.length];
		for(int i=0; i<processAreaHandles.length; ++i) {
			itemHandleArgs[i]=query.newItemHandleArg();
		}

		// One handle argument per input handle; the handles array passed to queryItems fills these
		// arguments in order.
		IPredicate filter = buildDefinitionQueryModel.processArea()._in(itemHandleArgs);

		query.filter(filter);

		IQueryService queryService = (IQueryService)getService(IQueryService.class);
		IItemQueryPage queryPage = queryService.queryItems(query, processAreaHandles, Integer.MAX_VALUE);
		IItemHandle[] itemHandles = queryPage.handlesAsArray();

		List<IBuildDefinitionHandle> buildDefinitionHandles = new ArrayList<IBuildDefinitionHandle>();

		for (IItemHandle itemHandle : itemHandles) {
			buildDefinitionHandles.add((IBuildDefinitionHandle) itemHandle);
			if(logger.isDebugEnabled()) {
				IBuildDefinition buildDefinition = (IBuildDefinition)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
				text.append(buildDefinition.getId());
			}
		}
		logger.debug(text);
		return buildDefinitionHandles;
	}

	/**
	 * Resolves the real property id for the workspace UUID property of this definition and builds
	 * a workspace handle from the property's value. Returns null when the property is absent or
	 * when the repository throws, and in that case the exception is only printed.
	 */
	@SuppressWarnings("restriction")
	private  IWorkspaceHandle getWorkspaceHandleFromBuildDefinition(IBuildDefinitionHandle bdHandle){
		IWorkspaceHandle wsHandle = null;
		try{
			IBuildDefinition buildDefinition = (IBuildDefinition)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(bdHandle, IRepositoryItemService.COMPLETE);
			String wsPropertyId = DependencyBuildPropertyFactory.getInstance().resolvePropertyId("teamz.scm.workspaceUUID", buildDefinition);
			IBuildProperty buildProperty = buildDefinition.getProperty(wsPropertyId);
			if(buildProperty == null){
				return null;
			}
			wsHandle= (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(buildProperty.getValue()), null);
		}catch (TeamRepositoryException e) {
			e.printStackTrace();
		}
		return wsHandle;
	}

	private Document newDocument() throws ParserConfigurationException, UnsupportedEncodingException, SAXException, IOException {
		return newDocument(null);
	}

	/**
	 * Creates a namespace aware builder for each call; null gives an empty document, and otherwise
	 * the text is encoded as UTF-8 bytes and parsed.
	 */
	private Document newDocument(String xmlContent) throws ParserConfigurationException, UnsupportedEncodingException, SAXException, IOException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		if (xmlContent == null) {
			return documentBuilderFactory.newDocumentBuilder().newDocument();
		} else {
			return documentBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(xmlContent.getBytes(UTF_8)));
		}
	}

	/**
	 * Serializes the document with indentation and returns the bytes decoded as UTF-8; the stream
	 * is closed in finally and any close error is ignored.
	 */
	private String transformToString(Document document) throws TransformerConfigurationException, TransformerFactoryConfigurationError, TransformerException, UnsupportedEncodingException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
		try {
			Result result = new StreamResult(outputStream);
			Source source = new DOMSource(document);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, YES);
			transformer.setOutputProperty(INDENT_AMOUNT, THREE);
			transformer.transform(source, result);
			return outputStream.toString(UTF_8);
		} finally {
			try { outputStream.close(); } catch (Exception e) { } // no-op
		}
	}

	/**
	 * Reads all existing mappings, adds or replaces the entry for oldSlug, and writes the whole
	 * map back, so each call rewrites every mapping.
	 */
	private void updateSlugMappsToJFS(String oldSlug, String newSlug, IBuildableSubsetStorageClient client) throws TeamRepositoryException {
		Map<String, String> slugMappings = new HashMap<String, String>();
		slugMappings = getBuildableSubsetSlugMapps();
		slugMappings.put(oldSlug, newSlug);
		saveSlugMappsToJFS(slugMappings, client);
	}

	/**
	 * Serializes the map as RDF XML and stores it through the client's mapping create call.
	 */
	private void saveSlugMappsToJFS(Map<String, String> slugMappings, IBuildableSubsetStorageClient client) throws TeamRepositoryException {
		String slugMappingXMLString = toXML(slugMappings);
		client.createNewBuildableSubsetMappings(slugMappingXMLString);
	}

	/**
	 * A null map gives an empty document with no root element; any DOM or transformer failure is
	 * wrapped.
	 */
	private String toXML(Map<String, String> slugMappings) throws TeamRepositoryException {
		try {
			Document doc = newDocument();
			if (slugMappings != null) {
				Element rdfElement = convertToRdfElement(doc);
				mappingToXML(rdfElement, doc, slugMappings);
			}
			return transformToString(doc);
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Adds one BuildableSubsetSlugMapping element per entry, each holding an oldSlug and a newSlug
	 * child with the slugs as text, all with the bsm prefix. The elements are created without a
	 * namespace URI, so the prefix is bound only through the declaration on the root, and their
	 * order follows the HashMap's iteration order.
	 */
	private void mappingToXML(Element parent, Document doc, Map<String, String> slugMappings) {
		Iterator<String> iterator = slugMappings.keySet().iterator();
		for(; iterator != null && iterator.hasNext(); ){
			String oldSlug = iterator.next();
			String newSlug = slugMappings.get(oldSlug);
			Element mElement = doc.createElement(BSM_PREFIX + BUILDABLE_SUBSET_SLUG_MAPPING);
			Element mOldSlugElement = doc.createElement(BSM_PREFIX+ OLD_SLUG);
			mOldSlugElement.setTextContent(oldSlug);
			Element mNewSlugElement = doc.createElement(BSM_PREFIX+ NEW_SLUG);
			mNewSlugElement.setTextContent(newSlug);
			mElement.appendChild(mOldSlugElement);
			mElement.appendChild(mNewSlugElement);
			parent.appendChild(mElement);
		}
	}

	/**
	 * Creates the rdf:RDF root in the RDF namespace, appends it to the document, and declares the
	 * rdf and bsm prefixes on it as attributes in the xmlns namespace so both prefixes are bound
	 * in the output.
	 */
	private Element convertToRdfElement(Document doc) {
		Element rdfElement = doc.createElementNS(RDF_RDF_TAG.getNamespace(), RDF_RDF_TAG.getTagName());
		rdfElement.setPrefix(RDF_RDF_TAG.getPrefix());
		doc.appendChild(rdfElement);
		Attr attrRdf = doc.createAttributeNS(XMLNS_NAMESPACE.getNamespace(), new StringBuffer(XMLNS_NAMESPACE.getPrefix()).append(COLON).append(RDF_NAMESPACE.getPrefix()).toString());
		attrRdf.setValue(RDF_NAMESPACE.getNamespace());
		rdfElement.setAttributeNode(attrRdf);
		Attr attrMappings = doc.createAttributeNS(XMLNS_NAMESPACE.getNamespace(), new StringBuffer(XMLNS_NAMESPACE.getPrefix()).append(COLON).append(MAPPING_NAMESPACE.getPrefix()).toString());
		attrMappings.setValue(MAPPING_NAMESPACE.getNamespace());
		rdfElement.setAttributeNode(attrMappings);
		return rdfElement;
	}

	/**
	 * For every subset handle found in JFS, reads the subset under the slug built from its label
	 * and build definition id, clears its owner, makes it public and writes it back. Only the
	 * first update may wait for a license: after it, numTrials is moved past the limit, so any
	 * later 403 fails at once. The first failure stops the run and is logged and wrapped.
	 */
	public void migrateAllBuildableSubsetsToTeamSubsets()
			throws TeamRepositoryException {

		List<IBuildableSubsetHandle> buildableSubsetHandles = getAllBuildableSubsetHandlesFromJFS();
		try {
			IBuildableSubsetStorageClient client = makeJfsClient();
			
			int numTrials = 1;
			for (IBuildableSubsetHandle buildableSubsetHandle : buildableSubsetHandles) {
				String slug = BuildableSubsetUtil.getSlug(buildableSubsetHandle.getLabel(), buildableSubsetHandle.getBuildDefinitionId().getUuidValue());
				IBuildableSubset oldSubset = new BuildableSubset();
				oldSubset = client.retrieveBuildableSubset(slug);
				oldSubset.setOwnerID(null);
				oldSubset.setVisibility(IBuildableSubset.Visibility.PUBLIC);
				updateBuildableSubsetWithLicenseCheck(oldSubset, client, numTrials);
				if(numTrials <= MAX_NUM_OF_TRIALS_WAITING_FOR_LICENSE) {
					// finish waiting for license
					numTrials = MAX_NUM_OF_TRIALS_WAITING_FOR_LICENSE+1;
				}
			}
		} catch (Exception e) {
			logger.error("Error migrating build subsets to team subsets", e);
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Looks only at the first result row's NumSubsets binding: a positive integer gives true, zero
	 * or a negative number gives false, and a value that is not an integer is skipped, leading to
	 * false unless another binding with that name decides.
	 */
	@Override
	public boolean containsOldSubsets() throws TeamRepositoryException {
		String query = BuildableSubsetQuery.getOldBuildableSubsetCountQuery();
		IBuildableSubsetService buildableSubsetService = (IBuildableSubsetService) getService(IBuildableSubsetService.class);
		IQueryResults selectResults =  buildableSubsetService.runQuery(query);
		if (selectResults.size() > 0) {
			// check the NumSubsets predicate
			SelectResult result = (SelectResult) selectResults.iterator().next();
			for (Binding binding : result.getBindings()) {
				if ("NumSubsets".equals(binding.getName())) {
					try {
						if (Integer.parseInt(binding.getValue()) > 0) {
							return true;
						} else {
							return false;
						}
					} catch (NumberFormatException e) {
						// no-op
					}
				}
			}
		}
		return false;
	}

	/**
	 * Collects build definitions of the project area and of each team area it lists, then for each
	 * owner and each definition runs a per owner query and parses the result feed. Handles get the
	 * definition and owner ids; only valid handles are kept, and non public ones only when the
	 * owner is the caller or isUserJazzAdmin passes for the project area. Returns the kept handles
	 * as JSON.
	 */
	public String searchBuildableSubsetsByOwner(IProjectAreaHandle paHandle, IContributorHandle[] owners, String ifModifiedSince) throws TeamRepositoryException{
		IProjectArea projectArea = (IProjectArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(paHandle, IRepositoryItemService.COMPLETE);
		List<ITeamAreaHandle> teamAreas = projectArea.getTeamAreas();
		List<IBuildDefinitionHandle> buildDefinitionHandles = getBuildDefinitions(paHandle);
		List<IBuildableSubsetHandle> buildableSubsetHandles = new ArrayList<IBuildableSubsetHandle>();

		for(ITeamAreaHandle taHandle: teamAreas) {
			buildDefinitionHandles.addAll(getBuildDefinitions(taHandle));
		}

		for(IContributorHandle owner: owners) {
			// The admin check runs once per owner, not once per build definition.
			IContributorHandle currentUser = getAuthenticatedContributor();
			boolean getAllSubsets = owner.sameItemId(currentUser) || isUserJazzAdmin(projectArea);

			for (IBuildDefinitionHandle buildDefinitionHandle : buildDefinitionHandles) {
				String query = BuildableSubsetQuery.getMyBuildableSubsetHandlesQuery(buildDefinitionHandle.getItemId().getUuidValue(), owner.getItemId().getUuidValue());
				// Going through the registered service passes the ifModifiedSince timestamp on and
				// applies kludgeQuery.
				String results = ((IBuildableSubsetService) getService(IBuildableSubsetService.class)).runSelectQueryWithTimestamp(query, ifModifiedSince);
				try{
					SelectResultFeedParser parser = new SelectResultFeedParser();
					// The raw feed text is encoded as UTF-8 bytes for the feed parser.
					List<SelectResult> selectResults = parser.parse(new ByteArrayInputStream(results.getBytes(UTF_8)));
					for (SelectResult selectResult : selectResults) {
						IBuildableSubsetHandle  buildableSubsetHandle = new BuildableSubsetHandle(selectResult);
						buildableSubsetHandle.setBuildDefinitionId(buildDefinitionHandle.getItemId());
						buildableSubsetHandle.setOwnerId(owner.getItemId());
						if(buildableSubsetHandle.isValid()) {
							if(getAllSubsets || IBuildableSubset.Visibility.PUBLIC.equals(buildableSubsetHandle.getVisibility())){
								buildableSubsetHandles.add(buildableSubsetHandle);
							}
						}
					}
				} catch (Exception e) {
					throw new TeamRepositoryException(e);
				}
			}
		}

		BuildableSubsetHandleParser parser = new BuildableSubsetHandleParser();
		return parser.toJSON(buildableSubsetHandles);
	}

	/**
	 * Finds subsets whose description holds work item references, removes them from the
	 * description, and adds one static work item criterion per id, without children or impacted
	 * items, to the stored subset. When any description yielded ids, the migration indicator is
	 * stored and the static flag set to true, which switches on the scm path conversions for
	 * clients below 6.0. Only the first update may wait for a license, as in the team subset
	 * migration.
	 */
	public void migrateSubsetWorkItems() throws TeamRepositoryException {
		String query = BuildableSubsetQuery.getAllBuildableSubsetsWithDescriptionQuery();

		try
		{
			IQueryResults selectResults =  runQuery(query);

			if(selectResults.size() > 0)
			{
				boolean containedWorkItemsInDescription = false;
				IBuildableSubsetStorageClient client = makeJfsClient();
				int numTrials = 1;

				for (SelectResult selectResult : selectResults) {
					String desc = null;
					String label = null;
					String buildDefUUID = null;

					for (Binding binding : selectResult.getBindings()) {
						if ("description".equals(binding.getName()))
						{
							desc = binding.getValue();
						}
						else if("label".equals(binding.getName()))
						{
							label = binding.getValue();
						}
						else if("buildDefinitionUUID".equals(binding.getName()))
						{
							buildDefUUID = binding.getValue();
						}
					}

					if(desc != null && !desc.isEmpty() && label != null && buildDefUUID != null)
					{
						// The description is URL decoded as UTF-8 before work item ids are parsed
						// out of it.
						desc = URLDecoder.decode(desc, UTF_8);
						Set<Integer> workItems = new HashSet<Integer>();
						// parseWorkItemsFromDescription adds the ids it finds to workItems and
						// returns the text that becomes the new description.
						String newDesc = WorkItemHelper.parseWorkItemsFromDescription(desc, workItems);

						if(workItems.size() > 0)// found at least one work item in the description.
						{
							containedWorkItemsInDescription = true;
							String slug = BuildableSubsetUtil.getSlug(label, buildDefUUID);
							String subsetXML = client.retrieveBuildableSubsetContent(slug);

							if(subsetXML != null && !subsetXML.isEmpty())
							{
								BuildableSubsetParser parser = new BuildableSubsetParser();
								IBuildableSubset oldSubset = (IBuildableSubset) parser.parse(subsetXML, true);

								oldSubset.setDescription(newDesc);

								for(Integer wi : workItems)
								{
									IBuildableSubsetWorkItemCriteria criterion = new BuildableSubsetWorkItemCriteria();
									criterion.setUUID(UUID.generate());
									criterion.setSubset(oldSubset);
									criterion.setDynamic(false);
									criterion.setIncludeChildren(false);
									criterion.setIncludeImpacted(false);
									criterion.getWorkItems().add(wi);
									oldSubset.getCriteria().add(criterion);
								}

								updateBuildableSubsetWithLicenseCheck(oldSubset, client, numTrials);

								if(numTrials <= MAX_NUM_OF_TRIALS_WAITING_FOR_LICENSE)
								{
									// finish waiting for license
									numTrials = MAX_NUM_OF_TRIALS_WAITING_FOR_LICENSE+1;
								}
							}
						}
					}
				}

				// The flag is set even when the subset content for those work items could not be
				// read, because it depends only on ids being found in a description.
				if(containedWorkItemsInDescription) // at least one subset had work items in its description, so set the migration flag.
				{
					client.setWorkItemMigrationIndicator(true);
					putWorkItemIntoPathFor5xClients = true;
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Error migrating build subset work items", e);
			throw new TeamRepositoryException(e);
		}
	}


	/**
	 * Reads the indicator from JFS storage only while the static cache is null; later calls on any
	 * instance return the cached value.
	 */
	private boolean isPutWorkItemIntoPathFor5xClients() throws Exception
	{
		if(putWorkItemIntoPathFor5xClients == null)
		{
			IBuildableSubsetStorageClient client = makeJfsClient();
			putWorkItemIntoPathFor5xClients = client.getWorkItemMigrationIndicator();
		}

		return putWorkItemIntoPathFor5xClients.booleanValue();
	}

	/**
	 * Updates under the subset's new slug. On an HTTP 403 while numTrials is at most the limit, it
	 * lists licenses, waits one second and calls itself with numTrials plus one; any other error,
	 * or a 403 past the limit, is rethrown. Starting at 1 this allows 120 retries and up to 120
	 * nested calls; numTrials is passed by value, so the caller's counter does not change, which
	 * is why callers move it past the limit themselves.
	 */
	private void updateBuildableSubsetWithLicenseCheck(IBuildableSubset subset, IBuildableSubsetStorageClient client, int numTrials) throws Exception {
		try {
			client.updateBuildableSubset(subset, subset.getNewSlug());
		} catch (Exception e) {
			// Ensure the user has a license, or give up...
			if (numTrials <= MAX_NUM_OF_TRIALS_WAITING_FOR_LICENSE && client.getJfsClientUtil().isError(e, HttpURLConnection.HTTP_FORBIDDEN)) {
				logger.debug("We get 403 forbidden error while update build subset '" + subset.getLabel() + "' so get the license and retry - current retry is: " + numTrials);
				goThroughEachKnownLicenses();
				numTrials++;
				sleep(1); // sleep for 1 second for each retry
				updateBuildableSubsetWithLicenseCheck(subset, client, numTrials);
			} else {
				// we are done with the trial so throw exception
				throw e;
			}
		}
	}

	/**
	 * True only when work item migration has been recorded, the request reports configuration
	 * versions, and the foundation version is below 6.0.
	 */
	private boolean needToCopy50xWorkItemsTo60Model() throws Exception {
		if (isPutWorkItemIntoPathFor5xClients() && getRequestingConfigurationVersions() != null
				&& !isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] { 6, 0, 0 })) {
			return true;
		}
		return false;
	}

	// Moves work item ids encoded in the scm paths of older clients into work item criteria.
	private void copy50xWorkItemsTo60ModelIfNecessary(IBuildableSubset subset) throws Exception {
		if (!needToCopy50xWorkItemsTo60Model()) {
			return;
		}
		// Criteria found for each work item id are cached here, so files sharing an id share the
		// same criteria, including a criterion created for the first of them.
		Map<Integer, List<IBuildableSubsetWorkItemCriteria>> cachedCriteria = new HashMap<Integer, List<IBuildableSubsetWorkItemCriteria>>();
		// Work item ids parsed from each file's scm path are linked to the static work item
		// criteria that list the id among their work items or additional work items, or to a new
		// criterion created for it, by adding references of the form criterion UUID, slash, id; id
		// 42 with criterion UUID u gives u/42.
		for (IBuildableFileDesc file : subset.getBuildableFileDescs()) {
			String scmPath = file.getScmPath();
			Set<Integer> workItemIds = WorkItemHelper.parseWorkItemFromScmPath(scmPath);
			if (workItemIds != null && !workItemIds.isEmpty()) {
				for (Integer workItemId : workItemIds) {
					List<IBuildableSubsetWorkItemCriteria> criteria = cachedCriteria.get(workItemId);
					if (criteria == null) {
						criteria = new ArrayList<IBuildableSubsetWorkItemCriteria>();
						cachedCriteria.put(workItemId, criteria);
						for (IBuildableSubsetCriteria criterion : subset.getCriteria()) {
							if (!criterion.isDynamic() && criterion instanceof IBuildableSubsetWorkItemCriteria) {
								IBuildableSubsetWorkItemCriteria wiCriterion = (IBuildableSubsetWorkItemCriteria) criterion;
								if (wiCriterion.getWorkItems().contains(workItemId)
										|| wiCriterion.getAdditionalWorkItems().contains(workItemId)) {
									criteria.add(wiCriterion);
								}
							}
						}
						if (criteria.isEmpty()) {
							IBuildableSubsetWorkItemCriteria criterion = new BuildableSubsetWorkItemCriteria();
							criterion.setUUID(UUID.generate());
							criterion.setSubset(subset);
							criterion.setDynamic(false);
							criterion.setIncludeChildren(false);
							criterion.setIncludeImpacted(false);
							criterion.getWorkItems().add(workItemId);
							subset.getCriteria().add(criterion);
							criteria.add(criterion);
						}
					}
					for (IBuildableSubsetWorkItemCriteria criterion : criteria) {
						String reference = criterion.getUUID().getUuidValue() + "/" + workItemId;
						// A reference the file already has is not added twice.
						if (!file.getCriteriaReferences().contains(reference)) {
							file.getCriteriaReferences().add(reference);
						}
					}
				}
			}
			// Every file's scm path is cleared, including files whose path held no work item ids.
			file.setScmPath("");
		}
	}

	// Encodes the work items referenced by each file into its scm path for older clients.
	private void copyWorkItemsToScmPathIfNecessary(IBuildableSubset subset) throws TeamRepositoryException {
		// The reverse of copy50xWorkItemsTo60ModelIfNecessary for the same client versions: a
		// reference whose text before the first slash is the UUID of a work item criterion
		// contributes the text after its last slash as a work item id, and the file's scm path is
		// rebuilt to include those ids. Reference u/42 with u a work item criterion adds 42.
		try {
			if (subset != null && isPutWorkItemIntoPathFor5xClients() && getRequestingConfigurationVersions() != null
					&& !isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] { 6, 0, 0 })) {
				for (IBuildableFileDesc desc : subset.getBuildableFileDescs()) {
					Set<String> workItems = new HashSet<String>();
					for (String reference : desc.getCriteriaReferences()) {
						// References without a slash are skipped, and an unparsable UUID is caught
						// and ignored.
						int slash = reference.indexOf('/');
						if (slash > -1) {
							try {
								UUID uuid = UUID.valueOf(reference.substring(0, slash));
								for (IBuildableSubsetCriteria criterion : subset.getCriteria()) {
									if (uuid.equals(criterion.getUUID())) {
										if (criterion instanceof IBuildableSubsetWorkItemCriteria) {
											int lastSlash = reference.lastIndexOf('/');
											String workItemId = reference.substring(lastSlash + 1);
											workItems.add(workItemId);
										}
										// The search stops at the first criterion with that UUID
										// whatever its type, so a match that is not a work item
										// criterion adds nothing.
										break;
									}
								}
							} catch (Exception e) {
								// ignore malformed references
							}
						}
					}
					// Every file's path is rebuilt, including files for which no work item was
					// found.
					desc.setScmPath(WorkItemHelper.constructScmPathWithWorkItems(desc.getScmPath(), workItems));
				}
			}
		} catch (TeamRepositoryException e) {
			throw e;
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	@Override
	public void fixStorageAreaIndex() throws Exception {
		// Updates the indexing rule and the index restriction of the
		// team_enterprise_buildablesubset storage area through a JFS client, whatever the legacy
		// switch says.
		IBuildableSubsetStorageClient jfsClient = makeJfsClient();
		jfsClient.getJfsClientUtil().updateIndexingRule("team_enterprise_buildablesubset");
		jfsClient.getJfsClientUtil().updateStorageAreaIndexRestriction(this, "team_enterprise_buildablesubset");
	}

	@Override
	public void removeStorageAreaHistory() throws Exception {
		// Sets the history mode of the same storage area to none.
		IBuildableSubsetStorageClient jfsClient = makeJfsClient();
		jfsClient.getJfsClientUtil().updateHistoryMode("team_enterprise_buildablesubset", IStorageArea.HistoryMode.NONE);
	}
	
	/**
	 * Goes from slug to process area, then to the project area handle and the full project area;
	 * returns null when the process area or its project area handle is null.
	 */
	private IProjectArea getProjectArea(String buildableSubsetSlug) throws TeamRepositoryException{
		IProjectArea projectArea = null;
		IProcessArea processArea = getProcessArea(buildableSubsetSlug);
		if (processArea != null) {
			IProjectAreaHandle paHandle = processArea.getProjectArea();
			if (paHandle != null) {
				projectArea = (IProjectArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(paHandle, IRepositoryItemService.COMPLETE);
			}
		}
		return projectArea;
	}
	
	
	/*
	 * Test whether or not the user is logged in as jazzAdmin
	 */
	private boolean isUserJazzAdmin(IProjectArea projectArea){
		// Without an HTTP request, the caller counts as admin when the external user registry
		// lists them in JazzAdmins or JazzProjectAdmins, or when they administer the given project
		// area, and the decision is written to the audit log. With a request, the permission
		// service checks JazzAdmins, then JazzProjectAdmins, and last the project area
		// administrators. Any other failure gives false.
		if(getTeamServiceContext().getHttpServletRequest() == null){
			// Running through some other client
			try {
				IContributor contributor = (IContributor)((IRepositoryItemService)(getService(IRepositoryItemService.class))).fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
				IExternalUserRegistryService registryService = (IExternalUserRegistryService) getService(IExternalUserRegistryService.class);
				boolean isMember = registryService.isMember(contributor.getUserId(), "JazzAdmins")
						|| registryService.isMember(contributor.getUserId(), "JazzProjectAdmins");
				if(!isMember && projectArea != null){
					isMember = projectArea.hasAdministrator(contributor);
				}
				((IAuditService)getService(IAuditService.class)).log(getClass().getSimpleName(), isMember, "Modify build subset");
				return isMember;
			} catch (Exception e) {
				logger.debug(e.getMessage(), e);
				// Return false in any case
				return false;
			}
		}
		// We are talking through a http request from jazz client
		try {
			((IPermissionService)(getService(IPermissionService.class))).auditJazzAdmins(getClass().getSimpleName(), "Modify build subset");
			// auditJazzAdmins returning normally means the check passed; a denial arrives as
			// PermissionDeniedException and falls through to the next check.
			return true;
		} catch (PermissionDeniedException e) {
			try {
				((IPermissionService)(getService(IPermissionService.class))).auditPermission("JazzProjectAdmins", getClass().getSimpleName(), "Modify build subset");
				return true;
			} catch (PermissionDeniedException e2) {
				try {
					IContributor contributor = (IContributor)((IRepositoryItemService)(getService(IRepositoryItemService.class))).fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);	
					// A null project area gives false at this last step.
					return projectArea == null ? false: projectArea.hasAdministrator(contributor);
				} catch (Exception e1) {
					logger.debug(e1.getMessage(), e1);
					// Return false in any case
					return false;
				}
			}
		} catch (Exception e){
			logger.debug(e.getMessage(), e);
			// Return false in any case
			return false;
		}
	}

	@Override
	public void deleteStorageAreas() throws TeamRepositoryException {
		// Deletes the subset storage area and then the transitory file list storage area, each
		// through a new JFS client; a failure in the first throws before the second is tried.
		IBuildableSubsetStorageClient client;
		try {
			client = makeJfsClient();
			client.deleteStorageArea();
		} catch (Exception e) {
			throw new TeamRepositoryException(NLS.bind("Error deleting subset storage area", e.getMessage()), e);
		}
		try {
			client = makeJfsClient();
			client.deleteTransitoryFileListStorageArea();
		} catch (Exception e) {
			throw new TeamRepositoryException(NLS.bind("Error deleting transitory subset storage area", e.getMessage()), e);
		}
	}

	@Override
	public void disableIndexers() throws TeamRepositoryException {
		// Removes the indexers through a JFS client; migrateSubsetsFromJfsToEmfList calls this
		// once a migration is complete.
		IBuildableSubsetStorageClient client;
		try {
			client = makeJfsClient();
			client.deleteIndexers();
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	
	/**
	 * Turns the legacy switch on so the query reads from JFS, builds one handle per result row,
	 * and hands the handles to migrateSubsetsFromJfsToEmfList; the switch is turned off in finally
	 * whatever happens.
	 */
	@Override
	public MigrationResults migrateSubsetsFromJfsToEmf() throws TeamRepositoryException {
		try {
			BuildableSubsetController.enableLegacyJFSStorage();
			
			List<IBuildableSubsetHandle> candidates = new ArrayList<IBuildableSubsetHandle>();
			IQueryResults selectResults = runQuery(BuildableSubsetQuery.getAllBuildableSubsetsQuery());
			for (SelectResult selectResult : selectResults) {
				IBuildableSubsetHandle buildableSubsetHandle = new BuildableSubsetHandle(selectResult);
			
				candidates.add(buildableSubsetHandle);
			}
			logger.info(NLS.bind("Subsets found in JFS:  {0}", candidates == null ? 0 : candidates.size()));
			
			return migrateSubsetsFromJfsToEmfList(candidates);
		} finally {
			BuildableSubsetController.disableLegacyJFSStorage();
		}
	}
	
	
	/**
	 * Copies subsets from JFS into the non legacy storage, toggling the legacy switch around each
	 * read and write because makeStorageClient and getBuildableSubset follow it. Candidates whose
	 * slug already exists count as already migrated. The rest go through passes until none remain
	 * or a pass leaves the queue size unchanged; a PropertyConstraintException puts a subset at
	 * the end of the queue for the next pass, and subsets still queued at the end are counted
	 * invalid.
	 */
	@Override
	public MigrationResults migrateSubsetsFromJfsToEmfList (List<IBuildableSubsetHandle> candidates) throws TeamRepositoryException {
		int totalSubsetsInJfs = candidates == null ? 0 : candidates.size();
		
		int totalToMigrate = 0;
		int totalAlreadyMigrated = 0;
		int totalMigrated = 0;
		int totalInvalid = 0;
		boolean migrationCompleted;
		
		try {
			// Off first, so exists below checks the new storage and not JFS.
			BuildableSubsetController.disableLegacyJFSStorage();
			
			Map<String, IBuildableSubsetHandle> migrated = new HashMap<String, IBuildableSubsetHandle>();
			Map<String, IBuildableSubsetHandle> missingToMigrate = new HashMap<String, IBuildableSubsetHandle>();
			
			
			for (IBuildableSubsetHandle jfsDef : candidates) {
				// The slug comes from the label and build definition id, so two handles with the
				// same slug end up as one map entry.
				String slug = BuildableSubsetUtil.getSlug(jfsDef.getLabel(), jfsDef.getBuildDefinitionId().getUuidValue());

				if (exists(slug)) {
					migrated.put(slug, jfsDef);
				} else {
					missingToMigrate.put(slug, jfsDef);
				}
			}
			
			totalToMigrate = missingToMigrate.size();
			totalAlreadyMigrated = migrated.size();
			
			logger.info(NLS.bind("Found {0} subsets to migrate;  {1} have already been migrated." , totalToMigrate, totalAlreadyMigrated));
			
			// Repeatedly migrate until there are no additional subsets which have been migrated.
			// This ensures any blocked referencing subsets are migrated once the referenced subset is moved.
			
			List<String> missingSlugs = new ArrayList<String>(missingToMigrate.keySet());
			boolean sizeIsChanging = true;
			int numberOfPasses=0;
			
			// For a queue A, B where A's write throws PropertyConstraintException until B exists:
			// pass one requeues A and migrates B, the size goes from 2 to 1, and pass two migrates
			// A and empties the queue.
			while (!missingSlugs.isEmpty() && sizeIsChanging) {
				int lastSize = missingSlugs.size();
				
				++numberOfPasses;
				// Exactly lastSize items are taken per pass, so requeued subsets wait for the next
				// pass.
				for(int i = 0; i < lastSize; ++i) {
					String slug = missingSlugs.get(0);
					missingSlugs.remove(0);
					String xml = null;
				
					try {
						// On for the read from JFS through getBuildableSubset, and turned off
						// again below before the write.
						BuildableSubsetController.enableLegacyJFSStorage();
						
						logger.info(NLS.bind("Processing subset {0}",slug));
						xml = getBuildableSubset(slug);
						logger.debug(NLS.bind("XML retrieved for subset is {0}", xml));						
						// A null or blank result counts as invalid and is not requeued.
						if (xml==null || xml.trim().length() == 0) {
							logger.info(NLS.bind("Retrieved subset is invalid because it is null;  this may occur if it was previously deleted", new Object[0]) );
							++totalInvalid;
							continue;
						}
						
						IBuildableSubset buildableSubset = (IBuildableSubset) (new BuildableSubsetParser()).parse(xml);

						if (buildableSubset != null) {
							String label = buildableSubset.getLabel();
							if ( label == null || label.trim().length() == 0) {
								logger.info(NLS.bind("Invalid subset will not be migrated because its label is {0}", new Object[] { label }));
								++totalInvalid;
								continue;
							}
						}
						BuildableSubsetController.disableLegacyJFSStorage();						
						IBuildableSubsetStorageClient storageClient = makeStorageClient();
						
						// The subset read from JFS is written with an update under its JFS slug
						// into the storage the switch now selects.
						storageClient.updateBuildableSubset(buildableSubset,slug);
						++totalMigrated;
						
						logger.debug(NLS.bind("Migrated subset {0}",slug));
					} catch (PropertyConstraintException pce) {
						logger.debug(NLS.bind("Validation error on {0}, most likely due to a criteria reference among subsets",slug), pce);
						missingSlugs.add(slug);
					} catch (Exception e) {
						logger.error(NLS.bind("Exception trying to migrate subset {0}",slug), e);
						logger.error(NLS.bind("XML retrieved for subset is {0}", xml));
					} 
				}
				// An unchanged size means every remaining subset failed again, so another pass
				// would make no progress.
				sizeIsChanging=(lastSize != missingSlugs.size());
						
			}

			logger.info(NLS.bind("Subset migration completed in {0} pass(es).", numberOfPasses));
			// Each leftover subset is logged together with its JFS XML, read with the legacy
			// switch on.
			if (!missingSlugs.isEmpty()) {
				logger.error("Suspected circular references among the following subsets which have not been migrated");
				for (String slug : missingSlugs) {
					logger.error(NLS.bind("Could not migrate {0}", slug));
					BuildableSubsetController.enableLegacyJFSStorage();
					String xml =getBuildableSubset(slug);
					logger.error(NLS.bind("XML retrieved for subset is {0}", xml));
				}
				totalInvalid += missingSlugs.size();
			}

		} catch(Exception e) {
			// The new exception carries the original's localized message in its text.
			throw new TeamRepositoryException(NLS.bind("Couldn't migrate subsets because of {0}", e.getLocalizedMessage()));
		} finally {
			BuildableSubsetController.disableLegacyJFSStorage();			
		}
		
		// Complete when every candidate is accounted for; 10 handles with 6 migrated, 3 already
		// present and 1 invalid give true, while a subset dropped by an unexpected error leaves
		// the sum short.
		migrationCompleted = ((totalMigrated + totalAlreadyMigrated + totalInvalid) == totalSubsetsInJfs);
		try {
			if (migrationCompleted) {
				// Indexers are removed only after a complete migration, and the switch is turned
				// off again in finally.
				BuildableSubsetController.enableLegacyJFSStorage();
				disableIndexers();
			}
		} finally {
			BuildableSubsetController.disableLegacyJFSStorage();			
		}
		
		// Final copies captured by the anonymous MigrationResults returned below.
		final int resultCandidates=totalSubsetsInJfs;
		logger.info(NLS.bind("Total subsets in JFS {0}", resultCandidates));
		final int resultTotalAlreadyMigrated=totalAlreadyMigrated;
		logger.info(NLS.bind("Subsets already migrated {0}", resultTotalAlreadyMigrated));
		final int resultTotalMigrated=totalMigrated;
		logger.info(NLS.bind("Total subsets migrated {0}", resultTotalMigrated));
		final int resultTotalInvalid=totalInvalid;
		logger.info(NLS.bind("Total subsets that are invalid and which cannot be migrated {0}", resultTotalInvalid));
		final boolean resultMigrationCompleted=migrationCompleted;		
		logger.info(NLS.bind("Migration completed {0}", resultMigrationCompleted));
		
        
		return new MigrationResults() {

			@Override
			public int getTotalCandidates() {
				return resultCandidates;
			}

			@Override
			public int getTotalAlreadyMigrated() {
				return resultTotalAlreadyMigrated;
			}

			@Override
			public int getTotalMigrated() {
				return resultTotalMigrated;
			}

			@Override
			public int getTotalInvalid() {
				return resultTotalInvalid;
			}

			@Override
			public boolean isMigrationCompleted() {
				return resultMigrationCompleted;
			}
			
		};
		
	}
	
}

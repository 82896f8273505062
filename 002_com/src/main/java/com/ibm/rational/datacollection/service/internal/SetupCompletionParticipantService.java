/*
 * Runs when server setup completes. It creates storage areas and moves every data collector
 * license to a functional user. Once the JFS client is ready, it creates a default resource group
 * for each discovered application that has a friend entry, then fills the warehouse database group
 * from configuration. Two static maps keyed by application identifier give each new group's name
 * prefix and title pattern, and MapGroupStorage is probed for the first free numeric suffix. New
 * groups are POSTed to the storage area and the warehouse group is updated with its ETag; each
 * successful save also adds the stored RDF to the shared Config mapping.
 */
package com.ibm.rational.datacollection.service.internal;

import com.ibm.rational.datacollection.common.exception.CommonException;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.common.model.BaseResourceGroupBuilder;
import com.ibm.rational.datacollection.etl.utils.JDBCUtil;
import com.ibm.rational.datacollection.etl.utils.ResourceGroupUtil;
import com.ibm.rational.datacollection.model.AuthType;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.RDFUtil;
import com.ibm.rational.datacollection.service.ISetupCompletionParticipantService;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.nls.ServiceMessages;
import com.ibm.rational.datacollection.service.internal.rest.AppGroupDescriptionResource;
import com.ibm.rational.datacollection.service.internal.util.Config;
import com.ibm.rational.datacollection.service.internal.util.JfsClient;
import com.ibm.rational.datacollection.service.internal.util.MappingUtil;
import com.ibm.rational.datacollection.service.internal.util.QueryHelper;
import com.ibm.rational.datacollection.service.internal.util.StorageInitializer;
import com.ibm.rational.datacollection.service.internal.util.URIConverter;
import com.ibm.team.jfs.app.AppModeUtil;
import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.ILicenseAdminService2;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.eclipse.osgi.util.NLS;

/**
 * shouldRun returns true unconditionally, so run executes every time the participant is invoked;
 * the default group and warehouse steps check existing state themselves so that repeated runs do
 * not duplicate groups.
 */
public class SetupCompletionParticipantService extends AbstractService
		implements ISetupCompletionParticipantService {

	// Mapping used to determine which resource group to create as part of setup
	// based on application identifier.KEY is the application identifier, VALUE
	// is resource group id.
	private static Map<String, String> resourceGroupIdMap = new HashMap<String, String>();

	// Mapping used to determine the title for the resource group titles. Where a
	// placeholder is used the index of the resource group will be
	// automatically added.
	private static Map<String, String> resourceGroupTitleMap = new HashMap<String, String>();

	// Default RG resource name
	private static String JTS_RESOURCE_GROUP_NAME = "JFSResourceGroup";
	private static String CCM_RESOURCE_GROUP_NAME = "RTCResourceGroup";
	private static String QM_RESOURCE_GROUP_NAME = "RQMResourceGroup";
	private static String RM_RESOURCE_GROUP_NAME = "RRCResourceGroup";
	private static String RDB_RESOURCE_GROUP_NAME = "RDBResourceGroup";

	private static Logger logger = Logger
			.getLogger(SetupCompletionParticipantService.class);

	static {
		// Both maps need the same keys, because createApplicationResourceGroups checks only
		// resourceGroupIdMap and then reads the title pattern with the same key.
		resourceGroupIdMap.put("http://galbenia.net/application/jts",
				JTS_RESOURCE_GROUP_NAME);
		resourceGroupIdMap.put("http://galbenia.net/application/ccm",
				CCM_RESOURCE_GROUP_NAME);
		resourceGroupIdMap.put("http://galbenia.net/application/qm",
				QM_RESOURCE_GROUP_NAME);
		resourceGroupIdMap.put("http://galbenia.net/application/rm",
				RM_RESOURCE_GROUP_NAME);
		resourceGroupIdMap.put("http://galbenia.net/application/rdb",
				RDB_RESOURCE_GROUP_NAME);

		resourceGroupTitleMap.put("http://galbenia.net/application/jts",
				"Jazz Team Server ({0})");
		resourceGroupTitleMap.put("http://galbenia.net/application/ccm",
				"Rational Team Concert ({0})");
		resourceGroupTitleMap.put("http://galbenia.net/application/qm",
				"Rational Quality Manager ({0})");
		resourceGroupTitleMap.put("http://galbenia.net/application/rm",
				"Rational DOORS Next Generation ({0})");
		resourceGroupTitleMap.put("http://galbenia.net/application/rdb",
				"Relational Database ({0})");
	}

	@Override
	public void run() {
		// Storage areas and licenses are set up synchronously. A GeneralException from
		// createStorageAreas skips license assignment and the resource group setup, because both
		// follow it in the same try.
		try {
			createStorageAreas();
			assignDataCollectorLicenses();
			// JFS related setup can only be performed once the JFS client is initialized.
			if (JfsClient.isInitialized()) {
				completeSetup();
			} else {
				// The listener removes itself before running setup, so this registration triggers
				// completeSetup at most once.
				JfsClient.addInitializationListener(new JfsClient.InitializedListener() {
					@Override
					public void clientInitialized() {
						JfsClient.removeInitializedListener(this);
						completeSetup();
					}
				});
			}
		} catch (GeneralException e) {
			logger.error(ServiceMessages
					.getServerString("SetupCompletionParticipant_ERROR_COULD_NOT_COMPLETE_SETUP"), e);//$NON-NLS-1$
		}
	}

	@Override
	public boolean shouldRun() {
		// Always run.
		return true;
	}

	private void createStorageAreas() throws GeneralException {
		// The storage service comes from the service registry and is passed with the public
		// repository URL to StorageInitializer; a failure reaches run as a GeneralException.
		IStorageService storageService = (IStorageService) getService(IStorageService.class);

		StorageInitializer.createStorageAreas(storageService, getPublicRepositoryURL());
	}

	/**
	 * Creates and populates resource groups for default applications.
	 */
	public static void completeSetup() {
		// Any exception from the default groups or the warehouse step is logged here and not
		// rethrown, so neither run nor the initialization listener sees setup failures.
		try {
			// A new client wrapping the DataCollectionService singleton is built on each call.
			JfsClient jfsClient = new JfsClient(DataCollectionService.INSTANCE);
			createDefaultResourceGroups(jfsClient);

		} catch (Exception e) {
			logger.error(
					ServiceMessages
							.getServerString("SetupCompletionParticipant_ERROR_SETUP_FAILED"), e); //$NON-NLS-1$
		}

	}

	/**
	 * Populates resource groups right after the initial installation.
	 * 
	 * @param jfsClient
	 * @throws Exception
	 */
	private static void createDefaultResourceGroups(JfsClient jfsClient)
			throws Exception {
		// Indexing the queried builders by identifier lets both later steps find an application's
		// base group directly; if two builders share an identifier, the one returned last wins.
		Map<String, BaseResourceGroupBuilder> baseResourceGroups = new HashMap<String, BaseResourceGroupBuilder>();
		List<BaseResourceGroupBuilder> collections = QueryHelper
				.queryBaseResourceGroupCollection(jfsClient);

		for (BaseResourceGroupBuilder brgb : collections) {
			baseResourceGroups.put(brgb.getIdentifier(), brgb);
		}

		// Create the application resource group.
		createApplicationResourceGroups(jfsClient, baseResourceGroups);

		// The warehouse group is saved under the base resource group of the relational database
		// application.
		BaseResourceGroupBuilder dbBRG = baseResourceGroups
				.get("http://galbenia.net/application/rdb");

		synchronizeDWResourceGroup(jfsClient, dbBRG);

	}

	/**
	 * Looks for discovered applications and creates a single default resource
	 * group for each one.
	 * @throws GeneralException 
	 */
	private static void createApplicationResourceGroups(JfsClient jfsClient,
			Map<String, BaseResourceGroupBuilder> baseResourceGroups) throws GeneralException {
		// Each discovered application is a JSON object whose baseURL, title, identifier,
		// rootServicesUrl and version fields are read by key below.
		IDiscoveryHelper discoveryHelper = Discovery.getHelperForAppGroup();
		JSONArray discoveredApps = AppGroupDescriptionResource
				.getDiscoveredApplications(discoveryHelper);

		FriendsConfig fc = FriendsConfig.getFriendsConfig();

		for (Object obj : discoveredApps) {
			JSONObject app = (JSONObject) obj;
			String baseUrl = (String) app.get("baseURL");
			logger.debug("Discovered application " //$NON-NLS-1$
					+ app.get("title")
					+ " at URL " + baseUrl); //$NON-NLS-1$

			String appIdentifier = (String) app
					.get("identifier");

			// Only applications whose identifier has a configured name prefix get a default group;
			// all others are skipped without logging.
			if (resourceGroupIdMap.containsKey(appIdentifier)) {
				// Create a default resource group.
				try {
					// The builder's URI gives the resource name of the base group, which is used
					// both for the existence check and as the target of the save.
					BaseResourceGroupBuilder brgb = baseResourceGroups
							.get(appIdentifier);

					// an existing resource group is not overwritten
					BaseResourceGroup baseResourceGroup = ModelUtil
							.createBaseResourceGroup(
									MappingUtil.getResourceName(brgb.getUri()),
									null);
					// Looking up by base URL and base group name makes this step repeatable: an
					// application that already has a group, whatever its index, is skipped on
					// later runs.
					ResourceGroup existingRG = MapGroupStorage
							.getResourceGroupFromBRGByURL(baseUrl,
									baseResourceGroup.getName());
					if (existingRG != null) {
						logger.debug("A resource group already exists for the application at " //$NON-NLS-1$
										+ baseUrl);
						continue;
					}

					String rootservicesUrl = (String) app
							.get("rootServicesUrl");
					// A friend entry matched by the root services URL is required, since the auth
					// type and credentials come from it.
					IFriend friend = fc
							.getFriendMatchForRootServicesLocation(new URI(
									rootservicesUrl));
					if (friend == null) {
						logger.debug("No friend exists for application at "
								+ app.get("rootServicesUrl"));
						continue;
					}

					AuthType authType = null;
					String user = null;
					String password = null;

					// OAuth 1 friends store their consumer key and secret as the group's user and
					// password, with JFS auth. OAuth 2 friends get JSA auth and no credentials.
					// Any other auth type leaves authType, user and password null.
					if (friend.getAuthType().equals(IFriend.AuthType.OAUTH1)) {
						logger.debug("Configuring JTS_OAUTH type authentication for resource group " //$NON-NLS-1$
										+ baseUrl);
						user = friend.getOauthConsumerKey();
						password = friend.getOauthConsumerSecret();
						authType = AuthType.JFS;
					} else if (friend.getAuthType().equals(
							IFriend.AuthType.OAUTH2)) {
						authType = AuthType.JSA;
					}

					// Example: if RTCResourceGroup0 and RTCResourceGroup1 already exist, index is
					// 2, so the name is RTCResourceGroup2 and the title pattern gets 2 in place of
					// its {0} placeholder.
					int index = getNextIndexForNewRG(appIdentifier);

					String name = resourceGroupIdMap.get(appIdentifier)
							+ index;

					String title = NLS.bind(
							resourceGroupTitleMap.get(appIdentifier), index);
					// The version and base URL are copied straight from the discovery entry into
					// the new group.
					String appVersion = (String) app
							.get("version");

					ResourceGroup resourceGroup = ModelUtil
							.createResourceGroup(name, true, true, authType,
									RGType.DATASERVICE,
									RDFUtil.getDBTypeFromString(null), title,
									baseUrl, user, password, appVersion, "D", null);
					// The base group is attached after construction, so the later save can resolve
					// which base group the new one belongs to.
					resourceGroup.setBaseResourceGroup(baseResourceGroup);

					saveNewResourceGroup(jfsClient, resourceGroup, brgb);
				} catch (Exception e) {
					// A failure for one application is logged with its base URL, and the loop goes
					// on to the next application.
					logger.error(
									NLS.bind(
											ServiceMessages
													.getServerString("SetupCompletionParticipant_ERROR_RESOURCE_GROUP_NOT_CREATED"),
											baseUrl), e); //$NON-NLS-1$
				}

			}
		}
	}

	/**
	 * Fetches the stored RIDW group with a GET. Only if that group has no URL yet does it fill the
	 * DB type, URL, user and password from Config and write the group back; a group that already
	 * has a URL is left unchanged.
	 */
	private static void synchronizeDWResourceGroup(JfsClient jfsClient, BaseResourceGroupBuilder dbBRG) throws Exception {
		//TODO should we should look up the resource group by some type or tag instead of just
		//assuming it's this value?
		String resourceName = "RIDW"; //$NON-NLS-1$

		String resourceStorageUrl = jfsClient.getStorageResourceUrl("com.ibm.rational.datacollection.resourceGroup" //$NON-NLS-1$
						+ '/' + resourceName);

		HttpGet get = new HttpGet(resourceStorageUrl);
		get.setHeader("Accept", "*/*");
		HttpResponse response = jfsClient.send(get);
		int statusCode = response.getStatusLine().getStatusCode();

		// Any status other than 200, including a group that is not there, is logged and ends this
		// step without throwing.
		if (statusCode != HttpStatus.SC_OK) {
			logger.error(NLS
					.bind(ServiceMessages
							.getServerString("SetupCompletionParticipant_ERROR_DB_GROUP_NOT_FOUND"),
							statusCode));
			return;
		}

		// The ETag is kept for the update in saveExistingResourceGroup. Content-Location gives the
		// resource URI, which is turned into its front-side form before the RDF is prepared
		// against it.
		String eTag = response.getFirstHeader("ETag").getValue(); //$NON-NLS-1$
		String resourceUri = response.getFirstHeader("Content-Location")
				.getValue();

		resourceUri = jfsClient.getURIConverter().toFrontSideURI(resourceUri);

		String rdfStr = EntityUtils.toString(response.getEntity(), "UTF-8"); //$NON-NLS-1$

		// The RDF is prepared against the resource URI, parsed to JSON and mapped onto a
		// ResourceGroup named after the same resource name used in the storage URL.
		rdfStr = MappingUtil.prepareRDFResource(rdfStr, resourceUri);
		JSONObject json = MappingUtil
				.convertRDFReader2JSONObject(new StringReader(rdfStr));
		// convert jpi links back from the jpi form
		json = URIConverter.convertResouceGroupLinksFromJpi(json, jfsClient);

		ResourceGroup rg = MappingUtil.convertJSONObject2ResourceGroup(json,
				resourceName);

		if (rg.getURL() == null || rg.getURL().isEmpty()) {
			// Populate the configured DB type and URL.
			Config.fetchConfiguration();
			DBType dwDbType = Config.getDbType();
			String dwJdbcConnectionString = Config.getConnectionString();
			String password = Config.getPassword();

			// see if we have user id and password
			String username = null;
			String url = null;

			// For non-Derby databases the connection string is split into URL (element 0) and user
			// (element 1); a null result or one that does not have exactly two elements leaves url
			// null. Derby strings are used whole as the URL, with no user.
			if (!(dwDbType.equals(DBType.DERBY) || dwDbType
					.equals(DBType.DERBYCLIENT))) {
				String[] parse = JDBCUtil
						.parseUserAndUrlFromConnectionString(
								dwJdbcConnectionString, dwDbType);
				if (parse != null && parse.length == 2) {
					username = parse[1];
					url = parse[0];
				}
			} else {
				url = dwJdbcConnectionString;
			}

			// With no URL the group is not written back, and only an error is logged.
			if (url != null) {

				rg.setDBType(dwDbType);
				rg.setURL(url);
				// A null password or user is stored as an empty string.
				rg.setPassword(password == null ? "" : password);
				rg.setUser(username == null ? "" : username);

				saveExistingResourceGroup(jfsClient, rg, dbBRG,
						resourceStorageUrl, eTag);
			} else {
				logger.error(ServiceMessages
						.getServerString("SetupCompletionParticipant_ERROR_DB_NOT_SETUP")); //$NON-NLS-1$
			}

		} else {
			logger.debug(
					"Data Warehouse resource group already configured with URL " //$NON-NLS-1$
							+ rg.getURL() + "; not updated"); //$NON-NLS-1$
		}

	}

	/**
	 * Registers the group through ResourceGroupUtil first, then turns it into JSON with the base
	 * group URI and repository item id, converts its links to jpi form, and POSTs the RDF to the
	 * storage area with the group name in the Name header. Any exception is wrapped in a
	 * CommonException.
	 */
	private static void saveNewResourceGroup(JfsClient jfsClient,
			ResourceGroup resourceGroup, BaseResourceGroupBuilder brgb) throws GeneralException {
		try {
			ResourceGroupUtil.addResourceGroup(resourceGroup, false);
			JSONObject json = null;
			json = MappingUtil.convertResourceGroup2JSONObject(
					resourceGroup, brgb.getUri());
			MappingUtil
					.insertRepoId(json, resourceGroup.getRepoItemID());
			// convert links to jpi links
			json = URIConverter.convertResourceGroupLinksToJpi(json, jfsClient);

			String resourceId = resourceGroup.getName();

			String storageServiceUrl = jfsClient.getRootServicesUtil()
					.getStorageService();

			// build the storage area and resource URLs
			String storageAreaUrl = storageServiceUrl
					+ "/" + "com.ibm.rational.datacollection.resourceGroup"; //$NON-NLS-1$ //$NON-NLS-2$
			// The resource URL is built from the storage area and the group name rather than read
			// from the response, and it is the key later used in the config mapping.
			String resourceUrl = storageAreaUrl + '/' + resourceId;

			HttpPost post = new HttpPost(storageAreaUrl);
			post.addHeader("Name", resourceId);

			RDFEntity resourceEntity = MappingUtil
					.convertJSONObject2RDFEntity(json);
			post.setEntity(resourceEntity);
			// The same RDF entity is also rendered to a string, so that exactly what was posted
			// can be added to the config mapping.
			String rdfStr = EntityUtils
					.toString(resourceEntity, "UTF-8"); //$NON-NLS-1$

			HttpResponse jfsResponse = jfsClient.send(post);
			try {
				int status = jfsResponse.getStatusLine()
						.getStatusCode();
				// Only 201 Created counts as success. Any other status is logged, the config
				// mapping is left as it was, and the earlier registration through
				// ResourceGroupUtil is not undone.
				if (status == HttpStatus.SC_CREATED) {
					logger.debug("Successfully saved resource group for " //$NON-NLS-1$
							+ resourceGroup.getURL());
					addToConfigMapping(jfsClient, resourceUrl, rdfStr);
				} else {
					logger.error(
							NLS.bind(
									ServiceMessages
											.getServerString("SetupCompletionParticipant_ERROR_RESOURCE_GROUP_NOT_SAVED"),
									resourceGroup.getURL(), status)); //$NON-NLS-1$
				}

			} finally {
				// The response is released in finally, whichever branch the status check took.
				jfsClient.finalizeResponse(jfsResponse);
			}
		} catch (Exception e) {
			throw new CommonException(e);
		}
	}

	/**
	 * Mirrors saveNewResourceGroup for a group that already exists: it updates through
	 * ResourceGroupUtil, then writes the RDF to the existing storage URL instead of POSTing. Only
	 * 200 OK counts as success.
	 */
	private static void saveExistingResourceGroup(JfsClient jfsClient,
			ResourceGroup resourceGroup, BaseResourceGroupBuilder brgb,
			String storageUrl, String eTag) throws GeneralException {
		try {
			ResourceGroupUtil.updateResourceGroup(resourceGroup);
			JSONObject json = MappingUtil.convertResourceGroup2JSONObject(
					resourceGroup, brgb.getUri());

			MappingUtil
					.insertRepoId(json, resourceGroup.getRepoItemID());
			// convert links to jpi links
			json = URIConverter.convertResourceGroupLinksToJpi(json, jfsClient);

			RDFEntity resourceEntity = MappingUtil
					.convertJSONObject2RDFEntity(json);
			String rdfStr = EntityUtils
					.toString(resourceEntity, "UTF-8"); //$NON-NLS-1$

			// The update is sent as turtle and carries the ETag taken from the GET in
			// synchronizeDWResourceGroup, so it refers to the version read there.
			HttpResponse jfsResponse = jfsClient.updateResponse(storageUrl,
					"application/x-turtle", null, resourceEntity, null, eTag); //$NON-NLS-1$
			try {
				int status = jfsResponse.getStatusLine()
						.getStatusCode();
				if (status == HttpStatus.SC_OK) {
					logger.debug("Successfully updated resource group at storage URL " //$NON-NLS-1$
							+ storageUrl);
					addToConfigMapping(jfsClient, storageUrl, rdfStr);
				} else {
					logger.error(
							NLS.bind(
									ServiceMessages
											.getServerString("SetupCompletionParticipant_ERROR_RESOURCE_GROUP_NOT_SAVED"),
									resourceGroup.getURL(), status)); //$NON-NLS-1$
				}
			} finally {
				jfsClient.finalizeResponse(jfsResponse);
			}
		} catch (Exception e) {
			throw new CommonException(e);
		}
	}

	/**
	 * Picks the functional user id according to whether OIDC is enabled. For each license type
	 * whose id ends with the data collector suffix, except the one general id the equals check
	 * skips, it removes the license from all current holders and assigns it to that user.
	 */
	private void assignDataCollectorLicenses() {

		String functionalUserId = null;

		if (AppModeUtil.isOidcEnabled()) {
			functionalUserId = "dcc_user";
		} else {
			functionalUserId = "jts_user";
		}

		ILicenseAdminService2 licenseService = (ILicenseAdminService2) getService(ILicenseAdminService2.class);
		IContributorService contributorService = (IContributorService) getService(IContributorService.class);

		IContributorHandle functionalUserHandle = null;

		try {
			functionalUserHandle = contributorService
					.fetchContributorByUserId(functionalUserId);
		} catch (TeamRepositoryException e) {
			logger.error(NLS
					.bind(ServiceMessages
							.getServerString("SetupCompletionParticipant_ERROR_JTS_USER_NOT_FOUND"),
							functionalUserId), e);

		}

		// Without a user handle, whether lookup threw or returned null, no license is touched.
		if (functionalUserHandle == null) {
			logger.error(NLS
					.bind(ServiceMessages
							.getServerString("SetupCompletionParticipant_ERROR_JTS_USER_NOT_FOUND"),
							functionalUserId));
			return;
		}

		IContributorLicenseType[] licenseTypes = null;

		try {
			licenseTypes = licenseService.getLicenseTypes();
		} catch (TeamRepositoryException e) {
			logger.error(
					ServiceMessages
							.getServerString("SetupCompletionParticipant_ERROR_GENERAL_LICENSE_ERROR"),
					e);
			// If the license types cannot be listed, nothing is unassigned or assigned.
			return;
		}

		Set<IContributorLicenseType> appLicenses = new HashSet<IContributorLicenseType>();

		for (IContributorLicenseType license : licenseTypes) {
			String id = license.getId();
			// A set is used so that each matching license type is processed once in the loop
			// below.
			if (id.endsWith("datacollector")
					&& !id.equals("com.ibm.team.clm.datacollector")) {
				appLicenses.add(license);
			}

			logger.debug("Found the data collector license: " + id);
		}

		for (IContributorLicenseType appLicense : appLicenses) {
			String licenseId = appLicense.getId();
			try {
				IContributorHandle contributors[] = licenseService
						.getLicensedContributors(licenseId);
				for (IContributorHandle contributor : contributors) {
					logger.debug("Unassigning the " + licenseId
							+ " license from the user "
							+ contributor.getItemId().toString());

					// Unassigning first means earlier holders lose the license and the functional
					// user ends up as its only holder; if that user already held it, the license
					// is removed and then assigned again.
					licenseService.unassignLicense(contributor, licenseId);
				}

				licenseService.assignLicense(functionalUserHandle, licenseId);
				logger.debug("Assigned the " + licenseId
						+ " license to the functional user " + functionalUserId);
			} catch (TeamRepositoryException e) {
				logger.error(
						NLS.bind(
								ServiceMessages
										.getServerString("SetupCompletionParticipant_ERROR_SPECIFIC_LICENSE_ERROR"),
								licenseId));
			}
		}
	}

	private static void addToConfigMapping(JfsClient jfsClient, String resourceUrl, String rdfStr) throws IOException, ServiceException {
		// The saved RDF is parsed into the shared Config mapping under the front-side form of the
		// resource URL, so the mapping is keyed by externally visible URIs.
		Config config = Config.getInstance();
		URIConverter uriConverter = jfsClient.getURIConverter();
		config.getMapping().addResource(
				new StringReader(rdfStr),
				uriConverter.toFrontSideURI(resourceUrl));
	}
	
	/**
	 * Probes suffixes upward from 0 and returns the lowest one without a stored group, so gaps are
	 * reused; for example, with base0 and base2 present it returns 1.
	 */
	private static int getNextIndexForNewRG(String appIdentifier) {
		
		String base = resourceGroupIdMap.get(appIdentifier);
		int i = 0;
		String name = null;
		while(true){
			name = base + i;
			if(MapGroupStorage.getResourceGroup(name) == null){
				break;
			}
			i++;
		}
		return i;
	}
}

/*
 * Central license service for the server. It builds a LicenseState from every license key
 * contributor plus the keys stored in the database, and keeps it locally as a CachedLicenseState
 * paired with a UUID held in a distributed value; a server rebuilds its local copy when that UUID
 * or a contributor's state string changes. An operation check runs from assertLicense through the
 * contributor's assigned licenses and LicenseState.assertLicense; when the chosen type floats it
 * also checks out a lease through ManagedFloatingLicenseClient, and auto-assignment may follow a
 * failure. Assignments are LicenseAssignment items plus per-type used counters on LicenseType
 * items, mirrored in a transactional per-contributor cache. State changes that need a new id are
 * published by compare-and-set on the distributed UUID, and callers retry until that succeeds. A
 * daemon thread merges remote floating licenses, and activate must run first because it creates
 * the distributed holders and caches the other methods use.
 */
package com.ibm.team.repository.service.internal.license;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.LongValueSerializer;
import com.ibm.team.jfs.app.distributed.StringValueSerializer;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.friendsconfig.internal.IFriendEx;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.ILicenseAssignmentResult;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.IServerLicenseType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.cache.AbstractCacheEntry;
import com.ibm.team.repository.common.internal.cache.ExpiringValueCache;
import com.ibm.team.repository.common.internal.cache.ICacheEntry;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorLicenseTypeDTO;
import com.ibm.team.repository.common.model.FloatingSetupStatusDTO;
import com.ibm.team.repository.common.model.ILicensesInfo;
import com.ibm.team.repository.common.model.ILicensesInfo2;
import com.ibm.team.repository.common.model.LicenseAssignment;
import com.ibm.team.repository.common.model.LicenseAssignmentHandle;
import com.ibm.team.repository.common.model.LicenseAssignmentResultDTO;
import com.ibm.team.repository.common.model.LicenseKey;
import com.ibm.team.repository.common.model.LicenseKeyHandle;
import com.ibm.team.repository.common.model.LicenseLeaseDTO;
import com.ibm.team.repository.common.model.LicenseOperationCheckDTO;
import com.ibm.team.repository.common.model.LicensePurchase;
import com.ibm.team.repository.common.model.LicenseType;
import com.ibm.team.repository.common.model.LicenseTypeHandle;
import com.ibm.team.repository.common.model.LicensesInfo2DTO;
import com.ibm.team.repository.common.model.LicensesInfoDTO;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.ServerLicenseTypeDTO;
import com.ibm.team.repository.common.model.UsedLicenseInfoDTO;
import com.ibm.team.repository.common.model.query.BaseContributorRecordQueryModel.ContributorRecordQueryModel;
import com.ibm.team.repository.common.model.query.BaseLicenseAssignmentQueryModel.LicenseAssignmentQueryModel;
import com.ibm.team.repository.common.model.query.BaseLicenseKeyQueryModel.LicenseKeyQueryModel;
import com.ibm.team.repository.common.model.query.BaseLicenseTypeQueryModel.LicenseTypeQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IString;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.ILicenseChecker;
import com.ibm.team.repository.service.IPrimitiveTransactionService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IInternalFriendsService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.license.ILicenseKeyContributor.ContributedKey;
import com.ibm.team.repository.service.internal.license.LicenseState.ICompatibleApplicationLicenseBehavior;
import com.ibm.team.repository.service.internal.license.LicenseState.RulesComparison;
import com.ibm.team.repository.service.internal.license.behavior.CompatibleLicenseBehavior;
import com.ibm.team.repository.service.internal.license.behavior.JtsCompatibleLicenseBehavior;
import com.ibm.team.repository.service.internal.license.behavior.SCRBasedCompatibleLicenseBehavior;
import com.ibm.team.repository.service.internal.license.contents.ILicenseContents;
import com.ibm.team.repository.service.internal.license.contents.StoredContentBasedLicenseContents;
import com.ibm.team.repository.service.internal.license.contents.UnsavedLicenseContents;
import com.ibm.team.repository.service.internal.license.jts.IInternalLicenseService;
import com.ibm.team.repository.service.internal.license.nls.Messages;
import com.ibm.team.repository.service.internal.license.shared.LicenseCheckOverride;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.RemoteInvalidator;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollection;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollectionCache;
import com.ibm.team.repository.service.internal.rdb.UUIDKeySerializer;
import com.ibm.team.repository.service.internal.util.HttpClientUtil;
import com.ibm.team.repository.service.internal.util.ThreadHelper;
import com.ibm.team.repository.service.internal.util.UUIDValueSerializer;
import com.ibm.team.repository.service.jts.auth.IApplicationContextService;
import com.ibm.team.repository.service.jts.auth.IApplicationContextService2;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;


import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * This class is the main license-managemnt class. All other license-related services end up calling APIs of this class directly or indirectly.
 * This is a main hub that provides services related to license management. This includes managing license checkouts, lease 
 * extensions and returns, comunications with Floating License server, communications with Token license server, license assignments, license 
 * uploads and removals, operation assertions. All license managemement happens in JTS, so applications making license related calls
 * are communicating with JTS. Floating license management is embedded in JTS, but can be installed on a different machine
 * (meaning that a separate copy of JTS needs to be installed on a separate machine, and the main JTS then can be configured
 * to support floating licensing by pointing to this separate copy). Alternatively, the main copy of JTS can act as a 
 * floating license server. Token license server and management is done via Floating License server by configuring token
 * license server; these settings apre picked up by Floating License Server. Token licenses are considered a variation
 * of floating licenses.<br/>
 * See <a href='https://galbenia.net/wiki/bin/view/Deployment/DeploymentLicensingCLM'>CLM Licensing</a> and <a href='https://galbenia.net/wiki/bin/view/Deployment/JazzLicensingExplained'>Licensing Explained</a> 
 * about how licensing works.<br/>
 * See also: <a href='service?serviceUrl=com.ibm.team.repository.service.internal.license.FloatingLicenseService'>Floating License Service</a>
 */

@ServiceName("License Service")
@Comment(value = "License Service is the main license-managemnt class.")
@ServiceDescription(value = "License Service manages all license management activities. All other license-related services end up calling APIs of this class directly or indirectly.")
@ServiceMotivation("This is a main hub that provides services related to license management. This includes managing license checkouts, lease " + 
"extensions and returns, comunications with Floating License server, communications with Token license server, license assignments, license " + 
"uploads and removals, operation assertions. All license managemement happens in JTS, so applications making license related calls " + 
"are communicating with JTS. Floating license management is embedded in JTS, but can be installed on a different machine " +
"(meaning that a separate copy of JTS needs to be installed on a separate machine, and the main JTS then can be configured " + 
"to support floating licensing by pointing to this separate copy). Alternatively, the main copy of JTS can act as a " + 
"floating license server. Token license server and management is done via Floating License server by configuring token " + 
"license server; these settings apre picked up by Floating License Server. Token licenses are considered a variation " +
"of floating licenses.<br/>" + 
"See <a href='https://galbenia.net/wiki/bin/view/Deployment/DeploymentLicensingCLM'>CLM Licensing</a> and <a href='https://galbenia.net/wiki/bin/view/Deployment/JazzLicensingExplained'>Licensing Explained</a> " + 
"about how licensing works.<br/>" + 
"See also: <a href='service?serviceUrl=com.ibm.team.repository.service.internal.license.FloatingLicenseService'>Floating License Service</a>")
@Visibility(value="private")
public class LicenseService extends AbstractLicenseService implements IInternalLicenseService, IInternalLicenseAdminService
{
	// Per-contributor cache of assigned license type ids, stored as TransactionalCollection values
	// so that changes made inside a transaction are tied to that transaction's status.
	static class LicenseAssignmentCache
	{
		/**
		 * Cache policy whose only real work is loading a contributor's assignments from the
		 * database on a miss; every listener callback is a no-op and no extra info is kept.
		 */
		static class LicenseAssignmentCachePolicy implements TransactionalCache.Policy<IContributorHandle, UUID, TransactionalCollection<String>, Object, Object>
		{
			/**
			 * Back-reference used only to reach getAssignmentsFromDB when a value must be
			 * computed.
			 */
			private LicenseService licenseService;

			LicenseAssignmentCachePolicy(LicenseService licenseService)
			{
				this.licenseService = licenseService;
			}
			
			public void cacheAdded(IContributorHandle key) {}
			public void cacheAutoUpdated(IContributorHandle key) {}
			public void cacheHit(IContributorHandle key) {}
			public void cacheInvalidated(IContributorHandle key) {}
			public void cacheMiss(IContributorHandle key) {}

			public Object computeExtraInfo(IContributorHandle key, TransactionalCollection<String> value)
			{
				return null;
			}

			/**
			 * Called on a cache miss; wraps the database query result in a TransactionalCollection
			 * so it can be stored and later replaced within a transaction.
			 */
			public TransactionalCollection<String> computeValue(IContributorHandle contrib, Object context) throws TeamRepositoryException
			{
				Set<String> assignments = licenseService.getAssignmentsFromDB(contrib);
				return TransactionalCollection.newCollection(assignments);
			}
			
			/**
			 * Bulk variant that simply computes each key on its own and hands each result to the
			 * callback, so a batch costs one database query per contributor.
			 */
			public void computeValues(Collection<IContributorHandle> keys, Object context,
					TransactionalCache.ComputeCallback<IContributorHandle, TransactionalCollection<String>> callback)
					throws TeamRepositoryException {
				for (IContributorHandle key : keys) {
					TransactionalCollection<String> value = computeValue(key, context);
					callback.put(key, value);
				}
			}

			public void extraInfoChanged(IContributorHandle key, Object oldExtraInfo, Object newExtraInfo) { }
			/**
			 * Entries are keyed internally by the contributor's item UUID, so two handle objects
			 * for the same contributor share one entry.
			 */
			public UUID toInternalKey(IContributorHandle key) { return key.getItemId(); }
		}
		
		/**
		 * Backing store; values are immutable-style collections that are read, changed and written
		 * back with replaceInTxn.
		 */
		private ITransactionalCache<IContributorHandle, TransactionalCollection<String>, Object> cache;

		/**
		 * Builds the distributed cache named after this class, with UUID keys and
		 * string-collection values; no remote invalidator is supplied.
		 */
		public LicenseAssignmentCache(LicenseService licenseService, IDistributedOperationService distributedOperationService) throws TeamRepositoryException
		{
			LicenseAssignmentCachePolicy policy = new LicenseAssignmentCachePolicy(licenseService);
			String cacheName = LicenseAssignmentCache.class.getName();
			UUIDKeySerializer keySerializer = new UUIDKeySerializer();
			
			// Values are serialized as collections of strings so they can be carried by the
			// distributed operation service.
			IDistributedMap.Serializer<TransactionalCollection<String>, byte[]> valueSeralizer = new TransactionalCollection.TransactionalCollectionSerializer<String>(new StringValueSerializer());
			RemoteInvalidator<IContributorHandle> remoteInvalidator = null;
			cache = new TransactionalCollectionCache<IContributorHandle, UUID, Object>(policy, distributedOperationService, cacheName, keySerializer, valueSeralizer, remoteInvalidator);
		}

		/**
		 * Reads the full set within the current transaction, adds the id and writes the resulting
		 * collection back in the same transaction, so the cache change follows the transaction
		 * that saved the LicenseAssignment item.
		 */
		public void addAssignment(IContributorHandle contributor, String id) throws TeamRepositoryException
		{
			ITransactionStatus transactionStatus = getCurrentTransactionStatus();
			// getComplete falls back to the policy's computeValue when the entry is absent, so the
			// first call for a contributor queries the database.
			TransactionalCollection<String> assignments = cache.getComplete(contributor, null, transactionStatus);
			TransactionalCollection<String> newAssignments = assignments.add(id);
			cache.replaceInTxn(contributor, newAssignments, transactionStatus);
		}

		/**
		 * Mirror of addAssignment: reads, removes the id and writes back within the current
		 * transaction.
		 */
		public void removeAssignment(IContributorHandle contributor, String id) throws TeamRepositoryException
		{
			ITransactionStatus transactionStatus = getCurrentTransactionStatus();
			TransactionalCollection<String> assignments = cache.getComplete(contributor, null, transactionStatus);
			TransactionalCollection<String> newAssignments = assignments.remove(id);
			cache.replaceInTxn(contributor, newAssignments, transactionStatus);
		}

		/**
		 * Returns a fresh HashSet so callers may change it; internalAssertLicense removes ids from
		 * the set it receives without touching the cached collection.
		 */
		public Set<String> getAssignments(IContributorHandle contributor) throws TeamRepositoryException
		{
			ITransactionStatus transactionStatus = getCurrentTransactionStatus();
			TransactionalCollection<String> assignments = cache.getComplete(contributor, null, transactionStatus);
			return new HashSet<String>(assignments.elements());
		}
		
		/**
		 * Returns the transaction status of the current database, or null when there is no current
		 * database on this thread, which the cache calls accept.
		 */
		private ITransactionStatus getCurrentTransactionStatus()
		{
			ITransactionStatus transactionStatus;
			try
			{
				transactionStatus = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
			}
			catch (IllegalStateException exp)
			{
				// No current database context is treated as "outside any transaction" rather than
				// as an error.
				transactionStatus = null;
			}
			return transactionStatus;
		}
	}

	// Orders candidate license types for an operation so that the first element is the one to use:
	// already checked-out floating types first, then the advisor's order, then lower token cost
	// among floating types, then non-floating before floating.
	static class LicensePolicyComparator implements Comparator<IClientAccessLicenseType>
	{
		/**
		 * Supplies both checkout knowledge and the per-application ordering used as the second
		 * sort key.
		 */
		private IFloatingLicenseAdvisor advisor = null;
		
		public LicensePolicyComparator(IFloatingLicenseAdvisor advisor)
		{
			this.advisor = advisor;
		}
		
		public int compare(IClientAccessLicenseType type1, IClientAccessLicenseType type2)
		{
			// if a local floating is already checked out, then use it
			if (advisor.hasCheckout(type1))
			{
				// type1 already holds a local floating checkout, so reusing it avoids taking a
				// second lease.
				return -1;
			}
			if (advisor.hasCheckout(type2))
			{
				return 1;
			}
			
			// Advisor ordering decides before any cost rule; a nonzero result, for example from an
			// OrderedLicenseComparator, is returned as is.
			int compValue = advisor.compare(type1.getId(), type2.getId());
			if (compValue != 0)
			{
				return compValue;
			}
			
			// List remote non-token licenses before local token licenses, but otherwise
			// be content to leave them in any order.
			if (type1.isFloating() && type2.isFloating())
			{
				// Reached only when the advisor ranks both equally, so compValue is 0 here.
				int tokens1 = type1.getTokenCost();
				int tokens2 = type2.getTokenCost();				
				if (tokens1 == tokens2)
				{
					// Licenses only differ by token cost and local vs remote.
					return compValue;
				}
				// Cheaper token cost sorts first; for example costs 2 and 5 give -3, so the cost-2
				// license comes first.
				return tokens1 - tokens2;
			}
			// A non-floating license sorts before a floating one, so assigned seats are used
			// before leases are drawn.
			if (!type1.isFloating() && type2.isFloating())
			{
				return -1;
			}
			if (type1.isFloating() && !type2.isFloating())
			{
				return 1; 
			}
			return 0;
		}
	}
	
	// Orders license ids by their position in a configured list; ids missing from the list sort
	// after all listed ones.
	static class OrderedLicenseComparator implements Comparator<String>
	{
		/**
		 * Parsed per-application list from the checkout-order property; indexOf scans it, so each
		 * comparison is linear in its length.
		 */
		private List<String> licenseIdOrderedList = null;
		
		public OrderedLicenseComparator (List<String> licenseIds)
		{
			licenseIdOrderedList = licenseIds;
		}
		
		public int compare(String licenseId1, String licenseId2) 
		{
			int index1 = licenseIdOrderedList.indexOf(licenseId1);
			int index2 = licenseIdOrderedList.indexOf(licenseId2);
            // Equal positions, including both ids being absent (both -1), compare as equal.
            if (index1 == index2)
            {
                return 0;
            }
			// Only licenseId1 is unlisted, so it sorts after licenseId2; for list [a, b],
			// compare("x", "b") gives 1.
			if (index1 == -1)
			{
				return 1;
			}
			if (index2 == -1)
			{
				return -1;
			}
			// Both listed: earlier position wins, so compare("a", "b") with list [a, b] gives -1.
			return (index1 < index2) ? -1 : 1;			
		}
	}
	
	static final Log LOG = LogFactory.getLog(LicenseService.class);
	// One hour in milliseconds (3,600,000); it must be declared before behaviorCache because
	// instance initializers run in textual order and behaviorCache reads it.
	private long HOUR = 1000L * 60L * 60L;
	
	// Placeholder application name used when no product, application or consumer name can be
	// found; logCAL skips entries with this name unless internal entries are shown.
	public static final String APPLICATION_TITLE_UNKNOWN = "UNKNOWN";

	// Config key for the sleep time, in milliseconds, between runs of the remote floating-license
	// thread.
	static final String PROPERTY_FLOATING_LICENSE_REFRESH_RATE = "licenseService.floatingLicenseRefreshRate";
	// Config key for the floating license server address; a null or blank value means no floating
	// client is created.
	static final String PROPERTY_FLOATING_LICENSE_SERVER_URI = "licenseService.floatingLicenseServerURI";
	// Config key that, together with the caller's autoAssign flag, allows
	// assertLicenseForContributor to try assigning a license after a failed check.
	static final String PROPERTY_ALLOW_AUTO_ASSIGN_LICENSE = "licenseService.autoAssignLicense";
	// Config key whose value maps application titles to preferred license id orders, parsed by
	// getLicenseCheckoutOrderList.
	static final String PROPERTY_FLOATING_LICENSE_CHECKOUT_ORDER = "licenseService.floatingLicenseCheckoutOrder";
	// Config key for the denial timeout handed to ManagedFloatingLicenseClient.
	static final String PROPERTY_FLOATING_LICENSE_DENIAL_TIMEOUT = "licenseService.floatingLicenseDenialTimeout";
	// Timeout in milliseconds used for the floating client when the denial-timeout property is
	// unset.
	static final long MIN_DENIAL_TIMEOUT = 30000L;
	
	
	// Name passed to CALLogFile when the CAL usage log is created.
	public static final String CAL_USAGE_LOG_FILE = "calLogFile";
	public static final String PROPERTY_CAL_LICENSE_ENABLE_LOGGING = "licenseService.calEnableLogging";
	public static final String PROPERTY_CAL_LICENSE_LOGGING_FREQUENCY = "licenseService.calLogPeriod"; // in seconds
	
	// Config key deciding whether CAL log entries whose application name is UNKNOWN are still
	// written.
	private static final String PROPERTY_CAL_LICENSE_SHOW_INTERNAL ="licenseService.calLogShowInternal";
	// Holds the same key string as PROPERTY_CAL_LICENSE_LOGGING_FREQUENCY and is what activate and
	// configurationChanged read for the logger period.
	private static final String LICENSE_SERVICE_CAL_LOG_PERIOD = "licenseService.calLogPeriod";
	
	// The server key is saved under this fixed id; the string is identical to SERVER_KEY_TYPE.
	private static final String SERVER_KEY_ID = "com.ibm.team.repository.service.internal.license.LicenseService.serverKey";
	private static final String SERVER_KEY_TYPE = "com.ibm.team.repository.service.internal.license.LicenseService.serverKey";
	// Type tag stored with contributor keys; loadLicensesFromDB loads rows with this type, the
	// server type, or no type.
	private static final String CONTRIBUTOR_KEY_TYPE = "com.ibm.team.repository.service.internal.license.LicenseService.contributorKey";

	// Operation ids revoked through revokeLicense; held only in this instance's memory, guarded by
	// its own monitor and cleared on activate and deactivate.
	private final Set<String> revokedOperations = new HashSet<String>();
	
	// Cluster-wide id of the current license state; a server whose cached id differs rebuilds its
	// local LicenseState.
	private IDistributedOperationService.IDistributedValue<UUID> distributedLicenseState;
	// One-element array used both as the "a reload is running" flag and as the monitor that
	// reloading threads wait on.
	private boolean [] refreshingLicenseState = new boolean[1];

	// This server's cached state paired with the distributed id it was built for; null until first
	// load and again after deactivate, which configurationChanged uses as its "not initialized"
	// test.
	private final AtomicReference<CachedLicenseState> licenseStateRef = new AtomicReference<CachedLicenseState>(null);
	
	// Fair lock guarding isUpdatingPolicy so waiting updatePolicy callers are served in arrival
	// order.
	private final Lock updatingPolicyLock = new ReentrantLock(true);
	private final Condition updatingPolicyCondition = updatingPolicyLock.newCondition();
	private volatile boolean isUpdatingPolicy = false;
	// Time of the last completed doUpdatePolicy, in milliseconds; -1 makes the first staleness
	// test fail so the first caller always runs an update.
	private volatile long timeLastUpdatedPolicy = -1;
	// Result of the last completed update, handed out as clones to callers that arrive within the
	// staleness window.
	private volatile LicenseState lastLicenseState;
	private static final long SECOND_IN_MS = 1000L;
	// 3000 ms window during which a just-finished policy update is reused instead of running
	// another.
	private static final long UPDATE_POLICY_STALENESS_TIMEOUT = 3 * SECOND_IN_MS;

	// Time of the last change to stored keys; its string form is the database contributor's state,
	// so bumping it makes loadLicenseState rebuild.
	private long lastDBModification;
	// Contributor that presents database-stored keys alongside the extension contributors;
	// loadLicenseState always appends it last.
	private final LicenseKeyContributorWithId dbLicenseKeyContributor;
	
	// Transactional assignment cache created in activate and nulled in deactivate.
	private LicenseAssignmentCache licenseAssignments;
	// The currently registered updater thread; a thread keeps running only while it equals this
	// field, so setting it to null or another thread stops it.
	private volatile Thread remoteLicenseThread;
	
	// Readers use the floating client; the write lock is taken only to swap or shut down the
	// client.
	private final ReadWriteLock floatingLicenseClientLock = new ReentrantReadWriteLock();
	private ManagedFloatingLicenseClient floatingLicenseClient;

	// Localized audit messages passed to the admin audit check by each administrative operation.
	private static final String AUDIT_SET_PURCHASE_COUNT = Messages.getServerString("LicenseService.auditSetPurchaseCount"); //$NON-NLS-1$
	private static final String AUDIT_ASSIGN_LICENSE = Messages.getServerString("LicenseService.auditAssignLicense"); //$NON-NLS-1$
	private static final String AUDIT_UNASSIGN_LICENSE = Messages.getServerString("LicenseService.auditUnassignLicense"); //$NON-NLS-1$
	private static final String AUDIT_UNASSIGN_ALL_LICENSES = Messages.getServerString("LicenseService.auditUnassignAllLicenses"); //$NON-NLS-1$
	private static final String AUDIT_ADD_LICENSE = Messages.getServerString("LicenseService.auditAddLicense"); //$NON-NLS-1$
	private static final String AUDIT_REMOVE_LICENSE = Messages.getServerString("LicenseService.aduitRemoveLicense"); //$NON-NLS-1$
	private static final String AUDIT_REMOVE_LICENSE_ID = Messages.getServerString("LicenseService.auditRemoveLicenseByID"); //$NON-NLS-1$
	private static final String AUDIT_TERMINATE_LEASE = Messages.getServerString("LicenseService.auditTerminateLease"); //$NON-NLS-1$
	private static final String AUDIT_TERMINATE_LEASES = Messages.getServerString("LicenseService.auditTerminateUserLeases"); //$NON-NLS-1$
	
	// Maps any identity UUID to a weakly held primary contributor handle; created in activate only
	// on servers that provide core integration services.
	private WeakHashMap<UUID, WeakReference<IContributorHandle>> identityToPrimary;
	// Softly referenced LicenseType handles keyed by license id, so the memory can be reclaimed
	// and the handle re-queried.
	private final HashMap<String, SoftReference<LicenseTypeHandle>> licenseTypeHandleCache = new HashMap<String, SoftReference<LicenseTypeHandle>>();
	
	// Persisted trial-license manager created in activate and used both to load keys and to delete
	// trial licenses.
	private TrialLicenseManager licenseManager;
	// Key of the single entry in lastLeaseTermination that stores the time of the most recent
	// lease termination.
	private static final String KEY_DISTRIBUTED_TERMINATION_DATE = "terminationDate";
	
	// Behavior used when a request carries no application id.
	private static final ICompatibleApplicationLicenseBehavior JTS_COMP_BEHAVIOR = new JtsCompatibleLicenseBehavior();
	
	// Distributed map used to limit lease terminations across the cluster to one per hour.
	private IDistributedOperationService.IDistributedMap<String, Long> lastLeaseTermination;
	// Per-application compatibility behaviors kept for HOUR milliseconds each.
	private CompatibleLicenseBehaviorCache behaviorCache = new CompatibleLicenseBehaviorCache(HOUR);
	
	// Lazily parsed checkout-order configuration; built once and dropped only in deactivate.
	private Map<String, List<String>> licenseCheckoutOrderMap;
	
	private CALLogFile licenseUsageLogger = null;
	// Lazily read config flags; null means "read again on next use", which configurationChanged
	// and deactivate rely on.
	private Boolean calLoggingEnabled, calLoggingShowInternal;
	private static final String PROPERTY_CAL_LICENSE_ENABLE_ROTATION = "licenseService.calLogEnableRotation"; //$NON-NLS-1$
	private static final String PROPERTY_CAL_LICENSE_ROTATION_MAXSIZE = "licenseService.maxCalLogFileSize"; //$NON-NLS-1$
	

	// Creates the database-backed key contributor; its id is this class's name plus ".db", which
	// is how loadLicenseState records its state.
	public LicenseService()
	{
		dbLicenseKeyContributor = new LicenseKeyContributorWithId(LicenseService.this.getClass().getName()+".db", new ILicenseKeyContributor()
		{
			public ContributedKey[] getContributedKeys()
			{
				// Keys are read from the database each time a new state is built; read failures
				// are logged inside and yield fewer keys rather than an exception.
				return loadLicensesFromDB();
			}
			
			public String getState()
			{
				// The state string changes whenever lastDBModification changes, which is what
				// tells loadLicenseState that stored keys changed.
				return Long.toString(lastDBModification);
			}
			
			public String getState(boolean fast)
			{
				// The fast variant used by didContributedKeysStateChange is the same cheap string
				// conversion.
				return getState();
			}
			
			public boolean isValidTrialKey(AbstractTrialLicense license, TrialLicenseManager manager)
			{
				// Every trial key from the database is accepted as valid.
				return true;
			}
		});
	}
	
	// Activation sets up distributed holders before restartFloatingLicenseUpdater, because that
	// call reads the license state through distributedLicenseState.
	@Override
	protected void activate()
	{
		super.activate();
		// Only servers that provide core integration services hold license state; on others most
		// fields stay null.
		if (getServerDescriptionService().providesCoreIntegrationServices())
		{
			identityToPrimary = new WeakHashMap<UUID, WeakReference<IContributorHandle>>();
			
			synchronized (revokedOperations)
			{
				// Revocations from a previous activation do not survive a restart of the service.
				revokedOperations.clear();
			}
			
			IDistributedOperationService distributedService = getService(IDistributedOperationService.class);
			try
			{
				// Binds the cluster-wide state id under a fixed name so every server in the
				// cluster reads the same value.
				distributedLicenseState = distributedService.getValueHolder
					(LicenseService.class.getName() + ".licenseState", new UUIDValueSerializer()); //$NON-NLS-1$
				licenseAssignments = new LicenseAssignmentCache(this, distributedService);
				lastLeaseTermination = distributedService.getStringKeyedMap
					(LicenseService.class.getName() + ".lastLeaseTermination", new LongValueSerializer()); //$NON-NLS-1$
			}
			catch (TeamRepositoryException e)
			{
				// Without these holders the service cannot work, so activation fails with an
				// unchecked exception.
				throw new RuntimeException(e);
			}
			
			IRepositoryItemService repoItemService = getRepositoryItemService();
			IContentService contentService = getContentService();
			licenseManager = new PersistedTrialLicenseManager(repoItemService, contentService);
			
			// Creates the floating client when configured and starts the background updater if the
			// server policy permits floating licenses.
			restartFloatingLicenseUpdater();
		
			if (isCALUsageLoggingEnabled())
			{
				Integer period = getIntegerConfigProperty(LICENSE_SERVICE_CAL_LOG_PERIOD);
				
				// A logger kept from an earlier activation is reused, recreating its file if it
				// was removed and restarting it with the current period.
				if (licenseUsageLogger != null)
				{
					if (!licenseUsageLogger.logFileExists())
					{
						licenseUsageLogger.initializeLogFile();
					}
					licenseUsageLogger.start(period);
				}
				else
				{
					licenseUsageLogger = new CALLogFile(CAL_USAGE_LOG_FILE, period);
				}
				// Rotation settings are re-read on every activation and config change.
				licenseUsageLogger.rotationEnabled = getBooleanConfigProperty(PROPERTY_CAL_LICENSE_ENABLE_ROTATION);
				licenseUsageLogger.maxSize = getLongConfigProperty(PROPERTY_CAL_LICENSE_ROTATION_MAXSIZE);
			}
		}
		
		// Runs on every server, including those without core services, so the assignment service
		// can always reach this admin service.
		IInternalLicenseAssignmentService licenseAssignmentService = getService(IInternalLicenseAssignmentService.class);
		licenseAssignmentService.setLicenseAdminService(this);
	}

	// Reads the config flag once and caches it as a Boolean until configurationChanged or
	// deactivate resets it to null.
	private boolean isCALUsageLoggingEnabled()
	{
		if (calLoggingEnabled == null)
		{
			 calLoggingEnabled = getBooleanConfigProperty(PROPERTY_CAL_LICENSE_ENABLE_LOGGING);
		}
		return calLoggingEnabled;
	}

	private boolean isCALUsageLoggingShowInternal()
	{
		if (calLoggingShowInternal == null)
		{
			 calLoggingShowInternal = getBooleanConfigProperty(PROPERTY_CAL_LICENSE_SHOW_INTERNAL);
		}
		return calLoggingShowInternal;
	}

	// Normal state lookup that also makes sure remote floating licenses have been merged at least
	// once.
	private LicenseState getLicenseState() throws TeamRepositoryException
	{
		return getLicenseState(true);
	}
	
	/**
	 * @param requireRemoteFloating true if this method should wait for network activity necessary 
	 *     to load non-locally-installed floating licenses
	 */
	private LicenseState getLicenseState(boolean requireRemoteFloating) throws TeamRepositoryException
	{
		// Fast path returns the local cached state; only a state that has never had remote
		// floating licenses merged triggers a network load.
		CachedLicenseState cachedLicenseState = getLocalLicenseState();
		if (requireRemoteFloating && !cachedLicenseState.includesFloating())
		{
			// Try loading remote licenses on-demand if it hasn't been done in the past.
			// Be sure to re-check the state id to ensure that what is loaded is the same
			// as what was loaded before.  That's important since the loadRemoteFloatingLicenses() 
			// method collaborates with the separate thread that loads fresh floating licenses from 
			// the license server to attempt the reloading of remote licenses no more than once.
			
			LicenseState newLicenseState = loadRemoteFloatingLicenses(cachedLicenseState.getState());
			// Keeps the old distributed id: merging remote floating licenses this way changes only
			// this server's copy.
			CachedLicenseState newCachedLicenseState = new CachedLicenseState(cachedLicenseState.getId(), newLicenseState, true);
			// If another thread replaced the cached state first, the swap fails, yet this caller
			// still uses the state it just built.
			licenseStateRef.compareAndSet(cachedLicenseState, newCachedLicenseState);
			cachedLicenseState = newCachedLicenseState;
		}
		return cachedLicenseState.getState();
	}
	
	/**
	 * Determines if the state of any license key contributor differs from
	 * the contributor state recorded in the provided state.
	 */
	private boolean didContributedKeysStateChange(final LicenseState state) throws TeamRepositoryException 
	{
		// Asks each extension contributor for its fast state and compares it with the state
		// recorded when the given LicenseState was built.
		ILicenseExtensionContributionService contribSvc = (ILicenseExtensionContributionService)getService(ILicenseExtensionContributionService.class);
		String contributorId = contribSvc.withLicenseKeyContributors(new ILicenseExtensionContributionService.KeyContributorHandler<String, TeamRepositoryException>()
		{

			@Override
			public String runWithKeyContributors(LicenseKeyContributorWithId[] contributors) throws TeamRepositoryException
			{
				for(LicenseKeyContributorWithId contributor: contributors)
				{
					// A null recorded state means the contributor was not seen when the state was
					// built, so it is not treated as a change.
					String cachedState = state.getKeyContributorState(contributor);
					String newState = contributor.getState(true);
					if(cachedState != null && !cachedState.equals(newState))
					{
						// Returns at the first difference; the id is only used for the debug
						// message below.
						return contributor.getId();
					}
				}
				return null;
			}
		});
		if(contributorId != null)
		{
		    LOG.debug(NLS.bind("A license key contributor has changed with id: \"{0}\"", contributorId));
		}
		if(contributorId != null)
			return true;
		else
			return false;
	}

	// Returns this server's state for the current distributed id, loading or rebuilding it when
	// needed; the loop retries whenever another thread or server wins a compare-and-set.
	private CachedLicenseState getLocalLicenseState() throws TeamRepositoryException
	{
		while (true)
		{
			UUID uuidValue = distributedLicenseState.get();
			// No distributed id yet: the cluster has never published a state, so one thread builds
			// it from scratch while others wait.
			if (uuidValue == null)
			{
				if (LOG.isDebugEnabled())
				{
					LOG.debug("Distributed licensing does not exist, so loading a new state from scratch."); //$NON-NLS-1$
				}
				
				synchronized(refreshingLicenseState)
				{
			        // Another thread is already building; wait up to one second and re-read the
			        // distributed value.
			        if (refreshingLicenseState[0])
                    {
			        	// Wait for the other thread to complete.  A timeout is used on
			        	// wait() in order to ensure that an exception in another thread
			        	// would not simply cause this thread to hang.
			        	
			        	try
                        {
			        		refreshingLicenseState.wait(1000);
                        }
                        catch (InterruptedException e)
                        {
                            // Nothing to do here.
                        }
			        	
                        continue;
                    }
			        
			        if (refreshingLicenseState[0])
                    {
                        continue;
                    }
			        
			        // This thread claims the build; the flag is cleared in the finally block below
			        // even if loading throws.
			        refreshingLicenseState[0] = true;
				}
				
				try
                {
					// Passing null forces a full rebuild from every contributor.
					LicenseState newState = loadLicenseState(null);
					// Losing this race means another server published first; the loop then
					// rebuilds locally against the winner's id.
					if (!distributedLicenseState.compareAndSet(null, newState.getId()))
                    {
                        // This is still ok because the following call will upgrade this next call
                        // from an expensive one to a fast one.
                        continue;
                    }

					CachedLicenseState localState = new CachedLicenseState(newState.getId(), newState, false);
					// Another local thread already cached a state, so start over and validate that
					// one instead.
					if (!licenseStateRef.compareAndSet(null, localState))
                    {
                        continue;
                    }

					return localState;
                }
				finally
				{
					synchronized(refreshingLicenseState)
	                {
						refreshingLicenseState[0] = false;
						// Wakes threads waiting at the wait(1000) above so they re-check
						// immediately.
						refreshingLicenseState.notifyAll();
	                }
				}
			}
			CachedLicenseState localState = licenseStateRef.get();
			// Reuse the cached state only if it was built for the current distributed id and no
			// contributor's state has moved since.
			if (localState != null && 
				localState.getId().equals(uuidValue) &&
				!didContributedKeysStateChange(localState.getState()))
			{
				return localState;
			}
			
			// A reload is already running, so the possibly outdated local state is returned
			// instead of blocking.
			if (refreshingLicenseState[0])
            {
			    // return here as another thread could still be loading remote floating licenses
			    // since this thread already has a reference to the value, the wrorst case can only be
			    // that the older values are taken for a short time.
                return localState;
            }
            
            synchronized(refreshingLicenseState)
            {
                if (refreshingLicenseState[0])
                {
                    return localState;
                }
                // Claims the reload under the monitor so only one thread rebuilds at a time.
                refreshingLicenseState[0] = true;
            }
			
			if (LOG.isDebugEnabled())
			{
			    LOG.debug("The local license state is stale compared to the distributed state, so the local state will be reloaded."); //$NON-NLS-1$
			}
			
			// Note that no special call is needed to cope with the possibility that remote floating
			// licenses had been loaded because any remote floating licenses will be incorporated
			// into the new state as it is constructed.
			// To ensure that an exception in another thread would not simply cause this thread to
			// hang due to a missed notifyAll() call, this thread will execute this entire block in
			// a try/finally block.
			try
            {
                LicenseState newState = loadLicenseState(null);
                // The new local state is filed under the distributed id read above, not the new
                // state's own id, so the next check at the top of the loop matches.
                CachedLicenseState newLocalState = new CachedLicenseState(uuidValue, newState, false);
                // Fails if another thread replaced the cached state meanwhile; the loop then
                // re-reads everything.
                if (!licenseStateRef.compareAndSet(localState, newLocalState))
                {
                    continue;
                }
                return newLocalState;
            }
			finally
			{
                synchronized(refreshingLicenseState)
                {
                	// Be sure that the wait() methods cannot hang.
                    refreshingLicenseState[0] = false;
                }
			}
		}
	}
	
	private LicenseKeyContributorWithId getDbLicenseContributor()
	{
		return dbLicenseKeyContributor;
	}
	
	// Rebuilds the license state only when some contributor's state string differs from the one
	// recorded in oldLicenseState; otherwise returns the old instance, and callers treat reference
	// identity as "nothing changed".
	protected LicenseState loadLicenseState(final LicenseState oldLicenseState) throws TeamRepositoryException
	{
		IConnectionPoolService poolService = getService(IConnectionPoolService.class);
		final IDbProvider dbProvider = poolService.getProvider();
		
		ILicenseExtensionContributionService contribSvc = (ILicenseExtensionContributionService)getService(ILicenseExtensionContributionService.class);
		LicenseState newLicenseState = contribSvc.withLicenseKeyContributors(new ILicenseExtensionContributionService.KeyContributorHandler<LicenseState, TeamRepositoryException>() {

			public LicenseState runWithKeyContributors(LicenseKeyContributorWithId[] contributors)	throws TeamRepositoryException
            {
				LicenseKeyContributorWithId dbLicenseContributor = getDbLicenseContributor();
				// Extension contributors plus the database contributor, which is always last.
				LicenseKeyContributorWithId[] allContributors = new LicenseKeyContributorWithId[contributors.length + 1];
				System.arraycopy(contributors, 0, allContributors, 0, contributors.length);
				allContributors[contributors.length] = dbLicenseContributor;

				boolean needsUpdate = false;
				Map<String, String> keyContributorStates = new HashMap<String, String>();
				for (LicenseKeyContributorWithId keyContributor : allContributors)
				{
				    String oldState = null;
				    // With no previous state every contributor counts as changed.
				    if (oldLicenseState == null)
                    {
				        needsUpdate = true;
				        if (LOG.isDebugEnabled())
                        {
				            LOG.debug("The license state will be completely reloaded because no previous state was provided."); //$NON-NLS-1$
                        }
                    }
				    else
                    {
                        oldState = oldLicenseState.getKeyContributorState(keyContributor);
                    }
					String newState = keyContributor.getState();
					// States are recorded for all contributors, changed or not, so the new state
					// can be compared on the next call.
					keyContributorStates.put(keyContributor.getId(), newState);
					if (!newState.equals(oldState))
					{
					    if (LOG.isDebugEnabled())
                        {
					        LOG.debug(NLS.bind
					            ("The license state will be rebuilt because the license contributor state for {0} changed from {1} to {2}", //$NON-NLS-1$
					             keyContributor.getId(), new Object[] { oldState, newState }));
                        }
					    needsUpdate = true;
					}
                }
				
				if (needsUpdate)
                {
                    // Delegates to the static loader, which reads every contributor's keys into a
                    // new state; the recorded strings are attached afterwards.
                    LicenseState newLicenseSt = LicenseService.loadLicenseState(licenseManager, dbProvider, LOG, allContributors);
                    newLicenseSt.setContributorStates(keyContributorStates);
                    return newLicenseSt;
                }
				
				// No contributor changed, so the same object comes back and the caller sees no
				// change.
				return oldLicenseState;
            }
		});

		Date newExpirationDate = newLicenseState.getExpirationDate();
		if (newExpirationDate != null)
		{
			Date oldExpirationDate = oldLicenseState == null ? null : oldLicenseState.getExpirationDate();
			// Expiry is logged only when the date is new or differs from the previous state's, so
			// repeated reloads do not repeat the warning.
			if (oldExpirationDate == null || !oldExpirationDate.equals(newExpirationDate))
			{
				DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
				String formattedDate = format.format(newExpirationDate);
				// A development server license gets its own warning text instead of the expired or
				// will-expire messages.
				if (newLicenseState.getServerPolicy().getId().equals("com.ibm.team.repository.test.DevelopmentLicense")) //$NON-NLS-1$
				{
					LOG.warn(NLS.bind(
						"A development time server license is being used, so the license will expire either 16 hours after server startup or on {0}, whichever is later.",  //$NON-NLS-1$
						formattedDate));
				}
				else if (newExpirationDate.before(new Date()))
				{
					LOG.warn(NLS.bind(
						Messages.getServerString("LicenseService.ServerLicensesExpired"),  //$NON-NLS-1$
						formattedDate));
				}
				else
				{
					LOG.warn(NLS.bind(
						Messages.getServerString("LicenseService.InfoLicenseExpirationDate"),  //$NON-NLS-1$
						formattedDate));
				}
			}
		}
		
		LicenseState assignmentsChangedState = null;
        // The unchanged state may be the cached instance, so it is cloned before the
        // too-many-assigned flags are updated on it.
        if (newLicenseState == oldLicenseState)
		{
			assignmentsChangedState = newLicenseState.clone();
		}
		else
		{
			assignmentsChangedState = newLicenseState;
		}
		
        // Returns the flagged copy only when the flags actually changed; otherwise the original
        // object is returned so identity still signals "no change".
        boolean updated = updateTooManyAssignmentSet(assignmentsChangedState);
		if (updated)
		{
			return assignmentsChangedState;
		}
        
		return newLicenseState;
	}
	
	@Override
	protected void configurationChanged()
	{
		// licenseStateRef is null before the first load and after deactivate.
		if (licenseStateRef.get() == null)
		{
			// Do not bother doing anything if the service has not been initialized.
			return;
		}
		
		// resets the settings, so they can be recalculated by isCALUsageLoggingEnabled() and isCALUsageLoggingShowInternal()
		calLoggingEnabled = null;
		// Both cached flags are cleared so the next reads pick up the new configuration.
		calLoggingShowInternal = null;
		
		if (isCALUsageLoggingEnabled())
		{
			Integer period = getIntegerConfigProperty(LICENSE_SERVICE_CAL_LOG_PERIOD);
			if (licenseUsageLogger != null)
			{
				// Pending entries are flushed before the logger restarts with a possibly new
				// period.
				licenseUsageLogger.flushPendingLogEntries(true);
				licenseUsageLogger.start(period);
			}
			else
			{
				licenseUsageLogger = new CALLogFile(CAL_USAGE_LOG_FILE, period);
			}
		}
		else
		{
			if (licenseUsageLogger != null)
			{
				// Logging was turned off, so pending entries are written out but the logger is not
				// restarted.
				licenseUsageLogger.flushPendingLogEntries(true);
			}
		}
		
		if (licenseUsageLogger != null)
		{
			licenseUsageLogger.rotationEnabled = getBooleanConfigProperty(PROPERTY_CAL_LICENSE_ENABLE_ROTATION);
			licenseUsageLogger.maxSize = getLongConfigProperty(PROPERTY_CAL_LICENSE_ROTATION_MAXSIZE);
		}
		
		// The floating server address or refresh rate may have changed, so the client and updater
		// thread are rebuilt on every config change.
		restartFloatingLicenseUpdater();
		super.configurationChanged();
	}

	// Replaces the floating client and background updater with ones matching current config,
	// removing any remote floating licenses obtained through the previous client.
	private void restartFloatingLicenseUpdater()
	{
		// The old updater is stopped first so it cannot publish results from the old server after
		// the swap.
		stopRemoteLicenseThread();
		ManagedFloatingLicenseClient newClient = null;
		
		String licenseServerURI = getStringConfigProperty(PROPERTY_FLOATING_LICENSE_SERVER_URI);
		// A blank or missing address leaves newClient null, which disables floating checkout.
		if (licenseServerURI != null && licenseServerURI.trim().length() != 0)
		{
			try
			{
				IDistributedOperationService distributedService = getService(IDistributedOperationService.class);
				Long timeout = getLongConfigProperty(PROPERTY_FLOATING_LICENSE_DENIAL_TIMEOUT);
				// The denial timeout falls back to MIN_DENIAL_TIMEOUT when the property is unset.
				newClient = new ManagedFloatingLicenseClient(licenseServerURI, distributedService, getServerDescriptionService(), (IAuthenticatingClientService)getService(IAuthenticatingClientService.class), (timeout == null) ? MIN_DENIAL_TIMEOUT : timeout);
			}
			catch (TeamRepositoryException e)
			{
				LOG.warn(Messages.getServerString("LicenseService.FloatingLicenseClientFailedToBeCreated0"), e); //$NON-NLS-1$
			}
		}
		
		boolean floatingLicensesEnabled = false;
		// The swap happens under the write lock so no reader is mid-checkout on the client being
		// shut down.
		Lock writeLock = floatingLicenseClientLock.writeLock();
		writeLock.lock();
		try
		{
			if (floatingLicenseClient != null)
			{
				floatingLicenseClient.shutdown();
			}
			floatingLicenseClient = newClient;
			if (floatingLicenseClient == null)
			{
				// Returning inside try still runs the finally block, so the write lock is
				// released.
				return;
			}
		}
		finally
		{
			writeLock.unlock();
		}
		
		try
		{
			while (true)
			{
				CachedLicenseState oldCachedLicenseState = getLocalLicenseState();
				LicenseState newLicenseState = oldCachedLicenseState.getState().clone();
				// Remote floating licenses came from the previous client and are dropped; the new
				// updater thread adds fresh ones.
				newLicenseState.removeRemoteFloatingLicenses();
				// Whether floating licensing is permitted comes from the installed server policy's
				// operation list.
				floatingLicensesEnabled = newLicenseState.isOperationAllowed("com.ibm.team.repository.support.floatingLicenses"); //$NON-NLS-1$
				CachedLicenseState newCachedLicenseState = new CachedLicenseState(newLicenseState.getId(), newLicenseState, false);
				// A null result means published or nothing to publish; otherwise another server
				// changed the state and the loop retries against it.
				if (updateLicenseState(oldCachedLicenseState, newCachedLicenseState, "the floating licenses have been removed during restartFloatingLicenseUpdater.") == null) //$NON-NLS-1$
				{
					break;
				}
			}
		}
		catch (TeamRepositoryException e)
		{
			// State could not be loaded, so the cached state is dropped and the checker service
			// decides instead.
			licenseStateRef.set(null);
			ILicenseChecker checkSvc = (ILicenseChecker)getService(ILicenseChecker.class);
			floatingLicensesEnabled = checkSvc.isOperationAllowed("com.ibm.team.repository.support.floatingLicenses"); //$NON-NLS-1$
		}
		
		if (floatingLicensesEnabled)
		{
			Long rate = getLongConfigProperty(PROPERTY_FLOATING_LICENSE_REFRESH_RATE);
			// The rate property is the sleep time between fetches in the updater loop.
			startRemoteLicenseThread(newClient, rate);
		}
		else
		{
			// Floating is not permitted by the server license, so the configured server address
			// has no effect and a warning says so.
			String message = NLS.bind(Messages.getServerString("LicenseService.FloatingLicenseConfigurationPropertyIgnored"), PROPERTY_FLOATING_LICENSE_SERVER_URI); //$NON-NLS-1$
			LOG.warn(message);
		}
	}

	// Starts the daemon thread that periodically merges licenses from the floating server into the
	// shared state.
	private void startRemoteLicenseThread(final ManagedFloatingLicenseClient client, final long waitTime)
	{
		// Offline migration must not perform network I/O, so no updater is started.
		if (isOfflineMigrationInProgress())
		{
			// Do not do network I/O during offline migration.
			return;
		}
		
		// Callers must stop the previous thread first; restartFloatingLicenseUpdater does so via
		// stopRemoteLicenseThread.
		if (remoteLicenseThread != null)
		{
			throw new IllegalStateException("The remote license fetching thread has already been started"); //$NON-NLS-1$
		}
		Thread newThread = ThreadHelper.createThread(new Runnable()
		{
			@SuppressWarnings("synthetic-access")
			public void run()
			{
				// The loop ends once stopRemoteLicenseThread clears or replaces the field; the
				// interrupt it sends ends the sleep early.
				while (Thread.currentThread().equals(remoteLicenseThread))
				{
					try
					{
						// Runs each refresh as the admin context so the state reload can query the
						// repository.
						TeamServiceContext.runAsAdmin(new ITransactionRunnable<Object>() {
							public Object run() throws TeamRepositoryException
							{
								updateRemoteFloatingLicenses(client);
								return null;
							}
						});
					}
					catch (TeamRepositoryException e1)
					{
						// not expected to throw
						LOG.warn("An exception was thown where one was not expected.", e1); //$NON-NLS-1$
					}
					try
					{
						// After an interrupt from stopRemoteLicenseThread the loop condition fails
						// on the next check and the thread exits.
						Thread.sleep(waitTime);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		}, "Remote license updater", getServerDescriptionService()); //$NON-NLS-1$
		// The field is set before start so the loop condition holds on the first check.
		remoteLicenseThread = newThread;
		// Daemon status keeps this background thread from holding the JVM open.
		newThread.setDaemon(true);
		newThread.start();
	}
	
	private void stopRemoteLicenseThread()
	{
		if (remoteLicenseThread == null)
		{
			return;
		}
		// Clearing the field before interrupting guarantees the thread sees it is no longer
		// registered when it wakes.
		Thread savedThread = remoteLicenseThread;
		remoteLicenseThread = null;
		savedThread.interrupt();
	}

	// Loads every stored license key; a key that fails to process is logged and skipped, and a
	// failed query logs a warning and returns whatever was collected, so this never throws.
	private ContributedKey [] loadLicensesFromDB()
	{
		List<ContributedKey> licenses = new ArrayList<ContributedKey>();
		
		LicenseKeyQueryModel r = LicenseKeyQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(r);
		// Selects contributor keys, server keys, and keys stored without a type.
		query.filter(r.type()._in(CONTRIBUTOR_KEY_TYPE, SERVER_KEY_TYPE)._or(r.type()._isNull()));
		try
		{
			IItemQueryResult queryResult = getQueryService().queryItems(query);
			ILicenseKeyService keySvc = this.getKeyService();
			try
			{
				while (queryResult.hasNext())
				{
					LicenseKeyHandle handle = (LicenseKeyHandle)queryResult.nextHandle();
					LicenseKey storedKey = keySvc.fetchLicenseKey(handle);
					try
                    {
						ContributedKey license = processPersistedKey(storedKey);
	                    licenses.add(license);
                    }
                    catch (TeamRepositoryException exp)
                    {
                        LOG.warn(NLS.bind(Messages.getServerString("LicenseService.StoredKeyFailedToLoadFromDB"), storedKey.getId()), exp); //$NON-NLS-1$
                    }
				}
			}
			finally
			{
				// Closes the query result whether or not processing failed.
				queryResult.close();
			}
		}
		catch (TeamRepositoryException e)
		{
			LOG.warn(Messages.getServerString("LicenseService.CouldNotLoadStoredKeys"), e); //$NON-NLS-1$
		}
		ContributedKey [] retLicenses = new ContributedKey[licenses.size()];
		return licenses.toArray(retLicenses);
	}

	// Reads the stored key's bytes into memory and wraps them as a ContributedKey whose source
	// string and id are built from the content's UUID.
	private ContributedKey processPersistedKey(LicenseKey storedKey) throws TeamRepositoryException
    {
        IContent keyContent = storedKey.getContent();
        // The buffer is pre-sized from the content's raw length so a typical key is read without
        // growing.
        ByteArrayOutputStream output = new ByteArrayOutputStream((int)keyContent.getRawLength());
        IInternalContentService internalContentSvc = getService(IInternalContentService.class);
        internalContentSvc.retrieveApplicationManagedContent(keyContent, output);
        byte licenseBytes[] = output.toByteArray();
        
        String keyId = keyContent.getContentId().getUuidValue();
        ContributedKey license = new ContributedKey("jazz-content://" + keyId, licenseBytes, keyId); //$NON-NLS-1$
        return license;
    }
	
	// Refreshes the full license state with at most one refresh running at a time; callers
	// arriving during or just after a refresh reuse its result.
	private LicenseState updatePolicy() throws TeamRepositoryException
	{
	    boolean hasWaited = false;
		updatingPolicyLock.lock();
		try
		{
			// Check if update in progress
			while (isUpdatingPolicy)
			{
				// Elapsed time since the last completed refresh; with timeLastUpdatedPolicy at -1
				// this is huge, so the first update is never skipped.
				long timeSinceLastUpdate = System.currentTimeMillis() - timeLastUpdatedPolicy;
				if (timeSinceLastUpdate < UPDATE_POLICY_STALENESS_TIMEOUT)
				{
					// A refresh ended less than 3000 ms ago, so a clone of its result is returned
					// without waiting.
					if (lastLicenseState != null)
					{
						return lastLicenseState.clone();
					}
				}
				
				try 
				{
				    hasWaited = true;
				    // Waits up to one second and re-checks, so a refresher that died without
				    // signalling cannot block callers forever.
				    boolean isElapsedTimeOccurred = updatingPolicyCondition.await(1000, TimeUnit.MILLISECONDS);
				    if (isElapsedTimeOccurred) {
				        LOG.debug("Waiting time elapses before method returns"); //$NON-NLS-1$
				    }
				}
				catch (InterruptedException e)
				{
					LOG.error(e);
					throw new TeamRepositoryException(e);
				}
			}
			
			long timeSinceLastUpdate = System.currentTimeMillis() - timeLastUpdatedPolicy;
			// A caller that waited may use the result produced while it waited, for example
			// finished at 10.0 s and checked at 11.2 s gives 1.2 s under 3 s.
			if (hasWaited && timeSinceLastUpdate < UPDATE_POLICY_STALENESS_TIMEOUT)
			{
				LicenseState ls = lastLicenseState;					
				if (ls != null)
				{
					return ls.clone();
				}
			}

			// Claims the refresh; the actual work runs outside the lock so waiters can still
			// inspect the flag.
			isUpdatingPolicy = true;
		}
		finally
		{
			updatingPolicyLock.unlock();
		}
		
		try
		{
			LicenseState ls = doUpdatePolicy();
			// The result and timestamp are recorded before the flag is cleared, so woken waiters
			// see a fresh result.
			lastLicenseState = ls;
			timeLastUpdatedPolicy = System.currentTimeMillis();
			return ls;
		}
		catch (TeamRepositoryException e)
		{
			LOG.error(e);
			throw e;
		}
		finally
		{
			updatingPolicyLock.lock();
			try
			{
				// Always cleared and signalled in finally, even on failure, so waiters never stall
				// on a dead refresh.
				isUpdatingPolicy = false;
				updatingPolicyCondition.signalAll();
			}
			finally
			{
				updatingPolicyLock.unlock();
			}
		}
	}
	
	// Reloads non-floating and remote floating licenses and publishes the result; the loop repeats
	// while another server wins the compare-and-set.
	private LicenseState doUpdatePolicy() throws TeamRepositoryException
	{
		while (true)
		{
			CachedLicenseState oldCachedLicenseState = getLocalLicenseState();
			LicenseState oldLicenseState = oldCachedLicenseState.getState();
			// Reference identity is the change signal: loadLicenseState returns the same object
			// when no contributor changed.
			LicenseState newStateWithoutFloating = loadLicenseState(oldLicenseState);
			boolean nonFloatingChange = oldLicenseState != newStateWithoutFloating;
			if (nonFloatingChange)
			{
				LOG.debug("updatePolicy detected a change in non-floating licenses"); //$NON-NLS-1$
			}
			
			// Merges a fresh list from the floating server; again a new object means the floating
			// set changed.
			LicenseState newLicenseState = loadRemoteFloatingLicenses(newStateWithoutFloating);
			boolean floatingChange = newStateWithoutFloating != newLicenseState;
			if (floatingChange)
			{
				LOG.debug("updatePolicy detected a change in floating licenses"); //$NON-NLS-1$
			}
			
			// Nothing changed, so the cached state is returned as is.
			if (!nonFloatingChange && !floatingChange)
			{
				return oldLicenseState;
			}
			
			// There is no need to make a new distributedLicenseState if only
			// the floating license state changed.
			
			if (oldCachedLicenseState.includesFloating() || nonFloatingChange)
			{
				// Non-floating changes, or a cached state that already carried floating licenses,
				// are published under a new cluster id so other servers rebuild.
				CachedLicenseState newCachedLicenseState = new CachedLicenseState(newLicenseState.getId(), newLicenseState, true);
				if (updateLicenseState(oldCachedLicenseState, newCachedLicenseState, "the need for an update was detected by updatePolicy") == null) //$NON-NLS-1$
				{
					return newCachedLicenseState.getState();
				}
			}
			else
			{
				// Only floating licenses were newly merged into a state that had none, so only
				// this server's copy is updated and the cluster id is kept.
				licenseStateRef.compareAndSet(oldCachedLicenseState, new CachedLicenseState(oldCachedLicenseState.getId(), newLicenseState, true));
				return newLicenseState;
			}
		}
	}
	
	// Fetches floating policies through the current client and merges them; with no client or on
	// any failure the old state is returned unchanged.
	private LicenseState loadRemoteFloatingLicenses(LicenseState oldLicenseState)
	{
		// The read lock keeps the client from being swapped or shut down during the fetch.
		Lock readLock = floatingLicenseClientLock.readLock();
		readLock.lock();
		try
		{
			if (floatingLicenseClient == null)
			{
				return oldLicenseState;
			}
			Iterable<ContributorLicenseKey> floatingPolicies = floatingLicenseClient.getFloatingPolicies();
			return loadRemoteFloatingLicenses(floatingPolicies, oldLicenseState);
		}
		catch (Throwable t)
		{
			// Ensure that no exception can be raised because it is usually called by a thread
			// that would certainly not be able to handle the exception.
			LOG.warn(Messages.getServerString("LicenseService.FloatingLicesesFetchFailed"), t); //$NON-NLS-1$
			// Any failure, even an Error, is logged and the old state kept.
			return oldLicenseState;
		}
		finally
		{
			readLock.unlock();
		}
	}

	// Replaces the remote floating licenses in a copy of the state with the given policies and
	// returns the copy only if the set of remote floating keys changed; otherwise it returns the
	// original object.
	private LicenseState loadRemoteFloatingLicenses(Iterable<ContributorLicenseKey> floatingPolicies, LicenseState oldLicenseState) throws IOException, TeamRepositoryException
	{
		LicenseState newLicenseState = oldLicenseState.clone();
		// Removing returns the previous remote floating keys, which are later compared with the
		// new set.
		Set<IContributorLicenseKey> oldFloatingLicenses = newLicenseState.removeRemoteFloatingLicenses();
		for (ContributorLicenseKey policy : floatingPolicies)
		{
			newLicenseState.addLicense(policy);
		}
		// Removing from a throwaway clone yields the new set while leaving the licenses in
		// newLicenseState.
		Set<IContributorLicenseKey> newFloatingLicenses = newLicenseState.clone().removeRemoteFloatingLicenses();
		boolean needsUpdate = !oldFloatingLicenses.equals(newFloatingLicenses);
		if (needsUpdate)
		{
			if (LOG.isDebugEnabled())
			{
				StringBuilder changes = new StringBuilder();
				for (IContributorLicenseKey key : oldFloatingLicenses)
				{
					if (!newFloatingLicenses.contains(key))
					{
						changes.append(
								NLS.bind("In loadRemoteFloatingLicenses, the key with id {0} was removed but not added to the collection of floating licenses",   //$NON-NLS-1$
										key.getId()));
					}
				}
				for (IContributorLicenseKey key : newFloatingLicenses)
				{
					if (!oldFloatingLicenses.contains(key))
					{
						changes.append(
								NLS.bind("In loadRemoteFloatingLicenses, the key with id {0} was newly added to the collection of floating licenses",  //$NON-NLS-1$
										key.getId()));
					}
				}
				LOG.debug(changes.toString());
			}
			// New floating keys may change totals, so the too-many-assigned flags are recomputed
			// on the new state.
			updateTooManyAssignmentSet(newLicenseState);
			return newLicenseState;
		}
		return oldLicenseState;
	}
	
	// Called from the updater thread: fetches once, then merges against the latest state until it
	// is published or no longer needed.
	private void updateRemoteFloatingLicenses(ManagedFloatingLicenseClient client)
	{
		try
		{
			// Fetched once outside the loop so a lost compare-and-set retry does not contact the
			// server again.
			Iterable<ContributorLicenseKey> floatingPolicies = client.getFloatingPolicies();

			while (true)
			{
				CachedLicenseState oldCachedLicenseState = getLocalLicenseState();
				LicenseState oldLicenseState = oldCachedLicenseState.getState();
				LicenseState newLicenseState = loadRemoteFloatingLicenses(floatingPolicies, oldLicenseState);
				if (oldLicenseState == newLicenseState)
				{
					return;
				}

				CachedLicenseState newCachedLicenseState = new CachedLicenseState(newLicenseState.getId(), newLicenseState, true);

				// A thread no longer registered as the updater stops before publishing, so a
				// stopped updater cannot overwrite state from a new client; the or also skips the
				// update call in that case.
				if (!Thread.currentThread().equals(remoteLicenseThread) ||
					updateLicenseState(oldCachedLicenseState, newCachedLicenseState, "the need for an update was detected by updateRemoteFloatingLicenses()") == null) //$NON-NLS-1$
				{
					return;
				}
			}
		}
		catch (Exception e)
		{
			// Ensure that no exception can be raised because it is usually called by a thread
			// that would certainly not be able to handle the exception.
			
			LOG.warn(Messages.getServerString("LicenseService.FloatingLicesesFetchFailed"), e); //$NON-NLS-1$
		}
	}

	// Recomputes the too-many-assigned flags on the current state and publishes the result,
	// retrying while another server changes the state first.
	private void updateTooManyAssignmentSet() throws TeamRepositoryException
	{
		while (true)
		{
			CachedLicenseState oldCachedLicenseState = getLocalLicenseState();
			LicenseState oldLicenseState = oldCachedLicenseState.getState();
			LicenseState newState = oldLicenseState.clone();
			boolean needsUpdate = updateTooManyAssignmentSet(newState);
			if (!needsUpdate)
			{
				return;
			}
			// The floating marker is carried over from the old entry because only assignment flags
			// change here.
			CachedLicenseState newCachedLicenseState = new CachedLicenseState(newState.getId(), newState, oldCachedLicenseState.includesFloating());
			if (updateLicenseState(oldCachedLicenseState, newCachedLicenseState, "the need for an update was detected by updateTooManyAssignmentSet()") == null) //$NON-NLS-1$
			{
				return;
			}
		}
	}

	// Marks each CAL type whose used count exceeds its total and returns whatever
	// updateTooManyAssigned reports, so callers publish only when it returns true.
	private boolean updateTooManyAssignmentSet(LicenseState licenseState) throws TeamRepositoryException
	{
		final Map<String, Boolean> toomanyAssigned = new HashMap<String, Boolean>();
		foreachAssignmentUsedCount(licenseState, new AssignmentUsedCountHandler()
		{
			public void handleAssignmentUsedCount(IClientAccessLicenseType policy, int used, int total, LicenseType dbType)
			{
				// For example 12 used of 10 total is flagged; a total of -1 means unlimited and is
				// never flagged.
				boolean tooMany = areTooManyUsed(used, total);
				toomanyAssigned.put(policy.getId(), tooMany);
			}
		});
		return licenseState.updateTooManyAssigned(toomanyAssigned);
	}

	// Tears down in an order that stops background work first: the updater thread, then logging,
	// caches and the floating client.
	@Override
	protected void deactivate()
	{
		// Stopped first so the updater cannot publish while the rest is torn down.
		stopRemoteLicenseThread();
		
		if (licenseUsageLogger != null && isCALUsageLoggingEnabled())
		{
		    licenseUsageLogger.flushPendingLogEntries(true);
			
			// These calls ensure that these values would be correctly read if the service were
			// re-activated.
			calLoggingEnabled = null;
			// Reset so a later activation re-reads the config flags.
			calLoggingShowInternal = null;

		}
		
		synchronized (revokedOperations)
		{
			revokedOperations.clear();
		}
		
		licenseAssignments = null;

		Lock writeLock = floatingLicenseClientLock.writeLock();
		writeLock.lock();
		try
		{
			if (floatingLicenseClient != null)
			{
				// Renewals are stopped before shutdown so the client does not try to extend leases
				// while closing.
				floatingLicenseClient.stopRenewals();
				floatingLicenseClient.shutdown();
				floatingLicenseClient = null;
			}
		}
		finally
		{
			writeLock.unlock();
		}
		
		this.licenseCheckoutOrderMap = null;
		
		// Cleared last; configurationChanged treats a null reference as an uninitialized service
		// and does nothing.
		licenseStateRef.set(null);
		identityToPrimary = null;
		licenseTypeHandleCache.clear();
		
		super.deactivate();
	}

	// Makes sure every non-default CAL type has a LicenseType row holding its used counter, either
	// in the caller's transaction or in a fresh one.
	private void ensureLicenseCounts(boolean runInNewTransaction, final LicenseState licenseState) throws TeamRepositoryException
	{
		ITransactionRunnable<Object> runnableBlock = new ITransactionRunnable<Object>()
		{
			@SuppressWarnings("synthetic-access")
			public Object run() throws TeamRepositoryException
			{
				Map<String, IClientAccessLicenseType> calTypes = licenseState.getCALTypes();
				for (IContributorLicensePolicy calType : calTypes.values())
				{
					// Default types are not recorded in the database.
					if (!calType.isDefault())
					{
						ensureLicenseCountInitialized(calType);
					}
				}
				return null;
			}
		};
		// A new transaction is requested by the internal auto-assign path, which may run outside
		// any caller transaction.
		if (runInNewTransaction)
		{
			IInternalPrimitiveTransactionService transactionService = getService(IInternalPrimitiveTransactionService.class);
			transactionService.runInNewTransaction(false, runnableBlock);
		}
		else
		{
			getTransactionService().runInTransaction(false, runnableBlock);
		}
	}
	
	// Finds the LicenseType row for a license id, or null when none has been created yet.
	private LicenseTypeHandle getLicenseTypeHandle(String id) throws TeamRepositoryException
	{
		IServerQueryService queryService = getQueryService();
		LicenseTypeQueryModel root = LicenseTypeQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(root);
		IStringInputArg arg = query.newStringArg();
		query.filter(root.id()._eq(arg));
		query.setResultLimit(1);
		IItemQueryResult results = queryService.queryItems(query, id);
		try
		{
			if (!results.hasNext())
			{
				return null;
			}
			return (LicenseTypeHandle)results.nextHandle();
		}
		finally
		{
			results.close();
		}
	}
	
	// Creates the LicenseType row with a used count of 0 if missing; synchronized so two threads
	// of this service do not both create it.
	private synchronized void ensureLicenseCountInitialized(IContributorLicensePolicy contribPolicy) throws TeamRepositoryException
	{
		String licenseId = contribPolicy.getId();
		// Ids are trimmed, so " a " and "a" refer to the same row.
		licenseId = checkLicenseId(licenseId);
		LicenseTypeHandle licenseTypeHandle = getLicenseTypeHandle(licenseId);
		if (licenseTypeHandle == null)
		{
			LicenseType item = (LicenseType)LicenseType.ITEM_TYPE.createItem();
			item.setId(licenseId);
			item.setUsed(0);
			// Rows are created in the public context.
			item.setContextId(IContext.PUBLIC);
			
			IRepositoryItemService repoItemService = getRepositoryItemService();
			repoItemService.saveItem(item);
		}
	}

	// Sets the purchased seat count for a locally installed CAL key after checking it against
	// current usage, the key's maximum and the server maximum; the purchase record is stored on
	// the type's LicenseType row.
	public void setLicensePurchaseCount(String licenseId, Integer newPurchased) throws TeamRepositoryException
	{
		licenseId = checkLicenseId(licenseId);
		LicenseState ls = getLicenseState();
		// The key must exist, allow purchase-count changes, and not be a remote floating key,
		// whose count lives on the floating server.
		IContributorLicenseKey calKey = ls.getCALKey(licenseId);
		if (calKey == null)
		{
			throw new IllegalArgumentException(NLS.bind("The key id ''{0}'' does not match any known CAL keys", licenseId)); //$NON-NLS-1$
		}
		if (calKey.isPurchaseCountLocked())
		{
			throw new IllegalArgumentException(NLS.bind("The key with id \"{0}\" does not allow updating the purchase count.", licenseId)); //$NON-NLS-1$
		}
		if (calKey.isFloating() && !calKey.isLocal())
		{
			throw new IllegalArgumentException(NLS.bind("The key with id \"{0}\" is a remote floating key, so the purchase count must only be set on the floating license server.", licenseId)); //$NON-NLS-1$
		}
		
		debug(true, "calculating purchase count for \"{0}\", new purchased = \"{1}\"", licenseId, new Object[] {newPurchased});
		// Server-wide maximum; -1 means unlimited.
		int max = ls.getServerLicenseDTO().getMaxContributors();       
		debug("max from server license: ", max);
		// Effective maximum is the CAL's own limit, capped by the server's when the server has
		// one; for example server 50 and CAL 30 give 30.
		max = (max == -1) ? ls.getMaxLicenseCount(calKey) : Math.min(ls.getMaxLicenseCount(calKey), max);  
		debug("new max obtained from CAL (or server imposed max): ", max);

		// Loaded through getLicenseTypes(), which also refreshes the license policy first.
		IContributorLicenseType[] types = this.getLicenseTypes();
		Iterator<IContributorLicenseType> iterator = null;
		Iterator<IContributorLicenseType> iterator2 = null;
		// Scans every type for the key being changed; the label lets a match break out of both
		// loops.
		typesLoop:
		for (int i = 0; types != null && i < types.length; i++)
		{
			List<IContributorLicenseType> keys = types[i].getKeys();
			IContributorLicenseType key, key2;
			for (iterator = keys.iterator(); iterator.hasNext();)  
			{
				key = iterator.next();
				if (key.getId().equals(licenseId))
				{
					// The new purchase count may not drop below the seats already in use for this
					// key.
					if (key.getUsed() > newPurchased.intValue())
					{
						debug("throwing exception because used number is greater than purchased");
						throw new TeamRepositoryException(NLS.bind(
								Messages.getClientString("LicenseService.MaximumLicensesNotInRage"), key.getUsed(), newPurchased)); //$NON-NLS-1$
					}
					for (iterator2 = keys.iterator(); iterator2.hasNext();)
					{
						key2 = iterator2.next();
						// A sibling key in the same type with an unlimited maximum lifts the cap
						// to the server-wide maximum.
						if (key2 != key && key2.getMax() == -1)
						{
							max = ls.getMaxServerContributors();
							debug(true, "max reset to {0} because {1} has unlimited max number of users", max, key2.getId());
							break typesLoop;
						}
					}
				}
			}
		}

		// The purchase count alone must fit within the maximum.
		if (max != -1 && newPurchased > max)
		{
			debug("trowing exception because max != unlimited and is less than new purchase number");
			throw new TeamRepositoryException(NLS.bind(
					Messages.getClientString("LicenseService.MaximumLicensesNotInRage"), max, newPurchased)); //$NON-NLS-1$
		}
		
		// Free seats granted by the key, bounded by max, or -1 when unlimited.
		int numberOfFreeUsersFromCAL = LicenseState.getCALCount(calKey.getFreeUsers(), max);
		debug("number of free users from CAL or unlimited : ", numberOfFreeUsersFromCAL);
		int newTotal = newPurchased;
		// Unlimited free seats (-1) add nothing, so the total stays just the purchased count.
		if (numberOfFreeUsersFromCAL != -1)
			newTotal += numberOfFreeUsersFromCAL;
		debug("new total : ", newTotal);
		// Adds the other keys of the same type to get the type's total; for example 20 purchased
		// plus 5 free plus a sibling of total 15 with 3 free gives 37, which max 30 rejects.
		for (int i = 0; types != null && i < types.length; i++)
		{
			List<IContributorLicenseType> keys = types[i].getKeys();
			IContributorLicenseType key, key2;
			for (iterator = keys.iterator(); iterator.hasNext();)  
			{
				key = iterator.next();
				if (key.getId().equals(licenseId))
				{
					for (iterator2 = keys.iterator(); iterator2.hasNext();)
					{
						key2 = iterator2.next();
						if (key2 != key)
						{
							debug("about to update new total from ", key2.getId());
							// A sibling total of -1 (unlimited) is left out of the sum, and so is
							// a free count of -1.
							if (key2.getTotal() != -1)
								newTotal += key2.getTotal();
							if (key2.getFree() != -1)
								newTotal -= key2.getFree();
							debug("updated total is: ", newTotal);
						}
					}
					// Nulling the array ends the outer loop once the matching type has been
					// handled, since break leaves only the inner loop.
					types = null;
					break;
				}
			}
		}
		if (max != -1 && newTotal > max)
		{
			debug("throwing exception because max != -1 and new total is ", newTotal);
			throw new TeamRepositoryException(NLS.bind(
					Messages.getClientString("LicenseService.MaximumLicensesNotInRage"), max, newTotal)); //$NON-NLS-1$		
		}
		
		// The admin audit check runs only after validation, so invalid requests fail without
		// needing admin rights.
		assertJazzAdmins(AUDIT_SET_PURCHASE_COUNT, licenseId, newPurchased);
		// Runs in the caller's transaction so the LicenseType row exists before it is fetched
		// below.
		ensureLicenseCounts(false, ls);

		// The row is located by the key's assignment id.
		LicenseTypeHandle licenseTypeHandle = getLicenseTypeHandle(calKey.getAssignmentId());
		if (licenseTypeHandle == null)
		{
			throw new IllegalArgumentException(NLS.bind("The licenseId ''{0}'' is not known", licenseId)); //$NON-NLS-1$
		}
		
		IRepositoryItemService repoItemService = getRepositoryItemService();
		LicenseType item = (LicenseType)repoItemService.fetchItem(licenseTypeHandle, IRepositoryItemService.COMPLETE);
		int usedCount = item.getUsed();
		// Seats already in use may not exceed the new total unless the total is unlimited.
		if (usedCount > newTotal && newTotal != -1)
		{
			throw new TeamRepositoryException(NLS.bind(
					Messages.getClientString("LicenseService.CannotLowerTotalLicensesWhenSomeAreUsed"), newTotal, usedCount)); //$NON-NLS-1$
		}
		
		item = (LicenseType)item.getWorkingCopy();
		// Finds the purchase record matching this key's purchase id, if one was saved before.
		LicensePurchase purchase = findPurchases(calKey, item);
		boolean needsSave = true;
		if (purchase != null)
		{
			// An unchanged count skips the save and the flag refresh entirely.
			if (purchase.getPurchased() != newPurchased)
			{
				purchase.setPurchased(newPurchased);
			}
			else
			{
				needsSave = false;
			}
		}
		else
		{
			List<LicensePurchase> purchases = item.getPurchases();
			LicensePurchase newPurchase = RepositoryFactory.eINSTANCE.createLicensePurchase();
			newPurchase.setId(calKey.getPurchaseId());
			newPurchase.setPurchased(newPurchased);
			purchases.add(newPurchase);
		}
		if (needsSave)
		{
			repoItemService.saveItem(item);
			// A changed total can add or clear the too-many-assigned flag, so the shared state is
			// refreshed.
			updateTooManyAssignmentSet();
		}
	}

	// Publishes a new state by compare-and-set on the cluster id; returns null when done or
	// nothing to publish, or the freshly re-read local state when another server moved the id
	// first, which tells the caller to loop.
	private CachedLicenseState updateLicenseState(CachedLicenseState oldLicenseState, CachedLicenseState newLicenseState, String reason) throws TeamRepositoryException
	{
		// Same id means the content is unchanged, so nothing is published.
		if (oldLicenseState.getId().equals(newLicenseState.getId()))
		{
			return null;
		}
		if (LOG.isDebugEnabled())
		{
			String changes = newLicenseState.getState().describeDifferences(oldLicenseState.getState());
			LOG.debug(
					NLS.bind
					(
						"Updating distributed licensing state to UUID {0} because {1}.  The changes in the new state, relative to the old state are:\n{2}", //$NON-NLS-1$
						newLicenseState.id, new Object[]{reason, changes}
					)
			);
		}
		// The cluster id moves only if it still holds the id the caller based its change on.
		if (distributedLicenseState.compareAndSet(oldLicenseState.getId(), newLicenseState.getId()))
		{
			// It's ok if this next call fails.  The other thread will have updated the state and
			// the next call to get the state from this service will end up using the new state, but
			// the cost will be higher because an extra search will be needed to find the next state
			// during getLicenseState() calls.
			licenseStateRef.compareAndSet(oldLicenseState, newLicenseState);
			return null;
		}
		// Lost the race, so the caller gets the up-to-date state to retry against.
		return getLocalLicenseState();
	}

	private IPrimitiveTransactionService getTransactionService()
	{
		IPrimitiveTransactionService service = getService(IPrimitiveTransactionService.class);
		return service;
	}

	// Checks each operation for the contributor and returns a parallel array: null where the
	// operation is allowed, otherwise the denial message.
	public String[] checkLicensesForContributor(String[] operationIds, IContributorHandle contributor)
	{
		// A null array or a null element is rejected; elements before a null one have already been
		// checked when the exception is thrown.
		if (operationIds == null)
		{
			throw new IllegalArgumentException("The operationIds array must not be null"); //$NON-NLS-1$
		}
		String[] results = new String[operationIds.length];
		for (int i = 0; i < operationIds.length; i++)
		{
			String operationId = operationIds[i];
			if (operationId == null)
			{
				throw new IllegalArgumentException(NLS.bind("Each operationId must be non-null, but element {0} was null", i)); //$NON-NLS-1$
			}
			try
			{
				// Runs without auto-assignment, so checking never changes assignments.
				assertLicenseForContributor(operationId, contributor);
				results[i] = null;
			}
			catch (LicenseNotGrantedException e)
			{
				results[i] = e.getMessage();
			}
		}
		return results;
	}

	// Same as checkLicensesForContributor for the current contributor, or the original contributor
	// when impersonating.
	public String[] checkLicenses(String[] operationIds)
	{
		return checkLicensesForContributor(operationIds, getCurrentContributor());
	}
	
	public void assertLicenseForContributor(String operationId, IContributorHandle contributor) throws LicenseNotGrantedException
	{
		// Secondary identities are mapped to the primary one before assignments are read; a lookup
		// failure surfaces as IllegalArgumentException.
		contributor = convertToPrimaryHandleHideException(contributor);
		assertLicenseForContributor(operationId, contributor, false);
	}
	
	private IContributor fetchContributorComplete(IContributorHandle contributor) throws TeamRepositoryException
	{
		IRepositoryItemService repoService = getRepositoryItemService();
		IContributor fullContributor = (IContributor)repoService.fetchItem(contributor, IRepositoryItemService.COMPLETE);
		return fullContributor;
	}
	
	// Supplies the contributor's user id on demand by fetching the contributor item on each call;
	// returns null when there is no handle or the fetch fails.
	class ItemServiceUserIdProvider implements IInternalLicenseService.UserIdProvider
	{
		private IContributorHandle contributor;

		ItemServiceUserIdProvider(IContributorHandle contributor)
		{
			setContributorHandle(contributor);
		}
		
		public String getUserId()
		{
			if (contributor != null)
			{
				try
				{
					IContributor fullContributor = fetchContributorComplete(contributor);
					return fullContributor.getUserId();
				}
				catch (TeamRepositoryException e)
				{
					return null;
				}
			}
			else
			{
				return null;
			}
		}

		public void setContributorHandle(IContributorHandle contributor)
		{
			this.contributor = contributor;
		}
	}
	
	// Tries to find, assign and verify one assignable license that would allow the operation;
	// returns true on the first license that works and false if none does.
	private boolean autoAssignAndAssert(LicenseState licenseState, IContributorHandle contributor, Set<String> grantedLicenses, String operationId)
	{
		List<IContributorLicensePolicy> assertedPolicies = new ArrayList<IContributorLicensePolicy>();
		// Candidates are drawn from the assignable CAL types only.
		Map<String, IClientAccessLicenseType> types = licenseState.getAssignableCALTypes();
		ItemServiceUserIdProvider userIdProvider = new ItemServiceUserIdProvider(contributor);
		for (Map.Entry<String, IClientAccessLicenseType> entry : types.entrySet())
		{
			String typesId = entry.getKey();
			try
			{
				// Types the contributor already holds are skipped because they already failed the
				// earlier check.
				if (!grantedLicenses.contains(typesId))
				{
					// Tests each type alone; a type that throws is simply not a candidate.
					licenseState.assertLicense(operationId, Collections.singleton(typesId), getLicenseCompatibilityBehavior(), userIdProvider);
					assertedPolicies.add(entry.getValue());
				}
			}
			catch (Exception e)
			{
				// Do not do this assignment and ignore the exception.
			}
		}
		
		if (assertedPolicies.size() > 0)
		{
			// Candidates are tried best-first according to the state's assignment comparator,
			// given what is already granted.
			Collections.sort(assertedPolicies, licenseState.getBestAssignmentComparator(grantedLicenses));
			for (IContributorLicensePolicy policy : assertedPolicies)
			{
				String policyId = policy.getId();
				String policyName = policy.getName();
				// Granted licenses that findSubsetPolicies reports for this policy are unassigned
				// once the new one is verified.
				Set<String> superPolicies = licenseState.findSubsetPolicies(grantedLicenses, policy);
				try
				{
					// Internal assignment: no admin check and a new transaction.
					internalAssignLicense(contributor, policyId);

					try
					{
						Set<String> licensesToTry = new HashSet<String>(1);
						licensesToTry.add(policy.getId());
						// Confirms the real check, including any floating checkout, passes with
						// just the new license.
						internalAssertLicense(licenseState, operationId, contributor, licensesToTry);

						if (superPolicies != null && superPolicies.size() > 0)
						{
							for (String superPolicyId : superPolicies)
							{
								try
								{
									// Failing to remove an older license is only logged; the new
									// assignment stays.
									internalUnassignLicense(contributor, superPolicyId);
								}
								catch (TeamRepositoryException ex)
								{
									String logMessage = Messages.getClientString("LicenseService.AutoAssignUpgradeFailure"); //$NON-NLS-1$
									LOG.warn(NLS.bind(logMessage, superPolicyId, policyName), ex);
								}
							}
						}
						
						return true;
					}
					catch (Throwable ex)
					{
						try
						{
							String format = Messages.getClientString("LicenseService.AutoAssignAssertionFailure"); //$NON-NLS-1$
							LOG.debug(NLS.bind(format, policyName), ex);
							// The new license did not make the operation pass, so it is removed
							// again before the next candidate is tried.
							internalUnassignLicense(contributor, policyId);
						}
						catch (Throwable ex2)
						{
							LOG.warn(NLS.bind(Messages.getClientString("LicenseService.AutoAssignUnassignmentFailureAfterAssertion"), policyName), ex2); //$NON-NLS-1$
						}
					}
				}
				catch (Throwable ex)
				{
					// Assignment itself failed, for example no seats were left; move on to the
					// next candidate.
					LOG.warn(NLS.bind(Messages.getClientString("LicenseService.AutoAssignAssignmentFailure"), policyName), ex);  //$NON-NLS-1$
				}
			}
		}
		return false;
	}
	
	// Keeps only ids the state knows and sorts them with LicensePolicyComparator, so the first
	// entry is the license to use.
	private List<IClientAccessLicenseType> sortLicenses(Set<String> licenseIds, LicenseState licenseState, IFloatingLicenseAdvisor advisor)
	{
		List<IClientAccessLicenseType> sorted = new ArrayList<IClientAccessLicenseType>();
		for (String licenseId : licenseIds)
		{
			IClientAccessLicenseType type = licenseState.getCALType(licenseId);
			if (type != null)
			{
				sorted.add(type);
			}
		}
		Collections.sort(sorted, new LicensePolicyComparator(advisor));
		return sorted;
	}

	// Asserts the operation for the contributor, picks the best license that allows it, logs CAL
	// usage, and for a floating license acquires a lease; when no lease can be had it retries
	// without that license.
	private void internalAssertLicense(LicenseState licenseState, String operationId, IContributorHandle contributor, Set<String> grantedLicenses) throws LicenseNotGrantedException
	{
		// Retrieve the full contributor instance.
		IFloatingLicenseAdvisor floatAdvisor = null;
		IContributor fullContributor = null;
		try
		{
			fullContributor = fetchContributorComplete(contributor);
		}
		catch (TeamRepositoryException ex)
		{
			// A contributor that cannot be fetched is denied rather than checked.
			throw new LicenseNotGrantedException(Messages.getClientString("LicenseService.ContributorNotFound.error"), ex); //$NON-NLS-1$
		}
		
		floatAdvisor = getFloatingLicenseAdvisor(fullContributor, licenseState);
		IClientAccessLicenseType type = null;
		// Throws when no granted license allows the operation; otherwise returns every license
		// that does.
		Set<String> assertedPolicies = internalAssertLicense2(licenseState, operationId, grantedLicenses, contributor);
		List<IClientAccessLicenseType> sorted = sortLicenses(assertedPolicies, licenseState, floatAdvisor);
		if (!sorted.isEmpty())
		{
			type = sorted.get(0);
		}
		// No known type among the valid licenses, so there is nothing to log or check out.
		if (type == null)
		{
			return;
		}

		logCAL(type, operationId, fullContributor);

		// Background admin tasks never take floating leases.
		if (type.isFloating() && !isBackgroundAdminTask(contributor))
		{
			String requiredLicense = type.getId();
			// The read lock is held across the recursive calls below; the lock is reentrant for
			// the same thread.
			Lock readLock = floatingLicenseClientLock.readLock();
			readLock.lock();
			try
			{
				if (floatingLicenseClient != null)
				{
					List<IClientAccessLicenseType> licensesToExchange = new ArrayList<IClientAccessLicenseType>();
					// Licenses the advisor would give back once this one is acquired.
					for (String id : floatAdvisor.findLicenseExchangeCandidates(type.getId()))
					{
						IClientAccessLicenseType exchangeType = licenseState.getCALType(id);
						if (exchangeType != null)
						{
							licensesToExchange.add(exchangeType);
						}
					}
					try
					{
						// Checks out the floating license and returns the exchange candidates if
						// the checkout is new and within the server limit.
						tryToAcquireFloatingAndExchange(floatingLicenseClient, operationId, contributor, type, floatAdvisor, licensesToExchange);
					}
					catch (LicenseNotGrantedException original)
					{
						// If a new floating license was not granted then see if there is a non-floating license
						// to assert instead.  If there is, then allow that.  If there isn't, then re-throw the
						// original LicenseNotGrantedException that had the reason why the floating license could
						// not be acquired.
						
						grantedLicenses.remove(requiredLicense);
						// The same set is changed in place, so each recursion has one license
						// fewer and the recursion ends; the caller later passes this reduced set
						// to auto-assignment.
						try
						{
							internalAssertLicense(licenseState, operationId, contributor, grantedLicenses);
						}
						catch (LicenseNotGrantedException nested)
						{
							// The fallback failed too, so the reason the floating lease was
							// refused is reported instead of the fallback's.
							throw original;
						}
					}
				}
				else
				{
					// Without a floating client the floating license cannot be used, so the
					// remaining licenses are tried instead.
					grantedLicenses.remove(requiredLicense);
					internalAssertLicense(licenseState, operationId, contributor, grantedLicenses);
				}
			}
			finally
			{
				readLock.unlock();
			}
		}
	}

	// Writes one CAL usage log entry for an assigned (non-floating, non-functional) license used
	// by a real user request, when logging is enabled.
	private void logCAL(IClientAccessLicenseType type, String operationId, IContributor fullContributor)
	{
		if (!this.isCALUsageLoggingEnabled())
			return;
		
		if (! (type.isFloating() || type.isFunctional() ) && !isBackgroundAdminTask(fullContributor))
		{
		    // The product name wins; otherwise the requesting application or consumer name, or
		    // UNKNOWN.
		    String appName = getRequestingApplicationName(type.getProductName(), true);
		    // Entries with no identifiable application are dropped unless internal entries are
		    // configured to show.
		    if (appName.equals(APPLICATION_TITLE_UNKNOWN) && !isCALUsageLoggingShowInternal())
		    {
		    	return;
		    }
		    licenseUsageLogger.log(type, operationId, fullContributor.getUserId(), appName);
		}
	}

	// Runs the state's assertion and returns the licenses that allow the operation; when the
	// failure was caused by missing assignments it refreshes the policy once and retries.
	private Set<String> internalAssertLicense2(LicenseState licenseState, String operationId, Set<String> grantedLicenses, IContributorHandle contributor) throws LicenseNotGrantedException
	{
		// Initialize the user ID lookup to lazily initializing the real one based on the contributor handle.
		ItemServiceUserIdProvider userIdProvider = new ItemServiceUserIdProvider(contributor);
		// The behavior depends on the requesting application, so the same operation may be judged
		// differently per application.
		ICompatibleApplicationLicenseBehavior behavior = getLicenseCompatibilityBehavior();
		Set<String> validPolicies;
		try
		{
			validPolicies = licenseState.assertLicense(operationId, grantedLicenses, behavior, userIdProvider);
		}
		catch (LicenseNotGrantedException exp)
		{
			// Only a definite TRUE triggers a retry; FALSE or unknown rethrow at once.
			if (exp.hadMissingAssignments() == LicenseNotGrantedException.TriBoolean.TRUE)
			{
				// Assignments were missing, so refresh the policy and retry the assertion
				// before throwing the exception.
				try
				{
					licenseState = updatePolicy();
					validPolicies = licenseState.assertLicense(operationId, grantedLicenses, behavior, userIdProvider);
				}
				catch (Throwable t)
				{
					// Any failure of the retry, including the refresh itself, reports the first
					// exception.
					throw exp;
				}
			}
			else
			{
				throw exp;
			}
		}
		return validPolicies;
	}

	// Checks out a floating license for the contributor, then, if this is a new checkout of a
	// license counted in the server limit, enforces the server's user limit and returns the
	// exchange candidates.
	private void tryToAcquireFloatingAndExchange(ManagedFloatingLicenseClient managedFloatingLicenseClient, String operationId, IContributorHandle contributor, IClientAccessLicenseType license, IFloatingLicenseAdvisor advisor, List<IClientAccessLicenseType> licensesToReturn) throws LicenseNotGrantedException
	{
		// Get the full contributor from the database
		IRepositoryItemService repoService = getRepositoryItemService();
		final IContributor fullContrib;
		final IRepositoryRoot root;
		try
        {
             fullContrib = (IContributor)repoService.fetchItem(contributor, IRepositoryItemService.COMPLETE);
             root = repoService.getRepositoryRoot();
        }
		catch (TeamRepositoryException e)
        {
            throw new LicenseNotGrantedException(NLS.bind(Messages.getClientString("LicenseService.ContributorNotFoundInRepository"), license.getName()), e);
        }
		
		// Gives the floating server the repository root and public URL of this server with the
		// request.
		FloatingLicenseClient.IRepoInfoProvider provider = new FloatingLicenseClient.StaticRepoInfoProvider(root, getPublicRepositoryURL());
		boolean newCheckout = managedFloatingLicenseClient.checkoutLicense(new FloatingLicenseCheckoutRequest(fullContrib, license, operationId, provider, advisor, getRequestingApplicationName(license.getProductName(), false)));
		
		// An existing checkout, or a license outside the server limit, needs no limit check or
		// exchange.
		if (!newCheckout || !license.isCountedInServerLimit())
		{
			return;
		}
		
		IServerLicenseType serverLicenseType;
		try
		{
			serverLicenseType = getServerLicenseType();
		}
		catch (TeamRepositoryException e)
		{
			throw new LicenseNotGrantedException(Messages.getClientString("LicenseService.FloatingLicenseUserLimitLookupFailure"), e); //$NON-NLS-1$
		}
		
		boolean debugEnabled = LOG.isDebugEnabled();
		int maximumServerUsers = serverLicenseType.getMaxContributors();
		// For example a maximum of 100 with 101 used after this checkout means the new lease is
		// returned and the request denied; -1 means unlimited.
		if (maximumServerUsers != -1 && (serverLicenseType.getUsedContributors() > maximumServerUsers))
		{
			// The license checkout must be returned in this case.
			if (debugEnabled)
			{
				String message = String.format("Returning license because used contributors(%d) is greater than maximum server users(%d)", serverLicenseType.getUsedContributors(), maximumServerUsers); //$NON-NLS-1$
				LOG.debug(message);
			}
			try
			{
				// Returning is best effort; a failure is logged at debug and the denial still goes
				// out.
				managedFloatingLicenseClient.returnLicense(contributor, license);
			}
			catch (TeamRepositoryException e)
			{
				LOG.debug(Messages.getServerString("LicenseService.FloatingLicenseFailedToBeReturned"), e); //$NON-NLS-1$
			}
			throw new LicenseNotGrantedException(Messages.getClientString("LicenseService.FloatingLicenseExceedsServerLimit")); //$NON-NLS-1$
		}
		
		// The new license covers what these provided, so their leases are given back; each failure
		// is only logged.
		for (IClientAccessLicenseType typeToReturn : licensesToReturn)
		{
			if (debugEnabled)
			{
				String message = String.format("Returning license '%s' because it is not a subset of '%s'", typeToReturn.getId(), license.getId()); //$NON-NLS-1$
				LOG.debug(message);
			}
			try
			{
				managedFloatingLicenseClient.returnLicense(contributor, typeToReturn);
			}
			catch (TeamRepositoryException e)
			{
				LOG.debug(Messages.getServerString("LicenseService.FloatingLicenseFailedToBeReturned"), e); //$NON-NLS-1$
			}
		}
	}
	
	// Checks the current contributor without auto-assignment.
	public void assertLicense(String operationId) throws LicenseNotGrantedException
	{
		assertLicense(operationId, false);
	}
	
	// Rejects null or blank input and returns the trimmed value, so later lookups use the trimmed
	// form.
	private String checkNotNullOrBlank(String value, String valueName)
	{
		if (value == null)
		{
			throw new IllegalArgumentException(NLS.bind("The {0} must not be null", valueName)); //$NON-NLS-1$
		}
		value = value.trim();
		if (value.length() == 0)
		{
			throw new IllegalArgumentException(NLS.bind("The {0} must not be blank", valueName)); //$NON-NLS-1$
		}
		return value;
	}
	
	private String checkOperationId(String operationId)
	{
		return checkNotNullOrBlank(operationId, "operationId"); //$NON-NLS-1$
	}
	
	// Removes a revocation added by revokeLicense; ids are trimmed first so they match what was
	// stored.
	public void restoreLicense(String operationId)
	{
		operationId = checkOperationId(operationId);
		synchronized (revokedOperations)
		{
			revokedOperations.remove(operationId);
		}
	}

	// Denies the operation on this server instance until restoreLicense or the next activation or
	// deactivation, for every contributor except where an earlier skip applies.
	public void revokeLicense(String operationId)
	{
		operationId = checkOperationId(operationId);
		synchronized (revokedOperations)
		{
			revokedOperations.add(operationId);
		}
	}
	
	private IPermissionService getPermissionService()
    {
        return getService(IPermissionService.class);
    }

	// Loads the type's LicenseType row by id and returns its purchases matching the type's keys;
	// empty when the row does not exist yet.
	private List<LicensePurchase> findPurchases(IClientAccessLicenseType policy) throws TeamRepositoryException
	{
		LicenseTypeQueryModel r = LicenseTypeQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(r);
		query.filter(r.id()._eq(query.newStringArg()));
		query.setResultLimit(1);
		
		IServerQueryService queryService = getQueryService();
		IItemQueryResult queryItems = queryService.queryItems(query, policy.getId());
		try
		{
			if (queryItems.hasNext())
			{
				LicenseType type = (LicenseType)getRepositoryItemService().fetchItem(queryItems.nextHandle(), IRepositoryItemService.COMPLETE);
				return findPurchases(policy, type);
			}
			return Collections.emptyList();
		}
		finally
		{
			queryItems.close();
		}
	}
	
	// Collects, for each key of the type, the stored purchase whose id equals the key's purchase
	// id; keys with none contribute nothing.
	private List<LicensePurchase> findPurchases(IClientAccessLicenseType calType, LicenseType type)
	{
		List<LicensePurchase> purchases = new ArrayList<LicensePurchase>();
		Collection<IContributorLicenseKey> keys = calType.getKeys();
		for (IContributorLicenseKey key : keys)
		{
			LicensePurchase purchase = findPurchases(key, type);
			if (purchase != null)
			{
				purchases.add(purchase);
			}
		}
		return purchases;
	}

	// Returns the first purchase whose id equals the key's purchase id, or null.
	private LicensePurchase findPurchases(IContributorLicenseKey key, LicenseType type)
	{
		String purchaseId = key.getPurchaseId();
		List<LicensePurchase> purcheses = type.getPurchases();
		for (LicensePurchase purchase : purcheses)
		{
			if (purchase.getId().equals(purchaseId))
			{
				return purchase;
			}
		}
		return null;
	}
	
	// Refreshes the policy first, so this may wait on another refresh or contact the floating
	// server.
	public IContributorLicenseType[] getLicenseTypes() throws TeamRepositoryException
	{
		return getLicenseTypes(updatePolicy(), false, false, false);
	}
	
    // Same as getLicenseTypes but also lists default types.
    public IContributorLicenseType[] getLicenseTypesWithDefaults() throws TeamRepositoryException
    {
        return getLicenseTypes(updatePolicy(), false, false, true);
    }
	
	private LicenseTypeHandle queryForLicenseTypeHandle(String id) throws TeamRepositoryException
	{
		IServerQueryService queryService = getQueryService();
		LicenseTypeQueryModel root = LicenseTypeQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(root);
		query.filter(root.id()._eq(query.newStringArg()));
		query.setResultLimit(1);
		IItemQueryResult results = queryService.queryItems(query, id);
		try
		{
			if (!results.hasNext())
			{
				return null;
			}
			return (LicenseTypeHandle)results.nextHandle();
		}
		finally
		{
			results.close();
		}
	}
	
	// Fetches the full LicenseType row for an id, caching its handle softly; returns null when no
	// row exists.
	private LicenseType loadLicenseType(String id) throws TeamRepositoryException
	{
		// Do a simple cache thing to reduce the DB activity.
		LicenseTypeHandle handle = null;
		synchronized (licenseTypeHandleCache)
		{
			SoftReference<LicenseTypeHandle> reference = licenseTypeHandleCache.get(id);
			if (reference != null)
			{
				handle = reference.get();
				// The soft reference was cleared by the garbage collector, so the dead entry is
				// dropped.
				if (handle == null)
				{
					licenseTypeHandleCache.remove(id);
				}
			}
		}

		if (handle == null)
		{
			handle = queryForLicenseTypeHandle(id);
			if (handle != null)
			{
				synchronized (licenseTypeHandleCache)
				{
					// Another thread may have cached a handle meanwhile; the existing one is kept.
					if (!licenseTypeHandleCache.containsKey(id))
					{
						licenseTypeHandleCache.put(id, new SoftReference<LicenseTypeHandle>(handle));
					}
				}
			}
		}
		
		if (handle == null)
		{
			return null;
		}
		try
		{
			return (LicenseType)getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		}
		catch (ItemNotFoundException e)
		{
			// The cached handle is stale, so drop it and query again.
			synchronized (licenseTypeHandleCache)
			{
				// A cached handle whose item is gone is evicted and the lookup repeated, which
				// then queries the database.
				licenseTypeHandleCache.remove(id);
			}
			return loadLicenseType(id);
		}
	}
	
	// Callback receiving each CAL type with its used count, computed total and LicenseType row
	// (possibly null).
	interface AssignmentUsedCountHandler
	{
		void handleAssignmentUsedCount(IClientAccessLicenseType type, int used, int total, LicenseType dbType);
	}
	
	// Visits every CAL type of the state with its used and total counts; each type costs a row
	// lookup.
	private void foreachAssignmentUsedCount(LicenseState licenseState, final AssignmentUsedCountHandler handler) throws TeamRepositoryException
	{
		Map<String, IClientAccessLicenseType> calTypes = licenseState.getCALTypes();
		for (IClientAccessLicenseType type : calTypes.values())
		{
			LicenseType licenseType = loadLicenseType(type.getId());
			// A type with no LicenseType row yet counts as 0 used.
			int used = licenseType == null ? 0 : licenseType.getUsed();
			int total = getTotalAssignableCALs(licenseState, type, licenseType);
			handler.handleAssignmentUsedCount(type, used, total, licenseType);
		}
	}
	
	public  IClientAccessLicenseType getLocalFloatingLicenseType(String licenseTypeId) throws TeamRepositoryException
    {
	    // Passes false so this does not wait for remote floating licenses to load.
	    LicenseState state = getLicenseState(false); 
        return state.getCALType(licenseTypeId);
    }
	   
	public int getTotalUserCountForLocalFloatingLicense(IClientAccessLicenseType licenseType) throws TeamRepositoryException
	{
		return getTotalUserCount(getLicenseState(false), licenseType);
	}

	// Total assignable seats for a type, from the database purchases plus the key's free seats.
	private int getTotalUserCount(LicenseState ls, IClientAccessLicenseType licenseType) throws TeamRepositoryException
	{
		List<LicensePurchase> purchases = findPurchases(licenseType);
		return getTotalAssignableCALs(ls, licenseType, purchases);
	}
	
	public int getTotalUserCount(String licenseId) throws TeamRepositoryException
	{
		LicenseState ls = getLicenseState();
		// Local floating types are accepted; an unknown id throws UnknownLicenseId.
		IClientAccessLicenseType type = getCALType(ls, licenseId, true);
		return getTotalUserCount(ls, type);
	}
	
	private IContributorLicenseType[] getLicenseTypes(LicenseState ls, boolean floating) throws TeamRepositoryException
	{
	    return getLicenseTypes(ls, floating, false, false);
	}
	
	// Builds the license type DTOs for the state and, unless told to skip, fills in used counts,
	// totals, disabled reasons and server-limit flags from the database.
	private IContributorLicenseType[] getLicenseTypes(final LicenseState ls, final boolean floating, boolean skipUsedCountUpdates, boolean includeDefaults)
			throws TeamRepositoryException
	{
		final Map<String, ContributorLicenseTypeDTO> idToType = ls.getContributorTypeDTOs(floating, includeDefaults);
		// Skipping avoids one database lookup per CAL type.
		if(skipUsedCountUpdates)
		{
		    return idToType.values().toArray(new IContributorLicenseType[idToType.size()]);
		}
		
		foreachAssignmentUsedCount(ls, new AssignmentUsedCountHandler()
		{
			public void handleAssignmentUsedCount(IClientAccessLicenseType type, int used, int total, LicenseType dbType)
			{
				// The state lists CAL types outside this DTO selection, for example floating ones
				// when floating is false; those are skipped.
				ContributorLicenseTypeDTO typeDTO = idToType.get(type.getId());
				if (typeDTO == null)
				{
					return;
				}
				
				updateKeyTotals(ls, type, dbType, typeDTO);
				
				// Used count comes from the LicenseType row, 0 when there is none.
				typeDTO.setUsed(used);
				
				// for token based licenses, total is not set
				if (type.getTokenCost() == 0)
				{
					// Set the total for the CAL here.
					typeDTO.setTotal(total);
				}
				
				// An existing disabled reason is kept; the too-many reason is added only when none
				// is set.
				if (areTooManyUsed(used, total) && typeDTO.getDisabledReason() == null)
				{
					typeDTO.setDisabledReason(LicenseState.getTooManyAssignmentsReason(type));
				}
				
				// Remote floating types are marked as not counted in the server limit.
				if (!type.isLocal() && type.isFloating())
				{
					typeDTO.setCountedInServerLimit(false);
				}
			}

			// Sets each non-token key's total from its own purchase record alone.
			private void updateKeyTotals(LicenseState ls, IClientAccessLicenseType type, LicenseType dbType, ContributorLicenseTypeDTO typeDTO)
			{
				Collection<IContributorLicenseKey> keys = type.getKeys();
				for (IContributorLicenseKey key : keys)
				{
					// for token based keys, total is not returned
					if (key.getTokenCost() == 0)
					{
						List<LicensePurchase> purchases = getPurchasesForKey(dbType, key);
						int keyTotal = getTotalAssignableCALs(ls, key, purchases);
						ContributorLicenseTypeDTO keyDTO = typeDTO.findKey(key.getId());
						keyDTO.setTotal(keyTotal);
					}
				}
			}

			// Returns the key's single purchase as a list, or an empty list when there is no row
			// or no matching purchase.
			private List<LicensePurchase> getPurchasesForKey(LicenseType dbType, IContributorLicenseKey key)
			{
				List<LicensePurchase> purchases = Collections.<LicensePurchase>emptyList();
				if (dbType != null)
				{
					LicensePurchase purchase = findPurchases(key, dbType);
					if (purchase != null)
					{
						purchases = Collections.singletonList(purchase);
					}
				}
				return purchases;
			}
		});
		Collection<ContributorLicenseTypeDTO> values = idToType.values();
		return values.toArray(new IContributorLicenseType[values.size()]);
	}
	
	private String checkLicenseId(String licenseId)
	{
		return checkNotNullOrBlank(licenseId, "licenseId"); //$NON-NLS-1$
	}
	
	private void checkContributorHandle(IContributorHandle contrib)
	{
		if (contrib == null)
		{
			throw new IllegalArgumentException("The contributor handle cannot be null"); //$NON-NLS-1$
		}
	}
	
	// Returns the contributor's assignment to the given type, or null; at most one is read.
	private IItemHandle findAssignment(IContributorHandle contributor, LicenseTypeHandle licenseTypeHandle) throws TeamRepositoryException
	{
		LicenseAssignmentQueryModel root = LicenseAssignmentQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(root);
		IItemHandleInputArg contribArg = query.newItemHandleArg();
		IItemHandleInputArg licenseArg = query.newItemHandleArg();
		query.filter(root.contributor()._eq(contribArg)._and(root.license()._eq(licenseArg)));
		query.setResultLimit(1);
		IItemQueryResult results = getQueryService().queryItems(query, contributor, licenseTypeHandle);
		try
		{
			if (results.hasNext())
			{
				IItemHandle itemHandle = results.nextHandle();
				return itemHandle;
			}
			return null;
		}
		finally
		{
			results.close();
		}
	}

	// Computes how many seats a policy offers: evaluation policies get the plain maximum, others
	// get free seats plus purchases capped at the maximum; -1 throughout means unlimited.
	private int getTotalAssignableCALs(LicenseState state, IContributorLicensePolicy policy, List<LicensePurchase> purchases)
	{
		int maxCALs = state.getMaxLicenseCount(policy);
		int total;
		// For an evaluation any number of assignments is allowed, so the maximum, often -1, is
		// used directly.
		if (state.isEvaluation(policy))
		{
			// Any license assignment is ok and there can be an infinite number of assignments
			// as long as the evaluation has not been exceeded.  A maxCALs of -1 is a convenient
			// way to represent this condition.
			total = maxCALs;
		}
		else
		{
			// Free seats bounded by the maximum, or -1 when unlimited.
			total = LicenseState.getCALCount(policy.getFreeUsers(), maxCALs);
			// Purchases are added only to a finite count; an unlimited count stays -1.
			if (total >= 0)
			{
				for (LicensePurchase purchase : purchases)
				{
					total += purchase.getPurchased();
				}
			}
			// For example free 5 plus purchases 10 and 20 give 35, capped to a maximum of 30.
			if (maxCALs != -1 && total > maxCALs)
			{
				total = maxCALs;
			}
		}
		return total;
	}

	private int getTotalAssignableCALs(LicenseState state, IClientAccessLicenseType calType, LicenseType licenseType)
	{
		List<LicensePurchase> purchases;
		if (licenseType == null)
		{
			purchases = Collections.emptyList();
		}
		else
		{
			purchases = findPurchases(calType, licenseType);
		}
		return getTotalAssignableCALs(state, calType, purchases);
	}
	
	// True only when the total is finite and exceeded: used 11 of 10 is true, 10 of 10 is false,
	// any count of -1 total is false.
	private boolean areTooManyUsed(int used, int total)
	{
		if (total != -1 && used > total)
		{
			return true;
		}
		return false;
	}
	
	// Looks up a CAL type and throws UnknownLicenseId when it is missing, or when it is a local
	// floating type and those are not wanted.
	private IClientAccessLicenseType getCALType(LicenseState licenseState, String licenseId, boolean includeLocalFloating)
	{
		IClientAccessLicenseType type = licenseState.getCALType(licenseId);
		if (type != null && !includeLocalFloating && type.isFloating() && type.isLocal())
		{
			type = null;
		}
		if (type == null)
		{
			throw new UnknownLicenseId(NLS.bind("The licenseId ''{0}'' does not correspond to a known license type", licenseId)); //$NON-NLS-1$
		}
		return type;
	}
	
    // True if the current state knows a CAL type with this id, including floating ones.
    public boolean isValidLicense(String licenseId) throws TeamRepositoryException
    {
        if (licenseId == null)
        {
            throw new IllegalArgumentException("License id must not be null"); //$NON-NLS-1$
        }
        LicenseState licenseState = getLicenseState();
        IClientAccessLicenseType type = licenseState.getCALType(licenseId);
        return type != null;
    }
	
	// Assigns with an admin check; an unknown id triggers one policy refresh and retry, so a key
	// added moments ago is found.
	public ILicenseAssignmentResult assignLicenseWithResult(IContributorHandle contributor, String licenseId) throws TeamRepositoryException
	{
		contributor = convertToPrimaryHandle(contributor);
        try
        {
            return assignLicense(contributor, licenseId, true, false);
        }
        catch (UnknownLicenseId e)
        {
            updatePolicy();
            return assignLicense(contributor, licenseId, true, false);
        }
	}

	// Used by auto-assignment: no admin check and a new transaction, independent of the caller's.
	private ILicenseAssignmentResult internalAssignLicense(IContributorHandle contributor, String licenseId) throws TeamRepositoryException
	{
		return assignLicense(contributor, licenseId, false, true);
	}
	
	public void assignLicense(IContributorHandle contributor, String licenseId) throws TeamRepositoryException
	{
		assignLicenseWithResult(contributor, licenseId);
	}

	// Uses the current state as snapshot for the assignment.
	private ILicenseAssignmentResult assignLicense(IContributorHandle contributor, String licenseId, boolean checkPermissions, boolean newTransaction) throws TeamRepositoryException
	{
	    return assignLicense(contributor, licenseId, checkPermissions, newTransaction, getLicenseState());
	}
	
	// Creates a LicenseAssignment and increments the type's used count within a transaction,
	// rejecting the assignment if it would exceed the type's total or the server's user maximum;
	// an existing assignment is left alone.
	private ILicenseAssignmentResult assignLicense(final IContributorHandle contributor, final String licenseId, final boolean checkPermissions, boolean newTransaction, final LicenseState licenseState) throws TeamRepositoryException
	{
		final String checkedLicenseId = checkLicenseId(licenseId);
		checkContributorHandle(contributor);
		if (checkPermissions)
		{
			// The audit records the license id and the target contributor's user id, which
			// requires fetching the contributor.
			assertJazzAdmins(AUDIT_ASSIGN_LICENSE, checkedLicenseId, fetchContributorComplete(contributor).getUserId());
		}
		// Makes sure the LicenseType row exists before its handle is queried below.
		ensureLicenseCounts(newTransaction, licenseState);
		// Local floating types cannot be assigned and throw here.
		final IClientAccessLicenseType calType = this.getCALType(licenseState, checkedLicenseId, false);
		// Captured up front for the server-limit check inside the transaction.
		final String[] countedCALs = getCALsCountedInServerLimit(licenseState);
		
		if (calType == null)
		{
		    // This is mainly here as a safety, if a license policy was removed and now there is an 
		    // attempt to assign that license just by id.
		    throw new UnknownLicenseId(NLS.bind("There is no CAL policy that has the ''{0}'' id", checkedLicenseId)); //$NON-NLS-1$
		}
		
		// this is a safety check
		final LicenseTypeHandle licenseTypeHandle = getLicenseTypeHandle(checkedLicenseId);
		if (licenseTypeHandle == null)
		{
			throw new UnknownLicenseId(NLS.bind("The licenseId ''{0}'' is not known", checkedLicenseId)); //$NON-NLS-1$
		}
		
		LicenseAssignmentResultDTO result = RepositoryFactory.eINSTANCE.createLicenseAssignmentResultDTO();
		// A warning is attached when the contributor already holds an overlapping license of the
		// same floating kind; the assignment still proceeds.
		String subsetAssignMessage = testAssigningASubsetOrSupersetCAL(contributor, checkedLicenseId, licenseState);
		if (subsetAssignMessage != null)
		{
			result.setMessage(subsetAssignMessage);
			// Status 2 marks a result that carries such a warning.
			result.setStatus(2);
		}
		
		ITransactionRunnable<Object> assignmentBlock = new ITransactionRunnable<Object>()
		{
			@SuppressWarnings("synthetic-access")
			public Object run() throws TeamRepositoryException
			{
				IItemHandle assignment = findAssignment(contributor, licenseTypeHandle);
				// An existing assignment means nothing to do and the counter is not touched.
				if (assignment == null)
				{
					IRepositoryItemService repoItemService = getRepositoryItemService();
					LicenseType licenseType = (LicenseType)repoItemService.fetchItem(licenseTypeHandle, IRepositoryItemService.COMPLETE);
					licenseType = (LicenseType)licenseType.getWorkingCopy();
					// Incremented first so the limit check below sees the count including this
					// assignment.
					licenseType.setUsed(licenseType.getUsed() + 1);

					// now reset the total to make sure that it agrees with what is in the purchased
					// and evaluation part of the key.
					int total = getTotalAssignableCALs(licenseState, calType, licenseType);
					// The total is recomputed from current purchases, so a seat lost since the
					// state was cached is noticed here.
					if (areTooManyUsed(licenseType.getUsed(), total))
					{
						throw new TeamRepositoryException(NLS.bind(
								Messages.getClientString("_NoId.LicenseService.NoMoreLicensesAvailable"), new String[] { calType.getName() })); //$NON-NLS-1$
					}
					
					repoItemService.saveItem(licenseType);
					LicenseAssignment newAssignment = (LicenseAssignment)LicenseAssignment.ITEM_TYPE.createItem();
					newAssignment.setContributor(contributor);
					newAssignment.setLicense(licenseType);
					newAssignment.setContextId(IContext.PUBLIC);
					
					repoItemService.saveItem(newAssignment);
					
					// check for expected server CAL limit
					int usedContributors = getUsedContributors(countedCALs);
					// The distinct-contributor count is taken after the new assignment is saved,
					// so it includes this contributor.
					int maxContributors = licenseState.getMaxServerContributors();
					if (maxContributors != -1 && (usedContributors > maxContributors))
					{
						throw new TeamRepositoryException(NLS.bind(Messages.getClientString("LicenseService.AssignmentExceedsMaximum"), maxContributors)); //$NON-NLS-1$
					}
					
					// The cache is updated inside the same transaction so it follows the saved
					// assignment.
					licenseAssignments.addAssignment(contributor, licenseType.getId());
				}
				return null;
			}
		}; 
		// An interrupted thread skips the write but still returns the result.
		if (!Thread.currentThread().isInterrupted())
		{
			try
			{
				if (newTransaction)
				{
					IInternalPrimitiveTransactionService txnSvc = getService(IInternalPrimitiveTransactionService.class);
					txnSvc.runInNewTransaction(false, assignmentBlock);
				}
				else
				{
					// Joins the caller's transaction.
					getTransactionService().runInTransaction(false, assignmentBlock);
				}
			}
			catch (StaleDataException e)
			{
				// ignored
			}
		}
		// StaleDataException from a concurrent change is swallowed, so the result is returned even
		// if the write did not happen.
		return result;
	}
	
    // Compares the license to be assigned with those the contributor already has.
    private String testAssigningASubsetOrSupersetCAL(IContributorHandle contributor, String licenseId, LicenseState licenseState) throws TeamRepositoryException
    {
    	IClientAccessLicenseType desiredAsssignType = licenseState.getCALType(licenseId);
    	Set<String> assignedLicenses = getAssignedLicensesSet(contributor);
    	return testAssigningASubsetOrSupersetCAL(licenseState, desiredAsssignType, assignedLicenses);
    }

	// Returns a warning naming the first already-assigned license whose rules are a subset,
	// superset or equal of the desired one; returns null otherwise.
	private String testAssigningASubsetOrSupersetCAL(LicenseState licenseState, IClientAccessLicenseType desiredAssignType, Set<String> assignedLicenses) throws TeamRepositoryException
	{
		for (String assignedLicense : assignedLicenses)
		{
			IClientAccessLicenseType alreadyAssignedType = licenseState.getCALType(assignedLicense);
			// Only licenses of the same floating kind are compared; unknown ids are ignored.
			if (alreadyAssignedType != null && (desiredAssignType.isFloating() == alreadyAssignedType.isFloating()))
			{
				RulesComparison comparison = licenseState.compareRules(desiredAssignType, alreadyAssignedType);

				final String DASH = " - "; //$NON-NLS-1$
				final String desiredAssignTypeName = desiredAssignType.getProductName() + DASH + desiredAssignType.getName(); 
				final String alreadyAssignedTypeName = alreadyAssignedType.getProductName() + DASH + alreadyAssignedType.getName(); 
				// The desired license's rules fall within the existing one's; the same message is
				// used for superset with the names swapped.
				if (comparison == RulesComparison.SUBSET)
				{
					return NLS.bind(Messages.getClientString("LicenseService.AssignSubsetCAL.warning"), desiredAssignTypeName, alreadyAssignedTypeName); //$NON-NLS-1$
				}
				else if (comparison == RulesComparison.SUPERSET)
				{
					return NLS.bind(Messages.getClientString("LicenseService.AssignSubsetCAL.warning"), alreadyAssignedTypeName, desiredAssignTypeName); //$NON-NLS-1$
				}
				else if (comparison == RulesComparison.EQUAL)
				{
					return NLS.bind(Messages.getClientString("LicenseService.AssignEqualCAL.warning"), alreadyAssignedTypeName, desiredAssignTypeName); //$NON-NLS-1$
				}
			}
		}
		return null;
	}

	// Used by auto-assignment to drop licenses without an admin check.
	private void internalUnassignLicense(IContributorHandle contributor, String licenseId) throws TeamRepositoryException
	{
		unassignLicense(contributor, licenseId, false);
	}
	
	// Removes the assignment with an admin check; an unknown id triggers one policy refresh and
	// retry.
	public void unassignLicense(IContributorHandle contributor, String licenseId) throws TeamRepositoryException
	{
		contributor = convertToPrimaryHandle(contributor);
		try
		{
			unassignLicense(contributor, licenseId, true);
		}
		catch (UnknownLicenseId e)
		{
			updatePolicy();
			unassignLicense(contributor, licenseId, true);
		}
	}

	private void unassignLicense(IContributorHandle contributor, String licenseId, boolean checkPermissions) throws TeamRepositoryException
	{
	    unassignLicense(contributor, licenseId, checkPermissions, getLicenseState());
	}
	
	// Returns any floating lease, deletes the assignment, decrements the counter and updates the
	// cache, then recomputes the too-many-assigned flags.
	private void unassignLicense(final IContributorHandle contributor, final String licenseId, boolean checkPermissions, final LicenseState licenseState) throws TeamRepositoryException
	{
		final String checkedLicenseId = checkLicenseId(licenseId);
		checkContributorHandle(contributor);
		if (checkPermissions)
		{
			assertJazzAdmins(AUDIT_UNASSIGN_LICENSE, licenseId, fetchContributorComplete(contributor).getUserId());
		}
		
		// Runs in the caller's transaction to make sure the row exists.
		ensureLicenseCounts(false, licenseState);

		final LicenseTypeHandle licenseTypeHandle = getLicenseTypeHandle(checkedLicenseId);
		if (licenseTypeHandle == null)
		{
			throw new UnknownLicenseId(NLS.bind("The licenseId ''{0}'' is not known", checkedLicenseId)); //$NON-NLS-1$
		}
		
		IClientAccessLicenseType policy = licenseState.getCALType(licenseId);
		Lock readLock = floatingLicenseClientLock.readLock();
		readLock.lock();
		try
		{
			// A floating type's lease is returned to the floating server before the database is
			// touched.
			if (policy != null && policy.isFloating() && floatingLicenseClient != null)
			{
				floatingLicenseClient.returnLicense(contributor, policy);
			}
		}
		finally
		{
			readLock.unlock();
		}

		ITransactionRunnable<Object> updateDBBlock = new ITransactionRunnable<Object>()
		{
			@SuppressWarnings("synthetic-access")
			public Object run() throws TeamRepositoryException
			{
				LicenseAssignmentHandle assignment = (LicenseAssignmentHandle)findAssignment(contributor, licenseTypeHandle);
				if (assignment != null)
				{
					// Deletes the item and decrements the type's used counter.
					deleteAssignment(assignment);
					licenseAssignments.removeAssignment(contributor, checkedLicenseId);
				}
				return null;
			}
		};
		if (!Thread.currentThread().isInterrupted())
		{
			try
			{
				// A StaleDataException skips the write but still falls through to the flag
				// refresh.
				getTransactionService().runInTransaction(false, updateDBBlock);
			}
			catch (StaleDataException e)
			{
				// fall through to update the policy
			}
		}
		
		// Freeing a seat may clear a too-many-assigned flag, so the shared state is refreshed.
		updateTooManyAssignmentSet();
	}
	
	// Removes all of a contributor's assignments in one transaction with an admin audit.
	public void unassignAllLicenses(IContributorHandle contributor) throws TeamRepositoryException
	{
		checkContributorHandle(contributor);
		
		// Assignments are stored under the primary identity, so the query and cache updates use
		// it.
		final IContributorHandle primaryContributor = convertToPrimaryHandle(contributor);
		assertJazzAdmins(AUDIT_UNASSIGN_ALL_LICENSES, fetchContributorComplete(contributor).getUserId());
		
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Object>()
		{
			@SuppressWarnings("synthetic-access")
			public Object run() throws TeamRepositoryException
			{
				IServerQueryService queryService = getQueryService();
				LicenseAssignmentQueryModel root = LicenseAssignmentQueryModel.ROOT;
				IDataQuery query = IDataQuery.FACTORY.newInstance(root);
				IItemHandleInputArg contribArg = query.newItemHandleArg();
				query.filter(root.contributor()._eq(contribArg));
				// Each row gives the assignment id to delete and the license id to remove from the
				// cache.
				query.select(root.itemId(), root.license().id());
				
				IDataQueryResult results = queryService.queryData(query, primaryContributor);
				try
				{
					while (results.hasNext())
					{
						IDataRow dataRow = results.nextDataRow();
						// A handle is built from the selected UUID, avoiding a fetch per row.
						LicenseAssignmentHandle assignmentHandle = (LicenseAssignmentHandle)LicenseAssignment.ITEM_TYPE.createItemHandle(dataRow.getUUID(0), null);
						deleteAssignment(assignmentHandle);
						
						String licenseId = dataRow.getString(1);
						licenseAssignments.removeAssignment(primaryContributor, licenseId);
					}
					return null;
				}
				finally
				{
					results.close();
				}
			}
		});
	}
	
	// Deletes an assignment and decrements its type's used counter in the current transaction; an
	// already-deleted assignment is ignored.
	private void deleteAssignment(LicenseAssignmentHandle assignmentHandle) throws TeamRepositoryException
	{
		IRepositoryItemService repoItemService = getRepositoryItemService();
		LicenseAssignment assignment;
		try
		{
			assignment = (LicenseAssignment)repoItemService.fetchItem(assignmentHandle, IRepositoryItemService.COMPLETE);
		}
		catch (ItemNotFoundException exp)
		{
			// Do nothing
			return;
		}
		
		// The assignment is read before deletion so its license reference can still be followed.
		repoItemService.deleteItemInTxn(assignment);
		LicenseType licenseType = (LicenseType)repoItemService.fetchItem(assignment.getLicense(), IRepositoryItemService.COMPLETE);
		licenseType = (LicenseType)licenseType.getWorkingCopy();
		int used = licenseType.getUsed();
		// One fewer seat in use for the type.
		licenseType.setUsed(used - 1);
		repoItemService.saveItemInTxn(licenseType);
	}
	
	// Returns the cached license ids assigned to the contributor's primary identity.
	public String[] getAssignedLicenses(IContributorHandle contributor) throws TeamRepositoryException
	{
		contributor = convertToPrimaryHandle(contributor);
		Set<String> assignments = getAssignedLicensesSet(contributor);
		return assignments.toArray(new String[assignments.size()]);
	}

	/**
	 * Gets the primary identity of the ContributorHandle contributor,
	 * translating any exception to an IllegalArgumentException.
	 */
	private IContributorHandle convertToPrimaryHandleHideException(IContributorHandle contributor)
	{
		// Used by the assertion entry points, which may throw only LicenseNotGrantedException or
		// unchecked exceptions.
		try
		{
			return convertToPrimaryHandle(contributor);
		}
		catch (Exception e)
		{
			LOG.debug("Exception looking up contributor", e); //$NON-NLS-1$
			throw new IllegalArgumentException(NLS.bind(
				"The primary ContributorHandle for the ContributorHandle with the \"{0}\" item ID could not be looked up.", contributor.getItemId()), e); //$NON-NLS-1$
		}
	}
	
	// Maps any contributor identity to the contributor's primary handle, with a weakly held cache
	// in front of the query.
	private IContributorHandle convertToPrimaryHandle(IContributorHandle contributor) throws TeamRepositoryException
	{
		if (contributor == null)
		{
			throw new IllegalArgumentException("The contributor argument cannot be null"); //$NON-NLS-1$
		}
		
		IContributorHandle primary;
		// Reads the cache under its own monitor since WeakHashMap is not thread-safe.
		synchronized (identityToPrimary)
		{
			WeakReference<IContributorHandle> ref = identityToPrimary.get(contributor.getItemId());
			if (ref != null)
			{
				primary = ref.get();
			}
			else
			{
				primary = null;
			}
		}
		
		// Missing entry or a weak reference already cleared both lead to a fresh query.
		if (primary == null)
		{
			// The query runs outside the lock, so two threads may both query; the later put wins.
			primary = queryPrimaryIdentity(contributor);
			synchronized (identityToPrimary)
			{
				WeakReference<IContributorHandle> ref = new WeakReference<IContributorHandle>(primary);
				identityToPrimary.put(contributor.getItemId(), ref);
			}
		}
		return primary;
	}

	// Finds the ContributorRecord containing the identity and returns a handle built from that
	// record's first identity, which is taken as the primary one.
	private IContributorHandle queryPrimaryIdentity(IContributorHandle contributor) throws TeamRepositoryException
	{
		ContributorRecordQueryModel root = ContributorRecordQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(root);
		IUUIDInputArg uuidArg = query.newUUIDArg();
		query.filter(root.identities().id()._eq(uuidArg));
		IServerQueryService queryService = getQueryService();
		IItemQueryResult results = queryService.queryItems(query, contributor.getItemId());
		try
		{
			// An identity belonging to no record is an invalid argument.
			if (!results.hasNext())
			{
				throw new IllegalArgumentException(NLS.bind(
					"The ContributorHandle with the \"{0}\" item ID doesn't match any existing ContributorRecords.", contributor.getItemId())); //$NON-NLS-1$
			}
			IContributorRecord record = (IContributorRecord)getRepositoryItemService().fetchItem(results.nextHandle(), IRepositoryItemService.COMPLETE);
			IContributorIdentity identity = (IContributorIdentity)record.getIdentities().get(0);
			return (IContributorHandle)Contributor.ITEM_TYPE.createItemHandle(identity.getId(), null);
		}
		finally
		{
			results.close();
		}
	}
	
	// True only for the admin contributor when no HTTP request is attached, meaning work started
	// by the server itself rather than a user.
	private static boolean isBackgroundAdminTask(IContributorHandle contributor)
	{
 		if (Contributor.ADMIN_UUID.equals(contributor.getItemId()))
		{
			// See if we're running as admin, but not being proxied - i.e we're truly an admin background task
			TeamServiceContext serviceContext = TeamServiceContext.getCurrent();
			if (serviceContext.getHttpServletRequest() == null) 
			{
				return true;
			}
		}
		return false;
	}

	// Returns the license ids the contributor holds; a background admin task is treated as holding
	// every non-floating license type.
	private Set<String> getAssignedLicensesSet(IContributorHandle contributor) throws TeamRepositoryException
	{
		checkContributorHandle(contributor);
		if (isBackgroundAdminTask(contributor))
		{
			// Builds the full non-floating type list with used counts, which costs a database
			// lookup per type.
			IContributorLicenseType[] licenseTypes = getLicenseTypes(getLicenseState(), false);
			Set<String> grantedLicenses = new HashSet<String>(licenseTypes.length * 2);
			for (IContributorLicenseType licenseType : licenseTypes)
			{
				grantedLicenses.add(licenseType.getId());
			}
			return grantedLicenses;
		}
		else
		{
			// Regular contributors read from the transactional cache, which returns a fresh copy.
			return licenseAssignments.getAssignments(contributor);
		}
	}
	
	// Loads the contributor's assigned license ids; called by the cache policy on a miss.
	private Set<String> getAssignmentsFromDB(IContributorHandle contributor) throws TeamRepositoryException
	{
		IServerQueryService queryService = getQueryService();
		LicenseAssignmentQueryModel root = LicenseAssignmentQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(root);
		IItemHandleInputArg contribArg = query.newItemHandleArg();
		query.filter(root.contributor()._eq(contribArg));
		query.select(root.license().id());
		IDataQueryResult results = queryService.queryData(query, contributor);
		Set<String> assignments = new HashSet<String>(10);
		try
		{
			while (results.hasNext())
			{
				String id = (String)results.nextDataRow().getString(0);
				assignments.add(id);
			}
			return assignments;
		}
		finally
		{
			results.close();
		}
	}
	
	// Older entry point: calls addLicenses2 without operation checks and copies only the server
	// license and non-floating types into the older DTO.
	public ILicensesInfo addLicenses(String[] localFileNames, boolean submit) throws TeamRepositoryException
	{
		ILicensesInfo2 licenseInfo2 = addLicenses2(localFileNames, submit, null);
		LicensesInfoDTO licenseInfo = RepositoryFactory.eINSTANCE.createLicensesInfoDTO();
		licenseInfo.setServerLicense(licenseInfo2.getServerLicense());
		for (IContributorLicenseType calType : licenseInfo2.getTypes())
		{
			licenseInfo.getTypes().add(calType);
		}
		return licenseInfo;
	}
	
	// Adds license keys from file paths or stored content ids; with submit false it only previews
	// them against an in-memory copy of the state, with submit true it stores them and refreshes
	// the policy.
	public ILicensesInfo2 addLicenses2(final String[] localFileNames, boolean submit, String[] operationIdsToCheck) throws TeamRepositoryException
	{
		LicenseState stateToReturn = null;
		
		final NewPolicyHandler policyHandler;
		// Preview keeps the live state untouched: keys are applied to an in-memory copy, which is
		// also what gets reported.
		if (!submit)
		{
		    LicenseState newState;
            try
            {
                newState = getLicenseState().createInMemoryCopy();
            }
            catch (IOException exp)
            {
                throw new TeamRepositoryException(Messages.getClientString("LicenseService.LicenseStateCopyFailed"), exp); //$NON-NLS-1$
            }
            policyHandler = this.getAddPolicyHandler(newState);
            stateToReturn = newState;
		}
		else
		{
		    // Submitting stores each key through the key service.
		    policyHandler = new PersistingPolicyHandler();
		}
		// All keys are added in one transaction.
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Object>()
		{
			@SuppressWarnings("synthetic-access")
			public Object run() throws TeamRepositoryException
			{
			    for (String localFileName : localFileNames)
                {
			        try
                    {
			            ILicenseContents contents = determineContents(localFileName);
                        LicenseService.addLicense(contents, policyHandler, null);
                    }
                    catch (LicenseContentsAlreadyClaimedException ex)
                    {
                        // Content that already belongs to a license key is skipped, so
                        // re-submitting the same content is harmless.
                        LOG.debug(ex.getMessage());
                        continue;
                    }
                }
				return null;
			}
		});
		LicensesInfo2DTO newInfo = RepositoryFactory.eINSTANCE.createLicensesInfo2DTO();
		final IServerLicenseType serverLicenseType;
		final IContributorLicenseType[] licenseTypes;
		final IContributorLicenseType[] floatingLicenseTypes;
		if (!submit)
		{
			ServerLicenseTypeDTO serverLicenseTypeDTO = stateToReturn.getServerLicenseDTO();
			String[] countedCALs = getCALsCountedInServerLimit(stateToReturn);
			// For a preview the used count comes from current assignments measured against the
			// preview state's counted CALs.
			serverLicenseTypeDTO.setUsedContributors(getUsedContributors(countedCALs));
			serverLicenseType = serverLicenseTypeDTO;
			licenseTypes = getLicenseTypes(stateToReturn, false);
			floatingLicenseTypes = getLicenseTypes(stateToReturn, true);
		}
		else
		{
			// After storing, the policy is refreshed so the reported types include the new keys.
			updatePolicy();
			serverLicenseType = getServerLicenseType();
			licenseTypes = getLicenseTypes();
			floatingLicenseTypes = getFloatingLicenseTypes();
		}
		
		if (operationIdsToCheck != null)
		{
			// Operation checks run against the same state the rest of the answer describes.
			LicenseState licenseState = submit ? getLicenseState() : stateToReturn;
			for (String operationId : operationIdsToCheck)
			{
				LicenseOperationCheckDTO operationCheckDTO = RepositoryFactory.eINSTANCE.createLicenseOperationCheckDTO();
				operationCheckDTO.setOperationId(operationId);
				operationCheckDTO.setAllowed(licenseState.isOperationAllowed(operationId));
				newInfo.getOperationCheckResults().add(operationCheckDTO);
			}
		}

		newInfo.setServerLicense(serverLicenseType);
		for (int i = 0; i < licenseTypes.length; i++)
		{
			newInfo.getTypes().add(licenseTypes[i]);
		}
		for (IContributorLicenseType floatingType : floatingLicenseTypes)
		{
			newInfo.getFloatingLicenseTypes().add(floatingType);
		}
		return newInfo;
	}

	// Treats a name containing a dot as a local file path to read, and anything else as the UUID
	// of already uploaded content.
	ILicenseContents determineContents(String localFileName) throws TeamRepositoryException
    {
	    ILicenseContents contents = null;
        if (localFileName.contains("."))
        {
            try
            {
                // A value like key.jar is read from disk into unsaved contents.
                contents = new UnsavedLicenseContents(getContentService(), getLicenseBytes(localFileName));
            }
            catch (IOException ex)
            {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("LicenseService.FileFailedToBeRead"), localFileName), ex); //$NON-NLS-1$
            }
        }
        else
        {
            UUID contentId = UUID.valueOf(localFileName);
            try
            {
                IContent unclaimedContent = getInternalContentService().fetchContentDescriptor(contentId);
                // Unknown content is reported as not found.
                if (unclaimedContent == null)
                {
                    String msg = NLS.bind(Messages.getClientString("LicenseService.ContentNotFound"), localFileName); //$NON-NLS-1$
                    throw new TeamRepositoryException(msg);
                }
                contents = new StoredContentBasedLicenseContents(getContentService(), unclaimedContent);
            }
            catch (TeamRepositoryException ex)
            {
                IItemHandle handle = getInternalContentService().getContentOwner(contentId);
                // If the content failed to load because a license key already owns it, a distinct
                // exception lets addLicenses2 skip it.
                if (handle instanceof LicenseKeyHandle)
                {
                    throw new LicenseContentsAlreadyClaimedException(contentId, handle);
                }
                throw ex;
            }
        }
	    return contents;
    }

    // Reads a license file fully and always closes the stream.
    private byte[] getLicenseBytes(String localFileName) throws IOException
    {
        InputStream licenseStream = new FileInputStream(localFileName);
        try
        {
            return getLicenseBytes(licenseStream);
        }
        finally
        {
            licenseStream.close();
        }
    }

	// Adds one license from raw bytes after the admin audit and the admin permission check, then
	// refreshes the policy so it takes effect.
	public void addLicense(byte[] licenseFileContents) throws TeamRepositoryException
	{
		assertJazzAdmins(AUDIT_ADD_LICENSE);
		getPermissionService().assertPermission("JazzAdmins"); //$NON-NLS-1$
		// PersistingPolicyHandler saves the key and bumps lastDBModification, which marks the
		// database contributor as changed.
		LicenseService.addLicense(new UnsavedLicenseContents(getContentService(), licenseFileContents), new PersistingPolicyHandler(), LOG);
		updatePolicy();
	}

	public void removeLicense(byte[] licenseFileContents) throws TeamRepositoryException
	{
		assertJazzAdmins(AUDIT_REMOVE_LICENSE);
		ILicenseKeyService keySvc = this.getKeyService();
		// Removes the stored key whose contents match these bytes.
		keySvc.removeLicenseUsingBytes(licenseFileContents);
		// Marks the database contributor as changed so the next refresh rebuilds the state.
		lastDBModification = System.currentTimeMillis();
		updatePolicy();
	}
	
	// Removes a key by id from the database or, for a trial, through the trial manager; keys
	// installed any other way are refused.
	public void removeLicenseById(String id) throws TeamRepositoryException
	{
		assertJazzAdmins(AUDIT_REMOVE_LICENSE_ID, id);
		IContributorLicenseKey key = this.getLicenseState().getCALKey(id);
		// A key with an attached trial license object is treated as a trial.
		AbstractTrialLicense trial = key != null ? key.getLicense() : null;
		boolean isTrial = trial != null;
		
		ILicenseKeyService keySvc = this.getKeyService();
		boolean updateState = false;
		// Stored keys are removed directly.
		if (keySvc.licenseExists(id))
		{
			keySvc.removeLicense(id);
			updateState = true;
		}
		else
		{
			if (!isTrial)
			{
				// A key that is not stored and not a trial came with the installation and cannot
				// be removed here.
				if (isLicenseInstalledByExtension(id))
				{
					throw new TeamRepositoryException(NLS.bind(Messages.getClientString("LicenseService.CalIncludedInServerInstallation"), new String[]{id})); //$NON-NLS-1$
				}
				// Still known to the current state, so it came from some other contributor and is
				// refused the same way.
				if (isValidLicense(id))
				{
					throw new TeamRepositoryException(NLS.bind(Messages.getClientString("LicenseService.CalIncludedInServerInstallation"), new String[]{id})); //$NON-NLS-1$
				}
			}
		}
		if (isTrial)
		{
			try
			{
				// An IOException from the trial manager is ignored, leaving updateState as it was.
				licenseManager.deleteLicense(trial);
				updateState = true;
			}
			catch (IOException e)
			{
				// Nothing to do
			}
		}
		// The state is refreshed only when something was actually removed.
		if (updateState)
		{
			this.lastDBModification = System.currentTimeMillis();
			updatePolicy();
		}
	}
	
	// Reads every extension-declared key and reports whether one has this id; a key that cannot be
	// read is reported to standard error and skipped.
	private boolean isLicenseInstalledByExtension(String licenseId)
	{
		boolean installedFromExtension = false;
		LicenseKeyExtensionRegistry reg = new LicenseKeyExtensionRegistry();
		try
		{
			// The registry is always stopped in finally.
			reg.start();
			for (LicenseKeyElementDescriptor desc : reg.getDescriptors())
			{
				PolicyJarReader<ContributorLicenseKey> reader = PolicyJarReader.getContributorJarReader(false);
				try
				{
					ContributorLicenseKey policy = reader.readPolicy(desc.getKeyURL().openStream());
					if (policy.getId().equals(licenseId))
					{
						installedFromExtension = true;
						break;
					}
				}
				catch (Exception ex)
				{
					System.err.println(" Error processing "+licenseId+": "+ex.getLocalizedMessage());
				}
			}
		}
		finally
		{
			reg.stop();
		}
	
		return installedFromExtension;
	}

	// Maps a purchase id to a floating CAL type id, then looks that id up in the list from
	// getLicenseTypes(), which refreshes the policy first.
	public IContributorLicenseType getContributorLicenseType(String purchaseId) throws TeamRepositoryException
	{
	    String floatingId = getFloatingLicenseId(purchaseId);
        if (floatingId != null)
        {
            for (IContributorLicenseType type : getLicenseTypes())
            {
                if (floatingId.equals(type.getId()))
                {
                    return type;
                }
            }
        }
        return null;
	}
	
	// Returns the first floating assignable type having a key with this purchase id, or null.
	private String getFloatingLicenseId(String id) throws TeamRepositoryException
	{
	    // get all contributor polcies
	    LicenseState state = getLicenseState();
	    for (IClientAccessLicenseType type : state.getAssignableCALTypes().values())
	    {
	        if (type.isFloating())
	        {
	            for (IContributorLicenseKey key : type.getKeys())
	            {
	                if (key.getPurchaseId().equals(id))
	                {
	                    return type.getId();
	                }
	            }
	        }
	    }
        return null;
	}
	
	// Distinct contributors holding any non-floating license counted in the server limit.
	private int getUsedLicenseAssignments() throws TeamRepositoryException 
	{
	    // we need to get only non-float CALs to check for assignments.
	    String[] countedCALs = getCALsCountedInServerLimit(getLicenseState());
	    return getUsedContributors(countedCALs);
	}

	// Reports server license details with used contributors as assigned seats plus active floating
	// users counted by the floating client.
	public IServerLicenseType getServerLicenseType() throws TeamRepositoryException
	{

		int usedFloatingLicenses = 0; 
		ServerLicenseTypeDTO serverLicenseDTO = getLicenseState().getServerLicenseDTO();
		LicenseState state = getLicenseState();
		Collection<IClientAccessLicenseType> contributorPolicies = state.getAssignableCALTypes().values();
		Lock readLock = floatingLicenseClientLock.readLock();
		readLock.lock();
		try
		{
			if (floatingLicenseClient != null)
			{
				// Floating usage is counted by the floating server for the assignable types.
				usedFloatingLicenses = floatingLicenseClient.getActiveContributorCount(contributorPolicies);
			}
		}
		finally
		{
			readLock.unlock();
		}
		
		// get non-floating license assignments
		int usedContributors = getUsedLicenseAssignments();
		// Assigned and floating counts are summed, so a user holding both is counted twice.
		serverLicenseDTO.setUsedContributors(usedContributors + usedFloatingLicenses);
		return serverLicenseDTO;
	}

	// Ids of CAL types counted in the server limit, excluding floating types whose usage comes
	// from the floating server instead.
	private String [] getCALsCountedInServerLimit(LicenseState state)
	{
		List<String> countedCALs = new ArrayList<String>();
		Map<String, IClientAccessLicenseType> CALs = state.getCALTypes();
		for (IClientAccessLicenseType CAL : CALs.values())
		{ 
			if (!CAL.isCountedInServerLimit())  
				continue;
			
			// floating counts are computed
			if (CAL.isFloating()) 
				continue;
			countedCALs.add(CAL.getId());
		}
		return countedCALs.toArray(new String[countedCALs.size()]);
	}
	
	// Finds LicenseType handles for all ids in one query with one string argument per id.
	private IItemHandle[] getLicenseTypeHandles(String[] licenseIds) throws TeamRepositoryException
	{
	    final LicenseTypeQueryModel r = LicenseTypeQueryModel.ROOT;
	    IItemQuery query = IItemQuery.FACTORY.newInstance(r);
	    IString[] inParams = new IString[licenseIds.length];
	    for (int i = 0; i < inParams.length; i++)
        {
	        inParams[i] = query.newStringArg();
        }
	    query.filter(r.id()._in(inParams));
	    IItemQueryResult queryResult = getQueryService().queryItems(query, (Object []) licenseIds);
	    try
	    {
	    	return queryResult.toHandleArray();
	    }
	    finally
	    {
	    	queryResult.close();
	    }

	}
	
	// Counts distinct contributors assigned to any of the given types, so a contributor with two
	// such licenses counts once; for example alice with A and B and bob with A give 2.
	private int getUsedContributors(String[] licenseIds) throws TeamRepositoryException
	{
	    // An empty id list would produce an empty IN filter, so 0 is returned directly.
	    if (licenseIds.length == 0)
	    {
	        return 0;
	    }
	    IItemHandle [] typeHandles = getLicenseTypeHandles(licenseIds);
	    // None of the types has a row yet, so nobody can be assigned.
	    if (typeHandles.length == 0)
	    {
	        return 0;
	    }
	    LicenseAssignmentQueryModel queryRoot = LicenseAssignmentQueryModel.ROOT;
	    IDataQuery query = IDataQuery.FACTORY.newInstance(queryRoot);
	    IItemHandleInputArg [] inParams = new IItemHandleInputArg[typeHandles.length];
	    for (int i = 0; i < inParams.length; i++)
        {
	        inParams[i] = query.newItemHandleArg();
        }
	    query.filter(queryRoot.license()._in(inParams));
	    query.select(query.countDistinct(queryRoot.contributor().itemId()));
	    IDataQueryResult queryResults = getQueryService().queryData(query, (Object[]) typeHandles);
	    
	    try
	    {
	    	// A count query yields exactly one row.
	    	return queryResults.nextDataRow().getInt(0);
	    }
	    finally
	    {
	    	queryResults.close();
	    }
	}
	
	// Returns handles of contributors assigned to the license type, sorted by name with locale
	// ordering; empty when the type has no row.
	public IContributorHandle[] getLicensedContributors(String licenseId) throws TeamRepositoryException
	{
		LicenseTypeHandle licenseTypeHandle = getLicenseTypeHandle(licenseId);
		if (licenseTypeHandle == null)
		{
			return new IContributorHandle[0];
		}
		
		LicenseAssignmentQueryModel root = LicenseAssignmentQueryModel.ROOT;
		// The query is rooted at the assignment's contributor, so its handles are contributor
		// handles.
		IItemQuery query = IItemQuery.FACTORY.newInstance(root.contributor());
		IItemHandleInputArg licenseArg = query.newItemHandleArg();
		query.filter(root.license()._eq(licenseArg));
		query.orderByAscUsingLocale(root.contributor().name());
		IServerQueryService queryService = getQueryService();
		IItemQueryResult results = queryService.queryItems(query, licenseTypeHandle);
		try
		{
			IItemHandle[] handles = results.toHandleArray();
			IContributorHandle[] returnValue = new IContributorHandle[handles.length];
			System.arraycopy(handles, 0, returnValue, 0, handles.length);
			return returnValue;
		}
		finally
		{
			results.close();
		}
	}
	
	// Floating types installed on this server, read without waiting for remote licenses.
	public IClientAccessLicenseType[] getLocalFloatingLicenseTypes() throws TeamRepositoryException
	{
		LicenseState state = getLicenseState(false);
		Map<String, IClientAccessLicenseType> calTypes = state.getCALTypes();
		List<IClientAccessLicenseType> floatingTypes = new ArrayList<IClientAccessLicenseType>(calTypes.size());
		for (IClientAccessLicenseType type : calTypes.values())
		{
			if (type.isLocal() && type.isFloating())
			{
				floatingTypes.add(type);
			}
		}
		return floatingTypes.toArray(new IClientAccessLicenseType[floatingTypes.size()]);
	}
	
	// DTOs of floating types with used counts, read without waiting for remote licenses.
	public IContributorLicenseType[] getFloatingLicenseTypes() throws TeamRepositoryException
	{
		return getLicenseTypes(getLicenseState(false), true);
	}
	
	// Reports active floating leases plus total usage as assigned seats plus leases marked as
	// counted; for example 7 assigned and 3 counted of 5 leases give 10.
	public UsedLicenseInfoDTO getUsedLicenseInfo() throws TeamRepositoryException
	{
		UsedLicenseInfoDTO info = RepositoryFactory.eINSTANCE.createUsedLicenseInfoDTO();
		
		LicenseState state = getLicenseState();
		Collection<IClientAccessLicenseType> contributorPolicies = state.getAssignableCALTypes().values();
		List<LicenseLeaseDTO> leases;
		Lock readLock = floatingLicenseClientLock.readLock();
		readLock.lock();
		try
		{
			if (floatingLicenseClient != null)
			{
				leases = floatingLicenseClient.getActiveLeases(contributorPolicies);
			}
			else
			{
				leases = new ArrayList<LicenseLeaseDTO>();
			}
		}
		finally
		{
			readLock.unlock();
		}
		int countedLeases = 0;
		for (LicenseLeaseDTO lease : leases)
		{
			// Only counted leases add to the total.
			if (lease.isCounted())
			{
				++countedLeases;
			}
		}
        int assignedCount = getUsedLicenseAssignments();
		info.setTotalUsedCount(assignedCount + countedLeases);
		info.getActiveLeases().addAll(leases);
		info.setCountedActiveLeases(countedLeases);
		
		return info;
	}

	// A server policy whose id starts with the test prefix counts as a development license.
	public boolean isServerDevelopmentLicense() throws TeamRepositoryException 
	{
	    LicenseState ls = getLicenseState(false);
	    String serverLicenseId = ls.getServerPolicy().getId();
	    return serverLicenseId.startsWith("com.ibm.team.repository.test");
	}
	
	// Terminates a floating lease after the admin audit and permission checks; outside development
	// licenses at most one termination per hour is allowed across the cluster.
	public void terminateLease(String leaseId) throws TeamRepositoryException
	{
		assertJazzAdmins(AUDIT_TERMINATE_LEASE, leaseId);
		getPermissionService().assertPermission("JazzAdmins"); //$NON-NLS-1$
		if (!isServerDevelopmentLicense() )
		{
			// Limit lease terminations to one per hour.
			while (true)
			{
				// Reads the time of the last termination recorded anywhere in the cluster.
				Long lastTerminationLong = lastLeaseTermination.get(KEY_DISTRIBUTED_TERMINATION_DATE);
				Date lastTermination = (lastTerminationLong == null) ? null : new Date(lastTerminationLong);
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.HOUR, -1);
				Date oneHourAgo = cal.getTime();
				// A record older than one hour is removed, freeing this request to proceed.
				if (lastTermination != null && lastTermination.before(oneHourAgo))
				{
					// Another server changed or removed the record first, so the check starts
					// over.
					if (!lastLeaseTermination.remove(KEY_DISTRIBUTED_TERMINATION_DATE, lastTerminationLong))
					{
						// This means that the entry was removed by another thread so try again.
						continue;
					}
					// This means that its ok to terminate the lease below.
					lastTermination = null;
				}
				// For example a termination at 10:15 checked at 10:40 is refused with the next
				// allowed time of 11:15.
				if (lastTermination != null)
				{
					cal = Calendar.getInstance();
					cal.setTime(lastTermination);
					cal.add(Calendar.HOUR, 1);
					Date nextTermination = cal.getTime();
					// The time is formatted in the first locale the client sent.
					Locale clientLocale = (Locale)ClientMessages.getLocales().nextElement();
					DateFormat format = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, clientLocale);
					throw new TeamRepositoryException(
						NLS.bind(Messages.getClientString("LicenseService.NoMoreTerminationsAllowed"), //$NON-NLS-1$
							format.format(nextTermination)));
				}
				// Records the current time against the value read at the top of this pass; if
				// another server changed the entry meanwhile the loop starts over.
				if (lastLeaseTermination.replace(KEY_DISTRIBUTED_TERMINATION_DATE, lastTerminationLong, new Date().getTime()))
				{
					// The termination time was recorded, so the lease can be terminated.
					break;
				}
			}
		}
		Lock readLock = floatingLicenseClientLock.readLock();
		readLock.lock();
		try
		{
			// Terminating leases requires a configured floating client; the one-per-hour record
			// has already been taken by this point.
			if (floatingLicenseClient == null)
			{
				throw new IllegalStateException("Terminating leases only makes sense when leases can be acquired from a license server but this server is not configured to point at a floating license server."); //$NON-NLS-1$
			}
			floatingLicenseClient.terminateLease(leaseId);
		}
		finally
		{
			readLock.unlock();
		}
	}
	
	// Reports whether this server hosts floating licenses, whether it is a floating client, and
	// the client's server address and last connection error.
	public FloatingSetupStatusDTO getFloatingSetupStatus() throws TeamRepositoryException 
	{
		FloatingSetupStatusDTO status = RepositoryFactory.eINSTANCE.createFloatingSetupStatusDTO();
		// Server role means floating keys are installed locally.
		status.setServer(getLicenseState(false).hasLocalFloatingLicenses());
		Lock readLock = floatingLicenseClientLock.readLock();
		readLock.lock();
		try 
		{
			status.setClient(floatingLicenseClient != null);
			if (status.isClient())
			{
				status.setServerURL(floatingLicenseClient.getServerURL());
				// The last failure seen by the client is reported as its message, or cleared when
				// none.
				Exception e = floatingLicenseClient.getLastException();
				if (e != null)
				{
					status.setConnectionError(e.getMessage());
				}
				else
				{
					status.setConnectionError(null);
				}
				
			}
		}
		finally
		{
			readLock.unlock();
		}
		return status;
	}

	// Handler used when keys are submitted: each new key is saved through the key service and
	// marks the database contributor as changed.
	class PersistingPolicyHandler implements NewPolicyHandler
    {
        private void persist(String licenseId, String type, ILicenseContents licenseContents)
            throws TeamRepositoryException
        {
            ILicenseKeyService keySvc = LicenseService.this.getKeyService();
            keySvc.saveLicenseKeyWithContent(licenseId, type, licenseContents);
            // Bumping the timestamp changes the database contributor's state string so the next
            // state load rebuilds.
            lastDBModification = System.currentTimeMillis();
        }

        public void handleNewContributorPolicy(ContributorLicenseKey contribPolicy, ILicenseContents licenseConents)
            throws TeamRepositoryException
        {
            // Contributor keys are stored under their own id with the contributor type tag.
            persist(contribPolicy.getId(), CONTRIBUTOR_KEY_TYPE, licenseConents);
            
            // Contact the notification URL when the policy requests automatic trial activation.
            if (LicensePolicy.TrialActivationBehavior.AUTOMATIC.equals(contribPolicy.getTrialActivationBehavior()))
            {
                contactNotificationURL(contribPolicy);
            }
        }

        public void handleNewServerPolicy(ServerLicensePolicy serverPolicy, ILicenseContents licenseContents) throws TeamRepositoryException
        {
            // The server key is always stored under the fixed SERVER_KEY_ID.
            persist(SERVER_KEY_ID, SERVER_KEY_TYPE, licenseContents);
        }
    }

    // Checks the current contributor and allows auto-assignment if the configuration property also
    // permits it.
    public void assertLicenseAndAssign(String operationId) throws LicenseNotGrantedException
	{
		assertLicense(operationId, true);
	}
	
    // Same as assertLicenseAndAssign for a given contributor, after mapping to the primary
    // identity.
    public void assertLicenseAndAssignForContributor(String operationId, IContributorHandle contributor) throws LicenseNotGrantedException
    {
    	contributor = convertToPrimaryHandleHideException(contributor);
        assertLicenseForContributor(operationId, contributor, true);
    }

    // Returns the contributor whose licenses apply to the request: the original user when
    // impersonating, else the authenticated contributor.
    private IContributorHandle getCurrentContributor()
	{
		final IContributorHandle currentContributor;
		TeamServiceContext context = TeamServiceContext.getCurrent();
        if (context.isImpersonatingUser())
        {
            // During impersonation the original user's licenses are checked, not the impersonated
            // account's.
            final UUID originalContributorUUID = context.getOriginalContributorUUID();
			currentContributor = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(originalContributorUUID, null);
        }
		else
		{
			currentContributor = getAuthenticatedContributor();
		}
		return currentContributor;
	}
	
	private void assertLicense(String operationId, boolean autoAssign) throws LicenseNotGrantedException
	{
		assertLicenseForContributor(operationId, getCurrentContributor(), autoAssign);
	}
	
	// Main check path: admin skip, online migration, revoked operations, then the assigned-license
	// assertion, with optional auto-assignment on failure.
	private void assertLicenseForContributor(String operationId, IContributorHandle contributor, boolean autoAssign) throws LicenseNotGrantedException
	{
	    checkContributorHandle(contributor);
	    operationId = checkOperationId(operationId);
	    
	    // First check if the contributor running the current request is the special
	    // admin and if the skip admin logic is in effect.
	    
	    if (Contributor.ADMIN_UUID.equals(contributor.getItemId()))
        {
            // The override is a per-call setting read only for the admin contributor.
            Boolean skipAdminLicenseChecks = LicenseCheckOverride.getSkipAdminLicenseChecks();
            if (Boolean.TRUE.equals(skipAdminLicenseChecks))
            {
                // The admin is running this currently and there is a request to skip
                // license checks, so skip all license checking immediately.
                return;
            }
        }
	    
		// Migration should not be allowed to interact with the license service.
		if (isAppOnlineMigrationInProgress())
		{
			// The check passes silently while the requesting application is being migrated.
			String msg = Messages.getServerString("LicenseService.MigrationSuppressLicenseCheck");  //$NON-NLS-1$
			LOG.debug(NLS.bind(msg, operationId));
			return;
		}
		
		synchronized (revokedOperations)
		{
			// Revocation is checked before any assignment lookup, so revoked operations fail even
			// for admins without the skip.
			if (revokedOperations.contains(operationId))
			{
				String message = NLS.bind(
					Messages.getClientString("LicenseService.OperationRevoked"),  //$NON-NLS-1$
					operationId);
				throw new LicenseNotGrantedException(message);
			}
		}
		
		final Set<String> grantedLicenses;
		try
		{
			// Assignment lookup failure is reported as a denial.
			grantedLicenses = getAssignedLicensesSet(contributor);
		}
		catch (TeamRepositoryException e)
		{
			throw new LicenseNotGrantedException(Messages.getClientString("LicenseService.LicensesNotRetrieved"), e); //$NON-NLS-1$
		}
		
		LicenseNotGrantedException noLicEx = null;
		LicenseState licenseState;
		try
        {
            // A state that cannot be loaded is also reported as a denial.
            licenseState = getLicenseState();
        }
        catch (TeamRepositoryException e)
        {
            String message = NLS.bind(
                Messages.getClientString("LicenseService.AssertionFailed_LicenseStateNotLoaded"),  //$NON-NLS-1$
                operationId);
            throw new LicenseNotGrantedException(message, e);
        }
		try
		{
			internalAssertLicense(licenseState, operationId, contributor, grantedLicenses);
		}
		catch (LicenseNotGrantedException ex)
		{
			noLicEx = ex;
		}
		if (noLicEx != null)
		{
			// Auto-assignment needs both the caller's request and the configuration property.
			boolean canAutoAssign = getBooleanConfigProperty(PROPERTY_ALLOW_AUTO_ASSIGN_LICENSE) && autoAssign;
			// autoAssignAndAssert receives grantedLicenses as reduced by the failed check.
			boolean licenseAssignedAndAsserted = canAutoAssign ? 
					autoAssignAndAssert(licenseState, contributor, grantedLicenses, operationId) : false;
			if (!licenseAssignedAndAsserted)
			{
				throw noLicEx;
			}
		}
	}

    // Token cost of a type, 0 when the type is null.
    public int getTokenCost(IClientAccessLicenseType licenseType) throws TeamRepositoryException
    {
        int tokenCost = 0;
        if (licenseType != null)
        {
            tokenCost = licenseType.getTokenCost();
        }
        return tokenCost;
    }
    
    public int getTokenCost(String policyId) throws TeamRepositoryException
    {
        // An unknown policy id gives a cost of 0.
        IClientAccessLicenseType clp = this.getLicenseState().getCALType(policyId);
        return this.getTokenCost(clp);
    }
    
    protected IContentService getContentService()
	{
		return (IContentService) getService(IContentService.class);
	}

	protected IInternalContentService getInternalContentService()
    {
        return (IInternalContentService) getService(IInternalContentService.class);
    }
	protected IRepositoryItemService getRepositoryItemService()
	{
		IRepositoryItemService repoItemService = getService(IRepositoryItemService.class);
		return repoItemService;
	}
	
	protected IServerQueryService getQueryService()
	{
		return (IServerQueryService) getService(IServerQueryService.class);
	}
	
	protected ILicenseKeyService getKeyService()
	{
		return (ILicenseKeyService) getService(ILicenseKeyService.class);
	}
	
	// Activates a trial key by contacting its notification address and marking it active in the
	// shared state.
	public void activateTrial(String keyId) throws TeamRepositoryException
	{
		LicenseState state = getLicenseState();
		
		// Unknown key ids are rejected before anything changes.
		IContributorLicenseKey key = state.getCALKey(keyId);
		if (key == null)
		{
			throw new IllegalArgumentException(
				NLS.bind("The keyId \"{0}\" does not match any currently installed key.", keyId)); //$NON-NLS-1$
		}
		
		// Contact failures are only logged; activation proceeds anyway.
		contactNotificationURL(key);
		
		while (true)
		{
			CachedLicenseState oldCachedLicenseState = getLocalLicenseState();
			LicenseState oldLicenseState = oldCachedLicenseState.getState();
			LicenseState newState = oldLicenseState.clone();
			// Activation is applied to a clone so the cached state is not changed in place.
			newState.activateTrial(keyId);
			// Activating a trial can change totals, so the flags are recomputed before publishing.
			updateTooManyAssignmentSet(newState);
			CachedLicenseState newCachedLicenseState = new CachedLicenseState(newState.getId(), newState, oldCachedLicenseState.includesFloating);
			// Retries against the newer state when another server published first.
			if (updateLicenseState(oldCachedLicenseState, newCachedLicenseState, "activateTrial() was called") == null) //$NON-NLS-1$
			{
				return;
			}
		}
	}

	// Sends a request to the key's activation notification address, if it has one; failures are
	// logged at debug only.
	private void contactNotificationURL(IContributorLicenseKey key)
	{
		// It's "ok" to request that a trial be enabled when the key is already active.
		// That is the same as contacting the notification URL again.
		
		String notificationURL = key.getActivationNotificationURL();
		if (notificationURL != null)
		{
			try
			{
				contactNotificationURL(notificationURL);
			}
			catch (IOException e)
			{
				String message = NLS.bind(Messages.getServerString("LicenseService.KeyActivationNotificationError"), key.getId(), notificationURL); //$NON-NLS-1$
				LOG.debug(message, e);
			}
		}
	}

	// Issues a GET to the address with a one-second connection timeout, discards the response and
	// always shuts the client down.
	private void contactNotificationURL(String url) throws IOException
	{
		HttpClient httpClient = new DefaultHttpClient();
		try
		{
			HttpGet getRequest = new HttpGet(url);
			// Only the connection phase is bounded to 1000 ms.
			HttpConnectionParams.setConnectionTimeout(getRequest.getParams(), 1000);
			HttpResponse httpResponse = httpClient.execute(getRequest);
			HttpClientUtil.cleanupResponse(httpResponse);
		}
		finally
		{
			// Shutting down the connection manager releases the connection whether or not the
			// request succeeded.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	// Returns every floating lease of a contributor, defaulting to the authenticated user; acting
	// on another user requires the admin audit.
	public void terminateLeases(IContributorHandle handle) throws TeamRepositoryException
	{
		// When no handle is given, the floating leases of the authenticated user are returned.
		
		IContributorHandle currentUser = getAuthenticatedContributor();
		if (handle == null)
		{
			handle = currentUser;
			if (handle == null)
			{
				throw new IllegalStateException("If the handle argument is null, then there must be a currently authenticated user when this method is called."); //$NON-NLS-1$
			}
		}
		else
		{
			// Mapped to the primary identity, since leases are held under it.
			handle = convertToPrimaryHandle(handle);

			// Require an admin user to do the termination below.
			if (!handle.sameItemId(currentUser))
			{
				// Users may return their own leases; anyone else's require admin rights.
				assertJazzAdmins(AUDIT_TERMINATE_LEASES, handle);
			}
		}
		LicenseState state = getLicenseState();
		Map<String, IClientAccessLicenseType> assignableCALTypes = state.getAssignableCALTypes();
		Lock readLock = floatingLicenseClientLock.readLock();
		readLock.lock();
		try
		{
			if (floatingLicenseClient != null)
			{
				// Every assignable type is returned, whether or not a lease is actually held.
				for (IClientAccessLicenseType calType : assignableCALTypes.values())
				{
					floatingLicenseClient.returnLicense(handle, calType);
				}
			}
		}
		finally
		{
			readLock.unlock();
		}
	}
	
	// Verifies that every id names a known license type, refreshing the policy once per unknown
	// id; throws IllegalArgumentException for an id still unknown.
	public void testLicenseAssignments(String [] licenseIds) throws TeamRepositoryException
	{
		if (licenseIds == null)
		{
			throw new IllegalArgumentException("The 'licenseIds' argument must not be null"); //$NON-NLS-1$
		}
		LicenseState state = getLicenseState();
		for (String possibleAssignment : licenseIds)
		{
			IClientAccessLicenseType desiredAsssignType = state.getCALType(possibleAssignment);
			if (desiredAsssignType == null)
			{
			    // Refreshes and re-reads the state so later ids are checked against the refreshed
			    // one too.
			    updatePolicy();
			    state = getLicenseState();
                desiredAsssignType = state.getCALType(possibleAssignment);
                if (desiredAsssignType == null)
                {
                    throw new IllegalArgumentException(NLS.bind("The licenseTypeId, \"{0}\", does not map to a known license type.", possibleAssignment)); //$NON-NLS-1$
                }
			}
		}
	}
	
	// Returns the license text of the first key with this id, or null when it has none or is not
	// found.
	public String getLicenseAgreement(String licenseId) throws TeamRepositoryException
	{
		Map<String, IClientAccessLicenseType> typeMap = getLicenseState().getCALTypes();
		Iterator<IClientAccessLicenseType> typeIter = typeMap.values().iterator();
		while(typeIter.hasNext())
		{
			IClientAccessLicenseType type = typeIter.next();
			Iterator keyIter = type.getKeys().iterator();
			while(keyIter.hasNext())
			{
				IContributorLicenseKey key = (IContributorLicenseKey) keyIter.next();
				if(key.getId().equals(licenseId))
				{
					if(key.hasLicenseText())
					{
						return key.getLicenseText();
					}
					// Leaves only the key loop; other types are still scanned.
					break;
				}
			}
		}
		return null;
	}
	
	// Moves each contributor from the source license to the target one, each in its own
	// transaction call; failures are collected per contributor and the loop continues.
	public ILicenseAdminService.BatchResult reassignLicense(final String sourceLicenseId, final String targetLicenseId, IContributorHandle... contributors) throws TeamRepositoryException
	{
		ILicenseAdminService.BatchResult result = new ILicenseAdminService.BatchResult();
		// One state snapshot is shared by all reassignments in the batch.
		final LicenseState licenseState = getLicenseState();
		for (final IContributorHandle contributor : contributors)
		{
			try 
			{
				getTransactionService().runInTransaction(false, new ITransactionRunnable<TeamRepositoryException>()
				{
					@SuppressWarnings("synthetic-access")
					public TeamRepositoryException run() throws TeamRepositoryException
					{
						// Unassigned first so the assignment finds the seat freed; both steps
						// perform the admin audit.
						unassignLicense(contributor, sourceLicenseId, true, licenseState);
						assignLicense(contributor, targetLicenseId, true, false, licenseState);
						return null;
					}		
				});
			}
			catch (TeamRepositoryException ex)
			{
				// A failed contributor is recorded with the exception message.
				result.failure(contributor, ex.getMessage());
			}
		}
		return result;
	}

	// Pairs a license state with the distributed id it was built for and whether remote floating
	// licenses were merged into it.
	private class CachedLicenseState
	{
		/**
		 * The distributed id this entry answers for; getLocalLicenseState reuses the entry only
		 * when it equals the current distributed value.
		 */
		private final UUID id;
		private final LicenseState state;
		/**
		 * False means remote floating licenses still need to be merged before a full lookup uses
		 * this state.
		 */
		private final boolean includesFloating;

		private CachedLicenseState(UUID id, LicenseState state, boolean includesFloating)
		{
			this.id = id;
			this.state = state;
			this.includesFloating = includesFloating;
		}

		private LicenseState getState()
		{
			return state;
		}

		private boolean includesFloating()
		{
			return includesFloating;
		}

		private UUID getId()
		{
			return id;
		}
		
		/**
		 * Includes the outer service, id, flag and state; compareAndSet on licenseStateRef
		 * compares references, so these methods do not affect those swaps.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
			result = prime * result + (includesFloating ? 1231 : 1237);
			result = prime * result + ((state == null) ? 0 : state.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CachedLicenseState other = (CachedLicenseState) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (id == null)
			{
				if (other.id != null)
					return false;
			}
			else if (!id.equals(other.id))
				return false;
			if (includesFloating != other.includesFloating)
				return false;
			if (state == null)
			{
				if (other.state != null)
					return false;
			}
			else if (!state.equals(other.state))
				return false;
			return true;
		}

		private LicenseService getOuterType()
		{
			return LicenseService.this;
		}
	}

	/**
	 * Determines if the application represented by the
	 * consumer key in the current context is currently
	 * being migrated as part of an online migration.  If
	 * this information cannot be determined, then
	 * this method assumes that it is not being migrated.
	 */
	private boolean isAppOnlineMigrationInProgress()
	{
		// No application id means the request is not from an application being migrated.
		String appId = getApplicationId();
		if (appId == null)
		{
			return false;
		}
		IMigrationProgressService mps = this.getService(IMigrationProgressService.class);
		try
		{
			return mps.isApplicationMigrationInProgress(appId);
		}
		catch (TeamRepositoryException e)
		{
			String msg = Messages.getServerString("LicenseService.CouldNotDetermineMigrationStatus");  //$NON-NLS-1$
			LOG.warn(NLS.bind(msg, appId), e);
			// Status unknown, so the check proceeds as if no migration were running.
			return false;
		}
	}

	/**
	 * Determines if an offline migration is in progress.
	 * An offline migration might be running while there is
	 * still an authenticated OAuth user with the request, so 
	 * a check for the repository state fits better.
	 *
	 */
	private boolean isOfflineMigrationInProgress()
	{
		// One consequence of this is that no network access (for example, to a floating license
		// server) can occur during offline migration.
		
		return RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.migratingRepository", false); //$NON-NLS-1$
	}

	/**
	 * Gets the application id associated with the current request.  If
	 * it cannot be determined, then this method will return null.
	 */
	private String getApplicationId()
	{
		// The id comes from the application context service; a failure is logged and null
		// returned.
		String appId = null;
		try
		{
			appId = appContextService().getApplicationId();
		}
		catch (TeamRepositoryException ex)
		{
			LOG.warn(Messages.getServerString("LicenseService.CouldNotDetermineAppId.error"), ex); //$NON-NLS-1$
		}
		return appId;
	}

	/**
	 * Gets the behavior that should be used to determine if the request represented
	 * by the current (threadlocal) servie context should be included for a given operation.
	 */
	protected ICompatibleApplicationLicenseBehavior getLicenseCompatibilityBehavior()
	{
		// Get the application id for the request.  If that value is null, then treat this as an internal use.

		String behaviorId = null;
		// The compatibility behavior is chosen per requesting application and kept for an hour.
		String appId = getApplicationId();
		if (appId == null)
		{
			// Internal use of JTS does not have an application id, but it still needs
			// the correct behavior, and that is precisely what this special behavior is for.

			return JTS_COMP_BEHAVIOR;
		}
		
		ICompatibleApplicationLicenseBehavior cachedBehavior;
		// Hit: reuse the behavior built for this application within the last hour.
		cachedBehavior = behaviorCache.getCachedBehavior(appId);
		if (cachedBehavior == null)
		{
			// Use the SCR location of a registered friend application, or else the SCR
			// location of this server, to determine the behavior.

			String discoveryUrl = null;
			try
			{
				// Only registered applications can have a friend entry with a service-registry
				// location.
				if (appContextService().isRegisteredApplication(appId))
				{
					IFriend friend = friendsService().getFriendsConfig().getFriendById(appId);
					// The registry location is only available on the extended friend type.
					if (friend instanceof IFriendEx)
					{
						discoveryUrl = ((IFriendEx)friend).getScrLocation().toString();
					}
				}
				
				if (discoveryUrl == null)
				{
					// Falls back to this server's registry; the trailing slash is trimmed first so
					// the path never has a doubled slash.
					discoveryUrl = HttpUtil.trimTrailingSlash(getPublicRepositoryURL()) + "/scr"; //$NON-NLS-1$
				}
				
				cachedBehavior = new SCRBasedCompatibleLicenseBehavior(discoveryUrl, appId);
			}
			catch (Exception ex)
			{
				LOG.warn(
					NLS.bind(Messages.getServerString("LicenseService.ApplicationCompatBehaviorFetch.warn"), appId), //$NON-NLS-1$
					ex);
			}
			
			// Building the registry-based behavior failed, so a plain behavior for the application
			// is used.
			if (cachedBehavior == null)
			{
				cachedBehavior = new CompatibleLicenseBehavior(appId, behaviorId);
			}

			// Fallbacks are cached too, so a failing lookup is not retried for an hour.
			behaviorCache.cache(cachedBehavior);
		}
		
		return cachedBehavior;
	}

	private IApplicationContextService appContextService()
    {
        IApplicationContextService service = (IApplicationContextService)getService(IApplicationContextService.class);
        return service;
    }
	
	private IApplicationContextService2 appContextService2()
	{
        IApplicationContextService2 service = (IApplicationContextService2)getService(IApplicationContextService2.class);
        return service;
	}
	
	private IInternalFriendsService friendsService()
    {
        IInternalFriendsService service = (IInternalFriendsService)getService(IInternalFriendsService.class);
        return service;
    }
	
	protected IServerDescriptionService getServerDescriptionService()
	{
	    IServerDescriptionService serverDescription = (IServerDescriptionService) getService(IServerDescriptionService.class);
	    return serverDescription;

	}
	
	// Cache key holding just an application id; equality and hash use that id.
	static class CompatibleLicenseBehaviorCacheKey
	{
		private String applicationId = null;
		
		public CompatibleLicenseBehaviorCacheKey (String applicationId)
		{
			this.applicationId = applicationId;
		}
		
		public boolean equals(Object other)
		{
			// Identity first; otherwise another key with the same application id is equal.
			boolean equals = super.equals(other);
			if (!equals && (other instanceof CompatibleLicenseBehaviorCacheKey))
			{
				CompatibleLicenseBehaviorCacheKey otherKey = (CompatibleLicenseBehaviorCacheKey) other;
				equals = otherKey.applicationId.equals(applicationId);
			}
			return equals;
		}
		
		public int hashCode()
		{
			return applicationId.hashCode();
		}
	}
	
	// Cache entry holding a behavior and its expiry time.
	class CompatibleLicenseBehaviorCacheEntry extends AbstractCacheEntry
	{
		public final ICompatibleApplicationLicenseBehavior behavior;

		public CompatibleLicenseBehaviorCacheEntry(ICompatibleApplicationLicenseBehavior behavior, Date expiration)
		{
			super(expiration);
			this.behavior = behavior;
		}

		/**
		 * Copies the entry with the same behavior and expiry.
		 */
		public ICacheEntry newEntry()
		{
			return new CompatibleLicenseBehaviorCacheEntry(behavior, getExpiration());
		}
	}
	
	// Expiring cache of compatibility behaviors; every entry expires expirationInMs after it is
	// cached.
	class CompatibleLicenseBehaviorCache extends ExpiringValueCache<CompatibleLicenseBehaviorCacheKey,CompatibleLicenseBehaviorCacheEntry>
	{
		private long expirationInMs = 0;
		
		public CompatibleLicenseBehaviorCache(long entryExpirationInMs)
		{
			this.expirationInMs = entryExpirationInMs;
		}
		
		/**
		 * Returns the cached behavior for the application, or null when the cache returns no
		 * entry.
		 */
		public ICompatibleApplicationLicenseBehavior getCachedBehavior(String applicationId)
		{
			CompatibleLicenseBehaviorCacheKey lookup = new CompatibleLicenseBehaviorCacheKey(applicationId);
			ICompatibleApplicationLicenseBehavior behavior = null;
			CompatibleLicenseBehaviorCacheEntry entry = (CompatibleLicenseBehaviorCacheEntry) super.getCacheEntry(lookup);
			if (entry != null)
			{
				behavior = entry.behavior;
			}
			return behavior;
		}
		
		/**
		 * Keys the entry by the behavior's own application id; expiry is now plus expirationInMs,
		 * for example one hour with HOUR.
		 */
		public void cache(ICompatibleApplicationLicenseBehavior behavior)
		{
			CompatibleLicenseBehaviorCacheKey key = new CompatibleLicenseBehaviorCacheKey(behavior.getApplicationId());
			CompatibleLicenseBehaviorCacheEntry entry = new CompatibleLicenseBehaviorCacheEntry(behavior, new Date(System.currentTimeMillis() + expirationInMs));
			super.cache(key, entry);
		}
	}
	
	// Signals that the named content already belongs to a license key; addLicenses2 catches it and
	// skips that entry.
	static class LicenseContentsAlreadyClaimedException extends TeamRepositoryException
	{
		private static final long serialVersionUID = 1L;

		public LicenseContentsAlreadyClaimedException(UUID contentId, IItemHandle handle)
        {
            super(NLS.bind("The licene content: \"{0}\" has already been claimed by item: \"{1}\"", contentId.getUuidValue(), handle.getItemId().getUuidValue()));
        }
	}
	
	// Picks a name for the requesting application: product name, then the application's
	// non-localized name, then (when tryConsumer is set) the consumer name, else UNKNOWN.
	private String getRequestingApplicationName(String productName, boolean tryConsumer)
	{
	    if (productName != null)
	    {
	        return productName;
	    }
	    String requestingApplicationName = null;
	    LOG.debug("getRequestingApplicationName(): About to call appContextService().getNonLocalizedApplicationName()");
	    try
	    {
	    	// A lookup failure is logged and the next fallback is tried.
	    	requestingApplicationName = appContextService2().getNonLocalizedApplicationName();
	    }
	    catch (TeamRepositoryException ex)
	    {
	    	LOG.error(Messages.getServerString("LicenseService.ApplicationNameFetchError"), ex);
	    }
	    
	    // Only CAL logging asks for the consumer name; the floating checkout request does not.
	    if (requestingApplicationName == null && tryConsumer)
	    {
	        // Get the consumer name - this could be the base URL or customer name
	    	requestingApplicationName = getConsumerName();
	    }
	    
	    if (requestingApplicationName == null)
	    {
	    	requestingApplicationName = APPLICATION_TITLE_UNKNOWN;
	    }
	    
        LOG.debug("getRequestingApplicationName(): Exiting. App Name is " + requestingApplicationName);
        return requestingApplicationName;
	}
	
	// Consumer name of the current request, or null when it cannot be read.
	private String getConsumerName()
	{
		String consumerName =null; 
		try
		{
			consumerName = appContextService().getConsumerName();
		}
		catch (TeamRepositoryException e)
		{
			// this should never happen
			LOG.error("Error getting consumer name", e); //$NON-NLS-1$
		}
		
		return consumerName;
	}

	
	/**
	 * Returns a FloatingLicenseAdvisor based on the contributor
	 * and the license state
	 * @param contributor
	 * @return FloatingLicenseAdvisor
	 */
	private IFloatingLicenseAdvisor getFloatingLicenseAdvisor(IContributor contributor, LicenseState licenseState)
	{
		// Builds the advisor that decides checkout reuse, exchange candidates and ordering;
		// without a floating client the default advisor is used.
		IFloatingLicenseAdvisor advisor = null;

		IFloatingLicenseAdvisor result;
		if (floatingLicenseClient == null)
		{
			result = IFloatingLicenseAdvisor.DEFAULT;
		}
		else
		{
			Comparator<String> licenseComparator = null;
			
			try
			{
				// The application title selects a configured checkout order, if any.
				String appTitle = appContextService().getApplicationTitle();
				if (appTitle != null)
				{
					List<String> licenseList = getLicenseCheckoutOrderList(appTitle);
					if (licenseList != null)
					{
						// Listed licenses are preferred in the configured order when candidates
						// are sorted.
						licenseComparator = new OrderedLicenseComparator(licenseList);
					}
				}
				else
				{
					LOG.debug("The app title for the requesting application could not be determined.  This may be because the application is not properly registered or not registered at all."); //$NON-NLS-1$
				}
			}
			catch (TeamRepositoryException ex)
			{
				LOG.warn(Messages.getServerString("LicenseService.CouldNotDetermineAppTitle.error"), ex);
			}
			
			result = new FloatingLicenseAdvisor(contributor, floatingLicenseClient, licenseState, licenseComparator);
		}
		return result;
	}
	
	// Returns the configured license order for an application title, parsing the property on first
	// use; returns null when the title has no entry.
	private List<String> getLicenseCheckoutOrderList(String app)
	{
		if (licenseCheckoutOrderMap == null)
		{
			licenseCheckoutOrderMap = new HashMap<String, List<String>>();

			String licenseCheckoutOrderValue = getStringConfigProperty(PROPERTY_FLOATING_LICENSE_CHECKOUT_ORDER);

			if (licenseCheckoutOrderValue != null)
			{
				// The property value looks like "AppX=lic1, lic2;AppY=lic3": entries are separated
				// by semicolons.
				String[] appToOrderMappings = licenseCheckoutOrderValue.split(";"); //$NON-NLS-1$
				for (String appMap : appToOrderMappings)
				{
					String[] appNameAndOrderList = appMap.split("="); //$NON-NLS-1$
					// An entry must have exactly one "="; "AppY=" splits into one part and is
					// skipped.
					if (appNameAndOrderList.length == 2)
					{
						String appName = appNameAndOrderList[0].trim();
						if (appName.length() > 0)
						{
							// Ids are comma-separated and trimmed, so "lic1, lic2" gives [lic1,
							// lic2]; blank ids are dropped.
							String[] values = appNameAndOrderList[1].split(","); //$NON-NLS-1$
							List<String> orderList = new ArrayList<String>();
							for (String value: values)
							{
								String trimmed = value.trim();
								if (trimmed.length() > 0)
								{
									orderList.add(trimmed);	
								}
							}
							// An application with no usable ids gets no entry.
							if (!orderList.isEmpty())
							{
								licenseCheckoutOrderMap.put(appName, orderList);
							}
						}
					}
				}
			}
		}
		
		return licenseCheckoutOrderMap.get(app);
	}
	
	// Builds the debug message by appending each value after a space; the work is skipped when
	// debug is off.
	private void debug(String first, Object ... more)
	{
		debug(false, first, null, more);
	}
	
	// With nls true the message is a pattern bound to next and more; otherwise next and more are
	// appended separated by spaces.
	private void debug(boolean nls, String first, Object next, Object ... more)
	{
		if (LOG.isDebugEnabled())
		{
			if (!nls)
			{
				StringBuilder sb = new StringBuilder(first);
				if (next != null)
				{
					sb.append(' ');
					// Non-string values are added through toString.
					sb.append(next instanceof String ? next : next.toString());
				}
				for (Object something : more)
				{
					sb.append(' ');
					sb.append(something instanceof String ? something : something.toString());
				}
				first = sb.toString();
			}
			else
			{
				first = NLS.bind(first, next, more);
			}
			LOG.debug(first);
		}
	}
	
	// Runs the admin check through the permission service, which records the audit message with
	// this class's simple name; declared to throw PermissionDeniedException.
	private void assertJazzAdmins(String auditMessage, Object... args) throws PermissionDeniedException
	{
		getPermissionService().auditJazzAdmins(this.getClass().getSimpleName(), auditMessage, args);
	}
	
	// Receives each parsed key while licenses are added: PersistingPolicyHandler stores it, while
	// a preview applies it to an in-memory state.
	interface NewPolicyHandler
	{
		void handleNewServerPolicy(ServerLicensePolicy serverPolicy, ILicenseContents licenseContents) throws TeamRepositoryException;
		void handleNewContributorPolicy(ContributorLicenseKey contribPolicy, ILicenseContents licenseContents) throws TeamRepositoryException;
	}
}

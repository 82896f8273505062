/*
 * Builds the JSON trees behind the command-line pending-changes output and related listings,
 * working from the DTOs the filesystem REST client returns. The main path starts in
 * jsonizePendingChanges. It groups sandbox workspaces by repository, logs in once per repository
 * and sets aside the repositories it cannot reach. Each reachable group then goes to
 * jsonizePendingChanges3, which fetches a sync view and descends from workspace to component, then
 * to baselines and change sets, and finally to individual changes and work items. A
 * PendingChangesOptions object is passed through every level: its numbered filter slots decide
 * which item ids are kept, its numbered printer flags decide which sections are written, and it
 * carries partial-status and out-of-sync flags back to the caller. The other static helpers turn
 * workspace details, component and baseline hierarchies, snapshots and custom attributes into JSON
 * objects keyed by the string constants declared here.
 */
package com.ibm.team.filesystem.cli.core.util;

import com.ibm.team.filesystem.cli.core.internal.Messages;
import com.ibm.team.filesystem.cli.core.internal.ScmClientConfiguration;
import com.ibm.team.filesystem.cli.core.subcommands.IScmClientConfiguration;
import com.ibm.team.filesystem.cli.core.util.PendingChangesUtil.ChangeSyncDTOComparator;
import com.ibm.team.filesystem.cli.core.util.PendingChangesUtil.ComponentSyncDTOComparator;
import com.ibm.team.filesystem.cli.core.util.PendingChangesUtil.DeliveryInfo;
import com.ibm.team.filesystem.cli.core.util.PendingChangesUtil.LocalChangeSyncDTOComparator;
import com.ibm.team.filesystem.cli.core.util.PendingChangesUtil.OutOfSyncCollector;
import com.ibm.team.filesystem.cli.core.util.PendingChangesUtil.PendingChangesOptions;
import com.ibm.team.filesystem.cli.core.util.RepoUtil.ItemType;
import com.ibm.team.filesystem.cli.core.util.RepoUtil.WorkspaceInSandbox;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.rest.IFilesystemRestClient;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaseline;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineSetGetCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsChangeSetsBaseline;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetBaselines;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRecomputeLocalChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRegisteredSandboxes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResolveChangeSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspace;
import com.ibm.team.filesystem.common.internal.rest.client.core.BaselineDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.BaselineHierarchyDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ChangeSetDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ComponentHierarchyDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.SandboxDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.TeamRepositoriesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.TeamRepositoryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.WorkspaceComponentDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.WorkspaceDetailsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.AcceptQueueDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.ChangeSetSourceDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.BaselineHistoryEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.BaselineSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ChangeFolderSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ChangeSetSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ChangeSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ComponentSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ConflictSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.GetBaselinesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.LocalChangeSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.OslcLinkDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.SyncViewDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.UnresolvedFolderSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.WorkItemSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.WorkspaceSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.BaselineCustomAttributesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.WorkspaceCustomAttributesDTO;
import com.ibm.team.filesystem.common.workitems.internal.hierarchy.WorkItemHierarchyNodeDTO;
import com.ibm.team.filesystem.common.workitems.internal.rest.WorkItemDTO;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.rtc.cli.infrastructure.internal.util.IndentingPrintStream;
import com.ibm.team.rtc.cli.infrastructure.internal.util.StringUtil;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.rest.dto.WorkspaceDTO;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifier;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.osgi.util.NLS;

/**
 * JSONPrintUtil contains common methods which create JSON objects. Each of the other JSON Printers
 * may use these methods to convert DTO classes to a JSON form.
 */
public class JSONPrintUtil 
{
	/**
	 * Orders component hierarchy nodes by name, ignoring case. Nodes with a null name sort after
	 * named ones, and two unnamed nodes are ordered by component item id, so every pair of nodes
	 * gets a definite answer. For example, the names "beta", null and "Alpha" sort as Alpha, beta,
	 * then the unnamed node.
	 */
	private static final class ComponentHierarchyDTOComparator implements Comparator<ComponentHierarchyDTO> {
        public int compare(ComponentHierarchyDTO o1, ComponentHierarchyDTO o2) {
            String o1Name = o1.getName();
            String o2Name = o2.getName();
            if (o1Name == null) {
                if (o2Name == null) {
                    // Make sure compare is used consistently.
                    // If neither name is accessible, compare the component uuid
                    return o1.getComponentItemId().compareTo(o2.getComponentItemId());
                }
                // unknown names come after known names
                return 1;
            }
            if (o2Name == null) {
                // known names come before unknown names
                return -1;
            }
            // Case is ignored, so "core" and "Core" compare as equal. Their relative order is then
            // left to the sort, and Collections.sort is stable, so they keep their input order.
            return o1Name.compareToIgnoreCase(o2Name);
        }
    };

	/**
	 * In this class the logger is used only to warn, with the cause attached, when a sandbox
	 * repository cannot be looked up or logged into.
	 */
	private static Log logger = LogFactory.getLog(JSONPrintUtil.class.getName());

	// JSON header fields
	public final static String ADDED_BY = "added-by";
	public final static String AFTER_ENCODING = "after-encoding";
	public final static String AFTER_HASH = "after-hash";
	public final static String AFTER_LINE_DELIMITER = "after-line-delimiter";
	public final static String AFTER_NAME = "after-name";
	public final static String AFTER_PARENT_ID = "after-parent-id";
	public final static String AFTER_PARENT_PATH = "after-parent-path";
	public final static String AFTER_STATE = "after-state";
	public final static String AFTER_TARGET = "after-target";
	public final static String AFTER_VALUE = "after-value";
	public final static String ALIAS = "alias";
	public final static String ALIASES = "aliases";
	public final static String AUTHOR = "author";
	public final static String BASELINE = "baseline";
	public final static String BASELINE_INFO = "baseline-info";
	public final static String BASELINES = "baselines";
	public final static String BEFORE_ENCODING = "before-encoding";
	public final static String BEFORE_HASH = "before-hash";	
	public final static String BEFORE_LINE_DELIMITER = "before-line-delimiter";
	public final static String BEFORE_NAME = "before-name";
	public final static String BEFORE_PARENT_ID = "before-parent-id";	
	public final static String BEFORE_PARENT_PATH = "before-parent-path";	
	public final static String BEFORE_STATE = "before-state";
	public final static String BEFORE_TARGET = "before-target";
	public final static String BEFORE_VALUE = "before-value";
	public final static String CERT_LOC = "certLoc";
	public final static String CHANGE_DETAILS = "details";
	public final static String CHANGE_REQUESTS = "change-requests";
	public final static String CHANGE_TYPE = "change-type";
	public final static String CHANGES = "changes";
	public final static String CHANGESET = "changeset";
	public final static String CHANGESETS = "changesets";
	public final static String CHILD_CHANGES = "child-changes";	
	public final static String COMMENT = "comment";
	
	public final static String IS_COMP_LOADED = "is_comp_loaded";
	public final static String COMP_ADDED = "added";
	public final static String COMP_REMOVED = "removed";
	public final static String COMPONENT = "component"; 
	public final static String COMPONENT_UUID = "component_uuid"; 
	public final static String COMPONENTS = "components";
	public final static String CONFIGURATION_STATE_ID = "configuration-state-id";
	public final static String CONFLICTS = "conflicts";
	public final static String CONTRIBUTOR = "contributor";
	public final static String CONTRIBUTOR_DEFERRING = "contributor-deferring";
	public final static String CONTENT = "content";
	public final static String CONTENT_TYPE = "content-type";
	public final static String CREATION_DATE = "creationDate";
	public final static String CURRENT = "current";
	/**
	 * The constants named PORT map to keys spelled with "merge" ("current-merge" here, and
	 * "merge-queue" for PENDING_PORTS), so the key in the output does not match the constant name.
	 */
	public final static String CURRENT_PORT = "current-merge";
	public final static String DATA = "data";
	public final static String DATE = "date";
	public final static String DATE_ADDED = "date-added";
	public final static String DEFAULT = "default";
	public final static String DELETED_ON = "deleted-on";
	public final static String DELETEDBY_CONTRIBUTOR = "deletedby-contributor";
	public final static String DEPENDS_ON_ID = "depends-on-id";
	public final static String DESC = "desc";
	public final static String DESCRIPTION = "description";
	public final static String DIRECTION = "direction";
	public final static String ENCODING = "encoding";
	public final static String ENTRIES = "entries";
	public final static String ERROR_MESSAGE = "error-message";
	public final static String EXECUTE = "execute";
	public final static String FILES = "files";
	public final static String FLOWTARGET = "flow-target";
	public final static String HIDDEN_CHANGES = "hidden-changes";
	public final static String ID = "id";
	public final static String IDS = "ids";
	public final static String INACCESSIBLE_CHANGE = "inaccessible-change";
	public final static String INACCESSIBLE_CHANGES = "inaccessible-changes";
	public final static String INCIDENTALS = "incidentals";
	public final static String INCOMING_CHANGES = "incoming-changes";
	public final static String INCOMING_BASELINES = "incoming-baselines";
	public final static String INFO = "info";
	public final static String IS_ACCESSIBLE = "is-accessible";
	public final static String IS_AFTER_DIRCTORY = "is-after-directory";
	public final static String IS_BEFORE_DIRCTORY = "is-before-directory";
	public final static String IS_EXECUTABLE = "is-executable";
    public final static String IS_IN_WORKSPACE = "is-in-workspace";
    public final static String IS_IN_CYCLE = "is-in-cycle";
    public final static String CONTAINS_SUBHIERARCHY_CYCLE = "contains-subhierarchy-cycle";
	public final static String ITEM_TYPE = "item-type";
	public final static String ITEMS_TOTAL = "items-total";
	public final static String ITEMS_MATCHED = "items-matched";
	public final static String KIND = "kind";
	public final static String KERBEROS = "kerberos";
	public final static String LINE_DELIMITER = "line-delimiter";
	public final static String LOCKS_NOT_OWNED = "locks-not-owned";
	public final static String LONG_VERSION_ID = "long-id";
	public final static String MAIL = "mail";
	public final static String MESGS = "messages";
	public final static String MODIFIED = "modified";
	public final static String MOVE = "move";
	public final static String MOVED_FROM = "moved-from";
	public final static String MOVED_TO = "moved-to";
	public final static String NAME = "name";
	public final static String NAME_SOURCE = "nameSource";
	public final static String NEW_PATH = "new-path";
	public final static String OPERATION = "operation";
	public final static String OUTGOING_CHANGES = "outgoing-changes";
	public final static String OUTGOING_BASELINES = "outgoing-baselines";
	public final static String OUTOFSYNC = "out-of-sync";
	public final static String OWNEDBY = "ownedby";
	public final static String OWNER = "owner";
	public final static String PASSWORD = "password";
	public final static String PATH = "path";
	public final static String PATH_HINT = "path-hint";
	public final static String PENDING_PORTS = "merge-queue";
	public final static String PROPERTY = "property";
	public final static String PROPERTY_NAME = "property-name";
	public final static String PROPERTIES = "properties";
	public final static String REL_CHANGESETS = "rel-changesets";
	public final static String REL_ITEMS_MATCHED = "rel-items-matched";
	public final static String RELATED = "related";
	public final static String REMOTE_FILES = "remote-files";
	public final static String REPO_ID = "repo-id";
	public final static String REPO_NICK_NAME = "repoNickName";
	public final static String RESOLVED = "resolved";
	public final static String SCOPED = "scoped";
	public final static String SHORT_VERSION_ID = "short-id";
	public final static String SMART_CARD = "smartCard";
	public final static String SNAPSHOT = "snapshot";
	public final static String SOURCE = "source";
	public final static String STATE = "state";
	public final static String STATE_ADD = "add";
	public final static String STATE_AUTORESOLVE = "autoresolve";
	public final static String STATE_CHANGESET_ACTIVE = "active";
	public final static String STATE_CHANGESET_CURRENT = "current";
	public final static String STATE_CHANGESET_COMPLETE = "complete";
	public final static String STATE_CONFLICT = "conflict";
	public final static String STATE_CONTENT = "state-content";
	public final static String STATE_CONTENT_CHANGE = "content_change";
	public final static String STATE_CONTENT_CONFLICT = "content_conflict";
	public final static String STATE_CURRENT_PORT_TARGET = "current_merge_target";
	public final static String STATE_DELETE = "delete";	
	public final static String STATE_GAP = "gap";
	public final static String STATE_HAS_SOURCE = "has_source";
	public final static String STATE_ID = "state-id";
	public final static String STATE_INCIDENTAL = "incidental";
	public final static String STATE_IS_SOURCE = "is_source";
	public final static String STATE_IS_LINKED = "is_linked";
	public final static String STATE_MOD = "mod";
	public final static String STATE_MOVE = "move";
	public final static String STATE_POTENTIAL_CONFLICT = "potential_conflict";
	public final static String STATE_PROPERTY_CHANGE = "property_change";
	public final static String STATE_PROPERTY_CONFLICT = "property_conflict";
	public final static String STATES = "states";
	public final static String STATUS = "status";
	public final static String STATUS_CODE = "status-code";	
	public final static String STREAM = "stream";
	public final static String SUBBASELINES = "subbaselines";
	public final static String SUBCOMPONENTS = "subcomponents";
	public final static String SUSPENDED = "suspended";
	public final static String SYMBOLIC_LINK = "symbolic-link";
	public final static String TARGET = "target";
	public final static String TARGET_URI = "target-uri";	
	public final static String TEAM_AREAS = "team-areas";
	public final static String TEAM_REPO = "team-repo";
	public final static String TYPE = "type";
	public final static String TYPE_OUTGOING = "type-outgoing";	
	public final static String TYPE_PROPOSED = "type-proposed";	
	public final static String UNREACHABLE_WORKSPACES = "unreachable-workspaces";
	public final static String UNRESOLVED = "unresolved";
	public final static String USERID = "userId";
	public final static String USER_ID = "user-id"; 
	public final static String USERNAME = "userName";
	public final static String URL = "url";
	/**
	 * Named Uuid rather than UUID because UUID in this class refers to the imported repository
	 * UUID type, used throughout to parse item ids for filter checks.
	 */
	public final static String Uuid = "uuid";
	public final static String VALUE = "value";
	public final static String VERSION = "version";
	public final static String BEFORE_VERSION = "before_version";
	public final static String AFTER_VERSION = "after_version";
	public final static String MERGED_STATES = "merges";
	public final static String VERSIONABLE = "versionable";
	public final static String VERSIONABLES = "versionables";
	public final static String VISIBILITY = "visibility";
	public final static String WARNING = "warning";	
	public final static String WORKITEM = "workitem";
	public final static String WORKITEM_NUM = "workitem-number";
	public final static String WORKITEM_LABEL = "workitem-label";
	
	public final static String WORKITEMS = "workitems";
	public final static String WORKSPACE = "workspace";
	public final static String WORKSPACES = "workspaces";
	public final static String AUTO_FILE_LOCK_PATTERNS = "auto-lock-files";
	
	public final static String CUSTOM_ATTRIBUTES = "custom_attributes";
	public final static String IS_ROOT = "is-root";

	/**
	 * Change Requests currently have one attribute of integer ID
	 * and label.  For display purposes, the ID and LABEL are extracted
	 * separately and are available through getId(), getLabel() and
	 * getDisplayString(verbose).
	 */
	public static class ChangeRequestInfo {
		/**
		 * id stays -1 when the label has no numeric prefix. label starts as an empty string and is
		 * only ever replaced by a trimmed non-null string, so it is never null after construction.
		 */
		private int id;
		private String label;
		public ChangeRequestInfo(String compositeLabel) {
			this.id = -1;
			this.label = "";
			if (compositeLabel == null) {
				return;
			}
			boolean foundCRId = false;
			// The limit of 2 keeps any later colons inside the label. "123: Fix a:b" gives id 123
			// and label "Fix a:b". "Fix a:b" has a prefix that is not a number, so parsing fails,
			// the id stays -1 and the whole trimmed text becomes the label.
			String[] splitValues = compositeLabel.split(":", 2);
			if (splitValues.length == 2) {
				try {
					this.id = Integer.parseInt(splitValues[0].trim());
					foundCRId = true;
				} catch (NumberFormatException e) {
					// no numeric id, the whole label is used
				}
			}
			// splitValues[1] is read only when parsing succeeded, which means the split produced
			// exactly two parts.
			this.label = foundCRId ? splitValues[1].trim() : compositeLabel.trim();
		}
		public int getId() {
			return id;
		}
		public String getLabel() {
			return label;
		}
		
		/**
		 * In non-verbose mode the length limit passed to sanitizeText is 60, whatever the label's
		 * length. In verbose mode the label's own length is passed.
		 */
		public String getLabel(boolean verbose) {
			int labelLen = label.length();
			if (!verbose) {
				labelLen = 60;
			}
			return SubcommandUtil.sanitizeText(label, labelLen, true);
		}
		
		/**
		 * The message depends on whether the constructor found an id. "42: Crash" is bound into
		 * Messages.AliasUtil_4 with 42 and "Crash". "Crash" alone is bound into
		 * PendingChangesUtil_38 with only the label.
		 */
		public String getDisplayString(boolean verbose) {
			String displayLabel;
			if (this.id == -1) {
				displayLabel = NLS.bind(Messages.PendingChangesUtil_38, getLabel(verbose));
			}
			else {
				displayLabel = NLS.bind(Messages.AliasUtil_4, Integer.valueOf(id), getLabel(verbose));
			}
			return displayLabel;
		}
	}

	/**
	 * Returns a root object holding an unreachable-workspaces array and a workspaces array, each
	 * written only when non-empty, so a sandbox with no workspaces yields an empty object. All
	 * filtering and syncing run on a clone of the options. Only the partial-status flag and the
	 * filesystem-out-of-sync flag are written back to the caller's options object.
	 */
	public static JSONObject jsonizePendingChanges(PendingChangesOptions options, IFilesystemRestClient client, IScmClientConfiguration config) throws FileSystemException {
		
		PendingChangesOptions pOptions = options.clone();
		
		List<RepoUtil.WorkspaceInSandbox> wsInSandboxList = RepoUtil.findWorkspacesInSandbox(client, config);
		// When unloaded components are to be filtered out, filter slot 1 is enabled on the clone.
		// Every component id found in any sandbox workspace is then added to that slot, which the
		// later component checks consult through isInFilter(..., 1).
		if (options.isFilterUnloadedComponents()) {
			pOptions.enableFilter(1);			
			for(RepoUtil.WorkspaceInSandbox wsInSandbox : wsInSandboxList) {
				Map<String,String> compList = RepoUtil.getComponentsInSandbox(wsInSandbox.workspaceItemId, client, config);
				for (String compId : compList.keySet()) {
					pOptions.addFilter(UUID.valueOf(compId), 1);
				}
			}			
		}
		
		// Caches logged-in repositories by repository id. Together with the unreachable map below,
		// this means each repository id gets at most one login attempt, however many of its
		// workspaces the sandbox holds.
		Map<String, ITeamRepository> repoIdToObj = new HashMap<String, ITeamRepository>();
		
		// map each repository to all of its workspace connections
		Map<ITeamRepository, List<ParmsWorkspace>> repo2Ws = new HashMap<ITeamRepository, List<ParmsWorkspace>>();
		// map each unreachable repository ID to its repository URI
		Map<String, String> unreachableRepoIdToRepoUri = new HashMap<String, String>(); 
		// map each unreachable repository ID to its error message
		Map<String, String> unreachableRepoIdToErrorMsg = new HashMap<String, String>();
		// map each unreachable repository ID to all of the workspace connections
		Map<String, List<RepoUtil.WorkspaceInSandbox>> unreachableRepoIdToWs = new HashMap<String, List<RepoUtil.WorkspaceInSandbox>>();
		for(RepoUtil.WorkspaceInSandbox wsInSandbox : wsInSandboxList) {
			// check if the repository is not accessible
			if(unreachableRepoIdToWs.get(wsInSandbox.repositoryId) != null) {
				unreachableRepoIdToWs.get(wsInSandbox.repositoryId).add(wsInSandbox);
				continue;
			}
			
			ITeamRepository repo = repoIdToObj.get(wsInSandbox.repositoryId);
			if(repo == null) {
				// get the URI of repository and log into the repository
				String uri = null;
				// uri stays null if getRepoUri throws. That is how the catch block tells a failed
				// repository lookup from a failed login.
				try {
					uri = RepoUtil.getRepoUri(config, client, wsInSandbox.repositoryId, Collections.singletonList(wsInSandbox));
					repo = RepoUtil.login(config, client, ((ScmClientConfiguration) config).getConnectionInfo(uri));
				} catch (Exception e) {
					// unable to access the workspaces in remote repository if there is some connectivity issue
					unreachableRepoIdToRepoUri.put(wsInSandbox.repositoryId, uri);
					List<RepoUtil.WorkspaceInSandbox> unreachableWsList = new ArrayList<RepoUtil.WorkspaceInSandbox>();
					unreachableWsList.add(wsInSandbox);
					unreachableRepoIdToWs.put(wsInSandbox.repositoryId, unreachableWsList);
					StringBuilder builder = new StringBuilder();
					// Message building sits in its own try, so a failure while formatting cannot
					// escape this catch block. The warning is still logged with whatever text was
					// built before the failure.
					try {
						if (uri == null) {
							// When the URI could not be determined, a could-not-determine message
							// is stored as the workspace's error. When the login failed, the
							// exception's localized message is stored instead.
							unreachableRepoIdToErrorMsg.put(wsInSandbox.repositoryId, NLS.bind(Messages.ClientConfiguration_COULD_NOT_DETERMINE_REPOSITORY, wsInSandbox.repositoryId));
							builder.append(NLS.bind(Messages.PendingChangesUtil_REPO_LOOKUP_FAILURE, wsInSandbox.repositoryId));
						} else {
							unreachableRepoIdToErrorMsg.put(wsInSandbox.repositoryId, e.getLocalizedMessage());
							builder.append(NLS.bind(Messages.PendingChangesUtil_LOGIN_FAILURE, uri));
						}
						builder.append("\n"); //$NON-NLS-1$
						builder.append(NLS.bind(Messages.PendingChangesUtil_WS_IN_CONTEXT, wsInSandbox.workspaceName, wsInSandbox.workspaceItemId));
						builder.append("\n"); //$NON-NLS-1$
					} catch(Exception ex) {}
					logger.warn(builder.toString(), e);
					// The failed workspace is not added to repo2Ws, so it never reaches the sync
					// step.
					continue;
				}
				
				repoIdToObj.put(wsInSandbox.repositoryId, repo);
			}
			
			// create a workspace connection and add it to the repo2Ws map
			ParmsWorkspace ws = new ParmsWorkspace(repo.getRepositoryURI(), wsInSandbox.workspaceItemId);
			if(repo2Ws.containsKey(repo)) {
				repo2Ws.get(repo).add(ws);
			} else {
				List<ParmsWorkspace> wsList = new ArrayList<ParmsWorkspace>();
				wsList.add(ws);
				repo2Ws.put(repo, wsList);
			}
		}
		
		JSONObject root = new JSONObject();
		JSONArray unreachableWsArr = new JSONArray();
		JSONArray activeWsArr = new JSONArray();
		// first collect all the unreachable workspaces, if there are any
		for(Map.Entry<String, List<WorkspaceInSandbox>> entry : unreachableRepoIdToWs.entrySet()) {
			List<WorkspaceInSandbox> wsList = entry.getValue();
			String repositoryId = entry.getKey();
			String repositoryUri = unreachableRepoIdToRepoUri.get(repositoryId);
			if(wsList.size() > 0) {
				unreachableWsArr.addAll(jsonizeUnreachableWs(wsList, repositoryUri, unreachableRepoIdToErrorMsg.get(repositoryId)));
			}
		}
			
		// then sync each workspace that is reachable
		for(Map.Entry<ITeamRepository, List<ParmsWorkspace>> entry : repo2Ws.entrySet()) {
			List<ParmsWorkspace> wsList = entry.getValue();
			if(wsList.size() > 0 ) {
				// The clone pOptions is passed on here. Any out-of-sync flag set during rendering
				// therefore lands on the clone and is copied back below.
				JSONArray workspcs = jsonizePendingChanges3(client, wsList, pOptions, config);
				activeWsArr.addAll(workspcs);
			}
		}
		if(unreachableWsArr.size() > 0) {
			root.put(UNREACHABLE_WORKSPACES, unreachableWsArr);
			// Any unreachable workspace marks the caller's options as a partial status, even when
			// other workspaces were synced successfully.
			options.setIsPartialStatus(true);
		}
		if(activeWsArr.size() > 0) {
			root.put(WORKSPACES, activeWsArr);
		}
		// jsonizeOutOfSyncComponents sets this flag on the options it receives, which is the
		// clone. Without this copy the caller would never see it.
		options.setFilesystemOutOfSync(pOptions.isFilesystemOutOfSync());
		
		return root;
	}
	
	/**
	 * A null repository URI is replaced by an empty string, so every entry has a url key. The
	 * error-message key is added only when a message was recorded. Every workspace in the list
	 * gets the same URL and the same message.
	 */
	public static JSONArray jsonizeUnreachableWs(List<WorkspaceInSandbox> wsInSandboxList, String repositoryUri, String errorMessage) {
		JSONArray unreachableWsArr = new JSONArray();
		if (repositoryUri == null) {
			repositoryUri = ""; //$NON-NLS-1$
		}
		for(RepoUtil.WorkspaceInSandbox wsInSandbox : wsInSandboxList) {
			JSONObject unreachableWs = new JSONObject();
			unreachableWs.put(NAME, wsInSandbox.workspaceName);
			unreachableWs.put(URL, repositoryUri);
			unreachableWs.put(Uuid, wsInSandbox.workspaceItemId);
			unreachableWs.put(REPO_ID, wsInSandbox.repositoryId);
			if (errorMessage != null) {
				unreachableWs.put(ERROR_MESSAGE, errorMessage);
			}
			unreachableWsArr.add(unreachableWs);
		}
		return unreachableWsArr;
	}

	/**
	 * Keeps only the workspaces that pass filter slot 0 and optionally refreshes local changes
	 * before syncing. The sync view is fetched twice: the first result is used only to find target
	 * repositories to log into, and the view is fetched again with the flag set to true after
	 * those logins. Only the second result is rendered.
	 */
	public static JSONArray jsonizePendingChanges3(IFilesystemRestClient client, List<ParmsWorkspace> workspaces, PendingChangesOptions options, IScmClientConfiguration config) throws FileSystemException
 {
		ArrayList<ParmsWorkspace> parms = new ArrayList<ParmsWorkspace>(workspaces.size());
		for(ParmsWorkspace ws : workspaces) {
			if (!options.isInFilter(UUID.valueOf(ws.workspaceItemId), 0)) {
				continue;
			}
			parms.add(ws);
		}
		
		// The refresh must happen before getSyncView, so that the sync view reflects the
		// recomputed local changes.
		if (options.getFilesystemScan()) {
			refreshLocalChanges(parms, options, client, config);
		}
		
		SyncViewDTO syncView = SubcommandUtil.getSyncView(parms, false, client, config, options.getMaxChanges(), options.isPrinterEnabled(6));
		loginToCollabRepos(syncView, client, config, options);
		syncView = SubcommandUtil.getSyncView(parms, true, client, config, options.getMaxChanges(), options.isPrinterEnabled(6));
		
		OutOfSyncCollector outOfSyncHandler = new OutOfSyncCollector();
		// With printer 17 on, every kept workspace connection is added to one verify operation.
		// Its collector gathers out-of-sync components per workspace, and jsonizeWorkspace later
		// reads them back from that same collector.
		if (options.isPrinterEnabled(17)) {
			IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(outOfSyncHandler);
			try {
				for (ParmsWorkspace ws : parms) {
					verifyOp.addToVerify(ws.getWorkspaceConnection(null));
				}
				verifyOp.run(null);
			} catch (TeamRepositoryException e) {
				// a failed verification leaves the out-of-sync list as collected so far
			}
		}
		
		JSONArray wses = new JSONArray();
		// A nested loop matches sync results to the requested workspaces by item id. A workspace
		// missing from the sync view produces no entry, and the output follows the sync view's
		// order rather than the request order.
		for(WorkspaceSyncDTO wsSync : syncView.getWorkspaces()) {
			for(ParmsWorkspace ws : parms) {
				if(ws.workspaceItemId.equals(wsSync.getWorkspaceItemId())) {
					// The shared repository for the workspace's URL is looked up so its user id
					// can be written at the top of the workspace object.
					ITeamRepository repo = RepoUtil.getSharedRepository(ws.repositoryUrl, true);
					jsonizeWorkspace(wses, wsSync, repo, outOfSyncHandler, options, client, config);
				}
			}
		}
		
		return wses;
	}

	/**
	 * Recomputes local changes for the shares of the given workspaces before a sync. It needs the
	 * current working directory to lie under a sandbox root: when findAncestorCFARoot returns
	 * null, it fails with a misconfigured-filesystem error before asking the daemon for anything.
	 */
	public static void refreshLocalChanges(ArrayList<ParmsWorkspace> workspaces,
			PendingChangesOptions options, IFilesystemRestClient client, IScmClientConfiguration config)
			throws FileSystemException {

		File cwd = new File(config.getContext().getCurrentWorkingDirectory());
		File cfaRoot = SubcommandUtil.findAncestorCFARoot(cwd);
		if (cfaRoot == null) {
			throw StatusHelper.misconfiguredLocalFS(Messages.SubcommandUtil_12);
		}

		ArrayList<String> wsIds = new ArrayList<String>(workspaces.size());
		for(ParmsWorkspace workspace : workspaces) {
			wsIds.add(workspace.workspaceItemId);
		}
		
		ParmsRecomputeLocalChanges parm = new ParmsRecomputeLocalChanges();
		parm.sandboxPath = cfaRoot.getAbsolutePath();
		
		ParmsRegisteredSandboxes regSandboxes = new ParmsRegisteredSandboxes();
		regSandboxes.computeFully = true;
		// Asks for every registered sandbox, not only the one around the current directory. A
		// share is kept when its workspace is one of the requested workspaces and its component
		// passes filter slot 1.
		SandboxDTO[] sandboxList = client.getRegisteredSandboxes(regSandboxes, null);
		List<String> refreshPaths = new ArrayList<String>();
		
		for (SandboxDTO sandbox : sandboxList) {
			for (ShareDTO share : sandbox.getAllShares()) {
				if (wsIds.contains(share.getContextItemId()) && options.isInFilter(UUID.valueOf(share.getComponentItemId()), 1)) {
					// The share's path segments are joined into one path string, which the
					// recompute request uses to name what to refresh.
					refreshPaths.add(StringUtil.createPathString(share.getPath().getSegments()));
				}
			}
		}
		
		// An empty array is still sent when no share matches. The request always carries the
		// sandbox root found above.
		parm.paths = refreshPaths.toArray(new String[refreshPaths.size()]);
		
		try {
			// A failure here is wrapped with a refresh-failure message that is written to stderr,
			// so the whole pending-changes run stops.
			client.getRecomputeLocalChanges(parm, null);
		} catch (TeamRepositoryException e) {
			throw StatusHelper.wrap(Messages.PendingChangesUtil_REFRESH_LOCAL_FAILURE, e, new IndentingPrintStream(
					config.getContext().stderr()));
		}
	}

	/**
	 * Appends one workspace object to wses, holding the workspace's identity and flow target, its
	 * components and its out-of-sync components. Each section is gated by its own printer flag (0,
	 * 1 and 17).
	 */
	public static void jsonizeWorkspace(JSONArray wses, WorkspaceSyncDTO wsSync, ITeamRepository repo,
			OutOfSyncCollector outOfSyncHandler, PendingChangesOptions options,
			IFilesystemRestClient client, IScmClientConfiguration config) throws FileSystemException {
		
		JSONObject jWs = new JSONObject();
		// The user id of the connection is written first, regardless of any printer flag.
		jWs.put(USERID, repo.getUserId());
		
		if(options.isPrinterEnabled(0)) {
			String wsName = wsSync.getWorkspaceName();
			String wsItemId = wsSync.getWorkspaceItemId();
			String wsRepoUrl = wsSync.getRepositoryUrl();
			jWs.put(NAME, wsName);
			jWs.put(Uuid, wsItemId);
			jWs.put(URL, wsRepoUrl);

			// The flow target is written only when the workspace has a target. Its type comes from
			// the sync DTO's stream flag, which chooses between STREAM and WORKSPACE.
			if (wsSync.getTargetWorkspaceItemId() != null) {
				ItemType targetWsType = wsSync.isIsStream() ? ItemType.STREAM : ItemType.WORKSPACE;
				JSONObject flowTgt = new JSONObject();
				flowTgt.put(NAME, wsSync.getTargetWorkspaceName());
				flowTgt.put(Uuid, wsSync.getTargetWorkspaceItemId());
				flowTgt.put(URL, wsSync.getTargetRepositoryUrl());
				flowTgt.put(TYPE, targetWsType.toString());
				jWs.put(FLOWTARGET, flowTgt);
			}
		}
		
		if(options.isPrinterEnabled(1)) {
			// A fresh ParmsWorkspace is built from the sync DTO's URL and id, because the
			// component rendering below makes further REST calls that need it.
			ParmsWorkspace workspace = new ParmsWorkspace(wsSync.getRepositoryUrl(), wsSync.getWorkspaceItemId());
			JSONArray componentJsons = jsonizeComponents(workspace, wsSync.getComponents(),
					options, wsSync.getTargetWorkspaceItemId(), client, config);
			jWs.put(COMPONENTS, componentJsons);
		}
		
		if(options.isPrinterEnabled(17)) {
			// An item handle is built from the workspace id because the collector looks up results
			// by workspace handle. A null or empty result adds no out-of-sync key at all.
			IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(wsSync.getWorkspaceItemId()), null);
			Set<UUID> outOfSyncComponents = outOfSyncHandler.getOutOfSyncComponents(workspaceHandle); 
			if (outOfSyncComponents != null && outOfSyncComponents.size() > 0) {
				JSONArray outOfsync = new JSONArray();
				jWs.put(OUTOFSYNC, outOfsync);
				jsonizeOutOfSyncComponents(outOfsync, wsSync.getWorkspaceName(), wsSync.getWorkspaceItemId(), wsSync.getRepositoryUrl(), outOfSyncComponents, wsSync.getComponents(), options);
			}
		}
		
		// Add the workspace object to the workspaces array only if it has any entries
		if (jWs.size() > 0) {
			wses.add(jWs);
		}
	}

	/**
	 * Filters the component sync DTOs, sorts the kept ones with ComponentSyncDTOComparator and
	 * renders each one fully. The array is returned even when empty, and the caller always stores
	 * it under the components key.
	 */
	public static JSONArray jsonizeComponents(ParmsWorkspace ws, List<ComponentSyncDTO> compsSync, 
			PendingChangesOptions options, String wsTargetItemId, IFilesystemRestClient client, IScmClientConfiguration config) throws FileSystemException
	{
		JSONArray compArr = new JSONArray();
		
		List<ComponentSyncDTO> filteredComponentDTOs = filterComponents(compsSync, options);

		// sort the resulting list of components
		Collections.sort(filteredComponentDTOs, new ComponentSyncDTOComparator());
		
		for(ComponentSyncDTO compSync : filteredComponentDTOs) {
			JSONObject componentJson = jsonizeComponent(ws, compSync, options, wsTargetItemId, client, config);
			compArr.add(componentJson);
		}
		
		return compArr;
	}
	
	/**
	 * A component is kept only if it passes filter slot 1. An incoming add or remove also needs
	 * printer 24, and an outgoing add or remove also needs printer 25. For example, a component
	 * added in the flow target is dropped unless printer 24 is on, even if it passes the filter.
	 */
	private static List<ComponentSyncDTO> filterComponents(List<ComponentSyncDTO> compsSync, PendingChangesOptions options) {
		// filter the list of displayable ComponentSyncDTOs down to just the displayable items
		List<ComponentSyncDTO> filteredComponentDTOs = new ArrayList<ComponentSyncDTO>(compsSync.size());
		for(ComponentSyncDTO compSync : compsSync) {
			if(!options.isInFilter(UUID.valueOf(compSync.getComponentItemId()), 1)) {
				continue;
			}		
			if((compSync.isTargetAddedType() || compSync.isTargetRemovedType()) && !options.isPrinterEnabled(24)) {
				// show info about incoming adds and removes only if enabled
				continue;
			}
			if((compSync.isLocalAddedType() || compSync.isLocalRemovedType()) && !options.isPrinterEnabled(25)) {
				// show info about outgoing adds and removes only if enabled
				continue;
			}
			filteredComponentDTOs.add(compSync);
		}
		return filteredComponentDTOs;
	}

	/**
	 * Lists components that pass filter slot 1 and whose id is in the out-of-sync set, sorted like
	 * the main component list. The options' out-of-sync flag is set only when at least one
	 * component is listed, so a component that is out of sync but filtered out does not raise the
	 * flag.
	 */
	public static void jsonizeOutOfSyncComponents(JSONArray outOfsync, String wsName, String wsId, String wsRepoUrl, Set<UUID> outOfSyncComponentIds, List<ComponentSyncDTO> compsSync, PendingChangesOptions options) {
		
		List<ComponentSyncDTO> outOfSyncComponents = new ArrayList<ComponentSyncDTO>(outOfSyncComponentIds.size());
		for(ComponentSyncDTO compSync : compsSync) {
			
			if(!options.isInFilter(UUID.valueOf(compSync.getComponentItemId()), 1)) {
				continue;
			}
			if(outOfSyncComponentIds.contains(UUID.valueOf(compSync.getComponentItemId()))) {
				outOfSyncComponents.add(compSync);
			}
		}
		
		if (outOfSyncComponents.size() > 0) {
			
			// sort the resulting list of components
			Collections.sort(outOfSyncComponents, new ComponentSyncDTOComparator());
			
			for (ComponentSyncDTO compSync : outOfSyncComponents) {
				JSONObject comp = new JSONObject();
				comp.put(NAME, compSync.getComponentName());
				comp.put(Uuid, compSync.getComponentItemId());
				outOfsync.add(comp);
			}
			options.setFilesystemOutOfSync(true);
		}
	}

	/**
	 * Builds one component object: first its header, then optional current baseline, unresolved
	 * local changes and conflicts, then its outgoing, incoming and suspended sections. The calls
	 * are made in this order, so the output keys appear in that sequence when the object preserves
	 * insertion order.
	 */
	public static JSONObject jsonizeComponent(ParmsWorkspace ws, ComponentSyncDTO compSync,
			PendingChangesOptions options, String wsTargetItemId, IFilesystemRestClient client, IScmClientConfiguration config) throws FileSystemException
	{
		JSONObject comp = jsonizeComponentSync(compSync, wsTargetItemId, options);
		
		if(options.isPrinterEnabled(11)) {
			jsonizeCurrentBaseline(comp, ws, compSync.getComponentItemId(), compSync.getComponentName(), options, client, config);
		}
		if (options.isPrinterEnabled(2)) {
			jsonizeUnresolvedChanges(comp, compSync.getUnresolved(), ws.repositoryUrl, options);
		}
		if(options.isPrinterEnabled(3)) {
			jsonizeConflicts(comp, compSync.getUnresolved(), options);
		}
		
		// Conflict item ids are gathered from every unresolved folder, independent of printer
		// flags and filters. They are handed to the single state factory shared by the outgoing,
		// incoming and suspended sections.
		List<String> conflictItems = new ArrayList<String>();
		for (UnresolvedFolderSyncDTO unresolvedFolderSync : compSync.getUnresolved()) {
			for (ConflictSyncDTO conflictSync : unresolvedFolderSync.getConflicts()) {
				conflictItems.add(conflictSync.getVersionableItemId());
			}
		}
		
		ChangeSetStateFactory stateFactory = new ChangeSetStateFactory();
		stateFactory.setConflictItems(conflictItems);
		
		// The order matters: jsonizeOutgoing stores the current patch target and the current
		// outgoing change set on the shared factory, and the incoming and suspended sections then
		// reuse that factory with those values still set.
		jsonizeOutgoing(comp, ws, compSync, stateFactory, options, client, config);
		jsonizeIncoming(comp, ws, compSync, stateFactory, options, client, config);
		jsonizeSuspended(comp, compSync, stateFactory, options, client, config);
		return comp;
	}

	/**
	 * Writes the component's id, name and loaded flag. The direction, operation and type come from
	 * the first of four add/remove flags that is set, checked local-added, local-removed,
	 * target-added, target-removed in that order. If none is set, compType stays null and that
	 * null is what is put under the type key.
	 */
	public static JSONObject jsonizeComponentSync(ComponentSyncDTO compSync, String wsTargetItemId, PendingChangesOptions options) {
		JSONObject comp = new JSONObject();
		comp.put(Uuid, compSync.getComponentItemId());
		comp.put(NAME, compSync.getComponentName());
		comp.put(IS_COMP_LOADED, compSync.isLoaded());
		
		String compType = null;
		if (compSync.isLocalAddedType()) {
			comp.put(DIRECTION, Messages.PendingChangesUtil_OUTGOING);
			comp.put(OPERATION, Messages.PendingChangesUtil_ADDITION);
			compType = Messages.PendingChangesUtil_131;
		} else if (compSync.isLocalRemovedType()) {
			comp.put(DIRECTION, Messages.PendingChangesUtil_OUTGOING);
			comp.put(OPERATION, Messages.PendingChangesUtil_DELETION);
			compType = Messages.PendingChangesUtil_132;
		} else if (compSync.isTargetAddedType()) {
			comp.put(DIRECTION, Messages.PendingChangesUtil_INCOMING);
			comp.put(OPERATION, Messages.PendingChangesUtil_ADDITION);
			compType = Messages.PendingChangesUtil_133;
		} else if (compSync.isTargetRemovedType()) {
			comp.put(DIRECTION, Messages.PendingChangesUtil_INCOMING);
			comp.put(OPERATION, Messages.PendingChangesUtil_DELETION);
			compType = Messages.PendingChangesUtil_134;
		}
		comp.put(TYPE, compType);
		
		String targetWsRepoUrl = compSync.getTargetRepositoryUrl();
		String targetFlowItemId = compSync.getTargetWorkspaceItemId();
		String targetFlowName = compSync.getTargetWorkspaceName();
		ItemType targetWsType = compSync.isIsTargetStream() ? ItemType.STREAM : ItemType.WORKSPACE;
		
		// A component-level flow target is written only when it differs from the workspace-level
		// target passed in. With workspace target W1, a component target of W1 adds no key, while
		// W2 adds a flow-target object. A null wsTargetItemId means any non-null component target
		// is written.
		if (targetFlowItemId != null && !targetFlowItemId.equals(wsTargetItemId)) {
			JSONObject flowTgt = jsonizeFlowTarget(targetWsRepoUrl, targetFlowItemId, targetFlowName, targetWsType);
			comp.put(FLOWTARGET, flowTgt);
		}
		
		return comp;
	}

	/**
	 * Recursively renders a component hierarchy node. An inaccessible node gets the placeholder
	 * name from Messages.PendingChangesUtil_UNKNOWN instead of its name. Subcomponents and the
	 * baseline are added only when printer 38 is on. With printer 11 also on, the baseline is
	 * looked up by component id in the map, and the lookup is skipped quietly when there is no
	 * entry.
	 */
	public static JSONObject jsonizeComponentHierarchy(ComponentHierarchyDTO component, Map<String, BaselineDTO> baselines, PendingChangesOptions options) {
		JSONObject componentJson = new JSONObject();
		if (component.isAccessible()) {
			componentJson.put(NAME, component.getName());
		} else {
			componentJson.put(NAME, Messages.PendingChangesUtil_UNKNOWN);
		}
		componentJson.put(Uuid, component.getComponentItemId());
		
		componentJson.put(IS_ROOT, component.isRoot());
		componentJson.put(IS_IN_WORKSPACE, component.isInWorkspace());
        componentJson.put(IS_ACCESSIBLE, component.isAccessible());
        componentJson.put(IS_IN_CYCLE, component.isInCycle());
        componentJson.put(CONTAINS_SUBHIERARCHY_CYCLE, component.isBranchContainsCycles());
		
		if (options.isPrinterEnabled(38)) {
			JSONArray subcomponentsJson = new JSONArray();
			
			// The subcomponents are copied into a new list, so the sort happens on that local list
			// and not on the DTO's own list.
			List<ComponentHierarchyDTO> componentHierarchyDtos = new ArrayList<ComponentHierarchyDTO>(component.getSubcomponents());
			Collections.sort(componentHierarchyDtos, new ComponentHierarchyDTOComparator());
			for (ComponentHierarchyDTO child : componentHierarchyDtos) {
				JSONObject childJson = jsonizeComponentHierarchy(child, baselines, options);
				subcomponentsJson.add(childJson);
			}
			
			if (options.isPrinterEnabled(11)) {
				BaselineDTO baselineDto = baselines.get(component.getComponentItemId());
				if(baselineDto != null) {
					JSONObject baselineJson = jsonizeBaseline(baselineDto, options);
					componentJson.put(BASELINE, baselineJson);
				}
			}
			
			componentJson.put(SUBCOMPONENTS, subcomponentsJson);
		}
		return componentJson;
	}
	
	/**
	 * Only the name and item id are written. The baseline is attached later by the caller when
	 * printer 11 is on.
	 */
	private static JSONObject jsonizeWorkspaceComponent(WorkspaceComponentDTO componentDto) {
		JSONObject componentJson = new JSONObject();
		componentJson.put(NAME, componentDto.getName());
		componentJson.put(Uuid, componentDto.getItemId());
		return componentJson;
	}
	
	/**
	 * The key order here (name, uuid, type, url) differs from the workspace-level flow target
	 * built in jsonizeWorkspace, though the set of keys is the same.
	 */
	private static JSONObject jsonizeFlowTarget(String targetWsRepoUrl, String targetFlowItemId,
			String targetFlowName, ItemType targetWsType)
	{
		JSONObject flowTgt = new JSONObject();
		flowTgt.put(NAME, targetFlowName);
		flowTgt.put(Uuid, targetFlowItemId);
		flowTgt.put(TYPE, targetWsType.toString());
		flowTgt.put(URL, targetWsRepoUrl);
		return flowTgt;
	}
	
	/**
	 * Asks the server for at most one baseline history entry and writes the first entry's baseline
	 * as the component's current baseline. Nothing is written when there are no entries or when
	 * the entry's baseline is null. A server failure is wrapped with a message naming the
	 * component through AliasUtil.selector.
	 */
	public static void jsonizeCurrentBaseline(JSONObject comp, ParmsWorkspace ws, String compId, String compName,
			PendingChangesOptions options, IFilesystemRestClient client, IScmClientConfiguration config) throws FileSystemException
	{
		ParmsGetBaselines parms = new ParmsGetBaselines();
		parms.componentItemId= compId;
		parms.workspaceItemId = ws.workspaceItemId;
		parms.repositoryUrl = ws.repositoryUrl;
		parms.max = 1;
		
		GetBaselinesDTO baselinesDTO;
		try {
			baselinesDTO = client.getBaselines(parms, null);
		} catch (TeamRepositoryException e) {
			throw StatusHelper.wrap(NLS.bind(Messages.PendingChangesUtil_GET_BASELINES_FAILURE, 
					AliasUtil.selector(compName, UUID.valueOf(compId), ws.repositoryUrl, ItemType.COMPONENT)),
					e, new IndentingPrintStream(config.getContext().stderr()), ws.repositoryUrl);
		}
		
		List<BaselineHistoryEntryDTO> baselineHistroyEntries = baselinesDTO.getBaselineHistoryEntriesInWorkspace();
		if(baselineHistroyEntries.size() > 0) {
			BaselineDTO baseline = baselineHistroyEntries.get(0).getBaseline();
			if(baseline == null) {
				return;
			}
			JSONObject bl = new JSONObject();
			comp.put(BASELINE, bl);
			bl.put(ID, baseline.getId());
			bl.put(NAME, baseline.getName());
			bl.put(Uuid, baseline.getItemId());			
		}
	}

	/**
	 * Collects local changes from every unresolved folder whose target versionable passes filter
	 * slot 2, then sorts them with LocalChangeSyncDTOComparator. The unresolved key is added only
	 * when at least one change is kept. A null newPath is always passed, so these entries never
	 * carry a new-path key.
	 */
	public static void jsonizeUnresolvedChanges(JSONObject comp, List<UnresolvedFolderSyncDTO> unresolvedItemsSync, String repoUri, PendingChangesOptions options) {
		
		// convert LocalChangeSyncDTO changes into JSONObject changes
		List<LocalChangeSyncDTO> changesSync = new ArrayList<LocalChangeSyncDTO>();
		
		for(UnresolvedFolderSyncDTO unresolvedSync : unresolvedItemsSync) {
			for(LocalChangeSyncDTO localChangeSync : unresolvedSync.getLocalChanges()) {
				if(!options.isInFilter(UUID.valueOf(localChangeSync.getTargetVersionableItemId()), 2)) {
					continue;
				}
				changesSync.add(localChangeSync);
			}
		}
		
		if(changesSync.size() > 0) {
			// sort the resulting list of changes
			Collections.sort(changesSync, new LocalChangeSyncDTOComparator());
			
			JSONArray unresolved = new JSONArray();
			comp.put(UNRESOLVED, unresolved);
			for(LocalChangeSyncDTO changeSync : changesSync) {
				JSONObject chg = new JSONObject();
				jsonizeUnresolvedChange(chg, PendingChangesUtil.getChangeState(changeSync), changeSync.getPath(),
						null, changeSync.getTargetVersionableItemId(), changeSync.getTargetVersionableStateId(), repoUri, options);
				unresolved.add(chg);
			}
		}
	}
	
	/**
	 * Flattens the conflicts of all unresolved folders into one list before rendering, so a
	 * component's conflicts appear in a single array rather than grouped by folder.
	 */
	public static void jsonizeConflicts(JSONObject comp, List<UnresolvedFolderSyncDTO> unresolvedItemsSync, PendingChangesOptions options)
	{
		List<ConflictSyncDTO> allConflicts = new ArrayList<ConflictSyncDTO>();

		for(UnresolvedFolderSyncDTO unresolvedSync : unresolvedItemsSync) {
			allConflicts.addAll(unresolvedSync.getConflicts());
		}
		jsonizeConflictItems(comp, allConflicts, options);
	}

	/**
	 * Returns without touching comp when the list is empty. Otherwise the conflicts array is
	 * attached before filtering, so if filter slot 3 rejects every conflict the output still
	 * contains an empty conflicts array.
	 */
	public static void jsonizeConflictItems(JSONObject comp, List<ConflictSyncDTO> conflictsSync, PendingChangesOptions options)
	{
		// convert ConflictSyncDTO conflicts into JSONObject conflicts
		if(conflictsSync.size() == 0) return;
		
		JSONArray conflicts = new JSONArray();
		comp.put(CONFLICTS, conflicts);
		
		for(ConflictSyncDTO conflictSync : conflictsSync) {
			if(!options.isInFilter(UUID.valueOf(conflictSync.getVersionableItemId()), 3)) continue;

			JSONObject conflict = new JSONObject();
			conflict.put(STATE, PendingChangesUtil.getConflictState(conflictSync));
			conflict.put(PATH_HINT, conflictSync.getPathHint());
			conflict.put(TYPE_OUTGOING, conflictSync.getConflictTypeOutgoing());
			conflict.put(TYPE_PROPOSED, conflictSync.getConflictTypeProposed());
			conflict.put(Uuid, conflictSync.getVersionableItemId());
			conflicts.add(conflict);
		}
	}
	
	/**
	 * When the component has a current patch or a non-empty accept queue, the port queue is
	 * fetched one page at a time and rendered first. Its target change set id is stored on the
	 * state factory so that the change set states written afterwards can refer to it. Outgoing
	 * change sets need printer 8 and outgoing baselines need printer 15.
	 */
	public static void jsonizeOutgoing(JSONObject comp, ParmsWorkspace ws, ComponentSyncDTO compSync, ChangeSetStateFactory stateFactory,
			PendingChangesOptions options, IFilesystemRestClient client, IScmClientConfiguration config) throws FileSystemException
	{
		String currentPortTargetId = null;
		
		int pageSize = getPageSize(options, compSync);

		if (compSync.getCurrentPatch() != null || compSync.getAcceptQueueSize() > 0) {
			AcceptQueueDTO result = PortsUtil.getPorts(ws.repositoryUrl, ws, compSync.getComponentItemId(), pageSize, client, config);
			JSONPatchPrinter portChangeSets = PortsUtil.getChangeSets(ws.repositoryUrl, result, client, config);
			portChangeSets.jsonize(comp, options, config);
			currentPortTargetId = portChangeSets.getTargetChangeSetId();
			stateFactory.setCurrentPatchTargetChangeSetId(currentPortTargetId);
		}
		
		if (options.isPrinterEnabled(8)) {
			// The current outgoing change set is set on the factory just before rendering. Because
			// the factory is shared, the value also stays in place for the incoming and suspended
			// sections.
			stateFactory.setCurrentChangeSet(compSync.getCurrentOutgoingChangeSetItemId());
			jsonizeChangeSets(comp, OUTGOING_CHANGES, compSync.getOutgoingChangeSetsAfterBasis(), stateFactory, options, client, config);
		}
		if (options.isPrinterEnabled(15)) {
			// The target workspace comes from the component's own flow target, so the baseline
			// change-set requests compare against that target.
			ParmsWorkspace targetWs = new ParmsWorkspace(compSync.getTargetRepositoryUrl(), compSync.getTargetWorkspaceItemId());
			jsonizeBaselines(comp, OUTGOING_BASELINES, ws, targetWs, compSync.getComponentItemId(), compSync.getOutgoingBaselines(), stateFactory, options, client, config);
		}
	}

	/**
	 * Chooses the page size for the port query: an explicit positive maximum wins, then the accept
	 * queue size, then 10. With maxPorts 0 and a queue of 25 the result is 25. With maxPorts 5 it
	 * is 5. With both at 0 it is 10. The queue size is a long narrowed to int.
	 */
	private static int getPageSize(PendingChangesOptions options, ComponentSyncDTO compSync) {
		int maxPorts = options.getMaxPorts();
		int acceptQueueSize = (int) compSync.getAcceptQueueSize();

		if(maxPorts > 0) return maxPorts;
		if(acceptQueueSize > 0) return acceptQueueSize;
		return 10;
	}
	
	/**
	 * Incoming change sets are gated by printer 9 and incoming baselines by printer 16. They reuse
	 * the factory that the outgoing section already configured.
	 */
	public static void jsonizeIncoming(JSONObject comp, ParmsWorkspace ws, ComponentSyncDTO compSync, ChangeSetStateFactory stateFactory,
			PendingChangesOptions options, IFilesystemRestClient client, IScmClientConfiguration config) throws FileSystemException
	{
		if (options.isPrinterEnabled(9)) {		
			jsonizeChangeSets(comp, INCOMING_CHANGES, compSync.getIncomingChangeSetsAfterBasis(), stateFactory, options, client, config);
		}
		if (options.isPrinterEnabled(16)) {
			ParmsWorkspace targetWs = new ParmsWorkspace(compSync.getTargetRepositoryUrl(), compSync.getTargetWorkspaceItemId());
			jsonizeBaselines(comp, INCOMING_BASELINES, ws, targetWs, compSync.getComponentItemId(), compSync.getIncomingBaselines(), stateFactory, options, client, config);
		}
	}

	/**
	 * Suspended change sets are written under the suspended key only when printer 10 is on.
	 */
	public static void jsonizeSuspended(JSONObject obj, ComponentSyncDTO compSync, ChangeSetStateFactory stateFactory,
			PendingChangesOptions options, IFilesystemRestClient client, IScmClientConfiguration config) throws FileSystemException
	{
		if (options.isPrinterEnabled(10)) {
			jsonizeChangeSets(obj, SUSPENDED, compSync.getSuspended(), stateFactory, options, client, config);
		}
	}	
	
	/**
	 * Renders each baseline that passes filter slot 5. A baseline object that ends up empty,
	 * because printer 5 is off and no changes section was written, is dropped. The header key is
	 * added only when at least one baseline remains.
	 */
	public static void jsonizeBaselines(JSONObject comp, String baselineTypeHeader, ParmsWorkspace ws,
			ParmsWorkspace targetWs, String compId, List<BaselineSyncDTO> baselinesSync, ChangeSetStateFactory stateFactory,
			PendingChangesOptions options, IFilesystemRestClient client, IScmClientConfiguration config) throws FileSystemException
	{
		if (baselinesSync.size() == 0) return;
		
		JSONArray baselines = new JSONArray();
		
		for(BaselineSyncDTO baselineSync : baselinesSync) {
			
			if(!options.isInFilter(UUID.valueOf(baselineSync.getBaselineItemId()), 5)) {
				continue;
			}
			
			JSONObject bl = new JSONObject();
			jsonizeBaseline(bl, ws, targetWs, compId, baselineSync, stateFactory, options, client, config);
			if(bl.size() > 0) {
				baselines.add(bl);
			}
		}
		if(baselines.size() > 0) {
			comp.put(baselineTypeHeader, baselines);
		}
	}
	
	/**
	 * Writes the baseline's id, name and uuid under printer 5. With printers 12 and 4 both on, it
	 * fetches the change sets that the baseline brings between the active and target workspaces
	 * and nests them under the changes key.
	 */
	public static void jsonizeBaseline(JSONObject bl, ParmsWorkspace ws, ParmsWorkspace targetWs, String compId,
			BaselineSyncDTO baselineSync, ChangeSetStateFactory stateFactory,
			PendingChangesOptions options, IFilesystemRestClient client, IScmClientConfiguration config)
			throws FileSystemException {

		if (options.isPrinterEnabled(5)) {
			bl.put(ID, baselineSync.getBaselineId());
			bl.put(NAME, baselineSync.getBaselineName());
			bl.put(Uuid, baselineSync.getBaselineItemId());
		}

		// Both flags must be on. Each baseline then costs one getChangeSetsBaseline round trip,
		// and a failure stops the whole rendering with a wrapped error.
		if (options.isPrinterEnabled(12) && options.isPrinterEnabled(4)) {
			
			ParmsChangeSetsBaseline changeSetsBaseline = new ParmsChangeSetsBaseline();
			changeSetsBaseline.activeWorkspace = new ParmsWorkspace(ws.repositoryUrl, ws.workspaceItemId);
			changeSetsBaseline.targetWorkspace = new ParmsWorkspace(targetWs.repositoryUrl, targetWs.workspaceItemId);
			changeSetsBaseline.componentItemId = compId;
			changeSetsBaseline.baseline = new ParmsBaseline();
			changeSetsBaseline.baseline.baselineItemId = baselineSync.getBaselineItemId();
			// The baseline is resolved against the active workspace's repository URL, even though
			// the target workspace may sit in another repository.
			changeSetsBaseline.baseline.repositoryUrl = ws.repositoryUrl;
			BaselineSyncDTO baselineSyncResult;
			try {
				baselineSyncResult = client.getChangeSetsBaseline(changeSetsBaseline, null);
			} catch (TeamRepositoryException e) {
				throw StatusHelper.wrap(Messages.PendingChangesUtil_FETCH_CHANGESETS_FOR_BASELINE_FAILURE, e, new IndentingPrintStream(
						config.getContext().stderr()), ws.repositoryUrl);
			}

			jsonizeChangeSets(bl, CHANGES, baselineSyncResult.getChangeSets(), stateFactory, options, client, config);
		}
	}
	
	/**
	 * Convenience overload that passes no delivery info and no version identifiers. Headers
	 * therefore never get added-by or date-added, and changes never get version objects.
	 */
	public static int jsonizeChangeSets(JSONObject bl, String changeSetTypeHeader, List<ChangeSetSyncDTO> changeSetsSync,
			ChangeSetStateFactory stateFactory, PendingChangesOptions options, IFilesystemRestClient client, IScmClientConfiguration config)
					throws FileSystemException {
		return jsonizeChangeSets(bl, changeSetTypeHeader, changeSetsSync, stateFactory, options, client, config, null, null);		
	}

	/**
	 * Renders each change set that passes filter slot 4 and returns how many were written. The
	 * header key is added when something was written, or always when the configuration has JSON
	 * output enabled, so JSON output carries an empty array rather than omitting the key. A null
	 * state factory is replaced by a fresh one.
	 */
	public static int jsonizeChangeSets(JSONObject bl, String changeSetTypeHeader, List<ChangeSetSyncDTO> changeSetsSync,
			ChangeSetStateFactory stateFactory, PendingChangesOptions options, IFilesystemRestClient client, IScmClientConfiguration config, Map<String, PendingChangesUtil.DeliveryInfo> deliveryInfo, Map<String, ScmVersionableIdentifier> stateId2VersionIdentifiers)
			throws FileSystemException {

		if (stateFactory == null) {
			stateFactory = new ChangeSetStateFactory();
		}
		
		int changeSetCount = 0;
		JSONArray chgSets = new JSONArray();
		
		for (ChangeSetSyncDTO changeSetSync : changeSetsSync) {
			if (!options.isInFilter(UUID.valueOf(changeSetSync.getChangeSetItemId()), 4)) {
				continue;
			}
			JSONObject chgSet = new JSONObject();
			jsonizeChangeSet(chgSet, changeSetSync, stateFactory, options, client, config, deliveryInfo, stateId2VersionIdentifiers);
			chgSets.add(chgSet);
			changeSetCount++;
		}
		
		if (chgSets.size() > 0 || options.getConfig().isJSONEnabled()) {
			bl.put(changeSetTypeHeader, chgSets);
		}
		
		return changeSetCount++;
	}
	
	/**
	 * Fetches the given change sets, with their changes included, through a daemon client set up
	 * for repo. The results are rendered in the order of csIds and placed directly into chgs,
	 * because a null header is passed down.
	 */
	public static int jsonizeChangeSets2(JSONObject chgs, ITeamRepository repo, List<String> csIds, ChangeSetStateFactory stateFactory, PendingChangesOptions options,
			IndentingPrintStream printStream, IScmClientConfiguration config) throws FileSystemException {
			IFilesystemRestClient client = SubcommandUtil.setupDaemon(repo, config);
		
		// convert ChangeSetSyncDTO changesets into JSONObject changesets  
		
		ParmsGetChangeSets parms = new ParmsGetChangeSets();
		parms.repositoryUrl = repo.getRepositoryURI();
		parms.settings = new ParmsResolveChangeSet();
		parms.settings.includeChanges = true;
		parms.changeSetItemIds = csIds.toArray(new String[csIds.size()]);
		
		ChangeSetSyncDTO changeSetsSync[];
		try {
			changeSetsSync = client.getChangeSets(parms, null);
		} catch (TeamRepositoryException e) {
			throw StatusHelper.wrap(Messages.PendingChangesUtil_GET_CHANGESETS_FAILURE, e, new IndentingPrintStream(
					config.getContext().stderr()), parms.repositoryUrl);
		}
		
		List<ChangeSetSyncDTO> csList = new ArrayList<ChangeSetSyncDTO>(changeSetsSync.length); 
		// Reorders the results to match csIds without relying on the server's array order. With
		// csIds [B, A] and a server result of [A, B], B is rendered before A. An id the server did
		// not return is left out, and an id repeated in csIds is rendered once per occurrence.
		for(String csId : csIds) {
			for(ChangeSetSyncDTO cs : changeSetsSync) {
				if(csId.equals(cs.getChangeSetItemId())) {
					csList.add(cs);
					break;
				}
			}
		}
		
		return jsonizeChangeSets(chgs, null, csList, stateFactory, options, client, config);		
	}
	
	/**
	 * Each section of a change set is gated by its own printer: 4 for the header, 20 for the
	 * component, 6 for changes, 7 for work items, 21 for OSLC links and 31 for the original
	 * source. The hidden and inaccessible change counts are written only when positive.
	 */
	public static void jsonizeChangeSet(JSONObject chg, ChangeSetSyncDTO changeSetSync, ChangeSetStateFactory stateFactory,
			PendingChangesOptions options, IFilesystemRestClient client, IScmClientConfiguration config, Map<String, PendingChangesUtil.DeliveryInfo> deliveryInfo,
			Map<String, ScmVersionableIdentifier> stateId2VersionIdentifiers)
					throws FileSystemException {

		if (options.isPrinterEnabled(4)) {
			jsonizeChangeSetHeader(chg, changeSetSync, stateFactory, options, config, deliveryInfo);
		}
		if (options.isPrinterEnabled(20)) {
			JSONObject jComp = new JSONObject();
			jComp.put(NAME, changeSetSync.getComponentName());
			jComp.put(Uuid, changeSetSync.getComponentItemId());
			jComp.put(URL, changeSetSync.getRepositoryUrl());
			chg.put(COMPONENT, jComp);
		}
		if (options.isPrinterEnabled(6)) {
			jsonizeChanges(chg, changeSetSync.getChanges(), changeSetSync.getRepositoryUrl(), stateFactory, options, stateId2VersionIdentifiers);
			if (changeSetSync.getHiddenChanges() > 0) {
				chg.put(HIDDEN_CHANGES, changeSetSync.getHiddenChanges());
			}
			if (changeSetSync.getInaccessibleChanges() > 0) {
				chg.put(INACCESSIBLE_CHANGES, changeSetSync.getInaccessibleChanges());
			}
		}
		if (options.isPrinterEnabled(7)) {
			jsonizeWorkItems(chg, changeSetSync.getWorkItems(), changeSetSync.getRepositoryUrl(), options);
		}
		if (options.isPrinterEnabled(21)) {
			jsonizeOslcLinks(chg, changeSetSync.getOslcLinks(), options);
		}
		if(options.isPrinterEnabled(31)) {
			// For a change set that has an original source, one more server fetch loads that
			// source change set. Only its header is rendered, without delivery info, under the
			// source key.
			ChangeSetSourceDTO portSourceDTO = changeSetSync.getOriginalSource();
			if(portSourceDTO != null) {
				JSONObject sourceObj = new JSONObject();
				ChangeSetSyncDTO sourceDTO = PortsUtil.getChangeSet(changeSetSync.getRepositoryUrl(), portSourceDTO, false, client, config);
				jsonizeChangeSetHeader(sourceObj, sourceDTO, stateFactory, options, config);
				chg.put(SOURCE, sourceObj);
			}
		}
	}

	public static void jsonizeChangeSetHeader(JSONObject chg, ChangeSetSyncDTO changeSetSync, ChangeSetStateFactory stateFactory, PendingChangesOptions options, IScmClientConfiguration config) {
		jsonizeChangeSetHeader(chg, changeSetSync, stateFactory, options, config, null);
	}
		
	/**
	 * Writes the change set's id, repository URL, state from the factory, author, modification
	 * time and comment, plus optional delivery and work-item details. The state depends on
	 * whatever the factory was configured with before this call.
	 */
	public static void jsonizeChangeSetHeader(JSONObject chg, ChangeSetSyncDTO changeSetSync, ChangeSetStateFactory stateFactory, PendingChangesOptions options, IScmClientConfiguration config, Map<String, PendingChangesUtil.DeliveryInfo> deliveryInfo) {
		chg.put(Uuid, changeSetSync.getChangeSetItemId());
		chg.put(URL, changeSetSync.getRepositoryUrl());
		chg.put(STATE, stateFactory.getChangeSetState(changeSetSync));
		
		String authorName = changeSetSync.getAuthorContributorName();
		// With printer 23 on, the author name is blanked when the author is the contributor logged
		// in to the change set's repository. If looking up that repository throws
		// IllegalArgumentException, csRepo stays null and the name is kept.
		if(options.isPrinterEnabled(23)) {
			ITeamRepository csRepo = null;
			try {
				csRepo = RepoUtil.getSharedRepository(changeSetSync.getRepositoryUrl(), true);
			} catch(IllegalArgumentException e) {}
			if(csRepo != null && changeSetSync.getAuthorContributorItemId().equals(csRepo.loggedInContributor().getItemId().getUuidValue())) {
				authorName = "";
			}
		}
		chg.put(AUTHOR, authorName);
		
		// Delivery details are written only when a map was supplied, printer 34 is on and the map
		// has an entry for this change set's item id.
		if (deliveryInfo != null && options.isPrinterEnabled(34)) {
			String id = changeSetSync.getChangeSetItemId();
			DeliveryInfo info = deliveryInfo.get(id);
			if (info != null) {
				chg.put(ADDED_BY, info.getDeliveredBy());
				chg.put(DATE_ADDED, info.getDeliveryDate());
			}
		}
		
		// The pattern uses hh for a 12-hour clock and a for the AM/PM marker.
		// SubcommandUtil.getDateFormat receives the configuration along with the pattern.
		SimpleDateFormat sdf = SubcommandUtil.getDateFormat("dd-MMM-yyyy hh:mm a", config); //$NON-NLS-1$
		chg.put(MODIFIED, sdf.format(new Date(changeSetSync.getLastChangeDate())));
		String comment = changeSetSync.getChangeSetComment();
		// A missing or empty comment becomes the Messages.PendingChangesUtil_13 text. Otherwise a
		// limit of 60 is passed to sanitizeText unless verbose, and the result is wrapped in the
		// PendingChangesUtil_85 message.
		if (comment == null || comment.length() == 0) {
			comment = Messages.PendingChangesUtil_13;
		} else {
			int commentLen = comment.length();
			if (!options.isVerbose()) {
				commentLen = 60;
			}
			comment = NLS.bind(Messages.PendingChangesUtil_85, SubcommandUtil.sanitizeText(comment, commentLen, true));
		}
		chg.put(COMMENT, comment);
		
		// The label comes from the first work item if any. Otherwise it comes from the first OSLC
		// link, using the resolved description when present and the local one otherwise, with HTML
		// sanitized. Other links and work items are ignored here.
		if(options.isPrinterEnabled(22) && (changeSetSync.getWorkItems().size() > 0 || changeSetSync.getOslcLinks().size() > 0)) {
			String workItemLabel;
			if (changeSetSync.getWorkItems().size() > 0) {
				WorkItemSyncDTO workItemSync = changeSetSync.getWorkItems().get(0);
				workItemLabel = workItemSync.getLabel();
			}
			else {
				OslcLinkDTO oslcLinkSync = changeSetSync.getOslcLinks().get(0);
				if (oslcLinkSync.getResolvedDescription() != null) {
					workItemLabel = oslcLinkSync.getResolvedDescription();
				}
				else {
					workItemLabel = oslcLinkSync.getLocalDescription();
				}
				workItemLabel = SubcommandUtil.sanitizeHTMLText(workItemLabel);
			}
			// The label goes through ChangeRequestInfo, so a numeric prefix such as "12: ..." is
			// shown with the id message and verbosity controls the 60-character limit.
			ChangeRequestInfo wiInfo = new ChangeRequestInfo(workItemLabel);
			workItemLabel = wiInfo.getDisplayString(options.isVerbose());
			chg.put(WORKITEM_LABEL, workItemLabel);
		}
	}

	/**
	 * Flattens the changes of every folder, keeps those whose versionable passes filter slot 6 and
	 * sorts them with ChangeSyncDTOComparator. The changes key is added only when at least one
	 * change is kept.
	 */
	public static void jsonizeChanges(JSONObject chgSet, List<ChangeFolderSyncDTO> changeFoldersSync, String repoUri,
			ChangeSetStateFactory stateFactory, PendingChangesOptions options, Map<String, ScmVersionableIdentifier> stateId2VersionIdentifiers) {
		
		// convert ChangeFolderSyncDTO changes into ChangeSyncDTO
		List<ChangeSyncDTO> changes = new ArrayList<ChangeSyncDTO>();
		
		for(ChangeFolderSyncDTO changeFolderSync : changeFoldersSync) {
			for(ChangeSyncDTO changeSync : changeFolderSync.getChanges()) {
				if(!options.isInFilter(UUID.valueOf(changeSync.getVersionableItemId()), 6)) {
					continue;
				}
				changes.add(changeSync);
			}
		}
		
		if(changes.size() > 0) {
			// sort the resulting list of changes
			Collections.sort(changes, new ChangeSyncDTOComparator());
			
			JSONArray chgs = new JSONArray();
			chgSet.put(CHANGES, chgs);
			
			for(ChangeSyncDTO changeSync : changes) {
				JSONObject chg = new JSONObject();
				jsonizeChange(chg, changeSync, stateFactory, repoUri, options, stateId2VersionIdentifiers);
				chgs.add(chg);
			}
		}
	}

	/**
	 * Display paths are normalized with a folder flag taken from the versionable type, so folder
	 * and file paths can be rendered differently. The new path appears only for changes that have
	 * a new path hint. The before state is written only when it is non-null.
	 */
	private static void jsonizeChange(JSONObject chg,ChangeSyncDTO changeSync, ChangeSetStateFactory stateFactory,
			String repoUri, PendingChangesOptions options, Map<String, ScmVersionableIdentifier> stateId2VersionIdentifiers) {
		String changePath = PendingChangesUtil.standardizeDisplayPath(changeSync.getPathHint(), changeSync.getVersionableItemType().equals("folder")); //$NON-NLS-1$
		chg.put(STATE, stateFactory.getChangeState(changeSync));
		chg.put(PATH, changePath);
		if (changeSync.getNewPathHint() != null) {
			String newPath = PendingChangesUtil.standardizeDisplayPath(changeSync.getNewPathHint(), changeSync.getVersionableItemType().equals("folder")); //$NON-NLS-1$
			chg.put(NEW_PATH, newPath);
		}
		chg.put(Uuid, changeSync.getVersionableItemId());
		chg.put(STATE_ID, changeSync.getAfterStateId());
		if (changeSync.getBeforeStateId() != null) {
			chg.put(BEFORE_STATE, changeSync.getBeforeStateId());
		}
		// Version objects are added only when an identifier map was supplied and it has an entry
		// for the state id. A state without an entry just gets no version key.
		if(stateId2VersionIdentifiers != null && changeSync.getAfterStateId() != null) {
			ScmVersionableIdentifier vid = stateId2VersionIdentifiers.get(changeSync.getAfterStateId());
			if(vid != null) {
				chg.put(AFTER_VERSION, jsonizeVersionId(vid));
			}
		}
		if(stateId2VersionIdentifiers != null && changeSync.getBeforeStateId() != null) {
			ScmVersionableIdentifier vid = stateId2VersionIdentifiers.get(changeSync.getBeforeStateId());
			if(vid != null) {
				chg.put(BEFORE_VERSION, jsonizeVersionId(vid));
			}			
		}
		// The merges key is always written, as an empty array when the change has no merge states.
		// Each merge carries its state id and, when the map resolves it, a version object.
		JSONArray merges = new JSONArray(changeSync.getMergeStates().size());
		for(String mergeStateId : changeSync.getMergeStates()) {
			JSONObject merge = new JSONObject();
			merge.put(STATE_ID, mergeStateId);
			if(stateId2VersionIdentifiers != null) {
				ScmVersionableIdentifier vid = stateId2VersionIdentifiers.get(mergeStateId);
				if(vid != null) {
					merge.put(VERSION, jsonizeVersionId(vid));
				}
			}
			merges.add(merge);
		}
		chg.put(MERGED_STATES, merges);
		// Written for every change, so a consumer can tell when the details of a change could not
		// be loaded.
		chg.put(INACCESSIBLE_CHANGE, changeSync.isMissingDetails());
	}
	
	/**
	 * The state and path are always written. The uuid needs printer 14 and the state id needs
	 * printer 26.
	 */
	private static void jsonizeUnresolvedChange(JSONObject chg, JSONObject changeState, String changePath, String newPath,
			String versionableItemId, String versionableStateId, String repoUri, PendingChangesOptions options) {
		chg.put(STATE, changeState);
		chg.put(PATH, changePath);
		if (newPath != null) {
			chg.put(NEW_PATH, newPath);
		}
		if(options.isPrinterEnabled(14)) {
			chg.put(Uuid, versionableItemId);
		}
		if(options.isPrinterEnabled(26)) {
			chg.put(STATE_ID, versionableStateId);
		}
	}

	/**
	 * Returns early only for an empty input list. If filter slot 7 rejects every work item, an
	 * empty workitems array is still written together with the URL.
	 */
	public static void jsonizeWorkItems(JSONObject chg, List<WorkItemSyncDTO> workItemsSync, String repoUri,
			PendingChangesOptions options) {
		if (workItemsSync.size() == 0) return;
		
		JSONArray wrkitems = new JSONArray();
		for(WorkItemSyncDTO workItemSync : workItemsSync) {

			if(!options.isInFilter(UUID.valueOf(workItemSync.getWorkItemItemId()), 7)) {
				continue;
			}
			
			JSONObject wrkitem = new JSONObject();
			jsonizeWorkItem(wrkitem, workItemSync, repoUri, options);
			wrkitems.add(wrkitem);
		}
		chg.put(WORKITEMS, wrkitems);
		chg.put(URL, repoUri);
	}

	/**
	 * The parsed id is written under both the id key and the workitem-number key. It is -1 when
	 * the label has no numeric prefix before a colon. The label is limited unless verbose.
	 */
	public static void jsonizeWorkItem(JSONObject wrkitem, WorkItemSyncDTO workItemSync, String repoUri,
		PendingChangesOptions options) {
		ChangeRequestInfo wiInfo = new ChangeRequestInfo(workItemSync.getLabel());
		wrkitem.put(ID, wiInfo.getId());
		wrkitem.put(WORKITEM_NUM, wiInfo.getId());
		wrkitem.put(WORKITEM_LABEL, wiInfo.getLabel(options.isVerbose()));
		wrkitem.put(Uuid, workItemSync.getWorkItemItemId());
	}
	
	/**
	 * Overload for hierarchy nodes: the number and summary come straight from the work item DTO,
	 * without parsing, and no id key is written.
	 */
	public static void jsonizeWorkItem(JSONObject wiHierarchyObj, WorkItemDTO workItem, PendingChangesOptions options) {
		wiHierarchyObj.put(WORKITEM_NUM, workItem.getId());
		wiHierarchyObj.put(WORKITEM_LABEL, workItem.getSummary());
		wiHierarchyObj.put(Uuid, workItem.getItemId());
	}

	/**
	 * Renders each hierarchy node, calling jsonizeWorkItemHierarchy, which recurses back here for
	 * children, and returns how many nodes were written at this level only, not counting
	 * descendants. The key is added only for a non-empty list.
	 */
	public static int jsonizeWorkItemHierarchyList(JSONObject outerObj, String workItemsKey, List<WorkItemHierarchyNodeDTO> wiHierarchyList,
			Map<String,ChangeSetSyncDTO> csList, PendingChangesOptions options, IFilesystemRestClient client, IScmClientConfiguration config) throws FileSystemException {

		int wiCount = 0;
		JSONArray wiHierarchiesObj = new JSONArray();
		for (WorkItemHierarchyNodeDTO wiHierarchy : wiHierarchyList) {
			JSONObject wiHierarchyObj = new JSONObject();
			jsonizeWorkItemHierarchy(wiHierarchyObj, workItemsKey, wiHierarchy, csList, options, client, config);			
			wiHierarchiesObj.add(wiHierarchyObj);
			wiCount++;
		}		
		if (wiHierarchiesObj.size() > 0) {
			outerObj.put(workItemsKey, wiHierarchiesObj);
		}
		return wiCount++;
	}
	
	/**
	 * Each node lists only the change sets found in csList by item id; those missing from the map
	 * are skipped. Each node gets a fresh state factory. Children are nested under the same
	 * workItemsKey inside this node.
	 */
	public static void jsonizeWorkItemHierarchy(JSONObject wiHierarchyObj, String workItemsKey,
			WorkItemHierarchyNodeDTO wiHierarchy, Map<String, ChangeSetSyncDTO> csList,
			PendingChangesOptions options, IFilesystemRestClient client, IScmClientConfiguration config) throws FileSystemException {
		
		wiHierarchyObj.put(URL, wiHierarchy.getRepositoryURL());
		jsonizeWorkItem(wiHierarchyObj, wiHierarchy.getWorkItem(), options);
		
		List<ChangeSetSyncDTO> changeSetsSync = new ArrayList<ChangeSetSyncDTO>();
		for(ChangeSetDTO cs : wiHierarchy.getChangeSets()) {
			ChangeSetSyncDTO csSync = csList.get(cs.getItemId());
			if(csSync != null) {
				changeSetsSync.add(csSync);
			}
		}
		jsonizeChangeSets(wiHierarchyObj, CHANGESETS, changeSetsSync, new ChangeSetStateFactory(), options, client, config);
		jsonizeWorkItemHierarchyList(wiHierarchyObj, workItemsKey, wiHierarchy.getChildren(), csList, options, client, config);
	}

	/**
	 * A null or empty list adds nothing. Links are not filtered, and the change-requests key lists
	 * every link in input order.
	 */
	public static void jsonizeOslcLinks(JSONObject chg, List<OslcLinkDTO> oslcLinksSync, 
			PendingChangesOptions options) {
		if (oslcLinksSync == null || oslcLinksSync.size() == 0) return;
		
		JSONArray oslcLinks = new JSONArray();
		for(OslcLinkDTO oslcLinkSync : oslcLinksSync) {
			JSONObject oslcLink = new JSONObject();
			jsonizeOslcLink(oslcLink, oslcLinkSync, options);
			oslcLinks.add(oslcLink);
		}
		chg.put(CHANGE_REQUESTS, oslcLinks);
	}

	/**
	 * Prefers the resolved description over the local one and sanitizes its HTML. The display
	 * string is always built in verbose mode, so no length limit is applied. A null target URI is
	 * replaced by a placeholder message rather than omitted.
	 */
	public static void jsonizeOslcLink(JSONObject oslcLink, OslcLinkDTO oslcLinkSync, 
			PendingChangesOptions options) {
		String oslcLabel;
		if (oslcLinkSync.getResolvedDescription() != null) {
			oslcLabel = oslcLinkSync.getResolvedDescription();
		}
		else {
			oslcLabel = oslcLinkSync.getLocalDescription();
		}
		oslcLabel = SubcommandUtil.sanitizeHTMLText(oslcLabel);
		ChangeRequestInfo oslcInfo = new ChangeRequestInfo(oslcLabel);
		oslcLink.put(INFO, oslcInfo.getDisplayString(true));
		String targetUri = oslcLinkSync.getTargetUri();
		if (targetUri == null) {
			oslcLink.put(TARGET_URI, Messages.PendingChangesUtil_NO_TARGET_URI);
		}
		else {
			oslcLink.put(TARGET_URI, targetUri);
		}	
	}
	
	/**
	 * Resolves each handle to its workspace through one repository lookup per handle, then
	 * delegates with ParmsWorkspace entries built on repo's URI.
	 */
	public static void jsonizeWorkspacesCustomAttributes(JSONArray wses, ITeamRepository repo, List<IWorkspaceHandle> wsHandles,
			 PendingChangesOptions options, IFilesystemRestClient client, IScmClientConfiguration config) throws FileSystemException
	 {
		List<ParmsWorkspace> wsList = new ArrayList<ParmsWorkspace>(wsHandles.size());
		for (IWorkspaceHandle wsHandle : wsHandles) {
			WorkspaceDTO ws = RepoUtil.getWorkspaceById(wsHandle.getItemId().getUuidValue(), repo, config);
			wsList.add(new ParmsWorkspace(repo.getRepositoryURI(), ws.getWorkspace().getItemId().getUuidValue()));
		}
		jsonizeWorkspacesCustomAttributes(wses, repo, client, wsList, options, config);
	
	 }

	/**
	 * Fetches custom attributes for each workspace that passes filter slot 0 and writes identity,
	 * owner and properties. The first TeamRepositoryException stops the whole loop with a wrapped
	 * error, so earlier entries stay in wses but later ones are not attempted.
	 */
	public static void jsonizeWorkspacesCustomAttributes(JSONArray wses, ITeamRepository repo, IFilesystemRestClient client,
			List<ParmsWorkspace> workspaces, PendingChangesOptions options, 
			IScmClientConfiguration config) throws FileSystemException {
		Map<UUID, String> ownerIdToName = new HashMap<UUID, String>();
		for (ParmsWorkspace ws : workspaces) {
			if(!options.isInFilter(UUID.valueOf(ws.workspaceItemId), 0)) {
				continue;
			}
			try {
				
				// The request is built from repo's URI and the workspace handle's id, not from the
				// repository URL stored in the ParmsWorkspace.
				ParmsWorkspace parmsWs = new ParmsWorkspace(repo.getRepositoryURI(), ws.getWorkspaceHandle().getItemId().getUuidValue());
				WorkspaceCustomAttributesDTO wsCustomAttrs = client.getWorkspaceCustomAttributes(parmsWs, null);
				
				WorkspaceDetailsDTO wsDetails = wsCustomAttrs.getWorkspace();
				JSONObject val = new JSONObject();
				if(options.isPrinterEnabled(0)) {
					val.put(NAME, wsDetails.getName());
					val.put(Uuid, wsDetails.getItemId());
					val.put(URL, wsDetails.getRepositoryURL());
					if (wsDetails.isStream())
						val.put(TYPE, ItemType.STREAM.toString());
					else
						val.put(TYPE, ItemType.WORKSPACE.toString());
					if (options.isPrinterEnabled(18))
						val.put(DESC, wsDetails.getDescription());
				}
				// Owner names are cached by owner item id for the length of this call, so
				// workspaces that share an owner trigger one lookup. A null name from getOwnerName
				// is not cached and is looked up again next time.
				String ownerName = ownerIdToName.get(wsDetails.getOwner().getItemId());
				if (ownerName == null) {
					ownerName = RepoUtil.getOwnerName(wsDetails.getOwner(), repo, config);
					ownerIdToName.put(wsDetails.getOwner().getItemId(), ownerName);
				}
				val.put(OWNER, ownerName);

				// Properties are emitted in the custom-attribute map's iteration order. An empty
				// map adds no custom_attributes key.
				List<Map.Entry<String,String>> map = new ArrayList<Map.Entry<String,String>>(wsCustomAttrs.getCustomAttributes().entrySet());
				JSONArray props = new JSONArray();
				for (Map.Entry<String,String> entry : map) {
					JSONObject prop = new JSONObject();
					prop.put(PROPERTY, entry.getKey()); 
					prop.put(VALUE, entry.getValue());
					props.add(prop);
				}
				if (props.size() > 0) {
					val.put(CUSTOM_ATTRIBUTES, props); 
				}
				if (val.size() > 0)
					wses.add(val);	
			} catch (TeamRepositoryException e) {
				throw StatusHelper.wrap(Messages.PendingChangesUtil_UNABLE_TO_GET_WORKSPACE_DETAILS, e, new IndentingPrintStream(
						config.getContext().stderr()));
			}			
		}		
	}
	
	/**
	 * Renders stored workspace details rather than a sync result. Identity is written under
	 * printer 0 (with the description under 18), the flow target whenever details for it are
	 * passed, and components under printer 1.
	 */
	public static JSONObject jsonizeWorkspace(WorkspaceDetailsDTO wsDetails, WorkspaceDetailsDTO wsFlowDetails, PendingChangesOptions options) throws FileSystemException {
		JSONObject ws = new JSONObject();
		if(options.isPrinterEnabled(0)) {
			ws.put(NAME, wsDetails.getName());
			ws.put(Uuid, wsDetails.getItemId());
			ws.put(URL, wsDetails.getRepositoryURL());
			if (wsDetails.isStream())
				ws.put(TYPE, ItemType.STREAM.toString());
			else
				ws.put(TYPE, ItemType.WORKSPACE.toString());
			if (options.isPrinterEnabled(18))
				ws.put(DESC, wsDetails.getDescription());
		}
		
		if (wsFlowDetails != null) {			
			JSONObject flowTgt = new JSONObject();
			flowTgt.put(NAME, wsFlowDetails.getName());
			flowTgt.put(Uuid, wsFlowDetails.getItemId());
			flowTgt.put(URL, wsFlowDetails.getRepositoryURL());
			ItemType targetWsType = wsFlowDetails.isStream() ? ItemType.STREAM : ItemType.WORKSPACE;
			flowTgt.put(TYPE, targetWsType.toString());			
			ws.put(FLOWTARGET, flowTgt);
		}
		
		if(options.isPrinterEnabled(1)) {
			JSONArray jsonComponents = jsonizeComponents(wsDetails, options);
			ws.put(COMPONENTS, jsonComponents);
		}
		
		return ws;
	}
	
	/**
	 * Builds the component list for a workspace. With printer 38 it builds one nested tree per
	 * root hierarchy; otherwise it builds a flat list sorted by name. Both forms skip components
	 * that fail filter slot 1. With printer 11, each top-level entry then gets its baseline, found
	 * by the uuid already written into it.
	 */
	public static JSONArray jsonizeComponents(WorkspaceDetailsDTO workspace, PendingChangesOptions options)
	{
		JSONArray componentJsons = new JSONArray();
		List<WorkspaceComponentDTO> componentDtos = workspace.getComponents();
		List<ComponentHierarchyDTO> componentHierarchyDtos = workspace.getComponentHierarchies();
		
		Map<String, BaselineDTO> baselines = new HashMap<String, BaselineDTO>();
		// Baselines are keyed by component item id from the flat component list. A component
		// without a baseline maps to null, which leaves its entry without a baseline key.
		for (WorkspaceComponentDTO comp : componentDtos) {
			baselines.put(comp.getItemId(), comp.getBaseline());
		}
		
		if (options.isPrinterEnabled(38)) { 
			// Lists are copied before sorting, so the sorts run on local lists rather than on the
			// workspace DTO's own lists.
			componentHierarchyDtos = new ArrayList<ComponentHierarchyDTO>(componentHierarchyDtos);
			Collections.sort(componentHierarchyDtos, new ComponentHierarchyDTOComparator());
			for (ComponentHierarchyDTO componentHieararchyDto : componentHierarchyDtos) {
				if(!options.isInFilter(UUID.valueOf(componentHieararchyDto.getComponentItemId()), 1)) {
					continue;
				}
				// Only root nodes start a tree here. Non-root hierarchy nodes appear only as
				// descendants through the recursion in jsonizeComponentHierarchy.
				if (componentHieararchyDto.isRoot()) {
					JSONObject componentJson = jsonizeComponentHierarchy(componentHieararchyDto, baselines, options);
					componentJsons.add(componentJson);					
				}
			}
		} else {
			componentDtos = new ArrayList<WorkspaceComponentDTO>(componentDtos);
			Collections.sort(componentDtos, new Comparator<WorkspaceComponentDTO>() {
				public int compare(WorkspaceComponentDTO o1, WorkspaceComponentDTO o2) {
					// Flat components are compared by name only, ignoring case, with no fallback
					// to id for equal names.
					return o1.getName().compareToIgnoreCase(o2.getName());
				}
			});
			for (WorkspaceComponentDTO componentDto : componentDtos) {
				if(!options.isInFilter(UUID.valueOf(componentDto.getItemId()), 1)) {
					continue;
				}
				JSONObject componentJson = jsonizeWorkspaceComponent(componentDto);
				componentJsons.add(componentJson);
			}
		}
		
		if (options.isPrinterEnabled(11)) {
			for (JSONObject componentJson : componentJsons) {				
				BaselineDTO baselineDto = baselines.get(componentJson.get(Uuid));
				if (baselineDto != null) {
					JSONObject baselineJson = jsonizeBaseline(baselineDto, options);
					componentJson.put(BASELINE, baselineJson);
				}				
			}
		}
		return componentJsons;
	}
	
	/**
	 * Logs into the flow-target repositories of workspaces (filter slot 0) and components (filter
	 * slot 1) that the daemon does not yet list. A repository is logged into only when its
	 * connection info is cached; others are skipped without error. Each new login is added to the
	 * known list, so a repository shared by several targets is logged into once.
	 */
	static void loginToCollabRepos(SyncViewDTO syncView, IFilesystemRestClient client, IScmClientConfiguration config, PendingChangesOptions options)
			throws FileSystemException {
		
		TeamRepositoriesDTO teamRepositories = client.getTeamRepositories(null);
		List<String> teamRepoUris = new ArrayList<String>(teamRepositories.getRepositories().size());
		for(TeamRepositoryDTO teamRepository : teamRepositories.getRepositories()) {
			teamRepoUris.add(teamRepository.getRepositoryURI());
		}
		
		// log into flow target repositories that have cached connection info and are not logged in yet
		for(WorkspaceSyncDTO wsSync : syncView.getWorkspaces()) {
			if(!options.isInFilter(UUID.valueOf(wsSync.getWorkspaceItemId()), 0)) {
				continue;
			}
			if(wsSync.getTargetRepositoryUrl() != null && !teamRepoUris.contains(wsSync.getTargetRepositoryUrl())
					&& ((ScmClientConfiguration)config).isConnectionInfoCached(wsSync.getTargetRepositoryUrl())) {
				RepoUtil.login(config, client, ((ScmClientConfiguration)config).getConnectionInfo(wsSync.getTargetRepositoryUrl()));
				teamRepoUris.add(wsSync.getTargetRepositoryUrl());
			}
			
			for(ComponentSyncDTO compSync : wsSync.getComponents()) {
				if(!options.isInFilter(UUID.valueOf(compSync.getComponentItemId()), 1)) {
					continue;
				}
				if(compSync.getTargetRepositoryUrl() != null && !teamRepoUris.contains(compSync.getTargetRepositoryUrl())
						&& ((ScmClientConfiguration)config).isConnectionInfoCached(compSync.getTargetRepositoryUrl())) {
					RepoUtil.login(config, client, ((ScmClientConfiguration)config).getConnectionInfo(compSync.getTargetRepositoryUrl()));
					teamRepoUris.add(compSync.getTargetRepositoryUrl());
				}
			}
		}
	}

	/**
	 * Base object with id, name, uuid and url, for items that have a numeric id as well as an item
	 * id.
	 */
	public static JSONObject jsonize(int id, String name, String uuid, String url)
	{
		JSONObject jObj = new JSONObject();
		jObj.put(ID, id);
		jObj.put(NAME, name);
		jObj.put(Uuid, uuid);
		jObj.put(URL, url);
		return jObj;
	}

	/**
	 * Chained builders: this overload adds the owner to the typed form, which adds the
	 * stream/workspace type to the plain name/uuid/url form.
	 */
	public static JSONObject jsonize(String name, String uuid, String url, boolean isStream, String ownerName)
	{
		JSONObject jObj = jsonize(name, uuid, url, isStream);
		jObj.put(OWNER, ownerName);
		return jObj;
	}
	
	public static JSONObject jsonize(String name, String uuid, String url, boolean isStream)
	{
		JSONObject jObj = jsonize(name, uuid, url);
		ItemType type = isStream ? ItemType.STREAM : ItemType.WORKSPACE;
		jObj.put(TYPE, type.toString());
		return jObj;
	}
	
	public static JSONObject jsonize(String name, String uuid, String url)
	{
		JSONObject jObj = new JSONObject();
		jObj.put(NAME, name);
		jObj.put(Uuid, uuid);
		jObj.put(URL, url);
		return jObj;
	}	

	/**
	 * The message is bound with a selector for the item, built from its name, uuid, URL and type.
	 * It becomes the single entry of a new messages array.
	 */
	public static JSONObject jsonizeResult(String mesg, String name, String uuid, String url, ItemType itemType)
	{
		JSONObject jObj = jsonize(name, uuid, url);
		JSONArray mesgs = new JSONArray();
		mesgs.add(NLS.bind(mesg, AliasUtil.selector(name, UUID.valueOf(uuid), url, itemType)));
		jObj.put(MESGS, mesgs);
		return jObj;
	}
	
	public static JSONObject jsonizeResult(String mesg, int id, String name, String uuid, String url, ItemType itemType)
	{
		JSONObject jObj = jsonize(id, name, uuid, url);
		JSONArray mesgs = new JSONArray();
		mesgs.add(NLS.bind(mesg, AliasUtil.selector(name, UUID.valueOf(uuid), url, itemType)));
		jObj.put(MESGS, mesgs);
		return jObj;
	}
	
	/**
	 * Changes obj in place and returns it. The message is appended to obj's existing messages
	 * array or a new one is created, and the item object is stored under the item type's key, so a
	 * second call with the same type replaces the earlier item.
	 */
	public static JSONObject jsonizeResult(JSONObject obj, ItemType itemType, String mesg, String name, String uuid, String url) {
		JSONObject jObj = new JSONObject();
		jObj.put(NAME, name);
		jObj.put(Uuid, uuid);
		jObj.put(URL, url);

		JSONArray mesgs = (JSONArray)obj.get(MESGS);
		if(mesgs != null) {
			mesgs.add(NLS.bind(mesg, AliasUtil.selector(name, UUID.valueOf(uuid), url, itemType)));
		} else {
			mesgs = new JSONArray();
			mesgs.add(NLS.bind(mesg, AliasUtil.selector(name, UUID.valueOf(uuid), url, itemType)));
			obj.put(MESGS, mesgs);			
		}
		
		obj.put(itemType.getType(), jObj);
		return obj;
	}
	
	/**
	 * Like the overload above, but the item object, including its numeric id, is appended to arr
	 * instead of being stored in obj. obj gains only the message.
	 */
	public static JSONObject jsonizeResult(JSONObject obj, JSONArray arr, String mesg, int id, String name, String uuid, String url, ItemType itemType) {
		JSONObject jObj = new JSONObject();
		jObj.put(ID, id);
		jObj.put(NAME, name);
		jObj.put(Uuid, uuid);
		jObj.put(URL, url);
		
		JSONArray mesgs = (JSONArray)obj.get(MESGS);
		if(mesgs != null) {
			mesgs.add(NLS.bind(mesg, AliasUtil.selector(name, UUID.valueOf(uuid), url, itemType)));
		} else {
			mesgs = new JSONArray();
			mesgs.add(NLS.bind(mesg, AliasUtil.selector(name, UUID.valueOf(uuid), url, itemType)));
			obj.put(MESGS, mesgs);			
		}
		
		arr.add(jObj);
		return obj;
	}

	
	/**
	 * Used when no name is available: the message is bound with an alias built from the uuid, URL
	 * and type rather than a name-based selector, and the object has no name key.
	 */
	public static JSONObject jsonizeResult(String mesg, String uuid, String url, ItemType itemType) {
		JSONObject jObj = new JSONObject();
		jObj.put(Uuid, uuid);
		jObj.put(URL, url);
		JSONArray mesgs = new JSONArray();
		mesgs.add(NLS.bind(mesg, AliasUtil.alias(UUID.valueOf(uuid), url, itemType)));
		jObj.put(MESGS, mesgs);
		return jObj;
	}

	public static JSONObject jsonizeResult(String mesg, String uuid, String url, ItemType itemType, String ownerName) {
		JSONObject jObj = new JSONObject();
		jObj.put(Uuid, uuid);
		jObj.put(URL, url);
		JSONArray mesgs = new JSONArray();
		mesgs.add(NLS.bind(mesg, AliasUtil.alias(UUID.valueOf(uuid), url, itemType)));
		jObj.put(MESGS, mesgs);
		return jObj;
	}

	/**
	 * Writes the baseline's identity, comment and component. A null name additionally writes
	 * is-accessible=false. Sub-baselines are nested only when a hierarchy exists, it has children
	 * and printer 39 is on.
	 */
	public static JSONObject jsonizeBaseline(BaselineDTO baseline, PendingChangesOptions options) {
		JSONObject bl = new JSONObject();
		bl.put(ID, baseline.getId());
		bl.put(Uuid, baseline.getItemId());
		bl.put(COMPONENT_UUID, baseline.getComponentItemId());
		String name = baseline.getName();
		bl.put(NAME, name);
		if(name == null) {
			bl.put(IS_ACCESSIBLE, Boolean.FALSE);
		}
		bl.put(COMMENT, baseline.getComment());
		bl.put(COMPONENT, baseline.getComponentName());
		
		BaselineHierarchyDTO baselineHierarchy = baseline.getHierarchy();
		if (baselineHierarchy != null) {
			List<BaselineHierarchyDTO> subbaselines = baselineHierarchy.getSubbaselines();
			if (subbaselines.size() != 0 && options.isPrinterEnabled(39)) {
				JSONArray baselines = new JSONArray();
	
				bl.put(SUBBASELINES, baselines);
	
				for (BaselineHierarchyDTO hierarchyDTO : subbaselines) {
					baselines.add(jsonizeBaselineHierarchy(hierarchyDTO, options));
				}
			}
		}
		return bl;
	}

	/**
	 * Recursively renders a baseline hierarchy node with its accessibility and cycle flags.
	 * Children are added only with printer 39 on and at least one sub-baseline, so leaf nodes
	 * carry no subbaselines key.
	 */
	public static JSONObject jsonizeBaselineHierarchy(BaselineHierarchyDTO baselineHierarchy, PendingChangesOptions options) {
		JSONObject baselineJson = new JSONObject();
		baselineJson.put(Uuid, baselineHierarchy.getItemId());
		baselineJson.put(ID, baselineHierarchy.getId());
		baselineJson.put(NAME, baselineHierarchy.getName());
		baselineJson.put(COMPONENT, baselineHierarchy.getComponentName());
		baselineJson.put(COMPONENT_UUID, baselineHierarchy.getComponentItemId());
		baselineJson.put(IS_ROOT, baselineHierarchy.isRoot());
        baselineJson.put(IS_ACCESSIBLE, baselineHierarchy.isAccessible());
        baselineJson.put(IS_IN_CYCLE, baselineHierarchy.isInCycle());
        baselineJson.put(CONTAINS_SUBHIERARCHY_CYCLE, baselineHierarchy.isBranchContainsCycles());
		if (options.isPrinterEnabled(39)) {
			List<BaselineHierarchyDTO> baselineHierarchyDtos = baselineHierarchy.getSubbaselines();
			if (baselineHierarchyDtos.size() != 0) {
		        JSONArray subbaselinesJson = new JSONArray();
		        for (BaselineHierarchyDTO child : baselineHierarchyDtos) {
		            JSONObject childJson = jsonizeBaselineHierarchy(child, options);
		            subbaselinesJson.add(childJson);
		        }
		        baselineJson.put(SUBBASELINES, subbaselinesJson);
		    }
		}
        return baselineJson;
    }
	
	/**
	 * Each id key is written only when that id is non-null, so the object can be empty.
	 */
	public static JSONObject jsonizeVersionId(ScmVersionableIdentifier versionId) {
		JSONObject jObj = new JSONObject();
		if(versionId.getShortVersionId() != null) {
			jObj.put(SHORT_VERSION_ID, versionId.getShortVersionId());
		}
		if(versionId.getLongVersionId() != null) {
			jObj.put(LONG_VERSION_ID, versionId.getLongVersionId());
		}
		return jObj;
	}
	
	/**
	 * Reads back the short id that jsonizeVersionId stored, cast to String.
	 */
	public static String jsonizeGetShortVersionId(JSONObject jObj) {
		return (String) jObj.get(SHORT_VERSION_ID);
	}	
	
	public static String jsonizeGetLongVersionId(JSONObject jObj) {
		return (String) jObj.get(LONG_VERSION_ID);
	}
	
	/**
	 * Writes identity and description for each baseline, then fetches its custom attributes with
	 * one server request per baseline. A failed request stops the loop with a wrapped error,
	 * leaving earlier baselines already appended to wses.
	 */
	public static void jsonizeBaselinesCustomAttributes(JSONArray wses, ITeamRepository repo, IFilesystemRestClient client, List<IBaseline> baselines,
			IScmClientConfiguration config) throws FileSystemException {
		
		for (IBaseline baseline : baselines) {    
			JSONObject bl = new JSONObject();
			try {
				bl.put(ID, baseline.getId());
				bl.put(Uuid, baseline.getItemId().getUuidValue());
				bl.put(NAME, baseline.getName());
				bl.put(URL, repo.getRepositoryURI());
				bl.put(DESCRIPTION, baseline.getComment());
				
					ParmsBaseline blParms = new ParmsBaseline();
					blParms.baselineItemId = baseline.getItemId().getUuidValue(); 
					blParms.repositoryUrl = repo.getRepositoryURI();
					ParmsBaselineCustomAttributes parmsBl = new ParmsBaselineCustomAttributes();
					parmsBl.baseline = blParms;
					BaselineCustomAttributesDTO wsCustomAttrs = client.getBaselineCustomAttributes(parmsBl, null);
					Map<String,String> customAttrs = wsCustomAttrs.getCustomAttributes();
					// Properties follow the attribute map's iteration order. The custom_attributes
					// key is added only when the baseline has at least one attribute.
					List<Map.Entry<String,String>> map = new ArrayList<Map.Entry<String,String>>(customAttrs.entrySet());
					JSONArray props = new JSONArray();
					for (Map.Entry<String,String> entry : map) {
						JSONObject prop = new JSONObject();
						prop.put(PROPERTY, entry.getKey()); 
						prop.put(VALUE, entry.getValue());
						props.add(prop);
					}
					if (!props.isEmpty()) {
						bl.put(CUSTOM_ATTRIBUTES, props); 
					}
					
					if (!bl.isEmpty())
						wses.add(bl);
					
			} catch (TeamRepositoryException e) {
				throw StatusHelper.wrap(Messages.RepoUtil_UNABLE_TO_FETCH_BASELINES, e, new IndentingPrintStream(
						config.getContext().stderr()));
			}			
		}	
	}

	/**
	 * Same pattern as the baseline variant, but for snapshots, one custom-attribute request each.
	 * The snapshot's name is written under both the snapshot key and the name key.
	 */
	public static void jsonizeSnapshotsCustomAttributes(JSONArray wses, ITeamRepository repo, IFilesystemRestClient client, List<IBaselineSet> snapshots,
			IScmClientConfiguration config) throws FileSystemException {
		
		Map<UUID,IComponent> components = new HashMap<UUID,IComponent>();
		
		for (IBaselineSet snapshot : snapshots) {    
			JSONObject ssObject = new JSONObject();
			try {				
				ssObject.put(SNAPSHOT, snapshot.getName());
				ssObject.put(Uuid, snapshot.getItemId().getUuidValue());
				ssObject.put(NAME, snapshot.getName());
				ssObject.put(URL, repo.getRepositoryURI());
				ssObject.put(DESCRIPTION, snapshot.getComment());
				
				ParmsBaselineSet parms = new ParmsBaselineSet();
				parms.repositoryUrl = repo.getRepositoryURI();
				parms.baselineSetItemId = snapshot.getItemId().getUuidValue();
				
				ParmsBaselineSetGetCustomAttributes parmsBl = new ParmsBaselineSetGetCustomAttributes();
				parmsBl.baselineSet = parms;
				// The result is read as a BaselineCustomAttributesDTO, the same DTO type the
				// baseline variant uses, and its attribute map is turned into property/value pairs
				// the same way.
				BaselineCustomAttributesDTO customAttrs = client.getBaselineSetCustomAttributes(parmsBl, null);
				List<Map.Entry<String,String>> map = new ArrayList<Map.Entry<String,String>>(customAttrs.getCustomAttributes().entrySet());
				JSONArray props = new JSONArray();
				for (Map.Entry<String,String> entry : map) {
					JSONObject prop = new JSONObject();
					prop.put(PROPERTY, entry.getKey()); 
					prop.put(VALUE, entry.getValue());
					props.add(prop);
				}
				if (props.size() > 0) {
					ssObject.put(CUSTOM_ATTRIBUTES, props); 
				}
				if (ssObject.size() > 0) {
					wses.add(ssObject);
				}
			} catch (TeamRepositoryException e) {
				throw StatusHelper.wrap(Messages.RepoUtil_UNABLE_TO_FETCH_SNAPSHOTS, e, new IndentingPrintStream(
						config.getContext().stderr()));
			}
		}
	}

}

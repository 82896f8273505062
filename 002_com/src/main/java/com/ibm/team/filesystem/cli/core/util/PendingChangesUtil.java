/*
 * Renders the command line's pending-changes report and related listings (workspaces, components,
 * baselines, change sets, changes, conflicts, ports and work items) as indented text, or writes
 * the JSON form when the client configuration has JSON output enabled. Most entry points first ask
 * JSONPrintUtil to build a JSON tree from REST data, then either emit that tree or walk it top
 * down: workspace, root component, sub-components, baseline, unresolved changes, conflicts, ports,
 * outgoing, incoming and suspended sets. A PendingChangesOptions instance carries the enabled
 * printer and filter keys, item-id filters and limits that the print methods consult, and some
 * methods write back to it. Comparators and small helpers turn DTO flags into fixed-width state
 * codes and sort keys.
 */
package com.ibm.team.filesystem.cli.core.util;

import com.ibm.team.filesystem.cli.core.CommandLineCore;
import com.ibm.team.filesystem.cli.core.internal.Messages;
import com.ibm.team.filesystem.cli.core.internal.ScmClientConfiguration;
import com.ibm.team.filesystem.cli.core.subcommands.IScmClientConfiguration;
import com.ibm.team.filesystem.cli.core.util.RepoUtil.ItemType;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.rest.IFilesystemRestClient;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResolveChangeSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspace;
import com.ibm.team.filesystem.client.util.IRepositoryRecord;
import com.ibm.team.filesystem.client.util.IRepositoryRegistry;
import com.ibm.team.filesystem.common.internal.rest.client.core.WorkspaceComponentDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.ChangeDetailDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.ContentChangeDetailDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.ContentTypeChangeDetailDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.EncodingChangeDetailDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.ExecuteBitChangeDetailDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.LineDelimiterChangeDetailDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.MoveChangeDetailDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.PropertyChangeDetailDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.SymbolicLinkChangeDetailDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.VersionableChangeDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ChangeFolderSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ChangeSetSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ChangeSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ComponentSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ConflictSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.LocalChangeSyncDTO;
import com.ibm.team.filesystem.common.workitems.internal.hierarchy.WorkItemHierarchyNodeDTO;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.rtc.cli.infrastructure.internal.util.IndentingPrintStream;
import com.ibm.team.rtc.cli.infrastructure.internal.util.StringUtil;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifier;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifierList;
import com.ibm.team.scm.common.rest.IScmRichClientRestService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

/**
 * Stateless holder of static print helpers plus the nested option, comparator and value types they
 * use; the text layout is driven by reading keys such as "uuid", "url", "name" and "state" out of
 * JSON objects.
 */
public class PendingChangesUtil {

	/**
	 * Orders change details by a composite string key: resolved flag first (unresolved before
	 * resolved), then kind, then detail type, then id, compared without regard to case.
	 */
	static class ChangeDetailDTOComparator implements Comparator<ChangeDetailDTO> {

		/**
		 * Both keys are built the same way, so the ordering is a plain case-insensitive string
		 * comparison of the two composite keys.
		 */
		public int compare(ChangeDetailDTO o1, ChangeDetailDTO o2) {
			String compare1 = toString(o1);
			String compare2 = toString(o2);
			return compare1.compareToIgnoreCase(compare2);
		}

		/**
		 * Key layout is one digit for resolved, one digit for kind, two digits for type, then the
		 * id. Example: an unresolved conflict encoding detail with id "x" gives "0" + "0" + "10" +
		 * "x" = "0010x", which sorts before an unresolved autoresolve content detail "0217...".
		 */
		private String toString(ChangeDetailDTO o) {
			return new StringBuilder()
				.append(Integer.toString(resolved(o)))
				.append(Integer.toString(kind(o)))
				.append(Integer.toString(type(o)))
				.append(o.getId())
				.toString();
		}

		private int resolved(ChangeDetailDTO o) {
			return o.isResolved() ? 1 : 0;
		}

		/**
		 * Conflicts sort first (0), then incidental (1), autoresolve (2), and every other kind
		 * (3); getKind must not return null because equals is called on it.
		 */
		private int kind(ChangeDetailDTO o) {
			String kind = o.getKind();
			if (kind.equals("conflict")) {
				return 0;
			} else if (kind.equals("incidental")) {
				return 1;
			} else if (kind.equals("autoresolve")) {
				return 2;
			} else {
				return 3;
			}
		}

		/**
		 * Every type code is two digits (10 to 20), so the type segment of the key has a fixed
		 * width and the id that follows never shifts the digit comparison.
		 */
		private int type(ChangeDetailDTO o) {
			if (o instanceof EncodingChangeDetailDTO) {
				return 10;
			}
			if (o instanceof ExecuteBitChangeDetailDTO) {
				return 11;
			}
			if (o instanceof ContentTypeChangeDetailDTO) {
				return 12;
			}
			if (o instanceof LineDelimiterChangeDetailDTO) {
				return 13;
			}
			// A property detail whose type is not add, delete or mod falls out of this branch and
			// reaches the final return, so it shares code 20 with unknown detail classes.
			if (o instanceof PropertyChangeDetailDTO) {
				String changeType = ((PropertyChangeDetailDTO) o).getType();
				if (changeType.equals("add")) {
					return 14;
				} else if (changeType.equals("delete")) {
					return 15;
				} else if (changeType.equals("mod")) {
					return 16;
				}
			} else if (o instanceof ContentChangeDetailDTO) {
				return 17;
			} else if (o instanceof MoveChangeDetailDTO) {
				return 18;
			} else if (o instanceof SymbolicLinkChangeDetailDTO) {
				return 19;
			}
			// Fallback code for detail classes not matched above, placing them after all known
			// types of the same resolved flag and kind.
			return 20;
		}
	}

	/**
	 * Sorts synchronized changes by path hint, ignoring case; both hints must be non-null.
	 */
	static class ChangeSyncDTOComparator implements Comparator<ChangeSyncDTO> {
		public int compare(ChangeSyncDTO o1, ChangeSyncDTO o2) {
			String path1 = o1.getPathHint();
			String path2 = o2.getPathHint();
			return path1.compareToIgnoreCase(path2);
		}
	}

	/**
	 * Sorts component sync entries by local repository URL, local workspace name, local workspace
	 * id, target repository URL, component name, component id, target workspace name and target
	 * workspace id, using each key only when all earlier keys tie.
	 */
	public static class ComponentSyncDTOComparator implements Comparator<ComponentSyncDTO> {

		public int compare(ComponentSyncDTO o1, ComponentSyncDTO o2) {

			// Text keys compare case-insensitively while item ids use their own compareTo, so two
			// workspaces named "Dev" and "dev" still get a stable order through their ids.
			int compare = o1.getLocalRepositoryUrl().compareToIgnoreCase(o2.getLocalRepositoryUrl());

			if (compare == 0) {
				compare = o1.getLocalWorkspaceName().compareToIgnoreCase(o2.getLocalWorkspaceName());
			}

			if (compare == 0) {
				compare = o1.getLocalWorkspaceItemId().compareTo(o2.getLocalWorkspaceItemId());
			}

			if (compare == 0) {
				compare = o1.getTargetRepositoryUrl().compareToIgnoreCase(o2.getTargetRepositoryUrl());
			}

			if (compare == 0) {
				compare = o1.getComponentName().compareToIgnoreCase(o2.getComponentName());
			}

			if (compare == 0) {
				compare = o1.getComponentItemId().compareTo(o2.getComponentItemId());
			}

            if (compare == 0) {
                compare = o1.getTargetWorkspaceName().compareToIgnoreCase(o2.getTargetWorkspaceName());
            }

            if (compare == 0) {
                compare = o1.getTargetWorkspaceItemId().compareTo(o2.getTargetWorkspaceItemId());
            }

			return compare;
		}
	}

	/**
	 * Sorts local changes by their path, ignoring case; both paths must be non-null.
	 */
	static class LocalChangeSyncDTOComparator implements Comparator<LocalChangeSyncDTO> {

		public int compare(LocalChangeSyncDTO o1, LocalChangeSyncDTO o2) {
			String path1 = o1.getPath();
			String path2 = o2.getPath();
			return path1.compareToIgnoreCase(path2);
		}
	}

	/**
	 * Mutable bag of display settings: which printers and filters are on, which item ids each
	 * filter accepts, change and port limits, and scan and out-of-sync flags that callers read
	 * back after printing.
	 */
	public static class PendingChangesOptions implements Cloneable {

	    /**
	     * Each constant is an integer key used with enablePrinter/isPrinterEnabled and, for keys
	     * such as CHANGESET, BASELINE and WORK_ITEM, also with enableFilter/addFilter/isInFilter;
	     * the two sets are separate, so the same key can be a printer and a filter at once.
	     */
	    public static final int WORKSPACE                        = 0x00;
	    public static final int COMPONENT                       = 0x01;

	    public static final int UNRESOLVED_CHANGE               = 0x02;
	    public static final int CONFLICT                        = 0x03;
	    public static final int CHANGESET                       = 0x04;
	    public static final int BASELINE                        = 0x05;
	    public static final int CHANGE                          = 0x06;
	    public static final int WORK_ITEM                       = 0x07;

	    public static final int OUTGOING_CHANGES                = 0x08;
	    public static final int INCOMING_CHANGES                = 0x09;
	    public static final int SUSPENDED_CHANGES               = 0x0a;

	    public static final int COMPONENT_BASELINE              = 0x0b;
	    public static final int BASELINE_EXPAND                 = 0x0c;

	    public static final int WORKSPACE_URL                   = 0x0d;

	    public static final int VERSIONABLE_SELECTOR            = 0x0e;

	    public static final int OUTGOING_BASELINES              = 0x0f;
	    public static final int INCOMING_BASELINES              = 0x10;

	    public static final int OUT_OF_SYNC_COMPONENTS          = 0x11;

	    public static final int WORKSPACE_DESC                  = 0x12;

	    public static final int DATE_MODIFIED                   = 0x13;

	    public static final int COMP_LISTING_FOR_CS             = 0x14;

	    public static final int OSLC_LINK                       = 0x15;

	    public static final int CHANGESET_HEADER_WITH_WORKITEM  = 0x16;

	    public static final int CHANGESET_HIDE_AUTHOR           = 0x17;

	    public static final int INCOMING_COMPONENTS             = 0x18;
        public static final int OUTGOING_COMPONENTS             = 0x19;

        public static final int VERSIONABLE_STATE_SELECTOR      = 0x1a;

        public static final int INACCESSIBLE_CHANGE             = 0x1b;

	    public static final int PREFIX_PORTS = 0x1c;
	    public static final int CURRENT_PORT = 0x1d;
        public static final int NO_PORTS = 0x1e;
        public static final int SOURCE = 0x1f;
        public static final int CURRENT_PORT_EXPAND = 0x20;
        public static final int CURRENT_PORT_UNRESOLVED = 0x21;

        /** Show delivery flow information about change sets. */
        public static final int DELIVERY_INFO = 0x22;

        /** Show short version IDs. */
        public static final int SHOW_SHORT_VERSION_ID = 0x23;

        /** Show long version IDs in the changesets (the (versionable id, state id) pair) */
        public static final int SHOW_LONG_VERSION_ID = 0x24;

        /** Show parent folder changes that contain the changes we're showing. */
        public static final int PARENT_FOLDER_CHANGES = 0x25;

        /** Show Sub-Components for the current component. */
        public static final int SUBCOMPONENTS = 0x26;
        public static final int SUBBASELINES = 0x27;

	    /**
	     * Verbose mode adds extra lines such as delivery details in printChangeSet and target URIs
	     * in printOslcLink.
	     */
	    private boolean verbose = false;
	    /**
	     * Starts true; only stored and returned here, so its effect lies in the code that reads
	     * it.
	     */
	    private boolean filterUnloadedComponents = true;

	    private final IScmClientConfiguration config;
		/**
		 * Printer keys that are switched on; isPrinterEnabled is a simple membership test on this
		 * set.
		 */
		private final Set<Integer> enabledPrinters;
	    /**
	     * Filter keys that are active; a filter that is not in this set lets every item through in
	     * isInFilter.
	     */
	    private final Set<Integer> enabledFilters;
	    /**
	     * Item ids accepted per filter key; sets are created lazily by addFilter and deep-copied
	     * by the copy constructor.
	     */
	    private final Map<Integer, Set<UUID>> filters;
	    /**
	     * -1 by default from the no-argument constructor; getMaxChanges reports 0 instead whenever
	     * the CHANGE printer is off.
	     */
	    private int maxChanges;
	    /**
	     * Defaults to 0 because the no-argument constructor never assigns it.
	     */
	    private int maxPorts;
	    private boolean shouldScan = false;

	    // component is in a workspace, but is out of sync with the filesystem
	    private boolean filesystemOutOfSync = false;

	    /**
	     * This indicates whether to display a partial status of a workspace active changes
	     */
	    private boolean isPartialStatus = false;


	    /**
	     * Starts with no printers or filters enabled and takes the shared configuration from
	     * CommandLineCore, so a caller must enable printers before anything is shown.
	     */
	    public PendingChangesOptions() {
	    	this.config = CommandLineCore.getConfig();
	    	this.enabledPrinters = new HashSet<Integer>();
	        this.enabledFilters = new HashSet<Integer>();
	        this.filters = new HashMap<Integer, Set<UUID>>();
	        // -1 is the initial change limit; how a negative limit is treated is decided by the
	        // code that reads getMaxChanges.
	        this.maxChanges = -1;
	    }

	    /**
	     * Copy constructor used by clone: the configuration reference is shared, while the printer
	     * set, filter set and each per-filter id set are copied so changes to the copy do not
	     * reach the source. isPartialStatus is not among the copied fields and keeps its default
	     * of false.
	     */
	    public PendingChangesOptions(PendingChangesOptions options) {
	    	this.config = options.config;

	        verbose = options.verbose;
	        filterUnloadedComponents = options.filterUnloadedComponents;
	        enabledPrinters = new HashSet<Integer>(options.enabledPrinters);
	        enabledFilters = new HashSet<Integer>(options.enabledFilters);

	        // Each id set is copied individually; copying only the map would leave both option
	        // objects sharing and mutating the same sets.
	        filters = new HashMap<Integer, Set<UUID>>();
	        for (Map.Entry<Integer, Set<UUID>> entry : options.filters.entrySet()) {
	            filters.put(entry.getKey(),  new HashSet<UUID>(entry.getValue()));
	        }

	        maxChanges = options.maxChanges;
	        maxPorts = options.maxPorts;
	        shouldScan = options.shouldScan;
	        filesystemOutOfSync = options.filesystemOutOfSync;
	    }

	    public boolean isFilterUnloadedComponents() {
	        return filterUnloadedComponents;
	    }

	    public void setFilterUnloadedComponents(boolean filterUnloadedComponents) {
	        this.filterUnloadedComponents = filterUnloadedComponents;
	    }

	    public boolean isVerbose() {
	        return verbose;
	    }

	    public void setVerbose(boolean verbose) {
	        this.verbose = verbose;
	    }

	    public IScmClientConfiguration getConfig() {
	        return config;
	    }

	    public void enablePrinter(int type) {
	        enabledPrinters.add(Integer.valueOf(type));
	    }

	    public void disablePrinter(int type) {
	        enabledPrinters.remove(Integer.valueOf(type));
	    }

	    public boolean isPrinterEnabled(int type) {
	        return enabledPrinters.contains(Integer.valueOf(type));
	    }

	    public void enableFilter(int type) {
	        enabledFilters.add(Integer.valueOf(type));
	    }

	    public void disableFilter(int type) {
	        enabledFilters.remove(Integer.valueOf(type));
	    }

	    public boolean isFilterEnabled(int type) {
	        return enabledFilters.contains(Integer.valueOf(type));
	    }

	    /**
	     * Delegates with the handle's item id, so handles and raw UUIDs land in the same per-type
	     * set.
	     */
	    public void addFilter(IItemHandle handle, int type) {
	        addFilter(handle.getItemId(), type);
	    }

	    /**
	     * Creates the id set for a filter key on first use; adding the same UUID twice has no
	     * effect because the set ignores duplicates. Adding ids does not enable the filter;
	     * enableFilter must also be called for isInFilter to use them.
	     */
	    public void addFilter(UUID uuid, int type) {
	        Set<UUID> uuids = filters.get(Integer.valueOf(type));
	        if (uuids == null) {
	            uuids = new HashSet<UUID>();
	            filters.put(Integer.valueOf(type), uuids);
	        }
	        uuids.add(uuid);
	    }

	    public void addFilters(Collection<? extends IItemHandle> handles, int type) {
	        for (IItemHandle handle : handles) {
	            addFilter(handle, type);
	        }
	    }

	    public boolean isInFilter(IItemHandle handle, int type) {
	        return isInFilter(handle.getItemId(), type);
	    }

	    /**
	     * Three outcomes: filter disabled means everything passes; filter enabled with no ids ever
	     * added means nothing passes; otherwise only listed ids pass. Example:
	     * enableFilter(CHANGESET) with no addFilter call hides every change set in
	     * printChangeSets.
	     */
	    public boolean isInFilter(UUID uuid, int type) {
	        if (!isFilterEnabled(type)) {
	            return true;
	        }
	        // Reached only for an enabled filter; a missing set is treated as an empty allow-list
	        // rather than as "no restriction".
	        Set<UUID> uuids = filters.get(Integer.valueOf(type));
	        if (uuids == null) {
	            return false;
	        }
	        return uuids.contains(uuid);
	    }

	    /**
	     * Ties the limit to the CHANGE printer: with changes hidden the limit is 0, otherwise the
	     * stored value (initially -1) is returned.
	     */
	    public int getMaxChanges() {
	        return isPrinterEnabled(PendingChangesOptions.CHANGE) ? maxChanges : 0;
	    }

        /**
         * Returns the stored value directly, 0 unless setMaxPorts was called.
         */
        public int getMaxPorts() {
            return maxPorts;
        }

	    public void setMaxChanges(int maxChanges) {
	        this.maxChanges = maxChanges;
	    }

        public void setMaxPorts(int maxPorts) {
            this.maxPorts = maxPorts;
        }

	    /**
	     * Returns a new instance built by the copy constructor, so the clone has independent
	     * printer, filter and id sets.
	     */
	    @Override
        public PendingChangesOptions clone() {
	        return new PendingChangesOptions(this);
	    }

        public void setFilesystemScan(boolean shouldScan) {
            this.shouldScan = shouldScan;
        }

        public boolean getFilesystemScan() {
            return shouldScan;
        }

        public void setFilesystemOutOfSync(boolean outOfSync) {
            filesystemOutOfSync = outOfSync;
        }

        public boolean isFilesystemOutOfSync() {
            return filesystemOutOfSync;
        }

        /**
         * Sets whether the status information is partial.
         *
         * @param isPartialStatus
         */
        public void setIsPartialStatus(boolean isPartialStatus) {
            this.isPartialStatus = isPartialStatus;
        }

        public boolean isPartialStatus() {
            return isPartialStatus;
        }
	}

	/**
	 * Orders port changes by a composite string key: resolved flag, kind (gap first), versionable
	 * type, change type, then the localized parent-path/name text, compared ignoring case.
	 */
	static class PortChangeDTOComparator implements Comparator<VersionableChangeDTO> {

        public int compare(VersionableChangeDTO o1, VersionableChangeDTO o2) {
            String compare1 = toString(o1);
            String compare2 = toString(o2);
            return compare1.compareToIgnoreCase(compare2);
        }

        /**
         * A missing parent path hint is replaced by the localized unknown text before formatting,
         * so the key never contains the text "null". Example: an unresolved gap adding file
         * "a.txt" gives "0" + "0" + "1" + "0" followed by the formatted path and name.
         */
        private String toString(VersionableChangeDTO o) {
            String name = o.getName();
            String path = o.getParentPathHint();
            // Name is not checked for null; NLS.bind formats whatever value it holds.
            if (path == null)
                path = Messages.PendingChangesUtil_UNKNOWN;
            return new StringBuilder()
                .append(Integer.toString(resolved(o)))
                .append(Integer.toString(kind(o)))
                .append(Integer.toString(versionableType(o)))
                .append(Integer.toString(type(o)))
                .append(NLS.bind(Messages.PendingChangesUtil_PATH_NAME, path, name))
                .toString();
        }

        private int resolved(VersionableChangeDTO o) {
            return o.isResolved() ? 1 : 0;
        }

        /**
         * Gaps (0) sort ahead of conflicts (1), incidentals (2), autoresolves (3) and other kinds
         * (4); the kind string must be non-null.
         */
        private int kind(VersionableChangeDTO o) {
            String kind = o.getKind();
            if (kind.equals("gap")) {
                return 0;
            } else if (kind.equals("conflict")) {
                return 1;
            } else if (kind.equals("incidental")) {
                return 2;
            } else if (kind.equals("autoresolve")) {
                return 3;
            } else {
                return 4;
            }
        }

        private int type(VersionableChangeDTO o) {
            String changeType = o.getChangeType();
            if (changeType.equals("add")) {
                return 0;
            } else if (changeType.equals("delete")) {
                return 1;
            } else if (changeType.equals("mod")) {
                return 2;
            }
            return 3;
        }

        /**
         * Folders (0) come before files (1), symbolic links (2) and other types (3), so within the
         * same resolved flag and kind, folder changes are listed first.
         */
        private int versionableType(VersionableChangeDTO o) {
            String verType = o.getVersionableType();
            if (verType.equals("folder")) {
                return 0;
            } else if (verType.equals("file")) {
                return 1;
            } else if (verType.equals("symbolic_link")) {
                return 2;
            } else {
                return 3;
            }
        }
	}

	/**
	 * Sorts workspace components by name ignoring case, with a null name ordered after a non-null
	 * one.
	 */
	private static class WorkspaceComponentDTOComparator implements Comparator<WorkspaceComponentDTO> {
		public int compare(WorkspaceComponentDTO o1, WorkspaceComponentDTO o2) {
			String name1 = o1.getName();
			String name2 = o2.getName();

			// The null check on the first name comes first, so when both names are null the result
			// is 1.
			if (name1 == null)
				return 1;
			if (name2 == null)
				return -1;

			return name1.compareToIgnoreCase(name2);
		}
	}

	/**
	 * Dilemma handler that records, per workspace item id, the component ids of shares reported
	 * out of sync, for later lookup by workspace handle.
	 */
	static class OutOfSyncCollector extends OutOfSyncDilemmaHandler {

		/**
		 * Keyed by workspace item id; each value holds the component item ids found out of sync in
		 * that workspace.
		 */
		private final Map<UUID, Set<UUID>> outOfSyncWorkspaces = new HashMap<UUID, Set<UUID>>();

		/**
		 * Shares whose descriptor is not tied to a workspace are skipped. A workspace entry is
		 * created even when the share has no component handle, so getOutOfSyncComponents can
		 * return an empty set for it.
		 */
		public int outOfSync(Collection<IShareOutOfSync> sharesOutOfSync) {
			for (IShareOutOfSync shareOutOfSync : sharesOutOfSync) {
				IShare share = shareOutOfSync.getShare();

				ISharingDescriptor sd = share.getSharingDescriptor();

				// Only workspace-associated descriptors have a connection handle whose item id can
				// key the map.
				if (sd.associatedWithWorkspace()) {
					// get the workspace item id
					UUID uuid = sd.getConnectionHandle().getItemId();

					Set<UUID> outOfSyncComponents = this.outOfSyncWorkspaces.get(uuid);
					if (outOfSyncComponents == null) {
						outOfSyncComponents = new HashSet<UUID>();
						this.outOfSyncWorkspaces.put(uuid, outOfSyncComponents);
					}

					// get the component item id
					IComponentHandle componentHandle = sd.getComponent();
					// A null component handle still leaves the (possibly empty) workspace entry in
					// place.
					if (componentHandle != null)
						outOfSyncComponents.add(componentHandle.getItemId());
				}
			}

			// Returns 0 unconditionally; the meaning of that value to the caller is set by the
			// OutOfSyncDilemmaHandler contract.
			return 0;
		}

		/**
		 * Returns the stored set itself, or null when no out-of-sync share for that workspace was
		 * recorded.
		 */
		public Set<UUID> getOutOfSyncComponents(IWorkspaceHandle workspaceHandle) {
			return this.outOfSyncWorkspaces.get(workspaceHandle.getItemId());
		}
	}

	/**
	 * Value holder pairing a change set id with who delivered it and when; only the deliverer name
	 * can be changed after construction.
	 */
	public static class DeliveryInfo {

		private final String csId;
		private String deliveredBy;
		private final String deliveryDate;

		public DeliveryInfo (String csId, String deliveredBy, String deliveryDate) {
			this.csId = csId;
			this.deliveredBy= deliveredBy;
			this.deliveryDate = deliveryDate;
		}

		/**
		 * Lets a caller replace the deliverer text after construction while the id and date stay
		 * fixed.
		 */
		public void setDeliveredBy(String name) {
			this.deliveredBy = name;
		}

		public String getChangeSetId() {
			return csId;
		}

		public String getDeliveredBy() {
			return deliveredBy;
		}

		public String getDeliveryDate() {
			return deliveryDate;
		}
	}

	/**
	 * Builds the pending-changes JSON from the given options, then either stores the "workspaces"
	 * and "unreachable-workspaces" arrays into root (JSON mode) or prints them as text.
	 * Unreachable workspaces are handled before active ones in both modes.
	 */
	public static void printPendingChanges(
            JSONObject root,
	        PendingChangesOptions options,
	        IndentingPrintStream printStream,
	        IFilesystemRestClient client,
	        IScmClientConfiguration config
	    ) throws FileSystemException {

	    // Printing uses a clone because printWorkspace and printPorts mutate the options they
	    // receive (out-of-sync flag, PREFIX_PORTS printer); the JSON builder sees the caller's
	    // original, unchanged options.
	    PendingChangesOptions pOptions = options.clone();

        // The original options are handed to the JSON builder; the result is expected to hold the
        // two workspace arrays under the keys read below, either of which may be absent.
        JSONObject pendingChanges = JSONPrintUtil.jsonizePendingChanges(options, client, config);
        JSONArray activeWsArr = (JSONArray)pendingChanges.get("workspaces");
        JSONArray unreachableWsArr = (JSONArray)pendingChanges.get("unreachable-workspaces");

        // add non-reachable workspaces
        if (unreachableWsArr != null && unreachableWsArr.size() > 0) {
            // The configuration is cast to ScmClientConfiguration to read the JSON flag, so a
            // different IScmClientConfiguration implementation would fail here with a
            // ClassCastException.
            if(((ScmClientConfiguration)config).isJSONEnabled()) {
                root.put("unreachable-workspaces", unreachableWsArr);
            }
            else {
                printUnreacableWorkspaces(unreachableWsArr, printStream, config);
            }
        }
        // add active workspaces
        if (activeWsArr != null && activeWsArr.size() > 0) {
            if(((ScmClientConfiguration)config).isJSONEnabled()) {
                root.put("workspaces", activeWsArr);
            }
            else {
                printWorkspaces(activeWsArr, pOptions, printStream);
            }
        }

        // Copies the out-of-sync flag the text printer may have set on the clone back to the
        // caller's options; in JSON mode the clone is never printed and this copies the clone's
        // initial value.
        options.setFilesystemOutOfSync(pOptions.isFilesystemOutOfSync());
	}

	/**
	 * Prints one line per unreachable workspace with its alias and name, followed by its wrapped
	 * error message, if any, one indent deeper.
	 */
	public static void printUnreacableWorkspaces(
	        JSONArray unreachableWsArr,
	        IndentingPrintStream printStream,
	        IScmClientConfiguration config) {
	    for(Object obj : unreachableWsArr) {
            JSONObject jWs = (JSONObject)obj;
            String wsName =     (String)jWs.get("name");
            String wsItemId =   (String)jWs.get("uuid");
            String wsRepoUrl =  (String)jWs.get("url");

	        // An empty URL string is turned into null before the alias lookup, so an empty value
	        // and a missing one reach AliasUtil the same way.
	        if ("".equals(wsRepoUrl))
	                wsRepoUrl = null;

	        String wsAlias = null;
	        // Any failure while building the alias, including a malformed uuid string, is caught
	        // and replaced with the placeholder "(----)" so the remaining workspaces still print.
	        try {
	            wsAlias = AliasUtil.alias(UUID.valueOf(wsItemId), wsRepoUrl, RepoUtil.ItemType.WORKSPACE);
	        } catch (Exception e) {
	            wsAlias = "(----)";
	        }

	        String selector = NLS.bind(Messages.AliasUtil_4, wsAlias, wsName);
	        printStream.println(NLS.bind(Messages.PendingChangesUtil_UNREACABLE_WORKSPACE, selector));
	        if (jWs.get("error-message") != null) {
	            // Wraps the message to the terminal width minus the current indent, so the
	            // indented lines fit on screen. Example: width 80 and indent 4 give lines of at
	            // most 76 characters from the wrapper.
	            Collection<String> errMsg = StringUtil.wrap((String)jWs.get("error-message"), SubcommandUtil.getTerminalWidth(config) - printStream.getIndent());
                IndentingPrintStream indentPrtStream = printStream.indent();
	            for (String line : errMsg)
	                indentPrtStream.println(line);
	        }
	    }
	}

	/**
	 * Converts each workspace connection into ParmsWorkspace, keeping list order, and delegates to
	 * printPendingChanges3.
	 */
	public static void printPendingChanges(
			final IFilesystemRestClient client,
			List<IWorkspaceConnection> workspaces,
			PendingChangesOptions options,
            IndentingPrintStream printStream,
			IScmClientConfiguration config
		) throws FileSystemException {

		ArrayList<ParmsWorkspace> parmsWorkspaces = new ArrayList<ParmsWorkspace>(workspaces.size());
		for (IWorkspaceConnection wsConn : workspaces) {
			parmsWorkspaces.add(new ParmsWorkspace(wsConn));
		}
		printPendingChanges3(client, parmsWorkspaces, options, printStream, config);
	}

    /**
     * Unlike printPendingChanges with a root object, JSON mode here writes the workspace array
     * straight to standard output, and the same options object is used for building and printing,
     * so its out-of-sync flag can change.
     */
    public static void printPendingChanges3(
            final IFilesystemRestClient client,
            List<ParmsWorkspace> workspaces,
            PendingChangesOptions options,
            IndentingPrintStream printStream,
            IScmClientConfiguration config
        ) throws FileSystemException {

        JSONArray wrkspcs = JSONPrintUtil.jsonizePendingChanges3(client, workspaces, options, config);
        // Selects JSON output or the text walk; exactly one of the two runs.
        if(((ScmClientConfiguration)config).isJSONEnabled()) {
            config.getContext().stdout().print(wrkspcs);
        }
        else {
            printWorkspaces(wrkspcs, options, printStream);
        }

    }

    /**
     * Prints the workspace heading line in one of three forms: with a flow target and repository
     * details, with a flow target only, or without a flow target.
     */
    public static void printWorkspaceHeader(JSONObject jWs, IndentingPrintStream printStream, PendingChangesOptions options) {
        ITeamRepository tgtRepo = null;
        JSONObject flowTgt  = null;

        flowTgt = (JSONObject) jWs.get("flow-target");

        // A flow target whose URL is rejected with IllegalArgumentException leaves tgtRepo null,
        // and the header then falls back to the form without a flow target.
        if (flowTgt != null) {
            try {
                tgtRepo = RepoUtil.getSharedRepository((String)flowTgt.get("url"), true);
            } catch(IllegalArgumentException e) {
            }
        }

        String userId =   (String)jWs.get("userId");
        String wsName =   (String)jWs.get("name");
        String wsItemId = (String)jWs.get("uuid");
        String wsRepoUrl =(String)jWs.get("url");
        RepoUtil.ItemType wsType = getWorkspaceType((String)jWs.get("type"));
        // The flow-target forms need both the JSON target and a resolved repository; the "type"
        // fields of workspace and target must be present because getWorkspaceType calls equals on
        // them.
        if (flowTgt != null && tgtRepo != null) {
            String targetFlowName     = (String)flowTgt.get("name");
            String targetFlowItemId   = (String)flowTgt.get("uuid");
            String targetWsRepoUrl    = (String)flowTgt.get("url");
            ItemType targetWsType     = getWorkspaceType((String)flowTgt.get("type"));
            if (options.isPrinterEnabled(PendingChangesOptions.WORKSPACE_URL)) {
                // Compares repository ids of source and target: when they match, one repository
                // label is printed; otherwise each side gets its own user id and repository label.
                boolean isTargetRepoSameAsSource = RepoUtil.getSharedRepository(wsRepoUrl, true).getId().equals(tgtRepo.getId());
                if(isTargetRepoSameAsSource) {
                    printStream.println(NLS.bind(
                            Messages.PendingChangesUtil_137,
                            new Object[] {
                                    AliasUtil.selector(wsName, UUID.valueOf(wsItemId), wsRepoUrl, wsType),
                                    AliasUtil.selector(targetFlowName, UUID.valueOf(targetFlowItemId), targetWsRepoUrl, targetWsType),
                                    userId,
                                    getRepoDisplayString(targetWsRepoUrl, options.config)
                            }
                    ));
                }
                else {
                    printStream.println(NLS.bind(
                            Messages.PendingChangesUtil_SourceAndTargetWsUrlWithRepoInfo,
                            new Object[] {
                                AliasUtil.selector(wsName, UUID.valueOf(wsItemId), wsRepoUrl, wsType),
                                userId,
                                getRepoDisplayString(wsRepoUrl, options.config),
                                AliasUtil.selector(targetFlowName, UUID.valueOf(targetFlowItemId), targetWsRepoUrl, targetWsType),
                                tgtRepo.getUserId(),
                                getRepoDisplayString(targetWsRepoUrl, options.config)
                            }
                    ));
                }
            } else {
                printStream.println(NLS.bind(
                        Messages.PendingChangesUtil_101,
                        new Object[] {AliasUtil.selector(wsName, UUID.valueOf(wsItemId), wsRepoUrl, wsType),
                                      AliasUtil.selector(targetFlowName, UUID.valueOf(targetFlowItemId), targetWsRepoUrl, targetWsType)}));
            }
        }
        else {
            // Without a flow target, the WORKSPACE_URL printer switches to the message that
            // includes the repository label; both messages receive the same three arguments.
            String message = Messages.PendingChangesUtil_2;
            if (options.isPrinterEnabled(PendingChangesOptions.WORKSPACE_URL)) {
                message = Messages.PendingChangesUtil_136;
            }
            printStream.println(NLS.bind(message, new Object[] {AliasUtil.selector(wsName, UUID.valueOf(wsItemId), wsRepoUrl, wsType), userId, getRepoDisplayString(wsRepoUrl, options.config)}));
        }
    }

    /**
     * Shows a repository's nickname from the registry when one is recorded, otherwise the URL
     * itself.
     */
    private static String getRepoDisplayString(String wsRepoUrl, IScmClientConfiguration config) {
        IRepositoryRegistry repoReg = ((ScmClientConfiguration) config).getRepositoryRegistry();
        IRepositoryRecord repoRecord = repoReg.getRecordByURL(wsRepoUrl);
        String wsRepoInfo;
        if (repoRecord != null && repoRecord.getNickname() != null) {
            wsRepoInfo = repoRecord.getNickname();
        }
        else {
            wsRepoInfo = wsRepoUrl;
        }
        return wsRepoInfo;
    }

	/**
	 * Prints nothing unless the workspace JSON has an "out-of-sync" array; each out-of-sync
	 * component is listed one indent deeper, resolved against the workspace's repository URL.
	 */
	public static void printOutOfSyncComponents(
	        JSONObject jWs,
			PendingChangesOptions options,
			IndentingPrintStream printStream) {
        if (jWs.get("out-of-sync") != null) {
            String wsName =     (String)jWs.get("name");
            String wsId =       (String)jWs.get("uuid");
            String wsRepoUrl =  (String)jWs.get("url");
            printStream.println(NLS.bind(Messages.PendingChangesUtil_SOME_COMPONENTS_ARE_OUT_OF_SYNC, AliasUtil.selector(wsName, UUID.valueOf(wsId), wsRepoUrl, RepoUtil.ItemType.WORKSPACE)));

            JSONArray comps = (JSONArray)jWs.get("out-of-sync");
            for (Object val : comps) {
                JSONObject comp = (JSONObject)val;
                printStream.indent().println(AliasUtil.selector((String)comp.get("name"), UUID.valueOf((String)comp.get("uuid")), wsRepoUrl, RepoUtil.ItemType.COMPONENT));
            }
        }
	}

	/**
	 * Prints one component section: an optional header, then, one indent deeper, its baseline,
	 * sub-components (recursively), unresolved changes, conflicts, ports, outgoing, incoming and
	 * suspended items, in that order.
	 */
	@SuppressWarnings("unchecked")
	public static void printComponent(
			String repositoryUrl,
	        JSONObject componentJson,
	        String wsTargetItemId,
			PendingChangesOptions options,
			IndentingPrintStream printStream) throws FileSystemException {

		// Any one of the three component printers is enough to show the header; the content below
		// is printed indented either way.
		if (options.isPrinterEnabled(PendingChangesOptions.COMPONENT) ||
		    options.isPrinterEnabled(PendingChangesOptions.INCOMING_COMPONENTS) ||
            options.isPrinterEnabled(PendingChangesOptions.OUTGOING_COMPONENTS)) {
			printComponentHeader(repositoryUrl, componentJson, wsTargetItemId, printStream);
		}

		// Reassigning the local stream makes every later section, and each recursive sub-component
		// call, sit one level deeper than the header.
		printStream = printStream.indent();

		if (options.isPrinterEnabled(PendingChangesOptions.COMPONENT_BASELINE)) {
			JSONObject baseline = (JSONObject) componentJson.get("baseline");
			if (baseline != null) {
				// With SUBCOMPONENTS on, the baseline line gets one extra indent so it sits under
				// the sub-component entries' level.
				printBaseline(repositoryUrl, baseline, options.isPrinterEnabled(PendingChangesOptions.SUBCOMPONENTS) ? printStream.indent() : printStream);
			}
		}

		// Each sub-component is printed by a recursive call with the already-indented stream, so
		// every nesting level adds one indent; the unchecked cast assumes every element is a
		// JSONObject.
		if (options.isPrinterEnabled(PendingChangesOptions.SUBCOMPONENTS)) {
            JSONArray subcomponents = (JSONArray) componentJson.get("subcomponents");
            if (subcomponents != null) {
                for (JSONObject subcomponent: (List<JSONObject>) subcomponents) {
                    printComponent(repositoryUrl, subcomponent, wsTargetItemId, options, printStream);
                }
            }
		}

		// Unresolved and conflict sections depend on their printers here; the port, outgoing,
		// incoming and suspended printers below make their own printer checks.
		if (options.isPrinterEnabled(PendingChangesOptions.UNRESOLVED_CHANGE))
			printUnresolvedChanges(componentJson, repositoryUrl, options, printStream);

		if (options.isPrinterEnabled(PendingChangesOptions.CONFLICT))
			printConflicts(componentJson, repositoryUrl, options, printStream);

		// printPorts enables PREFIX_PORTS on the shared options, a change that stays in effect for
		// later components and callers.
		printPorts(repositoryUrl, componentJson, options, printStream);
		printOutgoing(repositoryUrl, componentJson, options, printStream);
		printIncoming(repositoryUrl, componentJson, options, printStream);
		printSuspended(repositoryUrl, componentJson, options, printStream);
	}

	/**
	 * Prints the component line, adding the flow target only when it differs from the workspace's
	 * own flow target, and appending the decoration from getComponentDecoration when there is one.
	 */
	public static void printComponentHeader(
			String repositoryUrl,
			JSONObject componentJson,
			String wsTargetItemId,
			IndentingPrintStream printStream) {

	    String compName =   (String)componentJson.get("name");
	    String compItemId = (String)componentJson.get("uuid");
        String decoration = getComponentDecoration(componentJson);

	    JSONObject flowTgt  = (JSONObject)componentJson.get("flow-target");
        String targetFlowName = null;
        String targetFlowItemId = null;
        String targetWsRepoUrl = null;
        ItemType targetWsType = null;
        ITeamRepository tgtRepo = null;
        if (flowTgt != null) {
            targetFlowName     = (String)flowTgt.get("name");
            targetFlowItemId   = (String)flowTgt.get("uuid");
            targetWsRepoUrl    = (String)flowTgt.get("url");
            targetWsType       = getWorkspaceType((String)flowTgt.get("type"));
            try {
                tgtRepo = RepoUtil.getSharedRepository(targetWsRepoUrl, true);
            } catch(IllegalArgumentException e) {}
        }

		// The target is shown only when the target repository resolved and its id differs from
		// wsTargetItemId; a component flowing to the same place as its workspace prints without
		// the target.
		if (targetFlowItemId != null && tgtRepo != null && !targetFlowItemId.equals(wsTargetItemId)) {
		    if(decoration != null) {
		        printStream.println(NLS.bind(Messages.PendingChangesUtil_105, new String[] {
				        AliasUtil.selector(compName, UUID.valueOf(compItemId), repositoryUrl, RepoUtil.ItemType.COMPONENT),
		                AliasUtil.selector(targetFlowName, UUID.valueOf(targetFlowItemId), targetWsRepoUrl, targetWsType),
		                decoration
		        }));
		    }
		    else {
		        printStream.println(NLS.bind(Messages.PendingChangesUtil_1051, new String[] {
		                AliasUtil.selector(compName, UUID.valueOf(compItemId), repositoryUrl, RepoUtil.ItemType.COMPONENT),
		                        AliasUtil.selector(targetFlowName, UUID.valueOf(targetFlowItemId), targetWsRepoUrl, targetWsType)}));
		    }
		}
		else {
		    if (decoration != null) {
                    printStream.println(
                            NLS.bind(
                            Messages.PendingChangesUtil_6,
                            AliasUtil.selector(compName, UUID.valueOf(compItemId), repositoryUrl, RepoUtil.ItemType.COMPONENT),
                            decoration));
                }
            else {
                printStream.println(
                    NLS.bind(
                    Messages.PendingChangesUtil_61,
                    AliasUtil.selector(compName, UUID.valueOf(compItemId), repositoryUrl, RepoUtil.ItemType.COMPONENT)));
            }
		}
	}

    /**
     * Picks at most one status text from the component type, inaccessibility, absence from the
     * workspace, being in a hierarchy cycle, or containing a subhierarchy cycle, first match
     * winning, then appends the remote-component text when the component is not loaded. Example:
     * no type, is-accessible false and is_comp_loaded false give the inaccessible text, a space,
     * then the remote text.
     */
    private static String getComponentDecoration(JSONObject componentJson) {
        String compItemId =             (String)componentJson.get("uuid");
        String compType =               (String)componentJson.get("type");
        Boolean isAccessible =          (Boolean)componentJson.get("is-accessible");
        Boolean isInWorkspace =         (Boolean)componentJson.get("is-in-workspace");
        Boolean containsSubhierarchyCycle = (Boolean)componentJson.get("contains-subhierarchy-cycle");
        Boolean isInCycle =             (Boolean)componentJson.get("is-in-cycle");
        Boolean isLoaded =              (Boolean)componentJson.get("is_comp_loaded");

        // A non-null "type" value takes priority over every flag check below because each check
        // requires decoration to still be null.
        String decoration = compType;

        if(decoration == null && isAccessible != null && !isAccessible)
            decoration = NLS.bind(Messages.PendingChangesUtil_INACCESSIBLE_COMPONENT, compItemId);

        if(decoration == null && isInWorkspace != null && !isInWorkspace)
            decoration = Messages.PendingChangesUtil_NOT_IN_WORKSPACE;

        if(decoration == null && isInCycle != null && isInCycle)
            decoration = Messages.PendingChangesUtil_CYCLE_IN_HIERARCHY;

        if(decoration == null && containsSubhierarchyCycle != null && containsSubhierarchyCycle)
            decoration = Messages.PendingChangesUtil_CYCLE_IN_SUBHIERARCHY;

        // The remote marker is added on top of any earlier choice instead of competing with it,
        // joined by a single space.
        if (isLoaded != null && !isLoaded) {
            if(decoration == null) {
                decoration = Messages.PendingChangesUtil_REMOTE_COMPONENT;
            }
            else {
                decoration += " ";
                decoration += Messages.PendingChangesUtil_REMOTE_COMPONENT;
            }
        }
        return decoration;
    }

    /**
     * Same first-match scheme as components, limited to inaccessible baseline, in a cycle, or
     * containing a subhierarchy cycle; returns null when none apply or the flags are absent.
     */
    private static String getBaselineHierarchyDecoration(JSONObject baselineJson) {
        Boolean isAccessible =              (Boolean)baselineJson.get("is-accessible");
        Boolean containsSubhierarchyCycle = (Boolean)baselineJson.get("contains-subhierarchy-cycle");
        Boolean isInCycle =                 (Boolean)baselineJson.get("is-in-cycle");

        String decoration = null;

        if(decoration == null && isAccessible != null && !isAccessible)
            decoration = Messages.PendingChangesUtil_INACCESSIBLE_BASELINE;

        if(decoration == null && isInCycle != null && isInCycle)
            decoration = Messages.PendingChangesUtil_CYCLE_IN_HIERARCHY;

        if(decoration == null && containsSubhierarchyCycle != null && containsSubhierarchyCycle)
            decoration = Messages.PendingChangesUtil_CYCLE_IN_SUBHIERARCHY;

        return decoration;
    }

    /**
     * Prints a single baseline selector line with the component-level baseline message.
     */
    @SuppressWarnings("boxing")
    private static void printBaseline(
            String repositoryUrl,
            JSONObject baseline,
            IndentingPrintStream printStream) {
        // Unboxes the "id" value directly, so the baseline JSON must carry an integer id here,
        // unlike the public printBaseline which defaults to 0.
        int id =        (Integer)baseline.get("id");
        String name =   (String)baseline.get("name");
        String itemID = (String)baseline.get("uuid");
        printStream.println(NLS.bind(Messages.PendingChangesUtil_36,
                AliasUtil.selector(id, name, UUID.valueOf(itemID), repositoryUrl, RepoUtil.ItemType.BASELINE)));
    }

	/**
	 * Prints the unresolved heading and one line per local change under "unresolved"; no heading
	 * is printed when the key is absent, but an empty array still prints the heading.
	 */
	public static void printUnresolvedChanges(
	        JSONObject comp,
	        String repoUri,
	        PendingChangesOptions options,
	        IndentingPrintStream printStream) {

	    JSONArray unresolved = (JSONArray)comp.get("unresolved");
	    if (unresolved == null)
			return;

		printStream.println(Messages.PendingChangesUtil_7);
		for (Object val : unresolved) {
		    JSONObject chg = (JSONObject)val;
		    String changeItemId = (String)chg.get("uuid");
            String changeStateId = (String)chg.get("state-id");
		    // Local changes use the three-character local state code, are never marked
		    // inaccessible and carry no version-id text.
		    printChange(getLocalChangeStateString((JSONObject)chg.get("state")), (String)chg.get("path"), changeItemId, changeStateId, repoUri, false, null, options, printStream.indent());
		}
	}

	/**
	 * Builds a conflicts JSON object from the DTO list, then writes it whole in JSON mode or
	 * prints its "conflicts" array as text.
	 */
	public static void printConflictItems(List<ConflictSyncDTO> conflictList, String repoUri, boolean printHeader, PendingChangesOptions options, IndentingPrintStream printStream, IScmClientConfiguration config) {
	    JSONObject comp = new JSONObject();
	    JSONPrintUtil.jsonizeConflictItems(comp, conflictList, options);
        if(((ScmClientConfiguration)config).isJSONEnabled()) {
            config.getContext().stdout().print(comp);
        }
        else {
            printConflictItems((JSONArray)comp.get("conflicts"), repoUri, printHeader, printStream);
        }
	}
	/**
	 * Prints the conflict section for a component JSON, with the heading, when a "conflicts" array
	 * exists.
	 */
	public static void printConflicts(
	        JSONObject comp,
	        String repoUri,
	        PendingChangesOptions options,
			IndentingPrintStream printStream) {

        JSONArray conflicts = (JSONArray)comp.get("conflicts");
        if (conflicts == null)
            return;

        printConflictItems(conflicts, repoUri, true, printStream);
	}

	/**
	 * Prints the conflicts heading once before the first entry when requested, then one indented
	 * line per conflict with its state code, alias, path hint and outgoing and proposed types; an
	 * empty array prints nothing.
	 */
	public static void printConflictItems(JSONArray conflicts, String repoUri, boolean printHeader, IndentingPrintStream printStream) {
        for (Object val : conflicts) {
            JSONObject conflict = (JSONObject)val;
            // The parameter doubles as a once-only flag: after the heading is printed it is
            // cleared so later entries skip it.
            if (printHeader) {
                printStream.println(Messages.PendingChangesUtil_69);
                printHeader = false;
            }

            printStream.indent().println(NLS.bind(Messages.PendingChangesUtil_74, new String[] {
                    getConflictStateString((JSONObject)conflict.get("state")),
                    AliasUtil.alias(UUID.valueOf((String)conflict.get("uuid")), repoUri, RepoUtil.ItemType.VERSIONABLE),
                    (String)conflict.get("path-hint"),
                    (String)conflict.get("type-outgoing"),
                    (String)conflict.get("type-proposed")
            }));
        }
	}

	/**
	 * Builds the boolean map that getConflictStateString reads: exactly one of conflict,
	 * autoresolve or incidental can be true, while content and property conflicts are independent.
	 * Every key is written as false first so the string builder never finds a missing key.
	 */
	static JSONObject getConflictState(ConflictSyncDTO conflict) {
	    JSONObject conflictState = new JSONObject();
	    conflictState.put("conflict", Boolean.FALSE);
	    conflictState.put("autoresolve", Boolean.FALSE);
	    conflictState.put("incidental", Boolean.FALSE);
	    conflictState.put("content_conflict", Boolean.FALSE);
	    conflictState.put("property_conflict", Boolean.FALSE);

	    // Kinds other than the three named ones leave all kind flags false; getKind must not
	    // return null.
	    String conflictStateStr = conflict.getKind();
	    if (conflictStateStr.equals("conflict"))
	        conflictState.put("conflict", Boolean.TRUE);
	    else if (conflictStateStr.equals("autoresolve"))
	        conflictState.put("autoresolve", Boolean.TRUE);
	    else if(conflictStateStr.equals("incidental"))
	        conflictState.put("incidental", Boolean.TRUE);

        if (conflict.isContentConflict())
            conflictState.put("content_conflict", Boolean.TRUE);
        if (conflict.isPropertyConflict())
            conflictState.put("property_conflict", Boolean.TRUE);
	    return conflictState;
	}

	static String getConflictStateString(JSONObject conflictState) {
	    char[] cState = { '-', '-', '-' };
	    if((Boolean)conflictState.get("conflict"))
	        cState[0] = 'C';
	    else if((Boolean)conflictState.get("autoresolve"))
	        cState[0] = 'A';
	    else if((Boolean)conflictState.get("incidental"))
	        cState[0] = 'I';

	    if((Boolean)conflictState.get("content_conflict"))
	        cState[1] = 'c';
	    if((Boolean)conflictState.get("property_conflict"))
	        cState[2] = 'p';
	    return new String(cState);
	}

	/**
	 * Prints outgoing change sets and then outgoing baselines; the baselines carry their own
	 * outgoing heading only when no outgoing change set was counted.
	 */
	public static void printOutgoing(
	        String repoUrl,
	        JSONObject comp,
	        PendingChangesOptions options,
			IndentingPrintStream printStream) throws FileSystemException {

		int changeSetCount = 0;
		if (options.isPrinterEnabled(PendingChangesOptions.OUTGOING_CHANGES)) {
			changeSetCount = printChangeSets(Messages.PendingChangesUtil_9, repoUrl, (JSONArray)comp.get("outgoing-changes"), options, printStream);
		}

		// A positive count means the change-set path already handled the outgoing heading, so
		// baselines get a null heading to avoid printing it a second time.
		if (options.isPrinterEnabled(PendingChangesOptions.OUTGOING_BASELINES)) {
			String typeHeader = changeSetCount > 0 ? null : Messages.PendingChangesUtil_9;
			printBaselines(typeHeader, repoUrl, (JSONArray)comp.get("outgoing-baselines"), options, printStream);
		}
	}

	/**
	 * Mirrors printOutgoing for incoming change sets and baselines, with the same heading
	 * suppression rule.
	 */
	public static void printIncoming(
	        String repoUrl,
	        JSONObject comp,
	        PendingChangesOptions options,
			IndentingPrintStream printStream) throws FileSystemException {

		int changeSetCount = 0;
		if (options.isPrinterEnabled(PendingChangesOptions.INCOMING_CHANGES)) {
			changeSetCount = printChangeSets(Messages.PendingChangesUtil_26, repoUrl, (JSONArray)comp.get("incoming-changes"), options, printStream);
		}

		if (options.isPrinterEnabled(PendingChangesOptions.INCOMING_BASELINES)) {
			String typeHeader = changeSetCount > 0 ? null : Messages.PendingChangesUtil_26;
			printBaselines(typeHeader, repoUrl, (JSONArray)comp.get("incoming-baselines"), options, printStream);
		}
	}

	/**
	 * Prints suspended change sets when that printer is on; the count returned by printChangeSets
	 * is not needed here.
	 */
	public static void printSuspended(
	        String repoUrl,
	        JSONObject comp,
	        PendingChangesOptions options,
			IndentingPrintStream printStream) {

		if (options.isPrinterEnabled(PendingChangesOptions.SUSPENDED_CHANGES))
			printChangeSets(Messages.PendingChangesUtil_27, repoUrl, (JSONArray)comp.get("suspended"), options, printStream);
	}

	/**
	 * Prints the baselines that pass the BASELINE filter; a missing array prints nothing. The type
	 * heading and the baselines subheading appear once, before the first shown baseline, and only
	 * when the BASELINE printer is on.
	 */
	public static void printBaselines(String baselineTypeHeader, String repoUrl, JSONArray baselines, PendingChangesOptions options, IndentingPrintStream printStream) throws FileSystemException {
		boolean printHeader = true;
		IndentingPrintStream baselinePrintStream = printStream;

		if (baselines == null)
		    return;

		for (Object val : baselines) {
            JSONObject baseline = (JSONObject)val;
            String itemId = (String)baseline.get("uuid");

			// Filtering happens before the header decision, so a list whose baselines are all
			// filtered out prints no heading at all.
			if (!options.isInFilter(UUID.valueOf(itemId), PendingChangesOptions.BASELINE))
				continue;

			// When a type heading is given, the subheading and entries move one indent under it;
			// with a null or empty heading they stay at the incoming level.
			if (printHeader && options.isPrinterEnabled(PendingChangesOptions.BASELINE)) {
				if (baselineTypeHeader != null && baselineTypeHeader.length() > 0) {
					baselinePrintStream.println(baselineTypeHeader);
					baselinePrintStream = baselinePrintStream.indent();
				}
				baselinePrintStream.println(Messages.PendingChangesUtil_116);
				printHeader = false;
			}

			// printBaseline is called for every filtered-in baseline even when the BASELINE
			// printer is off, so expansion or sub-baselines can still appear without the baseline
			// line itself.
			printBaseline(baseline, repoUrl, options, baselinePrintStream.indent());
		}
	}

	/**
	 * Prints a baseline line, then optionally its change sets and its sub-baseline tree, each one
	 * indent deeper.
	 */
	@SuppressWarnings("boxing")
	public static void printBaseline(
			JSONObject baseline,
	        String repoUrl,
			PendingChangesOptions options,
			IndentingPrintStream printStream) throws FileSystemException {
		// A missing id is tolerated and shown as 0.
		Integer value = (Integer) baseline.get("id");
		int id = 0;
		if (value != null)
			id = value;
		String name = (String) baseline.get("name");
		String itemId = (String) baseline.get("uuid");
		if (options.isPrinterEnabled(PendingChangesOptions.BASELINE)) {
			printStream.println(AliasUtil.selector(id, name, UUID.valueOf(itemId), repoUrl, RepoUtil.ItemType.BASELINE));
		}

		// Change sets inside a baseline need both BASELINE_EXPAND and CHANGESET; they are printed
		// with a null heading and use the baselines' "changes" array.
		if (options.isPrinterEnabled(PendingChangesOptions.BASELINE_EXPAND) && options.isPrinterEnabled(PendingChangesOptions.CHANGESET)) {
			// Do not reset the indent on a null changeSetTypeHeader.
			printChangeSets(null, repoUrl, (JSONArray) baseline.get("changes"), options, printStream.indent());
		}

		// Sub-baselines are shown only with the SUBBASELINES printer and only when the baseline
		// JSON carries that array.
		if (options.isPrinterEnabled(PendingChangesOptions.SUBBASELINES)) {
            JSONArray baselines = (JSONArray) baseline.get("subbaselines");
            if (baselines != null) {
                printSubbaselines(baselines, repoUrl, options, printStream.indent());
            }
        }
	}

    /**
     * Prints each sub-baseline as one line of component label, baseline selector and optional
     * decoration, then recurses into its own sub-baselines one indent deeper, so depth in the
     * output matches depth in the JSON.
     */
    private static void printSubbaselines(JSONArray baselines, String repoUrl, PendingChangesOptions options, IndentingPrintStream printStream) {
        for (Object o : baselines) {
            JSONObject baseline = (JSONObject) o;
            Integer value = (Integer) baseline.get("id");
            int id = 0;
            if (value != null)
                id = value;
            String name = (String) baseline.get("name");
            String itemId = (String) baseline.get("uuid");
            String componentAlias = null;
            String componentUUID = (String) baseline.get("component_uuid");
            StringBuilder builder = new StringBuilder();
            // No component uuid means the component is shown with the inaccessible-component label
            // in place of alias and name.
            if(componentUUID == null) {
                builder.append(Messages.PendingChangesUtil_INACCESSIBLE_COMPONENT_LABEL);
            } else {

                // Alias lookup failures are swallowed; the line then starts with the component
                // name (or uuid) without an alias.
                try {
                    componentAlias = AliasUtil.alias(CommandLineCore.getConfig().getAliasConfig(), UUID.valueOf(componentUUID), repoUrl, RepoUtil.ItemType.COMPONENT);
                } catch (Exception e) {
                }
                boolean hasPrevious = false;
                if(componentAlias != null) {
                    builder.append(componentAlias);
                    hasPrevious = true;
                }
                String componentName = (String) baseline.get("component");
                // Name follows the alias with one space; without a name the raw component uuid is
                // used. Example: alias "A" and name "Core" build "A Core", while alias "A" and no
                // name build "Auuid" with no space, because the space is added only before a name.
                if (componentName != null) {
                    if (hasPrevious)
                        builder.append(" ");
                    builder.append(componentName);
                }
                else {
                    builder.append(componentUUID);
                }
            }
            builder.append(" ").append(AliasUtil.selector(id, name, UUID.valueOf(itemId), repoUrl, RepoUtil.ItemType.BASELINE));

            // the accessibility and cycle decoration is read from the baseline metadata here
            String decoration = getBaselineHierarchyDecoration(baseline);
            // The decoration is appended after a space only when a hierarchy status applies.
            if(decoration != null) {
                builder.append(" ");
                builder.append(decoration);
            }

            printStream.println(builder);
            // Nested sub-baselines print one indent deeper through the recursive call.
            JSONArray subbaselines = (JSONArray) baseline.get("subbaselines");
            if (subbaselines != null) {
                printSubbaselines(subbaselines, repoUrl, options, printStream.indent());
            }
        }
    }

	/**
	 * Convenience overload with no delivery information and no version-id lookup map.
	 */
	public static int printChangeSets(String changeSetTypeHeader,
	        List<ChangeSetSyncDTO> changeSetsSync,
            ChangeSetStateFactory stateFactory,
	        PendingChangesOptions options,
			IndentingPrintStream printStream,
			IFilesystemRestClient client,
			IScmClientConfiguration config) throws FileSystemException {
		return printChangeSets(
		        changeSetTypeHeader,
		        changeSetsSync,
		        stateFactory,
		        options,
				printStream,
				client,
				config,
				null,
				null);
	}

	/**
	 * Builds the change-set JSON under a header key, writes it whole in JSON mode or prints it as
	 * text, and returns the count reported by JSONPrintUtil.jsonizeChangeSets.
	 */
	public static int printChangeSets(String changeSetTypeHeader,
	        List<ChangeSetSyncDTO> changeSetsSync,
            ChangeSetStateFactory stateFactory,
	        PendingChangesOptions options,
			IndentingPrintStream printStream,
			IFilesystemRestClient client,
			IScmClientConfiguration config,
			Map<String, DeliveryInfo> deliveryInfo, Map<String, ScmVersionableIdentifier> stateId2VersionIdentifiers) throws FileSystemException {
	    JSONObject chgs = new JSONObject();
	    // A null heading becomes the key "changes"; the same string is both the JSON key and the
	    // key read back by the private text printer, so they must match.
	    changeSetTypeHeader = changeSetTypeHeader == null ? "changes" : changeSetTypeHeader;
	    int cnt = JSONPrintUtil.jsonizeChangeSets(chgs,
	            changeSetTypeHeader,
	            changeSetsSync,
				stateFactory,
				options,
				client,
				config,
				deliveryInfo,
				stateId2VersionIdentifiers);
        // In JSON mode the delivery information is only used while building the JSON, not printed
        // separately.
        if(((ScmClientConfiguration)config).isJSONEnabled()) {
            config.getContext().stdout().println(chgs);
        }
        else {
            printChangeSets(chgs, changeSetTypeHeader, options, printStream, deliveryInfo);
        }
        return cnt;
	}

	/**
	 * Public text printer for an already built change-set object, without delivery information.
	 */
	public static void printChangeSets(JSONObject chgset,
	        String changeSetTypeHeader,
			PendingChangesOptions options,
			IndentingPrintStream printStream) {
		printChangeSets(chgset, changeSetTypeHeader, options, printStream, null);
	}

	/**
	 * Looks up the array stored under the heading key; when it is absent nothing, not even the
	 * heading, is printed. Each change set is printed one indent deeper with its own "url" as the
	 * repository.
	 */
	private static void printChangeSets(
            JSONObject chgset,
	        String changeSetTypeHeader,
            PendingChangesOptions options,
            IndentingPrintStream printStream,
			Map<String, DeliveryInfo> deliveryInfo) {

	    // The heading string is used only as a lookup key here; the visible heading printed is the
	    // fixed change-sets message.
	    if (chgset.get(changeSetTypeHeader) == null)
	        return;

		IndentingPrintStream printChangeSetStream = printStream;
		printChangeSetStream.println(Messages.PendingChangesUtil_49);

		JSONArray chgs = (JSONArray)chgset.get(changeSetTypeHeader);
		for (Object obj : chgs) {
		    JSONObject chgSet = (JSONObject)obj;
            printChangeSet(chgSet, (String)chgSet.get("url"), options, printChangeSetStream.indent(), deliveryInfo);
		}
    }

    /**
     * Collects the handles' item ids in order and hands them to JSONPrintUtil.jsonizeChangeSets2
     * along with the print stream, returning its count.
     */
    public static int printChangeSets(ITeamRepository repo, List<IChangeSetHandle> csHandles,
            ChangeSetStateFactory stateFactory, PendingChangesOptions options, IndentingPrintStream printStream, IScmClientConfiguration config)
            throws FileSystemException {
	    List<String> csIds = new ArrayList<String>(csHandles.size());
	    for(IChangeSetHandle csHandle : csHandles)
	        csIds.add(csHandle.getItemId().getUuidValue());

	    JSONObject chgs = new JSONObject();
	    int num = JSONPrintUtil.jsonizeChangeSets2(chgs, repo, csIds, stateFactory, options, printStream, config);
	    // This method writes output itself only in JSON mode, printing the object as a string.
	    if (((ScmClientConfiguration)config).isJSONEnabled())
	        config.getContext().stdout().print(chgs.toString());
	    return num;
	}

	/**
	 * Overload that leaves OSLC links out of the request.
	 */
	public static List<ChangeSetSyncDTO> getChangeSets2(String repoUrl,
	        List<String> csIds,
			boolean includeChanges,
			IFilesystemRestClient client,
			IScmClientConfiguration config) throws FileSystemException {

		return getChangeSets2(repoUrl, csIds, includeChanges, false, client, config);
	}

	/**
	 * Fetches change sets by id through the REST client and returns them in the order of csIds. An
	 * id with no returned change set is left out, and an id repeated in csIds yields the same DTO
	 * more than once.
	 */
	public static List<ChangeSetSyncDTO> getChangeSets2(String repoUrl,
	        List<String> csIds,
			boolean includeChanges,
			boolean includeOslcLinks,
			IFilesystemRestClient client,
			IScmClientConfiguration config) throws FileSystemException {

		ParmsGetChangeSets parms = new ParmsGetChangeSets();
        parms.repositoryUrl = repoUrl;
		parms.settings = new ParmsResolveChangeSet();
		parms.settings.includeChanges = includeChanges;
		parms.settings.includeOslcLinks = includeOslcLinks;
		parms.changeSetItemIds = csIds.toArray(new String[csIds.size()]);
		ChangeSetSyncDTO[] changeSetsSync;
		// A repository failure is wrapped through StatusHelper with the failure message, a
		// standard-error print stream and the repository URL, and rethrown from there.
		try {
			changeSetsSync = client.getChangeSets(parms, null);
		} catch (TeamRepositoryException e) {
			throw StatusHelper.wrap(
                Messages.PendingChangesUtil_GET_CHANGESETS_FAILURE, e,
		        new IndentingPrintStream(config.getContext().stderr()),
				parms.repositoryUrl);
		}

		// Keep the returned change sets in the same order as csIds.
		List<ChangeSetSyncDTO> csList = new ArrayList<ChangeSetSyncDTO>(changeSetsSync.length);
		// Nested scan matches each requested id against the returned array and stops at the first
		// hit; cost grows with the product of the two lengths.
		for(String csId : csIds) {
			for(ChangeSetSyncDTO cs : changeSetsSync) {
				if(csId.equals(cs.getChangeSetItemId())) {
					csList.add(cs);
					break;
				}
			}
		}
		return csList;
	}

    /**
     * Fetches the change sets, optionally resolves version identifiers for their file states, then
     * prints them with the default "changes" key and returns the printed count.
     */
    public static int printChangeSets2(ITeamRepository repo,
            List<String> csIds,
            ChangeSetStateFactory stateFactory,
            PendingChangesOptions options,
            IndentingPrintStream printStream,
            IFilesystemRestClient client,
            IScmClientConfiguration config,
            Map<String, DeliveryInfo> deliveryInfo)
            throws FileSystemException {

        // repositoryUrl, changeSets[], includeChanges, includeOslcLinks
        List<ChangeSetSyncDTO> csList = getChangeSets2(repo.getRepositoryURI(), csIds, options.isPrinterEnabled(PendingChangesOptions.CHANGE), options.isPrinterEnabled(PendingChangesOptions.OSLC_LINK), client, config);

        // Keys are collected first with null values, then filled from the server reply; a state id
        // the server does not return keeps a null value.
        Map<String, ScmVersionableIdentifier> stateId2VersionIdentifiers = new HashMap<String, ScmVersionableIdentifier>();
        if(options.isPrinterEnabled(PendingChangesOptions.SHOW_LONG_VERSION_ID)
                || options.isPrinterEnabled(PendingChangesOptions.SHOW_SHORT_VERSION_ID)) {
            for(ChangeSetSyncDTO csDto : csList) {
                for(ChangeFolderSyncDTO changeFolderDto : csDto.getChanges()) {
                    for(ChangeSyncDTO changeDto : changeFolderDto.getChanges()) {
                        // Only file changes contribute state ids: the before state, the after
                        // state (each when non-null) and every merge state. Duplicate ids collapse
                        // because they are map keys.
                        if (changeDto.getVersionableItemType().equals("file")) {
                            String beforeState = changeDto.getBeforeStateId();
                            if(beforeState != null)
                                stateId2VersionIdentifiers.put(beforeState, null); 
                            String afterState = changeDto.getAfterStateId();
                            if(afterState != null)
                                stateId2VersionIdentifiers.put(afterState, null);
                            for(String mergeStateId : changeDto.getMergeStates())
                                stateId2VersionIdentifiers.put(mergeStateId, null);
                        }
                    }
                }
            }
            // The repository object must also be an IClientLibraryContext for the cast to obtain
            // the SCM rich-client service; one batched lookup covers all collected state ids.
            IScmRichClientRestService scmService = (IScmRichClientRestService) ((IClientLibraryContext)repo).getServiceInterface(IScmRichClientRestService.class);
            ScmVersionableIdentifierList idList = RepoUtil.getVersionIdentifiers(scmService, stateId2VersionIdentifiers.keySet(), config);
            for(ScmVersionableIdentifier vid : idList.getVersionableIdentifiers()) {
                stateId2VersionIdentifiers.put(vid.getStateId(), vid);
            }
        }
        // Passing a null heading selects the "changes" key in the overload being called.
        return printChangeSets(null, csList, stateFactory, options, printStream, client, config, deliveryInfo, stateId2VersionIdentifiers);
    }

	/**
	 * Prints the change sets that pass the CHANGESET filter and returns how many passed; the type
	 * heading and change-set subheading appear once before the first shown set, only when the
	 * CHANGESET printer is on.
	 */
	@SuppressWarnings("boxing")
	public static int printChangeSets(String changeSetTypeHeader,
	        String repoUrl,
	        JSONArray changeSets,
			PendingChangesOptions options,
			IndentingPrintStream printStream) {

	    if (changeSets == null)
			return 0;

		boolean printHeader = true;
		int changeSetCount = 0;
		IndentingPrintStream printChangeSetStream = printStream;

		for (Object val : changeSets) {
		    JSONObject chg = (JSONObject)val;
		    String itemId = (String)chg.get("uuid");
            // Filtered-out change sets are neither printed nor counted.
            if (!options.isInFilter(UUID.valueOf(itemId), PendingChangesOptions.CHANGESET))
				continue;

            // With a null repoUrl, the first change set that passes the filter supplies its own
            // "url", and that value is then kept for the remaining ones.
            repoUrl = repoUrl == null ? (String)chg.get("url") : repoUrl;

            // As with baselines, a non-empty type heading pushes the subheading and entries one
            // indent deeper.
            if (printHeader &&
					options.isPrinterEnabled(PendingChangesOptions.CHANGESET)) {
				if (changeSetTypeHeader != null && changeSetTypeHeader.length() > 0) {
					printChangeSetStream.println(changeSetTypeHeader);
					printChangeSetStream = printChangeSetStream.indent();
				}
				printChangeSetStream.println(Messages.PendingChangesUtil_49);
				printHeader = false;
			}

			printChangeSet(chg, repoUrl, options, printChangeSetStream.indent());
			changeSetCount++;
		}
		// The returned value is the count before the post-increment takes effect.
		return changeSetCount++;
	}

	/**
	 * Overload without delivery information.
	 */
	public static void printChangeSet(JSONObject changeSet,
            String repoUrl,
            PendingChangesOptions options,
            IndentingPrintStream printStream) {
		printChangeSet(changeSet, repoUrl, options, printStream, null);
	}

	/**
	 * Prints one change set: header, optional creator and delivery lines, component, modification
	 * date, changes with hidden and inaccessible counts, work items, OSLC links and source, each
	 * enabled by its own printer; detail lines sit one indent below the header.
	 */
	public static void printChangeSet(
	        JSONObject changeSet,
	        String repoUrl,
	        PendingChangesOptions options,
			IndentingPrintStream printStream,
			Map<String, DeliveryInfo> deliveryInfo) {

        DeliveryInfo info = null;
		// Delivery data is looked up by the change set's uuid and only when the DELIVERY_INFO
		// printer is on.
		if (deliveryInfo != null && options.isPrinterEnabled(PendingChangesOptions.DELIVERY_INFO))
			info = deliveryInfo.get(changeSet.get("uuid"));

		if (options.isPrinterEnabled(PendingChangesOptions.CHANGESET)) {
            printChangeSetHeader(changeSet, repoUrl, null, info, options, printStream);
		}

		// In verbose mode the creator and delivery appear as separate lines; the header then omits
		// them, as printChangeSetHeader chooses its verbose form.
		if (options.isVerbose() && info != null && options.isPrinterEnabled(PendingChangesOptions.DELIVERY_INFO)) {
		    String creator =             (String)changeSet.get("author");
            if (options != null && options.isPrinterEnabled(PendingChangesOptions.DATE_MODIFIED))
                printStream.indent().println(NLS.bind(Messages.PendingChangesUtil_CREATED_BY_1, creator));
            else {
                String creationDate =    (String)changeSet.get("modified");
    			printStream.indent().println(NLS.bind(Messages.PendingChangesUtil_CREATED_BY_2, creator, creationDate));
            }
			if (info != null)
				printStream.indent().println(NLS.bind(Messages.PendingChangesUtil_ADDED_BY, info.getDeliveredBy(), info.getDeliveryDate()));
		}

		// The component listing requires a "component" object with uuid and url, and shows its
		// alias next to its name.
		if (options.isPrinterEnabled(PendingChangesOptions.COMP_LISTING_FOR_CS)) {
		    JSONObject comp = (JSONObject)changeSet.get("component");
		    String compName = (String)comp.get("name");
		    String compId =   (String)comp.get("uuid");
            String url =      (String)comp.get("url");
			String compAlias = AliasUtil.alias(UUID.valueOf(compId), url, RepoUtil.ItemType.COMPONENT);
			printStream.indent().println(NLS.bind(Messages.PendingChangesUtil_COMP_LISTING_FOR_CS, compAlias, compName));
		}

		if (options.isPrinterEnabled(PendingChangesOptions.DATE_MODIFIED)) {
		    printStream.indent().println(NLS.bind(Messages.PendingChangesUtil_52, changeSet.get("modified")));
        }

		// A state without an "active" entry is treated as inactive, which makes printChanges hide
		// inaccessible changes for that set.
		if (options.isPrinterEnabled(PendingChangesOptions.CHANGE)) {
		    boolean isCSActive = false;
		    JSONObject changeSetState = (JSONObject)changeSet.get("state");
		    if(changeSetState.get("active") != null)
		        isCSActive = (Boolean)changeSetState.get("active");
			printChanges((JSONArray)changeSet.get("changes"), (String)changeSet.get("url"), isCSActive, options, printStream.indent());

			// Hidden-change count picks the singular message for exactly 1 and the counted message
			// above 1; 0 or a missing value prints nothing.
			int hiddenChgs = 0;
	        if(changeSet.get("hidden-changes") != null)
                hiddenChgs = (Integer)changeSet.get("hidden-changes");
			if (hiddenChgs == 1)
				printStream.indent().println(Messages.PendingChangesUtil_ONE_HIDDEN_CHANGE);
			else if (hiddenChgs > 1)
				printStream.indent().println(NLS.bind(Messages.PendingChangesUtil_HIDDEN_CHANGES, hiddenChgs));

			// When the key exists its count is printed even if it is 0.
			if(changeSet.get("inaccessible-changes") != null) {
			    int inaccessibleChanges = (Integer)changeSet.get("inaccessible-changes");
				printStream.indent().println(NLS.bind(Messages.PendingChangesUtil_INACCESSIBLE_CHANGES, inaccessibleChanges));
			}
		}

		if (options.isPrinterEnabled(PendingChangesOptions.WORK_ITEM))
			printWorkItems((JSONArray)changeSet.get("workitems"), (String)changeSet.get("url"), options, printStream.indent());

		if (options.isPrinterEnabled(PendingChangesOptions.OSLC_LINK))
			printOslcLinks((JSONArray)changeSet.get("change-requests"), options, printStream.indent());

		// A change set that is not itself a source, and has a "source" object, gets that source's
		// header printed at the same indent with the source prefix; "is_source" must be present in
		// the state.
		if (options.isPrinterEnabled(PendingChangesOptions.SOURCE)) {
		    JSONObject changeSetState = (JSONObject)changeSet.get("state");
		    if(! (Boolean)changeSetState.get("is_source")) {
                JSONObject sourceObj = (JSONObject)changeSet.get("source");
                if(sourceObj != null) {
                    printChangeSetHeader(sourceObj, (String)sourceObj.get("url"), Messages.PendingChangesUtil_SOURCE, null, options, printStream);
                }
		    }
		}
	}

	/**
	 * Header overload with no prefix and no delivery information.
	 */
	public static void printChangeSetHeader(JSONObject changeSet, String repoUrl, PendingChangesOptions options, IndentingPrintStream printStream) {
        printChangeSetHeader(changeSet, repoUrl, null, null, options, printStream);
	}

	/**
	 * Builds the one-line change-set header from alias, state code, quoted comment, author,
	 * optional work-item label and optional delivery text, then wraps it with the prefix when one
	 * is given.
	 */
	public static void printChangeSetHeader(JSONObject changeSet, String repoUrl, String prefix, DeliveryInfo deliveryInfo, PendingChangesOptions options, IndentingPrintStream printStream) {
	    String itemId = (String)changeSet.get("uuid");
	    String url = repoUrl;
        // A change set without an alias gets an empty alias field instead of the formatted alias,
        // so the message still has all its arguments.
        String alias = AliasUtil.alias(itemId, url, RepoUtil.ItemType.CHANGESET);
        if (alias == null)
            alias = "";
        else
            alias = NLS.bind(Messages.PendingChangesUtil_85, alias);
        String flags = getChangeSetStateString((JSONObject)changeSet.get("state"));
        String comment = "\"" + (String)changeSet.get("comment") + "\"";
        String authorName = (String)changeSet.get("author"); //author name

		String authorInfo;
		// With DATE_MODIFIED on, the date is left out here because printChangeSet prints it on its
		// own line.
		if (options != null && options.isPrinterEnabled(PendingChangesOptions.DATE_MODIFIED))
			authorInfo = NLS.bind(Messages.PendingChangesUtil_CREATED_BY_1, authorName);
		else {
		    // Without delivery information the modification value is appended to the quoted
		    // comment after a space.
		    if(deliveryInfo == null)
		        comment += " " + changeSet.get("modified");
			String dateModified = (String)changeSet.get("modified");
			if (dateModified == null)
				authorInfo = NLS.bind(Messages.PendingChangesUtil_CREATED_BY_1, authorName);
			else
				authorInfo = NLS.bind(Messages.PendingChangesUtil_CREATED_BY_2, authorName, dateModified);
		}

        String workItemLabel = (String)changeSet.get("workitem-label"); //workItemLabel

		String addedBy = "";

		if (deliveryInfo != null)
			addedBy = NLS.bind(Messages.PendingChangesUtil_ADDED_BY, deliveryInfo.getDeliveredBy(), deliveryInfo.getDeliveryDate());

		boolean verbose = options != null && options.isVerbose();
		String changeSetInfo;
		// Without delivery data the author is shown by name alone. With delivery data, verbose
		// mode passes an empty field because the creator and deliverer lines are printed
		// separately, and non-verbose mode inlines author info and deliverer in that field.
		if (deliveryInfo == null) {
		    if (workItemLabel == null)
		        changeSetInfo = NLS.bind(Messages.PendingChangesUtil_CHANGESET_INFO, new String[] {alias, flags, authorName, comment});
		    else
	            changeSetInfo = NLS.bind(Messages.PendingChangesUtil_CHANGESET_INFO_WITH_WI, new String[] {alias, flags, authorName, workItemLabel, comment});
		} else {
		    if (verbose) {
                if (workItemLabel == null)
                    changeSetInfo = NLS.bind(Messages.PendingChangesUtil_CHANGESET_INFO, new String[] {alias, flags, comment, ""});
                else
                    changeSetInfo = NLS.bind(Messages.PendingChangesUtil_CHANGESET_INFO_WITH_WI, new String[] {alias, flags, comment, "",workItemLabel});
			} else {
			    if (workItemLabel == null)
                    changeSetInfo = NLS.bind(Messages.PendingChangesUtil_CHANGESET_INFO, new String[] {alias, flags, comment, authorInfo + " " + addedBy});
		        else
		            changeSetInfo = NLS.bind(Messages.PendingChangesUtil_CHANGESET_INFO_WITH_WI, new String[] {alias, flags, comment, authorInfo + " " + addedBy, workItemLabel});
			}
		}

		// The prefix form lets the same header serve for plain, source and target change sets.
		if (prefix != null)
			changeSetInfo = NLS.bind(Messages.PendingChangesUtil_PREFIX_CHANGESET_INFO, new String[] {prefix, changeSetInfo});

        printStream.println(changeSetInfo);
	}

	/**
	 * Value pair of a workspace JSON object and its repository; both fields are package-visible
	 * and set only by the constructor.
	 */
	public static class WSEntry {
		JSONObject obj;
		ITeamRepository repo;

		WSEntry(JSONObject obj, ITeamRepository repo) {
			this.obj = obj;
			this.repo = repo;
		}
	}

	/**
	 * Builds a five-character code: merge role (> current target, M has source, S is source, -
	 * none), current (*), link or potential conflict (l takes priority over !), conflict (#), and
	 * active (@) versus complete ($). Example: has_source, current and potential_conflict with
	 * active true gives "M*!-@".
	 */
	public static String getChangeSetStateString(JSONObject changeSetState) {
		boolean currentTarget = getBooleanValue(changeSetState.get("current_merge_target"), false);
		boolean hasSource =   (Boolean)changeSetState.get("has_source");
		boolean isSource =    (Boolean)changeSetState.get("is_source");
		boolean isLinked =    (Boolean)changeSetState.get("is_linked");

		// Only current_merge_target and current tolerate absence; the other flags are unboxed
		// directly and must be present as Booleans.
		return (currentTarget ? ">" : (hasSource ? "M" : (isSource ? "S" : "-")))
            + (getBooleanValue(changeSetState.get("current"), false) ? "*" : "-")
            + (isLinked ? "l" : ((Boolean)changeSetState.get("potential_conflict") ? "!" : "-"))
            + ((Boolean)changeSetState.get("conflict") ? "#" : "-")
            + ((Boolean)changeSetState.get("active") ? "@" : "$");
	}

    /**
     * Anything that is not a Boolean, including null, yields the default.
     */
    private static boolean getBooleanValue(Object property, boolean defaultBoolean) {
        if (property instanceof Boolean) {
            return (Boolean) property;
        }
        return defaultBoolean;
    }

	/**
	 * Prints the changes heading before the first change that is shown, then each change one
	 * indent deeper; a null array, or one where all entries are skipped, prints nothing.
	 */
	public static void printChanges(JSONArray changes, String repoUri, boolean isCSActive, PendingChangesOptions options, IndentingPrintStream printStream) {
		boolean displayHeader = true;
		if (changes != null) {
			for (Object val : changes) {
				JSONObject change = (JSONObject)val;
				boolean inaccessibleChange = false;
		        if(change.get("inaccessible-change") != null)
		            inaccessibleChange = (Boolean)change.get("inaccessible-change");
				// Inaccessible changes are shown only for an active change set; in a completed set
				// they are dropped.
				if(!isCSActive && inaccessibleChange)
					continue;
				// Deferring the heading until a change survives the skip rule avoids a heading
				// with nothing under it.
				if (displayHeader) {
					printStream.println(Messages.PendingChangesUtil_80);
					displayHeader = false;
				}
				printChange(change, repoUri, inaccessibleChange, options, printStream.indent());
			}
		}
	}

	/**
	 * Turns a change JSON into state code, display path and version-id text, then uses the
	 * detailed printChange overload.
	 */
	public static void printChange(JSONObject change, String repoUri, boolean inaccessibleChange, PendingChangesOptions options, IndentingPrintStream printStream) {
		String changePath = (String)change.get("path");
		String newPath = (String)change.get("new-path");
		// A moved item shows both the new path and the old path in the moved-path message.
		if (newPath != null)
			changePath = NLS.bind(Messages.PendingChangesUtil_PATH_MOVED, newPath, changePath);
		String changeState = getChangeStateString((JSONObject)change.get("state"));
		String versionableItemId = (String)change.get("uuid");
        String versionableStateId = (String)change.get("state-id");
        String vid = makeVidForChange(change, options);
		printChange(changeState, changePath, versionableItemId, versionableStateId, repoUri, inaccessibleChange, vid, options, printStream);
	}

    /**
     * Make a vid string of the form:  &lt;old-state-id&gt; &rarr; &lt;new-state-id&gt; for display
     * <p>
     * Get versionable state IDs for before, after states, according to the pref, and then
     * make sure to add on to that the merge states.
     * </p>
     *
     * @param change
     * @param options
     * @return Displayable string
     */
    @SuppressWarnings("unchecked")
    private static String makeVidForChange(JSONObject change, PendingChangesOptions options) {

        // Neither version-id printer on means no version text at all, and the change line uses the
        // forms without it.
        if(!options.isPrinterEnabled(PendingChangesOptions.SHOW_LONG_VERSION_ID) &&
                !options.isPrinterEnabled(PendingChangesOptions.SHOW_SHORT_VERSION_ID))
            return null;

        Map<String, ?> beforeVid = (Map<String, ?>)change.get("before_version");
        Map<String, ?> afterVid  = (Map<String, ?>)change.get("after_version");
        boolean beforeStateExists = true;
        // Without a before version, "?" is shown when the change records a before state and an
        // empty field when it does not, as for an add.
        if(beforeVid == null) {
            beforeStateExists = change.containsKey("before-state");
            beforeVid = Collections.emptyMap();
        }
        boolean afterStateExists  = true;
        // Without an after version, "?" is shown unless the change is a delete; the state object
        // must carry a "delete" Boolean.
        if(afterVid == null) {
            afterStateExists = !(Boolean)((JSONObject)change.get("state")).get("delete");
            afterVid = Collections.emptyMap();
        }

        // The long id takes priority when both printers are enabled.
        final String VERSION_ID_KEY;
        if (options.isPrinterEnabled(PendingChangesOptions.SHOW_LONG_VERSION_ID)) {
            VERSION_ID_KEY = "long-id";
        } else if (options.isPrinterEnabled(PendingChangesOptions.SHOW_SHORT_VERSION_ID)) {
            VERSION_ID_KEY = "short-id";
        } else {
            return null;
        }

        String before = (String)beforeVid.get(VERSION_ID_KEY);
        String after =  (String)afterVid.get(VERSION_ID_KEY);
        // Example: no before version, no before-state key, after version short-id "5" gives before
        // "" and after "5".
        if (before == null)
            before = beforeStateExists ? "?" : "";
        if (after == null)
            after = afterStateExists ? "?" : "";

        // Merge ids are gathered in a TreeSet, so they print in ascending numeric order with
        // duplicates removed; entries without a version or without the selected id are counted
        // separately and each shown as "?".
        JSONArray merges = (JSONArray)change.get("merges");
        if (merges != null &&
                merges.size() > 0) {
            TreeSet<Long> ids = new TreeSet<Long>();
            int missingVidCount = 0;
            for (JSONObject merge : (List<JSONObject>)merges) {
                JSONObject vid = (JSONObject)merge.get("version");
                if (vid == null) {
                    ++missingVidCount;
                    continue;
                }
                String mergeId = (String)vid.get(VERSION_ID_KEY);
                if (mergeId == null) {
                    ++missingVidCount;
                    continue;
                }
                // The selected id must be a decimal number; a non-numeric value would stop parsing
                // with NumberFormatException.
                ids.add(Long.parseLong(mergeId));
            }

            // With merges present but no usable merge id and both ends unknown, the text would
            // carry no information, so null is returned and the plain change form is used.
            if (ids.isEmpty() && (("?".equals(before)) && "?".equals(after)))
                return null;

            // Merge ids are appended to the before side. Example: before "3", merge ids "7" and
            // "4", one merge without a version: "3, 4, 7, ?", followed by the message that joins
            // it to the after id.
            if(ids.size() > 0) {
                StringBuilder out = new StringBuilder(before);
                for (Long l : ids) {
                    out.append(", ");
                    out.append(l.toString());
                }
                before = out.toString();
            }
            // Unknown merges are appended after the known ones, one ", ?" each.
            if (missingVidCount > 0) {
                StringBuilder buf = new StringBuilder(before);
                for (int i = 0; i < missingVidCount; ++i)
                    buf.append(", ?");
                before = buf.toString();
            }
        }

        return NLS.bind(Messages.PendingChangesUtil_OLD_STATE_ID_BECOMES_NEW_STATE_ID,
                before, after);
    }

    /**
     * Picks one of three layouts: both selector printers show the item id and state id; the
     * versionable selector alone shows the item alias; otherwise only state code and path. Each
     * has an inaccessible variant, and the first two have variants that add the version text.
     */
    public static void printChange(String changeState, String changePath, String versionableItemId, String versionableStateId, String repoUri,
            boolean inaccessibleChange, String vid, PendingChangesOptions options, IndentingPrintStream printStream) {
		String message;
		// Enabling VERSIONABLE_STATE_SELECTOR on its own has no effect; it counts only together
		// with VERSIONABLE_SELECTOR.
		if(options.isPrinterEnabled(PendingChangesOptions.VERSIONABLE_SELECTOR) &&
				options.isPrinterEnabled(PendingChangesOptions.VERSIONABLE_STATE_SELECTOR)) {
		    String messagePropStr;
		    if (vid == null) {
		        messagePropStr = inaccessibleChange ? Messages.PendingChangesUtil_144_1 : Messages.PendingChangesUtil_144;
		    }
		    else {
		        messagePropStr = inaccessibleChange ? Messages.PendingChangesUtil_IDS_INACCESSIBLE_WITH_VID : Messages.PendingChangesUtil_IDS_ACCESSIBLE_WITH_VID;
		    }
			message = NLS.bind(messagePropStr, new Object[] {changeState, versionableItemId, versionableStateId, changePath, vid});
		}
		else if(options.isPrinterEnabled(PendingChangesOptions.VERSIONABLE_SELECTOR)) {
	        // A missing alias becomes an empty field, so the message still receives four
	        // arguments.
	        String messagePropStr;
	        if (vid == null) {
                messagePropStr = inaccessibleChange ? Messages.PendingChangesUtil_143_1 : Messages.PendingChangesUtil_143;
	        }
	        else {
	            messagePropStr = inaccessibleChange ? Messages.PendingChangesUtil_NOID_INACCESSIBLE_WITH_VID : Messages.PendingChangesUtil_NOID_ACCESSIBLE_WITH_VID;
	        }
			String itemAlias = AliasUtil.alias(versionableItemId, repoUri, RepoUtil.ItemType.VERSIONABLE);
			if (itemAlias == null) {
				itemAlias = "";
			}
            message = NLS.bind(messagePropStr, new Object[] {changeState,itemAlias, changePath, vid});
		}
		else {
		    // The plain layout ignores any version-id text that was passed.
		    String messagePropStr = inaccessibleChange ? Messages.PendingChangesUtil_18_1 : Messages.PendingChangesUtil_18;
			message = NLS.bind(messagePropStr, changeState, changePath);
		}
		printStream.println(message);
	}

    /**
     * Enables PREFIX_PORTS on the given options before printing, and that setting stays on for
     * every later use of this options object; then prints the current port followed by the pending
     * port queue.
     */
    public static void printPorts(String repoUrl, JSONObject outerObj, PendingChangesOptions options, IndentingPrintStream printStream) {
        // always use a prefix for current port display
        options.enablePrinter(PendingChangesOptions.PREFIX_PORTS);
        // The current port comes from the "current-merge" object and the pending queue from
        // "merge-queue"; either may be absent.
        printCurrentPort(repoUrl, outerObj, options, printStream);
        printPendingPorts(outerObj, options, printStream);
    }

    /**
     * Prints the current port heading, its source/target header one indent deeper, and with
     * CURRENT_PORT_EXPAND its changes at that same deeper level.
     */
    public static void printCurrentPort(String repoUrl, JSONObject outerObj, PendingChangesOptions options, IndentingPrintStream printStream) {
        JSONObject portObj = (JSONObject)outerObj.get("current-merge");
        if (portObj != null) {
            printStream.println(Messages.PendingChangesUtil_CURRENT_PORT);
            printCurrentPortHeader(portObj, options, printStream.indent());
            if (options.isPrinterEnabled(PendingChangesOptions.CURRENT_PORT_EXPAND))
                printPortChanges(repoUrl, portObj, options, printStream.indent());
        }
    }

    /**
     * Prints the source change set when present and, when prefixing is on, the target change set;
     * the target object is then read without a null check, so it must exist.
     */
    public static void printCurrentPortHeader(JSONObject portObj, PendingChangesOptions options, IndentingPrintStream printStream) {

        JSONObject sourceObj = (JSONObject)portObj.get("source");
        boolean prefixPorts = options.isPrinterEnabled(PendingChangesOptions.PREFIX_PORTS);

        if (sourceObj != null) {
            printChangeSetHeader(
                    sourceObj,
                    (String)sourceObj.get("url"),
                    prefixPorts ? Messages.PendingChangesUtil_SOURCE : null,
                    null,
                    options,
                    printStream);
        }

        // The target header is tied to the prefix setting, so without the prefixes only the source
        // line appears.
        if (prefixPorts) {
            JSONObject targetObj = (JSONObject)portObj.get("target");
            printChangeSetHeader(targetObj, (String)targetObj.get("url"), Messages.PendingChangesUtil_TARGET, null, options, printStream);
        }
    }

    /**
     * Prints the changes heading and each port change one indent deeper, as top-level changes.
     */
    public static void printPortChanges(String repoUrl, JSONObject outerObj, PendingChangesOptions options, IndentingPrintStream printStream) {

        IndentingPrintStream printChangesStream = printStream;
        // The heading prints even when the "changes" array is absent.
        printChangesStream.println(Messages.PendingChangesUtil_80);

        JSONArray changesObj = (JSONArray)outerObj.get("changes");
        if (changesObj != null) {
            for (Object obj : changesObj) {
                JSONObject changeObj = (JSONObject)obj;
                printPortChange(repoUrl, changeObj, options, false, printChangesStream.indent());
            }
        }
    }

    /**
     * Prints a port change, its details, and, when the change reports a missing parent or is
     * itself a child, its child changes recursively one indent deeper; once a child is printed,
     * all of its descendants follow.
     */
    public static void printPortChange(String repoUrl, JSONObject changeObj, PendingChangesOptions options, boolean isChildChange, IndentingPrintStream printStream) {
        boolean isResolved = (Boolean)changeObj.get("resolved");
        boolean showUnresolved = options.isPrinterEnabled(PendingChangesOptions.CURRENT_PORT_UNRESOLVED);
        // With CURRENT_PORT_UNRESOLVED on, resolved changes and their whole subtree are skipped.
        if (showUnresolved && isResolved) {
            return;
        }
        printPortChangeHeader(repoUrl, changeObj, options, isChildChange, printStream);
        printChangeDetails(repoUrl, changeObj, options, printStream);
        JSONArray incidentalsObj = (JSONArray)changeObj.get("incidentals");
        // The "incidentals" array must be present, since contains is called on it directly.
        if (incidentalsObj.contains("parent_missing") || isChildChange) {
            JSONArray childChangesObj = (JSONArray)changeObj.get("child-changes");
            if (childChangesObj != null) {
                for (Object childObj : childChangesObj) {
                    JSONObject childChangeObj = (JSONObject)childObj;
                    if (childChangeObj != null) {
                        printPortChange(repoUrl, childChangeObj, options, true, printStream.indent());
                    }
                }
            }
        }
    }

    /**
     * Prints one port change line from its state code, optional alias, path and incidental labels;
     * top-level changes show path and name, child changes only the name since the parent line
     * already gives the path.
     */
    public static void printPortChangeHeader(String repoUrl, JSONObject changeObj, PendingChangesOptions options, boolean isChildChange, IndentingPrintStream printStream) {
        String changeType = changeObj.get("change-type").toString();
        String state = getPortChangeStateString((Boolean)changeObj.get("resolved"), changeObj.get("kind").toString(), changeType);
        String itemId = (String)changeObj.get("uuid");
        String url = repoUrl;
        String alias = AliasUtil.alias(itemId, url, RepoUtil.ItemType.VERSIONABLE);
        if (alias == null)
            alias = "";
        else
            alias = NLS.bind(Messages.PendingChangesUtil_85, alias);
        String path = (String)changeObj.get("path-hint");
        if (path == null)
            path = Messages.PendingChangesUtil_UNKNOWN;
        String name = (String)changeObj.get("name");
        // A missing path hint prints as the localized unknown text.
        String pathName = isChildChange ? name : NLS.bind(Messages.PendingChangesUtil_PATH_NAME, path, name);
        JSONArray incidentals = (JSONArray)changeObj.get("incidentals");
        // Each incidental code maps to a localized label; unknown codes are printed as their raw
        // text.
        int size = incidentals.size();
        String targetTypes[] = new String[size];
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                Object obj = incidentals.get(i);
                if (obj.equals("item_missing"))
                    targetTypes[i] = Messages.PendingChangesUtil_TYPE_ABSENT;
                else if (obj.equals("parent_missing"))
                    targetTypes[i] = Messages.PendingChangesUtil_TYPE_ORPHAN;
                else if (obj.equals("name_collision"))
                    targetTypes[i] = Messages.PendingChangesUtil_TYPE_DUPLICATE;
                else if (obj.equals("depends_on_change"))
                    targetTypes[i] = Messages.PendingChangesUtil_TYPE_DEPENDENT;
                else if (obj.equals("has_descendants"))
                    targetTypes[i] = Messages.PendingChangesUtil_TYPE_ASCENDANT;
                else
                    targetTypes[i] = obj.toString();
            }
            // Labels are joined with ") (" so the message's surrounding parentheses wrap each one.
            // Example: ["item_missing", "name_collision"] becomes the absent label, ") (", then
            // the duplicate label.
            printStream.println(NLS.bind(Messages.PendingChangesUtil_75, new String[] {
                    NLS.bind(Messages.AliasUtil_5, state, alias), pathName, StringUtil.join(") (", targetTypes) //$NON-NLS-1$
            }));
        }
        else {
            printStream.println(
                    NLS.bind(
                        Messages.PendingChangesUtil_143, new String[] { state, alias, pathName }));
        }
    }

    /**
     * Prints each detail of a change one indent below the stream it receives; a missing "details"
     * array prints nothing.
     */
    public static void printChangeDetails(String repoUrl, JSONObject outerObj, PendingChangesOptions options, IndentingPrintStream printStream) {
        IndentingPrintStream printChangesStream = printStream;
        JSONArray detailsObj = (JSONArray)outerObj.get("details");
        if (detailsObj != null) {
            for (Object obj : detailsObj) {
                JSONObject detailObj = (JSONObject)obj;
                printChangeDetail(repoUrl, detailObj, options, printChangesStream.indent());
            }
        }
    }

    /**
     * Applies the same unresolved-only rule as printPortChange to a single detail before printing
     * it.
     */
    public static void printChangeDetail(String repoUrl, JSONObject detailObj, PendingChangesOptions options, IndentingPrintStream printStream) {
        boolean isResolved = (Boolean)detailObj.get("resolved");
        boolean showUnresolved = options.isPrinterEnabled(PendingChangesOptions.CURRENT_PORT_UNRESOLVED);
        if (showUnresolved && isResolved) {
            return;
        }
        printChangeDetailHeader(repoUrl, detailObj, options, printStream);
    }

    /**
     * Prints one detail line: state code, optional change alias and a description chosen by the
     * detail "type"; unrecognized types print the type text itself.
     */
    public static void printChangeDetailHeader(String repoUrl, JSONObject detailObj, PendingChangesOptions options, IndentingPrintStream printStream) {
        String state = getPortChangeStateString((Boolean)detailObj.get("resolved"), (String)detailObj.get("kind"), (String)detailObj.get("change-type"));
        String itemId = (String)detailObj.get("uuid");
        String url = repoUrl;
        String alias = AliasUtil.alias(itemId, url, RepoUtil.ItemType.CHANGE);
        if (alias == null)
            alias = ""; //$NON-NLS-1$
        else
            alias = NLS.bind(Messages.PendingChangesUtil_85, alias);
        String detailType = (String)detailObj.get("type");
        String detail = null;
        // A property is reported as added when it has no before value, removed when it has no
        // after value, and modified with both values otherwise.
        if ("property".equals(detailType)) {
            String propName = (String)detailObj.get("property-name");
            String beforeValue = (String)detailObj.get("before-value");
            String afterValue = (String)detailObj.get("after-value");
            String propDetail = null;
            // The before check comes first, so a property with neither value is reported as added.
            if (beforeValue == null)
                propDetail = Messages.PendingChangesUtil_ADDED;
            else if (afterValue == null)
                propDetail = Messages.PendingChangesUtil_REMOVED;
            else
                propDetail = NLS.bind(Messages.PendingChangesUtil_MODIFIED, beforeValue, afterValue);
            detail = NLS.bind(Messages.PendingChangesUtil_PROPERTY_DESCRIPTION, new String[] { propName, propDetail });
        } else if ("content-type".equals(detailType)) {
            String beforeValue = (String)detailObj.get("before-value");
            String afterValue = (String)detailObj.get("after-value");
            String contDetail = NLS.bind(Messages.PendingChangesUtil_CHANGED, beforeValue, afterValue);
            detail = NLS.bind(Messages.PendingChangesUtil_CONTENT_TYPE_DETAIL, contDetail);
        } else if ("line-delimiter".equals(detailType)) {
            String beforeValue = (String)detailObj.get("before-line-delimiter");
            String afterValue = (String)detailObj.get("after-line-delimiter");
            String delimDetail = NLS.bind(Messages.PendingChangesUtil_CHANGED, beforeValue, afterValue);
            detail = NLS.bind(Messages.PendingChangesUtil_LINE_DELIMITER_DETAIL, delimDetail);
        } else if ("encoding".equals(detailType)) {
            String beforeValue = (String)detailObj.get("before-encoding");
            String afterValue = (String)detailObj.get("after-encoding");
            String encDetail = NLS.bind(Messages.PendingChangesUtil_CHANGED, beforeValue, afterValue);
            detail = NLS.bind(Messages.PendingChangesUtil_ENCODING_DETAIL, encDetail);
        } else if ("execute".equals(detailType)) {
            String execute = detailObj.get("is-executable").toString();
            detail = NLS.bind(Messages.PendingChangesUtil_EXECUTABLE_TOGGLED, execute);
        } else if ("move".equals(detailType)) {
            String beforeName = (String)detailObj.get("before-name");
            String afterName = (String)detailObj.get("after-name");
            String beforeParentId = (String)detailObj.get("before-parent-id");
            String afterParentId = (String)detailObj.get("after-parent-id");
            String beforeParentPath = (String)detailObj.get("before-parent-path");
            String afterParentPath = (String)detailObj.get("after-parent-path");
            // The same parent id on both sides means a rename; otherwise a move is shown with
            // parent paths, unknown paths replaced by the localized unknown text. The parent ids
            // and names must be present.
            if (beforeParentId.equals(afterParentId))
                detail = NLS.bind(Messages.PendingChangesUtil_RENAMED, beforeName, afterName);
            else {
                if (beforeParentPath == null)
                    beforeParentPath = Messages.PendingChangesUtil_UNKNOWN;
                if (afterParentPath == null)
                    afterParentPath = Messages.PendingChangesUtil_UNKNOWN;
                // When the name did not change, only the parent paths are shown; when it changed,
                // each side shows path and name. Example: "a.txt" moved from /x to /y prints the
                // paths /x and /y alone.
                String beforePathName = beforeName.equals(afterName) ? beforeParentPath : NLS.bind(Messages.PendingChangesUtil_PATH_NAME, beforeParentPath, beforeName);
                String afterPathName = beforeName.equals(afterName) ? afterParentPath : NLS.bind(Messages.PendingChangesUtil_PATH_NAME, afterParentPath, afterName);
                detail = NLS.bind(Messages.PendingChangesUtil_MOVED, beforePathName, afterPathName);
            }
            // A move incidental is appended in parentheses; the three known codes get localized
            // text and any other code is shown as received.
            String incidentals = (String)detailObj.get("incidentals");
            if (incidentals != null) {
                if (incidentals.equals("parent_missing")) {
                    incidentals = Messages.PendingChangesUtil_MOVE_TYPE_ORPHAN;
                } else if (incidentals.equals("name_collision")) {
                    incidentals = Messages.PendingChangesUtil_TYPE_DUPLICATE;
                } else if (incidentals.equals("depends_on_change")) {
                    incidentals = Messages.PendingChangesUtil_MOVE_TYPE_DEPENDENT;
                }
                detail += " (" + incidentals + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        } else if ("symbolic-link".equals(detailType)) {
            boolean isBeforeDir = (Boolean)detailObj.get("is-before-directory");
            boolean isAfterDir = (Boolean)detailObj.get("is-after-directory");
            String beforeTarget = (String)detailObj.get("before-target");
            String afterTarget = (String)detailObj.get("after-target");
            detail = NLS.bind(Messages.PendingChangesUtil_SYMBOLIC_LINK_CHANGED, new String[] {
                    beforeTarget, isBeforeDir ? Messages.PendingChangesUtil_DIRECTORY : Messages.PendingChangesUtil_FILE, afterTarget, isAfterDir ? Messages.PendingChangesUtil_DIRECTORY : Messages.PendingChangesUtil_FILE
            });
        } else if ("content".equals(detailType)) {
            detail = Messages.PendingChangesUtil_CONTENT_MODIFIED;
        }
        else {
            // Unrecognized detail types fall back to the raw type string as the description.
            detail = detailType;
        }
        printStream.println(NLS.bind(Messages.PendingChangesUtil_143, new String[] { state, alias, detail }));
    }

    /**
     * Prints the pending ports heading only for a non-empty "merge-queue", then each queued port
     * one indent deeper.
     */
    public static void printPendingPorts(JSONObject outerObj, PendingChangesOptions options, IndentingPrintStream printStream) {
        IndentingPrintStream printPortsStream = printStream;
        JSONArray portsObj = (JSONArray)outerObj.get("merge-queue");
        if (portsObj != null) {
            // An empty queue prints nothing, and the loop below does not run.
            if (portsObj.size() > 0) {
                printPortsStream.println(Messages.PendingChangesUtil_PENDING_PORTS);
            }
            for (Object obj : portsObj) {
                JSONObject portObj = (JSONObject)obj;
                printPendingPort(portObj, options, printPortsStream.indent());
            }
        }
    }

    /**
     * A pending port is shown by its header only.
     */
    public static void printPendingPort(JSONObject portObj, PendingChangesOptions options, IndentingPrintStream printStream) {
        printPendingPortHeader(portObj, options, printStream);
    }

    /**
     * Shows the queued port's source change set through the plain header overload, without source
     * or target prefixes; a port without a source prints nothing.
     */
    public static void printPendingPortHeader(JSONObject portObj, PendingChangesOptions options, IndentingPrintStream printStream) {

        JSONObject changeSetObj = (JSONObject)portObj.get("source");
        if (changeSetObj != null) {
            printChangeSetHeader(changeSetObj, (String)changeSetObj.get("url"), options, printStream);
        }
    }

	/**
	 * Prints the work items that pass the WORK_ITEM filter, with the heading printed once before
	 * the first shown item; a null array prints nothing.
	 */
	public static void printWorkItems(JSONArray workItems, String repoUri, PendingChangesOptions options, IndentingPrintStream printStream) {
		boolean printHeader = true;
		if (workItems == null)
			return;

		for (Object val : workItems) {
		    JSONObject workItem = (JSONObject)val;
		    String itemId = (String)workItem.get("uuid");
		    // With the WORK_ITEM filter enabled and no ids added, every work item is hidden,
		    // following isInFilter.
		    if (!options.isInFilter(UUID.valueOf(itemId), PendingChangesOptions.WORK_ITEM))
				continue;

			if (printHeader) {
				printStream.println(Messages.PendingChangesUtil_81);
				printHeader = false;
			}

			printWorkItem(workItem, repoUri, options, printStream.indent());
		}
	}

	/**
	 * Prints the work item selector from its number, label and uuid.
	 */
	@SuppressWarnings("boxing")
	public static void printWorkItem(JSONObject workItem, String repoUri, PendingChangesOptions options, IndentingPrintStream printStream) {
		// The "id" must be present as an Integer; it is unboxed directly.
		int id = (Integer) workItem.get("id");
        String label = (String)workItem.get("workitem-label");
        String uuid = (String)workItem.get("uuid");

		printStream.println(AliasUtil.selector(id, label, UUID.valueOf(uuid), repoUri, RepoUtil.ItemType.WORKITEM));
	}

	/**
	 * Builds the work-item hierarchy JSON under the key "workitems", writes it whole in JSON mode
	 * or prints the tree as text without a top heading, and returns the count from the JSON
	 * builder in both cases.
	 */
	public static int printWorkItemHierarchyList(List<WorkItemHierarchyNodeDTO> wiHierarchyList, Map<String, ChangeSetSyncDTO> csList,
	        PendingChangesOptions options, IndentingPrintStream printStream, IFilesystemRestClient client,
			IScmClientConfiguration config) throws FileSystemException {
	    JSONObject outerObj = new JSONObject();
	    String workItemsKey = "workitems";
	    int cnt = JSONPrintUtil.jsonizeWorkItemHierarchyList(outerObj, workItemsKey, wiHierarchyList, csList, options, client, config);
        // The JSON branch returns early, so the text printer runs only when JSON output is off.
        if(((ScmClientConfiguration)config).isJSONEnabled()) {
            config.getContext().stdout().println(outerObj);
            return cnt;
        }
        printWorkItemHierarchyList(outerObj, workItemsKey, null, options, printStream);
        return cnt;
	}

	/**
	 * Prints every hierarchy entry under workItemsKey, optionally behind a heading that pushes
	 * them one indent deeper; a missing key prints nothing, including the heading.
	 */
	public static void printWorkItemHierarchyList(JSONObject outerObj, String workItemsKey, String workItemsHeader, PendingChangesOptions options, IndentingPrintStream printStream) throws FileSystemException {
	    if(outerObj.get(workItemsKey) == null)
	        return;
		IndentingPrintStream printWorkItemStream = printStream;
		// A null heading keeps entries at the current indent, which is how the top level is
		// printed.
		if (workItemsHeader != null) {
			printStream.println(workItemsHeader);
			printWorkItemStream = printStream.indent();
		}

		JSONArray wiHierarchiesObj = (JSONArray)outerObj.get(workItemsKey);
		for (Object obj : wiHierarchiesObj) {
		    JSONObject wiObj = (JSONObject)obj;
		    printWorkItemHierarchy(wiObj, options, printWorkItemStream);
		}
	}

	/**
	 * Prints a work item, its change sets, and its child work items, which recurse through
	 * printWorkItemHierarchyList so each level is one indent deeper.
	 */
	@SuppressWarnings("boxing")
	public static void printWorkItemHierarchy(JSONObject wiHierarchyObj, PendingChangesOptions options, IndentingPrintStream printStream) throws FileSystemException {
	    int num =      (Integer)wiHierarchyObj.get("workitem-number");
	    String summary = (String)wiHierarchyObj.get("workitem-label");
	    String uuid =  (String)wiHierarchyObj.get("uuid");
	    String repoUrl = (String)wiHierarchyObj.get("url");
		printStream.println(AliasUtil.selector(num, summary, UUID.valueOf(uuid), repoUrl, RepoUtil.ItemType.WORKITEM));

		// Change sets are printed with a null type heading using the work item's own URL, and are
		// subject to the CHANGESET filter.
		JSONArray changeSetsObj = (JSONArray)wiHierarchyObj.get("changesets");
		printChangeSets(null, repoUrl, changeSetsObj, options, printStream.indent());
		printWorkItemHierarchyList(wiHierarchyObj, "workitems", Messages.PendingChangesUtil_81, options, printStream.indent());
	}

    /**
     * Prints the change-requests heading once before the first link, then each link one indent
     * deeper; a null array prints nothing.
     */
    public static void printOslcLinks(JSONArray oslcLinks, PendingChangesOptions options, IndentingPrintStream printStream) {
        if (oslcLinks == null)
            return;

        boolean printHeader = true;
        for (Object val : oslcLinks) {
            JSONObject oslcLink = (JSONObject)val;
            if (printHeader) {
                printStream.println(Messages.PendingChangesUtil_CHANGE_REQUESTS);
                printHeader = false;
            }
            printOslcLink(oslcLink, options, printStream.indent());
        }
    }

    /**
     * Prints the link's info text, and in verbose mode its target URI on the next line, one indent
     * deeper.
     */
    public static void printOslcLink(JSONObject oslcLink, PendingChangesOptions options, IndentingPrintStream printStream) {
        printStream.println((String)oslcLink.get("info"));
        if (options.isVerbose())
            printStream.indent().println((String)oslcLink.get("target-uri")); //$NON-NLS-1$
    }

	/**
	 * Makes a path absolute by prefixing the platform separator, adds a trailing separator for
	 * folders, and returns it in OS form. Example with "/" as separator: "src/a" as a folder
	 * becomes "/src/a/".
	 */
	static String standardizeDisplayPath(String path, boolean isFolder) {
		IPath newpath = new Path(path);
		if (!newpath.isAbsolute())
			newpath = new Path(File.separator).append(newpath);
		if (isFolder && !newpath.hasTrailingSeparator())
			newpath = newpath.addTrailingSeparator();
		path = newpath.toOSString();
		return path;
	}

	/**
	 * Maps a local change to the flag object read by getLocalChangeStateString: add and delete
	 * exclude each other and the other flags, while move, content and property can combine. All
	 * keys are preset to false.
	 */
	static JSONObject getChangeState(LocalChangeSyncDTO localChangeSync) {
	    JSONObject changeState = new JSONObject();
	    changeState.put("add", Boolean.FALSE);
	    changeState.put("delete", Boolean.FALSE);
	    changeState.put("move", Boolean.FALSE);
	    changeState.put("content_change", Boolean.FALSE);
	    changeState.put("property_change", Boolean.FALSE);

	    // Addition is checked before deletion, so a change reporting both is shown as an add.
	    if(localChangeSync.isAdditionType())
	        changeState.put("add", Boolean.TRUE);
	    else if(localChangeSync.isDeletionType())
	        changeState.put("delete", Boolean.TRUE);
	    else {
            if(localChangeSync.isMoveType())
                changeState.put("move", Boolean.TRUE);
            if(localChangeSync.isContentType())
                changeState.put("content_change", Boolean.TRUE);
            if(localChangeSync.isAttributesType())
                changeState.put("property_change", Boolean.TRUE);
	    }
	    return changeState;
	}

	/**
	 * Produces a three-character local code: a, d or m in the first slot, c for content, p for
	 * properties. Example: a moved file with content edits gives "mc-"; an added file gives "a--"
	 * whatever its other flags.
	 */
	static String getLocalChangeStateString(JSONObject changeState) {

		char[] cState = { '-', '-', '-' };
		// a-dd, d-elete, m-ove, c-ontent, p-roperties
		if((Boolean)changeState.get("add") == true)
			cState[0] = 'a';
		else if((Boolean)changeState.get("delete") == true)
			cState[0] = 'd';
		else {
			if((Boolean)changeState.get("move") == true)
				cState[0] = 'm';

			if((Boolean)changeState.get("content_change") == true)
				cState[1] = 'c';

			if ((Boolean)changeState.get("property_change") == true)
				cState[2] = 'p';
		}

		return new String(cState);
	}

	/**
	 * Maps a synchronized change to the five flags read by getChangeStateString; the conflict flag
	 * is set when the versionable id appears in conflictItems, and a null list means no conflicts.
	 */
	static JSONObject getChangeState(ChangeSyncDTO changeSync, List<String> conflictItems) {
	    JSONObject changeState = new JSONObject();
	    changeState.put("potential_conflict", Boolean.FALSE);
	    changeState.put("conflict", Boolean.FALSE);
	    changeState.put("add", Boolean.FALSE);
	    changeState.put("delete", Boolean.FALSE);
	    changeState.put("move", Boolean.FALSE);
	    changeState.put("content_change", Boolean.FALSE);
	    changeState.put("property_change", Boolean.FALSE);

	    if(changeSync.isPotentialConflict())
	        changeState.put("potential_conflict", Boolean.TRUE);
	    // Potential conflict and conflict are set even for no-op changes, unlike the change kind
	    // flags below.
	    if(conflictItems != null && conflictItems.contains(changeSync.getVersionableItemId()))
	        changeState.put("conflict", Boolean.TRUE);

	    // Only set these if we're not a NoOp, those are really uninteresting
	    if(!changeSync.isNoopType()) {
	        // Add wins over delete, and either one suppresses move, content and property flags.
	        if(changeSync.isAddType())
	            changeState.put("add", Boolean.TRUE);
	        else if(changeSync.isDeleteType())
	            changeState.put("delete", Boolean.TRUE);
	        else {
                if(changeSync.isMoveType())
                    changeState.put("move", Boolean.TRUE);
                if(changeSync.isContentChange())
                    changeState.put("content_change", Boolean.TRUE);
                if(changeSync.isPropertyChange())
                    changeState.put("property_change", Boolean.TRUE);
	        }
	    }
	    return changeState;
	}

	/**
	 * Produces a five-character code: potential conflict (!), conflict (#), change kind (a, d or
	 * m), content (c) and property (p). Example: a potentially conflicting edit of content and
	 * properties gives "!--cp". Every key must hold a Boolean.
	 */
	static String getChangeStateString(JSONObject changeState) {

		char[] cState = { '-', '-', '-', '-', '-' };
		// Only set p-otential-conflict and c-onflict if they're true; they're false most of the time, so it
		// reduces cruft (and underlining in these cases).
		if ((Boolean)changeState.get("potential_conflict"))
			cState[0] = '!';

		if ((Boolean)changeState.get("conflict"))
			cState[1] = '#';

		// a-dd, d-elete, m-ove, c-ontent, p-roperties
		if((Boolean)changeState.get("add"))
			cState[2] = 'a';
		else if((Boolean)changeState.get("delete"))
			cState[2] = 'd';
		else {
		    if ((Boolean)changeState.get("move"))
		        cState[2] = 'm';

		    if ((Boolean)changeState.get("content_change"))
			    cState[3] = 'c';

		    if ((Boolean)changeState.get("property_change"))
			    cState[4] = 'p';
		}
		return new String(cState);
	}

	static String getPortChangeStateString(boolean resolved, String kind, String changeType) {
	    // 0 - resolved, 1 - kind, 2 - changeType
	    char[] cState = { '-', '-', '-' };
	    if(resolved)
	        cState[0] = '$';
	    if (kind != null) {
	        if (kind.equals("conflict")) {
	            cState[1] = 'C';
	        } else if (kind.equals("autoresolve")) {
	            cState[1] = 'A';
	        } else if (kind.equals("incidental")) {
	            cState[1] = 'I';
	        } else if (kind.equals("gap")) {
	            cState[1] = 'G';
	        }
	    }
        if (changeType != null) {
	        if(changeType.equals("add")) {
	            cState[2] = 'a';
	        } else if(changeType.equals("delete")) {
	            cState[2] = 'd';
	        } else if(changeType.equals("mod")) {
	            cState[2] = 'm';
	        }
	    }
	    return new String(cState);
	}

	//--------------- Prints using JSON

	public static void printWorkspaces(
	        JSONArray workspaces,
	        PendingChangesOptions options,
	        IndentingPrintStream printStream) throws FileSystemException {

	    // Prints each workspace in array order; every element must be a JSON object.
	    for(Object val : workspaces) {
	        JSONObject ws = (JSONObject)val;
	        printWorkspace(ws, options, printStream);
	    }
	}

	/**
	 * Prints a workspace header and optional description when the WORKSPACE printer is on, then
	 * its root components, then out-of-sync components; the components are indented only when the
	 * header was printed.
	 */
	public static void printWorkspace(
	        JSONObject jWs,
	        PendingChangesOptions options,
	        IndentingPrintStream printStream) throws FileSystemException {
        if (options.isPrinterEnabled(PendingChangesOptions.WORKSPACE)) {
            // A missing "type" is filled in as WORKSPACE on the JSON object itself before the
            // header reads it, so the input is modified.
            if (jWs.get("type") == null)
                jWs.put("type", RepoUtil.ItemType.WORKSPACE.toString());

            printWorkspaceHeader(jWs, printStream, options);
            // Indenting here only when a header was printed keeps headerless component listings at
            // the caller's indent.
            printStream = printStream.indent();
            if(options.isPrinterEnabled(PendingChangesOptions.WORKSPACE_DESC)) {
                printStream.println(NLS.bind(Messages.PendingChangesUtil_WS_DESC, jWs.get("desc")));
            }
        }

        JSONObject flowTgt = (JSONObject)jWs.get("flow-target");
        String targetFlowItemId = null;
        if (flowTgt != null)
            targetFlowItemId = (String)flowTgt.get("uuid");

        // The workspace's target id is passed down so component headers can omit a flow target
        // equal to the workspace's own.
        JSONArray componentJsons = (JSONArray)jWs.get("components");
        if(componentJsons != null) {
            String repositoryUrl = (String)jWs.get("url");
            for (Object object : componentJsons) {
                JSONObject componentJson = (JSONObject)object;
                // Only components explicitly marked non-root are skipped; a missing flag counts as
                // root, and sub-components are reached through printComponent's recursion.
                Boolean isRoot = (Boolean)componentJson.get("is-root");
                if(isRoot != null && ! isRoot.booleanValue())
                    continue;
                printComponent(repositoryUrl, componentJson, targetFlowItemId, options, printStream);
            }
        }

		// print components that are out of sync
        if (options.isPrinterEnabled(PendingChangesOptions.OUT_OF_SYNC_COMPONENTS)) {
            // Besides printing, this records on the options that some component is out of sync,
            // which printPendingChanges copies back to the caller.
            if ((JSONArray)jWs.get("out-of-sync") != null) {
                printOutOfSyncComponents(jWs, options, printStream);
                options.setFilesystemOutOfSync(true);
            }
        }
	}

    /**
     * In JSON mode prints the object without its "messages" entry; in text mode prints only the
     * messages, one per line, and prints nothing when there are none.
     */
    public static void printSuccess(JSONObject jObj, IScmClientConfiguration config) {
        // The "messages" array is removed from the caller's object itself before printing.
        if(((ScmClientConfiguration)config).isJSONEnabled()) {
            JSONArray mesgs = (JSONArray)jObj.get("messages");
            if (mesgs != null) {
                jObj.remove("messages");
            }
            config.getContext().stdout().println(jObj);
        }
        else {
            JSONArray mesgs = (JSONArray)jObj.get("messages");
            if (mesgs == null)
                return;

            for (Object obj : mesgs) {
                String mesg = (String)obj;
                config.getContext().stdout().println(mesg);
            }
        }
    }

    /**
     * Maps the type text to WORKSPACE or STREAM by comparing against each enum constant's
     * toString; any other text gives UNKNOWN, and the argument must be non-null.
     */
    public static ItemType getWorkspaceType(String itemString) {

        // The UNKNOWN default is returned only when neither comparison matches.
        ItemType itemType = ItemType.UNKNOWN;
        if(itemString.equals(ItemType.WORKSPACE.toString())) {
            return ItemType.WORKSPACE;
        }
        else if(itemString.equals(ItemType.STREAM.toString())) {
            return ItemType.STREAM;
        }
        return itemType;
    }
}

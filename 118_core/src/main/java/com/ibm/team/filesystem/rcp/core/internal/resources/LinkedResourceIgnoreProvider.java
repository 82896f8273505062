/*
 * Makes linked Eclipse resources count as ignored by the sharing ignore machinery. The tester
 * resolves each tested path against the workspace root and ignores it only when the member found
 * there is linked. findIgnoreReasons wraps this answer in a rule object for display. A static
 * registry, keyed by ignore manager identity, holds one-shot cache flush requests:
 * triggerCacheFlushFor sets a request, and the tester's shouldInvalidateCache consumes it. No
 * persistent state is kept, so copying the provider just creates a new instance.
 */
package com.ibm.team.filesystem.rcp.core.internal.resources;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreEvent;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreManager;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreProvider;
import com.ibm.team.filesystem.rcp.core.internal.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

public class LinkedResourceIgnoreProvider extends IgnoreProvider {
    public static final String LINKED_RESOURCE_PROVIDER = "linkResourceIgnores";
    private boolean triggerFlush;

    /**
     * The isLink flag only chooses which of the two messages getShortDescription shows.
     */
    private class LinkedResourceIgnoreRule implements IIgnoreProvider.IIgnoreRule {

        private final LinkedResourceIgnoreProvider provider;
        private final boolean isLink;

        public LinkedResourceIgnoreRule(LinkedResourceIgnoreProvider owner, boolean isLink) {
            this.provider = owner;
            this.isLink = isLink;
        }

        /**
         * The rule applies from every share's root shareable. If listing the shares fails, it
         * prints the error and reports an empty list.
         */
        public List getEffectiveFrom(IProgressMonitor monitor) {
            final IShare[] allShares;
            try {
                allShares = SharingManager.getInstance().allShares(monitor);
            } catch (FileSystemException e) {
                e.printStackTrace();
                return Collections.EMPTY_LIST;
            }
            ArrayList<IShareable> shareables = new ArrayList<IShareable>(allShares.length);
            for (IShare share : allShares) {
                shareables.add(share.getShareable());
            }
            return shareables;
        }

        @Override
        public IIgnoreProvider getProvider() {
            return provider;
        }

        /**
         * Applies at any depth below each of those roots.
         */
        public boolean isEffectiveBelow(IShareable ancestor) {
            return true;
        }

        /**
         * Anything that does not adapt to a workspace resource is never ignored by this rule.
         */
        public boolean shouldBeIgnored(IShareable toIgnore) {
            IResource resource = (IResource)toIgnore.getAdapter(IResource.class);
            if (resource != null) {
                return resource.isLinked();
            }
            return false;
        }

        public String getShortDescription() {
            if (isLink) {
                return Messages.LinkedResourceIgnoreProvider_0;
            } else {
                return Messages.LinkedResourceIgnoreProvider_1;
            }
        }

    }

    /**
     * Looks up the provider registered under LINKED_RESOURCE_PROVIDER in the sharing manager's
     * ignore manager; the method is synchronized on the class.
     */
    public static final synchronized LinkedResourceIgnoreProvider getInstance(IProgressMonitor progress) {
        return (LinkedResourceIgnoreProvider)SharingManager.getInstance().getIgnoreManager().getIgnoreProvider(LINKED_RESOURCE_PROVIDER, progress);
    }

    @Override
    protected void syncChangeTrackerForEvent(IShareable ignoreRoot, IIgnoreEvent event, SubMonitor monitor) throws FileSystemException {
        // no persistent state is kept for this provider
    }

    @Override
    public IIgnoreProvider.IIgnoreTester getTester(IShareable shareable) {

        return new IIgnoreProvider.IIgnoreTester() {
            public boolean shouldInvalidateCache(IShareable rootShareable) {
                synchronized (cacheFlushRegistry) {
                    // Removing the entry makes each request one-shot. The first check after
                    // triggerCacheFlushFor returns true, and later checks return false until the
                    // next trigger.
                    Boolean flushRequested = cacheFlushRegistry.remove(getIgnoreManager());
                    if (flushRequested == null) {
                        return false;
                    } else {
                        return flushRequested.booleanValue();
                    }
                }
            }

            public boolean shouldBeIgnored(IShareable toIgnore, IRelativeLocation path, IProgressMonitor progress) {
                // The relative location is treated as a workspace path; when no member exists
                // there, nothing is ignored.
                IResource member = ResourcesPlugin.getWorkspace().getRoot().findMember(path.toPath());
                if (member != null) {
                    return member.isLinked();
                }
                return false;
            }

            public List findIgnoreReasons(IShareable toIgnore, IRelativeLocation path, IProgressMonitor progress) {
                IResource member = ResourcesPlugin.getWorkspace().getRoot().findMember(path.toPath());
                if (member != null && member.isLinked()) {
                    // isLink is true when the item's own full workspace path is the tested path.
                    // For items that do not adapt to a resource, the empty path is compared
                    // instead.
                    boolean isLink = getPath(toIgnore).equals(path);
                    return Collections.singletonList(new LinkedResourceIgnoreRule(LinkedResourceIgnoreProvider.this, isLink));
                } else {
                    return Collections.EMPTY_LIST;
                }
            }

            private Object getPath(IShareable toIgnore) {
                IResource resource = (IResource)toIgnore.getAdapter(IResource.class);
                if (resource != null) {
                    return resource.getFullPath();
                }
                return Path.EMPTY;
            }

            public void done() {
                // no-op
            }
        };
    }

    /**
     * An identity map, so managers are matched by reference rather than by equals. All access
     * synchronizes on the map itself.
     */
    final static Map<IIgnoreManager, Boolean> cacheFlushRegistry = new IdentityHashMap<IIgnoreManager, Boolean>(); 

    public static void triggerCacheFlushFor(IIgnoreManager ignoreManager) {
        synchronized (cacheFlushRegistry) {
            // Several triggers before the next check collapse into a single pending flush.
            cacheFlushRegistry.put(ignoreManager, true);
        }
    }

    @Override
    public void flushInAbsenceOfEvents(Collection<IShareable> rootsWithUnknownEvents, IProgressMonitor progress) {
        // no-op
    }

    @Override
    protected IgnoreProvider createCopyInternal(Collection<IIgnoreManager.ICopyParameter> providerParamsPerComponent, IIgnoreManager owningManager, IProgressMonitor monitor) {
        // Nothing from the parameters is carried over, because this provider keeps no
        // per-component state.
        return new LinkedResourceIgnoreProvider();
    }
}

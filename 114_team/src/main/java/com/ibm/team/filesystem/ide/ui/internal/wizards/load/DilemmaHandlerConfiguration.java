/*
 * Turns the result of a prepared load into per-share decisions for a load dialog. Collisions and
 * new shares become LoadElements keyed by local path, and shares to be removed become
 * RemoveElements. Neither kind keeps a choice of its own: each reads and writes it in the
 * PreparedLoadHandler under a path, and stores a default there on first read so later reads are
 * stable. Collisions must be built before out-of-sync shares are handled, because each out-of-sync
 * share is attached to the collision element at its path.
 */
package com.ibm.team.filesystem.ide.ui.internal.wizards.load;

import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.operations.ICollision;
import com.ibm.team.filesystem.client.operations.ILoadLocation;
import com.ibm.team.filesystem.client.operations.ILoadOperation;
import com.ibm.team.filesystem.client.operations.IRemovedShare;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.IShareableToLoad;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.PreparedLoadHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

public class DilemmaHandlerConfiguration {
    
    /**
     * Orders locations by the text component name, " - ", load path; for example Alpha at /a sorts
     * before Beta at /b, and within one component the load path decides.
     */
    private static Comparator<ILoadLocation> LOCATION_SORTER = new Comparator<ILoadLocation>() {
        private String toString(ILoadLocation location) {
          StringBuffer sb = new StringBuffer();
          sb.append(location.getComponent().getName());
          sb.append(" - ").append(location.getLoadPath()); //$NON-NLS-1$
          return sb.toString();
        }
        public int compare(ILoadLocation o1, ILoadLocation o2) {
            return toString(o1).compareTo(toString(o2));
        }
    };
    
    private PreparedLoadHandler loadHandler;

    /**
     * Wraps either a share that loads cleanly or a collision; exactly one of toLoad and collision
     * is set, and the methods branch on which.
     */
    public final class LoadElement {
        private IShareableToLoad toLoad;
        private ICollision collision;
        private IShareOutOfSync outOfSync;
        
        public LoadElement(IShareableToLoad toLoad) {
            this.toLoad = toLoad;
            // A clean load defaults to a new load unless the handler already holds a decision for
            // its path.
            isNewLoad(true);
        }
        
        public LoadElement(ICollision collision) {
            // Assigned first because getLocalPath and getNewLoadPath below read it.
            this.collision = collision;
            // With exactly one candidate location it is preselected. Otherwise a location chosen
            // earlier is kept, and without one the user must pick one.
            if (collision.getLocations().size() == 1) {
                getLoadDilemmaHandler().setLocation(getLocalPath(), collision.getLocations().iterator().next());
            }
            // Defaults to a new load only when nothing existing was hit, again without overwriting
            // a stored decision.
            isNewLoad(!collision.collidedWithExistingContent());
        }

        /**
         * @return {@code null} or the shareable to load
         */
        public IShareableToLoad getToLoad() {
            return toLoad;
        }

        /**
         * @return {@code null} or the collision
         */
        public ICollision getCollision() {
            return collision;
        }

        public boolean isOutOfSync() {
            return outOfSync != null ? true : false;
        }
        
        public void setOutOfSync(IShareOutOfSync outOfSync) {
            this.outOfSync = outOfSync;
        }

        public boolean collidedWithExistingContent() {
            return collision != null && collision.collidedWithExistingContent() ? true : false;
        }
        
        /**
         * Reads the collision, so it suits only collision elements; the methods here call it only
         * after checking which field is set.
         */
        public IRelativeLocation getLocalPath() {
            return collision.getShareable().getLocalPath();
        }

        public String getNewLoadPath() {
            if (collision != null) {
                return getLocalPath().toString();
            }
            return toLoad.getShareable().getLocalPath().toString();
        }
        
        /**
         * A clean load has its one location; a collision's locations are copied before sorting,
         * leaving the collision's own collection unchanged.
         */
        public Collection<ILoadLocation> getLoadLocations() {
            if (toLoad != null) {
                return Collections.singletonList(toLoad.getLoadLocation());
            }
            List<ILoadLocation> list = new ArrayList<ILoadLocation>();
            list.addAll(collision.getLocations());
            Collections.sort(list, LOCATION_SORTER);
            return list;
        }

        /**
         * @return {@code false} if the share collided with existing content, {@code true} otherwise
         */
        public boolean couldBeNewLoad() {
            // True for every clean load and for collisions that did not hit existing content.
            return toLoad == null && collision.collidedWithExistingContent() ? false : true;
        }

        /**
         * @return {@code true} if the element is loaded as a new load, {@code false} otherwise
         */
        public boolean isNewLoad() {
            return isNewLoad(false);
        }
        
        /**
         * The handler returns null until a decision is stored for the path; the default is then
         * written back, so the first call fixes the value and later calls with another default
         * return it unchanged.
         */
        private boolean isNewLoad(boolean defaultValue) {
            Boolean newLoad = getLoadDilemmaHandler().isNewLoad(getNewLoadPath()); 
            if (newLoad == null) {
                newLoad = defaultValue;
                getLoadDilemmaHandler().newLoad(getNewLoadPath(), newLoad);
            }
            return newLoad;
        }
        
        /**
         * @return the selected loaded location or {@code null} if none is selected
         */
        public ILoadLocation getLoadLocation() {
            if (toLoad != null) {
                return toLoad.getLoadLocation();
            }
            return getLoadDilemmaHandler().getLocation(getLocalPath());
        }
        
        /**
         * Records whether the element is loaded as a new load.
         * 
         * @param newLoad {@code true} to load the element as a new load
         */
        public void setNewLoad(boolean newLoad) {
            // For a collision, choosing a new load must also record what to load. An out-of-sync
            // element registers or clears its out-of-sync entry under the share path. Any other
            // collision gets the first sorted location or null: with locations Beta /b and Alpha
            // /a, true selects Alpha /a and replaces any location chosen earlier.
            getLoadDilemmaHandler().newLoad(getNewLoadPath(), newLoad);
            if (collision != null) {
                if (isOutOfSync()) {
                    loadHandler.setOutOfSync(outOfSync.getShare().getPath(), newLoad ? outOfSync : null);
                } else {
                    getLoadDilemmaHandler().setLocation(getLocalPath(), newLoad ? getLoadLocations().iterator().next() : null);
                }
            }
        }
        
    }
    
    /**
     * Wraps a share the load would remove; its decision lives in the handler under the local path
     * string and defaults to keeping the share.
     */
    public class RemoveElement {
        
        private IRemovedShare removedShare;
        
        public RemoveElement(IRemovedShare removeShare) {
            this.removedShare = removeShare;
            String path = removeShare.getLocalPath().toString();
            Boolean remove = getLoadDilemmaHandler().isRemoved(path);
            if (remove == null) {
                getLoadDilemmaHandler().removeShare(path, false);
            }
        }
        
        public IRemovedShare getRemovedShare() {
            return removedShare;
        }
        
        public boolean isRemoved() {
            // Repeats the constructor's default of false whenever the handler has no entry for the
            // path.
            String path = removedShare.getLocalPath().toString();
            Boolean remove = getLoadDilemmaHandler().isRemoved(path);
            if (remove == null) {
                remove = false;
                getLoadDilemmaHandler().removeShare(path, remove);
            }
            return remove;
        }
        
        public void setRemoved(boolean remove) {
            String path = removedShare.getLocalPath().toString();
            getLoadDilemmaHandler().removeShare(path, remove);
        }
                
        public String toString() {
            // The label starts as the local path, is widened with connection and component names
            // when the share has a sharing descriptor, and gets the uncommitted change count when
            // that is above zero.
            String name = removedShare.getLocalPath().toString();
            IShare share = removedShare.getShare();
            if (share != null) {
                ISharingDescriptor descriptor = share.getSharingDescriptor();
                if (descriptor != null) {
                    name = NLS.bind(Messages.LoadHandlerRemoveSharePart_0, new String[] { name, descriptor.getConnectionName(), descriptor.getComponentName() });
                }
            }
            if (removedShare.getUncommittedChangeCount() > 0) {
                name = NLS.bind(Messages.LoadHandlerRemoveSharePart_1, name, removedShare.getUncommittedChangeCount());
            }
            return name;
        }

    }
    
    /**
     * Both collections start empty and are replaced whole by initialize.
     */
    private Map<IRelativeLocation, LoadElement> loadElementsMap = new HashMap<IRelativeLocation, LoadElement>();
    private List<RemoveElement> removedElements = new ArrayList<RemoveElement>();
    
    private final ILoadOperation loadOperation;
    
    public DilemmaHandlerConfiguration(ILoadOperation loadOperation, PreparedLoadHandler loadHandler, boolean loadOutOfSync) {
        this.loadOperation = loadOperation;
        this.loadHandler = loadHandler;
        initialize(loadOutOfSync);
    }
    
    private PreparedLoadHandler getLoadDilemmaHandler() {
        return loadHandler;
    }

    private ILoadOperation getLoadOperation() {
        return loadOperation;
    }
    
    public Map<IRelativeLocation, LoadElement> getLoadElementsMap() {
        return loadElementsMap;
    }
    
    public List<RemoveElement> getRemovedElements() {
        return removedElements;
    }
    
    private void initialize(boolean loadOutOfSync) {
        Map<IRelativeLocation, LoadElement> map = new HashMap<IRelativeLocation, LoadElement>();
        for (ICollision collision : getLoadOperation().getCollisions()) {
            LoadElement loadElement = new LoadElement(collision);
            // A second element at the same local path aborts construction.
            if (map.put(collision.getShareable().getLocalPath(), loadElement) != null) {
                throw new IllegalStateException(); // keys must be distinct
            }
        }
        // Each out-of-sync share is expected to have a collision element at the same path; its
        // new-load choice is then forced to loadOutOfSync, overriding the collision default.
        for (IShareOutOfSync outOfSync : getLoadOperation().getSharesOutOfSync()) {
            IRelativeLocation path = outOfSync.getShare().getPath();
            LoadElement element = map.get(path);
            element.setOutOfSync(outOfSync);
            element.setNewLoad(loadOutOfSync);
        }
        // New shares are added after the out-of-sync pass, so that pass sees only collisions; a
        // clean share at a path a collision already uses also throws.
        for (IShareableToLoad toLoad : getLoadOperation().getNewSharesToLoad()) {
            LoadElement loadElement = new LoadElement(toLoad);
            if (map.put(toLoad.getShareable().getLocalPath(), loadElement) != null) {
                throw new IllegalStateException(); // keys must be distinct
            }
        }
        loadElementsMap = map;
        
        List<RemoveElement> removeElements = new ArrayList<RemoveElement>();
        for (IRemovedShare removeShare : getLoadOperation().getSharesToBeRemoved()) {
            removeElements.add(new RemoveElement(removeShare));
        }
        removedElements = removeElements;
    }

}

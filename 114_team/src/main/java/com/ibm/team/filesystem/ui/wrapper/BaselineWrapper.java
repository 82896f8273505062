/*
 * Wraps a baseline together with the component it belongs to, for display and hierarchy views. A
 * baseline connection may be given up front or, when absent, opened lazily on first request and
 * then cached. Equality and hash code extend the inherited ones with the hierarchy ancestor path,
 * so the same baseline at two places in a hierarchy yields unequal wrappers. `compareTo` orders
 * newest first, and hierarchy data exists only after `createHierarchyData` has been called.
 */
package com.ibm.team.filesystem.ui.wrapper;

import com.ibm.team.filesystem.client.internal.namespace.BaselineNamespace;
import com.ibm.team.filesystem.client.internal.namespace.impl.ContextNameUtil;
import com.ibm.team.filesystem.common.internal.util.ItemUtil;
import com.ibm.team.foundation.rcp.core.IDateProvider;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHierarchyNode;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.util.Util;

public class BaselineWrapper extends ContextWrapper implements IHierarchicalBaselineWrapper, Comparable, IDateProvider  {

    private IBaseline baseline;
    /**
     * Null when built from a repository, as by `constructFrom`; `getBaselineConnection` fills it
     * on demand.
     */
    private IBaselineConnection connection;
    private IComponent component;

    /**
     * Mixes in the ancestor path's hash only when hierarchy data exists, matching the extra test
     * in `equals`.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        if (hierarchyData != null) {
            result = 31 * result + 
                    Util.hashCode(hierarchyData.getHierarchyNode().getAncestorPath());
        }
        return result;
    }
    /**
     * Wrappers that are equal as contexts must also agree on hierarchy data. Both having none
     * counts as equal, exactly one having it does not, and otherwise their ancestor paths must be
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BaselineWrapper other = (BaselineWrapper) obj;
        if (hierarchyData == null) {
            if (other.hierarchyData != null) {
                return false;
            }
        } else if (other.hierarchyData == null) {
            return false;
        } else if (!hierarchyData.getHierarchyNode().getAncestorPath().equals(
                other.hierarchyData.getHierarchyNode().getAncestorPath())) {
            return false;
        }
        return true;
    }

    public BaselineWrapper(IBaseline baseline, IBaselineConnection conn, IComponent component) {
        super(conn.teamRepository(), baseline);
        Assert.isNotNull(conn);
        this.baseline = baseline;
        this.connection = conn;
        this.component = component;
    }
    
    /**
     * The wrapped baseline is the connection's resolved baseline.
     */
    public BaselineWrapper(IBaselineConnection conn, IComponent component) {
        this(conn.getResolvedBaseline(), conn, component);
    }
    
    public BaselineWrapper(ITeamRepository repo, IBaseline baseline, IComponent component) {
        super(repo, baseline);
        this.baseline = baseline;
        this.component = component;
    }
    
    /**
     * Fetches the baseline named by the namespace and then its component, spending half of the 100
     * progress units on each. The result carries no connection yet.
     */
    public static BaselineWrapper constructFrom(BaselineNamespace namespace, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        ITeamRepository repo = namespace.getRepository();
        IBaseline baseline = (IBaseline) RepoFetcher.fetchCurrent(repo, namespace.getBaselineId(), progress.newChild(50));
        IComponent component = (IComponent) RepoFetcher.fetchCurrent(repo, ItemUtil.getComponent(baseline), progress.newChild(50));
        return new BaselineWrapper(repo, baseline, component);
    }

    
    /**
     * A baseline has one component, so the set always holds exactly that component's id.
     */
    @Override
    public Set<ItemId<IComponent>> getComponents(IProgressMonitor monitor) throws TeamRepositoryException {
        return Collections.singleton(ItemId.forItem(component));
    }

    /**
     * The first call opens the connection through the workspace manager and stores it; later calls
     * return the stored one.
     */
    public IBaselineConnection getBaselineConnection(IProgressMonitor monitor) throws TeamRepositoryException {
        if (this.connection == null) {
            this.connection = SCMPlatform.getWorkspaceManager(getRepository()).getBaselineConnection(baseline, monitor);
        }
        return connection;
    }

    @Override
    public IConnection getConnection(IProgressMonitor monitor) throws TeamRepositoryException {
        return getBaselineConnection(monitor);
    }

    public IBaseline getBaseline() {
        return this.baseline;
    }

    public IComponent getComponent() {
        return this.component;
    }
 
    public BaselineNamespace getNamespace() {
        return BaselineNamespace.create(getRepository(), baseline);
    }
    

    /**
     * True when this baseline's item id matches the component's initial baseline.
     */
    public boolean isInitialBaseline() {
        return baseline.sameItemId(component.getInitialBaseline());
    }
    
    public String getName() {
        return baseline.getName();
    }
    
    public Date getDate() {
        return baseline.getCreationDate();
    }
    
    /**
     * Orders by creation date, newest first, by negating the date comparison: a baseline created
     * later sorts before an earlier one. Any dated baseline sorts before an undated one, and two
     * undated baselines compare by name ignoring case. Objects that are not `BaselineWrapper`
     * compare as 0.
     */
    public int compareTo(Object o) {
        if (o instanceof BaselineWrapper) {
            BaselineWrapper other = (BaselineWrapper) o;
            Date d1 = getDate();
            Date d2 = other.getDate();
            if (d1 == null && d2 == null) {
                return getName().compareToIgnoreCase(other.getName());
            }
            if (d1 == null) {
                return 1;
            }
            if (d2 == null) {
                return -1;
            }
            return -d1.compareTo(d2);
        }
        return 0;
    }

    public String getLabel() {
        return getLabel(getBaseline());
    }
    
    public static String getLabel(IBaseline baseline) {
        return ContextNameUtil.getContextName(baseline);
    }


    public IContextHandle getContextHandle() {
        return baseline;
    }
    /**
     * The baseline is what `HierarchyData` matches against hierarchy node element handles.
     */
    public IItemHandle getComponentContext() {
        return baseline;
    }


    public BaselineHierarchyData getHierarchyData() {
        return hierarchyData;
    }

    /**
     * Null until `createHierarchyData` runs; `equals`, `hashCode` and `getHierarchyData` all allow
     * for that.
     */
    private BaselineHierarchyData hierarchyData; 
    
    /**
     * Asserts that the node refers to this baseline, then replaces any earlier hierarchy data with
     * data that points back to this wrapper.
     */
    public void createHierarchyData(IBaselineHierarchyNode node,
            IHierarchicalBaselineWrapper parent) {
        Assert.isTrue(node.getBaselineHandle().sameItemId(baseline));
        hierarchyData = new BaselineHierarchyData(node, parent, this);
    }

    
    @Override
    public String toString() {
        return new StringBuilder().append(baseline.getId()).append(": ").append(baseline.getName()).append(" for Component ").append(component.getName()).toString(); //$NON-NLS-1$
    }
}

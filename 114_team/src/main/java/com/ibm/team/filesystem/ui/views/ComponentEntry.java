/*
 * Models one component row in one of four forms, chosen by the constructor: a bare name (possibly
 * the default entry), an existing component, a component taken from another workspace, or a
 * component taken from a baseline. The two source fields decide editability and the namespace
 * lookup, and onSaved clears them once the pending change has been stored. getBackingComponentItem
 * resolves the IComponent from whichever field is set, and both matches and getBackingComponent
 * build on it.
 */
package com.ibm.team.filesystem.ui.views;

import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.views.search.component.ComponentDetails;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;

import org.eclipse.core.runtime.Assert;

/*
 * Model object for the various types of component entries that
 * the TeamPlace overview UI displays.
 */
public class ComponentEntry {
    /**
     * Starts empty; every constructor overwrites it through setName, which rejects null.
     */
    private String name = ""; //$NON-NLS-1$
    private boolean isDefault;
    private BaselineWrapper sourceBaseline;
    private WorkspaceComponentWrapper sourceComponent;
    private ComponentWrapper component;
    private ComponentDetails details;
    private ITeamRepository repo;

    private IWorkspaceConnection workspaceConnection;
    
    /**
     * The other constructors delegate here with isDefault false and then set exactly one of
     * component, sourceComponent or sourceBaseline.
     */
    public ComponentEntry(String name, boolean isDefault, ITeamRepository repo, IWorkspaceConnection workspaceConnection) {
        this.setName(name);
        this.isDefault = isDefault;
        this.workspaceConnection = workspaceConnection;
        this.repo = repo;
    }
    
    public ComponentEntry(ComponentWrapper wrapper, ITeamRepository repo, IWorkspaceConnection workspaceConnection) {
        this(wrapper.getComponent().getName(), false, repo, workspaceConnection);
        this.component = wrapper;
    }

    public ComponentEntry(WorkspaceComponentWrapper component, ITeamRepository repo, IWorkspaceConnection workspaceConnection) {
        this(component.getComponent().getName(), false, repo, workspaceConnection); 
        this.sourceComponent = component;
    }

    public ComponentEntry(BaselineWrapper baseline, ITeamRepository repo, IWorkspaceConnection workspaceConnection) {
        this(baseline.getComponent().getName(), false, repo, workspaceConnection); 
        this.sourceBaseline = baseline;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        Assert.isNotNull(name);
        this.name = name;
    }
    
    public void setDetails(ComponentDetails details) {
        Assert.isNotNull(details);
        this.details= details;
    }
    
    public ComponentDetails getDetails() {
        return details;
    }

    public ComponentWrapper getComponent() {
        return component;
    }
    public void setComponent(ComponentWrapper component) {
        this.component = component;
    }

    public BaselineWrapper getSourceBaseline() {
        return sourceBaseline;
    }

    public WorkspaceComponentWrapper getSourceComponent() {
        return sourceComponent;
    }

    /**
     * Checks in order: source baseline, then source component, then the existing component read
     * through the workspace connection. Returns null when none applies, including when a component
     * is set but no connection was given.
     */
    public ItemNamespace getNamespace() {
        if (sourceBaseline != null)
            return sourceBaseline.getNamespace();
        if (sourceComponent != null)
            return sourceComponent.getNamespace();
        if (component != null && workspaceConnection != null) {
            return WorkspaceNamespace.create(workspaceConnection, component.getComponent());
        }
        return null;
    }

    public boolean isDefault() {
        return isDefault;
    }
    

    /**
     * Editable only while no source is pending, so it becomes true once onSaved has cleared both
     * sources.
     */
    public boolean isEditable() {
        return sourceBaseline == null && sourceComponent == null;
    }

    /**
     * Clears both pending sources. Afterwards getNamespace uses the component path if a component
     * is set, otherwise it returns null.
     */
    public synchronized void onSaved() {
        this.sourceBaseline = null;
        this.sourceComponent = null;
    }

    public boolean matches(IComponent toMatch) {
        IComponent component = getBackingComponentItem();
        if (component != null && component.sameItemId(toMatch))
            return true;
        return false;
    }

    /**
     * Checks component first, which is the reverse of getNamespace's order, so an entry holding
     * both a component and a source reports the component's item here.
     */
    public IComponent getBackingComponentItem() {
        if (getComponent() != null)
            return getComponent().getComponent();
        if (getSourceBaseline() != null)
            return getSourceBaseline().getComponent();
        if (getSourceComponent() != null)
            return getSourceComponent().getComponent();
        return null;
    }
    /**
     * Builds a new wrapper on each call, using the entry's repository.
     */
    public ComponentWrapper getBackingComponent() {
        IComponent item = getBackingComponentItem();
        if (item == null)
            return null;
        return new ComponentWrapper(repo, item);
    }

    protected ITeamRepository getRepository() {
        return repo;
    }

}

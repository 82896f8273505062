/*
 * Represents one workspace or stream in a flow diagram. It holds display state such as name,
 * owner, description, layout bounds, components and flow targets, most of them paired with the
 * date the value was last read, and all of it is read and written through the PropertyId get/set
 * scheme. Identity is kept as UUID strings plus the repository URL so that it survives
 * serialization. The transient connection and parsed id are rebuilt lazily, either from the
 * repository by the monitor-taking getter or from the workspace manager's known connections.
 * getRepoAccesses folds all the dates, together with each component's range, into one range.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.model;

import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.internal.filesystem.ui.views.flowvis.FlowVisUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

public class FlowNode extends FlowVisNode implements IPropertySource, Serializable {
	
	private static final long serialVersionUID = -4829213317478228876L;

	/**
	 * Constant for the properties of this part
	 */
	public enum PropertyId {
		NAME,
		NAME_DATE,
		OWNER,
		OWNER_DATE,
		DESCRIPTION,
		DESCRIPTION_DATE,
		CONSTRAINT,
		SHOW_REPOSITORY_WORKSPACE_NAME,
		SHOW_STREAM_OWNER,
		OUTGOING_COUNT,
		INCOMING_COUNT,
		COMPONENTS,
		COMPONENTS_EXPANDED,
		COMPONENTS_DATE,
		COMPONENT_COUNT,
		CURRENT_FLOW,
		CURRENT_FLOW_DATE,
		DEFAULT_FLOW,
		DEFAULT_FLOW_DATE,
		COLLABORATION_DATE
	}
	
	private FlowVisDiagram diagram;
	/**
	 * Stored as a string so it serializes; getUUID parses it again once the transient
	 * connectionUUID is lost after deserialization.
	 */
	private String uuidString;
	private String repoUrl;
	/**
	 * Parsed anew on every getRepoUUID call; unlike the workspace id, it is not cached.
	 */
	private String repoUUID;
	private String name;
	private Date nameDate;
	private String owner;
	private Date ownerDate;
	private String description;
	private Date descriptionDate;
	private Date collaborationDate;
	private int outgoingCount;
	private int incomingCount;
	private boolean componentsExpanded;
	private List<Component> components;
	/**
	 * Null means unknown. It is set only through COMPONENT_COUNT and is kept apart from the size
	 * of the components list.
	 */
	private Integer componentCount;
	private Date componentsDate;
	/**
	 * A width and height of -1 mean no explicit size. setPropertyValue2 copies bounds into this
	 * instance and getConstraint hands out copies, so no caller ever holds this rectangle.
	 */
	private Rectangle constraint;
	private boolean showRepositoryWorkspaceName;
	private boolean showStreamOwner;
	private FlowNode defaultFlow;
	private Date defaultDate;
	private FlowNode currentFlow;
	private Date currentDate;
	/**
	 * Transient, so it is null after deserialization until one of the getWorkspaceConnection
	 * variants finds it again.
	 */
	private transient IWorkspaceConnection connection;
	private boolean isStream;
	/**
	 * Transient, so a deserialized node reports its components as not loaded.
	 */
	private transient boolean componentsLoaded;
	private transient UUID connectionUUID;
	
	/**
	 * @param diagram
	 * @param connection
	 */
	public FlowNode(FlowVisDiagram diagram, IWorkspaceConnection connection) {
		super();
		
		this.diagram = diagram;
		this.connection = connection;
		// The connection must have a resolved workspace and a repository; the ids taken here fix
		// the identity that setWorkspaceConnection and the cache lookup check against.
		this.connectionUUID = connection.getResolvedWorkspace().getItemId();
		this.uuidString = this.connectionUUID.getUuidValue();
		this.repoUrl = connection.teamRepository().getRepositoryURI();
		this.repoUUID = connection.teamRepository().getId().getUuidValue();
		this.isStream  = connection.isStream();
		showRepositoryWorkspaceName = false;
		showStreamOwner = false;
		
		constraint = new Rectangle(0, 0, -1, -1);
		components = new ArrayList<Component>();
	}
	
	/**
	 * An existing connection is returned without contacting the server; otherwise a workspace
	 * handle is built from the stored id and fetched through the repository found by the stored
	 * UUID and URL. Failures propagate as TeamRepositoryException and leave connection null.
	 */
	public IWorkspaceConnection getWorkspaceConnection(IProgressMonitor monitor) throws TeamRepositoryException {
		if (connection == null) {
			ITeamRepository repository = RepositoryUtils.getTeamRepository(getRepoUUID(), getRepositoryUrl(), 0);
			IWorkspaceHandle wsHandle = (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(getUUID(), null);
			connection = SCMPlatform.getWorkspaceManager(repository).getWorkspaceConnection(wsHandle, monitor);
		}
		return connection;
	}
	
	public void setWorkspaceConnection(IWorkspaceConnection connection) {
		if (connection != null) {
			UUID itemId = connection.getResolvedWorkspace().getItemId();
			// A connection to a different workspace or repository is dropped silently, so the node
			// never points at another item; a null argument is ignored too and keeps the current
			// connection.
			if (!itemId.equals(getUUID()) || !connection.teamRepository().getId().equals(getRepoUUID())) {
				return;
			}
			this.connection = connection;
		}
	}
	
	/**
	 * Unlike the monitor variant, this only searches connections the workspace manager already
	 * knows. It returns null if the repository cannot be obtained or no known connection has this
	 * workspace id.
	 */
	public IWorkspaceConnection getWorkspaceConnection() {
		if (connection == null) {
			// from local cache
			ITeamRepository repository;
			try {
				repository = getTeamRepository();
			} catch (TeamRepositoryException e) {
				return null;
			}
			
			Collection connections = SCMPlatform.getWorkspaceManager(repository).knownWorkspaceConnections();
			for (Object o : connections) {
				if (o instanceof IWorkspaceConnection) {
					IWorkspaceConnection c = (IWorkspaceConnection)o;
					if (c.getResolvedWorkspace().getItemId().equals(getUUID())) {
						connection = c;
						break;
					}
				}
			}
		}
		return connection;
	}
	
	public ITeamRepository getTeamRepository() throws TeamRepositoryException {
		return RepositoryUtils.getTeamRepository(getRepoUUID(), getRepositoryUrl(), 0);
	}
	
	public UUID getUUID() {
		// Caches the parsed id so that repeated lookups do not parse the string again.
		if (connectionUUID == null) {
			connectionUUID = UUID.valueOf(uuidString);
		}
		return connectionUUID;
	}
	
	public FlowVisDiagram getDiagram() {
		return diagram;
	}
	
	public UUID getRepoUUID() {
		return UUID.valueOf(repoUUID);
	}
	
	public String getRepositoryUrl() {
		return repoUrl;
	}
	
	public String getOwner() {
		return owner;
	}
	
	public Date getOwnerDate() {
		return ownerDate;
	}
	
	public String getName() {
		// A remote node gets its repository label appended, so name "dev" becomes "dev [label]".
		// If the repository lookup fails, null is passed to the label lookup.
		if (isRemote()) {
			ITeamRepository teamRepository = null;
			try {
				teamRepository = getTeamRepository();
			} catch (TeamRepositoryException e) {
				// ignore
			}
			return name + " [" + com.ibm.team.internal.filesystem.ui.util.RepositoryUtils.getLabel(teamRepository) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			return name;
		}
	}
	
	public boolean isRemote() {
		// Remote means the stored repository URL differs from the diagram's, compared as exact
		// strings.
		return !getRepositoryUrl().equals(diagram.getRepositoryURI());
	}
	
	public Date getNameDate() {
		return nameDate;
	}
	
	public String getDescription() {
		return this.description;
	}

	public Date getDescriptionDate() {
		return descriptionDate;
	}

	public boolean isComponentsExpanded() {
		return componentsExpanded;
	}
	
	public boolean isStream() {
		return isStream;
	}
	public Rectangle getConstraint() {
		return constraint.getCopy();
	}
	
	public boolean isShowRepositoryWorkspaceName() {
		return showRepositoryWorkspaceName;
	}
	
	public boolean isShowStreamOwner() {
		return showStreamOwner;
	}
	
	public Date getCollaborationDate() {
		return collaborationDate;
	}
	
	public Date getCurrentFlowDate() {
		return currentDate;
	}
	
	public Date getDefaultFlowDate() {
		return defaultDate;
	}
	
	public List<Component> getComponents() {
		// Returns a copy: changes to it do not reach the node, and edits have to go through the
		// COMPONENTS property.
		return new ArrayList<Component>(components);
	}
	
	public void setComponentsLoaded(boolean componentsLoaded) {
		this.componentsLoaded = componentsLoaded;
	}
	
	public boolean isComponentsLoaded() {
		return componentsLoaded;
	}
	
	public Integer getComponentCount() {
		return componentCount;
	}
	
	public Integer computeComponentCount(IProgressMonitor monitor) {
		// Uses the loaded list when there is one; otherwise it refreshes the connection field,
		// which contacts the repository, and counts its components. It returns null if the
		// connection was never acquired or the refresh fails, and it does not store the result in
		// componentCount.
		Integer count = null;
		
		if (isComponentsLoaded()) {
			count = components.size();
		} else if (connection != null) {
			try {
				connection.refresh(monitor);
				count = connection.getComponents().size();
			} catch (TeamRepositoryException e) {
				// just leave count as null
			}
		}
		
		return count;
	}
	
	public int getOutgoingCount() {
		return outgoingCount;
	}
	
	public int getIncomingCount() {
		return incomingCount;
	}
	
	public FlowNode getDefaultFlow() {
		return defaultFlow;
	}
	
	public FlowNode getCurrentFlow() {
		return currentFlow;
	}
	
	public List<Collaboration> getCollaborations() {
		// Outgoing edges that are not Collaboration instances are left out.
		return FlowVisUtil.filterList(Collaboration.class, getOutgoing());
	}
	
	public List<Collaboration> getIncomingCollaborations() {
		return FlowVisUtil.filterList(Collaboration.class, getIncoming());
	}
	
	public Date getComponentsDate() {
		return componentsDate;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyValue(java.lang.Object)
	 */
	@Override
	public Object getPropertyValue(Object id) {
		// Ids of any other type go to the base class.
		FlowNode.PropertyId pid = FlowVisUtil.filter(PropertyId.class, id);
		if (pid == null) {
			return super.getPropertyValue(id);
		}
		
		switch (pid) {
		case NAME: return getName();
		case NAME_DATE: return getNameDate();
		case OWNER: return getOwner();
		case OWNER_DATE: return getOwnerDate();
		case DESCRIPTION: return getDescription();
		case DESCRIPTION_DATE: 	return getDescriptionDate();
		case CONSTRAINT: return getConstraint();
		case SHOW_REPOSITORY_WORKSPACE_NAME: return isShowRepositoryWorkspaceName();
		case SHOW_STREAM_OWNER: return isShowStreamOwner();
		case OUTGOING_COUNT: return getOutgoingCount();
		case INCOMING_COUNT: return getIncomingCount();
		case COMPONENTS: return getComponents();
		case COMPONENTS_EXPANDED: return isComponentsExpanded();
		case COMPONENTS_DATE: return getComponentsDate();
		case COMPONENT_COUNT: return getComponentCount();
		case CURRENT_FLOW: return getCurrentFlow();
		case CURRENT_FLOW_DATE: return getCurrentFlowDate();
		case DEFAULT_FLOW: return getDefaultFlow();
		case DEFAULT_FLOW_DATE: return getDefaultFlowDate();
		case COLLABORATION_DATE: return getCollaborationDate();
		}
		
		return super.getPropertyValue(id);
	}
	
	@Override
	protected void setPropertyValue2(Object id, Object value) {
		PropertyId pid = FlowVisUtil.filter(PropertyId.class, id);
		if(pid == null) {
			super.setPropertyValue2(id, value);
			return;
		}
		
		switch (pid) {
		case NAME:
			// Null clears the field, while a value of the wrong type is ignored and keeps the old
			// value. The same rule holds for the date, COMPONENT_COUNT and flow cases below; the
			// Boolean, CONSTRAINT, OUTGOING_COUNT and INCOMING_COUNT cases ignore null as well.
			if (value != null && !(value instanceof String)) {
				break;
			}
			name = (String)value;
			break;
		case NAME_DATE:
			if (value != null && !(value instanceof Date)) {
				break;
			}
			nameDate = (Date)value;
			break;
		case OWNER:
			if (value != null && !(value instanceof String)) {
				break;
			}
			owner = (String)value;
			break;
		case OWNER_DATE:
			if (value != null && !(value instanceof Date)) {
				break;
			}
			ownerDate = (Date)value;
			break;
		case DESCRIPTION:
			if (value != null && !(value instanceof String)) {
				break;
			}
			description = (String)value;
			break;
		case DESCRIPTION_DATE:
			if (value != null && !(value instanceof Date)) {
				break;
			}
			descriptionDate = (Date)value;
			break;
		case CONSTRAINT:
			if (value instanceof Rectangle) {
				// Copies the bounds into the existing rectangle instead of keeping the caller's
				// object.
				constraint.setBounds((Rectangle)value);
			}
			break;
		case SHOW_REPOSITORY_WORKSPACE_NAME:
			if (value instanceof Boolean) {
				showRepositoryWorkspaceName = (Boolean)value;
			}
			break;
		case SHOW_STREAM_OWNER:
			if (value instanceof Boolean) {
				showStreamOwner = (Boolean)value;
			}
			break;
		case OUTGOING_COUNT:
			if (value instanceof Integer) {
				outgoingCount = (Integer) value;
			}
			break;
		case INCOMING_COUNT:
			if (value instanceof Integer) {
				incomingCount = (Integer) value;
			}
			break;
		case COMPONENTS:
			// Expects an array whose element 0 holds components to add and element 1 components to
			// remove, both non-null; entries that are not Components are skipped. Additions run
			// first and List.remove drops only one equal element, so a component named in both
			// collections leaves the list as it was.
			if (value instanceof Collection[]) {
				Collection[] addRemove = (Collection[])value;
				Collection toAdd = addRemove[0];
				Collection toRemove = addRemove[1];
				for (Object o : toAdd) {
					if (o instanceof Component) {
						Component component = (Component)o;
						components.add(component);
					}
				}
				for (Object o : toRemove) {
					if (o instanceof Component) {
						Component component = (Component)o;
						components.remove(component);
					}
				}
				// Keeps the list in Component natural order after every update, so getComponents
				// returns it sorted.
				Collections.sort(this.components);
			}
			break;
		case COMPONENTS_EXPANDED:
			if (value instanceof Boolean) {
				this.componentsExpanded = (Boolean) value;
			}
			break;
		case COMPONENTS_DATE:
			if (value != null && !(value instanceof Date)) {
				break;
			}
			componentsDate = (Date)value;
			break;
		case COMPONENT_COUNT:
			if (value != null && !(value instanceof Integer)) {
				break;
			}
			componentCount = (Integer)value;
			break;
		case CURRENT_FLOW:
			if (value != null && !(value instanceof FlowNode)) {
				break;
			}
			currentFlow = (FlowNode)value;
			break;
		case CURRENT_FLOW_DATE:
			if (value != null && !(value instanceof Date)) {
				break;
			}
			currentDate = (Date)value;
			break;
		case DEFAULT_FLOW:
			if (value != null && !(value instanceof FlowNode)) {
				break;
			}
			defaultFlow = (FlowNode)value;
			break;
		case DEFAULT_FLOW_DATE:
			if (value != null && !(value instanceof Date)) {
				break;
			}
			defaultDate = (Date)value;
			break;
		case COLLABORATION_DATE:
			if (value != null && !(value instanceof Date)) {
				break;
			}
			collaborationDate = (Date)value;
			break;
		}
	}
	
	@Override
	public String toString() {
		// Builds "name (owner)": name "dev" with owner "admin" gives "dev (admin)", and owner
		// alone gives " (admin)" with a leading space. With neither set, the base class text is
		// used.
		StringBuilder builder = new StringBuilder();
		if (name != null) {
			builder.append(name);
		}
		if (owner != null) {
			builder.append(' ').append('(').append(owner).append(')');
		}
		
		if (builder.length() > 0) {
			return builder.toString();
		} else {
			return super.toString();
		}
	}
	
	public Date[] getRepoAccesses() {
		// Each Date[] is a from-to pair: component ranges come first, and each single date is
		// paired with itself so it counts as both ends. Unset dates go into their pairs as null.
		List<Date[]> dates = new ArrayList<Date[]>();
		for (Component component : getComponents()) {
			dates.add(component.getRepoAccesses());
		}
		
		dates.add(new Date[]{nameDate, nameDate});
		dates.add(new Date[]{ownerDate, ownerDate});
		dates.add(new Date[]{descriptionDate, descriptionDate});
		dates.add(new Date[]{componentsDate, componentsDate});
		dates.add(new Date[]{collaborationDate, collaborationDate});
		dates.add(new Date[]{currentDate, currentDate});
		dates.add(new Date[]{defaultDate, defaultDate});
		
		return FlowVisUtil.getDateRange(dates);
	}

}

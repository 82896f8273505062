/*
 * Renders hover and preview content for source-control items such as components, workspaces,
 * change sets, baselines, sync contexts, conflicts, patches and port queues. A generator is built
 * around one object, which is swapped for its ChangeSetInContextWrapper adapter when one exists.
 * createTheControl then tests that object against each supported type and calls the matching
 * renderer, which appends labels, links, line breaks and bullet lists to the given composite.
 * Renderers fetch full items through each repository's item manager and split the caller's
 * progress monitor into SubMonitor children. Repository errors become an error label, a log entry
 * or a left-out section, and repository text is escaped with XMLString before it goes into markup.
 */
package com.ibm.team.internal.filesystem.ui.dashboard;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.ide.ui.internal.util.TableUtil;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IBaselineGroup;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ILocalChangeSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ISuspendedActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.CurrentPortNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PendingPortNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PortsNode;
import com.ibm.team.filesystem.rcp.core.internal.patches.AbstractStateChangeOp;
import com.ibm.team.filesystem.rcp.core.internal.patches.ApplyHunkOp;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.LabelsUtil;
import com.ibm.team.filesystem.rcp.core.patches.PatchModel;
import com.ibm.team.filesystem.rcp.core.patches.PatchOp;
import com.ibm.team.filesystem.rcp.core.patches.PatchOpHandle;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetInContextWrapper;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.ContributorPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.foundation.rcp.core.HistoryBin;
import com.ibm.team.internal.filesystem.ui.LinkUtils;
import com.ibm.team.internal.filesystem.ui.labelproviders.BaselineLabelProvider;
import com.ibm.team.internal.filesystem.ui.util.RepositoryUtils;
import com.ibm.team.internal.filesystem.ui.views.search.component.ComponentDetails;
import com.ibm.team.internal.filesystem.ui.views.search.component.ComponentDetailsFunction;
import com.ibm.team.jface.itemview.MarkupUtil;
import com.ibm.team.jface.preview.DomainAdapterUtils;
import com.ibm.team.jface.preview.HTMLGenerator;
import com.ibm.team.jface.preview.IDomainAdapter;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.ICurrentComponentInfo;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IPrivateScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IPublicScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ITeamAreaPrivateScope;
import com.ibm.team.scm.common.links.ChangeSetLocationFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Extends the shared HTMLGenerator so the preview framework can ask it for a head stylesheet and a
 * body built from HTMLGenerator widgets; all rendering reads the single object chosen at
 * construction.
 */
public class FilesystemHTMLGenerator extends HTMLGenerator {
	/**
	 * Key under which generateHead stores its style block in the head map; its presence tells
	 * later calls that the block is already there.
	 */
	private static final String GENERAL_CSS = "GENERAL_QUERY_CSS";  //$NON-NLS-1$
	/**
	 * Item being rendered; set only by the constructor and read by createTheControl to pick the
	 * renderers.
	 */
	private Object object;
	/**
	 * Placeholder text shown in place of a workspace description when the workspace returns null
	 * for it.
	 */
	static final String ADD_A_DESCRIPTION = Messages.FilesystemHTMLGenerator_1;
	
	/**
	 * Prefers the change-set-in-context adapter over the raw object, so an object that adapts to
	 * that wrapper is rendered as the wrapper; otherwise the object is kept as given.
	 */
	public FilesystemHTMLGenerator(Object object) { 
		ChangeSetInContextWrapper cs = (ChangeSetInContextWrapper) Adapters.getAdapter(object, ChangeSetInContextWrapper.class);
		if (cs != null) {
			this.object = cs;
		} else {
			this.object = object;
		}
	}
	
	/**
	 * Reports support only for objects that adapt to ChangeSetInContextWrapper; it uses the same
	 * adapter lookup as the constructor but checks none of the other types that createTheControl
	 * handles.
	 */
	public static boolean isSupported(Object object) {
		ChangeSetInContextWrapper cs = (ChangeSetInContextWrapper) Adapters.getAdapter(object, ChangeSetInContextWrapper.class);
		if (cs != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Both createControl overloads funnel into createTheControl; this one forwards the caller's
	 * monitor so nested repository fetches can report progress and be cancelled.
	 */
	protected void createControl(Composite composite, IProgressMonitor monitor) {
		createTheControl(composite, monitor);
	}
	
	/**
	 * Passes a null monitor; the renderers wrap it with SubMonitor.convert, which accepts null, so
	 * fetches run without progress reporting.
	 */
	protected void createControl(Composite composite) {
		createTheControl(composite, null);
	}

	/**
	 * Uses independent instanceof tests rather than an else-if chain, so an object that implements
	 * several of these types gets each matching section appended, in the order written here. An
	 * object that matches none of them leaves the composite empty.
	 */
	protected void createTheControl(Composite composite, IProgressMonitor progress) {
		if(object instanceof WorkspaceComponentWrapper) {
			createControlWorkspaceComponentWrapper(composite, (WorkspaceComponentWrapper) object, progress);
		}
		if(object instanceof ComponentWrapper) {
			createControlComponentWrapper(composite, (ComponentWrapper) object, progress);
		}
		if(object instanceof AbstractPlaceWrapper) {
			createControlAbstractPlaceWrapper(composite, (AbstractPlaceWrapper) object, progress);
		}
		if(object instanceof ChangeSetWrapper) {
			createControlRemoteActivity(composite, (ChangeSetWrapper) object, progress);
		}
		if(object instanceof IWorkspaceSyncContext) {
			createControlWorkspaceSyncContext(composite, (IWorkspaceSyncContext) object, progress);
		}
		if(object instanceof IComponentSyncContext) {
			createControlComponentSyncContext(composite, (IComponentSyncContext) object, progress);
		}
		if(object instanceof IBaselineGroup) {
			createControlBaselineGroup(composite, (IBaselineGroup) object, progress);
		}
		if(object instanceof IConflictItem) {
			createControlConflictItem(composite, (IConflictItem) object, progress);
		}
		// Patch operations arrive wrapped in a handle, and the wrapped op picks the renderer.
		// ApplyHunkOp is tested before the broader AbstractStateChangeOp, and any other op kind
		// adds nothing.
		if(object instanceof PatchOpHandle) {
			final PatchOpHandle localOp= (PatchOpHandle)object;
			final PatchOp op= localOp.getOp();
			if(op instanceof ApplyHunkOp) {
				createControlUnmatchedHunk(composite, (ApplyHunkOp)op, progress);                
			} else if(op instanceof AbstractStateChangeOp) {
				createControlPatchMerge(composite, (AbstractStateChangeOp)op, progress);                
			}
		}
		if(object instanceof ILocalChange) {
			createLocalChange(composite, (ILocalChange)object, progress);
		}
		if(object instanceof IUnresolvedItem) {
			createUnresolvedItem(composite, (IUnresolvedItem)object, progress);
		}
		if(object instanceof IUnresolvedSource) {
			createUnresolvedSource(composite, (IUnresolvedSource)object, progress);
		}
		if(object instanceof IChangeSetHandle) {
			createControlChangeSetHandle(composite, (IChangeSetHandle) object, progress);
		}
		if(object instanceof PatchModel) {
			createControlPatchModel(composite, (PatchModel) object, progress);
		}
		if(object instanceof IOutgoingActivitySource) {
			createControlOutgoingActivitySource(composite, (IOutgoingActivitySource) object, progress);
		}
		if(object instanceof IIncomingActivitySource) {
			createControlIncomingActivitySource(composite, (IIncomingActivitySource) object, progress);
		}
		if(object instanceof ISuspendedActivitySource) {
			createControlSuspendedActivitySource(composite, (ISuspendedActivitySource) object, progress);
		}
		if(object instanceof PortsNode) {
			createControlPortsNode(composite, (PortsNode) object, progress);
		}
	}


	/**
	 * Adds the general style block to the head map only once: if the map already holds it under
	 * GENERAL_CSS the method returns at once, so generators that share one map do not add
	 * duplicate styles.
	 */
	protected void generateHead(HashMap hashmap) {
		if (hashmap.containsKey(GENERAL_CSS))
			return;

		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("<style type=\"text/css\">"); //$NON-NLS-1$
		stringbuffer.append("body { overflow: auto; ").append(MarkupUtil.getFont()).append(" }"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
		stringbuffer.append("span.photo { float: left; }"); //$NON-NLS-1$
		stringbuffer.append("p.teaser { ").append(MarkupUtil.getDefaultFont()).append(" } ");  //$NON-NLS-1$ //$NON-NLS-2$
		// In hover tooltip mode, unvisited and visited links are black without underline, so they
		// read like plain text; otherwise they are blue. The hover rule is the same in both modes.
		if (getInfo().isHoverTooltip) {
			stringbuffer.append("a:link { text-decoration: none; color: black; } "); //$NON-NLS-1$
		} else {
			stringbuffer.append("a:link { color: #0000FF; text-decoration: none; }"  ); //$NON-NLS-1$
		}
		if (getInfo().isHoverTooltip) {
			stringbuffer.append("a:visited { color: black; text-decoration: none; } "); //$NON-NLS-1$
		} else {
			stringbuffer.append("a:visited { color: #0000FF; text-decoration: none; }\n"  ); //$NON-NLS-1$
		}
		stringbuffer.append("a:hover { color: #000080; text-decoration: underline; }");   //$NON-NLS-1$
		stringbuffer.append("</style>");   //$NON-NLS-1$
		hashmap.put(GENERAL_CSS, stringbuffer.toString());
	}
	
	/**
	 * Shows the component name, its sharing status and the basis baseline of the component in its
	 * workspace. Progress is split as 5 ticks for counting shares and 90 for fetching the
	 * baseline. A TeamRepositoryException from the baseline fetch appends an error label after the
	 * rows already written, so a failure can leave partial output.
	 */
	void createControlWorkspaceComponentWrapper(Composite composite, WorkspaceComponentWrapper wrapper, IProgressMonitor progress) {
		try {
			SubMonitor monitor = SubMonitor.convert(progress, 100);
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_14).setFont(null, -1, false, true);
			new HTMLGenerator.Label(this, composite, sanitize(wrapper.getComponent().getName()));
			new HTMLGenerator.LineBreak(this, composite);
			
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_15).setFont(null, -1, false, true);
			new HTMLGenerator.Label(this, composite, getStatus(wrapper, monitor.newChild(5)));
			new HTMLGenerator.LineBreak(this, composite);
			
			// The current component info gives only a baseline handle, so the full baseline is
			// fetched from the wrapper's repository to build its label text.
			final ICurrentComponentInfo info = wrapper.getWorkspaceConnection().getComponentInfo(wrapper.getComponent());
			final IBaselineHandle handle = info.basis();
			final IItemManager itemMgr = wrapper.getRepository().itemManager();
			final IBaseline baseline = (IBaseline) itemMgr.fetchCompleteItem(handle, 0, monitor.newChild(90));
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_16).setFont(null, -1, false, true);
			new HTMLGenerator.Label(this, composite, sanitize(BaselineLabelProvider.getText(baseline, true)));
		} catch (TeamRepositoryException e) {
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_17 + e.getMessage());
		}
	}
	
	/**
	 * Fetches owner and visibility details for this one component through the batch
	 * ComponentDetailsFunction, passing a singleton list. Half of the progress goes to that fetch
	 * and half to resolving the visibility scope.
	 */
	void createControlComponentWrapper(Composite composite, ComponentWrapper wrapper, IProgressMonitor progress) {
		try {
			SubMonitor monitor = SubMonitor.convert(progress, 100);
			Map<ComponentWrapper, ComponentDetails> details = ComponentDetailsFunction.fetchComponentDetails(Collections.singletonList(wrapper), monitor.newChild(50));
			
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_14).setFont(null, -1, false, true);
			new HTMLGenerator.Label(this, composite, sanitize(wrapper.getComponent().getName()));
			new HTMLGenerator.LineBreak(this, composite);
				
			// Owner and visibility rows appear only when the details map has exactly one entry; a
			// null or empty result leaves just the component name row.
			if (details != null && details.size() == 1) {
				ComponentDetails componentDetails= details.values().iterator().next();
				new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_25).setFont(null, -1, false, true);
				String ownerText= XMLString.createFromPlainText(componentDetails.getOwnerText()).getXMLText();
				IItem owner= componentDetails.getOwner().getItem();
				ITeamRepository ownerRepo= componentDetails.getOwner().getRepository();
				// The owner name is wrapped in a link whose target is the absolute URI of the
				// owner item, built against the repository reported for the owner.
				Link link= new HTMLGenerator.Link(this, composite, Location.itemLocation(owner, ownerRepo.getRepositoryURI()).toAbsoluteUri().toString());
				new HTMLGenerator.Label(this, link, ownerText);
				new HTMLGenerator.LineBreak(this, composite);
				new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_2).setFont(null, -1, false, true);
				IReadScope readScope = componentDetails.getVisibility();
				// When the read scope is null, the else branch shows an empty label.
				if(readScope != null) {
					// createVisibilityLabel may fetch a team or process area, which is why it
					// receives the remaining 50 ticks.
					createVisibilityLabel(composite, readScope, wrapper.getRepository(), monitor.newChild(50));
				} else {
					new HTMLGenerator.Label(this, composite, ""); //$NON-NLS-1$
				}
			}
		} catch (TeamRepositoryException e) {
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_17 + e.getMessage());
		}
	}
	
	/**
	 * Returns a status message; for a shared component, the share count is bound into it. The
	 * count starts at -1 as a marker: if the sharing manager throws, the error is logged and -1
	 * survives, so Messages.FilesystemHTMLGenerator_20 is bound instead of a number. For example,
	 * a count of 3 binds "3". An unshared component returns a fixed message without any lookup.
	 */
	private String getStatus(WorkspaceComponentWrapper wrapper, IProgressMonitor progress) {
		if (wrapper.isShared()) {
			int n= -1;
			try {
				n= FileSystemCore.getSharingManager().getNumShares(wrapper.getWorkspace(), wrapper.getComponent(), progress);
			} catch (FileSystemException e) {
				StatusUtil.log(this, "Error determining number of shares in component", e); //$NON-NLS-1$
			}
			return NLS.bind(Messages.FilesystemHTMLGenerator_19, (n == -1) ? Messages.FilesystemHTMLGenerator_20 : Integer.toString(n));
		}
		return Messages.FilesystemHTMLGenerator_21;
	}
	
	/**
	 * Describes a workspace place: its name, repository label, owner link, visibility and
	 * description. The monitor is split 50 for fetching the owner and 50 for opening the
	 * connection that supplies the read scope. A TeamRepositoryException stops rendering and
	 * appends an error label after the rows already written.
	 */
	void createControlAbstractPlaceWrapper(Composite composite, AbstractPlaceWrapper wrapper, IProgressMonitor progress) {
		
		SubMonitor monitor= SubMonitor.convert(progress, 100);
		try {	
			// Contributor-owned places get one heading and every other place wrapper gets another.
			new HTMLGenerator.Label(this, composite, (wrapper instanceof ContributorPlaceWrapper) ? Messages.FilesystemHTMLGenerator_22 : Messages.FilesystemHTMLGenerator_23).setFont(null, -1, false, true);
			new HTMLGenerator.Label(this, composite, XMLString.createFromPlainText(wrapper.getWorkspace().getName()).getXMLText());
			new HTMLGenerator.LineBreak(this, composite);
			new HTMLGenerator.LineBreak(this, composite);

			ITeamRepository repository = wrapper.getRepository();
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_24).setFont(null, -1, false, true);
			// checkIsSet replaces a null repository label with a fallback message.
			new HTMLGenerator.Label(this, composite, checkIsSet(RepositoryUtils.getLabel(repository)));
			new HTMLGenerator.LineBreak(this, composite);
			final IItemManager itemMgr = wrapper.getRepository().itemManager();
			final IAuditable auditable = (IAuditable) itemMgr.fetchCompleteItem(wrapper.getWorkspace().getOwner(), 0, monitor.newChild(50));
			// The owner is named as a process area if it is one; in every other case it is cast to
			// a contributor. The name is escaped before display.
			String name = (auditable instanceof IProcessArea) ? ((IProcessArea) auditable).getName() : ((IContributor) auditable).getName();
			name = sanitize(name);
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_25).setFont(null, -1, false, true);
			Link link = new HTMLGenerator.Link(this, composite, Location.itemLocation(auditable, repository.getRepositoryURI()).toAbsoluteUri().toString());
			new HTMLGenerator.Label(this, link, name);
			new HTMLGenerator.LineBreak(this, composite);
		
			// The connection is needed only for its read scope, which drives the visibility row.
			final IWorkspaceConnection connection = (IWorkspaceConnection) wrapper.getConnection(monitor.newChild(50));
			IReadScope readScope = connection.getReadScope();
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_2).setFont(null, -1, false, true);

			createVisibilityLabel(composite, readScope, repository, monitor);
			new HTMLGenerator.LineBreak(this, composite);
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_26).setFont(null, -1, false, true);
			// A null description is replaced by the placeholder before escaping; an empty
			// description is shown as empty.
			String description = wrapper.getWorkspace().getDescription();
			if (description == null) {
				description = ADD_A_DESCRIPTION;
			}
			description = sanitize(description);
			new HTMLGenerator.Label(this, composite, description);
		} catch (TeamRepositoryException e) {
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_27 + e.getMessage());
		} 
	}
	
	/**
	 * Builds the visibility row for a read scope and returns the label it adds. Team-area private
	 * scopes show the team area's name. Process-area scopes show the name of the project area that
	 * owns the scoped area, which takes two fetches. Contributor-deferring scopes show the scoping
	 * area's name. Those three put the label inside a link to the area. Public and private scopes
	 * show fixed text without a link, and any other scope, including null, adds an empty label.
	 * The tests run in this order, so the first matching type wins.
	 */
	private Label createVisibilityLabel(Composite composite, IReadScope scope, ITeamRepository repo, IProgressMonitor monitor) throws TeamRepositoryException {
	    Composite labelComposite= composite;
		String visibilityText= "";                                                                                                     //$NON-NLS-1$
		if(scope instanceof ITeamAreaPrivateScope) {
			final IAuditableHandle teamArea = ((ITeamAreaPrivateScope)scope).getTeamArea();
			final IProcessArea fetchedTeamArea = (IProcessArea) repo.itemManager().fetchCompleteItem(teamArea, 0, monitor);
			visibilityText = fetchedTeamArea.getName();

			// Replacing labelComposite with a link makes the final label the link's text rather
			// than a plain sibling in the composite.
			labelComposite= new Link(this, composite, Location.itemLocation(teamArea, repo.getRepositoryURI()).toAbsoluteUri().toString());
		} else if(scope instanceof IProcessAreaScope) {
			final IAuditableHandle processArea = ((IProcessAreaScope)scope).getProcessArea();
			final IProcessArea fetchedProjectArea = (IProcessArea)repo.itemManager().fetchCompleteItem(processArea, 0, monitor);
			// The area named by the scope is only a step: its project area is fetched too, and
			// that project area is what gets named and linked.
			final IProcessArea fetchedReadScopeProjectArea = (IProcessArea)repo.itemManager().fetchCompleteItem(fetchedProjectArea.getProjectArea(), 0, monitor);
			visibilityText = fetchedReadScopeProjectArea.getName();

			labelComposite= new Link(this, composite, Location.itemLocation(fetchedReadScopeProjectArea, repo.getRepositoryURI()).toAbsoluteUri().toString());
		} else if(scope instanceof IContributorDeferringScope) {
			final IAuditableHandle processArea = ((IContributorDeferringScope)scope).getScope();
			final IProcessArea fetchedProcessArea = (IProcessArea) repo.itemManager().fetchCompleteItem(processArea, 0, monitor);
			visibilityText = fetchedProcessArea.getName();

			labelComposite= new Link(this, composite, Location.itemLocation(processArea, repo.getRepositoryURI()).toAbsoluteUri().toString());
		} else if(scope instanceof IPublicScope) {
			visibilityText = Messages.FilesystemHTMLGenerator_3;
		} else if(scope instanceof IPrivateScope) {
			visibilityText = Messages.FilesystemHTMLGenerator_4;
		} 
		return new HTMLGenerator.Label(this, labelComposite, visibilityText);
    }

	/**
	 * Escapes plain text for use inside the generated markup, so characters such as < and & in
	 * names or comments display literally instead of being read as tags.
	 */
	private String sanitize(String string) {
		return XMLString.createFromPlainText(string).getXMLText();
	}

	/**
	 * Renders a bare change set handle only when the handle knows its origin. The origin is cast
	 * to a team repository, the full change set is fetched with 20 ticks, and the other 80 go to
	 * createControlChangeSet. A failed fetch adds nothing.
	 */
	void createControlChangeSetHandle(Composite composite, IChangeSetHandle changeSetHandle, IProgressMonitor progress) {
		SubMonitor monitor= SubMonitor.convert(progress, 100);
		
		// Cannot function without a remote connection
		if(changeSetHandle.getOrigin() == null) {
			// Without an origin there is no repository to fetch from, so the preview stays empty.
			return;
		}
		
		try {
			// The change set is in a remote repository so retrieve the change set from there
			final ITeamRepository repo = (ITeamRepository)changeSetHandle.getOrigin();
			final IChangeSet changeSet = (IChangeSet)repo.itemManager().fetchCompleteItem(changeSetHandle, 0, monitor.newChild(20));
			createControlChangeSet(composite, repo, changeSet, monitor.newChild(80));
		} catch (TeamRepositoryException e) {
			// don't know this ChangeSetHandle, cannot determine its contents, so don't create anything from it
		}
	}
	
	
	/**
	 * A change set wrapper already carries both the repository and the change set, so no fetch is
	 * needed before delegating.
	 */
	void createControlRemoteActivity(Composite composite, ChangeSetWrapper activity, IProgressMonitor progress) {
		createControlChangeSet(composite, activity.getRepository(), activity.getChangeSet(), progress);
	}
	
	/**
	 * Renders the author, last change date, comment, linked work items and OSLC links, then the
	 * comment history. Progress is split 10 for the author, 35 for each of the two link lookups
	 * and 20 for the history, adding up to 100. Any TeamRepositoryException ends rendering and is
	 * swallowed, so the rows written before it remain.
	 */
	void createControlChangeSet(Composite composite, ITeamRepository repo, IChangeSet changeSet, IProgressMonitor progress) {
		SubMonitor monitor= SubMonitor.convert(progress, 100);
		try {
			final IItemManager itemMgr = repo.itemManager();
			final IContributor contributor = (IContributor)itemMgr.fetchCompleteItem(changeSet.getAuthor(), 0, monitor.newChild(10));
			Date modified = changeSet.getLastChangeDate();
			// A null contributor from the fetch shows a fallback name instead of failing.
			String creatorName = (contributor != null) ? XMLString.createFromPlainText(contributor.getName()).getXMLText() : Messages.FilesystemHTMLGenerator_28;
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_29).setFont(null, -1, false, true);
			new HTMLGenerator.Label(this, composite, creatorName);
			new HTMLGenerator.LineBreak(this, composite);
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_30).setFont(null, -1, false, true);
			new HTMLGenerator.Label(this, composite, HistoryBin.formatDif(modified, true, true));
			new HTMLGenerator.LineBreak(this, composite);
			String comment= ChangeSetLocationFactory.getFullContextLabel(changeSet);
			// The comment is escaped before line endings become <br/> tags; in the other order the
			// inserted tags would be escaped too and would show as text.
			comment= LabelsUtil.html(comment);
			// we need to replace possible cr (line breaks) within the comment with breaks
			comment= ChangeSetLocationFactory.replaceLineEnding(comment, "<br/>"); //$NON-NLS-1$
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_32).setFont(null, -1, false, true);
			new HTMLGenerator.Label(this, composite, comment);
			new HTMLGenerator.LineBreak(this, composite);
			final List<IItem> reasons= LinkUtils.fetchDisplayReasonsFor(changeSet, monitor.newChild(35));
			final List<IURIReference> oslcReferences= LinkUtils.fetchDisplayOslcLinksFor(changeSet, monitor.newChild(35));
			// The links heading appears only when at least one work-item reason or OSLC reference
			// exists; otherwise the whole section is skipped.
			if(reasons.size() > 0 || oslcReferences.size() > 0) {
				new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_33).setFont(null, -1, false, true);
				new HTMLGenerator.LineBreak(this, composite);
				for(Iterator<IItem> iter = reasons.iterator(); iter.hasNext();) {			
					IItem object = iter.next();
					// Reason items without a domain adapter cannot produce a title, so they are
					// left out while the rest are still listed.
					IDomainAdapter itemAdapter = DomainAdapterUtils.getDomainAdapter(object);
					if (itemAdapter != null) {
						Link link = new HTMLGenerator.Link(this, composite, Location.itemLocation(object, repo.getRepositoryURI()).toAbsoluteUri().toString());
						new HTMLGenerator.Label(this, link, sanitize(itemAdapter.generateTitle(object)));
						new HTMLGenerator.LineBreak(this, composite);
					}
				}
				for(Iterator<IURIReference> iter= oslcReferences.iterator(); iter.hasNext();) {
					IURIReference oslcReference= iter.next();
					// OSLC links point at the reference URI directly, while work items link to
					// their repository location; the escaped reference comment becomes the link
					// text.
					Link link = new HTMLGenerator.Link(this, composite, oslcReference.getURI().toString());
					new HTMLGenerator.Label(this, link, sanitize(oslcReference.getComment()));
					new HTMLGenerator.LineBreak(this, composite);
				}
			}
			new HTMLGenerator.LineBreak(this, composite);
			addChangesetCommentHistory(composite, changeSet, monitor.newChild(20));
		} catch (TeamRepositoryException e) {
			// don't know this contributor or item hierarchy, so don't create anything for it
		}
	}
	
	/**
	 * Lists earlier comments of the change set as a bullet list. All state handles and then their
	 * complete states are fetched, 50 ticks each. The remaining work is then reset to one tick per
	 * state for the author fetch inside the loop. A TeamRepositoryException from any fetch goes to
	 * the caller, which stops rendering there.
	 */
	private void addChangesetCommentHistory(Composite composite, IChangeSet changeSet, IProgressMonitor monitor) throws TeamRepositoryException {
		final SubMonitor progress= SubMonitor.convert(monitor, 100);
		// The repository comes from the change set's origin, not from a parameter, so the change
		// set must carry a team repository as its origin.
		final ITeamRepository repo= (ITeamRepository) changeSet.getOrigin();
		final IItemManager itemMgr = repo.itemManager();
		final List changeSetStateHandles= itemMgr.fetchAllStateHandles(changeSet, progress.newChild(50));
		final List changeSetsStates= itemMgr.fetchCompleteStates(changeSetStateHandles, progress.newChild(50));
		boolean firstComment= true;
		IChangeSet previousCs = changeSet;
		
		SubMonitor loopProgress= progress.setWorkRemaining(changeSetsStates.size());
		
		// Reversing the fetched states makes the loop walk them in the opposite order to the one
		// the item manager returned.
		Collections.reverse(changeSetsStates);
		BulletList bl= null;
		for (Iterator it = changeSetsStates.iterator(); it.hasNext();) {
			final IChangeSet cs = (IChangeSet) it.next();
			// A state is shown only when it is not null, is not the state being displayed, has a
			// non-empty comment, and has a comment that differs from the state visited just before
			// it. previousCs starts as the displayed change set, so a first state with the current
			// comment is hidden. For example, with current comment C and states visited as C, B,
			// B, A, the list shows B once and then A.
			if (cs != null && !cs.sameStateId(changeSet) && !cs.getComment().equals(previousCs.getComment()) && !"".equals(cs.getComment())) { //$NON-NLS-1$
				// The intro label and bullet list are created lazily on the first comment that
				// passes the filter, so a change set with no earlier comments shows no history
				// heading at all.
				if (firstComment) {
					new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_COMMENT_HISTORY_INTROLABEL).setFont(null, -1, false, true);
					new HTMLGenerator.LineBreak(this, composite);
					bl= new BulletList(this, composite);
					firstComment = false;
				}
				String comment= ChangeSetLocationFactory.getFullContextLabel(cs);
				comment= LabelsUtil.html(comment);
				// we need to replace possible cr (line breaks) within the comment with breaks
				comment= ChangeSetLocationFactory.replaceLineEnding(comment, "<br/>"); //$NON-NLS-1$
				// Loop ticks are used only for states that pass the filter, since skipped states
				// need no author fetch.
				final IContributor contributor = (IContributor)itemMgr.fetchCompleteItem(cs.getAuthor(), 0, loopProgress.newChild(1));
				final Date modified = cs.getLastChangeDate();
				String creatorName = (contributor != null) ? XMLString.createFromPlainText(contributor.getName()).getXMLText() : Messages.FilesystemHTMLGenerator_28;
				String formatDif= HistoryBin.formatDif(modified, true, true);
				
				// Each bullet binds the escaped comment, the escaped author name or fallback, and
				// the relative date into one message.
				new HTMLGenerator.Label(this, bl, NLS.bind(Messages.FilesystemHTMLGenerator_COMMENT_HISTORY_COMMENT_AUTHOR_DATE, new Object[]{ comment, creatorName, formatDif }));
			}
			// previousCs advances for every visited state, whether it was shown or not, so the
			// duplicate check always compares neighbouring states.
			previousCs= cs;
		}
		// bl is non-null only if at least one comment was listed.
		if (bl!=null) {
				// add an extra space between the  bullet list and the following label
				new HTMLGenerator.LineBreak(this, composite);
		}
	}
	
	/**
	 * Describes a workspace sync pairing: the local workspace name and repository, the owner taken
	 * from the first component context, then the remote workspace or stream and its repository.
	 * The local rows need no fetch; only opening the remote connection uses the monitor. A
	 * TeamRepositoryException there is logged, leaving just the local rows.
	 */
	void createControlWorkspaceSyncContext(Composite composite, IWorkspaceSyncContext context, IProgressMonitor progress) {

		IWorkspaceConnection wc = context.getLocal();
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_35).setFont(null, -1, false, true);
		new HTMLGenerator.Label(this, composite, sanitize(wc.getName()));
		new HTMLGenerator.LineBreak(this, composite);
		
		ITeamRepository repository = context.getLocal().teamRepository();
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_41).setFont(null, -1, false, true);
		new HTMLGenerator.Label(this, composite, checkIsSet(RepositoryUtils.getLabel(repository)));
		new HTMLGenerator.LineBreak(this, composite);
		
		IComponentSyncContext[] contexts = context.getComponentSyncContexts();
		// The owner row is built from the first component context only and is left out when the
		// context has no components.
		if(contexts.length > 0) {
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_42).setFont(null, -1, false, true);
			new HTMLGenerator.Label(this, composite, sanitize(contexts[0].getOutgoingActivitySource().getOwnerName()));
			new HTMLGenerator.LineBreak(this, composite);
		}
		new HTMLGenerator.LineBreak(this, composite);
		try {
			IConnection connection = context.getRemoteConnectionDescriptor().getConnection(progress);
			// The remote rows are written only when the connection is a workspace connection; any
			// other connection kind adds nothing after the blank line.
			if(connection instanceof IWorkspaceConnection) {
				IWorkspaceConnection remote = ((IWorkspaceConnection) connection);
				String type= remote == null ? "" : remote.isStream() ? Messages.FilesystemHTMLGenerator_37 : Messages.FilesystemHTMLGenerator_38;  //$NON-NLS-1$
				new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_39).setFont(null, -1, false, true);
				new HTMLGenerator.Label(this, composite, NLS.bind(Messages.FilesystemHTMLGenerator_40, sanitize(remote.getName()), type));
				new HTMLGenerator.LineBreak(this, composite);
				
				// The repository variable is reused for the remote side, so the second repository
				// row reflects the remote connection's repository.
				repository = remote.teamRepository();
				new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_41).setFont(null, -1, false, true);
				new HTMLGenerator.Label(this, composite, checkIsSet(RepositoryUtils.getLabel(repository)));
			}
		} catch (TeamRepositoryException e) {
			StatusUtil.log(this, e);
		}
	}

	/**
	 * Replaces a null string with a fallback message; any non-null value, even an empty one, is
	 * returned as is.
	 */
	static String checkIsSet(String string) {
		return string != null ? string : Messages.FilesystemHTMLGenerator_43;
	}

	/**
	 * Describes one component within a sync context: name, sharing status, local baseline,
	 * incoming side, auto check-in state, last refresh, a type-dependent summary and the local
	 * sandboxes. Type 1 shows a fixed message where every other type shows the incoming source and
	 * repository. Types 1 and 2 each get a count summary, while types 3 to 6 each add one fixed
	 * message. Most data comes from the context itself; the share count and the sandbox lookup are
	 * the only calls that take the monitor.
	 */
	void createControlComponentSyncContext(Composite composite, IComponentSyncContext context, IProgressMonitor progress) {
		SubMonitor monitor= SubMonitor.convert(progress, 100);
		
		IComponent component= context.getComponent();
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_44).setFont(null, -1, false, true);
		new HTMLGenerator.Label(this, composite, XMLString.createFromPlainText(component.getName()).getXMLText());
		new HTMLGenerator.LineBreak(this, composite);
		// Sharing status is shown only when the context has an outgoing team place. A new
		// WorkspaceComponentWrapper pairs that place with the component so getStatus can be
		// reused, and it receives all 100 ticks.
		if(context.getOutgoingTeamPlace() != null) {
			final WorkspaceComponentWrapper wrapper = WorkspaceComponentWrapper.newWrapper(context.getOutgoingTeamPlace(), component);
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_45).setFont(null, -1, false, true);
			new HTMLGenerator.Label(this, composite, getStatus(wrapper, monitor.newChild(100)));
			new HTMLGenerator.LineBreak(this, composite);
		}
        IBaseline baseline= context.getLocalBaseline();
        if(baseline != null) {
            new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_46).setFont(null, -1, false, true);
            new HTMLGenerator.Label(this, composite, sanitize(BaselineLabelProvider.getText(baseline, true)));
            new HTMLGenerator.LineBreak(this, composite);
        }
		if(context.getType() == 1) {
			new HTMLGenerator.Label(this, composite,Messages.FilesystemHTMLGenerator_47);
		} else {
			IWorkspaceConnection wc= context.getIncomingTeamPlace();
			// A null incoming team place leaves the type text empty; otherwise it is the stream or
			// workspace message, bound with the escaped incoming source name.
			String type= wc == null ? "" : wc.isStream() ? Messages.FilesystemHTMLGenerator_49 : Messages.FilesystemHTMLGenerator_50;   //$NON-NLS-1$
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_51).setFont(null, -1, false, true);
			new HTMLGenerator.Label(this, composite, NLS.bind(Messages.FilesystemHTMLGenerator_52, sanitize(context.getIncomingActivitySource().getName()), type));
			new HTMLGenerator.LineBreak(this, composite);
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_41).setFont(null, -1, false, true);
			new HTMLGenerator.Label(this, composite, checkIsSet(RepositoryUtils.getLabel(context.remoteTeamRepository())));
			
		}
		if(context.isLocal()) {
			new HTMLGenerator.LineBreak(this, composite);
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_53).setFont(null, -1, false, true);
			final ILocalChangeSource source= context.getLocalChangeSource();
			String msg;
			// With auto check-in on, the message depends on whether the last auto check-in
			// recorded an error; with it off, a third message is used.
			if(source.getAutoCheckinMode()) {
				msg= source.getAutoCheckinLastError() == null ? Messages.FilesystemHTMLGenerator_54 : Messages.FilesystemHTMLGenerator_55;
			} else {
				msg= Messages.FilesystemHTMLGenerator_56;
			}			
			new HTMLGenerator.Label(this, composite, msg);
		}
		new HTMLGenerator.LineBreak(this, composite);
		final Date date= context.getRefreshLastTime();
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_176).setFont(null, -1, false, true);
		// The refresh counts as successful only when there was no last refresh error and the
		// context is logged in; a missing refresh time is replaced by a fallback text.
		final String status= context.getRefreshLastError() == null && context.getLoggedIn() ? Messages.FilesystemHTMLGenerator_178 : Messages.FilesystemHTMLGenerator_177;
		new HTMLGenerator.Label(this, composite, NLS.bind(Messages.FilesystemHTMLGenerator_179, (date != null) ? HistoryBin.formatDif(date, true, true) : Messages.FilesystemHTMLGenerator_180, status));
		new HTMLGenerator.LineBreak(this, composite);
		
		new HTMLGenerator.LineBreak(this, composite);
		// Builds a comma-separated summary from the non-zero counts of pending local changes,
		// outgoing activities and incoming activities, in that order. needSep records whether a
		// part was already added, so a comma goes only between parts. For example, pending 2,
		// outgoing 0 and incoming 3 give the pending message for 2, then ", ", then the incoming
		// message for 3. All three at zero give Messages.FilesystemHTMLGenerator_64.
		if(context.getType() == 2) {
			final int pending= context.getLocalChangeSource().size();
			final int incoming= context.getIncomingActivitySource().getActivities().size();
			final int outgoing= context.getOutgoingActivitySource().getActivities().size();
			
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_57).setFont(null, -1, false, true);
			String label= ""; //$NON-NLS-1$
			boolean needSep= false;
			if(pending != 0) {
				label += NLS.bind(Messages.FilesystemHTMLGenerator_59, pending); 
				needSep= true;
			}
			if(outgoing != 0) {
				if(needSep) {
					label += ", "; //$NON-NLS-1$
				}
				label += NLS.bind(Messages.FilesystemHTMLGenerator_61, outgoing); 
				needSep= true;
			}
			if(incoming != 0) {
				if(needSep) {
					label += ", "; //$NON-NLS-1$
				}
				label += NLS.bind(Messages.FilesystemHTMLGenerator_63, incoming); 
				needSep= true;
			}
			if(pending == 0 && outgoing == 0 && incoming == 0) {
				label += Messages.FilesystemHTMLGenerator_64;  
			}
			new HTMLGenerator.Label(this, composite, label);
		}
		if(context.getType() == 3) {
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_65);
		}
		if(context.getType() == 4) {
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_66);
		}
		if(context.getType() == 5) {
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_67);
		}
		if(context.getType() == 6) {
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_68);
		}
		
		// Builds the same kind of summary for type 1, but with only pending and outgoing counts; a
		// separator is needed only when pending is non-zero. For example, pending 0 and outgoing 4
		// give just the outgoing message for 4.
		if(context.getType() == 1) {
			final int pending= context.getLocalChangeSource().size();
			final int outgoing= context.getOutgoingActivitySource().getActivities().size();
			
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_69).setFont(null, -1, false, true);
			String label= ""; //$NON-NLS-1$
			if(pending != 0) {
				label += NLS.bind(Messages.FilesystemHTMLGenerator_71, pending); 
			}
			if(outgoing != 0) {
				if(pending != 0) {
					label += ", "; //$NON-NLS-1$
				}
				label += NLS.bind(Messages.FilesystemHTMLGenerator_73, outgoing); 
			}
			if(pending == 0 && outgoing == 0) {
				label += Messages.FilesystemHTMLGenerator_74;
			}
			new HTMLGenerator.Label(this, composite, label);
		}
		
		// Lists the file-system sandboxes that hold this component, for local contexts only. A
		// lookup failure is logged and the section is skipped, as it is for an empty result.
		if(context.isLocal()){
			Collection<ISandbox> sandboxes= null;
			try {
				sandboxes= FileSystemCore.getSharingManager().getSandboxes(new ConfigurationFacade(context.getOutgoingTeamPlace(), component), monitor.newChild(1));
			} catch (FileSystemException e) {
				StatusUtil.log(this, "Error retrieving sandboxes.", e); //$NON-NLS-1$
			}
			if(sandboxes != null && sandboxes.size() > 0) {
				int numOfSandboxes= sandboxes.size();
				List<String> sandboxPaths= new ArrayList<String>();
				String eclipseWorkspace= ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
				for (ISandbox sandbox : sandboxes) {
					String sandboxPath= sandbox.getRoot().toOSString();
					// A sandbox whose root equals the Eclipse workspace root, compared as OS path
					// strings, is shown through Messages.FilesystemHTMLGenerator_183 bound with
					// that path instead of the bare path.
					if(sandboxPath.equals(eclipseWorkspace)) {
						sandboxPath= NLS.bind(Messages.FilesystemHTMLGenerator_183, eclipseWorkspace);
					}
					sandboxPaths.add(sandboxPath);
				}
				new HTMLGenerator.LineBreak(this, composite);
				new HTMLGenerator.LineBreak(this, composite);
				// The heading uses one message for a single sandbox and a count-bearing message
				// otherwise; the paths follow it, joined with ", ".
				if(numOfSandboxes == 1) {
					new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_181).setFont(null, -1, false, true);
				} else {
					new HTMLGenerator.Label(this, composite, NLS.bind(Messages.FilesystemHTMLGenerator_182, numOfSandboxes)).setFont(null, -1, false, true);
				}
				new HTMLGenerator.Label(this, composite, TableUtil.group(sandboxPaths, ", ", false));  //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Shows a baseline's label, creation date, creator and comment. The creator fetch takes all
	 * 100 ticks. A failed fetch or a null creator leaves out only the creator row, and the
	 * remaining rows still render.
	 */
	void createControlBaselineGroup(Composite composite, IBaselineGroup group, IProgressMonitor progress) {
		SubMonitor monitor= SubMonitor.convert(progress, 100);
		
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_75).setFont(null, -1, false, true);
		IBaseline baseline= group.getBaseline();
		new HTMLGenerator.Label(this, composite, sanitize(BaselineWrapper.getLabel(baseline)));
		new HTMLGenerator.LineBreak(this, composite);
		
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_76).setFont(null, -1, false, true);
		new HTMLGenerator.Label(this, composite, BaselineLabelProvider.getDate(baseline.getCreationDate()));
		new HTMLGenerator.LineBreak(this, composite);
		
		// The creator is looked up through the baseline's origin, cast to a team repository.
		final ITeamRepository repo= (ITeamRepository) baseline.getOrigin();
		try {
			final IContributor creator= (IContributor) repo.itemManager().fetchCompleteItem(baseline.getCreator(), 0, monitor.newChild(100));
			if (creator != null) {
				new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_77).setFont(null, -1, false, true);
				new HTMLGenerator.Label(this, composite, sanitize(creator.getName()));
				new HTMLGenerator.LineBreak(this, composite);
			}
		} catch (TeamRepositoryException e) {
			// ignore
		}
		
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_78).setFont(null, -1, false, true);
		// The comment is escaped first; if it is empty, the fallback message is shown instead.
		String comment= sanitize(baseline.getComment());
		if("".equals(comment)) { //$NON-NLS-1$
			comment = Messages.FilesystemHTMLGenerator_80;
		}
		new HTMLGenerator.Label(this, composite, comment);
		new HTMLGenerator.LineBreak(this, composite);
		new HTMLGenerator.LineBreak(this, composite);
	}
	
	/**
	 * Shows the conflict type, then two blocks built from the same LabelsUtil calls, first with
	 * their first boolean argument true and then false, each followed by a resource line. Each
	 * resource lookup gets 15 ticks. The resolve hint row is added only when the hint is non-null
	 * and non-empty.
	 */
	void createControlConflictItem(Composite composite, IConflictItem conflictItem, IProgressMonitor progress) {
		SubMonitor monitor= SubMonitor.convert(progress, 100);
		
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_81).setFont(null, -1, false, true);
		new HTMLGenerator.Label(this, composite, LabelsUtil.getConflictType(conflictItem, true));
		new HTMLGenerator.LineBreak(this, composite);

		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_82).setFont(null, -1, false, true);
		new HTMLGenerator.Label(this, composite, 
				LabelsUtil.getConflictInformation(conflictItem, true, true) +
				LabelsUtil.getDetails(conflictItem, true, true));
		new HTMLGenerator.LineBreak(this, composite);
		
		new HTMLGenerator.Label(this, composite, LabelsUtil.getConflictLocalResource(conflictItem, true, monitor.newChild(15)));
		new HTMLGenerator.LineBreak(this, composite);
		
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_83).setFont(null, -1, false, true);
		new HTMLGenerator.Label(this, composite, 
				LabelsUtil.getConflictInformation(conflictItem, false, true) +
				LabelsUtil.getDetails(conflictItem, false, true));
		new HTMLGenerator.LineBreak(this, composite);
		
		new HTMLGenerator.Label(this, composite, LabelsUtil.getConflictAcceptedResource(conflictItem, true, monitor.newChild(15)));
		new HTMLGenerator.LineBreak(this, composite);
		
		String resolveHint = LabelsUtil.getResolveHint(conflictItem, true);
		if (resolveHint != null && resolveHint.length() > 0) {
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_84).setFont(null, -1, false, true);
			new HTMLGenerator.Label(this, composite, LabelsUtil.getResolveHint(conflictItem, true) );
		}

	}
	
	/**
	 * Adds a fixed heading and explanatory message with a break after each;
	 * createControlPatchMerge below follows the same shape with its own messages.
	 */
	void createControlUnmatchedHunk(Composite composite, ApplyHunkOp hunk, IProgressMonitor progress) {
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_102).setFont(null, -1, false, true);
		new HTMLGenerator.LineBreak(this, composite);
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_103);
		new HTMLGenerator.LineBreak(this, composite);
	}

    void createControlPatchMerge(Composite composite, AbstractStateChangeOp hunk, IProgressMonitor progress) {
        new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_104).setFont(null, -1, false, true);
        new HTMLGenerator.LineBreak(this, composite);
        new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_105);
        new HTMLGenerator.LineBreak(this, composite);
    }

	/**
	 * Adds a heading, a blank line, and then LabelsUtil's description of the local change as a
	 * single label.
	 */
	void createLocalChange(Composite composite, ILocalChange localChange, IProgressMonitor progress) {
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_106).setFont(null, -1, false, true);
		new HTMLGenerator.LineBreak(this, composite);
		new HTMLGenerator.LineBreak(this, composite);
		new HTMLGenerator.Label(this, composite, LabelsUtil.getLocalChangeInformation(localChange, true));
	}
	
	/**
	 * Unresolved items and sources, the patches folder and the outgoing, incoming and suspended
	 * folders each get one fixed message label and nothing else.
	 */
	void createUnresolvedItem(Composite composite, IUnresolvedItem unresolvedItem, IProgressMonitor progress) {
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_107);
	}
	
	void createUnresolvedSource(Composite composite, IUnresolvedSource source, IProgressMonitor progress) {
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_175);
	}
	
	void createControlPatchModel(Composite composite, PatchModel patch, IProgressMonitor progress) {
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_PATCHES_FOLDER_TOOLTIP);
	}
	
	void createControlOutgoingActivitySource(Composite composite, IOutgoingActivitySource source, IProgressMonitor progress) { 
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_OUTGOING_FOLDER_TOOLTIP);
	}
	
	void createControlIncomingActivitySource(Composite composite, IIncomingActivitySource source, IProgressMonitor progress) { 
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_INCOMING_FOLDER_TOOLTIP);
	}
	
	void createControlSuspendedActivitySource(Composite composite, ISuspendedActivitySource source, IProgressMonitor progress) { 
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_SUSPENDED_FOLDER_TOOLTIP);
	}
	
	/**
	 * Summarises a ports node: a fixed tooltip, whether a current merge exists, and the size of
	 * the merge queue. The queue text has three cases based on the number of loaded pending port
	 * children: none, one, or several. Only the several case asks the workspace connection for the
	 * full queue size.
	 */
	void createControlPortsNode(Composite composite, PortsNode portNode, IProgressMonitor progress) { 
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_PORTS_FOLDER_TOOLTIP);
		new HTMLGenerator.LineBreak(this, composite);
		
		// Current Merge
		new HTMLGenerator.LineBreak(this, composite);
		// The current merge row only tells whether a current port exists; none of its content is
		// shown.
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_PORTS_FOLDER_TOOLTIP_CURRENT_MERGE).setFont(null, -1, false, true);
		final CurrentPortNode currentPort = portNode.getChildCurrentPortContainerNode().getChildCurrentPortNode();
		if (currentPort == null) {
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_PORTS_FOLDER_TOOLTIP_NO_CURRENT_MEREGE);
		} else {
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_PORTS_FOLDER_TOOLTIP_HAS_CURRENT_MERGE);
		}
		
		// Merge Queue
		new HTMLGenerator.LineBreak(this, composite);
		new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_PORTS_FOLDER_TOOLTIP_MERGE_QUEUE).setFont(null, -1, false, true);
		final List<PendingPortNode> pendingPorts = portNode.getChildPendingPortsContainerNode().getChildPendingPorts();
		final int numPendingPorts = pendingPorts.size();
		if (numPendingPorts == 0) {
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_PORTS_FOLDER_TOOLTIP_NO_MERGE_QUEUE);
		} else if (numPendingPorts == 1) {
			new HTMLGenerator.Label(this, composite, Messages.FilesystemHTMLGenerator_PORTS_FOLDER_TOOLTIP_ONE_MERGE_QUEUE);
		} else {
			try {
				final long totalNumPendingPorts = portNode.getWorkspaceConnection().getAcceptQueueSize(portNode.getComponent());
				 
				// When the workspace reports more queued ports than are loaded as children, the
				// message carries both numbers; for example, a queue of 12 with 5 loaded binds 12
				// and 5. Otherwise only the loaded count is shown.
				if (totalNumPendingPorts > numPendingPorts) {
					new HTMLGenerator.Label(this, composite, NLS.bind(Messages.FilesystemHTMLGenerator_PORTS_FOLDER_TOOLTIP_PART_OF_MERGE_QUEUE, totalNumPendingPorts, numPendingPorts));
				} else {
					new HTMLGenerator.Label(this, composite, NLS.bind(Messages.FilesystemHTMLGenerator_PORTS_FOLDER_TOOLTIP_MANY_MERGE_QUEUE, numPendingPorts));
				}
			} catch (ComponentNotInWorkspaceException e) {
				// If the component is not in the workspace, the total cannot be read, so the
				// loaded count is shown as in the ordinary several-port case.
				new HTMLGenerator.Label(this, composite, NLS.bind(Messages.FilesystemHTMLGenerator_PORTS_FOLDER_TOOLTIP_MANY_MERGE_QUEUE, numPendingPorts));
			}
		}
	}
}

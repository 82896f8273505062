/*
 * Builds and updates a two-column SWT row showing the source change set of the port in progress
 * for one workspace and component, or a prompt with links when no port is in progress. The
 * constructor creates the widgets and then calls requestRefresh. That call reads the PortsNode
 * from PortsCacheManager, stores it through synchronized accessors and redraws the labels. When
 * the current port has a source change set, a decorating label provider built on first use
 * supplies the icon and text, and its listener keeps them current. Clicks on anchors in the text
 * link are dispatched by the anchor's text.
 */
package com.ibm.team.internal.filesystem.ui.editors.port;

import com.ibm.team.filesystem.ide.ui.internal.actions.port.ProcessPendingPortsAction;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.PortsCacheManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.CurrentPortNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PortsNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.ui.changes.views.LocalSynchronizeDecorator;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesView;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.labelproviders.PortLabelProvider;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.ChangeSetInput;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.ChangesViewConverter;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.AbstractSetWithListeners;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SourceChangeSetControl {

	private IWorkspaceConnection fWorkspace;
	private IComponent fComponent;
	private IOperationRunner fOpRunner;

	private FormToolkit fToolkit;
	private IWorkbenchPartSite fParentPartSite;
	
	/**
	 * Read and written only through the synchronized getPortsNode and setPortsNode; it is null
	 * when the cache returned no node.
	 */
	private PortsNode fPortsNode;

	private Composite fParentComposite;
	private Composite fMainComposite;
	
	private Composite fCurrentPortComposite;
	/**
	 * Built on the first refresh that finds a source change set, reused after that, and disposed
	 * in dispose.
	 */
	private DecoratingLabelProvider fChangeSetLabelProvider;
	
	private Link fCurrentPortHyperlink;
	private Label fCurrentPortIcon;
	private Link fCurrentPortText;
	
	/**
	 * Serves both as the anchor text bound into the prompt message and as the value compared with
	 * event.text, so a click matches only while the two strings agree.
	 */
	private final String ACCEPT_HYPERLINK = Messages.SourceChangeSetControl_ACCEPT_HYPERLINK;

	/**
	 * The toolkit is the one argument not asserted: when it is null, plain SWT widgets are created
	 * and no custom label colour is applied.
	 */
	public SourceChangeSetControl(FormToolkit toolkit, IWorkbenchPartSite parentPartSite, Composite parent, IWorkspaceConnection workspace, IComponent component, IOperationRunner opRunner) {
		Assert.isNotNull(parentPartSite);
		Assert.isNotNull(parent);
		Assert.isNotNull(workspace);
		Assert.isNotNull(component);
		Assert.isNotNull(opRunner);
		
		fToolkit = toolkit;
		fParentPartSite = parentPartSite;
		fParentComposite = parent;
		fWorkspace = workspace;
		fComponent = component;
		fOpRunner = opRunner;

		fMainComposite = createComposite(fParentComposite);

		// The layout data must be GridData, because setVisible casts it to GridData to set the
		// exclude flag.
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(fMainComposite);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(fMainComposite);
		
		createCurrentPortWidgets(fMainComposite);
		// Runs only after the widgets exist, because the refresh writes into the hyperlink, icon
		// and text.
		requestRefresh();
	}

	public Composite getComposite() {
		return fMainComposite;
	}
	
	/**
	 * Re-reads the node from the cache each time, so calling it again shows any later change to
	 * the current port.
	 */
	public void requestRefresh() {
		PortsNode portsNode = PortsCacheManager.getInstance().getPortNode(fWorkspace.teamRepository(), fWorkspace.getResolvedWorkspace(), fComponent);
		setPortsNode(portsNode);
		refreshCurrentPortLabels();
	}

	/**
	 * The hyperlink takes the first column; a nested two-column composite holding the icon and
	 * text link takes the second.
	 */
	private void createCurrentPortWidgets(Composite parent) {
		fCurrentPortHyperlink = new Link(parent, SWT.NONE);
		fCurrentPortHyperlink.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
            	openCurrentPortInChangeExplorer();
            }
        });
		
		// The colour lookup may return null, and in that case both links keep their default
		// foreground.
		Color labelForeground = null;
		if (fToolkit != null) {
			labelForeground = fToolkit.getColors().getColor("com.ibm.team.workitem.ide.ui.internal.editor.LABEL_FOREGROUND"); //$NON-NLS-1$
		}
		if (labelForeground != null) {
			fCurrentPortHyperlink.setForeground(labelForeground);
		}
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).span(1, 1).applyTo(fCurrentPortHyperlink);
		
		fCurrentPortComposite = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.FILL).applyTo(fCurrentPortComposite);
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).applyTo(fCurrentPortComposite);
		
		fCurrentPortIcon = createLabel(fCurrentPortComposite, null);
		fCurrentPortIcon.setImage(null);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).span(1, 1).indent(2, 0).applyTo(fCurrentPortIcon);
		
		fCurrentPortText = new Link(fCurrentPortComposite, SWT.NONE);
		fCurrentPortText.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
            	// The three checks are independent; clicked text matching none of the three
            	// strings does nothing.
            	if (ACCEPT_HYPERLINK.equals(event.text)) {
            		doStartPorting();
            	}
            	if (PendingPortsPage.PAGE_NAME.equals(event.text)) {
            		openPendingPortsPage();
            	}
            	if (LocalWorkspaceChangesView.VIEW_NAME.equals(event.text)) {
            		openPendingChangesView();
            	}
            }
        });
		
		if (labelForeground != null) {
			fCurrentPortText.setForeground(labelForeground);
		}
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(1, 1).indent(-2, 0).applyTo(fCurrentPortText);
		
		// The control starts in the no-port state until requestRefresh fills in real values.
		setNoCurrentPortText();
	}
	
	/**
	 * Chooses one of three states: with no current port node, the row stays visible with the
	 * prompt; with a node but no source change set, the whole row is hidden and excluded from
	 * layout; otherwise the label provider supplies the icon and text.
	 */
	private void refreshCurrentPortLabels() {
		PortsNode portsNode = getPortsNode();
		
		if (portsNode != null && portsNode.getChildCurrentPortContainerNode().getChildCurrentPortNode() != null) {
			CurrentPortNode node = portsNode.getChildCurrentPortContainerNode().getChildCurrentPortNode();
			
			String title = node.getPortSourceChangeSet() == null ?
					Messages.SourceChangeSetControl_NO_CHANGE_SET_SOURCE_LABEL 
					: Messages.SourceChangeSetControl_SOURCE_CHANGE_SET_HYPERLINK; 
			fCurrentPortHyperlink.setText(title);
			
			if (node.getPortSourceChangeSet() == null) {
				setVisible(false);
			} else {
				setVisible(true);
				// The mapping set computes its elements from getPortsNode on each call, so the
				// provider built here keeps following nodes stored by later refreshes.
				if (fChangeSetLabelProvider == null) {
					
					// Holds either the single current port node or nothing, for example an empty
					// list once the cache no longer reports a current port.
					AbstractSetWithListeners<CurrentPortNode> mappings = new AbstractSetWithListeners<CurrentPortNode>() {

						@Override
						protected Collection<CurrentPortNode> computeElements() {
							PortsNode portsNode = getPortsNode();
							if (portsNode != null) {
								CurrentPortNode node = portsNode.getChildCurrentPortContainerNode().getChildCurrentPortNode();
								if (node != null) {
									return Collections.singletonList(node);
								}
							}
							return Collections.<CurrentPortNode>emptyList();
						}
					};
					
					ILabelProvider labelProvider = new PortLabelProvider(mappings, fOpRunner);
					ILabelDecorator decorator = new LocalSynchronizeDecorator(true);
					fChangeSetLabelProvider = new DecoratingLabelProvider(labelProvider, decorator);
					// Ignores events for any element other than the current node, and updates the
					// icon or text only when the new value differs, so the parent is laid out
					// again only after a real change.
					fChangeSetLabelProvider.addListener(new ILabelProviderListener() {
						@Override
						public void labelProviderChanged(LabelProviderChangedEvent event) {
							PortsNode portsNode = getPortsNode();
							if (portsNode != null) {
								CurrentPortNode node = portsNode.getChildCurrentPortContainerNode().getChildCurrentPortNode();
								if (node == null || !node.equals(event.getElement())) {
									return;
								}
								boolean changed = false;
								if (fCurrentPortIcon != null && !fCurrentPortIcon.isDisposed()) {
									Image newImage = fChangeSetLabelProvider.getImage(node);
									// With no image set yet, the new image is always applied, even
									// when the provider returns null.
									if (fCurrentPortIcon.getImage() == null || !fCurrentPortIcon.getImage().equals(newImage)) {
										fCurrentPortIcon.setImage(fChangeSetLabelProvider.getImage(node));
										changed = true;
									}
								}
								if (fCurrentPortText != null && !fCurrentPortText.isDisposed()) {
									String newText = fChangeSetLabelProvider.getText(node);
									if (!fCurrentPortText.getText().equals(newText)) {
										fCurrentPortText.setText(fChangeSetLabelProvider.getText(node));
										changed = true;
									}
								}
								if (changed && fParentComposite != null && ! fParentComposite.isDisposed()) {
									fParentComposite.layout();
								}
							}
						}
					});
				}

				fCurrentPortIcon.setImage(fChangeSetLabelProvider.getImage(node));
				String text = fChangeSetLabelProvider.getText(node);
				// SWT Link.setText rejects null, so a missing label becomes an empty string.
				if (text == null) {
					text = ""; //$NON-NLS-1$
				}
				fCurrentPortText.setText(text);
				
				// Lays out the parent again so the new icon and text widths take effect.
				fParentComposite.layout();
			}
		} else {
			setVisible(true);
			setNoCurrentPortText();
		}
	}
	
	/**
	 * Returns early when the row has been disposed, so late refreshes do not touch dead widgets.
	 */
	private void setVisible(boolean visible) {
		if (fMainComposite.isDisposed()) {
			return;
		}

		fMainComposite.setVisible(visible);
		GridData gd = (GridData)fMainComposite.getLayoutData();
		// With exclude set, the hidden row takes no space in the parent grid rather than leaving a
		// blank gap.
		gd.exclude = !visible;
		fMainComposite.setLayoutData(gd);
		if (!fParentComposite.isDisposed()) {
			fParentComposite.layout();
		}
	}
	
	/**
	 * The default prompt binds the accept anchor and the pending ports page name as its two
	 * arguments. It is replaced by a message pointing to the pending changes view when conflicted
	 * folders exist.
	 */
	private void setNoCurrentPortText() {
		fCurrentPortHyperlink.setText(Messages.SourceChangeSetControl_SOURCE_CHANGE_SET_NO_HYPERLINK);
		fCurrentPortIcon.setImage(null);
		String pendingPortsPageHyperlink = PendingPortsPage.PAGE_NAME;
		String text = NLS.bind(Messages.SourceChangeSetControl_NO_SOURCE_CHANGE_SET_HYPERLINK_TEXT, ACCEPT_HYPERLINK, pendingPortsPageHyperlink); 

		// Only the first sync context is examined; with no contexts, or a null first one, the
		// default prompt is kept.
		IComponentSyncContext[] contexts = ComponentSyncModel.getInstance().getComponentSyncContexts(fWorkspace, fComponent);
		if (contexts.length > 0) {
			IComponentSyncContext context = contexts[0];
			if (context != null) {
				// Any non-empty set of conflicted folders in the unresolved source switches the
				// text, for example a single conflicted folder.
				if (ComponentSyncUtil.getConflictedFolders(context.getUnresolvedSource()).size() > 0) {
					text = NLS.bind(Messages.SourceChangeSetControl_CONFLICTS_IN_PENDING_CHANGES_VIEW, LocalWorkspaceChangesView.VIEW_NAME);
				}
			}
		}
		
		fCurrentPortText.setText(text);
		fParentComposite.layout();
	}
	
	/**
	 * Does nothing unless there is a current port with a source change set, which is the same
	 * condition under which the hyperlink reads as a link title.
	 */
	private void openCurrentPortInChangeExplorer() {
		PortsNode portsNode = getPortsNode();
		
		if (portsNode != null) {
			CurrentPortNode node = portsNode.getChildCurrentPortContainerNode().getChildCurrentPortNode();
			if (node != null && node.getPortSourceChangeSet() != null) {
				IWorkbenchPage page = fParentPartSite.getPage();
				ChangesViewConverter.openChangeExplorer(page, new ChangeSetInput(Arrays.asList(node.getPortSourceChangeSet())));
			}
		}
	}
	
	/**
	 * Passes this control's operation runner, workspace and component, so porting runs for the
	 * pair this row displays.
	 */
	private void doStartPorting() {
		IWorkbenchPart part = fParentPartSite.getPart();
		ProcessPendingPortsAction.processPendingPorts(part, fOpRunner, fWorkspace, fComponent, false);
	}
	
	/**
	 * First tries the editor hosting this control. It counts as a match only for an equal
	 * workspace and a component with the same item id.
	 */
	private void openPendingPortsPage() {
		PortEditor portEditor = (PortEditor)fParentPartSite.getPart().getAdapter(PortEditor.class);
		PortEditorInput input = portEditor != null ? portEditor.getPortEditorInput() : null;
		if (portEditor != null && input != null && input.getWorkspace().equals(fWorkspace) && input.getComponent().sameItemId(fComponent)) {
			portEditor.setActivePage(PendingPortsPage.class.getName());
			return;
		}
		
		// they are in a different port editor so try to find one and open it
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				for (IEditorReference ref : page.getEditorReferences()) {
					if (ref.getId().equals("com.ibm.team.filesystem.ide.ui.PortEditor")) { //$NON-NLS-1$
						// Passing true restores the editor part if needed, so an editor that has
						// not been restored yet can still be checked.
						IWorkbenchPart editor = ref.getPart(true);
						if (editor instanceof PortEditor) {
							portEditor = (PortEditor)editor;
							input = portEditor.getPortEditorInput();
							if (input != null && input.getWorkspace().equals(fWorkspace) && input.getComponent().sameItemId(fComponent)) {
								portEditor.setActivePage(PendingPortsPage.class.getName());
								return;
							}
						}
					}
				}
					
			}
		}
	}
	
	/**
	 * A failure to open the view is logged, not shown to the user.
	 */
	private void openPendingChangesView() {
		try {
			IWorkbenchPage page = fParentPartSite.getPage();
			page.showView("com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesView"); //$NON-NLS-1$
		} catch (PartInitException e) {
			StatusUtil.log(this, e);
		}
	}
	
	/**
	 * Synchronized so reads and writes of the node go through this object's monitor.
	 */
	private synchronized PortsNode getPortsNode() {
		return fPortsNode;
	}
	
	private synchronized void setPortsNode(PortsNode portsNode) {
		fPortsNode = portsNode;
	}

    public void setFocus() {
    	this.fCurrentPortHyperlink.setFocus();
    }
    
	/**
	 * Uses the toolkit when present so the composite gets the form's styling; otherwise creates a
	 * plain SWT composite.
	 */
	private Composite createComposite(Composite parent) {
		if (fToolkit != null) {
			return fToolkit.createComposite(parent);
		}
		return new Composite(parent, SWT.NONE);
	}
	
	/**
	 * The plain-label path leaves the text unset when null is passed, as the icon label does.
	 */
	private Label createLabel(Composite parent, String text) {
		if (fToolkit != null) {
			return fToolkit.createLabel(parent, text);
		}
		Label label = new Label(parent, SWT.NONE);
		if (text != null) {
			label.setText(text);
		}
		return label;
	}

	/**
	 * Disposing the main composite also disposes its child widgets. Clearing the fields makes a
	 * second call do nothing.
	 */
	public void dispose() {
		if (fMainComposite != null) {
			fMainComposite.dispose();
			fMainComposite = null;
		}
		if (fChangeSetLabelProvider != null) {
			fChangeSetLabelProvider.dispose();
			fChangeSetLabelProvider = null;
		}
	}
}

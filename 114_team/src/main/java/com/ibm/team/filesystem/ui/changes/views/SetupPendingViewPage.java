/*
 * Fills the changes view with either setup links or a zoom-mode notice, depending on the bookmark
 * passed to updateBookmark. Each call disposes the current children and builds a new set. The full
 * view offers two links: one loads an existing repository workspace, the other creates a new one.
 * The zoom view names the mode and links back to the full view. The constructor also makes the
 * parent composite a drop target, so that dropping workspace wrappers activates them. The static
 * loader activates the workspace the user picks, then checks it out in a background user job.
 */
package com.ibm.team.filesystem.ui.changes.views;

import com.ibm.team.filesystem.ide.ui.internal.actions.load.LoadAction;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.ui.changes.dialogs.AllMyWorkspacesDialog;
import com.ibm.team.filesystem.ui.wizards.newworkspace.NewWorkspaceWizard;
import com.ibm.team.filesystem.ui.wrapper.ContributorPlaceWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.ui.utils.UIContext;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.navigator.LocalSelectionTransfer;

/**
 * Empty view filling the entire view.
 */
public class SetupPendingViewPage extends Composite {
	
	private Link mainLink;
	/**
	 * The owning view; the full view takes its site from it, and the link back to the full view
	 * calls it to leave flat mode.
	 */
	LocalWorkspaceChangesView viewPart;

	/**
	 * Construct a new empty view panel
	 */
	public SetupPendingViewPage(Composite parent, final LocalWorkspaceChangesView viewPart) {
		super(parent, SWT.NONE);
		this.viewPart = viewPart;
		// The drop target is registered on the parent, not on this composite, so drops anywhere in
		// the parent are handled.
		hookDropTarget(parent);
	}
	
	/**
	 * FULL gets the setup links. Any other bookmark goes to zoomModeMessage, where getZoomMessage
	 * throws IllegalStateException for a bookmark it has no case for.
	 */
	public void updateBookmark(ZoomBookmark bookmark) {
        if (bookmark == ZoomBookmark.FULL) {
            fullViewMessage(this);
        } else {
            zoomModeMessage(this, bookmark);
        }
	}
	
    /**
     * Clearing every child lets updateBookmark run repeatedly without stacking widgets; the
     * builder that runs next re-creates mainLink.
     */
    private void cleanup() {
        for (Control control : getChildren()) {
            control.dispose();
        }
    }
    
    /**
     * Shows the links to load or create a repository workspace.
     */
    private void fullViewMessage(Composite parent) {
        cleanup();
        GridLayoutFactory.fillDefaults().margins(5,5).applyTo(parent);
        
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));

        // The site is captured for the link listener; the active part is looked up only when the
        // link is clicked, not when it is built.
        final IViewSite site = viewPart.getViewSite();
        Label label  = new Label(parent, 16576);
        label.setText(Messages.SetupPendingViewPage_0);
        label.setBackground(getBackground());
        GridDataFactory.fillDefaults().grab(true, false).applyTo(label);

        mainLink = new Link(parent, SWT.NONE);
        mainLink.setText(Messages.SetupPendingViewPage_1);
        mainLink.setBackground(getBackground());
        mainLink.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                loadRepositoryWorkspace(getShell(), site.getPage().getActivePart());
            }
        });

        Link newWorkspaceLink = new Link(parent, SWT.NONE);
        newWorkspaceLink.setText(Messages.SetupPendingViewPage_2);
        newWorkspaceLink.setBackground(getBackground());
        newWorkspaceLink.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                newRepositoryWorkspace(getShell(), site.getPage());
            }
        });
        // Children were added after the composite may already be visible, so layout must run again
        // for them to be sized and shown.
        parent.layout();
    }
    
    private void hookDropTarget(Composite parent) {
        // registers the parent composite as a drop target
        DropTarget dropTarget = new DropTarget(parent, DND.DROP_MOVE | DND.DROP_COPY
                | DND.DROP_LINK | DND.DROP_DEFAULT);
        // Only the local selection transfer is accepted, which matches the check in
        // SetupPageDropTargetAdapter.drop.
        dropTarget.setTransfer(new Transfer[] {
                LocalSelectionTransfer.getInstance()});
        dropTarget.addDropListener(new SetupPageDropTargetAdapter());
    }

    /**
     * Shows the zoom mode message with a link back to the full view.
     * @param parent
     * @param bookmark
     */
    private void zoomModeMessage(Composite parent, ZoomBookmark bookmark) {
        cleanup();
        GridLayoutFactory.fillDefaults().margins(5,5).applyTo(parent);
        
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        
        Label label  = new Label(parent, 16576);
        label.setText(getZoomMessage(bookmark));
        label.setBackground(getBackground());
        GridDataFactory.fillDefaults().grab(true, false).applyTo(label);

        mainLink = new Link(parent, SWT.NONE);
        mainLink.setText(Messages.SetupPendingViewPage_4);
        mainLink.setBackground(getBackground());
        mainLink.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                returnToFullView();
            }
        });
        parent.layout();
    }

    /**
     * Maps each zoom bookmark to its message. FULL has no case here, so only updateBookmark's
     * other branch must reach this method.
     */
    String getZoomMessage(ZoomBookmark bookmark) {
        switch (bookmark) {
        case OUTGOING_WORKITEM:
            return Messages.SetupPendingViewPage_5;
        case INCOMING_WORKITEM:
            return Messages.SetupPendingViewPage_6;
        case SUSPENDED_CHANGESETS:
            return Messages.SetupPendingViewPage_7;
        default:
            throw new IllegalStateException();
        }
    }

	/**
	 * Focus goes to whichever main link the last rebuild created, which is the first link in
	 * either layout.
	 */
	public boolean setFocus() {
		return mainLink.setFocus();
	}
	
	/**
	 * Show the wizard to create a new repository workspace
	 */
	public static void newRepositoryWorkspace(Shell shell, IWorkbenchPage page) {
        // The wizard runs with a context built from the given shell and page.
        UIContext pageContext = UIContext.createPageContext(shell, page);
		NewWorkspaceWizard wizard = new NewWorkspaceWizard(pageContext);
		new WizardDialog(shell, wizard).open();
	}
	
	/**
	 * Show load (check out) of a workspace
	 * @param shell - the parent shell
	 */
	public static void loadRepositoryWorkspace(Shell shell, IWorkbenchPart part) {
	    // The context is built before the dialog opens so that the checkout job can later use its
	    // user operation runner.
	    UIContext pageContext = UIContext.createPageContext(shell, part.getSite().getPage());
		AllMyWorkspacesDialog dialog = new AllMyWorkspacesDialog(part);
		dialog.open();
		// Null when the dialog closes without a choice; in that case nothing is activated or
		// loaded.
		final ContributorPlaceWrapper workspace = dialog.getWorkspace();
		if (workspace == null)
		    return;
		// Activation runs on the calling thread before the job is scheduled, so the workspace is
		// already active while the checkout is still running.
		FileSystemResourcesPlugin.getActiveWorkspaceManager().activate(workspace.getWorkspace());
		// kick off job to do checkouts.
		Job job = new Job(Messages.SetupPendingViewPage_3) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				LoadAction.checkout(shell, workspace, pageContext.getUserOperationRunner());
				return Status.OK_STATUS;
			}
		};
		// As a user job, the checkout is reported to the user with progress rather than running
		// silently.
		job.setUser(true);
		job.schedule();
	}
	
	/**
	 * Switch modes to return to the full view
	 */
	public void returnToFullView() {
		// Turning flat mode off on the view leaves the zoom, then focus goes back to the view.
		viewPart.setFlatMode(false);
		viewPart.setFocus();
	}

}

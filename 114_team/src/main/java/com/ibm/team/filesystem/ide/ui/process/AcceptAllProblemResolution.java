/*
 * Resolves a "disallow incoming changes" advisor problem by accepting the blocked incoming changes
 * into the local workspace. The advice data is parsed into a source workspace and its disallowed
 * components, and the UI thread supplies a shell context. getChangedComponents then matches each
 * disallowed component against the component sync model. If every component matches, the matching
 * contexts are accepted through WorkspaceUpdateUtil; otherwise an error dialog is shown and run
 * returns false.
 */
package com.ibm.team.filesystem.ide.ui.process;

import com.ibm.team.filesystem.common.internal.process.DisallowIncomingChangeErrorDescription;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncInfo;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.WorkspaceUpdateUtil;
import com.ibm.team.internal.filesystem.ui.util.WarnWorkspaceUpdate;
import com.ibm.team.process.client.IAdvisorProblemResolutionDelegate;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.ui.utils.UIContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class AcceptAllProblemResolution implements IAdvisorProblemResolutionDelegate {

    /* (non-Javadoc)
     * @see com.ibm.team.process.client.IAdvisorProblemResolutionDelegate#run(com.ibm.team.process.common.advice.IAdvisorInfo, org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
	public boolean run(IAdvisorInfo advice, IProgressMonitor monitor) {
        // Five units of work are allocated, but only one is handed to the accept step.
        SubMonitor progress = SubMonitor.convert(monitor, 5);
        
        DisallowIncomingChangeErrorDescription error;
        try {
            // A parse failure is rethrown unchecked, so malformed advice data ends in an exception
            // rather than a false return.
            error = DisallowIncomingChangeErrorDescription.deserialize(advice.getData());
        } catch (DisallowIncomingChangeErrorDescription.ParseException e) {
            throw new RuntimeException(e);
        }
        
        final Display display = Display.getDefault();
        final UIContext[] context = new UIContext[1];
        // syncExec blocks until the runnable finishes, so context[0] is set, or the exception has
        // propagated, before it is read below. The one-element array lets the anonymous runnable
        // hand its result back.
        display.syncExec(new Runnable() {
            @Override
			public void run() {
                Shell shell = display.getActiveShell();
                // Falls back to the first open shell when none is active; with no shells at all
                // the resolution fails with an exception.
                if (shell==null) {
                	Shell shells[] = display.getShells();
                	if (shells.length>0) {
                	    shell=shells[0];
                	} else {
                	    // couldn't figure out active shell or any shell in system.  
                	    throw new RuntimeException("need a shell"); //$NON-NLS-1$
                	}
                }
                context[0] = UIContext.createShellContext(shell);
            }});
        
        WarnWorkspaceUpdate ww = new WarnWorkspaceUpdate(context[0],
        								Messages.AcceptAllProblemResolution_DIALOG_TITLE_1) {
        };
        try {
            Collection<IComponentSyncContext> ctx = getChangedComponents(error);
            // A null result means some disallowed component had no matching sync context. An empty
            // result happens when the advice lists no components, and it counts as success without
            // accepting anything.
            if (ctx!=null) {
                if (!ctx.isEmpty()) 
                    WorkspaceUpdateUtil.accept(ctx,ww,false,false,progress.newChild(1));
                return true;
            }
            // asyncExec shows the error later on the UI thread without blocking this method, and
            // the disposed check skips the dialog if the shell has closed in the meantime.
            display.asyncExec(new Runnable() {
                @Override
				public void run() {
                    Shell shell = context[0].getShell();
                    if (shell.isDisposed())
                        return;
                    MessageDialog.openError(shell, Messages.AcceptAllProblemResolution_ERROR_TITLE, Messages.AcceptAllProblemResolution_ERROR_MESSAGE);
                }});
            return false;
        } catch (TeamRepositoryException e) {
            throw new RuntimeException(e);
        }
	}
    
    private Collection<IComponentSyncContext> getChangedComponents(DisallowIncomingChangeErrorDescription err) throws TeamRepositoryException {
        IComponentSyncModel syncModel = FileSystemResourcesPlugin.getComponentSyncModel();
        
        // The table is keyed by component UUID, so if a component is listed twice only its last
        // entry is kept.
        Hashtable<UUID, DisallowIncomingChangeErrorDescription.DisallowedComponent> ids = new Hashtable<UUID, DisallowIncomingChangeErrorDescription.DisallowedComponent>();
        for (DisallowIncomingChangeErrorDescription.DisallowedComponent dc : err.components) {
            ids.put(dc.uuid, dc);
        }
        
        Collection<IComponentSyncContext> answer = new ArrayList<IComponentSyncContext>();
        
        for (IComponentSyncContext ctx : syncModel.getComponentSyncContexts()) {
            ComponentSyncInfo info = ctx.getComponentSyncInfo();
            // A context matches only if its local workspace is the advice's source, its component
            // is listed, and its remote is the listed target.
            if (!err.sourceUuid.equals(info.getLocalWorkspaceConnection().getContextHandle().getItemId())) continue;
            
            DisallowIncomingChangeErrorDescription.DisallowedComponent dc = ids.get(info.getComponent().getItemId());
            if (dc==null) continue;
            
            // A context with no remote cannot match a target, so it is skipped before the remote
            // is read.
            if (info.getRemote()==null) continue;
            if (!dc.targetUuid.equals(info.getRemote().connectionHandle.getItemId())) continue;
            
            // we've got a match!
            ids.remove(info.getComponent().getItemId());
            // Each matched component was just removed, so a later context for the same component
            // is skipped, and any entry still left afterwards marks an unmatched component.
            answer.add(ctx);
        }
        if (!ids.isEmpty()) {
            // got a component that doesn't have a sync context
            return null;
        }
        return answer;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.process.client.IAdvisorProblemResolutionDelegate#mayBeApplicable(com.ibm.team.process.common.advice.IAdvisorInfo)
     */
    public boolean mayBeApplicable(IAdvisorInfo advice) {
        return "com.ibm.team.process.definitions.server.disallowIncomingChanges".equals(advice.getIdentifier()); //$NON-NLS-1$
    }

}

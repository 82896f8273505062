/*
 * Opens the single selected element with a handler chosen by its runtime type. Work items and
 * change-set links go to the repository's generic open action, while remote, local and conflict
 * changes go to compare editors. File changes open in an internal or external compare depending on
 * a preference, and OSLC links go to the change request opener. Two selected remote change
 * summaries are shown together in one compare. selectionChanged applies the same type checks to
 * decide enablement, adding per-type openability tests.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IFileSystemWorkItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.oslc.OslcLinkWrapper;
import com.ibm.team.filesystem.rcp.ui.internal.compare.FileChangeEditorInput;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.actions.OpenChangeRequestAction;
import com.ibm.team.filesystem.ui.changes.views.zoom.ZoomRootUtil;
import com.ibm.team.filesystem.ui.changes.views.zoom.workitems.IZoomWorkItemRoot;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetLinkWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.rcp.ui.openactions.IWorkbenchRunnable;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;

import java.util.Collections;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Performs a runtime-type lookup in order to delegate the open to appropriate action
 */
public class OpenAction extends AbstractActionDelegate {

    @Override
    public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
    	// Read on every run but consulted only for FileChange elements; a key missing from this
    	// plugin's store reads as false.
    	final boolean useExternalCompareTool = UiPlugin.getDefault().getPreferenceStore().getBoolean("external_compare_default_tool_preference_key");
    	
    	if (selection.size() == 1) {
             Object element = selection.getFirstElement();
             // A zoom root is replaced by one of its elements, which is then handled by the work
             // item branch below.
             if (element instanceof IZoomWorkItemRoot) {
            	 IZoomWorkItemRoot workItem = (IZoomWorkItemRoot) element;
            	 element = (IFileSystemWorkItem)ZoomRootUtil.getAny(workItem.getElements());
             }
             if (element instanceof IFileSystemWorkItem) {
            	 IFileSystemWorkItem workItem = (IFileSystemWorkItem)element;
                 // element now refers to the work item itself, and the generic open action is
                 // chosen for that object's type; if no action is registered for it, nothing
                 // opens.
                 element = workItem.getWorkItem();
                 IWorkbenchRunnable genericOpenAction = com.ibm.team.repository.rcp.ui.openactions.OpenAction.getActionFor(element);
                 if (genericOpenAction != null) {
                     genericOpenAction.run(shell, page, new StructuredSelection(element));
                 }
             } else if (element instanceof IRemoteChangeSummary) {
            	 OpenInCompareAction compareAction = new OpenInCompareAction(page, selection);
                 compareAction.run();
             } else if (element instanceof ILocalChange) {
            	 OpenShareableInCompareAction compareAction = new OpenShareableInCompareAction(page, selection);
            	 compareAction.run();
             } else if (element instanceof IConflictItem) {
            	 OpenConflictInCompareAction compareAction = new OpenConflictInCompareAction(page, selection);
                 compareAction.run();
             } else if (element instanceof FileChange) {
            	 // With the preference on, the external tool receives the whole selection;
            	 // otherwise a compare editor input is built from the file change with fixed
            	 // labels for its two sides.
            	 if (useExternalCompareTool) {
            		 OpenFileChangeInExternalCompareAction action = new OpenFileChangeInExternalCompareAction();
            		 action.run(shell, page, selection);
            	 }
            	 else {
            		 FileChangeEditorInput input = FileChangeEditorInput.createFrom((FileChange)element);
                     input.setLabels(Messages.OpenAction_0, Messages.OpenAction_1);
                     OpenInCompareAction.openCompareEditor(input, page);
            	 }
             } else if (element instanceof ChangeSetLinkWrapper) {
            	 ChangeSetLinkWrapper linkWrapper = (ChangeSetLinkWrapper) element;
            	 IItem item = linkWrapper.getItem();
            	 // Links whose item is null are ignored.
            	 if (item != null) {
	            	 IWorkbenchRunnable genericOpenAction = com.ibm.team.repository.rcp.ui.openactions.OpenAction.getActionFor(item);
	                 if (genericOpenAction != null) {
	                     genericOpenAction.run(shell, page, new StructuredSelection(item));
	                 }
            	 }
             }
             // Separate from the chain above, so it is tested against element as possibly
             // reassigned there; an OSLC link is opened as a one-element list.
             if (element instanceof OslcLinkWrapper) {
            	 OpenChangeRequestAction.open(getContext(), Collections.singletonList((OslcLinkWrapper) element));
             }
         }
        
        // Checked independently of the single-element case; any other selection size, or two
        // elements of other types, does nothing.
        if (selection.size() == 2) {
        	Object[] elements = selection.toArray();
        	if (elements[0] instanceof IRemoteChangeSummary && elements[1] instanceof IRemoteChangeSummary) {
        		IRemoteChangeSummary rcs1 = (IRemoteChangeSummary)elements[0];
        		IRemoteChangeSummary rcs2 = (IRemoteChangeSummary)elements[1];
				CompareFileChangesAction.showInCompare(getContext(), rcs1, rcs2, true);
        	}
        }
        		
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
    	super.selectionChanged(action, selection);
    	// The checks below are not exclusive: a later matching type overwrites the earlier result,
    	// and an element that matches no type leaves the action disabled.
    	boolean enable = false;
    	IStructuredSelection ss = (IStructuredSelection)selection;
    	if (ss.size()==1) {
    		Object elt = ss.getFirstElement();
    		if (elt instanceof IFileSystemWorkItem) enable = true;
    		// A zoom root enables the action only when it has a work item.
    		if (elt instanceof IZoomWorkItemRoot && ((IZoomWorkItemRoot) elt).getWorkItem()!=null) enable = true;
    		if (elt instanceof IRemoteChangeSummary) {
    			IRemoteChangeSummary change = (IRemoteChangeSummary)elt;
    			enable = OpenInCompareAction.isOpenable(change);
            } 
    		if (elt instanceof ILocalChange) {
    			enable = OpenShareableInCompareAction.isOpenable((ILocalChange) elt);
    		}
    		if (elt instanceof IConflictItem) {
    			enable = OpenConflictInCompareAction.isOpenable((IConflictItem) elt);
    		}
    		if (elt instanceof FileChange) {
    			enable = true;
    		}
    		if (elt instanceof OslcLinkWrapper) {
    			enable = true;
    		}
    		if (elt instanceof ChangeSetLinkWrapper) {
    			enable = true;
    		}
    	}
    	if (ss.size() == 2) {
        	Object[] elements = ss.toArray();
        	if (elements[0] instanceof IRemoteChangeSummary && elements[1] instanceof IRemoteChangeSummary) {
        		IRemoteChangeSummary rcs1 = (IRemoteChangeSummary)elements[0];
        		IRemoteChangeSummary rcs2 = (IRemoteChangeSummary)elements[1];
            	// Two summaries of the same file item from the same activity source enable the
            	// action. Two summaries of a folder, or one file seen through two activity
            	// sources, do not. The activity sources are compared by reference.
            	enable = rcs1.getItem().sameItemId(rcs2.getItem()) && rcs1.getItem() instanceof IFileItemHandle
            			&& rcs1.getActivity().getActivitySource() == rcs2.getActivity().getActivitySource();
        	}
        }
    	action.setEnabled(enable);
    }
}

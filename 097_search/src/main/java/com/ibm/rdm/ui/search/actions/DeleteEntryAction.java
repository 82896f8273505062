/*
 * Deletes the selected repository entries after a confirmation prompt. Enablement first requires
 * the superclass check and then requires every selected object to adapt to an Entry. run builds a
 * confirmation message that names a single entry or counts several, collects the adapted entries,
 * and hands them to deleteResource. deleteResource deletes the entries inside a progress dialog
 * while resource-change events are queued, then releases the queued events together.
 */
package com.ibm.rdm.ui.search.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.document.DocumentDeleteUtil;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.search.RDMSearchUIPlugin;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.icons.Icons;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class DeleteEntryAction extends EntryModifyAction{
	public DeleteEntryAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part);
		setText(RDMUISearchMessages.Delete);
		setId(ActionFactory.DELETE.getId());		
		setSelectionProvider(provider);
		setImageDescriptor(Icons.DELETE);		
	}

	/**
	 * Returns true if the action should be enabled.
	 */
	protected boolean calculateEnabled() {
		
		if (!super.calculateEnabled())
			return false;
		
		List selection = getSelectedObjects();
		
		if (selection.isEmpty())
			return false;

		for (int i = 0; i < selection.size(); i++) {
			if (!(selection.get(i) instanceof IAdaptable)) {
				return false;
			}
			IAdaptable entry = (IAdaptable) selection.get(i);
			if( entry.getAdapter(Entry.class) == null ){
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Exactly one object gives a message with its short name. Any other count gives the count
	 * message; for example, three selected entries format the multi message with 3.
	 */
	private String getDeleteConfirmationMessage(List list){
		boolean single = list.size() == 1;
        
		if( single ){
			IAdaptable entry = (IAdaptable) list.get(0);
			Entry resource = entry.getAdapter(Entry.class);
			return MessageFormat.format(RDMUISearchMessages.DeleteSingle,
					resource.getShortName());
		}else{
			return MessageFormat.format(RDMUISearchMessages.DeleteMulti,
					list.size());
		}
	}
	
	/**
	 * Uses the shell of the active workbench window rather than the part's own shell.
	 */
	protected Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}
	
	/**
	 * Asks for confirmation, then deletes the selected entries.
	 */
	public void run() {
		List selection = getSelectedObjects();
		boolean confirm = MessageDialog.openQuestion(getShell(), 
				RDMUISearchMessages.DeleteConfirmTitle,
				getDeleteConfirmationMessage(selection));
		
		// Declining the prompt returns before any entries are collected or deleted.
		if( !confirm ){
			return;
		}
            
		// Objects that do not adapt to an Entry are dropped here, so the array passed on can be
		// shorter than the count shown in the confirmation.
		List<Entry> entries = new ArrayList<Entry>();
		for (int i = 0; i < selection.size(); i++) {
			IAdaptable entry = (IAdaptable) selection.get(i);
			Entry resource = entry.getAdapter(Entry.class);
			
			if( resource != null ){
				entries.add( resource );
			}
		}
		
		try {
			deleteResource( entries.toArray(new Entry[entries.size()]));
		} catch (Exception e) {
			// The exception is logged and not rethrown, so the user sees no error dialog from this
			// method.
			RDMPlatform.log("com.ibm.rdm.ui.search",e); //$NON-NLS-1$
		}
	}

	public void deleteResource(final Entry ... entries) throws Exception{
		// This single-element holder carries an exception out of the runnable, whose run method
		// may throw only InvocationTargetException and InterruptedException.
		final Exception[] e = new Exception[1];
		// The runnable runs forked and cannot be cancelled, because the second argument turns off
		// the cancel button.
		new ProgressMonitorDialog(RDMSearchUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell()).run( true, false, new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask(RDMUISearchMessages.DeleteEntryAction_Deleting, IProgressMonitor.UNKNOWN);
				try {
					// Events raised by each deletion are held back. The finally block sends them
					// together, even when a deletion fails.
					ResourceChangeNotifier.getInstance().queueEvents();
					for( Entry entry: entries ){
						DocumentDeleteUtil.deleteResource(entry.getProjectName(), entry.getUrl());
					}
				} catch( Exception ex ){
					// The first failure ends the loop, so later entries are not deleted. This
					// exception is rethrown once the dialog's run returns.
					e[0] = ex;
				} finally {
					ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
				}
			}
		});
		
		if( e[0] != null ){
			throw e[0];
		}
	}
	
	/**
	 * Returns the selected object only when exactly one is selected, and null for an empty or
	 * multiple selection.
	 */
	protected Object getFirstSelection(){ 
		List selectedObjects = getSelectedObjects();
		if( selectedObjects.size() == 1 ){
			return selectedObjects.get(0);
		}
		
		return null;
	}
	
	protected URL getSelectedURL(){
		Object selection = getFirstSelection();
		if( selection instanceof IAdaptable ){
			IAdaptable adaptable = (IAdaptable)selection;
			// Returns null when the single selected object has no URL adapter.
			return adaptable.getAdapter(URL.class);
		}
		return null;
	}	
}

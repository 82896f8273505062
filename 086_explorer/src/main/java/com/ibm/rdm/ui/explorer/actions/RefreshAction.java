/*
 * Refreshes the first selected explorer edit part and then tells registered listeners. The action
 * is enabled only for parts that adapt to a folder or project, or that are repository parts. run
 * re-evaluates enablement, marks any repository adapter available, picks a refresh variant by
 * edit-part class and finally notifies each listener with the refreshed part.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.editparts.FolderEditPart;
import com.ibm.rdm.ui.explorer.editparts.ProjectEditPart;
import com.ibm.rdm.ui.explorer.editparts.RepositoryEditPart;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.utils.RDMUIRepositoryUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class RefreshAction extends SelectionAction {
	public static interface IRefreshListener {
		void partRefreshed(EditPart editpart);
	}
	
	/**
	 * Starts as the shared immutable empty list; addRefreshListener swaps in a real list on the
	 * first add, detected by comparing references.
	 */
	private List<IRefreshListener> listeners = Collections.EMPTY_LIST;
	
	public RefreshAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part);
		setText(ExplorerMessages.Refresh_Action);
		setId(ActionFactory.REFRESH.getId());
		setImageDescriptor(Icons.REFRESH);
		setDisabledImageDescriptor(Icons.REFRESH_DISABLED);
		setSelectionProvider(provider);
	}

	protected boolean calculateEnabled() {			
		EditPart editPart = getEditPart();		
		
		if ( editPart == null )
			return false;
		
		if ( editPart.getAdapter(FolderTag.class) != null)
			return true;
		
		if ( editPart instanceof RepositoryEditPart )
			return true;
		
		if ( editPart.getAdapter(Project.class) != null)
			return true;
				
		return false;
	}
	
	/**
	 * Uses only the first selected object and assumes it is an EditPart, so the cast throws for
	 * anything else.
	 */
	protected EditPart getEditPart() {
		if ( getSelectedObjects().size() > 0 ) 
			return (EditPart)getSelectedObjects().get(0);
		
		return null;
	}
	
	@Override
	public void run() {		
		// Recomputes enabled state before acting; the rest of run dereferences the edit part
		// without a null check.
		update();

		EditPart editPart = getEditPart();
		
		Object adapter = editPart.getAdapter(Repository.class);
		
		if (adapter != null)
			((Repository)adapter).setAvailable(true, false);
				
		if((editPart instanceof FolderEditPart))
			((FolderEditPart)editPart).refresh(true);
		else if((editPart instanceof ProjectEditPart))
			((ProjectEditPart)editPart).refresh(true);
		else if (editPart instanceof RepositoryEditPart){
			// The repository model is reset before the part refreshes, so the refresh sees the
			// reset state.
			Object model = ((RepositoryEditPart)editPart).getModel();
			if (model instanceof Repository){
				Repository repository = (Repository)model;
				RDMUIRepositoryUtil.resetRepository(repository);
			}
			editPart.refresh();
		}else
			editPart.refresh();
		
		// Listeners are called after the refresh, in the order they were added.
		for (IRefreshListener listener : listeners) {
			listener.partRefreshed(editPart);
		}
	}
	
	public void addRefreshListener(IRefreshListener listener) {
		if (Collections.EMPTY_LIST == listeners) {
			listeners = new ArrayList<IRefreshListener>();
		}
		listeners.add(listener);
	}
}

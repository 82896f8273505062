/*
 * Removes the selected artifacts from the open collection. The action is enabled when any selected
 * object adapts to an Entry. On run, each such entry's URL becomes a RemoveArtifactCommand on the
 * collection taken from the part's root context. All of these commands are executed together as
 * one compound command on that context's command stack, so a single undo restores them all.
 */
package com.ibm.rdm.collection.ui.actions;

import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.commands.RemoveArtifactCommand;
import com.ibm.rdm.collection.ui.editor.CollectionRootContext;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.gef.contexts.RootContext;

import java.util.Iterator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class RemoveArtifactAction extends SelectionAction {

	/**
	 * Shares the workbench's standard delete action id, so it can serve as the part's Delete
	 * handler.
	 */
	public final static String ID = ActionFactory.DELETE.getId();

	/**
	 * Construct a RemoveArtifactAction.
	 * 
	 * @param part
	 *            associated workbench part
	 * @param provider
	 *            selection provider of the action
	 */
	public RemoveArtifactAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part);

		setSelectionProvider(provider);
		setId(ID);

		setText(CollectionUIMessages.RemoveArtifactAction_RemoveActionTitle);

		setImageDescriptor(Icons.REMOVE_ICON);
	}

	protected boolean calculateEnabled() {
		Iterator it = getSelectedObjects().iterator();
		while(it.hasNext()){
			Object next = it.next();
			// One adaptable entry is enough to enable the action; other selected objects are
			// skipped later, in run.
			if(getEntry(next) != null)
				return true;
		}
		return false;
	}

	/**
	 * Returns null for objects that are not IAdaptable or that have no Entry adapter.
	 */
	protected Entry getEntry(Object o) {
		Entry entry =null;
		if (o instanceof IAdaptable)
			entry = ((IAdaptable)o).getAdapter(Entry.class);
		return entry;

	}
	
	@Override
	public void run() {
		// The part must adapt RootContext to a CollectionRootContext; the cast fails otherwise.
		CollectionRootContext rootContext= (CollectionRootContext) getWorkbenchPart().getAdapter(RootContext.class);
		CompoundCommand cc = new CompoundCommand(CollectionUIMessages.RemoveArtifactAction_RemoveArtifactsCommandTitle);

		ArtifactCollection collection = rootContext.getCollection();
		Iterator it = getSelectedObjects().iterator();		
		while(it.hasNext()){
			Object next = it.next();
			Entry entry = getEntry(next);
			if(entry != null){
				RemoveArtifactCommand command = new  RemoveArtifactCommand(entry.getUrl().toString(), collection);
				cc.add(command);
			}
		}
		rootContext.getCommandStack().execute(cc);

	}
}

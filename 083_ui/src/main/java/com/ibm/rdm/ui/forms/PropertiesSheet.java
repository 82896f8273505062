/*
 * Listens to the editor's selection provider while active. Children fetch a lazily built
 * PropertiesCompoundCommand through getAdapter. The pending command runs on the CommandStack
 * adapter, and is then cleared and the nodes released, when a selection arrives while the sheet
 * stays visible, or on deactivation.
 */
package com.ibm.rdm.ui.forms;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.part.EditorPart;

/**
 * Page book that collects property changes in a compound command and
 * executes it on the command stack when the selection changes or the sheet
 * is deactivated.
 */
public class PropertiesSheet extends PageBook implements ISelectionChangedListener {

	PropertiesCompoundCommand compoundCommand;
	
	public void selectionChanged(SelectionChangedEvent event) {
		boolean shouldBeVisible = calculateVisibility();
		
		// When visibility is unchanged and visible, hiding deactivates the pages, the command is
		// flushed, and showing again reactivates them so each runs update() anew.
		if (visible != shouldBeVisible) {
			setVisible(shouldBeVisible);
		} else 
		if (shouldBeVisible) {
			// Flush pending changes while hidden, then show again
			setVisible(false);
			executeCommand();
			setVisible(true);
		}
		
		popToVisiblePage();
	}

	public PropertiesSheet(IAdaptable context) {
		super(context);
	}
	
	protected boolean calculateEditable() {
		return true;
	}
	
	protected void doActivate() {
		super.doActivate();
		getSelectionProvider().addSelectionChangedListener(this);
	}
	
	/**
	 * The flush happens before super.doDeactivate removes the pushed pages.
	 */
	protected void doDeactivate() {
		getSelectionProvider().removeSelectionChangedListener(this);
		executeCommand();
		super.doDeactivate();
	}
	
	private void executeCommand() {
		// Empty commands are skipped, and clearing the field makes the next getAdapter request
		// build a fresh one with a newly calculated editable flag.
		if (compoundCommand != null && compoundCommand.size() > 0){
			CommandStack cs = getAdapter(CommandStack.class);
			cs.execute(compoundCommand);
			compoundCommand = null;
			release();
		}
	}

	protected <T> T getAdapter(Class<T> adapterType) {
	
		if (adapterType == PropertiesCompoundCommand.class)
			return (T) getCompoundCommand();
		
		return super.getAdapter(adapterType);
	}
	
	private PropertiesCompoundCommand getCompoundCommand() {
		if (compoundCommand == null){
			boolean editable = calculateEditable(); 
			compoundCommand = createCompoundCommand(editable);
		}
		return compoundCommand;
	}
	
	private ISelectionProvider getSelectionProvider() {
		EditorPart ep = getAdapter(EditorPart.class);
		return ep.getSite().getSelectionProvider();
	}
	
	protected PropertiesCompoundCommand createCompoundCommand(boolean editable){
		return new PropertiesCompoundCommand(editable);
	}
}

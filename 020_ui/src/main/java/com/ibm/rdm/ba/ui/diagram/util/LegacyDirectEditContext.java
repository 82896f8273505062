package com.ibm.rdm.ba.ui.diagram.util;

import com.ibm.rdm.ba.ui.diagram.editors.EditorContext;
import com.ibm.rdm.ui.gef.requests.SelectionMaskRequest;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The editor context pushed while a diagram text is edited in place: its control is the cell
 * editor's, and while it is active the editor's edit actions leave the key bindings so that the
 * keys reach the text.
 */
public class LegacyDirectEditContext extends EditorContext {

	private static final String CONTEXT_DIRECT_EDIT = "sid.context.directEdit"; //$NON-NLS-1$

	private static final String[] TEXT_ACTION_IDS = { ActionFactory.CUT.getId(), ActionFactory.COPY.getId(),
			ActionFactory.PASTE.getId(), ActionFactory.DELETE.getId(), ActionFactory.SELECT_ALL.getId() };

	private CellEditor cellEditor;

	public LegacyDirectEditContext() {
		// The control is only known once setCellEditor is called. Until then getControl returns
		// null.
		super(null);
	}

	public void setCellEditor(CellEditor cellEditor) {
		this.cellEditor = cellEditor;
	}

	@Override
	public String getContextId() {
		return CONTEXT_DIRECT_EDIT;
	}

	@Override
	public Control getControl() {
		// This is null until a cell editor is set.
		return cellEditor == null ? null : cellEditor.getControl();
	}

	@Override
	public ISelectionProvider getSelectionProvider() {
		// Text edited in place offers no selection to the workbench.
		return null;
	}

	@Override
	public void updateSelectionFeedback(SelectionMaskRequest request) {
		// the cell editor shows no selection feedback of its own
	}

	@Override
	public void updateGlobalActions(IEditorSite editorSite) {
		// Without an action registry, no bindings are removed here or restored later.
		ActionRegistry registry = getActionRegistry(editorSite);
		if (registry == null) {
			return;
		}
		// Unregistering cut, copy, paste, delete and select all lets those keys reach the cell
		// editor's text instead of the diagram.
		for (String id : TEXT_ACTION_IDS) {
			IAction action = registry.getAction(id);
			if (action != null) {
				editorSite.getKeyBindingService().unregisterAction(action);
			}
		}
	}

	@Override
	public void restoreGlobalActions(IEditorSite editorSite) {
		ActionRegistry registry = getActionRegistry(editorSite);
		if (registry == null) {
			return;
		}
		// This re-registers the same five actions that updateGlobalActions removed, so both must
		// use the same registry.
		for (String id : TEXT_ACTION_IDS) {
			IAction action = registry.getAction(id);
			if (action != null) {
				editorSite.getKeyBindingService().registerAction(action);
			}
		}
	}
}

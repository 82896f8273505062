/*
 * Header context for an Element that builds its viewer from a supplied edit part factory and
 * refreshes the header contents on certain edit model events. init creates an edit domain for the
 * hosting editor, backed by the command stack found as an adapter, and publishes it before the
 * inherited initialization runs.
 */
package com.ibm.rdm.ba.ui.diagram.editors.contexts;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.header.HeaderContext;
import com.ibm.rdm.ui.gef.editmodel.EditModelEvent;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IEditorPart;

public class ElementHeaderContext extends HeaderContext<Element> {

	protected void handleEditModelChanged(EditModelEvent event) {
		// refresh the header contents on event types 16 and 2
		if (event.type == 16
				|| event.type == 2) {
			getGraphicalViewer().getContents().refresh();
		}
	}
	
	public static final String CONTEXT_ELEMENT_HEADER = "rdm.context.element.header"; //$NON-NLS-1$
	private EditPartFactory editPartFactory;

	public ElementHeaderContext(EditPartFactory editPartFactory ) {
		this.editPartFactory = editPartFactory;
	}
	
	public String getContextId() {
		return CONTEXT_ELEMENT_HEADER;
	}

	protected boolean doRegisterContextMenu() {
		// don't want the context menu action to be re-registered
		return false;
	}

	/**
	 * The factory is set before the inherited hookup runs, so the viewer already has it at that
	 * point.
	 */
	protected void hookViewer() {
		getGraphicalViewer().setEditPartFactory(editPartFactory);
		super.hookViewer();
	}

	public void init(Element input) {
		DefaultEditDomain editDomain = new DefaultEditDomain(findAdapter(IEditorPart.class));
		editDomain.setCommandStack(findAdapter(CommandStack.class));
		// Published before super.init so the edit domain is already available as an adapter during
		// the inherited initialization.
		putAdapter(EditDomain.class, editDomain);
		super.init(input);
	}
	
}

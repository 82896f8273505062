/*
 * Header area of a part editor, showing the part document's diagram through an
 * RPCPartHeaderEditPart. init installs a style service and an edit domain before the base
 * initialisation runs. hookControl then sets the edit part as the viewer contents, and edit model
 * events of type 2 refresh it.
 */
package com.ibm.sid.ui.sketch.ex.contexts;

import com.ibm.rdm.ui.gef.contexts.StyleService;
import com.ibm.rdm.ui.gef.editmodel.EditModelEvent;
import com.ibm.rdm.ui.gef.notification.ElementUpdateFactory;
import com.ibm.rdm.ui.gef.notification.ViewerUpdateStrategy;
import com.ibm.rdm.ui.header.HeaderContext;
import com.ibm.sid.model.parts.PartDocument;
import com.ibm.sid.ui.sketch.ex.parts.RPCPartHeaderEditPart;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;

public class RPCPartHeaderContext extends HeaderContext<PartDocument> {
	private RPCPartHeaderEditPart editpart;

	protected void configureUpdateStrategy(ViewerUpdateStrategy strategy) {
		strategy.addFactory(new ElementUpdateFactory());
	}

	protected void handleEditModelChanged(EditModelEvent event) {
		// editpart is assigned only in hookControl, so this refresh relies on the control having
		// been hooked first.
		if (event.type == 2)
			editpart.refresh();
	}

	protected void hookControl(Control control) {
		editpart = new RPCPartHeaderEditPart(getInput().getDiagram());
		getGraphicalViewer().setContents(editpart);
	}

	@Override
	public void init(PartDocument input) {
		installService(StyleService.class, new StyleService());

		DefaultEditDomain editDomain = new DefaultEditDomain(findAdapter(IEditorPart.class));
		CommandStack commandStack = findAdapter(CommandStack.class);
		// Header commands go onto the command stack already available through the adapters rather
		// than onto a new one.
		editDomain.setCommandStack(commandStack);
		putAdapter(EditDomain.class, editDomain);

		super.init(input);
	}
}

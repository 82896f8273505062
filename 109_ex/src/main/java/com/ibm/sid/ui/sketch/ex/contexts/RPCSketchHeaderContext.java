/*
 * Header strip above the sketch: shows an RPCSketchHeaderEditPart for the document's diagram,
 * refreshes it on edit-model events, and also refreshes the diagram when its master changes. init
 * must be called with the document before the control is hooked.
 */
package com.ibm.sid.ui.sketch.ex.contexts;

import com.ibm.rdm.ui.gef.contexts.StyleService;
import com.ibm.rdm.ui.gef.editmodel.EditModelEvent;
import com.ibm.rdm.ui.gef.notification.ElementUpdateFactory;
import com.ibm.rdm.ui.gef.notification.UpdateMap;
import com.ibm.rdm.ui.gef.notification.ViewerUpdateStrategy;
import com.ibm.rdm.ui.header.HeaderContext;
import com.ibm.sid.model.sketch.SketchDiagram;
import com.ibm.sid.model.sketch.SketchDocument;
import com.ibm.sid.model.widgets.UIDiagram;
import com.ibm.sid.model.widgets.WidgetsPackage;
import com.ibm.sid.ui.sketch.ex.parts.RPCSketchHeaderEditPart;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;

public class RPCSketchHeaderContext extends HeaderContext<SketchDocument> {

	/**
	 * Null until hookControl runs, so handleEditModelChanged depends on the control existing.
	 */
	private RPCSketchHeaderEditPart editpart;

	@Override
	protected void handleEditModelChanged(EditModelEvent event) {
		if (event.type == 2)
			editpart.refresh();
	}
	
	@Override
	protected void configureUpdateStrategy(ViewerUpdateStrategy strategy) {
		strategy.addFactory(new ElementUpdateFactory() {
			public void handle(Notification notification, UpdateMap updates) {
				Object feature = notification.getFeature();
				// A change of a diagram's master queues an update for that diagram; every other
				// feature goes to the default handling.
				if (feature == WidgetsPackage.Literals.UI_DIAGRAM__MASTER){
					UIDiagram diagram = (UIDiagram)notification.getNotifier();
					putUpdate(updates, diagram);
				} else {
					super.handle(notification, updates);
				}
			}
		});
	}

	@Override
	protected void hookControl(Control control) {
		SketchDiagram diagram = getInput().getDiagram();
		editpart = new RPCSketchHeaderEditPart(diagram);
		getGraphicalViewer().setContents(editpart);
	}
	
	public void init(SketchDocument input)
	{
		installService(StyleService.class, new StyleService());
		// The edit domain uses the CommandStack found through the adapter lookup, so header
		// commands land on that shared stack.
		DefaultEditDomain domain = new DefaultEditDomain(findAdapter(IEditorPart.class));
		domain.setCommandStack(findAdapter(CommandStack.class));
		putAdapter(EditDomain.class, domain);
		super.init(input);
	}
}

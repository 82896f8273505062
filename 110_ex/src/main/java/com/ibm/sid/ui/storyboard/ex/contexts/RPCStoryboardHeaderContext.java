/*
 * Shows a header strip above the storyboard, holding either a home-page header part or a frame
 * header part. hookControl creates both parts from the storyboard and its current frame and shows
 * the home page first. setHomePageLink switches between the two, and synchronizeSelection points
 * the frame part at another frame. The update factory refreshes the frame part when the
 * storyboard's frames change and the diagram when its master changes. init adds a style service
 * and, if the parent has no edit domain, one that uses the editor's command stack.
 */
package com.ibm.sid.ui.storyboard.ex.contexts;

import com.ibm.rdm.ui.gef.contexts.StyleService;
import com.ibm.rdm.ui.gef.editmodel.EditModelEvent;
import com.ibm.rdm.ui.gef.notification.ElementUpdateFactory;
import com.ibm.rdm.ui.gef.notification.UpdateMap;
import com.ibm.rdm.ui.gef.notification.ViewerUpdateStrategy;
import com.ibm.rdm.ui.header.HeaderContext;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.sid.model.storyboard.Frame;
import com.ibm.sid.model.storyboard.Storyboard;
import com.ibm.sid.model.storyboard.StoryboardPackage;
import com.ibm.sid.model.widgets.UIDiagram;
import com.ibm.sid.model.widgets.WidgetsPackage;
import com.ibm.sid.ui.storyboard.ex.parts.RPCFrameHeaderEditPart;
import com.ibm.sid.ui.storyboard.ex.parts.RPCHomePageHeaderEditPart;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;

public class RPCStoryboardHeaderContext extends HeaderContext {

	private RPCFrameHeaderEditPart frameEditPart;
	private RPCHomePageHeaderEditPart homepageEditPart;
	private IHeaderCustomization headerCustomization;

	public RPCStoryboardHeaderContext(IHeaderCustomization headerCustomization){
		this.headerCustomization = headerCustomization;
	}
	
	/**
	 * Does not call super, so this factory is the only one added.
	 */
	protected void configureUpdateStrategy(ViewerUpdateStrategy strategy) {
		strategy.addFactory(new ElementUpdateFactory(){
			@Override
			public void handle(Notification notification, UpdateMap updateMap) {
				Object feature = notification.getFeature();
				// A change to the frames list queues the frame part's model only while that part
				// is active, and a change to a diagram's master queues that diagram. All other
				// notifications take the default handling.
				if(feature == StoryboardPackage.Literals.STORYBOARD__FRAMES){
					if(frameEditPart.isActive())
						putUpdate(updateMap, frameEditPart.getModel());
				} else if(feature == WidgetsPackage.Literals.UI_DIAGRAM__MASTER){
					UIDiagram diagram = (UIDiagram)notification.getNotifier();
					putUpdate(updateMap, diagram);
				} else {
					super.handle(notification, updateMap);
				}
			}
		});
		
		
	}

	protected void handleEditModelChanged(EditModelEvent event) {
		// Only events of type 2 refresh the frame part, and only while it is active; other events
		// are ignored.
		if(event.type == 2 && frameEditPart.isActive()){
			frameEditPart.refresh();
		}
	}

	protected void hookControl(Control control) {
		// Both header parts are created here, so setHomePageLink, synchronizeSelection and the
		// update factory all need this to have run.
		RPCRootStoryboardContext root = (RPCRootStoryboardContext) getParent();
		Frame input = root.getCurrentFrame((Storyboard)getInput());
		frameEditPart = new RPCFrameHeaderEditPart<Frame>(input, headerCustomization);
		
		homepageEditPart = new RPCHomePageHeaderEditPart<Storyboard>((Storyboard)getInput(), headerCustomization);
		getGraphicalViewer().setContents(homepageEditPart);

	}
	
	public void init(Object input) {
		super.init(input);
		
		installService(StyleService.class, new StyleService());
		// The check is made on the parent; when it has no edit domain, this context registers one
		// for the editor that shares the editor's command stack.
		if(getParent().findAdapter(EditDomain.class) == null){
			DefaultEditDomain dom = new DefaultEditDomain((IEditorPart) findAdapter(IEditorPart.class));
			dom.setCommandStack((CommandStack) findAdapter(CommandStack.class));
			putAdapter(EditDomain.class, dom);
		}
	}

	
	public void setHomePageLink(boolean singular, Frame frame) {
		// true shows the home-page part; false shows the frame part and then points it at the
		// given frame.
		if(singular){
			getGraphicalViewer().setContents(homepageEditPart);
		}
		else {
			getGraphicalViewer().setContents(frameEditPart);
			frameEditPart.setModel(frame);
		}
	}

	public void synchronizeSelection(Frame newFrame) {
		frameEditPart.setModel(newFrame);
	}

}

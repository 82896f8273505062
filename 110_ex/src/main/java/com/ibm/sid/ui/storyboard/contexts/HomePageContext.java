/*
 * Shows a storyboard as a wrapping grid of frame tiles. A custom factory maps the storyboard to a
 * flow container and each frame to a fixed-size labeled tile. The container listens to the
 * storyboard. On any real change it rebuilds its tiles and refreshes every one, so the numbers
 * stay right. A double click on a tile goes through openFrame to the root storyboard context,
 * which makes that frame current and hides the home page.
 */
package com.ibm.sid.ui.storyboard.contexts;

import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.sid.model.storyboard.Frame;
import com.ibm.sid.model.storyboard.Storyboard;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * The context of a storyboard's home page: a tile for each frame, numbered in order; a double
 * click on a tile shows that frame.
 */
public class HomePageContext extends GraphicalViewerContext<Storyboard> {

	public static final String CONTEXT_ID = "rdm.context.storyboard.home"; //$NON-NLS-1$

	public String getContextId() {
		return CONTEXT_ID;
	}

	protected EditPartFactory getEditPartFactory() {
		return new EditPartFactory() {
			// Any model that is not a Storyboard is cast to Frame, so this factory only serves the
			// storyboard and its frames.
			public EditPart createEditPart(EditPart context, Object model) {
				if (model instanceof Storyboard)
					return new HomePageEditPart((Storyboard) model);
				return new FrameTileEditPart((Frame) model);
			}
		};
	}

	/**
	 * Shows the given frame in the storyboard editor.
	 */
	protected void openFrame(Frame frame) {
		// Found by adapter, which RootStoryboardContext registers in its init. Without one, the
		// double click does nothing.
		RootStoryboardContext root = findAdapter(RootStoryboardContext.class);
		if (root != null) {
			root.setCurrentFrame(frame);
			root.showHomePage(false);
		}
	}

	class HomePageEditPart extends AbstractGraphicalEditPart {
		private final Adapter listener = new AdapterImpl() {
			public void notifyChanged(Notification notification) {
				if (!notification.isTouch() && isActive()) {
					refreshChildren();
					// Every tile is refreshed, not only new ones, because a tile's number is its
					// index and shifts when frames are added, removed or moved.
					for (Object child : getChildren())
						((EditPart) child).refresh();
				}
			}
		};

		HomePageEditPart(Storyboard storyboard) {
			setModel(storyboard);
		}

		protected IFigure createFigure() {
			Figure figure = new Figure();
			// A horizontal flow: tiles wrap into rows, 12 pixels apart in both directions.
			FlowLayout layout = new FlowLayout(true);
			layout.setMajorSpacing(12);
			layout.setMinorSpacing(12);
			figure.setLayoutManager(layout);
			figure.setBorder(new MarginBorder(12));
			figure.setOpaque(true);
			figure.setBackgroundColor(ColorConstants.white);
			return figure;
		}

		protected void createEditPolicies() {
		}

		protected List getModelChildren() {
			return ((Storyboard) getModel()).getFrames();
		}

		public void activate() {
			super.activate();
			((Storyboard) getModel()).eAdapters().add(listener);
		}

		public void deactivate() {
			((Storyboard) getModel()).eAdapters().remove(listener);
			super.deactivate();
		}
	}

	class FrameTileEditPart extends AbstractGraphicalEditPart {
		FrameTileEditPart(Frame frame) {
			setModel(frame);
		}

		protected IFigure createFigure() {
			Label label = new Label();
			label.setBorder(new LineBorder(ColorConstants.gray, 1));
			// Each tile is a fixed 120x90, whatever the length of the frame's name.
			label.setPreferredSize(120, 90);
			label.addMouseListener(new MouseListener.Stub() {
				public void mouseDoubleClicked(MouseEvent me) {
					// Makes this tile's frame current and shows it in the frame viewer.
					openFrame((Frame) getModel());
				}
			});
			return label;
		}

		protected void createEditPolicies() {
		}

		protected void refreshVisuals() {
			Frame frame = (Frame) getModel();
			// The tile's text is its 1-based position followed by the name. Example: the third
			// frame named Login reads 3. Login. A null name leaves only the number, the dot and a
			// space.
			String name = frame.getName() == null ? "" : frame.getName(); //$NON-NLS-1$
			((Label) getFigure()).setText((frame.getStoryboard().getFrames().indexOf(frame) + 1) + ". " + name); //$NON-NLS-1$
		}
	}
}

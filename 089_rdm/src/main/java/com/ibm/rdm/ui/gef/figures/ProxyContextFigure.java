/*
 * Embeds a child GraphicalViewerContext inside a figure. The constructor creates the child through
 * createContext, adds it to the parent, initializes it with the input and builds its part control
 * on the parent viewer's control. The figure then keeps the child's control laid over its own
 * absolute bounds, both on setBounds and whenever an ancestor moves. It takes its preferred size
 * from the size the control computes. dispose reverses the constructor's steps.
 */
package com.ibm.rdm.ui.gef.figures;

import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;

import java.util.Map;

import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.UpdateListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.widgets.Composite;

public abstract class ProxyContextFigure<TInput> extends Figure {
	protected GraphicalViewerContext context;
	protected GraphicalViewerContext parentContext;

	public ProxyContextFigure(TInput input, GraphicalViewerContext parentContext) {
		assert parentContext != null;
		this.parentContext = parentContext;
		this.context = createContext(parentContext);
		parentContext.add(context);
		context.init(input);
		GraphicalViewer viewer = parentContext.getGraphicalViewer();
		context.createPartControl((Composite) viewer.getControl());
		addAncestorListener(new AncestorListener.Stub() {
			public void ancestorMoved(IFigure ancestor) {
				relocateCanvas();				

			}

		});
		UpdateListener listener = new UpdateListener() {
			public void notifyPainting(Rectangle damage, Map dirtyRegions) {
			}

			// When the child canvas validates, this figure revalidates and the parent's update
			// manager runs at once, so a size change inside the child reaches the parent layout in
			// the same pass.
			public void notifyValidating() {
				revalidate();
				getUpdateManager().performUpdate();
			}
		};
		// The child viewer's control is fetched only after createPartControl has been given the
		// parent composite.
		FigureCanvas canvas = (FigureCanvas) context.getGraphicalViewer().getControl();
		canvas.getLightweightSystem().getUpdateManager().addUpdateListener(listener);
	}
	
	protected abstract GraphicalViewerContext<TInput> createContext(GraphicalViewerContext parentContext);

	public void dispose() {
		context.dispose();
		parentContext.remove(context);
		context.getGraphicalViewer().getControl().dispose();
	}

	public GraphicalViewerContext<TInput> getContext() {
		return context;
	}

	public Dimension getPreferredSize(int wHint, int hHint) {
		return new Dimension(context.getGraphicalViewer().getControl().computeSize(wHint, hHint));
	}

	private void relocateCanvas() {
		Rectangle r = getBounds().getCopy();
		// The rectangle is made absolute because the child control is an SWT widget placed inside
		// the parent viewer's control, not a figure in its tree.
		translateToAbsolute(r);
		context.getGraphicalViewer().getControl().setBounds(r.x, r.y, r.width, r.height);
	}

	public void setBounds(Rectangle rect) {
		super.setBounds(rect);
		relocateCanvas();
	}

}

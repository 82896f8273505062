/*
 * Turns any figure into a clickable control for an IAction inside a GEF viewer: it sets a hand
 * cursor, copies the action text into a TextFigure, adds a tooltip, and runs the action on a
 * left-button release inside the figure. Subclasses supply rollover feedback through the two empty
 * hooks, and the effect is shown on mouse entry only while the edit domain's active tool is a
 * SelectionTool.
 */
package com.ibm.rdm.ui.gef.figures;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.tools.SelectionTool;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ResourceManager;

public class ActionFigureConfigurator<T extends IFigure> {

	protected T fig;
	protected EditPartViewer viewer;
	protected IAction action;
	
	public ActionFigureConfigurator(T figure, IAction anAction, EditPartViewer graphicalViewer) {
		super();
		
		this.fig = figure;
		this.action = anAction;
		this.viewer = graphicalViewer;
		final EditDomain domain = viewer.getEditDomain();
		
		fig.addMouseListener(new MouseListener.Stub() {
			public void mousePressed(MouseEvent me) {
				if (me.button != 1) return;
				// Consuming the press keeps the selection tool from starting a select or drag on
				// this figure; other tools still receive it.
				if (!(domain.getActiveTool() instanceof SelectionTool)) return;

				// don't let selection tool handle pressed events		
				me.consume();
			}
			
			@Override
			public void mouseReleased(MouseEvent me) {
				if (me.button != 1) return;
				// A release outside the figure's bounds is ignored, so dragging away cancels the
				// click; a disabled action still consumes the event without running.
				if (!fig.getBounds().contains(me.getLocation())) return;

				if (action.isEnabled()) {
					action.run();
				}
				me.consume();
			}
		});
		
		fig.addMouseMotionListener(new MouseMotionListener.Stub() {
			// Tracks whether the effect is shown so enter and exit pair up and the hide hook runs
			// only after a show.
			private boolean showingRollover;
			public void mouseEntered(MouseEvent me) {
				if (showingRollover) return;
				if (! (domain.getActiveTool() instanceof SelectionTool)) return;
				
				showRolloverEffect();		
				showingRollover = true;
			}
			
			public void mouseExited(MouseEvent me) {
				if (!showingRollover) return;
				showingRollover = false;
				hideRolloverEffect();
			}
			
		});
		
		ResourceManager mgr = viewer.getResourceManager();
		configureActionFigure(mgr);
		createTooltip(mgr);
	}
	
	protected void configureActionFigure(ResourceManager mgr) {
		
		fig.setCursor(Cursors.HAND);
		if (fig instanceof TextFigure) {
			((TextFigure)fig).setText(action.getText());
		}
	}

	protected void createTooltip(ResourceManager mgr) {
		String toolTipText = action.getToolTipText();
		if (toolTipText == null || toolTipText.length() <= 0) {
			return;
		}
		ExFlowPage page = new ExFlowPage();
		page.setText(toolTipText);
		page.setBorder(new MarginBorder(2));
		fig.setToolTip(page);
	}
	
	protected void hideRolloverEffect() {}

	protected void showRolloverEffect() {}
	
}

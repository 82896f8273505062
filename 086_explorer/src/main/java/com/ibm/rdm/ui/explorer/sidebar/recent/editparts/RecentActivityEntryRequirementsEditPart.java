/*
 * Variant of the entry edit part that draws the artifact as a horizontal row holding a coloured,
 * padded name label, with no MIME icon. Unlike its parent, it reads entry unguarded and so needs a
 * non-null entry. It listens to mouse motion on its own figure and repaints on enter and exit.
 * fetchDefferedProperties lets the creating group build the figure right away.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent.editparts;

import com.ibm.rdm.repository.client.impl.RecentArtifactInfo;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.ui.figures.GroupEntryFigure;
import com.ibm.rdm.ui.search.figures.ResourceNameFigure;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.RGB;

public class RecentActivityEntryRequirementsEditPart extends RecentActivityEntryEditPart implements MouseMotionListener {
	/**
	 * Set true on mouse enter and false on exit, each time followed by a repaint.
	 */
	protected boolean isMouseOver;

	public RecentActivityEntryRequirementsEditPart(RecentArtifactInfo entry,
			ResourceManager resourceManager) {
		super(entry, resourceManager);
	}

	protected IFigure createFigure() {
		// GroupEntryFigure takes a query Entry, so a throwaway one carrying only the artifact name
		// is built.
		Entry dummyEntry = new Entry();
		dummyEntry.setProperty(ResourceProperties.NAME, entry.getName());
		Figure figure= new GroupEntryFigure(dummyEntry, resourceManager) {
		};

		// Passing true makes the layout horizontal; children line up in a row and are centred
		// across it.
		ToolbarLayout manager = new ToolbarLayout(true);
		manager.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);

		figure.setLayoutManager(manager);
		
		ResourceNameFigure label = new ResourceNameFigure(entry.getName(),
				entry.getUrl().toString(),
				entry,
				null,
				false);
		
		// The resource manager creates the colour for the label.
		label.setForegroundColor(resourceManager.createColor(new RGB(49, 106, 197)));
		label.setBorder(new MarginBorder(2,4,2,0));
		figure.add(label);
		figure.addMouseMotionListener(this);

		return figure;
	}
	
	/**
	 * getFigure calls createFigure on its first call, so this builds the figure immediately.
	 */
	protected void fetchDefferedProperties() {
		// forces the figure to be created
		getFigure();
	}

	public void mouseDragged(MouseEvent me) {
		
	}

	public void mouseEntered(MouseEvent me) {
		isMouseOver = true;
		getFigure().repaint();
	}

	public void mouseExited(MouseEvent me) {
		isMouseOver = false;
		getFigure().repaint();
	}

	public void mouseHover(MouseEvent me) {
	}

	public void mouseMoved(MouseEvent me) {
	}

}

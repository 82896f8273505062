/*
 * Defines what a history view needs from its source of revisions, for any revision object type.
 * That covers the list of revisions and whether it is loaded, each revision's date, tooltip figure
 * and matching test, and click handling. It also covers per-entry background and decoration
 * painting with a VersionImageHelper. Stub implements every method with an empty or fixed answer.
 */
package com.ibm.rdm.ui.history;

import com.ibm.rdm.ui.RDMUIMessages;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Control;

public interface HistoryInput<RevisionObjectType> {
	
	public List<RevisionObjectType> getRevisionObjects();
	public void clearRevisions();
	public boolean areRevisionsLoaded();
	
	public Date getLastModifiedDate(RevisionObjectType entry);
	
	public IFigure createTooltipFigure(RevisionObjectType element, ResourceManager resourceManager);
	
	public boolean matches(RevisionObjectType referenceObj);
	
	public void doRightClick(MouseEvent me, RevisionObjectType referenceObj, boolean hovered, Control control, IFigure figure);

	public void doLeftClick(MouseEvent me, RevisionObjectType referenceObj, boolean hovered, Control control, IFigure figure);
	
	boolean shouldDrawBackgroundForFigure(RevisionObjectType entry);

	void decorateEntryFigure(RevisionObjectType userData,
			Graphics g, VersionImageHelper helper, Rectangle containerBounds);
	
	public String getLoadingText();
	
	/**
	 * Can be subclassed to override only the methods a caller needs; as it stands, it reports an
	 * empty list that is never marked loaded and matches nothing.
	 */
	public static class Stub<RevisionObjectType> implements HistoryInput<RevisionObjectType> {

		public List<RevisionObjectType> getRevisionObjects() {
			// Unchecked cast of the shared immutable empty list; adding to the result throws
			// UnsupportedOperationException.
			return (List<RevisionObjectType>) Collections.EMPTY_LIST;
		}

		public void clearRevisions() {
		}
		
		public boolean areRevisionsLoaded() {
			return false;
		}
		
		public Date getLastModifiedDate(RevisionObjectType entry) {
			// Returns the current time, a new value on each call, whatever the entry.
			return new Date();
		}

		public IFigure createTooltipFigure(RevisionObjectType element, ResourceManager resourceManager) {
			return null;
		}

		public boolean matches(RevisionObjectType referenceObj) {
			return false;
		}

		public void doRightClick(MouseEvent me, RevisionObjectType referenceObj,
				boolean hovered, Control control, IFigure figure) {
		}

		public void doLeftClick(MouseEvent me, RevisionObjectType referenceObj,
				boolean hovered, Control control, IFigure figure) {
		}

		public boolean shouldDrawBackgroundForFigure(
				RevisionObjectType entry) {
			return true;
		}

		public void decorateEntryFigure(RevisionObjectType userData,
				Graphics g, VersionImageHelper helper, Rectangle containerBounds) {
		}
		public String getLoadingText() {
			return RDMUIMessages.Loading;
		}

		
	}

}

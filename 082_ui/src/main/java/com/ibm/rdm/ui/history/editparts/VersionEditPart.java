/*
 * GEF edit part whose figure is a VersionFigure built over the HistoryInput given at construction,
 * using the "images/" path. It installs no edit policies and forwards selection reset and content
 * reload to that figure.
 */
package com.ibm.rdm.ui.history.editparts;

import com.ibm.rdm.ui.history.HistoryInput;
import com.ibm.rdm.ui.history.figures.VersionFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class VersionEditPart extends AbstractGraphicalEditPart {

	private HistoryInput historyInput;
	private VersionFigure versionFigure;

	public VersionEditPart(HistoryInput historyInput) {
		super();
		this.historyInput = historyInput;
	}

	protected IFigure createFigure() {
		versionFigure = new VersionFigure(this, historyInput, "images/");
		return versionFigure;
	}

	protected void createEditPolicies() {
		// No edit policies needed
	}

	/**
	 * Only valid after createFigure has run, because versionFigure is assigned there.
	 */
	public void resetSelection() {
		versionFigure.resetSelection();
	}

	public void reloadContents() {
		versionFigure.reloadContents();
	}
}

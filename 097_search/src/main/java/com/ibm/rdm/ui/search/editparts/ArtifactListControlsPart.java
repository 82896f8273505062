/*
 * Builds the tool bar figure of an artifact list from settings fixed at construction: the sort,
 * group and display modes, a resource manager, and two flags for optional buttons. The figure is
 * made once by createFigure, which calls an overridable factory method and then registers the
 * listener on the figure, so the tool bar's button events reach it. The part has no edit policies
 * and cannot be selected, so it serves only to host that figure.
 */
package com.ibm.rdm.ui.search.editparts;

import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactListControlsFigure;
import com.ibm.rdm.ui.search.figures.IArtifactListControlFigureListener;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;

/**
 * The tool bar above an artifact list (sort, group, display mode, column customization and
 * reporting buttons). Its model is what the list shows (a project, a baseline, or nothing); the
 * listener gets the events of the tool bar's buttons.
 */
public class ArtifactListControlsPart extends AbstractGraphicalEditPart {

	private IArtifactListControlFigureListener listener;
	private ArtifactControlListEvent.SortBy sortBy;
	private ArtifactControlListEvent.GroupBy groupBy;
	private ArtifactControlListEvent.DisplayMode displayMode;
	private ResourceManager resourceManager;
	private boolean showCustomizeOptions;
	private boolean showReportingControl;

	public ArtifactListControlsPart(Object model, GraphicalEditPart parent, IArtifactListControlFigureListener listener,
			ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groupBy,
			ArtifactControlListEvent.DisplayMode displayMode, ResourceManager resourceManager,
			boolean showCustomizeOptions) {
		// The short form leaves the reporting button out.
		this(model, parent, listener, sortBy, groupBy, displayMode, resourceManager, showCustomizeOptions, false);
	}

	public ArtifactListControlsPart(Object model, GraphicalEditPart parent, IArtifactListControlFigureListener listener,
			ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groupBy,
			ArtifactControlListEvent.DisplayMode displayMode, ResourceManager resourceManager,
			boolean showCustomizeOptions, boolean showReportingControl) {
		// The settings are only stored here; they are read when createFigure builds the figure.
		setModel(model);
		setParent(parent);
		this.listener = listener;
		this.sortBy = sortBy;
		this.groupBy = groupBy;
		this.displayMode = displayMode;
		this.resourceManager = resourceManager;
		this.showCustomizeOptions = showCustomizeOptions;
		this.showReportingControl = showReportingControl;
	}

	@Override
	protected IFigure createFigure() {
		ArtifactListControlsFigure figure = createArtifactListControlsFigure(sortBy, groupBy, displayMode,
				resourceManager, this);
		// A null listener is allowed, and the tool bar's button events then go to no listener.
		if (listener != null) {
			figure.addArtifactListControlFigureListener(listener);
		}
		return figure;
	}

	/**
	 * Subclasses may return another figure. The flags are read through showCustomizeOptions() and
	 * showReportingControl(), so overriding either of those also changes which buttons appear.
	 */
	protected ArtifactListControlsFigure createArtifactListControlsFigure(ArtifactControlListEvent.SortBy sortBy,
			ArtifactControlListEvent.GroupBy groupBy, ArtifactControlListEvent.DisplayMode displayMode,
			ResourceManager resourceManager, ArtifactListControlsPart artifactListControlsPart) {
		return new ArtifactListControlsFigure(sortBy, groupBy, displayMode, resourceManager, artifactListControlsPart,
				showCustomizeOptions(), showReportingControl());
	}

	/**
	 * Whether the tool bar has the button that customizes the list's columns.
	 */
	public boolean showCustomizeOptions() {
		return showCustomizeOptions;
	}

	/**
	 * Whether the tool bar has the reporting button.
	 */
	public boolean showReportingControl() {
		return showReportingControl;
	}

	@Override
	protected void createEditPolicies() {
	}

	/**
	 * Clicks on the tool bar do not make it part of the viewer's selection.
	 */
	@Override
	public boolean isSelectable() {
		return false;
	}
}

/*
 * Holds the action ids for the use case palette on top of the inherited diagram action ids. These
 * strings must match the id values in the descriptor maps passed to
 * PaletteToolsActionFactory.contributeActions. For the element, note and text tools they must also
 * match the keys of its widgetMap and notationMap.
 */
package com.ibm.rdm.ba.usecase.ui.actions;

import com.ibm.sid.ui.actions.DiagramActionIds;

public interface UseCaseActionIds extends DiagramActionIds {
	// Palette Actions
	static final String SELECTION_TOOL = "com.ibm.rdm.ba.usecase.ui.actions.AddSelectionToToolBar";
	/**
	 * Interface constants are implicitly public, static and final. The selection, marquee, zoom
	 * and grid ids have no map entry because their tools are built without a creation factory.
	 */
	static final String MARQUEE_TOOL = "com.ibm.rdm.ba.usecase.ui.actions.AddMarqueeToToolBar";
	static final String CONNECTOR_TOOL = "com.ibm.rdm.ba.usecase.ui.actions.AddConnectorToToolBar";
	static final String ZOOM_TOOL = "com.ibm.rdm.ba.usecase.ui.actions.AddZoomToToolBar";
	static final String ZOOM_OUT_TOOL = "com.ibm.rdm.ba.usecase.ui.actions.AddZoomOutToToolBar";
	static final String GRID_TOOL = "com.ibm.rdm.ba.usecase.ui.actions.AddGridToToolBar";
	static final String NOTE_TOOL = "com.ibm.rdm.ba.usecase.ui.actions.AddNoteToToolBar";
	static final String TEXT_TOOL = "com.ibm.rdm.ba.usecase.ui.actions.AddTextToToolBar";
	// Usecases Diagram Elements
	static final String SYSTEM_BOUNDARY_TOOL = "com.ibm.rdm.ba.usecase.ui.actions.AddSystemBoundaryToToolBar";
	static final String ACTOR_TOOL = "com.ibm.rdm.ba.usecase.ui.actions.AddActorToToolBar";	
	static final String USE_CASE_TOOL = "com.ibm.rdm.ba.usecase.ui.actions.AddUseCaseToToolBar";	
}

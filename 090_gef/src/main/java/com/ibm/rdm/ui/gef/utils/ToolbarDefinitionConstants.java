/*
 * Gathers string constants for toolbar definitions: attribute keys, fully qualified class names of
 * creation factories and tools, and editor identifiers. The class is final with a private
 * constructor, so it serves only as a holder of static values.
 */
package com.ibm.rdm.ui.gef.utils;

public final class ToolbarDefinitionConstants {
	public static final String ACTIONS_KEY = "actions";
	
	/**
	 * Attribute keys, each value being the lowercase form of the suffix in its constant's name.
	 */
	public static final String EXT_TYPE    = "type";
	public static final String EXT_EDITOR  = "editor";
	public static final String EXT_ID      = "id";
	public static final String EXT_FACTORY = "factory";
	public static final String EXT_TOOL    = "tool";
	public static final String EXT_LABEL   = "label";
	public static final String EXT_TOOLTIP = "tooltip";
	
	/**
	 * Factory and tool classes are named by strings, so this holder has no compile-time dependency
	 * on the classes it names.
	 */
	public static final String EMF_CREATION_FACTORY         = "com.ibm.rdm.ui.gef.palette.EMFCreationFactory";
	public static final String TREE_CREATION_FACTORY        = "com.ibm.sid.ui.sketch.PaletteBuilder.TreeCreationFactory";
	public static final String NOTATION_DND_CREATION_FACTORY = "com.ibm.rdm.ba.ui.diagram.util.NotationDnDCreationFactory";
	public static final String EX_SELECTION_TOOL = "com.ibm.sid.ui.tools.ExSelectionTool";
	public static final String CUSTOM_MARQUEE_TRACKER = "com.ibm.sid.ui.sketch.tools.CustomMarqueeTracker";
	/**
	 * Sketch Editor Specific
	 */
	public static final String SKETCHING_CREATION_TOOL = "com.ibm.sid.ui.tools.SketchingCreationTool";
	/**
	 * Like the values above, these hold qualified class names as plain text, so a value must be
	 * changed by hand whenever the named class is renamed or moved.
	 */
	public static final String PROMPTED_CREATION_TOOL = "com.ibm.sid.ui.tools.PromptedCreationTool";
	public static final String MARQUEE_TOOL = "com.ibm.rdm.ba.infra.ui.tools.RubberbandSelectionTool";
	public static final String CONNECTOR_TOOL = "com.ibm.rdm.ba.ui.diagram.util.NotationConnectionCreationTool";
	public static final String ZOOM_TOOL = "com.ibm.rdm.ba.infra.ui.tools.ZoomTool";
	public static final String ZOOM_OUT_TOOL = "com.ibm.rdm.ba.ui.diagram.util.BackwardsZoomTool";
	public static final String GRID_TOOL = "com.ibm.rdm.ba.ui.tools.GridTool";
	public static final String NOTE_TOOL = "com.ibm.rdm.ba.ui.diagram.util.NoteCreationNool";
	public static final String TEXT_TOOL = "com.ibm.rdm.ba.ui.diagram.util.TextCreationNool";
	/**
	 * Notation Specific
	 */
	public static final String NOTATION_CREATION_TOOL = "com.ibm.rdm.ba.ui.diagram.util.NotationCreationTool";
	public static final String SHARED_ELEMENT_NOTATION_CREATION_TOOL = "com.ibm.rdm.ba.usecase.ui.util.SharedElementNotationCreationTool";
	/**
	 * Process Specific
	 */
	public static final String PROCESS_SELECTION_TOOL = "com.ibm.rdm.ba.process.ui.diagram.part.ProcessSelectionTool";
	public static final String PROCESS_NOTE_TOOL = "com.ibm.rdm.ba.process.ui.diagram.part.ProcessPaletteFactory.TextAnnotationCreationTool";
	public static final String GROUP_ANNOTATION_TOOL = "com.ibm.rdm.ba.process.ui.diagram.part.ProcessPaletteFactory.GroupCreationTool";
	public static final String LANE_TOOL = "com.ibm.rdm.ba.process.ui.diagram.part.ProcessPaletteFactory.LaneCreationTool";
	/**
	 * ScreenFlow Specific
	 */
	public static final String TRANSITION_CONNECTION_TOOL = "com.ibm.sid.ui.screenflow.palette.TransitionConnectionCreationTool";
	/**
	 * A plain word rather than a qualified name, so it is not one of the class-name values.
	 */
	public static final String PALETTE = "Palette";
	
	public static final String SKETCH_EDITOR                  = "com.ibm.sid.SketchEditor";
	public static final String USE_CASE_EDITOR                = "com.ibm.rdm.ba.usecase.ui.diagram.part.UseCaseDiagramEditorID";
	public static final String PROCESS_EDITOR                 = "com.ibm.rdm.ba.process.ui.diagram.part.ProcessDiagramEditorID";
	public static final String SCREENFLOW_EDITOR              = "com.ibm.sid.ScreenFlowEditor";
	public static final String STORYBOARD_EDITOR              = "com.ibm.sid.StoryboardEditor";
	
	/**
	 * Private and empty so that no instance can be created; every member is static.
	 */
	private ToolbarDefinitionConstants() {
		
	}
}

package com.ibm.rdm.ui.utils;

import com.ibm.rdm.emf.resource.common.ArtifactFormats;

public final class PickerSelectionOptions {

	/**
	 * Allow mulitple selection in component selector.
	 */
	public static final String ALLOW_MULTIPLE_SELECTION = "allowMultipleSelection"; //$NON-NLS-1$

	/**
	 * Allow artifact creation in component selector.
	 */
	public static final String ALLOW_ARTIFACT_CREATE = "displayArtifactCreation"; //$NON-NLS-1$
	
	/**
	 * Allow filter by type in resource picker.
	 */
	public static final String ENABLE_FILTER_BY_TYPE = "enableFilterByType"; //$NON-NLS-1$
	
	/**
	 * The option flags take these string values, not booleans.
	 */
	public static final String FALSE = "false"; //$NON-NLS-1$

	public static final String TRUE = "true"; //$NON-NLS-1$

	public static final String SELECT_ARTIFACT_FORMAT = "selectArtifactFormat"; //$NON-NLS-1$
	
	public static final String SELECT_ARTIFACT_TYPE = "selectArtifactType"; //$NON-NLS-1$

	public static final String SELECT_ARTIFACT_TYPE_URI = "selectArtifactTypeURI"; //$NON-NLS-1$

	/**
	 * The format values are written as JSON style arrays of quoted format names, for example
	 * ["Name"].
	 */
	public static final String WRAPPER_RESOURCE = "[\"" + ArtifactFormats.WrapperResource.getName() + "\"]"; //$NON-NLS-1$ //$NON-NLS-2$

	public static final String BUSINESS_PROCESS_DIAGRAM = "[\"" + ArtifactFormats.BusinessProcessDiagram.getName() + "\"]"; //$NON-NLS-1$ //$NON-NLS-2$

	public static final String SIMPLE_FLOW_DIAGRAM = "[\"" + ArtifactFormats.SimpleFlowDiagram.getName() + "\"]"; //$NON-NLS-1$ //$NON-NLS-2$

	public static final String PART = "[\"" + ArtifactFormats.Part.getName() + "\"]"; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The TYPE_URI constants are the bare format name, without array brackets or quotes.
	 */
	public static final String TYPE_URI_PART = ArtifactFormats.Part.getName();

	public static final String SKETCH = "[\"" + ArtifactFormats.Sketch.getName() + "\"]"; //$NON-NLS-1$ //$NON-NLS-2$

	public static final String TYPE_URI_SKETCH = ArtifactFormats.Sketch.getName();

	public static final String SCREENFLOW = "[\"" + ArtifactFormats.ScreenFlow.getName() + "\"]"; //$NON-NLS-1$ //$NON-NLS-2$

	public static final String TYPE_URI_SCREENFLOW = ArtifactFormats.ScreenFlow.getName();
	
	/**
	 * Allows either of the two formats in one selection.
	 */
	public static final String SKETCHANDSCREENFLOW = "[\"" + ArtifactFormats.Sketch.getName() + "\", \"" + ArtifactFormats.ScreenFlow.getName() + "\"]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
	public static final String STORYBOARD = "[\"" + ArtifactFormats.Storyboard.getName() + "\"]"; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Written as a literal, not built from ArtifactFormats, so a change to that format's name will
	 * not show up here.
	 */
	public static final String SIMPLEFLOW_TYPE = "[\"SimpleFlowDiagram\"]"; //$NON-NLS-1$

	public static final String MIME_TYPES = "mimeTypes"; //$NON-NLS-1$
	
	public static final String HIDE_OPEN = "hideOpen"; //$NON-NLS-1$

	/**
	 * The value is the name of a constant, not a list of image types.
	 */
	public static final String IMAGE_TYPES = "com.ibm.rdm.web.common.MimeTypes.IMAGE_TYPES"; //$NON-NLS-1$
	

	private PickerSelectionOptions() {
		// class not intended to be instantiated
	}

}

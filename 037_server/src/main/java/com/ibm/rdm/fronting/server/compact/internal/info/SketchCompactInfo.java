package com.ibm.rdm.fronting.server.compact.internal.info;

/**
 * Editor-based compact info that supplies only the sketch format icon.
 */
public class SketchCompactInfo extends RRCxEditorCompactInfo {

	@Override
	public String getFormatIconName() {
		return "sketch.gif"; //$NON-NLS-1$
	}

}

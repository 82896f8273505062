package com.ibm.rdm.fronting.server.compact.internal.info;

/**
 * Editor-based compact info that supplies only the screen-flow format icon.
 */
public class ScreenFlowCompactInfo extends RRCxEditorCompactInfo {

	@Override
	public String getFormatIconName() {
		return "screenflow.gif"; //$NON-NLS-1$
	}

}

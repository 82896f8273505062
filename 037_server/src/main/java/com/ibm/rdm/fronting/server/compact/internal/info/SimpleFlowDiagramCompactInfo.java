package com.ibm.rdm.fronting.server.compact.internal.info;

/**
 * Editor-based compact info that supplies only the bizprocess format icon.
 */
public class SimpleFlowDiagramCompactInfo extends RRCxEditorCompactInfo {

	@Override
	public String getFormatIconName() {
		return "bizprocess.gif"; //$NON-NLS-1$
	}

}

/*
 * Uses bizprocess.gif as the format icon of an RRCxEditorCompactInfo.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

public class BusinessProcessDiagramCompactInfo extends RRCxEditorCompactInfo {

	public String getFormatIconName() {
		return "bizprocess.gif";
	}

}

/*
 * Supplies the use case diagram format icon, inheriting all else from RRCxEditorCompactInfo.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

public class UseCaseDiagramCompactInfo extends RRCxEditorCompactInfo {

	@Override
	public String getFormatIconName() {
		return "usecaseDiagram.gif";
	}
}

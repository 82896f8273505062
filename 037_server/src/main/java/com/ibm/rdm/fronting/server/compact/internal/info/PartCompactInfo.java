/*
 * Editor-based compact info that supplies only the part format icon.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

public class PartCompactInfo  extends RRCxEditorCompactInfo {

	@Override
	public String getFormatIconName() {
		return "part.gif"; //$NON-NLS-1$
	}

}

/*
 * Gives these artifacts the rich-text icon; everything else comes from ArtifactCompactInfo.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

public class TextCompactInfo extends ArtifactCompactInfo  {

	@Override
	public String getIconName() {
		return "richtext.gif";
	}
}

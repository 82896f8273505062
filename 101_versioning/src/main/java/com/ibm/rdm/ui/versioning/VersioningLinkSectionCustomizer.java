/*
 * Hides incoming links for a versioned editor by always answering false.
 */
package com.ibm.rdm.ui.versioning;

import com.ibm.rdm.linking.ILinkSectionCustomizer;

public class VersioningLinkSectionCustomizer implements
		ILinkSectionCustomizer {

	public boolean displayIncomingLinks() {
		return false;
	}

}

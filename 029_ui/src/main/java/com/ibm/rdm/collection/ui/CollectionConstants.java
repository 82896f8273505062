/*
 * Shared colors for the collection UI: three fixed grey RGB colors are created once when the
 * interface loads, and the background reuses draw2d's white.
 */
package com.ibm.rdm.collection.ui;

import org.eclipse.swt.graphics.Color;

public interface CollectionConstants {

	Color COLLECTION_TAB_GRADIENT_TOP = new Color(null, 226, 226, 226);
	Color COLLECTION_TAB_GRADIENT_BOTTOM = new Color(null, 204, 204, 204);
	Color CLR_BG = org.eclipse.draw2d.ColorConstants.white;
	Color ARTIFACT_LIST_BACKGROUND = new Color(null, 248,248,248); //F8F8F8
}

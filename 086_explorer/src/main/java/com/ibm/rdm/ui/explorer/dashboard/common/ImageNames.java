/*
 * Eight positions around a border: four corners, two sides, two middles.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

enum ImageNames {
	
	topLeft,
	topMiddle,
	topRight,
	left,
	right,
	bottomLeft,
	bottomMiddle,
	bottomRight;

}

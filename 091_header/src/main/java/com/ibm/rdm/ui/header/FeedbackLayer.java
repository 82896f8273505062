package com.ibm.rdm.ui.header;

import org.eclipse.draw2d.Layer;

/**
 * The layer of the header viewer that shows drag and edit feedback above the content. It is
 * disabled, so the feedback figures never take the mouse events meant for the content below.
 */
class FeedbackLayer extends Layer {

	FeedbackLayer() {
		// Disabled as it is created, so feedback never takes events.
		setEnabled(false);
	}
}

/*
 * Receives one highlight count from an IHighlightCountProvider.
 */
package com.ibm.rdm.ui.gef.highlight;

public interface IHighlightCountReceivedCallback {
	void highlightCountIs(int count);
}

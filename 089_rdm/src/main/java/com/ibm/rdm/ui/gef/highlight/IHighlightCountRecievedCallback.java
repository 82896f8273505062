/*
 * Receives the count that getHighlightCount delivers asynchronously.
 */
package com.ibm.rdm.ui.gef.highlight;

public interface IHighlightCountRecievedCallback {

    public void highlightCountIs(int count);
}

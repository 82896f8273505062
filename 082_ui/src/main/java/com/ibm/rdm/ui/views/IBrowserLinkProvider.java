package com.ibm.rdm.ui.views;

/**
 * Supplies the selected link when a URL is dragged out of a browser; see
 * {@link BrowserHelper#addDragSupport(IBrowserLinkProvider)}.
 */
interface IBrowserLinkProvider {

	/**
	 * @return the link associated with the selected content.
	 */
	String getSelectedLink();
}

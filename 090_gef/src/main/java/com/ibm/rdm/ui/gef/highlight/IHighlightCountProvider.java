/*
 * Supplies highlight counts per kind through a callback rather than a return value, and accepts
 * property-change listeners; HIGHLIGHT is a property name constant.
 */
package com.ibm.rdm.ui.gef.highlight;

import org.eclipse.jface.util.IPropertyChangeListener;

public interface IHighlightCountProvider {

	String HIGHLIGHT = "highlight"; //$NON-NLS-1$
	
	void getHighlightCount(Highlight type, IHighlightCountReceivedCallback callback);
	void addPropertyChangeListener(IPropertyChangeListener listener);
	void removePropertyChangeListener(IPropertyChangeListener listener);
}

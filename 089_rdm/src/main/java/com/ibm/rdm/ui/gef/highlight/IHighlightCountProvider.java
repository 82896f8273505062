package com.ibm.rdm.ui.gef.highlight;

import org.eclipse.jface.util.IPropertyChangeListener;

public interface IHighlightCountProvider {

    /**
     * Property name used for change events sent to the registered listeners.
     */
    public static final String HIGHLIGHT = "highlight"; //$NON-NLS-1$
    
    /**
     * Provides an asynchronous way to get the number of changes that a highlight represents 
     */
    public void getHighlightCount(Highlight highlight, IHighlightCountRecievedCallback callback);
    
    public void addPropertyChangeListener(IPropertyChangeListener changeListener);
    
    public void removePropertyChangeListener(IPropertyChangeListener properyChangeListener);
}

/*
 * Figure that exposes its query Entry and can toggle highlighting.
 */
package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.repository.client.query.model.Entry;

public interface IHighlightableEntryFigure {
    public Entry getEntry();
    public void highlight(boolean highlight);
}

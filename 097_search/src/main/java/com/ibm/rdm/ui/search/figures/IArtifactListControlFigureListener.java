/*
 * Callback contract: receives each artifact list control event to handle.
 */
package com.ibm.rdm.ui.search.figures;

public interface IArtifactListControlFigureListener {
    public void handleEvent(ArtifactControlListEvent evt);
}

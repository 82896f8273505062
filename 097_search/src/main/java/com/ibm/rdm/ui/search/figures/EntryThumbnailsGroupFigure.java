/*
 * Group figure for the thumbnail view: its description area uses an adaptive grid layout tied to
 * the given control and sized by thumbnail width.
 */
package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.ui.figures.AdaptiveGridLayout;
import com.ibm.rdm.ui.image.ImageProvider;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Control;

public class EntryThumbnailsGroupFigure extends ArtifactListGroupFigure {
    
    public EntryThumbnailsGroupFigure(String displayName, Control control, ResourceManager rManager) {
        super(displayName, rManager);
        
        descriptionFigure.setLayoutManager(new AdaptiveGridLayout(descriptionFigure, control, ImageProvider.DEFAULT_THUMB_SIZE.width));
    }
}

/*
 * Header for full-text results: the standard header plus, when the relevance system property is
 * set, a Relevance column sortable by relevance.
 */
package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.SortBy;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;

import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.resource.ResourceManager;

public class FullTextSearchEntryHeaderFigure extends EntryHeaderFigure {

    public FullTextSearchEntryHeaderFigure(GroupBy groupBy, ArtifactListControlsFigure controlsFig, ResourceManager rManager) {
        super(groupBy, controlsFig, rManager);
        
        // Add relevance label for Fulltext search results.
        if (System.getProperty(FullTextSearchEntryFigure.SHOW_RELEVANCE_PROPERTY_NAME) != null) {
            IFigure relevance = createFlowPage(RDMUISearchMessages.Relevance);
            // Added after all base columns, so it is last in the figures list and keeps that list
            // in left-to-right order for click hit testing.
            add(relevance);
            // The identifier uses the localized title as its name with FLOAT type.
            figures.add(new EntryFigure.FigurendSortBy(relevance, SortBy.relevance, new ColumnIdentifier(RDMUISearchMessages.Relevance, AttributeType.FLOAT)));
        }
    }

}

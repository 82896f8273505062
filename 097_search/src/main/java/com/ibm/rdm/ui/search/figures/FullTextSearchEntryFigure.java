/*
 * Entry row used for full-text search results; it adds nothing to EntryFigure's layout beyond
 * naming the system property that turns on the relevance column.
 */
package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;

import java.util.Map;

import org.eclipse.jface.resource.ResourceManager;

public class FullTextSearchEntryFigure extends EntryFigure {

    /**
     * Checked only for presence: any value, even an empty one, enables the relevance column in
     * FullTextSearchEntryHeaderFigure.
     */
    public static String SHOW_RELEVANCE_PROPERTY_NAME = "rrc.search.show_relevance";
    
    public FullTextSearchEntryFigure(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache, GroupBy group, ResourceManager rManager) {
        super(entry, folderCache, tagCache, group, rManager);
        
        System.getProperty(SHOW_RELEVANCE_PROPERTY_NAME);
    }
}

/*
 * Details row for an entry listed in a collection. The general entry details part builds it from
 * the given caches, grouping, editor, column settings and filtered links. This class only adds a
 * flag saying the entry is missing from the snapshot, and reports itself disabled exactly when
 * that flag is set.
 */
package com.ibm.rdm.collection.ui.editparts;

import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil.CalmFilter;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.search.editparts.EntryDetailsPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;

import java.util.List;
import java.util.Map;

import org.eclipse.ui.IEditorPart;

public class CollectionEntryDetailsPart extends EntryDetailsPart {
	/**
	 * Fixed at construction and the only input to isDisabled.
	 */
	private boolean notInSnapshot;
	
	public CollectionEntryDetailsPart(Entry entry, Map<String, FolderTag> folderCache,
			Map<String, Tag> tagCache, ArtifactControlListEvent.GroupBy groupBy,IEditorPart editorPart,Map<ColumnIdentifier,String> attributeDescriptors,List<String> columnsVisibility,Map<CalmFilter, List<ClientLink>> filteredLinks,
			boolean notInSnapshot) {
		super(entry, folderCache, tagCache, groupBy, editorPart, attributeDescriptors,columnsVisibility,filteredLinks);
		this.notInSnapshot = notInSnapshot;
	}
	
	@Override
	protected boolean isDisabled() {
		return notInSnapshot;
	}
}

/*
 * Offers an artifact-type filter. A static catalogue maps display labels to MIME type strings, and
 * folds every displayable type whose MIME string starts with an image or video prefix under one
 * shared label. setHiddenContent shows the sorted labels in a multi-select list. filter() commits
 * the selection and shows it in the row label, and applyFilter later turns the selected labels
 * into MimeType objects on the query criteria. saveState and restoreState carry the committed
 * labels through a memento.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ExtendedResourceUtil;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.search.RDMUISearchMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.ui.IMemento;

public class FilterArtifactType extends FilterByAttribute {

	/**
	 * Registry types left out of the catalogue entirely, so they never appear as list items.
	 */
	private static final Set<MimeType> FILTERED_MIME_TYPES = new HashSet<MimeType>(Arrays.asList(
			new MimeType[] {
					MimeTypeRegistry.ATTRIBUTEGROUPSTYLE,
					MimeTypeRegistry.DOCTYPE,
					MimeTypeRegistry.INDEXING_RULE,
					MimeTypeRegistry.REQDOCTYPE
			}));
	
	/**
	 * Maps a label to a MIME prefix; a type whose MIME string starts with the prefix is grouped
	 * under that label instead of getting its own entry.
	 */
	private static final Map<String, String> COMMON_MIME_TYPES = new HashMap<String, String>();
	static {
		COMMON_MIME_TYPES.put(RDMUISearchMessages.Image, "image/"); //$NON-NLS-1$
		COMMON_MIME_TYPES.put(RDMUISearchMessages.Video, "video/"); //$NON-NLS-1$
	}
	/**
	 * Filled by the static block with each group label and every MimeType grouped under it;
	 * applyFilter checks this map before looking a label up by name.
	 */
	static final Map<String, List<MimeType>> COMMON_MIME_TYPES_TO_MATCHES = new HashMap<String, List<MimeType>>();
	/**
	 * Holds every list item as label to MIME string or prefix; because labels are the keys, two
	 * types with the same display name leave a single entry, the later one.
	 */
	static final Map<String, String> CONTENT_TYPES = new HashMap<String, String>();
	private static final String MEM_FILTER_TYPES_TEXT = "filterTypes";
	private static final String MEM_FILTER_TYPE_TEXT = "filterType";

	static {
		Set<String> processedTypes = new HashSet<String>();
		for (MimeType mimetype : MimeTypeRegistry.ALL_DISPLAYABLE_MIMETYPES_LIST) {
			// processedTypes skips a second registry entry whose MIME string was already seen, so
			// each type is grouped or listed once.
			if (!FILTERED_MIME_TYPES.contains(mimetype) && !processedTypes.contains(mimetype.getMimeType())) {
				processedTypes.add(mimetype.getMimeType());
				boolean isCommon = false;
				for (String key : COMMON_MIME_TYPES.keySet()) {
					String commonMime = COMMON_MIME_TYPES.get(key);
					if (!mimetype.getMimeType().startsWith(commonMime))
						continue;
					
					List<MimeType> matches = COMMON_MIME_TYPES_TO_MATCHES.get(key);
					if (matches == null) {
						matches = new ArrayList<MimeType>();
						COMMON_MIME_TYPES_TO_MATCHES.put(key, matches);
					}
					matches.add(mimetype);
					isCommon = true;
					// A type joins only the first group whose prefix matches.
					break;
				}
				
				if (!isCommon) {
					addMimeType(mimetype);
				}
			}
		}
		
		// Group labels are added even when no type matched their prefix; for such a label
		// applyFilter falls back to findMimeTypeForName.
		for (String commonMime : COMMON_MIME_TYPES.keySet()) {
			CONTENT_TYPES.put(commonMime, COMMON_MIME_TYPES.get(commonMime));
		}
	}
	
	static void addMimeType(MimeType mimeType) {
		CONTENT_TYPES.put(mimeType.getDisplayName(), mimeType.getMimeType());
	}
	
	private org.eclipse.swt.widgets.List filterArtifactList;
	private String[] filterTypes;
	
	public FilterArtifactType(CustomSectionContainer sectionContainer, Image filterImage, String filterName, Project proj, ArtifactsPage artifactsContainer) {
		super(sectionContainer, filterImage, filterName, proj, artifactsContainer);
	}
	
	@Override
	protected boolean applyFilter(ExtendedResourceUtil.ExtendedResourceQueryCriteria criteria) {
		boolean hasFilter = false;
		// filterTypes is non-null only after filter() or restoreState has committed a selection;
		// it gates the filter, but the types themselves come from the list's current selection.
		if (filterTypes != null) {
			List<MimeType> mimeTypes = new ArrayList<MimeType>();
			for (String mimeTypeText : filterArtifactList.getSelection()) {
				if (mimeTypeText.length() != 0) {
					// A group label expands to all of its grouped types, so the image label brings
					// in every image/ type; any other label maps to one type by name.
					List<MimeType> commonList = COMMON_MIME_TYPES_TO_MATCHES.get(mimeTypeText);
					if (commonList == null) {
						mimeTypes.add(MimeTypeRegistry.findMimeTypeForName(mimeTypeText));
					}
					else {
						mimeTypes.addAll(commonList);
					}
				}
			}
			criteria.setMimeTypes(mimeTypes);
			// Reports an active filter even when the selection was empty and the resulting type
			// list is empty.
			hasFilter = true;
		}
		return hasFilter;
	}

	@Override
	protected boolean filter() {
        filterTypes = filterArtifactList.getSelection();
        updateFilterStringLabel(filterTypes);
		return true;
	}

	@Override
	protected void resetFilter() {
        // Clearing filterTypes makes applyFilter return false until the next commit.
        filterTypes = null;
		filterArtifactList.setSelection(0);
		filterArtifactList.showSelection();
	}

	@Override
	protected void setContentFocus() {
		filterArtifactList.setFocus();
	}

	@Override
	protected void setHiddenContent() {
		filterArtifactList = new org.eclipse.swt.widgets.List(hiddenContent, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		filterArtifactList.setBackground(ColorConstants.white);
		filterArtifactList.setForeground(ArtifactsPage.FOLDER_TREE_FOREGROUND);
		String[] artifactArray = new String[CONTENT_TYPES.size()];
		// The TreeSet gives alphabetical list order, and its keys are copied into an array sized
		// to CONTENT_TYPES.
		SortedSet keys = new TreeSet<String>(CONTENT_TYPES.keySet());
		keys.toArray(artifactArray);
		filterArtifactList.setItems(artifactArray);
		filterArtifactList.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					finishFilter();
				}
			}
		});
	
        GridData gData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gData.widthHint = LIST_WIDTH;
        // The list shows at most 18 rows of 13 pixels, 234 pixels in all; with 5 items the height
        // is 65 pixels and no scrolling is needed.
        if (artifactArray.length >= LIST_MAX_VISIBLE) {
            gData.heightHint = LIST_MAX_VISIBLE * LIST_ROW_HEIGHT;
        }
        else {
            gData.heightHint = artifactArray.length * LIST_ROW_HEIGHT;
        }
        filterArtifactList.setLayoutData(gData);
		filterArtifactList.setSelection(0);
		filterArtifactList.showSelection();
	}

	@Override
	void saveState(IMemento selectionMem) {
		if (filterTypes != null) {
			// Each committed label becomes a child whose ID is the label text; nothing is written
			// when no filter is committed.
			IMemento childMemento = selectionMem.createChild(MEM_FILTER_TYPES_TEXT);
			for (String type : filterTypes) {
				childMemento.createChild(MEM_FILTER_TYPE_TEXT, type);
			}
		}
	}

	@Override
	void restoreState(IMemento selectionMem) {
		List<String> filterTypesList = new ArrayList<String>();
		IMemento child = selectionMem.getChild(MEM_FILTER_TYPES_TEXT);
		if (child != null) {
			for (IMemento typeChild : child.getChildren(MEM_FILTER_TYPE_TEXT)) {
				filterTypesList.add(typeChild.getID());				
			}
			filterTypes = filterTypesList.toArray(new String[0]);
			// filter() re-reads the list, so only labels that still exist as items stay committed;
			// passing false keeps the artifacts list from being refreshed here.
			filterArtifactList.setSelection(filterTypes);
			finishFilter(false);
		}
	}
}

/*
 * Offers a multi-select list of artifact type names and turns the chosen names into MIME types for
 * the artifacts page criteria. Static setup maps each display name to a MIME string, folding every
 * image and every video type into one entry each. filter() copies the list selection into
 * filterTypes, where null means no type filter; saving, dashboard filters and clearFilter read
 * that array. Both restoreState methods set it, select it in the list and call
 * finishFilter(false), so setHiddenContent must have built the list first.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.explorer.model.DashboardFilter;
import com.ibm.rdm.ui.explorer.model.SavedFilter;
import com.ibm.rdm.ui.search.RDMUISearchMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.ui.IMemento;

public class FilterArtifactType extends FilterByAttribute {

	private final static String MEM_FILTER_TYPES_TEXT = "filterTypes";
	private final static String MEM_FILTER_TYPE_TEXT = "filterType";
	private org.eclipse.swt.widgets.List filterArtifactList;
	private String[] filterTypes;
	
	// Mime types that should not appear in the type filter.
	private static final Set<MimeType> FILTERED_MIME_TYPES = new HashSet<MimeType>(Arrays.asList(MimeTypeRegistry.ATTRIBUTEGROUPSTYLE, MimeTypeRegistry.DOCTYPE, MimeTypeRegistry.INDEXING_RULE, MimeTypeRegistry.REQDOCTYPE, MimeTypeRegistry.REVIEW, MimeTypeRegistry.BASELINE));
	
	// List of common mimetypes that have more than one encoding.
	private static final Map<String, String> COMMON_MIME_TYPES = new HashMap<String, String>();

	static {
		// Keys are display names from the search messages; values are MIME prefixes matched with
		// startsWith.
		COMMON_MIME_TYPES.put(RDMUISearchMessages.Image, "image/");
		COMMON_MIME_TYPES.put(RDMUISearchMessages.Video, "video/");
	};

	// Generic mime types for images and videos (used when persisting).
	private static final MimeType GENERIC_IMAGE_TYPE = new MimeType(RDMUISearchMessages.Image, "image", "image/");
	/**
	 * The display name here uses the Video message.
	 */
	private static final MimeType GENERIC_VIDEO_TYPE = new MimeType(RDMUISearchMessages.Video, "video", "video/");

	// Lookup for common mimetypes.
	static final Map<String, List<MimeType>> COMMON_MIME_TYPES_TO_MATCHES = new HashMap<String, List<MimeType>>();

	// Map of names for mime types (either common or not).
	static final Map<String, String> CONTENT_TYPES = new HashMap<String, String>();

	static {
		// Build map of IDs to wildcards for common mimetypes.
		Set<String> processedTypes = new HashSet<String>();
		// Relies on the earlier static block having filled COMMON_MIME_TYPES. Excluded types are
		// skipped, and a MIME string seen before is ignored, so the first type with a given string
		// wins. For example, image/png and image/jpeg both land in the Image list and never get
		// their own entry.
		for (MimeType mimetype : MimeTypeRegistry.ALL_DISPLAYABLE_MIMETYPES_LIST) {
			// Skip internal types.
			if (!FILTERED_MIME_TYPES.contains(mimetype)) {
				if (!processedTypes.contains(mimetype.getMimeType())) {
					processedTypes.add(mimetype.getMimeType());
					boolean isCommon = false;
					for (String key : COMMON_MIME_TYPES.keySet()) {
						String commonMime = COMMON_MIME_TYPES.get(key);
						if (mimetype.getMimeType().startsWith(commonMime)) {
							List<MimeType> matches = COMMON_MIME_TYPES_TO_MATCHES.get(key);
							if (matches == null) {
								matches = new ArrayList<MimeType>();
								COMMON_MIME_TYPES_TO_MATCHES.put(key, matches);
							}
							matches.add(mimetype);
							isCommon = true;
							break;

						}
					}

					if (!isCommon) {
						addMimeType(mimetype);
					}
				}
			}
		}
		// The grouped names are added after the loop, so they replace any single type that has the
		// same display name.
		for (String commonMime : COMMON_MIME_TYPES.keySet()) {
			CONTENT_TYPES.put(commonMime, COMMON_MIME_TYPES.get(commonMime));
		}
	}

	/**
	 * Keyed by display name, so a later type with the same name overwrites the earlier MIME
	 * string.
	 */
	static void addMimeType(MimeType mimeType) {
		CONTENT_TYPES.put(mimeType.getDisplayName(), mimeType.getMimeType());
	}

	public FilterArtifactType(CustomSectionContainer csc, Image filterImage,
			String filterName, AbstractArtifactsPage artifactsContainer) {
		super(csc, filterImage, filterName, artifactsContainer);
	}
	
	/**
	 * Reads the list's current selection rather than filterTypes. A grouped name expands to all
	 * its matched types, and any other name is looked up in the registry. Returns true whenever
	 * filterTypes is set, even if every entry was blank and the MIME list ends up empty.
	 */
	boolean applyFilter(ArtifactsPageFilterCriteria criteria){
		boolean hasFilter = false;
		if(filterTypes!=null){
			//go thru all of the selected items and add to mimetype
			List<MimeType> mimeTypes = new ArrayList<MimeType>();
			for(String mimeTypeText : filterArtifactList.getSelection()){
				if(mimeTypeText.length()==0){
					// Cleared entries are skipped.
				}else {
					List<MimeType> commonList = COMMON_MIME_TYPES_TO_MATCHES.get(mimeTypeText);
					if(commonList == null) {
						// Uncommon mime type.
						mimeTypes.add(MimeTypeRegistry.findMimeTypeForName(mimeTypeText));
					} else {
						mimeTypes.addAll(commonList);
					}
					
				}
			}
			criteria.mimeTypes = mimeTypes;
			hasFilter = true;
		}
		
		return hasFilter;
	}

	/**
	 * Always reports success, also for an empty selection, which leaves filterTypes as an empty
	 * array rather than null.
	 */
	protected boolean filter() {
		filterTypes = filterArtifactList.getSelection();
		updateFilterStringLabel(filterTypes); 
		return true;
	}
	protected void resetFilter() {
		filterTypes = null;
		// With filterTypes null, no criteria are applied, and the list goes back to its first
		// sorted item.
		filterArtifactList.setSelection(0);
		filterArtifactList.showSelection();
	}
	protected void setContentFocus() {
		filterArtifactList.setFocus();
	}
	protected void setHiddenContent() {
				
		filterArtifactList = new org.eclipse.swt.widgets.List(hiddenContent, SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL|SWT.MULTI);
		filterArtifactList.setBackground(ColorConstants.white);
		filterArtifactList.setForeground(AbstractArtifactsPage.FOLDER_TREE_FOREGROUND);

		String[] artifactArray = new String[CONTENT_TYPES.size()];
		// The TreeSet sorts names in natural String order and has the same size as the map, so the
		// array is filled exactly.
		Set<String> keys = new TreeSet<String>(CONTENT_TYPES.keySet());
        keys.toArray(artifactArray);
		filterArtifactList.setItems(artifactArray);
		
		filterArtifactList.addKeyListener(new KeyAdapter(){

			public void keyReleased(KeyEvent e) {
				if(e.keyCode == SWT.CR){
					finishFilter();
				}
			}	
			
		});
		
		GridData gData = new GridData(GridData.FILL, GridData.FILL, true, true);
		gData.widthHint = 170;

		// Each row is allowed 13 pixels, capped at 18 rows: 10 names give 130, while 18 or more
		// give 234.
		if (artifactArray.length >= 18) {
			gData.heightHint = 234;
		} else {
			gData.heightHint = artifactArray.length * 13;
		}
	
		filterArtifactList.setLayoutData(gData);
		filterArtifactList.setSelection(0);
		filterArtifactList.showSelection();

	}

	void saveState(IMemento selectionMem) {
		//save off type items
		if(filterTypes!=null){
			// Writes one child per selected name, with the name as its ID; nothing is written when
			// no filter is set.
			IMemento childMemento = selectionMem.createChild(MEM_FILTER_TYPES_TEXT); 
			for (String type : filterTypes) {
				childMemento.createChild(MEM_FILTER_TYPE_TEXT, type);
			}
		}
	}
	
	void saveState(SavedFilter savedQuery) {
		//save off type items
		if(filterTypes!=null){
			for (String type : filterTypes) {
				MimeType mimeType = MimeTypeRegistry.findMimeTypeForName(type);
				// The registry returns the default type for a name it does not know. The Image and
				// Video names are then saved as generic prefix types, and any other unknown name
				// is saved as the default type.
				if (MimeTypeRegistry.DEFAULT_MIME_TYPE.equals(mimeType)) {
					// If mimetype is not recognized, maybe it's a common mime type.
					if (RDMUISearchMessages.Image.equals(type)) {
						savedQuery.addFilterMimeType(GENERIC_IMAGE_TYPE);
						continue;
					}
					if (RDMUISearchMessages.Video.equals(type)) {
						savedQuery.addFilterMimeType(GENERIC_VIDEO_TYPE);
						continue;
					}
				}
				savedQuery.addFilterMimeType(mimeType);
			}
		}
	}


	void restoreState(IMemento selectionMem) {
		List<String> filterTypesList = new ArrayList<String>();
		IMemento child = selectionMem.getChild(MEM_FILTER_TYPES_TEXT);
		// Without the saved child, the current filter is left as it is.
		if(child!=null){
			for (IMemento typeChild : child.getChildren(MEM_FILTER_TYPE_TEXT)) {
				filterTypesList.add(typeChild.getID());
			}
			filterTypes = filterTypesList.toArray(new String[0]);
			filterArtifactList.setSelection(filterTypes);
			finishFilter(false);
		}
	}
	
	
	public void restoreState(SavedFilter savedQuery) {
		List<String> types = savedQuery.getFilterMimeTypesNames();
		// A saved filter without type names leaves the current filter as it is.
		if (types == null) {
			return;
		}
		filterTypes = types.toArray(new String[0]);
		filterArtifactList.setSelection(filterTypes);
		finishFilter(false);
	}

	public List<DashboardFilter> getDashboardFilters(){
		List<DashboardFilter> filters = new ArrayList<DashboardFilter>();
		if(filterTypes!=null){
			for(String filterType: filterTypes){
				// The name is passed as both string arguments.
				filters.add(new DashboardFilter(DashboardFilter.DashboardFilterTypes.Type,filterType,filterType));
			}
		}
		return filters;
	}
	
	public void clearFilter(DashboardFilter filter){
		if(DashboardFilter.DashboardFilterTypes.Type != filter.getDashboardFilterType()){// only interested in type
			return;
		}
		// Removing the only selected type drops the whole filter. Otherwise each entry equal to
		// the value, duplicates included, is blanked out, and applyFilter skips the blanks.
		if(filterTypes !=null && filterTypes.length ==1){
			removeFilter();
		}else{
			for(int i=0; i< filterTypes.length; i++){
				if (filterTypes[i] != null && filterTypes[i].equals(filter.getDashboardFilterValue())){
					filterTypes[i] = "";
				}
			}
			filterArtifactList.setSelection(filterTypes);
			finishFilter(true);
		}
	}
}

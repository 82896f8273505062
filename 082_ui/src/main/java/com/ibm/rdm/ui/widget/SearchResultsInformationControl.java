/*
 * Shows search results in a single-column table inside a borderless popup. setInput takes a
 * SearchResultsManager and wraps its exact id match and its result list in a
 * MatchFromIdAndResults. The content provider flattens that pair into table rows, putting the
 * match first and a separator row before the other results when both exist. The label provider
 * draws an icon from each entry's MIME type and a name with its folder path. After open, the
 * single column is resized to fill the table whenever the area is resized.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.repository.client.Messages;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.ui.CommonUIPlugin;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class SearchResultsInformationControl extends PopupInformationControl {

	private TableViewer viewer;
	private Composite parent;
	private SearchResultsManager searchManager;
	/**
	 * Maps parent folder property values to folder tags, so folder paths can be built without
	 * asking each entry; may be null.
	 */
	private Map<String,FolderTag> folderMap;
	/**
	 * Entry shown as the exact id match, remembered so the label provider can give that row its
	 * extended title.
	 */
	private Entry matchById;
	private static final String ANNOTATION_POPUP_SETTINGS = "com.ibm.sid.annotations"; //$NON-NLS-1$
	  
	/**
	 * Input object for the viewer: an optional exact match plus the ordinary results.
	 */
	private static class MatchFromIdAndResults {
		Entry matchFromId;
		List<Entry> results;
		
		public MatchFromIdAndResults(Entry matchFromId, List<Entry> results) {
			this.matchFromId = matchFromId;
			this.results = results;
		}
    }
	
	/**
	 * Marker for the separator row; recognised by identity, and it gets no image and a dashed
	 * text.
	 */
	protected static final Entry NULL_ENTRY = new Entry();
	private static int COLUMN_ADJUST = 10;
	  
	public SearchResultsInformationControl(Shell parent, Map folderMap) {
	  // No focus on open, no persisted bounds, no dialog menu and no persist action; the folder
	  // map is stored after super() returns, so it is not yet set while the widgets are built.
	  super(parent, SWT.RESIZE, false, false, false, false, "",""); //$NON-NLS-1$ //$NON-NLS-2$
	  this.folderMap = folderMap;
	}
	    
	protected Control createDialogArea(Composite parent) {
		this.parent = parent;
		
		parent.setBackground(COLOR_CONTROL_BG);
		viewer = new TableViewer(parent, SWT.MULTI | SWT.V_SCROLL);
		Table table = viewer.getTable();
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setWidth(200);
		
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		table.setLayoutData(gd);
		viewer.setContentProvider(getTableContentProvider());
		viewer.setLabelProvider(getTableLabelProvider());
		return viewer.getControl();
	}
	
	@Override
	protected IDialogSettings getDialogSettings() {
		IDialogSettings settings = CommonUIPlugin.getPlugin().getDialogSettings().getSection(ANNOTATION_POPUP_SETTINGS);
		if (settings == null) {
			settings = CommonUIPlugin.getPlugin().getDialogSettings().addNewSection(ANNOTATION_POPUP_SETTINGS);
		}
		return settings;
	}

	@SuppressWarnings("unchecked")
	protected List<Control> getForegroundColorExclusions() {
		List<Control> list = super.getForegroundColorExclusions();
		// The table is excluded from the popup's colour theming so it keeps its own colours on the
		// white area.
		list.add(viewer.getControl());
		return list;
	}
	
	@SuppressWarnings("unchecked")
	protected List<Control> getBackgroundColorExclusions() {
		List<Control> list = super.getBackgroundColorExclusions();
		list.add(viewer.getControl());
		return list;
	}
	
	protected IStructuredContentProvider getTableContentProvider() {
		return new IStructuredContentProvider() {
			public void dispose() {
			}
	 
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
    
			// Example: a match with three results gives five rows, namely the match, the
			// separator, then the three results; a match with no results gives one row; no match
			// gives a copy of the results.
			public Object[] getElements(Object inputElement) {
				MatchFromIdAndResults model = (MatchFromIdAndResults)inputElement;
				Entry[] results = null;
				if (model.matchFromId == null) {
					//We are not showing the exact match, so just return results
					results = new Entry[model.results.size()];
					System.arraycopy(model.results.toArray(new Entry[0]), 0, results, 0, results.length);
				} else {
					//We are showing exact match
					matchById = model.matchFromId;
					if (model.results.isEmpty()) {
						//No results
						results = new Entry[]{model.matchFromId};
					} else {
						//Separator row between the exact match and the results
						results = new Entry[model.results.size() + 2];
						results[0] = model.matchFromId;
						results[1] = NULL_ENTRY;
						System.arraycopy(model.results.toArray(new Entry[0]), 0, results, 2, model.results.size());
					}
				}
				return results;
			}
		};
	}

	protected ITableLabelProvider getTableLabelProvider() {
		return new ITableLabelProvider() {

			public Image getColumnImage(Object element, int columnIndex) {
				if (element == NULL_ENTRY) {
					return null;
				}
				Entry entry = (Entry)element;
				String extension = MimeTypeRegistry.findExtensionForMimeType(entry.getMimeType());
				// When the MIME type has a known extension, a synthetic file name "a." plus that
				// extension is used, so the lookup goes by extension instead of the entry's short
				// name.
				ImageDescriptor imageDesc = DocumentUtil.lookupImageDescriptor(entry.getMimeType(), extension==null?entry.getShortName():"a." + extension); //$NON-NLS-1$
				Image image = null;
				if (imageDesc != null)
					image = resourceManager.createImage(imageDesc);
				return image;
			}

			public String getColumnText(Object element, int columnIndex) {
				if (element == NULL_ENTRY) {
					return "- - - - - - - - - - - - - - - -"; //$NON-NLS-1$
				}
				Entry entry = (Entry)element;
				String name = null;
				if (matchById == entry) { 
						name = entry.getShortName();
						String id = entry.getArtifactId();
						if (id != null) {
							// Only the exact match row gets the bound title with its artifact id;
							// the others show just the short name.
							name = NLS.bind(Messages.RecentActivityUtil_How_Recent_Title, name, id);
						}
				} else {
					name = entry.getShortName();
				}
				// Example: short name "Spec" with folder path P gives "Spec - (P)".
				return name +" - ("+getFolderPath(entry)+")";//$NON-NLS-1$ //$NON-NLS-2$
			}

			public void addListener(ILabelProviderListener listener) {
			}

			public void dispose() {
			}

			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			public void removeListener(ILabelProviderListener listener) {
			}
			
			protected String getFolderPath(Entry entry) {
				FolderTag parentFolder = null;
				if (folderMap != null) {
					parentFolder = folderMap.get(entry.getProperty(ResourceProperties.PARENT_FOLDER));
				}
				// With a mapped parent folder, the path is built from the project name and that
				// folder; otherwise it is derived from the entry itself.
				return parentFolder == null ? 
					FolderUtil.getFolderPathString(entry, RDMConstants.FORWARD_SLASH) 
					:FolderUtil.getFolderPathString(entry.getProjectName(), parentFolder, RDMConstants.FORWARD_SLASH);
			}
		};
	}
	
	protected String getStatusFieldText() {
		return RDMUIMessages.SearchResultsInformationControl_click_enter;
	}
	
	public boolean isFocusControl() {
		return viewer.getControl().isFocusControl();
	}
 
	public Table getTable() {
	    return viewer.getTable();
	}
		
	public TableViewer getViewer() {
		return viewer;
	}

	public boolean hasContents() {
		// Always reports contents, so the popup is shown even for an empty result list.
		return true;
	}

	public boolean hasTitleArea() {
		return false; //no title
	}
	
	public int open() {
		int code = super.open();
		updateColumnWidth();
		// A listener is added on each open, so the column width keeps track of later resizes.
		parent.addControlListener(new ControlListener() {

			public void controlMoved(ControlEvent e) {}

			public void controlResized(ControlEvent e) {
				updateColumnWidth();
			}});
		
		return code;
	}
	
	protected void updateColumnWidth() {
		Table table = viewer.getTable();
		Rectangle area = parent.getClientArea();
		// Example: client width 300 and table trim 20 give 280, and the 10-pixel adjustment leaves
		// a column width of 270.
		int width =  area.width - table.computeTrim(0, 0, 0, 0).width;
		width -= COLUMN_ADJUST;
		TableColumn column = viewer.getTable().getColumn(0);
		column.setWidth(width);
	}
	
	public void setFocus() {
        viewer.getControl().setFocus();
        // Select the first row so keyboard navigation starts there
		Object firstElement = viewer.getElementAt(0);
		// An empty table yields no first element, and then nothing is selected.
		if (firstElement != null)
			viewer.setSelection(new StructuredSelection(firstElement));
	}

	public void setInput(Object input) {
		// The input must be a SearchResultsManager; any other type fails the cast.
		searchManager= (SearchResultsManager) input;
		viewer.setInput(new MatchFromIdAndResults(searchManager.getMatchFromId(), searchManager.getResults()));
	}
	
}

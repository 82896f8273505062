/*
 * Shows a popup table of the links an AbstractLinksHelper supplies and lets the user open, add,
 * rename, retarget and delete them. setInput stores the helper, sets the title and feeds the
 * viewer, while the content provider wraps each helper link in a LinkItem that stays cached in
 * linkItems until it is cleared. Text edits go from the LinkCellEditor through the cell modifier
 * to directEditAddNewLink or directEditModifyLink. The edit action and the target button go
 * through openCreateLinkDialog instead, and every path writes back through the helper and then
 * refreshes the row. create must build the listeners before the base class builds the dialog area
 * that registers them, and open sizes the column and may start a new row in add mode.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.BaseLinkUtil;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.base.facade.UIFacade;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.utils.BaseDocumentUtil;
import com.ibm.rdm.ui.widget.CustomText;
import com.ibm.rdm.ui.widget.PopupInformationControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.ui.CommonUIPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.actions.SelectionProviderAction;

/**
 * Builds on the popup base class, which supplies the shell, resourceManager, the popup colors, the
 * status text and the close behavior used below.
 */
@SuppressWarnings("restriction")
public class ManageLinksControl extends PopupInformationControl {
	
	/**
	 * Tooltip text for a row with no usable target: no row, a new row, a placeholder row, or an
	 * empty resolved URI.
	 */
	public static final String TARGET_UNDEFINED = BaseMessages.ManageLinksControl_TargetUndefined;
	
	/**
	 * Status text while an existing link's name is in the editor; activate sets it and deactivate
	 * restores getStatusFieldText.
	 */
	private static final String STATUS_MESSAGE_EDIT = BaseMessages.ManageLinksControl_PressEsc;
	/**
	 * Status text while a new row is in the editor.
	 */
	private static final String STATUS_MESSAGE_NEW_LINK = BaseMessages.ManageLinksControl_PressEnter;
	/**
	 * Default status text, returned by getStatusFieldText and restored when editing ends.
	 */
	private static final String STATUS_MESSAGE = BaseMessages.ManageLinksControl_OpenMessage; 
	
	/**
	 * Pixels taken off the column width in updateColumnWidth; for a client area 300 wide and a
	 * table trim 4 wide, the column gets 300 - 4 - 10 = 286.
	 */
	private static int COLUMN_ADJUST = 10;

	// action names and tool-tips
	public static final String NEW_LINK_ACTION_NAME = "Create Link Action Name"; //$NON-NLS-1$
	/**
	 * These constants serve only as lookup keys into the label map; the text the user sees is the
	 * mapped message, not the key.
	 */
	public static final String NEW_LINK_ACTION_TOOLTIP = "Create Link Action Tooltip";	//$NON-NLS-1$
	public static final String DELETE_LINK_ACTION_NAME = "Delete Link Action Name";	//$NON-NLS-1$
	public static final String DELETE_LINK_ACTION_TOOLTIP = "Delete Link Action Tooltip";	//$NON-NLS-1$
	public static final String EDIT_LINK_ACTION_NAME = "Edit Link Action Name";	//$NON-NLS-1$
	public static final String EDIT_LINK_ACTION_TOOLTIP = "Edit Link Action Tooltip";	//$NON-NLS-1$
	public static final String OPEN_LINK_ACTION_NAME = "Open Link Action Name"; //$NON-NLS-1$
	public static final String OPEN_LINK_ACTION_TOOLTIP = "Open Link Action Tooltip"; //$NON-NLS-1$

	/**
	 * Default key-to-text map, shared by every instance; getActionLabels returns this same map
	 * unless actionLabels was assigned first.
	 */
	private static final Map<String, String> DEFAULT_ACTION_LABELS = new HashMap<String, String>();
	static {
		DEFAULT_ACTION_LABELS.put(NEW_LINK_ACTION_NAME, BaseMessages.ManageLinksControl_AddLink);
		DEFAULT_ACTION_LABELS.put(NEW_LINK_ACTION_TOOLTIP, BaseMessages.ManageLinksControl_AddNewLink);
		DEFAULT_ACTION_LABELS.put(EDIT_LINK_ACTION_NAME, BaseMessages.ManageLinksControl_EditLink);
		DEFAULT_ACTION_LABELS.put(EDIT_LINK_ACTION_TOOLTIP, BaseMessages.ManageLinksControl_EditALink);
		DEFAULT_ACTION_LABELS.put(DELETE_LINK_ACTION_NAME, BaseMessages.ManageLinksControl_DeleteLink);
		DEFAULT_ACTION_LABELS.put(DELETE_LINK_ACTION_TOOLTIP, BaseMessages.ManageLinksControl_DeleteALink);
		DEFAULT_ACTION_LABELS.put(OPEN_LINK_ACTION_NAME, BaseMessages.ManageLinksControl_OpenLink);
		DEFAULT_ACTION_LABELS.put(OPEN_LINK_ACTION_TOOLTIP, BaseMessages.ManageLinksControl_OpenALink);
	}

	/**
	 * Column property name taken from the rich-text model's link title feature; the cell editor
	 * column and isLabelProperty both use it.
	 */
	private static final String LINK_NAME_PROPERTY = RichtextPackage.Literals.LINK__TITLE.getName();

	/**
	 * Table row model that either wraps an existing ILink or, for a row being created, holds only
	 * the typed name with a null link until the helper creates one.
	 */
	protected class LinkItem {
		private ILink link;
		/**
		 * Holds the text typed in the cell editor; for a row built from an ILink it stays empty
		 * until doGetValue copies the editor text in.
		 */
		private String linkName= "";	    //$NON-NLS-1$

		public LinkItem(ILink link) {
			this.link = link;
		}

		public LinkItem(String linkName) {
			this.linkName = linkName;
		}

		public ILink getLink() {
			return link;
		}

		public void setLink(ILink link) {
			this.link = link;
		}

		/**
		 * A row without a link shows the typed name; any other row shows the description the link
		 * utility builds from its link.
		 */
		public String getLinkDescription() {
			if (link == null)
				return getLinkName();
			return BaseLinkUtil.getLinkDescription(link);
		}

		public String getLinkName() {
			return linkName;
		}

		public void setLinkName(String linkName) {
			this.linkName = linkName;

		}

		/**
		 * A row with no link yet is never a placeholder; otherwise the link utility decides.
		 */
		public boolean isPlaceHolderLink() {
			if (link == null)
				return false;
			
			return BaseLinkUtil.isPlaceholderLink(link);			
		}
		
		/**
		 * True while the row has no ILink, that is, until directEditAddNewLink or doAddLink stores
		 * the helper's createLink result.
		 */
		public boolean isNewLink() {
			if(link == null)
				return true;
			return false;
		}
	}

	/**
	 * registry for settings which are persistent between sessions
	 */
	private static final String ANNOTATION_POPUP_SETTINGS = "com.ibm.sid.annotations";

	/**
	 * label showing the title of the popup
	 */
	private Label title;

	/**
	 * the helper providing the links shown and edited in this popup
	 */
	private AbstractLinksHelper editPart;
	
	/**
	 * viewer for the link table
	 */
	private LinksTableViewer viewer;
	
	/**
	 * The single editor of the table's only column; the traverse, measure and erase handlers ask
	 * it whether a new row is being edited and how tall a row must be.
	 */
	private LinkCellEditor linkCellEditor;
	
	/**
	 * The new link item in the table
	 */
	private LinkItem newLink;

	/**
	 * Button for adding new links
	 */
	private Button addLinkButton;

	/**
	 * if <code>true</code> the popup will be opened with an empty new node for adding text to it
	 */
	private boolean openInAddMode = false;

	/**
	 * the dialog area composite, used for sizing the link column
	 */
	private Composite parent;
	
	/**
	 * Filled by getDocumentURI on the first lookup that finds a helper, then reused.
	 */
	private URI documentURI = null;
	
	/**
	 * Null until getActionLabels first runs, so a subclass may assign its own map beforehand.
	 */
	protected Map<String, String> actionLabels;

	/**
	 * The four actions are created lazily on first request and then reused, so the viewer must
	 * exist before the first getter call.
	 */
	private IAction openAction;

	protected IAction deleteAction;

	protected IAction editAction;

	private IAction newAction;

    /**
     * The listener fields are built in initializeListeners and registered on the table in
     * createDialogArea; close removes the mouse, traverse and resize listeners.
     */
    private MouseListener tableMouseListener;

    private TraverseListener tableTraverseListener;

    private ControlListener tableResizeListener;

    private Listener tableMeasureListener;

    private Listener tablePaintListener;

    private Listener tableEraseListener;

    /**
     * Row models built from the helper on the first getLinkItems call; null means the next access
     * rebuilds them.
     */
    private List<LinkItem> linkItems;

	/**
	 * Hover tooltip for the table, created in hookToolTipSupport.
	 */
	private DefaultToolTip tableToolTip;
	
	/**
	 * This constructor creates a link popup for the given shell that has the normal behavior
	 * 
	 * @param parent
	 */
	public ManageLinksControl(Shell parent) {
		// Delegates with add mode off, so open shows only the existing links.
		this(parent, false);
	}

	/**
	 * This constructor creates a link popup where you can decide if the popup should be opened in add
	 * mode or not 
	 * 
	 * @param parent
	 * @param openInAddMode 
	 */
	public ManageLinksControl(Shell parent, boolean openInAddMode) {
		super(parent);
		this.openInAddMode = openInAddMode;
	}

	/**
	 * Resolved lazily, so a subclass can install its own map before the first label lookup.
	 */
	protected Map<String, String> getActionLabels() {
		if (actionLabels == null) {
			actionLabels = DEFAULT_ACTION_LABELS;
		}
		
		return actionLabels;
	}

	/**
	 * Enabled only for exactly one selected row; a placeholder row counts only when the document
	 * is writable, because opening a placeholder runs the edit action instead.
	 */
	protected IAction getActionOpen() {
		if (openAction == null) {
			openAction = new SelectionProviderAction(viewer, getActionLabels().get(OPEN_LINK_ACTION_NAME)) {	
				@Override
				public void selectionChanged(IStructuredSelection selection) {
					//find only one selection and is not a placeholder link
					boolean isEnabled = selection.size() == 1;
					if (isEnabled) {
						LinkItem linkItem = (LinkItem) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
						if ((linkItem.isPlaceHolderLink()) && (!isWriteEnabled())) {
							isEnabled = false;
						}
					}
					setEnabled(isEnabled);
				}

				@Override
				public void run() {
					LinkItem linkItem = (LinkItem) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
					openLink(linkItem);
				}
			};
			// Computes the same enablement once at creation, since selectionChanged reacts only to
			// later selection changes.
			IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
			boolean isEnabled = selection.size() == 1;
			if (isEnabled) {
				LinkItem linkItem = (LinkItem) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
				if ((linkItem.isPlaceHolderLink()) && (!isWriteEnabled())) {
					isEnabled = false;
				}
			}
			openAction.setEnabled(isEnabled);
			openAction.setToolTipText(getActionLabels().get(OPEN_LINK_ACTION_TOOLTIP));			
		}
		return openAction;
	}

	/**
	 * Enablement depends on write access alone, not on the selection; run appends an empty row and
	 * opens it in the editor.
	 */
	protected IAction getActionNew() {
		if (newAction == null) {
			newAction = new SelectionProviderAction(viewer, getActionLabels().get(NEW_LINK_ACTION_NAME)) {
				@Override
				public void run() {
					LinkItem linkItem = new LinkItem("");
					editNewLink(linkItem);					
					// Records the current table selection so the viewer's click-to-edit logic
					// compares the next click against it.
					viewer.resetEditSelection();
						
				}
			};
			newAction.setEnabled(isWriteEnabled());
			newAction.setToolTipText(getActionLabels().get(NEW_LINK_ACTION_TOOLTIP));
		}
		return newAction;

	}

	/**
	 * Treated as read-only while no helper or source URI is known; otherwise the UI facade decides
	 * from the document URI.
	 */
	protected boolean isWriteEnabled() {
		URI uri = getDocumentURI();
		if (uri == null)
			return false;
		return UIFacade.getInstance().calculateEditable(uri);		
	}
	
	/**
	 * Edit and delete use this check: at least one selected row and a writable document.
	 */
	protected boolean shouldActionBeEnabled(IStructuredSelection selection) {
		if (selection.size() > 0 && isWriteEnabled())
			return true;

		return false;
	}

	protected IAction getActionEdit() {
		if (editAction == null) {
			editAction = new SelectionProviderEditAction(viewer, getActionLabels().get(EDIT_LINK_ACTION_NAME));
		}
		return editAction;
	}

	protected IAction getActionDelete() {
		if (deleteAction == null) {
			deleteAction = new SelectionProviderDeleteAction(viewer, getActionLabels().get(DELETE_LINK_ACTION_NAME));
		}
		return deleteAction;
	}

	/**
	 * With remove-all-when-shown set, the four actions are added again every time the menu opens;
	 * because the actions are cached, the same instances keep their enablement between openings.
	 */
	protected void initContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");	 //$NON-NLS-1$
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				// the manager will update the enablement of the action depending on its selection provider
				manager.add(getActionNew());

				manager.add(new Separator("OpenCmds")); //$NON-NLS-1$
				manager.add(getActionOpen());

				manager.add(new Separator("EditDeleteCmds")); //$NON-NLS-1$
				manager.add(getActionEdit());
				manager.add(getActionDelete());
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
	}

	/**
	 * One column and one editor; the property name ties the column to the cell modifier, whose
	 * getValue hands the whole LinkItem to the editor.
	 */
	protected void initCellEditor() {		
		viewer.setColumnProperties(new String [] { LINK_NAME_PROPERTY });		
		CellEditor []editors = new CellEditor[1];
		linkCellEditor = new LinkCellEditor((Table) viewer.getControl(), SWT.BORDER);
		editors[0] = linkCellEditor;
		viewer.setCellEditors(editors);		
		viewer.setCellModifier(getLinkCellModifier());
		
	}

	/**
	 * Drops the cached rows so that the next getLinkItems call rebuilds them from the helper.
	 */
	protected void clearLinkItems(){
		linkItems = null;
	}
	
	/**
	 * openCreateLinkDialog turns this off while the target dialog is up; close then does nothing
	 * and returns false.
	 */
	private boolean closeEnabled = true;
	
	/**
	 * Removes the table listeners before the base close, then drops the viewer, title and helper;
	 * after that, hasContents reports false.
	 */
	@Override
	public boolean close() {
		if (closeEnabled) {
			if (viewer != null)
			{
				viewer.getControl().removeMouseListener(tableMouseListener);
				viewer.getControl().removeTraverseListener(tableTraverseListener);
				viewer.getControl().removeControlListener(tableResizeListener);
			}
			boolean retVal = super.close();
			viewer = null;
			title = null;
			editPart = null;
			return retVal;
		}
		return false;
	}
	
	/**
	 * returns the link items that are associated as model with this control
	 * 
	 * @return
	 */
	protected List<LinkItem> getLinkItems() {
		// Built once; later additions and removals change this list directly, so links the helper
		// gains elsewhere appear only after clearLinkItems.
		if(linkItems == null){
			linkItems = new ArrayList<LinkItem>();
			List<ILink> links = editPart.getLinks();
			 
			for(int i = 0; i < links.size(); i++){
				linkItems.add(new LinkItem(links.get(i)));
			}
		}
		return linkItems;
	}

 
	/**
	 * Called by the cell modifier when a new link's name was entered
	 * @param linkItem
	 */
	protected void directEditAddNewLink(LinkItem linkItem){
		// Without write access the row is only repainted; a new row stays in the list with a null
		// link.
		if(!isWriteEnabled()) {
			viewer.refresh(linkItem);
			return;
		}
		
		// Only the typed name is passed, as the title; no href option is given here, unlike in
		// doAddLink.
		Map<Object, Object> options = new HashMap<Object, Object>();
		options.put(RichtextPackage.Literals.LINK__TITLE, linkItem.getLinkName());			

		ILink link = editPart.createLink(options);
		linkItem.setLink(link);
		viewer.refresh(linkItem);
	}
	
	/**
	 * Called by the cell modifier when an existing link's name was edited
	 * @param linkItem
	 */
	protected void directEditModifyLink(LinkItem linkItem) {
		if(!isWriteEnabled()) {
			viewer.refresh(linkItem);
			return;
		}
		
		// Skips the helper call when the link's alternative text already equals the typed name, so
		// leaving the editor without a change writes nothing.
		ILink link = linkItem.getLink();
		if(link.getAlternative() != null && link.getAlternative().equals(linkItem.getLinkName())){
			return;
		}
		Map<Object, Object> options = new HashMap<Object, Object>();
		options.put(RichtextPackage.Literals.LINK__TITLE, linkItem.getLinkName());
		ILink modifiedLink = editPart.modifyLink(link, options);
		linkItem.setLink(modifiedLink);
		viewer.refresh(linkItem, false);
	}
		
	/**
	 * Modify an existing link
	 * 
	 * @param linkItem - the LinkItem that will be associated with the link
	 * @param linkDescription - the description of the link
	 * @param targetURI - the target URI of the link
	 */
	protected void doModifyLink(LinkItem linkItem, String linkDescription, URI targetURI) {
		// Replaces title and href in one helper call and stores the returned link in the row, so
		// later actions on the row use what modifyLink returned.
		ILink link = linkItem.getLink();
		Map<Object, Object> options = new HashMap<Object, Object>();
		options.put(RichtextPackage.Literals.LINK__TITLE, linkDescription);
		options.put(RichtextPackage.Literals.LINK__HREF, targetURI.toString());		
		
		ILink modifiedLink = editPart.modifyLink(link, options);
		linkItem.setLink(modifiedLink);
		viewer.refresh(linkItem, false);
	}
	
	/**
	 * Add a new link
	 * 
	 * @param linkItem - the LinkItem that will be associated with the link
	 * @param linkDescription - the description of the link
	 * @param targetURI - the target URI of the link
	 */
	protected void doAddLink(LinkItem linkItem, String linkDescription, URI targetURI) {		
		
		// Packs the description and target into the option map and then shares the creation path
		// that takes options directly.
		Map<Object, Object> options = new HashMap<Object, Object>();
		options.put(RichtextPackage.Literals.LINK__HREF, targetURI.toString());
		options.put(RichtextPackage.Literals.LINK__TITLE, linkDescription);		
		doAddLink(linkItem, options);
	}
	
	protected void doAddLink(LinkItem linkItem, Map<Object, Object> options) {		
		
		ILink link = editPart.createLink(options);
		// Stops any open editor before the row receives its link; the editor's deactivate clears
		// the model it held.
		viewer.cancelEditing();
		linkItem.setLink(link);
		viewer.refresh(linkItem);
	}

	/**
	 * add the passed link item as new in the table and open it in edit mode
	 * 
	 * @param linkItem
	 */
	protected void editNewLink(LinkItem linkItem) {
		// Remembered so that cancelNewLink can take exactly this row out again.
		newLink = linkItem;
			
		getLinkItems().add(linkItem);
		// Reloads the rows from getLinkItems without relabelling the existing rows and without
		// scrolling to reveal anything.
		viewer.refresh(false, false);

		// When the new row is the only one, pending paint is flushed before the editor is placed
		// on it.
		if(getLinkItems().size() == 1) {
			viewer.getTable().update();
		}
		// Opens the editor on the row's only column, with the modifier's getValue supplying the
		// LinkItem itself.
		viewer.editElement(linkItem, 0);
	}
	 
	@Override
	public void create() {
		// The listener fields must be built before the base create runs createDialogArea, which
		// registers them on the table.
		initializeListeners();	
		super.create();
	}

	/**
	 * Cancels the edit first so that the editor releases the row, then removes the pending row and
	 * reloads the table.
	 */
	protected void cancelNewLink() {
		viewer.cancelEditing();	
		getLinkItems().remove(newLink);
		viewer.refresh(false, false);
	}
	
	protected void initializeListeners() {
		// A double-click opens the link of the selected row; the empty down and up handlers do
		// nothing.
		tableMouseListener = new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				handleDoubleClick(((Table) viewer.getControl()).getSelection());
			}	
			
			@Override
			public void mouseDown(MouseEvent e) { 
			}
			
			@Override
			public void mouseUp(MouseEvent e) {
			}			
		};

		tableTraverseListener = new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// While editing, Escape is handled here: a new row is removed entirely and an
				// existing row keeps its old name. Outside editing, Return acts like a
				// double-click.
				if (viewer.isCellEditorActive()) {					
					if (e.detail == SWT.TRAVERSE_ESCAPE) {
						e.doit = true;
						// Setting the detail to no traversal means Escape only cancels the edit
						// and does not go on to traverse.
						e.detail = SWT.TRAVERSE_NONE;						
						if( linkCellEditor.isEditingNewLink() ) {
							cancelNewLink();						
						} else {
							viewer.cancelEditing();
							
						}
					}
				} else {
					if (e.detail == SWT.TRAVERSE_RETURN) {
						handleDoubleClick(((Table) viewer.getControl()).getSelection());
					}
				}
			}
		};

		tableResizeListener = new ControlListener() {
			public void controlMoved(ControlEvent e) {
			}
			public void controlResized(ControlEvent e) {
				updateColumnWidth();
			}
		};
		
		// Row height follows the editor's preferred height, so the composite holding the text
		// field and the button fits inside a row.
		tableMeasureListener = new Listener() {
			public void handleEvent(Event event) {
				Point p = linkCellEditor.getControl().computeSize(-1, -1);
				event.height = p.y;
			}
		};

		// Draws the row image itself over a background that matches the row state: the popup
		// background for the row being edited, the list-selection color for a selected row while
		// the table has focus, and the table background otherwise.
		tablePaintListener = new Listener() {
			public void handleEvent(Event event) {
				GC gc = event.gc;				
				TableItem item = (TableItem) event.item;
				
				Color background = gc.getBackground();
				
				int index = viewer.getTable().indexOf(item);
				
				Rectangle rect = item.getImageBounds(0);

				// get background for item
				
				if (viewer.isCellEditorActive() && viewer.getTable().getSelection()[0].equals(item)) {
					gc.setBackground(ManageLinksControl.this.COLOR_POPUP_BG);
				} else if (viewer.getTable().isSelected(index)) {					
					if (viewer.getTable().isFocusControl())
						gc.setBackground(viewer.getTable().getShell().getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION ));	
					else
						gc.setBackground(viewer.getTable().getBackground());
				} else {
					gc.setBackground(viewer.getTable().getBackground());	
				}				
				gc.fillRectangle(rect.x, rect.y, rect.width, rect.height);
				
				Image image = item.getImage(0);
				Rectangle bounds = item.getBounds();
				// Centres the image vertically; a row 22 pixels high with a 16-pixel image gives
				// an offset of (22 - 16) / 2 = 3.
				int imageOffset = (bounds.height - image.getBounds().height) / 2 ;
				
				gc.drawImage(item.getImage(0), event.x, event.y + imageOffset);				
				
				// Restores the GC background so that later drawing for the item uses the original
				// color.
				gc.setBackground(background);
				
			}
		};
		
		// Acts only on the selected row while the editor is active: it widens the clip to the full
		// client width and fills it with the popup background, so no selection highlight shows
		// behind the editor.
		tableEraseListener = new Listener() {
			public void handleEvent(Event event) {
				if (viewer.isCellEditorActive()){					
					TableItem item = (TableItem) event.item;
					if (viewer.getTable().getSelection()[0].equals(item)) {
						GC gc = event.gc;						
						
						Rectangle area = viewer.getTable().getClientArea();
						Region region = new Region();
						gc.getClipping(region);
						region.add(event.x, event.y, area.width, event.height);
						gc.setClipping(region);
						region.dispose();
						
						Color background = gc.getBackground();
						Rectangle rect = event.getBounds();
				
						gc.setBackground(ManageLinksControl.this.COLOR_POPUP_BG);
						gc.fillRectangle(rect.x, rect.y, area.width, rect.height);

						gc.setBackground(background);
					}
				}
			}
		};

	}

	/**
	 * methode that returns the content provider for the table of this control
	 * @return
	 */
	protected IStructuredContentProvider getTableContentProvider() {
		// Ignores the input object and returns the cached rows, so the table changes only when
		// LinkItems are added or removed and the viewer is refreshed.
		return new IStructuredContentProvider() {
			public void dispose() { /* NOOP */ }
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { /* NOOP */ }
			public Object[] getElements(Object inputElement) {
				return getLinkItems().toArray();
			}
		};
	}
	
	/**
	 * methode to return the label provider for the table of this control
	 */
	protected ITableLabelProvider getTableLabelProvider() {
		return new ITableLabelProvider() {
			// New rows get the fixed new-link icon; other rows ask the helper for their target's
			// icon, which the popup's resource manager turns into an image.
			public Image getColumnImage(Object element, int columnIndex) {				
				LinkItem linkItem = (LinkItem) element; 
				ImageDescriptor imageDesc = null;

				if(linkItem.isNewLink()) {
					imageDesc = getNewLinkImageDescriptor();
				} else {
					imageDesc = editPart.getTargetImageDescriptor(linkItem.getLink());
				}
				return resourceManager.createImage(imageDesc);	
	        }
			
			public String getColumnText(Object element, int columnIndex) {
				return ((LinkItem ) element).getLinkDescription();
			}

			public void addListener(ILabelProviderListener listener) { /* NOOP */ }
			public void dispose() { /* NOOP */ }

			// Only a change of the link title property makes the viewer relabel a row.
			public boolean isLabelProperty(Object element, String property) {
				return RichtextPackage.Literals.LINK__TITLE.getName().equals(property);
			}
			public void removeListener(ILabelProviderListener listener) { /* NOOP */ }
		};
	}

	protected LinksTableViewer getViewer() {
		return viewer;
	}
	
	protected AbstractLinksHelper getEditPart() {
		return editPart;
	}
	
	/**
	 * Hides rows whose link has the artifact-type relation; rows without a link always pass.
	 */
	protected ViewerFilter []getTableViewerFilters() {
		return new ViewerFilter[]{
			new ViewerFilter(){
				@Override
				public boolean select(Viewer viewer, Object parentElement, Object element) {
					LinkItem linkItem = (LinkItem)element;
					//If this is a link of relation artifact - The Artifact Type ie Requirement Type will not be displayed
					if(linkItem.getLink() != null && ("reqArtifact".equals(linkItem.getLink().getRelation())))
						return false;
					return true;
				}
			}
		};
	}
	/**
	 * adds the table that shows and edits the links
	 */
	protected Control createDialogArea(Composite parent) {
		// Kept for updateColumnWidth, which sizes the column from this composite's client area.
		this.parent = parent;
		parent.setBackground(COLOR_CONTROL_BG);
		// Multi-select table with vertical scrolling; its single column starts 200 pixels wide
		// until open resizes it.
		viewer = new LinksTableViewer(parent, SWT.MULTI | SWT.V_SCROLL);
		Table table = viewer.getTable();

		// add column for the title
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setWidth(200);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		table.setLayoutData(gd);

		viewer.setContentProvider(getTableContentProvider());
		viewer.setLabelProvider(getTableLabelProvider());				
		viewer.setFilters(getTableViewerFilters());
		
		// The listener fields were filled in create, before the base class called this method.
		viewer.getControl().addMouseListener(tableMouseListener);
		viewer.getControl().addTraverseListener(tableTraverseListener);

		// The measure, paint and erase hooks set the row height and draw the image and the
		// backgrounds.
		viewer.getTable().addListener(SWT.MeasureItem, tableMeasureListener);
        viewer.getTable().addListener(SWT.PaintItem, tablePaintListener);
        viewer.getTable().addListener(SWT.EraseItem, tableEraseListener);
		
		// The editor, the context menu and the tooltip all need the viewer, so they are set up
		// after it.
		initCellEditor();
		initContextMenu();
		hookToolTipSupport();
		
		return viewer.getControl();
	}

	/**
	 * Keeps the table and the editor's child widgets out of the popup's background recoloring;
	 * linkCellEditor must already be set, which initCellEditor does in createDialogArea.
	 */
	protected List<Control> getBackgroundColorExclusions() {
		List<Control> list = super.getBackgroundColorExclusions();
		list.add(viewer.getControl());
		Composite cellComposite = (Composite) linkCellEditor.getControl();
		Control[] children = cellComposite.getChildren();
		for (int i = 0; i < children.length; i++) {
			list.add(children[i]);
		}	
		return list;
	}
	
	/**
	 * Loaded from the class's resources on each call; the label provider turns the descriptor into
	 * an image through the resource manager.
	 */
	protected ImageDescriptor getNewLinkImageDescriptor() {
		return org.eclipse.jface.resource.ImageDescriptor.createFromFile(ManageLinksControl.class, "/icons/etool16/new-link.gif");
	}
	
	protected List<Control> getForegroundColorExclusions() {
		List<Control> list = super.getForegroundColorExclusions();
		list.add(viewer.getControl());
		Composite cellComposite = (Composite) linkCellEditor.getControl();
		Control[] children = cellComposite.getChildren();
		for (int i = 0; i < children.length; i++) {
			list.add(children[i]);
		}	
		return list;
	}
	
	/**
	 * opens the link of a single selected item, unless the cell editor is active
	 */
	protected void handleDoubleClick(TableItem[] items) {
		// A double-click during editing belongs to the editor, so nothing opens; a selection of
		// more than one row also opens nothing.
		if (viewer.isCellEditorActive()) {
			return;
		}
		
		if (items != null && items.length == 1) {
			Object data = items[0].getData();
			if (data instanceof LinkItem) {
				LinkItem linkItem = (LinkItem) data;
				openLink(linkItem);
			}
		}
	}

	/**
	 * Placeholder rows are not opened but handed to the edit action, which lets the user choose a
	 * target, and only when the document is writable; the helper opens all other links.
	 */
	protected void openLink(LinkItem linkItem) {
		if (linkItem.isPlaceHolderLink()) {
			if (isWriteEnabled()) {
				getActionEdit().run();
			}
		} else {
			editPart.openLink(linkItem.getLink());			
		}
	}

	/**
	 * adds the button to create a new link and the title label control
	 */
	@Override
	protected Control createTitleControl(Composite parent) {
		// Two-column grid in which the title label stretches and the add button sits at the right
		// end.
		Composite group = new Composite(parent, SWT.NONE);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout(2,false);
		layout.marginHeight = 1;
		group.setLayout(layout);
		
		title = new Label(group, SWT.SHADOW_OUT);
		
		title.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		title.setFont(getTitleFont());
		
		// create new link button
		addLinkButton = new Button(group, SWT.PUSH );
		
		ImageDescriptor imageDesc = org.eclipse.jface.resource.ImageDescriptor.createFromFile(ManageLinksControl.class, "/icons/etool16/addLink.gif");
		addLinkButton.setImage( resourceManager.createImage(imageDesc) );
		
		addLinkButton.setText(getActionLabels().get(NEW_LINK_ACTION_NAME));

		addLinkButton.setFont(JFaceResources.getDialogFont());
		addLinkButton.setToolTipText( getActionLabels().get(NEW_LINK_ACTION_TOOLTIP));
				
		// The button runs the same new-link action as the context menu.
		addLinkButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				getActionNew().run();
			}
		});		
		
		addLinkButton.setLayoutData(new GridData(GridData.END, GridData.BEGINNING, false, false));
		
		return group;
	}
	
	/**
	 * returns the settings for the popup
	 * 
	 * @return the dialog settings
	 */
	protected IDialogSettings getDialogSettings() {
	    // Creates the named section in the plugin's dialog settings on first use, so later calls
	    // get the same section back.
	    IDialogSettings settings = CommonUIPlugin.getPlugin().getDialogSettings().getSection(ANNOTATION_POPUP_SETTINGS);
		if ( settings == null ) {
			settings = CommonUIPlugin.getPlugin().getDialogSettings().addNewSection(ANNOTATION_POPUP_SETTINGS);			
		}
		return settings;		
	}
	
	protected URI getDocumentURI()
	{
		// Nothing is cached while the helper is missing, so calls before setInput return null and
		// a later call resolves the URI.
		if(documentURI == null)
		{
			if(getEditPart() == null)
			{
				return null;
			}
			documentURI = getEditPart().getSourceURI();
		}
		return documentURI;
	}
	
	protected String getStatusFieldText() {
		return STATUS_MESSAGE;
	}

	/**
	 * checks if the popup has contents to show
	 * 
	 * @return <code>true</code> if the title control exists
	 */
	public boolean hasContents() {
		// The title exists only between createTitleControl and close.
		if (title != null ) {
			return true;
		}
		return false;
	}

	public boolean isFocusControl() {
		// Counts focus only in the add button or in the table control itself.
		if (!addLinkButton.isFocusControl() && !viewer.getControl().isFocusControl()) {
			return false;
		}
		return true;
	}

	protected void hookToolTipSupport() {
		// Builds the tooltip on each hover: the target name, a line break, then the decoded
		// resolved URI; external links show a fixed external label instead of a name.
		tableToolTip = new DefaultToolTip(viewer.getTable(), ToolTip.NO_RECREATE, false) {
			protected String getText(Event event) {				
				LinkItem linkItem = getHoverLinkItem(event);
				
				// Fallback for no row under the pointer, a new row, a placeholder row, or an empty
				// resolved URI.
				String toolTip = TARGET_UNDEFINED;
				if(linkItem == null)
				{
					return toolTip;
				}
				if (linkItem.isNewLink()){
					return toolTip;
				}

				if (linkItem.isPlaceHolderLink()) {					
					return toolTip;
				}

				String href = editPart.getResolvedURI(linkItem.getLink()).toString();

				if (href == null || href.length() == 0) {
					return toolTip;
				}
								
				// Decodes percent escapes, so a resolved URI containing %20 shows a space.
				toolTip = URI.decode(href);
				String name = null;			
				if (!BaseDocumentUtil.isExternalURI(linkItem.getLink().getHref())){
					name = editPart.getTargetName(linkItem.getLink());
				}
				else
				{
					name = BaseMessages.ManageLinksControl_ExternalURL;
				}
	
				// Without a name, the tooltip is only the decoded URI.
				if (name != null) {
					toolTip = new StringBuilder(name).append("\n").append(toolTip).toString();
				}				
				return toolTip;
			}
			
			private LinkItem getHoverLinkItem(Event event) {
				TableItem item = viewer.getTable().getItem(new Point (event.x, event.y));				
				
				if (null != item ) {
					return (LinkItem) item.getData();					
				}
				return null;				
			}


			@Override
		    public Point getLocation(Point tipSize, Event event) {
		    	// Placed 20 pixels below the current cursor position, whatever the event position,
		    	// so the pointer does not cover the text.
		    	Point pt = ManageLinksControl.this.getShell().getDisplay().getCursorLocation();
		        pt.y += 20;
		        return pt;
		    }
			
			// Using the cell as the tooltip area, together with NO_RECREATE, means the tooltip is
			// rebuilt only when the pointer moves to another cell.
			protected Object getToolTipArea(Event event) {
				return viewer.getCellAt(new Point(event.x, event.y));
			}
		};
		tableToolTip.activate();		
	}
	
	/**
	 * Fits the single column to the dialog area minus the table trim and COLUMN_ADJUST; it runs on
	 * open, on resize and after each applied edit.
	 */
	protected void updateColumnWidth() {
		Table table = viewer.getTable();

		Rectangle area = parent.getClientArea();
		
		// update the width of the first column so the item can occupy the width of the popup
		int width = area.width - table.computeTrim(0, 0, 0, 0).width;

		width -= COLUMN_ADJUST;
		
		TableColumn column = viewer.getTable().getColumn(0);
		column.setWidth(width);
	}

	/**
	 * sets the links helper as model for this control
	 * 
	 * @param input the {@link AbstractLinksHelper} providing the links
	 */
	public void setInput(Object input) {
		
		// Expects the links helper; the cast below throws for any other input.
		assert(input instanceof AbstractLinksHelper);	
		
		editPart = (AbstractLinksHelper)input;
		
		// Needs createTitleControl and createDialogArea to have run, since title and viewer are
		// used directly.
		title.setText(editPart.getLabel());
		
		// The helper's object becomes the viewer input, but the rows themselves still come from
		// getLinkItems.
		viewer.setInput(editPart.getObjectToEdit());
	}

	protected ICellModifier getLinkCellModifier() {
		return new ICellModifier(){

			// Every cell counts as editable; write access is checked later, in the direct-edit
			// methods.
			public boolean canModify(Object element, String property) {				
				return true;
			}

			public Object getValue(Object element, String property) {
				// The editor receives the row itself, not a string, and reads the text from it in
				// doSetValue.
				return (LinkItem) element;
			}

			public void modify(Object element, String property, Object value) {
				// The element here is the TableItem, not the LinkItem, and the row's name was
				// already set by the editor's doGetValue.
				if(value == null)
					return;
				LinkItem linkItem = (LinkItem) ((TableItem)element).getData();								
				// A blank name is dropped: "  " trims to "", so the row is only repainted, and a
				// new row keeps its null link.
				if (linkItem.getLinkName().trim().equals("")){ 					
					viewer.refresh(linkItem, false);
				} else if( linkItem.isNewLink() ) {							
					directEditAddNewLink(linkItem);					
				}
				else {
					directEditModifyLink(linkItem);				
				}				
			}
			
		};
	}
	

	/**
	 * Column sizing and the resize listener need the shell's laid-out area, so they come after the
	 * base open.
	 */
	public int open() {
		int code = super.open();
		updateColumnWidth();
		parent.addControlListener(tableResizeListener);

		// The add button follows write access, checked here because the helper is set after the
		// widgets are created.
		addLinkButton.setEnabled(isWriteEnabled());
			
	    // In add mode, a row with the default description starts in the editor right away.
	    if (openInAddMode && (isWriteEnabled()))
	    {
			LinkItem linkItem = new LinkItem(BaseLinkUtil.DEFAULT_LINK_DESCRIPTION);
			editNewLink(linkItem);
	    }
	    
		return code;
	}	
	
	/**
	 * Needs a fragment from the helper's edit part; without one, nothing happens.
	 */
	protected void openCreateLinkDialog(LinkItem linkItem) {
		
		IFragment fragment = getSelectedFragment();
		if (fragment == null) {
			return;
		}
		// While the link dialog runs, closing is blocked and the popup is hidden; both are
		// restored afterwards, even when the dialog returns no link.
		setCloseEnabled(false);
		setVisible(false);
		ILink targetLink = LinkingFacade.getInstance().createGenericElementLink(getParentShell(), fragment.getLocationId(), "", null);
		if (targetLink != null)
		{
			URI targetURI = targetLink.getHref();
			String linkDescription = targetLink.getAlternative();
			
			// A row without a link gets a new link; a row with a link has its title and href
			// changed together.
			if (linkItem.isNewLink()) {				
				doAddLink(linkItem, linkDescription, targetURI);
				
			} else {			
				doModifyLink(linkItem, linkDescription, targetURI);
			}
		}
		setVisible(true);
		setFocus();
		setCloseEnabled(true);			
	}
	
	protected AbstractLinksHelper getAbstractLinksHelper() {
		return editPart;
	}

	/**
	 * Edit acts on the first selected row and opens the target dialog for it.
	 */
	public class SelectionProviderEditAction extends SelectionProviderAction {
		public SelectionProviderEditAction(ISelectionProvider provider, String text) {
			super(provider, text);
			// Initial enablement comes from the current selection, since selectionChanged fires
			// only on later changes.
			if (provider.getSelection() instanceof IStructuredSelection) {
				IStructuredSelection selection = (IStructuredSelection) provider.getSelection();
				setEnabled(shouldActionBeEnabled(selection));
			}
			setToolTipText(getActionLabels().get(EDIT_LINK_ACTION_TOOLTIP)); 
		}

		public void selectionChanged(IStructuredSelection selection) {
			setEnabled(ManageLinksControl.this.shouldActionBeEnabled(selection));
		}

		public void run() {
			LinkItem linkItem = (LinkItem) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
			openCreateLinkDialog(linkItem);
			viewer.resetEditSelection();
		}
	}

	/**
	 * Deletes the link of every selected row through the helper; rows whose deletion the helper
	 * refuses stay in the table.
	 */
	public class SelectionProviderDeleteAction extends SelectionProviderAction {
		public SelectionProviderDeleteAction(ISelectionProvider provider, String text) {
			super(provider, text);
			if (provider.getSelection() instanceof IStructuredSelection) {
				IStructuredSelection selection = (IStructuredSelection) provider.getSelection();
				setEnabled(shouldActionBeEnabled(selection));
			}
			setToolTipText(getActionLabels().get(DELETE_LINK_ACTION_TOOLTIP)); 
		}

		public void selectionChanged(IStructuredSelection selection) {
			setEnabled(ManageLinksControl.this.shouldActionBeEnabled(selection));
		}

		@SuppressWarnings("unchecked")
		public void run() {
			IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
			Iterator<LinkItem> i = selection.iterator();
			while (i.hasNext()) {
				LinkItem linkItem = i.next();				
				if (editPart.deleteLink(linkItem.getLink()))
					linkItems.remove(linkItem);
			}
			
			// Reloads from the shortened row list and records the new selection for click-to-edit.
			viewer.refresh(false, false);
			viewer.resetEditSelection();
		}

	}

	/**
	 * TableViewer with its own edit activation: a second single click on an already selected row
	 * opens the editor after the double-click delay, unless a double-click arrives first.
	 */
	protected class LinksTableViewer extends TableViewer {

		/**
		 * Cleared by a double-click so that the pending delayed activation is skipped.
		 */
		private boolean activateEdit = true;

		/**
		 * The selection as it was before the latest click; the clicked row is compared against it.
		 */
		private TableItem[] preSelection = null;

		public LinksTableViewer(Composite parent, int style) {
			super(new Table(parent, style));
		}

		/**
		 * Maps a table point to the cell under it, or returns null between rows; the tooltip area
		 * uses it.
		 */
		protected ViewerCell getCellAt(Point point) {
			ViewerRow row = getViewerRow(point);
	    		if (row != null) {
	    			return row.getCell(point);
	    		}
			return null;
		}

		// work-around widget specific method we need in hooking support
		@Override
		protected Item getItemAt(Point p) {
			return getTable().getItem(p);
		}
		
		/**
		 * Called after actions change the selection, so the next click is compared against the
		 * current selection.
		 */
		public void resetEditSelection() {
			preSelection = getTable().getSelection();
		}

		/**
		 * Replaces the viewer's default editing hook with the delayed second-click logic below.
		 */
		protected void hookEditingSupport(Control control) {
			
			control.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseDoubleClick(MouseEvent e) {
					activateEdit = false;
				}

				@Override
				public void mouseDown(final MouseEvent e) {
					// Only the primary mouse button can start an edit.
					if (e.button != 1) {
						return;
					}

					Point point = new Point(e.x, e.y);
					TableItem item = (TableItem) getItemAt(point);
					if (null != item) {
						// A click on the row's image never starts editing.
						Rectangle bounds = item.getImageBounds(0);
						if (bounds.contains(point)) {
							item = null;
						}
					}

					// Control-clicks and Shift-clicks only change the selection and never start an
					// edit.
					if ((item != null) && (preSelection != null) && ((e.stateMask & SWT.CTRL) == 0)
							&& ((e.stateMask & SWT.SHIFT) == 0)) {
						for (int i = 0; i < preSelection.length; i++) {
							// a click on an already selected item activates the editor after the double-click time
							if (item.equals(preSelection[i])) {
								ViewerRow row = LinksTableViewer.this.getViewerRow(point);
								final ViewerCell cell = row.getCell(point);
								if (cell != null) {
									activateEdit = true;
									Runnable timer = new Runnable() {
										public void run() {
											if (activateEdit) {
												ColumnViewerEditorActivationEvent event = new ColumnViewerEditorActivationEvent(
														cell, e);
												triggerEditorActivationEvent(event);
											}
										}
									};
									// Waits the platform double-click time; with a 500 ms
									// double-click time, a second click at 300 ms clears
									// activateEdit and the timer then does nothing.
									Display.getCurrent().timerExec(Display.getCurrent().getDoubleClickTime(), timer);
								}
							}
						}
						// remember pre-selection
						preSelection = getTable().getSelection();
					} else {
						// remember pre-selection
						preSelection = getTable().getSelection();
					}
				}

				
			});
		}
		
		@Override
		protected void triggerEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
			// Every activation is marked programmatic, and the default activation strategy accepts
			// programmatic events, so the delayed click opens the editor.
			event.eventType = ColumnViewerEditorActivationEvent.PROGRAMMATIC;
			super.triggerEditorActivationEvent(event);
		}
	}

	protected void setCloseEnabled(boolean closeEnabled)
	{
		this.closeEnabled  = closeEnabled;
	}


	/**
	 * Editor made of a text field for the name and a set-target button that is shown only for new
	 * rows; doSetValue sets the row it edits and deactivate clears it.
	 */
	public class LinkCellEditor extends CellEditor
	{		
		LinkItem linkCellModel;
		Composite linkComposite;
		Button targetButton;
		CustomText linkDescriptionText;
		
		public LinkCellEditor(Table parent) {
			super(parent);
		}

		public LinkCellEditor(Table parent, int style) {
			super(parent, style);
		}

		public void activate()
		{
			// For a new row the target button is shown and the add button is disabled until
			// deactivate enables it again.
			if( linkCellModel.isNewLink() ) {
				targetButton.setVisible(true);				
				addLinkButton.setEnabled( false ); 				
				setInfoText(STATUS_MESSAGE_NEW_LINK);
			} else {
				targetButton.setVisible(false);				
				setInfoText(STATUS_MESSAGE_EDIT);
			}
		}
		
		public void deactivate() {
			// The widget updates are skipped once the add button is disposed, but the model is
			// cleared in every case, so later focus or click events see no row.
			if(!addLinkButton.isDisposed()){				
				addLinkButton.setEnabled(isWriteEnabled() );
				setInfoText(getStatusFieldText());
			}
			super.deactivate();
			linkCellModel = null;
		}
		
		protected Control createControl(Composite table) {
			linkComposite = new Composite(table, SWT.NONE);			
			GridLayout layout = new GridLayout(2,false);
			layout.marginHeight = 1;
			layout.marginWidth = 0;
			layout.horizontalSpacing = 2;
			layout.verticalSpacing = 0;
			linkComposite.setLayout(layout);
			GridData gd = new GridData(GridData.FILL, GridData.CENTER, true, false);
			linkComposite.setLayoutData(gd);					
					
			linkDescriptionText = new CustomText(linkComposite,  SWT.SINGLE | SWT.BORDER , BaseLinkUtil.DEFAULT_LINK_DESCRIPTION);
			linkDescriptionText.setFont(table.getFont());
			// limit the text to the height of a single line
			gd = new GridData(GridData.FILL, GridData.CENTER, true, false);
			// Measures one line of text in the field's font and uses its height as the height
			// hint, which keeps the field one line tall.
			GC gc = new GC(linkDescriptionText);
			gc.setFont(linkDescriptionText.getFont());
			int height = gc.textExtent(BaseMessages.ManageLinksControl_SetTarget).y;  
			gc.dispose();
			gd.heightHint = height;

			linkDescriptionText.setLayoutData(gd);
						
			targetButton = new Button(linkComposite, SWT.PUSH );			
			targetButton.setFont(JFaceResources.getDialogFont());				
			targetButton.setText(BaseMessages.ManageLinksControl_SetTargetAction);
			
			gd = new GridData(GridData.END, GridData.CENTER, false, false);			
			gc = new GC(targetButton);
			gc.setFont(targetButton.getFont());
			height = gc.textExtent(BaseMessages.ManageLinksControl_SetTargetAction).y;
			gc.dispose();			
			// The button's height hint is its text height plus 6; with text 15 pixels high the
			// hint is 21.
			gd.heightHint = height + 6;
			targetButton.setLayoutData(gd);
				
			addListeners();			
			return linkComposite;
		}
		
		protected void addListeners() {
			linkDescriptionText.addFocusListener(new FocusListener() { 
				public void focusGained(FocusEvent e) { 
				
				}	
				
				public void focusLost(FocusEvent e) {
					// Losing focus commits only edits of existing rows; a new row stays open so
					// the user can reach the target button.
					if( linkCellModel == null )
						return;
					if( !linkCellModel.isNewLink() ) {
						fireApplyEditorValue();
						deactivate();												
					} 			
				}	
			});			
			
			linkDescriptionText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					// Copies the text into the row model on every keystroke.
					doGetValue();
				}
			});
			
			linkDescriptionText.addSelectionListener(new SelectionAdapter(){
				// Enter always commits an existing row, but commits a new row only when its name
				// is not blank.
				public void widgetDefaultSelected(SelectionEvent e) {
					if(linkCellModel.isNewLink()) {
						if(linkDescriptionText.getText().trim().length()>0) {
							fireApplyEditorValue();
							deactivate();								
						}
					} else {
						fireApplyEditorValue();
						deactivate();
					}					
				}
			});
			
			targetButton.addSelectionListener(new SelectionAdapter() { 
				public void widgetSelected(SelectionEvent e) { 
					// Takes the row from the table selection, which is the row being edited.
					IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
					LinkItem linkItem = (LinkItem) selection.getFirstElement();
					openCreateLinkDialog(linkItem);
				}	
			});
			
			targetButton.addTraverseListener(new TraverseListener(){
				public void keyTraversed(TraverseEvent e) {
					// The Tab keys move between the text field and the button instead of leaving
					// the editor.
					if (e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
						e.detail = SWT.TRAVERSE_NONE;
						linkDescriptionText.setFocus();
					}
				}
		
			});
			
			linkDescriptionText.addTraverseListener(new TraverseListener(){
				public void keyTraversed(TraverseEvent e) {
					if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
						e.detail = SWT.TRAVERSE_NONE;
						targetButton.setFocus();
					}
				}		
			});
			
			linkComposite.addMouseListener(new MouseAdapter(){
				public void mouseDown(MouseEvent e) {
					fireApplyEditorValue();
					deactivate();
				}
			});
			
			// Hitting the table anywhere other than the cell editor leads to deactivation of the cell editor		
			viewer.getTable().addMouseListener(new MouseAdapter (){
				public void mouseDown(MouseEvent e) {
					// A non-blank new name is committed and a blank one removes the row; clicks
					// during an edit of an existing row are not handled here.
					if(isEditingNewLink()) {
						if(linkDescriptionText.getText().trim().length() > 0) {
							fireApplyEditorValue();
							deactivate();							
						} else {
							cancelNewLink();
						}
					}
				}
			});
		}

		protected Object doGetValue() {
			// Writes the current text into the row model and returns the row itself, which the
			// modifier then receives as its value.
			linkCellModel.setLinkName(linkDescriptionText.getText());								
			return linkCellModel;
		}
		
		protected void doSetFocus() {
			linkDescriptionText.setFocus();
		}
		
		protected void doSetValue(Object value) {
			linkCellModel = (LinkItem) value;
			// Shows the link's description, or the typed name for a new row.
			linkDescriptionText.setText(linkCellModel.getLinkDescription());
		}
		
		@Override
		protected void fireApplyEditorValue() {
			super.fireApplyEditorValue();
			// Fits the column again once the modifier has applied the value.
			updateColumnWidth();
		}

		public boolean isEditingNewLink() {
			if (null != linkCellModel && linkCellModel.isNewLink()) 
				return true;
			return false;
		}
	}

	public IFragment getSelectedFragment() {
		// The helper's edit part is used directly when it is a fragment and is adapted to one
		// otherwise; the result is null when there is no edit part.
		EditPart editpart = getEditPart().getPart();
		
		if(editpart == null) {
			return null;
		}
		
		return (editpart instanceof IFragment) ?
				(IFragment) editpart :
					editpart.getAdapter(IFragment.class);
	}	
}

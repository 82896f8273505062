/*
 * Abstract header section for a form-based editor working on an ScmItemWorkingCopy.
 * createEditorHeader decorates the heading and sets the title and image. It also adds a refresh
 * action, which is also the editor's global refresh handler, and a save button to the toolbar, and
 * can add a context menu and title drag support. Subclasses supply the title, the image, whether a
 * menu or drag support is wanted, the selection provider, the drag object and the dirty listener.
 * Listeners registered on the working copy keep the busy indicator, the save button and the
 * refresh action in step with its dirty and busy state, and dispose removes them.
 */
package com.ibm.team.filesystem.ui.editors;

import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.jface.JazzResources;
import com.ibm.team.jface.viewerutilities.ContextMenuHelper;
import com.ibm.team.repository.rcp.common.IChangeListener;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.TextActionHandler;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class ScmItemEditorHeader extends AbstractFormPart {
	private IEditorPart fEditor;
	private IManagedForm fHeader;
	private ScmItemNamePart fNamePart;
	private ScmItemWorkingCopy fWorkingCopy;
	/**
	 * Owned by the form head control, so images created through it are released when that control
	 * is disposed.
	 */
	private LocalResourceManager fLocalResourceManager;
	private IChangeListener fBusyListener;
	private IChangeListener fDirtyListener;
	private Button fSaveButton;
	private Action fRefreshAction;
	/**
	 * Key under which the save error is kept in the message manager, so setSaveError can replace
	 * or remove that message alone.
	 */
	private enum ERROR_CLASS { SAVE }
	
	/**
	 * The two flags record whether the menu and drag support have been set up; nothing resets
	 * them.
	 */
	private boolean fIsMenuCreated = false;
	private boolean fIsDragSupportAdded = false;

	public ScmItemEditorHeader(IEditorPart editor, IManagedForm header, ScmItemWorkingCopy workingCopy,	ScmItemNamePart namePart) {
		fEditor = editor;
		fHeader = header;
		fWorkingCopy = workingCopy;
		fNamePart = namePart;
		fLocalResourceManager = new LocalResourceManager(JFaceResources.getResources(), header.getForm().getForm().getHead());
	}
	
	/**
	 * The toolbar must exist before onBusyStateChanged runs at the end, because updateEnablement
	 * uses the save button and the refresh action it creates. The busy listener is registered
	 * first so busy changes are seen from the start.
	 */
	public void createEditorHeader() {
		FormToolkit toolkit = fHeader.getToolkit();
		toolkit.decorateFormHeading(fHeader.getForm().getForm());
		fBusyListener = getBusyListener();
		if (fBusyListener != null) fWorkingCopy.addListener(fBusyListener);
		
		// Create the title
		updateTitle();
        AbstractFormPart namePart = getNamePart();
        if (namePart != null) {
        	fHeader.addPart(getNamePart());
        }
		createToolbar();
		addDragSupportIfNeeded();
		createMenuIfNeeded();
		
		onBusyStateChanged();
	}
 	
	public ScmItemNamePart getNamePart() {
		return fNamePart;
	}
	
	// Properties
	
	public abstract String getTitleText();
	
	public abstract ImageDescriptor getTitleImageDescriptor();
	
	/**
	 * A null title or image leaves the form's current text or image unchanged.
	 */
	protected void updateTitle() {
		String title = getTitleText();
		if (title != null) {
			fHeader.getForm().setText(title);
		}
		ImageDescriptor image = getTitleImageDescriptor();
		if (image != null) {
			fHeader.getForm().setImage(JazzResources.getImageWithDefault(fLocalResourceManager, image));
		}
	}
	
	// Menus

	public abstract boolean isMenuNeeded();
	
	public boolean isMenuCreated() {
		return fIsMenuCreated;
	}
	
	/**
	 * Called from createEditorHeader and again each time the working copy stops being busy;
	 * isMenuNeeded decides each time. The reflow lays the heading out again once the menu is
	 * attached.
	 */
	private void createMenuIfNeeded() {
		if (isMenuNeeded()) {
			createContextMenu(fHeader.getForm().getForm());
			fHeader.getForm().reflow(true);
			fIsMenuCreated = true;
		}
	}
	
	public abstract ISelectionProvider getMenuSelectionProvider();

	/**
	 * The menu is emptied before each showing and the listener rebuilds the standard groups. It is
	 * registered with the editor site only when it is a MenuManager and a selection provider
	 * exists, so other plug-ins can contribute to it.
	 */
	private void createContextMenu(Form form) {
		IMenuManager menuMgr = form.getMenuManager();
		menuMgr.add(new Separator("additions")); //$NON-NLS-1$
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				ContextMenuHelper.buildStandardContextMenuGroups(manager);
				ContextMenuHelper.addNewSubmenu(manager, false);
			}
		});
		
		if (menuMgr instanceof MenuManager) {
			ISelectionProvider selectionProvider = getMenuSelectionProvider();
			if (selectionProvider != null) {
				fEditor.getSite().registerContextMenu(fEditor.getSite().getId(), (MenuManager) menuMgr, 
						selectionProvider);
			}
		}
	}
	
	// Drag Support

	public abstract boolean isDragSupportNeeded();
	
	private void addDragSupportIfNeeded() {
		if (isDragSupportNeeded()) {
			addDragSupport();
			fIsDragSupportAdded = true;
		}
	}
	
	public boolean isDragSupportAdded() {
		return fIsDragSupportAdded;
	}
	
	/**
	 * Return the object to use in drag and drop for the editor, or
	 * <code>null</code> to cancel the drag.
	 */
	public abstract Object getDragObject();
	
	private void addDragSupport() {
		DragSourceAdapter dragSourcelistener = new DragSourceAdapter() {
			// A null drag object cancels the drag; otherwise it goes into LocalSelectionTransfer
			// as a one-element selection.
			public void dragStart(DragSourceEvent event) {
				Object element = getDragObject();
				if (element == null) {
					event.doit = false;
				} else {
					LocalSelectionTransfer.getTransfer().setSelection(new StructuredSelection(element));
				}
			}
			public void dragSetData(DragSourceEvent event) {
				if (LocalSelectionTransfer.getTransfer().isSupportedType(event.dataType)) {
					event.data = LocalSelectionTransfer.getTransfer().getSelection();
				}
			}
			// Clears the transfer's selection when the drag ends, so it is not kept afterwards.
			public void dragFinished(DragSourceEvent event) {
				LocalSelectionTransfer.getTransfer().setSelection(null);
			}
		};	
		fHeader.getForm().getForm().addTitleDragSupport(21,
				new Transfer[] { LocalSelectionTransfer.getTransfer() }, dragSourcelistener);
	}
	
	// Tool bar

	private void createToolbar() {
		IToolBarManager toolbarManager = fHeader.getForm().getToolBarManager();
		// If the working copy is dirty, the user must confirm discarding the changes; declining
		// returns without refreshing.
		fRefreshAction = new Action(Messages.ScmEditorHeader_RefreshActionText, IAction.AS_PUSH_BUTTON) {
			public void runWithEvent(Event event) {
				if (fWorkingCopy.isDirty()) {
					String title = Messages.ScmEditorHeader_DiscardTitle;
					String message = Messages.ScmEditorHeader_DiscardMsg;
					if (!DialogUtil.openConfirm(fEditor.getSite().getShell(), title, message, MessageDialog.WARNING, false)) {
						return;
					}
				}
				fWorkingCopy.refresh();
			}
		};
		fRefreshAction.setImageDescriptor(ImagePool.REFRESH_ICON);
		fRefreshAction.setToolTipText(Messages.ScmEditorHeader_RefreshToolTip);
		toolbarManager.add(fRefreshAction);
		// add global refresh action for key binding (F5)
		fEditor.getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.REFRESH.getId(), fRefreshAction);

		// The button is created only when the toolbar builds this control, so fSaveButton is null
		// until then. It starts enabled only if the working copy is dirty, and clicking it saves
		// through the page without a confirmation prompt.
		ControlContribution save = new ControlContribution("save") { //$NON-NLS-1$
			protected Control createControl(Composite parent) {
				fSaveButton = fHeader.getToolkit().createButton(parent, Messages.ScmEditorHeader_SaveButtonText, 
						SWT.PUSH);
				fSaveButton.setBackground(null);
				fSaveButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						fEditor.getSite().getPage().saveEditor(fEditor, false);
					}
				});
				fSaveButton.setEnabled(fWorkingCopy.isDirty());
				return fSaveButton;
			}
		};
		toolbarManager.add(save);
		toolbarManager.update(false);

		// Supplied by the subclass; a null listener is not registered.
		fDirtyListener = getDirtyListener();
		if (fDirtyListener != null) fWorkingCopy.addListener(fDirtyListener);
	}
	
	// Dirty and busy state
	
	/**
	 * Return a listener to handle "busy" state changes for the editor working copy.
	 * The default implementation only listens for "busy" property changes.
	 * Subclasses may override this method; returning <code>null</code> adds no listener.
	 */
	public IChangeListener getBusyListener() {
		// The default listener reacts only to the "busy" property; any other property is ignored.
		return new IChangeListener() {
			public void changed(Object source, Object property) {
				if (property == "busy") { //$NON-NLS-1$
					onBusyStateChanged();
				}
			}
		};
	}
	
	public abstract IChangeListener getDirtyListener();
	
	/**
	 * Save is enabled only when dirty and not busy, and refresh only when the working copy is not
	 * a creation and not busy. For example, dirty and not busy enables both, and busy disables
	 * both. This needs the toolbar created first.
	 */
	public void updateEnablement() {
		boolean dirty = fWorkingCopy.isDirty();
		boolean busy = fWorkingCopy.isBusy();
		fSaveButton.setEnabled(dirty && !busy);
		fRefreshAction.setEnabled(!fWorkingCopy.isCreation() && !busy);
	}

	public void onDirtyStateChanged() {
		updateEnablement();
	}
	
	/**
	 * Whenever the working copy becomes idle, it tries again to add drag support and the menu,
	 * then updates enablement.
	 */
	public void onBusyStateChanged() {
		boolean busy = fWorkingCopy.isBusy();
		fHeader.getForm().setBusy(busy);
		// Add drag support after activities are complete
		if (!busy) {
			addDragSupportIfNeeded();
			createMenuIfNeeded();
		}
		updateEnablement();
	}
	
	// Error handling
	
	public void setSaveError(String messageText) {
		// A null text clears the save error; otherwise the message under the same key is replaced
		// with an error.
		if (messageText == null) {
    		fHeader.getMessageManager().removeMessage(ERROR_CLASS.SAVE);
    	} else {
    		fHeader.getMessageManager().addMessage(ERROR_CLASS.SAVE, messageText, null, IMessageProvider.ERROR);
    	}
	}
	
	// Dispose
	
	public void dispose() {
		// Removes only the listeners that were registered, meaning those that were not null.
		if (fBusyListener != null) fWorkingCopy.removeListener(fBusyListener);
		if (fDirtyListener != null) fWorkingCopy.removeListener(fDirtyListener);
	}

	public void setFocus(){
		// Does nothing when there is no name part.
		AbstractFormPart namePart = getNamePart();
		if(namePart != null){
			namePart.setFocus();
		}
	}

	public void addTextControls(TextActionHandler textActionHandler) {
		// Needs a non-null name part, unlike setFocus, which checks for one.
		fNamePart.addTextControls(textActionHandler);
	}
}

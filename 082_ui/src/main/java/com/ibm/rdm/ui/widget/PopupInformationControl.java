/*
 * Builds a workbench popup dialog that serves as a text-hover information control, with a thin
 * coloured border, a status line and a dialog menu. Construction calls create(), which first sets
 * up a resource manager and then builds the widgets through the PopupDialog hooks overridden here.
 * Opening the title menu area takes the active part's key binding service and registers a handler,
 * so the show-view-menu command opens this popup's menu. close() undoes that registration,
 * restores the saved binding scopes and disposes the resource manager. The IInformationControl
 * methods mostly forward to the shell.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.ui.RDMUIMessages;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlExtension;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ActionHandler;
import org.eclipse.ui.commands.HandlerSubmission;
import org.eclipse.ui.commands.Priority;

public abstract class PopupInformationControl extends PopupDialog implements
		IInformationControl, IInformationControlExtension,
		IInformationControlExtension2 {
	/**
	 * Key binding service of the workbench part that was active when the title menu area was
	 * built; null until then and after close.
	 */
	private IKeyBindingService service;
	/**
	 * Scopes the service had before they were narrowed; non-null exactly while narrowed, so they
	 * are saved only once and restored only once.
	 */
	private String[] bindingScopes;
	private IAction menuAction;
	private HandlerSubmission handler;
	protected static final Color COLOR_POPUP_BG = new Color(null, 224, 233, 246);
	protected static final Color COLOR_CONTROL_BG = ColorConstants.white;
	protected static final Color COLOR_POPUP_FG = new Color(null, 60, 114, 200);
	protected static final Color COLOR_INFO_FG = new Color(null, 150, 152, 156);
	protected ResourceManager resourceManager;
	
	
	public PopupInformationControl(Shell parent) {
		this(parent, SWT.RESIZE, true, true, true, true, "", ""); 
	}
	
	public PopupInformationControl(Shell parent, int shellStyle, 
			boolean takeFocusOnOpen, 
			boolean persistBounds,
			boolean showDialogMenu, 
			boolean showPersistAction,
			String titleText, 
			String infoText) {
		super(parent, shellStyle, takeFocusOnOpen, persistBounds,
				showDialogMenu, showPersistAction, titleText, infoText);
		// create() runs inside the constructor, so subclass overrides of the creation hooks and
		// getStatusFieldText run before any subclass fields assigned after super(...) are set.
		create();
		setInfoText(getStatusFieldText());
	}	
	
	public void addDisposeListener(DisposeListener listener) {
		getShell().addDisposeListener(listener);
	}

	public void addFocusListener(FocusListener listener) {
		getShell().addFocusListener(listener);
	}

	protected void addHandlerAndKeyBindingSupport() {
		// menuAction must already be set, since it is dereferenced when the handler is built
		// below.
		if (bindingScopes == null && service != null)
		{
			bindingScopes = service.getScopes();
			service.setScopes(new String[] {"org.eclipse.ui.contexts.window"}); //$NON-NLS-1$
		}
		
		if (handler == null)
		{
			// Binds the show-view-menu command id to menuAction, so the shortcut for that command
			// runs showDialogMenu on this popup.
			handler = new HandlerSubmission(null, getShell(), null, menuAction
					.getActionDefinitionId(), new ActionHandler(menuAction),
					Priority.MEDIUM);
			PlatformUI.getWorkbench().getCommandSupport().addHandlerSubmission(
					handler);
		}
	}

	protected void removeHandlerAndKeyBindingSupport() {
		if (handler != null)
			PlatformUI.getWorkbench().getCommandSupport()
					.removeHandlerSubmission(handler);
		if (service != null && bindingScopes != null)
		{
			service.setScopes(bindingScopes);
			bindingScopes = null;
		}
	}
	
	public boolean close() {	
		removeHandlerAndKeyBindingSupport();
		// Fonts and images allocated from the resource manager are freed here, before the shell
		// goes away.
		resourceManager.dispose();
		boolean value = super.close();
		// Clearing these after super.close() makes a repeated close leave the workbench command
		// and binding state untouched.
		menuAction=null;
		service=null;
		handler=null;
		bindingScopes=null;
		return value;
	}
	
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// The shell is painted in the popup foreground colour, and the 1-pixel grid margins let it
		// show around the contents as a border.
		shell.setBackground(COLOR_POPUP_FG);
	    int border = 1;
	    GridLayoutFactory.fillDefaults().margins(border, border)
	      .spacing(0, 0)
	      .applyTo(shell);
	}
	
	public void create() {
		// The manager has to exist before super.create() builds the widgets, so anything that
		// allocates from it during construction finds it set.
		resourceManager = new LocalResourceManager(JFaceResources.getResources());
		super.create();
		setBackgroundColor(COLOR_POPUP_BG);
		setForegroundColor(COLOR_POPUP_FG);
	}


	public Point computeSizeHint() {
		return getShell().getSize();
	}

	protected abstract IDialogSettings getDialogSettings();
	
	protected Point getInitialLocation(Point initialSize) {
		return initialSize;
	}

	protected abstract String getStatusFieldText();
	
	/**
	 * Derives a bold variant of the shell font and allocates it from the resource manager, which
	 * owns and later disposes it; returns null if the font cannot be created.
	 */
	protected Font getTitleFont() {
		Font shellFont = getShell().getFont();
		FontData data = shellFont.getFontData()[0];
		FontData newData = new FontData(data.getName(), data.getHeight(), data.getStyle() | SWT.BOLD);
		
		FontDescriptor fontdesc = FontDescriptor.createFrom(newData);
		Font titleFont = null;
		if (newData != null) {
			fontdesc = FontDescriptor.createFrom(newData); 
			try {
				titleFont = resourceManager.createFont(fontdesc);
			} catch (DeviceResourceException e) {
				//Return a null font
			}
		}
		return titleFont;			
	}
	
	@Override
	protected Control createInfoTextArea(Composite parent) {
		// keep the margin height minimal
		GridLayout layout = (GridLayout) parent.getLayout();
		layout.marginHeight = 1;
		Control control = super.createInfoTextArea(parent);
		control.setForeground(COLOR_INFO_FG);
		return control;
	}
	
	
	@Override
	protected Control createTitleMenuArea(Composite parent) {	
	    // Requires an active workbench window, page and part at creation time.
	    IWorkbenchPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();
	    service = part.getSite().getKeyBindingService();

		menuAction = new Action("showViewMenu") { //$NON-NLS-1$
			public void run() {
					showDialogMenu();
				}
			};
			
		menuAction.setEnabled(true);
		menuAction.setActionDefinitionId("org.eclipse.ui.window.showViewMenu"); //$NON-NLS-1$
		
		addHandlerAndKeyBindingSupport();
		
		return super.createTitleMenuArea(parent);
	}

	public final void dispose() {
		close();
	}

	protected void fillDialogMenu(IMenuManager dialogMenu) {
		super.fillDialogMenu(dialogMenu);		
		((ActionContributionItem)dialogMenu.getItems()[3]).getAction().setText(RDMUIMessages.PopupInformationControl_remember_size);
	}

	public void removeDisposeListener(DisposeListener listener) {
		getShell().removeDisposeListener(listener);
	}

	public void removeFocusListener(FocusListener listener) {
		getShell().removeFocusListener(listener);
	}

	public void setBackgroundColor(Color background) {
		applyBackgroundColor(background, getContents());
	}

	public void setFocus() {
		getShell().forceFocus();
	}

	public void setForegroundColor(Color foreground) {
		applyForegroundColor(foreground, getContents());
	}

	public void setInformation(String information) {
		// Always fails; content reaches these controls through setInput instead.
		UnsupportedOperationException uoe = new UnsupportedOperationException();
		throw uoe;
	}

	public void setLocation(Point location) {
		getShell().setLocation(location);
	}

	public void setSize(int width, int height) {
		// A size is applied only when bounds are not persisted or no settings exist, so a
		// remembered size wins over the requested one.
		if (!getPersistBounds() || getDialogSettings() == null)
			getShell().setSize(width, height);
	}

	public void setSizeConstraints(int maxWidth, int maxHeight) {
		// do nothing
	}

	public void setVisible(boolean visible) {
		if (visible)
			open();

		 else {
			// Hiding saves the current bounds and keeps the shell alive, so a later
			// setVisible(true) reopens the same widgets.
			saveDialogBounds(getShell());
			getShell().setVisible(false);
		}
	}
}

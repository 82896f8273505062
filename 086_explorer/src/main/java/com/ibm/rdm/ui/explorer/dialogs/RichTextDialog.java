/*
 * Hosts an in-dialog rich text editor that also acts as a workbench part, so the editing actions
 * can find it through the text context. createRichTextContent builds an empty single-paragraph
 * rich text resource and wraps it in a text context. It then places a toolbar and a figure canvas
 * beneath it. A private selection provider relays each viewer selection to the cut, copy, paste,
 * link, style, list, table and alignment actions, and the same viewer event refreshes the font
 * name and height toolbar items. Ctrl+key presses are mapped to actions, getHTML serializes the
 * body, and dispose releases the active tool and the action service.
 */
package com.ibm.rdm.ui.explorer.dialogs;

import com.ibm.rdm.commenting.actions.AddColumnAfterActionEx;
import com.ibm.rdm.commenting.actions.AddColumnBeforeActionEx;
import com.ibm.rdm.commenting.actions.AddRowAfterActionEx;
import com.ibm.rdm.commenting.actions.AddRowBeforeActionEx;
import com.ibm.rdm.commenting.actions.BulletedListActionEx;
import com.ibm.rdm.commenting.actions.ChangeAlignmentActionEx;
import com.ibm.rdm.commenting.actions.CreateLinkAction;
import com.ibm.rdm.commenting.actions.EditLinkAction;
import com.ibm.rdm.commenting.actions.IndentActionEx;
import com.ibm.rdm.commenting.actions.InsertTableActionEx;
import com.ibm.rdm.commenting.actions.NumberedListActionEx;
import com.ibm.rdm.commenting.actions.OutdentActionEx;
import com.ibm.rdm.commenting.actions.RPCCopyTextAction;
import com.ibm.rdm.commenting.actions.RPCCutTextAction;
import com.ibm.rdm.commenting.actions.RPCPasteTextAction;
import com.ibm.rdm.commenting.actions.RemoveColumnActionEx;
import com.ibm.rdm.commenting.actions.RemoveLinkActionEx;
import com.ibm.rdm.commenting.actions.RemoveRowActionEx;
import com.ibm.rdm.commenting.actions.RemoveStyleActionEx;
import com.ibm.rdm.commenting.ui.CommentContextMenu;
import com.ibm.rdm.commenting.ui.CreateCommentDialog;
import com.ibm.rdm.commenting.ui.NoEditModelRootTextContext;
import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.ex.DocumentRoot;
import com.ibm.rdm.richtext.model.ex.RichExtensionsFactory;
import com.ibm.rdm.richtext.model.ex.Text;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.gef.actions.FontHeightContributionItem;
import com.ibm.rdm.ui.gef.actions.FontNameContributionItem;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.richtext.actions.CopyTextAction;

import java.util.LinkedList;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Implements IWorkbenchPart only partly: most part methods return null or do nothing. The text
 * context is given this dialog as its IWorkbenchPart adapter.
 */
public class RichTextDialog extends Dialog implements IWorkbenchPart {

	protected FigureCanvas rtFigureCanvas;
	protected GraphicalTextViewer rtViewer;
	protected Resource rtResource;
	protected NoEditModelRootTextContext rootContext;
	/**
	 * Created eagerly because initActions subscribes actions to it before the viewer exists; the
	 * viewer's selections reach the actions only through this provider.
	 */
	private RichTextSelectionProvider rtSelectionProvider = new  RichTextSelectionProvider();
	/**
	 * Both font items are assigned by contributeItems while the toolbar is built; initValues and
	 * update call into them, so the toolbar must exist first.
	 */
	protected FontHeightExtension fontHeightExtension;
	protected FontNameExtension fontNameExtension;
	/**
	 * Owning editor, possibly null; used only to forward property listeners.
	 */
	private IEditorPart part;
	/**
	 * Assigned only when getRtResource builds a new document; null before that.
	 */
	private Body body;
	
	public RichTextDialog(Shell parentShell, IEditorPart part) {
		super(parentShell);
		this.part = part;
	}

	/**
	 * Looks up the active page of the active window on every call instead of caching it.
	 */
	private IWorkbenchPage getWorkbenchPage() {
		return RDMUIExplorerPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}
	
	/**
	 * Order matters: the context must be initialized with the resource before its ActionService is
	 * queried. The toolbar composite is created before the canvas, so the one-column grid places
	 * the toolbar above the editor.
	 */
	protected void createRichTextContent(Composite parent) {
		rootContext = new NoEditModelRootTextContext();
		// Registers this dialog as the context's IWorkbenchPart, so anything asking the context
		// for a part reaches this getAdapter and the property-listener forwarding.
		rootContext.putAdapter(IWorkbenchPart.class, this);
		rootContext.init(getRtResource());

		// create the controls
		// create rich text composite
		Composite rtComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Zero margins let the toolbar and canvas fill the composite edge to edge.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		rtComposite.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		rtComposite.setLayoutData(gd);

		// create contribution items for comment toolbar.
		ActionService service = rootContext.getRichTextContext()
			.findService(ActionService.class);
		initActions(service, getWorkbenchPage());
		final IToolBarManager manager = createToolBarManager(rootContext, rtComposite);
		
		// Preferred shell width measured before the canvas is added; the shell bounds are reset to
		// this width below, so the width stays the one from before the canvas.
		int width = getShell().computeSize(-1, -1).x;

		rtFigureCanvas = (FigureCanvas) rootContext.createPartControl(rtComposite);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// First height hint is 40 times the system font height, e.g. a 9-point font gives 360; it
		// is replaced by a fixed 100 further down.
		gd.heightHint = rtFigureCanvas.getDisplay().getSystemFont().getFontData()[0].getHeight() * 40;
		rtFigureCanvas.setLayoutData(gd);
		rtViewer = rootContext.findAdapter(GraphicalTextViewer.class);
		
		Rectangle bounds = getShell().getBounds();
		bounds.width = width;
		getShell().setBounds(bounds);

		rtViewer.setContextMenu(new CommentContextMenu(rtViewer, service.getActionRegistry()));
		// Seeds the provider with the viewer's current selection, so the actions receive a
		// selection before any change event fires.
		rtSelectionProvider.setSelection(rtViewer.getSelection());
		
		// On each viewer selection change, the font items first get a fresh style provider, and
		// then the selection is forwarded to every subscribed action.
		rtViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				update(manager,rootContext);
				rtSelectionProvider.setSelection(event.getSelection());
			}
		});
		
		rootContext.getRichTextContext().getGraphicalViewer().getRootEditPart();
		rtFigureCanvas.forceFocus();

		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Final height hint of 100 pixels, which replaces the font-based 40-line hint set above.
		gd.heightHint = 100;
		rtFigureCanvas.setLayoutData(gd);

		// keyboard shortcuts for the rich text actions
		configureKeyListener(rtViewer, service);

		// Clears the style provider on both font items; this depends on contributeItems having
		// created them during createToolBarManager.
		initValues();

	}

	/**
	 * Initializes the contained values in the area
	 */
	private void initValues() {
		// Make sure the toggles are in proper state
		fontHeightExtension.setStyleProvider(null);
		fontNameExtension.setStyleProvider(null);
	}

	/**
	 * Builds the resource lazily and caches it. The chain is DocumentRoot, then Text, then Body
	 * with one empty Paragraph. Later calls return the cached resource and leave body untouched.
	 */
	private Resource getRtResource() {
		URI uri;
		if (rtResource != null) {
			return rtResource;
		}

		// The URI is empty; the resource factory is picked from the EMF registry using this URI
		// and the rich text MIME type.
		uri = URI.createURI(new String());
		String contentType = MimeTypeRegistry.RICHTEXT.getMimeType();
		rtResource = Resource.Factory.Registry.INSTANCE.getFactory(uri, contentType).createResource(
			uri);
		DocumentRoot docRoot = RichExtensionsFactory.eINSTANCE.createDocumentRoot();
		Text html = RichExtensionsFactory.eINSTANCE.createText();
		docRoot.setText(html);
		body = RichtextFactory.eINSTANCE.createBody();
		html.setBody(body);
		Paragraph paragraph = RichtextFactory.eINSTANCE.createParagraph();
		body.getChildren().add(paragraph);
		rtResource.getContents().add(docRoot);
		return rtResource;
	}

	/**
	 * Returns null until getRtResource has built the document.
	 */
	protected Body getBody() {
		return body;
	}
	
	/**
	 * Each action is looked up by id and cast to its concrete type, so a missing id fails with
	 * NullPointerException and a different type fails with ClassCastException. Every action gets
	 * the shared selection provider and subscribes to it. Cut, paste, the three link actions and
	 * remove style are also passed to registerAction with 5; copy and the others are not.
	 */
	private void initActions(ActionService service, IWorkbenchPage page) {

		RPCCopyTextAction copyAction = (RPCCopyTextAction) service.findAction(ActionFactory.COPY
			.getId());
		rtSelectionProvider.addSelectionChangedListener(copyAction);
		copyAction.setSelectionProvider(rtSelectionProvider);
		
		RPCCutTextAction cutAction = (RPCCutTextAction) service.findAction(ActionFactory.CUT.getId());
		cutAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(cutAction);
		service.registerAction(cutAction, 5);
		
		RPCPasteTextAction pasteAction = (RPCPasteTextAction) service.findAction(ActionFactory.PASTE.getId());
		pasteAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(pasteAction);
		service.registerAction(pasteAction, 5);

		//
		// Initialize additional extension actions to be used by the tool bar Actions will be
		// shared along with any created context menus
		//

		// Create Link
		CreateLinkAction createLinkAction = (CreateLinkAction) service
			.findAction("com.ibm.rdm.richtext.link");
		createLinkAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(createLinkAction);			
		service.registerAction(createLinkAction, 5);

		// Remove link
		RemoveLinkActionEx removeLinkAction = (RemoveLinkActionEx) service
			.findAction("com.ibm.rdm.richtext.unlink");
		removeLinkAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(removeLinkAction);		
		service.registerAction(removeLinkAction, 5);

		EditLinkAction editLinkAction = (EditLinkAction) service
			.findAction("com.ibm.rdm.richtext.editlink");
		editLinkAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(editLinkAction);
		service.registerAction(editLinkAction, 5);
		
		RemoveStyleActionEx removeStyleAction = (RemoveStyleActionEx) service
			.findAction("com.ibm.rdm.style.removeStyle");
		removeStyleAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(removeStyleAction);
		service.registerAction(removeStyleAction, 5);
		
		// Indent
		IndentActionEx indentAction = (IndentActionEx) service
				.findAction("com.ibm.rdm.richtext.indent");
		indentAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(indentAction);
		
		OutdentActionEx outdentAction = (OutdentActionEx) service
				.findAction("com.ibm.rdm.richtext.outdent");
		outdentAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(outdentAction);
		
		// List
		BulletedListActionEx bulletedListAction = (BulletedListActionEx) service
				.findAction("com.ibm.rdm.richtext.bullet");
		bulletedListAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(bulletedListAction);
		
		NumberedListActionEx numberedListAction = (NumberedListActionEx) service
				.findAction("com.ibm.rdm.richtext.numberedList");
		numberedListAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(numberedListAction);
		
		// Table
		InsertTableActionEx insertTableAction = (InsertTableActionEx) service
				.findAction("com.ibm.rdm.richtext.add.table");
		insertTableAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(insertTableAction);
		
		AddColumnBeforeActionEx addColumnBeforeAction = (AddColumnBeforeActionEx) service
				.findAction("com.ibm.rdm.richtext.add.column.before");
		addColumnBeforeAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(addColumnBeforeAction);
		
		AddColumnAfterActionEx addColumnAfterAction = (AddColumnAfterActionEx) service
				.findAction("com.ibm.rdm.richtext.add.column.after");
		addColumnAfterAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(addColumnAfterAction);
		
		AddRowBeforeActionEx addRowBeforeAction = (AddRowBeforeActionEx) service
				.findAction("com.ibm.rdm.richtext.add.row.before");
		addRowBeforeAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(addRowBeforeAction);
		
		AddRowAfterActionEx addRowAfterAction = (AddRowAfterActionEx) service
				.findAction("com.ibm.rdm.richtext.add.row.after");
		addRowAfterAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(addRowAfterAction);
		
		RemoveColumnActionEx removeColumnAction = (RemoveColumnActionEx) service
				.findAction("com.ibm.rdm.richtext.remove.column");
		removeColumnAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(removeColumnAction);
		
		RemoveRowActionEx removeRowAction = (RemoveRowActionEx) service
				.findAction("com.ibm.rdm.richtext.remove.row");
		removeRowAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(removeRowAction);
		
		// Align
		ChangeAlignmentActionEx changeAlignmentLeftAction = (ChangeAlignmentActionEx) service
				.findAction("com.ibm.rdm.richtext.left");
		changeAlignmentLeftAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(changeAlignmentLeftAction);
		
		ChangeAlignmentActionEx changeAlignmentCenterAction = (ChangeAlignmentActionEx) service
				.findAction("com.ibm.rdm.richtext.center");
		changeAlignmentCenterAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(changeAlignmentCenterAction);
		
		ChangeAlignmentActionEx changeAlignmentRightAction = (ChangeAlignmentActionEx) service
				.findAction("com.ibm.rdm.richtext.right");
		changeAlignmentRightAction.setSelectionProvider(rtSelectionProvider);
		rtSelectionProvider.addSelectionChangedListener(changeAlignmentRightAction);
	}
	
	/** Forwards the viewer's selection to the registered actions
	 */
	private class RichTextSelectionProvider implements ISelectionProvider {

		/**
		 * Keeps registration order and rejects duplicates on add, so an action subscribed twice is
		 * still notified only once.
		 */
		private java.util.List<ISelectionChangedListener> listeners = new LinkedList<ISelectionChangedListener>(); 
		
		/**
		 * Null until the first setSelection call.
		 */
		private ISelection currentSelection = null;
		
		public RichTextSelectionProvider() {
			super();
		}

		public void addSelectionChangedListener(ISelectionChangedListener listener) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}

		public ISelection getSelection() {
			return this.currentSelection;
		}

		public void removeSelectionChangedListener(ISelectionChangedListener listener) {
			listeners.remove(listener);
		}

		/**
		 * Stores the selection and notifies every listener synchronously, in registration order,
		 * even when the selection has not changed. The list is iterated directly, so a listener
		 * must not subscribe or unsubscribe during notification.
		 */
		public void setSelection(ISelection selection) {
			currentSelection = selection;
			SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
			for (ISelectionChangedListener listener : listeners) {
				listener.selectionChanged(event);
			}
		}
		
	}
	
	private IToolBarManager createToolBarManager(NoEditModelRootTextContext context,
			Composite parent) {
		// Flat, horizontal and wrapping, so items flow onto extra rows in a narrow dialog; items
		// are added before createControl builds the SWT toolbar.
		ToolBarManager manager = new ToolBarManager(SWT.FLAT | SWT.HORIZONTAL | SWT.WRAP);
		ActionService service = context.getRichTextContext().findService(
			ActionService.class);
		contributeItems(manager, service, this.getWorkbenchPage());
		manager.createControl(parent);
		return manager;
	}

	/**
	 * Adds groups separated by Separators: spelling, font name, font height, character styles with
	 * remove style, font brush, alignment, indentation, lists with table, and links. It also
	 * assigns both font extension fields, which initValues and update depend on.
	 */
	private void contributeItems(IToolBarManager manager, ActionService service, IWorkbenchPage page) {
		manager.add(service.findAction("com.ibm.rdm.richtext.spelling"));
		manager.add(new Separator());

		fontNameExtension = new FontNameExtension(page);
		manager.add(fontNameExtension);
		manager.add(new Separator());
		fontHeightExtension = new FontHeightExtension(page);
		manager.add(fontHeightExtension);
		manager.add(new Separator());

		manager.add(service.findAction("ibm.rdm.style.bold"));
		manager.add(service.findAction("ibm.rdm.style.italic"));
		manager.add(service.findAction("ibm.rdm.style.underline"));
		manager.add(service.findAction("com.ibm.rdm.style.strike"));
		
		// extension actions
		manager.add(service.findAction("com.ibm.rdm.style.removeStyle"));
		
		manager.add(new Separator());
		manager.add(service.findAction("ibm.rdm.style.fontBrush"));
		manager.add(new Separator());
		
		// Align action
		manager.add(service.findAction("com.ibm.rdm.richtext.left"));
		manager.add(service.findAction("com.ibm.rdm.richtext.center"));
		manager.add(service.findAction("com.ibm.rdm.richtext.right"));
		
		manager.add(new Separator());
		
		
		manager.add(service.findAction("com.ibm.rdm.richtext.outdent"));
		manager.add(service.findAction("com.ibm.rdm.richtext.indent"));
		manager.add(new Separator());
		
		manager.add(service.findAction("com.ibm.rdm.richtext.bullet"));
		manager.add(service.findAction("com.ibm.rdm.richtext.numberedList"));
		manager.add(service.findAction("com.ibm.rdm.richtext.add.table"));
		
		manager.add(new Separator());
		manager.add(service.findAction("com.ibm.rdm.richtext.link"));
		manager.add(service.findAction("com.ibm.rdm.richtext.unlink"));
	}
	
	private class FontNameExtension extends FontNameContributionItem implements CreateCommentDialog.Refreshable {
		public FontNameExtension(IWorkbenchPage page) {
			super(page);
		}

		/**
		 * Exposes the inherited setStyleService through Refreshable, so update can reach it
		 * without knowing the concrete class.
		 */
		public void setStyleProvider(StyleProvider provider) {
			setStyleService(provider);
		}
	}

	private class FontHeightExtension extends FontHeightContributionItem implements CreateCommentDialog.Refreshable {
		public FontHeightExtension(IWorkbenchPage page) {
			super(page);
		}

		/**
		 * Same bridge as the font name item, so update treats both items alike.
		 */
		public void setStyleProvider(StyleProvider provider) {
			setStyleService(provider);
		}
	}

	/**
	 * Null until createRichTextContent obtains the viewer; getAdapter guards two cases against
	 * that.
	 */
	protected GraphicalViewer getGraphicalViewer() {
		return rtViewer;
	}

	
	
	/**
	 * Updates the toolbar actions from the provider
	 */
	private void update(IToolBarManager manager, NoEditModelRootTextContext context) {

		// Re-fetches the StyleProvider from the context on every selection change and hands it to
		// each Refreshable item, which here are the two font extensions.
		IContributionItem[] items = manager.getItems();
		StyleProvider provider = context.findAdapter(StyleProvider.class);
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof CreateCommentDialog.Refreshable) {
				((CreateCommentDialog.Refreshable) items[i]).setStyleProvider(provider);
			}
		}

	}

	/**
	 * Does nothing when the id is unknown or the action is disabled.
	 */
	private void runAction(ActionService service, String actionId) {
		IAction action = service.findAction(actionId);
		if (action != null && action.isEnabled()) {
			action.run();
		}
	}

	/**
	 * Flips the checked state before running, as clicking a toggle toolbar item would; e.g. an
	 * unchecked bold becomes checked and then runs. A missing or disabled action keeps its state.
	 */
	private void runStyleAction(ActionService service, String actionId) {
		IAction action = service.findAction(actionId);
		if (action != null && action.isEnabled()) {
			action.setChecked(!action.isChecked());
			action.run();
		}
	}

	/**
	 * Clears the edit domain's active tool and disposes the action service. It needs
	 * createRichTextContent to have run; otherwise the viewer or the context is null.
	 */
	public void dispose() {
		
		getGraphicalViewer().getEditDomain().setActiveTool(null);
		rootContext.getRichTextContext().findService(ActionService.class).dispose();
	}

	@Override
	public void createPartControl(Composite parent) {
		
	}

	@Override
	public IWorkbenchPartSite getSite() {
		return null;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public Image getTitleImage() {
		return null;
	}

	@Override
	public String getTitleToolTip() {
		return null;
	}

	@Override
	public void setFocus() {
		
	}

	@Override
	public void addPropertyListener(IPropertyListener listener) {
		// delegate to the owning editor part, if any
		if (part != null) {
			part.addPropertyListener(listener);
		}
	}

	@Override
	public void removePropertyListener(IPropertyListener listener) {
		
	}
	
	/**
	 * Taken from the viewer's edit domain, so it needs the viewer to exist.
	 */
	protected CommandStack getCommandStack()
	{
		return rtViewer.getEditDomain().getCommandStack();
	}
	
	protected ActionRegistry getActionRegistry()
	{
		return null;
	}
	
	/**
	 * Matches the requested class by identity. EditPart and IFigure are checked for a null viewer;
	 * GraphicalViewer then yields null, and CommandStack dereferences the viewer. ActionRegistry
	 * always yields null here, as does any other class.
	 */
	@Override
	public Object getAdapter(Class adapter) {
		if (adapter == GraphicalViewer.class)
			return getGraphicalViewer();
		if (adapter == CommandStack.class)
			return getCommandStack();
		if (adapter == ActionRegistry.class)
			return getActionRegistry();
		if (adapter == EditPart.class && getGraphicalViewer() != null)
			return getGraphicalViewer().getRootEditPart();
		// The root edit part is cast to GraphicalEditPart to reach its figure.
		if (adapter == IFigure.class && getGraphicalViewer() != null)
			return ((GraphicalEditPart)getGraphicalViewer().getRootEditPart()).getFigure();
		
		return null;
	}
	
	/**
	 * Reads the body again from the resource's first root, the DocumentRoot added by
	 * getRtResource, rather than from the body field, and converts it to HTML.
	 */
	protected String getHTML() {
		DocumentRoot root = (DocumentRoot) rtResource.getContents().get(0);
		Body body = root.getText().getBody();
		return CopyTextAction.getTextAsHtml(body);
	}

	private void configureKeyListener(GraphicalTextViewer viewer, final ActionService service) {
		// Key-down listener on the viewer's control, so the shortcuts work while the editor has
		// focus.
		viewer.getControl().addListener(SWT.KeyDown, new Listener() {

			public void handleEvent(Event e) {

				// Ctrl+key shortcuts dispatched to the rich text actions
				char kc = (char) e.keyCode;
				// Exact comparison: if Shift or Alt is also held the mask differs and no shortcut
				// runs.
				if (e.stateMask == SWT.CTRL) {
					switch (kc) {
					case 'a':
						runAction(service, ActionFactory.SELECT_ALL.getId());
						break;
					// Bold, italic, strike and underline go through runStyleAction to toggle; the
					// other keys run plain actions.
					case 'b':
						runStyleAction(service, "ibm.rdm.style.bold");
						break;
					case 'c':
						runAction(service, ActionFactory.COPY.getId());
						break;
					case 'i':
						runStyleAction(service, "ibm.rdm.style.italic");
						break;
					case 't':
						runStyleAction(service, "com.ibm.rdm.style.strike");
						break;
					case 'u':
						runStyleAction(service, "ibm.rdm.style.underline");
						break;
					case 'v':
						runAction(service, ActionFactory.PASTE.getId());
						break;
					case 'x':
						runAction(service, ActionFactory.CUT.getId());
						break;
					case 'y':
						runAction(service, ActionFactory.REDO.getId());
						break;
					case 'z':
						runAction(service, ActionFactory.UNDO.getId());
						break;
					}
				}
			}
		});

	}
	
}

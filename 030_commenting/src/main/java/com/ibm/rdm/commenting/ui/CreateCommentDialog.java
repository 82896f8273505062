/*
 * Modal dialog for adding, editing or replying to a comment. It shows a subject field, a rich-text
 * editor with a formatting toolbar, a multi-select list of users to direct the comment to, and a
 * priority combo. The rich text lives in an EMF resource that is either parsed from an existing
 * comment's text or built empty. The dialog also implements IWorkbenchPart, forwarding title, site
 * and property listeners to the owning editor part so the rich-text context can adapt it. A
 * CommentSelectionProvider relays the viewer's selection to the editing actions, and the font
 * toolbar items are refreshed with the current StyleProvider. On OK, buildComment copies the
 * widget state into a Comment before the dialog closes, and getComment hands it back.
 */
package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.commenting.actions.AddColumnAfterActionEx;
import com.ibm.rdm.commenting.actions.AddColumnBeforeActionEx;
import com.ibm.rdm.commenting.actions.AddRowAfterActionEx;
import com.ibm.rdm.commenting.actions.AddRowBeforeActionEx;
import com.ibm.rdm.commenting.actions.BooleanStyleActionEx;
import com.ibm.rdm.commenting.actions.BulletedListActionEx;
import com.ibm.rdm.commenting.actions.ChangeAlignmentActionEx;
import com.ibm.rdm.commenting.actions.CreateLinkAction;
import com.ibm.rdm.commenting.actions.EditLinkAction;
import com.ibm.rdm.commenting.actions.IndentActionEx;
import com.ibm.rdm.commenting.actions.InsertTableActionEx;
import com.ibm.rdm.commenting.actions.NumberedListActionEx;
import com.ibm.rdm.commenting.actions.OutdentActionEx;
import com.ibm.rdm.commenting.actions.PopupFontBrushActionEx;
import com.ibm.rdm.commenting.actions.RPCCopyTextAction;
import com.ibm.rdm.commenting.actions.RPCCutTextAction;
import com.ibm.rdm.commenting.actions.RPCPasteTextAction;
import com.ibm.rdm.commenting.actions.RemoveColumnActionEx;
import com.ibm.rdm.commenting.actions.RemoveLinkActionEx;
import com.ibm.rdm.commenting.actions.RemoveRowActionEx;
import com.ibm.rdm.commenting.actions.RemoveStyleActionEx;
import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.ex.DocumentRoot;
import com.ibm.rdm.richtext.model.ex.RichExtensionsFactory;
import com.ibm.rdm.richtext.model.ex.Text;
import com.ibm.rdm.richtext.model.ex.util.RichExtensionsXMLProcessor;
import com.ibm.rdm.ui.actions.ContentAssistAction;
import com.ibm.rdm.ui.gef.actions.FontHeightContributionItem;
import com.ibm.rdm.ui.gef.actions.FontNameContributionItem;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.richtext.actions.SelectionRangeAction;
import com.ibm.rdm.ui.widget.CustomText;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLResource;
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
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Widgets are built in createDialogArea, so buildComment, initializeValues and update may only run
 * after that; the constructor only stores inputs.
 */
public class CreateCommentDialog extends StatusDialog implements IWorkbenchPart {

	/**
	 * A SelectionProvider that keeps track of this dialog's current comment
	 * selection
	 */
	private class CommentSelectionProvider implements ISelectionProvider {

		/**
		 * Stays null until createRichTextArea seeds it with the viewer's first selection.
		 */
		private ISelection currentSelection;

		/**
		 * Listeners are the editing actions and the content-assist updater registered in
		 * initActions and initTableActions.
		 */
		private java.util.List<ISelectionChangedListener> listeners = new LinkedList<ISelectionChangedListener>();

		public CommentSelectionProvider() {
			super();
			currentSelection = null;
		}

		@Override
		public void addSelectionChangedListener(ISelectionChangedListener listener) {
			// A duplicate registration is ignored, so each listener is notified at most once per
			// change.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}

		@Override
		public ISelection getSelection() {
			return currentSelection;
		}

		@Override
		public void removeSelectionChangedListener(ISelectionChangedListener listener) {
			listeners.remove(listener);
		}

		@Override
		public void setSelection(ISelection selection) {
			// The selection is stored before notifying, so listeners that call back into
			// getSelection see the new value. Every listener is called synchronously in
			// registration order, even when the selection did not actually change.
			currentSelection = selection;
			SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
			for (ISelectionChangedListener listener : listeners) {
				listener.selectionChanged(event);
			}
		}

	}

	 /**
	  * Use to keep track of the dialog's font height
	  *
	  */
	private class FontHeightExtension extends FontHeightContributionItem implements
	        Refreshable {
		public FontHeightExtension(IWorkbenchPage page) {
			super(page);
		}

		/**
		 * Exposes the inherited setStyleService through Refreshable so update() can push the
		 * current StyleProvider; initializeValues passes null.
		 */
		public void setStyleProvider(StyleProvider provider) {
			setStyleService(provider);
		}

	}


	/**
	 * Use to keep track of the dialog's font name
	 *
	 */
	private class FontNameExtension extends FontNameContributionItem implements Refreshable {
		public FontNameExtension(IWorkbenchPage page) {
			super(page);
		}

		/**
		 * Same bridge as the font height item: update() reaches this through Refreshable to hand
		 * over the selection's StyleProvider.
		 */
		public void setStyleProvider(StyleProvider provider) {
			setStyleService(provider);
		}

	}

	/**
	 * An interface that refreshable UI elements implement.
	 *
	 */
	public interface Refreshable {
		/**
		 * Implemented by the font name and height toolbar items; update() calls it on every
		 * toolbar item that implements it.
		 */
		public void setStyleProvider(StyleProvider provider);
	}
	
	/**
	 * Combined in getHeightHint with the system font height; DIALOG_HEIGHT acts as the lower
	 * bound.
	 */
	private static final int FONT_MULTIPLIER = 60; //height multiplier for the dialog's height hint
	private static final int DIALOG_HEIGHT = 450; //default dialog height
	private static final int SUBJECT_SUMMARIZE_LENGTH = 32; // maximum length of subject generated from richtext content

	/**
	 * For an edit this is the comment passed in and is filled in place; for a new comment or a
	 * reply it stays null until buildComment creates one.
	 */
	protected Comment comment;
	protected CommentSelectionProvider commentProvider;
	protected Group commentGroup;

	protected Composite dialogComposite;
	protected FontHeightExtension fontHeightExtension;
	protected FontNameExtension fontNameExtension;
	/**
	 * Chosen once in the constructor; it decides whether the constructor's Comment argument goes
	 * to replyComment or to comment.
	 */
	protected boolean isReply = false;
	protected Button okButton;
	protected IEditorPart part;
	protected Combo priorityCombo;
	/**
	 * Item positions match positions in users, which buildComment relies on when turning selection
	 * indices back into User objects.
	 */
	protected List directedToList;
	/**
	 * Set only for replies; its title seeds the subject and its fromUser is preselected in the
	 * directed-to list.
	 */
	protected Comment replyComment;
	protected NoEditModelRootTextContext rootContext;
	protected FigureCanvas rtFigureCanvas;
	/**
	 * Created lazily by getRtResource and reused afterwards; getRichText serialises it and
	 * buildComment reads its body to derive a subject.
	 */
	protected Resource rtResource;
	protected GraphicalTextViewer rtViewer;
	protected java.util.List<User> users;
	protected CustomText subjectText;
	protected Group subjectGroup;

	public CreateCommentDialog(Shell parentShell, java.util.List<User> users, Comment commentOrRepliedSubject, boolean isReply,
	        IEditorPart part) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setStatusLineAboveButtons(true);
		// The caller's list is copied into a new ArrayList, so the sort below does not reorder it;
		// a null list leaves users null.
		if (users != null) {
			this.users = new ArrayList<User>();
			this.users.addAll(users);
			
			// Sort alphabetically by users' names
			Comparator<User> comparator = new Comparator<User>() {
				public int compare(User u1, User u2) {
					// Case-insensitive ordering by name. createDirectedToGroups fills the list in
					// this order, so list indices equal indices into users.
					return u1.getName().toLowerCase().compareTo(u2.getName().toLowerCase());
				}
			};
			Collections.sort(this.users, comparator);
		}
		this.isReply = isReply;
		// The same argument means either the comment being edited or the comment being replied to,
		// never both.
		if (isReply) {
			this.replyComment = commentOrRepliedSubject;
		} else {
			this.comment = commentOrRepliedSubject;
		}
		this.part = part;

		// Created eagerly because initActions wires actions to it before the viewer exists.
		commentProvider = new CommentSelectionProvider();
	}

	public CreateCommentDialog(Shell parentShell, java.util.List<User> users, IEditorPart part) {
		// Convenience form for a brand-new, non-reply comment.
		this(parentShell, users, null, false, part);
	}

	/**
	 * This and the other IWorkbenchPart methods below delegate to the owning editor part, so part
	 * must not be null.
	 */
	public void addPropertyListener(IPropertyListener listener) {
		part.addPropertyListener(listener);
	}

	/**
	 * Reads every widget, so it must run while they are still alive; okPressed calls it before the
	 * dialog closes. On edit it mutates the existing Comment rather than replacing it.
	 */
	protected void buildComment() {
		if (comment == null) {
			comment = new Comment();
		}
		comment.text = getRichText();
		comment.title = getSubjectText();
		// With an empty subject the title is built from the start of the body text. For a
		// 50-character body, the first 32 characters are taken, newlines become spaces, and since
		// 50 > 32 the result is wrapped in the ellipsis message. A 20-character body is used whole
		// with no ellipsis.
		if (comment.title.length() == 0) {
			DocumentRoot docRoot = (DocumentRoot) rtResource.getContents().get(0);
			Body body = docRoot.getText().getBody();
			StringBuilder sb = new StringBuilder();
			body.getText(sb, 0, Math.min(body.getTextLength(), SUBJECT_SUMMARIZE_LENGTH));
			comment.title = sb.toString().replace('\n', ' ');
			// The replacement of newlines keeps the length unchanged, so comparing with the title
			// length still tells whether the body was cut.
			if (body.getTextLength() > comment.title.length()) {
				comment.title = NLS.bind(Messages.CreateCommentDialog_SubjectEllipsis, comment.title);
			}
		}
		if (priorityCombo != null) {
			// The combo items were filled from Priority.values() in declaration order, so the
			// selection index maps straight back to the enum constant.
			comment.priority = Comment.Priority.values()[priorityCombo.getSelectionIndex()];
		}
		if (directedToList != null) {
			int[] index = directedToList.getSelectionIndices();
			// With nothing selected the directed-to users are cleared, even when users is null.
			if (index.length == 0) {
				comment.getToUsers().clear();
			} else if (users != null) {
				// Each selected user is inserted at the front, so the stored list ends up in
				// reverse of the order of the index array.
				comment.getToUsers().clear();
				for (int userIndex : index) {
					comment.getToUsers().add(0, users.get(userIndex));
				}
			}
		}
	}

	protected void checkCompletion() {

	}

	/**
	 * Builds the toolbar from actions already registered with the action service, so initActions
	 * must have run first. Groups are separated in this order: spelling, font name, font height,
	 * boolean styles and remove-style, font brush, alignment, indent, lists and table, links.
	 */
	private void contributeItems(IToolBarManager toolbar, ActionService actionService,
	        IWorkbenchPage page) {
		toolbar.add(actionService.findAction("com.ibm.rdm.richtext.spelling"));
		 toolbar.add(new Separator());

		// Font Name
		fontNameExtension = new FontNameExtension(page);
		toolbar.add(fontNameExtension);
		toolbar.add(new Separator());

		// Font Height
		fontHeightExtension = new FontHeightExtension(page);
		toolbar.add(fontHeightExtension);
		toolbar.add(new Separator());

		// Font Style
		toolbar.add(actionService.findAction("ibm.rdm.style.bold"));
		toolbar.add(actionService.findAction("ibm.rdm.style.italic"));
		toolbar.add(actionService.findAction("ibm.rdm.style.underline"));
		toolbar.add(actionService.findAction("com.ibm.rdm.style.strike"));
		toolbar.add(actionService.findAction("com.ibm.rdm.style.removeStyle"));
		toolbar.add(new Separator());

		toolbar.add(actionService.findAction("ibm.rdm.style.fontBrush"));
		toolbar.add(new Separator());

		// Alignment Options
		toolbar.add(actionService.findAction("com.ibm.rdm.richtext.left"));
		toolbar.add(actionService.findAction("com.ibm.rdm.richtext.center"));
		toolbar.add(actionService.findAction("com.ibm.rdm.richtext.right"));
		toolbar.add(new Separator());

		// Indent / Outdent
		toolbar.add(actionService.findAction("com.ibm.rdm.richtext.outdent"));
		toolbar.add(actionService.findAction("com.ibm.rdm.richtext.indent"));
		toolbar.add(new Separator());

		// List Items
		toolbar.add(actionService.findAction("com.ibm.rdm.richtext.bullet"));
		toolbar.add(actionService.findAction("com.ibm.rdm.richtext.numberedList"));
		toolbar.add(actionService.findAction("com.ibm.rdm.richtext.add.table"));
		toolbar.add(new Separator());

		// Link options
		toolbar.add(actionService.findAction("com.ibm.rdm.richtext.link"));
		toolbar.add(actionService.findAction("com.ibm.rdm.richtext.unlink"));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Neither button is made the default, so Enter in the subject field does not close the
		// dialog.
		okButton = createButton(parent, IDialogConstants.OK_ID, getOKButtonText(), false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	protected void createCommentGroup(Composite parent) {

		// Holds the rich-text toolbar and canvas.
		commentGroup = new Group(parent, SWT.SHADOW_ETCHED_IN);

		GridLayout groupLayout = new GridLayout(1, true);
		commentGroup.setLayout(groupLayout);
		GridData groupData = new GridData(SWT.FILL, SWT.FILL, true, true);
		groupData.horizontalIndent = getContentsHorizontalIndent();
		commentGroup.setLayoutData(groupData);

		commentGroup.setText(getCommentGroupText());
		createRichTextArea(commentGroup);

		// dispose the dialog when its parent is disposed.
		parent.addDisposeListener(new DisposeListener() {

			// Runs when the dialog area is torn down, releasing the tool, font brush colours and
			// action service through dispose().
			@Override
			public void widgetDisposed(DisposeEvent e) {
				dispose();
			}

		});
	}

	/**
	 * When this returns a composite, createDialogArea places it above the subject group, filling
	 * horizontally.
	 */
	protected Composite createCustomContents(Composite composite) {
		return null;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(doGetTitle());
		// Kept so other code in the dialog can reach the parent of the dialog area.
		dialogComposite = parent;
		Composite child = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, true);
		child.setLayout(layout);
		child.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		Composite custom = createCustomContents(child);
		if (custom != null) {
			custom.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		}
		// Order matters: createCommentGroup creates the toolbar's font items and the viewer, and
		// initializeValues then touches those items along with the subject and priority widgets.
		createSubjectGroup(child);
		createCommentGroup(child);
		createOptionsGroup(child);
		initializeValues();
		// Attaches context-sensitive help to the whole dialog area.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(child,RDMCommentsPlugin.ADD_COMMENTS_CSH);
		return child;
	}

	/**
	 * Fills the multi-select list with every user's name and preselects those already directed to.
	 * For a reply to a new comment, the original sender is preselected.
	 */
	protected void createDirectedToGroups(Group allDirectedTo) {

		Composite directedToGroup = new Composite(allDirectedTo, SWT.NONE);
		GridData data = new GridData(GridData.FILL, GridData.FILL, true, false);

		directedToGroup.setLayoutData(data);
		FormLayout layout = new FormLayout();
		directedToGroup.setLayout(layout);

		// Pixel gap used around the label and the list in the form layout.
		int offset = 5;
		Label directedToSelected = new Label(directedToGroup, SWT.NONE);
		directedToSelected.setText(Messages.CreateCommentDialog_DirectedToSelected);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, offset);
		formData.left = new FormAttachment(0, offset);
		formData.right = new FormAttachment(100, 0);

		directedToSelected.setLayoutData(formData);

		directedToList = new List(directedToGroup, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
		formData = new FormData();
		formData.top = new FormAttachment(directedToSelected, offset);
		formData.left = new FormAttachment(0, offset);
		formData.right = new FormAttachment(100, -offset);
		formData.bottom = new FormAttachment(100, -offset);
		// Asks for five rows of visible height; longer lists scroll.
		formData.height = directedToList.getItemHeight() * 5;

		directedToList.setLayoutData(formData);

		java.util.List<String> directedToNames = new ArrayList<String>();
		// On edit, the comment's own to-users list is used, so the reply default below is added
		// only for a new reply.
		java.util.List<User> directedToUsers = comment != null ? comment.getToUsers()
		        : new ArrayList<User>();
		if (isReply && (comment == null)) { // if replying, the comment
			                                // originator is selected by
			                                // default
			directedToUsers.add(replyComment.fromUser);
		}
		// Sized for the worst case where every directed-to user is found. For example, 3
		// directed-to users, of whom 2 sit at positions 1 and 4 in users, give [1, 4, 0] with
		// index 2; copyOf later trims this to [1, 4].
		int[] selections = new int[directedToUsers.size()];
		int index = 0;
		// Matching uses List.contains, so it depends on User equality.
		for (int i = 0; i < users.size(); i++) {
			User u = users.get(i);
			directedToNames.add(u.getName());
			if (directedToUsers.contains(u)) {
				selections[index] = i;
				index++;
			}
		}

		// Sort to display alphabetically
		Comparator<String> comparator = new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1.toLowerCase().compareTo(o2.toLowerCase());
			}
		};
		// users was already sorted with the same case-insensitive key and Collections.sort is
		// stable, so this order stays the same as in users, keeping the selection indices valid.
		Collections.sort(directedToNames, comparator);	

		directedToList.setItems(directedToNames.toArray(new String[directedToNames.size()]));
		// only the matched users are selected
		directedToList.setSelection(Arrays.copyOf(selections, index));
		// Sets a size of twice the label width by five label heights; the FormData attached above
		// still governs layout.
		directedToList.setSize(directedToSelected.getSize().x * 2, directedToSelected.getSize().y * 5);
	}

	protected void createOptionsGroup(Composite parent) {
		Group optionsGroup = new Group(parent, SWT.SHADOW_ETCHED_IN);
		// Three columns: the directed-to composite, then the priority label and the combo.
		GridLayout groupLayout = new GridLayout(3, false);
		groupLayout.marginBottom = 0;
		groupLayout.marginTop = 0;
		optionsGroup.setLayout(groupLayout);
		GridData groupData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		groupData.horizontalIndent = getContentsHorizontalIndent();
		groupData.verticalIndent = 0;
		optionsGroup.setLayoutData(groupData);

		optionsGroup.setText(Messages.CreateCommentDialog_OptionsGroup);
		createDirectedToGroups(optionsGroup);

		createPriorityCombo(optionsGroup);
	}

	/**
	 * Left empty because the dialog's controls are built in createDialogArea.
	 */
	public void createPartControl(Composite parent) {
	}

	protected void createPriorityCombo(Composite parent) {
		Label priorityLabel = new Label(parent, SWT.NONE);
		priorityLabel.setText(Messages.CommentFilterComposite_Priority);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		gd.horizontalIndent = 10;
		priorityLabel.setLayoutData(gd);
		priorityCombo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.widthHint = 100;
		priorityCombo.setLayoutData(gd);
		// Items come from Priority.values() in declaration order, which buildComment depends on
		// when mapping the index back.
		int numTypes = Comment.Priority.values().length;
		ArrayList<String> items = new ArrayList<String>(numTypes);
		for (Comment.Priority type : Comment.Priority.values()) {
			items.add(type.toString());
		}

		priorityCombo.setItems(items.toArray(new String[numTypes]));
		priorityCombo.setVisibleItemCount(items.size());
		// A new comment defaults to the second priority constant; initializeValues overrides this
		// on edit.
		priorityCombo.select(1);
	}

	protected void createRichTextArea(Composite parent) {

		// The context adapts IWorkbenchPart to this dialog and must be initialised with the
		// resource before any service or control is requested from it.
		rootContext = new NoEditModelRootTextContext();
		rootContext.putAdapter(IWorkbenchPart.class, this);
		rootContext.init(getRtResource());

		Composite child = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		child.setLayout(layout);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		child.setLayoutData(gd);

		ActionService actionService = rootContext.getRichTextContext().findService(
		        ActionService.class);
		// Actions must be wired to the selection provider before the toolbar is built, because
		// contributeItems looks the same actions up.
		initActions(actionService, part.getEditorSite().getPage());
		// Created before the canvas inside the same one-column composite, so the toolbar sits
		// above the text area.
		final IToolBarManager toolbar = createToolBarManager(rootContext, child);

		// Shell width measured before the canvas is added; it is restored below so the canvas does
		// not widen the dialog.
		int origWidth = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		rtFigureCanvas = (FigureCanvas) rootContext.createPartControl(child);
		gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		// Height hint of forty lines of system font; it is replaced a few lines below by a fixed
		// hint of 100.
		gd.heightHint = rtFigureCanvas.getDisplay().getSystemFont().getFontData()[0].getHeight() * 40;
		rtFigureCanvas.setLayoutData(gd);
		rtViewer = rootContext.findAdapter(GraphicalTextViewer.class);
		Rectangle bounds = getShell().getBounds();
		bounds.width = origWidth;
		getShell().setBounds(bounds);

		rtViewer.setContextMenu(new CommentContextMenu(rtViewer, actionService
		        .getActionRegistry()));

		// Seeds the provider so actions have a selection before the user clicks anything.
		commentProvider.setSelection(rtViewer.getSelection());
		rtViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				// Refreshes the font items first, then forwards the selection so every registered
				// action re-evaluates itself.
				update(toolbar, rootContext);
				commentProvider.setSelection(event.getSelection());
			}
		});

		rootContext.getRichTextContext().getGraphicalViewer().getRootEditPart();

		rtFigureCanvas.forceFocus();
		gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		// Overrides the earlier font-based hint; the canvas still grabs the extra space, so this
		// mainly sets the starting size.
		gd.heightHint = 100;
		rtFigureCanvas.setLayoutData(gd);

		// Ctrl shortcuts are handled here directly. The state mask must equal CTRL exactly, so
		// Ctrl+Shift combinations are ignored.
		rtViewer.getControl().addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event e) {
				char kc = (char) e.keyCode;
				if (e.stateMask == SWT.CTRL) {
					switch (kc) {
					// Ctrl+Space opens content assist. Style and link keys go through
					// runStyleAction so their checked state toggles; the rest run plain actions.
					case ' ':
						runAction(actionService, "com.ibm.rdm.ui.contentAssist");
						break;
					case 'a':
						runAction(actionService, ActionFactory.SELECT_ALL.getId());
						break;
					case 'b':
						runStyleAction(actionService, "ibm.rdm.style.bold");
						break;
					case 'c':
						runAction(actionService, ActionFactory.COPY.getId());
						break;
					case 'i':
						runStyleAction(actionService, "ibm.rdm.style.italic");
						break;
					case 'k':
						runStyleAction(actionService, "com.ibm.rdm.richtext.link");
						break;
					case 'u':
						runStyleAction(actionService, "ibm.rdm.style.underline");
						break;
					case 't':
						runStyleAction(actionService, "com.ibm.rdm.style.strike");
						break;
					case 'v':
						runAction(actionService, ActionFactory.PASTE.getId());
						break;
					case 'x':
						runAction(actionService, ActionFactory.CUT.getId());
						break;
					case 'y':
						runAction(actionService, ActionFactory.REDO.getId());
						break;
					case 'z':
						runAction(actionService, ActionFactory.UNDO.getId());
						break;
					case 'l':
						runAction(actionService, "com.ibm.rdm.richtext.add.column.after");
						break;
					case 'r':
						runAction(actionService, "com.ibm.rdm.richtext.add.row.after");
						break;
					}
				}
			}
		});
	}

	protected void createSubjectField(Composite parent) {
		subjectText = new CustomText(parent, SWT.BORDER | SWT.SINGLE, Messages.CreateCommentDialog_SubjectTitle);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.widthHint = 200;
		subjectText.setLayoutData(gd);

		// A reply's subject is prefilled from the replied-to title through the Regarding message
		// pattern.
		if (isReply) {
			subjectText.setText(MessageFormat.format(Messages.CreateCommentDialog_Regarding, replyComment.title));

		}
	}

	protected void createSubjectGroup(Composite parent) {
		// Hosts the single-line subject field above the comment text.
		subjectGroup = new Group(parent, SWT.SHADOW_ETCHED_IN);
		GridLayout groupLayout = new GridLayout(1, true);
		groupLayout.marginBottom = 3;
		subjectGroup.setLayout(groupLayout);
		GridData groupData = new GridData(SWT.FILL, SWT.FILL, true, false);
		groupData.horizontalIndent = getContentsHorizontalIndent();
		subjectGroup.setLayoutData(groupData);
		subjectGroup.setText(Messages.CreateCommentDialog_SubjectGroup);
		createSubjectField(subjectGroup);
	}

	private IToolBarManager createToolBarManager(NoEditModelRootTextContext rootContext,
	        Composite parent) {
		// Flat, wrapping horizontal toolbar, so buttons flow onto new rows when the dialog is
		// narrow.
		ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT | SWT.WRAP | SWT.HORIZONTAL);

		ActionService actionService = rootContext.getRichTextContext().findService(
		        ActionService.class);
		contributeItems(toolBarManager, actionService, part.getEditorSite().getPage());

		// The returned manager is captured by the selection listener, which passes it to update()
		// for font item refresh.
		toolBarManager.createControl(parent);
		return toolBarManager;
	}

	/**
	 * {@inheritDoc}
	 */

	public void dispose() {
		try {
			// Clearing the active tool lets it release its state before the action service is
			// disposed. Any failure is logged, not rethrown, so disposal of the rest of the dialog
			// continues.
			getGraphicalViewer().getEditDomain().setActiveTool(null);

			ActionService actionService = rootContext.getRichTextContext()
			        .findService(ActionService.class);
			PopupFontBrushActionEx fontBrushAction = actionService.getContext()
			        .findAdapter(PopupFontBrushActionEx.class);
			fontBrushAction.getColorGroup().dispose();
			actionService.dispose();
		} catch (Exception e) {
			RDMPlatform.log(RDMCommentsPlugin.getPluginId(), e);
		}
	}

	/**
	 * Reply takes priority; otherwise a present comment means edit and a null one means add.
	 */
	protected String doGetTitle() {
		if (!isReply) {
			if (comment == null) {
				return Messages.CreateCommentDialog_Add;
			} else {
				return Messages.CreateCommentDialog_Edit;
			}
		} else {
			return Messages.CreateCommentDialog_Reply;
		}
	}

	protected ActionRegistry getActionRegistry() {
		return null;
	}

	/**
	 * Lets the rich-text framework treat the dialog as a GEF part. EditPart and IFigure are
	 * answered only once the viewer exists. ActionRegistry comes from getActionRegistry, which
	 * returns null here. Unknown types yield null.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object getAdapter(Class type) {
		if (type == GraphicalViewer.class) {
			return getGraphicalViewer();
		} else if (type == CommandStack.class) {
			return getCommandStack();
		} else if (type == ActionRegistry.class) {
			return getActionRegistry();
		} else if (type == EditPart.class && getGraphicalViewer() != null) {
			return getGraphicalViewer().getRootEditPart();
		} else if (type == IFigure.class && getGraphicalViewer() != null) {
			return ((GraphicalEditPart) getGraphicalViewer().getRootEditPart()).getFigure();
		}

		return null;
	}

	protected CommandStack getCommandStack() {
		// Backed by the viewer's edit domain, so it is only valid after createRichTextArea.
		return rtViewer.getEditDomain().getCommandStack();
	}

	/**
	 * Null after Cancel on a new comment or reply; after OK it holds the values built by
	 * buildComment.
	 */
	public Comment getComment() {
		return comment;
	}

	protected String getCommentGroupText() {
		return Messages.CreateCommentDialog_CommentGroup;
	}

	protected int getContentsHorizontalIndent() {
		return 0;
	}

	protected GraphicalViewer getGraphicalViewer() {
		return rtViewer;
	}

	protected String getOKButtonText() {
		return IDialogConstants.OK_LABEL;
	}

	/**
	 * Serialises the rich-text resource to an XML string with no declaration, UTF-8 encoding,
	 * 80-column lines and extended metadata. On IOException the error is logged and whatever had
	 * been written so far is returned.
	 */
	protected String getRichText() {
		StringWriter stringWriter = new StringWriter();
		Map<String, Object> options = new HashMap<String, Object>();
		options.put(XMLResource.OPTION_DECLARE_XML, Boolean.FALSE);

		options.put(XMLResource.OPTION_ENCODING, "UTF-8"); //$NON-NLS-1$
		options.put(XMLResource.OPTION_LINE_WIDTH, 80);
		options.put(XMLResource.OPTION_EXTENDED_META_DATA, true);

		try {
			((XMLResource) rtResource).save(stringWriter, options);
		} catch (IOException e) {
			RDMPlatform.log(RDMCommentsPlugin.getPluginId(), e.getMessage(), IStatus.OK, e,
			        IStatus.ERROR);
		}
		return stringWriter.getBuffer().toString();
	}

	/**
	 * Cached after first creation. For an existing comment, its text is parsed as UTF-8 XML and
	 * given the comment group's resource URI. Otherwise an empty document is built under the
	 * editor input's URI. Returns null if parsing fails.
	 */
	private Resource getRtResource() {
		if (rtResource != null)
			return rtResource;
		if (comment != null) {
			URI uri = comment.getGroup().resourceURI;
			RichExtensionsXMLProcessor processor = new RichExtensionsXMLProcessor();
			try {
				rtResource = processor.load(new ByteArrayInputStream(comment.text.getBytes("UTF-8")), null); //$NON-NLS-1$
			} catch (IOException e) {
				RDMPlatform.log(RDMCommentsPlugin.getPluginId(), e);
				return null;
			}
			rtResource.setURI(uri);
		} else {
			// The editor input must be a URIEditorInput, or this cast throws.
			URI uri = ((URIEditorInput) part.getEditorInput()).getURI();
			String mimetype = MimeTypeRegistry.RICHTEXT.getMimeType();
			// The resource factory is picked from the registry by URI and the rich-text MIME type.
			rtResource = Resource.Factory.Registry.INSTANCE.getFactory(uri, mimetype).createResource(uri);
			DocumentRoot docRoot = RichExtensionsFactory.eINSTANCE.createDocumentRoot();
			Text html = RichExtensionsFactory.eINSTANCE.createText();
			docRoot.setText(html);
			Body body = RichtextFactory.eINSTANCE.createBody();
			html.setBody(body);
			// A single empty paragraph gives the editor somewhere to place the caret in a new
			// comment.
			Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
			body.getChildren().add(para);
			rtResource.getContents().add(docRoot);
		}
		return rtResource;
	}

	public IWorkbenchPartSite getSite() {
		return part.getSite();
	}

	/**
	 * Leading and trailing blanks are dropped, so a whitespace-only subject counts as empty and
	 * triggers the generated title.
	 */
	protected String getSubjectText() {
		return subjectText.getText().trim();
	}

	public String getTitle() {
		return part.getTitle();
	}

	public Image getTitleImage() {
		return part.getTitleImage();
	}

	public String getTitleToolTip() {
		return part.getTitleToolTip();
	}

	protected boolean hasDirectedToButtons() {
		return true;
	}

	/**
	 * Each editing action is found by id and given commentProvider as its selection provider and
	 * as a listener, so it tracks the dialog's text selection. Cut, paste and the link and
	 * remove-style actions are also re-registered through registerAction with 5. The four boolean
	 * style actions only listen and are not given the provider.
	 */
	private void initActions(ActionService actionService, IWorkbenchPage page) {
		final ContentAssistAction contentAction = (ContentAssistAction) actionService
		        .findAction("com.ibm.rdm.ui.contentAssist");
		// Content assist is refreshed through SelectionRangeAction.update() on each selection
		// change instead of being added as a listener.
		commentProvider.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				((SelectionRangeAction) (Object) contentAction).update();
			}
		});
		((SelectionRangeAction) (Object) contentAction).setSelectionProvider(commentProvider);
		// Copy only needs to follow the selection here; unlike cut and paste, it is not
		// re-registered.
		RPCCopyTextAction rpcCopyAction = (RPCCopyTextAction) actionService
		        .findAction(ActionFactory.COPY.getId());
		commentProvider.addSelectionChangedListener(rpcCopyAction);
		rpcCopyAction.setSelectionProvider(commentProvider);

		// setup Cut Action
		RPCCutTextAction cutAction = (RPCCutTextAction) actionService.findAction(ActionFactory.CUT.getId());
		cutAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(cutAction);
		actionService.registerAction(cutAction, 5);

		// setup Paste Action
		RPCPasteTextAction pasteAction = (RPCPasteTextAction) actionService
		        .findAction(ActionFactory.PASTE.getId());
		pasteAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(pasteAction);
		actionService.registerAction(pasteAction, 5);

		// Setup Link Action
		CreateLinkAction linkAction = (CreateLinkAction) actionService
		        .findAction("com.ibm.rdm.richtext.link");
		linkAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(linkAction);
		actionService.registerAction(linkAction, 5);

		// Setup Unlink Action
		RemoveLinkActionEx removeLinkAction = (RemoveLinkActionEx) actionService
		        .findAction("com.ibm.rdm.richtext.unlink");
		removeLinkAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(removeLinkAction);
		actionService.registerAction(removeLinkAction, 5);

		// Setup Edit Link Action
		EditLinkAction editLinkAction = (EditLinkAction) actionService
		        .findAction("com.ibm.rdm.richtext.editlink");
		editLinkAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(editLinkAction);
		actionService.registerAction(editLinkAction, 5);

		// Setup Remove Style Action
		RemoveStyleActionEx removeStyleAction = (RemoveStyleActionEx) actionService
		        .findAction("com.ibm.rdm.style.removeStyle");
		removeStyleAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(removeStyleAction);
		actionService.registerAction(removeStyleAction, 5);

		// Setup indent action
		IndentActionEx indentAction = (IndentActionEx) actionService
		        .findAction("com.ibm.rdm.richtext.indent");
		indentAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(indentAction);

		// Setup outdent action
		OutdentActionEx outdentAction = (OutdentActionEx) actionService
		        .findAction("com.ibm.rdm.richtext.outdent");
		outdentAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(outdentAction);

		// Setup Bulleted List Action
		BulletedListActionEx bulletedListAction = (BulletedListActionEx) actionService
		        .findAction("com.ibm.rdm.richtext.bullet");
		bulletedListAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(bulletedListAction);

		// Setup Numbered List Action
		NumberedListActionEx numberedListAction = (NumberedListActionEx) actionService
		        .findAction("com.ibm.rdm.richtext.numberedList");
		numberedListAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(numberedListAction);

		// Setup Change Alignment Left Action
		ChangeAlignmentActionEx changeAlignmentLeftAction = (ChangeAlignmentActionEx) actionService
		        .findAction("com.ibm.rdm.richtext.left");
		changeAlignmentLeftAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(changeAlignmentLeftAction);

		// Setup Change Alignment Center Action
		ChangeAlignmentActionEx changeAlignmentCenterAction = (ChangeAlignmentActionEx) actionService
		        .findAction("com.ibm.rdm.richtext.center");
		changeAlignmentCenterAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(changeAlignmentCenterAction);

		// Setup Change Alignment Right Action
		ChangeAlignmentActionEx changeAlignmentRightAction = (ChangeAlignmentActionEx) actionService
		        .findAction("com.ibm.rdm.richtext.right");
		changeAlignmentRightAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(changeAlignmentRightAction);

		// Bold, italic, underline and strike are updated on every selection change so their
		// checked state reflects the text under the caret.
		BooleanStyleActionEx boldAction = (BooleanStyleActionEx) actionService
		        .findAction("ibm.rdm.style.bold");
		commentProvider.addSelectionChangedListener(boldAction);

		BooleanStyleActionEx italicAction = (BooleanStyleActionEx) actionService
		        .findAction("ibm.rdm.style.italic");
		commentProvider.addSelectionChangedListener(italicAction);

		BooleanStyleActionEx underlineAction = (BooleanStyleActionEx) actionService
		        .findAction("ibm.rdm.style.underline");
		commentProvider.addSelectionChangedListener(underlineAction);

		BooleanStyleActionEx strikeThroughAction = (BooleanStyleActionEx) actionService
		        .findAction("com.ibm.rdm.style.strike");
		commentProvider.addSelectionChangedListener(strikeThroughAction);

		initTableActions(actionService, page);

	}

	/**
	 * Initialize the table actions.
	 * 
	 */

	private void initTableActions(ActionService actionService, IWorkbenchPage page) {
		// Setup Table Action
		InsertTableActionEx insertTableAction = (InsertTableActionEx) actionService
		        .findAction("com.ibm.rdm.richtext.add.table");
		// Table insert, add column before and after, add row before and after, and remove column
		// and row are wired the same way, all following the same selection provider.
		insertTableAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(insertTableAction);

		// Setup Insert Column After Action
		AddColumnAfterActionEx addColumnAfterAction = (AddColumnAfterActionEx) actionService
		        .findAction("com.ibm.rdm.richtext.add.column.after");
		addColumnAfterAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(addColumnAfterAction);

		// Setup Insert Column Before Action
		AddColumnBeforeActionEx addColumnBeforeAction = (AddColumnBeforeActionEx) actionService
		        .findAction("com.ibm.rdm.richtext.add.column.before");
		addColumnBeforeAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(addColumnBeforeAction);

		// Setup Insert Row After Action
		AddRowAfterActionEx addRowAfterAction = (AddRowAfterActionEx) actionService
		        .findAction("com.ibm.rdm.richtext.add.row.after");
		addRowAfterAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(addRowAfterAction);

		// Setup Insert Row Before Action
		AddRowBeforeActionEx addRowBeforeAction = (AddRowBeforeActionEx) actionService
		        .findAction("com.ibm.rdm.richtext.add.row.before");
		addRowBeforeAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(addRowBeforeAction);

		// Setup Remove Column Action
		RemoveColumnActionEx removeColumnAction = (RemoveColumnActionEx) actionService
		        .findAction("com.ibm.rdm.richtext.remove.column");
		removeColumnAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(removeColumnAction);

		// Setup Remove Row Action
		RemoveRowActionEx removeRowAction = (RemoveRowActionEx) actionService
		        .findAction("com.ibm.rdm.richtext.remove.row");
		removeRowAction.setSelectionProvider(commentProvider);
		commentProvider.addSelectionChangedListener(removeRowAction);
	}

	@Override
	protected void initializeBounds() {
		// After the default sizing, the height is replaced with getHeightHint, the current width
		// becomes the minimum width with no minimum height, and the top-left corner is moved to
		// the mouse pointer.
		super.initializeBounds();

		Rectangle rect = getShell().getBounds();
		rect.height = getHeightHint();

		getShell().setMinimumSize(rect.width, 0);

		Point location = Display.getDefault().getCursorLocation();
		rect.x = location.x;
		rect.y = location.y;

		getShell().setBounds(rect);

	}

	 /**
	  * The system font height is multiplied by 60, with 450 as the floor. A 9-point font gives
	  * 540; a 7-point font gives 420, so 450 is used.
	  */
	 private int getHeightHint() {
		int height = getShell().getDisplay().getSystemFont().getFontData()[0].getHeight()
		           * FONT_MULTIPLIER;
		    return Math.max(height, DIALOG_HEIGHT);
	}

	/**
	 * A reply gets its Regarding subject and focus in the text area. An edit restores subject and
	 * priority; on a read-only combo, setText selects the matching item. A new comment focuses the
	 * subject field.
	 */
	protected void initializeValues() {
		if (isReply) {
			String regardingTitle = Messages.CreateCommentDialog_Regarding;
			subjectText.setText(MessageFormat.format(regardingTitle, replyComment.title));
			rtViewer.getControl().setFocus();
		} else if (comment != null) {
			subjectText.setText(comment.title);
			priorityCombo.setText(comment.priority.toString());
		} else {
			if (comment == null) {
				subjectText.setFocus();
			} else {
				rtViewer.getControl().setFocus();
			}
		}
		// Clears any style provider on the font items until the first selection change hands them
		// one through update().
		fontHeightExtension.setStyleProvider(null);
		fontNameExtension.setStyleProvider(null);
	}

	@Override
	protected void okPressed() {
		// Must come before super.okPressed(), which closes the dialog and disposes the widgets
		// buildComment reads.
		buildComment();
		super.okPressed();
	}

	public void removePropertyListener(IPropertyListener listener) {
		part.removePropertyListener(listener);
	}

	/**
	 * Does nothing when the id is not registered or the action is disabled.
	 */
	private void runAction(ActionService actionService, String id) {
		IAction action = actionService.findAction(id);
		if (action != null && action.isEnabled()) {
			action.run();
		}
	}

	private void runStyleAction(ActionService actionService, String id) {
		IAction action = actionService.findAction(id);
		if (action != null && action.isEnabled()) {
			// The checked state is flipped before running, so the style action applies the toggled
			// state, matching a click on the toolbar button.
			action.setChecked(!action.isChecked());
			action.run();
		}
	}

	public void setFocus() {
		// Forwards focus to the rich-text viewer's control, so it is valid only after
		// createRichTextArea.
		getGraphicalViewer().getControl().setFocus();

	}

	/**
	 * This method is to update the toolbar when the selection of the context
	 * changes.
	 * 
	 * @param rootContext
	 */
	private void update(IToolBarManager toolbar, NoEditModelRootTextContext rootContext) {
		// Called on every viewer selection change; each toolbar item that implements Refreshable
		// gets the StyleProvider adapted from the root context.
		IContributionItem[] items = toolbar.getItems();
		StyleProvider provider = rootContext.findAdapter(StyleProvider.class);
		for (IContributionItem item : items) {
			if (item instanceof Refreshable) {
				((Refreshable) item).setStyleProvider(provider);
			}
		}
	}
}

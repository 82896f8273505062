/*
 * Draw2d figure that shows one glossary term in edit mode: a header with the name box and the
 * status/links area, the inherited body, and a bottom row of OK and Cancel buttons. Edits are
 * tracked through the save button alone, because isDirty simply reads whether that button is
 * enabled, and updateEnableSave fires the editor's dirty event when that state flips. saveTerm
 * checks the name, writes the boxes into the Term through a transactional command on the active
 * part's command stack, then leaves edit mode through the edit wrap-up action. Cancel either
 * undoes the last operation for a term that was never saved or leaves edit mode. An EMF adapter on
 * the term keeps the related-term and synonym link displays current.
 */
package com.ibm.rdm.ba.glossary.ui.figures;

import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.actions.TermEditWrapupAction;
import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryColorConstants;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.infra.ui.figures.ConstrainedToolbarLayout;
import com.ibm.rdm.ba.term.Status;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.TermPackage;
import com.ibm.rdm.ba.term.ui.figures.TermFigure;
import com.ibm.rdm.ba.term.ui.util.TermUtil;
import com.ibm.rdm.ba.ui.diagram.decoration.ElementDescriptionHelper;
import com.ibm.rdm.ba.ui.diagram.editors.OperationHistoryCommandStack;
import com.ibm.rdm.ba.ui.diagram.util.EMFTextDirectEditManager;
import com.ibm.rdm.ba.ui.figures.RPCPushButton;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.io.IOException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class GlossaryEditableTermFigure extends TermFigure {

	/**
	 * Editable name in the header, filled from the term or the default name prompt; read by
	 * saveTerm, hasChanged and the name check.
	 */
	private EMFTextBoxFigure termNameTextBox;
	/**
	 * Its enabled flag is the figure's dirty state: updateEnableSave turns it on, and saveTerm and
	 * Cancel turn it off.
	 */
	private RPCPushButton saveButton;
	private IFigure editTermButtonFigure;
	/**
	 * Action registry adapted from the glossary editor; it must hold the status, edit_term and
	 * editwrapup action ids used below.
	 */
	private final ActionRegistry registry;
	private final EMFGlossaryEditor glossaryEditor;
	/**
	 * Created in createDraftSaveCancelFigure; reloadFromTerm, setVisible and updateTerm refresh
	 * it, so those must not run before the header is built.
	 */
	private GlossaryTermLinksRightFigure termExtLinksFigure;

	/**
	 * Needs the viewer's edit domain to be a DefaultEditDomain whose editor is an
	 * EMFGlossaryEditor, or the casts fail.
	 */
	public GlossaryEditableTermFigure(GlossaryTermEditPart parent, GlossaryTermFigure parentGlossaryTermFigure) {
		parentEditPart = parent;
		glossaryEditor = (EMFGlossaryEditor) ((DefaultEditDomain) parentEditPart.getViewer().getEditDomain()).getEditorPart();
		registry = (ActionRegistry) glossaryEditor.getAdapter(ActionRegistry.class);
		final Term term = getTerm();
		if (term != null) {
			// The adapter captures the final local term, so it keeps updating the displays for the
			// term that was current at construction.
			getTerm().eAdapters().add(new AdapterImpl() {
				@Override
				public void notifyChanged(Notification msg) {
					// Touch notifications carry no change of value, so they never trigger a redraw
					// of the link lists.
					if (msg.isTouch())
						return;
					// Only the related-terms and synonyms features are handled; every other
					// feature change is ignored here.
					if (msg.getFeature() == TermPackage.Literals.TERM__RELATED_TERMS) {
						relatedTermsDisplay.setLinks(term.getRelatedTerms());
					}
					else if (msg.getFeature() == TermPackage.Literals.TERM__SYNONYMS) {
						synonymDisplay.setLinks(term.getSynonyms());
					}
				}
			});
		}
		// Runs only after glossaryEditor and registry are assigned, since the overridden builders
		// and addListeners read both.
		initialize();
	}

	/**
	 * Draws nested outlines from the outside in, using getResizedRectangle insets 4, 3, 2 and 1,
	 * then dashed sides and a dashed bottom edge.
	 */
	@Override
	protected void paintBorder(Graphics graphics) {
		graphics.pushState();
		graphics.setForegroundColor(GlossaryColorConstants.HIGHLIGHT_STROKE);
		graphics.drawRectangle(getResizedRectangle(this.getBounds(), 4));
		graphics.setForegroundColor(GlossaryColorConstants.DARK_STROKE);
		graphics.drawRectangle(getResizedRectangle(this.getBounds(), 3));
		graphics.setForegroundColor(GlossaryColorConstants.INNER_TOP_STROKE);
		graphics.drawRectangle(getResizedRectangle(this.getBounds(), 2));
		graphics.setForegroundColor(GlossaryColorConstants.OUTER_TOP_STROKE);

		// Top edge at inset 1; the side lines that follow use the inner top colour set on the next
		// line.
		graphics.drawLine(getResizedRectangle(this.getBounds(), 1).getTopLeft(),
				getResizedRectangle(this.getBounds(), 1).getTopRight());
		graphics.setForegroundColor(GlossaryColorConstants.INNER_TOP_STROKE);
		graphics.drawLine(getResizedRectangle(this.getBounds(), 1).getTopLeft(),
				getResizedRectangle(this.getBounds(), 1).getBottomLeft());
		graphics.drawLine(getResizedRectangle(this.getBounds(), 1).getTopRight(),
				getResizedRectangle(this.getBounds(), 1).getBottomRight());

		// These corner points of the inset-3 rectangle are drawn while the foreground is still the
		// inner top colour, recolouring the dark rectangle's corners.
		graphics.drawPoint(getResizedRectangle(this.getBounds(), 3).getTopLeft().x, getResizedRectangle(this.getBounds(),
				3).getTopLeft().y);
		graphics.drawPoint(getResizedRectangle(this.getBounds(), 3).getTopRight().x, getResizedRectangle(this.getBounds(),
				3).getTopRight().y);
		graphics.drawPoint(getResizedRectangle(this.getBounds(), 3).getBottomLeft().x, getResizedRectangle(this.getBounds(),
				3).getBottomLeft().y);
		graphics.drawPoint(getResizedRectangle(this.getBounds(), 3).getBottomRight().x, getResizedRectangle(this.getBounds(),
				3).getBottomRight().y);

		graphics.setForegroundColor(GlossaryColorConstants.SIDE_DASHING);

		// Dash pattern of 2 pixels on, 1 pixel off, used for both sides.
		graphics.setLineDash(new int[] { 2, 1 });
		// The side lines start one pixel below the top and stop one pixel above the bottom so they
		// do not paint over those edges.
		Point leftPointOnePixelBelow = new Point(getResizedRectangle(this.getBounds(), 1).getTopLeft().x,
				getResizedRectangle(this.getBounds(), 1).getTopLeft().y + 1);
		Point leftPointOnePixelAbove = new Point(getResizedRectangle(this.getBounds(), 1).getBottomLeft().x,
				getResizedRectangle(this.getBounds(), 1).getBottomLeft().y - 1);
		Point rightPointOnePixelBelow = new Point(getResizedRectangle(this.getBounds(), 1).getTopRight().x,
				getResizedRectangle(this.getBounds(), 1).getTopRight().y + 1);
		Point rightPointOnePixelAbove = new Point(getResizedRectangle(this.getBounds(), 1).getBottomRight().x,
				getResizedRectangle(this.getBounds(), 1).getBottomRight().y - 1);
		graphics.drawLine(leftPointOnePixelBelow, leftPointOnePixelAbove);
		graphics.drawLine(rightPointOnePixelBelow, rightPointOnePixelAbove);

		// The bottom edge is first drawn solid in the space colour and then dashed over it, so the
		// gaps show that colour rather than the background.
		graphics.setForegroundColor(GlossaryColorConstants.BOTTOM_DASHING_SPACE);
		graphics.setLineStyle(Graphics.LINE_SOLID);
		graphics.drawLine(getResizedRectangle(this.getBounds(), 1).getBottomLeft(), getResizedRectangle(this.getBounds(), 1)
				.getBottomRight());
		graphics.setForegroundColor(GlossaryColorConstants.BOTTOM_DASHING);
		graphics.setLineDash(new int[] { 2, 1 });
		graphics.drawLine(getResizedRectangle(this.getBounds(), 1).getBottomLeft(), getResizedRectangle(this.getBounds(), 1)
				.getBottomRight());

		// Solid line one pixel below the inset-1 bottom edge, closing the border.
		graphics.setLineStyle(Graphics.LINE_SOLID);
		graphics.setForegroundColor(GlossaryColorConstants.BOTTOM_STROKE);
		Point leftBottomPointOnePixelBelow = new Point(getResizedRectangle(this.getBounds(), 1).getBottomLeft().x,
				getResizedRectangle(this.getBounds(), 1).getBottomLeft().y + 1);
		Point rightBottomPointOnePixelBelow = new Point(getResizedRectangle(this.getBounds(), 1).getBottomRight().x,
				getResizedRectangle(this.getBounds(), 1).getBottomRight().y + 1);
		graphics.drawLine(leftBottomPointOnePixelBelow, rightBottomPointOnePixelBelow);
		// Restores colour and line style so the dash pattern does not carry over to later
		// painting.
		graphics.popState();
	}

	/**
	 * Returns a copy moved in by reSize on the top and left but shrunk by 3*reSize in height; for
	 * bounds (0,0,100,50) and reSize 4 the result is (4,4,92,38), leaving 8 pixels below it.
	 */
	public static Rectangle getResizedRectangle(Rectangle r, int reSize) {
		Rectangle resized = r.getCopy();
		resized.translate(reSize, reSize);
		resized.resize(2 * -reSize, 3 * -reSize);
		return resized;
	}

	/**
	 * Each status action changes the status only while this figure's status menu has focus, then
	 * marks the form as having a pending change.
	 */
	@Override
	protected void addListeners() {

		IAction draftAction = registry.getAction("com.ibm.rdm.glossary.draft"); //$NON-NLS-1$
		draftAction.addPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (termStatusMenu.hasFocus()) {
					setTermStatus(Status.DRAFT);
					updateEnableSave(true);
				}

			}
		});

		IAction publishedAction = registry.getAction("com.ibm.rdm.glossary.published"); //$NON-NLS-1$
		publishedAction.addPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (termStatusMenu.hasFocus()) {
					setTermStatus(Status.PUBLISHED);
					updateEnableSave(true);
				}
			}
		});

		IAction deprecatedAction = registry.getAction("com.ibm.rdm.glossary.deprecated"); //$NON-NLS-1$
		deprecatedAction.addPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (termStatusMenu.hasFocus()) {
					setTermStatus(Status.DEPRECATED);
					updateEnableSave(true);
				}

			}
		});

		// Any property change on the edit_term action enables the save button, without checking
		// focus.
		IAction editTermAction = registry.getAction("com.ibm.rdm.glossary.edit_term"); //$NON-NLS-1$
		editTermAction.addPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				updateEnableSave(true);
			}
		});

		// Consuming press and release on the "more" links keeps those clicks from being handled
		// further up.
		relatedTermsDisplay.addMoreMouseListener(new MouseListener.Stub() {
			public void mousePressed(MouseEvent me) {
				me.consume();
			}

			public void mouseReleased(MouseEvent me) {
				me.consume();
			}
		});

		synonymDisplay.addMoreMouseListener(new MouseListener.Stub() {
			public void mousePressed(MouseEvent me) {
				me.consume();
			}

			public void mouseReleased(MouseEvent me) {
				me.consume();
			}
		});
	}

	@Override
	public void createTerm() {
		// Header, body and bottom go into the top, centre and bottom regions of the border layout.
		add(createTermHeader(), BorderLayout.TOP);
		add(createTermBody(), BorderLayout.CENTER);
		editTermButtonFigure = createEditTermBottom();
		add(editTermButtonFigure, BorderLayout.BOTTOM);
	}

	/**
	 * Extends the inherited bottom area with a horizontal row of OK and Cancel, each in its own
	 * 5-pixel-spaced toolbar figure.
	 */
	protected RectangleFigure createEditTermBottom() {

		// bottom area
		RectangleFigure bottomContentsFigure = super.createEditTermBottom();
		Figure bottomFigure2 = new Figure();
		bottomFigure2.setOpaque(true);
		ToolbarLayout toolbarLayout_bottom2 = new ToolbarLayout(true);
		toolbarLayout_bottom2.setSpacing(5);
		bottomFigure2.setLayoutManager(toolbarLayout_bottom2);

		Figure saveContentsFigure = new Figure();
		ToolbarLayout toolbarLayout = new ToolbarLayout(true);
		toolbarLayout.setSpacing(5);
		saveContentsFigure.setLayoutManager(toolbarLayout);

		saveButton = new RPCPushButton();
		saveButton.setUnderline(false);
		Label tooltipLabel = new Label(Messages.EditTermMiniForm_SaveTooltip);
		tooltipLabel.setBorder(new MarginBorder(1, 2, 1, 2));
		saveButton.setToolTip(tooltipLabel);
		saveButton.setUnderline(false);
		saveButton.setLabel(JFaceResources.getString("ok")); //$NON-NLS-1$
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				saveTerm();

			}
		});

		// Starts disabled, so a freshly built figure is not dirty until updateEnableSave enables
		// it.
		saveButton.setEnabled(false);
		saveContentsFigure.add(saveButton);
		bottomFigure2.add(saveContentsFigure);

		Figure cancelContentsFigure = new Figure();
		toolbarLayout = new ToolbarLayout(true);
		toolbarLayout.setSpacing(5);
		cancelContentsFigure.setLayoutManager(toolbarLayout);

		RPCPushButton cancelButton = new RPCPushButton();
		cancelButton.setUnderline(false);
		cancelButton.setLabel(JFaceResources.getString("cancel")); //$NON-NLS-1$
		cancelButton.setUnderline(false);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Any in-place text editor is cancelled first, so its pending text is not applied.
				EMFTextDirectEditManager.cancelInstance();
				// For a term not yet saved, the last operation in the editor's undo context is
				// undone; if the active part gives no command stack, nothing is undone.
				if (GlossaryUtil.isNewTerm(getTerm())) {
					IWorkbench bench = PlatformUI.getWorkbench();
					OperationHistoryCommandStack cmdStack = (OperationHistoryCommandStack) bench.getActiveWorkbenchWindow()
							.getPartService().getActivePart().getAdapter(CommandStack.class);
					if (cmdStack != null) {
						cmdStack.setUndoContext(glossaryEditor.getUndoContext());
						cmdStack.undo();
					}
				}
				else {
					((GlossaryTermFigure) parentEditPart.getFigure()).setEditable(false);
					TermEditWrapupAction act = (TermEditWrapupAction) registry
							.getAction("com.ibm.rdm.glossary.editwrapup"); //$NON-NLS-1$
					act.run((GlossaryTermEditPart) parentEditPart);
					saveButton.setEnabled(false);
					IWorkbench bench = PlatformUI.getWorkbench();
					OperationHistoryCommandStack cmdStack = (OperationHistoryCommandStack) bench.getActiveWorkbenchWindow()
							.getPartService().getActivePart().getAdapter(CommandStack.class);
					if (cmdStack != null) {
						cmdStack.setUndoContext(glossaryEditor.getUndoContext());
					}
				}
			}
		});
		cancelContentsFigure.add(cancelButton);

		bottomFigure2.add(cancelContentsFigure);
		bottomContentsFigure.add(bottomFigure2);
		return bottomContentsFigure;
	}

	@Override
	protected IFigure createSecondColumn() {
		IFigure secondColumn = super.createSecondColumn();
		// 20-pixel left margin separates the second column from the first.
		secondColumn.setBorder(new MarginBorder(0, 20, 0, 0));
		return secondColumn;
	}

	/**
	 * Header row: the name box and the status/links area, both added with the same 0.5 constraint
	 * of the constrained toolbar layout.
	 */
	@Override
	public Figure createTermHeader() {

		Figure topFigure = new Figure();
		topFigure.setBackgroundColor(GlossaryColorConstants.FORM_BACKGROUND);
		ConstrainedToolbarLayout constrainedToolbarLayout = new ConstrainedToolbarLayout(true);
		constrainedToolbarLayout.setSpacing(5);
		topFigure.setLayoutManager(constrainedToolbarLayout);

		termNameTextBox = new EMFTextBoxFigure(4);
		termNameTextBox.setFont(JFaceResources.getBannerFont());
		FigureUtilities.getFontMetrics(JFaceResources.getBannerFont());
		termNameTextBox.associateGraphicalEditPart(parentEditPart);
		// Width -1 leaves the width to the layout; height is fixed at 19 pixels.
		termNameTextBox.setPreferredSize(-1, 19);

		// A term that was never saved shows the default name prompt instead of its stored name.
		if (!GlossaryUtil.isNewTerm(getTerm())) {
			termNameTextBox.setText(getTerm().getName());
		}
		else {
			termNameTextBox.setText(Messages.Default_Name_Text);
		}

		termNameTextBox.setOutline(true);
		termNameTextBox.setOpaque(true);
		termNameTextBox.getTextFlow().setForegroundColor(GlossaryColorConstants.TERM_NAME_TEXT_FOREGROUND);

		termNameTextBox.setRequestFocusEnabled(true);

		topFigure.add(termNameTextBox, Double.valueOf(.5));
		topFigure.add(createDraftSaveCancelFigure(), Double.valueOf(.5));
		return topFigure;
	}

	protected void createStatusMenu() {
		// Built with this figure's registry, so its choices drive the same status actions that
		// addListeners watches.
		termStatusMenu = new StatusMenu(parentEditPart, registry);
	}

	/**
	 * Wraps the inherited status area, with the external links figure added to it, in the right
	 * region of a border layout so it sits at the right edge.
	 */
	public Figure createDraftSaveCancelFigure() {

		Figure wrapperFigure = new Figure();
		BorderLayout borderLayout = new BorderLayout();
		wrapperFigure.setLayoutManager(borderLayout);

		Figure draftSaveCancelFigure = super.createDraftSaveCancelFigure();

		termExtLinksFigure = new GlossaryTermLinksRightFigure((GlossaryTermEditPart) parentEditPart, getTerm(), true,
				glossaryEditor.getResourceSet());
		draftSaveCancelFigure.add(termExtLinksFigure);

		wrapperFigure.add(draftSaveCancelFigure, BorderLayout.RIGHT);
		return wrapperFigure;
	}

	/**
	 * Order matters: the read-only check stops first, the open in-place editor is brought down so
	 * the boxes hold final text, and the name is checked before any command is built.
	 */
	public void saveTerm() {
		if (TermUtil.calculateIsReadOnly(getTerm().eResource().getURI())) {
			EditorUtil.notifyEditNotAllowed();
			return;
		}
		// Bring down open editor
		EMFTextDirectEditManager.bringDownInstance();

		final Term term = getTerm();
		// A non-null result is the error message; it is shown in a dialog and nothing is saved.
		String termSaveErrorMessage = isTermNameValid(termNameTextBox.getText());
		if (termSaveErrorMessage != null) {
			Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			MessageDialog.openError(parent, Messages.GlossaryEditableTermFigure_Save_Failed, termSaveErrorMessage);
			return;
		}

		// The command copies every box into the term inside one transaction, so the whole edit is
		// a single undoable operation.
		final ICommand setCommand = new AbstractTransactionalCommand(EMFGlossaryEditor.EDITING_DOMAIN,
				Messages.EDIT_TERM_LABEL) {

			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

				String text = descriptionTextBoxFigure.getText();
				// The default prompt text is not stored while the definition is empty.
				if (text.equals(Messages.Default_Definition_Text) && ElementDescriptionHelper.toString(term.getDefinition()).length() == 0) text = ""; //$NON-NLS-1$
				term.setDefinition(ElementDescriptionHelper.toBody(text));
				// Definition and description get the same body built from the same text.
				term.setDescription(ElementDescriptionHelper.toBody(text));
				term.setName(termNameTextBox.getText());
				term.setAbbreviation(acronymTextBox.getText());
				term.setStatus(GlossaryEditableTermFigure.this.status);
				try {
					// After a successful save the edit part's model is reset to the term's
					// resource URI.
					GlossaryUtil.saveTerm(term, glossaryEditor.getGlossaryModel());
					((GlossaryTermEditPart) parentEditPart).setModel(term.eResource().getURI());
				}
				catch (IOException e) {
					// A failed save is logged, reported in a dialog and returned as an ERROR
					// status carrying the exception.
					String pluginId = GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName();
					RDMPlatform.log(pluginId, e);
					Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					MessageDialog.openError(parent, Messages.GlossaryEditableTermFigure_Save_Failed,
							Messages.GlossaryEditableTermFigure_Could_Not_Save);

					return new org.eclipse.core.runtime.Status(IStatus.ERROR, pluginId,
							Messages.GlossaryEditableTermFigure_Save_Failed, e);
				}
				return org.eclipse.core.runtime.Status.OK_STATUS;
			}
		};

		// The command runs only if the active part adapts to a CommandStack; in either case edit
		// mode is closed below.
		IWorkbench bench = PlatformUI.getWorkbench();
		OperationHistoryCommandStack cmdStack = (OperationHistoryCommandStack) bench.getActiveWorkbenchWindow().getPartService()
				.getActivePart().getAdapter(CommandStack.class);
		if (cmdStack != null) {
			cmdStack.execute(new ICommandProxy(setCommand));
		}

		((GlossaryTermFigure) parentEditPart.getFigure()).setEditable(false);
		TermEditWrapupAction act = (TermEditWrapupAction) registry.getAction("com.ibm.rdm.glossary.editwrapup"); //$NON-NLS-1$
		act.run((GlossaryTermEditPart) parentEditPart);
		glossaryEditor.firePropertyChange(IEditorPart.PROP_DIRTY);
		saveButton.setEnabled(false);
		// Clears the edit part's new-term flag once the save path has run.
		if (((GlossaryTermEditPart) parentEditPart).isCurrentNewTerm()) {
			((GlossaryTermEditPart) parentEditPart).setIsCurrentNewTerm(false);
		}

	}

	/**
	 * Resets every box and link display from the model: an empty definition shows the prompt, a
	 * null abbreviation shows as empty text.
	 */
	public void reloadFromTerm() {

		String def = ElementDescriptionHelper.toString(getTerm().getDefinition());
		descriptionTextBoxFigure.setText(def.length() == 0 ? Messages.Default_Definition_Text : def);
		termNameTextBox.setText(GlossaryUtil.isNewTerm(getTerm()) ? Messages.Default_Name_Text : getTerm().getName());
		acronymTextBox.setText(getTerm().getAbbreviation() == null ? "" : getTerm().getAbbreviation());
		relatedTermsDisplay.setLinks(getTerm().getRelatedTerms());
		synonymDisplay.setLinks(getTerm().getSynonyms());
		termExtLinksFigure.refresh(getTerm());
		// Focus moves only when the figure is visible: to the name for a term never saved,
		// otherwise to the definition.
		if (isVisible()) {

			if (GlossaryUtil.isNewTerm(getTerm())) {
				termNameTextBox.requestFocus();
			}
			else {
				descriptionTextBoxFigure.requestFocus();
			}
		}
	}

	/**
	 * The button's earlier state is ORed in, so once enabled it stays enabled until save or
	 * Cancel; e.g. disabled with pendingEditorChange false and no changes stays disabled with no
	 * event, while pendingEditorChange true enables it and fires PROP_DIRTY.
	 */
	public void updateEnableSave(boolean pendingEditorChange) {
		boolean oldState = isDirty();
		saveButton.setEnabled(oldState || pendingEditorChange || hasChanged());
		if (oldState != isDirty()) {
			glossaryEditor.firePropertyChange(IEditorPart.PROP_DIRTY);
		}
	}

	/**
	 * showDefaultEditor follows visibility; showing the figure refreshes the links figure and
	 * moves focus as in reloadFromTerm.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		showDefaultEditor = visible;
		if (visible) {
			termExtLinksFigure.refresh();
			if (GlossaryUtil.isNewTerm(getTerm())) {
				termNameTextBox.requestFocus();
			}
			else {
				descriptionTextBoxFigure.requestFocus();
			}
		}
	}

	public void updateTerm() {
		super.updateTerm();
		// After the inherited update, the links figure is refreshed against the current term.
		termExtLinksFigure.refresh(getTerm());
	}

	/**
	 * True when the definition text, name, abbreviation or selected status differs from the model,
	 * each by exact equality.
	 */
	public boolean hasChanged() {
		boolean hasChanged = false;
		if (!descriptionTextBoxFigure.getText().equals(ElementDescriptionHelper.toString(getTerm().getDefinition()))
				|| !termNameTextBox.getText().equals(getTerm().getName())
				|| !acronymTextBox.getText().equals(getTerm().getAbbreviation()) || !status.equals(getTerm().getStatus())) {
			hasChanged = true;
		}

		return hasChanged;
	}

	public boolean isDirty() {
		return saveButton.isEnabled();
	}

	/**
	 * Returns null for an acceptable name, otherwise the message to show: empty or null names
	 * first, then names the repository rejects as resource names.
	 */
	private String isTermNameValid(String termName) {
		if (termName == null || termName.length() == 0) {
			return Messages.NewTermDialog_NameEmptyError;
		}

		if (!ResourceUtil.isValidResourceName(termName)) {
			return "CRRRC0107E The artifact name contains characters that are not valid."; //$NON-NLS-1$
		}

		// it is valid
		return null;
	}
}

package com.ibm.rdm.ui.gef.editpolicies;

import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.contexts.DirectEditContext;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutListener;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.ZoomListener;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * This directedit manager class exposes a public 'show' action as well as being
 * able to actively append a character to the edit box
 */
public class TextDirectEditManager extends DirectEditManager {

	public static class TextualCellEditor extends TextCellEditor {

		public TextualCellEditor(Composite parent, int style) {
			super(parent,style);
		}

		/**
		 * Widens access so callers can force the value to be applied.
		 */
		public void fireApplyEditorValue() {
			super.fireApplyEditorValue();
		}
	}

	/**
	 * Only one direct edit manager is live at a time. bringDown clears it when that editor closes.
	 */
	private static TextDirectEditManager instance;

	public static void show(GraphicalEditPart source, CellEditorLocator locator, String initialText, Character initialChar) {
		show(source, locator, initialText, initialChar, SWT.SINGLE);
	}

	public static void show(GraphicalEditPart source, CellEditorLocator locator, String initialText, Character initialChar, int style) {
		show(source, locator, initialText, initialChar, style, null, null);
	}

	public static void show(GraphicalEditPart source, CellEditorLocator locator, String initialText, Font cellFont) {
		show(source, locator, initialText, null, SWT.SINGLE, cellFont, null);
	}

	public static void show(GraphicalEditPart source, CellEditorLocator locator, String initialText, Font cellFont,
			ICellEditorValidator validator) {
		show(source, locator, initialText, null, SWT.SINGLE, cellFont, validator);
	}

	public static void show(GraphicalEditPart source, CellEditorLocator locator, String initialText, Character initialChar, int style,
			Font cellFont, ICellEditorValidator validator) {
		// Repeated calls for the same edit part reuse the open editor and append the character
		// instead of starting a new edit.
		if(instance == null || instance.getEditPart() != source) {
			instance = new TextDirectEditManager(source, locator, initialText, style, cellFont, validator);
		}
		instance.append(initialChar);
		source.getViewer().reveal(source);
	}

	// Zoom level the current scaled font was created for
	private double cachedZoom = -1.0;

	private CellEditorLocator cellLocator;
	private DirectEditContext directEditContext;
	private final Font font;
	private String initialText;
	private LayoutListener listener;
	private Font scaledFont;
	private int style;
	private ICellEditorValidator validator;
	private ZoomListener zoomListener = new ZoomListener() {
		public void zoomChanged(double zoom) {
			updateScaledFont(zoom);
		}
	};

	/**
	 * Instantiate a new TextDirectEditManager
	 * 
	 * @param source
	 *            the GEF EditPart instance that will receive the command if the
	 *            direct edit operation completes successfully
	 * @param cellEditorLocator
	 *            used for the layout of the editor box
	 * @param initialText
	 *            the text to launch the cell editor with
	 * @param style
	 *            style of the text cell editor
	 * @param cellFont
	 *            the font to use for the cell editor. If null, defaults to the
	 *            font of the editPart's figure
	 * @param validator
	 *            validator for the cell editor, may be null
	 */
	private TextDirectEditManager(GraphicalEditPart source, CellEditorLocator cellEditorLocator, String initialText, int style,
			Font cellFont, ICellEditorValidator validator) {
		// The cell editor type argument is null because createCellEditorOn builds the editor
		// directly.
		super(source, null, cellEditorLocator);
		this.validator = validator;
		cellLocator = cellEditorLocator;
		if(cellFont == null) {
			cellFont = getEditPart().getFigure().getFont();
		}
		this.font = cellFont;
		if(initialText == null) {
			initialText = "";
		}
		this.initialText = initialText;
		this.style = style;
		// Re-positions the cell editor after every layout of the host figure so it follows the
		// figure when it moves or resizes.
		listener = new LayoutListener.Stub() {
			public void postLayout(IFigure container) {
				cellLocator.relocate(getCellEditor());
			}
		};
		getEditPart().getFigure().addLayoutListener(listener);
	}

	/**
	 * Append to the current edit, or, if edit is not open, start an edit with
	 * the given char new char content
	 * 
	 * @param c
	 */
	public void append(Character c) {
		// The state is read before show(), because after show() the cell editor always exists.
		boolean editOpen = getCellEditor() != null;
		show(); // the CellEditor is null before super.show() is called

		if(c != null) {
			Text text = (Text) getCellEditor().getControl();
			String modified = c.toString();

			if(editOpen) {
				// Typing into an open editor appends. A fresh editor is replaced by the typed
				// character rather than the initial text. For example, an open "ab" plus 'c' gives
				// "abc".
				modified = text.getText() + modified;
			}
			text.setText(modified);
			// Puts the caret after the last character.
			text.setSelection(modified.length());
		}
	}

	/**
	 * Commit any changes, and display an error message if the commit fails to
	 * validate.
	 */
	protected void commit() {
		// A validator error closes the editor without committing and reports the message in a
		// dialog.
		String errorMessage = getCellEditor().getErrorMessage();
		if(errorMessage == null) {
			super.commit();
		} else {
			bringDown();
			showErrorMessage(errorMessage);
		}
	}

	private void showErrorMessage(String errorMessage) {
		MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Messages.TextDirectEditManager_Invalid_Entry,
				errorMessage);
	}

	protected void bringDown() {
		// The zoom manager key is the class's toString, matching the lookup in initCellEditor.
		ZoomManager zm = (ZoomManager) getEditPart().getViewer().getProperty(ZoomManager.class.toString());
		if(zm != null) {
			zm.removeZoomListener(zoomListener);
		}
		directEditContext.deactivate();
		// Clears the shared instance only if it still points to this manager, so a newer editor is
		// not dropped.
		if(instance == this) {
			instance = null;
		}
		getEditPart().getFigure().removeLayoutListener(listener);
		super.bringDown();
		// The scaled font is disposed after super.bringDown, once the text control no longer needs
		// it.
		disposeScaledFont();
	}

    protected CellEditor createCellEditorOn(Composite composite) {
        CellEditor result = new TextualCellEditor(composite, style);
        result.getControl().setBackground(ColorConstants.listBackground);
        return result;
    }
	private void disposeScaledFont() {
		if(scaledFont != null) {
			scaledFont.dispose();
			scaledFont = null;
		}
	}

	/**
	 * Initialize the CellEditor and start listening for ZoomEvents.
	 */
	protected void initCellEditor() {

		CellEditor cellEditor = getCellEditor();
		cellEditor.setValidator(validator);
		final Text text = (Text) cellEditor.getControl();
		cellEditor.setValue(initialText);

		// Scale the font to the current zoom and follow later zoom changes
		ZoomManager zm = (ZoomManager) getEditPart().getViewer().getProperty(ZoomManager.class.toString());
		if(zm != null) {
			// Resets the cache so the font is applied to the newly created control even at an
			// unchanged zoom.
			cachedZoom = -1.0;
			updateScaledFont(zm.getZoom());
			zm.addZoomListener(zoomListener);
		} else {
			text.setFont(font);
		}

		// Single-line editors grow to fit the text being typed. The size is measured from the text
		// as it will be after the pending change, by splicing event.text between event.start and
		// event.end.
		if((text.getStyle() & SWT.MULTI) == 0) {
			text.addListener(SWT.Verify, new Listener() {
				public void handleEvent(Event event) {
					String oldText = text.getText();
					String leftText = oldText.substring(0, event.start);
					String rightText = oldText.substring(event.end, oldText.length());
					GC gc = new GC(text);
					Point size = gc.textExtent(leftText + event.text + rightText);
					gc.dispose();
					size = text.computeSize(size.x, SWT.DEFAULT);
					text.setSize(size);
				}
			});
		}

		// Reads the shared instance rather than this, so it relies on the manager being the
		// current instance.
		EditPartViewer viewer = instance.getEditPart().getViewer();
		UIContext context = GraphicalViewerContext.contextFor(viewer);
		directEditContext.init(cellEditor);
		directEditContext.activate(context);
	}

    public void show() {
        // The context is created before super.show(), which calls initCellEditor, where it is
        // used.
        if(this.directEditContext == null) {
			this.directEditContext = new DirectEditContext();
		}
        super.show();
	}

	/**
	 * Apply a font scaled to the given zoom, reusing the current one if the
	 * zoom has not changed
	 */
	protected void updateScaledFont(double zoom) {
		// Skips the work if the zoom is unchanged, so a font is not disposed and rebuilt for
		// nothing.
		if(cachedZoom == zoom) //No need to create/ dispose
			return;
		Text text = (Text) getCellEditor().getControl();

		disposeScaledFont();
		cachedZoom = zoom;
		// At 100% the unscaled font is used directly, and it is never disposed here.
		if(zoom == 1.0) {
			text.setFont(font);
		} else {
			FontData fData = font.getFontData()[0];
			// The height is truncated toward zero. For example, 10pt at zoom 1.5 gives 15, and 9pt
			// at 1.5 gives 13.
			fData.setHeight((int) (fData.getHeight() * zoom));
			text.setFont(scaledFont = new Font(null, fData));
		}
	}

}

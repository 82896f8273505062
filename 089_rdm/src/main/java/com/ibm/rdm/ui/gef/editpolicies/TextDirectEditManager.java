/*
 * Opens a text cell editor over a graphical edit part through static show methods that keep at
 * most one manager in a static field and reuse it while the same part is edited. The chosen
 * manager's append opens the editor, possibly seeded with a typed character, and the part is then
 * revealed. While editing, the editor follows the figure after each layout, its font is scaled to
 * the viewer's zoom, single-line editors grow with their text, and a DirectEditContext is active
 * on the viewer's UI context. commit applies the value only when the validator reports no error,
 * and bringDown undoes the listeners, the context, the static field and the scaled font.
 */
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
 * Direct edit manager for text, kept as a single shared instance per edit
 * part: showing it again for the same part reuses the open editor.
 * 
 */
public class TextDirectEditManager extends DirectEditManager {
	
	/**
	 * Makes fireApplyEditorValue public so code outside the cell editor can apply the current
	 * value.
	 */
	public static class TextualCellEditor extends TextCellEditor {
		public TextualCellEditor(Composite parent, int style) {
			super(parent, style);	
		}
		
		public void fireApplyEditorValue() {
			super.fireApplyEditorValue();
		}
	}

	
	private static TextDirectEditManager instance;
	
	public static void show(GraphicalEditPart part, CellEditorLocator locator,
			String initialLabelText, Character intialCharacter) {
		show(part, locator, initialLabelText, intialCharacter, SWT.SINGLE);
	}

	public static void show(GraphicalEditPart part, CellEditorLocator locator,
			String initialLabelText, Character intialCharacter, int style) {
		show(part, locator, initialLabelText, intialCharacter, style, null, null);
	}

	public static void show(GraphicalEditPart part, CellEditorLocator locator,
			String initialLabelText, Font font) {
		show(part, locator, initialLabelText, null, SWT.SINGLE, font, null);
	}

	public static void show(final GraphicalEditPart part, final CellEditorLocator locator,
			String initialLabelText, Font font, ICellEditorValidator validator) {
		show(part, locator, initialLabelText, null, SWT.SINGLE, font, validator);
	}
	
	public static void show(final GraphicalEditPart part, final CellEditorLocator locator,
			String initialLabelText, final Character intialCharacter, final int style, final Font font, ICellEditorValidator validator) {
		// A new manager is built only for a different part; for the same part the open editor is
		// kept and the character is appended to it.
		if (instance==null || instance.getEditPart() != part)
			instance = new TextDirectEditManager(part, locator, initialLabelText, style, font, validator);
		instance.append(intialCharacter);
		part.getViewer().reveal(part);
	}
	
	private double cachedZoom = -1.0;
	private DirectEditContext directEditContext;
	private final Font font;
	private String initialText;
	private Font scaledFont;
	private int style;
	private CellEditorLocator cellLocator;
	private LayoutListener listener;
	private ICellEditorValidator validator;
	
	private TextDirectEditManager(GraphicalEditPart source,
			final CellEditorLocator locator, String initialText, 
			int style, Font font, ICellEditorValidator validator) {
		// No cell editor class is passed to super because createCellEditorOn builds the editor
		// itself.
		super(source, null, locator);
		this.validator = validator;
		cellLocator = locator;
		
		if (font ==null) {
			font = getEditPart().getFigure().getFont();
		}
		this.font = font;
		if (initialText == null)
			initialText = ""; //$NON-NLS-1$
		this.initialText = initialText;
		this.style = style;
		
		// Relocating after every layout of the figure keeps the cell editor over the text when the
		// figure moves or resizes during editing.
		listener = new LayoutListener.Stub() {

			public void postLayout(IFigure container) {
				cellLocator.relocate(TextDirectEditManager.this.getCellEditor());
			}
		};
		getEditPart().getFigure().addLayoutListener(listener);
	}
	
	public void append(Character characterToAppend) {
		// Whether the editor was already open must be read before show(), which creates it: an
		// open editor holding "ab" becomes "abc" when 'c' is appended, while a new one seeded with
		// "Label" becomes just "c".
		boolean showing = getCellEditor()!=null;
		show();
		if (characterToAppend!=null) {
			Text textbox = (Text)getCellEditor().getControl();
			String text = characterToAppend.toString();
			if (showing)
				text = textbox.getText()+text;
			textbox.setText(text);
			// Placing the caret after the last character lets typing continue at the end.
			textbox.setSelection(text.length());
		}
	}
	
	@Override
	protected void commit() {
		// The message comes from the validator set in initCellEditor; when present, the edit is
		// abandoned without applying the value and the message is shown in an error dialog.
		String errorMessage = getCellEditor().getErrorMessage();
		if (errorMessage == null) {
			super.commit();
		} else {
			bringDown();  // bringDown() with an error set
			showErrorMessage(errorMessage);
		}
    }
	
	private void showErrorMessage(String errorMessage) {
		MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Messages.TextDirectEditManager_Invalid_Entry, errorMessage);
	}
	
	@Override
	protected void bringDown() {
		ZoomManager zoomMgr = (ZoomManager) getEditPart().getViewer().
				getProperty(ZoomManager.class.toString());
		if (zoomMgr != null)
			zoomMgr.removeZoomListener(zoomListener);
		directEditContext.deactivate();
		// Clearing the static field only when it still holds this manager leaves a newer manager
		// for another part in place.
		if (instance == this)
			instance = null;
		getEditPart().getFigure().removeLayoutListener(listener);
		super.bringDown();
		// The scaled font is disposed after super.bringDown has torn down the cell editor whose
		// Text used it.
		disposeScaledFont();
	}
	
	protected CellEditor createCellEditorOn(Composite composite) {
		CellEditor result = new TextualCellEditor(composite, style);
		result.getControl().setBackground(ColorConstants.listBackground);
		return result;
	}

	private void disposeScaledFont() {
		if (scaledFont != null) {
			scaledFont.dispose();
			scaledFont = null;
		}
	}

	protected void initCellEditor() {
		CellEditor cellEditor = getCellEditor();
		cellEditor.setValidator(this.validator);
		final Text text = (Text) cellEditor.getControl();
		cellEditor.setValue(initialText);
		
		ZoomManager zoomMgr = (ZoomManager) getEditPart().getViewer().
				getProperty(ZoomManager.class.toString());
		if (zoomMgr != null) {
			// Resetting the cached zoom forces updateScaledFont to set a font on the new Text
			// control even when the zoom equals the last value seen.
			cachedZoom = -1;
			updateScaledFont(zoomMgr.getZoom());
			zoomMgr.addZoomListener(zoomListener);
		} else {
			text.setFont(font);
		}
		
		// add a listener to resize the text widget when text changes
		if ( (text.getStyle() & SWT.MULTI) == 0 ){
			text.addListener(SWT.Verify, new Listener() {
				public void handleEvent(Event event) {
					String existing = text.getText();
					// Verify fires before the change is applied, so the resulting text is rebuilt
					// here: existing "abc" with "X" inserted at start = end = 1 gives "aXbc".
					String newText = existing.substring(0, event.start) + event.text + existing.substring(event.end, existing.length());
					GC gc = new GC(text);
					Point size = gc.textExtent(newText);
					gc.dispose();
					// computeSize adds the widget's trim to the measured text width, and -1 lets
					// the widget choose its height.
					size = text.computeSize(size.x, -1);
					text.setSize(size);
				}
			});
		}
		
		// activate the direct edit context on the edited part's viewer
		EditPartViewer viewer = instance.getEditPart().getViewer();
		UIContext gvContext = GraphicalViewerContext.contextFor(viewer);
		directEditContext.init(cellEditor);
		directEditContext.activate(gvContext);
		
	}
	
	@Override
	public void show() {
		// The context must exist before super.show(), which creates the cell editor and calls
		// initCellEditor, where the context is initialized and activated.
		if (directEditContext==null)
			directEditContext = new DirectEditContext();
		
		super.show();
	}
	
	private ZoomListener zoomListener = new ZoomListener() {
		public void zoomChanged(double newZoom) {
			updateScaledFont(newZoom);
		}
	};
	
	protected void updateScaledFont(double zoom){
		
		//if the zoom hasn't changed, short circuit
		if(cachedZoom == zoom)
			return;
		
		Text text = (Text) getCellEditor().getControl();
		//simply update at this point in time.
		disposeScaledFont();
		cachedZoom = zoom; 
		
		if(zoom == 1.0)
			text.setFont(font);
		else{
			FontData fd = font.getFontData()[0];
			// Only the first FontData is scaled and its height is truncated: height 10 at zoom 1.5
			// gives 15, at zoom 0.75 gives 7.
			fd.setHeight((int)(fd.getHeight() * zoom));
			// This font belongs to the manager and is disposed on the next zoom change or in
			// bringDown.
			scaledFont = new Font(null, fd);
			text.setFont(scaledFont);
		}
	}
	
}

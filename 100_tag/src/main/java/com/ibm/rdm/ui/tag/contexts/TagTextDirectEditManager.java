/*
 * Shows a text editor over a tag figure so its text can be edited in place. One shared manager is
 * kept for the edit part being edited; show either reuses it or builds a new one, then appends an
 * optional typed character. While the editor is open it follows the figure's layout, scales its
 * font with the viewer's zoom, and grows as text is typed when it is not multi-line. A commit
 * happens only when the validator reports no error; otherwise the editor is closed and the error
 * is shown in a dialog.
 */
package com.ibm.rdm.ui.tag.contexts;

import com.ibm.rdm.ui.gef.contexts.DirectEditContext;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.tag.TagUIMessages;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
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

public class TagTextDirectEditManager extends DirectEditManager {
	
	/**
	 * Widens fireApplyEditorValue to public, so code outside the editor can push its value as
	 * applied.
	 */
	public static class TextualCellEditor extends TextCellEditor {

		public TextualCellEditor(Composite parent, int style) {
			super(parent, style);
		}

		@Override
		public void fireApplyEditorValue() {
			super.fireApplyEditorValue();
		}
	}
	
	/**
	 * The manager that currently shows an editor; bringDown clears it only while it still points
	 * at that manager.
	 */
	private static TagTextDirectEditManager instance;
	
	/**
	 * -1 never equals a real zoom, so the first updateScaledFont call always builds a font.
	 */
	private double cachedZoom = -1;
	private DirectEditContext directEditContext;
	private final Font font;
	
	private String initialText;
	private Font scaledFont;
	private int style;
	private CellEditorLocator cellLocator;
	private org.eclipse.draw2d.LayoutListener listener;
	private ICellEditorValidator validator;
	
	private ZoomListener zoomListener = new ZoomListener() {

		public void zoomChanged(double newZoom) {
			updateScaledFont(newZoom);
		}
	}; 
	
	public static void show(GraphicalEditPart source, CellEditorLocator editorLocator, String defaultText, Character initialCharacter) {
		show(source, editorLocator, defaultText, initialCharacter, SWT.SINGLE);
	}
	
	public static void show(GraphicalEditPart source, CellEditorLocator editorLocator, String defaultText, Character initialCharacter, int style) {
		show(source, editorLocator, defaultText, initialCharacter, style, null, null);
	}
	
	public static void show(GraphicalEditPart source, CellEditorLocator editorLocator, String defaultText, Font font) {
		show(source, editorLocator, defaultText, null, SWT.SINGLE, font, null);
	}
	
	public static void show(GraphicalEditPart source, CellEditorLocator editorLocator, String defaultText, Font font, ICellEditorValidator validator) {
		show(source, editorLocator, defaultText, null, SWT.SINGLE, font, validator);
	}
	
	public static void show(GraphicalEditPart source, CellEditorLocator editorLocator, String defaultText, Character initialCharacter, int style, Font font, ICellEditorValidator validator) {
		// A new manager is built when none exists or when the existing one belongs to another edit
		// part. The same edit part keeps its manager and its current text.
		if (instance == null || instance.getEditPart() != source) {
			instance = new TagTextDirectEditManager(source, editorLocator, defaultText, style, font, validator);
		}
		instance.append(initialCharacter);
		source.getViewer().reveal(source);
	}

	private TagTextDirectEditManager(GraphicalEditPart source, CellEditorLocator editLocator, String defaultText, int style, Font font, ICellEditorValidator validator) {	
		super(source, null, editLocator);		
		
		this.validator = validator;
		
		this.cellLocator = editLocator;
		
		if(font == null) {
			font = this.getEditPart().getFigure().getFont();
		}
		this.font = font;
		
		if(defaultText == null) {
			defaultText = ""; //$NON-NLS-1$
		}
		this.initialText = defaultText;
		
		this.style = style;
		
		// Moves the cell editor after every layout of the figure, so the editor stays over the
		// figure when it moves or resizes.
		listener = new org.eclipse.draw2d.LayoutListener.Stub() {
			
			@Override
			public void postLayout(IFigure container) {
				cellLocator.relocate(TagTextDirectEditManager.this.getCellEditor());
			}
		};
		this.getEditPart().getFigure().addLayoutListener(listener);
		
	}
	
	/**
	 * With no character the editor is only shown. A character replaces the text if the editor was
	 * not open yet, and is appended if it was: 'a' on a closed editor gives a, then 'b' gives ab.
	 * The caret goes to the end.
	 */
	public void append(Character c) {
		boolean showing = getCellEditor() != null;
		show();
		if(null != c) {
			Text textbox = (Text) getCellEditor().getControl();
			String text = c.toString();
			if(showing) {
				text = textbox.getText() + text;
			}
			textbox.setText(text);
			textbox.setSelection(text.length());
		}
	}

	@Override
	protected void commit() {
		// The error message comes from the validator set in initCellEditor.
		String errorMessage = getCellEditor().getErrorMessage();
		if(errorMessage == null) {
			super.commit();
		} else {
			bringDown();
			showErrorMessage(errorMessage);
		}
	}
	
	private void showErrorMessage(String errorMessage) {
		MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), TagUIMessages.TagTextDirectEditManager_Inavlid_Entry, errorMessage);    			
	}
	
	@Override
	protected void bringDown() {
		// Remove the zoomListener from the ZoomManager.
		ZoomManager zoomMgr = (ZoomManager) getEditPart()
				.getViewer().getProperty(ZoomManager.class.toString());
		if (zoomMgr != null)
			zoomMgr.removeZoomListener(zoomListener);

		if (instance == this) {
			instance = null;
		}
		
		this.getEditPart().getFigure().removeLayoutListener(listener);

		super.bringDown();

		// The scaled font is disposed after super.bringDown, once the control that uses it is
		// gone.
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
		cellEditor.setValidator(validator);
		Text text = (Text) cellEditor.getControl();
		cellEditor.setValue(initialText);

		ZoomManager zoomMgr = (ZoomManager) getEditPart()
				.getViewer().getProperty(ZoomManager.class.toString());
		if (zoomMgr != null) {
			cachedZoom = -1;
			updateScaledFont(zoomMgr.getZoom());
			zoomMgr.addZoomListener(zoomListener);
		} else
			text.setFont(font);

		// This is to make the editor resize as you type as necessary
		if ((text.getStyle() & SWT.MULTI) == 0) {
			// Builds the text as it will be after the edit, measures it, and resizes the control.
			// For example, with abc, start and end at 3 and inserted d, the text abcd is measured.
			text.addListener(SWT.Verify, new Listener() {
				public void handleEvent(Event event) {
					String existing = text.getText();
					String newText = existing.substring(0, event.start) + event.text
							+ existing.substring(event.end, existing.length());
					GC gc = new GC(text);
					Point ext = gc.textExtent(newText);
					gc.dispose();
					ext = text.computeSize(ext.x, SWT.DEFAULT);
					text.setSize(ext);
				}
			});
		}

		// Reads the edit part from the shared instance, which show has already set to this
		// manager.
		EditPartViewer viewer = instance.getEditPart().getViewer();
		GraphicalViewerContext.contextFor(viewer);
		// directEditContext is not null here, because show creates it before super.show, which
		// calls initCellEditor.
		directEditContext.init(cellEditor); 
	}

	@Override
	public void show() {
		if(directEditContext == null) {
			directEditContext = new DirectEditContext();
		}
		
		super.show();
	}
	
	/**
	 * Does nothing when the zoom is unchanged; otherwise the previous scaled font is disposed
	 * first. At zoom 1.0 the base font is used. Otherwise the first FontData height is scaled and
	 * truncated, so height 10 gives 15 at zoom 1.5 and 7 at zoom 0.75.
	 */
	protected void updateScaledFont(double zoom) {
		if (cachedZoom == zoom)
			return;
		
		// update the Text's font based on the zoom level.

		Text text = (Text) getCellEditor().getControl();
		disposeScaledFont();

		cachedZoom = zoom;
		if (zoom == 1.0) {
			text.setFont(font);
		} else {
			FontData fd = font.getFontData()[0];
			fd.setHeight((int) (fd.getHeight() * zoom));
			text.setFont(scaledFont = new Font(null, fd));
		}
	}
}

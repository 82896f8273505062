/*
 * Runs in-place text editing on a graphical edit part through one shared manager instance, so
 * repeated show calls for the same part keep adding typed characters to the editor that is already
 * open. When the cell editor is created, initCellEditor applies the validator, the initial text, a
 * zoom-scaled font and an auto-growing width, then hooks a DirectEditContext to the editor. commit
 * checks the validator's error message; when there is one, it closes the editor and shows an error
 * dialog instead of applying the value. bringDown removes the zoom and layout listeners, releases
 * the shared instance and disposes any scaled font.
 */
package com.ibm.rdm.ui.gef.contexts;

import com.ibm.rdm.ui.gef.Messages;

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

public class NoContextTextDirectEditManager extends DirectEditManager {

		public static void show(GraphicalEditPart source, CellEditorLocator locator, String initialText, Character initialCharacter) {
			show(source, locator, initialText, initialCharacter, SWT.SINGLE);
		}

		public static void show(GraphicalEditPart source, CellEditorLocator locator, String initialText, Character initialCharacter, int style) {
			show(source, locator, initialText, initialCharacter, style, null, null);
		}
		public static void show(GraphicalEditPart source, CellEditorLocator locator, String initialText, Font font) {
			show(source, locator, initialText, null, SWT.SINGLE, font, null);
		}

		public static void show(GraphicalEditPart source, CellEditorLocator locator, String initialText, Font font, ICellEditorValidator validator) {
			show(source, locator, initialText, null, SWT.SINGLE, font, validator);
		}

		/**
		 * A new manager is built only when none is live or the live one edits another part;
		 * otherwise the existing editor is reused and the character is appended to its text.
		 */
		public static void show(GraphicalEditPart source, CellEditorLocator locator, String initialText, Character initialCharacter, int style, Font font, ICellEditorValidator validator) {
			if (instance == null ||	instance.getEditPart() != source) {
				instance = new NoContextTextDirectEditManager(source, locator, initialText, style, font, validator);
			}
			instance.append(initialCharacter);
			source.getViewer().reveal(source);
		}
		
		public static class TextualCellEditor extends TextCellEditor {
			public TextualCellEditor(Composite composite, int style) {
				super(composite, style);
			}
			/**
			 * Widens the protected CellEditor method to public so the editor's value can be
			 * applied from outside.
			 */
			public void fireApplyEditorValue() {
				super.fireApplyEditorValue();
			}
		}
		private static NoContextTextDirectEditManager instance = null;

		/**
		 * -1 is a sentinel that no real zoom equals, so the first updateScaledFont call always
		 * applies a font.
		 */
		private double cachedZoom = -1.0;
		private DirectEditContext directEditContext;
		private final Font font;
		private String initialText;
		private Font scaledFont;
		private int style;
		private CellEditorLocator cellLocator;
		private LayoutListener listener;
		private ICellEditorValidator validator;

		private ZoomListener zoomListener = new ZoomListener() {
			public void zoomChanged(double newZoom) {
				updateScaledFont(newZoom);
			}
		};
	
		private NoContextTextDirectEditManager(GraphicalEditPart source, CellEditorLocator locator, String initialText, int style, Font font, ICellEditorValidator validator) {
			// The null editor type is unused because createCellEditorOn builds the editor itself.
			super(source, null, locator);
			this.validator = validator;
			this.cellLocator = locator;
			if (font == null) {
				font = getEditPart().getFigure().getFont();
			}
			this.font = font;
			// Stored as empty rather than null because the text cell editor accepts only String
			// values.
			if (initialText == null) {
				initialText = ""; //$NON-NLS-1$
			}
			this.initialText = initialText;
			this.style = style;
			// Moves the cell editor with the figure after every layout; this listener is removed
			// again in bringDown.
			this.listener = new LayoutListener.Stub(){
				public void postLayout(IFigure container) {
					cellLocator.relocate(getCellEditor());
				}
			};
			getEditPart().getFigure().addLayoutListener(listener);
		}
	
		public void append(Character initialCharacter) {
			// Checked before show, which creates the editor when none exists. Example: with "ab"
			// already open, 'c' gives "ab" + "c" = "abc" with the caret at 3; on a fresh editor
			// the character replaces the initial text.
			boolean wasRunning = getCellEditor() != null;
			show();
			if (initialCharacter != null) {
				Text text = (Text) getCellEditor().getControl();
				String newText = initialCharacter.toString();
				if (wasRunning) {
					newText = text.getText() + newText;
				}
				text.setText(newText);
				text.setSelection(newText.length());
			}
		}
	
		@Override
		protected void commit() {
			String errorMessage = getCellEditor().getErrorMessage();
			if (errorMessage == null) {
				super.commit();
				return;
			}
			// The editor is closed before the dialog opens, so the invalid text is dropped rather
			// than kept for correction.
			bringDown();
			showErrorMessage(errorMessage);
		}
		
		private void showErrorMessage(String errorMessage) {
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Messages.NoContextTextDirectEditManager_Invalid_Entry, errorMessage);
		}
		
		@Override
		protected void bringDown() {
			// The zoom manager is a viewer property keyed by the class name string, the same
			// lookup that initCellEditor uses.
			ZoomManager zoomMgr = (ZoomManager)getEditPart().getViewer().getProperty(ZoomManager.class.toString());
            if (zoomMgr != null) zoomMgr.removeZoomListener(zoomListener);
			// Cleared only when this is still the shared instance, so a newer manager is not lost.
			if (instance == this) instance = null;
			getEditPart().getFigure().removeLayoutListener(listener);
			super.bringDown();
			// Disposed after super.bringDown has torn down the editor, so its Text no longer draws
			// with this font.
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
			// Set before setValue, which validates the value it receives, so the initial text is
			// checked as well.
			cellEditor.setValidator(validator);
			final Text text = (Text) cellEditor.getControl();
			cellEditor.setValue(initialText);
			ZoomManager zoomMgr = (ZoomManager)getEditPart().getViewer().getProperty(ZoomManager.class.toString());
			if (zoomMgr != null) {
				// Reset so the current zoom is applied even if it matches the value cached during
				// an earlier session of this manager.
				cachedZoom = -1.0;
                updateScaledFont(zoomMgr.getZoom());
                zoomMgr.addZoomListener(zoomListener);
			} else {
				text.setFont(font);
			}
		
			// single-line editors grow to fit the text as it is typed
			if ((text.getStyle() & SWT.MULTI) == 0) {
				text.addListener(SWT.Verify, new Listener() { 
					public void handleEvent(Event e) {
						String current = text.getText();
						// Verify fires before the edit, so the text is rebuilt as it will look
						// afterward. Example: "abc" with "X" at start=end=1 gives "aXbc"; a
						// deletion has an empty e.text and drops the range from start to end.
						String newText = current.substring(0, e.start) + e.text + current.substring(e.end, current.length());
						GC gc = new GC(text);
						Point size = gc.textExtent(newText);
						gc.dispose();
						// Turns the measured text width into a control size that includes trim; -1
						// lets SWT choose the height.
						size = text.computeSize(size.x, -1); 
						text.setSize(size);
					} 
				});
			}
			EditPartViewer viewer = instance.getEditPart().getViewer();
			GraphicalViewerContext.contextFor(viewer); // be sure to create the contextual editor

			// show creates directEditContext before calling super.show, which leads here, so it is
			// not null at this point.
			directEditContext.init(cellEditor);
		}
	
		@Override
		public void show() {
			if (directEditContext == null){
				directEditContext = new DirectEditContext();
			}
			super.show();
		}
	
		/**
		 * Updates the control's font according to the new zoom level.
		 * @param zoom  The new zoom level.
		 */
		protected void updateScaledFont(double zoom) {
			if (cachedZoom == zoom) {
				return;
			}
			Text text = (Text) getCellEditor().getControl();
			disposeScaledFont();
			cachedZoom = zoom;
			// At zoom 1 the base font is used directly and no Font is allocated.
			if (zoom == 1) {
				text.setFont(font);
			} else {
				FontData fd = font.getFontData()[0];
				// Only the first FontData is scaled, with truncation: a 10-point font becomes 15
				// at zoom 1.5 and 7 at zoom 0.75.
				fd.setHeight((int)(fd.getHeight() * zoom));
				// Created on the default device and owned here; it is disposed on the next zoom
				// change or in bringDown.
				text.setFont(scaledFont = new Font(null, fd));
			}
		}
}

/*
 * Runs in-place text editing of a diagram label, with one static manager open at a time. The
 * static show closes any open editor, builds a manager for the edit part, opens an SWT text box
 * filled with the label text, and scrolls to the part. While the box is open, it follows the
 * figure through layout and ancestor-move listeners and rescales its font with the viewer zoom. A
 * single-line box also grows as text is typed, and a direct-edit context is pushed onto the
 * editor's context manager when one exists. Closing through bringDown writes the text back to the
 * figure unless saving was turned off, then removes its listeners, pops the context and disposes
 * the scaled font.
 */
package com.ibm.rdm.ba.ui.diagram.util;

import com.ibm.rdm.ba.ui.diagram.editors.EditorContextManager;
import com.ibm.rdm.ba.ui.diagram.figures.ITextFigure;

import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutListener;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.ZoomListener;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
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

public class EMFTextDirectEditManager extends DirectEditManager {

	/**
	 * The one open manager; the static methods act on it, and bringDown clears it when this
	 * manager closes.
	 */
	private static EMFTextDirectEditManager instance;

	/**
	 * Closes any open editor first, and bringDown clears the static field, so the test below then
	 * finds it null and builds a fresh manager with the figure's font. append opens the box, and
	 * reveal scrolls the viewer to the edit part.
	 */
	public static void show(GraphicalEditPart editPart, CellEditorLocator cellLocator, String labelID,
			Character initialChar, int style, ITextFigure figure) {
		if (instance != null) {
			instance.bringDown();
		}
		if ((instance == null) || (instance.getEditPart() != editPart)) {
			instance = new EMFTextDirectEditManager(editPart, cellLocator, labelID, style, figure.getFont(), figure);
		}
		instance.append(initialChar);
		editPart.getViewer().reveal(editPart);
	}

	/**
	 * Closes the open editor and writes its text to the figure; cancelInstance below closes it
	 * with the text discarded.
	 */
	public static void bringDownInstance() {
		if (instance != null) {
			instance.setSavingText(true);
			instance.bringDown();
		}
	}

	public static void cancelInstance() {
		if (instance != null) {
			instance.setSavingText(false);
			instance.bringDown();
		}
	}
	
	/**
	 * Read by bringDown: true copies the typed text to the figure, false drops it; the cancel
	 * paths set it to false.
	 */
	private boolean isSavingText = true;
    
	/**
	 * Last zoom applied to the font; -1 never matches a real zoom, so the next update always
	 * rescales.
	 */
	private double cachedZoom = -1;
    
    private CellEditorLocator cellLocator;
    
    private final Font font;
    
    private String initialText;
    
    private LayoutListener listener;
    
    /**
     * Owned font built for zoom levels other than 1.0; it is disposed on each rescale and on
     * bringDown.
     */
    private Font scaledFont;
    
    private int style;
    
    /**
     * Control of the cell editor, set in initCellEditor and read by bringDown to save the text.
     */
    private Text text;
    
    private ITextFigure textFigure;
    
	private ZoomListener zoomListener = new ZoomListener() {
		public void zoomChanged(double zoom) {
			updateScaledFont(zoom);
		}
	};
	
	/* Holds the context pushed onto the editor's context manager while editing */
	private LegacyDirectEditContext directEditContext;
	
	/* The EditorContextManager associated wit this editor (could be null) */
	private EditorContextManager editorContextManager;
    
    
    
	private EMFTextDirectEditManager(GraphicalEditPart editPart, CellEditorLocator cellLocator, String labelID, int style, Font font) {
		// The editor type is null because createCellEditorOn is overridden and builds a
		// TextCellEditor with the stored style.
		super(editPart, null, cellLocator);
		this.cellLocator = cellLocator;
		// Falls back to the edit part figure's font; a null label becomes empty so append can take
		// its length.
		if (font == null) {
			font = getEditPart().getFigure().getFont(); 
		}
		this.font = font;
		if (labelID == null) {
			labelID = "";
		}
		this.initialText = labelID;
		this.style = style;
		// Keeps the box over the label: after each layout of the edit part's figure, the locator
		// repositions the cell editor.
		listener = new LayoutListener.Stub() {
			public void postLayout(IFigure container) {
				EMFTextDirectEditManager.this.cellLocator.relocate(getCellEditor());
			}
		};
		getEditPart().getFigure().addLayoutListener(listener);
	}

	private AncestorListener ancestorListener;

	private ICellEditorListener cellEditorListener;
    
    
    
	private EMFTextDirectEditManager(GraphicalEditPart editPart, CellEditorLocator cellLocator, String labelID, int style, Font font, ITextFigure textFigure) {
		this(editPart, cellLocator, labelID, style, font);
		this.textFigure = textFigure;
		// Also repositions the box whenever an ancestor of the text figure moves.
		ancestorListener = new AncestorListener.Stub() {
			public void ancestorMoved(IFigure ancestor) {
				EMFTextDirectEditManager.this.cellLocator.relocate(getCellEditor());
			}
		};
		this.textFigure.addAncestorListener(ancestorListener);
	}

	/**
	 * Opens the editor, then fills it with the initial label text and selects all of it, so the
	 * first keystroke replaces it.
	 */
	public void append(Character initialChar) {
		show();
		Text text = (Text) getCellEditor().getControl();
		String s = initialText;
		text.setText(s);
		text.setSelection(0, s.length());
	}

	@Override
	protected void bringDown() {
		// Saves first, while the text control still exists, because the base bringDown later
		// disposes the cell editor.
		if (textFigure != null && isSavingText()) {
			textFigure.setText(text.getText());
		}
		ZoomManager zoomMgr = (ZoomManager)getEditPart().getViewer().getProperty(ZoomManager.class.toString());
		if (zoomMgr != null) {
			zoomMgr.removeZoomListener(zoomListener);
		}
		if (editorContextManager != null){
			editorContextManager.popContext(directEditContext);
		}
		// Clears the static field only if it still points here, so a newer manager is not dropped.
		if (instance == this) {
			instance = null;
		}
		getEditPart().getFigure().removeLayoutListener(listener);
		textFigure.removeAncestorListener(ancestorListener);
		super.bringDown();
		// Disposed only after the base class takes down the control that may still be using it.
		disposeScaledFont();
	}
    
	
	/**
	 * Called with the new cell editor, before the base class hooks its own listeners on it.
	 */
	protected void hookListeners(CellEditor cellEditor) {
		// A cancel from the cell editor, such as Escape, turns saving off, so bringDown leaves the
		// figure's text unchanged.
		cellEditorListener = new ICellEditorListener() {
			public void applyEditorValue() {
			}

			public void cancelEditor() {
				setSavingText(false);
			}

			public void editorValueChanged(boolean oldValidState, boolean newValidState) {
			}
		};
		cellEditor.addListener(cellEditorListener);
	}

	@Override
	protected void unhookListeners() {
		// Removes only this class's listener; the base class then removes its own.
		if (getCellEditor() != null) {
			getCellEditor().removeListener(cellEditorListener);
			cellEditorListener = null;
		}
		super.unhookListeners();
	}
	protected CellEditor createCellEditorOn(Composite composite) {
		// The style given to show decides the kind of text box; without SWT.MULTI the box grows as
		// text is typed, as set up in initCellEditor.
		CellEditor result = new TextCellEditor(composite, style);
		result.getControl().setBackground(ColorConstants.listBackground);
		hookListeners(result);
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
        text = (Text) cellEditor.getControl();
        ZoomManager zoomMgr = (ZoomManager)getEditPart().getViewer().getProperty(ZoomManager.class.toString());
        if (zoomMgr != null) {
            // Reset so that updateScaledFont cannot skip the first call on a new control.
            cachedZoom = -1;
            updateScaledFont(zoomMgr.getZoom());
            zoomMgr.addZoomListener(zoomListener);
        } else {
            // With no zoom manager, the unscaled font is used.
            text.setFont(font);
        }

        // A single-line text box grows to fit the text being entered
        if ((text.getStyle() & SWT.MULTI) == 0) {
            text.addListener(SWT.Verify, new Listener() {
                public void handleEvent(Event event) {
                    // Rebuilds the text as it will be after this edit, then measures it and
                    // resizes the box to fit plus its trim. For example, old text "abc" with start
                    // 1, end 2 and text "XY" gives "aXYc".
                    String oldText = text.getText();
                    String newText = oldText.substring(0, event.start)
                        + event.text
                        + oldText.substring(event.end, oldText.length());
                    // The GC is disposed right after measuring because it holds a native resource.
                    GC gc = new GC(text);
                    Point p = gc.textExtent(newText);
                    gc.dispose();
                    p = text.computeSize(p.x, SWT.DEFAULT);
                    text.setSize(p);
                }
            });
        }
        
        // The context exists by now, because show creates it before calling the base show, which
        // leads here.
        directEditContext.setCellEditor(cellEditor);
        
        // Activate the direct edit context in the editor's context manager, if there is one
        if (editorContextManager != null) {
        	editorContextManager.pushContext(directEditContext);
        }
    }
    
	
	
    /** 
     *  We create our direct edit context (looking up the editor's EditorContextManager)
     * before showing the text cell editing box
     */
    @Override
	public void show() {
    	// Built once per manager. The lookup goes through the static instance, so show must be
    	// reached after instance is assigned, as the static show does.
    	if (directEditContext == null) {
	    	EditDomain domain = instance.getEditPart().getViewer().getEditDomain();
	    	if (domain instanceof DefaultEditDomain) {
				editorContextManager = EditorContextManager.getManagerForEditor(((DefaultEditDomain)domain).getEditorPart());
	    	}
	        directEditContext = new LegacyDirectEditContext();
    	}
    	super.show();
    }
	    
    
	/**
     * Rescale the font appropriately
	 */
	protected void updateScaledFont(double zoom) {
		// Skips repeat zoom notifications at the same level.
		if ( cachedZoom == zoom ) return;
		Text text = (Text) getCellEditor().getControl();
		disposeScaledFont();
		cachedZoom = zoom;
		// At 1.0 the original font is reused. Otherwise the height of the first font data is
		// scaled and truncated: 10 at zoom 1.5 gives 15, and at 0.75 gives 7.
		if (zoom == 1.0) {
			text.setFont(font);
		} else {
			FontData fd = font.getFontData()[0];
			fd.setHeight((int) (fd.getHeight() * zoom));
			text.setFont(scaledFont = new Font(null, fd));
		}
	}
    
	public boolean isSavingText() {
		return isSavingText;
	}

	public void setSavingText(boolean isSavingText) {
		this.isSavingText = isSavingText;
	}
	
    /**
     * Override the default DirectEditRequest by adding the original text
     * to the extended data.
     */
    @Override
    protected DirectEditRequest getDirectEditRequest() {
        DirectEditRequest req = super.getDirectEditRequest();
        // textFigure is set only by the six-argument constructor, which the static show always
        // uses.
        req.getExtendedData().put("Original Text", textFigure.getText());
        return req;
    }
	
}

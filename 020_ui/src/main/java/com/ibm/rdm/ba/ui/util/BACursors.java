package com.ibm.rdm.ba.ui.util;

import com.ibm.rdm.ba.ui.CommonUIPlugin;

import org.eclipse.swt.graphics.Cursor;

/**
 * <p>
 * A collection of cursor definitions for the appropriate editors.
 * Usage example: <pre>
 * <code>
 * 	class MyEditor{                  	
 *  	
 * 		protected Cursor getConnectionCreationCursor(){
 * 			return BACursors.CURSOR_CONN_CREATION;
 * 		}
 * 		protected Cursor getDragCreationCursor(){
 *  		return BACursors.CURSOR_CREATION;
 *  	}
 * 	}
 * </code>
 * </pre></p>
 * 
 * Cursor images and are loaded upon class loading and define static Cursor objects. 
 *
 */
public class BACursors {
	/**
	 * Each cursor is built from a source image and a mask image loaded from the plugin bundle.
	 */
	public static final String DND_IMG_SOURCE = "/icons/full/point/dnd_source.bmp"; //$NON-NLS-1$
	public static final String DND_IMG_MASK = "/icons/full/point/dnd_mask.bmp"; //$NON-NLS-1$
	/**
	 * Static cursors are created while the class loads, so a missing icon fails class
	 * initialisation. They are never disposed.
	 */
	public static final Cursor CURSOR_CREATION = BACursors.getCursor(DND_IMG_SOURCE, DND_IMG_MASK);	
	
	public static final String DND_CONN_IMG_SOURCE = "/icons/full/point/draw-wire_source.bmp"; //$NON-NLS-1$
	public static final String DND_CONN_IMG_MASK = "/icons/full/point/draw-wire_mask.bmp"; //$NON-NLS-1$
	public static final Cursor CURSOR_CONN_CREATION = BACursors.getCursor(DND_CONN_IMG_SOURCE, DND_CONN_IMG_MASK);
	
	private static Cursor getCursor(String imgSourcePath, String imgMaskPath){
		// A null device makes SWT use the current display. The hotspot is at the top-left, at 0,0.
		return new Cursor(null, CommonUIPlugin.getBundledImageDescriptor(imgSourcePath).getImageData(),
				CommonUIPlugin.getBundledImageDescriptor(imgMaskPath).getImageData(), 0,0);
	}
}

/*
 * Pushes three fixed tab-folder colour states and the theme's tab font onto a
 * ReqComposerTabFolder, and reads typed values from an IPropertyMap theme with fallbacks. The
 * static colours are built once when the class loads and are shared by every listener instance.
 * The three ReqComposerTabFolderColors states are made from those colours. update() applies the
 * states to folder slots 0, 1 and 2 and then sets the folder's font from the theme's TAB_TEXT_FONT
 * entry.
 */
package com.ibm.rdm.ui.presentations;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.preferences.AbstractPropertyListener;
import org.eclipse.ui.internal.preferences.IPropertyMap;
import org.eclipse.ui.internal.preferences.PropertyUtil;
import org.eclipse.ui.internal.themes.LightColorFactory;

public class ReqComposerThemeListener extends AbstractPropertyListener{
	
	private static final Color selectionForeGround = new Color(null, 37, 79, 148);
	private static final Color selectionBorder = ColorConstants.white;
	private static final Color selectionBackground = new Color(null, 225, 235, 246);
	
	static Color unselectedNormalForeground = Display.getDefault().getSystemColor(1);
	private static final Color unselectedNormalBorder = new Color(null, 122, 147, 179 );
			
	private static final Color[] unselectedNormalBackground =  new Color[] {new Color(null, 93, 122, 159),
		new Color(null, 61, 99, 152),
		new Color(null, 75, 118, 172),
		new Color(null, 61, 100, 156)}; 
															
	static int[] unselectedNormalBackgroundPercents = new int[] {47, 70, 100};
	private static final Color unselectedHotForeground = Display.getDefault().getSystemColor(28);
	private static final Color unselectedHotBorder = new Color( null, 218, 57, 3);
	
	private static final Color[] unselectedHotBackground = new Color[] { new Color(null, 248, 191, 88),
		new Color(null, 245, 174, 66),
		new Color(null, 243, 167, 52),
		new Color(null, 248, 219, 114), };

	int[] unselectedHotBackgroundPercents = new int[] {38, 39, 100};


	/**
	 * All three states use selectionForeGround as text colour, a single background colour and an
	 * empty percent array. The inactive and no-focus states are built from the same arguments;
	 * only the focus state uses selectionBackground with the white border.
	 */
	private static ReqComposerTabFolderColors activeShellInactiveState = new ReqComposerTabFolderColors(selectionForeGround, 
			new Color[] {ColorConstants.listBackground}, 
			new int[0], unselectedNormalBorder, true);
	
	private static ReqComposerTabFolderColors activeShellActiveFocusState = new ReqComposerTabFolderColors(selectionForeGround, 
																	new Color[] {selectionBackground}, 
																	new int[0], selectionBorder, true);
	
	private static ReqComposerTabFolderColors activeShellActiveNoFocusState = new ReqComposerTabFolderColors(selectionForeGround, 
																	new Color[] {ColorConstants.listBackground}, 
																	new int[0], unselectedNormalBorder, true);
	
	private ReqComposerTabFolder folder;
	private IPropertyMap theme;

	/**
	 * Both references are kept rather than read once, so update() reads the theme afresh on every
	 * call.
	 */
	public ReqComposerThemeListener(ReqComposerTabFolder folder, IPropertyMap theme) {
		this.folder = folder;
		this.theme = theme;
	}

	/**
	 * Looks id up in the theme as a Color and falls back to defaultValue when the lookup gives
	 * null; the fallback itself may be null.
	 */
	private Color getColor(String id, Color defaultValue) {
		Color value = (Color) theme.getValue(id, Color.class);
		
		if (value == null) {
			value = defaultValue;
		}
		
		return value;
	}

	
	/**
	 * Same fallback pattern as getColor, unboxing the theme's Integer; an absent entry returns
	 * defaultValue.
	 */
	private int getInt(String id, int defaultValue) {
		Integer result = (Integer) theme.getValue(id, Integer.class);
		if (result == null) { return defaultValue; }
		return result.intValue();
	}

	
	/**
	 * Same fallback pattern for a Boolean entry.
	 */
	private boolean getBoolean(String id, boolean defaultValue) {
		Boolean result = (Boolean) theme.getValue(id, Boolean.class);
		if (result == null) { return defaultValue; }
		return result.booleanValue();
	}

	/**
	 * Derives a lighter highlight start colour from the theme's active-tab gradient start colour
	 * and stores it in the JFace colour registry under the highlight key. It returns false without
	 * touching the registry when the highlight flag is off.
	 */
	private boolean updateHighlightColor() {
		if (!useHighlight()) { return false; }

		RGB newTabBegin = getColor("org.eclipse.ui.workbench.ACTIVE_TAB_BG_START", null).getRGB(); //$NON-NLS-1$
		
		RGB newHighlight = LightColorFactory.createHighlightStartColor(newTabBegin);

		JFaceResources.getColorRegistry().put("org.eclipse.ui.workbench.ACTIVE_TAB_HIGHLIGHT_START", newHighlight); //$NON-NLS-1$
		
		return true;
	}
	
	private boolean useHighlight() {
		// Defaults to false when the theme has no highlight entry.
		return PropertyUtil.get(theme, "org.eclipse.ui.workbench.ACTIVE_TAB_HIGHLIGHT", false); //$NON-NLS-1$
	}
	
	
	/**
	 * The focus state goes to slot 1, the inactive state to slot 0 and the no-focus state to slot
	 * 2. The font is cast straight from the theme value, with no fallback like the typed getters
	 * use.
	 */
	public void update() {
		folder.setColors( activeShellActiveFocusState, 1, true);
		folder.setColors( activeShellInactiveState, 0, true);
		folder.setColors( activeShellActiveNoFocusState, 2, true);
		folder.setFont((Font) theme.getValue("org.eclipse.ui.workbench.TAB_TEXT_FONT", Font.class)); //$NON-NLS-1$
	}
	
}

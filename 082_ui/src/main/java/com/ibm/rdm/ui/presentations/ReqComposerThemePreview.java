/*
 * Implements IThemePreview with empty createControl and dispose methods, so nothing is added to
 * parent and nothing needs releasing.
 */
package com.ibm.rdm.ui.presentations;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemePreview;

public class ReqComposerThemePreview implements IThemePreview {

	@Override
	public void createControl(Composite parent, ITheme currentTheme) {
	}

	@Override
	public void dispose() {
	}

	
}

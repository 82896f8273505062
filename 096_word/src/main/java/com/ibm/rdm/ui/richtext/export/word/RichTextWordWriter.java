/*
 * Turns a rich-text preference font into Word XML run properties: getFontStyle looks up the font
 * registered under RichTextPreferencePage.KEYS[i], writes its name as font elements and its height
 * as size and kerning values, then appends bold and italic tags from getStyleToXml.
 */
package com.ibm.rdm.ui.richtext.export.word;

import com.ibm.rdm.ui.export.word.writer.WordWriter;
import com.ibm.rdm.ui.richtext.RichTextPreferencePage;

import java.io.Writer;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;

public class RichTextWordWriter extends WordWriter {

	private static final FontRegistry fontRegistery = JFaceResources.getFontRegistry();

	public RichTextWordWriter(Writer writer) {
		super(writer);
	}

	/**
	 * Only the first FontData entry is used, and i must be a valid index into KEYS.
	 */
	protected String getFontStyle(int i) {
		FontData[] unitFont = fontRegistery.getFontData(RichTextPreferencePage.KEYS[i]);
		// The name is wrapped in double quotes so it can be spliced in directly as an attribute
		// value.
		String fontS = '"' + unitFont[0].getName() + '"';
		// Word sizes count half points, so a 12-point font gives w:val="24".
		int fontH = unitFont[0].getHeight() * 2;

		StringBuilder fontStyle = new StringBuilder();
		fontStyle.append("<w:rFonts w:ascii=").append(fontS).append(" w:h-ansi=").append(fontS).append(" w:cs=").append(fontS).append("/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		fontStyle.append("<wx:font wx:val=").append(fontS).append("/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fontStyle.append("<w:kern w:val=\"").append(fontH).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fontStyle.append("<w:sz w:val=\"").append(fontH).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fontStyle.append("<w:sz-cs w:val=\"").append(fontH).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fontStyle.append(getStyleToXml(unitFont[0]));

		return fontStyle.toString();

	}

	private String getStyleToXml(FontData unitFont) {
		String returnStyle = ""; //$NON-NLS-1$

		int style = unitFont.getStyle();
		// Only exact style values match, so a plain font yields an empty string.
		switch (style) {
		case SWT.BOLD:
			returnStyle = "<w:b/>"; //$NON-NLS-1$
			break;
		case SWT.ITALIC:
			returnStyle = "<w:i/>"; //$NON-NLS-1$
			break;
		case SWT.BOLD | SWT.ITALIC:
			returnStyle = "<w:b/><w:i/>"; //$NON-NLS-1$
			break;
		}
		return returnStyle;
	}
}

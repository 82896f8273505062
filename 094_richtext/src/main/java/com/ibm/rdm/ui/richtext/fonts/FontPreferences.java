/*
 * Resolves the font for each rich-text block type through the JFace font registry. A registry
 * entry is filled from the plugin's preference store the first time that key is requested. Each
 * block class maps to a key built from its lower-cased simple name, and getFontForModel chooses
 * the class from the model's type, falling back to the body font. One shared instance comes from
 * getInstance, and the static Arial fonts are not used by any of the lookups here.
 */
package com.ibm.rdm.ui.richtext.fonts;

import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Heading1;
import com.ibm.rdm.richtext.model.Heading2;
import com.ibm.rdm.richtext.model.Heading3;
import com.ibm.rdm.richtext.model.Heading4;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.ui.richtext.RichTextPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class FontPreferences {

	public static final Font BODY_FONT;
	public static final Font HEADING1_FONT;
	public static final Font HEADING2_FONT;
	public static final Font HEADING3_FONT;
	public static final Font HEADING4_FONT;
	
	static{
		// Fixed fonts held for the life of the class; none of the getters below return them.
		BODY_FONT = new Font(null, "Arial", 11, SWT.NORMAL);
		HEADING1_FONT = new Font(null, "Arial", 20, SWT.BOLD);
		HEADING2_FONT = new Font(null, "Arial", 15, SWT.BOLD);
		HEADING3_FONT = new Font(null, "Arial", 14, SWT.BOLD);
		HEADING4_FONT = new Font(null, "Arial", 12, SWT.BOLD);
	}

	private static FontPreferences instance;
	
	private FontPreferences(){
		
	}
	
	public static FontPreferences getInstance(){
		// Created on the first call and reused by every later call.
		if (instance == null)
			instance = new FontPreferences();
		return instance;
	}
	
	public FontRegistry getFontRegistry(){
		return JFaceResources.getFontRegistry();
	}

	public IPreferenceStore getPreferenceStore(){
		return RichTextPlugin.getDefault().getPreferenceStore();
	}
	
	public Font getHeading1Font(){
		return getFontFor(Heading1.class);
	}

	
	public Font getHeading2Font(){
		return getFontFor(Heading2.class);
	}
	
	public Font getHeading3Font(){
		return getFontFor(Heading3.class);
	}
	
	public Font getHeading4Font(){
		return getFontFor(Heading4.class);
	}
	
	public Font getBodyFont(){
		return getFontFor(Paragraph.class);
	}
	
	protected Font getFontFor(Class<? extends FlowContainer> c){
		// A null class is looked up under Body's key.
		String fontId = getFontPrefID(c==null?Body.class:c);
		// Only the first request for a key reads the preference store; later requests are served
		// from the registry without reading it again.
		if (!getFontRegistry().hasValueFor(fontId)){
			FontData[] array = PreferenceConverter.getFontDataArray(getPreferenceStore(), fontId);
			getFontRegistry().put(fontId, array);
		} 
		// The registry owns the returned font, so callers must not dispose it.
		return getFontRegistry().get(fontId); 
	}
	
	public static String getFontPrefID(Class<? extends FlowContainer> cls){
		// For example, Heading1 gives the key com.ibm.rdm.ui.richtext.font.heading1.
		return "com.ibm.rdm.ui.richtext.font." + cls.getSimpleName().toLowerCase();
	}
	
	public Font getFontForModel(FlowType model){
		Font font = null;
		// Each heading class is tested in turn; any other model, null included, gets the body
		// font, which is looked up under Paragraph's key.
		if (model instanceof Heading1)
			font = getHeading1Font();
		else if (model instanceof Heading2)
			font = getHeading2Font();
		else if (model instanceof Heading3)
			font = getHeading3Font();
		else if (model instanceof Heading4)
			font = getHeading4Font();
		else 
			font = getBodyFont();
		return font;
	}
	
}

/*
 * Holds the localized strings for the storyboard extension's actions and edit parts. The static
 * initializer has NLS fill each public static String field from the bundle named by BUNDLE_NAME,
 * matching each key to the field of the same name. The fields are therefore set only once the
 * class has loaded.
 */
package com.ibm.sid.ui.storyboard.ex;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.sid.ui.storyboard.ex.messages"; //$NON-NLS-1$
	public static String CreateFromSketchAction_Dialog_label;
	public static String CreateFromSketchAction_Dialog_text;
	public static String CreateFromSketchAction_Text;
	public static String CreateFromSketchAction_Tooltip_text;
	public static String EmbeddedStoryEditPart_NoTitle;
	public static String NextFrameAction_Description;
	public static String NextFrameAction_Text;
	public static String NextFrameAction_Tooltip_text;
	public static String PreviousFrameAction_Description;
	public static String PreviousFrameAction_Label;
	public static String PreviousFrameAction_Text;
	public static String PreviousFrameAction_Tooltip_text;
	public static String RPCFrameHeaderEditPart_Enter_title;
	public static String RPCFrameHeaderEditPart_RenameActionText;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor stops instantiation, since the class only carries static fields.
	 */
	private Messages() {
	}
}

package com.ibm.rdm.ui.richtext.ex.actions;

/**
 * IDs for the rich text parts context menu
 * @see RPCRichTextActionFactory
 * @see RPCRichTextActionIds
 */
public interface RPCRichTextActionIds {

	/**
	 * Ids for moving to the next and previous story frame.
	 */
	public static final String STORY_NEXT_FRAME = "rdm.richtext.story.next"; //$NON-NLS-1$
	public static final String STORY_PREVIOUS_FRAME = "rdm.richtext.story.prev"; //$NON-NLS-1$

	/**
	 * The embed diagram action ID 
	 */
	public static final String EMBED_DIAGRAM = "com.ibm.rdm.ui.richtext.ex.embeddiagram"; //$NON-NLS-1$

	/**
	 * The save as group action ID 
	 */
	public static final String SAVE_SELECTION_AS_GROUP = "com.ibm.rdm.ui.richtext.ex.saveselection";  //$NON-NLS-1$
	
}

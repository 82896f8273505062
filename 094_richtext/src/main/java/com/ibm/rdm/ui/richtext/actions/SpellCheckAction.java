/*
 * Check-box action that turns spell checking on or off for one rich text context and stores the
 * choice in a plugin preference. The constructor shows the stored choice only when a dictionary is
 * available. run hooks or unhooks spell checking, then update resets the check state from whether
 * the context holds a SpellingMarkerManager adapter. That resulting state is what gets saved to
 * the preference.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.RichTextPlugin;
import com.ibm.rdm.ui.richtext.contexts.RichTextContext;
import com.ibm.rdm.ui.richtext.spelling.SpellCheckUtil;
import com.ibm.rdm.ui.richtext.spelling.SpellingMarkerManager;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Toggles spellchecking
 */
public class SpellCheckAction extends Action {
	
	private RichTextContext textContext;
	
	public SpellCheckAction(RichTextContext context) {
		super("", IAction.AS_CHECK_BOX);
		this.textContext = context;
		init(this);
		// With no dictionary the box starts unchecked, whatever the preference says.
		if (SpellCheckUtil.isDictionaryAvailable()) {
			setChecked(getPreferences().getBoolean("com.ibm.rdm.ui.richtext.spelling.enable"));
		} else {
			setChecked(false);
		}
	}
	
	protected Preferences getPreferences() {
		return RichTextPlugin.getDefault().getPluginPreferences();
	}
	
	public void run() {
		if (!isChecked()) {
			textContext.unhookSpellChecking();
		} else {
			boolean doHook = true;
			// When spell checking is turned on with no dictionary, a dialog offers to open the
			// preferences (the first button) or to disable spell checking. Any other result skips
			// hooking.
			if (!SpellCheckUtil.isDictionaryAvailable()) {
				
				String[] choices = new String[] {Messages.NoDictionaryDialog_OpenPrefs, Messages.NoDictionaryDialog_DisableSpellcheck };
				MessageDialog dialog = new MessageDialog(null, 
						Messages.NoDictionaryDialog_Title,
						null,
						Messages.NoDictionaryDialog_Message, 
						MessageDialog.NONE,
						choices, 
						0);
				if (dialog.open() == 0) {
					// The preference dialog opens asynchronously, after the message dialog and
					// this run have finished.
					Display.getCurrent().asyncExec(new Runnable() {
						public void run() {
							
							PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
									null,
									"com.ibm.rdm.ui.text_editor", //$NON-NLS-1$
									null,
									null);
							dialog.open();						
						}
					});
				} else {
					doHook = false;
				}
			}
			if (doHook) {
				textContext.hookSpellChecking();
			}
		}
		// The check state is reset from the adapter, so the saved preference records whether spell
		// checking is really hooked rather than what was clicked.
		update();
		getPreferences().setValue("com.ibm.rdm.ui.richtext.spelling.enable", isChecked());
	}
	
	public void update() {
		setChecked(textContext.findAdapter(SpellingMarkerManager.class)!=null);
	}
	
	/**
	 * Static, so that any IAction can be given the same id, labels and icon.
	 */
	public static IAction init(IAction action) {
		action.setId("com.ibm.rdm.richtext.spelling");
		action.setText(Messages.SpellCheckAction_Spell_Check_Text);
		action.setToolTipText(Messages.SpellCheckAction_Spell_Check_Tip);
		action.setImageDescriptor(RichTextActionIds.ICON_SPELL_CHECK);
		return action;		
	}

}

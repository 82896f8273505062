package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rcp.textanalyzer.TextAnalyzerFactory;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.RichTextPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.osgi.util.NLS;

/**
 * Adds a word flagged as misspelled to the user dictionary, after which the spell check no longer
 * flags it.
 */
public class AddWordToDictionaryAction extends Action {

	private String word;

	public AddWordToDictionaryAction(String word) {
		super(Messages.AddWordToDictionaryAction_Add_Text);
		this.word = word;
		setToolTipText(Messages.AddWordToDictionaryAction_Add_Tip);
		setImageDescriptor(RichTextActionIds.ICON_ADD_TO_DICT);
	}

	public void run() {
		try {
			TextAnalyzerFactory.getUserDictionaryManager().addWord(word);
		} catch (RuntimeException e) {
			RDMPlatform.log(RichTextPlugin.getPluginId(), NLS.bind(Messages.AddWordToDictionaryAction_Error, word), e, IStatus.ERROR);
		}
	}
}
